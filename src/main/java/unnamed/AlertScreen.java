package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Alert shown over a parent screen with a title, message lines
 * and Save/Discard or Ok soft keys depending on the alert type.
 */
public final class AlertScreen extends Screen {

    private Screen parentScreen;
    private Hashtable params;
    private DataList contentList; //used to load alert messages
    // Alert screen types
    private static final int RETAIN = 1;
    private static final int SAVE = 2;
    private static final int OK = 3;
    private String heading;
    private DataList saveAction;
    private DataList discardAction;
    private int alertType;
    private int headerAlignment;
    private String[] messageLines;

    /**
     * Both key values in _params must be decimal strings; init parses them at once.
     */
    public AlertScreen(Screen _parentScreen, String title, Hashtable _params, DataList content) {
        super(true);
        init(_parentScreen, title, _params, content);
    }

    public AlertScreen() {
        super(true);
    }

    /**
     * @param items alert details; index 4 holds the message lines,
     *        otherwise index 2 holds the text to wrap
     *
     * @return the message lines
     */
    private DataList loadContent(DataList items) {
        // Index 4 must exist, even if it holds null. Without message lines there, the text at
        // index 2 is wrapped to the width minus 6 pixels.
        DataList lines = null;
        Object item = items.elementAt(4);
        if (item != null) {
            lines = (DataList) item;
        } else {
            String[] wrappedLines = AppConfig.wrapText(items.getString(2), width - 6, UiAssets.getInstance().menuFont());
            lines = AppConfig.toList(wrappedLines);
        }
        return lines;


    }

    private void init(Screen _parentScreen, String title, Hashtable _params, DataList content) {
        this.parentScreen = _parentScreen;
        this.heading = title;
        name = "Alert Screen";
        this.params = _params;
        // A missing "Alert Screen Type" or "Header Alignment" entry makes parseInt throw, so the
        // alert is never built.
        alertType = Integer.parseInt((String) params.get("Alert Screen Type"));
        theme = UiAssets.getInstance();
        headerAlignment = Integer.parseInt((String) params.get("Header Alignment"));
        contentList = content;
        // This must follow the contentList assignment, because buildMessageLines reads it.
        // Wrapping uses the width at that moment.
        layoutMessage();

        DataList menu = new DataList();
        String saveText = "Save";
        String discardText = "Discard";
        DataList saveItem = null;
        DataList discardItem = null;
        DataList discard_cmd;
        DataList save_cmd;

        // RETAIN and unknown types get only Discard (command 31). SAVE adds Save (32) ahead of
        // Discard. OK uses command 33 with params, labelled "Ok".
        switch (alertType) {
            case RETAIN:
                discardText = "Discard";
                discard_cmd = RequestSender.buildCommand(31, null);

                break;

            case SAVE:// BTN2 = 'Save', BTN1 = 'Discard'
                discardText = "Discard";
                saveText = "Save";
                save_cmd = RequestSender.buildCommand(32, null);
                discard_cmd = RequestSender.buildCommand(31, null);

                if (save_cmd != null) {
                    saveItem = new DataList();
                    saveItem.addElement(saveText);
                    saveItem.addElement(save_cmd);
                    saveAction = save_cmd;
                    menu.addElement(saveItem);
                }
                break;

            case OK:

                discard_cmd = RequestSender.buildCommand(33, params);
                discardText = "Ok";
                break;


            default:
                discardText = "Discard";
                discard_cmd = RequestSender.buildCommand(31, null);
                break;
        }

        // A null command adds no Discard key, so the soft key menu can end up empty.
        if (discard_cmd != null) {
            discardItem = new DataList();
            discardItem.addElement(discardText);
            discardItem.addElement(discard_cmd);
            discardAction = discard_cmd;
            menu.addElement(discardItem);
        }

        softKeys = new MenuScreen(this, menu);
    }

    private void layoutMessage() {
        messageLines = buildMessageLines();
    }

    /**
     * Builds the message lines from the content list.
     *
     * @return String[] the message lines.
     */
    private String[] buildMessageLines() {

        String[] lines = null;
        DataList list = loadContent(contentList);

        lines = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            lines[i] = list.getString(i);
        }

        return lines;
    }

    /**
     * Draws the alert's title, message lines and soft keys at the
     * bottom of the display.
     */
    public final void paint() {

        GameDisplay display = GameDisplay.getInstance();
        Graphics graphics = display.graphics;
        // The alert is anchored to the bottom: y = height - ((n + 3) * lineHeight + barHeight).
        // For example, 3 lines, a 12 px font, a 20 px bar and a 320 px display give 320 - 92 =
        // 228.
        int y = display.getHeight() - ((messageLines.length - 1 + 2) * theme.menuFont().getHeight() + theme.softKeyBarHeight() + theme.menuFont().getHeight() * 2);
        int displayHeight = display.getHeight();

        // Define clip
        graphics.setClip(0, y, width, displayHeight);

        // Draw a border and background
        graphics.setColor(0, 0, 0);
        graphics.drawRect(1, y + 1, width - 1, height);
        graphics.setColor(theme.fieldBackColor());
        graphics.fillRect(1, y + 1, width - 1, height);
        graphics.setColor(theme.menuColor());
        graphics.setFont(theme.titleFont());
        int xpos;
        int ypos = y + 1 + 2;//border +padding

        // 1 centres the heading, 2 right-aligns it, and any other value draws it at x 0.
        switch (headerAlignment) {
            case 1:
                xpos = (width - theme.titleFont().stringWidth(heading)) / 2;
                break;
            case 2:
                xpos = (width - theme.titleFont().stringWidth(heading));
                break;
            default:
                xpos = 0;
                break;
        }
        graphics.drawString(heading, xpos, ypos, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(theme.menuColor());
        graphics.setFont(theme.menuFont());

        Font font = theme.menuFont();
        int dy = font.getHeight();
        // The message starts two menu-font lines plus 2 pixels below the top of the heading.
        ypos += 2 * dy + 2;//add space after header

        for (int i = 0; i < messageLines.length; i++) {
            graphics.drawString(messageLines[i], 2, ypos, Graphics.TOP | Graphics.LEFT);
            ypos = ypos + dy;
        }



        theme.paintSoftKeyBar(graphics);
        softKeys.paint();

        display.flushGraphics();
    }

    public final void onHide() {
    }

    /**
     * After this, paint must not run until layoutMessage rebuilds the lines.
     */
    public final void onClose() {
        // clean up components
        messageLines = null;
    }

    public final void collectState() {
    }

    public final void show() {
        ScreenManager.instance.setScreen(this);
    }

    /**
     * Handles the pointer pressed event.
     *
     * @param x the x-coord of the event.
     *
     * @param y the y-coord of the event.
     *
     * @return boolean return true if the event was handled by the
     * widget and false otherwise.
     */
    public final boolean handlePointerPressed(int x, int y) {
        // Presses are ignored; taps act on release only.
        return false;
    }

    /**
     * Handles the pointer released event.
     *
     * @param x the x-coord of the event.
     *
     * @param y the y-coord of the event.
     *
     * @return boolean return true if the event was handled by the
     * widget and false otherwise.
     */
    public final boolean handlePointerReleased(int x, int y) {
        boolean handled = false;
        // for header button
        Font font = theme.softKeyFont();
        int saveWidth = font.stringWidth("Save");
        int discardWidth = font.stringWidth("Discard");
        // Only a tap in the bottom band counts. The left part up to the "Save" width plus 2
        // dispatches saveAction, which only the SAVE type sets. The right part dispatches
        // discardAction.
        if (y > (height - 3) - font.getHeight()) {//here we just need Y coordinate
            if (x < saveWidth + 2) {
                // handle event call command
                RequestSender.dispatchRequest(saveAction);
                handled = true;
            } else if (x > width - discardWidth) {
                // handle event call command
                RequestSender.dispatchRequest(discardAction);
                handled = true;

            }
        }
        return handled;
    }

    /**
     * The parent is sized and painted first because the alert draws over it. The lines are rebuilt
     * so wrapping follows the new width.
     */
    public final void onLayout() {
        parentScreen.setSize(width, height);
        parentScreen.paint();
        layoutMessage();
    }
}
