package harness;

import org.junit.After;
import org.junit.Before;

import stubs.bank.Bank;

/** Base of the tests that start at home with the bank stand-in: a fresh Device before each test, stopped after. */
public abstract class AtHome {

    protected Device device;
    protected Phone phone;
    protected Bank bank;

    @Before
    public void startAtHome() throws Exception {
        // A new Device per test: a new bank server and a new Phone with empty RMS.
        device = new Device();
        phone = device.p;
        bank = device.bank;
    }

    @After
    public void stopDevice() {
        // Stops both, so the next test can start its own Phone.
        device.stop();
    }
}
