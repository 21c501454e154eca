/*
 * Builds and runs the main application window: a toolbar with a filter box, a collapsible service
 * tree on the left, the selected service's panel in the centre and a help panel on the right. The
 * constructor registers the frame and an anonymous MainFrameHelper with global registries, so
 * other components call back into it. initializeComponents then builds the layout; until it runs,
 * helpPanel, filterBox, serviceTree and expandViewerAction are null. A tree selection flows into
 * servicesSelectionChanged, which swaps the panel in servicePanelWrapper and updates the filter
 * target, help text and actions. Shutdown runs on worker threads that share a finished flag, and
 * window geometry persists in a Preferences node.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.components.GCheckBox;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterableServicePanel;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.AllDocumentsProvider;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.common.talkback.shared.TalkbackReport;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.EvolveLicenseHelper;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.ActionRegistry;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.preferences.StandardPreferences;
import com.nordedex.utilities.AppDataFiles;
import com.nordedex.utilities.BottomPanelFactory;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.ErrorDialogHandler;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.PeriodicTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.ChangeNotifier;
import unnamed.DebugLog;

/**
 * Main gui of iSeek libraries
 *
 */
public class ISeekFrame extends DocumentFrame {

    /**
     * One Preferences node for the package, shared by every instance: it holds window geometry,
     * the Evolve-panel hide flag and, through setPreferences, the state of the service tree split.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(ISeekFrame.class);

    /**
     * Created in the constructor and used everywhere after that, for the toolbar, menus and
     * standard actions, so later code assumes it is non-null.
     */
    private ISeekMenuManager menuHelper;
    /**
     * Told about each newly selected service; its action panel is placed in the layout only on
     * Mac.
     */
    private final ServiceActionPanelController actionPanelManager = new ServiceActionPanelController();
    /**
     * Null until initializeComponents builds the tree; the setSelectedService thread polls until
     * it is set.
     */
    ServiceTreePanel serviceTree = null;
    private CollapsableSplitPane serviceTreeSplit;
    private SearchPanel filterBox;
    private JPanel toolBarPanel = new JPanel();
    /**
     * The selected panel when it is a FilterableServicePanel, otherwise null; filterListener sends
     * its queries here and does nothing while it is null.
     */
    private FilterableServicePanel currentFilterTarget = null;
    /**
     * Null before the first servicesSelectionChanged; after that call it is never null because it
     * falls back to defaultServicePanel.
     */
    private ServicePanel selectedServicePanel = null;
    private SelectableService selectedService = null;
    HelpPanel helpPanel;
    /**
     * The service that selectedServiceListener is attached to, so the listener can be detached on
     * the next selection change.
     */
    private SelectableService previouslySelectedService;
    private JPanel servicePanelWrapper;
    /**
     * Set by setSelectedService and cleared by its worker thread; while set, it takes precedence
     * over the tree selection in getSelectedService and servicesSelectionChanged.
     */
    SelectableService overrideSelectedService;
    private MainFrameHelper mainFrameHelper;
    /**
     * Minimum width set on every service panel, so the horizontal split cannot squeeze it below
     * 100 pixels.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;
    /**
     * Null when hang checking is disabled by system property; otherwise the timeout starts at 90 s
     * and drops to 30 s once initialisation ends.
     */
    private HangWatcher hangWatcher;
    /**
     * Built in initializeComponents; enabled only while a DatabaseServicePanel has at least one
     * selected document.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    /**
     * One-shot flag consumed by the helper's setHelpText: when set, the next help text update is
     * dropped and the flag is reset.
     */
    private boolean ignoreNextSetHelpText = false;
    //pref keys
    private static final String KEY_HIDE_EVOLVE="hideEvolveButton";


    /**
     * The plain width, height, x and y keys are read back by loadPreferences; the maximized keys
     * are written by savePreferences when the window is maximized along that axis.
     */
    public static final String KEY_WIDTH = "width";
    public static final String KEY_X = "x";
    public static final String KEY_MAXIMIZED_WIDTH = "maximizedWidth";
    public static final String KEY_MAXIMIZED_X = "maximizedX";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_Y = "y";
    public static final String KEY_MAXIMIZED_HEIGHT = "maximizedHeight";
    public static final String KEY_MAXIMIZED_Y = "maximizedY";
    public static final String KEY_EXTENDED_STATE = "extendedState";


    public static boolean isTesting = false;
    /**
     * Static, so it is shared by all frames; it is set to true once and never reset in this class.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);
    /**
     * True only while the help panel is hidden because the viewer was expanded; collapsing the
     * viewer shows the panel again.
     */
    private boolean helpWasVisible = false;

    /**
     * Refuses to run headless by throwing IllegalStateException. Registration order matters: the
     * helper, menu manager and navigation history must exist before anything calls back through
     * ServiceManager or the preferences.
     */
    public ISeekFrame(String title) {
        if(Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");
        }

        // Forwards selection queries and changes to this frame. Callbacks that touch helpPanel,
        // menuHelper or expandViewerAction assume initializeComponents has already run.
        this.mainFrameHelper = new MainFrameHelper() {
            @Override
            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            @Override
            public SelectableService getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            @Override
            public void setSelectedService(SelectableService service, Runnable onComplete, boolean runOnFailure) {
                ISeekFrame.this.setSelectedService(service, onComplete, runOnFailure);
            }

            @Override
            public void helpPanelViewerSelected(String description, Icon icon, JComponent comp, AnnotatedDocument[] documents, DocumentViewer viewer) {
                helpPanel.helpPanelViewerSelected(description, icon, comp, documents, viewer);
            }

            // Re-checks the viewer's documents and enables the expand action only when more than
            // zero documents are selected; with other panel types the action state is left as it
            // is.
            @Override
            public void documentTableSelectionChanged() {
                helpPanel.checkViewerDocumentsExist();
                DocumentFrameRegistry.scheduleViewedDocumentsCheck();

                ServicePanel panel = getSelectedServicePanel();
                if (panel instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dbPanel = (DatabaseServicePanel) panel;
                    expandViewerAction.setEnabled(dbPanel.getSelectedDocuments().size() > 0);
                }
            }

            @Override
            public void documentTabelModelChanged() {
                menuHelper.getStandardActions().updateDocumentActions();
            }

            @Override
            public boolean isTutorialShowing() {
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            @Override
            public void setViewerExpanded(boolean expanded) {
                // Passes changeTarget false, so the call returns early when the toggle already
                // shows the requested state.
                ISeekFrame.this.setViewerExpanded(expanded, false);
            }

            @Override
            public void setHelpText(String description, final String text) {
                // Must be called on the EDT. If ignoreNextSetHelpText is set, this call only
                // clears it, so exactly one update is skipped.
                EdtUtilities.assertOnEdt();
                if(ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(description, text);
            }

            @Override
            public void showHelp() {
                helpPanel.showHelp();
            }

            @Override
            public void resetHelpTextToDefault() {
                setHelpTextToServiceHelp();
            }
        };
        ServiceManager.setMainFrameHelper(mainFrameHelper);
        ServiceUtilitiesImplementation.setImplementation(this);
        // Supplies every document of the selected DatabaseServicePanel; any other panel, or none,
        // gives an empty array rather than null.
        AllDocumentsProvider.register(new AllDocumentsProvider() {
            @Override
            protected AnnotatedPluginDocument[] getDocuments() {
                ServicePanel selectedServicePanel = getSelectedServicePanel();
                if(selectedServicePanel instanceof DatabaseServicePanel) {
                    return AnnotatedDocumentUtilities.ResultList.toPluginDocuments(((DatabaseServicePanel)selectedServicePanel).getAllDocuments());
                }
                else {
                    return new AnnotatedPluginDocument[0];
                }
            }
        });
        StandardPreferences.registerMainFrameHelper(mainFrameHelper);

        // The help menu handler routes to helpPanel, which is null until initializeComponents
        // runs.
        menuHelper = new ISeekMenuManager(mainFrameHelper, new HelpMenu.HelpHandler() {
            @Override
            public void showHelp() {
                helpPanel.showHelp();
            }

            @Override
            public void hideHelp() {
                helpPanel.setVisible(false);
            }

            @Override
            public void showTutorial() {
                helpPanel.showTutorial();
            }
        });
        DocumentUtilitiesImplementation.setMenuHelper(menuHelper);
        // The navigation actions are created here but installed later, in initializeComponents.
        backwardsAndForwards = new NavigationHistory(menuHelper, mainFrameHelper);
        new PeriodicTimer(1000, false, this);
        // Any value of the system property, even an empty one, turns hang checking off.
        boolean disableHangChecking = System.getProperty("disableHangChecking", null) != null;

        if (!disableHangChecking) {
            // 90000 ms, i.e. 90 s, allowed during startup; each detected hang is passed to
            // ErrorReporter.
            hangWatcher = new HangWatcher(90000L, new HangWatcher.Listener() {
                @Override
                public void onHang(String details) {
        			ErrorReporter.reportHang(details);
                }
            });
        }
        else {
            hangWatcher = null;
        }
        GuiUtilities.setMainFrame(this);
        ErrorDialogHandler.setMessageListener(new ErrorDialogHandler.ErrorMessageListener() {
            @Override
            public void showError(String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });

        setIconImage(IconUtilities.getImage("geneious_32.png"));

        ISeekMain.setSplashStatus("Starting " + ApplicationInfo.getName() + " ...");

        setTitle(title);

        ActionRegistry.setActiveDocument((AnnotatedDocumentUtilities)null, (GeneiousAction)null);

        // The window does not close on its own; closing is left to requestClose and tryShutdown,
        // which can confirm and stop services first.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            }
        });
        DocumentFrameRegistry.registerDocumentFrame(this);
    }

    public void createServices() {
        ServiceCatalog.loadServices();
    }

    /**
     * Installs the license implementation, logging it if it takes longer than 500 ms, and sets the
     * title. The listener refreshes the title every time the license type changes.
     */
    public void performInitialisationAfterISeekFrameCreated() {
        long start = DebugLog.startTimer();
        LicenseManager.setImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        DebugLog.logSlowOperation(start, 500, "loading license.");
        GeneiousLicenseImplementation.checkForOriginalLicenseClass();
        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        License.addLicenseTypeChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                setTitle(GeneiousLicenseImplementation.getFrameTitle());
            }
        });
    }

    /**
     * Starts error reporting and lowers the hang timeout to 30 s. It then marks initialisation
     * finished and fires ChangeNotifier, so code waiting on isWelcomeDialogOrFinishedInitializing
     * can go on, and upgrades documents in the current database service. The debug line is written
     * only when the layout exists.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        ErrorReporter.startReporting();
        if (hangWatcher != null) {
            hangWatcher.setTimeoutMillis(30000L);
        }

        isFinishedInitializing.set(true);
        ChangeNotifier.fire();
        ISeekServices.upgradeDocumentsIfNeeded(ISeekServices.getCurrentDatabaseService());

        if (servicePanelWrapper != null && helpPanel != null) {
            DebugLog.log("Main Frame initialization comlete. isVisible=" + isVisible() + " isShowing=" + isShowing() + " servicePanel.isShowing=" + servicePanelWrapper.isShowing() + " helpPanel.isShowing=" + helpPanel.isShowing() + " Valid=" + isValid() + " helpPanel pos=" + helpPanel.getLocation());
        }
    }

    /**
     * Shows the welcome dialog for iseek based products
     */
    public static void showWelcomeDialog(Component component, SimpleListener newLicenseListener) {
        WelcomeDialog.show(component, newLicenseListener);
    }

    /**
     * Reporting mechanism for reporting when we have finished initialising
     * @return true if the welcome dialog is open or initialisation has finished
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return WelcomeDialog.isOpen() || isFinishedInitializing.get();
    }

    /**
     * Restarts preference flushing, plugins and actions on a new background thread so the EDT is
     * not blocked; it pairs with tryShutdown called with userInitiated false.
     */
    public void startupAfterShutdown() {
        new Thread("Start plugins after shutdown") {
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                PluginManager.startPlugins();
                ActionRegistry.startActions();
            }
        }.start();
    }

    /**
     * Always returns false, because tryShutdown returns !userInitiated: either a check vetoed the
     * close, or shutdown runs in the background and doExit ends the process.
     */
    public boolean requestClose() {
        return tryShutdown(true, true, null, null);
    }

    /**
     * Attempts to perform an orderly shutdown
     *
     * @param userInitiated If true the user will be asked to confirm the request to close and the program exits
     *                      once the services have shut down.
     * @param showDialog   If true a dialog box will be displayed telling the user to wait while things shutdown if required.
     * @param onComplete   run once the services have shut down when userInitiated is false. May be null.
     * @param errorReference receives the message of an IOException thrown while shutting down. May be null.
     * @return true if the services are being shut down in the background without exiting the program
     */
    public boolean tryShutdown(final boolean userInitiated, final boolean showDialog, final Runnable onComplete, final AtomicReference<String> errorReference) {
        // Must run on the EDT, since the checks below show dialogs and query Swing panels.
        EdtUtilities.assertOnEdt();
        // Shared by the shutdown worker and both watcher threads; it becomes true after
        // ISeekMain.shutdown returns or throws IOException, and it stops the force-quit prompt and
        // the delayed dialog.
        final AtomicBoolean finished = new AtomicBoolean(false);
        long start = System.currentTimeMillis();

        // The vetoes run in order and the first failure returns before anything has been shut
        // down. The confirmation comes first, so declining leaves documents, help and services
        // untouched.
        if(userInitiated && !confirmClose()) {
            return false;
        }
        else if(!ActionRegistry.canShutdown()) {
            return false;
        }
        else if(!DocumentFrameRegistry.tryCloseAllDocuments()) {
            return false;
        }
        else if(helpPanel != null && !helpPanel.clear()) {
            return false;
        }

       	else if(!ServiceManager.canShutdown()) {
       		return false;
       	}

        if (userInitiated) {
            // The license is shut down only for a user-initiated exit, and it can still veto at
            // this point.
            if (!GeneiousLicenseImplementation.shutdown()) {
                return false;
            }
        }
        
        // A user-initiated shutdown adds a warning not to terminate, because the process exits
        // when it ends.
        String shutdownText = "Shutting down " + ApplicationInfo.getProductName() + " services, this may take a while." + (userInitiated ? "\nPlease do not terminate " + ApplicationInfo.getProductName() +  "." : "");
        final DelayDialog dialog = new DelayDialog(this, shutdownText);

        // Worked out on the EDT before the worker starts; a background shutdown never checks
        // backups.
        final boolean checkBackup = userInitiated ? BackupAction.checkLastBackupDate() : false;

        new Thread("shutdown geneious") {
            public void run() {
                // Geometry is saved first, while the window is still visible; savePreferences does
                // nothing for a hidden frame.
                savePreferences();

                try {
                	// The first argument is true for a background shutdown or when a backup is
                	// due; the second tells whether the caller wants error messages in
                	// errorReference.
                	ISeekMain.shutdown((!userInitiated || checkBackup), errorReference != null);
                }
                catch(IOException ex) {
                	errorReference.set(ex.getMessage());
                }

                // The duration is logged only above 50 ms, e.g. a 1200 ms shutdown logs "Took 1200
                // ms to shutdown".
                long shutdownTime = System.currentTimeMillis() - start;
                if (shutdownTime > 50) {
                    DebugLog.info("Took " + shutdownTime + " ms to shutdown");
                }
                finished.set(true);

                // A background shutdown hides the dialog on the EDT but runs onComplete on this
                // worker thread, not the EDT; a user-initiated one goes to doExit, which ends the
                // process.
                if (!userInitiated){
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setVisible(false);
                        }
                    });
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
                else {
                    doExit(dialog, checkBackup);
                }

            }
        }.start();


        //ask user if they wish to force quit every 10 seconds
        new Thread("ask user if they wish to force quit every 10 seconds") {
            // Loops until finished: it waits 10 s for a user-initiated shutdown or 20 s otherwise,
            // sleeping in 500 ms steps, and checks the flag only after each full wait. The prompt
            // is shown with invokeAndWait, so the next wait starts only after the user answers.
            // E.g. for a 25 s user shutdown, a prompt appears near 10 s, and if the user picks
            // Wait, the next wait starts once the prompt closes.
            public void run() {
                do {
                    long waitStart = System.currentTimeMillis();
                    final int timeoutMillis = userInitiated ? 10000 : 20000;
                    while(System.currentTimeMillis() - waitStart < timeoutMillis) {
                        ThreadUtilities.sleep(500);
                    }
                    if(finished.get()) {
                        return;
                    }

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String waitText;
                            if(userInitiated) {
                                waitText = ApplicationInfo.getProductName() + " has taken more than " + timeoutMillis/1000 + " seconds to shutdown.";
                            }
                            else {
                                waitText = "Uh oh, " + ApplicationInfo.getProductName() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }
                            waitText += "\n\nYou can either wait for longer or force " + ApplicationInfo.getProductName() + " to shutdown (not recommended).";

                            // A talkback report is written to hang.log before asking; if writing
                            // fails, the support hint is left out of the message.
                            File hangFile = AppDataFiles.getFile("hang.log");
                            TalkbackClient talkbackClient = TalkbackClient.getInstance();
                            TalkbackReport report = talkbackClient.createReport(null);
                            try {
                                FileUtilities.writeTextToFile(hangFile, report.text);
                                waitText += "\n\nIf this continues to happen, please send the file " + hangFile + " to " + ApplicationInfo.getSupportAddress();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            String shutdownText = "Shutdown " + (userInitiated ? "Now" : ApplicationInfo.getProductName());
                            Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait", shutdownText}, "Cannot Shutdown Services", dialog, Dialogs.DialogIcon.WARNING), waitText);
                            // Re-checks finished because shutdown may have completed while the
                            // prompt was open. A forced quit releases the data directory lock and
                            // exits with status 10 instead of 0.
                            if(!finished.get() && shutdownText.equals(result)) {
                                DataDirectoryLock.release();
                                System.exit(10);
                            }
                        }
                    };


                    try {
                        SwingUtilities.invokeAndWait(runnable);
                        // After a Wait answer the delay dialog is shown again, but only while
                        // shutdown is unfinished and showDialog is true.
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            @Override
                            public void run() {
                                if(!finished.get() && showDialog) {
                                    dialog.setVisible(true);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } while(true);
            }
        }.start();

        //this thread waits for a while and then makes the window visible if the services
        //have not already been shutdown.
        new Thread("Wait until time to show shutdown dialog") {
            public void run() {
                ThreadUtilities.sleep(1000);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!finished.get() && showDialog) {
                            dialog.setVisible(true);
                        }
                    }
                });

            }
        }.start();

        // True only for a background shutdown, where services stop without exiting the program.
        return !userInitiated;
    }

    /**
     * Hides the dialog and, when checkBackup is set, runs a backup, then exits with status 0. Any
     * Throwable from the backup is reported but does not stop the exit. The finally block first
     * queues System.exit on the EDT, then exits from this thread after 5 s if the process is still
     * alive.
     */
    final void doExit(final DelayDialog dialog, final boolean checkBackup) {
        new Thread("Do exit") {
            @Override
            public void run() {
                try {
                    if (!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                dialog.setVisible(false);
                            }
                        });
                        if(checkBackup) {
                            BackupAction.doBackup(null, false, true);
                        }
                    }
                }
                catch (Throwable e) {
                    ErrorReporter.reportError("An error occurred while checking backup status", e, null, true);
                }
                finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    });
                    //Exit unconditionally after 5 seconds in case the exit on the Edt does not happen.
                    ThreadUtilities.sleep(5000);
                    System.exit(0);
                }
            }
        }.start();
    }

    /**
     * Loads the size and location of this window from the preferences
     */
    private void loadPreferences() {
        // Defaults are 1100 by 720 when nothing is stored. The extended state defaults to NORMAL
        // on Mac and MAXIMIZED_BOTH elsewhere.
        int width = PREFS.getInt(KEY_WIDTH, 1100);
        int height = PREFS.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(width, height));

        int extendedState = PREFS.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        if(SystemUtilities.isLinux()) {
            // On Linux the stored state is applied in a later EDT task instead of immediately.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setExtendedState(extendedState);
                }
            });
        }
        else {
            setExtendedState(extendedState);
        }


        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        // The default location centres the window, using the size just set: on a 1920-pixel-wide
        // screen a 1100-pixel window gets x = (1920 - 1100) / 2 = 410. A stored position that is
        // off screen is corrected right after.
        setLocation(PREFS.getInt(KEY_X, (screenSize.width - bounds.width) / 2), PREFS.getInt(KEY_Y, (screenSize.height - bounds.height) / 2));
        GuiUtilities.ensureWindowIsOnScreen(this);

        // Every resize, move or state change schedules a save, so geometry is stored without
        // waiting for shutdown.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                savePreferencesSoon();
            }

            public void componentMoved(ComponentEvent e) {
                savePreferencesSoon();
            }
        });
        addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }

    /** Invokes the savePreferences method later in the EDT */
    private void savePreferencesSoon() {
        // Deferred to a later EDT task, so the save reads the size and state after the current
        // event has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Saves the size and location of this window in the preferences
     */
    public void savePreferences() {
        // A hidden frame returns at once, so its geometry never overwrites stored values.
        if (!isVisible()) {
            return;
        }
        int extendedState = getExtendedState();
        // Each axis is saved on its own: width and x go to the plain keys only when the window is
        // not maximized horizontally (NORMAL or MAXIMIZED_VERT). E.g. under MAXIMIZED_BOTH only
        // the maximized keys are written and the stored normal size is kept.
        if(extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_VERT) {
            PREFS.putInt(KEY_WIDTH, getWidth());
            PREFS.putInt(KEY_X, (int)getLocation().getX());
        }
        else {
            PREFS.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            PREFS.putInt(KEY_MAXIMIZED_X, (int)getLocation().getX());
        }
        
        if(extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_HORIZ) {
            PREFS.putInt(KEY_HEIGHT, getHeight());
            PREFS.putInt(KEY_Y, (int)getLocation().getY());
        }
        else {
            PREFS.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            PREFS.putInt(KEY_MAXIMIZED_Y, (int)getLocation().getY());
        }
        PREFS.putInt(KEY_EXTENDED_STATE, getExtendedState());

        // helpPanel is null before initializeComponents, so its preferences are saved only once it
        // exists.
        if(helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    public void initializeComponents() {
        // Menus are initialised before the geometry is loaded and before actions are added to
        // menuHelper below.
        menuHelper.mainFrameInit();
        loadPreferences();

        StandardPreferences.registerToolBar(menuHelper.getToolBar());

        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));

        JPanel hideToolBarPanel = new JPanel(new BorderLayout());

        JPanel bottomTreePanel = new JPanel(new BorderLayout(0, 0));
        bottomTreePanel.add(hideToolBarPanel, BorderLayout.CENTER);

        JPanel bottomTreePanel2 = new GPanel(new BorderLayout(0, 0));
        JPanel evolvePanel = generateEvolvePanel();
        bottomTreePanel2.add(evolvePanel, BorderLayout.SOUTH);

        bottomTreePanel.add(bottomTreePanel2, BorderLayout.SOUTH);

        // Only on Mac is the action panel placed under the service tree, with a border on the
        // Evolve panel.
        if(SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.gray));
            JPanel actionPanelWrapper = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            actionPanelWrapper.add(actionPanelManager.getActionPanel(), BorderLayout.CENTER);
            bottomTreePanel2.add(actionPanelWrapper, BorderLayout.CENTER);

        }

        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        helpPanel = new HelpPanel(menuHelper);

        JSplitPane servicePanelSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // A resize weight of 1 gives all extra width to the service panel, so the help panel keeps
        // its width when the window grows.
        servicePanelSplitPane.setResizeWeight(1);
        servicePanelSplitPane.setBorder(null);
        servicePanelSplitPane.setLeftComponent(servicePanelWrapper);
        servicePanelSplitPane.setRightComponent(helpPanel);

        // loads the help panel preferences once the window has opened, then removes itself later in the EDT
        final WindowAdapter helpPanelLoader = new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                final WindowAdapter self = this;
                helpPanel.loadPreferences();
                EdtUtilities.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ISeekFrame.this.removeWindowListener(self);
                    }
                });
            }
        };

        addWindowListener(helpPanelLoader);

        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        true,
                        bottomTreePanel,
                        servicePanelSplitPane,
                        1,
                        252);
        serviceTreeSplit.setBorder(null);
        // The split stores its state in the same PREFS node as the window geometry.
        serviceTreeSplit.setPreferences(PREFS);

        backwardsAndForwards.installActions();
        
        JPopupMenu popup = new GPopupMenu();
        popup.add("Any Field");
        
        
        // Ctrl/Cmd+Alt+F moves focus into the filter box, and the filter box tooltip shows the
        // same shortcut.
        GeneiousActionOptions filterActionOptions = new GeneiousActionOptions("Focus Filter").setShortcutKey(
                KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
        filterBox = new SearchPanel("Filter", null, true);
        String shortcutKey = GuiUtilities.getStringForKeyStroke(filterActionOptions.getShortcut());
        filterBox.setToolTipText("Filter documents by... (" + shortcutKey + ")");
        filterBox.addSearchPanelListener(filterListener);
        menuHelper.addAction(new GeneiousAction(filterActionOptions) {
            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        });

        JToolBar temporaryToolBar = new JToolBar();
        temporaryToolBar.setFloatable(false);
        temporaryToolBar.setLayout(new GridBagLayout());
        temporaryToolBar.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // A right inset of 8 pixels separates the filter box from the search button in the grid
        // bag toolbar.
        c.insets = new Insets(1,0,1,8);
        temporaryToolBar.add(filterBox, c);
        temporaryToolBar.add(menuHelper.getStandardActions().getSearchAction().asToolbarButton());
        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(temporaryToolBar, BorderLayout.EAST);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(contentPanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        serviceTree = new ServiceTreePanel(ServiceCatalog.getRootService(), true);


		// Every change to the tree selection rebuilds the service panel through
		// servicesSelectionChanged.
		serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent arg0) {
				servicesSelectionChanged();
			}
		});

        // Both vetoes let the selection move only when no panel is shown or the current panel's
        // canClose agrees, so a panel can keep the tree from switching away from it.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionToChangeListener() {
            public boolean allowSetSelectionPaths(TreePath[] value) {
                ServicePanel panel = getSelectedServicePanel();
                
                return panel == null || panel.canClose();
            }

            public boolean allowAddSelectionPaths(TreePath[] value) {
                ServicePanel panel = getSelectedServicePanel();
                
                return panel == null || panel.canClose();
            }
        });

        hideToolBarPanel.add(serviceTree, BorderLayout.CENTER);
        JPanel bottomPanel = BottomPanelFactory.create();
        hideToolBarPanel.add(bottomPanel, BorderLayout.SOUTH);

        // The shortcut is Shift+menu key+O on Mac and Shift+menu key+Enter elsewhere; toggling
        // calls setViewerExpanded with changeTarget true.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions(
                "Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View,
                false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER,
                KeyEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {
            public void actionToggled(ActionEvent e, boolean toggled) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Added to a static list, so whenever any DatabaseServicePanel opens a search, the
        // expanded viewer in this frame is collapsed.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });

        // When the tree collapses while it has focus, focus moves to the document table of a
        // DatabaseServicePanel, or otherwise to the filter box, so it does not stay in a hidden
        // component.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if(serviceTree.getTree().hasFocus()) {
                    if(getSelectedServicePanel() instanceof DatabaseServicePanel) {
                        ((DatabaseServicePanel) getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                    } else {
                        filterBox.requestFocusInWindow();
                    }
                }
            }
        });

        menuHelper.addAction(expandViewerAction);
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.5));
        GeneiousAction splitHorizontalAction = new GeneiousAction(ISeekMenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        menuHelper.addAction(splitHorizontalAction);
        GeneiousAction splitVerticalAction = new GeneiousAction(ISeekMenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitVerticalAction);

        // Runs after every action above has been added, so the menu bar includes them.
        menuHelper.assignMainFrameMenuBar(this);
        validate();

        // The first call fills servicePanelWrapper, with the default panel when nothing is
        // selected.
        servicesSelectionChanged();

        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setHelpTextToServiceHelp();
            }
        });

        //check for upgrades now and then once a day
        UpgradeChecker.check();
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, so after the check above the timer checks again
        // once a day.
        new NamedTimer("UpgradeCheckTimer", 1000 * 60 * 60 * 24, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UpgradeChecker.check();
            }
        }).start();

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }
            // Turning the shared ToolTipManager off and on again when focus is lost hides any
            // tooltip that is showing.
            public void windowLostFocus(WindowEvent e) {
                //toggle tooltips off and on again to hide any that are showing
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Builds the clickable Evolve panel with an orange-to-red vertical gradient, made brighter
     * while the mouse is over it. Its label text and its visibility both follow license type
     * changes through listeners.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean mouseOver = new AtomicBoolean(false);
        final JPanel buyPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Color startColor = new Color(0xFF8800);
                Color endColor = new Color(0xB12900);
                if(mouseOver.get()) {
                    startColor = startColor.brighter();
                    endColor = endColor.brighter();
                }
                ((Graphics2D)g).setPaint(new GradientPaint(0, 0, startColor, 0, getHeight(), endColor));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        final GCheckBox hideEvolveCheckBox = new GCheckBox("Hide the Evolve button", false);
        buyPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseOver.set(true);
                buyPanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver.set(false);
                buyPanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release outside the panel's bounds is ignored, so pressing and then dragging
                // out cancels the click.
                if(e.getX() < 0 || e.getX() > buyPanel.getWidth() || e.getY() < 0 || e.getY() > buyPanel.getHeight()) {
                    return;
                }
                // The helper works with the checkbox; its selection is then stored as the hide
                // preference and the visibility is checked again.
                EvolveLicenseHelper.onHideEvolveChanged(ISeekFrame.this, hideEvolveCheckBox);
                PREFS.putBoolean(KEY_HIDE_EVOLVE, hideEvolveCheckBox.isSelected());
                checkEvolveButtonVisibility(buyPanel);
            }
        });

        // Only the 20-pixel height matters here; the width of 10 is small because the layout
        // stretches the panel across its container.
        buyPanel.setPreferredSize(new Dimension(10, 20));
        buyPanel.setOpaque(true);
        buyPanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.gray));
        buyPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        final JLabel buyLabel = new JLabel();
        SimpleListener buyLabelTextUpdater = new SimpleListener() {
            public void objectChanged() {
                if(GeneiousLicenseImplementation.isEligibleForTrial()) {
                    buyLabel.setText("<html><font color=\"white\">Start <b>Free</b> Pro trial now</font></html>");
                }
                else {
                    buyLabel.setText("<html><font color=\"white\"><b>Evolve</b> to Geneious Pro now</font></html>");
                }

            }
        };
        License.addLicenseTypeChangeListener(buyLabelTextUpdater);
        // Called once straight away so the label has text before the first license change.
        buyLabelTextUpdater.objectChanged();        

        buyPanel.add(buyLabel);
        checkEvolveButtonVisibility(buyPanel);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(buyPanel);
            }
        });
        return buyPanel;
    }

    private void checkEvolveButtonVisibility(JPanel buyPanel) {
        // Visible only when the license is not Pro and the user has not chosen to hide it; the
        // preference defaults to false.
        buyPanel.setVisible(!License.isProVersion() && !PREFS.getBoolean(KEY_HIDE_EVOLVE, false));
    }

    /**
     * Expands the document viewer by collapsing the document table and the service tree. With
     * changeTarget false the call returns early when the toggle already matches. Toggling the
     * action passes true, because the action has already changed its own selection. Assumes the
     * selected panel is a DatabaseServicePanel.
     */
    private void setViewerExpanded(boolean expanded, boolean changeTarget) {
        if(!changeTarget && expanded == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(expanded);
        // Expanding hides a visible help panel and remembers it; collapsing restores it only if it
        // was hidden that way. Any other case clears the flag, so help hidden by the user stays
        // hidden.
        if(expanded && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().helpAction.setSelected(false);
            helpWasVisible = true;
        }
        else if(!expanded && helpWasVisible) {
            helpPanel.setVisible(true);
            menuHelper.getStandardActions().helpAction.setSelected(true);
            helpWasVisible = false;
        }
        else {
            helpWasVisible = false;
        }
        DatabaseServicePanel dbServicePanel = (DatabaseServicePanel) getSelectedServicePanel();
        dbServicePanel.setDocumentTableCollapsed(expanded);
        // Read before the layout changes: if focus was in the document table it stays there;
        // otherwise it goes to the selected viewer, or to the filter box when there is no viewer
        // component.
        boolean selectDocumentTable = ComponentUtilities.isFocusOwnerWithin(dbServicePanel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(expanded);
        if(!selectDocumentTable) {
            DocumentViewerWrapper viewerToSelect = dbServicePanel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(viewerToSelect == null || viewerToSelect.getComponent() == null) {
                filterBox.requestFocusInWindow();
            }
            else {
                viewerToSelect.getComponent().requestFocusInWindow();
            }
        }
    }

    /**
     * Splits the selected panel's viewers side by side (vertical true) or stacked; like
     * setViewerExpanded it assumes a DatabaseServicePanel is selected.
     */
    private void splitViewer(final boolean vertical) {
        DatabaseServicePanel dbpanel = (DatabaseServicePanel) getSelectedServicePanel();
        dbpanel.getDocumentTablePanel().getViewersPanel().split(vertical);


    }


    private final SearchPanelListener filterListener = new SearchPanelListener() {
        public void searchStarted(String searchString) {
            DebugLog.debug("search started(" + searchString + ")");
            // Each search becomes a CONTAINS query over all fields with the typed text as its
            // single value; with no filter target it is dropped.
            SearchQuery filterQuery = SearchQuery.SearchQueries.newFieldQuery(SearchQuery.allField, Condition.CONTAINS, new Object[]{searchString});
            FilterableServicePanel filterTarget = getFilterTarget();
            if(filterTarget != null) {
                filterTarget.filterBy(filterQuery);
                getSelectedServicePanel().repaint();
            }
        }

        // Stopping a search clears the filter on the current target, if there is one.
        public void searchStopped() {
            FilterableServicePanel filterTarget = getFilterTarget();
            if(filterTarget != null) {
                filterTarget.clearFilter();
            }
        }
    };
    /**
     * Created on the first selection change and reused; it is shown when nothing is selected or
     * when the selected service has no panel of its own.
     */
    DefaultServicePanel defaultServicePanel;
    private NavigationHistory backwardsAndForwards;

    /**
     * Must run on the EDT. Rebuilds everything that depends on the selected service: listener
     * attachment, active document, filter target, the panel in the wrapper, help text, the expand
     * action and navigation history.
     */
    final void servicesSelectionChanged()  {
        EdtUtilities.assertOnEdt();
        // If the viewer is expanded, it is collapsed first and the method runs again in a later
        // EDT task; returning here keeps the rest of the update from running against the expanded
        // layout.
        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            EdtUtilities.runLater(new Runnable() {
                @Override
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }
        if(defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }
        selectedService = serviceTree.getSelectedService();
        List<GeneiousService> extraSelectedServices = serviceTree.getExtraSelectedServices();

        // An override from setSelectedService wins over the tree and drops any extra selected
        // services.
        if(overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            extraSelectedServices = Collections.emptyList();
        }

        // The active document is cleared unless the selected service is a WritableDatabaseService.
        if (selectedService == null || !(selectedService.getGeneiousService() instanceof WritableDatabaseService)) {
            ActionRegistry.setActiveDocument((AnnotatedDocumentUtilities)null, (GeneiousAction)null);
        } 
        DebugLog.debug("selected service ="+(selectedService != null ? selectedService.getName() : "null"));
        DebugLog.debug("previouslySelectedService service ="+(previouslySelectedService != null ? previouslySelectedService.getName() : "null"));
        // The filter text is cleared on every change, so a filter never carries over to the next
        // panel.
        filterBox.clearSearchText();
        menuHelper.serviceUnselected();
        if(previouslySelectedService != null) {
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }
        boolean servicePanelChanged = false;
        // several services selected: show them together in a new database service panel
        if (selectedService != null && !extraSelectedServices.isEmpty()) {
            selectedServicePanel = new DatabaseServicePanel((DatabaseService) selectedService.getGeneiousService(), extraSelectedServices, menuHelper, mainFrameHelper, true, "");
            servicePanelChanged = true;
        } else {
            if (selectedService != null) {
                // createServicePanel may return the panel already shown; only a different panel
                // makes the previous one get servicePanelUnselected and count as a change.
                ServicePanel newServicePanel = defaultServicePanel;
                selectedService.addServiceListener(selectedServiceListener);
                if (selectedService.hasServicePanel()) {
                    newServicePanel = selectedService.createServicePanel(menuHelper, mainFrameHelper);
                }
                if(newServicePanel != selectedServicePanel) {
                    if(selectedServicePanel != null) {
                        selectedServicePanel.servicePanelUnselected();
                    }
                    servicePanelChanged = true;
                    selectedServicePanel = newServicePanel;
                }
                menuHelper.serviceSelected(selectedService);

            } else {
                selectedServicePanel = null;
            }
        }
        actionPanelManager.updateForService(selectedService);
        previouslySelectedService = selectedService;

        // servicePanelSelected runs only when the panel actually changed, after actionPanelManager
        // and previouslySelectedService have been updated.
        if(servicePanelChanged && selectedServicePanel != null) {
            selectedServicePanel.servicePanelSelected();
        }

        if(selectedServicePanel != null) {
            filterBox.setEnabled(selectedServicePanel instanceof FilterableServicePanel);
            if(selectedServicePanel instanceof FilterableServicePanel) {
                currentFilterTarget = (FilterableServicePanel)selectedServicePanel;
            }
            else {
                currentFilterTarget = null;
            }
            // Fires the now-empty search text, so the new target is reset through filterListener.
            filterBox.fireSearchTextChanged();
        }
        else {
            filterBox.setEnabled(false);
        }

        // Set the service panel
        if(selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }
        servicePanelWrapper.removeAll();
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        // Service help is set first; for a DatabaseServicePanel that already has selected
        // documents, the flag then keeps the next helper setHelpText call from replacing it.
        setHelpTextToServiceHelp();
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            boolean hasSelectedDocuments = ((DatabaseServicePanel)selectedServicePanel).getSelectedDocuments().size() > 0;
            if(hasSelectedDocuments) {
                // skip the next help text update so the service help set above is kept
                ignoreNextSetHelpText = true;
            }
            expandViewerAction.setEnabled(hasSelectedDocuments);
        } else {
            expandViewerAction.setEnabled(false);
        }

        NavigationHistory.saveCurrentState();
        menuHelper.getStandardActions().updateDocumentActions();

        serviceTree.getTree().requestFocusInWindow();
    }

    /**
     * Rebuilds the selection on the EDT when the selected service's status changes; a notification
     * whose old and new status are the same is ignored.
     */
    ServiceListener selectedServiceListener = new ServiceListener() {
        @Override
        public void serviceStatusChanged(SelectableService service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if(newStatus == oldStatus) {
                return;
            }
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }

        @Override
        public void serviceAdded(SelectableService serviceAdded, SelectableService parent) {
        }

        @Override
        public void serviceRemoved(SelectableService serviceRemoved, SelectableService parent) {
        }

        @Override
        public void serviceReplaced(SelectableService serviceRemoved, SelectableService serviceAdded) {
        }
    };

    /**
     * With no selection the title is "Welcome to " plus the product name and the description is
     * empty. Calls made before helpPanel exists do nothing.
     */
    private void setHelpTextToServiceHelp() {
        String helpTitle = "Welcome to " + ApplicationInfo.getProductName();
        String helpDescription = "";

        if(selectedService != null) {
            helpDescription = selectedService.getDescription();
            helpTitle = selectedService.getName();
        }

        if(helpPanel != null) {
            helpPanel.setHelpText(helpTitle, helpDescription);
        }
    }

    /**
     * The override from setSelectedService comes first, so callers see the target right away,
     * before the tree has changed.
     */
    public SelectableService getSelectedService() {
        if(overrideSelectedService != null) {
            return overrideSelectedService;
        }
        return selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    public FilterableServicePanel getFilterTarget() {
        return currentFilterTarget;
    }

    /**
     * Always throws; this frame never loads from a file.
     */
    protected boolean readFromFile(File file) throws IOException {
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    @Override
    protected boolean writeToFile(File file) {
        // Always throws; this frame never saves to a file.
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    @Override
    public JComponent getExportableComponent() {
        // The help viewer is exported only when the help panel is visible and holds the current
        // menu target; otherwise, or if no exportable part is found, the selected panel's
        // component is used.
        if(helpPanel != null && helpPanel.isVisible() && ComponentUtilities.isAncestorOf(helpPanel, menuHelper.getMenuTargetComponent())) {
            JComponent helpViewer = helpPanel.getCurrentComponent();
            if(helpViewer != null) {
                helpViewer = getExportableComponent(helpViewer);
            }
            if(helpViewer != null) {
                return helpViewer;
            }
        }
        
        ServicePanel panel = getSelectedServicePanel();
        if(panel != null) {
            return panel.getExportableComponent();
        }
        return null;
    }

    /**
     * Walks down through JPanels that have exactly one JComponent child. It stops at a
     * DocumentViewerWrapper or Printable, defers to an Exportable, unwraps a JScrollPane to its
     * view, and otherwise returns the current component. E.g. JPanel → JPanel → JScrollPane
     * holding a JTable returns the JTable, and a panel with two children returns itself.
     */
    private JComponent getExportableComponent(JComponent toCheck) {
        while(toCheck != null) {
            if(toCheck instanceof DocumentViewerWrapper) {
                return toCheck;
            }
            if(toCheck instanceof Printable) {
                return toCheck;
            }
            if(toCheck instanceof Exportable) {
                return ((Exportable)toCheck).getExportableComponent();
            }
            if(toCheck instanceof JScrollPane) {
                Component view = ((JScrollPane)toCheck).getViewport().getView();
                if(view instanceof JComponent) {
                    return (JComponent)view;
                }
                return toCheck;
            }
            if(toCheck instanceof JPanel && toCheck.getComponentCount() == 1 && toCheck.getComponent(0) instanceof JComponent) {
                toCheck = (JComponent)toCheck.getComponent(0);
            }
            else {
                return toCheck;
            }
        }
        return null;
    }

    /**
     * Selects the given service in the service tree on a background thread. onSelected is run once the
     * service has been selected, or after selecting failed if runOnFailure is true.
     */
    public void setSelectedService(final SelectableService service, final Runnable onSelected, boolean runOnFailure) {
        // if we are passed a null service, then don't do anything
        if(service == null) {
            // With assertions off, a null service is simply ignored.
            assert false : "setSelectedService null?!";
            return;
        }
        // Set on the caller's thread so getSelectedService reports the target at once.
        overrideSelectedService = service;
        new Thread("setSelectedService") {
            @Override
            public void run() {
                // Cleared only if no later call has replaced it with another service.
                if(overrideSelectedService == service) {
                    overrideSelectedService = null;
                }
                // Polls every 200 ms until initializeComponents has created the tree.
                while(serviceTree == null){
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean success = new AtomicBoolean(false);
                Runnable selectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        success.set(serviceTree.selectService(service.getGeneiousService()));
                        if(success.get()) {
                            serviceTree.requestFocusInWindow();
                        }
                    }
                };

                // Tries up to 15 times on the EDT, sleeping 100 ms between attempts, so it gives
                // up after about 14 × 100 = 1400 ms of waiting. onSelected runs on this background
                // thread, not the EDT.
                int attempts = 0;
                do {
                    if(attempts != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(selectRunnable);

                    attempts++;
                } while(!success.get() && attempts < 15);

                if(success.get()) {
                    if(onSelected != null) {
                        onSelected.run();
                    }
                }
                else {
                    if(runOnFailure && onSelected != null) {
                        onSelected.run();
                    }
                    DebugLog.warn("Failed to select service " + service.getName());
                }
            }
        }.start();
    }

    /**
     * Reads selectedService directly, so an override set by setSelectedService is not taken into
     * account here.
     */
    public GeneiousService getSelectedGeneiousService() {
        if (selectedService == null) {
            return null;
        }
        return selectedService.getGeneiousService();
    }

    /**
     * Defers to the selected panel; with no panel the frame can always close.
     */
    public boolean canClose() {
        ServicePanel servicePanel = getSelectedServicePanel();
        if(servicePanel != null) {
            return servicePanel.canClose();
        }
        return true;
    }

    private boolean confirmClose() {
        String quitText = SystemUtilities.isMac() ? "Quit " : "Exit ";
        quitText += Geneious.getName();

        String title = "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit");
        String pastTense = (SystemUtilities.isMac() ? "quit" : "exit");

        // The answer can be remembered under "confirmExitProgram"; the button reads Quit on Mac
        // and Exit elsewhere.
        String ok = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new String[]{quitText, "Cancel"}, title, this, Dialogs.DialogIcon.QUESTION),
                "Are you sure you want to " + pastTense + " " + Geneious.getName() + "?", "confirmExitProgram", "Don't ask again");

        // True only when the quit button is chosen; Cancel or closing the dialog returns false.
        return quitText.equals(ok);
    }

    /**
     * Null until initializeComponents has run.
     */
    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }
}
