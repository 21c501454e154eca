/*
 * Keeps a tree of preference nodes entirely in memory, each node with its own key/value map and
 * named children. The tree is persisted by exporting the whole root subtree into one file, chosen
 * by FilePreferencesFactory for the user or system root. A single dirty flag on the root records a
 * change anywhere in the tree, and flushToFile rewrites the file only while that flag is set,
 * holding the shared fileLock. When a node has listeners, its node additions, node removals and
 * value changes are queued on one static list and delivered by one background daemon thread.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeEvent;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * A {@link Preferences} implementation that stores data in
 * a file.
 * <p>
 * All preferences are held in memory; a flush rewrites the whole file.
 */
public final class FilePreferences extends AbstractPreferences {
    /**
     * A separate subclass lets the event thread tell an addition from a removal, since both arrive
     * as plain NodeChangeEvents.
     */
    private static final class NodeAddedEvent extends NodeChangeEvent {

        public NodeAddedEvent(Preferences parent, Preferences child) {
            super(parent, child);
        }
    }

    private static final class NodeRemovedEvent extends NodeChangeEvent {

        public NodeRemovedEvent(Preferences parent, Preferences child) {
            super(parent, child);
        }
    }
    /**
     * A static lock, so writes to the preferences files are serialized across every node and tree.
     */
    final static Object fileLock = new Object();

    /**
     * Takes events off eventQueue one at a time and calls the listeners registered on the node
     * that fired each event. Listeners run after the queue monitor is released, so a slow listener
     * does not block threads that are queuing events. The loop ends only when the thread is
     * interrupted while waiting.
     */
    private static final Thread eventThread = new Thread() {
        @Override
        public void run() {
            while (true) {
                EventObject event;
                synchronized (eventQueue) {
                    try {
                        // Waiting in a loop guards against wakeups that arrive while the queue is
                        // still empty.
                        while (eventQueue.isEmpty()) {
                            eventQueue.wait();
                        }
                        event = eventQueue.remove(0);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // The cast holds because only the fire methods below enqueue events, and each uses
                // this node as the source.
                FilePreferences source = (FilePreferences) event.getSource();
                if (event instanceof PreferenceChangeEvent) {
                    for (PreferenceChangeListener listener : source.getPreferenceChangeListeners()) {
                        listener.preferenceChange((PreferenceChangeEvent) event);
                    }
                } else if (event instanceof NodeAddedEvent) {
                    for (NodeChangeListener listener : source.getNodeChangeListeners()) {
                        listener.childAdded((NodeChangeEvent) event);
                    }
                } else if (event instanceof NodeRemovedEvent) {
                    for (NodeChangeListener ncl : source.getNodeChangeListeners()) {
                        ncl.childRemoved((NodeChangeEvent) event);
                    }
                }
            }
        }
    };

    /**
     * LinkedList is not thread-safe, so every read and write goes through synchronized
     * (eventQueue), which is also the monitor the event thread waits on.
     */
    private static final List<EventObject> eventQueue = new LinkedList<EventObject>();

    private final String absolutePath;
    /**
     * A concurrent map, because a child's removeNode deletes its own entry here while removeNode
     * on this node is still iterating over the values.
     */
    private final Map<String, FilePreferences> childNodes = new ConcurrentHashMap<String, FilePreferences>();
    private final String nodeName;
    private final List<NodeChangeListener> nodeChangeListeners = new CopyOnWriteArrayList<NodeChangeListener>();
    private final FilePreferences parent;
    private final List<PreferenceChangeListener> preferenceChangeListeners = new CopyOnWriteArrayList<PreferenceChangeListener>();
    private final FilePreferences root;
    /**
     * Holds only this node's own entries; they reach disk only as part of the root's full export.
     */
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Only the root's copy is read or written, because setDirty and isDirty both redirect to
     * root.dirty. It starts true, so the first flush of a new tree always writes the file.
     */
    private volatile boolean dirty = true;
    /**
     * Once set, most public methods throw IllegalStateException, while flush returns quietly.
     */
    private volatile boolean removed = false;


    /**
     * A root must have a null parent and an empty name; a child name must be non-empty and free of
     * slashes.
     */
    FilePreferences(FilePreferences parent, String name) {
        super(parent, name);
        if (parent == null) {
            if (!name.equals("")) {
                throw new IllegalArgumentException("Root name '" + name + "' must be \"\"");
            }
            this.absolutePath = "/";
            this.root = this;
        } else {
            if (name.indexOf('/') != -1) {
                throw new IllegalArgumentException("Name '" + name + "' contains '/'");
            }
            if (name.equals("")) {
                throw new IllegalArgumentException("Illegal name: empty string");
            }

            this.root = parent.root;
            // Children of the root are special-cased to avoid a double slash, so "a" under the
            // root becomes "/a" and "b" under "/a" becomes "/a/b".
            this.absolutePath = (parent == root ? "/" + name : parent.absolutePath() + "/" + name);
        }
        this.nodeName = name;
        this.parent = parent;
    }

    @Override
    public String absolutePath() {
        return absolutePath;
    }

    @Override
    public void addNodeChangeListener(NodeChangeListener ncl) {
        if (ncl == null) throw new NullPointerException("Change listener is null.");
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            nodeChangeListeners.add(ncl);
        }
        // Called after the node lock is released; the dispatch thread is shared by every node.
        startEventThread();
    }

    @Override
    public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
        if (pcl == null) throw new NullPointerException("Change listener is null.");
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            preferenceChangeListeners.add(pcl);
        }
        startEventThread();
    }

    @Override
    public String[] childrenNames() throws BackingStoreException {
        String[] names;
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            Set<String> keys = childNodes.keySet();
            names = keys.toArray(new String[keys.size()]);
        }
        return names;
    }

    /**
     * Keys are copied into an array first because remove changes the map being read. Going through
     * remove fires one change event per key, each with a null value. Nested locking on the same
     * lock is allowed because Java monitors are reentrant.
     */
    @Override
    public void clear() throws BackingStoreException {
        synchronized (lock) {
            Set<String> keys = values.keySet();
            String[] oldKeys = keys.toArray(new String[keys.size()]);
            for (String anOldKey : oldKeys) {
                remove(anOldKey);
            }
            setDirty(true);
        }
    }

    /**
     * Left empty, like the other SPI hooks below, because the public methods they would serve are
     * overridden here and work on the in-memory maps directly.
     */
    @Override
    protected void flushSpi() throws BackingStoreException {
    }

    @Override
    public void flush() throws BackingStoreException {
        boolean rt;
        synchronized (lock) {
            rt = removed;
        }
        if (rt) return;
        // Writes the whole tree, not just this node, since the file holds the root's full export.
        flushToFile();
    }

    @Override
    protected String getSpi(String key) {
        return null;
    }

    @Override
    public String get(String key, String deflt) {
        if (key == null) throw new NullPointerException();
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            String v = values.get(key);
            return (v != null ? v : deflt);
        }
    }


    /**
     * Picks which file flushToFile writes, by comparing this tree's root with the platform's user
     * root.
     */
    @Override
    public boolean isUserNode() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return root == Preferences.userRoot();
            }
        });
    }

    @Override
    public String[] keys() throws BackingStoreException {
        String[] keysSpi;
        synchronized (lock) {

            if (removed) throw new IllegalStateException("Node has been removed.");

            Set<String> keys = values.keySet();
            keysSpi = keys.toArray(new String[keys.size()]);
        }
        return keysSpi;
    }


    @Override
    public String name() {
        return nodeName;
    }

    /**
     * A relative path is resolved one segment at a time, creating missing children. For example,
     * node("a/b") on the root splits into "a" and "b", creates "a" if absent, marks the tree
     * dirty, queues an added event and then calls node("b") on "a". The recursion takes each
     * child's lock while holding its parent's, the same order removeNode uses.
     */
    @Override
    public Preferences node(String path) {

        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            // A node asked for its own absolute path, such as "/a" on node /a, returns itself.
            if (path.equals("") || path.equals(absolutePath)) return this;
            if (path.equals("/")) return root;
            if (path.endsWith("/")) throw new IllegalArgumentException("Path ends with a slash");
            if (path.contains("//")) throw new IllegalArgumentException("Consecutive slashes in path");

            if (path.charAt(0) != '/') {
                String[] names = splitPath(path);
                FilePreferences node = childNodes.get(names[0]);
                if (node == null) {
                    node = new FilePreferences(this, names[0]);
                    childNodes.put(names[0], node);
                    setDirty(true);
                    fireNodeAdded(node);
                }
                return names.length > 1 ? node.node(names[1]) : node;
            }
        }
        // absolute path: resolve from the root without holding this node's lock
        return root.node(path.substring(1));
    }

    /**
     * Splits at the first slash only: "a/b/c" gives "a" and "b/c", and a path without a slash
     * gives a one-element array.
     */
    static String[] splitPath(String path) {
        String[] names;
        int idx;
        idx = path.indexOf('/');
        if (idx == -1) names = new String[]{path};
        else {
            names = new String[]{path.substring(0, idx), path.substring(idx + 1)};
        }
        return names;
    }


    @Override
    protected void removeNodeSpi() throws BackingStoreException {
    }

    /**
     * Unlike node, this never creates nodes. For the empty path it reports whether this node is
     * still live instead of throwing.
     */
    @Override
    public boolean nodeExists(String path) throws BackingStoreException {

        synchronized (lock) {
            if (path.equals("") || path.equals(absolutePath)) return !removed;
            if (removed) throw new IllegalStateException("Node has been removed.");
            if (path.equals("/")) return true;
            if (path.endsWith("/")) throw new IllegalArgumentException("Path ends with a slash");
            if (path.contains("//")) throw new IllegalArgumentException("Consecutive slashes in path");

            if (path.charAt(0) != '/') {
                String[] names = splitPath(path);
                FilePreferences node = childNodes.get(names[0]);
                if (node == null) return false;
                else return names.length > 1 ? node.nodeExists(names[1]) : node.nodeExists("");
            }
        }
        return root.nodeExists(path.substring(1));
    }

    @Override
    public Preferences parent() {
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            return parent;
        }
    }

    @Override
    protected void putSpi(String key, String value) {
    }

    @Override
    public void put(String key, String newValue) {
        if (key == null || newValue == null) throw new NullPointerException();

        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
        }

        // The value comparison below determines whether anything changes. When safeEquals reports
        // a match, the node is not marked dirty and no event fires.
        String oldValue = values.get(key);
        if (GeneralUtilities.safeEquals(newValue, oldValue)) return;

        values.put(key, newValue);
        setDirty(true);
        firePreferenceChanged(key, newValue);
    }

    @Override
    protected void removeSpi(String key) {
    }

    /**
     * A key that was never present still marks the tree dirty and fires an event with a null
     * value.
     */
    @Override
    public void remove(String key) {
        if (key == null) throw new NullPointerException();
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");

            values.remove(key);
            setDirty(true);
            firePreferenceChanged(key, null);
        }
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
    }

    /**
     * Locks the parent before this node, matching the parent-then-child order in node. Children
     * are removed depth-first, so each child's removal is reported to its own parent's listeners
     * before this node's removal is reported.
     */
    @Override
    public void removeNode() throws BackingStoreException {
        if (this == root) throw new UnsupportedOperationException("Can't remove the root!");
        synchronized (parent.lock) {
            synchronized (lock) {
                if (removed) throw new IllegalStateException("Node already removed.");
                for (FilePreferences node : childNodes.values()) {
                    node.removeNode();
                }
                childNodes.clear();

                removed = true;
                setDirty(true);
                parent.fireNodeRemoved(this);
            }
            // Done under the parent's lock only, so the parent's map never lists a node already
            // marked removed once both locks are released.
            parent.childNodes.remove(nodeName);
        }
    }

    @Override
    public void removeNodeChangeListener(NodeChangeListener ncl) {
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            nodeChangeListeners.remove(ncl);
        }
    }

    @Override
    public void removePreferenceChangeListener(PreferenceChangeListener pcl) {
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed.");
            preferenceChangeListeners.remove(pcl);
        }
    }

    /**
     * Unlike flush, a removed node throws here. This only writes the in-memory tree to the file
     * and never reads the file back.
     */
    @Override
    public void sync() throws BackingStoreException {
        synchronized (lock) {
            if (removed) throw new IllegalStateException("Node has been removed");
        }

        flushToFile();
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        return null;
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        return null;
    }

    @Override
    protected AbstractPreferences childSpi(String s) {
        return null;
    }

    /**
     * Reads the flag shared by the whole tree, not a per-node one.
     */
    final boolean isDirty() {
        return root.dirty;
    }


    /**
     * With no listeners, nothing is queued. Otherwise notify wakes the event thread blocked in
     * wait.
     */
    private void fireNodeAdded(Preferences child) {
        if (nodeChangeListeners.size() == 0) return;
        synchronized (eventQueue) {
            eventQueue.add(new NodeAddedEvent(this, child));
            eventQueue.notify();
        }
    }

    private void fireNodeRemoved(FilePreferences child) {
        if (nodeChangeListeners.size() == 0) return;
        synchronized (eventQueue) {
            eventQueue.add(new NodeRemovedEvent(this, child));
            eventQueue.notify();
        }
    }

    private void firePreferenceChanged(String key, String newValue) {
        if (preferenceChangeListeners.size() == 0) return;
        synchronized (eventQueue) {
            eventQueue.add(new PreferenceChangeEvent(this, key, newValue));
            eventQueue.notify();
        }
    }

    /**
     * The file is chosen by whether this node belongs to the user or the system tree. If the
     * file's directory is missing, the method returns without touching the dirty flag, so a later
     * flush writes the changes.
     */
    private void flushToFile() throws BackingStoreException {
        synchronized (fileLock) {
            String fileName = this.isUserNode() ? FilePreferencesFactory.getUserRootFileName() : FilePreferencesFactory.getSystemRootFileName();

            File parentDirectory = new File(fileName).getParentFile();

            if (!parentDirectory.exists()) {
                // The preferences directory is missing; skip this flush and try again later.
                Logs.warning("Path for preferences file " + parentDirectory + " does not exist. Ignoring prefrences flush and will try again later.");
                return;
            }


            if (isDirty()) {
                // A put made by another thread during the export sets the flag again, so that
                // change is written by the next flush.
                setDirty(false); // Set clean before flushing to file in case we need to set it back to dirty.
                OutputStream fos = null;
                SafeFileOutputStream safeFileOutputStream = null;
                try {
                    safeFileOutputStream = new SafeFileOutputStream(new File(fileName));
                    fos = new BufferedOutputStream(safeFileOutputStream);

                    // Always the root's subtree, whichever node the flush was called on.
                    root.exportSubtree(fos);

                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    // The tree is marked dirty again and the partial output rolled back. The
                    // failure is reported only if the directory still exists; a vanished directory
                    // is logged instead, and the next flush retries.
                    setDirty(true);
                    if(safeFileOutputStream != null) {
                        // Try to clean up the SafeFileOutputStream.
                        try {
                            safeFileOutputStream.rollBack();
                        } catch (IOException e1) {
                            // Ignore - we tried.
                        }
                    }
                    if(parentDirectory.exists()) {
                        throw new BackingStoreException(e);
                    } else {
                        // The preferences directory disappeared while saving; don't fail, try again later.
                        Logs.warning("Ignoring file preferences failure to save because " + parentDirectory + " doesn't exist. Will try again later.");
                    }
                } catch (RuntimeException re) {
                    setDirty(true);
                    if(safeFileOutputStream != null) {
                        // Try to clean up the SafeFileOutputStream.
                        try {
                            safeFileOutputStream.rollBack();
                        } catch (IOException e1) {
                            // Ignore - we tried.
                        }
                    }
                    throw re;
                }
            }

        }


    }

    /**
     * Returns the live copy-on-write list; the event thread's loop iterates a snapshot, so
     * listeners added or removed during dispatch do not disturb it.
     */
    private List<NodeChangeListener> getNodeChangeListeners() {
        List<NodeChangeListener> ial;
        synchronized (lock) {
            ial = nodeChangeListeners;
        }
        return ial;
    }


    private List<PreferenceChangeListener> getPreferenceChangeListeners() {
        List<PreferenceChangeListener> ial;
        synchronized (lock) {
            ial = preferenceChangeListeners;
        }
        return ial;
    }


    /**
     * Daemon status must be set before start, and keeps the dispatch thread from holding the JVM
     * open at exit.
     */
    private void startEventThread() {
        if (!eventThread.isAlive()) {
            eventThread.setDaemon(true);
            eventThread.start();
        }
    }

    private void setDirty(boolean dirty) {
        root.dirty = dirty;
    }

    /**
     * Marks a whole tree clean without writing it; Preferences of any other type are left
     * untouched.
     */
    static void clearDirty(Preferences preferences) {
        if(preferences instanceof FilePreferences) {
            ((FilePreferences) preferences).setDirty(false);
        }
    }

    /**
     * @return the value stored under key in the user node with this absolute path, or null if none
     * is stored (no default applies)
     */
    public static String getValue(String absolutePath, String key) {
        // Under the Preferences contract, node() creates any missing nodes along the path, so
        // reading an absent path adds it to the tree.
        return Preferences.userRoot().node(absolutePath).get(key, null);
    }

    /** @return the root of the user preferences */
    public static Preferences getRootPreferences() {
        return Preferences.userRoot();
    }

    /**
     * Reports a failure of the preferences parser while importing a preferences file.
     */
    public static void handleImportError(AssertionError e) {
        com.nordedex.geneious.common.ErrorUtilities.displayExceptionMessage("The preferences file could not be imported", e);
    }

    /**
     * Removes every value and child node of the preferences node.
     */
    public static void reset(Preferences preferences) {
        // A BackingStoreException is passed to the error handler rather than thrown to the caller.
        try {
            Utils.clearPreferencesRecursively(preferences, java.util.Collections.<Preferences>emptyList());
        } catch (BackingStoreException e) {
            com.nordedex.geneious.common.ErrorUtilities.handleException(e);
        }
    }
}
