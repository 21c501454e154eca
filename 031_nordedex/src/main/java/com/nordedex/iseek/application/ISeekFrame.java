/*
 * Builds and runs the application's main window, with a toolbar and filter box on top, a
 * collapsible service tree on the left, and the selected service's panel beside a help panel. The
 * constructor registers the frame and an anonymous MainFrameHelper with several global registries.
 * initializeComponents then lays out the widgets and creates the tree, and
 * servicesSelectionChanged swaps the service panel each time the tree selection, an override or
 * the service status changes. The getters and filter listener read the shared fields
 * selectedService, overrideSelectedService, selectedServicePanel and currentFilterTarget.
 * tryShutdown first runs steps that may cancel it, then hands the slow work, the force-quit
 * prompts and the delay dialog to background threads.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.components.GCheckBox;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.Documents;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.MainFrameControl;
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
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FocusUtilities;
import com.nordedex.utilities.FrameWatchdog;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.SettingsFiles;
import com.nordedex.utilities.SettingsFlusher;
import com.nordedex.utilities.StatusBar;
import com.nordedex.utilities.WarningReporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.Log;
import unnamed.ServiceUtilitiesHandler;

/**
 * Implements ServiceUtilitiesHandler, and the constructor registers this instance as the
 * implementation. Most members need initializeComponents to have run, because that is where
 * filterBox, serviceTree, helpPanel and the viewer actions are created.
 */
public class ISeekFrame extends DocumentFrame implements ServiceUtilitiesHandler {
    /**
     * A single Preferences node for the package holds the window geometry and the evolve-button
     * flag. serviceTreeSplit is also given this node for its own settings.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(ISeekFrame.class);
    ActionMenuManager menuHelper;
    /**
     * Updated with each new selection in servicesSelectionChanged; its panel is added to the
     * layout only on Mac.
     */
    private ServiceActionPanel actionPanelManager = new ServiceActionPanel();
    /**
     * Stays null until initializeComponents; setSelectedServices polls every 200 ms until it is
     * set.
     */
    ServiceTreePanel serviceTree = null;
    private CollapsableSplitPane serviceTreeSplit;
    SearchPanel filterBox;
    private JPanel toolBarPanel = new JPanel();
    /**
     * Points at the selected panel when that panel is a FilterTarget, otherwise null;
     * filterListener sends filter queries only to this target.
     */
    private FilterTarget currentFilterTarget = null;
    private ServicePanel selectedServicePanel = null;
    private ServiceNode selectedService = null;
    HelpPanel helpPanel;
    /**
     * Remembered so that the listener added to the last service can be removed when the selection
     * moves on.
     */
    private ServiceNode previouslySelectedService;

    private JPanel servicePanelWrapper;
    /**
     * When non-null, this wins over the tree selection in both getSelectedService and
     * servicesSelectionChanged, and the extra selections are dropped; setSelectedServices sets it.
     */
    ServiceNode overrideSelectedService;


    MainFrameHelper mainFrameHelper;
    /**
     * Used as the service panel's minimum width so the info split pane cannot squeeze it below 100
     * pixels.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;
    /**
     * Created in initializeComponents; setViewerActionsEnabled and setViewerExpanded use it, so
     * they must run after that method.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * Throws when headless because the frame needs a display. Otherwise it wires the helper
     * callbacks, control hooks, menu manager, navigation history and warning handler before
     * setting the icon, title and close behaviour. The layout is built later, in
     * initializeComponents.
     */
    public ISeekFrame(String title) {
        if (Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");
        }

        // This helper forwards calls to the frame. It is passed to ServiceManager,
        // PreferencesSetup, ActionMenuManager and NavigationHistory, so anything those hold can
        // reach the frame's selection and help panel.
        mainFrameHelper = new MainFrameHelper() {

            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            public ServiceNode getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            public void setSelectedServices(List<ServiceNode> services, Runnable onSuccess, boolean alwaysRunOnSuccess) {
                ISeekFrame.this.setSelectedServices(services, onSuccess, alwaysRunOnSuccess);
            }

            public void helpPanelViewerSelected(String serviceName, Icon serviceIcon, JComponent viewer, AnnotatedDocument[] documents, DocumentViewer documentViewer) {
                ISeekFrame.this.helpPanel.helpPanelViewerSelected(serviceName, serviceIcon, viewer, documents, documentViewer);
            }

            // The viewer actions are enabled only while a database panel has at least one selected
            // document; with other panel types their state is left as it was.
            public void documentTableSelectionChanged() {
                ISeekFrame.this.helpPanel.checkViewerDocumentsExist();
                PluginActionManager.updateActionStates();

                if (getSelectedServicePanel() instanceof DatabaseServicePanel) {
                    DatabaseServicePanel servicePanel = (DatabaseServicePanel)getSelectedServicePanel();
                    setViewerActionsEnabled(servicePanel.getSelectedDocuments().size() > 0);
                }
            }

            public void documentTabelModelChanged() {
                menuHelper.getStandardActions().refreshViewerActions();
            }

            public boolean isTutorialShowing() {
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            public void setViewerExpanded(boolean expand) {
                ISeekFrame.this.setViewerExpanded(expand, false);
            }

            public void setHelpText(String title, String message) {
                SettingsFlusher.checkFlush();


                // This is a one-shot flag: servicesSelectionChanged sets it when documents are
                // already selected, so the first help-text request after that is dropped and the
                // flag is reset.
                if(ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }


                helpPanel.setHelpText(title, message);
            }

            @Override
            public void showHelp() {
                helpPanel.showHelp();
            }

            // Restores the selected service's own help text, or the welcome title with empty text
            // when nothing is selected.
            public void resetHelpTextToDefault() {
                setHelpTextToServiceHelp();
            }

            @Override
            public void focusDocumentFilter(final char initialSearchText) {
                // requestFocusInWindow completes asynchronously, so the text is set on a later
                // event. For example, typing 'a' focuses the filter box and then makes its text
                // "a".
                filterBox.requestFocusInWindow();

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        filterBox.setSearchText("" + initialSearchText);
                    }
                });
            }
        };
        ServiceManager.setMainFrameHelper(mainFrameHelper);

        ServiceUtilitiesImplementation.setImplementation(this);
        // Lets other code select a service, run a basic search or read the shown documents
        MainFrameControl.setInstance(new MainFrameControl() {
            @Override
            protected void selectService(String serviceId) {
                // An unknown id returns at once without changing the selection or waiting.
                ServiceNode service = ServiceManager.getServiceById(serviceId);
                if (service == null) {
                    return;
                }
                mainFrameHelper.setSelectedService(service, null, false);
                // Waiting on the event thread would block the selection it waits for, so only
                // other threads poll. They check every 100 ms, with no time limit, until the
                // selected service has the requested id and, for a database panel, the panel's own
                // service has that id as well.
                if (!EventQueue.isDispatchThread()) {
                    // Wait until the requested service and its panel are selected
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                    ServiceNode newSelectedService = mainFrameHelper.getSelectedService();
                    while (servicePanel == null || newSelectedService == null
                            || !newSelectedService.getService().getUniqueID().equals(serviceId)
                            || servicePanel instanceof DatabaseServicePanel
                            && !((DatabaseServicePanel) servicePanel).getService().getUniqueID().equals(serviceId)) {
                        ThreadUtilities.sleep(100);
                        servicePanel = mainFrameHelper.getSelectedServicePanel();
                        newSelectedService = mainFrameHelper.getSelectedService();
                    }
                }
            }

            @Override
            protected void runBasicSearch(String searchTerm, String propertyName) {
                // The search task runs on its own thread, so the caller returns before the search
                // finishes.
                BasicSearchTask task = new BasicSearchTask(this, searchTerm, propertyName);
                new Thread(task, "Run basic search").start();
            }

            @Override
            protected AnnotatedPluginDocument[] getAllDocuments() {
                ServicePanel servicePanel = ISeekFrame.this.getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    return Documents.Converter.toPluginDocuments(((DatabaseServicePanel) servicePanel).getAllDocuments());
                }
                return new AnnotatedPluginDocument[0];
            }
        });

        com.nordedex.iseek.standard.preferences.PreferencesSetup.setMainFrameHelper(mainFrameHelper);
        // These help-menu callbacks act on helpPanel, which initializeComponents assigns.
        menuHelper = new ActionMenuManager(mainFrameHelper, new HelpMenu.Handler() {
            public void showHelp() {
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
        // Created here but installed in initializeComponents, once the layout exists.
        backwardsAndForwards = new NavigationHistory(menuHelper, mainFrameHelper);

        new FrameWatchdog(1000, false, this);

        GuiUtilities.setMainFrame(this);
        WarningReporter.setHandler(new WarningReporter.Handler() {
            @Override
            public void showWarning(String warningMessage) {
                Dialogs.showMessageDialog(warningMessage, "Error", null , Dialogs.DialogIcon.ERROR);
            }
        });

        setIconImage(IconUtilities.getImage("geneious_32.png"));

        ISeekMain.updateSplashStatus("Starting " + BuildInfo.i() + " ...");

        setTitle(title);

        // Clears any document selection left from before the frame existed.
        DocumentOperationManager.updateSelection((Documents) null, null);
        // The window system neither hides nor disposes the frame on close; closing goes through
        // requestClose or tryShutdown.
        setDefaultCloseOperation(ISeekFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
            }
        });

        PluginActionManager.initialize(this);
    }

    /**
     * All three viewer actions are enabled or disabled together. They are created in
     * initializeComponents, so this must run after it.
     */
    final void setViewerActionsEnabled(boolean enabled) {
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    /**
     * Creates all of the Services.
     */
    public void createServices() {
        // Delegates creation of every service to ServicesBootstrap.
        ServicesBootstrap.getServices();
    }

    public static boolean isTesting = false;

    /**
     * Loads the license and keeps the frame title in step with the license type.
     */
    public void performInitialisationAfterISeekFrameCreated() {
        // A warning is logged only when loading the license takes longer than 500 ms.
        long startTime = Log.startTimer();
        LicenseBridge.registerImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        Log.logIfSlow(startTime, 500, "loading license.");
        GeneiousLicenseImplementation.checkForOriginalLicenseClass();
        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        // The listener keeps the title in step with later license-type changes, not just the one
        // set here.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                setTitle(GeneiousLicenseImplementation.getFrameTitle());
            }
        });
    }

    /**
     * Causes the initialisation of all of the Services.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        // isFinishedInitializing is set before the startup tasks and services start, so
        // isWelcomeDialogOrFinishedInitializing reports true from this point on.
        ISeekMain.pauseHangChecking();

        ErrorReporter.initialize();
        isFinishedInitializing.set(true);
        unnamed.StartupTasks.start();
        ISeekServices.initialize(ISeekServices.create());

        // The diagnostic line is logged only when the layout has been built, because both fields
        // are null until initializeComponents.
        if(servicePanelWrapper != null && helpPanel != null) {
            Log.info("Main Frame initialization complete. isVisible=" + isVisible() + " isShowing=" + isShowing() + " servicePanel.isShowing=" + servicePanelWrapper.isShowing() + " helpPanel.isShowing=" + helpPanel.isShowing() + " Valid=" + isValid() + " helpPanel pos=" + helpPanel.getLocation());
        }
    }

    /**
     * Static, so it is shared by every frame; it goes from false to true once and is never reset
     * here.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    /**
     * Shows the welcome dialog.
     */
    public static void showWelcomeDialog(Component oComponentToGlassPane, final SimpleListener getRidOfFrameWelcomeComponents) {
        WelcomeDialogs.showWelcome(oComponentToGlassPane, getRidOfFrameWelcomeComponents);
    }

    /**
     * True once the welcome dialog is open or initialisation has finished, whichever comes first.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return WelcomeDialogs.isDialogOpen() || isFinishedInitializing.get();
    }

    /**
     * Causes the plugins to startup.
     */
    public void startupAfterShutdown() {
        // The steps run in order on a new thread: flushing timer, plugins, then document
        // operations. The caller therefore returns before the plugins have started.
        Runnable hang = new Runnable() {
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                PluginRegistry.startPlugins();
                DocumentOperationManager.resumeOperations();
            }
        };
        new Thread("Start plugins after shutdown"){@Override
        public void run() {hang.run();}}.start();
    }


    /**
     * Asks the user to confirm, then shuts down and exits.
     */
    public boolean requestClose() {
        // Asks for confirmation and checks the last backup date. Because exit is true, this
        // returns false both when the shutdown is cancelled and when it proceeds; the process ends
        // later through doExit.
        return tryShutdown(true, true, null, null);
    }

    /**
     * Returns false when the user declines or when any shutdown step vetoes. Otherwise it starts
     * the background threads and returns !exit: true after a services-only shutdown and false when
     * exiting. onFinish runs on the shutdown thread, and only when exit is false. checkBackup
     * controls whether the delay dialog is ever shown.
     */
    public boolean tryShutdown(boolean exit, boolean checkBackup, final Runnable onFinish, AtomicReference<String> exitError) {
        SettingsFlusher.checkFlush();
        final AtomicBoolean done = new AtomicBoolean(false);
        final long startTime = System.currentTimeMillis();
        final DelayDialog dialog;
        //Check to see if we want to really exit.
        if (exit) {
            // Only a full exit asks the user; a services-only shutdown goes straight to the veto
            // steps.
            if (!confirmClose()) {
                return false;
            }
        }

        // Each of these steps can cancel the shutdown.
        if (!DocumentOperationManager.shutdown()) {
            return false;
        }

        if (!PluginActionManager.shutdownActions()) {
            return false;
        }

        //clear any browsers
        if (helpPanel != null && !helpPanel.clear()) {
            return false;
        }


        if (!ServiceManager.shutdownServices()) {
           return false;
        }
        if (exit) {
            if (!GeneiousLicenseImplementation.shutdown()) {
                return false;
            }
        }


        // When exiting, a second line asks the user not to kill the process while it shuts down.
        String shutdown = "Shutting down " + BuildInfo.c() + " services, this may take a while.";
        if(exit) {
            shutdown += "\nPlease do not terminate " + BuildInfo.c() + ".";
        }
        dialog = new DelayDialog(this, shutdown);

        // The last backup date is checked only on a full exit; a services-only shutdown never
        // triggers a backup.
        final boolean checkBackupDate = exit ? BackupAction.checkLastBackupDate() : false;


        // The slow shutdown work runs in its own thread so that this method can return immediately.
        final Runnable hang = new Runnable() {
            public void run() {
                // Preferences are saved first, while the frame is still visible, because
                // savePreferences does nothing for a hidden frame.
                ISeekFrame.this.savePreferences();

                try {
                    ISeekMain.shutdown2(!exit || checkBackupDate, exitError != null);
                } catch (IOException e) {
                    exitError.set(e.getMessage());
                }
                // A timing line is logged only when the shutdown took more than 50 ms.
                long time = System.currentTimeMillis() - startTime;
                if(time > 50) {
                    Log.timing("Took " + time + " ms to shutdown");
                }
                // Both prompt threads read this flag and stop showing their dialogs once it is
                // set.
                done.set(true);
                // Without exit, the delay dialog is hidden on the event thread and onFinish runs
                // on this shutdown thread; with exit, doExit takes over.
                if(!exit) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setVisible(false);
                        }
                    });
                    if(onFinish != null) {
                        onFinish.run();
                    }
                } else {
                    doExit(dialog, checkBackupDate);
                }
            }
        };
        new Thread("shutdown geneious"){
            public void run() {
                hang.run();
            }}.start();

        // Give the user the option to force quit when it is taking too long on shutdown.
        new Thread("ask user if they wish to force quit every 10 seconds") {
            public void run() {
                // Each round waits in 500 ms steps until the timeout passes (10 s when exiting, 20
                // s otherwise), then prompts unless done is set. With exit true, the first prompt
                // appears after about 10 s, and then again after each Wait plus another 10 s.
                while(true) {
                    long startTime = System.currentTimeMillis();
                    int timeoutMillis = exit ? 10000 : 20000;
                    while(System.currentTimeMillis() - startTime < timeoutMillis) {
                        ThreadUtilities.sleep(500);
                    }
                    if (done.get()) {
                        return;
                    }
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            String message;
                            if(exit) {
                                message = BuildInfo.c() + " has taken more than " + timeoutMillis / 1000 + " seconds to shutdown.";
                            }
                            else {
                                message = "Uh oh, " + BuildInfo.c() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }
                            message += "\n\nYou can either wait for longer or force " + BuildInfo.c() + " to shutdown (not recommended).";

                            // A report is written to hang.log in the settings directory, and its
                            // path is added to the message; a failed write is only printed, and
                            // the prompt is still shown.
                            File thread = SettingsFiles.getFile("hang.log");
                            TalkbackReport report = TalkbackClient.getInstance().createReport(null);
                            try {
                                FileUtilities.writeTextToFile(thread, report.text);
                                message += "\n\nIf this continues to happen, please send the file " + thread + " to " + BuildInfo.d();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The force button reads "Shutdown Now" when exiting, otherwise
                            // "Shutdown " followed by the program name. It is compared with the
                            // chosen option to decide whether to force quit.
                            String shutdown = "Shutdown " + (exit ? "Now" : BuildInfo.c());
                            Object choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait", shutdown}, "Cannot Shutdown Services", dialog, Dialogs.DialogIcon.WARNING), message);
                            // done is checked again because the shutdown may finish while the
                            // dialog is open. Choosing Wait or closing the dialog also returns
                            // here.
                            if (done.get() || !shutdown.equals(choice)) {
                                return;
                            }
                            // Forcing unlocks the data directory before ending the process with
                            // status 10.
                            DataDirectoryLock.unlockQuietly();
                            System.exit(10);
                        }
                    });
                    // After a Wait, the delay dialog is shown again if the shutdown is still
                    // running and checkBackup is true.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            if (done.get()) {
                                return;
                            }
                            if (checkBackup) {
                                dialog.setVisible(true);
                            }
                        }
                    });
                }
            }}.start();

        // The delay dialog appears only when the shutdown takes longer than about one second and
        // checkBackup is true.
        new Thread("Wait until time to show shutdown dialog") {
            public void run() {
                ThreadUtilities.sleep(1000);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (done.get()) {
                            return;
                        }

                        if (checkBackup) {
                            dialog.setVisible(true);
                        }
                    }
                });
            }
        }.start();

        return !exit;
    }

    /**
     * Runs on a separate thread. It hides the delay dialog, runs the backup when asked, then exits
     * on the event thread. The exit in finally also happens after a backup error, which is
     * reported with an information icon.
     */
    final void doExit(final DelayDialog dialog, final boolean backup) {
        new Thread("Do exit") {
            public void run() {
                try {
                    if (!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                dialog.setVisible(false);
                            }
                        });
                        if (backup) {
                            BackupAction.doBackup(null, false, true);
                        }
                    }
                } catch (Throwable t) {
                    ErrorReporter.handleException("An error occurred while checking backup status", t, null, null, Dialogs.DialogIcon.INFORMATION, true);
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            System.exit(0);
                        }
                    });
                    // Exit anyway if the exit on the event thread does not happen
                    ThreadUtilities.sleep(5000);
                    // This second exit runs if the queued event-thread exit has not ended the
                    // process within 5 seconds.
                    System.exit(0);
                }
            }
        }.start();
    }

    /**
     * Defaults are 1100×720, maximized except on Mac. A saved iconified state becomes NORMAL so
     * the window does not open minimized. Only the non-maximized keys are read, so the values that
     * savePreferences writes to the maximized keys never size the restored window.
     */
    private void loadPreferences() {
        int width = PREFS.getInt(KEY_WIDTH, 1100);
        int height = PREFS.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(width, height));

        int state = PREFS.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? JFrame.NORMAL : JFrame.MAXIMIZED_BOTH);
        if (state == JFrame.ICONIFIED) {
            state = JFrame.NORMAL;
        }

        // On Linux the extended state is applied on a later event; on other systems it is applied
        // at once.
        if (SystemUtilities.isLinux()) {
            final int finalState = state;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setExtendedState(finalState);
                }
            });
        } else {
            setExtendedState(state);
        }

        // Without saved values the window is centred: on a 1920-wide screen with width 1100, x =
        // (1920 − 1100) / 2 = 410.
        Dimension screenSize = getToolkit().getScreenSize();

        Rectangle bounds = getBounds();
        setLocation(PREFS.getInt(KEY_X, (screenSize.width - bounds.width) / 2), PREFS.getInt(KEY_Y, (screenSize.height - bounds.height) / 2));

        // Pulls the window back when the saved position falls outside the current screens.
        GuiUtilities.ensureWindowIsOnScreen(this);

        // Every resize, move or state change schedules a save, so the stored geometry follows the
        // window without an explicit save step.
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
     * Defers the save until after the current event, when getExtendedState and the bounds reflect
     * the change.
     */
    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Does nothing while the frame is hidden or iconified. Each axis is stored separately: a
     * non-maximized axis goes to the normal keys and a maximized one to the maximized keys. For
     * example, MAXIMIZED_VERT stores width and x as normal values but height and y as maximized
     * values, and MAXIMIZED_BOTH stores all four as maximized values.
     */
    public void savePreferences() {
        if (!isVisible()) {
            return;
        }
        int extendedState = getExtendedState();
        if (extendedState == ICONIFIED) {
            return;
        }

        if (extendedState == NORMAL || extendedState == MAXIMIZED_VERT) {
            PREFS.putInt(KEY_WIDTH, getWidth());
            PREFS.putInt(KEY_X, (int)getLocation().getX());
        } else {
            PREFS.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            PREFS.putInt(KEY_MAXIMIZED_X, (int)getLocation().getX());
        }

        if (extendedState == NORMAL || extendedState == MAXIMIZED_HORIZ) {
            PREFS.putInt(KEY_HEIGHT, getHeight());
            PREFS.putInt(KEY_Y, (int)getLocation().getY());
        } else {
            PREFS.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            PREFS.putInt(KEY_MAXIMIZED_Y, (int)getLocation().getY());
        }
        PREFS.putInt(KEY_EXTENDED_STATE, getExtendedState());

        // helpPanel is null before initializeComponents, and the saves triggered by the listeners
        // can run before it exists.
        if(helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    /**
     * Set by servicesSelectionChanged and cleared by the helper's setHelpText after it skips one
     * call.
     */
    boolean ignoreNextSetHelpText = false;

    /**
     * Must run once after the constructor. It builds the menus, geometry, toolbar, split panes,
     * service tree and viewer actions, then calls servicesSelectionChanged to show the first
     * panel, and finally starts the upgrade checks.
     */
    public void initializeComponents() {
        menuHelper.mainFrameInit();

        loadPreferences();


        // Do preferences for document stuff.
        com.nordedex.iseek.standard.preferences.PreferencesSetup.setToolBar(menuHelper.getToolBar());

        //set up the size, position and layout of the components
        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));


        //Sort out the services and help panel on the left.
        final JPanel panel = new JPanel(new BorderLayout());

        // The left side stacks the service tree and status bar above the evolve panel.
        JPanel servicePanelContainer = new JPanel(new BorderLayout(0, 0));
        servicePanelContainer.add(panel, BorderLayout.CENTER);

        JPanel evolvePanelContainer = new GPanel(new BorderLayout(0, 0));
        JPanel evolvePanel = generateEvolvePanel();
        evolvePanelContainer.add(evolvePanel, BorderLayout.SOUTH);

        servicePanelContainer.add(evolvePanelContainer, BorderLayout.SOUTH);
        // On Mac the action panel sits in the evolve container beside the evolve panel, which gets
        // its own border.
        if (SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.gray));
            JPanel panel2 = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            panel2.add(actionPanelManager.getPanel(), BorderLayout.CENTER);
            evolvePanelContainer.add(panel2, BorderLayout.CENTER);
        }

        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        //add help or tutorial panel to the app.
        helpPanel = new HelpPanel(menuHelper);

        // A resize weight of 1 gives all extra width to the service panel, so the help panel keeps
        // its width when the window grows.
        JSplitPane infoSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        infoSplit.setResizeWeight(1);
        infoSplit.setBorder(null);
        infoSplit.setLeftComponent(servicePanelWrapper);
        infoSplit.setRightComponent(helpPanel);

        // The help panel's preferences are loaded when the window first opens; the listener then
        // removes itself so this happens only once.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                helpPanel.loadPreferences();
                final WindowAdapter listener = this;
                SettingsFlusher.runLater(() -> removeWindowListener(listener));
            }
        });

        // This split holds the left container and the info split, and collapsing it hides the
        // service tree; it keeps its settings in PREFS.
        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, servicePanelContainer, infoSplit, 252);
        serviceTreeSplit.setBorder(null);
        serviceTreeSplit.setPreferences(PREFS);

        backwardsAndForwards.install();

        // The searchField and Search menu.

        new GPopupMenu().add("Any Field");

        // The shortcut is the platform menu key plus Alt plus F, and the tooltip built below shows
        // the same keystroke.
        GeneiousActionOptions searchOptions = new GeneiousActionOptions("Focus Filter").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
        filterBox = new org.virion.jam.panels.SearchPanel("Filter", null, true);
        String shortcutString = GuiUtilities.getStringForKeyStroke(searchOptions.getShortcut());
        filterBox.setToolTipText("Filter documents by... (" + shortcutString + ")");
        filterBox.addSearchPanelListener(filterListener);

        menuHelper.addAction(new GeneiousAction(searchOptions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        });
        JToolBar rightToolbarPanel = new JToolBar();
        rightToolbarPanel.setFloatable(false);
        // GridBag places the optional branding button, the filter box and the search button in a
        // row with 8-pixel right insets; the toolbar is opaque only on Linux.
        rightToolbarPanel.setLayout(new GridBagLayout());
        rightToolbarPanel.setOpaque(SystemUtilities.isLinux());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 0, 1, 8);

        addBrandingImage(rightToolbarPanel, gbc);
        rightToolbarPanel.add(filterBox, gbc);
        rightToolbarPanel.add(menuHelper.getStandardActions().searchAction().asToolbarButton());

        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(rightToolbarPanel, BorderLayout.EAST);

        final JPanel toolPanel = new JPanel(new BorderLayout(0, 0));
        toolPanel.add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(toolPanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);


        // The tree is created after the layout because its selection listener and the first
        // servicesSelectionChanged call need servicePanelWrapper and filterBox.
        serviceTree = new ServiceTreePanel(ServicesBootstrap.getRootService(),  true);


        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                servicesSelectionChanged();
            }
        });

        // Selecting a new service, or adding one to the selection, is refused while the current
        // panel reports that it cannot close; with no panel it is always allowed.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.SelectionChangeListener() {

            @Override
            public boolean allowSelectionChange(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }

            @Override
            public boolean allowSelectionAddition(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }
        });

        panel.add(serviceTree, BorderLayout.CENTER);
        panel.add(StatusBar.createPanel(), BorderLayout.SOUTH);


        // The View-menu toggle uses Shift plus the menu key plus O on Mac and Shift plus the menu
        // key plus Enter elsewhere.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke((SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER), KeyEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                // Passing true skips the early return in setViewerExpanded, because the toggle has
                // already changed isSelected().
                setViewerExpanded(isSelected(), true);
            }
        };
        // When any database panel opens a search, the viewer is collapsed first.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });
        // When the split collapses while the tree has focus, focus moves to the document table of
        // a database panel, or to the filter box otherwise, so it does not stay in the hidden
        // tree.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            @Override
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
        splitLeftRight = new GeneiousAction(ActionMenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(ActionMenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);
        // The menu bar is assigned only after every action has been added, so all of them appear
        // in it.
        menuHelper.assignMainFrameMenuBar(this);

        validate();

        // The first call builds the initial service panel and sets the filter box state.
        servicesSelectionChanged();

        // Whenever the tree gains focus, the help text goes back to the selected service's help.
        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setHelpTextToServiceHelp();
            }
        });

        // Check for upgrades now and every 24 hours
        UpgradeChecker.startBackgroundCheck();
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the background check repeats every 24 hours
        // after the first one just above.
        new NamedTimer("UpgradeCheckTimer", 24 * 60 * 60 * 1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UpgradeChecker.startBackgroundCheck();
            }
        }).start();

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            // Turning the shared ToolTipManager off hides any tooltip on screen, and turning it
            // back on lets tooltips show again when the window regains focus.
            public void windowLostFocus(WindowEvent e) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Adds nothing when the properties file or its branding.image entry is missing. The image is
     * loaded from that file path, and a branding.url that is missing or malformed leaves a plain
     * button with no link.
     */
    private void addBrandingImage(JToolBar rightToolbarPanel, GridBagConstraints gbc) {
        Map<String, String> properties = getBrandingProperties();
        if(properties == null) {
            return;
        }

        String image = properties.get("branding.image");
        if(image == null) {
            return;
        }
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image brandingImage = toolkit.createImage(image);
        JButton button = new JButton(new ImageIcon(brandingImage));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        String url = properties.get("branding.url");
        if(url != null) {
            try {
                final URL u = new URL(url);
                button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SystemUtilities.openUrl(u);
                    }
                });
            } catch (MalformedURLException e) {
                // Not a valid URL; the image is shown without a link
            }
        }
        rightToolbarPanel.add(button, gbc);
    }

    /**
     * Reads branding-properties.xml from the working directory and maps each property element's
     * name attribute to its value, so a duplicate name keeps the last value. It returns null when
     * the file is missing, and wraps read and parse errors in RuntimeException.
     */
    @SuppressWarnings({"unchecked"})
    Map<String, String> getBrandingProperties() {
        File file = new File("branding-properties.xml");
        if(!file.exists()) {
            return null; // The file doesn't exist
        }
        try {
            FastSaxBuilder saxBuilder = new FastSaxBuilder();
            org.jdom.Document doc = saxBuilder.build(file);
            Element root = doc.getRootElement();
            Map<String, String> result = new HashMap<String, String>();
            for (Element element : (List<Element>)root.getChildren("property")) {
                result.put(element.getAttributeValue("name"), element.getAttributeValue("value"));
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The panel paints a vertical gradient that brightens while the mouse is over it. A click
     * opens the evolve dialog, whose checkbox can hide the panel for good. The label and the
     * visibility follow license-type changes.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean mouseOver = new AtomicBoolean(false);


        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Color start = new Color(0xFF8800);
                Color end = new Color(0xB12900);
                if(mouseOver.get()) {
                    start = start.brighter();
                    end = end.brighter();
                }

                Graphics2D g2d = (Graphics2D)g;
                g2d.setPaint(new GradientPaint(0, 0, start, 0, getHeight(), end));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        final JCheckBox hideCheckBox = new GCheckBox("Hide the Evolve button", false);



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
                // The release must fall inside the panel's bounds, so a press dragged off the
                // panel does nothing. With a width of 200, a release at x = 250 is ignored.
                if (e.getX() >= 0 && e.getX() <= evolvePanel.getWidth() && e.getY() >= 0 && e.getY() <= evolvePanel.getHeight()) {
                    LicenseMessages.showEvolveDialog(ISeekFrame.this, hideCheckBox);
                    // The checkbox state is saved and visibility is re-checked at once, so ticking
                    // the box hides the panel immediately.
                    PREFS.putBoolean(KEY_HIDE_EVOLVE, hideCheckBox.isSelected());
                    checkEvolveButtonVisibility(evolvePanel);
                }
            }
        });
        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.gray));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        final JLabel label = new JLabel();
        // The label offers a trial when the license allows one, and an upgrade otherwise. The
        // listener runs once now and again on every license-type change.
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(GeneiousLicenseImplementation.isEligibleForTrial()) {
                    label.setText("<html><font color=\"white\">Start <b>Free</b> Pro trial now</font></html>");
                }else {
                    label.setText("<html><font color=\"white\"><b>Evolve</b> to Geneious Pro now</font></html>");
                }
            }
        };
        License.addLicenseTypeChangeListener(listener);
        listener.objectChanged();
        evolvePanel.add(label);
        checkEvolveButtonVisibility(evolvePanel);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }

    private static final String KEY_HIDE_EVOLVE = "hideEvolveButton";
    /**
     * Visible only when the license is not a pro version and the user has not chosen to hide the
     * panel.
     */
    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        evolvePanel.setVisible(!License.isProVersion() && !PREFS.getBoolean(KEY_HIDE_EVOLVE, false));
    }

    /**
     * Records that expanding the viewer hid the help panel, so that collapsing it can show the
     * panel again.
     */
    private boolean helpWasVisible = false;

    public static final String KEY_WIDTH = "width";
    public static final String KEY_X = "x";
    public static final String KEY_MAXIMIZED_WIDTH = "maximizedWidth";
    public static final String KEY_MAXIMIZED_X = "maximizedX";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_Y = "y";
    public static final String KEY_MAXIMIZED_HEIGHT = "maximizedHeight";
    public static final String KEY_MAXIMIZED_Y = "maximizedY";
    public static final String KEY_EXTENDED_STATE = "extendedState";

    /**
     * Returns early when the state would not change, unless the call comes from the keystroke. It
     * needs the selected panel to be a DatabaseServicePanel. Focus is sampled after the table
     * collapses but before the tree collapses; if it was outside the table panel, it moves to the
     * selected viewer or, failing that, to the filter box.
     */
    final void setViewerExpanded(boolean value, boolean fromKeyStroke) {
        if (!fromKeyStroke && value == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(value);
        // Expanding with help visible hides it and sets helpWasVisible. Collapsing later shows it
        // again, and every other path clears the flag.
        if(value && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().helpAction.setSelected(false);
            helpWasVisible = true;
        } else {
            if(!value && helpWasVisible) {
                helpPanel.setVisible(true);
                menuHelper.getStandardActions().helpAction.setSelected(true);
            }
            helpWasVisible = false;
        }
        DatabaseServicePanel panel = (DatabaseServicePanel)getSelectedServicePanel();
        panel.setDocumentTableCollapsed(value);
        boolean focusWasInside = FocusUtilities.hasFocusInside(panel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(value);
        if (!focusWasInside) {
            DocumentViewerWrapper wrapper = panel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if (wrapper != null && wrapper.getComponent() != null) {
                JComponent docViewer = wrapper.getComponent();
                docViewer.requestFocusInWindow();
            } else {
                filterBox.requestFocusInWindow();
            }
        }
    }

    /**
     * true splits top and bottom (splitTopBottom) and false splits left and right; the selected
     * panel must be a DatabaseServicePanel.
     */
    private void splitViewer(boolean vertical) {
        ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getViewersPanel().split(vertical);
    }

    /**
     * Each change of filter text becomes an any-field "contains" query on the current filter
     * target; with no target, both starting and clearing the filter do nothing.
     */
    private final SearchPanelListener filterListener = new SearchPanelListener() {
        // Listen for changes in the searchField content
        public void searchStarted(String text) {
            Log.debug("search started(" + text + ")");
            SearchQuery query = SearchQuery.Factory.createFieldQuery(SearchQuery.ANY_FIELD, Condition.CONTAINS, new Object[]{text});
            FilterTarget target = getFilterTarget();
            if (target != null) {
                target.filterBy(query);
                getSelectedServicePanel().repaint();
            }
        }
        public void searchStopped() {
            FilterTarget target = getFilterTarget();
            if (target != null) {
                target.clearFilter();
            }
        }
    };

    ServiceListener selectedServiceListener = new ServiceListener() {

        // Rebuilds the selection on the event thread only when the status really changes; the
        // child-service events are ignored.
        public void serviceStatusChanged(ServiceNode service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if(newStatus == oldStatus) {
                return;
            }
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }

        public void childServiceAdded(ServiceNode oldService, ServiceNode newService) {
        }

        public void childServiceRemoved(ServiceNode oldService, ServiceNode newService) {
        }

        public void childServiceUpdated(ServiceNode oldService, ServiceNode newService) {
        }


    };
    /**
     * Created lazily on the first selection change, and shown whenever no service is selected or
     * the selected service has no panel of its own.
     */
    DefaultServicePanel defaultServicePanel;


    
    private NavigationHistory backwardsAndForwards;

    /**
     * Updates the frame for the service selected in the service tree.
     */
    final void servicesSelectionChanged() {
        SettingsFlusher.checkFlush();

        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            // Run again once the viewer has been collapsed.
            SettingsFlusher.runLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }

        if (defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }

        selectedService = serviceTree.getSelectedService();

        // An override replaces the tree selection and drops any extra selected services.
        List<ServiceNode> extraSelectedServices = serviceTree.getExtraSelectedServices();
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            extraSelectedServices = Collections.emptyList();
        }

        // The document selection is cleared unless the new service is a writable database.
        if (selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            DocumentOperationManager.updateSelection((Documents)null, null);
        }

        Log.debug("selected service =" + (selectedService != null ? selectedService.getName() : "null"));
        Log.debug("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.getName() : "null"));


        // Clear the searchField for the old service
        filterBox.clearSearchText();

        // Menus are reset for the old service before the new service's menus are set further down.
        menuHelper.serviceUnselected();

        // stop listening to the old service
        if (previouslySelectedService != null) {
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }

        boolean servicePanelItemChanged = false;

        // With extra selected services, a new combined DatabaseServicePanel is built every time;
        // this requires the primary service to be a DatabaseService.
        if (selectedService != null && !extraSelectedServices.isEmpty()) {
            selectedServicePanel =  new DatabaseServicePanel((DatabaseService)selectedService.getService(), extraSelectedServices, menuHelper, mainFrameHelper, true, "");
            servicePanelItemChanged = true;
        } else if (selectedService != null) {
            // This variable holds the candidate panel: the default panel, unless the service makes
            // its own.
            ServicePanel oldSelectedServicePanel = defaultServicePanel;
            // listen to the new service. Get it's panel
            selectedService.addServiceListener(selectedServiceListener);

            if(selectedService.hasServicePanel()) {
                oldSelectedServicePanel = selectedService.createServicePanel(menuHelper, mainFrameHelper);
            }
            // Panels are compared by identity, so a service that returns the same panel instance
            // does not get unselected or selected again.
            if (oldSelectedServicePanel != selectedServicePanel) {
                // if we're getting a new ServicePanel, make sure to let the old one know
                // that it's no longer selected. We do this before replacing the old with the new,
                // to allow it to do some cleanup

                if (selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }

                servicePanelItemChanged = true;
                selectedServicePanel = oldSelectedServicePanel;
            }


            // update the menu for the service
            menuHelper.serviceSelected(selectedService);
        } else {
            selectedServicePanel = null;
        }

        actionPanelManager.updateForService(selectedService);

        // store the new service as the old one for next time
        previouslySelectedService = selectedService;


        // Tell a newly shown ServicePanel that it has been selected.
        if (servicePanelItemChanged && selectedServicePanel != null) {
            // Called only when a different panel has been installed, and after
            // previouslySelectedService has been updated.
            selectedServicePanel.servicePanelSelected();
        }


        // if searching is needed, enable the searchField...
        if (selectedServicePanel != null) {
            // Only FilterTarget panels enable the filter box. fireSearchTextChanged then
            // re-applies the box's text, which was cleared above, to the new target.
            filterBox.setEnabled(selectedServicePanel instanceof FilterTarget);
            if (selectedServicePanel instanceof FilterTarget) {
                currentFilterTarget = (FilterTarget) selectedServicePanel;
            } else {
                currentFilterTarget = null;
            }
            filterBox.fireSearchTextChanged();
        } else {
            // Otherwise disable it.
            filterBox.setEnabled(false);
        }


        //    Set the Services panel visible.
        if(selectedServicePanel == null) {
            // Falls back to the default panel so the wrapper is never left empty.
            selectedServicePanel = defaultServicePanel;
        }

        // Replaces the wrapper's content; validate lays out the new panel before it is repainted.
        servicePanelWrapper.removeAll();
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);


        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        setHelpTextToServiceHelp();

        // With documents already selected, the viewer actions are enabled and the next help-text
        // request is skipped; any other panel disables the actions.
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel servicePanel = (DatabaseServicePanel)selectedServicePanel;
            boolean enabled = servicePanel.getSelectedDocuments().size() > 0;
            if(enabled) {
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(enabled);
        } else {
            setViewerActionsEnabled(false);
        }

        NavigationHistory.refresh();
        menuHelper.getStandardActions().refreshViewerActions();

        // Ends with focus on the tree, so keyboard navigation continues from the new selection.
        serviceTree.getTree().requestFocusInWindow();
    }

    final void setHelpTextToServiceHelp() {
        // With no service selected, the title is "Welcome to " plus the program name and the text
        // is empty; nothing is shown before helpPanel exists.
        String helpUrl = "Welcome to " + BuildInfo.c();
        String helpText = "";
        if (selectedService != null) {
            helpText = selectedService.getHelp();
            helpUrl = selectedService.getName();
        }
        if (helpPanel != null) {
            helpPanel.setHelpText(helpUrl, helpText);
        }
    }

    /**
     * @return The currently selected Service.
     */
    public ServiceNode getSelectedService() {
        // A pending override is returned before the tree's selection.
        if (overrideSelectedService != null) {
            return overrideSelectedService;
        }
        return selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    /**
     * @return the selected filter target, if there is one
     */
    public FilterTarget getFilterTarget() {
        return currentFilterTarget;
    }

    /** Reading and writing files is not supported. **/

    protected boolean readFromFile(File file) throws IOException {
        // Both file hooks always throw, so this frame never reads or writes files.
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    protected boolean writeToFile(File file) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }


    /**
     * Get the component currently expected to be exported when File -> Export Image is selected.
     *
     * @return The component currently expected to be exported when File -> Export Image is selected.
     */
    public JComponent getExportableComponent() {
        // When the current menu target lies inside the visible help panel, that panel's current
        // component is unwrapped and exported. Otherwise, or when that yields null, the selected
        // service panel decides, and the result is null when there is no panel.
        if (helpPanel != null && helpPanel.isVisible()) {
            if (FocusUtilities.contains(helpPanel, menuHelper.getMenuTargetComponent())) {
                JComponent comp = helpPanel.getCurrentComponent();
                if (comp != null) {
                    comp = getExportableComponent(comp);
                }
                if (comp != null) {
                    return comp;
                }
            }
        }
        // Otherwise ask the ServicePanel
        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Finds the component to export inside the given one, unwrapping scroll panes and single-child panels.
     *
     * @param jc the component to start from
     * @return the component to export
     */
    private JComponent getExportableComponent(JComponent jc) {
        // Checks run in order: wrappers and Printables are returned as they are, an Exportable
        // supplies its own component, a scroll pane gives its view, and a panel with one
        // JComponent child is descended into. For example, a panel holding one scroll pane around
        // a table returns the table.
        while (jc != null) {
            if (jc instanceof DocumentViewerWrapper) {
                return jc;
            }
            if (jc instanceof Printable) {
                return jc;
            }
            if (jc instanceof Exportable) {
                return ((Exportable) jc).getExportableComponent();
            }
            if (jc instanceof JScrollPane) {
                final Component view = ((JScrollPane) jc).getViewport().getView();
                if (view instanceof JComponent) {
                    return (JComponent) view;
                }
                return jc;
            }
            // Panels with zero or several children, or whose only child is not a JComponent, are
            // returned as they are.
            if (jc instanceof JPanel && jc.getComponentCount() == 1) {
                Component c = jc.getComponent(0);
                if (c instanceof JComponent) {
                    jc = (JComponent) c;
                } else {
                    return jc;
                }
            } else {
                return jc;
            }

        }
        // Reached only when null is passed in.
        return null;
    }


    /**
     * Selects the given services in the service tree from a background thread.
     */
    public void setSelectedServices(List<ServiceNode> services, Runnable onSuccess, boolean alwaysRunOnSuccess) {

        // An empty list returns without doing anything; the assert fails only when assertions are
        // enabled.
        if (services.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }
        // The override is set on the calling thread, so getSelectedService returns the first
        // service at once. The thread clears it again on start if it still points at that service.
        overrideSelectedService = services.get(0);
        new Thread("setSelectedService") {
            public void run() {
                if (overrideSelectedService == services.get(0)) {
                    overrideSelectedService = null;
                }
                // Make sure service tree has been initialized.
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean success = new AtomicBoolean();
                Runnable setRunnable = new Runnable() {
                    public void run() {
                        List<GeneiousService> geneiousServices = new ArrayList<GeneiousService>();
                        for (ServiceNode service : services) {
                            geneiousServices.add(service.getService());
                        }
                        success.set(serviceTree.selectServices(geneiousServices));
                        if(success.get()) {
                            serviceTree.requestFocusInWindow();
                        }
                    }
                };
                // Makes up to 15 attempts, each run through invokeNowOrWait, with 100 ms sleeps
                // between them, giving about 1.4 s of waiting before it gives up.
                int tries = 0;
                do {
                    if (tries != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(setRunnable);
                    tries++;
                }
                while (success.get() == false && tries < 15);
                // onSuccess runs on this background thread. On failure it still runs if
                // alwaysRunOnSuccess is true, and a warning names the first service.
                if(success.get()) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    if (alwaysRunOnSuccess && onSuccess != null) {
                        onSuccess.run();
                    }
                    Log.warning("Failed to select service " + services.get(0).getName());
                }
            }
        }.start();
    }

    public GeneiousService getSelectedGeneiousService() {
        return selectedService == null ? null : selectedService.getService();
    }


    /**
     * Ask the current service panel if we can destroy the document window.
     *
     * @return false if can't close
     */
    public boolean canClose() {
        // With no panel selected, the frame may always close.
        ServicePanel servicePanel = getSelectedServicePanel();
        return servicePanel == null || servicePanel.canClose();
    }

    private boolean confirmClose() {
        // Mac wording uses "Quit" and other systems use "Exit". Only choosing the first button
        // returns true, and the "Don't ask again" answer is stored under the confirmExitProgram
        // key.
        String quitOrExit = (SystemUtilities.isMac() ? "Quit " : "Exit ") + Geneious.getName();
        String confirmQuitOrExit = "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit");
        String verb = SystemUtilities.isMac() ? "quit" : "exit";
        String choice = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new String[]{quitOrExit, "Cancel"}, confirmQuitOrExit, this, Dialogs.DialogIcon.QUESTION), "Are you sure you want to " + verb + " " + Geneious.getName() + "?", "confirmExitProgram", "Don't ask again");
        return quitOrExit.equals(choice);
    }

    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }


}
