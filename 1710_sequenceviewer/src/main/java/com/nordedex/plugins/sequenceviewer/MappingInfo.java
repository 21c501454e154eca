/*
 * Reads per-sequence mapping statistics. A value stored in the sequence's document field wins;
 * otherwise the value comes from the sequence itself.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;

public class MappingInfo {

    private SequenceViewerContext model;

    public MappingInfo(SequenceViewerContext model) {
        this.model = model;
    }


    /**
     * Returns 1 for a negative index, for a field that is not an Integer together with no sequence
     * available, or otherwise the sequence's own count.
     */
    public int getMappedLocationCount(int i) {
        if (i < 0) return 1;

        // The field is used only when it holds an Integer; a missing value or one of another type
        // falls through to the sequence.
        Object value = model.getFieldValue(i, DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode());
        if(value instanceof Integer) {
            return (Integer)value;
        }
        final ImmutableSequence sequence = model.sequences.getImmutableSequence(i);
        if (sequence == null) return 1;

        return sequence.getNumberOfMappedLocations();
    }


    /**
     * Same lookup order as getMappedLocationCount, but the default is -1 instead of 1.
     */
    public int getMappingQuality(int i) {
        if (i < 0) return -1;

        Object value = model.getFieldValue(i, DocumentField.MAPPING_QUALITY.getCode());
        if(value instanceof Integer) {
            return (Integer)value;
        }
        final ImmutableSequence sequence = model.sequences.getImmutableSequence(i);
        if (sequence == null) return -1;

        return sequence.getMappingQuality();
    }
}
