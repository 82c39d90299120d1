/*
 * Shows a page of image tiles with optional labels, lets the user move a selection by keys or
 * touch, and runs the selected item's command. readData loads the images, labels and per-item
 * parameter tables. setBounds or setData then calls refreshLayout, which sets rows, columns and
 * page count and builds the GridCell tiles through layoutCells. Paging scrolls one row at a time,
 * and selectedIndex counts from the first tile on screen, so the absolute item is
 * pageIndex*columns+selectedIndex. When no items arrive, a wrapped message is shown instead.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGrid extends BaseScreen
{
	/**
	 * Rows and columns per page, taken from the data or worked out from the image size when
	 * autoSize is set.
	 */
	private int rows;

	/**
	 * Text shown in place of the grid when the data has no items.
	 */
	private String message;

	/**
	 * Number of tiles on the current page, equal to cells.length.
	 */
	private int cellCount;

	private DataList gridData;

	/**
	 * Rows scrolled past; the paging moves change it together with pageIndex.
	 */
	private int rowOffset;

	private int columns;

	private GridCell[] cells;

	private int fontColor;

	/**
	 * Selected tile on the current page, not the absolute item index.
	 */
	public int selectedIndex;

	private String[] textLines;

	private Font font;

	private DataList itemList;

	private int listSize;

	private int itemCount;

	public String[] labels;

	private Image[] images;

	/**
	 * Parameter table for each item, copied by getState and passed to the item command.
	 */
	private Hashtable[] itemParams;

	private boolean autoSize;

	/**
	 * The aligned field's text before the selected label replaced it; restoreFieldLabel puts it
	 * back.
	 */
	private String savedLabel = "";

	public ScrollingText activeField;

	/**
	 * Number of scroll positions: one for each row beyond the first page, plus one.
	 */
	private int pageCount;

	private int pageIndex;

	public final void applyConfig(DataList config) {
		// -1 means no font was given, so the skin's menu font and color are used.
		if(config.getShort(3) != -1) {
			this.font = AppConfig.getFont(config.getShort(3));
			this.fontColor = config.getInt(4);
		} else {
			this.font = super.skin.menuFont();
			this.fontColor = super.skin.menuColor();
		}

		this.gridData = config.getList(5);
	}

	public final void readData(DataList data) {
		if(data != null) {
			this.itemList = data.getList(2);
			if(this.itemList == null || this.itemList.size() == 0) {
				this.itemList = null;
				this.message = data.getString(3);
			} else {
				// When the new list is shorter than the old one, the offset and selection are
				// pulled back first, using the previous layout.
				if(this.listSize > this.itemList.size()) {
					this.adjustOffset();
				}

				this.listSize = this.itemList.size();
				this.images = new Image[this.listSize];
				this.labels = new String[this.listSize];
				this.itemParams = new Hashtable[this.listSize];

				for(int i = 0; i < this.listSize; ++i) {
					DataList item = this.itemList.getList(i);
					this.labels[i] = item.getString(0);
					byte[] imageBytes = item.getBytes(2);
					// Each item carries encoded image bytes in field 2, which Image.createImage
					// decodes; bytes it cannot decode make it throw.
					this.images[i] = Image.createImage(imageBytes, 0, imageBytes.length);
					this.itemParams[i] = item.getTable(3);
				}

				this.itemCount = this.images.length;
				// Both sizes must be nonzero to apply; otherwise the earlier values stay.
				if(data.getInt(0) != 0 && data.getInt(1) != 0) {
					this.rows = data.getInt(0);
					this.columns = data.getInt(1);
				}

				// no explicit grid size: derive it from the image size later
				if(this.rows == 0 && this.columns == 0) {
					this.autoSize = true;
				}

			}
		}
	}

	private int[] computeGridSize() {
		int[] gridSize;
		(gridSize = new int[2])[0] = this.width / (this.images[0].getWidth() + 6);
		gridSize[1] = this.height / (this.images[0].getHeight() + this.font.getHeight() + 5 + 3);
		return gridSize;
	}

	private void adjustOffset() {
		// Acts only on the last of several pages, or on a single page. If the last page holds just
		// one tile in its bottom row, the view steps back one row and the selection moves down a
		// row, or to the last tile of the full page if it was on that lone tile. Otherwise a
		// selection on the last tile steps back one tile.
		int cellsPerPage = this.columns * this.rows;
		if(this.pageCount != 1 && this.pageIndex == this.pageCount - 1) {
			if(this.cellCount == cellsPerPage - (this.columns - 1)) {
				--this.pageIndex;
				--this.rowOffset;
				if(this.selectedIndex == this.cellCount - 1) {
					this.selectedIndex = cellsPerPage - 1;
					return;
				}

				this.selectedIndex += this.columns;
			} else if(this.selectedIndex == this.cellCount - 1) {
				--this.selectedIndex;
				return;
			}
		} else if(this.pageCount == 1 && this.selectedIndex == this.cellCount - 1) {
			--this.selectedIndex;
		}

	}

	private void layoutCells() {
		// firstImage is the absolute index of the top-left tile, that is, pageIndex rows of
		// columns each.
		int firstImage = 0;
		if(this.pageCount == 1) {
			this.cells = new GridCell[this.itemCount];
		} else if(this.pageIndex != this.pageCount - 1) {
			firstImage = this.pageIndex * this.columns;
			this.cells = new GridCell[this.rows * this.columns];
		} else {
			// last page: cells from the first shown image up to the last item
			int total = this.itemCount + this.columns * (this.rows - 1) * (this.pageCount - 1);
			this.cells = new GridCell[total - this.pageIndex * this.rows * this.columns];
			firstImage = this.pageIndex * this.columns;
		}

		this.cellCount = this.cells.length;
		// Each slot is width/columns wide and (height-10)/rows high. The image is centered
		// horizontally in its slot, and the image-plus-label block is centered vertically,
		// starting 5 pixels below the top.
		int cellWidth = this.width / this.columns;
		int cellHeight = (this.height - 10) / this.rows;
		int top = this.y + 5;
		int imageWidth = this.images[0].getWidth();
		int imageHeight = this.images[0].getHeight();
		if(this.labels == null) {
			top += (cellHeight - imageHeight) / 2;
		} else {
			top += (cellHeight - imageHeight - this.font.getHeight()) / 2;
		}

		int left = (cellWidth - imageWidth) / 2;

		for(byte row = 0; row < this.rows; ++row) {
			for(byte column = 0; column < this.columns; ++column) {
				int cellIndex;
				// Slots past the tile count stay empty, which leaves a partial last row.
				if((cellIndex = this.columns * row + column) < this.cells.length) {
					this.cells[cellIndex] = new GridCell(this, left + cellWidth * column, top + cellHeight * row, cellIndex + firstImage);
				}
			}
		}

	}

	public final void paintContent(Graphics graphics) {
		int gridFound = 0;
		// textLines is set only when there is a message, and then no tiles are drawn.
		if(this.textLines != null) {
			graphics.setFont(this.font);
			graphics.setColor(this.fontColor);
			int textHeight = this.font.getHeight() * this.textLines.length;
			int lineY = this.y + (this.height - textHeight) / 2;
			int lineX = this.x + 2;

			for(int i = 0; i < this.textLines.length; ++i) {
				graphics.drawString(this.textLines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
				lineY += this.font.getHeight();
			}

		} else {
			if(super.active) {
				this.drawSelection(graphics);
			}

			for(int i = 0; i < this.cells.length; ++i) {
				this.cells[i].draw(graphics);
			}

			// The arrows are turned on while more pages follow; the paging handlers reset them.
			if(this.pageCount > 1 && this.pageIndex != this.pageCount - 1) {
				super.showDownArrow = true;
				super.showRightArrow = true;
			}

			if(this.pageCount > 1) {
				// scroll bar along the right edge
				graphics.setColor(super.skin.highlightColor());
				graphics.drawLine(this.width - 2, this.y, this.width - 2, this.y + this.height);
				// The thumb covers one page-sized slice of the bar; for example, a height of 200
				// with 4 pages gives 50-pixel slices, so page 1 fills y+50 to y+100.
				int barTop = this.y + this.height / this.pageCount * this.pageIndex;
				int barBottom = this.y + this.height / this.pageCount * (this.pageIndex + 1);
				graphics.fillRect(this.width - 4, barTop, 4, barBottom - barTop);
			}

			super.paintArrows();
			// Searches the current screen for a text field whose text is LEFT, CENTER or RIGHT.
			// The first one found takes that text as its alignment and shows the selected item's
			// label, moved down by its own height when an ImageGrid comes earlier in the widget
			// list. Painting ends after that field.
			Screen screen = ScreenManager.currentScreen();

			for(int i = 0; i < screen.widgets.length; ++i) {
				if(screen.getWidget(i) instanceof ImageGrid) {
					gridFound = 1;
				}

				ScrollingText field;
				if(screen.getWidget(i) instanceof ScrollingText && ((field = (ScrollingText)screen.getWidget(i)).text.equals("LEFT") || field.text.equals("CENTER") || field.text.equals("RIGHT"))) {
					// show the selected item's label in the aligned text field
					this.activeField = field;
					this.savedLabel = this.activeField.text;
					this.activeField.alignment = this.activeField.text;
					int labelIndex = this.pageIndex * this.columns + this.selectedIndex;
					this.activeField.setText(this.labels[labelIndex]);
					int fieldY = this.activeField.getY();
					if(gridFound != 0) {
						fieldY += this.activeField.getHeight();
					}

					this.activeField.setBounds(this.activeField.x, fieldY, this.activeField.width, this.activeField.getHeight());
					this.activeField.paintContent(graphics);
					return;
				}
			}
		}

	}

	private void drawSelection(Graphics graphics) {
		graphics.setColor(super.skin.scrollbarColor());
		int imageIndex = this.pageIndex * this.columns + this.selectedIndex;
		int imageWidth = this.images[imageIndex].getWidth();
		graphics.drawRect(this.cells[this.selectedIndex].posX - 1, this.cells[this.selectedIndex].posY - 1, imageWidth + 2, this.images[this.selectedIndex].getHeight() + 2);
	}

	public final boolean handleKey(int key) {
		// With no items, only key 13 gets through, so it can repaint the screen that holds the
		// message.
		if(this.itemCount == 0 && key != 13) {
			return false;
		} else {
			// Every key first restores the field text that painting replaced.
			this.restoreFieldLabel();
			switch(key) {
			case Canvas.UP:
				// Without scrolling, UP moves up a row within the page. On the top row of a
				// scrolled view it scrolls back one row and keeps the same tile slot, which now
				// shows the item one row above.
				if(this.rowOffset == 0) {
					if(this.selectedIndex >= this.columns) {
						this.selectedIndex -= this.columns;
						this.render();
						return true;
					}
				} else if(this.selectedIndex < this.columns) {
					if(this.pageIndex > 0) {
						--this.pageIndex;
					}

					--this.rowOffset;
					this.layoutCells();
					if(this.pageIndex == 0) {
						super.showLeftArrow = false;
						super.showUpArrow = false;
					}

					this.render();
					return true;
				} else {
					this.selectedIndex -= this.columns;
					this.render();
					return true;
				}
				break;
			// Code 999 repaints and then behaves as LEFT.
			case 999:
				this.render();
				// falls through to the left-key handling
			case Canvas.LEFT:
				// LEFT on the first tile of a scrolled view scrolls back one row and selects the
				// end of the new top row.
				if(this.selectedIndex == 0 && this.rowOffset != 0) {
					if(this.pageIndex > 0) {
						--this.pageIndex;
					}

					--this.rowOffset;
					this.selectedIndex = this.columns - 1;
					this.layoutCells();
					if(this.pageIndex == 0) {
						super.showLeftArrow = false;
						super.showUpArrow = false;
					}

					this.render();
					return true;
				}

				// Otherwise the selection steps back one tile; on the first tile of an unscrolled
				// view nothing happens.
				if(this.selectedIndex % this.columns != 0 || this.selectedIndex != 0) {
					--this.selectedIndex;
					this.render();
					return true;
				}
				break;
			case Canvas.RIGHT:
				// RIGHT moves to the next tile unless the selection is on the last slot of a full
				// page or on the last tile present. In that case it scrolls forward one row when
				// another page follows and more items lie beyond, and moves the selection back to
				// the start of the last row.
				if((this.selectedIndex + 1) % this.columns == 0 && this.selectedIndex + 1 == this.rows * this.columns || this.cells.length <= this.selectedIndex + 1) {
					if(this.pageIndex != this.pageCount - 1 && this.selectedIndex + 1 == this.rows * this.columns && this.rowOffset + this.rows * this.columns < this.itemCount) {
						super.showDownArrow = false;
						super.showRightArrow = false;
						if(this.pageIndex + 1 < this.pageCount) {
							++this.pageIndex;
						}

						++this.rowOffset;
						this.selectedIndex -= this.columns - 1;
						this.layoutCells();
						if(this.pageIndex != 0) {
							super.showUpArrow = true;
							super.showLeftArrow = true;
						}

						this.render();
						return true;
					}
					break;
				}

				++this.selectedIndex;
				this.render();
				return true;
			case Canvas.DOWN:
				// On a single page, DOWN from the last row is not consumed, so focus can leave.
				if(this.isLastPage() && this.pageCount == 1) {
					return false;
				} else {
					if(this.selectedIndex < this.cells.length) {
						// From the bottom row, DOWN scrolls one row when another page exists and
						// keeps the same slot. On the last page it is not consumed when the item
						// below would be exactly one past the last item.
						if(this.selectedIndex + this.columns >= this.rows * this.columns) {
							if(this.pageIndex + 1 < this.pageCount) {
								++this.pageIndex;
								++this.rowOffset;
							} else if(this.selectedIndex + this.rowOffset * this.columns + this.columns == this.itemCount) {
								return false;
							}

							this.layoutCells();
							super.showDownArrow = false;
							super.showRightArrow = false;
							if(this.pageIndex != 0) {
								super.showUpArrow = true;
								super.showLeftArrow = true;
							}

							// A last page can have fewer tiles, so the selection is pulled back to
							// its last tile.
							while(this.selectedIndex >= this.cells.length) {
								--this.selectedIndex;
							}

							this.render();
							return true;
						}

						this.selectedIndex += this.columns;

						while(this.selectedIndex >= this.cells.length) {
							--this.selectedIndex;
						}

						this.render();
						return true;
					}
				}
				break;
			case Canvas.FIRE:
			case 13:
				if(this.itemList == null) {
					ScreenManager.currentScreen().paint();
					return true;
				}

				// The absolute item is selectedIndex plus rowOffset rows; for example, tile 5 with
				// 4 columns and one row scrolled is item 9.
				return AppConfig.runItemCommand(this.selectedIndex + this.rowOffset * this.columns, this.gridData, super.data, this.itemParams);
			default:
				return false;
			}

			return false;
		}
	}

	private void restoreFieldLabel() {
		if(this.activeField != null) {
			this.activeField.visibleText = null;
			this.activeField.text = this.savedLabel;
		}

	}

	/**
	 * True when the selection is in the last row that holds items, counting a partial row. For
	 * example, 10 items in 4 columns make 3 rows, so tiles 8 and up qualify.
	 */
	private boolean isLastPage() {
		int rowCount;
		if(this.itemCount % this.columns != 0) {
			rowCount = this.itemCount / this.columns + 1;
		} else {
			rowCount = this.itemCount / this.columns;
		}

		if(this.selectedIndex + 1 > this.columns * (rowCount - 1)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean handlePointerPressed(int pointerX, int pointerY) {
		// Selects the tile whose image box, padded by a pixel or so, contains the point, and
		// repaints. The press is never reported as consumed; activation happens in
		// handlePointerReleased.
		if(this.itemCount > 0) {
			int i;
			for(i = 0; i < this.cells.length; ++i) {
				int left = this.cells[i].posX - 1;
				int top = this.cells[i].posY - 1;
				int cellWidth = this.images[this.cells[i].imageIndex].getWidth();
				cellWidth += 3;
				int cellHeight = this.images[this.cells[i].imageIndex].getHeight() + 2;
				if(pointerX >= left && pointerX <= left + cellWidth && pointerY >= top && pointerY <= top + cellHeight) {
					this.selectedIndex = i;
					break;
				}
			}

			if(i < this.cells.length) {
				this.render();
			}

			return false;
		} else {
			return false;
		}
	}

	public final boolean handlePointerDragged(int pointerX, int pointerY) {
		int left = this.cells[this.selectedIndex].posX - 1;
		int top = this.cells[this.selectedIndex].posY - 1;
		int cellWidth = this.images[this.selectedIndex].getWidth() + 2;
		int cellHeight = this.images[this.selectedIndex].getHeight() + 2;
		// A drag that stays on the selected tile does nothing; leaving it runs the press hit-test
		// again.
		return pointerX >= left && pointerX <= left + cellWidth && pointerY >= top && pointerY <= top + cellHeight ? false : this.handlePointerPressed(pointerX, pointerY);
	}

	public final boolean handlePointerReleased(int pointerX, int pointerY) {
		int left = this.cells[this.selectedIndex].posX - 1;
		int top = this.cells[this.selectedIndex].posY - 1;
		int cellWidth = this.images[this.selectedIndex].getWidth();
		cellWidth += 3;
		int cellHeight = this.images[this.selectedIndex].getHeight() + 2;
		// A release on the selected tile's box activates it as FIRE.
		return pointerX >= left && pointerX <= left + cellWidth && pointerY >= top && pointerY <= top + cellHeight ? this.handleKey(Canvas.FIRE) : false;
	}

	public final Hashtable getState() {
		Hashtable state = new Hashtable();
		if(this.itemParams != null) {
			// Copies the selected item's parameters using its absolute index; the table stays
			// empty before data is loaded.
			AppConfig.copyMap(this.itemParams[this.selectedIndex + this.rowOffset * this.columns], state);
		}

		return state;
	}

	public final void onResume() {
		this.cells = null;
		this.images = null;
		this.labels = null;
		this.itemParams = null;
	}

	public final void onDestroy() {
		this.resetFlags();
		this.cells = null;
		this.images = null;
		this.labels = null;
		this.itemParams = null;
		// Empties the configuration list itself as well as dropping this widget's reference to it.
		if(this.gridData != null) {
			this.gridData.removeAllElements();
		}

		this.gridData = null;
	}

	public final void drawFocusFrame() {
		if(this.pageCount > 1 && this.pageIndex != this.pageCount - 1) {
			super.showDownArrow = true;
			super.showRightArrow = true;
		}

		if(this.pageIndex != 0) {
			super.showLeftArrow = true;
			super.showUpArrow = true;
		}

		super.drawFocusFrame();
	}

	public final void setFocus(boolean active) {
		super.active = active;
		if(super.active) {
			if(this.itemList != null) {
				// Draws the selection box directly on the display's graphics before the focus
				// frame.
				this.drawSelection(GameDisplay.getInstance().graphics);
			}

			this.drawFocusFrame();
		} else {
			this.clearFocusFrame();
		}

	}

	public final void clearFocusFrame() {
		super.clearFocusFrame();
		this.onDetach();
		this.render();
	}

	public final void setBounds(int left, int top, int areaWidth, int areaHeight) {
		super.setBounds(left, top, areaWidth, areaHeight);
		this.refreshLayout();
	}

	private void refreshLayout() {
		this.restoreFieldLabel();
		if(this.message != null) {
			this.textLines = AppConfig.wrapText(this.message, this.width - 4, this.font);
		} else {
			int currentImage = 0;
			if(this.cells != null) {
				// Remembers the absolute image under the selection so it can be shown again after
				// rows and columns change.
				currentImage = this.cells[this.selectedIndex].imageIndex;
			}

			int[] gridSize;
			// autoSize keeps the computed size only when both values are nonzero.
			if(this.autoSize && (gridSize = this.computeGridSize())[0] != 0 && gridSize[1] != 0) {
				this.columns = gridSize[0];
				this.rows = gridSize[1];
			}

			if(this.itemCount <= this.rows * this.columns) {
				this.pageCount = 1;
			} else {
				// Scroll positions are the total rows minus the rows per page, plus one; for
				// example, 14 items in 4 columns (4 rows) with 3 rows per page give 4 - 3 + 1 = 2.
				int extraRow = this.itemCount % this.columns == 0?0:1;
				this.pageCount = this.itemCount / this.columns + extraRow - this.rows + 1;
			}

			// keep the previously selected image on screen
			if(this.cells != null) {
				int lastIndex = this.columns * this.rows - 1;

				// Picks the first scroll position whose last visible item covers the remembered
				// image, then sets the selection relative to it. For example, with 4 columns and 3
				// rows, image 13 is past 11 on page 0 and within 15 on page 1, which gives
				// selection 9.
				for(int page = 0; page < this.pageCount; ++page) {
					if(currentImage <= lastIndex) {
						this.pageIndex = page;
						this.selectedIndex = currentImage - page * this.columns;
						this.rowOffset = page;
						break;
					}

					lastIndex += this.columns;
				}
			}

			this.layoutCells();
		}
	}

	public final void setData(DataList data) {
		super.setData(data);
		this.refreshLayout();
	}

	/**
	 * These static accessors let GridCell read the grid's images, font, color and width.
	 */
	public static Image[] getImages(ImageGrid grid) {
		return grid.images;
	}

	public static Font getFont(ImageGrid grid) {
		return grid.font;
	}

	public static int getFontColor(ImageGrid grid) {
		return grid.fontColor;
	}

	public static int getAreaWidth(ImageGrid grid) {
		return grid.width;
	}
}
