/*
 * Backs the java.util.prefs API with one properties file per node, stored under "preferences/<node
 * path>" in the user data directory. Nodes are created and cached through nodeForPath, which turns
 * dotted names into slash paths and builds each missing ancestor first, so each path maps to one
 * shared instance. Each node loads its file in its constructor and keeps its values in memory.
 * put, remove and clear change that map and then hand the node's flushTask to CallSoon; when that
 * task runs it writes the whole map back. importPreferences walks a JDOM tree into the same nodes.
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
 * Implements java.util.prefs.Preferences using some files to store
 * simple String key/value pairs.
 */
public class OldFilePreferences extends AbstractPreferences {
    
    /**
     * In-memory copy of this node's key/value pairs; get reads from it directly and each save
     * writes all of it.
     */
    final Properties properties = new Properties();

    final AbstractPreferences parent;
    private final String path;
    /**
     * The root has path "", so its file sits directly in the "preferences/" directory; it is built
     * during class initialisation and is never put into nodesByPath.
     */
    static final OldFilePreferences rootNode = new OldFilePreferences(null, "");
    /**
     * Cache keyed by slash-separated path and filled only by nodeForPath; childNode relies on it
     * so intermediate nodes are created once and then reused.
     */
    private static final Map<String, OldFilePreferences> nodesByPath = new HashMap<String, OldFilePreferences>();


    /**
     * Uses the full class name, not just the package, so com.nordedex.utilities.IntArray maps to
     * node path "com/nordedex/utilities/IntArray".
     */
    public static synchronized Preferences userNodeForPackage(Class<?> c) {
        String name = c.getName();
        return nodeForPath(name);
    }

    public static Preferences userRoot() {
        return rootNode;
    }

    /**
     * Sole writer of the cache; the nested calls made from childNode re-enter the same class lock.
     */
    private static synchronized OldFilePreferences nodeForPath(String path) {
        path = path.replace('.', '/');
        OldFilePreferences result = nodesByPath.get(path);
        if (result == null) {
            // For "a/b/c", childNode first caches "a" and "a/b" through nested nodeForPath calls,
            // then creates the leaf "c" under "a/b", and only that leaf is cached here.
            result = rootNode.childNode(path);
            nodesByPath.put(path, result);
        }
        return result;
    }

    /**
     * Expects exactly one child element, which describes the root node; more than one child is
     * rejected.
     */
    public static void importPreferences(Element properties) {
        if (properties.getChildren().size() > 1) {
            throw new RuntimeException("Invalid preferences file");
        }
        importNodes(userRoot(), (Element) properties.getChildren().get(0));
    }

    /**
     * The first child holds this node's properties. Each later child is a child node, named by its
     * "name" attribute and laid out the same way recursively. All child nodes are created before
     * any of them is filled.
     */
    private static void importNodes(Preferences preferences, Element props) {
        List propsx = props.getChildren();
        final int size = propsx.size();
        importProperties(preferences, (Element) propsx.get(0));
        Preferences[] nodes = new Preferences[size-1];
        for (int i = 1; i < size; i++) {
            Element element = (Element) propsx.get(i);
            nodes[i-1] = preferences.node(element.getAttribute("name").getValue());
        }
        for (int i = 1; i < size; i++) {
            Element element = (Element) propsx.get(i);
            importNodes(nodes[i-1], element);
        }
    }

    /**
     * Each element supplies one entry through its "key" and "value" attributes; a repeated key
     * overwrites the earlier value through put.
     */
    private static void importProperties(Preferences preferences, Element element) {
        List propertyElements = element.getChildren();
        int size = propertyElements.size();
        for (int i = 0; i < size; i++) {
            Element propertyElement = (Element) propertyElements.get(i);
            preferences.put(propertyElement.getAttribute("key").getValue(), propertyElement.getAttribute("value").getValue());
        }
    }

    /**
     * A path with no slash, or one starting with a slash, becomes one direct child of this node;
     * otherwise the first segment is resolved as a cached child and the rest is passed on to it.
     */
    private OldFilePreferences childNode(String path) {
        int slash = path.indexOf('/');
        if (slash <= 0) {
            return new OldFilePreferences(this, path);
        }
        String childName = path.substring(0, slash);
        OldFilePreferences childNode = nodeForPath(joinPath(this.path, childName));
        return childNode.childNode(path.substring(slash + 1));
    }

    /**
     * A leading slash resolves from the root; any other path is resolved relative to this node's
     * own path.
     */
    public Preferences node(String path) {
        if (path.length() > 0 && path.charAt(0) == '/') {
            return nodeForPath(path.substring(1));
        }
        return nodeForPath(joinPath(this.path, path));
    }

    private static String joinPath(String pathOfParent, String pathOfChild) {
        if (pathOfParent == null || pathOfParent.length() == 0) {
            return pathOfChild;
        }
        return pathOfParent + "/" + pathOfChild;
    }

    /**
     * The path must be set before loadProperties, because directory() builds the file location
     * from it.
     */
    private OldFilePreferences(OldFilePreferences parent, String name) {
        super(parent, name);
        this.parent = parent;
        if (parent == null) {
            path = name;
        } else {
            path = joinPath(parent.getPath(), name);
        }
        loadProperties();
    }

    private String getPath() {
        return path;
    }

    private File preferencesFile() {
        return new File(directory(), "preferences.XML");
    }

    private File directory() {
        return DataDirectory.getFileInUserDataDirectory("preferences/" + path);
    }

    /**
     * A missing file leaves the node empty; read errors are printed and the node keeps whatever
     * was loaded before the error.
     */
    private synchronized void loadProperties() {
        try {
            File file = preferencesFile();
            if (!file.exists()) {
                return;
            }
            FileInputStream stream = new FileInputStream(file);
            properties.load(stream);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the node's directory first, so a nested node can be written before its parents;
     * failures become BackingStoreException, which flushTask only prints.
     */
    private synchronized void saveProperties() throws BackingStoreException {
        try {
            File preferencesFile = preferencesFile();
            preferencesFile.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(preferencesFile);
            properties.store(stream, "---No Comment---");
            stream.close();
        } catch (FileNotFoundException e) {
            throw new BackingStoreException(e);
        } catch (IOException e) {
            throw new BackingStoreException(e);
        }
    }

    /**
     * put is overridden below and stores into properties itself, so it never goes through here.
     */
    protected void putSpi(String key, String value) {
        // we do our own writing
    }

    /**
     * Setting a key to the value it already holds schedules no write.
     */
    public synchronized void put(String key, String value) {
        String currentValue = properties.getProperty(key);
        if (value.equals(currentValue)) {
            return; // only save if something changed
        }
        properties.setProperty(key, value);
        scheduleSave();
    }

    Runnable flushTask = new Runnable() {
        public void run() {
            try {
                saveProperties();
            } catch (BackingStoreException e) {
                //todo: log failed save?
                e.printStackTrace();
            }
        }
    };

    private synchronized void scheduleSave() {
        CallSoon.add(flushTask, 1000, true);
    }

    protected String getSpi(String key) {
        return null;
    }

    public synchronized String get(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * Called by AbstractPreferences.remove; the removal is written out later like any other
     * change.
     */
    protected void removeSpi(String key) {
        properties.remove(key);
        scheduleSave();
    }

    /**
     * File.delete removes a directory only when it is empty, so a node whose directory still holds
     * child node directories keeps it.
     */
    protected void removeNodeSpi() throws BackingStoreException {
        File f = preferencesFile();
        File dir = f.getParentFile();
        f.delete();
        dir.delete();
    }

    /**
     * Clearing a node that is already empty schedules no write.
     */
    public synchronized void clear() throws BackingStoreException {
        if(properties.size() == 0) {
            return;
        }
        properties.clear();
        scheduleSave();
    }

    protected String[] keysSpi() throws BackingStoreException {
        final Set<Object> objects = properties.keySet();
        String[] result = new String[objects.size()];
        int count = 0;
        for (Object object : objects) {
            result[count++] = object.toString();
        }
        return result;
    }

    protected String[] childrenNamesSpi() throws BackingStoreException {
        return new String[0];  //todo:implement.  Or not.
    }

    /**
     * Lists the subdirectories of this node's directory on disk, so a child appears only after it
     * has been saved; when the directory is missing, listFiles returns null and the result is
     * empty.
     */
    public String[] childrenNames() throws BackingStoreException {
        final File[] files = directory().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        String[] result = new String[files != null ? files.length : 0];
        for (int i = 0; i < result.length; i++) {
            assert files != null;
            result[i] = files[i].getName();
        }
        return result;
    }

    protected AbstractPreferences childSpi(String name) {
        return null;  //todo:implement
    }

    protected void syncSpi() throws BackingStoreException {
        //todo:implement
    }

    protected void flushSpi() throws BackingStoreException {
        //todo:implement
    }
}
