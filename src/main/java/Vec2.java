// Simple vector class for x/y coordinates or deltas
public final class Vec2 {
	// Integer coordinates or components
	public int x;                // X component
	public int y;                // Y component

	// Default constructor: initializes to zero
	public Vec2() {
		x = 0;
		y = 0;
	}

	// Constructor with specified values
	public Vec2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// Copy constructor
	public Vec2(Vec2 v) {
		x = v.x;
		y = v.y;
	}

	// Copy values from another vector
	public final void set(Vec2 v) {
		// Overwrites this instance instead of allocating, unlike minus.
		x = v.x;
		y = v.y;
	}

	// Set vector values
	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// Return difference vector: (this - other)
	public final Vec2 minus(Vec2 v) {
		// Returns a new vector, so neither operand is changed.
		return new Vec2(x - v.x, y - v.y);
	}

	// Scale both components by factor
	public final void scale(int factor) {
		// Each component goes through MainMidlet.mulCoarse with the factor.
		x = MainMidlet.mulCoarse(x, factor);
		y = MainMidlet.mulCoarse(y, factor);
	}
}
