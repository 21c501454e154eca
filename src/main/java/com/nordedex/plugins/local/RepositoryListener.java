package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Lets listeners know about changes to a repository: documents added, changed or removed, the folder
 * view document changed, or the folder structure changed. Every method does nothing by default, so
 * a listener implements only what it needs.
 */
interface RepositoryListener {
    enum ChangeType {
        CHILD_CREATED,
        CHILD_DELETED,
        CONTENT_CHANGED,
        RENAMED
    }

    /**
     * A folder (the repository given) changed in the way given.
     */
    default void repositoryChanged(Repository repository, ChangeType changeType) {
    }

    /**
     * The folders below the repository changed.
     */
    default void folderChanged() {
    }

    default void documentAdded(AnnotatedPluginDocument document, DirectoryRepository folder) {
    }

    default void documentRemoved(AnnotatedPluginDocument document) {
    }

    default void documentModified(AnnotatedPluginDocument document) {
    }

    default void folderViewDocumentChanged(AnnotatedPluginDocument folderViewDocument, DirectoryRepository folder) {
    }
}
