/*
 * Before any reads, the constructor discards the first toSkip bytes of the stream. It then counts
 * the bytes consumed through single-byte reads.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.h;

import java.io.IOException;
import java.io.InputStream;

public class SkippingInputStream extends com.nordedex.geneious.plugins.RangeProgressInputStream {

    static final int BUFFER_SIZE = 4096;
    private int position = 0;

    public SkippingInputStream(int toSkip, h progressListener, InputStream stream, long lengthOfDataInStream) throws IOException {
        super(progressListener, stream, lengthOfDataInStream);
        byte[] buffer = new byte[BUFFER_SIZE];
        while (position < toSkip) {
            // Reads at most the bytes still left to skip, so the skip never goes past toSkip. For
            // toSkip 5000 it reads 4096 bytes, then 904.
            int read = stream.read(buffer, 0, Math.min(BUFFER_SIZE, toSkip - position));
            // An IOException is thrown if the stream ends before toSkip bytes have been skipped.
            if (read == -1) {
                throw new IOException();
            }

            position += read;
        }
    }

    /**
     * position is counted only here, so bytes read through bulk overloads are added only if those
     * overloads call this method.
     */
    @Override
    public int read() throws IOException {
        int read = super.read();
        position++;
        return read;
    }

    public int getPosition() {
        return position;
    }

}
