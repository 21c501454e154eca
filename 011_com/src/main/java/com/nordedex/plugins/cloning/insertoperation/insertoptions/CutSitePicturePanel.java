package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextPane;

import unnamed.CutSitePreview;

/**
 * HTML preview of both ligation junctions: labels, left junction, " ... ", right junction, aligned
 * across rows.
 */
class CutSitePicturePanel extends JPanel {
    private NucleotideSequenceDocument insertFragment;
    private NucleotideSequenceDocument vectorFragment = null;
    private final JTextPane textPane;
    private final boolean insertOnly;

    CutSitePicturePanel(NucleotideSequenceDocument insertFragment, boolean insertOnly) {
        this.insertFragment = insertFragment;
        this.insertOnly = insertOnly;

        textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setText(getText());
        textPane.setEditable(false);
        textPane.setOpaque(false);

        setLayout(new BorderLayout());
        add(textPane, BorderLayout.CENTER);
    }

    void setVectorFragment(NucleotideSequenceDocument vectorFragment) {
        this.vectorFragment = vectorFragment;
        setText();
    }

    private void setText() {
        // Until a vector fragment is picked the preview stays blank, unless only the insert is
        // being shown.
        if (vectorFragment == null && !insertOnly) {
            textPane.setText("");
        } else {
            textPane.setText(getText());
        }
    }

    void setInsertFragment(NucleotideSequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        setText();
    }

    String getText() {
        List<List<String>> columns = Arrays.asList(
                getLabels(!insertOnly),
                getLeftLigationPoint(),
                getBetween(),
                getRightLigationPoint()
        );
        StringBuilder result = new StringBuilder();
        result.append("<pre style=\"font-size: 0.95em;\">");

        // Insert-only mode prints only the first 4 rows of each column, which drops the blank row
        // and the vector index row.
        int lineCount = insertOnly ? 4 : 6;

        for (int i = 0; i < lineCount; i++) {
            if (i != 0) {
                result.append("\n");
            }
            for (List<String> column : columns) {
                result.append(column.get(i));
            }
        }

        result.append("</pre>");
        return result.toString();
    }

    private static List<String> getLabels(boolean vectorLabel) {
        return Arrays.asList(
                vectorLabel ? "  insert index: " : "                ",
                "                ",
                "forward strand: ",
                "reverse strand: ",
                "                ",
                vectorLabel ? "  vector index: " : "                "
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
        // The left junction puts the vector before the insert and the right junction the reverse;
        // the boolean marks which side.
        CutSitePreview cutSitePreview = new CutSitePreview(vectorFragment, insertFragment, true);
        return cutSitePreview.buildLabels();
    }

    private List<String> getRightLigationPoint() {
        CutSitePreview cutSitePreview = new CutSitePreview(insertFragment, vectorFragment, false);
        return cutSitePreview.buildLabels();
    }

}
