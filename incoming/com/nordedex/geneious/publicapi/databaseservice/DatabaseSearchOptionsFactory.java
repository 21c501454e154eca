package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Builds the {@link Options} a user fills in for a search from the service's {@link ExtendedSearchOption}s.
 * Each option is named by its code: check boxes become boolean options, text fields string options and
 * combo boxes combo box options; a {@link DependentComboboxSearchOption} offers the values that go with the
 * current value of the option it depends on.
 */
public final class DatabaseSearchOptionsFactory {
    private DatabaseSearchOptionsFactory() {
    }

    /**
     * @param sourceClass       the class whose name keys the stored values of the options
     * @param name              what the options are for, e.g. a program name; values are stored per name
     * @param visibleOptions    the options always shown
     * @param advancedOptions   the options shown only among the advanced options
     * @param visiblePerRow     how many visible options are shown side by side
     * @param advancedPerRow    how many advanced options are shown side by side
     */
    public static Options forExtendedSearchOptions(Class sourceClass, String name, List<ExtendedSearchOption> visibleOptions,
                                                   List<ExtendedSearchOption> advancedOptions, int visiblePerRow, int advancedPerRow) {
        Options options = new Options(sourceClass, name);
        List<DependentComboboxSearchOption> dependents = new ArrayList<DependentComboboxSearchOption>();
        addAll(options, visibleOptions, visiblePerRow, false, dependents);
        addAll(options, advancedOptions, advancedPerRow, true, dependents);
        for (DependentComboboxSearchOption dependent : dependents) {
            linkToDependee(options, dependent);
        }
        return options;
    }

    private static void addAll(Options options, List<ExtendedSearchOption> searchOptions, int perRow, boolean advanced,
                               List<DependentComboboxSearchOption> dependents) {
        int inRow = 0;
        for (ExtendedSearchOption searchOption : searchOptions) {
            if (perRow > 1 && inRow == 0) {
                options.beginAlignHorizontally();
            }
            Options.Option option = addOption(options, searchOption);
            if (option != null && advanced) {
                option.setAdvanced(true);
            }
            if (searchOption instanceof DependentComboboxSearchOption) {
                dependents.add((DependentComboboxSearchOption) searchOption);
            }
            inRow++;
            if (perRow > 1 && inRow == perRow) {
                options.endAlignHorizontally();
                inRow = 0;
            }
        }
        if (perRow > 1 && inRow > 0) {
            options.endAlignHorizontally();
        }
    }

    private static Options.Option addOption(Options options, ExtendedSearchOption searchOption) {
        String code = searchOption.getCode();
        String label = searchOption.getLabel();
        Options.Option option;
        if (searchOption instanceof CheckboxSearchOption) {
            CheckboxSearchOption checkBox = (CheckboxSearchOption) searchOption;
            option = options.addBooleanOption(code, checkBox.getCheckBoxLabel(), checkBox.getDefaultValue());
        } else if (searchOption instanceof TextFieldSearchOption) {
            String defaultValue = ((TextFieldSearchOption) searchOption).getDefaultValue();
            option = options.addStringOption(code, label, defaultValue == null ? "" : defaultValue);
        } else if (searchOption instanceof ComboboxSearchOption) {
            ComboboxSearchOption comboBox = (ComboboxSearchOption) searchOption;
            option = addComboBox(options, code, label, comboBox.getValues(), comboBox.getDefaultValue());
        } else if (searchOption instanceof DependentComboboxSearchOption) {
            // filled with the values for the dependee's value once all options exist
            option = addComboBox(options, code, label, new String[0], null);
        } else if (searchOption instanceof TextOrSimilaritySearchOption) {
            option = addComboBox(options, code, label, new String[]{TextOrSimilaritySearchOption.TEXT_SEARCH_TYPE,
                    TextOrSimilaritySearchOption.NUCLEOTIDE_SIMILARITY_SEARCH_TYPE, TextOrSimilaritySearchOption.PROTEIN_SIMILARITY_SEARCH_TYPE},
                    TextOrSimilaritySearchOption.TEXT_SEARCH_TYPE);
        } else {
            return null;
        }
        if (searchOption.getDescription() != null) {
            option.setDescription(searchOption.getDescription());
        }
        return option;
    }

    private static Options.ComboBoxOption<Options.OptionValue> addComboBox(Options options, String code, String label, String[] values, String defaultValue) {
        List<Options.OptionValue> optionValues = toOptionValues(values);
        Options.OptionValue defaultOptionValue = findValue(optionValues, defaultValue);
        return options.addComboBoxOption(code, label, optionValues, defaultOptionValue);
    }

    private static List<Options.OptionValue> toOptionValues(String[] values) {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        for (String value : values) {
            optionValues.add(new Options.OptionValue(value, value));
        }
        return optionValues;
    }

    /**
     * @return the value named name, or the first value if there is none of that name, or null if there are no values
     */
    private static Options.OptionValue findValue(List<Options.OptionValue> values, String name) {
        for (Options.OptionValue value : values) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Keeps the dependent combo box's values in step with the value of the option it depends on.
     */
    @SuppressWarnings("unchecked")
    private static void linkToDependee(Options options, final DependentComboboxSearchOption dependent) {
        final Options.Option dependee = options.getOption(dependent.getDependeeCode());
        final Options.ComboBoxOption<Options.OptionValue> comboBox = (Options.ComboBoxOption<Options.OptionValue>) options.getOption(dependent.getCode());
        if (dependee == null || comboBox == null) {
            return;
        }
        SimpleListener update = new SimpleListener() {
            public void objectChanged() {
                String dependeeValue = dependee.getValueAsString();
                Map<String, String[]> valuesMap = dependent.getValuesMap();
                String[] values = valuesMap.get(dependeeValue);
                List<Options.OptionValue> optionValues = toOptionValues(values == null ? new String[0] : values);
                comboBox.setPossibleValues(optionValues);
                Options.OptionValue defaultValue = findValue(optionValues, dependent.getDefaultValues().get(dependeeValue));
                if (defaultValue != null) {
                    comboBox.setDefaultValue(defaultValue);
                    comboBox.setValue(defaultValue);
                }
            }
        };
        dependee.addChangeListener(update);
        update.objectChanged();
    }
}
