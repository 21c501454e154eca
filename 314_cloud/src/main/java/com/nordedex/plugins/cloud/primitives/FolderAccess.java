/*
 * Holds a folder's owner, its reader and writer lists, and a permission for each principal; the
 * lists and map are stored as passed in.
 */
package com.nordedex.plugins.cloud.primitives;

import java.util.List;
import java.util.Map;

public class FolderAccess {

    public final ExtendedPrincipal owner;
    public final List<ExtendedPrincipal> readers;
    public final List<ExtendedPrincipal> writers;
    /**
     * Keys match by principal id and type only.
     */
    public final Map<ExtendedPrincipal, Permission> permissions;

    public FolderAccess(
            ExtendedPrincipal owner,
            List<ExtendedPrincipal> readers,
            List<ExtendedPrincipal> writers,
            Map<ExtendedPrincipal, Permission> permissions
    ) {
        this.owner = owner;
        this.readers = readers;
        this.writers = writers;
        this.permissions = permissions;
    }

}
