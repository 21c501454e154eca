package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

abstract class ExecutionImplementation {
    abstract static class Factory {
        protected abstract ExecutionImplementation getInstance();
    }

    private static class LocalFactory extends Factory {
        @Override
        protected ExecutionImplementation getInstance() {
            // Each call returns a new instance with its own ProcessBuilder.
            return new ExecutionImplementation() {
                private final ProcessBuilder processBuilder = new ProcessBuilder();

                @Override
                protected Process start(
                        String[] command,
                        String dir,
                        Map<String, String> env) throws IOException, InterruptedException {
                    // A command[0] that is not an existing file is still started; a missing file
                    // only skips setting the executable flags.
                    try {
                        //make sure command[0] is executable
                        FileUtilities.setExecutableFlags(new File(command[0]));
                    } catch (FileNotFoundException ex) {
                        //ignored, the command is started anyway
                    }
                    processBuilder.command(command);
                    // The given entries go on top of the environment the builder inherited from
                    // this process, overriding variables of the same name.
                    processBuilder.environment().putAll(env);
                    // With a null dir the process runs in this process's working directory.
                    if (dir != null) {
                        processBuilder.directory(new File(dir));
                    }
                    return processBuilder.start();
                }
            };
        }
    }

    /**
     * Volatile so that a factory swapped in on one thread is seen by getInstance2 callers on other
     * threads.
     */
    private static volatile Factory factory = new LocalFactory();

    /**
     * @return an instance of ExecutionImplementation created by the current factory
     */
    static ExecutionImplementation getInstance2() {
        return factory.getInstance();
    }

    /**
     * Starts a process like {@link Runtime#exec(String[], String[], java.io.File)},
     * but allows the working directory to be passed to it
     * @param cmdArray an array of tokens for the command to execute
     * @param dir A working directory to pass to {@link java.lang.ProcessBuilder#directory(java.io.File)} (or null if none)
     * @param env a Map of environment variables to their values that will be passed to {@link java.lang.ProcessBuilder#environment()}
     * @return a newly started process
     * @throws IOException if there was a problem spawning this process
     * @throws InterruptedException if starting the process was interrupted
     */
    protected abstract Process start(
            String[] cmdArray,
            String dir,
            Map<String, String> env) throws IOException, InterruptedException;

}
