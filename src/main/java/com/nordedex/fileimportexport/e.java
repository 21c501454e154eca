package com.nordedex.fileimportexport;

import java.io.Reader;

/**
 * A line reader for the side files of archives (notes, groups); lines may end in \n, \r or \r\n.
 */
public class e extends LineReader {

    public e(Reader in) {
        super(in);
    }
}
