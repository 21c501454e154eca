/*
 * Shows one or more document viewers for the current list of documents and keeps them in step with
 * selection, saves and outside changes. setDocuments first lets the user save pending edits and
 * notifies the old viewers, then copies the new documents. A background thread then picks viewer
 * factories, may skip or load internal documents, and hands the result back to the Swing event
 * thread. There handleSetDocumentComplete rebuilds a tab pane, a single viewer or an empty
 * placeholder. Viewers built there are linked through message handlers so a selection or message
 * from one is forwarded to the others, and their save actions are merged into one panel-wide save
 * action. Document, license and plugin listeners schedule rebuilds that can keep viewers with
 * unsaved edits, and a static listener list is told whenever the viewer set changes.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentNameAndURN;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.k;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentCache;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.BackwardsAndForwards;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.doctable.DownloadCancelPanel;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.NoViewersViewerFactory;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.plugin.RequireProVersionViewerFactory;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

import unnamed.al;

/**
 * The tabbed pane is replaced by a new one on every build, and previousComponent tracks whichever
 * child currently fills the CENTER of this panel: the tab pane, a single moved-out viewer panel,
 * or an empty placeholder.
 */
public class DefaultDocumentPanel extends JPanel {

    /**
     * Set to true when a reload starts and reset to false only when a non-clearing build finishes;
     * while true, getCurrentSelection returns null instead of a selection for a half-built panel.
     */
    private boolean ignoreStateGetting = false;
    private JTabbedPane tabbedPane;
    private DocumentViewerToolbar documentViewerToolbar;
    /**
     * The component currently added at CENTER; it is removed before the next build adds its own,
     * and getSelectedViewer and getCurrentComponent read it to find the visible viewer.
     */
    Component previousComponent;
    /**
     * Index of the last selected tab, or -1 before any tab was selected; changeListener uses it to
     * find the viewer the user is leaving.
     */
    private int oldTab = -1;
    /**
     * Set by focusExportableComponent when nothing is focusable yet, and consumed once at the end
     * of the next build so focus moves to the new viewer then.
     */
    private boolean focusViewerWhenHandleComplete = false;

    private DownloadCancelPanel downloadCancelPanel;

    /**
     * Added at NORTH on the first build; setDownloadAndCancelPanel places the download panel at
     * its SOUTH.
     */
    private JPanel titlePanel = new GPanel(new BorderLayout(0, 1));

    /**
     * Stores the last chosen tab title, keyed by the names of the factories shown, so the same
     * combination of viewers reopens on the same tab.
     */
    private static final Preferences PREFS = FilePreferences.userNodeForPackage(DefaultDocumentPanel.class);

    private static final Icons EXPAND_ICONS = IconUtilities.getIcons("expandViewer16.png");

    private GeneiousAction.ToggleAction expandViewerAction;

    /**
     * Shown in the help area whenever a viewer's getHelp returns null.
     */
    private static final String NO_HELP_HELP =
            "<i><font color=\"gray\">No help available for this viewer</font></i>";
    /**
     * Runs on every tab selection change and is also called directly with a null event at the end
     * of a multi-tab build. It asks to save edits in the tab being left, tells that viewer it is
     * no longer viewed, updates help text and stores the preferred tab.
     */
    private ChangeListener changeListener = new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
            // With zero or one tab there is nothing to switch from; this also makes the events
            // fired while tabs are first added during a build return at once.
            if (tabbedPane.getTabCount() <= 1)
                return;

            int selectedIndex = tabbedPane.getSelectedIndex();
            if (selectedIndex >= 0) {
                String selectedViewerName = tabbedPane.getTitleAt(selectedIndex);

                currentSelection.a(selectedViewerName);
                // Acts only when moving away from a real, different, still existing tab; for
                // example oldTab 3 is ignored once a rebuild leaves only 2 tabs.
                if (oldTab != -1 && selectedIndex != oldTab && oldTab < tabbedPane.getTabCount()) {
                    // Stored under the key built from currentViewers, so the newly selected title
                    // becomes the preferred view for this set of factories.
                    savePreferredView();
                    // Every tab holds an ExportablePanel whose child 0 is the
                    // DocumentViewerWrapper, because the build adds the wrapper before the toolbar
                    // panel.
                    DocumentViewerWrapper component = (DocumentViewerWrapper)((Container)tabbedPane.getComponentAt(oldTab)).getComponent(0);

                    // No prompt while a build restores the preferred tab, since
                    // programmaticallySettingTab is true only during that setSelectedIndex call.
                    if (!programmaticallySettingTab && component.isSaveActionEnabled()) {
                        GeneiousAction action = component.getSaveAction();
                        String oldTitleName = tabbedPane.getTitleAt(oldTab);
                        String selectedTitleName = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                        String dialogMessage = oldTitleName + " has unsaved changes. " +
                                "Do you want to save those changes so that they are shown in " + selectedTitleName + "?";

                        boolean doSave = Dialogs.showYesNoDialog(
                                dialogMessage +
                                        "\n\nNote: By choosing no, you can still change back to " + oldTitleName + " and save" +
                                        " later as long as you don't change the selected document(s).",
                                "Unsaved changes",
                                null, Dialogs.DialogIcon.QUESTION);
                        if (doSave) {
                            action.actionPerformed(null);
                            // A save action stays enabled while edits remain, so still being
                            // enabled after running it means the save did not succeed.
                            if (action.isEnabled()) {
                                Dialogs.showMessageDialog("Changes could not be saved.");
                            }
                        }
                    }

                    // The viewer being left is told with true here, while clearing all viewers
                    // passes false.
                    NoLongerViewedListener noLongerViewed = component.getNoLongerViewedListener();

                    if (noLongerViewed != null) {
                        Logs.fine("((Abortable)component).abort() from changeListener");
                        noLongerViewed.noLongerViewed(true);
                    }

                    // Focus and help text change only for tab switches not made by the build
                    // itself.
                    if (!programmaticallySettingTab) {
                        focusExportableComponent();

                        // Help comes from the factory at the same index in currentDisplayedViewers
                        // as the selected tab.
                        String helpTitle = currentDisplayedViewers.get(selectedIndex).getName() + " Help";
                        String helpHTML = currentDisplayedViewers.get(selectedIndex).getHelp();

                        mainFrameHelper.setHelpText(helpTitle, (helpHTML == null ? NO_HELP_HELP : helpHTML));
                    }
                }
                // Remembered so the next change can find the viewer being left.
                oldTab = tabbedPane.getSelectedIndex();
            }

            // Runs for every change once two or more tabs exist, even when no tab was selected
            // before.
            menuHelper.visibleViewerChanged();
        }
    };

    /**
     * Factories from the most recent build; getPrefKeyForViewers and the document restriction
     * check read them.
     */
    private DocumentViewerFactory[] currentViewers;
    /**
     * Factories for which a component was created in the current build, in creation order; help
     * text lookups index into it.
     */
    private List<DocumentViewerFactory> currentDisplayedViewers = new ArrayList<DocumentViewerFactory>();
    private k mainFrameHelper;
    /**
     * MAIN_FRAME enables the size check and forbids nothing; DOCUMENT_FRAME hides the expand,
     * new-window and help buttons and rejects action provider invocation.
     */
    private final ViewerLocation location;

    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";
    private PropertyChangeListener viewerFocusListener;

    /**
     * True when the only factory is a LoadDocumentsViewerFactory, that is loading was skipped as
     * too large or interrupted; removeDocumentRestriction then reloads without the size check.
     */
    private boolean isDocumentRestrictionInPlace;
    /**
     * True only around the setSelectedIndex call that restores a preferred tab, so changeListener
     * skips the save prompt, focus and help text.
     */
    private boolean programmaticallySettingTab;
    private MenuHelper menuHelper;

    /**
     * Needs a selected tab, since getTitleAt rejects an index of -1; changeListener calls it only
     * after checking the selected index is not negative.
     */
    private void savePreferredView() {
        PREFS.put(getPrefKeyForViewers(), tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
    }

    /**
     * Returns an empty string when no tab was ever chosen for this factory combination.
     */
    private String getPreferredView() {
        return PREFS.get(getPrefKeyForViewers(), "");
    }

    /**
     * Joins the factory names with a trailing underscore each, for example factories named Text
     * and Tree give "Text_Tree_"; the same factories in another order give a different key.
     */
    private String getPrefKeyForViewers() {
        StringBuilder sb = new StringBuilder();
        for (DocumentViewerFactory factory : currentViewers) {
            sb.append(factory.getName()).append("_");
        }
        return sb.toString();
    }

    /**
     * Must run on the Swing event thread, because setDocuments asserts it. The documents list is
     * created before setDocuments because that call clears and refills it, and the first build
     * creates the tab pane that later methods require.
     */
    public DefaultDocumentPanel(DocumentList documents, MenuHelper menuHelper, k mainFrameHelper, ViewerLocation location) {
        this.isDocumentRestrictionInPlace = false;
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.location = location;
        this.documents = new ArrayList<AnnotatedDocument>();
        // Updates the help area whenever keyboard focus moves inside this panel, using the viewer
        // of the selected tab.
        this.viewerFocusListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Focus events can arrive before the first build or while nothing is displayed.
                if (currentDisplayedViewers == null || tabbedPane == null || currentDisplayedViewers.isEmpty()) {
                    return;
                }
                if (GuiUtils.isCurrentFocusChildOf(DefaultDocumentPanel.this)) {
                    int index = tabbedPane.getSelectedIndex();
                    // A single viewer is moved out of the tab pane, leaving no selected tab, so
                    // index 0 is used, matching the first entry of currentDisplayedViewers.
                    if (index == -1) {
                        index = 0;
                    }
                    final String helpTitle =
                            currentDisplayedViewers.get(index).getName() + " Help";
                    final String helpText =
                            currentDisplayedViewers.get(index).getHelp();

                    // Deferred so the help text is set after the focus change has been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            mainFrameHelper.setHelpText(helpTitle, (helpText == null ? NO_HELP_HELP : helpText));
                        }
                    });
                }
            }
        };

        // Registered on the global focus manager, so dispose must be called to remove it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(viewerFocusListener);
        setDocuments(documents, null);
    }

    boolean pendingHandleSetDocuments = false;

    /**
     * Reloads the viewers for the current documents list on the event thread, waiting when called
     * from elsewhere. Returns false when the save prompt is cancelled or another save prompt is
     * already showing, in which case nothing is reloaded.
     */
    public boolean handleSetDocuments(final Runnable runWhenComplete) {
        // Set before any work so getCurrentSelection returns null until a non-clearing build
        // completes.
        ignoreStateGetting = true;
        final AtomicBoolean success = new AtomicBoolean(true);

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    success.set(false);
                    return;
                }

                // The large-document size check applies only in the main frame.
                handleSetDocuments(location == ViewerLocation.MAIN_FRAME, runWhenComplete);
            }
        });

        return success.get();
    }

    /**
     * clearResults shows an empty panel at once, so the old viewers disappear while the background
     * thread picks factories.
     */
    private void handleSetDocuments(boolean checkSize, final Runnable runWhenComplete) {
        if (pendingHandleSetDocuments) {
            return;
        }
        clearResults();
        startHandleSetDocumentsThread(checkSize, runWhenComplete);
    }

    /**
     * Generation counter; each background load captures its value, and a load whose value is no
     * longer current is aborted or its result ignored.
     */
    private int setDocumentsID = 0;

    /**
     * Starts the background part of a reload: checks the total size, picks factories, loads
     * internal documents if any factory needs them, and posts the result to the event thread.
     */
    private void startHandleSetDocumentsThread(final boolean checkSize, final Runnable runWhenComplete) {
        // The counter and the documents list are touched only on the event thread, so the snapshot
        // and increment below cannot race with setDocuments.
        Utils.assertIsDispatchThread();
        // The thread works on this copy, so later changes to documents do not affect it.
        final AnnotatedPluginDocument[] docs = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        // For example, a first call gets 1 and a second gets 2 before the first finishes; the
        // first load's abort checker then returns true and its completion only logs.
        final int setId = ++setDocumentsID;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean tooBig = false;
                // A single document is never treated as too big.
                if (checkSize && docs.length > 1) {
                    int totalSize = 0;
                    for (AnnotatedPluginDocument doc : docs) {
                        // Each document counts as its size plus 20000; two documents of 10,000,000
                        // give 10,020,000 and then 20,040,000, which passes 20,000,000 and marks
                        // the set too big.
                        totalSize += doc.getSize() + 20000L;
                        if (totalSize > 20000000) {
                            tooBig = true;
                            break;
                        }
                    }
                }

                int length = docs.length;
                final DocumentCache cache = new DocumentCache();
                boolean getInternalPluginDocuments = false;
                DocumentViewerFactory[] factories = DocumentViewerManager.a(docs, length);
                for (DocumentViewerFactory factory : factories) {
                    // One factory that needs loaded internal documents is enough to load them for
                    // all.
                    if (factory.loadInternalPluginDocuments()) {
                        getInternalPluginDocuments = true;
                        break;
                    }
                }

                // A too-big set is only restricted when loading is needed; the single placeholder
                // factory then shows a button to load anyway.
                if (tooBig && getInternalPluginDocuments) {
                    getInternalPluginDocuments = false;
                    factories = new DocumentViewerFactory[] {new LoadDocumentsViewerFactory("Large Documents", "The selected documents are very large may and take a long time to load. Click \"Load Documents\" if you wish to proceed.")};
                }

                List<AnnotatedPluginDocument> loadedDocs = Arrays.asList(docs);
                // With no factories there is nothing to load, so length 0 skips the load below.
                if (factories.length == 0) {
                    length = 0;
                }

                if(!getInternalPluginDocuments) {
                    loadedDocs = Arrays.asList(docs);
                }
                else {
                    if (length > 0) {
                        // The abort checker stops the load as soon as a newer reload has started.
                        boolean success = cache.loadInternalDocuments(loadedDocs, true, new DocumentCache.AbortChecker() {
                            @Override
                            public boolean shouldAbort() {
                                return setId != setDocumentsID;
                            }
                        });
                        // On a failed or aborted load no documents are passed on and a placeholder
                        // asks to start loading again.
                        if (!success) {
                            loadedDocs = new ArrayList<AnnotatedPluginDocument>();
                            factories = new DocumentViewerFactory[] {
                                    new LoadDocumentsViewerFactory("Loading Interrupted", "Loading of the selected documents was interrupted. Click \"Load Documents\" if you wish to start loading them again.")
                            };
                        }
                    }
                }
                final AnnotatedDocument[] loaded = loadedDocs.toArray(new AnnotatedDocument[loadedDocs.size()]);

                final DocumentViewerFactory[] finalFactories = factories;
                // Completion runs on the event thread because it rebuilds Swing components.
                Utils.invokeLaterReal(new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest reload is displayed; stale ones are dropped.
                        if(setId == setDocumentsID) {
                            handleSetDocumentComplete(false, loaded, finalFactories, cache, null);
                            menuHelper.refreshMenu();
                        } else if (docs.length != 0) {
                            Logs.info("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                        }
                        // runWhenComplete runs on its own low-priority thread whether or not this
                        // result was displayed; a null runnable is allowed since a Thread without
                        // a target does nothing.
                        Thread t = new Thread(runWhenComplete, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                        t.setPriority(2);
                        t.start();
                    }
                });
            }
        }, "handle set documents");
        // Priority 2 is just above Thread.MIN_PRIORITY, so loading yields to the user interface.
        t.setPriority(2);
        t.start();
    }

    /**
     * Resets the selection, forgets the save actions and synchronously builds an empty panel; as a
     * clearing build it leaves ignoreStateGetting set and saves no history state.
     */
    private void clearResults() {
        clearCurrentState();
        saveActions.clear();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                DefaultDocumentPanel.this.handleSetDocumentComplete(true, new AnnotatedDocument[0], new DocumentViewerFactory[0], new DocumentCache(), null);
            }
        });
    }

    /**
     * servicePanel is cast to DatabaseServicePanel, so any other panel type fails here. The action
     * runs in that panel's document panel once its viewer is expanded and all documents are
     * loaded.
     */
    public static void invokeActionProviderAction(ServicePanel servicePanel, final AnnotatedPluginDocument[] documents, final GeneiousActionOptions options) {
        final DocumentTablePanel dtp = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel();
        final DefaultDocumentPanel documentPanel = dtp.getDocumentPanel();
        dtp.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
            @Override
            public void run() {
                documentPanel.invokeActionProviderAction(options, documents);
            }
        });
    }

    /**
     * Finds a viewer whose action provider offers an enabled action matching options and runs it,
     * trying the selected tab first; if none matches it delegates to a database service panel tab,
     * else shows a message.
     */
    private void invokeActionProviderAction(final GeneiousActionOptions options, final AnnotatedPluginDocument[] documents) {
        if (location == ViewerLocation.DOCUMENT_FRAME) {
            throw new RuntimeException("annotationGenerator should not be called on document frame viewer");
        }
        // The tab pane exists once the constructor has run its first build.
        if (tabbedPane == null) {
            throw new RuntimeException("tabbed pane hasn't been initialised yet");
        }

        ThreadUtilities.invokeNowOrLater(new Runnable() {  //makes sure everything is initialised first
            public void run() {
                int firstDatabaseComponentIndex = -1;
                boolean invokedAction = false;
                // With zero tabs a single viewer fills the panel, handled in the else branch
                // through previousComponent.
                if (tabbedPane.getTabCount() != 0) {
                    int selectedIndex = tabbedPane.getSelectedIndex();
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    // the selected tab is tried first, then all tabs in order
                    int j = selectedIndex > 0 ? -1 : 0;
                    for (; j < tabbedPane.getTabCount(); j++) {
                        int tabIndex = j < 0 ? selectedIndex : j;
                        Component tabComponent = tabbedPane.getComponentAt(tabIndex);
                        // Service panel tabs are not asked directly; the index of such a tab is
                        // kept, a later one replacing an earlier one.
                        if (unwrapViewerComponent(tabComponent) instanceof ServicePanel) {
                            firstDatabaseComponentIndex = tabIndex;
                        } else if (invokeActionProviderAction(tabComponent, options, tabIndex, documents)) {
                            invokedAction = true;
                            break;
                        }
                    }
                    // Used only when no ordinary viewer ran the action; this recurses into the
                    // service panel's own document panel.
                    if (firstDatabaseComponentIndex != -1 && !invokedAction) {
                        DefaultDocumentPanel.invokeActionProviderAction((ServicePanel) unwrapViewerComponent(tabbedPane.getComponentAt(firstDatabaseComponentIndex)), documents, options);
                        return;
                    }
                } else {
                    Component c = unwrapViewerComponent(previousComponent);
                    if (c instanceof ServicePanel) {
                        DefaultDocumentPanel.invokeActionProviderAction((ServicePanel)c, documents, options);
                        return;
                    } else {
                        invokedAction = invokeActionProviderAction(previousComponent, options, -1, documents);
                    }
                }


                // Reached when no viewer offered an enabled action with this identifier.
                if (!invokedAction) {
                    Dialogs.showMessageDialog("This action cannot be performed unless the Sequence Viewer plugin is installed", "Cannot Perform Action", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        });
    }

    /**
     * Strips an ExportablePanel and then a DocumentViewerWrapper to reach the viewer's own
     * component; a null or other component is returned unchanged.
     */
    private static Component unwrapViewerComponent(Component c) {
        if (c instanceof ExportablePanel)
            c = ((ExportablePanel)c).getExportableComponent();
        if (c instanceof DocumentViewerWrapper)
            c = ((DocumentViewerWrapper)c).getComponent();
        return c;
    }

    /**
     * Returns true if the viewer provides an enabled action matching the given options
     */
    private boolean invokeActionProviderAction(Component c, GeneiousActionOptions options,
                                               int selectTabIndex, AnnotatedPluginDocument[] annotatedDocs) {
        // Matching searches the provider's other actions and one level of submenus, taking the
        // first enabled action whose identifier equals the one in options.
        Utils.assertIsDispatchThread();
        GeneiousAction action = null;
        if (c instanceof ExportablePanel) {
            c = ((ExportablePanel)c).getExportableComponent();
        }
        // The unwrapped component is assumed to be a DocumentViewerWrapper.
        DocumentViewerWrapper documentViewerWrapper = ((DocumentViewerWrapper)c);
        ActionProvider actionProvider = c != null ? documentViewerWrapper.getActionProvider() : null;

        if (actionProvider != null) {
            List<GeneiousAction> actions = actionProvider.getOtherActions();
            for (GeneiousAction action1 : actions) {
                if (action1 instanceof GeneiousAction.SubMenu) {
                    List<GeneiousAction> list = ((GeneiousAction.SubMenu)action1).getSubMenuActions();
                    for (GeneiousAction action2 : list) {
                        if (action2.isEnabled() && action2.getIdentifier().equals(options.getIdentifier())) {
                            action = action2;
                            break;
                        }
                    }
                } else if (action1.isEnabled() && action1.getIdentifier().equals(options.getIdentifier())) {
                    action = action1;
                }
                if (action != null) {
                    break;
                }
            }
            if (action == null) {
                return false;
            }
            List<AnnotatedDocument> annotatedDocuments = getDocuments();
            if (annotatedDocs.length == annotatedDocuments.size()) {
                for (int j = 0; j < annotatedDocuments.size() && annotatedDocs[j] == annotatedDocuments.get(j); j++) {
                }
                // The tab is selected and the viewer focused before the action runs, so the action
                // works in the visible viewer; -1 means the viewer is not in a tab.
                if (selectTabIndex != -1) {
                    tabbedPane.setSelectedIndex(selectTabIndex);
                }
                c.requestFocusInWindow();
                action.actionPerformed(null);
            }
        }
        // True whenever a matching enabled action was found.
        return action != null;
    }

    /**
     * Remove the LoadDocumentsViewerFactory if it is displayed in the tab panel
     */
    public void removeDocumentRestriction(Runnable runnable) {
        // Without a restriction the runnable runs at once on the calling thread.
        if (!isDocumentRestrictionInPlace) {
            if (runnable != null) runnable.run();
            return;
        }
        final Runnable webServiceRunnable = runnable;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // If the user cancels the save prompt, the runnable is never run.
                if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    return;
                }
                // Reloads without the size check so the large documents now load; the runnable
                // runs once the reload completes.
                handleSetDocuments(false, webServiceRunnable);
            }
        });
    }

    /**
     * Compares by identity, element by element in order; null counts as empty, so a null list
     * matches an empty panel, and the same documents in another order do not match.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedDocument> list) {
        List<AnnotatedDocument> currentlyViewedDocuments = getDocuments();
        if (list == null) {
            list = Collections.emptyList();
        }
        if (currentlyViewedDocuments == null) {
            currentlyViewedDocuments = Collections.emptyList();
        }

        if (list.size() != currentlyViewedDocuments.size()) {
            return false;
        }

        for (int j = 0; j < currentlyViewedDocuments.size(); j++) {
            if (list.get(j) != currentlyViewedDocuments.get(j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty selection with an empty view name, used while a reload is in progress.
     */
    private void clearCurrentState() {
        currentSelection = new DocumentPanelSelection(new ArrayList<DocumentNameAndURN>(), "");
    }

    /**
     * Records the shown documents and the preferred tab title; when
     * currentSelection.a(pendingSelection) returns true, the pending selection given to
     * setStateForSelection is used instead.
     */
    private void recordCurrentState(AnnotatedDocument[] annotatedDocs) {
        List<DocumentNameAndURN> documentNamesandURNs = DocumentNameAndURN.create(annotatedDocs);
        String preferredView = getPreferredView();
        currentSelection = new DocumentPanelSelection(documentNamesandURNs, preferredView);

        if (currentSelection.a(pendingSelection)) {
            currentSelection = pendingSelection;
        }
    }

    /**
     * Class names of every factory built since startup in any panel; the first build of a class is
     * exempt from the slow-creation warning, and only then is an initially enabled save action
     * rejected.
     */
    private static Set<String> initialisedViewers = new HashSet<String>();
    /**
     * Registered on every shown document and replaced on each build.
     */
    private DocumentListener documentListener;
    /**
     * Documents the current listener is registered on, so the next build can remove it from
     * exactly these.
     */
    private AnnotatedDocument[] currentlyDisplayedDocuments = new AnnotatedDocument[0];

    /**
     * @param alreadyDisplayedComponents a map from document viewer factory to already loaded viewer (may be null)
     */
    private void handleSetDocumentComplete(boolean isClearing,
                                           final AnnotatedDocument[] annotatedDocs,
                                           final DocumentViewerFactory[] factories,
                                           DocumentCache documentCache, Map<DocumentViewerFactory, DocumentViewerWrapper> alreadyDisplayedComponents) {
        // Rebuilds all viewers for annotatedDocs on the event thread, reusing the wrappers in
        // alreadyDisplayedComponents when a reload keeps them. The focus owner is taken first so
        // it can be restored after the components are replaced.
        final Component oldFocused = FocusManager.getCurrentManager().getFocusOwner();
        // Factory to wrapper, for tabbed viewers only; the reload runnables below share this map,
        // so they see the wrappers added later in this method.
        final Map<DocumentViewerFactory, DocumentViewerWrapper> wrappers = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

        Utils.assertIsDispatchThread();
        // The previous build's listener must be removed before documentListener is replaced, or
        // the old documents would keep triggering reloads.
        for (AnnotatedDocument doc : currentlyDisplayedDocuments) {
            doc.removeWeakReferenceDocumentListener(documentListener);
        }

        // The after-save variant also keeps viewers whose documents did not change; the on-change
        // variant, used for license and plugin changes, keeps only viewers with unsaved edits.
        final Runnable deferedReloadAfterSave = viewerReload(wrappers, annotatedDocs, true);
        final Runnable deferedReloadOnChange = viewerReload(wrappers, annotatedDocs, false);

        // If any viewer is still saving, the reload is postponed by 500 ms and checked again,
        // repeating until no save is in progress.
        final Runnable deferredReload = new Runnable() {
            @Override
            public void run() {
                if (isAnyViewerCurrentlySaving(wrappers.values())) {
                    //We were called during a save! It's going to fire off more change events that we shouldn't listen to
                    //so we set off a timer to check later
                    CallSoon.add(this, 500, true);
                } else {
                    deferedReloadAfterSave.run();
                }
            }
        };

        currentlyDisplayedDocuments = annotatedDocs;
        documentListener = new DocumentListener() {
            @Override
            public void documentChanged(AnnotatedPluginDocument document, boolean savedDocumentChanged) {
                // Only changes to the saved document trigger a reload, which is scheduled about
                // 500 ms later through CallSoon.
                if (!savedDocumentChanged) return;

                CallSoon.add(deferredReload, 500, true);
            }
        };
        for (AnnotatedDocument doc : currentlyDisplayedDocuments) {
            doc.addWeakReferenceDocumentListener(documentListener);
        }

        // Set before recordCurrentState because the preference key for the preferred tab is built
        // from currentViewers.
        currentViewers = factories;
        recordCurrentState(annotatedDocs);

        isDocumentRestrictionInPlace = currentViewers.length == 1 && currentViewers[0] instanceof LoadDocumentsViewerFactory;

        // The first build sets up the layout; later builds drop the old tab pane, removing
        // changeListener first so removeAll does not run it.
        if (tabbedPane == null) {
            setLayout(new BorderLayout());
            add(titlePanel, BorderLayout.NORTH);
            setOpaque(false);
            tabbedPane = new JTabbedPane();
        } else {
            tabbedPane.removeChangeListener(changeListener);
            tabbedPane.removeAll();
            tabbedPane = new JTabbedPane();
            tabbedPane.setBorder(null);
        }
        tabbedPane.addChangeListener(changeListener);

        // The old center component is removed before this build adds its own.
        if (previousComponent != null)
            remove(previousComponent);
        // Only the assertion below reads this.
        boolean unsavedChanges = hasUnsavedChanges();
        // A reload keeps its wrappers out of the no-longer-viewed notification; any other build
        // notifies every current viewer. Both paths empty currentViewerComponents and saveActions,
        // and the loop below fills them again.
        if (alreadyDisplayedComponents != null) {
            clearCurrentViewerComponents(alreadyDisplayedComponents.values());
        } else {
            assert !unsavedChanges : "oh no";  //the user should have been prompted to save changes if there are any
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }

        GuiUtils.delayedSetBusy();
        currentDisplayedViewers.clear();

        // The expanded state carries over to the new toggle action created for this build.
        boolean wasExpanded = false;
        if (expandViewerAction != null) {
            wasExpanded = expandViewerAction.isSelected();
        }
        // Toggling tells mainFrameHelper to expand or collapse the viewer to match the selection.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(
                new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, false), 0.33)) {
            public void actionToggled(ActionEvent event, boolean isChecked) {
                mainFrameHelper.setViewerExpanded(isSelected());
            }
        };
        expandViewerAction.setSelected(wasExpanded);

        // Maps each viewer's incoming message handler to its wrapper; every viewer's outgoing
        // handler forwards to all entries except its own.
        final Map<DocumentViewerMessageHandler, DocumentViewerWrapper> handlerMap = Collections.synchronizedMap(new HashMap<DocumentViewerMessageHandler, DocumentViewerWrapper>());

        // Both flags are shared by every viewer built here and guard the selection forwarding
        // below against echoes.
        final AtomicBoolean inSelectionHandler = new AtomicBoolean(false);
        final AtomicBoolean suppressCommunication = new AtomicBoolean(false);

        boolean containsProComponent = false;
        boolean checkedProComponent = false;
        // Old license and plugin listeners are removed before building; new ones are registered
        // after the loop.
        reloadIfLicenseChanges(null);
        reloadIfPluginChanges(null);
        // Factories are added in the order of the ViewPrecedence enum values, and in array order
        // within a precedence, which fixes the tab order.
        for (DocumentViewerFactory.ViewPrecedence viewPrecedence : DocumentViewerFactory.ViewPrecedence.values()) {

            for (int i = 0; i < factories.length; i++) {
                if (factories[i].getPrecedence() == viewPrecedence) {
                    // Outside the main frame, factories not displayable in a secondary frame are
                    // skipped.
                    if (location != ViewerLocation.MAIN_FRAME && !factories[i].isDisplayableInSecondaryFrame()) {
                        continue;
                    }
                    long t = System.currentTimeMillis();
                    DocumentViewer viewer = null;
                    Utils.assertIsDispatchThread();
                    DocumentViewerWrapper wrapper = null;
                    // A wrapper kept by a reload is reused with its viewer and unsaved edits.
                    if (alreadyDisplayedComponents != null) {
                        wrapper = alreadyDisplayedComponents.get(factories[i]);
                        if(wrapper != null) {
                            viewer = wrapper.getDocumentViewer();
                        }
                    }

                    // Set once any pro-only factory is present; it turns on the license listener
                    // after the loop.
                    if (!checkedProComponent && factories[i].isProOnly()) {
                        checkedProComponent = true;
                        containsProComponent = true;
                    }
                    DocumentViewerWrapper viewerWrapper;
                    if(wrapper != null) {
                        viewerWrapper = wrapper;
                    } else {
                        // In the free version a pro-only factory is replaced by a placeholder
                        // viewer with an upgrade message.
                        if (factories[i].isProOnly() && !License.isProVersion()) {
                            String message = "This viewer is not available in the free version of " + Program.name() + ". Please consider upgrading to " + License.proVersionName();
                            viewer = new RequireProVersionViewerFactory(factories[i].getName(), factories[i].getName(), message).createViewer(annotatedDocs);
                        } else {
                            try {
                                viewer = factories[i].createViewer(annotatedDocs);
                            } catch (Exception ex) {
                                ErrorUtilities.handleException(ex);
                                viewer = null;
                            }
                        }
                        viewerWrapper = new DocumentViewerWrapper(viewer, annotatedDocs, this);
                    }

                    if (viewer != null) {

                        final DocumentViewerMessageHandler incomingMessageHandler = viewer.getIncomingMessageHandler();
                        if (incomingMessageHandler != null) {
                            handlerMap.put(incomingMessageHandler, viewerWrapper);
                        }
                        viewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                            @Override
                            public boolean handleMessage(Element message, String status, boolean reverseMessageDirection) {
                                boolean handled = false;
                                // Forwards the message to every other viewer; when
                                // reverseMessageDirection is set and one of them handles it, that
                                // viewer's tab is selected.
                                for (Map.Entry<DocumentViewerMessageHandler, DocumentViewerWrapper> entry : handlerMap.entrySet()) {
                                    DocumentViewerMessageHandler handler = entry.getKey();
                                    if (handler == incomingMessageHandler) {
                                        continue;
                                    }
                                    if (handler.handleMessage(message, status, reverseMessageDirection)) {
                                        handled = true;
                                        if (reverseMessageDirection)
                                            DefaultDocumentPanel.this.selectTabComponent(entry.getValue());
                                    }
                                }
                                return handled;
                            }

                            @Override
                            public boolean setSequenceSelection(SequenceSelection selection, String annotationTypeName) {
                                Utils.assertIsDispatchThread();
                                boolean handled = false;
                                // While this method forwards a selection to another viewer,
                                // suppressCommunication is true, so that viewer's echo back here
                                // returns false at once instead of recursing.
                                if (suppressCommunication.get()) {
                                    return false;
                                }

                                if (getSelectedViewer() != viewerWrapper && inSelectionHandler.get()) {
                                    //ignore change if we are a non-selected viewer and we are being forwarded this change by the selected viewer via the map below
                                    //i.e. ignore subsequent calls to this method if we are a non-selected viewer
                                    return false;
                                }
                                // The flag is never reset within this build, so once a selection
                                // has been forwarded, later selections from a viewer other than
                                // the selected one are not broadcast; each build starts with a new
                                // flag.
                                inSelectionHandler.set(true);
                                OperationManager.a(DefaultDocumentPanel.this.getDocuments(), selection);
                                for (Map.Entry<DocumentViewerMessageHandler, DocumentViewerWrapper> entry : handlerMap.entrySet()) {
                                    DocumentViewerMessageHandler handler = entry.getKey();
                                    if (handler == incomingMessageHandler) {
                                        continue;
                                    }
                                    suppressCommunication.set(true);
                                    // Result is true when at least one other viewer accepted the
                                    // selection.
                                    boolean success = handler.setSequenceSelection(selection, annotationTypeName);
                                    suppressCommunication.set(false);
                                    if (success) {
                                        handled = true;
                                    }
                                }
                                return handled;
                            }
                        });
                    }

                    JComponent c = viewerWrapper.getComponent();

                    String factoryName = factories[i].getName();

                    // Now holds the time spent creating or reusing this viewer.
                    t = System.currentTimeMillis() - t;
                    String clazzName = factories[i].getClass().getName();
                    // Only the first build of a factory class is exempt from the warning below.
                    boolean firstInitialisation = !initialisedViewers.contains(clazzName);
                    initialisedViewers.add(clazzName);

                    //make developers aware when creating a viewer is slow
                    if (t >= 100 && !firstInitialisation) {
                        Logs.warning("took " + t + " milliseconds to initialise DocumentViewerFactory =" + factoryName + ". Generally, these should return quickly and do all the work when first painted.");
                    }
                    // A viewer without a component gets no tab and is not recorded in
                    // currentDisplayedViewers.
                    if (c != null) {

                        // The wrapper must stay child 0 of this panel, because changeListener and
                        // getSelectedViewer read it from there.
                        ExportablePanel panel = new ExportablePanel(new BorderLayout());
                        panel.setOpaque(false);
                        panel.add(viewerWrapper, BorderLayout.CENTER);
                        panel.setExportableComponent(viewerWrapper);

                        documentViewerToolbar = null;

                        GeneiousAction saveAction = viewerWrapper.getSaveAction();
                        if (saveAction != null) {
                            // A viewer whose save action starts enabled is rejected on its first
                            // build, since an enabled save action means unsaved edits to every
                            // caller here.
                            if (firstInitialisation && saveAction.isEnabled()) {
                                throw new IllegalStateException("A DocumentViewer (" + viewer.getClass() + ") ActionProvider should not provide a saveAction that is enabled initially. The save action must only become enabled when the user has made some changes.");
                            }
                            // Collected so the panel-wide saveAction can run all viewers' saves.
                            saveActions.add(saveAction);
                        }

                        documentViewerToolbar = new DocumentViewerToolbar(c, viewerWrapper.getActionProvider(), factories[i]);
                        GeneiousActionToolbar toolbar = documentViewerToolbar.a();

                        JPanel topPanel = new JPanel(new BorderLayout());
                        topPanel.setOpaque(false);

                        // Viewers shown in the help panel open their own documents in a new
                        // window; others use the live documents list, copied when the button is
                        // pressed.
                        final List<AnnotatedDocument> newWindowDocuments;
                        if (factories[i].isDisplayedInHelpPanel()) {
                            newWindowDocuments = Arrays.asList(annotatedDocs);
                        } else {
                            newWindowDocuments = documents;
                        }
                        GeneiousAction openInNewWindowAction = new GeneiousAction("", "Open current view in a new window", IconUtilities.getIcons("newWindow16.png")) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Note that we clone the list in case the viewer is closed and the document panel is cleared meanwhile.
                                DocumentList docList = new MemoryDocumentList();
                                docList.addAll(newWindowDocuments);
                                DocumentTable.openDocumentsInNewWindow(getSaveAction(), docList, menuHelper);
                            }
                        };

                        // Expand, new-window and help buttons exist only outside a document frame;
                        // help panel viewers get only the new-window button.
                        if (location != ViewerLocation.DOCUMENT_FRAME) {
                            JToolBar viewerLocationToolbar = new JToolBar();

                            if (!factories[i].isDisplayedInHelpPanel()) {
                                AbstractButton expandButton = expandViewerAction.asToolbarButton();
                                expandButton.setText("");
                                Icons expandIcon = EXPAND_ICONS;
                                expandButton.setIcon(expandIcon.getIcon16());
                                viewerLocationToolbar.add(expandButton);
                            }

                            viewerLocationToolbar.add(openInNewWindowAction.asToolbarButton());

                            if (!factories[i].isDisplayedInHelpPanel()) {
                                final String helpDocsMDText = factories[i].getHelp();
                                GeneiousAction helpAction = new GeneiousAction("", "Display help for this viewer", StandardIcons.help.getIcons()) {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        mainFrameHelper.showHelp();
                                    }
                                };
                                // The help button stays visible but disabled when the factory has
                                // no help text.
                                if (helpDocsMDText == null) {
                                    helpAction.setEnabled(false);
                                }
                                viewerLocationToolbar.add(helpAction.asToolbarButton());
                            }
                            viewerLocationToolbar.setFloatable(false);
                            viewerLocationToolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));
                            topPanel.add(viewerLocationToolbar, BorderLayout.EAST);
                        }

                        // A LicenseSpecificComponent is checked through its first child.
                        Component exportableComponent = c;
                        if (c instanceof LicenseSpecificComponent) {
                            exportableComponent = c.getComponent(0);
                        }

                        // the toolbar is hidden for special document previews
                        if (!(exportableComponent instanceof SpecialDocumentPreview)) {
                            topPanel.add(toolbar, BorderLayout.CENTER);
                            panel.add(topPanel, BorderLayout.NORTH);
                        }

                        Icons icons = factories[i].getIcons();
                        Icon icon16 = null;
                        if (icons != null)
                            icon16 = icons.getIcon16();
                        // Help panel viewers are handed to mainFrameHelper instead of a tab, so
                        // they are not in currentViewerComponents or wrappers and reloads do not
                        // keep them.
                        if(factories[i].isDisplayedInHelpPanel() && location != ViewerLocation.DOCUMENT_FRAME) {
                            if(saveAction != null) {
                                // viewers shown in the help panel don't take part in this panel's save action
                                saveActions.remove(saveAction);
                            }
                            mainFrameHelper.helpPanelViewerSelected(factoryName, icon16, panel, annotatedDocs, viewer);
                        }
                        else {
                            // A tabbed viewer is added to the tab pane and to
                            // currentViewerComponents in the same order, so a list index equals
                            // its tab index; the list is locked because other threads read copies
                            // of it.
                            tabbedPane.addTab(factoryName, icon16, panel);
                            synchronized (currentViewerComponents) {
                                currentViewerComponents.add(viewerWrapper);
                            }
                            tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, factories[i].getDescription());
                            wrappers.put(factories[i], viewerWrapper);
                        }
                        // Recorded for both tabbed and help panel viewers.
                        currentDisplayedViewers.add(factories[i]);
                    }
                }
            }
        }

        // The license listener is registered only when a pro-only factory is present; the plugin
        // listener always.
        if (containsProComponent) {
            reloadIfLicenseChanges(deferedReloadOnChange);
        }
        reloadIfPluginChanges(deferedReloadOnChange);

        // Documents with no tabbed viewer still get an informational placeholder tab, so the panel
        // never shows nothing for a non-empty selection.
        if (wrappers.isEmpty() && currentlyDisplayedDocuments.length > 0) {  //no viewer was added to the tabs
            DocumentViewerFactory noViewersViewerFactory = new NoViewersViewerFactory();
            DocumentViewer documentViewer = noViewersViewerFactory.createViewer(currentlyDisplayedDocuments);
            DocumentViewerWrapper documentViewerWrapper = new DocumentViewerWrapper(documentViewer, currentlyDisplayedDocuments, this);

            ExportablePanel panel = new ExportablePanel(new BorderLayout());
            panel.add(documentViewerWrapper, BorderLayout.CENTER);

            // No need to add save or factory action - this viewer is purely informational

            tabbedPane.addTab(noViewersViewerFactory.getName(), null, panel);
            synchronized (currentViewerComponents) {
                currentViewerComponents.add(documentViewerWrapper);
            }
            tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, noViewersViewerFactory.getDescription());
            wrappers.put(noViewersViewerFactory, documentViewerWrapper);
        }

        GuiUtils.clearBusy();

        // Zero tabs leave an empty placeholder of at least 200 by 50, one tab is moved out of the
        // pane and shown directly, and more tabs show the pane itself.
        if (tabbedPane.getTabCount() == 0) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.setMinimumSize(new Dimension(200, 50));
            add(panel, BorderLayout.CENTER);
            repaint();
            previousComponent = null;
            currentSelection.a("");
        } else if (tabbedPane.getTabCount() == 1) {
            Logs.fine("1 viewer");
            currentSelection.a(tabbedPane.getTitleAt(0));
            Component component = tabbedPane.getComponentAt(0);
            // Moving the only viewer out leaves the pane with zero tabs, which is why other
            // methods treat a tab count of 0 as the single-viewer case.
            tabbedPane.remove(component);
            add(component, BorderLayout.CENTER);
            revalidate();
            previousComponent = component;
            // The placeholder factory for no documents resets the help text instead of showing its
            // own.
            if (!currentDisplayedViewers.isEmpty() && !(currentDisplayedViewers.get(0) instanceof NoDocumentViewerFactory)) {
                String helpTitle = currentDisplayedViewers.get(0).getName() + " Help";
                String helpHTML = currentDisplayedViewers.get(0).getHelp();
                mainFrameHelper.setHelpText(helpTitle, (helpHTML == null ? NO_HELP_HELP : helpHTML));
            }
            else {
                mainFrameHelper.resetHelpTextToDefault();
            }
        } else {
            // Restores the previously chosen tab by title; if several tabs share that title, the
            // last one is selected.
            String previouslySelectedTab = currentSelection.a_3();
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                if (tabbedPane.getTitleAt(i).equals(previouslySelectedTab)) {
                    programmaticallySettingTab = true;
                    tabbedPane.setSelectedIndex(i);
                    programmaticallySettingTab = false;
                }
            }
            // When no title matched, the pane's default selection, the first tab added, stays.
            oldTab = tabbedPane.getSelectedIndex();
            currentSelection.a(tabbedPane.getTitleAt(oldTab));
            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;
            tabbedPane.revalidate();
            repaint();
            // Called with oldTab equal to the selected index, so only the selection title and the
            // menu are updated, with no save prompt.
            changeListener.stateChanged(null);

            String helpTitle = currentDisplayedViewers.get(tabbedPane.getSelectedIndex()).getName() + " Help";
            String helpHTML = currentDisplayedViewers.get(tabbedPane.getSelectedIndex()).getHelp();
            mainFrameHelper.setHelpText(helpTitle, (helpHTML == null ? NO_HELP_HELP : helpHTML));
        }

        // Completes a focus request that arrived while no component could take focus.
        if (focusViewerWhenHandleComplete) {
            focusViewerWhenHandleComplete = false;
            focusExportableComponent();
        }

        // Clearing builds and reloads record no history, and ignoreStateGetting stays as it was.
        if (!isClearing) {
            ignoreStateGetting = false;
            BackwardsAndForwards.saveState();
        }
        // Listeners are told for every build, including clearing builds with an empty map.
        fireViewersChanged(wrappers, location);
        // Requested later so focus returns after the rebuilt components settle.
        if(oldFocused != null) {
            //We can retain focus in the panel.  If we are creating a helper panel this means the user can continue typing without moving the mouse.
            Utils.invokeLaterReal(new Runnable() {
                @Override
                public void run() {
                    oldFocused.requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Returns false for an empty collection.
     */
    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> items) {
        for (final DocumentViewerWrapper wrapper : items) {
            if (wrapper.isCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The registered license listener, kept so the next call can remove it.
     */
    private SimpleListener reloadIfLicenseChanges = null;

    /**
     * Removes the current license listener and, when onChange is not null, registers one that runs
     * it; passing null only unregisters.
     */
    private void reloadIfLicenseChanges(final Runnable onChange) {
        if (reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
            reloadIfLicenseChanges = null;
        }
        if (onChange != null) {
            reloadIfLicenseChanges = new SimpleListener() {
                @Override
                public void objectChanged() {
                    onChange.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
        }
    }

    /**
     * The registered plugin listener, kept so the next call can remove it.
     */
    private SimpleListener reloadIfPluginChanges = null;

    /**
     * Same replace-or-unregister pattern as reloadIfLicenseChanges, registering through al.
     */
    private void reloadIfPluginChanges(final Runnable onChange) {
        if (reloadIfPluginChanges != null) {
            al.b(reloadIfPluginChanges);
            reloadIfPluginChanges = null;
        }
        if (onChange != null) {
            reloadIfPluginChanges = new SimpleListener() {
                @Override
                public void objectChanged() {
                    onChange.run();
                }
            };
            al.a(reloadIfPluginChanges);
        }
    }


    /**
     * Builds a runnable that rebuilds the viewers for annotatedDocs while keeping wrappers with
     * unsaved edits. With keepOpenViewerIfNoChange it also keeps viewers whose documents' revision
     * numbers did not change.
     */
    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> wrappers,
                                  final AnnotatedDocument[] annotatedDocs,
                                  final boolean keepOpenViewerIfNoChange) {
        return new Runnable() {
            @Override
            public void run() {
                //Skip reloading if any document's database is missing or shutting down
                for (AnnotatedDocument doc : annotatedDocs) {
                    DatabaseService db = doc.getDatabase();
                    if (db == null || db.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                }

                //There is a narrow timing window where this can be run after a reload is scheduled but before this function is
                //run in which the viewed document can change - so we need to check that they are the same
                if (!DefaultDocumentPanel.this.areTheseTheCurrentlyViewedDocuments(Arrays.asList(annotatedDocs))) {
                    return;
                }

                boolean needToWarnUser = false;
                Map<DocumentViewerFactory, DocumentViewerWrapper> componentsWithUnsavedChanges = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();
                for (Map.Entry<DocumentViewerFactory, DocumentViewerWrapper> entry : wrappers.entrySet()) {
                    DocumentViewerWrapper value = entry.getValue();

                    // A viewer with unsaved edits whose documents changed underneath holds
                    // conflicting changes, so the user must choose.
                    if (value.isSaveActionEnabled() && value.haveDocumentRevisionNumbersChanged()) {
                        needToWarnUser = true;
                    }

                    // For example, after a save a viewer without edits and with unchanged
                    // revisions is kept; on a license or plugin change the same viewer is rebuilt;
                    // a viewer with edits is kept in both modes.
                    boolean keepComponent = value.isSaveActionEnabled();
                    if (keepOpenViewerIfNoChange) {
                        keepComponent = keepComponent || !value.haveDocumentRevisionNumbersChanged();
                    }

                    if (keepComponent) {
                        componentsWithUnsavedChanges.put(entry.getKey(), entry.getValue());
                    }
                }
                // getAndSet makes sure only one prompt shows; if another is already showing, no
                // dialog appears and the kept viewers stay kept.
                if(needToWarnUser && !promptingForWhatToDoAboutSaving.getAndSet(true)) {
                    try {
                        boolean multipleDocs = annotatedDocs.length > 1;
                        String message = (multipleDocs ? "One or more of these documents have changed since you started editing them." :
                                "This document has changed since you started editing it.") + "\n\n" +
                                "You may either\n" +
                                "1) Discard the changes you have made in the viewer and show the other changes or" + "\n" +
                                "2) Keep the changes you have made in the viewer and ignore the other changes" +
                                "\n\n" + "If you choose 2) then you will have the option of saving both versions of the document" + (multipleDocs ? "s" : "") + " later when you click Save.";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES},
                                CONFLICTING_CHANGES_TITLE, DefaultDocumentPanel.this, Dialogs.DialogIcon.WARNING);
                        dialogOptions.setDefaultButton(KEEP_LOCAL_CHANGES);
                        Object answer = Dialogs.showDialog(dialogOptions, message);

                        // Choosing to discard empties the kept map, so every viewer is rebuilt
                        // with the changed documents; any other answer keeps the edited viewers.
                        if(answer == DISCARD_LOCAL_CHANGES) {
                            componentsWithUnsavedChanges.clear();
                        }
                    } finally {
                        promptingForWhatToDoAboutSaving.set(false);
                    }
                }
                // The LinkedHashSet keeps freshly chosen factories first, in their order, and
                // appends kept factories that are not already present.
                LinkedHashSet<DocumentViewerFactory> factories = new LinkedHashSet<DocumentViewerFactory>();
                factories.addAll(Arrays.asList(DocumentViewerManager.a(annotatedDocs, -1)));
                factories.addAll(componentsWithUnsavedChanges.keySet());
                DocumentViewerFactory[] factoryArray = factories.toArray(new DocumentViewerFactory[0]);

                // Rebuilt as a clearing build with no document cache, so no history state is
                // saved.
                DefaultDocumentPanel.this.handleSetDocumentComplete(true, annotatedDocs, factoryArray, null, componentsWithUnsavedChanges);
            }
        };
    }

    /**
     * Returns the save action that saves the changes in all of the current viewers
     *
     * @return The save action
     */
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    /**
     * Saves every viewer with pending edits; it is enabled when any collected save action is
     * enabled, so an empty list means disabled.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons(),
            null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null) {
        public void actionPerformed(ActionEvent e) {
            // Iterates over a copy, so saveActions can change while the actions run.
            for (GeneiousAction action : new ArrayList<GeneiousAction>(saveActions)) {
                if (action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }

        public boolean isEnabled() {
            for (GeneiousAction action : saveActions) {
                if (action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Save actions of the tabbed viewers in the current build; cleared whenever viewers are
     * cleared.
     */
    private List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();

    public boolean hasUnsavedChanges() {
        return saveAction.isEnabled();
    }

    /**
     * Shared guard between the conflict dialog and the clear prompt; while it is set, clearing
     * viewers returns false instead of prompting again.
     */
    private AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);

    /**
     * Returns true when there is nothing to save, the user chose Don't Save, the save succeeded,
     * or it failed and the user chose to continue; returns false on Cancel or when declining to
     * continue.
     */
    public static boolean promptToSave(GeneiousAction currentSaveAction, String message, String saveFailedMessage) {
        if (currentSaveAction != null && currentSaveAction.isEnabled()) {
            Component owner = null;
            String saveLabel = "Save";
            Object answer;
            String[] buttons;
            // Only the button order differs by platform; answers are compared by their labels.
            if (SystemUtilities.isMac()) {
                buttons = new String[] { saveLabel, "Cancel", "Don't Save" };
            } else {
                buttons = new String[] { saveLabel, "Don't Save", "Cancel" };
            }
            Dialogs.DialogOptions dialogOptions =
                    new Dialogs.DialogOptions(buttons, "Unsaved changes", owner, Dialogs.DialogIcon.INFORMATION);
            dialogOptions.setCancelButton("Cancel");

            answer = Dialogs.showDialog(dialogOptions, message);

            if (answer.equals("Cancel")) {
                return false;
            } else if (answer.equals(saveLabel)) {
                currentSaveAction.actionPerformed(null);
                if (currentSaveAction.isEnabled()) {
                    boolean doContinue = Dialogs.showYesNoDialog(saveFailedMessage, " Changes could not be saved", owner, Dialogs.DialogIcon.WARNING);

                    if (!doContinue) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false when another prompt is showing or the user cancels the save prompt; otherwise
     * every current viewer is told it is no longer viewed and the lists are emptied.
     */
    private boolean clearCurrentViewerComponents(NoLongerViewedReason reason) {
        if (promptingForWhatToDoAboutSaving.getAndSet(true)) {
            return false;
        }
        try {
            String message = "This document has unsaved changes which will be lost if not saved, do you want to save the changes?";
            // The message wording depends on why the documents are no longer viewed.
            if (reason == NoLongerViewedReason.DOCUMENT_GENERATED) {
                message = "The current document has unsaved changes and must be closed to view the newly created document. Do you want to save the changes?";
            }
            if (!promptToSave(saveAction, message, "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?")) {
                return false;
            }
            // An empty kept collection means no viewer is exempt.
            clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        } finally {
            promptingForWhatToDoAboutSaving.set(false);
        }
        return true;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate without holding it.
     */
    private List<DocumentViewerWrapper> getCurrentViewerComponents() {
        synchronized (currentViewerComponents) {
            List<DocumentViewerWrapper> copy = new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
            return copy;
        }
    }

    /**
     * Notifies every viewer not in keptWrappers, then empties the whole list, including kept
     * wrappers, and the save actions; a reload adds the kept wrappers again as it rebuilds the
     * tabs.
     */
    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> keptWrappers) {

        final List<DocumentViewerWrapper> currentViewerComponents = getCurrentViewerComponents();
        for (DocumentViewerWrapper component : currentViewerComponents) {
            if (keptWrappers.contains(component)) continue;

            NoLongerViewedListener noLongerViewed = component.getNoLongerViewedListener();

            if (noLongerViewed != null) {
                Logs.fine("((Abortable)component).abort()");
                noLongerViewed.noLongerViewed(false);
            }
        }
        Utils.clearToolTipHack();
        synchronized (this.currentViewerComponents) {
            this.currentViewerComponents.clear();
        }
        saveActions.clear();

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                menuHelper.visibleViewerChanged();
            }
        });
    }

    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        previousComponent = null;
    }

    /**
     * Tabbed viewer wrappers in tab order, guarded by their own monitor because other threads read
     * copies.
     */
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();

    /**
     * Relies on currentViewerComponents matching tab order; with zero tabs a single viewer is
     * shown and there is nothing to select.
     */
    public void selectTabComponent(DocumentViewerWrapper tabComponent) {
        if (tabbedPane.getTabCount() == 0) {
            return;
        }

        List<DocumentViewerWrapper> currentViewerComponentsCopy = getCurrentViewerComponents();
        for (int i = 0; i < currentViewerComponentsCopy.size(); i++) {
            DocumentViewerWrapper c = currentViewerComponentsCopy.get(i);
            if (c == tabComponent) {
                tabbedPane.setSelectedIndex(i);
            }
        }
    }

    /**
     * Selects the tab with this title and returns its viewer's component. With zero tabs, or when
     * that tab is already selected, it returns the current component without checking the title.
     */
    public JComponent selectViewerTab(final String title) {
        final AtomicReference<Component> component = new AtomicReference<Component>(null);
        if (tabbedPane.getTabCount() == 0) {
            component.set(getCurrentComponent());
        } else if (tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()).equals(title)) {
            component.set(getCurrentComponent());
        } else {
            // Runs on the event thread; if no tab has the title, a DatabaseServicePanel tab is
            // used instead, the last one found.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    int firstDatabaseComponentIndex = -1;
                    for (int j = 0; j < tabbedPane.getTabCount(); j++) {
                        if (tabbedPane.getTitleAt(j).equals(title)) {
                            tabbedPane.setSelectedIndex(j);
                            component.set(getCurrentComponent());
                            break;
                        } else if (unwrapViewerComponent(tabbedPane.getComponentAt(j)) instanceof DatabaseServicePanel) {
                            firstDatabaseComponentIndex = j;
                        }
                    }
                    if (firstDatabaseComponentIndex != -1 && component.get() == null) {
                        DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel) unwrapViewerComponent(tabbedPane.getComponentAt(firstDatabaseComponentIndex));
                        component.set(databaseServicePanel);
                    }
                }
            });
        }
        // A database service panel forwards the request to its own document panel, recursing until
        // a viewer is found.
        if (unwrapViewerComponent(component.get()) instanceof DatabaseServicePanel) {
            component.set(((DatabaseServicePanel) unwrapViewerComponent(component.get())).getDocumentTablePanel().getDocumentPanel().selectViewerTab(title));
        }
        if (component.get() instanceof DocumentViewerWrapper) {
            // Wrappers are unwrapped so callers get the viewer's component.
            return ((DocumentViewerWrapper) component.get()).getComponent();
        } else {
            return (JComponent) component.get();
        }
    }

    public void setDownloadAndCancelPanel(DownloadCancelPanel downloadCancelPanel) {
        this.downloadCancelPanel = downloadCancelPanel;
        titlePanel.add(downloadCancelPanel, BorderLayout.SOUTH);
    }

    /**
     * True when any document was in the local repository at some point and is no longer there;
     * false for an empty list.
     */
    public boolean isAnyDocumentDeleted() {
        for (AnnotatedDocument doc : documents) {
            if (doc.hasEverBeenInLocalRepository() && !doc.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void setViewerExpanded(boolean expanded) {
        expandViewerAction.setSelected(expanded);
    }

    public enum ViewerLocation {
        MAIN_FRAME,
        DOCUMENT_FRAME
    }

    /**
     * Static and shared by every panel, with no locking, so listeners are added and removed from
     * one thread.
     */
    private static List<ViewerListener> listeners = new ArrayList<ViewerListener>();

    /**
     * Selection for the documents now shown; replaced on each build and on tab changes.
     */
    DocumentPanelSelection currentSelection;
    /**
     * Selection from setStateForSelection, adopted by the next build when it applies.
     */
    DocumentPanelSelection pendingSelection;
    /**
     * The live documents list, emptied and refilled by setDocuments; getDocuments and the
     * new-window action share it.
     */
    List<AnnotatedDocument> documents;

    public interface ViewerListener {
        void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation location);
    }

    public static void addViewerListener(ViewerListener listener) {
        listeners.add(listener);
    }

    public static void removeViewerListener(ViewerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies every registered listener in registration order.
     */
    private static void fireViewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> wrappers, ViewerLocation location) {
        for (ViewerListener listener : listeners) {
            listener.viewersChanged(wrappers, location);
        }
    }

    /**
     * Returns the wrapper of the selected tab, or of the single viewer when the pane was bypassed;
     * null when nothing is shown.
     */
    private DocumentViewerWrapper getSelectedViewer() {
        Component c;
        if (previousComponent instanceof JTabbedPane) {
            c = ((JTabbedPane)previousComponent).getSelectedComponent();
        }
        else if(previousComponent == null) {
            return null;
        }
        else {
            c = previousComponent;
        }

        if(c == null) {
            return null;
        }
        // Assumes the shown component is an ExportablePanel whose child 0 is the wrapper, as the
        // build arranges.
        return (DocumentViewerWrapper)((ExportablePanel)c).getComponent(0);
    }

    /**
     * Returns the selected viewer first and then the others in tab order, without repeating the
     * selected one.
     */
    public List<DocumentViewerWrapper> getCurrentViewers() {
        DocumentViewerWrapper selectedViewer = getSelectedViewer();
        List<DocumentViewerWrapper> orderedViewers = new ArrayList<DocumentViewerWrapper>();
        if(selectedViewer != null) {
            orderedViewers.add(selectedViewer);
        }

        for (DocumentViewerWrapper wrapper : getCurrentViewerComponents()) {
            if (wrapper != selectedViewer) {
                orderedViewers.add(wrapper);
            }
        }

        return orderedViewers;
    }

    public StatusProvider getStatusProvider() {
        return null;
    }

    public JComponent getExportableComponent() {
        return getCurrentComponent();
    }

    /**
     * Returns null when there are no documents or nothing is shown; a scroll pane in a tab is
     * looked through to its view, and an Exportable gives its exportable component.
     */
    private JComponent getCurrentComponent() {
        if (getDocuments().size() == 0) {
            return null;
        }
        if (previousComponent == null) {
            return null;
        }

        Component c;
        if (previousComponent == tabbedPane) {
            c = tabbedPane.getSelectedComponent();
            if (c instanceof JScrollPane) {
                c = ((JScrollPane)c).getViewport().getComponent(0);
            }
        }
        else {
            c = previousComponent;
        }

        if (c instanceof Exportable) {
            return ((Exportable)c).getExportableComponent();
        }
        else if (c instanceof JComponent) {
            return (JComponent)c;
        }
        return null;
    }

    /**
     * Null while a reload is in progress, so callers do not record a selection for a half-built
     * panel.
     */
    public DocumentPanelSelection getCurrentSelection() {
        if (ignoreStateGetting)
            return null;
        return currentSelection;
    }

    /**
     * Focus is requested later through the event queue; if nothing can take focus yet, the request
     * waits for the next build to complete.
     */
    public void focusExportableComponent() {
        final JComponent exportable = getExportableComponent();

        if (exportable != null) {
            Utils.invokeLaterLater(new Runnable() {
                public void run() {
                    exportable.requestFocusInWindow();
                    menuHelper.visibleViewerChanged();
                }
            });
        } else {
            focusViewerWhenHandleComplete = true;
        }
    }

    /**
     * Requires the first build to be done. The selection is stored as pending so a build in
     * progress can adopt it, and it applies at once when savedSelection.a(currentSelection)
     * returns true.
     */
    public void setStateForSelection(DocumentPanelSelection savedSelection) {
        assert tabbedPane != null : "cannot set document panel state yet";
        pendingSelection = savedSelection;

        if(savedSelection.a(currentSelection)) {
            currentSelection = savedSelection;

            // Only a pane with more than one tab can switch tabs; a single viewer is shown outside
            // the pane.
            if (tabbedPane.getTabCount() > 1) {
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    if (tabbedPane.getTitleAt(i).equals(savedSelection.a_3())) {
                        tabbedPane.setSelectedIndex(i);
                    }
                }
            }
        }
    }

    public String documentName() {
        return DocumentListUtilities.a(documents);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<AnnotatedDocument> getDocuments() {
        return documents;
    }

    /**
     * Shows no documents; the reason tells the old viewers why they are no longer viewed.
     */
    public boolean clear(NoLongerViewedReason oldDocumentsNoLongerBeingViewed) {
        return setDocuments(new MemoryDocumentList(), oldDocumentsNoLongerBeingViewed, null);
    }

    /**
     * Also forgets save actions on success, and tells the viewer listeners about an empty set even
     * when the user cancelled the save prompt.
     */
    public boolean clear() {
        boolean success = clear(NoLongerViewedReason.NO_SPECIFIC_REASON);

        if (success) {
            saveActions.clear();
        }

        fireViewersChanged(new HashMap<DocumentViewerFactory, DocumentViewerWrapper>(), location);
        return success;
    }

    /**
     * Does nothing when the same non-empty documents are already shown in the same order; an empty
     * list is always processed.
     */
    public boolean setDocuments(DocumentList docs, Runnable displayWhenReady) {
        if (!docs.isEmpty() && areTheseTheCurrentlyViewedDocuments(docs)) {
            return true;
        }

        return setDocuments(docs, NoLongerViewedReason.NO_SPECIFIC_REASON, displayWhenReady);
    }

    /**
     * Returns false and leaves the documents unchanged when the user cancels the save prompt.
     */
    private boolean setDocuments(DocumentList docs, NoLongerViewedReason oldDocumentsNoLongerBeingViewed, Runnable displayWhenReady) {
        Utils.assertIsDispatchThread();
        if (!clearCurrentViewerComponents(oldDocumentsNoLongerBeingViewed)) {
            return false;
        }

        // Changed only after the old viewers were cleared.
        documents.clear();
        documents.addAll(docs);
        boolean success = handleSetDocuments(displayWhenReady);
        // For example, only a summary factory disables the download panel; a summary plus a
        // factory of medium or higher precedence enables it; no summary factory also enables it.
        if (downloadCancelPanel != null && documents != null) {
            DocumentViewerFactory[] factories = DocumentViewerManager.a(docs, -1);
            boolean containsSummary = false;
            boolean alibleViewer = false;
            for (DocumentViewerFactory factory : factories) {
                if (factory instanceof SummaryDocumentViewerFactory) {
                    containsSummary = true;
                }
                else if (factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM ||
                        factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM_HIGH ||
                        factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGH ||
                        factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGHEST) {
                    alibleViewer = true;
                }
            }

            //the download panel is disabled when only a summary viewer and no medium or higher precedence viewer is available
            downloadCancelPanel.setEnabled(alibleViewer || !containsSummary);
        }
        return success;
    }

    /**
     * Removes the global focus listener the constructor registered; without this call the focus
     * manager keeps referring to the panel.
     */
    public void dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(viewerFocusListener);
    }
}
