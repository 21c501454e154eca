package com.nordedex.geneious.publicapi.databaseservice;

/**
 * An extended search option shown as a combo box offering a fixed list of values.
 */
public final class ComboboxSearchOption extends ExtendedSearchOption {
    private final String[] values;
    private final String defaultValue;

    /**
     * @param code         the machine-readable code, unique within the database
     * @param values       the values offered
     * @param defaultValue the value selected at first; one of values
     * @param label        the text shown next to the combo box
     */
    public ComboboxSearchOption(String code, String[] values, String defaultValue, String label) {
        super(code, label);
        this.values = values;
        this.defaultValue = defaultValue;
    }

    public String[] getValues() {
        return values;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
