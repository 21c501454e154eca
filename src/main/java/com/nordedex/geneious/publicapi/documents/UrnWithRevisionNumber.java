package com.nordedex.geneious.publicapi.documents;

/**
 * A document {@link URN} together with a revision number of that document.
 */
public abstract class UrnWithRevisionNumber {

    /**
     * @return the URN of the document.
     */
    public abstract URN getUrn();

    /**
     * @return the revision number of the document.
     */
    public abstract int getRevisionNumber();
}
