/**
 * Projectile - Player-controlled sprite
 * 
 * Handles:
 * - Image and frame selection by direction
 * - Animation advance
 * - Mode changes
 */
public final class Projectile extends Sprite {
    
    // Number of instances created
    public static int instanceCount = 0;
    
    /**
     * Set true by the constructor and by setMode(0) and setMode(2), and cleared by setMode(1).
     */
    public boolean active;
    
    /** Visibility flag */
    public boolean visible;
    
    public int state;
    public int timer;
    
    /** Current mode */
    public short mode2;
    
    /** Animation speed */
    public int speed;
    
    /** Animation phase */
    public int animPhase;
    
    // Movement tracks
    public Track origin;
    public Track targetPos;
    public Track lastPos;
    public Track startPos;
    
    public int pathIndex;
    
    public int pathStep;
    
    public int repeatCount;
    
    public int lastFrame;
    
    public int nextFrame;
    
    /** Color value */
    public int colorValue;
    
    // Constants
    public static final int halfTile = Fixed.toFixed(16, false);
    public static final int hitRadius = Util.radius(8192, 8192);
    
    public byte variant;
    
    /**
     * Create projectile with default values
     */
    public Projectile() {
        super(300, 0, 0, (short) -1, (byte) -1);
        active = true;
        // Counts constructions across all projectiles; nothing here decrements it.
        instanceCount++;
        
        // Mode and animation speed
        mode2 = 0;
        // Replaced by 1 on the first setDirection call, which every setMode except mode 0 makes.
        speed = 30;
        
        // Animation
        animPhase = -1;
        pathIndex = -1;
        pathStep = 1;
        repeatCount = 1;
        lastFrame = -1;
        nextFrame = -1;
        
        // State
        state = 0;
        
        // Visibility
        visible = true;
        
        // Variant
        variant = -1;
        
        // Position tracks
        position2 = new Track(0, 0);
        position2 = new Track();
        track = new Track();
        origin = new Track();
        targetPos = new Track();
        lastPos = new Track();
        startPos = new Track();
        colorValue = 10878976;
    }
    
    /**
     * Set projectile direction and animation
     * @param direction Direction index
     * @param bulletType Frame offset for direction 0
     */
    public final void setDirection(int direction, int bulletType) {
        // Direction 0 uses image 0 with frame index bulletType. Directions 1 and 3 use image 1
        // with frames 0 and 1. Any other direction keeps the current imageId with frame 0. For
        // example, setDirection(3, -1) gives image 1, frame 1, because bulletType is read only for
        // direction 0.
        int frameIdx = 0;
        
        switch (direction) {
            case 0:
                imageId = 0;
                frameIdx = frameIdx + bulletType;
                break;
                
            case 1:
                imageId = 1;
                frameIdx = 0;
                break;
                
            case 3:
                imageId = 1;
                frameIdx = 1;
                break;
                
            default:
                break;
        }
        
        frame = Util.frameOf(frameIdx, 0);
        // Arc size follows the chosen image, so it is read after imageId is updated.
        arcWidth = Util.widths[(int) imageId];
        arcHeight = Util.heights[(int) imageId];
        // Every direction change resets the animation speed to 1.
        speed = 1;
    }
    
    /**
     * Advance projectile animation
     */
    public final void advance() {
        // Mode 3 freezes the current frame.
        if (mode2 != 3) {
            // In mode 0, a finished image-1 animation falls back to image 0 frame 0 before the
            // frame is stepped.
            if (imageId == 1 && mode2 == 0 && Util.isDone(frame)) {
                setDirection(0, 0);
            }
            frame = Util.nextFrame(imageId, frame, speed);
        }
    }
    
    /**
     * Set projectile mode
     * @param mode Mode index
     */
    public final void setMode(short mode) {
        this.mode2 = mode;
        
        switch (mode2) {
            case 0:
                active = true;
                break;
                
            case 1:
                delay = 0;
                // mode2 stays 1, so advance keeps stepping image 1 but never reverts it to image
                // 0.
                setDirection(1, -1);
                active = false;
                frameStep = 25;
                break;
                
            case 2:
                setDirection(3, -1);
                // Stored as 0 so that advance returns the projectile to image 0 once the image-1
                // animation finishes.
                mode2 = 0;
                active = true;
                break;
                
            case 3:
                // Restarts the current image at frame 0: image 0 resolves through case 0 with
                // frame 0+0, and image 1 through case 1. advance then leaves that frame frozen.
                setDirection((int) imageId, 0);
                break;
                
            default:
                break;
        }
    }
}
