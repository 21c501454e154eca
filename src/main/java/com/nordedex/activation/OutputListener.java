package com.nordedex.activation;

/**
 * Receives the output of the activation utility, one line at a time.
 */
public interface OutputListener {
    void stdoutWritten(String line);

    void stderrWritten(String line);
}
