/*
 * Registers a BLAST-style sequence search with the host application, along with operations to add
 * databases, remove databases and set up services, plus a shutdown hook service. One shared-state
 * object is created in initialize and handed to both the search operation and the shutdown
 * service, so both work on the same instance. initialize must therefore run before
 * getDocumentOperations or getServices, or they receive null.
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

public class SequenceSearchPlugin extends NordedexGeneiousPlugin {

    /**
     * Static, so one options instance serves every plugin instance; it sits in the Tools menu at
     * position 0.23 with a submenu divider at 0.6.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23)
            .addSubmenuDivider(0.6);

    /**
     * Null until initialize assigns it; each later call to getDocumentOperations or getServices
     * passes this same reference on.
     */
    private o sharedState;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * One options object places the search action in the main toolbar, the popup menu and the
     * Tools menu.
     */
    private final GeneiousActionOptions blastActionOptions = new GeneiousActionOptions(
            "BLAST...",
            "Search in local or public databases for sequences that are similar to your query",
            IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png", "sequenceSearch32.png",
                    "sequenceSearch48.png", "sequenceSearch64.png")).setInMainToolbar(true, 0.13)
            .setToolbarName("BLAST")
            .setInPopupMenu(true, 0.23)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);

    public DocumentOperation[] getDocumentOperations() {
        // Only the search operation gets the shared state; the other three operations are built
        // without arguments.
        List<DocumentOperation> operations = new ArrayList<>(Arrays.asList(new SequenceSearchOperation(sharedState, blastActionOptions,  "sequenceSearch", null),
                new AddDatabaseOperation(), new RemoveDatabaseOperation(), new ServicesSetupOperation()));
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    public GeneiousService[] getServices() {
        // Gets the same shared-state reference as the search operation, provided both calls come
        // after initialize.
        return new GeneiousService[]{
                new SequenceSearchShutdownHookService(sharedState),
        };
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        sharedState = new o();
    }
}
