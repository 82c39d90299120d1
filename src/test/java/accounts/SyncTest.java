package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J12 sync. */
public class SyncTest extends LoggedIn {

    @Test
    public void refreshFillsInstrumentStoresAndShowsSummary() throws Exception {
        System.out.println("AFTER ACTIVATION: " + phone.text());
        bank.addInstrument(bank.customer("asha"), "bank", "Current Account", "XXXX5678", 1000000);
        accounts(REFRESH);
        phone.waitScreen("show sync summary");
        System.out.println("SUMMARY: " + phone.text());
        assertEquals(5, phone.records("inst_obj").size());
    }
}
