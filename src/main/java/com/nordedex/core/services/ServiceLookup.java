package com.nordedex.core.services;

/**
 * Finds service tree nodes by unique id.
 */
public class ServiceLookup {

    private ServiceLookup() {
    }

    /**
     * @return the node of the service tree with the given unique id, or null if there is none (or
     *         it is not a {@link ServiceWrapper})
     */
    public static ServiceWrapper findByUniqueId(String uniqueId) {
        ServiceHandle handle = ServiceRegistry.getServiceById(uniqueId);
        return handle instanceof ServiceWrapper ? (ServiceWrapper) handle : null;
    }
}
