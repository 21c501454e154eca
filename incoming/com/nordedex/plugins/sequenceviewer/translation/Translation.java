package com.nordedex.plugins.sequenceviewer.translation;

/**
 * What is known about the translation of a coding annotation, cached on the annotation.
 */
public class Translation {
    /** Index of the first stop codon in the annotation, or -1 if there is none. */
    public final int firstStopCodon;

    public Translation(int firstStopCodon) {
        this.firstStopCodon = firstStopCodon;
    }
}
