package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Built from screen data: 0 name, 1 closable flag (1 = true), 2 soft keys, 3/4/5
 * header/body/footer widget lists. Navigation data: 0 title, 1 subtitle, 2 mode, 3 parent data
 * that widgets read their models from.
 */
public class Screen {
	public UiAssets theme;
	public String name;
	public boolean closable;
	public String title;
	public String subtitle;
	public int mode;
	public Widget[] widgets;	
	public MenuScreen softKeys;
	private int focusIndex = -1;
    
	public int width;
	public int height;
	public Hashtable properties = new Hashtable();
	private DataList headerItems = new DataList();
	private DataList bodyItems = new DataList();
	private DataList footerItems = new DataList();	
	private DataList parentData = null;

	/**
	 * Every screen starts at the full display size.
	 */
	private Screen() {

		GameDisplay display = GameDisplay.getInstance();
		width = display.getWidth();
		height = display.getHeight();

	}

	public Screen(DataList screenData_, DataList navData_) {
		// Becomes ScreenNavigator's active screen before any widget is built.
		this(true);// use default true only
		try {
			theme = UiAssets.getInstance();
			name = screenData_.getString(0);

			closable = screenData_.getShort(1) == 1;

			if (navData_ != null) {
				title = navData_.getString(0);
				subtitle = navData_.getString(1);
				mode = navData_.getInt(2);
				parentData = navData_.getList(3);
			}

			DataList softKeysData = screenData_.getList(2);
			
			softKeys = new MenuScreen(this, softKeysData);
			

			// now build all widgets
			if (screenData_.getList(3) != null) {

				// A missing section keeps its empty list, so it adds 0 to the widget count.
				headerItems = screenData_.getList(3);

			}
			if (screenData_.getList(4) != null) {

				bodyItems = screenData_.getList(4);

			}
			if (screenData_.getList(5) != null) {

				footerItems = screenData_.getList(5);

			}
			// Focus needs the widget array, so widgets are built first.
			buildWidgets();
			focusNextWidget();

		} catch (ServiceException e) {
			throw e.addMessage("Error in Initializing Screen" + screenData_.getString(0));
		} catch (Exception e) {
			throw new ServiceException("Error in Initializing Screen"
							+ screenData_.getString(0));
		}

	}

	public Screen(boolean register_) {

		this();

		if (register_) {

			// add this screen to screen navigator
			ScreenNavigator.getInstance().activeScreen = this;

		}
	}

	/**
	 * Scans each widget once, starting at the current focus (or 0) and wrapping, and takes the
	 * first one flagged selected. With 4 widgets and focus 2, it checks 2, 3, 0, 1. If none is
	 * selectable, focusIndex stays unchanged.
	 */
	private void focusNextWidget() {
		int index = focusIndex == -1 ? 0 : focusIndex;
		for (int i = 0; i < widgets.length; i++, index++) {
			// loop to the start of array
			if (index >= widgets.length) {
				index -= widgets.length;
			}
			if (widgets[index].selected) {
				focusIndex = index;
				return;
			}
		}
	}

	/**
	 * BoundedView widgets stack down from the top, or up from above the soft-key bar when their
	 * mode is active. Each takes its height plus a 2 px gap. BaseScreen widgets start below the
	 * top stack and get the remaining height. Example: height 320, bar 40, views of 30 and 20:
	 * contentBottom 280, headerSize 54, contentSize 226.
	 */
	private void layoutWidgets() {
		int headerSize = 0;
		int contentBottom = height - theme.softKeyBarHeight();
		int y2 = contentBottom;
		int y1 = 0;
		for (int k = 0; k < widgets.length; k++) {
			if (widgets[k] instanceof BoundedView) {
				Widget w = widgets[k];
				if (((BoundedView) w).isModeActive()) {
					w.setBounds(0, y2, width, height); // y2 will contain bottom
														// height of
														// header
					y2 -= (w.getHeight() + 2);
				} else {
					w.setBounds(0, y1, width, height);// y1 will contain top
														// height of header
					y1 += (w.getHeight() + 2);
				}
				headerSize += (w.getHeight() + 2);
			}
		}
		// Both stacks, with their gaps, come out of the space above the soft-key bar.
		int contentSize = (contentBottom - headerSize);
		for (int k = 0; k < widgets.length; k++) {
			if (widgets[k] instanceof BaseScreen) {
				Widget w = widgets[k];
				// Every BaseScreen widget gets the same bounds.
				w.setBounds(0, y1, width, contentSize);
			}
		}
	}

	private void buildWidgets() {
		// Indexes follow header, body, footer order; getWidget and focusIndex rely on this.
		widgets = new Widget[headerItems.size() + bodyItems.size()
				+ footerItems.size()];
		DataList temp = new DataList();
		// The alignment (0 header, -1 body, 1 footer) is passed to the factory as the widget's
		// mode.
		createWidgets(headerItems, 0, temp);
		createWidgets(bodyItems, -1, temp);
		createWidgets(footerItems, 1, temp);
		temp.copyInto(widgets);
		layoutWidgets();
		

	}

	/**
	 * Each item holds 0 the widget id and 1 TLV bytes of its configuration. Configuration index 2
	 * selects the widget's model from parentData. An unknown id gives a null widget, so setup
	 * fails and is reported with that id.
	 */
	private void createWidgets(DataList collection, int alignment, DataList container) {

		// loop and get all widgets on this screen
		int widgetID = 0;
		try {
			for (int i = 0; i < collection.size(); i++) {

				DataList itemData = collection.getList(i);
				// read the configuration of the component and create using
				// factory
				widgetID = itemData.getInt(0);
				Widget comp = WidgetFactory.createComponent(widgetID, alignment);
				// now read it's configuration data and create children
				DataList childData = TlvCodec.decode(itemData.getBytes(1));
				DataList childModel = null;
				// get the configuration related to this widget
				DataList behaviour = childData;
				childModel = WidgetFactory.readChild(childData.getInt(2),
						parentData);
				comp.setup(behaviour, childModel);
				container.addElement(comp);
			}
		} catch (ServiceException e) {
			throw e.addMessage("Could Not Create Widget :" + widgetID);
		} catch (Exception e) {
			throw new ServiceException("Could Not Create Widget :"
							+ widgetID);
		}
	}

	/**
	 * Holds the display lock so single-widget renders cannot interleave. Order: background, bottom
	 * bar, each widget clipped to its bounds and flushed, then the focus frame, then the soft keys
	 * on top.
	 */
	public void paint() {
		final GameDisplay display = GameDisplay.getInstance();
		final Graphics g = display.graphics;
		synchronized (display) {

			// clear area for main screen and draw background image
			theme.paintClipped(g, 0, 0, width, height);

			paintBottomBar();

			g.setClip(0, 0, width, height - theme.softKeyBarHeight());
			
			Widget w = null;
			for (int i = 0; i < widgets.length; i++) {
				try {
					w = widgets[i];
					g.setClip(w.x, w.y, w.width, w.height);
					w.paintContent(g);
					display.flushGraphics();
					g.setClip(0, 0, display.getWidth(), display.getHeight());
				} catch (Exception e) {
					// Reports the class of the widget that failed to paint.
					throw new ServiceException(180L,
							"Error in paint of " + w.getClass(),1);
				}
			}
			if (focusIndex != -1) {
				// Drawn after all widgets so no widget paints over the frame.
				widgets[focusIndex].setFocus(true);

			}
			if (softKeys.getSize() != 0)
				softKeys.paint();

		}
	}

	public synchronized final void paintBottomBar() {
		GameDisplay display = GameDisplay.getInstance();
		Graphics g = display.graphics;
		g.setClip(0, height - theme.softKeyBarHeight(), width, theme
				.softKeyBarHeight());
		theme.paintSoftKeyBar(g);
	}

	/**
	 * If has menu is available give it first chance to handle event, then the
	 * focused widget, then focus navigation
	 * 
	 * @return true if event is handled
	 */
	public boolean handleKey(int key_) {

		AppConfig.startTimer();

		// menu is more important
		if (softKeys != null && softKeys.getSize() != 0
				&& softKeys.handleKey(key_)) {
			return true;
		}

		GameDisplay display = GameDisplay.getInstance();

		// The focused widget first gets the raw key in handleKeyUp, then the game action in
		// handleKey.
		if (widgets != null && focusIndex != -1) {

			// first give selected widget option to handle key then try
			// navigation to other widgets
			if (widgets[focusIndex].handleKeyUp(key_)
					|| dispatchGameAction(display.getGameAction(key_))) {
				return true;
			}

		}
		// if still not handled see if it's up down key
		if (widgets != null) {
			// Unconsumed UP/DOWN moves focus to the nearest selectable widget in that direction,
			// without wrapping.
			switch (display.getGameAction(key_)) {
			case Canvas.UP:
				for (int k = focusIndex - 1; k >= 0; k--) {
					Widget currComp = widgets[k];
					if (currComp.selected) {
						// remove from old component
						widgets[focusIndex].setFocus(false);
						// only steal focus if this screen is still held by
						// ScreenManager

						if (ScreenManager.currentScreen().equals(this)) {
							currComp.setFocus(true);
							focusIndex = k;
						}
						// The key counts as handled even when focus stayed, because this screen is
						// no longer current.
						return true;
					}
				}
				break;
			case Canvas.DOWN:
				for (int k = focusIndex + 1; k <= widgets.length - 1; k++) {
					Widget currComp = widgets[k];

					if (currComp.selected) {

						// remove from old component
						widgets[focusIndex].setFocus(false);

						// only steal focus if this screen is still held by
						// ScreenManager

						if (ScreenManager.currentScreen().equals(this)) {
							currComp.setFocus(true);
							focusIndex = k;
						}
						return true;
					}
				}
				break;

			}
		}
		return false;
	}

	/**
	 * Requires a focused widget (focusIndex != -1).
	 */
	public final boolean dispatchGameAction(int gameAction) {

		return widgets[focusIndex].handleKey(gameAction);
	}

	public boolean handlePointerPressed(int x, int y) {
		AppConfig.startTimer();
		// The soft-key menu is tested by y alone.
		if (softKeys != null && softKeys.getSize() != 0
				&& softKeys.handleTopRegion(y)) {
			return true;
		}

		if (widgets == null) {
			return false;
		}
		if (widgets != null) {
			for (int i = 0; i < widgets.length; i++) {
				if (widgets[i].pointerPressed(x, y)) {
					// Only the index changes here; no focus frame is redrawn.
					focusIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	public boolean handlePointerReleased(int x, int y) {
		if (softKeys.getSize() != 0) {
			if (softKeys.pointerPressed(x, y))
				return true;
		}
		if (widgets == null) {
			return false;
		}
		if (widgets != null) {
			for (int i = 0; i < widgets.length; i++) {
				if (widgets[i].pointerReleased(x, y)) {
					return true;
				}
			}

		}
		return false;
	}

	public final boolean handlePointerDragged(int x, int y) {
		// will release this when user dismiss the menu
		if (softKeys.getSize() != 0 && MenuScreen.shouldIgnoreInput()) {
			return true;
		}
		if (widgets != null) {
			for (int i = 0; i < widgets.length; i++) {
				if (widgets[i].pointerDragged(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	public void onHide() {
		if (widgets != null) {
			for (int i = 0; i < widgets.length; i++) {
				widgets[i].onDetach();
			}
		}
	}

	/**
	 * Called when screen is shown
	 * 
	 */
	public final void onShow() {
		if (softKeys.getSize() != 0) {
			softKeys.collapse();
		}

		for (int i = 0; i < widgets.length; i++) {
			widgets[i].onAttach();
		}
	}

	/**
	 * The screen cannot be used afterwards: widgets and properties are nulled.
	 */
	public void onClose() {
		for (int i = 0; i < widgets.length; i++) {
			widgets[i].onDestroy();
		}
	 	
		widgets = null;
		properties.clear();
		properties = null;
	}

	

	/**
	 * id is the array index in header, body, footer order.
	 */
	public final Widget getWidget(int id_) {
		return widgets[id_];
	}
   
    
	/**
	 * resume all widgets
	 * 
	 */
	public final void onResume() {
		for (int i = 0; i < widgets.length; i++) {
			widgets[i].onResume();
		}
	}

	/**
	 * Pass new data to each widget by its data index
	 * 
	 * @param tupleData
	 */
	public final void applyState(DataList tupleData) {

		// Any "Open Ad" option is dropped before the new state is applied.
		if (softKeys.getSize() != 0) {
			// first remove if there is ad
			softKeys.removeOption("Open Ad");
		}
		DataList dataToShow = null;
		if (tupleData != null) {
			// Index 3 holds each widget's data, keyed by the widget's type. An entry is either TLV
			// bytes or a DataList.
			dataToShow = tupleData.getList(3);
		}

		Object objDataToShow = null;
		Widget w = null;
		// try the change in widgets using REF ID
		for (int i = 0; i < widgets.length; i++) {
			if ((w = widgets[i]).type != -1
					&& dataToShow != null) {
				if ((objDataToShow = dataToShow
						.getObject(w.type)) instanceof byte[]) {
					w.setData(TlvCodec.decode((byte[]) objDataToShow));

				} else {
					w.setData((DataList) objDataToShow);

				}
			} else {
				// A null passed to setData leaves the widget's current data as it is.
				w.setData(null);
			}
		}
		// Data may change which widgets are selectable, so focus is checked again.
		focusNextWidget();

	}

	/**
	 * collect screen state from all widgets into properties
	 * 
	 */
	public void collectState() {

		Hashtable t = null;
		// Rebuilt from scratch. Each widget's state is merged in array order.
		properties.clear();

		// collect data from all widgets
		for (int i = 0; i < widgets.length; i++) {

			if ((t = widgets[i].getState()) != null) {
				AppConfig.copyMap(t, properties);
			}

		}

	}

	/**
	 * 
	 * @return true if all widgets are ready with data
	 */
	public final boolean allWidgetsReady() {
		// loop and get All tabs on this screen
		if (widgets != null) {
			for (int i = 0; i < widgets.length; i++) {
				// only return if all items are ready
				Widget l = widgets[i];
				// Only ItemListScreen widgets can report not ready. An empty or null widget array
				// counts as ready.
				if (l instanceof ItemListScreen) {
					if (!((ItemListScreen) l).validateItems()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * check meta data related to this screen
	 * 
	 * @param s
	 * @return true if same else false
	 */
	public final boolean isSameScreen(Screen s) {

		boolean sameTitle = false;
		// Two null titles count as the same title.
		sameTitle = (title != null && s.title != null) ? title.equals(s.title)
				: title == null && s.title == null;

		boolean sameSub = false;
		sameSub = (subtitle != null && s.subtitle != null) ? subtitle
				.equals(s.subtitle) : subtitle == null && s.subtitle == null;

		return equals(s) && sameSub && sameTitle;

	}

	/**
	 * Screens are equal when their names match. The argument must be a Screen.
	 */
	public boolean equals(Object s) {
		return name.equals(((Screen) s).name);
	}
	
    
	public final void insertMenuOption(String label, DataList action, int position) {
		softKeys.insertOption(label, action, position);		
	}

	public final Widget getFocusedWidget() {
		if (widgets != null && focusIndex != -1) {
			return widgets[focusIndex];
		}
		return null;
	}

	public final void setSize(final int width_, final int height_) {
		height = height_;
		width = width_;
		// Before widgets exist, subclasses handle sizing in onLayout.
		if(widgets != null) layoutWidgets();
		else
		{
			onLayout();
		}
	}
	
	public void onLayout(){
        
		
	}


}
