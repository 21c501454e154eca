/*
 * Records, at construction time, what is needed to cut a new alignment out of the one a sequence
 * viewer controller shows: the contig and query-centric flags, the contig reference row, the
 * selected regions, and a map from each selected row to its source sequence. When the controller's
 * gap filter is on, each region is trimmed through that filter and sources are built row by row,
 * with row -1 standing for a generated consensus. Otherwise the selection is kept as given and
 * sources come from the selection's document map. applyTo later copies the contig settings onto an
 * extracted alignment document.
 */
package unnamed;

import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Stores the information required to extract an alignment from another alignment.
 */
class AlignmentExtractor {

    private final boolean isContig;
    private final int referenceIndex;
    private final SelectedRegions selection;
    private final IntervalIndex sequenceMap;
    private final SequenceAlignmentDocument alignmentDocument;
    private final boolean queryCentric;

    /**
     * Read only in the gap-filter branch, where it decides whether the consensus row (-1) gets a
     * source.
     */
    private final boolean includeUnselected;


    AlignmentExtractor(SequenceViewerController controller, SelectedRegions selection, boolean includeUnselected) {
        this.includeUnselected = includeUnselected;

        isContig = controller.isContig();
        referenceIndex = controller.contigReference.getIndex();

        alignmentDocument = controller.getAlignmentDocument2();
        queryCentric = alignmentDocument.isQueryCentricAlignment();
        sequenceMap = new IntervalIndex(controller.getSequenceCount(), selection.getRegionCount());

        SequenceAlignmentDocument m = controller.getCurrentAlignment();

        // With the gap filter on, each region is replaced by its filtered form, and each row is
        // resolved from the region's lowest selected sequence index.
        if (controller.gapFilter.isEnabled()) {
            List<SelectedRegion> trimmedRegions = new ArrayList<SelectedRegion>();
            SelectedRegions.RegionIterator regions = selection.regionIterator();
            while (regions.hasNext()) {
                SelectedRegion region = regions.next();
                int index = region.getSelectedSequences().getMin();
                // Row -1 gets a source only when includeUnselected is true. The null check keeps
                // the first source built for each row, so a row spanning several regions is looked
                // up once.
                if ((index != -1 || includeUnselected) && sequenceMap.get(index) == null) {
                    sequenceMap.put(index, new SequenceSource(getSequence(controller, index), getReferencedSequence(m, index), resolveIndex(controller, index)));
                }
                trimmedRegions.add(controller.gapFilter.filter(region));
            }
            // The trimmed regions replace the caller's selection, so getSelection returns the
            // gap-filtered regions in this case.
            this.selection = SelectedRegionsFactory.create(trimmedRegions, controller);
        } else {
            this.selection = selection;
            Map<Integer, SequenceDocument> map = selection.toDocumentMap(controller);
            for (Integer i : map.keySet()) {
                // In this branch the referenced sequence is looked up by display index, and the
                // source stores that display index rather than the map key.
                int index = resolveIndex(controller, i);
                sequenceMap.put(i, new SequenceSource(map.get(i), getReferencedSequence(m, index), index));
            }
        }
    }

    /**
     * -1 passes through unchanged because it marks the consensus row, which has no display index.
     */
    private static int resolveIndex(SequenceViewerController c, Integer i) {
        return i == -1 ? -1 : c.toDisplayIndex(i);
    }

    /**
     * The consensus row has no referenced sequence, so it maps to null.
     */
    private static SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(SequenceAlignmentDocument m, int index) {
        return index == -1 ? null : m.getReferencedSequence(index);
    }

    /**
     * For row -1, a consensus is computed from the whole alignment using the controller's
     * consensus alphabet, and " consensus sequence" is appended to its name; a fresh consensus is
     * built on every such call.
     */
    private SequenceDocument getSequence(SequenceViewerController controller, int index) {
        SequenceDocument sequence;
        if (index == -1) {
            DefaultSequenceDocument doc = ConsensusUtilities.createConsensus(alignmentDocument, controller.consensus.getSequenceAlphabet(), ProgressListener.EMPTY);
            doc.setName(doc.getName() + " consensus sequence");
            sequence = doc;
        } else {
            sequence = controller.getDisplaySequence(index);
        }
        return sequence;
    }

    IntervalIndex getSequenceMap() {
        return sequenceMap;
    }

    SelectedRegions getSelection() {
        return selection;
    }

    void applyTo(DefaultAlignmentDocument document, List<Integer> selectedSequenceIndexes) {
        // Contig, reference and query-centric settings are copied only when ExtractionUtilities
        // does not report that the selection holds just the reference row.
        if (!ExtractionUtilities.containsOnlySelectedIndex(selectedSequenceIndexes, referenceIndex)) {
            document.setContig(isContig);
            setReferenceIndex(document, selectedSequenceIndexes);
            document.setQueryCentricAlignment(queryCentric);
        }
    }

    private void setReferenceIndex(DefaultAlignmentDocument document, List<Integer> selectedSequenceIndexes) {
        if (selectedSequenceIndexes.contains(referenceIndex)) {
            // The reference row is re-expressed as its position in the selected list. For example,
            // reference 5 with selected rows [2, 5, 7] becomes 1. If the reference row is not
            // selected, no reference index is set.
            document.setContigReferenceSequenceIndex(selectedSequenceIndexes.indexOf(referenceIndex));
        }
    }

    String getName() {
        // A null alignment document is expected only while tests run, and the name then falls back
        // to "Alignment".
        if (alignmentDocument == null) {
            assert TestGeneious.isRunningTest();
            return "Alignment";
        }
        return alignmentDocument.getName();
    }
}
