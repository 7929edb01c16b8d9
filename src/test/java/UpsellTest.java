/*
 * With upsell mode 2 and a link set, the main menu gains an upsell entry whose message shows the
 * link; confirming stops the MIDlet and the host receives the link, which the test sees through
 * the host's message listener.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The upsell entry and its link (ms-upSell=2, ms-upSellUrl), handed to the host's platformRequest. */
public class UpsellTest {
    @Test
    public void upsellEntryOpensItsLink() throws Exception {
        StringBuffer hostMessages = new StringBuffer();
        Message.addListener((level, title, text, error) -> hostMessages.append(text));
        GameRunner.start("ms-upSell: 2", "ms-upSellUrl: http://localhost/more");
        GameRunner.toMainMenu();
        assertEquals(GameScreen.texts[49], MainMidlet.engine.mainMenu.items[3]);
        GameRunner.choose(GameScreen.texts[49]);
        DemoMenu message = GameRunner.menu();
        assertEquals(GameScreen.texts[49], message.title);
        // The items are joined because the text may span several of them.
        assertTrue(String.join(" ", message.items).contains("http://localhost/more"));
        GameRunner.press('5');
        assertEquals(GameScreen.texts[52], GameRunner.menu().title);
        GameRunner.choose(GameScreen.texts[19]);
        GameRunner.waitFor("the MIDlet to leave for the link", () -> !GameScreen.running);
        GameRunner.waitFor("the host to get the link", () -> hostMessages.toString().contains("http://localhost/more"));
    }
}
