/*
 * Shows a set of documents as tabbed viewers and keeps those viewers in step with the documents,
 * the license, installed plugins and each viewer's save state. setDocuments resolves aliases and
 * asks for unsaved changes to be saved. handleSetDocuments1 then clears the tabs and starts a
 * background thread that picks viewer factories and loads plugin documents. After that,
 * handleSetDocumentComplete builds one wrapper per factory on the event thread. Two counters,
 * setDocumentsID and numberOfCallsMadeToHandleSetDocumentComplete, make stale background loads and
 * stale reloads do nothing. Each viewer's save action feeds a combined Save action and a listener
 * that allows editing in only one viewer at a time, and the selected tab is stored in preferences
 * under a key built from the names of the shown viewers.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.core.documents.GetDocumentOrCrashException;
import com.nordedex.core.plugins.PluginChangeRegistry;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.DocumentRevisionNumbers;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.FeatureFlags;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.xjam.ViewerFactoryVisibilityMenu;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.RequireProVersionViewerFactory;
import com.nordedex.iseek.plugin.ViewerFactories;
import com.nordedex.plugins.socialnetworking.ShareButtons;
import com.nordedex.utilities.DocumentArrays;
import com.nordedex.utilities.DocumentPreferenceFlusher;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ViewerCleanup;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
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
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import jebl.util.ProgressListener;

import org.apache.log4j.Logger;
import org.virion.jam.util.SimpleListener;

public class ViewersPanel extends AbstractViewersPanel {

    /**
     * Used only by restoreState, to record which viewer tab was restored from preferences.
     */
    private static final Logger usageTrackingLogger = UsageTrackingConstants.getLogger();
    /**
     * Set once by dispose. After that, handleSetDocumentComplete returns at once, so background
     * loads that finish late build no viewers.
     */
    private boolean isDisposed = false;

    /**
     * Holds the plugin documents loaded for the documents currently being viewed.
     */
    private DocumentLoader pluginDocumentCacheForCurrentDocuments = null;

    /**
     * handleSetDocumentComplete removes the old listener before adding a new one, and
     * clearPluginDocumentCache and dispose remove it too, so a finished panel stops reacting to
     * selection changes.
     */
    private SimpleListener currentSetSelectionListener;

    /**
     * Holds the viewer wrappers as tabs. Its tab changes are written to preferences through the
     * listener added in the constructor.
     */
    private final ViewerTabs tabs;


    /**
     * Updates whether editing is allowed in the viewers whenever a save action changes.
     */
    private final PropertyChangeListener saveActionEnabledListener = new PropertyChangeListener() {

        // The event is never read, so createViewerWrapper also calls this directly with null to
        // recompute the editing state. Three document checks run in a fixed order: database not
        // writable, writable but read-only, then unable to edit documents. The first failure
        // disables editing for every shown document with its own message and returns. Only when
        // all three pass does the count of enabled save actions decide.
        public void propertyChange(PropertyChangeEvent evt) {

            // We disable editing if the document cannot be edited
            for (AnnotatedPluginDocument doc : ViewersPanel.this.documents) {
                // A single document outside a writable database disables editing for the whole
                // set. Only the wording of the message depends on whether more than one document
                // is shown.
                if (!(doc.getDatabase() instanceof WritableDatabaseService)) {
                    String reason = "<html><b>Read Only Database</b><br><br>" + (ViewersPanel.this.documents.size() > 1 ?
                            "These documents must be moved to your <i>Local Documents</i> or a <i>Shared Database</i> before they can be edited." :
                            "This document must be moved to your <i>Local Documents</i> or a <i>Shared Database</i> before it can be edited.")+"</html>";
                    ViewerSelectionSynchronizer.setEditingState(ViewersPanel.this.documents, false, reason);
                    return;
                }
            }
            for (AnnotatedPluginDocument doc : ViewersPanel.this.documents) {
                // This cast cannot fail, because the first loop has already returned if any
                // document's database was not writable.
                WritableDatabaseService database = (WritableDatabaseService)doc.getDatabase();
                if(database.isReadOnly()) {
                    String reason = "<html><b>Read Only Folder</b><br><br>" + (ViewersPanel.this.documents.size() > 1 ?
                                "You don't have permission to modify documents in this folder. They must be copied to another location before they can be edited." :
                                "You don't have permission to modify documents in this folder. It must be copied to another location before it can be edited.")+"</html>";
                    ViewerSelectionSynchronizer.setEditingState(ViewersPanel.this.documents, false, reason);
                    return;
                }
            }
            for (AnnotatedPluginDocument doc : ViewersPanel.this.documents) {
                WritableDatabaseService database = (WritableDatabaseService)doc.getDatabase();
                if(!database.canEditDocuments()) {
                    // This message does not change with the number of documents, unlike the two
                    // checks above.
                    String reason = "<html><b>Non-Editable Database</b><br><br>To edit this document, copy it to an editable database. For example <i>Local Documents</i> or a <i>Shared Database</i>.<html>";
                    ViewerSelectionSynchronizer.setEditingState(ViewersPanel.this.documents, false, reason);
                    return;
                }
            }

            // Editing is only allowed while no view has an active save action. In the case that
            // more than one view has an active save action we warn the user that editing multiple instances is not recommended.
            DocumentViewerWrapper wrapperWithEnabledSaveAction = null;
            // The warning appears once for each enabled save action found after the first one. For
            // example, three enabled actions give two dialogs. The variable ends up holding the
            // last enabled wrapper found.
            for (DocumentViewerWrapper wrapper : viewersWithSaveActions) {
                if (wrapper.getSaveAction().isEnabled()) {
                    if(wrapperWithEnabledSaveAction != null) {
                        Dialogs.showMessageDialog("<html><b>Editing the same document in more than one viewer is not recommended.</b><br><br>It is not possible to merge the changes from several viewers.<html>",
                                "Editing Not Recommended", ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                    }
                    wrapperWithEnabledSaveAction = wrapper;
                }
            }
            String nonEditingReason = "<html><b>Documents can only be edited in one viewer at a time.</b><br><br>To edit in this view you must save changes in the currently edited view.</html>";
            // Editing is requested as enabled only when no viewer has an enabled save action.
            // Otherwise it is disabled, with the one-viewer-at-a-time message as the reason.
            ViewerSelectionSynchronizer.setEditingState(ViewersPanel.this.documents, wrapperWithEnabledSaveAction == null, nonEditingReason);
        }
    };

    /**
     * Wrappers shown as tabs that have a save action. createViewerWrapper fills it,
     * clearSaveActions empties it, and both editing checks walk it.
     */
    private List<DocumentViewerWrapper> viewersWithSaveActions = new ArrayList<DocumentViewerWrapper>();
    private MainFrameHelper mainFrameHelper;
    private final ViewersPanelUtilities.ViewerLocation location;
    private ViewersPanelUtilities.SplitLocation splitLocation;
    /**
     * These three strings are the title and button labels of the conflict dialog in viewerReload,
     * which compares the chosen option by identity with DISCARD_LOCAL_CHANGES.
     */
    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";
    /**
     * True when the last built factory set contains a LoadDocumentsViewerFactory placeholder.
     * While true, document-change reloads return early, and removeDocumentRestriction rebuilds
     * without the size limit.
     */
    private boolean isDocumentRestrictionInPlace = false;
    private MenuManager menuHelper;
    /**
     * These wrappers are added as tabs before any factory viewer on every build, and their names
     * end the preference key, so they take effect only from the next handleSetDocumentComplete.
     */
    private final List<DocumentViewerWrapper> permanentTabComponents = new ArrayList<DocumentViewerWrapper>();
    /**
     * A public static value that applies to every panel. When it is not null, it replaces the
     * stored preferred view in restoreState and is passed to the tabs with a true flag.
     */
    public static String OVERRIDE_PREFERRED_VIEW = null;
    /**
     * Static, so it is shared by all panels. It records each factory class that
     * createViewerWrapper has built at least once, and the first build of a class is treated
     * differently from later ones.
     */
    private static Set<String> initialisedViewers = new HashSet<String>();

    private static Preferences getPrefs() {
        return FilePreferences.userNodeForPackage(ViewersPanel.class);
    }

    /**
     * Runs before each background load, when documents change, and when results are cleared, so a
     * loader is never kept for documents that are no longer shown. A new loader is stored only
     * after a load that is still current has been applied.
     */
    final void clearPluginDocumentCache() {
        pluginDocumentCacheForCurrentDocuments = null;
        ViewersPanelUtilities.removeSelectionListener(currentSetSelectionListener);
    }

    /**
     * Enables (or disables) editing in the viewers that have save actions. A viewer whose save action is
     * currently enabled always stays editable.
     *
     * @param editingEnabled whether editing should be enabled
     * @param reason the reason editing is disabled, this is to be used in text describing the issue
     */
    public void setEditingEnabled(boolean editingEnabled, String reason) {
        // For example, with editingEnabled false and two wrappers, one of which has an enabled
        // save action, that one is passed true and the other false, both with the same reason.
        for (DocumentViewerWrapper wrapper : viewersWithSaveActions) {
            boolean enabled = editingEnabled || wrapper.getSaveAction().isEnabled();
            wrapper.getDocumentViewer().setEditingEnabled(enabled, reason);
        }
    }

    /**
     * Must run on the event thread. The initial document list is empty, so setDocuments always
     * reaches setDocumentsImpl, which asserts the dispatch thread. The tabs are created before
     * setDocuments is called because it clears and refills them.
     */
    public ViewersPanel(List<AnnotatedPluginDocument> newDocuments, MenuManager menuHelper, ViewersPanelUtilities.ViewerLocation location, ViewersPanelUtilities.SplitLocation splitLocation) {
        super(menuHelper.getMainFrameHelper());

        this.menuHelper = menuHelper;
        this.mainFrameHelper = menuHelper.getMainFrameHelper();
        this.location = location;
        this.splitLocation = splitLocation;

        // Both lists are created once and later only cleared and refilled, so references returned
        // by getDocuments and getDocumentsWithoutFollowingAliases always point to the current
        // contents.
        documents = new ArrayList<AnnotatedPluginDocument>();
        documentsBeforeFollowingAliases = new ArrayList<AnnotatedPluginDocument>();

        setLayout(new BorderLayout());

        tabs = new ViewerTabs(menuHelper, mainFrameHelper);
        // Every tab switch stores the selected viewer's name under the key for the current set of
        // viewers.
        tabs.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferredView();
            }
        });
        add(tabs, BorderLayout.CENTER);

        // The constructor passes no callback; handleSetDocuments1 replaces the null with an empty
        // Runnable.
        setDocuments(newDocuments, null);
        ActivityLog.log("Created ViewersPanel " + System.identityHashCode(this));
    }

    /**
     * The wrapper is only stored here. It appears as a tab the next time handleSetDocumentComplete
     * runs.
     */
    public void addPermanentTab(DocumentViewerWrapper component) {
        permanentTabComponents.add(component);
    }

    /**
     * Clears the current viewer components and then calls {@link #handleSetDocuments2}.
     *
     * @param then runs once completed loading
     * @return true if was able to clear the existing components and call handleSetDocuments2
     */
    final boolean handleSetDocuments1(final Runnable then) {
        // A null callback becomes an empty Runnable, so the thread started when loading completes
        // always has a task to run.
        Runnable actualThen = then;
        if(actualThen == null) {
            actualThen = new Runnable() {
                public void run() {
                }
            };
        }
        final Runnable then1 = actualThen;

        // The flag starts true and becomes false only when clearing is refused. A holder object is
        // used because the Runnable may run on the event thread while this method waits, and it
        // has to report its result back to this method.
        final AtomicBoolean clearedExistingViewerComponents = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {

                // This can fail when the user declines to save or discard changes, or when another
                // clear is already showing its save prompt. The old viewers then stay and no load
                // starts.
                if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    clearedExistingViewerComponents.set(false);
                    return;
                }
                // Large multi-document selections are restricted only when this panel lives in the
                // main frame.
                handleSetDocuments2(location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME, then1);
            }
        });


        return clearedExistingViewerComponents.get();
    }

    /**
     * Incremented on the event thread and read from the background thread and by the loader's
     * currency check, hence volatile. Each load captures its own value and applies its results
     * only if the value is unchanged.
     */
    private volatile int setDocumentsID = 0;

    private void handleSetDocuments2(final boolean restrictSize, Runnable then) {
        // The old viewers are removed and an empty panel is built before the slow background work
        // starts.
        clearResults();

        startHandleSetDocumentsThread(restrictSize, then);
    }

    private void startHandleSetDocumentsThread(final boolean restrictSize, final Runnable then) {
        Utils.assertIsDispatchThread();
        ActivityLog.log("startHandleSetDocumentsThread in " + System.identityHashCode(this) + " for " + Lists.transform(documents, new Function<AnnotatedPluginDocument, String>() {
            @Override
            public String apply(AnnotatedPluginDocument input) {
                return input.getName();
            }
        }));
        // A fixed array snapshot, so the background thread works on the set as it was even if the
        // documents list is refilled during loading.
        final AnnotatedPluginDocument[] docs = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        // This local copy shadows the field. Comparing the two later tells whether a newer call
        // has started since this one.
        final int setDocumentsID = ++this.setDocumentsID;

        Runnable runnable = new Runnable() {
            public void run() {
                boolean restrictLargeDocs = false;
                // Each document counts its size plus 20000, and the set is restricted once the
                // running total passes 20000000. A single document is never restricted. For
                // example, three documents of 7000000 each give totals of 7020000, 14040000 and
                // 21060000, so the limit is passed on the third.
                if (restrictSize) {
                    if (docs.length > 1) {
                        long totalLength = 0;
                        for (AnnotatedPluginDocument doc : docs) {
                            totalLength += (doc.getSize() + 20000);
                            // for just one document no use restrict it

                            if (totalLength > 20000000) {
                                restrictLargeDocs = true;
                                break;
                            }
                        }
                    }
                }

                final boolean isTooLarge = restrictLargeDocs;
                int numDocsAtBeginningOfSetDocuments = docs.length;
                clearPluginDocumentCache();

                final DocumentLoader documentLoader = new DocumentLoader();

                boolean loadInternalPluginDocuments = false;
                // Factories are chosen from the document snapshot and its count, before any plugin
                // documents are loaded.
                DocumentViewerFactory[] factories = ViewerFactories.getFactories(docs, numDocsAtBeginningOfSetDocuments);
                ViewerCleanup.cleanUp();

                // Plugin documents are loaded only when at least one chosen factory asks for them.
                for (DocumentViewerFactory factory : factories) {
                    if (factory.loadInternalPluginDocuments()) {
                        loadInternalPluginDocuments = true;
                        break;
                    }
                }

                // In a restricted set, the factories that need loaded documents are dropped, and a
                // placeholder that offers to view the documents anyway goes first. Factories that
                // work without loading stay. The placeholder later sets
                // isDocumentRestrictionInPlace.
                if (isTooLarge && loadInternalPluginDocuments) {
                    loadInternalPluginDocuments = false;

                    List<DocumentViewerFactory> factoryList = new ArrayList<DocumentViewerFactory>();
                    factoryList.add(new LoadDocumentsViewerFactory("Large Documents", "The selected documents are very large and may take a long time to load for viewing." +
                            "<br><br><b>This is not necessary for running some operations on them.</b>", "View Documents"));
                    for (DocumentViewerFactory factory : factories) {
                        if (!factory.loadInternalPluginDocuments()) {
                            factoryList.add(factory);
                        }
                    }

                    factories = factoryList.toArray(new DocumentViewerFactory[factoryList.size()]);
                }

                List<AnnotatedPluginDocument> docsToScan = Arrays.asList(docs);
                // With no factories, the count is set to zero so the loading branch below is
                // skipped.
                if (factories.length == 0) {
                    numDocsAtBeginningOfSetDocuments = 0;
                }
                AnnotatedDocumentImplementation cachedDetailsDocument = null;

                if (!loadInternalPluginDocuments) {
                    docsToScan = Arrays.asList(docs);
                } else if (numDocsAtBeginningOfSetDocuments > 0) {
                    // This is null when no factory needs per-document preferences during
                    // initialisation, and then no cached-details document is looked up. A document
                    // that is found is kept strongly cached until the results are applied on the
                    // event thread, where it becomes weak again.
                    final RunnableWithProgress<Object> cacheAdditionalFlushedXmlThatIsNeededDuringInit = getCacheAdditionalXmlRunnable(factories, docs);
                    if (cacheAdditionalFlushedXmlThatIsNeededDuringInit != null) {
                        cachedDetailsDocument = (AnnotatedDocumentImplementation) DocumentPreferenceFlusher.findDocumentWithCachedDetails(docs);
                    }

                    if (cachedDetailsDocument != null) {
                        cachedDetailsDocument.setCacheWeak(false);
                    }

                    // The currency check lets the loader see that a newer setDocuments call has
                    // replaced this one. A false result shows a single Try Again placeholder with
                    // no documents and drops whatever was loaded.
                    boolean reload = documentLoader.loadDocuments(docsToScan, false, cacheAdditionalFlushedXmlThatIsNeededDuringInit, new ViewerChangeCheck() {
                        boolean isStillCurrent() {
                            return setDocumentsID == ViewersPanel.this.setDocumentsID;
                        }
                    });
                    if (!reload) {
                        docsToScan = new ArrayList<AnnotatedPluginDocument>();
                        factories = new DocumentViewerFactory[]{new LoadDocumentsViewerFactory("Loading Interrupted", "Cannot view documents because loading was canceled or interrupted.", "Try Again")};
                        documentLoader.clearLoaded();
                    }
                }
                final AnnotatedDocumentImplementation documentWithCachedDetails = cachedDetailsDocument;

                final AnnotatedPluginDocument[] realDocsToScan = docsToScan.toArray(new AnnotatedPluginDocument[docsToScan.size()]);
                final DocumentViewerFactory[] factoriesToUse = factories;

                // The results are applied on the event thread only if no newer load has started.
                // The pending selection, the callback and the cache release run in either case.
                Utils.invokeLater(new Runnable() {

                    public void run() {

                        if (setDocumentsID == ViewersPanel.this.setDocumentsID) {
                            handleSetDocumentComplete(realDocsToScan, factoriesToUse, null);
                            restoreState();
                            // The loader is stored only after the viewers are built, because
                            // clearPluginDocumentCache inside that path would otherwise discard
                            // it.
                            pluginDocumentCacheForCurrentDocuments = documentLoader;
                            menuHelper.refreshMenu();
                        } else {
                            if (docs.length != 0) {
                                ActivityLog.info("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                            }
                        }
                        ViewerSelectionSynchronizer.applyPendingSelection();
                        // The callback runs on its own low-priority thread rather than the event
                        // thread, even when the results were ignored as stale.
                        Thread executeRunnableThread = new Thread(then, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                        executeRunnableThread.setPriority(Thread.MIN_PRIORITY + 1);
                        executeRunnableThread.start();
                        if (documentWithCachedDetails != null) {
                            documentWithCachedDetails.setCacheWeak(true);
                        }
                    }
                });
            }
        };

        // Factory choice and document loading run off the event thread at low priority, so the
        // interface stays responsive while large documents load.
        Thread handleSetDocumentsThread = new Thread(runnable, "handle set documents");
        handleSetDocumentsThread.setPriority(Thread.MIN_PRIORITY + 1);
        handleSetDocumentsThread.start();
    }

    /**
     * @return can return null if no additional xml needs to be loaded
     */
    final RunnableWithProgress<Object> getCacheAdditionalXmlRunnable(DocumentViewerFactory[] factories, final AnnotatedPluginDocument[] docs) {
        // Each factory key is prefixed with the split location identifier. The LinkedHashSet drops
        // repeats and keeps the first order. For example, with identifier S and factories giving
        // keys k, m and k, the set holds Sk and Sm.
        final String splitLocationIdentifier = getSplitLocationIdentifier();
        final Set<String> identifiers = new LinkedHashSet<String>();

        for (DocumentViewerFactory f : factories) {
            final String key = f.getKeyForPerDocumentPreferencesNeededDuringInitialization();
            if (key != null) {
                identifiers.add(splitLocationIdentifier + key);
            }
        }
        if (identifiers.isEmpty()) {
            return null;
        }
        final RunnableWithProgress<Object> cacheAdditionalFlushedXmlThatIsNeededDuringInit = new RunnableWithProgress<Object>() {

            public Object run(ProgressListener progressListener) {

                try {
                    // An IOException is only printed, and the runnable still returns null, so
                    // loading goes on without the extra cached preferences.
                    DocumentPreferenceFlusher.cacheAdditionalXml(identifiers, progressListener, docs);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        };
        return cacheAdditionalFlushedXmlThatIsNeededDuringInit;
    }

    /**
     * Save listeners and the plugin document cache are dropped, then an empty build on the event
     * thread clears the old viewers. Permanent tabs are still added again.
     */
    private void clearResults() {
        clearSaveActions();

        clearPluginDocumentCache();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                handleSetDocumentComplete(new AnnotatedPluginDocument[0], new DocumentViewerFactory[0], null);
            }
        });
    }

    /**
     * Rebuilds with restrictSize false, so the placeholder gives way to the real viewers. With no
     * restriction, the callback runs at once on the calling thread. If clearing is refused, the
     * callback never runs.
     */
    public void removeDocumentRestriction(final Runnable invokeAfterwards) {
        if (isDocumentRestrictionInPlace) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                        return;
                    }
                    handleSetDocuments2(false, invokeAfterwards);
                }
            });
        } else {
            if (invokeAfterwards != null) {
                invokeAfterwards.run();
            }
        }
    }

    /**
     * Compares by reference and in order, and treats null as empty. For example, the same two
     * documents in swapped order count as different.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedPluginDocument> newDocs) {
        List<AnnotatedPluginDocument> currentDocuments = getDocuments();
        if (newDocs == null) {
            newDocs = Collections.emptyList();
        }
        if (currentDocuments == null) {
            currentDocuments = Collections.emptyList();
        }
        if (newDocs.size() != currentDocuments.size()) {
            return false;
        }

        boolean same = true;
        for (int i = 0; i < currentDocuments.size(); i++) {
            if (newDocs.get(i) != currentDocuments.get(i)) {
                same = false;
                break;
            }
        }

        return same;
    }

    /**
     * Runs after each applied load, once the new tabs exist, so the key matches the new viewer
     * set. A null key leaves the selection to the tabs.
     */
    final void restoreState() {
        String preferredKey = getPreferredView();
        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("ViewersPanel.getPreferredView(" + getPrefKeyForViewers() + ")=" + preferredKey, new Object[0]);
        }
        if (OVERRIDE_PREFERRED_VIEW != null) {
            preferredKey = OVERRIDE_PREFERRED_VIEW;
        }
        if (preferredKey == null) {
            return;
        }
        usageTrackingLogger.info("viewerTabRestoreSelected=" + preferredKey);
        tabs.setSelectedViewer(preferredKey, OVERRIDE_PREFERRED_VIEW != null);
    }

    /**
     * Stores the selected viewer's name, or nothing when no tab is selected, under the key for the
     * set of viewers now shown.
     */
    private void savePreferredView() {
        DocumentViewerWrapper selectedViewerWrapper = tabs.getSelectedViewerWrapper();
        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("ViewersPanel.savePreferredView(" + getPrefKeyForViewers() + ")=" + (selectedViewerWrapper != null ? selectedViewerWrapper.getName() : "XNULL"), new Object[0]);
        }
        if (selectedViewerWrapper != null) {
            getPrefs().put(getPrefKeyForViewers(), selectedViewerWrapper.getName());
        }
    }

    private String getPreferredView() {
        return getPrefs().get(getPrefKeyForViewers(), null);
    }

    /**
     * Example: displayed viewers A and B with permanent tab P give the key A_B_P_. With no viewers
     * and no permanent tabs, the key is an empty string.
     */
    private String getPrefKeyForViewers() {
        StringBuilder sb = new StringBuilder();
        for (DocumentViewerWrapper component : tabs.getCurrentlyDisplayedViewers()) {
            if (component != null) {
                sb.append(component.getName());
                sb.append("_");
            }
        }
        for (DocumentViewerWrapper wrapper : permanentTabComponents) {
            sb.append(wrapper.getName());
            sb.append("_");
        }
        return sb.toString();
    }

    /**
     * @param reuseViewers viewers in this map are reused for their corresponding DocumentViewerFactory
     */
    final void handleSetDocumentComplete(final AnnotatedPluginDocument[] documents, DocumentViewerFactory[] documentViewerFactories, Map<DocumentViewerFactory, DocumentViewerWrapper> reuseViewers) {
        // Must run on the event thread. When reuseViewers is null, every current viewer is
        // discarded. When it is given, those wrappers are kept and placed back as tabs for their
        // factories.
        if (isDisposed) {
            return;
        }
        // The focus owner is captured before the tabs are rebuilt, so focus can be given back to
        // it afterwards.
        final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        final Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponents = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

        Utils.assertIsDispatchThread();

        // The listener is detached from the previous documents before it is attached to the new
        // ones, so old documents no longer trigger reloads of this panel.
        for (AnnotatedPluginDocument doc : currentlyDisplayedDocuments) {
            doc.removeWeakReferenceDocumentListener(documentListener);
        }

        // The counter is increased before the reloaders are created, so they capture this build's
        // number. Any later build turns them into no-ops.
        numberOfCallsMadeToHandleSetDocumentComplete++;

        // The two reloaders differ in what they keep. reuseReload also keeps viewers whose
        // document revisions have not changed, while freshCreate keeps only viewers with an
        // enabled save action. Both read viewerComponents, which createViewerWrapper fills further
        // down in this method.
        final Runnable reuseReload = viewerReload(viewerComponents, documents, true, numberOfCallsMadeToHandleSetDocumentComplete);

        final Runnable freshCreate = viewerReload(viewerComponents, documents, false, numberOfCallsMadeToHandleSetDocumentComplete);

        // While any viewer is saving, the reload is retried every 500 ms instead of rebuilding
        // under it.
        final Runnable viewerReload = new Runnable() {
            public void run() {
                if (isAnyViewerCurrentlySaving(viewerComponents.values())) {
                    CallSoon.add(this, 500, true);
                } else {
                    reuseReload.run();
                }
            }
        };

        currentlyDisplayedDocuments = documents;
        // Changes that do not ask for viewers to be repopulated are ignored. The rest are batched
        // through CallSoon, so several quick changes give one reload.
        documentListener = new DocumentListener() {
            public void documentChanged(AnnotatedPluginDocument doc, boolean repopulateDocumentViewers) {
                if (!repopulateDocumentViewers) {
                    return;
                }

                //use CallSoon to call viewerReload to batch up multiple changes.
                CallSoon.add(viewerReload, 500, true);
            }
        };
        for (AnnotatedPluginDocument doc : documents) {
            doc.addWeakReferenceDocumentListener(documentListener);
        }

        // A placeholder that offers to load documents marks the set as restricted.
        isDocumentRestrictionInPlace = false;
        for (DocumentViewerFactory r : documentViewerFactories) {
            if (r instanceof LoadDocumentsViewerFactory) {
                isDocumentRestrictionInPlace = true;
                break;
            }
        }

        if (!AppBuild.isBasicBuild() && !TestGeneious.isRunningTest()) {
            ViewerFactoryVisibilityMenu.install(tabs.getTabbedPane(), documentViewerFactories, reuseReload);
        }

        // A full rebuild without reuse is expected only when nothing is unsaved. Reloads pass
        // reuseViewers, so their wrappers are kept rather than cleared.
        boolean hasUnsavedChanges = hasUnsavedChanges();
        if (reuseViewers != null) {
            clearCurrentViewerComponents(reuseViewers.values());
        } else {
            assert !hasUnsavedChanges : "oh no";
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }

        GuiUtils.setBusy();

        // Reload the viewers if the license type changes while a pro-only viewer is shown.
        boolean proOnlyViewerAdded = false;
        // Both listeners are removed first. The license listener is added back only if a pro-only
        // viewer is built, and the plugin listener is always added back below.
        reloadIfLicenseChanges(null);
        reloadIfPluginChanges(null);

        // Permanent tabs come before every factory viewer.
        for (DocumentViewerWrapper wrapper : permanentTabComponents) {
            tabs.addTab(wrapper);
            ViewerSelectionSynchronizer.registerViewer(getDocuments(), wrapper, this);
        }

        // The lock is the first document's database lock when that database is writable, and
        // otherwise a fresh object. Viewers are added by precedence order first and then by array
        // order. A factory is used when it is visible, or in a basic build or a test, and when it
        // is in the main frame or can be shown in a secondary frame.
        synchronized (getLock(documents)) {
            for (DocumentViewerFactory.ViewPrecedence prec : DocumentViewerFactory.ViewPrecedence.values()) {
                for (DocumentViewerFactory documentViewerFactory : documentViewerFactories) {
                    if (documentViewerFactory.getPrecedence() == prec
                            && (AppBuild.isBasicBuild() || TestGeneious.isRunningTest() || ViewerFactoryVisibilityMenu.isViewerVisible(documentViewerFactory))
                            && (location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME || documentViewerFactory.isDisplayableInSecondaryFrame())) {
                        if (documentViewerFactory.isProOnly()) {
                            proOnlyViewerAdded = true;
                        }
                        createViewerWrapper(documents, reuseViewers, viewerComponents, documentViewerFactory);
                    }
                }
            }
        }

        // A license type change then rebuilds, keeping only viewers with enabled save actions.
        if (proOnlyViewerAdded) {
            reloadIfLicenseChanges(freshCreate);
        }
        // A plugin change starts a full reload through handleSetDocuments1, which includes a new
        // background load and a new factory choice.
        reloadIfPluginChanges(new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        handleSetDocuments1(null);
                    }
                });
            }
        });

        tabs.doneAddingTabs();

        GuiUtils.clearBusy();

        ViewersPanelUtilities.viewersCreated(viewerComponents, location);

        // Focus is restored later, and only if the old focus owner is still showing inside this
        // panel.
        if (focusOwner != null) {

            //restore focus to the previous focus owner if it is still inside this panel
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    if (focusOwner.isShowing() && isAncestorOf(ViewersPanel.this, focusOwner)) {
                        focusOwner.requestFocusInWindow();
                    }
                }
            });

        }

        ViewersPanelUtilities.removeSelectionListener(currentSetSelectionListener);
        currentSetSelectionListener = new SimpleListener() {
            public void objectChanged() {
                if (documents.length > 0) {
                    ViewersPanelUtilities.selectionChanged(ViewersPanel.this);
                }
            }
        };
        ViewersPanelUtilities.addSelectionListener(currentSetSelectionListener);
        if (documents.length > 0) {
            ViewersPanelUtilities.selectionChanged(ViewersPanel.this);
        }
        // The editing state is recomputed once all viewers have been registered.
        ViewerSelectionSynchronizer.refreshEditingState(Arrays.asList(documents));
    }

    /**
     * Walks up from the second argument through its parents. It returns true when the first
     * argument is that component or one of its parents, so the call above checks that the focus
     * owner lies inside this panel.
     */
    private static boolean isAncestorOf(Component ancestor, Component possibleParent) {
        while (possibleParent != null) {
            if (possibleParent == ancestor) {
                return true;
            }
            possibleParent = possibleParent.getParent();
        }
        return false;
    }

    /**
     * A wrapper is reused only if it still holds a viewer. Otherwise, a new one is built with
     * revision numbers taken before the viewer is created, and later reloads compare against these
     * to find changes.
     */
    private void createViewerWrapper(AnnotatedPluginDocument[] documents, Map<DocumentViewerFactory, DocumentViewerWrapper> reuseViewers, Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponents, DocumentViewerFactory documentViewerFactory) {
        // Create viewer(s)
        long start = SystemUtilities.milliTime();
        Utils.assertIsDispatchThread();
        DocumentViewerWrapper existingWrapper = reuseViewers == null ? null : reuseViewers.get(documentViewerFactory);
        final boolean isReused;
        DocumentViewerWrapper viewerWrapper;
        DocumentViewer viewer;

        if (existingWrapper != null && existingWrapper.getDocumentViewer() != null) {
            viewerWrapper = existingWrapper;
            viewer = viewerWrapper.getDocumentViewer();
            isReused = true;
        } else {
            DocumentRevisionNumbers source = new DocumentRevisionNumbers(documents);

            viewer = createViewer(documents, documentViewerFactory);

            viewerWrapper = new DocumentViewerWrapper(viewer, documentViewerFactory, documents, this, source);
            isReused = false;
        }
        // A failed creation leaves the viewer null, so it is neither registered nor given a tab.
        if (viewer != null) {
            ViewerSelectionSynchronizer.registerViewer(getDocuments(), viewerWrapper, this);
        }

        // Show the viewer
        JComponent sequenceViewer = viewer == null ? null : viewerWrapper.getComponent();
        String viewerName = viewerWrapper.getName();

        // The time measured covers the lookup or the viewer creation above.
        long milliseconds = SystemUtilities.milliTime() - start;
        String viewerFactoryClassName = documentViewerFactory.getClass().getName();

        // True only the first time any panel builds this factory class. A first build is not
        // warned about for being slow, but it is checked for a save action that starts out
        // enabled.
        boolean welcomeScreenRespfondingLongerWarningOK = !initialisedViewers.contains(viewerFactoryClassName);
        initialisedViewers.add(viewerFactoryClassName);

        // The limit is 400 ms for factory classes with the sequence viewer plugin prefix and 100
        // ms for the others, or 20 ms in developer mode. For example, a 150 ms build of another
        // factory warns on its second build but not on its first.
        final long threshold = viewerFactoryClassName.startsWith("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin") ? 400 : 100;
        if ((milliseconds >= threshold || (milliseconds >= 20 && Utils.isDeveloperMode())) && !welcomeScreenRespfondingLongerWarningOK) {
            ActivityLog.warning("took " + milliseconds + " milliseconds to initialise DocumentViewerFactory =" + viewerName +
                    ". Generally, these should return quickly and do all the work when first painted.");
        }
        if (sequenceViewer != null) {

            GeneiousAction saveAction = viewerWrapper.getSaveAction();
            if (saveAction != null) {
                if (welcomeScreenRespfondingLongerWarningOK && saveAction.isEnabled()) {
                    throw new IllegalStateException("A DocumentViewer (" + viewer.getClass() + ") ActionProvider should not provide a saveAction that is enabled initially. The save action must only become enabled when the user has made some changes.");
                }
                // The listener is attached and the action added to the combined Save, then the
                // editing state is recomputed at once, because no property change has fired yet.
                saveAction.addPropertyChangeListener(saveActionEnabledListener);
                saveActions.add(saveAction);
                saveActionEnabledListener.propertyChange(null);
            }

            // Reused wrappers keep the toolbar they already have.
            if (isReused == false) {
                createViewerToolbar(documents, documentViewerFactory, viewerWrapper, sequenceViewer);
                // Labels are shown when the panel is not split and not in a document frame.
                // Otherwise the split settings decide.
                if (!splitLocation.isSplit() && location != ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                    viewerWrapper.setShowToolbarLabels(true);
                } else {
                    updateWrapperForSplitLocation(viewerWrapper);
                }
            }

            // Viewers shown in the help panel have their save action taken back out, so they count
            // toward neither Save nor editing. They get no tab and do not enter viewerComponents,
            // so reloads never reuse them.
            if (documentViewerFactory.isDisplayedInHelpPanel() && location != ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                if (saveAction != null) {
                    saveAction.removePropertyChangeListener(saveActionEnabledListener);
                    saveActions.remove(saveAction);
                }

                mainFrameHelper.helpPanelViewerSelected(viewerName, getIcon(documentViewerFactory), viewerWrapper, documents, viewer);
            } else {
                if (saveAction != null) {
                    viewersWithSaveActions.add(viewerWrapper);
                }
                tabs.addTab(viewerWrapper);
                // Guarded because getViewerWrappers copies this list under the same monitor.
                synchronized (currentViewerComponents) {
                    currentViewerComponents.add(viewerWrapper);
                }
                viewerComponents.put(documentViewerFactory, viewerWrapper);
            }
        }
    }

    public void setSplitLocation(ViewersPanelUtilities.SplitLocation splitLocation) {
        this.splitLocation = splitLocation;
        updateWrappersForSplitLocation();
    }

    public ViewersPanelUtilities.SplitLocation getSplitLocation() {
        return splitLocation;
    }

    void updateWrappersForSplitLocation() {
        for (DocumentViewerWrapper wrapper : getViewerWrappers()) {
            updateWrapperForSplitLocation(wrapper);
        }
    }

    /**
     * All toolbar and expander settings come from the split location. The viewer also receives the
     * location identifier used for its per-document preferences.
     */
    private void updateWrapperForSplitLocation(DocumentViewerWrapper wrapper) {
        wrapper.setShowToolbarLabels(!splitLocation.hideToolbarLabels());
        wrapper.setShowExpanderButtons(!splitLocation.hideExpanderButtons());
        wrapper.setSplit(splitLocation.isSplit());
        wrapper.setCollapseToolbar(splitLocation.collapseToolbar());
        wrapper.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.collapseToolbar(), splitLocation.hideToolbarLabels(), getSplitLocationIdentifier()));
    }

    /**
     * Adds a win prefix for document frames when separate window preferences are on, so their
     * stored preferences differ from the main frame's.
     */
    private String getSplitLocationIdentifier() {
        if (location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME && AbstractViewersPanel.isSeparatePrefsForWindows()) {
            return "win" + splitLocation.getIdentifier();
        } else {
            return splitLocation.getIdentifier();
        }
    }

    /**
     * For a license wrapper, its first child is the component tested. Placeholder factories and
     * special previews get no toolbar.
     */
    private void createViewerToolbar(AnnotatedPluginDocument[] documents, DocumentViewerFactory documentViewerFactory, DocumentViewerWrapper viewerWrapper, JComponent sequenceViewer) {
        //if the component is a LicenseSpecificComponent, check the component it wraps.
        Component viewer = sequenceViewer;
        if (sequenceViewer instanceof LicenseSpecificComponent) {
            viewer = sequenceViewer.getComponent(0);
        }

        if (!(documentViewerFactory instanceof NoDocumentViewerFactory) && !(viewer instanceof SpecialDocumentPreview)) {
            DocumentViewerToolbar viewerToolbar = new DocumentViewerToolbar(sequenceViewer, viewerWrapper.getActionProvider(), documentViewerFactory);
            viewerWrapper.setToolbar(viewerToolbar.getToolbar());

            GeneiousActionToolbar toolbar = viewerToolbar.getToolbar();

            // The viewer's own actions fill the centre, and the panel-level buttons sit on the
            // right.
            JPanel topPanel = new JPanel(new BorderLayout());
            topPanel.setOpaque(false);
            JToolBar rightHandToolbar = createRightHandToolbar(documentViewerFactory, viewerWrapper, documents);
            viewerWrapper.setRightHandToolbar(rightHandToolbar);
            topPanel.add(rightHandToolbar, BorderLayout.EAST);
            topPanel.add(toolbar, BorderLayout.CENTER);
            viewerWrapper.addToolbar(topPanel);
        }
    }

    static Icon getIcon(DocumentViewerFactory viewerFactory) {
        Icons icons = viewerFactory.getIcons();
        return icons != null ? icons.getIcon16() : null;
    }

    /**
     * A factory exception becomes a null viewer, so no tab is shown, and a pro-only viewer without
     * a pro license is swapped for a placeholder built from the same documents.
     */
    private DocumentViewer createViewer(AnnotatedPluginDocument[] documents, DocumentViewerFactory documentViewerFactory) {
        DocumentViewer viewer;
        try {
            documents = (AnnotatedPluginDocument[]) DocumentArrays.copyOf(documents, documents.length);
            viewer = documentViewerFactory.createViewer(documents);

        } catch (final GetDocumentOrCrashException e) {

            // The error is reported only when no document has been deleted from its writable
            // database, so a viewer that fails on deleted documents is skipped without being
            // reported.
            boolean anyDeleted = false;
            for (AnnotatedPluginDocument anyDocument : documents) {
                if (anyDocument.isDeletedFromWritableDatabaseService()) {
                    anyDeleted = true;
                }
            }

            if (!anyDeleted) {
                ErrorUtilities.handleException(e);
            }
            viewer = null;


        } catch (Throwable throwable) {
            // Tests get the failure as a RuntimeException instead of a report and a missing tab.
            if (TestGeneious.isRunningTest()) {
                throw new RuntimeException(throwable);
            }
            ErrorUtilities.handleException(throwable);
            viewer = null;
        }

        // The placeholder keeps the real viewer's name.
        if (viewer != null && documentViewerFactory.isProOnly() && !License.isProVersion()) {
            String msg = AppBuild.getProVersionRequiredMessage();
            String viewerName = DocumentViewerWrapper.getViewerName(viewer, documentViewerFactory);
            RequireProVersionViewerFactory rpv = new RequireProVersionViewerFactory(viewerName, viewerName, msg);
            viewer = rpv.createViewer(documents);
        }

        return viewer;
    }

    /**
     * Read only when toolbars are built, so a change affects only viewers created after it.
     */
    private GeneiousAction splitAction;


    void setSplitAction(GeneiousAction action) {
        this.splitAction = action;
    }

    private GeneiousAction closeSplitAction;

    public void setCloseSplitAction(GeneiousAction action) {
        this.closeSplitAction = action;
    }

    /**
     * Buttons are added in this order when present: share, split, expander, open in new window,
     * close split.
     */
    private JToolBar createRightHandToolbar(DocumentViewerFactory documentViewerFactory, DocumentViewerWrapper viewerWrapper, AnnotatedPluginDocument[] documents) {
        JToolBar rightHandToolbar = new JToolBar();
        if (FeatureFlags.isEnabled("Share Button")) {
            rightHandToolbar.add(ShareButtons.createShareAction(viewerWrapper, documents).asToolbarButton());
        }

        if (splitAction != null) {
            rightHandToolbar.add(splitAction.asToolbarButton());
        }

        if (location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
            // Help-panel viewers open the resolved documents. Others use the live pre-alias list,
            // which is copied when the button is clicked, so it holds whatever is shown at that
            // moment.
            final List<AnnotatedPluginDocument> newWindowDocuments = documentViewerFactory.isDisplayedInHelpPanel() ? Arrays.asList(documents) : documentsBeforeFollowingAliases;
            GeneiousAction action = new GeneiousAction("", "Open current view in a new window", IconUtilities.getIcons("newWindow16.png", "newWindow24.png", "newWindow32.png", "newWindow48.png", "newWindow64.png")) {
                public void actionPerformed(ActionEvent e) {
                    List documentsInNewWindow = new ArrayList();
                    documentsInNewWindow.addAll(newWindowDocuments);
                    openInNewWindow(documentsInNewWindow);
                }
            };
            if (!documentViewerFactory.isDisplayedInHelpPanel()) {
                JComponent expanderButton = getExpandViewerButton();
                viewerWrapper.addExpanderButton(expanderButton);
                rightHandToolbar.add(expanderButton);
            }
            JComponent container = action.asToolbarButton();
            viewerWrapper.addExpanderButton(container);
            rightHandToolbar.add(container);
        }

        if (closeSplitAction != null) {
            AbstractButton button = closeSplitAction.asToolbarButton();
            // The close-split button starts hidden and is handed to the wrapper as its split
            // button.
            button.setVisible(false);
            button.setContentAreaFilled(false);
            button.setRolloverIcon(IconUtilities.getIcons("close16_roll_win.png").getIcon16());
            viewerWrapper.addSplitButton(button);
            rightHandToolbar.add(button);
        }
        rightHandToolbar.setFloatable(false);
        rightHandToolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));
        return rightHandToolbar;
    }

    public ISeekDocumentFrame openInNewWindow(List<AnnotatedPluginDocument> newWindowDocuments) {
        return DocumentTable.openDocumentsInNewWindow(getSaveAction(), newWindowDocuments, menuHelper, null);
    }

    public void setTabbedPaneBorder(Border border) {
        tabs.setTabbedPaneBorder(border);
    }

    /**
     * Used by the retry loop in handleSetDocumentComplete and by the public override below.
     */
    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> viewersComponents) {
        for (DocumentViewerWrapper viewersComponent : viewersComponents) {
            if (viewersComponent.isCurrentlySaving()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isAnyViewerCurrentlySaving() {
        return isAnyViewerCurrentlySaving(getViewerWrappers());
    }

    /**
     * At most one license listener is registered at a time. Each call below removes the previous
     * one first.
     */
    private SimpleListener reloadIfLicenseChanges = null;

    private void reloadIfLicenseChanges(final Runnable viewerReload) {
        if (reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
            reloadIfLicenseChanges = null;
        }
        if (viewerReload != null) {
            reloadIfLicenseChanges = new SimpleListener() {
                public void objectChanged() {
                    viewerReload.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
        }
    }

    private SimpleListener reloadIfPluginChanges = null;

    private void removeReloadIfPluginChangesListener() {
        if (reloadIfPluginChanges != null) {
            PluginChangeRegistry.removeListener(reloadIfPluginChanges);
            reloadIfPluginChanges = null;
        }
    }

    /**
     * Replaces the previous plugin listener. A null argument only removes it.
     */
    private void reloadIfPluginChanges(final Runnable viewerReload) {
        removeReloadIfPluginChangesListener();
        if (viewerReload != null) {
            reloadIfPluginChanges = new SimpleListener() {
                public void objectChanged() {
                    viewerReload.run();
                }
            };
            PluginChangeRegistry.addListener(reloadIfPluginChanges);
        }
    }

    /**
     * Holds the documents that documentListener is attached to, so the next build can detach it.
     */
    private AnnotatedPluginDocument[] currentlyDisplayedDocuments = new AnnotatedPluginDocument[0];
    private DocumentListener documentListener;
    private int numberOfCallsMadeToHandleSetDocumentComplete = 0;

    /**
     * @param reuseViewersOnSameDocumentRevision whether to also reuse viewers whose document revision numbers have not changed
     * @param numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader the reload is ignored if handleSetDocumentComplete has been called again since the reloader was created
     * @return a runnable that will reload the viewers
     */
    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponents, final AnnotatedPluginDocument[] documents, final boolean reuseViewersOnSameDocumentRevision, final int numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader) {
        return new Runnable() {
            public void run() {
                if (isDocumentRestrictionInPlace) {
                    return;
                }
                if (ViewersPanel.this.numberOfCallsMadeToHandleSetDocumentComplete != numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader) {
                    ActivityLog.log("Ignoring viewer reload since handleSetDocumentComplete has been called again since the original reload creation.");
                    return;
                }

                for (AnnotatedPluginDocument d : documents) {
                    final DatabaseService db = d.getDatabase();
                    if (db == null || db.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                }


                if (!areTheseTheCurrentlyViewedDocuments(Arrays.asList(documents))) {
                    return;
                }


                // A conflict is an enabled save action on a wrapper whose documents changed
                // elsewhere. Wrappers with enabled save actions are always kept, and reuseReload
                // also keeps unchanged ones. For example, an unchanged viewer with no edits is
                // kept by reuseReload but rebuilt by freshCreate.
                boolean conflict = false;
                Map<DocumentViewerFactory, DocumentViewerWrapper> reuseViewers = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

                for (Map.Entry<DocumentViewerFactory, DocumentViewerWrapper> entry : viewerComponents.entrySet()) {
                    DocumentViewerWrapper wrapper = entry.getValue();
                    if (wrapper.isSaveActionEnabled() && wrapper.haveDocumentRevisionNumbersChanged()) {
                        conflict = true;
                    }
                    boolean reuseViewer = wrapper.isSaveActionEnabled();
                    if (reuseViewersOnSameDocumentRevision) {
                        reuseViewer = reuseViewer || (!wrapper.haveDocumentRevisionNumbersChanged());
                    }
                    if (reuseViewer) {
                        reuseViewers.put(entry.getKey(), entry.getValue());
                    }
                }

                if (conflict) {
                    // This flag is shared with clearCurrentViewerComponents. If a prompt is
                    // already open, no dialog appears and the edited viewers are kept.
                    if (!promptingForWhatToDoAboutSaving.getAndSet(true)) {
                        try {
                            boolean multiDocs = documents.length > 1;

                            String description = (multiDocs ? "One or more of these documents have changed since you started editing them." : "This document has changed since you started editing it.") +
                                    "\n\nYou may either\n1) Discard the changes you have made in the viewer and show the other changes or\n" +
                                    "2) Keep the changes you have made in the viewer and ignore the other changes\n\n" +
                                    "If you choose 2) then you will have the option of saving both versions of the document" + (multiDocs ? "s" : "") + " later when you click Save.";
                            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES},
                                    CONFLICTING_CHANGES_TITLE,
                                    ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                            options.setDefaultButton(KEEP_LOCAL_CHANGES);
                            // Discarding empties the reuse map, so every viewer, including the
                            // edited ones, is rebuilt from the changed documents.
                            if (Dialogs.showDialog(options, description) == DISCARD_LOCAL_CHANGES) {
                                reuseViewers.clear();
                            }
                        } finally {
                            promptingForWhatToDoAboutSaving.set(false);
                        }
                    }
                }

                // Factories chosen afresh come first, then reused factories not already present. A
                // kept viewer therefore stays even if its factory is no longer chosen.
                final LinkedHashSet<DocumentViewerFactory> documentViewerFactories = new LinkedHashSet<DocumentViewerFactory>();

                documentViewerFactories.addAll(Arrays.asList(ViewerFactories.getFactories(documents, -1)));
                documentViewerFactories.addAll(reuseViewers.keySet());

                // The selected wrapper is remembered and selected again after the rebuild, since
                // reused wrappers are the same objects.
                DocumentViewerWrapper selectedViewerWrapper = tabs.getSelectedViewerWrapper();
                handleSetDocumentComplete(documents, documentViewerFactories.toArray(new DocumentViewerFactory[documentViewerFactories.size()]), reuseViewers);

                if (selectedViewerWrapper != null) {
                    setSelectedViewer(selectedViewerWrapper);
                }
            }
        };
    }

    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The list is copied first, so the loop is unaffected if saveActions changes while
            // saving. Only enabled actions are performed.
            List<GeneiousAction> toCallSave = new ArrayList<GeneiousAction>(saveActions);
            for (GeneiousAction action : toCallSave) {
                if (action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (GeneiousAction a : saveActions) {
                if (a.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }.setInMainToolbar(true);

    /**
     * Save actions of viewers shown as tabs. Help-panel viewers are removed from this list again
     * in createViewerWrapper.
     */
    private List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();

    /**
     * Set while a save prompt or conflict dialog is shown, so that clearing or reloading does not
     * open a second one.
     */
    private AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);

    @Override
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    // Guard against re-entrant calls to this method
    private boolean isClearingViewerComponents = false;

    /**
     * Guarded by its own monitor, because other threads may list the wrappers.
     */
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();


    private boolean clearCurrentViewerComponents(NoLongerViewedReason noLongerViewedReason) {
        // The flag is taken before prompting and released in finally, so a refusal or exception
        // leaves it free for the next call.
        if (promptingForWhatToDoAboutSaving.getAndSet(true)) {
            return false; //another clear call is already prompting
        }
        try {
            boolean hasSavedAllDocuments = true;
            for (AnnotatedPluginDocument document : documents) {
                // The prompt is skipped only when every document is outside the local repository
                // and deleted from its writable database. One document that fails either test
                // requires a save or an accepted discard first.
                if (document.isInLocalRepository() || !((AnnotatedDocumentImplementation) document).isDeletedFromWritableDatabaseService()) {
                    hasSavedAllDocuments = false;
                    break;
                }
            }
            if (!hasSavedAllDocuments) {
                String title = "Changes must be saved or discarded before closing the document.";
                if (noLongerViewedReason == NoLongerViewedReason.DOCUMENT_GENERATED) {
                    title = "Changes must be saved or discarded before the newly generated document can be viewed.";
                }
                if (!ViewersPanelUtilities.saveChangesBeforeContinuing(saveAction, title, "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?", this)) {
                    return false;
                }
            }
            // The empty collection means no wrapper is kept, so every viewer is told it is no
            // longer viewed and cleared.
            clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        } finally {
            promptingForWhatToDoAboutSaving.set(false);
        }

        ViewerCleanup.cleanUp();

        return true;
    }

    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> viewersThatAreReused) {
        Utils.assertIsDispatchThread();
        // A nested call throws instead of clearing a list that is already being cleared.
        if (isClearingViewerComponents) {
            throw new IllegalStateException("Re-entrant clearCurrentViewerComponents for GEN-20820");
        }
        isClearingViewerComponents = true;

        try {
            clearCurrentViewerComponentsImplementation(viewersThatAreReused);
        } finally {
            isClearingViewerComponents = false;
        }

    }

    /**
     * Tabs go first. Each wrapper that is not reused is told it is no longer viewed and then
     * cleared, while reused wrappers are left untouched so handleSetDocumentComplete can add them
     * back.
     */
    private void clearCurrentViewerComponentsImplementation(Collection<DocumentViewerWrapper> viewersThatAreReused) {
        tabs.clearTabs();

        for (DocumentViewerWrapper component : getViewerWrappers()) {
            if (!viewersThatAreReused.contains(component)) {
                NoLongerViewedListener noLongerViewedListener = component.getNoLongerViewedListener();

                if (noLongerViewedListener != null) {
                    ActivityLog.log("((Abortable)component).abort()");
                    String name = component.getName();
                    long start = ActivityLog.startTimer();
                    noLongerViewedListener.noLongerViewed(false);
                    ActivityLog.logIfSlow(start, 50, "call noLongerViewed(false) on " + name);
                }
                component.clear();
            }
        }
        synchronized (currentViewerComponents) {
            currentViewerComponents.clear();
        }

        // Save listeners and lists are rebuilt from scratch by the next build, including reused
        // wrappers, which add theirs again.
        clearSaveActions();

        ViewerSelectionSynchronizer.removeViewersPanel(this);

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                menuHelper.visibleViewerChanged();
            }
        });

        // Only the plugin listener is removed here; the license listener is replaced on the next
        // build.
        removeReloadIfPluginChangesListener();
    }

    /**
     * Detaches the editing listener from every action before forgetting them, so old actions no
     * longer change editing.
     */
    private void clearSaveActions() {
        for (GeneiousAction action : saveActions) {
            action.removePropertyChangeListener(saveActionEnabledListener);
        }
        saveActions.clear();
        viewersWithSaveActions.clear();
    }

    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        tabs.clearStuffForTesting();
        clearPluginDocumentCache();
    }

    @Override
    public void setSelectedViewer(DocumentViewerWrapper wrapper) {
        tabs.setSelectedViewer(wrapper);
    }

    @Override
    public JComponent setSelectedViewer(String title) {
        return tabs.setSelectedViewer(title, false);
    }

    @Override
    public boolean isAnyDocumentDeleted() {
        for (AnnotatedPluginDocument doc : documents) {
            // A document counts as deleted only if it is gone from its writable database and is
            // not in the local repository.
            if (((AnnotatedDocumentImplementation) doc).isDeletedFromWritableDatabaseService() && !doc.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabs.addTabChangeListener(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabs.removeTabChangeListener(listener);
    }

    @Override
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        // With no documents, a leftover tab is not reported as selected.
        if (getDocuments().size() == 0) {
            return null;
        }
        return tabs.getSelectedViewerWrapper();
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while other code changes the
     * list.
     */
    private List<DocumentViewerWrapper> getViewerWrappers() {
        //to avoid concurrent modification exception in some forms of listing.
        synchronized (currentViewerComponents) {
            return new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
        }
    }

    @Override
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        DocumentViewerWrapper selectedWrapper = getSelectedViewerWrapper();
        List<DocumentViewerWrapper> w = new ArrayList<DocumentViewerWrapper>();
        if (selectedWrapper != null) {
            w.add(selectedWrapper);
        }
        for (DocumentViewerWrapper wrapper : getViewerWrappers()) {
            if (wrapper == selectedWrapper) {
                continue;
            }
            w.add(wrapper);
        }

        return w;
    }

    public String getNameForDocuments() {
        // The name is built from the documents as given, before aliases were followed.
        return DocumentLabels.describeDocuments(documentsBeforeFollowingAliases);
    }

    /**
     * The documents as passed in, possibly aliases. documents holds them after aliases are
     * followed.
     */
    private List<AnnotatedPluginDocument> documentsBeforeFollowingAliases;

    private List<AnnotatedPluginDocument> documents;

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    @Override
    public List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases() {
        return documentsBeforeFollowingAliases;
    }

    public boolean isViewingDocument(AnnotatedPluginDocument doc) {
        return documents.contains(doc);
    }

    public boolean clear(NoLongerViewedReason reason) {
        // Emptying the panel can also be refused over unsaved changes, in which case this returns
        // false.
        return setDocumentsImpl(new ArrayList<AnnotatedPluginDocument>(), reason, null);
    }

    public boolean setDocuments(List<AnnotatedPluginDocument> documents, final Runnable then) {
        // An empty list always goes through a full reset. A non-empty list that matches the
        // current one by identity and order returns true with no reload.
        if (!documents.isEmpty() && areTheseTheCurrentlyViewedDocuments(documents)) {
            return true;
        } else {
            return setDocumentsImpl(documents, NoLongerViewedReason.NO_SPECIFIC_REASON, then);
        }
    }

    private boolean setDocumentsImpl(final List<AnnotatedPluginDocument> newDocsBeforeFollowingAliases, NoLongerViewedReason reason, final Runnable then) {
        // Aliases are resolved before anything is cleared, so the list shown and the list given
        // can differ.
        final List<AnnotatedPluginDocument> newDocs = AliasDocument.followAliases(newDocsBeforeFollowingAliases, true);

        Utils.assertIsDispatchThread();

        // The lists are replaced only after clearing succeeds. A refusal keeps the old documents
        // and viewers and returns false.
        boolean cleared = clearCurrentViewerComponents(reason);
        if (!cleared) {
            return false;
        }
        documents.clear();
        documents.addAll(newDocs);
        documentsBeforeFollowingAliases.clear();
        documentsBeforeFollowingAliases.addAll(newDocsBeforeFollowingAliases);

        clearPluginDocumentCache();

        // The result is false if the second clear inside handleSetDocuments1 is refused.
        return handleSetDocuments1(then);

    }

    public void dispose() {
        // Must be called once, on the event thread. Only the selection listener is removed here;
        // the flag makes later builds return early.
        assert !isDisposed;
        Utils.assertIsDispatchThread();
        isDisposed = true;
        ViewersPanelUtilities.removeSelectionListener(currentSetSelectionListener);
    }

    private Object getLock(AnnotatedPluginDocument[] annotatedDocuments) {
        // The first document decides the lock. With no documents, or a database that is not
        // writable, a new object is returned, which gives no exclusion.
        if (annotatedDocuments.length > 0 && annotatedDocuments[0] != null) {
            DatabaseService database = annotatedDocuments[0].getDatabase();
            if (database instanceof WritableDatabaseService) {
                return ((WritableDatabaseService) database).getLock();
            }
        }
        return new Object();
    }

    public Dimension getMinimumSize() {
        // A panel with no viewers asks for less height, 80 instead of 200, at the same width of
        // 250.
        if (getViewerWrappers().size() == 0) {
            return new Dimension(250, 80);
        }
        return new Dimension(250, 200);
    }

    public ViewersPanelUtilities.ViewerLocation getViewerLocation() {
        return location;
    }
}
