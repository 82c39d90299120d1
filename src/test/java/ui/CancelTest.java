package ui;

import static harness.Phone.FIRE;
import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import harness.AtHome;

/** J27: Cancel (action 25) on the progress screen stops the running download and goes back. */
public class CancelTest extends AtHome {

    @Test
    public void cancelOnTheProgressScreenGoesBack() throws Exception {
        phone.choose("Widgets").waitScreen("widgets screen");
        phone.choose("Paged text");
        phone.waitScreen("text screen");
        // While the test holds the bank's monitor the download cannot finish, so the progress
        // screen stays until Cancel; the monitor is released only after the return to the text
        // screen.
        synchronized (bank) {                                                 // the server holds the request
            phone.press(LEFT_SOFT, FIRE).waitScreen("progressbar screen");  // Refresh
            phone.settle();
            phone.press(RIGHT_SOFT).waitScreen("text screen");              // Cancel
        }
        // The Cancel must also set TaskRunner's cancelled flag, not only change the screen.
        assertEquals(Boolean.TRUE, phone.getStatic("unnamed.TaskRunner", "cancelled"));
    }
}
