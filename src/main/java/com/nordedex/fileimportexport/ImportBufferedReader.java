package com.nordedex.fileimportexport;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * The buffered line reader used by importers.
 */
public class ImportBufferedReader extends BufferedReader {

    public ImportBufferedReader(Reader reader) {
        super(reader);
    }
}
