package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** J1: the start and the upgrade clean-up (the remembered launch screen: NavigationTest). */
public class StartTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own phone, stopped in
     * tearDown.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void firstStartShowsThemedStartupScreenThenHome() {
        phone.start();
        // Read straight after start, before waiting, so the startup screen must be the first one
        // shown.
        assertEquals("startup screen", phone.screenName());
        phone.waitScreen("main screen");
        assertTrue(phone.text(), phone.text().contains("Services"));
        assertTrue(phone.recordStores().contains("startupscreen"));
        assertEquals("1.0.0", savedVersion());
    }

    @Test
    public void raisedVersionRunsUpgradeCleanUp() {
        phone.start().at("main screen").choose("Widgets").waitScreen("widgets screen");
        phone.choose("Open this menu at start");                     // 6
        phone.waitScreen("widgets screen");
        // Raising the version from 1.0.0 to 1.0.1 must run the clean-up, which drops the
        // remembered widgets screen.
        phone.set("MIDlet-Version", "1.0.1").restart();
        // the upgrade falls back to the startup screen and records the new version
        assertEquals("startup screen", phone.screenName());
        assertEquals("1.0.1", savedVersion());
        phone.waitScreen("main screen");
    }

    @Test
    public void twoDigitMinorVersionIsAnUpgrade() {
        // Versions compare part by part as numbers: 10 is above 9, so 1.9 to 1.10 is an upgrade
        // although "1.10" sorts before "1.9" as text.
        phone.set("MIDlet-Version", "1.9").start().at("main screen");
        phone.set("MIDlet-Version", "1.10").restart();
        assertEquals("1.10", savedVersion());
    }

    /** The version the upgrade recorded in app_upgrade_record_store. */
    private String savedVersion() {
        // Record 0 of the store, whose first string is the saved version.
        Object record = phone.call(null, "unnamed.RecordStoreManager", "loadRecord", "app_upgrade_record_store", 0L);
        return (String) phone.call(record, "getString", 0);
    }
}
