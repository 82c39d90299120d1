package accounts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J13: the lists built from the synced instruments (101 CreateList, 525 request-tracker labels). */
public class ListsTest extends LoggedIn {

    @Test
    public void listsShowSyncedAccounts() throws Exception {
        accounts(MY_ACCOUNTS);
        String list = phone.at("card list screen").text();
        assertTrue(list, list.contains("Savings Account\nPlatinum Card\nXXXX1234\nXXXX9876"));
        // Bills are not part of the card list.
        assertFalse(list, list.contains("City Power"));
        phone.soft("Back");
        // With MY_ACCOUNTS still selected, five DOWNs reach REQUESTS.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String types = phone.at("request tracker").text();
        assertTrue(types, types.contains("Bank Account\nCredit Card\n"));
        // Only instrument types the user holds are offered.
        assertFalse(types, types.contains("Loan Account"));
    }
}
