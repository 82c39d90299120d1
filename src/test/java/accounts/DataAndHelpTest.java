package accounts;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J18: the data screen built from the chosen account (517) and the help screens (520 list, 521 detail). */
public class DataAndHelpTest extends LoggedIn {

    @Test
    public void accountDetailsShowTheAccountsData() throws Exception {
        accounts(MY_ACCOUNTS);
        // FIRE picks the first card, Savings Account, which is the one whose details are checked.
        phone.at("card list screen").press(Phone.FIRE);
        String details = phone.at("account details screen").text();
        assertTrue(details, details.contains("Account number\nXXXX1234\nBalance (paise)\n2534075"));
    }

    @Test
    public void helpShowsTopicText() throws Exception {
        accounts(HELP);
        // DOWN then FIRE opens the second help topic.
        phone.at("help list screen").press(Phone.DOWN, Phone.FIRE);
        String detail = phone.at("help detail screen").text();
        assertTrue(detail, detail.contains("Choose a bill, check its details"));
        assertTrue(detail, detail.contains("Pending payments"));
    }
}
