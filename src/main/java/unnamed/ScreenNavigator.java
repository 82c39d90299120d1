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
    public final void insertOption(String label, DataList command,
            int itemIndex, boolean atEnd) {

        int menuLength = activeScreen.softKeys.getSize();
        int selectedItem = itemIndex;

        // atEnd appends after the last option. An index below 0 or past the size goes to size - 1,
        // e.g. size 3 and index 7 give 2, or -1 for an empty menu.
        if (atEnd) {
            selectedItem = menuLength;
        } else if (selectedItem < 0 || selectedItem > menuLength) {
            selectedItem = menuLength - 1;
        }

        activeScreen.insertMenuOption(label, command, selectedItem);
        refresh();
    }

    private void refresh() {

        // Soft keys are painted last so they sit over the bottom bar and arrows.
        activeScreen.paintBottomBar();

        Widget widget = focusedWidget();
        if (null != widget) {
            widget.paintArrows();
        }

        activeScreen.softKeys.paint();
    }

    public final Widget focusedWidget() {
        Widget widget = activeScreen.getFocusedWidget();

        // could be a list navigation widget
        if (widget instanceof ItemListScreen) {
            widget = ((ItemListScreen) widget).getSelectedItem();
        }
        return widget;
    }
}
