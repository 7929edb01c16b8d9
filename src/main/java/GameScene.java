/*
 * Runs one board of a ball game. The constructor only records mode and level and enters the
 * loading state, so the first update() call reads the level resource through loadScene: sprite
 * table, tile layers, actor groups and collision-segment layouts. After that, update() is a
 * per-frame state machine and paint() draws the same state; in the play states each frame moves
 * the camera, then stepPhysics runs five sub-steps of input, forces, integration, pivot poses,
 * collision and bounce for the walker. Collisions call performAction, which resolves actor ids
 * through actorIndexMap and chains further actions, scores, messages and state changes. Entering a
 * room swaps actor lists, decorations and segment layout for the room's own and keeps the board's
 * in saved fields until leaving puts them back; the static effect and popup slots and MainMidlet's
 * projection values are shared by these methods.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A single game board: level layout (segments and pivots), the actors placed on it,
 * the walker, the launcher, the camera, the room timer and the HUD.
 */
public final class GameScene {
    /**
     * The owning screen; here it is only used to submit the final score from the game-over dialog.
     */
    private GameScreen engine;
    /**
     * Current state code. 0 and 2 run play (0 also checks the demo and ball-save timers), 3 snaps
     * the camera and turns into 2, 4 loads, 5 and 7 tour the board corners, 6 is the game-over
     * sequence, 8 and 9 enter and leave a room and always end by switching to another state, and
     * 10 calls MainMidlet.setDemoState(3).
     */
    private byte state;

    /**
     * State that update and showDialog switch to when MainMidlet.hasDemoMode() is set and the demo
     * timer ran out, or when the game ends in demo mode.
     */
    private static final int STATE_INTRO = 10;

    /** Live effects, five ints each: {type, frame, x, y, layer}. */
    public static int[] effectSlots = null;
    /** Floating score numbers, four ints each: {value, lifetime, x, y}. */
    public static int[] popupSlots = null;
    /**
     * Running score; it grows only through actions 3 and 17 in performAction, which also award a
     * spare ball per million points.
     */
    public int score;
    /**
     * Value set by actions 19 and 20 and sent along with the score when the game ends.
     */
    public byte comboCount;
    /**
     * Spare balls: 2 after load, drawn as that many icons in the HUD. A lost walker with 0 left
     * ends the game; the cheat key can raise it up to 6.
     */
    public byte lives;
    public Sprite[] digitSprites;
    public Sprite[] hudDigits;
    public Sprite backdrop;
    /**
     * Guards load so the loading state reads the level only once.
     */
    public boolean loaded = false;
    /**
     * Board variant 0, 1 or 2; it picks the size pair in boardSizes and the game-over backdrop
     * sprite, and modes 1 and 2 add their own room rules in updateRoom.
     */
    public byte mode;
    public int levelId;
    /**
     * setStateFlagged ORs bit 4 in on every change that does not end in state 6; entering state 6
     * overwrites the whole value with 8.
     */
    public int flags = 0;
    public Sprite[] launchHand;
    public Sprite launchArm;
    public Sprite sideIconA;
    public Sprite sideIconB;
    public Sprite armsSprite;
    public Sprite bodySprite;
    public Sprite gameOverBackdrop;
    public Sprite[] eyeSprites;
    public Sprite bowlMask;
    /**
     * Frame counter when the game-over sequence started; the walker begins to fall 40 frames
     * later.
     */
    public int startTick;
    /**
     * Frame count shared by several uses: the charging time of a non-hero walker in the launcher,
     * the mode 1 respawn interval and the delays between the mode 2 chaser's steps.
     */
    public int countdown;
    /**
     * 128 right after the boost key is taken. applyForces acts only on the value 128, every later
     * sub-step lowers it, and the key is accepted again only when it is back at 0.
     */
    public short boostTimer = 0;
    public static boolean muted = false;
    /**
     * Launcher pull in pixels, added to the hand's drawn y. Charging raises it to at most 20;
     * after release it counts up every frame until updateLauncher's limit ends the launch.
     */
    public int launcherPull;
    /**
     * Set together with the seven-second timer started when a launch finishes; losing the walker
     * while it is set costs no spare ball and shows a message instead.
     */
    public boolean ballSaveActive;
    /**
     * Offset of the arms sprite on the game-over screen; each component is -1, 0 or 1 and changes
     * every eighth frame.
     */
    public int bobX;
    public int bobY;
    /**
     * Which eye sprite the game-over screen shows: 1, then 0 while the falling walker passes the
     * eye band, then -1 for none.
     */
    public int eyeFrame;
    /**
     * Set when the falling walker reaches the bowl; from then on the bowl mask is drawn over it.
     */
    public boolean ballLanded;
    /**
     * Pixel x of the walker on the game-over screen, before the backdrop's centring shift.
     */
    public int baseX;
    /**
     * Game-over walker centre below the backdrop top; it starts at minus two walker sizes, above
     * the picture.
     */
    public int slideOffset;
    /**
     * Pixels added to slideOffset per frame; it grows by one each falling frame, so the fall
     * speeds up.
     */
    public int slideStep;
    /**
     * Game-over phase: 0 waiting, 1 falling, 2 sliding into the bowl, 4 done and waiting for the
     * message to close before the score dialog.
     */
    public int slideState;
    /**
     * Key mask that raises the left pivots. Bit 0x10 is also the launch key: setState adds it in
     * state 0 and removes it in states 2 and 3, so charging the launcher leaves the pivots down.
     */
    public int leftKeys = 20;
    /**
     * Same mask for the right pivots, with the same handling of bit 0x10.
     */
    public int rightKeys = 24;
    /**
     * Remaining time of the ball-save timer or the room timer, in milliseconds; drawOverlay shows
     * it in whole seconds inside a room.
     */
    public int timerMillis;
    /**
     * True while the timer runs; tickTimer reports it and stopTimer clears it.
     */
    public boolean timerRunning;
    /**
     * Wall-clock time of the last tick; 0 makes tickTimer start measuring from its next call, so
     * that call subtracts nothing.
     */
    public static long lastTickMillis = 0L;
    /**
     * Camera goal in position units (pixels times 1024), used only while focusActor is null.
     */
    public int targetX;
    public int targetY;
    /**
     * Actor the camera follows; null makes it head for targetX and targetY instead.
     */
    public Creature focusActor;
    /**
     * The four board corners as x, y pairs in position units, which states 5 and 7 visit in turn.
     */
    public int[] waypoints;
    public int waypointIndex;
    /**
     * Top-left of the view in pixels, taken from the cameraFixed fields after each move.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera origin with ten extra fraction bits; scroll steps are added here and cameraX is this
     * shifted right by 10.
     */
    public int cameraFixedX;
    public int cameraFixedY;
    /**
     * Lowest camera and walker position in position units: 0 on the board, the room's top-left
     * inside a room. resolveCollisions also uses it for the room's walls.
     */
    public int minX;
    public int minY;
    /**
     * Last camera step per axis in position units; 0 once the goal is within a pixel or an edge
     * stops it.
     */
    public int scrollDX = 0;
    public int scrollDY = 0;
    /**
     * True while the camera still moves. The tours wait for false before picking the next corner,
     * and the launcher ignores the launch key until it is false.
     */
    public boolean scrolling;
    /**
     * Wrapped lines of the current message, or null when none shows.
     */
    public String[] messageLines;
    /**
     * Frame when the message finished revealing; it closes messageDuration frames after that.
     */
    public int messageTick = -1;
    public int messageDuration;
    /**
     * Width in pixels uncovered so far, grown by messageLineStep each frame.
     */
    public int messageReveal;
    /**
     * Reveal step, the frame width of sprite slot 6; messageLineCount, the first value of that
     * slot's first animation data, is how many trailing sprites follow the reveal edge.
     */
    public int messageLineStep;
    public byte messageLineCount;
    /**
     * Height of the HUD band, the HUD digit height plus 3; the board is drawn below it.
     */
    public int hudHeight;
    /**
     * Tile layer 0: sprite slot of its cells, row length, pixel offset and one cell byte per tile,
     * with -1 for empty.
     */
    public byte layer0Set;
    public byte layer0Stride;
    public short layer0OffsetX;
    public short layer0OffsetY;
    public byte[] layer0Data;
    /**
     * Upper tile layer in the same layout; null data means the level has none and drawTiles
     * returns at once.
     */
    public byte layer1Set;
    public byte layer1Stride;
    public short layer1OffsetX;
    public short layer1OffsetY;
    public byte[] layer1Data;
    /**
     * Number of entries in actors; it must be set again whenever the list is swapped, before
     * rebuildActiveList.
     */
    public int actorCount = 0;
    /**
     * The up to two kind 29 actors; a lost walker re-shows them if they were hidden.
     */
    public Creature[] doorActors;
    /**
     * Actors in play: entries below kind 100 are Creatures, the rest plain GameObjects.
     * actorIndexMap maps ids to indices of this array.
     */
    public GameObject[] actors;
    /**
     * Creatures with a hit shape, tested against the walker every sub-step.
     */
    public Creature[] solidActors;
    /**
     * Actors that refreshActors updates every frame, built by rebuildActiveList.
     */
    public GameObject[] updateList;
    /**
     * Board lists kept aside while a room is active and put back on leaving.
     */
    public GameObject[] savedActors;
    public Creature[] savedSolids;
    public GameObject[][] savedLayers;
    /**
     * Actor lists per draw layer, drawn layer by layer from 0 to 3 by paint.
     */
    public GameObject[][] actorLayers = new GameObject[4][];
    /**
     * Decoration entries per draw layer, five shorts each: sprite slot (-1 for none), x, y, width,
     * height.
     */
    public short[][] decorLayers = new short[4][];
    public short[][] savedDecorLayers;
    public short[][] roomDecorLayers = new short[4][];
    /**
     * Maps an actor id to its index in actors; ids that no actor uses map to 0.
     */
    public int[] actorIndexMap = null;
    /**
     * Actors read with layer -2, which become the room's actor list and draw layer 0.
     */
    public GameObject[] roomActors;
    public Creature[] roomSolids;
    /**
     * Actors read with layer -3, which become the room's draw layer 1.
     */
    public GameObject[] roomExtraActors;
    /**
     * Board or room size in pixels. worldW and worldH hold the same numbers, since toFixed and
     * roundFixed return their argument; inside a room they are the room's right and bottom edges.
     */
    public int levelW;
    public int levelH;
    public int worldW;
    public int worldH;
    /**
     * The kind 109 actor describing the room: pos is its top-left in position units, hitW and hitH
     * its size in pixels, linkIndex the id of the entry actor or -1, cooldown its time limit in
     * seconds or -1.
     */
    public Creature roomArea;
    /**
     * True between entering (state 8) and leaving (state 9) a room.
     */
    public boolean inRoom;
    /**
     * Set by action 25; cleared on entering and leaving a room.
     */
    public boolean exitReady;
    /**
     * Mode 2 chaser step: 0 moving in, 1 aiming, 2 firing, 3 leaving, -1 gone.
     */
    public int chaseState;
    /**
     * Offsets of the chaser's two parts from its own side of the room, in position units:
     * chaseOffsetX places sprite 8 or 9 and chaseOffset places sprite 10.
     */
    public int chaseOffset;
    /**
     * Chaser height below the room top in position units, or -1 when no chaser is out.
     */
    public int chaseY;
    /**
     * 0 enters from the left edge, 1 from the right edge, where positions are measured from the
     * room's right side with negative offsets.
     */
    public int chaseSide;
    public int chaseOffsetX;
    /**
     * Where the moving part stops, negative on the right side; chaseSpan and chaseWidth are the
     * packed widths of elementSizes entries 8 and 10, shifted left by 10.
     */
    public int chaseBase;
    public int chaseSpan;
    public int chaseWidth;
    /**
     * Id of the kind 22 actor that clearExitTarget resets when a room is entered; -1 if none was
     * read.
     */
    public int exitTarget = -1;
    /**
     * True when the room has a time limit; updateRoom leaves the room when its timer ends.
     */
    public boolean hasPendingSwitch;
    /**
     * Height in pixels of the band filled at the top of a mode 2 room, from the room top down to
     * the first room decoration's y.
     */
    public int arrowWidth;
    /**
     * True while the walker is above that decoration line in a mode 2 room; the walker is hidden
     * then and paint draws sideIconB in its place, clipped near the line.
     */
    public boolean pastMidpoint;
    /**
     * Board world size kept while a room replaces it.
     */
    public int savedX;
    public int savedY;
    /**
     * Visible area in pixels: 176 by 208 in a room, otherwise 208 wide and 208 less the HUD high.
     */
    public int viewW;
    public int viewH;
    /**
     * Resources 131072 and up, held only while loadScene runs.
     */
    public static byte[][] paletteBlobs;
    /** Packed sizes per effect type: low byte width, high byte height. */
    public static final int[] elementSizes = {-1, 7448, 6425, 12848, 6168, 3084, 4624, 1028, 14159, 8281, 17967};
    /**
     * Frame height of sprite slot 1, used to shorten the launcher rope by half of it.
     */
    public int padHeight;
    /** Board width and height per mode. */
    public static final short[] boardSizes = {321, 519, 331, 544, 321, 521};
    /**
     * Number of tile-layer blocks read so far; only the first two become layers 0 and 1.
     */
    public int tileCounter = 0;
    /**
     * Both are set to 11 by loadScene: the level's sprites take slots from 11 up, after the fixed
     * slots 0 to 10 that load fills.
     */
    public static int spriteBase;
    public static int slotBase;
    /**
     * Level-file sprite id to slot number; it exists only while loadScene runs and is set to null
     * after.
     */
    private static int[] idRemap;
    /**
     * When true, the next paint repaints the HUD band.
     */
    public boolean redraw;
    public Walker hero;
    /**
     * Walker currently sitting in the launcher, or null.
     */
    public Walker launcherBall;
    /**
     * Set while an impulse is pending; applyForces adds impulse while it is set and integrate
     * clears it after the move.
     */
    public boolean bumped;
    /**
     * Counts down per frame after a bumper hit; a bumper hit restarts it only once it reaches 0.
     */
    public byte bounceCooldown;
    /**
     * Extra acceleration from bumpers and pivot flicks, in position units.
     */
    public Vec2 impulse = new Vec2();
    /**
     * The launcher segment's end points x1, y1, x2, y2 in position units; loadLauncher puts the
     * walker on the second point.
     */
    public int[] boundsBox = new int[4];
    /**
     * Unit vector along the launcher segment from its first point to its second, the direction the
     * launch charge pushes.
     */
    public Vec2 glideVector;
    /**
     * Multiplier for glideVector when pendingKick is set.
     */
    public int aimIndex;
    /**
     * When set, the next applyForces adds glideVector times aimIndex once and clears it.
     */
    public boolean pendingKick;
    /**
     * Four shorts per segment, x1, y1, x2, y2 in pixels; updatePivots rewrites a pivot segment's
     * second point.
     */
    public short[] segments;
    /**
     * Flag bits per segment from readLayout: 1 rail, 2 kill line, 4 pivot, 8 trigger, 16 launcher,
     * 32 rail without gravity or drag, 64 pass-through zone, 256 ramp, 512 bumper, with 1024 and
     * 2048 refining ramps.
     */
    public short[] segFlags;
    /**
     * Unit normal per segment, 1024 long; updatePivots replaces a pivot's with its pose normal.
     */
    public Vec2[] segNormals;
    /**
     * Per chain, the first and last offset in segments it covers, stored in pairs.
     */
    public int[] segRanges;
    /**
     * Per chain, the extra values its kind carried in the file, or null.
     */
    public int[][] segParams;
    /**
     * Offset in segments of each pivot's segment.
     */
    public int[] pivotIdx;
    /**
     * Per pivot, the segment's second point in each of five poses, in position units; pose 0 is
     * the rest position.
     */
    public Vec2[][] pivotPoints;
    /**
     * Per pivot and pose, five unit directions: index 2 is the pose normal, and 0, 1, 3 and 4 lean
     * 20 and 7 degrees to either side of it.
     */
    public Vec2[][][] pivotArcs;
    /**
     * Per pivot, the id of the actor that setSwitchState turns on and off with it.
     */
    public byte[] pivotActorIds;
    /**
     * Bit k set when pivot k is raised by the left keys; maskRight does the same for the right
     * keys.
     */
    public int maskLeft;
    public int maskRight;
    /**
     * The board layout, stored by readLayout for layout id 0 and restored by swapLayers(true).
     */
    public short[] savedSegments;
    public short[] savedSegFlags;
    public Vec2[] savedSegNormals;
    public int[] savedSegRanges;
    public int[][] savedSegParams;
    public int[] savedPivotIdx;
    public Vec2[][] savedPivotPoints;
    public Vec2[][][] savedPivotArcs;
    public byte[] savedPivotActorIds;
    public int savedMaskLeft;
    public int savedMaskRight;
    /**
     * The room layout, read with layout id -2; null normals mean the level has no room layout.
     */
    public short[] altSegments;
    public short[] altSegFlags;
    public Vec2[] altSegNormals;
    public int[] altSegRanges;
    public int[][] altSegParams;
    public int[] altPivotIdx;
    public Vec2[][] altPivotPoints;
    public Vec2[][][] altPivotArcs;
    public byte[] altPivotActorIds;
    public int altMaskLeft;
    public int altMaskRight;
    /**
     * True while the left keys hold the left pivots up; rightHeld does the same for the right.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Pose counters: raised by one per sub-step while held, up to 7, and lowered after release;
     * only 0 to 4 are drawn poses.
     */
    public byte leftPhase;
    public byte rightPhase;
    /**
     * Set by updatePivots: bit 2 when the left pivots count as swinging, bit 4 for the right.
     */
    public byte flickFlags;
    /**
     * Bit per pivot that is up or still moving; a pivot's segment follows its pose only while its
     * bit is set.
     */
    public int activeMask;
    /**
     * Idle tracking for the camera tour: -1 while the walker touches no segment, -2 after it
     * touches a pivot, then 36 once it nearly stops there, counting down per frame to the tour.
     */
    public byte idleTimer;
    /**
     * Squared distance to the contact findContact picked, or -1.
     */
    public int contactDistSq;
    /**
     * Index of the pivot touched, counting flag 4 segments in segment order, or -1.
     */
    public int contactPivot;

    /**
     * Only records the arguments; state 4 makes the first update call load the level, so nothing
     * in the scene is usable before that.
     */
    public GameScene(GameScreen engine, byte mode, int levelId) {
        this.engine = engine;
        this.mode = mode;
        this.levelId = levelId;
        setState(4);
    }

    private void loadSprites() {
        loadGameOverSprites();
        launchArm = new Sprite(131082);
        launchHand = new Sprite(131083).splitColumns(2);
        if (mode == 2) {
            sideIconA = new Sprite(131081);
            sideIconB = new Sprite(131080);
        }
        MainMidlet.buildFadeFrames(Walker.size, 16736768);
    }

    /** Forces the top HUD band to be repainted. */
    public final void markDirty() {
        redraw = true;
    }

    private void loadGameOverSprites() {
        armsSprite = new Sprite(131073);
        gameOverBackdrop = new Sprite(131074 + mode);
        bodySprite = new Sprite(131077);
        bowlMask = new Sprite(131078);
        eyeSprites = new Sprite(131079).splitColumns(2);
    }

    /**
     * Changes state, then sets bit 4 in flags unless the state it settled on is 6; it tests the
     * field after setState, because states 3, 8 and 9 replace themselves.
     */
    private void setStateFlagged(byte newState) {
        setState((int) newState);
        if (state != 6) {
            flags |= 4;
        }
    }

    /**
     * Enters a state and runs its entry work; several cases call setState again, so the final
     * state can differ from the argument.
     */
    private void setState(int newState) {
        state = (byte) newState;
        switch (state) {
        case 0:
            // Idle tracking restarts, and the launch key bit joins both pivot masks, so during
            // play the launch key also raises the pivots.
            idleTimer = -1;
            leftKeys |= 0x10;
            rightKeys |= 0x10;
            return;

        case 3:
            // Snaps the camera to its focus before play resumes, then continues as state 2.
            moveCamera(true);
            state = 2;
            // fall through
        case 2:
            // With the launch key removed from both masks, holding it to charge the launcher
            // leaves the pivots down.
            leftKeys &= ~0x10;
            rightKeys &= ~0x10;
            return;

        case 6:
            // Sets up the game-over animation; the hero walker is reused as the falling sprite, at
            // frame 0 with anim 50.
            GameScreen.clearPressedKeys();
            bobX = 0;
            bobY = 0;
            eyeFrame = 1;
            ballLanded = false;
            baseX = 104;
            // Starts two walker sizes above the backdrop so the walker falls in from outside the
            // picture.
            slideOffset = -Walker.size << 1;
            slideState = 0;
            slideStep = 1;
            hero.setFrame(0, 0);
            hero.anim = 50;
            startTick = GameScreen.frameCounter;
            // Replaces every flag bit with 8.
            flags = 8;
            return;

        case 8:
            // Entering is skipped when already in a room; the state still ends as 0.
            if (!inRoom) {
                // The backdrop is drawn over the room in paint; a sprite without image is dropped
                // so paint fills the border strips black instead.
                backdrop = new Sprite(-1);
                if (backdrop.image == null) {
                    backdrop = null;
                }

                // Lowers the board's pivots while the board layout is still active, so its
                // segments and switch actors are left at rest.
                resetPivots();
                minX = roomArea.pos.x;
                minY = roomArea.pos.y;
                // The board size is kept in savedX and savedY and replaced by the room's right and
                // bottom edges in pixels: a room whose left is at 100 px with width 177 gives
                // worldW 277.
                savedX = worldW;
                savedY = worldH;
                worldW = toFixed((minX >> 10) + roomArea.hitW);
                worldH = toFixed((minY >> 10) + roomArea.hitH);
                levelW = roundFixed(worldW);
                levelH = roundFixed(worldH);
                // The walker leaves any rail, and the recorded exit actor is reset.
                hero.pathSeg = -1;
                clearExitTarget();

                // Swaps in the room lists; the board's are kept in saved fields for state 9. The
                // room has three draw layers, of which layer 2 stays an empty list.
                savedActors = actors;
                savedSolids = solidActors;
                actors = roomActors;
                solidActors = roomSolids;
                savedLayers = actorLayers;
                actorLayers = new GameObject[3][0];
                actorLayers[0] = roomActors;
                actorLayers[1] = roomExtraActors;
                savedDecorLayers = decorLayers;
                decorLayers = roomDecorLayers;

                // actorCount must match the new list before rebuildActiveList, which also maps ids
                // to room indices.
                actorCount = actors.length;
                rebuildActiveList();
                // A cooldown of -1 means no limit. startTimer still runs and gives -1000 ms, but
                // updateRoom ticks only while hasPendingSwitch is set, and drawOverlay shows
                // nothing for negative seconds.
                hasPendingSwitch = roomArea.cooldown > -1;
                startTimer(roomArea.cooldown);
                inRoom = true;
                // Switches to the room layout (the board's stays if the level has none) and puts
                // its pivots at rest too.
                swapLayers(false);
                resetPivots();

                // With an entry actor the walker appears 12 pixels right and down of that actor's
                // position and moves at speed 15360 along the actor's angle, or a random angle
                // when the angle is negative.
                if (roomArea.linkIndex > -1) {
                    hero.vel.set(0, 0);
                    hero.accel.set(0, 0);
                    Creature entry = (Creature) actors[actorIndexMap[roomArea.linkIndex]];
                    hero.pos.set(entry.pos.x + 12288, entry.pos.y + 12288);
                    int angle;
                    if ((angle = entry.angle) < 0) {
                        angle = GameScreen.randomInt(360);
                    }
                    int speed = 15360;
                    hero.vel.set(MainMidlet.mulFixed(MainMidlet.sinLookup(angle), speed),
                            MainMidlet.mulFixed(MainMidlet.cosLookup(angle), speed));
                } else {
                    // Otherwise it starts at the room centre; hitW << 9 is half the width in
                    // position units.
                    hero.pos.set(minX + (roomArea.hitW << 9), minY + (roomArea.hitH << 9));
                }

                // Mode 1 shows its first hidden actor after 10 frames.
                if (mode == 1) {
                    countdown = 10;
                } else if (mode == 2) {
                    // Mode 2: the band height is measured from the room top to the first room
                    // decoration; the walker is reset to mode 0 and visible, and the first chaser
                    // comes after four frames.
                    arrowWidth = toFixed((roomDecorLayers[1][2] << 10) - roomArea.pos.y) >> 10;
                    exitReady = false;
                    hero.setMode((short) 0);
                    hero.visible = true;
                    countdown = 4;
                    chaseY = -1;
                }

                clearMessage();
                moveCamera(true);
            }

            // Entering always ends in play state 0.
            setState(0);
            return;

        case 9:
            // Leaving: the room's creatures are shown and reset and its kind 100 counters go back
            // to their start before the board lists are restored.
            if (inRoom) {
                backdrop = null;
                resetPivots();
                minX = 0;
                minY = 0;
                worldW = savedX;
                worldH = savedY;
                levelW = roundFixed(worldW);
                levelH = roundFixed(worldH);
                inRoom = false;
                exitReady = false;
                // Cancels the walker's trailing effect and stops the room timer.
                hero.sparkType = 5;
                hero.sparkTimer = -1;
                stopTimer();
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].kind < 100) {
                        Creature la = (Creature) actors[i];
                        la.hidden = false;
                        la.actState = 0;
                        la.reset();
                    } else if (actors[i].kind == 100) {
                        actors[i].stepIndex = actors[i].stepStart;
                    }
                }

                // Restores the board lists and layout; the saved references are cleared so the
                // next entry saves afresh.
                actors = savedActors;
                solidActors = savedSolids;
                savedActors = null;
                actorLayers = savedLayers;
                savedLayers = null;
                actorCount = actors.length;
                decorLayers = savedDecorLayers;
                savedDecorLayers = null;
                swapLayers(true);
                rebuildActiveList();
                resetPivots();
                clearMessage();
                // The walker is reloaded into the launcher, and state 3 snaps the camera before
                // state 2 resumes.
                loadLauncher(hero);
                setState(3);
                return;
            }

            // Outside a room, state 9 still picks a play state: 3 if a walker waits in the
            // launcher, otherwise 0.
            if (launcherBall != null) {
                setState(3);
                return;
            }

            setState(0);
            return;

        // Demo hand-over; the state stays 10 and no branch of update or paint handles it.
        case 10:
            MainMidlet.setDemoState(3);
            break;

        default:
            break;
        }
    }

    /** Resets the exit actor reserved for mode 0 and its linked actor. */
    private void clearExitTarget() {
        // Only when an exit actor was recorded: it resets, its linked actor resets and is shown
        // with timerCount -1, and in mode 0 action 93 then goes to actor id 7 by id.
        if (exitTarget > -1) {
            Creature la = (Creature) actors[actorIndexMap[exitTarget]];
            la.actState = 0;
            la.reset();
            Creature la1 = (Creature) actors[actorIndexMap[la.linkIndex]];
            la1.reset();
            la1.hidden = false;
            la1.timerCount = -1;

            if (mode == 0) {
                performAction(93, 7, -1, true);
            }
        }
    }

    /** Puts every pivot back into its released pose. */
    private void resetPivots() {
        // Setting every pivot's bit makes updatePivots write the phase 0 poses into segments; with
        // held false, the next updatePivots lowers the phases below 0 and clears the bits again.
        activeMask = maskRight | maskLeft;
        leftPhase = 0;
        rightPhase = 0;
        updatePivots();
        rightHeld = false;
        setSwitchState(maskRight, false);
        leftHeld = false;
        setSwitchState(maskLeft, false);
    }

    /**
     * Runs one frame of the current state, then advances the message in every state.
     */
    public final void update() {
        // When cheatEnabled is set, outside loading and game over: one key adds a spare ball up to
        // 6, the other sends action 23 to enter the room while the walker is in mode 0 on the
        // board.
        if (state != 4 && state != 6 && GameScreen.cheatEnabled) {
            if (GameScreen.wasPressed(4096) && lives < 6) {
                lives++;
                redraw = true;
            }

            if (!inRoom && GameScreen.wasPressed(16384) && hero.mode == 0) {
                performAction(0, 23, -1, false);
            }
        }

        switch (state) {
        case 0:
            // In demo mode play ends when the demo timer runs out.
            if (MainMidlet.hasDemoMode() && GameScreen.timerExpired()) {
                setStateFlagged((byte) STATE_INTRO);
                return;
            }

            // The ball-save timer only counts on the board; once it runs out, the next lost walker
            // costs a spare ball again.
            if (timerRunning && !inRoom && !tickTimer()) {
                ballSaveActive = false;
            }
            // fall through
        case 2:
            // Camera first, so that resolveCollisions in stepPhysics culls solid actors against
            // this frame's view.
            moveCamera(false);
            stepPhysics();
            updateHeroState();
            refreshActors();
            // A walker in the launcher is driven after the physics step while its launch phase is
            // active.
            if (launcherBall != null && launcherBall.launchPhase > -1) {
                updateLauncher();
            }

            if (inRoom) {
                updateRoom();
            }

            // When the idle count set by integrate reaches 0, the board tour (state 7) starts from
            // the first corner with the camera released from the walker.
            if (!inRoom && idleTimer > 0) {
                idleTimer--;
                if (idleTimer == 0) {
                    setState(7);
                    waypointIndex = 0;
                    setFocus(null);
                    setTarget(waypoints[waypointIndex << 1], waypoints[(waypointIndex << 1) + 1]);
                }
            }
            break;

        case 4:
            // Reads the key flag and discards the result while loading.
            GameScreen.wasPressed(64);
            if (!loaded) {
                GameScreen.showSpinner();
                // load ends in state 2, but setStateFlagged then makes state 5 the state after
                // loading, so play waits for the start key.
                load();
                setStateFlagged((byte) 5);
                Engine.executeCommand(4, 1 + mode);
                GameScreen.hideSpinner();
            }
            break;

        case 5:
        case 7:
            if (!scrolling) {
                // Once the camera has reached a corner it heads for the next; with four corners
                // the index wraps from 3 back to 0.
                waypointIndex = (waypointIndex + 1) % (waypoints.length >> 1);
                setTarget(waypoints[waypointIndex << 1], waypoints[(waypointIndex << 1) + 1]);
            }

            // Shift 4 moves the camera a sixteenth of the remaining distance per frame, capped at
            // 15360.
            moveCameraScaled(false, 4);
            refreshActors();

            if (state == 5) {
                // The start key hands the camera back to the walker and begins with the walker in
                // the launcher.
                if (GameScreen.wasPressed(32768)) {
                    setFocus(hero);
                    setState(2);
                    GameScreen.clearPressedKeys();
                }
                break;
            }

            // The state 7 tour lasts only while a key of mask 2584 or 1300 is down; releasing both
            // returns to play with the camera snapped back to the walker.
            if (!GameScreen.isKeyDown(2584) && !GameScreen.isKeyDown(1300)) {
                setState(0);
                setFocus(hero);
                moveCamera(true);
            }
            break;

        case 6:
            updateGameOver();
            break;

        default:
            break;
        }

        updateMessage();
    }

    /** Per-frame rules inside the room: the room timer, mode 1 respawns and the mode 2 chaser. */
    private void updateRoom() {
        // When the room timer runs out the room is left through state 9.
        if (hasPendingSwitch && !tickTimer()) {
            setStateFlagged((byte) 9);
        }

        // Every 7 frames (the first after the 10 set on entry) the first hidden actor in the room
        // list reappears near a point at the room's horizontal centre and a third of its height
        // down, shifted by randomSigned of a quarter of the room width on both axes.
        if (mode == 1) {
            countdown--;
            if (countdown == 0) {
                countdown = 7;
                Creature la = null;
                for (int k = 0; k < actors.length; k++) {
                    if (actors[k].hidden) {
                        la = (Creature) actors[k];
                        break;
                    }
                }

                if (la != null) {
                    // Room sizes in position units; a 177-pixel room gives span 181248.
                    int span = roomArea.hitW << 10;
                    int heightSpan = roomArea.hitH << 10;
                    int baseXPos = roomArea.pos.x + (span >> 1);
                    int baseYPos = roomArea.pos.y + heightSpan / 3;
                    la.pos.x = baseXPos + GameScreen.randomSigned(span >> 2);
                    la.pos.y = baseYPos + GameScreen.randomSigned(span >> 2);
                    la.hidden = false;
                }
            }
        }

        if (mode == 2) {
            // Every 20 frames up to actors.length random picks look for a hidden creature to show;
            // if all of them miss, nothing appears that time.
            if (GameScreen.frameCounter % 20 == 0) {
                for (int k = 0; k < actors.length; k++) {
                    GameObject lg;
                    if ((lg = actors[GameScreen.randomInt(actors.length)]).kind < 100 && lg.hidden) {
                        lg.hidden = false;
                        break;
                    }
                }
            }

            // hero.pos.y - 8192 is 8 pixels above the walker's centre, and the line is the first
            // room decoration's y; crossing upward hides the walker and crossing back shows it.
            int heroY = toFixed(hero.pos.y - 8192);
            int pathY = toFixed(roomDecorLayers[1][2] << 10);
            if (!pastMidpoint && heroY < pathY) {
                pastMidpoint = true;
                hero.visible = false;
            } else if (pastMidpoint && heroY >= pathY) {
                pastMidpoint = false;
                hero.visible = true;
            }

            if (countdown > 0) {
                countdown--;
            }

            // A new chaser starts when none is out and the delay has passed: a random height above
            // the decoration line less the packed height of entry 10, a random side, and a stop
            // between half of chaseWidth and half the room width.
            if (chaseY == -1 && countdown == 0) {
                chaseY = GameScreen.randomInt(roomDecorLayers[1][2] - (roomArea.pos.y >> 10) - (elementSizes[10] >> 8)) << 10;
                chaseSide = GameScreen.randomInt(2);
                chaseState = 0;
                chaseSpan = (elementSizes[8] & 0xff) << 10;
                chaseWidth = (elementSizes[10] & 0xff) << 10;
                chaseBase = (chaseWidth >> 1) + GameScreen.randomInt((roomArea.hitW << 9) - (chaseWidth >> 1));

                // On the right side offsets are measured from the right edge, so both start at 0
                // and chaseBase is negative; on the left both start a full width outside the room.
                if (chaseSide == 1) {
                    chaseBase = -chaseBase;
                    chaseOffsetX = 0;
                    chaseOffset = 0;
                    return;
                }

                chaseOffset = -chaseWidth;
                chaseOffsetX = -chaseSpan;
                return;
            }

            // State 0 first slides sprite 10 in by 2048 (2 pixels) per frame until fully in,
            // returning on the frame it reaches its end; then the other part moves 2 pixels per
            // frame toward chaseBase.
            if (chaseState == 0) {
                if (chaseSide == 0 && chaseOffset < 0 || chaseSide == 1 && chaseOffset > -chaseWidth) {
                    if (chaseSide == 0) {
                        chaseOffset += 2048;
                        if (chaseOffset > 0) {
                            chaseOffset = 0;
                            return;
                        }
                    } else {
                        chaseOffset -= 2048;
                        if (chaseOffset < -chaseWidth) {
                            chaseOffset = -chaseWidth;
                            return;
                        }
                    }
                } else {
                    if (chaseSide == 0) {
                        chaseOffsetX += 2048;
                    } else {
                        chaseOffsetX -= 2048;
                    }

                    // At its stop the part is snapped in place and the chaser aims for four
                    // frames.
                    if (chaseSide == 0 && chaseOffsetX >= chaseBase - chaseSpan || chaseSide == 1 && chaseOffsetX <= chaseBase) {
                        chaseOffsetX = chaseBase - (chaseSide == 0 ? chaseSpan : 0);
                        chaseState = 1;
                        countdown = 4;
                        return;
                    }
                }
            } else {
                // After the aim delay it fires: the shot point is 8 pixels from its stop toward
                // its own side, at its height plus the packed height of entry 10. A walker within
                // hit radius of that point is stopped dead and gets effect 3 instead of 4.
                if (chaseState == 1 && countdown == 0) {
                    chaseState = 2;
                    countdown = 4;
                    Vec2 shot = new Vec2(roomArea.pos);
                    shot.x += chaseSide == 0 ? chaseBase - 8192 : (roomArea.hitW << 10) + chaseBase + 8192;
                    shot.y += chaseY + (elementSizes[10] >> 8 << 10);
                    int shotType = 4;
                    if (MainMidlet.vectorLengthSq(shot.minus(hero.pos)) <= Walker.hitRadiusSq) {
                        hero.accel.set(0, 0);
                        hero.vel.set(0, 0);
                        shotType = 3;
                    }

                    spawnSpark(shotType, shot.x, shot.y, 1);
                    return;
                }

                // Four frames later the chaser starts to leave.
                if (chaseState == 2 && countdown == 0) {
                    chaseState = 3;
                    return;
                }

                // State 3 moves both parts back out by 3072 per frame; once both are past their
                // start, the chaser is gone and the next one comes after four frames.
                if (chaseState == 3) {
                    if (chaseSide == 0) {
                        chaseOffset -= 3072;
                        chaseOffsetX -= 3072;
                    } else {
                        chaseOffset += 3072;
                        chaseOffsetX += 3072;
                    }

                    if (chaseSide == 0 && chaseOffset <= -(MainMidlet.frameWidths[10] << 10) && chaseOffsetX <= -chaseSpan
                            || chaseSide == 1 && chaseOffset >= 0 && chaseOffsetX >= 0) {
                        countdown = 4;
                        chaseY = -1;
                        chaseState = -1;
                    }
                }
            }
        }
    }

    /** Drives the walker sitting in the launcher: charge while the key is held, then release. */
    private void updateLauncher() {
        // Phase 0 waits, 1 charges, 2 has released; -1 means the walker has left the launcher.
        switch (launcherBall.launchPhase) {
        case 0:
            // Holding the launch key once the camera has settled starts the charge: the walker's
            // acceleration becomes glideVector scaled by 10240.
            if (!scrolling && GameScreen.isKeyDown(16)) {
                launcherBall.launchPhase++;
                launcherBall.accel.set(glideVector);
                launcherBall.accel.scale(10240);
                launcherBall.anim = 10;
                return;
            }
            break;

        case 1:
            if (GameScreen.isKeyDown(16)) {
                // Every second frame the pull grows, to 20 at most, and every tenth step lowers
                // the walker one pixel (1024), so a full pull lowers it by 2 pixels.
                if (launcherPull < 20 && GameScreen.frameCounter % 2 == 0) {
                    launcherPull++;
                    if (launcherPull % 10 == 0) {
                        launcherBall.pos.y += 1024;
                    }
                }

                // anim grows by an eighth per frame (by 1 while under 16) until 75; each frame it
                // is still under 25 the charge is scaled by 1280 again. Starting from 10 that is
                // 11 frames: 10 to 16, then 18, 20, 22 and 24.
                if (launcherBall.anim < 75) {
                    if (launcherBall.anim < 25) {
                        launcherBall.accel.scale(1280);
                    }
                    launcherBall.anim = launcherBall.anim + (launcherBall.anim >> 3);
                }

                // While the key is held, a walker other than the hero releases itself after more
                // than 15 charging frames, going to phase 2 without the velocity step below.
                if (launcherBall != hero) {
                    countdown++;
                    if (countdown > 15) {
                        launcherBall.launchPhase = 2;
                        return;
                    }
                }
                break;
            }

            // Releasing the key fires: the charged acceleration becomes the velocity, the walker
            // switches to mode 2 and effect 3 marks the spot.
            launcherBall.launchPhase++;
            launcherBall.vel.set(launcherBall.accel);
            launcherBall.setMode((short) 2);
            launcherBall.anim = 1;
            spawnSpark(3, launcherBall.pos.x, launcherBall.pos.y, launcherBall.layer);
            return;

        case 2:
            // After release the pull counts up each frame; once it reaches (levelH - boundsBox[1])
            // >> 10 the launcher is emptied and the pull reset.
            launcherPull++;
            if (launcherPull >= levelH - boundsBox[1] >> 10) {
                launcherBall.launchPhase = -1;
                launcherBall = null;
                launcherPull = 0;
            }
            break;

        default:
            break;
        }
    }

    /** Advances the walker's animation and motion and emits its trailing effect. */
    private void updateHeroState() {
        switch (hero.mode) {
        case 0:
            // Sprite 1 plays through once; at its end the walker returns to mode 0 frame 0, and if
            // the game was in launch state 2 play starts with a seven-second ball save. The
            // trailing effect runs for 10 frames either way.
            if (hero.spriteId == 1) {
                if (MainMidlet.hasEndFlag(hero.frame)) {
                    hero.setMode((short) 0);
                    hero.setFrame(0, 0);
                    if (state == 2) {
                        setState(0);
                        startTimer(7);
                        ballSaveActive = true;
                    }
                    hero.sparkTimer = 10;
                }

                hero.advance();
                hero.updateTrail(false);
                break;
            }

            if (hero.alive) {
                // On sprite 0 a nearly still walker (speedSq 1024 or less) keeps its frame;
                // otherwise its facing follows its velocity before it advances.
                if (hero.spriteId == 0) {
                    if (hero.speedSq <= 1024) {
                        hero.updateTrail(false);
                        break;
                    }
                    updateFacing(hero);
                }
                hero.advance();
            }

            hero.updateTrail(false);
            break;

        case 1:
            hero.advance();
            break;

        case 3:
            hero.updateTrail(false);
            break;

        default:
            break;
        }

        // While sparkTimer is positive, one effect per frame is left at the previous position,
        // moved by randomSigned(4) pixels; when it runs out the effect type returns to 5. In a
        // mode 2 room nothing spawns and the timer does not count down.
        if (hero.visible && hero.sparkTimer > 0) {
            if (mode == 2 && inRoom) {
                return;
            }

            spawnSpark(hero.sparkType, hero.prevPos.x + GameScreen.randomSigned(4) * 1024,
                    hero.prevPos.y + GameScreen.randomSigned(4) * 1024, hero.layer);
            hero.sparkTimer--;
            if (hero.sparkTimer <= 0 && hero.sparkType != 5) {
                hero.sparkType = 5;
            }
        }
    }

    /**
     * Advances the game-over sequence one frame; slideState picks the branch.
     */
    private void updateGameOver() {
        // The skip key jumps to the end and closes the message, so the dialog comes up in the same
        // frame.
        if (GameScreen.wasPressed(64)) {
            slideState = 4;
            clearMessage();
        }

        if (slideState != 0 && slideState != 1) {
            if (slideState == 2) {
                // While sliding, the walker moves down until slideOffset plus one and a half
                // walker sizes would pass 75 plus the bowl mask height.
                if (slideOffset + Walker.size + (Walker.size >> 1) + slideStep <= 75 + bowlMask.height) {
                    slideOffset += slideStep;
                    hero.advance();
                    bobY = 1;
                    return;
                }

                // It then rests half a walker size above that point, and message 53 shows for 35
                // frames.
                slideOffset = 75 + bowlMask.height - (Walker.size >> 1);
                hero.setFrame(0, 0);
                slideState = 4;
                showMessage(GameScreen.texts[53], 35);
                hero.anim = 0;
                return;
            }

            // The dialog comes up once the message has closed.
            if (slideState == 4 && messageLines == null) {
                showDialog();
            }
        } else {
            // Every eighth frame the arms either move one pixel or return to centre: a roll of 0
            // to 5 moves left, 6 right, 8 up, 9 down, and 7 leaves them still.
            if (GameScreen.frameCounter % 8 == 0) {
                if (bobX == 0 && bobY == 0) {
                    int roll;
                    if ((roll = GameScreen.randomInt(10)) <= 5) {
                        bobX = -1;
                    } else if (roll < 7) {
                        bobX = 1;
                    } else if (roll == 8) {
                        bobY = -1;
                    } else if (roll == 9) {
                        bobY = 1;
                    }
                } else {
                    bobX = 0;
                    bobY = 0;
                }
            }

            if (slideState == 1) {
                // The fall speeds up by one pixel per frame each frame.
                slideOffset += slideStep;
                slideStep++;

                // The eye shows frame 0 while slideOffset is within the eye band that starts 25
                // pixels down, and is hidden once the walker passes it.
                if (slideOffset >= 25 && eyeFrame >= 0) {
                    if (slideOffset < 25 + eyeSprites[0].height) {
                        if (eyeFrame == 1) {
                            eyeFrame--;
                        }
                    } else if (eyeFrame == 0) {
                        eyeFrame--;
                    }
                }

                // When slideOffset plus a walker size reaches 75 the walker lands and starts
                // sliding, and the arms stop.
                if (slideOffset + Walker.size >= 75) {
                    slideState = 2;
                    ballLanded = true;
                    bobX = 0;
                    bobY = 0;
                }

                hero.advance();
                return;
            }

            // The fall begins 40 frames after the game-over state started.
            if (GameScreen.frameCounter - startTick > 40) {
                slideState = 1;
            }
        }
    }

    /**
     * Ends the game: in demo mode it goes to state 10, with cheatEnabled it submits -2 and no
     * extra values, otherwise the score with comboCount.
     */
    private void showDialog() {
        if (MainMidlet.hasDemoMode()) {
            setStateFlagged((byte) STATE_INTRO);
            return;
        }

        if (GameScreen.cheatEnabled) {
            engine.submitScore(-2, (int[]) null);
            return;
        }

        engine.submitScore(score, new int[] { comboCount });
    }

    /** Reads the two flipper keys and the boost key. */
    private void updateInput() {
        // Called every sub-step. A press raises the left pivots only when their bits are clear, so
        // pressing again while they are still falling back does nothing until they reach rest.
        if (GameScreen.isKeyDown(leftKeys)) {
            if ((activeMask & maskLeft) == 0) {
                activeMask |= maskLeft;
                leftHeld = true;
                setSwitchState(maskLeft, true);
            }
        } else if ((activeMask & maskLeft) != 0 && leftHeld) {
            // On release a phase above 4 drops to 4, so lowering starts from the top pose at once
            // instead of counting down through phases that draw the same pose.
            if (leftPhase >= 5) {
                leftPhase = 4;
            }

            leftHeld = false;
            setSwitchState(maskLeft, false);
        }

        if (GameScreen.isKeyDown(rightKeys)) {
            if ((activeMask & maskRight) == 0) {
                activeMask |= maskRight;
                rightHeld = true;
                setSwitchState(maskRight, true);
            }
        } else if ((activeMask & maskRight) != 0 && rightHeld) {
            if (rightPhase >= 5) {
                rightPhase = 4;
            }

            rightHeld = false;
            setSwitchState(maskRight, false);
        }

        // The boost key is taken only at 0; the return skips this sub-step's decrement so
        // applyForces sees exactly 128 once. With five sub-steps per frame the key is free again
        // about 26 frames later.
        if (boostTimer == 0 && GameScreen.isKeyDown(32)) {
            boostTimer = 128;
            return;
        }

        if (boostTimer > 0) {
            boostTimer--;
        }
    }

    /**
     * Starts the countdown in whole seconds; -1 gives -1000 ms.
     */
    private void startTimer(int seconds) {
        timerMillis = seconds * 1000;
        lastTickMillis = 0L;
        timerRunning = true;
    }

    /**
     * Counts down by real elapsed time when useWallClock is set, otherwise by a fixed 60 ms per
     * call, and returns whether it still runs. Callers tick once per frame, so without the wall
     * clock a 7-second timer lasts 117 frames.
     */
    private boolean tickTimer() {
        if (GameScreen.useWallClock) {
            if (lastTickMillis == 0L) {
                lastTickMillis = System.currentTimeMillis();
            }

            // The first call after startTimer subtracts 0 because lastTickMillis was set just
            // above.
            timerMillis = (int) (timerMillis - (System.currentTimeMillis() - lastTickMillis));
            lastTickMillis = System.currentTimeMillis();
        } else {
            timerMillis -= 60;
        }

        if (timerMillis <= 0) {
            stopTimer();
        }

        return timerRunning;
    }

    private void stopTimer() {
        timerMillis = 0;
        timerRunning = false;
    }

    /**
     * Setting scrolling here keeps the tours from picking the next corner before the camera has
     * moved.
     */
    private void setTarget(int tx, int ty) {
        this.targetX = tx;
        this.targetY = ty;
        scrolling = true;
    }

    private void setFocus(Creature focus) {
        this.focusActor = focus;
        scrolling = true;
    }

    /**
     * Limits the value to between -limit and limit, keeping its sign: (-50, 20) gives -20 and (5,
     * 20) gives 5.
     */
    private static int clampMagnitude(int value, int limit) {
        if (Math.abs(value) > limit) {
            if (value >= 0) {
                return limit;
            }
            return -limit;
        }

        return value;
    }

    /**
     * Follows at half the remaining distance per frame, capped at 30720.
     */
    private void moveCamera(boolean snap) {
        moveCameraTo(snap, 1, toFixed(30720));
    }

    private void moveCameraScaled(boolean snap, int shift) {
        moveCameraTo(snap, shift, toFixed(15360));
    }

    /**
     * Moves the camera so the focus actor or target sits in the middle of the view; snap jumps the
     * full distance. Distances are in position units, and the result is clamped to the world.
     */
    private void moveCameraTo(boolean snap, int shift, int limit) {
        // In a room the view is 176 wide (paint shifts it 16 pixels in) and 208 high; on the board
        // it is the full width below the HUD.
        if (inRoom) {
            viewW = 176;
            viewH = 208;
        } else {
            viewW = 208;
            viewH = 208 - hudHeight;
        }

        // View centre in pixels; shifting it by 10 puts it in the same units as the goal.
        int viewX = cameraX + (viewW >> 1);
        int viewY = cameraY + (viewH >> 1);
        int rawDx;
        int rawDy;
        if (focusActor == null) {
            rawDx = toFixed(targetX) - (viewX << 10);
            rawDy = toFixed(targetY) - (viewY << 10);
        } else {
            rawDx = toFixed(focusActor.pos.x) - (viewX << 10);
            rawDy = toFixed(focusActor.pos.y) - (viewY << 10);
        }

        if (snap) {
            scrollDX = rawDx;
            scrollDY = rawDy;
        } else {
            scrollDX = clampMagnitude(rawDx >> shift, limit);
            scrollDY = clampMagnitude(rawDy >> shift, limit);
        }

        // Within one pixel (1024) an axis stops, so the camera does not creep.
        if (Math.abs(rawDx) <= 1024) {
            scrollDX = 0;
        }

        if (Math.abs(rawDy) <= 1024) {
            scrollDY = 0;
        }

        // scrolling ends true if either axis moved without reaching an edge, and false otherwise.
        scrolling = true;

        if (scrollDX != 0) {
            cameraFixedX += scrollDX;
            if (cameraFixedX < toFixed(minX)) {
                cameraFixedX = toFixed(minX);
                scrollDX = 0;
                scrolling = false;
            } else if (cameraFixedX + (viewW << 10) >= worldW << 10) {
                cameraFixedX = (worldW << 10) - 1024 - (viewW << 10);
                scrollDX = 0;
                scrolling = false;
            }
        } else {
            scrolling = false;
        }

        if (scrollDY != 0) {
            cameraFixedY += scrollDY;
            if (cameraFixedY < toFixed(minY)) {
                cameraFixedY = toFixed(minY);
                scrollDY = 0;
            } else if (cameraFixedY + (viewH << 10) >= toFixed(levelH) << 10) {
                cameraFixedY = toFixed(levelH - 1 << 10) - (viewH << 10);
                scrollDY = 0;
            } else {
                scrolling = true;
            }
        }

        cameraX = cameraFixedX >> 10;
        cameraY = cameraFixedY >> 10;
    }

    /**
     * The reveal grows by one step per frame until it passes the screen width plus the trailing
     * sprites; messageTick follows it, so the duration counts from the full reveal.
     */
    private void updateMessage() {
        if (messageLines != null) {
            if (messageReveal < 208 + messageLineCount * messageLineStep) {
                messageReveal += messageLineStep;
                messageTick = GameScreen.frameCounter;
                return;
            }

            if (GameScreen.frameCounter - messageTick >= messageDuration) {
                clearMessage();
            }
        }
    }

    /**
     * Switches to font 1 before wrapping so the widths match the font used to draw, and wraps
     * lines to 204 pixels.
     */
    private void showMessage(String text, int duration) {
        if (GameScreen.fontSize != 1) {
            GameScreen.setFontSize(1);
        }

        messageLines = GameScreen.wrapText(text, 204);
        messageReveal = 0;
        messageTick = GameScreen.frameCounter;
        messageDuration = duration;
    }

    /**
     * Draws the current state; in the play and tour states layers go back to front from tile layer
     * 0 to the HUD, with actors, effects and the walker drawn on the layer they carry.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
        case 0:
        case 2:
        case 5:
        case 7: {
            int shiftX;
            // In a room the 176-pixel view is centred: 16 + 176 + 16 = 208.
            if (inRoom) {
                shiftX = 16;
            } else {
                shiftX = 0;
            }

            // Everything until the overlay is clipped to the area under the HUD.
            graphics.setClip(0, hudHeight, 208, 208 - hudHeight);
            // Every board coordinate is moved by minus the camera and down past the HUD.
            drawTiles(graphics, 0, -cameraX + shiftX, -cameraY + 0 + hudHeight, 208, 208);
            drawDecorations(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 0);
            drawUpperTiles(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 208, 208);

            // Mode 2 room: a filled band from the room top down the band height; while the walker
            // is above the line, sideIconB is drawn at its place, clipped at a height from the
            // decoration's y plus half its height.
            if (inRoom && mode == 2) {
                Engine.applyColor(graphics, 8257604);
                graphics.fillRect(-cameraX + shiftX + roomArea.drawPos.x, -cameraY + 0 + hudHeight + roomArea.drawPos.y,
                        toFixed(roomArea.hitW), arrowWidth);
                if (pastMidpoint) {
                    graphics.setClip(0, hudHeight, 208, toFixed(roomDecorLayers[1][2] + (roomDecorLayers[1][4] >> 1)) + -cameraY);
                    sideIconB.draw(graphics, (toFixed(hero.pos.x) >> 10) - (sideIconB.width >> 1) - cameraX + shiftX,
                            (toFixed(hero.pos.y) >> 10) - (sideIconB.height >> 1) - cameraY + 0 + hudHeight);
                    graphics.setClip(0, hudHeight, 208, 208 - hudHeight);
                }
            }

            drawActorLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 0);
            drawEffects(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 0);
            if (hero.layer == 0) {
                drawHeroLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 0);
            }

            drawDecorations(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 1);
            drawActorLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 1);
            drawEffects(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 1);
            if (hero.layer == 1) {
                drawHeroLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 1);
            }

            drawDecorations(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 2);
            drawActorLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 2);

            // The chaser's moving part uses sprite 9, lowered by that frame's height, while firing
            // and sprite 8 otherwise; sprite 10 follows chaseOffset. On the right side both are
            // placed from the room's right edge.
            if (inRoom && mode == 2 && chaseY > -1) {
                MainMidlet.drawEntry(graphics, chaseState == 2 ? 9 : 8, chaseSide,
                        (toFixed(roomArea.pos.x + (chaseSide == 1 ? (roomArea.hitW << 10) + chaseOffsetX : chaseOffsetX)) >> 10) - cameraX + shiftX,
                        (toFixed(roomArea.pos.y + chaseY) >> 10) + (chaseState == 2 ? MainMidlet.frameHeights[9] : (short) 0) - cameraY + 0 + hudHeight);
                MainMidlet.drawEntry(graphics, 10, chaseSide,
                        (toFixed(roomArea.pos.x + (chaseSide == 1 ? (roomArea.hitW << 10) + chaseOffset : chaseOffset)) >> 10) - cameraX + shiftX,
                        (toFixed(roomArea.pos.y + chaseY) >> 10) - cameraY + 0 + hudHeight);
            }

            // The room backdrop covers all layers drawn so far; without one, the border strips are
            // filled black instead.
            if (inRoom) {
                if (backdrop != null) {
                    backdrop.draw(graphics, 0, 0);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 208, 0);
                    graphics.fillRect(0, 208, 208, 0);
                    graphics.fillRect(0, 0, shiftX, 208);
                    graphics.fillRect(shiftX + 176, 0, shiftX, 208);
                }
            }

            // A walker on layer 2 is drawn above the room backdrop, with its layer 2 effects.
            if (hero.layer == 2) {
                drawHeroLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 2);
                drawEffects(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 2);
            }

            drawDecorations(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 3);
            drawActorLayer(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight, 3);
            drawPopups(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight);

            // The start hint blinks in state 5, showing for 4 frames and hiding for 4.
            if (state == 5 && (GameScreen.frameCounter & 4) != 0) {
                GameScreen.setFontSize(2);
                GameScreen.inMenuHint = true;
                GameScreen.drawText(graphics, GameScreen.getFormattedText(46, new String[] { GameScreen.texts[47] }), 104,
                        208 - (GameScreen.fontHeight << 1), Graphics.TOP | Graphics.HCENTER);
            }

            if (launcherBall != null && launcherBall.launchPhase > -1) {
                drawLauncher(graphics, -cameraX + shiftX, -cameraY + 0 + hudHeight);
            }

            drawOverlay(graphics);
            break;
        }

        // Game over uses the full screen; redraw is cleared before drawOverlay, so the HUD band is
        // not painted over it.
        case 6:
            graphics.setClip(0, 0, 208, 208);
            drawGameOver(graphics);
            redraw = false;
            drawOverlay(graphics);
            break;

        default:
            break;
        }

        // Leaves the clip at the full screen for whatever is drawn next.
        graphics.setClip(0, 0, 208, 208);
    }

    private void drawUpperTiles(Graphics graphics, int x, int y, int w, int h) {
        drawTiles(graphics, 1, x, y, w, h);
    }

    /** Draws the launcher with its rope while a walker is loaded in it. */
    private void drawLauncher(Graphics graphics, int x, int y) {
        // The hand sits 28 pixels left of the launcher's first point (toFixed(boundsBox[0]) >> 10
        // is its pixel x) and drops by the pull.
        int labelX = (toFixed(boundsBox[0]) >> 10) + x - 26 - 2;
        int labelY = (toFixed(boundsBox[1]) >> 10) + y + toFixed(launcherPull);
        // Before release, three one-pixel columns form the rope from the hand up toward the
        // launcher's second point, shortened by half of padHeight.
        if (launcherBall.launchPhase < 2) {
            int barH = labelY - toFixed(boundsBox[3] >> 10) - y - (padHeight >> 1);
            Engine.applyColor(graphics, 4141853);
            graphics.fillRect(labelX + 26, labelY - barH, 1, barH);
            graphics.fillRect(labelX + 26 + 1 + 1, labelY - barH, 1, barH);
            Engine.applyColor(graphics, 9530665);
            graphics.fillRect(labelX + 26 + 1, labelY - barH, 1, barH);
        }

        // Hand frame 1 shows once the walker has been released.
        launchHand[launcherBall.launchPhase != 2 ? 0 : 1].draw(graphics, labelX, labelY);
        launchArm.draw(graphics, labelX + 13, labelY + launchHand[0].height);
    }

    /** The game-over screen: backdrop, the sliding ball and the bobbing arms. */
    private void drawGameOver(Graphics graphics) {
        // The backdrop is centred vertically, and horizontally when narrower than 208, in which
        // case the screen is cleared black first.
        int top = 208 - gameOverBackdrop.height >> 1;
        int titleLineShiftX;
        if ((titleLineShiftX = gameOverBackdrop.width < 208 ? 208 - gameOverBackdrop.width >> 1 : 0) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
        }

        gameOverBackdrop.draw(graphics, titleLineShiftX, top);
        bodySprite.draw(graphics, 83 + titleLineShiftX, top + 4);

        int titleX = 61 + bobX + titleLineShiftX;
        int titleY = top + 56 + bobY;
        armsSprite.draw(graphics, titleX, titleY);
        drawWalker(graphics, hero, baseX + titleLineShiftX, top + slideOffset, false);

        if (ballLanded) {
            bowlMask.draw(graphics, titleX + 10, titleY + 19);
        }

        if (eyeFrame > -1) {
            eyeSprites[eyeFrame].draw(graphics, 98 + titleLineShiftX, top + 25);
        }

        // Black bars then cover the areas above and below the backdrop.
        graphics.setClip(0, 0, 208, 208);
        Engine.applyColor(graphics, 0);
        graphics.fillRect(0, 0, 208, top);
        graphics.fillRect(0, top + gameOverBackdrop.height, 208, top + 5);
    }

    /** Draws packed background tiles (cell set, stride, origin, data). */
    private void drawTiles(Graphics graphics, int which, int x, int y, int clipW, int clipH) {
        // Picks the layer's fields; layer 1 is optional and returns when absent.
        byte layerSet = 0;
        byte[] data = null;
        byte stride = 0;
        short offX = 0;
        short offY = 0;

        switch (which) {
        case 0:
            stride = layer0Stride;
            layerSet = layer0Set;
            data = layer0Data;
            offX = layer0OffsetX;
            offY = layer0OffsetY;
            break;
        case 1:
            if (layer1Data == null) {
                return;
            }

            stride = layer1Stride;
            layerSet = layer1Set;
            data = layer1Data;
            offX = layer1OffsetX;
            offY = layer1OffsetY;
            break;
        default:
            break;
        }

        short cellW = MainMidlet.frameWidths[layerSet];
        short cellH = MainMidlet.frameHeights[layerSet];
        int startX = x;
        int startY = y;
        // First visible column and row from the negative origin: for x = -100 and 16-pixel cells,
        // col is 6 and drawing starts at -4 plus the layer's offset.
        int col = -startX / cellW;
        int row = -startY / cellH;
        int idx = col + row * stride;
        int px;
        int baseX0 = px = startX + col * cellW + offX;
        int py = startY + row * cellH + offY;

        // Cells are walked in row order; when a row passes clipW the next row starts at the same
        // first column.
        for (int i = idx; i < data.length; i++) {
            if (data[i] > -1) {
                MainMidlet.drawSpriteFrameTransformed(graphics, layerSet, data[i], px, py, 0);
            }

            // i moves to the start of the next row, then to column col, and one less because the
            // loop adds one: with stride 20 and col 6, leaving the row at i = 17 continues at 26.
            if ((px += cellW) >= clipW) {
                // The walk ends once the next row would start at or below clipH.
                if ((py += cellH) >= clipH) {
                    return;
                }

                px = baseX0;
                if (i % stride != 0) {
                    i += stride - i % stride;
                }

                i += col;
                i--;
            }
        }
    }

    /** Spawns a live effect centered on (x, y); dropped if every slot is busy. */
    private static void spawnSpark(int kind, int x, int y, int layer) {
        for (int k = 0; k < 10; k++) {
            if (effectSlots[k * 5] == -1) {
                effectSlots[k * 5] = kind;
                effectSlots[k * 5 + 1] = MainMidlet.packFrame(0);
                // The stored position is the top-left: half the packed width and height, shifted
                // into position units, are taken from the centre.
                effectSlots[k * 5 + 2] = x - ((elementSizes[kind] & 0xff) >> 1 << 10);
                effectSlots[k * 5 + 3] = y - (elementSizes[kind] >> 8 >> 1 << 10);
                effectSlots[k * 5 + 4] = layer;
                return;
            }
        }
    }

    /** Spawns a floating score number; overwrites the first slot if all are busy. */
    private static void spawnScorePopup(int value, int x, int y) {
        for (int k = 0; k < 10; k++) {
            if (popupSlots[k * 4] == -1) {
                popupSlots[k * 4] = value;
                // A popup lasts 25 frames.
                popupSlots[k * 4 + 1] = 25;
                popupSlots[k * 4 + 2] = x;
                popupSlots[k * 4 + 3] = y;
                return;
            }
        }

        popupSlots[0] = value;
        popupSlots[1] = 25;
        popupSlots[2] = x;
        popupSlots[3] = y;
    }

    /** Advances spawned effects and ticks decal lifetimes. */
    private static void tickEffects() {
        for (int k = 0; k < 10; k++) {
            if (effectSlots[k * 5] != -1) {
                // An effect is freed once its frame carries the end flag; otherwise it advances
                // one frame.
                if (MainMidlet.hasEndFlag(effectSlots[k * 5 + 1])) {
                    effectSlots[k * 5] = -1;
                    effectSlots[k * 5 + 1] = -1;
                    effectSlots[k * 5 + 2] = -1;
                    effectSlots[k * 5 + 3] = -1;
                    effectSlots[k * 5 + 4] = -1;
                } else {
                    effectSlots[k * 5 + 1] = MainMidlet.advanceFrame(effectSlots[k * 5], effectSlots[k * 5 + 1], 1);
                }
            }
        }

        for (int k = 0; k < 10; k++) {
            if (popupSlots[k * 4] != -1) {
                // Popups rise half a pixel (512) per frame until their lifetime runs out.
                if (popupSlots[k * 4 + 1] <= 0) {
                    popupSlots[k * 4] = -1;
                    popupSlots[k * 4 + 1] = -1;
                    popupSlots[k * 4 + 2] = -1;
                    popupSlots[k * 4 + 3] = -1;
                } else {
                    popupSlots[k * 4 + 1]--;
                    popupSlots[k * 4 + 3] -= 512;
                }
            }
        }
    }

    /** Draws live effects tagged with a given layer. */
    private void drawEffects(Graphics graphics, int x, int y, int layer) {
        for (int k = 0; k < 10; k++) {
            if (effectSlots[k * 5] != -1 && effectSlots[k * 5 + 4] == layer) {
                int sx = (toFixed(effectSlots[k * 5 + 2]) >> 10) + x;
                int sy = (toFixed(effectSlots[k * 5 + 3]) >> 10) + y;
                // Effects wholly off screen or under the HUD are skipped.
                if (sx > -(elementSizes[effectSlots[k * 5]] & 0xff) && sx < 208
                        && sy > hudHeight + -(elementSizes[effectSlots[k * 5]] >> 8) && sy < 208) {
                    MainMidlet.drawFrame(graphics, effectSlots[k * 5], effectSlots[k * 5 + 1], sx, sy);
                }
            }
        }
    }

    /** Draws the floating score numbers. */
    private void drawPopups(Graphics graphics, int x, int y) {
        for (int k = 0; k < 10; k++) {
            if (popupSlots[k * 4] != -1) {
                int sx = (toFixed(popupSlots[k * 4 + 2]) >> 10) + x;
                int sy = (toFixed(popupSlots[k * 4 + 3]) >> 10) + y;
                // Culled against the size of a single small digit.
                if (sx > -digitSprites[0].width && sx < 208 && sy > hudHeight + -digitSprites[0].height && sy < 208) {
                    int value = popupSlots[k * 4];
                    drawNumber(graphics, digitSprites, value, sx, sy);
                }
            }
        }
    }

    /** Draws a number right-aligned at x, or centered on (x, y) for the small digits. */
    private void drawNumber(Graphics graphics, Sprite[] sprites, long value, int x, int y) {
        // Negative values are drawn as 99999999.
        if (value < 0L) {
            value = 99999999L;
        }

        char[] digits = Long.toString(value).toCharArray();
        int px;
        // The small digits are centred: for three digits 6 pixels wide, the last starts at x + 3
        // and the first at x - 9, spanning x - 9 to x + 9. Other digit sets end at x.
        if (sprites == digitSprites) {
            px = x + sprites[0].width * (digits.length >> 1) - (digits.length % 2 != 0 ? sprites[0].width >> 1 : 0);
            y -= sprites[0].height >> 1;
        } else {
            px = x - sprites[0].width;
        }

        for (int k = digits.length - 1; k > -1; k--) {
            // Subtracting 48 turns a digit character into 0 to 9.
            int digit = digits[k] - 48;
            sprites[digit].draw(graphics, px, y);
            px -= sprites[digit].width;
        }
    }

    /**
     * The first loop counts how many of resources 131072 to 131081 exist, the second loads ids
     * from 131072 up to that count; each resource is loaded twice.
     */
    private static void loadPalettes() {
        int count = 0;
        for (int k = 0; k < 10; k++) {
            byte[] blob;
            if ((blob = GameScreen.loadResource(131072 + k)) != null) {
                count++;
            }
        }

        paletteBlobs = new byte[count][];
        for (int k = 0; k < count; k++) {
            paletteBlobs[k] = GameScreen.loadResource(131072 + k);
        }
    }

    private static void releasePalettes() {
        paletteBlobs = null;
    }

    /** Loads the sprites and the level, then places the walker in the launcher. */
    private void load() {
        if (loaded) {
            return;
        }

        loaded = true;
        loadSprites();
        loadPalettes();
        // Palettes are needed only while the level is read and are released right after.
        loadScene(levelId, this, true);
        releasePalettes();

        // Fixed sprite slots 0 to 10 are filled here, below slot 11 where loadScene puts the
        // level's sprites; slots 7 to 10 only in mode 2.
        MainMidlet.loadSprite(6, 131086, null, null, null);
        MainMidlet.loadSprite(3, 131087, null, null, null);
        MainMidlet.loadSprite(4, 131088, null, null, null);
        if (mode == 2) {
            MainMidlet.loadSprite(7, 131155, null, null, null);
        }
        MainMidlet.loadSprite(0, 131156, null, null, null);
        MainMidlet.loadSprite(1, 131157, null, null, null);
        padHeight = MainMidlet.frameHeights[1];
        MainMidlet.loadSprite(2, 131158, null, null, null);
        MainMidlet.loadSprite(5, 131159, null, null, null);
        if (mode == 2) {
            MainMidlet.loadSprite(8, 131160, null, null, null);
            MainMidlet.loadSprite(9, 131161, null, null, null);
            MainMidlet.loadSprite(10, 131162, null, null, null);
        }

        // The message reveal steps by sprite slot 6's frame width.
        messageLineStep = MainMidlet.frameWidths[6];
        messageLineCount = MainMidlet.frameData[6][0][0];

        // Ten effect slots of five ints and ten popup slots of four, all -1 for free.
        effectSlots = new int[50];
        for (int k = 0; k < 50; k++) {
            effectSlots[k] = -1;
        }

        popupSlots = new int[40];
        for (int k = 0; k < 40; k++) {
            popupSlots[k] = -1;
        }

        digitSprites = new Sprite(131084).splitColumns(10);
        hudDigits = new Sprite(131085).splitColumns(10);
        hudHeight = hudDigits[0].height + 3;

        // Board layout active and board size from boardSizes; mode 0 gives 321 by 519.
        swapLayers(true);
        levelW = boardSizes[mode << 1];
        levelH = boardSizes[(mode << 1) + 1];
        worldW = toFixed(levelW);
        worldH = toFixed(levelH);
        viewW = 208;
        viewH = 208 - hudHeight;

        if (roomArea != null) {
            // The room is made at least 177 by 200 pixels and, if it would end below the board,
            // moved up to end one pixel above the bottom: on a 519-high board a 200-high room then
            // starts at y 318.
            if (roomArea.hitW < 177) {
                roomArea.hitW = 177;
            }

            if (roomArea.hitH < 200) {
                roomArea.hitH = 200;
            }

            if ((roomArea.pos.y >> 10) + roomArea.hitH > levelH) {
                roomArea.pos.y = levelH - roomArea.hitH - 1 << 10;
            }
        }

        // rebuildActiveList builds the id map and updateList, which refreshActors below needs.
        actorCount = actors.length;
        rebuildActiveList();
        GameScreen.rotateLogo();
        hero = new Walker();
        resetWalker(hero);
        // Only creatures with a hit shape collide; the room list is filtered now as well, ready
        // for entering the room.
        solidActors = filterActors(actors);
        roomSolids = filterActors(roomActors);
        score = 0;
        lives = 2;
        redraw = true;

        // Corners of the board, visited by the camera during the overview.
        waypoints = new int[8];
        waypoints[0] = 0;
        waypoints[1] = 0;
        waypoints[2] = levelW << 10;
        waypoints[3] = 0;
        waypoints[4] = levelW << 10;
        waypoints[5] = levelH << 10;
        waypoints[6] = 0;
        waypoints[7] = levelH << 10;
        waypointIndex = 0;
        minX = 0;
        minY = 0;
        // Actors get one refresh and the camera snaps before the walker is put in the launcher.
        refreshActors();
        moveCamera(true);
        launcherBall = null;
        loadLauncher(hero);
        setState(2);
        // The caller replaces state 2 with 5 after load returns.
        GameScreen.closePakFile();
    }

    /** Rebuilds the id map and the list of actors that need per-frame updates. */
    private void rebuildActiveList() {
        // Ids must be below 150; entries no actor sets stay 0. Kinds 7, 10, 11, 27 and 30 are
        // always updated, kind 22 never, other creatures only if one of their animations has a
        // first data value above 1; of the other objects only kind 104 and kind 101 with a
        // positive cooldown.
        int[] idMap = new int[150];
        short maxId = 0;
        Vector vector = new Vector();
        for (int i = 0; i < actorCount; i++) {
            // While the loading spinner shows, the logo turns every ten actors.
            if (GameScreen.spinning && i % 10 == 0) {
                GameScreen.rotateLogo();
            }

            if (actors[i].id > -1) {
                idMap[actors[i].id] = i;
                if (maxId < actors[i].id) {
                    maxId = actors[i].id;
                }
            }

            actors[i].index = (short) i;
            if (actors[i].kind < 100) {
                switch (actors[i].kind) {
                case 7:
                case 10:
                case 11:
                case 27:
                case 30:
                    vector.addElement(actors[i]);
                    break;
                case 22:
                    break;
                default: {
                    Creature la;
                    if ((la = (Creature) actors[i]).spriteId > -1) {
                        boolean hasAnim = false;
                        for (int f = 0; f < MainMidlet.animationCount(la.spriteId); f++) {
                            if (MainMidlet.frameData[la.spriteId][f][0] > 1) {
                                hasAnim = true;
                                break;
                            }
                        }

                        if (hasAnim) {
                            vector.addElement(actors[i]);
                        }
                    }
                    break;
                }
                }
            } else if (actors[i].kind == 104 || actors[i].kind == 101 && actors[i].cooldown > 0) {
                vector.addElement(actors[i]);
            }
        }

        updateList = new GameObject[vector.size()];
        vector.copyInto(updateList);
        // The map is trimmed to the highest id used plus one.
        if (maxId < idMap.length) {
            actorIndexMap = new int[maxId + 1];
            System.arraycopy(idMap, 0, actorIndexMap, 0, actorIndexMap.length);
            return;
        }
        actorIndexMap = idMap;
    }

    /**
     * Switches the active segment layout between the board layout (true) and the
     * room layout (false). Returns false if there is no room layout.
     */
    private boolean swapLayers(boolean useMain) {
        // Only references are assigned, so each layout keeps its own arrays and the pivot poses
        // written into segments stay with the layout that was active.
        if (useMain) {
            segRanges = savedSegRanges;
            segParams = savedSegParams;
            segments = savedSegments;
            segNormals = savedSegNormals;
            segFlags = savedSegFlags;
            pivotPoints = savedPivotPoints;
            pivotArcs = savedPivotArcs;
            pivotIdx = savedPivotIdx;
            pivotActorIds = savedPivotActorIds;
            maskLeft = savedMaskLeft;
            maskRight = savedMaskRight;
        } else {
            // Without a room layout the board layout stays active.
            if (altSegNormals == null) {
                return false;
            }
            segRanges = altSegRanges;
            segParams = altSegParams;
            segments = altSegments;
            segNormals = altSegNormals;
            segFlags = altSegFlags;
            pivotPoints = altPivotPoints;
            pivotArcs = altPivotArcs;
            pivotIdx = altPivotIdx;
            pivotActorIds = altPivotActorIds;
            maskLeft = altMaskLeft;
            maskRight = altMaskRight;
        }

        return true;
    }

    /**
     * Parses a segment layout: chains of segments with their flags, normals and
     * the precomputed poses of each pivot.
     */
    private void readLayout(DataInputStream stream) throws IOException {
        // Header: layout id, segment count, chain count, pivot count. Each chain then has a kind
        // byte (-1 for plain), values for its kind, a point count and its points; every point
        // after the first closes one segment.
        byte layoutId = stream.readByte();
        short segCount = stream.readShort();
        short chainCount = stream.readShort();
        byte pivotCount = stream.readByte();

        segRanges = new int[chainCount << 1];
        segParams = new int[chainCount][];
        segments = new short[segCount << 2];
        segNormals = new Vec2[segCount];
        segFlags = new short[segCount];
        pivotPoints = new Vec2[pivotCount][];
        pivotArcs = new Vec2[pivotCount][][];
        pivotIdx = new int[pivotCount];
        pivotActorIds = new byte[pivotCount];
        int seg = 0;
        int pivot = 0;
        maskLeft = 0;
        maskRight = 0;

        for (int s = 0; s < chainCount; s++) {
            byte kind = stream.readByte();
            short flags = 0;
            byte side = 0;
            if (kind > -1) {
                // Kinds map to flag bits: 1 kill line, 2 pivot with its sweep and switch actor, 3
                // trigger with an actor id, 4 rail, 5 launcher, 6 rail without gravity, 7
                // pass-through zone with an action, 8, 10 and 11 ramps, 9 bumper with an action.
                switch (kind) {
                case 1:
                    flags |= 2;
                    break;

                case 2:
                    side = stream.readByte();
                    pivotActorIds[pivot] = (byte) stream.readShort();
                    flags |= 4;
                    break;

                case 3:
                    flags |= 8;
                    segParams[s] = new int[] { stream.readShort() };
                    break;

                case 4:
                    flags |= 1;
                    segParams[s] = new int[] { kind };
                    break;

                case 5:
                    flags |= 16;
                    break;

                case 6:
                    flags |= 32;
                    flags |= 1;
                    segParams[s] = new int[] { kind };
                    break;

                case 7:
                    flags |= 64;
                    segParams[s] = new int[3];
                    segParams[s][0] = kind;
                    segParams[s][2] = stream.readByte();
                    segParams[s][1] = stream.readShort();
                    break;

                case 8:
                case 11:
                case 10:
                    flags |= 1;
                    flags |= 256;
                    if (kind == 11) {
                        flags |= 2048;
                    } else if (kind == 10) {
                        flags |= 1024;
                    }

                    segParams[s] = new int[] { kind };
                    break;

                case 9:
                    flags |= 512;
                    segParams[s] = new int[2];
                    segParams[s][0] = stream.readShort();
                    segParams[s][1] = stream.readByte();
                    break;

                default:
                    segParams[s] = null;
                    break;
                }
            }

            int pointCount = stream.readByte() & 0xff;
            // Chain start offset; the end written after the loop is the last segment's offset plus
            // 3, so every short of its segments is in range. A chain with segments 3 to 5 covers
            // 12 to 23.
            segRanges[s << 1] = seg << 2;

            short px = stream.readShort();
            short py = stream.readShort();
            for (int k = 1; k < pointCount; k++) {
                if (seg % 10 == 0) {
                    GameScreen.rotateLogo();
                }

                segments[seg << 2] = px;
                segments[(seg << 2) + 1] = py;
                segments[(seg << 2) + 2] = stream.readShort();
                segments[(seg << 2) + 3] = stream.readShort();
                // The direction from the second point to the first is normalised and turned 90
                // degrees: for a segment from (0, 0) to (10, 0) the direction is (-1024, 0) and
                // the normal (0, -1024).
                segNormals[seg] = new Vec2(px - segments[(seg << 2) + 2] << 10, py - segments[(seg << 2) + 3] << 10);
                segNormals[seg].set(MainMidlet.normalizeVector(segNormals[seg]));

                // rotate the direction by 90 degrees to get the normal
                int swapTmp = segNormals[seg].x;
                segNormals[seg].x = -segNormals[seg].y;
                segNormals[seg].y = swapTmp;
                segFlags[seg] = flags;
                if ((flags & 16) != 0 || (flags & 4) != 0) {
                    int ax = px << 10;
                    int ay = py << 10;
                    int bx = segments[(seg << 2) + 2] << 10;
                    int by = segments[(seg << 2) + 3] << 10;
                    int nx = segNormals[seg].x;
                    int ny = segNormals[seg].y;

                    // Only the board layout's launcher segment sets boundsBox. glideVector, (-ny,
                    // nx), points from the first point to the second: (1024, 0) in the example
                    // above.
                    if (layoutId == 0 && (flags & 16) != 0) {
                        boundsBox[0] = ax;
                        boundsBox[1] = ay;
                        boundsBox[2] = bx;
                        boundsBox[3] = by;
                        glideVector = new Vec2(-ny, nx);
                    } else if ((flags & 4) != 0) {
                        // Pose a lies at angle step × a + anGrad - 90 around the first point, at
                        // the segment's length, with step = side / 5; side -50 gives steps of -10.
                        // Pose 0 is the segment as read.
                        pivotIdx[pivot] = seg << 2;

                        int anGrad = MainMidlet.angleBetween(ax, ay, bx, by);
                        int radius = MainMidlet.sqrtFixed(MainMidlet.dotProductFixed(bx - ax, by - ay, bx - ax, by - ay));

                        pivotPoints[pivot] = new Vec2[5];
                        pivotArcs[pivot] = new Vec2[5][5];

                        int step = side / 5;
                        for (int a = 0; a < 5; a++) {
                            if (a > 0) {
                                int cosV = MainMidlet.cosLookup(step * a + anGrad - 90);
                                int sinV = MainMidlet.sinLookup(step * a + anGrad - 90);
                                pivotPoints[pivot][a] = new Vec2(MainMidlet.mulFixed(radius, cosV), MainMidlet.mulFixed(radius, sinV));
                                // A pose's normal is (-sin, cos) of its angle; pose 0 reuses the
                                // segment normal.
                                pivotArcs[pivot][a][2] = new Vec2(-sinV, cosV);
                                pivotPoints[pivot][a].x += ax;
                                pivotPoints[pivot][a].y += ay;
                            } else {
                                pivotPoints[pivot][a] = new Vec2(bx, by);
                                pivotArcs[pivot][a][2] = new Vec2(segNormals[seg]);
                            }

                            // The four side directions lean 7 and 20 degrees either way from the
                            // normal's angle, mirrored for pivots with positive side.
                            int arcBase = MainMidlet.angleOf(pivotArcs[pivot][a][2].x << 2, pivotArcs[pivot][a][2].y << 2) - 90;
                            for (int m = 0; m < pivotArcs[pivot][a].length; m++) {
                                if (m == 2) {
                                    continue;
                                }

                                int offset = 0;
                                switch (m) {
                                case 0:
                                    offset = -20;
                                    break;
                                case 1:
                                    offset = -7;
                                    break;
                                case 3:
                                    offset = 7;
                                    break;
                                case 4:
                                    offset = 20;
                                    break;
                                default:
                                    break;
                                }

                                if (side > 0) {
                                    offset = -offset;
                                }

                                int angle = arcBase + offset;
                                pivotArcs[pivot][a][m] = new Vec2(MainMidlet.mulFixed(1024, MainMidlet.cosLookup(angle)),
                                        MainMidlet.mulFixed(1024, MainMidlet.sinLookup(angle)));
                            }
                        }

                        // A negative side puts the pivot under the left keys, zero or positive
                        // under the right.
                        if (side < 0) {
                            maskLeft |= 1 << pivot;
                        } else {
                            maskRight |= 1 << pivot;
                        }

                        pivot++;
                    }
                }

                px = segments[(seg << 2) + 2];
                py = segments[(seg << 2) + 3];
                seg++;
            }

            segRanges[(s << 1) + 1] = (seg - 1 << 2) + 3;
        }

        // Layout 0 is kept as the board layout, -2 as the room layout; either stays active until
        // swapLayers picks one.
        if (layoutId == 0) {
            savedMaskLeft = maskLeft;
            savedMaskRight = maskRight;
            savedSegRanges = segRanges;
            savedSegParams = segParams;
            savedSegments = segments;
            savedSegNormals = segNormals;
            savedSegFlags = segFlags;
            savedPivotPoints = pivotPoints;
            savedPivotArcs = pivotArcs;
            savedPivotIdx = pivotIdx;
            savedPivotActorIds = pivotActorIds;
            return;
        }

        if (layoutId == -2) {
            altMaskLeft = maskLeft;
            altMaskRight = maskRight;
            altSegRanges = segRanges;
            altSegParams = segParams;
            altSegments = segments;
            altSegNormals = segNormals;
            altSegFlags = segFlags;
            altPivotPoints = pivotPoints;
            altPivotArcs = pivotArcs;
            altPivotIdx = pivotIdx;
            altPivotActorIds = pivotActorIds;
        }
    }

    /** Parses one actor group and appends it to its actor list or decal layer. */
    private void readActors(DataInputStream stream) throws Exception {
        // Group header: block mode (0 adds a sprite index per entry and puts the group on a draw
        // layer), entry count and layer (-1 means decoration layer 0, -2 room actors, -3 room
        // extras or the room decoration line).
        byte blockMode = stream.readByte();
        byte count = stream.readByte();
        byte layer = stream.readByte();
        int hasDecorations = 0;
        GameObject[] newActors = null;
        short[] decorations = null;
        for (int k = 0; k < count; k++) {
            if (k % 10 == 0) {
                GameScreen.rotateLogo();
            }

            int type = stream.readShort();
            int px = stream.readShort();
            int py = stream.readShort();
            short spriteIndex = -1;
            if (blockMode == 0) {
                spriteIndex = stream.readShort();
            }

            // Types above 350 keep their last two digits: 412 becomes 12.
            if (type > 350) {
                type -= type / 100 * 100;
            }

            Creature la = null;
            GameObject lg = null;
            // Types 200 and up are decorations; an entry whose sprite slot has no animations is
            // stored as -1 with zero size, and drawDecorations skips it.
            if (type >= 200) {
                // decoration only: {sprite, x, y, width, height}
                hasDecorations = 1;
                if (decorations == null) {
                    decorations = new short[count * 5];
                }

                short spriteRef;
                if (MainMidlet.animationCount(spriteRef = (short) idRemap[spriteIndex]) == 0) {
                    decorations[k * 5] = -1;
                } else {
                    decorations[k * 5] = spriteRef;
                }

                decorations[k * 5 + 1] = (short) px;
                decorations[k * 5 + 2] = (short) py;

                if (decorations[k * 5] != -1) {
                    decorations[k * 5 + 3] = MainMidlet.frameWidths[decorations[k * 5]];
                    decorations[k * 5 + 4] = MainMidlet.frameHeights[decorations[k * 5]];
                }
            } else {
                if (type >= 100) {
                    if (newActors == null) {
                        newActors = new GameObject[count];
                    }

                    lg = newActors[k] = new GameObject(type);
                } else {
                    if (newActors == null) {
                        newActors = new GameObject[count];
                    }

                    // Creatures keep positions in position units; room actors (-2) are created on
                    // layer 0.
                    px <<= 10;
                    py <<= 10;
                    la = new Creature(type, px, py, spriteIndex, layer != -2 ? layer : (byte) 0);
                    newActors[k] = la;
                }

                // Each type reads its own fields in file order; a visibility byte other than 1
                // hides the actor. Fall-throughs share the reads of the next case.
                switch (type) {
                case 0:
                case 8:
                case 9:
                    la.value = stream.readInt();
                    // fall through
                case 5:
                case 7:
                case 25:
                case 26:
                case 27:
                    la.amount = stream.readShort();
                    la.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    la.linkIndex = stream.readShort();
                    la.targetAction = stream.readByte();
                    // Types 27 and 7 also carry an angle.
                    if (type == 27 || type == 7) {
                        la.angle = stream.readShort();
                    }
                    break;

                case 1:
                case 2:
                case 6:
                    la.value = stream.readInt();
                    la.amount = stream.readShort();
                    la.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    break;

                case 21:
                    la.flagged = false;
                    // fall through
                case 3:
                case 4:
                case 22:
                    la.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    if (type == 22) {
                        la.linkIndex = stream.readShort();
                        // Only in mode 0 with a non-zero id is a kind 22 actor recorded as
                        // exitTarget; any later kind 22 actor overwrites it.
                        if (mode == 0 && la.id != 0) {
                            exitTarget = la.id;
                        } else {
                            exitTarget = -1;
                        }
                    }
                    break;

                case 10:
                case 11:
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    la.amount = stream.readShort();
                    la.id = stream.readShort();
                    la.linkIndex = stream.readShort();
                    la.targetAction = stream.readByte();
                    break;

                case 29:
                    // Up to two kind 29 doors are remembered; a third replaces the second.
                    if (doorActors == null) {
                        doorActors = new Creature[2];
                    }

                    if (doorActors[0] == null) {
                        doorActors[0] = la;
                    } else {
                        doorActors[1] = la;
                    }
                    // fall through
                case 12:
                case 13:
                case 14:
                    la.aux = stream.readByte();
                    la.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    la.status = 0;
                    la.id = stream.readShort();
                    la.linkIndex = stream.readShort();
                    la.targetAction = stream.readByte();
                    break;

                case 20:
                    la.amount = 5000;
                    la.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    la.linkIndex = stream.readShort();
                    la.targetAction = stream.readByte();
                    break;

                case 23:
                case 24:
                    la.aux = stream.readByte();
                    if (type == 23) {
                        la.id = stream.readShort();
                    }
                    break;

                case 28:
                    if (stream.readByte() != 1) {
                        la.hidden = true;
                    }
                    la.id = stream.readShort();
                    la.linkIndex = stream.readShort();
                    la.targetAction = stream.readByte();
                    break;

                case 30:
                    la.amount = stream.readShort();
                    la.value = 1228;
                    la.linkIndex = stream.readShort();
                    la.targetAction = stream.readByte();
                    break;

                case 100:
                    lg.stepCount = stream.readByte();
                    lg.stepStart = lg.stepIndex = stream.readByte();
                    lg.id = stream.readShort();
                    lg.linkIndex = stream.readShort();
                    lg.targetAction = stream.readByte();
                    lg.param = stream.readShort();
                    break;

                // Type 108 is a relay with a delay and is stored as kind 101; a plain 101 gets
                // cooldown -1.
                case 101:
                case 108:
                    if (type == 108) {
                        lg.cooldown = stream.readByte();
                        lg.kind = 101;
                    } else {
                        lg.cooldown = -1;
                    }

                    lg.timerCount = -1;
                    if (stream.readByte() != 1) {
                        lg.hidden = true;
                    }
                    lg.id = stream.readShort();
                    byte targetCount;
                    if ((targetCount = stream.readByte()) > 0) {
                        lg.targets = new short[targetCount];
                        for (int t = 0; t < targetCount; t++) {
                            lg.targets[t] = stream.readShort();
                        }
                    }
                    lg.stepIndex = 0;
                    break;

                case 104:
                    lg.id = stream.readShort();
                    if (stream.readByte() != 1) {
                        lg.hidden = true;
                    }
                    lg.startValue = stream.readShort();
                    lg.linkIndex = stream.readShort();
                    lg.targetAction = stream.readByte();
                    lg.cooldown = -1;
                    break;

                case 105:
                    lg.stepCount = 127;
                    lg.stepStart = lg.stepIndex = stream.readByte();
                    lg.id = stream.readShort();
                    lg.linkIndex = stream.readShort();
                    lg.targetAction = stream.readByte();
                    lg.param = stream.readShort();
                    break;

                case 106:
                    lg.id = stream.readShort();
                    lg.linkIndex = stream.readShort();
                    lg.targetAction = stream.readByte();
                    lg.param = stream.readShort();
                    break;

                case 107:
                    lg.id = stream.readShort();
                    lg.stepCount = stream.readByte();
                    lg.stepIndex = 0;
                    lg.stepStart = 0;
                    lg.targets = new short[stream.readByte()];
                    for (int t = 0; t < lg.stepCount; t++) {
                        lg.targets[t] = stream.readShort();
                    }
                    lg.stepActions = new short[stream.readByte()];
                    for (int t = 0; t < lg.stepCount; t++) {
                        lg.stepActions[t] = stream.readShort();
                    }
                    lg.stepValues = new short[stream.readByte()];
                    for (int t = 0; t < lg.stepCount; t++) {
                        lg.stepValues[t] = stream.readShort();
                    }
                    break;

                // The room area keeps its own Creature in position units; the list entry stays the
                // plain object made above.
                case 109:
                    roomArea = new Creature(type, px << 10, py << 10, (short) -1, (byte) 0);
                    roomArea.hitW = stream.readShort();
                    roomArea.hitH = stream.readShort();
                    roomArea.linkIndex = stream.readShort();
                    roomArea.cooldown = stream.readShort();
                    break;

                case 110:
                    la = new Creature(type, px << 10, py << 10, (short) -1, (byte) 0);
                    la.id = stream.readShort();
                    la.angle = stream.readShort();
                    newActors[k] = la;
                    break;

                default:
                    break;
                }

                if (lg != null) {
                    lg.targetAction = (byte) (0xff & lg.targetAction);
                } else {
                    la.targetAction = (byte) (0xff & la.targetAction);
                }
            }
        }

        // Decorations from layer -3 replace the room decoration-line list; others are appended to
        // their layer, growing the layer array when needed.
        if (hasDecorations != 0) {
            if (layer == -3) {
                roomDecorLayers[1] = decorations;
                return;
            }

            if (layer == -1) {
                layer = 0;
            }

            if (layer > decorLayers.length - 1) {
                short[][] oldTiles = decorLayers;
                decorLayers = new short[layer + 1][];
                for (int k = 0; k < oldTiles.length; k++) {
                    decorLayers[k] = oldTiles[k];
                }
            }

            if (decorLayers[layer] == null) {
                decorLayers[layer] = decorations;
                return;
            }

            short[] oldDecorations = decorLayers[layer];
            int oldLength = decorLayers[layer].length;
            decorLayers[layer] = new short[oldLength + count * 5];
            System.arraycopy(oldDecorations, 0, decorLayers[layer], 0, oldLength);
            System.arraycopy(decorations, 0, decorLayers[layer], oldLength, count * 5);
            return;
        }

        byte total = count;
        int offset = 0;
        GameObject[] targetList = null;
        // Actors are appended to the board list (layer 0 and up), the room list (-2) or the room
        // extras (-3); offset is where the new entries start.
        if (layer > -1) {
            if (this.actors == null) {
                this.actors = newActors;
            } else {
                GameObject[] oldActors = this.actors;
                offset = this.actors.length;
                this.actors = new GameObject[offset + total];
                System.arraycopy(oldActors, 0, this.actors, 0, offset);
                System.arraycopy(newActors, 0, this.actors, offset, total);
            }

            targetList = this.actors;
        } else if (layer == -2) {
            if (this.roomActors == null) {
                this.roomActors = newActors;
            } else {
                GameObject[] oldSecondary = this.roomActors;
                offset = this.roomActors.length;
                this.roomActors = new GameObject[offset + total];
                System.arraycopy(oldSecondary, 0, this.roomActors, 0, offset);
                System.arraycopy(newActors, 0, this.roomActors, offset, total);
            }

            targetList = this.roomActors;
        } else if (layer == -3) {
            if (this.roomExtraActors == null) {
                this.roomExtraActors = newActors;
            } else {
                GameObject[] oldTertiary = this.roomExtraActors;
                offset = this.roomExtraActors.length;
                this.roomExtraActors = new GameObject[offset + total];
                System.arraycopy(oldTertiary, 0, this.roomExtraActors, 0, offset);
                System.arraycopy(newActors, 0, this.roomExtraActors, offset, total);
            }

            targetList = this.roomExtraActors;
        }

        // Block mode 1 groups get no draw layer here and skip the sprite remapping below.
        if (blockMode == 1) {
            return;
        }

        if (layer > actorLayers.length - 1) {
            GameObject[][] oldLayers = actorLayers;
            actorLayers = new Creature[layer + 1][];
            for (int k = 0; k < oldLayers.length; k++) {
                actorLayers[k] = (Creature[]) oldLayers[k];
            }
        }

        // Only board layers get the group; room draw layers are put together in setState when
        // entering.
        if (layer > -1) {
            if (actorLayers[layer] == null) {
                actorLayers[layer] = newActors;
            } else {
                GameObject[] oldLayer = actorLayers[layer];
                int oldLayerLength = actorLayers[layer].length;
                actorLayers[layer] = new Creature[oldLayerLength + total];
                System.arraycopy(oldLayer, 0, actorLayers[layer], 0, oldLayerLength);
                System.arraycopy(newActors, 0, actorLayers[layer], oldLayerLength, total);
            }
        }

        // File sprite ids become slots; a slot with no animations leaves the creature without
        // sprite or frame, so drawActorLayer uses drawFallback for it.
        for (int k = offset; k < offset + total; k++) {
            Creature la = (Creature) targetList[k];
            la.spriteId = (short) idRemap[la.spriteId];
            la.drawW = MainMidlet.frameWidths[la.spriteId];
            la.drawH = MainMidlet.frameHeights[la.spriteId];
            if (MainMidlet.animationCount(la.spriteId) == 0) {
                la.frame = -1;
                la.spriteId = -1;
            } else {
                la.reset();
            }
        }
    }

    /** Parses a background tile layer; the first one read is layer 0, the next layer 1. */
    private void readTileLayer(DataInputStream stream) throws IOException {
        byte w = stream.readByte();
        byte h = stream.readByte();
        // Offsets are in pixels; cells outside -1 to the tile sprite's frame count become -1 so
        // drawTiles skips them.
        short ox = (short) toFixed(stream.readShort());
        short oy = (short) toFixed(stream.readShort());
        byte frameRef = stream.readByte();
        byte[] cells = new byte[w * h];
        byte layerSet = (byte) idRemap[frameRef];
        int length = MainMidlet.spriteFrames[layerSet].length;

        for (int k = 0; k < cells.length; k++) {
            cells[k] = stream.readByte();
            if (cells[k] < -1 || cells[k] >= length) {
                cells[k] = -1;
            }
        }

        // Blocks after the second are read and counted but not kept.
        switch (tileCounter) {
        case 0:
            layer0Stride = w;
            layer0OffsetX = ox;
            layer0OffsetY = oy;
            layer0Set = layerSet;
            layer0Data = cells;
            break;
        case 1:
            layer1Stride = w;
            layer1OffsetX = ox;
            layer1OffsetY = oy;
            layer1Set = layerSet;
            layer1Data = cells;
            break;
        default:
            break;
        }

        tileCounter++;
    }

    /**
     * Clears the slot bases and the shared effect and popup arrays.
     */
    public static void resetStatics() {
        spriteBase = 0;
        slotBase = 0;
        effectSlots = null;
        popupSlots = null;
    }

    /** Finds a free sprite slot in the level's range; -1 if none is left. */
    public static int findFreeSlot() {
        // Scans the level's slot range for a slot whose frame width is -1; idRemap is only set
        // while loadScene runs, so this works only during loading.
        int slot;
        for (int end = (slot = slotBase) + slotCount(); slot < end; slot++) {
            if (MainMidlet.frameWidths[slot] == -1) {
                return slot;
            }
        }

        return -1;
    }

    private static int slotCount() {
        return idRemap.length;
    }

    /** Reads a level resource: its sprite table followed by layout, actor and tile blocks. */
    private static void loadScene(int sceneId, GameScene scene, boolean clear) {
        // Format: two shorts skipped, a sprite name table (id byte, UTF name), a short, block
        // count and bytes to skip, then typed blocks. Any exception ends reading and keeps what
        // was read so far.
        try {
            byte[] bytes = GameScreen.loadResource(sceneId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream stream;
            (stream = new DataInputStream(byteStream)).readShort();
            stream.readShort();

            byte nameCount = stream.readByte();
            spriteBase = 11;
            slotBase = 11;
            // Slots: 11 fixed ones plus one per name. The k-th name goes to slot 11 + k, looked up
            // by its id, so ids must be below the name count.
            MainMidlet.allocateSprites(nameCount + spriteBase);

            String[] names = new String[nameCount];
            int[] ids = new int[nameCount];
            idRemap = new int[nameCount];
            for (int k = 0; k < nameCount; k++) {
                ids[k] = stream.readByte();
                names[k] = stream.readUTF();
                idRemap[ids[k]] = k + slotBase;
            }

            MainMidlet.syncResourceIds(idRemap, ids, names);

            stream.readShort();
            byte blockCount = stream.readByte();
            byte skipCount = stream.readByte();
            for (int k = 0; k < skipCount; k++) {
                stream.readByte();
            }

            while (blockCount-- > 0) {
                // Block types: 1 tiles, 3 actors, 4 layout; for any other type only its type byte
                // is read.
                switch (stream.readByte()) {
                case 1:
                    scene.readTileLayer(stream);
                    break;
                case 3:
                    scene.readActors(stream);
                    break;
                case 4:
                    scene.readLayout(stream);
                    break;
                default:
                    break;
                }
            }

            // idRemap is dropped once the level is read; slot lookups need the next loadScene.
            idRemap = null;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Puts the walker at the origin, at rest, in mode 0 on layer 0.
     */
    private static void resetWalker(Walker walker) {
        walker.pos.set(0, 0);
        walker.prevPos.set(0, 0);
        walker.accel.set(0, 0);
        walker.vel.set(0, 0);
        walker.alive = true;
        walker.setMode((short) 0);
        walker.layer = 0;
        walker.setFrame(0, 0);
    }

    /** Places the walker in the launcher unless one is already waiting there. */
    private void loadLauncher(Walker walker) {
        // A walker already waiting is kept. Otherwise the new one sits on the launcher's second
        // point in mode 1 with phase 0; its trail is reset and the charge counter cleared.
        if (this.launcherBall != null) {
            return;
        }

        walker.pos.set(boundsBox[2], boundsBox[3]);
        walker.accel.set(0, 0);
        walker.vel.set(0, 0);
        walker.setMode((short) 1);
        walker.anim = 50;
        walker.launchPhase = 0;
        walker.visible = true;
        walker.updateTrail(true);
        this.launcherBall = walker;
        countdown = 0;
    }

    /**
     * Draws the creatures of one layer that are visible and at least partly on screen; sprite-less
     * ones use drawFallback, and active kind 30 actors get sideIconA centred on them.
     */
    private void drawActorLayer(Graphics graphics, int x, int y, int layer) {
        if (layer < actorLayers.length && actorLayers[layer] != null) {
            GameObject[] layerObjs = actorLayers[layer];
            for (int k = 0; k < layerObjs.length; k++) {
                if (layerObjs[k] != null && layerObjs[k].kind < 100) {
                    Creature la = (Creature) layerObjs[k];
                    int sx = la.drawPos.x + x;
                    int sy = la.drawPos.y + y;
                    if (!la.hidden && sx > -la.drawW && sx < 208 && sy > -la.drawH + hudHeight && sy < 208) {
                        if (la.spriteId > -1 && la.frame > -1) {
                            la.draw(graphics, x, y);
                        } else {
                            la.drawFallback(graphics, x, y);
                        }

                        if (la.kind == 30 && la.actState == 1) {
                            sideIconA.draw(graphics, la.drawPos.x + (la.drawW - sideIconA.width >> 1) + x,
                                    la.drawPos.y + (la.drawH - sideIconA.height >> 1) + y);
                        }
                    }
                }
            }
        }
    }

    /** Draws decoration entries: {sprite, x, y, width, height} each. */
    private void drawDecorations(Graphics graphics, int x, int y, int layer) {
        if (decorLayers[layer] != null) {
            short[] entries = decorLayers[layer];
            for (int k = 0; k < entries.length; k++) {
                short code;
                // k moves through the five shorts inside the loop: after reading the sprite it
                // points at x, and for -1 it skips three more to the height, so the loop's k++
                // reaches the next entry.
                if ((code = entries[k++]) == -1) {
                    k += 3;
                } else {
                    int ex = toFixed(entries[k++]) + x;
                    int ey = toFixed(entries[k++]) + y;
                    short w = entries[k++];
                    short h = entries[k];
                    if (ex > -w && ex < 208 && ey > -h + hudHeight && ey < 208) {
                        MainMidlet.drawEntry(graphics, code, 0, ex, ey);
                    }
                }
            }
        }
    }

    private void drawHeroLayer(Graphics graphics, int x, int y, int layer) {
        if (hero.layer != layer) {
            return;
        }

        // The walker in the launcher (mode 1) is drawn even when not visible.
        if (hero.alive && hero.visible || hero.mode == 1) {
            if (hero.mode != 1 && hero.mode != 2) {
                // Trail points from index 1 are drawn 8 pixels up and left of their stored value;
                // in a mode 2 room only points at or below the decoration line show.
                for (int k = 1; k < hero.trail.length >> 1; k++) {
                    if (hero.trail[k << 1] != -1 && hero.trail[(k << 1) + 1] != -1
                            && (mode != 2 || !inRoom || hero.trail[(k << 1) + 1] - 8192 >= roomDecorLayers[1][2] << 10)) {
                        MainMidlet.drawTrail(graphics, toFixed(hero.trail[k << 1] - 8192 >> 10) + x,
                                toFixed(hero.trail[(k << 1) + 1] - 8192 >> 10) + y, Walker.size, k - 1);
                    }
                }
            }

            drawWalker(graphics, hero, toFixed(hero.pos.x >> 10) + x, toFixed(hero.pos.y >> 10) + y, true);
        }
    }

    private static void drawWalker(Graphics graphics, Walker walker, int x, int y, boolean withShadow) {
        int offsetX = -(walker.drawW >> 1);
        int offsetY = -(walker.drawH >> 1);
        // The shadow is a filled circle 3 pixels low; in the launcher it is squashed to three
        // quarters high and lowered by half the packed height of effect type 1.
        if (withShadow) {
            Engine.applyColor(graphics, 3355443);
            int radius = Walker.size >> 1;
            if (walker.mode == 1) {
                graphics.fillArc(x - radius, y - radius + (elementSizes[1] >> 9), Walker.size, Walker.size - (Walker.size >> 2), 0, 360);
            } else {
                graphics.fillArc(x - radius, y - radius + 3, Walker.size, Walker.size, 0, 360);
            }
        }

        MainMidlet.drawFrame(graphics, walker.spriteId, walker.frame, x + offsetX, y + offsetY);
    }

    /** Draws the top HUD band, the scrolling message and the room timer. */
    private void drawOverlay(Graphics graphics) {
        if (redraw) {
            graphics.setClip(0, 0, 208, hudHeight);
            Engine.applyColor(graphics, 0);
            graphics.fillRect(0, 0, 208, hudHeight);
            short digitH = MainMidlet.frameHeights[0];
            int digitW = MainMidlet.frameWidths[0];
            // More than two spare balls squeeze into two icon widths: with 10-pixel icons and 4
            // balls they are 5 pixels apart.
            if (lives > 2) {
                digitW = 2 * digitW / lives;
            }

            for (int k = 0; k < lives; k++) {
                MainMidlet.drawSpriteFrame(graphics, 0, 0, 1 + k * digitW, hudHeight - digitH >> 1);
            }

            // The score is right-aligned at pixel 207.
            drawNumber(graphics, hudDigits, score, 207, hudHeight - hudDigits[0].height >> 1);
            redraw = false;
        }

        if (messageLines != null) {
            graphics.setClip(0, hudHeight, 208, 208);
            if (GameScreen.fontSize != 1) {
                GameScreen.setFontSize(1);
            }

            // Lines are centred around y 156; each line shows only once the reveal reaches its
            // left edge, (208 - width) / 2, and is clipped to the revealed width.
            int lineY = 156 - (GameScreen.fontHeight * messageLines.length >> 1);
            short lineH = MainMidlet.frameHeights[6];
            for (int k = 0; k < messageLines.length; k++) {
                int lineW = GameScreen.textWidth(messageLines[k]);
                if (messageReveal >= 208 - lineW >> 1) {
                    graphics.setClip(0, lineY, messageReveal, GameScreen.fontHeight);
                    GameScreen.drawText(graphics, messageLines[k], 104, lineY, Graphics.TOP | Graphics.HCENTER);
                    // Sprite slot 6's frames trail behind the reveal edge, one step apart, drawn
                    // only near the screen.
                    for (int j2 = 0; j2 < messageLineCount; j2++) {
                        int revealX = messageReveal - j2 * messageLineStep;
                        int revealY = lineY + (GameScreen.fontHeight - lineH >> 1);
                        if (revealX >= -messageLineStep && revealX <= 208 + messageLineStep) {
                            MainMidlet.drawEntry(graphics, 6, j2, revealX, revealY);
                        }
                    }

                    lineY += GameScreen.fontHeight;
                    graphics.setClip(0, hudHeight, 208, 208);
                }
            }
        }

        // Room timer in the bottom corner, on the left when the screen is mirrored.
        if (inRoom) {
            graphics.setClip(0, hudHeight, 208, 208);
            int barW = hudDigits[0].width << 1;
            short barH = hudDigits[0].height;
            int barX = GameScreen.mirrored ? 2 : 208 - barW - 10;
            int barY = 208 - barH - 7;
            int inset = 4;

            // three nested outlines of an octagonal frame around the timer
            for (int pass = 0; pass < 3; pass++) {
                // Each pass ends back at its start, then moves one pixel right with one less
                // inset, so the outlines nest; pass 2 also clears the inside.
                switch (pass) {
                case 0:
                    Engine.applyColor(graphics, 10383140);
                    break;
                case 1:
                    Engine.applyColor(graphics, 15779840);
                    break;
                case 2:
                    Engine.applyColor(graphics, 0);
                    graphics.fillRect(barX + 1, barY - 1, barW + 3, barH + 3);
                    Engine.applyColor(graphics, 5520147);
                    break;
                default:
                    break;
                }

                int p1x;
                int p1y;
                graphics.drawLine(barX, barY, p1x = barX + inset, p1y = barY - inset);
                int p2x;
                graphics.drawLine(p1x, p1y, p2x = p1x + barW, p1y);
                int p3x;
                int p3y;
                graphics.drawLine(p2x, p1y, p3x = p2x + inset, p3y = p1y + inset);
                int p4y;
                graphics.drawLine(p3x, p3y, p3x, p4y = p3y + barH);
                int p5x;
                int p5y;
                graphics.drawLine(p3x, p4y, p5x = p3x - inset, p5y = p4y + inset);
                int p6x;
                graphics.drawLine(p5x, p5y, p6x = p5x - barW, p5y);
                int p7y;
                graphics.drawLine(p6x, p5y, barX = p6x - inset, p7y = p5y - inset);
                graphics.drawLine(barX, p7y, barX, barY = p7y - barH);
                barX++;
                inset--;
            }

            int hudX = GameScreen.mirrored ? 6 : 208 - barW - 6;
            int hudY = 208 - barH - 6;
            int secs;
            // Negative time, as in a room with no limit, draws nothing; under 10 seconds a leading
            // 0 is added, so 7 shows as 07.
            if ((secs = timerMillis / 1000) >= 0) {
                drawNumber(graphics, hudDigits, secs, hudX + barW, hudY);
                if (secs < 10) {
                    drawNumber(graphics, hudDigits, 0L, hudX + (barW >> 1), hudY);
                }
            }
        }
    }

    /** Runs five physics sub-steps per frame. */
    private void stepPhysics() {
        // Each sub-step advances time by 204, about a fifth of 1024. The loop stops early only if
        // the state left play, as on game over; a lost walker or a room change ends in state 2 or
        // 0 and the sub-steps go on.
        for (int k = 0; k < 5; k++) {
            updateInput();
            applyForces();
            integrate(204);
            updatePivots();
            resolveCollisions();
            if (state != 0 && state != 2) {
                return;
            }
            applyBounce();
        }
    }

    /** Applies drag, gravity, the pull of the current rail, the boost and pending impulses. */
    private void applyForces() {
        if (hero.alive && hero.mode != 3) {
            // Drag and gravity apply only outside the launcher and off rails flagged 32.
            if (hero.launchPhase == -1 && (hero.pathSeg == -1 || hero.pathSeg != -1 && !hasFlag(hero.pathSeg, 32))) {
                hero.accel.x += MainMidlet.mulFixed(hero.vel.x, -10);
                hero.accel.y += MainMidlet.mulFixed(hero.vel.y, -10);
                hero.accel.y += 960;
            }

            if (hero.pathSeg != -1) {
                // On other rails the acceleration becomes the rail direction toward the target,
                // scaled by 960 times the cosine between the drag-and-gravity force and the rail,
                // keeping only gravity's part along the rail.
                if (!hasFlag(hero.pathSeg, 32)) {
                    Vec2 pull = new Vec2(hero.pathTarget);
                    if (hero.dir == 1) {
                        pull.x -= segments[hero.pathSeg << 2] << 10;
                        pull.y -= segments[(hero.pathSeg << 2) + 1] << 10;
                    } else {
                        pull.x -= segments[(hero.pathSeg << 2) + 2] << 10;
                        pull.y -= segments[(hero.pathSeg << 2) + 3] << 10;
                    }

                    MainMidlet.normalizeVector(pull);
                    pull.scale(MainMidlet.mulFixed(960, MainMidlet.cosLookup(Math.abs(
                            MainMidlet.angleOf(hero.accel.x, hero.accel.y) - MainMidlet.angleOf(pull.x, pull.y)))));
                    hero.accel.set(pull);
                }

                // A boost pushes along the rail toward the walker's target, or straight up when
                // the walker is free.
                if (boostTimer == 128) {
                    Vec2 push = new Vec2(hero.pathTarget);
                    if (hero.dir == 1) {
                        push.x -= segments[hero.pathSeg << 2] << 10;
                        push.y -= segments[(hero.pathSeg << 2) + 1] << 10;
                    } else {
                        push.x -= segments[(hero.pathSeg << 2) + 2] << 10;
                        push.y -= segments[(hero.pathSeg << 2) + 3] << 10;
                    }

                    MainMidlet.normalizeVector(push);
                    push.scale(16384);
                    hero.accel.x += push.x;
                    hero.accel.y += push.y;
                    spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
                }
            } else if (boostTimer == 128) {
                hero.accel.y -= 32768;
                spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
            }
        }

        // Lowered here so only this sub-step sees 128.
        if (boostTimer == 128) {
            boostTimer--;
        }

        // The launcher kick is added once.
        if (pendingKick) {
            hero.accel.set(MainMidlet.addVectors(hero.accel, MainMidlet.scaleVector(glideVector, aimIndex)));
            pendingKick = false;
        }

        // A bumper or flick impulse is added each sub-step until integrate clears bumped.
        if (bumped) {
            hero.accel.set(MainMidlet.addVectors(hero.accel, impulse));
        }
    }

    /** Euler step for the walker, with the fall speed and total speed capped. */
    private void integrate(int delta) {
        if (hero.alive && hero.mode != 3) {
            hero.prevPos.set(hero.pos);
            // Velocity then position advance by delta; acceleration is cleared except in the
            // launcher, where updateLauncher sets the charge.
            hero.vel.x += MainMidlet.mulCoarse(hero.accel.x, delta);
            hero.vel.y += MainMidlet.mulCoarse(hero.accel.y, delta);
            if (hero.launchPhase == -1) {
                hero.accel.set(0, 0);
            }

            // Falling speed is capped at 25600 and total speed at 30720; 921600 is 30720 × 30720 /
            // 1024.
            if (hero.vel.y > 25600) {
                hero.vel.y = 25600;
            }

            hero.speedSq = MainMidlet.vectorLengthSq(hero.vel);
            if (hero.speedSq > 921600) {
                hero.vel = MainMidlet.normalizeVector(hero.vel);
                hero.vel = MainMidlet.scaleVector(hero.vel, 30720);
                hero.speedSq = 921600;
            }

            // Contact results from the last sub-step are cleared before the move.
            hero.contactFlags = 0;
            hero.normal.set(0, 0);
            hero.contactFactor = 0;
            hero.pos.x += MainMidlet.mulCoarse(hero.vel.x, delta);
            hero.pos.y += MainMidlet.mulCoarse(hero.vel.y, delta);
        }

        // A pending impulse starts the trailing effect if the walker moves and is then consumed;
        // the idle check is skipped that sub-step.
        if (bumped) {
            if (hero.speedSq > 0) {
                hero.sparkTimer = 10;
            }
            bumped = false;
            return;
        }

        // Resting on a pivot (-2) with either velocity component under 32 starts the 36-frame
        // count to the tour.
        if (!inRoom && (Math.abs(hero.vel.x) < 32 || Math.abs(hero.vel.y) < 32) && idleTimer == -2) {
            idleTimer = 36;
        }
    }

    private boolean hasFlag(int index, int flag) {
        if ((segFlags[index] & flag) != 0) {
            return true;
        }

        return false;
    }

    /** Attaches the walker to a rail segment and steers it toward the end it is heading for. */
    private void steerWalker(Walker walker, int m) {
        // Ramp segments pick up a layer 0 walker only at the open end of their chain (its start,
        // or either end with flag 2048), moving it to layer 1, or 2 with flag 1024; otherwise a
        // layer 0 walker passes them.
        if (hasFlag(m, 256) || hasFlag(m, 2048)) {
            if (walker.layer == 0 && (isBlockedBefore(m) || hasFlag(m, 2048) && isBlockedAfter(m))) {
                walker.layer = (byte) (hasFlag(m, 1024) ? 2 : 1);
            } else if (walker.layer == 0) {
                return;
            }
        }

        int prevDir = walker.dir;
        int prevPath = walker.pathSeg;
        int x1 = segments[m << 2] << 10;
        int y1 = segments[(m << 2) + 1] << 10;
        int x2 = segments[(m << 2) + 2] << 10;
        int y2 = segments[(m << 2) + 3] << 10;
        // Joining: the end it heads for is chosen by the sign of the velocity along the segment.
        if (walker.pathSeg == -1) {
            walker.pathSeg = m;
            if (MainMidlet.dotProduct(walker.vel, new Vec2(x2 - x1, y2 - y1)) <= 0) {
                walker.pathTarget.set(x1, y1);
                walker.dir = -1;
            } else {
                walker.pathTarget.set(x2, y2);
                walker.dir = 1;
            }
        } else if (walker.pathSeg != m) {
            if (walker.dir == 1) {
                if (!isBlockedAfter(walker.pathSeg)) {
                    walker.pathSeg += walker.dir;
                    walker.pathTarget.set(x2, y2);
                }
            } else if (walker.dir == -1 && !isBlockedBefore(walker.pathSeg)) {
                walker.pathSeg += walker.dir;
                walker.pathTarget.set(x1, y1);
            }
        } else {
            int side;
            if ((side = MainMidlet.dotProduct(walker.vel, new Vec2(x2 - x1, y2 - y1))) < 0 && walker.dir != -1) {
                walker.pathTarget.set(x1, y1);
                walker.dir = -1;
            } else if (side > 0 && walker.dir != 1) {
                walker.pathTarget.set(x2, y2);
                walker.dir = 1;
            }
        }

        // A change redirects the velocity at the new target, keeping the speed.
        if (walker.dir != prevDir || walker.pathSeg != prevPath) {
            Vec2 target;
            MainMidlet.normalizeVector(target = new Vec2(walker.pathTarget.minus(walker.pos)));
            target.scale(MainMidlet.sqrtFixed(walker.speedSq));
            walker.vel.set(target);
        }
    }

    /** True if the segment is the first of its chain or does not join the one before it. */
    private boolean isBlockedBefore(int index) {
        // Compares the previous segment's second point with this one's first: for index 3, shorts
        // 10 and 11 against 12 and 13. Index 0 is always blocked.
        if (index != 0
                && (segments[(index << 2) - 2] == segments[index << 2] && segments[(index << 2) - 1] == segments[(index << 2) + 1])) {
            return false;
        }

        return true;
    }

    /** True if the segment is the last one or does not join the one after it. */
    private boolean isBlockedAfter(int index) {
        // The same test against the next segment's first point; the last segment is always
        // blocked.
        if (index != segNormals.length - 1
                && (segments[index + 1 << 2] == segments[(index << 2) + 2] && segments[(index + 1 << 2) + 1] == segments[(index << 2) + 3])) {
            return false;
        }

        return true;
    }

    /** Called when the walker falls out: leaves the room, ends the game or costs a life. */
    private void loseBall(Walker walker) {
        // In a room the walker just leaves it; with no spare ball the game ends; otherwise a ball
        // is used unless the ball save is on, which shows a message instead.
        if (inRoom) {
            setStateFlagged((byte) 9);
            return;
        }

        if (lives == 0) {
            setStateFlagged((byte) 6);
            return;
        }

        if (!ballSaveActive) {
            lives--;
            redraw = true;
        } else {
            showEventMessage(33, -1);
        }

        // The walker is reloaded, doors hidden earlier come back with an effect, and state 3 snaps
        // the camera.
        loadLauncher(walker);
        if (doorActors != null) {
            if (doorActors[0] != null && doorActors[0].hidden) {
                doorActors[0].hidden = false;
                spawnSpark(3, doorActors[0].pos.x + (doorActors[0].hitW >> 1), doorActors[0].pos.y + (doorActors[0].hitH >> 1), 0);
            }

            if (doorActors[1] != null && doorActors[1].hidden) {
                doorActors[1].hidden = false;
                spawnSpark(3, doorActors[1].pos.x + (doorActors[1].hitW >> 1), doorActors[1].pos.y + (doorActors[1].hitH >> 1), 0);
            }
        }

        setStateFlagged((byte) 3);
    }

    /** Resolves collisions with segments, room walls and solid actors. */
    private void resolveCollisions() {
        Vec2 probeX = new Vec2();
        Vec2 probeY = new Vec2();
        if (hero.alive && hero.mode != 3) {
            // The probe reaches 7.5 pixels (7680) ahead along each axis in the direction of
            // motion.
            probeX.set(7680, 0);
            probeY.set(0, 7680);
            probeX.x = hero.vel.x < 0 ? -probeX.x : probeX.x;
            probeY.y = hero.vel.y < 0 ? -probeY.y : probeY.y;
            int hit;
            switch (hit = findContact(hero, probeX, probeY)) {
            case -2:
                loseBall(hero);
                return;

            // No contact: the walker drops off any rail to layer 0 and idle tracking restarts.
            case -1:
                if (hero.pathSeg != -1) {
                    if (hero.layer != 0) {
                        hero.layer = 0;
                    }
                    hero.pathSeg = -1;
                }
                idleTimer = -1;
                break;

            default:
                // Rails and the walker's current path go to steerWalker; other contacts bounce
                // only on layer 0.
                if (hasFlag(hit, 1) || hero.pathSeg != -1) {
                    steerWalker(hero, hit);
                }

                if (!hasFlag(hit, 1) && hero.layer == 0) {
                    // A bumper fires only when the walker moves along the segment from its first
                    // point toward its second, within 60 degrees (dot product above 512 of 1024):
                    // it gets twice its speed along the segment, and the chain's values name a
                    // target and action.
                    if (hasFlag(hit, 512)) {
                        Vec2 direction;
                        MainMidlet.normalizeVector(direction = new Vec2(hero.vel));
                        if (MainMidlet.dotProductFixed(direction.x, direction.y, -segNormals[hit].y, segNormals[hit].x) > 512) {
                            impulse.set(-segNormals[hit].y, segNormals[hit].x);
                            impulse.scale(MainMidlet.sqrtFixed(hero.speedSq) << 1);
                            bumped = true;
                            hero.sparkTimer = 10;
                            int zone = findChain(hit << 2);
                            if (segParams[zone] != null && segParams[zone][0] > -1) {
                                performAction(segParams[zone][0], segParams[zone][1], -1, true);
                            }

                            if (bounceCooldown == 0) {
                                bounceCooldown = 10;
                            }
                        }
                        break;
                    }

                    boolean onPivot = hasFlag(hit, 4);
                    boolean flicking = false;
                    byte phase = -1;
                    // The phase of the touched pivot's side picks its pose, clamped to 0 to 4.
                    if (onPivot) {
                        if ((maskLeft & 1 << contactPivot) != 0) {
                            phase = leftPhase;
                            flicking = (flickFlags & 2) != 0;
                        } else if ((maskRight & 1 << contactPivot) != 0) {
                            phase = rightPhase;
                            flicking = (flickFlags & 4) != 0;
                        }

                        if (phase > 4) {
                            phase = 4;
                        } else if (phase < 0) {
                            phase = 0;
                        }

                        // Touching a pivot arms the idle count.
                        if (idleTimer == -1) {
                            idleTimer = -2;
                        }
                    }

                    // projectionKind 2 uses the segment normal, or on a swinging pivot an arc
                    // direction picked by projectionParam; kinds 0 and 1 point from the walker
                    // toward the first or second point.
                    if (MainMidlet.projectionKind == 2) {
                        if (onPivot && flicking) {
                            int arc = clampMagnitude(MainMidlet.divFixedLong(MainMidlet.projectionParam, 204) >> 10, 4);
                            hero.normal.set(pivotArcs[contactPivot][phase][arc < 0 ? 0 : arc]);
                        } else {
                            hero.normal.set(segNormals[hit]);
                        }
                    } else {
                        if (MainMidlet.projectionKind == 0) {
                            hero.normal.set((segments[hit << 2] << 10) - hero.pos.x, (segments[(hit << 2) + 1] << 10) - hero.pos.y);
                        } else {
                            hero.normal.set((segments[(hit << 2) + 2] << 10) - hero.pos.x, (segments[(hit << 2) + 3] << 10) - hero.pos.y);
                        }
                        MainMidlet.normalizeVector(hero.normal);
                    }

                    int x1 = segments[hit << 2] << 10;
                    int y1 = segments[(hit << 2) + 1] << 10;
                    // a swinging flipper turns a whole pose a sub-step and can pass the walker's centre, so
                    // its side is taken from the flipper at rest
                    int x2 = onPivot && flicking ? pivotPoints[contactPivot][0].x : segments[(hit << 2) + 2] << 10;
                    int y2 = onPivot && flicking ? pivotPoints[contactPivot][0].y : segments[(hit << 2) + 3] << 10;
                    // make the normal point to the walker's side of the segment
                    if (MainMidlet.sideOf(x1, y1, x2, y2, hero.pos.x, hero.pos.y)
                            != MainMidlet.sideOf(x1, y1, x2, y2, x1 + hero.normal.x, y1 + hero.normal.y)) {
                        hero.normal.x = -hero.normal.x;
                        hero.normal.y = -hero.normal.y;
                    }

                    // A swinging raised pivot bounces harder: flag 64, factor 768 and an impulse
                    // along the normal scaled by projectionParam. A plain contact uses flag 2 and
                    // factor 256.
                    if (onPivot && (activeMask & 1 << contactPivot) != 0 && flicking) {
                        hero.contactFlags = 64;
                        impulse.set(hero.normal);
                        impulse.scale(MainMidlet.mulFixed(1966080, MainMidlet.projectionParam));
                        bumped = true;
                        hero.contactFactor = 768;
                    } else {
                        hero.contactFlags = 2;
                        hero.contactFactor = 256;
                    }

                    // The walker is pushed out along the normal until it is 8192 (8 pixels) plus
                    // 10 from the segment.
                    hero.pos.set(MainMidlet.addVectors(hero.pos, MainMidlet.scaleVector(hero.normal, 8192 - MainMidlet.sqrtFixed(contactDistSq) + 10)));
                    int zone;
                    int target;
                    // A trigger chain names an actor whose frame is set to 1.
                    if (!onPivot && hasFlag(hit, 8) && (zone = findChain(hit << 2)) > -1 && (target = segParams[zone][0]) != -1) {
                        ((Creature) actors[actorIndexMap[target]]).frame = MainMidlet.packFrame(1);
                    }
                }
                break;
            }

            // Room walls on the left, right and top: the walker is set 1 pixel clear of the
            // 8-pixel margin and bounces like a plain segment.
            if (inRoom) {
                int roomW = roomArea.hitW << 10;
                if (hero.pos.x - 8192 < minX) {
                    hero.pos.x = minX + 8192 + 1024;
                    hero.contactFlags = 2;
                    hero.contactFactor = 256;
                    hero.normal.set(1024, 0);
                } else if (hero.pos.x + 8192 > minX + roomW) {
                    hero.pos.x = minX + roomW - 8192 - 1024;
                    hero.contactFlags = 2;
                    hero.contactFactor = 256;
                    hero.normal.set(-1024, 0);
                } else if (hero.pos.y - 8192 < minY) {
                    hero.pos.y = minY + 8192 + 1024;
                    hero.contactFlags = 2;
                    hero.contactFactor = 256;
                    hero.normal.set(0, 1024);
                }
            }

            // Solid actors are tested only while on screen. The first one touched is handled and
            // ends the method; lastContact stops the same actor from firing on every sub-step
            // while it is still touched.
            for (int k = 0; k < solidActors.length; k++) {
                Creature la;
                if (!(la = solidActors[k]).hidden && la.hitShape != -1) {
                    int sx = la.drawPos.x + -cameraX;
                    int sy = la.drawPos.y + -cameraY + hudHeight;
                    if (sx > -la.drawW && sx < 208 && sy > -la.drawH + hudHeight && sy < 208 && la.collides(hero)) {
                        switch (la.kind) {
                        case 30:
                            if (hero.lastContact == k) {
                                break;
                            }

                            // A fast hit on kind 30 (speedSq above 640000) captures the walker
                            // through action 10 and hides it; a slower hit scores like kind 0 and
                            // bounces.
                            if (hero.speedSq > 640000) {
                                la.activate();
                                la.timerCount = 0;
                                spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
                                la.actState = 1;
                                for (int n = 0; n < 2; n++) {
                                    spawnSpark(7, hero.pos.x + 1024 * GameScreen.randomSigned(4), hero.pos.y + 1024 * GameScreen.randomSigned(4), hero.layer);
                                }
                                performAction(la.index, 10, 0, false);
                                hero.visible = false;
                                break;
                            }

                            spawnSpark(7, hero.pos.x, hero.pos.y, hero.layer);
                            // fall through
                        case 0:
                            // Kind 0 scores its amount, then like kind 6 it puts the walker back
                            // to its last position and bounces it on the actor's normal with
                            // factor 1280 for kind 6 or the actor's value otherwise.
                            if (hero.lastContact == k) {
                                break;
                            }

                            spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
                            spawnScorePopup(la.amount, hero.pos.x, hero.pos.y);
                            la.activate();
                            performAction(0, 3, la.amount, false);
                            // fall through
                        case 6:
                            hero.contactFlags |= 0x10;
                            hero.contactFactor = la.kind == 6 ? 1280 : la.value;
                            if (la.kind == 6) {
                                la.normal.y -= 1024;
                            }
                            hero.normal.set(MainMidlet.normalizedCopy(la.normal));
                            la.timerCount = 0;
                            hero.pos.set(hero.prevPos);
                            if (la.kind == 0 && la.linkIndex > -1) {
                                performAction(la.linkIndex, la.targetAction, -1, true);
                            }
                            break;

                        case 5:
                        case 25:
                        case 26:
                        case 28: {
                            // Collectables hide and score their amount, or 5000 for kind 28 and
                            // 2000 for others when it is 0 or less.
                            performAction(la.index, 2, -1, false);
                            short bonus;
                            if ((bonus = la.amount) <= 0) {
                                bonus = la.kind == 28 ? (short) 5000 : (short) 2000;
                            }
                            performAction(0, 3, bonus, false);
                            spawnScorePopup(bonus, la.pos.x, la.pos.y);
                            if (la.linkIndex > -1) {
                                performAction(la.linkIndex, la.targetAction, -1, true);
                            }
                            break;
                        }

                        case 7:
                            // Kind 7 captures the walker through action 10 and scores any positive
                            // amount.
                            if (hero.lastContact != k) {
                                performAction(la.index, 10, 0, false);
                                if (la.linkIndex > -1) {
                                    performAction(la.linkIndex, la.targetAction, -1, true);
                                }

                                if (la.amount > 0) {
                                    performAction(0, 3, la.amount, false);
                                    spawnScorePopup(la.amount, hero.pos.x, hero.pos.y);
                                }
                            }
                            break;

                        case 8:
                        case 9:
                            // The first hit switches the actor with action 12 and scores in full;
                            // later hits score half. The walker is then set on the actor's centre
                            // and pushed out along its normal.
                            if (la.actState != 1) {
                                performAction(la.index, 12, -1, false);
                                spawnSpark(4, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                                spawnScorePopup(la.amount, hero.pos.x, hero.pos.y);
                                performAction(0, 3, la.amount, false);
                            } else {
                                spawnScorePopup(la.amount >> 1, hero.pos.x, hero.pos.y);
                                performAction(0, 3, la.amount >> 1, false);
                            }

                            hero.contactFlags |= 0x10;
                            hero.contactFactor = la.value;
                            hero.normal.set(MainMidlet.normalizedCopy(la.normal));
                            hero.pos.set(la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1));
                            hero.pos.set(MainMidlet.addVectors(hero.pos, MainMidlet.scaleVector(hero.normal, (la.hitW >> 1) + 8192 + 256)));
                            break;

                        case 10:
                        case 11: {
                            if (hero.lastContact == k) {
                                break;
                            }

                            // Gates turn to face the way the walker passes; a cooldown of 0 turns
                            // them regardless. A turn scores 2500 when the amount is 0 or less,
                            // fires the link and sets a 45-frame cooldown.
                            boolean flip = false;
                            if (la.cooldown == 0) {
                                flip = true;
                            }

                            int passSide;
                            if (la.kind == 10) {
                                passSide = MainMidlet.dotProductFixed(hero.vel.x, hero.vel.y, la.pos.x + la.hitW, la.pos.y) < 0 ? 1 : 0;
                                int facing = MainMidlet.reverseFlagOf(la.frame) == 0 ? 1 : 0;
                                if (!flip) {
                                    flip = passSide != facing;
                                }
                            } else {
                                passSide = MainMidlet.dotProductFixed(hero.vel.x, hero.vel.y, la.pos.x, la.pos.y + la.hitH) < 0 ? 1 : 0;
                                int facing = MainMidlet.reverseFlagOf(la.frame) == 0 ? 1 : 0;
                                if (!flip) {
                                    flip = passSide != facing;
                                }
                            }

                            if (flip) {
                                la.activate();
                                la.frame = MainMidlet.setReverseFlag(la.frame, passSide != 0 ? 0 : 1);
                                la.cooldown = 45;
                                if (hero.lastContact != k) {
                                    short points = la.amount <= 0 ? (short) 2500 : la.amount;
                                    performAction(0, 3, points, false);
                                    spawnScorePopup(points, la.pos.x, la.pos.y);
                                    if (la.linkIndex > -1) {
                                        performAction(la.linkIndex, la.targetAction, -1, true);
                                    }
                                    spawnSpark(4, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                                }
                            }
                            break;
                        }

                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            // Switch actors flip between frames 0 and 1 once and fire their link
                            // with their param.
                            if (hero.lastContact != k && la.actState != 1) {
                                la.frame = MainMidlet.setFrameIndex(la.frame, (MainMidlet.frameIndexOf(la.frame) + 1) % 2);
                                la.actState = 1;
                                if (la.linkIndex > -1) {
                                    performAction(la.linkIndex, la.targetAction, la.param, true);
                                }
                            }
                            break;

                        case 20:
                            // Kind 20 first bounces the walker and arms; the next touch collects
                            // it.
                            if (la.actState == 0) {
                                hero.contactFlags |= 0x10;
                                hero.contactFactor = 840;
                                hero.normal.set(MainMidlet.normalizedCopy(la.normal));
                                la.frame = MainMidlet.packFrame(1);
                                la.timerCount = 0;
                                hero.pos.set(hero.prevPos);
                                la.activate();
                                la.actState = 1;
                                spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
                                break;
                            }

                            if (la.linkIndex > -1) {
                                performAction(la.linkIndex, la.targetAction, -1, true);
                            }
                            performAction(0, 3, la.amount, false);
                            spawnScorePopup(la.amount, la.pos.x, la.pos.y);
                            la.hidden = true;
                            spawnSpark(3, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                            break;

                        case 21:
                            // Kind 21 takes one hit per 10 frames: each hit shows the next frame
                            // for 3000 points, and a hit on the last frame hides it for 6000.
                            if (hero.lastContact != k && !la.flagged
                                    && (la.timerCount <= 0 || GameScreen.frameCounter - la.timerCount > 10)) {
                                if (MainMidlet.frameIndexOf(la.frame) < MainMidlet.frameData[la.spriteId][0][0] - 1) {
                                    la.frame = MainMidlet.setFrameIndex(la.frame, MainMidlet.frameIndexOf(la.frame) + 1);
                                    spawnSpark(4, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                                    performAction(0, 3, 3000, false);
                                    spawnScorePopup(3000, la.pos.x, la.pos.y);
                                } else {
                                    la.hidden = true;
                                    spawnSpark(3, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                                    performAction(0, 3, 6000, false);
                                    spawnScorePopup(6000, la.pos.x, la.pos.y);
                                }

                                hero.contactFlags |= 0x10;
                                hero.contactFactor = 1024;
                                hero.normal.set(la.normal);
                                la.timerCount = GameScreen.frameCounter;
                                hero.pos.set(hero.prevPos);
                            }

                            la.flagged = false;
                            break;

                        case 22:
                            // Kind 22 acts only once its linked actor is hidden: armed on the
                            // board it enters the room, otherwise it shows message 22 and bounces
                            // the walker.
                            if (actors[actorIndexMap[la.linkIndex]].hidden && hero.lastContact != k) {
                                if (la.actState == 1 && !inRoom) {
                                    performAction(la.index, 23, -1, false);
                                    break;
                                }

                                showEventMessage(22, -1);
                                spawnSpark(4, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                                hero.contactFlags |= 0x10;
                                hero.contactFactor = 1024;
                                hero.normal.set(la.normal);
                                la.timerCount = GameScreen.frameCounter;
                                hero.pos.set(hero.prevPos);
                            }
                            break;

                        case 27:
                            // Kind 27 captures through action 10 unless the walker has just come
                            // from it.
                            if (hero.lastContact != k && hero.lastContact != la.index) {
                                performAction(la.index, 10, 0, false);
                                la.param = 0;
                            }
                            break;

                        case 29:
                            // Doors fire their link, bounce hard (flag 0x20, factor 1200) and
                            // disappear; for a slow walker (speedSq under 57600) the normal is
                            // scaled by 1280.
                            if (la.linkIndex > -1) {
                                performAction(la.linkIndex, la.targetAction, la.param, true);
                            }

                            hero.contactFlags |= 0x20;
                            hero.contactFactor = 1200;
                            hero.normal.set(MainMidlet.normalizedCopy(la.normal));
                            if (hero.speedSq < 57600) {
                                hero.normal.scale(1280);
                            }
                            spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
                            hero.pos.set(hero.prevPos);
                            la.hidden = true;
                            spawnSpark(3, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                            break;

                        default:
                            break;
                        }

                        hero.lastContact = k;
                        return;
                    }

                    // No longer touching the last actor lets it fire again.
                    if (hero.lastContact == k) {
                        hero.lastContact = -1;
                    }
                }
            }
        }
    }

    /**
     * Finds the nearest segment touched by the walker's motion probe. Returns its
     * index, -1 for none, or -2 if a kill line was crossed.
     */
    private int findContact(Walker walker, Vec2 probeX, Vec2 probeY) {
        int bestDist = -1;
        int bestSeg = -1;
        int contactMode = -1;
        int contactParam = -1;
        int contactX = -1;
        int contactY = -1;
        // pivotCounter counts flag 4 segments in segment order, the order readLayout numbered the
        // pivots in, so it gives the touched pivot's index.
        contactDistSq = -1;
        boolean onRail = false;
        int pivotOfBest = -1;
        int pivotCounter = -1;
        int segCount = segments.length >> 2;
        for (int k = 0; k < segCount; k++) {
            if (hasFlag(k, 4)) {
                pivotCounter++;
            }

            // On a ramp only ramp segments count; a free walker ignores ramp segments except at a
            // ramp's open end.
            if ((hero.pathSeg == -1 || !hasFlag(hero.pathSeg, 256) || hasFlag(k, 256))
                    && (hero.pathSeg != -1 || (hasFlag(k, 2048) ? isBlockedBefore(k) || isBlockedAfter(k) : !hasFlag(k, 256) || isBlockedBefore(k)))) {
                int x1 = segments[k << 2] << 10;
                int y1 = segments[(k << 2) + 1] << 10;
                int x2 = segments[(k << 2) + 2] << 10;
                int y2 = segments[(k << 2) + 3] << 10;
                // A quick box test between the walker and its probe end against the segment.
                if (MainMidlet.boxesOverlap(walker.pos.x, walker.pos.y, walker.pos.x + probeX.x + probeY.x,
                        walker.pos.y + probeX.y + probeY.y, x1, y1, x2, y2, true)) {
                    // A kill line ends the search at once (-2) when the walker crossed to its
                    // other side during the move.
                    if (hasFlag(k, 2)) {
                        if (MainMidlet.sideOf(x1, y1, x2, y2, walker.pos.x, walker.pos.y)
                                != MainMidlet.sideOf(x1, y1, x2, y2, walker.prevPos.x, walker.prevPos.y)) {
                            return -2;
                        }
                    } else {
                        int dist;
                        if ((dist = MainMidlet.distanceSqToSegment(x1, y1, x2, y2, walker.pos.x, walker.pos.y, hasFlag(k, 4))) <= Walker.hitRadiusSq) {
                            // Pass-through zones fire their action once on entry (tracked by
                            // contactSeg) and never block.
                            if (hasFlag(k, 64)) {
                                int zone;
                                if (walker.contactSeg != k << 2 && (zone = findChain(k << 2)) > -1 && segParams[zone][0] == 7
                                        && segParams[zone][1] > -1) {
                                    performAction(segParams[zone][1], segParams[zone][2], -1, true);
                                }
                                walker.contactSeg = k << 2;
                                onRail = true;
                            } else if ((bestDist == -1 || dist < bestDist)
                                    && (walker.pathSeg <= -1 || k == walker.pathSeg + walker.dir || k == walker.pathSeg)
                                    && (walker.pathSeg != -1 || (!hasFlag(k, 256) && !hasFlag(k, 32) || hasFlag(k, 2048) || isBlockedBefore(k))
                                    && (!hasFlag(k, 2048) || isBlockedAfter(k) || isBlockedBefore(k)))
                                    && (!inRoom || !hasFlag(k, 256))) {
                                // Of the rest, the nearest within hit radius wins; on a rail only
                                // the current and next segment qualify, and ramps are ignored in a
                                // room.
                                bestDist = dist;
                                contactDistSq = dist;
                                bestSeg = k;
                                contactMode = MainMidlet.projectionKind;
                                contactParam = MainMidlet.projectionParam;
                                contactX = MainMidlet.closestX;
                                contactY = MainMidlet.closestY;
                                pivotOfBest = pivotCounter;
                            }
                        }
                    }
                }
            }
        }

        if (!onRail) {
            walker.contactSeg = -1;
        }

        // distanceSqToSegment sets MainMidlet's projection values on every call; the best
        // segment's copies are written back, so resolveCollisions reads its values rather than the
        // last tested.
        MainMidlet.projectionKind = contactMode;
        MainMidlet.projectionParam = contactParam;
        MainMidlet.closestX = contactX;
        MainMidlet.closestY = contactY;
        contactPivot = pivotOfBest;
        return bestSeg;
    }

    /** Splits the velocity along the contact normal and applies the bounce. */
    private void applyBounce() {
        if (hero.alive && hero.contactFlags != 0) {
            // The velocity is split into its part along the normal and the rest.
            int along = MainMidlet.dotProduct(hero.normal, hero.vel);
            Vec2 normalPart = MainMidlet.scaleVector(hero.normal, along);
            Vec2 tangent = MainMidlet.subtractVectors(hero.vel, normalPart);
            // Hard contacts: if the walker moves into the surface, the normal part is reversed and
            // kept at contactFactor / 1024, otherwise it keeps the rest. With factor 256 a wall
            // returns a quarter of the incoming normal speed.
            if ((hero.contactFlags & 2) != 0 || (hero.contactFlags & 0x20) != 0 || (hero.contactFlags & 0x40) != 0) {
                int keep = 1024 - hero.contactFactor;
                if (MainMidlet.dotProduct(hero.normal, normalPart) < 0) {
                    normalPart = MainMidlet.scaleVector(normalPart, -1024);
                    keep = 1024 - keep;
                }

                hero.vel = MainMidlet.addVectors(tangent, MainMidlet.scaleVector(normalPart, keep));
                // Clearing all flags here means a 0x10 contact set in the same sub-step is
                // skipped.
                hero.contactFlags = 0;
            }

            // Soft contacts from actors reflect the normal part scaled by the actor's factor;
            // above 1024 the walker speeds up, and the speed cap then applies.
            if ((hero.contactFlags & 0x10) != 0) {
                normalPart.scale(hero.contactFactor);
                hero.vel = MainMidlet.subtractVectors(tangent, normalPart);
                hero.contactFlags = 0;
            }

            if (hero.contactFactor > 1024) {
                hero.speedSq = MainMidlet.vectorLengthSq(hero.vel);
                if (hero.speedSq > 921600) {
                    hero.vel = MainMidlet.normalizeVector(hero.vel);
                    hero.vel = MainMidlet.scaleVector(hero.vel, 30720);
                    hero.speedSq = 921600;
                }
            }
        }
    }

    /** Moves every pivot to the pose of its current phase and advances the phases. */
    private void updatePivots() {
        // A side's pivots count as swinging while their phase is at most 5 and they are either at
        // rest or held.
        boolean leftDown = (activeMask & maskLeft) != 0;
        boolean rightDown = (activeMask & maskRight) != 0;
        byte pose = -1;
        flickFlags = 0;

        for (int k = 0; k < pivotActorIds.length; k++) {
            if ((maskLeft & 1 << k) != 0) {
                if ((pose = leftPhase) <= 5 && (!leftDown || leftHeld)) {
                    flickFlags |= 2;
                } else {
                    flickFlags &= ~2;
                }
            } else if ((maskRight & 1 << k) != 0) {
                if ((pose = rightPhase) <= 5 && (!rightDown || rightHeld)) {
                    flickFlags |= 4;
                } else {
                    flickFlags &= ~4;
                }
            }

            // Phases 5 to 7 show the top pose 4.
            if (pose >= 5) {
                pose = 4;
            }

            // Only pivots that are up or moving rewrite their segment's second point and normal.
            if ((activeMask & 1 << k) != 0) {
                segments[pivotIdx[k] + 2] = (short) (pivotPoints[k][pose].x >> 10);
                segments[pivotIdx[k] + 3] = (short) (pivotPoints[k][pose].y >> 10);
                segNormals[pivotIdx[k] >> 2].set(pivotArcs[k][pose][2]);
            }
        }

        // A press draws poses 0 to 4 over the next five sub-steps, one frame; a release from the
        // top draws 4 down to 0 over five more and then clears the side's bits.
        if (leftDown) {
            if (leftHeld) {
                if (leftPhase <= 6) {
                    leftPhase++;
                }
            } else {
                leftPhase--;
                if (leftPhase < 0) {
                    leftPhase = 0;
                    activeMask &= ~maskLeft;
                }
            }
        }

        if (rightDown) {
            if (rightHeld) {
                if (rightPhase <= 6) {
                    rightPhase++;
                }
            } else {
                rightPhase--;
                if (rightPhase < 0) {
                    rightPhase = 0;
                    activeMask &= ~maskRight;
                }
            }
        }
    }

    /** Switches the actors bound to the given pivots on or off. */
    private void setSwitchState(int mask, boolean on) {
        for (int k = 0; k < pivotActorIds.length; k++) {
            // Pivots whose actor id or index is out of range are skipped; the switch actor shows
            // frame 1 while on and 0 while off when it has a sprite and frame.
            if ((mask & 1 << k) != 0 && pivotActorIds[k] > -1 && pivotActorIds[k] < actorIndexMap.length
                    && actorIndexMap[pivotActorIds[k]] > -1 && actorIndexMap[pivotActorIds[k]] < actors.length) {
                Creature la;
                if ((la = (Creature) actors[actorIndexMap[pivotActorIds[k]]]).spriteId > -1 && la.frame > -1) {
                    la.frame = MainMidlet.packFrame(on ? 1 : 0);
                }
                la.actState = on ? 1 : 0;
            }
        }
    }

    /**
     * Refreshes only the update list, then the effect slots and the bumper cooldown.
     */
    private void refreshActors() {
        for (int k = 0; k < updateList.length; k++) {
            if (updateList[k].kind < 100) {
                ((Creature) updateList[k]).refresh();
            } else {
                updateList[k].refresh();
            }
        }

        tickEffects();

        if (bounceCooldown > 0) {
            bounceCooldown--;
        }
    }

    /** Picks one of eight facing frames from the velocity and sets the animation speed. */
    private static void updateFacing(Walker walker) {
        int angle = MainMidlet.angleOf(walker.vel.x, walker.vel.y);
        // 23040 is 22.5 × 1024 and 46080 is 45 × 1024, splitting the angle into eight 45-degree
        // sectors centred on multiples of 45. A new sector picks its animation but keeps the frame
        // index.
        int frameStep = (MainMidlet.divFixed((angle << 10) + 23040, 46080) >> 10) % 8;
        if (frameStep != walker.heading) {
            walker.heading = frameStep;
            int oldFrame = MainMidlet.frameIndexOf(walker.frame);
            walker.setFrame(walker.spriteId, frameStep);
            walker.frame = MainMidlet.setFrameIndex(walker.frame, oldFrame);
        }

        // Animation speed grows with the walker's speed, capped at 100.
        walker.anim = (MainMidlet.mulCoarse(76800, MainMidlet.divFixed((int) MainMidlet.vectorLength(walker.vel), 30720)) >> 10) * 3;
        if (walker.anim > 100) {
            walker.anim = 100;
        }
    }

    /** Shows event message 56 + message; the first one carries a value. */
    private void showEventMessage(int message, int value) {
        String text = GameScreen.texts[56 + message];
        // Event 0 appends its value after a line break when positive; events 1 and 2 both use text
        // 67.
        switch (56 + message) {
        case 56:
            if (value > 0) {
                text = text.concat("\n").concat(Integer.toString(value)).concat("!");
            }
            break;
        case 57:
        case 58:
            text = GameScreen.texts[67];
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
     * Runs a level action on an actor. Actions of 100 and above show an event
     * message; relays (101) and forwarders (106) pass the action on.
     */
    public final void performAction(int target, int action, int value, boolean byId) {
        // Negative targets do nothing. A negative action is read as an unsigned byte: -93 becomes
        // 163, which shows event message 63.
        if (target < 0) {
            return;
        }

        if (action < 0) {
            action = 0xff & action;
        }

        if (action >= 100) {
            showEventMessage(action - 100, value);
            return;
        }

        GameObject lg = null;
        // Id 0 is never treated as a relay or forwarder, so score actions sent to 0 fall through
        // to the switch below.
        if (byId && target > -1 && target < actorIndexMap.length) {
            int sub = actorIndexMap[target];
            lg = actors[sub];
        }

        if (lg != null && target != 0) {
            switch (lg.kind) {
            case 101:
                // A relay without delay passes the action to each target; with a delay it stores
                // action and value and sets timerCount to its cooldown.
                if (lg.cooldown <= 0) {
                    if (lg.targets != null && lg.targets.length > 0) {
                        for (int k = 0; k < lg.targets.length; k++) {
                            performAction(lg.targets[k], action, value, true);
                        }
                        return;
                    }
                } else {
                    lg.stepIndex = 0;
                    lg.timerCount = lg.cooldown;
                    lg.targetAction = (byte) action;
                    lg.param = (short) value;
                }
                return;

            case 106:
                performAction(lg.linkIndex, lg.targetAction, lg.param, true);
                return;

            default:
                break;
            }
        }

        boolean scored = false;
        int oldScore = this.score;
        // Score and counter actions run here; others go to performActionOn for a positive id or
        // any index.
        switch (action) {
        case 3:
            score += value;
            redraw = true;
            scored = true;
            break;

        // Action 17 scores value times the counter's step; action 20 sets comboCount to (step + 1)
        // times value.
        case 17:
        case 20:
            if (byId && target > -1) {
                target = actorIndexMap[target];
            }

            if (action == 17) {
                int gain = value * actors[target].stepIndex;
                score += gain;
                redraw = true;
                scored = true;
                break;
            }

            comboCount = (byte) ((actors[target].stepIndex + 1) * value);
            break;

        case 19:
            comboCount += value;
            break;

        // Action 22 captures the walker in the actor, marks it flagged and sets its animation
        // reversed at the last frame.
        case 22: {
            if (byId && target > -1) {
                target = actorIndexMap[target];
            }

            performAction(target, 10, 0, false);
            Creature la;
            (la = (Creature) actors[target]).flagged = true;
            la.activate();
            if (la.spriteId != -1) {
                la.frame = MainMidlet.setReverseFlag(la.frame, 1);
                la.frame = MainMidlet.setFrameIndex(la.frame, MainMidlet.frameData[la.spriteId][MainMidlet.reverseFlagOf(la.frame)][0] - 1);
            }
            break;
        }

        case 23:
            setStateFlagged((byte) 8);
            break;

        case 24:
            setStateFlagged((byte) 9);
            break;

        case 25:
            exitReady = true;
            break;

        default:
            if (byId && target > 0 || !byId) {
                performActionOn(target, action, byId);
            }
            break;
        }

        // an extra life for every million points
        if (scored && this.score / 1000000 != oldScore / 1000000) {
            // A spare ball for each million crossed: 999000 plus 2000 gives one.
            lives++;
            redraw = true;
            showEventMessage(23, -1);
        }
    }

    /** Applies an action to a single actor, by id when relative, by index otherwise. */
    public final void performActionOn(int target, int action, boolean byId) {
        Creature la = null;
        GameObject lg = null;
        int idx = target;
        boolean direct = false;
        // By id, the object and, for creatures, la are found here; otherwise target is an index
        // and each case loads its own object. Actions 13, 14 and 18 use la as is, so they need an
        // id that found a creature.
        if (byId && target > -1 && target < actorIndexMap.length) {
            idx = actorIndexMap[target];
            lg = actors[idx];
            if (actors[idx].kind < 100) {
                la = (Creature) actors[idx];
            }
            direct = true;
        }

        switch (action) {
        case 0: {
            GameObject obj;
            // Action 0 shows a hidden actor with an effect; a visible creature is activated and
            // scores its amount; kind 104 restarts, forwarders pass on and sequences run their
            // current step.
            if ((obj = actors[idx]).hidden) {
                obj.hidden = false;
                if (la == null) {
                    la = (Creature) obj;
                }
                spawnSpark(4, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                return;
            }

            if (obj.kind < 100) {
                Creature probe = (Creature) obj;
                probe.activate();
                if (probe.amount > 0) {
                    performAction(0, 3, probe.amount, false);
                    return;
                }
                break;
            }

            if (obj.kind == 104) {
                obj.cooldown = obj.startValue;
                return;
            }

            if (obj.kind == 106) {
                performAction(obj.linkIndex, obj.targetAction, obj.param, true);
                return;
            }

            if (obj.kind == 107) {
                // The step is clamped to the last one before it picks target, action and value.
                int stepIdx = clampMagnitude(obj.stepIndex, obj.stepCount - 1);
                if (obj.targets[stepIdx] > -1) {
                    performAction(obj.targets[stepIdx], obj.stepActions[stepIdx], obj.stepValues[stepIdx], true);
                }
                return;
            }
            break;
        }

        // Action 1 works like action 0 but steps counters 100 and 105 through action 5, and
        // visible creatures are left alone.
        case 1:
            if (!direct) {
                lg = actors[idx];
            }

            if (lg.hidden) {
                lg.hidden = false;
                Creature shown = (Creature) lg;
                spawnSpark(4, shown.pos.x + (shown.hitW >> 1), shown.pos.y + (shown.hitH >> 1), shown.layer);
                return;
            }

            if (lg.kind == 104) {
                lg.cooldown = lg.startValue;
                return;
            }

            if (lg.kind != 100 && lg.kind != 105) {
                if (lg.kind == 107) {
                    int stepIdx = clampMagnitude(lg.stepIndex, lg.stepCount - 1);
                    if (lg.targets[stepIdx] > -1) {
                        performAction(lg.targets[stepIdx], lg.stepActions[stepIdx], lg.stepValues[stepIdx], true);
                    }
                    return;
                }

                if (lg.kind == 106) {
                    performAction(lg.linkIndex, lg.targetAction, lg.param, true);
                    return;
                }
                break;
            }

            performActionOn(idx, 5, false);
            return;

        // Action 2 hides a visible creature with effect 2.
        case 2:
            if (!direct) {
                la = (Creature) actors[idx];
            }

            if (!la.hidden) {
                la.hidden = true;
                spawnSpark(2, la.pos.x + (la.hitW >> 1), la.pos.y + (la.hitH >> 1), la.layer);
                return;
            }
            break;

        case 5:
            if (!direct) {
                lg = actors[idx];
            }

            lg.stepIndex++;
            if (lg.kind == 100) {
                if (lg.stepIndex > lg.stepCount) {
                    lg.stepIndex = lg.stepCount;
                    return;
                }

                if (lg.stepIndex == lg.stepCount && lg.linkIndex > -1) {
                    performAction(lg.linkIndex, lg.targetAction, lg.param, true);
                    return;
                }
                break;
            }

            if (lg.kind == 107) {
                if (lg.stepIndex > lg.stepCount) {
                    lg.stepIndex = lg.stepCount;
                    return;
                }
                break;
            }

            performAction(lg.linkIndex, lg.targetAction, lg.param, true);
            return;

        case 6:
            if (!direct) {
                lg = actors[idx];
            }

            lg.stepIndex--;
            if (lg.stepIndex == lg.stepCount && lg.linkIndex > -1) {
                performAction(lg.linkIndex, lg.targetAction, lg.param, true);
                performActionOn(idx, 7, false);
                return;
            }

            if (lg.kind == 107) {
                if (lg.stepIndex < 0) {
                    lg.stepIndex = 0;
                    return;
                }
                break;
            }

            performAction(lg.linkIndex, lg.targetAction, lg.param, true);
            return;

        case 7:
            actors[idx].stepIndex = actors[idx].stepStart;
            return;

        case 10: {
            Creature portal;
            if ((portal = (Creature) actors[idx]).kind == 7) {
                spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
            }

            hero.pos.set(portal.pos.x + (portal.hitW >> 1), portal.pos.y + (portal.hitH >> 1));
            hero.setMode((short) 3);
            hero.lastContact = portal.index;
            portal.cooldown = 30;
            return;
        }

        case 11:
            hero.setMode((short) 0);
            hero.visible = true;
            hero.vel.x = -hero.vel.x;
            hero.vel.y = -hero.vel.y;
            hero.vel.set(MainMidlet.scaleVector(MainMidlet.normalizeVector(hero.vel), 15360));
            spawnSpark(4, hero.pos.x, hero.pos.y, hero.layer);
            if (hero.lastContact == -1) {
                hero.lastContact = idx;
                return;
            }
            break;

        case 12:
            if (!direct) {
                la = (Creature) actors[idx];
            }

            if (la.spriteId != -1) {
                la.frame = MainMidlet.packFrame(2);
            }

            la.actState = 1;
            if (la.linkIndex > -1) {
                performAction(la.linkIndex, la.targetAction, la.param, true);
                return;
            }
            break;

        case 13:
            if (la.actState != 1) {
                la.activate();
                la.actState = 1;
                return;
            }
            break;

        case 14:
            la.reset();
            la.actState = 0;
            break;

        case 18:
            la.reset();
            if (la.actState != 0) {
                la.actState = 0;
                return;
            }
            break;

        default:
            break;
        }
    }

    /** Returns the chain that contains the given segment offset, or -1. */
    private int findChain(int m) {
        for (int k = 0; k < segRanges.length >> 1; k++) {
            if (m >= segRanges[k << 1] && m <= segRanges[(k << 1) + 1]) {
                return k;
            }
        }

        return -1;
    }

    public static int toFixed(int value) {
        return value;
    }

    private static int roundFixed(int value) {
        return value;
    }

    /** Returns the creatures that take part in collisions. */
    private static Creature[] filterActors(GameObject[] objs) {
        Vector vector = new Vector();
        for (int k = 0; k < objs.length; k++) {
            if (k % 5 == 0) {
                GameScreen.rotateLogo();
            }

            if (objs[k].kind < 100 && ((Creature) objs[k]).hitShape != -1) {
                vector.addElement(objs[k]);
            }
        }

        Creature[] list = new Creature[vector.size()];
        vector.copyInto(list);
        return list;
    }
}
