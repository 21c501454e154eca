/*
 * Shows an options dialog for choosing where an annotation name or qualifier value should be
 * copied from. It returns that choice encoded by the chosen source's toVariable, or null on
 * cancel. One combo chooses the property source, and each source has its own combo of candidate
 * values; a change listener shows only the value combo that belongs to the chosen source. The
 * lists optionValues, types and valueOptions share indices, so entry i in each describes the same
 * source.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationPropertySource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

public class CopyValueFromOptions extends Options {
    private final List<OptionValue> optionValues = new ArrayList<OptionValue>();
    private final List<ComboBoxOption<OptionValue>> valueOptions = new ArrayList<ComboBoxOption<OptionValue>>();
    private final List<AnnotationPropertySource> types;
    private final ComboBoxOption<OptionValue> typeOption;
    private final boolean isForName;
    private final boolean hasExistingType;

    public static String showCopyDialog(SequenceViewerContext manager, String value, boolean isForName, AnnotationPropertySource.CandidateValues existingAnnotationProperties) {
        CopyValueFromOptions options = new CopyValueFromOptions(manager, value, isForName, existingAnnotationProperties);
        // Names and qualifier values keep separate saved choices. Saved choices are restored only
        // when the incoming value does not already refer to a known source, so an existing
        // reference is shown instead of the last saved one.
        String persistenceKey = isForName ? "forName" : "forQualifier";
        if (!options.hasExistingType) {
            options.restorePreferences(persistenceKey, false);
        }
        if (Dialogs.showOptionsDialog(options, "Copy " + (isForName ? "Name" : "Value"), false)) {
            options.savePreferences(persistenceKey);
            return options.getSelectedValue();
        }
        return null;
    }

    private CopyValueFromOptions(SequenceViewerContext manager, String value, boolean isForName, AnnotationPropertySource.CandidateValues existingAnnotationProperties) {
        this.isForName = isForName;
        // If the current value already encodes a source, that source becomes the default and its
        // decoded value becomes the default in that source's combo. Otherwise the first source is
        // the default.
        AnnotationPropertySource defaultType = AnnotationPropertySource.findSource(value);
        String defaultValue = "";
        if (defaultType != null) {
            hasExistingType = true;
            defaultValue = defaultType.fromVariable(value);
        } else {
            hasExistingType = false;
        }
        types = AnnotationPropertySource.getSources(manager, isForName);
        for (AnnotationPropertySource type : types) {
            optionValues.add(new OptionValue(type.getId(), type.getDisplayName(), type.getDescription()));
        }
        String typeLabel = isForName
                ? "Copy name from:"
                : "Copy value from:";
        int defaultIndex = defaultType != null ? types.indexOf(defaultType) : 0;
        typeOption = addComboBoxOption("copyFromType", typeLabel, optionValues, optionValues.get(defaultIndex));
        typeOption.setFillHorizontalSpace(true);
        for (int i=0 ; i<types.size(); i++) {
            AnnotationPropertySource type = types.get(i);
            List<String> possibleValues = type.candidateValues(manager, existingAnnotationProperties);
            List<OptionValue> possibleOptionValues = possibleValues.stream().map(s -> new OptionValue(s, s)).collect(Collectors.toList());
            // A source with no candidates gets one blank entry so that its combo is never empty,
            // and its entry in the source combo is disabled below.
            if (possibleOptionValues.isEmpty()) {
                possibleOptionValues.add(new OptionValue("", ""));
            }
            OptionValue defaultOptionValue = possibleOptionValues.get(0);
            if(type.equals(defaultType)) {
                defaultOptionValue = new OptionValue(defaultValue, defaultValue);
            }
            // The decoded existing value is kept only if one of the candidates equals it;
            // otherwise the first candidate is selected.
            if(!possibleOptionValues.contains(defaultOptionValue)) {
                defaultOptionValue = possibleOptionValues.get(0);
            }
            ComboBoxOption<OptionValue> valueOption = addComboBoxOption(
                    type.getId(),
                    type.getTypeLabel(),
                    possibleOptionValues.toArray(new OptionValue[0]),
                    defaultOptionValue
            );
            valueOption.setFillHorizontalSpace(true);
            valueOptions.add(valueOption);
            optionValues.get(i).setEnabled(!possibleValues.isEmpty());
        }
        // Runs once straight away so that only the default source's value combo is visible when
        // the dialog opens.
        SimpleListener changeListener = () -> {
            OptionValue selectedType = typeOption.getValue();
            for (int i = 0; i < types.size(); i++) {
                valueOptions.get(i).setVisible(selectedType.equals(optionValues.get(i)));
            }
        };
        typeOption.addChangeListener(changeListener);
        changeListener.objectChanged();
        setHideRestoreDefaultsButton(true);
    }

    /**
     * Finds the index of the selected source and passes the value chosen in that source's combo
     * through toVariable, which gives the string the dialog returns.
     */
    public String getSelectedValue() {
        OptionValue type = typeOption.getValue();
        for (int i = 0; i < optionValues.size(); i++) {
            if (type.equals(optionValues.get(i))) {
                return types.get(i).toVariable(valueOptions.get(i).getValue().getName());
            }
        }
        throw new IllegalStateException("invalid value="+type);
    }

    @Override
    public String getOptionsHelp() {
        return AnnotationPropertySource.helpText(isForName);
    }
}
