/*
 * Walks from the main menu into help and back, then into about. The about items must carry the
 * MIDlet-Version 1.0.0 that GameRunner writes to the JAD, and the six-key sequence typed there
 * must turn cheatEnabled on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help, and about with the cheat key sequence. */
public class HelpAboutTest {
    @Test
    public void helpThenAboutWithCheat() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        GameRunner.choose(GameScreen.texts[5]);
        DemoMenu help = GameRunner.menu();
        assertEquals(GameScreen.texts[5], help.items[0]);
        assertTrue(help.items.length > 3);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.choose(GameScreen.texts[6]);
        DemoMenu about = GameRunner.menu();
        assertEquals(GameScreen.texts[13], about.title);
        assertTrue(String.join(" ", about.items).contains("1.0.0"));
        assertFalse(GameScreen.cheatEnabled);
        for (int key : new int[] { '7', '4', '6', '7', '6', '3' })
            GameRunner.press(key);
        assertTrue(GameScreen.cheatEnabled);
    }
}
