package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

/**
 * A typical file database is a directory where the files are stored locally, but if these files should be changable then we need a pathmanager.
 * This lets the files realise when the actual drive they reside on is disconnected.  This can happen when, on a mac, for instance, the user chooses to
 * move the files to an attached USB drive.
 */


public abstract class FileDatabaseWithChangableLocation extends FileDatabase{
    /**
     * Created lazily on first use, so the subclass can be fully constructed before
     * createPathManager runs.
     */
    private PathManager pathManager;

    private void ensurePathManager(){
        if (pathManager == null){
            pathManager = createPathManager();
        }
    }

    protected abstract PathManager createPathManager();

    @Override
    public synchronized String getPath(){
        ensurePathManager();
        return pathManager.getPath();
    }

    @Override
    public synchronized void setPath(String newPath) {
        ensurePathManager();
        pathManager.setPath(newPath);
    }

    /**
     * Not synchronised, unlike getPath and setPath.
     */
    public boolean driveIsDisconnected(){
        ensurePathManager();
        return pathManager.isDriveDisconnected();
    }
}
