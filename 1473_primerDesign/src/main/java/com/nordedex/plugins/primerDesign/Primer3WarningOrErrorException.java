/*
 * Checked exception with a message and a flag telling whether it reports a warning rather than an
 * error.
 */
package com.nordedex.plugins.primerDesign;

class Primer3WarningOrErrorException extends Exception {
    private boolean isWarning;
    public Primer3WarningOrErrorException(boolean isWarning, String s) {
        super(s);
        this.isWarning = isWarning;
    }

    public boolean isWarning() {
        return isWarning;
    }
}
