/*
 * Builds and runs the application's main window: a toolbar with a filter box, a collapsible
 * service tree on the left, the selected service's panel in the middle and a help panel on the
 * right. The constructor registers the frame and its inner ServiceViewController with several
 * global registries. The components themselves are created later by initializeComponents, and
 * until then helpPanel, serviceTree, filterBox and expandViewerAction are null. Tree selection
 * changes all pass through servicesSelectionChanged, which swaps the displayed panel, moves the
 * status listener, retargets the filter box and resets help text. requestClose vetoes or starts a
 * threaded shutdown that ends the process with System.exit, and window geometry is kept in a
 * per-package Preferences node.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.components.GCheckBox;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceFilter;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.PrivateServiceUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.MemoryMonitor;
import com.nordedex.utilities.Messages;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.ClosePermission;
import unnamed.ListenerManager;
import unnamed.Refreshable;

/**
 * The main iSeek frame. Contains the service tree,
 * viewers and file menus.
 */
public class ISeekFrame extends DocumentFrame implements ClosePermission, Refreshable {


    /**
     * Per-package user preferences node. It holds the window keys width, height, x, y and
     * extendedState plus KEY_HIDE_EVOLVE, and it is also handed to serviceTreeSplit to store that
     * split's state.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(ISeekFrame.class);

    private MenuHelper menuHelper;

    /**
     * Rebuilt for the current service on every call to servicesSelectionChanged; its panel is only
     * placed in the layout on Mac.
     */
    private ActionPanelManager actionPanelManager = new ActionPanelManager();

    /**
     * Stays null until initializeComponents creates it; the worker thread in setSelectedService
     * polls this field until it is set.
     */
    private ServiceTreePanel serviceTree = null;

    private CollapsableSplitPane serviceTreeSplit;

    private SearchPanel filterBox;

    private JPanel toolBarPanel = new JPanel();

    /**
     * The selected panel when that panel implements ServiceFilter, otherwise null; filterListener
     * sends queries only here.
     */
    private ServiceFilter currentFilterTarget = null;

    /**
     * Null until the first servicesSelectionChanged, which always leaves it non-null by falling
     * back to defaultServicePanel; refresh and canClose dereference it without a check.
     */
    private ServicePanel selectedServicePanel = null;

    private Service selectedService = null;

    HelpPanel helpPanel;

    /**
     * The service that selectedServiceListener is currently registered on, kept so the listener
     * can be removed when the selection moves.
     */
    private Service previouslySelectedService;

    /**
     * Holds exactly one component, the current service panel, which servicesSelectionChanged
     * removes and replaces on every call.
     */
    private JPanel servicePanelWrapper;

    /**
     * Set at once by setSelectedService so getSelectedService and servicesSelectionChanged report
     * the requested service before the tree has selected it; the worker thread clears it again
     * when it starts, unless a newer call has already replaced it.
     */
    private Service overrideSelectedService;


    /**
     * Controller passed to ServiceManager, ViewPreferences, MenuHelper, BackwardsAndForwards and
     * each service panel; most methods delegate to the frame or the help panel.
     */
    private ServiceViewController mainFrameHelper = new ServiceViewController() {
        public ServicePanel getSelectedServicePanel(){
            return ISeekFrame.this.getSelectedServicePanel();
        }
        public Service getSelectedService() {
            return ISeekFrame.this.getSelectedService();
        }
        public void setSelectedService(Service service, Runnable runAfterSelected) {
            ISeekFrame.this.setSelectedService(service, runAfterSelected);
        }
        public void helpPanelViewerSelected(String viewerTitle, Icon viewerIcon, JComponent viewerComponent, AnnotatedDocument[] documents, DocumentViewer documentViewer) {
            helpPanel.helpPanelViewerSelected(viewerTitle,viewerIcon,viewerComponent,documents,documentViewer);
        }

        // The expand action is enabled only while a database panel has at least one selected
        // document; for any other panel its enabled state is left as it is.
        @Override
        public void documentTableSelectionChanged() {
            helpPanel.checkViewerDocumentsExist();
            FrameManager.checkViewedDocumentsExist();
            final ServicePanel panel = getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                final DatabaseServicePanel dbPanel = (DatabaseServicePanel)panel;
                expandViewerAction.setEnabled(dbPanel.getSelectedDocuments().size() > 0);
            }
        }

        @Override
        public void documentTabelModelChanged() {
            menuHelper.getStandardActions().selectedServicePanelChanged();
        }

        public boolean isTutorialShowing() {
            return helpPanel != null && helpPanel.isTutorialShowing();
        }

        @Override
        public void setViewerExpanded(boolean expanded) {
            ISeekFrame.this.setViewerExpanded(expanded, false);
        }

        @Override
        public void setHelpText(String helpTitle, String helpMessage) {
            // Must run on the event thread. One call is dropped after servicesSelectionChanged
            // shows a database panel with selected documents, so the service help text it has just
            // written stays in place for that round.
            Utils.assertIsDispatchThread();
            if(ignoreNextSetHelpText) {
                ignoreNextSetHelpText = false;
                return;
            }
            helpPanel.setHelpText(helpTitle, helpMessage);
        }

        @Override
        public void showHelp() {
            helpPanel.showHelp();
        }

        // Goes straight to the help panel, bypassing ignoreNextSetHelpText.
        @Override
        public void resetHelpTextToDefault() {
            setHelpTextToServiceHelp();
        }
    };

    /**
     * Minimum width in pixels given to each service panel; the height of zero puts no vertical
     * limit on the split.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;
    /**
     * Null when the disableHangChecking system property is set; otherwise created with a 90 s
     * timeout that performInitialisationAfterMainFrameHasBeenInitialised lowers to 30 s.
     */
    private HangWatcher hangWatcher;
    private GeneiousAction.ToggleAction expandViewerAction;
    /**
     * Single-use flag checked and cleared by the controller's setHelpText.
     */
    private boolean ignoreNextSetHelpText = false;


    /**
     * Registers global hooks (root service controller, service utilities, private service
     * utilities, menu helper, error handler, main frame) and starts the monitors, but builds no
     * components; those come from initializeComponents.
     */
    public ISeekFrame(String title) {
        ServiceManager.setRootService(mainFrameHelper);
        ServiceUtilitiesImplementation.setImplementation(this);
        PrivateServiceUtilities.setImplementation(new PrivateServiceUtilities() {
            // An unknown id returns silently. On the event thread the selection is only requested.
            // Off it, the call blocks, polling every 100 ms until the selected service has this
            // id, and there is no iteration limit on that poll.
            protected void _setSelectedService(final String uniqueId) {
                Service service = ServiceManager.findService(uniqueId);
                if(service == null) {
                    return;
                }
                mainFrameHelper.setSelectedService(service, null);
                if(!EventQueue.isDispatchThread()) {
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                    Service selectedService = mainFrameHelper.getSelectedService();
                    // For a database panel the panel's own service id is also compared, because
                    // the selected service can change before the panel showing it does.
                    while(servicePanel == null || selectedService == null || !selectedService.getInternalService().getUniqueID().equals(uniqueId)
                            || (servicePanel instanceof DatabaseServicePanel && !((DatabaseServicePanel)servicePanel).getService().getUniqueID().equals(uniqueId))) {
                        ThreadUtilities.sleep(100);
                        servicePanel = mainFrameHelper.getSelectedServicePanel();
                        selectedService = mainFrameHelper.getSelectedService();
                    }
                }
            }

            // Runs on a new thread because _setSelectedService blocks when called off the event
            // thread; the search itself is then passed to the event thread. If the panel is not a
            // database panel, the IllegalArgumentException is thrown on that worker thread and not
            // to this method's caller.
            protected void _basicSearchService(final String uniqueId, final String searchText) {
                Runnable basicSearchCommand = new Runnable() {
                    @SuppressWarnings({"ObjectEquality"})
                    public void run() {
                        _setSelectedService(uniqueId);
                        ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
                        if(!(panel instanceof DatabaseServicePanel)) {
                            throw new IllegalArgumentException("Service is not a database service!");
                        }
                        final DatabaseServicePanel databasePanel = (DatabaseServicePanel)panel;
                        assert databasePanel.getService().getUniqueID().equals(uniqueId) : "Sources panel not selected!";
                        ThreadUtilities.invokeNowOrLater(new Runnable(){
                            public void run() {
                                databasePanel.doBasicSearch(searchText);
                            }
                        });
                    }
                };
                new Thread(basicSearchCommand, "Run basic search").start();
            }

            @Override
            protected AnnotatedPluginDocument[] _getCurrentlyViewedDocuments() {
                // Returns all documents of a database panel, or an empty array for any other
                // panel, never null.
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    return DocumentList.Utilities.getInternalAnnotatedDocuments(((DatabaseServicePanel) servicePanel).getAllDocuments());
                }

                return new AnnotatedPluginDocument[0];
            }
        });

        ViewPreferences.setServicePanelProvider(mainFrameHelper);


        // The provider callbacks use helpPanel and filterBox, which exist only once
        // initializeComponents has run.
        menuHelper = new MenuHelper(mainFrameHelper, new StandardActions.StandardActionProvider() {

            public void showHelp() {
                helpPanel.showHelp();
            }

            public void hideHelp() {
                helpPanel.setVisible(false);
            }

            public void showTutorial() {
                helpPanel.showTutorial();
            }

            public void focusFilterField() {
                filterBox.requestFocusInWindow();
            }
        });

        DocumentUtilitiesImplementation.setMenuHelper(menuHelper);

        // Built here because it needs both the menu helper and the controller; its actions are
        // added to the menus in initializeComponents.
        backwardsAndForwards = new BackwardsAndForwards(menuHelper, mainFrameHelper);



        // Created only for its side effects; no reference to it is kept.
        new MemoryMonitor(1000, false, this);
        // Any value of the property, even an empty one, turns hang checking off, since only its
        // presence is tested.
        if(System.getProperty("disableHangChecking", null) != null) {
            hangWatcher = null;
        }
        else {
             // 90000 ms is 90 s, allowing the slower startup before the timeout is reduced to
             // 30000 ms once initialisation ends.
             hangWatcher = new HangWatcher(90000L, new HangWatcher.HangHandler() {
                 public void handleHang(String stackTraces) {
                     ErrorUtilities.handleHang(stackTraces);
                 }
             });
        }
        GuiUtilities.setMainFrame(this);
        Messages.setErrorMessageHandler(new Messages.ErrorMessageHandler() {
            @Override
            public void showErrorMessage(String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });


        setIconImage(IconUtilities.getImage("geneious_32.png"));
        ISeekMain.fireStatusChange("Starting " + Program.nameAndVersion() + " ...");
        setTitle(title);

        // Starts with no operation documents, the same reset servicesSelectionChanged makes for
        // non-database services.
        OperationManager.setCurrentDocuments((DocumentList)null, (GeneiousAction)null);

        // The frame does nothing by itself on close and the windowClosing handler below is empty;
        // the shutdown in requestClose ends the process itself through System.exit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            }
        });

        FrameManager.setMainFrame(this);
    }

    /**
     * Delegates entirely to ServiceInitialiser; serviceTree later reads its ISeekServicesWrapper.
     */
    public void createServices() {
        ServiceInitialiser.initialiseServices();
    }

    public static boolean isTesting = false;

    /**
     * Installs the license implementation and sets the title from it. The listener keeps the title
     * in step with every later license type change.
     */
    public void performInitialisationAfterISeekFrameCreated()
    {
        long start = Logs.start();
        LicenseImplementationSetter.setImplementation(GeneiousLicenseImplementation.getInstance());
        Logs.duration(start, 500L, "loading license.");

        GeneiousLicenseImplementation.initialise();
        setTitle(GeneiousLicenseImplementation.getFrameTitle());

        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                setTitle(GeneiousLicenseImplementation.getFrameTitle());
            }
        });
    }
    

    /**
     * Lowers the hang timeout, marks initialisation finished for
     * isWelcomeDialogOrFinishedInitializing, starts ListenerManager and checks documents in the
     * local database for upgrade. The diagnostic log line is written only when
     * initializeComponents has created both panels.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        ErrorUtilities.checkForSavedIncidents();
        if(hangWatcher != null) {
            hangWatcher.setHangTimeout(30000L);
        }
        isFinishedInitializing.set(true);
        ListenerManager.start();
        ISeekServices.documentUpgradeCheck(ISeekServices.getLocalDatabaseService());

        if(servicePanelWrapper != null && helpPanel != null) {
            Logs.info("Main Frame initialization comlete. isVisible="+isVisible()+" isShowing="+isShowing()
                    +" servicePanel.isShowing="+servicePanelWrapper.isShowing()+" helpPanel.isShowing="+helpPanel.isShowing()
                    +" Valid="+isValid()+" helpPanel pos="+helpPanel.getLocation());
        }
    }

    /**
     * Static and atomic because it is read from static code, possibly on other threads; it is set
     * once and never cleared.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    public static void showWelcomeDialog(Component parent) {
        WelcomeDialogShower.show(parent);
    }

    /**
     * True while the welcome dialog is up or once main frame initialisation has finished.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return WelcomeDialogShower.isWelcomeDialogShowing() || isFinishedInitializing.get();
    }

    /**
     * Always returns false: when shutdown proceeds, the process is ended by System.exit on a
     * background thread and not by the frame closing. The checks run in order (operations, other
     * frames, help panel, license, service root), and the first one that fails aborts before
     * anything has been shut down.
     */
    public boolean requestClose() {
        final long exitStartTime = System.currentTimeMillis();

        if(!OperationManager.confirmAndShutdown()) {
            return false;
        }

        if(!FrameManager.canAllFramesClose()) {
            return false;
        }

        if(!helpPanel.shutdown()) {
            return false;
        }

        if(!GeneiousLicenseImplementation.canShutdown()) {
            return false;
        }

        String exitPrompt = "Shutting down " + Program.name() + " services, this may take a while.\n" + "Please do not terminate " + Program.name() + ".";
        // Built before the final check, but only shown by the delayed thread below, so a veto from
        // canShutdownRoot leaves it unshown.
        final DelayDialog exitDialog = new DelayDialog(this, exitPrompt);



        if(!ServiceManager.canShutdownRoot()) {
            return false;
        }

        // Saves preferences, stops agents and services and releases the data directory lock, then
        // queues exit(0) on the event thread. If that has not ended the process within 5 s, it
        // exits from this thread. With services taking 1200 ms and the event thread running 30 ms
        // later, the log reads "Took 1230 ms to shutdown (1200+30)"; nothing is logged at 50 ms or
        // less.
        final Thread shutdownThread = new Thread(Program.name() + " is shutting down - stop all services") {
                public void run() {
                    savePreferences();
                    AgentStore.shutdown();
                    ServiceManager.shutdownRoot();
                    DataDirectoryLock.releaseLock();

                    final long startExit = System.currentTimeMillis() - exitStartTime;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            long diff = System.currentTimeMillis() - exitStartTime;
                            if(diff > 50) {
                                Logs.temp("Took "+diff+" ms to shutdown ("+startExit+"+"+(diff-startExit)+")");
                            }
                            System.exit(0);
                        }
                    });
                    ThreadUtilities.sleep(5000);
                    long diff = System.currentTimeMillis() - exitStartTime;
                    if(diff > 50) {
                        Logs.temp("Took "+diff+" ms to shutdown "+"("+startExit+"+"+(diff-startExit)+")"+" (forced outside swing thread)");
                    }
                    System.exit(0);
                }
            };
        shutdownThread.start();


        // ask user if they wish to force quit every 10 seconds
        new Thread("ask user if they wish to force quit every 10 seconds") {
            // Every 10 s of wall time, measured in 500 ms sleeps, asks the user on the event
            // thread whether to force quit. invokeAndWait blocks this loop until the modal dialog
            // is answered, after which the delay dialog is shown again and the cycle repeats.
            public void run() {
                while(true) {
                    int initialDelay = 10;
                    long start = System.currentTimeMillis();
                    while ((System.currentTimeMillis() - start) < initialDelay*1000) {
                        ThreadUtilities.sleep(500);
                    }



                    Runnable userForceQuitMessage = new Runnable() {
                        public void run() {

                            int initialDelay = 10;
                            String exitPrompt = Program.name() + " has taken more than " + initialDelay + " seconds to shutdown.\nDo you wish to terminate " + Program.name() + " now?\nDoing so is not recommended.";

                            // Each prompt first records all thread stack traces through the hang
                            // handler, the file the message then asks the user to send.
                            ErrorUtilities.handleHang(HangWatcher.getAllThreadStackTraces());
                            File hangLog = DataDirectory.getFileInUserDataDirectory("hang.log");
                            exitPrompt += "\n\nIf this continues to happen, please send the file "+hangLog+" to "+ Program.errorEmail();
                            final JOptionPane pane = new JOptionPane(exitPrompt, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null);
                            final JDialog dialog = pane.createDialog(ISeekFrame.this, "Shutting down...");
                            dialog.setModal(true);

                                // The delay dialog is hidden while the question is asked and shown
                                // again after invokeAndWait returns.
                                exitDialog.setVisible(false);
                            dialog.setVisible(true);

                            Object choice = pane.getValue();
                            // A closed dialog gives null and "No" gives NO_OPTION, both of which
                            // fall through and keep waiting; only "Yes" releases the lock and
                            // exits with status 10.
                            if(choice != null && choice.equals(JOptionPane.YES_OPTION)) {
                                DataDirectoryLock.releaseLock();

                                System.exit(10);
                            }
                        }
                    };
                    try {
                        SwingUtilities.invokeAndWait(userForceQuitMessage);
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                    exitDialog.setVisible(true);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();



        // show the shutdown dialog after a short delay
        new Thread("Wait until time to show shutdown dialog") {
            // The delay dialog appears only after 1 s, so a shutdown that exits sooner never shows
            // it.
            public void run() {
                ThreadUtilities.sleep(1000);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        exitDialog.setVisible(true);
                    }
                });
            }
        }.start();

        return false;
    }


    /**
     * Defaults are 1024x720 and, unless stored, NORMAL on Mac and MAXIMIZED_BOTH elsewhere. The
     * default position centres the frame: a 1920x1080 screen with a 1024x720 frame gives x=448 and
     * y=180. Every later resize, move or state change triggers a save.
     */
    private void loadPreferences() {
        //load mainPanel to last position/size
        int width  = PREFS.getInt("width", 1024);
        int height = PREFS.getInt("height", 720);
        setSize(new Dimension(width, height));
        int extendedState = PREFS.getInt("extendedState", SystemUtilities.isMac() ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        if(SystemUtilities.isLinux()) {
            // on Linux the extended state is applied later on the event thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // On Linux the state is applied from a later event-thread task instead of
                    // immediately.
                    setExtendedState(extendedState);
                }
            });
        }
        else {
            setExtendedState(extendedState);
        }

        Dimension screenSize = getToolkit().getScreenSize();
        // Read after setSize, so centring uses the stored or default size.
        Rectangle frameSize = this.getBounds();
        int x = PREFS.getInt("x", (screenSize.width  - frameSize.width ) / 2);
        int y = PREFS.getInt("y", (screenSize.height - frameSize.height) / 2);
        this.setLocation(x, y);
        // The stored position is then passed to GuiUtilities.ensureWindowIsOnScreen.
        GuiUtilities.ensureWindowIsOnScreen(this);

        addComponentListener(new ComponentAdapter() {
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

    /**
     * Queues the save on the event thread instead of running it inside the listener callback.
     */
    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Width and x are stored only when the frame is not horizontally maximised, and height and y
     * only when it is not vertically maximised. MAXIMIZED_BOTH therefore stores neither pair, and
     * MAXIMIZED_VERT stores width and x only. Needs helpPanel, so it must not run before
     * initializeComponents.
     */
    public void savePreferences() {
        int extendedState = this.getExtendedState();
        if(extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_VERT) {
            PREFS.putInt("width", this.getWidth());
            PREFS.putInt("x",(int) this.getLocation().getX());
        }
        if(extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_HORIZ) {
            PREFS.putInt("height", this.getHeight());
            PREFS.putInt("y",(int) this.getLocation().getY());
        }
        PREFS.putInt("extendedState", this.getExtendedState());
        helpPanel.savePreferences();

    }

    /**
     * Builds the whole layout. NORTH holds the toolbar row: menu toolbar plus filter box and
     * search button. CENTER holds serviceTreeSplit, with the tree and evolve panel on the left
     * and, on the right, the service panel beside the help panel. The order matters:
     * servicesSelectionChanged, called near the end, needs filterBox, expandViewerAction,
     * helpPanel and servicePanelWrapper to exist already.
     */
    public void initializeComponents() {

        menuHelper.mainFrameInit();

        //load mainPanel to last position/size
        loadPreferences();

        ViewPreferences.setToolbar(menuHelper.getToolBar());

        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));


        JPanel leftComponent = new JPanel(new BorderLayout());

        JPanel tableHolder = new JPanel(new BorderLayout(0, 0));
        tableHolder.add(leftComponent, BorderLayout.CENTER);

        JPanel southTP = new GPanel(new BorderLayout(0, 0));

        JPanel evolvePanel = generateEvolvePanel();
        southTP.add(evolvePanel, BorderLayout.SOUTH);
        tableHolder.add(southTP, BorderLayout.SOUTH);

        // Only on Mac is the action panel placed under the service tree, above the evolve panel.
        if(SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.gray));
            JPanel apHolder = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            apHolder.add(actionPanelManager.getActionPanel(), BorderLayout.CENTER);
            southTP.add(apHolder, BorderLayout.CENTER);
        }

        // assemble JFrame
        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());
        helpPanel = new HelpPanel(menuHelper);

        // A horizontal split despite its name: service panel on the left, help on the right.
        // Resize weight 1 gives all extra width to the service panel, so the help panel keeps its
        // width when the frame grows.
        final JSplitPane splitPaneTopBottom = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        splitPaneTopBottom.setResizeWeight(1);
        splitPaneTopBottom.setBorder(null);
        splitPaneTopBottom.setLeftComponent(servicePanelWrapper);
        splitPaneTopBottom.setRightComponent(helpPanel);
        // Loads the help panel's preferences once, on the first window opening; the listener's
        // removal is deferred to a later event rather than done inside the callback.
        addWindowListener(new WindowAdapter(){
            public void windowOpened(WindowEvent e) {
                final WindowAdapter listener = this;
                helpPanel.loadPreferences();
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        removeWindowListener(listener);
                    }
                });
            }
        });

        // The tree holder is on the collapsible left side and the service/help split on the right;
        // the split's state is kept in PREFS.
        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, tableHolder, splitPaneTopBottom, JSplitPane.HORIZONTAL_SPLIT, 252);
        serviceTreeSplit.setBorder(null);

        serviceTreeSplit.setPreferences(PREFS);

        backwardsAndForwards.addActions();

        JPopupMenu filterByMenu = new JPopupMenu();
        filterByMenu.add("Any Field");

        // Typing in the box drives filterListener, which sends queries to currentFilterTarget.
        filterBox = new SearchPanel("Filter", null, true);
        filterBox.setToolTipText("Filter documents by.. (CTL+ALT+F)");
        filterBox.addSearchPanelListener(filterListener);

        final JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setLayout(new GridBagLayout());
        toolBar.setOpaque(false);


        GridBagConstraints constraints = new GridBagConstraints();


        // Leaves an 8 pixel gap to the right of the filter box, before the search button.
        constraints.insets = new Insets(1, 0, 1, 8);


        toolBar.add(filterBox, constraints);

        toolBar.add(menuHelper.getStandardActions().getSearchAction().asToolbarButton());


        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(toolBar, BorderLayout.EAST);

        JPanel topPanel = new JPanel(new BorderLayout(0, 0));
        topPanel.add(toolBarPanel, BorderLayout.NORTH);

        //assign the components to the panel in the Frame
        Container contentPanel = getContentPane();
        contentPanel.setLayout(new BorderLayout(0, 0));
        contentPanel.add(topPanel, BorderLayout.NORTH);
        contentPanel.add(serviceTreeSplit, BorderLayout.CENTER);

        serviceTree = new ServiceTreePanel(ServiceInitialiser.getISeekServicesWrapper(), true);


        // Every tree selection change goes through servicesSelectionChanged.
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                servicesSelectionChanged();
            }
        });
        // A change of tree selection is vetoed while the current panel's canClose returns false.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionToChangeListener() {
            public boolean allowSelectionToChange() {
                ServicePanel selectedServicePanel = getSelectedServicePanel();
                return selectedServicePanel == null || selectedServicePanel.canClose();
            }
        });
        
        leftComponent.add(serviceTree, BorderLayout.CENTER);

        // Forces the call because by the time actionToggled runs the action's selected state
        // already equals the new value, so a non-forced setViewerExpanded would return at its
        // first check.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {

            public void actionToggled(ActionEvent e, boolean selected) {
                setViewerExpanded(isSelected(), true);
            }
        };
        // Opening a search in any database panel undoes the expansion; being non-forced, it does
        // nothing when the viewer is not expanded.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });
        // When the tree is collapsed while it holds focus, focus moves to the document table of a
        // database panel, or else to the filter box.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                // focus doc table if tree still has focus
                if(serviceTree.getTree().hasFocus()) {
                    if(getSelectedServicePanel() instanceof DatabaseServicePanel) {
                        ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                    }
                    else {
                        filterBox.requestFocusInWindow();   // or filter box
                    }
                }
            }
        });

        menuHelper.addAction(expandViewerAction);

        menuHelper.assignMainFrameMenuBar(this);
        validate();

        // Shows the initial panel, which is defaultServicePanel if the tree has nothing selected.
        servicesSelectionChanged();

        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setHelpTextToServiceHelp();
            }
        });

        Upgrade.upgradeCheck();
        // Repeats the upgrade check every 1000*60*60*24 = 86,400,000 ms, that is every 24 hours.
        new Timer(1000*60*60*24, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Upgrade.upgradeCheck();
            }
        }).start();


        // reset the tool tip manager when the window loses focus
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            // Disabling and then re-enabling the shared manager hides any tooltip still showing
            // when the window loses focus.
            public void windowLostFocus(WindowEvent e) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Creates a clickable banner with a gradient background and a license-dependent label.
     * Clicking opens the evolve dialog, whose checkbox choice is stored under KEY_HIDE_EVOLVE, and
     * the banner hides itself under Pro licenses or when that preference is set.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean mouseOver = new AtomicBoolean(false);
        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Packed RGB values: 255<<16|136<<8 is (255,136,0) and 177<<16|41<<8 is
                // (177,41,0). Both are brightened while the mouse is over the panel and painted as
                // a vertical gradient from top to bottom.
                Color c1 = new Color(255 << 16 | 136 << 8);
                Color c2 = new Color(177 << 16 | 41 << 8);
                if(mouseOver.get()) {
                    c1 = c1.brighter();
                    c2 = c2.brighter();
                }
                ((Graphics2D)g).setPaint(new GradientPaint(0, 0, c1, 0, getHeight(), c2));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        final JCheckBox hideEvolve = new GCheckBox("Hide the Evolve button", false);
        evolvePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseOver.set(true);
                evolvePanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver.set(false);
                evolvePanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Counts as a click only if the button is released inside the panel's bounds, so
                // dragging off the banner before releasing does nothing.
                if(e.getX() < 0 || e.getX() > evolvePanel.getWidth() || e.getY() < 0 || e.getY() > evolvePanel.getHeight()) return;
                LicenseDialogs.showEvolveDialog(ISeekFrame.this,hideEvolve);
                // The checkbox is shared with the dialog, and its state is read once
                // showEvolveDialog returns.
                PREFS.putBoolean(KEY_HIDE_EVOLVE, hideEvolve.isSelected());
                checkEvolveButtonVisibility(evolvePanel);
            }
        });

        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.gray));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        final JLabel evolveLabel = new JLabel();
        // Picks the trial text when a trial is available and the Evolve text otherwise; it runs
        // once now and again on every license type change.
        SimpleListener l = new SimpleListener() {
            public void objectChanged() {
                if(GeneiousLicenseImplementation.isTrialAvailable()) {
                    evolveLabel.setText("<html><font color=\"white\">Start <b>Free</b> Pro trial now</font></html>");
                }
                else {
                    evolveLabel.setText("<html><font color=\"white\"><b>Evolve</b> to Geneious Pro now</font></html>");
                }
            }
        };
        License.addLicenseTypeChangeListener(l);
        l.objectChanged();
        evolvePanel.add(evolveLabel);

        checkEvolveButtonVisibility(evolvePanel);

        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        // Visible only when the license is not Pro and the user has not asked to hide it.
        evolvePanel.setVisible(!License.isProVersion() && !PREFS.getBoolean(KEY_HIDE_EVOLVE, false));
    }

    private static final String KEY_HIDE_EVOLVE = "hideEvolveButton";

    /**
     * Records that expanding the viewer hid the help panel, so collapsing it shows the panel
     * again.
     */
    private boolean helpWasVisible = false;

    /**
     * Does nothing unless force is set or the state actually changes. Expanding with help shown
     * hides it and sets helpWasVisible. Collapsing then restores help and clears the flag.
     * Expanding with help already hidden leaves it hidden after collapse. Expects the selected
     * panel to be a DatabaseServicePanel, since the cast throws ClassCastException otherwise.
     */
    private void setViewerExpanded(boolean expanded, boolean force) {
        if(!force && expanded == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(expanded);

        if(expanded && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().showHelpAction.setSelected(false);
            helpWasVisible = true;
        }
        else if(!expanded && helpWasVisible){
            helpPanel.setVisible(true);
            menuHelper.getStandardActions().showHelpAction.setSelected(true);
            helpWasVisible = false;
        }
        else {
            helpWasVisible = false;
        }


        final DatabaseServicePanel databaseServicePanel = ((DatabaseServicePanel) getSelectedServicePanel());
        databaseServicePanel.setDocumentTableCollapsed(expanded);

        // Focus is sampled before the tree split changes. If it was outside the document table
        // panel, it goes to the selected viewer component, or to the filter box when there is
        // none.
        boolean childHasFocus = GuiUtils.isCurrentFocusChildOf(databaseServicePanel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(expanded);
        if(!childHasFocus) {
            DocumentViewerWrapper dvw = databaseServicePanel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(dvw != null && dvw.getComponent() != null) {
                dvw.getComponent().requestFocusInWindow();
            }
            else {
                filterBox.requestFocusInWindow();
            }
        }
    }

    /**
     * search panel listener which calls filter method on the selected ServicePanel
     */
    private final SearchPanelListener filterListener = new SearchPanelListener() {
        public void searchStarted(String searchText) {
            Logs.fine("search started("+searchText+")");

            SearchQuery query;
            query = SearchQuery.Utils.createQuery(SearchQuery.ALL, Condition.CONTAINS, searchText);

            ServiceFilter filterTarget = getFilterTarget();
            if (filterTarget != null) {
                filterTarget.filterBy(query);
                getSelectedServicePanel().repaint();
            }
        }

        public void searchStopped() {
            ServiceFilter filterTarget = getFilterTarget();
            if (filterTarget != null) {
                filterTarget.clearFilter();
            }
        }
    };

    /**
     * Registered only on the currently selected service. A status change rebuilds the selection on
     * the event thread, so for example an unavailable service's default panel can be replaced once
     * the service is available. Notifications without a real status change, and the add, remove
     * and rename events, are ignored.
     */
    ServiceListener selectedServiceListener = new ServiceListener() {

        public void serviceChanged(Service oService, GeneiousService.ServiceStatus oOldStatus, GeneiousService.ServiceStatus oNewStatus) {
               if(oNewStatus == oOldStatus) {
                   return;
               }
               ThreadUtilities.invokeNowOrLater(new Runnable() {
                   public void run() {
                       servicesSelectionChanged();
                   }
               });
           }

           public void serviceAdded(Service oNewService, Service oSelectedService) {
           }

           public void serviceRemoved(Service oRemovedService, Service oSelectedService) {
           }

           public void serviceRenamed(Service oService, Service oSelectedService) {
           }
       };


    /**
     * Created lazily on the first selection change and shown when no service is selected or the
     * selected one is unavailable.
     */
    DefaultServicePanel defaultServicePanel;
    private BackwardsAndForwards backwardsAndForwards;

    /**
     * Must run on the event thread. An expanded viewer is collapsed first and the whole method
     * reruns from a later event. It then picks the service (the override wins over the tree),
     * moves the status listener, chooses the panel and notifies old and new panels, updates the
     * action panel and filter box, installs the panel, resets the help text, enables the expand
     * action, saves navigation state and focuses the tree.
     */
    private void servicesSelectionChanged() {
        Utils.assertIsDispatchThread();
        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }
        
        if(defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }
        // get the selected service and some conditional info
        selectedService = serviceTree.getSelectedService();
        if(overrideSelectedService != null) {
            selectedService = overrideSelectedService;
        }
        // Operation documents are cleared when nothing is selected or the service is not a
        // writable database.
        if(selectedService == null || !(selectedService.getInternalService() instanceof WritableDatabaseService)) {
            OperationManager.setCurrentDocuments((DocumentList)null, (GeneiousAction)null);   // if user selects a new non database service clear operation documents
        }
        Logs.fine("selected service ="+(selectedService != null ? selectedService.getName() : "null"));
        Logs.fine("previouslySelectedService service ="+(previouslySelectedService != null ? previouslySelectedService.getName() : "null"));

        // make sure the current service is no longer shown.
        menuHelper.serviceUnselected();

        if(previouslySelectedService != null){
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }

        ServicePanel newServicePanel = null;
        boolean selectionHasChanged = false;
        if(selectedService != null) {
            // get the new servicePanel (the default panel if the service is unavailable)
            newServicePanel = defaultServicePanel;
            selectedService.addServiceListener(selectedServiceListener);
            if(selectedService.isAvailable()) {
                newServicePanel = selectedService.getServicePanel(menuHelper, mainFrameHelper);
            }
            // Identity comparison: selecting a service whose panel is the one already shown does
            // not fire the unselected and selected notifications again.
            if(newServicePanel != selectedServicePanel) {
                if(selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = newServicePanel;
                selectionHasChanged = true;
            }
            // add servicePanel actions to menu
            menuHelper.serviceSelected(selectedService);
        }
        else {
            selectedServicePanel = null;
        }

            // update the action panel

        actionPanelManager.updateActionPanel(selectedService);

        previouslySelectedService = selectedService;
        // The new panel is told it is selected only after the action panel and
        // previouslySelectedService are updated.
        if(selectionHasChanged && selectedServicePanel != null) {
            selectedServicePanel.servicePanelSelected();
        }

        // update filterbox (if it is to be used to source the selected ServicePanel)
        if(selectedServicePanel != null) {
            // The box is enabled only for panels that can filter, and its current search text is
            // then fired again for the new target.
            filterBox.setEnabled(selectedServicePanel instanceof ServiceFilter);
            if(selectedServicePanel instanceof ServiceFilter) {
                currentFilterTarget = (ServiceFilter)selectedServicePanel;
            }
            else {
                currentFilterTarget = null;
            }
            filterBox.fireSearchTextChanged();
        }
        else {
            filterBox.setEnabled(false);
        }
        // The default panel is substituted only after the filter box update, so with no service
        // selected the box stays disabled while the default panel is shown.
        if(selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }

        // show the new service panel
        servicePanelWrapper.removeAll();
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();

        selectedServicePanel.repaint();
        setHelpTextToServiceHelp();        
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            // With documents selected, the expand action is enabled and the next controller
            // setHelpText is skipped so the service help just set here is kept.
            boolean notZero = (((DatabaseServicePanel)selectedServicePanel).getSelectedDocuments().size() > 0);
            if(notZero) ignoreNextSetHelpText = true;
            expandViewerAction.setEnabled(notZero);
        }
        else {
            expandViewerAction.setEnabled(false);
        }
        // Called after the new panel is installed, so the saved state reflects the new selection.
        BackwardsAndForwards.saveState();
        menuHelper.getStandardActions().selectedServicePanelChanged();
        serviceTree.getTree().requestFocusInWindow();
    }



    /**
     * With no selected service the title becomes "Welcome to" plus the program name and the
     * description is empty. It reads the selectedService field, not the override, and does nothing
     * before initializeComponents creates the help panel.
     */
    private void setHelpTextToServiceHelp() {
        String title = "Welcome to " + Program.name();
        String description = "";
        if(selectedService != null) {
            description = selectedService.getHelp();
            title = selectedService.getName();
        }
        if(helpPanel != null) {
            helpPanel.setHelpText(title, description);
        }
    }



    /**
     * Returns the service that is being selected if there is one, otherwise the selected service.
     * @return the selected service, or null if none is selected
     */
    public Service getSelectedService() {
        return overrideSelectedService != null ? overrideSelectedService : selectedService;
    }



    /**
     * Null only before the first servicesSelectionChanged; after that it is the shown panel or
     * defaultServicePanel.
     */
    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    /**
     * gets the current ServiceFilter target
     * @return the current filter target
     */
    public ServiceFilter getFilterTarget() {
        return currentFilterTarget;
    }


    // >>>>>>>>>>>>>>>>>>>>>  methods requiring abstract parent implementation <<<<<<<<<<<<<<<<<<<<


    protected boolean readFromFile(File fromFile) throws FileNotFoundException, IOException {
        // Always throws; the frame never reads documents from files.
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    /**
     * Always throws, in the same way as readFromFile.
     */
    protected boolean writeToFile(File toFile) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    /**
     * Searches the component and its descendants depth first, returning true at the first focus
     * owner or at the first component identical to parent. Reaching parent anywhere in the tree
     * counts as a match even without focus, and a null component gives false.
     */
    public boolean hasFocusOrChildHasFocus(Component component, JComponent parent) {
        if(component == null) {
            return false;
        }
        if(component.isFocusOwner()) {
            return true;
        }
        if(component == parent) {
            return true;
        }
        if(component instanceof Container){
            Component[] children = ((Container)component).getComponents();
            for(Component child : children) {
                if(hasFocusOrChildHasFocus(child, parent)) return true;
            }
        }
        if(component instanceof JScrollPane) {
            if(hasFocusOrChildHasFocus(((JScrollPane)component).getViewport().getView(), parent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the help panel's current component when help is visible and matches
     * hasFocusOrChildHasFocus; if that yields nothing, it falls back to the selected service
     * panel's own exportable component.
     */
    public JComponent getExportableComponent() {
        if(helpPanel != null && helpPanel.isVisible() && hasFocusOrChildHasFocus(helpPanel, menuHelper.getMenuTargetComponent())) {
            JComponent component = helpPanel.getCurrentComponent();
            if(component != null) {
                component = getExportableComponent(component);
            }
            if(component != null) {
                return component;
            }
        }
        ServicePanel sp = getSelectedServicePanel();
        if(sp != null) {
            return sp.getExportableComponent();
        }
        return null;
    }

    /**
     * Unwraps toward something exportable. DocumentViewerWrapper and Printable components are
     * returned as they are, Exportable delegates, a scroll pane gives its view, and a panel with
     * exactly one child descends into it. A JPanel holding only a JScrollPane around a JTable
     * returns the JTable.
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
                Component onlyComponent = component.getComponent(0);
                if(onlyComponent instanceof JComponent) {
                    component = (JComponent)onlyComponent;
                    continue;
                }
                return component;
            }
            return component;
        }
        return null;
    }

    /**
     * A null service trips the assertion and is otherwise ignored. The worker waits for the tree,
     * then posts the selection to the event thread up to 15 times, 100 ms apart, so 14 sleeps or
     * about 1.4 s. The flag is checked right after each post, so several tasks may queue before
     * one runs. runAfterServiceSelected runs on this worker thread, not the event thread.
     */
    public void setSelectedService(final Service service, final Runnable runAfterServiceSelected) {
        if(service == null) {
            assert false : "setSelectedService null?!";
            return;
        }
        overrideSelectedService = service;

        new Thread("setSelectedService") {

            public void run() {
                // Identity check, so an override set by a newer call is left in place.
                if(overrideSelectedService == service) {
                    overrideSelectedService = null;
                }
                while(serviceTree == null) {
                    ThreadUtilities.sleep(200); // waiting for serviceTree initialization
                }
                final AtomicBoolean selectionSuccessful = new AtomicBoolean();
                final Runnable taskSelectService = new Runnable() {
                    public void run() {
                        selectionSuccessful.set(serviceTree.selectService(service.getInternalService()));
                        if(selectionSuccessful.get()) {
                            serviceTree.requestFocusInWindow();
                        }
                    }
                };
                int retries = 0;
                do {
                    if(retries != 0) {
                        ThreadUtilities.sleep(100);  // wait before retrying the selection
                    }
                    SwingUtilities.invokeLater(taskSelectService);
                    retries++;
                } while(!selectionSuccessful.get() && retries < 15);
                if(selectionSuccessful.get()) {
                    if(runAfterServiceSelected != null) {
                        runAfterServiceSelected.run();
                    }
                }
                else {
                    Logs.warning("Failed to select service "+service.getName());
                }
            }
        }.start();
    }

    /**
     * Reads the selectedService field directly, so a pending override from setSelectedService is
     * not reflected here.
     */
    public GeneiousService getSelectedGeneiousService() {
        if(selectedService == null) {
            return null;
        }
        return selectedService.getInternalService();
    }

    /**
     * Delegates to the selected panel, which is non-null only after the first
     * servicesSelectionChanged.
     */
    public void refresh() {
        getSelectedServicePanel().refresh();
    }

    /**
     * The decision rests entirely on the selected panel, which needs servicesSelectionChanged to
     * have run once.
     */
    public boolean canClose() {
        return getSelectedServicePanel().canClose();
    }
}
