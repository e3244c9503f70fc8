/*
 * Lays out text labels or icons in a grid of columns with a window of visible rows, draws them
 * inside a panel with a highlighted cursor cell, and moves that cursor in response to key codes.
 * layout works out the total row count from the item count and column count. draw walks the
 * visible rows from scrollRow and maps each cell to the item index row * columnCount + column.
 * onKey updates cursor and scrollRow and reports selections and edge exits through the static
 * listener. The static focused field records one menu across all instances, and most cursor
 * highlights are drawn only for that menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu
{
  int textColor = GameCanvas.COLOR_GRAY;
  boolean visible;
  /**
   * When true, the cursor stops at the grid's edges instead of jumping to the other end, and left
   * or right moves past a row's edge fire actions -1 and -2.
   */
  boolean wrapAround = false;

  String title;

  public int itemCount;

  public byte align;

  public String[] subtitles;
  public String[] labels;
  public Image[] icons;

  int borderInset = 2;
  public int originX; /* Origin of the top-left corner */
  public int originY;

  /**
   * Number of rows shown at once; totalRows counts every row needed for itemCount.
   */
  public int rowCount;
  public int columnCount;

  /* Used when cell bounds are used */
  int[] cellX, cellY;
  /**
   * Absolute screen rectangles looked up by item index, not offset by originX or originY.
   */
  int[] cellW, cellH;

  public int cellWidth;
  public int cellHeight;

  public String[] hintLines = null;

  boolean flashing = false;

  /**
   * Static, so one listener receives events from every GridMenu.
   */
  public static GridListener listener;

  /**
   * Starts at -1, so getCursor reports no selection until the cursor is moved or wrapTitle sets it
   * to 0.
   */
  int cursor = -1;
  int scrollRow;
  int totalRows;

  public boolean enabled = true;

  public boolean drawFrame = true;
  public boolean clipEnabled;
  /**
   * Pixel offset subtracted from each cell's y during smooth scrolling; advanceScroll resets it to
   * 0 once it reaches cellHeight.
   */
  int scrollPixels;
  int scrollAccum;

  /**
   * Advanced by 70 on each draw and reset after passing 10000; taken modulo 255, it drives the
   * flashing cursor colour.
   */
  int animTick;

  public final static byte ALIGN_LEFT = 0;
  public final static byte ALIGN_CENTER = 1;

  boolean relayoutOnShow = true;

  boolean outline = false;

  static GridMenu focused;

  boolean keysEnabled = true;
  boolean textVisible = true;

  boolean hideEmpty = true;

  int padding = 0;
  int gap = 0;

  /**
   * Labels whose index is above this value are drawn in purple.
   */
  int enabledCount;

  public GridMenu(String aTitle, String[] aLabels, int aX, int aY, int r, int c, int cellWidth)
  {
    this.labels = aLabels;

    enabledCount = (aLabels==null)? 0 : aLabels.length;

    // layout resets cellWidth to 35, so the caller's width must be assigned after it.
    layout(enabledCount, aX, aY, r, c);
    this.cellWidth = cellWidth;

    title = aTitle;

    // Also makes the menu visible and, when relayoutOnShow is set, centres it horizontally.
    focus();
  }

  public GridMenu(Image[] aImages, int x, int y, int r, int c)
  {
    icons = aImages;
    // icons must not be null here. Unlike the text constructor, this one does not focus the menu.
    layout(icons.length, x, y, r, c);
  }

  public void centerX()
  {
    // For example, 3 columns of width 35 give a width of 113, so a 176-pixel screen gives originX
    // = 31.
    originX = (GameCanvas.screenWidth - getWidth()) / 2;
  }
  public void centerY()
  {
    originY = (GameCanvas.screenHeight - getHeight()) / 2;
  }

  boolean dirty = false;

  public void setCellBounds(int[] ax, int[] ay, int[] aw, int[] ah)
  {
    cellX = ax;
    cellY = ay;
    cellW = aw;
    cellH = ah;
  }

  boolean hasFixedWidth = false;
  boolean hasFixedHeight = false;
  int fixedWidth = 0;
  int fixedHeight = 0;

  public int getWidth()
  {
    return hasFixedWidth? fixedWidth : (cellWidth * columnCount) + 8;
  }

  public int getHeight()
  {
    if(hasFixedHeight)
    {
      return fixedHeight;
    }

    // Each hint line adds 20 pixels, so 2 lines add 40.
    int hstr = (hintLines == null)? 0 : (hintLines.length * 20);

    if(!textVisible)
    {
      // Side effect: hiding text zeroes rowCount, and draw's cell loops then run no rows.
      rowCount = 0;
    }

    // With 4 rows of height 19 and 2 hint lines, this gives 76 + 40 + 16 = 132.
    return (cellHeight * rowCount) + hstr + 16;
  }

  private void layout(int n, int x, int y, int r, int columns)
  {
    originX = x;
    originY = y;

    rowCount = r; /* Visible number of rows */
    columnCount = columns;

    cellWidth = 35;
    cellHeight = 19;

    itemCount = n;

    // Rounds up: 7 items in 3 columns give 2, then 6 < 7 raises it to 3. A columnCount of 0 throws
    // ArithmeticException.
    totalRows = itemCount / columnCount;

    if(totalRows * columnCount < itemCount)
    {
      totalRows ++;
    }
  }

  public void wrapTitle()
  {
    scrollRow = 0;
    cursor = 0;

    if(title != null)
    {
      // The wrapped lines go into hintLines, which draw shows above the cells and which push the
      // cells down.
      hintLines = GameCanvas.wrapText(title, getWidth() - 16);
    }
  }

  protected final void fireEvent(int action, int item)
  {
    if(listener != null)
    {
      listener.onAction(this, action, item);
    }
  }

  public void focus()
  {
    focused = this;

    setVisible(true);
  }

  public void setVisible(boolean b)
  {
    if(relayoutOnShow)
    {
      // centerX reads getWidth, so the cell width and column count should be final before the menu
      // is shown.
      centerX();
    }

    visible = b;
  }

  public boolean isFocused()
  {
    return focused == this;
  }

  boolean cursorVisible = true;

  public void draw(Graphics g)
  {
    int i, j;
    int x, y;
    int scy, base;

    if(!visible)
    {
      return;
    }

    animTick += 70;
    if(animTick > 10000)
    {
      animTick = 0;
    }

    // Vertical offset of the cells below the hint lines; for example, 2 lines give 44.
    int lh = (hintLines == null)? 0 : hintLines.length * 19 + 6;

    if(drawFrame)
    {
      scy = 8;

      if(!textVisible)
      {
        rowCount = 0;
      }

      if(rowCount == 0 || columnCount == 0 || labels == null)
      {
        scy = 6;
      }
      // Starts 2 pixels above originY. With 3 rows of height 19, scy 8 and no hints, the height is
      // 57 + 8 + 0 + 6 = 71.
      GameCanvas.drawPanel(g, originX, originY - 2,
        hasFixedWidth? fixedWidth : 6 + (cellWidth * columnCount) + 6,
        hasFixedHeight? fixedHeight : (cellHeight * rowCount) + scy + lh + 6,
        false);
    }

    if(hintLines != null)
    {
      g.setColor(GameCanvas.COLOR_YELLOW);

      for(i = 0; i < hintLines.length; i ++)
      {
        g.drawString(hintLines[i],
          originX + 8,
          originY + (20 * i) + 9,
          Graphics.TOP | Graphics.LEFT);
      }
    }

    if(clipEnabled)
    {
      // getHeight may zero rowCount as a side effect when text is hidden.
      g.setClip(originX + 3,
                originY + 3,
                getWidth() - 6,
                getHeight() - 6);
    }

    int sep = 0;

    // Item index is row * columnCount + column; for example, row 2, column 1 with 3 columns gives
    // 7.
    for(j = scrollRow; j < scrollRow + rowCount; j ++)
    {
      for(i = 0; i < columnCount; i ++)
      {
        x = originX + cellWidth * i + sep;
        y = originY + cellHeight * (j - scrollRow) + sep;

        base = (j * columnCount + i);

        if(icons != null)
        {
          if(base < icons.length)
          {
            // Without explicit bounds, cells follow the regular grid. Otherwise the bounds arrays
            // are looked up by item index.
            if(cellX == null)
            {
              g.setColor(0);
              // Black backing for the icon, shrunk by borderInset on the right and bottom.
              g.fillRect(x + sep + 5, y - scrollPixels + lh + 5,
                cellWidth - borderInset,
                cellHeight - borderInset);

              if(icons[base] != null)
              {
                int ih = icons[base].getHeight();

                // Centres the icon vertically: a 15-pixel icon in a 19-pixel cell is offset by (19
                // - 15 - 1) / 2 = 1.
                GameCanvas.drawImageIfPresent(g, icons[base],
                  x + sep + 5, y - scrollPixels + lh + 5 + 
                  (cellHeight - ih - 1) / 2);
              }

              if(outline)
              {
                g.setColor(GameCanvas.COLOR_PANEL);
                g.drawRoundRect(x + sep + 4, y - scrollPixels + lh + 4,
                  cellWidth - 1, cellHeight, 3, 3);
              }
            }
            else
            {
              int ih = 0;
              int iw = 0;

              if(icons[base] != null)
              {
                ih = icons[base].getHeight();
                iw = icons[base].getWidth();

                // Centres the icon in its explicit bounds: cellW 20 and width 16 give 1 + (20 - 16
                // - 1) / 2 = 2 pixels in from cellX.
                GameCanvas.drawImageIfPresent(g, icons[base],
                  cellX[base] + 1 + (cellW[base] - iw - 1) / 2, 
                  cellY[base] + 1 + (cellH[base] - ih) / 2);
              }

              if(cursor == base && focused == this)
              {
                if(flashing)
                {
                  // Red and green share one value and blue is 0, so the colour pulses through
                  // yellow shades; an animTick of 700 gives (190, 190, 0).
                  g.setColor(animTick % 255, animTick % 255, 0);

                  g.drawRoundRect(cellX[base] - 1, cellY[base] - 1, cellW[base] + 2, cellH[base] + 2, 3, 3);
                }
                else
                {
                  g.setColor(GameCanvas.COLOR_YELLOW);
                }

                g.drawRoundRect(cellX[base], cellY[base], cellW[base], cellH[base], 3, 3);
              }
            }
          }
        }

        if(cursorVisible)
        {
          if(cursor == base && focused == this)
          {
            g.setColor(0x7171c6);
            // Uses regular-grid positions even when explicit bounds are set, and is drawn before
            // the label, so the label lands on top.
            g.drawRoundRect(x + sep + 4, 
              y - scrollPixels + lh + 4,
              cellWidth - 1, cellHeight, 3, 3);

            g.setColor(GameCanvas.COLOR_WHITE);
            g.fillRoundRect(x + sep + 5, 
              y - scrollPixels + lh + 5,
              cellWidth - 3, cellHeight - 2, 3, 3);

            g.setColor(0x708090);
            g.fillRoundRect(x + sep + 3, 
              y - scrollPixels + lh + 3,
              cellWidth + 1, cellHeight + 2, 3, 3);
          }
        }

        if(textVisible)
        {          
          if(labels != null)
          {
            scy = 0;
            g.setColor(GameCanvas.COLOR_WHITE);

            if(!enabled)
            {
              g.setColor(GameCanvas.COLOR_WHITE);
            }

            // Labels with an index above enabledCount are drawn purple.
            if(base > enabledCount)
            {
              g.setColor(GameCanvas.COLOR_PURPLE);
            }

            switch(align)
            {
              case ALIGN_CENTER:
              {
                if(base < labels.length)
                {
                  // Centres against the whole menu width, not one cell: 35 * 1 - 20 = 15, halved
                  // to 7, less 5, gives an offset of 2.
                  scy = (cellWidth * columnCount) - GameCanvas.stringWidth(labels[base], GameCanvas.smallFont);
                  scy /= 2;
                  scy -= 5;
                }
                break;
              }
            }

            // Cells past the end of labels draw no text.
            if(base < labels.length)
            {
              g.drawString(labels[base],
                x + sep + 9 + scy, 
                y - scrollPixels + lh + 5, Graphics.TOP | Graphics.LEFT);
            }
          }
        }

        /* Rotated marker on the selected cell */
        if(cursor == j * columnCount + i && subtitles == GameCanvas.selectedSubtitles)
        {
          // Reference comparison on the array, with no focus check; if both arrays are null, this
          // also counts as a match.
          GameMidlet.gameCanvas.drawRotatedImage(g, GameCanvas.adImage, 
            x + 9,
            y + lh + 20,
            GameCanvas.ROTATE_180);
        }
      }
    }

    // Second pass, so the cursor border is drawn over every cell and neighbouring cells cannot
    // cover it.
    for(j = scrollRow; j < scrollRow + rowCount; j ++)
    {
      for(i = 0; i < columnCount; i ++)
      {
        x = originX + cellWidth * i + sep;
        y = originY + cellHeight * (j - scrollRow) + sep;

        base = (j * columnCount + i);

        // In effect this runs only when hideEmpty is false, icons is non-null, the index is within
        // icons and no explicit bounds are set.
        if((icons != null || hideEmpty) && !hideEmpty && base < icons.length && cellX == null)
        {
          if(cursor == base && focused == this)
          {
            if(flashing)
            {
              g.setColor(animTick % 255, animTick % 255, 0);
            }
            else
            {
              g.setColor(GameCanvas.COLOR_YELLOW);
            }

            g.drawRoundRect(x + sep + 4, 
              y - scrollPixels + lh + 4,
              cellWidth - 1, cellHeight, 3, 3);
          }
        }
      }
    }

    // Restores a full-screen clip so that later drawing is not confined to the menu.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public int getCursor()
  {
    // Indices at or beyond itemCount, which can be reached in a partly filled last row, are
    // reported as -1.
    return (itemCount > 0 && cursor < itemCount)? cursor : -1;
  }

  public void onKey(int k)
  {
    int action = 0;

    // Negative key codes are matched as their positive value.
    k = Math.abs(k);

    if(!enabled)
    {
      return;
    }

    // Checked before keysEnabled, so selecting still fires action 0 when navigation keys are off.
    if(GameCanvas.isFireKey(k))
    {
      if(getCursor() >= 0 && getCursor() < itemCount)
      {
        fireEvent(0, getCursor());
      }
    }

    if(!keysEnabled)
    {
      return;
    }

    switch(k)
    {
      case Canvas.UP:
      case Canvas.KEY_NUM2:
      {
        if(totalRows > 1)
        {
          action = 1;

          if(scrollRow > 0)
          {
            // Scrolls up when the cursor is on the top visible row: with 3 columns, cursor 7 is on
            // row 2, and scrollRow 2 gives 0, so scrollRow becomes 1.
            if(cursor / columnCount - scrollRow <= 0)
            {
              scrollRow --;
            }
          }

          if(cursor < columnCount)
          {
            if(wrapAround)
            {
              action = 0;
            }
            else
            {
              // Jumps to the first cell of the last row and scrolls so that row shows: 5 total
              // rows with 3 visible give scrollRow 2.
              cursor = (totalRows - 1) * columnCount;

              if(rowCount > totalRows)
              {
                scrollRow = 0;
              }
              else
              {
                scrollRow = totalRows - rowCount;
              }
            }
          }
          else
          {
            cursor -= columnCount;
          }
        }
        break;
      }

      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
      {
        if(columnCount > 1)
        {
          action = 1;

          /* -1: the cursor leaves the grid on the left */
          if(cursor == 0 && wrapAround)
          {
            // Fires -1 at cell 0; the next check then leaves the cursor in place.
            fireEvent(-1, 0);
          }

          if(cursor < 1)
          {
            if(wrapAround)
            {
              action = 0;
            }
            else
            {
              cursor = itemCount - 1;
              scrollRow = Math.max(0, totalRows - rowCount);
            }
          }
          else
          {
            cursor --;

            if(wrapAround)
            {
              // Stepping left from column 0 would land in the last column of the row above, so the
              // move is undone and -1 is fired: with 3 columns, cursor 3 becomes 2, 2 % 3 == 2, so
              // it returns to 3.
              if(cursor % columnCount == columnCount - 1)
              {
                cursor ++;
                fireEvent(-1, 0);
              }
            }
          }
        }
        break;
      }

      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
      {
        if(columnCount > 1)
        {
          action = 1;

          // Bounded by full rows rather than itemCount, so the cursor can enter empty slots in the
          // last row.
          if(cursor < totalRows * columnCount - 1)
          {
            cursor ++;

            if(wrapAround)
            {
              /* -2: the cursor leaves the grid on the right */
              if(cursor % columnCount == 0)
              {
                cursor --;
                fireEvent(-2, 0);
              }
            }
          }
          else
          {
            if(wrapAround)
            {
              action = 0;
            }
            else
            {
              cursor = 0;
              scrollRow = 0;
            }
          }
        }

        break;
      }

      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
      {
        if(totalRows > 1)
        {
          action = 1;

          if(totalRows - scrollRow > rowCount)
          {
            // Scrolls down when rows remain below the window and the cursor is on the last visible
            // row: with 5 total rows, scrollRow 0 and 3 visible, cursor row 2 gives 2 >= 2, so
            // scrollRow becomes 1.
            if(cursor / columnCount - scrollRow >= rowCount - 1)
            {
              scrollRow ++;
            }
          }

          if(cursor < (totalRows - 1) * columnCount)
          {
            // Moves down one row, keeping the same column.
            cursor += columnCount;
          }
          else
          {
            if(wrapAround)
            {
              action = 0;
            }
            else
            {
              cursor = 0;
              scrollRow = 0;
            }
          }
        }
        break;
      }
    }
  }

  public void advanceScroll()
  {
    if(clipEnabled)
    {
      // Stops once the last row is within the window.
      if(scrollRow < totalRows - rowCount)
      {
        scrollPixels += 2;

        // With cellHeight 19, a whole row is scrolled after 10 calls (20 >= 19), and the pixel
        // offset starts again at 0.
        if(scrollPixels >= cellHeight)
        {
          scrollPixels = 0;
          scrollRow ++;

          scrollAccum = 0;
        }
      }
    }
  }
}
