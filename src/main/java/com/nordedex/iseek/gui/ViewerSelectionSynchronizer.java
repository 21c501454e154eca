/*
 * Keeps a static registry that groups document viewers by the exact list of documents they show,
 * and relays sequence selections and other viewer messages between the members of each group.
 * registerViewer adds a viewer to its group and gives it an outgoing handler. Selections sent
 * through that handler, or through setSelection, are stored on the group and passed on to the
 * operation registry or the enclosing document frame. They also go to the other viewers in the
 * same window. A selection made before any group exists is held until applyPendingSelection finds
 * the group. Operation start and finish events, once registerOperationListener is called, keep
 * per-document counts that switch editing off while an operation runs.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.operations.OperationManager;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JRootPane;

import org.jdom.Element;

/**
 * Synchronizes selections between documentviewers opened on the same document(s).
 *
 * Note: the incoming message handlers are held in a WeakHashMap keyed by DocumentViewerWrapper,
 *          so that this class does not keep hold of a reference to wrappers the GC could otherwise collect.
 */
public class ViewerSelectionSynchronizer {

    /**
     * Keys are private copies of the document lists and are matched by list equality, which
     * depends on order: the same documents in a different order form a separate group.
     */
    private static final Map<List<AnnotatedPluginDocument>, DocumentViewerGroup> viewerGroups = new HashMap<List<AnnotatedPluginDocument>, DocumentViewerGroup>();
    /**
     * Each panel maps to one document list; keys are weak, so an entry does not keep the panel
     * alive.
     */
    private static final Map<ViewersPanel, List<AnnotatedPluginDocument>> panelDocuments = new WeakHashMap<ViewersPanel, List<AnnotatedPluginDocument>>();
    /**
     * Set by setSelection when no group exists yet for its documents, and read by
     * applyPendingSelection together with the next three fields.
     */
    private static List<AnnotatedPluginDocument> pendingDocuments = null;
    private static SequenceSelection pendingSelection = null;
    private static ViewersPanel pendingPanel = null;
    /**
     * False while the pending selection has never been applied; applyPendingSelection sets it true
     * after applying. The pending fields are cleared only once it is true and the group has gone.
     */
    private static boolean selectionPending = false;

    public static synchronized void registerViewer(
            List<AnnotatedPluginDocument> docs,
            final DocumentViewerWrapper viewer,
            final ViewersPanel panel) {
        // Viewers from a NoDocumentViewerFactory and viewers with no documents are left out of
        // every group.
        if (viewer.getViewerFactory() instanceof NoDocumentViewerFactory || docs.isEmpty()) {
            return;  // Ignore error "viewers" & viewers without any documents
        }
        // The copy keeps later changes to the caller's list from altering the hash of a key
        // already in viewerGroups.
        docs = new ArrayList<AnnotatedPluginDocument>(docs); // To safely use list as a map key
        DocumentViewerGroup group = viewerGroups.get(docs);
        if (group == null) {
            group = new DocumentViewerGroup(docs);
            viewerGroups.put(docs,group);
        }
        // A panel stays bound to its first document list; registering it again with different
        // documents throws until removeViewersPanel has been called.
        if (!panelDocuments.containsKey(panel)) {
            panelDocuments.put(panel, docs);
        } else if (!panelDocuments.get(panel).equals(docs)) {
            throw new IllegalStateException("ViewersPanel should have been removed from MessageHandlerManager before changing its documents");
        }
        group.addViewer(viewer, panel);
    }

    public static synchronized void removeViewersPanel(ViewersPanel panel) {
        // Unknown panels are ignored. For a known panel the group lookup is non-null, because
        // registerViewer stores the group before recording the panel.
        List<AnnotatedPluginDocument> docs = panelDocuments.get(panel);
        if (docs == null) { return; }
        DocumentViewerGroup group = viewerGroups.get(docs);
        group.removeViewer(panel);
        // The group is discarded with its last panel, so a later registration for the same
        // documents starts with no stored selection and default editing state.
        if (group.hasNoPanels()) {
            viewerGroups.remove(docs);
        }
        panelDocuments.remove(panel);
    }

    public static synchronized void setSelection(List<AnnotatedPluginDocument> docs, SequenceSelection selection, ViewersPanel panel) {
        // An empty sender name and a null sender mean no handler is skipped: every viewer in the
        // panel's window that accepts the selection receives it.
        DocumentViewerGroup group = viewerGroups.get(docs);
        if(group != null) {
            group.propagateSelection(selection, "", null, panel);
        } else {
            pendingDocuments = docs;
            pendingSelection = selection;
            pendingPanel = panel;
            selectionPending = false;
        }
    }
    
    public static synchronized void applyPendingSelection() {
        // After a successful apply the pending fields are kept, so each later call applies the
        // same selection again while the group still exists.
        if (pendingDocuments != null && pendingSelection != null) {
            DocumentViewerGroup group = viewerGroups.get(pendingDocuments);
            if (group != null) {
                setSelection(pendingDocuments, pendingSelection, pendingPanel);
                selectionPending = true;
                // ISeekServices.selectViewer runs on a new thread, so this synchronized method
                // does not wait for it.
                new Thread() {
                    @Override
                    public void run() {
                        ISeekServices.selectViewer("Sequence View");
                    }
                }.start();
            } else if (selectionPending && viewerGroups.get(pendingDocuments) == null) {
                pendingDocuments = null;
                pendingSelection = null;
                pendingPanel = null;
                selectionPending = false;
            }
        }
    }

    /**
     * How should the viewers for these documents handle edit events.
     * @param docs The documents to set the editing state of
     * @param enabled The editing state
     * @param message The message to show in tooltips for DocumentViewerToolbars.
     */
    public static synchronized void setEditingState(List<AnnotatedPluginDocument> docs, boolean enabled, String message) {
        // Does nothing when no viewers are registered for exactly these documents.
        DocumentViewerGroup group = viewerGroups.get(docs);
        if(group != null) {
            group.setEditable(enabled, message);
        }
    }

    public static synchronized void refreshEditingState(List<AnnotatedPluginDocument> docs) {
        DocumentViewerGroup group = viewerGroups.get(docs);
        if(group != null) {
            group.refreshAllEditing();
        }
    }

    /**
     * Per-document-list state shared by every viewer showing those documents: registered viewers
     * per panel, their incoming handlers, the last selection and the editing state.
     */
    private static class DocumentViewerGroup {
        /**
         * Guarded by its own monitor, not by the class lock, because outgoing handlers read it
         * when viewers send messages.
         */
        private final WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler> viewerHandlers = new WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler>();
        /**
         * Set by the first propagated selection and never cleared here. After that, a viewer that
         * is not the selected one in its panel may change the selection only while it is saving.
         */
        private final AtomicBoolean selectionLocked = new AtomicBoolean(false);
        private SequenceSelection selection = null;
        private String selectionSenderName = null;
        /**
         * Re-entrancy guard: set while a selection is pushed into one handler, so any
         * propagateSelection that handler triggers returns false at once.
         */
        private final AtomicBoolean applyingSelection = new AtomicBoolean(false);
        private final List<AnnotatedPluginDocument> documents;
        /**
         * Holds strong references to panels; entries are removed only through removeViewer.
         */
        private final Map<ViewersPanel,List<DocumentViewerWrapper>> panelViewers = new HashMap<ViewersPanel,List<DocumentViewerWrapper>>();
        private boolean editingEnabled = true;
        private String editingMessage = null;

        DocumentViewerGroup(List<AnnotatedPluginDocument> docs) {
            documents = docs;
        }

        public void addViewer(final DocumentViewerWrapper wrapper, final ViewersPanel panel) {
            List<DocumentViewerWrapper> wrappers = panelViewers.get(panel);
            if (wrappers == null) {
                wrappers = new ArrayList<DocumentViewerWrapper>();
                panelViewers.put(panel,wrappers);
            }
            wrappers.add(wrapper);
            final DocumentViewerMessageHandler incomingHandler = wrapper.getIncomingMessageHandler();
            // A wrapper without an incoming handler still gets an outgoing handler, so it can send
            // selections but never receives them.
            if(incomingHandler != null) {
                synchronized(viewerHandlers) {
                    viewerHandlers.put(wrapper, incomingHandler);
                }
                // A newly added viewer is brought up to the group's last selection.
                if(selection != null) {
                    incomingHandler.setSequenceSelection(selection, selectionSenderName);
                }
            }
            // Handler through which this viewer talks to its group; it captures this viewer's own
            // incoming handler so that messages are never echoed back to the sender.
            wrapper.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element xml, String senderName, boolean bringToFront) {
                    boolean anyTargetedViewers = false;
                    // Messages go to every other handler in the group, across all panels and
                    // windows. With bringToFront, each viewer that accepts is made the selected
                    // viewer of the sender's panel.
                    for(Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : snapshotHandlers()) {
                        DocumentViewerMessageHandler h = entry.getValue();
                        if(h == incomingHandler) {
                            continue;
                        }
                        if(h.handleMessage(xml, senderName, bringToFront)) {
                            anyTargetedViewers = true;
                            if(bringToFront) {
                                panel.setSelectedViewer(entry.getKey());
                            }
                        }
                    }
                    return anyTargetedViewers;
                }

                @Override
                public boolean setSequenceSelection(SequenceSelection selection, String senderName) {
                    Utils.assertIsDispatchThread();
                    // if current selected viewer is not our one.  i.e. not being directly edited
                    if (panel.getSelectedViewerWrapper() != null && panel.getSelectedViewerWrapper() != wrapper) {
                        // once a selection has been set, only a viewer that is currently saving may change it from here
                        boolean canChange = !selectionLocked.get() || wrapper.isCurrentlySaving();
                        // Example: panel with viewers A (selected) and B; once a selection is
                        // locked, a selection from B is dropped unless B is saving, while A's
                        // always goes through.
                        if( canChange ) {
                            return propagateSelection(selection, senderName, incomingHandler, panel);
                        } else {
                            return false;
                        }
                    }
                    return propagateSelection(selection, senderName, incomingHandler, panel);
                }
            });
            // Only the stored flag and message are applied here; refreshEditing also checks for
            // running operations.
            panel.setEditingEnabled(editingEnabled, editingMessage);
        }

        private Set<Map.Entry<DocumentViewerWrapper,DocumentViewerMessageHandler>> snapshotHandlers() {
            synchronized(viewerHandlers) {
                // Copying under the lock lets callers iterate while handlers are added or removed,
                // avoiding ConcurrentModificationException, and lets them call handlers without
                // holding the lock.
                return new HashSet<Map.Entry<DocumentViewerWrapper,DocumentViewerMessageHandler>>(viewerHandlers.entrySet());
            }
        }

        /**
         * Drops the incoming handlers of every wrapper registered with the panel, then the panel
         * itself.
         */
        public void removeViewer(ViewersPanel panel) {
            List<DocumentViewerWrapper> wrappers = panelViewers.get(panel);
            if (wrappers != null) {
                for (DocumentViewerWrapper wrapper : wrappers) {
                    synchronized(viewerHandlers) {
                        viewerHandlers.remove(wrapper);
                    }
                }
                panelViewers.remove(panel);
            }
        }

        public boolean hasNoPanels() {
            return panelViewers.isEmpty();
        }

        boolean propagateSelection(SequenceSelection selection, String senderName, DocumentViewerMessageHandler sender, ViewersPanel panel) {
            if (applyingSelection.get()) {
                return false;
            }
            // The selection is stored and forwarded before the panel check below, so an
            // unregistered panel still updates the group's selection but returns false.
            selectionLocked.set(true);
            this.selection = selection;
            this.selectionSenderName = senderName;

            ViewersPanelUtilities.ViewerLocation viewerLocation = panel.getViewerLocation();
            // Main-frame panels report to the operation registry; other panels report to their
            // ISeekDocumentFrame, and any other top-level container only logs a warning.
            if (viewerLocation == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
                OperationRegistry.setSelectionAsync(documents, selection);
            } else {
                Container parent = panel.getTopLevelAncestor();
                if (parent instanceof ISeekDocumentFrame) {
                    ((ISeekDocumentFrame)parent).setSequenceSelection(selection);
                } else {
                    ActivityLog.logWarning("Attempted to set selection in the wrong container: " + ( parent != null ? parent.getClass() : "nullWindow")  + " selection: " + selection );
                }
            }

            List<DocumentViewerWrapper> wrappers = panelViewers.get(panel);
            if (wrappers == null) {
                return false;   // the panel has no registered wrappers in this group
            }

            boolean any = false;
            for(Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : snapshotHandlers()) {
                DocumentViewerMessageHandler h = entry.getValue();
                if(h == sender) {
                    continue;
                }
                DocumentViewerWrapper wrapper = entry.getKey();
                // Viewers whose document revision numbers have changed, and viewers whose root
                // pane differs from the panel's, are skipped.
                if (wrapper.haveDocumentRevisionNumbersChanged() || !isSameWindow(wrapper, panel)) {
                    continue;
                }
                applyingSelection.set(true);
                boolean b = h.setSequenceSelection(selection, senderName);
                applyingSelection.set(false);
                if(b) {
                    any = true;
                }
            }
            // True if at least one viewer accepted the selection.
            return any;
        }

        private boolean isSameWindow(DocumentViewerWrapper wrapper, ViewersPanel panel) {
            Component parent = wrapper.getParentWindowComponent();
            // The wrapper's parent window component must be a JComponent, or the cast throws
            // ClassCastException.
            JComponent jc = (JComponent)parent;
            JRootPane rootPane = jc.getRootPane();
            return rootPane == panel.getRootPane();
        }

        private void refreshAllEditing() {
            for (Map.Entry<ViewersPanel, List<DocumentViewerWrapper>> entry: panelViewers.entrySet()) {
                ViewersPanel panel = entry.getKey();
                refreshEditing(panel);
            }
        }

        private void refreshEditing(ViewersPanel panel) {
            boolean enabled = editingEnabled;
            String message = editingMessage;

            // A running operation overrides an enabled state with its own message. A caller's
            // explicit disable keeps the caller's message.
            if(enabled && hasRunningOperation(documents)) {
                enabled = false;
                message = "This document cannot be edited while an operation is running on it.";
            }
            panel.setEditingEnabled(enabled, message);
        }

        /**
         * Stores the group-wide state so that addViewer and later refreshes reapply it to every
         * panel.
         */
        public void setEditable(boolean enabled, String message) {
            editingEnabled = enabled;
            editingMessage = message;
            refreshAllEditing();
        }
    }

    /**
     * Counts running operations per document. An entry is removed when its count returns to zero.
     */
    private static Map<AnnotatedPluginDocument, DocumentOperationCounter> operationCounters = new HashMap<AnnotatedPluginDocument, DocumentOperationCounter>();

    /**
     * Example: an operation starting on [d1, d2] sets both counts to 1; when it finishes, both
     * drop to 0 and are removed. A finish with no recorded start leaves the count at -1, which
     * hasRunningOperation treats as not running.
     */
    synchronized static void updateOperationCount(List<AnnotatedPluginDocument> documents, boolean running) {
        for(AnnotatedPluginDocument doc : documents) {
            DocumentOperationCounter counter = operationCounters.get(doc);
            if(counter == null) {
                counter = new DocumentOperationCounter(doc);
                operationCounters.put(doc, counter);
            }
            counter.changeCount(running);
            if(counter.activeCount == 0) {
                operationCounters.remove(doc);
            }
        }
    }

    /**
     * True as soon as any of the documents has a positive count.
     */
    private synchronized static boolean hasRunningOperation(List<AnnotatedPluginDocument> docs) {
        for(AnnotatedPluginDocument doc : docs) {
            DocumentOperationCounter counter = operationCounters.get(doc);
            if(counter != null && counter.activeCount > 0) {
                return true;
            }
        }
        return false;
    }

    public static void registerOperationListener() {
        // Feeds every operation start and finish into updateOperationCount, which keeps editing
        // states in step with running work.
        OperationManager.addOperationListener(new OperationManager.OperationListener() {
            public void operationStarted(OperationManagerCallback operation) {
                updateOperationCount(operation.getDocuments(), true);
            }

            public void operationFinished(OperationManagerCallback operation) {
                updateOperationCount(operation.getDocuments(), false);
            }
        });
    }

    private static class DocumentOperationCounter {
        private final AnnotatedPluginDocument document;
        private int activeCount;

        public DocumentOperationCounter(AnnotatedPluginDocument document) {
            this.document = document;
        }

        public void changeCount(boolean increase) {
            activeCount += increase ? 1 : -1;
            // Refresh only on the 0→1 and 1→0 transitions. Example: two overlapping operations
            // give counts 1 (refresh), 2, 1, 0 (refresh).
            if(activeCount == (increase ? 1 : 0)) {
                // Changed from no running operations to one, or from one to none
                for(final DocumentViewerGroup group : viewerGroups.values()) {
                    if(group.documents.contains(document)) {
                        ThreadUtilities.invokeLater(new Runnable() {
                            public void run() {
                                group.refreshAllEditing();
                            }
                        });
                    }
                }
            }
        }
    }
}
