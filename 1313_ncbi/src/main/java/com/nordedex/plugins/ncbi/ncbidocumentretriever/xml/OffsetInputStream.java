/*
 * An input stream that first discards a given number of bytes from the source, then adds one to
 * consumed for each single-byte read(), so a caller can tell how far the stream got. Skipping
 * reads straight from the source in chunks of up to BUFFER_SIZE and throws IOException if the
 * source ends first.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.plugins.h;

import java.io.IOException;
import java.io.InputStream;

public class OffsetInputStream extends g{
    static final int BUFFER_SIZE = 4096;
    private int consumed =0;

    public OffsetInputStream(int consumed, h notifiable, InputStream urlInputStream, long offset) throws IOException {
        super(notifiable, urlInputStream, offset);
        byte[] tempArray = new byte[BUFFER_SIZE];
        // skip the first "consumed" bytes of the stream
        while(this.consumed < consumed) {
            // Skipping 10000 bytes takes reads of 4096, 4096 and 1808, or more reads if the source
            // returns fewer bytes at a time.
            int bytesRead = urlInputStream.read(tempArray, 0, Math.min(BUFFER_SIZE, consumed - this.consumed));
            if (bytesRead == -1) {
                throw new IOException();
            }
            this.consumed += bytesRead;
        }

    }

    @Override
    public int read() throws IOException {
        int readInt = super.read();
        consumed++;
        return readInt;
    }

    public int getConsumed() {
        return consumed;
    }
}
