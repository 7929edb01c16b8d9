/*
 * Provides the full-screen Canvas and the static helpers around it. mapKeyCode turns a key code
 * into a single-bit action value, checking the configurable key bindings first and falling back to
 * the platform game actions. executeCommand dispatches numbered sound commands to MainMidlet,
 * openUrl forwards a platform request to the MIDlet, and hideNotify and showNotify set the pause
 * flags in GameScreen. The class also holds the shared fonts and the hitSizes table
 * of hit sizes that Creature reads per board mode and object kind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * Main game canvas class. Handles input and app lifecycle.
 */
public class Engine extends Canvas {

    // Which game modes are enabled
    public static final boolean[] modeEnabled = { true, true, true };

    // Fonts
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font smallFont;

    static {
        mediumFont.getHeight();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont.getHeight();
        String[] keyLabels = { "2", "8", "4", "6", "1", "3", "7", "9" };
        int[][] layoutTable = {
                { 0, 0, 0, 0, 81, 81, 0, 1, 263, 123, 0, 3, 222, 490, 0, 4, 77, 490, 2, 4, 0, 81, 0, 2, 108, 452,
                        0, 5, 205, 452, 2, 5 },
                { 0, 0, 0, 0, 0, 72, 0, 1, 0, 396, 0, 2, 60, 281, 0, 3, 119, 318, 0, 4, 141, 227, 0, 5, 198, 404, 0,
                        6, 306, 529, 0, 7, 256, 91, 0, 8, 192, 107, 0, 9 },
                { 0, 0, 0, 0, 49, 55, 0, 1, 0, 55, 0, 2, 0, 295, 0, 3, 0, 397, 0, 4, 106, 205, 0, 5, 287, 88, 0, 6,
                        241, 296, 0, 7, 240, 492, 0, 8, 193, 463, 0, 9, 88, 442, 0, 10, 181, 442, 2, 10 } };
    }

    // Key bindings
    public static int keyUp = '2';
    public static int keyDown = '8';
    public static int keyLeft = '4';
    public static int keyRight = '6';
    public static int key1 = '1';
    public static int key3 = '3';
    public static int key7 = '7';
    public static int key9 = '9';
    public static int keyFire = '5';
    public static int key0 = '0';
    public static int keyStar = '*';
    public static int keyHash = '#';
    /**
     * Checked before keyFire in mapKeyCode, so any key code equal to both yields 32768.
     */
    public static int keyCenter = Canvas.KEY_NUM5;

    public Engine() {
        setFullScreenMode(true);
    }

    /**
     * Shortcut for commands that need no second argument.
     */
    public static int runCommand(int code) {
        return executeCommand(code, 0);
    }

    /**
     * sound is only used by command 4, as the sound number; unknown commands do nothing and
     * return 0.
     */
    public static int executeCommand(int command, int sound) {
        int result = 0;
        switch (command) {
            case 0:
                MainMidlet.createPlayers();
                break;
            case 1:
                MainMidlet.stopSound(true);
                MainMidlet.stopSound(false);
                break;
            case 2:
                MainMidlet.stopSound(true);
                break;
            case 3:
                // Command 3 is the only one with a result: 1 if ensureSoundPlaying reports true,
                // else 0.
                result = MainMidlet.ensureSoundPlaying() ? 1 : 0;
                break;
            case 4:
                MainMidlet.playSound(sound);
                break;
            case 5:
                MainMidlet.playSoundFx();
                break;
        }
        return result;
    }

    /**
     * Only mode 0 does anything and the result is always 0; exceptions from platformRequest reach
     * the caller.
     */
    public static int openUrl(int mode, String string) throws Exception {
        int result = 0;
        switch (mode) {
            case 0:
                ((MIDlet) GameScreen.midlet).platformRequest(string);
                break;
        }
        return result;
    }

    // Handle app pause
    public void hideNotify() {
        // Hiding the canvas sets both flags.
        GameScreen.pauseRequested = true;
        GameScreen.suspended = true;
    }

    // Handle app resume
    public void showNotify() {
        // Showing it clears only suspended and leaves pause set.
        GameScreen.suspended = false;
    }

    // Map keypress to action bit
    public final int mapKeyCode(int keyCode) {
        // Every result is a distinct single bit, so results can be OR-ed into one input mask.
        if (keyCode == keyCenter) {
            return 32768;
        }
        if (keyCode == keyFire) {
            return 16;
        }
        // The two soft keys swap their bits when GameScreen.mirrored is set.
        if (keyCode == -6) {
            return GameScreen.mirrored ? 128 : 64;
        }
        if (keyCode == -7) {
            return GameScreen.mirrored ? 64 : 128;
        }
        if (keyCode == keyUp) {
            return 1;
        }
        if (keyCode == keyDown) {
            return 2;
        }
        if (keyCode == keyLeft) {
            return 4;
        }
        if (keyCode == keyRight) {
            return 8;
        }
        if (keyCode == key1) {
            return 256;
        }
        if (keyCode == key3) {
            return 512;
        }
        if (keyCode == key7) {
            return 1024;
        }
        if (keyCode == key9) {
            return 2048;
        }
        if (keyCode == keyStar) {
            return 4096;
        }
        if (keyCode == key0) {
            return 32;
        }
        if (keyCode == keyHash) {
            return 0x4000;
        }
        // Only reached when no binding matched, so a rebound key takes priority over its game
        // action.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;

            case LEFT:
                return 4;

            case RIGHT:
                return 8;

            case DOWN:
                return 2;

            case FIRE:
                return 16;
            default:
                // Unmapped keys still produce a bit, 8192, instead of 0.
                return 8192;
        }
    }

    public void paint(Graphics g) {

    }

    /**
     * Thin wrapper over Graphics.setColor, taking a packed 0xRRGGBB value.
     */
    public static void applyColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    // Packed hit area size per board mode and object kind: low byte width, high byte height
    public static final int[][] hitSizes = {
            { 5653, 17195, 17195, -1, -1, 5136, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821,
                    13340, 13085, 12832, 7705, 7207, 4635, -1, -1, 6425, 5401, 4883, 6167, 17421 },
            { 5909, 17195, 17195, -1, -1, 4882, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821, 13340,
                    13085, 12832, 7705, 7207, 4635, -1, -1, 5396, 5401, 4883, 7960, 5399, -1 },
            { 7456, 17195, 17195, -1, -1, 8988, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821, 13340,
                    13085, 12832, 7705, 7207, 4635, -1, -1, 6425, 5401, 4883, 6167, 17421, 13619 }
    };
}
