package com.nordedex.misc.java;

/**
 * The causes of a failed Java launch that can be recognised from a line of the launched virtual machine's
 * output.
 */
public enum JavaLaunchFailureType {
    /**
     * The virtual machine could not reserve or allocate the heap it was asked for.
     */
    INSUFFICIENT_MEMORY("Could not reserve enough space for", "Invalid maximum heap size",
            "insufficient memory for the Java Runtime Environment", "Cannot allocate memory") {
        @Override
        public JavaLaunchFailureException getAsException(int exitCode) {
            return new InsufficientMemoryException(exitCode, "Java could not get the memory it was asked to use (exit code " + exitCode + ")");
        }
    },
    /**
     * The virtual machine could not find or load the main class it was given.
     */
    MAIN_CLASS_NOT_FOUND("Could not find the main class", "Could not find or load main class") {
        @Override
        public JavaLaunchFailureException getAsException(int exitCode) {
            return new CouldNotFindMainClassException(exitCode, "Java could not find the main class (exit code " + exitCode + ")");
        }
    };

    private final String[] markers;

    JavaLaunchFailureType(String... markers) {
        this.markers = markers;
    }

    /**
     * @return true if the output line shows this failure
     */
    public boolean recognises(String line) {
        if (line == null) {
            return false;
        }
        for (String marker : markers) {
            if (line.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param exitCode the exit code of the failed launch
     * @return an exception describing this failure
     */
    public abstract JavaLaunchFailureException getAsException(int exitCode);
}
