package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

/**
 * Abstract repository.
 */
abstract class AbstractRepository implements Repository
{

    /**
     * modified, shutDown and busyCount are read and written only on root, so the fields of other
     * folders stay unused. root must be set before any of these methods run.
     */
    private boolean modified = false;
    private AbstractRepository parent;
    protected AbstractRepository root;
    private boolean shutDown = false;
    private AtomicInteger busyCount = new AtomicInteger(0);

    public boolean isShutDown()
    {
        AbstractRepository r = root;
        return r.shutDown;
    }

    public void setShutDown(boolean value)
    {
        AbstractRepository r = root;
        r.shutDown = value;
    }

    protected void checkNotShutDown() throws RepositoryException
    {
        if(isShutDown())
        {
            throw new RepositoryException("Database methods may not be called after it has been shut down");
        }
    }

    /**
     * The count is raised before the shut-down check, so even when that check throws, the matching
     * decrement is still needed. Going below zero throws, and the count stays negative.
     */
    protected void updateBusyCount(boolean up) throws RepositoryException
    {
        if(up)
        {
            root.busyCount.incrementAndGet();
            checkNotShutDown();
        }
        else
        {
            int count = root.busyCount.decrementAndGet();
            if(count < 0)
            {
                throw new IllegalStateException();
            }
        }
    }

    public boolean isBusy()
    {
        return root.busyCount.intValue() > 0;
    }

    final List<RepositoryListener> listeners = new Vector<RepositoryListener>();

    @Override
    public void addListener(RepositoryListener listener)
    {
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(RepositoryListener listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Delivery is deferred through CallSoon, so listeners do not run on the calling thread or
     * under these locks. Every ancestor's listeners get the same child and change type.
     */
    protected void notifyListeners(final Repository child, final RepositoryListener.ChangeType changeType)
    {
        synchronized(listeners)
        {
            for(final RepositoryListener listener : listeners)
            {
                CallSoon.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.repositoryChanged(child, changeType);
                    }
                });
            }
        }

        //propagate notifications up the hierarchy
        Repository myParent = getParent();
        if(myParent != null)
        {
            ((AbstractRepository)myParent).notifyListeners(child, changeType);
        }
    }

    /**
     * A cache of loaded children keyed by folder name. It may hold fewer entries than storage
     * lists.
     */
    final private Map<String, AbstractRepository> children = new ConcurrentHashMap<String, AbstractRepository>();

    protected abstract AbstractRepository loadChild(String folderName, boolean create) throws RepositoryException;

    @Override
    public final boolean removeChild(String folderName, ProgressListener progress) throws RepositoryException
    {
        synchronized(getLock())
        {
            synchronized(children)
            {
                // Only the last path segment is used, so "a/b" removes child "b" of this folder.
                int index = folderName.lastIndexOf('/');
                if(index >= 0)
                {
                    folderName = folderName.substring(index + 1);
                }
                boolean result = deleteChild(folderName, progress);
                if(!result)
                {
                    return false;
                }
                removeNamedChild(folderName);
            }
            return true;
        }
    }

    protected abstract void attachChild(Repository child) throws RepositoryException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addChild(Repository childRepository) throws RepositoryException
    {
        // The argument becomes the new parent of this folder. This folder leaves its old parent's
        // cache first, which takes its totals off the old ancestors. Its totals are then added to
        // the new chain, and getChild caches it under the new parent.
        synchronized(getLock())
        {
            attachChild(childRepository);
            parent.removeNamedChild(getFolderName());
            AbstractRepository childHierarchicalFolder = (AbstractRepository)childRepository;
            childHierarchicalFolder.adjustByteCounts(getSizeInBytes(true), true);
            childHierarchicalFolder.adjustDocumentCounts(getDocumentCount(true), true);
            childRepository.getChild(getFolderName());
        }
    }

    /**
     * The subtree totals are subtracted from this folder and its ancestors before the entry goes.
     * A name that is not cached changes nothing.
     */
    private void removeNamedChild(String folderName)
    {
        synchronized(getLock())
        {
            synchronized(children)
            {
                AbstractRepository oldChild = children.get(folderName);
                if(oldChild != null)
                {
                    adjustByteCounts(-oldChild.getSizeInBytes(true), true);
                    adjustDocumentCounts(-oldChild.getDocumentCount(true), true);
                    children.remove(folderName);
                    notifyListeners(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
                }
            }
        }
    }

    boolean isModified()
    {
        return root.modified;
    }

    /**
     * Removes an entry from the underlying storage
     * @param childName the name of the child to remove
     */
    protected abstract boolean deleteChild(String childName, ProgressListener progress) throws RepositoryException;

    /**
     * Used to resolve a path and potentially create a repository for each element of the path
     * @param path the path to resolve
     * @param create true if any missing segments of the path should be created
     * @param doc the new Document to add if the path is created, otherwise null
     */
    public final AbstractRepository resolvePath(String path, boolean create, AnnotatedPluginDocument doc) throws RepositoryException
    {
        // Empty paths give null. "a/b/c" resolves "a", then "b/c" inside it. A leading '/' makes
        // the whole string one name.
        if(path.length() == 0)
        {
            return null;
        }
        int index = path.indexOf('/');
        if(index > 0)
        {
            String mine = path.substring(0, index);
            path = path.substring(index + 1);
            AbstractRepository intermediate = resolvePath(mine, create, doc);
            if(intermediate == null)
            {
                return null;
            }
            if(!create)
            {
                return intermediate.findPath(path);
            }
            return intermediate.resolveOrCreatePath(path, doc);
        }
        else
        {
            // This is a quick lookup without the folder lock. A miss is rechecked below under
            // getLock then children, the same order used elsewhere.
            synchronized(children)
            {
                AbstractRepository result = children.get(path);
                if(result != null)
                {
                    // We have the child cached.
                    return result;
                }
            }

            synchronized(getLock())
            {
                synchronized(children)
                {
                    // Check in a synchronized block that the child is not now in the cache
                    AbstractRepository result = children.get(path);
                    if(result != null)
                    {
                        // We have the child cached.
                        return result;
                    }

                    // Load the new child
                    boolean createdNewFolder = false;
                    // A missing folder is created only when create is set, and this cast requires
                    // the folder to be a FolderRepository.
                    result = loadChild(path, false);
                    if(result == null)
                    {
                        if(!create)
                        {
                            return null;
                        }
                        else if(((FolderRepository) this).isDeleted())
                        {
                            throw new RepositoryException("Can't create folder (" + path + ") inside deleted folder");
                        }
                        else
                        {
                            createdNewFolder = true;
                            result = loadChild(path, true);
                        }
                    }
                    children.put(path, result);
                    // doc is passed down every segment, so every folder on the path that is newly
                    // loaded or created here gets it.
                    if(doc != null)
                    {
                        ((FolderRepository) result).setFolderDocument(doc, ProgressListener.EMPTY);
                    }
                    if(createdNewFolder)
                    {
                        notifyListeners(this, RepositoryListener.ChangeType.CHILD_CREATED);
                    }
                    return result;
                }
            }
        }
    }

    /**
     * @param path the child, child/descendant, etc relative to this folder
     * @param doc the new Document to add if the path is created, otherwise null
     * @return a repository child within this repository.  Creates the repositories if necessary.
     */
    public final AbstractRepository resolveOrCreatePath(String path, AnnotatedPluginDocument doc) throws RepositoryException
    {
        return resolvePath(path, true, doc);
    }

    /**
     * @param path the child, child/descendant, etc relative to this folder
     * @return a repository child within this repository or null if no such child exists.
     */
    public final AbstractRepository findPath(String path) throws RepositoryException
    {
        return resolvePath(path, false, null);
    }

    /**
     * Inserts a repository with a new name into this repository's folder structure
     * @param folder the repository to add to this folder
     * @param name the new name to give the repository
     */
    protected abstract void insertChild(AbstractRepository folder, String name) throws RepositoryException;

    /**
     * Adds a child repository, giving it a new name
     * @param folder the child to add
     * @param name the name for the child
     * @return true if the add was successful
     */
    private boolean addChildNamed(AbstractRepository folder, String name) throws RepositoryException
    {
        synchronized(getLock())
        {
            synchronized(children)
            {
                // Returns false, with no change, when the name is already taken. The entry under
                // the old name is dropped before insertChild.
                if(children.keySet().contains(name))
                {
                    return false;
                }
                children.remove(folder.getName());
                insertChild(folder, name);
            }
        }
        notifyListeners(this, RepositoryListener.ChangeType.CHILD_CREATED);
        return true;
    }

    /**
     * "Own" counts only this folder's documents. "Total" adds all descendants, so a root with 3
     * documents and one child holding 2 has a total of 5.
     */
    private int ownDocumentCount = 0;
    private int ownByteCount = 0;

    private int totalDocumentCount = 0;
    private int totalByteCount = 0;

    final Object countLock = new Object();

    private boolean initialised = false;

    protected void adjustDocumentCount(int delta)
    {
        adjustDocumentCounts(delta, false);
    }

    /**
     * fromChild changes only the total. The parent is updated after this lock is released, so only
     * one countLock is held at a time. Before initialise sets parent, nothing propagates.
     */
    private void adjustDocumentCounts(int delta, boolean fromChild)
    {
        synchronized(countLock)
        {
            if(!fromChild)
            {
                ownDocumentCount += delta;
            }
            totalDocumentCount += delta;
        }
        if(parent != null)
        {
            ((AbstractRepository)parent).adjustDocumentCounts(delta, true);
        }
    }

    protected void adjustByteCount(int delta)
    {
        adjustByteCounts(delta, false);
    }

    private void adjustByteCounts(int delta, boolean fromChild)
    {
        synchronized(countLock)
        {
            if(!fromChild)
            {
                ownByteCount += delta;
            }
            totalByteCount += delta;
        }
        if(parent != null)
        {
            ((AbstractRepository)parent).adjustByteCounts(delta, true);
        }
    }

    protected abstract int loadDocumentCount() throws RepositoryException;

    protected abstract int loadByteCount() throws RepositoryException;

    /**
     * Loads this repository's document and byte counts and, unless children are skipped, adds the counts of its children.
     * Returns true at once if already initialised.
     * @param skipChildren true to leave out the children's counts
     * @return false if a listed child folder could not be found
     */
    protected boolean initialise(boolean skipChildren)
    {
        if(initialised)
        {
            return true;
        }

        // The flag is set before any loading, so a re-entrant call returns true. It stays set even
        // when loads fail, so a failed count stays 0 and is never retried.
        initialised = true;

        parent       = (AbstractRepository)getParent();
        boolean ok = true;

        try
        {
            ownDocumentCount = loadDocumentCount();
            totalDocumentCount = ownDocumentCount;
        }
        catch(RepositoryException e)
        {
            // ignored
        }

        try
        {
            ownByteCount = loadByteCount();
            totalByteCount = ownByteCount;
        }
        catch(RepositoryException e)
        {
            // ignored
        }
        // Set up child relationships
        if(!skipChildren)
        {
            try
            {
                for(String childName : listChildNames())
                {
                    AbstractRepository child = findPath(childName);
                    if(child != null)
                    {
                        // Child totals are added here directly and are not propagated to
                        // ancestors.
                        totalDocumentCount += child.getDocumentCount(true);
                        totalByteCount += child.getSizeInBytes(true);
                    }
                    else
                    {
                        // A listed child folder is missing
                        Log.error("Cannot find local database folder \"" + childName + "\" in \"" + getPath() + "\"");
                        if(!com.nordedex.geneious.common.BuildInfo.isReleaseBuild())
                        {
                            Log.error("Backup your data directory and tell AlexP what you just did with Geneious.");
                            Log.error("And then delete .localDatabase/index.txt in your data directory to continue using Geneious.");
                            System.exit(0);
                        }
                        // In release builds a missing child only makes the result false, and the
                        // remaining children are still counted.
                        ok = false;
                    }
                }
            }
            catch(RepositoryException e)
            {
                // ignored
            }
        }
        return ok;
    }

    public abstract List<String> listChildNames() throws RepositoryException;

    /**
     * Lists only the cached children, not what listChildNames finds in storage.
     */
    @Override
    public List<String> getChildNames() throws RepositoryException
    {
        List<String> result = new ArrayList<String>();
        for(AbstractRepository child : getChildren())
        {
            result.add(child.getFolderName());
        }
        return result;
    }

    protected abstract String getFolderName();

    protected Collection<AbstractRepository> getChildren()
    {
        return children.values();
    }

    @Override
    public int getDocumentCount(boolean includeChildren)
    {
        synchronized(countLock)
        {
            if(includeChildren)
            {
                return totalDocumentCount;
            }
            else
            {
                return ownDocumentCount;
            }
        }
    }

    @Override
    public int getSizeInBytes(boolean includeChildren)
    {
        synchronized(countLock)
        {
            return includeChildren ? totalByteCount : ownByteCount;
        }
    }

    @Override
    public boolean renameTo(String newName) throws RepositoryException
    {
        // Uses the parent recorded by initialise.
        return parent.addChildNamed(this, newName);
    }

    /**
     * Marks the repository as modified
     */
    @Override
    public void markModified()
    {
        // The flag lives on root, so marking any folder marks the whole database.
        root.modified = true;
    }

    @Override
    public Repository getChild(String folderName) throws RepositoryException
    {
        return findPath(folderName);
    }
}
