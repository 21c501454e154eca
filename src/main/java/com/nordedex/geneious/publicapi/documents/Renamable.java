package com.nordedex.geneious.publicapi.documents;

/**
 * A document whose name can be changed.
 */
public interface Renamable {

    /**
     * Changes the name of this document.
     */
    void setName(String name);
}
