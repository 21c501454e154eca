package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Supplies an XML element on demand, so that large XML need only be built or read when wanted.
 */
public interface ElementProvider {

    /**
     * @return the element (may be built or read now, which may take a while).
     */
    Element getElement(ProgressListener progressListener) throws IOException;
}
