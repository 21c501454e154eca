/*
 * Keeps an in-memory tree of folders for a local document store, caching child folders by name and
 * keeping per-folder document and size counts that are pushed up through the parent chain.
 * Subclasses supply the storage side through the abstract open, attach, delete, move and load
 * methods, while this class handles locking, the child cache, the count bookkeeping and listener
 * events. Shutdown state, the dirty flag and the active-operation counter are read and written on
 * the root folder, so folders that share a root share them. Cache changes take the getKey() lock
 * first and then the children map, while counts use countLock on its own.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.BuildInfo;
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

import com.nordedex.plugins.local.Log;

abstract class LocalFolder implements LocalFolderNode {

    private boolean dirty = false;
    private LocalFolder parent;
    protected LocalFolder root;
    private boolean shutDown = false;
    /**
     * Each folder builds its own counter, but every read and update goes through
     * root.activeOperations. Only the root's counter is consulted, and root must be set before any
     * of these methods run.
     */
    private AtomicInteger activeOperations;
    final List<FolderListener> listeners = new Vector<FolderListener>();
    private final Map<String, LocalFolder> children = new ConcurrentHashMap<String, LocalFolder>();

    public LocalFolder() {
        this.activeOperations = new AtomicInteger(0);
    }

    public boolean isShutDown() {
        return root.shutDown;
    }

    public void setShutDown(boolean shutDown) {
        root.shutDown = shutDown;
    }

    protected void checkNotShutDown() throws RepositoryException {
        if (isShutDown()) {
            throw new RepositoryException("Database methods may not be called after it has been shut down");
        }
    }

    /**
     * @param doingIt <code>true</code> to start a long-running operations, <code>false</code> to end it.
     * @throws RepositoryException if called when database is shut down.
     */
    protected void trackOperation(boolean doingIt) throws RepositoryException {
        if (doingIt) {
            // The increment comes before the shutdown check. If the check throws, the count
            // already includes this call.
            root.activeOperations.incrementAndGet();
            checkNotShutDown();
        } else {
            root.activeOperations.decrementAndGet();
        }
    }

    public boolean hasActiveOperations() {
        return root.activeOperations.intValue() > 0;
    }

    @Override
    public void addListener(FolderListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(FolderListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void notifyListeners(final LocalFolderNode folder,
                                   final FolderListener.ChangeType changeType) {
        // Each listener call is handed to CallSoon as a Runnable rather than being run while the
        // listeners lock is held.
        synchronized (listeners) {
            for (final FolderListener listener : listeners) {
                CallSoon.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.folderChanged(folder, changeType);
                    }
                });
            }
        }
        // Walking up the parent chain gives every ancestor's listeners the same event, still
        // naming the folder that changed.
        LocalFolderNode parentFolder = getParent();
        if (parentFolder != null) {
            ((LocalFolder) parentFolder).notifyListeners(folder, changeType);
        }
    }

    protected abstract LocalFolder openChild(String name, boolean create) throws RepositoryException;

    @Override
    public final boolean addFile(String name, ProgressListener progress) throws RepositoryException {
        synchronized (getKey()) {
            synchronized (children) {
                // Only the part after the last slash is used, so "a/b/c" becomes "c".
                int s = name.lastIndexOf('/');
                if (s >= 0) {
                    name = name.substring(s + 1);
                }

                // If the store refuses the delete, the cache and counts are left untouched.
                if (!deleteFromStore(name, progress)) {
                    return false;
                }

                forgetChild(name);
                return true;
            }
        }
    }

    protected abstract void prepareMoveTo(LocalFolderNode destination) throws RepositoryException;

    @Override
    public final void moveTo(final LocalFolderNode destination) throws RepositoryException {
        synchronized (getKey()) {
            prepareMoveTo(destination);
            // The old parent subtracts this folder's recursive totals from itself and its
            // ancestors before the destination adds them back.
            parent.forgetChild(getName());
            LocalFolder dest = (LocalFolder) destination;
            dest.propagateSize(countFolders(true), true);
            dest.propagateCount(countDocuments(true), true);
            // Looking the name up in the destination reopens the folder there and puts it in the
            // destination's cache.
            destination.getChild(getName());
        }
    }

    private void forgetChild(String name) {
        synchronized (getKey()) {
            synchronized (children) {
                LocalFolder f = children.get(name);
                if (f != null) {
                    // The recursive flag makes only the totals of this folder and its ancestors
                    // drop, while localCount and localSize stay as they were.
                    propagateSize(-f.countFolders(true), true);
                    propagateCount(-f.countDocuments(true), true);
                    children.remove(name);
                    // This event goes out only when the name was actually cached.
                    notifyListeners(this, FolderListener.ChangeType.CONTENT_CHANGED);
                }
            }
        }
    }

    boolean isDirty() {
        return root.dirty;
    }


    protected abstract boolean deleteFromStore(String name, ProgressListener progress) throws RepositoryException;

    public final LocalFolder resolveChild(String name, boolean create, AnnotatedPluginDocument folderViewDocument) throws RepositoryException {
        if (name.length() == 0) {
            return null;
        }

        // The path is split at the first slash and handled recursively, so "a/b/c" resolves "a"
        // here and passes "b/c" to that child. A leading slash gives s == 0, so the whole string
        // is treated as one name.
        int s = name.indexOf('/');
        if (s > 0) {
            String head = name.substring(0, s);
            String tail = name.substring(s + 1);

            LocalFolder h = resolveChild(head, create, folderViewDocument);
            if (h == null) {
                return null;
            }
            // With create set, the folder view document is passed down to every level of the path.
            return create ? h.getOrCreateChild(tail, folderViewDocument) : h.getChild(tail);
        }

        // Return an already cached child without taking the folder lock
        synchronized (children) {
            LocalFolder folder = children.get(name);
            if (folder != null) {
                return folder;
            }
        }

        // The cache is checked again under both locks, because another thread may have opened the
        // same child between the two checks.
        synchronized (getKey()) {
            synchronized (children) {
                LocalFolder folder = children.get(name);
                if (folder != null) {
                    return folder;
                }
                // The child is first opened without creating it. Only when that fails and create
                // is true is it opened again in create mode, which counts as a fresh creation for
                // the event below.
                folder = openChild(name, false);
                boolean freshlyCreated = false;
                if (folder == null) {
                    if (!create) {
                        return null;
                    }
                    freshlyCreated = true;
                    folder = openChild(name, true);
                }
                children.put(name, folder);

                // This applies only to children opened on this call, not to cached ones returned
                // earlier.
                if (folderViewDocument != null) {
                    ((DirectoryRepository2) folder).setFolderViewDocument(folderViewDocument, ProgressListener.EMPTY);
                }

                if (freshlyCreated) {
                    notifyListeners(this, FolderListener.ChangeType.CHILD_CREATED);
                }
                return folder;
            }
        }
    }

    public final LocalFolder getOrCreateChild(String name, AnnotatedPluginDocument folderViewDocument) throws RepositoryException {
        return resolveChild(name, true, folderViewDocument);
    }

    @Override
    public final LocalFolder getChild(String name) throws RepositoryException {
        return resolveChild(name, false, null);
    }

    protected abstract void attachChild(LocalFolder folder, String name) throws RepositoryException;

    private boolean reattachChild(LocalFolder target, String name) throws RepositoryException {
        synchronized (getKey()) {
            synchronized (children) {
                // Returns false when the new name is already cached. Otherwise the target's entry
                // is removed under its current name and attachChild is left to record it under the
                // new one.
                if (children.keySet().contains(name)) {
                    return false;
                }
                children.remove(target.getName());
                attachChild(target, name);
            }
        }
        // The event is sent after both locks are released.
        notifyListeners(this, FolderListener.ChangeType.CHILD_CREATED);
        return true;
    }

    //
    // numbers of stuff
    //

    private int localCount = 0, localSize = 0, totalCount = 0, totalSize = 0;

    final Object countLock = new Object();

    protected void addCount(int n) {
        propagateCount(n, false);
    }

    /**
     * The local count changes only for the folder where the change starts, while totals change on
     * it and on each ancestor. Adding 3 to folder B under A gives B local +3 and total +3, and A
     * total +3.
     */
    private void propagateCount(int n, boolean recursive) {
        synchronized (countLock) {
            if (!recursive) {
                localCount += n;
            }
            totalCount += n;
        }
        // The parent field is filled only by initialize(), so before that call changes stay in
        // this folder.
        if (parent != null) {
            parent.propagateCount(n, true);
        }
    }

    protected void addSize(int n) {
        propagateSize(n, false);
    }

    /**
     * Works the same way as propagateCount, but for the size figures that countFolders reports.
     */
    private void propagateSize(int n, boolean recursive) {
        synchronized (countLock) {
            if (!recursive) {
                localSize += n;
            }
            totalSize += n;
        }
        if (parent != null) {
            parent.propagateSize(n, true);
        }
    }

    protected abstract int loadLocalCount() throws RepositoryException;

    protected abstract int loadLocalSize() throws RepositoryException;

    private boolean initialized = false;

    /**
     * @return <code>false</code> if a listed child folder could not be found, otherwise <code>true</code>.
     */
    protected boolean initialize() {
        boolean upToDate = true;

        // The flag is set before any loading, so a second or re-entrant call returns true at once.
        if (initialized) {
            return true;
        }
        initialized = true;

        parent = (LocalFolder) getParent();
        try {
            // If loading fails, the count stays at zero and the error is dropped.
            localCount = loadLocalCount();
            totalCount = localCount;
        } catch (RepositoryException e) {
            // ignore
        }

        try {
            localSize = loadLocalSize();
            totalSize = localSize;
        } catch (RepositoryException e) {
            // ignore
        }

        try {
            for (String s : listFolderNames()) {
                // getChild opens and caches each listed child, so this call also fills the
                // children map.
                LocalFolder d = getChild(s);
                if (d == null) {
                    Log.d("Cannot find local database folder \"" + s + "\" in \"" + getPath() + "\"");
                    // In a non-release build the process exits here. Release builds mark the tree
                    // as not up to date and go on.
                    if (!BuildInfo.isRelease()) {
                        Log.d("Backup your data directory and tell Alex what you just did with Geneious.");
                        Log.d("And then delete .localDatabase/index.txt in your data directory to continue using Geneious.");
                        System.exit(0);
                    }
                    upToDate = false;
                    continue;
                }
                // Each child's recursive totals are added to this folder's totals, while the local
                // values keep only what was loaded.
                totalCount += d.countDocuments(true);
                totalSize += d.countFolders(true);
            }
        } catch (RepositoryException e) {
            // ignore
        }

        return upToDate;
    }

    public abstract List<String> listFolderNames() throws RepositoryException;

    @Override
    public List<String> getChildNames() throws RepositoryException {
        // Only cached children are listed. Names that listFolderNames reports but that have not
        // been opened yet do not appear.
        List<String> result = new ArrayList<String>();
        for (LocalFolder folder : getChildren()) {
            result.add(folder.getName());
        }
        return result;
    }

    protected abstract String getName();

    protected Collection<LocalFolder> getChildren() {
        return children.values();
    }

    @Override
    public int countDocuments(boolean recursive) {
        synchronized (countLock) {
            return recursive ? totalCount : localCount;
        }
    }

    @Override
    public int countFolders(boolean recursive) {
        // Returns the size figures kept by addSize, using the running total when recursive is set.
        synchronized (countLock) {
            return recursive ? totalSize : localSize;
        }
    }

    @Override
    public boolean deleteChild(String name) throws RepositoryException {
        // Asks the parent to reattach this folder under the given name. Returns false if the
        // parent already has a cached child with that name.
        return parent.reattachChild(this, name);
    }

    @Override
    public void rebuildIndex() {
        // Only the root's dirty flag is set, and isDirty reads it.
        root.dirty = true;
    }
}
