/*
 * Shows a file as hex bytes next to their characters and lets the user edit or delete bytes in
 * memory. The constructor adds the exit (23) and save (30) menu items and starts run on a thread.
 * run reads the whole input of the current FileTransfer into data. refresh handles keys and draws
 * the frame, and it does nothing until data exists. changes marks the edited offsets, and
 * selectionStart marks the lowest deleted offset; both are drawn in blue. Saving is done by
 * FileCommand's code 30, which writes data through source.
 */
package app.filebrowser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HexViewer extends BaseScreen implements Runnable {

	ByteArrayStream data;
	ByteArrayStream changes;
	int selectionStart;
	FileTransfer source;
	/**
	 * offset is the cursor's byte index. Each byte takes five character widths: three for "XX/" in
	 * the hex column and two in the character column. For example, 240 pixels at 6 per char gives
	 * 40 chars and 8 bytes per row.
	 */
	private int offset = 0, charsPerLine, visibleRows, topRow, bytesPerRow;
	private static byte charWidth;

	HexViewer(final MainScreen app) {
		super(app);
		this.selectionStart = -1;
		charWidth = (byte) fonts[0].charWidth('H');

		this.offset = 0;
		// set before the first frame's key handling divides by it
		this.bytesPerRow = width / charWidth / 5;
		this.topRow = 0;

		this.app.contextMenu.addItem("\u0412\u044b\u0445\u043e\u0434", 23);
		this.app.contextMenu.addItem("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", 30);
		new Thread(this).start();

	}

	public final void run() {
		try {

			Thread.sleep(12);

			// If app.transfer is null, the source already held is kept.
			if (this.app.transfer != null) {
				this.source = this.app.transfer;
			}
			if (this.source.input == null) {
				return;
			}
			byte[] array = new byte[this.source.input.available()];
			this.source.input.read(array);

			this.source.input.close();

			this.changes = new ByteArrayStream();
			// data is assigned last, so refresh draws nothing until the load has finished.
			this.data = new ByteArrayStream(array);

		} catch (Throwable e) {
			MainScreen.errorText(e);
		}
	}

	/**
	 * Out-of-range offsets give -1. Callers mask it with 0xff, so readWord at the last byte reads
	 * its high byte as 255.
	 */
	private byte byteAt(final int offset) {
		if (offset < 0 || offset >= this.data.count) {
			return -1;
		}
		return this.data.byteAt(offset);
	}

	/**
	 * Builds hex digits from the low end. 55 + mod gives 'A' to 'F' for 10 to 15, and single
	 * digits get a leading zero: 10 becomes "A", then "0A". Negative input yields an empty string.
	 */
	private static String toHex(int value) {
		int mod;
		char[] digits;
		if (value < 0) {
			return new String();
		}
		digits = new char[2];
		int position = 2;
		do {
			mod = value % 16;
			digits[--position] = (char) ((mod < 10) ? '0' + mod : 55 + mod);
			value = value / 16;
		} while (value != 0);
		String str = new String(digits, position, 2 - position);
		if (str.length() == 1) {
			return (new StringBuffer("0")).append(str).toString();
		}
		return str;
	}

	/**
	 * Reads a little-endian 16-bit value: the bytes 0x34, 0x12 at the cursor give 0x1234, which is
	 * 4660.
	 */
	private int readWord() {
		try {
			int low, high;
			low = byteAt(this.offset);
			high = byteAt(this.offset + 1);
			int value;
			low = (low & 0xff);
			high = (high & 0xff) << 8;
			value = low + high;
			return value;
		} catch (Exception ex) {
		}
		return 0;
	}

	// Windows-1251 characters for the bytes 0x80..0xBF
	private static final char highHalfChars[] = { 1026, 1027, 8218, 1107, 8222, 8230, 8224,
			8225, 8364, 8240, 1033, 8249, 1034, 1036, 1035, 1039, 1106, 8216, 8217,
			8220, 8221, 8226, 8211, 8212, '\0', 8482, 1113, 8250, 1114, 1116, 1115,
			1119, 160, 1038, 1118, 1032, 164, 1168, 166, 167, 1025, 169, 1028, 171,
			172, 173, 174, 1031, 176, 177, 1030, 1110, 1169, 181, 182, 183, 1105,
			8470, 1108, 187, 1112, 1029, 1109, 1111 };

	final void refresh() {
		if (this.data == null) {
			return;
		}
		try {

			// Keys are handled only while heldFrames is 0 or above 10 and the context menu is
			// closed.
			if ((heldFrames == 0 || heldFrames > 10) & !this.app.contextMenu.opened) {

				// Row moves are clamped to the data. With 100 bytes and 8 per row, -2 from offset
				// 95 lands on 99, and -1 from offset 5 lands on 0.
				if (keyCode == -2) {
					this.offset = this.offset + this.bytesPerRow > this.data.count - 1 ? this.data.count - 1
							: this.offset + this.bytesPerRow;
				}
				if (keyCode == -1) {
					this.offset = this.offset - this.bytesPerRow > 0 ? this.offset - this.bytesPerRow : 0;
				}
				if (keyCode == -4) {
					this.offset = this.offset >= this.data.count - 1 ? this.data.count - 1 : this.offset + 1;
				}
				if (keyCode == -3) {

					this.offset = this.offset > 0 ? this.offset - 1 : 0;
				}
				// topRow moves by at most one row per frame, so the cursor row stays within topRow
				// to topRow + visibleRows - 1.
				if (this.topRow > this.offset / this.bytesPerRow) {
					this.topRow = this.topRow - 1;
				}
				if (this.offset / this.bytesPerRow >= this.topRow + this.visibleRows) {
					this.topRow = this.topRow + 1;
				}
				// KEY_NUM3 adds one to the byte and KEY_NUM1 subtracts one. The byte cast wraps,
				// so 0xFF + 1 becomes 0x00. The offset is also flagged in changes.
				if ((keyCode == Canvas.KEY_NUM3 | keyCode == Canvas.KEY_NUM1)) {
					this.changes.setByte(this.offset, (byte) 1);
					if (keyCode == Canvas.KEY_NUM3) {
						this.data.setByte(this.offset, (byte) (this.data.byteAt(this.offset) + 1));
					} else {
						this.data.setByte(this.offset, (byte) (this.data.byteAt(this.offset) - 1));
					}
				}
				// Deleting shifts every later byte left, so selectionStart is lowered to the
				// earliest deleted offset. Everything from there on is then highlighted.
				if (keyCode == -8 | keyCode == Canvas.KEY_NUM7) {

					if (this.selectionStart < 0 || this.selectionStart > this.offset) {
						this.selectionStart = this.offset;
					}

					// remove the byte under the cursor
					ByteArrayStream array = this.data;
					int start = this.offset;
					if (start < 0 || start >= array.count) {
					} else {
						if (start >= array.count) {
							array.count = start;
						} else {
							// Copies each following byte one place left, then drops the last slot
							// by decrementing count. After deleting the final byte, offset equals
							// count, and the status lines are skipped.
							while (start < array.count - 1) {
								array.buf[start] = array.buf[++start];
							}
						}
						--array.count;
					}
				}
			}

			// Layout is recomputed every frame. The clip leaves two lines free at the top and two
			// at the bottom for the status panel.
			this.charsPerLine = this.width / charWidth;
			this.visibleRows = MainScreen.visibleRows - 2;
			this.bytesPerRow = this.charsPerLine / 5;
			this.graphics.setClip(0, this.lineHeight << 1, width, height
					- (this.lineHeight << 2));

			Palette.setColor(200, 200, 200);
			// The separator sits half a character before the character column, which starts at
			// bytesPerRow * 3 character widths.
			this.graphics.drawLine(charWidth * this.bytesPerRow * 3 - charWidth / 2,
					this.lineHeight << 1, charWidth * this.bytesPerRow * 3 - charWidth / 2,
					this.height - (this.lineHeight << 1));

			Palette.setColor(209, 232, 255);
			// The cursor is boxed in the hex column, at a three-character pitch, and filled in the
			// character column, at a two-character pitch after the separator.
			this.graphics.fillRect(this.offset % this.bytesPerRow * (charWidth * 3),
					(this.lineHeight << 1) - this.topRow * this.lineHeight + this.offset
							/ this.bytesPerRow * this.lineHeight, charWidth << 1,
					this.lineHeight);
			Palette.setColor(102, 167, 232);
			this.graphics.drawRect(this.offset % this.bytesPerRow * (charWidth * 3),
					(this.lineHeight << 1) - this.topRow * this.lineHeight + this.offset
							/ this.bytesPerRow * this.lineHeight, charWidth << 1,
					this.lineHeight);
			this.graphics.fillRect(this.offset % this.bytesPerRow * (charWidth << 1)
					+ charWidth * this.bytesPerRow * 3,
					(this.lineHeight << 1) - this.topRow * this.lineHeight + this.offset
							/ this.bytesPerRow * this.lineHeight, charWidth << 1,
					this.lineHeight);

			Palette.setColor(240, 240, 240);
			this.graphics.fillRect(0, this.height - (this.lineHeight << 2), this.width,
					this.lineHeight << 1);
			Palette.setColor(200, 200, 200);
			this.graphics.drawLine(0, this.height - (this.lineHeight << 2), this.width,
					this.height - (this.lineHeight << 2));

			Palette.setColor(0x000000);
			if (this.offset >= 0 & this.offset < this.data.count) {

				MainScreen.drawString((new StringBuffer("8 bit:").append(byteAt(this.offset) & 0xff))
						.toString(), 0, this.height - (this.lineHeight << 2), 0);
				MainScreen.drawString((new StringBuffer("16 bit:").append(readWord())).toString(),
						0, this.height - this.lineHeight * 3, 0);
				MainScreen.drawString((new StringBuffer("size:").append(this.data.count)).toString(),
						this.width, this.height - this.lineHeight * 3,
						Graphics.RIGHT | Graphics.TOP);
				MainScreen.drawString((new StringBuffer("offset:").append(this.offset)).toString(),
						this.width, this.height - (this.lineHeight << 2),
						Graphics.RIGHT | Graphics.TOP);
			}
			// Drawing starts with the first byte of topRow. At the end of data the current row
			// stops, and each remaining row stops at once.
			int index = this.topRow * this.bytesPerRow;
			int x = 0;
			int y = 0;
			while (y < this.visibleRows) {
				x = 0;
				while (x < this.bytesPerRow) {
					if (index < 0 || index >= this.data.count) {
						break;
					}
					// Changed bytes and bytes at or after the selection start are drawn in blue.
					if (changes.byteAt(index) > 0
							| (index >= selectionStart & selectionStart >= 0)) {
						Palette.setColor(0xe9e9ff);
						// The cursor's cell keeps its own highlight instead of being painted over.
						if (this.offset != index) {

							this.graphics.fillRect((charWidth << 1) * x + charWidth
									* this.bytesPerRow * 3, (this.lineHeight << 1)
									+ this.lineHeight * y - 2, charWidth << 1,
									this.lineHeight);
						}
						Palette.setColor(0x0000e9);

					} else {
						Palette.setColor(0);
					}

					MainScreen.drawString(
							(new StringBuffer().append(toHex(byteAt(index) & 0xff)))
									.append("/").toString(), charWidth * x * 3,
							(this.lineHeight << 1) + this.lineHeight * y, 0);
					Palette.setColor(0x000000);

					int value = byteAt(index) & 0xff;
					// Bytes below 32 show as '.'. Bytes from 0xC0 up add 848, so 192 becomes char
					// 1040. Bytes from 0x80 to 0xBF come from highHalfChars, and the rest map
					// directly.
					String str = (value < 32 ? "." : (value >= 0xc0 ? String
							.valueOf((char) (value + 848))
							: (value >= 128 ? String.valueOf(highHalfChars[value - 128])
									: String.valueOf((char) value))));

					MainScreen.drawString(str, charWidth * this.bytesPerRow * 3 + (charWidth << 1) * x
							+ charWidth, (this.lineHeight << 1) + this.lineHeight * y,
							Graphics.HCENTER | Graphics.TOP);

					index++;
					x++;
				}
				y++;
			}
			// The clip is restored so later drawing can reach the whole screen.
			this.graphics.setClip(0, 0, this.width, this.height);

		} catch (Exception e) {
			app.showMessage(MainScreen.errorText(e));
		}
	}

}
