package com.nordedex.plugins.ncbi.blast;

/**
 * Watches the databases of a BLAST service for changes; knows the id of the service whose databases it watches.
 */
public interface BlastServiceWatcher {
    /** @return the unique id of the watched service */
    String getServiceId();
}
