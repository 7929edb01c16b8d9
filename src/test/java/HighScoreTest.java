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
 * Job: high scores: a qualifying score, name entry, the table, kept in the record store across a
 * restart of the MIDlet (its classes loaded anew, the record store kept by the host).
 */
public class HighScoreTest {
    @Test
    public void qualifyingScoreIsNamedRankedAndKept() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        GameScene board = GameRunner.startGame(0);
        GameRunner.press('5');
        board.lives = 0;
        board.score = 60000;
        GameRunner.playToTheEnd(board);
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
        GameRunner.waitFor("the end", () -> !GameScreen.running);

        Object[] items = restartAndShowScores();
        assertEquals(line, items[items.length - 1]);
    }

    /** Starts MainMidlet again from fresh classes and opens its high-score table. */
    private static Object[] restartAndShowScores() throws Exception {
        URL classes = MainMidlet.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, HighScoreTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') >= 0)
                    return super.loadClass(name, resolve);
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
        start.invoke(instance.get(null), midlet, MIDletBridge.getMIDletAccess());
        Object engine = midlet.getField("engine").get(null);
        Method press = screen.getMethod("keyPressed", int.class);
        Field state = screen.getField("state");
        Field menu = screen.getField("currentMenu");
        GameRunner.waitFor("the restarted MIDlet", () -> get(state, null).equals((byte) 10) && get(menu, engine) != null);
        for (int key : new int[] { '5', '5', GameRunner.DOWN, '5' }) {
            GameRunner.sleep(700);
            press.invoke(engine, key);
        }
        GameRunner.sleep(700);
        return (Object[]) get(get(menu, engine).getClass().getField("items"), get(menu, engine));
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
