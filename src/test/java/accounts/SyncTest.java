package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: Refresh accounts (101, 200 service 10 then 4) stores what the bank added and shows the summary. */
public class SyncTest extends LoggedIn {

    @Test
    public void refreshFillsInstrumentStoresAndShowsSummary() throws Exception {
        // The first sync stored four instruments.
        assertEquals(4, phone.records("inst_obj").size());
        bank.addInstrument(bank.customer("asha"), "bank", "Current Account", "XXXX5678", 1000000);
        accounts(REFRESH);
        phone.at("show sync summary");
        String rows = data(1, "rows");
        assertTrue(rows, rows.contains("[Bank Account, 15501070], [1, 15501070]"));
        assertEquals(5, phone.records("inst_obj").size());
        // Both stores gain the account the bank added.
        assertEquals(5, phone.records("instrument list").size());
    }
}
