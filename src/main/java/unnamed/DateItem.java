/*
 * Implements a form widget that edits a date as text split into day, month and year sub-fields,
 * laid out by a pattern such as dd/MM/yyyy, with an optional CalendarScreen picker. applyConfig
 * and readData set the pattern, separator and starting value, and updateLayout slices that value
 * into the three sub-field buffers and measures pixel offsets for the highlight. Left and right
 * keys move between sub-fields in the order of the compact pattern, typed digits fill the selected
 * buffer, and finished fields are zero padded. Each non-expanded paint rebuilds the value from the
 * buffers through fillPattern. The picker, full screen or embedded when expanded, feeds its date
 * back through loadFromPicker, and getState and isValid sync the buffers before they report.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class DateItem extends TextPanel implements CommandListener {

	/**
	 * Open picker screen, or null when none is shown; several handlers test it to decide between
	 * text editing and forwarding to the picker.
	 */
	private CalendarScreen picker = null;
	
	private String pattern = "dd/MM/yyyy";
	private String fieldName;
	/**
	 * Full date text as displayed, rebuilt from the three sub-field buffers; it must line up
	 * character for character with pattern for updateLayout to slice it.
	 */
	private StringBuffer value;
	private String separator;
	private char separatorChar = '/';
	private int contentWidth;

	/**
	 * Sub-field buffers hold digits, blanks while typing, or the pattern letters placed by
	 * resetFields, which mark a field as not yet entered.
	 */
	private StringBuffer dayText;
	private StringBuffer monthText;
	private StringBuffer yearText;
	private final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Set by moveField so that at most one is true; paintContent highlights that sub-field and
	 * typeDigit writes into it.
	 */
	private boolean editingDay = false;
	private boolean editingMonth = false;
	private boolean editingYear = false;

	/**
	 * Character positions of the first d, M and y in pattern, or -1 when the pattern lacks that
	 * field.
	 */
	private int dayIndex;
	private int monthIndex;
	private int yearIndex;
	/**
	 * Hold the character index until updateLayout(false) replaces them with pixel offsets from the
	 * start of the drawn text; a day offset of -1 means no day field.
	 */
	private int dayOffset;
	private int monthOffset;
	private int yearOffset;
	/**
	 * Field order with one letter per field, for example "dMy"; moveField steps through it.
	 */
	private String compactPattern;

	/** Text position Y. */
	public int textY = 0;
	/** Text position X. */
	public int textX = 0;
	/** Row height. */
	public int rowHeight = 0;
	/** Field width. */
	public int fieldWidth = 0;

	/**
	 * When true the picker is drawn embedded in place of the text field and receives keys and
	 * pointer events directly.
	 */
	private boolean expanded = false;
	/**
	 * True while digits are being typed or after a reset; it stops updateLayout from overwriting
	 * the buffers with slices of value.
	 */
	private boolean editing = false;

	/**
	 * Creates the date item.
	 */
	public DateItem(Widget owner, Font textFont, int textColor, Font valueFont,
			int valueColor, Hashtable constraints) {

		super(owner, textFont, textColor, valueFont, valueColor, constraints);

	}

	/**
	 * @see Widget#applyConfig(DataList)
	 */
	public final void applyConfig(DataList config) {

		// Config slots: 3 holds the field name used as the state key, 4 the pattern, 5 an optional
		// label, and 6 equal to 1 turns on the embedded picker.
		fieldName = config.getString(3);
		pattern = config.getString(4);

		if (!AppConfig.isNullOrEmpty(config.getString(5)))
			key = config.getString(5);

		if (config.getShort(6) == 1)
			expanded = true;

	}

	/**
	 * @see Widget#readData(DataList)
	 */
	public final void readData(DataList data) {

		// Slot 0 overrides the label only when non-empty; slots 1 and 2 give the pattern and
		// separator, and slot 3 the starting value.
		if (!AppConfig.isNullOrEmpty(data.getString(0)))
			key = data.getString(0);

		pattern = data.getString(1);
		separator = data.getString(2);
		// The separator must be non-empty, since its first character replaces every '/' in the
		// pattern; "dd/MM/yyyy" with "-" becomes "dd-MM-yyyy".
		separatorChar = separator.charAt(0);
		pattern = pattern.replace('/', separatorChar);

		// The value is taken only on the first read, so later calls keep the edited value and
		// refresh only the label, pattern and separator. A blank value starts as the pattern text
		// itself, which getState later reports as "".
		if (value == null) {
			// accept either blank string or picked value
			if (AppConfig.isNullOrEmpty(data.getString(3)))
				value = new StringBuffer(pattern);
			else
				value = new StringBuffer(data.getString(3));
		}

		// The buffers are sliced from value only when it holds no spaces.
		if (!hasBlank(value)) {
			updateLayout(true);
		}

	}

	/** Update sub date values, selection indices etc.. */
	private void updateLayout(boolean textOnly) {

		// Both index and offset start as the character position; the offsets keep it only when
		// textOnly is true.
		this.dayIndex = pattern.indexOf("d");
		this.dayOffset = pattern.indexOf("d");
		this.monthIndex = pattern.indexOf("M");
		this.monthOffset = pattern.indexOf("M");
		this.yearIndex = pattern.indexOf("y");
		this.yearOffset = pattern.indexOf("y");

		if (!textOnly) {

			// Each width includes a trailing separator, so adding the widths of the fields drawn
			// earlier gives where the next field starts.
			int width1 = 0, width2 = 0, width3 = 0;
			if (dayText != null)
				width1 = footerFont.stringWidth(dayText.toString()
						+ separatorChar);
			width2 = footerFont.stringWidth(monthText.toString() + separatorChar);
			width3 = footerFont.stringWidth(yearText.toString() + separatorChar);

			// Each branch sorts the three fields by character position and sums the widths of the
			// fields before each one. For "MM/dd/yyyy" month is first at 0, day starts at width2
			// and year at width2 + width1.
			if (dayIndex > -1) {
				if (dayIndex < monthIndex) {
					if (dayIndex < yearIndex) {
						this.dayOffset = 0;
						if (monthIndex < yearIndex) {
							setOffsets(0, width1, width1 + width2);
						} else {
							setOffsets(0, width1 + width3, width1);
						}
					} else {
						// Order year, day, month.
						setOffsets(width3, width3 + width1, 0);
					}

				} else if (dayIndex > monthIndex) {
					if (monthIndex < yearIndex) {
						if (dayIndex < yearIndex) {
							setOffsets(width2, 0, width2 + width1);
						} else {
							setOffsets(width2 + width3, 0, width2);
						}
					} else {
						setOffsets(width3 + width2, width3, 0);
					}
				}
			} else {
				// Without a day field only month and year are placed, and the day offset is set to
				// -1.
				if (monthIndex < yearIndex) {
					setOffsets(-1, 0, width2);
				} else {
					setOffsets(-1, width3, 0);
				}
			}

		}

		compactPattern = toCompactPattern(pattern);

		// Slices assume value matches the pattern positions: "05/03/2024" with "dd/MM/yyyy" gives
		// day "05" at 0, month "03" at 3 and year "2024" at 6. MMM takes three characters, yyyy
		// four, and the other forms two.
		if (!editing) {

			if (dayIndex != -1)
				dayText = new StringBuffer(value.toString().substring(dayIndex,
						dayIndex + 2));

			if (monthIndex != -1) {
				if (pattern.indexOf("MMM") > -1) {
					monthText = new StringBuffer(value.toString().substring(
							monthIndex, monthIndex + 3));
				} else {
					monthText = new StringBuffer(value.toString().substring(
							monthIndex, monthIndex + 2));
				}
			}

			if (yearIndex != -1) {
				if (pattern.indexOf("yyyy") > -1) {
					yearText = new StringBuffer(value.toString().substring(
							yearIndex, yearIndex + 4));

				} else {
					yearText = new StringBuffer(value.toString().substring(
							yearIndex, yearIndex + 2));
				}
			}

		}

	}

	private void setOffsets(int dayOffset, int monthOffset, int yearOffset) {
		this.dayOffset = dayOffset;
		this.monthOffset = monthOffset;
		this.yearOffset = yearOffset;
	}

	/**
	 * Reduces the pattern to one letter per field, without separators.
	 */
	private String toCompactPattern(String pattern) {
		// Strips the separator (or '/' when none was read) and collapses each token to one letter,
		// so "dd-MMM-yyyy" with separator "-" becomes "dMy".
		String out;

		if (separator != null) {
			out = AppConfig.replaceToken(pattern, separator, "");
		} else {
			out = AppConfig.replaceToken(pattern, "/", "");
		}

		// replace usable fields
		if (out.indexOf("dd") > -1)
			out = AppConfig.replaceToken(out, "dd", "d");

		if (out.indexOf("MM") > -1) {
			if (out.indexOf("MMM") > -1) {
				out = AppConfig.replaceToken(out, "MMM", "M");
			} else {
				out = AppConfig.replaceToken(out, "MM", "M");
			}
		}

		if (out.indexOf("yy") > -1) {
			if (out.indexOf("yyyy") > -1) {
				out = AppConfig.replaceToken(out, "yyyy", "y");
			} else {
				out = AppConfig.replaceToken(out, "yy", "y");
			}
		}

		return out;
	}

	/**
	 * @see Widget#computeHeight(int)
	 */
	public final void computeHeight(int width) {
		height = super.measureHeight(key, width);
	}

	/**
	 * @see Widget#paintContent(Graphics)
	 */
	public final void paintContent(Graphics g) {

		// With no value yet, and type -1 and not editing, the item starts from today's date
		// formatted with the pattern.
		if (!editing && type == -1 && value == null) {

			if (pattern != null) {
				String val = AppConfig.formatDatePattern(new Date(), pattern)
						.toString();
				value = new StringBuffer(val);
			}

			updateLayout(true);
		}

		if (!expanded) {
			textY = y;
			// The 8 pixel inset matches contentWidth, which setBounds sets to the item width minus
			// 8.
			textX = x + 8;
			rowHeight = footerFont.getHeight() + 4;

			// draw key
			if (key != null) {
				g.setColor(textColor);
				g.setFont(textFont);
				if (lines != null) {
					for (int i = 0; i < lines.length; i++) {
						g.drawString(lines[i], textX, textY, Graphics.TOP
								| Graphics.LEFT);
						textY += textFont.getHeight() + 2;
					}
				} else {
					g.drawString(key, textX, textY, Graphics.TOP
							| Graphics.LEFT);
					textY += textFont.getHeight() + 2;
				}
			}

			// draw control
			g.setColor(skin.fieldBackColor());
			fieldWidth = contentWidth - 8;
			g.fillRect(textX, textY, fieldWidth, rowHeight);

			// If the current clip starts above the field and is taller than one row, the existing
			// vertical clip range is kept; otherwise drawing is limited to the field row. A false
			// result from setClipRegion ends the paint.
			int sY = g.getClipY();
			int sH = g.getClipHeight();

			// restrict the clip region to the field
			if (sY < textY && sH > rowHeight) {
				if (!setClipRegion(textX, sY, contentWidth + 8, sH))
					return;
			} else {
				if (!setClipRegion(textX, textY, contentWidth + 8, rowHeight))
					return;
			}

			g.setColor(skin.highlightColor());

			// Highlight x uses textX + 2 plus the sub-field's pixel offset, matching the text
			// drawn at textX + 2 below.
			if (active) {
				if (editingDay) {
					g.fillRect(textX + 2 + dayOffset, textY + 2, footerFont
							.stringWidth(dayText.toString()), rowHeight - 4);
				} else if (editingMonth) {
					g.fillRect(textX + 2 + monthOffset, textY + 2, footerFont
							.stringWidth(monthText.toString()), rowHeight - 4);
				} else if (editingYear) {
					g.fillRect(textX + 2 + yearOffset, textY + 2, footerFont
							.stringWidth(yearText.toString()), rowHeight - 4);
				}
			}

			g.setColor(footerColor);
			g.setFont(footerFont);

			// The displayed value is rebuilt from the buffers each paint, so it always reflects
			// partial typing such as "3/03/2024".
			value = new StringBuffer();
			value.append(fillPattern(pattern));
			g.drawString(value.toString(), textX + 2, textY + 2, Graphics.TOP
					| Graphics.LEFT);

		} else {

			// In expanded mode the first paint creates the embedded picker and later paints redraw
			// it.
			if (picker == null)
				openPicker(false);
			else
				picker.paint();

		}

	}

	/** 
	 * @see Widget#handleKey(int)
	 */
	public final boolean handleKey(int keyCode) {

		// FIRE opens the full-screen picker, or, when a picker exists, repaints the skin
		// background, copies the picker's date into the buffers, discards the picker and redraws.
		if (keyCode == Canvas.FIRE) {
			if (picker == null) {
				openPicker(true);
				return true;

			} else {
				GameDisplay display = GameDisplay.getInstance();
				skin.paintClipped(display.graphics, 0, skin.titleBarHeight(),
						width, height);
				loadFromPicker();
				picker = null;
				this.render();
				display.flushGraphics();
				return true;
			}
		}

		// on left or right
		if (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) {
			editing = false;
			if (picker != null && expanded) {
				picker.onKeyAction(keyCode);
				return false;
			}

			if (editingDay) {

				if (!hasBlank(dayText) && !isIncomplete(dayText))
					// pad & validate
					padAndValidate(dayText, 2, 0, maxDayOfMonth());

				moveField(keyCode, 'd');

			} else if (editingMonth) {
				if (!hasBlank(monthText) && !isIncomplete(monthText)) {

					if (pattern.indexOf("MMM") == -1)
						padAndValidate(monthText, 2, 0, 12);
				}

				moveField(keyCode, 'M');
			} else if (editingYear) {

				if (!hasBlank(yearText) && !isIncomplete(yearText)) {

					if (pattern.indexOf("yyyy") > -1)
						padAndValidate(yearText, 4, 0, 9999);
					else
						padAndValidate(yearText, 2, 0, 9999);
				}

				moveField(keyCode, 'y');
			}

			// Rebuilds value and recomputes pixel offsets so the highlight follows the newly
			// selected sub-field.
			value.delete(0, value.length());
			value.append(fillPattern(pattern));
			updateLayout(false);
			this.render();
			return true;

		}

		// on up or down
		if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
			editing = false;

			if (picker != null && expanded) {
				picker.onKeyAction(keyCode);
				return true;
			}

		}

		return false;
	}

	/**
	 * Picker values arrive without padding, for example day "5"; syncText pads them once value is
	 * rebuilt without blanks. MMM patterns map the 1-based month to its short name.
	 */
	private void loadFromPicker() {
		dayText = new StringBuffer(Integer.toString(picker.dayOfMonth()));
		int month = picker.month();
		if (pattern.indexOf("MMM") > -1) {
			monthText = new StringBuffer(monthNames[month - 1]);
		} else {
			monthText = new StringBuffer(Integer.toString(picker
					.month()));
		}
		yearText = new StringBuffer(Integer.toString(picker.year()));

		syncText();
		value = new StringBuffer();
		value.append(fillPattern(pattern));
	}

	private void openPicker(boolean fullScreen) {
		picker = new CalendarScreen(toDate(), skin, pattern, fullScreen);
		if (fullScreen) {
			ScreenManager.instance.setScreen(picker);
		} else {
			// Embedded mode stretches the item to the screen height minus the title and soft-key
			// bars.
			this.height = GameDisplay.getInstance().getHeight()
					- skin.titleBarHeight() - skin.softKeyBarHeight();
			picker.paint();
		}
	}

	/**
	 * For numeric-month patterns a buffer still holding a pattern letter (d, M or y) is
	 * unfinished. With MMM patterns this always returns false, so a month name such as "May" is
	 * never taken as a placeholder.
	 */
	private boolean isIncomplete(StringBuffer field) {
		String data;
		if (pattern.indexOf("MMM") == -1 && field != null) {
			data = field.toString();
			if (data.indexOf("d") != -1 || data.indexOf("M") != -1
					|| data.indexOf("y") != -1)
				return true;
		}
		return false;
	}

	/**
	 * True only for a partial entry, where some digits are typed but placeholders remain; an
	 * all-placeholder value counts as untouched.
	 */
	private boolean isIncompleteInput() {
		// check for any input in any field but return false if all blank
		if (isIncomplete(value) && hasDigits())
			return true;

		return false;
	}

	/**
	 * Checks whether the text contains numeric data.
	 * @return true if value contains any digits
	 */
	private boolean hasDigits() {

		char ch;
		for (int i = 0; i < value.toString().length(); i++) {
			ch = value.toString().charAt(i);
			// Character codes 48 to 57 are '0' to '9'.
			if (ch > 47 && ch < 58)
				return true;
		}

		return false;
	}

	/**
	 * @see Widget#handleKeyUp(int)
	 */
	public final boolean handleKeyUp(int key) {

		// Text input is ignored while a picker is open and for month-name patterns, which can only
		// be changed through the picker.
		if (picker != null) {
			return false;
		}

		if (pattern.indexOf("MMM") > -1) {
			return false;
		}

		// Key code -8 puts every sub-field back to its pattern letters and starts editing.
		if (key == -8) {
			editing = true;
			value.toString();
			resetFields();
			this.render();
			return true;
		}

		// numeric keys
		if (key > 47 && key < 58) {
			typeDigit((char) key);
			this.render();
			return true;
		}

		return false;
	}

	/**
	 * Returns the number of days in the entered month, 31 if month or year
	 * are not complete.
	 */
	private int maxDayOfMonth() {
		int max = 31;

		// Unfinished month or year gives 31, the largest possible. Two-digit years are read as
		// 2000 plus the value, so "24" gives 2024 and February has 29 days; 1900 gives 28 and 2000
		// gives 29.
		if (hasBlank(yearText) || hasBlank(monthText) || isIncomplete(yearText)
				|| isIncomplete(monthText))
			return max;

		int year = 0;
		if (pattern.indexOf("yyyy") > -1) {
			year = Integer.parseInt(yearText.toString());
		} else {
			year = Integer.parseInt(yearText.toString()) + 2000;
		}

		int month = 0;
		if (pattern.indexOf("MMM") > -1) {
			month = monthIndexOf(monthText.toString()) + 1;
		} else {
			month = Integer.parseInt(monthText.toString());
		}

		if (month == 4 || month == 6 || month == 9 || month == 11)
			max = 30;

		if (month == 2) {

			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
				max = 29;
			} else {
				max = 28;
			}

		}

		return max;
	}

	/**
	 * Returns the zero based index of the month name, or -1.
	 */
	private int monthIndexOf(String field) {
		// Case-insensitive, so "mar" and "MAR" both give 2.
		for (int i = 0; i < monthNames.length; i++) {
			if (monthNames[i].toLowerCase().equals(field.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the selection to the next or previous sub date field, indicated
	 * by the compact pattern.
	 */
	private void moveField(int keyCode, char current) {

		// Canvas.RIGHT takes the next letter in compactPattern and Canvas.LEFT the previous one;
		// running off either end throws and wraps around. With "dMy", RIGHT from 'y' wraps to 'd'
		// and LEFT from 'd' goes to 'y'. A current character not in the pattern, such as '*', has
		// index -1, so RIGHT selects the first field.
		editing = false;

		char nextField = current;

		try {

			if (keyCode == Canvas.RIGHT)
				nextField = compactPattern.charAt(compactPattern
						.indexOf(current) + 1);

			else if (keyCode == Canvas.LEFT)
				nextField = compactPattern.charAt(compactPattern
						.indexOf(current) - 1);

		} catch (StringIndexOutOfBoundsException e) {
			if (keyCode == Canvas.RIGHT)
				nextField = compactPattern.charAt(0);
			else if (keyCode == Canvas.LEFT)
				nextField = compactPattern.charAt(compactPattern.length() - 1);

		}

		// A character other than d, M or y leaves the selection flags unchanged.
		switch (nextField) {
		case 'd':
			editingDay = true;
			editingMonth = false;
			editingYear = false;
			break;
		case 'M':
			editingDay = false;
			editingMonth = true;
			editingYear = false;
			break;
		case 'y':
			editingDay = false;
			editingMonth = false;
			editingYear = true;
			break;
		}

	}

	/**
	 * Adds a typed digit to the selected sub date field.
	 */
	private void typeDigit(char c) {

		if (editingDay) {

			appendDigit(dayText, 2, c, 'd');

		} else if (editingMonth) {

			appendDigit(monthText, 2, c, 'M');

		} else if (editingYear) {

			// Year takes four digits for yyyy patterns and two otherwise.
			if (pattern.indexOf("yyyy") > -1) {
				appendDigit(yearText, 4, c, 'y');
			} else {
				appendDigit(yearText, 2, c, 'y');
			}
		}
	}

	private void appendDigit(StringBuffer field, int limit, char key,
			char nextField) {

		// A placeholder, a space key or an already full field is cleared to limit spaces first, so
		// typing over "12" starts a fresh entry. Then the blanks are dropped and the digit
		// appended: '3' gives "3", then '1' gives "31".
		if (isIncomplete(field) || key == ' '
				|| field.length() == limit) {
			field.delete(0, field.length());
			for (int f = 0; f < limit; f++)
				field.append(" ");

			editing = true;
		}

		if (hasBlank(field) && key != ' ') {
			field.delete(0, field.length());
		}

		if (!(hasBlank(field) && key == ' '))
			field.append(key);

		// Once the field is full with no blanks, offsets are recomputed and the selection moves
		// right (5 is Canvas.RIGHT) to the field after nextField, which names the field just
		// filled.
		if (field.length() == limit && !hasBlank(field)) {
			updateLayout(false);
			moveField(5, nextField);
		}

	}

	private static boolean hasBlank(StringBuffer sb) {
		if (sb.toString().indexOf(" ") > -1)
			return true;
		else
			return false;
	}

	/**
	 * A full-length field is parsed and, below min, replaced by zeros followed by min. A shorter
	 * four-digit field is left padded to four and checked again ("24" becomes "0024"). Any other
	 * short field gets one leading zero ("5" becomes "05").
	 */
	private void padAndValidate(StringBuffer sb, int digits, int min, int max) {
		int f;

		if (!isIncomplete(sb)) {

			if (sb.length() == digits) {

				f = Integer.parseInt(sb.toString());
				if (f < min) {
					sb.delete(0, sb.length());
					for (int d = 0; d < digits - 1; d++)
						sb.append("0");
					sb.append(min);
				}

			} else {

				if (digits == 4) {
					int pad = 4 - sb.length();
					for (int i = 0; i < pad; i++) {
						sb.insert(0, "0");
					}
					padAndValidate(sb, digits, min, max);
					return;
				}

				sb.insert(0, "0");
			}

		}

	}

	/**
	 * A null field or a field of another length counts as in range, so three-letter month names
	 * pass the two-digit month check. A short year is zero padded in place when four digits are
	 * expected.
	 */
	private boolean isInRange(StringBuffer sb, int digits, int min, int max) {
		int f;

		if (sb == null)
			return true;

		if (sb.length() == digits) {
			f = Integer.parseInt(sb.toString());
			if (f <= max && f >= min) {

			} else {
				return false;
			}

		} else {

			if (digits == 4) {
				int pad = 4 - sb.length();
				for (int i = 0; i < pad; i++) {
					sb.insert(0, "0");
				}
				isInRange(sb, digits, min, max);
				return true;
			}

		}

		return true;
	}

	/**
	 * @see Widget#getState()
	 */
	public final Hashtable getState() {

		// In expanded mode the picker's current date is copied in first, since the embedded picker
		// is never closed by FIRE.
		if (expanded && picker != null)
			loadFromPicker();

		if (value != null)
			syncText();

		Hashtable data = new Hashtable();

		if (value != null) {
			// A value still equal to the pattern means nothing was entered and is reported as an
			// empty string under the field name.
			if (value.toString().equals(pattern))
				data.put(fieldName, "");
			else
				data.put(fieldName, value.toString());
		}

		return data;
	}

	/**
	 * @see Widget#drawFocusFrame()
	 */
	public final void drawFocusFrame() {
		editing = false;
		// '*' is not in the compact pattern, so moving right selects its first field when focus
		// arrives.
		moveField(5, '*');
		this.render();
	}

	/**
	 * @see Widget#clearFocusFrame()
	 */
	public final void clearFocusFrame() {
		super.clearFocusFrame();
	}

	/**
	 * @see Widget#handlePointerReleased(int, int)
	 */
	public final boolean handlePointerReleased(int px, int py) {
		// Expanded mode hands pointer events to the picker, which paintContent will have created.
		if (expanded)
			return picker.handlePointerReleased(px, py);

		// check selected
		if (selected) {

			// check clicked
			if ((px > textX && px < textX + fieldWidth)
					&& (py > y && py < y + height + rowHeight)) {

				this.openPicker(true);

			}
		}

		return false;
	}

	/**
	 * @see Widget#handlePointerPressed(int, int)
	 */
	public final boolean handlePointerPressed(int px, int py) {

		if (expanded)
			return picker.handlePointerPressed(px, py);

		// check selected
		if (selected) {
			// check clicked
			if ((px > textX && px < textX + fieldWidth)
					&& (py > y && py < y + height + rowHeight)) {

				this.setFocus(true);
				this.render();
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a date from the sub date fields, or the current date if they
	 * are not valid.
	 */
	private Date toDate() {

		// Starts from the current time and overwrites day, month and year. An unparsable buffer
		// throws NumberFormatException, a subclass of IllegalArgumentException, and the current
		// date is returned instead.
		Calendar cal = Calendar.getInstance();

		try {
			if (dayText != null)
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayText
						.toString()));

			if (pattern.indexOf("MMM") > -1) {
				cal.set(Calendar.MONTH, monthIndexOf(monthText.toString()));
			} else {
				cal.set(Calendar.MONTH,
						Integer.parseInt(monthText.toString()) - 1);
			}

			cal.set(Calendar.YEAR, Integer.parseInt(yearText.toString()));

			return cal.getTime();
		} catch (IllegalArgumentException e) {

		}

		return Calendar.getInstance().getTime();
	}

	/**
	 * @see CommandListener#commandAction(Command, Displayable)
	 */
	public final void commandAction(Command comm, Displayable disp) {
		// Expects a Form whose first item is a DateField; on "Ok" its date is written into the
		// buffers, with Calendar's 0-based month shifted up by one. Any command then returns the
		// display to the game canvas.
		Form form = (Form) disp;
		if (comm.getLabel().equals("Ok")) {
			DateField date = (DateField) form.get(0);
			Date d = date.getDate();

			if (d != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);

				int day, month, year;

				if (dayText != null) {

					day = cal.get(Calendar.DAY_OF_MONTH);
					dayText.delete(0, dayText.length());
					dayText = dayText.append(day + "");

				}

				month = cal.get(Calendar.MONTH);
				monthText.delete(0, monthText.length());
				monthText = monthText.append((month + 1) + "");

				year = cal.get(Calendar.YEAR);
				yearText.delete(0, yearText.length());
				yearText = yearText.append(year + "");

			}

		}

		Display.getDisplay(AppMidlet.instance).setCurrent(
				GameDisplay.getInstance());

		this.render();
	}

	/**
	 * @see Widget#isValid()
	 */
	public final boolean isValid() {

		// An item that never received a value is valid.
		if (value == null) {
			return true;
		}

		syncText();

		boolean isIncomplete = isIncompleteInput();

		// A value with blanks or partial input is invalid. When no buffer still holds pattern
		// letters, value is rebuilt from the buffers first.
		if (hasBlank(value) || isIncomplete) {
			if (!isIncomplete(dayText) && !isIncomplete(monthText)
					&& !isIncomplete(yearText)) {
				value = new StringBuffer();
				value.append(fillPattern(pattern));
			}

			return false;
		}

		if (!hasBlank(value) && hasDigits()) {
			// check whether values are in a sensible range

			int max = 0;
			// Checks year 1 to 9999 at the pattern's width, month 1 to 12 and day up to the
			// month's length, so "31/04/2024" fails because April gives 30.
			if (pattern.indexOf("yyyy") > -1) {
				max = 4;
			} else {
				max = 2;
			}

			if (!isInRange(yearText, max, 1, 9999)
					|| !isInRange(monthText, 2, 1, 12)
					|| !isInRange(dayText, 2, 1, maxDayOfMonth())) {
				return false;
			}

		}

		return true;
	}

	/**
	 * @see Widget#getKey()
	 */
	public final String getKey() {
		return fieldName;
	}

	/**
	 * @see Widget#getErrorTemplate()
	 */
	public final DataList getErrorTemplate() {
		// The message's #WIDGETLABEL marker is paired with the label, or the field name when there
		// is no label.
		DataList list = new DataList();
		list.addElement("Invalid Date Entered in #WIDGETLABEL.  ");
		Hashtable replaceValues = new Hashtable();
		String label = (key != null) ? key : fieldName;
		replaceValues.put("#WIDGETLABEL", label);
		replaceValues.put("#WIDGETNAME", fieldName);
		list.addElement(replaceValues);
		return list;
	}

	/**
	 * sync text fields with value buffer
	 */
	private void syncText() {

		// Runs only when value holds no blanks, padding each finished numeric buffer and
		// rebuilding value from them.
		if (!hasBlank(value)) {

			if (dayText != null)

				if (!hasBlank(dayText) && !isIncomplete(dayText))
					padAndValidate(dayText, 2, 0, maxDayOfMonth());

			if (monthText != null)
				if (!hasBlank(monthText) && !isIncomplete(monthText)) {

					if (pattern.indexOf("MMM") == -1)
						padAndValidate(monthText, 2, 0, 12);
				}

			if (yearText != null) {
				if (!hasBlank(yearText) && !isIncomplete(yearText)) {

					if (pattern.indexOf("yyyy") > -1)
						padAndValidate(yearText, 4, 0, 9999);
					else
						padAndValidate(yearText, 2, 0, 9999);
				}
			}

			value.delete(0, value.length());
			value.append(fillPattern(pattern));

		}

	}

	/**
	 * Replaces each token with its buffer, so "dd/MM/yyyy" with "05", "03" and "2024" gives
	 * "05/03/2024". Buffers reset to their letters reproduce the pattern itself. The pattern's
	 * fields must have non-null buffers.
	 */
	private String fillPattern(String format) {

		String out = format;

		if (format.indexOf("d") > -1)
			out = AppConfig.replaceToken(out, "dd", dayText.toString());

		if (format.indexOf("M") > -1) {
			if (format.indexOf("MMM") > -1) {
				out = AppConfig.replaceToken(out, "MMM", monthText.toString());
			} else {
				out = AppConfig.replaceToken(out, "MM", monthText.toString());
			}
		}

		if (format.indexOf("y") > -1) {
			if (format.indexOf("yyyy") > -1) {
				out = AppConfig.replaceToken(out, "yyyy", yearText.toString());
			} else {
				out = AppConfig.replaceToken(out, "yy", yearText.toString());
			}
		}

		return out;
	}

	/**
	 * Resets the sub date fields to their pattern letters.
	 */
	private void resetFields() {

		if ((pattern.indexOf("d") > -1))
			dayText = new StringBuffer("dd");

		if ((pattern.indexOf("M") > -1)) {
			if (pattern.indexOf("MMM") > -1) {
				monthText = new StringBuffer("MMM");
			} else {
				monthText = new StringBuffer("MM");
			}
		}

		if ((pattern.indexOf("y") > -1)) {
			if (pattern.indexOf("yyyy") > -1) {
				yearText = new StringBuffer("yyyy");
			} else {
				yearText = new StringBuffer("yy");
			}
		}
	}

	/**
	 * @see Widget#onDestroy()
	 */
	public final void onDestroy() {
		picker = null;
	}

	public final void setData(DataList data) {

		// Any open picker's date is kept before new data is read, and the picker is discarded.
		if (picker != null) {
			this.loadFromPicker();
			syncText();
			picker = null;
		}

		if (data != null)
			this.readData(data);
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Matches the 8 pixel left inset used for textX in paintContent.
		this.contentWidth = width - 8;
	}

}
