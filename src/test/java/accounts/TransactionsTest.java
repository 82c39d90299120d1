package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

/** J14: transactions through 101 and 200 change the bank's state, and the result screen shows its answer. */
public class TransactionsTest extends LoggedIn {

    /** Bill payment: 205 bill details, 515 accounts allowed to pay, 200 service 119; the next sync brings the new balance. */
    @Test
    public void billPaymentDebitsTheAccount() throws Exception {
        payBill();
        String result = phone.at("receipt screen").text().replace('\n', ' ');
        // 1840.00 rupees is the 184000 paise debited.
        assertTrue(result, result.contains("Bill City Power paid: 1840.00."));
        assertEquals(2534075 - 184000, balance("Savings Account"));
        // the bank settled the bill (status 9): the app removes it
        assertEquals(3, phone.count("inst_obj"));
        phone.soft("OK");
        phone.at("accounts screen").soft("Back").waitScreen("main screen");
        // The new balance reaches the phone only through a Refresh.
        accounts(REFRESH);
        phone.at("show sync summary");
        accounts(MY_ACCOUNTS);
        phone.at("card list screen").press(Phone.FIRE);
        String details = phone.at("account details screen").text();
        assertTrue(details, details.contains("Balance (paise)\n" + (2534075 - 184000)));
    }

    /** A bill the bank has settled already (51011): the app drops it, and OK opens the bills list. */
    @Test
    public void billPaidElsewhereOpensTheBillsList() throws Exception {
        // Removing the bill at the bank makes the bank answer "already paid" while the phone still
        // lists it.
        bank.customer("asha").instruments.removeIf(i -> i.getString(3).equals("City Power"));
        payBill();
        String message = phone.at("Message Screen").text();
        assertTrue(message, message.contains("Bill has been paid successfully."));
        phone.soft("Ok");
        phone.at("bill services screen");
    }

    /** Payees (522): an inter payee shows as one; Delete (service 152) removes it, and the next sync from the list. */
    @Test
    public void deletedPayeeIsGoneAfterSync() throws Exception {
        // A payee carries no balance, hence 0.
        bank.addInstrument(bank.customer("asha"), "interpayee", "Meera Shah", "XXXX7788", 0);
        accounts(REFRESH);
        phone.at("show sync summary");
        accounts(PAYEES);
        phone.at("card list screen").choose("Meera Shah");
        String payee = phone.at("payee screen").text();
        // The payee screen shows the masked number and its type.
        assertTrue(payee, payee.contains("XXXX7788\nInter Payee"));
        phone.soft("Delete");
        phone.at("receipt screen").soft("OK");
        phone.at("accounts screen").soft("Back").waitScreen("main screen");
        accounts(REFRESH);
        phone.at("show sync summary");
        accounts(PAYEES);
        String list = phone.at("card list screen").text();
        // The other payee stays after the sync; only the deleted one is gone.
        assertTrue(list, list.contains("Ravi Kumar") && !list.contains("Meera Shah"));
    }

    /** The request form (generic server action, service 1001): the bank keeps its input under the reference shown. */
    @Test
    public void requestFormGetsAReference() throws Exception {
        accounts(NEW_REQUEST);
        phone.at("service request screen").type("Please call me");
        phone.soft("Submit");
        String result = phone.at("receipt screen").text().replace('\n', ' ');
        // The bank's first reference is 100001.
        assertTrue(result, result.contains("Reference number 100001."));
        // The form's text reaches the bank under the field "request".
        assertEquals("Please call me", bank.serviceRequests.get(0).get("request"));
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
        // From CHEQUE_BOOK, three DOWNs reach REQUESTS.
        phone.at("accounts screen").press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // FIRE then two DOWNs reach the reference field.
        phone.at("request tracker").press(Phone.FIRE, Phone.DOWN, Phone.DOWN).type("100001");
        phone.soft("Submit");
        String status = phone.at("service request tracker list").text().replace('\n', ' ');
        assertTrue(status, status.contains("Request 100001 (130"));
        // Tracking goes out as service 137.
        assertTrue(bank.log.toString(), bank.log.contains("mobilebanking.device.srtracker 137/1 key=2 -> 0"));
    }

    /** From home: Accounts, Bill payment, Pay a bill, the bill, Pay, the account. */
    void payBill() throws InterruptedException {
        accounts(BILLS);
        phone.at("bill services screen").press(Phone.FIRE);
        phone.at("card list screen").press(Phone.FIRE);
        String bill = phone.at("bill param screen").text();
        // Each label appears twice in the screen text, followed by the payer's name.
        assertTrue(bill, bill.contains("City Power\nCity Power\nName\nName\nAsha Rao"));
        phone.soft("Pay");
        String from = phone.at("billpay account list screen").text();
        // Only accounts allowed to pay are offered; the card is left out.
        assertTrue(from, from.contains("Savings Account") && !from.contains("Platinum Card"));
        phone.press(Phone.FIRE);
    }
}
