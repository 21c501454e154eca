/*
 * Designs primers on the consensus of an alignment and returns them as annotations on that one
 * sequence. The constructor resolves the consensus document and reads the alignment's end-gap
 * bounds and sequence count. It rejects the input early when end gaps may not be used and no room
 * is left between them. generateResults calls prepareRegions, then turns each target and primer
 * region pair into a Primer3 input through createRun, optionally checks off-target binding, and
 * runs the designer on each input. It then flags dimer melting temperatures and repeated binding
 * sites. createRun passes every run through the owner's applyOptions, so existing-primer or
 * sequencing settings change each run the same way.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.binding.MultipleBindingChecker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentUtilities;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.IntervalDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRunOptionsHolder;
import com.nordedex.plugins.primerDesign.design.designrun.Primer3InputProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds one consensus sequence and the end-gap settings of its alignment; the owner, options,
 * designer and region lists it reads are inherited.
 */
class ConsensusDesignRun extends AbstractDesign {


    private final SequenceDocument sequence;
    private final int sequenceCount;
    /**
     * End-gap bounds read from the alignment document, or null; when end gaps are not allowed, the
     * first two entries become the interval createRun passes to each run.
     */
    private final List<Integer> trimBounds;
    /**
     * When false, the bounds above limit where primers may be designed.
     */
    private final boolean allowEndGaps;

    public ConsensusDesignRun(PrimerDesigner owner, AnnotatedPluginDocument document, @Nullable SequenceAnnotationGenerator.SelectionRange selection) throws DocumentOperationException {
        super(owner, selection);
        final DesignOnAlignmentOptions options = (DesignOnAlignmentOptions) owner.getOptions();

        trimBounds = DesignOnAlignmentUtilities.getEndGapBounds(document);
        allowEndGaps = options.usesConsensus();


        // Fails at construction, before any run starts, when the trimmed area between the end-gap
        // regions is empty, and the message names the setting to change.
        if (!allowEndGaps && trimBounds != null) {
            if (DesignOnAlignmentUtilities.hasNoSpaceBetweenEndGaps(trimBounds)) {
                throw new DocumentOperationException("There is no space between the maximum end gap region and the minimum trailing gaps region on which to design primers. Try enabling \"Allow design over end gaps\".");
            }
        }
        sequence = resolveSequence(options, document);
        sequenceCount = (Integer) document.getFieldValue(DocumentField.SEQUENCE_COUNT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateResults(ProgressListener progressListener, List<String> warnings) throws DocumentOperationException {
        DesignContext context = new DesignContext(progressListener);
        // Must come before the lines below, which read targetRegions, primerRegions, regionOptions
        // and excludedRegions.
        prepareRegions(sequence);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        // Splits progress into two equal halves: the first for finding primers, the second for the
        // multiple-binding check.
        CompositeProgressListener progress = new CompositeProgressListener(context, 0.5, 0.5);
        progress.beginSubtask("Finding Primers");
        boolean offTargetEnabled = options.getOffsiteOptions().isEnabled();
        // One subtask per target region, doubled when off-target checking is on so that check gets
        // its own share; for example 3 regions with checking on give 6 subtasks.
        CompositeProgressListener designProgress = new CompositeProgressListener(progress,
                                                                                 targetRegions.size() * (offTargetEnabled ? 2 : 1));

        Map<SequenceDocument, List<Primer3InputProvider>> runs = buildRunsBySequence();
        // Off-target checking runs on the prepared inputs before any primers are designed from
        // them.
        if (offTargetEnabled) {
            checkOffTargets(runs, designProgress);
        }
        int counter = 0;
        // Every input is stored under the consensus sequence, so this loop covers one input per
        // target region, and counter gives them indexes 0, 1, 2 and so on.
        for (Primer3InputProvider run : runs.get(sequence)) {
            designProgress.beginSubtask();
            annotations.addAll(new PrimerDesignRunner(owner, designRunner, designType(), run).designPrimers(designProgress, context, sequence, excludedRegions, counter++));
        }
        // Dimer flags and the summary run once after all regions, so they see every region's
        // annotations together; more than one target region counts as multiple sequences.
        owner.flagDimerTm(options, annotations);
        owner.checkPrimers(options.getTaskOptions().shouldShowResult(), targetRegions.size() > 1, Primer3Runner.getExplainSummary());
        progress.beginSubtask("Evaluating Primers");
        // Counts primers binding at more than one site on the consensus; a warning is added only
        // when the count is above zero.
        int problems = MultipleBindingChecker.countMultipleBindings(sequence, annotations, options.getCharacteristicsOptions().getMultipleBindingThreshold(), progress);
        if(problems > 0) {
            PrimerDesignRunner.showMultipleBindingWarning(problems, annotations.size(), warnings);
        }
        // The first two arguments come from the alignment's count; for an alignment of 5 sequences
        // they are 6 and 5.
        return new SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence(sequenceCount + 1, sequenceCount, new SequenceAnnotationGenerator.AnnotationGeneratorResult(annotations));
    }

    /**
     * Pairs each target region with the primer region at the same index, so both lists must be the
     * same length; every input shares the region options' minimum and maximum product sizes.
     */
    private Map<SequenceDocument, List<Primer3InputProvider>> buildRunsBySequence() throws DocumentOperationException {
        Map<SequenceDocument, List<Primer3InputProvider>> runsBySequence = new HashMap<SequenceDocument, List<Primer3InputProvider>>();
        for (int i = 0; i < targetRegions.size(); i++) {
            Primer3InputProvider run = createRun(DesignRunOptionsHolder.fromRegions(targetRegions.get(i),
                                                                  primerRegions.get(i),
                                                                  regionOptions.getMinProductSize(),
                                                                  regionOptions.getMaxProductSize()));
            // The consensus sequence is the only key ever used, so its list keeps the order of
            // targetRegions.
            runsBySequence.computeIfAbsent(sequence, s -> new ArrayList<>()).add(run);
        }
        return runsBySequence;
    }

    @Override
    protected DesignType designType() {
        return DesignType.CONSENSUS;
    }

    private SequenceDocument resolveSequence(DesignOnAlignmentOptions options, AnnotatedPluginDocument document) throws DocumentOperationException {
        // The design therefore always runs on the consensus document taken from the options, not
        // on any one aligned sequence.
        return (SequenceDocument) options.isUnsetLength().getConsensusDocument(document).getDocument();
    }

    /**
     * Builds one input from the generic region options as a whole, unlike the per-region inputs of
     * buildRunsBySequence.
     */
    Primer3InputProvider createConsensusRun() throws DocumentOperationException {
        return createRun(DesignRunOptionsHolder.fromRegionOptions(options.getGenericRegionOptions()));
    }

    /**
     * Creates a PrimerDesignRun using the target and primer region from the holder
     *
     * @param holder the options to use
     * @return the created design run
     * @throws DocumentOperationException on exceptions performing the design
     */
    private Primer3InputProvider createRun(DesignRunOptionsHolder holder) throws DocumentOperationException {
        try {
            // With end gaps not allowed, the run is limited to the interval from the first to the
            // second trim bound; otherwise no limit is passed.
            IntervalDesignRun designRun = new IntervalDesignRun(sequence, options,
                    holder,
                    allowEndGaps ? null : new Interval(trimBounds.get(0), trimBounds.get(1)));
            return owner.applyOptions(designRun);
        } catch (ExistingPrimersInvalidException e) {
            // Keeps the message and the original exception as the cause, so callers handle a
            // single exception type.
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    SequenceDocument getSequence() {
        return sequence;
    }
}
