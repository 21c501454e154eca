/*
 * Builds and runs the main application window: a service tree on the left, the selected service's
 * panel in the middle, a help panel on the right, and a toolbar with a document filter box above
 * them. The constructor registers a ServicesController adapter and other callbacks with static
 * registries, initializeComponents then creates the visible parts, and the two
 * performInitialisation methods finish licence and service start-up. A selection change in the
 * tree drives servicesSelectionChanged, which swaps the centre panel, filter target, help text and
 * viewer actions. Shutdown goes through tryShutdown, which asks each subsystem for consent and
 * then stops services on background threads while timers offer a forced exit.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.components.GCheckBox;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceSupport;
import com.nordedex.core.services.ServicesController;
import com.nordedex.geneious.common.AppInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.SelectedDocumentsSource;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.DocumentOperationRegistry;
import com.nordedex.iseek.plugin.PluginLoader;
import com.nordedex.iseek.standard.preferences.PreferencesSetup;
import com.nordedex.utilities.ErrorMessages;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FocusUtilities;
import com.nordedex.utilities.FrameMonitor;
import com.nordedex.utilities.GeneiousRuntime;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.StatusBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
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
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.Bootstrap;
import unnamed.Logger;

public class ISeekFrame extends DocumentFrame {

    /**
     * Per-user preference node shared by this class. It holds the window bounds, extended state
     * and the hidden-Evolve flag, and is also handed to the service tree split pane.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(ISeekFrame.class);

    private MenuHelper menuHelper;
    private ActionPanelManager actionPanelManager = new ActionPanelManager();
    /**
     * Stays null until initializeComponents creates it; setSelectedServices polls this field and
     * will not touch the tree before it is set.
     */
    ServiceTreePanel serviceTree = null;

    private CollapsableSplitPane serviceTreeSplit;
    private SearchPanel filterBox;
    private JPanel toolBarPanel = new JPanel();
    /**
     * The selected panel when it implements FilterTarget, otherwise null; the filter box listener
     * sends its queries only here.
     */
    private FilterTarget currentFilterTarget = null;
    private ServicePanel selectedServicePanel = null;
    private Service selectedService = null;
    HelpPanel helpPanel;
    /**
     * Remembered so that the status listener added to it can be removed when the selection moves
     * to another service.
     */
    private Service previouslySelectedService;
    private JPanel servicePanelWrapper;
    /**
     * Set by setSelectedServices before the tree has caught up; while non-null it takes precedence
     * over the tree's own selection in getSelectedService and servicesSelectionChanged.
     */
    Service overrideSelectedService;
    private ServicesController mainFrameHelper;

    /**
     * Applied as the minimum width of the centre panel so the split panes cannot squeeze it below
     * 100 pixels.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;

    /**
     * Null when hang checking is turned off by the disableHangChecking system property, so every
     * use checks for null first.
     */
    private HangWatcher hangWatcher;

    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * One-shot flag set by servicesSelectionChanged; the next controller setHelpText call clears
     * it and is dropped instead of being shown.
     */
    private boolean ignoreNextSetHelpText = false;

    private static final String KEY_HIDE_EVOLVE = "hideEvolveButton";

    /**
     * savePreferences writes both the normal and the maximized variants of these keys, but
     * loadPreferences reads back only the normal width, height, x, y and the extended state.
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
     * Static and set only once, at the end of
     * performInitialisationAfterMainFrameHasBeenInitialised; it is never reset here.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    /**
     * Records that expanding the viewer hid the help panel, so that collapsing the viewer can show
     * the panel again.
     */
    private boolean helpWasVisible = false;

    /**
     * Refuses to run headless, then registers this frame with the static service,
     * document-selection and menu registries before any component exists. helpPanel, serviceTree,
     * filterBox and the viewer actions stay null until initializeComponents runs, so the callbacks
     * that use them must not fire before it.
     */
    public ISeekFrame(String title) {
        if(Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");
        }
        // Adapter handed to ServiceSupport, PreferencesSetup, MenuHelper and NavigationHistory so
        // they can query and drive the frame without holding a reference to it; most methods
        // forward to a frame method or to helpPanel.
        mainFrameHelper = new ServicesController() {
            @Override
            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            @Override
            public Service getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            @Override
            public void setSelectedServices(List<Service> services, Runnable callback, boolean runOnFailure) {
                ISeekFrame.this.setSelectedServices(services, callback, runOnFailure);
            }

            @Override
            public void helpPanelViewerSelected(String title, Icon icon, JComponent component, AnnotatedDocument[] selectedDocuments, DocumentViewer chosenViewer) {
                helpPanel.helpPanelViewerSelected(title, icon, component, selectedDocuments, chosenViewer);
            }

            @Override
            public void documentTableSelectionChanged() {
                helpPanel.checkViewerDocumentsExist();
                ViewCoordinator.refreshDocumentSelection();
                // The expand and split actions need at least one selected document; a panel that
                // is not a DatabaseServicePanel leaves their enabled state unchanged here.
                ServicePanel selectedServicePanel = getSelectedServicePanel();
                if (selectedServicePanel instanceof DatabaseServicePanel) {
                    DatabaseServicePanel panel = (DatabaseServicePanel)selectedServicePanel;
                    setViewerActionsEnabled(panel.getSelectedDocuments().size() > 0);
                }
            }

            @Override
            public void documentTabelModelChanged() {
                menuHelper.getStandardActions().refreshActionStates();
            }

            @Override
            public boolean isTutorialShowing() {
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            @Override
            public void setViewerExpanded(boolean expanded) {
                ISeekFrame.this.setViewerExpanded(expanded, false);
            }

            @Override
            public void setHelpText(String title, String helpText) {
                // Drops exactly one call after servicesSelectionChanged sets the flag, so the
                // service description just shown is not replaced at once by the next help text
                // set.
                GeneiousRuntime.ensureEventThread();
                if (ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(title, helpText);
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

        ServiceSupport.setController(mainFrameHelper);
        ServiceUtilitiesImplementation.setImplementation(this);

        // Other code asking for the selected documents receives all documents of the current
        // database panel, not just the highlighted rows; any other kind of panel yields an empty
        // array.
        SelectedDocumentsSource.register(new SelectedDocumentsSource() {

            @Override
            protected AnnotatedPluginDocument[] getDocuments() {
                ServicePanel selectedServicePanel = getSelectedServicePanel();
                if(selectedServicePanel instanceof DatabaseServicePanel) {
                    return DocumentSelection.DocumentSelectionQuery.documentsOf(((DatabaseServicePanel)selectedServicePanel).getAllDocuments());
                } else {
                    return new AnnotatedPluginDocument[0];
                }
            }
        });

        PreferencesSetup.install(mainFrameHelper);

        menuHelper = new MenuHelper(mainFrameHelper, new HelpActions.Handler() {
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
        // The navigation actions are created here but only installed into the menus later, by
        // initializeComponents.
        backwardsAndForwards = new NavigationHistory(menuHelper, mainFrameHelper);

        new FrameMonitor(1000, false, this);
        // Hang checking is on unless the disableHangChecking property is set to any value;
        // detected hangs go to ErrorReporter. The 90000 timeout used during start-up is cut to
        // 30000 once initialisation finishes.
        if (System.getProperty("disableHangChecking", null) == null) {
            hangWatcher = new HangWatcher(90000, new HangWatcher.Callback() {
                @Override
                public void onHang(String detailedMessage) {
                    ErrorReporter.report(detailedMessage);
                }
            });
        } else {
            hangWatcher = null;
        }
        GuiUtilities.setMainFrame(this);
        // Each error reported through ErrorMessages from now on opens its own modal error dialog.
        ErrorMessages.addListener(new ErrorMessages.Listener() {
            public void onError(String errorMessage) {
                Dialogs.showMessageDialog(errorMessage, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });
        setIconImage(IconUtilities.getImage("geneious_32.png"));
        ISeekMain.showStatus("Starting " + AppInfo.getFullName() + " ...");
        setTitle(title);
        // Starts document operations in their no-selection state before any service panel exists.
        DocumentOperationRegistry.updateSelectionState((DocumentSelection)null, (GeneiousAction)null);
        // The window decoration's close button does nothing by itself, so closing must go through
        // requestClose, where the shutdown checks can veto it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e) {
                //handle in requestClose();
            }
        });
        ViewCoordinator.register(this);
    }

    /**
     * The three actions are created in initializeComponents, so this must not be called before
     * that method has run.
     */
    private void setViewerActionsEnabled(boolean enabled) {
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    public void createServices() {
        ServiceRegistry.initialize();
    }

    /**
     * Loads the licence before setting the title, because the title is taken from the licence; the
     * listener keeps the title in step with later licence type changes. Loading taking over 500 is
     * logged as slow.
     */
    public void performInitialisationAfterISeekFrameCreated() {
        long startTime = Logger.startTimer();
        LicenseHolder.setLicense(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        Logger.logIfSlow(startTime, 500, "loading license.");
        GeneiousLicenseImplementation.checkForOriginalLicenseClass();

        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                setTitle(GeneiousLicenseImplementation.getFrameTitle());
            }
        });

        checkForBuggyJavaVM();
    }

    private static void checkForBuggyJavaVM() {
        // Warns only for a 64-bit VM on macOS whose java.version starts with "1.6.0_" and has an
        // update number of 17 or lower.
        if(SystemUtilities.isMac() && SystemUtilities.is64BitVM()) {
            String version = System.getProperty("java.version");
            String prefix = "1.6.0_";
            if(version != null && version.startsWith(prefix)) {
                try {
                    String versionNum = version.substring(prefix.length());
                    // For "1.6.0_17" the suffix "17" parses and the warning shows; "1.6.0_20"
                    // passes silently; a suffix like "17-b04" fails to parse and only prints a
                    // stack trace.
                    int number = Integer.parseInt(versionNum);
                    if(number <= 17) {
                        Dialogs.showMessageDialog("<html>You are using an old version of Java for MacOS (" + version + ") that contains serious bugs that can crash Geneious.<br><br>" +
                                "Please update Java using \"Software Update\" in the Apple menu.</html>", "Please Update Java", null, Dialogs.DialogIcon.WARNING);
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs after the frame is up: error reporting starts, the hang timeout is shortened, the
     * initialised flag is raised, and then the bootstrap and services start. The diagnostic log
     * line is written only when both panels exist.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        ErrorReporter.initialize();
        if (hangWatcher != null) {
            hangWatcher.setTimeout(30000);
        }
        isFinishedInitializing.set(true);
        Bootstrap.initialize();
        ISeekServices.initialize(ISeekServices.getServices());
        if (servicePanelWrapper != null && helpPanel != null) {
            Logger.info("Main Frame initialization comlete. isVisible=" + isVisible() + " isShowing=" + isShowing() + " servicePanel.isShowing=" + servicePanelWrapper.isShowing() + " helpPanel.isShowing=" + helpPanel.isShowing() + " Valid=" + isValid() + " helpPanel pos=" + helpPanel.getLocation());
        }
    }

    public static void showWelcomeDialog(Component parent, SimpleListener doneListener) {
        WelcomeDialog.show(parent, doneListener);
    }

    /**
     * True while the welcome dialog is open or at any time after initialisation has finished.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return WelcomeDialog.isShowing() || isFinishedInitializing.get();
    }

    /**
     * Counterpart to tryShutdown with isQuit false: restarts preference flushing and plugins and
     * resumes document operations on a background thread, off the event thread.
     */
    public void startupAfterShutdown() {
        new Thread("Start plugins after shutdown") {
            @Override
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                PluginLoader.startPlugins();
                DocumentOperationRegistry.resumeOperations();
            }
        }.start();
    }

    /**
     * Quits with a confirmation and the delay dialogs. When the quit goes ahead, tryShutdown still
     * returns false, so the window framework never closes the frame itself; the process ends
     * through doExit.
     */
    public boolean requestClose() {
        return tryShutdown(true, true, null, null);
    }

    /**
     * Tries the operations required for shutdown. If all the operations can shutdown, then a new Thread will
     * shut the services down.
     *
     * @param isQuit Set to true if the program is quitting, false if services shutting down but program will
     * keep running.
     * @param showResultDialog If true, a dialog will show after a long period of processing.
     * @param runOnShutdownStarted Run once the services have shut down when the program keeps running.
     * @return false if an operation prevented shutdown or the program is quitting, otherwise true.
     */
    public boolean tryShutdown(final boolean isQuit, final boolean showResultDialog, final Runnable runOnShutdownStarted, final AtomicReference<String> resultType) {
        // The consent checks run in order and the first refusal returns false before anything has
        // been stopped, so a cancelled quit leaves every service running.
        GeneiousRuntime.ensureEventThread();
        final AtomicBoolean shutdownFinished = new AtomicBoolean(false);
        final long shutdownStartedMillis = System.currentTimeMillis();
        if(isQuit) {
            if(!confirmClose()) {
                return false;
            }
        }
        if (!DocumentOperationRegistry.confirmShutdown()) {
            return false;
        }
        if (!ViewCoordinator.canShutdown()) {
            return false;
        }
        // A false result from helpPanel.clear vetoes the shutdown like the other checks.
        if(helpPanel != null && !helpPanel.clear()) {
            return false;
        }
        if (!ServiceSupport.canShutdown()) {
            return false;
        }
        if(isQuit) {
            // The licence is shut down only on a real quit, not when services are merely
            // restarted.
            if(!GeneiousLicenseImplementation.shutdown()) {
                return false;
            }
        }
        final String shutdownMessage = "Shutting down " + AppInfo.getName() + " services, this may take a while." +
                (isQuit ? "\nPlease do not terminate " + AppInfo.getName() + "." : "");
        // Created hidden; only the two timer threads below or the watchdog ever make it visible.
        final DelayDialog freezeDialog = new DelayDialog(ISeekFrame.this, shutdownMessage);
        // The backup decision is taken on the event thread before the worker starts, and only when
        // quitting.
        final boolean doBackup = isQuit ? BackupAction.checkLastBackupDate() : false;

        // Stops services off the event thread, then sets shutdownFinished so both timers stop
        // acting. A quit goes on to doExit; otherwise the dialog is hidden and the callback runs.
        new Thread("shutdown geneious") {
            @Override
            public void run() {
                ServiceSupport.shutdown();
                shutdownFinished.set(true);
                if(isQuit) {
                    doExit(freezeDialog, doBackup);
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            freezeDialog.setVisible(false);
                            if(runOnShutdownStarted != null) {
                                // The callback is queued behind the dialog hiding, so it runs on
                                // the event thread after the dialog has gone.
                                SwingUtilities.invokeLater(runOnShutdownStarted);
                            }
                        }
                    });
                }
            }
        }.start();

        // Watchdog that sleeps first, so the first prompt comes no sooner than 10 seconds after
        // start and then every 10 seconds while services are still stopping. For a non-quit
        // shutdown it only waits until the worker finishes.
        new Thread("ask user if they wish to force quit every 10 seconds") {
            @Override
            public void run() {
                if(!showResultDialog) {
                    return;
                }
                boolean confirmedQuit = false;
                while (!confirmedQuit) {
                    ThreadUtilities.sleep(10 * 1000);
                    if(shutdownFinished.get()) {
                        break;
                    }
                    if (isQuit) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                freezeDialog.setVisible(false);
                            }
                        });
                        // Yes exits at once with no backup; No shows the freeze dialog again and
                        // the loop waits another 10 seconds.
                        confirmedQuit = Dialogs.showYesNoDialog(
                                "<html>There are processes preventing " + AppInfo.getName() + " from exiting gracefully.<br>" +
                                        "Do you wish to exit " + AppInfo.getName() + " now?<br><b>This may cause data loss.</b></html>",
                                "Geneious Stuck", ISeekFrame.this, Dialogs.DialogIcon.WARNING);
                        if(confirmedQuit) {
                            doExit(freezeDialog, false);
                            break;
                        }

                        freezeDialog.setVisible(true);
                    }
                }
            }
        }.start();

        // Shows the freeze dialog only if shutdown is still running after this many seconds; if
        // services stop after 3 seconds, the dialog never appears. With showResultDialog false
        // neither this thread nor the watchdog does anything.
        final int delayBeforeShowingFreezeDialog = 10;
        new Thread("Wait until time to show shutdown dialog") {
            @Override
            public void run(){
                if(!showResultDialog) {
                    return;
                }
                ThreadUtilities.sleep(1000 * delayBeforeShowingFreezeDialog);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if(!shutdownFinished.get()) {
                            freezeDialog.setTitle("Shutting down...");
                            freezeDialog.setVisible(true);
                        }
                    }
                });
            }
        }.start();

        // The result is decided before the background work finishes: true means only that the
        // non-quit shutdown has started.
        if(isQuit) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hides the dialog and runs the backup when asked; any failure is reported and does not block
     * the exit. The exit is queued on the event thread first, and called directly after 5000 ms in
     * case the event thread never runs it.
     */
    final void doExit(final DelayDialog finalDialog, final boolean finalDoBackup) {
        new Thread("Do exit") {
            @Override
            public void run() {
                try {
                    if (!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                finalDialog.setVisible(false);
                            }
                        });
                        if (finalDoBackup) {
                            BackupAction.doBackup(null, false, true);
                        }
                    }
                } catch (Throwable t) {
                    ErrorReporter.reportWithDetails("An error occurred while checking backup status", t, null, null, Dialogs.DialogIcon.INFORMATION, true);
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    });
                    ThreadUtilities.sleep(5000);
                    System.exit(0);
                }
            }
        }.start();
    }

    private void loadPreferences() {
        // Defaults are 1100 by 720, and a normal window on macOS but maximized elsewhere.
        int width = PREFS.getInt(KEY_WIDTH, 1100);
        int height = PREFS.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(width, height));
        final int extendedState = PREFS.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? NORMAL : MAXIMIZED_BOTH);
        // On Linux the extended state is applied on a later event-thread turn rather than
        // immediately.
        if (!SystemUtilities.isLinux()) {
            setExtendedState(extendedState);
        }else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run(){
                    setExtendedState(extendedState);
                }
            });

        }
        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle r = getBounds();
        // With no saved position the frame is centred: a 1920 by 1080 screen and a 1100 by 720
        // frame give x = 410 and y = 180.
        int x = PREFS.getInt(KEY_X, (screenSize.width - r.width) / 2);
        int y = PREFS.getInt(KEY_Y, (screenSize.height - r.height) / 2);
        setLocation(x, y);
        // Pulls the window back onto a screen when the saved position lies off the current
        // displays.
        GuiUtilities.ensureWindowIsOnScreen(this);
        // Every move, resize or state change saves the bounds; savePreferencesSoon defers the save
        // to the event queue so it reads the bounds after the event has been handled.
        addComponentListener(new ComponentAdapter() {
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
            public void windowStateChanged(final WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }

    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    public void savePreferences() {
        // Nothing is saved while the frame is hidden, so the bounds of an invisible window never
        // overwrite the stored ones.
        if(!isVisible()) {
            return;
        }
        // the normal size is only stored for a direction in which the frame isn't maximized
        int extendedState = getExtendedState();
        // For MAXIMIZED_VERT the width and x go to the normal keys while the height and y go to
        // the maximized keys; MAXIMIZED_BOTH writes only the maximized keys for both directions.
        if(extendedState == NORMAL || extendedState == MAXIMIZED_VERT) {
            PREFS.putInt(KEY_WIDTH, getWidth());
            PREFS.putInt(KEY_X, (int)getLocation().getX());
        }
        else {
            PREFS.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            PREFS.putInt(KEY_MAXIMIZED_X, (int)getLocation().getX());
        }

        if(extendedState == NORMAL || extendedState == MAXIMIZED_HORIZ) {
            PREFS.putInt(KEY_HEIGHT, getHeight());
            PREFS.putInt(KEY_Y, (int)getLocation().getY());
        }
        else {
            PREFS.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            PREFS.putInt(KEY_MAXIMIZED_Y, (int) getLocation().getY());
        }

        PREFS.putInt(KEY_EXTENDED_STATE, getExtendedState());
        // helpPanel is null before initializeComponents, so an early save skips the help panel's
        // own settings.
        if(helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    /**
     * Must run after the constructor and before anything calls servicesSelectionChanged, since it
     * creates the tree, filter box, help panel and viewer actions that method uses. Menus and
     * window bounds are set up before the layout is built.
     */
    public void initializeComponents() {
        menuHelper.mainFrameInit();
        loadPreferences();
        PreferencesSetup.install(menuHelper.getToolBar());

        toolBarPanel.setBorder(new MatteBorder(0,0,1,0, Color.GRAY));
        JPanel treeAndStatusPanel = new JPanel(new BorderLayout());
        JPanel serviceTreeContent = new JPanel(new BorderLayout(0, 0));
        serviceTreeContent.add(treeAndStatusPanel, BorderLayout.CENTER);
        JPanel panelBelowTree = new GPanel(new BorderLayout(0,0));
        final JPanel evolvePanel = generateEvolvePanel();
        panelBelowTree.add(evolvePanel, BorderLayout.SOUTH);
        serviceTreeContent.add(panelBelowTree, BorderLayout.SOUTH);
        //on OS X the action panel goes underneath the services tree
        boolean hasStandaloneCustomiseButton = SystemUtilities.isMac();
        // On macOS the action panel sits in a strip under the service tree, with the Evolve panel
        // below it.
        if(hasStandaloneCustomiseButton) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.GRAY));

            JPanel buttonHolder = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            buttonHolder.add(actionPanelManager.getComponent(), BorderLayout.CENTER);
            panelBelowTree.add(buttonHolder, BorderLayout.CENTER);
        }

        servicePanelWrapper = new JPanel();
        this.servicePanelWrapper.setLayout(new BorderLayout());

        this.helpPanel = new HelpPanel(menuHelper);

        // split vertically between service panels, and help
        final JSplitPane helpServiceHorizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        helpServiceHorizontalSplit.setResizeWeight(1.0);
        helpServiceHorizontalSplit.setBorder(null);
        helpServiceHorizontalSplit.setLeftComponent(servicePanelWrapper);
        helpServiceHorizontalSplit.setRightComponent(helpPanel);

        addWindowListener(new WindowAdapter() {
            // The first time the window opens, keyboard focus goes to the service tree.
            @Override
            public void windowOpened(WindowEvent e) {
                serviceTree.getTree().requestFocusInWindow();
            }
        });

        // split horizontally between service tree and main panel
        serviceTreeSplit = new CollapsableSplitPane((JSplitPane.HORIZONTAL_SPLIT), serviceTreeContent, helpServiceHorizontalSplit, 252);
        serviceTreeSplit.setBorder(null);
        serviceTreeSplit.setPreferences(PREFS);

        backwardsAndForwards.installActions();

        JPopupMenu popup = new GPopupMenu();
        popup.add("Any Field");

        // Menu mask plus Alt plus F moves focus to the filter box; the same keystroke is shown in
        // the box's tooltip.
        GeneiousActionOptions focusFilterOptions = new GeneiousActionOptions("Focus Filter")
        .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK|InputEvent.ALT_MASK));
        filterBox = new SearchPanel("Filter", null, true);
        String keyCombination = GuiUtilities.getStringForKeyStroke(focusFilterOptions.getShortcut());
        filterBox.setToolTipText("Filter documents by... (" + keyCombination + ")");
        filterBox.addSearchPanelListener(filterListener);
        menuHelper.addAction(new GeneiousAction(focusFilterOptions) {
            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        });

        // GridBag keeps the branding image, filter box and toolbar button in a single row; the bar
        // is opaque only on Linux.
        final JToolBar filterToolBar = new JToolBar();
        filterToolBar.setFloatable(false);
        filterToolBar.setLayout(new GridBagLayout());
        filterToolBar.setOpaque(SystemUtilities.isLinux());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(1, 0, 1, 8);
        addBrandingImage(filterToolBar, constraints);
        filterToolBar.add(filterBox, constraints);
        filterToolBar.add(menuHelper.getStandardActions().getToolbarAction().asToolbarButton());

        toolBarPanel.setLayout(new BorderLayout(0,0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);

        toolBarPanel.add(filterToolBar, BorderLayout.EAST);
        JPanel toolbarAndServicePanel = new JPanel(new BorderLayout(0, 0));
        toolbarAndServicePanel.add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout(0,0));

        getContentPane().add(toolbarAndServicePanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        serviceTree = new ServiceTreePanel(ServiceRegistry.getTreeRoot(), true);

        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                servicesSelectionChanged();
            }
        });

        // if there are unsaved changes, remove the possibility of changing service
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionListener() {

            public boolean allowSelect(TreePath[] selectionPaths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }

            public boolean allowDeselect(TreePath[] selectionPaths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }
        });
        treeAndStatusPanel.add(serviceTree, BorderLayout.CENTER);
        treeAndStatusPanel.add(StatusBar.create(), BorderLayout.SOUTH);

        // Shift plus menu mask plus O on macOS, or plus Enter elsewhere, toggles the expanded
        // document view.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions (new GeneiousActionOptions(
                "Expand Document View", null, null, null,
                GeneiousActionOptions.MainMenu.View, false, false,
                KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false)
               ,0.43)) {

            public void actionToggled(ActionEvent event, boolean selected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Opening a search in any database panel leaves the expanded view; setViewerExpanded does
        // nothing if it is not expanded.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });

        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            // When the tree side collapses while the tree has focus, focus moves to the document
            // table or the filter box so it is not left inside a hidden component.
            public void objectChanged() {
                 if(serviceTree.getTree().hasFocus()) {
                     if(getSelectedServicePanel() instanceof DatabaseServicePanel) {
                         ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                     } else {
                         filterBox.requestFocusInWindow();
                     }
                 }
            }
        });

        menuHelper.addAction(expandViewerAction);
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.50));
        splitLeftRight = new GeneiousAction(MenuHelper.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(MenuHelper.SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);

        // Assigned only after every action above has been added, so the menu bar includes them
        // all.
        menuHelper.assignMainFrameMenuBar(this);

        // and now for the initial state:
        this.validate();
        // Runs the selection logic once so the centre panel, filter box and help text match the
        // tree's starting selection, or show the default panel when there is none.
        servicesSelectionChanged();

        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focusing the tree brings back the selected service's description in the help
                // panel.
                setHelpTextToServiceHelp();
            }
        });
        UpgradeChecker.checkForUpgrade();
        // Repeats the upgrade check every 86,400,000 ms after the first check at start-up.
        new NamedTimer("UpgradeCheckTimer", 24 * 60 * 60 * 1000, new ActionListener() { //one day.
            public void actionPerformed(ActionEvent e){
                UpgradeChecker.checkForUpgrade();
            }
        }).start();

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e){}

            public void windowLostFocus(WindowEvent e) {
                //Lost focus on the main frame - refresh the tooltips
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Adds nothing when there is no branding file or it has no branding.image entry. A
     * branding.url that fails to parse still leaves the image button in place, just without a
     * click action.
     */
    private void addBrandingImage(JToolBar toolBar, GridBagConstraints constraints) {
        Map<String, String> brandingProperties = getBrandingProperties();
        if(brandingProperties == null) {
            return;
        }
        String imagePath = brandingProperties.get("branding.image");
        if(imagePath == null) {
            return;
        }
        Image image = Toolkit.getDefaultToolkit().createImage(imagePath);
        JButton imageButton = new JButton(new ImageIcon(image));
        imageButton.setBorderPainted(false);
        imageButton.setContentAreaFilled(false);
        imageButton.setFocusPainted(false);

        String url = brandingProperties.get("branding.url");
        if(url != null) {
            try {
                final URL brandingUrl = new URL(url);
                imageButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                imageButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SystemUtilities.openUrl(brandingUrl);
                    }
                });
            } catch(MalformedURLException ignored) {
                //do nothing
            }
        }

        toolBar.add(imageButton, constraints);
    }

    /**
     * Reads branding-properties.xml from the working directory as property elements with name and
     * value attributes; with duplicate names the last one wins. A missing file gives null, while
     * read or parse failures are rethrown unchecked and so propagate out of initializeComponents.
     */
    Map<String, String> getBrandingProperties() {
        File properties = new File("branding-properties.xml");
        if (!properties.exists()) {
            return null;
        }
        try {
            Element root = new FastSaxBuilder().build(properties).getRootElement();
            Map<String, String> result = new HashMap<String, String>();
            List<Element> children = root.getChildren("property");
            for (Element child : children) {
                String key = child.getAttributeValue("name");
                String value = child.getAttributeValue("value");
                result.put(key, value);
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the clickable Evolve strip shown under the service tree; the hover flag is shared
     * between the painter and the mouse listener.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean mouseIsOverEvolvePanel = new AtomicBoolean(false);
        final JPanel evolvePanel;
        evolvePanel  = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Color upGradient = new Color(0xFF8800);
                Color downGradient = new Color(0xB12900);
                // The gradient is brightened while the pointer is over the panel, and each enter
                // or exit repaints it.
                if(mouseIsOverEvolvePanel.get()) {
                    upGradient = upGradient.brighter();
                    downGradient = downGradient.brighter();
                }
                Graphics2D g2 = (Graphics2D)g;
                g2.setPaint(new GradientPaint(0,0,upGradient,0,getHeight(),downGradient));
                g.fillRect(0,0,getWidth(), getHeight());
            }
        };

        final GCheckBox hideEvolveButton = new GCheckBox("Hide the Evolve button", false);
        evolvePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseIsOverEvolvePanel.set(true);
                evolvePanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseIsOverEvolvePanel.set(false);
                evolvePanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release outside the panel's bounds is ignored, so pressing and then dragging
                // away cancels the click.
                if (e.getX() < 0 || e.getX() > evolvePanel.getWidth() || e.getY() < 0 || e.getY() > evolvePanel.getHeight()) {
                    return;
                }
                // The dialog receives the checkbox; after it closes, the checkbox state is stored
                // and visibility rechecked, which hides the panel when the user ticked it.
                LicenseMessages.show(ISeekFrame.this, hideEvolveButton);
                PREFS.putBoolean(KEY_HIDE_EVOLVE, hideEvolveButton.isSelected());
                checkEvolveButtonVisibility(evolvePanel);
            }
        });

        evolvePanel.setPreferredSize(new Dimension(10,20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0,0,0,1, Color.GRAY));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        final JLabel evolvePanelButton = new JLabel();

        // The label text depends on trial eligibility; it is set once now and again on every
        // licence type change.
        SimpleListener updateEvolveButton = new SimpleListener() {
            public void objectChanged() {
                if (GeneiousLicenseImplementation.isEligibleForTrial()) {
                    evolvePanelButton.setText("<html><font color=\"white\">Start <b>Free</b> Pro trial now</font></html>");
                } else {
                    evolvePanelButton.setText("<html><font color=\"white\"><b>" + "Evolve" + "</b> to Geneious Pro now</font></html>");
                }
            }
        };
        License.addLicenseTypeChangeListener(updateEvolveButton);
        updateEvolveButton.objectChanged();

        evolvePanel.add(evolvePanelButton);

        checkEvolveButtonVisibility(evolvePanel);

        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        // Visible only when the licence is not the Pro version and the user has not chosen to hide
        // it.
        evolvePanel.setVisible(!License.isProVersion() && !PREFS.getBoolean(KEY_HIDE_EVOLVE, false));
    }

    /**
     * updateAction is true only when called by the toggle action itself, whose selection has
     * already changed, so the no-op check is skipped in that case. Expanding while help is visible
     * hides it and sets helpWasVisible; collapsing later shows help again.
     */
    private void setViewerExpanded(boolean enabled, boolean updateAction) {
        if(!updateAction && enabled == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(enabled);
        if(enabled && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().helpAction.setSelected(false);
            helpWasVisible = true;
        } else if(!enabled && helpWasVisible) {
            helpPanel.setVisible(true);
            menuHelper.getStandardActions().helpAction.setSelected(true);
            helpWasVisible = false;
        } else {
            helpWasVisible = false;
        }
        // The cast requires the selected panel to be a DatabaseServicePanel; the viewer actions
        // are only enabled while such a panel has selected documents.
        DatabaseServicePanel panel = (DatabaseServicePanel)getSelectedServicePanel();
        panel.setDocumentTableCollapsed(enabled);
        // Focus is checked before the tree side collapses; if it was not in the table, it moves to
        // the selected viewer or else the filter box.
        boolean isTableFocused = FocusUtilities.hasFocusWithin(panel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(enabled);
        if(!isTableFocused) {
            DocumentViewerWrapper wrapper = panel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(wrapper != null && wrapper.getComponent() != null) {
                wrapper.getComponent().requestFocusInWindow();
            } else {
                filterBox.requestFocusInWindow();
            }
        }
    }

    /**
     * true splits top and bottom, false splits left and right, matching the two split actions; the
     * cast requires a DatabaseServicePanel.
     */
    private void splitViewer(boolean vertical) {
        DatabaseServicePanel panel = (DatabaseServicePanel)getSelectedServicePanel();
        panel.getDocumentTablePanel().getViewersPanel().split(vertical);
    }

    private NavigationHistory backwardsAndForwards;

    final void servicesSelectionChanged() {
        GeneiousRuntime.ensureEventThread();
        // An expanded view is collapsed first and the whole method runs again on a later turn, so
        // the panel swap happens with the normal layout.
        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            GeneiousRuntime.runLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }
        
        // Created once and reused for services without a custom panel and for the no-selection
        // case.
        if (defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }
        
        // service selection has changed
        selectedService = serviceTree.getSelectedService();
        List<Service> allSelectedServices = serviceTree.getExtraSelectedServices();
        // A pending override wins over the tree and drops any extra selections, so it always leads
        // to a single-service panel.
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            allSelectedServices = Collections.emptyList();
        }

        // Document operations are given an empty selection unless the service is a writable
        // database.
        if (selectedService == null || !(selectedService.getGeneiousService() instanceof WritableDatabaseService)) {
            DocumentOperationRegistry.updateSelectionState((DocumentSelection) null,(GeneiousAction) null);
        }
        Logger.debug("selected service =" + (selectedService != null ? selectedService.getName() : "null"));
        Logger.debug("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.getName() : "null"));
        filterBox.clearSearchText();

        menuHelper.serviceUnselected();

        if (previouslySelectedService != null) {
            previouslySelectedService.removeStatusListener(selectedServiceListener);
        }
        
        boolean changeServicePanel = false;
        
        // Extra selections produce a new combined DatabaseServicePanel each time; the primary
        // service's underlying service is cast to DatabaseService, and no status listener is
        // attached in this branch.
        if (selectedService != null && !allSelectedServices.isEmpty()) {
            selectedServicePanel = new DatabaseServicePanel((DatabaseService) selectedService.getGeneiousService(), allSelectedServices, menuHelper, mainFrameHelper, true, "");
            changeServicePanel = true;
        } else if (selectedService != null) {
            ServicePanel newServicePanel = defaultServicePanel;
            selectedService.addStatusListener(selectedServiceListener);
            if( selectedService.hasCustomPanel() ) {
                newServicePanel = selectedService.createPanel(menuHelper, mainFrameHelper);
            }
            // Panels are compared by identity: reselecting a service that uses the shared default
            // panel keeps it and does not fire servicePanelSelected again, while a custom panel is
            // newly created each time and always counts as a change.
            if(newServicePanel != this.selectedServicePanel) {
                if (this.selectedServicePanel!= null) {
                    this.selectedServicePanel.servicePanelUnselected();
                }
                this.selectedServicePanel = newServicePanel;
                changeServicePanel = true;
            }
            menuHelper.serviceSelected(selectedService);
        } else {
            // With nothing selected the panel becomes null here and is replaced by the default
            // panel further down.
            selectedServicePanel = null;
        }
        actionPanelManager.setService(selectedService);
        
        previouslySelectedService = selectedService;
        
        if(changeServicePanel) {
            if(selectedServicePanel != null) {
                selectedServicePanel.servicePanelSelected();
            }
        }


        if(selectedServicePanel != null) {
            // The filter box is enabled only for panels that implement FilterTarget; firing the
            // now cleared search text passes the empty filter on to the new target.
            filterBox.setEnabled(selectedServicePanel instanceof FilterTarget);
            if(selectedServicePanel instanceof FilterTarget) {
                currentFilterTarget = (FilterTarget)this.selectedServicePanel;
            } else {
                currentFilterTarget = null;
            }
            filterBox.fireSearchTextChanged();
        } else {
            filterBox.setEnabled(false);
        }
        
        if (selectedServicePanel == null) {
            selectedServicePanel = this.defaultServicePanel;
        }
        servicePanelWrapper.removeAll();
        // The minimum width is set every time, because the panel may be a new instance.
        selectedServicePanel.setMinimumSize(new Dimension(ISeekFrame.MIN_SERVICE_PANEL_WIDTH,0));
        this.servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        this.servicePanelWrapper.validate();
        selectedServicePanel.repaint();
        setHelpTextToServiceHelp();

        // With documents already selected, the next help text set is ignored so the service
        // description just shown stays in the help panel.
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            boolean shouldBeEnabled = ((DatabaseServicePanel)selectedServicePanel).getSelectedDocuments().size() > 0;
            if(shouldBeEnabled) {
                // keep the service help text instead of the next help text that is set
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(shouldBeEnabled);
        } else {
            setViewerActionsEnabled(false);
        }

        // Navigation history restarts with each service change, then the action states are
        // refreshed and focus returns to the tree.
        NavigationHistory.reset();
        menuHelper.getStandardActions().refreshActionStates();
        serviceTree.getTree().requestFocusInWindow();
    }

    private void setHelpTextToServiceHelp() {
        // With no selected service the help panel shows a welcome title and empty text; the call
        // is skipped while helpPanel is still null.
        String title = "Welcome to " + AppInfo.getName();
        String helpText = "";
        if(selectedService != null) {
            helpText = selectedService.getDescription();
            title = selectedService.getName();
        }
        if(helpPanel != null) {
            helpPanel.setHelpText(title, helpText);
        }
    }

    DefaultServicePanel defaultServicePanel;
    /**
     * Typing "abc" filters the current target by a CONTAINS query for "abc" on the default field;
     * stopping the search clears the filter. Nothing happens when there is no filter target.
     */
    private final SearchPanelListener filterListener = new SearchPanelListener() {

        public void searchStarted(String searchText) {
            Logger.debug("search started(" + searchText + ")");
            Condition condition = Condition.CONTAINS;
            SearchQuery query = SearchQuery.FACTORY.create(SearchQuery.DEFAULT_FIELD, condition, new Object[]{searchText});
            FilterTarget filterTarget = getFilterTarget();
            if (filterTarget != null) {
                filterTarget.filterBy(query);
                getSelectedServicePanel().repaint();
            }
        }

        public void searchStopped() {
            FilterTarget filterTarget = getFilterTarget();
            if(filterTarget != null) {
                filterTarget.clearFilter();
            }
        }
    };

    /**
     * Attached only to a single selected service; any real status change rebuilds the centre panel
     * on the event thread, while the add, remove and replace events are ignored.
     */
    ServiceListener selectedServiceListener = new ServiceListener() {

        public void onStatusChanged(Service service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if (newStatus != oldStatus) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        servicesSelectionChanged();
                    }
                });
            }
        }

        public void onServiceAdded(Service root, Service added) {  }
        public void onServiceRemoved(Service root, Service removed) {  }
        public void onServiceReplaced(Service root, Service replaced) {  }
    };

    public Service getSelectedService() {
        // The override set by setSelectedServices is reported even before the tree selection has
        // changed.
        if (overrideSelectedService != null)  {
            return overrideSelectedService;
        }
        return selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    public FilterTarget getFilterTarget() {
        return currentFilterTarget;
    }

    /**
     * Both file methods always throw, so no document is ever read from or written to a file
     * through this frame.
     */
    protected boolean readFromFile(File f) throws IOException {
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    protected boolean writeToFile(File f) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    @Override
    public JComponent getExportableComponent() {
        // Help content is exported instead of the service panel only when the help panel is
        // visible, lies in the focus path of the menu target and yields an exportable component.
        if(helpPanel != null && helpPanel.isVisible() && (FocusUtilities.isInFocusPath(helpPanel, menuHelper.getMenuTargetComponent()))) {
            JComponent actualHelpComponent = helpPanel.getCurrentComponent();
            JComponent exportableHelpComponent = actualHelpComponent != null ? getExportableComponent(actualHelpComponent) : null;
            if(exportableHelpComponent != null) {
                return exportableHelpComponent;
            }
        }
        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Walks down single-child panels to the first component that can be exported. A JPanel holding
     * only a JScrollPane returns the scroll pane's view; a panel with two children is returned as
     * it is.
     */
    private JComponent getExportableComponent(JComponent component) {
        JComponent c = component;
        while(c != null) {
            if(c instanceof DocumentViewerWrapper) {
                return c;
            }
            if(c instanceof Printable) {
                return c;
            }
            if(c instanceof Exportable) {
                return ((Exportable)c).getExportableComponent();
            }
            if(c instanceof JScrollPane) {
                Component view = ((JScrollPane)c).getViewport().getView();
                return view instanceof JComponent ? (JComponent) view : c;
            }
            if(c instanceof JPanel && c.getComponentCount() == 1) {
                Component child = c.getComponent(0);
                if(child instanceof JComponent) {
                    c = (JComponent) child;
                } else {
                    return c;
                }
            } else {
                return c;
            }
        }
        return null;
    }

    public void setSelectedServices(final List<Service> services, final Runnable callback, final boolean runOnFailure) {
        // An empty list fails the assertion when assertions are enabled and otherwise just
        // returns, leaving the selection unchanged.
        if(services.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }
        // The override makes getSelectedService report the target at once, before the background
        // thread has selected it in the tree.
        overrideSelectedService = services.get(0);
        new Thread("setSelectedService") {
            @Override
            public void run() {
                // Cleared right away, and only if no later call has replaced it with another
                // service.
                if (overrideSelectedService == services.get(0)) {
                    overrideSelectedService = null;
                }

                // Waits in 200 steps until initializeComponents has created the tree.
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean success = new AtomicBoolean();

                Runnable runnable = new Runnable() {
                    public void run() {
                        List<GeneiousService> geneiousServices = new ArrayList<GeneiousService>();
                        for (Service s : services) {
                            geneiousServices.add(s.getGeneiousService());
                        }
                        success.set(serviceTree.selectServices(geneiousServices));
                        if (success.get()) {
                            serviceTree.requestFocusInWindow();
                        }
                    }
                };

                // Up to 15 attempts on the event thread with 100 between them, about 1400 of
                // pauses in all. The callback runs on this background thread, both on success and,
                // when runOnFailure is set, on failure.
                int count = 0;
                do {
                    if (count != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(runnable);
                    count++;
                } while (!success.get() && count < 15);

                if (success.get()) {
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    if (runOnFailure && callback != null)   {
                        callback.run();
                    }
                    Logger.warn("Failed to select service " + services.get(0).getName());
                }
            }
        }.start();
    }

    public GeneiousService getSelectedGeneiousService() {
        // Unlike getSelectedService, this ignores the override and uses only the service last
        // applied by servicesSelectionChanged.
        if(selectedService == null) {
            return null;
        }
        return selectedService.getGeneiousService();
    }

    /**
     * With no selected panel there is nothing to protect, so closing is allowed.
     */
    public boolean canClose() {
        ServicePanel selectedServicePanel = getSelectedServicePanel();
        if(selectedServicePanel != null) {
            return selectedServicePanel.canClose();
        }
        return true;
    }

    private boolean confirmClose() {
        // Says Quit on macOS and Exit elsewhere. Cancel, closing the dialog, or any answer other
        // than the quit label returns false; the answer can be remembered under the
        // confirmExitProgram preference.
        String quit = (SystemUtilities.isMac() ? "Quit " : "Exit ") + Geneious.getName();
        if (!quit.equals(Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new String[] {quit, "Cancel"},
                "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit"), ISeekFrame.this, Dialogs.DialogIcon.QUESTION),
                "Are you sure you want to " + (SystemUtilities.isMac() ? "quit" : "exit") + " " + Geneious.getName() + "?", "confirmExitProgram", "Don't ask again"))) {
            return false;
        }
        return true;
    }

    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }
}
