/*
 * Declines and then confirms exit from the main menu, and checks that the TEMPLATE store holds one
 * non-empty record once the MIDlet stops.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Quit with its confirmation: the records are saved and the MIDlet ends. */
public class QuitTest {
    @Test
    public void confirmedExitSavesAndEnds() throws Exception {
        GameRunner.start();
        GameRunner.toMainMenu();
        GameRunner.choose(GameScreen.texts[7]);
        assertEquals(1, GameRunner.menu().selected);
        // '5' on the preselected item 1 declines.
        GameRunner.press('5');
        assertSame(MainMidlet.engine.mainMenu, GameRunner.menu());
        GameRunner.choose(GameScreen.texts[7]);
        GameRunner.choose(GameScreen.texts[19]);
        GameRunner.waitFor("the end", () -> !GameScreen.running);
        // false opens the store only if it already exists.
        RecordStore store = RecordStore.openRecordStore("TEMPLATE", false);
        GameRunner.waitFor("the saved record", () -> numRecords(store) == 1);
        assertTrue(store.getRecord(1).length > 0);
    }

    /**
     * Wraps RecordStore's checked exception so the count can be polled from a lambda.
     */
    private static int numRecords(RecordStore store) {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
