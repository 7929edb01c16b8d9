/*
 * Starts a game from each of the three mode items, checks that each lands in play with its level
 * loaded and the ball at the launcher, and quits back to the main menu each time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start with its mode menu, into a level of each of the three modes. */
public class StartModesTest {
    @Test
    public void eachModeLoadsItsLevel() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        boolean[] seen = new boolean[3];
        for (int item = 0; item < 3; item++) {
            GameScene board = GameRunner.startGame(item);
            assertEquals(GameScreen.state, 20);
            // Level ids run from 131163, one per mode.
            assertEquals(131163 + board.mode, board.levelId);
            assertNotNull(board.actors);
            assertEquals(1, board.hero.mode);
            seen[board.mode] = true;
            GameRunner.press(GameRunner.SOFT_LEFT);
            GameRunner.choose(GameScreen.texts[16]);
            GameRunner.choose(GameScreen.texts[19]);
            GameRunner.waitFor("the main menu", () -> GameRunner.menu() == MainMidlet.engine.mainMenu);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
