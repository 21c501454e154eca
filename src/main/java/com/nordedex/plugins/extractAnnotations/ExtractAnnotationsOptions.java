/*
 * Holds the criteria for the extraction: a set of ExtractAnnotationsRowOptions rows joined by an
 * "all" or "any" choice, plus inverse and concatenate switches. matches applies the rows to one
 * annotation using the chosen join, and the operation reads the two switches through
 * isExtractNotAnnotated and isConcatenate. A change listener keeps the all/any choice enabled only
 * while there is more than one row.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import org.virion.jam.util.SimpleListener;

class ExtractAnnotationsOptions extends Options {
    
    static final OptionValue ALL = new OptionValue("all", "Match all of the following");
    static final OptionValue ANY = new OptionValue("any", "Match any of the following");
    
    static final String ANNOTATION = "annotation";
    static final String MATCH_NAME = "match";
    /**
     * The same key both creates the concatenate option and reads it back in isConcatenate, so both
     * uses must keep this exact spelling.
     */
    static final String CONCATENTATE = "concatentate";

    private BooleanOption extractNotAnnotated;

    public ExtractAnnotationsOptions(List<SequenceAnnotation> allAnnotations) {

        super(ExtractAnnotationsRowOptions.class);

        final RadioOption radioOption = addRadioOption(MATCH_NAME,
                "",
                new OptionValue[]{ALL, ANY},
                ALL,
                Alignment.HORIZONTAL_ALIGN);

        // The row prototype is built from every annotation on the selected sequences, so each row
        // offers their types, names and qualifiers.
        addMultipleOptions(ANNOTATION, new ExtractAnnotationsRowOptions(allAnnotations), false);

        extractNotAnnotated = addBooleanOption("extractNotAnnotated", "Extract inverse (all regions not matching criteria)", false);
        extractNotAnnotated.setDescription("Used to extract regions not covered by an annotation matching the criteria. " +
                "For example, it could be used to extract the un-trimmed regions from a chromatogram.");

        addBooleanOption(CONCATENTATE, "Concatenate all extracted regions within each sequence", false).setDescription(
                "Concatentate all matching regions within each sequence into a single sequence");

        // The updating flag stops a nested call if changing the radio option's enabled state fires
        // this listener again.
        SimpleListener listener = new SimpleListener() {
            boolean updating = false;

            public void objectChanged() {
                if (updating) {
                    return;
                }
                updating = true;

                radioOption.setEnabled(getMultipleOptions(ANNOTATION).getValues().size() > 1);

                updating = false;
            }
        };
        addChangeListener(listener);
        // Called once here so the initial state is right: with a single row the all/any choice
        // starts disabled.
        listener.objectChanged();
    }

    public boolean matches(SequenceAnnotation annotation) {
        List<Options> row;
        // With no rows, "all" matches every annotation and "any" matches none. With the rows "type
        // is CDS" and "name contains abc", a CDS annotation named xyz fails under "all" but passes
        // under "any".
        if (getValue(MATCH_NAME).equals(ALL)) {
            row = getMultipleOptions(ANNOTATION).getValues();
            for (Options r : row) {
                if (!((ExtractAnnotationsRowOptions) r).matches(annotation)) {
                    return false;
                }
            }
            return true;
        } else {
            row = getMultipleOptions(ANNOTATION).getValues();
            for (Options r : row) {
                if (((ExtractAnnotationsRowOptions) r).matches(annotation)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isConcatenate() {
        // Unboxes the Boolean stored under CONCATENTATE.
        return (Boolean) getValue(CONCATENTATE);
    }

    public boolean isExtractNotAnnotated() {
        return extractNotAnnotated.getValue();
    }

    public void setExtractNotAnnotated(boolean extractNotAnnotated) {
        this.extractNotAnnotated.setValue(extractNotAnnotated);
    }
}
