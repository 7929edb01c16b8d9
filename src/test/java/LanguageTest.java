/*
 * Starts with the multi-language setting, moves the picker one step right, confirms, and checks
 * that the music question then shows the second language's text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The language picker (ms-multiLang=1 with multi.dat): the second language's texts load. */
public class LanguageTest {
    @Test
    public void pickerLoadsTheChosenTexts() throws Exception {
        GameRunner.start("ms-multiLang: 1");
        assertEquals(1, GameScreen.state);
        // At state 1 the picker draws no menu.
        assertNull(GameRunner.menu());
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, MainMidlet.engine.languageIndex);
        GameRunner.press('5');
        GameRunner.waitFor("the music question", () -> GameRunner.menu() != null && GameScreen.state == 10);
        assertEquals("Music on (2)", GameRunner.menu().items[0]);
    }
}
