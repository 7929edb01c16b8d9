/*
 * Plays boards on the running host: a flipper flick and a drain, a jelly's catch and shot, then a
 * whole game lost through the tally to name entry. One start serves all tests, which run in name
 * order; the first two quit back to the main menu, and the full game goes last since it ends at
 * name entry.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play: launch the ball, it moves and scores, all balls are lost, game over, the tally of score
 * x combo and name entry; the ball neither leaves the table nor bounces on the jelly for ever.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
    }

    @Test
    public void ballOnAFlickingFlipperGoesUpAndABallUnderItDrains() {
        GameScene board = launchOnto(0);
        // Key '4' goes down the moment the ball gets its speed, so the flick must lift it above y
        // 400 << 10.
        placeBall(board, 121071, 437192, 14521, 2826, '4');
        GameRunner.waitFor("the flick to send the ball up", () -> board.hero.pos.y < 400 << 10);
        MainMidlet.engine.keyReleased('4');
        // The ball then moves left and down from y 460; mode 1 shows it drained and back at the
        // launcher.
        placeBall(board, 100 << 10, 460 << 10, -27792, 9762, 0);
        GameRunner.waitFor("the ball to drain and come back to the launcher", () -> board.hero.mode == 1);
        quitToMainMenu();
    }

    @Test
    public void jellyShootsTheBallClearOfItself() {
        GameScene board = launchOnto(1);
        Creature jelly = null;
        // Kind 30 marks the jelly among the actors.
        for (GameObject actor : board.actors)
            if (actor.kind == 30)
                jelly = (Creature) actor;
        int centreX = jelly.pos.x + (jelly.hitW >> 1);
        // Positions carry 10 fraction bits: the ball starts 20 left of and 40 above the jelly's
        // centre, moving right and down.
        placeBall(board, centreX - (20 << 10), jelly.pos.y + (jelly.hitW >> 1) - (40 << 10), 12000, 24000, 0);
        GameRunner.waitFor("the jelly to catch the ball", () -> board.hero.mode == 3);
        GameRunner.waitFor("the jelly's shot", () -> board.hero.mode == 0);
        // The ball must get farther from the centre than the jelly's whole hit width.
        int reach = jelly.hitW;
        GameRunner.waitFor("the ball to leave the jelly", () -> Math.abs(board.hero.pos.x - centreX) > reach);
        quitToMainMenu();
    }

    @Test
    public void launchScoreLoseEveryBallAndTally() throws Exception {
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
        // The tally counts up from the score to score times combo.
        assertEquals("the tally starts from the score", board.score, GameScreen.currentScore);
        assertTrue("combo " + board.comboCount, board.comboCount > 1);
        int total = board.score * board.comboCount;
        GameRunner.waitFor("the tally", () -> GameScreen.currentScore == total);
        GameRunner.press('5');
        GameRunner.waitFor("name entry", () -> GameScreen.texts[35].equals(GameRunner.menu().title));
    }

    private static GameScene launchOnto(int modeItem) {
        GameScene board = GameRunner.startGame(modeItem);
        GameRunner.press('5');
        GameRunner.launch(board);
        GameRunner.waitFor("the ball to leave the launcher", () -> board.hero.pos.y < 400 << 10);
        return board;
    }

    /**
     * Holds the ball at this place for a second, so that the camera follows it, then right after a frame
     * sets it going at this speed and presses the key (if any) with it.
     */
    private static void placeBall(GameScene board, int x, int y, int velX, int velY, int key) {
        // Rewriting the position every 10 ms for a second keeps the game from moving the ball
        // while the camera catches up.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            board.hero.pos.set(x, y);
            board.hero.vel.set(0, 0);
            GameRunner.sleep(10);
        }
        // Waiting for frameCounter to move makes the new speed start at a frame edge.
        int frame = GameScreen.frameCounter;
        GameRunner.waitFor("a frame to end", () -> GameScreen.frameCounter > frame);
        if (key != 0)
            MainMidlet.engine.keyPressed(key);
        board.hero.pos.set(x, y);
        board.hero.vel.set(velX, velY);
    }

    /**
     * The left soft key opens the pause menu here, since ms-skPos is not set.
     */
    private static void quitToMainMenu() {
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.choose(GameScreen.texts[16]);
        GameRunner.choose(GameScreen.texts[19]);
        GameRunner.waitFor("the main menu", () -> GameRunner.menu() == MainMidlet.engine.mainMenu);
    }
}
