/*
 * Registers a BLAST plugin with the host, reporting its name, version and API limits, and
 * supplying document operations, a service and an annotation generator. initialize creates one
 * helper object that is shared by the search operation and the shutdown-hook service, so
 * initialize must run before getDocumentOperations or getServices, or those receive null.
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
     * Package-visible menu options placed under Tools at order 0.23, with a submenu divider at
     * 0.6; they are built once, when the class loads.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases").
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);
    private o searchHelper;

    public String getName() {
        return "BLAST";
    }

    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds fresh operation instances; only the search operation receives the
        // helper, with null as its last argument.
        List<DocumentOperation> list = new ArrayList<DocumentOperation>(Arrays.asList(new SequenceSearchOperation(searchHelper, "sequenceSearch", null), new AddDatabaseOperation(), new RemoveDatabaseOperation(), new ServicesSetupOperation()));
        return list.toArray(new DocumentOperation[list.size()]);
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new SequenceSearchShutdownHookService(searchHelper)};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new BlastAnnotationGenerator()};
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Replaces any earlier helper, but operations and services created before this call keep
        // the reference they were given.
        searchHelper = new o();
    }

}
