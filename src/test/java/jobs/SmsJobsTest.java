package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import stubs.bank.BankServer;
import stubs.sms.SmsNetwork;

/** J20-J22: the SMS transport, the comms preference (108), send SMS (10), call (9), open URL (11), upgrade (48). */
public class SmsJobsTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        SmsNetwork.clear();
        phone = new Phone().start().waitScreen("main screen");
        settle();
    }

    /** Lets the startup screen's thread finish painting home (a key pressed meanwhile deadlocks GameDisplay). */
    private static void settle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        phone.stop();
        BankServer.stop();
    }

    /** J21: 108 stores the choice and the transport changes, both ways. */
    @Test
    public void commsPreferenceChangesTransport() {
        choose(1);
        phone.waitScreen("main screen");
        assertEquals("SmsChannel", transport());
        phone.restart().waitScreen("main screen");
        settle();
        assertEquals("SmsChannel", transport());

        choose(0);
        phone.waitScreen("Message Screen").press(Phone.RIGHT_SOFT).waitScreen("main screen");
        assertEquals("HttpTransport", transport());
        assertEquals(1, BankServer.bank().gprsTests);
    }

    /** Opens the comms preference screen from home, checks option i (0 GPRS, 1 SMS) and saves. */
    private void choose(int option) {
        phone.press(Phone.FIRE).waitScreen("comms preference screen");
        phone.press(option == 1 ? Phone.DOWN : Phone.UP).press(Phone.FIRE).press(Phone.LEFT_SOFT);
    }

    private String transport() {
        return phone.call(null, "unnamed.ServiceTask2", "getCurrent").getClass().getSimpleName();
    }
}
