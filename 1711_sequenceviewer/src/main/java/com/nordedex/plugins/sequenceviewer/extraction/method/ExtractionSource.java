/*
 * Captures, once per extraction, the alignment being extracted from and the settings a result must
 * inherit from it. The constructor finds the alignment, either directly or from a list by the
 * selected alignment index. It also resolves the reference row and, when region mapping is on,
 * rebuilds the selection from mapped regions. All fields are final after that. Extraction code
 * reads the selection and properties through the getters and calls applyTo on each built result to
 * copy the contig, reference, query-centric and default-track settings.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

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
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.DefaultSequenceProperties;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.MappedSequenceProperties;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsBuilder;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

class ExtractionSource {

    private final boolean queryCentric;
    private final boolean contig;
    private final AnnotatedPluginDocument sourceDocument;
    private final int referenceIndex;
    private final SelectedRegions selectedRegions;
    private final SequenceProperties properties;
    private final SequenceAlignmentDocument alignment;

    ExtractionSource(SequenceViewerContext context, SelectedRegions selectedRegions) throws DocumentOperationException {
        contig = context.isContig();

        int selected = context.referenceSequence.getIndex();
        // The reference row is kept only if it is among the selected positions; otherwise it
        // becomes -1, which makes applyTo skip the contig anchor and PairedExtraction skip its
        // reference slot. Example: reference 2 with positions {0, 2} stays 2, but with {0, 1} it
        // becomes -1. This check uses the regions as passed in, before any mapping.
        referenceIndex = selected == -1 || !selectedRegions.getPositions().contains(selected) ? -1 : selected;

        PluginDocument document = context.getAnnotatedDocument(0).getDocument();
        // A document that is not a SequenceAlignmentDocument is cast to
        // SequenceAlignmentListDocument, so any other document type fails here with a
        // ClassCastException.
        alignment = document instanceof SequenceAlignmentDocument ? (SequenceAlignmentDocument)document : (SequenceAlignmentDocument)((SequenceAlignmentListDocument)document).getAlignments().get(context.getSelectedAlignmentIndex());
        queryCentric = alignment.isQueryCentricAlignment();

        if (context.regionMapping.isEnabled()) {
            // map every selected region before rebuilding the selection from them
            List mappedRegions = new ArrayList<>();
            SelectedRegions.SelectedRegionIterator iterator = selectedRegions.selectedRegionIterator();
            while (iterator.hasNext()) {
                SelectedRegion selectedRegion = iterator.nextSelectedRegion();
                mappedRegions.add(context.regionMapping.mapRegion(selectedRegion));
            }
            // The selection is rebuilt from the mapped regions without progress reporting, so
            // getSelectedRegions and hasUnalignedRegions see the mapped positions.
            this.selectedRegions = SelectedRegionsBuilder.buildRegions(
                    mappedRegions,
                    context,
                    ProgressListener.EMPTY
            );
            // selectedRegions here is the constructor parameter, which shadows the field, so these
            // properties are built from the regions as they were before mapping.
            properties = new MappedSequenceProperties(context, alignment, selectedRegions.getSelectedRegions());
        } else {
            this.selectedRegions = selectedRegions;
            properties = new DefaultSequenceProperties(context, alignment, selectedRegions.getSelectedRegions());
        }

        // The same first annotated document the alignment was read from.
        sourceDocument = context.getAnnotatedDocument(0);
    }

    AnnotatedPluginDocument getSourceDocument() {
        return sourceDocument;
    }

    boolean hasUnalignedRegions() {
        // A position of -1 in the selection stands for a region that is not on an aligned row.
        return selectedRegions.getPositions().contains(-1);
    }

    SequenceProperties getProperties() {
        return properties;
    }

    SelectedRegions getSelectedRegions() {
        return selectedRegions;
    }

    void applyTo(DefaultAlignmentDocument document, IntList columns, ColumnMapping mapping, boolean applyContigAnchor) {
        // Contig, anchor and query-centric flags are copied only unless ExtractionUtils reports
        // that the columns hold just the reference index.
        if(!ExtractionUtils.containsOnlyIndex(columns, referenceIndex)) {
            document.setContig(contig);
            if(applyContigAnchor && referenceIndex != -1) {
                // The anchor is translated into the result's row numbering; toMappedPosition can
                // return -1, which is passed on unchanged.
                document.setContigReferenceSequenceIndex(mapping.toMappedPosition(referenceIndex));
            }
            document.setQueryCentricAlignment(queryCentric);
        }
        if(alignment instanceof DefaultAlignmentDocument) {
            // Default-visible track URNs are copied only from a DefaultAlignmentDocument source;
            // other alignment types add none.
            for (URN urn : (Set<URN>)((DefaultAlignmentDocument)alignment).getUrnsForVisibleByDefaultTracks()) {
                document.addUrnVisibleByDefaultTrack(urn);
            }

        }
    }

    int getReferenceIndex() {
        return referenceIndex;
    }

    String getAlignmentName() {
        // A null alignment is expected only under tests (checked only when assertions are enabled)
        // and falls back to a fixed name.
        if(alignment == null) {
            assert TestGeneious.isRunningTest();
            return "Alignment";
        }
        return alignment.getName();
    }

    Class getAlignmentClass() {
        return alignment.getClass();
    }

    SequenceDocument.Alphabet getAlphabet() {
        return SequenceUtilities.getAlphabet(alignment.getSequenceType());
    }

    SequenceAlignmentDocument getAlignment() {
        return alignment;
    }
}
