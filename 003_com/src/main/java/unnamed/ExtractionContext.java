/*
 * Captures what an alignment extraction needs from the viewer at construction time. This covers
 * the contig and query-centric flags, the reference index, the alignment, the grouped regions and
 * one SequenceSource per row. With the character cache on, only rows covered by each region's
 * first interval are loaded, and regions are remapped through the cache before grouping. Otherwise
 * every document from ExtractionUtils is wrapped. Row -1 builds a consensus sequence and is added
 * only when includeConsensus is set. applyTo later copies the captured flags and the reference
 * position onto a newly built alignment.
 */
package unnamed;

import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Creates a full context to process the result of the extraction.
 */
class ExtractionContext {
    private final boolean contig;
    private final boolean queryCentric;
    /**
     * Viewer index of the reference sequence. setContigIndex looks this value up in the list of
     * included indexes.
     */
    private final int referenceIndex;
    private final List<RegionGroup> extractions;
    private final Map<Integer, SequenceSource> docsByIndex;
    private final SequenceAlignmentDocument alignment;
    private final boolean includeConsensus;

    /**
     * Create an extraction context from a viewer.
     *
     * @param includeConsensus If we should treat consensus sequence as one of the underlying sequences.
     * @param viewer The viewer to extract intervals from.
     * @param regions The regions to extract.
     */
    ExtractionContext(SequenceViewer2 viewer, List<SequenceRegion> regions, boolean includeConsensus) {
        this.includeConsensus = includeConsensus;
        this.contig = viewer.isContigAlignment();
        this.referenceIndex = viewer.referenceTracker.getReferenceIndex();
        this.alignment = viewer.getAlignmentDocument2();
        // The alignment is dereferenced here, so the constructor needs the viewer to supply one.
        this.queryCentric = alignment.isQueryCentricAlignment();
        this.docsByIndex = new HashMap<Integer, SequenceSource>();
        // Referenced sequences come from the alignment loaded from document view 0.
        SequenceAlignmentDocument doc = loadAlignment(viewer);
        if(viewer.charCache.isEnabled()) {
            List<SequenceRegion> regionGroups = new ArrayList<SequenceRegion>();
            for(SequenceRegion region : regions) {
                Interval first = region.getFirst();
                // Visits every row index in the region's half-open first interval.
                for(int i = first.getMin(); i < first.getMaxExclusive(); i++) {
                    // Row -1 is skipped unless consensus is included.
                    if(i != -1 || includeConsensus) {
                        // A row covered by several regions is built once, so the consensus is
                        // computed at most once.
                        if(docsByIndex.get(i) == null) {
                            // Each source records the sequence, its referenced sequence and the
                            // viewer index translated to a document index.
                            docsByIndex.put(i, new SequenceSource(
                                    getSequence(viewer, i),
                                    getReferenced(doc, i),
                                    toDocIndex(viewer, i)));
                        }
                    }
                }
                // Each region is mapped through the character cache before grouping.
                regionGroups.add(viewer.charCache.mapRegion(region));
            }
            this.extractions = RegionGroup.groupAndMergeGaps(regionGroups, viewer);
        } else {
            this.extractions = RegionGroup.groupAndMergeGaps(regions, viewer);
            Map<Integer,SequenceDocument> documents = ExtractionUtils.documentsByIndex(viewer);
            for (Integer i : documents.keySet()) {
                // Viewer index is translated to a document index. -1 passes through unchanged.
                int docIndex = toDocIndex(viewer, i);
                docsByIndex.put(i, new SequenceSource(documents.get(i), getReferenced(doc, docIndex), docIndex));
            }
        }
    }

    /**
     * View 0 holds either a single alignment or a list of them. For a list, the viewer's current
     * alignment index picks the entry. Loading failures surface as CantLoadDocumentException.
     */
    private static SequenceAlignmentDocument loadAlignment(SequenceViewer2 viewer) {
        AnnotatedPluginDocument view = viewer.getDocumentView(0);
        PluginDocument document =  view.getDocumentOrThrow(CantLoadDocumentException.class);
        if(document instanceof SequenceAlignmentDocument) {
            return (SequenceAlignmentDocument)document;
        } else {
            SequenceAlignmentListDocument listDoc = (SequenceAlignmentListDocument)document;
            return listDoc.getAlignments().get(viewer.getCurrentAlignmentIndex());

        }
    }

    private static int toDocIndex(SequenceViewer2 viewer, Integer i) {
        return i == -1 ? -1 : viewer.translateIndex(i);
    }

    /**
     * The consensus row has no referenced sequence, so -1 yields null.
     */
    private static SequenceAlignmentDocument.ReferencedSequence getReferenced(SequenceAlignmentDocument doc, int i) {
        return i == -1? null : doc.getReferencedSequence(i);
    }

    /**
     * For row -1, a consensus is built with the viewer's consensus options and no progress
     * reporting, then given " consensus sequence" as a name suffix.
     */
    private SequenceDocument getSequence(SequenceViewer2 model, int alignmentIndex) {
        if(alignmentIndex == -1) {
            DefaultSequenceDocument seq = ConsensusUtilities.createConsensus(alignment, model.nameProvider.getConsensusOptions(), ProgressListener.EMPTY);
            seq.setName(seq.getName() + " consensus sequence");
            return seq;
        }
        return model.getOriginalSequenceAt(alignmentIndex);
    }


    /**
     * @return documents keyed by alignment index for which sequences are included in the result.
     */
    Map<Integer, SequenceSource> getDocuments() {
        return docsByIndex;
    }

    /**
     * @return the regions to extract in order.
     */
    List<RegionGroup> getExtractions() {
        return extractions;
    }

    /**
     * Applies properties captured on the alignment document.
     *
     * @param alignment The alignment to set the properties on.
     * @param indexes The indexes of the sequences included in the alignment.
     */
    void applyTo(DefaultAlignmentDocument alignment, List<Integer> indexes) {
        alignment.setContig(contig);
        setContigIndex(alignment, indexes);
        alignment.setQueryCentricAlignment(queryCentric);
    }

    /**
     * The reference index is remapped to its position within indexes. For example, indexes [4, 7,
     * 9] with reference 7 give 1. If the reference is absent, the alignment's contig index is left
     * untouched.
     */
    private void setContigIndex(DefaultAlignmentDocument alignment, List<Integer> indexes) {
        if(indexes.contains(referenceIndex)) {
            int newIndex = indexes.indexOf(referenceIndex);
            alignment.setContigReferenceSequenceIndex(newIndex);
        }
    }

    /**
     * @return the name of the underlying alignment.
     */
    String getAlignmentName() {
        if(alignment == null) {
            // A null alignment is expected only under tests. With assertions enabled, anything
            // else fails here.
            assert TestGeneious.isRunningTest();
            return "Alignment";
        }
        return alignment.getName();
    }
}
