/*
 * Wraps an input stream and, only in debug mode, copies every byte read into a temporary file so
 * the raw response can be printed to the console afterwards.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that caches the output for debugging using the console
 */
public class CachingInputStream extends InputStream {
    private final File cacheFile;
    private final OutputStream cacheStream;
    private InputStream source;

    public CachingInputStream(InputStream source) throws IOException {
        this.source = source;
        // Outside debug mode both fields stay null, and reads pass straight through with no
        // copying.
        if (NCBIPlugin.debugMode) {
            cacheFile = FileUtilities.createTempFile("ncbi", ".out", true);
            cacheStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
        } else {
            cacheFile = null;
            cacheStream = null;
        }
    }

    /**
     * Only the single-byte read is overridden, and InputStream's default bulk read calls this
     * method once per byte, so bulk reads are cached too.
     */
    @Override
    public int read() throws IOException {
        int c = source.read();
        if (cacheStream != null) {
            cacheStream.write(c);
        }
        return c;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        // The cache is flushed before the source is closed so the file holds every byte read.
        if (cacheStream != null) {
            cacheStream.flush();
        }
        source.close();
    }

    /**
     * Flushes first so the printed file includes bytes still held in the buffer. Outside debug
     * mode this does nothing.
     */
    public void printCachedOutput() throws IOException {
        if (NCBIPlugin.debugMode) {
            cacheStream.flush();
            System.out.println("Output from NCBI:\n*********************************\n"+ FileUtilities.getTextFromFile(cacheFile)+"\n*********************************");
        }
    }
}
