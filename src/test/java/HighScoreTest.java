/*
 * Plays a mode-0 game to its end, enters the name BCA for the resulting score, checks the table
 * and quits the MIDlet. It then starts the MIDlet again with its classes loaded anew in the same
 * emulator and expects the same row at the bottom of the table. The restarted classes are not the
 * ones this test was compiled against, so the second half reaches the engine, its fields and its
 * key methods only through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * High scores: a qualifying score, name entry, the table, kept in the record store across a
 * restart of the MIDlet (its classes loaded anew, the record store kept by the host).
 */
public class HighScoreTest {
    @Test
    public void qualifyingScoreIsNamedRankedAndKept() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        GameScene board = GameRunner.startGame(0);
        GameRunner.press('5');
        GameRunner.playToTheEnd(board);
        // The table shows score times the combo count, with a count of 0 treated as 1, and the row
        // is expected at rank 10.
        String line = "10. BCA - " + board.score * Math.max(1, board.comboCount);
        GameRunner.press('5');
        DemoMenu entry = GameRunner.menu();
        assertEquals(GameScreen.texts[35], entry.title);
        assertEquals(GameScreen.texts[41], entry.items[0]);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        assertEquals("BCA", entry.items[0]);
        GameRunner.press('5');
        DemoMenu table = GameRunner.menu();
        assertEquals(GameScreen.texts[43], table.title);
        assertTrue(String.join("|", table.items), String.join("|", table.items).contains(line));
        GameRunner.press('5');
        GameRunner.choose(GameScreen.texts[7]);
        GameRunner.choose(GameScreen.texts[19]);
        // Leaving by texts[7] and then texts[19] stops the game loop before the restart.
        GameRunner.waitFor("the end", () -> !GameScreen.running);

        Object[] items = restartAndShowScores();
        assertEquals(line, items[items.length - 1]);
    }

    /** Starts MainMidlet again from fresh classes and opens its high-score table. */
    private static Object[] restartAndShowScores() throws Exception {
        URL classes = MainMidlet.class.getProtectionDomain().getCodeSource().getLocation();
        // Game classes have no package, so names without a dot are found here first and get fresh
        // static state. Java and emulator classes come from the parent and stay shared with the
        // running emulator and its record store.
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, HighScoreTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') >= 0)
                    return super.loadClass(name, resolve);
                // The lock and findLoadedClass keep a second request for the same name from
                // defining the class twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        Class<?> midlet = fresh.loadClass("MainMidlet");
        Class<?> screen = fresh.loadClass("GameScreen");
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        // Starts the new MainMidlet through the emulator's own instance, reusing the current
        // MIDlet access.
        start.invoke(instance.get(null), midlet, MIDletBridge.getMIDletAccess());
        Object engine = midlet.getField("engine").get(null);
        Method press = screen.getMethod("keyPressed", int.class);
        Method release = screen.getMethod("keyReleased", int.class);
        Field state = screen.getField("state");
        Field spinning = screen.getField("spinning");
        Field menu = screen.getField("currentMenu");
        Field mainMenu = screen.getField("mainMenu");
        // state is a byte field, so its boxed value is compared with a Byte.
        GameRunner.waitFor("the restarted MIDlet", () -> get(state, null).equals((byte) 10) && get(menu, engine) != null);
        String[] texts = (String[]) screen.getField("texts").get(null);
        Field frames = screen.getField("frameCounter");
        int frame = (Integer) get(frames, null);
        GameRunner.waitFor("the frame that opened it to end", () -> (Integer) get(frames, null) > frame);
        // Each key waits for the spinner to go and then for the screen that key opens.
        int[] keys = { '5', '5', GameRunner.DOWN, '5' };
        java.util.function.BooleanSupplier[] opened = { () -> get(state, null).equals((byte) 2),
                () -> get(menu, engine) == get(mainMenu, engine),
                () -> get(menu, engine) != null && getField(get(menu, engine), "selected").equals(1),
                () -> get(menu, engine) != null && texts[43].equals(getField(get(menu, engine), "title")) };
        for (int i = 0; i < keys.length; i++) {
            GameRunner.waitFor("the spinner to go", () -> !(Boolean) get(spinning, null));
            // Press and release follow at once, with no hold in between, unlike GameRunner.press.
            press.invoke(engine, keys[i]);
            release.invoke(engine, keys[i]);
            GameRunner.waitFor("the screen after key " + i, opened[i]);
        }
        return (Object[]) getField(get(menu, engine), "items");
    }

    /**
     * Reads a public field by name from the object's runtime class and wraps a missing name in a
     * RuntimeException.
     */
    private static Object getField(Object target, String name) {
        try {
            return get(target.getClass().getField(name), target);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
