package accounts;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J17: the SFA flag decides where Mobile top-up goes (513); registering with the bank (service 111, card digits checked) sets it. */
public class SfaTest extends LoggedIn {

    @Test
    public void registrationSetsTheFlagThatOpensTopUp() throws Exception {
        accounts(TOP_UP);
        phone.at("sfaconfirmation screen");
        phone.soft("Register");
        // The third digit is wrong. The bank, not the one-digit check, refuses it.
        phone.at("iserv-sfa screen").type("1").press(Phone.DOWN).type("3").press(Phone.DOWN).type("5");
        phone.soft("Submit");
        assertTrue(phone.at("Message Screen").text(), phone.text().contains("The digits do not match your debit card."));
        phone.soft("Ok");
        // Only the third position is retyped: the form keeps the other two digits.
        phone.at("iserv-sfa screen").type("4");
        phone.soft("Submit");
        String done = phone.at("Successful Message Screen").text();
        assertTrue(done, done.contains("Second factor registered"));
        // Registration goes out as service 111.
        assertTrue(bank.log.toString(), bank.log.contains("mobilebanking.device.sfa 111/1 key=2 -> 0"));
        phone.soft("OK");
        phone.at("accounts screen");
        // The same menu entry now opens top-up, because registering set the flag.
        for (int i = 0; i < TOP_UP; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.at("iserv-topup confirmation scren");
    }
}
