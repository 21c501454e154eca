package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * Operations that run on behalf of plugins in the background. Also the class whose preferences
 * hold the options of operations run on a remote service.
 */
final class PluginMain {
    private PluginMain() {
    }

    /**
     * Resumes the operations that were running on the service when the program last stopped.
     */
    static void doTask(WritableDatabaseService service) {
        DocumentOperationManager.resumeOperationsFor(service);
    }
}
