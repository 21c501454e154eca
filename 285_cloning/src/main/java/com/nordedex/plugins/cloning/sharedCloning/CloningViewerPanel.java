package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.sharedCloning.sequenceviewer.RestrictionSiteAnnotator;
import com.nordedex.plugins.cloning.sharedCloning.sequenceviewer.SelectionRangeCalculator;
import com.nordedex.plugins.cloning.sharedCloning.sequenceviewer.SequenceDocumentResolver;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Viewer panel that shows a read-only sequence viewer for the selected cloning sequence.
 *
 * <p>This panel owns the sequence viewer, asynchronously prepares documents, synchronizes the selection
 * between the options and viewer, and renders a compact placeholder while no sequence is being previewed.
 */
public class CloningViewerPanel {

    /**
     * The currently selected sequence represented in the control form.
     */
    private volatile CloningSequenceWrapper<?> sequenceWrapper;

    /**
     * The document resolved from {@link #sequenceWrapper} and made ready for the viewer once background work completes.
     */
    private volatile PluginDocument resolvedDocument;

    /**
     * The factory selected for the sequence type backing {@link #sequenceWrapper}.
     */
    private volatile DocumentViewerFactory viewerFactory;

    /**
     * The outer container handed out to callers.
     */
    private final JPanel viewerContainer = new JPanel(new BorderLayout());

    /**
     * Hosts either the actual viewer component or a lightweight placeholder message.
     */
    private final JPanel contentPanel = new JPanel(new GridLayout(1, 1));

    /**
     * Outgoing message handler that ignores every message sent by the viewer.
     */
    private final DocumentViewerMessageHandler messageHandler;

    /**
     * The currently instantiated viewer displayed in {@link #contentPanel}.
     */
    private DocumentViewer documentViewer;

    /**
     * The sender name used by this object when calling into the viewer.
     */
    private final String viewerSenderName = "CloningViewer";

    /**
     * Whether selection synchronization and document updates are enabled.
     */
    private boolean viewerEnabled = true;

    /**
     * The scroll pane containing the placeholder message.
     */
    private final JScrollPane placeholderScrollPane;

    /**
     * The internal data required by the viewer.
     */
    private Object loadedDocumentData;

    /**
     * Single-thread executor that serializes viewer work so updates are applied in a predictable order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Creates the parent panel for the cloning preview viewer.
     *
     * @param optionsPanelSize the preferred size of the viewer area, or {@code null} to keep the default size
     */
    public CloningViewerPanel(Dimension optionsPanelSize) {
        // A null size leaves the layout to pick the preferred size of the content panel.
        if (optionsPanelSize != null) {
            contentPanel.setPreferredSize(optionsPanelSize);
        }
        contentPanel.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(), 1));

        // Every outgoing message is swallowed and reported as handled, so the read-only preview
        // never drives selection or navigation elsewhere.
        this.messageHandler = new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                return true;// Ignore messages from the viewer
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
                return true;// Ignore selection changes from the viewer
            }
        };

        final GPanel placeholderPanel = new GPanel(new BorderLayout());
        placeholderPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        placeholderPanel.setOpaque(true);
        // The constructor may run off the event thread, so adding the label is marshalled onto it
        // and the constructor blocks until it is done.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() ->
                        placeholderPanel.add(new GLabel(
                                "Select a tag to see the sequence details",
                                SwingConstants.CENTER)));
            } catch (InterruptedException | InvocationTargetException e) {
                // An interruption or a failure while building the label aborts construction
                // instead of leaving a panel with no placeholder text.
                throw new RuntimeException(e);
            }
        } else {
            placeholderPanel.add(new GLabel(
                    "Select a tag to see the sequence details",
                    SwingConstants.CENTER));
        }
        placeholderScrollPane = new JScrollPane(
                placeholderPanel,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The placeholder is shown from the start, so the content panel is never empty before a
        // sequence is chosen.
        showPlaceholder();
        viewerContainer.add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Returns the outer panel that holds the viewer.
     */
    public JPanel getViewerContainer() {
        return viewerContainer;
    }

    /**
     * Switches the viewed sequence and refreshes both the resolved document and the displayed viewer.
     *
     * @param wrapper the sequence to preview, or {@code null} to show the empty-state placeholder
     */
    public void setSequenceWrapper(CloningSequenceWrapper<?> wrapper) {
        // The same wrapper instance is a no-op; an equal but different instance still triggers a
        // full reload.
        if (this.sequenceWrapper == wrapper) {
            return;
        }
        CloningSequenceWrapper<?> oldSequenceWrapper = this.sequenceWrapper;
        this.sequenceWrapper = wrapper;
        if (wrapper == null) {
            // Clearing the factory makes the next non-null wrapper look it up again from scratch.
            viewerFactory = null;
            showPlaceholder();
        } else {
            // The cached factory is reused only when both documents exist and neither switches
            // between protein and nucleotide.
            if (hasDocumentTypeChanged(oldSequenceWrapper, wrapper)) {
                viewerFactory = null;
            }
            // The three calls below each queue a task on the single-thread executor, so the data
            // load, annotation and viewer rebuild always run in this order.
            synchronized (this) {
                // The plain document is set at once so a rebuild can show something even if
                // annotation is cancelled or disabled.
                resolvedDocument = SequenceDocumentResolver.getViewerDocument(wrapper);
                loadDocumentData();
                updateViewerDocument();
                refreshViewer();
            }
        }
    }

    /**
     * Determines whether the viewer factory has to be looked up again because the document type changed
     * between protein and non-protein documents.
     *
     * @param oldSequenceWrapper the previously previewed sequence, or {@code null}
     * @param newSequenceWrapper the newly previewed sequence
     * @return {@code true} if the viewer factory may need to be recreated
     */
    static boolean hasDocumentTypeChanged(CloningSequenceWrapper<?> oldSequenceWrapper, CloningSequenceWrapper<?> newSequenceWrapper) {
        final AnnotatedPluginDocument oldDocument = oldSequenceWrapper == null ? null : oldSequenceWrapper.getAnnotatedDocument();
        final AnnotatedPluginDocument newDocument = newSequenceWrapper.getAnnotatedDocument();
        // A missing document on either side cannot be classified, so the factory is always looked
        // up again.
        if (oldDocument == null || newDocument == null) {
            return true;
        }
        return isProteinDocument(oldDocument) != isProteinDocument(newDocument);
    }

    /**
     * Classifies documents that need the protein sequence viewer.
     */
    private static boolean isProteinDocument(AnnotatedPluginDocument document) {
        return DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(document)
                || DocumentType.AMINO_ACID_SEQUENCE_TYPE.matches(document);
    }

    /**
     * Rebuilds the currently shown viewer from the present sequence and document state.
     */
    public synchronized void refreshViewer() {
        runAsync(() -> {
            // The fields are read inside the queued task, after any earlier annotation task has
            // replaced the resolved document.
            final CloningSequenceWrapper<?> viewerSequence = sequenceWrapper;
            final PluginDocument viewerDocument = resolvedDocument;
            ThreadUtilities.invokeLater(() -> {
                // Everything after this runs on the event thread, where the Swing components and
                // the current viewer are touched.
                contentPanel.removeAll();
                if (viewerSequence == null || viewerDocument == null) {
                    // The old viewer is told it is no longer viewed before the placeholder takes
                    // its place.
                    closeViewer();
                    contentPanel.add(placeholderScrollPane);
                } else {
                    documentViewer = createDocumentViewer(viewerDocument);
                    // The viewer is made read-only before it is shown, so no edit can reach the
                    // linked document.
                    documentViewer.setEditingEnabled(false, "You cannot edit sequences while you're in the options. To make changes, close these options and open the sequence in a normal sequence viewer.");
                    documentViewer.setOutgoingMessageHandler(messageHandler);
                    // The preferences message goes to the viewer's incoming handler, not to the
                    // ignoring outgoing one.
                    documentViewer.getIncomingMessageHandler().handleMessage(createViewPreferences(), viewerSenderName, true);
                    // The selection is queued after viewer creation, so it finds the new viewer in
                    // place.
                    updateSelection();
                    contentPanel.add(documentViewer.getComponent(), BorderLayout.CENTER);
                }
                viewerContainer.validate();
                viewerContainer.repaint();
            });
        });
    }

    /**
     * Notifies the current viewer that it is no longer visible.
     */
    public void closeViewer() {
        if (documentViewer != null) {
            NoLongerViewedListener listener = documentViewer.getNoLongerViewedListener();
            if (listener != null) {
                // The false argument is passed to the listener unchanged.
                listener.noLongerViewed(false);
            }
            // Dropping the reference keeps the viewer from being notified twice.
            documentViewer = null;
        }
    }

    /**
     * Synchronizes the restriction-enzyme bounds of the option set to the viewer's selection to communicate
     * where to highlight restriction-enzymes.
     */
    public void updateSelection() {
        final CloningSequenceWrapper<?> selectedSequence = sequenceWrapper;
        ThreadUtilities.invokeLater(() -> {
            // A multi-site sequence with more than one site gets no selection, since only one
            // interval is pushed.
            if (documentViewer == null || selectedSequence == null || !viewerEnabled ||
                    (selectedSequence.isMultiSite() && selectedSequence.getSiteCount() > 1)) {
                return;
            }
            final DocumentViewerMessageHandler messageHandler = documentViewer.getIncomingMessageHandler();
            final SequenceSelection selection;
            if (SequenceDocumentResolver.canAnalyzeRestrictionSites(selectedSequence)) {
                final int[] enzymeSite = selectedSequence.getEnzymeSiteInfo();
                final int[] range = SelectionRangeCalculator.computeSelectionRange(selectedSequence, SequenceDocumentResolver.getSelectionSettings(selectedSequence), enzymeSite);
                final int start = range[0];
                final int end = range[1];
                // Sequence index 0 is used, so the interval always refers to the first sequence in
                // the viewer.
                selection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{CloningIntervalUtils.createSelectionInterval(0,start, end) });
            } else {
                // An empty selection clears any highlight left from a previous sequence.
                selection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{});
            }

            String toggleName = "ToggleSequenceSelectability";
            // Selectability is switched off around the update and back on afterwards; the order of
            // these three messages matters.
            messageHandler.handleMessage(new Element(toggleName).setAttribute("value", "false"), viewerSenderName, true);
            messageHandler.setSequenceSelection(selection, viewerSenderName);
            messageHandler.handleMessage(new Element(toggleName).setAttribute("value", "true"), viewerSenderName, true);
        });
    }

    /**
     * Recomputes the restriction-annotated document for the viewer in the background.
     */
    public synchronized void updateViewerDocument() {
        // The wrapper is captured now, so a later switch does not change which sequence this task
        // annotates.
        final CloningSequenceWrapper<?> sequence = sequenceWrapper;
        runAsync(()->{
                // The enabled flag is read when the task runs, so work queued before a bulk update
                // is also skipped.
                if (sequence == null || !viewerEnabled) return;
                try {
                // The annotated copy replaces the plain document, and the next queued rebuild
                // picks it up.
                resolvedDocument = RestrictionSiteAnnotator.createRestrictionAnnotatedDocument(sequence);
                } catch (DocumentOperationException.Canceled e) {}
        });
    }

    /**
     * Enables or disables selection synchronization and document updates during bulk updates.
     *
     * @param enabled {@code true} to allow viewer updates, {@code false} to suspend them
     */
    public void setViewerEnabled(boolean enabled) {
        viewerEnabled = enabled;
    }

    /**
     * Creates the preferences element that marks the viewer as a cloning sequence view.
     */
    private Element createViewPreferences() {
        return new Element("CloningSequenceViewPreferences");
    }

    /**
     * Instantiates the sequence viewer used to display the annotated cloning preview.
     */
    private DocumentViewer createDocumentViewer(PluginDocument document) {
        List<AnnotatedPluginDocument> documents = DocumentUtilities.createAnnotatedPluginDocuments(document);

        // With an empty list the array holds a single null, so the factory lookup returns null and
        // a RuntimeException follows.
        AnnotatedPluginDocument[] annotatedPluginDocuments = documents.toArray(new AnnotatedPluginDocument[1]);
        // The previous viewer is closed first because the factory lookup below asserts that no
        // viewer is open.
        closeViewer();
        if (viewerFactory == null) {
            viewerFactory = findSequenceViewerFactory(annotatedPluginDocuments[0]);
            if (viewerFactory == null) {
                throw new RuntimeException("Could not create the sequence viewer!");
            }
        }
        return viewerFactory.createViewer(annotatedPluginDocuments);
    }

    /**
     * Loads and caches document data on a background thread so viewer creation can reuse the prepared state.
     */
    private synchronized void loadDocumentData() {
        final CloningSequenceWrapper<?> currentSequence = sequenceWrapper;
        final AnnotatedPluginDocument currentLightDocument = currentSequence == null ? null : currentSequence.getAnnotatedDocument();
        final PluginDocument currentResolvedDocument = resolvedDocument;

        runAsync(()->{
            if (currentSequence == null || currentResolvedDocument == null || currentLightDocument == null) return;

            // The cached data is cleared first so a failed load does not leave data from the
            // previous sequence.
            loadedDocumentData = null;
            List<DocumentViewerFactory> viewerFactories = PluginUtilities.getDocumentViewerFactories(currentLightDocument);
            loadedDocumentData = CoreDocumentUtilities.loadAndCacheDocumentDataForDocumentViewers(Collections.singletonList(currentLightDocument), viewerFactories, ProgressListener.EMPTY);
        });
    }

    /**
     * Swaps the viewer area to a non-viewer placeholder panel
     */
    private void showPlaceholder() {
        // Runs at once on the event thread, otherwise blocks until done, so the placeholder is in
        // place when this returns.
        ThreadUtilities.invokeNowOrWait(() -> {
            contentPanel.removeAll();
            contentPanel.add(placeholderScrollPane);
            contentPanel.repaint();
        });
    }

    /**
     * Locates the sequence viewer factory from the available document viewer factories.
     * @param reference a reference document to browse for the sequence viewer
     * @return the sequence viewer factory, or {@code null} if none can view the document
     */
    private DocumentViewerFactory findSequenceViewerFactory(AnnotatedPluginDocument reference) {
        if (reference == null) {
            return null;
        }

        DocumentViewerFactory factory = null;
        for (DocumentViewerFactory documentViewerFactory : PluginUtilities.getDocumentViewerFactories(reference)) {
            // The factory is matched by class name, so no compile-time dependency on the viewer
            // plugin is needed.
            if ("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory".equals(
                    documentViewerFactory.getClass().getCanonicalName())) {
                assert documentViewer == null : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
                // A trial viewer is created to prove this factory accepts the document, then
                // closed at once.
                documentViewer = documentViewerFactory.createViewer(new AnnotatedPluginDocument[]{reference});
                if (documentViewer != null) {
                    factory = documentViewerFactory;
                    closeViewer();
                    documentViewer = null;
                    break;
                }
            }
        }
        return factory;
    }

    /**
     * Queues work on the viewer executor unless that executor has already been shut down.
     */
    private void runAsync(Runnable runnable){
        try {
            // Work submitted after dispose is dropped silently instead of throwing.
            if (!executor.isShutdown())
                executor.execute(runnable);
        } catch (RejectedExecutionException ignored) {

        }

    }

    /**
     * Closes the current viewer and shuts down the background executor owned by this panel.
     */
    public void dispose(){
        closeViewer();
        // Queued tasks still run after shutdown; only new submissions are refused.
        executor.shutdown();
    }


}
