/*
 * Reads a ZIP archive's table of contents on its own thread and builds FileCommand rows, each
 * carrying a ZipEntry, for a ZipBrowser. run finds the end record, then either walks the central
 * directory from its stored offset or, when mode is positive, scans local headers from the start.
 * app.progress runs from 0 to 1000 while loading, a value of -2 stops the loop, and -1 marks it
 * done. openStream refuses to extract until then, and reads and decompresses a member whole into
 * memory.
 */
package app.filebrowser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ZipLoader extends ArchiveEntry implements Runnable
{
	private MainScreen app;
	
	private SeekableInputStream source;
	
	private Vector entries;
	
	public static int mode;
	
	public ZipLoader(MainScreen app, SeekableInputStream source)
	{
		this.app = app;
		this.source = source;
		source.size();
		new Thread(this).start();
	}
	
	public final void run()
	{
		try
		{
			ZipEndRecord end = new ZipEndRecord(source);
			
			int offset = end.directoryOffset;
			
			short count = end.entryCount;
			
			if (end.comment != null && end.comment.length() > 0)
			{
				Palette.notifier.show("Комментарий: " + end.comment);
			}
			
			entries = new Vector();
			app.transfer.folder = new ZipBrowser(entries, app);
			
			if (mode > 0)
			{
				readLocalHeaders();
				return;
			}
			
			if (offset <= 0) throw new IOException("File ZIP corrupt");
			
			source.seek(offset);
			try
			{
				for (int i = 0; i < count; i++)
				{
					// Each central directory record holds a signature, two skipped version fields,
					// flags, method, time and date, CRC, the two sizes and three lengths, then 8
					// skipped bytes of disk and attribute fields and the local header offset.
					if (readUnsignedInt() != 33639248L) throw new IOException("Wrong Central Directory signature");
					if (app.progress == -2) return;
					
					source.skip(4);
					
					short flags = (short) readUnsignedShort();
					int method = readUnsignedShort();
					readUnsignedInt();
					readUnsignedInt();
					int compressedSize = readUnsignedInt();
					int size = readUnsignedInt();
					int filenameLength = readUnsignedShort();
					int extraLength = readUnsignedShort();
					int commentLength = readUnsignedShort();
					
					source.skip(8);
					int localOffset = readUnsignedInt();
					
					String filename = readString(filenameLength);
					
					FileCommand cmd = new FileCommand(app);
					ZipEntry entry = new ZipEntry(filename);
					cmd.entryInfo = entry;
					// stage is 1 for stored, 2 for Deflate or Deflate64, 0 for other methods or an
					// empty size, and 3 whenever encrypted, as the later assignments override.
					cmd.stage = (byte) (method == 0 ? 1 : (method == 8 || method == 9) ? 2 : 0);
					if (size <= 0 || compressedSize <= 0) cmd.stage = 0;
					if (isEncrypted(flags)) cmd.stage = 3;
					cmd.path = filename;
					cmd.name = filename;
					cmd.type = 5;
					
					if (filename.endsWith("/")) cmd.displayKind = 2;
					else cmd.classifyPath();
					
					cmd.displayKind = 2000;
					
					entries.addElement(cmd);
					
					// Scaled to thousandths: entry 50 of 200 gives 250.
					app.progress = i * 1000 / count;
					
					entry.setMethod(method);
					entry.setStreamed();
					entry.setUncompressedSize(size & 0xFFFFFFFFL);
					entry.compressedSize = compressedSize & 0xFFFFFFFFL;
					entry.setDataDescriptor();
					
					if (extraLength > 0) source.skip(extraLength);
					if (commentLength > 0) source.skip(commentLength);
					// The local header has 26 bytes before its name length field, so offset points
					// there and openStream reads the two lengths first.
					entry.offset = localOffset + 26;
					
					app.transfer.folder.addEntry(cmd);
				}
			}
			catch (Exception e)
			{
				MainScreen.showError(e);
			}
			
			app.transfer.folder.navigateTo(app.transfer.folder.path);
		
			app.progress = -1;
		}
		catch (Throwable e)
		{
			MainScreen.showError(e);
		}
	}
	
	private int readUnsignedShort() throws IOException
	{
		int i1 = source.read();
		int i2;
		// Only the last byte is checked for -1; values are little-endian.
		if ((i2 = source.read()) == -1) throw new IOException();
		return i1 & 0xFF | (i2 & 0xFF) << 8;
	}

	private int readUnsignedInt() throws IOException
	{
		int i1 = source.read();
		int i2 = source.read();
		int i3 = source.read();
		int i4;
		if ((i4 = source.read()) == -1) throw new IOException();
		// Little-endian: bytes 50 4B 01 02 give 0x02014B50. Values of 2^31 or more come out
		// negative, which is why callers mask with 0xFFFFFFFFL.
		return i1 & 0xFF | (i2 & 0xFF) << 8 | (i3 & 0xFF | (i4 & 0xFF) << 8) << 16;
	}
	
	// maps CP866 Cyrillic bytes to Unicode, other high bytes become spaces
	private String readString(int length)
	{
		if (length > 0) try
		{
			char[] chars = new char[length];
		
			for (int i = 0; i < length; i++)
			{
				chars[i] = (char) (source.read() & 0xFF);
			}
		
			for (int i = 0; i < length; i++)
			{
				int ch = chars[i];
				if (ch >= 128)
				{
					// Bytes below 128 stay as they are. Byte 128 becomes 128 - 112 + 1024 = 1040,
					// U+0410, and 224 becomes 1088. Bytes 240 and 241 become 1025 and 1105, and
					// every other high byte ends at 32, a space.
					if (ch < 176) ch -= 112;
					else if (ch >= 224 && ch < 240) ch -= 160;
					else if (ch == 240) ch = 1;
					else if (ch == 241) ch = 81;
					else ch = -992;
					ch += 1024;
				}
				chars[i] = (char) ch;
			}
			return new String(chars);
		}
		catch (Exception e) {}
		return new String();
	}
	
	public static String decodeWindows1251(byte[] bytes, int offset, int length)
	{  
		try
		{
			return new String(bytes, offset, length, "windows-1251");
		}
		catch (UnsupportedEncodingException e) {}
		return "";
	}
	
	private void readLocalHeaders()
	{
		source.seek(0);
		try
		{
			// In mode 1 headers must follow one another, each checked against 67324752, the same
			// four bytes findLocalHeader looks for; other modes search for the next signature.
			while (source.available() != 0 && (mode == 1 || findLocalHeader()) && (mode != 1 || readUnsignedInt() == 67324752L))
			{
				if (app.progress == -2) return;
				// Either way the stream now stands just past the 4-byte signature.
				int headerOffset = source.getPosition() - 4;
				source.skip(2);
				
				short flags = (short) readUnsignedShort();
				int method = readUnsignedShort();
				readUnsignedInt();
				readUnsignedInt();
				int compressedSize = readUnsignedInt();
				int size = readUnsignedInt();
				int filenameLength = readUnsignedShort();
				int extraLength = readUnsignedShort();
				
				String filename = readString(filenameLength);
				
				FileCommand cmd = new FileCommand(app);
				ZipEntry entry = new ZipEntry(filename);
				cmd.entryInfo = entry;
				cmd.stage = (byte) (method == 0 ? 1 : (method == 8 || method == 9 || method == 14) ? 2 : 0);
				if (size <= 0 || compressedSize <= 0) cmd.stage = 0;
				if (isEncrypted(flags)) cmd.stage = 3;
				cmd.path = filename;
				cmd.name = filename;
				cmd.type = 5;
				
				app.progress = (int) ((long) source.getPosition() * 1000 / (source.size() > 0 ? source.size() : 0));
				
				if (filename.endsWith("/")) cmd.displayKind = 2;
				else cmd.classifyPath();
				
				cmd.displayKind = 2000;
				
				entries.addElement(cmd);
					
				entry.setMethod(method);
				entry.setStreamed();
				entry.setUncompressedSize(size & 0xFFFFFFFFL);
				entry.compressedSize = compressedSize & 0xFFFFFFFFL;
				entry.setDataDescriptor();
				
				if (extraLength > 0) source.skip(extraLength);
				// Mode 3 leaves the data unskipped, so the next search scans through it byte by
				// byte.
				if (mode != 3) source.skip(compressedSize & 0xFFFFFFFFL);
				
				entry.offset = headerOffset + 26;
					
				app.transfer.folder.addEntry(cmd);
			}
		}
		catch (Throwable e)
		{
			MainScreen.showError(e);
		}
		app.transfer.folder.navigateTo(app.transfer.folder.path);
	
		app.progress = -1;
	}
	
	public final long getSize() { return -1; }
	
	private boolean findLocalHeader()
	{
		try
		{
			do
			{
				if (source.available() == 0) return false;
			}
			while (!(source.read() == 0x50 && source.read() == 0x4b && source.read() == 0x03 && source.read() == 0x04));
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}
	
	private static boolean isEncrypted(short flags)
    {
        // True when bit 0 or bit 6 of the flags is set.
        return !(((flags & 0xFFFF & 0x1) == 0) & ((flags & 0xFFFF & 0x40) == 0));
    }
    
	public final SeekableInputStream openStream(ArchiveEntry element) throws IOException
	{
		ZipEntry entry = (ZipEntry) element;
		if (entry == null) return null;
		if (app.progress >= 0) throw new IOException("File is not loaded yet");
		source.seek(entry.offset);
		
		// skip the local file name and extra field
		source.skip(readUnsignedShort() + readUnsignedShort());
		
		// the compressed data has to lie within the archive
		long remaining = (long) source.size() - source.getPosition();
		if (entry.compressedSize < 0 || entry.compressedSize > remaining) throw new IOException("File ZIP corrupt");
		
		switch (entry.method)
		{
			case 0:
			{
				// Stored data is returned as read; methods 8 and 9 go through DeflateDecoder with
				// the size from the directory, and the flag selects Deflate64.
				byte[] data = new byte[(int) entry.compressedSize];
				source.read(data);
			
				return new ByteArrayStream(data);
			}
		
			case 8:
			{
				byte[] data = new byte[(int) entry.compressedSize];
				source.read(data);
				
				return new ByteArrayStream(DeflateDecoder.inflate(data, (int) entry.getSize(), false));
			}
			
			case 9:
			{
				byte[] data = new byte[(int) entry.compressedSize];
				source.read(data);
			
				return new ByteArrayStream(DeflateDecoder.inflate(data, (int) entry.getSize(), true));
			}
			
			default:
			{
				throw new IOException("Method not support");
			}
		}
	}
}
