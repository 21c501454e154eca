package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * A service that keeps databases in a folder of its own and can make new ones there.
 */
public interface CustomServiceProvider {
    /**
     * @return the folder the databases are kept in
     */
    String getDataLocation();

    /**
     * Makes a new database from a file of sequences.
     *
     * @param name the name of the new database
     * @param path the file of sequences to make it from
     */
    void createDatabase(String name, String path, SequenceType sequenceType, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return whether the databases are ready to be used
     */
    boolean isSetUp();
}
