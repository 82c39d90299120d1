package ui;

import static harness.Phone.DOWN;
import static harness.Phone.FIRE;
import static harness.Phone.LEFT_SOFT;
import static harness.Phone.RIGHT;
import static harness.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;

/** J3: the widgets of WidgetFactory on the screens of the widgets menu draw their data and fire their commands. */
public class WidgetsTest {

    /**
     * One phone per test, started in setUp and stopped in tearDown.
     */
    private Phone p;

    @Before
    public void setUp() {
        // Every test starts on the widgets screen, reached through the main screen's Widgets
        // entry.
        p = new Phone().start().at("main screen").choose("Widgets").waitScreen("widgets screen");
    }

    @After
    public void tearDown() {
        p.stop();
    }

    @Test
    public void gridDrawsItsIconsAndSelectRunsTheIconsCommand() {
        p.choose("Image grid");
        p.waitScreen("grid screen");
        Object grid = p.focused();
        Object[] cells = (Object[]) p.get(grid, "cells");
        assertEquals(6, cells.length);
        // the second icon (Bills) is drawn in its own colour
        int x = (Integer) p.get(cells[1], "posX") + 4, y = (Integer) p.get(cells[1], "posY") + 16;
        assertEquals(0xC0392B, p.pixel(x, y));
        assertTrue(p.text(), p.text().contains("OW Bank services"));
        // RIGHT moves to the second icon and LEFT_SOFT runs its command, which opens the message
        // screen.
        p.press(RIGHT, LEFT_SOFT).waitScreen("Message Screen");
        assertTrue(p.text(), p.text().contains("Pay your registered bills."));
        // RIGHT_SOFT leaves the message and must return to the grid, not to the widgets screen.
        p.press(RIGHT_SOFT).waitScreen("grid screen");
    }

    @Test
    public void dialogClosedBeforeAJobThreadPaintsItIsNotPainted() {
        p.choose("Image grid");
        p.waitScreen("grid screen");
        p.press(RIGHT, LEFT_SOFT).waitScreen("Message Screen");
        Object dialog = p.screen();
        p.call(dialog, "onClose");   // Ok on the key thread, then the job thread's paint
        // Nothing is asserted on pixels. The test passes when paint after onClose does not throw
        // and the grid screen still comes back.
        p.call(dialog, "paint");
        p.press(RIGHT_SOFT).waitScreen("grid screen");
    }

    @Test
    public void aKeyQueuedWhileAnotherThreadPaintsIsHandled() throws Exception {
        // The painter takes the display's monitor, sleeps 500 ms, then flushes while still holding
        // it.
        final Object display = p.call(null, "unnamed.GameDisplay", "getInstance");
        Thread painter = new Thread() {   // as the marquee's render: it holds the display while it flushes
            public void run() {
                synchronized (display) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    p.call(display, "flushGraphics");
                }
            }
        };
        // A daemon thread, so a painter stuck in a deadlock cannot keep the JVM running.
        painter.setDaemon(true);
        painter.start();
        // The 100 ms wait makes the key arrive while the painter holds the monitor.
        Thread.sleep(100);
        p.press(DOWN);   // the key waits for the display, the flush must not wait for the key
        // The 1000 ms join leaves 500 ms beyond the painter's sleep. A painter still alive means
        // the flush waited on the key.
        painter.join(1000);
        assertFalse(painter.isAlive());
    }

    @Test
    public void listWithNeitherEntriesNorTextIsAnEmptyList() throws Exception {
        Object panel = p.focused();
        // Only slot 1 holds a value. The nulls in the other slots must give zero item texts rather
        // than a failure.
        p.call(panel, "setData", list(null, "Widgets and navigation", null, null));
        assertEquals(0, ((String[]) p.get(panel, "itemTexts")).length);
    }

    @Test
    public void gridShortensAWideLabelAndShowsItsMessageWhenTheItemsAreGone() throws Exception {
        p.choose("Image grid");
        p.waitScreen("grid screen");
        Object grid = p.focused();
        ((String[]) p.get(grid, "labels"))[0] = "MMMMMMMMMMMMM";  // fewer letters than a full label, but wider
        // The first render must cope with the wide label before the data is replaced.
        p.call(grid, "render");
        Vector data = (Vector) p.appClass("unnamed.DataList").newInstance();   // [rows, columns, no items, message]
        data.addElement(2);
        data.addElement(3);
        data.addElement(p.appClass("unnamed.DataList").newInstance());
        data.addElement("No services available.");
        // With no items, the next render shows the message as the grid's first text line.
        p.call(grid, "setData", data);
        p.call(grid, "render");
        assertEquals("No services available.", ((String[]) p.get(grid, "textLines"))[0]);
    }

    @Test
    public void formTakesTextChoiceAndCalendarDateAndSubmitsThem() {
        p.choose("Form");
        p.waitScreen("form screen");
        Object form = p.focused();
        p.type("hello");
        p.press(LEFT_SOFT, DOWN, FIRE);                  // Options, Delete: backspace (action 49)
        p.press(DOWN, DOWN, FIRE);                       // check list: Silver
        p.press(DOWN, DOWN, FIRE).waitScreen("Calendar Screen");
        p.press(RIGHT, FIRE).waitScreen("form screen");  // next day, Ok
        Map<?, ?> state = (Map<?, ?>) p.call(form, "getState");
        assertEquals("hell", state.get("INFO_DESCRIPTION"));
        assertEquals("Silver", state.get("colour"));
        assertEquals("02/06/2026", state.get("date"));
        p.press(LEFT_SOFT, FIRE).waitScreen("Message Screen");   // Options, Submit: 600 then 8
        assertTrue(p.text(), p.text().contains("Form sent"));
        assertTrue(p.text(), p.text().contains("hell"));
    }

    @Test
    public void calendarLaysOutItsSixRowsWithAMediumThemeFont() throws Exception {
        set(p.call(null, "unnamed.UiAssets", "getInstance"), "menuFont", Font.getFont(0, 0, Font.SIZE_MEDIUM));
        p.choose("Form");
        p.waitScreen("form screen");
        p.press(DOWN, DOWN, DOWN, DOWN, FIRE).waitScreen("Calendar Screen");
        Object cal = p.screen();
        // Worked example: if height is 320 and footerHeight is 30, softKeys is 290, so the six
        // rows must end between 285 and 290.
        int bottom = (Integer) p.get(cal, "originY") + (Integer) p.get(cal, "headerHeight")
                + (Integer) p.get(cal, "weekdayHeight") + 6 * ((Integer) p.get(cal, "cellHeight") + 1);   // six rows and their lines
        int softKeys = (Integer) p.get(cal, "height") - (Integer) p.get(cal, "footerHeight");
        assertTrue(bottom + " above " + softKeys, bottom <= softKeys && bottom > softKeys - 6);
    }

    @Test
    public void expandedDateFieldKeepsTheDayMovedToWhenRepainted() throws Exception {
        p.choose("Form");
        p.waitScreen("form screen");
        // Slot 2 of the form's items is the date field.
        Object date = ((Object[]) p.get(p.focused(), "items"))[2];
        set(date, "expanded", true);                     // the date field's config [6] = 1: the calendar inline
        p.press(DOWN, DOWN, DOWN, DOWN, RIGHT);          // to the date field, next day
        p.press(LEFT_SOFT, RIGHT_SOFT);                  // Options and back: the form is painted again
        assertEquals("02/06/2026", ((Map<?, ?>) p.call(date, "getState")).get("date"));
    }

    @Test
    public void tableDrawsItsRowsAndScrolls() {
        p.choose("Table");
        p.waitScreen("table screen");
        Object table = p.focused();
        // This samples a pixel 3 below the title area, inside the header row.
        int y = (Integer) p.get(table, "y") + 2 + (Integer) p.get(table, "titleAreaHeight") + 3;
        assertEquals(0xDDE6F3, p.pixel(20, y));      // the header row's back colour
        p.press(DOWN);
        assertEquals(1, p.get(table, "firstRowIndex"));
        // After one row of scrolling, the header's colour is no longer at that pixel.
        assertTrue(0xDDE6F3 != p.pixel(20, y));
    }

    @Test
    public void tableWithoutRowsOrMessageIsEmpty() throws Exception {
        p.choose("Table");
        p.waitScreen("table screen");
        Object table = p.focused();
        // Slots 3 and 4 (the rows and the message) are null, which must give a row count of 0.
        p.call(table, "setData", list("Rupee rates today", 3, p.get(table, "columns"), null, null));
        assertEquals(0, p.get(table, "rowCount"));
    }

    @Test
    public void tableTooLowForItsTitleAndARowStillPaints() throws Exception {
        p.choose("Table");
        p.waitScreen("table screen");
        final Object table = p.focused();
        // The bounds are exactly the title area plus one row.
        int low = (Integer) p.get(table, "titleAreaHeight") + (Integer) p.get(table, "rowHeight");
        p.call(table, "setBounds", p.get(table, "x"), p.get(table, "y"), p.get(table, "width"), low);
        // The render runs on its own thread, so a hang fails the assertion instead of blocking the
        // test.
        Thread paint = new Thread() {
            public void run() {
                p.call(table, "render");
            }
        };
        // A daemon thread, so a hung paint cannot keep the JVM alive.
        paint.setDaemon(true);
        paint.start();
        paint.join(5000);
        assertFalse("the paint hangs", paint.isAlive());
    }

    @Test
    public void pagedTextTurnsPagesAndFireOpensTheTable() {
        p.choose("Paged text");
        p.waitScreen("text screen");
        Object text = p.focused();
        assertTrue(p.text(), p.text().contains("Terms and conditions"));
        p.press(DOWN);
        assertEquals(1, p.get(text, "pageIndex"));
        p.press(FIRE).waitScreen("table screen");
        assertEquals("table", p.get(p.screen(), "title"));
    }

    @Test
    public void pagedTextWithAnUndecodableImageEndsItsPagination() throws Exception {
        p.choose("Paged text");
        p.waitScreen("text screen");
        Object text = p.focused();
        // One item whose three bytes are no image, so pagination must still finish.
        p.call(text, "setData", list(list(list(0, new byte[] {1, 2, 3}, null, null, null)), null));
        paginate(text);
        assertEquals(true, p.get(text, "paginated"));   // else the paint waits for pages for ever
    }

    @Test
    public void pagedTextImageThatDoesNotFitIsOnlyOnTheNextPage() throws Exception {
        p.choose("Paged text");
        p.waitScreen("text screen");
        Object text = p.focused();
        // The logo image is taken from the first item of the screen's own data.
        Object logo = ((List<?>) ((List<?>) p.get(text, "items")).get(0)).get(1);
        Object image = list(0, logo, null, null, null);
        p.call(text, "setData", list(list(image, image, image, image), null));
        paginate(text);
        List<?> pages = (List<?>) p.get(text, "pages");
        assertTrue(pages.toString(), pages.size() > 1);
        // The last index on the first page must be one below the first index on the second page,
        // so no image sits on both pages. For example, if page 0 ends at item 1, page 1 starts at
        // item 2.
        int lastOfFirst = (Integer) ((List<?>) pages.get(0)).get(2);
        assertEquals(pages.toString(), (Integer) ((List<?>) pages.get(1)).get(0) - 1, lastOfFirst);
    }

    @Test
    public void seatMapAfterTheProgressBarTakesSeatsAndBooksThem() {
        p.choose("Seat map");                        // 505 runs 4: the progress bar, then the seat map
        // The progress bar screen must appear before the seat screen.
        p.waitScreen("progressbar screen").waitScreen("seat screen");
        p.settle();
        // FIRE takes the first seat, RIGHT moves on, and FIRE takes the next one.
        p.press(FIRE, RIGHT, FIRE);
        p.press(LEFT_SOFT).waitScreen("Message Screen");
        // The message lists the seats with the one taken last first.
        assertTrue(p.text(), p.text().contains("A2,A1"));
    }

    /** Lays the paged text out again at its bounds and waits for its pagination thread. */
    private void paginate(Object text) throws InterruptedException {
        // Passing the current bounds lays the text out again and starts a new loader thread.
        p.call(text, "setBounds", p.get(text, "x"), p.get(text, "y"), p.get(text, "width"), p.get(text, "height"));
        ((Thread) p.get(text, "loaderThread")).join(5000);
    }

    /** An app DataList of these elements. */
    @SuppressWarnings("unchecked")
    private Object list(Object... elements) throws Exception {
        // The DataList class is loaded through the app's class loader and used as a Vector.
        Vector<Object> list = (Vector<Object>) p.appClass("unnamed.DataList").getDeclaredConstructor().newInstance();
        for (Object e : elements) {
            list.addElement(e);
        }
        return list;
    }

    @Test
    public void fullyBookedSeatMapWithoutACursorImageShowsTheThemesHighlight() throws Exception {
        p.choose("Seat map");
        p.waitScreen("progressbar screen").waitScreen("seat screen");
        p.settle();
        Object map = p.focused();
        for (short[] row : (short[][]) p.get(map, "gridCodes")) {    // every seat taken, none chosen
            for (int c = 0; c < row.length; c++) {
                // Code 2 is kept and every other code becomes 3.
                row[c] = row[c] == 2 ? 2 : (short) 3;
            }
        }
        set(map, "selectedRow", -1);                     // a map as it comes: no cell chosen or free
        set(map, "selectedColumn", -1);
        set(map, "highlightImage", null);                // config [9] null: the theme's highlight tile
        // The map is laid out again so that the changed fields are taken up before render.
        p.call(map, "setBounds", p.get(map, "x"), p.get(map, "y"), p.get(map, "width"), p.get(map, "height"));
        p.call(map, "render");
        // Screen coordinates of the first cell's top-left corner; the sample at +4 falls inside
        // that tile.
        int x = (Integer) p.get(map, "screenX") + (Integer) p.get(map, "offsetX") - (Integer) p.get(map, "viewX");
        int y = (Integer) p.get(map, "screenY") + (Integer) p.get(map, "offsetY") - (Integer) p.get(map, "viewY");
        assertEquals(0x3B6FB6, p.pixel(x + 4, y + 4));   // the first seat, under the cursor
    }

    /** Sets a field of an app object as its config, data or theme would (no screen of the jar has such a case). */
    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not on its
        // superclasses.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
