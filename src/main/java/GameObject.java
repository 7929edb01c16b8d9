/**
 * Base class representing a game object in the 2D game world.
 * Handles timed and scripted updates.
 */

public class GameObject {
	// Core attributes for all game objects
	public short dataId;
	public boolean frozen; // whether this object is paused or disabled
	public Vec2 velocity;

	/**
	 * -1 means idle; kind 101 counts it down to 0 and reloads it from timer, so with timer 3 each
	 * action fires four ticks after the previous one.
	 */
	public int delay;

	public int timer; // main timer counter used for scripted sequences or logic
	public int variant = 0; // used for multiple animation/logic variants
	// Action sequence used by type 101
	public short[] frames;
	public short[] frameTimes;
	public short[] durations;
	/**
	 * Creature reads this as the angle for sinLookup and cosLookup when it sets the hero's
	 * prevPos.
	 */
	public short maxTime;
	public short loopCount;
	/**
	 * Creature kind 27 uses this to choose which half of its countdown is running.
	 */
	public boolean done = false;
	public byte frameIndex = 0;
	public short kind;
	public short subId;

	public short soundId;
	/**
	 * Passed along with every performAction this object triggers.
	 */
	public byte priority;
	// References to related objects (for chained events or interaction)
	public short linkId;
	public short spawnX;
	public byte soundLoop = 0;
	public byte soundOn = 0;

	/** Default constructor. */
	public GameObject() {
	}

	/**
	 * Constructor with type initialization.
	 * 
	 * @param kind object type identifier
	 */
	public GameObject(int kind) {
		// The -1 markers make the soundId > -1 tests skip the action until real ids are set.
		this.frozen = false;
		this.kind = (short) kind;
		this.soundId = -1;
		this.linkId = -1;
		this.subId = -1;
	}

	/**
	 * Main update loop for the object. Behavior changes based on the object type.
	 */
	public void update() {
		// If the object is frozen, skip all updates.
		if (frozen)
			return;

		// Switch statement: different logic per object type.
		switch (kind) {
			// --- Type 101: Complex scripted object ---
			// This type runs the action sequence stored in frames[] with a fixed interval.
			case 101:
				// Check if delayed execution is currently active
				if (delay > -1) { // — означает, что объект ожидает следующий шаг
					// If countdown is finished, check if more frames exist
					if (delay == 0) {
						// If there are still frames remaining
						if (frameIndex < frames.length) {
							// Execute the next action stored in frames[]
							GameScreen.board.performAction(frames[frameIndex], priority, subId, true);

							// Move to next frame in sequence
							frameIndex++;
							// Reset delay timer to configured interval
							delay = timer;
						}
						// No more frames — finish sequence
						else {
							// The sequence then stays idle until delay is set to a non-negative
							// value again.
							delay = -1; // sequence complete
							// Resetting the index makes the next run replay from frames[0].
							frameIndex = 0; // reset for possible reuse
						}

					} else {
						// Decrease delay timer each update tick
						delay--;
					}
				}
				break;
			// --- Type 104: Timed trigger ---
			// When timer expires, execute a single action and then disable the timer.
			case 104:
				// If timer is disabled, do nothing
				if (timer == -1)
					break;

				// Countdown logic (timer is decreased by 60, not by 1!)
				timer -= 60;

				// If time is up — perform associated action
				if (timer < 0) {
					// Worked example: timer 150 becomes 90, then 30, then -30, so the action fires
					// on the third tick; a timer left at 0 fires on the first.
					GameScreen.board.performAction(soundId, priority, dataId, true);

					// Reset timer to mark as finished
					timer = -1;
				}
				break;

		}
	}
}
