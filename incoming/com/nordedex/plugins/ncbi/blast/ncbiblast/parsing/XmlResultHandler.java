package com.nordedex.plugins.ncbi.blast.ncbiblast.parsing;

import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.blast.ncbiblast.handlers.BlastResultHandler;

import java.util.List;

/**
 * Reads fetched NCBI XML, handing each element at one of the given paths to an element handler as soon as it is
 * complete.
 */
public class XmlResultHandler extends FilteredSaxHandler implements BlastResultHandler {
    /** Expected size of the text of one element, for the text buffer. */
    private static final long TEXT_BUFFER_SIZE = 1 << 16;

    public XmlResultHandler(List<String> paths, ElementHandler elementHandler) {
        super(paths, elementHandler, TEXT_BUFFER_SIZE);
    }
}
