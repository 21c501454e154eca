/*
 * Shows a document's change history in a panel and defers all loading until the panel is first
 * painted. On that first paint it shows a loading label and starts a SwingWorker. The worker's
 * background thread fetches the history and looks up each entry's referenced documents into a
 * shared map. Its done() step then runs on the event thread and replaces the label with a
 * scrolling column of entry panels, or turns the label into an error or empty-history message. The
 * package-private getters return a null history and an empty map until the worker has finished.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Class for generating the document history panel to be displayed to the users.
 *
 */
public class DocumentHistoryViewerComponent extends JPanel {
    private final AnnotatedPluginDocument annotatedPluginDocument;
    /**
     * Set only in done(), on the event thread; it stays null if loading fails or has not finished
     * yet.
     */
    private DocumentHistory documentHistory;
    private static final EmptyBorder INDENT_BORDER = new EmptyBorder(10, 10, 10, 10);
    /**
     * Each history entry maps to a list pairing every referenced URN-with-revision with the
     * document found for that URN; the worker thread fills it before done() reads it.
     */
    private final Map<DocumentHistoryEntry, List<Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>>> referencedDocsMap = new HashMap<DocumentHistoryEntry, List<Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>>>();

    /**
     * Ensures the layout, loading label and worker are set up only once, however often the panel
     * repaints.
     */
    private boolean firstPaint = true;

    /**
     * Constructor for document history view panel - this constructor does not do any of the document history work.
     * That is done in a background worker started on first paint.
     * @param annotatedPluginDocument The document we are 'viewing' the history of.
     */
    public DocumentHistoryViewerComponent(AnnotatedPluginDocument annotatedPluginDocument) {
        this.annotatedPluginDocument = annotatedPluginDocument;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Setup waits for the first paint, so creating the component costs nothing until it is
        // actually shown.
        if (firstPaint) {
            setLayout(new BorderLayout());
            final JLabel loadingLabel = new JLabel("Loading...");
            loadingLabel.setBorder(INDENT_BORDER);
            add(loadingLabel, BorderLayout.NORTH);
            // The raw SwingWorker type makes get() return Object, which is why done() casts its
            // result.
            new SwingWorker() {

                protected DocumentHistory loadDocumentHistory() throws Exception {
                    final DocumentHistory documentHistory = annotatedPluginDocument.getDocumentHistory();
                    loadReferencedDocuments(documentHistory);
                    return documentHistory;
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any failure from the background work as an
                        // ExecutionException; in that case the label shows the error and no entry
                        // panels are built.
                        documentHistory = (DocumentHistory)get();
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                        ErrorUtilities.a("Couldn't get document history.", e);
                        loadingLabel.setText("Couldn't get document history.");
                        return;
                    }
                    List<DocumentHistoryEntry> entries = documentHistory.getHistoryEntries();
                    // With no entries the loading label is kept and reused as the message.
                    if(entries.size() == 0){
                        loadingLabel.setText("There is no history for this document.");
                        return;
                    }
                    JPanel entriesPanel = new JPanel();
                    entriesPanel.setLayout(new BoxLayout(entriesPanel, BoxLayout.Y_AXIS));
                    // This wrapper follows the viewport width so entries wrap instead of scrolling
                    // sideways; placing the column at NORTH keeps entries at their preferred
                    // height at the top.
                    JPanel noHorizontalScrollEntriesPanel = new NoHorizontalScrollPanel(new BorderLayout());

                    for (DocumentHistoryEntry entry : entries) {
                        // The lookup returns the list built for this entry during background
                        // loading.
                        DocumentHistoryEntryPanel entryPanel = new DocumentHistoryEntryPanel(entry, true, false, referencedDocsMap.get(entry));
                        entryPanel.setBorder(INDENT_BORDER);
                        entriesPanel.add(entryPanel);
                    }

                    noHorizontalScrollEntriesPanel.add(entriesPanel, BorderLayout.NORTH);

                    JScrollPane entriesScroll = new BorderlessScrollPane();
                    entriesScroll.setViewportView(noHorizontalScrollEntriesPanel);
                    // The label is swapped for the scroll pane, and validate() lays out the new
                    // child because it was added after the panel was shown.
                    remove(loadingLabel);
                    add(entriesScroll, BorderLayout.CENTER);
                    validate();
                }

                @Override
                protected Object doInBackground() throws Exception {
                    return loadDocumentHistory();
                }
            }.execute();

            // Cleared only after execute(), so later repaints skip the setup and start no second
            // worker.
            firstPaint = false;
        }
    }

    /**
     * Runs on the worker thread, so the URN lookups stay off the event thread; an entry with no
     * references still gets an empty list, and only the URN, not the revision, is used to fetch
     * each document.
     */
    private void loadReferencedDocuments(DocumentHistory documentHistory) {
        for (DocumentHistoryEntry entry : documentHistory.getHistoryEntries()) {
            List<Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>> result = new ArrayList<Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>>();
            for (UrnWithRevisionNumber urnWithRevisionNumber : entry.getReferencedAnnotatedDocumentsUrnAndRevisionNumbers()) {
                result.add(new Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>(urnWithRevisionNumber, DocumentUtilities.getDocumentByURN(urnWithRevisionNumber.getUrn())));
            }
            referencedDocsMap.put(entry, result);
        }
    }


    DocumentHistory getDocumentHistory() {
        return documentHistory;
    }

    Map<DocumentHistoryEntry, List<Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>>> getReferencedDocsMap() {
        return referencedDocsMap;
    }

    /**
     * As a Scrollable view it follows the viewport width but not its height, so only vertical
     * scrolling happens, in 5-pixel units and 20-pixel blocks in either direction.
     */
    private static class NoHorizontalScrollPanel extends JPanel implements Scrollable {
        private NoHorizontalScrollPanel(LayoutManager layoutManager) {
            super(layoutManager);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle vr, int orientation, int direction) {
            return 5;
        }

        public int getScrollableBlockIncrement(Rectangle vr, int orientation, int direction) {
            return 20;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

}
