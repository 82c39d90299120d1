package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import harness.AtHome;
import harness.Phone;
import unnamed.DataList;
import unnamed.TlvCodec;

/** J25: ads the bank pushes (500) show in the banner and at home entry; clicks are counted and uploaded (501). */
public class AdsTest extends AtHome {

    /**
     * Every test here starts on the alerts menu, so refresh() and the banner are reached from
     * there.
     */
    @Before
    public void openAlertsMenu() {
        phone.choose("Alerts & ads").at("alerts menu screen");
    }

    @Test
    public void pushedAdsShowInBannerAndAtHomeEntry() {
        // The third argument of clicks() and the first column of currentAd are this ad's id (7);
        // the last argument is the command FIRE runs.
        bank.pushAd(null, 7, 2, 128, openUrl("http://bank.example/offers"));
        bank.pushAd(null, 8, 3, 1 | 2 | 8, null);
        // One refresh per pushed ad; the store is then expected to hold both of them.
        refresh();
        refresh();
        assertEquals(2, phone.count("adstore"));

        phone.choose("Offers").at("ad banner screen");
        // The banner is the screen's focused widget; a non-null adImage means the ad's picture is
        // set on it.
        Object banner = phone.call(phone.screen(), "getFocusedWidget");
        assertNotNull(phone.get(banner, "adImage"));
        assertTrue(phone.text(), phone.text().contains("Open Ad"));
        phone.press(Phone.RIGHT_SOFT).at("alerts menu screen");          // Back ends the banner's rotation

        phone.restart().waitScreen("Splash Screen");
        // After restart the AdCache is the new class loader's copy, filled at start. 8L, not 8:
        // getLong comes back as a Long, and an int would box to an Integer that never equals it.
        assertEquals(8L, phone.call(phone.get(phone.getStatic("unnamed.AdCache", "instance"), "currentAd"), "getLong", 0));
        phone.at("main screen");
    }

    @Test
    public void clickRunsCommandIsCountedAndUploadedOnce() {
        bank.pushAd(null, 7, 2, 128, openUrl("http://bank.example/offers"));
        refresh();
        phone.choose("Offers").at("ad banner screen");
        // Cleared so the list holds only what the click below hands to the platform.
        Phone.platformRequests.clear();
        phone.press(Phone.FIRE);
        assertEquals("[http://bank.example/offers]", Phone.platformRequests.toString());   // the ad's command: 11
        phone.press(Phone.RIGHT_SOFT).at("alerts menu screen");
        // The first refresh uploads the click. The second must not upload it again, because
        // clicks() sums over every upload and would then give 2.
        refresh();
        assertEquals(1, clicks(7));
        refresh();
        assertEquals(1, clicks(7));
    }

    /** The banner rotates (every AdCache.bannerSeconds s); FIRE then runs the ad shown and counts its click. */
    @Test
    public void clickAfterRotationRunsTheAdShown() throws Exception {
        bank.pushAd(null, 71, 2, 128, openUrl("http://bank.example/71"));
        bank.pushAd(null, 72, 2, 128, openUrl("http://bank.example/72"));
        refresh();
        refresh();
        phone.choose("Offers").at("ad banner screen");
        Object cache = phone.getStatic("unnamed.AdCache", "instance");
        Object first = phone.get(cache, "currentAd");
        // Waits up to 100 × 100 ms = 10 s for the banner to move off the first ad. The comparison
        // is by identity.
        for (int i = 0; i < 100 && phone.get(cache, "currentAd") == first; i++) {
            Thread.sleep(100);
        }
        // Either 71 or 72, whichever the rotation left shown.
        long shown = (Long) phone.call(phone.get(cache, "currentAd"), "getLong", 0);
        Phone.platformRequests.clear();
        // settle() first, so FIRE is not handled while the rotation is still painting.
        phone.settle().press(Phone.FIRE);
        assertEquals("[http://bank.example/" + shown + "]", Phone.platformRequests.toString());
        phone.press(Phone.RIGHT_SOFT).at("alerts menu screen");
        refresh();
        assertEquals(1, clicks(shown));
    }

    private void refresh() {
        // Each LEFT_SOFT on the alerts menu must send exactly one request; none or two fails the
        // check.
        int requests = bank.log.size();
        phone.press(Phone.LEFT_SOFT).at("alerts menu screen");
        assertEquals(requests + 1, bank.log.size());
    }

    /** Click counts of this ad in the uploads the bank received. */
    private int clicks(long ad) {
        int n = 0;
        for (byte[] upload : bank.adStats) {
            DataList rows = TlvCodec.decode(upload);
            for (int i = 0; i < rows.size(); i++) {
                DataList row = rows.getList(i);
                // Row columns: 0 is the ad id, 3 is the command as text ("11", as openUrl builds
                // it), 4 is the click count.
                if (row.getLong(0) == ad && "11".equals(row.getString(3))) {
                    n += row.getInt(4);
                }
            }
        }
        return n;
    }

    /**
     * Command list: 0, command 11, its attributes (URL), then a short 0.
     */
    private static DataList openUrl(String url) {
        Hashtable attrs = new Hashtable();
        attrs.put("URL", url);
        DataList cmd = new DataList();
        cmd.addInt(0);
        cmd.addInt(11);
        cmd.addElement(attrs);
        cmd.addShort((short) 0);
        return cmd;
    }
}
