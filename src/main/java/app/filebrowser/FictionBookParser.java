package app.filebrowser;

import java.io.IOException;

/**
 * Extracts text from FictionBook XML, returning only characters inside p, strong or emphasis tags.
 */
public final class FictionBookParser extends BookParser
{
	private boolean inParagraph = false;
    private String encoding = new String();
    
    public FictionBookParser(SeekableInputStream ds) throws java.io.IOException
    {
		super(ds);
		
		// Checks for the UTF-8 byte order mark; non-short-circuit & always consumes three bytes.
		boolean utf8  = (stream.read() == 239)
						& (stream.read() == 187)
						& (stream.read() == 191);
		
		if (utf8) // если поток начинается с них, то
		{         // будт считать что кодировка unicode
			encoding = "utf-8";
		}
		else
		{
			// Reads 256 bytes from offset 3, after the bytes already taken by the mark check,
			// before rewinding.
			encoding = readHeaderValue("encoding");
			stream.seek(0); // перемотать поток в начало
		} 
		// An encoding shorter than three characters, including a missing one, rejects the file.
		if (encoding.length() < 3)
			throw new IOException("File is not FictionBook");
    }

    // Функция читает содержимое из значения заданной переменной в описании xml
    private String readHeaderValue(String searchTerm)
    {
        byte[] tmp = new byte[256];
		// Only the first 256 bytes are searched, so the declaration must lie within them.
		stream.read(tmp);
		String s0 = new String(tmp);
        String operatorValue  = new String();
        int startpos, slashpos;
        if ((startpos = s0.indexOf(searchTerm)) < 0)
            return new String();
        if ((slashpos = s0.indexOf('"', startpos)) < 0)
        	return new String();
        slashpos++;
        try {do
        {
            char c  = s0.charAt(slashpos);
            if ((c == '"'))
                break;
            // Collects up to the next quote; a missing closing quote ends at the buffer end
            // through the caught exception.
            operatorValue  += (char)c;
            slashpos++;
        } while (true);}
        catch (IndexOutOfBoundsException exception) {}
        return operatorValue;
    }

    public final String getEncoding()
    {
        return encoding;
    }

    public final int readChar()
    {
    	int i;
    	String s0 = new String();
    	if (stream.size() > 0)
    	do
    	{
    		i = stream.read();
    		if (i == -1)
    		{
    			return -1;
    		}
    		else if (i == '<') // начался тег
            {
                // Any tag ends paragraph mode until a matching tag reopens it.
                inParagraph = false; // итак читаем тег
                char cr;
                // читаем пока это не кончится
                while ((cr = (char)(stream.read())) != '>' & cr != (char) -1)
                {
                    s0 += cr; // складываем в s0
                }
                // теперь s0 содержит тег
                // параграф начался
                if (s0.endsWith("p")
                	|| s0.endsWith("strong")
                	|| s0.endsWith("emphasis"))
                {
                	inParagraph = true;
                }
            }
            else
            {
            	// Text outside paragraphs is dropped and reading continues.
            	if (inParagraph) return i;
            }
    	}
    	while (true);
    	return -1;
    }
}
