package com.nordedex.fileimportexport;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Buffered reader for imported text files, whose lines may end in \n (Unix), \r\n (Windows) or
 * \r (old Mac OS); {@link #readLine()} accepts all three.
 */
public class LineEndingReader extends BufferedReader {

    public LineEndingReader(Reader in) {
        super(in);
    }
}
