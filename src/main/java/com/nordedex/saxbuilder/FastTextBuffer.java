/*
 * Accumulates character chunks into one String, which takeText returns while emptying the buffer.
 * A lone first chunk stays a String with no array copy. The second chunk moves it into the char
 * array, which grows in steps of half its old length and can be capped at an expected maximum.
 */
package com.nordedex.saxbuilder;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.StringBuilderUtilities;

/**
 This does not handle character references, or CDATA

 Append first, followed by take.
*/
public class FastTextBuffer {
        //special for performance when appending with large buffers
    private String text;
    private char[] buffer = new char[4096];
    private int size = 0;


    //see this.ensureCapacity
    private int maximumExpectedSize=0;


    public void setMaxExpectedSize(int maxExpectedSize) {
        this.maximumExpectedSize = maxExpectedSize;
    }

    public void append(char[] chars, int start, int length) {
        if (text == null) {
            text = new String(chars, start, length);
        }
        else {
            // On the second append, the held string moves into the array, and text becomes "" so
            // that it stays non-null while size counts every char.
            if (size == 0)
            {
                int index = text.length();
                ensureCapacity(index + length);

                text.getChars(0,index,buffer,0);
                text = "";
                size = index;
            }
            ensureCapacity(size + length);
            System.arraycopy(chars, start, buffer, size, length);
            size += length;
        }

    }

    public void reset() {
        size = 0;
        text = null;
    }

    public String takeText() {
        if (this.text==null) {
            reset();
            return "";
        }

        String result="";
        if (size == 0) {
            result = this.text;
            reset();
        }
        else if (size > 50000000 && size+(size/10) > buffer.length)
        {
            // Taken when size exceeds 50,000,000 and the buffer has less than a tenth of size
            // spare, e.g. size 60,000,000 in a 65,000,000 array; that array is then swapped for a
            // fresh 4096-char one.
            Logs.log( "Reusing array="+String.format("%,d", size)+","+String.format("%,d", buffer.length));
            result = StringBuilderUtilities.createString(0, size, buffer);
            buffer = new char[4096];
            reset();
        }
        else
        {
            result = new String(buffer, 0, size);
            reset();
        }

        return result;
    }

    private void ensureCapacity(int minimumCapacity)
    {
        int currentCapacity      = buffer.length;
        if (minimumCapacity > currentCapacity)
        {
            char oldBuffer[]       = buffer;

            //grow in steps of half the current capacity until large enough
            int newCapacity = currentCapacity + (currentCapacity / 2);
            // E.g. length 4096 needing 9000 steps through 6144 and 8192, then stops at 10240.
            while (minimumCapacity > newCapacity)
            {
                newCapacity += currentCapacity / 2;
            }
            if (maximumExpectedSize >0)
            {
                // A need above the cap only warns, and growth then ignores the cap.
                if (minimumCapacity > maximumExpectedSize)
                {
                    Logs.logWarning("maximumExpectedSize="+maximumExpectedSize+" but require capacity ="+minimumCapacity);
                }
                else
                {
                    if (newCapacity > (maximumExpectedSize))
                    {
                        newCapacity = maximumExpectedSize;
                    }

                    // Jump to the cap when one more half-step would pass it, e.g. cap 10000 and
                    // newCapacity 7000 gives 10000.
                    if (newCapacity+(newCapacity / 2) > (maximumExpectedSize))
                    {
                        newCapacity = maximumExpectedSize;
                    }
                }
            }
            
            buffer                 = new char[newCapacity];
            System.arraycopy(oldBuffer, 0, buffer, 0, size);
        }
    }
}
