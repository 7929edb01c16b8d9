import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the start, from the music question over the splash to the main menu. */
public class StartTest {
    @Test
    public void musicQuestionSplashAndMainMenu() throws Exception {
        GameRunner.start();
        DemoMenu question = GameRunner.menu();
        assertArrayEquals(new String[] { GameScreen.texts[9], GameScreen.texts[10] }, question.items);
        GameRunner.toMainMenu();
        assertTrue(GameScreen.musicEnabled);
        DemoMenu main = GameRunner.menu();
        assertEquals(GameScreen.texts[1], main.title);
        assertEquals(GameScreen.texts[2], main.items[0]);
        assertEquals(GameScreen.texts[7], main.items[5]);
    }
}
