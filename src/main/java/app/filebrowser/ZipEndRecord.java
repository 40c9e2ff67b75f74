package app.filebrowser;

import java.io.IOException;

public final class ZipEndRecord
{
	public short entryCount;
	public int directoryOffset;
	public String comment = "";
	public int commentLengthOffset = 0;
	
	public SeekableInputStream stream;
	
	public ZipEndRecord(SeekableInputStream stream)
	{
		try
		{
			this.stream = stream;

			int size = stream.size();
			int length = size;
			// 65557 is the 22-byte record plus the largest comment of 65535 bytes.
			if (length >= 65557) length = 65557;

			byte[] readBuffer = new byte[length];

			// the last length bytes, wherever the stream stood before
			stream.seek(size - length);
			stream.read(readBuffer);

			int ptr;
			if (length >= 22)
			{
				// search backwards for the end of central directory signature
				ptr = length - 22;
				boolean found = false;
				while (ptr >= 0)
				{
					if (readBuffer[ptr] == 0x50 && readBuffer[ptr + 1] == 0x4b && readBuffer[ptr + 2] == 0x05 && readBuffer[ptr + 3] == 0x06)
					{
						found = true;
						break;
					}
					ptr--;
				}
				if (found)
				{
					// file offset of the comment length: 20 bytes into the record
					commentLengthOffset = size - length + ptr + 20;

					try
					{
						// skip the signature and disk numbers
						ptr += 4 + 6;

						// total number of entries in the central directory
						entryCount = (short) ((readBuffer[ptr] & 0xff) | ((readBuffer[ptr + 1] & 0xff) << 8));
						ptr += 6;

						// offset of the central directory from the start of the archive
						directoryOffset = (readBuffer[ptr] & 0xff) | ((readBuffer[ptr + 1] & 0xff) << 8) | ((readBuffer[ptr + 2] & 0xff) << 16) | ((readBuffer[ptr + 3] & 0xff) << 24);
						ptr += 4;

						// length of comment string
						int commentLength = (readBuffer[ptr] & 0xff) | ((readBuffer[ptr + 1] & 0xff) << 8);

						// comment
						ptr += 2;
						// A comment longer than the buffer throws here, and the count and offset
						// already read are kept.
						comment = ZipLoader.decodeWindows1251(readBuffer, ptr, commentLength).trim();
					}
					catch (Exception e)
					{
						MainScreen.showError(e);
					}
				}
			}
			else
			{
				throw new IOException("EndOfCentralDirectory->load Not able to read enough data from file.");
			}
		}	
		catch (Exception e)
		{
			MainScreen.showError(e);
		}
	}
}
