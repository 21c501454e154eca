/*
 * Registers the BLAST plugin with the host application by reporting its name, description, version
 * and accepted API range, and by supplying four document operations and one service. One state
 * object, created in initialize, is handed to both the search operation and the shutdown-hook
 * service so they share it. initialize must therefore run before getDocumentOperations or
 * getServices, or both receive null.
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
     * Static and package-visible, so one menu entry under Tools can be shared across the package,
     * with a submenu divider at 0.6.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);

    /**
     * Null until initialize runs.
     */
    private o searchState;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Its Tools position of 0.21 versus 0.23 for the database entry fixes their relative order in
     * that menu.
     */
    private final GeneiousActionOptions blastActionOptions = new GeneiousActionOptions("BLAST...", "Search in local or public databases for sequences that are similar to your query",
            IconUtilities.getIcons(new String[]{"sequenceSearch16.png", "sequenceSearch24.png", "sequenceSearch32.png", "sequenceSearch48.png", "sequenceSearch64.png"}))
            .setInMainToolbar(true, 0.13)
            .setToolbarName("BLAST")
            .setInPopupMenu(true, 0.23)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);


    public DocumentOperation[] getDocumentOperations() {
        // Each call builds fresh operation instances, but the search operation gets the current
        // shared state.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(searchState, blastActionOptions, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new SequenceSearchShutdownHookService(searchState)
        };
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Replaces any earlier state, so operations and services built before a later call keep
        // the old object.
        searchState = new o();
    }
}
