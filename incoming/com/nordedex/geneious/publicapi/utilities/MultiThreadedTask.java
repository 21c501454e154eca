package com.nordedex.geneious.publicapi.utilities;

/**
 * Sizing of work spread over several threads.
 */
public final class MultiThreadedTask {
    private MultiThreadedTask() {
    }

    /**
     * @return the number of processors, less one on machines with more than four, so that one stays free for
     * the user interface
     */
    public static int getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors() {
        int processors = Runtime.getRuntime().availableProcessors();
        return processors > 4 ? processors - 1 : processors;
    }
}
