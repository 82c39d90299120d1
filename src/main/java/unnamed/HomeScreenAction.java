/*
 * Runs the session-timeout path for action 26 and the normal return home for any other id. On
 * timeout it may rebuild the home screen as the only stack entry. When the transport uses a server
 * key, it drops that key and the session token and asks for the login PIN, through a dialog or by
 * sending the login command at once. A static flag makes the next normal call set NextActionId to
 * 2 instead of 3 before handing over to HomeScreenHandler.
 */
package unnamed;

import java.util.Hashtable;

public final class HomeScreenAction implements AttributesListener {
    private static boolean timeoutPending;
    public boolean sessionTimeout;

    public HomeScreenAction(int actionId) {
        this.sessionTimeout = (26 == actionId);
    }

    public final void onAttributes(Hashtable executionContext,
        Hashtable actionAttributes) {
        if (sessionTimeout) {
            // The home screen is rebuilt only from the auto service message screen or when there
            // is no previous screen. If content or screen data can't be resolved, the exceptions
            // are swallowed and the stack is left as it is.
            if (ScreenManager.currentScreen().name.equals(
                        "AutoServiceMessageScreen") ||
                    AppConfig.isNullOrEmpty(
                        ScreenManager.instance.previousScreen.name)) {
                Hashtable attrs = new Hashtable();
                attrs.put("Content Type",
                    AppMidlet.instance.getAppProperty("homescreencontenttype")
                             .trim());
                attrs.put("Content Id",
                    AppMidlet.instance.getAppProperty("homescreencontentid")
                             .trim());

                DataList content = null;

                try {
                    content = AppConfig.resolveContent(attrs);
                } catch (ServiceException e) {
                } catch (Exception e) {
                }

                DataList screenData = AppConfig.loadScreen(ScreenManager.instance.homeScreenName);

                if ((content != null) && (screenData != null)) {
                    Screen screen = new Screen(screenData, content);
                    ScreenManager.instance.resetStack(screen);
                }
            }

            if (!Transport.getInstance().usesServerKey()) {
                return;
            } else {
                timeoutPending = true;
                AppConfig.setTimerEnabled(false);
                Transport.getInstance().dropServerKey();
                CryptoUtil.sessionToken = null;

                Hashtable pinParams = new Hashtable();
                pinParams.put("Screen Id", CommsConfig.loginScreen);

                DataList pinMessage = RequestSender.buildCommand(3, pinParams);

                // With a live session whose sequence number isn't 5, the session is reset and the
                // login command goes to a dialog; otherwise it is sent straight away.
                if ((ServiceSession.getInstance() != null) &&
                        (ServiceSession.getSequenceNo() != 5)) {
                    ServiceSession.reset();

                    Dialog messageScreen = new Dialog("Time out",
                            1,
                            "Acme Wallet is timed out. Request you to enter Login PIN.",
                            pinMessage, null, 1);
                    messageScreen.show();
                } else {
                    RequestSender.dispatchRequest(pinMessage);
                }
            }
        } else {
            // The flag is static, so a timeout seen by one instance is consumed once, by the next
            // normal call on any instance.
            if (timeoutPending) {
                executionContext.put("NextActionId", String.valueOf(2));
                timeoutPending = false;
            } else {
                executionContext.put("NextActionId", String.valueOf(3));
            }

            HomeScreenHandler homeHandler = new HomeScreenHandler();
            homeHandler.onAttributes(executionContext, actionAttributes);
        }
    }
}
