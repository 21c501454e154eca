/*
 * Lets a document give a BibTeX rendering of itself.
 */
package com.nordedex.geneious.common.pubmed;

public interface BibtexDocument {
    public String toBibtex();
}
