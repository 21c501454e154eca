/*
 * Checked exception whose message explains why a distance matrix could not be calculated.
 */
package com.nordedex.plugins.TreeViewer;

class CalculationFailedException extends Exception {
    CalculationFailedException(String message) {
        super(message);
    }
}
