/*
 * Represents one named file of a file database, located under a directory that subclasses supply.
 * Unless overridden, being set up means being present: both the directory and directory/filename
 * exist on disk. Size queries pass through to the subclass's properties object.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;

import java.io.File;
import java.util.List;

public abstract class FileDatabaseFile {
    protected final static String ENTRY_SEPARATOR = "//";

    protected final String filename;

    public FileDatabaseFile(String filename) {
        this.filename = filename;
    }
    public String getFilename() {
        return this.filename;
    }

    public abstract String getPathExcludingName();

    public String getPathIncludingName(){
        // The result is directory + separator + filename; for example "db" and "nt" give "db/nt"
        // on Unix.
        return getPathExcludingName() + File.separator + getFilename();
    }

    public abstract FileSetup getSetup();

    /**
     * will give a list of the filenames of the files that will be present after setting up
     */
    public abstract List<String> getGeneratedFilenames();

    public static String lastExceptionStacktrace = "";


    public boolean isSetUp() {
        return isSetUpAtLocation(getPathExcludingName());
    }

    public boolean isSetUpAtLocation(String startingPath) {
        return isPresentAtLocation(startingPath);
    }

    public boolean isPresent() {
        return isPresentAtLocation(getPathExcludingName());
    }

    public boolean isPresentAtLocation(String startingPath) {
        // The directory is checked first, so a missing directory returns false without looking for
        // the file.
        if (!(new File(startingPath).exists())) {
            return false;
        }
        if (!(new File(startingPath + File.separator + getFilename())).exists()) {
            return false;
        }
        return true;
    }

    protected abstract FileDatabaseProperties getProperties();

    public double getRemoteSize() {
        return getProperties().getRemoteSize();
    }

    public double getLocalSize() {
        return getProperties().getLocalSize();
    }
}
