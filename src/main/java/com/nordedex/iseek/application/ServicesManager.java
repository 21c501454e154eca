package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.PluginManager;

import java.util.List;

/**
 * Used to start up the Services API and initialize Services.
 * You may also wish to use this class if you are building a custom GUI and want a place to get access
 * to a service.
 */
public class ServicesManager {

    /**
     * Initializes the services, installs and initializes the plugins.
     * Returns an object that you can used to access many of the commonly used services
     * @see ISeekServices
     */
    public static ISeekServices startServices() {
        // Services must exist before plugins are installed and initialized. Notifications are
        // enabled only once all of this is done.
        initializeServices();
        // Services start off the event thread; the plugins are installed and started on it.
        com.nordedex.utilities.Utils.invokeNowOrWait(() -> {
            PluginManager.installBuiltInPlugins();
            PluginManager.initializePlugins();
        });
        ServiceHandle.notifications.setEnabled(true);
        return services;
    }

    private static boolean initialized = false;
    private static ISeekServices services;

    /**
     * Creates, initializes and registers the root service. Does nothing if already initialized.
     */

    public static void initializeServices() {
        if(initialized) {
            return;
        }
        // The flag is not synchronized, so concurrent first calls may both initialize.
        initialized = true;
        services = new ISeekServices();
        rootService = new ServiceTreeNode(services);
        rootService.initialize();
        ServiceRegistry.setRootService(rootService);
    }

    static private ServiceHandle rootService;

    static private void collectServiceTree(ServiceHandle node, List<ServiceHandle> searchServices) {
        searchServices.add(node);
        for(ServiceHandle child : node.getChildren()) {
            collectServiceTree(child, searchServices);
        }
    }

    public static ServiceHandle getRootService() {
        return rootService;
    }

    public static ISeekServices getServices() {
        return services;
    }

    /**
     * Disables the current version of this service (if present) and installs the supplied Service.
     */
    public static void restartWithService(GeneiousService service) {
        // Notifications are off while the old service is swapped out, then turned back on before
        // waiting for the new one to initialize.
        ServiceHandle.notifications.setEnabled(false);
        initializeServices();
        deactivateService(service.getUniqueID());
        getServices().notifyChildServiceAdded(service);
        ServiceHandle.notifications.setEnabled(true);
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }


    /**
     * Removes the service from the list of available services.
     */
    public static void deactivateService(String serviceID) {
        ServiceHandle sh = ServiceRegistry.getServiceById(serviceID);
        // An unknown ID does nothing.
        if(sh != null) {
            sh.deactivate();
            getServices().notifyChildServiceRemoved(sh.getService());
        }
    }
}
