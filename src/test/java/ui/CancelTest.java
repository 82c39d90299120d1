package ui;

import static harness.Phone.FIRE;
import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import harness.Phone;
import stubs.bank.Bank;
import stubs.bank.BankServer;

/** J27: Cancel (action 25) on the progress screen stops the running download and goes back. */
public class CancelTest {

    private Phone p;

    @After
    public void tearDown() {
        p.stop();
        BankServer.stop();
    }

    @Test
    public void cancelOnTheProgressScreenGoesBack() throws Exception {
        Phone.proxyTo(BankServer.start(0));
        p = new Phone().start().at("main screen").choose("Widgets").waitScreen("widgets screen");
        p.choose("Paged text");
        p.waitScreen("text screen");
        Bank bank = BankServer.bank();
        synchronized (bank) {                                             // the server holds the request
            p.press(LEFT_SOFT, FIRE).waitScreen("progressbar screen");  // Refresh
            p.settle();
            p.press(RIGHT_SOFT).waitScreen("text screen");              // Cancel
        }
        assertEquals(Boolean.TRUE, p.getStatic("unnamed.TaskRunner", "cancelled"));
    }
}
