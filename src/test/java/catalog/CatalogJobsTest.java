package catalog;

import static harness.Phone.DOWN;
import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.AtHome;
import harness.Phone;
import stubs.bank.Bank;

/**
 * From the home screen against the bank stand-in: content download (J5), the service catalog
 * (J19), the GPRS test (J23) and the display profile sent at start (J26).
 */
public class CatalogJobsTest extends AtHome {

    @Test
    public void contentMissingLocallyIsDownloadedAndShown() throws Exception {
        // The store is absent, so the content has to come from the bank.
        assertFalse(phone.recordStores().contains("rates"));
        // an entry chosen before (here one with "Client Action Id" 507) lends the next one none of its attrs
        phone.choose("More services").waitScreen("cat-allservicelist screen");
        press(RIGHT_SOFT).waitScreen("main screen");
        phone.choose("Interest rates").waitScreen("info screen");
        waitText("6.75%");
        // Exactly one record: the download is saved once.
        phone.waitRecords("rates", 1);
        // Refresh (22) shows what the server says now
        bank.catalog.rates.put("Fixed deposit, 1 year", "7.10%");
        press(LEFT_SOFT);
        waitText("7.10%");
    }

    @Test
    public void serviceAddedUpgradedAndRemoved() throws Exception {
        phone.choose("More services").waitScreen("cat-allservicelist screen");
        waitText("Select Refresh");
        // settle() first, so the soft key labels read are the ones now painted.
        phone.settle().soft("Refresh"); // 502: the server's list replaces the one the jar ships
        waitText("Forex rates");
        phone.select("Forex rates");
        press(LEFT_SOFT, LEFT_SOFT); // Options, Add
        waitText("successfully added");
        press(RIGHT_SOFT).waitScreen("cat-allservicelist screen");
        assertEquals(1, bank.catalog.services.get("fxrates").added);
        // Add writes one record to the "screen" store; Remove below empties it again.
        assertEquals(1, phone.count("screen"));

        press(RIGHT_SOFT).waitScreen("main screen"); // Back
        phone.choose("Forex rates").waitScreen("fxrates screen");
        waitText("83.10 / 83.90");

        // a new version: Upgrade replaces the home entry in place and the service's content
        bank.catalog.publish("fxrates");
        press(LEFT_SOFT, LEFT_SOFT); // Options, Upgrade
        waitText("updated with latest version");
        press(RIGHT_SOFT).waitScreen("main screen");
        // The bank counts an Upgrade as one more add.
        assertEquals(2, bank.catalog.services.get("fxrates").added);
        assertTrue(phone.text(), phone.text().contains("Version 2"));
        phone.choose("Forex rates").waitScreen("fxrates screen");
        waitText("Version 2");

        press(LEFT_SOFT, DOWN, LEFT_SOFT); // Options, Remove
        waitText("Forex rates has been removed successfully.");
        press(RIGHT_SOFT).waitScreen("main screen");
        assertFalse(phone.text(), phone.text().contains("Forex rates"));
        assertEquals(0, phone.count("screen"));
        assertEquals(0, bank.catalog.services.get("fxrates").added);
    }

    @Test
    public void serviceListOpenedBeforeItsRefreshShowsTheListOnReturn() throws Exception {
        phone.choose("More services").waitScreen("cat-allservicelist screen");
        waitText("Select Refresh");
        phone.settle().soft("Refresh");
        waitText("Forex rates");
        phone.settle().soft("About");
        phone.waitScreen("info screen");
        // Back reaches the list screen opened before Refresh, now with the server's list
        press(RIGHT_SOFT).waitScreen("cat-allservicelist screen");
        assertTrue(phone.text(), phone.text().contains("Forex rates"));
        assertFalse(phone.text(), phone.text().contains("Select Refresh"));
    }

    @Test
    public void gprsTestWorksWhenTheBankAnswersAndFailsWhenUnreachable() throws Exception {
        phone.choose("Connection test").waitScreen("gprs test screen");
        press(LEFT_SOFT, LEFT_SOFT); // Options, GPRS test: HTTP to the bank's /GprsTest
        // Polled with yield rather than waitScreen: waitScreen pauses 400 ms and syncs, and the Ok
        // below has to come at once. Times out after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !"Message Screen".equals(phone.screenName())
                && System.currentTimeMillis() < end;) {
            Thread.yield();
        }
        assertTrue(phone.text(), phone.text().contains("GPRS is working."));
        // Ok at once, while the job thread may still paint the dialog: the next screen, no error dialog
        phone.press(RIGHT_SOFT).at("main screen"); // the screen after success
        assertEquals(1, bank.gprsTests);
        assertTrue(phone.recordStores().contains("gprs_rec_store"));

        phone.choose("Connection test").waitScreen("gprs test screen");
        press(LEFT_SOFT, DOWN, LEFT_SOFT); // Options, Socket test: the bank's host has no socket here
        waitText("GPRS is not working.");
        press(RIGHT_SOFT).waitScreen("gprs test screen");
    }

    @Test
    public void displayProfileIsAcknowledgedOnce() throws Exception {
        phone.choose("Interest rates").waitScreen("info screen");
        waitText("6.75%");
        assertEquals(1, bank.displayProfiles.size());
        // 7 = one flag plus the widths of 6 fonts.
        assertEquals(7, bank.displayProfiles.get(0).getList(0).size()); // [true, widths of the 6 fonts]
        assertTrue(phone.recordStores().contains("display_profile"));

        // RMS, and display_profile with it, lives on across restart(), so the profile must not be
        // sent again.
        phone.restart().waitScreen("main screen");
        int requests = bank.log.size();
        phone.choose("Interest rates").waitScreen("info screen");
        press(LEFT_SOFT); // Refresh: a request again
        // Waits up to 500 × 20 ms = 10 s for the refresh request.
        for (int i = 0; i < 500 && bank.log.size() == requests; i++) {
            Thread.sleep(20);
        }
        assertEquals(requests + 1, bank.log.size());
        assertEquals(1, bank.displayProfiles.size());
    }

    /** Presses the keys once no other thread paints (Phone.settle). */
    private Phone press(int... keys) {
        return phone.settle().press(keys);
    }

    private void waitText(String text) throws InterruptedException {
        // Up to 500 × 20 ms = 10 s, then fails, printing the screen's text.
        for (int i = 0; i < 500 && !phone.text().contains(text); i++) {
            Thread.sleep(20);
        }
        assertTrue(phone.text(), phone.text().contains(text));
    }
}
