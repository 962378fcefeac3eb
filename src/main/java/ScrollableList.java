/*
 * Shows a vertical list of byte-encoded text rows inside the widget bounds, with one highlighted
 * row that events 12 and 13 move, wrapping at both ends. setRows works out how many rows fit, then
 * either starts at the top margin or centres the rows. selectRow shifts scrollOffset so the
 * selection stays inside the bounds and shows or hides the optional up and down sprites through
 * updateButtons. Focus registers or unregisters the two events, and release drops focus and the
 * rows.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableList extends Widget {
   private byte[][] rows;
   private int indent;
   private int rowSpacing;
   private int topMargin;
   /**
    * Pixel offset of row 0 from the top of the bounds; it goes negative as the list scrolls down.
    */
   private int scrollOffset;
   private int visibleRows;
   private boolean canScrollUp;
   private boolean canScrollDown;
   private SpriteItem upButton;
   private SpriteItem downButton;
   /**
    * A negative value means no row is highlighted.
    */
   public int selectedRow;
   public boolean focused = false;
   public byte fontId;

   public ScrollableList(ClipRect rect, int[] textIds, byte fontId) {
      super(rect);
      this.indent = 4;
      this.rowSpacing = 9;
      this.topMargin = 1;
      this.fontId = fontId;
      super.kind = 8;
      this.loadRowsFromIds(textIds);
   }

   public ScrollableList(ClipRect rect, byte[][] rows, byte fontId) {
      super(rect);
      this.indent = 4;
      this.rowSpacing = 9;
      this.topMargin = 1;
      this.fontId = fontId;
      super.kind = 8;
      this.setRows(rows);
   }

   public final void setFocused(boolean focused) {
      // Returning early keeps the same events from being registered twice.
      if (this.focused == focused) {
         return;
      }

      this.focused = focused;
      if (this.focused) {
         super.register((byte)12);
         super.register((byte)13);
      } else {
         super.unregister((byte)12);
         super.unregister((byte)13);
      }

   }

   private void loadRowsFromIds(int[] textIds) {
      byte[][] loaded = new byte[textIds.length][];

      for(int i = 0; i < textIds.length; ++i) {
         loaded[i] = Assets.getBytes(textIds[i]);
      }

      this.setRows(loaded);
   }

   private void setRows(byte[][] rows) {
      this.rows = rows;
      // Each row takes lineHeight + rowSpacing, but the last row needs no spacing, hence the extra
      // spacing added to the height. Height 60, spacing 9 and line height 11 give 69 / 20 = 3
      // rows.
      this.visibleRows = (super.bounds.height + this.rowSpacing) / (BitmapFont.lineHeight(this.fontId) + this.rowSpacing);
      if (this.visibleRows < rows.length) {
         this.scrollOffset = this.topMargin;
         this.canScrollDown = true;
         this.canScrollUp = false;
      } else {
         // All rows fit, so centre them vertically
         int totalHeight = this.rows.length * (BitmapFont.lineHeight(this.fontId) + this.rowSpacing) - this.rowSpacing;
         // For 2 rows of height 11 the total is 2 * 20 - 9 = 31, so in a 60-pixel box the offset
         // is 29 >> 1 = 14.
         this.scrollOffset = super.bounds.height - totalHeight >> 1;
         if (this.visibleRows > rows.length) {
            this.visibleRows = rows.length;
         }
      }

      this.updateButtons();
      // New rows always take focus, which registers the navigation events.
      this.setFocused(true);
   }

   public final void setRow(int index, byte[] row) {
      this.rows[index] = row;
      super.repaint(super.layer);
   }

   /**
    * Scrolls only when not every row fits; a negative row is stored without scrolling.
    */
   public final void selectRow(int row) {
      this.selectedRow = row;
      if (this.selectedRow < 0) {
         return;
      }

      if (this.visibleRows < this.rows.length) {
         // When the row is above the top edge, scroll so it sits at topMargin as the first visible
         // row.
         if (this.scrollOffset + this.selectedRow * (BitmapFont.lineHeight(this.fontId) + this.rowSpacing) < 0) {
            this.scrollOffset = this.topMargin - this.selectedRow * (BitmapFont.lineHeight(this.fontId) + this.rowSpacing);
            this.canScrollDown = true;
            if (this.selectedRow == 0) {
               this.canScrollUp = false;
            }

            this.updateButtons();
            return;
         }

         if (this.scrollOffset + this.selectedRow * (BitmapFont.lineHeight(this.fontId) + this.rowSpacing) + BitmapFont.lineHeight(this.fontId) > super.bounds.height) {
            // When the row is past the bottom, scroll so it becomes the last of visibleRows rows.
            // With visibleRows 3, row 5 and a 20-pixel pitch, the offset is 1 + (3 - 1 - 5) * 20 =
            // -59.
            this.scrollOffset = this.topMargin + (this.visibleRows - 1 - this.selectedRow) * (BitmapFont.lineHeight(this.fontId) + this.rowSpacing);
            this.canScrollUp = true;
            if (this.selectedRow == this.rows.length - 1) {
               this.canScrollDown = false;
            }

            this.updateButtons();
         }
      }

   }

   public final ClipRect rowBounds(int row) {
      return new ClipRect(super.bounds.x + this.indent, super.bounds.y + this.scrollOffset + row * (BitmapFont.lineHeight(this.fontId) + this.rowSpacing), BitmapFont.textWidth(this.rows[row], this.fontId), BitmapFont.lineHeight(this.fontId));
   }

   public final void setScrollButtons(SpriteItem up, SpriteItem down) {
      this.upButton = up;
      this.downButton = down;
      this.updateButtons();
   }

   public final void updateButtons() {
      if (this.upButton != null) {
         this.upButton.setVisible(this.canScrollUp);
      }

      if (this.downButton != null) {
         this.downButton.setVisible(this.canScrollDown);
      }

   }

   /**
    * Every row is drawn at its scrolled position. The highlight box sits 3 pixels left of and 1
    * pixel above the row's text, and is 4 pixels wider than the text.
    */
   public final void paintShape(Graphics graphics) {
      for(int i = 0; i < this.rows.length; ++i) {
         BitmapFont.drawText(this.rows[i], super.bounds.x + this.indent, super.bounds.y + this.scrollOffset + i * (this.rowSpacing + BitmapFont.lineHeight(this.fontId)), graphics, this.fontId);
      }

      if (this.selectedRow >= 0 && this.focused) {
         graphics.setColor(0);
         graphics.drawRect(super.bounds.x + this.indent - 3, super.bounds.y + this.scrollOffset + this.selectedRow * (this.rowSpacing + BitmapFont.lineHeight(this.fontId)) - 1, BitmapFont.textWidth(this.rows[this.selectedRow], this.fontId) + 4, BitmapFont.lineHeight(this.fontId) + 1);
      }

   }

   public final void handleEvent(byte code) {
      if (code == 12) {
         // Moving up from row 0 wraps to the last row, and moving down from the last row wraps to
         // row 0.
         if (this.selectedRow == 0) {
            this.selectRow(this.rows.length - 1);
         } else {
            this.selectRow(this.selectedRow - 1);
         }

         super.repaint(super.layer);
      } else if (code == 13) {
         if (this.selectedRow == this.rows.length - 1) {
            this.selectRow(0);
         } else {
            this.selectRow(this.selectedRow + 1);
         }

         super.repaint(super.layer);
      }
   }

   /**
    * After this the list receives no navigation events and holds no rows.
    */
   public final void release() {
      this.setFocused(false);
      this.rows = null;
   }
}
