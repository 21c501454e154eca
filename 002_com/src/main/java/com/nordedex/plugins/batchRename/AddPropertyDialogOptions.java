/*
 * Builds the options for choosing one property to insert: either a named field or an annotation
 * type plus qualifier, turned into a brace-wrapped property string. A vertical radio picks between
 * the two choices. The field combo box is registered as a dependent of the field choice, and the
 * qualifier child options as a dependent of the qualifier choice. A change listener keeps the
 * qualifier options enabled only while the qualifier choice is selected. toPropertyString reads
 * the current radio value to decide which of the two inputs supplies the key.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

import unnamed.AnnotationQualifiers;

class AddPropertyDialogOptions extends Options
{
    protected final ComboBoxOption<OptionWithAssociatedValue<String>> thingChooser;
    public static final OptionValue FIELD_OPTION = new OptionValue("fieldOptionValue", "Field");
    public static final OptionValue QUALIFIER_OPTION = new OptionValue("qualifierOptionValue", "Annotation Qualifier");
    private final AnnotationQualifierOptions qualifierOptions;
    private final RadioOption<OptionValue> propertyTypeRadio = addRadioOption(
            "propertyTypeOption",
            "",
            Arrays.asList(FIELD_OPTION, QUALIFIER_OPTION),
            FIELD_OPTION,
            Alignment.VERTICAL_ALIGN
    );

    AddPropertyDialogOptions(List<OptionWithAssociatedValue<String>> thingNameValuePairs, List<String> annotationTypes) {
        propertyTypeRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        String label = "";
        // The first pair is the default selection, so an empty thingNameValuePairs list throws
        // IndexOutOfBoundsException here.
        thingChooser = addComboBoxOption("thingChooser", label, thingNameValuePairs, thingNameValuePairs.get(0));
        propertyTypeRadio.addDependent(FIELD_OPTION, thingChooser, true);

        qualifierOptions = new AnnotationQualifierOptions(annotationTypes);
        addChildOptions("annotationQualifierOptions", "", "", qualifierOptions);
        propertyTypeRadio.addDependent(QUALIFIER_OPTION, qualifierOptions, false);

        SimpleListener enableChildListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                qualifierOptions.setEnabled(propertyTypeRadio.getValue().equals(QUALIFIER_OPTION));
            }
        };

        propertyTypeRadio.addChangeListener(enableChildListener);
        // Running the listener once by hand sets the initial state: the radio starts on
        // FIELD_OPTION, so the qualifier options start disabled.
        enableChildListener.objectChanged();
    }

    public String toPropertyString() {
        String key;
        // For a field, the key is the value associated with the chosen entry; otherwise
        // AnnotationQualifiers.encodeKey combines the typed type and qualifier.
        if(propertyTypeRadio.getValue() == FIELD_OPTION) {
            key = thingChooser.getValue().getAssociatedValue();
        }
        else {
            key = AnnotationQualifiers.encodeKey(qualifierOptions.typeOption.getValue(), qualifierOptions.qualifierOption.getValue());
        }

        // A null key gives an empty string rather than "{null}"; for example, the key organism
        // gives "{organism}".
        return key == null ? "" : "{" + key + "}";
    }

    /**
     * Holds an editable type combo box filled with the collected annotation types, plus a
     * free-text qualifier; both start blank and the outer class reads them directly.
     */
    public static class AnnotationQualifierOptions extends Options {
        private final EditableComboBoxOption typeOption;
        private final StringOption qualifierOption;

        public AnnotationQualifierOptions(List<String> annotationTypes) {
            this.typeOption = addEditableComboBoxOption("annotationTypeOption", "Type:", "",
                            annotationTypes.toArray(new String[annotationTypes.size()]));
            qualifierOption = addStringOption("annotationQualifierOption", "Qualifier:", "", "");
        }
    }
}
