package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import java.io.IOException;

import org.jdom.Element;

/**
 * Adds data retrieved for a BLAST hit (such as its full record) to the hit's XML element.
 */
public interface JdomHitRetriever {

    /** Retrieves nothing: hits are used as they are. */
    JdomHitRetriever NONE = hit -> { };

    /**
     * @param hit a Hit element of BLAST XML output; retrieved data is added to it
     */
    void retrieve(Element hit) throws IOException;
}
