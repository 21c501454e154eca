/*
 * Event payload that wraps a single folder UUID in a public field.
 */
package com.nordedex.plugins.cloud.workspace.events;

import java.util.UUID;

public final class FolderId {
    public final UUID id;

    public FolderId(UUID id) {
        this.id = id;
    }
}
