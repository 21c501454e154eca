package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports a whole folder in another program's database format into a folder of the local database,
 * keeping its structure of sub-folders.
 */
public abstract class DatabaseFolderImporter {

    /**
     * @return an id unique among all importers
     */
    public abstract String getUniqueId();

    /**
     * @return a description of the database type this importer reads, shown to the user
     */
    public abstract String getDatabaseTypeDescription();

    /**
     * @param folder a folder the user chose to import
     * @return whether this importer can read the folder
     */
    public abstract DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File folder);

    /**
     * @param folder the folder to import
     * @param destination where it will be imported to
     * @param progress reports progress
     * @return options for the user to confirm before importing, or null (the default) for none
     * @throws DocumentImportException if the folder can't be imported into the destination
     */
    public Options getOptions(File folder, WritableDatabaseService destination, ProgressListener progress) throws DocumentImportException {
        return null;
    }

    /**
     * @param folder the folder to import
     * @param destination the folder of the local database to import into
     * @param options the options from {@link #getOptions}, or null
     * @param progress reports progress
     * @return the folder holding the imported database
     */
    public abstract WritableDatabaseService importFolder(File folder, WritableDatabaseService destination, Options options, ProgressListener progress) throws DocumentImportException, IOException;
}
