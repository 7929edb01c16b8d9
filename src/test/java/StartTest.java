import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start, from the music question over the brand image and the splash to the main menu. */
public class StartTest {
    @Test
    public void musicQuestionBrandSplashAndMainMenu() throws Exception {
        GameRunner.start();
        DemoMenu question = GameRunner.menu();
        assertArrayEquals(new String[] { GameScreen.texts[9], GameScreen.texts[10] }, question.items);
        GameRunner.press('5');
        assertEquals(5, GameScreen.state);
        assertEquals(100, brandImage().width);
        GameRunner.waitFor("the splash", () -> GameScreen.state == 2);
        GameRunner.press('5');
        GameRunner.waitFor("the main menu", () -> GameRunner.menu() == MainMidlet.engine.mainMenu);
        assertTrue(GameScreen.musicEnabled);
        DemoMenu main = GameRunner.menu();
        assertEquals(GameScreen.texts[1], main.title);
        assertEquals(GameScreen.texts[2], main.items[0]);
        assertEquals(GameScreen.texts[7], main.items[5]);
        GameRunner.choose(GameScreen.texts[7]);
        GameRunner.choose(GameScreen.texts[19]);
        GameRunner.waitFor("the end", () -> !GameScreen.running);

        // With ms-cnlogo 1 the first brand image is brand0b.png; the left soft key skips to the splash.
        // The host's hideNotify at the end left the pause flag set; a device starts again in a fresh VM.
        GameScreen.pauseRequested = false;
        GameRunner.start("ms-cnlogo: 1");
        GameRunner.press('5');
        assertEquals(5, GameScreen.state);
        assertEquals(80, brandImage().width);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(2, GameScreen.state);
    }

    private static Sprite brandImage() throws Exception {
        Field image = GameScreen.class.getDeclaredField("brandImage");
        image.setAccessible(true);
        return (Sprite) image.get(MainMidlet.engine);
    }
}
