/*
 * Unit-level checks on GameObject and Creature run against the one board that startLevel loads
 * once for the whole class, because these objects act on the running game's score and hero. Each
 * test builds its own object, calls refresh or collides directly, and compares board or object
 * fields before and after. Scores are read first because the shared board keeps whatever earlier
 * tests added.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameObject's timed actions and Creature's hit tests, on a loaded board of mode 0. */
public class BoardRulesTest {
    static GameScene board;

    @BeforeClass
    public static void startLevel() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        board = GameRunner.startGame(0);
    }

    @Test
    public void timerFiresItsActionOnceAfterItsPeriod() {
        // Two refreshes leave the score alone and the third adds amount, so with cooldown 150 the
        // action lands on the third call. Afterwards cooldown stays at -1 and later calls add
        // nothing.
        GameObject timer = new GameObject(104);
        timer.linkIndex = 0;
        timer.targetAction = 3;
        timer.amount = 250;
        timer.cooldown = 150;
        int score = board.score;
        timer.refresh();
        timer.refresh();
        assertEquals(score, board.score);
        timer.refresh();
        assertEquals(score + 250, board.score);
        assertEquals(-1, timer.cooldown);
        timer.refresh();
        assertEquals(score + 250, board.score);
    }

    @Test
    public void relayRunsItsTargetsWithAPauseBetweenAndRewinds() {
        // Each of the two targets adds param 100. The middle refresh adds nothing, which shows the
        // pause between steps, and two more calls leave timerCount at -1 with stepIndex back at 0.
        GameObject relay = new GameObject(101);
        relay.targets = new short[] { 0, 0 };
        relay.targetAction = 3;
        relay.param = 100;
        relay.cooldown = 1;
        relay.timerCount = 0;
        int score = board.score;
        relay.refresh();
        assertEquals(score + 100, board.score);
        relay.refresh();
        assertEquals(score + 100, board.score);
        relay.refresh();
        assertEquals(score + 200, board.score);
        relay.refresh();
        relay.refresh();
        assertEquals(-1, relay.timerCount);
        assertEquals(0, relay.stepIndex);
        // A hidden relay whose count has been reset does not run again.
        relay.hidden = true;
        relay.timerCount = 0;
        relay.refresh();
        assertEquals(score + 200, board.score);
    }

    @Test
    public void roundHitNeedsTheSameLayerAndReach() {
        Creature bumper = new Creature(0, 102400, 102400, (short) -1, (byte) 0);
        // The hit centre is the corner 102400 plus half of hitW on each axis.
        int centre = 102400 + (bumper.hitW >> 1);
        Walker hero = new Walker();
        hero.layer = 0;
        hero.pos.set(centre + 4096, centre);
        assertTrue(bumper.collides(hero));
        assertEquals(4096, bumper.normal.x);
        assertEquals(0, bumper.normal.y);
        // Half the width plus 10240 to the right is out of reach.
        hero.pos.set(centre + (bumper.hitW >> 1) + 8192 + 2048, centre);
        assertFalse(bumper.collides(hero));
        hero.pos.set(centre + 4096, centre);
        hero.layer = 1;
        assertFalse(bumper.collides(hero));
        // The same ball at reach misses a Creature built with 7 while its cooldown runs.
        Creature hole = new Creature(7, 102400, 102400, (short) -1, (byte) 0);
        hole.cooldown = 5;
        hero.layer = 0;
        assertFalse(hole.collides(hero));
    }

    @Test
    public void holeShootsTheBallOutAtSpeed15WhenItsCountdownEnds() {
        Creature hole = new Creature(7, 102400, 102400, (short) -1, (byte) 0);
        hole.angle = 90;
        hole.cooldown = 1;
        hole.refresh();
        // Angle 90 sends the hero along negative x, and 64 is the tolerance allowed on each
        // component.
        assertEquals(-15360, board.hero.vel.x, 64);
        assertEquals(0, board.hero.vel.y, 64);
    }

    @Test
    public void boxHitPushesOutOfTheNearestSide() {
        Creature box = new Creature(10, 102400, 102400, (short) -1, (byte) 0);
        Walker hero = new Walker();
        hero.layer = 0;
        // A ball 4096 past the right edge at mid height gives normal.x 1024. A ball 4096 above the
        // top gives normal.y -1024.
        hero.pos.set(102400 + box.hitW + 4096, 102400 + (box.hitH >> 1));
        assertTrue(box.collides(hero));
        assertEquals(1024, box.normal.x);
        hero.pos.set(102400 + (box.hitW >> 1), 102400 - 4096);
        assertTrue(box.collides(hero));
        assertEquals(-1024, box.normal.y);
        hero.pos.set(102400 + box.hitW + 40960, 102400);
        assertFalse(box.collides(hero));
    }
}
