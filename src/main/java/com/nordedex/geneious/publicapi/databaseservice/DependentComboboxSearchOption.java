/*
 * Describes a combo box search option whose choices and default follow another option's current
 * value, named by dependeeCode. valuesMap maps each value of that option to the choices, and
 * defaultValues maps it to the default. The maps are stored and returned as given.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import java.util.Map;

public final class DependentComboboxSearchOption extends ExtendedSearchOption {
    private final String dependeeCode;
    private final Map<String, String[]> values;
    private final Map<String, String> defaultValues;


    public DependentComboboxSearchOption(String code, String dependeeCode, Map<String, String[]> valuesMap, Map<String, String> defaultValues, String label) {
        super(code, label);
        this.dependeeCode = dependeeCode;
        this.values = valuesMap;
        this.defaultValues = defaultValues;
    }

    public String getDependeeCode() {
        return dependeeCode;
    }

    public Map<String, String[]> getValuesMap() {
        return values;
    }

    public Map<String, String> getDefaultValues() {
        return defaultValues;
    }
}
