package com.nordedex.plugins.local;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.logging.Logger;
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
 * Base class for local database folders.
 */
abstract class FolderContainer implements Repository {

    /**
     * Read and written only on the root through isDeleted/markDeleted. Marking any folder
     * therefore marks the whole tree.
     */
    private boolean deleted = false;

    private FolderContainer parent;

    // the root folder, which keeps track of tree-wide state.
    protected FolderContainer root;

    // tracks whether the database has shut down; read and written through the root
    private boolean shutDown = false;


    public boolean isShutDown() {
        return root.shutDown;
    }

    public void setShutDown(boolean shutDown) {
        root.shutDown = shutDown;
    }

    protected void checkNotShutDown() throws RepositoryException {
        if (isShutDown()) {
            throw new RepositoryException("Database methods " +
                    "may not be called after it has been shut down");
        }
    }

    // count of the number of active operations. zero means none are in progress
    private AtomicInteger activeOperations = new AtomicInteger(0);


    /**
     * The counter is raised before the shutdown check, so a throw still leaves it raised. Pair
     * every start with an end call, e.g. in finally. Going below zero means an unmatched end.
     */
    protected void trackOperation(boolean isStart) throws RepositoryException {
        if (isStart) {
            root.activeOperations.incrementAndGet();
            checkNotShutDown();
        } else if (root.activeOperations.decrementAndGet() < 0) {
            throw new IllegalStateException();
        }

    }


    public boolean hasActiveOperations() {
        return root.activeOperations.intValue() > 0;
    }

    //
    // Listeners
    //


    final List<RepositoryListener> listeners = new Vector<RepositoryListener>();

    @Override
    public void addListener(RepositoryListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(RepositoryListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Each listener runs later through CallSoon. The same event, with the same injured folder, is
     * then re-fired on every ancestor.
     */
    protected void fireChange(final Repository injured, final RepositoryListener.ChangeType change) {
        synchronized (listeners) {
            for (final RepositoryListener listener : listeners) {
                CallSoon.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChange(injured, change);
                    }
                });
            }
        }
        // propagate up to any parent
        Repository myParent = getParent();
        if (myParent != null) {
            ((FolderContainer) myParent).fireChange(injured, change);
        }
    }


    //
    // Delete
    //

    protected abstract FolderContainer loadChild(String name, boolean create)
            throws RepositoryException;


    // contains all known existing (i.e. already loaded) children, keyed by name
    private final Map<String, FolderContainer> children = new ConcurrentHashMap<String, FolderContainer>();

    @Override
    public final boolean deleteChild(String key, ProgressListener listener)
            throws RepositoryException {

        // Lock order is getLock() then children, as in evictChild, resolveChild and attachChild. A
        // different order risks deadlock.
        synchronized (getLock()) {
            synchronized (children) {
                // Only the last path segment is used, e.g. "a/b/c" becomes "c".
                int slash = key.lastIndexOf('/');
                if (slash >= 0) {
                    key = key.substring(slash + 1);
                }

                if (!deleteChildImpl(key, listener)) {
                    return false;
                }
                // The child is evicted only after deleteChildImpl succeeds. On false nothing
                // changes.
                evictChild(key);
            }
        }
        return true;
    }

    protected abstract void adoptChild(Repository newParent) throws RepositoryException;

    @Override
    public final void moveInto(Repository destFolderRepo) throws RepositoryException {

        // Order matters. Adopt first, then evict from the source, which subtracts its totals up
        // the tree. Then add the totals to the destination, then load the folder into the
        // destination's children.
        synchronized (getLock()) {
            adoptChild(destFolderRepo);

            FolderContainer sourceFolderRepo = (FolderContainer) parent;
            sourceFolderRepo.evictChild(getName()); // removal from the source count is taken care of by evictChild()

            FolderContainer destFolderRepoContainer = (FolderContainer) destFolderRepo;
            destFolderRepoContainer.addSize(getSize(true), true);
            destFolderRepoContainer.addCount(getCount(true), true);

            // materialize in the destination.
            destFolderRepo.getChild(getName());
        }
    }

    private void evictChild(String name) {
        synchronized (getLock()) {
            synchronized (children) {
                Repository child = children.get(name);
                if (child != null) {
                    // Only totals change here, in this folder and its ancestors. A child that was
                    // never loaded is not in the map and adjusts nothing.
                    addSize(-child.getSize(true), true);
                    addCount(-child.getCount(true), true);

                    children.remove(name);

                    fireChange(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
                }
            }
        }
    }

    boolean isDeleted() {
        return root.deleted;
    }

    protected abstract boolean deleteChildImpl(String key, ProgressListener listener) throws RepositoryException;


    // allow creation of directories too
    public final FolderContainer resolveChild(String path, boolean create, AnnotatedPluginDocument annotations)
            throws RepositoryException {
        // An empty path resolves to null.
        if (path.length() == 0) {
            return null;
        }

        // Only slash > 0 splits, so a leading '/' stays part of the name. "a/b/c" resolves "a",
        // then "b/c" on it.
        int slash = path.indexOf('/');
        if (slash > 0) {
            String key = path.substring(0, slash);
            String remaining = path.substring(slash + 1);
            FolderContainer directChild = resolveChild(key, create, annotations);
            if (directChild == null) {
                return null;
            } else {
                if (!create) {
                    return directChild.getChild(remaining);
                } else {
                    return directChild.getOrCreateChild(remaining, annotations);
                }
            }
        }
        // This fast lookup holds only the map lock. The lookup is repeated under both locks below,
        // because another thread may load the child in between.
        synchronized (children) {
            Repository child = children.get(path);
            if (child != null) {
                return (FolderContainer) child;
            }
        }

        synchronized (getLock()) {
            synchronized (children) {
                Repository child = children.get(path);
                if (child != null) {
                    return (FolderContainer) child;
                }
                boolean isNewFolder = false;

                // An existing stored folder is always loaded first. A new one is created only when
                // it is missing and create is true.
                child = loadChild(path, false);
                if (child == null) {
                    if (!create) {
                        return null;
                    }

                    if (((DirectoryRepository) this).isDeletedFolder()) {
                        throw new RepositoryException("Can't create folder (" + path + ") inside deleted folder");
                    }
                    isNewFolder = true;
                    child = loadChild(path, true);
                }
                // The child is cached before annotations are set and the event is fired.
                children.put(path, (FolderContainer) child);

                if (annotations != null) {
                    ((DirectoryRepository) child).setFolderViewDocument(annotations, ProgressListener.EMPTY);
                }

                if (isNewFolder) {
                    fireChange(this, RepositoryListener.ChangeType.CHILD_CREATED);
                }

                return (FolderContainer) child;
            }
        }
    }

    public final FolderContainer getOrCreateChild(String key, AnnotatedPluginDocument annotations) throws RepositoryException {
        return resolveChild(key, true, annotations);
    }

    /**
     * See {@link com.nordedex.plugins.local.Repository#getChild(String)}
     * @param key A child name or a slash-separated path below this repository.
     */
    @Override
    public final FolderContainer getChild(String key) throws RepositoryException {
        return resolveChild(key, false, null);
    }

    protected abstract void insertChild(FolderContainer child, String newName) throws RepositoryException;


    private boolean attachChild(FolderContainer child, String newName) throws RepositoryException {
        synchronized (getLock()) {
            synchronized (children) {
                // don't allow moves on top of existing items
                if (!children.keySet().contains(newName)) {
                    children.remove(child.getPath()); // remove based on old name
                    insertChild(child, newName);
                } else {
                    return false;
                }
            }
        }
        // Fired outside the locks.
        fireChange(this, RepositoryListener.ChangeType.CHILD_CREATED);
        return true;
    }


    //
    // count/size tracking code
    //

    private int localCount = 0;
    /**
     * Local values cover this folder only. Totals are local values plus every descendant's total.
     * countLock guards all four.
     */
    private int localSize = 0;

    private int totalCount = 0;
    private int totalSize = 0;

    final Object countLock = new Object();

    protected void addCount(int count) {
        addCount(count, false);
    }

    /**
     * A local change updates this folder's local and total values. Ancestors receive it with
     * isFromLocal true, so only their totals change. The parent is updated after countLock is
     * released.
     */
    private void addCount(int count, boolean isFromLocal) {
        synchronized (countLock) {
            if (!isFromLocal) {
                localCount += count;
            }
            totalCount += count;
        }

        // parent is set only in initialize, so changes before that do not reach ancestors.
        if (parent != null) {
            parent.addCount(count, true);
        }
    }

    protected void addSize(int size) {
        addSize(size, false);
    }

    private void addSize(int size, boolean isFromLocal) {
        synchronized (countLock) {
            if (!isFromLocal) {
                localSize += size;
            }
            totalSize += size;
        }

        if (parent != null) {
            parent.addSize(size, true);
        }
    }


    protected abstract int loadLocalCount() throws RepositoryException;

    protected abstract int loadLocalSize() throws RepositoryException;

    private boolean initialized = false;

    /**
     * @param atLeast If true will not attempt to load totals of children, which makes totals unreliable
     * @return false if there's any indication that the db is corrupt
     */
    protected boolean initialize(boolean atLeast) {
        boolean success = true;
        if (initialized) {
            return true;
        }
        initialized = true;

        parent = (FolderContainer) getParent();

        try {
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

        if (atLeast) {
            return true;
        }

        try {
            // Every stored child is loaded to add its totals. A missing one marks failure, and in
            // non-release builds the process exits after logging.
            for (String storedName : listStoredChildNames()) {
                FolderContainer child = getChild(storedName);
                if (child == null) {
                    Logger.error("Cannot find local database folder \"" + storedName + "\" in \"" + getDisplayName() + "\"");
                    if (!BuildInfo.isReleaseBuild()) {
                        Logger.error("Backup your data directory and tell AlexR what you just did with Geneious.");
                        Logger.error("And then delete .localDatabase/index.txt in your data directory to continue using Geneious.");
                        System.exit(0);
                    }
                    success = false;
                    continue;
                }
                totalCount += child.getCount(true);
                totalSize += child.getSize(true);
            }
        } catch (RepositoryException e) {
            // ignore
        }
        return success;
    }

    public abstract List<String> listStoredChildNames()
            throws RepositoryException;

    @Override
    public List<String> listChildNames() throws RepositoryException
    {
        List<String> result = new ArrayList<String>();
        // Lists loaded children only. listStoredChildNames covers those not yet loaded.
        for (FolderContainer directChild : getChildren()) {
            result.add(directChild.getName());
        }
        return result;
    }

    protected abstract String getName();

    protected Collection<FolderContainer> getChildren() {
        return children.values();
    }

    //
    // Public methods
    //
    @Override
    public int getCount(boolean includeDescendants) {
        synchronized (countLock) {
            if (includeDescendants) {
                return totalCount;
            } else {
                return localCount;
            }
        }
    }

    @Override
    public int getSize(boolean includeDescendants) {
        synchronized (countLock) {
            if (includeDescendants) {
                return totalSize;
            } else {
                return localSize;
            }
        }
    }

    @Override
    public boolean rename(String newName) throws RepositoryException {
        // Returns false when the parent already has a loaded child under newName.
        return parent.attachChild(this, newName);
    }

    @Override
    public void markDeleted() {
        root.deleted = true;
    }
}
