/*
 * Adds buffered reading and seeking to the input of a StreamConnection. Bytes are pulled into a
 * 9096-byte buffer. pos counts every byte taken from the underlying stream, so the logical
 * position is pos minus the unread buffered bytes, and seek, skip, available and both read methods
 * rely on that. A seek back past the buffer closes the stream, reopens it from the connection and
 * skips forward from zero. Exceptions are swallowed, so read returns -1 and seek simply stops.
 */
package app.filebrowser;

import java.io.InputStream;

import javax.microedition.io.StreamConnection;

public final class ConnectionInputStream extends InputStream
{
	private byte[] buffer;
	private InputStream input;
	private StreamConnection connection;
	private int bufferSize = 9096;
	private int readIndex;
	private int bufferLimit;
			
	private int pos;
	private int size;
	
	public ConnectionInputStream(StreamConnection connection)
	{
		try
		{
			buffer = new byte[bufferSize];
			this.connection = connection;
			
			seek(0);
		}
		catch (Exception e) {}
	}
	
	private void update()
	{
		try
		{
			readIndex = 0;
			
			// Maps the -1 of end of stream to 0, so bufferLimit stays a byte count and read()
			// reports -1 once the buffer is empty.
			bufferLimit = Math.max(input.read(buffer), 0);
			
			pos += bufferLimit;
		}
		catch (Exception e) {}
	}
	
	public final int read()
	{
		int result = -1;
		
		try
		{
			if (readIndex >= bufferLimit) update();
			
			if (readIndex < bufferLimit)
			{
				result = buffer[readIndex++] & 0xFF;
			}
		}
		catch (Exception e) {}
		
		return result;
	}
	
	public final void seek(int value)
	{
		try
		{
			// A target inside the buffered window only moves readIndex: with pos 9096 and 9096
			// bytes buffered, seek(100) sets readIndex to 100.
			if (bufferLimit > 0 && value >= pos - bufferLimit && value <= pos)
			{
				readIndex = bufferLimit - (pos - value);
				return;
			}
			
			if (value > pos)
			{
				readIndex = bufferLimit;
				skip(value - pos);
				return;
			}
			
			if (input != null)
			{
				close();
			}
			
			input = connection.openInputStream();
			
			size = input.available();
			pos = 0;
			readIndex = 0;
			bufferLimit = 0;
			
			skip(value);
		}
		catch (Exception e) {}
	}
	
	public final long skip(long value)
	{
		long result = 0;
		
		try
		{
			if (value > 0 && readIndex + value <= bufferLimit)
			{
				readIndex += value;
				result = value;
			}
			else
			{
				pos += (result = input.skip(value - (bufferLimit - readIndex)));
				
				result += bufferLimit - readIndex;
				
				update();
			}
		}
		catch (Exception e) {}
		
		return result;
	}
	
	public final int read(byte[] bytes, int offset, int length)
	{
		int result = 0;
		int copied = 0;
		try
		{
			while (readIndex < bufferLimit && copied < length)
			{
				bytes[offset + copied++] = (byte) read();
			}
			
			if (length - copied > 0)
			{
				if ((result = input.read(bytes, offset + copied, length - copied)) < 0) return copied > 0 ? copied : -1;
				update();
			}
		}
		catch (Exception e) {}
		pos += result;
		return result + copied;
	}
	
	public final void close()
	{
		try
		{
			input.close();
		}
		catch (Exception e) {}
	}
	
	public final int available()
	{
		return size - pos + (bufferLimit - readIndex);
	}
	
	public final int read(byte[] bytes)
	{
		return read(bytes, 0, bytes.length);
	}
}
