/*
 * Registers the search plugin: it exposes the search operation, database add/remove and service
 * setup operations, and a shutdown-hook service. initialize creates the single
 * SequenceSearchesManager that the search operation and the shutdown service share.
 * getDocumentOperations and getServices read that field, so they pass null to both if called
 * before initialize.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plugin providing the BLAST operations and services.
 */
public class SequenceSearchPlugin extends NordedexGeneiousPlugin {
    /**
     * Package-visible menu action placed in the Tools menu at position 0.230, with a submenu
     * divider at 0.6.
     */
    static final GeneiousActionOptions addRemoveDatabasesAction = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.230).addSubmenuDivider(0.6);
    /**
     * Assigned only in initialize; until then it is null.
     */
    private SequenceSearchesManager sequenceSearchesManager;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Maximum major API version 4, paired with the minimum of "4.202101" above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The search action appears in the main toolbar, the popup menu and the Tools menu, each with
     * its own ordering position.
     */
    private final GeneiousActionOptions blastActionOptions = new GeneiousActionOptions("BLAST...", "Search in local or public databases for sequences that are similar to your query", IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png", "sequenceSearch32.png", "sequenceSearch48.png", "sequenceSearch64.png")).
            setInMainToolbar(true, 0.130).setToolbarName("BLAST").
            setInPopupMenu(true, 0.230).
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.210);


    public DocumentOperation[] getDocumentOperations() {
        // The search operation gets the unique ID "sequenceSearch" and a null super-service ID.
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(sequenceSearchesManager, blastActionOptions, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));

        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new SequenceSearchShutdownHookService(sequenceSearchesManager)
        };
    }

    @Override
    public void initialize(File operationsFolder, File loadedLibrariesFolder) {
        // Each call replaces the manager, and operations or services built earlier keep the old
        // instance.
        sequenceSearchesManager = new SequenceSearchesManager();
    }
}
