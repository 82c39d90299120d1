package life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** J6-J11: the device life-cycle from the app's home, by keys, against the bank stand-in. */
public class LifeCycleTest {

    private Device d;

    @After
    public void tearDown() {
        if (d != null) {
            d.stop();
        }
    }

    @Test
    public void explore() throws Exception {
        d = Device.registered();
        System.out.println("LOG1 " + d.bank.log);
        d.logIn("2468");
        d.at("Message Screen");
        System.out.println("WRONG " + d.p.screenName() + " " + d.p.text());
        d.p.press(Phone.LEFT_SOFT);
        d.settle();
        System.out.println("AFTERWRONG " + d.p.screenName() + " " + d.p.text());
    }
}
