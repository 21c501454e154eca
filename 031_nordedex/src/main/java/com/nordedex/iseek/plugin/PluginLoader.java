/*
 * Finds plugin files in four locations, finishes pending uninstalls and installs, and turns each
 * plugin jar or folder into a loaded plugin class. findPluginFiles runs once at startup: it first
 * deletes local copies of bundled plugins, then calls collectPluginFiles on the installed, user,
 * bundled and local folders in that order. Each returned file is meant for loadPlugin, which
 * builds class path URLs, instantiates the class named after the file, checks API and minimum
 * plugin versions, and returns a LoadedPlugin or throws FailedToLoadPluginException. The location
 * overrides are static state read on every folder lookup, so they must be set before
 * findPluginFiles runs. LoadedPlugin.createClassLoader and instantiatePlugin can then rebuild a
 * loader from those URLs and create a plugin instance.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ThrowableUtilities;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.SettingsFlusher;
import com.nordedex.utilities.VersionUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import javax.swing.SwingUtilities;

import unnamed.Log;

/**
 * Locates plugin jars and folders and loads the plugin classes from them.
 */
public class PluginLoader {
    /**
     * These names are matched as suffixes of absolute paths: a folder is skipped when its path
     * ends with a name, and a jar is skipped when its path ends with the name plus ".jar".
     */
    static String[] builtInPluginClassNames = new String[]{
                                                                  "com.nordedex.plugins.embl.BMEMBLPlugin",
                                                                  "com.nordedex.dali1d.Dali1dPlugin",
                                                                  "com.nordedex.plugins.fileimportexport.GenBankFlatImporter.GenBankFlatImporterPlugin",
                                                                  "com.nordedex.plugins.timelogic.TimelogicPlugin",
    };

    /**
     * Keys are fully qualified plugin class names. loadPlugin rejects a plugin whose getVersion()
     * compares lower than the listed value, for example "3.0" against "3.1". A class that is not
     * listed here has no minimum.
     */
    private static Map<String,String> minimumPluginVersions = new HashMap<String, String>(); //minimum accepted version for each plugin class
    static {
        minimumPluginVersions.put("com.nordedex.plugins.greenbutton.GreenButtonPlugin", "1.3");
        minimumPluginVersions.put("mrbayes.plugin.MrBayesPlugin", "2.0.3");
        minimumPluginVersions.put("com.nordedex.plugins.grid.GridPlugin", "3.1");
        minimumPluginVersions.put("com.nordedex.plugins.geneiousserver.GeneiousServerPlugin", "1.5.0");
        minimumPluginVersions.put("com.nordedex.plugins.grid.workflow.WorkflowPlugin", "3.1");
        minimumPluginVersions.put("com.nordedex.plugins.biocode.BiocodePlugin", "2.1.2");
    }

    private static final String pluginsFolderName = "plugins";
    private static final String bundledPluginsFolderName = "bundledPlugins";

    /**
     * Each of these four overrides is null unless it is set through setPluginsLocations, and null
     * makes the matching getter fall back to its default path.
     */
    private static File installedPluginsLocation; //if the plugins were installed in a different location to what we'd expect.
    private static File bundledPluginsLocation; //if the plugins were in a different location to what we'd expect.
    private static File userPluginsLocation;  //if the plugins were in a different location to what we'd expect.
    private static File localPluginsLocation; //if the plugins were in a different location to what we'd expect.
    /**
     * This flag guards only setPluginsLocation; setPluginsLocations can still be called any number
     * of times.
     */
    private static AtomicBoolean pluginsLocationSet = new AtomicBoolean(false);

    /**
     * Just checks that this doesn't get called twice by accident
     */
    private static boolean pluginsListed = false;

    public static File getInstalledPluginsFolder() {
        if(installedPluginsLocation != null) {
            return installedPluginsLocation;
        }
        // The default installed folder is a "plugins" folder inside the user data directory.
        return DataDirectory.getFileInUserDataDirectory(pluginsFolderName);
    }

    public static File getUserPluginsFolder() {
        if(userPluginsLocation != null) {
            return userPluginsLocation;
        }
        // The default user folder is a "plugins" folder under the settings folder.
        return new File(SettingsFlusher.getSettingsFolder(), pluginsFolderName);
    }

    static File getLocalPluginsFolder() {
        if(localPluginsLocation != null) {
            return localPluginsLocation;
        }
        // A relative File resolves against the process working directory, so the default local
        // folder depends on where the program was started.
        return new File(pluginsFolderName);
    }

    static File getBundledPluginsFolder() {
        if(bundledPluginsLocation != null) {
            return bundledPluginsLocation;
        }
        // Like the local folder, the default bundled folder is relative to the working directory.
        return new File(bundledPluginsFolderName);
    }

    /**
     * Sets a custom location to look for plugins
     * @param pluginsLocation The location to find plugins in
     */
    public static void setPluginsLocation(File pluginsLocation) {
        // getAndSet returns the old value and sets true in one atomic step, so only the first call
        // gets past this check, even when two threads race.
        if(pluginsLocationSet.getAndSet(true)) {
            throw new IllegalStateException("Should only call setPluginsLocation() once");
        }
        // Only the user location is overridden here. Passing null for the other three resets any
        // override that setPluginsLocations had made earlier.
        setPluginsLocations(null, pluginsLocation, null, null);
    }
    
    /**
     * Sets a custom location to look for plugins
     *
     * @param installed The installed plugins location
     * @param user 		The user plugins location
     * @param bundled	The bundled plugins location
     * @param local		The local plugins location
     */ 
    static void setPluginsLocations(File installed, File user, File bundled, File local) { 
    	// Assigns all four overrides at once without checking pluginsLocationSet; each null
    	// argument restores the default for that folder.
    	localPluginsLocation = local;
    	installedPluginsLocation = installed;
    	userPluginsLocation = user;
    	bundledPluginsLocation = bundled;
    }

    /**
     * @return List of files
     */
    public static List<File> findPluginFiles() {
        // During tests repeated calls are allowed. Otherwise a second call throws, and the flag is
        // set in both cases.
        if(!TestGeneious.isRunningTest() && pluginsListed) {
            throw new IllegalStateException("This must be called once only on startup");
        }
        pluginsListed = true;

        // Create the complete list of plugins by reading the installed, user, bundled and local plugins directories.
        List<File> list = new ArrayList<File>();

        // This must run before the folders are collected, so that a local copy of a bundled plugin
        // is removed and not returned twice.
        deleteSupersededPlugins();
        // The order of these calls fixes the order of the returned list: installed, user, bundled,
        // then local. Each collectPluginFiles call also finishes the pending deletes and installs
        // for its folder.
        list.addAll(collectPluginFiles(getInstalledPluginsFolder()));
        list.addAll(collectPluginFiles(getUserPluginsFolder()));
        list.addAll(collectPluginFiles(getBundledPluginsFolder()));
        list.addAll(collectPluginFiles(getLocalPluginsFolder()));

        return list;
    }

    /**
     * Deletes any plugins in the local plugins folder that have also been bundled with Geneious.
     */
    private static void deleteSupersededPlugins() {
        // Names are compared without a trailing ".jar" (checked case-insensitively). For example,
        // bundled "Foo.jar" becomes "Foo", and that causes a local folder "Foo" or a local
        // "Foo.JAR" to be deleted.
        Set<String> bundledPluginNames = new HashSet<String>();
        // listFiles returns null when the bundled folder is missing, and then no local plugin is
        // deleted.
        File[] bundledPlugins = getBundledPluginsFolder().listFiles();
        if(bundledPlugins != null) {
            for(File bundledPlugin : bundledPlugins) {
                String name = bundledPlugin.getName();
                if(name.toLowerCase().endsWith(".jar")) {
                    name = name.substring(0, name.length() - 4);
                }
                bundledPluginNames.add(name);
            }
        }

        // A missing local folder also yields null, which skips the deletion pass.
        File[] localPlugins = getLocalPluginsFolder().listFiles();
        if(localPlugins != null) {
            for(File localPlugin : localPlugins) {
                String localPluginName = localPlugin.getName();
                if(localPluginName.toLowerCase().endsWith(".jar")) {
                    localPluginName = localPluginName.substring(0, localPluginName.length() - 4);
                }
                if(bundledPluginNames.contains(localPluginName)) {
                    FileUtilities.deleteFileOrDirectory(localPlugin, false);
                }
            }
        }
    }

    /**
     * Collects all the plugin files from a directory
     *
     * @param dir The directory to collect from
     * @return A list of all the plugin files (a jar is skipped if a directory with the same name is already included)
     */
    static List<File> collectPluginFiles(File dir) {
        // The text after this prefix in a marker's name is a path relative to dir. For example,
        // the marker "will_delete_on_next_startup_file_called_Foo.jar" deletes dir/Foo.jar.
        final String WILL_DELETE_FILE_PREFIX = "will_delete_on_next_startup_file_called_";
        // dir.list returns null when dir does not exist, so a missing folder skips the pending
        // deletes.
        String[] deleteMarkers = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(WILL_DELETE_FILE_PREFIX);
            }
        });
        if(deleteMarkers != null) {
            for(String deleteMarker : deleteMarkers) {
                String filePath = deleteMarker.substring(WILL_DELETE_FILE_PREFIX.length());
                File delete = new File(dir, filePath);
                Log.info("Completing plugin uninstallation after restarting. delete=" + delete);
                // A failed delete only tells the user with a dialog, and collection continues with
                // the next marker.
                if(!FileUtilities.deleteFileOrDirectory(delete, true)) {
                    Dialogs.showMessageDialog("<html><b>Unable to complete uninstallation of plugin " + delete.getName() + ".</b><br><br>" +
                                                      "To remove the plugin, log in as an administrator or shut down Geneious and manually delete this file:<br><br>" +
                                                      delete.getAbsolutePath() + "</html>");
                }
                // The marker is removed even when the delete failed, so that failure is reported
                // once and not retried on later startups.
                new File(dir, deleteMarker).delete();
            }
        }

        // Pending installs sit in a separate folder beside dir, and each one is named by a marker
        // in that folder whose suffix is the file to move.
        final File pendingInstallFolder = PluginInstaller.getPendingInstallFolder(dir);
        final String MOVE_UP_FILE_PREFIX = "move_up_on_next_startup_";
        String[] moveMarkers = pendingInstallFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(MOVE_UP_FILE_PREFIX);
            }
        });
        if(moveMarkers != null) {
            for (String moveMarker : moveMarkers) {
                // For example, "move_up_on_next_startup_Foo.jar" moves pendingFolder/Foo.jar to
                // dir/Foo.jar.
                final String filePath = moveMarker.substring(MOVE_UP_FILE_PREFIX.length());
                final File source = new File(pendingInstallFolder, filePath);
                final File dest = new File(dir, filePath);
                Log.info("Completing plugin installation after restarting. rename=" + source + " to " + dest);
                if(!FileUtilities.renameToWithRetry(source, dest)) {
                    // The failure dialog is queued on the Swing event thread, so the loop does not
                    // wait for the user.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showMessageDialog("Failed to complete installation of " + filePath + ". Could not rename " + source + " to " + dest);
                        }
                    });
                }
            }
        }
        // The whole pending folder is removed after the loop, whether or not the renames
        // succeeded, and this includes its markers and any file that failed to move.
        FileUtilities.deleteFileOrDirectory(pendingInstallFolder, false);

        List<File> result = new ArrayList<File>();

        // add plugin directories that contain at least one jar
        File[] files = dir.listFiles(new PluginFolderFilter());
        if(files != null) {
            for(File file : files) {
                result.add(file);
            }
        }

        // add Jars listed in plugin folder, except the built-in ones.
        files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                for (String pluginClassName : builtInPluginClassNames) {
                    if (file.getAbsolutePath().endsWith(pluginClassName + ".jar")) {
                        return false;
                    }
                }
                return !file.isDirectory() &&
                    (file.getAbsolutePath().endsWith(".jar"));
            }
        });
        if (files != null) {
            for (File file : files) {
                String classPathFolderName = file.getName();
                // Removing four characters is safe because the filter above only passes names
                // ending in ".jar". For example, "com.x.Foo.jar" becomes "com.x.Foo".
                classPathFolderName = classPathFolderName.substring(0, classPathFolderName.length() - 4);

                // check if a directory with the same name has already been included
                for (File directoryType : result) {
                    if (directoryType.getName().equals(classPathFolderName)) {
                        classPathFolderName = null;
                        break;
                    }
                }

                if (classPathFolderName != null) {
                    result.add(file);
                }
            }
        }

        if(result.size() >= 0) {
            // Logs the folder and the files found, which may be an empty list.
            Log.info("Loading plugins from: " + dir + " - " + StringUtilities.join(", ", result));
        }

        return result;
    }

    /**
     * Returns the 'pluginName' so it can be used in error messages.
     * For non directories the last four characters (the file extension) are removed.
     */
    private static String getPluginName(File file) {
        // A file that has disappeared since it was listed gives null, and loadPlugin turns that
        // null into a FailedToLoadPluginException.
        if (file.exists() == false)
            return null;

        String pluginName = file.getName();
        if (!file.isDirectory()) {
            // The name without its four-character extension must be the fully qualified plugin
            // class, because loadPlugin loads the class by this name.
            pluginName = pluginName.substring(0, pluginName.length() - 4);
        }
        return pluginName;
    }

    @SuppressWarnings({"WeakerAccess"})
    public static class FailedToLoadPluginException extends Exception {
        public final boolean requiresNewerVersionOfGeneious;
        public final boolean requiresOlderVersionOfGeneious;
        public final String details;
        public final File pluginJarFileOrFolder;

        // This constructor is used for version mismatches: exactly one of the two flags is passed
        // as true by loadPlugin.
        public FailedToLoadPluginException(File pluginFileOrFolder, String s, String details, boolean requiresNewerVersionOfGeneious, boolean requiresOlderVersionOfGeneious) {
            super(s);
            this.pluginJarFileOrFolder = pluginFileOrFolder;
            this.requiresNewerVersionOfGeneious = requiresNewerVersionOfGeneious;
            this.requiresOlderVersionOfGeneious = requiresOlderVersionOfGeneious;
            this.details = details;
        }

        // Wraps a cause. The flags stay false and the details come from the cause through
        // ThrowableUtilities.
        public FailedToLoadPluginException(File pluginFileOrFolder, String s, Throwable causeThrowable) {
            super(s, causeThrowable);
            this.pluginJarFileOrFolder = pluginFileOrFolder;
            requiresNewerVersionOfGeneious = false;
            requiresOlderVersionOfGeneious = false;
            details = ThrowableUtilities.getDetails(causeThrowable);
        }

        public FailedToLoadPluginException(File pluginFileOrFolder, String s) {
            super(s);
            this.pluginJarFileOrFolder = pluginFileOrFolder;
            requiresNewerVersionOfGeneious = false;
            requiresOlderVersionOfGeneious = false;
            details = null;
        }

        // When true, the plugin failed because of a version mismatch and not because of a broken
        // file or class.
        public boolean requiresDifferentVersionOfGeneious() {
            return requiresNewerVersionOfGeneious || requiresOlderVersionOfGeneious;
        }
    }

    /**
     * Creates an LoadedPlugin object containing info about plugin components including the plugin class instance and the class path URLs.
     *
     * @param jarFileOrDirectoryOfPlugin The file location of the plugin
     * @return The Object containing create plugin
     * @throws FailedToLoadPluginException when we thinks plugin can't be loaded
     */
    public static LoadedPlugin loadPlugin(File jarFileOrDirectoryOfPlugin) throws FailedToLoadPluginException {
        // Problems inside the try are stored here and turned into one FailedToLoadPluginException
        // after the catches. The version checks throw FailedToLoadPluginException directly, but
        // catch(Exception) below catches it, and it is then rethrown unchanged.
        Exception failureCause = null;
        LoadedPlugin result = null;
        String pluginName = getPluginName(jarFileOrDirectoryOfPlugin);
        if(pluginName == null) {
            throw new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, "Started Loading plugin " + jarFileOrDirectoryOfPlugin + " but it no longer exists.");
        }

        String getFailedToLoadMessage = "Failed to load plugin " + pluginName + ": ";
        try
        {
            URL[] classPathUrls;
            // A jar's class path is just the jar itself.
            if (!jarFileOrDirectoryOfPlugin.isDirectory()) {
                Log.debug("loading jar file");
                classPathUrls = new URL[]{jarFileOrDirectoryOfPlugin.toURL()};
            } else {
                // A folder's class path is the classes folder (if there is one), then the folder
                // itself, then each jar in it. For example, folder "com.x.Foo" with classes/,
                // com.x.Foo.jar and lib.jar gives [classes, folder, lib.jar].
                File classesFolder = new File(jarFileOrDirectoryOfPlugin, "classes");
                final boolean hasClassesFolder = classesFolder.exists();

                File[] pluginJars = jarFileOrDirectoryOfPlugin.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        String name = pathname.getName();
                        if (!name.endsWith(".jar")) {
                            return false;
                        }
                        // if there isn't a classes folder then we don't care if the jar matches the plugin name
                        return !(name.substring(0, name.length() - 4).equals(pluginName) && hasClassesFolder);
                    }
                });
                if (pluginJars == null)
                    pluginJars = new File[0];
                // The array size is the number of jars, plus one for the folder, plus one more if
                // there is a classes folder; in the example above that is 1 + 1 + 1 = 3.
                int index = pluginJars.length + 1;
                if (hasClassesFolder)
                    index++;

                classPathUrls = new URL[index];
                index = 0;
                if (hasClassesFolder) {
                    classPathUrls[index++] = classesFolder.toURL();
                }

                classPathUrls[index++] = jarFileOrDirectoryOfPlugin.toURL();

                Log.debug("adding " + jarFileOrDirectoryOfPlugin + " to class path");
                for (File pluginJar : pluginJars) {
                    classPathUrls[index++] = pluginJar.toURL();
                }
            }

            // PluginLoader's own loader is the parent, so under normal delegation, host classes
            // such as GeneiousPlugin come from the parent and the instanceof check below can
            // succeed.
            URLClassLoader classLoader = new URLClassLoader(classPathUrls, PluginLoader.class.getClassLoader());
            // The plugin's entry class must have exactly the file or folder name.
            Class pluginClass = classLoader.loadClass(pluginName);
            // newInstance needs an accessible no-argument constructor. Otherwise
            // IllegalAccessException or InstantiationException is caught below.
            Object pluginInstance = pluginClass.newInstance();

            if (!(pluginInstance instanceof GeneiousPlugin)) {

                // This failure is stored and not thrown. Because result stays null, it is rethrown
                // after the catches.
                failureCause = new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, getFailedToLoadMessage + "Class should be " + GeneiousPlugin.class.getName() + ", got " + pluginClass.getName());
            } else {
                GeneiousPlugin plugin = (GeneiousPlugin)pluginInstance;

                int maxApiVersion = plugin.getMaximumApiVersion();
                // The plugin is rejected when the host's major API version is above the plugin's
                // maximum, and the exception is flagged as needing an older host.
                if (!isMaximumApiVersionSupported(maxApiVersion)) {
                    String generalMessage = "The plugin is written for an older version of Geneious.\nIt will not work with this version.";
                    String details = "(plugin.getMaximumApiVersion()=" + maxApiVersion + " and Geneious current API version =" + Geneious.getApiVersion() + ") ";
                    throw new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, getFailedToLoadMessage + generalMessage, details, false, true);
                }

                String minimumApiVersion = plugin.getMinimumApiVersion();
                // A malformed version string makes isMinimumApiVersionSupported throw
                // IllegalArgumentException. catch(Exception) stores it, and it is wrapped with the
                // generic failure message.
                if (!isMinimumApiVersionSupported(minimumApiVersion)) {
                    String generalMessage = "This plugin is written for a newer version of Geneious.\nIt will not work with this version.";
                    String details = "(plugin.getMinimumApiVersion()=" + minimumApiVersion + " and current Geneious API version =" + Geneious.getApiVersion() + ") ";
                    throw new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, getFailedToLoadMessage + generalMessage, details, true, false);
                }

                String pluginVersion = plugin.getVersion();
                if (pluginVersion == null) {
                    String generalMessage = getFailedToLoadMessage + "The plugin must return a version from getVersion()";
                    throw new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, generalMessage);
                }

                // The lookup uses the runtime class name of the instance, which is the same as
                // pluginName here.
                String minimumVersionNeeded = minimumPluginVersions.get(plugin.getClass().getName());
                if(minimumVersionNeeded != null && VersionUtilities.compare(pluginVersion, minimumVersionNeeded) < 0) {
                    String generalMessage = "The plugin is written for an older version of Geneious.\nIt will not work with this version.";
                    String details = "(Plugin Version=" + pluginVersion + " Minimum Version=" + minimumVersionNeeded + ")";
                    throw new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, getFailedToLoadMessage + generalMessage, details, false, true);
                }

                // The last argument records whether the instance is of the NordedexGeneiousPlugin
                // type; nothing else about that type is checked.
                result = new LoadedPlugin(classPathUrls, pluginVersion, pluginName, jarFileOrDirectoryOfPlugin, plugin instanceof NordedexGeneiousPlugin);
            }
        }
        catch (IllegalAccessException ex) {
            failureCause = ex;
        }
        catch (ClassNotFoundException ex) {
            failureCause = ex;
        }
        catch (MalformedURLException ex) {
            failureCause = ex;
        }
        catch (InstantiationException ex) {
            failureCause = ex;
        }
        catch (UnsupportedClassVersionError ex) {
            // UnsupportedClassVersionError is a subclass of LinkageError, so this catch has to
            // come before the LinkageError catch or it could never be reached.
            String error = "This plugin has probably been compiled against a later version of Java than Geneious is running with. Contact the plugin author to correct this problem.";
            failureCause = new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, error, ex);
        }
        catch(LinkageError ex) {
            // LinkageError is an Error and not an Exception, so catch(Exception) below would not
            // catch it.
            String error = "This plugin is written for an older (or possibly newer) version of Geneious.\nIt will not work with this version.";
            failureCause = new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, error, ex);
        } catch(Exception ex) {
            // This also catches runtime exceptions thrown by the plugin's constructor or version
            // getters.
            failureCause = ex;
        }

        if(failureCause != null) {
            if (failureCause instanceof FailedToLoadPluginException) {
                throw (FailedToLoadPluginException) failureCause;
            }
            // Causes that are not already FailedToLoadPluginException are wrapped with the generic
            // message, and their details are taken from the cause.
            throw new FailedToLoadPluginException(jarFileOrDirectoryOfPlugin, getFailedToLoadMessage, failureCause);
        }
        if(result == null) {
            // Each path through the try sets either result or failureCause. Throwables that are
            // not caught above leave the method before reaching this point.
            throw new RuntimeException("somehow result was null. I don't think this should ever happen for " + jarFileOrDirectoryOfPlugin);
        }

        return result;
    }

    /**
     * Feeds the file to CRC32 one byte at a time for File.length() bytes. Any IOException,
     * including the one thrown when a directory is opened as a stream, prints a stack trace and
     * returns 0, so 0 can also mean the read failed.
     */
    public static long computeCrc32(File jarFileOrDirectoryOfPlugin) {
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(jarFileOrDirectoryOfPlugin));
            CRC32 crc32Calculator = new CRC32();
            long length = jarFileOrDirectoryOfPlugin.length();
            for (int b = 0; b < length; b++) {
                crc32Calculator.update(in.read());
            }
            in.close();
            return crc32Calculator.getValue();
        }
        catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

    }


    /**
     * Holds what loadPlugin found for one plugin: its class path URLs, version, entry class name,
     * source file, and the instanceof flag.
     */
    public static class LoadedPlugin {
        URL[] classPathUrls;
        String pluginVersion;
        String pluginClassName;
        File pluginFile;
        boolean isNordedexPlugin;

        public LoadedPlugin(URL[] classPathUrls, String pluginVersion, String pluginClassName, File pluginFile, boolean isNordedexPlugin) {
            this.classPathUrls = classPathUrls;
            this.pluginVersion = pluginVersion;
            this.pluginClassName = pluginClassName;
            this.pluginFile = pluginFile;
            this.isNordedexPlugin = isNordedexPlugin;
        }

        /**
         * Each call makes a new URLClassLoader with PluginLoader's loader as parent, so classes
         * loaded through two separate calls are different runtime classes.
         */
        public ClassLoader createClassLoader() {
            List<URL> allClassPathUrls = new ArrayList<URL>();
            allClassPathUrls.addAll(Arrays.asList(classPathUrls));
            return new URLClassLoader(allClassPathUrls.toArray(new URL[0]), PluginLoader.class.getClassLoader());
        }

    }

    public static void showLoadFailure(final PluginLoader.FailedToLoadPluginException e, final boolean isLibrary) {
        // The notifier wraps the exception together with the isLibrary flag; ThreadUtilities
        // decides which thread runs it.
        ThreadUtilities.invokeNowOrLater(new LoadFailureNotifier(e, isLibrary));
    }


    /**
     * Checks if the minimum api version of plugin is supported by the current version of Geneious
     *
     * @param minimumApiVersionString The value returned by the plugin's getMinimumApiVersion(), in the form x.y
     * @return true if the current Geneious API version is at least this version
     */
    public static boolean isMinimumApiVersionSupported(String minimumApiVersionString) {
        // The split is on a literal dot and must give exactly two integer parts. "3.1" passes, but
        // "3", "3.1.2" or "3.x" throw IllegalArgumentException.
        String[] parts = minimumApiVersionString.split("\\.");

        if(parts.length != 2) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        }
        int major;
        int minor;
        try {
            major = Integer.parseInt(parts[0]);
            minor = Integer.parseInt(parts[1]);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        }

        // The major version decides first, and the minor only counts when the majors are equal.
        // For example, with host API 4.2, a minimum of "3.9" is supported, "4.2" is supported, and
        // "4.3" is not.
        return Geneious.getMajorApiVersion() > major || (Geneious.getMajorApiVersion() == major
                                                                 && Geneious.getMinorApiVersion() >= minor);
    }

    /**
     * Checks if the maximum api version of plugin is supported by the current version of Geneious
     *
     * @param maximumApiVersion The maximum api version the plugin supports at the moment
     * @return true if the current major API version is not above this version
     */
    public static boolean isMaximumApiVersionSupported(int maximumApiVersion) {
        // Only the major version is compared. A maximum of 4 accepts host 4.0 through 4.9 and
        // rejects host 5.x.
        return Geneious.getMajorApiVersion() <= maximumApiVersion;
    }

    /**
     * Loads and instantiates className through the given loader. Reflection failures, and classes
     * that are not GeneiousPlugin, are rethrown as IllegalArgumentException; exceptions thrown by
     * the constructor itself pass through unwrapped.
     */
    public static GeneiousPlugin instantiatePlugin(ClassLoader classLoader, String className) {
        Object pluginInstance = null;
        Exception failureCause = null;
        try {
            Class pluginClass = classLoader.loadClass(className);
            pluginInstance = pluginClass.newInstance();
            if (!(pluginInstance instanceof GeneiousPlugin)) {
                failureCause = new Exception("Class should be " + GeneiousPlugin.class.getName());
            }
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
            failureCause = e;
        }
        if(failureCause != null) {
            throw new IllegalArgumentException("Should not happen. This function must only called on names that returns success from addPluginToClassLoader()", failureCause);
        }
        return (GeneiousPlugin)pluginInstance;
    }
}
