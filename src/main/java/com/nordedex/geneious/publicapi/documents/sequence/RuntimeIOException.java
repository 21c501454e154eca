package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.File;
import java.io.IOException;

/**
 * Unchecked wrapper for an IOException met while reading this package's on-disk data files.
 */
class RuntimeIOException extends RuntimeException {
    RuntimeIOException(IOException e, File file, String extra) {
        super("Failure reading data from disk in file: '" + file.getPath() + "' " + extra + " size=" + file.length(), e);
    }
}
