/*
 * Base for book readers that pull text one byte at a time from a shared seekable stream and report
 * how far they have read.
 */
package app.filebrowser;

public abstract class BookParser
{
	public SeekableInputStream stream;
	public abstract String getEncoding();
	public abstract int readChar();
	public int getProgress()
    {
    	int progress=0;
    	// Progress is in tenths of a percent: 250 of 1000 bytes gives 250, while position 0 or an
    	// empty stream reports 1.
    	if (stream.size() > 0 && 0 < (progress=(int) ((long) stream.getPosition()*1000/stream.size())))
    		return progress;
    	return 1;
    }
    public BookParser(SeekableInputStream input) 
    {
    	stream = input;
    }
}
