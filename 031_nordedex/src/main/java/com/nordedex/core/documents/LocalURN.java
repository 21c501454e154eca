package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

/**
 * A manager that creates URNs in the local namespace that will be unique across documents
 * created by the same user.
 */
public class LocalURN {
    private static final String localNamespace = "local";
    /**
     * A missing or empty user.name becomes "unknown" in the URN.
     */
    private static final String user = System.getProperty("user.name");
    private static long unique = 0L;

    //generate a urn made unique by the current time and an increasing counter
    public synchronized static URN generateUniqueLocalURN() {
        // The counter breaks ties between URNs made in the same millisecond. Uniqueness across
        // restarts depends on the clock moving forward.
        String extension = Long.toString(System.currentTimeMillis()) + "." + unique;
        String local = (user == null || user.length() == 0) ? "unknown" : user;
        // The method is synchronized, so each call gets a distinct counter value. The counter is
        // long and starts at 0, so it does not wrap in practice.
        unique++;
        return new URN(localNamespace, local, extension);
    }
    public static boolean isLocal(URN urn) {
        return urn.namespace.equals(localNamespace);
    }
}
