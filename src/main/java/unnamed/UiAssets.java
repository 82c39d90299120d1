package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiAssets {
    private static UiAssets instance2;
    private Image footerImage;
    private int footerHeight;
    private int backgroundColor;
    private Font titleFont;
    private int titleColor;
    private Image backgroundImage;
    private Font menuFont;
    private int menuColor;
    private int menuSpacing;
    private int highlightColor;
    private Font headerFont;
    private int headerColor;
    private int headerHeight;
    private int shadowColor;
    private int scrollbarColor;
    private Image headerImage;
    private int headerImageHeight;
    private Image scrollUpImage;
    private Image scrollDownImage;
    private Image checkImage;
    private Image radioImage;
    private Image selectImage;
    private Image imageRight;
    private Image imageLeft;
    private Image imageCenter;
    private DataList data;

    public static UiAssets newEmptyList() {
        return UiAssets.instance2;
    }

    public static void addSyncAck(final DataList list) {
        if (UiAssets.instance2 == null) {
            (UiAssets.instance2 = new UiAssets()).data = list;
            UiAssets.instance2.backgroundColor = list.getInt(3);
            list.getInt(18);
        }
    }

    private Image collectItems(int key) {
        final byte[] data;
        if ((data = (byte[]) this.data.getBytes(key)) == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    private Image backgroundImage() {
        this.backgroundImage = this.loadImageOrDefault(this.backgroundImage, 6, screenHeight(), 7);
        return this.backgroundImage;
    }

    public final void paintClipped(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        this.paintBackground(graphics);
    }

    public final void paintHeader(final Graphics graphics) {
        final GameDisplay instance = GameDisplay.getInstance();
        final int width = instance.getWidth();
        final int height = instance.getHeight();
        switch (AppConfig.headerAlignment) {
            case 0: {
                graphics.drawImage(this.headerImage(), 0, height, 36);
                return;
            }
            default: {
                graphics.drawImage(this.headerImage(), width / 2, height, 33);
                return;
            }
            case 2: {
                graphics.drawImage(this.headerImage(), width, height, 40);
                return;
            }
        }
    }

    public final void paintTopBar(final Graphics graphics) {
        final GameDisplay instance = GameDisplay.getInstance();
        if (this.footerImage().getWidth() < instance.getWidth()) {
            graphics.setColor(this.backgroundColor());
            graphics.fillRect(0, 0, instance.getWidth(), this.footerImage().getHeight());
        }
        final int width = instance.getWidth();
        Image image;
        if (this.data != null && (image = this.collectItems(1)) != null) {
            switch (AppConfig.topBarAlignment) {
                default: {
                    graphics.drawImage(image, 0, 0, 20);
                    return;
                }
                case 1: {
                    graphics.drawImage(image, width / 2, 0, 17);
                    return;
                }
                case 2: {
                    graphics.drawImage(image, width, 0, 24);
                    break;
                }
            }
        }
    }

    public final void paintBackground(final Graphics graphics) {
        final GameDisplay instance;
        final int width = (instance = GameDisplay.getInstance()).getWidth();
        final int height = instance.getHeight();
        switch (AppConfig.backgroundAlignment) {
            default: {
                graphics.drawImage(this.backgroundImage(), width / 2, height / 2, 3);
                return;
            }
            case 0: {
                graphics.drawImage(this.backgroundImage(), 0, 0, 20);
                return;
            }
            case 1: {
                graphics.drawImage(this.backgroundImage(), width / 2, 0, 17);
                return;
            }
            case 2: {
                graphics.drawImage(this.backgroundImage(), width, 0, 24);
                return;
            }
            case 3: {
                graphics.drawImage(this.backgroundImage(), 0, height / 2, 6);
                return;
            }
            case 5: {
                graphics.drawImage(this.backgroundImage(), width, height / 2, 10);
                return;
            }
            case 6: {
                graphics.drawImage(this.backgroundImage(), 0, height, 36);
                return;
            }
            case 7: {
                graphics.drawImage(this.backgroundImage(), width / 2, height, 33);
                return;
            }
            case 8: {
                graphics.drawImage(this.backgroundImage(), width, height, 40);
                return;
            }
        }
    }

    // Loads the stored image, falling back to a solid block in the stored colour.
    private Image loadImageOrDefault(Image image, final int resourceId, final int fallbackHeight, final int colorKey) {
        if (image == null) {
            image = this.collectItems(resourceId);
        }
        if (image == null) {
            image = this.createSolidImage(fallbackHeight, this.data.getInt(colorKey));
        }
        return image;
    }

    private Image createSolidImage(final int height, final int color) {
        final int width = screenWidth();
        final int[] array = new int[width * height];
        for (int i = 0; i < array.length; ++i) {
            array[i] = color;
        }
        return Image.createRGBImage(array, width, height, false);
    }

    public final int isBusy() {
        if (this.headerHeight == 0) {
            this.headerHeight = this.data.getInt(14);
        }
        return this.headerHeight;
    }

    public final Font refreshAccounts() {
        if (this.headerFont == null) {
            this.headerFont = AppConfig.getFont(this.data.getShort(12));
        }
        return this.headerFont;
    }

    public final int getInstance() {
        if (this.headerColor == 0) {
            this.headerColor = this.data.getInt(13);
        }
        return this.headerColor;
    }

    public final int applyServiceParams() {
        if (this.shadowColor == 0) {
            this.shadowColor = this.data.getInt(15);
        }
        return this.shadowColor;
    }

    public final Font shouldSync() {
        if (this.titleFont == null) {
            this.titleFont = AppConfig.getFont(this.data.getShort(4));
        }
        return this.titleFont;
    }

    public final int buildSyncSummary() {
        if (this.titleColor == 0) {
            this.titleColor = this.data.getInt(5);
        }
        return this.titleColor;
    }

    public final int initSyncCounters() {
        if (this.menuSpacing == 0) {
            this.menuSpacing = this.data.getInt(10);
        }
        return this.menuSpacing;
    }

    public final Font showTimeoutScreen() {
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

    public final int headerImageHeight() {
        if (this.headerImageHeight == 0) {
            this.headerImageHeight = this.headerImage().getHeight();
        }
        return this.headerImageHeight;
    }

    private Image headerImage() {
        this.headerImage = this.loadImageOrDefault(this.headerImage, 17, this.headerImageSize(), 18);
        return this.headerImage;
    }

    public final int footerHeight() {
        if (this.footerHeight == 0) {
            this.footerHeight = this.footerImage().getHeight();
        }
        return this.footerHeight;
    }

    private Image footerImage() {
        this.footerImage = this.loadImageOrDefault(this.footerImage, 1, this.footerImageSize(), 3);
        return this.footerImage;
    }

    private int backgroundColor() {
        if (this.backgroundColor == 0) {
            this.backgroundColor = this.data.getInt(3);
        }
        return this.backgroundColor;
    }

    public static int screenWidth() {
        return GameDisplay.getInstance().getWidth();
    }

    public final Image imageRight() {
        if (this.imageRight == null) {
            this.imageRight = this.collectItems(24);
        }
        return this.imageRight;
    }

    public final Image imageLeft() {
        if (this.imageLeft == null) {
            this.imageLeft = this.collectItems(25);
        }
        return this.imageLeft;
    }

    public final Image imageCenter() {
        if (this.imageCenter == null) {
            this.imageCenter = this.collectItems(26);
        }
        return this.imageCenter;
    }

    public final Image selectImage() {
        if (this.selectImage == null) {
            this.selectImage = this.collectItems(23);
        }
        return this.selectImage;
    }

    public static int screenHeight() {
        return GameDisplay.getInstance().getHeight();
    }

    public final Image radioImage() {
        if (this.radioImage == null) {
            this.radioImage = this.collectItems(22);
        }
        return this.radioImage;
    }

    public final Image checkImage() {
        if (this.checkImage == null) {
            this.checkImage = this.collectItems(21);
        }
        return this.checkImage;
    }

    public final Image scrollDownImage() {
        if (this.scrollDownImage == null) {
            this.scrollDownImage = this.collectItems(20);
        }
        return this.scrollDownImage;
    }

    public final Image scrollUpImage() {
        if (this.scrollUpImage == null) {
            this.scrollUpImage = this.collectItems(19);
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
        final UiAssets uiAssets;
        (uiAssets = new UiAssets()).menuFont = AppConfig.getFont((short) 3);
        uiAssets.menuColor = 255;
        uiAssets.headerFont = AppConfig.getFont((short) 5);
        uiAssets.headerColor = 16711680;
        final GameDisplay instance;
        final int[] array = new int[(instance = GameDisplay.getInstance()).getWidth() * instance.getHeight()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = -888888;
        }
        uiAssets.backgroundImage = Image.createRGBImage(array, instance.getWidth(), instance.getHeight(), false);
        uiAssets.backgroundColor = 8943462;
        uiAssets.titleFont = uiAssets.showTimeoutScreen();
        uiAssets.titleColor = 255;
        uiAssets.headerImage = Image.createImage(319, 31);
        uiAssets.headerImageHeight = uiAssets.headerImage().getHeight();
        uiAssets.footerImage = Image.createImage(319, 31);
        uiAssets.footerHeight = uiAssets.footerImage().getHeight();
        Image.createImage(319, 31);
        return uiAssets;
    }

    private int headerImageSize() {
        return this.refreshAccounts().getHeight() + this.refreshAccounts().getHeight() / 2;
    }

    private int footerImageSize() {
        return this.shouldSync().getHeight() + this.shouldSync().getHeight() / 2;
    }

    public final int centeredX() {
        final int n = 2 * this.imageLeft().getWidth() + this.selectImage().getWidth() + 4 * padding();
        return (screenWidth() - n) / 2;
    }

    public static int padding() {
        return 2;
    }

    public final int buttonGroupWidth() {
        return 2 * this.imageLeft().getWidth() + this.selectImage().getWidth() + 4 * padding();
    }

    public final int footerY() {
        return screenHeight() - this.headerImageHeight() / 2;
    }
}
