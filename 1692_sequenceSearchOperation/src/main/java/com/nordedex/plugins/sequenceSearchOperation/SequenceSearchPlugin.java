/*
 * Registers the sequence-search plugin. It supplies a similarity search operation, add/remove
 * database and services-setup operations, and a shutdown hook service, plus a second search
 * operation when the DeCypher plugin is detected. initialize creates the search job registry that
 * getDocumentOperations and getServices pass to the objects they build, so those calls must come
 * after initialize or they pass null. DeCypher detection runs once and is cached in a static
 * field.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.InstallationDirectory;
import com.nordedex.utilities.UserDataDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceSearchPlugin extends NordedexGeneiousPlugin {

    /**
     * Tools menu entry at position 0.23, with a divider at 0.6 inside its submenu; being static,
     * every plugin instance shares this one object.
     */
    static final GeneiousActionOptions addRemoveDatabasesAction = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);
    // Shared by all search operations and the shutdown hook service
    private SearchJobRegistry searchBackend;

    public String getName() {
        return "Sequence Searching";
    }

    public String getDescription() {
        return "Provides the sequence search interface";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Positions 0.13 in the toolbar, 0.23 in the popup and 0.21 in the Tools menu place this entry
     * just before the DeCypher entry, which uses 0.14, 0.22 and 0.22.
     */
    private final GeneiousActionOptions searchAction = new GeneiousActionOptions("Sequence Search...", "Search for sequences in a databases by similarity (eg. BLAST)", IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png")).setInMainToolbar(true, 0.13).setToolbarName("Sequence Search").setInPopupMenu(true, 0.23).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);
    private final GeneiousActionOptions decypherSearchAction = new GeneiousActionOptions("DeCypher\u00ae Search...", "Search for sequences in a databases using DeCypher\u00ae technology", IconUtilities.getIcons("decypherLogo16.png", "decypherLogo24.png")).setInMainToolbar(true, 0.14).setToolbarName("DeCypher\u00ae").setInPopupMenu(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.22).setProOnly(true);

    public DocumentOperation[] getDocumentOperations() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the add
        // below would throw UnsupportedOperationException.
        List<DocumentOperation> documentOperations = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(searchBackend, searchAction, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation())
        );

        if(isDeCypherAvailable()) {
            // Same operation class as the standard search, but with a fixed service identifier in
            // place of null.
            documentOperations.add(new SequenceSearchOperation(searchBackend, decypherSearchAction, "decypherSearch", "TheOneAndOnlySuperUniqueTimeLogicSuperService"));
        }

        return documentOperations.toArray(new DocumentOperation[documentOperations.size()]);
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[]{new SequenceSearchShutdownHookService(searchBackend)};
    }

    @Override
    public void initialize(File pluginDir, File userDirectory) {
        // Each call replaces the registry, so operations built earlier keep the old one.
        searchBackend = new SearchJobRegistry();
    }

    /**
     * Null means not yet checked; after the first check it holds the cached result.
     */
    private static Boolean deCypherAvailable = null;

    /**
     * Synchronized so concurrent callers see a single lazy check rather than racing on the null
     * test.
     */
    public static synchronized boolean isDeCypherAvailable() {
        if (deCypherAvailable == null) {
            String deCypherPluginPath = "plugins/com.nordedex.plugins.timelogic.DeCypherPlugin";
            // The plugin directory is looked for first under the installation directory, then
            // under the user data directory.
            deCypherAvailable = new File(InstallationDirectory.getDirectory(), deCypherPluginPath).exists() || UserDataDirectory.getFile(deCypherPluginPath).exists();
            if (!deCypherAvailable) {
                try {
                    // If both paths are missing, loading the class is the last test; a
                    // ClassNotFoundException leaves the cached value false.
                    Class blah = Class.forName("com.nordedex.plugins.timelogic.DeCypherPlugin");
                    deCypherAvailable = blah != null;
                } catch (ClassNotFoundException e) {
                    //DeCypher class not found
                }
            }
        }
        return deCypherAvailable;
    }

}
