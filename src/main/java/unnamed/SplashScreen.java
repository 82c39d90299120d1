/*
 * Shows one image centred on a white screen, with no input handling and no state to collect, and
 * drops the image reference when closed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays an image on a white background, centered horizontally
 * and vertically.
 */
public final class SplashScreen extends Screen {

    public SplashScreen(Image image) {
        super(false);
        splashImage = image;
        name = "Splash Screen";
    }

    public final void paint() {
        final GameDisplay display = GameDisplay.getInstance();
        Graphics g = display.graphics;

        g.setColor(0xffffff);
        g.setClip(0, 0, width, height);
        // Fills the whole screen white before drawing, so nothing from a previous screen remains.
        g.fillRect(0, 0, width, height);

        // A null image leaves a blank white screen.
        if (splashImage != null) {
            // Integer centring: a 100-pixel-wide image on a 240-pixel-wide screen is drawn at x
            // 70, and an image wider than the screen gets a negative offset and is cropped on both
            // sides.
            g.drawImage(splashImage,
                    (width - splashImage.getWidth()) / 2,
                    (height - splashImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        display.flushGraphics();
    }

    public final void collectState() {
    }

    public final boolean handlePointerPressed(final int x, final int y) {
        return false;
    }

    public final void onHide() {
    }

    public final void onClose() {
        // Dropping the reference lets the image be collected once nothing else holds it.
        splashImage = null;
    }

    public Image splashImage;
}
