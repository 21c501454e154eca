/*
 * Captures, once at construction, the alignment state that a selection-based extraction needs from
 * a sequence viewer. That state is the alignment document (or the chosen alignment from a list),
 * its contig and query-centric flags, the selected reference row, the regions to extract and a row
 * source that carries mate information. When the viewer's region mapping is active, the regions
 * are remapped and a PairedMateIndex is built; otherwise the regions are used as given with a
 * SingleMateIndex. applyTo later copies the contig, reference and query-centric settings onto a
 * newly built alignment document. Every field is final, so the context reflects the viewer only as
 * it stood when the context was constructed.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.RegionSetFactory;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.IndexSet;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlignedSequenceRow;
import unnamed.PairedMateIndex;
import unnamed.SingleMateIndex;

class AlignmentContext {
    private final boolean contig;
    private final boolean queryCentric;
    private final int referenceIndex;
    private final SelectedRegionSet selectedRegions;
    private final AlignedSequenceRow mateSource;
    private final SequenceAlignmentDocument alignment;
    private final AnnotatedPluginDocument sourceDocument;

    AlignmentContext(SequenceViewer viewer, SelectedRegionSet unmapped) throws DocumentOperationException {
        this.contig = viewer.isContig();
        final int selected = viewer.referenceSelection.getSelectedIndex();
        // The reference row is kept only when it is one of the rows in the selection passed in;
        // otherwise -1 marks "no reference". Both getReferenceIndex callers and applyTo test for
        // that -1.
        this.referenceIndex = selected != -1 && unmapped.getSourceIndices().contains(selected) ? selected : -1;
        PluginDocument plugin = viewer.getDocumentRecord(0).getDocument();
        // Any first document that is not a SequenceAlignmentDocument is cast to
        // SequenceAlignmentListDocument. The viewer's alignment index then picks the alignment
        // from that list.
        this.alignment = plugin instanceof SequenceAlignmentDocument ? ((SequenceAlignmentDocument) plugin) :
                ((SequenceAlignmentListDocument) plugin).getAlignments().get(viewer.getAlignmentIndex());
        queryCentric = alignment.isQueryCentricAlignment();
        // Each selected region is translated through the viewer's region mapping, and the interval
        // lists are rebuilt into a new region set. The mate index still receives the unmapped
        // regions.
        if (viewer.regionMapping.isActive()) {
            List<List<Interval>> mapped = new ArrayList<List<Interval>>();
            SelectedRegionSet.RegionIterator regions = unmapped.iterator();
            while (regions.hasNext()) {
                SelectedRegion region = regions.nextRegion();
                mapped.add(viewer.regionMapping.mapRegion(region));
            }
            this.selectedRegions = RegionSetFactory.create(mapped, viewer);
            mateSource = new PairedMateIndex(viewer, alignment, unmapped.getRegions());
        } else {
            selectedRegions = unmapped;
            mateSource = new SingleMateIndex(viewer, alignment, unmapped.getRegions());
        }
        sourceDocument = viewer.getDocumentRecord(0);
    }

    /**
     * A source index of -1 in the region set marks a selection that spans the whole alignment
     * rather than particular rows.
     */
    boolean isWholeAlignment() {
        return selectedRegions.getSourceIndices().contains(-1);
    }

    AlignedSequenceRow getSource() {
        return mateSource;
    }

    SelectedRegionSet getRegions() {
        return selectedRegions;
    }

    int getReferenceIndex() {
        return referenceIndex;
    }

    String getAlignmentName() {
        // A null alignment is expected only while tests run, which the assertion checks; a fixed
        // placeholder name is returned then.
        if (alignment == null) {
            assert TestGeneious.isRunningTest();
            return "Alignment";
        }
        return alignment.getName();
    }

    Class getDocumentClass() {
        return alignment.getClass();
    }

    SequenceDocument.Alphabet getAlphabet() {
        return SequenceUtilities.getAlphabet(alignment.getSequenceType());
    }

    SequenceAlignmentDocument getAlignmentDocument() {
        return alignment;
    }

    /**
     * Settings are copied only when IntervalUtils.matchesReference returns false for the remaining
     * rows and the reference index. The reference row is passed through the gap index map because
     * rows may have been dropped, so its position in the new document can differ from the source.
     */
    void applyTo(DefaultAlignmentDocument document, IndexSet remaining, GapIndexMap gaps, boolean preserveReference) {
        if (!IntervalUtils.matchesReference(remaining, referenceIndex)) {
            document.setContig(contig);
            if (preserveReference && referenceIndex != -1) {
                document.setContigReferenceSequenceIndex(gaps.mapIndex(referenceIndex));
            }
            document.setQueryCentricAlignment(queryCentric);
        }
    }
}
