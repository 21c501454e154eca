/*
 * Gathers SAX character chunks in a FastTextBuffer whose growth is capped at an expected length,
 * and passes the joined text to the inherited flushCharacters(String).
 */
package com.nordedex.saxbuilder;

import org.jdom.JDOMFactory;
import org.xml.sax.SAXException;

public class FastSAXHandler extends ModifiedSAXHandler
{
    public FastTextBuffer textBuffer = new FastTextBuffer();

    public FastSAXHandler(JDOMFactory factory, long expectedSize) {
        super(factory);

        textBuffer.setMaxExpectedSize((int) expectedSize);

    }


    @Override
    public void characters(char[] ac, int i, int j)
    throws SAXException
    {
        if(suppress || j == 0)
            return;
        // Flush on a switch between CDATA and plain text, so the two kinds never share one
        // buffered string.
        if(previousCDATA != inCDATA)
            flushCharacters();
        textBuffer.append(ac, i, j);

    }

    @Override
    public void flushCharacters()
    throws SAXException
    {
        String s = textBuffer.takeText();
        flushCharacters(s);
    }


}
