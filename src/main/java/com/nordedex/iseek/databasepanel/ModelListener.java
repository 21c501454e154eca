package com.nordedex.iseek.databasepanel;

/**
 * Notified with no arguments when a model has finished.
 */
public interface ModelListener {
    void onComplete();

    /**
     * Called when the model's contents have changed.
     */
    void modelChanged();
}
