package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** J1: the start, the remembered launch screen and the upgrade clean-up. */
public class StartTest {

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void firstStartShowsThemedStartupScreenThenHome() throws Exception {
        phone.start();
        assertEquals("startup screen", phone.screenName());
        phone.waitScreen("main screen");
        assertTrue(phone.text(), phone.text().contains("Services"));
        assertTrue(phone.recordStores().contains("startupscreen"));
        assertEquals("1.0.0", savedVersion());
    }

    @Test
    public void secondStartOpensRememberedLaunchScreen() throws Exception {
        phone.start().waitScreen("main screen");
        makeLaunchScreen("main screen", "main", "main");
        phone.restart();
        assertEquals("main screen", phone.screenName());
    }

    @Test
    public void raisedVersionRunsUpgradeCleanUp() throws Exception {
        phone.start().waitScreen("main screen");
        makeLaunchScreen("main screen", "main", "main");
        phone.set("MIDlet-Version", "1.0.1").restart();
        // the upgrade falls back to the startup screen and records the new version
        assertEquals("startup screen", phone.screenName());
        assertEquals("1.0.1", savedVersion());
        phone.waitScreen("main screen");
    }

    /** Action 511 as a "make launch screen" soft key fires it. */
    private void makeLaunchScreen(String screen, String type, String id) {
        Hashtable attrs = new Hashtable();
        attrs.put("Screen Id", screen);
        attrs.put("Content Type", type);
        attrs.put("Content Id", id);
        phone.call(null, "unnamed.RequestSender", "sendCommand", 511, attrs);
        phone.waitScreen(screen);
    }

    /** The version the upgrade recorded in app_upgrade_record_store. */
    private String savedVersion() {
        Object record = phone.call(null, "unnamed.RecordStoreManager", "loadRecord", "app_upgrade_record_store", 0L);
        return (String) phone.call(record, "getString", 0);
    }
}
