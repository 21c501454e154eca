/*
 * Finds, prepares and loads plugins at startup. findPluginFiles first deletes fallback entries
 * that duplicate bundled ones and migrates older plugin folders. It then lists each plugin folder
 * in order (user, admin, bundled, fallback), finishing any pending uninstalls and staged installs
 * in each folder before listing it. loadPlugin turns each listed jar or directory into a
 * PluginInfo, either by reading a wrapper XML or by loading the named class in an isolated class
 * loader and checking API and version limits. Failures become FailedToLoadPluginException, which
 * showLoadFailure displays. The static location overrides must be set before findPluginFiles runs,
 * and that method runs once per process outside tests.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginData;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.StartupOptions;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Handles plugin loading
 */
public class LoadPlugins {
    /**
     * Class names that the listing filters exclude from the plugin folders. A directory whose
     * absolute path ends with one of these names is skipped, and so is a jar whose path ends with
     * the name plus ".jar".
     */
    private static String[] builtInPluginClassNames = {
            "com.nordedex.plugins.embl.BMEMBLPlugin",
            "com.nordedex.dali1d.Dali1dPlugin",
            "com.nordedex.plugins.fileimportexport.GenBankFlatImporter.GenBankFlatImporterPlugin",
            "com.nordedex.plugins.timelogic.TimelogicPlugin",
    };

    /**
     * Builds a new list on each call, so adding the cloud plugin never changes the static array.
     * The cloud condition is checked on every call, and the listing filters call this once for
     * each candidate file.
     */
    static List<String> getBuiltInPluginClassNames() {
        List<String> classNames = new ArrayList<String>(Arrays.asList(builtInPluginClassNames));
        if (Utils.isGeneiousCloudEnabled() || Geneious.isServer()) {
            classNames.add("com.nordedex.plugins.geneiouscloud.GeneiousCloudPlugin");
        }
        return classNames;
    }

    /**
     * Per-class minimum plugin versions, keyed by the plugin object's runtime class name.
     * loadPlugin rejects a plugin whose getVersion() compares lower with
     * VersionNumberUtilities.compare. For example "2.0.2" against the "2.0.3" entry is rejected
     * and flagged as needing an older application. Classes that are not listed have no minimum.
     */
    private static Map<String, String> pluginMinimumVersions;

    static {
        pluginMinimumVersions = new HashMap<String, String>();
        pluginMinimumVersions.put("com.nordedex.plugins.greenbutton.GreenButtonPlugin", "1.3");
        pluginMinimumVersions.put("mrbayes.plugin.MrBayesPlugin", "2.0.3");
        pluginMinimumVersions.put("com.nordedex.plugins.grid.GridPlugin", "3.1");
        pluginMinimumVersions.put("com.nordedex.plugins.geneiousserver.GeneiousServerPlugin", "1.5.0");
        pluginMinimumVersions.put("com.nordedex.plugins.grid.workflow.WorkflowPlugin", "3.1");
        pluginMinimumVersions.put("com.nordedex.plugins.biocode.BiocodePlugin", "2.5.3");
        pluginMinimumVersions.put("com.nordedex.plugins.microsatellite.MicrosatellitePlugin", "1.4.4");
        pluginMinimumVersions.put("com.nordedex.plugins.mira.MiraPlugin", "1.1.1");
        pluginMinimumVersions.put("com.HIPS.biosynML.biosynMLPlugin", "1.5.21");
        pluginMinimumVersions.put("com.nordedex.plugins.genbanksubmission.GenbankSubmissionPlugin", "1.6.6");
        pluginMinimumVersions.put("com.nordedex.plugins.repeatFinder.RepeatFinderPlugin", "1.0.1");
        pluginMinimumVersions.put("com.nordedex.plugins.classifySequences.ClassifySequencesPlugin", "1.1.1");
    }

    /**
     * Relative names: getFallbackPluginsFolder and getBundledPluginsFolder turn them into relative
     * Files, which resolve against the process working directory.
     */
    private static final String PLUGINS_FOLDER_NAME = "plugins";
    private static final String BUNDLED_PLUGINS_FOLDER_NAME = "bundledPlugins";

    /**
     * Location overrides, where null means the default location. They are written only by
     * setPluginLocations and read by the folder getters below.
     */
    private static File userPluginsOverride, bundledPluginsOverride, adminPluginsOverride, pluginsFolderOverride;

    /**
     * The record of whether the plugin directory has been changed from the default
     */
    private static AtomicBoolean pluginsLocationSet = new AtomicBoolean(false);

    /**
     * Returns the override if one is set, otherwise the standard per-user plugins directory.
     */
    public static File getUserPluginsFolder() {
        if (userPluginsOverride != null) {
            return userPluginsOverride;
        }
        return Utils.getUserPluginsDirectory();
    }

    /**
     * Will get the old user plugins folder that we now migrate to user plugins.
     *
     * @return {@link File} of the plugins folder.
     */
    public static File getOldUserPluginsFolder() {
        // Shares the user override with getUserPluginsFolder. When an override is set, both
        // getters return the same folder, so migrateOldUserPlugins never finds the new folder
        // missing while the old one exists, and no migration happens.
        if (userPluginsOverride != null) {
            return userPluginsOverride;
        }
        return DataLocation.getFile(PLUGINS_FOLDER_NAME);
    }

    /**
     * Plugin installation is on unless the startup option equals "false", ignoring case. A missing
     * option counts as enabled, because equalsIgnoreCase returns false for null.
     */
    public static boolean isPluginInstallationEnabled() {
        return !"false".equalsIgnoreCase(StartupOptions.getOption("enable-plugin-installation"));
    }

    /**
     * The admin folder is the plugins folder under the data directory chosen with allUserSpecific
     * set to false.
     */
    public static File getAdminPluginsFolder() {
        return getPluginsFolder(false);
    }

    /**
     * The admin override takes priority for both flag values. With an override set,
     * migrateAdminPlugins therefore sees the old and new admin folders as equal and does nothing.
     */
    public static File getPluginsFolder(boolean allUserSpecific) {
        if (adminPluginsOverride != null) {
            return adminPluginsOverride;
        }
        return new File(Utils.getDataDirectory(allUserSpecific), PLUGINS_FOLDER_NAME);
    }

    /**
     * Plugins folder relative to the working directory, unless overridden.
     */
    static File getFallbackPluginsFolder() {
        if (pluginsFolderOverride != null) {
            return pluginsFolderOverride;
        }
        return new File(PLUGINS_FOLDER_NAME);
    }

    /**
     * Bundled plugins folder relative to the working directory, unless overridden.
     */
    static File getBundledPluginsFolder() {
        if (bundledPluginsOverride != null) {
            return bundledPluginsOverride;
        }
        return new File(BUNDLED_PLUGINS_FOLDER_NAME);
    }

    /**
     * Sets the location which plugins are sourced from, overriding the directory returned by
     * {@link LoadPlugins#getPluginsFolder(boolean)}.
     * <p>
     * This should only ever be called once. If the location is already set it will throw an {@link IllegalStateException}.
     *
     * @param plugins The {@link File} representing the plugins directory.
     */
    public static void setPluginsLocation2(File plugins) {
        // getAndSet lets only the first caller through, even across threads; any later call
        // throws. The call below also resets the user, bundled and fallback overrides to null, so
        // only the admin location stays overridden.
        if (pluginsLocationSet.getAndSet(true)) {
            throw new IllegalStateException("Should only call setPluginsLocation() once");
        }
        setPluginLocations(null, plugins, null, null);
    }

    /**
     * Has no once-only guard. Passing null for a location restores that folder's default, and each
     * call replaces all four overrides.
     */
    static void setPluginLocations(File userPlugins, File adminPlugins, File bundledPlugins, File fallbackPlugins) {
        pluginsFolderOverride = fallbackPlugins;
        userPluginsOverride = userPlugins;
        adminPluginsOverride = adminPlugins;
        bundledPluginsOverride = bundledPlugins;
    }

    /**
     * Guards findPluginFiles. Unlike pluginsLocationSet, this is a plain field, not an atomic one.
     */
    private static boolean startupStarted = false;

    /**
     * Throws on a second call unless tests are running. The cleanup and migration steps run before
     * any listing so that moved or deleted entries are seen by the listings. The result keeps
     * folder order (user, admin, bundled, fallback), and the user folder is included only when
     * installation is enabled.
     */
    public static List<File> findPluginFiles() {
        if (!TestGeneious.isRunningTest() && startupStarted) {
            throw new IllegalStateException("This must be called once only on startup");
        }
        startupStarted = true;

        List<File> pluginFilesToLoad = new ArrayList<File>();

        // Deletes fallback entries that also exist in the bundled folder, so only the bundled copy
        // gets listed.
        removeDuplicatePlugins();
        migrateOldUserPlugins();
        migrateAdminPlugins();
        if (isPluginInstallationEnabled()) {
            pluginFilesToLoad.addAll(listPluginFilesToLoad(getUserPluginsFolder()));
        }
        pluginFilesToLoad.addAll(listPluginFilesToLoad(getAdminPluginsFolder()));
        pluginFilesToLoad.addAll(listPluginFilesToLoad(getBundledPluginsFolder()));
        pluginFilesToLoad.addAll(listPluginFilesToLoad(getFallbackPluginsFolder()));

        return pluginFilesToLoad;
    }

    /**
     * Migrates only when the new user folder is missing and the old one exists. A non-empty old
     * folder is moved. An empty one is deleted, and so is a non-directory, because list() returns
     * null for it.
     */
    private static void migrateOldUserPlugins() {
        File userPlugins = getUserPluginsFolder();
        File oldUserPlugins = getOldUserPluginsFolder();
        if (!userPlugins.exists() && oldUserPlugins.exists()) {

            String[] listOfOldUserPlugins = oldUserPlugins.list();

            if (listOfOldUserPlugins != null && listOfOldUserPlugins.length > 0) {
                movePlugins(oldUserPlugins, userPlugins, "copyOldPerUserPluginsToUserPlugins");
            } else {
                ActivityLog.info("deleting empty old user plugins folder: " + oldUserPlugins);
                FileUtilities.deleteDirectory(oldUserPlugins, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Runs only on Windows during a legacy upgrade. The flag is cleared before any file work, so
     * this happens at most once even if the move later fails. Note that the old all-user-specific
     * folder is moved into the user plugins folder, not into the new admin folder. Nothing happens
     * if the new admin folder already exists or both paths resolve to the same folder.
     */
    private static void migrateAdminPlugins() {
        if (!DataDirectoryLock.isLegacyUpgrade() || !SystemUtilities.isWindows()) {
            return;
        }
        DataDirectoryLock.setLegacyUpgrade(false);
        File oldAdminPlugins = getPluginsFolder(true);
        File newAdminPlugins = getPluginsFolder(false);
        File sharePlugins = getUserPluginsFolder();
        if (!oldAdminPlugins.exists() || newAdminPlugins.exists() || oldAdminPlugins.equals(newAdminPlugins)) {
            return;
        }
        movePlugins(oldAdminPlugins, sharePlugins, "copyOldAdminPluginsToUserPlugins");
    }

    /**
     * Tries a single rename first when the target is absent, creating the target's parent so the
     * rename has somewhere to go. If the target exists or the rename fails, it falls back to
     * copying entry by entry. The source is deleted only when copyPlugins reports success.
     */
    private static void movePlugins(File oldPlugins, File newPlugins, String operation) {

        if (oldPlugins.exists() && !newPlugins.exists()) {
            newPlugins.getParentFile().mkdirs();
            if (oldPlugins.renameTo(newPlugins)) {
                ActivityLog.info("Moved plugins from " + oldPlugins + " to " + newPlugins);
                return;//done
            }
        }
        if (copyPlugins(oldPlugins, newPlugins, operation)) {
            ActivityLog.info("copied plugins from " + oldPlugins + " to " + newPlugins);
            ActivityLog.info("Deleting old plugins: " + oldPlugins);
            FileUtilities.deleteDirectory(oldPlugins, ProgressListener.EMPTY);
        }
    }

    /**
     * Merges the source into the destination without overwriting: an entry already present in the
     * destination is kept and the source copy is ignored. The destination is created only when
     * there is something to copy. The first IOException stops the loop and returns false, so the
     * caller keeps the source; entries already copied stay in place. An unreadable source
     * (listFiles returns null) still returns true.
     */
    private static boolean copyPlugins(File source, File destination, String operation) {
        try {
            ActivityLog.info("do " + operation);
            File[] filesToCopy = source.listFiles();

            if (filesToCopy != null) {
                for (File fileOrDirectoryToCopy : filesToCopy) {
                    File destinationFile = new File(destination, fileOrDirectoryToCopy.getName());
                    if (!destinationFile.exists()) {
                        destination.mkdirs();
                        ActivityLog.info(operation + ": copy " + fileOrDirectoryToCopy + " to " + destinationFile);
                        if (fileOrDirectoryToCopy.isDirectory()) {
                            FileUtilities.copyDirectory(fileOrDirectoryToCopy, destinationFile, false, ProgressListener.EMPTY);
                        } else {
                            //this should silently skip existing files
                            FileUtilities.copyFile(fileOrDirectoryToCopy, destinationFile, FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
                        }
                    }
                }
            }
        } catch (IOException e) {
            ActivityLog.error("Failed to " + operation + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Names are compared after removing a trailing ".jar" of any case. For example, bundled
     * "Foo.jar" matches a fallback directory "Foo" or a fallback file "Foo.JAR", and that fallback
     * entry is deleted. Entries with other extensions must match the full name.
     */
    private static void removeDuplicatePlugins() {
        //Remove any plugins from the fallback location that also exist in the bundled location.
        Set<String> names = new HashSet<String>();
        File[] allAdmin = getBundledPluginsFolder().listFiles();
        if (allAdmin != null) {
            for (File fileInAdmin : allAdmin) {
                String name = fileInAdmin.getName();
                if (name.toLowerCase().endsWith(".jar")) {
                    name = name.substring(0, name.length() - 4);
                }
                names.add(name);
            }
        }
        File[] allEveryoneList = getFallbackPluginsFolder().listFiles();
        if (allEveryoneList != null) {
            for (File fileInEveryone : allEveryoneList) {
                String name = fileInEveryone.getName();
                if (name.toLowerCase().endsWith(".jar")) {
                    name = name.substring(0, name.length() - 4);
                }
                if (names.contains(name)) {
                    FileUtilities.deleteFileOrDirectory(fileInEveryone, false);
                }
            }
        }
    }

    /**
     * Completes pending plugin uninstallations and installations in the folder, then returns its plugin
     * subdirectories and .jar files
     *
     * @return the plugin subdirectories and .jar files in the folder
     */
    static List<File> listPluginFilesToLoad(final File folder) {
        // A marker named "will_delete_on_next_startup_file_called_" followed by a name asks for
        // that name to be deleted from this folder. list() returns null for a missing folder, in
        // which case this step is skipped.
        String[] uninstallers = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith("will_delete_on_next_startup_file_called_");
            }
        });
        if (uninstallers != null) {
            for (String uninstaller : uninstallers) {
                String nameToDelete = uninstaller.substring("will_delete_on_next_startup_file_called_".length());
                File fileToDelete = new File(folder, nameToDelete);
                ActivityLog.log("Completing plugin uninstallation after restarting. delete=" + fileToDelete);
                // If deletion fails, the dialog tells the user to delete the file by hand.
                // Processing continues with the next marker.
                if (!FileUtilities.deleteFileOrDirectory(fileToDelete, true)) {
                    Dialogs.showMessageDialog("<html>" +
                            "<b>Unable to complete uninstallation or upgrade of plugin " + fileToDelete.getName() + ".</b>" +
                            "<br><br>" +
                            "To remove the plugin, log in as an administrator or shut down " + Geneious.getName() + " " +
                            "and manually delete this file:" +
                            "<br><br>" +
                            fileToDelete.getAbsolutePath() +
                            "</html>");
                }
                // The marker is removed whatever the outcome, so a failed delete is not retried at
                // the next startup.
                new File(folder, uninstaller).delete();
            }
        }

        // Staged installs live in PluginInstaller's in-progress folder. A marker
        // "move_up_on_next_startup_" followed by a name asks for that name to be moved from the
        // staging folder up into this folder.
        File installationInProgressDir = PluginInstaller.getInstallationInProgressFile(folder);

        String[] installers = installationInProgressDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith("move_up_on_next_startup_");
            }
        });
        if (installers != null) {
            for (final String installer : installers) {
                String nameToInstall = installer.substring("move_up_on_next_startup_".length());
                File fileToInstall = new File(installationInProgressDir, nameToInstall);
                File installLocation = new File(folder, nameToInstall);
                ActivityLog.log("Completing plugin installation after restarting. rename=" + fileToInstall + " to " + installLocation);
                // A failed rename is reported on the Swing event thread through invokeLater rather
                // than being shown directly here.
                if (!FileUtilities.renameToWithRetry(fileToInstall, installLocation)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showMessageDialog("Failed to complete installation of " + nameToInstall + ". Could not rename " + fileToInstall + " to " + installLocation);
                        }
                    });
                }
            }
        }
        // Deletes the whole staging folder afterwards, including any staged entry whose rename
        // failed.
        FileUtilities.deleteFileOrDirectory(installationInProgressDir, false);

        // Add directories
        List<File> result = new ArrayList<File>();
        // Accepts directories only. It skips names ending in "CVS" or ".classes", paths ending in
        // a built-in class name, and directories with no entry accepted by NestedPluginFilter,
        // which is given this filter.
        File[] directories = folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String name = pathname.getName();
                if (!pathname.isDirectory()) {
                    return false;
                }
                if (name.endsWith("CVS")) {
                    return false;
                }
                if (name.endsWith(".classes")) {
                    return false;
                }

                for (String builtInPluginClass : getBuiltInPluginClassNames()) {
                    if (pathname.getAbsolutePath().endsWith(builtInPluginClass)) {
                        return false;
                    }
                }

                //Don't include empty directories
                File[] filesInDirectory = pathname.listFiles(new NestedPluginFilter(this));
                // A null listing (an I/O error) counts as empty, so that directory is not
                // returned.
                return filesInDirectory != null && filesInDirectory.length != 0;
            }
        });
        if (directories != null) {
            for (File dir : directories) {
                result.add(dir);
            }
        }

        // Accepts regular files whose path ends with ".jar". The check here is case-sensitive,
        // unlike the one in removeDuplicatePlugins. The built-in name check runs before the
        // directory check.
        File[] files = folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {

                for (String builtInPluginClass : getBuiltInPluginClassNames()) {
                    if (pathname.getAbsolutePath().endsWith(builtInPluginClass + ".jar")) {
                        return false;
                    }
                }

                if (pathname.isDirectory()) {
                    return false;
                }
                if (!pathname.getAbsolutePath().endsWith(".jar")) {
                    return false;
                }
                return true;
            }
        });

        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // The filter guarantees a ".jar" suffix, so removing four characters gives the
                // base name. A jar is dropped when a directory with that base name was already
                // accepted: with "Foo/" and "Foo.jar", only "Foo/" is returned.
                String nameWithoutExtension = name.substring(0, name.length() - 4);
                boolean doAdd = true;
                for (File directoryResult : result) {
                    if (directoryResult.getName().equals(nameWithoutExtension)) {
                        doAdd = false;
                        break;
                    }
                }
                if (doAdd) {
                    result.add(file);
                }
            }
        }
        // Logs only when something was found, and not during tests or in headless mode.
        if (result.size() > 0 && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            ActivityLog.info("Loading plugins from: " + folder + " - " + StringUtilities.join(", ", result));
        }
        return result;
    }

    /**
     * Describes why a plugin failed to load. It carries the plugin path, flags saying whether a
     * newer or older application version is needed, and details text. The cause-taking constructor
     * builds the details from the cause, and the plain constructor leaves the details null.
     */
    public static class FailedToLoadPluginException extends Exception {
        public final File pluginJarFileOrFolder;
        public final boolean requiresNewerVersionOfGeneious, requiresOlderVersionOfGeneious;
        public final String details;

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String errorMessage, String failureDetails,
                                           boolean requiresNewerVersionOfGeneious, boolean requiresOlderVersionOfGeneious) {
            super(errorMessage);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = requiresNewerVersionOfGeneious;
            this.requiresOlderVersionOfGeneious = requiresOlderVersionOfGeneious;
            this.details = failureDetails;
        }

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String errorMessage, Throwable th) {
            super(errorMessage, th);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = false;
            this.requiresOlderVersionOfGeneious = false;
            this.details = ErrorUtilities.getExceptionDescription(th);
        }

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String errorMessage) {
            super(errorMessage);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            requiresNewerVersionOfGeneious = false;
            requiresOlderVersionOfGeneious = false;
            details = null;
        }

        /**
         * True when either version flag is set. showLoadFailure uses it to choose the dialog title
         * and to add the reinstall hint.
         */
        public boolean requiresDifferentVersionOfGeneious() {
            return requiresNewerVersionOfGeneious || requiresOlderVersionOfGeneious;
        }
    }

    /**
     * Loads a plugin pointed to by the plugin jar file
     * <p/>
     *
     * @return the plugin
     */
    public static PluginInfo loadPlugin(File pluginJarFileOrFolder, boolean isHeadlessPrimaryClient) throws FailedToLoadPluginException {
        // The checks run in a fixed order: the wrapper XML short-cut, then class loading, the type
        // check, the maximum API, the minimum API, a non-null version, and the minimum plugin
        // version. Any failure comes out as a FailedToLoadPluginException.
        PluginInfo result = null;
        Throwable th = null;
        // A null name means the file disappeared between listing and loading.
        String pluginName = getPluginName(pluginJarFileOrFolder);
        if (pluginName == null) {
            throw new FailedToLoadPluginException(pluginJarFileOrFolder, "Started Loading plugin " + pluginJarFileOrFolder + " but it no longer exists.");
        }
        String pluginNameString = "Failed to load plugin " + pluginName + ": ";
        try {
            URL[] urlsToLoad;


            if (!pluginJarFileOrFolder.isDirectory()) {
                if (!TestGeneious.isRunningTest()) {
                    ActivityLog.debug("loading jar file");
                }
                // A jar file is the only class path entry.
                urlsToLoad = new URL[]{pluginJarFileOrFolder.toURL()};
            } else {//we are a folder
                // A folder containing pluginWrapper.xml is handled without a class loader. Only
                // the minimum API version is checked, the entry is never marked as a vendor
                // plugin, and the method returns early.
                if (new File(pluginJarFileOrFolder, "pluginWrapper.xml").exists()) {
                    File wrapperXMLFile = new File(pluginJarFileOrFolder, "pluginWrapper.xml");
                    WrapperPluginData pluginData = new WrapperPluginData(pluginJarFileOrFolder, wrapperXMLFile);

                    WrapperPlugin wrapperPlugin = WrapperPlugin.create(pluginData);
                    String minApiVersion = pluginData.getMinimumApiVersion();
                    if (!LoadPlugins.isMinimumApiVersionSupported(minApiVersion)) {
                        String errorMessage = "This plugin is written for a newer version of Geneious.\n" + "It will not work with this version.";
                        throw new FailedToLoadPluginException(pluginJarFileOrFolder, pluginNameString + errorMessage, "(plugin.getMinimumApiVersion()=" + minApiVersion + " and current Geneious API version ="
                                + Geneious.getApiVersion() + ") ", true, false);
                    }
                    result = new PluginInfo(wrapperPlugin, wrapperPlugin.getVersion(), wrapperPlugin.getName(), false);
                    if (isHeadlessPrimaryClient) {
                        result.runDescription = getRunDescription(wrapperPlugin);
                    }
                    return result;
                }

                // When a classes folder exists, a jar named exactly after the plugin is left off
                // the class path so the loose classes are used. For example, folder "a.b.Foo" with
                // classes/, a.b.Foo.jar and lib.jar gives the URLs classes/, the folder, then
                // lib.jar.
                File classesFolder = new File(pluginJarFileOrFolder, "classes");
                boolean usingClassesFolder = classesFolder.exists();
                File[] jarFiles = pluginJarFileOrFolder.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        if (!pathname.getName().endsWith(".jar")) {
                            return false;
                        }
                        if (pathname.getName().substring(0, pathname.getName().length() - 4).equals(pluginName) && usingClassesFolder) {
                            return false;
                        }
                        return true;
                    }
                });
                if (jarFiles == null) {
                    jarFiles = new File[0];
                }
                // The URL count is the jars plus the folder itself, plus one more when the classes
                // folder is used. The array is filled in that order: classes, folder, jars.
                int totalUrlCount = jarFiles.length + 1;
                if (usingClassesFolder) {
                    totalUrlCount++;
                }
                urlsToLoad = new URL[(totalUrlCount)];
                int current = 0;
                if (usingClassesFolder) {
                    urlsToLoad[current++] = classesFolder.toURL();
                }
                urlsToLoad[current++] = pluginJarFileOrFolder.toURL();
                if (!TestGeneious.isRunningTest()) {
                    ActivityLog.debug("adding " + pluginJarFileOrFolder + " to class path");
                }
                for (File jarFile : jarFiles) {
                    urlsToLoad[current++] = jarFile.toURL();
                }
            }//endif(we are a folder)

            IsolatedPluginClassLoader loader = new IsolatedPluginClassLoader(urlsToLoad, LoadPlugins.class.getClassLoader());

            // The plugin name is the file or folder name, so it must equal the plugin's fully
            // qualified class name. For example, "a.b.FooPlugin.jar" loads class "a.b.FooPlugin".
            Class<?> pluginClass = loader.loadClass(pluginName);
            // Runs the no-argument constructor. Any exception it throws is caught by the general
            // handler below.
            Object loadedPluginObject = pluginClass.newInstance();

            // Stored rather than thrown, so it goes through the same exit path as the caught
            // errors.
            if (!(loadedPluginObject instanceof GeneiousPlugin)) {
                th = new FailedToLoadPluginException(pluginJarFileOrFolder, pluginNameString + "Class should be " + GeneiousPlugin.class.getName() + ", got " + pluginClass.getName());
            } else {
                GeneiousPlugin plugin = (GeneiousPlugin) loadedPluginObject;
                // Only the major version is compared. A plugin whose maximum is 5 is rejected when
                // the current major version is 6, and it is flagged as needing an older version.
                int maxApi = plugin.getMaximumApiVersion();
                if (!LoadPlugins.isMaximumApiVersionSupported(maxApi)) {
                    String errorMessage = "The plugin is written for an older version of Geneious.\n" + "It will not work with this version.";
                    // This exception is caught by the general Exception handler below. The
                    // instanceof check after the handlers then rethrows it unchanged instead of
                    // wrapping it.
                    throw new FailedToLoadPluginException(pluginJarFileOrFolder, pluginNameString + errorMessage, "(plugin.getMaximumApiVersion()=" + maxApi + " and Geneious current API version ="
                            + Geneious.getApiVersion() + ") ", false, true);
                }
                // Must be in the "x.y" form. A malformed value makes isMinimumApiVersionSupported
                // throw IllegalArgumentException, which ends up wrapped with the plugin's failure
                // prefix.
                String minApi = plugin.getMinimumApiVersion();
                if (!LoadPlugins.isMinimumApiVersionSupported(minApi)) {
                    String errorMessage = "This plugin is written for a newer version of Geneious.\n" + "It will not work with this version.";
                    throw new FailedToLoadPluginException(pluginJarFileOrFolder, pluginNameString + errorMessage, "(plugin.getMinimumApiVersion()=" + minApi + " and current Geneious API version ="
                            + Geneious.getApiVersion() + ") ", true, false);
                }
                final String pluginVersion = plugin.getVersion();
                if (pluginVersion == null) {
                    String errorMessage = pluginNameString + "The plugin must return a version from getVersion()";
                    throw new FailedToLoadPluginException(pluginJarFileOrFolder, errorMessage);
                }
                // Looked up by the runtime class name of the instance.
                String minPluginVersion = pluginMinimumVersions.get(plugin.getClass().getName());
                if (minPluginVersion != null && VersionNumberUtilities.compare(pluginVersion, minPluginVersion) < 0) {
                    String errorMessage = "The plugin is written for an older version of Geneious.\n" + "It will not work with this version.";
                    throw new FailedToLoadPluginException(pluginJarFileOrFolder, pluginNameString + errorMessage, "(Plugin Version=" + pluginVersion + " Minimum Version=" + minPluginVersion + ")", false, true);
                }
                // Keeps the URLs rather than the loader. The loader created above is not stored,
                // and createClassLoader builds a new one when the plugin is used.
                result = new PluginInfo(urlsToLoad, pluginVersion, pluginName, pluginJarFileOrFolder, plugin instanceof NordedexGeneiousPlugin);
                if (isHeadlessPrimaryClient) {
                    result.runDescription = getRunDescription(plugin);
                }
            }
        } catch (IllegalAccessException e) {
            th = e;
        } catch (UnsupportedClassVersionError error) {
            th = new FailedToLoadPluginException(pluginJarFileOrFolder, "This plugin has probably been compiled against a later version of Java than Geneious is running with. " + "Contact the plugin author to correct this problem.", error);
        } catch (LinkageError e) {//something like java.lang.UnsatisfiedLinkError, java.lang.NoClassDefFoundError
            th = new FailedToLoadPluginException(pluginJarFileOrFolder, "This plugin is written for an older (or possibly newer) version of Geneious.\n" + "It will not work with this version.", e);
        } catch (ClassNotFoundException e) {
            th = e;
        } catch (MalformedURLException e) {
            th = e;
        } catch (InstantiationException e) {
            th = e;
        } catch (Exception e) {
            th = e;
        }

        // A caught FailedToLoadPluginException keeps its own message and flags. Any other
        // throwable is wrapped, and its message is appended to the "Failed to load plugin" prefix.
        if (th != null) {

            if (th instanceof FailedToLoadPluginException) {
                throw (FailedToLoadPluginException) th;
            }

            throw new FailedToLoadPluginException(pluginJarFileOrFolder, pluginNameString + th.getMessage(), th);
        }

        if (result == null) {
            throw new RuntimeException("somehow result was null. I don't think this should ever happen for " + pluginJarFileOrFolder);
        }
        return result;

    }//end loadPlugin()


    /**
     * Returns the first description that matches, checking in this order: assemblers, alignment
     * operations, document operations, annotation generators, graphs, viewers, viewer extensions,
     * document actions, exporters, importers, then the help text. Only the first assembler,
     * exporter and importer are looked at. Returns null when nothing applies.
     */
    static String getRunDescription(GeneiousPlugin plugin) {
        Assembler[] assemblers = plugin.getAssemblers();
        if (assemblers != null && assemblers.length > 0 && assemblers[0] != null) {
            // Assemblers without reference sequence support are described as De Novo; all others
            // as Map to Reference.
            if (assemblers[0].getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence) {
                return "This plugin can be run using the standard 'De Novo Assemble' operation.";
            } else {
                return "This plugin can be run using the standard 'Map to Reference' operation.";
            }
        }
        String categoryStr;
        AlignmentOperation[] alignmentOperations = plugin.getAlignmentOperations();
        if (alignmentOperations != null && alignmentOperations.length > 0) {
            categoryStr = getCategoryRunDescription(GeneiousActionOptions.Category.Alignment);
            if (categoryStr != null) {
                return categoryStr;
            }
        }
        // For each operation, its category is tried before its menu or toolbar placement. The
        // first operation that yields a description wins.
        DocumentOperation[] documentOperations = plugin.getDocumentOperations();
        if (documentOperations != null) {
            for (DocumentOperation documentOperation : documentOperations) {
                if (documentOperation != null) {
                    GeneiousActionOptions actionOptions = documentOperation.getActionOptions();
                    if (actionOptions != null) {
                        GeneiousActionOptions.Category category = actionOptions.getCategory();
                        categoryStr = getCategoryRunDescription(category);
                        if (categoryStr != null) {
                            return categoryStr;
                        }
                    }
                    // The placement check also runs when the options are null;
                    // getActionRunDescription returns null in that case.
                    categoryStr = getActionRunDescription(actionOptions);
                    if (categoryStr != null) {
                        return categoryStr;
                    }
                }
            }
        }
        SequenceAnnotationGenerator[] sequenceAnnotationGenerators = plugin.getSequenceAnnotationGenerators();
        if (sequenceAnnotationGenerators != null) {
            for (SequenceAnnotationGenerator sequenceAnnotationGenerator : sequenceAnnotationGenerators) {
                if (sequenceAnnotationGenerator != null) {
                    GeneiousActionOptions actionOptions = sequenceAnnotationGenerator.getActionOptions();
                    categoryStr = getActionRunDescription(actionOptions);
                    if (categoryStr != null) {
                        return categoryStr;
                    }
                }
            }
        }

        SequenceGraphFactory[] sequenceGraphFactories = plugin.getSequenceGraphFactories();
        if (sequenceGraphFactories != null && sequenceGraphFactories.length > 0) {
            return "This plugin appears as a graph in the sequence/alignment/contig viewer.";
        }

        DocumentViewerFactory[] documentViewerFactories = plugin.getDocumentViewerFactories();
        if (documentViewerFactories != null && documentViewerFactories.length > 0) {
            return "This plugin appears as a new type of viewer when relevant document types are selected.";
        }

        SequenceViewerExtension.Factory[] sequenceViewerExtensionFactories = plugin.getSequenceViewerExtensionFactories();
        if (sequenceViewerExtensionFactories != null && sequenceViewerExtensionFactories.length > 0) {
            return "This plugin provides additional functionality in the sequence viewer.";
        }

        TreeViewerExtension.Factory[] treeViewerExtensionFactories = plugin.getTreeViewerExtensionFactories();
        if (treeViewerExtensionFactories != null && treeViewerExtensionFactories.length > 0) {
            return "This plugin provides additional functionality in the tree viewer.";
        }

        DocumentAction[] documentActions = plugin.getDocumentActions();
        if (documentActions != null) {
            for (DocumentAction documentAction : documentActions) {
                if (documentAction != null) {
                    GeneiousActionOptions actionOptions = documentAction.getActionOptions();
                    categoryStr = getActionRunDescription(actionOptions);
                    if (categoryStr != null) {
                        return categoryStr;
                    }
                }
            }
        }

        DocumentFileExporter[] documentFileExporters = plugin.getDocumentFileExporters();
        if (documentFileExporters != null && documentFileExporters.length > 0 && documentFileExporters[0] != null) {
            return "This plugin provides the ability to export files to the '" + documentFileExporters[0].getFileTypeDescription()+ "' format using 'Export' from the 'File' menu.";
        }

        DocumentFileImporter[] documentFileImporters = plugin.getDocumentFileImporters();
        if (documentFileImporters != null && documentFileImporters.length > 0 && documentFileImporters[0] != null) {
            return "This plugin provides the ability to import files of type '" + documentFileImporters[0].getFileTypeDescription()+ "' using 'Import' from the 'File' menu.";
        }

        if (plugin.getHelp() != null && plugin.getHelp().length() > 0) {
            return plugin.getHelp();
        }

        return null;
    }

    /**
     * Uses the registered operation's display name when there is one, otherwise the enum
     * constant's name. Genome-vs-genome alignment has a fixed name. A trailing "..." is removed,
     * so "Align Whole Genomes..." becomes "Align Whole Genomes". None and null give null.
     */
    private static String getCategoryRunDescription(GeneiousActionOptions.Category category) {
        if (category != null && category != GeneiousActionOptions.Category.None) {
            DocumentOperation documentOperation = PluginUtilities.getCategoryOperation(category);
            String operationName = category.name();
            if (documentOperation != null) {
                operationName = documentOperation.getActionOptions().getName();
            } else if (category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                operationName = "Align Whole Genomes...";
            }
            if (operationName.endsWith("...")) {
                operationName = operationName.substring(0, operationName.length() - 3);
            }
            return "This plugin can be run using the standard '" + operationName + "' operation.";
        }
        return null;
    }

    /**
     * Main menu placement takes priority over the toolbar. The menu is named by its enum constant,
     * except AnnotateAndPredict, which is shown as "Annotate & Predict".
     */
    private static String getActionRunDescription(GeneiousActionOptions actionOptions) {
        if (actionOptions != null) {
            GeneiousActionOptions.MainMenu mainMenuLocation = actionOptions.getMainMenuLocation();
            if (mainMenuLocation != null && mainMenuLocation != GeneiousActionOptions.MainMenu.NotPresent) {
                String menuName = mainMenuLocation.name();
                if (mainMenuLocation == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                    menuName = "Annotate & Predict";
                }
                return "This plugin can be run using '" + actionOptions.getName() + "' under the '" + menuName + "' menu.";
            } else if (actionOptions.isInMainToolbar()) {
                return "This plugin can be run using '" + actionOptions.getName() + "' in the tool bar.";
            }
        }

        return null;
    }

    /**
     * Returns the CRC checksum of the contents of a file.
     */
    public static long computeCrc32(File f) {
        // Reads the file one byte at a time through a buffered stream, exactly f.length() bytes,
        // updating the checksum as it goes. On IOException it prints the stack trace and returns
        // 0.
        try {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(f));
            CRC32 c = new CRC32();
            int cin = 0;
            long length = f.length();
            // Compute CRC32 of file
            for (int i = 0; i < length; i++) {
                cin = inputStream.read();
                c.update(cin);
            }
            inputStream.close();
            return c.getValue();
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Shows an error dialog for a plugin load failure
     */
    public static void showLoadFailure(final FailedToLoadPluginException failure, final boolean offerToUninstall) {
        // Builds and shows the dialog on the Swing thread through invokeNowOrLater, so it can be
        // called from any thread. The dialog is non-modal, and the details pane with the plugin
        // name and details text is hidden behind Show Details.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                String message = failure.getMessage();
                if (failure.requiresDifferentVersionOfGeneious()) {
                    message += " " + "Try uninstalling the plugin and then installing the latest version from the Tools -> Plugins window.";
                }
                String details = failure.details;
                if (details == null) {
                    details = "No further information available";
                }
                String expandedText = "Plugin: " + failure.pluginJarFileOrFolder.getName() + "\n\n" + details;

                UninstallPluginAction uninstall = new UninstallPluginAction(failure.pluginJarFileOrFolder, "Uninstall Plugin");
                final Dialogs.DialogAction[] actions = new Dialogs.DialogAction[]{
                        Dialogs.OK,
                        uninstall
                };
                String title = failure.requiresDifferentVersionOfGeneious() ? "Incompatible Plugin" : "Invalid Plugin";
                ActivityLog.log(title + ": " + message);
                // The Uninstall action is offered only when offerToUninstall is true; otherwise
                // only OK is shown.
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(offerToUninstall ? actions : Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);

                JComponent answer = Dialogs.createTextComponentForDialog(message, true, options);
                JComponent detailsComponent = Dialogs.createTextComponentForDialog(expandedText, true, options);
                options.setModal(false);
                options.setMoreOptionsButtonText("Show Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, answer, detailsComponent);

            }
        });
    }

    /**
     * Requires exactly two dot-separated integers; anything else throws IllegalArgumentException,
     * and null fails on split. For example, with current API 6.1: "5.9" and "6.0" are supported,
     * "6.2" is not, and "6.1.0" throws.
     */
    public static boolean isMinimumApiVersionSupported(String minimumApiVersion) {
        String[] majorMinor = minimumApiVersion.split("\\.");
        if (majorMinor.length != 2) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        }
        int min_major;
        int min_minor;
        try {
            min_major = Integer.parseInt(majorMinor[0]);
            min_minor = Integer.parseInt(majorMinor[1]);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        }
        return Geneious.getMajorApiVersion() > min_major ||
                (Geneious.getMajorApiVersion() == min_major && Geneious.getMinorApiVersion() >= min_minor);
    }

    /**
     * The plugin's maximum is a whole major version. It passes when the current major is not
     * greater, so the minor version is ignored.
     */
    public static boolean isMaximumApiVersionSupported(int apiVersion) {
        return Geneious.getMajorApiVersion() <= apiVersion;
    }

    /**
     * Returns null for a missing file. For any non-directory it removes the last four characters,
     * assuming a ".jar" suffix.
     */
    private static String getPluginName(File f) {
        if (!f.exists()) {
            return null;
        }
        String name = f.getName();
        if (!f.isDirectory()) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * The result of loadPlugin. URL-based entries hold their class path URLs and source file,
     * while wrapper entries hold the WrapperPlugin. runDescription is filled only for a headless
     * primary client.
     */
    public static class PluginInfo {
        //either urls or wrapperPlugin must be non-null
        WrapperPlugin wrapperPlugin;
        File pluginFile;
        URL[] urls;

        //both must be non-null
        String version;
        String name;

        boolean nordedexPlugin;

        String runDescription;

        public PluginInfo(URL[] urls, String version, String name, File pluginFile, boolean isNordedex) {
            this.urls = urls;
            this.version = version;
            this.name = name;
            this.pluginFile = pluginFile;
            this.nordedexPlugin = isNordedex;
        }

        public PluginInfo(WrapperPlugin wrapperPlugin, String version, String name, boolean isNordedex) {
            this.wrapperPlugin = wrapperPlugin;
            this.version = version;
            this.name = name;
            this.nordedexPlugin = isNordedex;
        }

        /**
         * Builds a new isolated loader from the stored URLs on every call, parented to this
         * class's loader.
         */
        public ClassLoader createClassLoader() {
            return new IsolatedPluginClassLoader(urls, LoadPlugins.class.getClassLoader());
        }

        /**
         * Prefers the plugin file, then the wrapper's plugin folder, and returns null when neither
         * is set.
         */
        public String getLocation() {
            return pluginFile != null ? pluginFile.toString() : wrapperPlugin != null ? wrapperPlugin.getPluginData().getPluginFolder().toString() : null;
        }
    }

    /**
     * Loads the class with the provided name from the given class loader, then
     * instantiates the class.
     * IMPORTANT - This method MUST only be called on plugins for those names that
     * we can be certain is safe to instantiate.
     *
     * @param classLoader - the class loader
     * @param pluginName  - the name of the plugin to load
     * @return the instantiated plugin
     */
    public static GeneiousPlugin instantiatePlugin(ClassLoader classLoader, String pluginName) {
        // Meant for names that already loaded successfully. A missing class, an access or
        // instantiation error, or a non-plugin class becomes an IllegalArgumentException.
        // Exceptions thrown by the constructor itself are not caught here and reach the caller
        // unwrapped.
        Class pluginClass;
        Object result = null;
        Exception th = null;

        try {
            pluginClass = classLoader.loadClass(pluginName);
            long start = ActivityLog.startTiming();
            result = pluginClass.newInstance();
            // Logs the instantiation through logIfSlow, using a threshold of 50.
            ActivityLog.logIfSlow(start, 50, "newInstance(" + pluginName + ")");
            if (!(result instanceof GeneiousPlugin)) {
                th = new Exception("Class should be " + GeneiousPlugin.class.getName());
            }
        } catch (IllegalAccessException e) {
            th = e;
        } catch (ClassNotFoundException e) {
            th = e;
        } catch (InstantiationException e) {
            th = e;
        }

        if (th != null) {
            throw new IllegalArgumentException("Should not happen. This function must only called on names that returns success from addPluginToClassLoader()", th);
        }

        return (GeneiousPlugin) result;
    }

}
