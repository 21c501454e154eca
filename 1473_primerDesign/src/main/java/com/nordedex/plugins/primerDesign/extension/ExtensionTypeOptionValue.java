/*
 * Base for the extension types listed in the type combo box. Each type may supply a preset
 * sequence, annotation name and annotation type, may rewrite the sequence text, and may place the
 * annotation interval its own way. The defaults return null or pass values through unchanged,
 * which is all the spacer type uses.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;

abstract class ExtensionTypeOptionValue extends Options.OptionValue{
    /**
     * The type's own options panel, shown only while the type is active; it may be null.
     */
    private Options options;

    void setActive(boolean active, ExtensionSubOptions subOptions){
        if(active) {
            applyTo(subOptions, true);
            // The fields stay editable only for a type with no preset sequence; a type that has
            // one locks them.
            subOptions.setFieldsEnabled(getSequence() == null);
        }

        if (options != null) {
            options.setVisible(active);
        }
    }

    void applyTo(ExtensionSubOptions subOptions, boolean clearIfNull) {
        // With clearIfNull true, null values blank the fields; with false, those fields are left
        // as they are.
        subOptions.setValues(getSequence(), getAnnotationName(), getAnnotationType(), clearIfNull);
    }

    public ExtensionTypeOptionValue(String name, String label, Options options) {
        super(name, label);
        this.options = options;
    }

    String adjustSequence(String sequence){
        return sequence;
    }

    void addInterval(SequenceAnnotation annotation, SequenceAnnotationInterval interval) {
        annotation.addInterval(interval);
    }

    String getSequence() {
        return null;
    }

    String getAnnotationName() {
        return null;
    }

    String getAnnotationType() {
        return null;
    }
}
