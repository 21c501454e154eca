/*
 * Starts the application in either desktop or headless form. main reads early flags and calls
 * startGeneious, which sets JVM properties and the look and feel, runs environment checks, locks
 * the data directory and clears the temp folder. It then starts a license-loading thread and a
 * separate startup thread that runs startApplication. startApplication either runs the headless or
 * command-line job behind a shutdown hook, or constructs ISeekMain to drive the splash, welcome
 * dialog, service creation and main frame. The threads share static state: waitForLicenseLoaded
 * polls licenseLoaded, status text is posted to splashWindow on the event thread, and a started.up
 * marker in the data directory exists only while a GUI start is in progress.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.task.TaskRunner;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.common.talkback.geneious.TalkbackStartup;
import com.nordedex.geneious.common.urls.UrlStringsService;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.ssl.CompositeTrustManager;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.cli.CliArguments;
import com.nordedex.iseek.application.cli.GeneiousCli;
import com.nordedex.iseek.application.launcherwrapper.FileMessageReader;
import com.nordedex.iseek.application.launcherwrapper.GeneiousUrlHandler;
import com.nordedex.iseek.application.launcherwrapper.MacOsLauncher;
import com.nordedex.iseek.application.launcherwrapper.WindowsLaunchPipeClient;
import com.nordedex.iseek.application.versioncheck.BetaExpiryChecker;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.iseek.standard.preferences.AppSettings;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.misc.MemoryArguments;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.DocumentPreferenceFlusher;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangDetector;
import com.nordedex.utilities.LoggerSuppressor;
import com.nordedex.utilities.LookAndFeelInitializer;
import com.nordedex.utilities.MemoryUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;
import com.nordedex.utilities.parsing.JavaVersionChecker;
import com.nordedex.windows.WindowsPipeClient;

import java.awt.AWTError;
import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.JTableHeader;

import jebl.util.ProgressListener;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import sun.misc.Signal;

/**
 * @noinspection UseOfSystemOutOrSystemErr
 */
public class ISeekMain {
    /**
     * Name of the thread that runs startApplication. The exception handler compares thread names
     * against it to decide whether an uncaught startup error ends the process, and Talkback is
     * told to ignore it.
     */
    private static final String startupThreadName = "startup geneious";
    /**
     * Usage-tracking logger. The static block below forwards each of its messages to ActivityLog
     * at debug level, and startApplication logs the startup duration through it.
     */
    private static final Logger logger = UsageTrackingConstants.getUsageLogger();
    public static final String distributionVersionOption = "-distributionVersion";
    private static final String ignoreJavaVersionProperty = "ignoreJavaVersion";
    private static final String nordedexProjectProperty = "com.nordedex.geneious.biomattersproject";
    /**
     * Computed during class initialization, before the static block runs. In server mode
     * detectServer also sets ignoreJavaVersion, which makes checkJavaVersion return early.
     */
    private static boolean runningAsServer = detectServer();
    /**
     * Points at the started.up marker in the data directory. It is created after the lock succeeds
     * in GUI mode and deleted when GUI startup finishes, so a leftover file on the next start
     * means the previous start did not complete.
     */
    private static File startedUpMarkerFile;
    private static final boolean alwaysEnabled = true;
    /**
     * Created on the event thread by showSplash and read there by status updates. It stays null in
     * headless runs, which is why every UI update checks it for null first.
     */
    private static SplashWindow splashWindow;
    /**
     * Filled from an extraPlugins= argument split on ';'. It is null when no such argument was
     * given.
     */
    private static String[] extraPlugins;
    /**
     * Taken in the static block when the class loads. startApplication subtracts it to report
     * total startup time.
     */
    private static final long startTimeMillis;
    /**
     * True only while initializeWhileWelcomeShown is creating services and preparing folders.
     */
    private static AtomicBoolean servicesInitializing = new AtomicBoolean(false);

    public static final String printUserHomeOption = "PrintUserHomeAndExit";
    private static final String printDyldPathOption = "PrintDyldLibraryPathAndExit";
    /**
     * Prefix whose remainder is a plugin folder. processArguments uses the folder only if it
     * exists.
     */
    public static final String loadPluginsFromPrefix = "LoadPluginsFrom=";

    /**
     * Set by loadLicense after the license implementation is installed, and polled by
     * waitForLicenseLoaded. Because the flag is atomic, the plain write to licenseLoadTimeMillis
     * made before set is visible to any thread that has seen the flag true.
     */
    private static AtomicBoolean licenseLoaded = new AtomicBoolean(false);
    private static long licenseLoadTimeMillis = 0;
    private static String startedUpFileName = "started.up";

    static {
        // Forwards usage-logger output into the activity log. Null events and null messages are
        // dropped rather than logged as the text null.
        logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent loggingEvent) {
                if(loggingEvent != null) {
                    Object aMessage = loggingEvent.getMessage();
                    if(aMessage != null) {
                        ActivityLog.debug(aMessage.toString());
                    }
                }
            }

            @Override
            public void close() {
            }

            // No layout is needed, because only the raw message object is converted with toString.
            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        startTimeMillis = SystemUtilities.milliTime();
    }

    /**
     * After startGeneious sets the factory property, this node should be a FilePreferences; the
     * data-location check in startGeneious verifies that.
     */
    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(ISeekMain.class);
    }

    /**
     * Returns the field itself, which is null when no extraPlugins= argument was passed.
     */
    public static String[] getExtraPlugins() {
        return extraPlugins;
    }

    /**
     * Builds the splash on the event thread and blocks until it exists, so later status updates
     * have a target. Making it the default dialog owner lets runWhenFrameShowing detect startup
     * dialogs by looking at the splash's owned windows.
     */
    private static void showSplash() {
        Utils.invokeNowOrWait(new Runnable() {
            public void run() {
                splashWindow = new SplashWindow(alwaysEnabled);
                Dialogs.setDefaultDialogOwner(splashWindow);
                splashWindow.fireStatusChange("Starting " + AppBuild.getAppName() + " ...");
            }
        });
    }

    /**
     * Null or empty text becomes 'Loading...'. The message is logged on the calling thread at
     * once, while the splash update is posted to the event thread and skipped when there is no
     * splash, as in headless runs.
     */
    public static void setStatus(String status) {
        if (status == null || status.isEmpty())
            status = "Loading...";

        ActivityLog.info("Status: " + status);
        final String statusText = status;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (splashWindow != null) {
                    splashWindow.fireStatusChange(statusText);
                }
            }
        });
    }

    /**
     * Posts a too-slow notice to the splash on the event thread; nothing happens when there is no
     * splash.
     */
    public static void showSlowWarning(String action, final int numberOfSeconds) {
        final String actionMessage = action;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (splashWindow != null)
                    splashWindow.addDeveloperTooSlowWarningToSplashScreen(actionMessage, numberOfSeconds);
            }
        });
    }

    /**
     * Measures from startTimeMillis to ActivityLog.now(), so the caller must take its start value
     * from the same clock. A call from LocalDatabasePlugin's getServices is treated as a known
     * slow call: it is logged as a warning and never shown to the user. Other slow calls log an
     * error in non-dev builds and a warning in dev builds, and they reach the splash only when
     * complainToUser is true.
     */
    public static void reportSlowCall(long startTimeMillis, long maxSeconds, boolean complainToUser, String className, String methodName, String argumentsAsString) {
        long endTimeMillis = ActivityLog.now();
        long durationMillis = endTimeMillis - startTimeMillis;
        long durationSeconds = durationMillis / 1000;

        if(durationSeconds >= maxSeconds * 1000) {
            String durationAsString = ActivityLog.formatDuration(durationSeconds);
            String message = "Too slow, please fix: Took " + durationAsString + " calling " + className + "." + methodName + argumentsAsString;

            // a known very slow call
            boolean ignoreWarning = className.contains("LocalDatabasePlugin") && methodName.contains("getServices");

            if(AppBuild.isDevBuild() || ignoreWarning) {
                ActivityLog.warn(message);
            } else {
                ActivityLog.error(message);
            }

            String simpleClassName = getSimpleName(className);

            if(!ignoreWarning && complainToUser) {
                // Builds a label such as 'Foo.load' from className com.x.Foo and methodName
                // load(). An empty method name leaves just 'Foo'.
                String methodDescription = simpleClassName + (methodName.length() > 0 ? "." + methodName.replace("()", "") : "");
                showSlowWarning(methodDescription + " (" + durationAsString + ")", (int)durationSeconds / 1000);
            }

        }
    }

    /**
     * Keeps the text after the last dot, so com.x.Foo gives Foo. A name with no dot, or whose only
     * dot is its first character, is returned unchanged because the index must be above zero.
     */
    public static String getSimpleName(String className) {
        String simpleClassName = className;
        int index = simpleClassName.lastIndexOf('.');
        if(index > 0) {
            simpleClassName = simpleClassName.substring(index + 1);
        }

        return simpleClassName;
    }

    /**
     * Runs the GUI startup sequence on the startup thread and returns only after the main frame is
     * showing and its post-initialisation has run. The frame itself is built on the event thread.
     * The license wait, update check, service creation and cache warm-up run here, which keeps the
     * event thread free for the splash and the welcome dialog.
     */
    private ISeekMain() {
        ToolTipManager.sharedInstance().setDismissDelay(60000); // by default the tip will close after 4 sec which is too soon
        try {
            // Holds the frame built on the event thread, so that both this thread and the TERM
            // handler can reach it.
            final AtomicReference<ISeekFrame> iSeekFrame = new AtomicReference<ISeekFrame>();
            ThreadUtilities.invokeAndWait(new Runnable() {

                public void run() {
                    // The look and feel is settled before the frame exists, because Swing
                    // components take their UI delegates from the look and feel current when they
                    // are created.
                    applyWindowsTheme();
                    iSeekFrame.set(new ISeekFrame(AppBuild.getAppName()));
                    ActivityLog.info("after application creation");
                }
            });

            // On SIGTERM the signal thread hands the work to the event thread, where the frame is
            // marked as closed by the signal and then goes through its normal close request.
            Signal termSignal = new Signal("TERM"); // SIGTERM
            Signal.handle(termSignal, signal -> ThreadUtilities.invokeNowOrLater(() -> {
                iSeekFrame.get().setClosedViaTermSignal();
                iSeekFrame.get().requestClose();
            }));

            // main initialization
            waitForLicenseLoaded();
            // This status appears only after the license thread started by startGeneious has
            // finished, because waitForLicenseLoaded blocks until then.
            setStatus("License Loaded");

            // The welcome dialog runs on its own thread, so the update check and service creation
            // below go ahead while it is open. This flag tells the wait loop further down when the
            // user is done with the dialog.
            final AtomicBoolean doneWelcome = new AtomicBoolean(false);

            Thread welcomeThread = new Thread("show welcome dialog") {
                public void run() {
                    ISeekFrame.showWelcomeDialog(splashWindow);
                    doneWelcome.set(true);
            }};

            welcomeThread.start();

            setStatus("Checking for updates...");
            long startTime = ActivityLog.now();
            BetaExpiryChecker expiryChecker = new BetaExpiryChecker();
            expiryChecker.checkBetaExpiry();
            reportSlowCall(startTime, 50, true, "BetaExpiry", "checkAndWarn", "");
            setStatus("");
            // Runs while the welcome dialog is still open and returns before the wait loop below
            // starts.
            initializeWhileWelcomeShown(iSeekFrame.get());

            // Wait for user to finish with welcome dialog
            while(!doneWelcome.get()) {
                ThreadUtilities.sleep(50);
            }

            // If the user changed the data location from the welcome dialog, plugins are being
            // restarted. The main frame is not built until that restart finishes.
            while (ISeekFrame.isStartingPluginsAfterShutdown()) {
                ActivityLog.warn("Waiting for plugin initialization to complete after changing data location from welcome dialog");
                ThreadUtilities.sleep(50);
            }

            // When the user was never asked about usage tracking, the prompt is marked as shown
            // and tracking is switched off. Tests are exempt, as are versions not above 6.0.0 once
            // minor numbers are ignored. The dev-only dialog appears only when not running from a
            // distribution.
            if (!UsageTrackingSettings.wasPromptShown() && !TestGeneious.isRunningTest() &&
                    VersionNumberUtilities.compareIgnoringMinorVersionNumbers(Geneious.getVersion(), "6.0.0") > 0) {
                ActivityLog.error("user has not been asked about usage tracking, disabling usage tracking");
                if (!PrivateApiUtilities.isRunningFromADistribution()) {
                    Dialogs.showMessageDialog("<b>Dev-only message</b>: For some reason you have not been asked whether you would like to participate in usage tracking. If you think you should have been asked then talk to a usage tracking developer. <b>Usage tracking will now be disabled</b>.", "Not asked about usage tracking");
                }
                UsageTrackingSettings.markDisplayed();
                UsageTrackingSettings.setEnabled(false);
            }
            ActivityLog.debug("UserDataDirectory=" + DataLocation.get());

            // startGeneious has already checked and locked the data directory, so its absence at
            // this point stops startup with an exception.
            if (!DataLocation.get().exists())
                throw new RuntimeException("UserDataDirectory doesn't exist! '" + DataLocation.get() + "'");

            setStatus("Building caches...");
            PerformanceWarmup.warmUp();

            setStatus("Loading interface...");
            // Waits until no dialog owned by the splash is showing. It then builds and shows the
            // frame on the event thread, makes the frame the owner for later dialogs and option
            // panes, and closes the splash.
            runWhenFrameShowing(() -> {
                iSeekFrame.get().initializeComponents();
                iSeekFrame.get().setVisible(true);
                Dialogs.setDefaultDialogOwner(iSeekFrame.get());
                JOptionPane.setRootFrame(iSeekFrame.get());
                MacOsLauncher.setEnabled(true);
                splashWindow.stop();
            });

            // Runs on the startup thread once the frame is visible.
            iSeekFrame.get().performInitialisationAfterMainFrameHasBeenInitialised();

            // Operations are resumed on a new thread, so this constructor returns without waiting
            // for them.
            new Thread(OperationRegistry::resumeOperations).start();
        } catch(InterruptedException e) {
            ActivityLog.error(StringUtilities.formatStackTrace(e));
        } catch (InvocationTargetException e) {
            ErrorUtilities.handleException(e);
        }

    }
    public static boolean isInitializingServices() {
        return servicesInitializing.get();
    }
    /**
     * Called on the startup thread while the welcome dialog is open. It creates the frame's
     * services, options profiles and sample documents, then prepares the data folders. The flag
     * stays true for this whole span, so isInitializingServices reports it.
     */
    private void initializeWhileWelcomeShown(ISeekFrame iSeekFrame) {
        ActivityLog.info("initializeStuffWhileWelcomeDialogDisplayed");
        servicesInitializing.set(true);
        ActivityLog.info("before service creation");
        iSeekFrame.createServices();
        ActivityLog.info("after service creation");
        PublicApiComponentsAccessor.initializeOptionsProfiles();
        SampleImporter.copySampleFiles(false);
        SampleImporter.importSampleDocumentsOnStartup();

        DataLocation.prepareFolders();
        servicesInitializing.set(false);
        ActivityLog.info("done initializeStuffWhileWelcomeDialogDisplayed");
    }

    /**
     * Runs the given code on the EDT once no window owned by the splash window is showing.
     *
     * @param uiComponents - the runnable to execute on the EDT
     */
    private static void runWhenFrameShowing(Runnable uiComponents) {
        Utils.prepareWindowing();

        final AtomicBoolean finished = new AtomicBoolean(false);
        // Each pass runs the check on the event thread. When a splash-owned window is still
        // showing, this thread sleeps 50 ms, which leaves the event thread free for the user to
        // close that window. The runnable runs once, inside the same event-thread task that found
        // no owned window, so the check and the run cannot be separated by other event-thread
        // work. splashWindow must already exist.
        while(!finished.get()) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if(!isAnyOwnedWindowShowing(splashWindow)) { // no dialog owned by the splash window is showing
                        uiComponents.run();
                        finished.set(true);
                    }
                }
            });
            if(!finished.get()) {
                ThreadUtilities.sleep(50);
            }
        }
    }

    /**
     * getOwnedWindows can include windows that are closed but still owned, so only windows that
     * are currently showing count.
     */
    private static boolean isAnyOwnedWindowShowing(JFrame jFrame) {
        Window[] sets = jFrame.getOwnedWindows();
        for (Window r : sets) {
            if(r.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the startup thread, which startGeneious starts after the data directory is locked.
     * It applies proxies, the look and feel and the command-line arguments. It then takes either
     * the headless path, which installs a license, starts services and runs the job, or the GUI
     * path, which constructs ISeekMain.
     */
    private static void startApplication(String[] args) {
        // Swing error dialogs are installed only when AppBuild.isDevBuild() is false and
        // -dontCheckSwingErrors is absent.
        boolean dontInstallSwingErrorDialogs = !AppBuild.isDevBuild();

        if(Arrays.asList(args).contains("-dontCheckSwingErrors")) {
            dontInstallSwingErrorDialogs = false;
        }

        // Launcher pipes are handled only for desktop sessions.
        if (!Geneious.isHeadless()) {
            handleNamedPipeArguments(args);
        }

        ActivityLog.info("java.library.path=" + System.getProperty("java.library.path"));

        if (dontInstallSwingErrorDialogs) {
            Utils.installSwingErrorDialogs();
        }

        // These rendering hints are set before any main frame is built on the GUI path.
        System.setProperty("sun.java2d.print.shapetext", "true");
        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        // The auto-config choice is read before the settings are applied. When the stored value is
        // exactly 'Use auto config file', the auto-config proxy is applied after the basic
        // settings.
        ProxySettings proxySettings = AppSettings.loadProxySettings();
        boolean isAutoConfigFile = proxySettings.getAutoConfigFile().equals("Use auto config file");
        AppSettings.applyProxySettings(proxySettings,(JDialog)null);
        if (isAutoConfigFile) {
            AppSettings.applyAutoConfigProxy(proxySettings);
        }

        LookAndFeelInitializer.initialise();

        processArguments(args);

        ActivityLog.info("build date =" + AppBuild.getBuildDate());

        String shutdownHookName = "ISeekMainUsageTrackingLogShutdownHook";
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownHookName) {
           public void run() {

            }
        });

        // Headless servers get a server license straight away. Other headless runs wait for the
        // license thread started in startGeneious.
        if (Geneious.isHeadless()) {

            if(isRunningAsServer()) {
                LicenseManager.installLicenseImplementation(new GeneiousServerLicenseImplementation());
            }
            else {
                waitForLicenseLoaded();
            }
          
            ServicesManager.startServices();

            // Outside a servlet container, the hook marks the application as shutting down and
            // calls shutdown2 with false for the lock flag.
            if (!PrivateApiUtilities.isRunningFromServlet()) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    ActivityLog.warn("Attempting shutdown from shutdown hook");
                    markShuttingDown();
                    try {
                        shutdown2(false, false);
                    } catch (IOException e) {
                        throw new IllegalStateException("Should not have thrown IOException because we passed in false for throwExceptionIfCantReleaseLock", e);
                    }
                }));
            }

           // An argument list that CliArguments recognises as a command-line invocation goes to
           // runCli; anything else goes to the general headless entry point.
           if (CliArguments.isCliInvocation(args)) {
               GeneiousCli.runCli(args);
           } else {
               GeneiousCli.run(args);
           }

            // Exiting here runs the shutdown hook registered above. Tests and servlets skip the
            // exit and keep the JVM alive.
            if (!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromServlet()) {
                System.out.println("Finishing headless Geneious execution, this will trigger the shutdown hook already set up.");
                System.exit(0);
            }
        } else {
            // Blocks for the whole GUI startup sequence.
            new ISeekMain();
            long duration = SystemUtilities.milliTime() - startTimeMillis;

            ActivityLog.warn("Initialization Complete. Took %,d milliseconds to initialize Geneious %s with data location=%s", duration, Geneious.getVersion(), DataLocation.get());
            logger.info("geneiousStartupDuration=" + duration);
            // Deletes the marker at the path recorded when the lock was taken, then again at the
            // current data location, in case that location changed during startup.
            startedUpMarkerFile.delete();
            startedUpMarkerFile = new File(DataLocation.get(), startedUpFileName);
            startedUpMarkerFile.delete();
        }
    }

    /**
     * Each launcher pipe argument starts a daemon reader, which does not keep the JVM alive at
     * exit.
     */
    private static void handleNamedPipeArguments(String[] args) {
        File pipeLocation;
        for (String arg : args) {
            if (arg.startsWith("-macosNamedPipe=")) {
                // split with limit 2 keeps any later '=' inside the path, and substring drops the
                // first and last characters, so -macosNamedPipe="/tmp/p" yields /tmp/p.
                String[] tokens = arg.split("=", 2);
                String pipePath = tokens[1];
                File pipe = new File(pipePath.substring(1, pipePath.length() - 1));
                MacOsLauncher.listenForPipe(pipe);
            }
            if(arg.startsWith("-linuxNamedPipe=")) {
                String[] tokens = arg.split("=", 2);
                String pipePath = tokens[1];
                pipePath = pipePath.substring(1, pipePath.length() - 1);
                pipeLocation = new File(pipePath);
                // If the pipe file is not found, the stack trace is printed and no reader is
                // started.
                FileMessageReader fileMessageReader = null;
                try {
                    fileMessageReader = new FileMessageReader(pipeLocation);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if(fileMessageReader != null) {
                    fileMessageReader.setDaemon(true);
                    fileMessageReader.start();
                }
            }
            if(arg.startsWith("-windowsNamedPipe=")) {
               // The Windows pipe address is passed on as given, with no characters dropped.
               // Connection and mode failures are printed and startup continues.
               String[] tokens = arg.split("=", 2);
               String pipeAddress = tokens[1];
               try {
                   WindowsLaunchPipeClient windowsLaunchPipeClient = new WindowsLaunchPipeClient(pipeAddress);
                   windowsLaunchPipeClient.setDaemon(true);
                   windowsLaunchPipeClient.start();
               } catch(WindowsPipeClient.CouldNotConnectToPipeException e) {
                   e.printStackTrace();
               } catch(WindowsPipeClient.CouldNotSwitchModesException e) {
                   e.printStackTrace();
               }
           }
        }

        // The macOS launcher is installed on every Mac desktop start, whether or not a pipe
        // argument was given.
        if(SystemUtilities.isMac()) {
            MacOsLauncher.install();
        }
    }

    /**
     * Turns off the XRender pipeline only for Linux desktop sessions before Java 9. startGeneious
     * calls it before the splash opens, while no window exists yet.
     */
    private static void disableXRenderOnLinux() {
        if(SystemUtilities.isLinux() && !Geneious.isHeadless()) {
            if (!SystemUtilities.isJava9OrLater()) {
                System.setProperty("sun.java2d.xrender", "false");
            }
        }
    }

    /**
     * On Linux, installs a ProxySelector that wraps the existing proxy selector
     * so that select() and connectFailed() are synchronized.
     */
    static void installSynchronizedProxySelector() {
        if(!SystemUtilities.isLinux()) {
            return;
        }
       ProxySelector.setDefault(new ProxySelector() {

            // Field initializers run when the wrapper is constructed, which is before setDefault
            // installs it. So this captures the previous selector rather than the wrapper itself,
            // and no delegation loop forms.
            final ProxySelector defaultSelector = ProxySelector.getDefault();
            // One lock guards both methods, so select and connectFailed never run at the same time
            // on the wrapped selector.
            final Object lock = new Object();

            public List<Proxy> select(URI uri) {
                synchronized (lock) {
                    return defaultSelector.select(uri);
                }
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                synchronized (lock) {
                    defaultSelector.connectFailed(uri, sa, ioe);
                }
            }
        });
    }

    /**
     * Handles -doThisAction:<name>. PrintUserHomeAndExit prints the Path environment variable and
     * PrintDyldLibraryPathAndExit prints DYLD_LIBRARY_PATH; both exit with status 0 before any
     * other startup work. Unknown names are ignored.
     */
    private static void runStartupAction(String action) {
        if(action.equals(printUserHomeOption)) {
            System.out.println("Path=" + System.getenv("Path"));
            System.exit(0);
        } else if (action.equals(printDyldPathOption)) {
            System.out.println("DYLD_LIBRARY_PATH=" + System.getenv("DYLD_LIBRARY_PATH"));
            System.exit(0);
        }
    }

    private static boolean isRunningAsServer() {
        return runningAsServer;
    }

    /**
     * Server mode is on when the project system property equals exactly 'true', or when the server
     * class can be loaded. This runs once, during class initialization. In server mode it also
     * sets ignoreJavaVersion to true.
     */
    private static boolean detectServer() {
        boolean isServer = false;
        if(System.getProperty(nordedexProjectProperty, Boolean.FALSE.toString()).equals(Boolean.TRUE.toString())) {
           isServer = true;
        } else {
            try {
                Class.forName("com.nordedex.geneiousserver.GeneiousServer");
                isServer = true;
            } catch(ClassNotFoundException e) {
                isServer = false;
            }
        }
        if(isServer) {
            System.setProperty(ignoreJavaVersionProperty, Boolean.TRUE.toString());
        }
        return isServer;
    }

    /**
     * Each argument is tested first as an existing path, so an argument that names a real file is
     * opened even if it also starts with a recognised prefix. After the loop, files go to the
     * importer and then URLs to the URL handler, each in argument order.
     */
    private static void processArguments(String[] args) {
        // process arguments
        final String extraPluginsPrefixToken = "extraPlugins=";
        List<File> filesToOpen = new ArrayList<File>();
        List<String> geneiousUrlsToOpen = new ArrayList<String>();
        for (String arg : args) {
            File file = new File(arg);
            if (file.exists()) {
                filesToOpen.add(file);
            } else if (arg.startsWith(extraPluginsPrefixToken)) {
                String extraPluginsString = arg.substring(extraPluginsPrefixToken.length());
                // A later extraPlugins= argument replaces an earlier one. For
                // extraPlugins=a.jar;b.jar the array is {a.jar, b.jar}.
                extraPlugins = extraPluginsString.split(";");
            } else if (arg.startsWith(loadPluginsFromPrefix)) {
                String loadPluginsFrom = arg.substring(loadPluginsFromPrefix.length());
                File file2 = new File(loadPluginsFrom);
                // A path that does not exist is reported on standard output and otherwise ignored.
                if(file2.exists()) {
                    LoadPlugins.setPluginsLocation2(file2);
                } else {
                    System.out.println("Invalid path for " + loadPluginsFromPrefix + ": " + file2.getAbsolutePath() + " does not exist");
                }
            }else if(arg.startsWith("geneious://")){
                geneiousUrlsToOpen.add(arg);
            }
        }

        for (File fileToOpen : filesToOpen) {
            FileImporterManager.handleOpenedFile(fileToOpen);
        }
        for (String geneiousUrl : geneiousUrlsToOpen) {
            GeneiousUrlHandler.open(geneiousUrl);
        }
    }

    private static void fixWindowsTempDirectory() {
        if(SystemUtilities.isWindows()) {
            // Keep only the first entry if the temp directory property holds a ';' separated list
            String tempDirPropertyName = "java.io.tmpdir";
            final String tempDirValue = System.getProperty(tempDirPropertyName);
            // For C:\Temp;D:\Other the property becomes C:\Temp. A value that starts with ';' has
            // delimiter 0 and is left unchanged, as is a value with no ';'.
            int delimiter = tempDirValue.indexOf(';');
            if(delimiter > 0) {
                System.setProperty(tempDirPropertyName, tempDirValue.substring(0, delimiter));
            }
        }
    }

    /**
     * Entry point. The uncaught-exception handler is installed before other work, both for
     * ordinary threads and, through sun.awt.exception.handler, for the event thread. A
     * -doThisAction: argument may exit the JVM during the argument scan, before loggers are muted
     * and before startGeneious runs.
     */
    public static void main(String[] args) {
        TestGeneious.setNotRunningTest();

        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);

        Thread.setDefaultUncaughtExceptionHandler(new GeneiousExceptionHandler());
        System.setProperty("sun.awt.exception.handler", GeneiousExceptionHandler.class.getName());

        boolean cleanStandardOut = true;
        for (String arg : args) {
            if (arg.startsWith("-doThisAction:")) {
                // split(':') must give exactly two parts, so -doThisAction:A:B is ignored.
                String[] tokens = arg.split(":");
                if (tokens.length == 2) {
                   ISeekMain.runStartupAction(tokens[1]);
                }
            }
            if (arg.equals("-dontCleanStandardOut")) {
                cleanStandardOut = false;
            }
        }

        // Unless -dontCleanStandardOut was given, output from these noisy library loggers is
        // suppressed.
        if(cleanStandardOut) {
            LoggerSuppressor.suppressPrefix("org.jmol.");
            LoggerSuppressor.suppressLogger("java.awt.datatransfer.SystemFlavorMap");
            LoggerSuppressor.suppressLogger("org.biojava.bio.program.scf");
        }

        startGeneious(args);
    }

    /**
     * Runs on the calling thread, normally main. Startup proceeds in this order: JVM and
     * look-and-feel properties, upgrade and bootstrap, an optional memory restart, the splash,
     * environment checks, the data directory lock and temp-folder clearing, and finally the
     * license and startup threads. Several of these steps end the process with System.exit instead
     * of returning.
     */
    public static void startGeneious(String[] args) {
        if(Geneious.isHeadless()) {
            // Headless runs print the maximum heap in MiB; for example, a maximum of 4,294,967,296
            // bytes prints 4096.
            System.out.println(AppBuild.getProductName() + " started with " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MiB of memory");
        } else if(!AppBuild.isDevBuild() && SystemUtilities.isMac()) {
            MacOsUtilities.setRunningFromSource();
        }

        TestGeneious.setRunningApplication();

        // Both of these run before the splash opens later in this method.
        disableXRenderOnLinux();
        installSynchronizedProxySelector();

        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        if(System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }

        // Preferences picks its factory when the Preferences class first loads, so this property
        // is set before anything reads preferences. The data-directory step later stops startup if
        // userPreferences() is not a FilePreferences.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        fixWindowsTempDirectory();

        // With no swing.defaultlaf set, Linux desktops other than GNOME use Metal, and every other
        // case goes through useGtkLookAndFeel, with GTK 2 requested on Linux. An explicit
        // swing.defaultlaf leads to the system look and feel instead.
        if(Geneious.isClient()) {
            if (System.getProperty("swing.defaultlaf") == null) {
                String sunDesktop = System.getProperty("sun.desktop");
                if(SystemUtilities.isLinux() && (sunDesktop == null || !sunDesktop.equals("gnome"))) {
                    // Metal on Linux desktops other than Gnome
                    GuiUtils.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);
                } else {
                    if (SystemUtilities.isLinux()) {
                        System.setProperty("jdk.gtk.version", "2");
                    }
                    GuiUtils.useGtkLookAndFeel();
                }
            } else {
                GuiUtils.useSystemLookAndFeel();
            }
        }

        if(GeneiousUtilities.isUpgradeRequired()) {
            GeneiousUtilities.runUpgrade();
        }

        ApplicationBootstrap.initialiseApplication();

        // Applies a memory setting by restarting, only for GUI clients where AppBuild.isDevBuild()
        // is true. The preferred value comes from the stored preference when this version is
        // newer, or from the system default when the Mac VM options have no max heap. In that
        // second case actualMemory stays -1, so any positive default triggers a write. Example: a
        // preference of 4096 against a readMaxMemory of 2048 writes 4096, flushes, restarts and
        // exits; equal values change nothing.
        if(!Geneious.isHeadless() && Geneious.isClient() && AppBuild.isDevBuild()) {
            int preferredMemory = -1;
            int actualMemory = -1;
            String memory = MaxMemoryChanger.getMemoryPreferences().get(MaxMemoryChanger.MEMORY_PREF_KEY, null);
            if(VersionRunHistory.isCurrentVersionNewer() && memory != null) {
                preferredMemory = Integer.valueOf(memory);
                try {
                    actualMemory = MaxMemoryChanger.readMaxMemory();
                } catch(MaxMemoryChanger.MaxMemoryReadException e) {
                    ActivityLog.error("Couldn't test max memory: " + e.getMessage());
                }
            } else if (isMemorySettingNeedingUpdate()) {
                preferredMemory = MemoryArguments.getDefaultMaxMemoryFromSystem();
            }

            if(preferredMemory > 0 && preferredMemory != actualMemory) {
                String errorFromPreferencePlistChange = MaxMemoryChanger.writeMaxMemory(preferredMemory);
                // A null result means the write succeeded. If flushing the preference fails, the
                // restart is skipped and the new value takes effect at the next manual restart.
                if(errorFromPreferencePlistChange == null) {
                    try {
                        MaxMemoryChanger.getMemoryPreferences().flush();
                        GeneiousUtilities.restartApplication();
                        System.exit(0);
                    } catch(BackingStoreException e) {
                        ActivityLog.warn("Couldn't flush max memory preference, will use new memory setting after next restart: " + e.getMessage());
                    }
                }
            }
        }

        // A GUI run on a machine with no display fails when the splash is created and exits with
        // status 1.
        if (!Geneious.isHeadless()) {
            try {
                showSplash();
            } catch (HeadlessException | AWTError e) {
                System.err.println("Headless system detected, exiting. To see command line options, use --help.");
                System.exit(1);
            }
        }

        check64BitConfiguration();

        checkSystemClock();

        // Evaluation stops at the first check that returns true. Since the first two checks show a
        // dialog only when they return true, at most one of their dialogs appears. Any true result
        // exits with status 0.
        boolean failed = checkFor32BitJava() || checkInstallDirectoryDamaged() || checkJavaVersion();
        if(failed) {
            System.exit(0);
        }

        // Check that the data directory is there and can be locked before continuing.
        String installHint = "If you store your data on an external drive make sure the drive is connected.";
        // A marker left in the data directory means the last GUI start never reached the end of
        // startApplication, which is where it would have been deleted.
        startedUpMarkerFile = new File(DataLocation.get(), startedUpFileName);
        boolean runningAfterAbnormalTermination = startedUpMarkerFile.exists();
        try {
            // The lock is attempted when the location is custom, already exists, or the run is
            // headless. Otherwise the default location is missing and the user is asked for
            // another.
            if(DataLocation.isCustomLocation() || DataLocation.get().exists() || Geneious.isHeadless()) {
                if(!AppBuild.isDevBuild()) {
                }
                // After an unfinished start the user is offered a different location.
                // promptForNewDataLocation takes the lock itself and exits if the user cancels.
                if(runningAfterAbnormalTermination) {
                    String msg = "It looks like " + Geneious.getName() + " didn't finish starting up last time. " +
                            "Among other possibilities, this may indicate a problem with your database.\n\n" +
                            "Would you like to try temporarily switching to a new database? " +
                            "Your existing database will not be disturbed. " +
                            "You can switch back to your existing database later under "
                            + "Tools -> Preferences.";
                    promptForNewDataLocation(msg, "Change Data Location?", "Select a new location or press OK to use existing location");
                } else {
                    // The result leads to one of four outcomes: continue, quit because another
                    // copy holds the lock, quit because an upgrade was declined, or ask for a new
                    // location.
                    DataDirectoryLock.LockResult success = DataDirectoryLock.checkAndLockDataDirectory(false);
                    if(success == DataDirectoryLock.LockResult.success && !Geneious.isHeadless()) {
                        startedUpMarkerFile = new File(DataLocation.get(), startedUpFileName);
                        // The marker is created only in GUI runs, and only after the lock
                        // succeeded, so it is only ever written into a location this process has
                        // locked.
                        startedUpMarkerFile.createNewFile();

                        // Confirms that the factory property set earlier took effect. This check
                        // runs only on the branch that creates the marker.
                        if(!(userPreferences() instanceof FilePreferences)) {
                            throw new IllegalStateException("Fatal error on startup. Failed to set Preferences factory to com.nordedex.utilities.FilePreferences, found " + userPreferences().getClass().getName());
                        }
                    }
                    if( success == DataDirectoryLock.LockResult.alreadyLocked ) {
                        String mainMsg = "<html><b>Another copy of " + AppBuild.getAppName() + " is already using your data.</b>" +
                                "<br><br>A data location can only be used by one copy of " + AppBuild.getAppName() + " at a time. " +
                                AppBuild.getAppName() + " may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive.";
                        String detailMsg = "If you are sure " + AppBuild.getAppName() + " is not already running then you may bypass this by deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + ".\n\n" +
                                "This problem can occur if " + AppBuild.getAppName() + " encounters a serious system error.";

                        if(!Geneious.isHeadless()) {
                            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Quit"}, "Data Location Already In Use", null, Dialogs.DialogIcon.INFORMATION);
                            options.setMoreOptionsButtonText("Details", "Hide Details");
                            Dialogs.showMoreOptionsDialog(options, mainMsg, detailMsg);
                        } else {
                            ActivityLog.error("Data directory locked.  Geneious" + (Geneious.isServer() ? " Server " : "")
                                    + " may still be running or may not have been shutdown correctly. " + detailMsg);
                        }

                        // Exits with status 0 after the dialog or the log entry, whichever
                        // applied.
                        System.exit(0);
                    } else if(success == DataDirectoryLock.LockResult.upgradeDeclined) {
                        System.err.println("Need to upgrade the data directory to a newer version.");
                        System.exit(0);
                    } else if(success != DataDirectoryLock.LockResult.success) {
                        String fullMsg = "There is a problem accessing the location where you normally store your data at " + DataLocation.get() + "\n\n" + success.getMessage();
                        reportInvalidDataLocation(fullMsg);
                    }
                }
            } else {
                reportInvalidDataLocation("The location where " + AppBuild.getAppName() + " normally stores data (" + DataLocation.get() + ") is not there. " + installHint);
            }
        } catch(IOException e) {
            // IOException from locking or from creating the marker. extractErrorDetail shortens
            // its message to the part in parentheses.
            reportInvalidDataLocation("The location where " + AppBuild.getAppName() + " normally stores data (" + DataLocation.get() + ") has become invalid. " + extractErrorDetail(e) + ". " + installHint);
        }

        // Runs while the splash is showing, with deletion progress shown as a percentage in its
        // status line.
        clearTempFolderWithProgress();

        if(!Geneious.isHeadless()) {
            startHangChecking();
        }

        FilePreferencesFactory.createPreferencesFlushingShutdownHookAndTimerTask();

        // When confirmOldVersionStart returns true, the lock taken above is released before
        // exiting, so the location is free for another copy.
        if(VersionRunHistory.confirmOldVersionStart()) {
            DataDirectoryLock.unlockDataDirectory();
            System.exit(0);
        }

        showPlatformNotices();

        VersionRunHistory.recordVersionRun();

        CompositeTrustManager.installDefaultSslFactory();

        // When running as a server, no license thread is started; the headless path installs a
        // server license instead.
        if (!isRunningAsServer()) {
            startInitializationThread();
        }
        Runnable runnable = () -> startApplication(args);

        // Talkback is told to ignore these thread names.
        TalkbackStartup.setIgnoredThreads(Arrays.asList(new String[]{"shutdown geneious", "startup geneious", "Do exit"}));
        Thread thread = new Thread(runnable, startupThreadName);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    private static void startInitializationThread() {
        new Thread("startInitialization") {
            @Override
            public void run() {
                initializeLicense();
            }
        }.start();
    }

    /**
     * Installs the license implementation, records how long that took, then sets licenseLoaded, in
     * that order so a waiter that sees the flag also sees the final time. In GUI runs the
     * original-license check runs afterwards on its own thread, so it does not delay the flag.
     */
    private static void loadLicense() {
        long startTime = ActivityLog.now();

        LicenseManager.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());

        licenseLoadTimeMillis = ActivityLog.logElapsed(startTime, 10000L, "loading license.");
        licenseLoaded.set(true);

        if(!Geneious.isHeadless()) {
            // checked in a background thread
            new Thread("startInitialization.Delayed"){
                public void run(){
                    GeneiousLicenseImplementation.checkForOriginalLicenseClass();
                }
            }.start();
        }
    }

    /**
     * Polls every 20 ms until loadLicense has finished, with no timeout. When the wait exceeds 500
     * ms, both the total license load time and the part this thread waited for are logged, for
     * example a 3,000 ms load of which 800 ms was waited.
     */
    private static void waitForLicenseLoaded() {
        long startTime = ActivityLog.now();
        while(!licenseLoaded.get()) {
            ThreadUtilities.sleep(20);
        }
        long duration = ActivityLog.logElapsed(startTime, 10000L, "waitForLicenseInitializationToComplete");

        if(duration > 500) {
            ActivityLog.warn("Took " + StringUtilities.commaFormat(licenseLoadTimeMillis) + " milliseconds to initialization license. " +
                    "Waited for " + StringUtilities.commaFormat(duration) + " milliseconds of that");
        }
    }

    /**
     * Used only on macOS. Returns true when the default VM options file is readable and has no
     * max-heap option, or when that option is malformed and can be rewritten. A malformed file or
     * an IO error gives false, so no memory change is attempted.
     */
    private static boolean isMemorySettingNeedingUpdate() {
        if (!SystemUtilities.isMac()) {
            return false;
        }
        try {
            return VmOptionsConfigLocation.DEFAULT.getCannotReadReason() == null &&  VmOptionsUtils.getOption(VmOptionsUtils.MAX_HEAP_OPTION) == null;
        } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
            //we can attempt to fix this
            ActivityLog.warn("Memory setting in plist was malformed.  Attempting to set new value.");
            return true;
        } catch (VmOptionsFileWasMalformedException | IOException e) {
            //We can't do anything about this
            ActivityLog.error("Unable to read memory setting, ignoring");
            ActivityLog.error(StringUtilities.formatStackTrace(e));
            return false;
        }
    }

    /**
     * Only Linux is checked. A 32-bit VM there shows a dialog and returns true, which makes
     * startGeneious exit.
     */
    private static boolean checkFor32BitJava() {
        if (SystemUtilities.isLinux()) {
            boolean usingSupportedOS = SystemUtilities.is64BitVM();
            if (!usingSupportedOS) {
                Dialogs.showMessageDialog("You appear to be running 32 bit Java. Please use the 64 bit installer.", "Unsupported Operating System");
                return true;
            }
        }
        return false;
    }

    /**
     * A reading exactly on the hour or half hour, with zero seconds and milliseconds, is checked
     * again after 100 ms and once more after a further second. A running clock would have moved on
     * by then, so only three matches in a row record an incident and ask the user. Cancel exits
     * with -1.
     */
    private static void checkSystemClock() {
        if(isClockStuckOnHour()) {
            // Check again after a short wait
            ThreadUtilities.sleep(100);
            if(isClockStuckOnHour()) {
                ThreadUtilities.sleep(1000);
                if(isClockStuckOnHour()) {
                    TalkbackIncidentFactory.recordIncident("ClockStuckOnTheHour");
                    Date date = new Date(System.currentTimeMillis());
                    if(!Dialogs.showOkCancelDialog("<html>It appears your system clock isn't working properly. " +
                            "It seems to be stuck at " + date.toString() + ".<br><br>" +
                            AppBuild.getAppName() + " is unlikely to function correctly and will probably crash if you continue.", "Clock not working", null, Dialogs.DialogIcon.ERROR)) {
                        System.exit(-1);
                    }
                }
            }
        }
    }

    /**
     * @return True if the clock appears to be locked on the hour or half hour. False otherwise.
     */
    private static boolean isClockStuckOnHour() {
        // For example, 14:30:00.000 matches, while 14:30:00.001 and 14:15:00.000 do not.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return ((calendar.get(Calendar.MINUTE) == 0 ||
                calendar.get(Calendar.MINUTE) == 30) &&
                calendar.get(Calendar.SECOND) == 0 &&
                calendar.get(Calendar.MILLISECOND) == 0);
    }

    /**
     * Runs only on 64-bit VMs before Java 9, and only when the project property is not 'true'. It
     * requires the CMS collector flag among the JVM arguments, and a permgen size that is either
     * reported as 0 or above 250,000,000 bytes: 268,435,456 (256 MiB) passes, while 134,217,728
     * fails.
     */
    private static void check64BitConfiguration() {
        if (SystemUtilities.is64BitVM() && !SystemUtilities.isJava9OrLater()) {
            List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
            boolean concGcEnabled = false;
            for(String arg : args) {
                // Matches the exact argument text, so the flag written any other way is not
                // counted.
                if("-XX:+UseConcMarkSweepGC".equals(arg)) {
                    concGcEnabled = true;
                }
            }
            long permGenSize = MemoryUtilities.getPermGenSizeBytes();
            // a size of 0 is not treated as too small
            boolean permGenSizeOk = permGenSize == 0 || permGenSize > 250000000;
            if(!Boolean.TRUE.toString().equals(System.getProperty(nordedexProjectProperty))) {
                if(!concGcEnabled || !permGenSizeOk) {
                    String message = "<html>This installation of " + AppBuild.getAppName() + " isn't correctly configured for 64 bit systems. This could happen if you installed 64 bit " + AppBuild.getAppName() + " to the same folder as 32 bit " + AppBuild.getAppName() + " was previously installed to. " +
                            "Please quit and reinstall " + AppBuild.getAppName() + " to a new location.<br><br>If you continue, " + AppBuild.getAppName() + " may not function correctly.";
                    if(!AppBuild.isDevBuild()) {
                        message += "<br><br>Dev Note: 64 bit VMs need -XX:+UseConcMarkSweepGC and at least 256MB permgen space (-XX:MaxPermSize=256M) or free memory tests don't work leading to out of memory errors.";
                    }
                    message += "</html>";
                    // Tests and headless runs get an exception on Java 6 or later, and only a log
                    // entry otherwise. GUI runs get a Continue or Quit dialog with Quit as the
                    // default button.
                    if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
                        String s = message + " permgen size=" + permGenSize;
                        if(SystemUtilities.isJava6OrLater()) {
                            throw new IllegalStateException(s);
                        }
                        ActivityLog.error(s);
                    } else {
                        String[] possibleOptions = new String[]{"Continue", "Quit"};
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(possibleOptions, "Incorrectly configured for 64 bit system", null, Dialogs.DialogIcon.WARNING);
                        options.setDefaultButton(possibleOptions[1]);
                        Object choice = Dialogs.showDialog(options, message);

                        // Anything other than Continue, including closing the dialog, exits with
                        // -1. Continuing records an incident.
                        if(!possibleOptions[0].equals(choice)) {
                            System.exit(-1);
                        }
                        TalkbackIncidentFactory.recordIncident("Incorrect64BitVmOptions");
                    }
                }
            }
        }
    }


    /**
     * markShuttingDown only ever sets this to true; nothing in this class resets it.
     */
    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);
    public static boolean isShuttingDown() {
        return shuttingDown.get();
    }

    public static void markShuttingDown() {
        shuttingDown.set(true);
    }

    /**
     * Running operations are cancelled before the task, agent, note-type, URL and service
     * subsystems stop. Document preferences are flushed before in-memory documents are cleared and
     * the file preferences factory shuts down. The data directory lock is released at the very
     * end, so the location stays owned until everything has been written. IOException can come
     * from the lock release.
     */
    public static void shutdown2(boolean disablePlugins, boolean throwExceptionIfNotAbleToRemoveDataLock) throws IOException {
        ActivityLog.warn("Shutting down the operation manager");
        OperationRegistry.cancelOperationsOnShutdown();


        ActivityLog.warn("Shutting down the task scheduler");
        TaskRunner.shutdownGroups();

        ActivityLog.warn("Shutting down the agent store");
        AgentManager.shutdown();

        ActivityLog.warn("Shutting down the note type storage");

        NoteTypeStorage.getNoteTypeStorage().shutdown();

        ActivityLog.warn("Stopping the UrlStrings thread");


        UrlStringsService.getInstance().stop();

        ActivityLog.warn("Shutting down the service manager");
        ServiceRegistry.shutdown();

        ActivityLog.warn("Waiting for all document preferences to be saved");
        DocumentPreferenceFlusher.flushAll();

        if(disablePlugins) {
            ActivityLog.warn("Disabling all plugins");
            PluginManager.enableReadyPlugins();
        }
        ActivityLog.warn("Clearing in memory documents");
        InMemoryDocuments.clearAll();

        ActivityLog.warn("Shutting down the file preferences factory");
        FilePreferencesFactory.shutdown();

        ActivityLog.warn("Releasing data directory lock");
        DataDirectoryLock.releaseLock(throwExceptionIfNotAbleToRemoveDataLock);

    }

    /**
     * A plugin jar found by hasPluginJars is treated as a sign of a damaged install. An error
     * dialog names the folder and the method returns true, so startGeneious exits.
     */
    private static boolean checkInstallDirectoryDamaged() {
        boolean couldBeDamagedInstall = PluginManager.hasPluginJars();

        if(couldBeDamagedInstall) {
            // new File(".").getAbsoluteFile() is the working directory with '.' appended, so its
            // parent is the working directory itself; for example, /opt/app/. gives /opt/app.
            String currentFolder = new File(".").getAbsoluteFile().getParent();
            String msg = "<html><b>Please delete the selected installation folder, or select a new folder location, and try again.</b><br/><br/>Installation folder: <tt>" + currentFolder + "</tt><br><br/>" +
                    AppBuild.getAppName() + " needs to be installed into an empty folder as the installation directory has been damaged. " +
                    "Deleting the installation folder will not affect your data, which is stored in a different location.</html>";
            Dialogs.showMessageDialog(msg, "Install directory problem", null, Dialogs.DialogIcon.ERROR);

            return true;
        } else {
            return false;
        }
    }

    /**
     * GUI only. On macOS at most one upgrade notice is shown, and the 32-bit notice takes
     * precedence. On Linux the 32-bit and unsupported-distribution notices are joined into one
     * HTML dialog that appears only when at least one of them applies. Each dialog has its own
     * don't-show-again key.
     */
    private static void showPlatformNotices() {
        if(Geneious.isHeadless()) {
            return;
        }

        if(SystemUtilities.isMac()) {
            boolean isUnsupported64BitSnowLeopard = GuiUtils.isMacOsLegacy() && SystemUtilities.is64BitOS();
            boolean isUnsupported32BitMac = !SystemUtilities.is64BitOS();

            if(isUnsupported32BitMac) {
                Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(
                                new String[]{"OK"},
                                "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING
                        ),
                        "<b>This computer will not be able to run Geneious R10 onwards.</b>\n\n" +
                                "Geneious is being updated to work with latest version of Java because Apple is no longer supporting legacy Java 6. " +
                                "Unfortunately your computer is not able to run the latest Java because it has a 32-bit processor.\n\n" +
                                "Geneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will need to " +
                                "use a Mac with a 64-bit processor and Mac OS X 10.8 or above.",
                        "_unsupported32bitMacOs",
                        "Don't show again"
                );
            } else if (isUnsupported64BitSnowLeopard){
                Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(
                                new String[]{"OK"},
                                "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING
                        ),
                        "<b>This computer will not be able to run Geneious R10 onwards unless your Mac OS is upgraded.</b>\n\n" +
                                "Geneious is being updated to work with latest version of Java because Apple no longer supports legacy Java 6. " +
                                "Unfortunately this is not available for Mac OS X older than 10.8.\n\n" +
                                "Geneious R9 will continue to work on this computer. " +
                                "When you decide to upgrade to R10, you will also need to upgrade your Mac OS.",
                        "_unsupported64bitSnowLeopard",
                        "Don't show again"
                );
            }
        } else if(SystemUtilities.isLinux()) {
            StringBuilder linuxNotices = new StringBuilder();
            // No 32bit Linux builds in R10
            if (!SystemUtilities.is64BitOS()) {
                linuxNotices.append("<b>Geneious R9 is the last major version to run on 32-bit Linux</b><br><br>" +
                        "You can continue to upgrade Geneious to versions in the form 9.x.y.<br> " +
                        "Future upgrade to Geneious R10 on Linux will require a 64-bit OS.<br><br>");
            }
            if (!PrivateApiUtilities.isLinuxDistroSupported()) {
                linuxNotices.append("<b>Your operating system is not officially supported by ").append(AppBuild.getAppName()).append(".</b><br><br>")
                        .append("We only test and support the following Linux systems:<br><br>")
                        .append("\u2022 CentOS 6 or newer, with redhat-lsb-core installed<br>")
                        .append("\u2022 Red Hat Enterprise Linux 6 or newer, with redhat-lsb-core installed<br>")
                        .append("\u2022 Ubuntu Desktop 14.04 LTS or newer, with lsb-core installed<br><br>")
                        .append("You can continue to use ").append(AppBuild.getAppName()).append(" but we ")
                        .append("reserve the right to refuse support if you encounter an issue that we cannot reproduce on one ")
                        .append("of these systems.");
                ActivityLog.error("Using Geneious on unsupported Linux distro");
            }

            // The html tags are added only when the body is not empty.
            if (linuxNotices.length() > 0) {
                linuxNotices.insert(0, "<html>").append("</html>");
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                        Dialogs.OK
                }, "Unsupported Operating System", null, Dialogs.DialogIcon.WARNING), linuxNotices.toString (), "unsupportedLinuxDistro2", "Don't show again");
            }
        }
    }

    /**
     * Runs clearTempFolder with a listener that mirrors deletion progress to the splash status,
     * then restores the usual starting message.
     */
    private static void clearTempFolderWithProgress() {
        clearTempFolder(new ProgressListener() {
            // rate-limits status updates; starts a second ahead to give the splash window time to appear
            private long lastUpdateMillis = SystemUtilities.milliTime() + 1000;

            protected void _setProgress(double fraction) {
                long currentMillis = SystemUtilities.currentTimeMillis();

                // Updates only for positive progress, and only more than 100 ms after the previous
                // update. For example, 0.456 shows 'Deleting temporary files (46%)...'.
                if(fraction > 0 && currentMillis > lastUpdateMillis + 100) {
                    lastUpdateMillis = currentMillis;

                    ISeekMain.setStatus("Deleting temporary files (" + String.format("%1.0f%%", fraction*100) + ")...");
                }
            }

            protected void _setIndeterminateProgress() {

            }

            protected void _setMessage(String message) {

            }

            // Deletion cannot be cancelled from the splash.
            public boolean isCanceled() {
                return false;
            }
        });
        setStatus("Starting " + AppBuild.getAppName() + " ...");
    }

    /**
     * Ensures that the application temp folder exists and is empty.
     * @param progress receives the progress of deleting the folder
     */
    public static void clearTempFolder(ProgressListener progress) {
        File tempFolder = DataLocation.getTempFolder();

        long startTime = ActivityLog.now();
        boolean tempFolderExisted = tempFolder.exists();
        // A failed deletion is only logged; the loop below still tries to create the folder.
        boolean deletedSuccessfully = FileUtilities.deleteDirectory(tempFolder, progress);
        if (!deletedSuccessfully) {
            ActivityLog.error("Failed to delete temp folder: " + tempFolder + " parent.exists=" + tempFolder.getParentFile().exists() +
                    " folder.exists=" + tempFolder.exists());
        }

        // Retries mkdirs with a 100 ms sleep between attempts. Success is judged by exists()
        // rather than by the mkdirs result, so a folder that already exists counts. From the sixth
        // failure on, a garbage collection is requested before each retry. The eleventh failure
        // throws, so there are at most eleven attempts.
        int count = 0;
        while(true) {
            boolean mkdirsResult = tempFolder.mkdirs();
            if (tempFolder.exists() ) {
                ActivityLog.logElapsed(startTime, 50, "clear temp folder " + tempFolder);
                ActivityLog.debug("Finished clearing temp folder :" + tempFolder);
                break;
            } else {
                count++;
                ActivityLog.error("Failed to create temp folder '" + tempFolder + "' after " + count + " attempts. Sleeping and trying again...");
            }
            if(count > 10) {
                throw new IllegalStateException("Can't create temp folder: '" + tempFolder + "'. " +
                        "deletedSuccessfully=" + deletedSuccessfully +
                        " mkdirsResult=" + mkdirsResult +
                        " parent folder.exists=" + tempFolder.getParentFile().exists() +
                        " tempFolderExistedBeforeClear=" + tempFolderExisted
                );
            }
            ThreadUtilities.sleep(100);
            if(count > 5) {
                System.gc();
            }
        }
    }

    /**
     * Take the first parenthesised chunk of the exception message.
     * eg. For the message "blah blah (detail)" return "detail".
     * If there is no detail then return the entire message parenthesised.
     *
     * @param e the exception
     * @return a short string representing the exception message
     */
    private static String extractErrorDetail(IOException e) {
        // For 'Access denied (disk offline)' this returns 'disk offline', and for 'Disk gone' it
        // returns '(Disk gone)'. When there is no '(', the search for ')' starts at index 0, so
        // 'a) b' also comes back as the whole message in parentheses.
        String msg = e.getMessage();
        int openIndex = msg.indexOf("(");
        int closeIndex = msg.indexOf(")", openIndex);
        if (openIndex != -1 && closeIndex != -1) {
            return msg.substring(openIndex + 1, closeIndex);
        } else {
            return "(" + msg + ")";
        }
    }

    /**
     * promptForNewDataLocation calls back here whenever the chosen location still fails to lock,
     * so the prompt repeats until a location locks or the user cancels.
     */
    private static void reportInvalidDataLocation(String msg) {
        promptForNewDataLocation(msg, "Invalid Data Location", "Please select a new location or press OK to retry");
    }

    /**
     * Headless runs log the message and exit with status 1. GUI runs show a dialog on the event
     * thread, with a path field and a Browse button, and block until it closes. If no location was
     * accepted, the process exits with status 0. Otherwise the chosen location is set and locked;
     * if locking fails, the lock message is appended and the user is asked again.
     */
    private static void promptForNewDataLocation(String msg, String dialogTitle, String fieldTitle) {
        if (Geneious.isHeadless()) {
            ActivityLog.error(msg + " You can specify a different data location by setting the system property dataLocation"
                    + (Geneious.isServer() ? " in your application server" : "."));
            System.exit(1);
        }

        final AtomicReference<File> newDataLocationRef = new AtomicReference<File>(null);
        // Records whether the folder existed when OK was pressed, before the dialog has a chance
        // to create it.
        final AtomicBoolean folderExists = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                String oldDataLocationString = DataLocation.get().getPath();
                ActivityLog.warn("promptForNewLocation. currentLocation=" + oldDataLocationString + " reason=" + msg);
                final JTextField newLocationTextField = new JTextField(oldDataLocationString);
                String labelText = msg + "\n\n" + fieldTitle + ":";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                        new Dialogs.DialogAction[]{
                                new Dialogs.DialogAction("OK") {
                                    // Returning false keeps the dialog open so the user can
                                    // correct the path; returning true closes it. A path is stored
                                    // only once it has been accepted and, if needed, created.
                                    public boolean performed(GDialog parentDialog) {
                                        File newDataLocation = new File(newLocationTextField.getText());
                                        folderExists.set(newDataLocation.exists());
                                        if(GeneralPreferencePane.checkDataDirectoryAcceptable(parentDialog, newDataLocation) == GeneralPreferencePane.DataDirectoryAcceptability.NotOK) {
                                            return false;
                                        }
                                        // Tests skip the confirmation and go straight to creating
                                        // the folder.
                                        if(!newDataLocation.exists() && !TestGeneious.isRunningTest()) {
                                            final boolean confirmNewFolder = Dialogs.showOkCancelDialog("The specified folder (" + newDataLocation + ") does not exist." +
                                                    "<br><br>Do you want to create a new " + AppBuild.getAppName() + " database there?", "Folder does not exist", parentDialog, Dialogs.DialogIcon.QUESTION);
                                            if(!confirmNewFolder) {
                                                return false;
                                            }
                                        }

                                        if(!newDataLocation.exists() && !GeneralPreferencePane.createDataDirectory(parentDialog, newDataLocation)) {
                                            return false;
                                        }

                                        newDataLocationRef.set(newDataLocation);
                                        return true;
                                    }
                                },
                                new Dialogs.DialogAction("Cancel") {
                                    // Closes the dialog without storing a location, which the
                                    // caller treats as a request to quit.
                                    public boolean performed(GDialog parentDialog) {
                                        return true;
                                    }
                                }
                        },
                        dialogTitle,
                        null,
                        Dialogs.DialogIcon.QUESTION
                );
                AbstractAction browseAction = new AbstractAction("Browse...") {
                    public void actionPerformed(ActionEvent e) {
                        // Browsing starts from the parent folder of the typed path.
                        File fileToOpen = FileUtils.promptForDirectory(new File(newLocationTextField.getText()).getParent(), "Select Data Location");
                        if(fileToOpen != null) {
                            newLocationTextField.setText(fileToOpen.getAbsolutePath());
                        }
                    }
                };
                JButton browseButton = new JButton(browseAction);
                JComponent labelForDilaog = Dialogs.createTextComponentForDialog(labelText, true, options);
                GPanel topPanel = new GPanel(new BorderLayout());
                GPanel bottomPanel = new GPanel(new BorderLayout(5, 0));
                bottomPanel.add(newLocationTextField, BorderLayout.CENTER);
                bottomPanel.add(browseButton, BorderLayout.EAST);
                topPanel.add(labelForDilaog, BorderLayout.CENTER);
                topPanel.add(bottomPanel, BorderLayout.SOUTH);
                Dialogs.showDialog(options, topPanel);
            }
        });
        File newDataLocation = newDataLocationRef.get();
        ActivityLog.warn("newDataLocation=" + newDataLocation);
        if (newDataLocation == null) {
            System.err.println("The new data location is 'null'.");
            System.exit(0); // Quit if the user cancels
        }
        DataLocation.set(newDataLocation);
        String errorMessage = "That data location does not appear valid. Please try a different location";
        try {
            if (!folderExists.get()) {
                DataLocation.resetToDefault();
            }

            // As in startGeneious, false is passed here; success ends the prompt cycle.
            DataDirectoryLock.LockResult result = DataDirectoryLock.checkAndLockDataDirectory(false);
            if (result == DataDirectoryLock.LockResult.success) {
                return;
            } else {
                errorMessage += ":\n\n" + result.getMessage();
            }

        } catch (BackingStoreException e) {
            errorMessage += ":\n\n" + e.getMessage();
        }
        // Shows the prompt again with the reason attached.
        reportInvalidDataLocation(errorMessage);
    }

    /**
     * Clients need at least Java 11 update 3, while servers and 32-bit Windows VMs use the Java 8
     * update 171 pair below.
     */
    public static final int modernJavaMajorVersion = 11;
    public static final int modernJavaUpdateVersion = 3;
    private static final int legacyJavaMajorVersion = 8;
    private static final int legacyJavaUpdateVersion = 171;

    /**
     * @return true if the user chose to quit because the Java version is too old
     */
    private static boolean checkJavaVersion() {
        // The ignoreJavaVersion property turns this check off; detectServer sets it for servers.
        if(Boolean.TRUE.toString().equals(System.getProperty(ignoreJavaVersionProperty))) {
            return false;
        }
        int requiredMajorVersion, requiredUpdateVersion;

        // servers and 32 bit Windows VMs have a lower minimum requirement
        if (Geneious.isServer() || isWindows32BitVm()) {
            requiredMajorVersion = legacyJavaMajorVersion;
            requiredUpdateVersion = legacyJavaUpdateVersion;
        } else {
            requiredMajorVersion = modernJavaMajorVersion;
            requiredUpdateVersion = modernJavaUpdateVersion;
        }

        String requiredVersion = "Java " + requiredMajorVersion + " Update " + requiredUpdateVersion;
        String currentVersion = System.getProperty("java.version");
        // When AppBuild.isDevBuild() is true, a dialog offering only Quit appears, and the method
        // returns true only if that button's value comes back; closing the dialog any other way
        // continues startup. Otherwise the problem is logged, tests throw, and Cancel on the
        // OK/Cancel dialog exits with status 1.
        if(JavaVersionChecker.isBelowMinimum(requiredMajorVersion, requiredUpdateVersion)) {
            if(AppBuild.isDevBuild()) {
                String message = "<html><b>You are using an outdated version of Java (" + currentVersion + ") that may contain serious bugs that can crash " + AppBuild.getAppName() + ".</b><br><br>";
                message += "You must update Java or install the version of " + AppBuild.getAppName() + " that comes bundled with Java.<br><br>";
                message += "Minimum requirement: " + requiredVersion;
                message += "</html>";
                final String quit = "Quit";
                String quitOnJavaVersionFail = quit;
                final String[] buttons = {quitOnJavaVersionFail};
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(buttons, "Please Update Java", null, Dialogs.DialogIcon.WARNING);
                Object answer = Dialogs.showDialog(dialogOptions, message);
                if(quit.equals(answer)) {
                    return true;
                }
            } else {
                String errorMessageString = "You should be running " + AppBuild.getAppName() + " with Java " + requiredMajorVersion + " update " + requiredUpdateVersion + " or later but you are using " + currentVersion;
                ActivityLog.error(errorMessageString);
                if(TestGeneious.isRunningTest()) {
                    throw new RuntimeException(errorMessageString);
                }
                if(!Dialogs.showOkCancelDialog(errorMessageString, "Update Java", null, Dialogs.DialogIcon.WARNING)) {
                    System.exit(1);
                }
            }

        }
        return false;
    }

    /**
     * True only for a 32-bit VM on Windows.
     */
    private static boolean isWindows32BitVm() {
        return !SystemUtilities.is64BitVM() && SystemUtilities.isWindows();
    }

    /**
     * Runs on the event thread just before the frame is built, and only on Windows. If the current
     * look and feel fails the probe, the Windows look and feel is tried. If that also fails, the
     * user gets a don't-show-again warning and Metal is used instead; a failure under Metal is
     * only logged.
     */
    private void applyWindowsTheme() {
        if(Utils.getPlatform() != Utils.Platform.Windows) {
            return; // Only needed on Windows
        }
        if(!isThemeSupported()) {
            GuiUtils.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel", false);
            if(!isThemeSupported()) {
                String osName = System.getProperty("os.name");
                String javaVersion = System.getProperty("java.version");

                // The Vista message is used unless the Java version string starts with 1.5; every
                // other failure gets the appearance-settings message.
                if(osName.contains("Vista") && !javaVersion.startsWith("1.5")) {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning",
                            "Unfortunately your system has Java " + javaVersion + " installed. This version of " +
                                    "Java has a bug meaning " + AppBuild.getAppName() + " is unable " +
                                    "to use the standard Windows appearance scheme. " + AppBuild.getAppName() + " will now switch to a " +
                                    "non-standard appearence theme to avoid this error. This will have no impact on " +
                                    "the function of " + AppBuild.getAppName() + " - it will only cause " +
                                    "it to look slightly ugly.<br><br>" +
                                    "To avoid this problem you can either upgrade the version of Java you have installed, " +
                                    "or install the version of " + AppBuild.getAppName() + " from our website that " +
                                    "comes bundled with a version of Java that does not have this problem.", "Unsupported " + osName + " Style");
                } else {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning",
                            "Unfortunately " + AppBuild.getAppName() + " does not support your current " + osName +" Apperance settings.\n" +
                                    "The default \"" + osName + "\" scheme is recommend for use with " + AppBuild.getAppName() + ".\n" +
                                    "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" tab and change the \"Windows and buttons\" setting.\n\n" +
                                    AppBuild.getAppName() + " will now switch to a non-standard theme to avoid this error. This will have no impact on " +
                                    "the function of " + AppBuild.getAppName() + " - it will only cause " +
                                    "it to look slightly ugly.",
                            "Unsupported " + osName + " Style");
                }
                GuiUtils.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);

                if(!isThemeSupported()) {
                    ActivityLog.error("Theme still unsupported!");
                }
            }
        }
    }

    /**
     * Renders one table header cell with the current look and feel's default renderer. A
     * NullPointerException there means the theme is unsupported; other exceptions are not caught.
     */
    private static boolean isThemeSupported() {
        try {
            JTable table = new JTable();
            new JTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0);
            return true;
        } catch(NullPointerException e) {
            return false;
        }
    }

    /**
     * Stays null when hang checking is disabled or was never started, as in headless runs;
     * stopHangChecking checks for null.
     */
    public static HangDetector hangDetector = null;

    private static void startHangChecking() {
        // Setting the disableHangChecking property to any value, even an empty one, turns checking
        // off.
        boolean disableHangChecking = System.getProperty("disableHangChecking", null) != null;
        if(!disableHangChecking) {
            // The detector is built with 60000, and its reports go to ErrorUtilities with or
            // without a thread dump.
            hangDetector = new HangDetector(60000, new HangDetector.Listener() {
                public void reportHang(String threadDump) {
                    ErrorUtilities.handleHang(threadDump);
                }

                public void reportHang() {
                    ErrorUtilities.reportHang();
                }
            });
            hangDetector.setEnabled(true);
        }
    }

    /**
     * Disables the detector and waits via awaitStop with 30000. Does nothing if hang checking was
     * never started.
     */
    public static void stopHangChecking() {
        if(hangDetector != null) {
            hangDetector.setEnabled(false);
            hangDetector.awaitStop(30000);
        }
    }

    /**
     * Package-level entry point used by the license thread.
     */
    static void initializeLicense() {
        loadLicense();
    }

    /**
     * Installed in main for every thread and, through sun.awt.exception.handler, for the event
     * thread. Servlet runs that have a logging config file log through java.util.logging. Other
     * headless runs print to standard output and exit with status 1, and GUI runs report through
     * ErrorUtilities.
     */
    public static class GeneiousExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            boolean hasLoggingConfig = hasLoggingConfigFile();
            if (PrivateApiUtilities.isRunningFromServlet() && hasLoggingConfig) {
                java.util.logging.Logger logger = java.util.logging.Logger.getLogger(getClass().getName());
                logger.log(Level.SEVERE, "Uncaught exception occurred: " + e.getMessage(), e);
            } else if (Geneious.isHeadless()) {
                if (PrivateApiUtilities.isRunningFromServlet()) {
                    System.out.println("Running as Servlet but no log file available, printing to 'System.out'");
                }
                System.out.println("Uncaught exception occurred: " + e.getMessage());
                e.printStackTrace(System.out);
                System.exit(1);
            } else {
                Runnable r = null;
                // The exit runnable is attached only while the frame has not finished initializing
                // and the failing thread is main or the startup thread. An early failure there
                // ends the process after the report; failures on other threads never do.
                if (!ISeekFrame.IsFinishedInitializing() && ("main".equals(t.getName()) || startupThreadName.equals(t.getName()))) {
                    r = new Runnable() {
                        public void run() {
                            System.exit(1);
                        }
                    };

                }

                ErrorUtilities.reportError(t, e, r);
            }
        }

        /**
         * Unlike uncaughtException, this attaches the exit runnable for an error on any thread
         * before initialization finishes.
         */
        public void reportException(final Throwable e) {
            Runnable r = null;
            if (!ISeekFrame.IsFinishedInitializing()) {
                r = new Runnable() {
                    public void run() {
                        System.exit(1);
                    }
                };

            }

            ErrorUtilities.reportError(e, r);
        }

        /**
         * True only when java.util.logging.config.file names an existing regular file; an unset
         * property or a directory gives false.
         */
        private boolean hasLoggingConfigFile() {
            String property = System.getProperty("java.util.logging.config.file");
            if (property == null) {
                return false;
            }
            File file = new File(property);
            return file.exists() && file.isFile();
        }
    }

}
