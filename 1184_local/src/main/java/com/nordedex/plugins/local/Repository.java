package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A folder in the local database. Folders form a tree through getParent and getChild.
 */
interface Repository {
    boolean matches(Query realQuery);

    List<String> listChildNames() throws RepositoryException;

    /**
     * FolderContainer returns null when no such child exists and also accepts a slash-separated
     * path.
     */
    Repository getChild(String name) throws RepositoryException;

    String getDisplayName();

    String getPath();

    /**
     * With true, the count covers all descendants. FolderContainer keeps this as a running total.
     */
    int getCount(boolean includeChildren);

    int getSize(boolean includeChildren);

    Repository getParent();

    AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException;

    Repository findFolder(URN parentFolderUrn);

    boolean isReadOnly();

    void addDocument(AnnotatedPluginDocument apd, Repository removedFrom) throws RepositoryException;

    /**
     * FolderContainer takes this lock before its children map. Keep that order in any new code.
     */
    Object getLock();

    boolean deleteChild(String name, ProgressListener listener) throws RepositoryException;

    boolean rename(String newName) throws RepositoryException;

    AnnotatedPluginDocument saveDocument(AnnotatedPluginDocument document, ProgressListener listener) throws RepositoryException;

    void refresh(ProgressListener listener) throws RepositoryException;

    Element createXmlEntry(String key, ProgressListener listener, AnnotatedPluginDocument folderDoc) throws RepositoryException;

    void addListener(RepositoryListener listener);

    void removeListener(RepositoryListener listener);

    QueryField[] getSearchFields();

    void addUpdateListener(SimpleListener updateListener);

    void clearCache();

    boolean isLoaded();

    void updateFromXml(String key, Element element, ProgressListener listener, AnnotatedPluginDocument folderDoc) throws RepositoryException;

    Element readXml(String key) throws RepositoryException;

    String[] listStoredNames() throws RepositoryException;

    void importFromXml(String key, Element element, ProgressListener listener, AnnotatedPluginDocument folderDoc) throws RepositoryException;

    String[] listFolderNames() throws RepositoryException;

    void refreshIndex();

    Repository getRootFolder();

    boolean isEmpty();

    boolean containsDocument(URN urn) throws RepositoryException;

    void close();

    int getDocumentCount();

    void invalidate();

    boolean isOpen();

    void markDeleted();

    void removeDocument(AnnotatedPluginDocument apd) throws RepositoryException;

    boolean hasChild(Repository repo);

    /**
     * Moves this folder under the container and transfers its totals there.
     */
    void moveInto(Repository container) throws RepositoryException;

    boolean isSameRepository(Repository other);

    LocalDatabaseService getDatabase();

}
