/*
 * Passes documents straight to a wrapped RetrieveCallback while shifting byte progress by a fixed
 * base offset, so several retrievals can report one running total; _setStatus records the raw
 * count through setDownloaded and forwards the shifted one.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

public class OffsetRetrieveCallback extends RetrieveCallback {

    private final RetrieveCallback delegate;
    private final long baseOffset;
    private long downloaded = 0;

    public OffsetRetrieveCallback(RetrieveCallback delegate, long baseOffset) {
        super(delegate);
        this.delegate = delegate;
        this.baseOffset = baseOffset;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        delegate.add(document, searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        delegate.add(document, searchResultProperties);
    }

    @Override
    protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        setDownloaded(numberOfBytesDownloaded);
        // The document total is always sent as -1, and a known byte total is replaced by the
        // shifted downloaded count, so base 1000 with 250 bytes reports 1250 for both.
        super._setStatus(message, -1, approximated, predictedTimeToRetrive, numberOfBytesDownloaded + baseOffset, totalNumberOfBytesToDownload == -1 ? -1 : numberOfBytesDownloaded + baseOffset);
    }

    /**
     * Counts must never decrease; the assert checks this only when assertions are enabled.
     */
    public void setDownloaded(long downloaded) {
        assert this.downloaded <= downloaded : "Progress is going backwards which probably means some of it is getting lost";
        this.downloaded = downloaded;
    }

    /**
     * Adds the base, so 250 raw bytes on a base of 1000 gives 1250.
     */
    public long getDownloaded() {
        return downloaded + baseOffset;
    }
}
