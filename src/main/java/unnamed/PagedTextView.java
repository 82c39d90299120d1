/*
 * Shows a vertical list of body text, title text and image items, split into pages that fit the
 * view height and turned with up and down keys or vertical swipes. setBounds joins any wrapped
 * lines back into text and starts a background thread whose run calls paginate. paginate wraps
 * each text item, caching the lines in the item, and records where every page starts and ends.
 * paintContent spins, drawing a loading message, until the paginated flag becomes true, then draws
 * the current page with a scroll bar and arrows. Fire or key 13 dispatches the action request with
 * the extras merged in.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedTextView extends BaseScreen implements Runnable {
    /**
     * Shown by paintContent while pagination has not finished.
     */
    public static String loadingText = "Loading...";

    /**
     * One entry per page, each with four ints: first item, first line, last item, last line.
     */
    private DataList pages;
    private DataList items;
    private Thread loaderThread;
    private Font bodyFont;
    private Font titleFont;
    private int bodyColor;
    private int titleColor;
    private int pageIndex;
    /**
     * -1 means no press is being tracked. On release it briefly holds the vertical swipe distance.
     */
    private int dragStart = -1;
    private int alignment;
    private Hashtable extras;
    /**
     * Cleared before pagination starts and set at the end of run. paintContent loops until it is
     * true.
     */
    private boolean paginated;

    /**
     * Config elements 3 and 4 give the body font id and colour, and elements 5 and 6 the title
     * font id and colour. An id of -1 falls back to the skin's menu font and colour. Element 7 is
     * the body alignment: 0 left, 1 centred, anything else right.
     */
    public final void applyConfig(DataList config) {
        if (config.getShort(3) != -1) {
            bodyFont = AppConfig.getFont(config.getShort(3));
            bodyColor = config.getInt(4);
        } else {
            bodyFont = skin.menuFont();
            bodyColor = skin.menuColor();
        }

        if (config.getShort(5) != -1) {
            titleFont = AppConfig.getFont(config.getShort(5));
            titleColor = config.getInt(6);
        } else {
            titleFont = skin.menuFont();
            titleColor = skin.menuColor();
        }
        alignment = config.getInt(7);
    }

    public final void readData(DataList src) {
        if (src == null) return;
        // Item layout: element 0 is the type (2 body text, 1 title, 0 image), 1 the image bytes, 2
        // the raw text and 4 the cached wrapped lines.
        items = src.getList(0);
        extras = src.getTable(1);

        for (int i = 0; i < items.size(); i++) {
            DataList item = items.getList(i);
            DataList lineList = item.getList(4);
            // Cached lines whose measured width differs from the current width trigger setBounds,
            // which rejoins and re-paginates.
            if (lineList != null && averageLineWidth(lineList) != width) {
                setBounds(x, y, width, height);
            }
        }
    }

    // Each page records: first item, first line, last item, last line (-1 = whole item)
    private void paginate() {
        pages = new DataList();
        DataList page = new DataList();
        // Every row advances curY by its height plus a 4-pixel gap, starting from a 4-pixel top
        // margin. With height 100 and a 16-pixel font, the fifth line ends exactly at 100 and
        // still fits; the sixth starts a new page.
        int curY = 4;
        int wrappedLines = 0;
        int lineIdx = 0;
        page.addInt(0);
        page.addInt(0);

        for (int i = 0; i < items.size(); i++) {
            DataList item = items.getList(i);
            int type = item.getInt(0);
            String text = item.getString(2);

            if (type == 2) {
                if (!AppConfig.isNullOrEmpty(text)) {
                    DataList wrapped = wrapText(item, text, bodyFont);
                    for (lineIdx = 0; lineIdx < wrapped.size(); lineIdx++) {
                        if (curY + bodyFont.getHeight() > height) {
                            // When the very first line of an item does not fit, the closing page
                            // ends with the previous item taken whole; otherwise it ends at the
                            // line before this one. The new page starts at this item and line.
                            if (lineIdx == 0) {
                                page.addInt(i - 1);
                                page.addInt(-1);
                            } else {
                                page.addInt(i);
                                page.addInt(lineIdx - 1);
                            }
                            pages.addElement(page);
                            page = new DataList();
                            page.addInt(i);
                            page.addInt(lineIdx);
                            curY = 4;
                        }
                        curY += bodyFont.getHeight() + 4;
                    }
                }
            } else if (type == 0) {
                byte[] bytes = item.getBytes(1);
                // Images are decoded only to measure their height, and a page break falls before
                // the whole image.
                Image image = Image.createImage(bytes, 0, bytes.length);
                if (curY + image.getHeight() > height) {
                    page.addInt(i - 1);
                    page.addInt(-1);
                    pages.addElement(page);
                    page = new DataList();
                    page.addInt(i);
                    page.addInt(0);
                    curY = 4;
                }
                curY += image.getHeight() + 4;
            } else if (type == 1) {
                if (!AppConfig.isNullOrEmpty(text) || item.getList(4) != null) {
                    DataList wrapped;
                    // A null title text means the lines were already cached in element 4, so they
                    // are reused.
                    if (text != null) {
                        wrapped = wrapText(item, text, titleFont);
                    } else {
                        wrapped = item.getList(4);
                    }

                    for (lineIdx = 0; lineIdx < wrapped.size(); lineIdx++) {
                        if (curY + titleFont.getHeight() > height) {
                            if (lineIdx == 0) {
                                page.addInt(i - 1);
                                page.addInt(-1);
                            } else {
                                page.addInt(i);
                                page.addInt(lineIdx - 1);
                            }
                            pages.addElement(page);
                            page = new DataList();
                            page.addInt(i);
                            page.addInt(lineIdx);
                            curY = 4;
                        }
                        curY += titleFont.getHeight() + 4;
                    }
                }
            }
        }

        // The last page always runs through the final item whole.
        page.addInt(items.size() - 1);
        page.addInt(-1);
        pages.addElement(page);
        paginated = true;

        // Keeps the current page valid when a resize leaves fewer pages.
        if (pageIndex >= pages.size()) {
            pageIndex = pages.size() - 1;
        }
    }

    private DataList wrapText(DataList item, String text, Font font) {
        // Lines are wrapped to width-6, leaving 3 pixels on each side. The raw text is cleared so
        // that the item holds only the wrapped form until setBounds joins it back.
        String[] lines = AppConfig.wrapText(text, width - 6, font);
        DataList wrapped = AppConfig.toList(lines);
        item.setElementAt(null, 2);
        item.setElementAt(wrapped, 4);
        return wrapped;
    }

    public final void paintContent(Graphics g) {
        GameDisplay display = GameDisplay.getInstance();

        // Spins on the painting thread, redrawing the loading text every 10 ms and ignoring
        // exceptions, until run sets the flag.
        while (!paginated) {
            try {
                int drawY = y + 4;
                g.setFont(titleFont);
                g.setColor(titleColor);
                int drawX = (width - titleFont.stringWidth(loadingText)) / 2;
                g.drawString(loadingText, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                display.flushGraphics();
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        }

        skin.paintBackground(g);
        DataList page = pages.getList(pageIndex);
        int firstItem = page.getInt(0);
        int firstLine = page.getInt(1);
        int lastItem = page.getInt(2);
        int lastLine = page.getInt(3);
        int drawY = y + 4;
        if (pageIndex == 0) {
            drawY = y + 4;
        }

        int i = 0;
        int textWidth = width - 6;

        for (int itemIdx = firstItem; itemIdx <= lastItem; itemIdx++) {
            DataList item = items.getList(itemIdx);
            int type = item.getInt(0);

            if (type == 2) {
                if (item.getList(4) != null) {
                    DataList wrapped = item.getList(4);
                    int wrappedCount = wrapped.size();
                    i = 0;
                    if (itemIdx == firstItem) {
                        i = firstLine;
                    }
                    int startLine = i;
                    i = wrappedCount;
                    if (itemIdx == lastItem && lastLine != -1) {
                        i = lastLine + 1;
                    }
                    int endLine = i;

                    for (int j = startLine; j < endLine; j++) {
                        String line = wrapped.getString(j);
                        g.setFont(bodyFont);
                        g.setColor(bodyColor);
                        // Alignment 0 draws at x=3; 1 centres within width-6; any other value
                        // right-aligns at x=width-6.
                        if (alignment == 0) {
                            g.drawString(line, 3, drawY, Graphics.TOP | Graphics.LEFT);
                        } else if (alignment == 1) {
                            int drawX = (textWidth - bodyFont.stringWidth(line)) / 2;
                            g.drawString(line, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(line, textWidth, drawY, Graphics.TOP | Graphics.RIGHT);
                        }
                        drawY += bodyFont.getHeight() + 4;
                    }
                }
            } else if (type == 0) {
                byte[] bytes = item.getBytes(1);
                Image image = Image.createImage(bytes, 0, bytes.length);
                g.drawImage(image, width / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                drawY += image.getHeight() + 4;
            } else if (type == 1 && item.getList(4) != null) {
                DataList wrapped = item.getList(4);
                int wrappedCount = wrapped.size();
                i = 0;
                if (itemIdx == firstItem) {
                    i = firstLine;
                }
                int startLine = i;
                i = wrappedCount;
                if (itemIdx == lastItem && lastLine != -1) {
                    i = lastLine + 1;
                }
                int endLine = i;

                for (int j = startLine; j < endLine; j++) {
                    String line = wrapped.getString(j);
                    g.setFont(titleFont);
                    g.setColor(titleColor);
                    g.drawString(line, 3, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += titleFont.getHeight() + 4;
                }
            }
        }

        // The down arrow is shown only while focused and not on the last page.
        if (active && pages.size() > 1 && pageIndex + 1 != pages.size()) {
            showDownArrow = true;
        }
        // Scroll bar: a line at width-2 and a 4-pixel thumb spanning one page's share of the
        // height. With height 200, 3 pages and index 1, integer division gives a share of 66 and a
        // thumb from y+66 to y+132.
        if (pages.size() > 1) {
            g.setColor(skin.highlightColor());
            g.drawLine(width - 2, y, width - 2, y + height);
            int barTop = y + height / pages.size() * pageIndex;
            int barBottom = y + height / pages.size() * (pageIndex + 1);
            g.fillRect(width - 4, barTop, 4, barBottom - barTop);
        }
        paintArrows();
    }

    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                // Returns false at the first or last page so the key can be handled elsewhere.
                // DOWN clears the down arrow, and paintContent sets it again if pages remain.
                if (pageIndex > 0) {
                    pageIndex--;
                    if (pageIndex == 0) {
                        showUpArrow = false;
                    }
                    render();
                    return true;
                }
                return false;
            case Canvas.DOWN:
                showDownArrow = false;
                if (pageIndex + 1 < pages.size()) {
                    pageIndex++;
                    if (pageIndex != 0) {
                        showUpArrow = true;
                    }
                    render();
                    return true;
                }
                return false;
            case Canvas.FIRE:
            case 13:
                // Extras overwrite keys with the same name in the action's table at index 2 before
                // the request is dispatched.
                if (data == null) return false;
                DataList actionData = data.getList(0);
                Hashtable stateMap = actionData.getTable(2);
                if (extras != null) {
                    Enumeration keys = extras.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        stateMap.put(key, extras.get(key));
                    }
                }
                RequestSender.dispatchRequest(actionData);
                return true;
            default:
                return false;
        }
    }

    /**
     * Synchronized on the same monitor as setBounds, so the thread it starts cannot paginate until
     * setBounds has finished rejoining text. OutOfMemoryError is caught as well, because it is not
     * an Exception.
     */
    public final synchronized void run() {
        try {
            paginate();
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        } finally {
            paginated = true; // ends the paint's wait also when pagination fails
        }
    }

    public final void onResume() {
        // Clears all items, pages and extras and drops the reference to the loader thread without
        // stopping it.
        onDestroy();
        loaderThread = null;
    }

    public final void setData(DataList src) {
        super.setData(src);
        // Null or empty data leaves the paginated flag unchanged.
        if (src == null || src.size() == 0) return;
        paginated = false;
    }

    public final void onDestroy() {
        resetFlags();
        if (items != null) {
            items.removeAllElements();
        }
        items = null;
        if (pages != null) {
            pages.removeAllElements();
        }
        pages = null;
        if (extras != null) {
            extras.clear();
        }
        extras = null;
    }

    public final void drawFocusFrame() {
        // Marks the view active so later paints keep showing the down arrow. The arrow flags are
        // set before BaseScreen paints the arrows.
        active = true;
        if (pages.size() > 1 && pageIndex + 1 != pages.size()) {
            showDownArrow = true;
        }
        if (pageIndex != 0) {
            showUpArrow = true;
        }
        super.drawFocusFrame();
    }

    public final Hashtable getState() {
        // Returns a new table filled from extras, so callers changing it do not change extras.
        Hashtable stateClone = new Hashtable();
        AppConfig.copyMap(extras, stateClone);
        return stateClone;
    }

    public final boolean handlePointerPressed(int x, int y) {
        // Only presses inside the view's vertical span start tracking a swipe.
        if (y > this.y && y < this.y + height) {
            dragStart = y;
            return true;
        }
        return false;
    }

    public final boolean handlePointerReleased(int x, int y) {
        if (dragStart != -1) {
            // A swipe upward (negative distance) goes to the next page and a swipe downward to the
            // previous one. A zero distance turns no page but still consumes the release.
            dragStart = y - dragStart;
            if (dragStart < 0) {
                handleKey(Canvas.DOWN);
            }
            if (dragStart > 0) {
                handleKey(Canvas.UP);
            }
            dragStart = -1;
            return true;
        }
        return false;
    }

    public final boolean handlePointerDragged(int x, int y) {
        // Drag events are consumed while a swipe is being tracked.
        if (dragStart != -1) {
            return true;
        }
        return false;
    }

    public final synchronized void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Join wrapped lines back into text so they get re-wrapped for the new size
        for (int i = 0; i < items.size(); i++) {
            DataList item = items.getList(i);
            int type = item.getInt(0);
            // Joining starts from " " and adds " " plus each line, so lines ["ab","cd"] give "  ab
            // cd". Only items whose raw text was cleared and whose lines are cached are joined.
            String text = " ";
            if (type == 2 || type == 1) {
                DataList wrapped = item.getList(4);
                if (item.getObject(2) == null && wrapped != null) {
                    for (int j = 0; j < wrapped.size(); j++) {
                        String line = wrapped.getString(j);
                        text = text + " " + line;
                    }
                    item.setElementAt(text, 2);
                    item.setElementAt(null, 4);
                }
            }
        }
        if (items.size() != 0) {
            paginated = false;
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    private int averageLineWidth(DataList lineList) {
        // Measured with the title font. One line returns its own width; otherwise the last line is
        // excluded and the rest are averaged, e.g. widths 100, 110, 40 give (100+110)/2 = 105.
        int lineCount = lineList.size();
        if (lineCount == 0) return 0;
        int totalWidth = 0;
        if (lineCount == 1) {
            String line = lineList.getString(lineCount - 1);
            totalWidth += titleFont.stringWidth(line);
        }
        for (int i = 0; i < lineCount - 1; i++) {
            String line = lineList.getString(i);
            totalWidth += titleFont.stringWidth(line);
        }
        if (lineCount == 1) return totalWidth;
        return totalWidth / (lineCount - 1);
    }
}
