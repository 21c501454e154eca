/*
 * Checked exception carrying only a message string.
 */
package com.nordedex.plugins.primerDesign;

class Primer3NoResultsException extends Exception {
    public Primer3NoResultsException(String s) {
        super(s);
    }
}
