import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet in this JVM, headless under MicroEmulator with the system class
 * loader and an in-memory record store, and drives it with key codes as the device does.
 */
final class GameRunner {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with these JAD lines ("name: value"); waits for the music question or the language picker. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Version: 1.0.0\n");
            for (String line : jadLines)
                out.write(line + "\n");
        }
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "208",
                "208", "--propertiesjad", jad.getPath(), "MainMidlet" });
        waitFor("the first screen", () -> (menu() != null && GameScreen.state == 10 || GameScreen.state == 1) && !GameScreen.spinning);
        int frame = GameScreen.frameCounter;
        waitFor("the frame that opened it to end", () -> GameScreen.frameCounter > frame);
    }

    /** Answers the music question with yes and leaves the splash for the main menu. */
    static void toMainMenu() {
        press('5');
        waitFor("the splash", () -> GameScreen.state == 2);
        press('5');
        waitFor("the main menu", () -> menu() == MainMidlet.engine.mainMenu);
    }

    /** Starts a game from the main menu with the given item of the mode menu; waits for the board and the spinner. */
    static GameScene startGame(int modeItem) {
        choose(GameScreen.texts[2]);
        choose(GameScreen.texts[43 + modeItem]);
        waitFor("the level", () -> GameScreen.board != null && GameScreen.board.loaded && !GameScreen.spinning);
        return GameScreen.board;
    }

    static DemoMenu menu() {
        return MainMidlet.engine.currentMenu;
    }

    /** Moves the selection of the current menu to the item and fires. */
    static void choose(String item) {
        waitFor(item + " in the menu", () -> menu() != null && java.util.Arrays.asList(menu().items).contains(item));
        DemoMenu menu = menu();
        int index = java.util.Arrays.asList(menu.items).indexOf(item);
        Assert.assertTrue(item + " in " + menu.title, index >= 0);
        while (menu.selected != index)
            press(menu.selected < index ? DOWN : UP);
        press('5');
    }

    static void press(int key) {
        hold(key, 150);
        sleep(150);
    }

    /** Keys pressed while the spinner shows are dropped by the game, so this waits for it to go. */
    static void hold(int key, int ms) {
        waitFor("the spinner to go", () -> !GameScreen.spinning);
        int frame = GameScreen.frameCounter;
        MainMidlet.engine.keyPressed(key);
        sleep(ms);
        MainMidlet.engine.keyReleased(key);
        waitFor("the game to read the key", () -> GameScreen.frameCounter >= frame + 3 || !GameScreen.running);
    }

    /** Launches the ball from the launcher: hold the select key, then let go. */
    static void launch(GameScene board) {
        waitFor("the ball in the launcher", () -> board.hero.mode == 1);
        hold(SELECT, 1500);
        waitFor("the ball in play", () -> board.hero.mode == 0);
    }

    /** Launches ball after ball until the game is over and the board is released. */
    static void playToTheEnd(GameScene board) {
        while (true) {
            waitFor("the next ball or the end", () -> board.hero.mode == 1 || GameScreen.board == null);
            if (GameScreen.board == null) {
                waitFor("the result screen", () -> GameScreen.state == 10 && !GameScreen.spinning);
                return;
            }
            launch(board);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }
}
