/*
 * Holds the application's single services object and root service node in static fields, built
 * once by initialize and published to ServiceRegistry. initAndGetServices then loads and
 * initializes plugins and turns on service change notifications. Registering a service first
 * removes any service with the same ID, with notifications turned off during the swap.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.IseekPluginState;

import java.util.List;

/**
 * Provides access to our services.
 */
public class ServiceManager {
    private static boolean initialized = false;
    private static ISeekServices services;
    private static ServiceNode rootService;

    public static ISeekServices initAndGetServices() {
        initialize();
        IseekPluginState.loadPlugins();
        IseekPluginState.initializePlugins();
        ServiceNode.changeNotifier.setEnabled(true);
        return services;
    }

    public static void initialize() {
        // Later calls return at once, so the services object and root node are created only on the
        // first call.
        if (initialized) {
            return;
        }
        initialized = true;

        // lay the foundations for all services
        services = new ISeekServices();

        // initialise the service manager
        rootService = new RootServiceNode(services);
        rootService.initialize();

        ServiceRegistry.setRoot(rootService);
    }

    /**
     * Adds the node before its children, depth first, so accum ends up in pre-order.
     */
    private static void collectServiceTree(ServiceNode service, List<ServiceNode> accum) {
        accum.add(service);
        for (ServiceNode aService : service.getChildren()) {
            collectServiceTree(aService, accum);
        }
    }

    /**
     * Returns the root service
     *
     * @return service
     */
    public static ServiceNode getRootService() {
        return rootService;
    }


    /**
     * Returns the services
     *
     * @return services
     */
    public static ISeekServices getServices() {
        return services;
    }


    public static void registerService(GeneiousService service) {
        ServiceNode.changeNotifier.setEnabled(false);
        initialize();
        // Registering an ID that is already present replaces the earlier service rather than
        // adding a duplicate.
        unregisterService(service.getUniqueID());
        getServices().notifyChildServiceAdded(service);
        ServiceNode.changeNotifier.setEnabled(true);
        // Blocks until service initialization has finished before returning.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    public static void unregisterService(String id) {
        ServiceNode disablingService = ServiceRegistry.findById(id);
        // An unknown ID is ignored.
        if (disablingService != null) {
            disablingService.disable();
            getServices().notifyChildServiceRemoved(disablingService.getService());
        }
    }
}
