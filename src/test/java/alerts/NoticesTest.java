package alerts;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;

/** J28: 523 shows the chosen notice and goes on with its next action; 204 hands the focused entry to the next action. */
public class NoticesTest {

    private Phone phone;

    @Before
    public void setUp() {
        // No AtHome here: no bank server and no proxy, only a phone started at home.
        phone = new Phone().start().at("main screen");
        phone.choose("Alerts & ads").at("alerts menu screen");
        phone.choose("Notices").at("notices screen");
    }

    @After
    public void tearDown() {
        // Frees the single running Phone slot for the next test.
        phone.stop();
    }

    @Test
    public void choosingANoticeShowsItAndOkGoesBack() {
        phone.choose("Cheque book dispatched").at("Message Screen");     // 523
        assertTrue(phone.text(), phone.text().contains("Your cheque book was dispatched on 12 May by courier."));
        assertTrue(phone.text(), phone.text().contains("Cheque book"));
        phone.press(Phone.RIGHT_SOFT).at("notices screen");                 // Ok: NextActionId 12
    }

    @Test
    public void openSoftKeyHandsTheFocusedEntryOn() {
        // DOWN moves the focus to the second notice, which Open then hands on.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT).at("Message Screen");                 // Open: 204, then 523
        assertTrue(phone.text(), phone.text().contains("Your card limit is now Rs 1,50,000."));
    }
}
