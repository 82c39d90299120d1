/*
 * Draws a bordered grid of text cells inside a screen area, or a wrapped message when no rows are
 * given, and lets the arrow keys page through rows and columns. Setup runs in order: applyConfig
 * picks fonts and colours; readData reads title, columns, rows and message; setBounds computes
 * column widths, the wrapped title and how many rows fit. paintContent draws from the current
 * first row and column at the pen cursorX/cursorY and resets the pen afterwards. handleKey moves
 * the first row or column, or shifts the pen left to page across a column wider than the view,
 * then re-renders.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTable extends BaseScreen {
    private int contentWidth = 0;
    private Font titleFont;
    private int titleColor;
    private Font itemFont;
    private int itemColor;
    private Font selectedFont;
    private int selectedColor;
    private int borderColor;
    private int columnCount;
    private DataList columns;
    private DataList rows;
    private int rowCount;
    private int rowHeightBase;
    private String[] messageLines;
    private String[] titleLines;
    /**
     * Pen position for the next paint: setBounds and the end of paintContent put it at the content
     * origin, and handleKey may shift cursorX left before a render to scroll horizontally.
     */
    private int cursorY = 0;
    private int cursorX = 0;
    private int visibleRowCount;
    private int currentColumnWidth;
    private int drawnWidth;
    private int firstRowIndex = 0;
    private int firstColumnIndex = 0;
    private int savedOffset = 0;
    /**
     * atLeftEdge marks that the first visible column is wider than the view and is being paged
     * through; atRightEdge marks that paging has reached that column's end.
     */
    private boolean atLeftEdge = false;
    private boolean atRightEdge = false;
    private int overflowWidth;
    /**
     * Paging progress into a wide column, starting at contentWidth; savedOffset holds that
     * column's width.
     */
    private int savedCursorX;
    private int totalWidth = 0;
    private int titleHeight;
    private String messageText;
    private String titleText;
    private int[] columnWidths;
    public int titleAreaHeight;
    public int rowHeight;

    public final void paintContent(Graphics g) {
        g.setClip(x + 3, this.y, width, height);

        if (messageLines != null) {
            g.setFont(itemFont);
            g.setColor(itemColor);
            int totalMsgHeight = messageLines.length * itemFont.getHeight();
            // Message lines are centred vertically as a block; for example, 3 lines of a 14-pixel
            // font in a 100-pixel area start 29 pixels below the top.
            int paintY = this.y + (height - totalMsgHeight) / 2;

            for (int i = 0; i < messageLines.length; i++) {
                g.drawString(messageLines[i], cursorX, paintY, Graphics.LEFT | Graphics.TOP);
                paintY += itemFont.getHeight();
            }
            return;
        } else {
            // Title lines are dropped from the bottom until one row plus 4 pixels of margin fits
            // below the title. With height 60, a 50-pixel title area and 22-pixel rows, 10 < 26,
            // so a line goes. Dropping the last line removes the title entirely.
            while ((height - titleAreaHeight) < (rowHeight + 2 + 2) && titleLines != null) {
                dropLastTitleLine();
                updateTitleHeight();
            }
        }
        computeVisibleRows();

        if (titleLines != null) {
            setFontAndColor(g, titleFont, titleColor);
            int paintY = cursorY;

            for (int i = 0; i < titleLines.length; i++) {
                g.drawString(titleLines[i],
                    x + width / 2 - g.getFont().stringWidth(titleLines[i]) / 2,
                    paintY, Graphics.LEFT | Graphics.TOP);
                paintY += titleFont.getHeight();
            }
            cursorY += titleAreaHeight;
        }
        drawnWidth = x + 3;

        // Cells are drawn column by column: each visible row of one column top to bottom, then the
        // pen returns to the top, below the title, and moves right by the column width. Drawing
        // stops once the pen passes the width, so the last column drawn may be clipped.
        for (int col = firstColumnIndex; col < columnCount && cursorX <= width; col++) {
            DataList colConfig = columns.getList(col);
            short colType = colConfig.getShort(0);
            currentColumnWidth = columnWidths[col];
            // drawnWidth sums the drawn column widths from x + 3; handleKey uses it to tell
            // whether anything lies past the right edge.
            drawnWidth += currentColumnWidth;

            for (int row = firstRowIndex; row < firstRowIndex + visibleRowCount; row++) {
                DataList rowConfig = rows.getList(row);
                int alignment = colConfig.getInt(1);
                short rowType = rowConfig.getShort(0);
                int cellAlignment = rowConfig.getInt(1);
                DataList cells = rowConfig.getList(2);
                DataList cell = cells.getList(col);
                String cellText = cell.getString(0);
                int bgColor = cell.getInt(1);

                g.setColor(borderColor);
                g.drawRect(cursorX, cursorY, currentColumnWidth, rowHeight);

                // A background of -1 means none; otherwise the fill is inset 2 pixels to keep the
                // border visible.
                if (bgColor != -1) {
                    g.setColor(bgColor);
                    g.fillRect(cursorX + 2, cursorY + 2, currentColumnWidth - 3, rowHeight - 3);
                }
                setFontAndColor(g, itemFont, itemColor);

                // Column or row type 1 switches the cell to the selected font and colour.
                if (colType == 1 || rowType == 1) {
                    setFontAndColor(g, selectedFont, selectedColor);
                }

                // A cell alignment other than -1 overrides the column's: 1 centres, 2
                // right-aligns, anything else indents 3 pixels. Text 20 wide centred in a 60-pixel
                // column lands at cursorX + 30 - 10 = cursorX + 20.
                if (cellAlignment != -1) {
                    alignment = cellAlignment;
                }

                int textX = cursorX;
                int textWidth = g.getFont().stringWidth(cellText);

                switch (alignment) {
                case 1:
                    textX += (currentColumnWidth / 2) - (textWidth / 2);
                    break;
                case 2:
                    textX += currentColumnWidth - textWidth;
                    break;
                default:
                    textX += 3;
                }
                g.drawString(cellText, textX,
                    cursorY + ((rowHeight / 2) - (g.getFont().getBaselinePosition() / 2)),
                    Graphics.LEFT | Graphics.TOP);

                cursorY += rowHeight;
            }
            cursorX += currentColumnWidth;
            cursorY = this.y + 2;

            if (titleLines != null) {
                cursorY += titleAreaHeight;
            }
        }
        // Positive when the drawn columns run past the width; drawFocusFrame uses it to show the
        // right arrow.
        overflowWidth = cursorX - width;

        if (active && cursorX > width) {
            showRightArrow = true;
        }

        // A first column wider than the whole view switches on paging within that column unless
        // its end has already been reached.
        if (!atRightEdge && columnWidths[firstColumnIndex] > width) {
            atLeftEdge = true;
        }
        // The next paint starts at the origin unless handleKey shifts the pen first.
        cursorY = this.y + 2;
        cursorX = x + 3;

        if (active && (firstRowIndex + visibleRowCount < rowCount)) {
            showDownArrow = true;
        }

        if (firstColumnIndex > 0) {
            showLeftArrow = true;
        }

        if (firstRowIndex > 0) {
            showUpArrow = true;
        }
        paintArrows();
    }

    private static void setFontAndColor(Graphics g, Font f, int color) {
        g.setFont(f);
        g.setColor(color);
    }

    public final void applyConfig(DataList config) {
        borderColor = config.getInt(3);

        // A font id of -1 falls back to the skin's menu font and colour, and the selected style
        // falls back to the item style; this must run before readData, which needs both fonts.
        if (config.getShort(4) != -1) {
            titleFont = AppConfig.getFont(config.getShort(4));
            titleColor = config.getInt(5);
        } else {
            titleFont = skin.menuFont();
            titleColor = skin.menuColor();
        }

        if (config.getShort(6) != -1) {
            itemFont = AppConfig.getFont(config.getShort(6));
            itemColor = config.getInt(7);
        } else {
            itemFont = skin.menuFont();
            itemColor = skin.menuColor();
        }

        if (config.getShort(8) != -1) {
            selectedFont = AppConfig.getFont(config.getShort(8));
            selectedColor = config.getInt(9);
        } else {
            selectedFont = itemFont;
            selectedColor = itemColor;
        }
    }

    /**
     * Reads element 0 as the title, 1 as the column count, 2 as the columns, 3 as the rows and 4
     * as the message. With no rows and a non-blank trimmed message the table becomes a message,
     * and no row height is computed.
     */
    public final void readData(DataList data) {
        totalWidth = 0;

        if (data == null) {
            return;
        } else {
            messageText = data.getString(4);
            rows = data.getList(3);
            columnCount = data.getInt(1);
            columns = data.getList(2);
            titleText = data.getString(0);

            if (rows == null && messageText != null) {
                messageText = messageText.trim();

                if (!messageText.equals("")) {
                    return;
                }
            }
            rowCount = rows != null ? rows.size() : 0;
            // Rows are 6 pixels taller than the larger of the item and selected fonts; fonts of 14
            // and 16 give 22.
            rowHeightBase = ((itemFont.getHeight() >= selectedFont.getHeight()) ? itemFont
                .getHeight() : selectedFont.getHeight());
            rowHeight = rowHeightBase + 6;
            return;
        }
    }

    private void computeVisibleRows() {
        // Counts the rows that fit below the title plus 4 pixels of margin and 2 more, capped at
        // rowCount. Height 120, a 16-pixel title and 22-pixel rows give (120 - 2 - 20) / 22 = 4,
        // or 116 / 22 = 5 with no title.
        visibleRowCount = (titleLines != null)
            ? ((height - 2 - (titleHeight + 2 + 2)) / rowHeight)
            : ((height - 2 - 2) / rowHeight);

        if (rowCount < visibleRowCount) {
            visibleRowCount = rowCount;
        }
    }

    /**
     * Widens every column in proportion so the set fills width - 6; multiplying before dividing
     * keeps small widths from truncating to zero. Widths 40 and 30 (total 70) in a 146-pixel area
     * become 80 and 60.
     */
    private void scaleColumnWidths() {
        int ratio = 0;
        int adjustedWidth = width - 6;
        int original = 0;

        for (int i = 0; i < columns.size(); i++) {
            original = columnWidths[i];
            ratio = original * adjustedWidth / totalWidth;
            columnWidths[i] = ratio;
        }
    }

    /**
     * Copies all lines except the last into a shorter array; a single line leaves no title at all.
     */
    private void dropLastTitleLine() {
        if (titleLines.length > 1) {
            String[] newLines = new String[titleLines.length - 1];

            for (int i = 0; i < titleLines.length; i++) {
                if (i == titleLines.length - 2) {
                    newLines[i] = titleLines[i];

                    break;
                } else {
                    newLines[i] = titleLines[i];
                }
            }
            titleLines = newLines;
        } else {
            titleLines = null; // not even one title line leaves room for a row
        }
    }

    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
        // LEFT steps back a column. At column 0 it reports the key unused only when the view sits
        // at a wide column's end with the pen left of the origin. Otherwise the paging state is
        // reset, so the next paint starts at the column's left edge.
        case Canvas.LEFT:

            if (firstColumnIndex != 0) {
                firstColumnIndex--;
            } else if (atRightEdge && cursorX < 0) {
                return false;
            }
            savedCursorX = contentWidth;

            if (firstColumnIndex == 0) {
                showLeftArrow = false;
            }
            atLeftEdge = false;
            atRightEdge = false;
            render();

            return true;

        case Canvas.RIGHT:

            // When all drawn columns end left of the width, nothing lies to the right, so the key
            // is passed on.
            if (drawnWidth < width) {
                return false;
            } else if (((firstColumnIndex + 1) != columnCount) || atLeftEdge) {
                atRightEdge = false;
                firstColumnIndex++;

                // Inside a column wider than the view the index isn't advanced; the pen shifts
                // left by savedCursorX - 6, which grows by contentWidth - 6 each press. With
                // contentWidth 131 and a 300-pixel column, the first press shifts 125 and leaves
                // savedCursorX at 256, still under 300. The second shifts 250 and reaches 381, so
                // the shift is cut by 381 - 300 + 2 = 83 to 167, and atRightEdge is set.
                if (atLeftEdge) {
                    firstColumnIndex--;
                    cursorX = cursorX - (savedCursorX - 6);
                    savedCursorX = savedCursorX + (contentWidth - 6);
                    savedOffset = columnWidths[firstColumnIndex];

                    if (savedOffset > savedCursorX) {
                        atRightEdge = false;
                        atLeftEdge = true;
                    } else {
                        cursorX = cursorX + ((savedCursorX - savedOffset) + 2);
                        savedCursorX = contentWidth;
                        atRightEdge = true;
                        atLeftEdge = false;
                    }
                }

                if ((firstColumnIndex == 0 && cursorX < 0) || (firstColumnIndex > 0)) {
                    showLeftArrow = true;
                }
                showRightArrow = false;
                render();

                return true;
            }

            return false;

        case Canvas.UP:

            // UP and DOWN move the first visible row by one and report the key unused at the top,
            // or when the last row already shows.
            if (firstRowIndex == 0) {
                return false;
            } else {
                firstRowIndex--;

                if (firstRowIndex == 0) {
                    showUpArrow = false;
                }

                // Each paint resets the pen, so the horizontal paging offset is rebuilt from the
                // saved paging state before re-rendering.
                if (savedCursorX > contentWidth) {
                    cursorX = cursorX - (savedCursorX - contentWidth);
                }

                if ((savedCursorX == contentWidth) && atRightEdge) {
                    cursorX = cursorX + (savedCursorX - savedOffset);
                }
                render();

                return true;
            }

        case Canvas.DOWN:

            if ((firstRowIndex + visibleRowCount) == rowCount) {
                return false;
            } else {
                firstRowIndex++;

                if (savedCursorX > contentWidth) {
                    cursorX = cursorX - (savedCursorX - contentWidth);
                }

                if ((savedCursorX == contentWidth) && atRightEdge) {
                    cursorX = cursorX + (savedCursorX - savedOffset);
                }

                if (firstRowIndex != 0) {
                    showUpArrow = true;
                }
                // The down arrow is cleared here and set again by the next paint if rows remain
                // below.
                showDownArrow = false;
                render();

                return true;
            }

        // FIRE and key code 13 are consumed with no action.
        case Canvas.FIRE:
        case 13:
            return true;
        }

        return false;
    }

    public final void onDetach() {
        atRightEdge = false;
        resetFlags();
        paintBar();
    }

    public final void drawFocusFrame() {
        // A message-only table never takes focus; otherwise arrows are shown for rows below and
        // columns past the right edge.
        if (messageLines != null) {
            return;
        }
        active = true;

        if ((firstRowIndex + visibleRowCount) < rowCount) {
            showDownArrow = true;
        }

        if (overflowWidth > 0) {
            showRightArrow = true;
        }

        if (((firstColumnIndex == 0 && cursorX < 0) || (firstColumnIndex > 0))
            && firstRowIndex != 0) {
            showUpArrow = true;
        }
        super.drawFocusFrame();
    }

    public final void onDestroy() {
        resetFlags();
        paintBar();
    }

    private void updateTitleHeight() {
        titleHeight = titleLines != null ? titleLines.length * titleFont.getHeight() : 0;
        titleAreaHeight = titleHeight + 2;
    }

    /**
     * Recomputes the layout for new bounds and needs readData first. In message mode the message
     * is wrapped to width - 6, both first indexes become -1, and no column widths are built.
     */
    public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
        super.setBounds(newX, newY, newWidth, newHeight);
        totalWidth = 0;
        cursorY = this.y + 2;
        cursorX = x + 3;

        if (rows == null && messageText != null) {
            messageText = messageText.trim();

            if (!messageText.equals("")) {
                messageLines = AppConfig.wrapText(messageText, width - 6, itemFont);

                if (messageLines != null) {
                    firstColumnIndex = -1;
                    firstRowIndex = -1;

                    return;
                }
            }
        }
        columnWidths = new int[columns.size()];
        // contentWidth is what remains after the 3-pixel inset and 6 more pixels of margin, and it
        // is the starting value of the paging state.
        contentWidth = width - 3 - 6;
        savedCursorX = contentWidth;

        if (!AppConfig.isNullOrEmpty(titleText)) {
            titleLines = AppConfig.wrapText(titleText, width - 3, titleFont);
            updateTitleHeight();
        }

        for (int i = 0; i < columns.size(); i++) {
            DataList colConfig = columns.getList(i);
            String columnName = colConfig.getString(2);
            int normalWidth = itemFont.stringWidth(columnName);
            int selectedWidth = selectedFont.stringWidth(columnName);
            // Each column is sized from its header text at element 2: the wider of its item-font
            // and selected-font widths plus 12, so 30 and 34 give 46.
            int columnWidth = (normalWidth > selectedWidth)
                ? (normalWidth + 12)
                : (selectedWidth + 12);
            columnWidths[i] = columnWidth;
            totalWidth += columnWidth;
        }

        // Only tables narrower than the area are stretched; wider ones keep their natural widths
        // and scroll horizontally.
        if (totalWidth < width - 3) {
            scaleColumnWidths();
        }
        computeVisibleRows();
        int lastVisibleRow = 0;

        // Keeps the last page full after a resize: with firstRowIndex 8, 5 visible rows and 10
        // rows, 13 > 10 moves it back to 5.
        if ((lastVisibleRow = firstRowIndex + visibleRowCount) > rowCount) {
            firstRowIndex -= lastVisibleRow - rowCount;
        }
    }
}
