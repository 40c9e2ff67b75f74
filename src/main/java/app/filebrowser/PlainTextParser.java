package app.filebrowser;

// плейн текст
public final class PlainTextParser extends BookParser
{
    /**
     * Default encoding unless a byte order mark or sampled bytes point to UTF-8.
     */
    private String encoding = new String(new byte[] {'w','i','n','d','o','w','s','-','1','2','5','1'});
    public PlainTextParser(SeekableInputStream input)
    {
    	super(input);
		// At most 1024 bytes are sampled; stream.size() runs before the null check.
		int n = 1024 > stream.size() ? stream.size() : 1024; // не больше 1к
		if (stream != null)
		{
			boolean utf8  = (stream.read() == 239) // если подряд стоят три байта,
				    && (stream.read() == 187) // равные заданным числам, то будт считать
				    && (stream.read() == 191);// что кодировка unicode
			if (utf8)
				encoding = new String(new byte[] {'U','T','F','-','8'});
			
			// узнаем есть ли (хм..) руские буквы
			stream.seek(0);
			int c;
			while (n-- > 0)
			{
				c = stream.read();
				// Any byte from 129 to 144 in the sample switches the guess to UTF-8.
				if ((c > 128) & (c < 145) & (c != 'R'))
				{
					encoding = new String(new byte[] {'U','T','F','-','8'});
				}
			}
			stream.seek(0);
		}
    }

    public final String getEncoding()
    {
        return encoding;
    }
    
    public final int readChar()
    {
    	return stream.read();
    }
}
