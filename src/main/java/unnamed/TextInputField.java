/*
 * Implements a single-line text entry widget drawn on the game canvas, whose actual editing
 * happens in a native TextBox. applyConfig and readData set the constraint flags, length limits,
 * label and initial text. setText and backspace keep text, textValue, cursorPos and the visible
 * window viewStart..viewEnd consistent, and setBounds narrows that window to what fits. Key and
 * pointer handlers move the cursor or open the TextBox, and commandAction copies the edited string
 * back and returns to the canvas.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputField extends TextPanel  implements CommandListener {

    private String name;
    private DataList valueList;
    public StringBuffer text; //data collected from user
    //// the text being edited, converted from StringBuffer
    private String textValue;
    private String hint;  // hint text
    public int maxLength;
    private int minLength;
    /**
     * TextField constraint bits, possibly combined from the value list.
     */
    public long flags;

    /**
     * Index into text, from 0 up to its length.
     */
    private int cursorPos;
    private int viewStart;   /// the beginning index of the text to render into the text field
    private int viewEnd;    /// the ending index of the text to render into the text field
    private int fieldWidth;  // The width of the text box less the left and right margins
    public boolean readOnly;

    /**
     * Creates a new instance for the given parent.
     */
    public TextInputField(ItemListScreen aParent, Font aKeyFont, int aKeyFontColor, Font aTextFont, int aTextFontColor, Hashtable labels) {
        super(aParent, aKeyFont, aKeyFontColor, aTextFont, aTextFontColor, labels);
    }

    /**
     * Initialise the widget from the values in the given config list
     * @param data
     */
    public void applyConfig(DataList data) {
        // Config positions: 3 name, 4 flags, 5 max length, 6 min length, 7 label, 8 an optional
        // list of flag values.
        name = data.getString(3);
        flags = data.getInt(4);
        maxLength = data.getInt(5);
        minLength = data.getInt(6);

        if (!AppConfig.isNullOrEmpty(data.getString(7))) {
            key = data.getString(7);
        }

        // When a flag list is present, its OR replaces the flags read from position 4.
        if (data.getList(8) != null) {
            valueList = data.getList(8);
            computeFlags();
        }
        // Starts empty with capacity maxLength, so the view window is 0..0.
        text = new StringBuffer(maxLength);
        viewStart = 0;
        viewEnd = text.length();

        // Only the exact UNEDITABLE value clears selection; UNEDITABLE combined with other bits
        // does not.
        if (flags == TextField.UNEDITABLE) {
            super.selected = false;
        }

        hint = "Press key to edit.";
        // True unless bit value 2 is set, and also when flags is exactly 3: flags 2 gives false,
        // while 3 and 0 give true.
        readOnly = (flags & 2L) != 2L ||
                (flags == 3L);

    }

    private void computeFlags() {
        // ORs every Integer in valueList, so [2, 65536] gives 65538. An empty list leaves flags
        // unchanged.
        if (valueList.size() == 1) {
            flags = ((Integer) valueList.elementAt(0)).intValue();
        } else if (valueList.size() >= 2) {
            flags = ((Integer) valueList.elementAt(0)).intValue();
            flags = flags | ((Integer) valueList.elementAt(1)).intValue();
            for (int i = 2; i < valueList.size(); i++) {
                flags = flags | ((Integer) valueList.elementAt(i)).intValue();
            }
        }
    }

    /**
     * Reads the data from the given config list.
     */
    public void readData(DataList data) {
        if (!AppConfig.isNullOrEmpty(data.getString(0))) {
            key = data.getString(0);
        }

        // Initial text is taken only while textValue is still null, so later calls leave edited
        // text as it is.
        if (data.getString(1) != null && textValue == null) {
            setText(data.getString(1));
        }
    }

    private void setText(String value) {
        if (value != null) {
            text = new StringBuffer(value);
            textValue = text.toString();
        } else {
            textValue = "";
            text = new StringBuffer(textValue);
        }

        viewStart = 0;

        // Text longer than maxLength is cut: maxLength 4 with "123456" gives "1234", a window of
        // 0..4 and the cursor at 4.
        if (textValue.length() > maxLength) {
            textValue = textValue.substring(0, maxLength);
            text = new StringBuffer(textValue);
        }

        viewEnd = textValue.length();

        this.cursorPos = viewEnd;
    }

    public void computeHeight(int i) {
        height = super.measureHeight(key, i);
    }

    public void paintContent(Graphics g) {
        drawField(g);
    }

    /**
     * Render the text in a text field. Label is drawn above the field.
     */
    private void drawField(Graphics g) {
        int ty = y;
        int tx = 8;
        String str = null;

        // The label comes from the wrapped lines if set, otherwise key on one line; each row moves
        // ty down by the font height plus 2.
        if (!AppConfig.isNullOrEmpty(key)) {
            g.setColor(this.textColor);
            g.setFont(super.textFont);
            if (this.lines != null) {
                for (int i = 0; i < this.lines.length; i++) {
                    str = this.lines[i];
                    g.drawString(str, tx, ty, Graphics.LEFT | Graphics.TOP);
                    ty += super.textFont.getHeight() + 2;
                }
            } else {
                g.drawString(key, tx, ty, Graphics.LEFT | Graphics.TOP);
                ty += super.textFont.getHeight() + 2;
            }

        }


        int textAreaHeight = footerFont.getHeight() + 4;
        tx = 8;
        g.setColor(skin.fieldBackColor());
        //drawn from outside in.
        g.fillRect(8, ty, fieldWidth - tx, textAreaHeight);

        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();

        // When the current clip starts above the field and is taller than it, the clip keeps its
        // own vertical span; otherwise it is narrowed to the field box. A false result from
        // setClipRegion draws nothing.
        if (clipY < ty && clipHeight > textAreaHeight) {
            if (!super.setClipRegion(8, clipY, fieldWidth - tx, clipHeight)) {
                return;
            }
        } else {
            if (!super.setClipRegion(8, ty, fieldWidth - tx, textAreaHeight)) {
                return;
            }
        }


        g.setColor(footerColor);
        g.setFont(footerFont);

        if (textValue == null) {
            textValue = "";
        }
        // Masking overwrites textValue itself with the same number of asterisks, which is why
        // openEditor reloads it from text.
        if ((flags & TextField.PASSWORD) == TextField.PASSWORD) {
            StringBuffer masked = new StringBuffer(textValue.length());
            for (int i = 0; i < textValue.length(); i++) {
                masked.append('*');
            }
            textValue = masked.toString();
        }

        String text2draw = textValue.substring(viewStart, viewEnd);
        // An empty window on the active field shows the hint instead.
        if (text2draw.length() == 0 && active) {
            text2draw = hint;
        }
        g.drawString(text2draw, 10, ty + 2, Graphics.LEFT | Graphics.TOP);
    }

    // overrides Widget.
    public boolean handleKey(int i) {
        // Any field with the UNEDITABLE bit ignores keys and lets the caller handle them.
        if ((flags & TextField.UNEDITABLE) == TextField.UNEDITABLE) {
            /// static text fields are not editable.
            return false;
        }

        switch (i) {
            case Canvas.LEFT: {
                if (cursorPos > 0) {
                    // correct view bounds if cursor corresponds with a boundary
                    if (cursorPos == viewStart) {
                        viewStart--;
                        viewEnd--;
                    }

                    cursorPos--;
                    render();
                }
                return true;
            }
            case Canvas.RIGHT: {
                if (text.length() != cursorPos) {
                    // correct view bounds if cursor corresponds with a boundary
                    if (cursorPos == viewEnd && viewEnd < textValue.length()) {
                        viewStart++;
                        viewEnd++;
                    }

                    cursorPos++;
                    render();
                }

                return true;
            }
            case Canvas.FIRE:
                openEditor();
                return true;
        }
        return false;
    }

    // overrides Widget.
    public boolean handleKeyUp(int k) {

        int action = 0;

        // Codes 47 to 58 skip game-action mapping. Any other code that maps to an arrow returns
        // false, so the screen can move focus.
        if (k < 47 || k > 58) {
            GameDisplay display = GameDisplay.getInstance();
            action = display.getGameAction(k);
            switch (action) {
                case Canvas.DOWN:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.UP:
                    return false;
                default:
                    break;
            }
        }


        // The clear key deletes one character and any other non-negative code opens the editor;
        // other negative codes are not handled.
        if (k >= 0 || k == AppConfig.clearKeyCode) {
            if ((flags & TextField.UNEDITABLE) == TextField.UNEDITABLE) {
                /// static text fields are not editable.
                return false;
            }
            if (k == AppConfig.clearKeyCode) {
                backspace();
                return true;
            } else {
                openEditor();
                return true;
            }
        } else {
            return false;
        }

    }

    public void backspace() {
        if (this.text.length() > 0) {
            // Deletes the character before the cursor. The window check compares against the old
            // textValue length, which is updated only afterwards: text "abc" with cursor 3 and
            // window 0..3 becomes "ab" with window 0..2 and cursor 2.
            if (this.cursorPos != 0) {
                this.text.deleteCharAt(this.cursorPos - 1);
                // A scrolled window shifts left by one; an unscrolled window ending at the text
                // end shrinks by one.
                if (this.viewStart != 0) {
                    this.viewStart--;
                    this.viewEnd--;
                } else if (this.viewEnd == this.textValue.length()) {
                    this.viewEnd--;
                }

                this.cursorPos--;
                this.textValue = this.text.toString();
                render();
            }
        }
    }

    private void openEditor() {
        TextBox box = null;
        try {
            // The flags serve as TextBox constraints; if the constructor throws, the box is
            // rebuilt with ANY.
            box = new TextBox("", null, this.maxLength, (int) this.flags);
        } catch (Exception e) {
            box = new TextBox("", null, this.maxLength, TextField.ANY);
        }
        if (!AppConfig.isNullOrEmpty(this.key)) {
            box.setTitle(this.key);
        }

        if ((flags & TextField.PASSWORD) == TextField.PASSWORD) { // In case of password input
            this.textValue = this.text.toString();
        }

        try {
            // setString throws IllegalArgumentException when the text breaks the constraints. For
            // flags exactly NUMERIC with an all-digit value within maxLength, the box is switched
            // to PHONENUMBER and filled again; any other case leaves the box empty.
            box.setString(this.textValue);
        } catch (IllegalArgumentException e) {
            try {
                if ((int) this.flags == TextField.NUMERIC && this.textValue.length() <= this.maxLength) {
                    boolean isNumeric = true;
                    for (int i = 0; i < this.textValue.length(); i++) {
                        char c = this.textValue.charAt(i);
                        if (!Character.isDigit(c)) {
                            isNumeric = false;
                            break;
                        }
                    }

                    if (isNumeric) {
                        box.setConstraints(TextField.PHONENUMBER);
                        box.setString(this.textValue);
                    }
                }
            } catch (IllegalArgumentException e1) {
            }
        }

        // Delete removes the character before the caret inside the box, and Ok copies the string
        // back in commandAction.
        box.addCommand(new Command("Delete", Command.CANCEL, 1));
        box.addCommand(new Command("Ok", Command.OK, 1));
        box.setCommandListener(this);
        Display.getDisplay(AppMidlet.instance).setCurrent(box);
    }

    public Hashtable getState() {
        Hashtable state = new Hashtable();
        // Keyed by the configured name and holding text, not the possibly masked textValue.
        state.put(name, text.toString());

        return state;
    }

    // overrides Widget.
    public void drawFocusFrame() {
        render();
        super.drawFocusFrame();
    }

    // overrides Widget.
    public void clearFocusFrame() {
        super.clearFocusFrame();
    }

    /**
     * Called by TextBox after a command action has occurred.
     */
    public void commandAction(Command c, Displayable disp) {
        TextBox box = (TextBox) disp;
        if (c.getLabel().equals("Ok")) {
            // setText applies the maxLength cut again and resets the window and cursor before the
            // canvas is shown.
            setText(box.getString());

            Display.getDisplay(AppMidlet.instance).setCurrent(GameDisplay.getInstance());

            render();
        }

        if (c.getLabel().equals("Delete")) {
            int posToDelete = 0;
            try {
                // With the caret at 0 the position is -1; the resulting
                // StringIndexOutOfBoundsException is caught and nothing is deleted. The box stays
                // on screen after Delete.
                posToDelete = box.getCaretPosition() - 1;
                box.delete(posToDelete, 1);
            } catch (StringIndexOutOfBoundsException e) {
                return;
            }
        }

    }

    // overrides Widget
    public boolean handlePointerPressed(int x, int y) {
        // The hit test uses strict bounds, so a press exactly on an edge is not handled.
        if ((x > this.x && x < this.x + this.width) && y > this.y && y < this.y + this.height) {
            if ((flags & TextField.UNEDITABLE) == TextField.UNEDITABLE) {
                /// static text fields are not editable.
                return false;
            }
            setFocus(true);
            return true;

        }
        return false;
    }

    // overrides Widget.         
    public boolean handlePointerDragged(int x, int y) {
        return false;
    }

    // overrides Widget.
    public boolean handlePointerReleased(int x, int y) {
        if ((x > this.x && x < this.x + this.width) && y > this.y && y < this.y + this.height) {
            // Unlike the press and key handlers, only the exact UNEDITABLE value is refused here.
            // Both remaining branches open the editor.
            if (flags == TextField.UNEDITABLE) {
                return false;
            }

            if ((flags & 2L) != 2L) {
                openEditor();
                return true;
            }
            openEditor();
            return true;
        }
        return false;
    }

    // Property Widget.isValid.
    public boolean isValid() {
        // The field is valid once text has at least minLength characters, so minLength 0 accepts
        // an empty field.
        if (text.length() < minLength) {
            return false;
        }
        return true;
    }

    // Property Widget.key.
    public String getKey() {
        return name;
    }

    /**
     * Returns the message items for the minimum length check of this TextInputField.
     */
    public DataList getErrorTemplate() {
        DataList items = new DataList();
        // The placeholders are filled from the table that follows; the label falls back to name
        // when key is null.
        items.addElement("#WIDGETLABEL can not be less than #MINLENGTH.");

        Hashtable props = new Hashtable();
        props.put("#WIDGETLABEL", (key != null) ? key : name);
        props.put("#WIDGETNAME", name);
        props.put("#MINLENGTH", String.valueOf(minLength));

        items.addElement(props);
        return items;
    }

    public void setBounds(int x, int y, int w, int h) {
        // Keeps the current x and height rather than the x and h passed in; only y and w are
        // taken.
        super.setBounds(this.x, y, w, this.height);
        fieldWidth = w - 8;

        // For fields with bit value 2 and some text, the window is shrunk from the left until the
        // tail fits fieldWidth - 8 pixels, so the end of the text stays visible. A cursor outside
        // the window is moved to its end.
        if ((flags & 2L) == 2L && textValue != null) {
            viewStart = 0;
            viewEnd = textValue.length();

            String text2draw = textValue.substring(viewStart, viewEnd);
            int targetWidth = fieldWidth - 8;

            while (footerFont.stringWidth(text2draw) > targetWidth) // determine number of chars that fit in taget width
            {
                viewStart++;
                text2draw = textValue.substring(viewStart, viewEnd);

            }

            if (cursorPos < viewStart || cursorPos > viewEnd) {
                cursorPos = viewEnd;
            }
        }


    }
}
