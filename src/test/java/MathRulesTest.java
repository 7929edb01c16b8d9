/*
 * Checks the static math helpers with worked values in fixed point, where 1024 is 1.0. The trig
 * lookups read tables that initTrigTables fills, and segment projection leaves its kind and
 * closest point in static fields that are read after each call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** MainMidlet's fixed-point math, vectors, segment projection and frame animation. */
public class MathRulesTest {
    @Test
    public void fixedPointArithmetic() {
        assertEquals(6 * 1024, MainMidlet.mulFixed(3 * 1024, 2 * 1024));
        // -1.5 times 2.0: -1536 * 2048 / 1024 = -3072, so the sign carries through.
        assertEquals(-3072, MainMidlet.mulFixed(-1536, 2048));
        assertEquals(1536, MainMidlet.divFixed(3072, 2048));
        // A zero divisor does not throw; the dividend, 777, comes back unchanged.
        assertEquals(777, MainMidlet.divFixedLong(777, 0));
        assertEquals(4 * 1024, MainMidlet.mulCoarse(2048, 2048));
        assertEquals(2048, MainMidlet.sqrtFixed(4 * 1024), 2);
    }

    @Test
    public void trigTablesAndAngles() {
        MainMidlet.initTrigTables();
        assertEquals(0, MainMidlet.sinLookup(0));
        assertEquals(1024, MainMidlet.sinLookup(90));
        assertEquals(1024, MainMidlet.sinLookup(450));
        assertEquals(-1024, MainMidlet.sinLookup(-90));
        assertEquals(1024, MainMidlet.cosLookup(0));
        // Angles count from +y: +y is 0, -y 180, +x 270 and -x 90.
        assertEquals(0, MainMidlet.angleOf(0, 5));
        assertEquals(180, MainMidlet.angleOf(0, -5));
        assertEquals(270, MainMidlet.angleOf(5, 0));
        assertEquals(90, MainMidlet.angleOf(-5, 0));
    }

    @Test
    public void vectors() {
        // (3,4) has length 5, so the unit vector is (0.6, 0.8), about 614 and 819.
        Vec2 v = MainMidlet.normalizeVector(new Vec2(3072, 4096));
        assertEquals(614, v.x, 4);
        assertEquals(819, v.y, 4);
        Vec2 w = new Vec2(1024, -2048);
        w.scale(2048);
        assertEquals(2048, w.x);
        assertEquals(-4096, w.y);
        assertEquals(1024 - 4096, MainMidlet.dotProduct(new Vec2(1024, 2048), new Vec2(1024, -2048)));
    }

    @Test
    public void segmentProjectionSidesAndOverlap() {
        // (5,3) lies over the middle of the segment (0,0)-(10,0): the distance squared is 3
        // squared, the kind is 2 and the closest point is (5,0).
        assertEquals(MainMidlet.mulFixed(3072, 3072), MainMidlet.distanceSqToSegment(0, 0, 10240, 0, 5120, 3072, true));
        assertEquals(2, MainMidlet.projectionKind);
        assertEquals(5120, MainMidlet.closestX);
        assertEquals(0, MainMidlet.closestY);
        // A point before the start gives kind 0; one past the end gives kind 1 with the end as the
        // closest point.
        MainMidlet.distanceSqToSegment(0, 0, 10240, 0, -2048, 0, true);
        assertEquals(0, MainMidlet.projectionKind);
        MainMidlet.distanceSqToSegment(0, 0, 10240, 0, 12288, 1024, true);
        assertEquals(1, MainMidlet.projectionKind);
        assertEquals(10240, MainMidlet.closestX);
        assertEquals(1, MainMidlet.sideOf(0, 0, 10240, 0, 5120, 2048));
        assertEquals(-1, MainMidlet.sideOf(0, 0, 10240, 0, 5120, -2048));
        assertTrue(MainMidlet.boxesOverlap(0, 0, 1024, 1024, 2048, 2048, 4096, 4096, true));
        assertFalse(MainMidlet.boxesOverlap(0, 0, 1024, 1024, 20480, 20480, 40960, 40960, true));
    }

    @Test
    public void frameAnimationLoopsStopsAndPingPongs() {
        MainMidlet.frameData = new byte[][][] { {
                { 2, 1, 2, 0, 0, 2, 1, 0 }, { 2, 2, 2, 0, 0, 2, 1, 0 }, { 3, 3, 2, 0, 0, 2, 1, 0, 2, 2, 0 } } };
        // Animation 0 loops: an advance of 3 reaches frame 1, then 2 more wrap to frame 0 and set
        // the end flag.
        int loop = MainMidlet.advanceFrame(0, MainMidlet.packFrame(0), 3);
        assertEquals(1, MainMidlet.frameIndexOf(loop));
        assertFalse(MainMidlet.hasEndFlag(loop));
        loop = MainMidlet.advanceFrame(0, loop, 2);
        assertEquals(0, MainMidlet.frameIndexOf(loop));
        assertTrue(MainMidlet.hasEndFlag(loop));
        // Animation 1 stops on frame 1 with the end flag set.
        int stop = MainMidlet.advanceFrame(0, MainMidlet.packFrame(1), 5);
        assertEquals(1, MainMidlet.frameIndexOf(stop));
        assertTrue(MainMidlet.hasEndFlag(stop));
        // Animation 2 ping-pongs: after 7 it runs backwards on frame 1, then 2 more reach frame 0.
        int pingPong = MainMidlet.advanceFrame(0, MainMidlet.packFrame(2), 7);
        assertEquals(1, MainMidlet.reverseFlagOf(pingPong));
        assertEquals(1, MainMidlet.frameIndexOf(pingPong));
        assertTrue(MainMidlet.hasEndFlag(pingPong));
        assertEquals(0, MainMidlet.frameIndexOf(MainMidlet.advanceFrame(0, pingPong, 2)));
    }
}
