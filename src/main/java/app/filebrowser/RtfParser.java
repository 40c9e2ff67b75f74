package app.filebrowser;

import java.io.IOException;

public final class RtfParser extends BookParser
{
    private String encoding = new String();
    private int currentChar = 0;
    
    public RtfParser(SeekableInputStream input) throws java.io.IOException
    {
    	super(input);
		// Requires the file to begin with {\rtf; & reads all five bytes regardless.
		boolean rtf = (stream.read() == '{')
						& (stream.read() == '\\')
						& (stream.read() == 'r')
						& (stream.read() == 't')
						& (stream.read() == 'f');
		if (rtf)
		{
			encoding = "windows-1251";
			// back to the start, so that "\rtf1" is read as a control word, not as text
			stream.seek(0);
		}
		else throw new IOException("File is not Rich Text Format");
    }

    // пропустить эту группу целиком
    private void skipGroup()
    {
        // Starts at depth 0 and stops after the closing brace that takes depth below zero,
        // consuming it, or at the end of the stream.
        int depth = 0;
        do 
        {
            switch (currentChar)
            {
                case '{' :
                    depth++;
                    break;
                case '}' :
                    depth--;
                    break;
            }
            currentChar = stream.read();
        } while (depth >= 0 & currentChar != -1);
    }
    
    // превратить число червячный вид в десятичный
    private int parseHex(String str)
    {
    	int value = 0;
    	int len = str.length()-1;
    	for (int i=0; i<=len; i++)
    	{
    		currentChar = str.charAt(i);
    		// Subtracting 'a' - 10 gives 'a' - 10 again as offset, e.g. 'b' gives 98 - 87 = 11.
    		if ((currentChar >= 'a') & (currentChar <= 'f'))
    			currentChar -= 'a' - 10;
    		else
    		if ((currentChar >= 'A') & (currentChar <= 'F'))
    			currentChar -= 'A' - 10;
    		else
        	if ((currentChar >= '0') & (currentChar <= '9'))
    			currentChar -= '0';
    		value = (value << 4) + currentChar;
    	}
    	return value;
    }

    public final String getEncoding()
    {
        return encoding;
    }
    
    public final int getProgress()
    {
    	// Progress in tenths of a percent.
    	return stream.size() > 0 ? (int) ((long) stream.getPosition()*1000/stream.size()) : 0;
    }
    
    public final int readChar()
    {      
    	try
    	{
			currentChar = stream.read();
    		if (stream.size() <= 0) return -1;
    		while (currentChar != -1)
    		{
        	// { или } обозначают начало/конец группы
        	// они не отображаются на экране
    			switch (currentChar)
    			{
    			case '}' :
    			case '{' : case '\r' : case '\n' :
    				currentChar = stream.read();
    				break;
    			case '\\' :
    				// управляющее слово
    				String word = new String();
    				// Gathers the control word name, including digits and the quote of a hex
    				// escape, which ends after its two digits.
    				for (;;)
    				{
    					currentChar = stream.read();
    					if (currentChar == -1 | (word.length() == 3 & word.startsWith("'"))) break;
    					if (((currentChar >= 'a') & (currentChar <= 'z'))
    					   |((currentChar >= 'A') & (currentChar <= 'Z')|(currentChar=='\'')|(currentChar=='*')|(currentChar=='#')|(currentChar=='=')|((currentChar >= '0') & (currentChar <= '9'))))
                    		word += (char)currentChar;
    					else break;
    				}
    				// These destinations hold no readable text, so the whole group is skipped.
    				if (word.startsWith("fon"))
                        skipGroup();
                    else if (word.startsWith("col"))
                        skipGroup();
                    else if (word.startsWith("pict"))
                        skipGroup();
                    else if (word.startsWith("snex"))
                        skipGroup();
                    else if (word.startsWith("operator"))
                        skipGroup();
                    else if (word.startsWith("staticval"))
                        skipGroup();
                    else if (word.startsWith("doccomm"))
                        skipGroup();
                    else if (word.startsWith("company"))
                        skipGroup();
                    else if (word.startsWith("manager"))
                        skipGroup();
                    else if (word.startsWith("*"))
                        skipGroup();
                    else if (word.startsWith("'"))
                    {
                    	// символ, заданный шестнадцатеричным кодом
                    	stream.seek(stream.getPosition()-1);
                    	// Steps back one byte so the delimiter after the hex code is read again;
                    	// the decoded value becomes currentChar and is re-examined by the switch.
                    	currentChar = parseHex(word.substring(1));
                    }
                    continue;
    			default:
    				 return currentChar;
    			}
    		}
	    	return -1;
    	}
    	catch (Throwable th) {}
    	return -1;
    }
}
