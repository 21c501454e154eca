/*
 * Registers the sequence search feature: the search actions, the add and remove database and
 * services setup operations, and a shutdown hook service. initialize builds a SearchResumeStore
 * over the SearchResults folder. A separate thread then waits for all services to finish
 * initializing before resuming saved searches. The same store is handed to every search operation
 * and to the shutdown hook, and the DeCypher search action is added only when isDeCypherAvailable
 * finds that plugin.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceSearchPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared parent submenu under Tools; the add and remove database operations attach their
     * actions to it.
     */
    static final GeneiousActionOptions databasesSubmenuOptions =  new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);

    /**
     * Set in initialize; getDocumentOperations and getServices pass whatever it holds at call time
     * to the operations and service they build.
     */
    private SearchResumeStore resumptionManager;

    public String getName() {
        return "Sequence Searching";
    }

    public String getDescription() {
        return "Provides the sequence search interface";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    private final GeneiousActionOptions searchActionOptions =  new GeneiousActionOptions("Sequence Search...", "Search for sequences in a databases by similarity (eg. BLAST)", IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png"))
            .setInMainToolbar(true, 0.13).setToolbarName("Sequence Search").setInPopupMenu(true, 0.23).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);


    
    /**
     * Second search action, used only when isDeCypherAvailable returns true.
     */
    private final GeneiousActionOptions decypherSearchActionOptions =  new GeneiousActionOptions("DeCypher\u00AE Search...", "Search for sequences in a databases using DeCypher\u00AE technology", IconUtilities.getIcons("decypherLogo16.png", "decypherLogo24.png"))
            .setInMainToolbar(true, 0.14).setToolbarName("DeCypher\u00AE").setInPopupMenu(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.22)
            .setProOnly(true);

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances; the general search action has no required
        // service name.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(new SequenceSearchOperation(resumptionManager, searchActionOptions, "sequenceSearch", null), new AddDatabaseOperation(), new RemoveDatabaseOperation(), new ServicesSetupOperation()));
        if(isDeCypherAvailable()) {
            // The DeCypher action reuses SequenceSearchOperation with its own action options, id
            // and a fixed required service name.
            operations.add(new SequenceSearchOperation(resumptionManager, decypherSearchActionOptions, "decypherSearch", "TheOneAndOnlySuperUniqueTimeLogicSuperService"));
        }
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[] {new SequenceSearchShutdownHookService(resumptionManager)};
    }

    public void initialize(File applicationDirectory, File pluginDirectory) {
        try {
            // The store works on the SearchResults folder and looks services up by id through
            // PluginUtilities, via the ServiceLookup wrapper.
            resumptionManager = new SearchResumeStore((WritableDatabaseService) PluginUtilities.getGeneiousService("SearchResults"), new ServiceLookup() {
                public GeneiousService getServiceById(String id) {
                    return PluginUtilities.getGeneiousService(id);
                }
            });
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to load resumable sequence searches, searches will not be saved or resumed.", e);
        } catch (XMLSerializationException e) {
            ErrorUtilities.displayExceptionMessage("Failed to load resumable sequence searches, searches will not be saved or resumed.", e);
        }

        // Resuming waits until service initialization completes and runs on its own thread, so
        // initialize returns without blocking.
        new Thread("initialize SequenceSearchResumptionIdentifier") {
            @Override
            public void run() {
                try {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    resumptionManager.resumeSearches();
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to load resumable sequence searches, searches will not be saved or resumed.", e);
                } catch (XMLSerializationException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to load resumable sequence searches, searches will not be saved or resumed.", e);
                }
            }
        }.start();
    }

    /**
     * Cached answer; null means the check has not run yet.
     */
    private static Boolean decypherAvailable = null;
    /**
     * synchronized, so concurrent callers see one cached result and the check runs once.
     */
    public static synchronized boolean isDeCypherAvailable() {
        if(decypherAvailable == null) {
            // The result is computed once and cached
            String sharedDataDir = "plugins/com.nordedex.plugins.timelogic.DeCypherPlugin";
            // Looks for the DeCypher plugin's data folder first in the application data folder
            // shared by all users, then in the user's data directory.
            decypherAvailable = new File(Utils.getGeneiousApplicationDataFolderForAllUsers(), sharedDataDir).exists()
                          || DataDirectory.getFileInUserDataDirectory(sharedDataDir).exists();
            
            if(!decypherAvailable) {
                try {
                    // Falls back to checking whether the plugin class can be loaded; if any of the
                    // three tests passes the result is true, and it is never checked again.
                    Class.forName("com.nordedex.plugins.timelogic.DeCypherPlugin");
                    decypherAvailable = true;
                }
                catch(ClassNotFoundException e) {
                    decypherAvailable = false;
                }
            }
        }
        return decypherAvailable;
    }
}
