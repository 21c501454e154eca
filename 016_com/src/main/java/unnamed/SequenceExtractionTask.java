/*
 * build fills results in one of two ways. With concatenation on, the intervals of the single
 * selected region are extracted from one document under the dialog's name. Otherwise each region
 * group gets its own ExtractedDocumentCollector. buildItems turns each of the group's sequences
 * into a candidate, reusing the source document when it is selected whole and ungapped with no
 * genetic code or reverse complement, and extracting the interval in every other case. The
 * collector then gathers the documents together with the group's mate pairs. Finally, a single
 * resulting document is renamed to the dialog's extraction name.
 */
package unnamed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extracts sequences from the selected regions, using the extraction options and IntervalIndex.
 */
class SequenceExtractionTask extends AbstractExtractionBuilder {

    private final SelectedRegions regionSelection;
    /**
     * When true, every group counts as single-sequence for naming, so no group takes its name from
     * the annotation and region names are built per document.
     */
    private final boolean keepNames;

    SequenceExtractionTask(SelectedRegions regionSelection, ExtractionOptions dialogSettings,
                           IntervalIndex sequenceSource, Component parentComponent,
                           ExtractType extractType, IntervalTransform intervalSorter,
                           boolean keepNames, PairedReadManager pairedReadManager) {

        super(extractType, dialogSettings, sequenceSource, parentComponent, intervalSorter, pairedReadManager);
        this.regionSelection = regionSelection;
        this.keepNames = keepNames;
    }


    @Override
    public void build() {
        // results is replaced on every call, so repeating build does not append to an earlier run.
        results = new ArrayList<AnnotatedPluginDocument>();

        if(dialogSettings.isConcatenating()) {
            SelectedRegions.RegionBounds bounds = regionSelection.getRegion();
            SequenceDocument document = getDocument(bounds.getSequenceIndex());
            // This branch uses only the region from getRegion and its sequence; region groups are
            // not consulted.
            results.add(extractAnnotated(document, bounds.getIntervals(), dialogSettings.getExtractionName()));
        }
        else {
            for(SelectedRegions.RegionGroup group : regionSelection.getGroups()) {
                ExtractedDocumentCollector extractor = createExtractor(group);
                Logs.temp("building extractor");
                extractor.collectDocuments(buildItems(group), dialogSettings, getMatePairs(group, false));
                Logs.temp("getting documents");
                results.addAll(extractor.getDocuments());
                Logs.temp("done");
            }
        }

        // Runs after both branches. When exactly one document results, its name is replaced by the
        // dialog's extraction name after checkName sees it.
        renameSingleDocument();
    }

    private ExtractedDocumentCollector createExtractor(SelectedRegions.RegionGroup group) {
        // Annotation-based groups with several sequences take their name from the annotation,
        // single-sequence annotation groups keep the empty name, and other selections use the
        // dialog's name.
        String name = "";
        boolean annotationBased = regionSelection.isAnnotationBased();
        if(annotationBased) {
            if(!hasSingleSequence(group)) {
                name = nameFromAnnotation(group);
            }
        }
        else {
            name = dialogSettings.getExtractionName();
        }

        return new ExtractedDocumentCollector(name, keepNames, annotationBased);
    }

    private List<ExtractedDocumentCollector.ExtractionCandidate> buildItems(SelectedRegions.RegionGroup group) {
        List<ExtractedDocumentCollector.ExtractionCandidate> items = new ArrayList<ExtractedDocumentCollector.ExtractionCandidate>();

        for(Integer sequenceIndex: group.getSequenceIndices()) {
            SequenceDocument document = getDocument(sequenceIndex);
            Interval interval = group.getInterval();
            SequenceDocument extracted;
            // A whole-sequence selection skips extraction; for a combined alignment-and-sequence
            // document the inner sequence document is used instead.
            if(coversWholeSequence(document, interval)) {
                extracted = document instanceof CombinedAlignmentAndSequenceDocument ?
                        ((CombinedAlignmentAndSequenceDocument)document).getSequenceDocument() : document;
            }
            else {
                List<Interval> intervals = Collections.singletonList(interval);
                String name = nameForIntervals(document, intervals, hasSingleSequence(group));
                extracted = extractIntervals(document, intervals, name);
            }
            // A null from extractIntervals leaves that sequence out of the candidates rather than
            // failing the group.
            if(extracted != null) {
                items.add(new ExtractedDocumentCollector.ExtractionCandidate(
                        sequenceIndex, interval, document.getCharSequence(), extracted));
            }
        }

        return items;
    }

    private boolean coversWholeSequence(SequenceDocument document, Interval interval) {
        // Requires no genetic code, no reverse complement, no '-' in the sequence, and an interval
        // that starts at 0 and reaches at least the sequence length. For length 100, an interval 0
        // to 100 qualifies but 1 to 100 does not.
        return isPlainSelection() && !CharSequenceUtilities.contains(document.getCharSequence(), '-') &&
                interval.getMin() == 0 && interval.getMaxExclusive() >= document.getSequenceLength();
    }

    private boolean hasSingleSequence(SelectedRegions.RegionGroup group) {
        return group.getSequenceIndices().size() == 1 || keepNames;
    }

    private boolean isPlainSelection() {
        return dialogSettings.getGeneticCode() == null &&
                dialogSettings.getReverseComplement() == ExtractionOptions.ReverseComplement.None;
    }

    private String nameForIntervals(SequenceDocument document, List<Interval> intervals, boolean singleSequenceInGroup) {
        // The dialog's name is used only when there are several groups and the selection is either
        // whole-sequence or concatenating. Otherwise the name is built from the document and the
        // first interval.
        boolean useCustomName = regionSelection.hasMultipleGroups() &&
                (regionSelection.isWholeSequence() || dialogSettings.isConcatenating());
        return useCustomName ? dialogSettings.getExtractionName() : buildRegionName(document, intervals.get(0), singleSequenceInGroup);
    }

    private String nameFromAnnotation(SelectedRegions.RegionGroup group) {
        final String baseName = ExtractionUtilities.getCommonDocumentName(new ExtractionUtilities.DocumentLookup() {
            public AnnotatedPluginDocument getDocument(int sequenceIndex) {
                // Resolves each sequence index through sourceMap to its document, so
                // ExtractionUtilities can look for a name shared by the group.
                return sourceMap.get(sequenceIndex).getDocument();
            }

            public boolean isSingleDocument() {
                return dialogSettings.isTranslatable();
            }
        }, group);
        // When the group has no common document name, the name describes how many sequences were
        // extracted, using ExtractedNames.describeCount.
        if(baseName == null) {
            return ExtractedNames.describeCount(group.getSequenceIndices().size(), extractType);
        }
        return ExtractedNames.createName(false, baseName, extractType, dialogSettings.isModifyingNames(), true);
    }
    private void renameSingleDocument() {
        if(results.size() == 1) {
            String name = dialogSettings.getExtractionName();
            checkName(name);
            results.get(0).setName(name);
        }
    }
}
