/*
 * Shows a grid of selectable cells as two MIDP TiledLayers in a LayerManager. gameMap draws each
 * cell from a tile sheet built out of the configured sprites, and selectionMap, painted above it,
 * marks the cursor. applyConfig must run first for style and tile size, then readData loads
 * labels, cell codes and four optional border sprites, then setBounds lays everything out through
 * buildGrid. Keys and pointer events move the cursor, scroll the view window and flip a cell's
 * 0x40 selected flag in gridCodes, while storedTiles keeps the selected labels that getState
 * returns. Cells labelled "Grp..." share one animated tile, so they highlight and toggle together.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMapScreen extends BaseScreen {

    /**
     * Key under which getState returns the selected labels.
     */
    private String primaryExpr;
    private String statusText;
    private Font statusFont;
    private int statusFontColour;
    private int statusBackColour;
    private DataList sprites;
    /**
     * Per sprite, the short from its slot 3; toggleTileState only selects a cell whose code maps
     * to a sprite with value 1.
     */
    private short[] tileStates;
    /**
     * Per sprite, the TiledLayer tile index shown for cell code i + 1; forced to 0, the empty
     * tile, when the sprite has neither image nor colour.
     */
    private short[] tileIndexes;
    /**
     * One row of tiles with sprite i drawn at x = tileWidth * i, so TiledLayer tile i + 1 is
     * sprite i.
     */
    private Image tileSheet;
    private int tileHeight;
    private int tileWidth;
    private Sprite leftSprite;
    private Sprite rightSprite;
    private Sprite topSprite;
    private Sprite bottomSprite;
    /**
     * gameMap holds the cell tiles; selectionMap is the same grid whose only tile, index 1, is the
     * highlight, and 0 means unmarked.
     */
    private TiledLayer gameMap;
    private TiledLayer selectionMap;
    private LayerManager layerManager;
    private String[][] tileLabels;
    /**
     * The low six bits hold the cell code and bit 0x40 the selected flag; the cursor never lands
     * on code-2 cells. It is non-null once the first layout has run, after which readData ignores
     * new data and rebuilds reuse these codes.
     */
    private short[][] gridCodes;
    /**
     * Slot 1 of the data; a value above 0 replaces the supplied grid with buildDefaultLayout.
     */
    private int multiStatus = -1;
    private int borderColour;
    private int columns;
    private int rows;
    /**
     * Screen position where the layers are painted, at x + 3 and y + 2 of the bounds.
     */
    private int screenY = 0;
    private int screenX = 0;
    /**
     * Cursor cell; -1 until buildGrid picks a starting cell.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;
    public int statusHeight;
    /**
     * Pixel size of the map plus border sprites, padding and status bar, used to clamp scrolling.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * View window in layer coordinates, passed to LayerManager.setViewWindow.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Rows and columns lying fully inside the view; the cursor moves only within this range.
     */
    private int firstColumn = -1;
    private int firstRow = -1;
    private int lastColumn = -1;
    private int lastRow = -1;
    /**
     * Layer position of the map's top-left corner, past the left and top sprites and any centring
     * space.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Labels of selected cells, each stored as both key and value so the table acts as a set.
     */
    private Hashtable storedTiles = new Hashtable();
    /**
     * Maps a group name to a DataList of "row:column" strings for its cells.
     */
    private Hashtable groupCells = new Hashtable();
    public int padding;
    public byte[] highlightImage = null;
    public DataList mapContent;
    /**
     * Configured tile width; -1 makes setBounds derive the tile size from the bounds.
     */
    private int baseWidth;
    /**
     * Set when a press lands on a selectable cell, so the matching release toggles it.
     */
    private boolean tilePressed = false;

    public TileMapScreen() {
        layerManager = new LayerManager();
    }

    /**
     * Utility method to apply font and color to the graphics context.
     */
    private static void applyFont(Graphics g, Font font, int color) {
        g.setFont(font);
        g.setColor(color);
    }

    /**
     * Assigns startup values to variables.
     */
    public final void applyConfig(DataList data) {
        // Slots read: 3 is the state key, 4 the border colour, 5 a font code with 6 and 7 its
        // colours, 8 the sprite list, 9 the highlight image, and 10 and 11 the tile size. A -1 in
        // slot 4 or 5 falls back to the skin.
        primaryExpr = data.getString(3);
        borderColour = data.getInt(4);

        if (borderColour == -1) {
            borderColour = skin.scrollbarColor();
        }

        if (data.getShort(5) != -1) {
            statusFont = AppConfig.getFont(data.getShort(5));
            statusFontColour = data.getInt(6);
            statusBackColour = data.getInt(7);
        } else {
            statusFont = skin.menuFont();
            statusFontColour = skin.menuColor();
            statusBackColour = skin.fieldBackColor();
        }

        // Leaves two pixels of room for the status text; a 14-pixel font gives a 16-pixel bar.
        statusHeight = statusFont.getHeight() + 2;
        tileWidth = data.getInt(10);
        tileHeight = data.getInt(11);
        baseWidth = tileWidth;
        sprites = data.getList(8);

        // Without slot 9, buildGrid draws the highlight tile from the skin's highlight colour.
        if (data.elementAt(9) != null) {
            highlightImage = data.getBytes(9);
        }
    }

    public final void readData(DataList data) {
        // Only the first data list is taken; once gridCodes exists, the grid and its selections
        // are kept.
        if (gridCodes != null) {
            return;
        }
        if (data == null) {
            return;
        }

        contentWidth = 0;
        // The status bar sits above the map, so its height starts the content height.
        contentHeight = statusHeight;

        // Slots 2 to 5 hold optional left, right, top and bottom sprite images. Slot 0 holds the
        // column count and slot 6 the rows; each row is a list whose element 0 lists its cells as
        // label then code.
        leftSprite = createSprite(data, 2);
        rightSprite = createSprite(data, 3);
        topSprite = createSprite(data, 4);
        bottomSprite = createSprite(data, 5);
        mapContent = data.getList(6);
        multiStatus = data.getShort(1);
        columns = data.getInt(0);

        if (multiStatus > 0) {
            DataList dataList = buildDefaultLayout();
            columns = dataList.getInt(0);
            mapContent = dataList.getList(1);
        }

        // The row count comes from the list length and the column count from the data, so every
        // row must have at least that many cells.
        rows = mapContent.size();
        tileLabels = new String[rows][columns];
    }

    /**
     * Builds the tile layout for the map.
     */
    private void buildGrid() { Image image;

        // Needs applyConfig and readData to have run first, since they supply the sprites, sizes
        // and mapContent. For example, 5 sprites of 12 by 10 pixels give a 60 by 10 strip.
        tileSheet = Image.createImage(tileWidth * sprites.size(), tileHeight);

        Graphics tileGraphics = tileSheet.getGraphics();
        tileStates = new short[sprites.size()];
        tileIndexes = new short[sprites.size()];

        for (int i = 0; i < sprites.size(); i++) {
            DataList dataList = sprites.getList(i);

            tileStates[i] = dataList.getShort(3);
            tileIndexes[i] = dataList.getShort(0);

            byte[] bytes;
            // A sprite image wins over its colour; with neither, cells with that code show the
            // empty tile 0.
            if (dataList.elementAt(2) != null) {
                image = Image.createImage(bytes = dataList.getBytes(2), 0, bytes.length);
                tileGraphics.drawImage(image, tileWidth * i, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                int color;
                if ((color = dataList.getInt(1)) == -1) {
                    tileIndexes[i] = 0;
                } else {
                    tileGraphics.setColor(color);
                    // The fill is one pixel short in each direction, so the outline drawn next
                    // fits inside the tile; sprites with tile index 2 get no outline.
                    tileGraphics.fillRect(tileWidth * i, 0, tileWidth - 1, tileHeight - 1);

                    if (tileIndexes[i] != 2) {
                        tileGraphics.setColor(borderColour);
                        tileGraphics.drawRect(tileWidth * i, 0, tileWidth - 1, tileHeight - 1);
                    }
                }
            }
        }

        if (leftSprite != null) {
            contentWidth += leftSprite.getWidth() + this.padding;
            offsetX = leftSprite.getWidth() + this.padding;
        }

        if (topSprite != null) {
            // The top sprite shares the band of the status bar, so only the taller of the two
            // counts. For example, with status 16, top sprite 20 and padding 4, contentHeight goes
            // from 16 to 24.
            if (statusHeight < topSprite.getHeight()) {
                contentHeight -= statusHeight;
                contentHeight += topSprite.getHeight() + this.padding;
            }
            offsetY = topSprite.getHeight() + this.padding;
        } else {
            offsetY = this.padding;
        }

        if (rightSprite != null) {
            contentWidth += rightSprite.getWidth() + this.padding;
        }

        if (bottomSprite != null) {
            contentHeight += bottomSprite.getHeight() + this.padding;
        }

        // A new TiledLayer starts with every cell at 0, empty, until the loop below fills them.
        gameMap = new TiledLayer(columns, rows, tileSheet, tileWidth, tileHeight);

        if (highlightImage != null) {
            image = Image.createImage(highlightImage, 0, highlightImage.length);
        } else {
            Graphics highlightGraphics;
            (highlightGraphics = (image = Image.createImage(tileWidth, tileHeight)).getGraphics()).setColor(skin.highlightColor());
            highlightGraphics.fillRect(0, 0, tileWidth - 1, tileHeight - 1);
            highlightGraphics.setColor(borderColour);
            highlightGraphics.drawRect(0, 0, tileWidth - 1, tileHeight - 1);
        }

        // Same grid size as gameMap; its cells stay 0 until showSelection sets the cursor cell to
        // 1.
        selectionMap = new TiledLayer(columns, rows, image, tileWidth, tileHeight);
        contentHeight += gameMap.getHeight();
        contentWidth += gameMap.getWidth();

        Hashtable hashtable = new Hashtable();
        short[][] array = new short[rows][columns];
        String str;

        for (int l = 0; l < rows; ++l) {
            for (int j = 0; j < columns; ++j) {
                DataList cell = mapContent.getList(l).getList(0).getList(j);

                // On the first layout, codes and labels come from the data; on later relayouts the
                // stored codes keep the user's selections.
                if (gridCodes == null) {
                    array[l][j] = cell.getShort(1);
                    tileLabels[l][j] = cell.getString(0);
                } else {
                    array[l][j] = gridCodes[l][j];
                }

                // Selected cells show tileIndexes[0] and their labels go into storedTiles; on the
                // first layout the cursor starts at the last selected cell in row-major order. For
                // example, 0x43 is code 3 with the flag set.
                if ((array[l][j] & 0x40) == 64) {
                    gameMap.setCell(j, l, tileIndexes[0]);
                    storedTiles.put(tileLabels[l][j], tileLabels[l][j]);

                    if (gridCodes == null) {
                        selectedRow = l;
                        selectedColumn = j;
                    }
                } else {
                    // An unselected code c shows tileIndexes[c - 1], so codes must run from 1 to
                    // the sprite count. The first code-4 cell takes the cursor when none is chosen
                    // yet.
                    gameMap.setCell(j, l, tileIndexes[array[l][j] - 1]);

                    if (selectedColumn == -1 && array[l][j] == 4) {
                        selectedColumn = j;
                        selectedRow = l;
                    }
                }

                // All cells of one group point at a single animated tile with a negative index,
                // created once per group. It starts at tile 1 if that first cell is selected, else
                // at its code, and changing that tile repaints the whole group.
                if ((str = extractGroupName(cell.getString(0))) != null) {
                    int animatedTile;

                    if (!hashtable.containsKey(str)) {
                        animatedTile = gameMap.createAnimatedTile(array[l][j] & 0x3F);
                        hashtable.put(str, new Integer(animatedTile));

                        if ((array[l][j] & 0x40) == 64) {
                            gameMap.setAnimatedTile(animatedTile, 1);
                        } else {
                            gameMap.setAnimatedTile(animatedTile, array[l][j]);
                        }
                    } else {
                        animatedTile = ((Integer) hashtable.get(str)).intValue();
                    }

                    gameMap.setCell(j, l, animatedTile);
                    addEntries(str, l, j);
                }
            }
        }


        // Only the first layout stores the codes; relayouts already read from them.
        if (this.gridCodes == null) {
            gridCodes = new short[rows][columns];

            gridCodes = array;
        }

        // With no selected or code-4 cell, the cursor starts at the top-left cell.
        if (selectedColumn == -1) {
            selectedColumn = selectedRow = 0;
        }

        // Centre the map in the space left over
        int centreX = 0;
        int centreY = 0;
        // Spare room beyond the content is split evenly on both sides. For example, width 240 with
        // x 0 gives screenX 3, and with content 200 centreX becomes 18. Negative spare leaves the
        // map at its offset, and scrolling takes over.
        int spareWidth = width - screenX - this.contentWidth;
        int spareHeight = height - (screenY - this.y) - this.contentHeight;

        if (spareWidth > 0) {
            centreX = spareWidth / 2;
        }

        if (spareHeight > 0) {
            centreY = spareHeight / 2;
        }

        this.offsetX += centreX;
        offsetY += centreY;

        // LayerManager draws the first appended layer on top, so the highlight layer covers the
        // tiles.
        this.layerManager.append(selectionMap);
        layerManager.append(gameMap);

        if (topSprite != null) {
            // Centres the top sprite over the map: offsetX 30, a sprite 100 wide and a map 160
            // wide give x = 30 + 30 = 60.
            this.topSprite.setPosition(this.offsetX - (this.topSprite.getWidth() - gameMap.getWidth()) / 2, centreY);
            layerManager.append(topSprite);
        }

        if (leftSprite != null) {
            this.leftSprite.setPosition(centreX, this.offsetY - (this.leftSprite.getHeight() - gameMap.getHeight()) / 2);
            layerManager.append(leftSprite);
        }

        gameMap.setPosition(offsetX, offsetY);
        selectionMap.setPosition(offsetX, this.offsetY);

        // The right and bottom sprites sit one padding beyond the map's far edges, centred along
        // the map's other axis.
        if (rightSprite != null) {
            this.rightSprite.setPosition(this.offsetX + gameMap.getWidth() + this.padding, this.offsetY - (this.rightSprite.getHeight() - gameMap.getHeight()) / 2);
            layerManager.append(rightSprite);
        }

        if (bottomSprite != null) {
            this.bottomSprite.setPosition(this.offsetX + (gameMap.getWidth() - this.bottomSprite.getWidth()) / 2, this.offsetY + gameMap.getHeight() + this.padding);
            layerManager.append(bottomSprite);
        }

        // The view fills what is left of the bounds after the screenX and screenY margins.
        this.viewWidth = width - this.screenX;
        this.viewHeight = height - (this.screenY - this.y);
        viewX = this.offsetX + this.selectedColumn * this.tileWidth;
        viewY = this.offsetY + selectedRow * this.tileHeight;

        // If the cursor tile fits in the first screenful, the view starts at 0. Otherwise the tile
        // goes to the top unless that runs past the content end. For example, viewHeight 200,
        // tileHeight 16, offsetY 20 and row 12 give viewY 212, which contentHeight 300 pulls back
        // to 100.
        if (this.viewY + this.tileHeight < this.viewHeight) {
            viewY = 0;
        } else if (this.viewY + this.viewHeight > this.contentHeight) {
            viewY = this.contentHeight - this.viewHeight;
        }

        if (this.viewX + this.tileWidth < this.viewWidth) {
            viewX = 0;
        } else if (this.viewX + this.viewWidth > this.contentWidth) {
            viewX = this.contentWidth - this.viewWidth;
        }

        // The visible range must be known before the cursor can move; the view window is applied
        // last.
        updateVisibleRange();
        showSelection();
        layerManager.setViewWindow(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Creates a sprite from the image bytes at the given index, or returns null if there are none.
     */
    private static Sprite createSprite(DataList dataList, int n) { byte[] bytes;

        if (dataList.elementAt(n) == null) {
            return null;
        }
        bytes = dataList.getBytes(n);
        return new Sprite(Image.createImage(bytes, 0, bytes.length));
    }

    /**
     * Recomputes the first and last rows and columns that lie fully inside the view window.
     */
    private void updateVisibleRange() {

        // The first index is rounded up and the last rounded down, so only tiles wholly in view
        // count. For example, viewX 0, offsetX 30, tileWidth 16 and viewWidth 200 give first (0 -
        // 30 - 1 + 16) / 16 = 0 by truncation and last 170 / 16 - 1 = 9, and column 9 ends at
        // pixel 190.
        this.firstColumn = (this.viewX - this.offsetX - 1 + this.tileWidth) / this.tileWidth;
        this.firstRow = (this.viewY - this.offsetY - 1 + this.tileHeight) / this.tileHeight;
        this.lastColumn = (this.viewX + this.viewWidth - this.offsetX) / this.tileWidth - 1;
        this.lastRow = (this.viewY + this.viewHeight - this.offsetY) / this.tileHeight - 1;

        // The clamps keep the range inside the grid when margins or a short map leave part of the
        // view empty.
        if (this.firstColumn < 0) {
            this.firstColumn = 0;
        }

        if (this.firstRow < 0) {
            this.firstRow = 0;
        }

        if (this.lastColumn >= this.columns) {
            this.lastColumn = this.columns - 1;
        }

        if (this.lastRow >= this.rows) {
            this.lastRow = this.rows - 1;
        }
    }

    /**
     * Moves the cursor or scrolls on the direction keys, toggles the selected tile on 8 and 13.
     */
    public final boolean handleKey(int key) {

        boolean moved = false;

        // Key values are matched against Canvas game action constants and 13; every key is
        // reported as handled, whether or not anything changed.
        switch (key) {

            case Canvas.FIRE:
            case 13:
                // On a group, all its cells toggle; otherwise only the cursor cell flips.
                if (!toggleGroup()) {
                    toggleTileState(selectedRow, selectedColumn);
                }

                // Updates the cursor cell's tile, which for a group is the shared animated tile,
                // so all its members repaint.
                refreshCellTile(gameMap.getCell(this.selectedColumn, selectedRow));

                showSelection();
                render();
                return true;

            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                // When no usable cell lies ahead inside the visible range, the view scrolls a page
                // and the cursor then tries again.
                if (!(moved = moveCursor(key))) {
                    moved = scrollView(key);
                }
                break;
            default:
                break;
        }

        // The view window is pushed to LayerManager only after a move or scroll.
        if (moved) {
            showSelection();
            layerManager.setViewWindow(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            render();
        }

        return true;
    }

    /**
     * Toggles the selected flag (0x40) of a cell and keeps the set of selected labels in step.
     *
     * @param row the cell's row
     * @param column the cell's column
     */
    private void toggleTileState(int row, int column) {
        short state;
        String label;

        state = this.gridCodes[row][column];
        label = tileLabels[row][column];

        // Codes of 64 and above carry the flag, so masking with 63 clears it and the label is
        // dropped; 68, for example, becomes 4.
        if (state >= 64) {
            this.gridCodes[row][column] &= 63;
            this.storedTiles.remove(label);
            return;
        }

        // Only codes whose sprite has state 1 can be selected, and code 3 never. The code must be
        // 1 or more to index tileStates.
        if (this.tileStates[state - 1] == 1 && state != 3) {
            this.gridCodes[row][column] |= 64;
            this.storedTiles.put(label, label);
        }
    }

    /**
     * Toggles every cell of the group under the cursor if the cursor is on a grouped tile.
     *
     * @return true if the cursor was on a grouped tile
     */
    private boolean toggleGroup() { String pos;

        // A negative cell value means the cursor is on a group's shared animated tile.
        if (isAnimatedTile(gameMap.getCell(selectedColumn, selectedRow))) {
            pos = extractGroupName(this.tileLabels[selectedRow][selectedColumn]);

            DataList groupList = (DataList) this.groupCells.get(pos);

            // Each member flips on its own, so a group with mixed states stays mixed, only
            // inverted.
            for (int i = 0; i < groupList.size(); i++) {
                pos = groupList.getString(i);
                // Entries are the "row:column" strings written by addEntries.
                int row = Integer.parseInt(pos.substring(0, pos.indexOf(":")));
                int column = Integer.parseInt(pos.substring(pos.indexOf(":") + 1));

                toggleTileState(row, column);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the cursor to the next usable cell inside the visible range.
     * @param key the direction key pressed.
     *
     * @return true if the cursor moved.
     */
    private boolean moveCursor(int key) {

        int cell;

        // The old cell's tile value is read first. On a group, it lets the scan skip the group's
        // other cells and clear the highlight of all of them.
        cell = gameMap.getCell(this.selectedColumn, selectedRow);

        switch (key) {

            case Canvas.LEFT:
                // Scans toward the edge of the visible range, skipping code-2 cells. If none
                // qualifies it returns false, and handleKey then scrolls.
                for (int i = this.selectedColumn - 1; i >= this.firstColumn; --i) {
                    if (this.gridCodes[selectedRow][i] != 2 &&
                            ((isAnimatedTile(cell) && cell != gameMap.getCell(i, selectedRow)) ||
                                    !isAnimatedTile(cell))) {
                        // Clears selection marks on every cell showing the old tile, which covers
                        // a whole group; showSelection marks the new cell afterwards.
                        setHighlightForTile(cell, 0);
                        this.selectedColumn = i;
                        return true;
                    }
                }
                break;

            case Canvas.RIGHT:
                for (int j = this.selectedColumn + 1; j <= this.lastColumn; ++j) {

                    if (this.gridCodes[selectedRow][j] != 2 && ((isAnimatedTile(cell) && cell != gameMap.getCell(j, selectedRow)) || !isAnimatedTile(cell)))

                    {
                        setHighlightForTile(cell, 0);
                        this.selectedColumn = j;
                        return true;
                    }
                }
                break;
            case Canvas.UP:
                for (int k = selectedRow - 1; k >= this.firstRow; --k) {
                    if (this.gridCodes[k][this.selectedColumn] != 2 && ((isAnimatedTile(cell) && cell != gameMap.getCell(this.selectedColumn, k)) || !isAnimatedTile(cell))) {
                        setHighlightForTile(cell, 0);
                        selectedRow = k;
                        return true;
                    }
                }
                break;
            case Canvas.DOWN:
                for (int l = selectedRow + 1; l <= this.lastRow; ++l) {
                    if (this.gridCodes[l][this.selectedColumn] != 2 && ((isAnimatedTile(cell) && cell != gameMap.getCell(this.selectedColumn, l)) || !isAnimatedTile(cell))) {
                        setHighlightForTile(cell, 0);
                        selectedRow = l;
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Refreshes the tile of the cell currently being selected.
     *
     * @param cell, The current cell.
     */
    private void refreshCellTile(int cell) {

        // Selected cells show tile 1; others take their stored code as the tile index. For a
        // group, the animated tile changes and every member repaints.
        if (this.gridCodes[selectedRow][this.selectedColumn] >= 64) {

            if (isAnimatedTile(cell)) {
                gameMap.setAnimatedTile(cell, 1);
                return;
            }

            gameMap.setCell(this.selectedColumn, selectedRow, 1);
            return;
        }

        if (isAnimatedTile(cell)) {
            gameMap.setAnimatedTile(cell, this.gridCodes[selectedRow][this.selectedColumn]);
            return;
        }

        gameMap.setCell(this.selectedColumn, selectedRow, this.gridCodes[selectedRow][this.selectedColumn]);
    }

    /**
     * TiledLayer animated tile indices are negative; static ones are zero or positive.
     */
    private static boolean isAnimatedTile(int n) {
        return (n < 0) ? true : false;
    }

    /**
     * Scrolls the view window in the given direction, then moves the cursor.
     */
    private boolean scrollView(int i) {
        switch (i) {
            case Canvas.UP: {
                // At an edge nothing scrolls, and false tells handleKey that nothing changed.
                if (this.viewY == 0) {
                    return false;
                }

                // Pages back so the old first full row becomes the last one in view. For example,
                // firstRow 10, tileHeight 16, viewHeight 200 and offsetY 20 give -4, clamped to 0.
                this.viewY = (this.firstRow + 1) * this.tileHeight - this.viewHeight + this.offsetY;

                if (this.viewY < 0) {
                    this.viewY = 0;
                    break;
                } else {
                    break;
                }
            }
            case Canvas.LEFT: {
                if (this.viewX == 0) {
                    return false;
                }

                this.viewX = (this.firstColumn + 1) * this.tileWidth - this.viewWidth + this.offsetX;

                if (this.viewX < 0) {
                    this.viewX = 0;
                    break;
                } else {
                    break;
                }
            }
            case Canvas.RIGHT: {
                if (this.viewX >= this.contentWidth - this.viewWidth) {
                    return false;
                }

                // Pages forward so the view starts at the column after the last full one, clamped
                // so it ends at the content edge.
                this.viewX = this.offsetX + (this.lastColumn + 1) * this.tileWidth;

                if (this.viewX + this.viewWidth > this.contentWidth) {
                    this.viewX = this.contentWidth - this.viewWidth;
                    break;
                } else {
                    break;
                }
            }
            case Canvas.DOWN: {
                if (this.viewY >= this.contentHeight - this.viewHeight) {
                    return false;
                }

                this.viewY = this.offsetY + (this.lastRow + 1) * this.tileHeight;

                if (this.viewY + this.viewHeight > this.contentHeight) {
                    this.viewY = this.contentHeight - this.viewHeight;
                    break;
                } else {
                    break;
                }
            }
        }

        // Recomputes the range for the new window, then retries the move. It returns true even if
        // the cursor stays put, so the scroll is repainted.
        updateVisibleRange();
        moveCursor(i);
        return true;
    }

    /**
     * Marks the selected cell, or its whole group, on the selection map.
     */
    private void showSelection() { int currentTile;

        // A group is marked on all its cells, a plain cell on its own.
        if (isAnimatedTile(currentTile = this.gameMap.getCell(this.selectedColumn, selectedRow))) {
            setHighlightForTile(currentTile, 1);
            return;
        }

        this.selectionMap.setCell(this.selectedColumn, selectedRow, 1);
    }


    /**
     * Sets the selection map tile of every cell showing the given tile.
     * @param currentTile the tile to look for
     * @param i the selection map tile to set
     */
    private void setHighlightForTile(int currentTile, int i) {

        // Scans the whole grid on each call, rows times columns cells.
        for (int j = 0; j < this.gameMap.getRows(); ++j) {
            for (int k = 0; k < this.gameMap.getColumns(); ++k) {
                if (currentTile == this.gameMap.getCell(k, j)) {
                    this.selectionMap.setCell(k, j, i);
                }
            }
        }
    }

    public final boolean handlePointerPressed(int x, int y) {
        // Points outside the view area are left unhandled; x and y are reused as view-relative
        // coordinates.
        if ((x = x - this.screenX) < 0 || x > this.viewWidth) {
            return false;
        }

        if ((y = y - this.screenY) < 0 || y > this.viewHeight) {
            return false;
        }

        // Adding the view origin and removing the map offset gives map coordinates. Negative
        // values fall on the border sprites or padding and are swallowed.
        if ((x += this.viewX - this.offsetX) < 0 || (y += this.viewY - this.offsetY) < 0) {
            return true;
        }

        // For example, x 100, screenX 3, viewX 0, offsetX 30 and tileWidth 16 give 67, which is
        // column 4.
        int column = x / this.tileWidth;
        int row = y / this.tileHeight;
        if (row < this.rows && column < this.columns && this.gridCodes[row][column] != 2) {
            // The old cell's highlight is cleared and its tile refreshed before the cursor jumps;
            // the view does not scroll.
            this.setHighlightForTile(this.gameMap.getCell(this.selectedColumn, selectedRow), 0);
            this.refreshCellTile(this.gameMap.getCell(this.selectedColumn, selectedRow));
            this.selectedColumn = column;
            selectedRow = row;
            this.showSelection();
            this.layerManager.setViewWindow(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            this.render();
            this.tilePressed = true;
        }

        return true;
    }

    public final boolean handlePointerReleased(int x, int y) {
        // A release after a press on a usable cell acts as FIRE on that cell, toggling it.
        if (this.tilePressed) {
            this.tilePressed = false;
            return this.handleKey(Canvas.FIRE);
        }

        return false;
    }

    public final boolean handlePointerDragged(int x, int y) {
        // Dragging moves the cursor like repeated presses, so the release toggles the last cell
        // reached.
        return this.handlePointerPressed(x, y);
    }

    /**
     * Stores the current state of the screen: the selected labels, comma separated.
     *
     * @return the state keyed by the screen's expression
     */
    public final Hashtable getState() {
        Hashtable hashtable = new Hashtable();
        StringBuffer sb = new StringBuffer();

        // The order follows Hashtable enumeration, not grid order, so labels A1 and B3 may give
        // "A1,B3" or "B3,A1".
        Enumeration keys = this.storedTiles.keys();

        while (keys.hasMoreElements()) {
            sb.append((String) keys.nextElement()).append(",");
        }

        // Drops the trailing comma; with nothing selected the value is an empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        hashtable.put(this.primaryExpr, sb.toString());
        return hashtable;
    }

    public final void onDetach() {
        resetFlags();
        paintBar();
    }

    public final void drawFocusFrame() {
        active = true;
        super.drawFocusFrame();
        render();
    }

    /**
     * Draw the screen for viewing and paint the scroll.
     */
    public final void paintContent(Graphics g) {

        // The layers paint at the screen position, and the view window chooses which part of the
        // map shows.
        layerManager.paint(g, this.screenX, this.screenY);
        // The status line shows the cursor cell's label without its group prefix, drawn over the
        // top-left of the area.
        this.statusText = stripGroupName(this.tileLabels[selectedRow][this.selectedColumn]);

        // A colour of -1 skips the box and leaves plain text; the box is 4 pixels wider than the
        // text.
        if (this.statusBackColour != -1) {
            int stringWidth;

            stringWidth = this.statusFont.stringWidth(this.statusText) + 4;

            g.setColor(this.statusBackColour);
            g.fillRoundRect(this.screenX, this.screenY, stringWidth, this.statusHeight, 2, 2);
            g.setColor(this.borderColour);

            g.drawRoundRect(this.screenX, this.screenY, stringWidth, this.statusHeight, 2, 2);
        }

        applyFont(g, this.statusFont, this.statusFontColour);
        g.drawString(this.statusText, this.screenX + 2, this.screenY + 2, Graphics.TOP | Graphics.LEFT);

        // The screen position is recomputed from the current bounds for the next paint, as
        // setBounds does.
        this.screenY = y + 2;
        this.screenX = x + 3;

        if (active) {

            // Each arrow shows when content lies beyond the view window on that side.
            if (this.viewX > 0) {
                showLeftArrow = true;
            } else {
                showLeftArrow = false;
            }
            if (this.viewX + this.viewWidth < this.contentWidth) {
                this.showRightArrow = true;
            } else {
                this.showRightArrow = false;
            }
            if (this.viewY > 0) {
                showUpArrow = true;
            } else {
                showUpArrow = false;
            }
            if (this.viewY + this.viewHeight < this.contentHeight) {
                this.showDownArrow = true;
            } else {
                this.showDownArrow = false;
            }
            paintArrows();
        }
    }

    private String stripGroupName(String s) {
        // For "Grp" labels, removes everything up to and including the group name and the one
        // character after it, so "Grp-North-A1" gives "A1". Other labels are returned unchanged.
        if (s.startsWith("Grp")) {
            final String extractGroupName = extractGroupName(s);
            s = s.substring(s.indexOf(extractGroupName) + extractGroupName.length() + 1, s.length());
        }
        return s;
    }

    public final void onDestroy() {
        this.resetFlags();
        this.paintBar();
    }

    /**
     * Builds the built-in layout of 15 rows and 16 columns.
     *
     * @return the column count followed by the row list
     */
    private static DataList buildDefaultLayout() {
        // Uses the shape readData expects: slot 0 is the column count and slot 1 the rows, each
        // row wrapping its cell list and each cell holding its label, then its code.
        DataList layout = new DataList();
        layout.addInt(16);
        DataList rowList = new DataList();
        short[][] array = {
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 5, 5, 4, 4, 4, 4},
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4},
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4},
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 3, 3, 4, 4, 4, 4},
                new short[]{3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
                new short[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                new short[]{3, 3, 2, 2, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3},
                new short[]{4, 4, 2, 2, 4, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4},
                new short[]{4, 4, 2, 2, 4, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4},
                new short[]{3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3, 3, 3},
                new short[]{4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4},
                new short[]{4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4},
                new short[]{4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4}
        };
        String[][] array2 = {
                new String[]{"A1", "A2", "A3", "A4", "A5", "A6", " ", " ", "A7", "A8", "A9", "A10", "A11", "A12", "A13", "A14"},
                new String[]{"B1", "B2", "B3", "B4", "B5", "B6", " ", " ", "B7", "B8", "B9", "B10", "B11", "B12", "B13", "B14"},
                new String[]{"C1", "C2", "C3", "C4", "C5", "C6", " ", " ", "C7", "C8", "C9", "C10", "C11", "C12", "C13", "C14"},
                new String[]{"D1", "D2", "D3", "D4", "D5", "D6", " ", " ", "D7", "D8", "D9", "D10", "D11", "D12", "D13", "D14"},
                new String[]{"E1", "E2", "E3", "E4", "E5", "E6", " ", " ", "E7", "E8", "E9", "E10", "E11", "E12", "E13", "E14"},
                new String[]{"F1", "F2", "F3", "F4", "F5", "F6", " ", " ", "F7", "F8", "F9", "F10", "F11", "F12", "F13", "F14"},
                new String[]{"G1", "G2", "G3", "G4", "G5", "G6", " ", " ", "G7", "G8", "G9", "G10", "G11", "G12", "G13", "G14"},
                new String[]{" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", "A7", "A8", "A9", "A10"},
                new String[]{"H1", "H2", " ", " ", "H3", "H4", "H5", "H6", "H7", "H8", " ", " ", "H9", "H10", "H11", "H12"},
                new String[]{"I1", "I2", " ", " ", "I3", "I4", "I5", "I6", "I7", "I8", " ", " ", "I9", "I10", "I11", "I12"},
                new String[]{"J1", "J2", " ", " ", "J3", "J4", "J5", "J6", "J7", "J8", " ", " ", "J9", "J10", "J11", "J12"},
                new String[]{"K1", "K2", " ", " ", "K3", "K4", "K5", "K6", "K7", "K8", " ", " ", "K9", "K10", "K11", "K12"},
                new String[]{"L1", "L2", " ", " ", "L3", "L4", "L5", "L6", "L7", "L8", " ", " ", "L9", "L10", "L11", "L12"},
                new String[]{"M1", "M2", " ", " ", "M3", "M4", "M5", "M6", "M7", "M8", " ", " ", "M9", "M10", "M11", "M12"},
                new String[]{"N1", "N2", " ", " ", "N3", "N4", "N5", "N6", "N7", "N8", " ", " ", "N9", "N10", "N11", "N12"}
        };

        // Only the first 16 labels of each row are read; cells with code 2 are ones the cursor
        // skips.
        for (int i = 0; i < 15; ++i) {
            final DataList cells = new DataList();
            final DataList row = new DataList();

            for (int j = 0; j < 16; ++j) {
                final DataList cell = new DataList();
                cell.addElement(array2[i][j]);
                cell.addShort(array[i][j]);
                cells.addElement(cell);
            }

            row.addElement(cells);
            rowList.addElement(row);
        }

        layout.addElement(rowList);
        return layout;
    }

    /**
     * Lays out the map for the given bounds.
     */
    public final void setBounds(int x, int y, int width, int h) {

        // The superclass updates x, y, width and height first, because buildGrid reads them.
        super.setBounds(x, y, width, h);

        // On relayout, the old layers are removed and the size and offsets reset, since buildGrid
        // adds to them. The border sprites are appended again, and LayerManager first removes a
        // layer that is already present.
        if (this.gameMap != null) {
            this.layerManager.remove(this.gameMap);
            this.layerManager.remove(this.selectionMap);
            this.contentWidth = 0;
            this.contentHeight = this.statusHeight;
            this.offsetX = 0;
            this.offsetY = 0;
        }

        // Padding, and the tile size when baseWidth is -1, scale with the bounds through
        // AppConfig.percentOf.
        this.padding = AppConfig.percentOf(4, width);
        this.screenY = y + 2;
        this.screenX = x + 3;

        if (this.baseWidth == -1) {
            this.tileWidth = AppConfig.percentOf(4, width);
            this.tileHeight = AppConfig.percentOf(4, h);
        }

        this.buildGrid();
    }

    /**
     * Records a cell under its group as "row:column"; duplicates are skipped because buildGrid
     * runs again on every setBounds.
     */
    private void addEntries(String key, int row, int j) {
        final String string = new StringBuffer().append(row).append(":").append(j).toString();

        if (!this.groupCells.containsKey(key)) {
            final DataList dataList;
            (dataList = new DataList()).addElement(string);
            this.groupCells.put(key, dataList);
        } else {
            final DataList groupList = (DataList) this.groupCells.get(key);

            if (!groupList.contains(string)) {
                groupList.addElement(string);
            }
        }
    }

    /**
     * Returns the group name of a "Grp" label.
     *
     * @param s a tile label.
     *
     * @return the second "-" separated part, or null if the label is not a group.
     */

    private static String extractGroupName(String s) {
        String[] array = null;

        // Any label not starting with "Grp" belongs to no group and gives null.
        if (s.startsWith("Grp")) {
            array = AppConfig.split(s, "-");
            s = array[1];
        } else {
            s = null;
        }

        return s;
    }
}
