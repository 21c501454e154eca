/*
 * Runs Primer3 for one design run, retrying with increasing requested primer counts until a run
 * succeeds and returns more results than were flagged as binding candidates, then passes the final
 * output to a handler. The handler and an optional output name are fixed at construction; the name
 * only decorates progress messages. ResultCollector is a handler that accumulates every handled
 * output into one Primer3Handler, so a runner reused across several runs gathers all their
 * outputs.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentUtilities;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRun;
import com.nordedex.plugins.primerDesign.design.region.PrimerRegion;
import com.nordedex.plugins.primerDesign.primer3io.ImmutableOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Handler;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class Primer3Runner {

    public static class Primer3Result {
        public final List<Integer> primers;
        public final ImmutableOutput output;

        public Primer3Result(ImmutableOutput output, List<Integer> primers) {
            this.output = output;
            this.primers = primers;
        }
    }

    /**
     * Runs primer3 with the design
     *
     * @param maxPrimers The maximum number of primers to find
     * @param designRun    The design run to design primers for.
     * @param sequence   The sequence to design primers for
     * @param progress   A progress reporter
     * @return The output of running primer3
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException thrown if primer3 fails
     */
    public Primer3Result designWithRetries(final int maxPrimers,
                                           DesignRun designRun,
                                           CharSequence sequence,
                                           ProgressListener progress) throws DocumentOperationException {
        ImmutableOutput primer3Output = null;
        List<Integer> primerBindingCount = null;

        setStatus("Designing Primers...", progress);

        // Counts are tried smallest first: for maxPrimers 10 the halving list is [10, 5, 2, 1],
        // reversed to [1, 2, 5, 10]. Since maxPrimers must be positive the list is never empty, so
        // primer3Output is always set after the loop.
        List<Integer> primerCounts = new ArrayList<>(powersOfTwoDescending(maxPrimers));
        Collections.reverse(primerCounts);
        for (int primerCount : primerCounts) {
            primer3Output = Primer3Process.run(designRun.buildPrimer3Settings(primerCount), progress);
            primerBindingCount = findBindingCandidates(primer3Output, primerCount, designRun.getRegion(), sequence);
            // Stops at the first successful run where fewer result indices were flagged than
            // results returned; if none qualifies, the output of the largest count is returned
            // even when that run failed.
            if (primer3Output.isSuccessful() && primerBindingCount.size() < primer3Output.getNumberReturned()) {
                break;
            }
        }
        // Outputs carrying an ERROR tag are still returned to the caller but are not passed to the
        // handler.
        if(primer3Output.getCount(OutputTag.ERROR) == 0) {
            handler.handle(primer3Output);
        }
        progress.setProgress(1.0);
        return new Primer3Result(primer3Output, primerBindingCount);
    }

    /**
     * Halves the value with integer division down to 1, so the entries are successive halvings
     * rather than strict powers of two; 12 gives [12, 6, 3, 1]. Zero or negative input is rejected
     * with an exception.
     */
    static List<Integer> powersOfTwoDescending(int low) {
        if(low <= 0) {
            throw new IllegalArgumentException("value must be greater than 0");
        }
        List<Integer> out = new ArrayList<>();

        for (int i = low; i >= 1; i /= 2) {
            out.add(i);
        }
        return out;
    }

    /**
     * Collects indices of returned results where some oligo's binding sequence, cut from the
     * template, has more possible sequences than the primer count requested. An index is added
     * once per qualifying oligo type, so it can appear more than once; oligo types with no
     * interval in that result are skipped.
     */
    private static List<Integer> findBindingCandidates(Primer3Output output, int numberOfPrimers, PrimerRegion region, CharSequence sequence) {
        List<Integer> primerBindingCount = new ArrayList<>();
        for (int i = 0; i < output.getNumberReturned(); i++) {
            for(OligoType oligoType : OligoType.values()) {
                Interval interval = PrimerDesigner.getOligoInterval(output, region, i, oligoType);
                if(interval != null && DesignOnAlignmentUtilities.countPossibleSequences(extractSequence(sequence, interval)) > numberOfPrimers) {
                    primerBindingCount.add(i);
                }
            }
        }
        return primerBindingCount;
    }

    /**
     * Wraps the raw characters in a temporary nucleotide sequence so the library extractor can cut
     * out the interval.
     */
    private static CharSequence extractSequence(CharSequence sequence, Interval interval) {
        return SequenceExtractionUtilities.extract(
                new DefaultNucleotideSequence("tempOriginalSequenceCopy", sequence),
                new SequenceExtractionUtilities.ExtractionOptions(interval)
        ).getCharSequence();
    }

    /**
     * With no output name the message is shown as is; otherwise it is shown as HTML with the name
     * on a second line.
     */
    private void setStatus(String s, ProgressListener progress) {
        if(output == null || output.isEmpty()) {
            progress.setMessage(s);
        } else {
            progress.setMessage("<html>" + s + "<br>" + output + "</html>");
        }
    }


    public interface OutputHandler {
        void handle(Primer3Output output) throws DocumentOperationException;
    }

    private OutputHandler handler;

    @Nullable
    private String output;

    public Primer3Runner(@Nullable String outputName, OutputHandler outputHandler) {
        this.handler = outputHandler;
        output = outputName;
    }

    /**
     * Accumulates every output passed to it in one Primer3Handler, which callers read with
     * getOutput after all runs.
     */
    public static class ResultCollector implements OutputHandler {
        private Primer3Handler output = new Primer3Handler();

        @Override
        public void handle(Primer3Output output) throws DocumentOperationException {
            this.output.add(output);
        }

        public Primer3Handler getOutput() {
            return output;
        }
    }
}
