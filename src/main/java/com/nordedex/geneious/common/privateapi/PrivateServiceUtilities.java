package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Questions about services the public API does not answer.
 */
public final class PrivateServiceUtilities {
    private PrivateServiceUtilities() {
    }

    /**
     * @return whether the service is a local database other than the main one, such as the searches database
     */
    public static boolean isSecondaryLocalService(GeneiousService service) {
        return !LocalDatabaseIds.getProjectsRootId().equals(service.getUniqueID());
    }
}
