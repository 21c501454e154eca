package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;

import java.io.File;
import java.util.List;

/**
 * A plugin known to the plugin manager together with its state: whether the user enabled it,
 * whether its components are registered (active), the file it was loaded from, and whether a
 * restart is needed before a change takes effect. The plugin itself is dropped (set to null) when
 * it is unloaded; its class and package names are kept.
 */
public class InstalledPlugin {
    private GeneiousPlugin plugin;
    private final String className;
    private final String packageName;
    private final String identifier;
    private File pluginFile;
    private boolean enabled;
    private boolean active;
    private boolean notInstalled;
    private boolean restartRequired;

    public InstalledPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        Package pluginPackage = plugin.getClass().getPackage();
        this.packageName = pluginPackage == null ? "" : pluginPackage.getName();
        // wrapper plugins all share one class, so they are registered under their names
        this.identifier = plugin instanceof WrapperPlugin ? plugin.getName() : className;
    }

    /**
     * @return the plugin, or null once it has been unloaded
     */
    public GeneiousPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @return the name of the plugin's class
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the name the plugin is registered under: its class name, or for a wrapper plugin its
     *         name
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the id the plugin has on plugin lists, which is its identifier
     */
    public String getPluginId() {
        return identifier;
    }

    /**
     * @return the plugin's name, or its identifier once it has been unloaded
     */
    public String getName() {
        return plugin != null ? plugin.getName() : identifier;
    }

    /**
     * @return the package of the plugin's class; classes in it are looked for in this plugin first
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @return the plugin file or folder it was installed from, or null for a built-in plugin
     */
    public File getFile() {
        return pluginFile;
    }

    public void setPluginFile(File pluginFile) {
        this.pluginFile = pluginFile;
    }

    /**
     * @return the folder holding the plugin's files, or null for a built-in plugin
     */
    public File getPluginFolder() {
        if (pluginFile == null) {
            return null;
        }
        return pluginFile.isDirectory() ? pluginFile : pluginFile.getParentFile();
    }

    /**
     * @return true for plugins installed from a file, which are the ones listed as installed
     *         plugins (and checked for updates)
     */
    public boolean isListed() {
        return pluginFile != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true while the plugin's components are registered
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Marks a plugin that was only read from a file to be listed, not installed.
     */
    public void markNotInstalled() {
        notInstalled = true;
    }

    public boolean isNotInstalled() {
        return notInstalled;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    /**
     * Plugins declare no dependencies on other plugins.
     *
     * @return null: there is no dependency list
     */
    public List<String> getDependencies() {
        return null;
    }

    /**
     * @return the class if this plugin's own class loader defines it, otherwise null
     */
    public Class findLoadedClass(String name) {
        Class cls = findClass(name);
        return cls != null && plugin != null && cls.getClassLoader() == plugin.getClass().getClassLoader() ? cls : null;
    }

    /**
     * @return the class as this plugin's class loader finds it, or null if it can't
     */
    public Class findClass(String name) {
        if (plugin == null) {
            return null;
        }
        try {
            return Class.forName(name, false, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
