/*
 * A scrolling form screen made of TextPanel widgets stacked vertically with 4-pixel gaps.
 * applyConfig must run first to set fonts, colors and item definitions; readData then builds the
 * widgets and drops the definitions, and setBounds lays the widgets out. Key, pointer, layout and
 * focus code all share selectedIndex and previousIndex, and whether the new index is above or
 * below the old one decides which way the list scrolls. getState gathers extraData and each item's
 * state into one table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ============================================================
// Item List Screen
// ============================================================
public final class ItemListScreen extends BaseScreen
{

	private Font labelFont;
	private Font valueFont;
	private int labelColor;
	private int valueColor;
	private TextPanel[] items;
	/**
	 * -1 means no item is chosen yet; paintContent and drawFocusFrame turn it into 0 before use.
	 */
	private int selectedIndex = -1;
	/**
	 * Compared with selectedIndex to pick the scroll and search direction. The start value of -2
	 * makes the first comparison count as moving down, and clearFocusFrame sets it to -1 or
	 * items.length to steer the next search.
	 */
	private int previousIndex = -2;
	private DataList itemData;
	private Hashtable extraData;
	/**
	 * Bottom edge of the visible area (boundY + boundHeight), set in setBounds; it bounds
	 * painting, scrolling and the focus search.
	 */
	public int visibleBottom;

	// ----------------------------------------------------------
	// Configuration
	// ----------------------------------------------------------

	public final void applyConfig ( DataList format )
	{
		// A font id of -1 falls back to the skin's menu font and color; otherwise the color comes
		// from the next slot (4 for labels, 6 for values).
		short labelFontId = format.getShort ( 3 );

		if ( labelFontId != -1 )
		{
			labelFont = AppConfig.getFont ( labelFontId );
			labelColor = format.getInt ( 4 );
		}
		else
		{
			labelFont = skin.menuFont ();
			labelColor = skin.menuColor ();
		}

		short valueFontId = format.getShort ( 5 );

		if ( valueFontId != -1 )
		{
			valueFont = AppConfig.getFont ( valueFontId );
			valueColor = format.getInt ( 6 );
		}
		else
		{
			valueFont = skin.menuFont ();
			valueColor = skin.menuColor ();
		}

		// Slot 7 holds one definition list per item; readData consumes and clears it, so it
		// supports one readData call per applyConfig.
		itemData = format.getList ( 7 );
	}

	// ----------------------------------------------------------
	// Data loading
	// ----------------------------------------------------------

	public final void readData ( DataList parentData )
	{
		// Any failure while building the widgets is rethrown as a RuntimeException with no message
		// or cause.
		items = new TextPanel[itemData.size ()];

		try
		{
			if ( parentData != null )
			{
				// Table 1 of the parent data becomes extraData, which is later merged into
				// submitted attributes and into getState.
				extraData = parentData.getTable ( 1 );
			}

			for ( int i = 0; i < items.length; i++ )
			{
				items[i] = WidgetFactory.createWidget ( this , labelFont , labelColor ,
								valueFont , valueColor , itemData.getList ( i ) , parentData );
			}
		}
		catch ( Exception e )
		{
			throw new RuntimeException ();
		}

		itemData.removeAllElements ();
		itemData = null;
	}

	// ----------------------------------------------------------
	// Paint
	// ----------------------------------------------------------

	public final void paintContent ( Graphics g )
	{
		g.setClip ( x , y , width , height );
		g.setFont ( valueFont );
		g.setColor ( valueColor );

		// On the first paint, item 0 is selected and previousIndex becomes -1, so a later layout
		// counts as moving down.
		if ( selectedIndex == -1 )
		{
			previousIndex = selectedIndex;
			selectedIndex = 0;
		}

		for ( int i = 0; i < items.length; i++ )
		{
			TextPanel item = items[i];

			// Only items overlapping the band from y to visibleBottom are rendered; with y 20, an
			// item at y 10 of height 8 ends at 18 and is skipped.
			if ( ( item.getY () + item.getHeight () > y ) && ( item.getY () < visibleBottom ) )
			{
				item.render ();
			}
		}
	}

	// ----------------------------------------------------------
	// Pointer events
	// ----------------------------------------------------------

	public final boolean handlePointerPressed ( int touchX , int touchY )
	{
		boolean handled = false;

		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[i].handlePointerPressed ( touchX , touchY ) )
			{
				// The old item loses focus here. If several items accept the press, the last of
				// them ends up selected.
				if ( i != selectedIndex )
				{
					items[selectedIndex].setFocus ( false );
					previousIndex = selectedIndex;
					selectedIndex = i;
				}

				handled = true;
			}
		}

		return handled;
	}

	public final boolean handlePointerDragged ( int touchX , int touchY )
	{
		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[i].handlePointerDragged ( touchX , touchY ) )
			{
				return true;
			}
		}

		return false;
	}

	public final boolean handlePointerReleased ( int touchX , int touchY )
	{
		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[i].handlePointerReleased ( touchX , touchY ) )
			{
				return true;
			}
		}

		return false;
	}

	// ----------------------------------------------------------
	// Key handling
	// ----------------------------------------------------------

	public final boolean handleKey ( int keyCode )
	{
		// The focused item sees the key first, and only keys it does not consume drive navigation.
		if ( items[selectedIndex].active && items[selectedIndex].handleKey ( keyCode ) )
		{
			return true;
		}

		switch ( keyCode )
		{

			case Canvas.UP:
				if ( selectedIndex != 0 )
				{
					previousIndex = selectedIndex;
					selectedIndex--;

					// When a Dialog is the current screen, the index change is undone below, but
					// this unfocus still happens.
					if ( ( previousIndex < items.length ) && items[previousIndex].active )
					{
						items[previousIndex].setFocus ( false );
					}

					Screen activeScreen = ScreenManager.instance.currentScreen ();

					if ( !( activeScreen instanceof Dialog ) )
					{
						// layoutItems returns false when no scroll was needed. Then an item with
						// its selected flag set takes focus, and one without it is passed over by
						// handling the same key again, so moving up from 3 past an unselectable 2
						// lands on 1.
						if ( !layoutItems () )
						{
							if ( items[selectedIndex].selected )
							{
								items[selectedIndex].setFocus ( true );
							}
							else
							{
								handleKey ( keyCode );
							}
						}
						else
						{
							// After a scroll, the list is repainted and drawFocusFrame picks the
							// nearest selectable item in the direction of travel.
							showDownArrow = false;
							render ();
							drawFocusFrame ();
						}
					}
					else
					{
						selectedIndex++;
					}

					return true;
				}

				break;

			case Canvas.DOWN:
				// Mirror of the UP case, bounded by the last index instead of 0.
				if ( ( selectedIndex + 1 ) < items.length )
				{
					previousIndex = selectedIndex;
					selectedIndex++;

					if ( items[previousIndex].active )
					{
						items[previousIndex].setFocus ( false );
					}

					Screen activeScreen = ScreenManager.instance.currentScreen ();

					if ( !( activeScreen instanceof Dialog ) )
					{
						if ( !layoutItems () )
						{
							if ( items[selectedIndex].selected )
							{
								items[selectedIndex].setFocus ( true );
							}
							else
							{
								handleKey ( keyCode );
							}
						}
						else
						{
							showDownArrow = false;
							render ();
							drawFocusFrame ();
						}
					}
					else
					{
						selectedIndex--;
					}

					return true;
				}

				break;

			// For key code 13 with data present, extraData entries overwrite same-named attributes
			// in table 2 of the destination list, a missing table is created, and the destination
			// is dispatched. Without data, the current screen is repainted and shown again.
			case 13:
				if ( data != null )
				{
					DataList dest = data.getList ( 0 );
					Hashtable attributes = dest.getTable ( 2 );

					if ( attributes == null )
					{
						attributes = new Hashtable ();
					}

					if ( extraData != null )
					{
						Enumeration keys = extraData.keys ();

						while ( keys.hasMoreElements () )
						{
							Object key = keys.nextElement ();
							attributes.put ( key , extraData.get ( key ) );
						}
					}

					dest.setElementAt ( attributes , 2 );
					RequestSender.dispatchRequest ( dest );
				}
				else
				{
					Screen screen = ScreenManager.instance.currentScreen ();

					screen.paint ();
					screen.onShow ();
				}

				return true;
		}

		return false;
	}

	public final boolean handleKeyUp ( int keyCode )
	{
		return items[selectedIndex].handleKeyUp ( keyCode );
	}

	public final void setFocus ( boolean focused )
	{
		// Clips to this screen's bounds before the base class handles the focus change.
		GameDisplay.getInstance ().graphics.setClip ( x , y , width , height );
		super.setFocus ( focused );
	}

	/**
	 * Moving down, it walks forward through items that end 4 pixels above visibleBottom (or are
	 * taller than the screen and start below y) and focuses the first with its selected flag set.
	 * Moving up, it walks back while items reach y. Then it sets the arrows: up when item 0 starts
	 * above y; down when the heights plus gaps of items below y exceed height, for example four
	 * 30-pixel items give 136 > 100. The down arrow is cleared if the last item is selected and
	 * fits.
	 */
	public final void drawFocusFrame ()
	{
		if ( selectedIndex == -1 )
		{
			selectedIndex = 0;
		}

		if ( selectedIndex > previousIndex )
		{
			while ( ( ( selectedIndex < items.length ) && ( ( ( items[selectedIndex].getY () +
							items[selectedIndex].getHeight () ) + 4 ) <= visibleBottom ) ) ||
							( ( ( items[selectedIndex].getHeight () + 4 ) >= height ) &&
											items[selectedIndex].getY () > y ) )
			{

				if ( items[selectedIndex].selected )
				{
					items[selectedIndex].setFocus ( true );
					break;
				}

				if ( ( ( selectedIndex + 1 ) == items.length ) ||
								( ( ( items[( selectedIndex + 1 )].getY () +
												items[( selectedIndex + 1 )].getHeight () ) + 4 ) >=
												visibleBottom ) )
				{
					break;
				}

				selectedIndex++;
			}
		}
		else
		{
			while ( ( selectedIndex >= 0 ) && ( ( ( items[selectedIndex].getY () +
							items[selectedIndex].getHeight () ) + 4 ) >= y ) )
			{

				if ( items[selectedIndex].selected )
				{
					items[selectedIndex].setFocus ( true );
					break;
				}

				if ( ( selectedIndex == 0 ) || ( items[( selectedIndex - 1 )].getY () < y ) )
				{
					break;
				}

				selectedIndex--;
			}
		}

		int totalHeight = 0;

		showUpArrow = false;

		if ( items[0].getY () < y )
		{
			showUpArrow = true;
		}

		if ( selectedIndex == -1 )
		{
			selectedIndex = 0;
		}

		for ( int i = 0; i < items.length; i++ )
		{
			if ( ( items[i].getHeight () != 0 ) && ( items[i].getY () > y ) )
			{
				totalHeight += items[i].getHeight () + 4;
			}
		}

		if ( totalHeight > height )
		{
			showDownArrow = true;
		}

		if ( ( selectedIndex + 1 ) == items.length )
		{
			if ( ( items[selectedIndex].getY () + items[selectedIndex].getHeight () ) <
							visibleBottom )
			{
				showDownArrow = false;
			}
		}

		paintArrows ();
	}

	public final void clearFocusFrame ()
	{
		if ( items[selectedIndex].active )
		{
			items[selectedIndex].setFocus ( false );
		}

		// The reset value decides the next drawFocusFrame direction: -1 makes it search downward,
		// and items.length makes it search upward.
		if ( ( selectedIndex <= previousIndex ) && ( previousIndex != items.length ) )
		{
			previousIndex = -1;
		}
		else
		{
			previousIndex = items.length;
		}

		super.clearFocusFrame ();
	}

	public final Hashtable getState ()
	{
		Hashtable result = new Hashtable ();
		AppConfig.copyMap ( extraData , result );

		Hashtable stateMap = null;

		for ( int i = 0; i < items.length; i++ )
		{
			stateMap = items[i].getState ();

			if ( stateMap != null )
			{
				AppConfig.copyMap ( stateMap , result );
			}
		}

		// An empty result is returned as null, so callers see null when neither extraData nor any
		// item contributes.
		if ( result.size () == 0 )
		{
			result = null;
		}

		return result;
	}

	// ----------------------------------------------------------
	// Lifecycle
	// ----------------------------------------------------------

	public final void onDetach ()
	{
		for ( int i = 0; i < items.length; i++ )
		{
			items[i].onDetach ();
		}
	}

	public final void onAttach ()
	{
		for ( int i = 0; i < items.length; i++ )
		{
			items[i].onAttach ();
		}
	}

	public final void onResume ()
	{
		// State from the previous showing is discarded before the items resume.
		if ( extraData != null )
		{
			extraData.clear ();
		}

		extraData = null;

		for ( int i = 0; i < items.length; i++ )
		{
			items[i].onResume ();
		}
	}

	public final void setData ( DataList source )
	{
		int type;
		DataList args = null;

		if ( source == null ) // shown again without new content (mode 2): the fields keep theirs
			return;

		if ( source != null )
		{
			// Element 0 holds arguments that WidgetFactory.readChild splits per item by the item's
			// type; table 1 replaces extraData.
			args = source.getList ( 0 );
			extraData = source.getTable ( 1 );
		}

		try
		{
			for ( int i = 0; i < items.length; i++ )
			{
				type = items[i].type;
				DataList childParams = WidgetFactory.readChild ( type , args );
				items[i].setData ( childParams );
			}
		}
		catch ( Exception e )
		{
			throw new RuntimeException ();
		}
	}

	public final void onDestroy ()
	{
		// items is released at the end, so this must be the last call made on the screen.
		resetFlags ();

		for ( int i = 0; i < items.length; i++ )
		{
			items[i].onDestroy ();
		}

		if ( extraData != null )
		{
			extraData.clear ();
		}

		extraData = null;
		items = null;
	}

	// ----------------------------------------------------------
	// Layout management
	// ----------------------------------------------------------

	private boolean layoutItems ()
	{
		// Scrolls by reassigning item y positions and returns whether it did. Moving down, once
		// the selected item's bottom reaches visibleBottom, it is placed at y+4, later items
		// follow it, and earlier items stack upward above y. For example, with y 20 and heights of
		// 30, selecting 3 puts it at 24, item 4 at 58 and item 2 at -14. Moving up, an item not
		// fully in view is aligned to end 4 pixels above visibleBottom, and all items shift up if
		// item 0 would start below y+4. Equal indices return true without moving anything.
		int selectedBottom = items[selectedIndex].getY () + items[selectedIndex].getHeight ();

		if ( selectedIndex > previousIndex )
		{
			if ( selectedBottom < visibleBottom )
			{
				return false;
			}

			int top = y + 4;

			for ( int i = selectedIndex; i < items.length; i++ )
			{
				items[i].setY ( top );
				top += items[i].getHeight () + 4;
			}

			top = y - items[selectedIndex - 1].getHeight () - 4;

			for ( int i = selectedIndex - 1; i >= 0; i-- )
			{
				items[i].setY ( top );

				if ( i != 0 )
				{
					top = ( top - items[i - 1].getHeight () ) - 4;
				}
			}
		}
		else if ( selectedIndex < previousIndex )
		{
			if ( items[selectedIndex].getY () >= y && selectedBottom < visibleBottom )
			{
				return false;
			}

			int top = ( visibleBottom - items[selectedIndex].getHeight () ) - 4;

			for ( int i = selectedIndex; i >= 0; i-- )
			{
				items[i].setY ( top );

				if ( i != 0 )
				{
					top = ( top - items[i - 1].getHeight () ) - 4;
				}
			}

			top = visibleBottom + 4;

			for ( int i = selectedIndex + 1; i < items.length; i++ )
			{
				items[i].setY ( top );
				top = top + items[i].getHeight () + 4;
			}

			int scrollOffset = 0;

			if ( items[0].getY () > ( y + 4 ) )
			{
				scrollOffset = items[0].getY () - ( y + 4 );
			}

			if ( scrollOffset != 0 )
			{
				for ( int i = 0; i < items.length; i++ )
				{
					items[i].setY ( items[i].getY () - scrollOffset );
				}
			}
		}

		return true;
	}

	public final boolean validateItems ()
	{
		// Stops at the first invalid item: it selects that item, scrolls it into view, unfocuses
		// the previous item, shows the item's error text in an alert and returns false.
		for ( int i = 0; i < items.length; )
		{
			if ( items[i].isValid () )
			{
				i++;
			}
			else
			{
				previousIndex = selectedIndex;
				selectedIndex = i;
				layoutItems ();

				if ( previousIndex != selectedIndex )
				{
					items[previousIndex].setFocus ( false );
				}

				showInvalidInputAlert ();
				return false;
			}
		}

		return true;
	}

	public final TextPanel getSelectedItem ()
	{
		return items[selectedIndex];
	}

	public final void setBounds ( int boundX , int boundY , int boundWidth , int boundHeight )
	{
		super.setBounds ( boundX , boundY , boundWidth , boundHeight );

		visibleBottom = boundY + boundHeight;

		int top = y + 4;

		// Each item gets the full bounds at a running top, and zero-height items take no space;
		// heights of 30, 0, 30 with y 20 give tops of 24, 58 and 58.
		for ( int i = 0; i < items.length; i++ )
		{
			TextPanel item = items[i];
			item.setBounds ( boundX , top , boundWidth , boundHeight );

			if ( item.getHeight () != 0 )
			{
				top += item.getHeight () + 4;
			}
		}

		// Once focus has moved, layout is redone so the selected item stays in view under the new
		// bounds.
		if ( selectedIndex != -1 && previousIndex >= 0 )
		{
			layoutItems ();
		}
	}

	private void showInvalidInputAlert ()
	{
		String errorMessage = items[selectedIndex].getErrorText ();

		Dialog alert = new Dialog ( "Invalid Input" ,
						1 , errorMessage ,
						1 );

		alert.show ();
	}
}
