/*
 * Builds a two-pane editor: a monospaced, character-wrapping text area for residues and, to its
 * left, a read-only gutter listing the character range each row covers. A document filter turns
 * away any single insert or replace longer than MAX_PASTE_SIZE and shows a warning instead. A
 * document listener rebuilds the whole gutter text after every edit, and a scroll-bar listener
 * copies the sequence pane's vertical position onto the gutter's hidden scroll bar so the labels
 * stay beside their rows.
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

public class NewSequencePanel extends JPanel {
    /**
     * Package-private; numberingTextArea is rewritten entirely from seqTextArea's text on each
     * document change.
     */
    JTextArea seqTextArea, numberingTextArea;
    /**
     * The limit is checked per insert or replace call, against the length of that one piece of
     * text.
     */
    private static final int MAX_PASTE_SIZE = 100000;
    /**
     * Set only while the adjustment listener copies the scroll value across, so a nested
     * adjustment during that copy does nothing.
     */
    private boolean lockStep = false;
    /**
     * Serves both as the text area's width in columns and as the step between gutter labels.
     */
    final int columns;
    private final Font seqFont  = new Font("Monospaced", 0, 12);
    private int STARTING_ROWS = 20;
    /**
     * Gutter width in columns; labels are left-padded to one less than this.
     */
    private int NUMBERING_WIDTH = 13;

    public NewSequencePanel(int columns) {
        this.columns = columns;
        seqTextArea = new GTextArea(STARTING_ROWS, columns);
        seqTextArea.setFont(seqFont);
        // Breaking rows by character instead of at word boundaries keeps row breaks at fixed
        // offsets, which the gutter's steps of columns assume.
        seqTextArea.setWrapStyleWord(false);
        seqTextArea.setLineWrap(true);
        seqTextArea.setEditable(true);

        AbstractDocument doc = (AbstractDocument)seqTextArea.getDocument();
        doc.setDocumentFilter(new DocumentFilter(){

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // Removals are never blocked.
                fb.remove(offset, length);
            }

            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Oversized text is dropped whole, not cut down; returning without calling fb
                // leaves the document as it was.
                if (string.length() > MAX_PASTE_SIZE) {
                   Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this, Dialogs.DialogIcon.INFORMATION), "Maximum sequence paste size is " + String.valueOf(MAX_PASTE_SIZE));
                   return;
                } else {
                    fb.insertString(offset, string, attr);
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Text components paste through replace, so this is the path most pastes take.
                if (text.length() > MAX_PASTE_SIZE) {
                   Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this, Dialogs.DialogIcon.INFORMATION), "Maximum sequence paste size is " + String.valueOf(MAX_PASTE_SIZE));
                   return;
                } else {
                    fb.replace(offset, length, text, attrs);
                }
            }
        });


        numberingTextArea = new GTextArea(STARTING_ROWS, NUMBERING_WIDTH);
        numberingTextArea.setFont(seqFont);
        numberingTextArea.setLineWrap(false);
        numberingTextArea.setEditable(false);
        // Neither scroll bar is shown, but the vertical scroll bar model still exists and is moved
        // from code.
        final JScrollPane numberingScroll = new JScrollPane(numberingTextArea,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        final JScrollPane sequenceScroll = new JScrollPane(seqTextArea,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        setLayout(new BorderLayout());
        add(numberingScroll, BorderLayout.WEST);
        add(sequenceScroll, BorderLayout.CENTER);

        seqTextArea.getDocument().addDocumentListener(new DocumentListener() {
            // Example with columns 80 and 170 characters: i=1 gives "1-80", i=81 gives "81-160",
            // i=161 gives end 240, clipped to 170, so "161-170" with no trailing newline. Empty
            // text skips the loop and clears the gutter.
            private void updateNumbering() {
                String s = seqTextArea.getText();
                StringBuilder numbering = new StringBuilder();
                for (int i = 1; i <= s.length(); i += columns) {
                    int end = i + columns - 1;
                    boolean printappend = true;
                    // The last row ends at the text length and gets no newline, so the gutter has
                    // no trailing blank line; at exactly 160 characters the row starting at 81 is
                    // the last one.
                    if (end >= s.length()) {
                        end = s.length();
                        printappend = false;
                    }
                    StringBuilder lineNo = new StringBuilder();
                    lineNo.append(i).append("-").append(end);
                    // Right-aligns the label; a label already longer is left as it is.
                    while (lineNo.length() < (NUMBERING_WIDTH-1)) {
                        lineNo.insert(0, ' ');
                    }
                    if (printappend)
                        lineNo.append("\n");
                    numbering.append(lineNo);
                }
                numberingTextArea.setText(numbering.toString());

                // Replacing the gutter text can move its view, so the sequence pane's position is
                // copied back.
                int value = sequenceScroll.getVerticalScrollBar().getValue();
                numberingScroll.getVerticalScrollBar().setValue(value);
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

        // Syncing runs one way only, from the sequence scroll bar to the gutter's.
        sequenceScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!lockStep) {
                    int value = e.getValue();
                    lockStep = true;
                    numberingScroll.getVerticalScrollBar().setValue(value);
                    lockStep = false;
                }
            }
        });
    }

    /**
     * Lets the dialog attach focus, key and caret handling to the text area.
     */
    JTextArea getSequenceTextArea() {
        return seqTextArea;
    }
}
