/*
 * Models a placed level object whose kind selects its hit shape, its drawing and its per-tick
 * behaviour, and tests it against the hero. The constructor maps kind to moveMode and reads the
 * hit size from Engine.levelData for the current board mode. update then runs the countdowns and
 * timed animations each tick, reaching into GameScreen.board.hero to clear or set its ready flag,
 * set prevPos and fire board actions. startAnim and stopAnim switch frame between the packed
 * active and idle references, and stage, timer, delay and variant are the state those paths share.
 * checkHit leaves an offset or push direction in velocity for the caller to read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for all creatures and interactive entities in the game.
 * Extends GameObject to add graphics, collision, and movement.
 */
public class Creature extends GameObject {
    // Collision and interaction fields
    public byte group;          // Group ID for collision detection
    public byte moveMode;       // Hit test shape (0: radial, 1: rectangle, -1: none)
    public int param;
    
    // Position and movement
    public Vec2 position;       // Fixed-point position (world coordinates)
    public Vec2 screenPos;      // Integer screen position (after fixed->int conversion)
    
    // Rendering properties
    public short spriteId;      // Sprite or animation ID
    public int frame;           // Current frame index (packed) or animation frame
    public int variant2 = -1;   // Secondary variant/layer override
    /**
     * Passed as the third argument to MainMidlet.advanceFrame on every tick; for kind 30 the value
     * 1 keeps the sequence in update idle until startAnim sets it to 2.
     */
    public int stage = 1;       // Internal state/phase for special logic
    /**
     * Holds a levelData byte shifted left by 10, so a byte of 20 becomes 20480; checkHit halves it
     * to get the radial radius.
     */
    public int range;           // Hit area width (fixed point)
    public int rangeY;          // Hit area height (fixed point)
    public short width;         // Shape width
    public short height;        // Shape height

    /**
     * Constructor: Map type info to object properties.
     */
    public Creature(int type, int x, int y, short spriteId, byte group) {
        // kind is not assigned yet here, so this checks its default value
        if (kind < 300 || kind == 110 || kind == 109) {
             position = new Vec2(x, y);
             // The shift by 10 divides the fixed-point value by 1024; draw and drawShape add this
             // integer position straight to the camera offset.
             screenPos = new Vec2(GameScene.toFixed(x) >> 10, GameScene.toFixed(y) >> 10);
        }
        
        this.group = group;
        // With both frame and spriteId at -1, update skips advanceFrame entirely.
        this.frame = -1;
        this.spriteId = spriteId;
        this.frozen = false;
        this.kind = (short) type;
        // -1 marks "none" for these ids; update tests soundId > -1 before passing it to
        // performAction.
        this.soundId = -1;
        this.linkId = -1;
        this.subId = -1;

        // Kinds listed here get a hit shape and their own velocity vector; every other kind,
        // including 300 used by Walker, gets moveMode -1, so checkHit returns before touching
        // velocity.
        switch (kind) {
            case 6:
                // Kind 6 starts with done set and then shares the radial setup of the kinds below.
                this.done = true;
                // Fallthrough to case 0
            case 0:
            case 5:
            case 7:
            case 8:
            case 9:
            case 20:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
                moveMode = 0;
                velocity = new Vec2();
                break;
                
            case 10:
            case 11:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 28:
                moveMode = 1;
                velocity = new Vec2();
                break;
                
            default:
                moveMode = -1;
                break;
        }

        // Hit area size from the level data (low byte width, high byte height)
        if (moveMode != -1) {
            // Worked example: a packed entry of 2580 gives 2580 & 0xFF = 20 and 2580 >> 8 = 10, so
            // range = 20480 and rangeY = 10240.
            range = (Engine.levelData[GameScreen.board.mode][kind] & 0xFF) << 10;
            rangeY = (Engine.levelData[GameScreen.board.mode][kind] >> 8) << 10;
        }
    }

    /**
     * Render the object to the screen.
     */
    public final void draw(Graphics g, int x, int y) {
        // screenPos plus the caller's offset gives the drawing position of the packed frame.
        MainMidlet.drawFrame(g, spriteId, frame, screenPos.posX + x, screenPos.posY + y);
    }

    /**
     * Draw procedural/vector graphics.
     */
    public final void drawShape(Graphics g, int x, int y) {
        switch (kind) {
            case 6:
                // Kind 6 is a grey ellipse with a one-pixel white line, half the width long,
                // starting a quarter of the way in at mid height.
                Engine.setColor(g, 0xBBB8B8);
                g.fillArc(screenPos.posX + x, screenPos.posY + y, width, height, 0, 360);
                Engine.setColor(g, 0xFFFFFF);
                g.fillRect(screenPos.posX + x + (width >> 2), screenPos.posY + y + (height >> 1),
                        width >> 1, 1);
                break;
                
            case 23:
                // variant picks the palette; startAnim sets it to 1 and stopAnim back to 0 for
                // kind 23.
                if (variant == 0) Engine.setColor(g, 0x735424);
                else Engine.setColor(g, 0x9F6810);
                g.fillArc(screenPos.posX + x, screenPos.posY + y, width, height, 0, 360);
                if (variant == 0) Engine.setColor(g, 0x8E7928);
                else Engine.setColor(g, 0xD1AB17);
                // The inner ellipse is inset by one pixel on each side, which leaves a one-pixel
                // rim in the first colour.
                g.fillArc(screenPos.posX + x + 1, screenPos.posY + y + 1,
                        width - 2, height - 2, 0, 360);
                break;
                
            // Nothing is drawn for these
            case 3:
            case 4:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                break;
        }
    }

    /**
     * Main logic update loop.
     */
    public final void update() {
        // A frozen object neither runs its logic nor advances its animation.
        if (frozen)
            return;
            
        switch (kind) {
            case 30:
                // Kind 30 waits here until startAnim has set stage to 2, then runs the same timed
                // sequence as the kinds below.
                if (stage == 1)
                    break;
                // Fallthrough
            case 0:
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
                // The sequence runs while the current frame has a non-zero tile or delay is not
                // -1; a new object has delay 0, so it starts counting at once.
                if ((spriteId != -1 && MainMidlet.tileOf(frame) != 0) || delay > -1) {
                    // Sequence active
                    int limit = 24;
                    // Worked example: kind 0 gets a limit of 18, so delay rises from 0 to 18 over
                    // 18 ticks and the 19th tick stops the animation.
                    if (kind == 0) limit = 18;
                    else if (kind == 13 || kind == 12 || kind == 14) limit = 40;

                    if (delay < limit) {
                        // Wait...
                        delay++;
                    } else {
                        // Setting delay back to -1 ends the sequence until the frame tile or delay
                        // restarts it.
                        stopAnim();
                        delay = -1;
                        
                        // Only kind 30 in variant 1 acts at the end of its sequence; resetting
                        // variant to 0 below makes this happen once.
                        if (kind == 30 && variant == 1) {
                            // With the exit ready, the stored sound action fires first and then
                            // board action 23.
                            if (GameScreen.board.exitReady) {
                                if (soundId > -1)
                                    GameScreen.board.performAction(soundId, priority, -1, true);
                                GameScreen.board.performAction(0, 23, -1, false);
                            } else {
                                // Otherwise, and only while the hero is in mode 3, the hero's
                                // counters and prevPos are reset before action 11 is sent to the
                                // linked object.
                                if (GameScreen.board.hero.mode == 3) {
                                     GameScreen.board.hero.bombCount = 7;
                                     GameScreen.board.hero.idleFrames = 7;
                                     GameScreen.board.hero.prevPos.set(0, 1024);
                                     GameScreen.board.performActionOn(linkId, 11, true);
                                }
                            }
                            variant = 0;
                        }
                    }
                }
                break;
                
            case 22:
                // Kind 22 forces maxTime to 180 on every tick, which fixes the angle used for
                // prevPos when its countdown ends.
                maxTime = 180;
                // Fallthrough
            case 7:
                // COUNTDOWN LOGIC
                if (timer > 0) {
                    timer--;
                    // Clearing hero.ready here makes startAnim run only once per countdown, even
                    // though the test repeats on every tick below 26.
                    if (timer < 26 && GameScreen.board.hero.ready) {
                        GameScreen.board.hero.ready = false;
                        startAnim();
                    }
                    if (timer == 0) {
                        // maxTime is used as the angle for sinLookup and cosLookup, so prevPos
                        // gets a vector of fixed length in that direction.
                        if (maxTime > -1) {
                            int radius = MainMidlet.mulCoarse(15360, 15360);
                            GameScreen.board.hero.prevPos.set(
                                    MainMidlet.mulFixed(MainMidlet.sinLookup(maxTime), radius),
                                    MainMidlet.mulFixed(MainMidlet.cosLookup(maxTime), radius));
                        }
                        // Action 11 on linkId is sent once, on the tick the timer reaches 0, and
                        // the animation returns to idle.
                        GameScreen.board.performActionOn(linkId, 11, true);
                        stopAnim();
                    }
                }
                break;

            case 10:
            case 11:
                if (timer > 0) {
                    timer--;
                    if (timer == 0) {
                        // If the animation has not reached its end flag, setting timer to 1
                        // retries the check on the next tick instead of cutting the animation
                        // short.
                        if (MainMidlet.hasEndFlag(frame))
                            stopAnim();
                        else
                            timer = 1; // Check again on the next tick
                    }
                }
                break;
                
            case 27:
                if (timer > 0) {
                    timer--;
                    // done splits kind 27 into two countdowns: without it the hero is turned and
                    // held, with it the object waits for its animation to end.
                    if (!super.done) {
                        if (timer < 25 && GameScreen.board.hero.ready) {
                            GameScreen.board.hero.ready = false;
                            startAnim();
                        } else if (GameScreen.board.hero.ready) {
                            // waitTimer cycles 0 to 7, starting from -1 so the first step gives 0,
                            // and rotates the hero through the eight frames of direction 0.
                            GameScreen.board.hero.waitTimer = (GameScreen.board.hero.waitTimer + 1) % 8;
                            GameScreen.board.hero.setDirection(0, GameScreen.board.hero.waitTimer);
                        }
                    } else {
                        // Check for animation end
                        if (spriteId == -1 || MainMidlet.hasEndFlag(frame)) {
                            GameScreen.board.hero.ready = true;
                            stopAnim();
                        }
                    }
                    
                    if (timer == 0) {
                        // Setting stage to 1 passes that value to advanceFrame from now on.
                        stage = 1;
                        if (!super.done) {
                            if (super.soundId > -1) {
                                GameScreen.board.performAction(super.soundId, priority, subId, true);
                                // The hero stays locked after the sound action fires.
                                GameScreen.board.hero.ready = false;
                            }
                        } else {
                            GameScreen.board.performAction(linkId, 11, 0, true);
                            // The same sin and cos by maxTime as in kind 7, scaled by a fixed
                            // length of 30720.
                            int exitX = MainMidlet.mulFixed(MainMidlet.sinLookup(maxTime), 30720);
                            int exitY = MainMidlet.mulFixed(MainMidlet.cosLookup(maxTime), 30720);
                            GameScreen.board.hero.prevPos.set(exitX, exitY);
                            // Clearing done makes the next countdown of this object run the first
                            // phase again.
                            super.done = false;
                        }
                    }
                }
                break;
        }
        
        // Animation ticking
        if (frame != -1 || spriteId != -1) {
            // Runs after every kind's logic, so a frame set by startAnim or stopAnim on this tick
            // is advanced right away.
            frame = MainMidlet.advanceFrame(spriteId, frame, stage);
        }
    }

    /**
     * Start a special animation sequence.
     */
    public final void startAnim() {
        // Kind 30 has no frame swap: it only opens the sequence in update by moving stage to 2.
        if (kind != 30) {
            if (spriteId != -1) {
                // Packed reference 1 is the active animation and 0 is idle; a set variant2 is
                // reapplied as the layer after each swap.
                frame = MainMidlet.packFrameRef(1);
                if (variant2 > -1)
                    frame = MainMidlet.setFrameLayer(frame, variant2);
            }
            if (kind == 23) {
                variant = 1;
            }
        } else
            stage = 2;
    }

    /**
     * Stop animation and return to idle frame.
     */
    public final void stopAnim() {
        if (spriteId != -1) {
            // Restores the idle reference, keeping a set variant2 layer.
            frame = MainMidlet.packFrameRef(0);
            if (variant2 > -1)
                frame = MainMidlet.setFrameLayer(frame, variant2);
        }
        if (kind == 23)
            variant = 0;
    }

    /**
     * Collision detection against the player (Walker).
     * Sets 'velocity' to the offset or hit direction.
     * 
     * @return true if collision occurred.
     */
    public final boolean checkHit(Walker hero) {
        // Only the hero in the same group can touch this object.
        if (hero.group != this.group) return false;
        if (moveMode == -1) return false;

        switch (moveMode) {
            case 0: // Radial
                // Kind 7 cannot be hit while its countdown runs.
                if (kind == 7 && timer > 0)
                    return false;

                // range is the object's full width, so half of it is both the radius and the
                // offset from the top-left position to the centre.
                int r = range >> 1;
                int cx = position.posX + r;
                int cy = position.posY + r;

                // Vector from centre to hero
                velocity.set(hero.position.posX - cx,
                        hero.position.posY - cy);

                // Specific hitboxes
                if (kind == 7)
                    r = r >> 2;
                else if (kind == 20)
                    r = r >> 1;

                // velocity now holds the vector from the centre to the hero, even when the test
                // below fails.
                int distSq = MainMidlet.vectorLengthSq(velocity);
                // A squared length of exactly 0 is not counted as a hit; otherwise the hero must
                // be within 8192 plus the radius, r having been shrunk to a quarter for kind 7 and
                // a half for kind 20.
                if (distSq > 0 && distSq <= MainMidlet.mulCoarse(8192 + r, 8192 + r))
                    return true;
                break;
                
            case 1: // Rectangle
                // The push direction is picked in a fixed order (right, below, left, else up), so
                // a hero beyond both the right and bottom edges is pushed along +X.
                if (MainMidlet.withinDistance(position.posX, position.posY,
                        position.posX + range, position.posY + rangeY,
                        hero.position.posX, hero.position.posY,
                        8192, Walker.maxRange)) {
                    
                    // Hit side
                    if (hero.position.posX > position.posX && hero.position.posX > position.posX + range)
                        velocity.set(1024, 0);
                    else if (hero.position.posY > position.posY && hero.position.posY > position.posY + rangeY)
                        velocity.set(0, 1024);
                    else if (hero.position.posX < position.posX)
                        velocity.set(-1024, 0);
                    else
                        velocity.set(0, -1024);
                    
                    return true;
                }
                break;
        }
        return false;
    }
}
