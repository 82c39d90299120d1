/*
 * Draws a scrollable list with an optional title, a selection counter, per-item subtext and
 * per-item or default images; when the data has no list but a string, it shows that string as
 * wrapped lines instead. applyConfig supplies fonts, colours, a default image and a fallback
 * request list. readData builds parallel arrays of texts, subtexts, images and item tables, and
 * computes the plain row height. setBounds then computes the taller selected-row height and the
 * visible row count, and keeps the selection in view. paintContent, the key handlers and the
 * pointer handlers all share selectedIndex and scrollOffset. FIRE builds a request from the screen
 * data or the fallback list, merges the selected item's table into it and dispatches it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListPanel extends BaseScreen {
    /**
     * Static, so every instance shares it; each setBounds recomputes it from that panel's width.
     */
    private static int imageGap = 0;
    private String title;
    private Font titleFont;
    private int titleColor;
    private String[] itemTexts;
    private Font itemFont;
    private int itemColor;
    private String[] itemSubtexts;
    private Font subFont;
    private int subColor;
    private int selectColor;
    private Image[] itemImages;
    private int visibleCount;
    private int itemHeight;
    /**
     * -1 means nothing is selected; FIRE with no selection only repaints the current screen and
     * reports the key as unhandled.
     */
    private int selectedIndex = -1;
    private int scrollOffset;
    /**
     * Set by navigation and focus changes so that the next paint also draws the scroll arrows,
     * then cleared.
     */
    private boolean repaintPending;
    private DataList itemList;
    private Hashtable[] itemData;
    private Image defaultImage;
    private String[] textLines;
    /**
     * While true, UP returns false so the key can leave the list; it becomes true again whenever
     * the selection reaches index 0.
     */
    private boolean atTop = true;
    public DataList items;
    private boolean showCounter = true;
    private int imageWidth;
    private int imageHeight;
    private int contentTop;
    /**
     * Item count from the previous readData, compared with the new size to detect a shrinking
     * list.
     */
    private int itemTotal;
    /**
     * Height of the selected row, which can hold a second text line; the other rows use
     * itemHeight.
     */
    private int selectedHeight;
    private boolean longItem;
    private String singleText;

    /**
     * Slots 3, 5 and 7 hold font ids for title, item and subtext, with -1 meaning the skin's menu
     * font and colour. Slots 4, 6 and 8 hold the matching colours, slot 9 the selection colour (-1
     * means the skin highlight), slot 10 default image bytes, slot 11 the fallback request list
     * and slot 12 the counter flag, shown only when it equals 1.
     */
    public final void applyConfig(DataList config) {
        if (config.getShort(3) != -1) {
            titleFont = AppConfig.getFont(config.getShort(3));
            this.titleColor = config.getInt(4);
        } else {
            titleFont = skin.menuFont();
            this.titleColor = skin.menuColor();
        }

        if (config.getShort(5) != -1) {
            this.itemFont = AppConfig.getFont(config.getShort(5));
            this.itemColor = config.getInt(6);
        } else {
            this.itemFont = skin.menuFont();
            this.itemColor = skin.menuColor();
        }

        if (config.getShort(7) != -1) {
            this.subFont = AppConfig.getFont(config.getShort(7));
            this.subColor = config.getInt(8);
        } else {
            this.subFont = skin.menuFont();
            this.subColor = skin.menuColor();
        }

        if (config.getInt(9) != -1) {
            this.selectColor = config.getInt(9);
        } else {
            this.selectColor = skin.highlightColor();
        }

        byte[] imgData;
        // Bytes that fail to decode leave no default image; absent bytes keep any image set
        // earlier.
        if ((imgData = config.getBytes(10)) != null) {
            try {
                this.defaultImage = Image.createImage(imgData, 0, imgData.length);
            } catch (Exception exception) {
                this.defaultImage = null;
            }
        }

        this.itemList = config.getList(11);
        this.showCounter = config.getShort(12) == 1;
    }

    /**
     * Slot 1 is the title and slot 2 the item list. Without a list, a string in slot 0 switches
     * the panel to text mode and returns before any arrays are built. With neither, an empty list
     * is used.
     */
    public final void readData(DataList data) {
        if (data == null) return;

        this.title = data.getString(1);
        this.items = data.getList(2);
        this.singleText = null;
        this.textLines = null;

        if (this.items == null) {
            this.singleText = data.getString(0);
            if (this.singleText != null) {
                this.selectedIndex = -1;
                return;
            }
            this.items = new DataList(); // neither list nor text: an empty list
        }

        byte[] imgData;
        if ((imgData = data.getBytes(3)) != null) {
            try {
                this.defaultImage = Image.createImage(imgData, 0, imgData.length);
            } catch (Exception exception) {}
        }

        // When the list shrank, scroll and selection are trimmed using the old count. E.g. with 10
        // items, 4 visible, offset 6 and item 9 selected, a new size of 9 gives offset 5 and
        // selection 8.
        if (this.itemTotal > this.items.size()) {
            trimScrollAfterRemoval();
        }
        this.itemTotal = this.items.size();

        this.itemImages = new Image[this.itemTotal];
        this.itemTexts = new String[this.itemTotal];
        this.itemSubtexts = new String[this.itemTotal];
        this.itemData = new Hashtable[this.itemTotal];

        // The default image size is the baseline for the image column; per-item images can only
        // widen or heighten it.
        if (defaultImage != null) {
            this.imageHeight = defaultImage.getHeight();
            this.imageWidth = defaultImage.getWidth();
        }

        int imgHeight = 0;
        int imgWidth = 0;

        for (int i = 0; i < this.itemTotal; i++) {
            DataList row = this.items.getList(i);
            this.itemTexts[i] = row.getString(0);
            this.itemSubtexts[i] = row.getString(1);

            // Per-item images are decoded only when a default image exists. If a decode fails,
            // imgHeight and imgWidth still hold the previous item's size, so comparing them again
            // changes nothing.
            if (this.defaultImage != null && row.getBytes(2) != null) {
                byte[] rowImg = row.getBytes(2);
                try {
                    this.itemImages[i] = Image.createImage(rowImg, 0, rowImg.length);
                    imgHeight = this.itemImages[i].getHeight();
                    imgWidth = this.itemImages[i].getWidth();
                } catch (Exception exception) {
                    this.itemImages[i] = null;
                }

                if (imgHeight > this.imageHeight) {
                    this.imageHeight = imgHeight;
                }
                if (imgWidth > this.imageWidth) {
                    this.imageWidth = imgWidth;
                }
            }

            // Slot 3 of each row is the table merged into the request on FIRE and copied by
            // getState.
            this.itemData[i] = row.getTable(3);
        }

        // A 5 px top margin, plus the title height and a 4 px gap when there is a title; e.g. a 16
        // px title font gives 25.
        this.contentTop = 5;
        if (title != null) {
            this.contentTop += this.titleFont.getHeight();
            this.contentTop += 4;
        }

        // Row height is the text line, plus 1 px and a subtext line if any item has subtext,
        // raised to the image height, plus 4 px. E.g. fonts 16 and 12 give 29; a 32 px image
        // raises it to 32, giving 36.
        this.itemHeight = this.itemFont.getHeight();
        if (AppConfig.hasNonNull(this.itemSubtexts)) {
            this.itemHeight += 1 + this.subFont.getHeight();
        }

        if (this.imageHeight > this.itemHeight) {
            this.itemHeight = this.imageHeight;
        }
        this.itemHeight += 4;
    }

    /**
     * Uses the same formula as the plain row height, but adds a second text line when any item is
     * too wide. E.g. fonts 16 and 12 with an overflowing item give 16 + 16 + 1 + 12 + 4 = 49.
     */
    private void updateSelectedHeight() {
        this.selectedHeight = this.itemFont.getHeight();
        if (this.hasLongItem()) {
            this.longItem = true;
            this.selectedHeight += this.itemFont.getHeight();
        }
        if (AppConfig.hasNonNull(this.itemSubtexts)) {
            this.selectedHeight += 1 + this.subFont.getHeight();
        }
        if (this.imageHeight > this.selectedHeight) {
            this.selectedHeight = this.imageHeight;
        }
        this.selectedHeight += 4;
    }

    private boolean hasLongItem() {
        // Mirrors the paint layout: a 2 px margin, a 3 px indent and the image column with its
        // gap, then 3 px kept free on the right.
        int textStartX = this.x + 2 + 3;
        if (this.defaultImage != null) {
            textStartX += this.imageWidth + imageGap;
        }

        int availableWidth = this.width - textStartX - 3;
        for (int i = 0; i < this.itemTexts.length; i++) {
            if (itemFont.stringWidth(this.itemTexts[i]) > availableWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * When true, one row is given the selected height. E.g. height 200, contentTop 25, selected
     * height 49 and row height 36 give (200 - 74) / 36 + 1 = 4 rows; when false, (200 - 25) / 36 =
     * 4. The count is capped at the item count, and the selection is clamped to the last item.
     */
    private void computeVisibleCount(boolean withCounter) {
        if (withCounter) {
            this.visibleCount = (this.height - (this.contentTop + this.selectedHeight)) / this.itemHeight;
            ++this.visibleCount;
        } else {
            this.visibleCount = (this.height - this.contentTop) / this.itemHeight;
        }

        if (this.visibleCount > this.itemTexts.length) {
            this.visibleCount = this.itemTexts.length;
        }

        if (this.selectedIndex >= this.itemTexts.length) {
            this.selectedIndex = this.itemTexts.length - 1;
        }
    }

    private void refreshVisible() {
        int prevVisible = this.visibleCount;
        this.computeVisibleCount(this.active);

        // Keep the last item in view when the number of visible rows changes
        if (this.selectedIndex == this.itemTexts.length - 1) {
            if (this.visibleCount > prevVisible) {
                this.scrollOffset -= this.visibleCount - prevVisible;
            } else if (this.visibleCount < prevVisible) {
                this.scrollOffset += prevVisible - this.visibleCount;
            }
        }
    }

    private void trimScrollAfterRemoval() {
        int maxOffset = this.itemTotal - this.visibleCount;
        if (this.scrollOffset == maxOffset && this.scrollOffset != 0) {
            --this.scrollOffset;
        }
        if (this.selectedIndex == this.itemTotal - 1) {
            --this.selectedIndex;
        }
    }

    public final synchronized void paintContent(Graphics g) {
        int currentY = this.y + 5;
        int itemStartX = this.x + 2;
        int rightMargin = this.width - 3;

        // Text mode: the wrapped lines are centred vertically as one block and nothing else is
        // drawn.
        if (this.textLines != null) {
            g.setFont(this.itemFont);
            g.setColor(this.itemColor);

            int textHeight = this.itemFont.getHeight() * this.textLines.length;
            int drawY = this.y + (this.height - textHeight) / 2;

            for (int i = 0; i < this.textLines.length; i++) {
                g.drawString(this.textLines[i], itemStartX, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += this.itemFont.getHeight();
            }
            return;
        }

        g.setFont(this.titleFont);
        g.setColor(this.titleColor);

        if (title != null) {
            g.drawString(this.title, itemStartX + 3, currentY, Graphics.TOP | Graphics.LEFT);

            if (this.showCounter) {
                // Shows the 1-based selection, e.g. index 2 of 10 items reads "3/10 ".
                String counter = (this.selectedIndex + 1) + "/" + this.itemTexts.length + " ";
                g.drawString(counter, rightMargin, currentY, Graphics.TOP | Graphics.RIGHT);
            }
            currentY += this.titleFont.getHeight() + 4;
        }

        // The arrow flags are only set here and only while active; the UP and DOWN handlers clear
        // them.
        if (this.active && this.itemTexts.length > this.scrollOffset + this.visibleCount) {
            this.showDownArrow = true;
        }
        if (this.active && this.scrollOffset != 0) {
            this.showUpArrow = true;
        }

        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; i++) {
            int rowLeft = this.x + 2;
            currentY += 2;

            if (i == this.selectedIndex && this.active) {
                // If the selected row would run past the panel bottom, painting stops entirely, so
                // rows below it are not drawn.
                if (!this.clipItemArea(rowLeft, currentY - 2, rightMargin - 2, this.selectedHeight)) {
                    return;
                }

                g.setColor(this.selectColor);
                g.fillRect(rowLeft, currentY - 2, rightMargin - 2 - 1, this.selectedHeight - 2);

                g.setColor(skin.scrollbarColor());
                g.drawRect(rowLeft, currentY - 2, rightMargin - 2 - 1, this.selectedHeight - 2);
            }

            rowLeft += 3;

            Image itemImg = this.itemImages[i] != null ? this.itemImages[i] : this.defaultImage;
            rowLeft = this.drawItemImage(g, currentY, rowLeft, itemImg, i == this.selectedIndex && this.active);

            g.setFont(this.itemFont);
            g.setColor(this.itemColor);

            if (i == this.selectedIndex && this.active) {
                int maxLines = 1;
                if (this.longItem) {
                    maxLines = 2;
                }

                g.setClip(rowLeft, currentY, rightMargin - rowLeft - 3, this.selectedHeight);
                String[] wrappedText = this.wrapText(rowLeft, this.itemTexts[i], maxLines);

                int totalTextHeight = 0;
                for (int j = 0; j < wrappedText.length; j++) {
                    totalTextHeight += this.itemFont.getHeight();
                }
                if (this.itemSubtexts[i] != null) {
                    totalTextHeight += this.subFont.getHeight();
                }

                // Centres the text block in the selected row; e.g. a 49 px row with 16 + 12 px of
                // text starts 10 px below the row top.
                int drawY = currentY - 2 + (this.selectedHeight - totalTextHeight) / 2;

                for (int j = 0; j < wrappedText.length; j++) {
                    g.drawString(wrappedText[j], rowLeft, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += this.itemFont.getHeight();
                }

                this.drawSubtext(g, drawY, rowLeft, i);
                // Together with the 2 px added at the top of the loop, this advances by exactly
                // one selected-row height.
                currentY += this.selectedHeight - 2;
            } else {
                g.setClip(rowLeft, currentY, rightMargin - rowLeft - 3, this.itemHeight);
                String singleLine = this.wrapText(rowLeft, this.itemTexts[i], 1)[0];
                g.drawString(singleLine, rowLeft, currentY, Graphics.TOP | Graphics.LEFT);

                this.drawSubtext(g, currentY + this.itemFont.getHeight(), rowLeft, i);
                currentY += this.itemHeight - 2;
            }

            // The clip is reset to the whole screen after each row, because every row narrows it
            // to its own text area.
            g.setClip(0, 0, UiAssets.screenWidth(), UiAssets.screenHeight());
        }

        if (this.repaintPending) {
            this.paintArrows();
            this.repaintPending = false;
        }
    }

    /**
     * Centres the image vertically in the row area, which starts 2 px above y. x advances by the
     * shared image-column width and gap rather than this image's width, so text lines up across
     * rows; with no image, x is returned unchanged.
     */
    private int drawItemImage(Graphics g, int y, int x, Image image, boolean isSelected) {
        if (image != null) {
            int imageY = y - 2;
            int areaHeight = this.itemHeight;
            if (isSelected) {
                areaHeight = this.selectedHeight;
            }

            g.drawImage(image, x, imageY + (areaHeight - 2) / 2, Graphics.VCENTER | Graphics.LEFT);
            x += this.imageWidth + imageGap;
        }
        return x;
    }

    private void drawSubtext(Graphics g, int y, int x, int itemIndex) {
        if (this.itemSubtexts[itemIndex] != null) {
            // The 1 px drop matches the 1 px added between text and subtext in the height
            // formulas.
            y += 1;
            g.setColor(this.subColor);
            g.setFont(this.subFont);
            g.drawString(this.itemSubtexts[itemIndex], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Text that fits is returned as a single line. Otherwise it is wrapped to the free width,
     * truncateText is given the wrapped lines when there are more than maxLines, and the first
     * maxLines entries are returned.
     */
    private String[] wrapText(int startX, String text, int maxLines) {
        int availableWidth = this.width - startX - 3;

        if (this.itemFont.stringWidth(text) > availableWidth) {
            String[] wrapped;
            if ((wrapped = AppConfig.wrapText(text, availableWidth, this.itemFont)).length > maxLines) {
                AppConfig.truncateText(maxLines, availableWidth, wrapped, this.itemFont);
            }

            String[] result = new String[maxLines];
            for (int j = 0; j < maxLines; j++) {
                result[j] = wrapped[j];
            }
            return result;
        }

        return new String[]{text};
    }

    // Clips the screen graphics to the row; fails when the row runs past the panel bottom
    private boolean clipItemArea(int areaX, int areaY, int areaWidth, int areaHeight) {
        Graphics g = GameDisplay.getInstance().graphics;

        // The clip top is clamped to the panel top, and areaY is reused as the clip height or -1.
        // E.g. a panel at y 0 with height 200 rejects a 49 px row starting at 180, since 229 >
        // 200.
        int drawY = areaY > this.y ? areaY : this.y;
        areaY = areaY + areaHeight > this.y + this.height ? -1 : areaHeight;

        if (areaY < 0) {
            return false;
        }

        g.setClip(areaX, drawY, areaWidth, areaY);
        return true;
    }

    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP: {
                if (this.items == null) return false;

                if (atTop) return false;

                // Moves the selection within the visible rows; at the top visible row it scrolls
                // up one along with the selection.
                if (this.selectedIndex != this.scrollOffset) {
                    --this.selectedIndex;
                } else if (this.scrollOffset != 0) {
                    --this.selectedIndex;
                    --this.scrollOffset;
                }

                this.repaintPending = true;
                if (this.scrollOffset == 0) {
                    this.showUpArrow = false;
                }

                this.render();
                this.atTop = false;
                if (this.selectedIndex == 0) {
                    this.atTop = true;
                }
                return true;
            }

            case Canvas.DOWN: {
                if (this.items == null) return false;

                // At the last item DOWN is not consumed, so the key can move on.
                if (this.selectedIndex == this.itemTotal - 1) return false;

                this.showDownArrow = false;
                if (this.scrollOffset != 0) {
                    this.showUpArrow = true;
                }

                int visibleEnd = this.scrollOffset + this.visibleCount;
                // From no selection (-1), DOWN selects item 0. At the bottom visible row, the list
                // scrolls while more items remain; otherwise the key is consumed with no change.
                if (this.selectedIndex != visibleEnd - 1) {
                    ++this.selectedIndex;
                } else if (visibleEnd < this.itemTotal) {
                    ++this.selectedIndex;
                    ++this.scrollOffset;
                } else if (visibleEnd == this.itemTotal) {
                    return true;
                }

                this.repaintPending = true;
                this.render();
                this.atTop = false;
                return true;
            }

            case Canvas.FIRE:
            case 13: {
                if (this.selectedIndex == -1) {
                    ScreenManager.currentScreen().paint();
                    return false;
                }

                DataList targetItem = null;
                DataList contentCopy = null;

                // The request comes from slot 0 of the screen data when there is any, otherwise
                // from the fallback list entry at the selected index.
                if (this.data != null) {
                    contentCopy = new DataList(this.data);
                }

                if (contentCopy != null) {
                    targetItem = new DataList(contentCopy.getList(0));
                } else if (this.itemList != null) {
                    targetItem = this.itemList.getList(this.selectedIndex);
                }

                if (targetItem != null) {
                    Hashtable existingMetadata = targetItem.getTable(2);
                    Hashtable itemMetadata = this.itemData[this.selectedIndex];

                    // The selected item's table fills an empty slot 2; otherwise its entries are
                    // written over the existing table, so item values win on duplicate keys.
                    if (existingMetadata == null) {
                        targetItem.setElementAt(itemMetadata, 2);
                    } else if (itemMetadata != null) {
                        Enumeration keys = itemMetadata.keys();
                        while (keys.hasMoreElements()) {
                            Object key = keys.nextElement();
                            existingMetadata.put(key, itemMetadata.get(key));
                        }
                    }

                    this.onDetach();
                    RequestSender.dispatchRequest(targetItem);
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * The hit band runs from contentTop to the end of the visible rows: (visibleCount - 1) *
     * itemHeight + selectedHeight. Rows are walked with the same heights as in paint. Any tap
     * inside the band is consumed, even on an empty list.
     */
    public final boolean handlePointerPressed(int x, int y) {
        int itemLeft = this.x + 2;
        int startY = y;
        int currentY = this.y + this.contentTop;

        if (this.items != null &&
            y >= currentY &&
            y <= currentY + (this.visibleCount - 1) * this.itemHeight + this.selectedHeight) {

            if (this.selectedIndex == -1) {
                this.selectedIndex = 0;
            }

            if (this.items.size() > 0) {
                int i = this.scrollOffset;

                for (; i < this.scrollOffset + this.visibleCount; i++) {
                    int hitHeight = this.itemHeight;

                    if (i == this.selectedIndex) {
                        hitHeight = this.selectedHeight;
                    }

                    currentY += 2;

                    if (itemLeft <= x &&
                        x <= this.width - 2 - 1 &&
                        currentY <= startY &&
                        startY <= currentY + hitHeight) {

                        if (i != this.selectedIndex) {
                            this.selectedIndex = i;

                            // When the panel is not yet active, gaining focus makes one row
                            // taller, so the scroll is adjusted first to keep the tapped row in
                            // view.
                            if (!this.active) {
                                this.advanceScroll();
                            }

                            this.setFocus(true);
                        }
                        break;
                    }

                    if (i == this.selectedIndex) {
                        currentY += this.selectedHeight - 2;
                    } else {
                        currentY += this.itemHeight - 2;
                    }
                }

                if (this.selectedIndex != 0) {
                    this.atTop = false;
                }
                // Repaints only when the walk stopped on a row before the end of the list.
                if (i < this.items.size()) {
                    this.render();
                }
                return true;
            }
            return true;
        }

        return false;
    }

    /**
     * E.g. if visible rows drop from 5 to 4 while item 4 is selected at offset 0, then 4 > 3 and
     * the offset becomes 1.
     */
    private void advanceScroll() {
        int prevVisible = this.visibleCount;
        this.computeVisibleCount(true);

        if (prevVisible > this.visibleCount) {
            if (this.selectedIndex > this.scrollOffset + this.visibleCount - 1) {
                this.scrollOffset += prevVisible - this.visibleCount;
            }
        }
    }

    public final boolean handlePointerDragged(int x, int y) {
        int bodyWidth = this.width - 3;
        int itemLeft = this.x + 2;
        int itemTop;
        itemTop = this.y + this.contentTop;
        // Estimates the selected row's top from plain row heights less their 2 px padding, i.e. 36
        // - 2 = 34 px per row above it.
        itemTop += (this.itemHeight - 2) * (this.selectedIndex - this.scrollOffset);

        if (this.x < x && x < this.x + bodyWidth &&
            this.y < y && y < this.y + this.height) {

            // A drag inside the selected row is ignored; anywhere else in the panel it acts as a
            // press, so the selection follows the finger.
            if (itemLeft <= x && x <= itemLeft + bodyWidth &&
                itemTop <= y && y <= itemTop + this.itemHeight) {
                return false;
            }

            return this.handlePointerPressed(x, y);
        }

        return false;
    }

    /**
     * Any release inside the row band fires the current selection, as FIRE would.
     */
    public final boolean handlePointerReleased(int x, int y) {
        int currentY = this.y + this.contentTop;

        if (this.items != null &&
            y >= currentY &&
            y <= currentY + (this.visibleCount - 1) * this.itemHeight + this.selectedHeight) {
            return this.handleKey(Canvas.FIRE);
        }
        return false;
    }

    /**
     * Returns the selected item's table copied into a new table, or an empty table when nothing is
     * selected.
     */
    public final Hashtable getState() {
        Hashtable state = new Hashtable();
        if (this.itemData != null && this.selectedIndex != -1) {
            AppConfig.copyMap(this.itemData[this.selectedIndex], state);
        }
        return state;
    }

    public final void onAttach() {}
    public final void onDetach() {}

    /**
     * Drops the arrays and title; readData has to rebuild them before the list can be painted or
     * navigated again.
     */
    public final void onResume() {
        this.itemImages = null;
        this.itemTexts = null;
        this.itemSubtexts = null;
        this.itemData = null;
        this.title = null;
        this.textLines = null;
    }

    /**
     * On focus, the first item is selected if none is, and the visible count is recomputed because
     * the selected row is taller while active.
     */
    public final void drawFocusFrame() {
        this.repaintPending = true;
        if (this.selectedIndex == -1 && this.itemTexts != null) {
            this.selectedIndex = 0;
        }

        super.drawFocusFrame();

        if (this.itemTexts != null) {
            this.refreshVisible();
        }

        this.render();
    }

    public final void clearFocusFrame() {
        super.clearFocusFrame();

        if (this.itemTexts != null) {
            this.refreshVisible();
        }

        this.render();
    }

    public final void onDestroy() {
        this.resetFlags();
        this.onDetach();

        this.itemData = null;
        this.itemTexts = null;
        this.itemSubtexts = null;
        this.itemImages = null;
        this.title = null;
        this.textLines = null;
    }

    /**
     * Text mode re-wraps the string to width - 4. List mode recomputes the image gap, the selected
     * height and the visible rows, then the scroll offset.
     */
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        if (this.singleText != null) {
            this.textLines = AppConfig.wrapText(this.singleText, width - 4, this.itemFont);
        } else {
            imageGap = AppConfig.percentOf(5, width);
            this.updateSelectedHeight();

            if (this.itemTexts != null) {
                this.refreshVisible();
            }

            // Scroll so the selection stays visible and no empty rows trail the list
            int visibleEnd = this.scrollOffset + this.visibleCount;
            // E.g. offset 0, 4 visible and item 6 selected give offset 3; with 5 items, offset 3
            // and 4 visible, the end index 7 pulls the offset back to 1.
            if (this.selectedIndex > visibleEnd - 1) {
                this.scrollOffset += this.selectedIndex - visibleEnd + 1;
            } else if (visibleEnd > this.itemTotal) {
                this.scrollOffset -= visibleEnd - this.itemTotal;
            }
        }
    }

    /**
     * Only text mode needs work here, re-wrapping the string to the current width.
     */
    public final void setData(DataList data) {
        super.setData(data);

        if (this.singleText != null) {
            this.textLines = AppConfig.wrapText(this.singleText, this.width - 4, this.itemFont);
        } else {
            return;
        }
    }
}
