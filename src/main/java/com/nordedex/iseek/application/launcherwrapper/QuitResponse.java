package com.nordedex.iseek.application.launcherwrapper;

/**
 * The answer to a request from the operating system to quit the application.
 */
public interface QuitResponse {
    /** Lets the quit go ahead. */
    void performQuit();

    /** Stops the quit. */
    void cancelQuit();
}
