/*
 * Shows a list of options, each with a check or radio icon beside its wrapped label, under an
 * optional caption, and supports single-choice or multi-choice selection by keys or touch.
 * Configuration and data set the mode, caption and options. setBounds then builds the item texts,
 * ids, wrapped rows and row height, which computeHeight and paintContent depend on. paintContent
 * works out how many rows fit and sets endIndex, which pointer hit-testing reuses. getState
 * reports the checked items as comma-joined names and ids under the configured field name.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckList extends TextPanel
{
	/**
	 * 0 means single choice, with one row checked at a time and radio icons; any other value lets
	 * several rows be checked.
	 */
	private int selectMode;

	public DataList options;

	private int endIndex;

	/**
	 * Created once from the data's initial flags and kept across later readData calls, so the
	 * user's choices survive a data refresh.
	 */
	private boolean[] checked;

	private String[] items;

	private int highlightColor;

	private String[] valueIds;

	private String fieldName;

	/**
	 * Rows that fit below the caption; recomputed on each paint and used by DOWN to decide when to
	 * scroll.
	 */
	private int visibleCount;

	/**
	 * Index of the first painted row; key navigation keeps selectedIndex between firstIndex and
	 * firstIndex+visibleCount-1.
	 */
	private int firstIndex;

	/**
	 * True while the selection is on row 0, so that UP is handed back to the container instead of
	 * being consumed.
	 */
	private boolean atTop;

	private int selectedIndex;

	private int descriptionHeight;

	private int rowHeight;

	/**
	 * Wrapped lines for each row, keyed by the row index as a string and filled in setBounds.
	 */
	private Hashtable rowTexts;

	public CheckList(Widget owner, Font textFont, int textColor, Font footerFont, int footerColor) {
		super(owner, textFont, textColor, footerFont, footerColor);
		this.rowTexts = new Hashtable();
		this.atTop = true;
		this.descriptionHeight = 0;
	}

	public final void applyConfig(DataList config) {
		// -1 means no color was given, so the skin's highlight color is used.
		if(config.getInt(6) != -1) {
			this.highlightColor = config.getInt(6);
		} else {
			this.highlightColor = super.skin.highlightColor();
		}

		this.selectMode = config.getInt(3);
		this.fieldName = config.getString(4);
		if(!AppConfig.isNullOrEmpty(config.getString(5))) {
			super.key = config.getString(5);
		}

	}

	public final void readData(DataList data) {
		if(data != null) {
			if(!AppConfig.isNullOrEmpty(data.getString(0))) {
				super.key = data.getString(0);
			}

			if(data.getInt(1) != -1) {
				this.selectMode = data.getInt(1);
			}

			this.options = data.getList(2);
			if(this.options == null) {
				return;
			}

			int size = this.options.size();
			// Only the first load sets the flags, taking field 1 of each option, where 1 means
			// checked.
			if(this.checked == null) {
				this.checked = new boolean[size];

				for(int i = 0; i < size; ++i) {
					if(this.options.getList(i).getShort(1) == 1) {
						this.checked[i] = true;
					} else {
						this.checked[i] = false;
					}
				}
			}

		}
	}

	/**
	 * Every row gets the height of the tallest one: the largest wrapped line count times the
	 * footer font height, plus 4 pixels of padding. For example, rows of 1, 3 and 2 lines with a
	 * 12-pixel font give 3*12+4 = 40.
	 */
	private int computeRowHeight() {
		int maxLines = 0;

		for(int i = 0; i < this.rowTexts.size(); ++i) {
			int lineCount;
			if(maxLines < (lineCount = ((String[])this.rowTexts.get(String.valueOf(i))).length)) {
				maxLines = lineCount;
			}
		}

		return maxLines * super.footerFont.getHeight() + 4;
	}

	public final void paintContent(Graphics graphics) {
		int available;
		// Space from this widget's top to the bottom of its parent, which limits how many rows can
		// be drawn.
		available = super.parent.getHeight() - (this.y - super.parent.getY());
		int left = this.x + 8;
		if(this.firstIndex == 0 && super.lines != null) {
			this.descriptionHeight = super.lines.length * (super.textFont.getHeight() + 3);
		}

		int top = this.y + 4;
		int clipWidth;
		int highlightWidth = (clipWidth = this.width - 4) - 8;
		super.setClipRegion(this.x, this.y, clipWidth, super.height);
		super.skin.paintBackground(graphics);
		if(this.rowHeight != 0) {
			// Example: 200 pixels available, a 40-pixel caption and 40-pixel rows give
			// (200-40-4)/40 = 3 rows.
			this.visibleCount = (available - this.descriptionHeight - 4) / this.rowHeight;
		}

		if(this.firstIndex == 0) {
			graphics.setColor(super.textColor);
			graphics.setFont(super.textFont);
			if(super.lines != null) {
				for(int i = 0; i < super.lines.length; ++i) {
					graphics.drawString(super.lines[i], left, top, Graphics.TOP | Graphics.LEFT);
					top += super.textFont.getHeight() + 3;
				}

				if(this.items == null) {
					return;
				}
			} else if(super.key != null) {
				graphics.drawString(super.key, left, top, Graphics.TOP | Graphics.LEFT);
				top += super.textFont.getHeight() + 3;
				if(this.items == null) {
					return;
				}
			}
		} else {
			// scrolled: the description is hidden, so count the rows that fit
			++this.visibleCount;
			int rowsHeight = 0;
			int rowCount = 0;
			int space = available - (top - this.y);

			// Counts whole rows that fit in the remaining space; for example, a space of 156 with
			// 40-pixel rows gives 3, because a fourth row would need 160.
			while(rowsHeight + this.rowHeight <= space) {
				rowsHeight += this.rowHeight;
				++rowCount;
			}

			this.visibleCount = rowCount;
		}

		// endIndex is exclusive and clamped to the item count; a single item always gives 1, so it
		// is drawn even when no full row fits.
		this.endIndex = this.firstIndex + this.visibleCount;
		if(this.endIndex > this.items.length) {
			this.endIndex = this.items.length;
		}

		if(this.items.length == 1) {
			this.endIndex = 1;
		}

		if(super.lines != null) {
			left += 4;
		}

		for(int row = this.firstIndex; row < this.endIndex; ++row) {
			graphics.setFont(super.footerFont);
			graphics.setColor(super.footerColor);
			Image icon = this.pickIcon(row);
			top += 2;
			String[] rowLines = (String[])this.rowTexts.get(String.valueOf(row));
			// The highlight box is drawn only on the selected row, and only while the widget has
			// focus.
			if(row == this.selectedIndex && super.active) {
				int boxWidth = highlightWidth;
				if(super.lines != null) {
					boxWidth = highlightWidth - 4;
				}

				graphics.setColor(this.highlightColor);
				graphics.fillRect(left - 2, top - 2, boxWidth, this.rowHeight - 2);
				graphics.setColor(super.skin.scrollbarColor());
				graphics.drawRect(left - 2, top - 2, boxWidth, this.rowHeight - 2);
			}

			graphics.drawImage(icon, left, top, Graphics.TOP | Graphics.LEFT);
			int textX = left + 15;
			graphics.setFont(super.footerFont);
			graphics.setColor(super.footerColor);
			// If the row's text clip cannot be set, painting stops here and the later rows are not
			// drawn.
			if(!this.setClipRegion(textX, top, clipWidth - textX - 2, this.rowHeight)) {
				return;
			}

			int lineY = top;

			for(int i = 0; i < rowLines.length; ++i) {
				graphics.drawString(rowLines[i], textX + 4, lineY, Graphics.TOP | Graphics.LEFT);
				lineY += super.footerFont.getHeight();
			}

			// Restores the widget-wide clip after each row's narrower text clip.
			super.setClipRegion(this.x, this.y, clipWidth, super.height);
			top += this.rowHeight - 2;
		}
	}

	private Image pickIcon(int index) {
		Image icon;
		// In single-choice mode with nothing checked, painting row 0 also marks it checked, so
		// getState reports it even if the user never chose it. Multi-choice rows use the skin's
		// scroll-up image when checked and its scroll-down image when unchecked.
		if(this.selectMode == 0) {
			// single choice: the first option is checked when none is
			if(this.allUnchecked() && index == 0) {
				icon = super.skin.checkImage();
				this.checked[index] = true;
			} else if(this.checked[index]) {
				icon = super.skin.checkImage();
			} else {
				icon = super.skin.radioImage();
			}
		} else if(this.checked[index]) {
			icon = super.skin.scrollUpImage();
		} else {
			icon = super.skin.scrollDownImage();
		}

		return icon;
	}

	private boolean allUnchecked() {
		for(int i = 0; i < this.checked.length; ++i) {
			if(this.checked[i]) {
				return false;
			}
		}

		return true;
	}

	public final boolean handleKey(int key) {
		if(this.items == null) {
			return false;
		} else {
			switch(key) {
			case Canvas.UP:
				// At the top, UP is not consumed, so focus can move to the previous widget.
				if(this.atTop) {
					return false;
				}

				// Moves the selection up within the visible window, or scrolls the window up one
				// row when the selection is on its first row.
				if(this.selectedIndex != this.firstIndex) {
					--this.selectedIndex;
				} else if(this.firstIndex != 0) {
					--this.selectedIndex;
					--this.firstIndex;
				}

				this.onDetach();
				this.render();
				this.atTop = false;
				if(this.selectedIndex == 0) {
					this.atTop = true;
				}

				return true;
			case Canvas.DOWN:
				// On the last item, DOWN is not consumed.
				if(this.selectedIndex == this.items.length - 1) {
					return false;
				}

				// Moves the selection down within the window, or scrolls the window down one row
				// when the selection is on its last visible row and more items follow. If the
				// window already reaches the end, the key is consumed without any change.
				if(this.selectedIndex != this.firstIndex + this.visibleCount - 1) {
					++this.selectedIndex;
				} else if(this.firstIndex + this.visibleCount < this.items.length) {
					++this.selectedIndex;
					++this.firstIndex;
				} else if(this.firstIndex + this.visibleCount == this.items.length) {
					return true;
				}

				this.onDetach();
				this.render();
				this.atTop = false;
				return true;
			case Canvas.FIRE:
				// Single choice clears every flag first, so the toggle below leaves only the
				// selected row checked.
				if(this.selectMode == 0) {
					for(int i = 0; i < this.checked.length; ++i) {
						this.checked[i] = false;
					}
				}

				if(this.checked[this.selectedIndex]) {
					this.checked[this.selectedIndex] = false;
				} else {
					this.checked[this.selectedIndex] = true;
				}

				this.render();
				return true;
			default:
				return false;
			}
		}
	}

	public final boolean handlePointerPressed(int pointerX, int pointerY) {
		int left = this.x + 2;
		int top;
		int bottom = (top = this.y + 4) + this.descriptionHeight;
		int right = this.width - 4;
		// While the list is unscrolled, a tap on the caption area is not consumed, and the rows
		// start below the caption.
		if(this.firstIndex == 0 && this.descriptionHeight != 0) {
			if(pointerX >= left && pointerX <= right - 1 && pointerY >= top && pointerY <= bottom) {
				return false;
			}

			top += this.descriptionHeight;
		}

		if(this.options.size() > 0) {
			this.atTop = false;

			// Hit-tests only the rows painted last time (firstIndex up to endIndex), each
			// rowHeight tall, and a tap toggles the row exactly as FIRE does.
			for(int row = this.firstIndex; row < this.endIndex; ++row) {
				int rowBottom = top + this.rowHeight;
				if(pointerX >= left && pointerX <= right - 1 && pointerY >= top && pointerY <= rowBottom) {
					this.selectedIndex = row;
					this.setFocus(true);
					if(this.selectMode == 0) {
						for(int i = 0; i < this.checked.length; ++i) {
							this.checked[i] = false;
						}
					}

					if(this.checked[this.selectedIndex]) {
						this.checked[this.selectedIndex] = false;
					} else {
						this.checked[this.selectedIndex] = true;
					}
					break;
				}

				top += this.rowHeight;
			}

			// A tap outside every row is still consumed and causes a repaint.
			if(this.selectedIndex == 0) {
				this.atTop = true;
			}

			this.render();
			return true;
		} else {
			return true;
		}
	}

	public final boolean handlePointerReleased(int pointerX, int pointerY) {
		return false;
	}

	public final boolean handlePointerDragged(int pointerX, int pointerY) {
		return false;
	}

	public final void onResume() {
		this.items = null;
	}

	public final void onDestroy() {
		this.items = null;
		this.onDetach();
	}

	/**
	 * Height is the caption lines (each the font height plus 3), plus one rowHeight per item, plus
	 * 4 pixels of padding. For example, 2 caption lines in a 12-pixel font and 3 rows of 40 give
	 * 2*15+120+4 = 154. It relies on items and rowHeight set by setBounds; with no items, only the
	 * last caption height is kept.
	 */
	public final void computeHeight(int maxWidth) {
		if(this.items != null) {
			if(super.key != null) {
				// A caption wider than maxWidth is wrapped by measureHeight into lines; otherwise
				// it stays as one line.
				if(super.textFont.stringWidth(super.key) > maxWidth) {
					super.measureHeight(super.key, maxWidth);
				} else {
					super.lines = new String[1];
					super.lines[0] = super.key;
				}

				this.descriptionHeight = super.lines.length * (super.textFont.getHeight() + 3);
				super.height = this.descriptionHeight + this.items.length * this.rowHeight;
			} else {
				super.height = this.items.length * this.rowHeight;
			}
		} else {
			super.height = this.descriptionHeight;
		}

		super.height += 4;
	}

	public final void clearFocusFrame() {
		super.clearFocusFrame();
	}

	public final void drawFocusFrame() {
		this.render();
	}

	/**
	 * Rebuilds the items, ids and wrapped rows from options on every call, so readData must have
	 * loaded options first. The height passed to the parent is the stored height, not areaHeight.
	 */
	public final void setBounds(int left, int top, int areaWidth, int areaHeight) {
		int size = this.options.size();
		this.items = new String[size];
		this.valueIds = new String[size];
		// room left for the text beside the check icon
		int textWidth = areaWidth - (left + 8 + 15 + 4 + 4);
		if(super.key != null) {
			textWidth -= 4;
		}

		for(int i = 0; i < this.options.size(); ++i) {
			DataList option = this.options.getList(i);
			this.items[i] = option.getString(0);
			this.valueIds[i] = option.getString(2);
			String[] wrapped = AppConfig.wrapText(this.items[i], textWidth, super.footerFont);
			this.rowTexts.put(String.valueOf(i), wrapped);
		}

		this.rowHeight = this.computeRowHeight();
		super.setBounds(left, top, areaWidth, super.height);
	}

	/**
	 * Example: with options A (id 7) and C (id 9) checked and field name "acct", the table holds
	 * acct="A,C" and acct_ID="7,9". With nothing checked both values are empty strings, and before
	 * setBounds the table is empty.
	 */
	public final Hashtable getState() {
		Hashtable state = new Hashtable();
		StringBuffer names = new StringBuffer();
		StringBuffer ids = new StringBuffer();
		if(this.items != null) {
			for(int i = 0; i < this.items.length; ++i) {
				if(this.checked[i]) {
					names.append(this.items[i]).append(",");
					ids.append(this.valueIds[i]).append(",");
				}
			}

			// Drops the trailing comma added after the last checked entry.
			if(names.length() > 0) {
				names.deleteCharAt(names.length() - 1);
			}

			if(ids.length() > 0) {
				ids.deleteCharAt(ids.length() - 1);
			}

			state.put(this.fieldName, names.toString());
			state.put(this.fieldName + "_ID", ids.toString());
		}

		return state;
	}
}
