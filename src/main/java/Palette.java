/*
 * Provides the full-screen canvas that pauses the game when hidden and resumes it when shown, and
 * turns device key codes into the game's bit masks. It also holds shared fonts, a table of
 * remappable key codes, static per-level-type tables built once at class load, and a small command
 * dispatcher onto GameMath's flag and speed.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Palette extends FullCanvas {
	
	public final static boolean[] keysStored = {true, true, true};

	public void hideNotify() {
		// Both visibility callbacks clear held keys so no key stays down across a pause or resume.
		GameCanvas.timeUp = true;
		GameCanvas.paused = true;
		GameCanvas.clearKeys();		
	}

	public void showNotify() {
		GameCanvas.paused = false;
		GameCanvas.clearKeys();		
	}
	
	public static final Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public final static int mainFontHeight = mainFont.getHeight();
	
	public static int selection = 0;
	
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public final static int smallFontHeight = smallFont.getHeight(); 

	public static int lastKey = 0;
	public static int keyUp = Canvas.KEY_NUM2;
	public static int keyDown = Canvas.KEY_NUM8;
	public static int keyLeft = Canvas.KEY_NUM4;
	public static int keyRight = Canvas.KEY_NUM6;
	
	public static int keyOne = Canvas.KEY_NUM1;
	public static int keyThree= Canvas.KEY_NUM3;
	
	public static int keySeven= Canvas.KEY_NUM7;
	public static int keyNine = Canvas.KEY_NUM9;
	
	public static int keyFive = Canvas.KEY_NUM5;
	public static int keyZero = Canvas.KEY_NUM0;
	public static int keyStar = Canvas.KEY_STAR;
	public static int keyPound = Canvas.KEY_POUND;
			
	public static int keyFire = Canvas.KEY_NUM5;
	
	// maps a key code to the game's key bit mask
	public final int getKeyMask(int keyCode) {
		// Check order settles ties: keyFire and keyFive both start as KEY_NUM5, so that key yields
		// 32768, and 16 is reached only once keyFire is remapped.
		if (keyCode == keyFire) return 32768;
		if (keyCode == keyFive) return 16;
		// soft keys
		if (keyCode == -6) 
			return GameCanvas.swapSoftKeys ? 128 : 64;
		// swapSoftKeys trades the two soft-key masks, so -6 gives 64 normally and 128 when
		// swapped, and -7 the reverse.
		if (keyCode == -7) 
			return GameCanvas.swapSoftKeys ? 64 : 128;
		
		if (keyCode == keyUp) return 1;
		if (keyCode == keyDown) return 2;
		if (keyCode == keyLeft) return 4;
		if (keyCode == keyRight) return 8;
		
		if (keyCode == keyOne) return 256;
		if (keyCode == keyThree) return 512;
		if (keyCode == keySeven) return 1024;
		if (keyCode == keyNine) return 2048;
		
		if (keyCode == keyStar) return 4096;
		if (keyCode == keyZero) return 32;
		if (keyCode == keyPound) return 16384;
		

		// Only codes that match none of the key fields reach the device's game-action mapping; a
		// code with no listed action falls through to 8192.
		int key = getGameAction(keyCode);
		switch (key) {
		case Canvas.UP: return 1;
		case Canvas.LEFT: return 4;

		case Canvas.RIGHT: return 8;
		case Canvas.DOWN: return 2;

		case Canvas.FIRE: return 16;

		}
		
		
		return 8192;
	}

	public void paint(Graphics g) { }

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}
	
	// low byte: width, high byte: height of each object type, per level type
	public static final int[][] spriteTable;
	
	public static final int[][] stepTable;
	
	public static final int[][] rowTable;
	
	static {
		String[] keystrokes = {"2", "8", "4", "6", "1", "3", "7", "9"};
		// Rows are indexed by levelType and columns by tickID; Enemy reads 5653 as width 21 and
		// height 22, giving sizeMult 21504 and aspectMult 22528.
		spriteTable = new int[][] {
			{5653, 17195, 17195, -1, -1, 5136, 2054,
			 7967, 3084, -1, 6414, 3609, -1, -1, -1, 
			 12573, 12821, 13340, 13085, 12832,
			 7705, 7207, 4635, -1, -1, 6425, 5401, 4883, 
			 6167, 17421},
			{5909, 17195, 17195, -1, -1, 4882, 2054,
			7967, 3084, -1, 6414, 3609, -1, -1, -1,
			12573, 12821, 13340, 13085, 12832,
			7705, 7207, 4635, -1, -1, 5396, 5401, 4883,
			7960, 5399, -1},
			{7456, 17195, 17195, -1, -1, 8988, 2054,
			7967, 3084, -1, 6414, 3609, -1, -1, -1,
			12573, 12821, 13340, 13085, 12832,
			7705, 7207, 4635, -1, -1, 6425, 5401, 4883,
			6167, 17421, 13619}
		};
		
		// Each row is one level type, its values in groups of four.
		stepTable = new int[][] {
			{0, 0, 0, 0, 
			 61, 61, 0, 1, 
			 197, 91, 0, 3,
			 166, 367, 0, 4,
			 56, 367, 2, 4,
			 0, 61, 0, 2,
			 152, 339, 0, 5,
			 80, 339, 2, 5},
			 
			{0, 0, 0, 0,
			 0, 55, 0, 1,
			 0, 300, 0, 2,
			 46, 216, 0, 3,
			 65, 286, 0, 4,
			 106, 172, 0, 5,
			 148, 300, 0, 6,
			 306, 529, 0, 7,
			 192, 68, 0, 8,
			 144, 79, 0, 9}, 
			
			{0, 0, 0, 0,
			 33, 41, 0, 1,
			 0, 41, 0, 2,
			 0, 222, 0, 3,
			 0, 299, 0, 4,
			 79, 153, 0, 5,
			 215, 68, 0, 6,
			 195, 224, 0, 7,
			 181, 301, 0, 8,
			 144, 374, 0, 9,
			 161, 350, 0, 10,
			 68, 332, 0, 11,
			 137, 332, 2, 11}
		};
		
		rowTable = new int[][] {
			{168, 25, 1, 0, 0}, new int[0], {84, 120, 1, 0, 0}
		};
	}
	
	public static int executeCommand(int cmd, int arg) {
		switch (cmd) {
		// Sets the flag and at once clears it, so it ends false.
		case 1:
			GameMath.setFlag(true);
			GameMath.setFlag(false);
			break;
		case 2:
			GameMath.setFlag(true);
			break;
		case 3:
			// Only command 3 can return non-zero: 1 while the flag is set.
			return GameMath.hasFlag() ? 1 : 0;
		case 4:
			GameMath.setSpeed(arg);
			break;
		default:
			break;
		}
		return 0;
		
	}

	public static int runCommand(int cmd) {
		// Passes arg 0, so command 4 through this entry always sets speed 0.
		return executeCommand(cmd, 0);
	}
	
	public static int probe(int v) throws Exception {
		return 0;
	}
}
