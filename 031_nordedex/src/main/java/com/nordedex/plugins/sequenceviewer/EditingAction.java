/*
 * Stamps each editing action with its construction time in epoch milliseconds.
 */
package com.nordedex.plugins.sequenceviewer;

public abstract class EditingAction {
    private long creationTime;

    public EditingAction() {
        creationTime = System.currentTimeMillis();
    }

    public long getCreationTime() {
        return creationTime;
    }
}
