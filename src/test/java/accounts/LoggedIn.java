package accounts;

import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;

import harness.Phone;
import stubs.bank.Bank;
import stubs.bank.BankServer;

/**
 * Shared setup of the accounts tests: the bank stand-in and a phone whose user asha is registered,
 * activated and logged in (through the actions, as HttpTransportTest does), with the first sync
 * done and the home screen shown. Helpers open the Accounts menu from home by keys.
 */
public abstract class LoggedIn {

    /** Entries of the Accounts menu (accounts_accounts.cnt), in order. */
    static final int REFRESH = 0, MY_ACCOUNTS = 1, BILLS = 2, CHEQUE_BOOK = 3, STATEMENT = 4, PAYEES = 5,
            REQUESTS = 6, RECEIPTS = 7, TOP_UP = 8, HELP = 9;

    Phone phone;
    Bank bank;

    @Before
    public void logIn() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        bank = BankServer.bank();
        phone = new Phone().start().waitScreen("main screen");
        run(524, table("IdentificationCode", "12345678", "Server Action Name", "register",
                "PostRegParamsServiceID", "1", "PostRegParamsServerActionName", "activate",
                "PostRegParamsNextActionID", "3", "Screen Id", "main screen", "Content Type", "main", "Content Id", "main"),
                new Hashtable());
        waitLog("register 0/1 key=3 -> 0");
        phone.waitScreen("main screen");
        run(200, table("Service Id", "1", "Server Action Name", "activate", "OTAC", "12345678", "USER_ALIAS", "asha"),
                table("PIN", "1357"));
        at("show sync summary");
    }

    /**
     * Waits for the screen and for the painting of the thread that opened it: a screen opened by a
     * background task is named before it is painted, and a key pressed while that task paints
     * (Screen.paint holds the GameDisplay lock and flushGraphics waits for the event thread) would
     * block the event thread.
     */
    Phone at(String screen) throws InterruptedException {
        phone.waitScreen(screen);
        Object display = phone.call(null, "unnamed.GameDisplay", "getInstance");
        for (int i = 0; i < 3; i++) {
            synchronized (display) {
                display.notifyAll();
            }
            phone.sync();
        }
        return phone;
    }

    @After
    public void tearDown() {
        phone.stop();
        BankServer.stop();
    }

    /** From home (or the sync summary): Accounts, then the menu entry. */
    Phone accounts(int entry) throws InterruptedException {
        if (!"main screen".equals(phone.screenName())) {
            soft("OK").waitScreen("main screen");
        }
        String[] home = (String[]) phone.get(((Object[]) phone.get(phone.screen(), "widgets"))[1], "itemTexts");
        for (int i = 0; !"Accounts".equals(home[i]); i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        at("accounts screen");
        for (int i = 0; i < entry; i++) {
            phone.press(Phone.DOWN);
        }
        return phone.press(Phone.FIRE);
    }

    /** Chooses the soft key with that label: right key for the last one, else the left key (through the Options popup when there are more than two). */
    Phone soft(String label) {
        java.util.List<?> labels = (java.util.List<?>) phone.get(phone.screen(), "softKeys.labels");
        int i = labels.indexOf(label);
        assertTrue(label + " not in " + labels, i >= 0);
        if (i == labels.size() - 1) {
            return phone.press(Phone.RIGHT_SOFT);
        }
        if (labels.size() == 2) {
            return phone.press(Phone.LEFT_SOFT);
        }
        phone.press(Phone.LEFT_SOFT);
        for (int k = 0; k < i; k++) {
            phone.press(Phone.DOWN);
        }
        return phone.press(Phone.FIRE);
    }

    /** The rows of the shown ScrollableTable or list widget's data, as text (deeper than Phone.text() goes). */
    String data(int widget, String field) {
        return String.valueOf(phone.get(((Object[]) phone.get(phone.screen(), "widgets"))[widget], field));
    }

    /** The balance (paise) the bank keeps for asha's instrument of that name. */
    long balance(String name) {
        for (unnamed.DataList inst : bank.customer("asha").instruments) {
            if (inst.getString(3).equals(name)) {
                return Long.parseLong((String) ((Hashtable) inst.getObject(15)).get("Amount"));
            }
        }
        return -1;
    }

    /** The records a store holds now (Phone.records lists deleted ids as null). */
    int count(String store) {
        int n = 0;
        for (byte[] r : phone.records(store)) {
            if (r != null) {
                n++;
            }
        }
        return n;
    }

    void run(int action, Hashtable attrs, Hashtable inputs) {
        Object handler = phone.call(null, "unnamed.ActionFactory", "create", action);
        phone.call(handler, "onAttributes", attrs, inputs);
    }

    static Hashtable table(String... pairs) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put(pairs[i], pairs[i + 1]);
        }
        return t;
    }

    void waitLog(String entry) throws InterruptedException {
        for (int i = 0; i < 500 && !bank.log.contains(entry); i++) {
            Thread.sleep(20);
        }
        assertTrue(bank.log.toString(), bank.log.contains(entry));
    }
}
