package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Device;
import harness.Phone;
import stubs.bank.Bank;

/** Server requests through the app's actions and its HttpTransport, against the bank stand-in. */
public class HttpTransportTest {

    private Device device;
    private Phone phone;
    private Bank bank;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        phone = device.p;
        bank = device.bank;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void loginGivesSessionKeyAndNextRequestGoesUnderIt() throws Exception {
        device.register();
        List<String> log = bank.log;
        int login = log.indexOf("activate 1/2 key=1 -> 0");
        assertTrue(log.toString(), login > 0);
        assertEquals("sync.device 4/1 key=2 -> 0", log.get(login + 1));
        // the accounts came through under the session key
        phone.waitRecords("inst_obj", 4);
    }

    @Test
    public void severityThreeStatusIsRetried() throws Exception {
        bank.busyFor(1);
        phone.run(21, Phone.table("Content Type", "main", "Content Id", "main", "Screen Id", "main screen"), new Hashtable());
        device.waitLog("GetContentAction.1 0/1 key=0 -> 0");
        assertEquals("[GetContentAction.1 0/1 key=0 -> 11013, GetContentAction.1 0/1 key=0 -> 0]", bank.log.toString());
        phone.waitScreen("main screen");
    }

    @Test
    public void severityOneStatusEndsInErrorDialog() throws Exception {
        device.register();
        phone.restart().waitScreen("main screen");
        phone.run(200, Phone.table("Service Id", "2", "Server Action Name", "login"), Phone.table("PIN", "2468"));
        phone.waitScreen("Message Screen");
        assertTrue(phone.text(), phone.text().contains("The PIN you entered is not correct."));
        assertFalse(phone.text(), phone.text().contains("Retry"));
    }
}
