/*
 * Shows a distance matrix for one document, built from the matrix stored with a tree and, for an
 * alignment, its sequences. getComponent must run first: it checks that the alignment rows all
 * have the same gapped length, creates the DistanceMatrixPanel and DistanceMatrixViewerOptions,
 * and places the panel in a scroll pane with row and column headers below the options bar. The
 * accessors, the incoming selection handler and the no-longer-viewed listener all read the panel
 * and options that getComponent sets. Until then, or when the alignment is refused, those fields
 * stay null and selection messages are declined.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import jebl.evolution.distances.DistanceMatrix;

import org.jdom.Element;

/**
 * The Distances viewer: a {@link DistanceMatrixPanel} with row and column headers, under the options that pick
 * the matrix and its style. Selections of one or two alignment sequences are shown in the matrix.
 */
class DistanceMatrixViewer extends DocumentViewer {
    /**
     * Only the first element is ever read.
     */
    private final AnnotatedPluginDocument[] documents;
    private final DistanceMatrix matrix;
    /**
     * Set only by getComponent, and left null when the alignment is refused.
     */
    private DistanceMatrixPanel matrixPanel;
    /**
     * Set with matrixPanel; the no-longer-viewed listener cancels it.
     */
    private DistanceMatrixViewerOptions viewerOptions;

    /**
     * @param documents the one document viewed
     * @param matrix    the matrix stored with the tree, or null
     */
    DistanceMatrixViewer(AnnotatedPluginDocument[] documents, DistanceMatrix matrix) {
        // The array and matrix are kept as given; the matrix may be null.
        this.documents = documents;
        this.matrix = matrix;
    }

    /**
     * @return the matrix panel, once {@link #getComponent()} has built it
     */
    DistanceMatrixPanel getMatrixPanel() {
        return matrixPanel;
    }

    /**
     * @return the options choosing the matrix, once {@link #getComponent()} has built them
     */
    DistanceMatrixViewerOptions getViewerOptions() {
        return viewerOptions;
    }

    public JComponent getComponent() {
        List<SequenceDocument> alignSequences = null;
        // Only alignments supply sequences to the panel; for any other document the panel gets
        // null.
        if (DocumentType.isAlignment(documents[0])) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocumentOrCrash();
            alignSequences = alignment.getSequences();
            for (SequenceDocument seq : alignSequences) {
                // Every row is compared with the first row's gapped length. The first mismatch
                // returns a message panel before matrixPanel is built, so the fields stay null.
                if (seq.getSequenceLength() != alignSequences.get(0).getSequenceLength()) {
                    GPanel gPanel = new GPanel(new BorderLayout());
                    gPanel.add(new GLabel("<html><center>This alignment is not viewable because not all sequences have the same gapped length.</center></html>"), BorderLayout.CENTER);
                    return gPanel;
                }
            }
        }
        // The outgoing handler lets the panel send messages from the viewer.
        matrixPanel = new DistanceMatrixPanel(matrix, alignSequences);
        matrixPanel.setOutgoingMessageHandler(getOutgoingMessageHandler());
        viewerOptions = new DistanceMatrixViewerOptions(documents[0], matrixPanel, matrix);

        JScrollPane scrollPane = new JScrollPane(matrixPanel);
        scrollPane.getViewport().setBackground(Color.WHITE);
        // The header is placed at NORTH in a white BorderLayout panel so it keeps its preferred
        // height instead of stretching to fill the row header area.
        JPanel rowHeader = new JPanel(new BorderLayout(0, 0));
        rowHeader.setBackground(Color.WHITE);
        rowHeader.add(matrixPanel.getRowHeaderPanel(), BorderLayout.NORTH);
        scrollPane.setRowHeaderView(rowHeader);
        JPanel columnHeader = new JPanel(new BorderLayout(0, 0));
        columnHeader.setBackground(Color.WHITE);
        // Placing it at WEST keeps the column header at its preferred width.
        columnHeader.add(matrixPanel.getColumnHeaderPanel(), BorderLayout.WEST);
        scrollPane.setColumnHeaderView(columnHeader);
        // Three corners take the names-panel colour so they match the headers; the lower-right
        // corner keeps the default.
        for (String corner : new String[]{JScrollPane.UPPER_LEFT_CORNER, JScrollPane.LOWER_LEFT_CORNER, JScrollPane.UPPER_RIGHT_CORNER}) {
            JPanel cornerPanel = new JPanel();
            cornerPanel.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
            scrollPane.setCorner(corner, cornerPanel);
        }

        JPanel background = new JPanel(new BorderLayout());
        background.add(scrollPane, BorderLayout.CENTER);
        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.add(viewerOptions.getPanel(), BorderLayout.CENTER);
        // When the document holds several trees, the matrix covers only the first, so a note is
        // shown beside the options.
        if (DistanceMatrixViewerFactory.hasMultipleTrees(documents[0])) {
            JLabel label = new JLabel("<html><i><font color=\"gray\"><b>Note:</b> Distances for first tree only</font></i></html>");
            label.setBorder(new EmptyBorder(0, 0, 0, 10));
            optionsPanel.add(label, BorderLayout.EAST);
        }
        background.add(optionsPanel, BorderLayout.NORTH);
        return background;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // XML messages are not handled here.
            public boolean handleMessage(Element message, String sender, boolean alertUserOnFocus) {
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String source) {
                // Only one sequence (a row) or two (a cell) can be shown in the matrix.
                if (matrixPanel == null) {
                    return false;
                }
                Set<SequenceSelection.SequenceIndex> selected = selection.getSelectedSequenceIndices();
                // A selection of zero, one or two sequences reaches the panel; an empty selection
                // is passed on too.
                if (selected.size() > 2) {
                    return false;
                }
                matrixPanel.setSelectedSequences(selected);
                return true;
            }
        };
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean tellWrappedComponent) {
                // The options are cancelled only when tellWrappedComponent is false and
                // getComponent has already created them.
                if (!tellWrappedComponent && viewerOptions != null) {
                    viewerOptions.cancel();
                }
            }
        };
    }
}
