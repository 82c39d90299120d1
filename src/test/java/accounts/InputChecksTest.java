package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import harness.Phone;

/** J16: the amount (203), card-digit (206) and PIN-match (106) checks refuse bad input and run the next action on good input. */
public class InputChecksTest extends LoggedIn {

    @Test
    public void amountMustBeAtLeastOneRupee() throws Exception {
        phone.call(null, "unnamed.UpgradeFlag", "setUpgradeDone");
        accounts(TOP_UP);
        at("iserv-topup confirmation scren");
        soft("Top up");
        refused("Amount can not be blank");
        phone.type("0");
        soft("Top up");
        refused("Amount can not be less than INR 1");
        phone.type("50");
        soft("Top up");
        at("receipt screen");
        assertTrue(bank.log.toString(), bank.log.contains("mobilebanking.device.topup 120/1 key=2 -> 0"));
        assertEquals("50", bank.serviceRequests.get(0).get("amount"));
    }

    @Test
    public void cardDigitsAreOneEach() throws Exception {
        accounts(TOP_UP);
        at("sfaconfirmation screen");
        soft("Register");
        at("iserv-sfa screen").type("12").press(Phone.DOWN).type("3").press(Phone.DOWN).type("4");
        soft("Submit");
        refused("Please enter one digit for each of the specified positions");
        phone.press(Phone.UP, Phone.UP).type("1");
        soft("Submit");
        at("Successful Message Screen");
    }

    @Test
    public void newPinMustMatchItsConfirmation() throws Exception {
        Hashtable attrs = table("Pin", "New PIN", "Confirm Pin", "Confirm PIN", "NextActionId", "3",
                "Screen Id", "accounts screen", "Content Type", "accounts", "Content Id", "accounts");
        Object pinCheck = phone.call(null, "unnamed.ActionFactory", "create", 106);
        String refusal = null;
        try {
            phone.call(pinCheck, "onAttributes", attrs, table("New PIN", "1234", "Confirm PIN", "1243"));
        } catch (RuntimeException e) {
            refusal = String.valueOf(e.getCause());
        }
        assertTrue(refusal, refusal != null && refusal.contains("PIN Verification Failed"));
        assertEquals("show sync summary", phone.screenName());
        phone.call(pinCheck, "onAttributes", attrs, table("New PIN", "1234", "Confirm PIN", "1234"));
        at("accounts screen");
    }

    /** The check's message shows; Ok goes back to the form. */
    void refused(String message) throws InterruptedException {
        assertTrue(at("Message Screen").text(), phone.text().contains(message));
        soft("Ok");
        Thread.sleep(300);
    }
}
