package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Date;
import java.util.List;

/**
 * A document describing a publication.
 */
public interface PublicationDocument extends PluginDocument {

    String getTitle();

    /**
     * @return the authors, in order.
     */
    List<Author> getAuthors();

    /**
     * @return the date of publication, or null if unknown.
     */
    Date getPublicationDate();

    /**
     * @return the abstract, or null if none.
     */
    String getAbstract();
}
