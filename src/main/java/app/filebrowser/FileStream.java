/*
 * Reads a file through a ConnectionInputStream while keeping its own count of the read position.
 * The file size is taken once, from available() when the stream is opened. Writes open a separate
 * output stream at a given file offset, and openMillis holds how long the most recent open took.
 */
package app.filebrowser;

import java.io.IOException;

public final class FileStream extends SeekableInputStream
{
    private javax.microedition.io.file.FileConnection connection;
    private java.io.InputStream stream;
    private int totalSize;
    private int position;
    /**
     * Static, so it is shared by all instances and overwritten by each new FileStream.
     */
    public static long openMillis = 0;
    
    public FileStream(javax.microedition.io.file.FileConnection c) throws java.io.IOException
    {
    	long start = System.currentTimeMillis();
    	connection = c;
    	stream = new ConnectionInputStream(connection);
    	// Captured once here, and both available() and size() are computed from this fixed value.
    	totalSize = stream.available();
        position = 0;
    	openMillis = System.currentTimeMillis() - start;
    }

	public final int read()
    {
    	// Reads stop at the size recorded at open, even if the inner stream could return more.
    	if (available() != 0)
		{
    		try 
    		{
    			position++;
				return stream.read();
			}
    		catch (java.io.IOException e) 
			{
				return -1;
			}
		}
    	return -1;
    }
	
	public final int getPosition()
	{
		return position;
	}
	
	public final int read(byte[] b, int off, int len)
	{
		try
		{
			int count = stream.read(b, off, len);
			// A result of -1 or 0 leaves the position unchanged.
			if (count > 0) position += count;
			return count;
		}
		catch (java.io.IOException e)
		{
			return -1;
		}
	}
	
	public final void writeRange(byte[] b, int off, int len) throws IOException
    {
        // off here is the file offset to start writing at, while data is always taken from b[0];
        // errors reach the caller.
        java.io.OutputStream out = connection.openOutputStream(off);
        try
        {
        	out.write(b, 0, len);
        	out.flush();
        }
        finally
        {
        	out.close();
        }
    }
    
    public final int available()
    {
        return totalSize - position;
    }

    public final int size()
    {
        return totalSize;
    }

    public final void seek(int k)
    {
        // Both the local counter and the inner stream must move together, or getPosition and
        // available would drift from the real read point.
        position = k;
        ((ConnectionInputStream)stream).seek(k);
    }
    
    public final int skip(int k) throws java.io.IOException
    {
    	// Advances only by the count the inner stream reports, which can be less than requested.
    	int skipped = (int)stream.skip(k);
    	position += skipped;
    	return skipped;
    }
    
    public final void close()
    {
    	try
    	{
    		stream.close();
    		// The position is reset only when closing succeeds, and close errors are swallowed.
    		position = 0;
    	}
    	catch (IOException e)
    	{    	
    	}
    }
}
