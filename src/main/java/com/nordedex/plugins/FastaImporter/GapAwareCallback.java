/*
 * Makes a first pass over imported sequences to decide how they should be imported, without
 * building any documents. add tracks the longest length, whether all lengths agree, whether any
 * gap character appears, the count and the most recent sequence type. isAmbiguous then turns these
 * into a yes or no on importing as an alignment, asking the user only when gaps appear but lengths
 * differ. The user's answer is saved as a preference.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jebl.evolution.io.ImmediateSequenceImporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;

class GapAwareCallback implements ImmediateSequenceImporter.Callback {
    /**
     * Marks maxLength before any sequence is added, so the first sequence always counts as
     * matching.
     */
    private final int unsetLength = -1;
    private SequenceType sequenceType = null;

    private int maxLength = unsetLength;
    private boolean allSameLength = true;
    private boolean hasGap = false;
    private int count = 0;

    public void add(Sequence sequence) {
        // Each call overwrites this, so the type of the last sequence added is what is kept.
        sequenceType = sequence.getSequenceType();
        int length = sequence.getLength();
        int currentHighest = maxLength;
        if(allSameLength) {
            // Lengths are compared with the longest so far: lengths 5 then 7 clear the flag and
            // raise maxLength to 7. Once cleared, the flag stays cleared.
            allSameLength = currentHighest == unsetLength || currentHighest == length;
        }
        if(currentHighest < length) {
            maxLength = length;
        }
        // Once a gap has been found, later sequences are not scanned.
        if(!hasGap) {
            hasGap  = containsGap(sequence);
        }

        count++;
    }

    int getCount() {
        return count;
    }

    int getMaxLength() {
        return maxLength;
    }

    SequenceType getSequenceType() {
        return sequenceType;
    }

    private static boolean containsGap(Sequence sequence) {
        if(sequence instanceof BasicSequence) {
            for(byte character : ((BasicSequence)sequence).getSequenceCharacters()) {
                if(((char) character) == '-') {
                    return true;
                }
            }
            return false;
        } else {
            return sequence.getString().contains("-");
        }
    }

    boolean isAmbiguous() {
        boolean asAlignment = false;
        if(hasGap && !allSameLength) {
            asAlignment = askUserAsAlignment();
        }
        // Equal lengths across more than one sequence mean alignment: two sequences of length 10
        // give true without asking. A single sequence always gives false, since its length always
        // agrees and no dialog is shown.
        return count != 1 && allSameLength || (hasGap && asAlignment);
    }

    private boolean askUserAsAlignment() {
        final AtomicBoolean result = new AtomicBoolean();
        try {
            // invokeAndWait blocks until the dialog closes on the Swing thread; if the wait is
            // interrupted or the dialog throws, the result stays false, meaning separate
            // sequences.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    result.set(AmbiguityDialog.showAlignmentDialog());
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result.get();
    }

    private static class AmbiguityDialog {

        /**
         * FastaImporter is in this package, so this is the same preference node that
         * DuplicateNameResolver uses, under its own key.
         */
        private static final Preferences preferences = Preferences.userNodeForPackage(FastaImporter.class);
        static boolean showAlignmentDialog() {
            JPanel panel = new GPanel(new GridLayout(3, 1));
            panel.add(new JLabel("Some sequences contain gaps but not all sequences are of the same length"));
            ButtonGroup group = new ButtonGroup();
            JRadioButton asContigs = new JRadioButton("Import as separate sequences (Remove gaps)");
            group.add(asContigs);
            panel.add(asContigs);
            JRadioButton asAlignment = new JRadioButton("Import as an alignment (Pad sequences with trailing gaps)");
            group.add(asAlignment);
            panel.add(asAlignment);
            // The button group keeps the two choices exclusive, and the saved choice, which
            // defaults to alignment, is preselected.
            asAlignment.setSelected(preferences.getBoolean("asAlignment",true));
            JOptionPane.showMessageDialog(null, panel, "Ambiguous Contents", JOptionPane.QUESTION_MESSAGE);
            preferences.putBoolean("asAlignment", asAlignment.isSelected());
            return asAlignment.isSelected();
        }
    }
}
