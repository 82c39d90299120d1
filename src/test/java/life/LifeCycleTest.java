package life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Phone;
import stubs.bank.Customer;

/** J6-J11: the device life-cycle from the app's home, by keys, against the bank stand-in. */
public class LifeCycleTest {

    private static final String NEW_PIN = "2468";

    private Device d;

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
        int login = d.bank.log.indexOf("activate 1/2 key=1 -> 0");
        assertEquals(d.bank.log.toString(), "sync.device 4/1 key=2 -> 0", d.bank.log.get(login + 1));
    }

    @Test
    public void wrongPinGivesTheServersErrorRightPinOpensASession() throws Exception {
        d = Device.registered();
        d.logIn(NEW_PIN);
        assertTrue(d.at("Message Screen").text().contains("The PIN you entered is not correct."));
        d.soft("Ok");
        d.at("login screen").type(Device.PIN);
        d.soft("Login");
        d.at("main screen");
        assertTrue(d.loggedIn());
    }

    @Test
    public void changePinRefusesAMismatchAndTheNextLoginNeedsTheNewPin() throws Exception {
        d = Device.registered();
        d.account("Change PIN").waitScreen("change pin screen");
        d.p.type(Device.PIN).press(Phone.DOWN).type(NEW_PIN).press(Phone.DOWN).type("2469");
        d.soft("Submit");
        assertTrue(d.at("Message Screen").text().contains("PIN does not match"));
        d.soft("Ok");
        d.at("change pin screen").type(NEW_PIN);
        d.soft("Submit");
        d.at("result screen");
        d.p.restart().waitScreen("main screen");
        d.settle();
        d.logIn(Device.PIN);
        d.at("Message Screen");
        d.soft("Ok");
        d.at("login screen").type(NEW_PIN);
        d.soft("Login");
        d.at("main screen");
        assertTrue(d.loggedIn());
    }

    @Test
    public void unlockAfterTheLockSetsANewPin() throws Exception {
        d = Device.registered();
        d.logIn(NEW_PIN);
        for (int i = 1; i < 3; i++) {
            d.at("Message Screen");
            d.soft("Ok");
            d.at("login screen").type(NEW_PIN);
            d.soft("Login");
        }
        assertTrue(d.at("Message Screen").text().contains("Your application is locked."));
        d.soft("Ok");
        d.at("unlock screen");
        assertEquals(1, d.status());
        d.p.type(Device.ULC).press(Phone.DOWN).type(NEW_PIN).press(Phone.DOWN).type(NEW_PIN);
        d.soft("Submit");
        d.at("result screen");
        d.p.restart().waitScreen("main screen");
        d.settle();
        d.logIn(NEW_PIN);
        d.at("main screen");
        assertTrue(d.loggedIn());
    }

    @Test
    public void deregisterWipesTheStores() throws Exception {
        d = Device.registered();
        d.account("Deregister").waitScreen("deregister screen");
        d.p.type(Device.PIN);
        d.soft("Deregister");
        assertTrue(d.at("terminate successful screen").text().contains("has been deregistered"));
        assertFalse(d.bank.customer("asha").active());
        assertEquals(0, d.status());
        assertFalse(d.p.recordStores().toString(), d.p.recordStores().contains("device_info"));
        assertFalse(d.p.recordStores().contains("inst_obj"));
    }

    @Test
    public void idleTimeoutDropsTheSessionAndAsksForThePin() throws Exception {
        d = Device.registered();
        d.logIn(Device.PIN);
        d.at("main screen");
        d.choose("My account").waitScreen("account menu screen");
        d.p.appClass("unnamed.AppConfig").getField("timerPeriod").setLong(null, 300L);
        d.p.press(Phone.DOWN);       // a key starts the idle timer again
        assertTrue(d.at("login screen").text().contains("Enter your login PIN."));
        assertFalse(d.loggedIn());
        d.p.appClass("unnamed.AppConfig").getField("timerPeriod").setLong(null, 180000L);
        d.p.type(Device.PIN);
        d.soft("Login");
        d.at("account menu screen");  // back where the time-out struck
        assertTrue(d.loggedIn());
    }
}
