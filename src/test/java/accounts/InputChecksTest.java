package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J16: the amount (203) and card-digit (206) checks refuse bad input and run the next action on good input. */
public class InputChecksTest extends LoggedIn {

    @Test
    public void amountMustBeAtLeastOneRupee() throws Exception {
        // With SFA marked registered, Top up opens the top-up form rather than the SFA
        // confirmation.
        phone.call(null, "unnamed.UpgradeFlag", "setSfaRegistered");
        accounts(TOP_UP);
        phone.at("iserv-topup confirmation scren");
        phone.soft("Top up");
        // Blank and zero amounts are each refused before any request is sent.
        refused("Amount can not be blank");
        phone.type("0");
        phone.soft("Top up");
        refused("Amount can not be less than INR 1");
        phone.type("50");
        phone.soft("Top up");
        phone.at("receipt screen");
        // The top-up goes out as service 120. 50 rupees is 5000 paise, which is the debit checked
        // below.
        assertTrue(bank.log.toString(), bank.log.contains("mobilebanking.device.topup 120/1 key=2 -> 0"));
        assertEquals("50", bank.serviceRequests.get(0).get("amount"));
        assertEquals(2534075 - 5000, balance("Savings Account"));
    }

    @Test
    public void cardDigitsAreOneEach() throws Exception {
        accounts(TOP_UP);
        phone.at("sfaconfirmation screen");
        phone.soft("Register");
        // The first position gets two digits, which the check refuses.
        phone.at("iserv-sfa screen").type("12").press(Phone.DOWN).type("3").press(Phone.DOWN).type("4");
        phone.soft("Submit");
        refused("Please enter one digit for each of the specified positions");
        // Two UPs return to the first position.
        phone.press(Phone.UP, Phone.UP).type("1");
        phone.soft("Submit");
        phone.at("Successful Message Screen");
    }

    /** The check's message shows; Ok goes back to the form. */
    void refused(String message) throws InterruptedException {
        assertTrue(phone.at("Message Screen").text(), phone.text().contains(message));
        phone.soft("Ok");
        // The pause lets the form come back before the next input.
        Thread.sleep(300);
    }
}
