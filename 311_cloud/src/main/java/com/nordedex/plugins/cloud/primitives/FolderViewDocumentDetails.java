/*
 * Holds one optional folder UUID; null is allowed and prints as id=null in toString.
 */
package com.nordedex.plugins.cloud.primitives;

import java.util.UUID;

import javax.annotation.Nullable;

public class FolderViewDocumentDetails {
    @Nullable
    public final UUID folderId;

    public FolderViewDocumentDetails(@Nullable UUID folderId) {
        this.folderId = folderId;
    }

    @Override
    public String toString() {
        return "FolderViewDocumentDetails{" + "id=" + folderId + '}';
    }
}
