/*
 * Handles the OK button of the new-sequence dialog. It strips whitespace from the typed text and
 * keeps only characters that the chosen sequence type accepts as residues, apart from '-'. If any
 * characters were dropped, it asks the user to confirm. After that it saves the option
 * preferences, starts a SequenceCreationThread with the filtered residues and a progress frame,
 * and closes the dialog; that thread reads the name, description and organism through this
 * listener's fields.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

class CreateSequenceListener implements ActionListener {
    /**
     * Fields are package-visible so SequenceCreationThread can reach the dialog and the option
     * objects after this handler has returned.
     */
    final NewSequencePlugin.NewSequenceDialog dialog;
    final NewSequencePlugin plugin;
    final JTextArea sequenceTextArea;
    final Options.ComboBoxOption typeOption;
    final Options options;
    final Options.StringOption nameOption;
    final Options.StringOption descriptionOption;
    final Options newOligoOptions;
    final JCheckBox circularBox;
    final Options.StringOption organismOption;

    CreateSequenceListener(NewSequencePlugin.NewSequenceDialog dialog, NewSequencePlugin plugin, JTextArea sequenceTextArea, Options.ComboBoxOption typeOption, Options options, Options.StringOption nameOption, Options.StringOption descriptionOption, Options newOligoOptions, JCheckBox circularBox, Options.StringOption organismOption) {
        this.dialog = dialog;
        this.plugin = plugin;
        this.sequenceTextArea = sequenceTextArea;
        this.typeOption = typeOption;
        this.options = options;
        this.nameOption = nameOption;
        this.descriptionOption = descriptionOption;
        this.newOligoOptions = newOligoOptions;
        this.circularBox = circularBox;
        this.organismOption = organismOption;
    }

    public void actionPerformed(ActionEvent e) {
        String sequence = sequenceTextArea.getText().replaceAll("\\s","");
        StringBuilder validSequence = new StringBuilder();
        String invalidCharactersUsed = "";
        boolean thereAreInvalidCharacters = false;

        final char[] chars = sequence.toCharArray();
        // Maps the selected combo value back to its enum constant; a value that matches no
        // constant throws IllegalStateException.
        final NewSequencePlugin.NewSequenceType newSequenceType = NewSequencePlugin.NewSequenceType.getNewSequenceType((Options.OptionValue) typeOption.getValue());
        for (char c : chars) {
            // A null state means the chosen type's alphabet has no such residue, and '-' is
            // rejected as well, so gaps are dropped. For "AC-G-T" the kept text is "ACGT" and the
            // listed invalid text is "-", because each character is listed only once, in order of
            // first use.
            if (newSequenceType.getType().getState(c) == null || c == ' ' || c == '-') {
                thereAreInvalidCharacters = true;
                if (!invalidCharactersUsed.contains("" + c)) {
                    invalidCharactersUsed = invalidCharactersUsed + c;
                }
            } else {
                validSequence.append(c);
            }
        }

        if (thereAreInvalidCharacters) {
            int optionChoiceMade =
                    JOptionPane.showOptionDialog(dialog, "The text contains characters which are not valid " + newSequenceType + " residues.\n" +
                            "Invalid characters used: " + invalidCharactersUsed.replace(" ", "[space]") + "\n\n" +
                            "These will be removed " +
                            "from the sequence", "Invalid residues", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);

            // Choosing Cancel or closing the warning returns with the dialog still open and its
            // text unchanged.
            if (optionChoiceMade != JOptionPane.OK_OPTION) {
                return;
            }
        }

        options.savePreferences();

        ProgressFrame progressFrame = new ProgressFrame("Creating New Sequence", "Creating new sequence...");
        // Document creation runs off the event thread; the dialog is hidden and disposed right
        // after start, without waiting for the thread.
        Thread creatingSequenceThread = new SequenceCreationThread(this, "Creating new sequence", newSequenceType, validSequence, progressFrame);
        creatingSequenceThread.start();
        dialog.setVisible(false);
        dialog.dispose();
    }
}
