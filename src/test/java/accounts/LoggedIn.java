package accounts;

import java.util.Hashtable;

import org.junit.Before;

import harness.AtHome;
import harness.Phone;

/**
 * Shared setup of the accounts tests: the bank stand-in and a phone whose user asha is registered,
 * activated and logged in through the screens (harness.Device), with the first sync done and its
 * summary shown. Helpers open the Accounts menu from home by keys.
 */
public abstract class LoggedIn extends AtHome {

    /** Entries of the Accounts menu (accounts_accounts.cnt), in order. */
    static final int REFRESH = 0, MY_ACCOUNTS = 1, BILLS = 2, CHEQUE_BOOK = 3, STATEMENT = 4, PAYEES = 5,
            REQUESTS = 6, RECEIPTS = 7, TOP_UP = 8, HELP = 9, NEW_REQUEST = 10;

    @Before
    public void logIn() {
        device.register();
        phone.at("show sync summary");
    }

    /** From home (or the sync summary): Accounts, then the menu entry. */
    Phone accounts(int entry) {
        // After setup the phone shows the sync summary, and OK leaves it for home.
        if (!"main screen".equals(phone.screenName())) {
            phone.soft("OK").waitScreen("main screen");
        }
        phone.choose("Accounts").at("accounts screen");
        // The menu has no shortcuts: the number of DOWNs equals the entry index, so the constants
        // must follow menu order.
        for (int i = 0; i < entry; i++) {
            phone.press(Phone.DOWN);
        }
        return phone.press(Phone.FIRE);
    }

    /** The rows of the shown ScrollableTable or list widget's data, as text (deeper than Phone.text() goes). */
    String data(int widget, String field) {
        // widget is an index into the shown screen's widgets array.
        return String.valueOf(phone.get(((Object[]) phone.get(phone.screen(), "widgets"))[widget], field));
    }

    /** The balance (paise) the bank keeps for asha's instrument of that name. */
    long balance(String name) {
        for (unnamed.DataList inst : bank.customer("asha").instruments) {
            if (inst.getString(3).equals(name)) {
                // Field 3 is the instrument name. Field 15 is a table whose "Amount" holds the
                // balance in paise as a string. -1 means no instrument has that name.
                return Long.parseLong((String) ((Hashtable) inst.getObject(15)).get("Amount"));
            }
        }
        return -1;
    }
}
