/*
 * Shows a block of wrapped text inside a TextPanel, optionally acting as a link. applyConfig sets
 * font, colour, text and alignment, readData replaces the text and extra parameters, and setBounds
 * wraps the text and sizes the item before painting. When the inherited data list is set, lines
 * are underlined and take one extra pixel, and FIRE or a tap sends the first record of that list
 * as a request.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlockItem extends TextPanel
{
	private String text;
	private String[] wrappedLines;
	private Hashtable extraData;
	private int alignment;
	private Font font;
	private int color;

	public TextBlockItem(Widget w, Font normalFont, int normalColor, Font focusFont, int focusColor)
	{
		super(w, normalFont, normalColor, focusFont, focusColor);
	}

	public final void applyConfig(DataList componentInfo)
	{
		// A value of -1 in element 3 means no own font, so the panel's text font and colour are
		// used.
		if (componentInfo.getShort(3) != -1)
		{
			font = AppConfig.getFont(componentInfo.getShort(3));
			color = componentInfo.getInt(4);
		}
		else
		{
			font = textFont;
			color = textColor;
		}

		text = componentInfo.getString(5);
		alignment = componentInfo.getInt(6);
	}

	public final void readData(DataList record)
	{
		text = record.getString(0);
		extraData = record.getTable(1);
	}

	public final void computeHeight(int width)
	{
		int lineCount = 0;

		if (wrappedLines != null)
			lineCount = wrappedLines.length;
		// Each line takes the font height plus 2 pixels, plus 1 more when linked: 3 lines of a
		// 12-pixel font give 42, or 45 linked.
		height = lineCount * font.getHeight() + (lineCount * 2);

		if (data != null)
		{
			height = lineCount * (font.getHeight() + 1) + (lineCount * 2);
		}
	}

	public final void paintContent(Graphics g)
	{
		g.setColor(color);
		g.setFont(font);
		int xOffset;
		xOffset = 8;
		int paintWidth = width - xOffset;
		int startX = x + xOffset;
		int startY = y;
		int textX;

		if (wrappedLines != null)
			for (int i = 0; i < wrappedLines.length; i++)
			{
				int[] line = new int[4];

				// Alignment 0 draws at the 8-pixel indent, 1 centres within width minus 8, any
				// other value right-aligns at x + width - 8; line[2] is the underline's other end.
				if (alignment == 0)
				{
					g.drawString(wrappedLines[i], startX, startY, Graphics.TOP | Graphics.LEFT);

					line[0] = textX = startX;
					line[2] = line[0] + font.stringWidth(wrappedLines[i]);
				}
				else if (alignment == 1)
				{
					g.drawString(wrappedLines[i], x + (paintWidth - font.stringWidth(wrappedLines[i])) / 2, startY, Graphics.TOP | Graphics.LEFT);

					line[0] = textX = x + (paintWidth - font.stringWidth(wrappedLines[i])) / 2;
					line[2] = line[0] + font.stringWidth(wrappedLines[i]);
				}
				else
				{
					g.drawString(wrappedLines[i], x + paintWidth, startY, Graphics.TOP | Graphics.RIGHT);

					line[0] = textX = x + paintWidth;
					line[2] = line[0] - font.stringWidth(wrappedLines[i]);
				}
				if (data != null)
				{
					// underlined lines take one extra pixel each
					startY++;
					g.drawLine(textX, startY + font.getHeight(), line[2], startY + font.getHeight());
				}

				startY += font.getHeight() + 2;
			}
	}

	public final boolean handleKey(int keyCode)
	{
		if (keyCode == Canvas.FIRE && data != null)
		{
			DataList record = data.getList(0);
			Hashtable itemParams = record.getTable(2);

			// The item's extraData fills an empty parameter table, or is merged into an existing
			// one, before the record is dispatched.
			if (itemParams == null)
				record.setElementAt(extraData, 2);
			else if (extraData != null)
				AppConfig.copyMap(extraData, itemParams);
			RequestSender.dispatchRequest(record);
			return true;
		}
		return false;
	}

	public final void drawFocusFrame()
	{
		render();
		super.drawFocusFrame();
	}

	public final void onDestroy()
	{
		wrappedLines = null;
	}

	public final boolean handlePointerPressed(int tx, int ty)
	{
		int startX;
		int paintWidth;
		startX = x + 8;
		paintWidth = width - 8;

		// A press counts only strictly inside the text area right of the indent, while a release
		// accepts the whole bounds inclusive.
		if (selected && tx > startX && tx < (startX + paintWidth) && ty > y && ty < (y + height))
		{
			setFocus(true);
			render();
			return true;
		}
		return false;
	}

	public final boolean handlePointerReleased(int tx, int ty)
	{
		if (selected && tx >= x && tx <= (x + width) && ty >= y && ty <= (y + height))
		{
			return handleKey(Canvas.FIRE);
		}
		return false;
	}

	public final boolean handlePointerDragged(int tx, int ty)
	{
		return false;
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		int xOffset = 8;
		// Null or empty text keeps the previous wrapped lines; height is computed before
		// super.setBounds so the panel gets the text height, not the height passed in.
		if (!AppConfig.isNullOrEmpty(text))
			wrappedLines = AppConfig.wrapText(text, width - xOffset, font);
		computeHeight(width);
		super.setBounds(x, y, width, this.height);
	}
}
