/*
 * Repairs a chromatogram document whose base information was rejected, first asking the user how
 * to proceed and then rebuilding the sequence and graph. resolveInvalidChromatogram shows the
 * InvalidChromatogramOptions dialog, which yields the chosen value or null on cancel, and passes
 * that choice to applyRepairOption. That method either returns a plain sequence without trace
 * data, or collects the non-gap residues with their chromatogram positions and qualities. In that
 * second case it sorts the residues by position unless gap removal was chosen, then writes the new
 * sequence, qualities and base positions back into the same document.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ChromatogramReorderer {

    static class InvalidChromatogramOptions extends Options {

        private static final OptionValue SEQUENCE_ONLY_VALUE = new OptionValue("SEQUENCE_ONLY", "Import sequence information only");
        private static final OptionValue REORDER_POSITIONS_ONLY_VALUE = new OptionValue("REORDER_POSITIONS_ONLY", "Reorder the base positions but leave the sequence intact");
        private static final OptionValue REORDER_AND_RESIDUES_VALUE = new OptionValue("REORDER_POSITIONS_AND RESIDUES", "Reorder the base positions and corresponding residues (recommended)");
        static final OptionValue REMOVE_GAPS_VALUE = new OptionValue("REMOVE_GAPS", "Reorder the base positions and corresponding residues (recommended)");

        private final RadioOption<OptionValue> repairOption;


        InvalidChromatogramOptions() {
            super(ChromatographPlugin.class);
            OptionValue[] repairOptions = new OptionValue[]{
                    SEQUENCE_ONLY_VALUE,
                    REORDER_POSITIONS_ONLY_VALUE,
                    REORDER_AND_RESIDUES_VALUE,
            };
            // Offers three choices with reorder-and-residues as the default; restorePreferences
            // then replaces the default with any choice saved earlier.
            repairOption = addRadioOption("MAKE_VALID", "", repairOptions, REORDER_AND_RESIDUES_VALUE, Alignment.VERTICAL_ALIGN);
            restorePreferences();
        }

        /**
         * Builds and shows the dialog on the UI thread through invokeNowOrWait, which blocks until
         * the dialog closes; the AtomicBoolean carries the outcome out of the Runnable.
         */
        OptionValue askUserForRepair(final IllegalArgumentException e) {
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Invalid Chromatogram Information", null, Dialogs.DialogIcon.QUESTION);
            final AtomicBoolean optionsApproved = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    JPanel mainPanel = new GPanel();
                    mainPanel.setLayout(new BorderLayout());
                    JComponent label = Dialogs.createTextComponentForDialog(e.getMessage() + "\n\nThis is most likely due to the base call being made in a very low quality region.\n\nHow do you want to proceed?", false, dialogOptions);
                    mainPanel.add(label, BorderLayout.NORTH);
                    mainPanel.add(getPanel(), BorderLayout.CENTER);
                    // Any result other than CANCEL counts as approval, and saving the preferences
                    // makes the next dialog open with this same choice.
                    if (Dialogs.showDialogWithDontShowAgain(dialogOptions, mainPanel, "invalidChromatogram", "Remember my preference") != Dialogs.CANCEL) {
                        savePreferences();
                        optionsApproved.set(true);
                    }
                }
            });

            // Read only after invokeNowOrWait has returned, so the flag reflects the closed
            // dialog; null tells the caller the user cancelled.
            return optionsApproved.get() ? repairOption.getValue() : null;
        }
    }

    static NucleotideSequenceDocument resolveInvalidChromatogram(NucleotideGraphSequenceDocument doc, IllegalArgumentException e) {
        InvalidChromatogramOptions options = new InvalidChromatogramOptions();
        Options.OptionValue repairOption = options.askUserForRepair(e);
        return applyRepairOption(doc, repairOption);
    }

    static NucleotideSequenceDocument applyRepairOption(NucleotideGraphSequenceDocument doc, Options.OptionValue repairOption) {
        // A null choice means the user cancelled, and the caller receives null instead of a
        // document.
        if (repairOption == null) {
            return null;
        } else if (InvalidChromatogramOptions.SEQUENCE_ONLY_VALUE.equals(repairOption)) {
            // Keeps the characters as they are, drops all chromatogram data, and stamps the new
            // sequence with the current time.
            return new DefaultNucleotideSequence(doc.getName(), doc.getDescription(), doc.getCharSequence(), new Date());
        }

        List<PositionedResidue> residues = new ArrayList<PositionedResidue>();
        SequenceCharSequence chars = doc.getCharSequence();
        int length = chars.length();
        // First pass: each non-gap residue is stored with its chromatogram position and its
        // quality, or 0 when the document has none; both lookups use the index into the gapped
        // chars.
        for (int i = 0; i < length; i++) {
            char c = chars.charAt(i);
            if ('-' == c) {
                continue;
            }
            int chromPosition = doc.getChromatogramPositionForResidue(i);
            int quality = doc.hasSequenceQualities() ? doc.getSequenceQuality(i) : 0;
            residues.add(new PositionedResidue(c, chromPosition, quality));
        }

        if (repairOption != InvalidChromatogramOptions.REMOVE_GAPS_VALUE) {
            // Orders residues by ascending position, and Collections.sort is stable, so equal
            // positions keep their sequence order; for example, A at 10, C at 30 and G at 20
            // become A(10), G(20), C(30).
            Collections.sort(residues);
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Equals residues.size(), because both passes skip the same '-' characters.
        int sequenceLength = length - CharSequenceUtilities.count('-', chars);
        int[] basePositions = new int[sequenceLength];
        int[] qualities = new int[sequenceLength];

        // residues holds no gap characters, so it is indexed separately from chars
        int residueIndex = 0;
        for (int i = 0; i < length; i++) {
            if ('-' == chars.charAt(i)) {
                continue;
            }
            PositionedResidue residue = residues.get(residueIndex);

            // Only reorder-and-residues takes characters and qualities from the sorted list; every
            // other choice keeps them in their original order and takes only the positions from
            // it. Continuing the example, positions-only gives A, C, G at 10, 20, 30, while
            // reorder-and-residues gives A, G, C at 10, 20, 30.
            boolean reorderResidues = InvalidChromatogramOptions.REORDER_AND_RESIDUES_VALUE.equals(repairOption);
            stringBuilder.append(reorderResidues ? residue.residue : chars.charAt(i));

            qualities[residueIndex] = reorderResidues
                    ? residue.quality
                    : doc.hasSequenceQualities() ? doc.getSequenceQuality(i) : 0;

            // Clamps each position to the last trace index; for a chromatogram of length 1000,
            // position 1005 becomes 999.
            basePositions[residueIndex] = Math.min(residue.position, doc.getChromatogramLength() - 1);

            residueIndex++;
        }


        int[][] chromatogramValues = DefaultNucleotideGraph.getChromatogramValues(doc);
        // The quality array is passed only when the original document had qualities; otherwise the
        // graph gets null.
        DefaultNucleotideGraph graph = new DefaultNucleotideGraph(chromatogramValues, basePositions,
                doc.hasSequenceQualities() ? qualities : null, sequenceLength, doc.getChromatogramLength());
        assert stringBuilder.length() == sequenceLength;
        // The new gapless text, the existing annotations and the new graph replace the document's
        // content in place through the cast below, which requires doc to be an AbiOrScfDocument.
        SequenceCharSequence newChars = SequenceCharSequence.valueOf(stringBuilder.toString());

        ((AbiOrScfDocument) doc).setSequenceAndAnnotationsAndGraph(newChars, doc.getSequenceAnnotations(), graph);

        return doc;
    }

    /**
     * Implements raw Comparable, so compareTo casts its argument and throws ClassCastException for
     * any other type.
     */
    private static class PositionedResidue implements Comparable {
        private final char residue;
        private final int position;
        private final int quality;

        PositionedResidue(char residue, int position, int quality) {
            this.residue = residue;
            this.position = position;
            this.quality = quality;
        }

        /**
         * Orders by position alone, ignoring residue and quality, and compares explicitly instead
         * of subtracting, so large values cannot overflow.
         */
        public int compareByPosition(PositionedResidue other) {
            if(position < other.position) {
                return -1;
            } else if(position > other.position) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object o) {
            return compareByPosition((PositionedResidue)o);
        }
    }
}
