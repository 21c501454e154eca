/*
 * Keeps preferences as a tree of nodes, each holding its keys in a Properties object that is read
 * from preferences/<node path>/preferences.XML under the user data directory when the node is
 * built, and written back after changes. Nodes are kept by slash-separated path in a static cache,
 * and node(), userNodeForPackage and resolveChild all go through nodeForPath, so one path maps to
 * one object. put, get and clear work on the Properties directly instead of through the SPI
 * methods, and each change schedules saveTask. Child names come from subdirectories on disk, not
 * from memory.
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

public class OldFilePreferences extends AbstractPreferences {
    final Properties properties = new Properties();
    final AbstractPreferences parentPreferences;

    private final String path;

    /**
     * Root node with empty name and path; joinPath treats the empty path as absent, so its
     * children's paths have no leading slash.
     */
    static final OldFilePreferences root = new OldFilePreferences(null, "");

    /**
     * Maps slash-separated paths such as a/b/C to their single node object; it is only touched
     * inside the static synchronized methods.
     */
    private static final Map<String, OldFilePreferences> nodeCache = new HashMap<String, OldFilePreferences>();

    /**
     * Returns the preferences node associated with the supplied class
     *
     * @param forClass the class to get a the preferences node for
     * @return the preferences node for this class
     */
    public synchronized static Preferences userNodeForPackage(Class<?> forClass) {
        // The class's full name is used, so class a.b.C maps to path a/b/C, not to its package.
        return nodeForPath(forClass.getName());
    }

    public static Preferences userRoot() {
        return root;
    }

    private synchronized static OldFilePreferences nodeForPath(String path) {
        String javaPath = path.replace('.', '/');
        OldFilePreferences result = nodeCache.get(javaPath);
        if(result == null) {
            // The node is built only on a cache miss; resolveChild calls back here for each
            // ancestor, so the intermediate nodes are cached as well.
            result = root.resolveChild(javaPath);

            nodeCache.put(javaPath, result);

        }
        return result;
    }

    /**
     * Imports the preferences from the preferences node supplied
     * 
     * @param importFrom the preferences node supplied to import
     */
    public static void importPreferences(Element importFrom) {
        // More than one top-level child is rejected; with none, the get(0) below throws.
        if(importFrom.getChildren().size() > 1) {
            throw new RuntimeException("Invalid preferences file");
        }
        importNode(OldFilePreferences.userRoot(), (Element)importFrom.getChildren().get(0));
    }

    private static void importNode(Preferences userRoot, Element element) {
        List children = element.getChildren();
        int count = children.size();
        //first preference element is the entries
        importEntries(userRoot, (Element)children.get(0));

        // All child nodes are created before any is filled in; each child element's name attribute
        // gives the node name relative to this node.
        Preferences[] childPrefs = new Preferences[count - 1];
        for(int i = 1; i < count; i++) {
            childPrefs[i-1] = userRoot.node(((Element)children.get(i)).getAttribute("name").getValue());
        }

        for(int i = 1; i < count; i++) {
            importNode(childPrefs[i-1], (Element)children.get(i));
        }

    }

    private static void importEntries(Preferences userRoot, Element element) {
        List entryList = element.getChildren();
        int count = entryList.size();
        for(int i=0; i<count; i++) {
            Element e = (Element)entryList.get(i);
            // Each entry element needs key and value attributes; a missing one gives a null
            // attribute and the call throws.
            userRoot.put(e.getAttribute("key").getValue(), e.getAttribute("value").getValue());
        }
    }

    private OldFilePreferences resolveChild(String child) {
        // Example: resolving b/C from the root finds firstPart 1, fetches node b through
        // nodeForPath (which caches it) and resolves C from there; the last segment, with no
        // slash, becomes a new node whose parent is this one.
        int firstPart = child.indexOf('/');
        if(firstPart > 0) {
            String firstChildName = child.substring(0, firstPart);
            String newPath = joinPath(path, firstChildName);
            OldFilePreferences firstChild = nodeForPath(newPath);
            return firstChild.resolveChild(child.substring(firstPart+1));

        }
        return new OldFilePreferences(this, child);
    }

    @Override
    public Preferences node(String path) {
        if(path.length() > 0 && path.charAt(0) == '/') {
            // absolute path, start from root of preferences
            return nodeForPath(path.substring(1));
        }

        // A relative path is joined to this node's path, e.g. x from node a/b gives a/b/x.
        String newPath = joinPath (this.path, path);
        return nodeForPath(newPath);
    }

    private static String joinPath(String parentPath, String relativePath) {
        if(parentPath == null || parentPath.length() == 0)
            return relativePath;
        return parentPath + "/" + relativePath;
    }

    private OldFilePreferences(OldFilePreferences parent, String name) {
        super(parent, name);
        this.parentPreferences = parent;
        if(parent == null) {
            path = name;
        }
        else {
            path = joinPath(parent.getPath(), name);
        }

        // Reading the file in the constructor makes stored values available as soon as the node
        // exists; a missing file leaves it empty, and read errors are printed, not thrown.
        loadProperties();
    }

    private String getPath() {
        return path;
    }

    private File preferencesFile() {
        return new File(preferencesDirectory(), "preferences.XML");
    }

    private File preferencesDirectory() {
        return DataDirectory.getFileInUserDataDirectory("preferences/" + path);
    }


    private synchronized void loadProperties() {
        try {
            File prefsFile = preferencesFile();
            if(!prefsFile.exists()) {
                return;
            }
            FileInputStream fis = new FileInputStream(prefsFile);
            properties.load(fis);
            fis.close(); 
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private synchronized void saveProperties() throws BackingStoreException {
        try {
            File prefsFile = preferencesFile();
            // Creates the node's directory on the first save.
            prefsFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(prefsFile);
            properties.store(fos, "---No Comment---");
            fos.close();
        } catch (FileNotFoundException e) {
            throw new BackingStoreException(e);
        } catch (IOException e) {
            throw new BackingStoreException(e);
        }
    }

    @Override
    protected void putSpi(String key, String value) {
    }

    @Override
    public synchronized void put(String key, String value) {
        // An unchanged value schedules no save, and a null value throws NullPointerException here;
        // writes bypass putSpi, which does nothing.
        if(value.equals(properties.getProperty(key))) {
            return;
        }
        properties.setProperty(key, value);
        scheduleSave();
    }

    Runnable saveTask = new Runnable() {
        public void run() {
            try {
                saveProperties();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    };

    private synchronized void scheduleSave() {
        // Hands saveTask to CallSoon with a 1000 ms delay, so the file is written later rather
        // than in the caller; write failures are only printed by saveTask.
        CallSoon.schedule(saveTask, 1000L, true);
    }

    @Override
    protected String getSpi(String key) {
        // Returns null because get is overridden to read the properties itself.
        return null;
    }

    @Override
    public synchronized String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    protected void removeSpi(String key) {
        properties.remove(key);
        scheduleSave();
    }

    /**
     * Removes all keys of this node
     *
     * @throws java.util.prefs.BackingStoreException If this operation cannot be completed due to a failure
     * in the backing store, or inability to communicate with it.
     */
    @Override
    public synchronized void clear() throws BackingStoreException {
        // Returning early on an empty node avoids scheduling a save for nothing.
        if(properties.size() == 0) {
            return;  // no changes necessary
        }
        properties.clear();
        scheduleSave();
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        File myFile = preferencesFile();
        File myDir = myFile.getParentFile();
        // remove the preferences file
        myFile.delete();
        // remove directory; this will fail if there are child nodes which are directories
        myDir.delete();
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        Set<Object> keys = properties.keySet();
        String result[] = new String[keys.size()];
        int index = 0;
        for(Object key : keys) {
            result[index++] = key.toString();
        }
        return result;
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        return new String[0];
    }

    @Override
    public String[] childrenNames() throws BackingStoreException {
        // Children are the subdirectories of this node's directory; if that directory does not
        // exist, listFiles returns null and the result is an empty array.
        File[] childDirs = preferencesDirectory().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        String[] result = new String[childDirs != null ? childDirs.length : 0];
        for(int i=0; i<result.length; i++) {
            assert childDirs != null;
            result[i] = childDirs[i].getName();
        }
        return result;
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        // Returns null; node() is overridden to look nodes up through nodeForPath rather than this
        // method.
        return null;
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
    }
}
