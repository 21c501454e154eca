package com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval;

import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.util.List;

/**
 * What is done with the XML fetched for one request: the elements at the given paths are handed to
 * {@link #handleElement} as they are read.
 */
public interface RetrievalStep extends FilteredSaxHandler.ElementHandler {

    /** @return the element paths from the root, "/"-separated, whose elements this step handles */
    List<String> getElementPaths();
}
