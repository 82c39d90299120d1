package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J15: an interrupted request offered as pending and resubmitted (102); receipts saved, deleted (550) and kept to 10. */
public class PendingAndReceiptsTest extends LoggedIn {

    @Test
    public void interruptedPaymentIsResubmitted() throws Exception {
        // The bank drops the next two requests, so the payment ends in a communication error.
        bank.dropRequests = 2;
        payBill();
        assertTrue(phone.at("Message Screen").text(), phone.text().contains("GPRS Communication Error"));
        phone.soft("Cancel");
        phone.at("billpay account list screen");
        phone.soft("Back");
        phone.at("bill param screen");
        phone.soft("Back");
        // Choosing the same bill now shows the pending screen instead of the bill form.
        phone.at("card list screen").press(Phone.FIRE);
        String pending = phone.at("pending screen").text();
        assertTrue(pending, pending.contains("Service Name : Bill Payment"));
        // The dropped requests never reached the account.
        assertEquals(2534075, balance("Savings Account"));
        phone.soft("Resubmit");
        assertTrue(phone.at("receipt screen").text(), phone.text().replace('\n', ' ').contains("Bill City Power paid"));
        // 184000 paise is the 1840.00 bill.
        assertEquals(2534075 - 184000, balance("Savings Account"));
    }

    @Test
    public void receiptsAreDeletedAndKeptToTen() throws Exception {
        // Eleven receipts: the eleventh exceeds the limit of 10.
        for (int i = 0; i < 11; i++) {
            requestChequeBook();
        }
        String limit = phone.at("Message Screen").text();
        assertTrue(limit, limit.contains("Maximum receipt limit to save is exceed"));
        // All eleven are stored until the limit message is answered.
        assertEquals(11, phone.count("receipt list"));
        // Answering drops the oldest receipt, leaving ten.
        phone.press(Phone.LEFT_SOFT);
        phone.at("accounts screen");
        assertEquals(10, phone.count("receipt list"));
        // From CHEQUE_BOOK, four DOWNs reach RECEIPTS.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String list = phone.at("receipt list").text();
        // The newest reference is listed and the oldest is gone.
        assertTrue(list, list.contains("Ref 100011 (130)") && !list.contains("Ref 100001 "));
        phone.soft("Delete");
        assertTrue(phone.at("Message Screen").text(), phone.text().contains("Do you really want to delete the receipt?"));
        phone.press(Phone.LEFT_SOFT);
        list = phone.at("receipt list").text();
        // Delete removes the selected, newest receipt, and the next one remains.
        assertTrue(list, !list.contains("Ref 100011 (130)") && list.contains("Ref 100010 (130)"));
    }

    /** A request that saves no receipt (service 1001): OK on its result checks the limit with no receipt stored. */
    @Test
    public void okOnAResultWithoutReceiptGoesOn() throws Exception {
        accounts(NEW_REQUEST);
        phone.at("service request screen").type("Please call me");
        phone.soft("Submit");
        phone.at("receipt screen").soft("OK");
        phone.at("accounts screen");
        assertEquals(0, phone.count("receipt list"));
    }

    /** Accounts, Cheque book, the account, Confirm, then OK on its receipt (550 checks the receipt limit). */
    void requestChequeBook() throws InterruptedException {
        accounts(CHEQUE_BOOK);
        phone.at("card list screen").press(Phone.FIRE);
        phone.at("cheque book confirm action");
        phone.soft("Confirm");
        phone.at("receipt screen");
        phone.soft("OK");
        // The pause lets OK take effect before the screen name is read.
        Thread.sleep(300);
        // OK can land on the accounts screen, and Back from there goes home.
        if ("accounts screen".equals(phone.screenName())) {
            phone.soft("Back");
        }
        // With more than ten receipts, the limit message appears instead of home.
        phone.waitScreen(phone.count("receipt list") > 10 ? "Message Screen" : "main screen");
    }

    void payBill() throws InterruptedException {
        accounts(BILLS);
        phone.at("bill services screen").press(Phone.FIRE);
        phone.at("card list screen").press(Phone.FIRE);
        phone.at("bill param screen");
        phone.soft("Pay");
        phone.at("billpay account list screen").press(Phone.FIRE);
    }
}
