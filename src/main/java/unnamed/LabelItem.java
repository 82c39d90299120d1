package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text label item drawn with a configurable alignment.
 * There is no data associated with the item.
 */
public final class LabelItem extends BoundedView {

    private String text;
    private int x2, y2;
    private int alignment;

    public LabelItem(int mode) {
        super(mode);
    }

    /**
     * Retrieves the label item data from configuration.
     *
     * @param item label details; index 3 holds the alignment and
     *        index 4 the label text
     */
    public final void applyConfig(DataList item) {
        alignment = item.getInt(3);
        text = item.getString(4);
    }

    public final void readData(DataList score) {
        text = score.getString(0);
    }

    public final void setMode(int x) {
        switch (alignment) {
            case 0:
                x2 = 0;
                break;
            case 1:
                x2 = (x - skin.titleFont().stringWidth(text)) / 2;
                break;
            case 2:
                x2 = x - skin.titleFont().stringWidth(text);
                break;
            default:
                break;
        }
        y2 = (skin.titleBarHeight() - skin.titleFont().getHeight()) / 2;

        this.height = skin.titleBarHeight();
    }

    public final void paintContent(Graphics g) {
        skin.paintTopBar(g);

        g.setColor(skin.titleColor());
        g.setFont(skin.titleFont());
        g.drawString(text, x2, y2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Handles the key up event.
     *
     * @param keyCode the key code for the key.
     *
     * @return boolean return true if the event was handled by the
     * widget and false otherwise.
     */
    public final boolean handleKeyUp(int keyCode) {
        return false;
    }

    /**
     * Sets the item data.
     */
    public final void setData(DataList content) {
        super.setData(content);
    }

    /**
     * Releases all the resources used by this item
     */
    public final void onDestroy() {
        text = null;
    }
}
