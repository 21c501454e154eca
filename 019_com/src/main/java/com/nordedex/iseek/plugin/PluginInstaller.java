/*
 * Installs plugin archives (.jar, .zip or .gplugin) by first copying or unpacking them into an
 * installationInProgress folder inside the plugin directory. The staged plugin is loaded from
 * there to learn its name. Then any old plugin of that name is unloaded, the old files at the
 * final path are deleted, the staged file is renamed one level up, and it is loaded and registered
 * with PluginManager. If a step of that swap fails, marker files written beside the plugin ask for
 * deletion or a move up on the next startup, and the result is flagged as needing a restart.
 * installPluginWithDialog wraps this for the GUI. The uninstall helpers use the same marker-file
 * names.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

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

public class PluginInstaller {
    /**
     * Only static members; the private constructor stops instances being made.
     */
    private PluginInstaller() {
    }


    final static Logger logger = Logger.getLogger(PluginInstaller.class.getName());

    /**
     * Returns true only if the directory exists, is a directory, reports itself writable, and a
     * probe file named testFileForWritingTo can actually be written into it. The probe is deleted
     * afterwards. A failed write prints the stack trace and counts as not writable.
     */
    private static boolean isDirectoryWritable(File directory) {
        if (!directory.exists())
            return false;
        if (!directory.isDirectory())
            return false;
        if (!directory.canWrite())
            return false;
        File testFile = new File(directory, "testFileForWritingTo");
        try {
            FileUtilities.writeTextToFile(testFile, "x");
            testFile.delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prefers the all-users plugins folder when a real write to it succeeds, and otherwise uses
     * the user folder. It throws RuntimeException if the user folder is not a directory or cannot
     * be written, so callers get a usable directory or an exception.
     */
    static File getPluginInstallDirectory() {
        File allUsers = PluginLoader.getAllUsersPluginsDirectory();
        File userSpecific = PluginLoader.getUserPluginsDirectory();
        logger.fine(allUsers.getAbsolutePath());
        logger.fine(userSpecific.getAbsolutePath());

        // A failure creating the all-users folder is only printed, because the user folder remains
        // as a fallback. The user folder is the last option, so a failure creating it is rethrown.
        try { allUsers.mkdirs(); } catch (Exception e) { e.printStackTrace(); }
        try { userSpecific.mkdirs(); } catch (Exception e) { throw new RuntimeException(e); }


        if (isDirectoryWritable(allUsers)) {
            return allUsers;
        } else if (userSpecific.isDirectory()) {
            if (userSpecific.canWrite())
                return userSpecific;
            else{
                throw new RuntimeException(userSpecific.getAbsolutePath() + " is not writeable");
            }
        } else {
            throw new RuntimeException(userSpecific.getAbsolutePath() + " is not a directory");
        }
    }


    /**
     * The whole task runs on the Swing event thread: it runs at once if already there, and is
     * queued with invokeLater otherwise. doInstallPlugin asserts it is not on the dispatch thread,
     * so it is handed to DelayDialog.executeTask rather than called inline. Its result comes back
     * through the AtomicReference.
     */
    public static void installPluginWithDialog(final File pluginFile, final JComponent component) {
        Runnable task = new Runnable() {
            public void run() {
                logger.fine(pluginFile.getName());
                // With no parent component given, dialogs are anchored to the main frame's root
                // pane.
                JComponent dialogParent = component;
                if (dialogParent == null)
                    dialogParent = GuiUtilities.getMainFrame().getRootPane();


                final File installDirectory = getPluginInstallDirectory();

                if (installDirectory == null) {
                    return;
                }

                final AtomicReference<InstallResult> ret = new AtomicReference<InstallResult>();
                DelayDialog.executeTask(dialogParent, new Runnable() {
                    public void run() {
                        ret.set(doInstallPlugin(installDirectory, pluginFile));
                    }
                }, "Installing Plugin...", true);

                InstallResult installResult = ret.get();

                // A failure with details gets an expandable dialog; one without details gets a
                // plain error box. A success with a non-null message is a warning case, for
                // example a file-permission problem, and is shown as a problem to correct. A
                // readme switches the success dialog to the plugin notes view.
                if (!installResult.succeeded) {
                    if (installResult.details != null) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Error Installing Plugin");
                        options.setMoreOptionsButtonText("Show details", "Hide details");
                        Dialogs.showMoreOptionsDialog(options, installResult.message, installResult.details);
                    } else {
                        Dialogs.showMessageDialog(installResult.message, "Error Installing Plugin", dialogParent, Dialogs.DialogIcon.ERROR);
                    }
                } else {
                    String message = "The plugin was installed successfully.";
                    if (installResult.requiresRestart)
                        message += " " + Program.name() + " needs to be restarted to complete the installation.";
                    if (installResult.message == null) {
                        if (installResult.readme == null)
                            Dialogs.showMessageDialog(message, "Success", dialogParent, Dialogs.DialogIcon.INFORMATION);
                        else {
                            showPluginNotes(installResult, message, dialogParent);
                        }
                    } else {
                        message = "The plugin was installed, but the following problem needs correcting:\n\n" +
                                installResult.message;
                        if (installResult.readme == null)
                            Dialogs.showMessageDialog(message, "Success", dialogParent, Dialogs.DialogIcon.INFORMATION);
                        else {
                            showPluginNotes(installResult, message, dialogParent);
                        }
                    }
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Shows the readme as HTML in a read-only 400 by 300 pane that scrolls only vertically, inside
     * an OK-only "Plugin Notes" dialog.
     */
    public static void showPluginNotes(InstallResult installResult, String message, JComponent dialogParent) {
        JTextPane text;
        text = new JTextPane();
        text.setContentType("text/html");
        text.setText(installResult.readme);

        // Caret and visible rectangle are reset to the origin so the pane opens at the start of
        // the notes.
        text.setCaretPosition(0);

        text.scrollRectToVisible(new Rectangle(0, 0));

        text.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(text,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(400, 300));
        JPanel panelNotes = new JPanel(new BorderLayout(5, 5));
        panelNotes.setOpaque(false);
        panelNotes.add(scrollPane, BorderLayout.CENTER);
        if (message.length() > 0)
            message += "<br><br>";
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Plugin Notes", dialogParent, Dialogs.DialogIcon.NO_ICON),
                panelNotes);
    }

    /**
     * Staging folder inside the plugin directory where new plugin files land before being moved up
     * one level.
     */
    public static File getInstallationInProgressFile(File pluginDir) {
        return new File(pluginDir, "installationInProgress");
    }


    /**
     * Resolves the install directory, which may throw RuntimeException, and installs without any
     * dialog. Like doInstallPlugin, it must be called off the event dispatch thread.
     */
    public static InstallResult installPlugin(final File pluginFile) {
        return doInstallPlugin(getPluginInstallDirectory(), pluginFile);
    }

    /**
     * Polls every 100 ms with no timeout until PluginManager reports it has started, so this can
     * block indefinitely. Failures come back as an unsuccessful InstallResult rather than as
     * exceptions, except runtime exceptions such as a failed reload after the rename.
     */
    public static InstallResult doInstallPlugin(File pluginDir, File pluginFile) {
        Utils.assertIsNotDispatchThread();

        while (!PluginManager.isStarted()) {
            //refuse to install plugins until the plugin manager has started
            ThreadUtilities.sleep(100);
        }

        try {
            // The installer is chosen by the lower-cased extension, so "Foo.JAR" is handled as a
            // jar. Any other extension yields a failed result, though the staging folder has
            // already been created by then.
            String pluginFileNameLowerCase = pluginFile.getName().toLowerCase();

            File temporaryDirectory = getInstallationInProgressFile(pluginDir);
            temporaryDirectory.mkdirs();

            InstallResult result;

            if (!pluginFileNameLowerCase.endsWith(".jar") &&
                    !pluginFileNameLowerCase.endsWith(".zip") &&
                    !pluginFileNameLowerCase.endsWith(".gplugin")) {

                result = new InstallResult(
                        "This file does not appear to be a " + Program.name() + " plugin file\n" +
                        "Files accepted are " + ".gplugin" + ", .jar and .zip", null);
            } else {
                // A jar inside a folder whose name contains the jar's base name is installed by
                // copying the whole folder. Any other jar is copied alone.
                if (pluginFileNameLowerCase.endsWith(".jar")) {
                    if (isInFolderNamedAfterJar(pluginFile))
                        result = installFolderPlugin(temporaryDirectory, pluginFile);
                    else
                        result = installJarPlugin(temporaryDirectory, pluginFile);
                } else if (pluginFileNameLowerCase.endsWith(".zip")) {
                    result = installZipPlugin(temporaryDirectory, pluginFile);
                } else { //must be a .gplugin file once the above checks have failed
                    // A .gplugin is a zip archive. One with plugin.properties at its root is
                    // installed like a jar; one holding a subfolder with a jar is unpacked like a
                    // zip. A malformed layout throws InvalidGpluginException, which is caught
                    // below.
                    if (isGpluginWithSubfolders(pluginFile)) {
                        result = installZipPlugin(temporaryDirectory, pluginFile);
                    } else {
                        result = installJarPlugin(temporaryDirectory, pluginFile);
                    }
                }
            }

            // A failed result is returned as is, and anything already staged is left in the
            // staging folder.
            if (!result.succeeded)
                return result;
            try {
                File newTemporaryPlugin = result.pluginFile;

                // Loading from the staging path reveals the plugin name used to unload any older
                // copy. If loading fails, control goes to the catch below, which deletes the
                // staged files.
                PluginLoader.LoadedPlugin tempPlugin = PluginLoader.loadPlugin(newTemporaryPlugin);

                // the plugin was unpacked into the in-progress folder; its final place is one level up
                File newPluginFile = new File(newTemporaryPlugin.getParentFile().getParentFile(), newTemporaryPlugin.getName());

                // The order matters: unload the old plugin by name, delete its files at the final
                // path, rename the staged file into place, then load and register it. For example,
                // a staged file at pluginDir/installationInProgress/Foo.jar ends up as
                // pluginDir/Foo.jar.
                if (PluginManager.uninstallPlugin(tempPlugin.pluginName)) {
                    if (FileUtilities.deleteFileOrDirectory(newPluginFile, true)) {
                        if(FileUtilities.renameToWithRetry(newTemporaryPlugin, newPluginFile)){
                            result.pluginFile = newPluginFile;
                            PluginLoader.LoadedPlugin loadedPlugin;
                            try {
                                // The plugin is loaded again because the earlier load used the
                                // staging path. A failure here is wrapped in RuntimeException, so
                                // it is not handled by the catch below.
                                loadedPlugin = PluginLoader.loadPlugin(newPluginFile);
                            } catch (PluginLoader.FailedToLoadPluginException e) {
                                throw new RuntimeException(e);
                            }
                            PluginManager.installPlugin(loadedPlugin);
                        }else{
                            Logs.info("Could not rename temp plugin directory: " + newTemporaryPlugin + " to " + newPluginFile);
                            discardTempPlugin(newTemporaryPlugin);
                            result.requiresRestart = true;
                        }
                    } else {
                        // If the old files cannot be deleted now, they are marked for deletion at
                        // startup, and the new copy waits in staging to be moved up.
                        Logs.info("Could not delete old plugin directory: " + newPluginFile);
                        markDeleteOnNextStartup(newPluginFile);
                        discardTempPlugin(newTemporaryPlugin);
                        result.requiresRestart = true;
                    }
                } else {
                    // If the old plugin cannot be unloaded, it keeps its files until restart, with
                    // the same fallback as a failed delete.
                    Logs.info("Could not unload old plugin: " + tempPlugin.pluginName);
                    markDeleteOnNextStartup(newPluginFile);
                    discardTempPlugin(newTemporaryPlugin);
                    result.requiresRestart = true;
                }
            } catch (PluginLoader.FailedToLoadPluginException ex) {
                ex.printStackTrace();
                String exceptionMessage = ex.getMessage();
                String details = ex.details;
                boolean success = FileUtilities.deleteFileOrDirectory(result.pluginFile, true);
                if (!success && (details == null)) {
                    details = "";
                    details += "\n\n" +
                            "Also failed to delete the temporary file created: " + result.pluginFile;
                }
                return new InstallResult(exceptionMessage, details);
            }
            return result;
        } catch (IOException e) {
            return new InstallResult(e.getMessage() == null ? "Unknown Error" : e.getMessage(), ErrorUtilities.getExceptionDescription(e));
        }catch (InvalidGpluginException e) {
            return new InstallResult("Plugin file is invalid", e.getMessage());
        }
    }

    /**
     * Leaves the staged plugin where it is, writes a move-up marker beside it inside the staging
     * folder, and registers it with PluginManager as pending.
     */
    private static void discardTempPlugin(File temporaryPlugin) {
        markMoveUpOnNextStartup(temporaryPlugin);
        PluginManager.addPendingPlugin(temporaryPlugin);
    }

    /**
     * Raised when a .gplugin archive matches neither accepted layout.
     */
    public static class InvalidGpluginException extends Exception {
        public InvalidGpluginException(String s) {
            super(s);
        }
    }

    /**
     * Returns false as soon as plugin.properties is found at the root, so other root files seen
     * earlier are ignored. Files exactly one folder deep ending in .jar count as a subfolder jar:
     * "Foo/Foo.jar" strips to "Foo.jar" and counts, while "Foo/lib/a.jar" strips to "lib/a.jar"
     * and does not. Other root files, or no such jar, make the archive invalid.
     */
    static boolean isGpluginWithSubfolders(File pluginFile) throws IOException, InvalidGpluginException {
        ZipFile zipFile = new ZipFile(pluginFile);
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        boolean subfolderWithJar = false;
        boolean fileInRoot = false;
        while (zipEntries.hasMoreElements()) {
            ZipEntry zipEntry = zipEntries.nextElement();
            String zipEntryName = zipEntry.getName();
            if (!zipEntryName.contains("/") && !zipEntry.isDirectory()) {
                if (zipEntryName.equals("plugin.properties")) {
                    return false;
                } else {
                    fileInRoot = true;
                }
            } else {
                if (!zipEntry.isDirectory()) {
                    zipEntryName = zipEntryName.substring(zipEntryName.indexOf("/") + 1);
                    if (!zipEntryName.contains("/") && zipEntryName.endsWith(".jar")) {
                        subfolderWithJar = true;
                    }
                }
            }
        }
        if (fileInRoot) {
            throw new InvalidGpluginException("This gplugin file is invalid: It contains files in the root but doesn't " +
                    "contain a plugin.properties file.\n" +
                    "Please contact the author");
        }
        if (!subfolderWithJar) {
            throw new InvalidGpluginException("This gplugin file is invalid: It doesn't contain a plugin.properties file or a " +
                    "jar file.\nPlease contact the author");
        }
        return true;
    }

    /**
     * Strips the extension, keeps only the part after the last remaining dot, then checks whether
     * the parent folder name contains it. For example, "com.example.Foo.jar" becomes
     * "com.example.Foo" and then "Foo", which matches the parent "FooPlugin". The file name must
     * contain a dot and the file must have a parent.
     */
    static boolean isInFolderNamedAfterJar(File pluginFile) {
        String name = pluginFile.getName();
        String nameWithoutExtension = name.substring(0, name.lastIndexOf('.'));
        if (nameWithoutExtension.contains("."))
            nameWithoutExtension = nameWithoutExtension.substring(nameWithoutExtension.lastIndexOf('.') + 1, nameWithoutExtension.length());
        return pluginFile.getParentFile().getName().contains(nameWithoutExtension);
    }

    /**
     * Copies the archive into staging, overwriting any existing file. The target name is the
     * plugin-name property plus ".jar", or else the original file name; for example,
     * plugin-name=Foo in "foo-1.gplugin" is staged as Foo.jar. A .gplugin without
     * plugin.properties throws IllegalStateException, which doInstallPlugin does not catch.
     */
    static InstallResult installJarPlugin(File pluginInstallDir, File pluginFile) throws IOException {
        ZipFile jarFile = new ZipFile(pluginFile);
        String name = pluginFile.getName();
        ZipEntry propertiesEntry = jarFile.getEntry("plugin.properties");
        if (propertiesEntry != null) {
            //the plugin may declare its own name
            InputStream propertiesStream = jarFile.getInputStream(propertiesEntry);
            Properties properties = new Properties();
            properties.load(propertiesStream);
            String possibleName = properties.getProperty("plugin-name");
            if (possibleName != null) {
                name = possibleName + ".jar";
            }
        } else {
            if (pluginFile.getName().endsWith(".gplugin")) {
                throw new IllegalStateException("This plugin is not valid because it does not contain a plugin.properties file.\n\nPlease contact the author.");
            }
        }

        File newFileName = fileInsideDirectory(pluginInstallDir, name);

        FileUtilities.copyFile(pluginFile, newFileName, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);

        return new InstallResult(newFileName, null, null);
    }

    /**
     * Both paths are made canonical, which folds ".." and symbolic links. The file is accepted
     * only if it equals the directory or lies beneath it. For example, the name "../x.jar"
     * resolves outside the directory and raises IOException.
     */
    private static File fileInsideDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(directoryPath) && !filePath.startsWith(directoryPath + File.separator)) {
            throw new IOException("Plugin file entry is outside of the installation directory: " + name);
        }
        return file;
    }

    /**
     * Copies the jar's whole parent folder into staging under the same folder name; for example,
     * /downloads/FooPlugin/Foo.jar is staged as installationInProgress/FooPlugin. A failure
     * setting permissions becomes the result's warning message rather than a failure.
     */
    static InstallResult installFolderPlugin(File pluginInstallDir, File pluginFile) throws IOException {
        assert pluginFile.getParentFile().isDirectory() : "folder plugin not in folder ?!";

        File newDirectory = new File(pluginInstallDir + File.separator + pluginFile.getParentFile().getName());

        if (!newDirectory.exists())
            newDirectory.mkdirs();

        FileUtilities.copyDirectory(pluginFile.getParentFile(), newDirectory, true, ProgressListener.EMPTY);

        String permissionsMessage = setPermissionsRecursive(newDirectory);
        return new InstallResult(newDirectory, null, permissionsMessage);
    }

    /**
     * Works depth first, handling subfolders before the folder's own files. The first non-null
     * message from a subfolder is returned at once, so the remaining entries are left unprocessed.
     * Returns null if every file succeeds.
     */
    private static String setPermissionsRecursive(File directory) {
        assert directory.isDirectory() : "directory is not a directory!";

        List<File> files = new ArrayList<File>();
        for (File child : directory.listFiles()) {
            if (child.isDirectory()) {
                String message = setPermissionsRecursive(child);
                if (message != null)
                    return message;
            } else {
                files.add(child);
            }
        }

        return setExecutableFlags(files);
    }

    /**
     * Stops at the first file whose flags cannot be set and returns a message naming it. Returns
     * null when every file succeeds or the list is empty.
     */
    private static String setExecutableFlags(List<File> files) {
        for (File file : files) {
            String message = null;
            try {
                FileUtilities.setExecutableFlags(file);
            } catch (IOException e1) {
                e1.printStackTrace();
                message = e1.getMessage();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                message = e1.getMessage();
            }
            if (message != null) {
                return "Could not set file permissions on file " + file.getName() + ": " + message;
            }
        }
        return null;
    }

    /**
     * The two-argument constructor builds a failure with no file. The three-argument constructor
     * builds a success whose message, if present, is a warning. pluginFile and requiresRestart are
     * left mutable so doInstallPlugin can update them after the swap.
     */
    static class InstallResult {
        @SuppressWarnings({"NullableProblems"}) public final String message;
        @SuppressWarnings({"NullableProblems"}) public final String details;
        public final boolean succeeded;
        public File pluginFile;
        public boolean requiresRestart;
        public final String readme;

        public InstallResult(String message, String details) {
            this.details = details;
            this.message = message;
            this.succeeded = false;
            this.pluginFile = null;
            this.readme = null;
        }

        public InstallResult(File pluginFile, String readme, String message) {
            this.readme = readme;
            this.succeeded = true;
            this.pluginFile = pluginFile;
            this.message = message;
            this.details = null;
        }
    }

    /**
     * Extracts every entry into staging, with each path checked by fileInsideDirectory. When more
     * than one entry name contains readme.txt or readme.html, the last one read wins, with CRLF
     * turned into LF. A root-level jar, the last one seen, is preferred as the plugin over the
     * top-level folder of the first directory entry. That folder is found only from directory
     * entries.
     */
    static InstallResult installZipPlugin(File pluginInstallDir, File pluginFile) throws IOException {
        ZipFile zipFile = new ZipFile(pluginFile);

        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

        File file = null;

        String readme;

        List<File> newFiles = new ArrayList<File>();

        readme = null;

        File pluginFileOrFolder = null;
        File simplePluginJar = null;

        while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();

            if (entry.getName().toLowerCase().contains("readme.txt") || entry.getName().toLowerCase().contains("readme.html")){
                readme = StringUtilities.getTextFromInputStream(zipFile.getInputStream(entry), false).replace("\r\n", "\n");
            }

            if(!entry.getName().contains("/") && entry.getName().toLowerCase().endsWith(".jar")){
                simplePluginJar = fileInsideDirectory(pluginInstallDir, entry.getName());
            }

            if (entry.isDirectory()) {
                file = fileInsideDirectory(pluginInstallDir, entry.getName());
                if (pluginFileOrFolder == null) {
                    String pluginFolderName = entry.getName();

                    // The first path segment names the plugin folder, so both "Foo/" and
                    // "Foo/bar/" give "Foo".
                    int slashIndex = pluginFolderName.indexOf('/');

                    if (slashIndex > 0) {
                        pluginFolderName = pluginFolderName.substring(0, slashIndex);
                    }

                    pluginFileOrFolder = fileInsideDirectory(pluginInstallDir, pluginFolderName);
                }

                if (!file.exists())
                    file.mkdirs();
            } else {
                InputStream is = null;
                OutputStream os = null;
                FileOutputStream fileOutputStream = null;
                try {
                    file = fileInsideDirectory(pluginInstallDir, entry.getName());
                    // Parent folders are created for each file entry, so files whose directories
                    // have no entry of their own still extract.
                    file.getParentFile().mkdirs();
                    is = zipFile.getInputStream(entry);
                    // The output stream is opened with append set to false, so existing files are
                    // truncated. The copy uses a 1 KB buffer, and errors from closing the streams
                    // are ignored in the finally block.
                    fileOutputStream = new FileOutputStream(file, false);
                    os = fileOutputStream;
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        //do nothing
                    }

                    try {
                        if (os != null)
                            os.close();
                    } catch (IOException e) {
                        //do nothing
                    }
                }

                newFiles.add(file);
            }
        }

        // Only extracted files get executable flags, not directories. A failure here becomes the
        // result's warning message.
        String permissionsErrorMessage = setExecutableFlags(newFiles);

        if(simplePluginJar != null){
            return new InstallResult(simplePluginJar, readme, permissionsErrorMessage);
        }else if(pluginFileOrFolder != null){
            return new InstallResult(pluginFileOrFolder, readme, permissionsErrorMessage);
        }else{
            return new InstallResult("A plugin must contain either a folder of the plugin name, or a jar file", null);
        }
    }

    /**
     * Returns true when removal is deferred to the next startup, because the plugin could not be
     * unloaded or its files could not be deleted. Returns false when the files were deleted now.
     */
    public static boolean uninstallPlugin(InstalledPlugin plugin) {
        if (PluginManager.uninstallPlugin(plugin.getPluginName())) {
            return deletePluginFiles(plugin.getPluginFile());
        } else {
            markDeleteOnNextStartup(plugin.getPluginFile());
            return true;
        }
    }

    /**
     * Returns true when deletion failed and a delete marker was written, and false when the files
     * are gone.
     */
    public static boolean deletePluginFiles(File pluginFile) {
        if (!FileUtilities.deleteFileOrDirectory(pluginFile, true)) {
            markDeleteOnNextStartup(pluginFile);
            return true;
        }
        // After a successful delete, any move-up marker left for the same name by an earlier
        // deferred install is removed.
        new File(pluginFile.getParentFile(), "move_up_on_next_startup_" + pluginFile.getName()).delete();

        return false;
    }

    /**
     * The marker sits beside the file; for example, dir/Foo.jar gets
     * dir/will_delete_on_next_startup_file_called_Foo.jar. An existing marker is left as is, and a
     * creation failure is only printed.
     */
    private static void markDeleteOnNextStartup(File pluginFile) {
        File file = new File(pluginFile.getParent(), "will_delete_on_next_startup_file_called_" + pluginFile.getName());
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * For a staged plugin, this marker is written inside the installationInProgress folder next to
     * it.
     */
    private static void markMoveUpOnNextStartup(File pluginFile) {
        File file = new File(pluginFile.getParent(), "move_up_on_next_startup_" + pluginFile.getName());
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
