package com.nordedex.geneious.publicapi.databaseservice;

/**
 * An extended search option shown as a check box, whose value in a query is a Boolean.
 */
public final class CheckboxSearchOption extends ExtendedSearchOption {
    private final String checkBoxLabel;
    private final boolean defaultValue;

    /**
     * @param code          the machine-readable code, unique within the database
     * @param checkBoxLabel the text shown on the check box; also used as the option's label
     * @param defaultValue  whether the check box starts selected
     */
    public CheckboxSearchOption(String code, String checkBoxLabel, boolean defaultValue) {
        super(code, checkBoxLabel);
        this.checkBoxLabel = checkBoxLabel;
        this.defaultValue = defaultValue;
    }

    public String getCheckBoxLabel() {
        return checkBoxLabel;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }
}
