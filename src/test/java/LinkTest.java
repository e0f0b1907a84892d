/*
 * Walks the more-games screen in one emulator session. The tests run in name order and each starts
 * where the last one left off: a ends back on the main menu, b edits the loaded JAD and enters the
 * screen again, and c leaves it with fire. On the pages checked, the screen's url is the app
 * property of the current linkIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.jar.Manifest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/**
 * The more-games screen: five link pages, each with the URL of an app property.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest extends Emulator {

    static int link() throws Exception {
        return num("linkIndex");
    }

    @Test
    public void a_pagesThroughFiveLinksAndBack() throws Exception {
        toMenu();
        // As after a game quit to the menu: visiting the links enters no score.
        set(sprite, null, "totalScore", 100);
        choose(3, RIGHT);
        waitFor("the link screen", () -> state() == 24, 10);
        assertTrue((Boolean) game("hasUnlocked"));
        assertEquals(midlet.getAppProperty("URL-MDPL"), game("url"));
        // Five presses from link 0 wrap around, so the indices seen are 1, 2, 3, 4 and then 0; the
        // LEFT after them wraps back to 4.
        for (int i = 1; i <= 5; i++) {
            press(RIGHT);
            assertEquals(i % 5, link());
        }
        press(LEFT);
        assertEquals(4, link());
        assertEquals(midlet.getAppProperty("URL-OPERATOR"), game("url"));
        back();
        // After leaving, byte 101 of scoreData is 1 and its first four bytes read 0, so the 100
        // put in totalScore was not entered.
        assertEquals(1, ((byte[]) game("scoreData"))[101]);
        assertEquals(0, (int) (Integer) call("readLittleEndian", game("scoreData"), 0, 4));
    }

    @Test
    public void b_shortActionUrlSkipsItsPage() throws Exception {
        Object common = get(Common.class, null, "instance");
        ((Manifest) get(Common.class, common, "jad")).getMainAttributes().putValue("URL-ACTION", "no");
        choose(3, RIGHT);
        waitFor("the link screen", () -> state() == 24, 10);
        // With URL-ACTION set to a two-letter value, page 3 is passed over both ways: three RIGHTs
        // from 0 reach 4, and LEFT from 4 lands on 2.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(4, link());
        press(LEFT);
        assertEquals(2, link());
    }

    @Test
    public void c_fireOpensTheLinkAndEndsTheMidlet() throws Exception {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, error) -> messages.add(title + " " + text));
        String url = (String) game("url");
        // The frame loop ends with this press, so no frame follows it.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
        waitFor("the MIDlet to end", () -> game("midlet") == null, 10);
        assertTrue((Boolean) game("exitRequested"));
        waitFor("the URL request", () -> messages.toString().contains(url), 10);
    }
}
