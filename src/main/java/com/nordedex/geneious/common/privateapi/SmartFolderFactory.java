/*
 * Static hook that hands out SmartFolder instances through a pluggable
 * SmartFolderFactoryImplementation. Until setImplementation installs one, getSmartFolderFor
 * returns null and hasImplementation returns false, so callers can check for support before
 * asking.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

public class SmartFolderFactory {

    private static SmartFolderFactoryImplementation implementation;

    public static SmartFolder getSmartFolderFor(WritableDatabaseService service) {
        if (implementation == null) {
            return null;
        }
        return implementation.createSmartFolderFor(service);
    }

    /**
     * Requires setImplementation to have run first; only getSmartFolderFor falls back to null when
     * no implementation is set.
     */
    public static void removeSmartFolder(SmartFolder folder) {
        implementation.removeSmartFolder(folder);
    }

    public static boolean hasImplementation() {
        return implementation != null;
    }

    /**
     * May be called repeatedly: each call replaces the implementation, and passing null turns
     * smart-folder support off again.
     */
    public static void setImplementation(SmartFolderFactoryImplementation implementation) {
        SmartFolderFactory.implementation = implementation;
    }

    public interface SmartFolderFactoryImplementation {

        SmartFolder createSmartFolderFor(WritableDatabaseService service);

        void removeSmartFolder(SmartFolder service);
    }
}
