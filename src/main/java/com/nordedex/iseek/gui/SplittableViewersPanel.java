/*
 * Shows one or more ViewersPanel instances in a splittable layout that share a single document
 * set. It also saves and restores how they are split. The constructor builds a root panel at index
 * 0. That panel is the master: document queries, deletion checks and naming all read from it.
 * Splitting adds panels through SplitLayout. setDocuments runs on the event thread and pushes the
 * new documents into the panels. It collapses back to the master panel and disposes the removed
 * panels once loading ends. It then reloads a saved layout on a background thread, and applies it
 * only if no later setDocuments call has happened. Saving, save-in-progress checks and viewer
 * lookups combine the answers of every panel.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.documents.DocumentTypeInfo;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.doctable.DownloadCancelPanel;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.plugin.ViewerFactories;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.DocumentPreferenceFlusher;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SplittableViewersPanel extends AbstractViewersPanel {
    /**
     * Handed to every ViewersPanel this class creates. It also supplies the main frame helper to
     * the superclass.
     */
    private final MenuManager menuHelper;
    /**
     * Passed to each ViewersPanel and included in the loader thread name. getAdditionalXmlKey uses
     * it to choose a separate preference key for document frames.
     */
    private final ViewersPanelUtilities.ViewerLocation location;
    /**
     * Index 0 is the master panel: it is created in the constructor and is the one unsplitAll
     * keeps. Later panels are appended by split and removed by unSplit or unsplitAll.
     */
    private final List<ViewersPanel> viewersPanels = new ArrayList<ViewersPanel>();
    /**
     * Index into viewersPanels of the panel that last held keyboard focus. refreshFocusOwner
     * updates it. unSplit and unsplitAll reset it to 0 so it cannot point past the shrunken list.
     */
    private int currentViewersPanelIndex = 0;
    /**
     * North area that holds the download/cancel panel. unsplitAll removes all children, so it adds
     * this panel back each time.
     */
    private final JPanel topPanel = new GPanel(new BorderLayout(0, 1));
    private DownloadCancelPanel downloadCancelPanel;
    /**
     * Not final, because unsplitAll replaces it with a fresh layout rooted at the kept panel.
     */
    private ViewersPanelUtilities.SplitLayout splits;

    /**
     * Starts with an empty master panel at the root location. Its split actions are attached
     * through addViewersPanel, so even a single panel offers the split menu.
     */
    public SplittableViewersPanel(MenuManager menuHelper, ViewersPanelUtilities.ViewerLocation location) {
        super(menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.location = location;
        ViewersPanel masterViewersPanel = createViewersPanel(new ArrayList<AnnotatedPluginDocument>(),
                ViewersPanelUtilities.ROOT_LOCATION);
        setLayout(new BorderLayout());
        splits = new ViewersPanelUtilities.SplitLayout(masterViewersPanel, SplittableViewersPanel.this);
        addViewersPanel(masterViewersPanel);
        add(masterViewersPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
    }

    /**
     * True as soon as any panel reports a save in progress. clear uses this to refuse while
     * saving.
     */
    @Override
    public boolean isAnyViewerCurrentlySaving() {
        for (ViewersPanel panel : viewersPanels) {
            if (panel.isAnyViewerCurrentlySaving()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each panel gets its own actions that capture that panel. A split or close chosen from a
     * panel's menu therefore acts on that panel, not on the focused one. Both split actions use a
     * half-and-half divider and are marked Pro-only.
     */
    private void doSetSplitActions(final ViewersPanel viewersPanel) {
        List<GeneiousAction> splitActions = new ArrayList<GeneiousAction>();
        splitActions.add(new GeneiousAction("Split Left/Right", null, IconUtilities.getIcons("splitHorizontal16.png", "splitHorizontal24.png", "splitHorizontal32.png", "splitHorizontal48.png", "splitHorizontal64.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                split(viewersPanel, false, 0.5);
            }
        }.setProOnly(true));
        splitActions.add(new GeneiousAction(new GeneiousActionOptions("Split Top/Bottom", null, IconUtilities.getIcons("splitVertical16.png", "splitVertical24.png", "splitVertical32.png", "splitVertical48.png", "splitVertical64.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                split(viewersPanel, true, 0.5);
            }
        }.setProOnly(true));
        viewersPanel.setSplitAction(new GeneiousAction.SubMenu(new GeneiousActionOptions("", "Split View", IconUtilities.getIcons(
                "splitHorizontal16.png", "splitHorizontal24.png", "splitHorizontal32.png", "splitHorizontal48.png", "splitHorizontal64.png")), splitActions));
        viewersPanel.setCloseSplitAction(new GeneiousAction("", "Close split view", IconUtilities.getIcons("close16_win.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                unSplit(viewersPanel);
            }
        });
    }

    /**
     * Splits whichever panel last had focus, with the divider in the middle.
     */
    public void split(boolean topBottom) {
        split(getCurrentViewersPanel(), topBottom, 0.5);
    }

    /**
     * The new panel is loaded from the saved documents, so the user is first asked to save. If
     * they decline, nothing changes and null is returned. Otherwise the existing panel shrinks to
     * the top or left half of its old location and the new panel takes the other half.
     */
    ViewersPanel split(final ViewersPanel viewersPanel, boolean topBottom, double dividerLocation) {
        if (!ViewersPanelUtilities.saveChangesBeforeContinuing(getSaveAction(),
                "Your changes will only be present in other split views if you choose to save.",
                "Changes could not be saved. Do you want to open a split view that doesn't include the unsaved changes?", null)) {
            return null;
        }

        // The new location must be computed before setSplitLocation runs, because both halves are
        // derived from the old location.
        ViewersPanelUtilities.SplitLocation newLocation = topBottom ? viewersPanel.getSplitLocation().bottom() : viewersPanel.getSplitLocation().right();
        viewersPanel.setSplitLocation(topBottom ? viewersPanel.getSplitLocation().top() : viewersPanel.getSplitLocation().left());

        ViewersPanel newViewersPanel = createViewersPanel(getDocumentsWithoutFollowingAliases(), newLocation);

        splits.addSplit(viewersPanel, newViewersPanel, topBottom, dividerLocation);

        addViewersPanel(newViewersPanel);
        return newViewersPanel;
    }

    /**
     * Clearing the panel's documents first lets the panel refuse; on false the split stays as it
     * is. The panel is not disposed here. The disposer runs when its loading finishes and moves
     * disposal onto the event thread through invokeNowOrLater.
     */
    private void unSplit(final ViewersPanel viewersPanel) {
        final List<AnnotatedPluginDocument> currentDocuments = new ArrayList<AnnotatedPluginDocument>(getDocuments());

        boolean hadUnsavedChanges = viewersPanel.hasUnsavedChanges();
        final Runnable disposer = new Runnable() {
            @Override
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        viewersPanel.dispose();
                    }
                });
            }
        };
        if (!viewersPanel.setDocuments(new ArrayList<AnnotatedPluginDocument>(), disposer)) {
            return;
        }
        // The documents copied before clearing are passed to setEditingState only when this panel
        // held unsaved changes.
        if (hadUnsavedChanges) {
            ViewerSelectionSynchronizer.setEditingState(currentDocuments, true, null);
        }

        // Reset before removal so the index cannot be left past the end of the list or pointing at
        // a different panel.
        currentViewersPanelIndex = 0;
        viewersPanels.remove(viewersPanel);
        splits.removeSplit(viewersPanel);
    }

    /**
     * Collapses to panel 0 at the root location and rebuilds the layout and the component tree
     * around it. The other panels are returned undisposed so the caller can decide when to dispose
     * them. With a single panel it returns an empty list and changes nothing.
     */
    private List<ViewersPanel> unsplitAll() {
        if(viewersPanels.size() == 1) {
            return Collections.emptyList();
        }

        currentViewersPanelIndex = 0;
        ViewersPanel keptViewersPanel = viewersPanels.get(0);

        List<ViewersPanel> removed = new ArrayList<ViewersPanel>();
        for(int i = 1; i < viewersPanels.size(); i++) {
            removed.add(viewersPanels.get(i));
        }

        viewersPanels.clear();
        viewersPanels.add(keptViewersPanel);
        keptViewersPanel.setSplitLocation(ViewersPanelUtilities.ROOT_LOCATION);

        splits = new ViewersPanelUtilities.SplitLayout(keptViewersPanel, this);

        removeAll();
        add(keptViewersPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
        revalidate();

        return removed;
    }


    /**
     * Every panel added to the list goes through here, so every panel has split and close actions.
     */
    private void addViewersPanel(ViewersPanel viewersPanel) {
        doSetSplitActions(viewersPanel);
        viewersPanels.add(viewersPanel);
    }

    /**
     * Builds a fresh list on each call, so saveAction always reflects the current set of panels.
     */
    private List<GeneiousAction> getSaveActions() {
        List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();
        for (ViewersPanel viewersPanel : viewersPanels) {
            saveActions.add(viewersPanel.getSaveAction());
        }
        return saveActions;
    }

    /**
     * The callback goes only to the last panel, so it runs once rather than once per panel. The
     * list is never empty because the constructor adds the master panel.
     */
    @Override
    public void removeDocumentRestriction(Runnable invokeAfterwards) {
        int count = viewersPanels.size();
        for (int i = 0; i < count; i++) {
            viewersPanels.get(i).removeDocumentRestriction(i == count - 1 ? invokeAfterwards : null);
        }
    }

    /**
     * Composite save. It is enabled when any panel's save is enabled, and it triggers only the
     * panels whose save is enabled at that moment.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            for (GeneiousAction saveAction : getSaveActions()) {
                if (saveAction.isEnabled()) {
                    saveAction.actionPerformed(e);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (GeneiousAction saveAction : getSaveActions()) {
                if (saveAction.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public GeneiousAction getSaveAction() {
        return saveAction;
    }


    /**
     * Forwarded to every panel so they all select the same wrapper. The name-based overload below
     * affects only the focused panel.
     */
    @Override
    public void setSelectedViewer(DocumentViewerWrapper componentToSelect) {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.setSelectedViewer(componentToSelect);

        }
    }


    @Override
    public JComponent setSelectedViewer(String name) {
        return getCurrentViewersPanel().setSelectedViewer(name);
    }

    public void setDownloadAndCancelPanel(DownloadCancelPanel downloadCancelPanel) {
        this.downloadCancelPanel = downloadCancelPanel;
        topPanel.add(downloadCancelPanel, BorderLayout.SOUTH);
    }

    /**
     * Only the master panel is asked.
     */
    @Override
    public boolean isAnyDocumentDeleted() {
        return viewersPanels.get(0).isAnyDocumentDeleted();
    }

    @Override
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        return getCurrentViewersPanel().getSelectedViewerWrapper();
    }

    public List<ViewersPanel> getViewersPanels() {
        return viewersPanels;
    }

    /**
     * Finds the ViewersPanel that contains the keyboard focus owner. If that panel is not one of
     * ours, or there is none, the current index is left unchanged.
     */
    @Override
    public void refreshFocusOwner() {
        AbstractViewersPanel focusOwner = getDocumentPanelParent(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), ViewersPanel.class);

        for (int i = 0; i < viewersPanels.size(); i++) {
            ViewersPanel viewersPanel = viewersPanels.get(i);
            if (viewersPanel == focusOwner) {
                currentViewersPanelIndex = i;
                return;
            }
        }
    }

    /**
     * Orders wrappers as follows: the focused panel's selected wrapper, then each other panel's
     * selected wrapper, then the rest of the focused panel's wrappers, then the rest of the
     * others. The first entry of each panel's own list is skipped, since the selected one was
     * already added. Example: focused panel 1 has [B1,B2] and panel 0 has [A1,A2,A3]; the result
     * is [B1,A1,B2,A2,A3].
     */
    @Override
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        List<DocumentViewerWrapper> viewerWrappers = new ArrayList<DocumentViewerWrapper>();
        DocumentViewerWrapper viewerWrapper = getCurrentViewersPanel().getSelectedViewerWrapper();
        if (viewerWrapper != null) {
            viewerWrappers.add(viewerWrapper);
        }
        for (int i = 0, viewersPanelsSize = viewersPanels.size(); i < viewersPanelsSize; i++) {
            if (i == currentViewersPanelIndex) {
                continue;
            }
            DocumentViewerWrapper selectedViewerWrapper = viewersPanels.get(i).getSelectedViewerWrapper();
            if (selectedViewerWrapper != null) {
                viewerWrappers.add(selectedViewerWrapper);
            }
        }
        List<DocumentViewerWrapper> wrappers = getCurrentViewersPanel().getViewerWrappersWithSelectedFirst();
        for (int i = 1, wrappersSize = wrappers.size(); i < wrappersSize; i++) {
            viewerWrappers.add(wrappers.get(i));
        }
        for (int i = 0, viewersPanelsSize = viewersPanels.size(); i < viewersPanelsSize; i++) {
            if (i == currentViewersPanelIndex) {
                continue;
            }
            List<DocumentViewerWrapper> viewersPanelViewerWrappers = viewersPanels.get(i).getViewerWrappersWithSelectedFirst();
            for (int j = 1, viewersPanelViewerWrappersSize = viewersPanelViewerWrappers.size(); j < viewersPanelViewerWrappersSize; j++) {
                viewerWrappers.add(viewersPanelViewerWrappers.get(j));
            }
        }

        return viewerWrappers;
    }

    /**
     * Panels are subclassed so that opening their documents in a new window first saves this split
     * state. That lets the new window restore the same layout.
     */
    private ViewersPanel createViewersPanel(List<AnnotatedPluginDocument> documents, ViewersPanelUtilities.SplitLocation splitLocation) {
        return new ViewersPanel(documents, menuHelper, location, splitLocation) {
            @Override
            public ISeekDocumentFrame openInNewWindow(List<AnnotatedPluginDocument> documents) {
                sameDocumentsBeingOpenedInNewWindow();
                return super.openInNewWindow(documents);
            }
        };
    }

    private ViewersPanel getCurrentViewersPanel() {
        return viewersPanels.get(currentViewersPanelIndex);
    }

    @Override
    public String getNameForDocuments() {
        return viewersPanels.get(0).getNameForDocuments();
    }

    @Override
    public List<AnnotatedPluginDocument> getDocuments() {
        return viewersPanels.get(0).getDocuments();
    }

    @Override
    public List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases() {
        return viewersPanels.get(0).getDocumentsWithoutFollowingAliases();
    }


    @Override
    public boolean isViewingDocument(AnnotatedPluginDocument document) {
        for (ViewersPanel viewersPanel : viewersPanels) {
            if (viewersPanel.isViewingDocument(document)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refuses while any panel is saving. With no documents it returns true without doing anything.
     * After a successful clear, documents that had unsaved changes are passed to setEditingState.
     */
    @Override
    public boolean clear(NoLongerViewedReason reason) {
        if (isAnyViewerCurrentlySaving()) {
            return false;
        }
        boolean hadUnsavedChanges = hasUnsavedChanges();
        List<AnnotatedPluginDocument> currentDocuments = new ArrayList<AnnotatedPluginDocument>(getDocuments());
        if (currentDocuments.isEmpty()) {
            return true;
        }

        boolean isCleared = setDocuments(new ArrayList<AnnotatedPluginDocument>(), null);
        if(isCleared && hadUnsavedChanges) {
            ViewerSelectionSynchronizer.setEditingState(currentDocuments, true, null);
        }

        return isCleared;
    }

    /**
     * Guards the handoff in setDocuments between onComplete and the unsplit step. Exactly one of
     * them sees the other's flag and disposes the removed panels.
     */
    final Object disposeLock = new Object();

    /**
     * ok, so there are a lot of synchronized blocks etc in this to ensure that panels are disposed
     */
    private int currentSetDocumentsId = -1;
    /**
     * Must run on the event thread. The id bump makes any pending layout load stale. The current
     * layout is saved under the old documents before anything changes. Panels with unsaved changes
     * are updated first because they may refuse, in which case false is returned. Panel 0 and the
     * first panel without unsaved changes receive the new documents; the others receive an empty
     * list. Exactly one setDocuments call, the last one made, gets onComplete.
     */
    @Override
    public boolean setDocuments(final List<AnnotatedPluginDocument> documents, final Runnable invokeWhenAllLoadingIsFinished) {
        Utils.assertIsDispatchThread();
        final int setDocumentsId = ++currentSetDocumentsId;
        
        saveSplitState();
        final AtomicReference<List<ViewersPanel>> unsplitPanels = new AtomicReference<List<ViewersPanel>>(null);
        final AtomicBoolean disposeRequested = new AtomicBoolean(false);
        final Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                // Whichever of onComplete and the unsplit step comes second disposes the removed
                // panels. If onComplete runs first, it sees no list yet and leaves disposal to
                // setDocuments.
                boolean disposeOnCurrentThread;
                synchronized (disposeLock) {
                    disposeRequested.set(true);
                    disposeOnCurrentThread = unsplitPanels.get() != null;
                }

                if (disposeOnCurrentThread) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {

                            final List<ViewersPanel> toDispose = unsplitPanels.get();
                            for (ViewersPanel viewersPanel : toDispose) {
                                viewersPanel.dispose();
                            }
                        }
                    });
                }

                if(invokeWhenAllLoadingIsFinished != null) {
                    invokeWhenAllLoadingIsFinished.run();
                }
            }
        };

        List<ViewersPanel> viewersPanelsThatCanBeZapped = new ArrayList<ViewersPanel>();
        List<AnnotatedPluginDocument> emptyListOfDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0, viewersPanelsSize = viewersPanels.size(); i < viewersPanelsSize; i++) {
            ViewersPanel viewersPanel = viewersPanels.get(i);
            if (viewersPanel.hasUnsavedChanges()) {
                // onComplete goes here only when this is the last panel and every panel has
                // unsaved changes; otherwise the second loop's last call carries it.
                if(!viewersPanel.setDocuments(i == 0 ? documents : emptyListOfDocuments, i == viewersPanels.size() - 1 && viewersPanelsThatCanBeZapped.isEmpty() ? onComplete : null)) {
                    return false;
                }
            } else {
                viewersPanelsThatCanBeZapped.add(viewersPanel);
            }
        }

        for (int i = 0, viewersPanelsThatCanBeZappedSize = viewersPanelsThatCanBeZapped.size(); i < viewersPanelsThatCanBeZappedSize; i++) {
            ViewersPanel viewersPanel = viewersPanelsThatCanBeZapped.get(i);
            if(!viewersPanel.setDocuments(i == 0 ? documents : emptyListOfDocuments, i == viewersPanelsThatCanBeZapped.size() - 1 ? onComplete : null)) {
                assert false : "A ViewersPanel returned false from setDocuments when it didn't have unsaved changes!!";
                return false;
            }
        }
        // The removed panels are not disposed yet, because their loading may still be running.
        // Disposal waits for onComplete.
        List<ViewersPanel> toDispose = unsplitAll();

        boolean alreadyComplete;
        synchronized (disposeLock) {
            unsplitPanels.set(toDispose);
            alreadyComplete = disposeRequested.get();
        }
        if(alreadyComplete) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    for (ViewersPanel viewersPanel : unsplitPanels.get()) {
                        viewersPanel.dispose();
                    }
                }
            });
        }
        // A layout is loaded only when there are documents. The thread name carries the identity
        // hash, location, document count and, for one document, its name trimmed to 30 characters.
        if(!documents.isEmpty()) {
            // load the saved split layout off the event thread
            String name = "load split state, hash=" + Integer.toHexString(System.identityHashCode(this)) +
                    ", location=" + location + " #docs=" + documents.size() +
                    (documents.size() == 1 ? " name=" + StringUtilities.trimToLength(documents.get(0).getName(), 30, true) : "");

            new Thread(name) {
                @Override
                public void run() {
                    loadSplitState(setDocumentsId);
                }
            }.start();
        }

        // Runs after the panels have the new documents, because it reads them through
        // getDocuments.
        updateDownloadCancelPanel();

        return true;
    }

    /**
     * Example: if only a summary viewer factory and factories below MEDIUM precedence match the
     * documents, the panel is disabled. If any factory at MEDIUM or above matches, or no summary
     * viewer matches, it is enabled.
     */
    private void updateDownloadCancelPanel() {
        if(downloadCancelPanel != null && getDocuments() != null) {
            DocumentViewerFactory[] factories = ViewerFactories.findFactories(new ArrayList<AnnotatedPluginDocument>(getDocuments()), -1);
            boolean found = false;
            boolean foundMedium = false;
            for (DocumentViewerFactory factory : factories) {
                if(factory instanceof SummaryDocumentViewerFactory) {
                    found = true;
                } else if(factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.MEDIUM_HIGH || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGH || factory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.HIGHEST) {
                    foundMedium = true;
                }
            }
            // disabled when a summary viewer is available and no other viewer has medium or higher precedence
            downloadCancelPanel.setEnabled(foundMedium || !found);
        }
    }

    /**
     * Saves the layout so the new window can load it, then lets each panel update its wrappers for
     * its own split location.
     */
    public void sameDocumentsBeingOpenedInNewWindow() {
        saveSplitState();
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.updateWrappersForSplitLocation();
        }
    }

    /**
     * Disposes every panel still in the list. Panels already removed by unsplitAll are handled
     * through setDocuments.
     */
    @Override
    public void dispose() {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.dispose();
        }
    }

    /**
     * The layout XML is stored one of two ways. In per-document mode it is attached to the
     * documents through DocumentPreferenceFlusher. Otherwise it is written as compact XML to Java
     * Preferences, under a key built from the documents' type names.
     */
    private void saveSplitState() {
        Element splitState = splits.toXml();

        List<AnnotatedPluginDocument> documents = getDocuments();
        AnnotatedPluginDocument[] documentsArray = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        if(isPerDocumentSplitViews()) {
            new DocumentPreferenceFlusher(getAdditionalXmlKey(false), documentsArray).save(splitState, "");
        } else {
            String asString = new XMLOutputter(Format.getCompactFormat()).outputString(splitState);
            getSplitViewPrefs().put(getSplitViewPrefsKey(documentsArray), asString);
        }
    }

    /**
     * Runs on a background thread; the documents are read on the event thread and this thread
     * waits for them. In per-document mode, a missing document-frame entry falls back to the
     * main-frame key. No stored layout means a silent return, while an unparsable stored string is
     * rethrown as a RuntimeException.
     */
    private void loadSplitState(final int setDocumentsId) {
        final AtomicReference<AnnotatedPluginDocument[]> documentsRef = new AtomicReference<AnnotatedPluginDocument[]>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                List<AnnotatedPluginDocument> documents = getDocuments();
                documentsRef.set(documents.toArray(new AnnotatedPluginDocument[documents.size()]));
            }
        });
        Element splitXml;
        if(isPerDocumentSplitViews()) {
            splitXml = new DocumentPreferenceFlusher(getAdditionalXmlKey(false), documentsRef.get()).load("");
            if(splitXml == null) {
                splitXml = new DocumentPreferenceFlusher(getAdditionalXmlKey(true), documentsRef.get()).load("");
                if(splitXml == null) {
                    return;
                }
            }
        } else {
            String asString = getSplitViewPrefs().get(getSplitViewPrefsKey(documentsRef.get()), null);
            if (asString == null) {
                return;
            }
            try {
                splitXml = StringUtilities.parseElement(asString);
            } catch (JDOMException e) {
                throw new RuntimeException(e);
            }
        }
        final Element splitXmlToLoad = splitXml;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // the documents were changed while we were waiting to run in the EDT
                if(setDocumentsId != currentSetDocumentsId) {
                    return;
                }
                ViewersPanelUtilities.SplitLayout.loadSplits(splitXmlToLoad, SplittableViewersPanel.this, viewersPanels.get(0));
            }
        });
    }

    /**
     * User setting, false by default. It chooses between per-document storage and storage keyed by
     * document type.
     */
    private static boolean isPerDocumentSplitViews() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ViewersPanel.separateSplitViewsOnEachDocument", false);
    }

    /**
     * Key is the toString of the set of distinct human-readable type names, with "-multi" added
     * when several documents share one type. Example: one document of type T gives "[T]", two of
     * type T give "[T]-multi", and one T plus one U gives a two-name set. No documents gives "[]".
     */
    private static String getSplitViewPrefsKey(AnnotatedPluginDocument... documents) {
        Set<String> namesSet = new HashSet<String>();
        for (AnnotatedPluginDocument doc : documents) {
            namesSet.add(DocumentTypeInfo.forDocument(doc).humanReadableName);
        }
        String key =  namesSet.toString();
        if(namesSet.size() == 1 && documents.length > 1) {
            key += "-multi";
        }
        return key;
    }

    /**
     * User preference node for this class's package, with child node "splitViews".
     */
    private static Preferences getSplitViewPrefs() {
        return Preferences.userNodeForPackage(SplittableViewersPanel.class).node("splitViews");
    }

    /**
     * Example: with separate window preferences on and location DOCUMENT_FRAME, the key is
     * "splitViewsDocFrame" unless the main-frame key is forced. In every other case it is
     * "splitViews".
     */
    private String getAdditionalXmlKey(boolean forceMainFramPreference) {
        String baseKey = "splitViews";
        if(isSeparatePrefsForWindows() && location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME && !forceMainFramPreference) {
            baseKey += "DocFrame";
        }
        return baseKey;
    }

    /**
     * Forwards to every current panel.
     */
    @Override
    void clearStuffForTesting() {
        for (ViewersPanel viewersPanel : viewersPanels) {
            viewersPanel.clearStuffForTesting();
        }
    }

}
