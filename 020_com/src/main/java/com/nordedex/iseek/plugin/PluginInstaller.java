/*
 * Installs a plugin archive into the plugin directory in two stages. First the file is copied or
 * unpacked into an "installationInProgress" subfolder. Then any loaded plugin with the same class
 * name is unloaded, the old copy is deleted, the new copy is moved up one level and loaded. The
 * file's extension picks the copy strategy: a plain jar, a jar in its own folder, a zip, or a
 * gplugin, which is either a zip or a jar. When a step of the swap cannot be done now, marker
 * files named after the target are left beside it and the caller is told a restart is needed.
 * Uninstalling unloads the plugin and deletes its files, or marks them for deletion on the next
 * startup.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Installs plugin files into the plugin directory.
 */
public class PluginInstaller {
    /**
     * Not instantiable; all entry points are static.
     */
    private PluginInstaller() {}

    static final Logger logger = Logger.getLogger(PluginInstaller.class.getName());

    /**
     * Returns true only when the directory exists, is a directory, reports itself writable, and a
     * real one-character test file can be written into it; a flag check alone is not taken as
     * enough.
     */
    private static boolean isWritableDirectory(File directory) {
        if (!directory.exists()) {
            return false;
        }
        if (!directory.isDirectory()) {
            return false;
        }
        if (!directory.canWrite()) {
            return false;
        }

        // A fixed name is reused on each probe, so the write overwrites any test file left by an
        // earlier run.
        final File testFile = new File(directory, "testFileForWritingTo");

        try {
            FileUtilities.writeTextToFile(
                    testFile,
                    "x"
            );
            // The result of the delete is ignored; the write having succeeded is what makes the
            // directory count as writable.
            testFile.delete();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prefers the primary directory if the write probe succeeds, otherwise returns the fallback.
     * The fallback gets only flag checks and no probe, and throws RuntimeException if it is not a
     * writable directory, so the caller gets a directory or an exception.
     */
    static File getPluginDirectory() {
        final File primary = AppDirectories.getPrimaryDirectory();
        final File fallback = AppDirectories.getFallbackDirectory();
        logger.fine(primary.getAbsolutePath());
        logger.fine(fallback.getAbsolutePath());

        //try and make the directories (just in case)
        try {
            // A failure to create the primary directory is only printed, because the fallback can
            // still be used.
            primary.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Unlike the primary, a failure here is rethrown, since the fallback is the last
            // choice.
            fallback.mkdirs();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (isWritableDirectory(primary)) {
            return primary;
        }

        if (!fallback.isDirectory()) {
            throw new RuntimeException(fallback.getAbsolutePath()+" is not a directory");
        }

        if (!fallback.canWrite()) {
            throw new RuntimeException(fallback.getAbsolutePath()+" is not writeable");
        }


        return fallback;
    }


    /**
     * Takes a local plugin file (a zip, jar or gplugin file) and installs it. The file will not be deleted.
     * It will first validate that the file is a plugin, copy the plugin into the plugin directory
     * and load the plugin if possible.
     *
     * @param pluginFile The file (gplugin file, zip file or jar file) that is to be added
     * @param component  The Component to become the parent of any dialogs. May be null to indicate application wide dialogs
     */
    public static void installPluginWithDialog(final File pluginFile, final JComponent component) {

        // All work, including dialogs, is done in this Runnable on the event dispatch thread; the
        // install itself goes to DelayDialog.executeTask with a busy message.
        Runnable run = new Runnable() {
            public void run() {
                logger.fine(pluginFile.getName());

                // Dialog parent: the given component, or the main frame's root pane when null.
                JComponent requestFocusComp = component;
                if (requestFocusComp == null) {
                    requestFocusComp = GuiUtilities.getMainFrame().getRootPane();
                }

                File directory = getPluginDirectory();
                if (directory == null) {
                    return;
                }

                // The task hands its result back through this holder, and it is read as soon as
                // executeTask returns.
                final AtomicReference<InstallResult> result = new AtomicReference<InstallResult>();
                DelayDialog.executeTask(requestFocusComp, new Runnable() {
                    public void run() {
                        result.set(installPluginArchive(directory, pluginFile));
                    }
                }, "Installing Plugin...", true);

                InstallResult res = result.get();
                // A failure that has details gets an expandable "Show details" dialog; one with
                // only a message gets a plain error box.
                if (!res.success) {
                    if (res.details != null) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Error Installing Plugin");
                        options.setMoreOptionsButtonText("Show details", "Hide details");
                        Dialogs.showMoreOptionsDialog(options, res.message, res.details);
                    } else {
                        Dialogs.showMessageDialog(res.message, "Error Installing Plugin", requestFocusComp, Dialogs.DialogIcon.ERROR);
                    }
                } else {
                    // Success text: the restart note is added when the swap was deferred to the
                    // next startup.
                    String message = "The plugin was installed successfully.";
                    if (res.requiresRestart) {
                        message += " " + ApplicationInfo.getApplicationName() + " needs to be restarted to complete the installation.";
                    }
                    // A non-null message on a successful result is a non-fatal problem, such as
                    // failing to set executable flags, and it replaces the whole success text,
                    // restart note included.
                    if (res.message != null) {
                        message = "The plugin was installed, but the following problem needs correcting:\n\n" + res.message;
                    }
                    // Readme text found in a zip is shown as HTML in a scrolling notes dialog
                    // instead of the plain message box.
                    if (res.notes == null) {
                        Dialogs.showMessageDialog(message, "Success", requestFocusComp, Dialogs.DialogIcon.INFORMATION);
                    } else {
                        showPluginNotes(res, message, requestFocusComp);
                    }
                }
            }
        };

        // Runs at once when already on the event dispatch thread, otherwise queues the Runnable
        // there, so this method may return before installation starts.
        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
    }


    /**
     * Shows installResult.notes as read-only HTML in a 400x300 scroll pane with no horizontal
     * scrollbar; the caret is set to 0 so the view opens at the top.
     */
    public static void showPluginNotes(InstallResult installResult, String message, JComponent parent) {
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setText(installResult.notes);
        textPane.setCaretPosition(0);
        textPane.scrollRectToVisible(new Rectangle(0, 0));
        textPane.setEditable(false);

        JScrollPane jScrollPane = new JScrollPane(textPane,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );
        jScrollPane.setPreferredSize(new Dimension(400, 300));
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setOpaque(false);
        mainPanel.add(jScrollPane, BorderLayout.CENTER);

        if (message.length() > 0) {
            message += "<br><br>";
        }
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Plugin Notes", parent, Dialogs.DialogIcon.NO_ICON), mainPanel);
    }

    /**
     * @param pluginFolder The directory that contains the plugins
     * @return The file that will be used to indicate that there is an installation in progress
     */
    public static File getInstallationInProgressFile(File pluginFolder) {
        // Creates nothing; installPluginArchive calls mkdirs on the returned path, and copied
        // plugins sit one level below the plugin folder until moved up.
        return new File(pluginFolder, "installationInProgress");
    }

    /**
     * Install the given plugin file into the appropriate plugins directory. If for some reason we could not replace the old files
     * it will mark the file for deletion next startup.
     *
     * @param pluginFile the file to install
     * @return the result of the installation
     */
    public static InstallResult installPluginFile(final File pluginFile) {
        // Uses getPluginDirectory, so it can throw RuntimeException when no writable directory is
        // found.
        return installPluginArchive(getPluginDirectory(), pluginFile);
    }

    /**
     * Must not run on the event dispatch thread, because it can block: it waits for the plugin
     * manager and copies files. IOException and InvalidGpluginException become failed results
     * instead of being thrown.
     */
    public static InstallResult installPluginArchive(File pluginDirectory, File pluginFile) {
        EdtUtilities.assertNotEventDispatchThread();

        // Polls every 100 ms until PluginManager has started, with no timeout, because the swap
        // below unloads and installs through it.
        while (!PluginManager.isStarted()) {
            ThreadUtilities.sleep(100);
        }

        try {
            String fileName = pluginFile.getName().toLowerCase();
            File installationInProgressFile = getInstallationInProgressFile(pluginDirectory);
            installationInProgressFile.mkdirs();

            InstallResult installResult;
            // The extension check is case-insensitive because fileName was lowercased; ".JAR" is
            // accepted.
            if (!(fileName.endsWith(".jar") || fileName.endsWith(".zip") || fileName.endsWith(".gplugin"))) {
                installResult = new InstallResult("This file does not appear to be a " + ApplicationInfo.getApplicationName() + " plugin file\n" +
                        "Files accepted are " + ".gplugin" + ", .jar and .zip", null);
            } else if (fileName.endsWith(".jar")) {
                // A jar whose parent folder name contains its short name is treated as a folder
                // plugin, and the whole folder is copied.
                if (isJarInOwnFolder(pluginFile)) {
                    installResult = copyFolderPlugin(installationInProgressFile, pluginFile);
                } else {
                    installResult = copyJarPlugin(installationInProgressFile, pluginFile);
                }
            } else if (fileName.endsWith(".zip")) {
                installResult = extractZipPlugin(installationInProgressFile, pluginFile);
            } else if (validateGplugin(pluginFile)) {
                installResult = extractZipPlugin(installationInProgressFile, pluginFile);
            } else {
                installResult = copyJarPlugin(installationInProgressFile, pluginFile);
            }


            // Staging failures return before anything in the live plugin directory is touched.
            if (!installResult.success) {
                return installResult;
            }

            try {
                File tempPluginLocation = installResult.installedFile;
                // Reads the staged copy to learn its class name, which identifies the
                // already-loaded plugin to replace.
                AppDirectories.PluginSource pluginSource = AppDirectories.loadPluginSource(tempPluginLocation);
                // Goes up twice from the staged file, past "installationInProgress", so
                // "pluginDir/installationInProgress/Foo.jar" maps to "pluginDir/Foo.jar".
                File finalPluginLocation = new File(tempPluginLocation.getParentFile().getParentFile(), tempPluginLocation.getName());
                // Swap order matters: unload before deleting the old files, and delete before
                // renaming, so the rename has a free target. The new plugin is loaded only after
                // it sits in its final place.
                if (PluginManager.unloadPlugin(pluginSource.className)) {
                    if (FileUtilities.deleteFileOrDirectory(finalPluginLocation, true)) {
                        if (FileUtilities.renameToWithRetry(tempPluginLocation, finalPluginLocation)) {
                            // installedFile is updated to the final location, so the caller sees
                            // where the plugin ended up.
                            installResult.installedFile = finalPluginLocation;
                            AppDirectories.PluginSource newSource;
                            try {
                                newSource = AppDirectories.loadPluginSource(finalPluginLocation);
                            } catch (AppDirectories.FailedToLoadPluginException e) {
                                throw new RuntimeException(e);
                            }
                            PluginManager.installPlugin(newSource);
                        } else {
                            DebugLog.log("Could not rename temp plugin directory: " + tempPluginLocation + " to " + finalPluginLocation);
                            // The old files are already gone, so only the staged copy is marked to
                            // be moved up next startup.
                            markForReplacement(tempPluginLocation);
                            installResult.requiresRestart = true;
                            return installResult;
                        }
                    } else {
                        DebugLog.log("Could not delete old plugin directory: " + finalPluginLocation);
                        // Deletion failed (possibly files still open), so both the delete of the
                        // old copy and the move-up of the new one are left to the next startup.
                        markForDeleteOnNextStartup(finalPluginLocation);
                        markForReplacement(tempPluginLocation);
                        installResult.requiresRestart = true;
                        return installResult;
                    }
                } else {
                    DebugLog.log("Could not unload old plugin: " + pluginSource.className);
                    // The old plugin could not be unloaded, so nothing is changed now and the
                    // whole swap is deferred to the next startup.
                    markForDeleteOnNextStartup(finalPluginLocation);
                    markForReplacement(tempPluginLocation);
                    installResult.requiresRestart = true;
                    return installResult;
                }
            } catch (AppDirectories.FailedToLoadPluginException e) {
                e.printStackTrace();
                String message = e.getMessage();
                String details = e.details;
                // The staged copy is removed on a load failure. A note about a failed delete is
                // added only when the exception gave no details of its own, so its details are
                // never overwritten.
                if (!FileUtilities.deleteFileOrDirectory(installResult.installedFile, true) && details == null) {
                    details = "\n\nAlso failed to delete the temporary file created: " + installResult.installedFile;
                }
                return new InstallResult(message, details);
            }

            return installResult;
        } catch (IOException e) {
            // A null exception message becomes "Unknown Error"; the stack trace text goes into
            // details for the expandable dialog.
            return new InstallResult(e.getMessage() == null ? "Unknown Error" : e.getMessage(), ErrorReporter.getStackTraceText(e));
        } catch (InvalidGpluginException e) {
            return new InstallResult("Plugin file is invalid", e.getMessage());
        }
    }

    /**
     * Leaves a move-up marker beside the staged copy and registers the staged file with
     * PluginManager.addPluginFile.
     */
    private static void markForReplacement(File tempPluginLocation) {
        markForMoveUpOnNextStartup(tempPluginLocation);
        PluginManager.addPluginFile(tempPluginLocation);
    }

    /**
     * Thrown by validateGplugin when a gplugin's layout matches neither accepted form; the message
     * is shown to the user as details.
     */
    public static class InvalidGpluginException extends Exception {
        public InvalidGpluginException(String s) {
            super(s);
        }
    }

    /**
     * @return false if the gplugin file has a plugin.properties file in its root,
     * true if it holds the plugin in a folder with a jar file
     */
    static boolean validateGplugin(File gpluginFile) throws IOException, InvalidGpluginException {
        // Scans every entry. An entry in no folder named plugin.properties ends the scan and makes
        // the result false. Any other entry in no folder makes the file invalid, unless
        // plugin.properties turns up later. A jar one folder deep, e.g. "MyPlugin/MyPlugin.jar",
        // makes the result true.
        ZipFile zipFile = new ZipFile(gpluginFile);
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        boolean foundPluginDotProperties = false;
        boolean foundJarInRootFolder = false;
        boolean foundFilesInRootFolder = false;
        try {
            while (entries.hasMoreElements()) {
                final ZipEntry zipEntry = entries.nextElement();
                final String name = zipEntry.getName();
                if (name.contains("/") || zipEntry.isDirectory()) {
                    if (!zipEntry.isDirectory()) {
                        // Strips the first path segment: "MyPlugin/lib/x.jar" gives "lib/x.jar",
                        // which still contains "/" and so does not count as a jar in the top
                        // folder.
                        String relativeName = name.substring(name.indexOf("/") + 1);
                        if (!relativeName.contains("/") && relativeName.endsWith(".jar")) {
                            foundJarInRootFolder = true;
                        }
                    }
                } else {
                    if (name.equals("plugin.properties")) {
                        foundPluginDotProperties = true;
                        break;
                    }
                    foundFilesInRootFolder = true;
                }
            }
        } finally {
            // A failure to close is ignored so it cannot hide the scan result or an exception from
            // the loop.
            try {
                zipFile.close();
            } catch (IOException e) {
                // suppress
            }
        }


        // Checks run in order, so plugin.properties at the root wins even if stray root files or
        // folder jars are also present.
        if (foundPluginDotProperties) {
            return false;
        }
        if (foundFilesInRootFolder) {
            throw new InvalidGpluginException("This gplugin file is invalid: It contains files in the root but doesn't contain a plugin.properties file.\n" +
                    "Please contact the author");
        }
        if (!foundJarInRootFolder) {
            throw new InvalidGpluginException("This gplugin file is invalid: It doesn't contain a plugin.properties file or a jar file.\n" +
                    "Please contact the author");
        }

        return true;
    }


    static boolean isJarInOwnFolder(File jarFile) {
        // Expects the name to have an extension; "com.foo.MyPlugin.jar" becomes "com.foo.MyPlugin"
        // and then "MyPlugin".
        String fileName = jarFile.getName();
        int i = fileName.lastIndexOf('.');
        fileName = fileName.substring(0, i);
        if (fileName.contains(".")) { //lets just use a part of the package as a name
            fileName = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        }

        // A substring match, so a parent folder "MyPluginV2" also matches "MyPlugin".
        return jarFile.getParentFile().getName().contains(fileName);
    }

    /**
     * The copy is named from the plugin-name property in plugin.properties plus ".jar", or keeps
     * the original name. A ".gplugin" file without plugin.properties is rejected with
     * IllegalStateException.
     */
    static InstallResult copyJarPlugin(File directoryToCopyTo, File jarFileToCopy) throws IOException {
        ZipFile zipFile = new ZipFile(jarFileToCopy);
        String newName = jarFileToCopy.getName();
        try {
            ZipEntry properties = zipFile.getEntry("plugin.properties");
            if (properties != null) {
                InputStream inputStream = zipFile.getInputStream(properties);
                Properties props = new Properties();
                props.load(inputStream);
                String pluginName = props.getProperty("plugin-name");
                if (pluginName != null) {
                    newName = pluginName + ".jar";
                }
            } else if (jarFileToCopy.getName().endsWith(".gplugin")) {
                throw new IllegalStateException("This plugin is not valid because it does not " +
                        "contain a plugin.properties file.\n\nPlease contact the author.");
            }
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                // suppress
            }
        }

        // The plugin-name value comes from the archive, so it is checked to stay inside the
        // staging directory before copying.
        File copiedFile = resolveInsideDirectory(directoryToCopyTo, newName);
        // An existing file of the same name in staging is overwritten, so a half-finished earlier
        // install does not block this one.
        FileUtilities.copyFile(jarFileToCopy, copiedFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
        return new InstallResult(copiedFile, null, null);
    }

    /**
     * Copies the jar's whole parent folder into the staging directory under the same folder name,
     * then tries to set executable flags; any flag error becomes the result's non-fatal message.
     */
    static InstallResult copyFolderPlugin(File directoryToCopyTo, File pluginJar) throws IOException {
        assert (pluginJar.getParentFile().isDirectory()) : "folder plugin not in folder ?!";

        File copyFolderTo = new File(directoryToCopyTo + File.separator + pluginJar.getParentFile().getName());
        if (!copyFolderTo.exists()) {
            copyFolderTo.mkdirs();
        }
        FileUtilities.copyDirectory(pluginJar.getParentFile(), copyFolderTo, true, ProgressListener.EMPTY);

        String result = setExecutableFlagsForDirectory(copyFolderTo);
        return new InstallResult(copyFolderTo, null, result);
    }

    /**
     * Rejects names that canonicalise outside the directory, e.g. "../x.jar", with IOException.
     * The separator-ended prefix stops a sibling such as "pluginsX" from passing as inside
     * "plugins".
     */
    private static File resolveInsideDirectory(File directory, String name) throws IOException {
        File target = new File(directory, name);
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Plugin archive entry is outside of the target directory: " + name);
        }
        return target;
    }

    /**
     * Returns null on success, or a user-facing message built from the IOException or
     * InterruptedException message.
     */
    private static String setExecutableFlagsForDirectory(File directory) {
        assert (directory.isDirectory()) : "directory is not a directory!";
        String message = null;
        try {
            FileUtilities.setExecutableFlags(directory);
        } catch (IOException e) {
            e.printStackTrace();
            message = e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        if (message != null) {
            return "Could not set file permissions on files " + "in directory " + directory.getName() + ": " + message;
        }
        return null;
    }

    /**
     * Stops at the first file that fails and returns its message; later files are not attempted,
     * and null means all succeeded.
     */
    private static String setExecutableFlagsForFiles(List<File> destinationFiles) {
        for (File f : destinationFiles) {
            String message = null;
            try {
                FileUtilities.setExecutableFlags(f);
            } catch (IOException e) {
                e.printStackTrace();
                message = e.getMessage();
            } catch (InterruptedException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            if (message != null) {
                return "Could not set file permissions on file " + f.getName() + ": " + message;
            }
        }
        return null;
    }

    /**
     * Failure results have success false and a message with optional details. Success results
     * carry installedFile, optional readme notes and an optional non-fatal message. installedFile
     * and requiresRestart stay mutable so installPluginArchive can update them after staging.
     */
    public static class InstallResult {
        public final String message;
        public final String details;
        public final boolean success;
        public File installedFile;
        public final String notes;
        public boolean requiresRestart;

        public InstallResult(String error, String details) {
            this.details = details;
            this.message = error;
            success = false;
            installedFile = null;
            notes = null;
        }

        /**
         * Here the message is a warning, not an error; success stays true.
         */
        public InstallResult(File installedFile, String readme, String message) {
            this.notes = readme;
            success = true;
            this.installedFile = installedFile;
            this.message = message;
            this.details = null;
        }
    }

    /**
     * Extracts the zip file into the given directory and sets executable flags on the extracted files.
     *
     * @param directoryToCopyTo the directory to extract the zip file into
     * @param zipFileToExtract  the zip file to extract
     * @throws java.io.IOException  if some unzipping exception occured
     */
    static InstallResult extractZipPlugin(File directoryToCopyTo, File zipFileToExtract) throws IOException {
        // Each entry is written under the target directory after a path check. A jar at the root
        // is preferred as the result, then the first folder, e.g. entry "MyPlugin/" gives
        // "MyPlugin"; with neither, a failure result is returned.
        ZipFile zipFile = new ZipFile(zipFileToExtract);
        List<File> destinationFiles = new ArrayList<File>();

        String readme = null;
        File installedName = null;
        File jarFile = null;
        for (Enumeration<? extends ZipEntry> es = zipFile.entries(); es.hasMoreElements(); ) {
            ZipEntry file = es.nextElement();
            // Any entry whose name contains readme.txt or readme.html is read as notes; if several
            // match, the last one wins. Windows line endings are turned into "\n".
            if (file.getName().toLowerCase().contains("readme.txt") || file.getName().toLowerCase().contains("readme.html")) {
                readme = StringUtilities.getTextFromInputStream(zipFile.getInputStream(file), true).replace("\r\n", "\n");
            }
            // Only entries at the root count; with several root jars the last one is used.
            if (!file.getName().contains("/") && file.getName().toLowerCase().endsWith(".jar")) { //push out jar file if possible
                jarFile = resolveInsideDirectory(directoryToCopyTo, file.getName());
            }
            if (file.isDirectory()) {
                // if its a directory, create it
                File dir = resolveInsideDirectory(directoryToCopyTo, file.getName());
                // installedName is taken only from directory entries, so an archive without
                // explicit folder entries and without a root jar ends in the failure result.
                if (installedName == null) {
                    String name = file.getName();
                    int index = name.indexOf('/');
                    if (index > 0) {
                        name = name.substring(0, index);
                    }

                    installedName = resolveInsideDirectory(directoryToCopyTo, name);
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                continue;
            }

            InputStream is = null;
            OutputStream stream = null;
            File outputFile = null;
            try {
                outputFile = resolveInsideDirectory(directoryToCopyTo, file.getName());
                // Parent folders are created here too, because the archive need not list them
                // before their files.
                outputFile.getParentFile().mkdirs(); //make sure that the parent directory is created
                is = zipFile.getInputStream(file);
                stream = new FileOutputStream(outputFile, false);
                byte[] buf = new byte[1024];
                int len;

                // Copies in 1024-byte chunks until end of stream; the output file is truncated
                // first, since the stream is opened without append.
                while ((len = is.read(buf)) != -1) {
                    stream.write(buf, 0, len);
                }
                stream.flush();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    // suppress
                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    // suppress
                }
            }

            destinationFiles.add(outputFile);
        }

        //set exec flags on the files we have installed
        final String message = setExecutableFlagsForFiles(destinationFiles);

        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException e) {
            // suppress
        }

        if (jarFile != null) {
            return new InstallResult(jarFile, readme, message);
        } else if (installedName != null) {
            return new InstallResult(installedName, readme, message);
        } else {
            return new InstallResult("A plugin must contain either a folder of the plugin name, or a jar file", null);
        }
    }




    /**
     * Convenience method. It will automatically remove the licenses for the plugin and remove the old files on next startup if necessary.
     * See {@link #deletePluginFiles(java.io.File)} for more information
     *
     * @param pluginInfo the pluginInfo to delete
     * @return true if the plugin files could not be removed now and are marked for deletion on next startup
     */
    public static boolean uninstallPlugin(PluginInfo pluginInfo) {
        // Licenses are released before unloading. If unloading fails, the files are only marked,
        // and true reports the deferred removal.
        LicenseManager.releasePluginLicenses(pluginInfo.getPlugin());
        if(PluginManager.unloadPlugin(pluginInfo.getClassName())) {
             return deletePluginFiles(pluginInfo.getPluginFile());
        } else {
            markForDeleteOnNextStartup(pluginInfo.getPluginFile());
            return true;
        }
    }

    /**
     *
     * @param pluginFileToDelete The file associated with the plugin. See {@link com.nordedex.iseek.plugin.PluginInfo#getPluginFile()}
     * @return true if the file could not be deleted now and is marked for deletion on next startup, false if it was deleted
     */
    public static boolean deletePluginFiles(File pluginFileToDelete) {
        // On success, also removes any pending move-up marker for this file, so an old deferred
        // move does not run on next startup.
        if (!FileUtilities.deleteFileOrDirectory(pluginFileToDelete, true)) {
            markForDeleteOnNextStartup(pluginFileToDelete);
            return true;
        }


        new File(pluginFileToDelete.getParentFile(), "move_up_on_next_startup_" + pluginFileToDelete.getName()).delete();
        return false;
    }

    private static void markForDeleteOnNextStartup(File fileToBeDeleted) {
        // Creates an empty marker, e.g. "will_delete_on_next_startup_file_called_Foo.jar", beside
        // the file; if the marker cannot be created, the error is only printed.
        File fileToDelete = new File(fileToBeDeleted.getParent(), "will_delete_on_next_startup_file_called_" + fileToBeDeleted.getName());
        try {
            fileToDelete.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void markForMoveUpOnNextStartup(File fileToBeMovedUp) {
        // Same marker scheme with the prefix "move_up_on_next_startup_"; deletePluginFiles removes
        // this marker.
        File fileToMoveUpOnNextStartup = new File(fileToBeMovedUp.getParent(), "move_up_on_next_startup_" + fileToBeMovedUp.getName());
        try {
            fileToMoveUpOnNextStartup.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
