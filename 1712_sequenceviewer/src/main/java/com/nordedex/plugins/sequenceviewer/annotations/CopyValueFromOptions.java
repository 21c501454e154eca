package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.editing.QualifierSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

/**
 * Options for selecting a source and optionally some text to copy annotation properties values (/type/name) from
 *
 */
public class CopyValueFromOptions extends Options {

    private final List<OptionValue> optionValues = new ArrayList<>();
    private final List<ComboBoxOption<OptionValue>> valueOptions = new ArrayList<>();
    private final List<QualifierSource> sources;
    private final ComboBoxOption<OptionValue> copyFromOption;
    private boolean forName; //if false assuming for qualifier value
    private boolean hasSource;

    /**
     * Shows a Dialog to select a value copy, optionally prepopulating based on existingValue.
     * @param manager the model used to access annotations etc
     * @param existingValue the existing value used to pre-populate the copy from dialog
     * @param forName if true show dialog for choosing a source for an annotation name otherwise for a qualifier value
     * @param properties properties of the existing annotations to choose source values from
     * @return the chosen value or null if the user canceled
     */
    public static String chooseValue(SequenceViewerModel manager, String existingValue, boolean forName, QualifierSource.AnnotationProperties properties) {
        CopyValueFromOptions options = new CopyValueFromOptions(manager, existingValue, forName, properties);
        String prefsKey = forName ? "forName" : "forQualifier";
        // Saved preferences are restored only when the existing value does not already name a
        // source, so an existing source selection is not overwritten.
        if (!options.hasSource) {
            options.restorePreferences(prefsKey, false);
        }
        if (Dialogs.showOptionsDialog(options, "Copy " + (forName ? "Name" : "Value"), false)) {
            options.savePreferences(prefsKey);
            return options.resolveValue();
        }
        return null;
    }

    private CopyValueFromOptions(final SequenceViewerModel manager, String existingValue, boolean forName, QualifierSource.AnnotationProperties properties) {
        this.forName = forName;
        final QualifierSource existingSource = QualifierSource.findSource(existingValue);
        String existingSourceText = "";
        if (existingSource != null) {
            hasSource = true;
            existingSourceText = existingSource.parseValue(existingValue);
        } else {
            hasSource = false;
        }
        this.sources = QualifierSource.getSources(manager, forName);
        String label = forName ? "Copy name from:" : "Copy value from:";
        for (QualifierSource source : sources) {
            optionValues.add(new OptionValue(source.getKey(), source.getDisplayName(), source.getDescription()));
        }
        // If the existing source is not among the listed sources, indexOf returns -1 and the get
        // call below throws. An empty source list also throws.
        int initialIndex = existingSource != null ? sources.indexOf(existingSource) : 0;

        copyFromOption = addComboBoxOption("copyFromType", label, optionValues, optionValues.get(initialIndex));
        copyFromOption.setFillHorizontalSpace(true);

        // optionValues, valueOptions and sources share indexes, and resolveValue relies on this.
        for (int i = 0; i < sources.size(); i++) {
            QualifierSource source = sources.get(i);
            List<String> sourceOptions = source.getValues(manager, properties);
            List<OptionValue> localOptionValues = sourceOptions.stream().map(v -> new OptionValue(v, v)).collect(Collectors.toList());
            // A source with no values gets a single blank entry so its combo box is never empty,
            // and the source is disabled below.
            if (localOptionValues.isEmpty()) {
                localOptionValues.add(new OptionValue("", ""));
            }
            OptionValue initialSourceValue = localOptionValues.get(0);
            if (source.equals(existingSource)) {
                initialSourceValue = new OptionValue(existingSourceText, existingSourceText);
            }
            // An existing value not offered by its source falls back to the first entry.
            if(!localOptionValues.contains(initialSourceValue)) {
                initialSourceValue = localOptionValues.get(0);
            }
            ComboBoxOption<OptionValue> valueOption = addComboBoxOption(source.getKey(), source.getLabel(), localOptionValues.toArray(new OptionValue[0]), initialSourceValue);
            valueOption.setFillHorizontalSpace(true);
            valueOptions.add(valueOption);
            optionValues.get(i).setEnabled(!sourceOptions.isEmpty());
        }

        // Only the value combo box for the selected source is visible. The listener runs once now
        // to set the initial visibility.
        final SimpleListener sourceListener = () -> {
            OptionValue optionValue = copyFromOption.getValue();
            for (int i = 0; i < sources.size(); i++) {
                valueOptions.get(i).setVisible(optionValue.equals(optionValues.get(i)));
            }
        };
        copyFromOption.addChangeListener(sourceListener);
        sourceListener.objectChanged();
        setHideRestoreDefaultsButton(true);
    }

    /**
     * Resolve the value represented by the users current selection
     * @return the value
     */
    public String resolveValue() {
        OptionValue copyFrom = copyFromOption.getValue();
        for (int i = 0; i < optionValues.size(); i++) {
            if (copyFrom.equals(optionValues.get(i))) {
                return sources.get(i).resolve(valueOptions.get(i).getValue().getName());
            }
        }
        throw new IllegalStateException("invalid value=" + copyFrom);
    }

    @Override
    public String getOptionsHelp() {
        return QualifierSource.getHelp(forName);
    }
}
