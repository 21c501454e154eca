/*
 * Base class for protein statistics over a selection. calculate adds up a subclass's residueValue
 * for each selected residue of each selected sequence. It then passes each sequence's sum through
 * transformValue and divides it by the region's sequence count. The regional averages are added
 * together and returned. Non-protein input is rejected.
 */
package unnamed;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

abstract class ProteinCalculator {
    private String name;

    ProteinCalculator(String name) {
        this.name = name;
    }

    double calculate(SequenceStatistics.StatisticsParameters parameters, ProgressListener progressListener) {
        // Any sequence type other than amino acid throws before any work is done.
        if(parameters.sequenceType != SequenceType.AMINO_ACID) {
            throw new IllegalArgumentException(name+ "can only be calculated for proteins");
        }
        double total = 0;
        for(SelectedRegion region : parameters.regions) {
            // Dividing each sequence's value by the count gives a mean per region. Two sequences
            // whose transformed values are 10 and 20 add 15.
            int sequenceCount = region.getSelectedSequences().getLength();
            for(Integer alignmentIndex : region.getSelectedSequences()) {
                double sum = 0;
                // Cancellation is checked per sequence and per residue, and returns 0 instead of a
                // partial total.
                if(progressListener.isCanceled()) {
                    return 0;
                }
                CharSequence sequence = parameters.getSequence(alignmentIndex);
                Interval selectedResidues = region.getSelectedResidues();
                for(int position = selectedResidues.getMin(); position < selectedResidues.getMaxExclusive(); position++) {
                    if(progressListener.isCanceled()) {
                        return 0;
                    }
                    // Stops at the sequence end, so a shorter sequence adds fewer residues to its
                    // sum.
                    if(position >= sequence.length()) break;
                    AminoAcidState residue = AminoAcids.getState(sequence.charAt(position));
                    sum += residueValue(residue);
                }
                total += transformValue(sum) / sequenceCount;
            }
        }
        return total;
    }
    abstract double residueValue(AminoAcidState residue);

    abstract double transformValue(double sum);
}
