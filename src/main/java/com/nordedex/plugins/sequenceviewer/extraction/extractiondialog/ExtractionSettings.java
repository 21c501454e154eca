/*
 * The settings an extraction dialog hands to the code that carries out the extraction: name,
 * translation frame, genetic code, concatenation and reverse-complement mode. ReverseComplement's
 * isInPlace is true only for SelectionInPlace and AllInPlace.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import jebl.evolution.sequences.GeneticCode;

public interface ExtractionSettings {
    String getExtractionName();

    int getTranslationFrame();

    GeneticCode getGeneticCode();

    boolean isConcatenated();

    ReverseComplement getReverseComplement();

    public static enum ReverseComplement {
        None(false),
        SelectionExtracted(false),
        SelectionInPlace(true),
        AllInPlace(true);
        private boolean inPlace;

        ReverseComplement(boolean inPlace) {
            this.inPlace = inPlace;
        }

        public boolean isInPlace() {
            return inPlace;
        }
    }

}
