/*
 * Builds one read-only text listing every genetic code the library offers, each description
 * followed by its codon table and a blank line, and shows it scrolled in a modal plain message
 * dialog.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import jebl.evolution.sequences.GeneticCode;

import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialogs about genetic codes.
 */
public final class GeneticCodeDialogs {
    private GeneticCodeDialogs() {
    }

    /** Shows the available genetic codes with their codon tables. */
    public static void showEditDialog() {
        StringBuilder text = new StringBuilder();
        for (GeneticCode code : GeneticCode.getGeneticCodes()) {
            text.append(code.getDescription()).append('\n').append(code.getCodeTable()).append("\n\n");
        }
        JTextArea area = new JTextArea(text.toString(), 25, 70);
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Moving the caret to 0 makes the scroll pane open at the top of the text instead of at
        // its end.
        area.setCaretPosition(0);
        JOptionPane.showMessageDialog(null, new JScrollPane(area), "Genetic Codes", JOptionPane.PLAIN_MESSAGE);
    }
}
