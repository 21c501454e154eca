/*
 * Immutable cloud metadata for one document, with value equality over its identity, revisions and
 * lock flag.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * Cloud metadata of a document.
 */
public class CloudDocumentInfo {

    public final UUID parentIdOnServer;
    public final UUID id;
    public final DocumentInfo documentInfo;
    public final long cloudRevision;
    public final long localRevision;
    public final boolean locked;

    /**
     * id is required and cloudRevision must be at least zero; parentIdOnServer, localRevision and
     * documentInfo are taken as given, so a negative localRevision passes.
     */
    public CloudDocumentInfo(UUID parentIdOnServer, UUID id, long cloudRevision, long localRevision, boolean locked, DocumentInfo documentInfo) {
        Preconditions.checkNotNull(id);
        Preconditions.checkArgument(cloudRevision >= 0);
        this.parentIdOnServer = parentIdOnServer;
        this.id = id;
        this.cloudRevision = cloudRevision;
        this.localRevision = localRevision;
        this.locked = locked;
        this.documentInfo = documentInfo;
    }

    /**
     * hashCode and equals cover the same five fields and skip documentInfo, keeping them
     * consistent; two infos that differ only in documentInfo are equal.
     */
    @Override
    public int hashCode() {
         return Objects.hash(this.parentIdOnServer, this.id, this.cloudRevision, this.localRevision, this.locked);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CloudDocumentInfo that = (CloudDocumentInfo)obj;
        // Objects.equals boxes the primitive fields before comparing, so it acts as a value
        // comparison on them; parentIdOnServer may be null on either side.
        return Objects.equals(this.parentIdOnServer, that.parentIdOnServer)
                && Objects.equals(this.id, that.id)
                && Objects.equals(this.locked, that.locked)
                && Objects.equals(this.cloudRevision, that.cloudRevision)
                && Objects.equals(this.localRevision , that.localRevision);
    }

}
