package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * a 'FileDatabase' is a collection of files that all have similar functionality.  As well as any file in question (ncbi blast or taxonomy say),
 * these files must adhere to certain rules (and so should the 'FileDatabase' that represents them.  It should fulfill the following requirements:
 * <ul>
 * <li>it should be able to give the disk representation of these databases</li>
 * <li>it should set up these files (downloading and/or local manipulation) at a given location</li>
 * <li>it should be able to give that location</li>
 * <li>it should be able to give a user-friendly name</li>
 * </ul>
 */
public abstract class FileDatabase {
    /**
     * Filled by addFiles from the constructor, which runs before subclass field initialisers.
     */
    private Set<FileDatabaseFile> files = new HashSet<FileDatabaseFile>();

    /**
     * Note that overriding classes must produce one instance of the class (maybe through a singleton)
     */
    protected FileDatabase(){
        // Subclasses must not rely on their own instance fields inside addFiles, since those are
        // not yet assigned here.
        addFiles();
    }

    protected abstract void addFiles();


    public abstract String getName();
    public abstract String getPath();
    /**
     * @return All of the files that "are setup," in this part of the file database.
     */
    public List<FileDatabaseFile> getSetUpFiles() {
        List<FileDatabaseFile> selectedFiles = new ArrayList<FileDatabaseFile>();
        // list() returns a copy taken under the lock, so isSetUp runs on files without holding it.
        for (FileDatabaseFile file : list()) {
            if (file.isSetUp()){
                selectedFiles.add(file);
            }
        }
        return selectedFiles;
    }

    public abstract void setPath(String newPath);

    protected void addFile(FileDatabaseFile fileToAdd){
        files.add(fileToAdd);
    }

    /**
     * Returns the first file whose name matches, or null when none does; set order is unspecified
     * if names repeat.
     */
    public synchronized FileDatabaseFile getFromFilename(String filename) {
        for (FileDatabaseFile existingFile : files) {
            if (existingFile.getFilename().equals(filename)){
                return existingFile;
            }
        }
        return null;
    }

    public synchronized List<FileDatabaseFile> list(){
        return new ArrayList<FileDatabaseFile>(files);
    }

    /**
     * True for a database with no files.
     */
    public boolean allSetUp(){
        boolean allSetUp = true;
        for (FileDatabaseFile file : list()) {
            if (!file.isSetUp()) {
                allSetUp = false;
                break;
            }
        }
        return allSetUp;
    }

    /**
     * True for a database with no files.
     */
    public boolean allSetUpAtLocation(String path){
        for (FileDatabaseFile file : list()) {
            if(!file.isSetUpAtLocation(path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the location for the FileDatabase.  The location is the parent of all the databases in FileDatabase.
     *
     * @param newPath the new location of the FileDatabase
     * @param listener list to notifiy when this has been done
     * @param progressListener list to notifiy about the progress of the process
     */
    public void setDatabaseLocation(final String newPath, final SimpleListener listener, final ProgressListener progressListener) {
        new FileDatabaseMover(this).changeLocation(newPath, listener, progressListener);
    }

}
