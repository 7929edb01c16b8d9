/**
 * The Walker class represents the player character (a walker) in the game.
 * It handles movement, direction, animation, trails, and interaction with the game world.
 * Extends the base `Creature` class for collision, position, and rendering helpers.
 */
public final class Walker extends Creature {

    /**
     * Static, so it counts every Walker built since the class was loaded.
     */
    public static int count = 0;              // Instance counter
    public int moveTime;
    public int hitCount;
    public byte idleFrames;
    
    // Movement helpers
    public Vec2 prevPos;
    public Vec2 target;
    public Vec2 offset;
    public Vec2 velocity2;
    
    // State flags
    public boolean alive;
    public boolean ready;
    public int delayTimer;
    public int waitTimer;

    // Rendering / Logic state
    public int dirId;
    public int lastDir;
    public int colour;
    public short mode;
    
    // Visual trail effect data
    public int[] trail;      // Position history (x, y pairs)
    public int speedLevel;
    public byte bombCount;
    public int respawnTimer;

    public byte lane;
    public int targetId;
    
    /**
     * maxRange is the distance limit that Creature.checkHit passes to withinDistance for rectangle
     * hits.
     */
    public static final int gridSize = GameScene.toFixed(16);
    public static final int maxRange = MainMidlet.mulCoarse(8192, 8192);

    // Constructor
    public Walker() {
        // Kind 300 gets moveMode -1 in the Creature constructor, so no levelData size and no
        // velocity is set there; the vectors are built below instead.
        super(300, 0, 0, (short) -1, (byte) -1);
        count++;
        moveTime = 0;
        idleFrames = 5;
        mode = 0;
        respawnTimer = 30;
        // Starting at -1 makes the first step of the kind 27 rotation in Creature produce 0.
        waitTimer = -1;
        lastDir = -1;
        speedLevel = 1;
        hitCount = 1;
        targetId = -1;
        dirId = -1;

        // Logic flags
        alive = true;
        ready = true;
        lane = -1;

        // Vectors
        position = new Vec2(0, 0);
        position = new Vec2();
        velocity = new Vec2();
        target = new Vec2();
        prevPos = new Vec2();
        velocity2 = new Vec2();
        offset = new Vec2();

        colour = 0xA60000;

        // Five (x, y) pairs, newest first at index 0.
        trail = new int[10];
    }

    /**
     * Direction 0 uses sprite 0 with extra as the frame row, while directions 1 and 3 use sprite 1
     * with rows 0 and 1; any other value keeps the current sprite and row 0.
     */
    public final void setDirection(int dir, int extra) {
        int b = 0;
        switch (dir) {
            case 0:
                spriteId = 0;
                b = 0 + extra;
                break;
            case 1:
                spriteId = 1;
                b = 0;
                break;
            case 3:
                spriteId = 1;
                b = 1;
                break;
        }
        frame = MainMidlet.packFrame(b, 0);
        // The shape size follows the chosen sprite's anchor table entries.
        width = MainMidlet.spriteAnchorX[spriteId];
        height = MainMidlet.spriteAnchorY[spriteId];
        // moveStep passes respawnTimer to advanceFrame, so every direction change resets that
        // argument to 1.
        respawnTimer = 1;
    }

    public final void moveStep() {
        // In mode 3 the hero's frame is held still.
        if (mode == 3)
            return;

        // Once the sprite 1 animation reaches its end flag in mode 0, the hero drops back to
        // sprite 0, row 0.
        if (spriteId == 1 && mode == 0 && MainMidlet.hasEndFlag(frame)) {
            setDirection(0, 0);
        }
        frame = MainMidlet.advanceFrame(spriteId, frame, respawnTimer);
    }

    public final void updateTrail(boolean init) {
        if (init) {
            for (int i = 0; i < trail.length; i++) {
                // i is advanced twice per pass, so each pair gets the current x and y.
                trail[i++] = position.posX;
                trail[i] = position.posY;
            }
            return;
        }
        // Shifts pairs 0 to 3 into slots 1 to 4, dropping the oldest; with length 10 the loop
        // starts at pair 4.
        int x = (trail.length >> 1) - 1;
        while (x > 0) {
            trail[x << 1] = trail[(x - 1) << 1];
            trail[(x << 1) + 1] = trail[((x - 1) << 1) + 1];
            x--;
        }

        // Writes -1, -1 as a gap marker while moveTime is below 1024 or the hero is level with the
        // target on either axis.
        if (moveTime < 1024 || position.posX == target.posX || position.posY == target.posY) {
            trail[0] = -1;
            trail[1] = -1;
        } else {
            trail[0] = position.posX;
            trail[1] = position.posY;
        }
    }

    public final void setMode(short m) {
        mode = m;

        switch (mode) {
            case 0:
                alive = true;
                break;

            case 1:
                // Mode 1 restarts delay, shows sprite 1 row 0, marks the hero not alive and passes
                // 25 as stage.
                delay = 0;

                setDirection(1, -1);
                alive = false;
                stage = 25;
                break;

            case 2:
                setDirection(3, -1);
                // Mode 2 only plays the sprite 1 row 1 turn and then falls back to mode 0.
                mode = 0;
                alive = true;
                break;
            case 3:
                // setDirection with the current sprite as direction keeps sprite 0 or 1 but resets
                // the row.
                setDirection(spriteId, 0);
                break;
        }
    }
}
