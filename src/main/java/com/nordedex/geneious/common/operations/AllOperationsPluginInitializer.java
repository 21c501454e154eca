package com.nordedex.geneious.common.operations;

/**
 * Called once the local database is ready, for document operations that need it to set themselves up.
 * None of the operations in this application do, so there is nothing to initialize.
 */
public final class AllOperationsPluginInitializer {
    private AllOperationsPluginInitializer() {
    }

    public static void initialize() {
    }
}
