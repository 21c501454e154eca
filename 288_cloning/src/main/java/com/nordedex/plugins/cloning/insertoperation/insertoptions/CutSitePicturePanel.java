/*
 * Shows an HTML preview of the two ligation points between an insert fragment and a vector
 * fragment. getText places four columns side by side and joins row i of each: row labels, the left
 * junction (vector then insert), a " ... " spacer, and the right junction (insert then vector).
 * Changing either fragment rebuilds the text through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview.LayoutBuilder;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextPane;

class CutSitePicturePanel extends JPanel {
    private NucleotideSequenceDocument insertFragment;
    private NucleotideSequenceDocument vectorFragment = null;
    private final JTextPane textPane;
    private final boolean insertOnly;

    CutSitePicturePanel(NucleotideSequenceDocument insertFragment, boolean insertOnly) {
        this.insertFragment = insertFragment;
        this.insertOnly = insertOnly;
        textPane = GTextPane.createHtmlPane(getText());
        setLayout(new BorderLayout());
        add(textPane, BorderLayout.CENTER);
    }

    void setVectorFragment(NucleotideSequenceDocument vectorFragment) {
        this.vectorFragment = vectorFragment;
        setText();
    }

    private void setText() {
        // The preview stays blank until a vector fragment is set, unless the panel is in
        // insert-only mode.
        if(vectorFragment != null || insertOnly) {
            ThreadUtilities.invokeNowOrLater(() -> textPane.setText(getText()));
        }
        else {
            ThreadUtilities.invokeNowOrLater(() -> textPane.setText(""));
        }
    }

    void setInsertFragment(NucleotideSequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        setText();
    }

    String getText() {

        List<List<String>> daLayout = Arrays.asList(getLabels(!insertOnly), getLeftLigationPoint(), getBetween(), getRightLigationPoint());

        StringBuilder builder = new StringBuilder();
        builder.append("<pre style=\"font-size: 0.95em;\">");
        // Insert-only mode prints rows 0 to 3, leaving out the last blank row and the vector index
        // row. Every column list must have at least that many entries, or get throws
        // IndexOutOfBoundsException.
        for(int i = 0; i < (insertOnly ? 4 : 6); i++) {
            if(i != 0) {
                builder.append("\n");
            }
            for(List<String> column : daLayout) {
                builder.append(column.get(i));
            }
        }
        builder.append("</pre>");
        return builder.toString();
    }

    /**
     * Each label is 16 characters wide so the columns line up in the monospaced pre block. Without
     * indices, the first and last rows are left blank.
     */
    private static List<String> getLabels(boolean labelIndices) {
        return Arrays.asList(labelIndices ? "  insert index: " : "                ",
                             "                ",
                             "forward strand: ",
                             "reverse strand: ",
                             "                ",
                             labelIndices ? "  vector index: " : "                ");
    }

    private static List<String> getBetween() {
        return Arrays.asList("     ", "     ", " ... ", "     ", "     ", "     ");
    }

    private List<String> getLeftLigationPoint() {
        return new LayoutBuilder(vectorFragment, insertFragment, /*isLeft*/true).buildRows();
    }

    private List<String> getRightLigationPoint() {
        return new LayoutBuilder(insertFragment, vectorFragment, /*isLeft*/false).buildRows();
    }
}
