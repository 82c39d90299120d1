package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <pre>
 * Base class for form fields drawn with a text font and a footer font.
 * </pre>
 */
public abstract class TextPanel extends Widget 
{	
    public Font textFont, footerFont;
    
	public int textColor, footerColor;

	public Hashtable properties	= null;

	public String[] lines			= null;

	public String key				= null;

	public Widget parent;

	public TextPanel(Widget parent, Font textFont, int textColor,
			Font footerFont, int footerColor)
	{
		this.parent 		= parent;

		this.textFont   	= textFont;

		this.textColor 	= textColor;

		this.footerFont		= footerFont;

		this.footerColor 	= footerColor;
	}

	public TextPanel(Widget parent, Font textFont, int textColor,
			Font footerFont, int footerColor, Hashtable props)
	{
		this(parent, textFont, textColor, footerFont, footerColor);

		this.properties = props;
	}

	/**
	 * <pre>
	 * Draws the contents of this text panel within its own bounds.
	 * </pre>
	 */
	public final void render()
	{
		GameDisplay d 	= GameDisplay.getInstance();
		Graphics g 		= d.graphics;

		// Drawing happens under the display's lock. The clip is restored to the full screen before
		// flushing so that later drawing is not clipped.
		synchronized (d)
		{
			// Nothing is drawn when the panel lies wholly outside the parent.
			if (!setClipRegion(x, y, width, height))
				return;
			
			paintContent(g);
			g.setClip(0,0,d.getWidth(),d.getHeight());
			d.flushGraphics();
		}
	}

	public void clearFocusFrame()
	{
		GameDisplay d 	= GameDisplay.getInstance();

		Graphics g 		= d.graphics;

		int frameHeight = 2;

		// The frame extends 2 pixels above and below plus one extra row, clamped to the parent's
		// top and bottom.
		int frameY 		= y - frameHeight;

		int frameH 		= height + (frameHeight * 2);

		frameH++;

		if (frameY < parent.getY())
		{
			frameH = frameH - (parent.getY() - frameY);

			frameY = parent.getY();
		}
		else if ((frameY + frameH) > (parent.getY() + parent.getHeight()))
		{
			frameH = ((parent.getY() + parent.getHeight()) - frameY);
		}

		skin.paintClipped(g, x, frameY, width - 2, frameH);

		paintContent(g);
		d.flushGraphics();
	}

	/**
	 * <pre>
	 * Returns the leading lines that fit in the parent's height, leaving
	 * room for the footer.
	 * </pre>
	 */
	public final String[] fitLines(String[] orgLines)
	{
		DataList availLines 	= new DataList();
		int i 					= 0;
		// Usable height is the parent height minus 4, minus the footer height plus 4. With parent
		// 100, footer 12 and text 10, that is 80. Lines are added at 12 each, and at measured 60
		// two more would reach 84, so that sixth line is taken as the last.
		int availHeight 		= parent.getHeight() - 4;
		int fontHeight 			= footerFont.getHeight() + 4;
		availHeight 			= availHeight - fontHeight;
		int measuredHeight 		= 0;

		for (i = 0; i < orgLines.length; i++)
		{
			if ((measuredHeight + ((textFont.getHeight() + 2) * 2)) >= availHeight)
			{
				availLines.addElement(orgLines[i]);
				measuredHeight 		= measuredHeight + textFont.getHeight();
				i++;
				break;
			}

			measuredHeight = measuredHeight + textFont.getHeight() + 2;

			availLines.addElement(orgLines[i]);
		}

		// i equals the number of lines taken, including the last one added before break.
		String[] ret = new String[i];
		availLines.copyInto(ret);

		return ret;

	}

	/**
	 * <pre>
	 * Calculates and returns the required height for this field.
	 * </pre>
	 */
	public final int measureHeight(String value, int width)
	{
		int accumHeight	= 0;

		int reqHeight	= 0;

		// A null value is given only footer height plus 4. Text wider than width is wrapped with
		// an 8-pixel margin. Height is lines times (text height + 2) plus footer + 4; for example,
		// 3 lines, text 10 and footer 12 give 52.
		if (value != null)
		{
			accumHeight 	= textFont.getHeight() + 2;
		}

		if (accumHeight != 0 && textFont.stringWidth(value) > width)
		{
			lines = AppConfig.wrapText(value, width - 8, textFont);

			lines = fitLines(lines);

			reqHeight = ((lines.length) * accumHeight) + footerFont.getHeight()
					+ 2 + 2;

			return reqHeight;
		}

		accumHeight = accumHeight + footerFont.getHeight() + 2 + 2;

		return accumHeight;
	}

	/**
	 * <pre>
	 * Sets the clipping for the specified region on the canvas, limited to the parent's area.
	 * </pre>
	 */
	public final boolean setClipRegion(int xCor, int yCor, int width,
			int height)
	{
		Graphics g = GameDisplay.getInstance().graphics;

		// The clip starts at the lower of yCor and the parent top and is cut at the parent bottom.
		// It returns false when no rows remain.
		int clipY = (yCor > parent.getY()) ? yCor : parent.getY();

		if ((yCor + height) > (parent.getY() + parent.getHeight()))
		{
			height = (parent.getY() + parent.getHeight()) - yCor;
		}

		height = height - (clipY - yCor);

		if (height < 0)
		{
			return false;
		}

		g.setClip(xCor, clipY, width, height);

		return true;
	}
	
    public void setData(DataList al)
    {
        if(al != null)
            loadData(al);
    }

	public final int getY()
	{
		return y;
	}

	public final void setY(int y)
	{
		this.y = y;
	}

	public final int getHeight()
	{
		return height;
	}

	/**
	 * <pre>
	 * Returns the list used to build the default error text.
	 * </pre>
	 */
	public DataList getErrorTemplate()
	{
		return null;
	}

	/**
	 * <pre>
	 * Returns the name of this field; its error text is looked up under name + "_err".
	 * </pre>
	 */
	public String getKey()
	{
		return null;
	}

	public final String getErrorText()
	{
		String errorText = "";

		// The error text is looked up under key + "_err". A missing or blank value falls back to
		// the expanded template.
		if (properties != null
				&& properties.containsKey(getKey() + "_" + "err"))
		{
			errorText = (String) properties.get(getKey() + "_" + "err");
		}

		if (errorText == null || errorText.trim().length() == 0)
		{
			errorText = AppConfig.expandKeywords(getErrorTemplate());
		}

		return errorText;
	}

	/**
	 * <pre>
	 * Checks whether the field holds a valid value.
	 * </pre>
	 */
	public boolean isValid()
	{
		return true;
	}

	/**
	 * <pre>
	 * Sets the field bounds, keeping its height within the parent's height.
	 * </pre>
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		computeHeight(width);
		
		super.setBounds(x, y, width, this.height);// uses the current height, not the given one
		
		// Only the stored height is clamped. super.setBounds received the value computeHeight
		// produced.
		if (this.height > parent.getHeight())
		{
			this.height = parent.getHeight();
		}
	}
}
