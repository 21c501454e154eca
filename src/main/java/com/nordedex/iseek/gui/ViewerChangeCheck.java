package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentLoader;

/**
 * Cancels the loading of documents for a viewers panel once the panel has been given other
 * documents to view.
 */
abstract class ViewerChangeCheck extends DocumentLoader.Cancellation {

    /**
     * @return true while the documents being loaded are still the ones the panel should view
     */
    abstract boolean isStillCurrent();

    @Override
    public boolean isCancelled() {
        return !isStillCurrent();
    }
}
