/*
 * Serves as the MIDlet entry point and as a shared static toolkit for the game. It maps numeric
 * resource ids to file names and keeps a name-keyed cache of loaded sprite slots. It supplies
 * 10-bit fixed-point math (1024 means 1.0), lookup-table trigonometry, collision tests and
 * pixel-buffer effects. loadSprite fills parallel per-slot arrays, and animations play through a
 * packed int frame reference that advanceFrame steps and drawFrame reads. Music uses one MIDI
 * Player per track, restarted by ensureSoundPlaying from the track remembered in
 * GameScreen.soundToPlay. initTrigTables must run before sinLookup, cosLookup, asinFixed or
 * angleOf, and allocateSprites must run before any sprite call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    /**
     * Created by the constructor; pauseApp only raises the pause flag once this is set.
     */
    public static GameScreen engine;
    /**
     * Names and slot ids from the last syncResourceIds call, held as the caller's own arrays;
     * cachedNames[i] owns slot cachedIds[i].
     */
    public static String[] cachedNames = null;
    public static int[] cachedIds = null;
    /**
     * Maps Integer resource ids to file names; filled once in the static initialiser.
     */
    public static Hashtable resourceNames;
    /**
     * Set by every distanceSqToSegment call: 0 when the closest point is A, 1 when it is B, 2 when
     * it lies between them.
     */
    public static int projectionKind;
    /**
     * Position of the projection along the segment as a fixed-point fraction of its length,
     * written only when storeParam is true; 1024 corresponds to B.
     */
    public static int projectionParam;
    /**
     * Closest point on the segment found by the last distanceSqToSegment call.
     */
    public static int closestX;
    public static int closestY;
    /**
     * Sine of whole degrees 0..359 scaled so that 1024 is 1.0, built by initSineTable; cosLookup
     * reads it shifted by quarterTurn.
     */
    public static short[] sineTable;
    public static int quarterTurn;
    /**
     * Polynomial coefficients used by asinFixed, in 10-bit fixed point and set by initTrigTables.
     */
    private static int asinCoefA;
    private static int asinCoefB;
    private static int asinCoefC;
    private static int asinCoefD;
    /**
     * Degrees per radian in 10-bit fixed point, computed in initTrigTables.
     */
    private static int radToDeg;
    /**
     * Holds 100 whole-degree arctangents indexed by two tenth-shares, filled by initAtanTable and
     * read by angleOf.
     */
    private static byte[] atanTable;
    /**
     * ARGB pixels of the last createShapeBitmap shape, imageWidth by imageHeight, drawn by
     * drawPixelBuffer.
     */
    public static int[] pixelBuffer;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Four ARGB copies of one circle at falling alpha, built by buildFadeFrames and indexed by
     * drawTrail.
     */
    public static int[][] fadeFrames;
    private static Player[] players;
    private static Player currentPlayer;
    /**
     * Resource ids of the four MIDI tracks, one Player each; soundLoops says which of them repeat.
     */
    private static final int[] soundResourceIds;
    private static final boolean[] soundLoops;
    /**
     * Maps a sound index to a track slot; it is the identity for 0..17, and only slots below 4
     * have players.
     */
    private static final int[] soundSlotMap;
    private static int demoState;
    private static String demoUrl;
    /**
     * Loaded once from demo.png; while it is null the demo shows a message menu instead.
     */
    private static Sprite demoImage;
    private static DemoMenu demoMenu;
    /**
     * Parsed from the ms-demoMode property; 2 enables the demo menu when ms-demoUrl is also set,
     * and 0 means no demo mode.
     */
    private static int demoMode;
    /**
     * Per-slot sprite data sized by allocateSprites: images here, animation tables in frameData,
     * and frame size in frameWidths and frameHeights, with width -1 marking an empty slot.
     */
    public static Sprite[][] spriteFrames;
    /**
     * Each row frameData[slot][anim] holds the entry count and the end mode, then three bytes per
     * entry: duration in ticks, image index and draw transform.
     */
    public static byte[][][] frameData;
    public static short[] frameWidths;
    public static short[] frameHeights;
    /**
     * A packed frame reference holds the tick count in bits 0-7 and the byte offset of the current
     * entry in bits 8-15. Bits 16-23 hold the animation index, and bits 24-27 hold the reverse,
     * end, frozen and hidden flags.
     */
    public static int tickMask;
    public static int frameMask;
    public static int animMask;
    public static int reverseFlag;
    public static int endFlag;
    public static int frozenFlag;
    public static int hiddenFlag;
    /**
     * Shift amounts matching the masks above; end, frozen and hidden have no shift and are tested
     * with their masks alone.
     */
    public static int tickShift;
    public static int frameShift;
    public static int animShift;
    public static int reverseShift;

    public MainMidlet() {
        engine = new GameScreen(this);
    }

    static {
        resourceNames = new Hashtable();
        projectionKind = 0;
        projectionParam = 0;
        closestX = 0;
        closestY = 0;
        sineTable = null;
        quarterTurn = 0;
        imageWidth = -1;
        imageHeight = -1;
        // These four ids are the 0.mid to 3.mid entries registered below.
        soundResourceIds = new int[]{65547, 65548, 65549, 65550};
        soundLoops = new boolean[]{true, true, true, true};
        soundSlotMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        spriteFrames = null;
        tickMask = 255;
        frameMask = 65280;
        animMask = 16711680;
        reverseFlag = 16777216;
        endFlag = 33554432;
        frozenFlag = 67108864;
        hiddenFlag = 134217728;
        tickShift = 0;
        frameShift = 8;
        animShift = 16;
        reverseShift = 24;
        // Ids are consecutive within two ranges, starting at 65536 and 131072.
        resourceNames.put(new Integer(65536), "flags.png");
        resourceNames.put(new Integer(65537), "menuArrowsHor.png");
        resourceNames.put(new Integer(65538), "menuArrowsVer.png");
        resourceNames.put(new Integer(65539), "menuIconL0.png");
        resourceNames.put(new Integer(65540), "menuIconL1.png");
        resourceNames.put(new Integer(65541), "menuIconL2.png");
        resourceNames.put(new Integer(65542), "tips.png");
        resourceNames.put(new Integer(65543), "font0.png");
        resourceNames.put(new Integer(65544), "font0.bft");
        resourceNames.put(new Integer(65545), "font1.png");
        resourceNames.put(new Integer(65546), "font1.bft");
        resourceNames.put(new Integer(65547), "0.mid");
        resourceNames.put(new Integer(65548), "1.mid");
        resourceNames.put(new Integer(65549), "2.mid");
        resourceNames.put(new Integer(65550), "3.mid");
        resourceNames.put(new Integer(65551), "splash.png");
        resourceNames.put(new Integer(131072), "0.plte");
        resourceNames.put(new Integer(131073), "foArms.png");
        resourceNames.put(new Integer(131074), "foBg0.png");
        resourceNames.put(new Integer(131075), "foBg1.png");
        resourceNames.put(new Integer(131076), "foBg2.png");
        resourceNames.put(new Integer(131077), "foBody.png");
        resourceNames.put(new Integer(131078), "foBowlMask.png");
        resourceNames.put(new Integer(131079), "foEyes.png");
        resourceNames.put(new Integer(131080), "Jerry_Bump.png");
        resourceNames.put(new Integer(131081), "Jerry_Jelly.png");
        resourceNames.put(new Integer(131082), "launch_arm.png");
        resourceNames.put(new Integer(131083), "launch_hand.png");
        resourceNames.put(new Integer(131084), "numbers.png");
        resourceNames.put(new Integer(131085), "numbersUI.png");
        resourceNames.put(new Integer(131086), "DrawFX.dat");
        resourceNames.put(new Integer(131087), "Effect0.dat");
        resourceNames.put(new Integer(131088), "Effect1.dat");
        // From Iaa on, the names follow the form loadSprite's type-6 path rebuilds from a number:
        // I, then 'a' plus refId / 26, then 'a' plus refId % 26.
        resourceNames.put(new Integer(131089), "Iaa");
        resourceNames.put(new Integer(131090), "Iab");
        resourceNames.put(new Integer(131091), "Iac");
        resourceNames.put(new Integer(131092), "Iad");
        resourceNames.put(new Integer(131093), "Iae");
        resourceNames.put(new Integer(131094), "Iaf");
        resourceNames.put(new Integer(131095), "Iag");
        resourceNames.put(new Integer(131096), "Iah");
        resourceNames.put(new Integer(131097), "Iai");
        resourceNames.put(new Integer(131098), "Iaj");
        resourceNames.put(new Integer(131099), "Iak");
        resourceNames.put(new Integer(131100), "Ial");
        resourceNames.put(new Integer(131101), "Iam");
        resourceNames.put(new Integer(131102), "Ian");
        resourceNames.put(new Integer(131103), "Iao");
        resourceNames.put(new Integer(131104), "Iap");
        resourceNames.put(new Integer(131105), "Iaq");
        resourceNames.put(new Integer(131106), "Iar");
        resourceNames.put(new Integer(131107), "Ias");
        resourceNames.put(new Integer(131108), "Iat");
        resourceNames.put(new Integer(131109), "Iau");
        resourceNames.put(new Integer(131110), "Iav");
        resourceNames.put(new Integer(131111), "Iaw");
        resourceNames.put(new Integer(131112), "Iax");
        resourceNames.put(new Integer(131113), "Iay");
        resourceNames.put(new Integer(131114), "Iaz");
        resourceNames.put(new Integer(131115), "Iba");
        resourceNames.put(new Integer(131116), "Ibb");
        resourceNames.put(new Integer(131117), "Ibc");
        resourceNames.put(new Integer(131118), "Ibd");
        resourceNames.put(new Integer(131119), "Ibe");
        resourceNames.put(new Integer(131120), "Ibf");
        resourceNames.put(new Integer(131121), "Ibg");
        resourceNames.put(new Integer(131122), "Ibh");
        resourceNames.put(new Integer(131123), "Ibi");
        resourceNames.put(new Integer(131124), "Ibj");
        resourceNames.put(new Integer(131125), "Ibk");
        resourceNames.put(new Integer(131126), "Ibl");
        resourceNames.put(new Integer(131127), "Ibm");
        resourceNames.put(new Integer(131128), "Ibn");
        resourceNames.put(new Integer(131129), "Ibo");
        resourceNames.put(new Integer(131130), "Ibp");
        resourceNames.put(new Integer(131131), "Ibq");
        resourceNames.put(new Integer(131132), "Ibr");
        resourceNames.put(new Integer(131133), "Ibs");
        resourceNames.put(new Integer(131134), "Ibt");
        resourceNames.put(new Integer(131135), "Ibu");
        resourceNames.put(new Integer(131136), "Ibv");
        resourceNames.put(new Integer(131137), "Ibw");
        resourceNames.put(new Integer(131138), "Ibx");
        resourceNames.put(new Integer(131139), "Iby");
        resourceNames.put(new Integer(131140), "Ibz");
        resourceNames.put(new Integer(131141), "Ica");
        resourceNames.put(new Integer(131142), "Icb");
        resourceNames.put(new Integer(131143), "Icc");
        resourceNames.put(new Integer(131144), "Icd");
        resourceNames.put(new Integer(131145), "Ice");
        resourceNames.put(new Integer(131146), "Icf");
        resourceNames.put(new Integer(131147), "Icg");
        resourceNames.put(new Integer(131148), "Ich");
        resourceNames.put(new Integer(131149), "Ici");
        resourceNames.put(new Integer(131150), "Icj");
        resourceNames.put(new Integer(131151), "Ick");
        resourceNames.put(new Integer(131152), "Icl");
        resourceNames.put(new Integer(131153), "Icm");
        resourceNames.put(new Integer(131154), "Icn");
        resourceNames.put(new Integer(131155), "Jelly_Splash.dat");
        resourceNames.put(new Integer(131156), "Jerry_ball.dat");
        resourceNames.put(new Integer(131157), "Jerry_Runup.dat");
        resourceNames.put(new Integer(131158), "pickupfx.dat");
        resourceNames.put(new Integer(131159), "Smoketrail.dat");
        resourceNames.put(new Integer(131160), "Tom_arm0.dat");
        resourceNames.put(new Integer(131161), "Tom_arm1.dat");
        resourceNames.put(new Integer(131162), "Tom_head.dat");
        resourceNames.put(new Integer(131163), "L0");
        resourceNames.put(new Integer(131164), "L1");
        resourceNames.put(new Integer(131165), "L2");
        new Vec2();
    }

    public void startApp() {
    }

    /**
     * Only records the request in GameScreen.pauseRequested; nothing is stopped here.
     */
    public void pauseApp() {
        if (engine != null) {
            GameScreen.pauseRequested = true;
        }
    }

    /**
     * Persists state with saveRecordState(0) first, then clears the running flag that GameScreen
     * reads.
     */
    public void destroyApp(boolean unconditional) {
        GameScreen.saveRecordState(0);
        GameScreen.running = false;
    }

    //------------------------------------------------------------------------------
    // Resource-cache helpers
    //------------------------------------------------------------------------------
    public static final void clearCache() {
        cachedNames = null;
        cachedIds = null;
    }

    /**
     * For each names[j], makes ids[indices[j]] hold a loaded slot. It reuses slots of names cached
     * by the previous call, unloads cached names that are no longer listed, and loads the rest.
     */
    public static final void syncResourceIds(int[] ids, int[] indices, String[] names) {
        int len = ids.length;
        for (int i = 0; i < len; ++i) {
            // -1 marks a position the loading pass below still has to fill.
            ids[i] = -1;
        }

        if (cachedNames != null) {
            for (int i = 0; i < cachedNames.length; ++i) {
                boolean found = false;
                for (int j = 0; j < names.length; ++j) {
                    // A cached name listed more than once gets the same slot at every matching
                    // position.
                    if (cachedNames[i].equals(names[j])) {
                        ids[indices[j]] = cachedIds[i];
                        found = true;
                    }
                }
                // Names dropped from the list free their slot now, before new names ask for free
                // slots.
                if (!found) {
                    unloadSprite(cachedIds[i]);
                    cachedNames[i] = null;
                    cachedIds[i] = -1;
                }
            }
        }

        // Loads in list order, and each slot is stored only after loadSprite returns. A type-6
        // sprite can therefore share frames only with a name earlier in the list or one reused
        // from the cache.
        for (int i = 0; i < len; ++i) {
            if (ids[indices[i]] < 0) {
                int slot = GameScene.findFreeSlot();
                // Looks up the pack index by the name's String.hashCode first and falls back to a
                // lookup by the name itself when that gives -1.
                int pakIndex = GameScreen.findResourceIndex(names[i].hashCode());
                if (pakIndex == -1) {
                    pakIndex = GameScreen.findResourceId(names[i]);
                }
                loadSprite(slot, pakIndex, ids, indices, names);
                ids[indices[i]] = slot;
            }
        }
        // The caller's arrays themselves, not copies, become the new cache.
        cachedIds = ids;
        cachedNames = names;
    }

    //------------------------------------------------------------------------------
    // Collision & geometry helpers
    //------------------------------------------------------------------------------
    public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, boolean inflate) {
        // Inflate orders each box's corners, then grows the first box by 8192 (8.0 in 10-bit fixed
        // point) and the second by 2048 (2.0) on every side.
        if (inflate) {
            int tmp;
            if (x1 > x2) {
                tmp = x2;
                x2 = x1;
                x1 = tmp;
            }
            if (y1 > y2) {
                tmp = y2;
                y2 = y1;
                y1 = tmp;
            }
            if (x3 > x4) {
                tmp = x4;
                x4 = x3;
                x3 = tmp;
            }
            if (y3 > y4) {
                tmp = y4;
                y4 = y3;
                y3 = tmp;
            }
            x1 -= 8192;
            y1 -= 8192;
            x2 += 8192;
            y2 += 8192;
            x3 -= 2048;
            y3 -= 2048;
            x4 += 2048;
            y4 += 2048;
        }

        int wA = x2 - x1;
        int hA = y2 - y1;
        int wB = x4 - x3;
        int hB = y4 - y3;

        // A box of zero width or height never overlaps, and boxes that only share an edge don't
        // count because the comparisons are strict. For example, A spanning 0 to 1024 and B
        // spanning 1024 to 2048 on x fails at 1024 < 1024.
        return wA != 0 && hA != 0 && wB != 0 && hB != 0
                && x3 < x1 + wA && x3 + wB > x1
                && y3 < y1 + hA && y3 + hB > y1;
    }

    /**
     * Picks one of nine cases from the signs of a - o and p - o; corner cases compare a squared
     * distance, edge cases compare one axis offset with radius.
     */
    public static boolean withinDistance(int px, int py,
                                         int ax, int ay, int ox, int oy,
                                         int radius, int radiusSq) {
        int aOx = ax - ox;
        int aOy = ay - oy;
        int pOx = px - ox;
        int pOy = py - oy;

        boolean result;
        if (aOx < 0) {
            if (aOy < 0) {
                // Squares here come from mulCoarse, so radiusSq must be in that same 10-bit scale;
                // radius 2048 pairs with radiusSq 4096.
                result = mulCoarse(aOx, aOx) + mulCoarse(aOy, aOy) < radiusSq;
            } else if (pOy > 0) {
                result = mulCoarse(aOx, aOx) + mulCoarse(pOy, pOy) < radiusSq;
            } else {
                result = Math.abs(aOx) < radius;
            }
        } else {
            if (pOx > 0) {
                if (aOy < 0) {
                    result = mulCoarse(pOx, pOx) + mulCoarse(aOy, aOy) < radiusSq;
                } else if (pOy > 0) {
                    result = mulCoarse(pOx, pOx) + mulCoarse(pOy, pOy) < radiusSq;
                } else {
                    result = pOx < radius;
                }
            } else {
                if (aOy < 0) {
                    result = Math.abs(aOy) < radius;
                } else if (pOy > 0) {
                    result = pOy < radius;
                } else {
                    // When neither offset falls outside, the result is true with no distance test.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the squared distance from P to segment AB in 10-bit fixed point and records the
     * closest point, its region and optionally the projection fraction. For example, A (0,0), B
     * (4096,0) and P (2048,1024) give lenAB 4096, unit (1024,0) and dot 2048. That is kind 2, with
     * closest point (2048,0), projectionParam 512 and result 1024.
     */
    public static int distanceSqToSegment(int ax, int ay, int bx, int by, int px, int py, boolean storeParam) {
        int abx = bx - ax;
        int aby = by - ay;
        int apx = px - ax;
        int apy = py - ay;

        // The unit direction comes from a fixed-point square root, so dot is the signed distance
        // of P's projection from A, in the same units as lenAB.
        int lenAB = sqrtFixed(mulFixed(abx, abx) + mulFixed(aby, aby));
        int ux = divFixedLong(abx, lenAB);
        int uy = divFixedLong(aby, lenAB);
        int dot = mulFixed(apx, ux) + mulFixed(apy, uy);

        int projX, projY;
        if (dot <= 0) {            // Before A
            projX = ax;
            projY = ay;
            // From here on, abx and aby are reused for P minus the closest point.
            abx = px - projX;
            aby = py - projY;
            if (storeParam) projectionParam = divFixed(dot, lenAB);
            projectionKind = 0;
        } else if (dot >= lenAB) { // After B
            projX = bx;
            projY = by;
            abx = px - projX;
            aby = py - projY;
            if (storeParam) projectionParam = divFixed(dot, lenAB);
            projectionKind = 1;
        } else {                   // On segment
            int dx = mulFixed(ux, dot);
            int dy = mulFixed(uy, dot);
            projX = ax + dx;
            projY = ay + dy;
            abx = px - projX;
            aby = py - projY;
            if (storeParam) projectionParam = divFixed(dot, lenAB);
            projectionKind = 2;
        }

        closestX = projX;
        closestY = projY;
        return mulFixed(abx, abx) + mulFixed(aby, aby);
    }

    /**
     * Uses mulCoarse, so each component loses its low 5 bits before squaring; a component of
     * magnitude under 32 adds 0, or 1 when negative, since the shift rounds down.
     */
    public static int vectorLengthSq(Vec2 v) {
        return mulCoarse(v.x, v.x) + mulCoarse(v.y, v.y);
    }

    public static long vectorLength(Vec2 v) {
        return sqrtFixed(vectorLengthSq(v));
    }

    /**
     * Scales v in place to length 1024 by multiplying with the fixed-point reciprocal of its
     * length; a zero-length vector is returned unchanged.
     */
    public static Vec2 normalizeVector(Vec2 v) {
        int lenSq = vectorLengthSq(v);
        int len = sqrtFixed(lenSq);
        if (len != 0) {
            // A length of 2048 gives scale 512, which halves each component.
            int scale = divFixed(1024, len);
            v.x = mulFixed(v.x, scale);
            v.y = mulFixed(v.y, scale);
        }
        return v;
    }

    /**
     * Normalises a new Vec2 built from v rather than v itself.
     */
    public static Vec2 normalizedCopy(Vec2 v) {
        return normalizeVector(new Vec2(v));
    }

    public static int dotProduct(Vec2 a, Vec2 b) {
        return mulCoarse(a.x, b.x) + mulCoarse(a.y, b.y);
    }

    public static int dotProductFixed(int ax, int ay, int bx, int by) {
        return mulCoarse(ax, bx) + mulCoarse(ay, by);
    }

    /**
     * Returns a new vector; k uses the same fixed-point scale, so k = 512 halves v, with
     * mulCoarse's 5-bit loss.
     */
    public static Vec2 scaleVector(Vec2 v, int k) {
        Vec2 r = new Vec2();
        r.x = mulCoarse(v.x, k);
        r.y = mulCoarse(v.y, k);
        return r;
    }

    public static Vec2 addVectors(Vec2 a, Vec2 b) {
        Vec2 r = new Vec2();
        r.x = a.x + b.x;
        r.y = a.y + b.y;
        return r;
    }

    public static Vec2 subtractVectors(Vec2 a, Vec2 b) {
        Vec2 r = new Vec2();
        r.x = a.x - b.x;
        r.y = a.y - b.y;
        return r;
    }

    // Newton iterations in 10-bit fixed point
    public static int sqrtFixed(int a) {
        // Starts from (a + 1024) / 2 and applies ten steps of x = (x + a / x) / 2, dividing in
        // long through divFixedLong. For a = 4096 (4.0) the guesses are 2560, 2099, then 2048,
        // which is 2.0, and they stay there. For a = 0 the guess halves from 512 and reaches 0 in
        // exactly ten steps.
        int x = a + 1024 >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        x = x + divFixedLong(a, x) >> 1;
        return x + divFixedLong(a, x) >> 1;
    }

    /**
     * Order matters: atanTable is built last because it needs both the asin coefficients and
     * radToDeg set just before it.
     */
    public static void initTrigTables() {
        initSineTable();
        asinCoefA = -20;
        asinCoefB = 76;
        asinCoefC = 217;
        asinCoefD = 1608;
        // 184320 is 180 and 3216 is about 3.14 in 10-bit fixed point, so the quotient, about
        // 58688, is roughly 57.3.
        radToDeg = divFixed(184320, 3216);
        initAtanTable();
    }

    /**
     * Entry x * 10 + y holds, in whole degrees, the arctangent of (x + 1) / (y + 1) for x and y in
     * 0..9. For example, x = y = 0 gives ratio 1024, an arctangent near 0.785 radians, and about
     * 45 after scaling.
     */
    public static void initAtanTable() {
        atanTable = new byte[100];
        int idx = 0;
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                int val = atanFixed((x + 1 << 10) / (y + 1));
                // Multiplying by radToDeg gives fixed-point degrees; adding 5 and shifting by 10
                // leaves whole degrees, all below 90, so they fit a signed byte.
                atanTable[idx] = (byte) (mulFixed(val, radToDeg) + 5 >> 10);
                ++idx;
            }
        }
    }

    /**
     * Builds sine for 0..90 with an integer recurrence, mirrors it onto 91..180 and negates it for
     * 181..359, so all 360 entries are set.
     */
    public static void initSineTable() {
        quarterTurn = 90;
        sineTable = new short[360];
        int remainder = 1024 * 57;
        int angle = 0;
        for (int i = 0; i <= quarterTurn; ++i) {
            // remainder shrinks by each value and drives the size of the next step; the first
            // entries come out 0, 17 and 35.
            int value = angle / 57;
            sineTable[i] = (short) value;
            remainder -= value;
            angle += remainder / 57;
        }
        for (int i = 1; i <= quarterTurn; ++i) {
            // At i = 90 this copies index 0 into index 180, so the entry for 180 degrees is 0.
            sineTable[i + quarterTurn] = sineTable[quarterTurn - i];
        }
        // Index 180 is skipped here and keeps the 0 set above.
        for (int i = 1; i < 180; ++i) {
            sineTable[i + 180] = (short) (-sineTable[i]);
        }
    }

    public static int sinLookup(int angle) {
        // Angles are whole degrees of any int value; negatives rise by 360 per loop pass, so a
        // very negative angle loops many times.
        while (angle < 0) {
            angle += 360;
        }
        angle %= 360;
        return sineTable[angle];
    }

    public static int cosLookup(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        // Cosine is read as the sine of the angle plus 90 degrees.
        angle = (angle + quarterTurn) % 360;
        return sineTable[angle];
    }

    /**
     * Uses atan(a) = asin(a / sqrt(1 + a*a)) with every value in 10-bit fixed point; the result is
     * in radians at the same scale.
     */
    public static int atanFixed(int a) {
        int root = sqrtFixed(1024 + mulFixed(a, a));
        int x = divFixed(a, root);
        return asinFixed(x);
    }

    /**
     * Evaluates a cubic in |a| by Horner steps, multiplies it by sqrt(1 - |a|) and subtracts the
     * product from 1608 (about 1.570), then restores the sign; a must lie in -1024..1024. For
     * example, a = 1024 gives root 0 and result 1608, and a = 0 gives root 1024, poly 1608 and
     * result 0.
     */
    public static int asinFixed(int a) {
        boolean negative = false;
        if (a < 0) {
            negative = true;
            a = -a;
        }

        int inverseA = 1024 - a;
        int root = sqrtFixed(inverseA);
        int poly = mulFixed(asinCoefA, a);
        poly += asinCoefB;
        poly = mulFixed(poly, a);
        poly -= asinCoefC;
        poly = mulFixed(poly, a);
        poly += asinCoefD;
        poly = mulFixed(poly, root);
        int result = 1608 - poly;

        return negative ? -result : result;
    }

    /**
     * Returns a whole-degree direction of (dx,dy) in 0..359 from atanTable. Straight +y is 0, -x
     * is 90, -y is 180 and +x is 270.
     */
    public static int angleOf(int dx, int dy) {
        boolean xPositive = true;
        boolean yPositive = true;

        if (dx == 0) {
            return dy >= 0 ? 0 : 180;
        }
        if (dy == 0) {
            return dx >= 0 ? 270 : 90;
        }

        if (dy < 0) {
            yPositive = false;
        }
        if (dx < 0) {
            xPositive = false;
        }

        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int sum = absX + absY;
        // Each part is a tenth-share of |dx| + |dy|. Both are non-zero here, so each part is at
        // most 9 and every index stays in 0..99. For example, dx = -3 and dy = 1 give sum 4, xPart
        // 7 and yPart 2, and the -x,+y case reads entry 72, the arctangent of 8/3, about 69
        // degrees.
        int xPart = absX * 10 / sum;
        int yPart = absY * 10 / sum;

        if (!xPositive && yPositive) {
            return atanTable[xPart * 10 + yPart];
        }
        if (!xPositive) {
            return 90 + atanTable[yPart * 10 + xPart];
        }
        if (!yPositive) {
            return 180 + atanTable[xPart * 10 + yPart];
        }
        return 270 + atanTable[yPart * 10 + xPart];
    }

    /**
     * Multiplies two 10-bit fixed-point values by dropping 5 bits from each first, so the product
     * keeps the 10-bit scale at lower precision. For example, 2048 times 2048 becomes 64 * 64 =
     * 4096, so 2.0 * 2.0 = 4.0. The shift rounds toward negative infinity.
     */
    public static int mulCoarse(int a, int b) {
        int result = a >> 5;
        int scaledB = b >> 5;
        return result * scaledB;
    }

    public static int divFixedLong(int a, int b) {
        // Shifting in long lets a use its full int range, and a zero divisor returns a unchanged
        // instead of throwing.
        long result = b == 0 ? a : ((long) a << 10) / b;
        return (int) result;
    }

    /**
     * Splits each magnitude into an integer part (above bit 10) and a fraction part (low 10 bits)
     * and sums the four partial products, which keeps intermediates smaller than a plain a * b.
     * For example, 1536 * 2048 (1.5 * 2.0) gives 2048 + 512 * 2 = 3072, which is 3.0. The sign is
     * applied at the end when exactly one operand was negative.
     */
    public static int mulFixed(int a, int b) {
        int product = 0;
        if (a != 0 && b != 0) {
            boolean negative = false;
            boolean adjust = false;
            if (a < 0) {
                negative = true;
                a = -a;
            }
            if (b < 0) {
                adjust = true;
                b = -b;
            }

            product = ((a >> 10) * (b >> 10) << 10)
                    + (a & 1023) * (b >> 10)
                    + (a >> 10) * (b & 1023)
                    + ((a & 1023) * (b & 1023) >> 10);
            if (negative ^ adjust) {
                product = -product;
            }
        }
        return product;
    }

    public static int divFixed(int a, int b) {
        // The shift happens in int, so |a| at or above 2^21 overflows, while divFixedLong shifts
        // in long; a zero b throws ArithmeticException. divFixed(1024, 2048) is 512.
        return (a << 10) / b;
    }

    public static int angleBetween(int ax, int ay, int bx, int by) {
        // Direction from B to A in angleOf's degrees.
        return angleOf(ax - bx, ay - by);
    }

    /**
     * Returns 1 or -1 by comparing the two coarse cross-product terms of AB and AC. When they are
     * equal, it returns 1 if C lies on B's side of A and farther away than B, 0 if it is on that
     * side but not farther, and -1 otherwise.
     */
    public static int sideOf(int ax, int ay, int bx, int by, int cx, int cy) {
        int abx = bx - ax;
        int aby = by - ay;
        int acx = cx - ax;
        int acy = cy - ay;
        int cross1 = mulCoarse(abx, acy);
        int cross2 = mulCoarse(aby, acx);
        if (cross1 > cross2) {
            return 1;
        }
        if (cross1 < cross2) {
            return -1;
        }
        if (mulCoarse(abx, acx) >= 0 && mulCoarse(aby, acy) >= 0) {
            if (mulCoarse(abx, abx) + mulCoarse(aby, aby) < mulCoarse(acx, acx) + mulCoarse(acy, acy)) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Builds a new array in which the chunk found by the four-byte tag search is replaced by
     * newPlte. newPlte is copied in at the chunk's start, so it must be a whole chunk with its own
     * length, tag and CRC fields.
     */
    public static byte[] replacePltChunk(byte[] pngData, byte[] newPlte) {
        // 37 is used when the search finds no match.
        int pos = 37;
        for (int i = 0; i < pngData.length - 4; ++i) {
            if (pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
                pos = i;
                break;
            }
        }

        // The four bytes before the tag are the chunk's big-endian data length; adding 12 covers
        // the length, tag and CRC fields that wrap each PNG chunk.
        int oldLen = pngData[pos - 4] & 255;
        oldLen = oldLen << 8 | pngData[pos - 3] & 255;
        oldLen = oldLen << 8 | pngData[pos - 2] & 255;
        oldLen = oldLen << 8 | pngData[pos - 1] & 255;
        oldLen += 12;

        byte[] result = new byte[pngData.length - oldLen + newPlte.length];
        // Copies everything before the old chunk, then the new chunk, then everything after the
        // old chunk.
        System.arraycopy(pngData, 0, result, 0, pos - 4);
        System.arraycopy(newPlte, 0, result, pos - 4, newPlte.length);
        System.arraycopy(pngData, pos - 4 + oldLen, result, pos - 4 + newPlte.length,
                pngData.length - (pos - 4 + oldLen));

        return result;
    }

    /**
     * Draws a filled shape on a new mutable image, reads its pixels and rewrites them as an ARGB
     * mask. Type 0 is a rounded rectangle with corner arcs of size radius, type 1 is an ellipse
     * filling the box, and any other type draws nothing.
     */
    public static final void createShapeBitmap(int width, int height, int radius, int type, int alpha) {
        Image img = Image.createImage(width, height);
        imageWidth = width;
        imageHeight = height;

        Graphics g = img.getGraphics();
        Engine.applyColor(g, 0);

        switch (type) {
            case 0:
                g.fillRoundRect(0, 0, width, height, radius, radius);
                break;
            case 1:
                g.fillArc(0, 0, width, height, 0, 360);
                break;
            default:
                break;
        }

        pixelBuffer = new int[width * height];
        img.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixelBuffer.length; ++i) {
            int val = pixelBuffer[i];
            // Pixels whose RGB bits are all zero become colour 18305 with the given alpha
            // (0..255). All others become 16777215 with alpha 0, which drawRGB with processAlpha
            // true leaves invisible.
            int color = (val & 16777215) == 0 ? 18305 | alpha << 24 : 16777215;
            pixelBuffer[i] = color;
        }
    }

    /**
     * After this, drawPixelBuffer can't be used until createShapeBitmap runs again.
     */
    public static final void clearPixelBuffer() {
        if (pixelBuffer != null) {
            pixelBuffer = null;
        }
    }

    public static final void drawPixelBuffer(Graphics g, int x, int y) {
        // Draws at (x,y) with alpha blending, using the size stored by createShapeBitmap.
        g.drawRGB(pixelBuffer, 0, imageWidth, x, y, imageWidth, imageHeight, true);
    }

    /**
     * Renders a filled circle over a filled square and turns its pixels into four ARGB frames of
     * one colour that fade out.
     */
    public static final void buildFadeFrames(int size, int color) {
        Image img = Image.createImage(size, size);
        Graphics g = img.getGraphics();
        Engine.applyColor(g, 0);
        g.fillRect(0, 0, size, size);
        Engine.applyColor(g, 65280);
        g.fillArc(0, 0, size, size, 0, 360);

        fadeFrames = new int[4][size * size];
        img.getRGB(fadeFrames[0], 0, size, 0, 0, size, size);

        for (int frame = 0; frame < fadeFrames.length; ++frame) {
            // Gives alpha 85, 68, 51 and 34 for frames 0 to 3.
            int alpha = 102 - (frame + 1) * 17;

            for (int i = 0; i < fadeFrames[frame].length; ++i) {
                // Each pixel's raw value is copied into the next frame before it is overwritten.
                // Every frame is therefore converted from the original rendered pixels, not from
                // the previous frame's output.
                if (frame < fadeFrames.length - 1) {
                    fadeFrames[frame + 1][i] = fadeFrames[frame][i];
                }

                int pixel = fadeFrames[frame][i];
                // Non-zero RGB pixels take the colour at this frame's alpha; zero RGB pixels
                // become fully transparent.
                int combined = (pixel & 16777215) > 0 ? alpha << 24 | color : 16777215;
                fadeFrames[frame][i] = combined;
            }
        }
    }

    public static final void drawTrail(Graphics g, int x, int y, int size, int frame) {
        // size must equal the size given to buildFadeFrames, and frame must be 0..3.
        g.drawRGB(fadeFrames[frame], 0, size, x, y, size, size, true);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    //------------------------------------------------------------------------------
    // Music helpers
    //------------------------------------------------------------------------------
    public static void createPlayers() {
        // Any exception ends the loop silently, so every track after a failure keeps a null
        // Player.
        try {
            players = new Player[soundResourceIds.length + 0];
            for (int i = 0; i < soundResourceIds.length; ++i) {
                GameScreen.rotateLogo();
                players[i] = Manager.createPlayer(
                        new ByteArrayInputStream(GameScreen.loadResource(soundResourceIds[i])), "audio/midi");
            }
        } catch (Exception ignored) {
        }
    }

    public static void playSoundFx() {
        // Stub for fx playback
        System.out.println("Play seperate sound fx not implemented");
    }

    /**
     * Only slots below 4 have players; higher slots are ignored. The slot is stored in
     * GameScreen.soundToPlay (or -1 for a non-looping slot) before the music and suspend checks.
     * ensureSoundPlaying can therefore start it later even when playback is off now.
     */
    public static void playSound(int index) {
        int slot = soundSlotMap[index];
        if (slot < 4) {
            GameScreen.soundToPlay = (byte) (soundLoops[slot] ? slot : -1);
            if (GameScreen.musicEnabled && !GameScreen.suspended) {
                try {
                    // Releases the current player first so only one track plays at a time.
                    stopSound(false);
                    Player player = players[slot];
                    player.realize();
                    player.prefetch();
                    // A loop count of -1 repeats without end.
                    player.setLoopCount(slot < 4 && soundLoops[slot] ? -1 : 1);
                    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                    if (vc != null) {
                        // VolumeControl levels run from 0 to 100.
                        vc.setLevel(65);
                    }
                    player.start();
                    // currentPlayer is set only after start succeeds; if an earlier step throws,
                    // it stays null from stopSound.
                    currentPlayer = player;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Passing true does nothing; false stops and deallocates the current music player and clears
     * currentPlayer.
     */
    public static void stopSound(boolean effects) {
        try {
            if (!effects && currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the remembered track when music is on and no player is held, returning false only
     * when that restart left no player. isPlayerActive checks only for a held reference, not
     * whether playback is still running.
     */
    public static boolean ensureSoundPlaying() {
        byte track = GameScreen.soundToPlay;
        if (GameScreen.musicEnabled && track != -1 && !isPlayerActive()) {
            playSound(track);
            return isPlayerActive();
        }
        return true;
    }

    private static boolean isPlayerActive() {
        return currentPlayer != null;
    }

    //------------------------------------------------------------------------------
    // Demo & menu logic
    //------------------------------------------------------------------------------
    public static void setDemoState(int state) {
        demoState = state;
        if (demoState == 1) {
            String mode = GameScreen.getAppProperty2("ms-demoMode");
            if (mode != null) {
                // A property value that is not an integer throws NumberFormatException out of this
                // method.
                demoMode = Integer.valueOf(mode);
            }
            return;
        }

        if (demoState == 2) {
            GameScreen.setTimer(60);
            GameScreen.state = 20;
        } else if (demoState == 3 || demoState == 4) {
            // The URL, menu and image are each loaded once and kept until resetDemo(true).
            if (demoUrl == null) {
                demoUrl = GameScreen.getAppProperty2("ms-demoUrl");
            }
            if (demoMode == 2 && demoUrl != null) {
                demoMenu = new DemoMenu(GameScreen.texts[93],
                        new String[]{GameScreen.texts[19], GameScreen.texts[20]}, 0);
            }
            if (demoImage == null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // When demo.png is absent the stream is null, and the exception that follows
                    // is caught, leaving demoImage null.
                    InputStream in = GameScreen.midlet.getClass().getResourceAsStream("demo.png");
                    int next;
                    while ((next = in.read()) != -1) {
                        baos.write(next);
                    }
                    in.close();
                    byte[] imgData = baos.toByteArray();
                    if (imgData != null) {
                        demoImage = new Sprite(imgData);
                    }
                } catch (Exception ignored) {
                }
            }
            if (demoImage == null) {
                // Text 91 is used when a demo link exists and text 92 otherwise; the message menu
                // leads back to demoMenu when it exists, else to the main menu.
                String message = demoMode == 2 && demoUrl != null ? GameScreen.texts[91] : GameScreen.texts[92];
                engine.currentMenu = null;
                GameScreen.showSpinner();
                engine.clearGameScreen();
                engine.openMenu(GameScreen.createMessageMenu(GameScreen.texts[48], message, null,
                        demoMenu != null ? demoMenu : engine.mainMenu));
                GameScreen.hideSpinner();
            } else {
                engine.clearGameScreen();
                // languageIndex 0 selects the image page in drawDemo and handleDemoInput, and 1
                // selects the menu page.
                engine.languageIndex = 0;
                GameScreen.state = 30;
            }
        }
    }

    public static void resetDemo(boolean full) {
        // Only a full reset clears the image, URL and menu, so the next state 3 or 4 loads them
        // again.
        if (full) {
            demoImage = null;
            demoUrl = null;
            demoMenu = null;
        }
    }

    public static boolean hasDemoMode() {
        return demoMode != 0;
    }

    public static Object getDemoItem(int id) {
        // Only id 1 maps to an item, the demo menu.
        return id == 1 ? demoMenu : null;
    }

    /**
     * Labels are matched with ==, so label must be the very String object taken from
     * GameScreen.texts. The first option passes demoUrl to requestQuit, and the second clears the
     * demo data and reopens the main menu.
     */
    public static void onDemoCommand(int cmd, String label) {
        if (cmd == 1) {
            if (label == GameScreen.texts[19]) {
                engine.requestQuit(demoUrl);
            } else if (label == GameScreen.texts[20]) {
                resetDemo(true);
                engine.openMenu(engine.mainMenu);
            }
        }
    }

    /**
     * On the image page, input 64 opens the demo menu when mode 2 has one; otherwise it clears the
     * demo data and submits score -2. On the menu page, input 128 returns to the image page and
     * anything else goes to the menu.
     */
    public static void handleDemoInput() {
        if (engine.languageIndex == 0) {
            if (GameScreen.wasPressed(64)) {
                if (demoMode == 2 && demoMenu != null) {
                    engine.openMenu(demoMenu);
                    GameScreen.state = 30;
                    engine.languageIndex = 1;
                } else {
                    resetDemo(true);
                    engine.submitScore(-2, (int[]) null);
                }
            }
        } else if (GameScreen.wasPressed(128)) {
            engine.languageIndex = 0;
        } else {
            engine.handleMenuInput();
        }
    }

    public static void drawDemo(Graphics g) {
        if (engine.languageIndex == 0) {
            GameScreen.fillScreen(g, 0);
            if (demoImage != null) {
                // Centres the image in a 208-pixel square: (208 - width) >> 1.
                demoImage.draw(g, 208 - demoImage.width >> 1, 208 - demoImage.height >> 1);
            }
            engine.paintArrows(g, 2);
        } else {
            engine.paintMenu(g);
        }
    }

    //------------------------------------------------------------------------------
    // Sprite and effect loading / drawing
    //------------------------------------------------------------------------------
    public static void allocateSprites(int count) {
        spriteFrames = new Sprite[count][];
        frameData = new byte[count][][];
        frameWidths = new short[count];
        frameHeights = new short[count];
        for (int i = 0; i < count; ++i) {
            frameWidths[i] = -1;
        }
    }

    public static void releaseSprites() {
        spriteFrames = null;
        frameData = null;
        frameWidths = null;
        frameHeights = null;
    }

    /**
     * Reads a flags byte, a frame count byte, and frame width and height shorts. Then it reads an
     * optional palette block, the frame images by type (flags & 7) and an optional animation table
     * (flag value 8). Exceptions are swallowed, so a bad resource leaves the slot partly filled.
     */
    public static final void loadSprite(int spriteIndex, int resourceId, int[] ids, int[] indices, String[] names) {
        try {
            GameScreen.rotateLogo();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScreen.loadResource(resourceId)));

            byte flags = dis.readByte();
            int count = dis.readByte();
            int origCount = count;

            frameWidths[spriteIndex] = dis.readShort();
            frameHeights[spriteIndex] = dis.readShort();

            byte[] data = null;
            int stride = -1;

            // When flags & 96 equals 32, a palette block follows: the real frame count (originals
            // plus palette variants), a row stride, and stride * origCount bytes whose rows start
            // with a palette index.
            if ((flags & 96) == 32) {
                count = dis.readByte();
                stride = dis.readShort();
                data = new byte[stride * origCount];
                dis.readFully(data);
            }

            // Sized to count so palette variants can be appended after the origCount original
            // frames.
            spriteFrames[spriteIndex] = new Sprite[count];
            int type = flags & 7;

            // Type 7 carries no images, and a frame count of 0 leaves the array empty.
            if (origCount != 0 && type != 7) {
                if (type == 6) {
                    // Shares the frames of another loaded sprite named by a two-letter key
                    int refId = dis.readInt();
                    // For example, refId 27 gives 'a' + 1 twice, so the key is Ibb. Both slots
                    // then hold the same array object.
                    String key = new StringBuffer().append("I").append((char) (97 + refId / 26)).toString();
                    key = new StringBuffer().append(key).append((char) (97 + refId % 26)).toString();
                    for (int i = 0; i < names.length; ++i) {
                        if (names[i].equals(key)) {
                            spriteFrames[spriteIndex] = spriteFrames[ids[indices[i]]];
                            break;
                        }
                    }
                } else if (type == 3) {
                    // Multi-frame sprite from individual resources
                    for (int i = 0; i < origCount; ++i) {
                        Sprite s;
                        if (count != origCount) {
                            // Frame i comes from resource id resourceId + i; the factory method is
                            // used instead of the constructor when palette variants follow.
                            s = Sprite.fromResource(resourceId + i);
                        } else {
                            s = new Sprite(resourceId + i);
                        }
                        spriteFrames[spriteIndex][i] = s;
                    }
                } else if (type == 2) {
                    int len = dis.readInt();
                    byte[] part = new byte[len];
                    dis.readFully(part);
                    // One image holds every frame, and split cuts it into pieces of the slot's
                    // frame width and height.
                    spriteFrames[spriteIndex] = new Sprite(part, 0, len).split(frameWidths[spriteIndex], frameHeights[spriteIndex]);
                } else if (type == 1) {
                    // Multi-frame sprite from inline data
                    for (int i = 0; i < origCount; ++i) {
                        // Each frame is an int length followed by that many bytes of image data.
                        int len = dis.readInt();
                        byte[] part = new byte[len];
                        dis.readFully(part);
                        Sprite s;
                        if (count != origCount) {
                            s = Sprite.fromBytes(part, 0, len);
                        } else {
                            s = new Sprite(part, 0, len);
                        }
                        spriteFrames[spriteIndex][i] = s;
                    }
                }
            }

            // The table is read only for types other than 7 and only when flag value 8 is set.
            if ((flags & 7) != 7 && (flags & 8) == 8) {
                int tableLen = dis.readByte();
                frameData[spriteIndex] = new byte[tableLen][];
                for (int i = 0; i < tableLen; ++i) {
                    int entries = dis.readByte();
                    // Each animation row is sized 2 + 3 * entries. The entry count is stored at
                    // index 0, and the rest, starting with the end mode at index 1, is read
                    // straight from the stream.
                    int total = 2 + entries * 3;
                    frameData[spriteIndex][i] = new byte[total];
                    frameData[spriteIndex][i][0] = (byte) entries;
                    dis.readFully(frameData[spriteIndex][i], 1, total - 1);
                }
            }

            dis.close();

            // Each entry with transform 8 gets a new image: a copy of its original frame with the
            // palette chunk swapped. The copy is stored at the next index from origCount upward,
            // and the entry then points at it with transform 0. This pass reads frameData, so it
            // needs the animation table.
            if (origCount != count) {
                byte extraIndex = (byte) origCount;
                for (int i = 0; i < frameData[spriteIndex].length; ++i) {
                    int frame = packFrame(i);
                    byte entryCount = frameData[spriteIndex][i][0];
                    for (int j = 0; j < entryCount; ++j) {
                        if (getEntryTransform(spriteIndex, i, j) == 8) {
                            int image = getEntryImage(spriteIndex, i, j);
                            // packFrame(i) points at the animation's first entry, so the palette
                            // index comes from that entry image's data row and is shared by every
                            // variant in the animation.
                            int paletteIndex = data[frameImageOf(spriteIndex, frame) * stride];
                            byte[] newPng = replacePltChunk(spriteFrames[spriteIndex][image].data,
                                    GameScene.paletteBlobs[paletteIndex]);
                            spriteFrames[spriteIndex][extraIndex] = new Sprite(newPng);
                            setEntryImage(spriteIndex, i, j, extraIndex);
                            setEntryTransform(spriteIndex, i, j, (byte) 0);
                            ++extraIndex;
                        }
                    }
                }

                // decodeData runs only after all swaps, because replacePltChunk reads each
                // original frame's data bytes.
                for (int i = 0; i < spriteFrames[spriteIndex].length; ++i) {
                    if (spriteFrames[spriteIndex][i].data != null) {
                        spriteFrames[spriteIndex][i].decodeData();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the slot to the empty state allocateSprites gives it; a type-6 slot that shared this
     * array keeps its own reference.
     */
    public static final void unloadSprite(int spriteIndex) {
        spriteFrames[spriteIndex] = null;
        frameData[spriteIndex] = null;
        frameWidths[spriteIndex] = -1;
        frameHeights[spriteIndex] = -1;
    }

    public static final int packFrame(int anim) {
        return packFrame(anim, 0);
    }

    /**
     * Builds a reference with tick 0 and offset 2, the byte offset of entry 0, with end, frozen
     * and hidden clear. For example, anim 3 with reverse 1 gives 16777216 | 196608 | 512 =
     * 16974336.
     */
    public static final int packFrame(int anim, int reverse) {
        return reverse << reverseShift | anim << animShift | 2 << frameShift | 0 << tickShift;
    }

    /**
     * Keeps the animation and flags, resets ticks to 0 and points at the given entry; entry 4
     * becomes offset 14.
     */
    public static final int setFrameIndex(int ref, int index) {
        ref &= ~(frameMask | tickMask);
        return ref | (index * 3 + 2) << frameShift;
    }

    public static final int animationCount(int sprite) {
        // Number of animations in the slot's table, or 0 when none was loaded.
        return frameData[sprite] == null ? 0 : frameData[sprite].length;
    }

    /**
     * Adds factor ticks and steps through entries while the ticks exceed the current duration,
     * applying the end mode from table byte 1 when it runs off either end. The result is rebuilt
     * from its fields, so the end flag reflects only this call and a hidden bit in frameRef is not
     * carried over.
     */
    public static final int advanceFrame(int spriteIndex, int frameRef, int factor) {
        if ((frameRef & frozenFlag) == frozenFlag) {
            return frameRef;
        }

        int ticks = (frameRef & tickMask) >> tickShift;
        int offset = (frameRef & frameMask) >> frameShift;
        int animIndex = (frameRef & animMask) >> animShift;
        int inverted = (frameRef & reverseFlag) >> reverseShift;

        byte[][] anim = frameData[spriteIndex];
        // A duration of 0 marks a held frame, and the reference comes back unchanged.
        if (anim[animIndex][offset + 0] == 0) {
            return frameRef;
        }

        byte entryCount = anim[animIndex][0];
        int newTicks = ticks + factor;
        // Ticks live in 8 bits, so an overflowing sum is clamped to the current duration and the
        // frame stays put instead of skipping ahead.
        if (newTicks > 255) {
            newTicks = anim[animIndex][offset + 0];
        }

        boolean ended = false;
        while (newTicks > anim[animIndex][offset + 0]) {
            newTicks -= anim[animIndex][offset + 0];
            int prevOffset = offset;
            if (inverted == 0) {
                offset += 3;
                // (offset - 2) / 3 is the entry index; stepping past the last entry or before
                // entry 0 ends the pass.
                if ((offset - 2) / 3 >= entryCount) {
                    ended = true;
                }
            } else {
                offset -= 3;
                if (offset < 2) {
                    ended = true;
                }
            }

            if (ended) {
                switch (anim[animIndex][1]) {
                    case 1: // loop
                        // Loop wraps by entry count. For example, take 3 entries of duration 2, at
                        // entry 2 with 2 ticks and factor 1. Ticks 3 exceed 2, so ticks become 1
                        // and offset 11, which is past the end. (11 - 2) % 9 + 2 = 2 lands on
                        // entry 0 with the end flag set.
                        offset = (offset - 2) % (3 * entryCount);
                        if (offset < 0) {
                            offset += 3 * entryCount;
                        }
                        offset += 2;
                        break;
                    case 2: // stop
                        // Stop stays on the last valid entry, and later passes keep subtracting
                        // the duration until the ticks fit.
                        offset = prevOffset;
                        break;
                    case 3: // ping-pong
                        // Ping-pong reflects the offset back inside the entries and flips
                        // direction. For example, with 3 entries the period is 4, and stepping
                        // forward past entry 2 gives offset 11. (11 - 2) % 12 = 9, which is above
                        // 6, so 12 - 9 = 3, and plus 2 gives offset 5, entry 1, now playing
                        // backward.
                        int period = (entryCount - 1) * 2;
                        offset = (offset - 2) % (3 * period);
                        if (offset < 0) {
                            offset = -offset;
                        }
                        if (offset > 3 * period / 2) {
                            offset = 3 * period - offset;
                        }
                        offset += 2;
                        inverted = 1 - inverted;
                        break;
                    default:
                        break;
                }
            }
        }

        return (ended ? endFlag : 0)
                | inverted << reverseShift
                | animIndex << animShift
                | offset << frameShift
                | newTicks << tickShift;
    }

    public static final boolean hasEndFlag(int ref) {
        return (ref & endFlag) == endFlag;
    }

    public static final int frameIndexOf(int ref) {
        // Converts the byte offset to an entry index: offset 2 is entry 0, 5 is 1 and 8 is 2.
        int raw = (ref & frameMask) >> frameShift;
        return (raw - 2) / 3;
    }

    public static final int frameImageOf(int spriteIndex, int ref) {
        int animIndex = (ref & animMask) >> animShift;
        int offset = (ref & frameMask) >> frameShift;
        byte[][] anim = frameData[spriteIndex];
        // Returns the image index, the byte after the duration, of the entry the reference points
        // at.
        return anim[animIndex][offset + 1];
    }

    public static final int animationOf(int ref) {
        return (ref & animMask) >> animShift;
    }

    /**
     * Draws nothing when the hidden flag is set or the entry's image slot is null; the entry's
     * transform byte goes to the sprite's draw.
     */
    public static final void drawFrame(Graphics g, int spriteIndex, int ref, int x, int y) {
        if ((ref & hiddenFlag) == hiddenFlag) {
            return;
        }
        int animIndex = (ref & animMask) >> animShift;
        int offset = (ref & frameMask) >> frameShift;
        byte[][] anim = frameData[spriteIndex];
        byte image = anim[animIndex][offset + 1];
        byte transform = anim[animIndex][offset + 2];
        Sprite s = spriteFrames[spriteIndex][image];
        if (s != null) {
            s.draw(g, x, y, transform);
        }
    }

    /**
     * Entry -1 means no entry: the getters return -1 and 0 and the setters do nothing. Entry e's
     * image sits at byte 3 * e + 3 and its transform at 3 * e + 4.
     */
    public static final int getEntryImage(int spriteIdx, int anim, int entry) {
        if (entry == -1) {
            return -1;
        }
        byte[][] frames = frameData[spriteIdx];
        return frames[anim][entry * 3 + 2 + 1];
    }

    public static final void setEntryImage(int spriteIdx, int anim, int entry, byte value) {
        if (entry == -1) {
            return;
        }
        byte[][] frames = frameData[spriteIdx];
        frames[anim][entry * 3 + 2 + 1] = value;
    }

    public static final int getEntryTransform(int spriteIdx, int anim, int entry) {
        if (entry == -1) {
            return 0;
        }
        byte[][] frames = frameData[spriteIdx];
        return frames[anim][entry * 3 + 2 + 2];
    }

    public static final void setEntryTransform(int spriteIdx, int anim, int entry, byte value) {
        if (entry == -1) {
            return;
        }
        byte[][] frames = frameData[spriteIdx];
        frames[anim][entry * 3 + 2 + 2] = value;
    }

    /**
     * Always reads animation 0, treating that row as a plain list of images with transforms.
     */
    public static final void drawEntry(Graphics g, int spriteIndex, int entry, int x, int y) {
        int animIndex = 0;
        int offset = entry * 3 + 2;
        byte[][] frames = frameData[spriteIndex];
        byte image = frames[animIndex][offset + 1];
        byte transform = frames[animIndex][offset + 2];
        Sprite s = spriteFrames[spriteIndex][image];
        if (s != null) {
            s.draw(g, x, y, transform);
        }
    }

    /**
     * The frame must already be loaded; this draw passes no transform.
     */
    public static final void drawSpriteFrame(Graphics g, int spriteIdx, int frameIdx, int x, int y) {
        spriteFrames[spriteIdx][frameIdx].draw(g, x, y);
    }

    public static final void drawSpriteFrameTransformed(Graphics g, int spriteIdx, int frameIdx, int x, int y, int transform) {
        spriteFrames[spriteIdx][frameIdx].draw(g, x, y, transform);
    }

    public static final int reverseFlagOf(int ref) {
        return (ref & reverseFlag) >> reverseShift;
    }

    /**
     * flagValue is shifted in without masking, so any value other than 0 or 1 also sets higher
     * bits.
     */
    public static final int setReverseFlag(int ref, int flagValue) {
        ref &= ~reverseFlag;
        return ref | flagValue << reverseShift;
    }
}
