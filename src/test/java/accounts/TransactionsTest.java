package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J14: transactions through 101 and 200 change the bank's state, and the result screen shows its answer. */
public class TransactionsTest extends LoggedIn {

    /** Bill payment: 205 bill details, 515 accounts allowed to pay, 200 service 119. */
    @Test
    public void billPaymentDebitsTheAccount() throws Exception {
        payBill();
        String result = phone.at("receipt screen").text().replace('\n', ' ');
        assertTrue(result, result.contains("Bill City Power paid: 1840.00."));
        assertEquals(2534075 - 184000, balance("Savings Account"));
        // the bank settled the bill (status 9): the app removes it
        assertEquals(3, phone.count("inst_obj"));
    }

    /** Cheque book request (207, service 130), then its reference tracked (518, service 137). */
    @Test
    public void chequeBookRequestIsTracked() throws Exception {
        accounts(CHEQUE_BOOK);
        phone.at("card list screen").press(Phone.FIRE);
        String confirm = phone.at("cheque book confirm action").text();
        assertTrue(confirm, confirm.contains("Savings Account"));
        phone.soft("Confirm");
        String result = phone.at("receipt screen").text().replace('\n', ' ');
        assertTrue(result, result.contains("A cheque book for account XXXX1234 will be sent"));
        assertTrue(result, result.contains("Reference number 100001."));
        phone.soft("OK");
        phone.at("accounts screen").press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.at("request tracker").press(Phone.FIRE, Phone.DOWN, Phone.DOWN).type("100001");
        phone.soft("Submit");
        String status = phone.at("service request tracker list").text().replace('\n', ' ');
        assertTrue(status, status.contains("Request 100001 (130"));
        assertTrue(bank.log.toString(), bank.log.contains("mobilebanking.device.srtracker 137/1 key=2 -> 0"));
    }

    /** From home: Accounts, Bill payment, Pay a bill, the bill, Pay, the account. */
    void payBill() throws InterruptedException {
        accounts(BILLS);
        phone.at("bill services screen").press(Phone.FIRE);
        phone.at("card list screen").press(Phone.FIRE);
        String bill = phone.at("bill param screen").text();
        assertTrue(bill, bill.contains("City Power\nCity Power\nName\nName\nAsha Rao"));
        phone.soft("Pay");
        String from = phone.at("billpay account list screen").text();
        assertTrue(from, from.contains("Savings Account") && !from.contains("Platinum Card"));
        phone.press(Phone.FIRE);
    }
}
