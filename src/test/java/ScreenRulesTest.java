/*
 * Checks the pak reader, text formatting and wrapping, the high score table and key mapping
 * against one started game. Pak entries are compared byte for byte with entries cut straight out
 * of 2.pak, and the private high-score methods are reached by reflection.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pak reader and findResourceId, text formatting and wrapping, high scores, key mapping. */
public class ScreenRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.start();
    }

    /** Entry index of 2.pak, read straight from the file with the format the pak reader expects. */
    private static byte[] entryOf2Pak(int index) throws Exception {
        DataInputStream in = new DataInputStream(ScreenRulesTest.class.getResourceAsStream("/2.pak"));
        byte[] all = new byte[in.available()];
        in.readFully(all);
        // After 2 leading bytes come 12-byte entries; bytes 4 to 11 of each hold the offset and
        // size as big-endian ints, ByteBuffer's default.
        java.nio.ByteBuffer table = java.nio.ByteBuffer.wrap(all, 2 + 12 * index + 4, 8);
        int offset = table.getInt(), size = table.getInt();
        return java.util.Arrays.copyOfRange(all, offset, offset + size);
    }

    @Test
    public void pakReaderGoesForwardAndBackAndFindsNames() throws Exception {
        // Ids are 2 << 16 plus the entry index, so 131163 is entry 91; reading 91, then 17, then
        // 93 makes the reader seek back and then forward.
        assertArrayEquals(entryOf2Pak(91), GameScreen.loadResource(131163));
        assertArrayEquals(entryOf2Pak(17), GameScreen.loadResource(131089));
        assertArrayEquals(entryOf2Pak(93), GameScreen.loadResource(131165));
        assertNull(GameScreen.loadResource(-1));
        assertEquals(131163, GameScreen.findResourceIndex("L0".hashCode()));
        assertEquals(-1, GameScreen.findResourceIndex("no such name".hashCode()));
        // After the close, lookups by hash fail, yet findResourceId still resolves names.
        GameScreen.closePakFile();
        assertEquals(-1, GameScreen.findResourceIndex("L0".hashCode()));
        assertEquals(131089, GameScreen.findResourceId("Iaa"));
        assertEquals(65551, GameScreen.findResourceId("splash.png"));
        assertEquals(-1, GameScreen.findResourceId("no such name"));
    }

    @Test
    public void formattingAndWrapping() {
        String about = GameScreen.texts[14];
        // Each %U takes the next argument in turn.
        assertEquals(about.replaceFirst("%U", "A").replaceFirst("%U", "B"),
                GameScreen.getFormattedText(14, new String[] { "A", "B" }));
        // Without %U the text comes back unchanged.
        assertEquals(GameScreen.texts[2], GameScreen.getFormattedText(2, new String[] { "A" }));
        int width = GameScreen.font.stringWidth("aaa bbb");
        // The width holds two words, so the third wraps; a newline breaks earlier.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, GameScreen.wrapText("aaa bbb ccc", width));
        assertArrayEquals(new String[] { "aaa", "bbb ccc" }, GameScreen.wrapText("aaa\nbbb ccc", width));
        // A word wider than the line is cut, first into "abcd", and the joined pieces lose no
        // character.
        String[] chopped = GameScreen.wrapText("abcdefghijklmnop", GameScreen.font.stringWidth("abcd"));
        assertEquals("abcd", chopped[0]);
        assertEquals("abcdefghijklmnop", String.join("", chopped));
    }

    @Test
    public void highScoresRankAndInsert() throws Exception {
        Method qualifies = GameScreen.class.getDeclaredMethod("qualifiesForHighScore", int.class, int.class);
        Method rank = GameScreen.class.getDeclaredMethod("findScoreRank", int.class, int.class);
        Method insert = GameScreen.class.getDeclaredMethod("insertHighScore", int.class, String.class, int.class);
        // qualify and rank are static and invoked with null; insert needs the engine.
        qualifies.setAccessible(true);
        rank.setAccessible(true);
        insert.setAccessible(true);
        // In table 0 a score must be above 50000 to qualify.
        assertEquals(false, qualifies.invoke(null, 50000, 0));
        assertEquals(true, qualifies.invoke(null, 50001, 0));
        // Ranks are 0-based positions in the table.
        assertEquals(2, rank.invoke(null, 4000000, 0));
        assertEquals(0, rank.invoke(null, 9000000, 0));
        assertEquals(3, rank.invoke(null, 3500000, 0));
        assertEquals(2, insert.invoke(MainMidlet.engine, 4000000, "XYZ", 0));
        DemoMenu table;
        GameRunner.toMainMenu();
        GameRunner.choose(GameScreen.texts[3]);
        table = GameRunner.menu();
        // Rows read rank, name and score with a 1-based rank; the insert pushed the 3500000 entry
        // down a row.
        assertEquals("3. XYZ - 4000000", table.items[2]);
        assertEquals("4. " + GameScreen.texts[26] + " - 3500000", table.items[3]);
        assertEquals("10. " + GameScreen.texts[32] + " - 250000", table.items[9]);
    }

    @Test
    public void keyMapping() {
        Engine engine = MainMidlet.engine;
        // Each result is one bit; mirrored swaps the soft keys' 64 and 128.
        assertEquals(32768, engine.mapKeyCode('5'));
        assertEquals(1, engine.mapKeyCode('2'));
        assertEquals(8, engine.mapKeyCode(GameRunner.RIGHT));
        assertEquals(16, engine.mapKeyCode(GameRunner.SELECT));
        assertEquals(0x4000, engine.mapKeyCode('#'));
        assertEquals(8192, engine.mapKeyCode('x'));
        assertEquals(64, engine.mapKeyCode(GameRunner.SOFT_LEFT));
        GameScreen.mirrored = true;
        assertEquals(128, engine.mapKeyCode(GameRunner.SOFT_LEFT));
        assertEquals(64, engine.mapKeyCode(GameRunner.SOFT_RIGHT));
        GameScreen.mirrored = false;
    }
}
