/*
 * A selectable grid of text labels or images for a MIDP canvas. The constructors set the geometry
 * through configure. paint draws the frame, title, cells, focus highlight and labels for rows
 * firstRow onward. handleKey moves selectedIndex and scrolls firstRow, and reports selection and
 * edge events to the static listener. The static focusedGrid is shared by every grid, and only
 * that grid draws its selection highlight. loadTitle must run after the widths are final, because
 * it wraps the title to computeWidth and resets the selection to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGrid {

    /**
     * Text drawn in each cell, indexed by row * columns + column.
     */
    public String[] labels;

    /**
     * Compared by reference with GameView.markerHints in paint to decide whether a marker is drawn
     * under the selected cell.
     */
    public String[] hints;

    /**
     * One image per cell; a null entry leaves only the cell background in grid layout.
     */
    public Image[] images;

    /**
     * Grid X coordinate.
     */
    public int originX;

    /**
     * Grid Y coordinate.
     */
    public int originY;

    /**
     * Number of rows drawn from firstRow; computeHeight and paint set it to 0 when showLabels is
     * false.
     */
    public int visibleRows;

    /**
     * Cells per row; configure divides by it, so it must be nonzero.
     */
    public int columns;

    /**
     * Object to receive notifications.
     */
    public static GameEventSource listener;

    /**
     * Width of a cell in pixels.
     */
    public int cellWidth;

    /**
     * Set to 16 by configure; it is also the scroll distance after which animateScroll advances a
     * row.
     */
    public int cellHeight;

    /**
     * Flat cell index; stays -1 until loadTitle sets it to 0.
     */
    int selectedIndex = -1;

    /**
     * Index of the first visible row.
     */
    int firstRow;

    /**
     * Ceiling of itemCount / columns, e.g. 7 items in 3 columns gives 3 rows.
     */
    int rowCount;

    /**
     * Draws a frame around the grid region.
     */
    public boolean drawFrame = true;

    /**
     * Multiline title.
     */
    public String[] titleLines = null;

    public boolean scrollable;

    /**
     * Pixels subtracted from every cell's y position during auto-scroll; kept below cellHeight.
     */
    int scrollOffset;

    /**
     * Reset by animateScroll each time a row scroll completes.
     */
    int scrollTick;

    /**
     * Number of selectable icons.
     */
    public int itemCount;

    /**
     * Grows by 70 per paint and wraps to 0 past 10000; animTick % 255 drives the pulsing outline
     * colour.
     */
    int animTick;

    /**
     * The currently focused icon grid.
     */
    static ItemGrid focusedGrid;

    /**
     * Label alignment. Defaults to {@link #ALIGN_LEFT}.
     */
    public byte labelAlign;

    /**
     * Alignment constants.
     */
    public static final byte ALIGN_LEFT = 0, ALIGN_CENTER = 1;

    int highlightColor = 0x727272;

    /**
     * paint draws nothing while false; changed through setVisible.
     */
    boolean visible;

    /**
     * When true, moves never wrap past an edge; horizontal moves at a row edge notify the listener
     * instead (-1 left, -2 right).
     */
    boolean cyclic;

    /**
     * Subtracted from the cell size when filling the black image background.
     */
    int borderWidth = 2;

    /**
     * Non NULL if each image has independent bounds.
     */
    int[] cellXs;

    /**
     * Non NULL if each image has independent bounds.
     */
    int[] cellYs;

    /**
     * Non NULL if each image has independent bounds.
     */
    int[] cellWidths;

    /**
     * Non NULL if each image has independent bounds.
     */
    int[] cellHeights;

    /**
     * Makes the selected outline fade by animTick, using equal red and green parts, instead of
     * plain yellow.
     */
    boolean pulse;

    /**
     * If true, the grid is centered horizontally on the screen.
     */
    boolean autoLayout = true;

    /**
     * Draws a blue rounded border around every image cell in grid layout.
     */
    boolean showCellBorder = false;

    /**
     * If true, the focus can be moved between cells.
     */
    boolean navigable = true;

    /**
     * If false, labels are not drawn.
     */
    boolean showLabels = true;

    /**
     * If false, key input is ignored.
     */
    public boolean keysEnabled = true;

    /**
     * When false, the second paint pass outlines the selected image cell on top of everything
     * else.
     */
    boolean noFocusFrame = true;

    int spareA = 0;

    int spareB = 0;

    /**
     * Length of labels, or 0 if labels is null, taken once in the text constructor.
     */
    int labelCount;

    String title = null;

    /**
     * Makes computeWidth return fixedWidth, which also affects centering, clipping and title
     * wrapping.
     */
    boolean fixedWidthEnabled = false;

    /**
     * Overrides only the frame width drawn by paint.
     */
    boolean fixedWidthPaint = false;

    /**
     * Overrides only the frame height drawn by paint.
     */
    boolean fixedHeightPaint = false;

    int fixedWidth = 0;

    int fixedHeight = 0;

    /**
     * Draws the filled highlight behind the selected cell's label.
     */
    boolean showFocus = true;

    /**
     * Creates a grid of text items.
     */

    public ItemGrid(String title, String[] labels, int col, int row, int rows, int cols, int w) {

        // The count is taken first so that a null label array gives an empty grid with rowCount 0.
        this.labels = labels;

        labelCount = this.labels == null ? 0 : this.labels.length;

        configure(labelCount, col, row, rows, cols);

        // Must follow configure, which resets cellWidth to 35.
        cellWidth = w;

        // Only stored here; loadTitle wraps it into titleLines.
        this.title = title;

        // Focusing also centers the grid, using the cellWidth that is now final.
        focus();
    }

    /**
     * Image grids keep the default 35x16 cells and stay hidden and unfocused until focus or
     * setVisible is called; items must not be null.
     */
    public ItemGrid(Image[] items, int x, int y, int rows, int cols) {

        this.images = items;

        configure(this.images.length, x, y, rows, cols);
    }

    /**
     * Centers the grid horizontally.
     */
    public void centerHorizontally() {

        // For example, a 240-pixel screen with 5 columns of 35 gives width 183, so originX is 28.
        originX = (GameView.screenWidth - computeWidth()) / 2;
    }

    public void centerVertically() {

        // computeHeight can zero visibleRows as a side effect.
        originY = (GameView.screenHeight - computeHeight()) / 2;
    }

    /**
     * Once set, paint places each image at these absolute bounds instead of the grid layout; the
     * arrays are indexed like images.
     */
    public void setCellBounds(int[] xs, int[] ys, int[] ws, int[] hs) {

        cellXs = xs;

        cellYs = ys;

        cellWidths = ws;

        cellHeights = hs;
    }

    public int computeWidth() {

        if (fixedWidthEnabled) {
            return fixedWidth;
        }

        // For example, 3 columns of 35 gives 113.
        return cellWidth * columns + 8;
    }

    public int computeHeight() {

        // Allows 14 pixels per title line, while paint shifts cells down by 16 per line plus 2.
        int i = titleLines == null ? 0 : titleLines.length * 14;

        if (!showLabels) {
            visibleRows = 0;
        }

        // For example, 3 rows of 16 with 2 title lines gives 48 + 28 + 16 = 92.
        return cellHeight * visibleRows + i + 16;
    }

    private void configure(int count, int col, int row, int rows, int cols) {

        originX = col;

        originY = row;

        visibleRows = rows;

        columns = cols;

        cellWidth = 35;

        cellHeight = 16;

        itemCount = count;

        // The next three lines round up, so a partial last row still counts.
        rowCount = itemCount / columns;

        if (rowCount * columns < itemCount) {
            rowCount++;
        }
    }

    public void loadTitle() {

        // Puts the selection and the scroll back at the top-left.
        firstRow = selectedIndex = 0;

        if (title != null) {
            // Wraps to the current width minus 16, so fixed or custom widths must be set before
            // this call.
            titleLines = GameView.wrapText(title, computeWidth() - 16);
        }
    }

    /**
     * Type 0 reports a selection, and -1 or -2 report the left or right edge with row 0; this does
     * nothing if no listener is set.
     */
    protected final void notifySelected(int type, int row) {

        if (listener != null) {
            listener.onGridEvent(this, type, row);
        }
    }

    public void focus() {

        // A grid that was focused before stops drawing its highlight on the next paint.
        focusedGrid = this;

        setVisible(true);
    }

    public void setVisible(boolean b) {

        // Centering happens on hide as well as on show.
        if (autoLayout) {
            centerHorizontally();
        }

        visible = b;
    }

    public boolean isFocused() {

        return focusedGrid == this;
    }

    /**
     * Uses the {@link ItemGrid#visibleRows} value to define
     * the frame height.
     */
    public void paint(Graphics g) {

        if (!visible) {
            return;
        }

        // Each paint call counts as one animation step.
        animTick += 70;

        if (animTick > 10000) {
            animTick = 0;
        }

        int j, k;

        // Drops to 6 when there are no rows, columns or labels, which shortens the frame.
        int startRow = 8; // Margin between frame top and first visible row.

        // Vertical shift of all cells below the title, e.g. 2 lines gives 34.
        k = titleLines == null ? 0 : titleLines.length * 16 + 2;

        if (drawFrame) {
            if (!showLabels) {
                visibleRows = 0;
            }

            if (this.visibleRows == 0 || columns == 0 || labels == null) {
                startRow -= 2;
            }

            // The frame is 12 pixels wider than the cells, while computeWidth adds only 8.
            j = cellWidth * columns + 12;

            // For example, 3 rows of 16 and no title gives 48 + 8 + 0 + 6 = 62.
            int frameHeight = cellHeight * visibleRows + startRow + k + 6;

            if (fixedWidthPaint) {
                j = fixedWidth;
            }

            if (fixedHeightPaint) {
                frameHeight = fixedHeight;
            }

            // The frame starts 2 pixels above originY.
            GameView.drawBox(g, originX, originY - 2, j, frameHeight, false);
        }

        if (titleLines != null) {
            g.setColor(0xFFFF00);

            for (int i = 0; i < titleLines.length; i++) {

                // Yellow title lines are spaced 14 pixels apart, starting 4 pixels below originY.
                g.drawString(titleLines[i], originX + 8, originY + i * 14 + 4,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (scrollable) {
            // Clips 3 pixels inside the computed bounds so scrolled cells don't spill out; the end
            // of paint resets the clip.
            g.setClip(originX + 3, originY + 3, computeWidth() - 6, computeHeight() - 6);
        }

        // pad stays 0; dd is the horizontal offset for centered labels.
        int m = 0, pad = 0, dd = 0;

        // The first pass draws backgrounds, images, focus highlight, labels and marker; n can pass
        // the item count in the last row, hence the bounds checks.
        for (int i = firstRow; i < firstRow + this.visibleRows; i++) {

            for (int y = 0; y < columns; y++) {

                m = originX + cellWidth * y + pad;

                int rowY = originY + cellHeight * (i - firstRow) + pad;

                int n = i * columns + y;

                if (images != null && n < images.length) {

                    if (cellXs == null) {
                        g.setColor(0x000000);

                        // Images are centered vertically, e.g. cellHeight 16 and a 10-pixel image
                        // gives (16 - 10 - 1) / 2 = 2.
                        g.fillRect(m + pad + 5, rowY + k - scrollOffset + 5, cellWidth - borderWidth, cellHeight - borderWidth);

                        if (images[n] != null) {
                            GameView.drawImage(g, images[n], m + pad + 5, rowY + k - scrollOffset + 5 + (cellHeight - images[n].getHeight() - 1) / 2);
                        }

                        if (showCellBorder) {
                            g.setColor(0x6699CC);

                            g.drawRoundRect(m + pad + 4, rowY + k - scrollOffset + 4, cellWidth - 1, cellHeight, 3, 3);
                        }
                    } else {
                        if (images[n] != null) {
                            GameView.drawImage(g, images[n], cellXs[n] + (cellWidths[n] - images[n].getWidth() - 1) / 2 + 1,
                                    cellYs[n] + (cellHeights[n] - images[n].getHeight()) / 2 + 1);
                        }

                        // In independent-bounds layout the focus outline is drawn here; pulse adds
                        // an outer outline one pixel out.
                        if (selectedIndex == n && focusedGrid == this) {
                            if (pulse) {
                                g.setColor(animTick % 255, animTick % 255, 0);

                                g.drawRoundRect(cellXs[n] - 1, cellYs[n] - 1, cellWidths[n] + 2, cellHeights[n] + 2, 3, 3);
                            } else {
                                g.setColor(0xFFFF00);
                            }

                            g.drawRoundRect(cellXs[n], cellYs[n], cellWidths[n], cellHeights[n], 3, 3);
                        }
                    }
                }

                // Draws a blue outline, then a white fill, then a green fill over both, before the
                // label so the text stays on top.
                if (showFocus && selectedIndex == n && focusedGrid == this) {
                    g.setColor(0x7171C6);

                    g.drawRoundRect(m + pad + 4, rowY + k - scrollOffset + 4, cellWidth - 1, cellHeight, 3, 3);

                    g.setColor(0xFFFFFF);

                    g.fillRoundRect(m + pad + 5, rowY + k - scrollOffset + 5, cellWidth - 3, cellHeight - 2, 3, 3);

                    g.setColor(0x00FF00);

                    // Layout mode 16 moves the green fill up by 20 pixels and makes it 2 pixels
                    // wider.
                    if (GameView.layoutMode == 16) {
                        g.fillRoundRect(m + pad + 3, rowY + k - scrollOffset + 3 + 2 - 20, cellWidth + 3, cellHeight + 2, 3, 3);
                    } else {
                        g.fillRoundRect(m + pad + 3, rowY + k - scrollOffset + 3 + 2, cellWidth + 1, cellHeight + 2, 3, 3);
                    }
                }

                if (showLabels && labels != null) {
                    dd = 0;

                    g.setColor(0xFFFFFF);

                    if (!keysEnabled) {
                        g.setColor(0xFFFFFF);
                    }

                    if (n > labelCount) {
                        g.setColor(0x8C004A);
                    }

                    if (labelAlign == ALIGN_CENTER && n < labels.length) {
                        // Centers on the full grid width rather than the cell, e.g. a 105-pixel
                        // grid with 45-pixel text gives (105 - 45) / 2 - 5 = 25.
                        dd = (cellWidth * columns - GameView.textWidth(labels[n], GameView.labelFont)) / 2 - 5;
                    }

                    if (n < labels.length) {
                        // Layout mode 16 draws the label 20 pixels higher and 4 pixels further
                        // left.
                        if (GameView.layoutMode == 16) {
                            g.drawString(labels[n], m + pad + 5 + dd, rowY + k - scrollOffset + 5 - 6 - 14, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(labels[n], m + pad + 9 + dd, rowY + k - scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                if (selectedIndex == i * columns + y && hints == GameView.markerHints) {
                    // The marker sits 9 pixels right and 20 pixels below the cell's top corner; it
                    // ignores scrollOffset.
                    GameView.drawMarker(g, GameView.marker, m + 9, rowY + k + 20, GameView.markerStyle);
                }
            }
        }

        // The second pass draws only when noFocusFrame is false; it puts the yellow or pulsing
        // outline over the selected grid-layout cell.
        for (int i = firstRow; i < firstRow + visibleRows; i++) {

            for (int y = 0; y < columns; y++) {

                m = originX + cellWidth * y + pad;

                int rowY = originY + cellHeight * (i - firstRow) + pad;

                int n = i * columns + y;

                if ((images != null || noFocusFrame) && !noFocusFrame && n < images.length) {
                    if (cellXs == null) {

                        if (selectedIndex == n && focusedGrid == this) {

                            if (pulse) {
                                g.setColor(animTick % 255, animTick % 255, 0);
                            } else {
                                g.setColor(0xFFFF00);
                            }

                            g.drawRoundRect(m + pad + 4, rowY + k - scrollOffset + 4, cellWidth - 1, cellHeight, 3, 3);
                        }
                    }
                }
            }
        }

        // Restores clipping area.

        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Returns the selected index, or -1 if there is no valid selection.
     */
    public int getSelectedIndex() {

        // Also gives -1 for selections past the last item, e.g. index 8 reached by RIGHT in a
        // 7-item, 3-column grid.
        if (itemCount > 0 && selectedIndex < itemCount) {
            return selectedIndex;
        }

        return -1;
    }

    public void handleKey(int i) {

        // A negative code is handled the same as its positive value.
        i = Math.abs(i);

        if (keysEnabled) {

            // Selection is reported before navigation, so grids that cannot navigate still report
            // it.
            if (GameView.isSelectKey(i) && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)) {
                notifySelected(0, getSelectedIndex());
            }

            if (!navigable) {
                return;
            }

            switch (i) {

                case Canvas.UP:

                case Canvas.KEY_NUM2:

                    // Scrolls up when the selection is on the top visible row; when not cyclic,
                    // the top row wraps to the first cell of the last row.
                    if (rowCount > 1) {

                        if (firstRow > 0 && selectedIndex / columns - firstRow <= 0) {
                            firstRow--;
                        }

                        if (selectedIndex >= columns) {
                            selectedIndex -= columns;
                        } else if (!cyclic) {
                            // Warps to the last row.
                            selectedIndex = (rowCount - 1) * columns;

                            if (visibleRows > rowCount) {
                                firstRow = 0;
                            } else {
                                // For example, 5 rows with 3 visible gives firstRow 2, so the last
                                // row is shown.
                                firstRow = rowCount - visibleRows;
                            }
                        }
                    }

                    break;

                case Canvas.DOWN:

                case Canvas.KEY_NUM8:

                    if (rowCount > 1) {

                        // Scrolls down only when the selection is on the bottom visible row and
                        // rows remain below, e.g. firstRow 0, 3 visible, selection on row 2 gives
                        // firstRow 1.
                        if (rowCount - firstRow > visibleRows) {
                            if (selectedIndex / columns - firstRow >= visibleRows - 1) {
                                firstRow++;
                            }
                        }

                        if (selectedIndex < (rowCount - 1) * columns) {
                            selectedIndex += columns;
                        } else if (!cyclic) {
                            // Warps to the first row.
                            selectedIndex = 0;
                            firstRow = 0;
                        }
                    }

                    break;

                case Canvas.RIGHT:

                case Canvas.KEY_NUM6:

                    // Steps through the flat index across row ends without changing firstRow.
                    if (columns > 1) {

                        if (selectedIndex < rowCount * columns - 1) {
                            selectedIndex++;

                            // For example, with 3 columns, index 2 moves to 3, which starts a new
                            // row, so it steps back to 2 and reports -2.
                            if (cyclic && selectedIndex % columns == 0) {
                                // Do not scroll horizontally.
                                selectedIndex--;
                                notifySelected(-2, 0);
                            }
                        } else if (!cyclic) {
                            // Warps to the first column.
                            selectedIndex = 0;
                            firstRow = 0;
                        }
                    }

                    break;

                case Canvas.LEFT:

                case Canvas.KEY_NUM4:

                    if (columns > 1) {

                        // At index 0 in cyclic mode only the notification happens, because neither
                        // later branch applies.
                        if (selectedIndex == 0 && cyclic) {
                            notifySelected(-1, 0);
                        }

                        if (selectedIndex >= 1) {
                            selectedIndex--;

                            // A move that lands in the last column means a row start was crossed,
                            // so it is undone and -1 is reported.
                            if (cyclic && selectedIndex % columns == columns - 1) {
                                // Do not scroll horizontally.
                                selectedIndex++;
                                notifySelected(-1, 0);
                            }
                        } else if (!cyclic) {
                            // Warps to the last column.
                            selectedIndex = itemCount - 1;
                            // Wraps to the last item and scrolls so the last rows are visible.
                            firstRow = Math.max(0, rowCount - visibleRows);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Each call moves 3 pixels, e.g. with cellHeight 16 the sixth call reaches 18, so firstRow
     * steps; it stops once the last row is visible.
     */
    public void animateScroll() {

        if (scrollable && firstRow < rowCount - visibleRows) {
            scrollOffset += 3;

            if (scrollOffset >= cellHeight) {
                scrollOffset = 0;
                firstRow++;
                scrollTick = 0;
            }
        }
    }
}
