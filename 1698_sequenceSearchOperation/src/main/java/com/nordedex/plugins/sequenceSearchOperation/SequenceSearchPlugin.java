/*
 * Registers a BLAST plugin's menu operations, one service and one annotation generator with the
 * host application. initialize creates one SequenceSearchManager, which the search operation and
 * the shutdown-hook service then share, so initialize must run before the getters or both receive
 * null.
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

public class SequenceSearchPlugin extends NordedexGeneiousPlugin{
    /**
     * Static, so every instance of the plugin shares this one options object and its Tools-menu
     * placement.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);
    /**
     * Stays null until initialize runs.
     */
    private SequenceSearchManager sequenceSearchManager;
    
    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";

    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds fresh operation objects; of the four, only the search operation
        // receives the shared manager.
        List<DocumentOperation> list = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(sequenceSearchManager, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()));
        return list.toArray(new DocumentOperation[list.size()]);
    }

    @Override
    public GeneiousService[] getServices() {
        // Gets the same manager instance as the search operation.
        return new GeneiousService[] {new SequenceSearchShutdownHookService(sequenceSearchManager)};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new BlastAnnotationGenerator()};
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Replaces any earlier manager; later getter calls hand out this one.
        sequenceSearchManager = new SequenceSearchManager();
    }
}
