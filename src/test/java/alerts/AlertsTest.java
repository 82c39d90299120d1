package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import stubs.bank.Bank;
import stubs.bank.BankServer;

/** J24: alerts the bank pushes on a reply (600), saved (32), discarded (31) and listed (34). */
public class AlertsTest {

    private Phone phone;
    private Bank bank;

    @Before
    public void setUp() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        bank = BankServer.bank();
        phone = Home.at(new Phone().start(), "main screen");
        Home.at(Home.open(phone, "Alerts & ads"), "alerts menu screen");
    }

    @After
    public void tearDown() {
        phone.stop();
        BankServer.stop();
    }

    @Test
    public void pushedAlertShowsOverScreenIsSavedAndListed() {
        bank.pushAlert(null, "info", "Low balance", "Your balance is below Rs 1,000.", "2");
        Home.at(phone.press(Phone.LEFT_SOFT), "Alert Screen");
        assertTrue(phone.text(), phone.text().contains("Your balance is below Rs 1,000."));
        // over the screen shown when the reply came (the request's progress bar); the request ends after the alert
        assertEquals("progressbar screen", phone.get(phone.screen(), "parentScreen.name"));

        Home.at(phone.press(Phone.LEFT_SOFT), "alerts menu screen");
        assertEquals(1, phone.records("alert_info").size());

        Home.at(phone.press(Phone.FIRE), "saved alerts screen");
        assertTrue(phone.text(), phone.text().contains("Low balance"));
        Home.at(phone.press(Phone.FIRE), "Alert Screen");
        assertTrue(phone.text(), phone.text().contains("Your balance is below Rs 1,000."));
        Home.at(phone.press(Phone.RIGHT_SOFT), "saved alerts screen");
    }

    @Test
    public void discardedAlertIsNotSaved() {
        bank.pushAlert(null, "info", "Low balance", "Your balance is below Rs 1,000.", "2");
        Home.at(phone.press(Phone.LEFT_SOFT), "Alert Screen");
        Home.at(phone.press(Phone.RIGHT_SOFT), "alerts menu screen");
        assertTrue(phone.recordStores().toString(), !phone.recordStores().toString().contains("alert_"));
        Home.at(phone.press(Phone.FIRE), "saved alerts screen");
        assertTrue(phone.text(), phone.text().contains("No alerts saved."));
    }
}
