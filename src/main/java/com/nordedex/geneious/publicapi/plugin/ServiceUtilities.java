package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.awt.Component;

public class ServiceUtilities {

    private ServiceUtilities() {
    }

    /**
     * @return The part of the tree the user is currently looking at, or null if they are
     *         currently looking at some other part.
     */
    public static GeneiousService getSelectedService() {
        // Returns null instead of throwing when Geneious has not supplied an implementation,
        // unlike getUserSelectedFolder.
        if (implementation == null) {
            return null;
        }
        return implementation.getSelectedService();
    }

    public static WritableDatabaseService getResultsDestination() {
        if (implementation == null) {
            return null;
        }
        return implementation.getResultsDestination();
    }

    /**
     * Allow the User to pick a WritableDatabaseService.
     *
     * @param parent the parent component over which the dialog should be centered.
     * @return the WritableDatabaseService selected by the User.
     * @throws IllegalStateException if no implementation has been set.
     */
    public static WritableDatabaseService getUserSelectedFolder(Component parent) {
        checkImplementationSet();
        return implementation.getUserSelectedFolder(parent);
    }

    /**
     * Waits, blocking until the Geneious Service initialization has completed.
     * See {@link #getService(String)}
     */
    public static void waitForGeneiousServiceInitializationToComplete() {
        PluginUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * Returns the service with the specified <code>serviceTypeKey</code>.
     *
     * @param serviceTypeKey the key of the service.
     * @return the service with the specified <code>serviceTypeKey</code>.
     */
    public static GeneiousService getService(String serviceTypeKey) {
        return PluginUtilities.getGeneiousService(serviceTypeKey);
    }
    
    private static Implementation implementation = null;
    /**
     * Rejects only null; a second non-null implementation replaces the first, despite the message
     * text.
     */
    static void setImplementation(Implementation implementation) {
        if (implementation == null) {
            throw new IllegalArgumentException("implementation already set");
        }
        ServiceUtilities.implementation = implementation;
    }

    /**
     * Throws IllegalStateException before any call that needs a running Geneious instance.
     */
    private static void checkImplementationSet() {
        if (implementation == null) {
            throw new IllegalStateException("ServiceUtilities can only be called when Geneious is running" +
                    "(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
    }

    interface Implementation {
        GeneiousService getSelectedService();

        WritableDatabaseService getUserSelectedFolder(Component c);

        WritableDatabaseService getResultsDestination();
    }
}
