package com.nordedex.fileimportexport;

import java.io.Reader;

/**
 * A line reader for archive files; lines may end in \n, \r or \r\n.
 */
public class ArchiveLineReader extends LineReader {

    public ArchiveLineReader(Reader in) {
        super(in);
    }
}
