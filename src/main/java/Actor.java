/**
 * Base game object whose tick() dispatches on tickID and does nothing while isStatic. Code 101
 * passes frames in order to board.triggerAction, waiting timeLeft ticks counted down in
 * motionFlags between them; after the last it sets motionFlags -1, rewinds frameTotal and idles.
 * Code 104 subtracts 30 from timeLeft per tick, fires currId once below 0, then disarms with -1.
 */
public class Actor {

	public Actor() { }

	public Actor(int tickx) {
		isStatic = false;
		tickID = (short)tickx;
		currId = -1;
		soundId = -1;
		interval = -1;
	}
	
	public void tick() {
		if (isStatic) return;
		
		switch (tickID) {
		// plays the queued frames one after another
		case 101:
			if (motionFlags > -1) {
				if (motionFlags == 0) {
					if (frames.length > frameTotal) {
						GameCanvas.board.triggerAction(frames[frameTotal], actionType, interval, true);
						frameTotal++;
						motionFlags = timeLeft;
						return;
					}
					motionFlags = -1;
					frameTotal = 0;
					return;
				}
				motionFlags--;
				return;
			}
			break;
			
		// triggers the action at currId once the timer runs out
		case 104:
			if (timeLeft != -1) {
				timeLeft -= 30; 
				if (timeLeft < 0) {
					GameCanvas.board.triggerAction(currId, actionType, delay, true);
					timeLeft = -1;
				}
			}
			break;
		default:
			break;
		}
	}

	public short tickID;
	
	public boolean isStatic;
	
	public Vec2 position;

	public short[] frames;
	
	public short[] actions, attacks;
	
	public boolean paused = false;
	
	public short targetAngle;
	public short radius;
	
	public short soundId;
	
	public short currId;
	
	public byte actionType;
	
	public short interval;
	
	public int timeLeft;
	
	public short auxValue;
	
	public short delay;
	
	public byte colorIndex = 0, layer = 0, frameTotal = 0;
	
	public int motionFlags;
	
	public int stage = 0;
		
}
