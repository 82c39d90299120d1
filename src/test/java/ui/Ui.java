package ui;

import static harness.Phone.DOWN;
import static harness.Phone.FIRE;
import static harness.Phone.UP;

import javax.microedition.lcdui.Image;

import harness.Phone;

/** Steps the UI tests share: choosing a list entry by its text, waiting for painting, reading pixels. */
final class Ui {

    private Ui() {
    }

    /** Starts the app and opens the widgets menu from the home menu. */
    static Phone widgetsMenu(Phone p) {
        p.start().waitScreen("main screen");
        settle(p);
        choose(p, "Widgets");
        return p.waitScreen("widgets screen");
    }

    /** Moves the focused list (ItemListPanel) to the entry with this text and presses FIRE. */
    static void choose(Phone p, String entry) {
        Object list = focused(p);
        for (int i = 0; i < 20 && !entry.equals(selectedText(p, list)); i++) {
            p.press(i < 10 ? UP : DOWN);
        }
        if (!entry.equals(selectedText(p, list))) {
            throw new AssertionError("no entry \"" + entry + "\" in " + p.text());
        }
        p.press(FIRE);
    }

    private static String selectedText(Phone p, Object list) {
        int index = (Integer) p.get(list, "selectedIndex");
        return index < 0 ? null : ((String[]) p.get(list, "itemTexts"))[index];
    }

    /** The focused widget of the current screen. */
    static Object focused(Phone p) {
        return p.call(p.screen(), "getFocusedWidget");
    }

    /**
     * Waits until no other thread is painting (a screen reached from a background thread, e.g. the
     * progress bar, is still being drawn by that thread when it becomes current).
     */
    static void settle(Phone p) {
        Object display = p.call(null, "unnamed.GameDisplay", "getInstance");
        for (int i = 0; i < 3; i++) {
            synchronized (display) {
                // taken once the painting thread has let go of it
            }
            p.sync();
        }
    }

    /** The colour (0xRRGGBB) drawn at x, y of the app's canvas. */
    static int pixel(Phone p, int x, int y) {
        Image buffer = (Image) p.get(p.call(null, "unnamed.GameDisplay", "getInstance"), "offscreenBuffer");
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
