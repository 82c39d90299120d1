package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base of all screen widgets: keeps bounds, focus state and the DataList it
 * displays.
 * 
 */
public abstract class Widget {
	public UiAssets skin = UiAssets.getInstance();
    public int x;
	public int y;
	public int width;
	public int height;
	public boolean selected;
	public int type;
	public DataList data;
	/**
	 * The arrow flags are static and shared by all widgets; paintArrows draws whatever was last
	 * set.
	 */
	public static boolean showLeftArrow = false;
	public static boolean showDownArrow = false;
	public static boolean showRightArrow = false;
	public static boolean showUpArrow = false;
	public boolean active = false;
	/**
	 * Read once, when the widget is created.
	 */
	private int barHeight = skin.softKeyBarHeight();

	public ScreenNavigator context = ScreenNavigator.getInstance();

	/**
	 * Read configuration that is used to create the widget
	 * 
	 */
	public final void readConfig(DataList conf) {
		// Configuration: 1 selected flag (1 = true), 2 type, which is the key into parent or state
		// data. A trailing DataList becomes the initial data. Any failure, including in
		// applyConfig, is reported as error 106.
		try {
			selected = conf.getShort(1) == 1;
			type = conf.getInt(2);
			if (conf.lastElement() instanceof DataList) {
				data = (DataList) conf.lastElement();

			}
			applyConfig(conf);
		} catch (Exception e) {
			throw new ServiceException(106L,
					"Widget Configuration Mismatch ");
		}
	}

	/**
	 * Setup behaviour and data, if data is not given don't try to load data
	 * 
	 */
	public void setup(DataList behaviour_, DataList data_) {

		readConfig(behaviour_);

		if (data_ != null) {
			loadData(data_);
		}

	}

	/**
	 * Load data to associated ui
	 * 
	 * @param data_
	 */

	public void loadData(DataList data_) {
		try {
			readData(data_);
		} catch (Exception e) {
			throw new ServiceException(106L,
					"Widget Configuration Mismatch ");
		}

	}

    public abstract void computeHeight(int width);

	/**
	 * render this widget on display
	 * 
	 */
	public void render() {
		GameDisplay gdisplay = GameDisplay.getInstance();
		final Graphics g = gdisplay.graphics;
		// Shares the display lock with Screen.paint. The background is repainted under the widget
		// before its content, and the clip is reset before flushing.
		synchronized (gdisplay) {
			skin.paintClipped(g, x,
					y, width, height);
			paintContent(g);
			g.setClip(0, 0, gdisplay.getWidth(), gdisplay.getHeight());
			gdisplay.flushGraphics();
		}
	}

	public abstract void paintContent(Graphics g);

	/**
	 * inherit in your class to pick you custom key code return true if event is
	 * handled
	 * 
	 */
	public boolean handleKey(int keyCode) {
		return false;
	}

	public boolean handleKeyUp(int keyCode) {
		return false;
	}

	public final boolean pointerPressed(int x_, int y_) {
		// Strict bounds: edge pixels are outside. With x = 0 and width = 100, only x_ 1 to 99 hit.
		if ((x < x_ && x_ < x + width) && (y < y_ && y_ < y + height)) {
			return handlePointerPressed(x_, y_);
		}
		return false;
	}

	public final boolean pointerReleased(int x_, int y_) {
		if ((x < x_ && x_ < x + width) && (y < y_ && y_ < y + height)) {
			return handlePointerReleased(x_, y_);
		}
		return false;
	}

	public final boolean pointerDragged(int x_, int y_) {
		if ((x < x_ && x_ < x + width) && (y < y_ && y_ < y + height)) {
			return handlePointerDragged(x_, y_);
		}
		return false;
	}

	/**
	 * inherit to pick pointer events
	 * 
	 */
	public boolean handlePointerPressed(int x_, int y_) {
		return false;
	}

	/**
	 * inherit to pick pointer events
	 * 
	 */
	public boolean handlePointerReleased(int x_, int y_) {
		return false;
	}

	/**
	 * inherit to pick pointer events
	 * 
	 */
	public boolean handlePointerDragged(int x_, int y_) {
		return false;
	}

	/**
	 * Reset focus to widget
	 * 
	 */
	public void setFocus(boolean focus_) {
		// Drawn straight to the display, not deferred to the next paint.
		active = focus_;

		if (active) {
			drawFocusFrame();
		} else {
			clearFocusFrame();
		}
	}

	public abstract void applyConfig(DataList conf);

	public abstract void readData(DataList data_);

	/**
	 * Draw a focus frame
	 * 
	 */
	public void drawFocusFrame() {
		GameDisplay display = GameDisplay.getInstance();
		Graphics g = display.graphics;
		g.setColor(skin.scrollbarColor());
		g.setStrokeStyle(Graphics.DOTTED);
		// The frame sits 4 px in from the left and 2 px above and below the bounds.
		g.setClip(x, y - 2, width - 4, height + 4);
		g.drawRect(x+4, y - 1, width - 10, height +1);
		g.setStrokeStyle(Graphics.SOLID);
		g.setClip(0, 0, display.getWidth(), display.getHeight());
		display.flushGraphics();
	}

	/**
	 * Remove focus from widget
	 * 
	 */
	public void clearFocusFrame() {

		GameDisplay display = GameDisplay.getInstance();
		Graphics g = display.graphics;

		// repaint background over the old focus frame
		skin.paintClipped(g, x - 2,
				y - 2, width + 4 + 1, height + 4
						- 2);
		paintContent(g);

		display.flushGraphics();

		paintBar();
	}

	/**
	 * Called when this widget is attached to display
	 * 
	 */
	public void onAttach() {
	}

	/**
	 * Called when this widget is detached(hidden)
	 * 
	 */
	public void onDetach() {
	}

	/**
	 * Called when the screen resumes
	 * 
	 */
	public void onResume() {
	}

	/**
	 * Load new data if any is given
	 * 
	 * @param data_
	 */
	public void setData(DataList data_) {
		if (data_ != null) {
			loadData(data_);
		}
	}

	/**
	 * Called when associate screen is destroyed
	 * 
	 */
	public void onDestroy() {
	}
    

	/**
	 * state of this widget is saved in a hashtable
	 * 
	 * @return null if there is no state for this widget
	 */
	public Hashtable getState() {
		return null;
	}	

	/**
	 * Will be used to calculate the position of next widget
	 * 
	 * @return height of widget in pixels
	 */

	public int getHeight() {
		return height;
	}

	public int getY() {
		return y;
	}

	public final void paintArrows() {
		GameDisplay display = GameDisplay.getInstance();
		paintBar();
		// Arrows sit vertically centred in the soft-key bar: left, then up and down stacked in a
		// middle column, then right, with padding between. Example: centeredX 100, padding 2, left
		// width 10, up width 12: left at 102, middle at 120, right at 128.
		int bottom = UiAssets.screenHeight() - (barHeight / 2);
		int leftArrowWidth = skin.arrowLeftImage().getWidth();
		int upArrowWidth = skin.arrowUpImage().getWidth();

		display.graphics.setColor(skin.softKeyColor());
		display.graphics.setClip(skin.centeredX(), UiAssets.screenHeight()
				- barHeight, skin.buttonGroupWidth(), barHeight);

		if (showLeftArrow) {
			display.graphics.drawImage(skin.arrowLeftImage(), skin.centeredX()
					+ UiAssets.padding(), bottom, Graphics.LEFT
					| Graphics.VCENTER);
		}
		if (showRightArrow) {
			display.graphics.drawImage(skin.arrowRightImage(), skin.centeredX()
					+ leftArrowWidth + upArrowWidth + (3 * UiAssets.padding()),
					bottom, Graphics.LEFT | Graphics.VCENTER);
		}
		final int middleArrowX = skin.centeredX() + leftArrowWidth
				+ (2 * UiAssets.padding()) + (upArrowWidth / 2);
		if (showUpArrow) {
			display.graphics.drawImage(skin.arrowUpImage(), middleArrowX,
					bottom - UiAssets.padding(), Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (showDownArrow) {
			display.graphics.drawImage(skin.arrowDownImage(), middleArrowX,
					bottom + UiAssets.padding(), Graphics.TOP
							| Graphics.HCENTER);
		}
		display.graphics.setClip(0, 0, display.getWidth(), display.getHeight());
		display.flushGraphics();
	}

	public final void paintBar() {
		GameDisplay display = GameDisplay.getInstance();
	
		display.graphics
				.setClip(skin.centeredX(), UiAssets.screenHeight() - barHeight,
						skin.buttonGroupWidth(), barHeight);
		skin.paintSoftKeyBar(display.graphics);
		display.graphics.setClip(0, 0, display.getWidth(), display.getHeight());
		display.flushGraphics();
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
