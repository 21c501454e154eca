/*
 * Draws a fixed-width HTML picture of the two ligation junctions between a vector fragment and an
 * insert fragment. Four columns are joined row by row: labels, the left junction (vector then
 * insert), an ellipsis column and the right junction (insert then vector). The setters swap in a
 * fragment and redraw through ThreadUtilities.invokeNowOrLater. Insert-only mode draws four rows
 * with blank index labels; otherwise six rows are drawn.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint.LigationPointLabels;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextPane;

class CutSitePicturePanel extends JPanel {
    private SequenceDocument insertFragment;
    private SequenceDocument vectorFragment = null;

    private final JTextPane textPane;
    private final boolean insertOnly;

    CutSitePicturePanel(SequenceDocument insertFragment, boolean insertOnly) {
        this.insertFragment = insertFragment;
        this.insertOnly = insertOnly;
        // The first text comes straight from getText even though no vector fragment is set yet;
        // only the setters blank the pane.
        this.textPane = GTextPane.createHtmlPane(getText());
        setLayout(new BorderLayout());
        add(textPane, BorderLayout.CENTER);
    }

    void setVectorFragment(SequenceDocument vectorFragment) {
        this.vectorFragment = vectorFragment;
        setText();
    }

    private void setText() {
        // Outside insert-only mode, a missing vector fragment clears the pane instead of drawing
        // it.
        if(vectorFragment == null && !insertOnly) {
            ThreadUtilities.invokeNowOrLater(() -> textPane.setText(""));
        } else {
            ThreadUtilities.invokeNowOrLater(() -> textPane.setText(getText()));
        }
    }

    void setInsertFragment(SequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        setText();
    }

    String getText() {
        List<List<String>> items = Arrays.asList(
                getLabels(!insertOnly),
                getLeftLigationPoint(),
                getBetween(),
                getRightLigationPoint()
        );

        StringBuilder html = new StringBuilder();
        html.append("<pre style=\"font-size: 0.95em;\">");
        // Row i joins the i-th entry of each column, so each column needs at least numLines
        // entries; row 2, for example, is "forward strand: ", the left junction's third entry, "
        // ... " and the right junction's third entry.
        for(int i=0, numLines = insertOnly ? 4 : 6; i < numLines; i++) {
            if(i != 0) {
                html.append("\n");
            }
            for(List<String> column : items) {
                html.append(column.get(i));
            }
        }
        html.append("</pre>");
        return html.toString();
    }

    private static List<String> getLabels(boolean showIndices) {
        return Arrays.asList(
                showIndices? "  insert index: " : "                ",
                "                ",
                "forward strand: ",
                "reverse strand: ",
                "                ",
                showIndices? "  vector index: " : "                "
        );
    }

    private static List<String> getBetween() {
        return Arrays.asList(
                "     ",
                "     ",
                " ... ",
                "     ",
                "     ",
                "     "
        );
    }

    private List<String> getLeftLigationPoint() {
        // The flag is true here and false for the right junction, and the fragment order is
        // swapped: vector then insert on the left, insert then vector on the right.
        LigationPointLabels labels = new LigationPointLabels(vectorFragment, insertFragment, true);
        return labels.getLabels();
    }

    private List<String> getRightLigationPoint() {
        LigationPointLabels labels = new LigationPointLabels(insertFragment, vectorFragment, false);
        return labels.getLabels();
    }
}
