/*
 * A single-line text-entry row with phone-style multi-tap input. handleKey edits the TextBuffer
 * from digit keys, using the keyTable block chosen by languageIndex, and also handles cursor
 * moves, deletion and language switching. drawItem and drawText draw the label, the box, the
 * multi-tap highlight, a blinking cursor and horizontally scrolled text. The select key toggles
 * focus and mirrors it into Palette.editing, which stops the list from moving. ItemForm calls
 * drawItem every frame and handleKey only for the selected row.
 */
package app.filebrowser;

import javax.microedition.lcdui.Canvas;

public final class TextField extends FileCommand {
   // multi-tap characters per digit key: rows 0-9 Latin, rows 10-19 Cyrillic
   private static char[][] keyTable = {{' ', '0'}, {'.', ',', '/', ':', '"', '(', ')', '1'}, {'a', 'b', 'c', '2'},
         {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},
         {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {' ', '0'},
         {'.', ',', '/', ':', '"', '(', ')', '1'}, {'\u0430', '\u0431', '\u0432', '\u0433', '2'},
         {'\u0434', '\u0435', '\u0451', '\u0436', '\u0437', '3'}, {'\u0438', '\u0439', '\u043a', '\u043b', '4'},
         {'\u043c', '\u043d', '\u043e', '\u043f', '5'}, {'\u0440', '\u0441', '\u0442', '\u0443', '6'},
         {'\u0444', '\u0445', '\u0446', '\u0447', '7'}, {'\u0448', '\u0449', '\u044a', '\u044b', '8'},
         {'\u044c', '\u044d', '\u044e', '\u044f', '9'}};
   /**
    * The length of languageNames bounds the language cycle, and languageIndex * 10 picks that
    * language's block of keyTable. The index is static, so every field shares it.
    */
   public static String[] languageNames = {"EN", "RU"};
   public static int languageIndex = 0;
   public TextBuffer text;
   /**
    * The cursor shows once the clock passes blinkTime, and drawText then re-arms it 385 ms ahead.
    */
   private long blinkTime;
   private long now;
   /**
    * A repeat of the same key before this time cycles the last character instead of inserting a
    * new one; 0 closes the window.
    */
   private long multitapExpiry;
   private int charIndex;
   public boolean focused = false;
   /**
    * Zero or negative shift applied to the text so the cursor stays inside the box.
    */
   private int scrollX;
   private int lastKey;

   public TextField(MainScreen app, String text, int fontIndex) {
      super(app);
      this.type = 5;
      this.stage = 1;
      this.scrollX = 0;
      // Two lines: the label, then the input box.
      this.rowHeight = (byte)(lineHeight * 2);
      this.text = new TextBuffer(text, fontIndex);
   }

   public final void drawText(int x, int y, int boxWidth) {
      try {
         int maxWidth = width - lineHeight - x - 6;
         // scrollX keeps the cursor (x + cursorX + scrollX) between x and maxWidth by shifting the
         // text left or right.
         if(this.text.cursorX + x + this.scrollX < x) {
            // Cursor left of the box start: for example, cursorX 0 with scrollX -30 resets scrollX
            // to 0.
            this.scrollX = -this.text.cursorX;
         }

         if(this.text.cursorX + x + this.scrollX > maxWidth) {
            // Cursor past the right limit: with x 10, maxWidth 150 and cursorX 200, scrollX
            // becomes -(210 - 150) = -60, so the cursor lands at 150.
            this.scrollX = -(this.text.cursorX + x - maxWidth);
         }

         if(this.stage == 1) {
            Palette.setColor(120, 120, 120);
         } else {
            Palette.setColor(217, 217, 217);
         }

         if(boxWidth <= 0) {
            // A non-positive boxWidth sizes the box to the text width plus 6 pixels of padding,
            // adjusted by scrollX.
            boxWidth = fonts[(fontIndex << 1) + this.text.fontIndex].stringWidth(this.text.toString()) + 6 + this.scrollX;
         }

         if(boxWidth > maxWidth) {
            boxWidth = maxWidth;
         }

         graphics.drawRect(x, y + 3, boxWidth, lineHeight - 3);
         if(this.focused) {
            Palette.setColor(255, 255, 255);
            graphics.fillRect(x + 1, y + 4, boxWidth - 1, lineHeight - 4);
            Palette.setColor(208, 208, 208);
            graphics.drawLine(x + 1, y + 4, x + boxWidth - 1, y + 4);
            graphics.drawLine(x + 1, y + 4, x + 1, y + lineHeight - 1);
         }

         // highlight the character still being cycled by multi-tap
         Palette.setColor(181, 211, 255);
         if(this.text.cursor > 0 && System.currentTimeMillis() < this.multitapExpiry) {
            // The highlight spans the width of the character just before the cursor, which is the
            // one being cycled.
            graphics.fillRect(3 + this.text.cursorX + x + this.scrollX - this.text.charWidths[this.text.cursor - 1], y + 4, this.text.charWidths[this.text.cursor - 1], lineHeight - 4);
         }

         if(this.stage == 1) {
            Palette.setColor(0);
         } else {
            Palette.setColor(150, 150, 150);
         }

         if(this.focused && (now = System.currentTimeMillis()) > this.blinkTime) {
            graphics.fillRect(3 + this.text.cursorX + x + this.scrollX, y + 4, 1, lineHeight - 4);
            // When more than 385 ms have passed and no key is down, blinkTime moves 385 ms ahead,
            // hiding the cursor for that span. While a key is held it stays visible.
            if(now > this.blinkTime + 385L & keyCode == 0) {
               this.blinkTime = System.currentTimeMillis() + 385L;
            }
         }

         // The clip keeps scrolled text inside the box; afterwards it is restored to the area
         // below the header, not to the full app.
         graphics.setClip(x + 3, lineHeight * 2, boxWidth - 4, height - lineHeight);
         graphics.setFont(fonts[(fontIndex << 1) + this.text.fontIndex]);
         graphics.drawString(this.text.toString(), x + 3 + this.scrollX, y + 3, 0);
         graphics.setClip(0, lineHeight * 2, width, height - lineHeight);
      } catch (Throwable ignored) {
      }
   }

   public final int drawItem(int y, int maxWidth) {
      // The box sits one line below the label, raised 3 pixels.
      drawText(10, y + (lineHeight * 2) + lineHeight - 3, maxWidth);
      Palette.setColor(0);
      MainScreen.drawString(this.name, 16, y + (lineHeight * 2), 0);
      return this.rowHeight = (byte)(lineHeight * 2);
   }

   public final void handleKey() {
      // Acts on the first frame of a press, or every frame once the key has been held 10 frames.
      if(heldFrames == 0 | heldFrames >= 10) {
         if(this.focused) {
            if(keyCode >= Canvas.KEY_NUM0 & keyCode <= Canvas.KEY_NUM9) {
               // Same key within the window cycles through its row. For example, in EN, key 2
               // gives 'a', then 'b', 'c', '2', and wraps back to 'a'.
               if(System.currentTimeMillis() <= this.multitapExpiry && this.lastKey == keyCode) {
                  if(this.text.cursor > 0) {
                     if(this.charIndex < keyTable[languageIndex * 10 + keyCode - Canvas.KEY_NUM0].length - 1) {
                        ++this.charIndex;
                     } else {
                        this.charIndex = 0;
                     }

                     this.text.buffer.setCharAt(this.text.cursor - 1, keyTable[languageIndex * 10 + keyCode - Canvas.KEY_NUM0][this.charIndex]);
                     // Only the replaced character's width changes; setPosition then recomputes
                     // cursorX from all widths.
                     this.text.charWidths[this.text.cursor - 1] = fonts[(fontIndex << 1) + this.text.fontIndex].charWidth(this.text.buffer.charAt(this.text.cursor - 1));
                     this.text.setPosition(this.text.cursor);
                     this.multitapExpiry = System.currentTimeMillis() + 756L;
                  }
               } else {
                  // A new key, or one pressed after the window closed, records lastKey and inserts
                  // the first character of its row at the cursor.
                  char[] chars = keyTable[languageIndex * 10 + (this.lastKey = keyCode) - Canvas.KEY_NUM0];
                  this.charIndex = 0;
                  char letter = chars[0];
                  // Insertion is refused at maxLength, and that closes the multi-tap window.
                  if(this.text.buffer.length() < this.text.maxLength) {
                     this.text.buffer.insert(this.text.cursor, letter);
                     int length = this.text.buffer.length();

                     // Insertion shifts every later character, so all widths are rebuilt. The
                     // length check above keeps every index below maxLength.
                     for(int index = 0; index < length; ++index) {
                        this.text.charWidths[index] = fonts[(fontIndex << 1) + this.text.fontIndex].charWidth(this.text.buffer.charAt(index));
                     }

                     this.text.setPosition(this.text.cursor + 1);
                     this.multitapExpiry = System.currentTimeMillis() + 756L;
                  } else {
                     this.multitapExpiry = 0L;
                  }
               }
            } else if(keyCode != -7 && keyCode != -8) {
               if(keyCode == -3) {
                  // setPosition ignores moves past either end. Closing the window makes the next
                  // digit insert a new character.
                  this.text.setPosition(this.text.cursor - 1);
                  this.multitapExpiry = 0L;
               } else if(keyCode == -4) {
                  this.text.setPosition(this.text.cursor + 1);
                  this.multitapExpiry = 0L;
               } else if(keyCode == Canvas.KEY_POUND) {
                  // Cycles EN, RU and back to EN; only new keystrokes use the new block.
                  languageIndex = languageIndex >= languageNames.length - 1?0:languageIndex + 1;
               }
            } else {
               // Deletes the character before the cursor, then rebuilds the widths and steps the
               // cursor back.
               if(this.text.cursor > 0 && this.text.buffer.length() > 0) {
                  this.text.buffer.deleteCharAt(this.text.cursor - 1);
                  int length = this.text.buffer.length();

                  for(int index = 0; index < length; ++index) {
                     this.text.charWidths[index] = fonts[(fontIndex << 1) + this.text.fontIndex].charWidth(this.text.buffer.charAt(index));
                  }

                  this.text.setPosition(this.text.cursor - 1);
               }

               // The window closes even when nothing was deleted.
               this.multitapExpiry = 0L;
            }
         }

         // Runs after the editing branch, so pressing select while focused only unfocuses. It
         // toggles only for stage 1 fields, and the cursor jumps to the end of the text.
         if(keyCode == -5 & heldFrames == 0 & this.stage == 1) {
            Palette.editing = this.focused = !this.focused;
            this.text.setPosition(this.text.toString().length());
         }

      }
   }
}
