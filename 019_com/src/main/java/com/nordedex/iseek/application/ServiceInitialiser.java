/*
 * Builds the service tree once by creating ISeekServices, wrapping it and registering the wrapper
 * as the root. initialiseServices then registers built-in plugins, starts plugin startup and marks
 * the service registry ready. initialiseService swaps in a service in place of any existing one
 * with the same unique ID, keeps the registry not ready during the swap, then blocks until
 * initialisation completes.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.PluginManager;

import java.util.List;

public class ServiceInitialiser {

    /**
     * Initialise services for the application
     */
    public static ISeekServices initialiseServices() {
        // intialize the iSeek services top-level structure
        intializeRootService();

        PluginManager.registerBuiltIns();
        PluginManager.beginStartup();

        Service.ServiceRegistry.setReady(true);

        return iSeekServices;
    }

    /**
     * Makes intializeRootService run its body only once; later calls return early.
     */
    private static boolean intializedRootService = false;

    private static ISeekServices iSeekServices;
    private static Service iSeekServicesWrapper;

    public static void intializeRootService() {
        if(intializedRootService) {
            return;
        }
        intializedRootService = true;
        iSeekServices = new ISeekServices();
        // wrap the root service and register it as the root of the service tree
        iSeekServicesWrapper = new TheOnlyServiceWrapperImplementation(iSeekServices);
        // The wrapper is initialised before it becomes the root.
        iSeekServicesWrapper.initialize();

        ServiceManager.setRootService(iSeekServicesWrapper);
    }

    /**
     * Adds each service before its children, recursing depth-first.
     */
    private static void postorderTraversal(Service service, List<Service> list) {
        list.add(service);
        for(Service child : service.getChildServices()) {
            postorderTraversal(child, list);
        }
    }

    public static Service getISeekServicesWrapper() {
        return iSeekServicesWrapper;
    }
    public static ISeekServices getISeekServices() {
        return iSeekServices;
    }


    public static void initialiseService(GeneiousService service) {
        // The registry is marked not ready while the old service is removed and the new one added.
        Service.ServiceRegistry.setReady(false);
        intializeRootService();

        // Any existing service with the same ID is shut down and removed first, so adding the
        // service again does not leave two copies.
        shutDownService(service.getUniqueID());
        getISeekServices().addService(service);
        Service.ServiceRegistry.setReady(true);
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    public static void shutDownService(String uniqueId) {
        
        Service service = ServiceManager.findService(uniqueId);
        // Unknown IDs are ignored.
        if(service != null) {
            service.shutdown();
            // Removes the inner GeneiousService, not the Service wrapper that findService
            // returned.
            getISeekServices().removeService(service.getInternalService());
        }

    }
}
