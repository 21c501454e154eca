/*
 * Starts the application and shuts it down. main hands off to startApplication, which runs on the
 * caller's thread. That method registers error handlers, sets system properties and the look and
 * feel, and locks the data directory, asking for a new one if needed. It then clears the temp
 * folder and runs startup checks before starting a separate thread for configureAndStart.
 * configureAndStart applies config and loads plugins from the arguments. In GUI mode it then
 * builds an ISeekMain, whose constructor runs the splash, services and main-frame sequence; in
 * headless mode it sets the license, initialises plugins and services and runs the headless
 * operation. The static fields preferences, splashWindow and extraPlugins are shared across these
 * steps, and shutdown tears the services down in a fixed order.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.ActionRegistry;
import com.nordedex.iseek.plugin.AppDirectories;
import com.nordedex.iseek.plugin.DropEventHandler;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.iseek.standard.preferences.ConfigFileManager;
import com.nordedex.iseek.standard.preferences.ConfigFileSettings;
import com.nordedex.misc.MemorySettings;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.BackgroundTasks;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.AppDataFiles;
import com.nordedex.utilities.FileSystemUtils;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.LogSuppressor;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionComparator;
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
import javax.swing.table.TableCellRenderer;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

/**
 * Instances exist only to run the GUI startup in the constructor, and all other state is static.
 */
public class ISeekMain {

    /**
     * Assigned in startApplication after the file-based preferences factory property is set, and
     * read later by showTigerWarning; it is null until then.
     */
    private static Preferences preferences;

    /**
     * Created on the EDT by showSplashWindow and read from other threads; it is the owner of
     * startup dialogs and the welcome dialog until the main frame takes over.
     */
    private static SplashWindow splashWindow;

    /**
     * Stays null unless an argument starts with "extraPlugins=", in which case loadPlugins stores
     * the rest split on semicolons, so "extraPlugins=a;b" gives {"a", "b"}; a later such argument
     * replaces an earlier one.
     */
    private static String[] extraPlugins = null;


    /**
     * Hands out the stored array itself, so callers see null when no extraPlugins argument was
     * given.
     */
    public static String[] getExtraPlugins() {
        return extraPlugins;
    }


    /**
     * Builds the splash on the EDT and makes it the default dialog owner, so dialogs raised during
     * startup sit over the splash until the constructor re-points the owner to the main frame.
     */
    private void showSplashWindow() {
        EdtUtilities.runOnEdt(new Runnable() {
            @Override
            public void run() {
                splashWindow = new SplashWindow(true);
                Dialogs.setDefaultDialogOwner(splashWindow);
                splashWindow.fireStatusChange("validating licence...");
                splashWindow.fireStatusChange("Starting " + ApplicationInfo.getProductName() + " ...");
            }
        });
    }

    /**
     * Posts through invokeLater, so any thread may call it; if the splash has not been created yet
     * when the task runs, the status text is dropped.
     */
    public static void setSplashStatus(final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(splashWindow != null) {
                    splashWindow.fireStatusChange(status);
                }
            }
        });
    }

    /**
     * Runs on the "Run ISeekMain.main2()" thread, not the EDT, which the
     * SwingUtilities.invokeAndWait calls below need because invokeAndWait throws an Error when
     * called from the EDT itself.
     */
    private ISeekMain() {
        // Create a Swing component on the EDT early, while the splash window is showing
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new JSpinner();
            }
        });

        showSplashWindow();

        // Loaded here so the final local can be captured by the EDT task that creates
        // MainApplication.
        final Icon icon = IconUtilities.getIcons("geneious_128.png").getOriginalIcon();

        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        // Tooltips stay up for 10000 ms, that is 10 seconds, before being dismissed.
        toolTipManager.setDismissDelay(10000);

        try {

            // The frame and application are created on the EDT, so these references carry them
            // back to this thread; invokeAndWait returns only after the task has run, so the get
            // calls below see the values.
            final AtomicReference<ISeekFrame> frameReference = new AtomicReference<ISeekFrame>();
            final AtomicReference<MainApplication> applicationRef = new AtomicReference<MainApplication>();

            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    applyWindowsLookAndFeel();
                    applicationRef.set(new MainApplication(ApplicationInfo.getProductName(), icon
                            , ApplicationInfo.version.getVersion().toString(), ApplicationInfo.version.getBuildNumber().toString()));
                    frameReference.set(new ISeekFrame(ApplicationInfo.getProductName()));
                    DebugLog.info("after application creation");
                }
            });

            // Runs on the startup thread once the EDT task has finished, so the frame already
            // exists.
            frameReference.get().performInitialisationAfterISeekFrameCreated();

            // Set by the listener when the welcome dialog is dismissed and polled below, which
            // lets service setup run while the dialog is open.
            final AtomicBoolean welcomeDialogDismissed = new AtomicBoolean(false);
            final SimpleListener welcomeDialogListener = new SimpleListener() {
                public void objectChanged() {
                    welcomeDialogDismissed.set(true);
                }
            };

            final ISeekFrame iseekFrame = frameReference.get();
            // The welcome dialog gets its own thread so that initialiseServices on this thread is
            // not held up while it is showing.
            new Thread("show welcome dialog") {
                @Override
                public void run() {
                    ISeekFrame.showWelcomeDialog(splashWindow, welcomeDialogListener);
                }
            }.start();

            initialiseServices(iseekFrame);

            // Blocks this thread in 50 ms steps until the welcome dialog listener fires; startup
            // does not continue past here until it has.
            while(!welcomeDialogDismissed.get()) {
                ThreadUtilities.sleep(50);
            }
            // Then waits for every other window owned by the splash to close, so the main frame is
            // not brought up beneath a dialog still in use.
            while(hasShowingOwnedWindow(splashWindow)) {
                // wait until all windows owned by the splash window have closed
                ThreadUtilities.sleep(50);
            }

            // On the EDT, attaches the frame to the application and switches the default dialog
            // owner and the JOptionPane root frame from the splash to the main frame before
            // initialising the application and stopping the splash.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    applicationRef.get().setDocumentFrame(frameReference.get());
                    Dialogs.setDefaultDialogOwner(frameReference.get());
                    JOptionPane.setRootFrame(frameReference.get());
                    applicationRef.get().initialize();
                    ISeekMain.splashWindow.stop();
                }
            });

            // Called only after the EDT task above has returned, so the application has already
            // been initialised.
            frameReference.get().performInitialisationAfterMainFrameHasBeenInitialised();

            // Action registration runs on an unnamed background thread, so the constructor returns
            // without waiting for it.
            new Thread() {
                @Override
                public void run() {
                    ActionRegistry.initialise();
                }
            }.start();

        } catch (InterruptedException e) {
            // An interrupt during invokeAndWait or sleep is only logged, and the rest of startup
            // is skipped.
            DebugLog.error(StringUtilities.formatStackTrace(e));
        } catch (InvocationTargetException e) {
            // invokeAndWait wraps anything thrown inside its Runnable in this exception, which
            // goes to the error reporter.
            ErrorReporter.report(e);
        }
    }

    /**
     * The order matters: the plugin manager is initialised before the frame creates services, and
     * post-service setup is configured and started before app data files and the background
     * warmup.
     */
    private void initialiseServices(ISeekFrame application) {
        PluginManager.initialise();
        DebugLog.info("before service creation");
        application.createServices();
        DebugLog.info("after service creation");
        PostServiceSetup.configure(false);
        PostServiceSetup.start();
        AppDataFiles.initialise();
        ServiceWarmup.startBackgroundWarmup();
    }

    /**
     * Returns true as soon as one owned window is showing; a frame with no owned windows gives
     * false.
     */
    private static boolean hasShowingOwnedWindow(JFrame frame) {
        Window[] windows = frame.getOwnedWindows();
        for(Window w : windows) {
            if(w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the thread started at the end of startApplication, after the data directory lock and
     * startup checks.
     */
    private static void configureAndStart(String[] args) {

        // Output cleaning is on by default, and the Swing error check is on except in debug
        // builds; each command-line flag can only turn one of them off.
        boolean cleanOutput = true;
        boolean checkForUncaughtSwingErrors = !ApplicationInfo.isDebugBuild();
        for(String arg : args) {
            if(arg.equals("-dontCleanStandardOut")) {
                cleanOutput = false;
            }
            if(arg.equals("-distributionVersion")) {
            }
            if(arg.equals("-dontCheckSwingErrors")) {
                checkForUncaughtSwingErrors = false;
            }
        }
        if(checkForUncaughtSwingErrors) {
            EdtUtilities.installSwingErrorHandler();
        }
        // When cleaning is on, log output from the jmol package and the two named classes is
        // suppressed.
        if(cleanOutput) {
            LogSuppressor.suppressPackage("org.jmol.");
            LogSuppressor.suppressClass("java.awt.datatransfer.SystemFlavorMap");
            LogSuppressor.suppressClass("org.biojava.bio.program.scf");
        }
        // These JVM properties are read by the AWT and Java2D rendering code; the apple ones only
        // take effect on macOS.
        System.setProperty("sun.java2d.print.shapetext", "true");

        System.setProperty("apple.awt.showGrowBox", "true");

        System.setProperty("apple.awt.antialiasing", "on");

        // Antialias fonts.
        System.setProperty("apple.awt.textantialiasing", "on");

        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        // The mode string is compared exactly; the base config is always applied first with a null
        // second argument, and the auto config is applied on top only when the mode matches.
        ConfigFileSettings configFileSettings = ConfigFileManager.getSettings();
        boolean autoConfig = configFileSettings.getMode().equals("Use auto config file");
        ConfigFileManager.applyConfig(configFileSettings, null);
        if(autoConfig) {
            ConfigFileManager.applyAutoConfig(configFileSettings);
        }


        Controller.registerStartupListener(new StartupListener());

        // Plugins named on the command line are loaded before the GUI or headless path is chosen,
        // so both paths see them.
        loadPlugins(args);
        DebugLog.info("build date =" + ApplicationInfo.getBuildDate());        
        if (!Geneious.isHeadless()) {
            long startTime = System.currentTimeMillis();
            // The constructor runs the whole GUI startup before returning, so the time logged
            // below, in milliseconds, covers all of it.
            new ISeekMain();
            long totalTime = System.currentTimeMillis() - startTime;
            DebugLog.debug("took "+ totalTime + " milliseconds to initialise Geneious");
        } else {
            // The license implementation depends on whether the server class can be loaded from
            // the classpath.
            if(isServerPresent()) {
                LicenseManager.setImplementation(new GeneiousServerLicenseImplementation());
            }
            else {
                LicenseManager.setImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
            }
            PluginManager.initialise();
            ServiceCatalog.initialise();
            // The shutdown hook is added only outside a servlet; an IOException from shutdown is
            // rethrown unchecked on the hook thread.
            if(!PrivateApiUtilities.isRunningFromServlet()) {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            ISeekMain.shutdown(false, false);
                        } catch(IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }

            // Runs whatever operation the arguments name, if any, once plugins and services are
            // ready.
            HeadlessOperationUtilities.runHeadlessOperationIfSpecifiedOnCommandLine(args);

            // After the headless operation the JVM exits with status 0, except under tests or a
            // servlet, where the host keeps running.
            if(!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromServlet()) {
                System.exit(0);
            }
        }
    }

    /**
     * Probes the classpath by class name; Class.forName also initialises the class when it is
     * found.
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
     * Each argument is tested in order: first as an existing file path, then for the extraPlugins=
     * prefix, then for LoadPluginsFrom=. An argument naming an existing file is therefore always
     * treated as a plugin file, even if it starts with one of the prefixes, and any other argument
     * is ignored.
     */
    private static void loadPlugins(String[] args) {
        String extraPluginsPrefix = "extraPlugins=";
        List<File> plugins = new ArrayList<File>();
        for(String arg : args) {
            File potentialPlugin = new File(arg);
            if(potentialPlugin.exists()) {
                plugins.add(potentialPlugin);
                continue;
            }
            if(arg.startsWith(extraPluginsPrefix)) {
                extraPlugins = arg.substring(extraPluginsPrefix.length()).split(";");
                continue;
            }

            if(arg.startsWith("LoadPluginsFrom=")) {
                File pluginsFolder = new File(arg.substring("LoadPluginsFrom=".length()));
                // A missing LoadPluginsFrom folder is reported on standard out and skipped; it
                // does not stop startup.
                if(!pluginsFolder.exists()) {
                    System.out.println("Invalid path for LoadPluginsFrom=: " + pluginsFolder.getAbsolutePath() + " does not exist");
                } else {
                    AppDirectories.loadPluginsFrom(pluginsFolder);
                }
                continue;
            }
        }
        // Plugin files are handled only after all arguments are scanned, each passed to the drop
        // handler as if dropped onto the application.
        for(File plugin : plugins) {
            DropEventHandler.handleDroppedFile(plugin);
        }
    }

    public static void main(String[] args) {
        // Marking the run as not a test here means startApplication installs the default uncaught
        // exception handler.
        TestGeneious.setNotRunningTest();
        startApplication(args);
    }

    public static void startApplication(final String[] args) {
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);
        if(Geneious.isHeadless()) {
            // maxMemory is in bytes, so dividing twice by 1024 gives MiB; for example 2147483648
            // bytes prints as 2048.
            System.out.println(ApplicationInfo.getProductName() + " started with "+Runtime.getRuntime().maxMemory()/1024/1024+" MiB of memory");
        }
        TestGeneious.setRunningApplication();
        // The default handler is skipped under tests, but the AWT handler property below is set in
        // every case.
        if(!TestGeneious.isRunningTest()) {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
        }
        System.setProperty("sun.awt.exception.handler", UncaughtHandler.class.getName());

        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // Direct3D rendering is turned off unless the user already set the property, for example
        // with -D on the command line.
        if(System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }
        // Must be set before the Preferences call below, because the Preferences API picks its
        // factory from this property when it is first used.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName()); // Use file based preferences

        preferences = Preferences.userNodeForPackage(ISeekMain.class);

        // Client mode uses the system look and feel except on Linux, where Metal is used.
        if (Geneious.isClient()) {
            if (!SystemUtilities.isLinux()) {
                setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            }
        }

        ApplicationSetup.initialise();

        String noDataLocationHintMessage = "If you store your data on an external drive make sure the drive is connected before starting "+ ApplicationInfo.getShortName() +".";
        try {
            // First run is decided by whether the data directory exists, checked before the lock
            // is acquired.
            PrivateServices.setFirstRun(!AppDataFiles.getDataDirectory().exists());

            // alreadyLocked and upgradeDeclined end the process with status 0, incompatibleVersion
            // and cantWrite ask for another location, and any other result falls through to normal
            // startup.
            DataDirectoryLock.LockResult result = DataDirectoryLock.acquire(false);
            if(result == DataDirectoryLock.LockResult.alreadyLocked) {
                String mesage = ApplicationInfo.getShortName() + " is already running. Only a single instance of " +
                        ApplicationInfo.getShortName() + " can run at one time.";
                String details = "If you are sure " + ApplicationInfo.getShortName() + " is not already running then you may bypass this by deleting " +
                        "the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + ".\n\nThis problem can occur if " +
                        ApplicationInfo.getShortName() + " encounters a serious system error.";
                // The GUI shows a Quit dialog with the lock file path under Details; headless mode
                // logs the same details instead.
                if(!Geneious.isHeadless()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Quit"}, ApplicationInfo.getShortName() + " Is Already Running", null, Dialogs.DialogIcon.INFORMATION);
                    options.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(options, mesage, details);
                } else {
                    DebugLog.error("Data directory locked.  Geneious"+(Geneious.isServer() ? " Server " : "")+" may still be running or may not have been shutdown correctly. "+details);
                }
                System.exit(0);
            }
            else if(result == DataDirectoryLock.LockResult.incompatibleVersion) {
                handleDataLocationProblem("The location where " + ApplicationInfo.getShortName() + " normally stores data has been upgraded to" +
                                        " a newer version of " + ApplicationInfo.getShortName() + " and can no longer be accessed."
                );
            } else if(result ==DataDirectoryLock.LockResult.cantWrite) {
                handleDataLocationProblem(ApplicationInfo.getShortName() + " was unable to save data to the usual location. Please ensure that you have write access to this folder: " +
                        AppDataFiles.getDataDirectory() + "\n" + noDataLocationHintMessage
                );
            }
            else if(result == DataDirectoryLock.LockResult.upgradeDeclined) {
                System.exit(0);
            }
        } catch (IOException e) {
            // The exception text is shortened to its parenthesised part before being shown
            // alongside the data directory path.
            handleDataLocationProblem("The location where " + ApplicationInfo.getShortName() + " normally stores data (" +
                AppDataFiles.getDataDirectory() + ") has become invalid. " + extractParenthesisedText(e) + ". " +
                noDataLocationHintMessage
            );
        }
        // Runs only after the lock is held, so an instance that exits on alreadyLocked never
        // deletes the running instance's temp files.
        clearTempFolder();
        FilePreferencesFactory.startFlushingTimer();

        // An early exit still releases the data directory lock first.
        if(StartupChecks.shouldExitBeforeStart()) {
            DataDirectoryLock.release();
            System.exit(0);
        }
        showTigerWarning();
        // Only in the GUI client of a debug build, a stored max memory that differs from the
        // current one is applied. When setMaxMemory returns null, the preferences are flushed, a
        // restart is prepared, the lock is released and the process exits.
        if(StartupChecks.shouldCheckMemory()) {
            if(!Geneious.isHeadless() && Geneious.isClient() && ApplicationInfo.isDebugBuild()) {
                String previousMaxMemory = MemorySettings.getMemoryPreferences().get(MemorySettings.maxMemoryKey, null);
                if(previousMaxMemory != null) {
                    int previous = Integer.valueOf(previousMaxMemory);
                    if(previous != MemorySettings.getMaxMemory() && MemorySettings.setMaxMemory(previous, MemorySettings.getMemoryOption(previous)) == null) {
                        try {
                            // The flush is needed because the process exits here, before the
                            // normal shutdown that would store preferences.
                            MemorySettings.getMemoryPreferences().flush(); // Need to explicitly store memory size now because we are restarting before app exits normally
                            EdtUtilities.prepareRestart();
                            DataDirectoryLock.release();
                            System.exit(0);
                        } catch (BackingStoreException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        StartupChecks.recordStartup();

        Runnable r = new Runnable() {
            public void run() {
                configureAndStart(args);
            }
        };
        // startApplication returns right after starting this thread, which performs the rest of
        // startup.
        Thread t = new Thread(r, "Run ISeekMain.main2()");
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Agents, services and background tasks are stopped first, plugins are reloaded only for a
     * relaunch, and the data directory lock is closed last with the success flag.
     */
    public static void shutdown(boolean relaunch, boolean successfullyShutDown) throws IOException {
        AgentManager.stopAll();
        ServiceManager.shutdown();
        BackgroundTasks.shutdown();
        if(relaunch) PluginManager.reloadPlugins();
        DocumentCache.clear();
        FilePreferencesFactory.shutdown();
        DataDirectoryLock.close(successfullyShutDown);
    }

    private static void showTigerWarning() {
        // Returns unless running on macOS Tiger outside a test.
        if(!(EdtUtilities.isMacOsTiger() && !TestGeneious.isRunningTest()) ) {
            return;
        }

        // The stored version defaults to "0" when no warning has been given yet.
        int comparison = VersionComparator.compare(preferences.get("warnedAboutTigerInVersion", "0"), Geneious.getVersion());
        // The warning shows only when compare returns -1 or -2; 0 or above, meaning this or a
        // newer version was already warned, and -3 or below show nothing. The current version is
        // then stored so the warning does not repeat.
        if(comparison < 0 && comparison > -3) {
            preferences.put("warnedAboutTigerInVersion", Geneious.getVersion());
            String message = "<html><b>Mac OS 10.4 Tiger is not officially supported by " + Geneious.getName()+" " +Geneious.getVersion() +".</b><br><br>" +
                    Geneious.getName() +" will continue to run but it is not guaranteed to be fully functional. Support for " +
                    "Mac OS Tiger will be completely removed from future versions of " + Geneious.getName()+".<br><br>" +
                    "Please consider upgrading your operating system.</html>";
            Dialogs.showMessageDialog(message, "Unsupported Operating System", null, Dialogs.DialogIcon.WARNING);
        }
    }

    private static void clearTempFolder() {
        // The whole temp directory is deleted and then created again empty, and the duration is
        // logged against a threshold of 100.
        File tempDirectory = AppDataFiles.getTempDirectory();
        long startTime = DebugLog.startTimer();
        FileUtilities.deleteDirectory(tempDirectory, ProgressListener.EMPTY); // delete temp files from previous runs in case they weren't cleared last time
        tempDirectory.mkdirs();
        DebugLog.logDuration(startTime, 100, "clear temp folder " + tempDirectory);
    }

    /**
     * Returns the text between the first "(" and the next ")", so "open failed (Permission
     * denied)" gives "Permission denied". Without both brackets it returns the whole message
     * wrapped in brackets.
     */
    private static String extractParenthesisedText(IOException ex) {
        String message = ex.getMessage();
        int a = message.indexOf("(");
        int b = message.indexOf(")", a);
        // When "(" is missing, a is -1 and indexOf searches from the start, so the check covers
        // both brackets.
        if(a == -1 || b == -1) {
            return "(" + message + ")";
        }
        return message.substring(a + 1, b);
    }

    /**
     * Headless mode cannot ask for a location, so it logs a hint about the dataLocation property
     * and exits with status 1.
     */
    private static void handleDataLocationProblem(final String message) {
        if(Geneious.isHeadless()) {
            DebugLog.error(message+" You can specify a different data location by setting the system property dataLocation"+(Geneious.isServer() ? " in your application server" : "."));
            System.exit(1);
        }
        final AtomicReference<File> newDataLocation = new AtomicReference<File>(null);
        final AtomicBoolean dataLocationValid = new AtomicBoolean(false);

        // The dialog is built and shown on the EDT, with a text field holding the current data
        // directory path and a Browse button beside it.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                final JTextField newLocationField = new JTextField(AppDataFiles.getDataDirectory().getPath());
                final String message2 = message + "\n\nPlease select a new location:";
                final Dialogs.DialogAction[] actions = new Dialogs.DialogAction[2];
                actions[0] = new DataLocationOkAction(this, "OK", newLocationField);
                actions[1] = Dialogs.CANCEL;
                final Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions, "Invalid Data Location", null, Dialogs.DialogIcon.QUESTION);
                JButton browse = new JButton(new AbstractAction("Browse...") {
                    public void actionPerformed(ActionEvent e) {
                        // The file chooser opens in the parent folder of whatever path is
                        // currently typed.
                        File selected = FileSystemUtils.selectFile(new File(newLocationField.getText()).getParent(), "Select Data Location");
                        if(selected != null) {
                            newLocationField.setText(selected.getAbsolutePath());
                        }
                    }
                });
                JComponent body = Dialogs.createTextComponentForDialog(message2, true, options);
                GPanel container = new GPanel(new BorderLayout());
                GPanel bottomPanel = new GPanel(new BorderLayout(5, 0));
                bottomPanel.add(newLocationField, BorderLayout.CENTER);
                bottomPanel.add(browse, BorderLayout.EAST);
                container.add(body, BorderLayout.CENTER);
                container.add(bottomPanel, BorderLayout.SOUTH);
                Dialogs.showDialog(options, container);
            }
        });
        // If no location has been recorded when the dialog closes, the process exits with status
        // 0.
        if(newDataLocation.get() == null) {
             System.exit(0);
        }
        AppDataFiles.setDataDirectory(newDataLocation.get());

        String message3 = "The data location does not appear valid, please restart " + ApplicationInfo.getShortName() + " and try a different location";
        try {
            if(!dataLocationValid.get()) {
                // Unless the location was already marked valid, asking for the temp directory
                // exercises the new location and throws if it cannot be used.
                AppDataFiles.getTempDirectory(); // checks the new location
            }
            // The new location must also take the lock; any result other than success, or either
            // exception below, shows message3 and exits with status 0.
            if(DataDirectoryLock.acquire(false) != DataDirectoryLock.LockResult.success) {
                Dialogs.showMessageDialog(message3);
                System.exit(0);
            }
        } catch (IOException e1) {
            Dialogs.showMessageDialog(message3 + ":\n\n" + e1.getMessage());
            System.exit(0);
        } catch (BackingStoreException e1) {
            Dialogs.showMessageDialog(message3+":\n\n"+e1.getMessage());
            System.exit(0);
        }
    }

    /**
     * Sets the theme to something supported by Geneious
     */
    private void applyWindowsLookAndFeel() {
        // Only Windows is handled: a theme that already renders is kept, otherwise the Windows
        // look and feel is tried, then the user is warned once through the
        // "invalidWindowsThemeWarning" key and Metal is set.
        if(EdtUtilities.getPlatform() != Utils.Platform.Windows) {
            return;
        }

        if(isLookAndFeelWorking()) {
            return;
        }

        // Try to set Windows LAF.
        setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        if(isLookAndFeelWorking()) {
            return;
        }


        String osName = System.getProperty("os.name");
        String javaVersion = System.getProperty("java.version");

        // Vista with a Java version other than 1.5
        if(osName.contains("Vista") && !javaVersion.startsWith("1.5")) {

            Dialogs.showOkDialogWithDontShowAgain(null,
                    "invalidWindowsThemeWarning", 
                    "Unfortunately your system has Java " + javaVersion + " installed. This version of Java has a bug meaning " + ApplicationInfo.getShortName() + " is unable to " +
                    "use the standard Windows appearance scheme. " + ApplicationInfo.getShortName() + " will now switch to a non-standard appearence theme to avoid this error. " +
                    "This will have no impact on the function of " + ApplicationInfo.getShortName() + " - it will only cause it to look slightly ugly." +
                    "<br><br>To avoid this problem you can either upgrade the version of Java you have installed, or install the version" +
                    " of " + ApplicationInfo.getShortName() + " from our website that comes bundled with a version of Java that does not have this problem.",
                    "Unsupported " + osName + " Style"
            );

        }
        else {
            Dialogs.showOkDialogWithDontShowAgain(null,
                    "invalidWindowsThemeWarning",
                    "Unfortunately " + ApplicationInfo.getShortName() + " does not support" +
                            " your current " +osName+ " Apperance settings.\n" +
                            "The default \"" + osName + "\" scheme is recommend for use with " +
                            ApplicationInfo.getShortName() + ".\n" +
                            "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" " +
                            "tab and change the \"Windows and buttons\" setting.\n\n" +
                            ApplicationInfo.getShortName() + " will now switch to a non-standard theme to avoid this error. " +
                            "This will have no impact on the function of " + ApplicationInfo.getShortName() + " - it will only cause it to look slightly ugly.",
                    "Unsupported " + osName + " Style"
            );
        }

        // Switch to Metal, assuming it will work.  If not, we're out of options.
        setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");

        // If Metal fails too, the error is only logged and startup continues with that look and
        // feel.
        if(!isLookAndFeelWorking()) {
            DebugLog.error("Theme still unsupported!");
        }
    }

    /**
     * Returns true when UIManager accepts the class; each of the four failures prints its stack
     * trace and returns false.
     */
    private static boolean setLookAndFeel(String className) {
        try {
            UIManager.setLookAndFeel(className);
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
     * Asks a fresh table header's default renderer for a cell component; a NullPointerException is
     * taken to mean the theme is broken, and any other exception propagates.
     */
    private static boolean isLookAndFeelWorking() {
        try {
            JTable invisibleTable = new JTable();
            JTableHeader tableHeader = new JTableHeader();
            TableCellRenderer cellRenderer = tableHeader.getDefaultRenderer();
            cellRenderer.getTableCellRendererComponent(invisibleTable,"",false, false, 0, 0);
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    /**
     * Set as the default thread handler and named in the AWT handler property. In a servlet it
     * logs at SEVERE and lets the process run on, headless it prints the trace to standard out and
     * exits with status 1, and in the GUI it goes to the error reporter.
     */
    public static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            if(PrivateApiUtilities.isRunningFromServlet())  {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Uncaught exception occurred: "+e.getMessage(), e);
            }
            else if(Geneious.isHeadless()) {
                System.out.println("Uncaught exception occurred: "+e.getMessage());
                e.printStackTrace(System.out);
                System.exit(1);
            }
            else {
                ErrorReporter.report(t, e);
            }
        }

        /**
         * Each row holds consecutive stack frame strings in StackTraceElement.toString form, some
         * with a file and line and some with Unknown Source; one row begins with two null entries.
         */
        private static String[][] ignoredStackTraces = {
                new String[] {	"apple.laf.AquaTreeUI$TreeArrowMouseInputHandler.paintOneControl(AquaTreeUI.java:463)"},
                new String[] {	"sun.awt.windows.WWindowPeer.updateGC(WWindowPeer.java:196)"},
                new String[] {	"sun.awt.windows.WWindowPeer.updateGC(WWindowPeer.java:201)"},
                new String[] {	"apple.awt.CWindow.displayChanged(CWindow.java:"},
                new String[] {	"apple.awt.CGraphicsEnvironment.displayChanged(CGraphicsEnvironment.java:86)"},
                new String[] {	"javax.swing.JComponent.repaint(Unknown Source)","sun.swing.FilePane$2.repaintListSelection(Unknown Source)", "sun.swing.FilePane$2.repaintSelection(Unknown Source)"},
                new String[] {	"java.awt.image.PackedColorModel.createBitsArray(PackedColorModel.java:426)"},
                new String[] {	"sun.font.FontDesignMetrics.charsWidth(Unknown Source)", "javax.swing.text.Utilities.getTabbedTextOffset(Unknown Source)"},
                new String[] {  "sun.font.FontDesignMetrics.charsWidth(FontDesignMetrics.java:492)", "javax.swing.text.Utilities.getTabbedTextOffset(Utilities.java:381)"},
                new String[] {  "org.jmol.viewer.Viewer.setShapeProperty(Unknown Source)" },
                new String[] {  null, null, "org.jmol.viewer.Eval.expression(Unknown Source)"},
                new String[] {  "org.jmol.viewer.Viewer.getModelCount(Unknown Source)"},
                new String[] {  "org.jmol.viewer.Viewer.getModelSetProperty(Unknown Source)"},
                new String[] {  "org.jmol.g3d.Graphics3D.downsampleFullSceneAntialiasing(Unknown Source)"},
                new String[] {  "org.jmol.viewer.Compiler.compile0(Unknown Source)"},
                new String[] {  "java.lang.String.substring(String.java:1937)", "org.jmol.viewer.Compiler.compile0(Unknown Source)"},
                new String[] {  "java.awt.font.TextLayout.checkTextHit(Unknown Source)"
                            ,   "java.awt.font.TextLayout.getCaretInfo(Unknown Source)"
                            ,   "java.awt.font.TextLayout.getCaretInfo(Unknown Source)"
                },
                new String[] {
                     "java.util.Arrays$ArrayList.<init>(Unknown Source)"
                    ,"java.util.Arrays.asList(Unknown Source)"
                    ,"sun.awt.shell.Win32ShellFolderManager2.isFileSystemRoot(Unknown Source)"
                }
        };

    }

}
