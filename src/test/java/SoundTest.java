/*
 * Opens the sound menu from the main menu, toggles music and then vibration off and on, and checks
 * both the flags and each item's label; the right soft key leaves the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The sound menu's music and vibration toggles. */
public class SoundTest {
    @Test
    public void musicAndVibrationToggle() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        GameRunner.choose(GameScreen.texts[4]);
        DemoMenu sound = GameRunner.menu();
        assertEquals(GameScreen.texts[8], sound.title);
        // Items change text in place: item 0 reads texts[10] while music is off.
        GameRunner.choose(GameScreen.texts[9]);
        assertFalse(GameScreen.musicEnabled);
        assertEquals(GameScreen.texts[10], sound.items[0]);
        GameRunner.choose(GameScreen.texts[10]);
        assertTrue(GameScreen.musicEnabled);
        GameRunner.choose(GameScreen.texts[11]);
        assertFalse(GameScreen.vibrationEnabled);
        assertEquals(GameScreen.texts[12], sound.items[1]);
        GameRunner.choose(GameScreen.texts[12]);
        assertTrue(GameScreen.vibrationEnabled);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertSame(MainMidlet.engine.mainMenu, GameRunner.menu());
    }
}
