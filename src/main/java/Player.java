/**
 * A player object built as an Enemy with tick code 300, direction -1 and group -1, so Enemy gives
 * it detectionType -1 and skips the sprite-table lookup, and the constructor creates its own
 * vectors. setDirection picks dir and a tile offset, looks up draw size by dir and sets stepDelay
 * to 1, the step update passes to GameMath.advanceTile unless multiDir is 3. update turns dir 1
 * back to 0 once the tile is centered while multiDir is 0. In setSpawn, case 2 falls into case 0,
 * leaving multiDir 0.
 */
public final class Player extends Enemy {

	public Player() {
		super(300, 0, 0, (short)-1, (byte)-1);
		instanceCount++;
		
		cooldown = 0;
		multiDir = 0;
		stepDelay = 30;
		lastDir = -1;
		nextDir = -1;
		frame = 1;
		frameDir = 1;
		turnTile = -1;
		turnTime = -1;
		turnEnabled = true;
		hasPellet = true;
		option = -1;
		position2 = new Vec2(0, 0);
		position2 = new Vec2();
		position = new Vec2();
		startPos = new Vec2();
		velocity = new Vec2();
		targetPos = new Vec2();
		savedPos = new Vec2();
		bgColor = 0xA60000;
	
	}
	
	public static int instanceCount = 0;

	public final void setDirection(int d, int offs) {
		int or = 0;
		
		switch (d) {
		case 0:
			dir = 0;
			or = 0 + offs;
			break;
		case 1:
			dir = 1;
			or = 0;
			break;
		case 3:
			dir = 1;
			or = 1;
			break;
		default: break;
		}
		tile = GameMath.tileFor(or, 0);
	
		drawWidth = GameMath.drawWidthTable[dir];
		drawHeight = GameMath.drawHeightTable[dir];
		stepDelay = 1;
	}
	
	public final void update() {
		if (multiDir != 3) {
			if (dir == 1 
					&& multiDir == 0 && GameMath.isCentered(tile)) {
				setDirection(0, 0);
			}
			tile = GameMath.advanceTile(dir, tile, stepDelay);
		}
	}
	
	public final void setSpawn(short sp) {
		multiDir = sp;
		switch (multiDir) {
			case 2:
				setDirection(3, -1);
				multiDir = 0;
			case 0:
				turnEnabled = true;
				break;
			case 1:
				motionFlags = 0;
				setDirection(1, -1);
				turnEnabled = false;
				mode = 25;
				return;
			case 3:
				setDirection(dir, 0);
				return;
			default:
				break;
		}
	}

	public static final int HALF_TILE = LevelScreen.toFixed(16, false);
	public static final int SEARCH_RANGE = GameMath.mulFixed(8192, 8192);
	
	public Vec2 startPos, velocity, targetPos;
	public int cooldown;
	public Vec2 savedPos;
	public int bgColor;
	public int state;
	public short multiDir;
	public int stepDelay;
	public int lastDir;
	public int nextDir;
	public int frame, frameDir;
	public int turnTile;
	public int turnTime;
	public boolean turnEnabled, hasPellet;
	public byte option;
	
}
