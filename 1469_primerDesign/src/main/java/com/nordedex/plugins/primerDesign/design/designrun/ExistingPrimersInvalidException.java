/*
 * Checked exception for existing primers that fail to match, match ambiguously, or conflict with
 * each other.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

public class ExistingPrimersInvalidException extends Exception {
    public ExistingPrimersInvalidException(Throwable throwable) {
        super(throwable);
    }

    public ExistingPrimersInvalidException(String s) {
        super(s);
    }
}
