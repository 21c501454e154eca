/*
 * Immutable workspace identifier backed by a string, taken from a service's unique ID or given
 * directly; equality compares the strings.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

import java.util.Objects;

/**
 * A workspace id. Create instances with {@link #fromService} or {@link #fromString}.
 */
public final class CloudWorkspaceId {
    private final String value;
    /**
     * Private so callers go through the two factories.
     */
    private CloudWorkspaceId(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        // Unlike CloudName, a plain String never equals an id, even with the same text.
        return (that instanceof CloudWorkspaceId) && Objects.equals(this.value, ((CloudWorkspaceId)that).value);
    }

    @Override
    public String toString() {
        return this.value;
    }

    public static CloudWorkspaceId fromService(CloudWorkspaceService service) {
        return new CloudWorkspaceId(service.getUniqueID());
    }

    public static CloudWorkspaceId fromString(String value) {
        return new CloudWorkspaceId(value);
    }

}
