/*
 * A scrolling list panel that a Bag screen draws for its GameCanvas owner. layout turns a bounding
 * box and item count into row, text and scroll bar geometry and must run before handleKey or
 * paint, which read those values. handleKey moves the selection with wrap-around, paint draws the
 * frame, the scroll bar and the visible rows through paintItem, and updateSelection caches the
 * selected label so paint can scroll it sideways when it does not fit. The class only reads items
 * and labels, taken as parallel lists by index; in modes 4 and 9 entries are String arrays,
 * otherwise each item is a short array with a String label.
 */
package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollList {
   protected ObjectList labels;
   private GameCanvas owner;
   protected ObjectList items;
   protected boolean focused;
   private int itemCount;
   private Bag screen;
   private int visibleRowCount;
   /**
    * Static, so every list shares one row height, and each constructor overwrites it for all
    * instances.
    */
   private static byte rowHeight = 20;
   private int iconOffset;
   private int drawRowCount;
   protected int selectedIndex;
   private int scrollBarX;
   private int cursorRow;
   private int thumbY;
   private int thumbWidth;
   private int thumbHeight;
   private int trackTop;
   private int trackLength;
   private int textX;
   private int textY;
   private int selectedTextWidth;
   private int textClipWidth;
   private int scrollOffset;
   private String selectedText;
   private byte anchor;
   private int borderColor;
   private int panelColor;
   private int normalColor;
   private int selectedBg;
   private boolean textFits;
   private int left;
   private int top;
   private int width;
   private int height;
   private int right;
   private int bottom;
   private int contentLeft;
   private int contentTop;
   private int contentWidth;
   private int contentHeight;
   private int lastRowY;
   protected boolean hasSelection;

   public ScrollList(GameCanvas owner, Bag screen) {
      this.owner = owner;
      this.screen = screen;
      // Row height is the owner's fontHeight plus 4, e.g. 14 gives 18; the byte cast wraps values
      // above 127.
      rowHeight = (byte)(owner.fontHeight + 2);
      rowHeight = (byte)(rowHeight + 2);
   }

   /**
    * itemCount is the larger of count and the current items size. With height 100 and rowHeight
    * 18, visibleRowCount is 94 / 20 = 4 and drawRowCount is at most 5, one extra row that the clip
    * cuts off. count must be at least 2, since the thumb position divides by count - 1.
    */
   protected final void layout(int left, int top, int width, int height, int count, int iconOffset) {
      this.screen.bindCurrentList();
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.itemCount = count;
      if (this.items != null && this.items.count() > count) {
         this.itemCount = this.items.count();
      }

      this.right = left + width;
      this.bottom = top + height;
      this.contentLeft = left + 4;
      this.contentTop = top + 5;
      this.contentWidth = width - 18;
      this.contentHeight = height - 9;
      // Top of the bottom row, where rows start when anchor is 1.
      this.lastRowY = this.contentTop + this.contentHeight - rowHeight - 2;
      this.visibleRowCount = (height - 6) / (rowHeight + 2);
      if (this.visibleRowCount + 1 > this.itemCount) {
         this.drawRowCount = this.itemCount;
      } else {
         this.drawRowCount = this.visibleRowCount + 1;
      }

      // reset sets selectedIndex to 0 before the thumb position is computed, so a fresh layout
      // always puts the thumb at trackTop.
      this.reset();
      this.hasSelection = true;
      this.scrollBarX = this.right - 11;
      this.trackTop = top + 11;
      this.thumbY = top + 11;
      this.thumbWidth = 6;
      // Thumb length is the track share of visible rows: a 100 px tall list gives 78 px, and 4 of
      // 10 items gives 31, clamped between 3 and 78.
      this.thumbHeight = (this.bottom - top - 22) * this.visibleRowCount / count;
      if (this.thumbHeight < 3) {
         this.thumbHeight = 3;
      } else if (this.thumbHeight > this.bottom - top - 22) {
         this.thumbHeight = this.bottom - top - 22;
      }

      // Travel left for the thumb, 78 - 31 = 47 in the same example.
      this.trackLength = this.bottom - top - 22 - this.thumbHeight;
      this.thumbY = this.trackTop + this.selectedIndex * this.trackLength / (count - 1);
      this.iconOffset = iconOffset;
      this.textX = this.contentLeft + 2 + iconOffset;
      // Mode 8 keeps 55 px free on the right, where paintItem draws a number for each row.
      if (this.screen.mode != 8) {
         this.textClipWidth = this.contentWidth - 4 - iconOffset;
      } else {
         this.textClipWidth = this.contentWidth - 55;
      }

      // Colours go back to style 0 on every layout, so a caller wanting another style sets it
      // afterwards.
      this.setStyle(0);
      this.updateSelection();
   }

   protected final void reset() {
      this.selectedIndex = 0;
      this.cursorRow = 0;
      this.anchor = 0;
   }

   /**
    * Key codes 2 or 128 move up and 4 or 8192 move down, both wrapping around the ends. anchor 1
    * lays rows out from the bottom, anchor 0 from the top.
    */
   protected final void handleKey() {
      switch(GameCanvas.pressedKeys) {
      case 2:
      case 128:
         // Adding itemCount before subtracting keeps the remainder non-negative, so 0 wraps to
         // itemCount - 1.
         this.selectedIndex = (this.selectedIndex + this.itemCount - 1) % this.itemCount;
         if (this.selectedIndex == this.itemCount - 1) {
            // After wrapping to the last item the cursor goes to the bottom visible row and anchor
            // 1 lays the list out from the bottom.
            this.cursorRow = this.visibleRowCount - 1;
            this.thumbY = this.trackTop + this.selectedIndex * this.trackLength / (this.itemCount - 1);
            this.anchor = 1;
            this.updateSelection();
         } else {
            // At the top row the cursor stays put and the window scrolls with the selection.
            if (this.cursorRow == 0) {
               this.anchor = 0;
            } else {
               --this.cursorRow;
            }

            // Thumb moves in proportion to the index: with trackLength 47 and 10 items, index 9
            // lands at trackTop + 47.
            this.thumbY = this.trackTop + this.selectedIndex * this.trackLength / (this.itemCount - 1);
            this.updateSelection();
         }
         break;
      case 4:
      case 8192:
         // Down wraps from the last item to 0, which resets the cursor and anchors the list at the
         // top again.
         this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
         if (this.selectedIndex == 0) {
            this.cursorRow = 0;
            this.thumbY = this.trackTop + this.selectedIndex * this.trackLength / (this.itemCount - 1);
            this.anchor = 0;
            this.updateSelection();
         } else {
            // At the bottom visible row the cursor stays and anchor 1 scrolls the window down.
            if (this.cursorRow == this.visibleRowCount - 1) {
               this.anchor = 1;
            } else {
               ++this.cursorRow;
            }

            this.thumbY = this.trackTop + this.selectedIndex * this.trackLength / (this.itemCount - 1);
            this.updateSelection();
         }
      }

   }

   protected final void paint(Graphics g) {
      Bag.fillBevelRect(g, this.left, this.top, this.width, this.height, 3, this.borderColor);
      Bag.fillBevelRect(g, this.left + 1, this.top + 2, this.width - 3, this.height - 4, 2, this.panelColor);
      // Scroll bar track, arrows and thumb are drawn before clipping, since they lie outside the
      // content clip set next.
      Bag.fillBevelRect(g, this.scrollBarX, this.top + 4, 7, this.height - 8, 2, 16053965);
      GameUtils.drawDirectionIcon(g, this.scrollBarX, this.top + 6, 4734530, 0);
      GameUtils.drawDirectionIcon(g, this.scrollBarX, this.bottom - 9, 4734530, 1);
      Bag.fillBevelRect(g, this.scrollBarX, this.top + 10, this.thumbWidth, this.bottom - this.top - 20, 1, 4734530);
      Bag.fillBevelRect(g, this.scrollBarX + 1, this.thumbY, this.thumbWidth - 2, this.thumbHeight, 1, 16772998);
      this.clipToBounds(g);
      int row;
      int x;
      switch(this.anchor) {
      case 0:
         // Row r shows item selectedIndex - cursorRow + r; with index 7 and cursorRow 2 the rows
         // show items 5, 6, 7 and on.
         for(row = 0; row < this.drawRowCount; ++row) {
            x = this.contentLeft;
            int y = this.contentTop + row * (rowHeight + 2);
            if (this.selectedIndex - this.cursorRow + row == this.selectedIndex && this.hasSelection) {
               // The selected row is drawn 2 px up and left, and markItem records where it landed.
               x -= 2;
               y -= 2;
               this.paintItem(g, x, y, this.selectedIndex - this.cursorRow + row);
               this.markItem(y);
            } else {
               this.paintItem(g, x, y, this.selectedIndex - this.cursorRow + row);
            }
         }
         break;
      case 1:
         // rows are laid out upwards from the bottom of the list
         for(row = 0; row < this.drawRowCount; ++row) {
            x = this.contentLeft;
            int y = this.lastRowY - row * (rowHeight + 2);
            if (this.selectedIndex + this.visibleRowCount - this.cursorRow - 1 - row == this.selectedIndex && this.hasSelection) {
               x -= 2;
               y -= 2;
               this.paintItem(g, x, y, this.selectedIndex + this.visibleRowCount - this.cursorRow - 1 - row);
               this.markItem(y);
            } else {
               this.paintItem(g, x, y, this.selectedIndex + this.visibleRowCount - this.cursorRow - 1 - row);
            }
         }
      }

      // The marquee advances one pixel per paint and restarts once it has moved the text width
      // plus the clip width, which is when the text has passed fully out of the left edge.
      if ((this.focused || this.screen.mode == 8) && this.selectedText != null) {
         if (this.scrollOffset < this.selectedTextWidth + this.textClipWidth) {
            ++this.scrollOffset;
         } else {
            this.scrollOffset = 0;
         }
      }

   }

   private void markItem(int y) {
      // While actionState is 24 or 25 the last recorded panel position is kept.
      if (this.screen.actionState != 24 && this.screen.actionState != 25) {
         this.screen.panelX = this.contentLeft;
         this.screen.panelY = y;
      }
   }

   private void paintItem(Graphics g, int x, int y, int index) {
      if (index == this.selectedIndex && this.hasSelection) {
         Bag.fillBevelRect(g, x, y, this.contentWidth, rowHeight, 2, this.selectedBg);
      } else {
         Bag.fillBevelRect(g, x, y, this.contentWidth, rowHeight, 2, this.normalColor);
      }

      if (this.items != null && index < this.items.count()) {
         // Text is centred in the row and then lowered 2 px: rowHeight 18 with fontHeight 14 gives
         // (4 >> 1) + 2 = 4.
         this.textY = y + (rowHeight - this.owner.fontHeight >> 1);
         this.textY += 2;
         short style = 0;
         short[] item;
         String shown;
         int widthSum;
         String label;
         switch(this.screen.mode) {
         case 4:
            String[] fields = (String[])this.items.getItem(index);
            GameCanvas.drawColoredText(g, fields[3], 0, this.textX, this.textY, 0, false);
            // A sixth field of "0" picks the left 15 by 13 region of taskImage, anything else the
            // region at x 15, right-aligned at the text area edge.
            if (fields[6].equals("0")) {
               g.drawRegion(this.screen.taskImage, 0, 0, 15, 13, Sprite.TRANS_NONE, this.textX + this.textClipWidth - 1, this.textY + 2, Graphics.TOP | Graphics.RIGHT);
            } else {
               g.drawRegion(this.screen.taskImage, 15, 0, 15, 13, Sprite.TRANS_NONE, this.textX + this.textClipWidth - 1, this.textY + 2, Graphics.TOP | Graphics.RIGHT);
            }
            break;
         case 9:
            String[] entry = (String[])this.items.getItem(index);
            GameCanvas.drawColoredText(g, entry[1], 0, this.textX, this.textY, 0, false);
            break;
         default:
            item = (short[])this.items.getItem(index);
            // item[20] gives the text style unless item[0] is a prop id, in which case style stays
            // 0.
            if (!GameCanvas.isPropId(item[0])) {
               style = item[20];
            }

            label = (String)this.labels.getItem(index);
            if (this.owner.font.stringWidth(label) > this.textClipWidth) {
               // cut the label with an ellipsis where it would overflow the text area
               shown = null;
               widthSum = 0;

               // Char widths are summed until the next one plus the ellipsis would pass the clip;
               // with a 60 px clip, 9 px ellipsis and 7 px chars, the eighth char gives 56 + 9 =
               // 65, so seven chars are kept before the ellipsis.
               for(int charIndex = 0; charIndex < label.length(); ++charIndex) {
                  char c = label.charAt(charIndex);
                  widthSum += this.owner.font.charWidth(c);
                  if (widthSum + this.screen.ellipsisWidth > this.textClipWidth) {
                     this.textFits = false;
                     shown = label.substring(0, charIndex) + "...";
                     break;
                  }
               }
            } else {
               this.textFits = true;
               shown = label;
            }

            // textFits is shared by all rows, so this reads the value just set for this row's
            // label.
            if (!this.textFits && index == this.selectedIndex && (this.focused || this.screen.mode == 8)) {
               // the selected label that does not fit scrolls through the text area
               g.setClip(this.textX, this.textY, this.textClipWidth, rowHeight);
               // The text starts at the right edge of the clip and moves left as scrollOffset
               // grows.
               GameCanvas.drawColoredText(g, this.selectedText, style, this.textX + this.textClipWidth - this.scrollOffset, this.textY, 0, false);
               // The content clip is restored so later rows are not cut to this text area.
               this.clipToBounds(g);
            } else {
               GameCanvas.drawColoredText(g, shown, style, this.textX, this.textY, 0, false);
            }

            if (this.screen.isUnidentified(item)) {
               this.screen.paintCoin(g, x + this.iconOffset, y);
            }

            if (this.iconOffset != 0) {
               y += 2;
               // A red square goes behind the icon in modes 1 and 2 when owner.stats[1] is below
               // item[2], for items that are not prop ids.
               if (!GameCanvas.isPropId(item[0]) && (this.screen.mode == 2 || this.screen.mode == 1) && this.owner.stats[1] < item[2]) {
                  g.setColor(16711680);
                  g.fillRect(x, y - 1, 16, 16);
               }

               ++x;
               this.screen.paintItem(g, item, x, y);
            }

            if (this.screen.mode == 8) {
               this.screen.drawNumber(g, this.owner.getStat(item, 3), x + this.contentWidth - 3, y + 3, 24, 0);
            }
         }

      }
   }

   protected final void updateSelection() {
      // Nothing changes when the selection has no item, so the previous selectedText and
      // scrollOffset stay.
      if (this.items != null && this.selectedIndex < this.items.count() && this.items.getItem(this.selectedIndex) != null) {
         switch(this.screen.mode) {
         case 4:
            this.selectedText = ((String[])this.labels.getItem(this.selectedIndex))[3];
            break;
         case 9:
            this.selectedText = ((String[])this.labels.getItem(this.selectedIndex))[1];
            break;
         default:
            this.selectedText = (String)this.labels.getItem(this.selectedIndex);
         }

         // Starting at clip width minus 10 puts the marquee text 10 px into the text area rather
         // than at its right edge.
         this.scrollOffset = this.textClipWidth - 10;
         this.selectedTextWidth = this.owner.font.stringWidth(this.selectedText);
      }

   }

   private void clipToBounds(Graphics g) {
      g.setClip(this.contentLeft - 3, this.contentTop - 2, this.contentWidth + 3, this.contentHeight + 2);
   }

   protected final short[] getSelectedItem() {
      // Returns null when there are no items or the index is past the end.
      return this.items != null && this.selectedIndex < this.items.count() ? (short[])this.items.getItem(this.selectedIndex) : null;
   }

   protected final void setStyle(int style) {
      // selectedBg is reset on every call and only style 3 overrides it; any other style number
      // leaves the previous border, panel and row colours.
      this.selectedBg = 16756126;
      switch(style) {
      case 0:
         this.borderColor = 6131300;
         this.panelColor = 13556144;
         this.normalColor = 12162186;
         break;
      case 1:
         this.borderColor = 7888243;
         this.panelColor = 13944030;
         this.normalColor = 7953779;
         break;
      case 2:
         this.borderColor = 6131300;
         this.panelColor = 13556144;
         this.normalColor = 6131300;
         break;
      case 3:
         this.borderColor = 7888243;
         this.panelColor = 8292251;
         this.normalColor = 4734530;
         this.selectedBg = 61934;
      }

   }
}
