/*
 * Models one folder in a tree of local database folders. It caches loaded children by name and
 * keeps item and byte totals that roll up to every ancestor. resolveChild walks slash-separated
 * paths one segment at a time, checking the children map before asking the subclass to load or
 * create a child. deleteEntry, moveChild and addChild keep that map and the totals in step with
 * the subclass's storage. Shut-down state and the open counter are read and written through root,
 * so folders sharing a root share them. Change notifications climb the parent chain and are queued
 * through CallSoon rather than run inline.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.utilities.CallSoon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

/**
 * This class provides methods for resolving child documents, and
 * for adjusting counts.
 */
abstract class DatabaseFolder implements LocalNode {

    private boolean shutDown = false;


    private DatabaseFolder parent;
    protected DatabaseFolder root;
    private boolean shutDownState = false; //will be true if the database has been shutDown


    /**
     * Reads the flag from root, so every folder sharing that root reports the same state.
     */
    public boolean isShutDown() {
        return root.shutDownState;
    }

    public void setShutDown(boolean value) {
        root.shutDownState = value;
    }

    /**
     * Guard for database operations; it throws once setShutDown(true) has been called on any
     * folder sharing this root.
     */
    protected void checkNotShutDown() throws RepositoryException {
        if (isShutDown()) {
            throw new RepositoryException("Database methods may not be called after it has been shut down");
        }
    }

    /**
     * Only root's counter is read or changed, because adjustOpenCount and isInUse both go through
     * root.
     */
    private AtomicInteger openCount = new AtomicInteger(0);

    /**
     * The increment happens before the shut-down check, so the counter is already raised when this
     * throws.
     */
    protected void adjustOpenCount(boolean increment) throws RepositoryException {
        if (increment) {
            root.openCount.incrementAndGet();
            checkNotShutDown();
        } else {
            root.openCount.decrementAndGet();
        }
    }

    /**
     * True while root has recorded more increments than decrements; for example, two opens and one
     * close leave 1, so it returns true.
     */
    public boolean isInUse() {
        return root.openCount.intValue() > 0;
    }

    /**
     * Iteration in notifyListeners also locks this list, so an add cannot interleave with a
     * notification walk.
     */
    final List<FileChangeListener> listeners = new Vector<FileChangeListener>();

    public void addListener(FileChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Notifies the listeners of this folder and of all parent folders.
     */
    protected void notifyListeners(final LocalNode node, final FileChangeListener.ChangeType changeType) {
        // Each onChange is wrapped in a Runnable for CallSoon, so listener code runs later and
        // outside this lock.
        synchronized (listeners) {
            for (final FileChangeListener listener : listeners) {
                CallSoon.add(new Runnable() {
                    public void run() {
                        listener.onChange(node, changeType);
                    }
                });
            }
        }
        // Repeating the same node and change type on the parent lets ancestors' listeners hear
        // about changes anywhere below them; the climb ends where getParent returns null.
        LocalNode parent = this.getParent();
        if (parent != null) {
            ((DatabaseFolder) parent).notifyListeners(node, changeType);
        }
    }

    /**
     * Should instantiate a class without adding it to the database.
     * Returns null if it is not present.
     */
    protected abstract DatabaseFolder loadChild(String name, boolean create) throws RepositoryException;

    // Warning: this is only added to if it exists in the database...
    // use only for "get"s
    private final Map<String, DatabaseFolder> children = new ConcurrentHashMap<String, DatabaseFolder>();

    /**
     * Only the last path segment is used, so "a/b/c" removes "c" from this folder. If the
     * subclass's removeEntry reports failure, it returns false and leaves the cache and totals
     * untouched. Locks are taken content first, then children, the same order used by resolveChild
     * and removeChild.
     */
    public final boolean deleteEntry(String name, ProgressListener progressListener) throws RepositoryException {
        synchronized (getContent()) {
            synchronized (children) {
                int j = name.lastIndexOf('/');
                if (j >= 0) {
                    name = name.substring(j + 1);
                }
                if (!removeEntry(name, progressListener)) {
                    return false;
                }
                removeChild(name);
                return true;
            }
        }
    }

    /**
     * Called by moveChild with the destination folder, before any cache or total is adjusted.
     */
    protected abstract void attachInternal(LocalNode newParent) throws RepositoryException;

    /**
     * entry is the destination folder. The subclass attaches this folder there, the old parent
     * drops it from its cache and subtracts its deep totals, and entry adds them. For example, a
     * folder with deep count 5 moving from A to B leaves A and its ancestors down by 5 and B and
     * its ancestors up by 5.
     */
    public final void moveChild(LocalNode entry) throws RepositoryException {
        synchronized (getContent()) {
            attachInternal(entry);
            parent.removeChild(this.getName2());
            DatabaseFolder node = (DatabaseFolder) entry;
            node.addSizeInternal(getSize2(true), true);
            node.addCountInternal(getCount(true), true);
            entry.openChild(this.getName2()); // forces loading of child
        }
    }

    /**
     * Subtracts the cached child's deep size and count from this folder and its ancestors before
     * dropping it from the cache.
     */
    private void removeChild(String name) {
        synchronized (getContent()) {
            synchronized (children) {
                DatabaseFolder folder = children.get(name);
                this.addSizeInternal(-folder.getSize2(true), true);
                this.addCountInternal(-folder.getCount(true), true);
                children.remove(name);
                notifyListeners(this, FileChangeListener.ChangeType.CONTENT_CHANGED);
            }
        }
    }

    protected abstract boolean removeEntry(String name, ProgressListener listener) throws RepositoryException;

    /**
     * An empty name gives null. For "a/b/c", "a" is resolved here, then "b/c" goes to that
     * folder's openChild or getOrCreateChild, so each segment is handled by its own parent. A
     * leading slash is not split, so "/a" is looked up as one name. The document is also passed to
     * the first segment's lookup, so an intermediate folder that gets loaded is given it too.
     */
    public final DatabaseFolder resolveChild(String name, boolean create, AnnotatedPluginDocument document) throws RepositoryException {
        if (name.length() == 0) {
            return null;
        }
        int firstSlash = name.indexOf('/');
        if (firstSlash > 0) {
            String firstBit = name.substring(0, firstSlash);
            String remainder = name.substring(firstSlash + 1);
            DatabaseFolder parent = resolveChild(firstBit, create, document);
            if (parent == null) {
                return null;
            } else if (!create) {
                return parent.openChild(remainder);
            } else {
                return parent.getOrCreateChild(remainder, document);
            }
        }
        
        // Fast path that holds only the children lock.
        synchronized (children) {
            DatabaseFolder child = children.get(name);
            if (child != null) {
                return child;
            }
        }
        // Re-checks under both locks so two threads that both missed the fast path cannot both
        // load the same name.
        synchronized (getContent()) {
            synchronized (children) {
                DatabaseFolder child = children.get(name);
                if (child != null) {
                    return child;
                }
                boolean created = false;
                child = loadChild(name, false);
                if (child == null) {
                    if (!create) {
                        return null;
                    }
                    // load it again so that the constructor is called with "add=true".
                    child = loadChild(name, true);
                    created = true;
                }
                // A child is cached only after a load or create succeeds.
                children.put(name, child);
                if (document != null) {
                     ((DirectoryRepository2) child).setFolderViewDocument(document, ProgressListener.EMPTY);
                }
                // CHILD_CREATED fires only when the second, creating load was needed, not when an
                // existing child is merely cached.
                if (created) {
                    notifyListeners(this, FileChangeListener.ChangeType.CHILD_CREATED);
                }
                return child;
            }
        }
    }

    public final DatabaseFolder getOrCreateChild(String name, AnnotatedPluginDocument document) throws RepositoryException {
        return resolveChild(name, true, document);
    }

    public final DatabaseFolder openChild(String name) throws RepositoryException {
        return resolveChild(name, false, null);
    }

    /**
     * The DatabaseFolder instance and all parent folders to already have been added to the database before
     * calling this method.
     */
    protected abstract void addChildInternal(DatabaseFolder folder, String newName) throws RepositoryException;
    
    /**
     * Returns false if name is already cached. The child is not cached under its new name here; a
     * later resolveChild picks it up through loadChild. Listeners are notified after both locks
     * are released.
     */
    private boolean addChildIfAbsent(DatabaseFolder child, String name) throws RepositoryException {
        synchronized (getContent()) {
            synchronized (children) {
                if (!children.keySet().contains(name)) {
                    children.remove(child.getUrn()); // remove instance of original object, because name has changed
                    addChildInternal(child, name);
                } else {
                    return false;
                }
            }
        }
        notifyListeners(this, FileChangeListener.ChangeType.CHILD_CREATED);
        return true;
    }

    /**
     * Own values cover this folder's items only; totals add the deep totals of descendants. All
     * four are guarded by countLock.
     */
    private int ownCount = 0;
    private int ownSize = 0;
    private int totalCount = 0;
    private int totalSize = 0;
    final Object countLock = new Object();

    protected void addCount(int moreCount) {
        addCountInternal(moreCount, false);
    }

    /**
     * Only the originating folder changes its own count; propagated calls pass fromChild=true, so
     * ancestors change only their totals. For example, addCount(3) on C under B under A gives C
     * own +3 and total +3, and B and A total +3. The lock is released before recursing, so at most
     * one folder's countLock is held at a time.
     */
    private void addCountInternal(int moreCount, boolean fromChild) {
        synchronized (countLock) {
            if (!fromChild) {
                ownCount += moreCount;
            }
            totalCount += moreCount;
        }
        if (parent != null) {
            parent.addCountInternal(moreCount, true);
        }
    }

    protected void addSize(int moreBytes) {
        addSizeInternal(moreBytes, false);
    }

    /**
     * Same pattern as addCountInternal, applied to byte sizes.
     */
    private void addSizeInternal(int moreBytes, boolean fromChild) {
        synchronized (countLock) {
            if (!fromChild) {
                ownSize += moreBytes;
            }
            totalSize += moreBytes;
        }
        if (parent != null) {
            parent.addSizeInternal(moreBytes, true);
        }
    }

    protected abstract int countOwnItems() throws RepositoryException;

    protected abstract int countOwnBytes() throws RepositoryException;

    /**
     * Makes initializeCounts run only once per folder.
     */
    private boolean initialized = false;

    /**
     * Until this runs, parent is null, so addCount and addSize do not propagate and addChild has
     * no parent to call.
     */
    protected void initializeCounts() {

        if (initialized) {
            return;
        }
        initialized = true;

        parent = (DatabaseFolder) this.getParent();

        // A failed count leaves the previous value in place and skips setting the total.
        try {
            ownCount = countOwnItems();
            totalCount = ownCount;
        } catch (RepositoryException e) {
            // do nothing for now
        }
        try {
            ownSize = countOwnBytes();
            totalSize = ownSize;
        } catch (RepositoryException e) {
            //do nothing for now
        }

        // A child name that openChild cannot resolve throws IllegalStateException, which is not
        // caught here. A RepositoryException stops the sum partway, keeping what was added so far.
        try {
            for (String name : getChildNames()) {
                 DatabaseFolder child = this.openChild(name);
                if (child == null) {
                    throw new IllegalStateException("Cannot find local database folder \""+name+"\" in \""+this.getName()+"\"");
                }
                totalCount += child.getCount(true);
                totalSize += child.getSize2(true);
            }
        } catch (RepositoryException e) {
            //do nothing for now
        }
    }

    public abstract List<String> getChildNames() throws RepositoryException;

    /**
     * Built from cached children only, unlike getChildNames, and in map iteration order rather
     * than sorted.
     */
    public List<String> listChildNames() throws RepositoryException {
        List<String> toReturn = new ArrayList<String>();
        for (DatabaseFolder child : getChildren()) {
            toReturn.add(child.getName2());
        }
        return toReturn;
    }

    protected abstract String getName2();


    /**
     * Returns cached children.
     */
    protected Collection< DatabaseFolder> getChildren() {
        return children.values();
    }

    /**
     * For example, with 4 own items and one child whose deep count is 6, deep gives 10 and shallow
     * gives 4.
     */
    public int getCount(boolean deep) {
        synchronized (countLock) {
            if (deep) {
                return totalCount;
            } else {
                return ownCount;
            }
        }
    }

    public int getSize2(boolean deep) {
        synchronized (countLock) {
            if (deep) {
                return totalSize;
            } else {
                return ownSize;
            }
        }
    }

    /**
     * Delegates to the parent's addChildIfAbsent to register this folder under name.
     */
    public boolean addChild(String name) throws RepositoryException {
        return parent.addChildIfAbsent(this, name);
    }

    public void shutDown() {
        root.shutDown = true;
    }
}
