/*
 * Seekable stream that reports size 0 and tracks only how many bytes have been read. Seeking
 * resets the inner stream and skips forward, and any failure clears the shared seekSupported flag.
 */
package app.filebrowser;

import java.io.IOException;

// stub
public final class NullFileStream extends SeekableInputStream
{
	/**
	 * Static and shared by every instance, and once cleared it is not set back by this class.
	 */
	public static boolean seekSupported = true;
    private javax.microedition.io.file.FileConnection connection;
    private java.io.InputStream stream;
    private int position;

	public final int read()
    {  	
    	try 
    	{
			int b = stream.read();
			// End of stream does not advance the position.
			if (b != -1) position++;
			return b;
		}
    	catch (java.io.IOException e)
    	{
			return -1;
		}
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
        // As in FileStream, off is the file offset to write at, and the data always comes from
        // b[0].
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
        return 0 - position;
    }

    public final int size()
    {
        return 0;
    }

    public final void seek(int k)
    {
    	try
    	{
    		// This relies on reset returning to the start of the stream, and any Throwable,
    		// including an unsupported reset, marks seeking as unsupported.
    		stream.reset();
    		stream.skip(k);
    	}
    	catch (Throwable e)
    	{
    		seekSupported = false;
    	}
    }
    
    public final int skip(int k) throws java.io.IOException
    {
    	int skipped = (int)stream.skip(k);
    	position += skipped;
    	return skipped;
    }
    
    public final void close()
    {
    	try
    	{
    		stream.close();
    		// The position is cleared only if closing succeeds.
    		position = 0;
    	}
    	catch (IOException e)
    	{    	
    	}
    }
}
