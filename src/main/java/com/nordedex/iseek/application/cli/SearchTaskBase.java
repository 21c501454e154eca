/*
 * Shared base for the CLI search tasks, holding the task name, the imported input, the output
 * files and the headless BLAST service, which is looked up once at construction.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

public abstract class SearchTaskBase {
    protected final String name;
    protected final SequenceSearchDatabaseService blastService;
    protected final ImportedDocuments input;
    protected final TaskFiles output;

    public SearchTaskBase(String name, ImportedDocuments input, TaskFiles output) {
        String headlessBlastServiceId = "HeadlessGeneiousBlastService";

        this.name = name;
        // The cast assumes the registered service is a SequenceSearchDatabaseService, and any
        // other type throws ClassCastException; a missing service instead throws the exception
        // below.
        SequenceSearchDatabaseService service = (SequenceSearchDatabaseService) PluginUtilities.getGeneiousService(headlessBlastServiceId);
        if(service == null) {
            throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");
        }
        blastService = service;
        this.input = input;
        this.output = output;
    }
}
