package com.nordedex.iseek.application.globalSearch;

/**
 * How thoroughly the global search looks at documents.
 */
public enum SearchDepth {
    /** Only names are matched. */
    SHALLOW("Names"),
    /** All fields of documents are matched. */
    DEEP("All Fields");

    private final String friendlyName;

    SearchDepth(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public static SearchDepth getDefaultValue() {
        return SHALLOW;
    }
}
