/*
 * Discovers plugin jars and folders at startup and loads a plugin's main class through its own
 * class loader. getPluginFiles, callable once, first deletes local plugins shadowed by bundled
 * ones, then scans the user, all-users, bundled and local roots in that order; each scan first
 * finishes uninstalls and installs left pending by marker files. loadPlugin treats the file or
 * folder name as the plugin's fully qualified class name, checks the instance against the running
 * API version and returns a LoadedPlugin holding the class path for later loaders. Failures
 * surface as FailedToLoadPluginException, which showLoadError reports through PluginErrorNotifier.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

public class PluginLoader {

    /**
     * Fully qualified names of plugins that scanning skips, both as folders ending in the name and
     * as jars named after it.
     */
    static String[] bundledPluginClassNames = new String[]{"com.nordedex.plugins.embl.BMEMBLPlugin",
                                                           "com.nordedex.dali1d.Dali1dPlugin",
            "com.nordedex.plugins.timelogic.TimelogicPlugin"};

    /**
     * When set, each override replaces the default location of the matching plugins root.
     */
    private static File userPluginsOverride, bundledPluginsOverride, allUsersPluginsOverride, localPluginsOverride;

    static File getUserPluginsDirectory() {
        if(userPluginsOverride != null) {
            return userPluginsOverride;
        }
        return DataDirectory.getFileInUserDataDirectory("plugins");
    }

    static File getAllUsersPluginsDirectory() {
        if (allUsersPluginsOverride != null) {
            return allUsersPluginsOverride;
        }
        return new File(Utils.getGeneiousApplicationDataFolderForAllUsers(), "plugins");
    }

    static File getLocalPluginsDirectory() {
        if(localPluginsOverride != null) {
            return localPluginsOverride;
        }
        // The local and bundled roots are relative paths, so they resolve against the process's
        // working directory.
        return new File("plugins");
    }

    static File getBundledPluginsDirectory() {
        if(bundledPluginsOverride != null) {
            return bundledPluginsOverride;
        }
        return new File("bundledPlugins");
    }

    /**
     * Set on the first call and never cleared.
     */
    private static boolean pluginsListed = false;
    public static List<File> getPluginFiles() {
        if (pluginsListed) {
            throw new IllegalStateException("This must be called once only on startup");
        }
        // The flag is set before any file work, so even a call that fails partway cannot be
        // repeated.
        pluginsListed = true;

        List<File> pluginFiles = new ArrayList<File>();

        // Runs before scanning so a local copy of a bundled plugin is already gone when the local
        // root is listed.
        removeDuplicatePlugins();

        // The result keeps root order: user, all-users, bundled, then local; only
        // local-versus-bundled duplicates are removed beforehand.
        pluginFiles.addAll(findPluginFiles(getUserPluginsDirectory()));
        pluginFiles.addAll(findPluginFiles(getAllUsersPluginsDirectory()));
        pluginFiles.addAll(findPluginFiles(getBundledPluginsDirectory()));
        pluginFiles.addAll(findPluginFiles(getLocalPluginsDirectory()));
        return pluginFiles;
    }

    /**
     * Deletes plugins in the local plugins directory that have the same name as a plugin in the bundled plugins directory.
     */
    private static void removeDuplicatePlugins() {
        // Names are compared with any .jar suffix removed, so bundled "Foo.jar" matches a local
        // folder "Foo" or a local "Foo.jar"; the suffix test ignores case but the name comparison
        // does not.
        Set<String> bundledPluginNames = new HashSet<>();
        File[] files = getBundledPluginsDirectory().listFiles();
        if(files != null) {
            for(File f : files) {
                String name = f.getName();
                if(name.toLowerCase().endsWith(".jar")) {
                    name = name.substring(0, name.length() - 4);
                }
                bundledPluginNames.add(name);
            }
        }

        files = getLocalPluginsDirectory().listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if(name.toLowerCase().endsWith(".jar")) {
                    name = name.substring(0, name.length() - 4);
                }

                if(bundledPluginNames.contains(name)) {
                    // The whole local file or folder is deleted, not merely skipped.
                    FileUtilities.deleteFileOrDirectory(f, false);
                }
            }
        }
    }

    private static List<File> findPluginFiles(File pluginRoot) {
        {//Check for any files that are waiting to be deleted on the next restart
            // A marker named with this prefix followed by X asks for the entry X in the same root
            // to be deleted at startup.
            String[] deleteOnRestart = pluginRoot.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("will_delete_on_next_startup_file_called_");
                }
            });
            if (deleteOnRestart != null) {
                for (String fileName : deleteOnRestart) {
                    fileName = fileName.substring("will_delete_on_next_startup_file_called_".length());
                    File fileToDelete = new File(pluginRoot, fileName);
                    Logs.temp("Completing plugin uninstallation after restarting. delete=" + fileToDelete);
                    // The marker is removed only after its target is deleted, so a failed deletion
                    // is tried again on the next startup.
                    if (FileUtilities.deleteFileOrDirectory(fileToDelete, true)) {
                        new File(pluginRoot, "will_delete_on_next_startup_file_called_" + fileName).delete();
                    }
                }
            }
        }
        {//Check for any files that are waiting to be moved up on the next restart
            // Pending installs sit in a staging directory supplied by PluginInstaller; markers
            // there name entries to move up into the root.
            File installInProgressDir = PluginInstaller.getInstallationInProgressFile(pluginRoot);
            String[] moveOnRestart = installInProgressDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("move_up_on_next_startup_");
                }
            });
            if (moveOnRestart != null) {
                for (final String fileName : moveOnRestart) {
                    final String shortName = fileName.substring("move_up_on_next_startup_".length());
                    // For example a marker "move_up_on_next_startup_Foo.jar" moves staging/Foo.jar
                    // to root/Foo.jar.
                    final File source = new File(installInProgressDir, shortName);
                    final File target = new File(pluginRoot, shortName);

                    Logs.temp("Completing plugin installation after restarting. rename=" + source + " to " + target);
                    if(!FileUtilities.renameToWithRetry(source, target)) {
                        // The failure is reported later on the Swing event thread, so scanning
                        // continues with the remaining entries.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Dialogs.showMessageDialog("Failed to complete installation of " + shortName + ". Could not rename " + source + " to " + target);
                            }
                        });
                    }
                }

            }
            // The staging directory is passed for deletion whether or not every rename succeeded.
            FileUtilities.deleteFileOrDirectory(installInProgressDir, false);
        }

        List<File> files = new ArrayList<File>();
        // Folders are collected first so the jar pass below can recognise jars that already have
        // an extracted folder.
        File[] fl = pluginRoot.listFiles(new PluginDirectoryFilter());
        if (fl != null) {
            for (File f : fl) {
                files.add(f);
            }
        }

        // Bundled plugin jars are excluded as in the folder filter; of the rest, only plain files
        // ending in .jar remain.
        File[] jars = pluginRoot.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                for (String bundledPluginClassName : bundledPluginClassNames) {
                    String name = pathname.getAbsolutePath();
                    if (name.endsWith(bundledPluginClassName + ".jar")) {
                        return false;
                    }
                }
                return !pathname.isDirectory() && pathname.getAbsolutePath().endsWith(".jar");
            }
        });

        if (jars != null) {
            for (File jar : jars) {
                String name = jar.getName();
                // Stripping four characters removes ".jar", which the filter guarantees;
                // "a.b.Foo.jar" becomes "a.b.Foo".
                String pluginName = name.substring(0, name.length() - 4);

                //Skip the jar if it is already extracted to a directory
                for (File pluginFile : files) {
                    // A folder of the same name wins, so with "a.b.Foo" and "a.b.Foo.jar" side by
                    // side only the folder is returned.
                    if (pluginFile.getName().equals(pluginName)) {
                        pluginName = null;
                        break;
                    }
                }

                if (pluginName != null) {
                    files.add(jar);
                }
            }
        }

        if (files.size() > 0) {
            Logs.temp("Loading plugins from: " + pluginRoot + " - " + StringUtilities.join(", ", files));
        }
        return files;
    }

    /**
     * Returns null for a path that no longer exists; otherwise the folder name, or the file name
     * minus its last four characters, taken to be ".jar".
     */
    private static String getPluginName(File pluginFile) {
        if (!pluginFile.exists()) {
            return null;
        }
        String s = pluginFile.getName();
        return pluginFile.isDirectory() ? s : s.substring(0, s.length() - 4);
    }

    public static class FailedToLoadPluginException extends Exception {

        /**
         * Only the API version checks in loadPlugin set one of these; every other failure leaves
         * both false.
         */
        final public boolean requiresNewerVersionOfGeneious, requiresOlderVersionOfGeneious;
        final public String details;
        final public File pluginJarFileOrFolder;

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String message, String details, boolean requiresNewerVersionOfGeneious, boolean requiresOlderVersionOfGeneious) {
            super(message);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = requiresNewerVersionOfGeneious;
            this.requiresOlderVersionOfGeneious = requiresOlderVersionOfGeneious;
            this.details = details;
        }

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String message, Throwable cause) {
            super(message, cause);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = false;
            this.requiresOlderVersionOfGeneious = false;
            // Details come from the cause's description, which the notifier shows behind its
            // details toggle.
            this.details = ErrorUtilities.getExceptionDescription(cause);
        }

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String message) {
            super(message);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = false;
            this.requiresOlderVersionOfGeneious = false;
            this.details = null;
        }

        public boolean requiresDifferentVersionOfGeneious() {
            return requiresNewerVersionOfGeneious || requiresOlderVersionOfGeneious;
        }
    }

    public static LoadedPlugin loadPlugin(File pluginFileOrDir) throws FailedToLoadPluginException {
        // The name doubles as the class to load: a jar "a.b.Foo.jar" must contain class a.b.Foo.
        String pluginName = getPluginName(pluginFileOrDir);
        if (pluginName == null) {
            // A file that has vanished yields null rather than an exception.
            return null;
        }

        Exception e = null;
        LoadedPlugin result = null;
        String errorString = "Failed to load plugin " + pluginName + ": ";
        try {
            URL[] urls;
            if (!pluginFileOrDir.isDirectory()) {
                Logs.fine("loading jar file");
                urls = new URL[]{pluginFileOrDir.toURL()};
            } else {
                File classesDir = new File(pluginFileOrDir, "classes");
                // A classes subfolder marks an exploded plugin whose own jar would repeat those
                // classes.
                final boolean exploded = classesDir.exists();
                File[] jars = pluginFileOrDir.listFiles(new FileFilter() {
                    public boolean accept(File f) {
                        // Only the jar named after the plugin is dropped, and only for an exploded
                        // plugin; any other jar in the folder stays on the class path.
                        String name = f.getName();
                        if (!name.endsWith(".jar")) {
                            return false;
                        }
                        // If the .jar is exploded in the plugin dir, don't load the .jar
                        return !(name.substring(0, name.length() - 4).equals(pluginName) && exploded);
                    }
                });
                if (jars == null) {
                    jars = new File[0];
                }
                

                // One slot for the folder itself, one per jar and one more for classes when
                // present; an exploded plugin with two other jars gets four URLs, in the order
                // classes, folder, jars.
                int length = jars.length + 1;
                if (exploded) {
                    length++;
                }
                urls = new URL[length];
                int i = 0;
                if (exploded) {
                    urls[i++] = classesDir.toURL();
                }
                urls[i++] = pluginFileOrDir.toURL();

                Logs.fine("adding " + pluginFileOrDir + " to class path");
                for (File f : jars) {
                    urls[i++] = f.toURL();
                }
            }
            // The loader has the system class loader as parent, so classes visible there are found
            // before the plugin's own copies.
            ClassLoader urlcl = new URLClassLoader(urls);
            Class<?> aClass = urlcl.loadClass(pluginName);
            // Needs an accessible no-argument constructor; otherwise the resulting
            // InstantiationException or IllegalAccessException is wrapped below.
            Object o = aClass.newInstance();
            if (!(o instanceof GeneiousPlugin)) {
                e = new FailedToLoadPluginException(pluginFileOrDir, errorString + "Class should be " + GeneiousPlugin.class.getName() + ", got " + aClass.getName());
            } else {
                GeneiousPlugin plugin = (GeneiousPlugin) o;

                int versionMax = plugin.getMaximumApiVersion();
                // The maximum check runs first, so a plugin failing both checks is reported with
                // the older-version flag set.
                if (!isMaximumApiVersionSatisfied(versionMax)) {
                    String message = "This plugin is written for an older version of Geneious.\nIt will not work with this version.";
                    String details = "(plugin.getMaximumApiVersion()=" + versionMax + " and Geneious current API version =" + Geneious.getApiVersion() + ") ";
                    // These throws land in the generic Exception handler below and are rethrown
                    // unchanged, since they already are FailedToLoadPluginException.
                    throw new FailedToLoadPluginException(pluginFileOrDir, errorString + message, details, false, true);
                }
                String version = plugin.getMinimumApiVersion();

                // A malformed version string makes this throw IllegalArgumentException, which is
                // wrapped below under the errorString prefix.
                if (!isMinimumApiVersionSatisfied(version)) {
                    String message = "This plugin is written for a newer version of Geneious.\nIt will not work with this version.";
                    String details = "(plugin.getMinimumApiVersion()=" + version + " and current Geneious API version =" + Geneious.getApiVersion() + ") ";
                    throw new FailedToLoadPluginException(pluginFileOrDir, errorString + message, details, true, false);
                }
                String pluginVersion = plugin.getVersion();
                if (pluginVersion == null) {
                    e = new FailedToLoadPluginException(pluginFileOrDir, errorString +
                                "The plugin must return a version from getVersion()");
                } else {
                    // The URL array is kept so LoadedPlugin can build further loaders over the
                    // same class path; the loader used here is dropped.
                    result = new LoadedPlugin(urls, pluginVersion, pluginName, pluginFileOrDir);
                }
            }
        } catch (IllegalAccessException ex) {
            e = ex;
        } catch (ClassNotFoundException ex) {
            e = ex;
        } catch (MalformedURLException ex) {
            e = ex;
        } catch (InstantiationException ex) {
            e = ex;
        } catch (UnsupportedClassVersionError ex) {
            // UnsupportedClassVersionError is a LinkageError, so its handler has to come before
            // the broader one to get its own message.
            e = new FailedToLoadPluginException(pluginFileOrDir, "This plugin has probably been compiled against a later version of Java than Geneious is running with. Contact the plugin author to correct this problem.", ex);
        } catch (LinkageError ex) {
            e = new FailedToLoadPluginException(pluginFileOrDir, "This plugin is written for an older (or possibly newer) version of Geneious.\nIt will not work with this version.", ex);
        } catch (Exception ex) {
            e = ex;
        }
        // Checked failures and other exceptions are wrapped with the prefixed message, while a
        // FailedToLoadPluginException passes through as is.
        if (e != null) {
            if (e instanceof FailedToLoadPluginException) {
                throw (FailedToLoadPluginException) e;
            }
            throw new FailedToLoadPluginException(pluginFileOrDir, errorString, e);
        }
        return result;
    }

    public static class LoadedPlugin {

        File pluginFile;
        URL[] urls;
        String version, pluginName;

        public LoadedPlugin(URL[] urls, String version, String pluginName, File pluginFile) {
            this.urls = urls;
            this.version = version;
            this.pluginName = pluginName;
            this.pluginFile = pluginFile;
        }

        /**
         * Each call builds a new URLClassLoader over a copy of the stored URLs, so classes found
         * only on the plugin's path are distinct per call.
         */
        public ClassLoader createClassLoader() {
            List<URL> urlList = new ArrayList<URL>();
            urlList.addAll(Arrays.asList(urls));
            ClassLoader pluginCl = new URLClassLoader(urlList.toArray(new URL[0]));
            return pluginCl;
        }
    }

    /**
     * Hands the notifier to ThreadUtilities.invokeNowOrLater, which decides when it runs.
     */
    public static void showLoadError(final FailedToLoadPluginException e, final boolean modal) {
        Runnable runnable = new PluginErrorNotifier(e, modal);

        ThreadUtilities.invokeNowOrLater(runnable);
    }

    /**
     * Parses an "x.y" string and compares it with the running API version, major part first: a
     * required "4.2" is met by 4.2, 4.5 or 5.0 but not by 4.1. Any other shape, such as "4",
     * "4.2.1" or non-numeric parts, throws IllegalArgumentException.
     */
    public static boolean isMinimumApiVersionSatisfied(String versionNumberRequired) {
        String[] split = versionNumberRequired.split("\\.");
        int maxRequiredMajor;
        int maxRequiredMinor;
        if (split.length != 2) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        } else {
            try {
                maxRequiredMajor = Integer.parseInt(split[0]);
                maxRequiredMinor = Integer.parseInt(split[1]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
            }
        }

        return (Geneious.getMajorApiVersion() > maxRequiredMajor)
                || (Geneious.getMajorApiVersion() == maxRequiredMajor && Geneious.getMinorApiVersion() >= maxRequiredMinor);
    }

    /**
     * Only the major API version is compared, so a maximum of 4 accepts any 4.y and rejects 5.0.
     */
    public static boolean isMaximumApiVersionSatisfied(int versionNumberRequired) {
        return Geneious.getMajorApiVersion() <= versionNumberRequired;
    }

    /**
     * Unlike loadPlugin, every caught failure here, including a class that is not a plugin,
     * becomes an IllegalArgumentException, so callers pass only class names already known to load.
     */
    public static GeneiousPlugin createPlugin(ClassLoader classLoader, String pluginClassName) {
        Object o = null;
        Exception e = null;
        try {
            Class<?> aClass = classLoader.loadClass(pluginClassName);
            o = aClass.newInstance();
            if (!(o instanceof GeneiousPlugin)) {
                e = new Exception("Class should be " + GeneiousPlugin.class.getName());
            }
        } catch (IllegalAccessException ex) {
            e = ex;
        } catch (ClassNotFoundException ex) {
            e = ex;
        } catch (InstantiationException ex) {
            e = ex;
        }
        if (e != null) {
            throw new IllegalArgumentException("Should not happen. This function must only called on names " +
                    "that returns success from addPluginToClassLoader()", e);
        }
        return (GeneiousPlugin) o;

    }
}
