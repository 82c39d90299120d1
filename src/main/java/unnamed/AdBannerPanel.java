/*
 * Shows one banner image taken from AdCache for the configured ad type and location. A click, FIRE
 * or key 13 dispatches the ad's click command. applyConfig and setData look up the image, the ad
 * source and its click command, and tag the command with the location. When both an image and a
 * command exist, they add an "Open Ad" navigator option; otherwise the panel is marked unselected.
 * For ad type 2 a background thread reloads the banner every AdCache.bannerSeconds seconds and
 * repaints it. The thread keeps looping only while adRunning is set and it is still the thread
 * stored in refreshThread, so onDetach and onDestroy end it and onAttach or setData start a fresh
 * one.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdBannerPanel extends BoundedView implements Runnable {
    private Image adImage;
    private int adLocation;
    private short adType;
    private DataList adAction;
    /**
     * Both volatile fields are written by UI callbacks and read by run on the refresh thread;
     * storing a new thread or null here retires the old thread once its current sleep ends.
     */
    private volatile boolean adRunning;
    private volatile Thread refreshThread;
    private DataList adSource;

    public AdBannerPanel(int mode) {
        super(mode);
    }

    public final void applyConfig(DataList readFrom) {
        // Cleared first so that if a lookup below throws, no image or command from an earlier
        // config is left behind.
        this.adImage = null;
        this.adSource = null;
        this.adAction = null;
        // Slot 3 is read as the ad type and slot 4 as the location; both feed the cache lookup and
        // are kept for setData and putAdLocation.
        this.adType = readFrom.getShort(3);
        this.adLocation = readFrom.getInt(4);
        this.adImage = AdCache.instance.getAdImage(this.adType, this.adLocation);
        // currentAd is read straight after getAdImage, so the click source is taken from the same
        // lookup as the image.
        this.adSource = AdCache.instance.currentAd;
        this.adAction = AdCache.clickCommand(this.adSource);

        if (this.adAction != null && this.adImage != null) {
            this.putAdLocation(this.adAction);
        }

        // The panel is selectable only when both an image and a click command were found.
        if (this.adAction == null || this.adImage == null) {
            this.selected = false;
        } else {
            ScreenNavigator.getInstance().insertOption("Open Ad", this.adAction, -1, false);
        }

        // Only type 2 gets a refresh thread, run at priority 2, below the normal priority of 5.
        if (this.adType == 2) {
            this.adRunning = true;
            this.refreshThread = new Thread(this);
            this.refreshThread.setPriority(2);
            this.refreshThread.start();
        }
    }

    /**
     * Stores the location as a decimal string under AD_LOCATION in the table at slot 2 of the
     * command, e.g. location 128 becomes "128", and writes the table back into that slot; callers
     * pass only a non-null command.
     */
    private void putAdLocation(DataList data) {
        Hashtable content = data.getTable(2);
        content.put("AD_LOCATION", "" + this.adLocation);
        data.setElementAt(content, 2);
    }

    /**
     * Height changes only when an image is present; otherwise the previous height stays, and
     * setData uses it to decide whether to fetch an ad.
     */
    public final void computeHeight(int x) {
        if (this.adImage != null) {
            this.height = this.adImage.getHeight();
        }
    }

    /**
     * After each sleep, e.g. 30000 ms when bannerSeconds is 30, both stop conditions are checked
     * again because onDetach may have run meanwhile. The reload always uses type 2 and location
     * 128, not the stored adLocation. Exceptions and OutOfMemoryError are swallowed, so one bad
     * refresh does not end the loop.
     */
    public final void run() {
        while(this.adRunning && this.refreshThread == Thread.currentThread()) {
            try {
                Thread.sleep(AdCache.bannerSeconds * 1000);
                if (this.adRunning && this.refreshThread == Thread.currentThread()) {
                    this.adImage = AdCache.instance.getAdImage(2, 128);
                    this.adSource = AdCache.instance.currentAd;
                    this.adAction = AdCache.clickCommand(this.adSource);
                    if (this.adAction != null) {
                        this.putAdLocation(this.adAction);
                    }
                    // The repaint is skipped while GameDisplay is handling a key event, so only
                    // the next paint shows the new image.
                    if (this.adRunning && !GameDisplay.getInstance().inKeyEvent) {
                        this.render();
                    }
                }
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }

    }

    public final void paintContent(Graphics g) {
        if (this.adImage != null) {
            // The TOP | HCENTER anchor centres the image on width / 2 at the panel's top edge.
            g.drawImage(this.adImage, this.width / 2, this.y, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final boolean handleKey(int key) {
        if ((key == Canvas.FIRE || key == 13) && this.adAction != null) {
            RequestSender.dispatchRequest(this.adAction);
            return true;
        } else {
            return false;
        }
    }

    public final void readData(DataList readFrom) {
    }

    /**
     * The image is dropped; computeHeight then leaves the height unchanged until an image is
     * loaded again.
     */
    public final void onResume() {
        this.adImage = null;
    }

    public final void setData(DataList readFrom) {
        super.setData(readFrom);
        this.adAction = null;
        // An ad is fetched only when a non-zero height was measured earlier; with height 0 the
        // command stays null and the panel is left unselected.
        if (this.height != 0) {
            this.adImage = AdCache.instance.getAdImage(this.adType, this.adLocation);
            this.adSource = AdCache.instance.currentAd;
            this.adAction = AdCache.clickCommand(this.adSource);
        }

        if (this.adAction == null || this.adImage == null) {
            this.selected = false;
        } else {
            this.selected = true;
            this.putAdLocation(this.adAction);
            ScreenNavigator.getInstance().insertOption("Open Ad", this.adAction, -1, false);
        }

        // Each call for type 2 starts another thread; a previous thread exits at its next check
        // because refreshThread no longer refers to it.
        if (this.adType == 2) {
            this.adRunning = true;
            this.refreshThread = new Thread(this);
            this.refreshThread.start();
        }

    }

    public final void onDetach() {
        if (this.refreshThread != null) {
            this.adRunning = false;
            this.refreshThread = null;
        }

    }

    public final void onAttach() {
        if (this.adType == 2) {
            this.adRunning = true;
            this.refreshThread = new Thread(this);
            this.refreshThread.start();
        }

    }

    public final void onDestroy() {
        if (this.refreshThread != null) {
            this.adRunning = false;
            this.refreshThread = null;
        }

        this.adImage = null;
    }

    /**
     * Draws a dotted frame the width of the image, centred in the panel, with the clip extended 2
     * px below. It then resets the clip to the whole display and flushes at once; it needs a
     * loaded image.
     */
    public final void drawFocusFrame() {
        GameDisplay display = GameDisplay.getInstance();
        Graphics g = display.graphics;
        g.setColor(skin.scrollbarColor());
        g.setStrokeStyle(Graphics.DOTTED);
        g.setClip(this.x, this.y, this.width, this.height + 2);
        g.drawRect(this.x + (this.width - this.adImage.getWidth()) / 2, this.y, this.adImage.getWidth() - 1, this.height - 1);
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(0, 0, display.getWidth(), display.getHeight());
        display.flushGraphics();
    }

    public final void clearFocusFrame() {
        this.render();
    }

    /**
     * The command is refreshed from the current ad source, so focus is taken only while that ad
     * has a click command.
     */
    public final void setFocus(boolean state) {
        this.adAction = AdCache.clickCommand(this.adSource);
        if (this.adAction != null) {
            super.setFocus(state);
        }

    }

    /**
     * A press only takes focus; the command is dispatched on release.
     */
    public final boolean handlePointerPressed(int x, int y) {
        this.adAction = AdCache.clickCommand(this.adSource);
        if (this.adAction != null) {
            super.setFocus(true);
            return true;
        } else {
            return false;
        }
    }

    public final boolean handlePointerReleased(int x, int y) {
        this.adAction = AdCache.clickCommand(this.adSource);
        if (this.adAction != null) {
            RequestSender.dispatchRequest(this.adAction);
            return true;
        } else {
            return false;
        }
    }
}
