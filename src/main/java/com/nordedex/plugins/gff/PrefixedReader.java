/*
 * Reads return the prefix and a newline first, then the wrapped reader's characters; closing this
 * reader closes the wrapped one.
 */
package com.nordedex.plugins.gff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Decorate a reader with a prefix line.
 */
class PrefixedReader extends Reader {
    private final String prefix;
    private final BufferedReader reader;
    private int prefixPosition = 0;

    public PrefixedReader(String prefix, BufferedReader reader) {
        this.prefix = prefix + "\n";
        this.reader = reader;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int remaining = prefix.length() - prefixPosition;
        // Prefix characters fill the buffer first and the rest of len comes from the wrapped
        // reader. With prefix "ab" (three characters with the newline) and len 2, the call returns
        // 2, and the next call returns the newline plus up to one more character.
        if(remaining > 0) {
            int prefixLength = Math.min(remaining, len);
            for (int i = 0; i < prefixLength; i++) {
                cbuf[off + i] = prefix.charAt(prefixPosition++);
            }
            int readLength = len - prefixLength;
            if(readLength == 0) {
                return prefixLength;
            }
            int nextReadLength = reader.read(cbuf, off + prefixLength, readLength);
            // If the wrapped reader is already at its end, the prefix characters are still
            // returned and end of stream shows on the next call.
            if(nextReadLength < 0) {
                return prefixLength;
            }
            return prefixLength + nextReadLength;
        }
        else {
            int readLength = reader.read(cbuf, off, len);
            return readLength;
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
