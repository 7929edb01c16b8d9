/*
 * Runs one playable level of a ball game on a 128 by 160 screen. load parses a packed level
 * resource into tile grids, static sprite records, actors and line-segment collision layers.
 * update then drives a state machine that covers loading, a camera tour, the launch sequence,
 * normal play and a timed sub-area around a goal actor. Collision and path data exist as a main
 * set and an alt set, and selectLayer points the working fields at one of them; states 8 and 9
 * swap the actor lists, layers and bounds in the same way. Each frame of play runs five physics
 * substeps and then actor and effect updates, while game events pass through triggerAction and
 * triggerActorAction, which resolve actor ids with actorIndexMap and chain actions between linked
 * actors. paint draws four layers back to front and then the HUD, and spark and score-popup
 * effects live in static four-entry slot arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen {
    /**
     * quitLevel passes the level result to this engine through endLevel. No other method here
     * calls into it.
     */
    private GameCanvas engine;
    /**
     * Current screen state. update and paint act on 0 and 2 (play), 4 (loading), and 5 and 7
     * (camera tour over the waypoints); 10 opens the menu. 3, 8 and 9 are transient values that
     * setState rewrites to 0 or 2 before it returns. Change it through setState or enterState so
     * that their entry work runs.
     */
    private byte state;
    // Effect slots, 5 ints each: effect, frame, x, y, layer
    public static int[] sparkSlots = null;
    // Score popup slots, 4 ints each: value, time left, x, y
    public static int[] burstSlots = null;
    /**
     * Running score. Action 3 adds to it and action 17 adds a counter-scaled amount. triggerAction
     * grants a life whenever the score crosses a multiple of one million, and quitLevel reports
     * it.
     */
    public int score;
    /**
     * Extra value reported with the score when the level ends. Action 20 sets it from a counter
     * actor's count, and action 19 adds to it.
     */
    public byte pendingCount;
    /**
     * Starts at 2 in load. killPlayer subtracts one for each death outside the grace period and
     * ends the level on a death at zero. drawHud draws one icon per life.
     */
    public byte lives;
    /**
     * Ten digit frames split from one sheet. drawNumber centers numbers drawn with this set, which
     * are the score popups, and right-aligns any other set, such as hudSprites for the score and
     * the clock.
     */
    public Sprite[] digitSprites;
    public Sprite[] hudSprites;
    /**
     * Set at the start of load, so the loading branch in update parses the level only once.
     */
    public boolean loaded = false;
    /**
     * Selects per-type resources and the size pair in levelSizes. It also enables type-specific
     * behavior: type 1 respawns hidden actors in the timed area, type 2 runs the moving hazard and
     * the dividing line, and type 0 keeps a goal id from type-22 actors.
     */
    public byte levelType;
    public int levelIndex;
    /**
     * enterState sets bit 4 here for every state except 6.
     */
    public int flags = 0;
    public Sprite[] buttonSprites;
    public Sprite ringSprite;
    public Sprite markerSprite;
    public Sprite chaseSprite;
    /**
     * Frame counter shared by several sequences: the respawn delay of the level type 1 timed area,
     * the hazard phase delays of type 2, and the auto-release count in updateDialog. startDialog
     * resets it to 0.
     */
    public int timer;
    /**
     * Boost cooldown counted in physics substeps. readInput sets it to 128 on key mask 32.
     * applyForces applies the boost only while the value equals 128 and then drops it to 127, and
     * readInput counts it down to 0 before it accepts another press.
     */
    public short cooldown = 0;
    public static boolean muted = false;
    /**
     * Progress of the launch sequence. In phase 1 it counts up to 20 while the key is held,
     * lowering the ball one pixel at every tenth step. In phase 2 it keeps growing as the paint
     * offset until the sequence ends, and it is then reset to 0.
     */
    public int dialogStep;
    /**
     * True during the grace period after the start animation. While it is set, killPlayer shows a
     * message instead of taking a life. It is cleared when the 7-second timer runs out outside the
     * timed area.
     */
    public boolean abortFlag;
    /**
     * Key masks that readInput polls for the two swinging-segment groups. Bit 0x10 is added in
     * state 0 and removed in state 2, so that key only counts during normal play.
     */
    public int leftKeys = 20;
    public int rightKeys = 24;
    /**
     * Countdown in milliseconds, owned by startTimer, checkTimer and stopTimer. drawHud shows it
     * in whole seconds while the timed area is active.
     */
    public int timeLeftMs;
    public boolean timerRunning;
    /**
     * Wall-clock time of the previous checkTimer call. A value of 0 means it has not been sampled
     * yet, so the first call after startTimer subtracts nothing.
     */
    public static long lastTickMs = 0L;
    /**
     * Fixed-point camera goal. It is used only while cameraTarget is null, as during the waypoint
     * tour.
     */
    public int camX;
    public int camY;
    /**
     * Actor that the camera follows. When it is null, moveCamera heads for camX and camY instead.
     */
    public Enemy cameraTarget;
    /**
     * Tour path stored as fixed-point x,y pairs. load fills in the four level corners in the order
     * top-left, top-right, bottom-right, bottom-left.
     */
    public int[] waypoints;
    /**
     * Pair index into waypoints. update advances it modulo the pair count each time the camera
     * stops.
     */
    public int waypointIndex;
    /**
     * Top-left corner of the view in pixels of the scaled world. Drawing offsets everything by the
     * negation of these values.
     */
    public int viewX;
    public int viewY;
    /**
     * The same view corner in 10-bit fixed point. moveCamera accumulates its moves here and
     * derives viewX and viewY by shifting right by 10.
     */
    public int viewFixedX;
    public int viewFixedY;
    /**
     * Fixed-point minimum for the view and, inside the timed area, for the ball. It is 0 in the
     * main level and the goal actor's position inside the timed area.
     */
    public int boundsX;
    public int boundsY;
    /**
     * Last per-frame camera step on each axis. It becomes zero once the target is within one pixel
     * or the view hits a bound.
     */
    public int moveX = 0;
    public int moveY = 0;
    /**
     * False once horizontal movement stops. The tour advances to the next corner only when it is
     * false, and updateDialog accepts the launch key only then.
     */
    public boolean cameraMoving;
    /**
     * Wrapped lines of the current centered message, or null when there is none. They are shown
     * until messageDuration frames have passed since messageStartTick.
     */
    public String[] messageLines;
    public int messageStartTick = -1;
    public int messageDuration;
    /**
     * Height of the HUD strip at the top of the 128x160 screen. The playfield starts below it, and
     * all culling uses it as the upper limit.
     */
    public int hudTop;
    /**
     * Background grid taken from the first tile record in the level file: the tile set slot, the
     * columns per row, the pixel origin and one frame index per cell, with -1 for an empty cell.
     */
    public byte tiles_type;
    public byte tiles_width;
    public short tiles_x;
    public short tiles_y;
    public byte[] tiles_data;
    /**
     * Number of leading entries of actors that buildActorLists scans. It is set to actors.length
     * before each rebuild.
     */
    public int actorCount = 0;
    /**
     * Holds up to two type-29 enemies. killPlayer makes any hidden one visible again.
     */
    public Enemy[] flagActors;
    /**
     * All actors of the active area, at the positions that actorIndexMap resolves ids to. Entries
     * below type 100 are Enemy instances with positions; entries of type 100 and up are logic
     * actors.
     */
    public Actor[] actors;
    /**
     * Subset of actors whose collisionType is not -1. These are the only actors that
     * handleCollisions tests.
     */
    public Enemy[] enemies;
    /**
     * Actors that updateActors ticks each frame, as chosen by buildActorLists.
     */
    public Actor[] updatables;
    /**
     * Main-level actor lists held aside while the timed area's lists are active. State 9 restores
     * them.
     */
    public Actor[] savedActors;
    public Enemy[] savedEnemies;
    public Actor[][] savedLayers;
    /**
     * Actor arrays for each draw layer, used by drawActors. readActors grows both the outer array
     * and each layer as blocks arrive.
     */
    public Actor[][] actorLayers = new Actor[4][];
    /**
     * Static sprite records for each draw layer, 5 shorts each, drawn by drawLayerSprites.
     */
    public short[][] spriteLayers = new short[4][];
    public short[][] savedSpriteLayers;
    /**
     * Sprite layers used in the timed area. Slot 1 comes from the layer -3 block, and the y value
     * of its first record serves as the dividing line in level type 2.
     */
    public short[][] altSpriteLayers = new short[4][];
    /**
     * Maps actor ids to indices in actors. Any id that does not occur in the level maps to index
     * 0.
     */
    public int[] actorIndexMap = null;
    /**
     * Actors from the layer -2 block, swapped in as actors for the timed area. altEnemies holds
     * their collidable subset.
     */
    public Actor[] altActors;
    public Enemy[] altEnemies;
    /**
     * Actors from the layer -3 block, drawn as layer 1 inside the timed area.
     */
    public Actor[] auxActors;
    /**
     * Level size in pixels, taken first from levelSizes. States 8 and 9 recompute it from maxX and
     * maxY through fromFixed.
     */
    public int levelWidth;
    public int levelHeight;
    /**
     * Right and bottom view limits, in the scaled space that toFixed produces. moveCamera shifts
     * maxX left by 10 for its comparison.
     */
    public int maxX;
    public int maxY;
    /**
     * The type-109 record that defines the timed area. Its position and size bound the area,
     * countdown gives the timer length in seconds (-1 for none), and targetId names a start actor.
     * load enforces a minimum size of 177 by 200.
     */
    public Enemy goalActor;
    /**
     * True while the timed area's actors, layers and bounds are swapped in.
     */
    public boolean chaseMode;
    /**
     * Set by action 25, and cleared on entering and on leaving the timed area.
     */
    public boolean cutsceneDone;
    /**
     * State of the level type 2 hazard: 0 sliding in, 1 waiting, 2 striking, 3 withdrawing, and -1
     * idle until the next pass.
     */
    public int chasePhase;
    /**
     * Fixed-point offsets of the two hazard parts, measured from the area edge that chaseDir
     * selects. chaseY is the hazard's vertical offset and is -1 while no pass is running.
     */
    public int chaseX;
    public int chaseY;
    public int chaseDir;
    public int chaseOffX;
    /**
     * Horizontal stopping distance of the current pass. It is negated when the hazard comes from
     * the right.
     */
    public int chaseLimit;
    /**
     * Fixed-point widths of the sprites at spriteSizes 8 and 10. They serve as the off-edge start
     * distances of the two hazard parts.
     */
    public int chaseRangeA;
    public int chaseRangeB;
    /**
     * Actor id taken from a type-22 record in level type 0. When it is set, cancelChase resets
     * that actor and its target; -1 means there is none.
     */
    public int goalActorIndex = -1;
    /**
     * True when the goal actor has a countdown. In that case the timed area ends when checkTimer
     * reports expiry.
     */
    public boolean chaseAvailable;
    /**
     * Pixel height of the filled rectangle that runs from the area top down to the dividing line
     * in level type 2.
     */
    public int chaseBarHeight;
    /**
     * True while the ball's top is above the dividing line. The normal ball sprite is then hidden,
     * and paint draws chaseSprite clipped at the line instead.
     */
    public boolean chaseBehind;
    /**
     * Main-level view limits kept aside while the timed area narrows maxX and maxY to its own
     * bounds.
     */
    public int savedMaxX;
    public int savedMaxY;
    /**
     * Playfield size in pixels: always 128 wide, and 160 minus hudTop high.
     */
    public int viewW;
    public int viewH;
    /**
     * Raw level resources, loaded before parsing and dropped right after it.
     */
    public static byte[][] blobs;
    // Sprite sizes packed as (height << 8) | width
    public static final int[] spriteSizes = {-1, 7448, 6425, 12848, 6168, 3084, 4624, 1028, 14159, 8281, 17967};
    /**
     * Scenery sprites, indexed by the sprite number in the fourth int of each tileEntries record.
     * Each distinct number is loaded once.
     */
    public Sprite[] tileSprites;
    /**
     * Scenery records of 4 ints each: x, y, transform and sprite number, in level pixels.
     */
    public int[] tileEntries;
    /**
     * Decoration sprites, indexed by the sprite number from Palette.levelDecorations.
     */
    public Sprite[] entrySprites;
    /**
     * Decorations split by their 1-based layer. Each row holds 4-int records of x, y, transform
     * and sprite number.
     */
    public int[][] layerEntries;
    /**
     * Height of GameMath slot 1. drawDialog uses it to end the launch rope half a row above the
     * button.
     */
    public int dialogRowH;
    /**
     * Width and height pairs for each level type. Type t reads entries 2t and 2t+1, so type 1 is
     * 331 by 544.
     */
    public static final short[] levelSizes = {321, 519, 331, 544, 321, 521};
    /**
     * Counts the tile records read. Only the first record is kept.
     */
    public int tileRecordCount = 0;
    /**
     * First GameMath slot for level-defined sprites, which is 9 while loading. resetStatics zeroes
     * it along with slotBase.
     */
    public static int spriteBase;
    public static int slotBase;
    /**
     * Maps a sprite index from the level file to its GameMath slot (index + 9). It exists only
     * while loadLevel parses.
     */
    private static int[] actorTypeMap;
    /**
     * Makes drawHud repaint the lives and score strip on the next paint. It is set whenever lives
     * or score change.
     */
    public boolean needRedraw;
    /**
     * The ball. Its position and velocity are in 10-bit fixed point, and drawing converts them
     * with toFixed and a right shift by 10.
     */
    public Player player;
    /**
     * The ball that is currently in the launch sequence, or null. startDialog will not start a
     * second sequence while this is set.
     */
    public Player dialogOwner;
    /**
     * Set when a kicker or a swinging segment pushes the ball. applyForces adds pushVector on the
     * next substep, and integrate clears the flag at the end of that substep.
     */
    public boolean applyKick;
    /**
     * A kicker hit sets it to 10 when it is zero, and updateActors counts it down once per frame.
     */
    public byte hitTimer;
    public Vec2 pushVector = new Vec2();
    /**
     * Fixed-point end points x1, y1, x2, y2 of the launch segment (flag 16) in the main collision
     * layer. The ball starts each launch at the second point.
     */
    public int[] dialogPoints = new int[4];
    /**
     * Normalized direction of the launch segment from its first point to its second, recovered by
     * rotating the stored normal back. The launch acceleration is built along this direction.
     */
    public Vec2 dialogAnchor;
    /**
     * One-shot force along dialogAnchor. applyForces adds it when anchorPending is set and then
     * clears the flag.
     */
    public int anchorForce;
    public boolean anchorPending;
    /**
     * Collision segments of the active layer, 4 shorts each in level pixels: x1, y1, x2, y2. A
     * segment's data offset is its index shifted left by 2.
     */
    public short[] segmentData;
    /**
     * Behavior bits for each segment, set by readLayer: 1 followed as a path, 2 deadly when
     * crossed, 4 swinging, 8 sets a target actor's frame, 16 launch segment, 32 no gravity or drag
     * while followed, 64 trigger, 256 ramp onto an upper layer, 512 kicker, 1024 ramp to layer 2,
     * and 2048 ramp that can be entered at either end.
     */
    public short[] segmentFlags;
    /**
     * Unit normal of each segment: its normalized direction rotated 90 degrees. updatePaths
     * rewrites the normals of swinging segments.
     */
    public Vec2[] segmentVerts;
    /**
     * Pairs of first and last data offsets for each polyline path, used by findSegmentIndex.
     */
    public int[] segmentRanges;
    /**
     * Parameters for each path, set by readLayer, or null when the path kind has none. The meaning
     * of each entry depends on the path kind.
     */
    public int[][] segmentParams;
    /**
     * Data offset of each swinging segment, indexed by swinging-segment number.
     */
    public int[] pathSegments;
    /**
     * Five fixed-point end positions for each swinging segment. Step 0 is the end point as
     * authored.
     */
    public Vec2[][] pathPoints;
    /**
     * Five normals for each of those positions. Index 2 is the face normal, and indices 0, 1, 3
     * and 4 are tilted by 20 and 7 degrees to either side for kicks.
     */
    public Vec2[][][] pathTangents;
    /**
     * Id of the actor whose frame and state follow each swinging segment. setPathActive ignores
     * ids that fall outside the map.
     */
    public byte[] pathIds;
    /**
     * Bit n is set when swinging segment n answers the left keys, which means its swing is
     * negative. rightPathMask holds all the others.
     */
    public int leftPathMask;
    public int rightPathMask;
    /**
     * The main collision layer (layerId 0) as read. selectLayer(true) points the working fields
     * back at these arrays.
     */
    public short[] savedSegmentData;
    public short[] savedSegmentFlags;
    public Vec2[] savedVerts;
    public int[] savedRanges;
    public int[][] savedParams;
    public int[] savedPathSegments;
    public Vec2[][] savedPathPoints;
    public Vec2[][][] savedPathTangents;
    public byte[] savedPathIds;
    public int savedLeftMask;
    public int savedRightMask;
    /**
     * The timed area's collision layer (layerId -2), or null when the level has none.
     */
    public short[] altSegmentData;
    public short[] altSegmentFlags;
    public Vec2[] altVerts;
    public int[] altRanges;
    public int[][] altParams;
    public int[] altPathSegments;
    public Vec2[][] altPathPoints;
    public Vec2[][][] altPathTangents;
    public byte[] altPathIds;
    public int altLeftMask;
    public int altRightMask;
    /**
     * Whether the left group's keys are down, as seen by readInput.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Swing step counter for the left group, running from 0 to 7. updatePaths reads it as the
     * position step, capped at 4.
     */
    public byte leftHold;
    public byte rightHold;
    /**
     * updatePaths sets bit 2 (left) and bit 4 (right) while that group is still swinging out,
     * which is what allows a contact to kick the ball.
     */
    public byte pathFlags;
    /**
     * Bits of the swinging segments that are moving or held. updatePaths rewrites the geometry of
     * these segments only.
     */
    public int activeMask;
    /**
     * Idle tour countdown: -1 is disarmed, -2 is armed after touching a swinging segment, and a
     * positive value counts frames down to state 7.
     */
    public byte idleTimer;
    /**
     * Distance of the best segment from the last findSegment call, or -1 when there was none.
     * handleCollisions takes its square root for the push-out.
     */
    public int lastSegDist;
    /**
     * Swinging-segment number of the segment that findSegment last returned. handleCollisions uses
     * it to pick that segment's hold and tangents.
     */
    public int segmentIndex;
    /**
     * Cell grid and cell size of the main layer. altTiles and altTileW/altTileH hold the timed
     * area's grid, and tiles/tileW/tileH are the working references.
     */
    public short savedTileW;
    public short savedTileH;
    public byte[][] savedTiles;
    public short altTileW;
    public short altTileH;
    public byte[][] altTiles;
    public short tileW;
    public short tileH;
    public byte[][] tiles;

    /**
     * Only stores its parameters. State 4 makes the first update call run load.
     */
    public LevelScreen(GameCanvas engine, byte levelType, int levelIndex) {
        this.engine = engine;
        this.levelType = levelType;
        this.levelIndex = levelIndex;
        setState(4);
    }

    /**
     * Loads the launch rope's ring and the two-frame button sprite. Level type 2 also loads the
     * marker drawn over hit type-30 enemies and the sprite drawn for the ball above the dividing
     * line.
     */
    private void loadDialogSprites() {
        ringSprite = new Sprite(131090);
        buttonSprites = new Sprite(131091).splitFrames(2);
        if (levelType == 2) {
            markerSprite = new Sprite(131088);
            chaseSprite = new Sprite(131087);
        }
    }

    public final void requestRedraw() {
        needRedraw = true;
    }

    /**
     * Calls setState and then marks bit 4 in flags, except for state 6.
     */
    private void enterState(byte newState) {
        setState((int) newState);
        if (state != 6) {
            flags |= 4;
        }
    }

    /**
     * Stores the state and runs its entry work. States 8 and 9 swap the timed area in or out and
     * then recurse into a play state, so state never holds 3, 8 or 9 once the call returns.
     */
    private void setState(int newState) {
        state = (byte) newState;
        switch (state) {
            case 0:
                // Entering play disarms the idle tour and adds bit 0x10 to both key masks.
                idleTimer = -1;
                leftKeys |= 0x10;
                rightKeys |= 0x10;
                return;
            // State 3 snaps the camera and then falls through into state 2's work, with 2 stored
            // as the state.
            case 3:
                moveCamera(true);
                state = 2;
            case 2:
                leftKeys &= ~0x10;
                rightKeys &= ~0x10;
                return;
            case 6:
                return;
            // Entering the timed area. Because of the chaseMode guard, a repeated entry only
            // returns to play.
            case 8:
                if (!chaseMode) {
                    // Paths are reset while the main layer is still selected, so its swinging
                    // segments return to rest before the alt layer is swapped in.
                    resetPaths();
                    boundsX = goalActor.position.x;
                    boundsY = goalActor.position.y;
                    savedMaxX = maxX;
                    savedMaxY = maxY;
                    // The view limits become the goal area's far corner, scaled. Example: a
                    // boundsX of 100 << 10 and a width of 177 give toFixed(277, false) = 277 * 768
                    // >> 10 = 207.
                    maxX = toFixed((boundsX >> 10) + goalActor.width, false);
                    maxY = toFixed((boundsY >> 10) + goalActor.height, false);
                    levelWidth = fromFixed(maxX, false);
                    levelHeight = fromFixed(maxY, false);
                    // Detaches the ball from any path, because its segment index would not be
                    // valid in the other layer.
                    player.pathSegment = -1;
                    cancelChase();
                    // The main lists are stashed. actorLayers becomes three layers: the alt actors
                    // at 0, the aux actors at 1 and an empty layer 2.
                    savedActors = actors;
                    savedEnemies = enemies;
                    actors = altActors;
                    enemies = altEnemies;
                    savedLayers = actorLayers;
                    actorLayers = new Actor[3][0];
                    actorLayers[0] = altActors;
                    actorLayers[1] = auxActors;
                    savedSpriteLayers = spriteLayers;
                    spriteLayers = altSpriteLayers;
                    // buildActorLists scans actorCount entries and rebuilds actorIndexMap and
                    // updatables for the swapped list, so it must run after the swap.
                    actorCount = actors.length;
                    buildActorLists();
                    chaseAvailable = goalActor.countdown > -1;
                    // A countdown of -1 still starts the timer, but chaseAvailable stays false, so
                    // updateChase never ends the area on expiry, and drawHud shows no digits for a
                    // negative second count.
                    startTimer(goalActor.countdown);
                    chaseMode = true;
                    // Switches the collision data to the alt layer when one exists. With no alt
                    // layer, the main data stays selected.
                    selectLayer(false);
                    resetPaths();
                    // When there is a start actor, the ball is placed 12 pixels right and 12
                    // pixels down from it (12288 in fixed point) and launched at speed 15360. It
                    // uses the start actor's angle, or a random angle when that is negative.
                    // Without a start actor, the ball is placed at the area's center.
                    if (goalActor.targetId > -1) {
                        player.velocity.set(0, 0);
                        player.acceleration.set(0, 0);
                        Enemy start = (Enemy) actors[actorIndexMap[goalActor.targetId]];
                        player.position.set(start.position.x + 12288, start.position.y + 12288);
                        int angle;
                        if ((angle = start.angle) < 0) {
                            angle = GameCanvas.randomInt(360);
                        }
                        int speed = 15360;
                        player.velocity.set(GameMath.mulFrac(GameMath.sin(angle), speed), GameMath.mulFrac(GameMath.cos(angle), speed));
                    } else {
                        // width << 9 is half the width in fixed point, so this point is the center
                        // of the area.
                        player.position.set(boundsX + (goalActor.width << 9), boundsY + (goalActor.height << 9));
                    }
                    // Level type 1 starts the respawn delay at 10 frames. Type 2 sizes the
                    // dividing-line rectangle, shows the ball and clears the hazard.
                    if (levelType == 1) {
                        timer = 10;
                    } else if (levelType == 2) {
                        // Height from the area top to the dividing line in scaled pixels: the y of
                        // the first record in altSpriteLayers[1], minus the goal's y.
                        chaseBarHeight = toFixed((altSpriteLayers[1][2] << 10) - goalActor.position.y, true) >> 10;
                        cutsceneDone = false;
                        player.setMode((short) 0);
                        player.visible = true;
                        timer = 4;
                        chaseY = -1;
                    }
                    clearMessage();
                    // Snaps the camera so that the first frame already shows the area.
                    moveCamera(true);
                }
                setState(0);
                return;
            // Leaving the timed area. It restores the main bounds, actors and collision layer,
            // revives the area's enemies and counters for the next visit, and starts a fresh
            // launch.
            case 9:
                if (chaseMode) {
                    resetPaths();
                    boundsX = 0;
                    boundsY = 0;
                    maxX = savedMaxX;
                    maxY = savedMaxY;
                    levelWidth = fromFixed(maxX, false);
                    levelHeight = fromFixed(maxY, false);
                    chaseMode = false;
                    cutsceneDone = false;
                    stopTimer();
                    // Runs on the alt list before it is swapped out. Enemies become visible again
                    // in state 0 with their animation reset, and type-100 counters return to their
                    // initial count.
                    for (int index = 0; index < actors.length; index++) {
                        if (actors[index].type < 100) {
                            Enemy enemy;
                            ((Actor) (enemy = (Enemy) actors[index])).hidden = false;
                            enemy.state = 0;
                            enemy.resetAnimation();
                        } else if (actors[index].type == 100) {
                            actors[index].count = actors[index].initialCount;
                        }
                    }
                    actors = savedActors;
                    enemies = savedEnemies;
                    savedActors = null;
                    actorLayers = savedLayers;
                    savedLayers = (Actor[][]) null;
                    actorCount = actors.length;
                    spriteLayers = savedSpriteLayers;
                    savedSpriteLayers = (short[][]) null;
                    // resetPaths works on whichever layer is selected, so the main data is
                    // selected before the paths are reset.
                    selectLayer(true);
                    buildActorLists();
                    resetPaths();
                    clearMessage();
                    // startDialog places the ball at the launch point, and state 3 then snaps the
                    // camera to it.
                    startDialog(player);
                    setState(3);
                    return;
                }
                // Outside the timed area, state 9 returns to state 2 by way of 3 when a launch is
                // pending, and to state 0 otherwise.
                if (dialogOwner != null) {
                    setState(3);
                    return;
                }
                setState(0);
                return;
            // Opens menu 3. For state 10, update does nothing beyond message expiry, and paint
            // draws only the clip reset.
            case 10:
                GameMath.showMenu(3);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the level type 0 goal actor and the actor named by its targetId. Both restart their
     * animations, and the linked actor is shown again with timer -1. Action 7 then restores the
     * count of the actor with id 93.
     */
    private void cancelChase() {
        if (goalActorIndex > -1) {
            Enemy goal;
            ((Actor) (goal = (Enemy) actors[actorIndexMap[goalActorIndex]])).state = 0;
            goal.resetAnimation();
            Enemy linked = (Enemy) actors[actorIndexMap[goal.targetId]];
            Actor linkedActor = linked;
            linked.resetAnimation();
            linkedActor.hidden = false;
            linkedActor.timer = -1;
            if (levelType == 0) {
                triggerAction(93, 7, -1, true);
            }
        }
    }

    /**
     * Returns every swinging segment to rest when neither group is held. Marking every segment
     * active with hold 0 lets updatePaths write step-0 geometry; updatePaths then lowers the holds
     * to -1, clamps them to 0 and clears activeMask. Clearing the held flags afterwards and
     * calling setPathActive resets the linked actors to frame 0 and state 0.
     */
    private void resetPaths() {
        activeMask = rightPathMask | leftPathMask;
        leftHold = 0;
        rightHold = 0;
        updatePaths();
        rightHeld = false;
        setPathActive(rightPathMask, false);
        leftHeld = false;
        setPathActive(leftPathMask, false);
    }

    /**
     * Per-frame logic. Test mode adds lives, up to 6, and can jump straight into the timed area.
     * The play states run the physics substeps and then ball animation, actors, any launch
     * sequence and the timed area. The loading and tour states run their own branches, and message
     * expiry runs in every state.
     */
    public final void update() {
        if (state != 4 && state != 6 && GameCanvas.testMode) {
            if (GameCanvas.keyPressed(4096) && lives < 6) {
                lives++;
                needRedraw = true;
            }
            if (!chaseMode && GameCanvas.keyPressed(16384) && player.mode == 0) {
                triggerAction(0, 23, -1, false);
            }
        }
        switch (state) {
            case 0:
                // A pause request switches to the menu state before any physics runs this frame.
                if (GameMath.pauseRequested() && GameCanvas.canPause()) {
                    enterState((byte) 10);
                    return;
                }
                // Outside the timed area the timer only measures the grace period. When it
                // expires, abortFlag is cleared, so later deaths cost a life.
                if (timerRunning && !chaseMode && !checkTimer()) {
                    abortFlag = false;
                }
            // Case 0 falls through here, so state 2 runs the same frame work without the pause and
            // timer checks.
            case 2:
                moveCamera(false);
                runPhysics();
                updatePlayerState();
                updateActors();
                if (dialogOwner != null && dialogOwner.launchPhase > -1) {
                    updateDialog();
                }
                if (chaseMode) {
                    updateChase();
                }
                // Counts down the idle tour that integrate armed. At zero, the camera detaches
                // from the ball and heads for the first waypoint.
                if (!chaseMode && idleTimer > 0) {
                    idleTimer--;
                    if (idleTimer == 0) {
                        setState(7);
                        waypointIndex = 0;
                        setCameraTarget((Enemy) null);
                        setCamera(waypoints[waypointIndex << 1], waypoints[(waypointIndex << 1) + 1]);
                    }
                }
                break;
            // Loading state. It loads once, then state 5 starts the tour and the level music
            // plays.
            case 4:
                {
                    GameCanvas.keyPressed(64);
                    if (!loaded) {
                        GameCanvas.beginLoading();
                        load();
                        enterState((byte) 5);
                        Palette.playMusic(4, 1 + levelType);
                        GameCanvas.endLoading();
                    }
                    break;
                }
            // Tour: each time the camera settles, the next corner becomes the target. With four
            // pairs, the index runs 0, 1, 2, 3, 0.
            case 5:
            case 7:
                if (!cameraMoving) {
                    waypointIndex = (waypointIndex + 1) % (waypoints.length >> 1);
                    setCamera(waypoints[waypointIndex << 1], waypoints[(waypointIndex << 1) + 1]);
                }
                // A shift of 4 moves one sixteenth of the remaining distance per frame, capped at
                // the scaled 15360.
                moveCamera(false, 4);
                updateActors();
                if (state == 5) {
                    // State 5 waits for key 32768, then hands the camera to the ball and starts
                    // play in state 2.
                    if (GameCanvas.keyPressed(32768)) {
                        setCameraTarget((Enemy) player);
                        setState(2);
                        GameCanvas.clearKeys();
                    }
                    break;
                }
                // The idle tour in state 7 continues only while a key in mask 2584 or 1300 is
                // held. Otherwise play resumes with the camera snapped back to the ball.
                if (!GameCanvas.keyHeld(2584) && !GameCanvas.keyHeld(1300)) {
                    setState(0);
                    setCameraTarget((Enemy) player);
                    moveCamera(true);
                }
                break;
            default:
                break;
        }
        updateMessage();
    }

    /**
     * Per-frame work of the timed area. It ends the area when its timer runs out and respawns
     * hidden actors in level type 1. In type 2 it tracks the ball against the dividing line and
     * steps the hazard through its phases: pick offsets, slide in, wait 4 frames, strike, wait 4,
     * withdraw, then idle 4 frames.
     */
    private void updateChase() {
        if (chaseAvailable && !checkTimer()) {
            enterState((byte) 9);
        }
        // Level type 1: every 7 frames, the first hidden actor reappears near the upper third of
        // the area, at a random signed offset bounded by a quarter of the area width on both axes.
        if (levelType == 1) {
            timer--;
            if (timer == 0) {
                timer = 7;
                Enemy hiddenEnemy = null;
                for (int index = 0; index < actors.length; index++) {
                    if (((Actor) actors[index]).hidden) {
                        hiddenEnemy = (Enemy) actors[index];
                        break;
                    }
                }
                if (hiddenEnemy != null) {
                    int areaWidth = goalActor.width << 10;
                    int areaHeight = goalActor.height << 10;
                    int centerX = goalActor.position.x + (areaWidth >> 1);
                    int centerY = goalActor.position.y + areaHeight / 3;
                    hiddenEnemy.position.x = centerX + GameCanvas.randomSigned(areaWidth >> 2);
                    hiddenEnemy.position.y = centerY + GameCanvas.randomSigned(areaWidth >> 2);
                    ((Actor) hiddenEnemy).hidden = false;
                }
            }
        }
        if (levelType == 2) {
            // Every 20 frames, up to actors.length random picks look for a hidden enemy below type
            // 100. The first one found is shown, and a frame may show none.
            if (GameCanvas.frameCount % 20 == 0) {
                for (int index = 0; index < actors.length; index++) {
                    Actor actor;
                    if ((actor = actors[GameCanvas.randomInt(actors.length)]).type < 100 && actor.hidden) {
                        actor.hidden = false;
                        break;
                    }
                }
            }
            // The ball's top, 8 pixels above its center, is compared with the line in the same
            // scaled space. Crossing above the line hides the normal ball sprite, and paint draws
            // the clipped chaseSprite instead.
            int playerLevel = toFixed(player.position.y - 8192, true);
            int waterLevel = toFixed(altSpriteLayers[1][2] << 10, true);
            if (!chaseBehind && playerLevel < waterLevel) {
                chaseBehind = true;
                player.visible = false;
            } else if (chaseBehind && playerLevel >= waterLevel) {
                chaseBehind = false;
                player.visible = true;
            }
            if (timer > 0) {
                timer--;
            }
            // Starts a pass. chaseY is a random depth that keeps the hazard above the line,
            // chaseDir picks the side, and chaseLimit falls between half of part B's width and
            // half of the area width. With the sizes packed in spriteSizes, part A is 79 pixels
            // wide and part B is 47 pixels wide and 70 high.
            if (chaseY == -1 && timer == 0) {
                chaseY = GameCanvas.randomInt(altSpriteLayers[1][2] - (goalActor.position.y >> 10) - (spriteSizes[10] >> 8)) << 10;
                chaseDir = GameCanvas.randomInt(2);
                chasePhase = 0;
                chaseRangeA = (spriteSizes[8] & 0xff) << 10;
                chaseRangeB = (spriteSizes[10] & 0xff) << 10;
                chaseLimit = (chaseRangeB >> 1) + GameCanvas.randomInt((goalActor.width << 9) - (chaseRangeB >> 1));
                // From the right, the limit is negated and both parts start at the right edge with
                // offset 0. From the left, they start off the left edge by their own widths.
                if (chaseDir == 1) {
                    chaseLimit = -chaseLimit;
                    chaseOffX = 0;
                    chaseX = 0;
                    return;
                }
                chaseX = -chaseRangeB;
                chaseOffX = -chaseRangeA;
                return;
            }
            // Phase 0 first slides part B 2 pixels per frame until it is fully inside the edge. It
            // then moves part A at the same speed until part A reaches chaseLimit, where phase 1
            // begins with a 4-frame wait.
            if (chasePhase == 0) {
                if (chaseDir == 0 && chaseX < 0 || chaseDir == 1 && chaseX > -chaseRangeB) {
                    if (chaseDir == 0) {
                        chaseX += 2048;
                        if (chaseX > 0) {
                            chaseX = 0;
                            return;
                        }
                    } else {
                        chaseX -= 2048;
                        if (chaseX < -chaseRangeB) {
                            chaseX = -chaseRangeB;
                            return;
                        }
                    }
                } else {
                    if (chaseDir == 0) {
                        chaseOffX += 2048;
                    } else {
                        chaseOffX -= 2048;
                    }
                    if (chaseDir == 0 && chaseOffX >= chaseLimit - chaseRangeA || chaseDir == 1 && chaseOffX <= chaseLimit) {
                        chaseOffX = chaseLimit - (chaseDir == 0 ? chaseRangeA : 0);
                        chasePhase = 1;
                        timer = 4;
                        return;
                    }
                }
            } else {
                // Strike. target is the same Vec2 as shot, so both adjustments land on one point
                // beside part A's reach, at the pass depth plus the sprite height. A ball whose
                // squared distance from that point is at most Player.radius is stopped dead, and a
                // spark marks the point.
                if (chasePhase == 1 && timer == 0) {
                    chasePhase = 2;
                    timer = 4;
                    Vec2 shot = new Vec2(goalActor.position);
                    Vec2 target = shot;
                    shot.x += chaseDir == 0 ? chaseLimit - 8192 : (goalActor.width << 10) + chaseLimit + 8192;
                    target.y += chaseY + (spriteSizes[10] >> 8 << 10);
                    if (GameMath.lengthSq(target.minus(player.position)) <= Player.radius) {
                        player.acceleration.set(0, 0);
                        player.velocity.set(0, 0);
                    }
                    addSpark(3, target.x, target.y, 1);
                    return;
                }
                if (chasePhase == 2 && timer == 0) {
                    chasePhase = 3;
                    return;
                }
                // Withdraws at 3 pixels per frame until both parts are back past their starting
                // positions. It then idles for 4 frames with chaseY at -1, so the next pass can
                // start.
                if (chasePhase == 3) {
                    if (chaseDir == 0) {
                        chaseX -= 3072;
                        chaseOffX -= 3072;
                    } else {
                        chaseX += 3072;
                        chaseOffX += 3072;
                    }
                    if (chaseDir == 0 && chaseX <= -(GameMath.widths[8] << 10) && chaseOffX <= -chaseRangeA || chaseDir == 1 && chaseX >= 0 && chaseOffX >= 0) {
                        timer = 4;
                        chaseY = -1;
                        chasePhase = -1;
                    }
                }
            }
        }
    }

    /**
     * Launch sequence driven by dialogOwner.launchPhase. Phase 0 waits for the camera and the key,
     * phase 1 charges while the key is held and launches on release, and phase 2 advances
     * dialogStep to its end value before the owner is cleared.
     */
    private void updateDialog() {
        switch (dialogOwner.launchPhase) {
            case 0:
                // Key mask 16 is accepted only once the camera has stopped. Charging starts with
                // an acceleration along dialogAnchor scaled by 10240, and power 10.
                if (!cameraMoving && GameCanvas.keyHeld(16)) {
                    dialogOwner.launchPhase++;
                    dialogOwner.acceleration.assign(dialogAnchor);
                    dialogOwner.acceleration.scale(10240);
                    dialogOwner.power = 10;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.keyHeld(16)) {
                    // While the key is held, dialogStep climbs toward 20 every second frame,
                    // lowering the ball one pixel at steps 10 and 20.
                    if (dialogStep < 20 && GameCanvas.frameCount % 2 == 0) {
                        dialogStep++;
                        if (dialogStep % 10 == 0) {
                            dialogOwner.position.y += 1024;
                        }
                    }
                    // Power grows by an eighth each frame up to 75. Since it starts at 10, that is
                    // at least 1 per frame (10, 11, 12). Below 25, the acceleration is also scaled
                    // by 1280 each frame.
                    if (dialogOwner.power < 75) {
                        if (dialogOwner.power < 25) {
                            dialogOwner.acceleration.scale(1280);
                        }
                        dialogOwner.power = dialogOwner.power + (dialogOwner.power >> 3);
                    }
                    // An owner other than the player that is held for more than 15 frames goes to
                    // phase 2 without the release step.
                    if (dialogOwner != player) {
                        timer++;
                        if (timer > 15) {
                            dialogOwner.launchPhase = 2;
                            return;
                        }
                    }
                    break;
                }
                // Release: the charged acceleration becomes the velocity, and the ball switches to
                // mode 2 with power 1 and a spark at its position.
                dialogOwner.launchPhase++;
                dialogOwner.velocity.assign(dialogOwner.acceleration);
                dialogOwner.setMode((short) 2);
                dialogOwner.power = 1;
                addSpark(3, dialogOwner.position.x, dialogOwner.position.y, ((Enemy) dialogOwner).layer);
                return;
            case 2:
                dialogStep++;
                // The shift binds more loosely than the subtraction, so the sequence ends when
                // dialogStep reaches (levelHeight - dialogPoints[1]) >> 10. The owner is then
                // cleared and the step reset.
                if (dialogStep >= levelHeight - dialogPoints[1] >> 10) {
                    dialogOwner.launchPhase = -1;
                    dialogOwner = null;
                    dialogStep = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ball animation by mode. In mode 0 with sprite 1, the start animation plays to its end; the
     * ball then switches to sprite 0 and, if coming from state 2, starts play with a 7-second
     * grace period. With sprite 0, the ball animates only when speedSq is above 1024, first
     * turning to its velocity's heading. Mode 1 always animates.
     */
    private void updatePlayerState() {
        switch (player.mode) {
            case 0:
                if (player.spriteId == 1) {
                    if (GameMath.animationDone(player.frame)) {
                        player.setMode((short) 0);
                        player.setAnimation(0, 0);
                        if (state == 2) {
                            setState(0);
                            startTimer(7);
                            abortFlag = true;
                        }
                    }
                    player.animate();
                    return;
                }
                if (player.active) {
                    if (player.spriteId == 0) {
                        if (player.speedSq <= 1024) {
                            break;
                        }
                        updatePlayerSprite(player);
                    }
                    player.animate();
                }
                break;
            case 1:
                player.animate();
                return;
            default:
                break;
        }
    }

    /**
     * Ends the level unless a pause request is pending, in which case it opens the menu. Test mode
     * reports -2 with no extra data; otherwise it passes on the score and pendingCount.
     */
    private void quitLevel() {
        if (GameMath.pauseRequested()) {
            enterState((byte) 10);
            return;
        }
        if (GameCanvas.testMode) {
            engine.endLevel(-2, (int[]) null);
            return;
        }
        engine.endLevel(score, new int[]{pendingCount});
    }

    /**
     * Runs once per substep. Each group activates on its first held substep and releases once. A
     * release drops a hold of 5 or more to 4, so the swing back starts at once instead of waiting
     * through the extra hold steps, and the linked actors go back to frame 0.
     */
    private void readInput() {
        if (GameCanvas.keyHeld(leftKeys)) {
            if ((activeMask & leftPathMask) == 0) {
                activeMask |= leftPathMask;
                leftHeld = true;
                setPathActive(leftPathMask, true);
            }
        } else if ((activeMask & leftPathMask) != 0 && leftHeld) {
            if (leftHold >= 5) {
                leftHold = 4;
            }
            leftHeld = false;
            setPathActive(leftPathMask, false);
        }
        if (GameCanvas.keyHeld(rightKeys)) {
            if ((activeMask & rightPathMask) == 0) {
                activeMask |= rightPathMask;
                rightHeld = true;
                setPathActive(rightPathMask, true);
            }
        } else if ((activeMask & rightPathMask) != 0 && rightHeld) {
            if (rightHold >= 5) {
                rightHold = 4;
            }
            rightHeld = false;
            setPathActive(rightPathMask, false);
        }
        // Key mask 32 starts a boost only when the cooldown is 0. runPhysics calls this method
        // five times per frame, so the roughly 128 substeps of cooldown last about 26 frames.
        if (cooldown == 0 && GameCanvas.keyHeld(32)) {
            cooldown = 128;
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
    }

    /**
     * Arms the countdown. A lastTickMs of 0 makes the first checkTimer call only take its
     * reference time.
     */
    private void startTimer(int seconds) {
        timeLeftMs = seconds * 1000;
        lastTickMs = 0L;
        timerRunning = true;
    }

    /**
     * Advances the countdown and reports whether it is still running. With a real-time clock, it
     * subtracts the wall time since the previous call. Otherwise each call counts as 30 ms, so 7
     * seconds last 234 calls. Reaching zero or below stops the timer.
     */
    private boolean checkTimer() {
        if (GameCanvas.realTimeClock) {
            if (lastTickMs == 0L) {
                lastTickMs = System.currentTimeMillis();
            }
            timeLeftMs = (int) (timeLeftMs - (System.currentTimeMillis() - lastTickMs));
            lastTickMs = System.currentTimeMillis();
        } else {
            timeLeftMs -= 30;
        }
        if (timeLeftMs <= 0) {
            stopTimer();
        }
        return timerRunning;
    }

    private void stopTimer() {
        timeLeftMs = 0;
        timerRunning = false;
    }

    /**
     * Sets a fixed-point camera goal, which only takes effect while cameraTarget is null.
     */
    private void setCamera(int x, int y) {
        camX = x;
        camY = y;
        cameraMoving = true;
    }

    private void setCameraTarget(Enemy target) {
        this.cameraTarget = target;
        cameraMoving = true;
    }

    /**
     * Limits value to the range from -limit to limit, keeping its sign: clampValue(-7, 4) is -4
     * and clampValue(3, 4) is 3.
     */
    private static int clampValue(int value, int limit) {
        if (Math.abs(value) > limit) {
            if (value >= 0) {
                return limit;
            }
            return -limit;
        }
        return value;
    }

    /**
     * Default follow: moves half the remaining distance per frame, capped at the scaled 30720.
     */
    private void moveCamera(boolean snap) {
        moveCamera(snap, 1, toFixed(30720, true));
    }

    private void moveCamera(boolean snap, int shift) {
        moveCamera(snap, shift, toFixed(15360, true));
    }

    /**
     * Moves the view toward its target in the scaled space. The target position goes through
     * toFixed before it is compared with the view center, which is already in that space. A snap
     * moves the whole distance. Otherwise the distance is shifted right by shift and clamped to
     * limit, so with shift 4 a 40-pixel gap (40960) gives a step of 2560. A distance within one
     * pixel (1024) stops that axis.
     */
    private void moveCamera(boolean snap, int shift, int limit) {
        viewW = 128;
        viewH = 160 - hudTop;
        int centerX = viewX + (viewW >> 1);
        int centerY = viewY + (viewH >> 1);
        int dx;
        int dy;
        if (cameraTarget == null) {
            dx = toFixed(camX, true) - (centerX << 10);
            dy = toFixed(camY, true) - (centerY << 10);
        } else {
            dx = toFixed(cameraTarget.position.x, true) - (centerX << 10);
            dy = toFixed(cameraTarget.position.y, true) - (centerY << 10);
        }
        if (snap) {
            moveX = dx;
            moveY = dy;
        } else {
            moveX = clampValue(dx >> shift, limit);
            moveY = clampValue(dy >> shift, limit);
        }
        if (Math.abs(dx) <= 1024) {
            moveX = 0;
        }
        if (Math.abs(dy) <= 1024) {
            moveY = 0;
        }
        // cameraMoving starts out true here. No horizontal move, or a horizontal clamp, clears it;
        // a vertical move sets it again only when that move is not clamped.
        cameraMoving = true;
        if (moveX != 0) {
            viewFixedX += moveX;
            // Horizontal limits: boundsX on the left, and on the right the view edge is kept one
            // pixel inside maxX.
            if (viewFixedX < toFixed(boundsX, true)) {
                viewFixedX = toFixed(boundsX, true);
                moveX = 0;
                cameraMoving = false;
            } else if (viewFixedX + (viewW << 10) >= this.maxX << 10) {
                viewFixedX = (this.maxX << 10) - 1024 - (viewW << 10);
                moveX = 0;
                cameraMoving = false;
            }
        } else {
            cameraMoving = false;
        }
        if (moveY != 0) {
            viewFixedY += moveY;
            // Vertical limits: boundsY at the top, and at the bottom the view edge is kept one
            // pixel inside the scaled level height.
            if (viewFixedY < toFixed(boundsY, true)) {
                viewFixedY = toFixed(boundsY, true);
                moveY = 0;
            } else if (viewFixedY + (viewH << 10) >= toFixed(levelHeight, false) << 10) {
                viewFixedY = toFixed(levelHeight - 1 << 10, true) - (viewH << 10);
                moveY = 0;
            } else {
                cameraMoving = true;
            }
        }
        viewX = viewFixedX >> 10;
        viewY = viewFixedY >> 10;
    }

    /**
     * Drops the message once messageDuration frames have passed since it was shown.
     */
    private void updateMessage() {
        if (messageLines != null && GameCanvas.frameCount - messageStartTick >= messageDuration) {
            clearMessage();
        }
    }

    /**
     * Wraps the text to 124 pixels in font 1 and times it from the current frame. drawHud draws
     * the lines centered around y 120.
     */
    private void showMessage(String text, int duration) {
        if (GameCanvas.currentFont != 1) {
            GameCanvas.setFont(1);
        }
        messageLines = GameCanvas.wrapText(text, 124, GameCanvas.textFont);
        messageStartTick = GameCanvas.frameCount;
        this.messageDuration = duration;
    }

    /**
     * Draws the play and tour states back to front, by draw layer 0 to 3. World positions become
     * screen positions by adding -viewX and -viewY + hudTop, and the clip keeps the playfield
     * below the HUD. In each layer, static sprites come first, then actors, sparks and the ball if
     * it is on that layer. Layer 0 first gets the tile grid and scenery, layer 1 the decorations
     * and layer 2 the hazard. Popups, the prompt, the launch rope and the HUD come last.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
            case 2:
            case 5:
            case 7:
                graphics.setClip(0, hudTop, 128, 160 - hudTop);
                drawTileLayer(graphics, 0, -viewX, -viewY + hudTop, 128, 160);
                drawLayerSprites(graphics, -viewX, -viewY + hudTop, 0);
                drawScenery(graphics, -viewX, -viewY + hudTop, 128, 160);
                // In the level type 2 timed area, a filled rectangle covers the area from its top
                // down to the dividing line. While the ball is above the line, it is drawn as
                // chaseSprite, clipped at the middle of the line's sprite record.
                if (chaseMode && levelType == 2) {
                    Palette.setColor(graphics, 8257604);
                    graphics.fillRect(-viewX + ((Enemy) goalActor).drawPos.x, -viewY + hudTop + ((Enemy) goalActor).drawPos.y, toFixed(goalActor.width, false), chaseBarHeight);
                    if (chaseBehind) {
                        graphics.setClip(0, hudTop, 128, toFixed(altSpriteLayers[1][2] + (altSpriteLayers[1][4] >> 1), false) + -viewY);
                        chaseSprite.draw(graphics, (toFixed(player.position.x, true) >> 10) - (chaseSprite.width >> 1) - viewX,
                                (toFixed(player.position.y, true) >> 10) - (chaseSprite.height >> 1) - viewY + hudTop);
                        graphics.setClip(0, hudTop, 128, 160 - hudTop);
                    }
                }
                drawActors(graphics, -viewX, -viewY + hudTop, 0);
                drawSparks(graphics, -viewX, -viewY + hudTop, 0);
                if (((Enemy) player).layer == 0) {
                    drawPlayer(graphics, -viewX, -viewY + hudTop, 0);
                }
                drawLayerSprites(graphics, -viewX, -viewY + hudTop, 1);
                drawLayerEntries(graphics, -viewX, -viewY + hudTop, 1);
                drawActors(graphics, -viewX, -viewY + hudTop, 1);
                drawSparks(graphics, -viewX, -viewY + hudTop, 1);
                if (((Enemy) player).layer == 1) {
                    drawPlayer(graphics, -viewX, -viewY + hudTop, 1);
                }
                drawLayerSprites(graphics, -viewX, -viewY + hudTop, 2);
                drawActors(graphics, -viewX, -viewY + hudTop, 2);
                // The hazard is drawn as two sprites. Slot 6 sits at chaseOffX, replaced by slot 7
                // while striking and lowered by slot 7's height. Slot 8 sits at chaseX. Both are
                // measured from the area edge that chaseDir selects.
                if (chaseMode && levelType == 2 && chaseY > -1) {
                    GameMath.drawSprite(graphics, chasePhase == 2 ? 7 : 6, chaseDir,
                            (toFixed(goalActor.position.x + (chaseDir == 1 ? (goalActor.width << 10) + chaseOffX : chaseOffX), true) >> 10) - viewX,
                            (toFixed(goalActor.position.y + chaseY, true) >> 10) + (chasePhase == 2 ? GameMath.heights[7] : (short) 0) - viewY + hudTop);
                    GameMath.drawSprite(graphics, 8, chaseDir, (toFixed(goalActor.position.x + (chaseDir == 1 ? (goalActor.width << 10) + chaseX : chaseX), true) >> 10) - viewX,
                            (toFixed(goalActor.position.y + chaseY, true) >> 10) - viewY + hudTop);
                }
                // Sparks on layer 2 are drawn only while the ball is on that layer.
                if (((Enemy) player).layer == 2) {
                    drawPlayer(graphics, -viewX, -viewY + hudTop, 2);
                    drawSparks(graphics, -viewX, -viewY + hudTop, 2);
                }
                drawLayerSprites(graphics, -viewX, -viewY + hudTop, 3);
                drawActors(graphics, -viewX, -viewY + hudTop, 3);
                drawBursts(graphics, -viewX, -viewY + hudTop);
                // The tour prompt blinks: bit 4 of frameCount shows it for 4 frames out of every
                // 8.
                if (state == 5 && (GameCanvas.frameCount & 4) != 0) {
                    GameCanvas.setFont(2);
                    GameCanvas.textOutline = true;
                    GameCanvas.drawString(graphics, GameCanvas.formatText(46, new String[]{GameCanvas.texts[47]}), 64, 160 - (GameCanvas.fontHeight << 1), 17);
                }
                if (dialogOwner != null && dialogOwner.launchPhase > -1) {
                    drawDialog(graphics, -viewX, -viewY + hudTop);
                }
                drawHud(graphics);
                break;
            default:
                break;
        }
        // Restores the full-screen clip for whatever draws after this screen.
        graphics.setClip(0, 0, 128, 160);
    }

    private void drawScenery(Graphics graphics, int offsetX, int offsetY, int right, int bottom) {
        drawTileEntries(graphics, offsetX, offsetY, right, bottom);
    }

    /**
     * Draws the launch button and ring at the launch point, lowered by dialogStep. Before phase 2,
     * a three-pixel rope runs up from the button toward the segment's first point, ending half of
     * slot 1's height short. The rope has its two outer columns in one color and its middle column
     * in another.
     */
    private void drawDialog(Graphics graphics, int offsetX, int offsetY) {
        int x = (toFixed(dialogPoints[0], true) >> 10) + offsetX - 19 - 2;
        int y = (toFixed(dialogPoints[1], true) >> 10) + offsetY + toFixed(dialogStep, false);
        if (dialogOwner.launchPhase < 2) {
            int ropeLength = y - toFixed(dialogPoints[3] >> 10, false) - offsetY - (dialogRowH >> 1);
            Palette.setColor(graphics, 4141853);
            graphics.fillRect(x + 19, y - ropeLength, 1, ropeLength);
            graphics.fillRect(x + 19 + 1 + 1, y - ropeLength, 1, ropeLength);
            Palette.setColor(graphics, 9530665);
            graphics.fillRect(x + 19 + 1, y - ropeLength, 1, ropeLength);
        }
        // Button frame 1 marks phase 2.
        buttonSprites[dialogOwner.launchPhase != 2 ? 0 : 1].draw(graphics, x, y);
        ringSprite.draw(graphics, x + 10, y + buttonSprites[0].height);
    }

    /**
     * Draws only layer 0, which is the first tile record; other layers have no grid. Drawing
     * starts at the first column and row that the negative offset scrolls past, then walks row by
     * row until a row starts at or below bottom. For example, offsetX -50 with 16-pixel tiles
     * gives startCol 3 and a first x of -2 plus the origin.
     */
    private void drawTileLayer(Graphics graphics, int layer, int offsetX, int offsetY, int right, int bottom) {
        byte tileSet = 0;
        byte[] grid = null;
        byte columns = 0;
        short originX = 0;
        short originY = 0;
        switch (layer) {
            case 0:
                columns = tiles_width;
                tileSet = tiles_type;
                grid = tiles_data;
                originX = tiles_x;
                originY = tiles_y;
                break;
            case 1:
                return;
            default:
                break;
        }
        short tileWidth = GameMath.widths[tileSet];
        short tileHeight = GameMath.heights[tileSet];
        int startCol = -offsetX / tileWidth;
        int startRow = -offsetY / tileHeight;
        int startIndex = startCol + startRow * columns;
        int x;
        int rowStartX = x = offsetX + startCol * tileWidth + originX;
        int y = offsetY + startRow * tileHeight + originY;
        for (int index = startIndex; index < grid.length; index++) {
            if (grid[index] > -1) {
                GameMath.drawTile(graphics, tileSet, grid[index], x, y, 0);
            }
            // Past the right edge, x returns to the row start and index jumps to the start column
            // of the next row. Once y passes bottom, drawing ends.
            if ((x += tileWidth) >= right) {
                if ((y += tileHeight) >= bottom) {
                    return;
                }
                x = rowStartX;
                // Skip to the first visible column of the next row
                if (index % columns != 0) {
                    index += columns - index % columns;
                }
                // Example with 10 columns and startCol 3: leaving the row at index 17, the jump
                // gives 20 and then 23. The decrement cancels the loop's increment, so drawing
                // resumes at 23.
                index += startCol;
                index--;
            }
        }
    }

    /**
     * Starts a one-shot effect in the first free slot of the four. It stores the top-left corner
     * so the effect centers on x, y, and it drops the effect when all four slots are busy. For
     * effect 3, spriteSizes[3] = 12848 is 48 wide and 50 high, so x moves left by 24 << 10 and y
     * up by 25 << 10.
     */
    private static void addSpark(int effect, int x, int y, int layer) {
        for (int slot = 0; slot < 4; slot++) {
            if (sparkSlots[slot * 5] == -1) {
                sparkSlots[slot * 5] = effect;
                sparkSlots[slot * 5 + 1] = GameMath.frameOf(0);
                sparkSlots[slot * 5 + 2] = x - ((spriteSizes[effect] & 0xff) >> 1 << 10);
                sparkSlots[slot * 5 + 3] = y - (spriteSizes[effect] >> 8 >> 1 << 10);
                sparkSlots[slot * 5 + 4] = layer;
                return;
            }
        }
    }

    /**
     * Starts a 25-frame score popup in the first free slot. When all four slots are busy, it
     * replaces slot 0.
     */
    private static void addBurst(int value, int x, int y) {
        for (int slot = 0; slot < 4; slot++) {
            if (burstSlots[slot * 4] == -1) {
                burstSlots[slot * 4] = value;
                burstSlots[slot * 4 + 1] = 25;
                burstSlots[slot * 4 + 2] = x;
                burstSlots[slot * 4 + 3] = y;
                return;
            }
        }
        burstSlots[0] = value;
        burstSlots[1] = 25;
        burstSlots[2] = x;
        burstSlots[3] = y;
    }

    /**
     * Runs once per frame from updateActors. Sparks advance a frame until their animation ends,
     * then free their slot. Popups rise half a pixel (512) per frame and free their slot when
     * their time reaches 0.
     */
    private static void updateEffects() {
        for (int slot = 0; slot < 4; slot++) {
            if (sparkSlots[slot * 5] != -1) {
                if (GameMath.animationDone(sparkSlots[slot * 5 + 1])) {
                    sparkSlots[slot * 5] = -1;
                    sparkSlots[slot * 5 + 1] = -1;
                    sparkSlots[slot * 5 + 2] = -1;
                    sparkSlots[slot * 5 + 3] = -1;
                    sparkSlots[slot * 5 + 4] = -1;
                } else {
                    sparkSlots[slot * 5 + 1] = GameMath.advanceFrame(sparkSlots[slot * 5], sparkSlots[slot * 5 + 1], 1);
                }
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            if (burstSlots[slot * 4] != -1) {
                if (burstSlots[slot * 4 + 1] <= 0) {
                    burstSlots[slot * 4] = -1;
                    burstSlots[slot * 4 + 1] = -1;
                    burstSlots[slot * 4 + 2] = -1;
                    burstSlots[slot * 4 + 3] = -1;
                } else {
                    burstSlots[slot * 4 + 1]--;
                    burstSlots[slot * 4 + 3] -= 512;
                }
            }
        }
    }

    /**
     * Draws the busy sparks of one layer, culled against the playfield using their packed sizes.
     */
    private void drawSparks(Graphics graphics, int offsetX, int offsetY, int layer) {
        for (int slot = 0; slot < 4; slot++) {
            if (sparkSlots[slot * 5] != -1 && sparkSlots[slot * 5 + 4] == layer) {
                int x = (toFixed(sparkSlots[slot * 5 + 2], true) >> 10) + offsetX;
                int y = (toFixed(sparkSlots[slot * 5 + 3], true) >> 10) + offsetY;
                if (x > -(spriteSizes[sparkSlots[slot * 5]] & 0xff) && x < 128 && y > hudTop + -(spriteSizes[sparkSlots[slot * 5]] >> 8) && y < 160) {
                    GameMath.drawFrame(graphics, sparkSlots[slot * 5], sparkSlots[slot * 5 + 1], x, y);
                }
            }
        }
    }

    /**
     * Popups are culled with the first digit's size and drawn with digitSprites, so drawNumber
     * centers them on their position.
     */
    private void drawBursts(Graphics graphics, int offsetX, int offsetY) {
        for (int slot = 0; slot < 4; slot++) {
            if (burstSlots[slot * 4] != -1) {
                int x = (toFixed(burstSlots[slot * 4 + 2], true) >> 10) + offsetX;
                int y = (toFixed(burstSlots[slot * 4 + 3], true) >> 10) + offsetY;
                if (x > -digitSprites[0].width && x < 128 && y > hudTop + -digitSprites[0].height && y < 160) {
                    int value = burstSlots[slot * 4];
                    drawNumber(graphics, digitSprites, value, x, y);
                }
            }
        }
    }

    /**
     * Draws a number digit by digit, starting from the rightmost; negative values show as
     * 99999999. With digitSprites the number is centered on x and y. For three digits of width w,
     * the rightmost starts at x + w - w/2, so the middle digit spans x - w/2 to x + w/2. Any other
     * set right-aligns the last digit so that it ends at x.
     */
    private void drawNumber(Graphics graphics, Sprite[] font, long value, int x, int y) {
        if (value < 0L) {
            value = 99999999L;
        }
        char[] digits = Long.toString(value).toCharArray();
        int drawX;
        if (font == digitSprites) {
            drawX = x + font[0].width * (digits.length >> 1) - (digits.length % 2 != 0 ? font[0].width >> 1 : 0);
            y -= font[0].height >> 1;
        } else {
            drawX = x - font[0].width;
        }
        for (int index = digits.length - 1; index > -1; index--) {
            // Subtracting 48, the code of '0', turns a digit character into its frame index.
            int digit = digits[index] - 48;
            font[digit].draw(graphics, drawX, y);
            drawX -= font[digit].width;
        }
    }

    /**
     * Counts how many of the ten resource ids starting at 131072 load. It then fills the array
     * with that many resources, from the first id upward.
     */
    private static void loadTileBlobs() {
        int count = 0;
        for (int index = 0; index < 10; index++) {
            byte[] data;
            if ((data = GameCanvas.loadResource(131072 + index)) != null) {
                count++;
            }
        }
        blobs = new byte[count][];
        for (int index = 0; index < count; index++) {
            blobs[index] = GameCanvas.loadResource(131072 + index);
        }
    }

    private static void releaseTileBlobs() {
        blobs = (byte[][]) null;
    }

    /**
     * Builds the scenery list for this level type. Records come from Palette.levelTiles, and each
     * distinct sprite number n loads resource base + n once. The sprite array has one slot per
     * record, so sprite numbers must stay below the record count.
     */
    private void loadSpriteSheet() {
        tileEntries = Palette.levelTiles[levelType];
        tileSprites = new Sprite[tileEntries.length >> 2];
        int resource = -1;
        switch (levelType) {
            case 0:
                resource = 196636;
                break;
            case 1:
                resource = 327699;
                break;
            case 2:
                resource = 262157;
                break;
            default:
                break;
        }
        for (int index = 0; index < tileEntries.length >> 2; index++) {
            if (tileSprites[tileEntries[(index << 2) + 3]] == null) {
                tileSprites[tileEntries[(index << 2) + 3]] = new Sprite(resource + tileEntries[(index << 2) + 3]);
            }
        }
    }

    /**
     * Splits the level type's decoration records (5 ints: x, y, layer, transform, sprite) into
     * rows per layer. The first pass finds the highest layer, counts the records in each layer and
     * loads each distinct sprite once. The second pass copies x, y, transform and sprite into the
     * rows. Only layers 1 and 2 fit the count arrays.
     */
    private void loadLayerEntries() {
        if (Palette.levelDecorations != null) {
            int resource = -1;
            switch (levelType) {
                case 0:
                    resource = 196642;
                    break;
                case 2:
                    resource = 262169;
                    break;
                default:
                    break;
            }
            int maxLayer = 1;
            byte[] layerCounts = new byte[2];
            entrySprites = new Sprite[Palette.levelDecorations[levelType].length / 5];
            for (int index = 0; index < Palette.levelDecorations[levelType].length / 5; index++) {
                int layer;
                if ((layer = Palette.levelDecorations[levelType][index * 5 + 2]) > maxLayer) {
                    maxLayer = layer;
                }
                layerCounts[layer - 1]++;
                if (entrySprites[Palette.levelDecorations[levelType][index * 5 + 4]] == null) {
                    entrySprites[Palette.levelDecorations[levelType][index * 5 + 4]] = new Sprite(resource + Palette.levelDecorations[levelType][index * 5 + 4]);
                }
            }
            layerEntries = new int[maxLayer][];
            byte[] layerFilled = new byte[2];
            for (int index = 0; index < Palette.levelDecorations[levelType].length / 5; index++) {
                int layer = Palette.levelDecorations[levelType][index * 5 + 2] - 1;
                if (layerEntries[layer] == null) {
                    layerEntries[layer] = new int[layerCounts[layer] << 2];
                }
                // Each layer's records are packed from the start of its own array, in data order.
                int slot = layerFilled[layer]++ << 2;
                layerEntries[layer][slot] = Palette.levelDecorations[levelType][index * 5];
                layerEntries[layer][slot + 1] = Palette.levelDecorations[levelType][index * 5 + 1];
                layerEntries[layer][slot + 2] = Palette.levelDecorations[levelType][index * 5 + 3];
                layerEntries[layer][slot + 3] = Palette.levelDecorations[levelType][index * 5 + 4];
            }
        }
    }

    /**
     * Culls each scenery record against the given right and bottom limits and the HUD line, then
     * draws it with its transform.
     */
    private void drawTileEntries(Graphics graphics, int offsetX, int offsetY, int right, int bottom) {
        for (int index = 0; index < tileEntries.length >> 2; index++) {
            Sprite sprite = tileSprites[tileEntries[(index << 2) + 3]];
            int x = tileEntries[index << 2] + offsetX;
            int y = tileEntries[(index << 2) + 1] + offsetY;
            if (x > -sprite.width && x < right && y > -sprite.height + hudTop && y < bottom) {
                sprite.drawTransformed(graphics, x, y, tileEntries[(index << 2) + 2]);
            }
        }
    }

    /**
     * Takes the 1-based layer number used in the data; paint passes 1, which draws row 0.
     */
    private void drawLayerEntries(Graphics graphics, int offsetX, int offsetY, int layer) {
        layer--;
        if (layer < layerEntries.length && layerEntries[layer] != null) {
            for (int index = 0; index < layerEntries[layer].length >> 2; index++) {
                int x = layerEntries[layer][index << 2] + offsetX;
                int y = layerEntries[layer][(index << 2) + 1] + offsetY;
                Sprite sprite = entrySprites[layerEntries[layer][(index << 2) + 3]];
                if (x > -sprite.width && x < 128 && y > -sprite.height + hudTop && y < 160) {
                    sprite.drawTransformed(graphics, x, y, layerEntries[layer][(index << 2) + 2]);
                }
            }
        }
    }

    /**
     * One-time level setup, run from the loading state. Parsing comes first because it fills the
     * segment, actor and tile arrays. The alt cell grid is loaded with the alt layer selected and
     * the main grid last, so the main layer ends up selected. The collidable lists, waypoints,
     * first launch and state 2 follow.
     */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        loadDialogSprites();
        loadTileBlobs();
        loadLevel(levelIndex, this, true);
        releaseTileBlobs();
        loadSpriteSheet();
        loadLayerEntries();
        // The fixed GameMath slots below 9 are loaded here and referenced by number elsewhere:
        // sparks, ball animations, HUD icons and the level type 2 hazard. Level sprites occupy
        // slot 9 and up.
        GameMath.loadSprite(3, 131074, null, null, null);
        if (levelType == 2) {
            GameMath.loadSprite(5, 262155, null, null, null);
        }
        GameMath.loadSprite(0, 131086, null, null, null);
        GameMath.loadSprite(1, 131089, null, null, null);
        dialogRowH = GameMath.heights[1];
        GameMath.loadSprite(2, 131094, null, null, null);
        if (levelType == 2) {
            GameMath.loadSprite(6, 131095, null, null, null);
            GameMath.loadSprite(7, 131096, null, null, null);
            GameMath.loadSprite(8, 131097, null, null, null);
        }
        // Four spark slots of 5 ints and four popup slots of 4 ints, all set to -1, which means
        // free.
        sparkSlots = new int[20];
        for (int index = 0; index < 20; index++) {
            sparkSlots[index] = -1;
        }
        burstSlots = new int[16];
        for (int index = 0; index < 16; index++) {
            burstSlots[index] = -1;
        }
        digitSprites = new Sprite(131092).splitFrames(10);
        hudSprites = new Sprite(131093).splitFrames(10);
        // The HUD strip is the height of the HUD digits plus 3 pixels.
        hudTop = hudSprites[0].height + 3;
        selectLayer(true);
        // The level size in pixels comes from levelSizes, not from the file, and maxX/maxY are its
        // scaled form. For type 0, 321 by 519 gives 240 by 389.
        levelWidth = levelSizes[levelType << 1];
        levelHeight = levelSizes[(levelType << 1) + 1];
        maxX = toFixed(levelWidth, false);
        maxY = toFixed(levelHeight, false);
        viewW = 128;
        viewH = 160 - hudTop;
        // Widens the goal area to at least 177 by 200 pixels and moves it up so its bottom stays
        // one pixel above the level bottom.
        if (goalActor != null) {
            if (goalActor.width < 177) {
                goalActor.width = 177;
            }
            if (goalActor.height < 200) {
                goalActor.height = 200;
            }
            if ((goalActor.position.y >> 10) + goalActor.height > levelHeight) {
                goalActor.position.y = levelHeight - goalActor.height - 1 << 10;
            }
        }
        // actorIndexMap and updatables must exist before any trigger or actor update runs.
        actorCount = actors.length;
        buildActorLists();
        GameCanvas.loadingTick();
        player = new Player();
        resetPlayer(player);
        // loadTiles writes the working tile fields, so each grid is loaded while its own layer is
        // selected and then stored in its alt or saved fields.
        if (selectLayer(false)) {
            loadTiles(1);
            altTiles = tiles;
            altTileW = tileW;
            altTileH = tileH;
        }
        selectLayer(true);
        loadTiles(0);
        savedTiles = tiles;
        savedTileW = tileW;
        savedTileH = tileH;
        // The collidable subsets for both areas are built once, here; setState swaps them along
        // with the actor lists.
        enemies = filterEnemies(actors);
        altEnemies = filterEnemies(altActors);
        score = 0;
        lives = 2;
        needRedraw = true;
        // Tour corners in fixed point; levelWidth << 10 is the right edge.
        waypoints = new int[8];
        waypoints[0] = 0;
        waypoints[1] = 0;
        waypoints[2] = levelWidth << 10;
        waypoints[3] = 0;
        waypoints[4] = levelWidth << 10;
        waypoints[5] = levelHeight << 10;
        waypoints[6] = 0;
        waypoints[7] = levelHeight << 10;
        waypointIndex = 0;
        boundsX = 0;
        boundsY = 0;
        updateActors();
        moveCamera(true);
        dialogOwner = null;
        // dialogOwner is cleared first because startDialog does nothing while an owner is set.
        startDialog(player);
        setState(2);
        GameCanvas.loadingDone();
    }

    /**
     * Rebuilds actorIndexMap and updatables from the first actorCount actors and stores each
     * actor's own index. Ids must be below 150. Enemies of types 7, 10, 11, 27 and 30 are always
     * updated and type 22 never is. Other enemies are updated only when one of their animations
     * has more than one frame. Logic actors of type 104, and of type 101 with a positive
     * countdown, are updated too.
     */
    private void buildActorLists() {
        int[] indexById = new int[150];
        short maxId = 0;
        Vector vector = new Vector<>();
        for (int index = 0; index < actorCount; index++) {
            // On slow devices the loading indicator ticks at every tenth actor.
            if (GameCanvas.slowDevice && index % 10 == 0) {
                GameCanvas.loadingTick();
            }
            if (actors[index].id > -1) {
                indexById[actors[index].id] = index;
                if (maxId < actors[index].id) {
                    maxId = actors[index].id;
                }
            }
            actors[index].index = (short) index;
            if (actors[index].type < 100) {
                switch (actors[index].type) {
                    case 7:
                    case 10:
                    case 11:
                    case 27:
                    case 30:
                        vector.addElement(actors[index]);
                        break;
                    case 22:
                        break;
                    default:
                        {
                            Enemy enemy;
                            if ((enemy = (Enemy) actors[index]).spriteId > -1) {
                                int animated = 0;
                                for (int anim = 0; anim < GameMath.animationCount(enemy.spriteId); anim++) {
                                    if (GameMath.animations[enemy.spriteId][anim][0] > 1) {
                                        animated = 1;
                                        break;
                                    }
                                }
                                if (animated != 0) {
                                    vector.addElement(actors[index]);
                                }
                            }
                            break;
                        }
                }
            } else if (actors[index].type == 104 || actors[index].type == 101 && actors[index].countdown > 0) {
                vector.addElement(actors[index]);
            }
        }
        updatables = new Actor[vector.size()];
        vector.copyInto(updatables);
        // The map is trimmed to maxId + 1 entries, and unused ids keep index 0. Example: ids 3 and
        // 7 at indices 0 and 1 give a map of length 8 with map[7] = 1.
        if (maxId < indexById.length) {
            actorIndexMap = new int[maxId + 1];
            System.arraycopy(indexById, 0, actorIndexMap, 0, actorIndexMap.length);
            return;
        }
        actorIndexMap = indexById;
    }

    /**
     * Points the working collision, path and cell-grid fields at the main set or the alt set. A
     * request for the alt set returns false and changes nothing when the level had no layer -2
     * block.
     */
    private boolean selectLayer(boolean main) {
        if (main) {
            segmentRanges = savedRanges;
            segmentParams = savedParams;
            segmentData = savedSegmentData;
            segmentVerts = savedVerts;
            segmentFlags = savedSegmentFlags;
            pathPoints = savedPathPoints;
            pathTangents = savedPathTangents;
            pathSegments = savedPathSegments;
            pathIds = savedPathIds;
            leftPathMask = savedLeftMask;
            rightPathMask = savedRightMask;
            tiles = savedTiles;
            tileW = savedTileW;
            tileH = savedTileH;
        } else {
            if (altVerts == null) {
                return false;
            }
            segmentRanges = altRanges;
            segmentParams = altParams;
            segmentData = altSegmentData;
            segmentVerts = altVerts;
            segmentFlags = altSegmentFlags;
            pathPoints = altPathPoints;
            pathTangents = altPathTangents;
            pathSegments = altPathSegments;
            pathIds = altPathIds;
            leftPathMask = altLeftMask;
            rightPathMask = altRightMask;
            tiles = altTiles;
            tileW = altTileW;
            tileH = altTileH;
        }
        return true;
    }

    /**
     * Parses one collision layer. The header gives the layer id, segment count, path count and
     * swinging-segment count. Each path is a kind byte with kind-specific parameters, then a point
     * count, a start point and count - 1 further points. Each consecutive pair of points becomes
     * one segment that shares its end with the next segment's start. Layer 0 is stored as the main
     * set and -2 as the alt set.
     */
    private void readLayer(DataInputStream stream) throws IOException {
        byte layerId = stream.readByte();
        short segmentCount = stream.readShort();
        short pathCount = stream.readShort();
        byte movingCount = stream.readByte();
        segmentRanges = new int[pathCount << 1];
        segmentParams = new int[pathCount][];
        segmentData = new short[segmentCount << 2];
        segmentVerts = new Vec2[segmentCount];
        segmentFlags = new short[segmentCount];
        pathPoints = new Vec2[movingCount][];
        pathTangents = new Vec2[movingCount][][];
        pathSegments = new int[movingCount];
        pathIds = new byte[movingCount];
        int segment = 0;
        int moving = 0;
        leftPathMask = 0;
        rightPathMask = 0;
        for (int path = 0; path < pathCount; path++) {
            byte kind = stream.readByte();
            short segmentFlag = 0;
            byte swing = 0;
            // A negative kind has no parameters and gets flag 0. Kind 1 marks deadly segments,
            // kind 2 swinging ones with a swing angle and a linked actor id, and the other kinds
            // map to the bits described at segmentFlags.
            if (kind > -1) {
                switch (kind) {
                    case 1:
                        segmentFlag = 2;
                        break;
                    case 2:
                        swing = stream.readByte();
                        pathIds[moving] = (byte) stream.readShort();
                        segmentFlag = 4;
                        break;
                    case 3:
                        segmentFlag = 8;
                        segmentParams[path] = new int[]{stream.readShort()};
                        break;
                    case 4:
                        segmentFlag |= 1;
                        segmentParams[path] = new int[]{kind};
                        break;
                    case 5:
                        segmentFlag = 16;
                        break;
                    case 6:
                        segmentFlag = 32;
                        segmentFlag |= 1;
                        segmentParams[path] = new int[]{kind};
                        break;
                    case 7:
                        segmentFlag = 64;
                        segmentParams[path] = new int[3];
                        segmentParams[path][0] = kind;
                        segmentParams[path][2] = stream.readByte();
                        segmentParams[path][1] = stream.readShort();
                        break;
                    // Kind 10 falls through: it keeps bit 1024 and adds the path and ramp bits
                    // that kinds 8 and 11 get. Kind 11 also adds 2048.
                    case 10:
                        segmentFlag = 1024;
                    case 8:
                    case 11:
                        {
                            segmentFlag = (short) (segmentFlag | 1 | 0x100);
                            if (kind == 11) {
                                segmentFlag |= 0x800;
                            }
                            segmentParams[path] = new int[]{kind};
                            break;
                        }
                    case 9:
                        segmentFlag = 512;
                        segmentParams[path] = new int[2];
                        segmentParams[path][0] = stream.readShort();
                        segmentParams[path][1] = stream.readByte();
                        break;
                    default:
                        segmentParams[path] = null;
                        break;
                }
            }
            // The point count is read unsigned, so a path can have up to 255 points.
            int pointCount = stream.readByte() & 0xff;
            // First data offset of this path; the last offset is stored after its points. Example:
            // a 3-point path starting at segment 5 spans offsets 20 to 27.
            segmentRanges[path << 1] = segment << 2;
            short startX = stream.readShort();
            short startY = stream.readShort();
            for (int point = 1; point < pointCount; point++) {
                if (segment % 10 == 0) {
                    GameCanvas.loadingTick();
                }
                segmentData[segment << 2] = startX;
                segmentData[(segment << 2) + 1] = startY;
                segmentData[(segment << 2) + 2] = stream.readShort();
                segmentData[(segment << 2) + 3] = stream.readShort();
                // The direction runs from the end point back to the start, in fixed point, before
                // it is normalized and rotated.
                segmentVerts[segment] = new Vec2(startX - segmentData[(segment << 2) + 2] << 10, startY - segmentData[(segment << 2) + 3] << 10);
                segmentVerts[segment].assign(GameMath.normalize(segmentVerts[segment]));
                // Rotate the direction by 90 degrees to get the segment normal
                int directionX = segmentVerts[segment].x;
                segmentVerts[segment].x = -segmentVerts[segment].y;
                segmentVerts[segment].y = directionX;
                segmentFlags[segment] = segmentFlag;
                // Launch segments (flag 16) and swinging segments (flag 4) get extra geometry.
                if ((segmentFlag & 0x10) != 0 || (segmentFlag & 4) != 0) {
                    int x1 = startX << 10;
                    int y1 = startY << 10;
                    int x2 = segmentData[(segment << 2) + 2] << 10;
                    int y2 = segmentData[(segment << 2) + 3] << 10;
                    int normalX = segmentVerts[segment].x;
                    int normalY = segmentVerts[segment].y;
                    // A launch segment in the main layer sets dialogPoints and dialogAnchor; a
                    // launch segment in any other layer is ignored.
                    if (layerId == 0 && (segmentFlag & 0x10) != 0) {
                        dialogPoints[0] = x1;
                        dialogPoints[1] = y1;
                        dialogPoints[2] = x2;
                        dialogPoints[3] = y2;
                        dialogAnchor = new Vec2(-normalY, normalX);
                        new Vec2(x2 - x1, y2 - y1);
                    } else if ((segmentFlag & 4) != 0) {
                        // Swinging segment. Step 0 is the authored end point. Steps 1 to 4 place
                        // the end at the segment's length from its first point, at angles of
                        // baseAngle - 90 plus k times swing/5. The division is an integer one, so
                        // a swing of 42 gives 8-degree steps.
                        pathSegments[moving] = segment << 2;
                        int baseAngle = GameMath.angleBetween(x1, y1, x2, y2);
                        int length = GameMath.sqrt(GameMath.dot(x2 - x1, y2 - y1, x2 - x1, y2 - y1));
                        pathPoints[moving] = new Vec2[5];
                        pathTangents[moving] = new Vec2[5][5];
                        int angleStep = swing / 5;
                        for (int stepIndex = 0; stepIndex < 5; stepIndex++) {
                            if (stepIndex > 0) {
                                int cos = GameMath.cos(angleStep * stepIndex + baseAngle - 90);
                                int sin = GameMath.sin(angleStep * stepIndex + baseAngle - 90);
                                pathPoints[moving][stepIndex] = new Vec2(GameMath.mulFrac(length, cos), GameMath.mulFrac(length, sin));
                                pathTangents[moving][stepIndex][2] = new Vec2(-sin, cos);
                                pathPoints[moving][stepIndex].x += x1;
                                pathPoints[moving][stepIndex].y += y1;
                            } else {
                                pathPoints[moving][stepIndex] = new Vec2(x2, y2);
                                pathTangents[moving][stepIndex][2] = new Vec2(segmentVerts[segment]);
                            }
                            // Each position gets five normals. Index 2 is the face normal, and the
                            // others are turned by -20, -7, 7 and 20 degrees, mirrored when the
                            // swing is positive.
                            int normalAngle = GameMath.angle(pathTangents[moving][stepIndex][2].x << 2, pathTangents[moving][stepIndex][2].y << 2) - 90;
                            for (int tangent = 0; tangent < pathTangents[moving][stepIndex].length; tangent++) {
                                int offset = 0;
                                switch (tangent) {
                                    case 0:
                                        offset = -20;
                                        break;
                                    case 1:
                                        offset = -7;
                                        break;
                                    case 2:
                                        continue;
                                    case 3:
                                        offset = 7;
                                        break;
                                    case 4:
                                        offset = 20;
                                        break;
                                    default:
                                        break;
                                }
                                if (swing > 0) {
                                    offset = -offset;
                                }
                                int tangentAngle = normalAngle + offset;
                                pathTangents[moving][stepIndex][tangent] = new Vec2(GameMath.mulFrac(1024, GameMath.cos(tangentAngle)), GameMath.mulFrac(1024, GameMath.sin(tangentAngle)));
                            }
                        }
                        // A negative swing puts the segment in the left group; a zero or positive
                        // swing puts it in the right group.
                        if (swing < 0) {
                            leftPathMask |= 1 << moving;
                        } else {
                            rightPathMask |= 1 << moving;
                        }
                        moving++;
                    }
                }
                startX = segmentData[(segment << 2) + 2];
                startY = segmentData[(segment << 2) + 3];
                segment++;
            }
            segmentRanges[(path << 1) + 1] = (segment - 1 << 2) + 3;
        }
        // Any other layer id leaves its data only in the working fields.
        if (layerId == 0) {
            savedLeftMask = leftPathMask;
            savedRightMask = rightPathMask;
            savedRanges = segmentRanges;
            savedParams = segmentParams;
            savedSegmentData = segmentData;
            savedVerts = segmentVerts;
            savedSegmentFlags = segmentFlags;
            savedPathPoints = pathPoints;
            savedPathTangents = pathTangents;
            savedPathSegments = pathSegments;
            savedPathIds = pathIds;
            return;
        }
        if (layerId == -2) {
            altLeftMask = leftPathMask;
            altRightMask = rightPathMask;
            altRanges = segmentRanges;
            altParams = segmentParams;
            altSegmentData = segmentData;
            altVerts = segmentVerts;
            altSegmentFlags = segmentFlags;
            altPathPoints = pathPoints;
            altPathTangents = pathTangents;
            altPathSegments = pathSegments;
            altPathIds = pathIds;
        }
    }

    /**
     * Parses one actor block. The header gives the mode (0 adds a 16-bit id to each record), the
     * count and the target layer. Records of type 200 and up are static sprite records, 100 to 199
     * are logic actors, and below 100 are enemies placed at their fixed-point pixel position.
     * Sprite records go to spriteLayers; actors are appended to actors, altActors (-2) or
     * auxActors (-3), and in mode 0 also to actorLayers with their sprite ids resolved.
     */
    private void readActors(DataInputStream stream) throws Exception {
        byte mode = stream.readByte();
        byte count = stream.readByte();
        byte layer = stream.readByte();
        int hasSprites = 0;
        Actor[] created = null;
        short[] spriteData = null;
        for (int index = 0; index < count; index++) {
            if (index % 10 == 0) {
                GameCanvas.loadingTick();
            }
            int type = stream.readShort();
            int x = stream.readShort();
            int y = stream.readShort();
            short id = -1;
            if (mode == 0) {
                id = stream.readShort();
            }
            // Types above 350 keep only their last two digits, so 412 becomes 12.
            if (type > 350) {
                type -= type / 100 * 100;
            }
            Enemy enemy = null;
            Actor actor = null;
            if (type >= 200) {
                hasSprites = 1;
                if (spriteData == null) {
                    spriteData = new short[count * 5];
                }
                short sprite;
                // For sprite records the id field holds the sprite index. A sprite without
                // animations is stored as -1, and drawLayerSprites skips it.
                if (GameMath.animationCount(sprite = (short) actorTypeMap[id]) == 0) {
                    spriteData[index * 5] = -1;
                } else {
                    spriteData[index * 5] = sprite;
                }
                // Type 220 is nudged 5 pixels left and 1 pixel down.
                if (type == 220) {
                    x -= 5;
                    y++;
                }
                spriteData[index * 5 + 1] = (short) x;
                spriteData[index * 5 + 2] = (short) y;
                if (spriteData[index * 5] != -1) {
                    spriteData[index * 5 + 3] = GameMath.widths[spriteData[index * 5]];
                    spriteData[index * 5 + 4] = GameMath.heights[spriteData[index * 5]];
                }
            } else {
                if (type >= 100) {
                    if (created == null) {
                        created = new Actor[count];
                    }
                    actor = created[index] = new Actor(type);
                } else {
                    if (created == null) {
                        created = new Actor[count];
                    }
                    x <<= 10;
                    y <<= 10;
                    enemy = new Enemy(type, x, y, id, layer != -2 ? layer : (byte) 0);
                    created[index] = enemy;
                }
                // The labeled breaks share trailing field reads. break triggerFields continues
                // with points, id, visibility, target and action, plus an angle for types 7 and
                // 27. break visibilityFields continues with id and visibility, plus a target for
                // type 22. A plain break continues with subtype, id and visibility, and break
                // fieldsRead skips them all. A visibility byte other than 1 hides the actor.
                fieldsRead: {
                    triggerFields: {
                        visibilityFields: {
                            switch (type) {
                                case 0:
                                case 8:
                                case 9:
                                    enemy.bounce = stream.readInt();
                                    break triggerFields;
                                case 1:
                                case 2:
                                case 6:
                                    enemy.bounce = stream.readInt();
                                    enemy.points = stream.readShort();
                                    enemy.id = stream.readShort();
                                    if (stream.readByte() != 1) {
                                        ((Actor) enemy).hidden = true;
                                    }
                                    break fieldsRead;
                                case 3:
                                case 4:
                                case 22:
                                    break visibilityFields;
                                case 5:
                                case 7:
                                case 25:
                                case 26:
                                case 27:
                                    break triggerFields;
                                case 10:
                                case 11:
                                    if (stream.readByte() != 1) {
                                        ((Actor) enemy).hidden = true;
                                    }
                                    enemy.points = stream.readShort();
                                    enemy.id = stream.readShort();
                                    enemy.targetId = stream.readShort();
                                    enemy.targetAction = stream.readByte();
                                    break fieldsRead;
                                case 12:
                                case 13:
                                case 14:
                                    break;
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    enemy.phase = 0;
                                    enemy.id = stream.readShort();
                                    enemy.targetId = stream.readShort();
                                    enemy.targetAction = stream.readByte();
                                    break fieldsRead;
                                case 20:
                                    enemy.points = 5000;
                                    enemy.id = stream.readShort();
                                    if (stream.readByte() != 1) {
                                        ((Actor) enemy).hidden = true;
                                    }
                                    enemy.targetId = stream.readShort();
                                    enemy.targetAction = stream.readByte();
                                    break fieldsRead;
                                case 21:
                                    enemy.blocked = false;
                                    break visibilityFields;
                                case 23:
                                case 24:
                                    enemy.subtype = stream.readByte();
                                    if (type == 23) {
                                        enemy.id = stream.readShort();
                                    }
                                    break fieldsRead;
                                case 28:
                                    if (stream.readByte() != 1) {
                                        ((Actor) enemy).hidden = true;
                                    }
                                    enemy.id = stream.readShort();
                                    enemy.targetId = stream.readShort();
                                    enemy.targetAction = stream.readByte();
                                    break fieldsRead;
                                // Type 29: the first such record fills flagActors[0], and every
                                // later one overwrites flagActors[1].
                                case 29:
                                    if (flagActors == null) {
                                        flagActors = new Enemy[2];
                                    }
                                    if (flagActors[0] == null) {
                                        flagActors[0] = enemy;
                                        break;
                                    }
                                    flagActors[1] = enemy;
                                    break;
                                case 30:
                                    enemy.points = stream.readShort();
                                    enemy.bounce = 1228;
                                    enemy.targetId = stream.readShort();
                                    enemy.targetAction = stream.readByte();
                                    break fieldsRead;
                                case 100:
                                    actor.maxCount = stream.readByte();
                                    actor.initialCount = actor.count = stream.readByte();
                                    actor.id = stream.readShort();
                                    actor.targetId = stream.readShort();
                                    actor.targetAction = stream.readByte();
                                    actor.param = stream.readShort();
                                    break fieldsRead;
                                // Type 108 is read as a type-101 relay with a countdown. A plain
                                // 101 gets countdown -1, so triggers pass straight through it.
                                case 101:
                                case 108:
                                    {
                                        if (type == 108) {
                                            actor.countdown = stream.readByte();
                                            actor.type = 101;
                                        } else {
                                            actor.countdown = -1;
                                        }
                                        actor.timer = -1;
                                        if (stream.readByte() != 1) {
                                            actor.hidden = true;
                                        }
                                        actor.id = stream.readShort();
                                        byte targetCount;
                                        if ((targetCount = stream.readByte()) > 0) {
                                            actor.targets = new short[targetCount];
                                            for (int target = 0; target < targetCount; target++) {
                                                actor.targets[target] = stream.readShort();
                                            }
                                        }
                                        actor.count = 0;
                                        break fieldsRead;
                                    }
                                case 104:
                                    actor.id = stream.readShort();
                                    if (stream.readByte() != 1) {
                                        actor.hidden = true;
                                    }
                                    actor.period = stream.readShort();
                                    actor.targetId = stream.readShort();
                                    actor.targetAction = stream.readByte();
                                    actor.countdown = -1;
                                    break fieldsRead;
                                case 105:
                                    actor.maxCount = 127;
                                    actor.initialCount = actor.count = stream.readByte();
                                    actor.id = stream.readShort();
                                    actor.targetId = stream.readShort();
                                    actor.targetAction = stream.readByte();
                                    actor.param = stream.readShort();
                                    break fieldsRead;
                                case 106:
                                    actor.id = stream.readShort();
                                    actor.targetId = stream.readShort();
                                    actor.targetAction = stream.readByte();
                                    actor.param = stream.readShort();
                                    break fieldsRead;
                                // Type 107 is a selector with three arrays of choices: target,
                                // action and parameter. The loops read maxCount entries each, so
                                // each stored length must be at least maxCount.
                                case 107:
                                    actor.id = stream.readShort();
                                    actor.maxCount = stream.readByte();
                                    actor.count = 0;
                                    actor.initialCount = 0;
                                    actor.targets = new short[stream.readByte()];
                                    for (int choice = 0; choice < actor.maxCount; choice++) {
                                        actor.targets[choice] = stream.readShort();
                                    }
                                    actor.actions = new short[stream.readByte()];
                                    for (int choice = 0; choice < actor.maxCount; choice++) {
                                        actor.actions[choice] = stream.readShort();
                                    }
                                    actor.params = new short[stream.readByte()];
                                    for (int choice = 0; choice < actor.maxCount; choice++) {
                                        actor.params[choice] = stream.readShort();
                                    }
                                    break fieldsRead;
                                // Type 109 also builds goalActor from its size, target and
                                // countdown.
                                case 109:
                                    goalActor = new Enemy(type, x << 10, y << 10, (short) -1, (byte) 0);
                                    goalActor.width = stream.readShort();
                                    goalActor.height = stream.readShort();
                                    goalActor.targetId = stream.readShort();
                                    goalActor.countdown = stream.readShort();
                                    break fieldsRead;
                                // Type 110 replaces the placeholder Actor with an Enemy that holds
                                // an id and an angle; state 8 reads that angle from the start
                                // actor.
                                case 110:
                                    (enemy = new Enemy(type, x << 10, y << 10, (short) -1, (byte) 0)).id = stream.readShort();
                                    enemy.angle = stream.readShort();
                                    created[index] = enemy;
                                    break fieldsRead;
                                default:
                                    break fieldsRead;
                            }
                            enemy.subtype = stream.readByte();
                            enemy.id = stream.readShort();
                            if (stream.readByte() != 1) {
                                ((Actor) enemy).hidden = true;
                            }
                            break fieldsRead;
                        }
                        enemy.id = stream.readShort();
                        if (stream.readByte() != 1) {
                            ((Actor) enemy).hidden = true;
                        }
                        if (type == 22) {
                            enemy.targetId = stream.readShort();
                            // In level type 0, a type-22 record with a non-zero id sets the goal
                            // id that cancelChase resets.
                            if (levelType == 0 && enemy.id != 0) {
                                goalActorIndex = enemy.id;
                            } else {
                                goalActorIndex = -1;
                            }
                        }
                        break fieldsRead;
                    }
                    enemy.points = stream.readShort();
                    enemy.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        ((Actor) enemy).hidden = true;
                    }
                    enemy.targetId = stream.readShort();
                    enemy.targetAction = stream.readByte();
                    if (type == 27 || type == 7) {
                        enemy.angle = stream.readShort();
                    }
                }
                if (actor != null) {
                    actor.targetAction = (byte) (0xff & actor.targetAction);
                } else {
                    enemy.targetAction = (byte) (0xff & enemy.targetAction);
                }
            }
        }
        // Sprite records: layer -3 replaces altSpriteLayers[1], layer -1 goes to layer 0, the
        // layer array grows as needed, and new records are appended after any earlier block on the
        // same layer.
        if (hasSprites != 0) {
            if (layer == -3) {
                altSpriteLayers[1] = spriteData;
                return;
            }
            if (layer == -1) {
                layer = 0;
            }
            if (layer > this.spriteLayers.length - 1) {
                short[][] oldLayers = this.spriteLayers;
                this.spriteLayers = new short[layer + 1][];
                for (int index = 0; index < oldLayers.length; index++) {
                    this.spriteLayers[index] = oldLayers[index];
                }
            }
            if (this.spriteLayers[layer] == null) {
                this.spriteLayers[layer] = spriteData;
                return;
            }
            short[] previous = this.spriteLayers[layer];
            int length = this.spriteLayers[layer].length;
            this.spriteLayers[layer] = new short[length + count * 5];
            System.arraycopy(previous, 0, this.spriteLayers[layer], 0, length);
            System.arraycopy(spriteData, 0, this.spriteLayers[layer], length, count * 5);
            return;
        }
        // Actor records are appended to the list selected by the layer: 0 and up the main actors,
        // -2 the alt actors and -3 the aux actors. start is the first new index.
        byte added = count;
        int start = 0;
        Actor[] target = null;
        if (layer > -1) {
            if (this.actors == null) {
                this.actors = created;
            } else {
                Actor[] previous = this.actors;
                start = this.actors.length;
                this.actors = new Actor[start + added];
                System.arraycopy(previous, 0, this.actors, 0, start);
                System.arraycopy(created, 0, this.actors, start, added);
            }
            target = this.actors;
        } else if (layer == -2) {
            if (this.altActors == null) {
                this.altActors = created;
            } else {
                Actor[] previous = this.altActors;
                start = this.altActors.length;
                this.altActors = new Actor[start + added];
                System.arraycopy(previous, 0, this.altActors, 0, start);
                System.arraycopy(created, 0, this.altActors, start, added);
            }
            target = this.altActors;
        } else if (layer == -3) {
            if (this.auxActors == null) {
                this.auxActors = created;
            } else {
                Actor[] previous = this.auxActors;
                start = this.auxActors.length;
                this.auxActors = new Actor[start + added];
                System.arraycopy(previous, 0, this.auxActors, 0, start);
                System.arraycopy(created, 0, this.auxActors, start, added);
            }
            target = this.auxActors;
        }
        // Mode 1 blocks end here, without a draw layer and without resolved sprite ids.
        if (mode == 1) {
            return;
        }
        // The outer layer array, and each layer it grows, are rebuilt as Enemy arrays.
        if (layer > this.actorLayers.length - 1) {
            Actor[][] oldLayers = this.actorLayers;
            this.actorLayers = new Enemy[layer + 1][];
            for (int index = 0; index < oldLayers.length; index++) {
                this.actorLayers[index] = (Enemy[]) oldLayers[index];
            }
        }
        if (layer > -1) {
            if (this.actorLayers[layer] == null) {
                this.actorLayers[layer] = created;
            } else {
                Actor[] previous = this.actorLayers[layer];
                int length = this.actorLayers[layer].length;
                this.actorLayers[layer] = new Enemy[length + added];
                System.arraycopy(previous, 0, this.actorLayers[layer], 0, length);
                System.arraycopy(created, 0, this.actorLayers[layer], length, added);
            }
        }
        // Resolves each new actor's sprite index to its GameMath slot and caches its size. Sprites
        // without animations get frame -1 and sprite -1, so drawActors uses drawStatic for them.
        for (int index = start; index < start + added; index++) {
            Enemy enemy;
            (enemy = (Enemy) target[index]).spriteId = (short) actorTypeMap[enemy.spriteId];
            enemy.spriteWidth = GameMath.widths[enemy.spriteId];
            enemy.spriteHeight = GameMath.heights[enemy.spriteId];
            if (GameMath.animationCount(enemy.spriteId) == 0) {
                enemy.frame = -1;
                enemy.spriteId = -1;
            } else {
                enemy.resetAnimation();
            }
        }
    }

    /**
     * Parses a tile grid: columns, rows, scaled origin, sprite index, then one byte per cell.
     * Cells outside the tile set's frame range become -1, which means empty. Only the first record
     * reaches the tiles_ fields.
     */
    private void readTileData(DataInputStream stream) throws IOException {
        byte width = stream.readByte();
        byte rows = stream.readByte();
        short x = (short) toFixed(stream.readShort(), false);
        short y = (short) toFixed(stream.readShort(), false);
        byte spriteIndex = stream.readByte();
        byte[] grid = new byte[width * rows];
        byte tileSet = (byte) actorTypeMap[spriteIndex];
        int frameCount = GameMath.frames[tileSet].length;
        for (int index = 0; index < grid.length; index++) {
            grid[index] = stream.readByte();
            if (grid[index] < -1 || grid[index] >= frameCount) {
                grid[index] = -1;
            }
        }
        switch (tileRecordCount) {
            case 0:
                tiles_width = width;
                tiles_x = x;
                tiles_y = y;
                tiles_type = tileSet;
                tiles_data = grid;
                break;
            default:
                break;
        }
        tileRecordCount++;
    }

    /**
     * Clears the static slots and sprite bases shared by all LevelScreen instances; load allocates
     * the slots again.
     */
    public static void resetStatics() {
        spriteBase = 0;
        slotBase = 0;
        sparkSlots = null;
        burstSlots = null;
    }

    /**
     * Finds the first GameMath slot from slotBase with width -1, searching as many slots as the
     * level has sprite types, and returns -1 when there is none. It needs actorTypeMap, which
     * loadLevel nulls at the end of a successful parse.
     */
    public static int findFreeSlot() {
        int slot;
        int end = (slot = slotBase) + countActorTypes();
        for (; slot < end; slot++) {
            if (GameMath.widths[slot] == -1) {
                return slot;
            }
        }
        return -1;
    }

    private static int countActorTypes() {
        return actorTypeMap.length;
    }

    /**
     * Parses a level resource. The header has two skipped shorts, then the sprite type table (an
     * index byte and a name for each type), which is registered in GameMath from slot 9 up. Then
     * come a skipped short, the block count and a list of skipped bytes. Each block starts with a
     * tag byte: 1 tile grid, 3 actors, 4 collision layer; any other tag is passed over with only
     * the tag byte read. An exception ends parsing, keeping what was read so far.
     */
    private static void loadLevel(int resourceId, LevelScreen screen, boolean full) {
        try {
            byte[] data = GameCanvas.loadResource(resourceId);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream stream;
            (stream = new DataInputStream(input)).readShort();
            stream.readShort();
            byte typeCount = stream.readByte();
            spriteBase = 9;
            slotBase = 9;
            GameMath.allocateSlots(typeCount + spriteBase);
            String[] names = new String[typeCount];
            int[] indices = new int[typeCount];
            actorTypeMap = new int[typeCount];
            for (int index = 0; index < typeCount; index++) {
                indices[index] = stream.readByte();
                names[index] = stream.readUTF();
                // Example: the entry at position 0 with index 3 sets actorTypeMap[3] = 9.
                actorTypeMap[indices[index]] = index + slotBase;
            }
            GameMath.registerSprites(actorTypeMap, indices, names);
            stream.readShort();
            byte blockCount = stream.readByte();
            byte extraCount = stream.readByte();
            for (int index = 0; index < extraCount; index++) {
                stream.readByte();
            }
            while (true) {
                // The count is tested before it is decremented, so a blockCount of 3 reads three
                // blocks.
                byte remaining = blockCount;
                blockCount--;
                if (remaining <= 0) {
                    break;
                }
                switch (stream.readByte()) {
                    case 1:
                        screen.readTileData(stream);
                        continue;
                    case 3:
                        screen.readActors(stream);
                        continue;
                    case 4:
                        screen.readLayer(stream);
                        continue;
                    default:
                        continue;
                }
            }
            actorTypeMap = null;
        } catch (Exception e) {
        }
    }

    /**
     * Puts the ball back into an active, motionless, normal-mode state on layer 0 at the origin.
     */
    private static void resetPlayer(Player ball) {
        ball.position.set(0, 0);
        ball.prevPosition.set(0, 0);
        ball.acceleration.set(0, 0);
        ball.velocity.set(0, 0);
        ball.active = true;
        ball.setMode((short) 0);
        ((Enemy) ball).layer = 0;
        ball.setAnimation(0, 0);
    }

    /**
     * Starts the launch sequence for the ball unless one is already running. The ball sits
     * motionless at the launch segment's second point, in mode 1 with power 50.
     */
    private void startDialog(Player ball) {
        if (this.dialogOwner != null) {
            return;
        }
        ball.position.set(dialogPoints[2], dialogPoints[3]);
        ball.acceleration.set(0, 0);
        ball.velocity.set(0, 0);
        ball.setMode((short) 1);
        ball.power = 50;
        ball.launchPhase = 0;
        ball.visible = true;
        this.dialogOwner = ball;
        timer = 0;
    }

    /**
     * Draws the enemies of one layer, skipping logic actors, hidden enemies and enemies outside
     * the playfield. A type-30 enemy in state 1 gets the marker sprite centered over it.
     */
    private void drawActors(Graphics graphics, int offsetX, int offsetY, int layer) {
        if (layer < actorLayers.length && actorLayers[layer] != null) {
            Actor[] layerActors = actorLayers[layer];
            for (int index = 0; index < layerActors.length; index++) {
                if (layerActors[index] != null && layerActors[index].type < 100) {
                    Enemy enemy;
                    int x = ((Enemy) (enemy = (Enemy) layerActors[index])).drawPos.x + offsetX;
                    int y = enemy.drawPos.y + offsetY;
                    if (!((Actor) enemy).hidden && x > -enemy.spriteWidth && x < 128 && y > -enemy.spriteHeight + hudTop && y < 160) {
                        if (enemy.spriteId > -1 && enemy.frame > -1) {
                            enemy.draw(graphics, offsetX, offsetY);
                        } else {
                            enemy.drawStatic(graphics, offsetX, offsetY);
                        }
                        if (enemy.type == 30 && enemy.state == 1) {
                            markerSprite.draw(graphics, enemy.drawPos.x + (enemy.spriteWidth - markerSprite.width >> 1) + offsetX,
                                    enemy.drawPos.y + (enemy.spriteHeight - markerSprite.height >> 1) + offsetY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks 5-short records with the index stepped by hand. A sprite of -1 skips the remaining
     * four shorts. Otherwise x and y are scaled with toFixed, while the stored width and height
     * are used unscaled for culling.
     */
    private void drawLayerSprites(Graphics graphics, int offsetX, int offsetY, int layer) {
        if (spriteLayers[layer] != null) {
            // Records of 5 shorts: sprite, x, y, width, height
            short[] records = spriteLayers[layer];
            for (int index = 0; index < records.length; index++) {
                short sprite;
                if ((sprite = records[index++]) == -1) {
                    index += 3;
                } else {
                    int x = toFixed(records[index++], false) + offsetX;
                    int y = toFixed(records[index++], false) + offsetY;
                    short width = records[index++];
                    short height = records[index];
                    if (x > -width && x < 128 && y > -height + hudTop && y < 160) {
                        GameMath.drawSprite(graphics, sprite, 0, x, y);
                    }
                }
            }
        }
    }

    /**
     * The ball is drawn only on its own layer, and only when it is active and visible or in mode
     * 1.
     */
    private void drawPlayer(Graphics graphics, int offsetX, int offsetY, int layer) {
        if (((Enemy) player).layer != layer) {
            return;
        }
        if (player.active && player.visible || player.mode == 1) {
            drawBall(graphics, player, toFixed(player.position.x >> 10, false) + offsetX, toFixed(player.position.y >> 10, false) + offsetY, true);
        }
    }

    /**
     * Draws the ball centered on x, y, with an optional shadow drawn first. In mode 1 the shadow
     * is three quarters as tall and moved down by half of slot 1's packed height (7448 >> 9 = 14);
     * otherwise it sits 3 pixels low.
     */
    private static void drawBall(Graphics graphics, Player ball, int x, int y, boolean withShadow) {
        int spriteX = -(ball.spriteWidth >> 1);
        int spriteY = -(ball.spriteHeight >> 1);
        if (withShadow) {
            Palette.setColor(graphics, 3355443);
            int radius = Player.shadowSize >> 1;
            if (ball.mode == 1) {
                graphics.fillArc(x - radius, y - radius + (spriteSizes[1] >> 9), Player.shadowSize, Player.shadowSize - (Player.shadowSize >> 2), 0, 360);
            } else {
                graphics.fillArc(x - radius, y - radius + 3, Player.shadowSize, Player.shadowSize, 0, 360);
            }
        }
        GameMath.drawFrame(graphics, ball.spriteId, ball.frame, x + spriteX, y + spriteY);
    }

    /**
     * The lives and score strip is repainted only when needRedraw is set. The message and the
     * timed-area clock are drawn on every paint.
     */
    private void drawHud(Graphics graphics) {
        if (needRedraw) {
            graphics.setClip(0, 0, 128, hudTop);
            Palette.setColor(graphics, 0);
            graphics.fillRect(0, 0, 128, hudTop);
            short iconHeight = GameMath.heights[0];
            int iconWidth = GameMath.widths[0];
            // With more than two lives, the icons are squeezed to span the width of two: 10-pixel
            // icons with 4 lives sit 5 pixels apart.
            if (lives > 2) {
                iconWidth = 2 * iconWidth / lives;
            }
            for (int life = 0; life < lives; life++) {
                GameMath.drawIcon(graphics, 0, 0, 1 + life * iconWidth, hudTop - iconHeight >> 1);
            }
            // The score is right-aligned against x 127.
            drawNumber(graphics, hudSprites, score, 127, hudTop - hudSprites[0].height >> 1);
            needRedraw = false;
        }
        if (messageLines != null) {
            graphics.setClip(0, hudTop, 128, 160);
            if (GameCanvas.currentFont != 1) {
                GameCanvas.setFont(1);
            }
            // Message lines are centered vertically around y 120.
            int top = 120 - (GameCanvas.fontHeight * messageLines.length >> 1);
            for (int line = 0; line < messageLines.length; line++) {
                GameCanvas.drawString(graphics, messageLines[line], 64, top + GameCanvas.fontHeight * line, 17);
            }
        }
        // The clock has three nested outlines. Each outline path returns to its start point, so
        // between passes only x (one pixel right) and the corner (one smaller) change. The last
        // pass also fills the inside.
        if (chaseMode) {
            graphics.setClip(0, hudTop, 128, 160);
            int digitsWidth = hudSprites[0].width << 1;
            short digitHeight = hudSprites[0].height;
            int x = GameCanvas.hudOnLeft ? 2 : 128 - digitsWidth - 10;
            int y = 160 - digitHeight - 7;
            int corner = 4;
            // Three nested octagon outlines around the clock
            for (int pass = 0; pass < 3; pass++) {
                switch (pass) {
                    case 0:
                        Palette.setColor(graphics, 10383140);
                        break;
                    case 1:
                        Palette.setColor(graphics, 15779840);
                        break;
                    case 2:
                        Palette.setColor(graphics, 0);
                        graphics.fillRect(x + 1, y - 1, digitsWidth + 3, digitHeight + 3);
                        Palette.setColor(graphics, 5520147);
                        break;
                    default:
                        break;
                }
                int x1;
                int y1;
                graphics.drawLine(x, y, x1 = x + corner, y1 = y - corner);
                int x2;
                graphics.drawLine(x1, y1, x2 = x1 + digitsWidth, y1);
                int x3;
                int y3;
                graphics.drawLine(x2, y1, x3 = x2 + corner, y3 = y1 + corner);
                int y4;
                graphics.drawLine(x3, y3, x3, y4 = y3 + digitHeight);
                int x5;
                int y5;
                graphics.drawLine(x3, y4, x5 = x3 - corner, y5 = y4 + corner);
                int x6;
                graphics.drawLine(x5, y5, x6 = x5 - digitsWidth, y5);
                int y7;
                graphics.drawLine(x6, y5, x = x6 - corner, y7 = y5 - corner);
                graphics.drawLine(x, y7, x, y = y7 - digitHeight);
                x++;
                corner--;
            }
            int numberX = GameCanvas.hudOnLeft ? 6 : 128 - digitsWidth - 6;
            int numberY = 160 - digitHeight - 6;
            int seconds;
            // Seconds are shown as two digits: a leading zero is drawn to the left of values below
            // 10, so 7 reads 07. A negative second count shows nothing.
            if ((seconds = timeLeftMs / 1000) >= 0) {
                drawNumber(graphics, hudSprites, seconds, numberX + digitsWidth, numberY);
                if (seconds < 10) {
                    drawNumber(graphics, hudSprites, 0L, numberX + (digitsWidth >> 1), numberY);
                }
            }
        }
    }

    /**
     * Five substeps of 204 each, about a fifth of 1024, per frame. Each runs input, forces,
     * integration, swinging geometry, collisions and the velocity response, in that order. If a
     * collision moved the screen out of states 0 and 2, the response and the remaining substeps
     * are skipped.
     */
    private void runPhysics() {
        for (int step = 0; step < 5; step++) {
            readInput();
            applyForces();
            integrate(204);
            updatePaths();
            handleCollisions();
            if (state != 0 && state != 2) {
                return;
            }
            applyBlocking();
        }
    }

    /**
     * Builds this substep's acceleration. Off a path, or on a path without flag 32, drag against
     * the velocity and gravity 960 are added, except while launching. On a path without flag 32,
     * the acceleration is then replaced by a 960-strength push along the travel direction, scaled
     * by the cosine of its angle to the current acceleration. A boost at cooldown 128 pushes 16384
     * along the path, or 32768 upward in free flight; one-shot anchor and kick forces come on top.
     */
    private void applyForces() {
        if (player.active && player.mode != 3) {
            if (player.launchPhase == -1 && (player.pathSegment == -1 || player.pathSegment != -1 && !hasFlag(player.pathSegment, 32))) {
                player.acceleration.x += GameMath.mulFrac(player.velocity.x, -10);
                player.acceleration.y += GameMath.mulFrac(player.velocity.y, -10);
                player.acceleration.y += 960;
            }
            if (player.pathSegment != -1) {
                if (!hasFlag(player.pathSegment, 32)) {
                    Vec2 direction = new Vec2(player.pathTarget);
                    if (player.pathDir == 1) {
                        direction.x -= segmentData[player.pathSegment << 2] << 10;
                        direction.y -= segmentData[(player.pathSegment << 2) + 1] << 10;
                    } else {
                        direction.x -= segmentData[(player.pathSegment << 2) + 2] << 10;
                        direction.y -= segmentData[(player.pathSegment << 2) + 3] << 10;
                    }
                    GameMath.normalize(direction);
                    direction.scale(GameMath.mulFrac(960, GameMath.cos(Math.abs(GameMath.angle(player.acceleration.x, player.acceleration.y) - GameMath.angle(direction.x, direction.y)))));
                    player.acceleration.assign(direction);
                }
                if (cooldown == 128) {
                    Vec2 direction = new Vec2(player.pathTarget);
                    if (player.pathDir == 1) {
                        direction.x -= segmentData[player.pathSegment << 2] << 10;
                        direction.y -= segmentData[(player.pathSegment << 2) + 1] << 10;
                    } else {
                        direction.x -= segmentData[(player.pathSegment << 2) + 2] << 10;
                        direction.y -= segmentData[(player.pathSegment << 2) + 3] << 10;
                    }
                    GameMath.normalize(direction);
                    direction.scale(16384);
                    player.acceleration.x += direction.x;
                    player.acceleration.y += direction.y;
                    addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                }
            } else if (cooldown == 128) {
                player.acceleration.y -= 32768;
                addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
            }
        }
        // The boost lasts one substep: cooldown leaves 128 here even when the ball is inactive.
        if (cooldown == 128) {
            cooldown--;
        }
        if (anchorPending) {
            player.acceleration.assign(GameMath.add(player.acceleration, GameMath.scale(dialogAnchor, anchorForce)));
            anchorPending = false;
        }
        if (applyKick) {
            player.acceleration.assign(GameMath.add(player.acceleration, pushVector));
        }
    }

    /**
     * Semi-implicit Euler for the ball: velocity gains acceleration times the step, then position
     * gains velocity times the step. Fall speed is capped at 25600 and total speed at 30720; the
     * squared cap 921600 is 30720 squared, shifted right by 10. The contact results are reset here
     * for handleCollisions to fill.
     */
    private void integrate(int step) {
        if (player.active && player.mode != 3) {
            player.prevPosition.assign(player.position);
            player.velocity.x += GameMath.mul(player.acceleration.x, step);
            player.velocity.y += GameMath.mul(player.acceleration.y, step);
            // Acceleration persists across substeps only while a launch phase is running.
            if (player.launchPhase == -1) {
                player.acceleration.set(0, 0);
            }
            if (player.velocity.y > 25600) {
                player.velocity.y = 25600;
            }
            player.speedSq = GameMath.lengthSq(player.velocity);
            if (player.speedSq > 921600) {
                player.velocity = GameMath.normalize(player.velocity);
                player.velocity = GameMath.scale(player.velocity, 30720);
                player.speedSq = 921600;
            }
            player.contactFlags = 0;
            ((Actor) player).normal.set(0, 0);
            player.contactFactor = 0;
            player.position.x += GameMath.mul(player.velocity.x, step);
            player.position.y += GameMath.mul(player.velocity.y, step);
            if (Math.abs(player.velocity.x) < 32) {
                Math.abs(player.velocity.y);
            }
        }
        // On a kick substep the kick flag is cleared and the idle check is skipped once.
        if (applyKick) {
            applyKick = false;
            return;
        }
        // Once idleTimer is armed at -2 by a swinging-segment contact, slowing below 32 on either
        // axis starts a 36-frame idle countdown.
        if (!chaseMode && (Math.abs(player.velocity.x) < 32 || Math.abs(player.velocity.y) < 32) && idleTimer == -2) {
            idleTimer = 36;
        }
    }

    private boolean hasFlag(int segment, int flag) {
        if ((segmentFlags[segment] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Attaches the ball to a path segment or moves it along one. Ramp segments lift a layer-0 ball
     * onto layer 1, or onto layer 2 with bit 1024, only at an entry edge; otherwise a layer-0 ball
     * ignores them. On first contact, direction follows the sign of the velocity along the
     * segment. Touching another segment moves the index one along unless the current segment ends
     * the path, and a reversed velocity on the same segment flips the direction. Any change
     * re-aims the velocity at the target, keeping its speed.
     */
    private void followPath(Player ball, int segment) {
        if (hasFlag(segment, 256) || hasFlag(segment, 2048)) {
            if (((Enemy) ball).layer == 0 && (atStartEdge(segment) || hasFlag(segment, 2048) && atEndEdge(segment))) {
                ((Enemy) ball).layer = (byte) (hasFlag(segment, 1024) ? 2 : 1);
            } else if (((Enemy) ball).layer == 0) {
                return;
            }
        }
        int oldDir = ball.pathDir;
        int oldSegment = ball.pathSegment;
        int x1 = segmentData[segment << 2] << 10;
        int y1 = segmentData[(segment << 2) + 1] << 10;
        int x2 = segmentData[(segment << 2) + 2] << 10;
        int y2 = segmentData[(segment << 2) + 3] << 10;
        if (ball.pathSegment == -1) {
            ball.pathSegment = segment;
            int projection;
            if ((projection = GameMath.dotVec(ball.velocity, new Vec2(x2 - x1, y2 - y1))) <= 0) {
                ball.pathTarget.set(x1, y1);
                ball.pathDir = -1;
            } else {
                ball.pathTarget.set(x2, y2);
                ball.pathDir = 1;
            }
        } else if (ball.pathSegment != segment) {
            if (ball.pathDir == 1) {
                if (!atEndEdge(ball.pathSegment)) {
                    ball.pathSegment += ball.pathDir;
                    ball.pathTarget.set(x2, y2);
                }
            } else if (ball.pathDir == -1 && !atStartEdge(ball.pathSegment)) {
                ball.pathSegment += ball.pathDir;
                ball.pathTarget.set(x1, y1);
            }
        } else {
            int projection;
            if ((projection = GameMath.dotVec(ball.velocity, new Vec2(x2 - x1, y2 - y1))) < 0 && ball.pathDir != -1) {
                ball.pathTarget.set(x1, y1);
                ball.pathDir = -1;
            } else if (projection > 0 && ball.pathDir != 1) {
                ball.pathTarget.set(x2, y2);
                ball.pathDir = 1;
            }
        }
        if (ball.pathDir != oldDir || ball.pathSegment != oldSegment) {
            Vec2 direction;
            GameMath.normalize(direction = new Vec2(ball.pathTarget.minus(ball.position)));
            direction.scale(GameMath.sqrt(ball.speedSq));
            ball.velocity.assign(direction);
        }
    }

    /**
     * A segment is an edge when no segment touches it on that side. Segments are stored end to
     * end, so only the neighbour in the array is checked; it touches when it shares that end point.
     */
    private boolean atStartEdge(int segment) {
        if (segment != 0 && (segmentData[(segment << 2) - 2] == segmentData[segment << 2] && segmentData[(segment << 2) - 1] == segmentData[(segment << 2) + 1])) {
            return false;
        }
        return true;
    }

    /**
     * Mirror of atStartEdge for the end point. The last segment of the layer is always an end
     * edge.
     */
    private boolean atEndEdge(int segment) {
        if (segment != segmentVerts.length - 1
                && (segmentData[segment + 1 << 2] == segmentData[(segment << 2) + 2] && segmentData[(segment + 1 << 2) + 1] == segmentData[(segment << 2) + 3])) {
            return false;
        }
        return true;
    }

    /**
     * A death in the timed area only leaves the area. Otherwise, at zero lives the level ends.
     * Else a life is lost unless the grace period is running, the launch restarts, hidden flag
     * actors come back with a spark, and state 3 snaps the camera.
     */
    private void killPlayer(Player ball) {
        if (chaseMode) {
            enterState((byte) 9);
            return;
        }
        if (lives == 0) {
            quitLevel();
            return;
        }
        if (!abortFlag) {
            lives--;
            needRedraw = true;
        } else {
            showStatusMessage(33, -1);
        }
        startDialog(ball);
        if (flagActors != null) {
            if (flagActors[0] != null && ((Actor) flagActors[0]).hidden) {
                ((Actor) flagActors[0]).hidden = false;
                addSpark(3, flagActors[0].position.x + (flagActors[0].width >> 1), flagActors[0].position.y + (flagActors[0].height >> 1), 0);
            }
            if (flagActors[1] != null && ((Actor) flagActors[1]).hidden) {
                ((Actor) flagActors[1]).hidden = false;
                addSpark(3, flagActors[1].position.x + (flagActors[1].width >> 1), flagActors[1].position.y + (flagActors[1].height >> 1), 0);
            }
        }
        enterState((byte) 3);
    }

    /**
     * Resolves the ball against the nearest segment and then against at most one visible enemy per
     * substep. The probe reaches 7.5 pixels (7680) on each axis in the direction of motion, so the
     * tested line points diagonally ahead.
     */
    private void handleCollisions() {
        Vec2 probeX = new Vec2();
        Vec2 probeY = new Vec2();
        if (player.active && player.mode != 3) {
            probeX.set(7680, 0);
            probeY.set(0, 7680);
            probeX.x = player.velocity.x < 0 ? -probeX.x : probeX.x;
            probeY.y = player.velocity.y < 0 ? -probeY.y : probeY.y;
            int segment;
            switch (segment = findSegment(player, probeX, probeY)) {
                // -2 means a deadly segment was crossed.
                case -2:
                    killPlayer(player);
                    return;
                // -1 means no segment is in reach: the ball leaves any path, drops back to layer
                // 0, and the idle tour is disarmed.
                case -1:
                    if (player.pathSegment != -1) {
                        if (((Enemy) player).layer != 0) {
                            ((Enemy) player).layer = 0;
                        }
                        player.pathSegment = -1;
                    }
                    idleTimer = -1;
                    break;
                default:
                    // Path segments, or any segment while the ball is already on a path, steer the
                    // ball. The solid responses below apply only to non-path segments, and only
                    // while the ball is on layer 0.
                    if (hasFlag(segment, 1) || player.pathSegment != -1) {
                        followPath(player, segment);
                    }
                    if (!hasFlag(segment, 1) && ((Enemy) player).layer == 0) {
                        // Kicker: when the ball moves along the segment's direction (dot product
                        // above 512, which is half of 1024), it is pushed that way, scaled by
                        // twice its speed, on the next substep, and the path's action fires.
                        if (hasFlag(segment, 512)) {
                            Vec2 direction;
                            GameMath.normalize(direction = new Vec2(player.velocity));
                            if (GameMath.dot(direction.x, direction.y, -segmentVerts[segment].y, segmentVerts[segment].x) > 512) {
                                pushVector.set(-segmentVerts[segment].y, segmentVerts[segment].x);
                                pushVector.scale(GameMath.sqrt(player.speedSq) << 1);
                                applyKick = true;
                                int path = findSegmentIndex(segment << 2);
                                if (segmentParams[path] != null && segmentParams[path][0] > -1) {
                                    triggerAction(segmentParams[path][0], segmentParams[path][1], -1, true);
                                }
                                if (hitTimer == 0) {
                                    hitTimer = 10;
                                }
                            }
                            break;
                        }
                        // Swinging segment: its group's hold gives the position step (0 to 4), and
                        // pathFlags tells whether the group is still swinging out.
                        boolean moving = hasFlag(segment, 4);
                        int kicking = 0;
                        byte step = -1;
                        if (moving) {
                            if ((leftPathMask & 1 << segmentIndex) != 0) {
                                step = leftHold;
                                kicking = (pathFlags & 2) != 0 ? 1 : 0;
                            } else if ((rightPathMask & 1 << segmentIndex) != 0) {
                                step = rightHold;
                                kicking = (pathFlags & 4) != 0 ? 1 : 0;
                            }
                            if (step > 4) {
                                step = 4;
                            } else if (step < 0) {
                                step = 0;
                            }
                            if (player == player && idleTimer == -1) {
                                idleTimer = -2;
                            }
                        }
                        // hitSide 2 means the closest point lies inside the segment. A kicking
                        // swing then takes one of its five tilted normals, chosen by where along
                        // the segment the hit fell (hitParam); otherwise the face normal is used.
                        // An end-point hit uses the direction toward that end point.
                        if (GameMath.hitSide == 2) {
                            if (moving && kicking != 0) {
                                int tangent = clampValue(GameMath.divFrac(GameMath.hitParam, 204) >> 10, 4);
                                ((Actor) player).normal.assign(pathTangents[segmentIndex][step][tangent < 0 ? 0 : tangent]);
                            } else {
                                ((Actor) player).normal.assign(segmentVerts[segment]);
                            }
                        } else {
                            if (GameMath.hitSide == 0) {
                                ((Actor) player).normal
                                        .set((segmentData[segment << 2] << 10) - player.position.x, (segmentData[(segment << 2) + 1] << 10) - player.position.y);
                            } else {
                                ((Actor) player).normal
                                        .set((segmentData[(segment << 2) + 2] << 10) - player.position.x,
                                        (segmentData[(segment << 2) + 3] << 10) - player.position.y);
                            }
                            GameMath.normalize(((Actor) player).normal);
                        }
                        int x1 = segmentData[segment << 2] << 10;
                        int y1 = segmentData[(segment << 2) + 1] << 10;
                        int x2 = segmentData[(segment << 2) + 2] << 10;
                        int y2 = segmentData[(segment << 2) + 3] << 10;
                        // The normal is flipped when it points away from the ball's side, so that
                        // it faces the ball.
                        if (GameMath.sideOf(x1, y1, x2, y2, player.position.x, player.position.y)
                                != GameMath.sideOf(x1, y1, x2, y2, x1 + ((Actor) player).normal.x, y1 + ((Actor) player).normal.y)) {
                            ((Actor) player).normal.x = -((Actor) player).normal.x;
                            ((Actor) player).normal.y = -((Actor) player).normal.y;
                        }
                        // A swinging segment that is still moving out kicks the ball along the
                        // normal in proportion to hitParam, with response factor 768. Other
                        // contacts bounce with factor 256.
                        if (moving && (activeMask & 1 << segmentIndex) != 0 && kicking != 0) {
                            player.contactFlags = 64;
                            pushVector.assign(((Actor) player).normal);
                            pushVector.scale(GameMath.mulFrac(1966080, GameMath.hitParam));
                            applyKick = true;
                            player.contactFactor = 768;
                        } else {
                            player.contactFlags = 2;
                            player.contactFactor = 256;
                        }
                        // Pushes the ball out along the normal so that its center ends just over
                        // 8192 from the segment, undoing any overlap.
                        player.position.assign(GameMath.add(player.position, GameMath.scale(((Actor) player).normal, 8192 - GameMath.sqrt(lastSegDist) + 10)));
                        int path;
                        int target;
                        // A static segment with flag 8, whose path names a target actor, sets that
                        // actor to frame 1 on contact.
                        if (!moving && hasFlag(segment, 8) && (path = findSegmentIndex(segment << 2)) > -1 && (target = segmentParams[path][0]) != -1) {
                            ((Enemy) actors[actorIndexMap[target]]).frame = GameMath.frameOf(1);
                        }
                    }
                    break;
            }
            // In the timed area, the ball is kept 9 pixels (8192 + 1024) inside the left, right
            // and top bounds with a plain bounce. Only one side is corrected per substep, and the
            // bottom is open.
            if (chaseMode) {
                int areaWidth = goalActor.width << 10;
                if (player.position.x - 8192 < boundsX) {
                    player.position.x = boundsX + 8192 + 1024;
                    player.contactFlags = 2;
                    player.contactFactor = 256;
                    ((Actor) player).normal.set(1024, 0);
                } else if (player.position.x + 8192 > boundsX + areaWidth) {
                    player.position.x = boundsX + areaWidth - 8192 - 1024;
                    player.contactFlags = 2;
                    player.contactFactor = 256;
                    ((Actor) player).normal.set(-1024, 0);
                } else if (player.position.y - 8192 < boundsY) {
                    player.position.y = boundsY + 8192 + 1024;
                    player.contactFlags = 2;
                    player.contactFactor = 256;
                    ((Actor) player).normal.set(0, 1024);
                }
            }
            // Enemy contact is checked only for visible, collidable enemies on screen. The first
            // touching enemy is handled, remembered in lastHit, and ends the substep. lastHit
            // clears once the ball no longer touches that enemy, so most scoring happens once per
            // contact.
            for (int index = 0; index < enemies.length; index++) {
                Enemy enemy;
                if (!((Actor) (enemy = enemies[index])).hidden && enemy.collisionType != -1) {
                    int x = enemy.drawPos.x + -viewX;
                    int y = enemy.drawPos.y + -viewY + hudTop;
                    if (x > -enemy.spriteWidth && x < 128 && y > -enemy.spriteHeight + hudTop && y < 160 && enemy.collides(player)) {
                        switch (enemy.type) {
                            // Type 30: a fast ball (speedSq above 640000, meaning speed above
                            // 25600) enters it through action 10 and disappears. A slower ball
                            // falls through to the scoring and bounce cases below.
                            case 30:
                                if (player.lastHit == index) {
                                    break;
                                }
                                if (player.speedSq > 640000) {
                                    enemy.startAnimation();
                                    enemy.timer = 0;
                                    addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                                    enemy.state = 1;
                                    for (int burst = 0; burst < 2; burst++) {
                                        addSpark(5, player.position.x + 1024 * GameCanvas.randomSigned(4), player.position.y + 1024 * GameCanvas.randomSigned(4), ((Enemy) player).layer);
                                    }
                                    triggerAction(enemy.index, 10, 0, false);
                                    player.visible = false;
                                    break;
                                }
                                addSpark(5, player.position.x, player.position.y, ((Enemy) player).layer);
                            // Type 0 scores and then falls through to the bounce. Type 6 uses the
                            // bounce alone, with factor 1280 and an upward tilt of its normal.
                            case 0:
                                if (player.lastHit == index) {
                                    break;
                                }
                                addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                                addBurst(enemy.points, player.position.x, player.position.y);
                                enemy.startAnimation();
                                triggerAction(0, 3, enemy.points, false);
                            case 6:
                                player.contactFlags |= 0x10;
                                player.contactFactor = enemy.type == 6 ? 1280 : enemy.bounce;
                                if (enemy.type == 6) {
                                    enemy.normal.y -= 1024;
                                }
                                ((Actor) player).normal.assign(GameMath.flipped(enemy.normal));
                                enemy.timer = 0;
                                player.position.set(enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1));
                                player.position.assign(GameMath.add(player.position, GameMath.scale(((Actor) player).normal, (enemy.width >> 1) + 8192 + 1024)));
                                if (enemy.type == 0 && enemy.targetId > -1) {
                                    triggerAction(enemy.targetId, enemy.targetAction, -1, true);
                                }
                                break;
                            // Collectibles hide through action 2 and score their points. When
                            // points are unset, type 28 scores 5000 and the others 2000.
                            case 5:
                            case 25:
                            case 26:
                            case 28:
                                {
                                    triggerAction(enemy.index, 2, -1, false);
                                    short points;
                                    if ((points = enemy.points) <= 0) {
                                        points = enemy.type == 28 ? (short) 5000 : (short) 2000;
                                    }
                                    triggerAction(0, 3, points, false);
                                    addBurst(points, enemy.position.x, enemy.position.y);
                                    if (enemy.targetId > -1) {
                                        triggerAction(enemy.targetId, enemy.targetAction, -1, true);
                                    }
                                    break;
                                }
                            // Type 7 is an entrance: action 10 moves the ball into it, and its
                            // target and points fire once per contact.
                            case 7:
                                if (player.lastHit != index) {
                                    triggerAction(enemy.index, 10, 0, false);
                                    if (enemy.targetId > -1) {
                                        triggerAction(enemy.targetId, enemy.targetAction, -1, true);
                                    }
                                    if (enemy.points > 0) {
                                        triggerAction(0, 3, enemy.points, false);
                                        addBurst(enemy.points, player.position.x, player.position.y);
                                    }
                                }
                                break;
                            // Types 8 and 9 switch to state 1 on the first hit for full points;
                            // later hits give half points. Both bounce the ball.
                            case 8:
                            case 9:
                                if (enemy.state != 1) {
                                    triggerAction(enemy.index, 12, -1, false);
                                    addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                    addBurst(enemy.points, player.position.x, player.position.y);
                                    triggerAction(0, 3, enemy.points, false);
                                } else {
                                    addBurst(enemy.points >> 1, player.position.x, player.position.y);
                                    triggerAction(0, 3, enemy.points >> 1, false);
                                }
                                player.contactFlags |= 0x10;
                                player.contactFactor = enemy.bounce;
                                ((Actor) player).normal.assign(GameMath.flipped(enemy.normal));
                                player.position.set(enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1));
                                player.position.assign(GameMath.add(player.position, GameMath.scale(((Actor) player).normal, (enemy.width >> 1) + 8192 + 256)));
                                break;
                            // Types 10 and 11 flip when struck from the side they do not face, or
                            // always when their countdown is 0; a flip scores 2500 by default and
                            // holds for 45 frames. The approach side comes from the sign of a dot
                            // product of the velocity with a vector built from the enemy's
                            // position and size: horizontal for type 10, vertical for type 11.
                            case 10:
                            case 11:
                                {
                                    if (player.lastHit == index) {
                                        break;
                                    }
                                    int flip = 0;
                                    if (enemy.countdown == 0) {
                                        flip = 1;
                                    }
                                    int fromBehind;
                                    if (enemy.type == 10) {
                                        fromBehind = GameMath.dot(player.velocity.x, player.velocity.y, enemy.position.x + enemy.width, enemy.position.y) < 0 ? 1 : 0;
                                        int facing = GameMath.flipOf(enemy.frame) == 0 ? 1 : 0;
                                        if (flip == 0) {
                                            flip = fromBehind != facing ? 1 : 0;
                                        }
                                    } else {
                                        fromBehind = GameMath.dot(player.velocity.x, player.velocity.y, enemy.position.x, enemy.position.y + enemy.height) < 0 ? 1 : 0;
                                        int facing = GameMath.flipOf(enemy.frame) == 0 ? 1 : 0;
                                        if (flip == 0) {
                                            flip = fromBehind != facing ? 1 : 0;
                                        }
                                    }
                                    if (flip != 0) {
                                        enemy.startAnimation();
                                        enemy.frame = GameMath.withAnimation(enemy.frame, fromBehind != 0 ? 0 : 1);
                                        enemy.countdown = 45;
                                        if (player.lastHit != index) {
                                            short points = enemy.points <= 0 ? (short) 2500 : enemy.points;
                                            triggerAction(0, 3, points, false);
                                            addBurst(points, enemy.position.x, enemy.position.y);
                                            if (enemy.targetId > -1) {
                                                triggerAction(enemy.targetId, enemy.targetAction, -1, true);
                                            }
                                            addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                        }
                                    }
                                    break;
                                }
                            // Types 15 to 19 toggle between frames 0 and 1 once, entering state 1
                            // and firing their target with their param.
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                                if (player.lastHit != index && enemy.state != 1) {
                                    enemy.frame = GameMath.withFrameIndex(enemy.frame, (GameMath.frameIndex(enemy.frame) + 1) % 2);
                                    enemy.state = 1;
                                    if (enemy.targetId > -1) {
                                        triggerAction(enemy.targetId, enemy.targetAction, ((Actor) enemy).param, true);
                                    }
                                }
                                break;
                            // Type 20 takes two hits. The first bounces the ball back with factor
                            // 840 and arms the enemy; the second fires its target, scores and
                            // hides it.
                            case 20:
                                if (enemy.state == 0) {
                                    player.contactFlags |= 0x10;
                                    player.contactFactor = 840;
                                    ((Actor) player).normal.assign(GameMath.flipped(enemy.normal));
                                    enemy.frame = GameMath.frameOf(1);
                                    enemy.timer = 0;
                                    player.position.assign(player.prevPosition);
                                    enemy.startAnimation();
                                    enemy.state = 1;
                                    addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                                    break;
                                }
                                if (enemy.targetId > -1) {
                                    triggerAction(enemy.targetId, enemy.targetAction, -1, true);
                                }
                                triggerAction(0, 3, enemy.points, false);
                                addBurst(enemy.points, enemy.position.x, enemy.position.y);
                                ((Actor) enemy).hidden = true;
                                addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                break;
                            // Type 21 advances one frame per hit, for 3000 points, at most once
                            // every 10 frames and not while blocked. At its last frame, a hit
                            // hides it for 6000 points. blocked is cleared after every contact.
                            case 21:
                                if (player.lastHit != index && !enemy.blocked && (enemy.timer <= 0 || GameCanvas.frameCount - enemy.timer > 10)) {
                                    if (GameMath.frameIndex(enemy.frame) < GameMath.animations[enemy.spriteId][0][0] - 1) {
                                        enemy.frame = GameMath.withFrameIndex(enemy.frame, GameMath.frameIndex(enemy.frame) + 1);
                                        addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                        triggerAction(0, 3, 3000, false);
                                        addBurst(3000, enemy.position.x, enemy.position.y);
                                    } else {
                                        ((Actor) enemy).hidden = true;
                                        addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                        triggerAction(0, 3, 6000, false);
                                        addBurst(6000, enemy.position.x, enemy.position.y);
                                    }
                                    player.contactFlags |= 0x10;
                                    player.contactFactor = 1024;
                                    ((Actor) player).normal.assign(enemy.normal);
                                    enemy.timer = GameCanvas.frameCount;
                                    player.position.assign(player.prevPosition);
                                }
                                enemy.blocked = false;
                                break;
                            // Type 22 acts only once its target actor is hidden. In state 1,
                            // outside the timed area, it opens the area through action 23;
                            // otherwise it shows message 22 and bounces the ball back.
                            case 22:
                                if (((Actor) actors[actorIndexMap[enemy.targetId]]).hidden && player.lastHit != index) {
                                    if (enemy.state == 1 && !chaseMode) {
                                        triggerAction(enemy.index, 23, -1, false);
                                        break;
                                    }
                                    showStatusMessage(22, -1);
                                    addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                    player.contactFlags |= 0x10;
                                    player.contactFactor = 1024;
                                    ((Actor) player).normal.assign(enemy.normal);
                                    enemy.timer = GameCanvas.frameCount;
                                    player.position.assign(player.prevPosition);
                                }
                                break;
                            // Type 27 is entered through action 10 and has its param zeroed,
                            // unless it was the last thing hit.
                            case 27:
                                if (player.lastHit != index && player.lastHit != enemy.index) {
                                    triggerAction(enemy.index, 10, 0, false);
                                    ((Actor) enemy).param = 0;
                                }
                                break;
                            // Type 29 fires its target, gives a strong bounce and hides itself.
                            // The bounce uses factor 1200, and its normal is stretched when the
                            // ball is slow (speedSq below 57600, a speed of 7680).
                            case 29:
                                if (enemy.targetId > -1) {
                                    triggerAction(enemy.targetId, enemy.targetAction, ((Actor) enemy).param, true);
                                }
                                player.contactFlags |= 0x20;
                                player.contactFactor = 1200;
                                ((Actor) player).normal.assign(GameMath.flipped(enemy.normal));
                                if (player.speedSq < 57600) {
                                    ((Actor) player).normal.scale(1280);
                                }
                                addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                                player.position.assign(player.prevPosition);
                                ((Actor) enemy).hidden = true;
                                addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                                break;
                            default:
                                break;
                        }
                        player.lastHit = index;
                        return;
                    }
                    if (player.lastHit == index) {
                        player.lastHit = -1;
                    }
                }
            }
        }
    }

    /**
     * Finds the closest reachable segment within Player.radius among those listed in the ball's
     * cell. It returns -2 when a deadly segment was crossed, and otherwise the best index or -1.
     * It leaves the best candidate's hit values in GameMath.
     */
    private int findSegment(Player ball, Vec2 probeX, Vec2 probeY) {
        int bestDistance = -1;
        int best = -1;
        int bestSide = -1;
        int bestParam = -1;
        int bestHitX = -1;
        int bestHitY = -1;
        lastSegDist = -1;
        int touchedTrigger = 0;
        // The level is split into a 10-column grid of cells listing nearby segments
        int cell = (ball.position.y >> 10) / tileH * 10 + (ball.position.x >> 10) / tileW;
        // The cell index is row * 10 + column. With 32 by 43 pixel cells, a ball at (70, 100) is
        // in cell 22.
        if (tiles[cell] == null) {
            return -1;
        }
        int length = tiles[cell].length;
        for (int index = 0; index < length; index++) {
            int segment = 0xff & tiles[cell][index];
            // Filters by layer. A ball on a ramp path sees only ramps, and a free ball sees ramp
            // segments only at their entry edges (either edge with bit 2048).
            if ((player.pathSegment == -1 || !hasFlag(player.pathSegment, 256) || hasFlag(segment, 256))
                    && (player.pathSegment != -1 || (hasFlag(segment, 2048) ? atStartEdge(segment) || atEndEdge(segment) : !hasFlag(segment, 256) || atStartEdge(segment)))) {
                int x1 = segmentData[segment << 2] << 10;
                int y1 = segmentData[(segment << 2) + 1] << 10;
                int x2 = segmentData[(segment << 2) + 2] << 10;
                int y2 = segmentData[(segment << 2) + 3] << 10;
                if (GameMath.segmentsIntersect(ball.position.x, ball.position.y, ball.position.x + probeX.x + probeY.x, ball.position.y + probeX.y + probeY.y, x1, y1, x2,
                        y2, true)) {
                    // A deadly segment counts only when the ball has changed sides of it since its
                    // previous position.
                    if (hasFlag(segment, 2)) {
                        if (GameMath.sideOf(x1, y1, x2, y2, ball.position.x, ball.position.y)
                                != GameMath.sideOf(x1, y1, x2, y2, ball.prevPosition.x, ball.prevPosition.y)) {
                            return -2;
                        }
                    } else {
                        int distance;
                        if ((distance = GameMath.segmentDistance(x1, y1, x2, y2, ball.position.x, ball.position.y, hasFlag(segment, 4))) <= Player.radius) {
                            // Trigger segments fire their path's kind-7 action once per entry:
                            // lastTriggerSegment blocks repeats until a substep touches no
                            // trigger.
                            if (hasFlag(segment, 64)) {
                                int path;
                                if (ball.lastTriggerSegment != segment << 2 && (path = findSegmentIndex(segment << 2)) > -1 && segmentParams[path][0] == 7
                                        && segmentParams[path][1] > -1) {
                                    triggerAction(segmentParams[path][1], segmentParams[path][2], -1, true);
                                }
                                ball.lastTriggerSegment = segment << 2;
                                touchedTrigger = 1;
                            } else if ((bestDistance == -1 || distance < bestDistance) && (ball.pathSegment <= -1 || segment == ball.pathSegment + ball.pathDir || segment == ball.pathSegment)
                                    && (ball.pathSegment != -1 || (!hasFlag(segment, 256) && !hasFlag(segment, 32) || hasFlag(segment, 2048) || atStartEdge(segment))
                                    && (!hasFlag(segment, 2048) || atEndEdge(segment) || atStartEdge(segment))) && (!chaseMode || !hasFlag(segment, 256))) {
                                // Reached by a closer segment that passes the filters. A ball on a
                                // path accepts only its current segment or the next one in its
                                // direction. A free ball skips ramp and flag-32 segments unless it
                                // can enter them, and the timed area ignores ramps.
                                bestDistance = distance;
                                lastSegDist = distance;
                                best = segment;
                                bestSide = GameMath.hitSide;
                                bestParam = GameMath.hitParam;
                                bestHitX = GameMath.hitX;
                                bestHitY = GameMath.hitY;
                            }
                        }
                    }
                }
            }
        }
        if (touchedTrigger == 0) {
            ball.lastTriggerSegment = -1;
        }
        // The hit values read after each segmentDistance call belong to the segment just tested,
        // so the best candidate's values are written back here.
        GameMath.hitSide = bestSide;
        GameMath.hitParam = bestParam;
        GameMath.hitX = bestHitX;
        GameMath.hitY = bestHitY;
        // For a swinging segment, segmentIndex becomes its number in pathSegments.
        if (best != -1 && hasFlag(best, 4)) {
            for (int index = 0; index < pathSegments.length; index++) {
                if (pathSegments[index] == best << 2) {
                    segmentIndex = index;
                    return best;
                }
            }
            return best;
        }
        return best;
    }

    /**
     * Applies the contact response, taking 1024 as 1.0. The velocity splits into the part along
     * the normal and the rest. For flags 2, 32 and 64, a normal part heading into the surface is
     * reversed and kept at contactFactor/1024: with factor 256, a ball hitting at speed 8 leaves
     * at 2, and one moving away keeps three quarters. Flag 16 reverses the normal part scaled by
     * contactFactor, so 1280 bounces harder than the hit; factors above 1024 re-cap the speed.
     */
    private void applyBlocking() {
        if (player.active && player.contactFlags != 0) {
            int projection = GameMath.dotVec(((Actor) player).normal, player.velocity);
            Vec2 normalPart = GameMath.scale(((Actor) player).normal, projection);
            Vec2 tangentPart = GameMath.sub(player.velocity, normalPart);
            if ((player.contactFlags & 2) != 0 || (player.contactFlags & 0x20) != 0 || (player.contactFlags & 0x40) != 0) {
                int factor = 1024 - player.contactFactor;
                if (GameMath.dotVec(((Actor) player).normal, normalPart) < 0) {
                    normalPart = GameMath.scale(normalPart, -1024);
                    factor = 1024 - factor;
                }
                player.velocity = GameMath.add(tangentPart, GameMath.scale(normalPart, factor));
                player.contactFlags = 0;
            }
            if ((player.contactFlags & 0x10) != 0) {
                normalPart.scale(player.contactFactor);
                player.velocity = GameMath.sub(tangentPart, normalPart);
                player.contactFlags = 0;
            }
            if (player.contactFactor > 1024) {
                player.speedSq = GameMath.lengthSq(player.velocity);
                if (player.speedSq > 921600) {
                    player.velocity = GameMath.normalize(player.velocity);
                    player.velocity = GameMath.scale(player.velocity, 30720);
                    player.speedSq = 921600;
                }
            }
        }
    }

    /**
     * Moves the swinging segments for this substep. Each active segment's end point and normal
     * come from its group's hold step, capped at 4. pathFlags marks a group as kicking while its
     * hold is at most 5 and the group is idle or held. Held groups count up to 7. Released groups
     * count down, and leave activeMask only one substep after reaching 0, so step-0 geometry is
     * written first.
     */
    private void updatePaths() {
        int leftActive = (activeMask & leftPathMask) != 0 ? 1 : 0;
        int rightActive = (activeMask & rightPathMask) != 0 ? 1 : 0;
        byte step = -1;
        pathFlags = 0;
        for (int path = 0; path < pathIds.length; path++) {
            if ((leftPathMask & 1 << path) != 0) {
                if ((step = leftHold) <= 5 && (leftActive == 0 || leftHeld)) {
                    pathFlags |= 2;
                } else {
                    pathFlags &= ~2;
                }
            } else if ((rightPathMask & 1 << path) != 0) {
                if ((step = rightHold) <= 5 && (rightActive == 0 || rightHeld)) {
                    pathFlags |= 4;
                } else {
                    pathFlags &= ~4;
                }
            }
            if (step >= 5) {
                step = 4;
            }
            if ((activeMask & 1 << path) != 0) {
                segmentData[pathSegments[path] + 2] = (short) (pathPoints[path][step].x >> 10);
                segmentData[pathSegments[path] + 3] = (short) (pathPoints[path][step].y >> 10);
                segmentVerts[pathSegments[path] >> 2].assign(pathTangents[path][step][2]);
            }
        }
        if (leftActive != 0) {
            if (leftHeld) {
                if (leftHold <= 6) {
                    leftHold++;
                }
            } else {
                leftHold--;
                if (leftHold < 0) {
                    leftHold = 0;
                    activeMask &= ~leftPathMask;
                }
            }
        }
        if (rightActive != 0) {
            if (rightHeld) {
                if (rightHold <= 6) {
                    rightHold++;
                    return;
                }
            } else {
                rightHold--;
                if (rightHold < 0) {
                    rightHold = 0;
                    activeMask &= ~rightPathMask;
                }
            }
        }
    }

    /**
     * Sets frame 1 and state 1, or frame 0 and state 0, on the actor linked to each swinging
     * segment in mask. The frame changes only for animated actors, and ids outside the map are
     * ignored.
     */
    private void setPathActive(int mask, boolean active) {
        for (int path = 0; path < pathIds.length; path++) {
            if ((mask & 1 << path) != 0 && pathIds[path] > -1 && pathIds[path] < actorIndexMap.length && actorIndexMap[pathIds[path]] > -1
                    && actorIndexMap[pathIds[path]] < actors.length) {
                Enemy enemy;
                if ((enemy = (Enemy) actors[actorIndexMap[pathIds[path]]]).spriteId > -1 && enemy.frame > -1) {
                    enemy.frame = GameMath.frameOf(active ? 1 : 0);
                }
                enemy.state = active ? 1 : 0;
            }
        }
    }

    /**
     * Per-frame tick of the updatable actors, the effect slots and hitTimer. Enemies are updated
     * through the Enemy type.
     */
    private void updateActors() {
        for (int index = 0; index < updatables.length; index++) {
            if (updatables[index].type < 100) {
                ((Enemy) updatables[index]).update();
            } else {
                updatables[index].update();
            }
        }
        updateEffects();
        if (hitTimer > 0) {
            hitTimer--;
        }
    }

    /**
     * Picks one of eight headings from the velocity's angle and switches animation without
     * restarting it, then sets power from speed, capped at 100. 23040 and 46080 are 22.5 and 45 in
     * 10-bit fixed point, so each sector is centered on a multiple of 45 degrees; angles from
     * 337.5 give sector 8, which % 8 folds back to 0.
     */
    private static void updatePlayerSprite(Player ball) {
        int angle = GameMath.angle(ball.velocity.x, ball.velocity.y);
        int fixedAngle = (angle << 10) + 23040;
        // One of 8 headings, each 45 degrees wide
        int sector = GameMath.div(fixedAngle, 46080) >> 10;
        int heading;
        if ((heading = sector % 8) != ball.heading) {
            ball.heading = heading;
            // The frame index survives the animation switch, so playback continues from the same
            // frame.
            int frameIndex = GameMath.frameIndex(ball.frame);
            ball.setAnimation(ball.spriteId, heading);
            ball.frame = GameMath.withFrameIndex(ball.frame, frameIndex);
        }
        ball.power = (GameMath.mul(76800, GameMath.div((int) GameMath.length(ball.velocity), 30720)) >> 10) * 3;
        if (ball.power > 100) {
            ball.power = 100;
        }
    }

    /**
     * Shows a status text from texts[56 + index] for 15 frames. Index 0 appends a line with the
     * amount and an exclamation mark when the amount is positive; indices 1 and 2 show texts[67]
     * instead.
     */
    private void showStatusMessage(int index, int amount) {
        String text = GameCanvas.texts[56 + index];
        switch (56 + index) {
            case 56:
                if (amount > 0) {
                    text = text.concat("\n").concat(Integer.toString(amount)).concat("!");
                }
                break;
            case 57:
            case 58:
                text = GameCanvas.texts[67];
                break;
            default:
                break;
        }
        showMessage(text, 15);
    }

    private void clearMessage() {
        messageLines = null;
    }

    /**
     * Central event dispatcher. target is an actor id when byId is set, and otherwise an actor
     * index, or 0 for the level itself. Relay actors (101) forward to each of their targets, or
     * store the action for later when they have a countdown; type 106 forwards to its own stored
     * target. Actions 3, 17, 19 and 20 change the score or pendingCount, 22 blocks an enemy, 23 to
     * 25 control the timed area, 100 and up show messages, and the rest go to triggerActorAction.
     */
    public final void triggerAction(int target, int action, int value, boolean byId) {
        if (target < 0) {
            return;
        }
        // A negative action comes from a signed byte. Masking restores the range 0 to 255, so -100
        // becomes 156, which shows a message.
        if (action < 0) {
            action = 0xff & action;
        }
        if (action >= 100) {
            showStatusMessage(action - 100, value);
            return;
        }
        Actor actor = null;
        if (byId && target > -1 && target < actorIndexMap.length) {
            int index = actorIndexMap[target];
            actor = actors[index];
        }
        // Id 0 is never handled as a relay here.
        if (actor != null && target != 0) {
            switch (actor.type) {
                case 101:
                    if (actor.countdown <= 0) {
                        if (actor.targets != null && actor.targets.length > 0) {
                            for (int index = 0; index < actor.targets.length; index++) {
                                triggerAction(actor.targets[index], action, value, true);
                            }
                            return;
                        }
                    } else {
                        actor.count = 0;
                        actor.timer = actor.countdown;
                        actor.targetAction = (byte) action;
                        actor.param = (short) value;
                    }
                    return;
                case 106:
                    triggerAction(actor.targetId, actor.targetAction, actor.param, true);
                    return;
                default:
                    break;
            }
        }
        int scoreChanged = 0;
        int oldScore = this.score;
        switch (action) {
            case 3:
                this.score += value;
                needRedraw = true;
                scoreChanged = 1;
                break;
            case 17:
            case 20:
                // Actions 17 and 20 read a counter actor: 17 adds value times its count to the
                // score, and 20 sets pendingCount to (count + 1) times value.
                if (byId && target > -1) {
                    target = actorIndexMap[target];
                }
                if (action == 17) {
                    int amount = value * actors[target].count;
                    this.score += amount;
                    needRedraw = true;
                    scoreChanged = 1;
                    break;
                }
                pendingCount = (byte) ((actors[target].count + 1) * value);
                break;
            case 19:
                pendingCount += value;
                break;
            case 22:
                {
                    // Action 22 moves the ball into the enemy through action 10, blocks the enemy,
                    // and parks its animation 1 on the last frame.
                    if (byId && target > -1) {
                        target = actorIndexMap[target];
                    }
                    triggerAction(target, 10, 0, false);
                    Enemy enemy;
                    (enemy = (Enemy) actors[target]).blocked = true;
                    enemy.startAnimation();
                    if (enemy.spriteId != -1) {
                        enemy.frame = GameMath.withAnimation(enemy.frame, 1);
                        enemy.frame = GameMath.withFrameIndex(enemy.frame, GameMath.animations[enemy.spriteId][GameMath.animationIndex(enemy.frame)][0] - 1);
                    }
                    break;
                }
            case 23:
                enterState((byte) 8);
                break;
            case 24:
                enterState((byte) 9);
                break;
            case 25:
                cutsceneDone = true;
                break;
            default:
                // Other actions are passed on when the target is an index, or an id above 0.
                if (byId && target > 0 || !byId) {
                    triggerActorAction(target, action, byId);
                }
                break;
        }
        // An extra life for every million points
        if (scoreChanged != 0 && this.score / 1000000 != oldScore / 1000000) {
            lives++;
            needRedraw = true;
            showStatusMessage(23, -1);
        }
    }

    public final void triggerActorAction(int target, int action, boolean byId) {
        Enemy enemy = null;
        Actor actor = null;
        int index = target;
        int resolved = 0;
        if (byId && target > -1 && target < actorIndexMap.length) {
            index = actorIndexMap[target];
            actor = actors[index];
            if (actors[index].type < 100) {
                enemy = (Enemy) actors[index];
            }
            resolved = 1;
        }
        switch (action) {
            case 0:
                {
                    Actor shown;
                    if (((Actor) (shown = actors[index])).hidden) {
                        shown.hidden = false;
                        if (enemy == null) {
                            enemy = (Enemy) shown;
                        }
                        addSpark(3, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                        return;
                    }
                    if (shown.type < 100) {
                        Enemy animated = (Enemy) shown;
                        Actor animatedActor = animated;
                        animated.startAnimation();
                        if (animatedActor.points > 0) {
                            triggerAction(0, 3, animatedActor.points, false);
                            return;
                        }
                        break;
                    }
                    if (shown.type == 104) {
                        shown.countdown = shown.period;
                        return;
                    }
                    if (shown.type == 106) {
                        triggerAction(shown.targetId, shown.targetAction, shown.param, true);
                        return;
                    }
                    if (shown.type == 107) {
                        int choice = clampValue(shown.count, shown.maxCount - 1);
                        if (shown.targets[choice] > -1) {
                            triggerAction(shown.targets[choice], shown.actions[choice], shown.params[choice], true);
                        }
                        return;
                    }
                    break;
                }
            case 1:
                if (resolved == 0) {
                    actor = actors[index];
                }
                if (actor.hidden) {
                    actor.hidden = false;
                    Enemy shownEnemy = (Enemy) actor;
                    addSpark(3, shownEnemy.position.x + (shownEnemy.width >> 1), shownEnemy.position.y + (shownEnemy.height >> 1), shownEnemy.layer);
                    return;
                }
                if (actor.type == 104) {
                    actor.countdown = actor.period;
                    return;
                }
                if (actor.type != 100 && actor.type != 105) {
                    if (actor.type == 107) {
                        int choice = clampValue(actor.count, actor.maxCount - 1);
                        if (actor.targets[choice] > -1) {
                            triggerAction(actor.targets[choice], actor.actions[choice], actor.params[choice], true);
                        }
                        return;
                    }
                    if (actor.type == 106) {
                        triggerAction(actor.targetId, actor.targetAction, actor.param, true);
                        return;
                    }
                    break;
                }
                triggerAction(index, 5, -1, false);
                return;
            case 2:
                if (resolved == 0) {
                    enemy = (Enemy) actors[index];
                }
                if (!((Actor) enemy).hidden) {
                    ((Actor) enemy).hidden = true;
                    addSpark(2, enemy.position.x + (enemy.width >> 1), enemy.position.y + (enemy.height >> 1), enemy.layer);
                    return;
                }
                break;
            case 5:
                if (resolved == 0) {
                    actor = actors[index];
                }
                actor.count++;
                if (actor.type == 100) {
                    if (actor.count > actor.maxCount) {
                        actor.count = actor.maxCount;
                        return;
                    }
                    if (actor.count == actor.maxCount && actor.targetId > -1) {
                        triggerAction(actor.targetId, actor.targetAction, actor.param, true);
                        return;
                    }
                    break;
                }
                if (actor.type == 107) {
                    if (actor.count > actor.maxCount) {
                        actor.count = actor.maxCount;
                        return;
                    }
                    break;
                }
                triggerAction(actor.targetId, actor.targetAction, actor.param, true);
                return;
            case 6:
                if (resolved == 0) {
                    actor = actors[index];
                }
                actor.count--;
                if (actor.count == actor.maxCount && actor.targetId > -1) {
                    triggerAction(actor.targetId, actor.targetAction, actor.param, true);
                    triggerAction(index, 7, -1, false);
                    return;
                }
                if (actor.type == 107) {
                    if (actor.count < 0) {
                        actor.count = 0;
                        return;
                    }
                    break;
                }
                triggerAction(actor.targetId, actor.targetAction, actor.param, true);
                return;
            case 7:
                actors[index].count = actors[index].initialCount;
                return;
            case 10:
                {
                    Enemy entrance;
                    if ((entrance = (Enemy) actors[index]).type == 7) {
                        addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                    }
                    player.position.set(entrance.position.x + (entrance.width >> 1), entrance.position.y + (entrance.height >> 1));
                    player.setMode((short) 3);
                    player.lastHit = entrance.index;
                    entrance.countdown = 30;
                    return;
                }
            case 11:
                player.setMode((short) 0);
                player.visible = true;
                player.velocity.x = -player.velocity.x;
                player.velocity.y = -player.velocity.y;
                player.velocity.assign(GameMath.scale(GameMath.normalize(player.velocity), 15360));
                addSpark(3, player.position.x, player.position.y, ((Enemy) player).layer);
                if (player.lastHit == -1) {
                    player.lastHit = index;
                    return;
                }
                break;
            case 12:
                if (resolved == 0) {
                    enemy = (Enemy) actors[index];
                }
                if (enemy.spriteId != -1) {
                    enemy.frame = GameMath.frameOf(2);
                }
                enemy.state = 1;
                if (enemy.targetId > -1) {
                    triggerAction(enemy.targetId, enemy.targetAction, ((Actor) enemy).param, true);
                    return;
                }
                break;
            case 13:
                if (enemy.state != 1) {
                    enemy.startAnimation();
                    enemy.state = 1;
                    return;
                }
                break;
            case 14:
                enemy.resetAnimation();
                enemy.state = 0;
                break;
            case 18:
                enemy.resetAnimation();
                if (enemy.state != 0) {
                    enemy.state = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private int findSegmentIndex(int dataOffset) {
        for (int path = 0; path < segmentRanges.length >> 1; path++) {
            if (dataOffset >= segmentRanges[path << 1] && dataOffset <= segmentRanges[(path << 1) + 1]) {
                return path;
            }
        }
        return -1;
    }

    // Scales level coordinates by 768/1024
    public static int toFixed(int value, boolean isFixed) {
        if (isFixed) {
            return GameMath.mul(value, 768);
        }
        return value * 768 >> 10;
    }

    private static int fromFixed(int value, boolean isFixed) {
        if (isFixed) {
            return GameMath.divFrac(value, 768);
        }
        return GameMath.divFrac(value << 10, 768) >> 10;
    }

    private void loadTiles(int variant) {
        tileW = (short) (levelWidth / 10);
        tileH = (short) (levelHeight / 12);
        int resource = 0;
        switch (levelType) {
            case 0:
                resource = 196643;
                break;
            case 1:
                resource = 327709;
                break;
            case 2:
                resource = 262170;
                break;
            default:
                break;
        }
        byte[] data = GameCanvas.loadResource(resource + variant);
        tiles = new byte[data[0] & 0xff][];
        int offset = 1;
        for (int cell = 0; cell < tiles.length; cell++) {
            int size;
            if ((size = data[offset++] & 0xff) > 0) {
                tiles[cell] = new byte[size];
                for (int index = 0; index < size; index++) {
                    tiles[cell][index] = data[offset++];
                }
            }
        }
    }

    private static Enemy[] filterEnemies(Actor[] source) {
        Vector vector = new Vector<>();
        for (int index = 0; index < source.length; index++) {
            if (index % 5 == 0) {
                GameCanvas.loadingTick();
            }
            if (source[index].type < 100 && ((Enemy) source[index]).collisionType != -1) {
                vector.addElement(source[index]);
            }
        }
        Enemy[] filtered = new Enemy[vector.size()];
        vector.copyInto(filtered);
        return filtered;
    }
}
