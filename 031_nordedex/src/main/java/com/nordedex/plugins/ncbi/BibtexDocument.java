package com.nordedex.plugins.ncbi;

/**
 * Implemented by documents that can provide a BibTeX record.
 */
public interface BibtexDocument {
    /**
     * @return A BibTeX record for this document.
     */
    String toBibtex();
}
