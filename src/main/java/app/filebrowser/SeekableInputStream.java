/*
 * Contract shared by the book readers: a stream with a known size, random access by position and
 * writing a byte range back at a file offset.
 */
package app.filebrowser;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream
{
	public abstract int size();
	public abstract void seek(int position);
	public abstract int available();
	public abstract int skip(int n) throws IOException;
	public abstract void close();
	public abstract int read();
	public abstract int getPosition();
	public abstract int read(byte[] b, int off, int len);
	public abstract void writeRange(byte[] b, int off, int len) throws IOException;
	
	public int read(byte[] data)
	{
		// Reads into the whole array starting at index 0.
		return read(data, 0, data.length);
	}
	
	public final void write(byte[] b, int off) throws IOException
	{
		// Writes the entire array, with off used as the file offset.
		writeRange(b, off, b.length);
	}
}
