package alerts;

import java.util.List;

import harness.Phone;

/** Steps the alerts and ads tests share: waiting for a screen to be drawn, choosing a list entry. */
final class Home {

    /**
     * Waits for the screen and until no other thread paints it (a screen shown from a background thread
     * is still being drawn by that thread, under the display's lock, when it becomes current).
     */
    static Phone at(Phone p, String screen) {
        p.waitScreen(screen);
        Object display = p.call(null, "unnamed.GameDisplay", "getInstance");
        for (int i = 0; i < 3; i++) {
            synchronized (display) {
                display.notifyAll();
            }
            p.sync();
        }
        return p;
    }

    /** Moves the focused menu list to the entry with this label and presses FIRE. */
    static Phone open(Phone p, String label) {
        for (Object w : (Object[]) p.get(p.screen(), "widgets")) {
            if (w.getClass().getName().equals("unnamed.ItemListPanel")) {
                List<?> items = (List<?>) p.get(w, "items");
                int selected = (Integer) p.get(w, "selectedIndex");
                for (int i = 0; i < items.size(); i++) {
                    if (label.equals(((List<?>) items.get(i)).get(0))) {
                        for (int k = selected; k < i; k++) {
                            p.press(Phone.DOWN);
                        }
                        for (int k = selected; k > i; k--) {
                            p.press(Phone.UP);
                        }
                        return p.press(Phone.FIRE);
                    }
                }
            }
        }
        throw new AssertionError("no entry " + label + ": " + p.text());
    }
}
