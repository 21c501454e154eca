package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Where the global search looks.
 */
public enum SearchScope {
    /** Every folder and database. */
    EVERYWHERE("Everywhere"),
    /** The selected folder and its subfolders. */
    THIS_FOLDER("This Folder");

    private final String friendlyName;

    SearchScope(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * @param selectedService the service selected in the service tree; may be null
     * @return whether this scope can be chosen while that service is selected
     */
    public boolean isApplicable(GeneiousService selectedService) {
        return this == EVERYWHERE || selectedService instanceof WritableDatabaseService;
    }

    public static SearchScope getDefaultValue() {
        return EVERYWHERE;
    }
}
