package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractedNameGenerator;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionNameBuilder;

import java.util.List;

import jebl.evolution.sequences.GeneticCode;

/**
 * Holds the options the user has set while exporting sequences (or alignments) from the viewer
 */
public interface ExtractionOptions {

    /**
     * @return true if the export should be of the current selection only
     */
    public boolean isSelectionOnly();

    /**
     * Extraction settings the dialog has collected. Each call reads the current value.
     */
    ExtractType getExtractType();

    /**
     * Build options for the ExtractionUtilities from the user's options as well as the extraction options.
     * @param options the user options
     * @param prefix the name prefix
     * @param allSelectedRegions a list of regions
     * @param isAlignedExtraction true if we are doing an aligned extraction
     * @return options for the extraction
     */
    SequenceExtractionUtilities.ExtractionOptions buildExtractionOptions(ExtractionOptions options, String prefix, List<SequenceAnnotationInterval> allSelectedRegions, boolean isAlignedExtraction);

    /**
     * @return true if the export should be as translated protein sequences instead of nucleotide ones
     */
    public boolean isTranslated();

    /**
     * Name for the extracted sequence
     * @return the name for the extraction
     */
    public String getName();

    /**
     * @return the frame option for translation
     */
    public TranslationOptions.FrameOptionValue getFrameOption();

    /**
     * @return true if reverse complement is active
     */
    public boolean isReversed();

    GeneticCode getGeneticCode();

    public void setFrameOption(TranslationOptions.FrameOptionValue frameOption);

    /**
     * @return true if we should copy, clone or preserve annotations on exported sequences
     */
    public boolean isIncludingAnnotations();

    /**
     * @return enum value ConcatenateAll, ConcatenateEach or NoConcatenation
     */
    public ConcatenationMethod getConcatenationMethod();

    /**
     * @return Enum option for ReverseComplement
     */
    ReverseComplement getReverseComplement();

    /**
     * Set whether the export should only apply to current selection
     * @param selectionOnly true if only the selection should export
     */
    public void setSelectionOnly(boolean selectionOnly);


    /**
     * Get the option data for the extraction dialog
     * @return the option data
     */
    public ExtractionNameBuilder getOptionData();

    /**
     * @return true if the extracted sequences are (or may be) circular, otherwise linear
     */
    public boolean isCircular();

    /**
     * @return true if extracting from a single sequence (or document),  otherwise not
     */
    public boolean isSingleSequence();

    /**
     * @return true if an extracted single sequence is directly linked to the parent sequence, otherwise not
     */
    public boolean isLinked();

    /**
     * @return the name generator for extracted annotations and sequences
     */
    ExtractedNameGenerator getSourceFactory();

    /**
     * @return true if we are performing an aligned extraction
     */
    boolean isAligned();

    /**
     * @param baseIndex the base index used when extracting from an alignment as opposed to a sequence
     */
    ExtractionOptions forIndex(int baseIndex);


    /**
     * Each value says whether the reverse complement changes the viewer in place. Only the two
     * InPlace values do.
     */
    public enum ReverseComplement { None(false), SelectionExtracted(false), SelectionInPlace(true), AllInPlace(true);

        private boolean inPlace;
        ReverseComplement(boolean inPlace) {
            this.inPlace = inPlace;
        }

        /**
         * @return true if the extraction may modify the viewer or document imported into the viewer - otherwise false
         */
        public boolean isInPlace() {
            // Fixed per constant. None and SelectionExtracted never modify the viewer or its
            // document.
            return this.inPlace;
        }
    }

    public enum ConcatenationMethod {
        /**
         * NoConcatenation is the result whenever there is no checkbox or it is unticked.
         */
        NoConcatenation, ConcatenateEach, ConcatenateAll
    }

}
