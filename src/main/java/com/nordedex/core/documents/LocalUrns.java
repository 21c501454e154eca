/*
 * Creates URNs in the local namespace, with an id made of the current time in milliseconds, a dot
 * and a static counter, and tests URNs for that namespace.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

public class LocalUrns {
    private static long counter = 0;

    public static URN createLocalUrn() {
        return createLocalUrn(".");
    }

    /**
     * Synchronized so each caller gets a distinct counter value; a null or empty authority becomes
     * ".".
     */
    public static synchronized URN createLocalUrn(String authority) {
        String localId = ""+System.currentTimeMillis() + "." + counter;
        ++counter;
        return new URN("local", (authority == null || authority.length() <= 0) ? "." : authority, localId);
    }

    public static boolean isLocal(URN urn) {
        return urn.namespace.equals("local");
    }

}
