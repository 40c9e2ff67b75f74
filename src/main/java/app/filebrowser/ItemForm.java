/*
 * Holds a list of setting rows and, once per frame, both applies the current key to them and draws
 * them. addItem builds each row and appends it: a plain label, checkbox, range bar, colour picker,
 * checkbox with range bar, or text field. render then reads the shared keyCode and heldFrames,
 * moves the 1-based selection, and toggles or steps the selected row. It then draws every row top
 * to bottom, scrolling so the selection stays in view. The selected text field receives its keys
 * inside the draw loop, and its focus flag, through Palette.editing, blocks list navigation while
 * text is being edited.
 */
package app.filebrowser;

import javax.microedition.lcdui.Canvas;

public final class ItemForm extends BaseScreen {
   /**
    * Backing array that starts with room for four rows; only the first itemCount slots hold rows.
    */
   public FileCommand[] items;
   public int itemCount;
   private FileCommand selected;
   /**
    * 1-based: row k lives in items[k - 1], and render keeps the value within 1..itemCount.
    */
   private int selectedIndex;
   /**
    * Pixel offset added to every row's y. It is zero or negative and changes only when the
    * selected row leaves the visible area.
    */
   private int scrollY;
   /**
    * Screen y of the selected row, recomputed while that row is drawn.
    */
   private int itemY;

   public ItemForm(MainScreen screen) {
      super(screen);
      this.items = new FileCommand[4];
      this.itemCount = 0;
      this.selectedIndex = 1;
      this.scrollY = 0;
      this.itemY = 0;
   }

   /**
    * Type picks which arguments are kept: 1 keeps checked, 2 and 3 keep the min/current/max range,
    * 4 keeps both, and 5 swaps in a TextField built from value. colorIndex is stored
    * for every type.
    */
   public final FileCommand addItem(int colorIndex, int type, boolean checked, int minValue, int currentValue, int maxValue, String name, String value) {
      FileCommand item;
      (item = new FileCommand(app)).type = (byte)type;
      item.name = name;
      // Stage 1 leaves the row active: render only toggles or steps rows whose stage is neither 0
      // nor 5, and it draws stage 0 labels in grey.
      item.stage = 1;
      item.colorIndex = colorIndex;
      switch(type) {
      // Type 0 falls through to the shared break, so it only gets a one-line height. Type 4 gets
      // no height here, and render assigns one.
      case 0:
         item.rowHeight = (byte)(lineHeight);
      case 5:
      default:
         break;
      case 1:
         item.rowHeight = (byte)(lineHeight);
         item.checked = checked;
         break;
      case 2:
         item.rowHeight = (byte)(lineHeight * 2);
         item.value = (byte)currentValue;
         item.minValue = (byte)minValue;
         item.maxValue = (byte)maxValue;
         break;
      case 3:
         item.rowHeight = (byte)(lineHeight * 2);
         item.value = (byte)currentValue;
         item.minValue = (byte)minValue;
         item.maxValue = (byte)maxValue;
         break;
      case 4:
         item.name = name;
         item.checked = checked;
         item.value = (byte)currentValue;
         item.minValue = (byte)minValue;
         item.maxValue = (byte)maxValue;
         break;
      }

      // The FileCommand built above is dropped here, so a type 5 row never carries colorIndex or any
      // range values.
      if(type == 5) {
         (item = new TextField(app, value, 0)).name = name;
      }

      // grow the item array one slot at a time
      if(this.itemCount >= this.items.length) {
         // Every add beyond the first four rows copies the whole array.
         FileCommand[] grown = new FileCommand[this.items.length + 1];
         System.arraycopy(this.items, 0, grown, 0, this.items.length);
         this.items = grown;
      }

      this.items[this.itemCount] = item;
      ++this.itemCount;
      // The cached selection is reset to the first row on every add, while selectedIndex keeps its
      // value; render re-reads the selection from selectedIndex before using it.
      this.selected = this.items[0];
      return item;
   }

   public final void render() {
      try {
         // Input is applied only while no text field is focused, and only on the first frame of a
         // press or after more than 10 held frames, which gives auto-repeat.
         if(!Palette.editing && (heldFrames == 0 || heldFrames > 10)) {
            // -1 moves the selection up and -2 moves it down, each clamped so selectedIndex stays
            // within 1..itemCount.
            if(keyCode == -1 & this.selectedIndex > 1) {
               --this.selectedIndex;
            }

            if(keyCode == -2 & this.selectedIndex < this.itemCount) {
               ++this.selectedIndex;
            }

            // render expects at least one row: with none added, items[0] is null, the next access
            // throws, and the catch turns the frame into a no-op.
            this.selected = this.items[this.selectedIndex - 1];
            // Stage 0 and 5 rows cannot be toggled; the heldFrames == 0 test means a toggle only fires
            // on the first frame of a press, not while it repeats.
            if(this.selected.stage != 0 && this.selected.stage != 5 && (this.selected.type == 1 || this.selected.type == 4) && heldFrames == 0 && (keyCode == -5 || keyCode == Canvas.KEY_NUM5)) {
               this.selected.checked = !this.selected.checked;
            }

            // Unlike toggling, stepping has no heldFrames == 0 test, so holding -3 or -4 keeps
            // stepping once auto-repeat starts.
            if(this.selected.stage != 0 && this.selected.stage != 5 && (this.selected.type == 2 || this.selected.type == 3 || this.selected.type == 4)) {
               // The & 255 reads the byte fields as 0..255, so the value steps between minValue
               // and maxValue inclusive without going negative.
               if(keyCode == -3 && (this.selected.value & 255) > (this.selected.minValue & 255)) {
                  --this.selected.value;
               }

               if(keyCode == -4 && (this.selected.value & 255) < (this.selected.maxValue & 255)) {
                  ++this.selected.value;
               }
            }
         }

         // rowY is the running y offset of the next row, starting from the scroll offset,
         // which is zero or negative.
         int rowY = this.scrollY;
         MainScreen.drawScrollBar(1, this.selectedIndex, this.itemCount + 1, false, 0, 0, 0);

         // rowY grows by each drawn row's height, so a row's y depends on the heights of every row
         // before it.
         for(int index = 0; index < this.itemCount; ++index) {
            if(index == this.selectedIndex - 1) {
               // The list starts two lines down, below the header. The highlight is drawn before
               // the row content, so the row's text lands on top of it.
               this.itemY = (short)((lineHeight * 2) + rowY);
               // keep the selected item inside the visible list area
               if(this.itemY + this.selected.rowHeight > MainScreen.listHeight + (lineHeight * 2)) {
                  // Scrolls by one row height per frame. For example, lineHeight 20, listHeight
                  // 200, itemY 230 and rowHeight 20 give 250 > 240, so scrollY drops by 20 and the
                  // row is drawn 20 pixels higher on the next frame.
                  this.scrollY -= this.selected.rowHeight;
               } else if(this.itemY <= lineHeight * 2) {
                  // Snaps the row to the top edge at once: itemY 20 with lineHeight 20 adds 40 -
                  // 20 = 20 to scrollY.
                  this.scrollY += (lineHeight * 2) - this.itemY;
               }

               Palette.setColor(209, 232, 255);
               // Translucent fill plus outline, ending lineHeight pixels short of the right edge.
               MainScreen.fillTranslucent(0, this.itemY, width - lineHeight, this.selected.rowHeight, 120);
               Palette.setColor(102, 167, 232);
               graphics.drawRect(0, this.itemY, width - lineHeight - 1, this.selected.rowHeight);
            }

            FileCommand item;
            // Type 0 rows are labels with no control. Their height is reset every frame, so
            // setting or clearing a comment changes the height on the next draw.
            if((item = this.items[index]).type == 0) {
               if(item.stage != 0) {
                  Palette.setColor(0);
               } else {
                  Palette.setColor(112, 112, 112);
               }

               int boxSize = lineHeight - 4;
               MainScreen.drawString(item.name, boxSize + 4, (lineHeight * 2) + rowY, 0);
               item.rowHeight = (byte)lineHeight;
               if(this.selected == item) {
                  Palette.setColor(0, 124, 222);
               } else {
                  Palette.setColor(112, 112, 112);
               }

               if(item.comment != null && item.comment.length() > 0) {
                  // A comment adds one line below the label; rowHeight is a byte, so row heights
                  // must stay below 128 pixels.
                  item.rowHeight = (byte)(item.rowHeight + lineHeight);
                  Palette.setColor(112, 112, 112);
                  MainScreen.drawString(item.comment, boxSize + 4, lineHeight * 3 + rowY, 0);
               }

               rowY += item.rowHeight;
            }

            // Type 1 draws the label beside a square box, with an icon drawn inside the box when
            // checked. The box is blue when the row is selected.
            if(item.type == 1) {
               if(item.stage != 0) {
                  Palette.setColor(0);
               } else {
                  Palette.setColor(112, 112, 112);
               }

               int boxSize = lineHeight - 4;
               MainScreen.drawString(item.name, boxSize + 4, (lineHeight * 2) + rowY, 0);
               item.rowHeight = (byte)lineHeight;
               if(this.selected == item) {
                  Palette.setColor(0, 124, 222);
               } else {
                  Palette.setColor(112, 112, 112);
               }

               graphics.drawRect(2, (lineHeight * 2) + rowY + 2, boxSize, boxSize);
               if(item.checked) {
                  MainScreen.drawIcon(39, boxSize / 2 - 6, (lineHeight * 2) + (lineHeight / 2 - 8) + rowY);
               }

               if(item.comment != null && item.comment.length() > 0) {
                  item.rowHeight = (byte)(item.rowHeight + lineHeight);
                  Palette.setColor(112, 112, 112);
                  MainScreen.drawString(item.comment, boxSize + 4, lineHeight * 3 + rowY, 0);
               }

               rowY += item.rowHeight;
            }

            // Type 2 is a label over a bar whose dark fill is proportional to value within
            // minValue..maxValue. For example, bar width 200, min 0, max 10 and value 5 fill 200 *
            // 5 / 10 = 100 pixels. minValue must differ from maxValue, or the division throws and
            // the catch ends the frame.
            if(item.type == 2) {
               item.rowHeight = (byte)(lineHeight * 2);
               if(item.stage != 0) {
                  Palette.setColor(0);
               } else {
                  Palette.setColor(112, 112, 112);
               }

               MainScreen.drawString(item.name, 16, (lineHeight * 2) + rowY, 0);
               Palette.setColor(222, 222, 222);
               graphics.fillRect(10, lineHeight * 3 + rowY, width - lineHeight - 20, lineHeight - 6);
               Palette.setColor(123, 123, 123);
               graphics.fillRect(10, lineHeight * 3 + rowY, (width - lineHeight - 20) * ((item.value & 255) - (item.minValue & 255)) / ((item.maxValue & 255) - (item.minValue & 255)), lineHeight - 6);
               if(item.comment != null && item.comment.length() > 0) {
                  item.rowHeight = (byte)(item.rowHeight + lineHeight);
                  Palette.setColor(112, 112, 112);
                  MainScreen.drawString(item.comment, 16, (lineHeight * 4) + rowY, 0);
               }

               rowY += item.rowHeight;
            }

            // Type 3 draws one equal-width swatch per entry of colors, then a marker whose inner
            // square repeats the colour at index value.
            if(item.type == 3) {
               item.rowHeight = (byte)(lineHeight * 2);
               Palette.setColor(0);
               MainScreen.drawString(item.name, 16, (lineHeight * 2) + rowY, 0);
               // Type 3 requires colors to be set and non-empty, otherwise this divides
               // by zero.
               int swatchWidth = (width - 20) / item.colors.length;

               for(int swatch = 0; swatch < item.colors.length; ++swatch) {
                  Palette.setColor(item.colors[swatch]);
                  graphics.fillRect(10 + swatch * swatchWidth, lineHeight * 3 + rowY, swatchWidth, lineHeight - 6);
               }

               // marker over the chosen colour
               Palette.setColor(0);
               // The marker position uses the raw signed byte value, and maxValue must be
               // non-zero.
               graphics.fillRect(10 + (width - 20 - lineHeight - 10) * item.value / item.maxValue, lineHeight * 3 + rowY, lineHeight - 6, lineHeight - 6);
               // value must be a valid index into colors, so max should not exceed its
               // length minus one.
               Palette.setColor(item.colors[item.value]);
               // The inner square is inset 2 pixels inside the marker, so the black border stays
               // visible around the chosen colour.
               graphics.fillRect(10 + (width - 20 - lineHeight - 10) * item.value / item.maxValue + 2, lineHeight * 3 + rowY + 2, lineHeight - 10, lineHeight - 10);
               rowY += item.rowHeight;
            }

            // Type 4 puts a checkbox before the label and a range bar below it. The bar's fill is
            // left out while the row is at stage 0 or 5, leaving only the empty track.
            if(item.type == 4) {
               int boxSize = lineHeight - 4;
               if(this.selected != item) {
                  Palette.setColor(112, 112, 112);
               } else {
                  Palette.setColor(0, 124, 222);
               }

               graphics.drawRect(2, (lineHeight * 2) + rowY + 2, boxSize, boxSize);
               if(item.checked) {
                  MainScreen.drawIcon(39, boxSize / 2 - 6, (lineHeight * 2) + (lineHeight / 2 - 8) + rowY);
               }

               item.rowHeight = (byte)(lineHeight * 2);
               if(item.stage != 0) {
                  Palette.setColor(0);
               } else {
                  Palette.setColor(112, 112, 112);
               }

               MainScreen.drawString(item.name, boxSize + 16 + 4, (lineHeight * 2) + rowY, 0);
               Palette.setColor(222, 222, 222);
               graphics.fillRect(10, lineHeight * 3 + rowY, width - lineHeight - 20, lineHeight - 6);
               Palette.setColor(123, 123, 123);
               if(item.stage != 0 && item.stage != 5) {
                  graphics.fillRect(10, lineHeight * 3 + rowY, (width - lineHeight - 20) * ((item.value & 255) - (item.minValue & 255)) / ((item.maxValue & 255) - (item.minValue & 255)), lineHeight - 6);
               }

               if(item.comment != null && item.comment.length() > 0) {
                  item.rowHeight = (byte)(item.rowHeight + lineHeight);
                  Palette.setColor(112, 112, 112);
                  MainScreen.drawString(item.comment, 16, (lineHeight * 4) + rowY, 0);
               }

               rowY += item.rowHeight;
            }

            if(item.type == 5) {
               // drawItem returns the field's height, so the rows after it move down by that
               // amount.
               rowY += ((TextField)item).drawItem(rowY, width - lineHeight - 20);
            }

            // Only the selected text field reads keys, and it does so after being drawn, so an
            // edit shows on the next frame.
            if(index == this.selectedIndex - 1 & item.type == 5) {
               ((TextField)item).handleKey();
            }
         }
      } catch(Exception ignored) {
         // Any exception ends the frame silently, and rows after the one that failed are not drawn
         // this frame.
         return;
      }

   }
}
