package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import stubs.bank.Bank;
import stubs.bank.BankServer;

/**
 * The bank stand-in and a phone at home; register() makes the stand-in's customer asha a registered,
 * activated and logged-in user through the screens, as a user does (J6).
 */
public final class Device {

    public static final String PIN = "1357", OTAC = "12345678", ULC = "87654321", MOBILE = "9800000001";

    public final Bank bank;
    public final Phone p;

    /** Starts the bank stand-in and the app on a fresh phone, at home. */
    public Device() throws Exception {
        // Set before the Phone starts, so the app's first requests already reach this bank.
        Phone.proxyTo(BankServer.start(0));
        bank = BankServer.bank();
        p = new Phone().start().at("main screen");
    }

    public void stop() {
        p.stop();
        BankServer.stop();
    }

    /** J6 from home: My account, Register, registration form, create PIN; until the first sync is done (session open). */
    public Device register() {
        account("Register").waitScreen("pre-activationscreen");
        p.choose("Register").waitScreen("registration");
        // type() opens the field's editor; DOWN moves to the next field.
        p.type(MOBILE).press(Phone.DOWN).type(OTAC);
        p.soft("Next").waitScreen("create pin screen");
        p.type(PIN).press(Phone.DOWN).type(PIN);
        p.soft("Submit");
        // Waits up to 1000 × 20 ms = 20 s for three things together: status 2, no ServiceSession
        // instance, and a " 4/1 " line in the bank log.
        for (int i = 0; i < 1000 && !(status() == 2 && p.getStatic("unnamed.ServiceSession", "instance") == null
                && bank.log.toString().contains(" 4/1 ")); i++) {
            pause(20);
        }
        assertEquals(2, status());
        return this;
    }

    /** Registered and activated, then started again: at home with no session. */
    public static Device registered() throws Exception {
        Device d = new Device().register();
        // restart() clears all static state, so no session is left, while RMS keeps the
        // registration.
        d.p.restart().at("main screen");
        return d;
    }

    /** Home, My account, then the entry with that text. */
    public Phone account(String entry) {
        p.choose("My account").waitScreen("account menu screen");
        return p.choose(entry);
    }

    /** From home: My account, Log in, then the PIN on the login screen the app opens. */
    public Phone logIn(String pin) {
        account("Log in").waitScreen("login screen");
        p.type(pin);
        return p.soft("Login");
    }

    public int status() {
        // The call is reflective and returns the boxed result.
        return (Integer) p.call(null, "unnamed.DeviceInfoStore", "getStatus");
    }

    public boolean loggedIn() {
        return (Boolean) p.call(p.call(null, "unnamed.Transport", "getInstance"), "usesServerKey");
    }

    /** Waits (10 s) for this line in the bank's request log. */
    public void waitLog(String entry) {
        // 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && !bank.log.contains(entry); i++) {
            pause(20);
        }
        assertTrue(bank.log.toString(), bank.log.contains(entry));
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unchecked, so callers need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
    }
}
