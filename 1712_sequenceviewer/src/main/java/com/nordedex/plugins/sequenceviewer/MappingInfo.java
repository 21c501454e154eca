/*
 * Looks up per-sequence mapping statistics for the manager, preferring a stored Integer field
 * value and falling back to the sequence's immutable residues, then to a fixed default.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;

/**
 * Mapping information for the sequences of a {@link SequenceViewerManager}.
 *
 */
public class MappingInfo {
    private SequenceViewerManager owner;

    public MappingInfo(SequenceViewerManager owner) {
        this.owner = owner;
    }

    public int getMappedLocationCount(int contigIndex) {
        // Negative indices return the default straight away without any lookup: 1 mapped location
        // here, and -1 quality below.
        if(contigIndex<0) return 1;
        Object value = owner.getFieldValue2(contigIndex, DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode());
        if(value instanceof Integer) return (Integer) value;
        // A field value of any non-Integer type, including null, falls through to the residues.
        ImmutableSequence residues = owner.residues.getImmutableSequence(contigIndex);
        if(residues != null) return residues.getNumberOfMappedLocations();
        return 1;
    }

    public int getMappingQuality(int contigIndex) {
        if(contigIndex<0) return -1;
        Object value = owner.getFieldValue2(contigIndex, DocumentField.MAPPING_QUALITY.getCode());
        if(value instanceof Integer) return (Integer) value;
        ImmutableSequence residues = owner.residues.getImmutableSequence(contigIndex);
        if(residues != null) return residues.getMappingQuality();
        return -1;
    }
}
