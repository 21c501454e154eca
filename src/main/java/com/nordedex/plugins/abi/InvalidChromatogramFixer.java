/*
 * Repairs a chromatogram document whose base-call positions are invalid, by asking the user how to
 * proceed and then rebuilding the document to match. promptAndFix builds the options, shows the
 * dialog through askUserForChoice, and passes the chosen value to applyFix; a cancelled dialog
 * gives null, which applyFix returns as is. The sequence-only choice returns a new plain
 * nucleotide sequence with no graph. The reorder choices collect the non-gap residues with their
 * peak positions and qualities, sort them by position, and write a new sequence and graph back
 * into the same document, which must be an AbiOrScfDocument.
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

public class InvalidChromatogramFixer {

    /**
     * Radio-button options for picking the repair; the last accepted choice is saved and restored
     * as a preference.
     */
    static class InvalidChromatogramOptions extends Options {
        private static final OptionValue SEQUENCE_ONLY_OPTION = new OptionValue(
                "SEQUENCE_ONLY",
                "Import sequence information only"
        );
        private static final OptionValue REORDER_POSITIONS_ONLY_OPTION = new OptionValue(
                "REORDER_POSITIONS_ONLY",
                "Reorder the base positions but leave the sequence intact"
        );
        private static final OptionValue REORDER_POSITIONS_AND_RESIDUES_OPTION = new OptionValue(
                "REORDER_POSITIONS_AND RESIDUES",
                "Reorder the base positions and corresponding residues (recommended)"
        );
        static final OptionValue REMOVE_GAPS_OPTION = new OptionValue(
                "REMOVE_GAPS",
                "Reorder the base positions and corresponding residues (recommended)"
        );                   

        /**
         * Holds the user's selection; askUserForChoice returns its value once the dialog is
         * accepted.
         */
        private final RadioOption<OptionValue> makeValidOption;

        InvalidChromatogramOptions() {
            super(ChromatographPlugin.class);
            OptionValue[] allOptions = new OptionValue[] {
                SEQUENCE_ONLY_OPTION, REORDER_POSITIONS_ONLY_OPTION, REORDER_POSITIONS_AND_RESIDUES_OPTION
            };
            // Defaults to reordering positions and residues, laid out vertically with an empty
            // label.
            makeValidOption = addRadioOption("MAKE_VALID", "", allOptions, REORDER_POSITIONS_AND_RESIDUES_OPTION, Alignment.VERTICAL_ALIGN);
            // Runs after the option is added so that a saved choice replaces the default.
            restorePreferences();
        }

        /**
         * Shows the exception message above the option panel and returns the selected value, or
         * null when the dialog is cancelled.
         */
        OptionValue askUserForChoice(final IllegalArgumentException exception) {
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL,
                    "Invalid Chromatogram Information", null, Dialogs.DialogIcon.QUESTION);
            // The anonymous Runnable cannot assign a local variable, so a final AtomicBoolean
            // carries the accepted result back out to the caller.
            final AtomicBoolean accepted = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    GPanel panel = new GPanel();
                    panel.setLayout(new BorderLayout());

                    String messageForUser = exception.getMessage() + "\n\nThis is most likely due to the base call being made in a very low quality region.\n\nHow do you want to proceed?";
                    JComponent topComponent = Dialogs.createTextComponentForDialog(messageForUser, false, dialogOptions);
                    panel.add(topComponent, BorderLayout.NORTH);
                    panel.add(getPanel(), BorderLayout.CENTER);

                    // Any result other than CANCEL counts as acceptance; the "invalidChromatogram"
                    // key lets the user skip the dialog next time.
                    Object dialogResult = Dialogs.showDialogWithDontShowAgain(dialogOptions, panel, "invalidChromatogram", "Remember my preference");
                    if(dialogResult != Dialogs.CANCEL) {
                        // Saved only on acceptance, so a cancelled choice is never remembered.
                        savePreferences();
                        accepted.set(true);
                    }
                }
            });
            return accepted.get() ? makeValidOption.getValue() : null;
        }
    }

    static NucleotideSequenceDocument promptAndFix(NucleotideGraphSequenceDocument document, final IllegalArgumentException exception) {
        InvalidChromatogramOptions options = new InvalidChromatogramOptions();
        return applyFix(document, options.askUserForChoice(exception));
    }

    /**
     * A null selection means the user cancelled, and the method returns null without touching the
     * document.
     */
    static NucleotideSequenceDocument applyFix(NucleotideGraphSequenceDocument document, Options.OptionValue selectedValue) {
        if (selectedValue == null) {
            return null;
        }

        // Builds a separate sequence from the name, description and residues, stamped with the
        // current time; the source document is left unchanged and no trace or qualities are kept.
        if (InvalidChromatogramOptions.SEQUENCE_ONLY_OPTION.equals(selectedValue)) {
            return new DefaultNucleotideSequence(
                    document.getName(),
                    document.getDescription(),
                    document.getCharSequence(),
                    new Date()
            );
        }

        // find order for residues according to their peak positions
        List<BaseEntry> entries = new ArrayList<BaseEntry>();
        SequenceCharSequence sourceSequence = document.getCharSequence();
        int sourceRegionLength = sourceSequence.length();
        // Adds one entry per non-gap residue in sequence order, so the list size equals the
        // non-gap count computed below; quality is 0 when the document has no qualities.
        for (int i = 0; i < sourceRegionLength; i++) {
            char base = sourceSequence.charAt(i);
            if ('-' == base) {
                continue;
            }
            int entryPosition = document.getChromatogramPositionForResidue(i);
            int quality = document.hasSequenceQualities() ? document.getSequenceQuality(i) : 0;
            entries.add(new BaseEntry(base, entryPosition, quality));
        }
        // Collections.sort is stable, so residues with equal peak positions keep their sequence
        // order.
        if (InvalidChromatogramOptions.REMOVE_GAPS_OPTION != selectedValue) {
            // Positions beyond the end of the chromatogram are capped further below
            Collections.sort((List) entries);
        }

        StringBuilder validBases = new StringBuilder();
        // nonGaps equals entries.size(), because both this count and the loop above skip every
        // '-'.
        int nonGaps = sourceRegionLength - CharSequenceUtilities.count('-', sourceSequence);
        int[] validChromatogramPositions = new int[nonGaps];
        int[] validQualities = new int[nonGaps];

        int newIndex = 0;
        // i walks the source including gaps, while newIndex counts only non-gap residues, so the
        // n-th non-gap residue is paired with the n-th sorted entry.
        for (int i = 0; i < sourceRegionLength; i++) {
            if ('-' == sourceSequence.charAt(i)) {
                continue;
            }
            BaseEntry entry = entries.get(newIndex);

            // Example with bases A, C, G at peaks 10, 30, 20: positions-and-residues gives A@10,
            // G@20, C@30, while positions-only keeps the bases in order and gives A@10, C@20,
            // G@30, with quality taken from the original index.
            boolean reorderResidues = InvalidChromatogramOptions.REORDER_POSITIONS_AND_RESIDUES_OPTION.equals(selectedValue);
            validBases.append(reorderResidues ? entry.base : sourceSequence.charAt(i));
            validQualities[newIndex] = reorderResidues ? entry.quality : document.hasSequenceQualities() ? document.getSequenceQuality(i) : 0;
            // With a chromatogram length of 500, a peak at 512 becomes 499, the last valid trace
            // index.
            validChromatogramPositions[newIndex] = Math.min(entry.position, document.getChromatogramLength() - 1);
            newIndex++;
        }

        // The raw trace values are reused as they are; only the peak positions, qualities and
        // residues change.
        int[][] chromatogramValues = DefaultNucleotideGraph.getChromatogramValues(document);
        // Qualities are passed as null when the source had none, even though validQualities was
        // filled with zeros.
        DefaultNucleotideGraph graph = new DefaultNucleotideGraph(
                chromatogramValues,
                validChromatogramPositions,
                document.hasSequenceQualities() ? validQualities : null,
                nonGaps,
                document.getChromatogramLength()
        );

        assert validBases.length() == nonGaps;

        // Keeps the existing annotations and attaches the new graph; the same document instance is
        // returned, and any type other than AbiOrScfDocument throws ClassCastException here.
        SequenceCharSequence validSequence = SequenceCharSequence.valueOf(validBases.toString());
        ((AbiOrScfDocument) document).setSequenceAndAnnotationsAndGraph(validSequence, document.getSequenceAnnotations(), graph);
        return document;
    }

    /**
     * Natural ordering is by peak position alone; base and quality move with the position when
     * entries are sorted.
     */
    private static class BaseEntry implements Comparable {
        private final char base;
        private final int position;
        private final int quality;

        BaseEntry(char base, int position, int quality) {
            this.base = base;
            this.position = position;
            this.quality = quality;
        }

        /**
         * Explicit comparisons avoid the int overflow that subtracting two positions could cause.
         */
        public int compareByPosition(BaseEntry other) {
            if (this.position < other.position) return -1;
            if (this.position > other.position) return 1;
            return 0;
        }

        public int compareTo(Object o) {
            return compareByPosition((BaseEntry) o);
        }
    }
}
