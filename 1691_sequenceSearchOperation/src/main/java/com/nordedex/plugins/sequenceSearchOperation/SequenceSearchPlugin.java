/*
 * Registers the BLAST operation, database add/remove and setup operations, a shutdown service and
 * an annotation generator with the host application. One SearchContext created in initialize is
 * shared by the search operation and the shutdown service. getDocumentOperations and getServices
 * read the field when called, so they get null if called before initialize.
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
	 * Set only in initialize; the same instance is given to the search operation and the shutdown
	 * hook service.
	 */
	private SearchContext searchesManager;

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
       return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }
	public int getMaximumApiVersion() {
		return 4;
	}
	
    /**
     * Menu entry grouping database add/remove under Tools, with a submenu divider.
     */
    static final GeneiousActionOptions addRemoveDatabasesAction = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The search operation is created with unique id "sequenceSearch" and no super service
        // restriction.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(searchesManager, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public GeneiousService[] getServices() {

        return new GeneiousService[] {
            new SequenceSearchShutdownHookService(searchesManager)
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new BlastAnnotationGenerator()};
    }


	@Override
	public void initialize(File pluginUserDirectory, File pluginDirectory) {
		// Creates the searches registry each time the plugin is initialized; objects created
		// earlier keep any previous instance.
		searchesManager = new SearchContext();
	}
}
