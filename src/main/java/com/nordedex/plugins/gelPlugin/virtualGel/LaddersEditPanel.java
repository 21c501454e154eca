/*
 * Swing editor for the user's ladder file text: a scrolling text area preloaded with the user
 * file, or with a commented header explaining the line format when that text is empty or null. Two
 * buttons replace the editor content, one with the system ladder text and one with the user file
 * re-read from disk. getText returns whatever the user has typed.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Panel containing textual representation of ladders
 */
public class LaddersEditPanel extends JPanel {
    /**
     * The leading U+FEFF matches the byte order mark that LadderParser strips before parsing, so
     * this header parses as comments and blank lines only.
     */
    static final String DEFAULT_TEXT = 
            "\uFEFF# File containing ladders used by the Geneious Virtual Gel plugin\n" +
            "# Each line contains a name followed by ':' followed by either 'BP' or 'KBP' followed by a ':'\n" +
            "# Specify 'BP' to have the positions displayed in units of base pairs\n" +
            "# Specify 'KBP' to have them displayed in units of Kbp, which looks better for larger numbers (e.g. over 100Kbp)\n" +
            "# After that ':' is a comma separated sorted list of positive integers, the positions in base pairs\n" +
            "# Note that 'KBP' refers to the display. The numbers in this file are always integer base pairs.\n" +
            "# Any line with positions that are not positive integers in ascending order is an error and is ignored.\n" +
            "# Any line whose first non-whitespace character is '#' is a comment that is ignored\n" +
            "# Whitespace is ignored except within the name field.\n" +
            "\n";

    final JTextArea textArea;
    JButton resetToSystemDefault;
    JButton reloadFile;

    public LaddersEditPanel() throws IOException {
        this.setLayout(new BorderLayout());

        textArea = new JTextArea();
        textArea.setToolTipText("Enter the ladder settings");
                
        JScrollPane pane = new JScrollPane(textArea);
        Dimension dim = new Dimension(600, 400);
        pane.setMaximumSize(dim);
        pane.setMinimumSize(dim);
        pane.setPreferredSize(dim);

        // Loads the user file when the panel is built; reloadFileAction repeats the same load
        // later.
        safeSetText(Ladder.getUserLadderText());
        
        JPanel content  = new JPanel(new BorderLayout());
        content.add(pane, BorderLayout.CENTER);
        this.add(content, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(3, 1));
        JPanel centeredButton = new JPanel();
        centeredButton.setLayout(new GridLayout(1,2));
        resetToSystemDefault = new JButton("Reset to default");
        resetToSystemDefault.setToolTipText("Replace the ladders with the predefined default values. Edit the values to override the defaults," +
                " or change the name to add a new ladder based on a default one");
        // The action fields are already non-null here because instance field initializers run
        // before the rest of the constructor body.
        resetToSystemDefault.addActionListener(resetToSystemDefaultAction);
        centeredButton.add(resetToSystemDefault);

        reloadFile = new JButton("Reload file");
        reloadFile.setToolTipText("Discard changes and reset editor window to the current contents of file");
        reloadFile.addActionListener(reloadFileAction);
        centeredButton.add(reloadFile);

        buttons.add(centeredButton);
                
        this.add(buttons, BorderLayout.SOUTH);
    }
    
    /**
     * Null or empty text, which getUserLadderText returns for a missing file or a read error,
     * shows DEFAULT_TEXT instead. Trimming and adding one newline puts the caret at the start of a
     * fresh last line; trim keeps a leading U+FEFF, since it only removes characters up to the
     * space.
     */
    private void safeSetText(String text) {
        if(text == null || text.isEmpty()) {
            text = DEFAULT_TEXT;
        }
        textArea.setText(text.trim() + "\n");
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    /**
     * Shows the system ladder text so the user can edit it to override defaults or rename entries
     * to add ladders; nothing is written to disk here.
     */
    ActionListener resetToSystemDefaultAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            safeSetText(Ladder.getDefaultLadderText());
        }
    };

    /**
     * Discards edits by re-reading the user file.
     */
    ActionListener reloadFileAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            safeSetText(Ladder.getUserLadderText());
        }
    };


    /**
     * Returns the raw editor text, including any leading U+FEFF from DEFAULT_TEXT.
     */
    String getText() {
        return textArea.getText();
    }

    /**
     * Opens the panel in an OK/Cancel dialog on the event dispatch thread, with the system look
     * and feel, for a standalone view of the editor.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {Dialogs.OK, Dialogs.CANCEL}, "Ladders"), new LaddersEditPanel());
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
