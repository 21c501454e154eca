/*
 * Immutable description of a stored document: its identifiers, size, timestamp, visibility,
 * attached info and a stale flag. Equality and hashing use only id, parentId, size, timestamp and
 * isPublic, so documentInfo and the stale flag never affect them.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

public class DocumentRecord {

    public final UUID id;
    public final UUID parentId;
    public final DocumentInfo documentInfo;
    public final long size;
    public final long timestamp;
    public final boolean isPublic;
    public final boolean stale;

    /**
     * parentId must be non-null and size must be at least zero, failing with Guava's
     * NullPointerException or IllegalArgumentException. id may be null, since equality compares it
     * with Objects.equals.
     */
    public DocumentRecord(UUID id, UUID parentId, long size, long timestamp, boolean isPublic, DocumentInfo documentInfo, boolean isStale) {
        Preconditions.checkNotNull(parentId);
        Preconditions.checkArgument(size >= 0);
        this.id = id;
        this.parentId = parentId;
        this.size = size;
        this.timestamp = timestamp;
        this.isPublic = isPublic;
        this.documentInfo = documentInfo;
        this.stale = isStale;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, size, timestamp, isPublic);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || !(obj == null || getClass() != obj.getClass()) &&
                (Objects.equals(id, ((DocumentRecord) obj).id) &&
                        Objects.equals(parentId, ((DocumentRecord) obj).parentId) &&
                        Objects.equals(isPublic, ((DocumentRecord) obj).isPublic) &&
                        Objects.equals(size, ((DocumentRecord) obj).size) &&
                        Objects.equals(timestamp, ((DocumentRecord) obj).timestamp));
    }

    /**
     * Returns a copy that differs only in the stale flag and still equals the original.
     */
    public DocumentRecord withStale(boolean isStale) {
        return new DocumentRecord(id, parentId, size, timestamp, isPublic, documentInfo, isStale);
    }
}
