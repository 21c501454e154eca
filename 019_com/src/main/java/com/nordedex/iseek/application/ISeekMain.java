/*
 * Starts the desktop application. main marks the run as a non-test, then startGeneiousApplication
 * installs exception handlers, system properties and a look and feel, locks the user data
 * directory, and hands off to a low-priority thread running main2. If the directory can't be
 * locked, it either prompts for another location or exits. main2 applies command-line switches and
 * preferences, queues files named as arguments, and constructs ISeekMain. The constructor builds
 * the splash window, application and frame on the event thread, initialises services while a
 * welcome dialog shows on another thread, then moves dialog ownership from the splash window to
 * the main frame.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.preferences.GeneralInfo;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.StandardOutFilter;
import com.nordedex.utilities.Utils;
import com.exe4j.Controller;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.JTableHeader;

/**
 * Entry point of the ISeek application.
 *
 */
public class ISeekMain {
    /**
     * Splash window shared by the startup steps. securityCheck sets it on the event thread;
     * fireStatusChange reads it with a null check, because messages can arrive before it exists;
     * the constructor waits on its owned dialogs and then stops it.
     */
    private static SplashWindow startWindow;
    /**
     * Blocks until, on the event thread, the splash window is created and made the default dialog
     * owner, so dialogs raised during startup are parented to it; two status lines are then posted
     * to it. The constructor depends on startWindow being set here before anything else reads it.
     */
    private void securityCheck() {
        com.nordedex.utilities.Utils.invokeAndWait(new Runnable() {
            public void run() {
                startWindow = new SplashWindow(true);
                Dialogs.setDefaultDialogOwner(startWindow);

                startWindow.fireStatusChange("validating licence...");
                startWindow.fireStatusChange("Starting " + Program.nameAndVersion() + " ...");
            }
        });
    }

    /**
     * Callable from any thread because the update is queued to the event thread; if the splash
     * window hasn't been created when the task runs, the message is silently dropped.
     */
    public static void fireStatusChange(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (startWindow != null) {
                    startWindow.fireStatusChange(message);
                }
            }
        });
    }

    private ISeekMain() {
        // The spinner instance is discarded, so the only effect is the class loading and
        // UI-defaults lookup that constructing it triggers on the event thread, queued ahead of
        // the work below.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new JSpinner();
            }
        });

        securityCheck();

        // Loaded on the calling thread before invokeAndWait and captured as a final local so the
        // event-thread runnable can use it.
        final Icon icon = IconUtilities.getIcons("geneious_128.png").getOriginalIcon();
        try {
            // These holders carry objects built on the event thread back to this thread;
            // invokeAndWait returns only after the runnable finishes, so get() below sees them
            // set.
            final AtomicReference<ISeekFrame> frame = new AtomicReference<ISeekFrame>();
            final AtomicReference<ISeekApplication> application = new AtomicReference<ISeekApplication>();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Runs before any application component is built, so the components are
                    // created under whatever look and feel this check settles on.
                    checkForUnsupportedWindowsTheme();

                    application.set(new ISeekApplication(
                            Program.nameAndVersion(),
                            icon,
                            Program.URLs.website().toString(),
                            Program.URLs.manual().toString()));
                    frame.set(new ISeekFrame(Program.nameAndVersion()));
                    Logs.fine("after application creation");
                }
            });

            // Runs on the constructing thread, not the event thread, once the frame exists.
            frame.get().performInitialisationAfterISeekFrameCreated();
            final AtomicBoolean welcomeDialogDismissed = new AtomicBoolean(false);
            // The flag becomes true only after showWelcomeDialog returns, which lets the service
            // initialisation below run on this thread concurrently with the dialog.
            new Thread("show welcome dialog") {
                @Override
                public void run() {
                    ISeekFrame.showWelcomeDialog(startWindow);
                    welcomeDialogDismissed.set(true);
                }
            }.start();
            initializeStuffWhileWelcomeDialogDisplayed(frame.get());

            // Polls every 50 ms with no timeout, so startup continues only once the welcome thread
            // has returned.
            while(!welcomeDialogDismissed.get()) {
                ThreadUtilities.sleep(50);
            } //wait

            // Also waits until no window owned by the splash is showing; because the splash was
            // the default dialog owner, any startup dialog counts, and stopping the splash below
            // is deferred until all have closed.
            boolean hasOwnedWindow = hasOwnedWindow(startWindow);
            while (hasOwnedWindow) { // wait for any new dialog windows to close before destroying the start window
                ThreadUtilities.sleep(50);
                hasOwnedWindow = hasOwnedWindow(startWindow);
            }

            // Order matters here: the document frame, the default dialog owner and the JOptionPane
            // root frame all switch to the main frame before initialize() runs and before the
            // splash stops, so any dialog raised from this point on is parented to the main frame.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    application.get().setDocumentFrame(frame.get());
                    Dialogs.setDefaultDialogOwner(frame.get());
                    JOptionPane.setRootFrame(frame.get());

                    application.get().initialize();
                    startWindow.stop();
                }
            });
            // Final initialisation, run off the event thread after the application has been
            // initialised.
            frame.get().performInitialisationAfterMainFrameHasBeenInitialised();
        } catch (InterruptedException e) {
            Logs.warning(StringUtilities.formatStackTrace(e));
        } catch (InvocationTargetException e) {
            ErrorUtilities.handleException(e);
        }
    }

    /**
     * Runs on the constructing thread between the frame's first initialisation and the wait for
     * the welcome dialog, in this fixed order: services, file handlers, sample files, the data
     * directory readme, then background initialisation.
     */
    private void initializeStuffWhileWelcomeDialogDisplayed(ISeekFrame frame) {
        Logs.fine("before service creation");
        frame.createServices();
        Logs.fine("after service creation");
        PluginManager.registerFileHandlers();

        ImportSampleDocuments.copySampleImportableFiles(false);
        ImportSampleDocuments.importOnStartupCheck();
        DataDirectory.copyDataDirectoryReadme();

        BackgroundInitializerForPerformanceImprovement.backgroundInitializeForPerformanceImprovement();
    }
    
    /**
     * True if any window owned by the frame is currently showing; hidden owned windows, or none at
     * all, give false.
     */
    private static boolean hasOwnedWindow(JFrame frame) {
        for (Window window : frame.getOwnedWindows()) {
            if(window.isShowing()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Runs on the low-priority thread started by startGeneiousApplication, so it is reached only
     * after the data directory lock succeeded or a new location was locked. Switches are compared
     * exactly; every argument, switch or not, is also passed to processStartupArguments, where it
     * is opened only if a file of that name exists.
     */
    private static void main2(String[] args) {
        boolean filterStandardOut = true;
        boolean shouldCheckSwingErrors = true;
        for (String s : args) {
            if (s.equals("-dontCleanStandardOut")) {
                filterStandardOut = false;
            }
            if (s.equals("-distributionVersion")) {
                // No longer does anything...
            }
            if (s.equals("-dontCheckSwingErrors")) {
                shouldCheckSwingErrors = false;
            }
        }

        //Check for swing errors unless disabled on the command line.
        if (shouldCheckSwingErrors) {
            Utils.checkSwingErrors();
        }

        // Unless -dontCleanStandardOut was given, output from the listed packages is suppressed.
        if (filterStandardOut) {
            StandardOutFilter.ignoreStandardOutFromPackage("org.jmol.");
            StandardOutFilter.ignoreErrorFromPackage("java.awt.datatransfer.SystemFlavorMap");
            StandardOutFilter.ignoreErrorFromPackage("org.biojava.bio.program.scf");
        }

        // Rendering properties are set before the constructor below creates any window.
        System.setProperty("sun.java2d.print.shapetext", "true");
        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");


        // If the auto config file mode is selected, apply that config now
        GeneralInfo info = GeneralPreferences.getGeneralInfo();
        // Only this exact mode string triggers applyAutoConfig. The info is written back with
        // setGeneralInfo in every case, before any auto config is applied.
        boolean autoConfig = info.getConfigMode().equals("Use auto config file");
        GeneralPreferences.setGeneralInfo(info, null);
        if (autoConfig) {
            GeneralPreferences.applyAutoConfig(info);
        }

        // Registered before startup arguments are processed and before the frame is built.
        Controller.registerStartupListener(new GeneiousStartupListener());

        // Files are handed to FileImporterManager before ISeekMain is constructed.
        processStartupArguments(args);

        Logs.fine("build date =" + Program.buildDate());

        // The elapsed time covers the whole constructor, including the time spent waiting for the
        // welcome dialog and owned windows to close.
        long t = System.currentTimeMillis();
        new ISeekMain();
        t = System.currentTimeMillis() - t;
        Logs.temp("took " + t + " milliseconds to initialise Geneious");
    }

    /**
     * Keeps each argument that names an existing file or directory, with relative names resolved
     * against the working directory as File does, then opens them in argument order. Missing paths
     * and switches are skipped silently, and an argument given twice is opened twice.
     */
    private static void processStartupArguments(String[] args) {
         List<File> files = new ArrayList<File>();

        for (String arg : args) {
            File file = new File(arg);

            if (file.exists()) {
                files.add(file);
            }
        }

        for (File file : files) {
            FileImporterManager.openFile(file);
        }
    }

    public static void main(String[] args) {
        // Marks the run as a non-test before the shared startup path sets its own flag.
        TestGeneious.setNotRunningTest();
        startGeneiousApplication(args);
    }

    public static void startGeneiousApplication(final String[] args) {
        // Order matters: handlers are installed first, the preferences factory property and the
        // look and feel are set before any dialog (including the lock dialogs) can appear, and the
        // data directory is locked before main2's thread starts. Every failing lock path either
        // exits or returns with a newly locked location.
        TestGeneious.setRunningApplication();

        //add exception listeners.
        Thread.setDefaultUncaughtExceptionHandler(new ISeekMain.DefaultExceptionHandler());
        // Where supported, AWT's event dispatch thread instantiates the class named by this
        // property reflectively and calls its handle(Throwable) for event-thread exceptions. That
        // is why DefaultExceptionHandler is public, static, has a no-argument constructor, and
        // exposes handle.
        System.setProperty("sun.awt.exception.handler", DefaultExceptionHandler.class.getName());       
        
        //on Mac use the application menu instead of one appearing on the frames
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        
        //disable Direct3D unless it has been set explicitly
        if(System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }

        // Must be set before the first java.util.prefs access, because the JDK reads this property
        // once, when it first needs a factory. Linux gets Metal and other platforms get the system
        // look and feel; the result of setTheme is ignored.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        if(!SystemUtilities.isLinux()) {
            setTheme(UIManager.getSystemLookAndFeelClassName());
        } else {
            setTheme("javax.swing.plaf.metal.MetalLookAndFeel");
        }
        ApplicationInitializer.initialize();

        //if another instance of Geneious is running on the same data directory exit.
        String invalidLocationMessage = "If you store your data on an external drive make sure the drive is connected before starting " + Program.name() + ".";
        try {
            // Whether the data directory existed is recorded before the lock attempt.
            PrivateApiUtilities.setCleanInstall(!DataDirectory.getUserDataDirectory().exists());

            // alreadyLocked shows an information dialog and exits; incompatibleVersion and
            // cantWrite prompt for a new location; upgradeDeclined exits; success falls through.
            // An IOException from the lock also leads to the prompt.
            DataDirectoryLock.LockResult result = DataDirectoryLock.lockDataDirectory(false);
            if (result == DataDirectoryLock.LockResult.alreadyLocked) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Quit"}, Program.name() + " Is Already Running", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, Program.name() + " is already running. Only a single instance of " +
                            Program.name() + " can run at one time.", "If you are sure " + Program.name() + " is not already running then you " +
                            "may bypass this by deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + ".\n\nThis problem can occur if " +
                            Program.name() + " encounters a serious system error.");
                System.exit(0);
            } else if (result == DataDirectoryLock.LockResult.incompatibleVersion) {
                promptForNewDataLocation("The location where "+Program.name()+" normally stores data has been upgraded to" +
                        " a newer version of " + Program.name() + " and can no longer be accessed.");
            } else if (result == DataDirectoryLock.LockResult.cantWrite) {
                promptForNewDataLocation(Program.name() + " was unable to save data to the usual location. Please ensure " +
                        "that you have write access to this folder: " + DataDirectory.getUserDataDirectory() + "\n" + invalidLocationMessage);
            } else if (result == DataDirectoryLock.LockResult.upgradeDeclined) {
                // User has decided to exit rather than upgrade - simply exit the application
                System.exit(0);
            } //else result == success and we continue

        } catch (IOException e) {
            promptForNewDataLocation("The location where " + Program.name() + " normally stores data (" + DataDirectory.getUserDataDirectory() + ") has become invalid. " +
                    removePathFromIOExceptionMessage(e) + ". " + invalidLocationMessage);
        }

        // Registered only after a data location has been settled and locked.
        FilePreferencesFactory.createPreferencesFlushingShutdownHookAndTimerTask();

        Runnable mainRunnable = new Runnable() {
            public void run() {
                main2(args);
            }
        };
        Thread mainThread = new Thread(mainRunnable, "Run ISeekMain.main2()");
        // Priority 2 is below Thread.NORM_PRIORITY (5). startGeneiousApplication returns as soon
        // as this thread starts.
        mainThread.setPriority(2);
        mainThread.start();
    }

    /**
     * Returns the text between the first '(' and the next ')' after it. For example, "/data/x
     * (Permission denied)" gives "Permission denied". With no parentheses, the whole message is
     * wrapped instead, so "disk full" gives "(disk full)", which keeps the caller's sentence shape
     * either way.
     */
    private static String removePathFromIOExceptionMessage(IOException e) {
        String message = e.getMessage();
        int index = message.indexOf("(");
        int endIndex = message.indexOf(")", index);
        if(index == -1 || endIndex == -1) {
            return "(" + message + ")";
        }
        return message.substring(index + 1, endIndex);
    }

    /**
     * Either returns with the chosen directory set and locked, or terminates the process. The
     * dialog runs via ThreadUtilities.invokeNowOrWait, and its results come back through the
     * atomic holders read afterwards.
     */
    private static void promptForNewDataLocation(final String reason) {

        final AtomicReference<File> newLocationHolder = new AtomicReference<File>(null);
        final AtomicBoolean newLocationPreExisted = new AtomicBoolean(false);

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                final JTextField newLocationField = new JTextField(DataDirectory.getUserDataDirectory().getPath());

                String message = reason + "\n\nPlease select a new location:";
                final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                        new Dialogs.DialogAction("OK"){
                            @Override
                            public boolean performed(GDialog dialog) {
                                File newLocation = new File(newLocationField.getText());
                                // Recorded before mkdirs, so it reflects whether the directory
                                // existed before this dialog could create it; each OK press
                                // overwrites it.
                                newLocationPreExisted.set(newLocation.exists());
                                // Rejects relative input. A relative path resolves under user.dir,
                                // so its absolute form differs from its own text. For example,
                                // "data" typed with a working directory of /home/u becomes
                                // /home/u/data, not equal to "data", so it is rejected, while
                                // "/home/u/data" is accepted. Returning false keeps the dialog
                                // open.
                                if(newLocation.getAbsolutePath().startsWith(System.getProperty("user.dir")) && !newLocation.getAbsolutePath().equals(newLocation.getPath())) {
                                    Dialogs.showMessageDialog("Please fully specify the location.", "Ambiguous Location", dialog, Dialogs.DialogIcon.INFORMATION);
                                    return false;
                                } else {
                                    //create the directory if it doesn't exist yet
                                    newLocation.mkdirs();
                                    // The result of mkdirs is ignored; existence and write access
                                    // are tested afterwards instead.
                                    if(!newLocation.exists() || !newLocation.canWrite()) {
                                        Dialogs.showMessageDialog("The new location could not be accessed. " +
                                                "\nPlease select a different location.", "Invalid Location", dialog, Dialogs.DialogIcon.INFORMATION);
                                        return false;
                                    } else {
                                        // Only a directory that exists and is writable reaches the
                                        // holder; returning true closes the dialog.
                                        newLocationHolder.set(newLocation);
                                        return true;
                                    }
                                }

                            }
                        },
                        Dialogs.CANCEL
                }, "Invalid Data Location", null, Dialogs.DialogIcon.QUESTION);

                JButton browseButton = new JButton(new AbstractAction("Browse...") {
                    public void actionPerformed(ActionEvent e) {
                        // Browsing starts at the parent of whatever is currently typed, and the
                        // field changes only if a directory is chosen.
                        File result = FileUtils.promptForDirectory(new File(newLocationField.getText()).getParent(), "Select Data Location");
                        if(result != null) {
                            newLocationField.setText(result.getAbsolutePath());
                        }
                    }
                });

                JComponent message1 = Dialogs.createTextComponentForDialog(message, true, options);

                GPanel panel = new GPanel(new BorderLayout());

                GPanel dataLocationPanel = new GPanel(new BorderLayout(5, 0));
                dataLocationPanel.add(newLocationField, BorderLayout.CENTER);
                dataLocationPanel.add(browseButton, BorderLayout.EAST);

                panel.add(message1, BorderLayout.CENTER);
                panel.add(dataLocationPanel, BorderLayout.SOUTH);

                // Returns when OK accepts a location or Cancel is chosen; Cancel leaves the holder
                // null.
                Dialogs.showDialog(options, panel);
            }
        });

        final File newLocation = newLocationHolder.get();

        if(newLocation == null) {
            // Cancelling or closing the dialog ends the process.
            System.exit(0);
        } else {
            DataDirectory.setUserDataDirectory(newLocation);
            String errorMessage = "The data location does not appear valid, please restart " + Program.name() + " and try a different location";
            try {
                //if the directory previously existed, we assume it is a valid Geneious data directory.
                if(!newLocationPreExisted.get()) {
                    // A directory that didn't exist before the dialog is stamped with the current
                    // version before locking. A pre-existing one is left untouched, so the lock
                    // can still report an incompatible version.
                    DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
                }

                // Any result other than success, including alreadyLocked, shows an error and exits
                // without prompting again.
                if(DataDirectoryLock.lockDataDirectory(false) != DataDirectoryLock.LockResult.success) {
                    Dialogs.showMessageDialog(errorMessage);
                    System.exit(0);
                }
            } catch (IOException e) {
                Dialogs.showMessageDialog(errorMessage + ":\n\n" + e.getMessage());
                System.exit(0);
            } catch (BackingStoreException e) {
                Dialogs.showMessageDialog(errorMessage + ":\n\n" + e.getMessage());
                System.exit(0);
            }
        }
    }

    /**
     * Checks on Windows whether the current theme can be used by Java.
     * If it can't, the Windows look and feel is tried; if that fails too, the user is warned
     * and the Metal look and feel is used instead.
     *
     */
    private void checkForUnsupportedWindowsTheme() {
        //don't do anything on non-Windows platforms
        if (com.nordedex.utilities.Utils.getPlatform() != com.nordedex.utilities.Utils.Platform.Windows) {
            return;
        }

        //if theme is supported exit now
        if(isCurrentThemeSupported()) {
            return;
        }

        //Use Windows LAF
        setTheme("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        if(isCurrentThemeSupported()) {
            return;
        }

        // Reached only when both the current theme and the Windows look and feel fail the header
        // test.
        String os = System.getProperty("os.name");
        String version = System.getProperty("java.version");

        //Vista with a Java version other than 1.5
        if (os.contains("Vista") && !version.startsWith("1.5")) {
            // Both warnings share the "invalidWindowsThemeWarning" key, so dismissing either with
            // "don't show again" suppresses the other as well.
            Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning",
                "Unfortunately your system has Java " + version + " installed." +
                " This version of Java has a bug meaning " + Program.name() + " is unable to "+
                "use the standard Windows appearance scheme. " + Program.name() + " will now switch to " +
                "a non-standard appearence theme to avoid this error. " +
                "This will have no impact on the function of " + Program.name() + " - it will only cause it to look slightly ugly." +
                "<br><br>To avoid this problem you can either upgrade the version of Java you have installed, or install the version " +
                "of " + Program.name() + " from our website that comes bundled with a version of Java that does not have this problem.",
                "Unsupported " + os + " Style");
        } else {
            Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning",  "Unfortunately " + Program.name() + " does not support" +
                    " your current " + os + " Apperance settings.\n" +
                    "The default \"" + os + "\" scheme is recommend for use with " + Program.name() + ".\n" +
                    "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" " +
                    "tab and change the \"Windows and buttons\" setting.\n\n" +
                    Program.name() + " will now switch to a non-standard theme to avoid this error. " +
                    "This will have no impact on the function of " + Program.name() + " - it will only cause it to look slightly ugly.",
                    "Unsupported " + os + " Style");
        }
        // Metal is applied whether or not the warning was shown; if it still fails the header
        // test, this is only logged.
        setTheme("javax.swing.plaf.metal.MetalLookAndFeel");
        if(!isCurrentThemeSupported()) {
            Logs.warning("Theme still unsupported!");
        }
    }

    /**
     * Sets the current look and feel by calling UIManager.setLookAndFeel().
     * @param classForLAF The class name specifying the theme.
     * @return <code>true</code> if the call succeeded, <code>false</code> otherwise.
     */
    private static boolean setTheme(String classForLAF) {
        // Every failure prints its stack trace and yields false. All callers in this class ignore
        // the result and test isCurrentThemeSupported instead.
        try {
            UIManager.setLookAndFeel(classForLAF);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks a fresh header's default renderer, created under the current look and feel, to render
     * one cell. Only a NullPointerException marks the theme unsupported; any other exception
     * propagates to the caller.
     */
    private static boolean isCurrentThemeSupported() {
        //check theme is OK by trying to instantiate a table header. If this is successful the theme is supported
        try {
            JTable table = new JTable();
            JTableHeader header = new JTableHeader();
            header.getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0);
            return true;
        } catch(NullPointerException ex) {
            return false;
        }
    }

    /**
     * Has two entry points. uncaughtException serves ordinary threads and delegates without
     * filtering. handle serves the event thread through the system property and filters known
     * runtime errors first.
     */
    public static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

        public void uncaughtException(final Thread thread, final Throwable ex) {
            ErrorUtilities.handleException(thread, ex);
        }

        public void handle(final Throwable throwable) {
            // Filtering needs a non-empty trace whose top frame isn't null; otherwise the
            // throwable goes straight to ErrorUtilities.
            if (throwable.getStackTrace() != null && throwable.getStackTrace().length != 0 && throwable.getStackTrace()[0] != null) {
                // Each row is compared with the top stack frames position by position: entry i
                // must equal frame i's toString(), and null entries count as wildcards. A row
                // matches only when every entry is satisfied. For example, a three-entry row needs
                // frames 0, 1 and 2 to match in order, and an entry beyond the trace depth fails
                // unless it is null.
                for (String[] strings : EXCEPTIONS_TO_IGNORE) {
                    int acceptedCount = 0;
                    int nul = 0;
                    for (int i = 0; i < strings.length; i++) {
                        if (strings[i] == null) {
                            nul++;
                        }
                        if (i < throwable.getStackTrace().length && throwable.getStackTrace()[i].toString().equals(strings[i])) {
                            acceptedCount++;
                        }
                    }
                    // A matching throwable is logged with its stack trace and is not passed on to
                    // ErrorUtilities.
                    if (acceptedCount + nul == strings.length) {
                        Logs.warning("Encountered an error, but masking it because it is a mostly harmless Java bug.");
                        throwable.printStackTrace();
                        return;
                    }
                }
            }
            // Non-matching throwables are reported through the same handler that uncaughtException
            // uses.
            ErrorUtilities.handleException(throwable);
        }

        // Top stack frames of Java runtime errors that are logged instead of reported
        private static String[][] EXCEPTIONS_TO_IGNORE = new String[][] {
                new String[]{"apple.laf.AquaTreeUI$TreeArrowMouseInputHandler.paintOneControl(AquaTreeUI.java:463)"},
                new String[]{"sun.awt.windows.WWindowPeer.updateGC(WWindowPeer.java:196)"},
                new String[]{"sun.awt.windows.WWindowPeer.updateGC(WWindowPeer.java:201)"},
                new String[]{"apple.awt.CWindow.displayChanged(CWindow.java:426)"},
                new String[]{"apple.awt.CGraphicsEnvironment.displayChanged(CGraphicsEnvironment.java:86)"},
                new String[]{"apple.awt.CWindow.displayChanged(CWindow.java:454)"},
                new String[]{"javax.swing.JComponent.repaint(Unknown Source)", "sun.swing.FilePane$2.repaintListSelection(Unknown Source)", "sun.swing.FilePane$2.repaintSelection(Unknown Source)"},
                new String[]{"java.awt.image.PackedColorModel.createBitsArray(PackedColorModel.java:426)"},
                new String[]{"sun.font.FontDesignMetrics.charsWidth(Unknown Source)", "javax.swing.text.Utilities.getTabbedTextOffset(Unknown Source)"},
        };
    }



}
