/*
 * Runs a device-level action chosen by the ID given at construction. ID 9 dials the PHONE_NUMBER
 * attribute through the platform, ID 11 opens the URL attribute, and any other ID does nothing
 * here. After either action the app exits or the current screen is repainted and shown again, and
 * failures become ServiceExceptions with codes 140 and 141. Whatever the ID, an attribute map
 * carrying AD_ID is also recorded with that ID.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Executes form actions based on the action ID constant.
 */
public final class ActionDispatcher implements AttributesListener {

    public ActionDispatcher(int actionType) {
        actionId = actionType;
    }

    public final void onAttributes(Hashtable attrs, Hashtable converters) {
        switch (actionId) {
            case 9:
                dialNumber(attrs);
                break;

            case 11:
                openUrl(attrs);
                break;
        }

        // Runs after the switch for every action ID, including IDs the switch ignores.
        if (attrs.get("AD_ID") != null) {
            AppConfig.recordAd(attrs, actionId);
        }
    }

    private static void dialNumber(Hashtable attrs) {
        String phoneNumber = (String) attrs.get("PHONE_NUMBER");
        try {
            // platformRequest returns true when the app must close before the request can be
            // served, so the app exits in that case; otherwise the current screen is redrawn and
            // shown again so it regains the display.
            boolean success = AppMidlet.instance.platformRequest("tel:" + phoneNumber);
            if (success) {
                AppMidlet.instance.exitApp();
                return;
            }
            ScreenManager.currentScreen().paint();
            ScreenManager.currentScreen().onShow();
            return;
        } catch (ConnectionNotFoundException e) {
            throw new ServiceException(140L,
                    "Unable to Dial. This operation may not be supported on your phone.  " + phoneNumber);
        }
    }

    private static void openUrl(Hashtable attrs) {
        String url = (String) attrs.get("URL");
        String exit = (String) attrs.get("SHOULD_CLOSE");
        try {
            AppMidlet.instance.platformRequest(url);
            // Unlike dialing, exiting depends only on SHOULD_CLOSE being exactly "true", and the
            // platformRequest result is ignored; a null or any other value keeps the app running.
            boolean shouldClose = (exit != null) && exit.equals("true");
            if (shouldClose) {
                AppMidlet.instance.exitApp();
                return;
            }
            ScreenManager.currentScreen().paint();
            ScreenManager.currentScreen().onShow();
            return;
        } catch (Exception e) {
            throw new ServiceException(141L, "Unable to connect to URL. This operation may not be supported on your phone.");
        }
    }

    private int actionId;
}
