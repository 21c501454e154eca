package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentUtilities;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.design.designrun.Primer3InputProvider;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.primer3io.ExplainSummary;
import com.nordedex.plugins.primerDesign.primer3io.ImmutableOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Executable;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Runs Primer3 with increasing result sizes and flags primers with too many binding sites.
 */
public class Primer3Runner {


    /**
     * Receives the final Primer3 output of a run only when that output has no SEQUENCE entries.
     */
    public interface Primer3OutputHandler {
        /**
         * The implementation should handle the {@link com.nordedex.plugins.primerDesign.primer3io.Primer3Output}
         * any way it sees fit.
         * @param output should be the result of a primer3 run
         */
        void handleOutput(Primer3Output output) throws DocumentOperationException;
    }

    @Nullable
    private String label;
    //This handler is responsible for consuming the result of a primer3 run
    private Primer3OutputHandler outputHandler;

    public Primer3Runner(@Nullable String label, Primer3OutputHandler outputHandler) {
        this.outputHandler = outputHandler;
        this.label = label;
    }

    public static class Primer3OutputConsumer implements Primer3OutputHandler{

        private ExplainSummary writer = new ExplainSummary();

        @Override
        public void handleOutput(Primer3Output output) throws DocumentOperationException{
            writer.addResult(output);
        }

        public ExplainSummary getWriter() {
            return writer;
        }
    }

    /**
     * Runs primer3 with the sizes 1, 2, 4, ... up to requestedNumberOfPrimers, stopping early once a partial
     * output contains primers that are not flagged as unsuitable.
     * @param requestedNumberOfPrimers the largest size to run primer3 with
     */
    public Primer3Result run(int requestedNumberOfPrimers, Primer3InputProvider provider, CharSequence sequence,
                                         ProgressListener progress) throws DocumentOperationException {
        setProgressMessage("Designing Primers...", progress);
        ImmutableOutput partialOutput = null;
        List<Integer> unsuitablePrimerIndices = null;
        // We run primer3 with the numbers [1 2 4 8] where 8 == requestedNumberOfPrimers
        // the loop breaks out if a partial output has enough suitable primers
        List<Integer> requestedSizes = new ArrayList<>(halvingSequence(requestedNumberOfPrimers));
        // halvingSequence gives descending sizes, e.g. 8 gives [8, 4, 2, 1], so reversing runs the
        // smallest request first.
        Collections.reverse(requestedSizes);  // ascending order
        for (int currentSize: requestedSizes) {
            partialOutput = Primer3Executable.run(provider.buildSettings(currentSize), progress);

            // find primers with too many binding sites
            unsuitablePrimerIndices = findMisprimingIndices(partialOutput, currentSize,
                    provider.getSequenceMapping(), sequence);
            // Only a partial output can end the loop early; otherwise the run goes on to the full
            // requested size.
            if(partialOutput.isPartial()) {
                // Stops once at least one returned pair is not flagged, so the smallest size that
                // yields a usable pair is kept.
                if(unsuitablePrimerIndices.size() < partialOutput.getNumReturned()) {
                    break;
                }
            }
        }
    
        // The handler only sees outputs without SEQUENCE entries; partialOutput is the last run
        // made, never null since the size list is never empty.
        if (partialOutput.getCount(OutputTag.SEQUENCE) == 0){
            this.outputHandler.handleOutput(partialOutput);}

        progress.setProgress(1);
        // The flagged indices belong to the same run as the output, so they index its pairs
        // directly.
        return new Primer3Result(partialOutput, unsuitablePrimerIndices);
    }

    static List<Integer> halvingSequence(int initialValue) {
        // Zero or negative sizes are rejected, so run always makes at least one Primer3 call.
        if(initialValue > 0) {
            List<Integer> result = new ArrayList<>();
            int value = initialValue;
            while (value >= 1) {
                result.add(value);
                //halve on each iteration, rounding down
                value = value / 2;
            }
            return result;
        } else {
            throw new IllegalArgumentException("value must be greater than 0");
        }
    }

    /**
     * Identifies the primers in the supplied primer3 output which have too many binding sites.
     *
     * @param primer3Output partial or completed result from a run of primer3
     * @param resultSizeLimit what partial size we have been requesting for this output
     * @param coordinateTransform an object which maps positions from the query sequence to the output sequence
     * @param originalSequence the original sequence that the design is for
     * @return indices of the primers that have too many binding sites
     */
    private static List<Integer> findMisprimingIndices(Primer3Output primer3Output, int resultSizeLimit,
                                                      Transform coordinateTransform, CharSequence originalSequence) {
        List<Integer> unsuitablePrimerIndices = new ArrayList<>();
        for (int i = 0; i < primer3Output.getNumReturned(); i++) {
            // Each oligo type of pair i is checked, so one pair index can be added more than once.
            for (OligoType oligoType : OligoType.values()) {
                // Find the interval of this oligo in the original sequence
                Interval interval = PrimerDesigner.findOligoInterval(primer3Output, coordinateTransform, i, oligoType);
                if (interval != null) {
                    CharSequence sequenceSubstring = extractSequence(originalSequence, interval);
                    int noOfBindingSites = DesignOnAlignmentUtilities.countBindingSites(sequenceSubstring);
                    // if the binding sites exceed the requested size,
                    // then flag the entire primer pair as an unacceptable primer pair to be discarded. 
                    if (noOfBindingSites > resultSizeLimit) {
                        // add this index to the list to be discarded
                        unsuitablePrimerIndices.add(i);
                    }
                }
            }
        }
        return unsuitablePrimerIndices;
    }

    private static CharSequence extractSequence(CharSequence originalSequence, Interval interval) {
        // The sequence is wrapped in a temporary document only so the extraction utility can cut
        // out the interval.
        return SequenceExtractionUtilities.extract(
                new DefaultNucleotideSequence("tempOriginalSequenceCopy", originalSequence),
                     new SequenceExtractionUtilities.ExtractionOptions(interval)
                ).getCharSequence();
    }


    private void setProgressMessage(String message, ProgressListener progress) {
        // The label is added on a second line only when it is non-empty.
        if(label != null && !label.isEmpty()) {
            progress.setMessage("<html>" + message + "<br>" + label + "</html>");
        }
        else {
            progress.setMessage(message);
        }
    }


    public static class Primer3Result {
        public final ImmutableOutput output;
        public final List<Integer> primerIndices;

        public Primer3Result(ImmutableOutput output, List<Integer> primerIndices) {
            this.output = output;
            this.primerIndices = primerIndices;
        }
    }

}
