package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.awt.Component;

/**
 * Utility methods for GeneiousService handling
 *
 */
public class ServiceUtilities {

    private ServiceUtilities(){

    }

    /**
    * Returns the Geneious GUI's selected service. The instance returned will most likely be a subinterface of
    * GeneiousService, such as DatabaseService. I.e., in the vast majority of cases, this method will be used like this:
    * <code>
    * DatabaseService service = null;
    * GeneiousService selectedServiceObj = ServiceUtilities.getSelectedService();
    * if (selectedServiceObj instanceof DatabaseService){
    *     service = (DatabaseService) ServiceUtilities.getSelectedService();
    *     assert service == selectedServiceObj;
    * }
    * </code>
    * @return the Geneious GUI's selected service
    */
    public static GeneiousService getSelectedService(){
        // Returns null instead of throwing when nothing is installed, unlike the other methods
        // here.
        if(implementation == null) {
            return null;
        }
        return implementation.getSelectedService();
    }
    
    public static WritableDatabaseService getUserSelectedFolder(Component parent){
        checkInitialized();
        return implementation.getUserSelectedFolder(parent);        
    }

    public static void waitForGeneiousServiceInitializationToComplete(){
        PluginUtilities.waitForServiceInitialization();
    }


    /**
     * Returns the GeneiousService instance associated with the given name.
     * In most cases, you should specify a subinterface of GeneiousService, such as DatabaseSerivce, to this method.
     * @param name the name of the service to retrieve
     * @return the GeneiousService instance for the given name.
     */
    public static GeneiousService getService(String name) {
        return PluginUtilities.getGeneiousService(name);
    }

    private static Implementation implementation = null;

    static void setImplementation3(Implementation implementation) {
        // A null implementation is rejected; a non-null one replaces any already set.
        if(implementation == null) {
            throw new IllegalArgumentException("implementation already set");
        }
        ServiceUtilities.implementation = implementation;
    }

    /**
     * Guards calls that need a running host; getSelectedService tolerates the missing case
     * instead.
     */
    private static void checkInitialized() {
        if(implementation == null) {
            throw new IllegalStateException("ServiceUtilities can only be called when Geneious is running(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
    }

    interface Implementation {

        GeneiousService getSelectedService();
        WritableDatabaseService getUserSelectedFolder(Component parent);
    }
}
