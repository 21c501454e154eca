/*
 * Builds a Swing panel with an editable, line-wrapped sequence text area and, to its left, a
 * read-only column that shows the character range of each row. A document filter turns away any
 * single insert or replace longer than the paste limit and shows a warning instead. A document
 * listener rebuilds the whole numbering text on every edit. An adjustment listener copies the
 * sequence scroll bar's value onto the numbering pane, which has no scroll bars of its own. The
 * rows line up only because both areas share one monospaced font and the numbering steps by the
 * same column count the sequence area is sized to.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Panel that has 2 text components and associated scroll panes next to one another and keeps their scrolling in sync
 */

public class NewSequencePanel extends JPanel {

    /**
     * The maximum length that can be pasted in at once.
     */
    private static final int MAX_PASTE_SIZE = 100000;

    /**
     * The sequence (on the right of the panel)
     */
    JTextArea seqTextArea;
    /**
     * The numbering information (on the left of the panel)
     */
    JTextArea numberingTextArea;
    /**
     * The number of sequence characters per line
     */
    final int columns;

    /**
     * Set only while the adjustment listener pushes a value to the numbering bar, so that push
     * cannot re-enter the listener.
     */
    private boolean lockStep = false;

    /**
     * The font for this text components
     */
    private Font seqFont = new Font("Monospaced", Font.PLAIN, GuiUtilities.getScaledValue(12));

    /**
     * Initial visible row count, used for both text areas.
     */
    private int STARTING_ROWS = 20;
    /**
     * the number of characters the numbering panel must hold without scrollbars appearing
     */
    private int NUMBERING_WIDTH = 13;

    private static final String MAX_PASTE_SIZE_MESSAGE = "Maximum sequence paste size in the new sequence dialog is " + MAX_PASTE_SIZE + " characters. Try creating an empty sequence of the correct type first and pasting into the sequence viewer instead.";

    /**
     * The column count sets both the sequence area's width in characters and the step between
     * numbering lines.
     */
    public NewSequencePanel(int columnCount) {
        columns = columnCount;
        seqTextArea = new GTextArea(STARTING_ROWS, columnCount);
        seqTextArea.setFont(seqFont);
        // Character wrapping rather than word wrapping, so rows break at a fixed character count
        // and not at spaces.
        seqTextArea.setWrapStyleWord(false);
        seqTextArea.setLineWrap(true);
        seqTextArea.setEditable(true);

        // Preventing overly large text pasting
        ((AbstractDocument)seqTextArea.getDocument()).setDocumentFilter(new DocumentFilter() {

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // Deletions are never limited.
                fb.remove(offset, length);
            }

            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // The limit applies to each insert, not to the document's total length, so typed
                // characters pass and a string of exactly MAX_PASTE_SIZE characters is accepted.
                if(string.length() > MAX_PASTE_SIZE) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this, Dialogs.DialogIcon.INFORMATION), MAX_PASTE_SIZE_MESSAGE);
                    // Returning without calling the bypass drops the whole string; nothing is
                    // inserted in part.
                    return;
                }
                fb.insertString(offset, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // A null text is a plain removal and passes through unchecked.
                if(text != null && text.length() > MAX_PASTE_SIZE) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", NewSequencePanel.this, Dialogs.DialogIcon.INFORMATION), MAX_PASTE_SIZE_MESSAGE);
                    return;
                }
                fb.replace(offset, length, text, attrs);
            }
        });

        numberingTextArea = new GTextArea(STARTING_ROWS, NUMBERING_WIDTH);
        numberingTextArea.setFont(seqFont);
        numberingTextArea.setLineWrap(false); //so each line lines up the sequence correctly
        numberingTextArea.setEditable(false);

        // Neither bar is shown; this pane is scrolled only from the sequence pane's bar.
        JScrollPane numberingScrollPane = new JScrollPane(numberingTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        final JScrollPane seqScrollPane = new JScrollPane(seqTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        setLayout(new BorderLayout());
        add(numberingScrollPane, BorderLayout.WEST);
        add(seqScrollPane, BorderLayout.CENTER);

        seqTextArea.getDocument().addDocumentListener (new DocumentListener() {
            private void updateNumbering() {
                String text = seqTextArea.getText();
                StringBuilder numbering = new StringBuilder();

                // With columnCount 60 and 130 characters this yields "1-60", "61-120" and
                // "121-130". Empty text skips the loop and leaves the numbering blank.
                for(int start = 1; start <= text.length(); start+=columnCount) { //for each numbering line
                    int end = ((start + columnCount) - 1);

                    boolean newline = true;
                    // Also true when the last row is exactly full, so the text never ends with an
                    // empty line.
                    if(end >= text.length()) { //don't end with a newline
                        end = text.length();
                        newline = false;
                    }

                    StringBuilder range = new StringBuilder();
                    range.append(start).append("-").append(end);

                    // Right-aligns each range to 12 characters; longer ranges are kept whole, not
                    // cut.
                    while(range.length() < NUMBERING_WIDTH -1) { //pad with spaces
                        range.insert(0, ' ');
                    }

                    if(newline) {
                        range.append("\n");
                    }

                    numbering.append(range);
                }

                numberingTextArea.setText(numbering.toString());
                // Replacing the numbering text can move its scroll position, so it is matched to
                // the sequence bar again.
                int seqScrollValue = seqScrollPane.getVerticalScrollBar().getValue();  //scroll the numbering
                numberingScrollPane.getVerticalScrollBar().setValue(seqScrollValue);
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

        // Sync runs one way only, from the sequence bar to the numbering bar.
        seqScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if(!lockStep) {
                    int value = e.getValue();
                    lockStep = true;
                    numberingScrollPane.getVerticalScrollBar().setValue(value);
                    lockStep = false;
                }
            }
        });
    }

    /**
     * Package-private access to the editable sequence area.
     */
    JTextArea getSequenceTextArea() {
        return seqTextArea;
    }
}
