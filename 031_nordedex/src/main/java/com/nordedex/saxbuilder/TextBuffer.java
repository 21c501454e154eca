package com.nordedex.saxbuilder;

/**
 This does not handle character references, or CDATA

 Append first, followed by take.
*/
public class TextBuffer {
        //special for performance when appending with large buffers
    private String text;
    private char[] buffer = new char[4096];
    private int size = 0;



    /**
     * The first chunk is held as text and later chunks go into the buffer. toString joins them in
     * that order.
     */
    public void append2(char[] chars, int start, int length) {
        if (text == null) {
            text = new String(chars, start, length);
        }
        else {
            ensureCapacity(size + length);
            System.arraycopy(chars, start, buffer, size, length);
            size += length;
        }

    }

    public void reset() {
        size = 0;
        text = null;
    }

    @Override
    public String toString() {
        // Nothing appended gives "". toString does not reset, so calling it again returns the same
        // text.
        if (text==null)
            return "";

        String result = "";
        if (size == 0) {
            result = text;
        }
        else {
            result = new StringBuffer(text.length()+size).append(text).append(buffer,0,size).toString();
        }
        return result;
    }

    private void ensureCapacity(int minimumCapacity)
    {
        int currentCapacity      = buffer.length;
        // The buffer never shrinks. reset keeps the grown array for the next use.
        if (minimumCapacity > currentCapacity)
        {
            char oldBuffer[]       = buffer;

            //grow in steps of half the current capacity until large enough
            int newCapacity = currentCapacity+(currentCapacity / 2);
            while (minimumCapacity > newCapacity)
            {
                newCapacity += currentCapacity / 2;
            }

            buffer                 = new char[newCapacity];
            System.arraycopy(oldBuffer, 0, buffer, 0, size);
        }
    }
}
