/*
 * Receives notice of documents being added to or removed from the database, either overall or for
 * a given folder, and of all of them being cleared.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

interface DocumentChangeListener {

    void addDocument(AnnotatedPluginDocument new1);

    void removeDocument(AnnotatedPluginDocument old);

    void removeDocumentFrom(AnnotatedPluginDocument handleOfOld, DirectoryRepository removedFrom);

    void addDocumentTo(AnnotatedPluginDocument handleOfNew, DirectoryRepository insertedInto);

    void clear();

}
