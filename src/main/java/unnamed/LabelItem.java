package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text label item drawn with a configurable alignment.
 * There is no data associated with the item.
 */
public final class LabelItem extends BoundedView {

    private String text;
    private int textX, textY;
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
        // Index 3 must hold an Integer and index 4 a String.
        alignment = item.getInt(3);
        text = item.getString(4);
    }

    public final void readData(DataList data) {
        text = data.getString(0);
    }

    /**
     * Uses text, so it must run again after readData changes it.
     */
    public final void computeHeight(int width) {
        // 0 is left, 1 centred, 2 right. Any other value keeps the previous textX, which starts at
        // 0.
        switch (alignment) {
            case 0:
                textX = 0;
                break;
            case 1:
                // For example, a width of 240 and a text 100 px wide give x 70.
                textX = (width - skin.titleFont().stringWidth(text)) / 2;
                break;
            case 2:
                textX = width - skin.titleFont().stringWidth(text);
                break;
            default:
                break;
        }
        // Centres the text in the bar: a 30 px bar and a 14 px font give y 8.
        textY = (skin.titleBarHeight() - skin.titleFont().getHeight()) / 2;

        this.height = skin.titleBarHeight();
    }

    public final void paintContent(Graphics g) {
        skin.paintTopBar(g);

        g.setColor(skin.titleColor());
        g.setFont(skin.titleFont());
        g.drawString(text, textX, textY, Graphics.LEFT | Graphics.TOP);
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
        // paintContent and computeHeight need text, so neither may run after this.
        text = null;
    }
}
