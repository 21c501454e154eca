/*
 * Declares a database source that reports its path and setup state, and adds named, typed
 * databases with progress feedback.
 */
package com.nordedex.geneious.plugins;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Something which can serve up databases.
 */
public interface HasDatabases {

    public String getPath();
    public void addDatabase(String newDatabaseName, String newDatabaseDescription, SequenceType type, ProgressListener p);
    boolean isSetUp();
}
