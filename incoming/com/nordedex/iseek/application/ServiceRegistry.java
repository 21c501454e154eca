package com.nordedex.iseek.application;

/**
 * Access to the application's services (the children of the root of the service tree).
 */
public class ServiceRegistry {
    private ServiceRegistry() {
    }

    /**
     * @return the application's services, creating them if this is the first use
     */
    public static ISeekServices getInstance() {
        ServicesBootstrap.initialise();
        return ServicesBootstrap.getCurrentServices();
    }
}
