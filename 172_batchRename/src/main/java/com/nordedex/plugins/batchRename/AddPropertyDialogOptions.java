/*
 * Builds a dialog form that lets the user pick one property to insert into a rename pattern, and
 * returns that property as text wrapped in braces. A vertical radio option switches between a
 * combo box of field choices and a nested AnnotationQualifierOptions form, each attached as a
 * dependent of its own radio value. A listener enables the nested form only while the annotation
 * choice is selected. getSelectedText reads whichever side is active; for annotations it builds a
 * key from the type and either the literal Name or the typed qualifier through
 * AnnotationUtilities.encodeKey.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.annotation.AnnotationUtilities;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class AddPropertyDialogOptions extends Options {
    protected final Options.ComboBoxOption<OptionWithAssociatedValue<String>> thingChooserOption;
    public static final OptionValue fieldValue = new OptionValue("fieldOptionValue", "Field:");
    public static final OptionValue qualifierValue = new OptionValue("qualifierOptionValue",
            "Annotation Name or Property");
    private final AnnotationQualifierOptions annotationQualifiers;
    private final RadioOption<OptionValue> propertyType;

    AddPropertyDialogOptions(List<OptionWithAssociatedValue<String>> things, List<String> annotationTypeChoices) {
        propertyType = addRadioOption("propertyTypeOption", "", Arrays.asList(fieldValue, qualifierValue), fieldValue,
                Alignment.VERTICAL_ALIGN);
        this.propertyType.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // things must not be empty, because its first entry becomes the default choice; an empty
        // list makes get(0) throw IndexOutOfBoundsException.
        thingChooserOption = addComboBoxOption("thingChooser", "", things, things.get(0));
        this.propertyType.addDependent(fieldValue, this.thingChooserOption, true);

        this.annotationQualifiers = new AnnotationQualifierOptions(annotationTypeChoices);
        addChildOptions("annotationQualifierOptions", "", "", this.annotationQualifiers);
        this.propertyType.addDependent(qualifierValue, this.annotationQualifiers, false);

        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationQualifiers.setEnabled(propertyType.getValue().equals(qualifierValue));
            }
        };
        this.propertyType.addChangeListener(listener);
        // Runs the listener once so the starting state matches the default fieldValue selection,
        // which leaves the annotation form disabled until the user switches to it.
        listener.objectChanged();
    }

    public String getSelectedText() {
        String text;
        // Comparing by identity works here because the radio's values are the shared static
        // instances fieldValue and qualifierValue.
        if (this.propertyType.getValue() == fieldValue) {
           text = this.thingChooserOption.getValue().getAssociatedValue();
			} else {
           text = AnnotationUtilities.encodeKey(
					 this.annotationQualifiers.annotationType.getValue(),
					 this.annotationQualifiers.annotationProperty.getValue().equals(nameValue)
							 ? "Name" : this.annotationQualifiers.annotationQualifier.getValue());
			 }

        // A null associated value, such as a heading or divider entry carries, gives an empty
        // string rather than {null}; a field choice whose associated value is Organism gives
        // {Organism}.
        return text == null ? "" : "{"+text+"}";
    }

	public static class AnnotationQualifierOptions extends Options {
        private final Options.EditableComboBoxOption annotationType;
        private final RadioOption<OptionValue> annotationProperty;
        private final StringOption annotationQualifier;

        /**
         * Places the editable type combo box on its own row with a filler label, then adds a
         * Name/Property radio whose Property value shows a free-text qualifier field to its right.
         */
        public AnnotationQualifierOptions(List<String> annotationTypeChoices) {
            this.setHorizontallyCompact(false);

            String[] typeChoices = annotationTypeChoices.toArray(new String[annotationTypeChoices.size()]);
            this.beginAlignHorizontally();
            this.annotationType = addEditableComboBoxOption("annotationTypeOption", "Type:", "", typeChoices);
            addLabel("").setFillHorizontalSpace(true);
            this.endAlignHorizontally();
            this.annotationProperty = addRadioOption("annotationPropertyOption", "", new OptionValue[]{nameValue, propertyValue},
                    nameValue, Alignment.VERTICAL_ALIGN);
            this.annotationQualifier = addStringOption("annotationQualifierOption", "", "", "");
            this.annotationQualifier.setPreferredWidth(250);
            this.annotationProperty.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            this.annotationProperty.addDependent(propertyValue, this.annotationQualifier, true);
        }
    }

    private static final OptionValue nameValue = new OptionValue("nameValue", "Name");

    private static final OptionValue propertyValue = new OptionValue("qualValue", "Property:");


}
