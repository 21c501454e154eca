/*
 * Designs primers on the consensus of an alignment. The constructor reads the alignment's end-gap
 * extents, rejects an alignment with no room between them when design over end gaps is off, and
 * builds the consensus sequence once. generateAnnotations splits progress evenly between two
 * steps: finding primers, with one design run per left/right interval pair, and evaluating all
 * found primers for extra binding sites. The shared PrimerDesigner adapts each run for the
 * selected task. Each run receives the interval between the end-gap bounds, or null when end gaps
 * are allowed.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.AlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentUtilities;
import com.nordedex.plugins.primerDesign.design.designrun.AlignmentDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.RegionSpec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ConsensusDesign extends AbstractDesign {
    private SequenceDocument consensusDocument;
    private int sequenceCount;
    /**
     * Holds gap positions read from the alignment. runDesign uses entries 0 and 1 as an interval
     * when end gaps are not allowed; the constructor allows for null.
     */
    private List<Integer> endGapBounds;
    private boolean allowEndGaps;

    public ConsensusDesign(PrimerDesigner design, AnnotatedPluginDocument alignmentDocument, @Nullable SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        super(design, selectionRange);
        DesignOnAlignmentOptions designOnAlignmentOptions = (DesignOnAlignmentOptions) design.getDesignOptions();
        endGapBounds = DesignOnAlignmentUtilities.getGapExtents(alignmentDocument);

        // When true, runs receive null instead of an end-gap interval, and the fully-gapped check
        // below is skipped.
        allowEndGaps = designOnAlignmentOptions.isWithinConsensus();
        if(!allowEndGaps && endGapBounds != null && DesignOnAlignmentUtilities.isEntirelyGapped(endGapBounds)) {
            throw new DocumentOperationException("There is no space between the maximum end gap region and the minimum trailing gaps region on which to design primers." +
                    " Try enabling \"Allow design over end gaps\".");
        }

        consensusDocument = extractSequence(designOnAlignmentOptions, alignmentDocument);
        // The alignment's sequence count, used when building the single-sequence result.
        sequenceCount = (Integer) alignmentDocument.getFieldValue(DocumentField.SEQUENCE_COUNT);
    }

    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateAnnotations(ProgressListener progressListener) throws DocumentOperationException {
        // Passed to every SequenceDesigner together with the composite progress; its cancel flag
        // stays local to this call.
        CancellableProgress cancellableProgress = new CancellableProgress(progressListener);
        // Fills the inherited interval lists from the consensus; it has to run before the loop
        // reads leftIntervals, rightIntervals and fullIntervals.
        prepareRegions(consensusDocument);
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // Half of the progress goes to finding primers and half to evaluating them.
        CompositeProgressListener composite = new CompositeProgressListener(cancellableProgress, 0.5, 0.5);
        composite.beginSubtask("Finding Primers");
        CompositeProgressListener compositeProgress = new CompositeProgressListener(composite, leftIntervals.size());
        for (int i = 0 ; i < leftIntervals.size(); i++) {
            compositeProgress.beginSubtask();
            // Left and right intervals are paired by index, so rightIntervals must be at least as
            // long as leftIntervals; every run takes the same excluded region and product size
            // range.
            DesignRun consensusRun = runDesign(RegionSpec.create(leftIntervals.get(i), rightIntervals.get(i), regionOptions.getExcludedRegion(), regionOptions.getProductSizeRange()) );
            annotations.addAll(new SequenceDesigner(design, primer3Runner, getDesignType(), consensusRun).designPrimers(compositeProgress, cancellableProgress, consensusDocument, fullIntervals, i));
        }
        // Output is reported as degenerate when more than one left interval was designed.
        design.reportOutput(options.getTaskOptions().isConstant(), leftIntervals.size() > 1, resultCollector.getPrimer3Handler());
        composite.beginSubtask("Evaluating Primers");
        // Checks all collected annotations against the consensus for extra binding sites; a
        // positive count triggers a message quoting that count and the annotation total.
        int additionalMatches = SequenceDesigner.markOffTargets(consensusDocument, annotations, options.getCharacteristicsOptions().getOffTargetOptions(), composite);
        if(additionalMatches > 0) {
            SequenceDesigner.showAdditionalBindingSitesMessage(additionalMatches, annotations.size());
        }
        // All annotations go into a single result built with sequenceCount + 1 and sequenceCount.
        return new SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence(sequenceCount + 1, sequenceCount, new SequenceAnnotationGenerator.AnnotationGeneratorResult(annotations));
    }

    @Override
    protected DesignType getDesignType() {
        return DesignType.CONSENSUS;
    }

    private SequenceDocument extractSequence(DesignOnAlignmentOptions options, AnnotatedPluginDocument alignmentDocument) throws DocumentOperationException {
        AlignmentOptions alignmentOptions = options.getAlignmentOptions();
        AnnotatedPluginDocument consensusSequenceDocument = alignmentOptions.calculateConsensus(alignmentDocument);
        return (SequenceDocument) consensusSequenceDocument.getDocument();
    }


    /**
     * Runs once over the generic region options instead of over the prepared interval lists.
     */
    DesignRun designPrimers() throws DocumentOperationException {
        return runDesign(RegionSpec.fromOptions(options.getGenericRegionOptions()));
    }
    /**
     * Converts ExistingPrimersInvalidException into DocumentOperationException, keeping its
     * message and cause.
     */
    private DesignRun runDesign(RegionSpec regionSpec) throws DocumentOperationException {
        try {
            AlignmentDesignRun prepared = new AlignmentDesignRun(consensusDocument, options, regionSpec, allowEndGaps ? null : new Interval(endGapBounds.get(0), endGapBounds.get(1)));
            return design.prepareRun(prepared);
        } catch (ExistingPrimersInvalidException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    SequenceDocument getConsensusDocument() {
        return consensusDocument;
    }
}
