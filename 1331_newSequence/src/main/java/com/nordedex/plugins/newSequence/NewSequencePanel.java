/*
 * A Swing panel for typing or pasting a sequence, with a numbered gutter and a highlighted tail. A
 * document filter rejects any single insert over a size cap and strips characters that are not
 * valid amino-acid residues, showing the caller's label when something was dropped. After every
 * edit, a document listener rebuilds a read-only column of "start-end" labels, one per wrapped
 * row, and redraws the highlight. A scroll-bar listener keeps that column scrolled with the
 * sequence. The highlight covers the last bindingRegion characters and is also redrawn by
 * setBindingRegion.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Highlighter;

import jebl.evolution.sequences.SequenceType;

public class NewSequencePanel extends JPanel{
    /**
     * The cap applies to each inserted or replacing string on its own, not to the total length of
     * the document.
     */
    private static final int MAX_PASTE_SIZE = 100000;
    JTextArea seqTextArea;
    JTextArea numberingTextArea;
    private boolean lockStep = false;
    private Font seqFont = new Font("Monospaced", Font.PLAIN, GuiUtilities.getScaledValue(12));
    private int STARTING_ROWS = 20;
    /**
     * Each label is left-padded to one less than this width, so one column of the gutter stays
     * blank.
     */
    private int NUMBERING_WIDTH = 13;
    private static final String MAX_PASTE_SIZE_MESSAGE = "Maximum sequence paste size in the new sequence dialog is " +
            StringUtilities.commaFormat(MAX_PASTE_SIZE) +
            " characters. Try creating an empty sequence of the correct type first and pasting into the sequence viewer" +
            " instead.";
    /**
     * Sets both the text area width and the residues counted per numbered row, so each label
     * assumes a wrapped row holds exactly this many characters.
     */
    final int columns;
    /**
     * The number of trailing characters to highlight; it starts at 0, which gives an empty
     * highlight.
     */
    private int bindingRegion;

    public NewSequencePanel(int columns, final JLabel displayIfInvalidChars){
        this.columns = columns;

        seqTextArea = new GTextArea(STARTING_ROWS, columns);
        seqTextArea.setFont(seqFont);
        // Character wrapping rather than word wrapping, so rows break every columns characters,
        // matching the numbering arithmetic.
        seqTextArea.setWrapStyleWord(false);
        seqTextArea.setLineWrap(true);
        seqTextArea.setEditable(true);

        ((AbstractDocument) seqTextArea.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                fb.remove(offset, length);
            }

            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                if(string == null || string.isEmpty()) {
                    return;
                }

                int length = string.length();
                // An oversized string is dropped entirely after the warning, so none of it is
                // inserted.
                if(length > MAX_PASTE_SIZE) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this,
                            Dialogs.DialogIcon.INFORMATION), MAX_PASTE_SIZE_MESSAGE);
                    return;
                }
                // Filtering against the amino-acid alphabet; comparing the length before and after
                // shows whether anything was removed. The label is only ever made visible here,
                // never hidden again.
                string = SequenceUtilities.removeInvalidResidues(string, SequenceType.AMINO_ACID, false).toString();
                if (length > string.length()) {
                  displayIfInvalidChars.setVisible(true);
                }
                fb.insertString(offset, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                if(text == null || text.isEmpty()) {
                    return;
                }
                int textLength = text.length();
                if(textLength > MAX_PASTE_SIZE) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this,
                            Dialogs.DialogIcon.INFORMATION), MAX_PASTE_SIZE_MESSAGE);
                    return;
                }
                // Uses the same filtering and label rule as insertString, since typing over a
                // selection and many pastes arrive as replace rather than insert.
                text = SequenceUtilities.removeInvalidResidues(text, SequenceType.AMINO_ACID, false).toString();
                if (textLength > text.length()) {
                  displayIfInvalidChars.setVisible(true);
                }
                fb.replace(offset, length, text, attrs);
            }
        });

        numberingTextArea = new GTextArea(STARTING_ROWS, NUMBERING_WIDTH);
        numberingTextArea.setFont(seqFont);
        numberingTextArea.setLineWrap(false);
        numberingTextArea.setEditable(false);

        // This pane has no scroll bars, so its position changes only through the setValue calls
        // below.
        final JScrollPane numberingScrollPane = new JScrollPane(numberingTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        final JScrollPane seqScrollPane = new JScrollPane(seqTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        setLayout(new BorderLayout());
        add(numberingScrollPane, BorderLayout.WEST);
        add(seqScrollPane, BorderLayout.CENTER);

        seqTextArea.getDocument().addDocumentListener(new DocumentListener() {

            // rebuilds the "start-end" labels, one per wrapped row of the sequence
            private void updateNumbering(){
                String text = seqTextArea.getText();

                StringBuilder numbering = new StringBuilder();
                // With columns 60 and 130 characters, the loop yields 1-60, 61-120 and 121-130,
                // each padded to 12 characters. With empty text the loop never runs and the gutter
                // is cleared.
                for(int i = 1;i<=text.length();i+=columns){

                    int end = i+columns-1;
                    boolean appendNewline = true;
                    // The last row is clamped to the text length and gets no trailing newline. For
                    // 120 characters, i=61 gives end 120, which is at least the length, so no
                    // empty line follows.
                    if(end>=text.length()){
                        end =text.length();
                        appendNewline = false;
                    }
                    StringBuilder line = new StringBuilder();
                    line.append(i);
                    line.append("-");
                    line.append(end);
                    while(line.length()<NUMBERING_WIDTH-1){
                        line.insert(0, ' ');
                    }
                    if(appendNewline){
                        line.append("\n");
                    }
                    numbering.append(line);

                }

                numberingTextArea.setText(numbering.toString());


                //keep the numbering scrolled in line with the sequence
                int value = seqScrollPane.getVerticalScrollBar().getValue();
                numberingScrollPane.getVerticalScrollBar().setValue(value);
                // The highlight's range depends on the current length, so it must be rebuilt after
                // each edit.
                updateHighlight();


            }

            public void insertUpdate(DocumentEvent documentEvent) {
                updateNumbering();
            }

            public void removeUpdate(DocumentEvent documentEvent) {
                updateNumbering();
            }

            public void changedUpdate(DocumentEvent documentEvent) {
                updateNumbering();
            }
        });

        seqScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            public void adjustmentValueChanged(AdjustmentEvent changeEvent) {
                // The flag is set during the update so that a nested adjustment event reaching
                // this listener returns without acting.
                if(!lockStep){
                    int value = changeEvent.getValue();
                    lockStep = true;
                    numberingScrollPane.getVerticalScrollBar().setValue(value);
                    lockStep = false;
                }
            }


        });
    }

    private void updateHighlight() {
        final int length = seqTextArea.getText().length();
        Highlighter hl = seqTextArea.getHighlighter();
        hl.removeAllHighlights();
        try {
            // With length 50 and bindingRegion 10, characters 40 to 50 are highlighted. A region
            // larger than the text clamps the start to 0, which highlights everything.
            hl.addHighlight(Math.max(0, length - bindingRegion), Math.max(0, length),
                    new DefaultHighlighter.DefaultHighlightPainter(new Color(0, 170, 0, 100)));
        } catch (BadLocationException e) {
            // BadLocationException is checked, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    JTextArea getSequenceTextArea() {
        return seqTextArea;
    }

    String getSequence() {
        return seqTextArea.getText();
    }

    public void setBindingRegion(int bindingRegion) {
        this.bindingRegion = bindingRegion;
        // The highlight is redrawn immediately, so a new value shows without waiting for an edit.
        updateHighlight();
    }

    int getBindingRegion() {
        return bindingRegion;
    }

    /**
     * Counts from the selection start to the end of the text. For 50 characters and a start of 40,
     * the result is 10. A caret at the very end returns -1.
     */
    public int getBindingRegionFromSelection() {
        int startPos = seqTextArea.getSelectionStart();
        if(startPos < getSequence().length()) {
            return getSequence().length() - startPos;
        }
        return -1;
    }
}
