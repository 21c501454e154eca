/*
 * Registers a BLAST plugin with the host application, giving its name, version and supported API
 * range, four document operations, one shutdown service and one annotation generator. initialize
 * creates the searchManager field, and getDocumentOperations and getServices pass that same
 * instance to the search operation and the shutdown service, so both getters must be called after
 * initialize or they pass null.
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
     * Shared menu options that place an entry in the Tools main menu at order 0.23, with a submenu
     * divider at 0.6.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23)
            .addSubmenuDivider(0.6);

    private o searchManager;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // The fixed list is copied into an ArrayList, so it can be grown before it is turned into
        // the returned array.
        List<DocumentOperation> ops = new ArrayList<>(Arrays.asList(
                new SequenceSearchOperation(searchManager, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[]{new SequenceSearchShutdownHookService(searchManager)};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new BlastAnnotationGenerator(),
        };
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Each call replaces any earlier instance; operations and services built before this call
        // keep whatever value they were given.
        searchManager = new o();
    }
}
