/*
 * Wraps the alignment currently shown in the viewer so that extraction can read from it. The
 * constructor takes the alignment itself, or the current entry of an alignment list, and records
 * its contig and query-centric flags. It keeps the reference row index only when that row is among
 * the selected positions. When the consensus aligner is active, every selected region is mapped
 * through it and a consensus-based sequence source is built; otherwise an alignment sequence
 * source reads the selection as given. Later, copySettingsTo applies the recorded flags, the
 * remapped reference and the visible-track settings to a new alignment built from the extraction.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.callback.AlignmentSequenceSource;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.FrameSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

class AlignmentSource {
    private final boolean isContig;
    private final boolean isQueryCentric;

    private final int contigReferenceIndex;

    private final com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase extractor;
    private final SelectedRegions selectedRegions;
    private final AnnotatedPluginDocument annotatedDocument;
    private final SequenceAlignmentDocument alignment;

    AlignmentSource(SequenceViewerManager viewer, SelectedRegions selectedRegions) throws DocumentOperationException {
        isContig = viewer.isContig();
        final int referenceIndex = viewer.referenceSequence.getIndex();
        // Keeps the reference only if it was selected: with reference index 3 and positions {0, 3,
        // 5} this stores 3, with positions {0, 5} it stores -1, and a viewer index of -1 always
        // stays -1.
        contigReferenceIndex = referenceIndex != -1 && selectedRegions.getPositions().contains(referenceIndex)
                ? referenceIndex
                : -1;

        PluginDocument pluginDocument = viewer.duplicateDocumentAt(0).getDocument();
        // The duplicated document must be either a single alignment or a list of alignments; for a
        // list, the entry at the viewer's current alignment index is used, and any other document
        // type fails the cast.
        alignment = pluginDocument instanceof SequenceAlignmentDocument ? (SequenceAlignmentDocument)pluginDocument :
                ((SequenceAlignmentListDocument)pluginDocument).getAlignments().get(viewer.getCurrentAlignmentIndex());

        isQueryCentric = alignment.isQueryCentricAlignment();
        // Consensus mode: each region is mapped one at a time, in iterator order, and the mapped
        // regions replace the selection stored in this object.
        if(viewer.consensusAligner.isActive()) {
            List<SelectedRegion> consensusRegions = new ArrayList<>();
            SelectedRegions.SelectedRegionIterator i = selectedRegions.selectedRegionIterator();
            while(i.hasNext()) {
                SelectedRegion region = i.nextSelectedRegion();
                SelectedRegion derived = viewer.consensusAligner.mapRegion(region);
                consensusRegions.add(derived);
            }
            this.selectedRegions = SelectedRegionsFactory.fromRegionsWithSequence(consensusRegions, viewer, ProgressListener.EMPTY);
            // Here selectedRegions is the constructor parameter, so the extractor is sized by the
            // position count of the regions as originally selected, not by the mapped set.
            extractor = new com.nordedex.plugins.sequenceviewer.extraction.callback.ConsensusSequenceSource(viewer, alignment, selectedRegions.getPositionCount());
        }
        else {
            this.selectedRegions = selectedRegions;
            extractor = new AlignmentSequenceSource(viewer, alignment, selectedRegions.getPositionCount());
        }
        annotatedDocument = viewer.duplicateDocumentAt(0);
    }

    AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    boolean includesNoReference() {
        return selectedRegions.getPositions().contains(-1);
    }

    com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase getExtractor() {
        return extractor;
    }

    SelectedRegions getSelectedRegions() {
        return selectedRegions;
    }

    /**
     * Copies the contig, reference and track settings of this alignment to the copy.
     *
     * @param copy - the copy of the alignment that is to have its settings applied to it.
     * @param frame - the frame in which we are extracting to this alignment.
     * @param frameMapper - a mapping of the indices that this alignment currently has to the new indices.
     * @param removeIfNoReference - true iff the mapped reference index should be set on the copy.
     */
    void copySettingsTo(DefaultAlignmentDocument copy, FrameSelection frame, FrameMapper frameMapper, boolean removeIfNoReference) {
        // Set "Is contig"
        if ((!ExtractionUtils.isSingleFrame(frame, contigReferenceIndex))) {
            // The contig flag, reference index and query-centric flag are copied only when
            // ExtractionUtils.isSingleFrame reports false for this frame and reference index;
            // otherwise the copy keeps its own defaults.
            copy.setContig(isContig);

            if(removeIfNoReference && contigReferenceIndex != -1) {
                // The copy's rows are renumbered, so the reference index has to go through
                // frameMapper; nothing is set when the reference was not among the selected
                // positions.
                copy.setContigReferenceSequenceIndex(frameMapper.mapIndex(contigReferenceIndex));
            }

            // Set if reference read should show in the document
            copy.setQueryCentricAlignment(isQueryCentric);
        }

        // Copy the user defined track settings,
        if(alignment instanceof DefaultAlignmentDocument) {
            // Visible-by-default track URNs can only be read from a DefaultAlignmentDocument; for
            // other alignment types the copy gets no track settings.
            Set<URN> set = ((DefaultAlignmentDocument) alignment).getUrnsForVisibleByDefaultTracks();
            for(URN urn : set) {
                copy.addUrnVisibleByDefaultTrack(urn);
            }
        }
    }

    /**
     * @return The index of the reference sequence. -1 if the reference is not among the selected positions.
     */
    int getReferenceIndex() {
        return contigReferenceIndex;
    }

    String getName() {
        // A null alignment is expected only during tests, which the assert checks when assertions
        // are enabled, and the placeholder name "Alignment" is returned.
        if(alignment == null) {
            assert TestGeneious.isRunningTest();
            return "Alignment";
        }
        return alignment.getName();
    }

    Class getDocumentClass() {
        return alignment.getClass();
    }

    SequenceDocument.Alphabet getAlphabet() {
        // The alphabet is derived from the alignment's sequence type rather than from any single
        // row.
        return SequenceUtilities.getAlphabet(alignment.getSequenceType());
    }

    SequenceAlignmentDocument getAlignment() {
        return alignment;
    }
}
