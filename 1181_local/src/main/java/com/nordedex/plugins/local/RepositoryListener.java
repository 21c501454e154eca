/*
 * Callbacks a listener receives when a document changes, is removed, or is added to a repository,
 * and on refresh.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

interface RepositoryListener {

    void documentChanged(AnnotatedPluginDocument document);

    void refresh();

    void documentRemoved(AnnotatedPluginDocument document);

    void documentAddedTo(AnnotatedPluginDocument document, DirectoryRepository2 database);

}
