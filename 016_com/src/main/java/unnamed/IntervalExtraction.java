/*
 * Extracts selected regions into new sequence documents. In concatenate mode, all intervals of the
 * selection bounds become one document named with the extraction name. Otherwise, each sequence in
 * each region group is extracted on its own, skipping those whose interval holds only gaps. The
 * results are passed with their reference offsets to the ExtractedDocumentCollector one group at a
 * time. Afterwards the collector's documents are added to results and its new documents to
 * skippedDocuments. A single resulting document is renamed, and a message is reported when some or
 * all candidates were gap-only.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class IntervalExtraction extends GapAwareExtractionTask {
    /**
     * Read once from the AlignmentExtractor when the task is built.
     */
    private final SelectedRegions selectionSource;
    ExtractedDocumentCollector resultBuilder;

    IntervalExtraction(AlignmentExtractor alignmentExtractor, ExtractionOptions options, ExtractType type, ExtractedDocumentCollector resultBuilder, Component owner, IntervalTransform transform, PairedReadManager pairManager) {
        super(type, options, alignmentExtractor.getSequenceMap(), owner, transform, pairManager);
        this.resultBuilder = resultBuilder;
        this.selectionSource = alignmentExtractor.getSelection();
    }

    @Override
    public void build() {
        // These count the candidates and the gap-only skips, to choose which message is reported
        // at the end. Both stay 0 in concatenate mode.
        int skipCount = 0;
        int potentialCount = 0;
        if(dialogSettings.isConcatenating()) {
            SelectedRegions.RegionBounds bounds = selectionSource.getBounds();
            List<Interval> regions = bounds.getIntervals();
            SequenceDocument result = extractAnnotated(getDocument(bounds.getSequenceIndex()), regions, dialogSettings.getExtractionName());

            results = Collections.singletonList(result);
        }
        else {
            results = new NullIgnoringList<AnnotatedPluginDocument>();
            for(SelectedRegions.RegionGroup group : selectionSource.getGroups()) {
                List<ExtractedDocumentCollector.ExtractionCandidate> candidates = new ArrayList<ExtractedDocumentCollector.ExtractionCandidate>();
                for(Integer alignmentIndex : group.getSequenceIndices()) {
                    // Each sequence index in each group counts as one candidate, even if it is
                    // later skipped.
                    potentialCount++;
                    SequenceDocument originalSequence = getDocument(alignmentIndex);
                    Interval interval = group.getInterval();
                    if(coversOnlyGaps(originalSequence.getCharSequence(), interval)) {
                        skipCount++;
                        continue;
                    }
                    List<Interval> regions = Collections.singletonList(group.getInterval());
                    // Documents are renamed only when the group holds exactly one sequence.
                    boolean renameDocuments = group.getSequenceIndices().size() == 1;
                    SequenceDocument result = extractIntervals(originalSequence, regions, nameFor(originalSequence, regions, renameDocuments));
                    // A null result is left out, so it never reaches the collector.
                    if(result != null) {
                        // The offset comes from the SequenceSource for this alignment row. A
                        // source built from a standalone document reports -1.
                        int referenceIndex = sequenceMap.getSource(alignmentIndex).getReferenceOffset();
                        candidates.add(new ExtractedDocumentCollector.ExtractionCandidate(
                                referenceIndex, interval, originalSequence.getCharSequence(),
                                result
                        ));
                    }
                }
                // The collector is called once per group, even when every candidate in it was
                // skipped.
                resultBuilder.collectDocuments(candidates, dialogSettings, getMatePairs(group, false));
            }
        }
        results.addAll(resultBuilder.getDocuments());

        skippedDocuments.addAll(resultBuilder.getNewDocuments());

        setDocumentNames();

        // If every candidate was gap-only (for example 3 of 3), the gapped-sequences report runs
        // with the count. If only some were (1 of 3), the all-gaps message is shown instead.
        if(potentialCount != 0 && skipCount == potentialCount) {
            reportGappedSequences(potentialCount);
        }
        else if(skipCount > 0) {
            reportAllGapsMessage();
        }
    }

    private String nameFor(SequenceDocument originalSequence, List<Interval> regions, boolean renameDocuments) {
        // The shared extraction name is used only for a single-sequence group in an alignment
        // selection, and it is passed to checkName first.
        if(renameDocuments && selectionSource.isAlignment()) {
            String name = dialogSettings.getExtractionName();
            checkName(name);
            return name;
        }
        else {
            return buildRegionName(originalSequence, regions.get(0), renameDocuments);
        }
    }

    private void setDocumentNames() {
        // Results and skipped documents are counted together. The extraction name is applied only
        // when there is exactly one document in total.
        List<AnnotatedPluginDocument> allDocuments = Maps.<AnnotatedPluginDocument>list(results, skippedDocuments);
        if(allDocuments.size() == 1) {
            AnnotatedPluginDocument rename = allDocuments.get(0);
            checkName(dialogSettings.getExtractionName());
            rename.setName(dialogSettings.getExtractionName());
        }
    }

}
