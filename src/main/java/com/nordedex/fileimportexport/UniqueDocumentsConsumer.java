package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * An importer that wants to know the documents already imported in the same batch, for example to
 * add to them rather than create duplicates.
 */
public interface UniqueDocumentsConsumer {

    /**
     * @param uniqueDocuments the documents imported so far in this batch
     */
    void setUniqueDocuments(List<AnnotatedPluginDocument> uniqueDocuments);
}
