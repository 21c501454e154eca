/*
 * Registers a BLAST search plugin with the host application by reporting its name, description and
 * API version bounds, and by exposing document operations, a service and an annotation generator.
 * initialize creates the one searchContext object that getDocumentOperations and getServices pass
 * to the search operation and the shutdown-hook service, so both must run after initialize or they
 * pass null.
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
     * Class-level options that place the Add/Remove Databases entry under the Tools main menu and
     * add a submenu divider.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);

    private o searchContext;

    @Override
    public String getName() {
        return "BLAST";
    }

    @Override
    public String getDescription() {
        return "Provides the BLAST interface";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds fresh operation instances, all given the current searchContext
        // reference.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(new SequenceSearchOperation(searchContext, "sequenceSearch", null), new AddDatabaseOperation(), new RemoveDatabaseOperation(), new ServicesSetupOperation()));
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    /**
     * @return The {@link com.nordedex.geneious.publicapi.plugin.GeneiousService services} provided by this plugin.
     */
    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new SequenceSearchShutdownHookService(searchContext)};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new BlastAnnotationGenerator()};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // A repeated call replaces the context, but objects built earlier were given the previous
        // instance.
        searchContext = new o();
    }


}
