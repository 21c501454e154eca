package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.PluginRegistry;

import java.util.List;

/**
 * Handles setting up and maintaining the root plugin service and bootstrapping of services.
 *
 */
public class ServicesBootstrap {

    /**
     * Static state shared by the whole application; nothing here guards against initialise being
     * called from two threads at once.
     */
    private static boolean initialised = false;
    private static ISeekServices services;
    private static ServiceWrapper rootService;

    /**
     * Initialises the services, then loads and starts the plugins.
     *
     * @return the current services
     */
    public static ISeekServices initialiseServices() {
        // Services must exist before plugins load, because plugins register services into them.
        initialise();
        PluginRegistry.loadPlugins();
        PluginRegistry.startPlugins();
        // Notifications are turned on only after every plugin has started, so listeners are not
        // told about each plugin service one at a time while startup runs.
        ServiceWrapper.Notifications.setEnabled(true);
        return services;
    }

    /**
     * Creates the services and the root service and registers the root service. Only runs once.
     */
    public static void initialise() {
        if(initialised) {
            return;
        }
        // The flag is set before anything is built, so a call that comes back in during
        // construction returns early instead of running setup twice.
        initialised = true;

        services = new ISeekServices();
        rootService = new ISeekRootService(services);
        
        // The root service is started before it is registered, so the registry never holds a root
        // that is not yet running.
        rootService.start();
        ServiceRegistry.setRootService(rootService);
    }

    /**
     * Adds the node and then its children depth-first, so each parent appears before its
     * descendants.
     */
    private static void collectServices(ServiceWrapper node, List<ServiceWrapper> result) {
        result.add(node);
        for(ServiceWrapper child : node.getChildren()) {
            collectServices(child, result);
        }
    }

    public static ServiceWrapper getRootService(){

        return rootService;

    }

    public static ISeekServices getCurrentServices(){
        return services;
    }

    /**
     * Replaces any service with the same unique id by the given service, then waits for the
     * service initialization to complete.
     */
    public static void addService(GeneiousService service) {
        // Notifications stay off while the old service is removed and the new one is added, so
        // listeners see one change rather than a removal followed by an add.
        ServiceWrapper.Notifications.setEnabled(false);
        initialise();
        removeService(service.getUniqueID());
        getCurrentServices().addService(service);
        ServiceWrapper.Notifications.setEnabled(true);
        // This blocks until service initialization completes, so it should not be called from a
        // thread that initialization itself waits on.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    public static void removeService(String id) {
        // An unknown id is ignored. The wrapper is disposed first and the service is then taken
        // out of the current services.
        ServiceWrapper serviceWrapper = ServiceRegistry.findService(id);
        if(serviceWrapper != null) {
            serviceWrapper.dispose();
            getCurrentServices().removeService(serviceWrapper.getService());
        }
    }

}
