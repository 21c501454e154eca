package com.nordedex.fileimportexport;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A buffered reader for line-based file formats; lines may end in \n, \r or \r\n.
 */
public class LineReader extends BufferedReader {

    public LineReader(Reader in) {
        super(in, 1 << 16);
    }
}
