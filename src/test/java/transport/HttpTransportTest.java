package transport;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import harness.AtHome;
import harness.Phone;

/**
 * Server requests through the app's actions and its HttpTransport, against the bank stand-in.
 * The session key after login and the severity-1 error dialog: life.LifeCycleTest (J6, J7).
 */
public class HttpTransportTest extends AtHome {

    @Test
    public void severityThreeStatusIsRetried() throws Exception {
        // One busy reply (11013) and then success: exactly two log entries, with the retry sent by
        // the transport alone.
        bank.busyFor(1);
        // Action 21 with the content to fetch and an empty second table.
        phone.run(21, Phone.table("Content Type", "main", "Content Id", "main", "Screen Id", "main screen"), new Hashtable());
        device.waitLog("GetContentAction.1 0/1 key=0 -> 0");
        assertEquals("[GetContentAction.1 0/1 key=0 -> 11013, GetContentAction.1 0/1 key=0 -> 0]", bank.log.toString());
        phone.waitScreen("main screen");
    }
}
