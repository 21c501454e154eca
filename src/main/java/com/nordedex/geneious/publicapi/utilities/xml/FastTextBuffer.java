package com.nordedex.geneious.publicapi.utilities.xml;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Verifier;

/**
 * Very similar to JDOM's internal TextBuffer but using an HashMap to cache strings
 */
class FastTextBuffer {
    /**
     * Holds the first chunk as a String, so text that arrives in a single chunk is never copied
     * into value. count stays 0 until a second chunk arrives.
     */
    private String str;
    private char[] value;
    private int count;

    /** Create an empty <code>TextBuffer</code>. */
    FastTextBuffer() {
        // Starts at 4096 characters and grows by half its original size per step in
        // ensureCapacity.
        this.value = new char[4096];
        this.count = 0;
    }

    private int maximumExpectedSize = 0;

    public void setMaximumExpectedSize(int maximumExpectedSize) {
        this.maximumExpectedSize = maximumExpectedSize;
    }

    /** Internal bookkeeping cache for textual strings.
     * So far this is purely an optimization in terms
     * of memory since there is TYPICALLY a high frequency
     * of identical or duplicate textual strings reused. This
     * cache attempts to eliminate the duplicates. */
    private Map<String, String> cache = new HashMap<String, String>();

    /** Returns the cached instance equal to the given string,
     * caching the given string if there is none yet.
     */
    private String intern(String field) {
        String interned = cache.get(field);
        if (interned == null) {
            cache.put(field, field);
        } else {
            field = interned;
        }
        return field;
    }


    /**
     * Append characters to the buffer.
     *
     * @param buff source characters
     * @param offset index of the first character to append
     * @param len number of characters to append
     */
    void append(char[] buff, int offset, int len) {
        if (this.str == null) {
            this.str = new String(buff, offset, len);
        } else {
            // When the second chunk arrives, the first chunk is moved into value, and str is set
            // to "" so that size() and isWhitespaceOnly() do not count it twice.
            if (this.count == 0) {
                int s = str.length();
                ensureCapacity(s + len);
                str.getChars(0, s, value, 0);
                this.str = "";
                count = s;
            }
            ensureCapacity(count + len);
            System.arraycopy(buff, offset, value, count, len);
            count += len;
        }
    }

    /**
     * Returns 0 when str is null even if count is nonzero, but append never lets that state arise.
     */
    int size() {
        if (str == null) return 0;
        return str.length() + count;
    }

    /** Reset the length of the <code>TextBuffer</code>. */
    void reset() {
        this.count = 0;
        this.str   = null;
    }

    /**
     * Convert to a <code>String</code>.  The current contents of the
     * buffer (from 0 to getLength() -1 ) is returned.
     *
     * @return <code>String</code> contents.
     */
    public String toStringAndClear() {
        if (this.str == null) {
            // clear and return empty string
            reset();
            return "";
        }
        String ss = "";
        if (count == 0) {
            ss = this.str;
            reset();
        }else {
            // for very long text that nearly fills the buffer, hand the buffer over and start a new one
			if (count > 50000000 && count+ (count/10)  >  value.length) {
                ss = StringUtilities.createString(0, count, value);
                value = new char[4096];
                reset();
            } else {
                ss = new String(this.value, 0, this.count);
                reset();
            }
        }
        
        // Every returned string is interned, so repeated text shares one instance. Very large
        // strings are cached as well.
        return intern(ss);
    }

    /**
     * Ensure the buffer can hold at least the given number of characters.
     *
     * @param len minimum required capacity.
     */
    private void ensureCapacity(int len) {
        int size = this.value.length;
        if (len > size) {
            char[] oldvalue = this.value;
            int newsize = size;
            // Grows in steps of size/2 from the current size. For example, 4096 needing 9000 goes
            // 6144, then 8192, then 10240.
            while (len > newsize){
                newsize += size/2;
            }
            if (maximumExpectedSize>0) {
                // maximum expexted says that greatest possible size is limited to that
                if (len > maximumExpectedSize) {
                    System.err.println("maximumExpectedSize=" + maximumExpectedSize + " " +
                            "but require capacity =" + len);
                }
                else {
                    if (newsize > maximumExpectedSize) {
                        newsize =  maximumExpectedSize;
                    }
                    // Once the growth would pass a quarter of the expected maximum, the buffer
                    // jumps straight to the maximum, so large texts need at most one more
                    // reallocation.
                    if (newsize > maximumExpectedSize / 4) {
                        newsize = maximumExpectedSize;
                    }
                }
            }
            try {
                this.value = new char[newsize];
            } catch (OutOfMemoryError e) {
                // Retries with a smaller array that is still at least len. If that would not be
                // smaller than the failed size, the original error is rethrown.
                int reduceSize = Math.max(size + Math.max(size / 2, 1000000), len);
                if (reduceSize >= newsize) {
                    throw e;
                }
                this.value = new char[reduceSize];
            }
            System.arraycopy(oldvalue, 0, this.value, 0, count);
        }
    }

    /**
     * Check whether the character buffer contains a number
     * of (significant) white-spaces exclusively.
     * So, eg.
     * <PRE>
     * &lt;node&gt;
     *   &lt;!-- first white line --&gt;
     *   &lt;!-- second white line --&gt;
     *   &lt;node1 /&gt;
     *   &lt;node2 /&gt;
     * &lt;/node&gt;
     * </PRE>
     * definitely contains only white spaces even spawned
     * over a few lines.
     */
    boolean isWhitespaceOnly() {
        if (str != null) {
            int s = str.length();
            for (int i=0; i<s; i++) {
                if (!Verifier.isXMLWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        for (int i=0; i<count; i++) {
            if (!Verifier.isXMLWhitespace(value[i])) {
                return false;
            }
        }
        return true;
    }
    public void clearCache() {
        cache.clear();
    }
}
