/*
 * Names the three oligo roles, each with its annotation type and primer3io type marker.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;

public enum OligoType {
    Forward("primer_bind", 0, TypeMarker.LEFT),
    Reverse("primer_bind", 1, TypeMarker.RIGHT),
    Probe("DNA probe bind", 2, TypeMarker.PROBE);

    private final String sequenceAnnotationType;
    /**
     * An explicit index separate from Enum.ordinal(). It is used as the slot in three-element
     * per-role lists, so the values must stay 0, 1 and 2.
     */
    private final int ordinal;
    private final TypeMarker typeMarker;

    private OligoType(String sequenceAnnotationType, int ordinal, final TypeMarker typeMarker) {
        this.sequenceAnnotationType = sequenceAnnotationType;
        this.ordinal = ordinal;
        this.typeMarker = typeMarker;
    }

    public String getSequenceAnnotationType() {
        return sequenceAnnotationType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public TypeMarker getTypeMarker() {
        return typeMarker;
    }
}
