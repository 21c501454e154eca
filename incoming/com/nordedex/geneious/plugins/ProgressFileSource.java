package com.nordedex.geneious.plugins;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads a file, reporting how much of it has been read.
 */
public class ProgressFileSource extends RangeProgressInputStream {

    public ProgressFileSource(RangeProgressListener listener, File file) throws FileNotFoundException {
        super(listener, file);
    }
}
