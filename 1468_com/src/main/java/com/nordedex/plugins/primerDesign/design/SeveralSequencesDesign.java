/*
 * Designs primers on each sequence of a multi-sequence selection. generateResults picks the
 * sequence indices to use, collectDesignRuns builds the Primer3 inputs for each sequence and
 * interval pair, the optional off-target check runs over those inputs, and annotateSequences runs
 * the design and a multiple-binding check for each sequence. Results are kept in a list parallel
 * to the selection's sequences, so each result's position matches its sequence index. Sequences
 * whose existing primers are invalid are collected and reported in one dialog after design, after
 * which the owner flags dimer Tm and checks the primers.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.binding.MultipleBindingChecker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.PrimerDialogs;
import com.nordedex.plugins.primerDesign.PrimerDesignUtils;
import com.nordedex.plugins.primerDesign.SelectionSummary;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.IntervalDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRunOptionsHolder;
import com.nordedex.plugins.primerDesign.design.designrun.Primer3InputProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
* Class represents several sequences design.
* e.g. the selection contains several sequences.
*/
class SeveralSequencesDesign extends AbstractDesign {

    private final SequenceSelectionWithDocuments selection;
    private final SelectionSummary selectionData;
    /**
     * When true, every sequence in the selection is designed on, regardless of the selected
     * intervals.
     */
    private final boolean wholeSequence;

    public SeveralSequencesDesign(PrimerDesigner owner, AnnotatedPluginDocument[] selectedDocuments,
                                  SequenceAnnotationGenerator.SelectionRange selectionRange, boolean wholeSequence) throws DocumentOperationException {
        super(owner, selectionRange);

        this.selection = new SequenceSelectionWithDocuments(Arrays.asList(selectedDocuments));
        this.selectionData = SelectionSummary.create(selectedDocuments, selectionRange);
        this.wholeSequence = wholeSequence;
    }

    /**
     * @param progressListener {@link ProgressListener}
     * @return results - designed primers
     */
    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateResults(ProgressListener progressListener,
                                                                                       List<String> warnings) throws DocumentOperationException {

        final List<SequenceAnnotation> annotations = new ArrayList<>();
        final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = new ArrayList<>();

        // Pre-fills one empty result per sequence so that annotateSequences can set results by
        // index, and so that sequences without runs still get an empty result.
        for (int k = 0; k < selection.getSequences().size(); k++) {
            results.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
        }

        // Intervals of sequence indices taken from the selection. When there are none, or
        // wholeSequence is set, a single interval from 0 to the sequence count is used instead.
        List<Interval> sequencesApplicableTo = selectionData.getIntervalsExcludingAlignment();
        if (sequencesApplicableTo.isEmpty() || wholeSequence) {
            sequencesApplicableTo = Collections.singletonList(new Interval(0, selection.getSequences().size()));
        }

        DesignContext context = new DesignContext(progressListener);
        Map<Integer, ExistingPrimersInvalidException> noResultsForExceptions = new LinkedHashMap<>();

        Map<SequenceDocument, List<Primer3InputProvider>> sequencesToDesignRuns = collectDesignRuns(sequencesApplicableTo, noResultsForExceptions);

        // Progress budget: one subtask per design run and one per map entry for the binding check,
        // plus one more per run when off-target checking is on. For example, two sequences with 3
        // and 1 runs give 4 + 2 = 6 subtasks, or 10 with off-target checks.
        int totalDesignRuns = sequencesToDesignRuns.values().stream().mapToInt(List::size).sum();

        int totalRemaining = totalDesignRuns + sequencesToDesignRuns.size();

        if(options.getOffsiteOptions().isEnabled()) {
            totalRemaining += totalDesignRuns;
        }

        CompositeProgressListener compositeProgress = new CompositeProgressListener(context, totalRemaining);

        // Runs before any design, so a Cancel in the off-target dialog throws before Primer3 runs.
        if(options.getOffsiteOptions().isEnabled()) {
            checkOffTargets(sequencesToDesignRuns, compositeProgress);
        }

        int multipleBindingProlemsHit  = annotateSequences(annotations, results, context, compositeProgress, sequencesToDesignRuns);

        // Reported after design, so sequences that failed this way do not stop the others from
        // being designed.
        PrimerDialogs.showNoResultsForExceptions(noResultsForExceptions,PrimerDesignUtils.getSequenceNames(selection),null);

        // More than one design run across all sequences counts as multiple primer regions, e.g.
        // two sequences with one run each.
        boolean multiPrimerRegion = totalDesignRuns > 1;

        owner.flagDimerTm(options, annotations);
        owner.checkPrimers(this.options.getTaskOptions().getTask(), multiPrimerRegion, runConfig.getWriter());

        if (multipleBindingProlemsHit > 0) {
            // The total sums the annotations to add across every result, not only those flagged by
            // the binding checker.
            int totalMultipleBindingProblems = results.stream().mapToInt(r -> r.getAnnotationsToAdd().size()).sum();
            PrimerDesignRunner.showMultipleBindingWarning(multipleBindingProlemsHit, totalMultipleBindingProblems, warnings);
        }

        return results;
    }

    /**
     * Walks the selection in order and runs every design run of each sequence, passing the run's
     * position j as its index. It then runs the multiple-binding check on that sequence's combined
     * annotations. The annotations are stored as that sequence's result and appended to the shared
     * annotations list, and the method returns the sum of the counts that MultipleBindingChecker
     * returned.
     */
    private int annotateSequences(List<SequenceAnnotation> annotations, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, DesignContext context, CompositeProgressListener compositeProgress, Map<SequenceDocument, List<Primer3InputProvider>> sequencesToDesignRuns) throws DocumentOperationException {
        int multipleBindingProlemsHit = 0;

        final List<SequenceDocument> sequences = selection.getSequences();


        for (int index = 0; index < sequences.size(); ++index) {
            final List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
            SequenceDocument sequence = sequences.get(index);

            List<Primer3InputProvider> designRuns = sequencesToDesignRuns.get(sequence);
            // Sequences without runs keep their pre-filled empty result and begin no progress
            // subtasks.
            if(designRuns == null || designRuns.isEmpty()) {
                continue;
            }

            for (int j = 0; j < designRuns.size(); j++) {
                Primer3InputProvider designRun = designRuns.get(j);

                // A new runner is made for each design run, and all of them share designRunner and
                // therefore runConfig.
                PrimerDesignRunner runner = new PrimerDesignRunner(owner, designRunner, designType(), designRun);

                compositeProgress.beginSubtask();

                List<SequenceAnnotation> res = runner.designPrimers(compositeProgress, context, sequence, excludedRegions, j);
                sequenceAnnotations.addAll(res);
            }

            // One subtask per sequence for the binding check, matching the budget set in
            // generateResults.
            compositeProgress.beginSubtask();
            multipleBindingProlemsHit += MultipleBindingChecker.checkMultipleBinding(sequence, sequenceAnnotations, options.getCharacteristicsOptions().getMultipleBindingOptions(), compositeProgress);

            results.set(index, new SequenceAnnotationGenerator.AnnotationGeneratorResult(sequenceAnnotations));
            annotations.addAll(sequenceAnnotations);
        }

        return multipleBindingProlemsHit;
    }

    /**
     * Maps each sequence to the Primer3 inputs built for it, one per targetRegions and
     * primerRegions pair at the same index, using the region options' product size interval and
     * optimal size. prepareRegions is called for each index, so the region fields are refreshed
     * before that sequence's loop. An ExistingPrimersInvalidException skips only that pair and is
     * stored under the sequence index; a later failure for the same index replaces the stored one.
     */
    private Map<SequenceDocument, List<Primer3InputProvider>> collectDesignRuns(List<Interval> sequencesApplicableTo, Map<Integer, ExistingPrimersInvalidException> noResultsForExceptions) throws DocumentOperationException {
        Map<SequenceDocument, List<Primer3InputProvider>> sequencesToInputProviders = new HashMap<>();

        for(Interval i : sequencesApplicableTo) {
            for(Integer sequenceIndex : i) {

                // Index -1 is rejected outright rather than looked up.
                if (sequenceIndex == -1) {
                    throw new IllegalStateException("Should not be trying to design on the consensus here (-1 sequenceIndex)");
                }

                SequenceDocument sequence = selection.getSequences().get(sequenceIndex);
                prepareRegions(sequence);

                for (int k = 0; k < targetRegions.size(); ++k) {

                    DesignRunOptionsHolder designRunOptions = DesignRunOptionsHolder.create(targetRegions.get(k), primerRegions.get(k),
                            regionOptions.getProductSizeInterval(),
                            regionOptions.getOptimalProductSize());

                    try {
                        // The list is created before designFromRun is called, so a sequence whose
                        // every pair fails still appears in the map with an empty list.
                        final List<Primer3InputProvider> designRuns = sequencesToInputProviders.computeIfAbsent(sequence, x -> new ArrayList<>());

                        final Primer3InputProvider designFromRun = owner.designFromRun(new IntervalDesignRun(sequence, options, designRunOptions, null));
                        designRuns.add(designFromRun);
                    } catch (ExistingPrimersInvalidException e) {
                        noResultsForExceptions.put(sequenceIndex, e);
                    }
                }
            }
        }
        return sequencesToInputProviders;
    }

    @Override
    protected DesignType designType() {
        return DesignType.SEVERAL_SEQUENCES;
    }
}
