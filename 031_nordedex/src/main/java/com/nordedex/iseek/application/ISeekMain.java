/*
 * Starts the desktop or headless application. run2 sets JVM-wide properties, the
 * uncaught-exception handler, preferences and look and feel, then checks the clock, locks and
 * validates the data directory, clears the temp folder and shows Java warnings before handing off
 * to startApplication on a new thread. startApplication reads command-line switches, loads
 * preferences and plugins, then either constructs ISeekMain for the GUI or, when headless,
 * registers a licence implementation, loads services, installs a shutdown hook calling shutdown2
 * and runs the requested operation. The static fields preferences, splashWindow, extraPluginPaths,
 * shuttingDown and hangChecker carry state between these steps.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentStorage;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.iseek.plugin.PluginLoader;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.iseek.plugin.fileimport.FileImportHandler;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.iseek.standard.preferences.AutoConfigSetting;
import com.nordedex.iseek.standard.preferences.PreferenceLoader;
import com.nordedex.misc.PluginSetVersions;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileCacheManager;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.HangChecker;
import com.nordedex.utilities.PlatformUtilities;
import com.nordedex.utilities.StandardOutputFilter;
import com.nordedex.utilities.Utils;
import com.exe4j.Controller;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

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
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.JTableHeader;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.Log;
import unnamed.TaskManager;
import unnamed.UrlProvider;

public class ISeekMain {

    /**
     * Assigned once in run2 from the file-backed preferences factory; checkJava6Warning reads and
     * writes its version key here, so it must be set before that check runs.
     */
    private static Preferences preferences;

    /**
     * Null until createSplash's Swing task runs; isSplashVisible and updateSplashStatus both test
     * for null because they can be called before that.
     */
    private static SplashWindow splashWindow;

    /**
     * Null unless an "extraPlugins=" argument is given; the rest of that argument is split on ';',
     * so "extraPlugins=a;b" yields ["a", "b"], and a later such argument replaces the earlier
     * array.
     */
    private static String[] extraPluginPaths;

    /**
     * Preference key holding the last application version for which the Java 6 warning was shown,
     * compared against the running version in checkJava6Warning.
     */
    private static final String warnedAboutJava6Key = "warnedAboutJava6InVersion";
    static final String printUserHomeAndExitAction = "PrintUserHomeAndExit";
    static final String printDyldLibraryPathAndExitAction = "PrintDyldLibraryPathAndExit";
    /**
     * Argument prefix whose remainder is a directory path; loadPluginsFromArguments passes that
     * path to PluginLoader only if it exists.
     */
    public static final String loadPluginsFromPrefix = "LoadPluginsFrom=";

    /**
     * Returns null when no "extraPlugins=" argument was passed.
     */
    public static String[] getExtraPluginPaths() {
        return extraPluginPaths;
    }

    /**
     * Making the splash the default dialog owner means startup dialogs are parented to it, which
     * is why the constructor later waits until no window owned by the splash is showing.
     */
    private void createSplash() {
        PlatformUtilities.runOnSwingThread(new Runnable() {
            public void run() {
                splashWindow = new SplashWindow(true);

                //Set the default owner so that if dialogs popup like for example Datadir locked It will be parented to the SplashWindow.
                Dialogs.setDefaultDialogOwner(splashWindow);

                splashWindow.fireStatusChange("validating licence...");
                splashWindow.fireStatusChange("Starting " + BuildInfo.getFullName() + " ...");
            }
        });
    }

    /**
     * False both before the splash has been created and whenever it is not visible.
     */
    public static boolean isSplashVisible() {
        return splashWindow != null && splashWindow.isVisible();
    }

    /**
     * Can be called from any thread; the update is queued on the event thread and silently dropped
     * if no splash exists yet.
     */
    public static void updateSplashStatus(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(splashWindow != null) {
                    splashWindow.fireStatusChange(text);
                }
            }
        });
    }

    /**
     * Performs the whole GUI startup and blocks the calling thread until the main frame is
     * initialised; startApplication times this constructor to log how long startup took.
     */
    private ISeekMain() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new JSpinner();
            }
        });
        createSplash();
        final Icon icon = IconUtilities.getIcons("geneious_128.png").getOriginalIcon();

        // The shared tooltip manager affects every tooltip in the application: each now stays up
        // for 10000 ms, that is 10 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(10000);

        try {
            // The objects are built inside the Swing task below and handed back to this thread
            // through these references, since the anonymous Runnable can only capture final
            // locals.
            final AtomicReference<ISeekFrame> frameRef = new AtomicReference<ISeekFrame>();
            final AtomicReference<MainApplication> appRef = new AtomicReference<MainApplication>();
            // The look and feel is set before the application and frame are created so their
            // components are built with it; this call blocks until the event thread has finished
            // the task.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setWindowsLookAndFeel();
                    appRef.set(new MainApplication(BuildInfo.getFullName(), icon, BuildInfo.version.getVersionNumber().toString(), BuildInfo.version.getBuildNumber().toString()));
                    frameRef.set(new ISeekFrame(BuildInfo.getFullName()));

                    Log.debug("after application creation");
                }
            });

            // Runs on this startup thread, not the event thread, after the frame exists.
            frameRef.get().performInitialisationAfterISeekFrameCreated();

            // Set by the listener when the welcome dialog is dismissed, which can happen on
            // another thread; the polling loop below reads it, hence the atomic type.
            final AtomicBoolean dismissed = new AtomicBoolean(false);
            final SimpleListener dismissListener = new SimpleListener() {
                public void objectChanged() {
                    dismissed.set(true);
                }
            };

            // The welcome dialog gets its own thread so that initializeServices can load plugins
            // and services on this thread while the dialog is open.
            new Thread("show welcome dialog") {
                @ Override
        public void run() {
                    ISeekFrame.showWelcomeDialog(splashWindow, dismissListener);
                }
            }.start();

            initializeServices(frameRef.get());

            //bit of a hack, but wait for the dialog to be dismissed before we continue
            while(!dismissed.get()) {
                ThreadUtilities.sleep(50);
            }

            updateSplashStatus(BuildInfo.getFullName() + ". Building caches...");
            // The splash text is switched to a cache message only for the duration of the viewer
            // warm-up, then restored.
            ViewerWarmUp.warmUp();
            updateSplashStatus("Starting " + BuildInfo.getFullName() + " ...");
            //wait until no window owned by the splash is showing
            boolean hasWindows = hasOpenWindows(splashWindow);
            while(hasWindows) {
                ThreadUtilities.sleep(50);
                hasWindows = hasOpenWindows(splashWindow);
            }

            // On the event thread the default dialog owner and JOptionPane root frame move from
            // the splash to the main frame before application initialisation, so dialogs raised
            // from then on attach to the main frame, and the splash is stopped last.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    appRef.get().setDocumentFrame(frameRef.get());
                    Dialogs.setDefaultDialogOwner(frameRef.get());
                    JOptionPane.setRootFrame(frameRef.get());
                    appRef.get().initialize();
                    splashWindow.stop();
                }
            });

            // Second frame initialisation step, run on this thread only after the application's
            // initialize has completed on the event thread.
            frameRef.get().performInitialisationAfterMainFrameHasBeenInitialised();
            
            // Resuming document operations on a separate unnamed thread lets the constructor
            // return without waiting for them.
            new Thread(){
                @Override
                public void run() {
                    DocumentOperationManager.resumeOperations();
                }
            }.start();
        } catch(InterruptedException ex) {
            Log.warning(StringUtilities.formatStackTrace(ex));
        } catch(InvocationTargetException ex) {
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Plugins are loaded before the frame creates services, then options profiles are initialised,
     * sample files copied and imported if new, and finally the data location is initialised; all
     * of this runs while the welcome dialog is showing.
     */
    private void initializeServices(ISeekFrame frame) {
        PluginRegistry.loadPlugins();
        Log.debug("before service creation");
        frame.createServices();
        Log.debug("after service creation");
        PublicApiComponentsAccessor.initializeOptionsProfiles();
        SampleDocuments.copySampleFiles(false);
        SampleDocuments.importSampleDocumentsIfNew();
        DataLocation.initialize();
    }

    /**
     * Returns true if any window directly owned by the frame is showing; an empty owned-window
     * array gives false.
     */
    private static boolean hasOpenWindows(JFrame frame) {
        Window[] windows = frame.getOwnedWindows();
        for(Window w : windows) {
            if(w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the "Run ISeekMain.main2()" thread started at the end of run2, after the data
     * location has been locked.
     */
    private static void startApplication(String[] args) {

        // Output filtering is on by default, and Swing error checking is on by default only in
        // non-distribution builds; the switches below can turn either off.
        boolean cleanStandardOut = true;
        boolean checkSwingErrors = !BuildInfo.isDistributionBuild();
        for(String arg : args) {
            if(arg.equals("-dontCleanStandardOut")) {
                cleanStandardOut = false;
            }
            if (arg.equals("-distributionVersion")){
            }
            if (arg.equals("-dontCheckSwingErrors")){
                checkSwingErrors = false;
            }

            // Expects "-doThisAction:NAME"; the split must give exactly two parts, so an argument
            // with a second ':' is ignored. A recognised action exits the JVM immediately, before
            // later arguments are read.
            if(arg.startsWith("-doThisAction:")) {
                String[] actionParts = arg.split(":");
                if (actionParts.length == 2) {
                    runStartupCommand(actionParts[1]);
                }
            }
        }
        System.out.println("java.library.path=" + System.getProperty("java.library.path"));
        if (checkSwingErrors) {
            PlatformUtilities.installSwingErrorChecking();
        }
        
        if (cleanStandardOut) {
            // Registers these packages and classes with StandardOutputFilter so their console
            // output is filtered; skipped when "-dontCleanStandardOut" is given.
            StandardOutputFilter.filterPrefix("org.jmol.");
            StandardOutputFilter.filterSource("java.awt.datatransfer.SystemFlavorMap");
            StandardOutputFilter.filterSource("org.biojava.bio.program.scf");
        }

        System.setProperty("sun.java2d.print.shapetext", "true");
        // The apple.awt properties are read by the macOS Java runtime and have no effect on other
        // platforms.
        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");

        String renderingProperty = "VALUE_RENDER_SPEED";

        System.setProperty("apple.awt.rendering", renderingProperty);

        AutoConfigSetting ac = PreferenceLoader.loadAutoConfigSetting();
        // Auto-config is active only when the setting's value is exactly "Use auto config file";
        // the ordinary preferences are loaded first and the auto-config file is then applied on
        // top of them.
        boolean autoConfig = ac.getValue().equals("Use auto config file");
        PreferenceLoader.loadPreferences(ac, null);

        if (autoConfig) {
             PreferenceLoader.loadAutoConfigFile(ac);
        }

        Controller.registerStartupListener(new ExeStartupListener());
        // Plugins and files named on the command line are handled after preferences load but
        // before the GUI or headless services start.
        loadPluginsFromArguments(args);
        Log.debug("build date =" + BuildInfo.getBuildDate());

        if (!Geneious.isHeadless()) {
            // Because the constructor blocks until the main frame is ready, this elapsed time
            // covers the full GUI startup.
            long time = System.currentTimeMillis();
            new ISeekMain();
            time = System.currentTimeMillis() - time;
            Log.info("took " + time + " milliseconds to initialise Geneious");
        } else {
            // The licence implementation is chosen by whether the server class is on the
            // classpath, and it is registered before plugins and services are loaded.
            if (isServerPresent()) {
                LicenseBridge.registerImplementation(new GeneiousServerLicenseImplementation());
            } else {
                LicenseBridge.registerImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
            }
            PluginRegistry.loadPlugins();
            ServicesBootstrap.getServices();
            if (!PrivateApiUtilities.isRunningFromServlet()) {
                // Inside a servlet no hook is installed; otherwise JVM exit flags shutdown and
                // runs shutdown2 without plugin cleanup and with cleanDataDirectoryLock false.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @ Override
        public void run() {
                        markShuttingDown();
                        try {
                            shutdown2(false, false);
                        } catch (IOException e) {
                            //Should not be thrown as we pass false for throwExceptionIfCantReleaseLock
                            throw new IllegalStateException("Should not have thrown IOException because we passed in false for throwExceptionIfCantReleaseLock", e);
                        }
                    }
                });
            }
            // After the command-line operation (if any) finishes the JVM exits with status 0,
            // unless running a test or inside a servlet, where control returns to the caller.
            HeadlessOperationUtilities.runHeadlessOperationIfSpecifiedOnCommandLine(args);
            if (!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromServlet()) {
                System.exit(0);
            }

        }
    }

    /**
     * Any other action name is ignored and startup carries on.
     */
    private static void runStartupCommand(String action) {
        if(action.equals("PrintUserHomeAndExit")) {
            System.out.println("Path=" + System.getenv("Path"));
            System.exit(0);
        } else if(action.equals("PrintDyldLibraryPathAndExit")) {
            System.out.println("DYLD_LIBRARY_PATH=" + System.getenv("DYLD_LIBRARY_PATH"));
            System.exit(0);
        }
    }

    /**
     * Probes the classpath by loading the class by name; a ClassNotFoundException means no server,
     * and the class is initialised as a side effect when found.
     */
    private static boolean isServerPresent() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Each argument is first tested as an existing file path, so an argument that names an
     * existing file is queued for import even if it starts with a prefix. For example
     * "LoadPluginsFrom=/opt/p" sets the plugins location to /opt/p if that directory exists,
     * otherwise prints a message and continues.
     */
    private static void loadPluginsFromArguments(String[] args) {
        String extraPluginsArgumentPrefix = "extraPlugins=";
        List<File> extraPluginFiles = new ArrayList<File>();
        for(String arg : args) {
            File possibleFile = new File(arg);
            if(possibleFile.exists()) {
                extraPluginFiles.add(possibleFile);
            } else if(arg.startsWith(extraPluginsArgumentPrefix)) {
                extraPluginPaths = arg.substring(extraPluginsArgumentPrefix.length()).split(";");
            } else if(arg.startsWith(loadPluginsFromPrefix)) {
                File pluginLoc = new File(arg.substring(loadPluginsFromPrefix.length()));
                if (pluginLoc.exists()) {
                    PluginLoader.setPluginsLocation2(pluginLoc);
                } else {
                    System.out.println("Invalid path for " + loadPluginsFromPrefix + ": " + pluginLoc.getAbsolutePath() + " does not exist");
                }
            }
        }
        // Queued files are imported only after every argument has been scanned, in argument order.
        for(File plugin : extraPluginFiles) {
            FileImportHandler.importFile(plugin);
        }
    }

    public static void main(String[] args) {
        // Marking the run as not a test first makes the isRunningTest checks in run2 and
        // startApplication install the global exception handler and allow System.exit.
        TestGeneious.setNotRunningTest();
        run2(args);
    }

    /**
     * Order matters: headless state must be set before any isHeadless check, and the preferences
     * factory property before the first Preferences call, because java.util.prefs reads it on
     * first use. The method returns once the startup thread is launched; it may instead exit the
     * JVM or return early on a preference failure.
     */
    public static void run2(final String[] args) {

        checkJvmFlags();

        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);

        if (Geneious.isHeadless()) {
            // maxMemory is in bytes; dividing twice by 1024 gives MiB, for example 2147483648
            // becomes 2048.
            long memory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
            System.out.println(BuildInfo.getFullName() + " started with " + memory + " MiB of memory");
        }
        
        TestGeneious.setRunningApplication();
        // The global handler is installed only outside tests.
        if (!TestGeneious.isRunningTest()) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }

        System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // Direct3D is turned off only when the property was not already given on the command line,
        // so an explicit setting wins.
        if(System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        try {
            preferences = Preferences.userNodeForPackage(ISeekMain.class);
        } catch (RuntimeException e) {
            // Startup is abandoned with a dialog only when the handled exception is an
            // IOException; any other failure leaves preferences unset and startup continues.
            Throwable ex = ErrorReporter.handleException(e);
            if (ex instanceof IOException) {
                Dialogs.showMessageDialog("Cannot start Geneious due to preference failure.  Reason: " + ex.getMessage(),"Cannot Start Geneious");
                return;
            }
        }

        if (Geneious.isClient()) {
            // Client mode uses the platform's own look and feel, except on Linux where Metal is
            // forced.
            if (!SystemUtilities.isLinux()) {
                setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            }
        }

        SettingsFlusher.start();

        checkClockStuckAtMidnight();

        String driveHint = "If you store your data on an external drive make sure the drive is connected before starting " +
                                BuildInfo.getShortName() + ".";
        try {
            // Recorded before prepareDataLocation runs, so it reflects whether the data directory
            // existed when the application was launched.
            boolean isNewInstallation = !DataLocation.getDataDirectory().exists();
            com.nordedex.geneious.common.privateapi.InstallationState.setNewInstallation(isNewInstallation);

            // alreadyLocked ends the run; incompatibleVersion and cantWrite ask for a new location
            // through showDataLocationError, which returns only after that location is locked;
            // upgradeDeclined exits; any other result continues.
            DataDirectoryLock.LockResult result = DataDirectoryLock.prepareDataLocation(false);
            if(result == DataDirectoryLock.LockResult.alreadyLocked) {
                String title = "Data Location Already In Use";
                String primary = "<html><b>Another copy of " + BuildInfo.getShortName() + " is already using your data.</b><br><br>" +
                        "A data location can only be used by one copy of " + BuildInfo.getShortName() + " at a time. " +
                        "Geneious may already be running on your computer or somebody else may be using the same data location " +
                        "if it is stored on a network drive.";
                String secondary = "If you are sure " + BuildInfo.getShortName() + " is not already running then you may bypass this " +
                        "by deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + ".\n\n" +
                        "This problem can occur if " + BuildInfo.getShortName() + " encounters a serious system error.";

                if(!Geneious.isHeadless()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { "Quit" }, title, null, Dialogs.DialogIcon.INFORMATION);
                    options.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(options, primary, secondary);
                } else {
                    Log.warning("Data directory locked.  Geneious" + (Geneious.isServer() ? " Server " : "") +" may still be running or may not have been shutdown correctly. " + secondary);
                }
                // Exits with status 0 after the dialog closes, since "Quit" is its only button.
                System.exit(0);
            } else if(result == DataDirectoryLock.LockResult.incompatibleVersion) {
                showDataLocationError("The location where " + BuildInfo.getShortName() + " normally stores data has been upgraded to" +
                        " a newer version of " + BuildInfo.getShortName() + " and can no longer be accessed.");
            } else if(result == DataDirectoryLock.LockResult.cantWrite) {
                showDataLocationError(BuildInfo.getShortName() + " was unable to save data to the usual location. Please ensure " +
                        "that you have write access to this folder: " + DataLocation.getDataDirectory() + "\n" + driveHint);
            } else if(result == DataDirectoryLock.LockResult.upgradeDeclined) {
                System.exit(0);
            }
        } catch(IOException e) {
            showDataLocationError("The location where " + BuildInfo.getShortName() + " normally stores data (" + DataLocation.getDataDirectory() + ") has become invalid. " +
                    extractErrorDetail(e) + ". " + driveHint);
        }

        // The temp folder is cleared only after the data location has been settled, because
        // DataLocation supplies the temp directory.
        clearTempFolder();

        if(!Geneious.isHeadless()) {
            startHangChecking();
        }

        FilePreferencesFactory.startFlushingTimer();

        // The old-Java prompt comes first; the old-version prompt is shown only if the user did
        // not choose to quit. If either asks to exit, the data lock is released before the JVM
        // stops.
        boolean exit = showOldJavaWarning();
        if (!exit) {
            exit = VersionsRunManager.confirmOldVersionStart();
        }
        if (exit) {
            DataDirectoryLock.unlockQuietly();
            System.exit(0);
        }
        checkJava6Warning();
                
        // Only for a newer-version run of a GUI client distribution build. If the stored
        // plugin-set build number differs from the current one and its release directory cannot be
        // found, the preferences are flushed and a restart hook is added before exiting; if the
        // flush fails, the trace is printed and startup continues without a restart.
        if(VersionsRunManager.isNewerVersionRun() && !Geneious.isHeadless() && Geneious.isClient() && BuildInfo.isDistributionBuild()) {
            String oldPluginSetBuildNumberAsString = PluginSetVersions.getPreferences().get(PluginSetVersions.PLUGIN_SET_BUILD_NUMBER_KEY, null);
            if (oldPluginSetBuildNumberAsString != null) {
                int oldPluginSetBuildNumber = Integer.valueOf(oldPluginSetBuildNumberAsString);
                if (oldPluginSetBuildNumber != PluginSetVersions.getCurrentPluginSetBuildNumber()
                        && PluginSetVersions.findReleaseDirectory(oldPluginSetBuildNumber, PluginSetVersions.getReleaseDirectoryPath(oldPluginSetBuildNumber)) == null) {
                    try {
                        PluginSetVersions.getPreferences().flush();
                        PrivateApiUtilities.addShutdownHookToRestartGeneious();
                        DataDirectoryLock.unlockQuietly();
                        
                        System.exit(0);
                    } catch (BackingStoreException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        VersionsRunManager.markVersionRun();

        final Runnable applicationRunnable = new Runnable() {
            public void run() {
                startApplication(args);
            }
        };


        // Startup continues on this non-daemon thread, which keeps the JVM alive after main
        // returns.
        final Thread startUp = new Thread(applicationRunnable, "Run ISeekMain.main2()");

        startUp.setPriority(Thread.NORM_PRIORITY);
        startUp.start();


    }

    /**
     * Reads the clock twice, one second apart, so that a launch landing exactly on midnight does
     * not raise the warning; only a clock that reads 00:00:00.000 both times is reported.
     */
    private static void checkClockStuckAtMidnight() {
        //Check whether the system clock is working, or get stuck at midnight.
        if (isClockStuckAtMidnight()) {
            ThreadUtilities.sleep(1000);
            if (isClockStuckAtMidnight()) {
                TalkbackClient.reportEvent("ClockStuckAtMidnight");
                Dialogs.showMessageDialog("<html>It appears your system clock isn't working properly. It seems to be stuck at midnight.<br><br>" +
                            "Geneious is unlikely to function correctly.", "Clock not working");
            }
        }
    }

    /**
     * True only when the current time in the default time zone is exactly 00:00:00.000; for
     * example 00:00:00.001 gives false.
     */
    private static boolean isClockStuckAtMidnight() {
        Calendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(System.currentTimeMillis());
        return gregorianCalendar.get(Calendar.HOUR_OF_DAY) == 0 && gregorianCalendar.get(Calendar.MINUTE) == 0 &&
                                gregorianCalendar.get(Calendar.SECOND) == 0 && gregorianCalendar.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * Only for non-distribution builds on a 64-bit VM. Both flags must appear verbatim among the
     * JVM input arguments; for example passing only -XX:+UseCompressedOops fails, and on Java 6 or
     * later the exception stops run2 before anything else is set up.
     */
    private static void checkJvmFlags() {
        if (BuildInfo.isDistributionBuild() || !SystemUtilities.is64BitVM()) {
            return;
        }
        java.lang.management.RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        List<String> args = rt.getInputArguments();
        boolean hasUseCompressedOopsFlag = false;
        boolean hasConMarkSweepGC = false;
        for (String arg : args) {
            if("-XX:+UseCompressedOops".equals(arg)) {
                hasUseCompressedOopsFlag = true;
            }
            if("-XX:+UseConcMarkSweepGC".equals(arg)) {
                hasConMarkSweepGC = true;
            }
        }
        if(!hasUseCompressedOopsFlag || !hasConMarkSweepGC) {
            String warning = "64 bit VMs need -XX:+UseCompressedOops and -XX:+UseConcMarkSweepGC or free memory tests " +
                    "don't work leading to out of memory errors";
            if(SystemUtilities.isJava6OrLater()) {
                throw new IllegalStateException(warning);
            } else {
                Log.warning(warning);
            }
        }
    }

    /**
     * Set by markShuttingDown, for example from the headless shutdown hook; nothing in this class
     * resets it.
     */
    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

    public static boolean isShuttingDown() {
        return shuttingDown.get();
    }

    public static void markShuttingDown() {
        shuttingDown.set(true);
    }

    /**
     * Shuts components down in a fixed order: tasks, agents, note types, URL provider, services
     * and file cache, then plugins only when cleanPlugins is true, then document storage and
     * preference files, with the data directory lock released last.
     */
    public static void shutdown2(boolean cleanPlugins, boolean cleanDataDirectoryLock) throws IOException {
        TaskManager.shutdown();
        AgentStore.shutdown();
        NoteTypeStorage.getNoteTypeStorage().shutdown();
        UrlProvider.getInstance().shutdown();
        ServiceRegistry.shutdownServices();
        FileCacheManager.shutdown();
        if (cleanPlugins) {
            PluginRegistry.shutdown();
        }
        DocumentStorage.shutdown();
        FilePreferencesFactory.shutdown();
        DataDirectoryLock.unlock(cleanDataDirectoryLock);
    }

    private static void checkJava6Warning() {
        // Shown only on a Mac, and only once per version: the stored version defaults to "0", so
        // the first run of any version compares greater and continues.
        if(!SystemUtilities.isMac() || com.nordedex.utilities.VersionUtilities.compareVersions(preferences.get(warnedAboutJava6Key, "0"), Geneious.getVersion()) >= 0) {
            return;
        }

        // The version is stored before the hardware and OS checks, so a Mac that turns out to
        // support Java 6 is also not checked again until a newer version runs.
        preferences.put(warnedAboutJava6Key, Geneious.getVersion());

        String message;
        String title;

        String arch = System.getProperty("os.arch");
        // PowerPC Macs get the hardware message; all others get the OS message only when
        // isMacOsSupportingJava6 returns false.
        if(arch.equalsIgnoreCase("ppc")) {
            message = "<html><h3>This computer will not be able to run future releases of Geneious</h3>" +
                    "Geneious is moving to Java 6 to provide greater security, performance and usability. " +
                    "Unfortunately your computer is not able to run Java 6 because it has a PPC processor.<br><br>" +
                    "You can continue using this version of Geneious but if you wish to upgrade to our next major release," +
                    " you will need to use an Intel based Mac with Mac OS X 10.6 or later.";
            title = "Unsupported Hardware";
        } else {
            boolean macOsSupportsJava6 = isMacOsSupportingJava6();
            if(macOsSupportsJava6) {
                return;
            }

            message = "<html><h3>Mac OS will need to be upgraded to run future releases of Geneious</h3>" +
                    "Geneious is moving to Java 6 to provide greater security, performance and usability. " +
                    "Unfortunately you don't have Java 6 because you are using an older version of Mac OS X.<br><br>" +
                    "You can continue using this version of Geneious but if you wish to upgrade to our next major release," +
                    " you will need to upgrade to Mac OS X 10.6 (Snow Leopard) or later.";
            title = "Unsupported Operating System";
        }

        message += "<br><br>Questions? Email <a href=\"mailto:" + BuildInfo.getSupportEmail() + "\">support@company.example</a> or " +
                "<a href=\"" + UrlProvider.getInstance().getUrl("JAVA6_DETAILS") + "\">read more</a>.</html>";

        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue"}, title, null, Dialogs.DialogIcon.WARNING), message);
    }

    /**
     * Decided by prefix of the os.version property: "10.4" gives false, "10.5" depends on 64-bit
     * capability, and any other version gives true.
     */
    private static boolean isMacOsSupportingJava6() {
        //returns false if this version of Mac OS X can't run Java 6

        //Mac OS 10.4?
        if(System.getProperty("os.version").startsWith("10.4")) {
            return false;
        }
        //Mac OS 10.5 only on 64 bit capable Macs
        if(System.getProperty("os.version").startsWith("10.5")) {
            return is64BitMac();
        }

        //Other versions of OS X
        return true;
    }

    /**
     * Runs sysctl for the hw.cpu64bit_capable key; a non-zero exit code, interruption, I/O error
     * or any stderr output are all treated as 64-bit capable, and only stdout of exactly "0"
     * yields false.
     */
    private static boolean is64BitMac() {

        final StringBuilder stdoutSb = new StringBuilder();
        final StringBuilder stderrSb = new StringBuilder();
        Execution.OutputListener outputListener = new Execution.OutputListener() {

            public void stdoutWritten(String text) {
                stdoutSb.append(text);
            }

            public void stderrWritten(String text) {
                stderrSb.append(text);
            }
        };
        Execution execution = new Execution(new String[] { "sysctl", "-n", "hw.cpu64bit_capable" }, ProgressListener.EMPTY,
                                  outputListener, (String) null, false);

        try {
            int code = execution.execute();

            if(code != 0) {
                System.err.println("sysctl returned exit code " + code + " - assuming this is 64 bit capable Mac");
                return true;
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return true;
        }

        if(stderrSb.length() > 0) {
            System.err.println("sysctl returned an error: \"" + stderrSb + "\" - assuming this is 64 bit capable Mac");
            return true;
        }

        return !stdoutSb.toString().equals("0");
    }

    /**
     * Deletes the whole temp directory with its contents and recreates it empty; a line is logged
     * only when this takes longer than 100 ms.
     */
    private static void clearTempFolder() {
        File tempDirectory = DataLocation.getTempDirectory();
        long time = Log.startTiming();
        FileUtilities.deleteDirectory(tempDirectory, ProgressListener.EMPTY);
        tempDirectory.mkdirs();
        Log.logIfSlow(time, 100, "clear temp folder " + tempDirectory);
    }

    /**
     * Returns the text inside the first pair of brackets, for example "open failed (permission
     * denied)" gives "permission denied"; without a bracket pair the whole message is wrapped in
     * brackets, so "disk gone" gives "(disk gone)".
     */
    private static String extractErrorDetail(IOException e) {
        String errorMessage = e.getMessage();
        int firstBracket = errorMessage.indexOf("(");
        int secondBracket = errorMessage.indexOf(")", firstBracket);
        if(firstBracket == -1 || secondBracket == -1) {
            return "(" + errorMessage + ")";
        }
        return errorMessage.substring(firstBracket + 1, secondBracket);
    }

    private static void showDataLocationError(final String message) {
        // Headless runs cannot prompt, so the message is logged with a hint about the dataLocation
        // property and the JVM exits with status 1.
        if(Geneious.isHeadless()) {
            Log.warning(message + " You can specify a different data location by setting the system property dataLocation" + (Geneious.isServer()?
                    " in your application server" : "."));
            System.exit(1);
        }

        final AtomicReference<File> result = new AtomicReference<File>(null);
        final AtomicBoolean configChanged = new AtomicBoolean(false);
                // Blocks until the dialog closes; OK stores the field's text as the new location,
                // while Cancel leaves the result null.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        final JTextField newLocationField = new JTextField(DataLocation.getDataDirectory().getPath());
                        String completeMessage = message + "\n\n" + "Please select a new location:";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                                new Dialogs.DialogAction("OK") {
                                    @Override
                                    public boolean performed(GDialog dialog) {
                                        result.set(new File(newLocationField.getText()));
                                        return true;
                                    }
                                },
                                Dialogs.CANCEL },
                                "Invalid Data Location", null, Dialogs.DialogIcon.QUESTION);

                        // Browsing starts in the parent of the path currently typed; a cancelled
                        // chooser returns null and leaves the field unchanged.
                        JButton browseButton = new JButton(new AbstractAction("Browse...") {
                            public void actionPerformed(ActionEvent e) {
                                File newChosenLocation = com.nordedex.utilities.FileChooser.chooseDirectory(new File(newLocationField.getText()).getParent(), "Select Data Location");
                                if(newChosenLocation != null) {
                                    newLocationField.setText(newChosenLocation.getAbsolutePath());
                                }
                            }
                        });
                        JComponent dialogComponent = Dialogs.createTextComponentForDialog(completeMessage, true, dialogOptions);
                        GPanel options = new GPanel(new BorderLayout());
                        GPanel locationField = new GPanel(new BorderLayout(5, 0));
                        locationField.add(newLocationField, BorderLayout.CENTER);
                        locationField.add(browseButton, BorderLayout.EAST);
                        options.add(dialogComponent, BorderLayout.CENTER);
                        options.add(locationField, BorderLayout.SOUTH);
                        Dialogs.showDialog(dialogOptions, options);
                    }
                });

        if(result.get() == null) {   // user pressed cancel
            System.exit(0);
         }

        // The chosen directory is applied and locked again; any result other than success, or an
        // exception, shows a message and exits, so this method returns only with a usable, locked
        // location.
        DataLocation.setDataDirectory(result.get());
        String errorMessage = "The data location does not appear valid, please restart " + BuildInfo.getShortName() + " and try a different location";
        try {
            if(!configChanged.get()) {
                DataLocation.getTempDirectory();
            }
            if(DataDirectoryLock.prepareDataLocation(false) != DataDirectoryLock.LockResult.success) {
                Dialogs.showMessageDialog(errorMessage);
                System.exit(0);
             }
        } catch(IOException ex) {
             Dialogs.showMessageDialog(errorMessage + ":\n\n" + ex.getMessage());
             System.exit(0);
        } catch(BackingStoreException ex) {
             Dialogs.showMessageDialog(errorMessage + ":\n\n" + ex.getMessage());
             System.exit(0);
        }
    }

    /**
     * Returns true only when the user picked "Quit"; on a Mac "Continue" is also offered,
     * elsewhere "Quit" is the only button.
     */
    private static boolean showOldJavaWarning() {
        String version = System.getProperty("java.version");
        if(isOldJavaVersion(version)) {
            String message = "<html><b>You are using an old version of Java (" + version + ") that may contain serious bugs that can crash Geneious.</b><br><br>";
            if(SystemUtilities.isMac()) {
                message += "Please update Java using \"Software Update\" in the Apple menu.";
            } else {
                message += "You must update Java or install the version of Geneious that comes bundled with Java.";
            }
            message += "</html>";

            String result;
            String exit = "Quit";
            String[] options = SystemUtilities.isMac() ? new String[] {"Continue", exit} : new String[] {exit};
            result = Dialogs.showDialog(new Dialogs.DialogOptions(options, "Please Update Java", null, Dialogs.DialogIcon.WARNING), message);
            return exit.equals(result);
        }
        return false;
    }

    /**
     * Minimum accepted update numbers: Java 6 update 18 on Linux and 26 elsewhere, Java 7 update
     * 3.
     */
    final static int minJava6Update = SystemUtilities.isLinux() ? 18 : 26;
    final static int minJava7Update = 3;

    /**
     * @param version Java version string
     * @return true if the version is older than the minimum supported Java 6 or Java 7 update
     */
    static boolean isOldJavaVersion(String version) {
        // For example on Windows "1.6.0_20" is old (20 < 26) but on Linux it is not; "1.7.0" and
        // "1.7.0_2" are old, "1.7.0_45", "1.8.0_5" and null are not; an unparsable suffix such as
        // "1.6.0_20-ea" prints a trace and counts as not old.
        boolean oldJre = false;
        String unInitialized = "1.6.0_";

        String updatePrefixJre = unInitialized;

        if(version!= null && version.startsWith(updatePrefixJre)) {
            try {
                int i = Integer.parseInt(version.substring(updatePrefixJre.length()));
                oldJre = i < minJava6Update;
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String updatePrefixJDK = "1.7.0";
        if(updatePrefixJDK.equals(version)) {
            oldJre = true;
        }
        updatePrefixJre = updatePrefixJDK + "_";
        if(version != null && version.startsWith(updatePrefixJre)) {
            try {
                int i = Integer.parseInt(version.substring(updatePrefixJre.length()));
                oldJre = i < minJava7Update;
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return oldJre;
    }

    /**
     * Applies only on Windows and runs on the event thread inside the constructor. If the current
     * look and feel fails the rendering probe, the Windows look and feel is tried; if that also
     * fails, the user is warned and Metal is used.
     */
    private void setWindowsLookAndFeel() {
        if (PlatformUtilities.getPlatform() != Utils.Platform.Windows) {
            return;
        }

        if (!isLookAndFeelSupported()) {
            setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            if (!isLookAndFeelSupported()) {
                String os = System.getProperty("os.name");
                String jreVersion = System.getProperty("java.version");
                // The two warnings share one don't-show-again key, so suppressing either one
                // suppresses both.
                if(os.contains("Vista") && !jreVersion.startsWith("1.5")) {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", "Unfortunately your system has Java " + jreVersion + " installed." +
                        " This version of Java has a bug meaning " + BuildInfo.getShortName() + " is unable to use the standard Windows appearance scheme. " +
                        BuildInfo.getShortName() + " will now switch to a non-standard appearence theme to avoid this error. " +
                        "This will have no impact on the function of " + BuildInfo.getShortName() + " - it will only cause it to look slightly ugly.<br><br>" +
                        "To avoid this problem you can either upgrade the version of Java you have installed, or install the version of " +
                        BuildInfo.getShortName() + " from our website that comes bundled with a version of Java that does not have this problem.", "Unsupported " + os +" Style");
                } else {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", "Unfortunately " + BuildInfo.getShortName() + " does not support" +
                            " your current " + os + " Apperance settings.\n" +
                            "The default \""  + os + "\" scheme is recommend for use with " + BuildInfo.getShortName() + ".\n" +
                            "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" " +
                            "tab and change the \"Windows and buttons\" setting.\n\n" +
                            BuildInfo.getShortName() + " will now switch to a non-standard theme to avoid this error. " +
                            "This will have no impact on the function of " + BuildInfo.getShortName() + " - it will only cause it to look slightly ugly.", "Unsupported "+ os + " Style");
                }
                setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                if (!isLookAndFeelSupported()) {
                    Log.warning("Theme still unsupported!");
                }
            }
        }
    }

    /**
     * Returns true on success; every failure is printed to the console and reported as false.
     */
    private static boolean setLookAndFeel(String classname) {
        try {
            UIManager.setLookAndFeel(classname);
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

    private static boolean isLookAndFeelSupported() {
        try {
            // a broken look and feel throws a NullPointerException when rendering a table header
            JTable table = new JTable();
            // Only a NullPointerException counts as unsupported; any other exception from the
            // probe propagates to the caller.
            new JTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0);
            return true;
        } catch(NullPointerException e) {
            return false;
        }
    }

    /**
     * Handles exceptions in three modes: inside a servlet it logs at SEVERE and keeps running;
     * headless it prints to standard output and exits with status 1; otherwise the thread and
     * exception go to ErrorReporter.
     */
    public static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            if(PrivateApiUtilities.isRunningFromServlet()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Uncaught exception occurred: " + e.getMessage(), e);
            } else if (Geneious.isHeadless()) {
                System.out.println("Uncaught exception occurred: " + e.getMessage());
                e.printStackTrace(System.out);
                System.exit(1);
            } else {
                ErrorReporter.handleUncaughtException(t, e);
            }
        }

        public void reportError(Throwable t) {
            ErrorReporter.handleException(t);
        }
    }

    /**
     * Stays null in headless runs or when the disableHangChecking property is set;
     * pauseHangChecking checks for that.
     */
    public static HangChecker hangChecker = null;

    private static void startHangChecking() {
        // Any value of the property, even an empty string, disables hang checking.
        boolean noCheckHangs = System.getProperty("disableHangChecking", null) != null;
        if(!noCheckHangs) {
            // Uses a timeout of 60 * 1000 = 60000 ms; a detected hang is reported and the report
            // is cleared once the hang resolves.
            hangChecker = new HangChecker(60 * 1000, new HangChecker.Listener() {
                public void hangDetected(String stackTrace) {
                    ErrorReporter.reportHang(stackTrace);
                }

                public void hangResolved() {
                    ErrorReporter.clearHangReport();
                }
            });
            hangChecker.setEnabled(true);
        }
    }

    /**
     * Disables the checker and resets its timeout to 30 * 1000 = 30000 ms; does nothing when no
     * checker exists, and nothing in this class enables it again.
     */
    public static void pauseHangChecking() {
        if (hangChecker != null) {
            hangChecker.setEnabled(false);
            hangChecker.resetTimeout(30*1000);
        }
    }
}
