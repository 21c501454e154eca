/*
 * A file database whose location is read and written through a PathManager. The subclass creates
 * the PathManager on first use, and every path query or change then goes to it.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

public abstract class FileDatabaseWithChangableLocation extends FileDatabase {

    private PathManager pathManager;

    /**
     * Every public method below calls this first, so a subclass only has to build its PathManager
     * when one is needed.
     */
    private void ensurePathManager() {
        if (pathManager == null) {
            pathManager = createPathManager();
        }
    }

    protected abstract PathManager createPathManager();

    @Override
    public synchronized String getPath() {
        ensurePathManager();
        return pathManager.getPath();
    }

    @Override
    public synchronized void setPath(String path) {
        ensurePathManager();
        pathManager.setPath(path);
    }

    public boolean driveIsDisconnected() {
        ensurePathManager();
        return pathManager.isDriveDisconnected();
    }
}
