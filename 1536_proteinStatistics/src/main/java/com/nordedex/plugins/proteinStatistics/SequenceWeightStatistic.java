/*
 * Computes one weight-style statistic over the sequences selected in a viewer and returns it as a
 * single statistics section. Subclasses supply the value of each residue, optional per-sequence
 * and total adjustments, the display formatting and a reference value. calculate walks each
 * selection interval, each sequence in it and each residue, and sums the residueValue results.
 * getStatisticsSections runs calculate twice, once on plain states and once on complementary
 * nucleotide states, and passes both results to formatValue.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.PropertyRetrieverAndEditor;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsMethod;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

abstract class SequenceWeightStatistic {
    private final String name;
    private final SequenceDocument.Alphabet alphabet;
    private final DocumentField field;

    SequenceWeightStatistic(String name, String description, SequenceDocument.Alphabet alphabet, String help) {
        this.name = name;
        this.alphabet = alphabet;
        // The statistic's name serves as both the field id and its display name, and the field
        // holds Double values.
        this.field = new DocumentField(name, description, name, Double.class, true, false, true, help);
    }

    /**
     * Throws IllegalArgumentException on an alphabet mismatch before doing any work. Any limit
     * breach or cancellation ends the whole calculation with a DocumentOperationException rather
     * than returning a partial sum.
     */
    Double calculate(PropertyRetrieverAndEditor propertyRetriever, SequenceSelection selection, final boolean useComplement, ProgressListener progressListener) throws DocumentOperationException {
        StatisticsMethod statisticsMethod = propertyRetriever.getStatisticsMethod();
        if(propertyRetriever.getAlphabet() != alphabet) {
            throw new IllegalArgumentException(name + " can only be calculated for " + alphabet);
        }
        double weight = 0;
        long numSites = 0;
        
        for(SequenceSelection.SelectionInterval selectionInterval : selection.getIntervals(false)) {
            // numSites counts sequences, not residues, and it accumulates across intervals.
            // Because the 1000 limit is checked right after each interval is added, a selection
            // that exceeds it fails before that interval's sequences are read.
            numSites += selectionInterval.getSequencesRange().getLength();

            if (numSites > 1000) {
                throw new DocumentOperationException("For performance reasons, disable calculations on lots of sequences.");
            }

            for(int sequenceIndex : selectionInterval.getSequencesRange()) {
                double valueForThisSequence = 0;
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if (sequenceIndex == -1 && propertyRetriever.getMaximumSequenceLength() > 100000) {
                    //for consensus sequence we can't get the length when the alignment is being calculated so we can't check for big sequences.  This can lead to hangs!
                    throw new DocumentOperationException("Prevent hangs from big consensus sequences that are still being calculated.");
                }
                Interval residueInterval = selectionInterval.getResidueInterval();
                // The residue interval belongs to the selection interval, so every sequence in the
                // range is checked against the same span.
                if (residueInterval.getLength() > 100000) {
                    throw new DocumentOperationException("For performance reasons, disable on big sequences.");
                }
                CharSequence sequenceCharSequence = propertyRetriever.getSequenceCharSequence(sequenceIndex);

                final boolean isCircular = propertyRetriever.isCircularSequence(sequenceIndex);
                // A circular selection that runs past the end is read from the sequence appended
                // to itself. For example, with length 100 and residues 90 to 109, charAt 100 to
                // 109 returns residues 0 to 9.
                if(isCircular && residueInterval.getMaxExclusive() > sequenceCharSequence.length()) {
                    // Multiplying by 2L keeps the length check from overflowing int before it is
                    // compared.
                    if((sequenceCharSequence.length()*2L) > Integer.MAX_VALUE) {
                        throw new DocumentOperationException("Disabled for exceptionally long circular sequences because of numeric limitations");
                    }
                    StringBuilder builder = new StringBuilder(sequenceCharSequence.length() * 2);
                    builder.append(sequenceCharSequence).append(sequenceCharSequence);
                    sequenceCharSequence = builder;
                }
                // RNA detection runs once per sequence, and only for the nucleotide alphabet. It
                // runs on the doubled text when the sequence was wrapped.
                boolean isRna = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && SequenceUtilities.isPredominantlyRna(sequenceCharSequence, 10000);
                for(int residueNumber = residueInterval.getMin(); residueNumber < residueInterval.getMaxExclusive(); residueNumber++) {
                    if(progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    // A linear sequence whose selection extends past its end contributes only the
                    // residues it actually has.
                    if (residueNumber >= sequenceCharSequence.length()) {
                        break;//reached the end of the linear sequence
                    }
                    char residueChar = sequenceCharSequence.charAt(residueNumber);

                    State state;
                    if (alphabet == SequenceDocument.Alphabet.PROTEIN) {
                        state = AminoAcids.getState(residueChar);
                    } else {
                        NucleotideState temp = Nucleotides.getState(residueChar);
                        // The complement is applied only to nucleotide states. An unrecognised
                        // character yields a null state, which is passed on to residueValue
                        // together with the raw character.
                        state = temp != null && useComplement ? Nucleotides.getComplementaryState(temp) : temp;
                    }
                    valueForThisSequence += residueValue(state, residueChar, isRna);
                }

                valueForThisSequence = adjustSequenceValue(valueForThisSequence);
                // Under Mean, adjustTotal is applied to each sequence before summing. So values of
                // 10 and 20 give (adjustTotal(10) + adjustTotal(20)) / 2.
                if (statisticsMethod == StatisticsMethod.Mean) {
                    valueForThisSequence = adjustTotal(valueForThisSequence);
                }
                weight += valueForThisSequence;
            }
        }
        // Total applies adjustTotal once to the whole sum. Any other method returns the raw sum.
        if(statisticsMethod == StatisticsMethod.Total) {
            weight = adjustTotal(weight);
        } else if (statisticsMethod == StatisticsMethod.Mean && numSites > 0) {
            weight /= numSites;
        }
        return weight;
    }

    /**
     * Receives the mapped state, which may be null, the original character and whether the
     * sequence is mostly RNA. The returned value is added to the running sequence total.
     */
    abstract double residueValue(State state, char charValue, boolean isRna);

    /**
     * The default leaves the sequence sum unchanged.
     */
    double adjustSequenceValue(double valueForThisSequence) {
        return valueForThisSequence;
    }

    /**
     * The default leaves the value unchanged. It is applied per sequence under Mean and once
     * overall under Total.
     */
    double adjustTotal(double total) {
        return total;
    }

    /**
     * Receives the plain result and the complement result so that both can be shown.
     */
    abstract String formatValue(PropertyRetrieverAndEditor propertyRetriever, double valueForThisSequence, double realValueForThisSequence);

    abstract double getReferenceValue();

    /**
     * Returns an empty list when the alphabet differs, when either calculation throws, or when
     * progress was canceled. The early alphabet check means calculate's IllegalArgumentException
     * is not reached from here.
     */
    public List<StatisticsSection> getStatisticsSections(PropertyRetrieverAndEditor propertyRetriever, ProgressListener pl) {
        if (propertyRetriever.getAlphabet() != alphabet) {
            return Collections.emptyList();
        }
        double calculatedWeight;
        double calculatedWeightComplement;
        try {
            calculatedWeight = calculate(propertyRetriever, propertyRetriever.getSelectionForStatistics(), false, pl);
            calculatedWeightComplement = calculate(propertyRetriever, propertyRetriever.getSelectionForStatistics(), true, pl);
        } catch (DocumentOperationException e) {
            return Collections.emptyList();
        }

        if(pl.isCanceled()) {
            return Collections.emptyList();
        }

        // The title depends on the alphabet. The section stores the plain result in the field,
        // while the complement result appears only in the formatted text.
        String title = propertyRetriever.getAlphabet() == SequenceDocument.Alphabet.PROTEIN ? "protein weight" : "nucleotides weight";
        DocumentFieldAndValue documentFieldAndValue = new DocumentFieldAndValue(field, calculatedWeight);
        return Collections.singletonList(new StatisticsSection(
                title,
                calculatedWeight,
                formatValue(propertyRetriever, calculatedWeight, calculatedWeightComplement),
                getReferenceValue(),
                Collections.singletonList(documentFieldAndValue)));

    }

    /**
     * Returns true when every interval spans at most one sequence and all intervals start at the
     * same index. An empty selection also returns true.
     */
    static boolean isSingleSequence(PropertyRetrieverAndEditor propertyRetriever) {
        // -2 marks "not yet set", because -1 is a real sequence index used for the consensus.
        int referenceSequenceIndex = -2;
        //calculates if the selection is a single sequence.
        for(SelectionInterval selectionInterval : propertyRetriever.getSelectionForStatistics().getIntervals(false)) {
            if(selectionInterval.getSequencesRange().getLength() > 1) {
                return false;
            }
            int sequenceNumber = selectionInterval.getSequencesRange().getMin();
            if(referenceSequenceIndex == -2) {
                referenceSequenceIndex = sequenceNumber;
                continue;
            }
            if(referenceSequenceIndex != sequenceNumber) {
                return false;
            }
        }
        return true;
    }
    /**
     * The suffix is omitted for a single sequence, and also under Total, since then the value is
     * not averaged.
     */
    public static String getMeanSuffix(PropertyRetrieverAndEditor propertyRetriever) {
        boolean singleSequence = isSingleSequence(propertyRetriever);
        return singleSequence || propertyRetriever.getStatisticsMethod() == StatisticsMethod.Total ? "" : " (mean)";
    }
}
