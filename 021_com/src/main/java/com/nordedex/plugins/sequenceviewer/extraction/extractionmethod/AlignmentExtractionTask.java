/*
 * For every selected region of an alignment, collects the chosen sequences over the region's
 * interval and feeds each one to a per-region ExtractionTask, which builds one alignment document
 * per usable region. A region is skipped if it holds only one real sequence. A sequence that is
 * all gaps inside the interval is left out and its position is recorded in a GapIndexMap, so the
 * rows of the built alignment line up. Counters kept across the loop decide the single information
 * dialog shown at the end. The built documents then become the inherited results.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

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
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;
import com.nordedex.utilities.IndexSet;

import java.awt.Component;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Extraction that builds an alignment from each selected region and tells the user
 * when some regions or sequences could not be used to build alignments.
 */
class AlignmentExtractionTask extends GapReportingExtraction {
    /**
     * The same region set that is handed to the superclass; it is kept here for getRegionIntervals
     * and the single-region naming check.
     */
    private final SelectedRegionSet selection;
    private final AlignmentContext context;

    /**
     * The regions and the source rows both come from the context, so the inherited alignment field
     * is context.getSource().
     */
    AlignmentExtractionTask(ExtractType extractType, ExtractionOptions dialogOptions, AlignmentContext context, Component component, IntervalArranger arranger, PairedReadManager pairedReadManager, ExtractionNamer nameGenerator) {
        super(context.getRegions(), extractType, dialogOptions, context.getSource(), component, arranger, pairedReadManager, nameGenerator);
        selection = context.getRegions();
        this.context = context;
    }

    @Override
    public void extract(ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> extractedDocs = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);
        // These counters span all regions. The sequence counts drive the all-gaps check after the
        // loop, and the region counts choose the sentences of the final message.
        int allGapSequenceCount = 0;
        int sequenceRegionsCount = 0;
        int allGapRegionCount = 0;
        int oneSequenceNotGapRegionCount = 0;
        int partGapRegionCount = 0;
        int singleSequenceRegionCount = 0;
        List<SelectedRegionSet.RegionInterval> regionList = selection.getRegionIntervals();
        // Each region's share of the progress is weighted by its number of selected indices.
        CompositeProgressListener progress = createProgressListener(progressListener, regionList);
        for (SelectedRegionSet.RegionInterval region : regionList) {
            progress.beginSubtask();
            // Three phases per region, weighted 0.1, 0.9 and 0.1: calculation, adding sequences
            // and building the document. A skipped single-sequence region never begins the later
            // two.
            CompositeProgressListener regionProgress = new CompositeProgressListener(progress, 0.1, 0.9, 0.1);
            regionProgress.beginSubtask(); //calculation
            // An index of -1 marks a separate gap row. It counts only when it comes with every
            // sequence of the alignment document, e.g. 5 sequences and 6 indices.
            boolean hasGapSequence = region.getSequenceIndices().contains(-1) && region.getSequenceIndices().size() == context.getAlignmentDocument().getNumberOfSequences() + 1;
            GapIndexMap gapMap = new GapIndexMap(region.getSequenceIndices(), hasGapSequence);
            ExtractionTask regionExtractor = createRegionExtractor(region, hasGapSequence, gapMap);
            int allGapCount = 0;
            IndexSet selectedIndices = region.getSequenceIndices();
            // This is the same test measured against the source row count. It decides which index
            // the loop skips and how many real sequences there are, e.g. 6 indices including -1
            // gives 5.
            boolean hasAGapSequence = selectedIndices.size() == context.getSource().getSequenceCount()+1 && selectedIndices.contains(-1);
            int actualSequences = selectedIndices.size() - (hasAGapSequence ? 1 : 0);
            // A region with one real sequence cannot form an alignment, so it is only counted for
            // the message.
            if (actualSequences == 1) {
                singleSequenceRegionCount++;
                continue;// one sequence does not make an alignment so skip
            }
            regionProgress.beginSubtask();//into alignment
            // There is one equal share per index, including a -1 entry whose share is never begun.
            CompositeProgressListener sequenceProgress = new CompositeProgressListener(regionProgress, selectedIndices.size());
            for (int i = 0; i < selectedIndices.size(); i++) {
                int index = selectedIndices.get(i);
                if (hasAGapSequence && index == -1) {
                    continue;
                }
                sequenceProgress.beginSubtask();
                sequenceRegionsCount++;
                SequenceDocument sequenceDocument = getSequence(index);
                Interval interval = region.getInterval();
                // An all-gap sequence is not added. The gap map records its loop position i, a
                // position in selectedIndices rather than a sequence index, so that later rows
                // shift up.
                if (isAllGaps(sequenceDocument.getCharSequence(), interval)) {
                    allGapCount++;
                    allGapSequenceCount++;
                    // The extractor's gap map may be null, in which case nothing is recorded.
                    if(regionExtractor.gapMap != null) {
                        regionExtractor.gapMap.recordGap(i);
                    }
                } else {
                    regionExtractor.addSequence(interval, sequenceDocument, alignment, index, sequenceProgress);
                }
                // Cancellation is checked after each sequence, so a long region stops part way
                // through.
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            regionProgress.beginSubtask(); //into document
            // With all sequences gapped, or all but one, nothing can be aligned and the region is
            // dropped. For example, 4 sequences with 3 all-gap count as oneSequenceNotGap.
            // Otherwise a document is built, and partial gaps are noted for the message.
            if (allGapCount == actualSequences) {
                allGapRegionCount++;
            } else if (allGapCount == actualSequences - 1) {
                oneSequenceNotGapRegionCount++;
            } else {
                if (allGapCount > 0) {
                    partGapRegionCount++;
                }
                String documentName;
                // A single region takes the name typed in the dialog, and isOverrideName may reset
                // the dialog's default name when it matches.
                if (selection.isSingleRegion()) {
                    documentName = dialogOptions.getNameText();
                    isOverrideName(documentName);
                } else {
                    // With several regions, each name is generated from the alignment's name.
                    documentName = nameGenerator.createName(false, context.getAlignmentName(), extractType, dialogOptions.getNameOptions(), true);
                }
                extractedDocs.add(buildAlignmentDocument(regionExtractor, documentName, selectedIndices, gapMap, regionProgress));
            }
        }

        // If every processed sequence was all gaps, only the gap message is shown. The non-zero
        // guard covers runs where no sequence was processed, e.g. when every region held one
        // sequence.
        if (sequenceRegionsCount != 0 && allGapSequenceCount == sequenceRegionsCount) {
            showGapsMessage(sequenceRegionsCount);
        } else if (allGapSequenceCount > 0 || singleSequenceRegionCount != 0){
            // This is true when any region was dropped for gaps. In that case, with some documents
            // built, the message says not all regions could be used.
            boolean someIncludedRegions = allGapRegionCount > 0 || oneSequenceNotGapRegionCount > 0;
            String title;
            String sentence1;
            if (extractedDocs.isEmpty()) {
                title = "Could Not Build Alignment";
                sentence1 = "Alignments could not be built from any selected regions";
            } else {
                title = "Not All Sequences Included";
                if(someIncludedRegions) {
                    sentence1 = "Alignments could not be built from all selected regions";
                } else {
                    // The plural "s" is added only when there are several regions.
                    sentence1 = "Not all sequences could be included in the alignment" + (selection.isSingleRegion()?"":"s");
                }
            }
            sentence1 += ". ";
            String messageString = sentence1;
            // Each reason that applies appends its own sentence, so the message can combine gap,
            // near-gap, partial-gap and single-sequence explanations.
            if (allGapRegionCount == 1) {
                messageString += "One region was excluded because it consisted entirely of gaps. ";
            } else if (allGapRegionCount > 1) {
                messageString += allGapRegionCount + " regions were excluded because they consisted entirely of gaps. ";
            }

            if (oneSequenceNotGapRegionCount == 1) {
                messageString += "One region was excluded because all but one sequence consisted entirely of gaps. ";
            } else if (oneSequenceNotGapRegionCount > 1) {
                messageString += oneSequenceNotGapRegionCount + " regions were excluded because all but one sequence consisted entirely of gaps. ";
            }
            if(partGapRegionCount > 0) {
                messageString += "One or more sequences were excluded because they consisted entirely of gaps. ";
            }
            if(singleSequenceRegionCount == 1) {
                messageString += "One region was excluded because it contained only one sequence.";
            } else if(singleSequenceRegionCount > 1) {
                messageString += singleSequenceRegionCount + " regions were excluded because they contained only one sequence.";
            }
            showMessage(title, messageString);
        }
        // This is set even when the list is empty, so getResults never returns the unset field
        // after extract completes.
        this.results = extractedDocs;
    }

    /**
     * Non-sequence output always uses AlignmentExtraction. Sequence output uses ContigExtraction
     * when the reference index is above 0, or is 0 with a reference sequence and no gap row (&&
     * binds before ||). Everything else uses SequenceListExtraction.
     */
    private ExtractionTask createRegionExtractor(SelectedRegionSet.RegionInterval region, boolean hasAGapSequence, GapIndexMap gapMap) throws DocumentOperationException {
        PairedReadExtractor pairedReadExtractor = createPairedReadExtractor(region, gapMap, extractType);
        if(!dialogOptions.isSequenceOutput()) {
            return new AlignmentExtraction(dialogOptions, extractType, arranger, pairedReadExtractor, nameGenerator);
        }
        if(context.getReferenceSequenceIndex() > 0 || context.getReferenceSequenceIndex() == 0 && context.hasReferenceSequence() && !hasAGapSequence) {
            return new ContigExtraction(dialogOptions, arranger, pairedReadExtractor);
        } else {
            return SequenceListExtraction.create(dialogOptions, arranger, context, pairedReadExtractor);
        }
    }

    /**
     * Shows an information dialog parented on the viewer component.
     */
    protected void showMessage(final String title, final String messageString) {
        Dialogs.showMessageDialog(messageString, title, component, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Builds the alignment, names it and lets the context apply per-row data through the gap map.
     * The last flag passed to applyTo is false only for SequenceListExtraction. The result is then
     * wrapped with a history entry, and the two steps each take half of the given progress.
     */
    private AnnotatedPluginDocument buildAlignmentDocument(ExtractionTask extractionTask, String documentName, IndexSet selectedIndices, GapIndexMap gapMap, ProgressListener loadProgress) throws
            DocumentOperationException {
        isOverrideName(documentName);
        CompositeProgressListener depositProgress = new CompositeProgressListener(loadProgress, 2);
        depositProgress.beginSubtask();//build
        DefaultAlignmentDocument alignmentDocument = extractionTask.buildAlignment(depositProgress);
        alignmentDocument.setName(documentName);
        context.applyTo(alignmentDocument, selectedIndices, gapMap, !(extractionTask instanceof SequenceListExtraction));
        depositProgress.beginSubtask();
        return createDocumentWithHistory(alignmentDocument, depositProgress);
    }
}
