package com.nordedex.plugins.notes;

/**
 * Receives the edited value while a field's editing component still reports focus.
 */
public interface DataChangeListener {

    /**
     *
     * @param newValue the new value of this type
     */
    void valueChanged(Object newValue);
}
