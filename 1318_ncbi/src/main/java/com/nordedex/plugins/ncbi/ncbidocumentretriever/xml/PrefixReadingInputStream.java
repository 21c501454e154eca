package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.plugins.ProgressReportingInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream wrapper that delegates but skips a number of bytes on creation.
 */
public class PrefixReadingInputStream extends ProgressReportingInputStream {
    static final int bufferSize = 4096;
    private int consumed = 0;

    /**
     * Reads and discards prefixSize bytes from the raw stream; an early end of stream throws
     * IOException.
     */
    public PrefixReadingInputStream(int prefixSize, ProgressListener monitor, InputStream inputStream, long length) throws IOException {
        super(monitor, inputStream, length);
        // need to consume some bytes from the stream now.
        byte[] buffer = new byte[bufferSize];
        while (consumed < prefixSize) {
            // Each read asks for at most what is left of the prefix, so it never goes past it.
            int read = inputStream.read(buffer, 0, Math.min(bufferSize, prefixSize - consumed));
            if (read == -1) {
                throw new IOException();
            }
            consumed += read;
        }
    }

    @Override
    public int read() throws IOException {
        // consumed also goes up when read returns -1 at end of stream; bulk reads do not change
        // it.
        int read = super.read();
        consumed++;
        return read;
    }

    public int getConsumed() {
        return consumed;
    }
}
