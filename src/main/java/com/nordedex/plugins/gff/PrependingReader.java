/*
 * Presents a given line, followed by a newline, ahead of the content of a BufferedReader, as one
 * Reader. Characters from the stored line are served first, and the rest of a request is filled
 * from the underlying reader. Closing closes the wrapped reader.
 */
package com.nordedex.plugins.gff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

class PrependingReader extends Reader {
    private final String firstLine;
    private final BufferedReader reader;
    private int position = 0;

    public PrependingReader(String firstLine, BufferedReader reader) {
        // The newline keeps the prepended text as a separate line ahead of the reader's first
        // line.
        this.firstLine = firstLine + "\n";
        this.reader = reader;
    }

    @Override
    public int read(char[] charbuf, int off, int len) throws IOException {
        // Counts the prepended characters not yet delivered; position only advances, so this
        // reaches 0 and stays there.
        int stillGot = firstLine.length() - position;
        if(stillGot > 0) {
            int prependCount = Math.min(stillGot, len);
            for (int i = 0; i < prependCount; i++) {
                charbuf[off + i] = firstLine.charAt(position++);
            }
            // Example: with line "ab\n" and len 2, both characters are copied and 2 is returned;
            // the next call copies "\n" and reads up to len - 1 characters from the reader.
            stillGot = len - prependCount;
            if(stillGot == 0) {
                return prependCount;
            }
            int read = reader.read(charbuf, off + prependCount, stillGot);
            // At the end of the underlying stream, only the prepended count is returned, so an
            // empty reader never yields -1 while prepended characters remain.
            return read < 0 ? prependCount : read + prependCount;
        } else {
            return reader.read(charbuf, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
