package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Represents an extended search option that a database service can utilise when searching.  Extended search options will be
 * presented to the user in the query builder interface.  Some database services do not have this capability because of
 * limitations in the API through which they are searched.
 */
public abstract class ExtendedSearchOption {
    private final String code;
    private final String label;
    private String description;

    /**
     * The code must be unique per database; the label and description are for display only.
     */
    protected ExtendedSearchOption(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * @return the unique id for this option.  This is normally the shortname used in the database.  It must be
     *         unique per database.
     */
    public String getCode() {
        return code;
    }

    /**
     * @param description the description of this extended search option
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    /**
     * @return The short label for this option.  This will be used to extend the list of fields in the query builder.
     */
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // A description never set prints as "null".
        return getCode() + " (" + getLabel() + " - " + getDescription() + ")";
    }
}
