/*
 * Computes one numeric statistic over the residues of the viewer's statistics selection, summing a
 * per-residue value that each subclass defines. getStatisticsSections first checks the alphabet.
 * It then runs calculateTotal twice, once on the forward strand and once on the complement, and
 * wraps the results in a single section. calculateTotal maps each character to a jebl state and
 * gives it to getResidueValue. It then applies transform to each sequence's sum. Any size limit or
 * cancellation makes the whole result an empty list.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

abstract class SequenceStatisticsCalculator {

    /**
     * The name is used only in the alphabet mismatch error message.
     */
    private String name;
    private SequenceDocument.Alphabet alphabet;

    SequenceStatisticsCalculator(String name, SequenceDocument.Alphabet alphabet) {
        this.name = name;
        this.alphabet = alphabet;
    }

    /**
     * @param retriever the source of data for the calculation
     * @param selection selected intervals to calculate for
     * @param strand whether to get nucleotide complement for calculations
     * @param progressListener listens for cancel events
     * @return the calculated value
     * @throws DocumentOperationException if a condition occurs where we want to stop calculating
     */
    Double calculateTotal(
            SequenceGraph.SequencePropertyRetriever retriever, SequenceSelection selection, boolean strand,
            ProgressListener progressListener
    ) throws DocumentOperationException {
        // This is an unchecked exception, so the caller's DocumentOperationException handler would
        // not catch it; getStatisticsSections avoids it by checking the alphabet first.
        if(retriever.getAlphabet() != alphabet) {
            throw new IllegalArgumentException(name + " can only be calculated for " + alphabet);
        }
        double value = 0;

        for(SequenceSelection.SelectionInterval interval : selection.getIntervals(false)) {
            int numberOfSequences = interval.getSequencesRange().getLength();
            // A range covering more than 1000 sequences aborts the whole calculation, not just
            // that interval.
            if(numberOfSequences > 1000) {
                throw new DocumentOperationException("For performance reasons, disable calculations on lots of sequences.");
            }
            for(int sequenceIndex : interval.getSequencesRange()) {
                double intervalValue = 0;
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Sequence index -1 gets an extra guard: if the longest sequence exceeds 100000
                // residues, the calculation stops before reading it.
                if(sequenceIndex == -1) {
                    if(retriever.getMaximumSequenceLength() > 100000) {
                        throw new DocumentOperationException("Prevent hangs from big consensus sequences that are still being calculated.");
                    }
                }
                CharSequence charSequence = retriever.getSequenceCharSequence(sequenceIndex);
                Interval range = interval.getResidueInterval();
                // The residue interval is shared by every sequence in the range, so one interval
                // longer than 10000 stops everything.
                if(range.getLength() > 10000) {
                    throw new DocumentOperationException("For performance reasons, disable on big sequences.");
                }
                // RNA detection runs only for nucleotide statistics, and its result is passed
                // through to getResidueValue.
                boolean isRna = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && SequenceUtilities.isPredominantlyRna(charSequence, 10000);
                for (int j = range.getMin(); j < range.getMaxExclusive(); j++) {
                    if (progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    // In an alignment, a sequence can be shorter than the selected interval;
                    // residues past its end are skipped rather than read.
                    if(j >= charSequence.length())break;
                    char residueChar = charSequence.charAt(j);
                    State state;
                    if(alphabet == SequenceDocument.Alphabet.PROTEIN) {
                        state = AminoAcids.getState(residueChar);
                    }
                    else {
                        state = Nucleotides.getState(residueChar);
                        // Unrecognised characters keep a null state, which goes to getResidueValue
                        // uncomplemented together with the raw character.
                        if(state != null && strand) {
                            NucleotideState nucleotideState = (NucleotideState) state;
                            state = Nucleotides.getComplementaryState(nucleotideState);
                        }
                    }
                    intervalValue += getResidueValue(state, residueChar, isRna);
                }
                // Each sequence's transformed sum is divided by the range size, giving a mean per
                // interval. For example, 2 sequences transforming to 100 and 200 add 50 + 100 =
                // 150. Separate intervals are then added together, not averaged.
                value += transform(intervalValue)/numberOfSequences;
            }
        }
        return value;
    }

    abstract double getResidueValue(State state, char residueChar, boolean isRna);

    /**
     * Performs transformations of the numeric value for this statistic.
     *
     * @param val The value to transform.
     * @return the transformed value.
     */
    abstract double transform(double val);

    abstract String formatValue(SequenceViewerExtension.PropertyRetrieverAndEditor document, double value, double complementValue);

    /**
     * @return the maximum value to allow. Also refer to {@link #transform(double)}.
     */
    abstract double getMaximumValue();


    /**
     * Yields at most one section, and none if the document's alphabet differs, a limit is hit, or
     * the user cancels.
     */
    public List<SequenceViewerExtension.StatisticsSection> getStatisticsSections(
            SequenceViewerExtension.PropertyRetrieverAndEditor visibleDocument,
            ProgressListener progressListener)
    {
        if(visibleDocument.getAlphabet() != alphabet) {
            return Collections.emptyList();
        }
        double forwardStrand;
        double backStrand;
        try {
            // For protein the strand flag is ignored, so both passes give the same value; the
            // second pass only differs for nucleotides.
            forwardStrand = calculateTotal(visibleDocument, visibleDocument.getSelectionForStatistics(), false, progressListener);
            backStrand = calculateTotal(visibleDocument, visibleDocument.getSelectionForStatistics(), true, progressListener);
        } catch (DocumentOperationException ignored) {
            return Collections.emptyList();
        }
        if (progressListener.isCanceled())
            return Collections.emptyList();
        // The section's numeric value is the forward-strand result, and the complement is used
        // only in the formatted text.
        String sectionName = visibleDocument.getAlphabet() == SequenceDocument.Alphabet.PROTEIN ? "protein weight" : "nucleotides weight";
        return Collections.singletonList(new SequenceViewerExtension.StatisticsSection(
                sectionName,
                forwardStrand,
                formatValue(visibleDocument, forwardStrand, backStrand),
                getMaximumValue()));
    }

    /**
     * Returns true when every interval spans at most one sequence and all of them name the same
     * index. -2 marks "no index seen yet", and an empty selection also returns true.
     */
    static boolean isSingleSequenceSelection(SequenceViewerExtension.PropertyRetrieverAndEditor document) {
        int lastSequenceIndex = -2;
        for (SequenceSelection.SelectionInterval interval : document.getSelectionForStatistics().getIntervals(false)) {
            if(interval.getSequencesRange().getLength() > 1) {
                return false;
            }
            int sequenceIndex = interval.getSequencesRange().getMin();
            if (lastSequenceIndex == -2) {
                lastSequenceIndex = sequenceIndex;
            } else {
                if(lastSequenceIndex != sequenceIndex) {
                    return false;
                }
            }
        }
        return true;
    }
}
