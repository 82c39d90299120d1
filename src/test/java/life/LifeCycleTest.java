package life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import harness.Device;
import harness.Phone;
import stubs.bank.Customer;

/** J6-J11: the device life-cycle from the app's home, by keys, against the bank stand-in. */
public class LifeCycleTest {

    /**
     * Used first as a wrong login PIN, then as the PIN set by Change PIN or by the unlock.
     */
    private static final String NEW_PIN = "2468";

    private Device d;

    /**
     * d stays null when Device.registered() failed, so there is no device to stop.
     */
    @After
    public void tearDown() {
        if (d != null) {
            d.stop();
        }
    }

    @Test
    public void registerAndActivateStoresTheUserIdAndLogsIn() throws Exception {
        d = Device.registered();
        Customer asha = d.bank.customer("asha");
        assertTrue(asha.userId > 0);
        // read back from device_info by the new start
        assertEquals(asha.userId, d.p.getStatic("unnamed.AppConfig", "userId"));
        assertEquals(2, d.status());
        // The entry right after the activation's login must be the device sync; the whole log is
        // the failure message.
        int login = d.bank.log.indexOf("activate 1/2 key=1 -> 0");
        assertEquals(d.bank.log.toString(), "sync.device 4/1 key=2 -> 0", d.bank.log.get(login + 1));
    }

    @Test
    public void wrongPinGivesTheServersErrorRightPinOpensASession() throws Exception {
        d = Device.registered();
        d.logIn(NEW_PIN);
        assertTrue(d.p.at("Message Screen").text().contains("The PIN you entered is not correct."));
        assertFalse(d.p.text(), d.p.text().contains("Retry"));                // severity 1: no retry
        d.p.soft("Ok");
        d.p.at("login screen").type(Device.PIN);
        d.p.soft("Login");
        d.p.at("main screen");
        assertTrue(d.loggedIn());
    }

    @Test
    public void changePinRefusesAMismatchAndTheNextLoginNeedsTheNewPin() throws Exception {
        d = Device.registered();
        d.account("Change PIN").waitScreen("change pin screen");
        // The fields are current PIN, new PIN and confirmation; "2469" differs from NEW_PIN so the
        // two new PINs do not match.
        d.p.type(Device.PIN).press(Phone.DOWN).type(NEW_PIN).press(Phone.DOWN).type("2469");
        d.p.soft("Submit");
        assertTrue(d.p.at("Message Screen").text().contains("PIN does not match"));
        d.p.soft("Ok");
        d.p.at("change pin screen").type(NEW_PIN);
        d.p.soft("Submit");
        d.p.at("result screen");
        // After the restart the old PIN is refused and only NEW_PIN opens a session.
        d.p.restart().at("main screen");
        d.logIn(Device.PIN);
        d.p.at("Message Screen");
        d.p.soft("Ok");
        d.p.at("login screen").type(NEW_PIN);
        d.p.soft("Login");
        d.p.at("main screen");
        assertTrue(d.loggedIn());
    }

    @Test
    public void unlockAfterTheLockSetsANewPin() throws Exception {
        d = Device.registered();
        d.logIn(NEW_PIN);
        // Two more wrong logins after the one above make three, and the third brings the lock
        // message.
        for (int i = 1; i < 3; i++) {
            d.p.at("Message Screen");
            d.p.soft("Ok");
            d.p.at("login screen").type(NEW_PIN);
            d.p.soft("Login");
        }
        assertTrue(d.p.at("Message Screen").text().contains("Your application is locked."));
        d.p.soft("Ok");
        d.p.at("unlock screen");
        // Status is 1 while locked, against 2 when registered and 0 after deregistering.
        assertEquals(1, d.status());
        d.p.type(Device.ULC).press(Phone.DOWN).type(NEW_PIN).press(Phone.DOWN).type(NEW_PIN);
        d.p.soft("Submit");
        d.p.at("result screen");
        d.p.restart().at("main screen");
        d.logIn(NEW_PIN);
        d.p.at("main screen");
        assertTrue(d.loggedIn());
    }

    /** The unlock's second step (5/2) is held up and cancelled: the unlock submitted again ends, and the new PIN logs in. */
    @Test
    public void unlockSubmittedAgainAfterItsSecondStepIsCancelled() throws Exception {
        d = Device.registered();
        d.logIn(NEW_PIN);
        for (int i = 1; i < 3; i++) {
            d.p.at("Message Screen").soft("Ok");
            d.p.at("login screen").type(NEW_PIN);
            d.p.soft("Login");
        }
        d.p.at("Message Screen").soft("Ok");
        // Released after Cancel so the thread below lets go of the bank; it waits at most 20
        // seconds.
        CountDownLatch cancelled = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (d.bank) {                                      // the server holds the request after 5/1
                try {
                    // wait(1) gives up the bank's monitor while polling, so the bank can still
                    // handle and log 5/1; once it is logged the monitor is kept until the latch is
                    // released.
                    while (!d.bank.log.toString().contains(" 5/1 ")) {
                        d.bank.wait(1);
                    }
                    cancelled.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        d.p.at("unlock screen").type(Device.ULC).press(Phone.DOWN).type(NEW_PIN).press(Phone.DOWN).type(NEW_PIN);
        d.p.soft("Submit");
        d.waitLog("unlock 5/1 key=1 -> 0");
        d.p.at("progressbar screen").press(Phone.RIGHT_SOFT);        // Cancel
        cancelled.countDown();
        d.p.at("unlock screen").soft("Submit");
        d.p.at("result screen");
        d.p.restart().at("login screen").type(NEW_PIN);             // the login sends the second step again
        d.p.soft("Login");
        d.p.at("result screen");
        assertTrue(d.loggedIn());
    }

    @Test
    public void deregisterWipesTheStores() throws Exception {
        d = Device.registered();
        d.account("Deregister").waitScreen("deregister screen");
        d.p.type(Device.PIN);
        d.p.soft("Deregister");
        assertTrue(d.p.at("terminate successful screen").text().contains("has been deregistered"));
        assertFalse(d.bank.customer("asha").active());
        assertEquals(0, d.status());
        assertFalse(d.p.recordStores().toString(), d.p.recordStores().contains("device_info"));
        assertFalse(d.p.recordStores().contains("inst_obj"));
    }

    @Test
    public void idleTimeoutDropsTheSessionAndAsksForThePin() throws Exception {
        d = Device.registered();
        d.logIn(Device.PIN);
        d.p.at("main screen");
        d.p.choose("My account").waitScreen("account menu screen");
        // A 300 ms idle period makes the time-out strike at the next key press.
        d.p.appClass("unnamed.AppConfig").getField("timerPeriod").setLong(null, 300L);
        d.p.press(Phone.DOWN);       // a key starts the idle timer again
        assertTrue(d.p.at("login screen").text().contains("Enter your login PIN."));
        assertFalse(d.loggedIn());
        // Restored before the re-login so the time-out does not strike again while typing the PIN.
        d.p.appClass("unnamed.AppConfig").getField("timerPeriod").setLong(null, 180000L);
        d.p.type(Device.PIN);
        d.p.soft("Login");
        d.p.at("account menu screen");  // back where the time-out struck
        assertTrue(d.loggedIn());
    }
}
