package com.nordedex.geneious.plugins.filedatabase.filesetup;

/**
 * An object that manages pauses and resuming.
 * {@code FileSetupTask}s will ask this object if it is paused and should pause for as long as this is true.
 */
public interface Pausable {

    /**
     * Tasks poll this every 100 ms and wait while it returns true.
     */
    boolean isPaused();
}
