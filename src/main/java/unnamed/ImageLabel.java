/*
 * Draws a decoded image centred in the view's width with text lines overlaid at offsets relative
 * to the image. readData supplies both the image bytes and the list of lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLabel extends BoundedView {
    public Image image;
    private byte[] bytes;
    private DataList lines;

    public ImageLabel(int mode) {
        super(mode);
    }

    public final void computeHeight(int width) {
        // The 20 extra pixels give the 10-pixel top margin used by paintContent and an equal
        // margin below.
        height = image.getHeight() + 20;
    }

    public final void paintContent(Graphics g) {
        int imgOffset = width - image.getWidth();
        int drawX = x + imgOffset / 2;
        int drawY = y + 10;
        g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        if (lines == null) return;

        for (int i = 0; i < lines.size(); i++) {
            // Each line holds x and y offsets from the image's corner, the text, a font id and a
            // colour. Font id -1 selects the shared menu font and colour instead.
            DataList line = lines.getList(i);
            int offsetX = line.getInt(0);
            int offsetY = line.getInt(1);
            String text = line.getString(2);

            Font font;
            int color;
            if (line.getShort(3) != -1) {
                font = AppConfig.getFont(line.getShort(3));
                color = line.getInt(4);
            } else {
                font = UiAssets.getInstance().menuFont();
                color = UiAssets.getInstance().menuColor();
            }

            g.setColor(color);
            g.setFont(font);
            g.drawString(text, drawX + offsetX, drawY + offsetY, 0);
        }
    }

    public final void applyConfig(DataList config) {
    }

    public final void readData(DataList data) {
        bytes = data.getBytes(0);
        image = Image.createImage(bytes, 0, bytes.length);
        lines = data.getList(1);
    }
}
