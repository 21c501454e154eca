package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document that describes how a folder's contents are shown: the columns, default sort and per-document
 * values held in its {@link FolderView}.
 */
public interface FolderViewDocument extends PluginDocument {

    /**
     * @return the folder view this document holds
     */
    FolderView getFolderView();
}
