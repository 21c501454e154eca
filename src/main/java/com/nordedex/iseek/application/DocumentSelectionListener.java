package com.nordedex.iseek.application;

/**
 * Told after the document selection has changed and the document actions have been updated.
 */
public interface DocumentSelectionListener {
    void selectionChanged();
}
