import static org.junit.Assert.*;

import org.junit.Test;

/** Job: demo mode (ms-demoMode=2, ms-demoUrl): the play time runs out, the demo message, its menu. */
public class DemoTest {
    @Test
    public void playTimeRunsOutIntoTheDemoMenu() throws Exception {
        GameRunner.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy");
        GameRunner.toMainMenu();
        assertTrue(MainMidlet.hasDemoMode());
        GameScene board = GameRunner.startGame(0);
        assertFalse(GameScreen.timerExpired());
        GameRunner.press('5');
        GameScreen.setTimer(1);
        GameRunner.launch(board);
        GameRunner.waitFor("the demo message", () -> GameScreen.board == null && GameScreen.state == 10 && !GameScreen.spinning);
        DemoMenu message = GameRunner.menu();
        assertEquals(GameScreen.texts[48], message.title);
        GameRunner.press('5');
        DemoMenu demo = GameRunner.menu();
        assertEquals(GameScreen.texts[93], demo.title);
        assertSame(demo, MainMidlet.getDemoItem(1));
        GameRunner.choose(GameScreen.texts[20]);
        GameRunner.waitFor("the main menu", () -> GameRunner.menu() == MainMidlet.engine.mainMenu);
    }
}
