package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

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

    /** J20: with SMS chosen, registration, activation, a login and a server action all go by SMS. */
    @Test
    public void loginAndServiceRequestOverSms() {
        choose(1);
        phone.waitScreen("main screen");
        phone.run(524, Phone.table("IdentificationCode", "12345678", "Service Id", "524", "SequenceNo", "1",
                "PostRegParamsNextActionID", "3", "PostRegParamsServiceID", "1", "PostRegParamsServerActionName", "activate",
                "Screen Id", "main screen", "Content Type", "main", "Content Id", "main"), Phone.table());
        waitLog("sms 524/1 key=3 -> 0");
        phone.run(200, Phone.table("Service Id", "1", "USER_ALIAS", "asha", "OTAC", "12345678"), Phone.table("PIN", "2468"));
        waitLog("sms 1/2 key=1 -> 0");
        quiet();

        phone.restart().waitScreen("main screen");
        settle();
        phone.run(200, Phone.table("Service Id", "2", "Screen Id", "main screen", "Content Type", "main", "Content Id", "main"),
                Phone.table("PIN", "2468"));
        waitLog("sms 2/1 key=1 -> 0");
        BankServer.bank().busyFor(1); // severity 3: SmsChannel sends it again by itself
        phone.run(200, Phone.table("Service Id", "1001", "Server Action Name", "callback", "IncludeInputs", "Comment", "Screen Id", "main screen"),
                Phone.table("Comment", "Please call me"));
        waitLog("sms 1001/1 key=2 -> 0");
        assertEquals("Please call me", BankServer.bank().serviceRequests.get(0).get("Comment"));
    }

    /** Waits until the bank stand-in has logged this request line. */
    private static void waitLog(String line) {
        long end = System.currentTimeMillis() + Phone.timeoutMillis;
        while (!BankServer.bank().log.contains(line)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(line + " not in " + BankServer.bank().log);
            }
            settle();
        }
    }

    /** Waits until the bank stand-in has had no request for a second (the sync after activation is over). */
    private static void quiet() {
        int seen = -1;
        while (seen != BankServer.bank().log.size()) {
            seen = BankServer.bank().log.size();
            settle();
            settle();
        }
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

    /** J22: 10 delivers its text to the SMS network; 9, 11 and 48 make the platform requests. */
    @Test
    public void sendSmsCallOpenUrlAndUpgrade() {
        phone.run(10, Phone.table("SMS_NUMBER", "+447700900123", "SMS_TEXT", "Block my card"), Phone.table());
        phone.waitScreen("Message Screen");
        assertEquals("[+919800000001 -> +447700900123: Block my card]", SmsNetwork.sent().toString());
        phone.press(Phone.RIGHT_SOFT).waitScreen("main screen");

        Phone.platformRequests.clear();
        phone.run(9, Phone.table("PHONE_NUMBER", "18002586161"), Phone.table());
        phone.run(11, Phone.table("URL", "http://offers.bank.example/loans"), Phone.table());
        phone.run(48, Phone.table(), Phone.table("mobileNo", "9800000001"));
        assertEquals(Arrays.asList("tel:18002586161", "http://offers.bank.example/loans",
                phone.getStatic("unnamed.AppConfig", "udlUrl") + "?appId=owmidlet&appVersion=1.0.0&mobileNumber=9800000001"),
                Phone.platformRequests);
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
