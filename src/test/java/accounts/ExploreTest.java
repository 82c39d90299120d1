package accounts;

import org.junit.Test;

import harness.Phone;

public class ExploreTest extends LoggedIn {

    void show(String what) {
        System.out.println("=== " + what + " [" + phone.screenName() + "]\n" + phone.text());
    }

    @Test
    public void explore() throws Exception {
        accounts(MY_ACCOUNTS);
        Thread.sleep(1500);
        show("my accounts");
        phone.press(Phone.FIRE);
        Thread.sleep(1500);
        show("account details");
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(500);
        show("back?");
        phone.press(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        show("bill services");
        phone.press(Phone.FIRE);
        Thread.sleep(1500);
        show("bills");
        phone.press(Phone.FIRE);
        Thread.sleep(1500);
        show("bill param");
        soft("Pay");
        Thread.sleep(1500);
        show("billpay account list");
        phone.press(Phone.FIRE);
        Thread.sleep(3000);
        show("result");
        System.out.println(bank.log);
    }
}
