/*
 * Choices that extraction code reads from a dialog: name, concatenation, reverse-complement mode,
 * translation frame and genetic code. It also carries the reverse-complement modes and whether
 * each one works in place.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.common.TranslationOptions;

import jebl.evolution.sequences.GeneticCode;

public interface ExtractionOptions {

    String getExtractionName();

    TranslationOptions.FrameOptionValue getFrameOption();

    GeneticCode getGeneticCode();

    void setFrameOption(TranslationOptions.FrameOptionValue val);

    boolean isTranslating();

    boolean isConcatenating();

    ReverseComplement getReverseComplement();

    void setTranslating(boolean translating);

    String getGeneratedName(boolean allowMoreSignificantSuffix);

    boolean isModifyingNames();

    boolean isLargeSelection();

    boolean isTranslatable();

    /**
     * isInPlace is true only for SelectionInPlace and AllInPlace.
     */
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
