// Simple vector class for x/y coordinates or deltas
public final class Vec2 {
	// Integer coordinates or components
	public int posX;                // X component
	public int posY;                // Y component

	// Default constructor: initializes to zero
	public Vec2() {
		posX = 0;
		posY = 0;
	}

	// Constructor with specified values
	public Vec2(int x, int y) {
		posX = x;
		posY = y;
	}

	// Copy constructor
	public Vec2(Vec2 v) {
		posX = v.posX;
		posY = v.posY;
	}

	// Copy values from another vector
	public final void copyFrom(Vec2 v) {
		// Overwrites this instance instead of allocating, unlike minus.
		posX = v.posX;
		posY = v.posY;
	}

	// Set vector values
	public final void set(int x, int y) {
		posX = x;
		posY = y;
	}

	// Return difference vector: (this - other)
	public final Vec2 minus(Vec2 v) {
		// Returns a new vector, so neither operand is changed.
		return new Vec2(posX - v.posX, posY - v.posY);
	}

	// Scale both components by factor
	public final void scale(int factor) {
		// Each component goes through MainMidlet.mulCoarse with the factor.
		posX = MainMidlet.mulCoarse(posX, factor);
		posY = MainMidlet.mulCoarse(posY, factor);
	}
}
