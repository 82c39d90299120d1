package catalog;

import static harness.Phone.DOWN;
import static harness.Phone.FIRE;
import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT_SOFT;
import static harness.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import stubs.bank.Bank;
import stubs.bank.BankServer;

/**
 * From the home screen against the bank stand-in: content download (J5), the service catalog
 * (J19), the GPRS test (J23) and the display profile sent at start (J26).
 */
public class CatalogJobsTest {

    private Phone phone;
    private Bank bank;

    @Before
    public void setUp() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        bank = BankServer.bank();
        phone = new Phone().start().waitScreen("main screen");
    }

    @After
    public void tearDown() {
        phone.stop();
        BankServer.stop();
    }

    @Test
    public void contentMissingLocallyIsDownloadedAndShown() throws Exception {
        assertFalse(phone.recordStores().contains("rates"));
        // an entry chosen before (here one with "Client Action Id" 507) lends the next one none of its attrs
        choose("More services");
        press(FIRE).waitScreen("cat-allservicelist screen");
        press(RIGHT_SOFT).waitScreen("main screen");
        choose("Interest rates");
        press(FIRE).waitScreen("info screen");
        waitText("6.75%");
        waitRecords("rates", 1);
        // Refresh (22) shows what the server says now
        bank.catalog.rates.put("Fixed deposit, 1 year", "7.10%");
        press(LEFT_SOFT);
        waitText("7.10%");
    }

    @Test
    public void serviceAddedUpgradedAndRemoved() throws Exception {
        choose("More services");
        press(FIRE).waitScreen("cat-allservicelist screen");
        waitText("Forex rates");
        choose("Forex rates");
        press(LEFT_SOFT, LEFT_SOFT); // Options, Add
        waitText("successfully added");
        press(RIGHT_SOFT).waitScreen("cat-allservicelist screen");
        assertEquals(1, bank.catalog.services.get("fxrates").added);
        assertEquals(1, screens());

        press(RIGHT_SOFT).waitScreen("main screen"); // Back
        choose("Forex rates");
        press(FIRE).waitScreen("fxrates screen");
        waitText("83.10 / 83.90");

        // a new version: Upgrade replaces the home entry in place and the service's content
        bank.catalog.publish("fxrates");
        press(LEFT_SOFT, LEFT_SOFT); // Options, Upgrade
        waitText("updated with latest version");
        press(RIGHT_SOFT).waitScreen("main screen");
        assertEquals(2, bank.catalog.services.get("fxrates").added);
        assertTrue(phone.text(), phone.text().contains("Version 2"));
        choose("Forex rates");
        press(FIRE).waitScreen("fxrates screen");
        waitText("Version 2");

        press(LEFT_SOFT, DOWN, LEFT_SOFT); // Options, Remove
        waitText("Forex rates has been removed successfully.");
        press(RIGHT_SOFT).waitScreen("main screen");
        assertFalse(phone.text(), phone.text().contains("Forex rates"));
        assertEquals(0, screens());
        assertEquals(0, bank.catalog.services.get("fxrates").added);
    }

    @Test
    public void gprsTestWorksWhenTheBankAnswersAndFailsWhenUnreachable() throws Exception {
        choose("Connection test");
        press(FIRE).waitScreen("gprs test screen");
        press(LEFT_SOFT, LEFT_SOFT); // Options, GPRS test: HTTP to the bank's /GprsTest
        waitText("GPRS is working.");
        assertEquals(1, bank.gprsTests);
        assertTrue(phone.recordStores().contains("gprs_rec_store"));
        press(RIGHT_SOFT).waitScreen("main screen"); // the screen after success

        choose("Connection test");
        press(FIRE).waitScreen("gprs test screen");
        press(LEFT_SOFT, DOWN, LEFT_SOFT); // Options, Socket test: the bank's host has no socket here
        waitText("GPRS is not working.");
        press(RIGHT_SOFT).waitScreen("gprs test screen");
    }

    @Test
    public void displayProfileIsAcknowledgedOnce() throws Exception {
        choose("Interest rates");
        press(FIRE).waitScreen("info screen");
        waitText("6.75%");
        assertEquals(1, bank.displayProfiles.size());
        assertEquals(7, bank.displayProfiles.get(0).getList(0).size()); // [true, widths of the 6 fonts]
        assertTrue(phone.recordStores().contains("display_profile"));

        phone.restart().waitScreen("main screen");
        int requests = bank.log.size();
        choose("Interest rates");
        press(FIRE).waitScreen("info screen");
        press(LEFT_SOFT); // Refresh: a request again
        for (int i = 0; i < 500 && bank.log.size() == requests; i++) {
            Thread.sleep(20);
        }
        assertEquals(requests + 1, bank.log.size());
        assertEquals(1, bank.displayProfiles.size());
    }

    /**
     * Presses the keys once no other thread paints: a screen reached from a background thread is
     * still drawn by that thread, holding the display while the event thread is needed to flush.
     */
    private Phone press(int... keys) {
        Object display = phone.call(null, "unnamed.GameDisplay", "getInstance");
        for (int i = 0; i < 3; i++) {
            synchronized (display) {
                display.notifyAll();
            }
            phone.sync();
        }
        return phone.press(keys);
    }

    /** Moves the focused list to the entry with this text. */
    private void choose(String entry) {
        Object list = phone.call(phone.screen(), "getFocusedWidget");
        for (int i = 0; i < 20 && !entry.equals(selected(list)); i++) {
            press(i < 10 ? DOWN : UP);
        }
        assertEquals(phone.text(), entry, selected(list));
    }

    private String selected(Object list) {
        int index = (Integer) phone.get(list, "selectedIndex");
        String[] texts = (String[]) phone.get(list, "itemTexts");
        return index < 0 || texts == null ? null : texts[index];
    }

    /** Service screens in the "screen" store. */
    private int screens() {
        int n = 0;
        for (byte[] r : phone.records("screen")) {
            n += r == null ? 0 : 1;
        }
        return n;
    }

    private void waitText(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !phone.text().contains(text); i++) {
            Thread.sleep(20);
        }
        assertTrue(phone.text(), phone.text().contains(text));
    }

    private void waitRecords(String store, int records) throws InterruptedException {
        for (int i = 0; i < 500 && !(phone.recordStores().contains(store) && phone.records(store).size() >= records); i++) {
            Thread.sleep(20);
        }
        assertEquals(records, phone.records(store).size());
    }
}
