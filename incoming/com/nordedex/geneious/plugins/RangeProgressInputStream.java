package com.nordedex.geneious.plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A {@link ProgressInputStream} that reports how much of a known length has been read.
 */
public class RangeProgressInputStream extends ProgressInputStream {

    /**
     * @param expectedLength the number of bytes expected, or 0 if unknown
     */
    public RangeProgressInputStream(RangeProgressListener listener, InputStream in, long expectedLength) {
        super(listener, in, expectedLength, false);
    }

    /**
     * Reads the file, reporting progress against its length.
     */
    public RangeProgressInputStream(RangeProgressListener listener, File file) throws FileNotFoundException {
        super(listener, new FileInputStream(file), file.length(), false);
    }
}
