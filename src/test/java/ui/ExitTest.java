package ui;

import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Phone;

/** J4: Exit (action 7) asks first; No returns to the screen, Yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksNoReturnsYesEnds() throws Exception {
        Phone p = new Phone().start().waitScreen("main screen");
        p.settle();
        p.press(RIGHT_SOFT).waitScreen("Message Screen");               // Exit
        assertTrue(p.text(), p.text().contains("Do You Want To Exit The Application?"));
        p.press(RIGHT_SOFT).waitScreen("main screen");                  // No
        p.press(RIGHT_SOFT).waitScreen("Message Screen");
        final Phone phone = p;
        // Pressed on its own thread because Yes ends the app and the press may then fail waiting
        // for an event thread; as a daemon it cannot keep the test run alive.
        Thread yes = new Thread() {
            public void run() {
                try {
                    phone.press(LEFT_SOFT);                              // Yes: the app ends, its events stop
                } catch (AssertionError e) {
                    // no event thread left to wait for
                }
            }
        };
        yes.setDaemon(true);
        yes.start();
        // Polls up to 100 times 100 ms, that is 10 seconds, for the current MIDlet to change.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == p.midlet(); i++) {
            Thread.sleep(100);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != p.midlet());       // notifyDestroyed
        assertEquals(Boolean.FALSE, p.get(p.midlet(), "started"));       // after destroyApp
        p.stop();
    }
}
