/*
 * Holds the application's look: the fonts, colours and images used to paint the title bar,
 * background and soft key bar. These are read from an indexed DataList passed once to init and
 * exposed through one shared instance. Most getters load their value on first use and cache it,
 * treating 0 or null as not yet loaded. Missing images either come back null or, for the title
 * bar, soft key bar and background, are replaced by a solid block sized from the screen in a
 * colour taken from the list. createDefaults builds a separate instance with built-in values and
 * no list.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiAssets {
    /**
     * Set only by init, so it stays null until init has run; createDefaults does not set it.
     */
    private static UiAssets instance;
    private Image titleBarImage;
    private int titleBarHeight;
    private int titleBarColor;
    private Font titleFont;
    private int titleColor;
    private Image backgroundImage;
    private Font menuFont;
    private int menuColor;
    private int fieldBackColor;
    private int highlightColor;
    private Font softKeyFont;
    private int softKeyColor;
    private int popupBackColor;
    private int popupSelectColor;
    private int scrollbarColor;
    private Image softKeyBarImage;
    private int softKeyBarHeight;
    private Image scrollUpImage;
    private Image scrollDownImage;
    private Image checkImage;
    private Image radioImage;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    /**
     * Indexed theme entries. The getters read fixed positions as ints for colours, shorts for font
     * codes, or byte arrays of encoded images.
     */
    private DataList data;

    public static UiAssets getInstance() {
        return UiAssets.instance;
    }

    public static void init(final DataList list) {
        // Later calls are ignored, so the first list given stays in use.
        if (UiAssets.instance == null) {
            (UiAssets.instance = new UiAssets()).data = list;
            // Eagerly reads the same index 3 that titleBarColor() would otherwise read lazily.
            UiAssets.instance.titleBarColor = list.getInt(3);
            list.getInt(18);
        }
    }

    private Image loadImage(int key) {
        final byte[] data;
        // A null from the list means there is no image at that key. Bytes that are present are
        // decoded by Image.createImage.
        if ((data = (byte[]) this.data.getBytes(key)) == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    private Image backgroundImage() {
        // The fallback block covers the full screen height, in the colour at index 7.
        this.backgroundImage = this.loadImageOrDefault(this.backgroundImage, 6, screenHeight(), 7);
        return this.backgroundImage;
    }

    public final void paintClipped(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // The clip is left in place on the Graphics object after return.
        graphics.setClip(x, y, width, height);
        this.paintBackground(graphics);
    }

    public final void paintSoftKeyBar(final Graphics graphics) {
        final GameDisplay instance = GameDisplay.getInstance();
        final int width = instance.getWidth();
        final int height = instance.getHeight();
        // 0 puts the bar at bottom-left, 2 at bottom-right, and 1 or any other value centres it. y
        // is the screen height with a bottom anchor, so the bar sits on the bottom edge.
        switch (AppConfig.softKeyBarAlignment) {
            case 0: {
                graphics.drawImage(this.softKeyBarImage(), 0, height, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            default: {
                graphics.drawImage(this.softKeyBarImage(), width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            case 2: {
                graphics.drawImage(this.softKeyBarImage(), width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
        }
    }

    public final void paintTopBar(final Graphics graphics) {
        final GameDisplay instance = GameDisplay.getInstance();
        // When the title image is narrower than the screen, a full-width strip in the title bar
        // colour, as tall as the image, is painted first so the sides are covered.
        if (this.titleBarImage().getWidth() < instance.getWidth()) {
            graphics.setColor(this.titleBarColor());
            graphics.fillRect(0, 0, instance.getWidth(), this.titleBarImage().getHeight());
        }
        final int width = instance.getWidth();
        Image image;
        // The image drawn here is decoded from key 1 on every call rather than taken from the
        // cached field.
        if (this.data != null && (image = this.loadImage(1)) != null) {
            // Alignment 1 centres the image, 2 right-aligns it, and 0 or any other value draws it
            // at the left.
            switch (AppConfig.titleBarAlignment) {
                default: {
                    graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                case 1: {
                    graphics.drawImage(image, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                case 2: {
                    graphics.drawImage(image, width, 0, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
            }
        }
    }

    public final void paintBackground(final Graphics graphics) {
        final GameDisplay instance;
        final int width = (instance = GameDisplay.getInstance()).getWidth();
        final int height = instance.getHeight();
        // Codes follow a three-by-three grid with row = code / 3 and column = code % 3, so 5 gives
        // the middle row, right column. 4 and any unlisted value centre the image.
        switch (AppConfig.backgroundAlignment) {
            default: {
                graphics.drawImage(this.backgroundImage(), width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            case 0: {
                graphics.drawImage(this.backgroundImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 1: {
                graphics.drawImage(this.backgroundImage(), width / 2, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            case 2: {
                graphics.drawImage(this.backgroundImage(), width, 0, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            case 3: {
                graphics.drawImage(this.backgroundImage(), 0, height / 2, Graphics.VCENTER | Graphics.LEFT);
                return;
            }
            case 5: {
                graphics.drawImage(this.backgroundImage(), width, height / 2, Graphics.VCENTER | Graphics.RIGHT);
                return;
            }
            case 6: {
                graphics.drawImage(this.backgroundImage(), 0, height, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            case 7: {
                graphics.drawImage(this.backgroundImage(), width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            case 8: {
                graphics.drawImage(this.backgroundImage(), width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
        }
    }

    // Loads the stored image, falling back to a solid block in the stored colour.
    private Image loadImageOrDefault(Image image, final int resourceId, final int fallbackHeight, final int colorKey) {
        // The result is not stored here. Each caller assigns it back to its own field, which makes
        // later calls return early.
        if (image == null) {
            image = this.loadImage(resourceId);
        }
        if (image == null) {
            // The block is as wide as the screen when it is built and is not rebuilt if the
            // display size changes later.
            image = this.createSolidImage(fallbackHeight, this.data.getInt(colorKey));
        }
        return image;
    }

    private Image createSolidImage(final int height, final int color) {
        final int width = screenWidth();
        // Example: a 240-wide screen and height 24 give 5,760 pixels, all the same colour.
        // processAlpha false makes the image opaque.
        final int[] array = new int[width * height];
        for (int i = 0; i < array.length; ++i) {
            array[i] = color;
        }
        return Image.createRGBImage(array, width, height, false);
    }

    public final int popupBackColor() {
        // Zero doubles as "not loaded", so a colour stored as 0 is read from the list again on
        // every call. The same holds for the other int getters.
        if (this.popupBackColor == 0) {
            this.popupBackColor = this.data.getInt(14);
        }
        return this.popupBackColor;
    }

    public final Font softKeyFont() {
        if (this.softKeyFont == null) {
            // Font codes are stored as shorts and turned into fonts by AppConfig.getFont.
            this.softKeyFont = AppConfig.getFont(this.data.getShort(12));
        }
        return this.softKeyFont;
    }

    public final int softKeyColor() {
        if (this.softKeyColor == 0) {
            this.softKeyColor = this.data.getInt(13);
        }
        return this.softKeyColor;
    }

    public final int popupSelectColor() {
        if (this.popupSelectColor == 0) {
            this.popupSelectColor = this.data.getInt(15);
        }
        return this.popupSelectColor;
    }

    public final Font titleFont() {
        if (this.titleFont == null) {
            this.titleFont = AppConfig.getFont(this.data.getShort(4));
        }
        return this.titleFont;
    }

    public final int titleColor() {
        if (this.titleColor == 0) {
            this.titleColor = this.data.getInt(5);
        }
        return this.titleColor;
    }

    public final int fieldBackColor() {
        if (this.fieldBackColor == 0) {
            this.fieldBackColor = this.data.getInt(10);
        }
        return this.fieldBackColor;
    }

    public final Font menuFont() {
        if (this.menuFont == null) {
            this.menuFont = AppConfig.getFont(this.data.getShort(8));
        }
        return this.menuFont;
    }

    public final int menuColor() {
        if (this.menuColor == 0) {
            this.menuColor = this.data.getInt(9);
        }
        return this.menuColor;
    }

    public final int highlightColor() {
        if (this.highlightColor == 0) {
            this.highlightColor = this.data.getInt(11);
        }
        return this.highlightColor;
    }

    public final int softKeyBarHeight() {
        if (this.softKeyBarHeight == 0) {
            // Taken from whichever image softKeyBarImage() yields, either the stored one or the
            // solid fallback.
            this.softKeyBarHeight = this.softKeyBarImage().getHeight();
        }
        return this.softKeyBarHeight;
    }

    private Image softKeyBarImage() {
        // The fallback height is one and a half soft key font heights, in the colour at index 18.
        this.softKeyBarImage = this.loadImageOrDefault(this.softKeyBarImage, 17, this.softKeyBarImageSize(), 18);
        return this.softKeyBarImage;
    }

    public final int titleBarHeight() {
        if (this.titleBarHeight == 0) {
            this.titleBarHeight = this.titleBarImage().getHeight();
        }
        return this.titleBarHeight;
    }

    private Image titleBarImage() {
        // The fallback height comes from the title font, in the colour at index 3.
        this.titleBarImage = this.loadImageOrDefault(this.titleBarImage, 1, this.titleBarImageSize(), 3);
        return this.titleBarImage;
    }

    private int titleBarColor() {
        if (this.titleBarColor == 0) {
            this.titleBarColor = this.data.getInt(3);
        }
        return this.titleBarColor;
    }

    public static int screenWidth() {
        // Read from the display on each call, not cached.
        return GameDisplay.getInstance().getWidth();
    }

    public final Image arrowDownImage() {
        // These image getters return null when their key holds no image, and they retry the lookup
        // on every call until one is found.
        if (this.arrowDownImage == null) {
            this.arrowDownImage = this.loadImage(24);
        }
        return this.arrowDownImage;
    }

    public final Image arrowLeftImage() {
        if (this.arrowLeftImage == null) {
            this.arrowLeftImage = this.loadImage(25);
        }
        return this.arrowLeftImage;
    }

    public final Image arrowRightImage() {
        if (this.arrowRightImage == null) {
            this.arrowRightImage = this.loadImage(26);
        }
        return this.arrowRightImage;
    }

    public final Image arrowUpImage() {
        if (this.arrowUpImage == null) {
            this.arrowUpImage = this.loadImage(23);
        }
        return this.arrowUpImage;
    }

    public static int screenHeight() {
        return GameDisplay.getInstance().getHeight();
    }

    public final Image radioImage() {
        if (this.radioImage == null) {
            this.radioImage = this.loadImage(22);
        }
        return this.radioImage;
    }

    public final Image checkImage() {
        if (this.checkImage == null) {
            this.checkImage = this.loadImage(21);
        }
        return this.checkImage;
    }

    public final Image scrollDownImage() {
        if (this.scrollDownImage == null) {
            this.scrollDownImage = this.loadImage(20);
        }
        return this.scrollDownImage;
    }

    public final Image scrollUpImage() {
        if (this.scrollUpImage == null) {
            this.scrollUpImage = this.loadImage(19);
        }
        return this.scrollUpImage;
    }

    public final int scrollbarColor() {
        if (this.scrollbarColor == 0) {
            this.scrollbarColor = this.data.getInt(16);
        }
        return this.scrollbarColor;
    }

    public static UiAssets createDefaults() {
        // The instance has no data list, so only getters whose field is set here can be used. Any
        // other getter reads from the null list.
        final UiAssets uiAssets;
        (uiAssets = new UiAssets()).menuFont = AppConfig.getFont((short) 3);
        uiAssets.menuColor = 255;
        uiAssets.softKeyFont = AppConfig.getFont((short) 5);
        uiAssets.softKeyColor = 16711680;
        final GameDisplay instance;
        final int[] array = new int[(instance = GameDisplay.getInstance()).getWidth() * instance.getHeight()];
        // Every pixel gets the same value, giving a plain full-screen background.
        for (int i = 0; i < array.length; ++i) {
            array[i] = -888888;
        }
        uiAssets.backgroundImage = Image.createRGBImage(array, instance.getWidth(), instance.getHeight(), false);
        uiAssets.titleBarColor = 8943462;
        // menuFont() returns the font just set, so the title and menu share one font.
        uiAssets.titleFont = uiAssets.menuFont();
        uiAssets.titleColor = 255;
        // These are blank mutable 319 by 31 images. Because the fields are set first, the getters
        // below return them without touching the missing list, so both heights become 31.
        uiAssets.softKeyBarImage = Image.createImage(319, 31);
        uiAssets.softKeyBarHeight = uiAssets.softKeyBarImage().getHeight();
        uiAssets.titleBarImage = Image.createImage(319, 31);
        uiAssets.titleBarHeight = uiAssets.titleBarImage().getHeight();
        Image.createImage(319, 31);
        return uiAssets;
    }

    private int softKeyBarImageSize() {
        // Example: a font 16 pixels high gives 16 + 8 = 24. Integer division drops the half pixel
        // for odd heights, so 15 gives 22.
        return this.softKeyFont().getHeight() + this.softKeyFont().getHeight() / 2;
    }

    private int titleBarImageSize() {
        return this.titleFont().getHeight() + this.titleFont().getHeight() / 2;
    }

    public final int centeredX() {
        // The group width is two left-arrow widths, one up-arrow width and four paddings of 2
        // pixels, so both arrow images must be present. Example: screen 240, left arrow 10 and up
        // arrow 12 give 20 + 12 + 8 = 40, so x = 100.
        final int n = 2 * this.arrowLeftImage().getWidth() + this.arrowUpImage().getWidth() + 4 * padding();
        return (screenWidth() - n) / 2;
    }

    public static int padding() {
        return 2;
    }

    public final int buttonGroupWidth() {
        // The same sum that centeredX centres on the screen.
        return 2 * this.arrowLeftImage().getWidth() + this.arrowUpImage().getWidth() + 4 * padding();
    }

    public final int softKeyBarMiddleY() {
        // Example: a screen height of 320 and a bar height of 24 give 308.
        return screenHeight() - this.softKeyBarHeight() / 2;
    }
}
