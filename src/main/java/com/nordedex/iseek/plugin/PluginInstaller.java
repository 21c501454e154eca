/*
 * Installs plugin archives (.jar, .zip and .gplugin, including a .gplugin that bundles other
 * .gplugin files) into a plugins folder: the admin folder if it passes a write test, otherwise the
 * user folder. Each install is first copied or unpacked into an installationInProgress subfolder
 * of that folder and loaded from there. Any running plugin of the same name is then unloaded, the
 * old copy is deleted, and the new one is renamed into place and loaded again. If the unload, the
 * delete or the rename fails, marker files named with the delete and move-up prefixes are left
 * beside the folders and the result asks for a restart. installPluginWithDialog wraps the
 * synchronized installPluginWithTrustCheck with a trust prompt and result dialogs, and
 * uninstalling uses the same delete markers.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * This class takes care of installing plugin files.
 */
public class PluginInstaller {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private PluginInstaller() {
    }

    final static Logger log = Logger.getLogger(PluginInstaller.class.getName());

    /**
     * Matches a plugin file name that begins with the fixed prefix in the pattern, optionally
     * preceded by the package-style prefix. isTrustedSource uses it, and a match skips both the
     * trust prompt and the success dialog.
     */
    private static final Pattern cloudPluginPattern = Pattern.compile("^(com.nordedex.plugins.geneiouscloud.)?GeneiousCloud.*");
    /**
     * Held as a list so that isTrustedSource can loop over any number of patterns; at present it
     * holds the single pattern above.
     */
    private static final List<Pattern> cloudPluginPatterns = Collections.singletonList(cloudPluginPattern);

    /**
     * The extension that 'plugin' files use.
     */
    public static final String GPLUGIN_EXTENSION = ".gplugin";
    /**
     * A gplugin with this entry at the root of the archive is installed as a jar rather than
     * unpacked as a zip (see isValidZipPlugin).
     */
    private static final String PLUGIN_PROPERTIES_FILE_NAME = "plugin.properties";

    /**
     * Prefix of marker files for files to delete on next startup.
     */
    public static final String DELETE_ON_STARTUP_PREFIX = "will_delete_on_next_startup_file_called_";

    /**
     * Prefix of marker files for plugins to move up into the plugins directory on next startup.
     */
    public static final String MOVE_UP_ON_STARTUP_PREFIX = "move_up_on_next_startup_";

    /**
     * @return True if directory is an existing directory that is writeable. Supply only directory as method assumes
     *         that it is ok to create a tiny temporary file in the directory to make it test writeability.
     */
    private static boolean isDirectoryWritable(File directory) {
        // The cheap existence and permission checks run first. canWrite alone is not relied on, so
        // the method writes a one-character probe file and deletes it again. Any IOException while
        // writing means the directory is reported as not writable.
        if (!directory.exists()) {
            return false;
        }
        if (!directory.isDirectory()) {
            return false;
        }
        if (!directory.canWrite()) {
            return false;
        }
        File f = new File(directory, "testFileForWritingTo");
        try {
            FileUtilities.writeTextToFile(f, "x");
            f.delete();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prefers the admin plugins folder when it exists and passes the write probe; otherwise it
     * falls back to the user folder. It returns one of the two folders or throws a
     * RuntimeException, so it never returns null.
     */
    static File getInstallDirectory() {
        File adminDir = LoadPlugins.getAdminPluginsFolder();
        File userDir = LoadPlugins.getUserPluginsFolder();
        log.fine(adminDir.getAbsolutePath());
        log.fine(userDir.getAbsolutePath());
        try {
            // A failure to create the admin folder is only printed, because the user folder
            // remains as a fallback.
            adminDir.mkdirs();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The user folder is the last resort, so a failure to create it is rethrown.
            userDir.mkdirs();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (isDirectoryWritable(adminDir)) {
            return adminDir;
        }
        // Only reached when the admin folder is unusable. A user folder that is missing or
        // read-only aborts with a RuntimeException instead of returning a folder that cannot be
        // used.
        if (!userDir.isDirectory()) {
            throw new RuntimeException(userDir.getAbsolutePath() + " is not a directory");
        }
        if (!userDir.canWrite()) {
            throw new RuntimeException(userDir.getAbsolutePath() + " is not writeable");
        }
        return userDir;
    }

    /**
     * Non-interactive install with no trust prompt. A failure and a deferred install are both
     * raised as IOException, so a normal return means the plugin is loaded now. In the restart
     * case the staged files and markers have already been written.
     */
    public static void installPlugin(File pluginFile) throws IOException {
        InstallResult result = installPluginWithTrustCheck(getInstallDirectory(), pluginFile, false);
        if (!result.success)
            throw new IOException("Failed to install " + pluginFile + ": " + result.errorDetails);
        if (result.restartRequired)
            throw new IOException("restart required to install " + pluginFile);
    }

    /**
     * @param pluginFile  plugin to install
     * @param dialogOwner owner of the dialog. May be null, in which case the mainframe is used
     */
    public static void installPluginWithDialog(final File pluginFile, final JComponent dialogOwner) {
        // The whole flow runs on the event dispatch thread (see the check at the end of the
        // method) because it shows dialogs. installPluginWithTrustCheck asserts it is not on that
        // thread, so it is handed to DelayDialog.executeTask.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log.fine(pluginFile.getName());

                final JComponent owner = dialogOwner == null ? GuiUtilities.getMainFrame().getRootPane() : dialogOwner;

                final File targetDir = getInstallDirectory();
                if (targetDir == null)
                    return;
                // Carries the result from the task back to this code. It is read right after
                // executeTask returns, so the code relies on that call finishing the task before
                // it returns.
                final AtomicReference<InstallResult> result = new AtomicReference<InstallResult>();
                DelayDialog.executeTask(owner, new Runnable() {
                    @Override
                    public void run() {
                        result.set(installPluginWithTrustCheck(targetDir, pluginFile, true));
                    }
                }, "Installing Plugin...", true);

                InstallResult installResult = result.get();
                if (!installResult.success) {
                    // "Canceled" is the message installPluginWithTrustCheck returns when the user
                    // declines the trust prompt, so declining shows no error.
                    if (!"Canceled".equals(installResult.errorMessage)) {
                        // When details are present they go behind a Show details / Hide details
                        // toggle; otherwise a plain error dialog shows just the message.
                        if (installResult.errorDetails != null) {
                            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Error Installing Plugin", null, Dialogs.DialogIcon.INFORMATION);
                            dialogOptions.setMoreOptionsButtonText("Show details", "Hide details");
                            Dialogs.showMoreOptionsDialog(dialogOptions, installResult.errorMessage, installResult.errorDetails);
                        }
                        else {
                            Dialogs.showMessageDialog(installResult.errorMessage, "Error Installing Plugin", owner, Dialogs.DialogIcon.ERROR);
                        }
                    }
                }
                else {
                    String installedMessage = installResult.isCollection ? "The plugins were installed" : "The plugin was installed";
                    String successMessage = installedMessage + " successfully.";
                    // Set when there is a restart or a non-fatal problem to report; either one
                    // must be shown, even for a trusted source.
                    boolean forceUserToKnow = false;

                    if (installResult.restartRequired) {
                        String applicationName = AppBuild.getApplicationName();
                        successMessage += " " + applicationName + " needs to be restarted to complete the installation.";
                        forceUserToKnow = true;
                    }
                    if (installResult.errorMessage != null) {
                        // Replaces the whole message, restart sentence included. When a restart is
                        // needed and there is also a problem, only the problem text is shown,
                        // although the dialog is still forced.
                        successMessage = installedMessage + ", but the following problem needs correcting:\n\n" + installResult.errorMessage;
                        forceUserToKnow = true;
                    }
                    // A trusted-source install with nothing to report finishes silently.
                    if (!forceUserToKnow && isTrustedSource(pluginFile)) {
                        return;
                    }
                    // Notes can come from a readme in a zip, from the plugin's runDescription, or
                    // from the summary of a collection install. Without notes a plain dialog is
                    // enough.
                    if (installResult.notes == null) {
                        Dialogs.showMessageDialog(successMessage, "Success", owner, Dialogs.DialogIcon.INFORMATION);
                    }
                    else {
                        showPluginNotes(installResult, successMessage, owner);
                    }
                }
            }
        };

        // Run directly when already on the dispatch thread, otherwise queue it there, so the
        // dialogs are always created on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        }
        else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Renders result.notes as HTML in a read-only, link-aware scroll pane of 400x300 with no
     * horizontal scrolling. message must not be null; when it is empty, no label is added above
     * the notes.
     */
    public static void showPluginNotes(final InstallResult result, String message, JComponent parent) {
        JTextPane textPane = new GTextPane();
        textPane.setContentType("text/html");
        textPane.setText(result.notes);
        // Moving the caret to 0 keeps the view at the top of the notes instead of scrolling to the
        // end of the inserted text.
        textPane.setCaretPosition(0);
        textPane.scrollRectToVisible(new Rectangle(0, 0));
        textPane.setEditable(false);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        JScrollPane jsp = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setPreferredSize(new Dimension(400, 300));
        JPanel jp = new JPanel(new BorderLayout(5, 5));
        jp.setOpaque(false);
        jp.add(jsp, BorderLayout.CENTER);
        if (message.length() > 0) {
            jp.add(new JLabel("<html>" + message + "</html>"), BorderLayout.NORTH);
        }
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Plugin Notes", parent, Dialogs.DialogIcon.NO_ICON), jp);
    }

    /**
     * Staging folder inside the target directory. installPluginFile finds the final location by
     * going two levels up from a staged plugin, so staged plugins must sit directly in this
     * folder.
     */
    public static File getInstallationInProgressFile(File targetDir) {
        return new File(targetDir, "installationInProgress");
    }

    /**
     * Installs the plugin at the default location.
     *
     * @param pluginFile  File representing a JAR, GPLUGIN or ZIP file
     * @return the result of the installation
     */
    public static InstallResult installIntoDefaultDirectory(final File pluginFile) {
        // Same as installPlugin, but returns the InstallResult instead of throwing, and shows no
        // trust prompt.
        return installPluginWithTrustCheck(getInstallDirectory(), pluginFile, false);
    }

    /**
     * Only one plugin can be installed at a time. Clients shouldn't call this directly, but instead call installPluginWithDialog.
     *
     * @param pluginFile       File representing a JAR, GPLUGIN or ZIP file
     * @return the result of the installation
     */
    public static synchronized InstallResult installPluginWithTrustCheck(File targetDir, final File pluginFile, boolean possibleArbitraryCode) {
        // Must run off the dispatch thread because it may wait and may show a modal prompt.
        Utils.assertIsNotDispatchThread();

        // Polls every 100 ms until the plugin manager has started. There is no timeout, so this
        // blocks for as long as startup takes.
        while (!PluginManager.isStarted()) {
            ThreadUtilities.sleep(100);
        }

        if (!LoadPlugins.isPluginInstallationEnabled()) {
            return pluginInstallationDisabledResult();
        }

        // Only interactive installs of files whose names are not trusted get the warning. The
        // remember-preference key installPluginCustomCode lets the user stop the prompt from
        // appearing on later installs.
        if (possibleArbitraryCode && !isTrustedSource(pluginFile)) {
            String BOLD = "<b>";
            String message = "<html>" + BOLD + "Only install plugins from a trusted source." +
                    "</b><br><br>Like any program you install on your computer, plugins can access your data and " +
                    "potentially do harm. Only install this plugin if you trust its source.</html>";
            final Dialogs.DialogAction install = new Dialogs.DialogAction("Install Plugin") {
                @Override
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                    new Dialogs.DialogAction[]{install, Dialogs.CANCEL},
                    "Install Plugin", null, Dialogs.DialogIcon.INFORMATION);
            Dialogs.DialogAction userResult = (Dialogs.DialogAction) Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, "installPluginCustomCode", "Don't show again");
            // Anything but the install action, such as Cancel or closing the dialog, gives a
            // "Canceled" failure with empty details. installPluginWithDialog stays silent for that
            // result.
            if (userResult != install) {
                return new InstallResult("Canceled", "");
            }
        }

        // The mkdirs result is ignored. If the staging folder cannot be made, the copy or unpack
        // below fails with an IOException, which comes back as a failure result.
        File temporaryDirectory = getInstallationInProgressFile(targetDir);
        //noinspection ResultOfMethodCallIgnored
        temporaryDirectory.mkdirs();
        return installPluginFile(pluginFile, temporaryDirectory);
    }

    /**
     * Judges only the file name against cloudPluginPatterns, not its location or content.
     */
    static boolean isTrustedSource(File file) {
        for(Pattern pattern : cloudPluginPatterns) {
            if(pattern.matcher(file.getName()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Failure result used when the administrator setting disables installation. The details name
     * the settings file location for the current operating system.
     */
    public static InstallResult pluginInstallationDisabledResult() {
        return new InstallResult("Your system administrator has disabled plugin installation.", "If you are the system administrator, you can enable plugin installation by removing the 'enable-plugin-installation=false' line in Geneious.properties " + (SystemUtilities.isMac() ? "inside the Geneious application bundle." : "in the Geneious install location."));
    }

    /**
     * Only one plugin can be installed at a time. Clients shouldn't call this directly, but instead call installPluginWithDialog.
     *
     * @param pluginFile       File representing a JAR, GPLUGIN or ZIP file
     * @param installDirectory target directory in which to put plugin.
     * @return InstallResult instance
     */
    private static synchronized InstallResult installPluginFile(File pluginFile, File installDirectory) {
        ActivityLog.log("install plugin " + pluginFile);
        try {
            InstallResult result;
            // Lower-cased so the extension test ignores case: Foo.GPLUGIN is handled as a gplugin.
            String n = pluginFile.getName().toLowerCase();
            if (n.endsWith(".jar") || n.endsWith(".zip") || n.endsWith(GPLUGIN_EXTENSION)) {
                // A file with an accepted extension but no zip signature is rejected, and its
                // opening text is shown to the user.
                if (!hasZipHeader(pluginFile)) {
                    // Reads 250 characters but shows at most 200 followed by "...". For example,
                    // 230 characters read become the first 200 plus the ellipsis.
                    String beginning = readFileStart(pluginFile, 250);
                    if (beginning.length() > 200)
                        beginning = beginning.substring(0, 200) + "...";
                    result = new InstallResult("This file does not appear to be a " + AppBuild.getApplicationName() + " plugin file.\nIt starts with the following data:\n\n" + beginning.replace("<", "&lt;".replace(">", "&gt;")), null);
                }
                else {
                    if (n.endsWith(".jar")) {
                        // A jar whose base name matches its containing folder is treated as a
                        // folder plugin, so the whole folder is copied instead of the single jar.
                        if (isNamedAfterParentFolder(pluginFile)) {
                            result = installFolderPlugin(installDirectory, pluginFile);
                        }
                        else {
                            result = installJarFile2(installDirectory, pluginFile);
                        }
                    }
                    else if (n.endsWith(".zip")) {
                        result = installZipFile2(installDirectory, pluginFile);
                    }
                    else { // GPLUGIN
                        // A gplugin made only of other gplugins returns straight away, because
                        // each member already went through this method's load-and-move step.
                        // Otherwise the gplugin is unpacked as a zip, or copied as a jar when
                        // isValidZipPlugin finds a root plugin.properties.
                        if (isGPluginCollectionZip(pluginFile)) {
                            return installGPluginCollection(installDirectory, pluginFile);
                        }
                        else if (isValidZipPlugin(pluginFile)) {
                            result = installZipFile2(installDirectory, pluginFile);
                        }
                        else {
                            result = installJarFile2(installDirectory, pluginFile);
                        }
                    }
                }
            }
            else {
                result = new InstallResult("This file does not appear to be a " + AppBuild.getApplicationName() + " plugin file.\nFiles accepted are " + GPLUGIN_EXTENSION + ", .jar and .zip", null);
            }

            // Shared final step for every single-plugin path: load from staging, replace the old
            // copy, move into place and load again.
            if (result.success) {
                try {
                    File pluginDir = result.file;
                    // Loading from staging first checks the new plugin before anything already
                    // installed is touched. A load failure jumps to the handler below, which
                    // deletes the staged copy.
                    LoadPlugins.PluginInfo pi = LoadPlugins.loadPlugin(pluginDir, true);

                    //the plugin loaded from the temporary directory, now replace any old version at the target location
                    File targetPluginDirectory = new File(pluginDir.getParentFile().getParentFile(), pluginDir.getName());
                    // The final path is the staged path with the staging folder removed. For
                    // example, plugins/installationInProgress/Foo.jar becomes plugins/Foo.jar. The
                    // running plugin with the same name must unload before its files can be
                    // replaced.
                    if (PluginManager.unloadPlugin(pi.name)) {
                        // If the old copy cannot be deleted, it is marked for deletion and the
                        // staged copy is marked to be moved up at startup. The install then
                        // completes after a restart.
                        if (!FileUtilities.deleteFileOrDirectory(targetPluginDirectory, true)) {
                            ActivityLog.log("Could not delete old plugin directory: " + targetPluginDirectory);
                            //if we can't delete the directory, we make a marker file to delete it on restart
                            createDeleteOnStartupMarker(targetPluginDirectory);
                            //we mark the new plugin to be moved up into the correct directory on restart
                            cleanUpFailedInstall(pluginDir);
                            result.restartRequired = true;
                        }
                        else {
                            //the old plugin was deleted, now move the new one
                            boolean sourceBeforeExists = pluginDir.exists();
                            // Existence is recorded before the rename only so the failure log and
                            // exception below can show what changed.
                            boolean targetBeforeExists = targetPluginDirectory.exists();
                            // renameToWithRetry moves the staged folder into the plugins folder.
                            // If it fails, the staged copy is left to be moved up at startup.
                            if (!FileUtilities.renameToWithRetry(pluginDir, targetPluginDirectory)) {
                                // The source disappeared while the rename failed. A
                                // RuntimeException is thrown; it is neither an IOException nor a
                                // load failure, so it passes out of installPluginFile.
                                if (sourceBeforeExists && !pluginDir.exists()) {
                                    throw new RuntimeException("File " + pluginDir + " was there," +
                                            " but disappeared during a failed rename. " +
                                            "destinationPreviouslyExisted=" + targetBeforeExists +
                                            " destinationNowExists=" + targetPluginDirectory.exists() +
                                            " when trying to identify the cause of GEN-19527." +
                                            " This is now GEN-25060, since synchronization was added we've only ever seen this reported on a Windows 7 virtual machine." +
                                            " It's likely that buggy VM software is causing this.");
                                }
                                ActivityLog.log("Could not rename temp plugin directory: " + pluginDir + " to " + targetPluginDirectory +
                                        " sourcePreviouslyExisted=" + sourceBeforeExists +
                                        " destinationPreviouslyExisted=" + targetBeforeExists +
                                        " sourceNowExists=" + pluginDir.exists() +
                                        " destinationNowExists=" + targetPluginDirectory.exists());
                                //we can't move the new plugin into the correct place. we make a marker to move it there on restart
                                cleanUpFailedInstall(pluginDir);
                                result.restartRequired = true;
                            }
                            else {
                                // The result now points at the final location. The plugin is
                                // loaded again from there because the first load used the staging
                                // path.
                                result.file = targetPluginDirectory;
                                LoadPlugins.PluginInfo info;
                                try {
                                    //load the plugin from its final location
                                    info = LoadPlugins.loadPlugin(targetPluginDirectory, true);
                                } catch (LoadPlugins.FailedToLoadPluginException e) {
                                    // The same plugin already loaded from staging, so a failure
                                    // here is wrapped as unchecked instead of being reported as a
                                    // normal load failure.
                                    throw new RuntimeException(e);
                                }
                                PluginManager.loadPluginFile(info);
                                // Notes from a readme in the archive take precedence over the
                                // plugin's runDescription.
                                if (result.notes == null && info.runDescription != null) {
                                    result.notes = info.runDescription;
                                }
                            }
                        }
                    }
                    else {
                        // If the running plugin refuses to unload, nothing is replaced now. The
                        // old copy is marked for deletion and the new one for move-up, so both
                        // happen at startup.
                        ActivityLog.log("Could not unload old plugin: " + pi.name);
                        //this marker will cause the target directory to be programatically deleted on restart
                        createDeleteOnStartupMarker(targetPluginDirectory);
                        cleanUpFailedInstall(pluginDir);
                        result.restartRequired = true;
                    }
                }
                catch (LoadPlugins.FailedToLoadPluginException e) {
                    //the unpacked plugin failed to load. Delete it and report error to user
                    e.printStackTrace();
                    // The staged copy that failed to load is deleted. The load error's message and
                    // details are returned as a failure.
                    String errorMessage = e.getMessage();
                    String errorDetails = e.details;
                    // The extra note about the leftover file is added only when the exception
                    // supplied no details of its own.
                    if (!FileUtilities.deleteFileOrDirectory(result.file, true) && errorDetails == null) {
                        errorDetails = "" + "\n\nAlso failed to delete the temporary file created: " + result.file;
                    }
                    return new InstallResult(errorMessage, errorDetails);
                }
            }
            return result;
        }
        catch (IOException e) {
            // An IOException from any step becomes a failure result, with "Unknown Error" when the
            // exception has no message.
            return new InstallResult(e.getMessage() == null ? "Unknown Error" : e.getMessage(), ErrorUtilities.getExceptionDescription(e));
        } catch (InvalidGpluginException e) {
            return new InstallResult("Plugin file is invalid", e.getMessage());
        }
    }

    /**
     * Checks a file for a zip header.
     *
     * @param file the file to check
     * @return true if the file begins with 'PK' followed by the bytes 3 and 4
     */
    public static boolean hasZipHeader(File file) {
        // readFileStart reports empty or unreadable files with a text message, which never starts
        // with the signature, so those files return false.
        String s = readFileStart(file, 4);
        return s.startsWith("PK\3\4");
    }

    /**
     * Returns up to length characters from the start of the file, decoded as text. Problems come
     * back as a message string rather than an exception, so callers can show the result directly.
     */
    private static String readFileStart(File file, int length) {
        if (file.length() == 0)
            return "The file is empty";
        try {
            FileReader reader = new FileReader(file);
            try {
                char[] buffer = new char[length];
                int read = reader.read(buffer, 0, buffer.length);
                // Covers a file whose length was non-zero when checked but which gives no
                // characters when read.
                if (read <= 0)
                    return "The file is empty";
                return new String(buffer, 0, read);
            }
            finally {
                GeneralUtilities.attemptClose(reader);
            }
        }
        catch (IOException e) {
            return "Can't read file: " + e.getMessage();
        }
    }

    /**
     * Marks the plugin dir to be moved up into the plugins directory on next startup and registers it with the plugin manager.
     *
     * @param pluginDir the plugin dir to move on next startup
     */
    private static void cleanUpFailedInstall(File pluginDir) {
        // The staged plugin stays in the staging folder with a move-up marker beside it, and is
        // registered with the plugin manager.
        createMoveUpOnStartupMarker(pluginDir);
        PluginManager.addPluginFile(pluginDir);
    }

    /**
     * Exception to be thrown when plugin file fails format validity check
     */
    public static class InvalidGpluginException extends Exception {
        public InvalidGpluginException(String message) {
            super(message);
        }
    }

    /**
     * Returns false as soon as a root plugin.properties is seen, meaning the file is installed as
     * a jar, whatever order the entries come in. Otherwise root-level files are not allowed, and
     * there must be a jar directly inside a top folder or a nested pluginWrapper.xml. For example,
     * Foo/Foo.jar gives true, while readme.txt beside Foo/Foo.jar throws.
     */
    static boolean isValidZipPlugin(File file) throws IOException, InvalidGpluginException {
        ZipFile zipFile = new ZipFile(file);
        boolean hasPluginJar = false, hasPluginWrapper = false, hasRootFiles = false;
        try {
            for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                String name = entry.getName();
                if (name.contains("/") && name.endsWith("pluginWrapper.xml")) {
                    hasPluginWrapper = true;
                }
                if (!name.contains("/") && !entry.isDirectory()) { // file at root level
                    if (name.equals(PLUGIN_PROPERTIES_FILE_NAME)) { // plugin.properties at root level: install as a jar rather than a zip
                        return false;
                    }
                    else {
                        hasRootFiles = true; // if it doesn't have root level plugin.properties but root level files exist, we throw exception
                    }
                }
                else if (!entry.isDirectory()) {
                    // Drops the top folder: Foo/Foo.jar becomes Foo.jar and counts, but
                    // Foo/lib/x.jar becomes lib/x.jar, which still contains a slash and does not
                    // count.
                    String secondLevelFilePath = name.substring(name.indexOf("/") + 1);
                    if (!secondLevelFilePath.contains("/") && secondLevelFilePath.endsWith(".jar")) {
                        hasPluginJar = true;
                    }
                }
            }
        }
        finally {
            try {
                // Errors while closing are ignored. An exception from the ZipFile constructor
                // happens before the try and reaches the caller.
                zipFile.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
        if (hasRootFiles) {
            throw new InvalidGpluginException("This gplugin file is invalid: It contains files in the root but doesn't contain a " + PLUGIN_PROPERTIES_FILE_NAME + " file.\nPlease contact the author");
        }
        if (!hasPluginJar && !hasPluginWrapper) {
            throw new InvalidGpluginException("This gplugin file is invalid: It doesn't contain a " + PLUGIN_PROPERTIES_FILE_NAME + " file or a jar file.\nPlease contact the author");
        }
        return true;
    }

    /**
     * True only when every entry name ends in .gplugin, ignoring case, and there is at least one
     * entry. A zip with no entries gives false, and the first entry that does not match stops the
     * scan.
     */
    static boolean isGPluginCollectionZip(File file) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        boolean prefixedOnly = true;
        boolean hasPrefixed = false;
        try {
            for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                String name = entry.getName();
                if (!name.toLowerCase().endsWith(GPLUGIN_EXTENSION)) {
                    prefixedOnly = false;
                    break;
                }
                hasPrefixed = true;
            }
        }
        finally {
            try {
                zipFile.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
        return prefixedOnly && hasPrefixed;
    }

    /**
     * Extracts each member into a new temporary folder, then installs the members in zip order
     * through installPluginFile, skipping the trust check. The first failure returns that member's
     * result; members already installed stay installed.
     */
    static InstallResult installGPluginCollection(File installDirectory, File file) throws IOException {
        ActivityLog.log("installCollectionOfGPlugins(" + file + ")");
        ZipFile zipFile = new ZipFile(file);

        Enumeration entries = zipFile.entries();
        List<File> _toInstall = new ArrayList<File>();

        File tempPluginDir = FileUtilities.createTempDir(true);
        try {
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                String entryName = zipEntry.getName();
                // Repeats the collection check during extraction. A mismatch throws
                // IllegalArgumentException, which is not among the exceptions installPluginFile
                // catches.
                if (!entryName.toLowerCase().endsWith(GPLUGIN_EXTENSION)) {
                    throw new IllegalArgumentException("This isn't a collection of gplugins");
                }
                // fileInsideDirectory rejects member names that would resolve outside the
                // temporary folder.
                File outFile = fileInsideDirectory(tempPluginDir, entryName);
                copyZipEntry(zipFile, zipEntry, outFile);
                _toInstall.add(outFile);
            }
        }
        finally {
            try {
                zipFile.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
        // Non-fatal problems from successful member installs are joined one per line and returned
        // as the collection's error message.
        int errorCount = 0;
        StringBuilder errorMessages = new StringBuilder();

        StringBuilder notesBuilder = new StringBuilder();
        notesBuilder.append("<html><body>");
        // The count uses every extracted member. This is accurate because any failure returns
        // before the summary is used.
        notesBuilder.append("The following ").append(_toInstall.size()).append(" plugins were installed: <br><ul>");

        List<String> notes = new ArrayList<String>();
        boolean anyRestartRequired = false;
        for (File f : _toInstall) {
            InstallResult result = installPluginFile(f, installDirectory);
            if (result.success) {
                String fileNameWithoutExtension = FileUtilities.getFileNameWithoutExtension(f);
                notesBuilder.append("<li>").append(fileNameWithoutExtension).append("</li>");
                if (result.notes != null && result.notes.length() > 0) {
                    // Each member's notes are reduced to their body contents, so the member's html
                    // and body tags do not end up nested inside this summary.
                    notes.add("<b>" + fileNameWithoutExtension + "</b>:<br>" + extractHtmlBody(result.notes));
                }
                if (result.errorMessage != null && result.errorMessage.length() > 0) {
                    errorCount++;
                    if (errorCount > 1) {
                        errorMessages.append("\n");
                    }
                    errorMessages.append(result.errorMessage);
                }
                if (result.restartRequired) {
                    anyRestartRequired = true;
                }
            }
            else {
                return result;
            }
        }
        notesBuilder.append("</ul>");
        // Gives the right grammar for the count: 1 note gives "1 plugin has additional notes", 3
        // give "3 plugins have additional notes".
        if (!notes.isEmpty()) {
            notesBuilder.append(notes.size());
            if (notes.size() == 1) {
                notesBuilder.append(" plugin has");
            }
            else {
                notesBuilder.append(" plugins have");
            }
            notesBuilder.append(" additional notes:<br><ul>");
            for (String note : notes) {
                notesBuilder.append("<li>").append(note).append("<br><br></li>");
            }
            notesBuilder.append("</ul>");
        }
        notesBuilder.append("</html>");
        // A success with no file: the members were each moved into place on their own.
        // isCollection switches the dialog to the plural wording.
        InstallResult r = new InstallResult(null, notesBuilder.toString(), errorCount > 0 ? errorMessages.toString() : null);
        r.restartRequired = anyRestartRequired;
        r.isCollection = true;
        return r;
    }

    /**
     * Plain text, meaning text not starting with <html> in any case, is escaped with newlines
     * turned into <br>. HTML is stripped of its outer tags. For example,
     * <html><body>Hi</body></html> becomes <body>Hi</body> after cutting at </html>, then Hi after
     * the body tags are removed.
     */
    static String extractHtmlBody(String notes) {
        String htmlTag = "<html>";
        String bodyTag = "<body>";
        if (!notes.toLowerCase().startsWith(htmlTag)) {
            return toEscapedHtml(notes);
        }
        notes = notes.substring(htmlTag.length());
        int indexOf = notes.toLowerCase().indexOf("</html>");
        if (indexOf >= 0) {
            notes = notes.substring(0, indexOf);
        }
        indexOf = notes.toLowerCase().indexOf(bodyTag);
        if (indexOf >= 0) {
            notes = notes.substring(indexOf + bodyTag.length());
            indexOf = notes.toLowerCase().indexOf("</body>");
            if (indexOf > 0) {
                notes = notes.substring(0, indexOf);
            }
        }
        return notes;
    }

    /**
     * Escapes the angle brackets so the text shows literally inside the summary HTML, and keeps
     * line breaks as <br>.
     */
    private static String toEscapedHtml(String notes) {
        return notes.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /**
     * Takes the base name, keeps only its last dotted segment, and checks that the parent folder
     * name contains it. For example, a.b.Tool.jar inside folder ToolPlugin gives Tool, so the
     * result is true. Callers only pass .jar names, so lastIndexOf finds an extension to cut.
     */
    static boolean isNamedAfterParentFolder(File file) {
        String name = file.getName();
        name = name.substring(0, name.lastIndexOf('.'));
        if (name.contains(".")) {
            name = name.substring(name.lastIndexOf('.') + 1, name.length());
        }
        return file.getParentFile().getName().contains(name);
    }

    /**
     * Outcome of an install. The two-argument constructor makes a failure; the three-argument one
     * makes a success that may still carry a non-fatal problem. file, notes and restartRequired
     * are updated after construction by installPluginFile.
     */
    static public class InstallResult {
        /**
         * On failure, the headline shown to the user, with "Canceled" meaning the user declined.
         * On success, a non-null value is a problem the user must correct.
         */
        final public String errorMessage;
        final public String errorDetails;
        final public boolean success;
        /**
         * Starts as the staged location and becomes the final location after a successful move. It
         * is null on failure and for collections.
         */
        public File file;
        public String notes;
        /**
         * Set when markers were written and the change will only take effect after a restart.
         */
        public boolean restartRequired;
        public boolean isCollection = false;

        public InstallResult(String errorMessage, String errorDetails) {
            this.errorDetails = errorDetails;
            this.errorMessage = errorMessage;
            this.success = false;
            file = null;
            notes = null;
        }

        public InstallResult(File pluginDir, String notes, String errorMessage) {
            this.notes = notes;
            this.success = true;
            file = pluginDir;
            this.errorMessage = errorMessage;
            this.errorDetails = null;
        }
    }

    /**
     * Names the staged copy <plugin-name>.jar from plugin.properties, or keeps the source name if
     * there is no such property. A .gplugin without plugin.properties is rejected with an
     * unchecked IllegalStateException. The copy overwrites any file of the same name in staging.
     */
    static InstallResult installJarFile2(File installDirectory, File sourceFile) throws IOException {
        ActivityLog.log("installJarFile(" + installDirectory + "," + sourceFile + ")");
        ZipFile jarFile = new ZipFile(sourceFile);
        String defaultJarName = sourceFile.getName();
        try {
            ZipEntry entry = jarFile.getEntry("plugin.properties");
            if (entry != null) {
                InputStream in = jarFile.getInputStream(entry);
                Properties pluginProperties = new Properties();
                pluginProperties.load(in);
                String pluginName = pluginProperties.getProperty("plugin-name");
                if (pluginName != null) {
                    defaultJarName = pluginName + ".jar";
                }
            } else if (sourceFile.getName().endsWith(".gplugin")) {
                throw new IllegalStateException("This plugin is not valid because it does not contain a plugin.properties file.\n\nPlease contact the author.");
            }
        }
        finally {
            try {
                jarFile.close();
            }
            catch (IOException e) {
                //ignore
            }
        }

        // fileInsideDirectory also covers plugin-name values containing path parts, rejecting a
        // name that would resolve outside the staging folder.
        File destinationFile = fileInsideDirectory(installDirectory, defaultJarName);
        FileUtilities.copyFile(sourceFile, destinationFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
        return new InstallResult(destinationFile, null, null);
    }

    /**
     * Copies the jar's whole containing folder into staging under the same folder name, then sets
     * execute flags. A permissions failure becomes a non-fatal problem on a successful result.
     */
    static InstallResult installFolderPlugin(File installDirectory, File sourceFile) throws IOException {
        ActivityLog.log("installFolder(" + installDirectory + "," + sourceFile + ")");
        assert sourceFile.getParentFile().isDirectory() : "folder plugin not in folder ?!";
        File destinationDir = new File(installDirectory + File.separator + sourceFile.getParentFile().getName());
        if (!destinationDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destinationDir.mkdirs();
        }
        FileUtilities.copyDirectory(sourceFile.getParentFile(), destinationDir, true, ProgressListener.EMPTY);
        String errorMessage = setDirectoryExecutable(destinationDir);
        return new InstallResult(destinationDir, null, errorMessage);
    }

    /**
     * Returns null when the flags were set, or a message naming the folder. Both exception types
     * are handled the same way.
     */
    private static String setDirectoryExecutable(File unpackedFolder) {
        assert unpackedFolder.isDirectory() : "directory is not a directory!";
        String errorMessage = null;
        try {
            FileUtilities.setExecutableFlags(unpackedFolder);
        }
        catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        if (errorMessage != null) {
            return "Could not set file permissions on files in directory " + unpackedFolder.getName() + ": " + errorMessage;
        }
        return null;
    }

    /**
     * Stops at the first file that fails and returns a message naming it; later files in the list
     * are not attempted. An empty list gives null.
     */
    private static String setFilesExecutable(List<File> files) {
        for (File file : files) {
            String errorMessage = null;
            try {
                FileUtilities.setExecutableFlags(file);
            }
            catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            if (errorMessage != null) {
                return "Could not set file permissions on file " + file.getName() + ": " + errorMessage;
            }
        }
        return null;
    }

    /**
     * Unpacks every entry into staging. A .jar at the archive root becomes the result, taking
     * priority over a folder. Otherwise the result is the top folder of the first directory entry.
     * For example, entries Foo/ and Foo/Foo.jar give plugins/installationInProgress/Foo.
     */
    static InstallResult installZipFile2(File installDirectory, File zipFile) throws IOException {
        ActivityLog.log("installZipFile(" + installDirectory + "," + zipFile + ")");
        ZipFile inputZipFile = new ZipFile(zipFile);
        List<File> unpackedFiles = new ArrayList<File>();
        String notes = null;
        File folderPlugin = null;
        File jarFile = null;
        Enumeration entries = inputZipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // The match is a substring test ignoring case, so docs/README.TXT also counts. When
            // several entries match, the last one read supplies the notes.
            if (entry.getName().toLowerCase().contains("readme.txt") || entry.getName().toLowerCase().contains("readme.html")) {
                notes = StringUtilities.getTextFromInputStream(inputZipFile.getInputStream(entry), true).replace("\r\n", "\n");
            }
            if(!entry.getName().contains("/") && entry.getName().toLowerCase().endsWith(".jar")) {
                jarFile = new File(installDirectory, entry.getName());
            }
            if (entry.isDirectory()) {
                File entryFile = fileInsideDirectory(installDirectory, entry.getName());
                if (folderPlugin == null) {
                    String pluginFolderName = entry.getName();
                    int index = pluginFolderName.indexOf('/');
                    // Keeps only the top folder: Foo/sub/ becomes Foo. An index of 0 or -1 leaves
                    // the name as it is.
                    if (index > 0) {
                        pluginFolderName = pluginFolderName.substring(0, index);
                    }

                    // Refuses to install a copy of a wrapper plugin currently under development
                    // with the same folder name, returning before anything further is unpacked.
                    if (PluginManager.wrapperPluginManager != null && PluginManager.wrapperPluginManager.containsPlugin(pluginFolderName)) {
                        return new InstallResult("There is a wrapper plugin that you have under development called " + pluginFolderName + " so you can't install a copy of it." +
                                                 "<br><br>If you want to test the installer for your wrapper plugin, you can go to File->" + "Create/Edit Wrapper Plugin..." +
                                                 " and either rename it or delete it first." + (!AppBuild.isReleaseBuild()? " Dev note: Or run with only bundled plugins." : ""), null);
                    }
                    // Only explicit directory entries set the folder plugin; file entries create
                    // their parent folders in copyZipEntry without setting it.
                    folderPlugin = new File(installDirectory, pluginFolderName);
                }
                if (!entryFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    entryFile.mkdirs();
                }
            } else {
                File entryFile = fileInsideDirectory(installDirectory, entry.getName());
                copyZipEntry(inputZipFile, entry, entryFile);
                unpackedFiles.add(entryFile);
            }
        }
        // Execute flags are set on every unpacked file. A failure is carried as a non-fatal
        // problem rather than failing the install.
        String errorMessage  = setFilesExecutable(unpackedFiles);
        try {
            if (inputZipFile != null) {
                inputZipFile.close();
            }
        } catch (IOException e) {
            //ignore
        }
        if (jarFile != null) {
            return new InstallResult(jarFile, notes, errorMessage);
        } else if (folderPlugin != null) {
            return new InstallResult(folderPlugin, notes, errorMessage);
        } else {
            // Neither a root jar nor a directory entry was found, so there is no plugin path to
            // load.
            return new InstallResult("A plugin must contain either a folder of the plugin name, or a jar file", null);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and links, and accepts only the directory itself
     * or paths below it. For example, ../x.jar throws an IOException while Foo/a.txt is accepted.
     * Adding the separator to the base keeps /p/plugins2 from passing as being under /p/plugins.
     */
    private static File fileInsideDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new IOException("Archive entry is outside the target directory: " + name);
        }
        return file;
    }

    /**
     * Creates the parent folders, then streams the entry in 1 KB chunks, overwriting any existing
     * file. Both streams are closed in finally with close errors ignored, and read or write errors
     * reach the caller.
     */
    private static void copyZipEntry(ZipFile inputZipFile, ZipEntry entry, File entryFile) throws IOException {
        InputStream willCloseIn = null;
        OutputStream willCloseOut = null;
        try {
            //noinspection ResultOfMethodCallIgnored
            entryFile.getParentFile().mkdirs();
            willCloseIn = inputZipFile.getInputStream(entry);
            willCloseOut = new FileOutputStream(entryFile, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int numBytesRead = willCloseIn.read(buffer);
                if (numBytesRead == -1) {
                    break;
                }
                willCloseOut.write(buffer, 0, numBytesRead);
            }
            willCloseOut.flush();
        } finally {
            try {
                if (willCloseIn != null) {
                    willCloseIn.close();
                }
            } catch (IOException e) {
                //ignore
            }
            try {
                if (willCloseOut != null) {
                    willCloseOut.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }
    }

    /**
     * The license is removed first, whatever happens next. Returns true when the removal is
     * deferred to startup or failed, and false when the plugin was deleted now.
     */
    public static boolean uninstallPlugin(InstalledPlugin toUninstall) {
        PluginLicenses.removeLicenseByName(toUninstall.getName());
        if (PluginManager.unloadPlugin(toUninstall.getIdentifier())) {
            return deletePluginFile(toUninstall.getFile());
        }
        else {
            // The plugin is still loaded, so its files are only marked for deletion at startup.
            reportUninstallFailure(toUninstall.getFile());
            return true;
        }
    }

    /**
     * Deletes the file. If that fails, it marks the file to be deleted on restart.
     *
     * @param pluginToDelete The plugin file to delete
     * @return true if the plugin could not be deleted immediately
     */
    public static boolean deletePluginFile(File pluginToDelete) {
        // On success this also deletes any move-up marker named after the plugin in the same
        // folder. delete() on a missing marker just returns false.
        if (!FileUtilities.deleteFileOrDirectory(pluginToDelete, true)) {
            reportUninstallFailure(pluginToDelete);
            return true;
        }
        else
            new File(pluginToDelete.getParentFile(), PluginInstaller.MOVE_UP_ON_STARTUP_PREFIX + pluginToDelete.getName()).delete();
        return false;
    }

    /**
     * A dialog is shown only when the delete marker itself cannot be written.
     */
    private static void reportUninstallFailure(File pluginToDelete) {
        if (!PluginInstaller.createDeleteOnStartupMarker(pluginToDelete)) {
            Dialogs.showMessageDialog("The plugin could not be uninstalled. This may be because you need to run " +
                    Geneious.getName() + " as an administrator.", "Can't uninstall plugin");
        }
    }

    /**
     * creates a marker so this plugin can be deleted on next startup
     *
     * @param dirToDelete the directory (or file) to mark for deletion
     * @return whether the marker was created
     */
    static boolean createDeleteOnStartupMarker(File dirToDelete) {
        // The marker sits beside its target, for example plugins/Foo.jar gets
        // plugins/will_delete_on_next_startup_file_called_Foo.jar. The result of createNewFile is
        // ignored, so a marker that already exists still counts as created.
        File marker = new File(dirToDelete.getParent(), PluginInstaller.DELETE_ON_STARTUP_PREFIX + dirToDelete.getName());
        try {
            marker.createNewFile();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void createMoveUpOnStartupMarker(File pluginDir) {
        // The marker goes next to the staged plugin, inside the staging folder, named with the
        // move-up prefix plus the plugin's name. A failure is only printed.
        File marker = new File(pluginDir.getParent(), PluginInstaller.MOVE_UP_ON_STARTUP_PREFIX + pluginDir.getName());
        try {
            marker.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
