/*
 * Registers the BLAST plugin with the host by reporting its name, version and supported API range,
 * and by supplying document operations, a shutdown-hook service and an annotation generator.
 * initialize creates a single SearchManager that both the sequence search operation and the
 * shutdown-hook service are given. For them to receive a non-null manager, initialize must run
 * before getDocumentOperations or getServices.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceSearchPlugin extends NordedexGeneiousPlugin {

    /**
     * Package-visible static menu entry placed under Tools at position 0.23, with a submenu
     * divider added at 0.6.
     */
    static final GeneiousActionOptions databaseMenuAction = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);

    private SearchManager searchManager;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds new operation instances. Only the sequence search operation receives the
     * shared search manager.
     */
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(searchManager, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    /**
     * The shutdown hook receives the same SearchManager instance as the search operation, so both
     * work on the same manager state.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new SequenceSearchShutdownHookService(searchManager)
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new BlastAnnotationGenerator()};
    }

    /**
     * The only place searchManager is assigned. Until this runs, the field is null.
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        searchManager = new SearchManager();
    }
}
