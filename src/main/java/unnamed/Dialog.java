/*
 * Builds and draws a modal message screen: a title bar, a block of word-wrapped text centred
 * vertically, and a soft-key bar with one or two buttons. Every constructor ends in configure,
 * which picks button labels and commands from the action bits. When setup fails, configure falls
 * back to a single Exit button, and then calls onLayout to turn the message into the lines array
 * that paint reads. onClose clears that array, and paint draws nothing while it is null.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog extends Screen {

    private DataList messageList;
    private String[] lines;
    /**
     * A non-zero value makes layoutMessage add an "Error  N:" line above the message.
     */
    private long errorCode;
    /**
     * 1 centres the heading, 2 right-aligns it, and any other value draws it at x 0; configure
     * sets 1.
     */
    private int alignment;
    private String heading;
    private DataList primaryButton;
    private DataList altButton;

    /**
     * The errorCode argument is not passed on: configure receives 0, so no error line is shown.
     */
    public Dialog(String title, int actionBits, String text, int errorCode) {
        this(title, actionBits, text, null, null, errorCode);
    }

    public Dialog(String title, int actionBits, String text, DataList primaryData, DataList altData, int errorCode) {
        super(true);
        DataList texts = new DataList();

        // Null, empty or whitespace-only text is replaced with a generic failure message, so the
        // body always has one entry.
        if (text != null && text.trim().length() > 0) {
            texts.addElement(text);
        } else {
            texts.addElement("System is unable to process your request. Please try again later.");
        }

        configure(title, actionBits, 0, texts, primaryData, altData);
    }

    public Dialog(ServiceException se, int actionBits) {
        super(true);
        // The exception's severity serves as the action bits and its code as the error code; the
        // actionBits argument is not read. A null context shows the title "Info".
        configure(se.context != null ? se.context : "Info", se.severity, se.code, se.messages, null, null);

    }

    public Dialog(ServiceException se, DataList primaryData, DataList altData, int actionBits) {
        super(true);
        configure(se.context != null ? se.context : "Info", se.severity, se.code, se.messages, primaryData, altData);

    }

    private void configure(String title, int actionBits, long errorCode, DataList texts, DataList primaryData, DataList altData) {
        String primaryLabel = null;
        String altLabel = null;
        DataList buttonsList = new DataList();
        DataList buttonPair;
        Screen screen = ScreenManager.currentScreen();
        
        try {
            this.heading = title;
            name = "Message Screen";
            theme = UiAssets.getInstance();
            this.errorCode = errorCode;
            alignment = 1; // centred
            messageList = texts;
            switch (actionBits) {
                case 1:
                    //one button only
                    primaryLabel = "Ok";
                    if (primaryData == null) {
                        // A splash screen with an empty stack has nothing to return to. The thrown
                        // Exception is caught below and produces the single Exit button.
                        if (screen instanceof SplashScreen && ScreenManager.instance.isStackEmpty()) {
                            throw new Exception();
                        } else {
                            // This applies only when the current screen is neither the progress
                            // bar nor already on the stack. With a previous screen, Ok gets pair
                            // command (2, 12); with an empty stack, the button becomes Exit with
                            // command 7. Otherwise primaryData stays null and receives the default
                            // below.
                            if (!screen.name.equals("progressbar screen") && !ScreenManager.instance.stackContains(screen)) {
                                if (ScreenManager.instance.previousScreen != null) {
                                    primaryData = RequestSender.buildPairCommand(2, 12, null);
                                } else if (ScreenManager.instance.isStackEmpty()) {
                                    primaryLabel = "Exit";
                                    primaryData = RequestSender.buildCommand(7, null);
                                }
                            }

                        }
                    }

                    break;
                case 2:
                    //two buttons needed now
                    altLabel = "Retry";
                    primaryLabel = "Cancel";
                    break;
                case 3:
                    altLabel = "Yes";
                    primaryLabel = "No";
                    break;
            }

            if (primaryData == null) {
                primaryData = RequestSender.buildCommand(2, null);
            }

            // The alt pair is added before the primary one, so it comes first in the soft-key
            // list.
            if (altData != null) {
                buttonPair = new DataList();
                buttonPair.addElement(altLabel);
                altButton = altData;
                buttonPair.addElement(altButton);
                buttonsList.addElement(buttonPair);
            }

            buttonPair = new DataList();
            buttonPair.addElement(primaryLabel);
            primaryButton = primaryData;
            buttonPair.addElement(primaryButton);
            buttonsList.addElement(buttonPair);
            softKeys = new MenuScreen(this, buttonsList);
        } catch (ServiceException se) {
            applyFallback(errorCode, texts);
            buttonPair = new DataList();
            buttonPair.addElement("Exit");
            primaryButton = RequestSender.buildCommand(7, null);
            buttonPair.addElement(primaryButton);
            buttonsList.addElement(buttonPair);
            softKeys = new MenuScreen(this, buttonsList);
        } catch (Exception e) {
            buttonPair = new DataList();
            // theme is already assigned before the splash-screen throw, so defaults are loaded
            // here only if UiAssets.getInstance returned null.
            if (theme == null) {
                applyFallback(errorCode, texts);
            }
            buttonPair.addElement("Exit");
            primaryButton = RequestSender.buildCommand(7, null);
            buttonPair.addElement(primaryButton);
            buttonsList.addElement(buttonPair);
            softKeys = new MenuScreen(this, buttonsList);
        }

        // Runs on every path, including both catch blocks, so lines exists before the first paint.
        onLayout();
    }

    private void applyFallback(long errorCode, DataList texts) {
        theme = UiAssets.createDefaults();
        this.errorCode = errorCode;
        this.messageList = texts;
    }

    private String[] wrapLines(DataList texts) {
        DataList rows = new DataList();
        String[] lines = null;
        Font font = theme.menuFont();
        String[] wrapped = null;

        //calculate number of lines required
        String finalRow;
        // Only the last entry of texts is wrapped and shown; earlier entries do not appear.
        finalRow = texts.getString(texts.size() - 1);
        wrapped = AppConfig.wrapText(finalRow, width, font);

        for (int i = 0; i < wrapped.length; i++) {
            rows.addElement(wrapped[i]);
        }

        lines = new String[rows.size()];
        rows.copyInto(lines);
        rows.removeAllElements();
        return lines;
    }

    public void paint() {
        String[] lines = this.lines; // onClose may drop them on the key thread while a job thread paints
        if (lines == null) {
            return; // closed before this paint ran: nothing of it to show
        }
        GameDisplay display = GameDisplay.getInstance();
        Graphics g = display.graphics;
        theme.paintClipped(g, 0, 0, width, height);
        int x = 0, y = 0;

        theme.paintTopBar(g);
        g.setColor(theme.titleColor());
        g.setFont(theme.titleFont());
        // Centres the title font vertically inside the title bar.
        y = (theme.titleBarHeight() - theme.titleFont().getHeight()) / 2;


        switch (alignment) {
            case 1: // centred
                x = (width - theme.titleFont().stringWidth(heading)) / 2;
                break;
            case 2: // right aligned
                x = width - theme.titleFont().stringWidth(heading);
                break;
            default:
                x = 0;
                break;
        }

        g.drawString(heading, x, y, Graphics.TOP | Graphics.LEFT);

        //lines
        g.setColor(theme.menuColor());
        Font font = theme.menuFont();
        g.setFont(font);


        int lineHeight = font.getHeight();

        // y starts on the row centred on screen. With 3 lines, lines[1] goes on that row, lines[0]
        // one row above and lines[2] one row below. With 4 lines, lines[1] goes on the centre row,
        // lines[0] above it, and lines[2] and lines[3] below.
        y = (height - lineHeight) / 2;

        int lineX = 3;


        //odd number of lines, 1st draw one in centre, top down for top half
        if (lines.length % 2 != 0) {
            g.drawString(lines[lines.length / 2], lineX, y, Graphics.TOP | Graphics.LEFT);
            y -= lineHeight;
        }

        //bottom up for top half
        for (int i = lines.length / 2 - 1; i >= 0; i--) {
            g.drawString(lines[i], lineX, y, Graphics.TOP | Graphics.LEFT);
            y -= lineHeight;
        }

        //bottom half
        y = (height - lineHeight) / 2 + lineHeight;
        int start = lines.length % 2 == 0 ? lines.length / 2 : lines.length / 2 + 1;

        //top down for bottom half
        for (int i = start; i < lines.length; i++) {
            g.drawString(lines[i], lineX, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }

        //header
        g.setClip(0, height - theme.softKeyBarHeight(), width, theme.softKeyBarHeight());
        theme.paintSoftKeyBar(g);

        softKeys.paint();

        display.flushGraphics();
    }

    public void onHide() {
    }

    public void onClose() {
        lines = null;
    }

    public void collectState() {
    }

    public void show() {

        // Nothing is pushed once the app has started exiting.
        if (!AppConfig.exiting) {
            ScreenManager.instance.setScreen(this);
        }
    }

    public void onLayout() {
        layoutMessage();
    }

    private void layoutMessage() {
        String[] wrappedLines = null;

        wrappedLines = wrapLines(messageList);
        // Example: code 42 with two wrapped lines gives three lines, the first being "Error  42:".
        if (errorCode == 0) {
            lines = wrappedLines;
        } else {
            lines = new String[wrappedLines.length + 1];
            lines[0] = "Error  " + errorCode + ":";
            System.arraycopy(wrappedLines, 0, lines, 1, wrappedLines.length);
        }
    }
}
