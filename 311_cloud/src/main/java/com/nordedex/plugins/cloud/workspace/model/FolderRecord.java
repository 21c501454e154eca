/*
 * Pairs a folder's data with the service key of its stored record, both kept as passed without
 * null checks.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.nordedex.plugins.cloud.database.ServiceKey;

public final class FolderRecord {
    public final FolderDto folder;
    public final ServiceKey dbRecord;

    public FolderRecord(ServiceKey dbRecord, FolderDto folder) {
        this.dbRecord = dbRecord;
        this.folder = folder;
    }
}
