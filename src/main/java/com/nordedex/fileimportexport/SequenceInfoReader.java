package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the header of one sequence record into a {@link SequenceInfo}.
 */
public interface SequenceInfoReader {

    /**
     * Reads header lines until the reader ends; the reader is left so that its next line is the one that ended
     * the header.
     */
    SequenceInfo readSequenceInfo(BufferedReader reader) throws DocumentImportException, IOException;
}
