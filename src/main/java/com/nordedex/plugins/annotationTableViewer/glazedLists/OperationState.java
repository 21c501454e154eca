/*
 * A Boolean flag, false at start, whose get, set and reset each synchronize on the instance, so
 * every thread sees the latest write.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

public class OperationState {

    private Boolean value = false;

    public synchronized Boolean getValue() {
        return value;
    }

    public synchronized void setValue(Boolean value) {
        this.value = value;
    }

    public synchronized void reset() {
        setValue(false);
    }
}
