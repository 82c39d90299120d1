package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J15: an interrupted request offered as pending and resubmitted (102); receipts saved, deleted (550) and kept to 10. */
public class PendingAndReceiptsTest extends LoggedIn {

    @Test
    public void interruptedPaymentIsResubmitted() throws Exception {
        bank.dropRequests = 2;
        payBill();
        assertTrue(at("Message Screen").text(), phone.text().contains("GPRS Communication Error"));
        soft("Cancel");
        at("billpay account list screen");
        soft("Back");
        at("bill param screen");
        soft("Back");
        at("card list screen").press(Phone.FIRE);
        String pending = at("pending screen").text();
        assertTrue(pending, pending.contains("Service Name : Bill Payment"));
        assertEquals(2534075, balance("Savings Account"));
        soft("Resubmit");
        assertTrue(at("receipt screen").text(), phone.text().replace('\n', ' ').contains("Bill City Power paid"));
        assertEquals(2534075 - 184000, balance("Savings Account"));
    }

    @Test
    public void receiptsAreDeletedAndKeptToTen() throws Exception {
        for (int i = 0; i < 11; i++) {
            requestChequeBook();
        }
        String limit = at("Message Screen").text();
        assertTrue(limit, limit.contains("Maximum receipt limit to save is exceed"));
        assertEquals(11, count("receipt list"));
        phone.press(Phone.LEFT_SOFT);
        at("accounts screen");
        assertEquals(10, count("receipt list"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String list = at("receipt list").text();
        assertTrue(list, list.contains("Ref 100011 (130)") && !list.contains("Ref 100001 "));
        soft("Delete");
        assertTrue(at("Message Screen").text(), phone.text().contains("Do you really want to delete the receipt?"));
        phone.press(Phone.LEFT_SOFT);
        list = at("receipt list").text();
        assertTrue(list, !list.contains("Ref 100011 (130)") && list.contains("Ref 100010 (130)"));
    }

    /** Accounts, Cheque book, the account, Confirm, then OK on its receipt (550 checks the receipt limit). */
    void requestChequeBook() throws InterruptedException {
        accounts(CHEQUE_BOOK);
        at("card list screen").press(Phone.FIRE);
        at("cheque book confirm action");
        soft("Confirm");
        at("receipt screen");
        soft("OK");
        Thread.sleep(300);
        if ("accounts screen".equals(phone.screenName())) {
            soft("Back");
        }
        phone.waitScreen(count("receipt list") > 10 ? "Message Screen" : "main screen");
    }

    void payBill() throws InterruptedException {
        accounts(BILLS);
        at("bill services screen").press(Phone.FIRE);
        at("card list screen").press(Phone.FIRE);
        at("bill param screen");
        soft("Pay");
        at("billpay account list screen").press(Phone.FIRE);
    }
}
