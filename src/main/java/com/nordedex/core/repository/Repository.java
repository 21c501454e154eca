package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService.SearchResultPropertiesAdjuster;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * An abstract representation of a location for Geneious documents. Repositories
 * can be nested.
 * <p/>
 * Methods that return or take as a parameter a list of repositories should
 * preserve the order of the
 * list, allowing subtypes to sort the list for a sensible order such as
 * alphabetical order.
 */
public interface Repository {

    /**
     * Whether to show 'Go to document location menu item for the specified query in the
     * document table.
     *
     * @param query The query of the document table
     * @return True if the menu item should be displayed.
     */
    boolean showLocation(Query query);

    /**
     * Lists all of the child repository names of this repository.
     *
     * @return An array of Strings containing all of the child repositories contained within this
     *         repository. Calling toString() on this object should produce a name that can be used
     *         as the child name for <code>getChildRepository</code>,
     *         <code>createChildRepository</code> and
     *         <code>deleteChildRepository</code>.
     */
    String[] listChildRepositories() throws RepositoryException;

    /**
     * Returns a child repository with the specified name.
     *
     * @return The child repository specified, or <code>null</code> if the child is not found.
     */
    Repository getChildRepository(String name) throws RepositoryException;

    /**
     * This returns a unique name that identifies this repository.
     */
    String getNameAndPath();

    /**
     * DefaultRepository removes the child's cache entry by this name when the child is renamed.
     */
    String getDisplayableName();

    /**
     * Gets the number of unread documents in the repository.
     *
     * @return The number of documents we haven't read yet
     */
    int getUnreadDocumentCount(boolean includeChildren);

    /**
     * Gets the number of documents in the repository.
     *
     * @return The number of documents in the repository
     */
    int getDocumentCount(boolean includeChildren);

    /**
     * Returns the parent of this repository, that is the next repository up.
     *
     * @return the parent, or <code>null</code> if this repository is the root of the repository
     *         hierarchy.
     */
    Repository getParentRepository();

    AnnotatedDocument getDocument(URN urn) throws RepositoryException;

    Repository getDocumentLocation(URN urn);

    boolean isDocumentsOnlyReferencedRepository();

    void moveDocument(AnnotatedPluginDocument annotatedPluginDocument, Repository to) throws RepositoryException;

    /**
     * DefaultRepository locks this object before childRepositories, so implementations must return
     * the same object on every call.
     */
    Object getLock();


    /**
     * Creates a query over the documents in this repository.
     *
     * @return a query
     */
    LiveDocumentList getDocuments(Query query);


    /**
     * Creates a repository with the specified name.
     *
     * @param name the name of the repository.
     * @return the new repository.
     */
    Repository createChildRepository(String name) throws RepositoryException;

    /**
     * Deletes a repository with the specified name, including all of its children.
     *
     * @param name
     */
    void deleteChildRepository(String name) throws RepositoryException;

    /**
     * Renames this repository as well as updating the location stored
     * elsewhere. Note that the repository should remember its new name.
     *
     * @param newName the new name for this repository
     * @return <code>false</code> if the new name is already taken by one of
     *         <code>this</code>'s siblings
     */
    boolean rename(String newName) throws RepositoryException;

    /**
     * Adds a document to the repository.
     *
     * @param document The document to add this repository
     */
    AnnotatedDocument addDocument(AnnotatedPluginDocument document) throws RepositoryException;

    /**
     * DefaultRepository adds each document and then flushes once for the whole list.
     */
    void addDocuments(DocumentList document) throws RepositoryException;


    /**
     * Removes all documents from this repository.
     */
    void removeAll() throws RepositoryException;

    /**
     * Commit changes to the backing store.
     */
    void flush() throws RepositoryException;

    /**
     * Returns the element representing the original document
     *
     * @param progressListener
     * @param id               some repositories are simple id based, so use that id to look up the original
     *                         document
     * @return null if no original document exists. There is no guarantee how long the element will
     *         be valid for
     * @throws RepositoryException if a problem occurs
     */
    Element loadOriginalDocument(final String id, ProgressListener progressListener) throws RepositoryException;

    void addRepositoryListener(RepositoryListener listener);

    void removeRepositoryListener(RepositoryListener listener);

    /**
     * Adds an element that represents an original document. This element typically contains binary
     * document
     *
     * @param element
     * @return id for later lookup
     */
    String addOriginalDocument(Element element) throws RepositoryException;

    /**
     * Creates a set of query fields for this repository.
     *
     * @return the list of supported fields
     */
    QueryField[] getSearchFields();

    void addFieldsChangedListener(SimpleListener searchFieldsChangedListener);

    void removeFieldsChangedListener(SimpleListener searchFieldsChangedListener);

    void rebuildSearchIndex();

    boolean canRebuildSearchIndex();

    Repository getSpecialRepository(String specialRepositoryName) throws RepositoryException;

    String addSpecialRepositoryElement(Element element) throws RepositoryException;

    void addSpecialRepositoryElement(String id, Element element) throws RepositoryException;

    Element loadSpecialRepositoryElement(final String stringUrn) throws RepositoryException;

    Element loadSpecialRepositoryElement(String key, ProgressListener progressListener) throws RepositoryException;

    /**
     * These values select which special repository entries listSpecialRepositoryContents returns.
     */
    public static enum SpecialContents {
        Unnamed,
        Named,
        NamedAndUnnamed
    }

    String[] listSpecialRepositoryContents(SpecialContents unnamed) throws RepositoryException;

    void updateSpecialRepositoryElement(String id, Element element) throws RepositoryException;

    void removeSpecialRepositoryElement(String id) throws RepositoryException;

    String[] listSpecialRepositoryKeys() throws RepositoryException;

    boolean canShutDown();

    void shutdown();

    Repository getProjectsRepository() throws RepositoryException;

    boolean isProjectsRepository();

    boolean hasDocumentWithURN(URN pluginDocumentURN) throws RepositoryException;

    void kill();

    int getUnindexedDocumentCount();

    void ensureSearchIndexValid();

    boolean isSearchIndexValid();

    AnnotatedDocument addReferencedOnlyDocument(AnnotatedDocument annotatedDocument) throws RepositoryException;

    void start();

    void adjustDocumentReferenceCount(String stringUrn, int amount) throws RepositoryException;

    void removeDocument(AnnotatedPluginDocument pluginDocument) throws RepositoryException;

    boolean canMoveRepository(Repository repository);

    void moveRepository(Repository to) throws RepositoryException;

    boolean isParentOf(Repository parent);

    RetrieveStatus retrieve(Query query, RetrieveCallback callback, URN[] extraURNs, SearchResultPropertiesAdjuster searchResultPropertiesAdjuster) throws DocumentRetrieverException;

    ExtendedDatabaseService getDatabaseService();
}
