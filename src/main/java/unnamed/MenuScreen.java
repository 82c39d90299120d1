/*
 * Runs a screen's softkey bar. With one or two options, the right softkey and, when there are two,
 * the left softkey trigger them directly. With more than two, the left key reads "Options" and
 * opens a popup listing every option except the last, which stays on the right softkey. Keys,
 * pointer taps and LCDUI commands all end in activateSelected or runAction, which dispatch the
 * chosen option's action list through RequestSender. labels, items and actionIds are parallel
 * lists that the constructor, insertOption and removeOption keep aligned, while expanded and
 * selectedIndex hold the popup state shared by painting and input.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages the bottom menu bar of a screen.
 * 
 * Provides a context menu (popup) for more than 2 options, or direct
 * softkey invocation for 1-2 options.
 */
public final class MenuScreen implements CommandListener {

    /**
     * Each option is a two-element list: a label string and an action list whose first element,
     * when present, is its action ID. A missing ID is stored as 0 so actionIds stays aligned with
     * labels and items.
     */
    public MenuScreen(Screen screen, DataList options) {
        this.screen = screen;
        this.menuBarHeight = screen.theme.softKeyBarHeight();
        labels = new DataList();
        items = new DataList();
        actionIds = new DataList();

        // A null options list leaves the menu empty.
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                DataList option = options.getList(i);
                labels.addElement(option.getString(0));
                items.addElement(option.getObject(1));

                if (items.getList(i).getObject(0) != null)
                    actionIds.addInt(items.getList(i).getInt(0));
                else
                    actionIds.addInt(0);
            }
        }
    }

    public final void paint() {
        final GameDisplay display = GameDisplay.getInstance();
        Graphics g = display.graphics;

        // Locks the shared Graphics so drawing by other code that synchronizes on the same object
        // cannot interleave with the bar's clip, colour and font changes.
        synchronized (g) {
            // Clips to the bottom strip of height menuBarHeight, so only the bar area is
            // repainted.
            g.setClip(0, screen.height - menuBarHeight, screen.width, menuBarHeight);
            g.setColor(screen.theme.softKeyColor());
            g.setFont(screen.theme.softKeyFont());

            String leftStr = null;
            String rightStr = null;

            if (expanded) {
                // In popup mode the softkeys become Select and Cancel, and the popup is drawn
                // above the bar.
                screen.theme.paintSoftKeyBar(g);
                leftStr = "Select";
                rightStr = "Cancel";
                drawPopup();
            } else {
                // Example: with labels A, B and C the left reads "Options" and the right "C"; with
                // A and B they read "A" and "B"; with only A the left stays blank.
                if (labels.size() > 2) {
                    leftStr = "Options";
                } else if (labels.size() == 2) {
                    leftStr = labels.getString(0);
                }
                rightStr = labels.getString(labels.size() - 1);
            }

            if (leftStr != null) {
                g.drawString(leftStr, leftX, screen.height - labelBottomMargin, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString(rightStr, screen.width - leftX, screen.height - labelBottomMargin,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Restores the full-screen clip after the bar is drawn and before flushing.
        g.setClip(0, 0, screen.width, screen.height);
        display.flushGraphics();
    }

    private void drawPopup() {
        Graphics g = GameDisplay.getInstance().graphics;
        Font f = screen.theme.softKeyFont();
        // Each popup row is about 5/3 of the font height: a third above the text, the text, and a
        // third below. With a font height of 15, padding is 5 and a row is 25, so three popup rows
        // take 75 pixels.
        int paddingV = f.getHeight() / 3;
        int size;
        int height = (size = labels.size() - 1) * (5 * f.getHeight() / 3);
        int startY = screen.height - menuBarHeight;
        int startX = leftX;
        int width = screen.width - (2 * startX);

        // The clip is one pixel larger than the box, so drawRect's right and bottom edges, which
        // lie at width and height, still show.
        g.setClip(startX, startY - height, width + 1, height + 1);
        g.setColor(screen.theme.popupBackColor());
        g.fillRect(startX, startY - height, width, height);
        g.drawRect(startX, startY - height, width, height);

        // Rows are drawn from the bar upward, so the last popup entry sits just above the bar and
        // entry 0 sits at the top.
        for (int i = size - 1; i >= 0; i--) {
            g.setColor(0xffffff);
            if (i == selectedIndex) {
                g.setColor(screen.theme.popupSelectColor());
                // The highlight runs from the row's bottom at startY up to half a padding above
                // the text's top.
                g.fillRect(startX + 1, (startY - paddingV - f.getHeight()) - (paddingV / 2),
                        width - 1, f.getHeight() + paddingV + (paddingV / 2));
            }
            g.setColor(screen.theme.softKeyColor());
            g.drawString(labels.getString(i), startX + 3, (startY - paddingV), Graphics.BOTTOM | Graphics.LEFT);
            startY = startY - paddingV - (f.getHeight() + paddingV);
        }

        g.setClip(0, 0, screen.width, screen.height);
    }

    public static boolean shouldIgnoreInput() {
        return false;
    }

    /**
     * Returns true when the menu consumed the key. While the menu is enabled and expanded every
     * key is consumed, so the underlying screen gets no input while the popup is open.
     */
    public final boolean handleKey(final int keyCode) {
        if (!enabled) {
            return false;
        }

        switch (keyCode) {
            // Right softkey: closes the popup without acting, or, when collapsed, activates the
            // last option, which is the one shown on the right.
            case -7: // right command
                if (expanded) {
                    selectedIndex = 0;
                    expanded = false;
                    screen.paint();
                    screen.onShow();
                } else {
                    selectedIndex = labels.size() - 1;
                    activateSelected();
                }
                return true;
            case -6: // left command
                // Left softkey: opens the popup when there are more than two options, selects
                // inside the popup, or with exactly two runs option 0. With one option it falls
                // through to the game-action checks.
                if (!expanded && labels.size() > 2) {
                    expanded = true;
                    // The underlying screen gets onHide before the popup paints, and the Cancel
                    // path later pairs this with onShow.
                    screen.onHide();
                    paint();
                    return true;
                } else if (expanded) { // select
                    activateSelected();
                    return true;
                } else if (labels.size() == 2) {
                    selectedIndex = 0;
                    activateSelected();
                    return true;
                }
                break;
        }

        // Keys not handled as softkeys are mapped to game actions. In the popup, UP and DOWN move
        // the selection with wrap-around over indices 0 to size-2, matching the rows that are
        // drawn.
        switch (GameDisplay.getInstance().getGameAction(keyCode)) {
            case Canvas.UP:
                if (expanded) {
                    if (selectedIndex != 0) {
                        selectedIndex--;
                    } else {
                        // Example: with 4 labels the popup holds indices 0 to 2, so UP from 0
                        // wraps to 2.
                        selectedIndex = labels.size() - 2;
                    }
                    paint();
                    return true;
                }
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // LEFT and RIGHT are swallowed while the popup is open, so they never reach the
                // screen.
                if (expanded) {
                    return true;
                }
                break;
            case Canvas.DOWN:
                if (expanded) {
                    if (selectedIndex != labels.size() - 2) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    paint();
                    return true;
                }
                break;
            case Canvas.FIRE:
                if (expanded) { // select
                    activateSelected();
                    return true;
                }
                break;
        }

        // The static softKeyCode, 0 unless assigned, runs the option with action ID 2, or failing
        // that ID 7. The key counts as consumed even if neither ID exists.
        if (keyCode == softKeyCode) {
            if (!runAction(2))
            {
                runAction(7);
            }
            return true;
        }

        if (expanded) {
            return true;
        }
        return false;
    }

    /**
     * Searches actionIds in order; the first option whose ID matches is selected and dispatched,
     * and selectedIndex is left on it.
     */
    private boolean runAction(int actionId) {
        for (int i = 0; i < actionIds.size(); i++) {
            int currentValue = actionIds.getInt(i);
            if (currentValue == actionId) {
                selectedIndex = i;
                RequestSender.dispatchRequest(items.getList(selectedIndex));
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the command's label against the options. With duplicate labels the last match wins,
     * and an unmatched label falls back to option 0.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        String label = cmd.getLabel();
        selectedIndex = 0;
        for (int i = 0; i < labels.size(); i++) {
            if (labels.getString(i).equals(label)) {
                selectedIndex = i;
            }
        }
        activateSelected();
    }

    /**
     * Collapses before dispatching, then resets the selection so the next popup opens on entry 0.
     */
    private void activateSelected() {
        expanded = false;
        RequestSender.dispatchRequest(items.getList(selectedIndex));
        selectedIndex = 0;
    }

    /**
     * Hit-tests y against the popup rows using the same row height as drawPopup. A y inside a row
     * selects that row and repaints; a y above all rows closes the popup and restores the screen.
     * Row bounds are exclusive, so a y exactly on a row edge matches nothing and returns false.
     */
    public final boolean handleTopRegion(final int y) {
        if (expanded) {
            int startY = screen.height - menuBarHeight;
            // Example: a font height of 15 gives 25-pixel rows, so with the bar top at 300 the
            // last popup entry covers y 276 to 299.
            int height = 5 * screen.theme.softKeyFont().getHeight() / 3;

            for (int i = labels.size() - 2; i >= 0; i--) {
                if (startY > y && y > startY - height) {
                    selectedIndex = i;
                    paint();
                    return true;
                }
                startY = startY - height;
            }

            if (y < startY) {
                selectedIndex = 0;
                expanded = false;
                screen.paint();
                screen.onShow();
                return true;
            }
        }
        return false;
    }

    /**
     * A tap on a popup row selects it and then acts like FIRE, which activates it through
     * handleKey.
     */
    public final boolean pointerPressed(final int x, final int y) {
        // Check popup selection
        if (expanded) {
            int startY = screen.height - menuBarHeight;
            int height = 5 * screen.theme.softKeyFont().getHeight() / 3;

            for (int i = labels.size() - 2; i >= 0; i--) {
                if (startY > y && y > startY - height) {
                    selectedIndex = i;
                    return handleKey(GameDisplay.getInstance().getKeyCode(Canvas.FIRE));
                }
                startY = startY - height;
            }
        }

        // Check menu bar zones
        final int menuTop = screen.height - menuBarHeight;
        // The bar zone starts 2 pixels below the bar's top edge. Taps left of the theme's centre
        // buttons act as the left softkey and taps right of the button group as the right softkey.
        // The middle goes to the arrow buttons, but only while collapsed.
        if (menuTop + 2 < y && y < screen.height) {
            if (leftX < x && x < screen.theme.centeredX()) {
                return handleKey(-6); // left command
            }
            if (screen.theme.centeredX() + screen.theme.buttonGroupWidth() < x && x < screen.width) {
                return handleKey(-7); // right command
            }
            if (!expanded) {
                return handleButtonRegion(x, y);
            }
        }
        return false;
    }

    /**
     * Translates pointer events in the center button region
     * into directional key events for the active screen.
     */
    private boolean handleButtonRegion(final int x, final int y) {
        final Image arrowLeft;
        final int leftArrowHeight;
        final int upArrowHeight;
        final int leftButtonEnd;
        final int rightButtonStart;
        final int buttonWidth;

        arrowLeft = screen.theme.arrowLeftImage();
        // width here is the right edge of the centre button group, not a width.
        int width = screen.theme.centeredX() + screen.theme.buttonGroupWidth();
        leftArrowHeight = arrowLeft.getHeight();
        upArrowHeight = screen.theme.arrowUpImage().getHeight();
        buttonWidth = arrowLeft.getWidth();
        // leftButtonEnd and rightButtonStart bound the two side arrow buttons, each one arrow
        // image wide plus 1.5 paddings in from the group's edge.
        leftButtonEnd = screen.theme.centeredX() + UiAssets.padding() + buttonWidth + (UiAssets.padding() / 2);
        rightButtonStart = width - UiAssets.padding() - buttonWidth - (UiAssets.padding() / 2);

        // Left and right arrows are tested in a band of the arrow height plus one padding on each
        // side, centred on the bar's middle. Each one fires only when its Widget flag shows that
        // arrow.
        if (y > screen.theme.softKeyBarMiddleY() - (leftArrowHeight / 2) - UiAssets.padding() &&
                y < screen.theme.softKeyBarMiddleY() + (leftArrowHeight / 2) + UiAssets.padding()) {
            if (x > screen.theme.centeredX() && x < leftButtonEnd && Widget.showLeftArrow) {
                return screen.dispatchGameAction(Canvas.LEFT);
            }
            if (x > rightButtonStart && x < width && Widget.showRightArrow) {
                return screen.dispatchGameAction(Canvas.RIGHT);
            }
        }

        // Between the side buttons, taps above the bar's middle, within 2 paddings plus the
        // up-arrow height, send UP, and taps below it send DOWN. A y exactly on the middle matches
        // neither.
        if (x > leftButtonEnd && x < rightButtonStart) {
            if (y > screen.theme.softKeyBarMiddleY() - (2 * UiAssets.padding()) - upArrowHeight &&
                    y < screen.theme.softKeyBarMiddleY() && Widget.showUpArrow) {
                return screen.dispatchGameAction(Canvas.UP);
            }
            if (y > screen.theme.softKeyBarMiddleY() &&
                    y < screen.theme.softKeyBarMiddleY() + (2 * UiAssets.padding()) + upArrowHeight && Widget.showDownArrow) {
                return screen.dispatchGameAction(Canvas.DOWN);
            }
        }

        return false;
    }

    /**
     * On an empty menu the option goes to index 0 whatever the position is. Otherwise a label
     * already present is ignored, so this method never adds a duplicate label. The action ID is
     * read from index 0 of the action list.
     */
    public final void insertOption(String label, DataList action, int position) {
        if (labels.size() == 0) {
            labels.insertElementAt(label, 0);
            items.insertElementAt(action, 0);
            actionIds.insertElementAt(new Integer(action.getInt(0)), 0);
        } else if (!labels.contains(label)) {
            labels.insertElementAt(label, position);
            items.insertElementAt(action, position);
            actionIds.insertElementAt(new Integer(action.getInt(0)), position);
        }
    }

    /**
     * Removes the first entry with that label from all three lists at the same index, so they stay
     * aligned.
     */
    public final void removeOption(String label) {
        if (labels.contains(label)) {
            final int index = labels.indexOf(label);
            labels.removeElementAt(index);
            items.removeElementAt(index);
            actionIds.removeElementAt(index);
        }
    }

    public final void disable() {
        enabled = false;
    }

    public final void enable() {
        enabled = true;
    }

    public final void collapse() {
        // Clears only the popup state; nothing is repainted.
        expanded = false;
    }

    public final int getSize() {
        return labels.size();
    }

    /**
     * leftX is the horizontal inset of the softkey labels and the popup from each screen edge.
     */
    public int leftX;
    /**
     * Lifts the softkey labels above the bottom edge of the screen.
     */
    public int labelBottomMargin;
    public static int softKeyCode;
    private Screen screen;
    private boolean expanded;
    private int selectedIndex;
    private boolean enabled;
    private DataList labels;
    private DataList items;
    private DataList actionIds;
    private int menuBarHeight;

    static {
        softKeyCode = 0;
    }

    {
        // Instance defaults: a 2-pixel inset, a 3-pixel bottom margin and input enabled.
        leftX = 2;
        labelBottomMargin = 3;
        enabled = true;
    }
}
