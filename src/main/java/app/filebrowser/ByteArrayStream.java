/*
 * Holds a whole file in memory as a byte array and reads it from a cursor that stops at count.
 * Writing back to a file is refused, while setByte lets a caller fill the array byte by byte and
 * grows it when needed.
 */
package app.filebrowser;

import java.io.IOException;

public final class ByteArrayStream extends SeekableInputStream
{
	public byte[] buf;
	public int count;
	private int position;
	
	public ByteArrayStream(byte[] data)
    {
        buf = data;
        position = 0;
        count = buf.length;
    }
	
	public final int getPosition()
	{
		return position;
	}
	
	public ByteArrayStream()
    {
		buf = new byte[1024];
		count = 0;
    }
	
	public final int read()
    {
        if (position < count)
            return buf[position++] & 0xff;
        else
            return -1;
    }
	
	public final int read(byte[] b, int off, int len)
    {
		if (b == null)
            throw new NullPointerException();
        else if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        if (position >= count)
            return -1;
        // Clamps to the bytes left: with count 10, position 8 and len 5, only 2 bytes are copied.
        if (position + len > count)
            len = count - position;
        if (len <= 0)
            return 0;
        System.arraycopy(buf, position, b, off, len);
        position += len;
        return len;
    }
	
	public final void writeRange(byte[] b, int off, int len) throws IOException
    {
		throw new IOException("Нельзя записывать файл в heap");
    }
	
	public final void seek(int k)
    {
        position = k;
    }
	
	public final int skip(int i)
    {
        if (position + i > count)
            i = count - position;
        position += i;
        return i;
    }
	
	public final int available()
    {
        return count - position;
    }
	
	public final int size()
    {
        return count;
    }
	
	public final void reset()
    {
        position = 0;
    }
	
	public final void close()
    {
		buf = null;
    }
	
	public final byte byteAt(int i)
    {
		// Checks only the array length, not count, and returns -1 past the end of the array.
		return (i<buf.length) ? buf[i] : -1;
    }
	
	public final void setByte(int i, byte b)
    {
		if (i>=buf.length)
		{
			// The array grows past the requested index: with length 1024 and index 2000, the new
			// length is 4048.
			byte grown[] = new byte[i+buf.length+1024];
			System.arraycopy(buf, 0, grown, 0, buf.length);
			buf = grown;
			count = i;
		}
		buf[i] = b;
    }
}
