/*
 * Collects SAX character data for one text run at a time and hands it back as a String through
 * takeText, which also resets the buffer. A single chunk is kept as the String it arrives as. Only
 * a second chunk moves the text into the growable char array, after which text holds the empty
 * string and charCount the length. Returned strings pass through a map, so equal text shares one
 * instance until clearInternPool is called.
 */
package com.nordedex.saxbuilder;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Verifier;

/**
 * Accumulates character data for the SAX handler and interns the resulting strings.
 */
class TextBuffer {
    private String text;
    private char[] chars;
    private int charCount;

    TextBuffer() {
        chars = new char[4096];
        charCount = 0;
    }

    private int maximumExpectedSize = 0;

    /** It is useful to know the full size of the input XML in advance. That way we don't allocate large
     * objects that take up more space than needed.
     *
     * @param maximumExpectedSize the maximum expected number of characters.
     */
    public void setMaximumExpectedSize(int maximumExpectedSize) {
        this.maximumExpectedSize = maximumExpectedSize;
    }

    /**
     * Maps each distinct string to the first instance seen; it only grows until clearInternPool.
     */
    private Map<String,String> internPool = new HashMap<String, String>();

    private String internString(String string){
        String s = internPool.get(string);
        if(s == null){
            internPool.put(string,string);
        }else{
            string = s;
        }
        return string;
    }

    void appendChars(char[] ch, int start, int length) {
        if(this.text == null) {
            this.text = new String(ch, start,length);
        } else {
            // On the second chunk, capacity is ensured while charCount is still 0, so
            // ensureCapacity copies nothing and the old text is then written to the start of the
            // array.
            if(charCount == 0) {
                int textLength = text.length();
                ensureCapacity(textLength + length);
                text.getChars(0, textLength, chars, 0);
                this.text = "";
                charCount = textLength;
            }

            ensureCapacity(charCount + length);
            System.arraycopy(ch, start, chars, charCount, length);
            charCount += length;
        }
    }

    int getLength() {
        if(text == null) {
            return 0;
        }
        return text.length() + charCount;
    }


    void reset() {
        // The array is kept for reuse; only the count and the text are cleared.
        charCount = 0;
        // Dereference the text String so it can be GC'ed if necessary
        this.text = null;
    }

    /**
     * @return the chars in this TextBuffer as a String and then resets this text buffer
     */
    public String takeText() {
        if(text == null) {
            reset();
            return "";
        }
        String s = "";
        if(charCount == 0) {
            s = text;
            reset();
        } else {
            // When there are over 50,000,000 chars in an array less than 10% larger than the
            // content, the array goes to StringUtilities.createString. The buffer then gets a
            // fresh 4096-char array in its place.
            if (charCount > 50000000 && (charCount+charCount/10 > chars.length)) {
                Logs.temp("Reusing array="+String.format("%,d", charCount)+"/"+String.format("%,d", chars.length));
                s = StringUtilities.createString(0, charCount, chars);
                chars = new char[4096];
                reset();
            } else {
                s = new String(chars, 0, charCount);
                reset();
            }
        }
        return internString(s);
    }

    private void ensureCapacity(int capacity) {
        int currentLength = chars.length;
        if(capacity > currentLength) {
            char[] ch = chars;
            int newCapacity = currentLength;

            // Grows in steps of half the old length: from 4096, reaching 10,000 takes 6144, 8192
            // and then 10240. chars is never empty, so this loop always ends.
            while(capacity > newCapacity) {
                newCapacity += currentLength / 2;
            }

            // With a known size, the array is capped at that size, and any size over a quarter of
            // it jumps straight to it; with 20,000 expected, 10240 becomes 20000, so no later
            // regrowth is needed. A need beyond the expected size only logs and keeps the grown
            // value.
            if(maximumExpectedSize > 0) {
                if(capacity > maximumExpectedSize) {
                    Logs.warning("maximumExpectedSize="+maximumExpectedSize+" but require capacity ="+capacity);
                } else {
                    if (newCapacity > maximumExpectedSize) {
                        newCapacity = maximumExpectedSize;
                    }

                    if(newCapacity > maximumExpectedSize / 4) {
                        newCapacity = maximumExpectedSize;
                    }
                }
            }
            try {
                chars = new char[newCapacity];
            } catch (OutOfMemoryError e) {
                // The fallback is the current length plus the larger of half of it or 1,000,000,
                // but never below what is needed. The error is rethrown when that is no smaller
                // than the failed size.
                int trySmallerAllocation = Math.max(currentLength + Math.max(currentLength / 2, 1000_000), capacity);
                if (trySmallerAllocation >= newCapacity) {
                    Logs.temp("Failed to allocate %,d", newCapacity);
                    throw e;
                } else {
                    Logs.temp("Failed to allocate %,d. Trying to allocate %,d instead. Current capacity=%,d", newCapacity, trySmallerAllocation, currentLength);
                    chars = new char[trySmallerAllocation];
                }
            }
            System.arraycopy(ch, 0, chars, 0, charCount);
        }

    }

    boolean isWhitespaceOnly() {
        if(text != null) {
            int length = text.length();

            for(int i=0; i<length; i++) {
                if(!Verifier.isXMLWhitespace(text.charAt(i))) {
                    return false;
                }
            }
        }

        // Both parts are checked, so an empty buffer counts as whitespace only.
        for(int i=0; i<charCount; i++) {
            if(!Verifier.isXMLWhitespace(chars[i])) {
                return false;
            }
        }

        return true;
    }

    public void clearInternPool() {
        internPool.clear();
    }

}
