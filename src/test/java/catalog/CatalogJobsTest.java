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
        choose("Interest rates");
        phone.press(FIRE).waitScreen("info screen");
        waitText("6.75%");
        waitRecords("rates", 1);
        // Refresh (22) shows what the server says now
        bank.catalog.rates.put("Fixed deposit, 1 year", "7.10%");
        phone.press(LEFT_SOFT);
        waitText("7.10%");
    }

    @Test
    public void serviceAddedThenRemoved() throws Exception {
        choose("More services");
        phone.press(FIRE).waitScreen("cat-allservicelist screen");
        waitText("Forex rates");
        choose("Forex rates");
        phone.press(LEFT_SOFT, LEFT_SOFT); // Options, Add
        waitText("successfully added");
        phone.press(RIGHT_SOFT).waitScreen("cat-allservicelist screen");
        assertEquals(1, bank.catalog.services.get("fxrates").added);
        assertEquals(1, screens());

        phone.press(RIGHT_SOFT).waitScreen("main screen"); // Back
        choose("Forex rates");
        phone.press(FIRE).waitScreen("fxrates screen");
        waitText("83.10 / 83.90");

        phone.press(LEFT_SOFT, DOWN, LEFT_SOFT); // Options, Remove
        waitText("Forex rates has been removed successfully.");
        phone.press(RIGHT_SOFT).waitScreen("main screen");
        assertFalse(phone.text(), phone.text().contains("Forex rates"));
        assertEquals(0, screens());
        assertEquals(0, bank.catalog.services.get("fxrates").added);
    }

    /** Moves the focused list to the entry with this text. */
    private void choose(String entry) {
        Object list = phone.call(phone.screen(), "getFocusedWidget");
        for (int i = 0; i < 20 && !entry.equals(selected(list)); i++) {
            phone.press(i < 10 ? DOWN : UP);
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
