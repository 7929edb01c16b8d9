/**
 * Base class representing a game object in the 2D game world.
 * Handles timed and scripted updates.
 */

public class GameObject {
	// Core attributes for all game objects
	public short amount;
	public boolean hidden; // not drawn, hit or updated until an action shows it
	public Vec2 normal;

	/**
	 * -1 means idle; kind 101 counts it down to 0 and reloads it from cooldown, so with cooldown 3 each
	 * action fires four ticks after the previous one.
	 */
	public int timerCount;

	public int cooldown; // main timer counter used for scripted sequences or logic
	public int actState = 0; // used for multiple animation/logic variants
	// Action sequence used by type 101
	public short[] targets;
	public short[] stepActions;
	public short[] stepValues;
	/**
	 * Creature reads this as the angle for sinLookup and cosLookup when it sets the hero's
	 * vel.
	 */
	public short angle;
	public short index;
	/**
	 * Creature kind 27 uses this to choose which half of its countdown is running.
	 */
	public boolean flagged = false;
	public byte stepIndex = 0;
	public short kind;
	public short param;

	public short linkIndex;
	/**
	 * Passed along with every performAction this object triggers.
	 */
	public byte targetAction;
	// References to related objects (for chained events or interaction)
	public short id;
	public short startValue;
	public byte stepCount = 0;
	public byte stepStart = 0;

	/** Default constructor. */
	public GameObject() {
	}

	/**
	 * Constructor with type initialization.
	 * 
	 * @param kind object type identifier
	 */
	public GameObject(int kind) {
		// The -1 markers make the linkIndex > -1 tests skip the action until real ids are set.
		this.hidden = false;
		this.kind = (short) kind;
		this.linkIndex = -1;
		this.id = -1;
		this.param = -1;
	}

	/**
	 * Main update loop for the object. Behavior changes based on the object type.
	 */
	public void refresh() {
		// If the object is frozen, skip all updates.
		if (hidden)
			return;

		// Switch statement: different logic per object type.
		switch (kind) {
			// --- Type 101: Complex scripted object ---
			// This type runs the action sequence stored in targets[] with a fixed interval.
			case 101:
				// Check if delayed execution is currently active
				if (timerCount > -1) { // a step is pending
					// If countdown is finished, check if more frames exist
					if (timerCount == 0) {
						// If there are still frames remaining
						if (stepIndex < targets.length) {
							// Execute the next action stored in targets[]
							GameScreen.board.performAction(targets[stepIndex], targetAction, param, true);

							// Move to next frame in sequence
							stepIndex++;
							// Reset delay timer to configured interval
							timerCount = cooldown;
						}
						// No more frames — finish sequence
						else {
							// The sequence then stays idle until timerCount is set to a non-negative
							// value again.
							timerCount = -1; // sequence complete
							// Resetting the index makes the next run replay from targets[0].
							stepIndex = 0; // reset for possible reuse
						}

					} else {
						// Decrease delay timer each update tick
						timerCount--;
					}
				}
				break;
			// --- Type 104: Timed trigger ---
			// When timer expires, execute a single action and then disable the timer.
			case 104:
				// If timer is disabled, do nothing
				if (cooldown == -1)
					break;

				// Countdown logic (cooldown is decreased by 60, not by 1!)
				cooldown -= 60;

				// If time is up — perform associated action
				if (cooldown < 0) {
					// Worked example: cooldown 150 becomes 90, then 30, then -30, so the action fires
					// on the third tick; a cooldown left at 0 fires on the first.
					GameScreen.board.performAction(linkIndex, targetAction, amount, true);

					// Reset timer to mark as finished
					cooldown = -1;
				}
				break;

		}
	}
}
