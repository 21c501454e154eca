/*
 * An action with a label, whose toString gives that label.
 */
package com.nordedex.plugins.clustal;

public abstract class HelpAction {

    public abstract void perform();

    public abstract String getLabel();

    public final String toString() {
        return getLabel();
    }
}
