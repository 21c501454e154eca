/*
 * Declares what every node in the local database hierarchy offers: identity by URN and name,
 * content, adding documents, listeners, parent and child navigation, and its database service.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import org.virion.jam.util.SimpleListener;

/**
 * A node in the LocalDatabaseService hierarchy, optionally with a parent {@link LocalNode}.
 */

interface LocalNode {

    String getUrn();

    String getName();

    /**
     * This method, addDocument and openChild are the only ones declared to throw
     * RepositoryException, so callers must handle storage failures on them.
     */
    boolean containsUrn(URN child) throws RepositoryException;

    Object getContent();

    void addDocument(AnnotatedPluginDocument document, LocalNode caller) throws RepositoryException;

    void addListener(SimpleListener listener);

    LocalNode getParent();

    boolean isFolder();

    LocalNode openChild(String name) throws RepositoryException;

    LocalDatabaseService getDatabaseService();
}
