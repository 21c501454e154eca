package com.nordedex.plugins.sequenceviewer.extraction.alignment;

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
import com.nordedex.utilities.IntList;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Builds one alignment document per selected region. A region is skipped when it has only one
 * sequence, when all its rows are gaps, or when all but one row is gaps; the counts for each skip
 * feed a single summary dialog at the end.
 */
class AlignmentExtractionTask extends GapAwareExtractionTask {

    private final SelectedRegions selectedRegions2;
    private final AlignmentSource context;

    AlignmentExtractionTask(ExtractType extractType, ExtractionOptions extractionOptions, AlignmentSource context,
                            Component parentComponent, IntervalTransform sourceList, PairedReadManager pairedReads, ExtractedNameGenerator resultNamer) {
        super(context.getSelectedRegions(), extractType, extractionOptions, context.getExtractor(), parentComponent, sourceList, pairedReads, resultNamer);
        this.selectedRegions2 = context.getSelectedRegions();
        this.context = context;
    }

    @Override
    public void execute(ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new NullIgnoringList<>();
        int allGapsCount = 0;
        int totalCount = 0;
        int allGapsAndOneCount = 0;
        int someAllGaps = 0;
        int partlyGappedRegions = 0;
        int tooFewSequences = 0;
        
        List<SelectedRegions.IndexedRegion> intervals = selectedRegions2.getRegions();
        CompositeProgressListener tracker2 = createProgress(progress, intervals);

        for (SelectedRegions.IndexedRegion interval : intervals) {
            tracker2.beginSubtask();

            // Splits this region's progress into 0.1, 0.9 and 0.1 weights for the setup, the row
            // loop and the build, in that order.
            final CompositeProgressListener tracker3 = new CompositeProgressListener(tracker2, 0.1, 0.9, 0.1);
            tracker3.beginSubtask();

            // The -1 position counts as an explicit reference only when every alignment row is
            // selected plus one more entry. With 5 sequences that means 6 positions including -1.
            boolean hasExplicitReference = interval.getPositions().contains(-1) && interval.getPositions().size() == context.getAlignment().getNumberOfSequences() + 1;
            FrameMapper frameMapper = new FrameMapper(interval.getPositions(), hasExplicitReference);
            ExtractionBuilderBase uiBuilder = createRegionBuilder(interval, hasExplicitReference, frameMapper);
            int regionGapCount = 0;

            IntList sequenceIndexes = interval.getPositions();
            // The -1 entry is ignored only when every extractor sequence is selected besides it.
            // With 4 sequences, positions {-1,0,1,2,3} give 4 added sequences, while {-1,2} counts
            // both entries.
            boolean hasNullSelection = sequenceIndexes.size() == context.getExtractor().getSequenceCount() + 1 && sequenceIndexes.contains(-1);
            int addedSequenceCount = sequenceIndexes.size()  - (hasNullSelection ? 1 : 0);
            // The region is skipped before any document is loaded. A region with zero positions is
            // not caught here and continues on to the checks below.
            if (addedSequenceCount == 1) {
                tooFewSequences++;
                continue; // Skip regions with only one sequence
            }

            tracker3.beginSubtask();
            final CompositeProgressListener tracker4 = new CompositeProgressListener(tracker3, sequenceIndexes.size());
            int rowIndex = 0;
            for (int i = 0; i < sequenceIndexes.size(); i++) {
                int sequencePosition = sequenceIndexes.get(i);
                
                // Without this skip, -1 would be loaded as a row and counted in totalCount and
                // regionGapCount. addedSequenceCount has already excluded it.
                if(hasNullSelection && sequencePosition == -1) {
                    continue;
                }
                tracker4.beginSubtask();
                totalCount++;

                SequenceDocument sequence = loadDocument(sequencePosition);
                Interval region = interval.getInterval();
                if (isAllGaps(sequence.getCharSequence(), region)) { 
                    regionGapCount++;
                    allGapsCount++;
                    // An all-gap row still has to be recorded, either by the mate range source or
                    // by the frame mapper. Otherwise the row numbers of later rows would no longer
                    // match the rows that are actually added.
                    if(uiBuilder.mateSource != null) {
                        uiBuilder.mateSource.recordIndex(rowIndex);
                    } else {
                        frameMapper.advance(rowIndex);
                    }
                } else {
                    uiBuilder.addInterval(region, sequence, sourceList, sequencePosition, tracker4);
                }
                // rowIndex counts every loaded row, including all-gap rows, but not the skipped -1
                // entry.
                rowIndex++;
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            // The consensus is added even when the region is later skipped for gaps.
            uiBuilder.addConsensus(loadDocument(-1), interval.getInterval());
            
            tracker3.beginSubtask();
            
            // The order of these checks matters. The all-gap case must be tested before "all but
            // one", because with 2 sequences both gapped the counts are 2 and 1.
            if (regionGapCount == addedSequenceCount) {
                allGapsAndOneCount ++; // All sequences are only gaps
                continue;
            } else if(regionGapCount == addedSequenceCount - 1) {
                someAllGaps++; // All but one sequence are only gaps
                continue;
            } else if(regionGapCount > 0) {
                partlyGappedRegions++;
            }

            String name;
            // Only a single-region extraction uses the name the user typed. With several regions,
            // each result gets a generated name.
            if (selectedRegions2.isSingleRegion()) {
                name = extractionOptions.getName();
                confirmOption(name);
            } else {
                name = resultNamer.createExtractedName(false, context.getName(), extractType, extractionOptions.isCircular(), true);
            }

            results.add(buildDocument(uiBuilder, name, sequenceIndexes, frameMapper, tracker3));
        }

        // When every extracted row was gaps, only the gap-count warning is shown. The detailed
        // summary is shown only when some rows or regions were dropped.
        if(totalCount != 0 && allGapsCount == totalCount) {
            showGapCountWarning(totalCount);
        } else if(allGapsCount > 0 || tooFewSequences != 0) {
            boolean showSpecialWarning =  someAllGaps > 0 || allGapsAndOneCount > 0;
            // isTotalError is true when no alignment was built at all, including the case where
            // every region had only one sequence.
            boolean isTotalError = results.isEmpty();
            String title = isTotalError ? "Could Not Build Alignment" : "Not All Sequences Included";
            String main;
            if(isTotalError) {
                main = "Alignments could not be built from any selected regions";
            } else if(showSpecialWarning) {
                main = "Alignments could not be built from all selected regions";
            } else {
                main = "Not all sequences could be included in the alignment" + (selectedRegions2.isSingleRegion() ? "" : "s");
            }
            String message = main + ". ";
            if(allGapsAndOneCount == 1) {
                message += "One region was excluded because it consisted entirely of gaps. ";

            }
            else if(allGapsAndOneCount > 1) {
                message += "" + allGapsAndOneCount + " regions were excluded because they consisted entirely of gaps. ";
            }
            if(someAllGaps == 1) {
                message += "One region was excluded because all but one sequence consisted entirely of gaps. ";
            }
            else if(someAllGaps > 1) {
                message += "" + someAllGaps + " regions were excluded because all but one sequence consisted entirely of gaps. ";
            }
            if(partlyGappedRegions > 0) {
                message += "One or more sequences were excluded because they consisted entirely of gaps. ";
            }
            if(tooFewSequences == 1) {
                message += "One region was excluded because it contained only one sequence.";
            }
            else if(tooFewSequences > 1) {
                message += tooFewSequences + " regions were excluded because they contained only one sequence.";
            }
            showSummary(title, message);
        }

        this.outputDocuments = results;
    }

    private ExtractionBuilderBase createRegionBuilder(SelectedRegions.IndexedRegion interval, boolean hasExplicitReference, FrameMapper frameMapper) throws DocumentOperationException {
        MateRangeCalculator mateSource = createPairedReadExtraction(interval, frameMapper, extractType);

        if(!extractionOptions.isSingleSequence()) {
            return new AlignmentExtraction(extractionOptions, extractType, settings, mateSource, resultNamer);
        } else {
            // The alignment is built in memory when the reference index is positive, or when it is
            // 0, the source has no reference, and no explicit -1 reference was selected. Every
            // other case is built on disk.
            boolean shouldBuildInMemory = context.getReferenceIndex() > 0 || (context.getReferenceIndex() == 0 && context.includesNoReference() && !hasExplicitReference);
            return shouldBuildInMemory ? new AlignmentBuilder(extractionOptions, settings, mateSource) : DiskSequenceBuilder.create(extractionOptions, settings, context, mateSource);
        }
    }

    protected void showSummary(String title, String message) {
        Dialogs.showMessageDialog(message, title, parentComponent, Dialogs.DialogIcon.INFORMATION);
    }

    private AnnotatedPluginDocument buildDocument(ExtractionBuilderBase uiBuilder, String name, IntList indexes, FrameMapper frameMapper, ProgressListener listener) throws DocumentOperationException {
        // Progress is split into two halves: one for building the alignment and one for creating
        // the document.
        CompositeProgressListener propogator = new CompositeProgressListener(listener, 2);
        propogator.beginSubtask();
        DefaultAlignmentDocument alignment = uiBuilder.build(propogator);
        alignment.setName(name);
        // The last argument is false only for the disk-backed builder.
        context.copySettingsTo(alignment, indexes, frameMapper, !(uiBuilder instanceof DiskSequenceBuilder));
        propogator.beginSubtask();
        return createDocument(alignment, propogator, Collections.singletonList(context.getAnnotatedDocument()));
    }
}
