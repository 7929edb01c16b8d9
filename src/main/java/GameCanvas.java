/*
 * Full-screen Nokia canvas that turns raw key codes into single-bit action values, forwards
 * numbered game commands to Util, starts vibration when Sequencer allows it, and records
 * visibility changes in Sequencer's shared hidden and inactive flags. It also exposes fonts and
 * constant lookup tables as public static fields that are built once at class load. mapKeyCode
 * reads Sequencer.swapSoftKeys on every call, so changing that flag takes effect on the next key
 * press without any re-initialisation.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas - Full-screen canvas
 * 
 * Holds:
 * - Key code to action mapping
 * - Vibration and visibility notifications
 * - Static game data tables
 */
public class GameCanvas extends FullCanvas {
    
    // Fonts
    public static final Font smallFont = Font.getFont(0, 1, 0);
    /**
     * Measured once at class load. smallFont uses the system face, bold style and size 0, which
     * MIDP defines as SIZE_MEDIUM.
     */
    public static final int smallFontHeight = smallFont.getHeight();
    
    public static int screenMode = 2;
    
    public static final boolean[] enabledFlags = new boolean[] {true, false, false};
    /**
     * Style 1 is bold and size 8 is MIDP SIZE_SMALL, so despite the names this font is drawn
     * smaller than smallFont, which uses size 0 (medium).
     */
    public static final Font largeFont = Font.getFont(0, 1, 8);
    
    public static final int largeFontHeight = largeFont.getHeight();
    /**
     * Starts at 0, a value mapKeyCode never returns, so 0 can stand for no key.
     */
    public static int currentKey = 0;
    
    static {
        // Key digit labels, not used further
        String[] keyDigits = {"2", "8", "4", "6", "1", "3", "7", "9"};
    }
    
    // Unit sizes per level and type: low byte width, high byte height
    public static final int[][] unitStats = {
        {5653, 17195, 17195, -1, -1, 5136, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821, 13340, 13085, 12832, 7705, 7207, 4635, -1, -1, 6425, 5401, 4883, 6167, 17421}
    };
    
    /**
     * A single row of 28 values. As shorts, each entry must stay within -32768..32767, and every
     * present value does.
     */
    public static final short[][] boxTable = {
        {0, 0, 241, 61, 0, 0, 241, 61, 60, 60, 134, 115, 0, 60, 87, 328, 165, 90, 62, 297, 82, 340, 19, 22, 153, 340, 19, 22}
    };
    
    /**
     * The 14 rows come in pairs of equal length (11, 10, 25, 20, 17, 7 and 7 entries), so rows 2k
     * and 2k+1 can be read index by index together.
     */
    public static final int[][][] curveTable = {
        {
            {0, 240, 240, 221, 194, 168, 94, 53, 35, 29, 0},
            {0, 0, 60, 37, 24, 23, 22, 30, 48, 60, 60},
            {63, 65, 70, 83, 101, 147, 158, 169, 184, 188},
            {60, 56, 51, 45, 44, 44, 45, 49, 57, 60},
            {0, 126, 132, 132, 126, 106, 75, 70, 63, 62, 88, 76, 63, 70, 31, 41, 28, 17, 31, 42, 42, 40, 22, 14, 0},
            {0, 0, 6, 13, 13, 3, 3, 7, 19, 51, 77, 77, 94, 110, 96, 78, 62, 62, 47, 28, 22, 19, 19, 18, 30},
            {0, 29, 29, 39, 20, 29, 26, 13, 6, 6, 10, 20, 22, 23, 27, 52, 36, 35, 87, 0},
            {0, 0, 98, 123, 135, 156, 160, 160, 167, 266, 269, 269, 264, 195, 195, 229, 241, 292, 330, 330},
            {47, 51, 55, 55, 0, 49, 51, 31, 34, 47, 54, 51, 37, 49, 50, 45, 35},
            {0, 2, 8, 300, 300, 263, 213, 199, 192, 197, 191, 183, 175, 138, 97, 94, 94},
            {3, 6, 18, 18, 9, 1, 2},
            {0, 0, 12, 19, 19, 14, 10},
            {16, 13, 1, 1, 10, 18, 17},
            {0, 0, 12, 19, 19, 14, 10}
        }
    };
    
    /**
     * The 144 values repeat an eight-value pattern. In each group the seventh value counts up from
     * 0 to 13 and the eighth is 0 or 1.
     */
    public static final int[][] spriteDefs = {
        {-1, -1, 1, 231, 113, 5724035, 0, 1, 1, 112, 1, 2, 31, 6645093, 1, 0, 9, 112, 1, 2, 31, 6645093, 1, 0, 17, 112, 1, 2, 31, 6645093, 1, 0, 0, 128, 1, 36, 89, 5724035, 2, 1, 208, 112, 1, 2, 129, 6645093, 3, 0, 216, 112, 1, 2, 129, 6645093, 3, 0, 224, 112, 1, 2, 129, 6645093, 3, 0, 189, 241, 1, 38, 35, 6645093, 4, 1, 189, 241, 1, 38, 35, 6645093, 5, 1, 189, 241, 1, 38, 35, 6645093, 6, 1, 27, 32, 2, 92, 112, 1952926, 7, 1, 27, 32, 2, 92, 112, 6645093, 8, 1, 106, 45, 1, 95, 112, 10955091, 9, 1, 101, 42, 1, 95, 112, 6645093, 10, 1, 140, 63, 0, 31, 22, 16777215, 11, 1, 122, 90, 0, 26, 23, 16777215, 12, 1, 152, 97, 0, 30, 23, 16777215, 13, 1}
    };
    
    /**
     * As in curveTable, consecutive rows pair up with equal lengths (32, 4, 7, 4, 7, 6, 6, 20, 42,
     * 19, 42, 12, 11 and 12 entries).
     */
    public static final int[][][] frameTables = {
        {
            {1,1,6,12,27,43,61,84,144,164,172,201,207,214,223,229,228,208,208,198,194, 187,176,157,144,85,54,41,33,27,21,21},
            {111,69,49,36,21,13,6,0,0,5,8,23,29,39,55,74,113,113,68,46, 42,37,29,21,18,18,24,34,41,50,66,111},
            {0,2,2,0},{0,0,31,31},{0,20,20,36,22,3,0},{15,15,45,62,82,55,40}, 
            {0,2,2,0},{0,0,129,129},{19,21,21,2,0,0,19},{0,0,6,20,20,19,5}, 
            {27,27,6,7,29,29},{0,8,24,25,10,0},{35,35,9,11,37,37},{0,11,32,33,12,0}, 
            {10,17,27,31,62,73,79,86,90,81,73,57,72,74,75,72,61,31,26,22}, 
            {13,7,2,0,0,5,8,16,23,94,110,91,76,69,38,29,18,18,21,26},
            {8,5,3,2,2,1,1,0,0,2,2,8,8,10,10,16,16,18,18,19,20,22,20,18,17,16,16,10,10,11,12,17, 15,11,9,8,8,2,2,3,4,10},
            {14,18,21,23,25,26,30,31,70,70,61,61,69,69,61,61,70,70,36, 32,29,26,25,29,32,36,59,59,32,29,26,20,19,24,28,32,59,59, 31,26,22,15},
            {20,3,1,1,7,18,31,65,76,81,68,64,34,28,22,19,19,22,37}, 
            {110,74,60,31,18,7,1,2,6,10,22,19,19,23,29,38,70,77,91}, 
            {87,90,92,93,93,94,94,95,95,93,93,87,87,85,85,79,79,77,77,76,75,73,75,77,78,79,79,85,85,84,83,78,80,84,86,87,87,93,93,92,91,85},
            {14,18,21,23,25,26,30,31,70,70,61,61,69,69,61,61,70,70,36, 32,29,26,25,29,32,36,59,59,32,29,26,20,19,24,28,32,59,59, 31,26,22,15},
            {6,14,29,30,25,20,14,7,1,0,0,3},{0,0,4,14,18,20,20,18,12,11,6,1},{5,13,20,24,24,21,15,8,4,1,1},{0,0,3,7,15,19,21,21,20,17,1},{0,3,9,16,25,29,29,26,21,9,4,0},{6,2,0,0,3,7,15,19,21,21,18,13}
        }
    };
    
    // Point lists drawn in pairs (x, y) by Sprite.drawEffect
    public static final int[][] offsets = {
        {14,14,12,11,9,4,8,14,19,21,21},
        {5,20,23,23,21,25,30,30,26,18,4},
        {0,7,10,11,6,7,11,12,9,9,14,15,2,0},
        {6,4,4,9,11,15,14,19,20,24,23,28,32,18},
        {0,5,10,18,20,20,17,17,20,16,13,9,7,0,2,11,12,12,11,10,10,11,2},
        {29,3,3,6,10,17,21,25,29,31,30,21,31,29,17,17,15,13,12,13,16,17,17},
        {0,4,9,14,17,18,18,16,16,21,21,17,10,11,4,2,9,12,7,9,2},
        {5,3,3,5,8,10,15,17,19,24,28,29,22,30,32,17,17,13,11,17,17},
        {0,3,8,13,15,19,11,9,3,4,0},
        {5,4,10,5,5,9,16,31,31,17,9},
        {0,4,6,28,28,27,21,0},
        {9,5,5,17,19,20,20,13},
        {0,2,23,27,28,28,7,6,6,1,0},
        {9,6,0,0,1,4,15,16,16,15,12}
    };
    
    /**
     * Map key code to action
     */
    public final int mapKeyCode(int keyCode) {
        // Keypad codes equal the ASCII codes of their characters, as MIDP defines KEY_NUM0 to
        // KEY_NUM9, KEY_STAR and KEY_POUND (53 is '5', 48 is '0', 42 is '*', 35 is '#'). Key '5'
        // yields 16, the same bit the FIRE game action gets below.
        if (keyCode == 53) {
            return 16; // 5
        } else if (keyCode == -6) {
            // -6 and -7 are the two Nokia soft-key codes. swapSoftKeys exchanges bits 64 and 128
            // between them: with the flag false, -6 gives 64 and -7 gives 128; with it true, the
            // reverse.
            return Sequencer.swapSoftKeys ? 128 : 64;
        } else if (keyCode == -7) {
            return Sequencer.swapSoftKeys ? 64 : 128;
        } else {
            // Numeric keys
            if (keyCode == 50) {
                // Each returned action is a distinct power of two, so several can be ORed into one
                // mask without overlap. The digits 2, 8, 4 and 6 share bits 1, 2, 4 and 8 with UP,
                // DOWN, LEFT and RIGHT.
                return 1;  // 2
            } else if (keyCode == 56) {
                return 2;  // 8
            } else if (keyCode == 52) {
                return 4;  // 4
            } else if (keyCode == 54) {
                return 8;  // 6
            } else if (keyCode == 49) {
                return 256;   // 1
            } else if (keyCode == 51) {
                return 512;   // 3
            } else if (keyCode == 55) {
                return 1024;  // 7
            } else if (keyCode == 57) {
                return 2048;  // 9
            } else if (keyCode == 42) {
                return 4096;  // *
            } else if (keyCode == 48) {
                return 32;    // 0
            } else if (keyCode == 35) {
                return 16384; // #
            } else {
                // Reached only for codes not matched above, such as navigation keys whose codes
                // are not digits. getGameAction translates these using MIDP's constants UP=1,
                // LEFT=2, RIGHT=5, DOWN=6 and FIRE=8.
                switch (((Canvas) this).getGameAction(keyCode)) {
                    case 1: return 1;    // UP
                    case 2: return 4;    // LEFT
                    case 5: return 8;    // RIGHT
                    case 6: return 2;    // DOWN
                    case 8: return 16;   // FIRE
                    // Any other key, including game actions A to D, becomes 8192, a bit that no
                    // listed key uses.
                    default: return 8192;
                }
            }
        }
    }
    
    /**
     * Paint the canvas
     */
    public void paint(Graphics g) {
    }
    
    /**
     * Set graphics color
     */
    public static void setColor(Graphics g, int color) {
        // Thin static wrapper; the int is taken as 0xRRGGBB, as MIDP Graphics expects.
        g.setColor(color);
    }
    
    /**
     * Execute game command
     */
    public static int executeCommand(int action, int param2) {
        // Returns 1 only when action is 2 and Util.isReady() is true. Every other path, including
        // unknown actions, returns 0.
        switch (action) {
            case 0:
                Util.reset();
                break;
                
            case 1:
                // Action 1 advances Util by two steps per call.
                Util.step();
                Util.step();
                break;
                
            case 2:
                if (Util.isReady()) {
                    return 1;
                }
                break;
                
            case 3:
                // param2 is read only by action 3; every other action ignores it.
                Util.setMode(param2);
                break;
                
            default:
                return 0;
        }
        return 0;
    }
    
    /**
     * Execute simple command
     */
    public static int executeSimple(int action) {
        // Suits actions 0 to 2, which ignore the second argument; action 3 through here always
        // sets mode 0.
        return executeCommand(action, 0);
    }
    
    /**
     * Trigger device vibration
     */
    public static void vibrate(int duration) {
        if (Sequencer.vibrateEnabled) {
            // DeviceControl.startVibra takes a frequency from 0 to 100 and a duration in
            // milliseconds, so 50 requests mid-range strength. Nothing happens while
            // Sequencer.vibrateEnabled is false.
            DeviceControl.startVibra(50, duration);
        }
    }
    
    public void hideNotify() {
        // The platform calls this when the canvas leaves the screen; both flags are set.
        Sequencer.hidden = true;
        Sequencer.inactive = true;
    }
    
    public void showNotify() {
        // Clears only inactive. hidden stays true after the canvas returns, so code checking it
        // can tell the canvas was hidden at some point until that flag is reset elsewhere.
        Sequencer.inactive = false;
    }
}
