/*
 * Builds URNs in the "local" namespace whose account is the user.name property, or "unknown" when
 * that is null, empty or unreadable. The version joins the current millisecond time and a counter;
 * time 5000 with counter 2 gives "5000.2".
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

import java.security.AccessControlException;

/**
 * Generates unique URNs for local documents
 *
 */
public class LocalURN {
    private static final String localNamespace = "local";


    private static final String user;

    /**
     * Synchronized so reading and incrementing the counter is one step for all callers.
     */
    public static synchronized URN generateUniqueLocalURN() {
        String version = "" + System.currentTimeMillis() + "." + unique;

        String account = (user == null || user.length() == 0 ? "unknown" : user);

        unique++;

        return new URN(localNamespace, account, version);
    }

    public static boolean isLocal(URN urn) {
        return urn.namespace.equals(localNamespace);
    }
    /*
    * counter appended to the timestamp to keep generated URNs unique within this run
    */
    private static long unique;

    static {
        String myUser;
        try {
            myUser = System.getProperty("user.name");
        } catch (AccessControlException acx) {
            myUser = null;
        }

        user = myUser;
        unique = 0;
    }
}
