/*
 * Stores java.util.prefs nodes as one properties file per node, each in its own directory under a
 * preferences folder that Utils resolves in the user data directory, with node paths mirroring
 * that directory tree. Every node is built through the static nodeForPath, which turns dots into
 * slashes and caches nodes by path, so repeated lookups of a path return the same instance, which
 * read its file once when constructed. Reads and writes go to the node's in-memory Properties;
 * each change hands saveTask to CallSoon, and saveTask or flush rewrites the whole file. importXml
 * fills nodes from a JDOM tree of entry lists and child nodes.
 */
package com.nordedex.utilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;

/**
 * An implementation of Preferences that uses simple files and directories to store its data.
 */
public class FilePreferences extends AbstractPreferences {
    /**
     * Holds this node's key/value pairs; filled from disk by load and written back whole by
     * writeToFile.
     */
    public final Properties properties = new Properties();
    public final AbstractPreferences parent;
    private final String path;

    /**
     * Root node with an empty path, so its file sits directly in the preferences folder; it is not
     * held in nodeCache.
     */
    public static final FilePreferences root = new FilePreferences(null, "");

    /**
     * The full class name is used, not just its package, so com.nordedex.X maps to node
     * com/nordedex/X.
     */
    public static synchronized Preferences userNodeForPackage(Class clazz) {
        return nodeForPath(clazz.getName());
    }

    public static Preferences userRoot() {
        return root;
    }

    /**
     * Maps slash paths such as com/nordedex to their node; guarded by the class lock that
     * nodeForPath holds.
     */
    private static final Map nodeCache = new HashMap();

    private static synchronized FilePreferences nodeForPath(String path) {
        // A class name like com.nordedex.X and the path com/nordedex/X end up sharing one cache
        // entry.
        path = path.replace('.', '/');
        FilePreferences pref = (FilePreferences)nodeCache.get(path);
        if(pref == null) {
            pref = root.createChild(path);
            nodeCache.put(path, pref);
        }
        return pref;
    }

    /**
     * The root element must have exactly one child, the top node; more throw RuntimeException, and
     * none makes get(0) throw IndexOutOfBoundsException.
     */
    public static void importXml(Element root) {
        if(root.getChildren().size() > 1) {
            throw new RuntimeException("Invalid preferences file");
        }
        importNode(userRoot(), (Element)root.getChildren().get(0));
    }

    /**
     * An element's first child lists its entries and each later child is a sub-node named by its
     * name attribute; all sub-nodes are created through node() before any of them is filled in
     * recursively.
     */
    private static void importNode(final Preferences node, final Element element) {
        final List children = element.getChildren();
        final int numberOfChildren = children.size();
        final Element entriesElement = (Element)children.get(0);

        importEntries(node, entriesElement);

        final Preferences[] nodes = new Preferences[numberOfChildren - 1];
        for (int i = 1; i < numberOfChildren; i++) {
            nodes[i - 1] = node.node(((Element)children.get(i)).getAttribute("name").getValue());
        }

        for (int i = 1; i < numberOfChildren; i++) {
            final Element child = (Element)children.get(i);
            importNode(nodes[i - 1], child);
        }
    }

    /**
     * Each child supplies key and value attributes, put in document order, so a repeated key keeps
     * its last value.
     */
    private static void importEntries(final Preferences node, final Element element) {
        final List children = element.getChildren();
        final int numberOfChildren = children.size();

        for (int i = 0; i < numberOfChildren; i++) {
            final Element child = (Element)children.get(i);
            node.put(child.getAttribute("key").getValue(), child.getAttribute("value").getValue());
        }
    }

    private FilePreferences createChild(String path) {
        int slash = path.indexOf('/');
        // slash <= 0 covers both no slash and one at index 0; either way path is passed whole as
        // the child's name.
        if(slash <= 0) {
            return new FilePreferences(this, path);
        }

        String firstChunk = path.substring(0, slash);
        // Example: root.createChild("com/nordedex/X") gets "com" through nodeForPath (creating and
        // caching it), that node then gets "com/nordedex" the same way, and that one constructs
        // the leaf with path com/nordedex/X, so intermediate nodes are shared through the cache.
        return nodeForPath(joinPath(this.path, firstChunk)).createChild(path.substring(slash + 1));
    }

    @Override
    public Preferences node(String path) {
        // A leading slash makes the path absolute from the root; otherwise it is relative to this
        // node's path. Both go through the shared cache rather than the child handling of
        // AbstractPreferences.
        if(path.length() > 0 && path.charAt(0) == '/') {
            return nodeForPath(path.substring(1));
        }
        return nodeForPath(joinPath(this.path, path));
    }

    /**
     * Root's path is empty, so its children get no leading slash: joinPath("", "com") is "com",
     * joinPath("com", "x") is "com/x".
     */
    private static String joinPath(String parent, String child) {
        if(parent != null && parent.length() != 0) {
            return parent + "/" + child;
        }
        return child;
    }

    /**
     * Computes the slash path from the parent and reads any existing file at once, so a node's
     * properties are filled before nodeForPath caches it.
     */
    private FilePreferences(FilePreferences parent, String name) {
        super(parent, name);
        this.parent = parent;
        if(parent == null) {
            path = name;
        } else {
            path = joinPath(parent.getPath(), name);
        }
        load();
    }

    private String getPath() {
        return path;
    }

    private File getPreferencesFile() {
        File directory = getDirectory();
        return new File(directory, "preferences.XML");
    }

    private File getDirectory() {
        return Utils.getFileInUserDataDirectory("preferences/"+path);
    }

    /**
     * A missing file leaves properties empty; read errors are printed, not thrown.
     */
    private synchronized void load() {
        try {
            File f = getPreferencesFile();
            if(!f.exists()) {
                return;
            }
            FileInputStream in = new FileInputStream(f);
            properties.load(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the directory chain first, then overwrites the file with Properties.store, which
     * writes the key=value text format despite the .XML file name; failures surface as
     * BackingStoreException.
     */
    private synchronized void writeToFile() throws BackingStoreException {
        try {
            File f = getPreferencesFile();
            f.getParentFile().mkdirs();
            FileOutputStream fOut = new FileOutputStream(f);

            properties.store(fOut, "---No Comment---");
            fOut.close();

        } catch (FileNotFoundException e) {
            throw new BackingStoreException(e);
        } catch (IOException e) {
            throw new BackingStoreException(e);
        }
    }

    @Override
    public synchronized void put(String key, String value) {
        // Skips unchanged values so no save is scheduled; a null value throws NullPointerException
        // here.
        if(value.equals(properties.getProperty(key))) {
            return;
        }
        properties.setProperty(key, value);
        scheduleSave();
    }

    /**
     * put, clear and removeSpi all call this instead of writing directly, each passing the same
     * saveTask instance.
     */
    private synchronized void scheduleSave() {
        CallSoon.schedule(saveTask, 1000, true);
    }

    /**
     * Runs writeToFile for this node; failures are printed because run cannot throw the checked
     * BackingStoreException.
     */
    public Runnable saveTask = new Runnable() {
        public void run() {
            try {
                flushPreferences(FilePreferences.this);
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public synchronized String get(String key, String def) {
        return properties.getProperty(key, def);
    }

    @Override
    public synchronized void clear() throws BackingStoreException {
        if(properties.size() == 0) {
            return;
        }
        properties.clear();
        scheduleSave();
    }

    @Override
    public String[] childrenNames() throws BackingStoreException {
        // Children are taken from subdirectories on disk, not from cached nodes; listFiles returns
        // null when the directory is missing, which gives an empty array.
        File[] children = getDirectory().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        String[] ret = new String[children != null ? children.length : 0];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = children[i].getName();
        }
        return ret;
    }

    @Override
    public void putSpi(String s, String s1) {
    }

    @Override
    public String getSpi(String s) {
        return null;
    }

    @Override
    public void removeSpi(String key) {
        properties.remove(key);
        scheduleSave();
    }

    /**
     * Deletes the properties file, then its directory; File.delete only removes an empty
     * directory, so one that still holds child directories stays.
     */
    @Override
    public void removeNodeSpi() throws BackingStoreException {
        File file = getPreferencesFile();
        File directory = file.getParentFile();
        file.delete();
        directory.delete();
    }

    @Override
    public String[] keysSpi() throws BackingStoreException {
        // Copies keys to strings in whatever order the Properties hash table yields.
        Set<Object> keys = properties.keySet();
        String[] ret = new String[keys.size()];
        int index = 0;
        for (Object key : keys) {
            ret[index++] = key.toString();
        }
        return ret;
    }

    @Override
    public String[] childrenNamesSpi() throws BackingStoreException {
        return new String[0];
    }

    @Override
    public AbstractPreferences childSpi(String s) {
        return null;
    }

    @Override
    public void syncSpi() throws BackingStoreException {

    }

    /**
     * flush lands here and rewrites the file at once, not going through saveTask.
     */
    @Override
    public void flushSpi() throws BackingStoreException {
        writeToFile();
    }

    public static void flushPreferences(FilePreferences preferences) throws BackingStoreException {
        preferences.writeToFile();
    }
}
