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
 * A folder of the local database: its documents (stored as XML entries), its child folders and the
 * search index shared by the whole tree. {@link DirectoryRepository} is the implementation.
 */
interface Repository {

    /**
     * Called once on the root after the service has been set up; starts background work such as
     * search indexing.
     */
    void startRepository();

    boolean isDocumentsOnlyReferencedFolder();

    /**
     * The object that guards changes to the whole tree.
     */
    Object getLockObject();

    Repository getProjectsFolder();

    boolean isProjectsFolder();

    void notifyRescanSinceIOFailed();

    boolean isWritable();

    QueryField[] getSearchFields();

    void addSearchListener(SimpleListener listener);

    void moveDocument(AnnotatedPluginDocument document, Repository newRepository) throws RepositoryException;

    boolean canMoveTo(Repository newRepository);

    void moveToFolder(Repository newParent) throws RepositoryException;

    AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws RepositoryException;

    boolean containsDocument(URN urn) throws RepositoryException;

    /**
     * The names of the sub folders stored in this folder.
     */
    List<String> listEntryNames() throws RepositoryException;

    String getPath();

    String getDisplayName();

    /**
     * @return the parent folder, or null for the root
     */
    Repository getParentFolder();

    AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException;

    Repository getFolderContaining(URN urn);

    /**
     * @return false if cancelled before the folder was removed
     */
    boolean deleteFolder(String folderName, ProgressListener progressListener) throws RepositoryException;

    /**
     * The number of documents still waiting to be indexed.
     */
    int getIndexedCount();

    void removeDocument(AnnotatedPluginDocument document) throws RepositoryException;

    void removeAllDocuments(ProgressListener progressListener) throws RepositoryException;

    Element getDocumentXml(String id, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException;

    String[] listDocumentIds() throws RepositoryException;

    Element getXml(String id) throws RepositoryException;

    void putDocumentXml(String id, Element element, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException;

    void storeXml(String id, Element element, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException;

    String[] listChildFolderNames() throws RepositoryException;

    void shutdown();

    void flushIndex();

    boolean isIndexing();

    void resumeIndexing();

    boolean isAncestorOf(Repository folderContainer);

    boolean hasSearchResults(Query query);

    LocalDatabaseService getDatabase();
}
