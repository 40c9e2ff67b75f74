package app.filebrowser;

/**
 * Text with per-character pixel widths; cursorX is the pixel x of the cursor from the start of the
 * text.
 */
public final class TextBuffer {
   public StringBuffer buffer;
   int[] charWidths;
   int maxLength;
   int cursor;
   int cursorX;
   int fontIndex = 0;

   /**
    * Widths are stored for up to 128 characters, or for the whole initial text where it is longer.
    */
   public TextBuffer(String text, int fontIndex) {
      this.buffer = new StringBuffer(text);
      int textLength = text.length();
      this.maxLength = textLength > 128 ? textLength : 128;
      this.charWidths = new int[this.maxLength];
      this.fontIndex = fontIndex;

      for(int index = 0; index < textLength; ++index) {
         this.charWidths[index] = BaseScreen.fonts[(BaseScreen.fontIndex << 1) + this.fontIndex].charWidth(text.charAt(index));
      }

      this.setPosition(textLength);
   }

   // moves the cursor and recomputes its pixel offset
   public final void setPosition(int newPosition) {
      // Out-of-range positions are ignored and leave the cursor and cursorX unchanged, so moving past
      // either end is a no-op.
      if(newPosition >= 0 && newPosition <= this.buffer.length() && newPosition <= this.maxLength) {
         this.cursor = newPosition;
         int width = 0;
         if(this.cursor == 0) {
            width = 0;
         } else {
            // cursorX is the sum of the widths before the cursor; for example, widths 5, 6, 4 with
            // cursor 2 give cursorX 11.
            for(int index = 0; index < this.cursor; ++index) {
               width += this.charWidths[index];
            }
         }

         this.cursorX = width;
      }

   }

   public final String toString() {
      return this.buffer.toString();
   }
}
