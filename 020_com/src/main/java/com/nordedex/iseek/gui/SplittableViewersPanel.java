/*
 * Shows one or more ViewersPanel instances over the same documents, and splits or unsplits them
 * through a SplitTree that owns the layout. viewersPanels holds every open panel. Index 0 is the
 * base panel: its documents are reported as this panel's documents, and unsplitAll keeps it.
 * currentViewersPanelIndex picks the panel that per-panel queries go to. setDocuments pushes new
 * documents into every panel, collapses all splits, and disposes the removed panels once both the
 * collapse and the document load have finished. It then reloads a saved split layout on a
 * background thread, stored as XML keyed by the documents and by the viewer location.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.doctable.DownloadCancelPanel;
import com.nordedex.iseek.plugin.FactoryLookup;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.utilities.SplitStateStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * A ViewersPanel that can be split into two. Split works recursively.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach"})
public class SplittableViewersPanel extends AbstractViewersPanel{

    // Passed into every ViewersPanel created by createViewersPanel.
    private final ISeekMenuManager menuHelper;
    // Chooses the split-state storage key in getAdditionalXmlKey and is passed to each created
    // panel.
    private final ConfirmationDialogs.ViewerLocation location;
    // Panels in the order they were added; index 0 supplies getDocuments, getNameForDocuments and
    // isAnyDocumentDeleted.
    private final List<ViewersPanel> viewersPanels;

    // Index into viewersPanels used by getCurrentViewersPanel; reset to 0 whenever panels are
    // removed so it cannot point past the end of the list.
    private int currentViewersPanelIndex = 0;

    // North strip that holds the download/cancel panel; unsplitAll re-adds it after removeAll.
    private final JPanel topPanel;
    private DownloadCancelPanel downloadCancelPanel;

    // Layout tree of the current splits; unsplitAll replaces it with a fresh tree rooted at the
    // kept panel.
    private ConfirmationDialogs.SplitTree splits;


    public SplittableViewersPanel(final ISeekMenuManager menuHelper, ConfirmationDialogs.ViewerLocation location) {
        super(menuHelper.getMainFrameHelper());
        this.viewersPanels= new ArrayList<ViewersPanel>();
        this.topPanel = new GPanel(new BorderLayout(0, 1));
        this.menuHelper = menuHelper;
        this.location = location;

        setLayout(new BorderLayout());


        // Starts with a single full-view panel on an empty DocumentCache.
        final ViewersPanel initialViewersPanel = createViewersPanel(new DocumentCache(), ConfirmationDialogs.SplitLocation.FULL_VIEW);

        // The tree is given this panel so it can lay out split components inside it.
        splits = new ConfirmationDialogs.SplitTree(initialViewersPanel, this);

        addViewersPanel(initialViewersPanel);
        add(initialViewersPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
    }

    // Each action captures the given panel, so a split or close acts on the panel whose menu was
    // used, not on the current panel. Both split actions halve the panel (amount 0.5).
    private void doSetSplitActions(final ViewersPanel viewersPanel) {
        List<GeneiousAction> splitMenuItemGroup = new ArrayList<GeneiousAction>();
        splitMenuItemGroup.add(new GeneiousAction("Split Left/Right", null, IconUtilities.getIcons("splitHorizontal16.png")) {
            public void actionPerformed(ActionEvent e) {
                split(viewersPanel, false, 0.5);
            }
        }.setProOnly(true));
        splitMenuItemGroup.add(new GeneiousAction(new GeneiousActionOptions("Split Top/Bottom", null, IconUtilities.getIcons("splitVertical16.png"))) {
            public void actionPerformed(ActionEvent e) {
                split(viewersPanel, true, 0.5);
            }
        }.setProOnly(true));
        viewersPanel.setSplitAction(new GeneiousAction.SubMenu(new GeneiousActionOptions("", "Split View", IconUtilities.getIcons("splitHorizontal16.png")), splitMenuItemGroup));

        viewersPanel.setCloseSplitAction(new GeneiousAction("", "Close split view", IconUtilities.getIcons("close16_win.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                unSplit(viewersPanel);
            }
        });
    }

    // Splits whichever panel currentViewersPanelIndex points at into equal halves.
    public void split(boolean topBottom) {
        split(getCurrentViewersPanel(), topBottom, 0.5);
    }

    /**
     * @return the new ViewersPanel that was created, or null if the split was cancelled
     */
    ViewersPanel split(ViewersPanel viewersPanel, boolean topBottom, double amount) {
        // If saving is declined, or fails and the follow-up is declined, nothing changes and null
        // is returned.
        if (!ConfirmationDialogs.confirmSaveBeforeSplit(getSaveAction(),
                "This document has unsaved changes. You must save the changes in order for " +
                        "the changes to be visible in other split views. Do you want to save the changes now?",
                "Changes could not be saved. Do you want to open a split view that doesn't " +
                        "include the unsaved changes?",
                null)) {
            return null;
        }

        // The existing panel keeps the top/left part of its old location and the new panel takes
        // the bottom/right part. For example, a top/bottom split of FULL_VIEW gives the old panel
        // FULL_VIEW.topPart() and the new one FULL_VIEW.bottomPart().
        final ConfirmationDialogs.SplitLocation newLocation = topBottom ? viewersPanel.getSplitLocation().bottomPart() : viewersPanel.getSplitLocation().rightPart();
        final ConfirmationDialogs.SplitLocation location = topBottom ? viewersPanel.getSplitLocation().topPart() : viewersPanel.getSplitLocation().leftPart();

        viewersPanel.setSplitLocation(location);

        // The new panel shows the base panel's documents, because getDocuments reads panel 0.
        ViewersPanel newPanel = createViewersPanel(getDocuments(), newLocation);

        // amount is the share handed to the split tree; the menu actions always pass 0.5.
        splits.addSplit(viewersPanel, newPanel, topBottom, amount);

        addViewersPanel(newPanel);

        return newPanel;
    }

    // Given to the removed panel's setDocuments call, so the panel is disposed on the event
    // dispatch thread only after its documents have been cleared.
    private class UnSplitCompletion implements Runnable {

        /**
         * The panel to dispose once its documents are cleared.
         */
        final ViewersPanel panel;

        UnSplitCompletion(ViewersPanel panel) {
            this.panel = panel;
        }

        public void run() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    panel.dispose();
                }
            });
        }
    }

    private void unSplit(ViewersPanel toRemove) {
        // Copied before the panel is cleared so the base documents can still be saved afterwards
        // if the removed panel had unsaved changes.
        List<AnnotatedDocument> oldDocs = new ArrayList<AnnotatedDocument>(getDocuments());
        boolean hasUnsavedChanges = toRemove.hasUnsavedChanges();
        final SplittableViewersPanel.UnSplitCompletion completion = new SplittableViewersPanel.UnSplitCompletion(toRemove);
        // If the panel refuses the empty cache, the split is left fully in place.
        if(!toRemove.setDocuments(new DocumentCache(), completion))    {   //this must be done before the split is removed.
            return;
        }
        if(hasUnsavedChanges) {
            DocumentSaver.saveDocuments(oldDocs, true, null);
        }

        // Removing a panel can shift indices, so focus routing falls back to the base panel.
        currentViewersPanelIndex = 0;
        viewersPanels.remove(toRemove);

        splits.removeSplit(toRemove);
    }

    /**
     * @return the ViewersPanels that remain open for the viewer to clean up by setting the documents and disposing of the panel.
     */
    private List<ViewersPanel> unsplitAll() {
        // With a single panel there are no splits to collapse, so an empty list is returned.
        if (viewersPanels.size() == 1) {
            return Collections.emptyList();
        }
        currentViewersPanelIndex = 0;

        // Panel 0 is kept. The others are only returned, not disposed; setDocuments disposes them
        // through the disposeLock handoff.
        ViewersPanel toKeep = viewersPanels.get(0);
        List<ViewersPanel> returnPanels = new ArrayList<ViewersPanel>();
        for (int i = 1; i < viewersPanels.size(); i++) {
            ViewersPanel viewersPanel = viewersPanels.get(i);
            returnPanels.add(viewersPanel);
        }

        viewersPanels.clear();
        viewersPanels.add(toKeep);
        toKeep.setSplitLocation(ConfirmationDialogs.SplitLocation.FULL_VIEW);

        splits = new ConfirmationDialogs.SplitTree(toKeep, this);
        // removeAll drops the split components, so the kept panel and topPanel have to be added
        // back before revalidating.
        removeAll();
        add(toKeep, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
        revalidate();
        return returnPanels;
    }

    private void addViewersPanel(ViewersPanel viewersPanel) {
        // Split actions are installed before the panel is listed, so every listed panel has its
        // menu actions.
        doSetSplitActions(viewersPanel);

        viewersPanels.add(viewersPanel);
    }

    private List<GeneiousAction> getSaveActions() {
        List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();
        for (ViewersPanel panel : viewersPanels) {
            saveActions.add(panel.getSaveAction());
        }
        return saveActions;
    }

    // Only the last panel gets the callback, so it runs once. For example, with three panels only
    // index 2 receives it.
    public void removeDocumentRestriction(Runnable completionCallback) {
        int size = viewersPanels.size();
        for (int i = 0; i < size; i++) {
            ViewersPanel panel = viewersPanels.get(i);
            panel.removeDocumentRestriction(i == size - 1 ? completionCallback : null);
        }
    }

    // Combined save across splits: it is enabled if any panel's save action is enabled, and
    // performing it runs every enabled one.
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            for (GeneiousAction action : getSaveActions()) {
                if(action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (GeneiousAction action : getSaveActions()) {
                if(action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    };

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    public void selectTabComponent(DocumentViewerWrapper viewerToSelect) {
        // Forwarded to every panel; each panel decides whether it holds that wrapper.
        for (ViewersPanel panel : viewersPanels) {
            panel.selectTabComponent(viewerToSelect);
        }
    }

    public JComponent selectViewerTab(String viewerToSelect) {
        return getCurrentViewersPanel().selectViewerTab(viewerToSelect);    //todo: this should use the selected viewers panel not necessarily the current.
    }

    public void setDownloadAndCancelPanel(DownloadCancelPanel downloadCancelPanel) {
        this.downloadCancelPanel = downloadCancelPanel;
        topPanel.add(downloadCancelPanel, BorderLayout.SOUTH);
    }

    // Only the base panel is asked.
    public boolean isAnyDocumentDeleted() {
        return viewersPanels.get(0).isAnyDocumentDeleted();
    }

    public DocumentViewerWrapper getSelectedViewerWrapper() {
        return getCurrentViewersPanel().getSelectedViewerWrapper();
    }

    // Finds the ViewersPanel that contains the focused component and makes it current. If no
    // listed panel matches, the index stays unchanged.
    public void refreshFocusOwner() {
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component focusOwner = keyboardFocusManager.getFocusOwner();
        ViewersPanel owningViewersPanel = AbstractViewersPanel.getDocumentPanelParent(focusOwner, ViewersPanel.class);

        for (int i = 0; i < viewersPanels.size(); i++) {
            ViewersPanel viewersPanel = viewersPanels.get(i);
            if(viewersPanel == owningViewersPanel) {
                currentViewersPanelIndex = i;
                return;
            }
        }
    }

    // Collects every panel's selected wrapper first, starting with the current panel's. Then it
    // adds the rest of the current panel's list and then the rest of each other panel's list,
    // skipping the first entry of each list. Example: current panel 1 lists [A, B] with A
    // selected, and panel 0 lists [C, D] with C selected; the result is [A, C, B, D].
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        List<DocumentViewerWrapper> allWrappers = new ArrayList<DocumentViewerWrapper>();
        DocumentViewerWrapper selectedWrapper = getCurrentViewersPanel().getSelectedViewerWrapper();
        if(selectedWrapper != null) {
            allWrappers.add(selectedWrapper);
        }
        int size = viewersPanels.size();
        for (int i = 0; i < size; i++) {
            if(i == currentViewersPanelIndex) {
                continue;
            }
            selectedWrapper = viewersPanels.get(i).getSelectedViewerWrapper();
            if(selectedWrapper != null) {
                allWrappers.add(selectedWrapper);
            }
        }
        List<DocumentViewerWrapper> localPanelWrappers = getCurrentViewersPanel().getViewerWrappersWithSelectedFirst();
        for (int i = 1, length = localPanelWrappers.size(); i < length; i++) {
            allWrappers.add(localPanelWrappers.get(i));
        }

        for (int i = 0; i < size; i++) {
            if(i == currentViewersPanelIndex) {
                continue;
            }
            localPanelWrappers = viewersPanels.get(i).getViewerWrappersWithSelectedFirst();
            for (int j = 1, length = localPanelWrappers.size(); j < length; j++) {
                allWrappers.add(localPanelWrappers.get(j));
            }
        }
        return allWrappers;
    }

    private ViewersPanel createViewersPanel(List<AnnotatedDocument> documents, ConfirmationDialogs.SplitLocation splitLocation) {
        // The anonymous subclass saves the split state and updates wrappers before a panel opens
        // its documents in a new window.
        return new ViewersPanel(documents, menuHelper, location, splitLocation) {
            @Override
            void openInNewWindow(AnnotatedDocumentUtilities docs) {
                SplittableViewersPanel.this.sameDocumentsBeingOpenedInNewWindow();
                super.openInNewWindow(docs);
            }
        };
    }

    private ViewersPanel getCurrentViewersPanel() {
        return viewersPanels.get(currentViewersPanelIndex);
    }
    
    public String getNameForDocuments() {
        return viewersPanels.get(0).getNameForDocuments();
    }

    public List<AnnotatedDocument> getDocuments() {
        return viewersPanels.get(0).getDocuments();
    }

    public boolean isViewingDocument(AnnotatedPluginDocument document) {
        for (ViewersPanel panel : viewersPanels) {
            if(panel.isViewingDocument(document)) {
                return true;
            }
        }
        return false;
    }

    public boolean clear(NoLongerViewedReason reason) {
        // Clears by setting an empty cache with no callback, and returns whatever setDocuments
        // returns.
        return setDocuments(new DocumentCache(), null);
    }
    // Guards the handoff between setDocuments and SetDocumentsCompletion. Whichever of the two
    // runs second sees the other's write and disposes the panels that unsplitAll removed, so they
    // are disposed once.
    final Object disposeLock = new Object();

    // Incremented by each setDocuments call. loadSplitState restores a layout only while its id is
    // still current, so a slow load for older documents is dropped.
    private int currentSetDocumentsId = -1;

    /**
     * Completion handler for setDocuments method.
     */
    class SetDocumentsCompletion implements Runnable {
        /**
         * Set when the last panel has finished taking its documents; read under disposeLock by
         * setDocuments.
         */
        final AtomicBoolean completed;
        /**
         * Holds the panels returned by unsplitAll. It stays null until setDocuments has collapsed
         * the splits.
         */
        final AtomicReference oldPanels;
        final Runnable onComplete;

        SetDocumentsCompletion(AtomicBoolean completed, AtomicReference oldPanels, Runnable onComplete) {
            this.completed = completed;
            this.oldPanels = oldPanels;
            this.onComplete = onComplete;
        }

        /**
         * onComplete runs on the calling thread after disposal has been scheduled, not after it
         * has happened.
         */
        public void run() {
            boolean shouldRunOnEdtNow;
            synchronized(disposeLock) {
                completed.set(true);
                shouldRunOnEdtNow = oldPanels.get() != null;
            }

            if(shouldRunOnEdtNow) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        for (ViewersPanel viewersPanel : (List<ViewersPanel>)oldPanels.get()) {
                            viewersPanel.dispose();
                        }
                    }
                });
            }

            if(onComplete != null) {
                onComplete.run();
            }
        }
    }

    public boolean setDocuments(List<AnnotatedDocument> documents, Runnable onComplete) {
        final int id = ++currentSetDocumentsId;
        // Saves the current layout under the outgoing documents' key before they are replaced.
        saveSplitState();

        final AtomicReference oldPanels = new AtomicReference(null);
        final AtomicBoolean completed = new AtomicBoolean(false);
        Runnable finishedHandler = new SetDocumentsCompletion(completed, oldPanels, onComplete);

        //These have to be done in 2 steps.  Otherwise, the base ViewersPanel
        //will actually get the new documents and will disassociate with the
        //old ones.  Then in a removeDocumentRestriction, the splits will actually
        //contain documents with unsaved changes.  Panels with unsaved changes
        //are set first, the rest afterwards, and the completion runnable is
        //passed to the last panel whose documents get set.
        List<ViewersPanel> originalPanels = new ArrayList<ViewersPanel>();
        DocumentCache documentCache = new DocumentCache();

        for (int i = 0; i < viewersPanels.size(); i++) {
            ViewersPanel viewersPanel = viewersPanels.get(i);
            if(viewersPanel.hasUnsavedChanges()) {
                // Panels with unsaved changes are set in this loop; the rest are deferred. The
                // base panel (i == 0) gets the new documents and every other panel gets an empty
                // cache. The handler goes here only if the last panel has unsaved changes and no
                // panel was deferred.
                boolean result = viewersPanel.setDocuments(i == 0 ? documents : documentCache, i == viewersPanels.size() - 1 && originalPanels.isEmpty() ? finishedHandler : null);

                if(!result) {
                    // A refusal aborts before unsplitting; panels already set in this loop are not
                    // rolled back.
                    return false;
                }
            }
            else {
                originalPanels.add(viewersPanel);
            }
        }

        // Here i == 0 means the first deferred panel. If panel 0 had unsaved changes, another
        // panel also receives the new documents. Example: three panels, only panel 2 unsaved;
        // panel 2 is set first with no handler, then panels 0 and 1, and panel 1 gets the handler.
        for (int i = 0; i < originalPanels.size(); i++) {
            ViewersPanel viewersPanel = originalPanels.get(i);
            boolean result = viewersPanel.setDocuments(i == 0 ? documents : documentCache, i == originalPanels.size() - 1 ? finishedHandler : null);

            if(!result) {
                assert false : "A ViewersPanel returned false from setDocuments when it didn't have unsaved changes!!";
                return false;
            }
        }

        // Panels removed here are disposed either below or by the completion handler, depending on
        // which finishes last.
        List<ViewersPanel> newPanels = unsplitAll();

        boolean shouldDoDispose;
        synchronized(disposeLock) {
            oldPanels.set(newPanels);

            shouldDoDispose = completed.get();
        }
        if(shouldDoDispose) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    for (ViewersPanel panel : (List<ViewersPanel>)oldPanels.get()) {
                        panel.dispose();
                    }
                }
            });
        }

        // Loading runs off the calling thread; the captured id lets a newer setDocuments cancel
        // the restore.
        new Thread("load split state") {
            public void run() {
                loadSplitState(id);
            }
        }.start();

        updateDownloadCancelPanel();

        return true;
    }

    private void updateDownloadCancelPanel() {
        // The panel is enabled when some factory with MEDIUM or higher precedence is not a
        // SummaryDocumentViewerFactory, or when there is no summary factory. For example, if only
        // a summary factory is found, the panel is disabled.
        if(downloadCancelPanel != null && getDocuments() != null) {
            DocumentViewerFactory[] factories = FactoryLookup.getViewerFactories(new DocumentCache(getDocuments()), -1);
            boolean summaryViewer = false;
            boolean medPriorityViewer = false;
            for (DocumentViewerFactory factory : factories) {
                if(factory instanceof SummaryDocumentViewerFactory) {
                    summaryViewer = true;
                }
                else if(factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM
                        || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM_HIGH
                        || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGH
                        || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGHEST){
                    medPriorityViewer = true;
                }
            }

            downloadCancelPanel.setEnabled(medPriorityViewer || !summaryViewer);
        }
    }

    public void sameDocumentsBeingOpenedInNewWindow() {
        // Stores the layout first so the new window can restore it, then lets each panel update
        // its wrappers for its split location.
        saveSplitState();

        for (ViewersPanel panel : viewersPanels) {
            panel.updateWrappersForSplitLocation();
        }
    }

    public void dispose() {
        // Disposes every listed panel.
        for (ViewersPanel panel : viewersPanels) {
            panel.dispose();
        }
    }

    private void saveSplitState() {
        // toArray into AnnotatedPluginDocument[] needs every document to be an
        // AnnotatedPluginDocument. The key depends on the viewer location.
        Element xml = splits.toXml();
        List<AnnotatedDocument> annotatedDocuments = getDocuments();
        AnnotatedPluginDocument[] pluginDocuments = annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]);
        new SplitStateStorage(getAdditionalXmlKey(false), pluginDocuments).save(xml, "");
    }

    private void loadSplitState(final int id) {
        final AtomicReference<AnnotatedPluginDocument[]> docs = new AtomicReference<AnnotatedPluginDocument[]>();
        // The documents are read on the event dispatch thread; loading then runs on this
        // background thread.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                List<AnnotatedDocument> documents = getDocuments();
                AnnotatedPluginDocument[] pluginDocs = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
                docs.set(pluginDocs);
            }
        });
        
        SplitStateStorage stateStorage = new SplitStateStorage(getAdditionalXmlKey(false), docs.get());
        Element splitsXml = stateStorage.load("");
        
        // Nothing is stored under this location's key.
        if(splitsXml == null) {
            stateStorage = new SplitStateStorage(getAdditionalXmlKey(true), docs.get());             //fall back to the split state saved for the main frame
            splitsXml = stateStorage.load("");
            if(splitsXml == null) {
                return;
            }
        }

        final Element finalElement = splitsXml;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // A newer setDocuments call has happened since this load began, so the layout
                // belongs to older documents.
                if(id != currentSetDocumentsId) {
                    return;
                }
                // The splits are rebuilt starting from the base panel.
                ConfirmationDialogs.SplitTree.restoreSplits(finalElement, SplittableViewersPanel.this, viewersPanels.get(0));
            }
        });
    }

    private String getAdditionalXmlKey(boolean forceMainFrame) {
        // Gives "splitViewsDocFrame" inside a document frame unless forceMainFrame is set, and
        // "splitViews" otherwise.
        return "splitViews" + ((location == ConfirmationDialogs.ViewerLocation.DOCUMENT_FRAME && !forceMainFrame) ? "DocFrame" : "");
    }

    @Override
    void clearStuffForTesting() {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.clearStuffForTesting();
        }
    }
}
