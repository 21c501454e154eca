package com.nordedex.iseek.application.launcherwrapper;

/**
 * Told when the launcher is asked to open files in the running program.
 */
public interface FileOpenRequestListener {

    /**
     * @param bundledCommandLine the command line of the request, naming the files to open
     */
    void fileOpenRequested(String bundledCommandLine);
}
