/*
 * Opens the pause menu with the right soft key, the pause key once ms-skPos is 1, and resumes from
 * it, from hideNotify and from pauseApp, checking that the board object survives. It then quits to
 * the main menu, and in a second game backs out of the quit question.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Pause and resume from the soft key (swapped by ms-skPos), hideNotify and pauseApp; quit a game
 * to the main menu; in the next game, back out of the quit question and resume.
 */
public class PauseTest {
    @Test
    public void pauseResumeAndQuitToMainMenu() throws Exception {
        GameRunner.start("ms-skPos: 1");
        GameRunner.toMainMenu();
        GameScene board = GameRunner.startGame(0);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(GameScreen.texts[15], GameRunner.menu().items[0]);
        assertEquals(10, GameScreen.state);
        GameRunner.choose(GameScreen.texts[15]);
        GameRunner.waitFor("play", () -> GameScreen.state == 20);

        // hideNotify brings up the pause screen, state 4, and sets suspended; after showNotify,
        // '5' resumes play.
        MainMidlet.engine.hideNotify();
        GameRunner.waitFor("the pause screen", () -> GameScreen.state == 4);
        assertTrue(GameScreen.suspended);
        MainMidlet.engine.showNotify();
        GameRunner.press('5');
        GameRunner.waitFor("play", () -> GameScreen.state == 20);

        GameRunner.pauseApp();
        GameRunner.waitFor("the pause screen", () -> GameScreen.state == 4);
        GameRunner.press('5');
        GameRunner.waitFor("play", () -> GameScreen.state == 20);
        assertSame(board, GameScreen.board);

        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.choose(GameScreen.texts[16]);
        // The quit question opens on item 1; confirming ends the game and clears the board.
        assertEquals(1, GameRunner.menu().selected);
        GameRunner.choose(GameScreen.texts[19]);
        GameRunner.waitFor("the main menu", () -> GameRunner.menu() == MainMidlet.engine.mainMenu);
        assertNull(GameScreen.board);

        board = GameRunner.startGame(0);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.choose(GameScreen.texts[16]);
        // The left soft key leaves the quit question for the pause menu, not for play.
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(GameScreen.texts[15], GameRunner.menu().items[0]);
        GameRunner.choose(GameScreen.texts[15]);
        GameRunner.waitFor("play", () -> GameScreen.state == 20);
        assertSame(board, GameScreen.board);
    }
}
