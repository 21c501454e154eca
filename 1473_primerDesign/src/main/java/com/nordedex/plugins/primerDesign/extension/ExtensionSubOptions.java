/*
 * Shared panel of fields beneath the type selector: nested enzyme and attB site options, the
 * extension sequence, and an optional annotation with a name and type. Extension types write into
 * it through setValues and lock or unlock the fields through setFieldsEnabled. createAnnotation
 * turns the checked annotation fields into a bare annotation, and the caller then adds its
 * intervals.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JTextField;

import org.virion.jam.util.SimpleListener;

class ExtensionSubOptions extends Options {
    final StringOption sequenceOption;
    private final BooleanOption annotateOption;
    private final StringOption annotationNameOption;
    private final StringOption annotationTypeOption;
    final AttBSiteOptions attBOptions;
    /**
     * Built from a document search cache for enzyme set documents. It is initialised before the
     * constructor body, which adds it as a child ahead of the attB options.
     */
    final EnzymeOptions enzymeOptions = new EnzymeOptions(DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.a));

    ExtensionSubOptions() {
        attBOptions = new AttBSiteOptions();
        addChildOptions("enzymeOptions", null, null, enzymeOptions);
        addChildOptions("attBOptions", null, null, attBOptions);
        addDivider("");
        sequenceOption = addStringOption("sequence", "Sequence:", "");
        ((JTextField) sequenceOption.getComponent()).setColumns(25);

        annotateOption = addBooleanOption("annotate", "Annotate Extension", false);
        // Sets true as the checkbox's disabled value, the value it takes when
        // setFieldsEnabled(false) locks the fields for a preset type.
        annotateOption.setDisabledValue(true);

        annotationNameOption = addStringOption("annotationName", "Name:", "");
        annotationTypeOption = addStringOption("annotationType", "Type:", "");

        // The name and type fields are made dependents of the checkbox, with true as the value
        // they follow.
        annotateOption.addDependent(annotationNameOption, true);
        annotateOption.addDependent(annotationTypeOption, true);
    }

    /**
     * The attB site and the enzyme choice both notify the same listener, so a change to either one
     * refills the fields.
     */
    void addSiteChangeListener(SimpleListener listener) {
        attBOptions.siteChoice.addChangeListener(listener);
        enzymeOptions.enzymeChoice.addChangeListener(listener);
    }

    SequenceAnnotation createAnnotation() {
        // Returns null when annotation is unchecked; the returned annotation has no intervals yet.
        return annotateOption.getValue() ? new SequenceAnnotation(annotationNameOption.getValue(), annotationTypeOption.getValue()) : null;
    }

    void setValues(String sequence, String name, String type, boolean clearIfNull) {
        setOptionValue(sequenceOption, sequence, clearIfNull);
        setOptionValue(annotationNameOption, name, clearIfNull);
        setOptionValue(annotationTypeOption, type, clearIfNull);
    }

    void setFieldsEnabled(boolean enabled){
        sequenceOption.setEnabled(enabled);
        annotateOption.setEnabled(enabled);
        annotationNameOption.setEnabled(enabled);
        annotationTypeOption.setEnabled(enabled);
    }
    /**
     * A null value is skipped when clearIfNull is false and becomes an empty string when it is
     * true; non-null values are always set.
     */
    private void setOptionValue(Option option, String value, boolean clearIfNull) {
        if (value == null) {
            if (!clearIfNull) {
                return;
            }
            value = "";
        }
        option.setValue(value);
    }
}
