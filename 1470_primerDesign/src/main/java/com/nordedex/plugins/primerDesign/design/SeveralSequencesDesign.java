/*
 * Designs primers on each chosen sequence of several documents. generateAnnotations walks the
 * selected sequence indices, rebuilds the design regions per sequence, runs one SequenceDesigner
 * per region through the shared runner, then marks off-target sites for that sequence's primers
 * and stores them at the sequence's position in the result list. After all sequences it reports
 * regions whose existing primers were invalid, hands the collected Primer3 output to the designer
 * for reporting, and shows a dialog if any primer binds elsewhere.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DocumentValidator;
import com.nordedex.plugins.primerDesign.ExistingPrimersErrorReporter;
import com.nordedex.plugins.primerDesign.SequenceSelectionInfo;
import com.nordedex.plugins.primerDesign.design.designrun.AlignmentDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.RegionSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SeveralSequencesDesign extends AbstractDesign {
    private SequenceSelectionWithDocuments selection;
    private SequenceSelectionInfo regions;
    private boolean consensusOnly;

    public SeveralSequencesDesign(PrimerDesigner design, AnnotatedPluginDocument[] allSequences, SequenceAnnotationGenerator.SelectionRange range, boolean consensusOnly) throws DocumentOperationException {
        super(design, range);
        selection = new SequenceSelectionWithDocuments(Arrays.asList(allSequences));
        regions = SequenceSelectionInfo.fromSelection(allSequences, range);
        this.consensusOnly = consensusOnly;
    }

    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateAnnotations(ProgressListener progress) throws DocumentOperationException {

        // Pre-filled with one empty result per sequence so results can be set by sequence index,
        // and sequences not designed keep an empty result.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotationResults = new ArrayList<>();
        for(int i = 0; i < selection.getSequences().size(); i++) {
            annotationResults.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
        }
        int totalBases = 0;
        List<Interval> sequenceIntervals = regions.getSequenceIntervals();
        // With no per-sequence selection, or when only the consensus was chosen, one interval
        // spanning all sequence indices is used.
        if(sequenceIntervals.isEmpty() || consensusOnly) {
            sequenceIntervals = Collections.singletonList(new Interval(0, selection.getSequences().size()));
        }
        for(Interval sequenceIndices : sequenceIntervals) {
            totalBases += sequenceIndices.getLength();
        }

        CancellableProgress cancellableProgress = new CancellableProgress(progress);

        // Two subtasks per sequence index: one for primer design and one for off-target marking,
        // matching the two beginSubtask calls per sequence below.
        CompositeProgressListener reportProgress = new CompositeProgressListener(cancellableProgress, totalBases * 2);

        Map<Integer, ExistingPrimersInvalidException> illegalRegionExceptionMap = new LinkedHashMap<>();
        int regionsDesignedCount = 0;
        int allSequencesWithOfftargets = 0;
        for(Interval sequenceIndices : sequenceIntervals) {
            for(int sequenceIndex : sequenceIndices) {
                if(sequenceIndex == -1) {
                    throw new IllegalStateException("Should not be trying to design on the consensus here (-1 sequenceIndex)");
                }
                reportProgress.beginSubtask();
                // Cancellation, including a watchdog timeout, is checked once per sequence before
                // any work on it.
                if(reportProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceDocument sequence = selection.getSequences().get(sequenceIndex);
                // Regions depend on the sequence, so the interval lists are rebuilt before each
                // one.
                prepareRegions(sequence);
                List<SequenceAnnotation> sequenceAnnotations = new ArrayList<>();
                CompositeProgressListener primer3ProgressListener = new CompositeProgressListener(reportProgress, leftIntervals.size());
                for(int i = 0; i < leftIntervals.size(); i++) {
                    // Counted before the run is prepared, so regions skipped for invalid primers
                    // still count toward multipleTasks.
                    regionsDesignedCount++;
                    primer3ProgressListener.beginSubtask();
                    RegionSpec region = RegionSpec.create(leftIntervals.get(i), rightIntervals.get(i), regionOptions.getMinProductSize(), regionOptions.getMaxProductSize());
                    DesignRun designRun;
                    try {
                        designRun = design.prepareRun(new AlignmentDesignRun(sequence, options, region, null));
                    } catch(ExistingPrimersInvalidException e) {
                        // Only the latest failure per sequence index is kept; the region is
                        // skipped and design continues with the next one.
                        illegalRegionExceptionMap.put(sequenceIndex, e);
                        continue;
                    }
                    sequenceAnnotations.addAll(new SequenceDesigner(design, primer3Runner, getDesignType(), designRun).designPrimers(primer3ProgressListener, cancellableProgress, sequence, fullIntervals, i));
                }
                reportProgress.beginSubtask();
                // Off-targets are searched only against this sequence and only for its own
                // primers.
                int sequencesWithOfftargets = SequenceDesigner.markOffTargets(sequence, sequenceAnnotations, options.getOffTargetOptions().getMaxAlignments(), reportProgress);
                allSequencesWithOfftargets += sequencesWithOfftargets;
                annotationResults.set(sequenceIndex, new SequenceAnnotationGenerator.AnnotationGeneratorResult(sequenceAnnotations));
            }
        }

        // Invalid-primer failures are reported once, after all sequences, together with validation
        // of the selection.
        ExistingPrimersErrorReporter.report(illegalRegionExceptionMap, DocumentValidator.validate(selection), null);
        boolean multipleTasks = regionsDesignedCount > 1;
        design.reportOutput(options.getOutputOptions().getOutputSetting(), multipleTasks, resultCollector.getOutput());
        if(allSequencesWithOfftargets > 0) {
            // The total passed is the number of annotations across all results.
            SequenceDesigner.showAdditionalBindingSitesMessage(allSequencesWithOfftargets, annotationResults.stream().mapToInt(it -> it.getAnnotationsToAdd().size()).sum());
        }
        return annotationResults;
    }

    @Override
    protected DesignType getDesignType() {
        return DesignType.SEVERAL_SEQUENCES;
    }
}
