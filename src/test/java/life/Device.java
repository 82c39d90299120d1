package life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import harness.Phone;
import stubs.bank.Bank;
import stubs.bank.BankServer;

/** Steps the life-cycle tests share: the stand-in, keys on lists and forms, registration from home. */
final class Device {

    static final String PIN = "1357", OTAC = "12345678", ULC = "87654321", MOBILE = "9800000001";

    final Bank bank;
    final Phone p;

    /** Starts the bank stand-in and the app on a fresh phone, at home. */
    Device() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        bank = BankServer.bank();
        p = new Phone().start().waitScreen("main screen");
        settle();
    }

    void stop() {
        p.stop();
        BankServer.stop();
    }

    /** J6 from home: My account, Register, registration form, create PIN; until the first sync is done. */
    Device register() {
        account("Register").waitScreen("pre-activationscreen");
        choose("Register").waitScreen("registration");
        p.type(MOBILE).press(Phone.DOWN).type(OTAC);
        soft("Next").waitScreen("create pin screen");
        p.type(PIN).press(Phone.DOWN).type(PIN);
        soft("Submit");
        for (int i = 0; i < 1000 && !(status() == 2 && p.getStatic("unnamed.ServiceSession", "instance") == null
                && bank.log.toString().contains("sync.device")); i++) {
            pause(20);
        }
        assertEquals(2, status());
        return this;
    }

    /** Registered and activated, then started again: at home with no session. */
    static Device registered() throws Exception {
        Device d = new Device().register();
        d.p.restart().waitScreen("main screen");
        d.settle();
        return d;
    }

    /** Home, My account, then the entry with that text. */
    Phone account(String entry) {
        choose("My account").waitScreen("account menu screen");
        return choose(entry);
    }

    /** From home: My account, Log in, then the PIN on the login screen the app opens. */
    Phone logIn(String pin) {
        account("Log in").waitScreen("login screen");
        p.type(pin);
        return soft("Login");
    }

    /** Moves the focused list to the entry with this text and presses FIRE. */
    Phone choose(String entry) {
        Object list = p.call(p.screen(), "getFocusedWidget");
        int target = Arrays.asList((String[]) p.get(list, "itemTexts")).indexOf(entry);
        assertTrue(entry + " not in " + p.text(), target >= 0);
        for (int i = 0; i < 20 && (Integer) p.get(list, "selectedIndex") != target; i++) {
            p.press((Integer) p.get(list, "selectedIndex") < target ? Phone.DOWN : Phone.UP);
        }
        assertEquals(target, p.get(list, "selectedIndex"));
        return p.press(Phone.FIRE);
    }

    /** Chooses the soft key with that label (two keys: left is the first, right the last). */
    Phone soft(String label) {
        List<?> labels = (List<?>) p.get(p.screen(), "softKeys.labels");
        int i = labels.indexOf(label);
        assertTrue(label + " not in " + labels, i >= 0 && labels.size() <= 2);
        return p.press(i == labels.size() - 1 ? Phone.RIGHT_SOFT : Phone.LEFT_SOFT);
    }

    /** Waits for a screen reached from a background thread and for that thread's painting. */
    Phone at(String screen) {
        p.waitScreen(screen);
        settle();
        return p;
    }

    /** Waits until no other thread paints (it holds the canvas while it flushes). */
    void settle() {
        Object display = p.call(null, "unnamed.GameDisplay", "getInstance");
        for (int i = 0; i < 3; i++) {
            synchronized (display) {
                display.notifyAll();
            }
            p.sync();
        }
    }

    int status() {
        return (Integer) p.call(null, "unnamed.DeviceInfoStore", "getStatus");
    }

    boolean loggedIn() {
        return (Boolean) p.call(p.call(null, "unnamed.ServiceTask2", "getInstance"), "isAsync");
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
