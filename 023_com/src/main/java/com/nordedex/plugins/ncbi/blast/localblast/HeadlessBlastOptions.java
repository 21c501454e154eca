/*
 * Declares the options that the headless BLAST service requires: a database name, a map of extra
 * options, and hit-count, range and annotation settings, each read back by that service's search
 * call.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.NCBIPlugin;

import java.util.Collections;

public class HeadlessBlastOptions extends Options{

    public StringOption databaseOption = addStringOption("database", "database", "");
    /**
     * Starts as an empty map, and its value is passed whole to the search as the extended options.
     */
    public MapOption extendedOptions = (MapOption)addCustomOption(new MapOption("extendedOptionsMap", "map", Collections.emptyMap()));

    public IntegerOption maxHits = addIntegerOption("maxHits", "maxHits", 100);
    public IntegerOption extendRange = addIntegerOption("extendRange", "extendRange", 0);
    public BooleanOption fullyAnnotateHits = addBooleanOption("fullyAnnotateHits", "fullyAnnotateHits", false);
    public BooleanOption filterBasedOnHitOrNot = addBooleanOption("filterBasedOnHitOrNot", "filterBasedOnHitOrNot", false);
    public BooleanOption queryCentricOnly = addBooleanOption("queryCentricOnly", "queryCentricOnly", false);

    public HeadlessBlastOptions() {
        super(NCBIPlugin.class);
    }
}
