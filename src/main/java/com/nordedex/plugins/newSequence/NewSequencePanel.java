/*
 * Builds the sequence entry area: an editable, wrapping text area inside a vertical scroll pane,
 * with a read-only numbering column to its left. A document filter rejects any single insert or
 * replace longer than MAX_PASTE_SIZE and shows a warning instead. A document listener rebuilds the
 * whole numbering text after every change, one label per block of `columns` characters. An
 * adjustment listener copies the sequence pane's vertical scroll position onto the numbering pane,
 * so the two columns scroll together.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Displays a JTextArea for the sequence next to
 * a second text area showing the residue numbering
 * of each line. Both areas use a common font.
 */
public class NewSequencePanel extends JPanel {

    /**
     * Limit on the length of text added in one insert or replace call. Text over this limit is
     * refused whole, not cut short, so the document stays unchanged.
     */
    private static final int MAX_PASTE_SIZE = 100000;

    /**
     * Document used to display the sequence
     */
    JTextArea seqTextArea;
    /**
     * Used to display numbering for the sequence
     */
    JTextArea numberingTextArea;
    /**
     * Characters per numbering label and the text area's column count; for example, 80 gives the
     * labels 1-80, 81-160 and so on.
     */
    final int columns;

    /**
     * We need something to stop scroll bar
     * callbacks from messing recursively
     */
    private boolean lockStep = false;

    private Font seqFont = new Font("Monospaced", Font.PLAIN, 12);
    /**
     * Starting row count shared by both text areas so that they open at the same height.
     */
    private int STARTING_ROWS = 20;
    /**
     * Column width of the numbering area; labels are left-padded to one character less than this.
     */
    private int NUMBERING_WIDTH = 13;

    public NewSequencePanel(int columns) {
        this.columns = columns;

        seqTextArea = new GTextArea(STARTING_ROWS, columns);
        seqTextArea.setFont(seqFont);
        // No word wrap, so wrapped lines break at any character rather than at spaces.
        seqTextArea.setWrapStyleWord(false);
        seqTextArea.setLineWrap(true);
        seqTextArea.setEditable(true);
        ((AbstractDocument) seqTextArea.getDocument()).setDocumentFilter(new DocumentFilter() {
            // Removals always go straight through; only text being added is size-checked.
            @Override
            public void remove(FilterBypass bypass, int offset, int length) throws BadLocationException {
                bypass.remove(offset, length);
            }

            @Override
            public void insertString(FilterBypass bypass, int offset, String string, AttributeSet attr) throws BadLocationException {
                // The whole inserted string is measured, so typing one character at a time always
                // passes. A 100001-character paste is refused and a dialog is shown instead.
                if(string.length() > MAX_PASTE_SIZE) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this, Dialogs.DialogIcon.INFORMATION), MAX_PASTE_SIZE_MESSAGE);
                } else {
                    bypass.insertString(offset, string, attr);
                }
            }

            @Override
            public void replace(FilterBypass bypass, int offset, int oldLength, String string, AttributeSet attr) throws BadLocationException {
                // A null replacement string skips the size check and goes through to the bypass
                // unchanged.
                if(string != null && string.length() > MAX_PASTE_SIZE) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this, Dialogs.DialogIcon.INFORMATION), MAX_PASTE_SIZE_MESSAGE);
                } else {
                    bypass.replace(offset, oldLength, string, attr);
                }
            }
        });

        numberingTextArea = new GTextArea(STARTING_ROWS, NUMBERING_WIDTH);
        numberingTextArea.setFont(seqFont);
        numberingTextArea.setLineWrap(false);
        numberingTextArea.setEditable(false);

        // Both scroll bars are hidden here, but the vertical bar's model still exists, and the
        // sequence pane's listeners set its value.
        JScrollPane numberingScrollPane = new JScrollPane(numberingTextArea, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Set up sequence scroll pane
        final JScrollPane seqScrollPane = new JScrollPane(seqTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        setLayout(new BorderLayout());

        add(numberingScrollPane, BorderLayout.WEST);
        add(seqScrollPane, BorderLayout.CENTER);

        // Every document event, including attribute changes, rebuilds the full numbering text from
        // scratch.
        seqTextArea.getDocument().addDocumentListener(new DocumentListener() {
            private void updateNumbering() {
                // Length counts every character in the area, including newlines and spaces.
                String sequence = seqTextArea.getText();

                StringBuilder numbering = new StringBuilder();

                // Labels are 1-based and inclusive. With columns 80 and length 170 the loop runs
                // for i = 1, 81 and 161, giving "1-80", "81-160" and "161-170". Empty text gives
                // an empty numbering area.
                for (int i = 1; i <= sequence.length(); i += columns) {
                    int end = i + columns - 1;
                    boolean addNewline = true;
                    // Clamp the last block to the text length; this block ends the output, so it
                    // gets no newline and no blank trailing line appears.
                    if (end >= sequence.length()) {
                        end = sequence.length();
                        addNewline = false;
                    }
                    StringBuilder line = new StringBuilder();
                    line.append(i).append("-").append(end);
                    // Right-align each label in NUMBERING_WIDTH - 1 characters by inserting spaces
                    // at the front; labels that are already longer are left as they are.
                    while (line.length() < (NUMBERING_WIDTH - 1)) {
                        line.insert(0, ' ');
                    }
                    if (addNewline) {
                        line.append("\n");
                    }
                    numbering.append(line);
                }

                numberingTextArea.setText(numbering.toString());

                // Setting new text can move the numbering area's scroll position, so it is
                // realigned to the sequence pane's vertical scroll value.
                int value = seqScrollPane.getVerticalScrollBar().getValue();
                numberingScrollPane.getVerticalScrollBar().setValue(value);
            }

            public void insertUpdate(DocumentEvent e) {
                updateNumbering();
            }

            public void removeUpdate(DocumentEvent e) {
                updateNumbering();
            }

            public void changedUpdate(DocumentEvent e) {
                updateNumbering();
            }
        });

        seqScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // lockStep is raised while the numbering bar is being set, so any adjustment event
                // arriving during that update returns at once instead of propagating again.
                if (lockStep) {
                    return;
                }
                int value = e.getValue();
                lockStep = true;
                numberingScrollPane.getVerticalScrollBar().setValue(value);
                lockStep = false;
            }
        });

    }

    /**
     * Package-private accessor; the dialog uses it to attach its focus, key, caret and OK-button
     * handling to the sequence area.
     */
    JTextArea getSequenceTextArea() {
        return seqTextArea;
    }

    /**
     * Built from MAX_PASTE_SIZE so that the number in the warning always matches the enforced
     * limit.
     */
    private static final String MAX_PASTE_SIZE_MESSAGE = "Maximum sequence paste size in the new sequence dialog is "
            + MAX_PASTE_SIZE + " characters. Try creating an empty sequence of the correct type first and pasting into the sequence viewer instead.";
}
