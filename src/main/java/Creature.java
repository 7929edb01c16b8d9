/*
 * Models a placed level object whose kind selects its hit shape, its drawing and its per-tick
 * behaviour, and tests it against the hero. The constructor maps kind to hitShape and reads the
 * hit size from Engine.hitSizes for the current board mode. refresh then runs the countdowns and
 * timed animations each tick, reaching into GameScreen.board.hero to clear or set its visible flag,
 * set vel and fire board actions. activate and reset switch frame between the packed
 * active and idle references, and status, cooldown, timerCount and actState are the state those paths share.
 * collides leaves an offset or push direction in normal for the caller to read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for all creatures and interactive entities in the game.
 * Extends GameObject to add graphics, collision, and movement.
 */
public class Creature extends GameObject {
    // Collision and interaction fields
    public byte layer;          // Group ID for collision detection
    public byte hitShape;       // Hit test shape (0: radial, 1: rectangle, -1: none)
    public int value;
    
    // Position and movement
    public Vec2 pos;       // Fixed-point position (world coordinates)
    public Vec2 drawPos;      // Integer screen position (after fixed->int conversion)
    
    // Rendering properties
    public short spriteId;      // Sprite or animation ID
    public int frame;           // Current frame index (packed) or animation frame
    public int aux = -1;   // Secondary variant/layer override
    /**
     * Passed as the third argument to MainMidlet.advanceFrame on every tick; for kind 30 the value
     * 1 keeps the sequence in refresh idle until activate sets it to 2.
     */
    public int status = 1;       // Internal state/phase for special logic
    /**
     * Holds a hitSizes byte shifted left by 10, so a byte of 20 becomes 20480; collides halves it
     * to get the radial radius.
     */
    public int hitW;           // Hit area width (fixed point)
    public int hitH;          // Hit area height (fixed point)
    public short drawW;         // Shape width
    public short drawH;        // Shape height

    /**
     * Constructor: Map type info to object properties.
     */
    public Creature(int type, int x, int y, short spriteId, byte layer) {
        // kind is not assigned yet here, so this checks its default value
        if (kind < 300 || kind == 110 || kind == 109) {
             pos = new Vec2(x, y);
             // The shift by 10 divides the fixed-point value by 1024; draw and drawFallback add this
             // integer position straight to the camera offset.
             drawPos = new Vec2(GameScene.toFixed(x) >> 10, GameScene.toFixed(y) >> 10);
        }
        
        this.layer = layer;
        // With both frame and spriteId at -1, refresh skips advanceFrame entirely.
        this.frame = -1;
        this.spriteId = spriteId;
        this.hidden = false;
        this.kind = (short) type;
        // -1 marks "none" for these ids; refresh tests linkIndex > -1 before passing it to
        // performAction.
        this.linkIndex = -1;
        this.id = -1;
        this.param = -1;

        // Kinds listed here get a hit shape and their own normal vector; every other kind,
        // including 300 used by Walker, gets hitShape -1, so collides returns before touching
        // normal.
        switch (kind) {
            case 6:
                // Kind 6 starts with flagged set and then shares the radial setup of the kinds below.
                this.flagged = true;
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
                hitShape = 0;
                normal = new Vec2();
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
                hitShape = 1;
                normal = new Vec2();
                break;
                
            default:
                hitShape = -1;
                break;
        }

        // Hit area size from the level data (low byte width, high byte height)
        if (hitShape != -1) {
            // Worked example: a packed entry of 2580 gives 2580 & 0xFF = 20 and 2580 >> 8 = 10, so
            // hitW = 20480 and hitH = 10240.
            hitW = (Engine.hitSizes[GameScreen.board.mode][kind] & 0xFF) << 10;
            hitH = (Engine.hitSizes[GameScreen.board.mode][kind] >> 8) << 10;
        }
    }

    /**
     * Render the object to the screen.
     */
    public final void draw(Graphics g, int x, int y) {
        // drawPos plus the caller's offset gives the drawing position of the packed frame.
        MainMidlet.drawFrame(g, spriteId, frame, drawPos.x + x, drawPos.y + y);
    }

    /**
     * Draw procedural/vector graphics.
     */
    public final void drawFallback(Graphics g, int x, int y) {
        switch (kind) {
            case 6:
                // Kind 6 is a grey ellipse with a one-pixel white line, half the width long,
                // starting a quarter of the way in at mid height.
                Engine.applyColor(g, 0xBBB8B8);
                g.fillArc(drawPos.x + x, drawPos.y + y, drawW, drawH, 0, 360);
                Engine.applyColor(g, 0xFFFFFF);
                g.fillRect(drawPos.x + x + (drawW >> 2), drawPos.y + y + (drawH >> 1),
                        drawW >> 1, 1);
                break;
                
            case 23:
                // actState picks the palette; activate sets it to 1 and reset back to 0 for
                // kind 23.
                if (actState == 0) Engine.applyColor(g, 0x735424);
                else Engine.applyColor(g, 0x9F6810);
                g.fillArc(drawPos.x + x, drawPos.y + y, drawW, drawH, 0, 360);
                if (actState == 0) Engine.applyColor(g, 0x8E7928);
                else Engine.applyColor(g, 0xD1AB17);
                // The inner ellipse is inset by one pixel on each side, which leaves a one-pixel
                // rim in the first colour.
                g.fillArc(drawPos.x + x + 1, drawPos.y + y + 1,
                        drawW - 2, drawH - 2, 0, 360);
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
    public final void refresh() {
        // A frozen object neither runs its logic nor advances its animation.
        if (hidden)
            return;
            
        switch (kind) {
            case 30:
                // Kind 30 waits here until activate has set status to 2, then runs the same timed
                // sequence as the kinds below.
                if (status == 1)
                    break;
                // Fallthrough
            case 0:
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
                // The sequence runs while the current frame has a non-zero tile or timerCount is not
                // -1; a new object has timerCount 0, so it starts counting at once.
                if ((spriteId != -1 && MainMidlet.animationOf(frame) != 0) || timerCount > -1) {
                    // Sequence active
                    int limit = 24;
                    // Worked example: kind 0 gets a limit of 18, so timerCount rises from 0 to 18 over
                    // 18 ticks and the 19th tick stops the animation.
                    if (kind == 0) limit = 18;
                    else if (kind == 13 || kind == 12 || kind == 14) limit = 40;

                    if (timerCount < limit) {
                        timerCount++;
                    } else {
                        // Setting timerCount back to -1 ends the sequence until the frame tile or timerCount
                        // restarts it.
                        reset();
                        timerCount = -1;
                        
                        // Only kind 30 in actState 1 acts at the end of its sequence; resetting
                        // actState to 0 below makes this happen once.
                        if (kind == 30 && actState == 1) {
                            // With the exit ready, the stored sound action fires first and then
                            // board action 23.
                            if (GameScreen.board.exitReady) {
                                if (linkIndex > -1)
                                    GameScreen.board.performAction(linkIndex, targetAction, -1, true);
                                GameScreen.board.performAction(0, 23, -1, false);
                            } else {
                                // Otherwise, and only while the hero is in mode 3, the hero's
                                // counters and vel are reset before action 11 is sent to the
                                // linked object.
                                if (GameScreen.board.hero.mode == 3) {
                                     GameScreen.board.hero.sparkTimer = 7;
                                     GameScreen.board.hero.sparkType = 7;
                                     GameScreen.board.hero.vel.set(0, 1024);
                                     GameScreen.board.performActionOn(id, 11, true);
                                }
                            }
                            actState = 0;
                        }
                    }
                }
                break;
                
            case 22:
                // Kind 22 forces angle to 180 on every tick, which fixes the direction of
                // vel when its countdown ends.
                angle = 180;
                // Fallthrough
            case 7:
                if (cooldown > 0) {
                    cooldown--;
                    // Clearing hero.visible here makes activate run only once per countdown, even
                    // though the test repeats on every tick below 26.
                    if (cooldown < 26 && GameScreen.board.hero.visible) {
                        GameScreen.board.hero.visible = false;
                        activate();
                    }
                    if (cooldown == 0) {
                        // angle goes to sinLookup and cosLookup, so vel
                        // gets a vector of fixed length in that direction.
                        if (angle > -1) {
                            int radius = 15360;
                            GameScreen.board.hero.vel.set(
                                    MainMidlet.mulFixed(MainMidlet.sinLookup(angle), radius),
                                    MainMidlet.mulFixed(MainMidlet.cosLookup(angle), radius));
                        }
                        // Action 11 on id is sent once, on the tick the cooldown reaches 0, and
                        // the animation returns to idle.
                        GameScreen.board.performActionOn(id, 11, true);
                        reset();
                    }
                }
                break;

            case 10:
            case 11:
                if (cooldown > 0) {
                    cooldown--;
                    if (cooldown == 0) {
                        // If the animation has not reached its end flag, setting cooldown to 1
                        // retries the check on the next tick instead of cutting the animation
                        // short.
                        if (MainMidlet.hasEndFlag(frame))
                            reset();
                        else
                            cooldown = 1; // Check again on the next tick
                    }
                }
                break;
                
            case 27:
                if (cooldown > 0) {
                    cooldown--;
                    // flagged splits kind 27 into two countdowns: without it the hero is turned and
                    // held, with it the object waits for its animation to end.
                    if (!flagged) {
                        if (cooldown < 25 && GameScreen.board.hero.visible) {
                            GameScreen.board.hero.visible = false;
                            activate();
                        } else if (GameScreen.board.hero.visible) {
                            // heading cycles 0 to 7, starting from -1 so the first step gives 0,
                            // and rotates the hero through the eight frames of direction 0.
                            GameScreen.board.hero.heading = (GameScreen.board.hero.heading + 1) % 8;
                            GameScreen.board.hero.setFrame(0, GameScreen.board.hero.heading);
                        }
                    } else {
                        // Check for animation end
                        if (spriteId == -1 || MainMidlet.hasEndFlag(frame)) {
                            GameScreen.board.hero.visible = true;
                            reset();
                        }
                    }
                    
                    if (cooldown == 0) {
                        // Setting status to 1 passes that value to advanceFrame from now on.
                        status = 1;
                        if (!flagged) {
                            if (linkIndex > -1) {
                                GameScreen.board.performAction(linkIndex, targetAction, param, true);
                                // The hero stays locked after the sound action fires.
                                GameScreen.board.hero.visible = false;
                            }
                        } else {
                            GameScreen.board.performAction(id, 11, 0, true);
                            // The same sin and cos by angle as in kind 7, scaled by a fixed
                            // length of 30720.
                            int exitX = MainMidlet.mulFixed(MainMidlet.sinLookup(angle), 30720);
                            int exitY = MainMidlet.mulFixed(MainMidlet.cosLookup(angle), 30720);
                            GameScreen.board.hero.vel.set(exitX, exitY);
                            // Clearing flagged makes the next countdown of this object run the first
                            // phase again.
                            flagged = false;
                        }
                    }
                }
                break;
        }
        
        // Animation ticking
        if (frame != -1 || spriteId != -1) {
            // Runs after every kind's logic, so a frame set by activate or reset on this tick
            // is advanced right away.
            frame = MainMidlet.advanceFrame(spriteId, frame, status);
        }
    }

    /**
     * Start a special animation sequence.
     */
    public final void activate() {
        // Kind 30 has no frame swap: it only opens the sequence in refresh by moving status to 2.
        if (kind != 30) {
            if (spriteId != -1) {
                // Packed reference 1 is the active animation and 0 is idle; a set aux is
                // reapplied as the layer after each swap.
                frame = MainMidlet.packFrame(1);
                if (aux > -1)
                    frame = MainMidlet.setFrameIndex(frame, aux);
            }
            if (kind == 23) {
                actState = 1;
            }
        } else
            status = 2;
    }

    /**
     * Stop animation and return to idle frame.
     */
    public final void reset() {
        if (spriteId != -1) {
            // Restores the idle reference, keeping a set aux layer.
            frame = MainMidlet.packFrame(0);
            if (aux > -1)
                frame = MainMidlet.setFrameIndex(frame, aux);
        }
        if (kind == 23)
            actState = 0;
    }

    /**
     * Collision detection against the player (Walker).
     * Sets 'normal' to the offset or hit direction.
     * 
     * @return true if collision occurred.
     */
    public final boolean collides(Walker hero) {
        // Only the hero in the same group can touch this object.
        if (hero.layer != this.layer) return false;
        if (hitShape == -1) return false;

        switch (hitShape) {
            case 0: // Radial
                // Kind 7 cannot be hit while its countdown runs.
                if (kind == 7 && cooldown > 0)
                    return false;

                // hitW is the object's full width, so half of it is both the radius and the
                // offset from the top-left position to the centre.
                int r = hitW >> 1;
                int cx = pos.x + r;
                int cy = pos.y + r;

                // Vector from centre to hero
                normal.set(hero.pos.x - cx,
                        hero.pos.y - cy);

                // Specific hitboxes
                if (kind == 7)
                    r = r >> 2;
                else if (kind == 20)
                    r = r >> 1;

                // normal now holds the vector from the centre to the hero, even when the test
                // below fails.
                int distSq = MainMidlet.vectorLengthSq(normal);
                // A squared length of exactly 0 is not counted as a hit; otherwise the hero must
                // be within 8192 plus the radius, r having been shrunk to a quarter for kind 7 and
                // a half for kind 20.
                if (distSq > 0 && distSq <= MainMidlet.mulCoarse(8192 + r, 8192 + r))
                    return true;
                break;
                
            case 1: // Rectangle
                // The push direction is picked in a fixed order (right, below, left, else up), so
                // a hero beyond both the right and bottom edges is pushed along +X.
                if (MainMidlet.withinDistance(pos.x, pos.y,
                        pos.x + hitW, pos.y + hitH,
                        hero.pos.x, hero.pos.y,
                        8192, Walker.hitRadiusSq)) {
                    
                    // Hit side
                    if (hero.pos.x > pos.x && hero.pos.x > pos.x + hitW)
                        normal.set(1024, 0);
                    else if (hero.pos.y > pos.y && hero.pos.y > pos.y + hitH)
                        normal.set(0, 1024);
                    else if (hero.pos.x < pos.x)
                        normal.set(-1024, 0);
                    else
                        normal.set(0, -1024);
                    
                    return true;
                }
                break;
        }
        return false;
    }
}
