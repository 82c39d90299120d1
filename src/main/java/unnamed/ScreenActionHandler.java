/*
 * Maps an action code fixed at construction to one navigation step. The steps are: a confirm key,
 * going back, opening or refreshing a screen, a progress bar, popping to a screen, exiting, an
 * info dialog, returning to the previous screen, or a backspace. Any exception while doing so is
 * rethrown as a ServiceException with a "Screen cannot be shown" message that ends in the action
 * code. Code 6 also opens the screen and starts a thread that waits for loading or navigation,
 * then stores the screen id, content type and content id as startup config.
 */
package unnamed;

import java.util.Hashtable;

public final class ScreenActionHandler implements AttributesListener, Runnable {
    private int actionCode;
    private Hashtable screenParams;

    public ScreenActionHandler(int code) {
        this.actionCode = code;
    }

    public final void onAttributes(Hashtable attrs, Hashtable base) {
        try {
            switch(this.actionCode) {
                case 1:
                    Screen navPage = ScreenManager.currentScreen();
                    // Game action 13 is sent, the code that the list and banner panels handle like
                    // FIRE.
                    navPage.dispatchGameAction(13);
                    break;
                case 2:
                    ScreenManager.instance.goBack();
                    break;
                case 3:
                    showScreen(attrs);
                    break;
                case 4:
                    AppConfig.showProgressBar(attrs);
                    break;
                case 5:
                    ScreenManager.instance.popTo((String)attrs.get("Screen Id"));
                    break;
                case 6:
                    showScreen(attrs);
                    // The attributes are kept for run, and a later code 6 replaces them.
                    this.screenParams = attrs;
                    (new Thread(this)).start();
                    break;
                case 7:
                    goBackOrExit();
                    break;
                case 8:
                    showInfoDialog(attrs);
                    break;
                case 12:
                    ScreenManager.instance.returnToPrevious();
                    break;
                case 22:
                    refreshCurrentScreen(attrs);
                    break;
                case 49:
                    backspaceInput();
                    return;
                default:
                    return;
            }
            return;
        } catch (ServiceException serviceErr) {
            // A ServiceException gets the message added and is rethrown; any other exception is
            // wrapped with its own message first.
            throw serviceErr.addMessage("Screen cannot be shown, please exit from the application and try again. If the problem persists, please contact customer care for support " + this.actionCode);
        } catch (Exception generalErr) {
            ServiceException wrapped = new ServiceException(generalErr.getMessage());
            wrapped.addMessage("Screen cannot be shown, please exit from the application and try again. If the problem persists, please contact customer care for support " + this.actionCode);
            throw wrapped;
        }
    }

    private static void goBackOrExit() {
        // Asks only once, when no dialog is showing and a previous screen exists: the flag is
        // cleared, so the dialog's exit command (code 7 again) exits directly.
        if (AppConfig.askBeforeExit && !(ScreenManager.currentScreen() instanceof Dialog) && ScreenManager.instance.previousScreen != null) {
            AppConfig.askBeforeExit = false;
            String prompt = "Do You Want To Exit The Application?";
            DataList nextAction = RequestSender.buildPairCommand(2, 12, null);
            DataList exitAction = RequestSender.buildCommand(7, null);

            new Dialog("Example Finance", 3, prompt, nextAction, exitAction, 1).show();
        } else {
            AppMidlet.instance.exitApp();
        }
    }

    /**
     * Without a content type or id the screen opens with no content. Otherwise resolved content is
     * used, or an "Error Message" is shown in a dialog titled "Info" unless "Error Title" is
     * given. Failing both, the content is requested with command 21 or the one in "Client Action
     * Id".
     */
    private static void showScreen(Hashtable attrs) throws ServiceException, Exception {
        String screenName = (String)attrs.get("Screen Id");
        String contentType = (String)attrs.get("Content Type");
        String contentId = (String)attrs.get("Content Id");

        if (AppConfig.isNullOrEmpty(contentType) || AppConfig.isNullOrEmpty(contentId)) {
            ScreenManager.instance.openScreen(screenName, null);
            return;
        }

        DataList content;
        if ((content = AppConfig.resolveContent(attrs)) != null) {
            ScreenManager.instance.openScreen(screenName, content);
            return;
        }

        if (attrs.containsKey("Error Message")) {
            String errorMessage = (String)attrs.get("Error Message");
            String title;
            title = "Info";

            if (attrs.containsKey("Error Title")) {
                title = (String)attrs.get("Error Title");
            }

            new Dialog(title, 1, errorMessage, 1).show();
            return;
        }

        int fetchCommand = 21;

        if (attrs.containsKey("Client Action Id")) {
            fetchCommand = Integer.parseInt((String)attrs.get("Client Action Id"));
        }

        RequestSender.sendCommand(fetchCommand, attrs);
    }

    /**
     * Re-requests the current screen with command 21, passing its name, title and subtitle as
     * screen id, content type and content id.
     */
    private static void refreshCurrentScreen(Hashtable attrs) {
        Screen nav = ScreenManager.currentScreen();
        attrs.put("Screen Id", nav.name);
        attrs.put("Content Type", nav.title);
        attrs.put("Content Id", nav.subtitle);
        RequestSender.sendCommand(21, attrs);
    }

    private static void showInfoDialog(Hashtable attrs) {
        String title = (String)attrs.get("INFO_HEADER");
        String message = (String)attrs.get("INFO_DESCRIPTION");
        // A missing header becomes a single space; the dialog closes through command 12.
        if (title == null) {
            title = " ";
        }

        DataList closeCmd = RequestSender.buildCommand(12, null);
        new Dialog(title, 1, message, closeCmd, null, 1).show();
    }

    public final void run() {
        // Wait until loading finishes or navigation becomes available
        while(!AppConfig.progressActive && !AppConfig.navigationEnabled) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException | OutOfMemoryError ignored) {
            }
        }

        // If the wait ended only because progress became active, nothing is stored.
        if (AppConfig.navigationEnabled) {
            String screenId = (String)this.screenParams.get("Screen Id");
            String contentType = (String)this.screenParams.get("Content Type");
            String contentId = (String)this.screenParams.get("Content Id");
            AppConfig.storeStartupConfig(screenId, contentType, contentId);
        }
    }

    private static void backspaceInput() {
        // The cast assumes the focused widget is a text input field.
        TextInputField inputField = (TextInputField)ScreenNavigator.getInstance().focusedWidget();
        inputField.backspace();
    }
}
