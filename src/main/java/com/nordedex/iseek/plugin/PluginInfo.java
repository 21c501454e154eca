/*
 * Holds metadata about one loaded plugin: its instance, its enabled and visibility flags, its
 * location on disk, its load priority and package, and a per-plugin cache of class lookups. The
 * constructor derives the class name, package, enabled flag and priority from the plugin instance.
 * setPluginFile later fills in the location, and setPlugin replaces the instance and empties the
 * class cache so lookups run again against the new class loader. findClass caches both hits and
 * misses.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.DebugLog;

public class PluginInfo {
    private GeneiousPlugin plugin;
    private boolean trusted;
    private boolean visible;
    private boolean modified;
    private String className;
    private File pluginDirectory;
    private int priority;
    private File pluginFile;
    private boolean external;
    private String packageName;

    public GeneiousPlugin getPlugin() {
        return plugin;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public boolean isVisible() {
        return visible;
    }

    public File getPluginDirectory() {
        return pluginDirectory;
    }

    public File getPluginFile() {
        return pluginFile;
    }

    /**
     * True when the plugin is marked external, or when the plugin file's path does not start with
     * the application data directory's path. A plugin with no file that is not marked external
     * counts as inside.
     */
    public boolean isOutsideDataDirectory() {
        if(external) return true;
        return pluginFile != null && !pluginFile.getPath().startsWith(AppDirectories.getDataDirectory().getPath());
    }

    public String getClassName() {
        return className;
    }

    /**
     * A null plugin leaves every other field at its default, which includes priority 0 and a null
     * className.
     */
    public PluginInfo(GeneiousPlugin plugin) {
        this.plugin = plugin;
        if(plugin == null) return;
        this.className = plugin.getClass().getName();
        packageName = plugin.getClass().getPackage().getName();
        trusted = PluginManager.isPluginEnabled(className);
        visible = false;
        pluginDirectory = null;
        // The default priority is 5; three specific plugin class names get 10, 9 and 0 instead.
        priority = 5;
        if(className.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) priority = 10;
        else if(className.equals("com.nordedex.plugins.smartFolders.SmartFolderPlugin")) priority = 9;
        else if (className.equals("com.nordedex.plugins.operationsTable.OperationsTablePlugin")) priority = 0;
    }

    /**
     * pluginFile must not be null. A directory is used as its own plugin directory, while a file
     * uses its parent.
     */
    protected void setPluginFile(File pluginFile) {
        this.pluginFile = pluginFile;
        if(pluginFile.isDirectory()) {
            this.pluginDirectory = pluginFile;
        } else {
            this.pluginDirectory = pluginFile.getParentFile();
        }
    }

    protected void setPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
        // Cached lookups came from the old plugin's class loader, so they are dropped.
        classCache.clear();
    }

    protected void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Needs a non-null plugin.
        return plugin.getName();
    }

    public int getPriority() {
        return priority;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void markExternal() {
        this.external = true;
    }

    public boolean isExternal() {
        return external;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Wraps each lookup result so that a cached null (class not found) can be told apart from a
     * name that was never looked up.
     */
    private static class CachedClass {
        private Class type;

        private CachedClass(Class type) {
            this.type = type;
        }
    }

    private Map<String,CachedClass> classCache = new HashMap<String, CachedClass>();

    /**
     * Reads only the cache and never loads anything; it returns null both for an unknown name and
     * for a cached miss.
     */
    public Class getCachedClass(String name) {
        CachedClass cached = classCache.get(name);
        if(cached != null) return cached.type;
        return null;
    }

    /**
     * Loads the class through the plugin's own class loader on first request. Either outcome is
     * cached, so a missing class is not searched for again until setPlugin clears the cache.
     */
    public Class findClass(String name) {
        CachedClass cached = classCache.get(name);
        if(cached != null) return cached.type;
        ClassLoader classLoader = getPlugin().getClass().getClassLoader();
        try {
            Class c = classLoader.loadClass(name);
            DebugLog.log("Found class " + name + " in class loader of plugin " + getClassName());
            classCache.put(name, new CachedClass(c));
            return c;
        } catch (ClassNotFoundException e) {
            classCache.put(name, new CachedClass(null));
            return null;
        }
    }
}
