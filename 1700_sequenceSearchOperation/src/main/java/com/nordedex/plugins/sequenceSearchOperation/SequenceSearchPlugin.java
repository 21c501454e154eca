/*
 * Registers a plugin that supplies a search operation, database add and remove operations, a
 * services setup operation, a shutdown service and an annotation generator. One helper object,
 * created in initialize, is handed to both the search operation and the shutdown service so they
 * share it. initialize therefore has to run before getDocumentOperations or getServices, or both
 * receive null.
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
     * Package-visible menu options placing the entry under Tools at position 0.23, with a submenu
     * divider at 0.6.
     */
    static final GeneiousActionOptions MANAGE_DATABASES_OPTIONS = new GeneiousActionOptions("Add/Remove Databases")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);
    /**
     * Stays null until initialize assigns it.
     */
    private o searchHelper;

    public String getName() {
        return "BLAST";
    }


    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new instances of all four operations.
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(searchHelper, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    public GeneiousService[] getServices() {
        // Each call creates a new service wrapping the current helper reference.
        return new GeneiousService[] { new SequenceSearchShutdownHookService(searchHelper) };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new BlastAnnotationGenerator() };
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Both directory arguments are ignored.
        searchHelper = new o();
    }
}
