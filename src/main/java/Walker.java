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
    public int speedSq;
    public int contactFactor;
    public byte sparkType;
    
    // Movement helpers
    public Vec2 vel;
    public Vec2 prevPos;
    public Vec2 pathTarget;
    public Vec2 accel;
    
    // State flags
    public boolean alive;
    public boolean visible;
    public int contactFlags;
    public int heading;

    // Rendering / Logic state
    public int contactSeg;
    public int pathSeg;
    public int colour;
    public short mode;
    
    // Visual trail effect data
    public int[] trail;      // Position history (x, y pairs)
    public int dir;
    public byte sparkTimer;
    public int anim;

    public byte launchPhase;
    public int lastContact;
    
    /**
     * hitRadiusSq is the distance limit that Creature.collides passes to withinDistance for rectangle
     * hits.
     */
    public static final int size = GameScene.toFixed(16);
    public static final int hitRadiusSq = MainMidlet.mulCoarse(8192, 8192);

    // Constructor
    public Walker() {
        // Kind 300 gets hitShape -1 in the Creature constructor, so no hitSizes entry and no
        // normal is set there; the vectors are built below instead.
        super(300, 0, 0, (short) -1, (byte) -1);
        count++;
        speedSq = 0;
        sparkType = 5;
        mode = 0;
        anim = 30;
        // Starting at -1 makes the first step of the kind 27 rotation in Creature produce 0.
        heading = -1;
        pathSeg = -1;
        dir = 1;
        contactFactor = 1;
        lastContact = -1;
        contactSeg = -1;

        // Logic flags
        alive = true;
        visible = true;
        launchPhase = -1;

        // Vectors
        pos = new Vec2();
        normal = new Vec2();
        prevPos = new Vec2();
        vel = new Vec2();
        accel = new Vec2();
        pathTarget = new Vec2();

        colour = 0xA60000;

        // Five (x, y) pairs, newest first at index 0.
        trail = new int[10];
    }

    /**
     * Direction 0 uses sprite 0 with the given frame row, while directions 1 and 3 use sprite 1
     * with rows 0 and 1; any other value keeps the current sprite and row 0.
     */
    public final void setFrame(int dir, int row) {
        int b = 0;
        switch (dir) {
            case 0:
                spriteId = 0;
                b = 0 + row;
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
        // The shape size follows the chosen sprite's frame size.
        drawW = MainMidlet.frameWidths[spriteId];
        drawH = MainMidlet.frameHeights[spriteId];
        // advance passes anim to advanceFrame, so every direction change resets that
        // argument to 1.
        anim = 1;
    }

    public final void advance() {
        // In mode 3 the hero's frame is held still.
        if (mode == 3)
            return;

        // Once the sprite 1 animation reaches its end flag in mode 0, the hero drops back to
        // sprite 0, row 0.
        if (spriteId == 1 && mode == 0 && MainMidlet.hasEndFlag(frame)) {
            setFrame(0, 0);
        }
        frame = MainMidlet.advanceFrame(spriteId, frame, anim);
    }

    public final void updateTrail(boolean init) {
        if (init) {
            for (int i = 0; i < trail.length; i++) {
                // i is advanced twice per pass, so each pair gets the current x and y.
                trail[i++] = pos.x;
                trail[i] = pos.y;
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

        // Writes -1, -1 as a gap marker while speedSq is below 1024 or the hero is level with the
        // prevPos on either axis.
        if (speedSq < 1024 || pos.x == prevPos.x || pos.y == prevPos.y) {
            trail[0] = -1;
            trail[1] = -1;
        } else {
            trail[0] = pos.x;
            trail[1] = pos.y;
        }
    }

    public final void setMode(short m) {
        mode = m;

        switch (mode) {
            case 0:
                alive = true;
                break;

            case 1:
                // Mode 1 restarts timerCount, shows sprite 1 row 0, marks the hero not alive and passes
                // 25 as status.
                timerCount = 0;

                setFrame(1, -1);
                alive = false;
                status = 25;
                break;

            case 2:
                setFrame(3, -1);
                // Mode 2 only plays the sprite 1 row 1 turn and then falls back to mode 0.
                mode = 0;
                alive = true;
                break;
            case 3:
                // setFrame with the current sprite as direction keeps sprite 0 or 1 but resets
                // the row.
                setFrame(spriteId, 0);
                break;
        }
    }
}
