package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import harness.AtHome;
import harness.Device;
import harness.Phone;
import stubs.sms.SmsNetwork;

/** J20-J22: the SMS transport, the comms preference (108), send SMS (10), call (9), open URL (11), upgrade (48). */
public class SmsJobsTest extends AtHome {

    /**
     * SmsNetwork keeps its messages across tests, so without this the sent() check below would
     * also see messages from earlier tests.
     */
    @Before
    public void clearSms() {
        SmsNetwork.clear();
    }

    /** J20: with SMS chosen, registration (524), activation and a refresh of the accounts go by SMS. */
    @Test
    public void registerAndServiceRequestOverSms() {
        choose(1);
        phone.at("main screen");
        device.register();
        device.waitLog("sms 524/1 key=3 -> 0");
        phone.at("show sync summary").soft("OK").at("main screen");
        bank.busyFor(1); // severity 3: SmsChannel sends it again by itself
        phone.choose("Accounts").at("accounts screen");
        phone.choose("Refresh accounts").at("show sync summary");
        // The bank's last two entries must be the refused try (11013) and then the successful
        // resend, both for the same request.
        assertEquals(Arrays.asList("sms 4/1 key=2 -> 11013", "sms 4/1 key=2 -> 0"),
                bank.log.subList(bank.log.size() - 2, bank.log.size()));
    }

    /** J21: 108 stores the choice and the transport changes, both ways; over SMS the catalog shows its refusal (J19). */
    @Test
    public void commsPreferenceChangesTransport() {
        choose(1);
        phone.at("main screen");
        assertEquals("SmsChannel", transport());
        phone.restart().at("main screen");
        assertEquals("SmsChannel", transport());
        phone.choose("More services").at("cat-allservicelist screen").soft("Refresh");
        assertTrue(phone.at("message screen-back").text().contains("not available over SMS"));
        phone.soft("Back").at("cat-allservicelist screen").soft("Back").at("main screen");

        // The switch back to GPRS shows a Message Screen before home, and the right soft key
        // closes it; the bank counts exactly one GPRS test for the switch.
        choose(0);
        phone.waitScreen("Message Screen").press(Phone.RIGHT_SOFT).waitScreen("main screen");
        assertEquals("HttpTransport", transport());
        assertEquals(1, bank.gprsTests);
    }

    /** J22: from Help, Contact us: call (9), SMS (10) and website (11); New version (48) with the number typed. */
    @Test
    public void sendSmsCallOpenUrlAndUpgrade() {
        phone.choose("Accounts").at("accounts screen");
        phone.choose("Help").at("help list screen");
        phone.choose("Contact us").at("contact us screen");
        // Cleared so the list checked at the end holds only the call, website and upgrade requests
        // of this test.
        Phone.platformRequests.clear();
        phone.choose("Call the bank");
        phone.choose("SMS the bank").at("Message Screen");
        // Calling the bank adds nothing to the SMS network; only the SMS the bank option sends one
        // message.
        assertEquals("[+919800000001 -> 18001234567: CALL ME]", SmsNetwork.sent().toString());
        phone.press(Phone.RIGHT_SOFT).at("contact us screen");
        phone.choose("Bank website").soft("Back").at("help list screen");
        phone.choose("New version").at("upgrade screen");
        phone.type(Device.MOBILE).pressToEnd(Phone.LEFT_SOFT);                 // Upgrade: the app closes
        assertEquals(Arrays.asList("tel:18001234567", "http://www.bank.example/",
                phone.getStatic("unnamed.AppConfig", "udlUrl") + "?appId=owmidlet&appVersion=1.0.0&mobileNumber=" + Device.MOBILE),
                Phone.platformRequests);
    }

    /** Opens the comms preference screen from home, checks option i (0 GPRS, 1 SMS) and saves. */
    private void choose(int option) {
        phone.choose("Comms preference").waitScreen("comms preference screen");
        // UP moves to option 0 and DOWN to option 1; FIRE checks the focused option and the left
        // soft key saves.
        phone.press(option == 1 ? Phone.DOWN : Phone.UP).press(Phone.FIRE).press(Phone.LEFT_SOFT);
    }

    /**
     * The simple class name of the app's current transport, for example "SmsChannel" or
     * "HttpTransport".
     */
    private String transport() {
        return phone.call(null, "unnamed.Transport", "getCurrent").getClass().getSimpleName();
    }
}
