package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import harness.AtHome;
import harness.Phone;

/** J24: alerts the bank pushes on a reply (600), saved (32), discarded (31) and listed (34). */
public class AlertsTest extends AtHome {

    /**
     * Starts on the alerts menu, where LEFT_SOFT sends the request whose reply carries the pushed
     * alert.
     */
    @Before
    public void openAlertsMenu() {
        phone.choose("Alerts & ads").at("alerts menu screen");
    }

    @Test
    public void pushedAlertShowsOverScreenIsSavedAndListed() {
        bank.pushAlert(null, "info", "Low balance", "Your balance is below Rs 1,000.", "2");
        // The alert comes in the reply to this LEFT_SOFT.
        phone.press(Phone.LEFT_SOFT).at("Alert Screen");
        assertTrue(phone.text(), phone.text().contains("Your balance is below Rs 1,000."));
        // over the screen shown when the reply came (the request's progress bar); the request ends after the alert
        assertEquals("progressbar screen", phone.get(phone.screen(), "parentScreen.name"));

        // LEFT_SOFT on the alert saves it, so the store then holds exactly one record.
        phone.press(Phone.LEFT_SOFT).at("alerts menu screen");
        assertEquals(1, phone.records("alert_info").size());

        // FIRE on the menu's first entry opens the saved alerts.
        phone.press(Phone.FIRE).at("saved alerts screen");
        assertTrue(phone.text(), phone.text().contains("Low balance"));
        phone.press(Phone.FIRE).at("Alert Screen");
        assertTrue(phone.text(), phone.text().contains("Your balance is below Rs 1,000."));
        phone.press(Phone.RIGHT_SOFT).at("saved alerts screen");
    }

    @Test
    public void discardedAlertIsNotSaved() {
        bank.pushAlert(null, "info", "Low balance", "Your balance is below Rs 1,000.", "2");
        phone.press(Phone.LEFT_SOFT).at("Alert Screen");
        // RIGHT_SOFT discards the alert, so no store named alert_* may exist afterwards.
        phone.press(Phone.RIGHT_SOFT).at("alerts menu screen");
        assertTrue(phone.recordStores().toString(), !phone.recordStores().toString().contains("alert_"));
        phone.press(Phone.FIRE).at("saved alerts screen");
        assertTrue(phone.text(), phone.text().contains("No alerts saved."));
    }
}
