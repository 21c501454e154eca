/*
 * Callback the testing generators can take in their constructors to receive a failure log message.
 */
package com.nordedex.plugins.primerDesign.testing;

public interface FailureNotifier {
    void notifyFailure(String logMessage);
}
