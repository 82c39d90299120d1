/*
 * Keeps a single instance that moves between screens on the shared GameDisplay and keeps a back
 * stack of earlier screens. openScreen finds a screen definition and passes it to navigate, which
 * hides or closes the current screen, updates the stack and shows a new Screen through setScreen.
 * goBack, popTo, popToScreen and returnToPrevious close the current screen and show an earlier one
 * through showScreen, which first restores its stored state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.rms.RecordStore;

/**
 * Application wide single screen manager for managing 
 * and transfering control from one screen to the other.
 *
 * It also maintains a <code>Stack</code> of previous screens from
 * which all the previous screens can be recovered.
 */
public final class ScreenManager {

    /**
     * Set in setScreen and read only by returnToPrevious; dialogs and the progress bar screen
     * never become it, so it names the screen under an error dialogue.
     */
    public Screen previousScreen;
    private Stack /*Screen*/ screenStack = new Stack();
    RecordStore screenStore = RecordStoreManager.detachStore("screen");
    public static ScreenManager instance = new ScreenManager();
    public String homeScreenName;

    private ScreenManager() {
    }

    /**
     * Shows a screen taken from the stack or previousScreen; unlike setScreen it neither hides the
     * current screen nor updates previousScreen, so callers close the current screen first.
     */
    private static void showScreen(Screen screen) {
        ScreenNavigator.getInstance().activeScreen = screen;

        if (screen.mode != 2) {

            DataList state = null;

            // State is looked up only when both title and subtitle are set: first in the record
            // store named by the title under a hash of the subtitle, then in the resource
            // title_subtitle with suffix .cnt; otherwise, and for mode 2 screens, null is applied.
            if (screen.title != null && screen.subtitle != null) {
                state = RecordStoreManager.loadRecord(screen.title, AppConfig.hashKey(screen.subtitle));
                if (null == state) {
                    state = AppConfig.loadResourceList(screen.title + "_" + screen.subtitle, ".cnt");
                }
            }

            screen.applyState(state);
        } else if (screen.mode == 2) {
            screen.applyState((DataList) null);
        }

        GameDisplay display = GameDisplay.getInstance();
        // The size is set before the display paints the screen, and onShow runs after that first
        // paint.
        screen.setSize(display.getWidth(), display.getHeight());
        display.setScreen(screen);
        screen.onShow();
    }

    public final void navigate(DataList screenDetails, DataList config) {
        try {
            Screen current = GameDisplay.getInstance().currentScreen;

            final String screenName = screenDetails.getString(0);
            if (current != null) {
                // Going to the home screen from any screen but the splash drops the whole history
                // instead of pushing the current screen.
                if (!(current instanceof SplashScreen)
                        && screenName.equals(homeScreenName)) {

                    if (isHomeNotInStack()) {
                        //Home screen is not already in stack, show Splash
                        AppMidlet.showSplashImageTimed();
                    }
                    //close current screen and clear the stack
                    current.onClose();
                    screenStack.removeAllElements();
                } else if (current.closable) {
                    current.onHide();
                    current.collectState();
                    // onResume follows collectState only for screens whose state showScreen would
                    // reload: not mode 2, with both title and subtitle set.
                    if (current.mode != 2 && current.title != null && current.subtitle != null) {
                        current.onResume();
                    }
                    Screen screen;
                    if (!screenStack.empty()) {
                        screen = (Screen) screenStack.lastElement();
                        // Only the top of the stack is compared, so the same screen can still
                        // appear twice if other screens lie between.
                        if (!screen.isSameScreen(current)) {
                            screenStack.push(current); //don't push back to back same screens
                        }
                    } else {
                        screenStack.push(current);
                    }
                } else {
                    current.onClose();
                }
            }
            Screen newScreen = new Screen(screenDetails, config);
            // While the application is exiting, the new Screen is built but never shown.
            if (!(AppConfig.exiting)) {
                setScreen(newScreen);
            }
        } catch (ServiceException sx) {
            throw sx;
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }
    }

    /**
     * @return true if the home screen is not in the stack
     */
    private boolean isHomeNotInStack() {
        // Probe screen with only the name set; contains finds the home screen only if Screen
        // equality matches on that name.
        Screen screen = new Screen(false);
        screen.name = homeScreenName;
        if (!screenStack.contains(screen)) {
            return true;
        } else {
            return false;
        }
    }

    public final void openScreen(String screenName, DataList config) {
        try {
            DataList instance = null;

            // The screen store is read only when it has records; the definition is keyed by a hash
            // of the name, and a name unknown in both places does nothing.
            if (RecordStoreManager.countRecords("screen") != 0) {
                instance = RecordStoreManager.loadRecord("screen", AppConfig.hashKey(screenName));
            }

            // check in the resources
            if (instance == null) {
                instance = AppConfig.loadScreen(screenName);
            }

            if (instance != null) {
                navigate(instance, config);
            }
        } catch (ServiceException sx) {
            // Context is appended to an existing ServiceException before it is rethrown.
            throw sx.addMessage("Error while showing Screen :" + screenName);
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }
    }

    public final void goBack() throws InterruptedException {
        Screen current;

        if ((current = GameDisplay.getInstance().currentScreen) != null) {
            current.onClose();
        }

        // navigate may have pushed the current screen itself, so a top equal to it is skipped; an
        // empty stack makes pop throw EmptyStackException.
        Screen poppedScreen = (Screen) screenStack.pop();
        if (poppedScreen.isSameScreen(current)) {
            poppedScreen = (Screen) screenStack.pop();
        }
        showScreen(poppedScreen);
    }

    public static Screen currentScreen() {
        return GameDisplay.getInstance().currentScreen;
    }

    /**
     * Sets the current screen.
     *
     * @param screen Screen object to be set.
     */
    public final void setScreen(Screen screen) {
        GameDisplay g = GameDisplay.getInstance();
        Screen current = g.currentScreen;

        if (current != null) {

            // keep track of the parent screen to be used in case of error dialogue
            if ((!(current instanceof Dialog)) && !(current.name.equals("progressbar screen"))) {
                previousScreen = current;
            }
            current.onHide();
        }
        g.setScreen(screen);
    }

    public final void returnToPrevious() {
        // Sets askBeforeExit and shows previousScreen without changing the stack.
        AppConfig.askBeforeExit = true;
        Screen current;

        if ((current = GameDisplay.getInstance().currentScreen) != null) {
            current.onClose();
        }
        Screen poppedScreen = previousScreen;

        showScreen(poppedScreen);
    }

    public final void popTo(String screenName) {
        Screen poppedScreen = null;
        // Every screen above the match is discarded; with no match the stack ends empty and a
        // ServiceException is thrown.
        while (!screenStack.empty()) {
            poppedScreen = (Screen) screenStack.pop();
            if (poppedScreen.name.equals(screenName)) {
                GameDisplay g = GameDisplay.getInstance();
                if (g.currentScreen != null) {
                    g.currentScreen.onClose();
                }
                showScreen(poppedScreen);
                return;
            }
        }

        throw new ServiceException("Stack does not contain Screen :" + screenName);
    }

    public final boolean isStackEmpty() {
        return screenStack.empty();
    }

    public final Hashtable collectState() {
        Hashtable state = new Hashtable();
        Screen screen;
        // Properties are merged from the bottom of the stack up, then from the current screen
        // after it gathers its own state.
        for (int i = 0; i < screenStack.size(); i++) {
            screen = (Screen) screenStack.elementAt(i);
            AppConfig.copyMap(screen.properties, state);
        }
        if ((screen = GameDisplay.getInstance().currentScreen) != null) {
            screen.collectState();
            AppConfig.copyMap(screen.properties, state);
        }
        return state;
    }

    public final boolean stackContains(Screen screenToCheck) {
        return screenStack.contains(screenToCheck);
    }

    /*
     * This method pops the screenStack till it finds a screen with the same
     * name, title and sub title. 
     */
    public final void popToScreen(String screenToPop, String originalTitle, String originalSubTitle) {

        Screen poppedScreen = null;

        // temporary stack to hold the screens popped while searching
        Stack temp = new Stack();

        // Screens that do not match all three of name, title and subtitle are kept in temp.
        while (!screenStack.empty()) {
            poppedScreen = (Screen) screenStack.pop();
            if ((poppedScreen.name.equals(screenToPop))
                    && (poppedScreen.title.equals(originalTitle))
                    && (poppedScreen.subtitle.equals(originalSubTitle))) {

                GameDisplay g = GameDisplay.getInstance();
                if (g.currentScreen != null) {
                    g.currentScreen.onClose();
                }
                showScreen(poppedScreen);
                return;
            } else {
                temp.push(poppedScreen);
            }
        }

        // Popping temp pushes the screens back in their first order, and the search then retries
        // by name alone through popTo.
        while (!temp.isEmpty()) {
            screenStack.push(temp.pop());
        }
        popTo(screenToPop);
    }

    public final Screen popScreen() {

        return (Screen) screenStack.pop();

    }

    /**
     * Disables the soft keys of the progress bar screen, if it is shown.
     */
    public final void pauseProgress() {
        Screen progressScreen = currentScreen();

        // Only the screen named progressbar screen is affected; TaskRunner calls this when a task
        // reports its result and calls resumeProgress when a task starts.
        if (progressScreen.name.equals("progressbar screen")) {
            progressScreen.softKeys.disable();
        }
    }

    public final void resumeProgress() {
        Screen progressScreen = currentScreen();

        if (progressScreen.name.equals("progressbar screen")) {
            progressScreen.softKeys.enable();
        }

    }

    /**
     * Clears the screen stack and pushes the given screen.
     */
    public final void resetStack(Screen currentScreen) {
        // The given screen becomes the only entry, so later back navigation ends at it.
        screenStack.removeAllElements();
        screenStack.push(currentScreen);

    }
}
