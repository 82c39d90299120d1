/*
 * Shows one image and sends an action request when it is activated. The image comes either from a
 * configured source path (applyConfig, setData) or from bytes in the data list (readData), and it
 * is centred horizontally. Key code 8, or a tap released inside the image, merges the extras table
 * from the data into the action's table and dispatches it. Focusing draws a dotted rectangle
 * around the image. Unfocusing repaints the background and the image, clipped to the parent's
 * visible vertical range.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends TextPanel {
    public Image image;
    private String source;
    private Hashtable extras;

    public ImageItem(Widget parent, Font font, int color, Font secondaryFont, int secondaryColor) {
        super(parent, font, color, secondaryFont, secondaryColor);
    }

    public final void applyConfig(DataList config) {
        // Element 3 of the config is the image source. When it is non-empty, the image is loaded
        // and centred on the display, e.g. display width 240 and image width 100 give x = 70.
        source = config.getString(3);
        if (source == null) return;

        if (!AppConfig.isNullOrEmpty(source)) {
            image = AppConfig.loadImage(source);
            x = (GameDisplay.getInstance().getWidth() - image.getWidth()) / 2;
            width = image.getWidth();
        }
    }

    public final void readData(DataList data) {
        // Element 0 holds the encoded image and element 1 holds the extras that handleKey later
        // merges into the action request.
        byte[] imageBytes = data.getBytes(0);
        image = Image.createImage(imageBytes, 0, imageBytes.length);
        extras = data.getTable(1);
        width = image.getWidth();
    }

    public final void computeHeight(int parentWidth) {
        height = image.getHeight();
    }

    public final void paintContent(Graphics g) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean handleKeyUp(int keyCode) {
        return false;
    }

    public final void onResume() {
        image = null;
    }

    public final void setData(DataList data) {
        if (!AppConfig.isNullOrEmpty(source)) {
            image = AppConfig.loadImage(source);
            return;
        }
        if (data != null) {
            loadData(data);
        }
    }

    public final void drawFocusFrame() {
        GameDisplay display = GameDisplay.getInstance();
        Graphics g = display.graphics;
        // Stroke style 1 is Graphics.DOTTED. The clip reaches two pixels above and beyond the
        // image so that the rectangle drawn one pixel outside it is not cut off. The clip is then
        // reset to the full display.
        g.setColor(skin.scrollbarColor());
        g.setStrokeStyle(1);
        g.setClip(x, y - 2, image.getWidth() + 2, height + 4);
        g.drawRect(x, y - 1, image.getWidth(), height + 1);
        g.setStrokeStyle(0);
        g.setClip(0, 0, display.getWidth(), display.getHeight());
        display.flushGraphics();
    }

    public final void clearFocusFrame() {
        GameDisplay display = GameDisplay.getInstance();
        Graphics g = display.graphics;
        // The frame area spans from two pixels above the item to its bottom plus three pixels.
        // With parent y=50, height 200 and item y=40, height 30: frameY=38, frameHeight=35, and
        // the first branch gives clipY=50 and clipHeight=35-50+38=23, ending at 73 as before.
        int frameY = y - 2;
        int frameHeight = height + 4 + 1;
        int clipY = frameY;
        int clipHeight = frameHeight;

        // Keep the repainted frame area inside the parent's visible region
        if (frameY < parent.getY()) {
            clipY = parent.getY();
            clipHeight = frameHeight - parent.getY() + frameY;
        } else if (frameY + frameHeight > parent.getY() + parent.getHeight()) {
            clipHeight = parent.getY() + parent.getHeight() - frameY;
        }
        // Clamped because an item entirely outside the parent gives a negative height.
        if (clipHeight < 0) {
            clipHeight = 0;
        }

        setClipRegion(x - 2, clipY, image.getWidth() + 4, clipHeight);
        skin.paintBackground(g);
        paintContent(g);
        display.flushGraphics();
    }

    public final void onDestroy() {
        image = null;
    }

    public final boolean handleKey(int keyCode) {
        // Only key code 8 acts, and only when action data is present.
        if (keyCode != 8 || data == null) {
            return false;
        }

        DataList actionData = data.getList(0);
        Hashtable hashtable = actionData.getTable(2);

        // If the action has no table at index 2, the extras table itself is stored there;
        // otherwise its entries are merged into the existing table.
        if (hashtable == null) {
            actionData.setElementAt(extras, 2);
        } else if (extras != null) {
            AppConfig.copyMap(extras, hashtable);
        }

        RequestSender.dispatchRequest(actionData);
        return true;
    }

    public final boolean handlePointerPressed(int x, int y) {
        // Taps count only while selected and strictly inside the item's bounds; they give focus
        // and repaint rather than activating.
        if (!selected) return false;
        if (x > this.x && x < this.x + width && y > this.y && y < this.y + height) {
            setFocus(true);
            render();
            return true;
        }
        return false;
    }

    public final boolean handlePointerReleased(int x, int y) {
        if (!selected) return false;
        // The release test is inclusive and covers the same rows as the focus rectangle (y-1
        // through y+height), so a release on the frame line still activates.
        int top = this.y - 1;
        int size = height + 1;
        if (x >= this.x && x <= this.x + image.getWidth() && y >= top && y <= top + size) {
            return handleKey(8);
        }
        return false;
    }

    public final boolean handlePointerDragged(int x, int y) {
        return false;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // Centres within the width passed in, then passes on its own image width and height rather
        // than the requested size. For example, width 240 and image width 100 give x = 70.
        this.x = (width - image.getWidth()) / 2;
        computeHeight(width);
        super.setBounds(this.x, y, this.width, this.height);
    }
}
