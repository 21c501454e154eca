/*
 * Builds and runs the application's main window and routes the application's global hooks to it.
 * The constructor installs the MainFrameHelper, MainFrameCallbacks, error handler and MenuManager,
 * all of which call back into this frame. initializeComponents then builds the toolbar, the
 * service tree, the service panel area and the help panel, and creates the viewer actions. After
 * that, each tree selection change runs servicesSelectionChanged, which swaps the panel inside
 * servicePanelWrapper; overrideSelectedService takes precedence over the tree while it is set.
 * Closing goes through requestClose, then tryShutdown, which runs its checks on the event thread
 * and starts the shutdown, watchdog and dialog threads, and finally doExit. Window geometry is
 * saved to and restored from the Preferences node returned by getPrefs, under the KEY_ constants.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.serviceutils.ServiceUtilitiesProvider;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.MainFrameCallbacks;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.log.ApplicationLog;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.common.talkback.shared.TalkbackReport;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.application.globalSearch.RecentHistory;
import com.nordedex.iseek.application.versioncheck.UpgradeCheck;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.MemoryUsageBar;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.IseekPluginState;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.ErrorDisplay;
import com.nordedex.utilities.MemoryMonitor;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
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

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.util.SimpleListener;

/**
 * This frame is the main frame for the application
 */
public class ISeekFrame extends DocumentFrame implements ServiceUtilitiesProvider {
    /**
     * Receives one "serviceSelectedClass=" line each time servicesSelectionChanged runs, naming
     * the class of the newly selected service or "null".
     */
    private static final Logger usageTrackingLogger = UsageTrackingConstants.getUsageLogger();
    /**
     * Names given to the threads started by tryShutdown and doExit, so those threads can be
     * identified by name.
     */
    public static final String SHUTDOWN_THREAD_NAME = "shutdown geneious";
    public static final String EXIT_THREAD_NAME = "Do exit";

    /**
     * Returns the Preferences object (persisted settings)
     * for this application (not to be confused with user
     * preferences).
     *
     * @return the preferences node for this frame
     */
    public static Preferences getPrefs() {
        // The same node holds the frame geometry keys, and initializeComponents also hands it to
        // serviceTreeSplit for its own state.
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class);
    }

    // panels
    ServiceTreePanel serviceTree = null;
    /**
     * Holds the service tree side on the left and the service panel plus help panel on the right;
     * setViewerExpanded collapses it while the viewer is expanded.
     */
    private CollapsableSplitPane serviceTreeSplit;
    /**
     * Created when the field is initialised so initializeComponents can set its colour and border
     * before filling it.
     */
    private JPanel toolBarPanel = new JPanel();
    MenuManager menuHelper;
    /**
     * Built in the constructor from both helpers; its actions are added to the menus only later,
     * in initializeComponents.
     */
    private SelectionHistory backwardsAndForwards;

    // maintaining a state of the application
    private ServicePanel selectedServicePanel = null;
    /**
     * Set only by servicesSelectionChanged, from the tree or from overrideSelectedService.
     * setHelpTextToServiceHelp and getSelectedGeneiousService read this field directly, without
     * the override check that getSelectedService makes.
     */
    private ServiceWrapper selectedService = null;

    // the help panel
    HelpPanel helpPanel;

    // want to listen to selected services
    private ServiceWrapper previouslySelectedService;

    // wrapper for when service changes
    private JPanel servicePanelWrapper;

    // when this is not null, it is used instead of the service selected in the service tree
    ServiceWrapper overrideSelectedService;
    /**
     * Created in initializeComponents; servicesSelectionChanged calls its updateActions with the
     * new service on every selection change.
     */
    private ServiceActionController actionPanelManager;
    /**
     * Anonymous adapter built in the constructor that forwards to this frame. It is registered
     * with ServiceRegistry and ViewPreferences, and it is passed to every panel and to the menu
     * manager.
     */
    final MainFrameHelper mainFrameHelper;
    /**
     * Minimum width in pixels set on each service panel before it is placed in the wrapper, so the
     * main split pane cannot shrink it below 100.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;
    /**
     * This field and the two split actions stay null until initializeComponents runs.
     * setViewerActionsEnabled, setViewerExpanded and servicesSelectionChanged dereference them, so
     * none of those may run earlier.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;
    /**
     * One-shot flag. servicesSelectionChanged sets it when the new database panel already has
     * selected documents; the next setHelpText call through mainFrameHelper is then dropped and
     * the flag cleared, so the service help written just before stays on screen.
     */
    boolean ignoreNextSetHelpText = false;

    /**
     * Create an instance of this frame and initialize menus
     *
     */
    public ISeekFrame(String title) {
        // Enabled first, before the headless check and before any global hook is installed.
        if(SystemUtilities.isMac()) {
            MacOsUtilities.enableFullScreenSupport(this);
        }

        // Throws before anything global points at this frame, so a failed headless start leaves no
        // registered helper behind.
        if(Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up " + ISeekFrame.class.getSimpleName() + " when running in headless mode");
        }

        mainFrameHelper = new MainFrameHelper() {
            @Override
            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            @Override
            public ServiceWrapper getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            @Override
            public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
                // serviceTree is assigned only in initializeComponents, so this call needs the
                // frame's components to exist.
                return ((ServiceTree) serviceTree.getTree()).getSelectedWritableDatabaseServices(excludeFoldersThatAreChildFoldersOfOthers);
            }

            @Override
            public void setSelectedServices(List<ServiceHandle> serviceWrappers, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
                ISeekFrame.this.setSelectedServices((List) serviceWrappers, runAfterServiceSelected, runRunnableIfCouldntSelectService);
            }

            @Override
            public void helpPanelViewerSelected(String shortName, Icon icon, JComponent viewerComponent, AnnotatedPluginDocument[] selectedRecords, DocumentViewer documentViewer) {
                helpPanel.helpPanelViewerSelected(shortName, icon, viewerComponent, selectedRecords, documentViewer);
            }

            @Override
            public void documentTableSelectionChanged() {
                // Runs on each document table selection change. It enables the expand and split
                // actions only when a database panel has at least one selected document, and it
                // starts a new ViewerCheckThread every time.
                DocumentWindows.scheduleDocumentCheck();
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dsp = (DatabaseServicePanel) servicePanel;
                    ISeekFrame.this.setViewerActionsEnabled(dsp.getSelectedDocuments().size() > 0);
                }

                new ViewerCheckThread(ISeekFrame.this).start();
            }

            @Override
            public void documentTabelModelChanged() {
                menuHelper.getStandardActions().updateMenuState();
            }

            @Override
            public boolean isTutorialShowing() {
                // helpPanel is null until initializeComponents, so before that this reports false
                // instead of failing.
                return ISeekFrame.this.helpPanel != null && ISeekFrame.this.helpPanel.isTutorialShowing();
            }

            @Override
            public void setTutorialVisible(boolean visible) {
                // Hiding is applied only while the tutorial is showing, so
                // setTutorialVisible(false) leaves ordinary help text open.
                if (visible) {
                    helpPanel.showTutorial();
                }
                else if (isTutorialShowing()) {
                    helpPanel.setVisible(false);
                }
            }

            @Override
            public void setViewerExpanded(boolean expand) {
                ISeekFrame.this.setViewerExpanded(expand, false);
            }

            @Override
            public void setHelpText(String helpTitle, String helpText) {
                // Must be called on the event thread, which is also where servicesSelectionChanged
                // sets ignoreNextSetHelpText, so the flag is read and cleared without a race.
                Utils.assertIsDispatchThread();
                if(ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(helpTitle, helpText);
            }

            @Override
            public void showHelp() {
                helpPanel.showHelp();
            }

            @Override
            public void resetHelpTextToDefault() {
                setHelpTextToServiceHelp();
            }

            @Override
            public void focusDocumentFilter(char keyChar) {
                // Forwards the typed character to the global search field, tagging it with the
                // source "keyTypedInDocumentTable".
                GlobalSearchManager.openWithText(keyChar, "keyTypedInDocumentTable", true);
            }
        };
        ServiceRegistry.setMainFrameHelper(mainFrameHelper);
        ServiceUtilitiesImplementation.setImplementation(this);
        MainFrameCallbacks.setInstance(new MainFrameCallbacks() {
            @Override
            protected void selectService(String serviceId) {
                // An id with no registered wrapper returns silently without changing the
                // selection.
                ServiceWrapper service = ServiceRegistry.getServiceWrapper(serviceId);

                if (service == null) {
                    // service not found
                    return;
                }

                mainFrameHelper.setSelectedService(service, null, false);

                // The polling loop below sleeps; on the event thread it would block the very
                // servicesSelectionChanged run it waits for, so the method returns right after
                // requesting the selection.
                if (EventQueue.isDispatchThread()) {
                    // cannot wait for the selection on the event thread
                    return;
                }
                ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                ServiceHandle selectedService = mainFrameHelper.getSelectedService();
                // Polls every 100 ms, with no time limit, until both the selected service and the
                // selected panel exist and carry serviceId. For a DatabaseServicePanel the panel's
                // own service must also match, so a stale panel from the previous selection does
                // not end the wait.
                while (servicePanel == null || selectedService == null
                        || !selectedService.getService().getUniqueID().equals(serviceId)
                        || (servicePanel instanceof DatabaseServicePanel
                            && !((DatabaseServicePanel)servicePanel).getService().getUniqueID().equals(serviceId))) {
                    ThreadUtilities.sleep(100);
                    servicePanel = mainFrameHelper.getSelectedServicePanel();
                    selectedService = mainFrameHelper.getSelectedService();
                }
            }

            @Override
            protected void refreshDocumentTableColumns() {
                // Each link of the chain is null-checked; for any panel that is not a
                // DatabaseServicePanel, or one with no table yet, nothing happens.
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    DocumentTablePanel dtp = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel();
                    if(dtp != null) {
                        DocumentTable documentTable = dtp.getDocumentTable();
                        if(documentTable != null) {
                            documentTable.recreateColumnModel();
                        }
                    }
                }
            }

            @Override
            protected void runBasicSearch(String serviceId, String quickSearchText) {
                // Each call starts its own thread, so the caller returns at once and several
                // searches can run side by side.
                Runnable runnable = new DatabaseSearchTask(serviceId, quickSearchText);

                Thread searchThread = new Thread(runnable, "Run basic search");
                searchThread.start();
            }

            @Override
            protected AnnotatedPluginDocument[] getDocumentsInSelectedPanel() {
                ServicePanel servicePanel = getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dsp = (DatabaseServicePanel)servicePanel;
                    // Returns the panel's documents from a copy; any other panel type, or no
                    // panel, yields an empty array rather than null.
                    return com.nordedex.core.documents.util.DocumentArrays.toArray(dsp.getDocumentTablePanel().getDocumentsCopy());
                }
                return new AnnotatedPluginDocument[0];
            }
        });

        // Gives ViewPreferences the same helper, so its view settings resolve against whichever
        // panel is currently selected.
        ViewPreferences.setServicePanelSource(mainFrameHelper);

        // Each help callback uses helpPanel, which exists only after initializeComponents, so
        // these menu actions are meant for use once the frame is built.
        this.menuHelper = new MenuManager(mainFrameHelper, new StandardActions.HelpController() {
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
        // The history object works through the same MenuManager and MainFrameHelper that the rest
        // of the frame uses.
        backwardsAndForwards = new SelectionHistory(menuHelper, mainFrameHelper);

        // The memory monitor is created only outside debug mode.
        if(!Utils.isDebugMode()) new MemoryMonitor(1000, false, this);

        GuiUtilities.setMainFrame(this);
        // Errors reported through ErrorDisplay appear as modal error dialogs with no parent
        // component.
        ErrorDisplay.setHandler(new ErrorDisplay.Handler() {
            @Override
            public void showError(final String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });
        GuiUtils.registerMainFrame(this);

        // set the title
        setTitle(title);

        // Clears the current operation actions before any service has been selected.
        OperationManager.setCurrentActions(null, null);

        // set default close operation
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The frame uses DO_NOTHING_ON_CLOSE, so the window close button only reaches tryShutdown
        // through this listener and requestClose.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestClose();
            }
        });

        // DocumentWindows is given the frame last, once every global hook points at this frame.
        DocumentWindows.setMainFrame(this);
    }

    /**
     * Toggles the expand, split left/right and split top/bottom actions together; all three are
     * created in initializeComponents.
     */
    final void setViewerActionsEnabled(boolean enabled) {
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    /**
     * Delegates service startup to ServicesManager.
     */
    public void createServices() {
        ServicesManager.startServices();
    }

    public static boolean isTesting = false;

    /**
     * Runs once the frame is built. It sets the title from the licence and keeps it updated on
     * licence changes, stops hang checking, marks initialisation finished, upgrades local
     * documents if needed, logs the visibility of the main components and then runs
     * PostInitialisation.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        License.addLicenseTypeChangeListener(() -> setTitle(GeneiousLicenseImplementation.getFrameTitle()));

        ISeekMain.stopHangChecking();

        ErrorUtilities.onMainFrameInitialized();
        // From this point IsFinishedInitializing and isWelcomeDialogOrFinishedInitializing report
        // true.
        isFinishedInitializing.set(true);
        com.nordedex.core.startup.CoreStartup.complete();

        ISeekServices.upgradeDocumentsIfNeeded(ISeekServices.getLocalDatabaseService());
        
        // The diagnostic line is written only when initializeComponents has created both the panel
        // wrapper and the help panel.
        if(servicePanelWrapper != null && helpPanel != null) {
            ApplicationLog.logInfo("Main Frame initialization complete. isVisible="+isVisible()+" isShowing="+isShowing()
                +" servicePanel.isShowing="+servicePanelWrapper.isShowing()+" helpPanel.isShowing="+helpPanel.isShowing() + " Valid="+isValid() + " helpPanel pos="+helpPanel.getLocation());
        }
        PostInitialisation.run();
    }

    /**
     * Static and atomic, so any thread can read it through IsFinishedInitializing.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    public static boolean IsFinishedInitializing() {
        return isFinishedInitializing.get();
    }

    public static void showWelcomeDialog(Component parent) {
        StartupChecks.checkStartup(parent);
    }

    /**
     * True while the welcome dialog is open or once main frame initialisation has completed.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return StartupChecks.isWelcomeDialogShowing() || isFinishedInitializing.get();
    }

    /**
     * True from the call to startupAfterShutdown until its background thread has restarted plugins
     * and reloaded operations.
     */
    private static final AtomicBoolean isStartingPluginsAfterShutdown = new AtomicBoolean(false);

    public static boolean isStartingPluginsAfterShutdown() {
        return isStartingPluginsAfterShutdown.get();
    }

    public void startupAfterShutdown() {
        // Set before the thread starts, so callers see the flag as soon as this method returns.
        // The thread installs the preference flushing hook, restarts plugins, reloads operations
        // and only then clears the flag.
        isStartingPluginsAfterShutdown.set(true);
        new Thread("Start plugins after shutdown") {
            @Override
            public void run() {
                FilePreferencesFactory.createPreferencesFlushingShutdownHookAndTimerTask();

                IseekPluginState.restartPlugins();
                OperationManager.reload();

                isStartingPluginsAfterShutdown.set(false);
            }
        }.start();
    }

    /**
     * Requests that the application close, by starting #tryShutdown.
     *
     * @return false for this frame, because we manage exiting separately
     * via #tryShutdown
     *
     */
    public boolean requestClose() {
        // Always returns false so the frame framework does not close the window itself;
        // tryShutdown ends the process asynchronously through doExit.
        tryShutdown(true, true, null, null);
        return false;
    }

    /**
     * Set only when a real exit passes all checks. After that every tryShutdown call returns true
     * at once without repeating the work.
     */
    private boolean isShuttingDown = false;

    /**
     * Returns false when the user cancels or any subsystem refuses, and true once the shutdown
     * threads are started. Whether the process ends is decided in doExit by runWhenComplete: when
     * it is null the process exits even if reallyExit is false.
     */
    public boolean tryShutdown(final boolean reallyExit, final boolean showDelayDialog, final Runnable runWhenComplete, final AtomicReference<String> couldNotReleaseLock) {
        if(isShuttingDown) {
            ApplicationLog.logDebug("Ignoring tryShutdown since we are already shutting down");
            return true;
        }

        // While services are still initialising, blocks behind a DelayDialog that polls every 100
        // ms until initialisation ends, then continues with the normal checks.
        if(ISeekMain.isInitializingServices()) {
            Component currentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            DelayDialog.executeTask(currentFocusOwner instanceof JComponent ? (JComponent) currentFocusOwner : null, "Changing data location...", new Runnable() {
                @Override
                public void run() {
                    while (ISeekMain.isInitializingServices()) {
                        ApplicationLog.logDebug("Waiting for initializingStuffWhileWelcomeDialogDisplayed to complete before changing data location...");
                        ThreadUtilities.sleep(100);
                    }
                }
            });
        }

        // Everything after this point must run on the event thread, because the checks below can
        // show modal dialogs.
        Utils.assertIsDispatchThread();
        
        // Shared by the three threads started below. It becomes true only after shutdown2 has
        // returned, which ends the watchdog loop and keeps the delay dialog from appearing.
        final AtomicBoolean done = new AtomicBoolean(false);
        
        final long startTime = SystemUtilities.milliTime();

        // check if we really want to exit
        if(reallyExit && !confirmClose()) {
            return false;
        }

        // check if we should continue -- still running data operations
        if(!OperationManager.canShutdown()) {
            return false;
        }

        if(!DocumentWindows.closeAllDocuments()) {
            return false;
        }

        // check if we should continue -- editing panel is in a weird state
        if(helpPanel != null && !helpPanel.clear()) {
            return false;
        }

        if(!ServiceRegistry.canShutdown()) {
            return false;
        }

        if(reallyExit) {
            isShuttingDown = true;
        }

        ApplicationLog.logDebug("tryShutdown. reallyExit="+reallyExit);

        // A real exit adds a second line asking the user not to terminate the program.
        String shutdownMessage = "Shutting down "+ ProductInfo.getProductName()+" services, this may take a while.";

        if(reallyExit) {
            shutdownMessage += "\nPlease do not terminate "+ ProductInfo.getProductName()+".";
        }

        final DelayDialog closeDialog = new DelayDialog(this, shutdownMessage);

        // A backup is offered only on a real exit. When the user accepts, doExit runs the backup.
        final boolean backUp = reallyExit && BackupAction.checkLastBackupDate();
        
        new Thread(SHUTDOWN_THREAD_NAME) {
            @Override
            public void run() {
                // The licence is shut down only on a real exit.
                if(reallyExit) GeneiousLicenseImplementation.shutdown();
                
                // The verify file is written before preferences are saved; savePreferences itself
                // returns early when the frame is not visible.
                DataDirectoryLock.writeVerifyFile(com.nordedex.utilities.ApplicationFiles.getDataDirectory());
                savePreferences();
                
                try {
                    ApplicationLog.logDebug("Attempting shutdown from ISeek initiated Thread");
                    // The first argument is true when not exiting or when a backup will follow;
                    // the second is true only when the caller passed a reference to receive lock
                    // errors. An IOException message is stored in that reference.
                    ISeekMain.shutdown2(!reallyExit || backUp, couldNotReleaseLock != null);
                } catch (IOException ioe) {
                    couldNotReleaseLock.set(ioe.getMessage());
                }
                
                // Any shutdown longer than 50 ms is logged; for example, 1200 ms gives "Took 1200
                // ms to shutdown".
                long runTime = SystemUtilities.milliTime() - startTime;
                if(runTime > 50) {
                    ApplicationLog.logWarning("Took "+runTime+" ms to shutdown");
                }

                // Set before doExit, so the watchdog stops asking and the delayed dialog stays
                // hidden even while the exit thread is still running.
                done.set(true);

                doExit(closeDialog, backUp, runWhenComplete);
            }

        }.start();

        // Watchdog thread. Every period, counted in 500 ms sleeps, it checks done; if shutdown is
        // still running it writes a report to hang.log and asks on the event thread whether to
        // wait or force quit. It repeats until done is set.
        new Thread("ask user if they wish to force quit every 10 seconds") {
            @Override
            public void run() {
                while(true) {
                    long stoppedTimingTime = SystemUtilities.milliTime();
                    // The period is 10 s for a real exit and 20 s otherwise; for example, a real
                    // exit that is still busy after 10 s gets its first prompt.
                    int period = reallyExit ? 10000 : 20000;

                    while(SystemUtilities.milliTime() - stoppedTimingTime < period) {
                        ThreadUtilities.sleep(500);
                    }
                    if(done.get()) {
                        return;
                    }
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            String message;
                            if (reallyExit) {
                                // With the 10 s period this reads "has taken more than 10 seconds
                                // to shutdown".
                                message = ProductInfo.getProductName() + " has taken more than " + period / 1000 + " seconds to shutdown.";
                            } else {
                                message = "Uh oh, " + ProductInfo.getProductName() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }
                            message += "\n\nYou can either wait for longer (recommended) or force " + ProductInfo.getProductName() + " to shutdown (not recommended).";

                            File hangFile = com.nordedex.utilities.ApplicationFiles.getFile("hang.log");
                            TalkbackReport report = com.nordedex.geneious.common.talkback.geneious.report.ReportGenerator.getInstance().createReport(null);
                            try {
                                FileUtilities.writeTextToFile(hangFile, report.text);
                                // The hang file hint is appended only if the report was written;
                                // on failure the stack trace is printed and the message is shown
                                // without it.
                                message += "\n\nIf this continues to happen, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the file " + hangFile;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            String forceQuitLabel = "Shutdown " + (reallyExit ? "Now" : ProductInfo.getProductName() );
                            Object response = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait (recommended)", forceQuitLabel}, "Cannot Shutdown Services", closeDialog, Dialogs.DialogIcon.WARNING), message);

                            // Rechecks done because shutdown may finish while the dialog is open;
                            // a forced quit unlocks the data directory and exits with status 10.
                            if(!done.get() && forceQuitLabel.equals(response)) {
                                DataDirectoryLock.unlockDataDirectory();
                                // forceful exit
                                System.exit(10);
                            }
                        }
                    });
                    
                    // Shows the delay dialog again after the prompt, as long as shutdown is still
                    // running and the caller asked for the dialog.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            if(!done.get() && showDelayDialog) {
                                closeDialog.setVisible(true);
                            }
                        }
                    });
                }
            }
        }.start();

        // Shows the delay dialog only after one second, so shutdowns that finish within a second
        // never show it.
        new Thread("Wait until time to show shutdown dialog") {
            @Override
            public void run() {
                ThreadUtilities.sleep(1000);

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if(!done.get() && showDelayDialog) {
                            ApplicationLog.logDebug("showing shutdown dialog now");
                            closeDialog.setVisible(true);
                        }
                    }
                });
            }
        }.start();

        return true;
    }
    
    /**
     * Runs on its own thread. It hides the delay dialog and, when backUp is set, runs the backup.
     * Any throwable from that is reported, and the finally block always goes on to either
     * runWhenComplete or process exit.
     */
    private void doExit(final DelayDialog closeDialog, final boolean backUp, final Runnable runWhenComplete) {
        new Thread(EXIT_THREAD_NAME) {
            @Override
            public void run() {
                try {
                    if (!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // closeDialog is no longer needed
                                closeDialog.setVisible(false);
                            }
                        });
                        if (backUp) {
                            BackupAction.doBackup(null, false, true);
                        }
                    }
                } catch (Throwable e) {
                    ErrorUtilities.showErrorWithDetails("An error occurred while checking backup status", e, null, null, Dialogs.DialogIcon.INFORMATION, true);
                } finally {
                    // A non-null runWhenComplete replaces the exit entirely, so the process keeps
                    // running and the caller decides what happens next.
                    if (runWhenComplete != null) {
                        runWhenComplete.run();
                    } else {
                        // On Windows the toolkit shutdown hook found by ShutdownHookFinder is
                        // removed before exit; when none is found, exit proceeds unchanged.
                        if (SystemUtilities.isWindows()) {
                            Thread hook = ShutdownHookFinder.findWToolkitHook();
                            if (hook != null) {
                                Runtime.getRuntime().removeShutdownHook(hook);
                            }
                        }

                        ApplicationLog.logInfo("Almost ready to call System.exit");
                        // The frame is disposed and the process exited on the event thread. If
                        // that never runs, this thread exits on its own after 10 seconds.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationLog.logInfo("Dispose now ...");
                                dispose();
                                ApplicationLog.logInfo("Shutting down from swing thread...");
                                System.exit(0);
                            }
                        });

                        ThreadUtilities.sleep(10000);
                        ApplicationLog.logInfo("Shutting down outside of swing thread...");
                        System.exit(0);
                    }
                }
            }
        }.start();
    }

    /**
     * This will load the application preferences from the
     * file system and apply them (window location, column
     * state, etc).
     */
    private void loadPreferences() {

        // Load Preferences
        Preferences prefs = getPrefs();

        // window size & location
        int width = prefs.getInt(KEY_WIDTH, 1100);
        // With no stored values the window starts at 1100 by 720; only the normal size keys are
        // read here, never the maximized ones.
        int height = prefs.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(width, height));
        // The default state is maximized, except on Mac. A stored ICONIFIED state, or any state on
        // Mac, becomes NORMAL, so the window never starts minimized.
        int extendedState = prefs.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? 0 : MAXIMIZED_BOTH);
        if (extendedState == ICONIFIED || SystemUtilities.isMac()) {
            extendedState = NORMAL;
        }
        // On Linux the state is applied in a later event rather than at once.
        if(SystemUtilities.isLinux()) {
            final int finalExtendedState = extendedState;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setExtendedState(finalExtendedState);
                }
            });
        }
        else {
            setExtendedState(extendedState);
        }

        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        // The default location centres the window: for example, a 1920 by 1080 screen and a 1100
        // by 720 window give (410, 180).
        setLocation(prefs.getInt(KEY_X, (dim.width - abounds.width) / 2),
                prefs.getInt(KEY_Y, (dim.height - abounds.height) / 2));

        // ensure that the window is on the screen
        GuiUtilities.ensureWindowIsOnScreen(this);

        // Listen for window events and save the preferences each time
        addComponentListener(new ComponentAdapter() {
            // Every resize, move and window state change queues its own save through
            // savePreferencesSoon.
            @Override
            public void componentResized(ComponentEvent e) {
                savePreferencesSoon();
            }

            @Override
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

    /**
     * Queues savePreferences on the event thread instead of saving inside the listener callback;
     * each event queues a separate save.
     */
    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Saves the application preferences (user's current state) to
     * the filesystem (in the pref dir under their user account).
     */
    public void savePreferences() {
        // Nothing is written while the frame is hidden or iconified, so a minimized window never
        // overwrites the stored geometry.
        if(!isVisible()) return; // no need to do this if we are not visible

        int state = getExtendedState();
        if (state == ICONIFIED) return;

        if(SystemUtilities.isMac()) {
            state = NORMAL;
        }

        Preferences prefs = getPrefs();
        // Width and x go to the normal keys only when the width is the user's own (NORMAL or
        // MAXIMIZED_VERT); otherwise they go to the maximized keys, and height and y follow the
        // same rule. For example, MAXIMIZED_BOTH writes only the four maximized keys and keeps the
        // stored normal size.
        if (state == NORMAL || state == MAXIMIZED_VERT) {
            prefs.putInt(KEY_WIDTH, getWidth());
            prefs.putInt(KEY_X, (int) getLocation().getX());
        } else {
            prefs.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            prefs.putInt(KEY_MAXIMIZED_X, (int) getLocation().getX());
        }
        if (state == NORMAL || state == MAXIMIZED_HORIZ) {
            prefs.putInt(KEY_HEIGHT, getHeight());
            prefs.putInt(KEY_Y, (int) getLocation().getY());
        } else {
            prefs.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            prefs.putInt(KEY_MAXIMIZED_Y, (int) getLocation().getY());
        }
        // The real extended state is stored even on Mac, where loadPreferences maps it back to
        // NORMAL.
        prefs.putInt(KEY_EXTENDED_STATE, getExtendedState());

        if(helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    /**
     * Must run after the constructor. It loads geometry, builds the toolbar, the split panes, the
     * service tree and the viewer actions, assigns the menu bar, validates, and then runs the
     * first servicesSelectionChanged.
     */
    public void initializeComponents() {

        menuHelper.mainFrameInit();

        loadPreferences();

        // tool bar
        GeneiousActionToolbar toolBar = menuHelper.getToolBar();
        Color lineColor = UI.General.getPanelDarkColor();
        // Ten-pixel side borders in the panel colour, matching the background of the surrounding
        // toolbar panel.
        toolBar.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 10, lineColor));
        toolBarPanel.setBackground(lineColor);
        ViewPreferences.setToolbar(toolBar);
        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));

        // main panel
        JPanel servicesAndToolbar = new JPanel(new BorderLayout());

        // Left side of serviceTreeSplit: the service tree with its status panel, and below them
        // the evolve panel and memory bar.
        final JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.add(servicesAndToolbar, BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UI.General.getBorderDarkColor()));

        actionPanelManager = new ServiceActionController(menuHelper);
        JPanel statusAndEvolvePanel = new GPanel(new BorderLayout(0, 0));
        statusAndEvolvePanel.add(generateEvolvePanel(), BorderLayout.SOUTH);
        mainPanel.add(statusAndEvolvePanel, BorderLayout.SOUTH);

        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        helpPanel = new HelpPanel(menuHelper);
        // A resize weight of 1 gives all extra width to the service panel, so the help panel keeps
        // its width when the frame is resized.
        JSplitPane mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        mainSplitPane.setResizeWeight(1);
        mainSplitPane.setBorder(null);
        mainSplitPane.setLeftComponent(servicePanelWrapper);
        mainSplitPane.setRightComponent(helpPanel);

        // help panel preferences are loaded once the window has been opened, then this listener removes itself
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                helpPanel.loadPreferences();
                // The listener removes itself in a later event instead of during its own
                // notification, so help preferences load only on the first windowOpened.
                final WindowAdapter self = this;
                Utils.invokeLaterReal(new Runnable() {
                    @Override
                    public void run() {
                        removeWindowListener(self);
                    }
                });
            }
        });

        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainPanel, mainSplitPane, 252);
        serviceTreeSplit.setBorder(null);
        // The collapsable split keeps its state in the same preferences node as the frame
        // geometry.
        serviceTreeSplit.setPreferences(getPrefs());
        backwardsAndForwards.addActions();

        JPopupMenu gp = new GPopupMenu();
        gp.add("Any Field");


        JToolBar searchToolBar = new JToolBar();
        searchToolBar.setBackground(UI.General.getPanelDarkColor());
        searchToolBar.setFloatable(false);
        searchToolBar.setLayout(new GridBagLayout());
        GridBagConstraints searchConstraints = new GridBagConstraints();
        searchConstraints.insets = new Insets(0, 0, 0, 0);
        final JPanel aFocusPanel = new GPanel();
        aFocusPanel.setFocusable(true);
        searchToolBar.add(aFocusPanel, searchConstraints);


        searchConstraints.insets = new Insets(1, 0, 1, 8);
        // An optional branding button goes before the search panel, using insets of 1 above and
        // below and 8 on the right.
        addBrandingImage(searchToolBar, searchConstraints);

        searchToolBar.add(GlobalSearchManager.getSearchPanel(), searchConstraints);

        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(searchToolBar, BorderLayout.EAST);

        JPanel northPanel = new JPanel(new BorderLayout(0, 0));
        northPanel.add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(northPanel, BorderLayout.NORTH);


        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        // service tree
        serviceTree = new ServiceTreePanel(ServicesManager.getRootService(), menuHelper);

        // listen for service changes
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(
                new TreeSelectionListener() {
                    // Each tree selection change rebuilds the service panel through
                    // servicesSelectionChanged.
                    @Override
                    public void valueChanged(TreeSelectionEvent evt) {
                        servicesSelectionChanged();
                    }
                });

        // The tree selection may change, whether set or extended, only when there is no current
        // panel or the current panel agrees to close.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionToChangeListener() {
            @Override
            public boolean allowSetSelectionPaths(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }

            @Override
            public boolean allowAddSelectionPaths(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }
        });

        servicesAndToolbar.add(serviceTree, BorderLayout.CENTER);

        servicesAndToolbar.add(com.nordedex.utilities.ServiceTreeStatusPanel.create(), BorderLayout.SOUTH);

        // The shortcut is menu mask plus Shift plus O on Mac, and menu mask plus Shift plus Enter
        // elsewhere; toggling always applies the new state because fromMenu is true.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false,
                        KeyStroke.getKeyStroke((SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER), GuiUtilities.MENU_MASK | Event.SHIFT_MASK), false), 0.43)) {
            @Override
            public void actionToggled(ActionEvent e, boolean isSelected) {
                setViewerExpanded(isSelected(), true);
            }
        };
        // Opening a search in any DatabaseServicePanel cancels viewer expansion.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });
        // When the tree split collapses while the tree has focus and a database panel is selected,
        // focus moves to the document table so it does not stay on the hidden tree.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(serviceTree.getTree().hasFocus() && getSelectedServicePanel() instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                }
            }
        });
        menuHelper.addAction(expandViewerAction);

        // Both split actions call splitViewer on the selected panel's viewers, one side by side
        // and one stacked.
        splitLeftRight = new GeneiousAction(MenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(MenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);

        // add status bar
        statusAndEvolvePanel.add(createMemoryUsagePanel(), BorderLayout.CENTER);

        // assign menu bar right before validating the window
        menuHelper.assignMainFrameMenuBar(this);

        // The first servicesSelectionChanged runs only after the menu bar is assigned and the
        // frame is validated.
        validate();

        servicesSelectionChanged();

        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setHelpTextToServiceHelp();
            }
        });
        // Upgrade checks are skipped under tests; otherwise one runs at once and then every
        // 86,400,000 ms (24 hours).
        if(!TestGeneious.isRunningTest()) {
            new UpgradeCheck().start();

            int upgradeCheckInterval = 1000 * 60 * 60 * 24; // 24 hours
            NamedTimer upgradeCheckTimer = new NamedTimer("UpgradeCheckTimer", upgradeCheckInterval, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    new UpgradeCheck().start();
                }
            });
            upgradeCheckTimer.start();
        }

        // A null argument attaches the activation listener to this frame itself.
        monitorGeneiousActivationStateAndReportToHangWatcher(null);
        // reset the tooltip manager whenever the window loses focus
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Turning the shared tooltip manager off and on again resets its state whenever
                // the frame loses focus.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * The adapter marks the application active whenever a watched window is activated. On
     * deactivation it calls this method again: a null opposite window means focus left the
     * application, so it is marked inactive. Otherwise the same listener is attached to the window
     * that gained focus, so activating dialogs also counts.
     */
    private void monitorGeneiousActivationStateAndReportToHangWatcher(final WindowEvent from) {
        final WindowAdapter l = new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                HangWatcher.setApplicationActive(true);
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                monitorGeneiousActivationStateAndReportToHangWatcher(e);
            }
        };
        if(from != null) {
            if(from.getOppositeWindow() == null) {
                HangWatcher.setApplicationActive(false);
                return;
            }
            WindowListener[] listeners = from.getOppositeWindow().getWindowListeners();
            for (WindowListener listener : listeners) {
                // The duplicate check compares listener classes, because each call creates a new
                // adapter instance of the same anonymous class.
                if (listener.getClass().equals(l.getClass())) {
                    return;
                }
            }
            from.getOppositeWindow().addWindowListener(l);
        }else {
            addWindowListener(l);
        }
    }

    private JPanel createMemoryUsagePanel() {
        Font statusBarFont = UI.Misc.getStatusBarFont();
        JComponent memoryBar = MemoryUsageBar.createBar(statusBarFont, false);
        final JComponent aoBar = MemoryUsageBar.createBar(statusBarFont, true);
        // The second bar can only be visible before Java 8, and only when the product does not
        // hide memory details.
        aoBar.setVisible(!SystemUtilities.isJava8OrLater() && !ProductInfo.hidesMemoryDetails());

        int statusBarHeight = UI.Misc.getStatusBarHeight();
        memoryBar.setMinimumSize(new Dimension(0, statusBarHeight));
        Dimension preferredSize = memoryBar.getPreferredSize();
        memoryBar.setPreferredSize(new Dimension(preferredSize.width, statusBarHeight));

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(memoryBar, BorderLayout.NORTH);
        panel.add(aoBar, BorderLayout.SOUTH);
        // The whole panel follows the show memory monitor view preference, both now and through
        // the change listener.
        panel.setVisible(ViewPreferences.isShowMemoryMonitor());

        ViewPreferences.changeListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.setVisible(ViewPreferences.isShowMemoryMonitor());
            }
        });
        
        MouseAdapter l = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // An Alt-click on either bar toggles the second bar, which stays hidden on Java 8
                // or later.
                if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
                    aoBar.setVisible(!SystemUtilities.isJava8OrLater() && !aoBar.isVisible());
                }
            }
        };
        memoryBar.addMouseListener(l);
        aoBar.addMouseListener(l);

        return panel;
    }

    /**
     * Adds a branding button only when the branding file exists and names a "branding.image". A
     * "branding.url" makes the button open that URL; a malformed URL is ignored and leaves the
     * button without an action.
     */
    private void addBrandingImage(JToolBar searchToolBar, GridBagConstraints searchConstraints) {
        Map<String, String> brandingProperties = getBrandingProperties();
        if(brandingProperties == null) {
            return;  // No branding image specified
        }
        String brandingPath = brandingProperties.get("branding.image");
        if(brandingPath == null) {
            return;  // The image path was missing
        }

        Image image = Toolkit.getDefaultToolkit().createImage(brandingPath);
        JButton button = new JButton(new ImageIcon(image));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);

        String url = brandingProperties.get("branding.url");
        if(url != null) {
            try {
                final URL finalURL = new URL(url);
                button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemUtilities.openUrl(finalURL);
                    }
                });
            }
            catch(MalformedURLException e) {
                // Ignore
            }
        }
        searchToolBar.add(button, searchConstraints);
    }

    @SuppressWarnings({"unchecked"})
    Map<String, String> getBrandingProperties() {
        // The relative path resolves against the process working directory.
        File file = new File("branding-properties.xml");
        if(!file.exists()) {
            return null;   // No branding
        }

        try {
            FastSaxBuilder saxBuilder = new FastSaxBuilder();
            Document document = saxBuilder.build(file);
            List<Element> properties = document.getRootElement().getChildren("property");
            Map<String, String> map = new HashMap<String, String>();
            for(Element property : properties) {
                // Each property element maps its name to its value; a repeated name keeps the last
                // value, and missing attributes give null keys or values.
                map.put(property.getAttributeValue("name"), property.getAttributeValue("value"));
            }
            return map;
        } catch (IOException e) {
            // A read or parse failure prints the trace and returns null, the same result as having
            // no branding file.
            e.printStackTrace();
        } catch (JDOMException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the bar for restricted features, painted fully in the restricted background colour. A
     * click shows the licence dialog, and the bar hides whenever the licence is the pro version,
     * both at creation and on each licence change.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean isHovering = new AtomicBoolean(false);
        @SuppressWarnings({"ReuseOfLocalVariable"})
        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(UI.Misc.getFeatureRestrictedBackgroundColor());
                g.fillRect(0,0,getWidth(),getHeight());
            }
        };
        evolvePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                isHovering.set(true);
                evolvePanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                isHovering.set(false);
                evolvePanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a release inside the panel bounds counts, so pressing, dragging out and
                // releasing shows no dialog.
                if((0 <= e.getX() && e.getX() <= evolvePanel.getWidth()) && (0 <= e.getY() && e.getY() <= evolvePanel.getHeight())){
                    LicenseDialogs.showExpiredDialog("Features " + License.restrictedName(true), ISeekFrame.this, false);
                    // Visibility is checked again after the dialog, because the licence may have
                    // changed while it was open.
                    checkEvolveButtonVisibility(evolvePanel);
                }
            }
        });
        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        evolvePanel.add(new JLabel("<html><font color=\"white\">Features " + License.restrictedName(true) + "</font></html>"));

        checkEvolveButtonVisibility(evolvePanel);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        evolvePanel.setVisible(!License.isProVersion());
    }

    /**
     * Records that expanding the viewer hid the help panel, so collapsing can show it again.
     */
    private boolean helpWasVisible = false;
    /**
     * Calls that do not come from the menu and ask for the current state do nothing. Otherwise it
     * hides or restores the help panel, collapses or restores the document table and the tree
     * split, and moves focus to the viewer unless the document table held focus. The selected
     * panel must be a DatabaseServicePanel.
     */
    final void setViewerExpanded(boolean expand, boolean fromMenu) {
        if(!fromMenu && (expand == expandViewerAction.isSelected())) {
            return;
        }

        expandViewerAction.setSelected(expand);
        if(expand && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().helpAction.setSelected(false);
            helpWasVisible = true;
        }
        else if(!expand && helpWasVisible) {
            helpPanel.setVisible(true);
            menuHelper.getStandardActions().helpAction.setSelected(true);
            helpWasVisible = false;
        }
        else {
            // Any other case clears the flag, so help is restored only right after the expansion
            // that hid it.
            helpWasVisible = false;
        }

        DatabaseServicePanel dsp = (DatabaseServicePanel)getSelectedServicePanel();
        dsp.setDocumentTableCollapsed(expand);
        // Focus is checked after the table collapses, so focus stays in the table only if it is
        // still there.
        boolean documentTableFocused = GuiUtils.isCurrentFocusChildOf(dsp.getDocumentTablePanel());

        serviceTreeSplit.setCollapsed(expand);

        if(!documentTableFocused) {
            DocumentViewerWrapper selectedDocumentViewerWrapper = dsp.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(selectedDocumentViewerWrapper != null && selectedDocumentViewerWrapper.getComponent() != null) {
                selectedDocumentViewerWrapper.getComponent().requestFocusInWindow();
            }
        }
    }

    /**
     * The selected panel must be a DatabaseServicePanel; vertical true gives a top/bottom split.
     */
    private void splitViewer(boolean vertical) {
        DatabaseServicePanel dsp = (DatabaseServicePanel)getSelectedServicePanel();
        dsp.getDocumentTablePanel().getViewersPanel().split(vertical);
    }

    // listener that refreshes the service panel when the selected service's status changes
    ServiceListener selectedServiceListener = new ServiceListener.Adapter() {
        @Override
        public void serviceStatusChanged(ServiceWrapper service,
                                                 GeneiousService.ServiceStatus oldStatus,
                                                 GeneiousService.ServiceStatus newStatus) {
            if (newStatus == oldStatus) {
                return;
            }
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }
    };


    // the default Service Panel is created on demand
    DefaultServicePanel defaultServicePanel;


    /**
     * Utility method that takes care of changing the panel that services uses
     */
    final void servicesSelectionChanged() {
        // Must run on the event thread. It picks the service, with the override first, chooses or
        // creates its panel, moves the service listener, updates actions and menus, puts the panel
        // into servicePanelWrapper and resets help text and viewer actions.
        Utils.assertIsDispatchThread();
        // While the viewer is expanded it collapses first, and the real switch happens in a second
        // call queued on the event thread.
        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            Utils.invokeLater(new Runnable() {
                @Override
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }
        // The default panel is created once, on first use; when the local database is hidden from
        // the tree, it is built around the ServerDatabaseConnectionService.
        if(defaultServicePanel == null) {
            GeneiousService similarService = null;
            if(!PrivateServices.getLocalDatabaseService().showInServiceTree()) {
                similarService = PluginUtilities.getGeneiousService("ServerDatabaseConnectionService");
            }
            defaultServicePanel = new DefaultServicePanel(similarService, mainFrameHelper);
        }

        // grab selected service
        selectedService = serviceTree.getSelectedService();

        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("selectedService=" + (selectedService != null ? selectedService.toDebugString() : "[null]"));
        }

        List<WritableDatabaseService> extraServices = serviceTree.getExtraSelectedServices();

        // check if we have an override
        if(overrideSelectedService != null) {
            // An override replaces the tree selection and drops any extra selected databases.
            selectedService = overrideSelectedService;
            extraServices = Collections.emptyList();
        }

        // Operation actions are cleared unless the new service is a writable database.
        if(selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            OperationManager.setCurrentActions(null, null);
        }

        ApplicationLog.logInfo("selected service ="+(selectedService != null? selectedService.getName() : "null"));
        ApplicationLog.logInfo("previouslySelectedService service ="+(previouslySelectedService != null? previouslySelectedService.getName() : "null"));

        // update main menu system
        menuHelper.serviceUnselected();

        // The listener moves from the previous service to the new one, so only the selected
        // service can trigger a rebuild.
        if (previouslySelectedService != null) {
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }

        String selected = selectedService == null ? "null" : selectedService.getService().getClass().getName();
        usageTrackingLogger.info("serviceSelectedClass=" + selected);

        boolean reloadSelectedService = false;
        List selectedUrns = new ArrayList();

        // With extra databases selected, a new combined DatabaseServicePanel is built every time.
        // The URNs selected in the previous panel, which is cast as a DatabaseServicePanel, are
        // kept for reselection below.
        if(selectedService != null && !extraServices.isEmpty()) {
            DatabaseServicePanel newPanel = new DatabaseServicePanel((DatabaseService)selectedService.getService(), extraServices, menuHelper, mainFrameHelper, true, "");
            if(selectedServicePanel != null) {
                selectedUrns = ((DatabaseServicePanel)selectedServicePanel).getDocumentTablePanel().getSelectedDocumentsWithoutFollowingAliases();
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = newPanel;
            reloadSelectedService = true;
        }
        else if (selectedService != null) {
            
            // For a single service, the default panel is used unless the service has its own
            // panel; reload happens only when the panel instance actually changes.
            ServicePanel newPanel = defaultServicePanel;

            selectedService.addServiceListener(selectedServiceListener);

            if (selectedService.hasOwnPanel()) {
                newPanel = selectedService.createServicePanel(menuHelper, mainFrameHelper);
            }
            if(newPanel != selectedServicePanel) {
                if (selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = newPanel;
                reloadSelectedService = true;
            }


            menuHelper.serviceSelected(selectedService);

        }
        else {
            // With no service selected, the old panel is unselected and the default panel fills in
            // below.
            if(selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = null;
        }


        actionPanelManager.updateActions(selectedService);

        previouslySelectedService = selectedService;

        // Carried URNs are reselected before servicePanelSelected and then cleared; a panel that
        // did not change is not selected again.
        if(reloadSelectedService && selectedServicePanel != null) {
            if(!extraServices.isEmpty()) {
                //reselect the documents that were selected in the previous panel
                ((DatabaseServicePanel)selectedServicePanel).setSelectedDocumentsByURN(selectedUrns, false, false, false);
                selectedUrns.clear();
            }
            selectedServicePanel.servicePanelSelected();
        }

        // A null panel falls back to the default panel, which then appears without receiving
        // servicePanelSelected.
        if(selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }
        // The wrapper always ends up holding exactly one panel, replaced and revalidated on every
        // call.
        servicePanelWrapper.removeAll();
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();
        setHelpTextToServiceHelp();
        if (selectedServicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel dsp = (DatabaseServicePanel) selectedServicePanel;
            boolean enable = dsp.getSelectedDocuments().size() > 0;
            // With documents already selected, the next help text update is suppressed so the
            // service help set above stays visible.
            if(enable) {
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(enable);
        }
        else {
            setViewerActionsEnabled(false);
        }

        // Recent history and the menu state are refreshed at the end of every selection change.
        RecentHistory.scheduleUpdate();

        menuHelper.getStandardActions().updateMenuState();
    }

    /**
     * With no service the title is "Welcome to" plus the product name and the text is empty;
     * nothing is shown before the help panel exists.
     */
    final void setHelpTextToServiceHelp() {
        String title = "Welcome to "+ProductInfo.getProductName();
        String text = "";
        if (selectedService != null) {
            text = selectedService.getHelpText();
            title = selectedService.getName();
        }
        if(helpPanel != null) {
            helpPanel.setHelpText(title, text);
        }
    }

    /**
     * Returns reference to the service wrapper that is
     * currently selected in the tree. If no service is selected
     * this method will return null.
     *
     * @return service selected
     */
    public ServiceWrapper getSelectedService() {
        // The override wins while set; setSelectedServices sets it and clears it again from its
        // own thread.
        if (overrideSelectedService != null) {
            return overrideSelectedService;
        }
        return selectedService;
    }

    /**
     * Returns reference to the current service panel view
     * corresponding to the selected service.
     *
     * @return service panel selected
     */
    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    /**
     * Main frame cannot  read files, since it is the main
     * application frame.
     *
     * @throws RuntimeException
     *             if called since it is due to programming error
     */
    protected boolean readFromFile(File file) throws IOException {
        // Any call throws, since this frame never reads a document from a file.
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    /**
     * Main frame cannot  write files, since it is the main
     * application frame.
     *
     * @throws RuntimeException
     *             if called since it is due to programming error
     */
    protected boolean writeToFile(File file) {
        // Any call throws, since this frame never writes a document to a file.
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    /**
     * Returns the JComponent for an Exportable version of this interface.
     *
     * @return JComponent
     */
    @Override
    public JComponent getExportableComponent() {

        // The help panel content is exported only when the help panel is visible and contains the
        // current menu target; otherwise the selected service panel supplies the component, or
        // null when there is none.
        if(helpPanel != null && helpPanel.isVisible()) {
            if(GuiUtils.isAncestorOrSelf(helpPanel, menuHelper.getMenuTargetComponent())) {
                JComponent aComp = helpPanel.getCurrentComponent();
                if (aComp != null) {
                    aComp = getExportableComponent(aComp);
                }
                if(aComp != null) {
                    return aComp;
                }
            }
        }

        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        else {
            return null;
        }
    }

    /**
     * Walks down from aComp and returns the first DocumentViewerWrapper or Printable. It delegates
     * to an Exportable, unwraps a scroll pane's view and descends through panels that have a
     * single child; any other component is returned as it is, and null gives null.
     */
    private JComponent getExportableComponent(JComponent aComp) {
        while (aComp != null) {
            if (aComp instanceof DocumentViewerWrapper) {
                return aComp;
            }
            else if (aComp instanceof Printable) {
                return aComp;
            }
            else if (aComp instanceof Exportable) {
                return ((Exportable)aComp).getExportableComponent();
            }
            else if (aComp instanceof JScrollPane) {
                Component aScrolledComp = ((JScrollPane)aComp).getViewport().getView();
                if (aScrolledComp instanceof JComponent) {
                    return (JComponent)aScrolledComp;
                }
                else {
                    return aComp;
                }
            }
            else if (aComp instanceof JPanel && aComp.getComponentCount() == 1) {
                Component aScrolledComp = aComp.getComponent(0);
                if (aScrolledComp instanceof JComponent) {
                    aComp = (JComponent)aScrolledComp;
                }
                else {
                    return aComp;
                }
            }
            else {
                return aComp;
            }
        }
        return null;
    }

    /**
     * The first service becomes the override at once, so getSelectedService reports it before the
     * tree has caught up. A background thread then tries to select the list in the tree on the
     * event thread, up to 15 times 100 ms apart. runAfterServiceSelected runs after a success, and
     * after a failure only when runRunnableIfCouldntSelectService is set.
     */
    public void setSelectedServices(final List<ServiceWrapper> services, final Runnable runAfterServiceSelected, final boolean runRunnableIfCouldntSelectService) {
        if (services.isEmpty()) {
            // we really should never get here
            assert false : "setSelectedService empty?!";
            return;
        }

        overrideSelectedService = services.get(0);
        Thread restoreSelectionThread = new Thread("setSelectedService") {
            @Override
            public void run() {
                // The override is cleared only if no later call has replaced it, so an older call
                // cannot undo a newer one.
                if (overrideSelectedService == services.get(0)) {
                    overrideSelectedService = null;
                }
                // wait until the tree is actually ready
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                // now select the services in the tree
                final AtomicBoolean selectionSucceeded = new AtomicBoolean();
                Runnable selectServiceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        List<GeneiousService> servicesForTree = new ArrayList<GeneiousService>();
                        for(ServiceWrapper aService : services) {
                            servicesForTree.add(aService.getService());
                        }
                        boolean selectedService = serviceTree.selectServices(servicesForTree);
                        if(selectedService && runAfterServiceSelected != null) {
                            runAfterServiceSelected.run();
                        }
                        selectionSucceeded.set(selectedService);
                    }
                };

                // Fifteen attempts with 100 ms sleeps between them give at most 1.4 s of waiting
                // plus the time spent in the attempts.
                int tries = 0;
                do {
                    if(tries != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(selectServiceRunnable);
                    tries++;
                }
                while(!selectionSucceeded.get() && tries < 15);
                if(!selectionSucceeded.get()) {
                    if(runRunnableIfCouldntSelectService) {
                        runAfterServiceSelected.run();
                    }
                    ApplicationLog.logError("Failed to select service "+services.get(0).getName());
                }
            }

        };
        restoreSelectionThread.start();
    }

    /**
     * Reads the selection field directly, so an active override is not reflected here.
     */
    public GeneiousService getSelectedGeneiousService() {
        if (selectedService == null) {
            return null;
        }
        return selectedService.getService();
    }

    /**
     * The frame can close only when the selected panel, if any, allows it.
     */
    @Override
    public boolean canClose() {
        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.canClose();
        }
        return true;
    }

    private boolean closedViaTermSignal = false;

    /**
     * Set when the process receives a TERM signal; confirmClose then returns true without showing
     * a dialog.
     */
    public void setClosedViaTermSignal() {
        this.closedViaTermSignal = true;
    }

    /**
     * Confirms that the user really wants to close
     * the application.
     *
     * @return true to exit
     */
    private boolean confirmClose() {

        if (closedViaTermSignal) {
            // closed via a TERM signal: exit without asking
            return true;
        }

        // dialog strings
        String okayTxt = SystemUtilities.isMac() ? "Quit " : "Exit ";
        String warningTitleTxt = "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit");
        String mainMessageTxt = "Are you sure you want to " +
                (SystemUtilities.isMac() ? "quit" : "exit") + " " + Geneious.getName() + "?";
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{okayTxt,"Cancel"},
                warningTitleTxt, this, Dialogs.DialogIcon.QUESTION);

        // The answer can be remembered under "confirmExitProgram"; only the Quit or Exit button
        // returns true, and Cancel or dismissing the dialog returns false.
        String response = (String) Dialogs.showDialogWithRememberMyPreference(dialogOptions, mainMessageTxt, "confirmExitProgram", "Don't ask again");
        if(!okayTxt.equals(response)) {
            return false;
        }
        return true;
    }

    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }

    public MenuManager getMenuHelper() {
        return menuHelper;
    }

    public MainFrameHelper getMainFrameHelper() {
        return mainFrameHelper;
    }

    /**
     * Preference keys for the frame geometry; the maximized variants hold size and position
     * recorded while the window was maximized in that direction.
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
}
