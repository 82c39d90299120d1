package ui;

import static harness.Phone.DOWN;
import static harness.Phone.FIRE;
import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Phone;
import stubs.bank.BankServer;

/** J2: opening screens, back, pop to, the remembered launch screen and refresh, through the soft keys and menus. */
public class NavigationTest {

    private Phone p;

    /**
     * BankServer is stopped as well because the refresh test starts it.
     */
    @After
    public void tearDown() {
        p.stop();
        BankServer.stop();
    }

    @Test
    public void openBackPopToAndHomeClearsTheStack() {
        p = new Phone().start().at("main screen").choose("Widgets").waitScreen("widgets screen");
        p.choose("Table");
        p.waitScreen("table screen");
        p.press(LEFT_SOFT, FIRE).waitScreen("widgets screen");          // Menu: 107 pops to widgets/widgets
        assertEquals("widgets", p.get(p.screen(), "subtitle"));
        p.choose("Image grid");
        p.waitScreen("grid screen");
        p.press(RIGHT_SOFT).waitScreen("widgets screen");               // Back: 2
        p.choose("Table");
        p.waitScreen("table screen");
        p.press(LEFT_SOFT, DOWN, FIRE).waitScreen("main screen");       // Home: 5 pops to the home screen
        // Home must leave the screen stack empty, not only show the home screen.
        assertEquals(Boolean.TRUE, p.call(p.getStatic("unnamed.ScreenManager", "instance"), "isStackEmpty"));
        p.choose("Widgets");
        p.waitScreen("widgets screen");
        p.press(RIGHT_SOFT).waitScreen("main screen");                  // Home: 3 to the home screen clears the stack
        assertEquals(Boolean.TRUE, p.call(p.getStatic("unnamed.ScreenManager", "instance"), "isStackEmpty"));
    }

    @Test
    public void rememberedScreenOpensAtTheNextStart() {
        p = new Phone().start().at("main screen").choose("Widgets").waitScreen("widgets screen");
        p.choose("Open this menu at start");                         // 6
        p.waitScreen("widgets screen");
        p.restart().waitScreen("widgets screen");
        p.settle();
        p.choose("Start with the home screen");                      // 511
        p.waitScreen("main screen");
        p.restart();
        // Read right after the restart without waiting, so the home screen must come first with no
        // startup screen.
        assertEquals("main screen", p.screenName());                     // no startup screen first
    }

    @Test
    public void refreshDownloadsTheScreensContentAgain() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        p = new Phone().start().at("main screen").choose("Widgets").waitScreen("widgets screen");
        p.choose("Paged text");
        p.waitScreen("text screen");
        p.press(LEFT_SOFT, FIRE).waitScreen("progressbar screen");      // Refresh: 22 runs 21
        p.waitScreen("text screen");
        assertTrue(BankServer.bank().log.toString(), BankServer.bank().log.contains("GetContentAction.1 0/1 key=0 -> 0"));
        assertTrue(p.text(), p.text().contains("Terms and conditions"));
    }
}
