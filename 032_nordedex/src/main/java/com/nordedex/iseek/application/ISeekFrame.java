/*
 * Builds and runs the application's main window. It lays out a toolbar with a document filter box,
 * a collapsible split with the service tree and a status/memory strip on one side, and the
 * selected service's panel beside a help panel on the other. The constructor installs a
 * MainFrameHelper and a MainFrameBridge so other code can read and change the selected service
 * through this frame; initializeComponents then builds the window, and
 * performInitialisationAfterMainFrameHasBeenInitialised finishes startup. Tree selection changes
 * flow into servicesSelectionChanged, which swaps the shown panel, rewires the filter target and
 * updates help text and viewer actions. Closing goes through tryShutdown, which shuts services
 * down on background threads with a timed force-quit prompt and ends in doExit.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.frame.ApplicationFrame;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.DocumentFilter;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceStatusListener;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.MainFrameBridge;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.common.talkback.geneious.TalkbackStartup;
import com.nordedex.geneious.common.talkback.shared.ThreadDump;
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
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.versioncheck.UpgradeCheckThread;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.MemoryUsageBar;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.ErrorDisplay;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FontUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangDetector;
import com.nordedex.utilities.MemoryUtilities;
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
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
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

import javax.swing.ImageIcon;
import javax.swing.Icon;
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
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

public class ISeekFrame extends DocumentFrame implements ApplicationFrame {
    /**
     * Usage-tracking logger; servicesSelectionChanged writes the class name of each newly selected
     * service to it.
     */
    private static final Logger usageTrackingLogger = UsageTrackingConstants.getUsageLogger();

    /**
     * Name of the background thread that tryShutdown starts to save state and shut services down.
     */
    public static final String SHUTDOWN_THREAD_NAME = "shutdown geneious";
    /**
     * Name of the thread doExit starts to hide the delay dialog, run any pending backup and then
     * exit or hand over to the caller.
     */
    public static final String EXIT_THREAD_NAME = "Do exit";
    /**
     * Created in the constructor and used throughout for the toolbar, menu bar, actions and
     * service selection notifications, so it must exist before initializeComponents runs.
     */
    MenuManager menuHelper;

    /**
     * Created in initializeComponents; it provides the action panel shown on Mac and is told about
     * every newly selected service.
     */
    private ActionPanelController actionPanelManager;
    /**
     * Preference node for this class's package. It holds the window geometry keys and is also
     * handed to the service tree split pane to store its own state.
     */
    public static Preferences getPrefs() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class);
    }


    /**
     * Null until initializeComponents builds it; setSelectedServices polls for it every 200 ms
     * before selecting anything.
     */
    ServiceTreePanel serviceTree = null;
    /**
     * Separates the tree side from the service and help side; collapsing it is how the document
     * viewer gets expanded.
     */
    private CollapsableSplitPane serviceTreeSplit;
    /**
     * Search box whose text filterListener turns into an all-fields contains query for the current
     * filter target; its tooltip shows the focus shortcut.
     */
    SearchPanel filterBox;
    /**
     * Top strip holding the menu toolbar in the centre and the filter toolbar on the east side.
     */
    private JPanel toolBarPanel = new JPanel();

    /**
     * The selected panel when it implements DocumentFilter, otherwise null; set in
     * servicesSelectionChanged and read through getFilterTarget.
     */
    private DocumentFilter currentFilterTarget = null;

    /**
     * Set only in servicesSelectionChanged; after that method runs it is never null, because it
     * falls back to defaultServicePanel.
     */
    private ServicePanel selectedServicePanel = null;
    /**
     * Service taken from the tree, or from overrideSelectedService, on the last selection change.
     */
    private ServiceHandle selectedService = null;

    /**
     * Created in initializeComponents; many helper methods call it directly, so they depend on
     * that method having run.
     */
    HelpPanel helpPanel;
    /**
     * Service that currently carries selectedServiceListener, kept so the listener can be detached
     * on the next selection change.
     */
    private ServiceHandle previouslySelectedService;
    /**
     * Holds the shown service panel; servicesSelectionChanged empties it and adds the selected
     * panel each time.
     */
    private JPanel servicePanelWrapper;
    /**
     * When set, it replaces the tree selection both in servicesSelectionChanged and in
     * getSelectedService. setSelectedServices sets it to the first requested service.
     */
    ServiceHandle overrideSelectedService;
    /**
     * Bridge through which services, menus and preferences reach this frame's selection, help
     * panel and viewer controls.
     */
    final MainFrameHelper mainFrameHelper;

    /**
     * Minimum width in pixels given to every panel placed in servicePanelWrapper, so the help
     * split cannot squeeze it below 100.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;
    /**
     * Expand, split left/right and split top/bottom actions are created in initializeComponents
     * and enabled or disabled together by setViewerActionsEnabled.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * When set, the next call to setHelpText on the main frame helper is ignored.
     */
    boolean ignoreNextSetHelpText = false;

    /**
     * Constructs a ISeekFrame.
     *
     * @param title the document name displayed on the frame's title bar.
     */
    public ISeekFrame(String title) {

        //if this is a Mac, initialize stuff
        if(SystemUtilities.isMac()) {
            // On Mac, full-screen support is enabled before anything else is set up.
            MacOsUtilities.enableFullScreenSupport(this);
        }

        // The frame needs a display, so it refuses to start in headless mode before registering
        // itself globally. The rest of the constructor wires global hooks and leaves the layout to
        // initializeComponents.
        if(Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");
        }

        // Each method delegates to this frame's fields. Those that touch serviceTree, helpPanel,
        // filterBox or the viewer actions only work once initializeComponents has created them.
        mainFrameHelper = new MainFrameHelper() {
            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            public ServiceHandle getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            // Casts the panel's tree to ServiceTree to ask it for the selected writable database
            // services.
            public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean onlyIncludeRootSelectedFolders) {
                return ((ServiceTree)serviceTree.getTree()).getSelectedWritableDatabaseServices(onlyIncludeRootSelectedFolders);
            }

            public void setSelectedServices(final List<ServiceHandle> services, final Runnable runAfterServiceSelected, final boolean runRunnableIfCouldntSelectService) {
                ISeekFrame.this.setSelectedServices(services, runAfterServiceSelected, runRunnableIfCouldntSelectService);
            }

            public void helpPanelViewerSelected(String viewerName, Icon viewerIcon, JComponent viewerComponent, AnnotatedPluginDocument[] documents, DocumentViewer viewer) {
                helpPanel.helpPanelViewerSelected(viewerName, viewerIcon, viewerComponent, documents, viewer);
            }

            // On each document table selection change, this schedules a document check and enables
            // the viewer actions only when a database panel has at least one selected document. It
            // then starts a DocumentSelectionThread for the new selection.
            public void documentTableSelectionChanged() {
                DocumentWindows.scheduleDocumentCheck();
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel){
                    DatabaseServicePanel dbServicePanel = (DatabaseServicePanel)servicePanel;
                    setViewerActionsEnabled(dbServicePanel.getSelectedDocuments().size() > 0);
                }
                new DocumentSelectionThread(this).start();
            }

            public void documentTabelModelChanged() {
                // A change to the table model only refreshes the enabled state of the standard
                // menu actions.
                menuHelper.getStandardActions().updateMenuState();
            }

            public boolean isTutorialShowing() {
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            // Hiding happens only when the tutorial is the thing being shown, so an ordinary help
            // page stays visible.
            public void setTutorialVisible(boolean visible) {
                if(visible) {
                    helpPanel.showTutorial();
                }
                else {
                    if(isTutorialShowing()) {
                        helpPanel.setVisible(false);
                    }
                }
            }

            public void setViewerExpanded(final boolean expanded) {
                // Passes false for alreadyToggledMenuItem, so the call does nothing when the
                // toggle already matches the request.
                ISeekFrame.this.setViewerExpanded(expanded, false);
            }

            public void setHelpText(String heading, String helpText) {
                // Must run on the Swing thread. When ignoreNextSetHelpText is set, this call is
                // dropped and the flag reset, so only that one update is lost.
                Utils.checkSwingThread();
                if(ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(heading, helpText);
            }

            public void showHelp() {
                helpPanel.showHelp();
            }

            public void resetHelpTextToDefault() {
                // Reset means showing the selected service's help, or the welcome title when no
                // service is selected.
                setHelpTextToServiceHelp();
            }

            public void focusDocumentFilter(final char firstCharacter) {
                // Focus moves first, and the text is set on a later event, after the filter box
                // owns focus. The typed key that triggered this then becomes the filter's first
                // character, for example typing "a" yields the filter text "a".
                filterBox.requestFocusInWindow();
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        filterBox.setSearchText(""+firstCharacter);
                    }
                });
            }
        };

        // Registers the helper and this frame as global hosts; services and utilities reach the
        // main window through these registrations from here on.
        ServiceRegistry.setHost(mainFrameHelper);
        ServiceUtilitiesImplementation.setImplementation(this);
        // Lets other code select a service by id, rebuild table columns, run a basic search or
        // read the table's documents.
        MainFrameBridge.setInstance(new MainFrameBridge() {
            protected void selectService(String serviceUniqueId) {
                // An unknown id is ignored without error.
                ServiceHandle geneiousService = ServiceRegistry.getServiceById(serviceUniqueId);
                if (geneiousService == null) {
                    return;
                }
                mainFrameHelper.setSelectedService(geneiousService, null, false);
                // Off the event thread, this polls every 100 ms until the selected service has the
                // requested id and, for a database panel, the panel's own service does too. There
                // is no timeout, so the caller waits as long as the selection takes.
                if (!EventQueue.isDispatchThread()) {
                    // block until the requested service is selected and its panel is showing
                    ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
                    ServiceHandle selectedService = mainFrameHelper.getSelectedService();
                    while(panel == null || selectedService == null || !selectedService.getService().getUniqueID().equals(serviceUniqueId)
                            || (panel instanceof DatabaseServicePanel && !((DatabaseServicePanel)panel).getService().getUniqueID().equals(serviceUniqueId))){
                        ThreadUtilities.sleep(100);
                        panel = mainFrameHelper.getSelectedServicePanel();
                        selectedService = mainFrameHelper.getSelectedService();
                    }
                }
            }

            protected void recreateDocumentTableColumns() {
                // Rebuilds the column model only when a database panel with a table is selected;
                // in every other case it does nothing.
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    DocumentTablePanel table = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel();
                    if(table != null) {
                        DocumentTable toFix = table.getDocumentTable();
                        if(toFix != null) {
                            toFix.recreateColumnModel();
                        }
                    }
                }
            }

            protected void runBasicSearch(String query, String xmlColumnsToDisplay) {
                // The search runs on its own thread so the calling thread is not held up.
                BasicSearchTask t = new BasicSearchTask(this, query, xmlColumnsToDisplay);
                new Thread(t, "Run basic search").start();
            }

            protected AnnotatedPluginDocument[] getDocumentsInTable() {
                // Returns the table's documents only for a database panel, otherwise an empty
                // array.
                ServicePanel current = getSelectedServicePanel();
                if(current instanceof DatabaseServicePanel) {
                    return DocumentList.instance.toArray(((DatabaseServicePanel) current).getDocumentTablePanel().getDocumentsCopy());
                }
                return new AnnotatedPluginDocument[0];
            }
        });

        // ViewPreferences and MenuManager both need the helper, which is why it is created first.
        ViewPreferences.setMainFrameHelper(mainFrameHelper);
        // The help controller forwards show, hide and tutorial requests to helpPanel, so these
        // only work after initializeComponents.
        menuHelper = new MenuManager(mainFrameHelper, new StandardActions.HelpController() {
            public void showHelp () {
                helpPanel.showHelp();
            }

            public void hideHelp() {
                helpPanel.setVisible(false);
            }

            public void showTutorial() {
                helpPanel.showTutorial();
            }
        });

        DocumentUtilitiesImplementation.setMenuHelper(menuHelper);

        // Back/forward selection history; its actions are added to the menus in
        // initializeComponents.
        backwardsAndForwards = new SelectionHistory(menuHelper, mainFrameHelper);
        // Constructed for its effect alone; the instance is not kept.
        new MemoryUtilities(1000, false, this);
        GuiUtilities.setMainFrame(this);
        // Routes errors raised through ErrorDisplay to an error message dialog.
        ErrorDisplay.setHandler(new ErrorDisplay.Handler() {
            public void showError(String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });

        GuiUtils.registerMainFrame(this);
        setTitle(title);

        // Clears the documents that operations see, since no service has been chosen yet.
        OperationRegistry.setSelectedDocumentsAsync(null, null);
        // The window does not close by itself; the listener below routes the close to
        // requestClose, which can still cancel it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                requestClose();
            }
        });

        // Registers this frame as the main frame for document windows, which tryShutdown later
        // asks to close.
        DocumentWindows.setMainFrame(this);



    }

    final void setViewerActionsEnabled(boolean selected) {
        // All three viewer actions are switched together; they are created in
        // initializeComponents, so this must not be called before that.
        expandViewerAction.setEnabled(selected);
        splitLeftRight.setEnabled(selected);
        splitTopBottom.setEnabled(selected);
    }

    public void createServices() {
        // Starts the services that feed the service tree.
        ServicesManager.startServices();
    }
    public static boolean isTesting = false;

    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        // The title follows the license type and is refreshed on every license type change.
        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        License.addLicenseTypeChangeListener(() -> setTitle(GeneiousLicenseImplementation.getFrameTitle()));

        // Hang checking ends here, now that the window is up.
        ISeekMain.stopHangChecking();

        ErrorUtilities.showStartupErrors();
        // The flag is set before the startup tasks, document upgrade and broadcasts run, so code
        // that checks it during those steps already sees true.
        isFinishedInitializing.set(true);
        com.nordedex.core.startup.StartupTasks.run();
        ISeekServices.upgradeDocumentsIfNeeded(ISeekServices.getLocalDatabaseService());
        // Logged only when both panels exist, which is the case once initializeComponents has run.
        if(servicePanelWrapper != null && helpPanel != null)
        {
            ActivityLog.info("Main Frame initialization complete. isVisible="+isVisible()+" isShowing="+isShowing()+" servicePanel.isShowing="+servicePanelWrapper.isShowing()+" helpPanel.isShowing="+helpPanel.isShowing()+" Valid="+isValid() + " helpPanel pos="+helpPanel.getLocation());
        }
        Broadcasts.showBroadcasts();
    }

    /**
     * Static and shared by every caller of IsFinishedInitializing and
     * isWelcomeDialogOrFinishedInitializing.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);
    public static boolean IsFinishedInitializing() {
        return isFinishedInitializing.get();
    }

    public static void showWelcomeDialog(final Component parent) {
        // Delegates to the startup checks, shown over the given parent.
        StartupDialogs.runStartupChecks(parent);
    }

    public static boolean isWelcomeDialogOrFinishedInitializing() {
        // True while the startup dialog is pending or once main initialisation has finished.
        return StartupDialogs.isStartupPending() || isFinishedInitializing.get();
    }

    /**
     * True while the thread started by startupAfterShutdown is restarting plugins.
     */
    private static final AtomicBoolean isStartingPluginsAfterShutdown = new AtomicBoolean(false);

    public static boolean isStartingPluginsAfterShutdown() {
        return isStartingPluginsAfterShutdown.get();
    }

    public void startupAfterShutdown() {
        // The flag is set on the calling thread before the worker starts, so it reads true at
        // once. The worker restarts preference flushing, plugins and operations in that order, and
        // only then clears the flag.
        isStartingPluginsAfterShutdown.set(true);
        Thread thread = new Thread("Start plugins after shutdown") {
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                PluginManager.startPlugins();
                OperationRegistry.resumeOperations();
                isStartingPluginsAfterShutdown.set(false);
            }
        };
        thread.start();
    }

    //starts shutdown process as opposed to close()
    public boolean requestClose() {
        // Always returns false to the caller; if tryShutdown goes ahead, the window is disposed
        // later by doExit.
        tryShutdown(true, true, null, null);
        return false;
    }

    /**
     * Returns false as soon as a check declines: the exit prompt is cancelled, operations or open
     * documents refuse, the help panel cannot clear, or the service registry is not ready.
     * Otherwise it returns true at once. A shutdown thread then does the work, a watchdog thread
     * offers a force quit, and a third thread shows the delay dialog after one second.
     */
    public boolean tryShutdown(final boolean reallyExit, final boolean showDelayDialog, final Runnable runWhenComplete, final AtomicReference<String> couldNotReleaseLock) {
        // If services are still initialising, this first waits behind a delay dialog, polling
        // every 100 ms, so shutdown never overlaps startup.
        if(ISeekMain.isInitializingServices()) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            DelayDialog.executeTask(focusOwner instanceof JComponent ? (JComponent)focusOwner : null, "Changing data location...",  new Runnable(){

                public void run() {
                    while(ISeekMain.isInitializingServices()) {
                        ((ActivityLog) null).debug("Waiting for initializingStuffWhileWelcomeDialogDisplayed to complete before changing data location...");
                        ThreadUtilities.sleep(100);
                    }
                }
            });
        }

        // The confirmations below show dialogs and must run on the Swing thread.
        Utils.checkSwingThread();
        // Set by the shutdown thread just before doExit; the watchdog and the delayed dialog check
        // it so they stop once shutdown is done.
        final AtomicBoolean finished = new AtomicBoolean(false);

        final long startMillis = SystemUtilities.milliTime();
        // Only a real exit asks the user to confirm; a call with reallyExit false goes straight to
        // the other checks.
        if (reallyExit && !confirmClose()) {
            return false;
        }
        if (!OperationRegistry.confirmShutdown()) {
            return false;
        }
        // Each open document window must agree to close, or shutdown is abandoned with nothing yet
        // stopped.
        if(!DocumentWindows.closeAllDocuments()) {
            return false;
        }
        if(helpPanel != null && !helpPanel.clear()) {
            return false;
        }
        if(!ServiceRegistry.isReady()) {
            return false;
        }
        // For a real exit, the message also asks the user not to terminate the program.
        final String shutingDownMessage = "Shutting down " + AppBuild.getApplicationName() + " services, this may take a while." + (reallyExit ? ("\nPlease do not terminate " + AppBuild.getApplicationName() + ".") : "");
        final DelayDialog closeDialog = new DelayDialog(this, shutingDownMessage);
        // Only a real exit checks whether a backup is due; the returned file, if any, is passed to
        // doExit to run the backup.
        final File backupFile = reallyExit ? BackupAction.checkLastBackupDate() : null;
        Thread thread = new Thread(SHUTDOWN_THREAD_NAME) {
            public void run() {
                if(reallyExit) {
                    // The license shuts down only on a real exit.
                    GeneiousLicenseImplementation.shutdown();
                }
                // Writes the data directory timestamp and saves window preferences before services
                // are shut down.
                DataDirectoryLock.writeVerifyTimestamp(DataLocation.getDataDirectory());
                savePreferences();
                try {
                    ((ActivityLog) null).debug("Attempting shutdown from ISeek initiated Thread");
                    // The first argument is true when not really exiting or when a backup will
                    // run. The second is true when the caller supplied a holder, which receives
                    // the IOException's message.
                    ISeekMain.shutdown2(!reallyExit || backupFile != null, couldNotReleaseLock != null);
                } catch (IOException e) {
                    couldNotReleaseLock.set(e.getMessage());
                }
                // Durations over 50 ms are logged as a warning with the measured time.
                long milis = SystemUtilities.milliTime()-startMillis;
                if (milis > 50) {
                    ((ActivityLog) null).warn("Took " + milis + " ms to shutdown");
                }
                // finished is set before doExit so the watchdog and the delayed dialog stop
                // acting.
                finished.set(true);
                doExit(closeDialog, backupFile, runWhenComplete);
            }
        };
        thread.start();

        // Loops until shutdown finishes. Each period lasts 10 s for a real exit or 20 s otherwise;
        // at the end of a period it returns if finished is set, else it writes a thread dump to
        // hang.log and asks whether to keep waiting or force quit.
        Thread hangDialog = new Thread("ask user if they wish to force quit every 10 seconds"){

            @Override
            public void run() {
                //noinspection InfiniteLoopStatement
                while(true) {
                    long timeLastSet =SystemUtilities.milliTime();
                    final int timeout = reallyExit ? 10000 : 20000;
                    // Sleeps in 500 ms steps until the period has elapsed, for example 20 steps
                    // for the 10 s timeout.
                    while(SystemUtilities.milliTime()-timeLastSet < timeout) {
                        ThreadUtilities.sleep(500);
                    }

                    //show a dialog asking the user if they wish to quit
                    if(finished.get()) {
                        //we need to check one last time, to make sure that services didn't quit since we last slept
                        return;
                    }
                    // The warning dialog runs on the Swing thread, and the watchdog waits for the
                    // answer before starting the next period.
                    ThreadUtilities.invokeNowOrWait(new Runnable(){
                        public void run() {
                            String message;
                             if(reallyExit) {
                                // The timeout is shown in whole seconds, for example 10000 ms
                                // reads as 10 seconds.
                                message = AppBuild.getApplicationName()+" has taken more than " + timeout / 1000 + " seconds to shutdown.";
                            }
                            else {
                               message = "Uh oh, "+AppBuild.getApplicationName()+" is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }

                            message += "\n\nYou can either wait for longer (recommended) or force "+AppBuild.getApplicationName()+" to shutdown (not recommended).";
                            // The thread dump goes to hang.log in the data location; if writing
                            // fails, the message just leaves out the file reference.
                            File file = DataLocation.getFile("hang.log");
                            ThreadDump threadDump = TalkbackStartup.instance.getThreadDumper().dumpThreads(null);
                            try {
                                FileUtilities.writeTextToFile(file, threadDump.text);
                                message += "\n\nIf this continues to happen, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the file "+file;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            String forceQuitOption = "Shutdown " + (reallyExit ? "Now" : AppBuild.getApplicationName());
                            Object o = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait (recommended)", forceQuitOption}, "Cannot Shutdown Services", closeDialog, Dialogs.DialogIcon.WARNING), message);
                            // finished is checked again after the dialog closes, since shutdown
                            // may have completed meanwhile. A force quit releases the data
                            // directory lock and exits with status 10.
                            if(!finished.get() && forceQuitOption.equals(o)) {
                                DataDirectoryLock.releaseDataDirectory();
                                System.exit(10);
                            }
                        }
                    });
                    // Shows the delay dialog again after the warning, unless shutdown has finished
                    // or no delay dialog was requested.
                    ThreadUtilities.invokeNowOrLater(new Runnable(){
                        public void run() {
                            if(!finished.get() && showDelayDialog) {
                                closeDialog.setVisible(true);
                            }
                        }
                    });
                }
            }
        };
        hangDialog.start();

        // Waits one second before showing the delay dialog, so a shutdown that ends quickly never
        // shows it.
        Thread closeDialogWaitThread = new Thread("Wait until time to show shutdown dialog") {
            public void run() {
                ThreadUtilities.sleep(1000);
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if(!finished.get() && showDelayDialog) {
                            closeDialog.setVisible(true);
                        }
                    }
                });
            }
        };
        closeDialogWaitThread.start();

        return true;
    }

    private void doExit(final DelayDialog closeDialog, final File backupFile, final Runnable runWhenComplete) {
        // Hides the delay dialog and runs a full backup when a backup file was given; a failure
        // there is reported but does not stop what follows. The finally block then either hands
        // over to runWhenComplete or exits the process.
        Thread thread = new Thread(EXIT_THREAD_NAME) {
            public void run() {
                try {
                    try {
                        if (!Geneious.isHeadless()) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    closeDialog.setVisible(false);
                                }
                            });
                            if (backupFile != null) {
                                BackupAction.doFullBackup(true, backupFile);
                            }
                        }
                    } catch (Throwable e) {
                        ErrorUtilities.handleError("An error occurred while checking backup status", e, null, null, Dialogs.DialogIcon.INFORMATION, true);
                    }
                }
                finally {
                    if(runWhenComplete != null) {
                        runWhenComplete.run();
                    }
                    else {
                        // On Windows, the toolkit shutdown hook is removed before exiting, if
                        // ShutdownHookFinder finds it.
                        if(SystemUtilities.isWindows()) {
                            // remove the toolkit shutdown hook on Windows
                            Thread hookThread = ShutdownHookFinder.findWToolkitHook();
                            if(hookThread != null) {
                                Runtime.getRuntime().removeShutdownHook(hookThread);
                            }
                        }
                        ActivityLog.info("Almost ready to call System.exit");
                        // Disposing and exiting are first attempted on the Swing thread; if the
                        // process is still alive 10 seconds later, this worker exits directly.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ActivityLog.info("Dispose now ...");
                                ISeekFrame.this.dispose();
                                ActivityLog.info("Shutting down from swing thread...");
                                System.exit(0);
                            }
                        });
                        ThreadUtilities.sleep(10000);
                        ActivityLog.info("Shutting down outside of swing thread...");
                        System.exit(0);
                    }
                }
            }

        };
        thread.start();
    }

    private void loadPreferences() {
        // Restores size (default 1100 by 720), extended state and location, then saves again after
        // every resize, move or state change, so the stored geometry tracks the window.
        Preferences prefs = getPrefs();
        int width = prefs.getInt(KEY_WIDTH, 1100);
        int height = prefs.getInt(KEY_HEIGHT, 720);
        Dimension size = new Dimension(width, height);
        setSize(size);

        // The default state is maximised, except on Mac. A saved iconified state, or any saved
        // state on Mac, becomes normal so the window never reopens minimised.
        int extendedState = prefs.getInt(KEY_EXTENDED_STATE,SystemUtilities.isMac() ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        if(extendedState == Frame.ICONIFIED || SystemUtilities.isMac()) extendedState = Frame.NORMAL;
        // On Linux the restored state is applied on a later event instead of immediately.
        if(SystemUtilities.isLinux()) {
            final int finalExtendedState = extendedState;
            SwingUtilities.invokeLater(new Runnable(){

                @Override
                public void run() {
                    setExtendedState(finalExtendedState);
                }
            });

        }
        else {
            setExtendedState(extendedState);
        }

        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle frameBounds = getBounds();
        // With no saved position the frame is centred; for example a 1100 pixel wide frame on a
        // 1920 pixel screen gets x = (1920 - 1100) / 2 = 410.
        int x = prefs.getInt(KEY_X, (screenSize.width-frameBounds.width)/2);
        int y = prefs.getInt(KEY_Y, (screenSize.height-frameBounds.height)/2);
        setLocation(x, y);

        // Pulls the frame back onto a screen if the saved position places it off every display.
        GuiUtilities.ensureWindowIsOnScreen(this);
        addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e) {
                savePreferencesSoon();
            }

            public void componentMoved(ComponentEvent e) {
                savePreferencesSoon();
            }
        });

        addWindowStateListener(new WindowStateListener() {

            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });

    }

    private void savePreferencesSoon() {
        // Defers saving to a later Swing event, so the bounds and state are read after the change
        // that triggered the save.
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
               savePreferences();
            }
        });
    }

    public void savePreferences() {
        // Nothing is saved while the frame is hidden, which also avoids storing geometry before
        // loadPreferences has placed it.
        if(!isVisible()) {
			return;			// nothing to save until the frame is shown
		}
        int extendedState = getExtendedState();
        // An iconified frame's bounds are not stored, so minimising never overwrites the last real
        // geometry.
        if(extendedState == Frame.ICONIFIED)
			return;
        // On Mac the geometry always goes to the normal keys, while the true state is still stored
        // below.
        if(SystemUtilities.isMac()) extendedState = Frame.NORMAL;
        Preferences prefs = getPrefs();
        // Width and x go to the normal keys unless the frame is stretched horizontally; height and
        // y follow the same rule vertically. For example MAXIMIZED_VERT stores a normal width but
        // a maximised height, so maximising never overwrites the normal size.
        if(extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_VERT) {
            prefs.putInt(KEY_WIDTH, getWidth());
            prefs.putInt(KEY_X, (int)getLocation().getX());
        }
        else {
            prefs.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            prefs.putInt(KEY_MAXIMIZED_X, (int)getLocation().getX());
        }
        if(extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_HORIZ) {
            prefs.putInt(KEY_HEIGHT, getHeight());
            prefs.putInt(KEY_Y, (int)getLocation().getY());
        }
        else {
            prefs.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            prefs.putInt(KEY_MAXIMIZED_Y, (int)getLocation().getY());
        }
        // Stores the frame's real state rather than the adjusted local value; loadPreferences
        // turns it back to normal on Mac and when iconified.
        prefs.putInt(KEY_EXTENDED_STATE, getExtendedState());
        if(helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    public void initializeComponents() {

        // Must run after the constructor and before the frame is shown or
        // performInitialisationAfterMainFrameHasBeenInitialised runs. serviceTree, helpPanel,
        // filterBox and the viewer actions are all created in this method.
        menuHelper.mainFrameInit();
        loadPreferences();
        ViewPreferences.applyToolBarPreferences(menuHelper.getToolBar());

        //setup toolbar
        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, GuiUtils.BORDER_COLOR));


        // mainPanel holds the service tree and status panel; the wrapper adds the license strip
        // and memory bars below it.
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel mainPanelWrapper = new JPanel(new BorderLayout(0, 0));
        mainPanelWrapper.add(mainPanel, BorderLayout.CENTER);

        // evolve and memory usage bar panel
        actionPanelManager = new ActionPanelController(menuHelper);
        JPanel southOfMainPanelPanel = new GPanel(new BorderLayout(0, 0));
        // The license strip sits at the very bottom of the south area, under the memory bars added
        // later.
        JPanel evolvePanel = generateEvolvePanel();
        southOfMainPanelPanel.add(evolvePanel, BorderLayout.SOUTH);
        mainPanelWrapper.add(southOfMainPanelPanel, BorderLayout.SOUTH);
        // On Mac the action panel sits above the south area's other contents, and the license
        // strip gets a top and right border.
        if (SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.gray));
            JPanel actionPanelPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            actionPanelPanel.add(actionPanelManager.getActionPanel(), BorderLayout.CENTER);
            southOfMainPanelPanel.add(actionPanelPanel, BorderLayout.NORTH);
        }

        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());
        helpPanel = new HelpPanel(menuHelper);
        // A resize weight of 1 gives all extra width to the service panel, so the help panel keeps
        // its width as the window grows.
        JSplitPane serviceAndHelpSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        serviceAndHelpSplitPane.setResizeWeight(1);
        serviceAndHelpSplitPane.setBorder(null);
        serviceAndHelpSplitPane.setLeftComponent(servicePanelWrapper);
        serviceAndHelpSplitPane.setRightComponent(helpPanel);

        // load the help panel preferences once the window opens, then stop listening
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                helpPanel.loadPreferences();
                final WindowAdapter openedListener = this;
                Utils.runLater(new Runnable() {
                    public void run() {
                        removeWindowListener(openedListener);
                    }
                });
            }
        });


        // The left side is the tree and status side, the right side is the service and help split;
        // the split keeps its state in the frame's preference node.
        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainPanelWrapper, serviceAndHelpSplitPane, 252);
        serviceTreeSplit.setBorder(null);
        serviceTreeSplit.setPreferences(getPrefs());



        // The back/forward actions are added only now, after the menu manager has been
        // initialised.
        backwardsAndForwards.addActions();

        JPopupMenu popupMenu = new GPopupMenu();
        popupMenu.add("Any Field");

        // The shortcut is the menu key plus Alt plus F. Its text appears in the filter tooltip,
        // and the action only moves focus to the filter box.
        GeneiousActionOptions options = new GeneiousActionOptions("Focus Filter").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
        filterBox = new SearchPanel("Filter", null, true);
        String keyCombo = GuiUtilities.getStringForKeyStroke(options.getShortcut());
        filterBox.setToolTipText("Filter documents by... (" + keyCombo + ")");
        filterBox.addSearchPanelListener(filterListener);
        menuHelper.addAction(new GeneiousAction(options) {

            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        });



        // A GridBag row holds a focusable spacer, the optional branding button, the filter box and
        // the search button; the bar is opaque only on Linux.
        JToolBar filterPanel = new JToolBar();
        filterPanel.setFloatable(false);
        filterPanel.setLayout(new GridBagLayout());
        filterPanel.setOpaque(SystemUtilities.isLinux());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 0);
        JPanel panel = new JPanel();
        panel.setFocusable(true);
        filterPanel.add(panel, c);

        c.insets = new Insets(1, 0, 1, 8);
        // A branding button is added only when branding properties name an image.
        addBrandingImage(filterPanel, c);

        filterPanel.add(filterBox, c);
        filterPanel.add(menuHelper.getStandardActions().getSearchAction().asToolbarButton());

        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(filterPanel, BorderLayout.EAST);

        JPanel headerPanel = new JPanel(new BorderLayout(0, 0));
        headerPanel.add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(headerPanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        // The tree is built after the content pane is laid out; the helper and listener code that
        // reads serviceTree needs this step done.
        serviceTree = new ServiceTreePanel(ServicesManager.getRootService(), menuHelper, true);

        // Every tree selection change, from the user or from setSelectedServices, runs the panel
        // swap.
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent evt) {
                servicesSelectionChanged();
            }
        });

        // Both checks veto a tree selection change when the current panel's canClose returns
        // false, so the old service stays selected.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionToChangeListener() {
            public boolean allowSetSelection(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }

            public boolean allowAddSelection(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }
        });

        mainPanel.add(serviceTree, BorderLayout.CENTER);

        mainPanel.add(com.nordedex.utilities.StatusPanel.create(), BorderLayout.SOUTH);
        
        // The shortcut is Shift plus the menu key plus O on Mac, or plus Enter elsewhere. Toggling
        // passes true for alreadyToggledMenuItem, since the action has already changed its
        // selected state.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, Event.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)){

            public void actionToggled(ActionEvent e, boolean isSelected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Opening a search from any database panel drops back to the normal view.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener(){

            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });
        // If the split collapses while the tree has focus, focus moves to the database panel's
        // document table, or else to the filter box, since the tree is no longer visible.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if(serviceTree.getTree().hasFocus()) {
                    if(getSelectedServicePanel() instanceof DatabaseServicePanel) {
                        ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                    }
                    else {
                        filterBox.requestFocusInWindow();
                    }
                }
            }
        });

        menuHelper.addAction(expandViewerAction);
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.5));

        // Left/right calls splitViewer with false, and top/bottom below calls it with true.
        splitLeftRight = new GeneiousAction(MenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {

            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(MenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {

            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);

        // The memory bars take the centre of the south area, between the Mac action panel and the
        // license strip.
        southOfMainPanelPanel.add(createMemoryUsagePanel(), BorderLayout.CENTER);

        // The menu bar is attached only after every action above has been added to the menu
        // manager.
        menuHelper.assignMainFrameMenuBar(ISeekFrame.this);
        validate();
        servicesSelectionChanged();//do this to make sure that the enabled state of the filter toolbar is correctly set
        // Focusing the tree shows the selected service's help again.
        serviceTree.getTree().addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent focusEvent) {
                setHelpTextToServiceHelp();
            }
        });

        // Outside tests, upgrades are checked once now and then every 24*60*60*1000 ms, which is
        // 86,400,000 ms or one day.
        if(!TestGeneious.isRunningTest()) {
            new UpgradeCheckThread().start();
            new NamedTimer("UpgradeCheckTimer", 24*60*60*1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new UpgradeCheckThread().start();
                }
            }).start();
        }
        // Starts activity tracking for the hang detector, beginning with this frame.
        monitorGeneiousActivationStateAndReportToHangWatcher(null);

        addWindowFocusListener(new WindowFocusListener(){

            public void windowGainedFocus(WindowEvent e) {

            }

            public void windowLostFocus(WindowEvent e) {
                // toggling the tool tip manager hides any tool tip still showing
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
        
    }

    /**
     * This method checks whether or not Geneious is active and reports the status to the hang detector
     *
     * @param event the {@link java.awt.event.WindowEvent} indicating which window is losing focus
     */
    private void monitorGeneiousActivationStateAndReportToHangWatcher(final WindowEvent event) {
        // With a null event, this attaches the activation listener to this frame. On a
        // deactivation with no opposite window, focus has left the application, so it reports
        // inactive. Otherwise it attaches the same kind of listener to the newly focused window,
        // unless one of that anonymous class is already there, so each window gets at most one;
        // activating any watched window reports active again.
        final WindowAdapter listener = new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                HangDetector.setApplicationActive(true);
            }

            public void windowDeactivated(WindowEvent e) {
                monitorGeneiousActivationStateAndReportToHangWatcher(e);
            }
        };

        if (event != null) { //We have completed the deactivation of a window belonging to Geneious and now we need to figure out what Geneious window just got focus
            if (event.getOppositeWindow() == null) {
                HangDetector.setApplicationActive(false);
            } else {
                for (WindowListener l : event.getOppositeWindow().getWindowListeners()) {
                    if (l.getClass().equals(listener.getClass())) {
                        return; //We are already listening to window activations for this new active window
                    }
                }
                event.getOppositeWindow().addWindowListener(listener);
            }
        } else {
            addWindowListener(listener);
        }
    }

    private JPanel createMemoryUsagePanel() {
        // The tree's font is scaled to 1.1 on Windows and 0.9 elsewhere for both memory bars.
        Font font = FontUtilities.scaleFont(serviceTree.getFont(), SystemUtilities.isWindows() ? 1.1 : 0.9);
        final JComponent nativeMemory = MemoryUsageBar.createBar(font, false);
        final JComponent virtualMemory = MemoryUsageBar.createBar(font, true);
        // virtualMemory starts hidden on Java 8 or later, and otherwise shows unless the memory
        // limit is fixed.
        virtualMemory.setVisible(SystemUtilities.isJava8OrLater() ? false : !AppBuild.isMemoryLimitFixed());

        final JPanel memoryPanel = new JPanel(new BorderLayout());

        memoryPanel.add(nativeMemory, BorderLayout.NORTH);
        memoryPanel.add(virtualMemory, BorderLayout.SOUTH);

        // The whole panel follows the memory bar view preference now and on each later change.
        memoryPanel.setVisible(ViewPreferences.isMemoryBarShown());
        ViewPreferences.memoryBarListeners.add(new SimpleListener() {
            public void objectChanged() {
                memoryPanel.setVisible(ViewPreferences.isMemoryBarShown());
            }
        });

        java.awt.event.MouseAdapter mouseListener = new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                // Alt-click on either bar toggles virtualMemory, but on Java 8 or later it can
                // only hide it.
                if ((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0) {
                    virtualMemory.setVisible(!SystemUtilities.isJava8OrLater() && !virtualMemory.isVisible());
                }
            }
        };
        nativeMemory.addMouseListener(mouseListener);
        virtualMemory.addMouseListener(mouseListener);

        return memoryPanel;
    }

    private void addBrandingImage(JToolBar filterPanel, GridBagConstraints c) {
        // Does nothing unless branding properties exist and include branding.image.
        Map<String, String> brandingProperties = getBrandingProperties();
        if (brandingProperties == null) {
            return;
        }
        String imagePath = brandingProperties.get("branding.image");
        if (imagePath == null) {
            return;
        }
        Image image = Toolkit.getDefaultToolkit().createImage(imagePath);

        JButton brandingButton = new JButton(new ImageIcon(image));
        brandingButton.setBorderPainted(false);
        brandingButton.setContentAreaFilled(false);
        brandingButton.setFocusPainted(false);

        String brandingURL = brandingProperties.get("branding.url");
        // A branding.url that is not a valid URL leaves the button without a hand cursor or click
        // action; the image is still shown.
        if (brandingURL != null) {
            try {
                final URL url = new URL(brandingURL);
                brandingButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                brandingButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SystemUtilities.openUrl(url);
                    }
                });
            } catch (MalformedURLException e) {
                // no-op
            }
        }
        filterPanel.add(brandingButton, c);

    }

    Map<String, String> getBrandingProperties() {
        // Reads branding-properties.xml relative to the working directory. Each property element's
        // name and value attributes go into the map, and a repeated name keeps its last value.
        // Returns null when the file is missing or cannot be read or parsed.
        File file = new File("branding-properties.xml");
        if (!file.exists()) {
            return null;
        }
        try {
            Element root = new FastSaxBuilder().build(file).getRootElement();
            Map<String, String> properties = new HashMap<String, String>();
            for (Element propertyElement : (List<Element>) root.getChildren("property")) {
                properties.put(propertyElement.getAttributeValue("name"), propertyElement.getAttributeValue("value"));
            }
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JDOMException e) {
            e.printStackTrace();
            return null;
        }
    }

    private JPanel generateEvolvePanel() {
        // mouseOver is shared by the paint code and the mouse listener; it brightens the gradient
        // while the pointer is over the strip.
        final AtomicBoolean mouseOver = new AtomicBoolean(false);
        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)){
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                // Paints a vertical gradient from the top colour at y = 0 to the bottom colour at
                // the panel's height, over the whole area.
                Color topHalf = new Color(0xFF8800);
                Color bottomHalf = new Color(0xB12900);

                if(mouseOver.get()) {
                    topHalf = topHalf.brighter();
                    bottomHalf = bottomHalf.brighter();
                }
                ((Graphics2D)g).setPaint(new GradientPaint(0, 0, topHalf, 0, getHeight(), bottomHalf));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        evolvePanel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                mouseOver.set(true);
                evolvePanel.repaint();
            }

            public void mouseExited(MouseEvent e) {
                mouseOver.set(false);
                evolvePanel.repaint();
            }

            public void mouseReleased(MouseEvent e) {
                // A release outside the panel's bounds, after a press inside it, is ignored, so
                // dragging off cancels the click.
                if(e.getX() < 0 || e.getX() > evolvePanel.getWidth() || e.getY() < 0 || e.getY() > evolvePanel.getHeight()) {
                    return; //released button not over panel
                }
                // After the license dialog, visibility is checked again, since the license may
                // have changed.
                LicenseDialogs.showExpiredDialog("Features " + License.restrictedName(true), ISeekFrame.this, false);
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        // The preferred width barely matters here, because the south slot of a BorderLayout
        // stretches the strip to full width; only the 20 pixel height counts.
        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.gray));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        evolvePanel.add(new JLabel("<html><font color=\"white\">Features " + License.restrictedName(true) + "</font></html>"));
        checkEvolveButtonVisibility(evolvePanel);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }
    
    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        // The strip shows only when the license is not the pro version, and is rechecked on every
        // license type change.
        evolvePanel.setVisible(!License.isProVersion());
    }

    /**
     * Records that expanding the viewer hid the help panel, so leaving expanded mode can show it
     * again.
     */
    private boolean helpWasVisible=false;
    /**
     * collapse true expands the viewer by collapsing the document table and the tree split. Unless
     * the caller already toggled the menu item, a request matching the toggle's state does
     * nothing. For example, with help shown, expanding hides it and sets helpWasVisible; returning
     * shows help again and clears the flag. The selected panel is cast to DatabaseServicePanel.
     */
    final void setViewerExpanded(boolean collapse, boolean alreadyToggledMenuItem) {
        if(!alreadyToggledMenuItem &&  collapse == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(collapse);
        if(collapse && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().helpAction.setSelected(false);
            helpWasVisible = true;
        }
        else {
            if(!collapse && helpWasVisible) {
                helpPanel.setVisible(true);
                menuHelper.getStandardActions().helpAction.setSelected(true);
            }
            helpWasVisible = false;
        }
        DatabaseServicePanel servicePanel = (DatabaseServicePanel)getSelectedServicePanel();
        servicePanel.setDocumentTableCollapsed(collapse);
        // Table focus is read before the split changes. If the table did not hold it, focus goes
        // to the selected viewer's component, or to the filter box when there is none.
        boolean isTableFocused = GuiUtils.containsFocusOwner(servicePanel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(collapse);
        if(!isTableFocused) {
            DocumentViewerWrapper viewer = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(viewer != null && viewer.getComponent() != null) {
                viewer.getComponent().requestFocusInWindow();
            }
            else {
                filterBox.requestFocusInWindow();
            }
        }
    }

    /**
     * Splits the selected database panel's viewer area; the top/bottom action passes true and the
     * left/right action passes false.
     */
    private void splitViewer(boolean horizontally) {
        ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getViewersPanel().split(horizontally);
    }


    /**
     * Starting a search turns the text into an all-fields contains query, applies it to the
     * current filter target and repaints the panel; stopping clears the filter. Both do nothing
     * when no target is set.
     */
    private final SearchPanelListener filterListener = new SearchPanelListener() {

        public void searchStarted(String query) {
            ActivityLog.info("search started(" + query + ")");

            SearchQuery.SearchQueryFactory queryFactory = null;
            SearchQuery queryObj = queryFactory.createFieldQuery(SearchQuery.allFields, Condition.CONTAINS, new Object[]{query});
            DocumentFilter filter = getFilterTarget();
            if (filter !=null) {
                filter.filterBy(queryObj);
                getSelectedServicePanel().repaint();
            }
        }

        public void searchStopped() {
            DocumentFilter filter = getFilterTarget();
            if (filter !=null) {
                filter.clearFilter();
            }
        }
    };


    /**
     * Attached only to the selected service. Any real status change reruns
     * servicesSelectionChanged on the Swing thread, so the shown panel matches the new status.
     */
    ServiceStatusListener selectedServiceListener = new ServiceStatusListener.Adapter() {

        public void serviceStatusChanged(final ServiceHandle serviceWrapper, GeneiousService.ServiceStatus oldStatus, final GeneiousService.ServiceStatus newStatus) {
            if (newStatus != oldStatus) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        servicesSelectionChanged();
                    }
                });
            }
        }
    };
    /**
     * Built lazily on the first selection change and reused whenever the selected service has no
     * panel of its own or nothing is selected.
     */
    DefaultServicePanel defaultServicePanel;
    /**
     * Created in the constructor; its actions are added in initializeComponents and its state is
     * saved after each selection change.
     */
    private SelectionHistory backwardsAndForwards;
    /**
     * This must happen in the Swing thread
     *
     */
    final void servicesSelectionChanged() {
        // Swaps in the panel for the current tree selection or override. It moves the status
        // listener, rewires the filter box, refreshes help text and viewer actions, and schedules
        // a history save.
        Utils.checkSwingThread();

        // If the viewer is expanded, this restores the normal view and reruns the whole method on
        // a later event, so the panel is never swapped while expanded.
        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            Utils.runLater(new Runnable(){
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }
        // When the clipboard service is not shown in the tree, the default panel gets the service
        // registered as ServerDatabaseConnectionService; otherwise it gets null.
        if(defaultServicePanel == null) {
            GeneiousService clipboardService = null;
            if(!ClipboardAccess.getClipboardService().showInServiceTree()) {
                clipboardService = PluginUtilities.getGeneiousService("ServerDatabaseConnectionService");
            }
            defaultServicePanel = new DefaultServicePanel(clipboardService, mainFrameHelper);
        }

        selectedService = serviceTree.getSelectedService();
        if(TestGeneious.isRunningTest()) GeneralUtilities.println("selectedService=" + (selectedService != null ? selectedService.getDebugName() : "[null]"));
        List<GeneiousService> extraServices = serviceTree.getExtraSelectedServices();
        // An override from setSelectedServices beats the tree selection and drops any extra
        // selected services.
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            extraServices = Collections.emptyList();
        }
        // Documents for operations are cleared unless a writable database service is selected.
        if(selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            OperationRegistry.setSelectedDocumentsAsync(null, null);
        }

        ActivityLog.info("selected service =" + (selectedService != null ? selectedService.getName() : "null"));
        ActivityLog.info("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.getName() : "null"));

        // The filter text is cleared on every selection change.
        filterBox.clearSearchText();

        menuHelper.serviceUnselected();


        // The listener moves from the previous service to the new one further down, so only the
        // selected service can trigger a refresh.
        if (previouslySelectedService != null) {
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }
        String oldServiceClassName = selectedService == null ? "null" : selectedService.getService().getClass().getName();
        usageTrackingLogger.info("serviceSelectedClass="+oldServiceClassName);

        // Counts whether the panel object was replaced; only a replaced panel receives
        // servicePanelSelected below.
        int panelChanged = 0;
        List<AnnotatedPluginDocument> selection = new ArrayList<AnnotatedPluginDocument>();

        // With extra selected services, a new combined DatabaseServicePanel is always built. The
        // old panel's selected documents are carried over and reselected in it once it is shown.
        if (selectedService != null && !extraServices.isEmpty()) {
            DatabaseServicePanel newPanel = new DatabaseServicePanel((DatabaseService)selectedService.getService(), extraServices, menuHelper, mainFrameHelper, true, "");
            if(selectedServicePanel != null) {
                selection = ((DatabaseServicePanel)selectedServicePanel).getDocumentTablePanel().getSelectedDocumentsWithoutFollowingAliases();
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = newPanel;
            panelChanged++;
        }
        else if (selectedService != null) {
            // A single service shows its own new panel when it has one, otherwise the shared
            // default panel. For example, moving between two services without their own panels
            // keeps the default panel, so panelChanged stays 0 and nothing is unselected.
            ServicePanel newPanel = defaultServicePanel;
            selectedService.addServiceListener(selectedServiceListener);
            if(selectedService.hasOwnServicePanel()) {
                newPanel = selectedService.createServicePanel(menuHelper, mainFrameHelper);
            }
            if(newPanel != selectedServicePanel) {
                if(selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = newPanel;
                panelChanged++;
            }
            menuHelper.serviceSelected(selectedService);
        }
        else {
            // With nothing selected, the old panel is unselected, and the default panel is shown
            // in its place below.
            if(selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = null;
        }
        // The action panel is updated for every selection, including null.
        actionPanelManager.updatePopupActions(selectedService);

        previouslySelectedService = selectedService;

        // The carried-over documents are reselected before servicePanelSelected runs, and the list
        // is emptied afterwards.
        if(panelChanged > 0 && selectedServicePanel != null) {
            if (!extraServices.isEmpty()) {
                ((DatabaseServicePanel)selectedServicePanel).setSelectedDocumentsByURN(selection, false, false, false);
                selection.clear();
            }
            selectedServicePanel.servicePanelSelected();
        }


        if(selectedServicePanel != null) {
            // The filter box is enabled only for panels that implement DocumentFilter. Firing the
            // text change reapplies the current text to the new target.
            filterBox.setEnabled(selectedServicePanel instanceof DocumentFilter);
            if(selectedServicePanel instanceof DocumentFilter) {
                currentFilterTarget = (DocumentFilter)selectedServicePanel;
            }
            else {
                currentFilterTarget = null;
            }
            filterBox.fireSearchTextChanged();
        }
        else {
            filterBox.setEnabled(false);
        }
        // Falls back to the default panel so the wrapper always has something to show.
        if (selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }



            // Replaces the wrapper's content with the selected panel, holding it to at least
            // MIN_SERVICE_PANEL_WIDTH.
            servicePanelWrapper.removeAll();
            selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
            servicePanelWrapper.add(selectedServicePanel,BorderLayout.CENTER);
            servicePanelWrapper.validate();
            selectedServicePanel.repaint();


        // Help text comes from the selected service, or from a welcome title with empty text when
        // none is selected.
        setHelpTextToServiceHelp();
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            // When a database panel opens with documents already selected, the next setHelpText
            // through the helper is skipped. The viewer actions are enabled only in that case.
            boolean viewerMaximised = ((DatabaseServicePanel)selectedServicePanel).getSelectedDocuments().size() > 0;
            if(viewerMaximised) {
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(viewerMaximised);
        }
        else {
            setViewerActionsEnabled(false);
        }

        // Saves the back/forward history state and refreshes the standard menu actions after the
        // swap.
        SelectionHistory.scheduleStateSave();
        menuHelper.getStandardActions().updateMenuState();
    }

    final void setHelpTextToServiceHelp() {
        // Uses the service's name and help text, or the welcome title and empty text when none is
        // selected; nothing is shown before helpPanel exists.
        String helpText = "";
        String title="Welcome to " + AppBuild.getApplicationName();
        if(selectedService != null){
            helpText = selectedService.getHelpText();
            title = selectedService.getName();
        }
        if(helpPanel != null){
            helpPanel.setHelpText(title, helpText);
        }
    }

    public ServiceHandle getSelectedService() {
        // The override wins, so callers see a requested service as soon as setSelectedServices is
        // called.
        if(overrideSelectedService != null) return overrideSelectedService;
        return selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        // Never null after the first servicesSelectionChanged run, which falls back to the default
        // panel.
        return selectedServicePanel;
    }

    public DocumentFilter getFilterTarget() {
        return currentFilterTarget;
    }

    protected boolean readFromFile(File fileToRead) throws IOException {
        // File input and output through the document frame are not supported; both methods always
        // throw.
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    protected boolean writeToFile(File fileToWrite) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    public JComponent getExportableComponent() {
        // Prefers the help panel's content when help is visible and contains the menu target
        // component, narrowed by the private overload. Otherwise it uses the selected service
        // panel's exportable component, or null when no panel is selected.
        if(helpPanel != null && helpPanel.isVisible() && GuiUtils.isAncestor(helpPanel, menuHelper.getMenuTargetComponent())) {
            JComponent comp = helpPanel.getCurrentComponent();
            if (comp != null) {
                comp = getExportableComponent(comp);
            }
            if(comp != null) {
                return comp;
            }
        }
        ServicePanel servicePanel = getSelectedServicePanel();
        if(servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Walks down JPanels that have exactly one child. It stops at a viewer wrapper or Printable,
     * an Exportable (returning its own exportable component), a scroll pane (returning its view
     * when that is a JComponent), or any other component. For example, a JPanel holding one
     * JScrollPane around a table returns the table.
     */
    private JComponent getExportableComponent(JComponent component) {
        while(component != null) {
            if(component instanceof DocumentViewerWrapper) {
                return component;
            }
            if(component instanceof Printable) {
                return component;
            }
            if(component instanceof Exportable) {
                return ((Exportable)component).getExportableComponent();
            }
            if(component instanceof JScrollPane) {
                Component view = ((JScrollPane)component).getViewport().getView();
                if(view instanceof JComponent) {
                    return (JComponent)view;
                }
                return component;
            }
            if(component instanceof JPanel && component.getComponentCount() == 1) {
                Component c = component.getComponent(0);
                if(c instanceof JComponent) {
                    component = (JComponent)c;
                }
                else {
                    return component;
                }
            }
            else {
                return component;
            }
        }
        return null;
    }

    /**
     * Sets the override to the first service at once. A new thread then waits for the service tree
     * and tries to select all the given services on the Swing thread. The runnable runs after a
     * successful selection, or after all attempts fail when runRunnableIfCouldntSelectService is
     * true; a failure is logged.
     */
    public void setSelectedServices(final List<ServiceHandle> services, final Runnable runAfterServiceSelected, final boolean runRunnableIfCouldntSelectService) {
        // An empty list trips the assertion when assertions are enabled, and is otherwise ignored.
        if(services.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }
        overrideSelectedService = services.get(0);
        Thread thread = new Thread("setSelectedService") {
            public void run() {
                // The override is cleared only if no later call has replaced it with another
                // service.
                if(overrideSelectedService == services.get(0)) {
                    overrideSelectedService = null;
                }
                while(serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean selected = new AtomicBoolean();
                Runnable runnable = new Runnable() {
                    public void run() {
                        List<GeneiousService> generiousServicesToSelect = new ArrayList<GeneiousService>();
                        for (ServiceHandle serviceToSelect : services) {
                            generiousServicesToSelect.add(serviceToSelect.getService());
                        }
                        boolean result = serviceTree.selectServices(generiousServicesToSelect);
                        if(result) {
                            if(runAfterServiceSelected != null) {
                                runAfterServiceSelected.run();
                            }
                        }
                        selected.set(result);
                    }
                };
                // At most 15 attempts: the first at once, then up to 14 more 100 ms apart, about
                // 1.4 s in all, stopping at the first success.
                for(int i=0; !selected.get() && i < 15; i++) {
                    if(i != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(runnable);
                }
                if(!selected.get()){
                    if(runRunnableIfCouldntSelectService) {
                        runAfterServiceSelected.run();
                    }
                    ActivityLog.error("Failed to select service " + services.get(0).getName());
                }
            }
        };
        thread.start();
    }

    public GeneiousService getSelectedGeneiousService() {
        // Null when nothing is selected; unlike getSelectedService, this ignores the override.
        if(selectedService == null) {
            return null;
        }
        return selectedService.getService();
    }

    public boolean canClose() {
        // Closing is allowed when no panel is selected; otherwise the selected panel decides.
        ServicePanel servicePanel =getSelectedServicePanel();
        if(servicePanel != null) {
            return servicePanel.canClose();
        }
        return true;
    }

    /**
     * Set by setClosedViaTermSignal, after which confirmClose returns true without asking.
     */
    private boolean closedViaTermSignal = false;

    public void setClosedViaTermSignal() {
        closedViaTermSignal = true;
    }

    private boolean confirmClose() {
      // Returns true only when the Quit (Mac) or Exit (elsewhere) button is chosen. The dialog can
      // remember the answer under confirmExitProgram, so the prompt may not appear again.
      if(closedViaTermSignal) return true;
      String buttonText = (SystemUtilities.isMac() ? "Quit " : "Exit ");
      String fullButtonText = "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit");
      String action = (SystemUtilities.isMac() ? "quit" : "exit");

      if(!buttonText.equals(Dialogs.showDialogWithRememberMyPreference(
               new Dialogs.DialogOptions(new String[]{buttonText, "Cancel"},
                       fullButtonText, this, Dialogs.DialogIcon.QUESTION),
               "Are you sure you want to " + action + " " + Geneious.getName() + "?",
                "confirmExitProgram", "Don't ask again"))
       ) {
          return false;
       }
       return true;
    }

    /**
     * Null until initializeComponents has built the tree.
     */
    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }


    public MenuManager getMenuHelper() {
        return menuHelper;
    }

    /**
     * Preference keys for window geometry. The maximized variants hold the size and position saved
     * while the frame is maximised in that direction, so they never overwrite the normal ones.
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
