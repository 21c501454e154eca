/*
 * Builds one alignment document per selected region of an alignment, skipping regions that cannot
 * form a useful alignment and explaining the skips in a single dialog. For each region, a builder
 * is chosen (simple, gapped or paired). Each non-reference sequence is then either recorded as a
 * gap-only row or added to the builder, and the reference is set. Regions with one sequence, or
 * with all or all but one sequence gap-only, are dropped; the rest are built, given gap settings
 * and finished. Counters kept across regions decide the final message, and the built documents
 * replace `documents`.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractors;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IndexList;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class RegionAlignmentExtraction extends BaseAlignmentExtraction {
    /**
     * Taken from sourceRegions, which also supplies the alignment, sequence list, gap limit and
     * source document.
     */
    private final SelectedRegions selectedRegions;
    private final RegionSource sourceRegions;

    RegionAlignmentExtraction(ExtractType extractType, ExtractionOptions extractionOptions, RegionSource sourceRegions, Component component, IntervalAdjuster intervalAdjuster, PairedReadManager pairedReadManager, ExtractionPlan plan) {
        super(sourceRegions.getSelectedRegions(), extractType, extractionOptions, sourceRegions.getSequenceList(), component, intervalAdjuster, pairedReadManager, plan);
        this.selectedRegions = sourceRegions.getSelectedRegions();
        this.sourceRegions = sourceRegions;
    }

    @Override
    public void extract(ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new NullIgnoringList<AnnotatedPluginDocument>();
        int totalRegionSequences = 0;
        int totalSequencesWithSomeData = 0;
        int wholeRegionSkips = 0;
        int oneNotWholeRegionSkips = 0;
        int someButNotAllSkips = 0;
        int singletonRegionsSkipped = 0;
        List<SelectedRegions.Region> regions = selectedRegions.getRegions();
        // One progress subtask per region; each region's slot is then split into setup, sequences
        // and building with weights .1, .9 and .1.
        CompositeProgressListener progressListener = createProgressListener(progress, regions);
        for (SelectedRegions.Region region : regions) {
            progressListener.beginSubtask();
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{.1, .9, .1});
            compositeProgressListener.beginSubtask();
            // True when the region holds the reference (-1) plus every alignment sequence, that
            // is, its size equals the alignment's sequence count plus one.
            boolean alreadyAdded = region.getSequenceIndices().contains(-1) && region.getSequenceIndices().size() == sourceRegions.getAlignment().getNumberOfSequences() + 1;
            AlignmentContext context = new AlignmentContext(region.getSequenceIndices(), alreadyAdded);
            AlignmentBuilder builder = createAlignmentBuilder(region, alreadyAdded, context);
            int allGaps = 0;
            IndexList sequencesInRegion = region.getSequenceIndices();
            // The reference is counted only when the region holds it together with every sequence
            // in the list, and it is then excluded from sequenceCount.
            boolean containsRef = sequencesInRegion.size() == sourceRegions.getSequenceList().getCount() + 1 && sequencesInRegion.contains(-1);
            int sequenceCount = sequencesInRegion.size() - (containsRef ? 1 : 0);
            // A region with one non-reference sequence is skipped before any sequence is read, but
            // still counts toward the final message.
            if (sequenceCount == 1) {
                ++singletonRegionsSkipped;
                continue;
            }
            compositeProgressListener.beginSubtask();
            CompositeProgressListener sequenceProgress = new CompositeProgressListener(compositeProgressListener, sequencesInRegion.size());
            // Counts only the non-reference rows visited, gap-only ones included, so gap positions
            // are recorded against their row in the region.
            int rowIndex = 0;
            for (int i = 0; i < sequencesInRegion.size(); i++) {
                int sequenceIndex = sequencesInRegion.get(i);
                if (containsRef && sequenceIndex == -1) {
                    continue;
                }
                sequenceProgress.beginSubtask();
                totalRegionSequences++;
                SequenceDocument sequence = getSequence(sequenceIndex);
                CharSequence chars = sequence.getCharSequence();
                Interval interval = region.getInterval();

                if (isEntirelyGaps(chars, interval)) {
                    // Gap-only sequences raise both the per-region and the running totals; the
                    // running total is later compared with totalRegionSequences.
                    allGaps++;
                    totalSequencesWithSomeData++;
                    // Gaps go to the builder's tracker when it has one, and otherwise to the
                    // alignment context.
                    if (builder.gapTracker != null) {
                        builder.gapTracker.recordGap(rowIndex);
                    } else {
                        context.recordPosition(rowIndex);
                    }
                } else {
                    builder.addSequence(interval, sequence, sourceList, sequenceIndex, sequenceProgress);
                }
                rowIndex++;
                // Cancellation is checked on the outer listener after each sequence.
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // The reference (index -1) is set on the builder for every region that reaches this
            // point, including regions skipped just below.
            builder.setReference(getSequence(-1), region.getInterval());
            compositeProgressListener.beginSubtask();
            // For example, with 4 sequences and 3 gap-only, allGaps equals sequenceCount - 1 and
            // the region is skipped; with 2 gap-only it is built without them.
            if (allGaps == sequenceCount) { //if entire region is gaps
                wholeRegionSkips++;
                continue;
            } else if (allGaps == sequenceCount - 1) { //if all but one sequence in the region is just gaps
                oneNotWholeRegionSkips++;
                continue;
            } else if (allGaps > 0) {
                someButNotAllSkips++;
            }
            String name = null;
            // A single region takes the user's label and sets it as the base name; multiple
            // regions get names generated from the alignment name and options.
            if (selectedRegions.isSingleRegion()) {
                name = extractionSettings.getLabel();
                setBaseName(name);
            } else {
                name = NameFactory.createName(false, sourceRegions.getAlignmentName(), extractType, extractionSettings.getAlignmentOptions(), true);
            }
            results.add(buildDocument(builder, name, sequencesInRegion, context, compositeProgressListener));
        }

        // When every visited sequence was gap-only, one summary report replaces the detailed
        // message. Otherwise a message appears only if some sequence was gap-only or some region
        // was a singleton.
        if(totalRegionSequences != 0 && totalSequencesWithSomeData == totalRegionSequences) {
            reportAllSkipped(totalRegionSequences);
        } else if(totalSequencesWithSomeData > 0 || singletonRegionsSkipped != 0) {
            boolean someEntireRegionsSkipped = oneNotWholeRegionSkips > 0 || wholeRegionSkips > 0;
            boolean noAlignmentsExtracted = results.isEmpty();
            String title = noAlignmentsExtracted ? "Could Not Build Alignment" : "Not All Sequences Included";
            // Parts are appended in order. For example, 2 gap-only regions and 1 singleton, with
            // nothing built, give "Alignments could not be built from any selected regions. 2
            // regions were excluded because they consisted entirely of gaps. One region was
            // excluded because it contained only one sequence."
            String message = noAlignmentsExtracted
                    ? "Alignments could not be built from any selected regions"
                    : (someEntireRegionsSkipped
                    ? "Alignments could not be built from all selected regions"
                    : "Not all sequences could be included in the alignment" + (selectedRegions.isSingleRegion() ? "" : "s"));
            message += ". ";
            if(wholeRegionSkips == 1) {
                message += "One region was excluded because it consisted entirely of gaps. ";
            } else if(wholeRegionSkips > 1) {
                message += "" + wholeRegionSkips + " regions were excluded because they consisted entirely of gaps. ";
            }
            if(oneNotWholeRegionSkips == 1) {
                message += "One region was excluded because all but one sequence consisted entirely of gaps. ";
            } else if(oneNotWholeRegionSkips > 1) {
                message += "" + oneNotWholeRegionSkips + " regions were excluded because all but one sequence consisted entirely of gaps. ";
            }
            if(someButNotAllSkips > 0) {
                message += "One or more sequences were excluded because they consisted entirely of gaps. ";
            }
            if(singletonRegionsSkipped == 1) {
                message += "One region was excluded because it contained only one sequence.";
            } else if(singletonRegionsSkipped > 1) {
                message += singletonRegionsSkipped + " regions were excluded because they contained only one sequence.";
            }
            showMessage(title, message);
        }
        this.documents = results;
    }

    /**
     * Non-standard settings use the simple builder. Otherwise a gapped builder is used when the
     * gap limit is positive, or when it is zero on a trimmed source without the full set of
     * sequences plus reference. Every other case gets a paired builder.
     */
    private AlignmentBuilder createAlignmentBuilder(SelectedRegions.Region region, boolean alreadyAdded, AlignmentContext context) throws DocumentOperationException {
        RegionLayout regionLayout = createLayout(region, context, extractType);
        if (!extractionSettings.isStandardAlignment()) {
            return new SimpleAlignmentBuilder(extractionSettings, extractType, sequenceSource, regionLayout, pairedReadManager);
        }
        final int gapLimit = sourceRegions.getGapLimit();
        boolean allowBuildingAsGapped = gapLimit > 0 || (gapLimit == 0 && sourceRegions.isTrimmed() && !alreadyAdded);
        return allowBuildingAsGapped
                ? new GappedAlignmentBuilder(extractionSettings, sequenceSource, regionLayout)
                : PairedAlignmentBuilder.create(extractionSettings, sequenceSource, sourceRegions, regionLayout);
    }

    /**
     * An information dialog parented to this extraction's component.
     */
    protected void showMessage(String title, String message) {
        Dialogs.showMessageDialog(message, title, component, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Progress is split evenly between building and finishing. The final flag to applyGapSettings
     * is false only for paired builders, and the result is finished against the single source
     * document.
     */
    private AnnotatedPluginDocument buildDocument(AlignmentBuilder builder, String name, IndexList sequencesInRegion, AlignmentContext gapContext, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener onlyBuildListener = new CompositeProgressListener(progress, 2);
        onlyBuildListener.beginSubtask();
        DefaultAlignmentDocument result = builder.build(onlyBuildListener);
        result.setName(name);
        sourceRegions.applyGapSettings(result, sequencesInRegion, gapContext, !(builder instanceof PairedAlignmentBuilder));
        onlyBuildListener.beginSubtask();
        return finishDocument(result, onlyBuildListener, Collections.singletonList(sourceRegions.getSourceDocument()));
    }
}
