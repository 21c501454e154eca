package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * Which database roots documents may be dragged between.
 */
public final class DatabaseRoots {
    private DatabaseRoots() {
    }

    /**
     * @return whether documents may be transferred out of this database root: local databases only
     */
    public static boolean isTransferSource(WritableDatabaseService root) {
        return root.isLocal();
    }

    /**
     * @return whether documents may be transferred into this database root: any that is not read-only
     */
    public static boolean isTransferTarget(WritableDatabaseService root) {
        return !root.isReadOnly();
    }
}
