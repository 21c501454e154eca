/*
 * Checked exception whose message the distance matrix viewer shows when a calculation fails.
 */
package com.nordedex.plugins.TreeViewer;

class CalculationFailedException extends Exception {
    CalculationFailedException(String message) {
        super(message);
    }
}
