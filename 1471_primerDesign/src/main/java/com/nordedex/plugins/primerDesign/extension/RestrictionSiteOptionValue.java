/*
 * Answers extension-type queries from whichever enzyme is selected in the held EnzymeOptions,
 * reading that selection afresh on every call. Annotating adds the raw recognition pattern as a
 * qualifier. If the pattern, minus cut markers, equals its own reverse complement, the interval
 * loses its direction.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Extension type value that adds a restriction site from the selected enzyme.
 */
class RestrictionSiteOptionValue extends ExtensionTypeOptionValue {

    private EnzymeOptions enzymeOptions;

    public RestrictionSiteOptionValue(EnzymeOptions enzymeOptions) {
        super("addEnzyme", "Restriction Site", enzymeOptions);
        this.enzymeOptions = enzymeOptions;
    }

    @Override
    String stripMarkup(String s) {
        // Cut markers are removed after the superclass's stripping, so both kinds of markup are
        // gone from the result.
        return stripCutMarkers(super.stripMarkup(s));
    }

    @Override
    void annotate(SequenceAnnotation sa, SequenceAnnotationInterval interval) {
        final String recognitionSite = enzymeOptions.getSelectedEnzyme().getRecognitionPattern();
        // Markers must go before the test, e.g. "G^AATTC" becomes "GAATTC", whose reverse
        // complement is also "GAATTC", so the interval gets Direction.none.
        if(isPalindrome(stripCutMarkers(recognitionSite))) {
            //if palindrome annotation should not have direction
            interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none);
        }
        sa.addQualifier("Recognition pattern", recognitionSite);
        sa.addInterval(interval);
    }

    private boolean isPalindrome(String s) {
        return s.equals(SequenceUtilities.reverseComplement(s).toString());
    }

    //the recognition pattern may contain cut markers (eg. "G^AATTC" or "(n/n)"), these need to be stripped out
    private String stripCutMarkers(String s) {
        // Carets go first; the regex then removes parenthesised digit groups such as "(1/5)" or
        // "(3)".
        return s.replace("^", "").replaceAll("\\(\\d+/*\\d*\\)", "");
    }

    @Override
    String getRecognitionPattern() {
        return enzymeOptions.getSelectedEnzyme().getRecognitionPattern();
    }

    @Override
    String getEnzymeName() {
        return enzymeOptions.getSelectedEnzyme().getName();
    }

    @Override
    String getTypeName() {
        return "restriction site";
    }
}
