package com.nordedex.geneious.publicapi.utilities;

/**
 * How many threads work that can run in parallel should use.
 */
public class MultiThreadedTask {

    /**
     * @return the number of processors available to the program
     */
    public static int getNumberOfProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return the number of processors, less one when there are more than four so that one is left for the
     * rest of the program
     */
    public static int getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors() {
        int processors = getNumberOfProcessors();
        return processors > 4 ? processors - 1 : processors;
    }
}
