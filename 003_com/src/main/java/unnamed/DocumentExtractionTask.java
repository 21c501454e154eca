/*
 * Extracts region-group intervals from sequence documents, either as one concatenated document or
 * as one document for each sequence in each group. In the per-group path, each group's extractions
 * go to the collector, keyed by source position, interval and residues. Afterwards the collector's
 * extra documents are added to the results and its referenced documents to the warnings. A lone
 * output is renamed, and a warning is shown when extracted intervals held only gaps.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DocumentExtractionTask extends ExtractionBase {

    /**
     * Region groups taken from the context, each pairing one interval with the document indices it
     * applies to.
     */
    private final List<RegionGroup> extractionParts;
    /**
     * Supplied by the caller; it receives each group's extractions and later provides extra and
     * referenced documents.
     */
    SequenceDocumentBuilder collector;

    DocumentExtractionTask(ExtractionContext context, ExtractionSettings settings, ExtractType extractType,
                           SequenceDocumentBuilder collector, Component parentComponent, ExtractionStrategy strategy) {
        super(extractType, settings, context.getSources(), parentComponent, strategy);
        this.collector = collector;
        this.extractionParts = context.getExtractionParts();
    }

    @Override
    public void performExtraction() {
        // Both counters count (group, document) pairs and are only advanced in the per-group
        // branch, so concatenated mode never shows a gap warning.
        int gapDocuments = 0;
        int totalDocuments = 0;
        if (settings.isConcatenated()) {
            // Uses the document at the first position of the first group as the source for every
            // interval. This needs at least one group, and that group needs at least one position,
            // or get(0) throws.
            results = Collections.singletonList(createSingleDocument(
                    documentAt(extractionParts.get(0).getPositions().get(0)),
                    toIntervals(extractionParts),
                    settings.getExtractionName()));
        } else {
            results = new NullIgnoringList<AnnotatedPluginDocument>();
            for (RegionGroup extractionPart : extractionParts) {
                // A fresh ordered map per group keeps extractions in position order. It also means
                // addSequences is called once per group, even when nothing was extracted.
                Map<SequenceDocumentBuilder.SequenceKey, AnnotatedPluginDocument> extractedDocuments = new LinkedHashMap<SequenceDocumentBuilder.SequenceKey, AnnotatedPluginDocument>();
                for (Integer documentIndex : extractionPart.getPositions()) {
                    ++totalDocuments;
                    SequenceDocument document = documentAt(documentIndex);
                    Interval intervalToExtract = extractionPart.getInterval();
                    // Gap-only pairs are counted but not extracted.
                    if (isGapOnlyInterval(document.getCharSequence(), intervalToExtract)) {
                        ++gapDocuments;
                    } else {
                        List<Interval> intervals = Collections.singletonList(extractionPart.getInterval());
                        // A null extraction is dropped without being counted as a gap document.
                        SequenceDocument extraction = extractRegion(document, intervals, nameFor(document, annotation, intervals.get(0)));
                        if (extraction != null) {
                            // The key uses the source's own position, not the index used to look
                            // up the document.
                            int index = sources.get(documentIndex).getPosition();
                            extractedDocuments.put(new SequenceDocumentBuilder.SequenceKey(index, intervalToExtract, document.getCharSequence()), extraction);
                        }
                    }
                }
                collector.addSequences(extractedDocuments);
            }
        }

        // Runs in both modes, so collector output always follows the extracted documents.
        results.addAll(collector.getExtraDocuments());
        warnings.addAll(collector.getReferencedDocuments());

        nameSingleResult();

        // With three pairs that are all gap-only, showGapSequenceWarning(3) runs; with one of
        // three, showGapSequencesWarning() runs. Zero pairs shows neither.
        if (totalDocuments != 0 && gapDocuments == totalDocuments) {
            showGapSequenceWarning(totalDocuments);
        } else if (gapDocuments > 0) {
            showGapSequencesWarning();
        }
    }

    /**
     * Returns one interval per group, in list order; an empty list gives an empty list.
     */
    public static List<Interval> toIntervals(List<RegionGroup> parts) {
        List<Interval> intervals = new ArrayList<Interval>();
        for (RegionGroup part : parts) {
            intervals.add(part.getInterval());
        }
        return intervals;
    }

    /**
     * Results and warnings are counted together, so one result plus one warning is not renamed.
     */
    private void nameSingleResult() {
        List<AnnotatedPluginDocument> allResults = Maps.list(results, warnings);
        if (allResults.size() == 1) {
            allResults.get(0).setName(settings.getExtractionName());
        }
    }
}
