/*
 * Turns a string into its platform default bytes and decodes those bytes again as the named
 * charset.
 */
package app.filebrowser;

import java.io.UnsupportedEncodingException;

public final class Transcoder
{
    private String charsetName;

    public Transcoder(String s)
    {
        charsetName = s;
    }

    public final String convert(String s) throws UnsupportedEncodingException
    {
        // An unknown charset name throws UnsupportedEncodingException.
        return new String(s.getBytes(), charsetName);
    }
}
