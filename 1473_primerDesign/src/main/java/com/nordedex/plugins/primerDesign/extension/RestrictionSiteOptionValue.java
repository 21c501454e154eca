/*
 * Restriction-site extension type that fills the fields from the enzyme picked in EnzymeOptions
 * and removes cut markers before the text is used as bases. It records the unstripped pattern on
 * the annotation and drops the annotation's direction when the site is palindromic.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

class RestrictionSiteOptionValue extends ExtensionTypeOptionValue {
    private EnzymeOptions enzymeOptions;

    public RestrictionSiteOptionValue(EnzymeOptions enzymeOptions) {
        super("addEnzyme", "Restriction Site", enzymeOptions);
        this.enzymeOptions = enzymeOptions;
    }

    @Override
    String adjustSequence(String sequence) {
        return stripCutMarkers(super.adjustSequence(sequence));
    }

    @Override
    void addInterval(SequenceAnnotation annotation, SequenceAnnotationInterval interval) {
        String pattern = enzymeOptions.getSelectedEnzyme().f();
        if(isPalindrome(stripCutMarkers(pattern))){
            // A site equal to its reverse complement, such as GAATTC, reads the same on both
            // strands, so its interval gets direction none.
            interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none);
        }
        annotation.addQualifier("Recognition pattern", pattern);
        annotation.addInterval(interval);
    }

    private boolean isPalindrome(String sequence){
        return sequence.equals(SequenceUtilities.reverseComplement(sequence).toString());
    }

    private String stripCutMarkers(String sequence) {
        // Removes every caret and each bracketed number group matching the pattern, such as (8/10)
        // or (5); for example, G^AATTC becomes GAATTC.
        return sequence.replace("^", "").replaceAll("\\(\\d+/*\\d*\\)", "");
    }

    @Override
    String getSequence() {
        return enzymeOptions.getSelectedEnzyme().f();
    }

    @Override
    String getAnnotationName() {
        return enzymeOptions.getSelectedEnzyme().a();
    }

    @Override
    String getAnnotationType() {
        return "restriction site";
    }
}
