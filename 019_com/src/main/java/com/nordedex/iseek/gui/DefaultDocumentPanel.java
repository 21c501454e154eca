/*
 * Builds and shows the viewers for the panel's current documents: a single viewer fills the panel,
 * and two or more go into tabs. setDocuments clears the old viewers, asking the user to save first
 * when needed, and stores the new documents. handleSetDocuments then starts a low-priority
 * background thread that picks viewer factories and may load internal plugin documents. It returns
 * to the event thread, where handleSetDocumentComplete builds the wrappers, toolbars and tabs. A
 * request id drops the results of loads that a newer request has replaced. Document, license and
 * plugin listeners rebuild the viewers through viewerReload, and viewers with unsaved edits can be
 * kept across that rebuild. The save actions of all viewers are merged into one panel save action,
 * and each rebuild creates a MessageHandlerManager that relays messages and sequence selections
 * between its viewers.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentNameAndURN;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentCache;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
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
import com.nordedex.iseek.doctable.DocumentTable;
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
import java.util.LinkedHashMap;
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
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PluginChangeNotifier;

/**
 * Panel that displays the viewers for a set of documents, either as a single viewer or as tabs.
 */
public class DefaultDocumentPanel extends JPanel {
    /**
     * While true, {@link #getCurrentSelection()} returns null because the documents are being set.
     */
    private  boolean ignoreStateGetting = false;
    /**
     * Keep track of old tab so only manually saving the old tab when it has changed
     */
    private int oldTab = -1;
    /**
     * The UI within the frame for displaying the DocumentViewers
     */
    private JTabbedPane tabbedPane;
    /**
     * The currently shown component (i.e. this will be tabbedPane if there is more than one viewer shown).
     */
    Component previousComponent;


    /**
     * Set by focusExportableComponent when there is no viewer to focus yet.
     * handleSetDocumentComplete resets it once and focuses the new viewer at the end of the
     * rebuild.
     */
    private boolean focusViewerWhenHandleComplete = false;

    /**
     * Stays null until setDownloadAndCancelPanel is called; setDocuments only updates its enabled
     * state once it has been set.
     */
    private DownloadCancelPanel downloadCancelPanel;
    /**
     * The title area is added to NORTH the first time handleSetDocumentComplete sets up the
     * layout. The download panel is placed in its SOUTH.
     */
    private JPanel titlePanel = new GPanel(new BorderLayout(0, 1));

    /**
     * For saving/restoring the preferred viewer for a particular set of viewers. Will only support a maximum of one
     * saved viewer per unique viewer list.
     */
    private static final Preferences PREFS = FilePreferences.userNodeForPackage(DefaultDocumentPanel.class);

    /**
     * The icon set is shared by every panel and is used only for the expand button on viewer
     * toolbars.
     */
    private static final Icons EXPAND_ICONS = IconUtilities.getIcons("expandViewer16.png");
    /**
     * Replaced on every rebuild, and the new action copies the selected state of the old one.
     * Stays null until the first rebuild has run.
     */
    private GeneiousAction.ToggleAction expandViewerAction;

    /**
     * Set only when the background load it came from is still the newest request at the moment its
     * results are shown. It is null while a load is in progress and after the panel is cleared.
     */
    private DocumentCache pluginDocumentCacheForCurrentDocuments = null;
    
    /**
     * Drops the reference to the cache. Called before each new load starts, and whenever results
     * or documents are cleared.
     */
    private void clearPluginDocumentCache() {
        pluginDocumentCacheForCurrentDocuments = null;
    }

    /**
     * Runs on every tab selection change. With two or more tabs it records the new tab's label.
     * When the selection moves away from a still-valid previous tab, it also stores the preferred
     * view and offers to save the old tab's edits, but only for a switch made by the user. It then
     * tells the old viewer it is no longer viewed and, for a user switch, moves focus and help
     * text to the new tab.
     */
    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {

            // Only process if the number of tabs > 1
            if (tabbedPane.getTabCount() <= 1) {
                // When there is one viewer, handleSetDocumentComplete moves its wrapper out of the
                // pane, so the pane is empty and a change in it means nothing here.
                return;
            }

            // The index is -1 while the pane holds no tabs, for example during removeAll.
            int newTabIndex = tabbedPane.getSelectedIndex();
            // Only process if a tab is selected
            if (newTabIndex >= 0) {

                // Update the currentSelection
                String tabLabelName = tabbedPane.getTitleAt(newTabIndex);
                // The label is what getCurrentSelection hands out, so a selection that is saved
                // and later restored reopens this tab.
                currentSelection.setLabel(tabLabelName);

                // oldTab survives a rebuild until it is reset at the end of
                // handleSetDocumentComplete. The bound check stops a stale index from a larger,
                // discarded pane from being used on the new one.
                if (oldTab != -1 && newTabIndex != oldTab && oldTab < tabbedPane.getTabCount()) {
                    String oldTabLabelName = null;

                    // Stores the newly selected tab's title under the key for this exact set of
                    // viewers. recordCurrentState reads it back the next time the same set of
                    // viewers appears.
                    savePreferredView();
                    // The cast relies on every tab holding a DocumentViewerWrapper. Permanent tabs
                    // and viewer tabs are both added as wrappers.
                    DocumentViewerWrapper component = (DocumentViewerWrapper)tabbedPane.getComponentAt(oldTab);
                    // When the tab is restored in code, the prompt is skipped, so restoring a
                    // saved tab never asks the user anything.
                    if (!programmaticallySettingTab && component.isSaveActionEnabled()) {
                        GeneiousAction action = component.getSaveAction();


                        oldTabLabelName = tabbedPane.getTitleAt(oldTab);
                        String newTabLabelName = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                        String message = oldTabLabelName + " has unsaved changes. " +
                                "Do you want to save those changes so that they are shown in " + newTabLabelName + "?";
                        boolean yes = Dialogs.showYesNoDialog(message + "\n\nNote: By choosing no, you can still change back to " + oldTabLabelName + " and " +
                                "save later as long as you don't change the selected document(s).", "Unsaved changes", null, Dialogs.DialogIcon.QUESTION);
                        if (yes) {
                            // The viewer's save action is run with a null event. If it is still
                            // enabled afterwards, the save is treated as failed.
                            action.actionPerformed(null);
                            if (action.isEnabled()) {
                                Dialogs.showMessageDialog("Changes could not be saved.");
                            }
                        }
                    }

                    // Only the tab being left is notified, with true. clearCurrentViewerComponents
                    // notifies every viewer with false instead.
                    NoLongerViewedListener noLongerViewedListener = component.getNoLongerViewedListener();
                    if(noLongerViewedListener != null) {
                        Logs.fine("((Abortable)component).abort() from changeListener");
                        noLongerViewedListener.noLongerViewed(true);
                    }
                    if (!programmaticallySettingTab) {
                        focusExportableComponent();

                        // Now set the help for this viewer
                        DocumentViewerFactory factory = currentDisplayedViewers.get(newTabIndex);
                        // Entries are null for permanent tabs, which have no factory and so leave
                        // the help text unchanged.
                        if(factory != null) {
                            String title = factory.getName() + " Help";
                            String helpText = factory.getHelp();
                            helpText = helpText == null ? DefaultDocumentPanel.NO_HELP_HELP : helpText;
                            mainFrameHelper.setHelpText(title, helpText);
                        }
                    }
                }
                // Remember the selected tab for the next change
                oldTab = tabbedPane.getSelectedIndex();
            }

            // The menu and the tab listeners are notified on every processed change, including the
            // manual call at the end of handleSetDocumentComplete.
            menuHelper.visibleViewerChanged();

            tabChangeListeners.fire();
        }
    };

    /**
     * The factories from the last rebuild. They make up the first part of the preference key, so
     * this must be assigned before recordCurrentState runs.
     */
    private DocumentViewerFactory[] currentViewerFactories;
    /**
     * Filled in display order: a null for each permanent tab, then each factory whose viewer
     * produced a component, including viewers shown in the help panel that get no tab. Cleared at
     * the start of each rebuild.
     */
    private List<DocumentViewerFactory> currentDisplayedViewers = new ArrayList<DocumentViewerFactory>();
    private ServiceViewController mainFrameHelper;

    /**
     * Decides whether document sizes are checked (main frame only), which factories are allowed in
     * a secondary frame, and whether viewers get the side toolbar.
     */
    private final ViewerLocation location;

    /**
     * Passed to the conflict dialog as its title. The two button labels that follow are compared
     * with the dialog's result by identity, so these same constant instances must be used as the
     * options.
     */
    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";
    /**
     * Registered with the global keyboard focus manager in the constructor and removed only by
     * dispose.
     */
    private PropertyChangeListener viewerFocusListener;

    /**
     * True when the only viewer is a LoadDocumentsViewerFactory placeholder, shown when documents
     * are too large or loading was interrupted. removeDocumentRestriction reloads the documents
     * only while this is set.
     */
    private boolean isDocumentRestrictionInPlace = false;

    
    /**
     * Applied to each newly created pane, so a border set through setTabbedPaneBorder shows up
     * from the next rebuild on.
     */
    private Border tabbedPaneBorder = null;

    /**
     * When false, rebuilds add only the permanent tabs and skip all document viewers.
     */
    private boolean showViewersForDocuments = true;
    /**
     * Records the setting that the last rebuild used, so setShowViewersForDocuments can tell
     * whether turning it back on needs a rebuild.
     */
    private boolean didShowViewersForDocumentsLastTime = true;
    /**
     * True only around the setSelectedIndex call that restores a saved tab. This lets
     * changeListener skip the save prompt, the focus move and the help update.
     */
    private boolean programmaticallySettingTab;

    /**
     * HTML shown in the help area when a factory returns no help text.
     */
    private static final String NO_HELP_HELP = "<i><font color=\"gray\">No help available for this viewer</font></i>";
    private MenuHelper menuHelper;

    /**
     * Called only from changeListener after it has checked that a tab is selected, so getTitleAt
     * gets a valid index.
     */
    private void savePreferredView() {
        PREFS.put(getPrefKeyForViewers(), tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
    }

    /**
     * Falls back to an empty label when no preference is stored for this set of viewers.
     */
    private String getPreferredView() {
        return PREFS.get(getPrefKeyForViewers(), "");
    }

    /**
     * Appends each factory name, then each permanent tab title, each followed by an underscore.
     * For example, factories named Text and Info with no permanent tabs give "Text_Info_". The
     * same viewers in another order give a different key, and each key holds one stored title.
     */
    private String getPrefKeyForViewers() {
        StringBuilder prefKey = new StringBuilder();
        for(DocumentViewerFactory factory : currentViewerFactories) {
            prefKey.append(factory.getName()).append("_");
        }
        for(String tabName : permanentTabComponents.keySet()) {
            prefKey.append(tabName).append("_");
        }
        return prefKey.toString();
    }

    /**
     * Must run on the event thread, because setDocuments asserts it. The initial setDocuments call
     * performs the first rebuild, which also sets up the layout and the tabbed pane.
     */
    public DefaultDocumentPanel(DocumentList documents, MenuHelper menuHelper, ServiceViewController mainFrameHelper, ViewerLocation location) {
        super();
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.location = location;
        this.documents = new ArrayList<AnnotatedDocument>();
        // Reacts to every focus property change in the application, but acts only when the focus
        // is inside this panel. It then shows the help for the selected tab, and the help text is
        // set later on the event thread.
        viewerFocusListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(currentDisplayedViewers == null || tabbedPane == null || currentDisplayedViewers.isEmpty()) {
                    return;
                }
                if(GuiUtils.isCurrentFocusChildOf(DefaultDocumentPanel.this)) {
                    // set the current help text
                    int activeTab = tabbedPane.getSelectedIndex();
                    // A single viewer is shown outside the pane, so the index is -1 there. Falling
                    // back to 0 then picks that viewer's factory, the first entry in
                    // currentDisplayedViewers.
                    if (activeTab == -1) {
                        activeTab = 0;
                    }

                    DocumentViewerFactory factory = currentDisplayedViewers.get(activeTab);
                    if (factory == null) {
                        return;
                    }

                    final String title = factory.getName() + " Help";
                    final String help = factory.getHelp();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            DefaultDocumentPanel.this.mainFrameHelper.setHelpText(title, help == null ? "<i><font color=\"gray\">No help available for this viewer</font></i>" : help);
                        }
                    });
                }
            }
        };
        // The manager keeps this listener until dispose removes it, so a panel that is never
        // disposed keeps receiving focus events.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(viewerFocusListener);
        // Starts the first load with no completion callback.
        setDocuments(documents, null);
    }

    private boolean pendingHandleSetDocuments = false;
    /**
     * Incremented for each background load. A running load compares its own id with this value to
     * stop loading early or to drop its results.
     */
    private int setDocumentsID = 0;
    /**
     * Insertion order sets both the order of the permanent tabs and their part of the preference
     * key. Adding a title that already exists replaces its wrapper.
     */
    private final Map<String, DocumentViewerWrapper> permanentTabComponents = new LinkedHashMap<String, DocumentViewerWrapper>();

    /**
     * Takes effect at the next rebuild; tabs that are already shown are not changed.
     */
    public void addPermanentTab(String title, DocumentViewerWrapper wrapper) {
        permanentTabComponents.put(title, wrapper);
    }

    /**
     * Reloads the current documents. Returns false without loading when the old viewers could not
     * be cleared, either because another save prompt is open or because the user cancelled saving.
     * A null callback is replaced by a no-op, so the completion thread always has a target.
     */
    public boolean handleSetDocuments(Runnable runWhenComplete) {
        if(runWhenComplete == null) {
            runWhenComplete = new Runnable() {
                @Override
                public void run() {

                }
            };
        }
        final Runnable completionRunnable = runWhenComplete;
        // Makes getCurrentSelection return null until a load finishes with saveChanges false, so a
        // half-built state is never recorded.
        ignoreStateGetting = true;
        // Holds the result written inside the runnable, which may run on the event thread while
        // the caller waits on another thread.
        final AtomicBoolean handled = new AtomicBoolean(true);
        // Runs on the event thread; a caller on any other thread blocks until it finishes.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                if(!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    handled.set(false);
                    return;
                }
                // Sizes are checked only in the main frame, so other frames always load documents
                // straight away.
                handleSetDocuments(location == ViewerLocation.MAIN_FRAME, completionRunnable);
            }
        });
        return handled.get();
    }

    /**
     * Shows an empty panel at once and then starts the background load, so stale viewers vanish
     * while the new ones load.
     */
    private void handleSetDocuments(boolean shouldCheckDocumentSizes, Runnable runWhenComplete) {

        if (pendingHandleSetDocuments) {
            return;
        }

        // clearResults rebuilds synchronously with no documents before the new thread starts.
        clearResults();

        startHandleSetDocumentsThread(shouldCheckDocumentSizes, runWhenComplete);
    }

    private void startHandleSetDocumentsThread(final boolean shouldCheckDocumentSizes, final Runnable runWhenComplete) {
        Utils.assertIsDispatchThread();
        // Every element of documents must be an AnnotatedPluginDocument, otherwise toArray throws
        // ArrayStoreException. The array is a snapshot, so later changes to the list don't affect
        // this load.
        final AnnotatedPluginDocument[] apdArray = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        // Each call takes a new id, which makes any load still running out of date.
        final int requestId = ++this.setDocumentsID;

        Runnable loadingRunnable = new Runnable() {
            public void run() {
                boolean documentsTooBigForImmediateLoad = false;
                // Only two or more documents are checked. Each one counts its size plus 20000, and
                // the check stops once the total passes 20,000,000. For example, three documents
                // of 8,000,000 give 8,020,000, then 16,040,000, then 24,060,000, which marks them
                // too big. A thousand documents of size 0 total exactly 20,000,000, which is not
                // over the limit.
                if(shouldCheckDocumentSizes && apdArray.length > 1) {
                    int totalDocumentSize = 0;
                    for (AnnotatedPluginDocument document : apdArray) {
                        totalDocumentSize += document.getSize()+20000;
                        if (totalDocumentSize > 20000000) {
                            documentsTooBigForImmediateLoad = true;
                            break;
                        }
                    }
                }

                int activeDocCount = apdArray.length;

                // Drops the previous cache before this load fills a new one, since the old one
                // belongs to replaced documents.
                clearPluginDocumentCache();
                DocumentCache documentCache = new DocumentCache();

                boolean hasInternalViewer = false;


                // Given a list of documents we need to determine which viewer to use for the overall selection.

                // 1) First get all available viewers

                DocumentViewerFactory[] docViewers = DocumentViewerManager.getViewerFactories(apdArray, apdArray.length);
                // 2) Then get ones that load internal plugin documents
                for(DocumentViewerFactory factory : docViewers) {
                    // A single factory that needs internal plugin documents is enough to require
                    // loading them.
                    if(factory.loadInternalPluginDocuments()) {
                        hasInternalViewer = true;
                        break;
                    }
                }


                //3) If we have internal plugins then load them.
                if(documentsTooBigForImmediateLoad && hasInternalViewer) {
                    // Large documents get no viewers except a placeholder that offers manual
                    // loading. handleSetDocumentComplete then sets isDocumentRestrictionInPlace
                    // from this placeholder.
                    hasInternalViewer = false;
                    docViewers = new DocumentViewerFactory[] {
                            new LoadDocumentsViewerFactory("Large Documents","The selected documents are very large and may take a long time to load. Click \"Load Documents\" if you wish to proceed.")
                    };
                }

                List<AnnotatedPluginDocument> internalPluginDocuments = Arrays.asList(apdArray);
                // With no factories, activeDocCount becomes 0 and the loading step below is
                // skipped.
                if(docViewers.length == 0) {
                    activeDocCount = 0;
                }
                if(!hasInternalViewer) {
                    internalPluginDocuments = Arrays.asList(apdArray);
                }else if(activeDocCount > 0){
                    // Loads the documents into this cache. The abort checker ends loading early
                    // once a newer request has raised setDocumentsID.
                    boolean success = documentCache.loadInternalDocuments(internalPluginDocuments, true, new DocumentCache.AbortChecker() {
                        @Override
                        public boolean shouldAbort() {
                            return requestId != setDocumentsID;
                        }
                    });

                    // On failure, which includes an abort, viewers are built for no documents.
                    // They show an interrupted-loading placeholder, and the partly filled cache is
                    // discarded.
                    if(!success) {
                        internalPluginDocuments = new ArrayList<AnnotatedPluginDocument>();
                        docViewers = new DocumentViewerFactory[] {
                                new LoadDocumentsViewerFactory("Loading Interrupted","Loading of the selected documents was interrupted. Click \"Load Documents\" if you wish to start loading them again.")
                        };
                        documentCache.clear();
                    }
                }

                final AnnotatedDocument[] annotatedDocuments = internalPluginDocuments.toArray(new AnnotatedDocument[internalPluginDocuments.size()]);
                final DocumentViewerFactory[] finalDocViewers = docViewers;
                final DocumentCache finalDocumentCache = documentCache;
                // The user interface is built back on the event thread, after the slow work is
                // done.
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        // Only the newest request is shown, and only then is its cache kept.
                        // Results from an older request are dropped, and a note is logged only
                        // when that request had documents.
                        if(requestId == setDocumentsID) {
                            // saveChanges false marks this as a finished load. It clears
                            // ignoreStateGetting and saves the back/forward state.
                            handleSetDocumentComplete(false, annotatedDocuments, finalDocViewers, null);
                            pluginDocumentCacheForCurrentDocuments = finalDocumentCache;
                            menuHelper.refreshMenu();
                        } else if(apdArray.length != 0){
                            // a more recent set of documents is still being processed, so this result is dropped
                            Logs.info("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                        }
                        // The completion callback runs on its own thread after the user interface
                        // update, whether or not these results were used.
                        Thread thread = new Thread(runWhenComplete, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                        thread.setPriority(2);
                        thread.start();
                    }
                });
            }
        };

        // Priority 2 is below Thread.NORM_PRIORITY (5), so the load runs behind normal work.
        Thread thread = new Thread(loadingRunnable, "handle set documents");
        thread.setPriority(2);
        thread.start();
    }

    /**
     * Resets the selection, forgets all save actions and the cache, and rebuilds with no
     * documents. saveChanges is true, so ignoreStateGetting stays set and no back/forward state is
     * saved.
     */
    private void clearResults() {
        clearCurrentState();
        saveActions.clear();

        clearPluginDocumentCache();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                handleSetDocumentComplete(true, new AnnotatedDocument[0], new DocumentViewerFactory[0], null);
            }
        });
    }

    /**
     * If this view was restricted because of plugins that load documents, remove that restriction and reload the documents immediately.
     * @param onComplete run when done, or immediately if there is no restriction
     */
    public void removeDocumentRestriction(final Runnable onComplete) {
        // Reloads only while a placeholder restricts the view. The reload passes false, so the
        // size check cannot bring the placeholder back.
        if(isDocumentRestrictionInPlace) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    // Gives up when clearing is refused. onComplete is not run in that case.
                    if(!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                        return;
                    }
                    handleSetDocuments(false, onComplete);
                }
            });
        }else {
            // Without a restriction, onComplete runs at once on the calling thread.
            if(onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Compares the two lists position by position, using object identity, and treats null as
     * empty. The same documents in a different order count as different.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedDocument> documents) {
        List<AnnotatedDocument> currentDocuments = getDocuments();
        if(documents == null) {
            documents = Collections.emptyList();
        }
        if(currentDocuments == null) {
            currentDocuments = Collections.emptyList();
        }
        if(documents.size() != currentDocuments.size()) {
            return false;
        }
        for (int i = 0; i < currentDocuments.size(); i++) {
            AnnotatedDocument currentDocument = currentDocuments.get(i);
            AnnotatedDocument newDocument = documents.get(i);
            if(newDocument != currentDocument) {
                return false;
            }
        }
        return true;
    }

    /**
     * The selection has no documents and an empty label until recordCurrentState replaces it.
     */
    private void clearCurrentState() {
        currentSelection = new DocumentPanelSelection(new ArrayList<DocumentNameAndURN>(), "");
    }

    /**
     * Takes the label from the stored preference for the current viewer key, so
     * currentViewerFactories must be set before this runs. A pending selection for the same
     * documents wins over the preference, so an explicitly restored tab is used.
     */
    private void recordCurrentState(AnnotatedDocument[] documents) {
        List<DocumentNameAndURN> documentNames = DocumentNameAndURN.create(documents);
        String label = getPreferredView();
        currentSelection = new DocumentPanelSelection(documentNames, label);
        if (currentSelection.matchesSelection(pendingSelection)) {
            currentSelection = pendingSelection;
        }
    }

    /**
     * Shared by all panels and keyed by factory class name. A factory's first viewer skips the
     * slow-initialisation warning and gets the enabled-save-action check.
     */
    private static Set<String> initialisedViewers = new HashSet<String>();
    /**
     * Replaced on every rebuild. The old listener is removed from the previously shown documents
     * before the new one is added.
     */
    private DocumentListener documentListener;
    private AnnotatedDocument[] currentlyDisplayedDocuments =  new AnnotatedDocument[0];

    /**
     * Rebuilds the whole panel on the event thread. saveChanges is false only for the final result
     * of a load. savedViewers holds wrappers, keyed by factory, to reuse instead of recreating
     * them, and is null except for reloads. The order is: move the document listener, create a new
     * pane, abort old viewers, add the permanent tabs, add the viewers by precedence, choose
     * between no tab, a single viewer and several tabs, then notify listeners.
     */
    private void handleSetDocumentComplete(boolean saveChanges,
                                           AnnotatedDocument[] documents,
                                           DocumentViewerFactory[] factories,
                                           Map<DocumentViewerFactory, DocumentViewerWrapper> savedViewers) {

        // The focus owner is captured before components are removed, so focus can be restored at
        // the end.
        Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
        // Filled while the viewers are added below. The reload runnables close over this map, so a
        // later reload sees the viewers created in this rebuild.
        final Map<DocumentViewerFactory, DocumentViewerWrapper> viewers = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();
        Utils.assertIsDispatchThread();
        // Detaches the listener from the previous documents, so their changes no longer trigger
        // reloads of this panel.
        for(AnnotatedDocument currentlyDisplayedDocument : currentlyDisplayedDocuments) {
            currentlyDisplayedDocument.removeWeakReferenceDocumentListener(documentListener);
        }
        // The prompting variant handles document edits; the non-prompting one handles license and
        // plugin changes.
        final Runnable reloadIfBasedOnNewDocuments = viewerReload(viewers, documents, true);
        final Runnable reloadIfBasedOnNewDocumentsNoPrompting = viewerReload(viewers, documents, false);
        // Waits while any viewer is saving, trying again after 500 ms, so a save's own changes
        // don't cause a conflicting reload in the middle of the save.
        final Runnable reloadCheck = new Runnable() {
            public void run() {
                if(isAnyViewerCurrentlySaving(viewers.values())) {
                    CallSoon.schedule(this, 500, true);
                }else {
                    reloadIfBasedOnNewDocuments.run();
                }
            }
        };
        this.currentlyDisplayedDocuments = documents;
        // Only real modifications count. Each one schedules reloadCheck 500 ms later.
        documentListener = new DocumentListener() {
            public void documentChanged(AnnotatedPluginDocument document, boolean wasModified) {
                if(!wasModified) {
                    return;
                }
                // prod the viewers to reload so the display is correct
                CallSoon.schedule(reloadCheck, 500, true);
            }
        };
        for(AnnotatedDocument currentlyDisplayedDocument : currentlyDisplayedDocuments) {
            // The documents hold only weak references, and the documentListener field keeps the
            // current listener reachable for as long as the panel uses it.
            currentlyDisplayedDocument.addWeakReferenceDocumentListener(documentListener);
        }
        currentViewerFactories = factories;

        recordCurrentState(documents);

        // A single LoadDocumentsViewerFactory means the documents were held back, either for their
        // size or because loading was interrupted.
        isDocumentRestrictionInPlace = currentViewerFactories.length == 1 && (currentViewerFactories[0] instanceof LoadDocumentsViewerFactory);

        // The first call sets up the layout and adds the title panel. Later calls drop the old
        // pane after removing changeListener, so removeAll fires no tab-change handling.
        if(this.tabbedPane == null) {
            setLayout(new BorderLayout());
            this.add(titlePanel, BorderLayout.NORTH);
            setOpaque(false);
            tabbedPane = new JTabbedPane();
        }else {
            this.tabbedPane.removeChangeListener(changeListener);
            this.tabbedPane.removeAll();
            this.tabbedPane = new JTabbedPane();
        }
        this.tabbedPane.setBorder(tabbedPaneBorder);
        this.tabbedPane.addChangeListener(changeListener);
        // Removes whatever was shown before: the old pane, a single wrapper, or nothing.
        if(previousComponent != null) {
            remove(previousComponent);
        }

        boolean unsavedViewerChanges = hasUnsavedChanges();
        // Viewers kept from a reload are exempt from the abort notification. All others are told
        // they are no longer viewed.
        if(savedViewers != null) {
            clearCurrentViewerComponents(savedViewers.values());
        }else {
            assert !unsavedViewerChanges : "oh no";
            // make sure everything is aborted
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }

        GuiUtils.delayedSetBusy();
        this.currentDisplayedViewers.clear();

        // The expand state is copied from the old action before it is replaced.
        boolean expanded = false;
        if(expandViewerAction != null) {
            expanded = expandViewerAction.isSelected();
        }
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, false), 0.33) ){
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                mainFrameHelper.setViewerExpanded(isSelected());
            }
        };
        expandViewerAction.setSelected(expanded);

        // A new manager per rebuild, so only viewers from this rebuild exchange messages.
        MessageHandlerManager viewerMessageHandlerManager = new MessageHandlerManager();

        boolean hasAnyProOnlyViewers = false;
        // Removes the listeners from the previous rebuild, so their old runnables can no longer
        // reload this panel.
        reloadIfLicenseChanges(null);
        reloadIfPluginChanges(null);
        // Permanent tabs come first. Each gets a null factory entry so the factory list stays in
        // display order.
        for(Map.Entry<String, DocumentViewerWrapper> entry : permanentTabComponents.entrySet()) {
            currentDisplayedViewers.add(null);
            tabbedPane.addTab(entry.getKey(), entry.getValue());
            viewerMessageHandlerManager.registerWrapper(entry.getValue());
        }
        didShowViewersForDocumentsLastTime = showViewersForDocuments;
        if(showViewersForDocuments) {
            // Folder-view documents in a writable database are built under that database's lock.
            // Any other documents get a new object, so nothing else ever waits on them.
            synchronized (getLock(documents)) {
                // Viewers are added in the order of the ViewPrecedence values, and in factory
                // order within each precedence.
                for(DocumentViewerFactory.ViewPrecedence precedence : DocumentViewerFactory.ViewPrecedence.values()) {
                    for(DocumentViewerFactory actionFactory : factories) {
                        if(actionFactory.getPrecedence() != precedence) {
                            continue;
                        }
                        // Secondary frames show only factories that allow it.
                        if(location != ViewerLocation.MAIN_FRAME && !actionFactory.isDisplayableInSecondaryFrame()) {
                            continue;
                        }
                        long startTime = System.currentTimeMillis();
                        Utils.assertIsDispatchThread();
                        DocumentViewerWrapper wrapper = null;
                        // A wrapper saved from a reload keeps its viewer, and with it any unsaved
                        // edits.
                        if(savedViewers != null) {
                            wrapper = savedViewers.get(actionFactory);
                        }

                        if(actionFactory.isProOnly()) {
                            hasAnyProOnlyViewers = true;
                        }

                        DocumentViewer viewer;
                        if(wrapper != null && wrapper.getDocumentViewer() != null) {
                            viewer = wrapper.getDocumentViewer();
                        }else {
                            // A factory that throws is reported, and its viewer becomes null. A
                            // wrapper is still created around the null viewer.
                            try {
                                viewer = actionFactory.createViewer(documents);
                            }
                            catch (Exception e) {
                                ErrorUtilities.handleException(e);
                                viewer = null;
                            }

                            // In the free version a pro-only viewer is replaced by a placeholder
                            // that explains the upgrade. hasAnyProOnlyViewers makes a license
                            // change rebuild the viewers later.
                            if(viewer != null && actionFactory.isProOnly() && !License.isProVersion()) {
                                String activity = "This viewer is not available in the free version of "+ Program.name() +". Please consider upgrading to " + License.proVersionName();
                                viewer = new RequireProVersionViewerFactory(actionFactory.getName(), actionFactory.getName(), activity).createViewer(documents);
                            }
                            wrapper = new DocumentViewerWrapper(viewer,documents, DefaultDocumentPanel.this);
                        }
                        // A wrapper without a viewer is not registered for messages.
                        if(viewer != null) {
                            viewerMessageHandlerManager.registerWrapper(wrapper);
                        }
                        JComponent document = wrapper.getComponent();
                        String title = actionFactory.getName();
                        long timeTaken = System.currentTimeMillis() - startTime;
                        final String factoryName = actionFactory.getClass().getName();
                        boolean isFirstTimeViewerLoaded = !initialisedViewers.contains(factoryName);
                        initialisedViewers.add(factoryName);
                        // Warns only about viewers created after the first, since a factory's
                        // first creation may do one-off setup.
                        if(timeTaken >= 100 && !isFirstTimeViewerLoaded) {
                            Logs.warning("took " + timeTaken + " milliseconds to initialise DocumentViewerFactory =" + title + ". " +
                                    "Generally, these should return quickly and do all the work when first painted.");
                        }
                        // A wrapper with no component gets no tab and no entry in
                        // currentDisplayedViewers.
                        if (document != null) {
                            GeneiousAction saveAction = wrapper.getSaveAction();
                            if(saveAction != null) {
                                // A new viewer type whose save action is enabled at once makes the
                                // rebuild throw.
                                if(isFirstTimeViewerLoaded && saveAction.isEnabled()) {
                                    throw new IllegalStateException("A DocumentViewer ("+viewer.getClass()+") ActionProvider should not provide a saveAction that is enabled initially. The save action must only become enabled when the user has made some changes.");
                                }
                                saveActions.add(saveAction);
                            }

                            DocumentViewerToolbar viewerToolbar = new DocumentViewerToolbar(document, wrapper.getActionProvider(), actionFactory);
                            GeneiousActionToolbar toolbar = viewerToolbar.getToolbar();
                            JPanel displayedComponent = new JPanel(new BorderLayout());
                            displayedComponent.setOpaque(false);
                            // Viewers in the help panel open a new window with the documents they
                            // were built for. All other viewers use the panel's live list, read
                            // when the button is clicked.
                            final List<AnnotatedDocument> newViewerDocuments = actionFactory.isDisplayedInHelpPanel() ? Arrays.asList(documents) : DefaultDocumentPanel.this.documents;
                            GeneiousAction newWindowAction = new GeneiousAction("","Open current view in a new window", IconUtilities.getIcons("newWindow16.png")) {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    DocumentList documentList = new MemoryDocumentList();
                                    documentList.addAll(newViewerDocuments);
                                    DocumentTable.openDocumentsInNewWindow(getSaveAction(), documentList, menuHelper);
                                }
                            };
                            // Document frames get no side toolbar, so they have no expand,
                            // new-window or help buttons.
                            if(location != ViewerLocation.DOCUMENT_FRAME) {

                                JToolBar westPanel = new JToolBar();

                                if(!actionFactory.isDisplayedInHelpPanel()) {
                                    AbstractButton expandViewerButton = expandViewerAction.asToolbarButton();
                                    expandViewerButton.setText("");
                                    expandViewerButton.setIcon(EXPAND_ICONS.getIcon16());
                                    westPanel.add(expandViewerButton);
                                }

                                westPanel.add(newWindowAction.asToolbarButton());
                                if(!actionFactory.isDisplayedInHelpPanel()) {

                                    String helpText = actionFactory.getHelp();
                                    GeneiousAction showHelpAction = new GeneiousAction("","Display help for this viewer", StandardIcons.help.getIcons()){
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            mainFrameHelper.showHelp();
                                        }
                                    };
                                    if(helpText == null) {
                                        showHelpAction.setEnabled(false);
                                    }

                                    westPanel.add(showHelpAction.asToolbarButton());
                                }

                                westPanel.setFloatable(false);
                                westPanel.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));

                                displayedComponent.add(westPanel, BorderLayout.EAST);
                            }

                            Component comp = document;
                            // Looks inside a LicenseSpecificComponent at its first child to decide
                            // whether the real component is a preview.
                            if(comp instanceof LicenseSpecificComponent) {
                                comp = document.getComponent(0);
                            }
                            
                            // Previews are shown without the viewer toolbar.
                            if(!(comp instanceof SpecialDocumentPreview)) {
                                displayedComponent.add(toolbar, BorderLayout.CENTER);
                                wrapper.addToolbar(displayedComponent);
                            }
                            Icons icons = actionFactory.getIcons();
                            Icon icon = null;
                            if(icons != null) {
                                icon = icons.getIcon16();
                            }
                            // Viewers shown in the help panel get no tab, and their save action is
                            // taken out of the panel's merged save action.
                            if(actionFactory.isDisplayedInHelpPanel() && location != ViewerLocation.DOCUMENT_FRAME) {
                                if(saveAction != null) {
                                    this.saveActions.remove(saveAction);
                                }
                                mainFrameHelper.helpPanelViewerSelected(title, icon, wrapper, documents, viewer);
                            }else {
                                tabbedPane.addTab(title, icon, wrapper);
                                // Guarded because getViewerWrappers copies this list under the
                                // same lock.
                                synchronized (currentViewerComponents) {
                                    currentViewerComponents.add(wrapper);
                                }
                                // The tooltip goes on the tab that was just added, which is the
                                // last one.
                                tabbedPane.setToolTipTextAt(tabbedPane.getTabCount()-1, actionFactory.getDescription());
                                viewers.put(actionFactory, wrapper);
                            }
                            currentDisplayedViewers.add(actionFactory);
                        }
                    }
                }
            }
        }

        // The license listener is only needed when some viewer depends on the license.
        if(hasAnyProOnlyViewers) {
            // Register a reload handler if the license changes so that any viewers changed
            // due to license change can be updated.
            reloadIfLicenseChanges(reloadIfBasedOnNewDocumentsNoPrompting);
        }

        // Any plugin change rebuilds the viewers without asking about conflicts.
        reloadIfPluginChanges(reloadIfBasedOnNewDocumentsNoPrompting);

        // Documents with neither viewers nor permanent tabs get a placeholder tab saying that no
        // viewer is available.
        if(viewers.isEmpty() && permanentTabComponents.isEmpty() && documents.length > 0) {
            DocumentViewerFactory factory = new NoViewersViewerFactory();
            DocumentViewer actionProviderInputPanelComponent = factory.createViewer(documents);
            DocumentViewerWrapper wrapper = new DocumentViewerWrapper(actionProviderInputPanelComponent, documents, DefaultDocumentPanel.this);
            tabbedPane.addTab(factory.getName(), null, wrapper);
            synchronized (currentViewerComponents) {
                currentViewerComponents.add(wrapper);
            }
            tabbedPane.setToolTipTextAt(tabbedPane.getTabCount()-1, factory.getDescription());
            viewers.put(factory, wrapper);
        }

         GuiUtils.clearBusy();

        // Added tabs for all the viewers - now process
        if (tabbedPane.getTabCount() == 0) {
            //no viewers for this tab
            JPanel panel = new JPanel(new BorderLayout());
            // With no tabs, an empty panel of at least 200 by 50 fills the centre.
            // previousComponent is null, so getSelectedViewerWrapper returns null.
            panel.setOpaque(false);
            panel.setMinimumSize(new Dimension(200,50));
            add(panel, BorderLayout.CENTER);
            repaint();
            previousComponent = null;

            //there are no viewers so set the label to be blank.
            currentSelection.setLabel("");
        }
        else if (tabbedPane.getTabCount() == 1)	{
            // The only wrapper is moved out of the pane and shown directly, which leaves the pane
            // empty.
            Logs.fine("1 viewer");
            currentSelection.setLabel(tabbedPane.getTitleAt(0));
            DocumentViewerWrapper wrapper = (DocumentViewerWrapper) tabbedPane.getComponentAt(0);
            tabbedPane.remove(wrapper);
            add(wrapper, BorderLayout.CENTER);
            revalidate();

            previousComponent = wrapper;

            // A NoDocumentViewerFactory or a missing factory resets the help text to its default.
            DocumentViewerFactory factory = !currentDisplayedViewers.isEmpty() ? currentDisplayedViewers.get(0) : null;
            if(factory != null && !(factory instanceof NoDocumentViewerFactory)) {
                final String title = factory.getName() + " Help";
                String helpText = factory.getHelp();
                helpText = helpText == null ? DefaultDocumentPanel.NO_HELP_HELP : helpText;
                mainFrameHelper.setHelpText(title, helpText);
            }else {
                mainFrameHelper.resetHelpTextToDefault();
            }

        }
        else {
            // Load the last view associated with this selection of documents
            final String prevViewName = currentSelection.getLabel();
            // Reselects the tab whose title matches the recorded label; if several match, the last
            // one wins. The flag stops changeListener from prompting during this selection.
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                if(tabbedPane.getTitleAt(i).equals(prevViewName)) {
                    programmaticallySettingTab = true;
                    tabbedPane.setSelectedIndex(i);
                    programmaticallySettingTab = false;
                }
            }

            // Resetting oldTab to the selected tab means the manual changeListener call below does
            // not count as a switch.
            oldTab = tabbedPane.getSelectedIndex();

            currentSelection.setLabel(tabbedPane.getTitleAt(oldTab));

            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;

            tabbedPane.revalidate();
            repaint();
            // Calling the listener by hand updates the label, the menus and the tab listeners for
            // the first shown tab. Its event argument is not used.
            changeListener.stateChanged(null);

            // Now set the help for this viewer
            DocumentViewerFactory factory = currentDisplayedViewers.get(tabbedPane.getSelectedIndex());
            // A null factory means a permanent tab, which has no help of its own.
            if(factory != null) {
                final String title = factory.getName() + " Help";
                String helpText = factory.getHelp();
                helpText = helpText == null ? DefaultDocumentPanel.NO_HELP_HELP : helpText;
                mainFrameHelper.setHelpText(title, helpText);
            }
        }

        // Completes a focus request made while no viewer existed.
        if(this.focusViewerWhenHandleComplete) {
            focusViewerWhenHandleComplete = false;
            focusExportableComponent();
        }
        // Only a finished load re-enables getCurrentSelection and records back/forward history.
        // Clears and reloads do neither.
        if(!saveChanges) {
            ignoreStateGetting = false;

            // only save the state when the documents actually change
            BackwardsAndForwards.saveState();
        }

        // The static listeners are told about every rebuild, including the empty one done by
        // clearResults.
        fireViewersChanged(viewers, location);
        
        // Focus is restored later because the component that had it may have just been removed and
        // added again.
        if(focusOwner != null) {
            final Component finalFocusOwner = focusOwner;
            Utils.invokeLaterReal(new Runnable() {
                @Override
                public void run() {
                    finalFocusOwner.requestFocusInWindow();
                }
            });
        }
        tabChangeListeners.fire();
    }

    /**
     * Used only for panes created from the next rebuild on.
     */
    public void setTabbedPaneBorder(Border tabbedPaneBorder) {
        this.tabbedPaneBorder = tabbedPaneBorder;
    }

    /**
     * True as soon as one wrapper is in the middle of a save.
     */
    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> wrappers) {
        for(DocumentViewerWrapper wrapper : wrappers) {
            if(wrapper.isCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }


    private SimpleListener reloadIfLicenseChanges = null;
    /**
     * Replaces the earlier registration; null only unregisters. The license notifier holds the
     * listener weakly, so this field keeps it alive.
     */
    private void reloadIfLicenseChanges(final Runnable runIfLicenseChanges) {
        if(this.reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
            this.reloadIfLicenseChanges = null;
        }
        if(runIfLicenseChanges != null) {
            this.reloadIfLicenseChanges = new SimpleListener() {
                public void objectChanged() {
                    runIfLicenseChanges.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
        }
    }

    private SimpleListener reloadIfPluginChanges = null;
    /**
     * Works like reloadIfLicenseChanges but listens for plugin changes.
     */
    private void reloadIfPluginChanges(final Runnable runIfLicenseChanges) {
        if(this.reloadIfPluginChanges != null) {
            PluginChangeNotifier.removeListener(reloadIfPluginChanges);
            this.reloadIfPluginChanges = null;
        }
        if(runIfLicenseChanges != null) {
            this.reloadIfPluginChanges = new SimpleListener() {
                public void objectChanged() {
                    runIfLicenseChanges.run();
                }
            };
            PluginChangeNotifier.addListener(reloadIfPluginChanges);
        }
    }

    /**
     * Builds a runnable that rebuilds the viewers for newDocuments. It keeps viewers with enabled
     * save actions, and when saveViewers is true it also keeps viewers whose documents have
     * unchanged revision numbers.
     */
    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> savedViewers,
                                  final AnnotatedDocument[] newDocuments,
                                  final boolean saveViewers) {
        return new Runnable() {
            public void run() {
                // Does nothing when any document has no database or its database is shutting down.
                for(AnnotatedDocument annotatedDocument : newDocuments) {
                    DatabaseService database = annotatedDocument.getDatabase();
                    if(database == null || database.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                }
                // Does nothing once the panel shows other documents.
                if(!areTheseTheCurrentlyViewedDocuments(Arrays.asList(newDocuments))) {
                    return;
                }
                boolean haveDocumentsChanged = false;
                Map<DocumentViewerFactory, DocumentViewerWrapper> unsavedViewers = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();
                for(Map.Entry<DocumentViewerFactory, DocumentViewerWrapper> factoryWrapperEntry : savedViewers.entrySet()) {
                    DocumentViewerWrapper wrapper = factoryWrapperEntry.getValue();
                    // A conflict exists when a viewer has unsaved edits and its documents have
                    // changed underneath it.
                    if(wrapper.isSaveActionEnabled() && wrapper.haveDocumentRevisionNumbersChanged()) {
                        haveDocumentsChanged = true;
                    }
                    // Viewers with edits are always kept. When saveViewers is true, a viewer
                    // without edits is kept only if its revisions are unchanged. When saveViewers
                    // is false, a viewer without edits is rebuilt.
                    boolean saveViewer = wrapper.isSaveActionEnabled();
                    if(saveViewers) {
                        saveViewer = saveViewer || !wrapper.haveDocumentRevisionNumbersChanged();
                    }
                    if(saveViewer) {
                        unsavedViewers.put(factoryWrapperEntry.getKey(), factoryWrapperEntry.getValue());
                    }
                }
                if(haveDocumentsChanged) {
                    // At most one save-related prompt is shown at a time. If one is already open,
                    // this dialog is skipped and the edited viewers are kept.
                    if(!promptingForWhatToDoAboutSaving.getAndSet(true)) {
                        try {
                            boolean multiDocs = newDocuments.length > 1;
                            String message = (multiDocs ? "One or more of these documents have changed since you started editing them." : "This document has changed since you started editing it.") + "\n\n" +
                                    "You may either\n" +
                                    "1) Discard the changes you have made in the viewer and show the other changes or" + "\n" +
                                    "2) Keep the changes you have made in the viewer and ignore the other changes"+ "\n\n" +
                                    "If you choose 2) then you will have the option of saving both versions of the document" + (multiDocs ? "s" : "") + " later when you click Save.";
                            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES }, CONFLICTING_CHANGES_TITLE, DefaultDocumentPanel.this, Dialogs.DialogIcon.WARNING);
                            options.setDefaultButton(KEEP_LOCAL_CHANGES);
                            Object choice = Dialogs.showDialog(options, message);
                            // Choosing to discard empties the kept set, so every viewer is rebuilt
                            // from the changed documents.
                            if(choice == DISCARD_LOCAL_CHANGES) {
                                unsavedViewers.clear();
                            }
                        } finally {
                            promptingForWhatToDoAboutSaving.set(false);
                        }
                    }
                }

                // The factories for the documents come first. Kept factories that are already
                // among them are not added twice, and the others are appended.
                LinkedHashSet<DocumentViewerFactory> documentFactories = new LinkedHashSet<DocumentViewerFactory>();
                documentFactories.addAll(Arrays.asList(DocumentViewerManager.getViewerFactories(newDocuments, -1)));
                documentFactories.addAll(unsavedViewers.keySet());
                DocumentViewerFactory[] factoriesArray = documentFactories.toArray(new DocumentViewerFactory[documentFactories.size()]);
                // saveChanges true, so the back/forward state is not saved for a reload.
                handleSetDocumentComplete(true, newDocuments, factoriesArray, unsavedViewers);
            }
        };
    }

    /**
     * The merged action covers all viewers' save actions and is enabled whenever any of them is.
     */
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    private GeneiousAction saveAction = new GeneiousAction("Save","Save changes made to disk", StandardIcons.save.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Works on a copy of the list, since running a save may trigger a rebuild that changes
            // saveActions.
            for(GeneiousAction action : new ArrayList<GeneiousAction>(saveActions)) {
                if(action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }
        @Override
        public boolean isEnabled() {
            for(GeneiousAction action : saveActions) {
                if(action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Filled in handleSetDocumentComplete and emptied whenever viewers are cleared.
     */
    private List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();

    /**
     * True when some viewer's save action is enabled.
     */
    public boolean hasUnsavedChanges() {
        return saveAction.isEnabled();
    }

    /**
     * Shared by the clear-time save prompt and the conflict dialog, so neither opens while the
     * other is showing.
     */
    private AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);

    /**
     * Prompts the user to save the changes.
     *
     * @param saveAction the save action to run when "Save" is clicked
     * @param mainMessageIfSaveAction the main message if there is a save action to run
     * @param secondaryMessageAfterSave the secondary message to provide on failure to save changes. Will only be shown if saving changes fails.
     * @return false if the user selected cancel, or chose not to continue after saving failed
     */
    public static boolean promptToSave(GeneiousAction saveAction, String mainMessageIfSaveAction, String secondaryMessageAfterSave) {
        // Returns true without asking when there is nothing to save.
        if(saveAction != null && saveAction.isEnabled()) {
            Component component = null;
            String saveString = "Save";

            String message = mainMessageIfSaveAction;

            String[] options;
            // Mac puts Cancel in the middle; other platforms put Don't Save there.
            if(!SystemUtilities.isMac()) {
                options = new String[] { saveString, "Don't Save", "Cancel"};
            }else {
                options = new String[] { saveString, "Cancel", "Don't Save"};
            }
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Unsaved changes", component, Dialogs.DialogIcon.INFORMATION);
            dialogOptions.setCancelButton("Cancel");
            Object choice = Dialogs.showDialog(dialogOptions, message);
            // Don't Save falls through and returns true, which discards the changes.
            if(choice.equals("Cancel")) {
                return false;
            }else if(choice.equals(saveString)) {
                saveAction.actionPerformed(null);
                // A save action that is still enabled after running counts as failed, and the user
                // decides whether to go on.
                if(saveAction.isEnabled() && !Dialogs.showYesNoDialog(secondaryMessageAfterSave, " Changes could not be saved", component, Dialogs.DialogIcon.WARNING)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false without clearing when another save prompt is open or the user cancels. The
     * save prompt is shown only when some document is in the local repository.
     */
    private boolean clearCurrentViewerComponents(NoLongerViewedReason thereIsAnotherDocumentGenerationToBeViewed) {
        // Don't clear while another save prompt is being shown
        if(promptingForWhatToDoAboutSaving.getAndSet(true)) {
            return false;
        }
        try {
            boolean docsInLocalDatabase = false;
            for (AnnotatedDocument document : documents) {
                if (document.isInLocalRepository()) {
                    docsInLocalDatabase = true;
                }
            }

            if (docsInLocalDatabase) {
                String messageIfSaveActionIsAvailable = "This document has unsaved changes which will be lost if not saved, do you want to save the changes?";
                // A different message is used when a newly generated document must replace the
                // current one.
                if (thereIsAnotherDocumentGenerationToBeViewed == NoLongerViewedReason.DOCUMENT_GENERATED) {
                    messageIfSaveActionIsAvailable = "The current document has unsaved changes and must be closed to view the newly created document. Do you want to save the changes?";
                }

                String secondaryMessage = "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?";
                if(!promptToSave(saveAction, messageIfSaveActionIsAvailable, secondaryMessage)) {
                    return false;
                }

            }
            // An empty exemption list notifies every viewer.
            clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        }finally {
            promptingForWhatToDoAboutSaving.set(false);
        }
        return true;
    }

    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> exemptSavedViewers) {
        // Works on a copy taken under the lock, so the listeners run without holding it.
        for (DocumentViewerWrapper viewer : getViewerWrappers()) {
            if (!exemptSavedViewers.contains(viewer)) {
                NoLongerViewedListener noLongerViewedListener = viewer.getNoLongerViewedListener();
                if (noLongerViewedListener != null) {
                    Logs.fine("((Abortable)component).abort()");
                    // Passes false here; a tab switch in changeListener passes true instead.
                    noLongerViewedListener.noLongerViewed(false);
                }
            }
        }
        Utils.clearToolTipHack();
        synchronized (currentViewerComponents) {
            currentViewerComponents.clear();
        }
        saveActions.clear();

        // The menu update runs on the event thread, at once if already there.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                menuHelper.visibleViewerChanged();
            }
        });
    }

    /**
     * Clears the viewers and forgets the shown component and cache without a reload.
     */
    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        previousComponent = null;
        clearPluginDocumentCache();
    }

    /**
     * Must hold a lock on currentViewerComponents when reading/writing it
     */
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();

    /**
     * Selects the given component if it is currently visible as a tab. Otherwise does nothing.
     *
     * @param componentToSelect the component to select
     */
    public void selectTabComponent(DocumentViewerWrapper componentToSelect) {
        // When a single viewer is shown, the pane is empty and nothing is selected.
        if (tabbedPane.getTabCount() == 0) {
            return;
        }
        // The loop has no break, so if a component appears twice, the last match is selected.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component == componentToSelect) {
                tabbedPane.setSelectedIndex(i);
            }
        }
    }

    /**
     * If there are two or more tabs, selects the tab with the specified label.
     *
     * @param name the name of a tab to select
     * @return the component displayed in the tab if selected, null otherwise
     */
    public JComponent selectViewerTab(final String name) {
        // The result is written inside a runnable that may run on the event thread while this
        // thread waits.
        final AtomicReference<DocumentViewerWrapper> result = new AtomicReference<DocumentViewerWrapper>(null);
        if(tabbedPane.getTabCount() == 0) {
            // With an empty pane the name is ignored and the single shown wrapper, or null, is
            // returned.
            result.set(getSelectedViewerWrapper());
        } else if (tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()).equals(name)) {
            // More efficient than iterating through the tabs.
            result.set(getSelectedViewerWrapper());
        } else {
            // Tabs are searched and selected on the event thread. A name that matches no tab
            // leaves the result null.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    for(int i = 0; i < tabbedPane.getTabCount(); i++) {
                        if(tabbedPane.getTitleAt(i).equals(name)) {
                            // Set the tab in the pane
                            tabbedPane.setSelectedIndex(i);
                            result.set(getSelectedViewerWrapper());
                            break;
                        }
                    }
                }
            });
        }
        DocumentViewerWrapper wrapper = result.get();
        // Returns the viewer's component rather than its wrapper.
        return wrapper != null ? wrapper.getComponent() : null;
    }

    /**
     * Adds the download and cancel panel below the title area of this DocumentPanel
     * @param downloadCancelAndProgressBar the panel to add
     */
    public void setDownloadAndCancelPanel(DownloadCancelPanel downloadCancelAndProgressBar) {
        // Also keeps the panel, so setDocuments can enable or disable it for each new document
        // set.
        this.downloadCancelPanel = downloadCancelAndProgressBar;
        this.titlePanel.add(downloadCancelAndProgressBar, BorderLayout.SOUTH);
    }


    public enum ViewerLocation {
        MAIN_FRAME,
        DOCUMENT_FRAME
    }

    /**
     * Looks only at documents that have been in the local repository at some point. One that is no
     * longer there counts as deleted.
     */
    public boolean isAnyDocumentDeleted() {
        for(AnnotatedDocument document : documents) {
            if(!document.hasEverBeenInLocalRepository()) {
                continue;
            }
            if(!document.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void setViewerExpanded(boolean selected) {
        // Affects the action of the current rebuild, whose state the next rebuild copies.
        expandViewerAction.setSelected(selected);
    }

    
    /**
     * Turning the setting on after a rebuild made with it off reloads at once. Turning it off
     * takes effect at the next rebuild.
     */
    public void setShowViewersForDocuments(boolean showViewersForDocuments) {
        this.showViewersForDocuments = showViewersForDocuments;
        if(showViewersForDocuments && !didShowViewersForDocumentsLastTime) {
            handleSetDocuments(null);
        }
    }

    public interface ViewerListener {
        public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> newViewers,
                                   ViewerLocation location);
    }


    /**
     * Static, so every panel notifies the same listeners. They are called on the event thread from
     * handleSetDocumentComplete and clear.
     */
    private static List<ViewerListener> listeners = new ArrayList<ViewerListener>();

    public static void addViewerListener(ViewerListener listener) {
        listeners.add(listener);
    }

    public static void removeViewerListener(ViewerListener listener) {
        listeners.remove(listener);
    }



    private static void fireViewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> newViewers,
                                           ViewerLocation location) {
        for(ViewerListener listener : listeners) {
            listener.viewersChanged(newViewers, location);
        }
    }

    /**
     * Internal state.
     */
    DocumentPanelSelection currentSelection;
    /**
     * The last selection passed to setStateForSelection. recordCurrentState adopts it when a later
     * load shows the same documents.
     */
    DocumentPanelSelection pendingSelection;
    /**
     * Created empty in the constructor and filled in place by setDocuments. Closures built by
     * new-window actions read this same list.
     */
    List<AnnotatedDocument> documents;


    /**
     * Returns null with no documents or nothing shown. It otherwise returns the selected tab's
     * wrapper or the single wrapper shown directly.
     */
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        if(getDocuments().size() == 0) {
            return null;
        }
        if(previousComponent == null) {
            return null;
        }
        if (previousComponent instanceof JTabbedPane) {
            JTabbedPane component = (JTabbedPane) previousComponent;
            return (DocumentViewerWrapper) component.getSelectedComponent();
        }
        return (DocumentViewerWrapper)previousComponent;
    }

    /**
     * @return a copy of the content in {@link #currentViewerComponents}
     */
    private List<DocumentViewerWrapper> getViewerWrappers() {
        // Copies under the lock, so callers can iterate without holding it.
        synchronized (currentViewerComponents) {
            return new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
        }
    }

    /**
     *   Will return a list containing all of this panels visible viewer wrappers where the first element is the
     *   current selected viewer.
     * @return A list containing all of this panels visible viewer wrappers where the first element is the current selection.
     */
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        // Puts the selected wrapper first and skips it during the copy, so it appears only once.
        DocumentViewerWrapper selectedViewerWrapper = this.getSelectedViewerWrapper();
        List<DocumentViewerWrapper> result = new ArrayList<DocumentViewerWrapper>();
        if(selectedViewerWrapper != null) {
            result.add(selectedViewerWrapper);
        }
        for(DocumentViewerWrapper w : this.getViewerWrappers()) {
            if(w == selectedViewerWrapper) {
                continue;
            }
            result.add(w);
        }
        return result;
    }

    /**
     * @return always null; this panel provides no status provider
     */
    public StatusProvider getStatusProvider() {
        return null;
    }

    /**
     * Gets the current state of the panel.
     *
     * @return the current state of the panel, or null while documents are being set.
     */
    public DocumentPanelSelection getCurrentSelection() {
        // Null from the start of a load until a finished load is shown.
        if(ignoreStateGetting) {
            return null;
        }
        return currentSelection;
    }

    public void focusExportableComponent() {
        final DocumentViewerWrapper viewerWrapperForCurrentDocuments = getSelectedViewerWrapper();

        if(viewerWrapperForCurrentDocuments != null) {
            final JComponent component = viewerWrapperForCurrentDocuments.getComponent();
            // The focus request is put off through invokeLaterLater, which lets the layout settle
            // before focus is requested.
            Utils.invokeLaterLater(new Runnable() {
                public void run() {
                    component.requestFocusInWindow();
                    menuHelper.visibleViewerChanged();
                }
            });
        } else {
            // Stored so that the next finished rebuild does the focusing.
            focusViewerWhenHandleComplete = true;
        }
    }

    /**
     * Sets the state for the panel from the given selection. If the selection matches the current documents,
     * the viewer tab recorded in it is selected.
     *
     * @param selection the saved state of the panel as returned by {@link #getCurrentSelection()}.
     */

    public void setStateForSelection(DocumentPanelSelection selection)
    {
        // Needs a first rebuild to have created the pane.
        assert(tabbedPane != null)  :"cannot set document panel state yet";
        // Always remembered, so that a load not yet finished can still adopt it in
        // recordCurrentState.
        this.pendingSelection = selection;
        // Only set this if the current documents match the expected selection
        if(selection.matchesSelection(currentSelection))
        {
            this.currentSelection = selection;

            // Change the tab on the pane
            if (tabbedPane.getTabCount() > 1) {
                // If the tab pane has more than one tab then change it,
                // otherwise nothing needs to be done (i.e. it is already displayed).
                selectViewerTab(selection.getLabel());
            }
        }
    }

    public String documentName() {
        return DocumentListUtilities.getNameForDocuments(documents);
    }

    public List<AnnotatedDocument> getDocuments()
    {
        return this.documents;
    }

    /**
     * Clears through the private setDocuments, with no shortcut and no completion callback.
     */
    public boolean clear(NoLongerViewedReason reason) {
        return setDocuments(new MemoryDocumentList(), reason, null);
    }

    /**
     * Drops save actions and the cache only when clearing succeeded. Viewer listeners are always
     * told that no viewers are shown.
     */
    public boolean clear() {
        boolean selectNewEmptyDocumentTab = clear(NoLongerViewedReason.NO_SPECIFIC_REASON);
        if(selectNewEmptyDocumentTab) {
            saveActions.clear();
            clearPluginDocumentCache();
        }
        fireViewersChanged(new HashMap<DocumentViewerFactory, DocumentViewerWrapper>(), location);
        return selectNewEmptyDocumentTab;
    }

    /**
     * Sets the current documents.
     *
     * @param documentsList the documents that will be displayed in the panel
     */
    public boolean setDocuments(DocumentList documentsList, Runnable onComplete) {
        // The shortcut applies only to a non-empty list with the same documents in the same order.
        // An empty list always goes through the full clear and reload.
        if(!documentsList.isEmpty() && areTheseTheCurrentlyViewedDocuments(documentsList)) {
            // these documents are already being viewed, so no work needs to be done here
            return true;
        }
        return setDocuments(documentsList, NoLongerViewedReason.NO_SPECIFIC_REASON, onComplete);
    }

    private boolean setDocuments(DocumentList documentsList, NoLongerViewedReason reason, Runnable onComplete) {
        Utils.assertIsDispatchThread();
        if(!clearCurrentViewerComponents(reason)) {
            return false;
        }
        // Refills the existing list in place, so objects that hold this list see the new
        // documents.
        documents.clear();
        documents.addAll(documentsList);
        clearPluginDocumentCache();

        boolean handled = handleSetDocuments(onComplete);
        if(downloadCancelPanel != null) {
            if(documents != null)
            {
                // The download panel is disabled only when a summary viewer exists and every other
                // factory has a precedence below MEDIUM. For example, summary plus a LOW factory
                // disables it, while summary plus a MEDIUM factory, or no summary at all, enables
                // it.
                DocumentViewerFactory[] factories = DocumentViewerManager.getViewerFactoriesForList(documentsList, -1);
                boolean hasSummaryFactory = false;
                boolean hasHighPrecedenceFactory = false;
                for (DocumentViewerFactory factory : factories) {
                    if (factory instanceof SummaryDocumentViewerFactory) {
                        hasSummaryFactory = true;
                    } else if (factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM_HIGH ||
                            factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGH || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGHEST) {
                        hasHighPrecedenceFactory = true;
                    }
                }
                downloadCancelPanel.setEnabled(hasHighPrecedenceFactory || !hasSummaryFactory);
            }
        }
        return handled;
    }

    /**
     * Must be called when the panel is discarded, since the global focus manager otherwise keeps
     * the listener.
     */
    public void dispose() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(viewerFocusListener);
    }

    /**
     * Links the wrappers of one rebuild: each wrapper's outgoing handler sends messages and
     * sequence selections to every other registered wrapper's incoming handler.
     */
    private class MessageHandlerManager {

        /**
         * Maps each incoming handler to its wrapper, so a viewer that accepts a message can have
         * its tab selected.
         */
        private final Map<DocumentViewerMessageHandler, DocumentViewerWrapper> wrappersByHandler = Collections.synchronizedMap(new HashMap<DocumentViewerMessageHandler, DocumentViewerWrapper>());
        /**
         * Set by the first sequence selection. It then blocks selections that come from a viewer
         * other than the selected one.
         */
        private final AtomicBoolean selectionInProgress = new AtomicBoolean(false);
        /**
         * True while a selection is being forwarded to another viewer, so a viewer that sends it
         * back is ignored.
         */
        private final AtomicBoolean propagatingSelection = new AtomicBoolean(false);

        public void registerWrapper(final DocumentViewerWrapper wrapper) {
            final DocumentViewerMessageHandler incoming = wrapper.getIncomingMessageHandler();
            // A wrapper without an incoming handler can send messages but receives none.
            if(incoming != null) {
                wrappersByHandler.put(incoming, wrapper);
            }

            wrapper.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String viewerName, boolean selectViewer) {
                    boolean handled = false;
                    for (Map.Entry<DocumentViewerMessageHandler, DocumentViewerWrapper> entry : wrappersByHandler.entrySet()) {
                        DocumentViewerMessageHandler handler = entry.getKey();
                        // Skips the sender, so a viewer never receives its own message.
                        if (handler == incoming) {
                            continue;
                        }
                        if (handler.handleMessage(message, viewerName, selectViewer)) {
                            handled = true;
                            // Every viewer that accepts the message can have its tab selected, so
                            // the last one to accept ends up visible.
                            if (selectViewer) {
                                selectTabComponent(entry.getValue());
                            }
                        }
                    }
                    return handled;
                }

                @Override
                public boolean setSequenceSelection(SequenceSelection selection, String viewerName) {
                    Utils.assertIsDispatchThread();

                    boolean handled = false;
                    if (propagatingSelection.get()) {
                        // Break an infinite loop
                        return false;
                    }

                    if (getSelectedViewerWrapper() != wrapper && selectionInProgress.get()) {
                        // Don't let multiple selections occur
                       return false;
                    }
                    selectionInProgress.set(true);

                    // Records the selection for the panel's documents before passing it to the
                    // other viewers.
                    OperationManager.setSequenceSelection(getDocuments(), selection);

                    for (Map.Entry<DocumentViewerMessageHandler, DocumentViewerWrapper> entry : wrappersByHandler.entrySet()) {
                        DocumentViewerMessageHandler handler = entry.getKey();
                        if (handler == incoming) {
                            continue;
                        }
                        // propagatingSelection prevents an infinite recursive loop when another viewer
                        // forwards the selection back to the viewer that initiated it.
                        propagatingSelection.set(true);
                        boolean h = handler.setSequenceSelection(selection, viewerName);
                        propagatingSelection.set(false);

                        if (h) {
                            handled = true;
                        }
                    }
                    // True if any other viewer accepted the selection.
                    return handled;
                }
            });
        }
    }

    /**
     * Returns a new handler on each call.
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
           
            @Override
            public boolean handleMessage(Element message, String viewerName, boolean selectViewer) {
                // Messages sent to this panel are not handled
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String viewerName) {
                return super.setSequenceSelection(selection, viewerName);
            }
        };
    }

    /**
     * Fired whenever the visible viewer tab changes or the viewers are rebuilt.
     */
    public SimpleListenerManager tabChangeListeners = new SimpleListenerManager();

    /**
     * Uses the first document only. For a folder-view document in a writable database it returns
     * that database's lock; otherwise it returns a new object that no other caller shares.
     */
    private Object getLock(AnnotatedDocument[] docs) {
        if(docs.length > 0) {
            AnnotatedDocument doc = docs[0];
            if(doc != null && FolderViewDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                DatabaseService database = doc.getDatabase();
                if(database instanceof WritableDatabaseService) {
                    WritableDatabaseService writeableDatabase = (WritableDatabaseService)database;
                    return writeableDatabase.getLock();
                }
            }
        }
        return new Object();
    }
}
