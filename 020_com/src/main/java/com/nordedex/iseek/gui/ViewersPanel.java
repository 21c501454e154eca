/*
 * Shows the documents the user has selected in one or more document viewers, placing the viewers
 * in a JTabbedPane or, when only one viewer applies, adding that viewer directly. setDocuments
 * first asks about unsaved edits and clears the current viewers. A background thread then picks
 * the viewer factories and, if any factory needs them, loads the plugin documents.
 * handleSetDocumentComplete rebuilds the viewers on the event thread. The panel tracks every
 * viewer's save action so that editing happens in only one viewer at a time, rebuilds its viewers
 * when document revisions, licenses or plugins change, and remembers the chosen tab for each
 * combination of viewer names in user preferences.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.PluginDocumentCache;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.xjam.ViewerPermissions;
import com.nordedex.iseek.plugin.FactoryLookup;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.NoViewersViewerFactory;
import com.nordedex.iseek.plugin.RequireProVersionViewerFactory;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.DelayedRunner;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.PreferencesProvider;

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

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;
import unnamed.PluginChangeRegistry;

/**
 * Concrete viewers panel on top of AbstractViewersPanel. Most state changes are routed to the
 * event dispatch thread through ThreadUtilities or EdtUtilities; the one exception is factory
 * lookup and document loading, which run on a separate thread started by
 * startHandleSetDocumentsThread.
 */
public class ViewersPanel extends AbstractViewersPanel {
    
    /**
     * Replaced with a new JTabbedPane by setupTabbedPane on every rebuild. When only one tab
     * results, addMainComponent lifts that wrapper out of the pane, so the pane can be empty while
     * a viewer is showing.
     */
    private JTabbedPane tabbedPane;
    /**
     * The component currently added at BorderLayout.CENTER: the blank panel, the single wrapper or
     * the tabbed pane. It is removed before its successor is added, and getSelectedViewerWrapper
     * reads the selected viewer from it.
     */
    private Component previousComponent;
    /**
     * Selection listener registered with ConfirmationDialogs for the currently displayed set; each
     * rebuild replaces it, and clearPluginDocumentCache and dispose unregister it.
     */
    private SimpleListener currentSetSelectionListener;
    /**
     * Index of the tab that was selected before the latest change, so changeListener can find the
     * viewer being left; -1 until a tabbed layout has been shown.
     */
    private int oldTab = -1;
    /**
     * Set when focus was requested while no viewer wrapper existed; handleSetDocumentComplete
     * consumes it by focusing the new viewer once it is built.
     */
    private boolean focusViewerWhenHandleComplete=false;
    /**
     * Once true, handleSetDocumentComplete returns at once, so a background load that finishes
     * after dispose cannot repopulate the panel.
     */
    private boolean isDisposed=false;

    /**
     * Stores the title of the preferred tab under a key built by getPrefKeyForViewers.
     */
    private static final Preferences PREFS = PreferencesProvider.userNodeForPackage(ViewersPanel.class); 
    /**
     * Cache from the most recent load whose ID was still current when it finished; it is set to
     * null whenever the document set changes.
     */
    private PluginDocumentCache pluginDocumentCacheForCurrentDocuments = null;
    /**
     * HTML shown in the help panel whenever a factory's getHelp returns null.
     */
    private static final String NO_HELP_HELP = "<i>" + "<font color=\"gray\">No help available for this viewer</font>" + "</i>";

    /**
     * Also unregisters the selection listener, so refreshSelection is no longer called for the
     * outgoing document set.
     */
    final void clearPluginDocumentCache() {
        pluginDocumentCacheForCurrentDocuments = null;
        ConfirmationDialogs.removeSelectionListener(currentSetSelectionListener);
    }

    /**
     * A viewer that already holds pending edits (its save action is enabled) stays editable even
     * when enabled is false, so the user can still finish and save. Example: with enabled=false,
     * viewer A with an enabled save action gets true and viewer B gets false, both with the given
     * reason.
     */
    public void setEditingEnabled(boolean enabled, String reason) {
        for (DocumentViewerWrapper wrapper : viewersWithSaveActions) {
            boolean actuallyEnabled = enabled || wrapper.getSaveAction().isEnabled();
            wrapper.getDocumentViewer().setEditingEnabled(actuallyEnabled, reason);
        }
    }

    /**
     * The documents field starts as an empty list that this panel owns. setDocuments then copies
     * the given documents into it and starts the first load.
     */
    public ViewersPanel(List<AnnotatedDocument> documents, final ISeekMenuManager menuHelper, ConfirmationDialogs.ViewerLocation location, ConfirmationDialogs.SplitLocation splitLocation) {
        super(menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.mainFrameHelper = this.menuHelper.getMainFrameHelper();
        this.location = location;
        this.splitLocation = splitLocation;
        this.documents =  new ArrayList<AnnotatedDocument>();
        // On any keyboard focus property change, if focus is inside this panel, shows the help of
        // the selected viewer's factory. The update is posted with invokeLater rather than done
        // inside the focus manager callback.
        viewerFocusListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (currentDisplayedViewers == null || tabbedPane == null || currentDisplayedViewers.isEmpty()) return;
                if(!ComponentUtilities.isFocusWithin(ViewersPanel.this)) return;
                int index = tabbedPane.getSelectedIndex();
                // When a single viewer has been added directly, the tabbed pane is empty and the
                // selected index is -1. Index 0 then maps to that sole viewer in
                // currentDisplayedViewers.
                if(index == -1) index = 0;
                final DocumentViewerFactory factory = currentDisplayedViewers.get(index);
                // Permanent tabs are recorded with a null factory, so they have no help text to
                // show.
                if(factory == null) return;
                final String title = factory.getName() + " Help";
                final String text = factory.getHelp();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        mainFrameHelper.setHelpText(title, text == null ? NO_HELP_HELP : text);
                    }
                });
            }
        };

        // Registered with the global focus manager; dispose removes it again.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(viewerFocusListener);
        setDocuments(documents, null);
    }

    /**
     * Permanent tabs are added before any factory tab on every rebuild, in insertion order. Their
     * names also go into the preference key, so adding one changes which stored tab preference
     * applies.
     */
    public void addPermanentTab(String name, DocumentViewerWrapper wrapper) {
        permanentTabComponents.put(name, wrapper);
    }

    /**
     * @return true on success. false if and only if choosing and implementing the response to loosing the selection
     * resulted in the users deciding to cancel the selection operation.
     */
    private boolean handleSetDocuments1(Runnable runnable) {
        // A null completion is replaced with a no-op, so the completion thread in
        // startHandleSetDocumentsThread always has something to run.
        if(runnable == null) {
            runnable = new Runnable() {
                public void run() {
                }
            };
        }
        final Runnable completion = runnable;
        final AtomicBoolean success = new AtomicBoolean(true);
        // Runs on the event thread and waits for it, so success has been set before it is read
        // below. It becomes false only when the unsaved-changes prompt is cancelled or another
        // prompt is already open.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                if(!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    success.set(false);
                    return;
                }
                // The large-documents check in the loading thread is applied only to panels in the
                // main frame.
                handleSetDocuments2(location == ConfirmationDialogs.ViewerLocation.MAIN_FRAME, completion);
            }
        });
        return success.get();
    }


    private void handleSetDocuments2(final boolean isMainFrame, final Runnable runWhenComplete) {
        // Does nothing while pendingHandleSetDocuments is true. Otherwise it first shows an empty
        // panel through clearResults, then starts the background load.
        if(pendingHandleSetDocuments) return;
        clearResults();
        startHandleSetDocumentsThread(isMainFrame, runWhenComplete);
    }

    /**
     * Incremented for each load. A finished load applies its results only if its ID still equals
     * this value, so the newest request wins. Example: if loads 3 and 4 are both running and 3
     * finishes after 4 started, the results of load 3 are dropped.
     */
    private int setDocumentsID=0;
    /**
     * Class names of every factory that has created a viewer in any panel of this process. A
     * class's first use is exempt from the slow-initialisation log and is the only time the
     * initially-enabled save action check runs.
     */
    private static Set<String> initialisedViewers = new HashSet<String>();

    private void startHandleSetDocumentsThread(final boolean isMainFrame, final Runnable runWhenComplete) {
        EdtUtilities.isEdt();
        // The documents are taken as an array when the call is made, so the background thread
        // works on the set as it was requested.
        final AnnotatedPluginDocument[] docs = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        final int ID = ++setDocumentsID;
        Runnable runnable = new Runnable() {
            public void run() {
                DocumentViewerFactory[] factories;
                final AnnotatedDocument[] displayedDocuments;
                final PluginDocumentCache pluginDocumentCache;

                // Only checked in the main frame with more than one document. Each document counts
                // its size plus 20000, and the loop stops once the total exceeds 20,000,000.
                // Example: three documents of 7,000,000 each add up to 7,020,000, then 14,040,000,
                // then 21,060,000, which marks the set as very big.
                boolean isVeryBig=false;
                if(isMainFrame && docs.length>1) {
                    long size = 0;
                    for(AnnotatedPluginDocument doc : docs) {
                        size += doc.getSize() + 20000L;
                        if(size > 20000000L) {
                            isVeryBig=true;
                            break;
                        }
                    }
                }

                // Starts as the document count and is passed to the factory lookup. It is forced
                // to 0 when no factory is found, which skips loading.
                int numGMS = docs.length;
                clearPluginDocumentCache();
                // A new cache for each load, so an interrupted or superseded load never touches
                // the cache kept for the current set.
                pluginDocumentCache = new PluginDocumentCache();
                boolean oneNeedsLoading = false;
                factories = FactoryLookup.getFactories(docs, numGMS);
                // Loading is needed as soon as any factory asks for internal plugin documents.
                for (DocumentViewerFactory factory : factories) {
                    if (factory.loadInternalPluginDocuments()) {
                        oneNeedsLoading = true;
                        break;
                    }
                }
                // A very big set that would need loading gets a single LoadDocumentsViewerFactory
                // instead of its viewers. handleSetDocumentComplete treats that as a document
                // restriction. removeDocumentRestriction later reruns the load with isMainFrame
                // false, which bypasses this size check.
                if(isVeryBig && oneNeedsLoading) {
                    oneNeedsLoading=false;
                    factories = new DocumentViewerFactory[]{new LoadDocumentsViewerFactory("Large Documents", "The selected documents are very large and may take a long time to load. Click \"Load Documents\" if you wish to proceed.")};
                }
                
                List<AnnotatedPluginDocument> internalDocs = Arrays.asList(docs);
                if (factories.length == 0) numGMS=0;
                if (!oneNeedsLoading) {
                    internalDocs = Arrays.asList(docs);
                } else if (numGMS > 0) {
                    // If loading does not complete, nothing is displayed, the only factory becomes
                    // a "Loading Interrupted" restriction, and the partly filled cache is
                    // cancelled.
                    if (!pluginDocumentCache.loadDocuments(internalDocs, false, new LoadInterruptChecker(this))) {
                        internalDocs = new ArrayList<AnnotatedPluginDocument>();
                        factories = new DocumentViewerFactory[]{new LoadDocumentsViewerFactory("Loading Interrupted", "Loading of the selected documents was interrupted. Click \"Load Documents\" if you wish to start loading them again.")};
                        pluginDocumentCache.cancel();
                    }
                }
                displayedDocuments = internalDocs.toArray(new AnnotatedDocument[internalDocs.size()]);
                final DocumentViewerFactory[] displayedFactories = factories;
                // Results are applied on the event thread.
                EdtUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // A superseded load is ignored. The warning is logged only when the
                        // ignored set was not empty.
                        if(ID != setDocumentsID) {
                            if(docs.length != 0) {
                                DebugLog.warning("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                            }
                        }
                        else {
                            handleSetDocumentComplete(displayedDocuments, displayedFactories, null);
                            // restoreState runs after the tabs exist, so the stored preferred tab
                            // can be reselected. The cache is published only for the current load.
                            restoreState();
                            pluginDocumentCacheForCurrentDocuments = pluginDocumentCache;
                            menuHelper.refreshMenu();
                        }
                        // runWhenComplete runs on its own low-priority thread whether the results
                        // were applied or dropped, so a caller's completion still runs when its
                        // load has been superseded.
                        Thread thread = new Thread(runWhenComplete, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                        thread.setPriority(2);
                        thread.start();
                    }
                });
            }
        };

        // Factory lookup and loading run at priority 2, below the default thread priority of 5.
        Thread thread = new Thread(runnable, "handle set documents");
        thread.setPriority(2);
        thread.start();
    }

    /**
     * Unregisters the save-action listeners, drops the cache and rebuilds with no documents and no
     * factories, which leaves the blank panel showing while the new load runs.
     */
    private void clearResults() {
        clearSaveActions();
        clearPluginDocumentCache();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                handleSetDocumentComplete(new AnnotatedDocument[0], new DocumentViewerFactory[0], null);
            }
        });
    }

    /**
     * Acts only when the only factory is a LoadDocumentsViewerFactory. It then clears the viewers
     * and reloads with isMainFrame false, skipping the size check. Otherwise runWhenComplete runs
     * directly on the calling thread.
     */
    @Override
    public void removeDocumentRestriction(final Runnable runWhenComplete) {
        if (isDocumentRestrictionInPlace) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if(!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) return;
                    handleSetDocuments2(false, runWhenComplete);
                }
            });
        } else if(runWhenComplete != null) {
            runWhenComplete.run();
        }
    }

    /**
     * Compares by reference, element by element and in order; null counts as an empty list.
     * Example: the same two documents in the opposite order give false.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedDocument> possibleNewDocuments) {
        List<AnnotatedDocument> oldDocuments = getDocuments();
        if (possibleNewDocuments == null) possibleNewDocuments = Collections.emptyList();
        if (oldDocuments == null) oldDocuments = Collections.emptyList();
        if (possibleNewDocuments.size() != oldDocuments.size()) {
            return false;
        }
        for (int i = 0; i < oldDocuments.size(); i++) {
            if (possibleNewDocuments.get(i) != oldDocuments.get(i)) return false;
        }
        return true;
    }

    private void recordCurrentState() {
        savePreferredView();
    }

    /**
     * Selects every tab whose title equals the stored preference; with duplicate titles the last
     * match ends up selected. programmaticallySettingTab keeps changeListener from prompting to
     * save or moving focus.
     */
    final void restoreState() {
        String preferredView = getPreferredView();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getTitleAt(i).equals(preferredView)) {
                programmaticallySettingTab = true;
                tabbedPane.setSelectedIndex(i);
                programmaticallySettingTab = false;
            }
        }
    }

    private void savePreferredView() {
        // Called only from changeListener, after it has checked that there is more than one tab
        // and a selection exists.
        PREFS.put(getPrefKeyForViewers(), tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
    }

    private String getPreferredView() {
        return PREFS.get(getPrefKeyForViewers(), "");
    }

    // the preference key is built from the names of all viewers currently offered
    private String getPrefKeyForViewers() {
        StringBuilder key = new StringBuilder();
        for (DocumentViewerFactory factory : currentViewerFactories) {
            key.append(factory.getName()).append("_");
        }
        for (String tabName : permanentTabComponents.keySet()) {
            key.append(tabName).append("_");
        }
        return key.toString();
    }
    
    /**
     * True while code selects a tab itself; changeListener then skips the unsaved-changes prompt
     * and the focus move.
     */
    private boolean programmaticallySettingTab;
    /**
     * Ignores changes while one or no tab exists. On a real switch it records the preference,
     * offers to save edits in the tab being left, tells that viewer it is no longer viewed, moves
     * focus and updates the help text. It then notifies the menu and the tab change listeners.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if(tabbedPane.getTabCount() <= 1) return;
            int selectedIndex = tabbedPane.getSelectedIndex();
            if(selectedIndex >= 0) {
                // The bound check on oldTab covers a pane that now has fewer tabs than when oldTab
                // was recorded.
                if (oldTab != -1 && selectedIndex != oldTab && oldTab < tabbedPane.getTabCount()) {
                    recordCurrentState();
                    DocumentViewerWrapper component = (DocumentViewerWrapper) tabbedPane.getComponentAt(oldTab);
                    // Only user-driven tab switches prompt to save.
                    if (!programmaticallySettingTab && component.isSaveActionEnabled()) {
                        GeneiousAction saveAction = component.getSaveAction();
                        String titleOfTabBeingLeft = tabbedPane.getTitleAt(oldTab);
                        String titleOfTabChange = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                        String message = titleOfTabBeingLeft + " has unsaved changes. Do you want to save those changes so that they are shown in " + titleOfTabChange + "?";
                        if(Dialogs.showYesNoDialog(message +"\n\n" + "Note: By choosing no, you can still change back to " + titleOfTabBeingLeft + " and save later as long as you don't change the selected document(s).", "Unsaved changes", null, Dialogs.DialogIcon.QUESTION)) {
                            saveAction.actionPerformed(null);
                            // The save is treated as failed when the save action is still enabled
                            // after running it.
                            if(saveAction.isEnabled()) {
                                Dialogs.showMessageDialog("Changes could not be saved.");
                            }
                        }
                    }
                    NoLongerViewedListener noLongerViewedListener = component.getNoLongerViewedListener();
                    if (noLongerViewedListener != null) {
                        DebugLog.info("((Abortable)component).abort() from changeListener");
                        // Passes true here. clearCurrentViewerComponents passes false when the
                        // viewers themselves are being torn down.
                        noLongerViewedListener.noLongerViewed(true);
                    }

                    if(!programmaticallySettingTab) {
                        focusExportableComponent();
                    }

                    // Permanent tabs have a null entry, so they leave the help text unchanged.
                    DocumentViewerFactory factory = currentDisplayedViewers.get(selectedIndex);
                    if(factory != null) {
                        String title = factory.getName() + " Help";
                        String text = factory.getHelp();
                        mainFrameHelper.setHelpText(title, text == null ? NO_HELP_HELP : text);
                    }
                }
                // Remembered so the next change knows which viewer was left.
                oldTab = tabbedPane.getSelectedIndex();
            }
            menuHelper.visibleViewerChanged();
            tabChangeListeners.fire();
        }
    };

    /**
     * Runs whenever a registered save action fires a property change. It warns if more than one
     * viewer has an enabled save action, then restricts editing of the documents in every other
     * viewer once any one viewer has pending edits. Example: only viewer A has edits, so enabled
     * becomes false and the one-viewer message is passed on.
     */
    private final PropertyChangeListener saveActionEnabledListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            DocumentViewerWrapper wrapperOfSaveable = null;
            for (DocumentViewerWrapper viewerWithSaveAction : viewersWithSaveActions) {
                if(viewerWithSaveAction.getSaveAction().isEnabled()) {
                    if(wrapperOfSaveable != null) {
                        Dialogs.showMessageDialog("<html><b>Editing the same document in more than one viewer is not recommended.</b><br><br>" +
                                "It is not possible to merge the changes from several viewers.<html>",
                                "Editing Not Recommended",
                                ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                    }
                    wrapperOfSaveable = viewerWithSaveAction;
                }
            }

            // Editing stays unrestricted only when no viewer has an enabled save action.
            boolean enabled = wrapperOfSaveable == null;
            String message = "<html><b>Documents can only be edited in one viewer at a time.</b><br><br>To edit in this view you must save changes in the currently edited view.</html>";
            DocumentSaver.updateEditingRestriction(documents, enabled, message);
        }
    };
    /**
     * Factories passed to the last rebuild. They feed the preference key and the
     * document-restriction test.
     */
    private DocumentViewerFactory[] currentViewerFactories;
    /**
     * Null for each permanent tab, otherwise the factory of each viewer whose component was built,
     * in the order added. It is indexed by the selected tab to find help text.
     */
    private List<DocumentViewerFactory> currentDisplayedViewers = new ArrayList<DocumentViewerFactory>();
    
    /**
     * Wrappers of tabbed viewers that have a save action; viewers sent to the help panel are
     * excluded.
     */
    private List<DocumentViewerWrapper> viewersWithSaveActions = new ArrayList<DocumentViewerWrapper>();
    private MainFrameHelper mainFrameHelper;
    /**
     * Main frame or document frame, fixed at construction; it decides which factories are shown
     * and how toolbars are built.
     */
    private final ConfirmationDialogs.ViewerLocation location;

    /**
     * @param currentlyDisplayedDocuments The actual document objects being displayed in the viewer (as opposed to the list of what was asked to be displayed)
     * @param currentViewerFactories The list of {@link DocumentViewerFactory}s that could view the current documents.
     * @param viewerWrappersOfReviewableEditableDocuments The viewers that have editable documents whose changes can be reviewed by the user.
     */
    final void handleSetDocumentComplete(AnnotatedDocument[] currentlyDisplayedDocuments,
                                                 DocumentViewerFactory[] currentViewerFactories,
                                                 Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappersOfReviewableEditableDocuments) {

        // A disposed panel ignores late rebuilds.
        if(isDisposed) return;
        // The focus owner is recorded before the rebuild and refocused afterwards if it is still
        // showing.
        final Component focusOwnerError = FocusManager.getCurrentManager().getFocusOwner();
        // Filled by createViewerWrapper and addNoViewersTab during this rebuild. Both reload
        // runnables hold this same map, so they see the wrappers that this rebuild creates.
        final Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();
        EdtUtilities.isEdt();
        // Detaches the previous listener from the previous documents before the fields are
        // replaced.
        for (AnnotatedDocument currentDocument : this.currentlyDisplayedDocuments) {
            currentDocument.removeWeakReferenceDocumentListener(documentListener);
        }
        // The true variant keeps wrappers with pending edits or whose documents' revision numbers
        // are unchanged. It is used for revision changes and is also handed to ViewerPermissions.
        // The false variant keeps only wrappers with pending edits and is used for license and
        // plugin changes.
        final Runnable reloadIfNoEditsInCurrentViewers = viewerReload(viewerWrappers, currentlyDisplayedDocuments, true);
        final Runnable reloadIfChangesInCurrentViewers = viewerReload(viewerWrappers, currentlyDisplayedDocuments, false);
        // Reschedules itself every 500 ms while any viewer is saving, so a viewer's own save does
        // not set off a reload part-way through.
        final Runnable reloadCheck = new Runnable() {
            public void run() {
                if (isAnyViewerCurrentlySaving(viewerWrappers.values())) {
                    DelayedRunner.runAfterDelay(this, 500, true);
                } else {
                    reloadIfNoEditsInCurrentViewers.run();
                }
            }
        };
        this.currentlyDisplayedDocuments = currentlyDisplayedDocuments;
        // Reacts only to revision number changes, and reloads after a 500 ms delay.
        documentListener = new DocumentListener() {
            public void documentChanged(AnnotatedPluginDocument annotatedPluginDocument, boolean wasRevisionNumberChange) {
                if (wasRevisionNumberChange) {
                    DelayedRunner.runAfterDelay(reloadCheck, 500, true);
                }
            }
        };
        for (AnnotatedDocument currentDocument : currentlyDisplayedDocuments) {
            // The same listener object is kept in the documentListener field; the next rebuild
            // uses that field to remove it from these documents.
            currentDocument.addWeakReferenceDocumentListener(documentListener);
        }


        this.currentViewerFactories = currentViewerFactories;
        // True exactly when a LoadDocumentsViewerFactory is the only factory. viewerReload then
        // does nothing, and removeDocumentRestriction becomes active.
        isDocumentRestrictionInPlace = this.currentViewerFactories.length == 1 && this.currentViewerFactories[0] instanceof LoadDocumentsViewerFactory;
        setupTabbedPane();
        // Tab restrictions apply unless the application is unrestricted or a test is running.
        if (!ApplicationInfo.isUnrestricted() && !TestGeneious.isRunningTest()) {
            ViewerPermissions.restrictTabs(tabbedPane, currentViewerFactories, reloadIfNoEditsInCurrentViewers);
        }

        if (previousComponent != null) {
            remove(previousComponent); 
        }
        // When wrappers to keep are given (from viewerReload), only the other viewers are told
        // they are no longer viewed. Otherwise every viewer is cleared; the return value of that
        // call is not used here.
        boolean haveUnsavedChanges = hasUnsavedChanges();
        if (viewerWrappersOfReviewableEditableDocuments != null) {
            clearCurrentViewerComponents(viewerWrappersOfReviewableEditableDocuments.values());
        } else {
            assert !haveUnsavedChanges : "oh no";
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }
        ComponentUtilities.beginUpdate();

        // Rebuilt in tab order.
        currentDisplayedViewers.clear();
        boolean isAdditionalObjects = false;

        // Passing null removes the listeners left over from the previous set, so a license or
        // plugin change during the rebuild cannot reload the old wrappers.
        reloadIfLicenseChanges(null);

        reloadIfPluginChanges(null);

        // Permanent tabs come first and have null entries in currentDisplayedViewers. They are
        // also registered with DocumentSaver against the panel's documents.
        for(Map.Entry<String, DocumentViewerWrapper> permanentComponent : permanentTabComponents.entrySet()) {
            currentDisplayedViewers.add(null);
            tabbedPane.addTab(permanentComponent.getKey(), permanentComponent.getValue());
            DocumentSaver.registerViewer(getDocuments(), permanentComponent.getValue(), this);
        }

        // Viewers are created while holding the database lock returned by getLock. Factories are
        // added by precedence, in enum order, and within one precedence in array order.
        synchronized (getLock(currentlyDisplayedDocuments)) {
            for (final DocumentViewerFactory.ViewPrecedence precedence : DocumentViewerFactory.ViewPrecedence.values()) {
                for (DocumentViewerFactory factory : currentViewerFactories) {
                    if (factory.getPrecedence() == precedence) {
                        // A factory is used if it is permitted, and either the panel is in the
                        // main frame or the factory can be shown in a secondary frame.
                        if ((ApplicationInfo.isUnrestricted() || TestGeneious.isRunningTest() || ViewerPermissions.isViewerAllowed(factory)) && (location == ConfirmationDialogs.ViewerLocation.MAIN_FRAME || factory.isDisplayableInSecondaryFrame())) {
                            // A pro-only factory makes the panel listen for license changes,
                            // because createViewer shows an upgrade viewer instead when the
                            // license is not pro.
                            if (factory.isProOnly()) {
                                isAdditionalObjects = true;
                            }
                            createViewerWrapper(currentlyDisplayedDocuments, viewerWrappersOfReviewableEditableDocuments, viewerWrappers, factory);
                        }
                    }
                }
            }
        }
        if (isAdditionalObjects) {
            reloadIfLicenseChanges(reloadIfChangesInCurrentViewers);
        }
        reloadIfPluginChanges(reloadIfChangesInCurrentViewers);
        // The no-viewers tab appears only when documents exist but nothing else was added; an
        // empty set leaves the blank panel.
        if (viewerWrappers.isEmpty() && permanentTabComponents.isEmpty() && currentlyDisplayedDocuments.length > 0) {
            addNoViewersTab(currentlyDisplayedDocuments, viewerWrappers);
        }
        addMainComponent();
        ComponentUtilities.endUpdate();
        if(focusViewerWhenHandleComplete) {
            focusViewerWhenHandleComplete=false;
            focusExportableComponent();
        }

        // Registers this rebuild's wrappers with ConfirmationDialogs for this location.
        ConfirmationDialogs.registerViewers(viewerWrappers, location);

        if (focusOwnerError != null) {
            EdtUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (focusOwnerError.isShowing()) {
                        focusOwnerError.requestFocusInWindow();
                    }
                }
            });
        }
        tabChangeListeners.fire();
        ConfirmationDialogs.removeSelectionListener(currentSetSelectionListener);
        // While documents are displayed, selection changes reported by ConfirmationDialogs refresh
        // this panel's selection.
        currentSetSelectionListener = new SimpleListener() {
                public void objectChanged() {
                    if (currentlyDisplayedDocuments.length > 0) {
                        ConfirmationDialogs.refreshSelection(ViewersPanel.this);
                    }
                }
            };
        ConfirmationDialogs.addSelectionListener(currentSetSelectionListener);
        if (currentlyDisplayedDocuments.length > 0) {
            ConfirmationDialogs.refreshSelection(this);
        }
    }

    /**
     * No tabs: adds a blank panel. One tab: moves that wrapper out of the pane and adds it
     * directly, without a tab strip. More tabs: adds the pane itself.
     */
    private void addMainComponent() {
        if (tabbedPane.getTabCount()==0) {
            JPanel blankPanel = new JPanel(new BorderLayout());
            blankPanel.setOpaque(false);
            blankPanel.setMinimumSize(new Dimension(200,50));
            add(blankPanel, BorderLayout.CENTER);
            repaint();
            previousComponent = blankPanel;
        } else if (tabbedPane.getTabCount()==1) {
            DebugLog.info("1 viewer");
            DocumentViewerWrapper component = (DocumentViewerWrapper) tabbedPane.getComponentAt(0);
            tabbedPane.remove(component);
            add(component, BorderLayout.CENTER);
            revalidate();
            previousComponent = component;

            // A NoDocumentViewerFactory or a permanent tab resets the help text to the default
            // instead of showing factory help.
            DocumentViewerFactory factory = currentDisplayedViewers.isEmpty() ? null : currentDisplayedViewers.get(0);
            if(factory != null && !(factory instanceof NoDocumentViewerFactory)) {
                String title = factory.getName() + " Help";
                String text = factory.getHelp();
                mainFrameHelper.setHelpText(title, text==null ? NO_HELP_HELP : text);
            }
            else {
                mainFrameHelper.resetHelpTextToDefault();
            }
        } else {
            // oldTab is set to the current selection first, so the direct changeListener call
            // below sees no switch. It skips the save prompt and only notifies the menu and the
            // tab change listeners.
            oldTab = tabbedPane.getSelectedIndex();
            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;
            tabbedPane.revalidate();
            repaint();
            // this triggers the component to inform the menuManager its controls should be enabled.
            changeListener.stateChanged(null);

            // finally, set the help text for the selected tab
            DocumentViewerFactory factory = currentDisplayedViewers.get(tabbedPane.getSelectedIndex());
            if(factory != null) {
                String title = factory.getName() + " Help";
                String text = factory.getHelp();
                mainFrameHelper.setHelpText(title, text==null ? NO_HELP_HELP : text);
            }
        }
    }

    /**
     * Built from NoViewersViewerFactory and tracked like any other viewer, so it is cleared and
     * registered in the same way.
     */
    private void addNoViewersTab(AnnotatedDocument[] currentlyDisplayedDocuments, Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers) {
        DocumentViewerFactory noViewersViewerFactory = new NoViewersViewerFactory();
        DocumentViewer viewer = noViewersViewerFactory.createViewer(currentlyDisplayedDocuments);
        final DocumentViewerWrapper wrapper = new DocumentViewerWrapper(viewer, noViewersViewerFactory, currentlyDisplayedDocuments, this);
        tabbedPane.addTab(noViewersViewerFactory.getName(), null, wrapper);
        synchronized (currentViewerComponents) {
            currentViewerComponents.add(wrapper);
        }
        tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, noViewersViewerFactory.getDescription());
        viewerWrappers.put(noViewersViewerFactory, wrapper);
    }

    /**
     * The first call sets the panel's layout. Later calls detach changeListener and empty the old
     * pane before replacing it, so events from the old pane no longer reach the listener.
     */
    private void setupTabbedPane() {
        if (tabbedPane == null) {
            setLayout(new BorderLayout());
            setOpaque(false);
            tabbedPane = new JTabbedPane();
        }
        else {
            tabbedPane.removeChangeListener(changeListener);
            tabbedPane.removeAll();
            tabbedPane = new JTabbedPane();
        }
        tabbedPane.setBorder(tabbedPaneBorder);
        tabbedPane.addChangeListener(changeListener);
    }


    /**
     * Reuses the wrapper kept for this factory from the reviewable map, which keeps its viewer and
     * edits. Otherwise it creates a new viewer and wrapper. A reused wrapper keeps its toolbars,
     * so justFirst skips building them again.
     */
    private void createViewerWrapper(AnnotatedDocument[] currentlyDisplayedDocuments, Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappersOfReviewableEditableDocuments, Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers, DocumentViewerFactory factory) {
        long now = System.currentTimeMillis();
        EdtUtilities.isEdt();

        DocumentViewerWrapper wrapper = null;
        if (viewerWrappersOfReviewableEditableDocuments != null) {
            wrapper = viewerWrappersOfReviewableEditableDocuments.get(factory);
        }
        boolean justFirst;
        DocumentViewer viewer;
        if (wrapper == null || wrapper.getDocumentViewer() == null) {
            justFirst = false;
            viewer = createViewer(currentlyDisplayedDocuments, factory);
            wrapper = new DocumentViewerWrapper(viewer, factory, currentlyDisplayedDocuments, this);
        } else {
            justFirst = true;
            viewer = wrapper.getDocumentViewer();
        }

        if (viewer != null) {
            DocumentSaver.registerViewer(getDocuments(), wrapper, this);
        }

        JComponent component = viewer == null ? null : wrapper.getComponent();
        String name = factory.getName();
        // Logs slow creation, meaning 100 ms or more, or 20 ms or more on the event thread, except
        // on the first use of a factory class.
        long took = System.currentTimeMillis() - now;
        String s = factory.getClass().getName();
        boolean firstTimeThisViewerUsedEver = !initialisedViewers.contains(s);
        initialisedViewers.add(s);
        if (took >= 100 || (took >= 20 && EdtUtilities.isEdt())) {
            if (!firstTimeThisViewerUsedEver) {
                DebugLog.debug("took " + took + " milliseconds to initialise DocumentViewerFactory =" + name + ". Generally, these should return quickly and do all the work when first painted.");
            }
        }

        if(component != null) {
            GeneiousAction saveAction = wrapper.getSaveAction();
            if (saveAction != null) {
                // On a factory class's first use, a save action that is already enabled is
                // rejected with IllegalStateException.
                if (firstTimeThisViewerUsedEver && saveAction.isEnabled()) {
                    throw new IllegalStateException("A DocumentViewer (" +
                            viewer.getClass() + ") ActionProvider should not provide a saveAction " +
                            "that is enabled initially. The save action must only become enabled when the user has made some changes.");
                }
                saveAction.addPropertyChangeListener(saveActionEnabledListener);
                saveActions.add(saveAction);
            }

            if (!justFirst) {
                createViewerToolbar(currentlyDisplayedDocuments, factory, wrapper, component);
                if (splitLocation.isSplit() || location == ConfirmationDialogs.ViewerLocation.DOCUMENT_FRAME) {
                    updateWrapperForSplitLocation(wrapper);
                } else {
                    wrapper.setShowToolbarLabels(true);
                }
            }

            Icon icon = getIcon(factory);

            // In the main frame, viewers meant for the help panel go there instead of into a tab.
            // Their save action is detached, so it does not count towards the composite save or
            // the one-viewer editing rule.
            if (!factory.isDisplayedInHelpPanel() || location == ConfirmationDialogs.ViewerLocation.DOCUMENT_FRAME) {
                if (saveAction != null) {
                    viewersWithSaveActions.add(wrapper);
                }

                tabbedPane.addTab(name, icon, wrapper);
                synchronized (currentViewerComponents) {
                    currentViewerComponents.add(wrapper);
                }
                tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, factory.getDescription());
                viewerWrappers.put(factory, wrapper);
            } else {
                if (saveAction != null) {
                    saveAction.removePropertyChangeListener(saveActionEnabledListener);
                    saveActions.remove(saveAction);
                }
                mainFrameHelper.helpPanelViewerSelected(name, icon, wrapper, currentlyDisplayedDocuments, viewer);
            }

            // Added in both branches. When viewer creation fails, the component is null and the
            // factory is not recorded.
            currentDisplayedViewers.add(factory);
        }
    }

    /**
     * Applies the new split settings to every current wrapper at once.
     */
    public void setSplitLocation(ConfirmationDialogs.SplitLocation doSplit) {
        this.splitLocation = doSplit;
        updateWrappersForSplitLocation();
    }

    public ConfirmationDialogs.SplitLocation getSplitLocation() {
        return splitLocation;
    }

    void updateWrappersForSplitLocation() {
        for (DocumentViewerWrapper currentViewerComponent : currentViewerComponents) {
            updateWrapperForSplitLocation(currentViewerComponent);
        }
    }

    /**
     * In a document frame the viewer location is set a second time, with "win" put in front of the
     * location id.
     */
    private void updateWrapperForSplitLocation(DocumentViewerWrapper wrapper) {
        wrapper.setShowToolbarLabels(!splitLocation.isToolbarLabelsHidden());
        wrapper.setShowExpanderButtons(!splitLocation.isExpanderButtonsHidden());
        wrapper.setSplit(splitLocation.isSplit());
        wrapper.setCollapseToolbar(splitLocation.isCollapsed());
        wrapper.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.isCollapsed(), splitLocation.isToolbarLabelsHidden(), splitLocation.getLocationId()));
        if (location == ConfirmationDialogs.ViewerLocation.DOCUMENT_FRAME) {
            wrapper.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.isCollapsed(), splitLocation.isToolbarLabelsHidden(), "win" + splitLocation.getLocationId()));
        }
    }

    /**
     * TutorialNavigation supplies the main toolbar. The right-hand buttons go on the east side.
     * When the shown component, or for a LicenseSpecificComponent its first child, is a
     * SpecialDocumentPreview, the panel is never added, so neither toolbar appears.
     */
    private void createViewerToolbar(AnnotatedDocument[] currentlyDisplayedDocuments, DocumentViewerFactory factory, DocumentViewerWrapper wrapper, JComponent component) {
        TutorialNavigation tutorialNavigation = new TutorialNavigation(component, wrapper.getActionProvider(), factory);
        wrapper.setToolbar(tutorialNavigation.getToolbar());
        GeneiousActionToolbar toolbar = tutorialNavigation.getToolbar();



        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        // add the toolbar that appears within the actual displayed component.
        panel.add(createRightHandToolbar(factory, wrapper, currentlyDisplayedDocuments), BorderLayout.EAST);
        Component actualComponent = component;
        if (component instanceof LicenseSpecificComponent) {
            actualComponent = component.getComponent(0);
        }
        // as this toolbar will not be visible, we don't want to provide a toolbar
        if (!(actualComponent instanceof SpecialDocumentPreview)) {
            panel.add(toolbar, BorderLayout.CENTER);
            wrapper.addToolbar(panel);
        }
    }

    /**
     * Returns null when the factory supplies no icons.
     */
    private static Icon getIcon(DocumentViewerFactory factory) {
        Icons icons = factory.getIcons();
        Icon icon = null;
        if (icons != null) {
            icon = icons.getIcon16();
        }
        return icon;
    }

    /**
     * Any Throwable from the factory is reported and yields null, which createViewerWrapper treats
     * as no viewer. A pro-only viewer on a non-pro license is swapped for an upgrade-message
     * viewer.
     */
    private DocumentViewer createViewer(AnnotatedDocument[] currentlyDisplayedDocuments, DocumentViewerFactory factory) {
        DocumentViewer viewer;
        try {
            currentlyDisplayedDocuments = (AnnotatedDocument[]) ArrayUtilities.copyArray(currentlyDisplayedDocuments, currentlyDisplayedDocuments.length);
            viewer = factory.createViewer(currentlyDisplayedDocuments);
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
            viewer = null;
        }
        if (viewer != null && factory.isProOnly() && !License.isProVersion()) {
            String errorMessage = "This viewer is not available in the free version of " + ApplicationInfo.getApplicationName() + ". Please consider upgrading to " + License.proVersionName();
            viewer = new RequireProVersionViewerFactory(factory.getName(), factory.getName(), errorMessage).createViewer(currentlyDisplayedDocuments);
        }
        return viewer;
    }

    /**
     * Read only when toolbars are built, so a change here affects only viewers created afterwards.
     */
    void setSplitAction(GeneiousAction splitAction) {
        this.splitAction = splitAction;
    }

    public void setCloseSplitAction(GeneiousAction closeSplitAction) {
        this.closeSplitAction = closeSplitAction;
    }

    /**
     * Creates a tool bar at the top of the component to perform actions such as opening the current view in a new
     * window, closing the compare view or showing the help for the viewer.
     *
     * @param factory The factory that created the Viewer that will be displayed
     * @param wrapper The viewer that will be contained in the tabbed pane
     * @return The tool bar to display in the viewer
     */
    private JToolBar createRightHandToolbar(DocumentViewerFactory factory, DocumentViewerWrapper wrapper, AnnotatedDocument[] annotatedDocuments) {
        JToolBar actionButtonToolbar = new JToolBar();
        if (splitAction != null) {
            actionButtonToolbar.add(splitAction.asToolbarButton());
        }
        if (location == ConfirmationDialogs.ViewerLocation.MAIN_FRAME) {
            final List<AnnotatedDocument> documents;
            // A help-panel viewer opens just the documents it shows. Other viewers open the
            // panel's own documents list, which is read when the button is clicked.
            if (factory.isDisplayedInHelpPanel()) {
                documents = Arrays.asList(annotatedDocuments);
            } else {
                documents = this.documents;
            }
            GeneiousAction openInNewWindowAction = new GeneiousAction("", "Open current view in a new window", IconUtilities.getIcons("newWindow16.png")) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    AnnotatedDocumentList documentList = new DocumentCache();
                    documentList.addAll(documents);
                    openInNewWindow(documentList);
                }
            };
            if (!factory.isDisplayedInHelpPanel()) {
                JComponent expanderButton = getExpandViewerButton();
                wrapper.addExpanderButton(expanderButton);
                actionButtonToolbar.add(expanderButton);
            }
            AbstractButton openInNewWindowButton = openInNewWindowAction.asToolbarButton();
            wrapper.addExpanderButton(openInNewWindowButton);
            actionButtonToolbar.add(openInNewWindowButton);

            if (!factory.isDisplayedInHelpPanel()) {
                final String helpText = factory.getHelp();
                GeneiousAction helpAction = new GeneiousAction("", "Display help for this viewer", StandardIcons.help.getIcons()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        mainFrameHelper.showHelp();
                    }
                };
                // The help button is disabled when the factory has no help text.
                if (helpText == null) {
                    helpAction.setEnabled(false);
                }

                AbstractButton helpButton = helpAction.asToolbarButton();
                wrapper.addExpanderButton(helpButton);
                actionButtonToolbar.add(helpButton);
            }
        }
        if (closeSplitAction != null) {
            AbstractButton closeSplitButton = closeSplitAction.asToolbarButton();
            // The close-split button starts hidden and is given to the wrapper through
            // addSplitButton.
            closeSplitButton.setVisible(false);
            closeSplitButton.setContentAreaFilled(false);
            closeSplitButton.setRolloverIcon(IconUtilities.getIcons("close16_roll_win.png").getIcon16());
            wrapper.addSplitButton(closeSplitButton);
            actionButtonToolbar.add(closeSplitButton);
        }
        actionButtonToolbar.setFloatable(false);
        actionButtonToolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));

        return actionButtonToolbar;
    }

    /**
     * Creates a new window displaying the currently displayed documents
     *
     * @param documents List that will contain the documents to display
     */
    void openInNewWindow(AnnotatedDocumentList documents) {
        // Passes this panel's composite save action to the new window.
        DocumentTable.openDocumentsInNewWindow(getSaveAction(), documents, menuHelper, null);
    }

    public void setTabbedPaneBorder(Border border) {
        this.tabbedPaneBorder = border;
    }

    /**
     * True as soon as any wrapper reports that it is saving.
     */
    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> viewerWrappersOfReviewableEditableDocuments) {
        for (DocumentViewerWrapper viewerWrapper : viewerWrappersOfReviewableEditableDocuments) {
            if (viewerWrapper.isCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most one license listener and one plugin listener are registered at a time; the reload
     * methods below replace them.
     */
    private SimpleListener reloadIfLicenseChanges = null;
    private SimpleListener reloadIfPluginChanges = null;

    /**
     * Always removes the current listener first; a null argument leaves none registered.
     */
    private void reloadIfLicenseChanges(final Runnable runWhenLicenseChanges) {
        if(reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
            reloadIfLicenseChanges = null;
        }
        if(runWhenLicenseChanges != null) {
            reloadIfLicenseChanges = new SimpleListener() {
                public void objectChanged() {
                    runWhenLicenseChanges.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
        }
    }

    private void removeReloadIfPluginChangesListener() {
        if(reloadIfPluginChanges != null) {
            PluginChangeRegistry.removeListener(reloadIfPluginChanges);
            reloadIfPluginChanges = null;
        }
    }

    /**
     * Same replace-or-remove pattern as for licenses, using PluginChangeRegistry.
     */
    private void reloadIfPluginChanges(final Runnable runWhenPluginChanges) {
        removeReloadIfPluginChangesListener();
        if(runWhenPluginChanges != null) {
            reloadIfPluginChanges = new SimpleListener() {
                public void objectChanged() {
                    runWhenPluginChanges.run();
                }
            };
            PluginChangeRegistry.addListener(reloadIfPluginChanges);
        }
    }


    /**
     * Builds a runnable that rebuilds the viewers for docs. It stops if a restriction is in place,
     * if any document lacks a database or its database is shutting down, or if docs is no longer
     * the displayed set. It then picks the wrappers to keep, may ask about conflicting edits, and
     * rebuilds while keeping the selected tab title.
     */
    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers, final AnnotatedDocument[] docs, final boolean removeViewersWithoutSaveActions) {
        return new Runnable() {
            public void run() {
                if (isDocumentRestrictionInPlace) return;
                for (AnnotatedDocument doc : docs) {
                    DatabaseService database = doc.getDatabase();
                    if (database == null || database.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                }
                if (!areTheseTheCurrentlyViewedDocuments(Arrays.asList(docs))) {
                    return;
                }
                boolean hasLocalUnsavedEdits = false;
                Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappersToKeep = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();
                for (Map.Entry<DocumentViewerFactory, DocumentViewerWrapper> entry : viewerWrappers.entrySet()) {
                    DocumentViewerWrapper viewerWrapper = entry.getValue();
                    // Conflicting edits mean a wrapper has pending edits and its documents'
                    // revisions have changed elsewhere.
                    if (viewerWrapper.isSaveActionEnabled() && viewerWrapper.haveDocumentRevisionNumbersChanged()) {
                        hasLocalUnsavedEdits = true;
                    }
                    // A wrapper with pending edits is always kept. With the true variant, a
                    // wrapper without edits is kept only if its revisions are unchanged. Example:
                    // no edits and changed revisions means the wrapper is dropped and rebuilt.
                    boolean keepViewerWrapper = viewerWrapper.isSaveActionEnabled();
                    if(removeViewersWithoutSaveActions) {
                        keepViewerWrapper = keepViewerWrapper || !viewerWrapper.haveDocumentRevisionNumbersChanged();
                    }
                    if(keepViewerWrapper) {
                        viewerWrappersToKeep.put(entry.getKey(), entry.getValue());
                    }
                }

                // getAndSet lets only one such prompt show at a time. If one is already open,
                // there is no prompt and the kept wrappers stay.
                if(hasLocalUnsavedEdits && !promptingForWhatToDoAboutSaving.getAndSet(true)) {
                    try {
                        String message = docs.length > 1 ? "One or more of these documents have changed since you started editing them." : "This document has changed since you started editing it.";
                        message += "\n\nYou may either\n1) Discard the changes you have made in the viewer and show the other changes or" +
                                "\n2) Keep the changes you have made in the viewer and ignore the other changes" +
                                "\n\nIf you choose 2) then you will have " +
                                "the option of saving both versions of the document"+(docs.length>1?"s":"")+" later when you click Save.";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES}, CONFLICTING_CHANGES_TITLE, ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                        options.setDefaultButton(KEEP_LOCAL_CHANGES);

                        String choice = Dialogs.showDialog(options, message);
                        // Discarding empties the map, so every viewer is rebuilt from the changed
                        // documents.
                        if (choice == DISCARD_LOCAL_CHANGES) {
                            viewerWrappersToKeep.clear();
                        }
                    } finally {
                        promptingForWhatToDoAboutSaving.set(false);
                    }
                }

                // A LinkedHashSet puts freshly looked-up factories first and adds kept factories
                // only if they are not already present.
                Set<DocumentViewerFactory> viewersToCreate = new LinkedHashSet<DocumentViewerFactory>();
                viewersToCreate.addAll(Arrays.asList(FactoryLookup.getFactories(docs, -1)));
                viewersToCreate.addAll(viewerWrappersToKeep.keySet());
                DocumentViewerFactory[] factories = viewersToCreate.toArray(new DocumentViewerFactory[viewersToCreate.size()]);
                int selectedIndex = tabbedPane.getSelectedIndex();
                String titleOfSelected = null;
                if (selectedIndex != -1) {
                    titleOfSelected = tabbedPane.getTitleAt(selectedIndex);
                }
                handleSetDocumentComplete(docs, factories, viewerWrappersToKeep);
                if (titleOfSelected != null) {
                    selectViewerTab(titleOfSelected);
                }

            }
        };
    }

    /**
     * Title and button labels of the conflicting-changes dialog; keeping the local changes is the
     * default button.
     */
    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";
    /**
     * True while the only factory is a LoadDocumentsViewerFactory.
     */
    private boolean isDocumentRestrictionInPlace = false;
    private PropertyChangeListener viewerFocusListener;

    private Border tabbedPaneBorder = null;

    private ISeekMenuManager menuHelper;
    /**
     * While true, handleSetDocuments2 returns without clearing or loading.
     */
    private boolean pendingHandleSetDocuments =false;
    /**
     * Insertion order fixes both the permanent tab order and their part of the preference key.
     */
    private final Map<String, DocumentViewerWrapper> permanentTabComponents = new LinkedHashMap<String, DocumentViewerWrapper>();

    @Override
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    /**
     * Composite save: performs every enabled child save action, iterating a copy of the list so
     * the list can change during a save. It counts as enabled when any child is enabled.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent arg0) {
            for (GeneiousAction saveAction : new ArrayList<GeneiousAction>(saveActions)) {
                if (saveAction.isEnabled()) {
                    saveAction.actionPerformed(arg0);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (GeneiousAction seqAction : saveActions) {
                if (seqAction.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }.setInMainToolbar(true);

    /**
     * Save actions of tabbed viewers, each carrying saveActionEnabledListener; clearSaveActions
     * detaches and empties them.
     */
    private List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();

    /**
     * Shared guard for the unsaved-changes prompt and the conflicting-changes prompt. While it is
     * set, clearCurrentViewerComponents(reason) returns false and viewerReload skips its prompt.
     */
    private AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);

    /**
     * A document counts as unsaved when it is in the local repository or does not exist in the
     * database. Returns false if a prompt is already open or the user cancels the save
     * confirmation. DOCUMENT_GENERATED only changes the wording.
     */
    private boolean clearCurrentViewerComponents(NoLongerViewedReason reason) {
        if (promptingForWhatToDoAboutSaving.getAndSet(true)) return false;
        try {
        // need to make sure that there are no dirty documents.
        boolean hasUnsavedChanges = false;
        for (AnnotatedDocument doc : documents) {
            if (doc.isInLocalRepository() || !doc.existsInDatabase()) {
                hasUnsavedChanges = true;
            }
        }
        if (hasUnsavedChanges) {
            String message = "This document has unsaved changes which will be lost if not saved. Do you want to save the changes?";
            if (reason == NoLongerViewedReason.DOCUMENT_GENERATED) {
                message = "The current document has unsaved changes and must be closed to view the newly created document. " +
                        "Do you want to save the changes?";
            }
            if (!ConfirmationDialogs.confirmSaveChanges(saveAction, message, "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?", this)) {
                return false;
            }
        }
        clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        } finally {
           promptingForWhatToDoAboutSaving.set(false);
        }
        return true;
    }

    /**
     * Tells every wrapper not in wrappersToSave that it is no longer viewed, then empties the
     * tracked viewers and save actions. It also unregisters from DocumentSaver, updates the menu
     * and removes the plugin listener.
     */
    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> wrappersToSave) {
        List<DocumentViewerWrapper> viewerWrappers = getViewerWrappers();
        for (DocumentViewerWrapper component : viewerWrappers) {
            if(!wrappersToSave.contains(component)) {
                NoLongerViewedListener noLongerViewedListener = component.getNoLongerViewedListener();
                if (noLongerViewedListener != null) {
                    DebugLog.info("((Abortable)component).abort()");
                    noLongerViewedListener.noLongerViewed(false);
                }
            }
        }
        EdtUtilities.flush();

        synchronized (currentViewerComponents) {
            currentViewerComponents.clear();
        }

        clearSaveActions();
        DocumentSaver.unregisterViewers(this);

        Runnable aRunnable = new Runnable() {
            public void run() {
                menuHelper.visibleViewerChanged();
            }
        };
        ThreadUtilities.invokeNowOrLater(aRunnable);
        removeReloadIfPluginChangesListener();
    }

    /**
     * Detaches the enabled listener from each save action before dropping both lists.
     */
    private void clearSaveActions() {
        for (GeneiousAction saveAction : saveActions) {
            saveAction.removePropertyChangeListener(saveActionEnabledListener);
        }
        saveActions.clear();
        viewersWithSaveActions.clear();
    }

    @Override
    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        previousComponent=null;
        clearPluginDocumentCache();
    }

    /**
     * Matches tabs by reference. When a single viewer is shown directly the pane is empty, so this
     * has no effect.
     */
    @Override
    public void selectTabComponent(DocumentViewerWrapper component) {
        if (tabbedPane.getTabCount() == 0) return;
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getComponentAt(i) == component) {
                tabbedPane.setSelectedIndex(i);

            }
        }
    }

    @Override
    public JComponent selectViewerTab(final String viewerName) {
        final AtomicReference<DocumentViewerWrapper> atomicReference = new AtomicReference<DocumentViewerWrapper>(null);
        if (tabbedPane.getTabCount() == 0) {
            atomicReference.set(getSelectedViewerWrapper());
        } else if (tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()).equals(viewerName)) {
            atomicReference.set(getSelectedViewerWrapper());
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        if (tabbedPane.getTitleAt(i).equals(viewerName)) {
                            tabbedPane.setSelectedIndex(i);
                            atomicReference.set(getSelectedViewerWrapper());
                            break;
                        }
                    }
                }
            };
            ThreadUtilities.invokeNowOrWait(runnable);
        }
        DocumentViewerWrapper component = atomicReference.get();
        if (component != null) {
            return component.getComponent();
        } else {
            return null;
        }
    }

    @Override
    public boolean isAnyDocumentDeleted() {
        // True as soon as one document exists in the database and is not in the local repository,
        // which is exactly the opposite of the per-document unsaved test in
        // clearCurrentViewerComponents.
        for(AnnotatedDocument doc : documents) {
            if(doc.existsInDatabase() && !doc.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void addTabChangeListener(SimpleListener tabChangeListener) {
        tabChangeListeners.add(tabChangeListener);
    }

    public void removeTabChangeListener(SimpleListener tabChangeListener) {
        tabChangeListeners.remove(tabChangeListener);
    }

    private SimpleListenerManager tabChangeListeners = new SimpleListenerManager();

    @Override
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        // With no documents there are no viewers. Otherwise the selected viewer is resolved from
        // whatever is shown in the center.
        if (getDocuments().size() == 0) {
            // no docs selected, so no viewers!
            return null;
        }
        if(previousComponent == null) {
            return null;
        }
        if (previousComponent instanceof JTabbedPane) {
            return (DocumentViewerWrapper) ((JTabbedPane) previousComponent).getSelectedComponent();
        } else if (previousComponent instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper) previousComponent;
        }
        return null;
    }

    /**
     * Returns a copy taken under the list's lock, so callers can iterate it while the list
     * changes.
     */
    private List<DocumentViewerWrapper> getViewerWrappers() {
        synchronized (currentViewerComponents) {
            return new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
        }
    }

    /**
     * Every viewer wrapper currently shown, including the no-viewers tab; guarded by synchronizing
     * on the list itself.
     */
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();
    /**
     * The same list object for the panel's lifetime. setDocumentsImpl clears and refills it, and
     * the open-in-new-window actions read it when clicked.
     */
    private List<AnnotatedDocument> documents;

    @Override
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        // The selected wrapper comes first, followed by the others in tracking order without
        // repeating it.
        DocumentViewerWrapper firstComponent = getSelectedViewerWrapper();
        List<DocumentViewerWrapper> componentList = new ArrayList<DocumentViewerWrapper>();
        if(firstComponent!=null) {
            componentList.add(firstComponent);
        }
        for(DocumentViewerWrapper wrapper : getViewerWrappers()) {
            if(wrapper!=firstComponent) {
                componentList.add(wrapper);
            }
        }
        return componentList;
    }

    /**
     * Focuses the selected viewer and updates the menu. With no viewer yet, it sets a flag so
     * focus follows the next rebuild.
     */
    private void focusExportableComponent() {
        final DocumentViewerWrapper wrapper = getSelectedViewerWrapper();
        if (wrapper != null) {
            final JComponent component = wrapper.getComponent();
            EdtUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    component.requestFocusInWindow();
                    menuHelper.visibleViewerChanged();
                }
            });
        }
        else {
            focusViewerWhenHandleComplete=true;            
        }
    }

    @Override
    public String getNameForDocuments() {
        return DocumentNames.getDisplayName(documents);
    }

    @Override
    public List<AnnotatedDocument> getDocuments() {
        return documents;
    }

    @Override
    public boolean isViewingDocument(AnnotatedPluginDocument doc) {
        return documents.contains(doc);
    }

    @Override
    public boolean clear(NoLongerViewedReason reason) {
        // Clearing is a load of an empty DocumentCache and can be cancelled by the unsaved-changes
        // prompt.
        return setDocumentsImpl(new DocumentCache(), reason, null);
    }

    @Override
    public boolean setDocuments(List<AnnotatedDocument> documents, Runnable runWhenComplete) {
        // A non-empty list identical to the current one is a no-op that returns true, and
        // runWhenComplete is not run. An empty list always goes on to clear the panel.
        if(!documents.isEmpty() && areTheseTheCurrentlyViewedDocuments(documents)) {
            return true;
        }
        return setDocumentsImpl(documents, NoLongerViewedReason.NO_SPECIFIC_REASON, runWhenComplete);
    }

    private boolean setDocumentsImpl(List<AnnotatedDocument> documents, NoLongerViewedReason reason, Runnable runWhenComplete) {
        EdtUtilities.isEdt();
        // Returns false, leaving the documents unchanged, when the user cancels the
        // unsaved-changes prompt.
        if(!clearCurrentViewerComponents(reason)) return false;

        this.documents.clear();
        this.documents.addAll(documents);
        clearPluginDocumentCache();
        return handleSetDocuments1(runWhenComplete);
    }

    @Override
    public void dispose() {
        assert !isDisposed;

        EdtUtilities.isEdt();
        isDisposed=true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(viewerFocusListener);
        ConfirmationDialogs.removeSelectionListener(currentSetSelectionListener);
    }
    
    /**
     * Uses the lock of the first document's database when that database is writable. Otherwise it
     * returns a new object, so the synchronized block excludes nothing; an empty array or a null
     * first document also leads to that case.
     */
    private static Object getLock(AnnotatedDocument[] displayedDocuments) {
        if (displayedDocuments.length > 0) {
            AnnotatedDocument doc = displayedDocuments[0];
            if (doc != null) {
                DatabaseService service = doc.getDatabase();
                if (service instanceof WritableDatabaseService) {
                    return ((WritableDatabaseService) service).getLock();
                }
            }
        }
        return new Object();
    }

    @Override
    public Dimension getMinimumSize() {
        List<DocumentViewerWrapper> viewerWrappers = getViewerWrappers();
        if(viewerWrappers.size() != 0) {
            return new Dimension(250, 200);
        }
        return new Dimension(250,80); // when documents are selected but no viewer available
    }

    private DocumentListener documentListener;
    private AnnotatedDocument[] currentlyDisplayedDocuments = new AnnotatedDocument[0];
    private GeneiousAction splitAction;
    private GeneiousAction closeSplitAction;
    private ConfirmationDialogs.SplitLocation splitLocation;

    public ConfirmationDialogs.ViewerLocation getViewerLocation() {
        return location;
    }
    
}
