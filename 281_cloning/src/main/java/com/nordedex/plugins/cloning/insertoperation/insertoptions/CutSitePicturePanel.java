/*
 * Shows an HTML preformatted picture of both ligation points. Each row joins, column by column, a
 * label, the left ligation point, a gap and the right ligation point. Whenever the insert or
 * vector fragment changes, the text is rebuilt, or cleared when there is no vector and the panel
 * is not insert-only.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint.LigationPointRenderer;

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
        // The text is built right away, even before any vector fragment has been set.
        textPane = GTextPane.createHtmlPane(getText());
        setLayout(new BorderLayout());
        add(textPane, BorderLayout.CENTER);
    }

    void setVectorFragment(SequenceDocument vectorFragment) {
        this.vectorFragment = vectorFragment;
        setText();
    }

    private void setText() {
        if(vectorFragment != null || insertOnly) {
            // Both branches hand the text change to invokeNowOrLater instead of setting it
            // directly on the calling thread.
            ThreadUtilities.invokeNowOrLater(() -> textPane.setText(getText()));
        } else {
            ThreadUtilities.invokeNowOrLater(() -> textPane.setText(""));
        }
    }

    void setInsertFragment(SequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        setText();
    }

    String getText() {
        List<List<String>> labelAndTexts = Arrays.asList(
            getLabels(!insertOnly), getLeftLigationPoint(), getBetween(), getRightLigationPoint()
        );
        StringBuilder builder = new StringBuilder();
        builder.append("<pre style=\"font-size: 0.95em;\">");
        for (int i = 0; i < (insertOnly ? 4 : 6); i++) {
            if(i != 0) {
                builder.append("\n");
            }
            for (List<String> labelAndText : labelAndTexts) {
                builder.append(labelAndText.get(i));
            }
        }
        builder.append("</pre>");
        return builder.toString();
    }

    private static List<String> getLabels(boolean labelIndices) {
        // Sixteen spaces, the same width as labels such as "forward strand: ", so the columns line
        // up.
        final String indent = "                ";
        // Index labels appear only on the first and last rows, and those rows are dropped when the
        // panel is insert-only.
        return Arrays.asList(
                labelIndices ? "  insert index: " : indent,
                indent,
                "forward strand: ",
                "reverse strand: ",
                indent,
                labelIndices ? "  vector index: " : indent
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
        // The left point passes vector then insert with true, and the right point passes insert
        // then vector with false.
        return new LigationPointRenderer(vectorFragment, insertFragment, true).getLines();
    }

    private List<String> getRightLigationPoint() {
        return new LigationPointRenderer(insertFragment, vectorFragment, false).getLines();
    }

}
