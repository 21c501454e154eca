package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A way to define a free-form text-box
 *
 *
 */
public final class TextFieldSearchOption extends ExtendedSearchOption {
    private final String defaultValue;
    private final Class inputType;

    /**
     * Creates a text field option
     *
     * @param code the machine-readable code
     * @param humanReadableDescription the human-readable text to show on the label next to the text box
     * @param defaultValue the default for the text box
     * @param inputType if this is a {@link String} then it is not validated.  Other acceptable values are {@link Integer} and {@link Double}
      */
    public TextFieldSearchOption(String code, String humanReadableDescription, String defaultValue, Class inputType) {
        super(code, humanReadableDescription);
        // Only String, Integer and Double are accepted, compared by class identity, so subclasses
        // and primitive types are rejected.
        if (inputType != String.class && inputType != Integer.class && inputType != Double.class) {
            throw new IllegalArgumentException("input type for TextFieldSearchOptions must be one of [String.class, Integer.class or Double.class]");
        }

        // A null or empty default skips numeric validation, so "" is allowed for Integer and
        // Double options.
        if (defaultValue != null && !defaultValue.equals("")) {
            if (inputType == Integer.class) {
                try {
                    // The parse result is discarded. This call only checks the value, for example
                    // "12" passes and "1.5" fails for Integer.
                    Integer.parseInt(defaultValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("default value is not a valid integer for Integer type option", e);
                }
            } else if (inputType == Double.class) {
                try {
                    Double.parseDouble(defaultValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("default value is not a valid double for Double type option", e);
                }
            }
        }
        this.defaultValue = defaultValue;
        this.inputType = inputType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Class getInputType() {
        return inputType;
    }

}
