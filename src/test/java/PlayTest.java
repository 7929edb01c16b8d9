import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job: play: launch the ball, it moves and scores, all balls are lost, game over, the tally of score
 * x combo and name entry.
 */
public class PlayTest {
    @Test
    public void launchScoreLoseEveryBallAndTally() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        GameScene board = GameRunner.startGame(0);
        GameRunner.press('5');
        int startY = board.hero.pos.y;
        assertEquals(2, board.lives);
        GameRunner.launch(board);
        GameRunner.waitFor("the ball to leave the launcher", () -> board.hero.pos.y < startY - 100 * 1024);
        GameRunner.playToTheEnd(board);
        assertEquals(0, board.lives);
        assertTrue("scored " + board.score, board.score > 0);
        DemoMenu result = GameRunner.menu();
        assertEquals(GameScreen.texts[53], result.title);
        assertEquals("the tally starts from the score", board.score, GameScreen.currentScore);
        assertTrue("combo " + board.comboCount, board.comboCount > 1);
        int total = board.score * board.comboCount;
        GameRunner.waitFor("the tally", () -> GameScreen.currentScore == total);
        GameRunner.press('5');
        GameRunner.waitFor("name entry", () -> GameScreen.texts[35].equals(GameRunner.menu().title));
    }
}
