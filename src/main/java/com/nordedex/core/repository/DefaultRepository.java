package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService.SearchResultPropertiesAdjuster;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.CallSoon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Provides a default Repository implementation for implementors. Handles most of the corner cases
 * in the interface correctly, plus gives some nice methods for subclasses to call.
 * <p/>
 * <p/>
 * A notable feature is the management of the child repositories. Subclasses need to implement an
 * <code>openChildRepository</code> method which is responsible for loading and creating child
 * repositories. This default implementation already handles the case where the same child is
 * requested multiple times caching and returning the same child instance, firing of events, etc.
 */
public abstract class DefaultRepository implements Repository {
    private static final Logger logger = Logger.getLogger(DefaultRepository.class.getName());

    private boolean started = false;

    private DefaultRepository parentRepository;
    /**
     * Must be assigned before isEnabled, setEnabled or start are called, because those read and
     * write state on the root only.
     */
    public DefaultRepository root;

    private boolean enabled = false;

    /**
     * Enabled state is shared by the whole tree: every node reads the root's flag, so the field on
     * a non-root node is never used.
     */
    public boolean isEnabled() {
        return root.enabled;
    }

    public void setEnabled(boolean enabled) {
        root.enabled = enabled;
    }

    public Element loadOriginalDocument(String urnString, ProgressListener progressListener) throws RepositoryException {
        return null;
    }


    /**
     * Creates a displayable Element for the particular key. Subclasses should override to
     * implement any special repositories they have.
     *
     * @param key               the key of the special repository to create
     * @param progressListener
     * @return the element to display or null if this repository does not know this special element
     * @throws RepositoryException if there is a problem creating the element
     */
    public Element loadSpecialRepositoryElement(String key, ProgressListener progressListener) throws RepositoryException {
        return null;
    }

    public final List listeners = new Vector();

    public void addRepositoryListener(RepositoryListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeRepositoryListener(RepositoryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Subclasses should call this method to indicate that the contents of the repository have
     * changed.
     *
     * @param descendent the repository that changed (could be this one)
     * @param changeType the type of change that occurred
     */
    public void fireRepositoryChanged(final Repository descendent, final RepositoryListener.ChangeType changeType) {
        // Each listener is notified through CallSoon rather than inline, so the listener list is
        // not held locked while listener code runs.
        synchronized (listeners) {
            for (final Iterator it = listeners.iterator(); it.hasNext(); ) {
                final RepositoryListener l = (RepositoryListener) it.next();
                CallSoon.schedule(new Runnable() {
                    public void run() {
                        l.repositoryChanged(descendent, changeType);
                    }
                });
            }
        }
        // The same descendent is passed upward unchanged, so listeners on every ancestor see the
        // repository that actually changed.
        Repository parentRepository = this.getParentRepository();
        if (parentRepository != null) {
            ((DefaultRepository) parentRepository).fireRepositoryChanged(descendent, changeType);
        }
    }

    /**
     * Subclasses need to implement this method to create and open child repositories.
     *
     * @param name     name of the child repository
     * @param toCreate true if the child repository does not exist and thus should be created.
     * @return the created child instance
     * @throws RepositoryException if there is a problem creating the repository
     */
    public abstract DefaultRepository openChildRepository(String name, boolean toCreate) throws RepositoryException;

    private final Map childRepositories = new ConcurrentHashMap();

    /**
     * Delete the specified child repository
     *
     * @param name the name of the child repository to delete.
     * @throws RepositoryException if there's a problem deleting the repository
     */
    public final void deleteChildRepository(String name) throws RepositoryException {
        // Locks are taken in the order getLock() and then childRepositories, the same order used
        // in findChildRepository and removeChildRepository, so threads cannot deadlock on them.
        synchronized (getLock()) {
            synchronized (childRepositories) {
                // Only the part after the last slash is used, so "a/b" deletes the direct child
                // "b" and never a nested child. For example, "x/y/z" becomes "z".
                int x = name.lastIndexOf('/');
                if (x >= 0) {
                    name = name.substring(x + 1);
                }
                String finalName = name;

                // The child is deleted from storage before the cache is updated. If the storage
                // delete throws, the cached child and the counts stay as they were.
                deleteChildFromStorage(finalName);
                removeChildRepository(finalName);
            }
        }
    }

    public abstract void moveRepositoryInStorage(Repository repository) throws RepositoryException;


    public final void moveRepository(Repository repository) throws RepositoryException {
        // The order of steps matters. The child is removed from the old parent first, which
        // subtracts its counts, then its counts are added to the new parent. The final lookup
        // reopens the child under the new parent and caches it there.
        synchronized (getLock()) {
            moveRepositoryInStorage(repository);
            parentRepository.removeChildRepository(this.getName());
            DefaultRepository defaultRepository = (DefaultRepository) repository;
            // Counts are taken before the old parentRepository is updated, and they include all
            // descendants.
            defaultRepository.propagateDocumentCount(getDocumentCount(true), true);
            defaultRepository.propagateUnreadCount(getUnreadDocumentCount(true), true);
            //Note that this is added to the repository
            repository.getChildRepository(this.getName());
        }
    }

    public boolean canMoveRepository(Repository repository) {
        return false;
    }

    /**
     * The child named here must already be cached, otherwise the get returns null and the count
     * adjustment throws a NullPointerException.
     */
    private void removeChildRepository(String name) {
        synchronized (getLock()) {
            synchronized (childRepositories) {
                DefaultRepository defaultRepository = (DefaultRepository) childRepositories
                        .get(name);
                // The child's totals, including its own children, are subtracted from this
                // repository and from every ancestor.
                propagateDocumentCount(-defaultRepository.getDocumentCount(true), true);
                propagateUnreadCount(-defaultRepository.getUnreadDocumentCount(true), true);
                childRepositories.remove(name);
                fireRepositoryChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
            }
        }

    }

    /**
     * Delete the specified child repository from the storage of the repository
     *
     * @param name the name of the child repository to delete.
     * @throws RepositoryException if there's a problem deleting the repository
     */
    public abstract void deleteChildFromStorage(String name) throws RepositoryException;

    /**
     * Handles all corner cases for retrieving a (potentially nested) child repository.
     *
     * @param name     the name of the repository to return
     * @param toCreate if the repository should be created if it doesn't exist
     * @return the created repository or null if it didn't exist and wasn't supposed to
     * @throws RepositoryException if there is problem finding the repository
     */
    public final DefaultRepository findChildRepository(String name, boolean toCreate) throws RepositoryException {
        // An empty name returns null even when toCreate is true.
        if (name.length() == 0)
            return null;
        int slashIndex = name.indexOf('/');

        //They are requesting a nested child repository, we'll navigate down through the hierarchy for them
        if (slashIndex > 0) {
            String currentName = name.substring(0, slashIndex);
            String otherNames = name.substring(slashIndex + 1);

            // Each path segment is resolved recursively, and any missing intermediate segment is
            // created when toCreate is true.
            DefaultRepository current = findChildRepository(currentName, toCreate);
            if (current == null)
                return null;

            if (!toCreate)
                return current.getChildRepository(otherNames);
            return current.createChildRepository(otherNames);
        }


        // This is a fast path with no repository lock. The lookup is repeated below under both
        // locks, in case another thread caches the child between the two checks.
        synchronized (childRepositories) {
            DefaultRepository child = (DefaultRepository) childRepositories.get(name);
            if (child != null)
                return child;
        }

        //we didn't find it
        //We are going to have to check storage
        //But first, we lock on this repository, so that only one thread/process tries
        //to find a child's repository at a time. This means we don't need to worry about two
        //threads opening up the same repository simultaenously.

        //This won't break since if there is already a child, they will check in the synchronized block above.
        synchronized (getLock()) {
            //Recheck that another process didn't just load in this repository.
            synchronized (childRepositories) {
                DefaultRepository child = (DefaultRepository) childRepositories.get(name);
                if (child != null)
                    return child;

                DefaultRepository result = null;
                boolean actuallyCreated = false;
                // The subclass is asked to open an existing child first. It is asked to create one
                // only if that open returns null.
                result = openChildRepository(name, false);
                if (result == null) {
                    if (!toCreate)
                        return null;

                    result = openChildRepository(name, true);
                    actuallyCreated = true;
                }

                //Cache the child
                childRepositories.put(name, result);

                if (actuallyCreated)
                    fireRepositoryChanged(this, RepositoryListener.ChangeType.CHILD_CREATED);

                return result;
            }
        }
    }

    public final DefaultRepository createChildRepository(String name) throws RepositoryException {
        return findChildRepository(name, true);
    }

    public final DefaultRepository getChildRepository(String name) throws RepositoryException {
        return findChildRepository(name, false);
    }

    /**
     * Implementations must also make the child remember newName, because the cache entry is not
     * re-added under the new name here.
     */
    public abstract void renameChildInStorage(DefaultRepository childRepository, String newName) throws RepositoryException;

    /**
     * Handles corner cases for renaming a child repository.
     *
     * @param child   the repository to be renamed
     * @param newName the new name of the repository
     * @return true if the repository was renamed, false if there was a repository that already
     *         existed with the new name.
     */
    private boolean renameChildRepository(final DefaultRepository child, String newName) throws RepositoryException {
        synchronized (getLock()) {
            //@todo: what if there's a case difference?
            synchronized (childRepositories) {
                // The name check is an exact, case-sensitive match on keys.
                if (childRepositories.keySet().contains(newName))
                    return false;

                // The cache key removed here is the child's displayable name, so the cache stays
                // consistent only while getDisplayableName matches the name the child was cached
                // under.
                childRepositories.remove(child.getDisplayableName());

                //@todo Check that the rename successful, i.e. removing the old stuff works

                renameChildInStorage(child, newName);
            }
        }
        // The event fires outside the locks so that listener scheduling does not happen while they
        // are held.
        fireRepositoryChanged(this, RepositoryListener.ChangeType.CHILD_CREATED);
        return true;

    }

    public void addDocuments(DocumentList documents) throws RepositoryException {
        for (int i = 0; i < documents.size(); i++) {
            addDocument(documents.getDocument(i));
        }
        // flush is called once after the whole batch rather than once per document.
        flush();
    }


    public AnnotatedDocument addDocument(AnnotatedPluginDocument document) throws RepositoryException {
        //Documents added by this method should immediately be added, and then the call should flush.
        //This way we can ensure it is immediately in the repository.
        return (AnnotatedDocument) document;
    }

    public void flush() throws RepositoryException {
    }

    //the counts directly in this repository, not including the children
    private int localUnreadCount = 0;
    private int localDocumentCount = 0;

    //the counts including all of the children
    private int unreadDocumentCount = 0;
    private int documentCount = 0;


    //this is an object lock so that we can synchronize on it without
    //any chance of deadlock.
    public final Object countLock = new Object();

    /**
     * Informs the repository that some of its documents have changed read/unread status. Only
     * non-referenced occurances need to be accounted for.
     *
     * @param numDocuments the number of documents to add to the count or subtract from the count
     */
    public void adjustUnreadCount(int numDocuments) {
        propagateUnreadCount(numDocuments, false);
    }

    /**
     * child is false only at the repository where the change happened, so only that repository's
     * local count changes. Each ancestor changes only its total.
     */
    private void propagateUnreadCount(int amount, boolean child) {
        synchronized (countLock) {
            if (!child)
                localUnreadCount += amount;
            unreadDocumentCount += amount;
        }


        if (parentRepository != null)
            parentRepository.propagateUnreadCount(amount, true);
    }

    public void adjustDocumentCount(int addedCount) {
        propagateDocumentCount(addedCount, false);
    }

    /**
     * This flag has the same meaning as child in propagateUnreadCount. false means this is the
     * origin and the local count is updated too.
     */
    private void propagateDocumentCount(int amount, boolean first) {
        synchronized (countLock) {
            if (!first)
                localDocumentCount += amount;
            documentCount += amount;
        }

        // parentRepository is set only in initializeCounts. Before that call, changes do not reach
        // ancestors.
        if (parentRepository != null)
            parentRepository.propagateDocumentCount(amount, true);
    }

    /**
     * Subclasses need to implement this method to count up the number of unread documents.
     *
     * @return the number of unread documents directly in this repository.
     * @throws RepositoryException
     */
    public abstract int countUnreadDocuments() throws RepositoryException;

    /**
     * Subclasses need to implement this method to count up the number of documents.
     *
     * @return the number of documents directly in this repository.
     * @throws RepositoryException
     */
    public abstract int countDocuments() throws RepositoryException;

    private boolean initialized = false;

    /**
     * This runs only once per instance. It is not synchronized, so concurrent first calls may both
     * count.
     */
    public void initializeCounts() {
        if (initialized)
            return;
        initialized = true;
        parentRepository = (DefaultRepository) getParentRepository();

        // If counting fails, the count keeps its previous value, which is 0 before the first call,
        // and initialization is not retried.
        try {
            localUnreadCount = countUnreadDocuments();
            unreadDocumentCount = localUnreadCount;
        } catch (RepositoryException e) {
            //don't bother!
        }

        try {
            localDocumentCount = countDocuments();
            documentCount = localDocumentCount;
        } catch (RepositoryException e) {
            //don't bother!
        }


        //keep track of the unread count and total count for the subfolders

        //we ignore exceptions here because we'll get them anyway down below, or the repository works, just that the fault is in the child
        try {
            // Opening each child may run that child's own initializeCounts. The first child that
            // fails stops the summing for the remaining children.
            String[] names = listChildNames();
            //We may be causing default Repository to load, for no reason. Do we care?
            for (String name : names) {
                DefaultRepository child = this.getChildRepository(name);
                unreadDocumentCount += child.getUnreadDocumentCount(true);
                documentCount += child.getDocumentCount(true);
            }
        } catch (RepositoryException e) {
            //ignored
        }
    }

    /**
     * Subclasses should implement this to list the names of all child repositories of this repository.
     *
     * @return the names of all child repositories directly in this repository.
     * @throws RepositoryException
     */
    public abstract String[] listChildNames() throws RepositoryException;

    public boolean showLocation(Query query) {
        return false;
    }

    public ExtendedDatabaseService getDatabaseService() {
        return null;
    }

    public String[] listChildRepositories() throws RepositoryException {
        List result = new ArrayList();
        for (Object o : getChildRepositories()) {
            DefaultRepository child = (DefaultRepository) o;
            result.add(child.getName());
        }
        return (String[]) result.toArray(new String[0]);
    }

    public abstract String getName();

    /**
     * This returns a live view of the cache, so it covers only children opened so far, not every
     * child in storage.
     */
    public Collection getChildRepositories() {
        return childRepositories.values();
    }

    public int getUnreadDocumentCount(boolean includeChildren) {
        synchronized (countLock) {
            if (includeChildren)
                return unreadDocumentCount;
            return localUnreadCount;
        }
    }

    public int getDocumentCount(boolean includeChildren) {
        synchronized (countLock) {
            return includeChildren ? documentCount : localDocumentCount;
        }
    }


    /**
     * A default set of QueryFields.
     */
    public QueryField[] getSearchFields() {
        return new QueryField[]{
                new QueryField(DocumentField.createStringField("Any field", "Any field", "ALL"), new Condition[]{Condition.CONTAINS}),
        };
    }

    public void addFieldsChangedListener(SimpleListener listener) {

    }

    public void removeFieldsChangedListener(SimpleListener listener) {

    }

    public boolean canRebuildSearchIndex() {
        return false;
    }

    public void rebuildSearchIndex() {

    }

    public boolean rename(String name) throws RepositoryException {
        // This throws on the root, where parentRepository is null, or before initializeCounts has
        // been called.
        return this.parentRepository.renameChildRepository(this, name);
    }

    public String[] listSpecialRepositoryKeys() throws RepositoryException {
        return new String[0];
    }

    public Element loadSpecialRepositoryElement(String key) throws RepositoryException {
        return null;
    }

    public void updateSpecialRepositoryElement(String arg0, Element arg1) throws RepositoryException {

    }

    public String addSpecialRepositoryElement(Element arg0) throws RepositoryException {
        return null;
    }

    public void removeSpecialRepositoryElement(String arg0) throws RepositoryException {

    }

    public void shutdown() {
    }

    public void kill() {

    }

    public int getUnindexedDocumentCount() {
        return 0;
    }

    public boolean canShutDown() {
        return true;
    }

    public Repository getProjectsRepository() throws RepositoryException {
        return null;
    }

    public boolean hasDocumentWithURN(URN urn) throws RepositoryException {
        return false;
    }

    public void ensureSearchIndexValid() {

    }

    public boolean isSearchIndexValid() {
        return true;
    }

    public AnnotatedDocument addReferencedOnlyDocument(AnnotatedDocument document) throws RepositoryException {
        return null;
    }


    public String[] listSpecialRepositoryContents(Repository.SpecialContents specialContents) throws RepositoryException {
        //Assume that if special types exist, than all subclasses will implement this method
        return new String[0];
    }

    public Repository getSpecialRepository(String name) throws RepositoryException {
        return null;
    }

    public void addSpecialRepositoryElement(String name, Element xml) throws RepositoryException {
    }


    public void start() {
        // The started flag is set on the root only, so the whole tree is treated as started.
        root.started = true;
    }

    public abstract Object getLock();

    public boolean isProjectsRepository() {
        return false;
    }

    public Repository getDocumentLocation(URN urn) {
        return null;
    }

    public void moveDocument(AnnotatedPluginDocument annotatedPluginDocument, Repository to) throws RepositoryException {
    }

    public boolean isDocumentsOnlyReferencedRepository() {
        return false;
    }

    public void removeDocument(AnnotatedPluginDocument pluginDocument) throws RepositoryException {
    }

    public boolean isParentOf(Repository parent) {
        return false;
    }

    public RetrieveStatus retrieve(Query query, RetrieveCallback callback, URN[] extraURNs, SearchResultPropertiesAdjuster adjuster) throws DocumentRetrieverException {
        return null;
    }
}
