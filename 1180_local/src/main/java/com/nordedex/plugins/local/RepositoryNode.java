/*
 * Base for a tree of repository nodes whose children are loaded lazily through subclass hooks and
 * cached in a concurrent map keyed by name. Shutdown state, the active-use count and the dirty
 * flag live on the node held in root, so every node sharing that root sees the same values. Each
 * node keeps its own item count and size plus totals over its subtree, and every change is added
 * upward through the parent field. Structural changes notify listeners on the node and on each
 * ancestor. The parent field is set only by initializeCounts, so that method must run before
 * rename, moveTo or any upward propagation.
 */
package com.nordedex.plugins.local;

import com.nordedex.utilities.CallSoon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

abstract class RepositoryNode implements SearchRequest {

    private static final Logger logger = Logger.getLogger(RepositoryNode.class.getName());
    private boolean dirty = false;
    /**
     * While this is null, addCountAndPropagate and addSizeAndPropagate stop at this node.
     */
    private RepositoryNode parent;

    public boolean isShutdown() {
        return root.shutdown;
    }

    public void setShutdown(boolean shutdown) {
        this.root.shutdown = shutdown;
    }

    //throws if this database has been shut down.
    private void checkNotShutdown() throws RepositoryException {
        if (isShutdown()) {
            throw new RepositoryException("Database methods may not be called after it has been shut down");
        }
    }
    //used for tracking the main shutdown object.
    protected RepositoryNode root;
    /**
     * Read and written only through root, so only the root's copy matters.
     */
    private boolean shutdown = false;
    private AtomicInteger activeCount = new AtomicInteger(0);


    /**
     * The root's count is raised before the shutdown check, so when the check throws, the count
     * stays raised unless the caller lowers it again with updateUsage(false).
     */
    protected void updateUsage(boolean adding) throws RepositoryException {
        if (adding) {
            root.activeCount.incrementAndGet();
            checkNotShutdown();
        } else {
            root.activeCount.decrementAndGet();
        }
    }

    public boolean isInUse() {
        return root.activeCount.intValue() > 0;
    }

    final List<ChangeListener> listeners = new Vector<ChangeListener>();

    public void addListener(ChangeListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /**
     * notifies the listeners of this node and of all its parents of a change.
     * @param source the node that changed.
     */
    protected void fireChange(final SearchRequest source, final ChangeListener.ChangeType changeType) {
        synchronized(listeners) {
            for (final ChangeListener listener : listeners) {
                // Each listener is wrapped in a Runnable and handed to CallSoon in list order
                // instead of being called directly.
                CallSoon.add(new Runnable() {
                    public void run() {
                        listener.onChange(source, changeType);
                    }
                });
            }
        }

        // Walks up through getParent(), not the parent field, so ancestors are notified even
        // before initializeCounts has run. A change three levels down reaches this node's
        // listeners, then its parent's, then its grandparent's, each with the original source.
        SearchRequest parent = getParent();
        if (parent != null)                {
            ((RepositoryNode)parent).fireChange(source, changeType);
        }
    }


    /**
     * loads the child with the given name.
     * @param name the name of the child
     * @param allowCreate true to create the child
     * @return the loaded child or null
     */
    protected abstract RepositoryNode loadChild(String name, boolean allowCreate) throws RepositoryException;

    /**
     * deletes the named child; only the part after the last slash is used.
     */
    public final void delete(String oldname) throws RepositoryException {
        // Locks are taken in the order getLock() then children, as in findChild, renameChild and
        // removeChild; keeping that order in new code avoids deadlock between them.
        synchronized(getLock()) {
            synchronized(children) {
                // For example, "a/b/c" becomes "c", so the name is treated as a direct child of
                // this node.
                int cut = oldname.lastIndexOf('/');
                if (cut >=0) {
                    oldname = oldname.substring(cut+1);
                }
                doDelete(oldname);
                // Runs only after doDelete returns normally; if doDelete throws, the cache and the
                // totals are left untouched.
                removeChild(oldname);
            }
        }
    }

    protected abstract void doMove(SearchRequest destination) throws RepositoryException;
    public final void moveTo(SearchRequest destination) throws RepositoryException {
        synchronized(getLock()) {
            // doMove does the storage work first. Only after it returns is the node taken from its
            // old parent, which subtracts its totals up that chain. Its totals are then added to
            // the destination chain with propagation only, so the destination's own count stays
            // unchanged.
            doMove(destination);

            parent.removeChild(getNodeName());
            RepositoryNode dest = (RepositoryNode)destination;
            dest.addSizeAndPropagate(getSize(true), true);
            dest.addCountAndPropagate(getCount(true), true);
            destination.getChildNode(getNodeName()); //will initialize, then notify, all the dependencies.
        }
    }
    private void removeChild(String name) {
        synchronized(getLock()) {
            synchronized(children) {
                // The child must already be cached, since toRemove is used without a null check.
                RepositoryNode toRemove = children.get(name);
                // Uses negative amounts with propagation only: a child with totals of 5 items and
                // size 200 lowers this node's totals and every ancestor's by 5 and 200, while own
                // counts stay as they are.
                addSizeAndPropagate(-toRemove.getSize(true), true);
                addCountAndPropagate(-toRemove.getCount(true), true);
                children.remove(name);
                fireChange(this, ChangeListener.ChangeType.CONTENT_CHANGED);
            }
        }
    }

    protected abstract void doDelete(String id) throws RepositoryException;

    public final RepositoryNode findChild(String name, boolean doCreate) throws RepositoryException {
        if (name.length() == 0)
            return null;

        //resolve paths containing slashes one segment at a time:
        int slash = name.indexOf('/');
        // Only a slash after the first character splits the name: "a/b/c" looks up "a" here and
        // passes "b/c" to that child, while "/a" is used whole as a single key.
        if (slash > 0) {
            String prefix = name.substring(0, slash);
            String remainder = name.substring(slash+1);
            RepositoryNode child = findChild(prefix, doCreate);
            if (child == null)
                return null;
            if (!doCreate)
                return child.getChild(remainder);
            else
                return child.getOrCreateChild(remainder);
        }

        synchronized(children) {
            RepositoryNode result = children.get(name);
            if (result != null)
                return result;
        }


        // Repeats the lookup under both locks, so two threads that miss the cache together load
        // the child only once.
        synchronized(getLock()) {
            synchronized (children) {
                RepositoryNode result = children.get(name);
                if (result != null)
                    return result;

                // An existing child is loaded without being created and without firing an event;
                // only when that returns null and doCreate is set is the child created and
                // CHILD_CREATED fired.
                RepositoryNode newChild = loadChild(name, false);
                boolean doFire = false;
                if (newChild == null) {
                    if (doCreate)  {
                        doFire = true;
                        newChild = loadChild(name, true);
                    }  else return null;
                }

                children.put(name, newChild);
                if (doFire)
                    fireChange(this, ChangeListener.ChangeType.CHILD_CREATED);
                return newChild;
            }
        }
    }

    public final RepositoryNode getOrCreateChild(String name) throws RepositoryException {
        return findChild(name, true);
    }

    public final RepositoryNode getChild(String name) throws RepositoryException {
        return findChild(name, false);
    }

    protected abstract void doRename(RepositoryNode source, String newname) throws RepositoryException;

    private boolean renameChild(RepositoryNode which, String newname) throws RepositoryException {

        
        synchronized(getLock()) {
            synchronized(children) {
                // This check sees only cached children; on a clash it returns false without
                // calling doRename.
                if (children.keySet().contains(newname))
                    return false;
                // Uses a plain remove, not removeChild, so totals stay put because the node
                // remains under this parent. The node is not re-added here; a later findChild of
                // newname loads it through loadChild.
                children.remove(which.getName());
                doRename(which, newname);

            }
        }
        fireChange(this, ChangeListener.ChangeType.CHILD_CREATED);
        return true;
    }


    /**
     * The own fields hold values for this node alone, and the total fields include every
     * descendant; all four are guarded by lock.
     */
    private int ownCount = 0;
    private int ownSize = 0;
    private int totalCount = 0;
    private int totalSize = 0;
    final Object lock = new Object();

    /**
     * adds to this node's own count and propagates it to the parents.
     * @param count the number that have just been added.
     */
    protected void addCount(int count) {

        addCountAndPropagate(count, false);
    }

    /**
     * Updates this node under its own lock, then recurses into the parent after releasing it, so
     * only one node's lock is held at a time. Adding 3 to a node two levels down raises its
     * ownCount and totalCount by 3, and only the totalCount of its parent and grandparent.
     */
    private void addCountAndPropagate(int count, boolean justPropagate) {

        synchronized(lock) {
            if (!justPropagate)
                this.ownCount+= count;
            this.totalCount += count;
        }
        if (parent != null)
            parent.addCountAndPropagate(count, true);
    }

    protected void addSize(int added) {
        addSizeAndPropagate(added, false);
    }

    private void addSizeAndPropagate(int added, boolean propagateOnly) {
        synchronized(lock) {
            if (!propagateOnly)
                this.ownSize += added;
            this.totalSize += added;
        }
        if (parent != null)
            parent.addSizeAndPropagate(added, true);
    }



    private boolean initialized = false;

    protected abstract int loadOwnCount() throws RepositoryException;
    protected abstract int loadOwnSize() throws RepositoryException;

    protected void initializeCounts() {
        // Not synchronized; the flag alone stops repeated and recursive calls.
        if (initialized)
            return;

        //set this first to prevent the risk of recursion (perhaps parent.initializeCounts() => parent.getChild("child")
        // which also calls initializeCounts, which looks up the parent, ...)
        initialized = true;

        // This is the only place the parent field is assigned.
        this.parent = (RepositoryNode)getParent();

        try {
            // If loading fails, ownCount and totalCount keep their earlier values (0 on a fresh
            // node) and the method carries on.
            ownCount = loadOwnCount();
            totalCount = ownCount;
        } catch (RepositoryException e) {
            //TODO should throw?
        }

        try {
            ownSize = loadOwnSize();
            totalSize = ownSize;
        } catch (RepositoryException e) {
            //TODO should throw?
        }

        try {
            // Each name goes through getChild, which loads and caches the child; its subtree
            // totals are then added. For example, an own count of 2 and children with totals 3 and
            // 4 give a totalCount of 9.
            String[] childNames = loadChildNames();
            for (String childName : childNames) {
                RepositoryNode child = getChild(childName);
                totalCount += child.getCount(true);
                totalSize += child.getSize(true);
            }
        } catch (RepositoryException e) {
            //TODO should throw?
        }


    }

    /**
     * returns the names of all children objects. This method must be implemented in subclasses.
     * @return the array of child names.
     */
    public abstract String[] loadChildNames() throws RepositoryException;
    public String[] getChildNames() throws RepositoryException {
        // Lists only children already cached, in the map's iteration order, unlike loadChildNames,
        // which asks the subclass.
        List<String> childish = new ArrayList<String>();
        for (RepositoryNode child : getChildren()) {
            childish.add(child.getNodeName());
        }

        return childish.toArray(new String[0]);
    }

    protected abstract String getNodeName();

    protected Collection<RepositoryNode> getChildren() {
        return children.values();
    }

    private final Map<String, RepositoryNode> children = new ConcurrentHashMap<String, RepositoryNode>();

    public int getCount(boolean includeSubFolders) {
        synchronized(lock) {
            return includeSubFolders ?totalCount : ownCount;
        }
    }

    public int getSize(boolean includeSubFolders) {
        synchronized(lock) {
            return includeSubFolders ? totalSize : ownSize;
        }
    }

    public boolean rename(String newname) throws RepositoryException {
        // Reaches the parent through the parent field, so initializeCounts must have run on this
        // node first.
        return parent.renameChild(this, newname);
    }

    public void markDirty() {
        // Marks the root, not this node.
        root.dirty = true;
    }


    public SearchRequest getChildNode(String name) throws RepositoryException {
        // Looks the child up without creating it and returns null when it does not exist.
        return getChild(name);
    }
}
