package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

import harness.Device;
import harness.Phone;

/** J7, J14, J15 with no session: a job asks for the PIN and goes on after the login; a refused payment is not pending. */
public class NoSessionTest extends LoggedIn {

    @Before
    public void startAgain() {
        // The restart drops the session from logIn, so the next job must ask for the PIN.
        phone.restart().at("main screen");
    }

    @Test
    public void refreshAndServiceRequestsGoOnAfterTheLogin() {
        bank.addInstrument(bank.customer("asha"), "bank", "Current Account", "XXXX5678", 1000000);
        accounts(REFRESH);
        pin().at("show sync summary");
        // The four synced instruments plus the added current account.
        assertEquals(5, phone.count("inst_obj"));
        // Restarting again makes the tracking job also start with no session.
        phone.restart().at("main screen");
        // The request is put straight into the bank, so no earlier job opens a session.
        bank.serviceRequests.add(Phone.table("ReferenceNo", "100001", "Service", "130 chequebook"));
        accounts(REQUESTS).at("request tracker").press(Phone.FIRE, Phone.DOWN, Phone.DOWN).type("100001");
        phone.soft("Submit");
        String status = pin().at("service request tracker list").text().replace('\n', ' ');
        assertTrue(status, status.contains("Request 100001 (130"));
    }

    @Test
    public void paymentAsksForThePinAndARefusedOneIsNotPending() {
        Hashtable savings = (Hashtable) bank.customer("asha").instruments.get(0).getObject(15);
        // 1000 paise is below the 184000 paise bill, so the bank refuses the payment.
        savings.put("Amount", "1000");
        accounts(BILLS).at("bill services screen").press(Phone.FIRE);
        pin().at("card list screen").press(Phone.FIRE);
        phone.at("bill param screen");
        phone.soft("Pay");
        phone.at("billpay account list screen").press(Phone.FIRE);
        assertTrue(phone.at("Message Screen").text(), phone.text().contains("Insufficient balance"));
        phone.soft("Ok");
        // The balance is restored before retrying.
        savings.put("Amount", "2534075");
        phone.at("billpay account list screen");
        phone.soft("Back");
        phone.at("bill param screen");
        phone.soft("Back");
        // Choosing the bill again leads straight to its form, not the pending screen, because a
        // refused payment is not kept as pending.
        phone.at("card list screen").press(Phone.FIRE);
        phone.at("bill param screen");
        phone.soft("Pay");
        phone.at("billpay account list screen").press(Phone.FIRE);
        assertTrue(phone.at("receipt screen").text(), phone.text().replace('\n', ' ').contains("Bill City Power paid"));
    }

    /** On the login screen the job opened: the PIN, then Login. */
    Phone pin() {
        phone.at("login screen").type(Device.PIN);
        return phone.soft("Login");
    }
}
