/*
 * Runs a game in demo mode 2 until its play time ends. It then checks that the demo image shows,
 * that its menu is the one held as demo item 1, and that the menu's item texts[20] leads back to a
 * main menu that can start a new game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Demo mode (ms-demoMode=2, ms-demoUrl): the play time runs out, the demo image, its menu, a new game. */
public class DemoTest {
    @Test
    public void playTimeRunsOutIntoTheDemoImageAndMenu() throws Exception {
        GameRunner.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy");
        GameRunner.toMainMenu();
        assertTrue(MainMidlet.hasDemoMode());
        GameScene board = GameRunner.startGame(0);
        assertFalse(GameScreen.timerExpired());
        GameRunner.press('5');
        // A one-unit timer, set after the first key, runs out while the launched ball is in play.
        GameScreen.setTimer(1);
        GameRunner.launch(board);
        GameRunner.waitFor("the demo image", () -> GameScreen.state == 30);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(30, GameScreen.state);
        DemoMenu demo = GameRunner.menu();
        assertEquals(GameScreen.texts[93], demo.title);
        assertSame(demo, MainMidlet.getDemoItem(1));
        GameRunner.choose(GameScreen.texts[20]);
        GameRunner.waitFor("the main menu", () -> GameRunner.menu() == MainMidlet.engine.mainMenu);
        GameRunner.startGame(0);
    }
}
