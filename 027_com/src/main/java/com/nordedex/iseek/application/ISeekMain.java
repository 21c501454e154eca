/*
 * Starts the application in either desktop (GUI) or headless mode. main filters console output and
 * handles print-and-exit actions, then hands off to startApplication. startApplication sets system
 * properties, adjusts memory, shows the splash, runs environment checks and locks the data
 * directory, then runs startGeneious on a named startup thread. In GUI mode the private
 * constructor builds the main frame, waits for the background license load and initializes
 * services while a welcome dialog runs on another thread. In headless mode startGeneious
 * initializes plugins and services itself, runs the command line and exits through a shutdown hook
 * that calls shutdown2. Static atomic flags coordinate these threads, and a "started.up" marker
 * file detects a previous startup that never finished.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.tasks.TaskScheduler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.common.talkback.geneious.TalkbackSettings;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.startup.StartupInitializer;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.cli.CommandLineParser;
import com.nordedex.iseek.application.cli.CommandLineRunner;
import com.nordedex.iseek.application.launcherwrapper.LauncherLinks;
import com.nordedex.iseek.application.launcherwrapper.LinuxPipeReader;
import com.nordedex.iseek.application.launcherwrapper.MacOsLauncher;
import com.nordedex.iseek.application.launcherwrapper.WindowsPipeReader;
import com.nordedex.iseek.application.licensecheck.LicenseUpdateScheduler;
import com.nordedex.iseek.application.phonehome.UserCheckSender;
import com.nordedex.iseek.application.versioncheck.BetaExpiryChecker;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.IseekPluginState;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.standard.agents.AgentReloader;
import com.nordedex.iseek.standard.preferences.ConfigFilePreferences;
import com.nordedex.iseek.standard.preferences.ConfigFileSetting;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.misc.MemoryDefaults;
import com.nordedex.plugins.usageTracking.UsageTracking;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.ConfigFileSettings;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.DocumentPreferencesSaver;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangChecker;
import com.nordedex.utilities.MemoryUtilities;
import com.nordedex.utilities.OutputFilter;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.parsing.JavaVersion;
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
import java.lang.management.RuntimeMXBean;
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import jebl.util.ProgressListener;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import sun.misc.Signal;

/**
 * The main Geneious class. Has the main() method.
 */
@SuppressWarnings("AccessStaticViaInstance")
public class ISeekMain {

    /**
     * Name of the thread that runs startGeneious. UncaughtHandler compares thread names against it
     * to decide whether an exception during startup should end the process, and the name is also
     * registered with TalkbackSettings.
     */
    private static final String STARTUP_THREAD_NAME = "startup geneious";
    /**
     * Usage logger. The static block below attaches an appender to it, so every message logged
     * here is also written to ApplicationLog at detail level.
     */
    private static final Logger log = UsageTrackingConstants.getUsageLogger();
    public static final String DISTRIBUTION_VERSION_ARG = "-distributionVersion";

    static {
        // Add a log4j appender to log messages to ApplicationLog
        log.addAppender(new AppenderSkeleton() {
            // Forwards the message text of each event to ApplicationLog.detail using toString. A
            // null event, or an event whose message is null, is dropped without logging anything.
            protected void append(LoggingEvent loggingEvent) {
                if (loggingEvent != null) {
                    Object message = loggingEvent.getMessage();
                    if (message != null) {
                        ApplicationLog.detail(message.toString());
                    }
                }
            }

            // The appender holds no resources, so closing it has nothing to release.
            public void close() {
            }

            // The message is forwarded as plain text through toString, so no log4j layout is
            // needed and none is requested.
            public boolean requiresLayout() {
                return false;
            }
        });
    }


    /**
     * When this system property is "true", checkJavaVersion skips the Java version check entirely.
     * detectServerBuild sets it for server builds.
     */
    private static final String IGNORE_JAVA_VERSION_PROPERTY = "ignoreJavaVersion";
    /**
     * When this system property is "true", detectServerBuild treats the process as a server build,
     * and check64BitVmOptions suppresses its 64-bit configuration warning.
     */
    private static final String NORDEDEX_PROJECT_PROPERTY = "com.nordedex.geneious.biomattersproject";
    /**
     * Computed once during class initialization and never changed afterwards. It decides whether
     * headless startup installs the server license, and whether the background license thread and
     * LicenseUpdateScheduler are started.
     */
    private static boolean serverBuild; // Only set to true when building for a server
    /**
     * Marker in the data directory. It is created after a successful lock in GUI mode and deleted
     * once the GUI has finished initializing. If it still exists at the next launch, the previous
     * startup is taken to have failed.
     */
    private static File startupMarkerFile;

    static {
        // Runs during class initialization, before main executes, so the ignoreJavaVersion
        // property is already set when startApplication calls checkJavaVersion.
        serverBuild = detectServerBuild();
    }

    private static final boolean ENABLED = true;

    /**
     * Captured when the class loads. The "Initialization Complete" duration logged by
     * startGeneious therefore counts from class initialization, not from the start of main.
     */
    private static final long startTimeMillis = SystemUtilities.milliTime();
    /**
     * Assigned on the event thread by showSplashWindow. It stays null in headless mode, which is
     * why the status and warning updates check it for null before using it.
     */
    private static SplashWindow splashWindow;
    /**
     * True only while initializeWhileWelcomeDialogDisplayed is creating services. Other threads
     * read it through isServicesInitializing.
     */
    private static AtomicBoolean servicesInitializing = new AtomicBoolean(false);
    /**
     * Filled from an "extraPlugins=" argument split on semicolons. For example,
     * "extraPlugins=a.jar;b.jar" gives two paths. It stays null when no such argument is given,
     * and a later argument replaces an earlier one.
     */
    private static String[] extraPluginPaths;
    public static final String PRINT_USER_HOME_AND_EXIT_ARG = "PrintUserHomeAndExit";
    private static final String PRINT_DYLD_LIBRARY_PATH_AND_EXIT_ARG = "PrintDyldLibraryPathAndExit";
    public static final String LOAD_PLUGINS_FROM_PREFIX = "LoadPluginsFrom=";
    /**
     * Set to true by loadLicense only after the license implementation has been installed, so a
     * waiter that sees true can use the license. loadLicense records licenseLoadDurationMillis at
     * the same time, and that value is only reported in the wait log line.
     */
    private static AtomicBoolean licenseLoaded = new AtomicBoolean(false);
    private static long licenseLoadDurationMillis = 0;
    private static String STARTED_UP_MARKER_FILE_NAME = "started.up";
    /**
     * Set by requestShutdown and never cleared in this class. It is read through
     * isShutdownRequested.
     */
    private static AtomicBoolean shutdownRequested = new AtomicBoolean(false);


    /**
     * Minimum Java version (major, update) for desktop clients on a 64-bit JVM or any non-Windows
     * JVM. Servers and 32-bit Windows JVMs use the lower MIN pair below instead. For example, Java
     * 11 update 8 fails on a desktop, while 8 update 261 passes on a server.
     */
    public static final int PREFERRED_JAVA_MAJOR = 11;
    public static final int PREFERRED_JAVA_UPDATE = 9;
    public static final int MIN_JAVA_MAJOR = 8;
    public static final int MIN_JAVA_UPDATE = 261;

    /**
     * startApplication sets java.util.prefs.PreferencesFactory before the first call to this
     * method. After locking the data directory, it checks that the returned node is a
     * FilePreferences and stops startup if it is not.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(ISeekMain.class);
    }

    public static String[] getExtraPluginPaths() {
        return extraPluginPaths;
    }

    private static void showSplashWindow() {
        // Blocks until the splash has been created on the event thread. This ensures the
        // splashWindow field and the default dialog owner are set before any later startup dialog
        // appears.
        Utils.runOnEventThreadAndWait(new Runnable() {
            public void run() {
                splashWindow = new SplashWindow(true);
                // Startup dialogs become owned by the splash. runWhenFrameShowing relies on this
                // ownership to wait until those dialogs close.
                Dialogs.setDefaultDialogOwner(splashWindow);
                splashWindow.fireStatusChange("Starting " + ProductInfo.getProductName() + " ...");
            }
        });
    }

    /**
     * A null or empty status is replaced with "Loading...", so showStatus("") shows that
     * placeholder. The update is posted with invokeLater, so this can be called from any thread,
     * and it is ignored when no splash exists.
     */
    public static void showStatus(String status) {
        if (status == null || status.isEmpty()) {
            status = "Loading...";
        }
        ApplicationLog.debug("Status: " + status);
        final String finalStatus = status;
        SwingUtilities.invokeLater(() -> {
            if (splashWindow != null) {
                splashWindow.fireStatusChange(finalStatus);
            }
        });
    }

    /**
     * Queues a slow-operation note onto the splash from any thread. Nothing happens in headless
     * mode, where the splash is null.
     */
    public static void showSlowOperationWarning(final String message, final int secondsSinceStartup) {
        SwingUtilities.invokeLater(() -> {
            if (splashWindow != null) {
                splashWindow.addDeveloperTooSlowWarningToSplashScreen(message, secondsSinceStartup);
            }
        });
    }

    /**
     * Logs and optionally displays a call that ran too long. A call is treated as expected when
     * the class name contains LocalDatabasePlugin and the method name contains getServices.
     * Expected calls, and every call in release builds, are logged at info level; other calls are
     * logged as warnings.
     */
    public static void reportSlowCall(long startTimeMillis, long maxSeconds, boolean productionBuild, String className, String methodName, String argsForDisplay) {
        long endTimeMillis = ApplicationLog.now();
        long millisElapsed = (endTimeMillis - startTimeMillis) / 1000L;
        if (millisElapsed >= maxSeconds * 1000) {
            String duration = ApplicationLog.formatDuration(millisElapsed);
            String message = "Too slow, please fix: Took " + duration + " calling " + className + "." + methodName + "" + argsForDisplay;
            boolean slowCallIsExpected = (className.contains("LocalDatabasePlugin") && methodName.contains("getServices"));
            if (ProductInfo.isReleaseBuild() || slowCallIsExpected) {
                ApplicationLog.info(message);
            } else {
                ApplicationLog.warning(message);
            }
            String shortClassName = getSimpleName(className);
            // Only unexpected slow calls from callers passing productionBuild reach the splash.
            // The label drops "()" from the method name and omits the dot when the method name is
            // empty. For example, the update check shows "BetaExpiry.checkAndWarn (duration)".
            if (!slowCallIsExpected && productionBuild) {
                showSlowOperationWarning(shortClassName + (methodName.length() > 0 ? "." + methodName.replace("()", "") : "") + " (" + duration + ")", (int) millisElapsed / 1000);
            }
        }
    }

    /**
     * Keeps only the text after the last dot, so "a.b.Foo" gives "Foo". A name with no dot, or
     * whose only dot is at index 0, is returned unchanged.
     */
    public static String getSimpleName(String className) {
        String shortClassName = className;
        int index = shortClassName.lastIndexOf('.');
        if (index > 0) {
            shortClassName = shortClassName.substring(index + 1);
        }
        return shortClassName;
    }

    /**
     * Runs the GUI part of startup on the startup thread. It builds the frame, waits for the
     * license and runs the welcome dialog alongside service initialization. It then rechecks the
     * data directory, builds caches and finally swaps the splash for the main frame.
     */
    private ISeekMain() {
        // Keeps tooltips visible for 60 seconds before they are dismissed.
        ToolTipManager.sharedInstance().setDismissDelay(60000);
        try {
            final AtomicReference<ISeekFrame> mainISeekFrameReference = new AtomicReference<>();
            // The frame is constructed on the event thread. The AtomicReference carries it back to
            // this startup thread, and the later lambdas use it as well.
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    mainISeekFrameReference.set(new ISeekFrame(ProductInfo.getProductName()));
                    ApplicationLog.debug("after application creation");
                }
            });
            ISeekFrame frame = mainISeekFrameReference.get();
            // On SIGTERM, the frame is flagged as closed by the signal and asked to close on the
            // event thread. A terminated process therefore goes through the frame's normal close
            // handling rather than stopping abruptly.
            Signal.handle(new Signal("TERM"), sig -> ThreadUtilities.invokeNowOrLater(() -> {
                mainISeekFrameReference.get().setClosedViaTermSignal();
                mainISeekFrameReference.get().requestClose();
            }));
            // Blocks until the license thread started by startApplication sets licenseLoaded.
            waitForLicenseInitialization();
            showStatus("License Loaded");

            // The welcome dialog runs on its own thread so that services can be initialized at the
            // same time, below. welcomeShown tells this thread when the dialog call has returned.
            final AtomicBoolean welcomeShown = new AtomicBoolean(false);
            new Thread("show welcome dialog") {
                public void run() {
                    frame.showWelcomeDialog(splashWindow);
                    welcomeShown.set(true);
                }
            }.start();
            showStatus("Checking for updates...");
            long startCheckingBetaExpiryInMillis = ApplicationLog.now();
            // The beta expiry check runs synchronously on this thread. reportSlowCall is then
            // given a 50-second limit for it.
            new BetaExpiryChecker().checkBetaExpiry();
            reportSlowCall(startCheckingBetaExpiryInMillis, 50, true, "BetaExpiry",
                    "checkAndWarn", "");
            showStatus("");
            // Service creation and sample import run here while the welcome dialog thread is still
            // blocked in its dialog.
            initializeWhileWelcomeDialogDisplayed(frame);
            // Polls every 50 ms until the welcome dialog thread has finished. It then waits for
            // any plugin restart caused by changing the data location from that dialog.
            while (welcomeShown.get() == false) {
                ThreadUtilities.sleep(50);
            }

            while (frame.isStartingPluginsAfterShutdown()) {
                ApplicationLog.info("Waiting for plugin initialization to complete after changing data location from welcome dialog");
                ThreadUtilities.sleep(50);
            }

            // Applies when the user was never asked about usage tracking, outside tests, and for a
            // version above 6.0.0 (minor numbers ignored). Tracking is then disabled and the
            // question is recorded as asked, so this does not repeat at the next launch. Only runs
            // outside a distribution see the explanatory dialog.
            if (!UsageTracking.hasUserBeenAsked() && !TestGeneious.isRunningTest() && VersionUtilities.compareIgnoringMinorVersionNumbers(Geneious.getVersion(), "6.0.0") > 0) {
                ApplicationLog.warning("user has not been asked about usage tracking, disabling usage tracking");
                if (!PrivateApiUtilities.isRunningFromADistribution()) {
                    Dialogs.showMessageDialog("<b>Dev-only message</b>: For some reason you have not been asked whether you would like to participate in usage tracking." +
                            " If you think you should have been asked then talk to a usage tracking developer." +
                            " <b>Usage tracking will now be disabled</b>.", "Not asked about usage tracking");
                }
                UsageTracking.setUserAsked();
                UsageTracking.setEnabled(false);
            }

            ApplicationLog.detail("UserDataDirectory=" + DataDirectory.getLocation());
            // The welcome dialog can change the data location, so the directory is checked again
            // here. If it is missing, a RuntimeException propagates out of the constructor on the
            // startup thread.
            if(!DataDirectory.getLocation().exists()) {
                throw new RuntimeException("UserDataDirectory doesn't exist! '" + DataDirectory.getLocation() + "'");
            }

            ISeekMain.showStatus("Building caches...");
            StartupCaches.build();

            //now we show the main frame
            ISeekMain.showStatus("Loading interface...");
            // The frame is built and shown only once no splash-owned dialog is open. The splash is
            // then stopped, and the default dialog owners are repointed to the main frame.
            ISeekMain.runWhenFrameShowing(new Runnable() {
                public void run() {
                    mainISeekFrameReference.get().initializeComponents();
                    mainISeekFrameReference.get().setVisible(true);
                    Dialogs.setDefaultDialogOwner(mainISeekFrameReference.get());
                    JOptionPane.setRootFrame(mainISeekFrameReference.get());
                    MacOsLauncher.setUiEnabled(true);
                    splashWindow.stop();
                }
            });
            // Runs on this startup thread after the frame is visible. Background operation tasks
            // are then started on a separate new thread so that this constructor can return.
            mainISeekFrameReference.get().performInitialisationAfterMainFrameHasBeenInitialised();
            new Thread(OperationManager::startBackgroundTasks).start();
        } catch (InterruptedException e) {
            ApplicationLog.warning(StringUtilities.formatStackTrace(e));
        } catch (InvocationTargetException e) {
            ErrorUtilities.reportError(e);
        }
    }

    public static boolean isServicesInitializing() {
        return servicesInitializing.get();
    }

    /**
     * Keeps servicesInitializing true while it runs, in this order: plugin state setup, service
     * creation, options profiles, sample file copy and import, and finally
     * DataDirectory.finishInitialization.
     */
    private void initializeWhileWelcomeDialogDisplayed(ISeekFrame frame) {
        ApplicationLog.debug("initializeStuffWhileWelcomeDialogDisplayed");
        servicesInitializing.set(true);
        IseekPluginState.initialize();

        ApplicationLog.debug("before service creation");
        frame.createServices();
        ApplicationLog.debug("after service creation");

        PublicApiComponentsAccessor.initializeOptionsProfiles();

        SampleDocumentImporter.copySampleImportableFiles(false);
        SampleDocumentImporter.importSampleDocumentsNow();
        DataDirectory.finishInitialization();

        servicesInitializing.set(false);
        ApplicationLog.debug("done initializeStuffWhileWelcomeDialogDisplayed");
    }

    /**
     * Releases the event thread, then polls. Each attempt runs on the event thread and either runs
     * the task, once no window owned by the splash is showing, or leaves done false. When done is
     * still false, this thread sleeps 50 ms and tries again. The task runs exactly once because
     * done is set right after it.
     */
    private static void runWhenFrameShowing(Runnable runnable) {
        Utils.releaseEventThread();

        // Wait until no window owned by the splash window (e.g. a dialog) is showing before running
        AtomicBoolean done = new AtomicBoolean(false);
        while (!done.get()) {
            ThreadUtilities.invokeNowOrWait(() -> {
                if (!hasShowingOwnedWindows(splashWindow)) {
                    runnable.run();
                    done.set(true);
                }
            });
            if (!done.get()) {
                ThreadUtilities.sleep(50);
            }
        }
    }

    /**
     * Only windows that are currently showing count. Owned windows that are hidden but not yet
     * disposed do not delay the main frame.
     */
    private static boolean hasShowingOwnedWindows(JFrame splashWindow) {
        for (Window window : splashWindow.getOwnedWindows()) {
            if (window.isShowing()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs on the startup thread created by startApplication. It installs launcher pipes and Swing
     * checks, applies configuration settings and handles plugin arguments. It then either
     * constructs the GUI or runs the headless command line.
     */
    private static void startGeneious(String[] args) {
        // Swing thread checking is on by default only for non-release builds. A
        // "-dontCheckSwingErrors" argument anywhere in args turns it off.
        boolean shouldCheckSwingErrors = !ProductInfo.isReleaseBuild();
        for (String arg : args) {
            if (arg.equals("-dontCheckSwingErrors")) {
                shouldCheckSwingErrors = false;
                break;
            }
        }
        // Launcher pipes carry requests from the native launcher, so they are only set up when a
        // GUI will run.
        if (!Geneious.isHeadless()) {
            handleNamedPipes(args);
        }
        ApplicationLog.debug("java.library.path=" + System.getProperty("java.library.path"));

        if (shouldCheckSwingErrors) {
            Utils.installSwingThreadChecker();
        }

        // Rendering hints are set as system properties before the main frame is created on this
        // thread.
        System.setProperty("sun.java2d.print.shapetext", "true");
        // so that there is a nice little resize grip at the bottom right of the main Geneious window
        System.setProperty("apple.awt.showGrowBox", "true");
        // enable anti-aliasing on Macs
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");



        ConfigFileSetting prefPane = ConfigFilePreferences.getSetting();
        // The setting is read before apply is called. This ensures that whether the user config is
        // reset depends on the value as stored, not on anything apply changes.
        boolean needResetUserConfig = prefPane.getValue().equals("Use auto config file");
        ConfigFilePreferences.apply(prefPane, (JDialog) null);
        if (needResetUserConfig) {
            ConfigFilePreferences.resetUserConfig(prefPane);
        }

        ConfigFileSettings.apply();

        // Runs after configuration settings are applied. Plugin directories, files to open and
        // URLs from the arguments are registered before the frame or the headless services start.
        handlePluginArguments(args);


        ApplicationLog.debug("build date =" + ProductInfo.getBuildDate());
        String hookName = "ISeekMainUsageTrackingLogShutdownHook";
        Runtime.getRuntime().addShutdownHook(new Thread(hookName) {
            public void run() {
            }
        });
        // GUI branch. The constructor only returns after the main frame is shown, so the logged
        // duration covers the whole desktop startup.
        if (!Geneious.isHeadless()) {
            new ISeekMain();
            long totalMillis = SystemUtilities.milliTime() - startTimeMillis;
            ApplicationLog.infoFormatted("Initialization Complete. Took %,d milliseconds to initialize Geneious %s with data location=%s",
                    new Object[]{totalMillis, Geneious.getVersion(), DataDirectory.getLocation()});

            log.info("geneiousStartupDuration=" + totalMillis);
            // Deletes the marker recorded earlier, then the marker at the current data location.
            // The data location can change during startup, through the welcome dialog or the
            // new-location prompt, so the field may point at another directory's marker.
            startupMarkerFile.delete();
            startupMarkerFile = new File(DataDirectory.getLocation(), STARTED_UP_MARKER_FILE_NAME);
            startupMarkerFile.delete();
        } else {
            // Headless branch. Server builds install the server license directly here, because
            // startApplication started no license thread for them. Other builds wait for that
            // thread.
            if (isServerBuild()) {
                LicenseImplementationSetter.set(new GeneiousServerLicenseImplementation());
            } else {
                waitForLicenseInitialization();
            }
            IseekPluginState.initialize();
            ServiceManager.initAndGetServices();
            // Outside a servlet container, JVM exit triggers requestShutdown and then shutdown2,
            // with plugins left enabled and lock-release failures not thrown.
            if(!PrivateApiUtilities.isRunningFromServlet()) {
                // Shut down the Geneious API when the VM exits so that the resources in use are released
                Runtime.getRuntime().addShutdownHook(
                        new Thread(() -> {
                            ApplicationLog.info("Attempting shutdown from shutdown hook");
                            requestShutdown();
                            try {
                                shutdown2(false, false);
                            } catch (IOException e) {
                                // Should never occur as we pass false into the method.
                                throw new IllegalStateException("Should not have thrown IOException because we passed in false for throwExceptionIfCantReleaseLock", e);
                            }
                        })
                );
            }
            // CommandLineParser decides between batch execution and a single command-line run.
            if(CommandLineParser.isBatchMode(args)) {
                CommandLineRunner.runBatch(args);
            } else {
                CommandLineRunner.run(args);
            }
            // Explicitly exit, which triggers the shutdown hook added above
            if(!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromServlet()) {
                System.out.println("Finishing headless Geneious execution, this will trigger the shutdown hook already set up.");
                System.exit(0);
            }
        }
    }

    /**
     * Each pipe argument's value is the text after its first "=". For macOS and Linux, the first
     * and last characters are removed, so a value of '/tmp/p' with its surrounding quote
     * characters becomes /tmp/p. The Windows pipe name is used as given. Readers run as daemon
     * threads so they do not keep the JVM alive, and connection failures are printed without
     * stopping startup.
     */
    private static void handleNamedPipes(String[] args) {
        String prefixMacOs = "-macosNamedPipe=";
        String prefixLinux = "-linuxNamedPipe=";
        String prefixWindows = "-windowsNamedPipe=";
        for (String arg : args) {
            if (arg.startsWith(prefixMacOs)) {
                String fileName = arg.split("=", 2)[1];
                MacOsLauncher.listenOnPipe(new File(fileName.substring(1, fileName.length() - 1)));
            }
            if (arg.startsWith(prefixLinux)) {
                String fileName = arg.split("=", 2)[1];
                File file = new File(fileName.substring(1, fileName.length() - 1));
                LinuxPipeReader reader = null;
                try {
                    reader = new LinuxPipeReader(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (reader != null) {
                    reader.setDaemon(true);
                    reader.start();
                }
            }
            if (arg.startsWith(prefixWindows)) {
                String pipeName = arg.split("=", 2)[1];
                try {
                    WindowsPipeReader pipeClient = new WindowsPipeReader(pipeName);
                    pipeClient.setDaemon(true);
                    pipeClient.start();
                } catch (WindowsPipeClient.CouldNotConnectToPipeException e) {
                    e.printStackTrace();
                } catch (WindowsPipeClient.CouldNotSwitchModesException e) {
                    e.printStackTrace();
                }
            }

        }
        // On macOS the launcher listener is registered even when no pipe argument was given.
        if (SystemUtilities.isMac()) {
            MacOsLauncher.registerListener();
        }
    }

    /**
     * Applies only to GUI runs on Linux with Java before 9. startApplication calls this before the
     * splash creates any window.
     */
    private static void disableXRender() {
            if (SystemUtilities.isLinux() && !Geneious.isHeadless() && !SystemUtilities.isJava9OrLater()) {
                System.setProperty("sun.java2d.xrender", "false");
            }
    }


    /**
     * Only on Linux, the default ProxySelector is replaced by a wrapper that serializes select and
     * connectFailed calls on one lock.
     */
    static void installLinuxProxySelector() {
        if (!SystemUtilities.isLinux()) {
            return;
        }

        // Wraps the default proxy selector so that calls to it are synchronized
        ProxySelector.setDefault(new ProxySelector() {
            // The field initializer captures the old default while the wrapper is being
            // constructed, before setDefault installs it. The wrapper therefore delegates to the
            // original selector, not to itself.
            final ProxySelector defaultSelector = ProxySelector.getDefault();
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
     * Runs an action given as "-doThisAction:&lt;action_name&gt;", for example "-doThisAction:PrintUserHomeAndExit",
     * which prints an environment value and exits.
     *
     * @param action the action to run.
     */
    private static void runPrintAction(String action) {
        // PrintUserHomeAndExit prints the Path environment variable and exits with status 0.
        // PrintDyldLibraryPathAndExit prints DYLD_LIBRARY_PATH and also exits. Any other action
        // name is ignored, and main continues.
        if (action.equals(PRINT_USER_HOME_AND_EXIT_ARG)) {
            System.out.println("Path=" + System.getenv("Path"));
            System.exit(0);
        } else if (action.equals(PRINT_DYLD_LIBRARY_PATH_AND_EXIT_ARG)) {
            System.out.println("DYLD_LIBRARY_PATH=" + System.getenv("DYLD_LIBRARY_PATH"));
            System.exit(0);
        }

        //otherwise, do nothing
    }

    private static boolean isServerBuild() {
        return serverBuild;
    }

    /**
     * Returns true when the project property is "true", or when the server class can be loaded
     * with Class.forName. For server builds it also sets ignoreJavaVersion to "true" as a side
     * effect.
     */
    private static boolean detectServerBuild() {
        boolean isServerBuild;
        // The default "false" makes a missing property compare unequal to "true" without a null
        // check.
        if (System.getProperty(NORDEDEX_PROJECT_PROPERTY, Boolean.FALSE.toString()).equals(Boolean.TRUE.toString())) {
            isServerBuild = true;
        } else {
            try {
                Class.forName("com.nordedex.geneiousserver.GeneiousServer");
                isServerBuild = true;
            } catch (ClassNotFoundException e) {
                isServerBuild = false;
            }
        }

        if (isServerBuild) {
            System.setProperty(IGNORE_JAVA_VERSION_PROPERTY, Boolean.TRUE.toString());
        }
        return isServerBuild;
    }

    /**
     * Each argument is tested in order, and the first match wins. An existing file path comes
     * first, so an argument that names an existing file is opened even if it starts with
     * "extraPlugins=". A "LoadPluginsFrom=" directory that does not exist is reported on stdout
     * and skipped.
     */
    private static void handlePluginArguments(String[] args) {
        String prefix = "extraPlugins=";
        List<File> geneiousFilesToOpen = new ArrayList<>();
        List<String> geneiousUrlList = new ArrayList<>();

        for (String arg : args) {
            File file = new File(arg);
            if (file.exists()) {
                geneiousFilesToOpen.add(file);

            } else if (arg.startsWith(prefix)) {
                extraPluginPaths = arg.substring(prefix.length()).split(";");

            } else if (arg.startsWith(LOAD_PLUGINS_FROM_PREFIX)) {
                File pluginDir = new File(arg.substring(LOAD_PLUGINS_FROM_PREFIX.length()));
                if (pluginDir.exists()) {
                    LoadPlugins.addPluginDirectory(pluginDir);
                } else {
                    System.out.println("Invalid path for " + LOAD_PLUGINS_FROM_PREFIX + ": " + pluginDir.getAbsolutePath() + " does not exist");
                }
            } else if (arg.startsWith("geneious://")) {
                geneiousUrlList.add(arg);
            }
        }

        // Files are handed to FileImporterManager before URLs are handed to LauncherLinks, each in
        // argument order.
        for (File file : geneiousFilesToOpen) {
            FileImporterManager.handleOpenedFile(file);
        }

        for (String geneiousUrl : geneiousUrlList) {
            LauncherLinks.handleUrl(geneiousUrl);
        }
    }

    /**
     * Keeps only the part of java.io.tmpdir before the first semicolon. For example,
     * "C:\Temp;D:\x" becomes "C:\Temp". A semicolon at index 0 leaves the value unchanged.
     */
    private static void fixTempDirOnWindows() {
        if (SystemUtilities.isWindows()) {
            String existingTempDir = System.getProperty("java.io.tmpdir");
            int char59 = existingTempDir.indexOf(';');
            if (char59 > 0) {
                String newTempDir = existingTempDir.substring(0, char59);
                System.setProperty("java.io.tmpdir", newTempDir);
            }
        }
    }

    /**
     * @param args command line arguments
     */
    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    public static void main(String[] args) {
        TestGeneious.setNotRunningTest();
        // Headless mode is decided from args before anything else, because nearly every later step
        // branches on it.
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);

        // Set the default uncaught exception handler if none is set yet
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // A handler that is already installed is left in place.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
        }
        // Set the 'sun.awt.exception.handler' property so that Swing can catch exceptions
        System.setProperty("sun.awt.exception.handler", UncaughtHandler.class.getName());

        // Output filtering is on unless "-dontCleanStandardOut" appears among the arguments.
        boolean removePointlessWarnings = true;
        for (String arg : args) {
            // The argument is split on every ":", and only an exact two-part result is used. For
            // example, "-doThisAction:PrintUserHomeAndExit" runs, while a value containing another
            // colon is skipped. A matching print action exits before any filtering or startup.
            if (arg.startsWith("-doThisAction:")) {
                String[] paramArray = arg.split(":");
                if (paramArray.length == 2) {
                    runPrintAction(paramArray[1]);
                }

            }
            if (arg.equals("-dontCleanStandardOut")) {
                removePointlessWarnings = false;
            }

        }

        // Filter standard output coming from these packages and classes
        if (removePointlessWarnings) {
            OutputFilter.suppressPackage("org.jmol.");
            OutputFilter.suppressClass("java.awt.datatransfer.SystemFlavorMap");
            OutputFilter.suppressClass("org.biojava.bio.program.scf");
        }

        startApplication(args);
    }

    /**
     * Runs on the main thread, and its order is significant. System properties are set before any
     * window or Preferences use. Memory is adjusted and the process may relaunch before the splash
     * appears. Environment checks and the data directory lock come before temp cleanup, and
     * startGeneious is handed to a separate thread at the end.
     */
    public static void startApplication(String[] args) {

        if (Geneious.isHeadless()) {
            // Reports the maximum heap in MiB. For example, 4294967296 bytes becomes 4096 MiB.
            System.out.println(ProductInfo.getProductNameAndVersion() + " started with " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MiB of memory");
        } else {
            if (!ProductInfo.isReleaseBuild() && SystemUtilities.isMac()) {
                MacOsUtilities.setRunningFromSource();
            }
        }

        TestGeneious.setRunningApplication();


        disableXRender();
        installLinuxProxySelector();

        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // Direct3D rendering is turned off unless the property was already set on the command
        // line.
        if (System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }
        // Must be set before the first Preferences call in the process. The check after locking
        // the data directory verifies that it took effect.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());

        fixTempDirOnWindows();

        GuiUtils.initialize();
        if (GeneiousUtilities.needsPlatformSetup()) {
            GeneiousUtilities.performPlatformSetup();
        }

        EarlyStartup.initialize();

        // Only release desktop clients adjust memory. With a pending change and a saved value, the
        // saved value is the target and the currently configured value is read for comparison.
        // Otherwise, on macOS with no configured value, the default is the target. A read failure
        // leaves the current value at -1, so any positive target counts as different.
        if (!Geneious.isHeadless() && Geneious.isClient() && ProductInfo.isReleaseBuild()) {
            int memoryConfigFile = -1;
            int memoryConfigPreferences = -1;
            String newMaxMemoryInBytes;
            String savedMaxMem = MaxMemoryChanger.getPreferences().get(MaxMemoryChanger.MAX_MEMORY_KEY, null);
            if (LaunchFlags.hasPendingMemoryChange() && savedMaxMem != null) {
                memoryConfigFile = Integer.parseInt(savedMaxMem);
                try {
                    memoryConfigPreferences = MaxMemoryChanger.readMaxMemory();
                } catch (MaxMemoryChanger.MaxMemoryReadException e) {
                    ApplicationLog.warning("Couldn't test max memory: " + e.getMessage());
                }
            } else if (needsMaxMemoryConfig()) {
                memoryConfigFile = MemoryDefaults.getDefaultMaxMemory();
            }

            // For example, a saved 8192 against a read 4096 leads to setMaxMemory(8192). A null
            // result flushes preferences, relaunches and exits this process. A flush failure only
            // logs, and startup continues with the old memory.
            if (memoryConfigFile > 0 && memoryConfigFile != memoryConfigPreferences) {
                newMaxMemoryInBytes = MaxMemoryChanger.setMaxMemory(memoryConfigFile);
                if (newMaxMemoryInBytes == null) {
                    try {
                        MaxMemoryChanger.getPreferences().flush();
                        GeneiousUtilities.relaunch();
                        System.exit(0);
                    } catch (BackingStoreException e) {
                        ApplicationLog.info("Couldn't flush max memory preference, will use new memory setting after next restart: " + e.getMessage());
                    }
                }
            }
        }

        // If the splash cannot be created because of a HeadlessException or AWTError, no display
        // is available. The process prints a hint and exits with status 1.
        if (!Geneious.isHeadless()) {
            try {
                showSplashWindow();
            } catch (HeadlessException e) {
                System.err.println("Headless system detected, exiting. To see command line options, use --help.");
                System.exit(1);
            } catch (AWTError e) {
                System.err.println("Headless system detected, exiting. To see command line options, use --help.");
                System.exit(1);
            }
        }

        check64BitVmOptions();

        checkClockStuck();

        // The checks short-circuit, so once one asks to quit the later ones do not run.
        // checkJavaVersion may also exit by itself from its non-release dialog.
        boolean quit = isUnsupported32BitJava();
        quit = quit || checkInstallDirectoryDamaged();
        quit = quit || checkJavaVersion();

        if (quit) {
            System.exit(0);
        }

        String locationFailSolutionHint = "If you store your data on an external drive make sure the drive is connected.";
        // The marker is checked at the current location before any lock attempt. Its presence
        // means the previous launch never reached the end of GUI startup.
        startupMarkerFile = new File(DataDirectory.getLocation(), STARTED_UP_MARKER_FILE_NAME);
        boolean startedUpIsPresent = startupMarkerFile.exists();
        try {
            // A missing data location counts as invalid only when it was not overridden and the
            // run is not headless.
            boolean invalidLocation = !DataDirectory.isLocationOverridden() && !DataDirectory.getLocation().exists() && !Geneious.isHeadless();
            if (invalidLocation) {
                promptInvalidDataLocation("The location where " + ProductInfo.getProductName() + " normally stores data (" +
                        DataDirectory.getLocation() + ") is not there. " + locationFailSolutionHint);
            } else {
                if (!ProductInfo.isReleaseBuild()) {
                }
                // A leftover marker leads to the new-location prompt. That prompt locks whichever
                // location is chosen, so the lock below is skipped on this path and no new marker
                // is created.
                if (startedUpIsPresent) {
                    String reason = "It looks like " + Geneious.getName() + " didn't finish starting up last time. Among other possibilities, this may indicate a problem with your database.\n\n" +
                            "Would you like to try temporarily switching to a new database? Your existing database will not be disturbed. " +
                            "You can switch back to your existing database later under Tools -> Preferences.";
                    promptForNewDataLocation(reason, "Change Data Location?", "Select a new location or press OK to use existing location");

                } else {

                    // A successful lock in GUI mode creates the marker and verifies the
                    // preferences factory. alreadyLocked shows a message (or logs it when
                    // headless) and exits with status 0. upgradeDeclined exits with status 0. Any
                    // other failure goes to the invalid-location prompt.
                    DataDirectoryLock.LockResult result = DataDirectoryLock.checkAndLockDataDirectory(false);

                    if (result == DataDirectoryLock.LockResult.success) {
                        if (!Geneious.isHeadless()) {
                            startupMarkerFile = new File(DataDirectory.getLocation(), STARTED_UP_MARKER_FILE_NAME);
                            startupMarkerFile.createNewFile();
                            // Startup stops with an IllegalStateException if the preferences node
                            // is not file-based, because the property set earlier did not take
                            // effect.
                            if (!(preferences() instanceof FilePreferences)) {
                                throw new IllegalStateException("Fatal error on startup. Failed to set Preferences factory to " +
                                        FilePreferences.class.getName() + ", found " + preferences().getClass().getName());
                            }
                        }

                    }

                    if (result == DataDirectoryLock.LockResult.alreadyLocked) {
                        String message = "<html><b>Another copy of " + ProductInfo.getProductName() + " is already using your data.</b><br><br>A data location can only be used by one copy" +
                                " of " + ProductInfo.getProductName() + " at a time. " + ProductInfo.getProductName() + " may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive.";
                        String details = "If you are sure " + ProductInfo.getProductName() + " is not already running then you may bypass this by deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + ".\n\nThis problem can occur if " + ProductInfo.getProductName() + " encounters a serious system error.";
                        if (!Geneious.isHeadless()) {
                            Dialogs.DialogOptions moreOptions = new Dialogs.DialogOptions(new String[]{"Quit"}, "Data Location Already In Use", null, Dialogs.DialogIcon.INFORMATION);
                            moreOptions.setMoreOptionsButtonText("Details", "Hide Details");
                            Dialogs.showMoreOptionsDialog(moreOptions, message, details);
                        } else {
                            ApplicationLog.warning("Data directory locked.  Geneious" + (Geneious.isServer() ? " Server " : "") + " may still be running or may not have been shutdown correctly. " + details);
                        }
                        System.exit(0);
                    } else if (result == DataDirectoryLock.LockResult.upgradeDeclined) {
                        System.err.println("Need to upgrade the data directory to a newer version.");
                        System.exit(0);
                    } else if (result != DataDirectoryLock.LockResult.success) {
                        promptInvalidDataLocation("There is a problem accessing the location where you normally store your data at " + DataDirectory.getLocation() + "\n\n" + result.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from the location checks or from creating the marker leads to the
            // prompt. The detail comes from describeIoFailure.
            promptInvalidDataLocation("The location where " + ProductInfo.getProductName() + " normally stores data (" + DataDirectory.getLocation() +
                    ") has become invalid. " + describeIoFailure(e) + ". " + locationFailSolutionHint);
        }


        // Deletes temporary files while showing percentage progress on the splash, then resets the
        // splash status.
        cleanUpTemporaryFiles();

        if (!Geneious.isHeadless()) {
            startHangChecker();
        }

        FilePreferencesFactory.startFlushingTimer();

        // A pending cleanup-and-exit flag releases the data directory lock and exits before usage
        // checks, notices or services run.
        if (LaunchFlags.shouldCleanUpAndExit()) {
            DataDirectoryLock.unlockDataDirectory();
            System.exit(0);
        }
        UserCheckSender.send();

        showUpgradeNotices();

        // Pending launch flags are cleared only after the memory relaunch check and the cleanup
        // flag have been acted on.
        LaunchFlags.clearPendingFlags();

        StartupInitializer.initialize();

        // Non-server builds load the license on a background thread that runs in parallel with
        // startGeneious. Server builds install their license inside startGeneious instead.
        if (!isServerBuild()) {
            startInitializationThread();
        }


        // The remaining startup runs on a named thread, so main returns here. The thread name lets
        // UncaughtHandler exit the process when startup fails on it.
        Runnable startup = () -> startGeneious(args);

        // Registers the shutdown, startup and exit thread names with TalkbackSettings.
        TalkbackSettings.setThreadNames(Arrays.asList(new String[]{"shutdown geneious", STARTUP_THREAD_NAME, "Do exit"}));


        Thread startThread = new Thread(startup, STARTUP_THREAD_NAME);
        startThread.setPriority(Thread.NORM_PRIORITY);
        startThread.start();
    }

    /**
     * Loads the license on a background thread.
     */
    private static void startInitializationThread() {
        new Thread("startInitialization") {
            public void run() {
                loadLicenseInBackground();
            }
        }.start();
    }

    /**
     * Installs the client license, then records the load time through logIfSlow with a 10-second
     * threshold. licenseLoaded is set only after the install, so waiters never see the flag before
     * the license exists. GUI runs start an extra license class check on a separate thread.
     */
    private static void loadLicense() {
        long start = ApplicationLog.now();
        LicenseImplementationSetter.set(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        licenseLoadDurationMillis = ApplicationLog.logIfSlow(start, 10000, "loading license.");
        licenseLoaded.set(true);
        if (!Geneious.isHeadless()) {
            new Thread("startInitialization.Delayed") {
                public void run() {
                    GeneiousLicenseImplementation.checkForOriginalLicenseClass();
                }
            }.start();
        }

    }

    /**
     * Polls licenseLoaded every 20 ms with no timeout. If the wait took over 500 ms, both times
     * are logged. For example, a 3,000 ms load with an 800 ms wait logs "Took 3,000 ... Waited for
     * 800".
     */
    private static void waitForLicenseInitialization() {
        long startMillis = ApplicationLog.now();
        while (!licenseLoaded.get()) {
            ThreadUtilities.sleep(20);
        }
        long totalMillis = ApplicationLog.logIfSlow(startMillis, 10000, "waitForLicenseInitializationToComplete");
        if (totalMillis > 500) {
            ApplicationLog.info("Took " + StringUtilities.commaFormat(licenseLoadDurationMillis) + " milliseconds to initialization license. Waited for " + StringUtilities.commaFormat(totalMillis) + " milliseconds of that");
        }
    }

    /**
     * Only macOS is checked. It returns true when neither the user VM options nor the installer
     * option set max memory, or when the stored value is malformed. Other read failures are logged
     * and give false, and every other OS gives false.
     */
    private static boolean needsMaxMemoryConfig() {
        if (SystemUtilities.isMac()) {
            try {
                String userMemSetting = VmOptionsConfigLocation.USER.readMaxMemory();
                String installerMemSetting = VmOptionsUtils.readInstallerOption(VmOptionsUtils.MAX_MEMORY_OPTION);
                return userMemSetting == null && installerMemSetting == null;
            } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
                ApplicationLog.info("Memory setting in plist was malformed.  Attempting to set new value.");
                return true;
            } catch (VmOptionsFileWasMalformedException | IOException e) {
                ApplicationLog.warning("Unable to read memory setting, ignoring");
                ApplicationLog.warning(StringUtilities.formatStackTrace(e));

            }
        }
        return false;

    }

    /**
     * On a 32-bit Linux JVM, shows a message and returns true, which makes startApplication exit.
     */
    private static boolean isUnsupported32BitJava() {
        if (SystemUtilities.isLinux() && !SystemUtilities.is64BitVM()) {
            String msg = "You appear to be running 32 bit Java. Please use the 64 bit installer.";
            Dialogs.showMessageDialog(msg, "Unsupported Operating System");
            return true;
        }
        return false;
    }

    /**
     * This code will check to see if the clock is stuck, and if it is it will pop-up a cancel/continue
     * dialog asking if the user wants to continue.
     */
    private static void checkClockStuck() {

        // A working clock cannot pass all three readings, because over a second passes between the
        // first and third. For example, a reading of 12:00:00.000 becomes 12:00:00.1xx after the
        // first sleep. A stuck clock reports an incident, and Cancel exits with -1.
        if (isClockStuckOnHour()) {
            //The clock is only stuck if it doesn't change twice while sleeping 100ms then 1000ms
            ThreadUtilities.sleep(100);

            if (isClockStuckOnHour()) {
                ThreadUtilities.sleep(1000);
                if (isClockStuckOnHour()) {
                    TalkbackIncidentFactory.reportIncident("ClockStuckOnTheHour");
                    Date today = new Date(System.currentTimeMillis());
                    if (!Dialogs.showContinueCancelDialog("<html>It appears your system clock isn't working properly. It seems to be stuck at " + today.toString() + ".<br><br>" + ProductInfo.getProductName() + " is unlikely to function correctly and will probably crash if you continue."
                            , "Clock not working", null, Dialogs.DialogIcon.ERROR)) {
                        System.exit(-1);
                    }
                }
            }

        }
    }

    private static boolean isClockStuckOnHour() {
        // Returns true only at exactly hh:00:00.000 or hh:30:00.000 in the local time zone.
        GregorianCalendar tempCal = new GregorianCalendar();
        tempCal.setTimeInMillis(System.currentTimeMillis());
        boolean isAtTheHour1 = (tempCal.get(Calendar.MINUTE) == 0 || tempCal.get(Calendar.MINUTE) == 30) && tempCal.get(Calendar.SECOND) == 0 && tempCal.get(Calendar.MILLISECOND) == 0;
        return isAtTheHour1;
    }

    /**
     * Checks that a 64 bit VM uses the ConcurrentMarkSweep GC and has at least 256 MB of permgen.
     */
    private static void check64BitVmOptions() {
        // Only 64-bit VMs before Java 9 are checked. The JVM input arguments must contain exactly
        // "-XX:+UseConcMarkSweepGC".
        if (SystemUtilities.is64BitVM() && !SystemUtilities.isJava9OrLater()) {
            RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArguments = mxbean.getInputArguments();
            boolean concMarkSweepFound = false;

            for (String temp : jvmArguments) {
                if ("-XX:+UseConcMarkSweepGC".equals(temp)) {
                    concMarkSweepFound = true;
                    break;
                }
            }

            long permGenSize = MemoryUtilities.getMaxPermGenSize();
            // A reported permgen size of 0 is treated as unknown. Any other size up to 250,000,000
            // bytes counts as too low.
            boolean permGenReallyLow = permGenSize != 0 && permGenSize <= 250000000;
            boolean concGCIssue = !"true".equals(System.getProperty(NORDEDEX_PROJECT_PROPERTY));
            // The warning is skipped when the project property is "true". Otherwise, a missing
            // collector flag or low permgen triggers it.
            if (concGCIssue && (concMarkSweepFound == false || permGenReallyLow)) {
                String message =
                        "<html>This installation of " + ProductInfo.getProductName() + " isn't correctly configured for 64 bit systems. This could happen if you installed 64 bit " + ProductInfo.getProductName() + " to the same folder as 32 bit " + ProductInfo.getProductName() +
                                " was previously installed to. Please quit and reinstall " + ProductInfo.getProductName() + " to a new location." +
                                "<br><br>If you continue, " + ProductInfo.getProductName() + " may not function correctly.";

                if (!ProductInfo.isReleaseBuild()) {
                    message += "<br><br>Dev Note: 64 bit VMs need -XX:+UseConcMarkSweepGC and at least 256MB permgen space (-XX:MaxPermSize=256M) or free memory tests don't work leading to out of memory errors.";
                }
                message += "</html>";

                // Tests and headless runs cannot show a dialog, so they get an
                // IllegalStateException that includes the permgen size.
                if (TestGeneious.isRunningTest() || Geneious.isHeadless()) {
                    String exceptionMessage = message + " permgen size=" + permGenSize;
                    throw new IllegalStateException(exceptionMessage);
                }
                String[] buttons = new String[]{"Continue", "Quit"};
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, "Incorrectly configured for 64 bit system", null, Dialogs.DialogIcon.WARNING);
                options.setDefaultButton(buttons[1]);
                // Quit is the default button. Any result other than Continue, including closing
                // the dialog, exits with -1. Continuing reports an incident and startup proceeds.
                if (!buttons[0].equals(Dialogs.showDialog(options, message))) {
                    System.exit(-1);
                }
                TalkbackIncidentFactory.reportIncident("Incorrect64BitVmOptions");
            }
        }
    }

    public static boolean isShutdownRequested() {
        return shutdownRequested.get();
    }

    public static void requestShutdown() {
        shutdownRequested.set(true);
    }

    /**
     * Shuts subsystems down in a fixed order: operations, tasks, agents, note types, the URL
     * thread and services. It then waits for pending document preference saves, optionally
     * disables plugins and clears the document cache. After that it shuts down the file
     * preferences factory, then releases the data directory lock and finally stops license
     * updates.
     */
    public static void shutdown2(boolean alsoDisableAllPlugins, boolean throwExceptionIfCantReleaseLock) throws IOException {
        ApplicationLog.info("Shutting down the operation manager");
        OperationManager.shutdown();

        ApplicationLog.info("Shutting down the task scheduler");
        TaskScheduler.shutdown();

        ApplicationLog.info("Shutting down the agent store");
        AgentReloader.shutdown();

        ApplicationLog.info("Shutting down the note type storage");
        NoteTypeStorage.getNoteTypeStorage().shutdown();

        ApplicationLog.info("Stopping the UrlStrings thread");
        Configuration.getInstance().stopUrlStringsThread();

        ApplicationLog.info("Shutting down the service manager");
        ServiceRegistry.shutdown();

        ApplicationLog.info("Waiting for all document preferences to be saved");
        DocumentPreferencesSaver.waitForAll();

        if (alsoDisableAllPlugins) {
            ApplicationLog.info("Disabling all plugins");
            IseekPluginState.disableAllPlugins();
        }

        ApplicationLog.info("Clearing in memory documents");
        DocumentCache.clear();

        ApplicationLog.info("Shutting down the file preferences factory");
        FilePreferencesFactory.shutdown();

        ApplicationLog.info("Releasing data directory lock");
        // throwExceptionIfCantReleaseLock is passed straight to DataDirectoryLock.releaseLock.
        DataDirectoryLock.releaseLock(throwExceptionIfCantReleaseLock);

        ApplicationLog.info("Shutting down automatic license update scheduler");
        LicenseUpdateScheduler.stop();
    }

    private static boolean checkInstallDirectoryDamaged() {
        if (IseekPluginState.isInstallDirectoryDamaged()) {
            // The folder shown is the current working directory, which is the parent of the
            // absolute path of ".".
            Dialogs.showMessageDialog("<html><b>Please delete the selected installation folder, or select a new folder location, and try again.</b>" +
                            "<br/><br/>Installation folder: <tt>" + new File(".").getAbsoluteFile().getParent() + "</tt>" +
                            "<br><br/>" + ProductInfo.getProductName() + " needs to be installed into an empty folder as the installation directory has been damaged. Deleting the installation folder will not affect your data, which is stored in a different location.</html>",
                    "Install directory problem",
                    null,
                    Dialogs.DialogIcon.ERROR);
            return true;
        }
        return false;
    }

    /**
     * Shown only in GUI mode. macOS shows at most one of two notices, Linux combines up to two
     * messages into one dialog, and Windows gets none. Each dialog has its own don't-show-again
     * key.
     */
    private static void showUpgradeNotices() {
        if (Geneious.isHeadless()) {
            return;
        }
        if (SystemUtilities.isMac()) {
            if (GuiUtils.isMacOsBefore10_8() && SystemUtilities.is64BitOS()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"},
                                "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING),
                        "<b>This computer will not be able to run Geneious R10 onwards unless your Mac OS is upgraded.</b>\n\nGeneious is being updated to work with latest version of Java because Apple no longer supports legacy Java 6. Unfortunately this is not available for Mac OS X older than 10.8.\n\nGeneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will also need to upgrade your Mac OS.",
                        "_unsupported64bitSnowLeopard", "Don't show again");
            } else if (!SystemUtilities.is64BitOS()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"},
                                "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING),
                        "<b>This computer will not be able to run Geneious R10 onwards.</b>\n\nGeneious is being updated to work with latest version of Java because Apple is no longer supporting legacy Java 6. Unfortunately your computer is not able to run the latest Java because it has a 32-bit processor.\n\nGeneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will need to use a Mac with a 64-bit processor and Mac OS X 10.8 or above.",
                        "_unsupported32bitMacOs", "Don't show again");
            }
        } else if (SystemUtilities.isLinux()) {
            StringBuilder message = new StringBuilder();
            if (!SystemUtilities.is64BitOS()) {
                message.append("<b>Geneious R9 is the last major version to run on 32-bit Linux</b><br><br>You can continue to upgrade Geneious to versions in the form 9.x.y.<br> Future upgrade to Geneious R10 on Linux will require a 64-bit OS.<br><br>");
            }
            if (!PrivateApiUtilities.isLinuxDistroSupported()) {
                message.append("<b>Your operating system is not officially supported by ").append(ProductInfo.getProductName())
                        .append(".</b><br><br>").append("We only test and support the following Linux systems:<br><br>")
                        .append("\u2022 CentOS 6 or newer, with redhat-lsb-core installed<br>")
                        .append("\u2022 Red Hat Enterprise Linux 6 or newer, with redhat-lsb-core installed<br>")
                        .append("\u2022 Ubuntu Desktop 14.04 LTS or newer, with lsb-core installed<br><br>")
                        .append("You can continue to use ").append(ProductInfo.getProductName()).append(" but we ")
                        .append("reserve the right to refuse support if you encounter an issue that we cannot reproduce on one ")
                        .append("of these systems.");
                ApplicationLog.warning("Using Geneious on unsupported Linux distro");
            }
            // The Linux dialog appears only when at least one message was added. An unsupported
            // distribution is also written to the warning log.
            if (message.length() > 0) {
                String html = "<html>" + message.append("</html>").toString();
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.CONTINUE},
                                "Unsupported Operating System", null, Dialogs.DialogIcon.WARNING), html, "unsupportedLinuxDistro2",
                        "Don't show again");
            }
        }
    }

    /**
     * Chooses one of three paths. Inside a servlet with a logging config file, the exception is
     * logged at SEVERE and the process keeps running. In headless mode, the exception is printed
     * to stdout and the process exits with status 1. In the GUI, it is passed to ErrorUtilities.
     */
    public static class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            boolean logFileConfigured = isLogFileConfigured();

            if(PrivateApiUtilities.isRunningFromServlet() && logFileConfigured) {
                java.util.logging.Logger logger = java.util.logging.Logger.getLogger(getClass().getName());
                logger.log(Level.SEVERE, "Uncaught exception occurred: " + e.getMessage(), e);
            }else if (Geneious.isHeadless()) {
                if(PrivateApiUtilities.isRunningFromServlet()){
                    System.out.println("Running as Servlet but no log file available, printing to 'System.out'");
                }
                System.out.println("Uncaught exception occurred: " + e.getMessage());
                e.printStackTrace(System.out);
                System.exit(1);
            } else {
                //explicitly exit when handling uncaught exception during startup
                Runnable errorCallback = null;
                // In the GUI the process exits only when the failure is on the main or startup
                // thread before the frame has finished initializing. Exceptions on any other
                // thread are reported without exiting.
                if (!ISeekFrame.IsFinishedInitializing()) {
                    if ("main".equals(t.getName()) || STARTUP_THREAD_NAME.equals(t.getName())) {
                        errorCallback = () -> System.exit(1);
                    }
                }
                ErrorUtilities.handleUncaughtException(t, e, errorCallback);
            }
        }

        /**
         * Unlike uncaughtException, this exits on any thread as long as the frame has not finished
         * initializing.
         */
        public void reportException(Throwable e) {
            //explicitly exit when handling uncaught exception during startup
            Runnable errorCallback = null;
            if (!ISeekFrame.IsFinishedInitializing()) {
                errorCallback = () -> System.exit(1);
            }
            ErrorUtilities.handleException(e, errorCallback);
        }

        /**
         * The log file counts as configured only when java.util.logging.config.file names an
         * existing regular file, not a directory.
         */
        private boolean isLogFileConfigured() {
            String path = System.getProperty("java.util.logging.config.file");
            return path != null && new File(path).exists() && new File(path).isFile();
        }
    }

    private static void cleanUpTemporaryFiles() {
        setProgressListener(new ProgressListener() {
            private long lastUpdateMillis = SystemUtilities.milliTime() + 1000;

            @Override
            protected void _setProgress(double fractionComplete) {
                long now = SystemUtilities.currentTimeMillis();
                // Progress of zero is ignored, and updates are spaced at least 100 ms after the
                // last recorded time. For example, 0.456 displays as "Deleting temporary files
                // (46%)...". The listener never reports cancellation.
                if (fractionComplete > 0 && now > lastUpdateMillis + 100) {
                    lastUpdateMillis = now;
                    showStatus("Deleting temporary files (" + String.format("%1.0f%%", fractionComplete * 100) + ")...");
                }
            }

            @Override
            protected void _setIndeterminateProgress() {
            }

            public boolean isCanceled() {
                return false;
            }

            @Override
            protected void _setMessage(String message) {
            }
        });
        showStatus("Starting " + ProductInfo.getProductName() + " ...");
    }


    /**
     * Passes the listener to DataDirectory.deleteTemporaryFiles, which is where the temporary
     * files are deleted.
     */
    public static void setProgressListener(ProgressListener listener) {
        DataDirectory.deleteTemporaryFiles(listener);
    }

    /**
     * Returns the text between the first "(" and the next ")". For example, "C:\x (Access is
     * denied)" gives "Access is denied". A message without both brackets is returned whole,
     * wrapped in parentheses.
     */
    private static String describeIoFailure(IOException e) {
        String message = e.getMessage();
        int start = message.indexOf("(");
        int end = message.indexOf(")", start);
        if (start == -1 || end == -1) {
            return "(" + message + ")";
        }
        return message.substring(start + 1, end);
    }

    /**
     * This method displays a wizard and lets the user choose a new data location.  If the new location didn't exist before
     * (ie appeared to be new), the data directory is initialized using DataDirectory.initialize().
     *
     * @param reason  the reason you are displaying this wizard
     * @param title   The title for the wizard.
     * @param message The message to display
     */
    private static void promptForNewDataLocation(final String reason, final String title, final String message) {
        // Headless runs cannot prompt, so they log a hint about the dataLocation property and exit
        // with status 1.
        if (Geneious.isHeadless()) {
            ApplicationLog.warning(reason + " You can specify a different data location by setting the system property dataLocation" + (Geneious.isServer() ? " in your application server" : "."));
            System.exit(1);
        }
        final AtomicReference<File> newDataLocationReference = new AtomicReference<File>(null);
        final AtomicBoolean newDataDirectoryDidntExistBeforeHand = new AtomicBoolean(false);
        // The dialog runs on the event thread while this thread waits for it. OK returns false,
        // keeping the dialog open, when the directory is rejected, when creating a missing folder
        // is not confirmed (the confirmation is skipped in tests) or when creating it fails. Only
        // an accepted directory is stored in the reference.
        ThreadUtilities.invokeNowOrWait(() -> {
            String currentDataDirectoryPath = DataDirectory.getLocation().getPath();
            ApplicationLog.info("promptForNewLocation. currentLocation=" + currentDataDirectoryPath + " reason=" + reason);
            final JTextField textEditor = new JTextField(currentDataDirectoryPath);
            String text = reason + "\n\n" + message + ":";
            Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                @Override
                public boolean performed(GDialog dialog) {
                    File dir = new File(textEditor.getText());
                    // Stores whether the chosen directory already existed before it could be
                    // created below.
                    newDataDirectoryDidntExistBeforeHand.set(dir.exists());

                    if (GeneralPreferencePane.checkDataDirectory(dialog, dir) == GeneralPreferencePane.DataDirectoryAcceptability.NotOK) {
                        boolean RETRY_SELECTION = false;
                        return RETRY_SELECTION;
                    }
                    //ask for confirmation if the user entered a folder that didn't exist
                    if (!dir.exists() && !TestGeneious.isRunningTest()) {
                        if (!Dialogs.showOkCancelDialog("The specified folder (" + dir + ") does not exist.<br><br>" +
                                "Do you want to create a new " + ProductInfo.getProductName() + " database there?", "Folder does not exist", dialog, Dialogs.DialogIcon.QUESTION)) {
                            boolean RETRY_SELECTION = false;
                            return RETRY_SELECTION;
                        }
                    }
                    //initialize a new directory if it makes sense
                    if (!dir.exists()) {
                        if (!GeneralPreferencePane.createDataDirectory(dialog, dir)) {
                            boolean RETRY_SELECTION = false;
                            return RETRY_SELECTION;
                        }
                    }
                    newDataLocationReference.set(dir);
                    boolean ACCEPT_SELECTION = true;
                    return ACCEPT_SELECTION;
                }
            };
            Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
                @Override
                public boolean performed(GDialog dialog) {
                    // Cancel closes the dialog without storing a location, so the null check after
                    // the dialog exits the process with status 0.
                    boolean CANCEL_THE_WHOLE_THING_CAUSE_USER_CANCELED = true;
                    return CANCEL_THE_WHOLE_THING_CAUSE_USER_CANCELED;
                }
            };
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, cancelAction},
                    title, null, Dialogs.DialogIcon.QUESTION);

            final JButton button = new JButton(new AbstractAction("Browse...") {
                public void actionPerformed(ActionEvent e) {
                    File selectedLocation = new File(textEditor.getText());
                    String parent = selectedLocation.getParent();
                    // If a file is returned, its absolute path replaces the typed text. The search
                    // starts from the parent of whatever path is currently typed.
                    File f = FileUtils.a(parent, "Select Data Location");
                    if (f != null) {
                        textEditor.setText(f.getAbsolutePath());
                    }
                }
            });
            // Layout: the message text sits in the center, with the path field and Browse button
            // in a row below it.
            final JComponent textComponent = Dialogs.createTextComponentForDialog(text, true, dialogOptions);
            GPanel messageComponent = new GPanel(new BorderLayout());
            GPanel textAreaHolder = new GPanel(new BorderLayout(5, 0));
            textAreaHolder.add(textEditor, BorderLayout.CENTER);
            textAreaHolder.add(button, BorderLayout.EAST);
            messageComponent.add(textComponent, BorderLayout.CENTER);
            messageComponent.add(textAreaHolder, BorderLayout.SOUTH);
            Dialogs.showDialog(dialogOptions, messageComponent);
        });
        File newDataLocation = newDataLocationReference.get();
        ApplicationLog.info("newDataLocation=" + newDataLocation);
        if (newDataLocation == null) {
            System.err.println("The new data location is 'null'.");
            System.exit(0);
        }

        // The location is switched before it is validated. It is initialized only when the
        // directory did not exist before OK, then locked. Any failure appends its reason and
        // prompts again through promptInvalidDataLocation, so this repeats until a lock succeeds
        // or the user cancels.
        DataDirectory.setLocation(newDataLocation);
        String moreInfoHint = "That data location does not appear valid. Please try a different location";
        try {
            if (!newDataDirectoryDidntExistBeforeHand.get()) {
                DataDirectory.initialize();
            }
            DataDirectoryLock.LockResult result = DataDirectoryLock.checkAndLockDataDirectory(false);
            if (result == DataDirectoryLock.LockResult.success) {
                return;
            } else {
                moreInfoHint += ":\n\n" + result.getMessage();
            }
        } catch (BackingStoreException e) {
            moreInfoHint += ":\n\n" + e.getMessage();
        }

        promptInvalidDataLocation(moreInfoHint);
    }

    /**
     * Reuses the location prompt with a fixed title. Pressing OK without changing the path retries
     * the same location.
     */
    private static void promptInvalidDataLocation(String errorMessage) {
        promptForNewDataLocation(errorMessage, "Invalid Data Location", "Please select a new location or press OK to retry");
    }


    private static boolean checkJavaVersion() {
        boolean quit = false;

        // Skipped entirely when ignoreJavaVersion is "true", which detectServerBuild sets for
        // server builds.
        if(!Boolean.TRUE.toString().equals(System.getProperty(IGNORE_JAVA_VERSION_PROPERTY))) {
            boolean isWindowsOr32bit = isWindows32BitJvm();
            int minMajor, minUpdate;
            // Servers and 32-bit Windows JVMs need at least 8 update 261, and other desktops need
            // 11 update 9. For example, 11.0.8 on a 64-bit desktop is too old.
            if (Geneious.isServer() || isWindowsOr32bit) {
                minMajor = MIN_JAVA_MAJOR;
                minUpdate = MIN_JAVA_UPDATE;
            } else {
                minMajor = PREFERRED_JAVA_MAJOR;
                minUpdate = PREFERRED_JAVA_UPDATE;
            }
            String currentJavaVersion = System.getProperty("java.version");
            if (JavaVersion.isOlderThan(minMajor, minUpdate)) {
                // Release builds offer only a Quit button, and choosing it makes startApplication
                // exit. Non-release builds log a warning, throw in tests, and otherwise let the
                // user continue or exit with status 1.
                if (ProductInfo.isReleaseBuild()) {
                    String message = "<html><b>You are using an outdated version of Java (" + currentJavaVersion +
                            ") that may contain serious bugs that can crash " + ProductInfo.getProductName() + ".</b><br><br>";
                    message += "You must update Java or install the version of " + ProductInfo.getProductName() + " that comes bundled with Java." +
                            "<br><br>Minimum requirement: Java " + minMajor + " Update " + minUpdate + "";
                    message += "</html>";
                    String quitString = "Quit";
                    String[] buttons = new String[]{quitString};
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(buttons, "Please Update Java", null, Dialogs.DialogIcon.WARNING);
                    if (quitString.equals(Dialogs.showDialog(dialogOptions, message))) {
                        quit = true;
                    }
                } else {
                    String warning = "You should be running " + ProductInfo.getProductName() + " with Java " + minMajor + " update " + minUpdate + " or later but you are using " + currentJavaVersion;
                    ApplicationLog.warning(warning);
                    if (TestGeneious.isRunningTest()) {
                        throw new RuntimeException(warning);
                    }
                    if (!Dialogs.showContinueCancelDialog(warning, "Update Java", null, Dialogs.DialogIcon.WARNING)) {
                        System.exit(1);
                    }
                }
            }
        }

        return quit;
    }

    private static boolean isWindows32BitJvm() {
        // True only for a 32-bit JVM running on Windows.
        return !SystemUtilities.is64BitVM() && SystemUtilities.isWindows();
    }

    /**
     * Stays null in headless mode or when hang checking is disabled, which is why stopHangChecker
     * checks for null.
     */
    public static HangChecker hangChecker = null;

    private static void startHangChecker() {
        // Any value of the disableHangChecking property, even an empty one, disables checking, as
        // does the Utils flag.
        boolean disableHangChecking = System.getProperty("disableHangChecking", null) != null || Utils.isHangCheckingDisabled();
        if (!disableHangChecking) {
            // Reports a hang after a 60-second timeout, and reports again when the hang ends.
            hangChecker = new HangChecker(60 * 1000L, new HangChecker.Listener() {
                public void hangDetected(String details) {
                    ErrorUtilities.reportHang(details);
                }

                public void hangEnded() {
                    ErrorUtilities.reportHangEnded();
                }
            });
            hangChecker.setEnabled(true);
        }
    }

    /**
     * Disables the hang checker and lowers its timeout to 30 seconds. Non-server builds also start
     * the automatic license update scheduler here, which shutdown2 later stops.
     */
    public static void stopHangChecker() {
        if (hangChecker != null) {
            hangChecker.setEnabled(false);
            hangChecker.setTimeoutMillis(30000);
        }
        if (!isServerBuild()) {
            LicenseUpdateScheduler.start();
        }
    }

    /**
     * Package-visible entry point used as the body of the startInitialization thread.
     */
    static void loadLicenseInBackground() {
        loadLicense();
    }
}
