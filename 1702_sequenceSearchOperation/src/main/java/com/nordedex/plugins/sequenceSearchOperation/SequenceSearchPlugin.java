/*
 * Registers a plugin that supplies four document operations, one service and one annotation
 * generator. A single o instance is created in initialize and shared by the search operation and
 * the shutdown-hook service. initialize must therefore run before getDocumentOperations or
 * getServices, otherwise both receive null.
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
     * Places database actions in the Tools main menu at position 0.23, with a submenu divider at
     * 0.6.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23)
            .addSubmenuDivider(0.6);

    /**
     * Stays null until initialize runs; every operation and service built afterwards gets this
     * same instance.
     */
    private o searchManager;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation objects, collects them in a list, then copies that list
        // into an array.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(searchManager, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new SequenceSearchShutdownHookService(searchManager)
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new BlastAnnotationGenerator()
        };
    }

    /**
     * Both directory arguments are unused; a new o replaces any earlier instance.
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        searchManager = new o();
    }


}
