package app.filebrowser;

public abstract class BookParser
{
	public SeekableInputStream stream;
	public abstract String getEncoding();
	public abstract int readChar();
	public int getProgress()
    {
    	int t=0;
    	// Progress per thousand, never below 1, so a started book shows some progress.
    	if (stream.size() > 0 && 0 < (t=(int) ((long) stream.getPosition()*1000/stream.size())))
    		return t;
    	return 1;
    }
    public BookParser(SeekableInputStream ds) 
    {
    	stream = ds;
    }
}
