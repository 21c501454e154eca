package com.nordedex.geneious.plugins;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Provides the retrieval and callback functions used by {@link JdomDownloadHelper}.
 */
public interface JdomDownloadHelper$Retriever {
    public void retrieve(String[] batch, RangeProgressListener progress)
        throws IOException, JDOMException;
    public void showMessage(String message, String messageTitle);
    public boolean isCancelled();
    public void refreshProgress();

    /**
     * Called when the entire query has completed.
     *
     * @param newProgress The new value of the bytes downloaded.
     */
    public void setProgress(long newProgress);
}
