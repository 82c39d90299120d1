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
        phone = Home.at(new Phone().start(), "main screen");
        Home.at(Home.open(phone, "Alerts & ads"), "alerts menu screen");
        Home.at(Home.open(phone, "Notices"), "notices screen");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void choosingANoticeShowsItAndOkGoesBack() {
        Home.at(Home.open(phone, "Cheque book dispatched"), "Message Screen");     // 523
        assertTrue(phone.text(), phone.text().contains("Your cheque book was dispatched on 12 May by courier."));
        assertTrue(phone.text(), phone.text().contains("Cheque book"));
        Home.at(phone.press(Phone.RIGHT_SOFT), "notices screen");                 // Ok: NextActionId 12
    }

    @Test
    public void openSoftKeyHandsTheFocusedEntryOn() {
        phone.press(Phone.DOWN);
        Home.at(phone.press(Phone.LEFT_SOFT), "Message Screen");                 // Open: 204, then 523
        assertTrue(phone.text(), phone.text().contains("Your card limit is now Rs 1,50,000."));
    }
}
