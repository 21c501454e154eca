/*
 * Holds a start-to-end span within a document, identified by source and parent UUIDs and carrying
 * flagged and primary markers plus an optional DocumentInfo. All fields are final, so changes go
 * through withPrimary and withEnd, which build new copies. Equality and hashing cover only the
 * UUIDs, start, end and flagged, so regions that differ only in primary or document count as the
 * same key.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

public class DocumentRegion {

    public final UUID sourceId;
    public final UUID parentId;
    public final DocumentInfo document; // optional, not part of hashcode/equals
    public final long start;
    public final long end;
    public final boolean flagged;
    public final boolean primary;


    /**
     * Only parentId and start are validated: parentId must be non-null and start at least 0.
     * sourceId may be null, since equals compares it with Objects.equals.
     */
    public DocumentRegion(UUID sourceId, UUID parentId, long start, long end, boolean flagged, DocumentInfo document, boolean primary) {
        Preconditions.checkNotNull(parentId);
        Preconditions.checkArgument(start >= 0);
        this.sourceId = sourceId;
        this.parentId = parentId;
        this.start = start;
        this.end = end;
        this.flagged = flagged;
        this.document = document;
        this.primary = primary;

    }


    @Override
    public int hashCode() {
        // primary is left out here as well as in equals, so hash-based sets keep one region per
        // span whatever its primary flag.
        return Objects.hash(sourceId, parentId, start, end, flagged);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DocumentRegion other = (DocumentRegion) obj;
        return Objects.equals(this.sourceId, other.sourceId) &&
                Objects.equals(this.parentId, other.parentId) &&
                Objects.equals(this.flagged, other.flagged) &&
                Objects.equals(this.start, other.start) &&
                Objects.equals(this.end, other.end);
    }

    /**
     * Keeps every other field, including document, so the copy stays equal to the original.
     */
    public DocumentRegion withPrimary(boolean primary) {
        return new DocumentRegion(sourceId, parentId, start, end, flagged, document, primary);
    }

    /**
     * The new end changes equality, so the copy is a different key from this region.
     */
    public DocumentRegion withEnd(long end) {
        return new DocumentRegion(sourceId, parentId, start, end, flagged, document, primary);
    }
}
