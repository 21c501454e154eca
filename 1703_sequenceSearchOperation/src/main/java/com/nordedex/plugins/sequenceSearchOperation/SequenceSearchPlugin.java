/*
 * Declares the plugin's BLAST search, add-database, remove-database and services-setup operations,
 * and adds a DeCypher search operation when that plugin can be found. One state object of type b
 * is created in initialize and handed to both search operations and to the shutdown hook service,
 * so they all share it. initialize must therefore run before getDocumentOperations or getServices,
 * or those receive a null state. The DeCypher check runs once and its result is cached for the
 * whole process.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.x;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceSearchPlugin extends NordedexGeneiousPlugin{
    /**
     * Static, so every instance of this plugin shares the same options object.
     */
    static final GeneiousActionOptions addRemoveDatabasesOptions = new GeneiousActionOptions("Add/Remove Databases").
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);
    /**
     * @return The name of this plugin
     */
    public String getName() {
        return "BLAST";
    }

    /**
     * @return A short description of what this plugin does
     */
    public String getDescription() {
        return "Provides the BLAST interface";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The toolbar and Tools menu positions differ from the DeCypher action's by 0.01 (0.13 against
     * 0.14, and 0.21 against 0.22).
     */
    private final GeneiousActionOptions blastOptions = new GeneiousActionOptions(
            "BLAST...", "Search in local or public databases for sequences that are similar to your query",
            IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png")).
            setInMainToolbar(true, 0.13).setToolbarName("BLAST").setInPopupMenu(true, 0.23)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);
    /**
     * Marked pro-only, unlike the BLAST action.
     */
    private final GeneiousActionOptions deCypherOptions = new GeneiousActionOptions(
            "DeCypher\u00AE Search...", "Search for sequences in a databases using DeCypher\u00AE technology",
            IconUtilities.getIcons("decypherLogo16.png", "decypherLogo24.png")).
            setInMainToolbar(true, 0.14).setToolbarName("DeCypher\u00AE").setInPopupMenu(true, 0.22)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.22).setProOnly(true);

    public DocumentOperation[] getDocumentOperations() {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList so the optional
        // DeCypher operation can be added.
        List<DocumentOperation> list = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(sequenceSearchState, blastOptions, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        if(isDeCypherAvailable()) {
            // Reuses the same shared state as the BLAST operation, but is built with the DeCypher
            // options and an extra service identifier string.
            list.add(new SequenceSearchOperation(sequenceSearchState, deCypherOptions, "decypherSearch", "TheOneAndOnlySuperUniqueTimeLogicSuperService"));
        }
        return list.toArray(new DocumentOperation[list.size()]);
    }

    /**
     * Stays null until initialize assigns it.
     */
    private b sequenceSearchState;


    public GeneiousService[] getServices() {
        return new GeneiousService[]{new SequenceSearchShutdownHookService(sequenceSearchState)};
    }

    public void initialize(File pluginFile, File pluginCacheDirectory) {
        sequenceSearchState = new b();
    }

            /**
             * Null means not yet checked. The method is synchronized, so concurrent callers
             * compute this only once.
             */
            private static Boolean deCypherAvailable = null;
    public static synchronized boolean isDeCypherAvailable() {
        if(deCypherAvailable == null) {
            String DECYPHER_JAR = "plugins/com.nordedex.plugins.timelogic.DeCypherPlugin";
            // True if the plugin path exists under the directory from ae.a(false), or if the
            // object x.a gives for that path reports that it exists.
            deCypherAvailable = new File(ae.a(false), DECYPHER_JAR).exists() || x.a(DECYPHER_JAR).exists();
            if(!deCypherAvailable) {
                try {
                    // Class.forName either returns a class or throws, so a successful load gives
                    // true. On ClassNotFoundException the cached false stays, and the check is
                    // never retried.
                    deCypherAvailable = Class.forName("com.nordedex.plugins.timelogic.DeCypherPlugin") != null;
                } catch (ClassNotFoundException e) {
                    // Swallow this
                }
            }
        }
        return deCypherAvailable;
    }
}
