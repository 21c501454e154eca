package com.nordedex.plugins.cloud.primitives;

import java.util.List;
import java.util.Map;

/**
 * A record of the permissions people have on a Nucleus document.
 */
public class DocumentPermissions {

    public final Principal owner;

    public final List<Principal> readers;

    public final List<Principal> writers;

    /**
     * Access permissions granted to principals.
     */
    public final Map<Principal, AccessPermissions> grants;

    /**
     * orgPermissions is stored as grants. All collections are kept as given, not copied.
     */
    public DocumentPermissions(Principal user, List<Principal> readers, List<Principal> writers,
            Map<Principal, AccessPermissions> orgPermissions) {
        this.owner = user;
        this.readers = readers;
        this.writers = writers;
        this.grants = orgPermissions;

    }

}
