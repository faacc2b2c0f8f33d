/*
 * Splits text into lines no wider than maxWidth pixels in the given font. A line is cut just
 * before the character that would make it too wide, and also at each delimiter, which is left out
 * of the output.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrap
{
    
    
    
    public static String[] wrapText(final String text, final Font font, final int maxWidth, final char delimiter)
    {
        final Vector vector = new Vector();
        try
        {
            // Appending the delimiter makes the final line flush at the end. A null text becomes
            // the string "null" through String.valueOf.
            final String buffer = new StringBuffer(String.valueOf(text)).append(delimiter).toString();
            int lastSpace = 0;
            int lineStart = 0;
            for(int pos = 0; pos < buffer.length(); pos++)
            {
                final char c = buffer.charAt(pos);
                final boolean end = c == delimiter;
                final boolean startLine = ((c == ' ' || c == ',') && isNarrowChar(c)) || end || !isNarrowChar(c);
                if(startLine)
                {
                    lastSpace = pos;
                }
                // Measures the pending line including the current character. A single character
                // wider than maxWidth therefore produces an empty line.
                final boolean doWrap = font.stringWidth( buffer.substring( lineStart, pos + 1) ) > maxWidth;
                if( doWrap || end)
                {
                    if(doWrap)
                    {
                        lastSpace = pos;
                    }
                    vector.addElement( buffer.substring(lineStart, lastSpace) );
                    if(end)
                    {
                        lineStart = lastSpace + 1;
                    }
                    else
                    {
                        // After a width break the overflowing character starts the next line,
                        // while after a delimiter lineStart skips past it.
                        lineStart = lastSpace;
                    }
                }
            }
        } catch(Exception ex)
        {
            // On any exception the lines collected so far are still returned.
            ErrorLog.log(ex, "subS");
        }
        // Copies the lines into the result array.
        final String[] str = new String[vector.size()];
        vector.copyInto(str);
        return str;
    }
    private static boolean isNarrowChar(final char c)
    {
        if((short) c < 255)
        {
            return true;
        }
        return false;
    }

}
