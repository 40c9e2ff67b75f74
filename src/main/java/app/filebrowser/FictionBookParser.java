/*
 * Pulls readable text out of a FictionBook XML file. The constructor takes the encoding from a
 * UTF-8 byte order mark, or else from the encoding attribute near the start of the file. It
 * rejects the file if that value is shorter than three characters. readChar then consumes every
 * tag and returns raw bytes only after a tag whose text ends in p, strong or emphasis, up to the
 * next tag.
 */
package app.filebrowser;

import java.io.IOException;

public final class FictionBookParser extends BookParser
{
	private boolean inParagraph = false;
    private String encoding = new String();
    
    public FictionBookParser(SeekableInputStream input) throws java.io.IOException
    {
		super(input);
		
		// The single & evaluates all three reads, so exactly three bytes are consumed whether or
		// not they form the 239, 187, 191 byte order mark.
		boolean utf8  = (stream.read() == 239)
						& (stream.read() == 187)
						& (stream.read() == 191);
		
		if (utf8) // если поток начинается с них, то
		{         // будт считать что кодировка unicode
			encoding = "utf-8";
		}
		else
		{
			encoding = readHeaderValue("encoding");
			// The header scan has moved past up to 256 bytes, so the stream is rewound before text
			// reading starts.
			stream.seek(0); // перемотать поток в начало
		} 
		// A value such as "utf-8" passes, but the empty string returned when no attribute is found
		// does not.
		if (encoding.length() < 3)
			throw new IOException("File is not FictionBook");
    }

    // Функция читает содержимое из значения заданной переменной в описании xml
    private String readHeaderValue(String searchTerm)
    {
        // Scans at most 256 bytes, decoded with the platform default charset. For
        // encoding="windows-1251" the scan yields windows-1251, and if there is no closing quote
        // it yields everything to the end of the buffer.
        byte[] bytes = new byte[256];
		stream.read(bytes);
		String header = new String(bytes);
        String value = new String();
        int termPos, quotePos;
        if ((termPos = header.indexOf(searchTerm)) < 0)
            return new String();
        if ((quotePos = header.indexOf('"', termPos)) < 0)
        	return new String();
        quotePos++;
        try {do
        {
            char c  = header.charAt(quotePos);
            if ((c == '"'))
                break;
            value += c;
            quotePos++;
        } while (true);}
        catch (IndexOutOfBoundsException exception) {}
        return value;
    }

    public final String getEncoding()
    {
        return encoding;
    }

    public final int readChar()
    {
    	int i;
    	String tag = new String();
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
                inParagraph = false; // итак читаем тег
                char ch;
                // читаем пока это не кончится
                while ((ch = (char)(stream.read())) != '>' & ch != (char) -1)
                {
                    tag += ch; // складываем в tag
                }
                // теперь tag содержит тег
                // параграф начался
                if (tag.endsWith("p")
                	|| tag.endsWith("strong")
                	|| tag.endsWith("emphasis"))
                {
                	inParagraph = true;
                }
            }
            else
            {
            	// Bytes outside those tags are dropped, and each returned value is a raw byte
            	// rather than a decoded character.
            	if (inParagraph) return i;
            }
    	}
    	while (true);
    	return -1;
    }
}
