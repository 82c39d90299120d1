package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import stubs.bank.Bank;
import stubs.bank.BankServer;

/** Server requests through the app's actions and its HttpTransport, against the bank stand-in. */
public class HttpTransportTest {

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
    public void loginGivesSessionKeyAndNextRequestGoesUnderIt() throws Exception {
        activate("1357");
        List<String> log = bank.log;
        int login = log.indexOf("activate 1/2 key=1 -> 0");
        assertTrue(log.toString(), login > 0);
        assertEquals("sync.device 4/1 key=2 -> 0", log.get(login + 1));
        // the accounts came through under the session key
        waitFor("inst_obj", 4);
    }

    @Test
    public void severityThreeStatusIsRetried() throws Exception {
        bank.busyFor(1);
        run(21, table("Content Type", "main", "Content Id", "main", "Screen Id", "main screen"), new Hashtable());
        waitLog("GetContentAction.1 0/1 key=0 -> 0");
        assertEquals("[GetContentAction.1 0/1 key=0 -> 11013, GetContentAction.1 0/1 key=0 -> 0]", bank.log.toString());
        phone.waitScreen("main screen");
    }

    @Test
    public void severityOneStatusEndsInErrorDialog() throws Exception {
        activate("1357");
        phone.restart().waitScreen("main screen");
        run(200, table("Service Id", "2", "Server Action Name", "login"), table("PIN", "2468"));
        phone.waitScreen("Message Screen");
        assertTrue(phone.text(), phone.text().contains("The PIN you entered is not correct."));
        assertFalse(phone.text(), phone.text().contains("Retry"));
    }

    /** Registers (524) and activates (200, service 1) the stand-in's customer asha with the PIN. */
    private void activate(String pin) throws Exception {
        run(524, table("IdentificationCode", "12345678", "Server Action Name", "register",
                "PostRegParamsServiceID", "1", "PostRegParamsServerActionName", "activate",
                "PostRegParamsNextActionID", "3", "Screen Id", "main screen", "Content Type", "main", "Content Id", "main"),
                new Hashtable());
        waitLog("register 0/1 key=3 -> 0");
        phone.waitScreen("main screen");
        run(200, table("Service Id", "1", "Server Action Name", "activate", "OTAC", "12345678", "USER_ALIAS", "asha"),
                table("PIN", pin));
        waitLog("sync.device 4/1 key=2 -> 0");
    }

    private void run(int action, Hashtable attrs, Hashtable inputs) {
        Object handler = phone.call(null, "unnamed.ActionFactory", "create", action);
        phone.call(handler, "onAttributes", attrs, inputs);
    }

    private static Hashtable table(String... pairs) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put(pairs[i], pairs[i + 1]);
        }
        return t;
    }

    private void waitLog(String entry) throws InterruptedException {
        for (int i = 0; i < 500 && !bank.log.contains(entry); i++) {
            Thread.sleep(20);
        }
        assertTrue(bank.log.toString(), bank.log.contains(entry));
    }

    private void waitFor(String store, int records) throws InterruptedException {
        for (int i = 0; i < 500 && !(phone.recordStores().contains(store) && phone.records(store).size() >= records); i++) {
            Thread.sleep(20);
        }
        assertEquals(records, phone.records(store).size());
    }
}
