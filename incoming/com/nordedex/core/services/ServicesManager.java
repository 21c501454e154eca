package com.nordedex.core.services;

/**
 * Access to the main window helper and to services of the service tree by unique id.
 */
public class ServicesManager {

    private ServicesManager() {
    }

    /**
     * @return the helper of the main window (a default one that does nothing useful before the
     *         main window exists)
     */
    public static MainFrameHelper getMainFrameHelper() {
        return ServiceRegistry.getHost();
    }

    /**
     * @return the service tree node with the given unique id, or null if there is none
     */
    public static ServiceWrapper findService(String uniqueId) {
        return ServiceLookup.findByUniqueId(uniqueId);
    }
}
