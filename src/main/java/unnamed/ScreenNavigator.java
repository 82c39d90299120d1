package unnamed;

/**
 * Handles navigation among the items of controls in every individual screen.
 *
 */
public final class ScreenNavigator {

    private static ScreenNavigator instance = new ScreenNavigator();
    public Screen activeScreen;

    private ScreenNavigator() {
    }

    public static ScreenNavigator getInstance() {
        return instance;
    }

    /**
     * Passes the text and command to the active screen at a soft key
     * index limited to the menu size, then repaints.
     */
    public final void navigate(String leftSoftKey, DataList rightSoftKey,
            int itemIndex, boolean asynchronous) {

        int menuLength = activeScreen.softKeys.getSize();
        int selectedItem = itemIndex;

        if (asynchronous) {
            selectedItem = menuLength;
        } else if (selectedItem < 0 || selectedItem > menuLength) {
            selectedItem = menuLength - 1;
        }

        activeScreen.insertMenuOption(leftSoftKey, rightSoftKey, selectedItem);
        refresh();
    }

    private void refresh() {

        activeScreen.paintBottomBar();

        Widget task = currentTask();
        if (null != task) {
            task.paintArrows();
        }

        activeScreen.softKeys.paint();
    }

    public final Widget currentTask() {
        Widget task = activeScreen.getFocusedWidget();

        // could be a list navigation widget
        if (task instanceof ItemListScreen) {
            task = ((ItemListScreen) task).getSelectedItem();
        }
        return task;
    }
}
