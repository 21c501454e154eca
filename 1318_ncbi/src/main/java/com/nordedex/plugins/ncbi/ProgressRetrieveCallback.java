package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

/**
 * Keeps track of additional progress information.   For when you want to know how many bytes have been downloaded and not just how many documents
 */
public class ProgressRetrieveCallback extends RetrieveCallback {

    private final RetrieveCallback delegate;
    private final long baseOffset;
    private long bytesDownloaded = 0;

    /**
     * Construct a progress retrieve call back
     * @param delegate The original retrieve call back to keep track of progress for
     * @param baseOffset The number of bytes to add to the reported download progress passed on to the delegate.
     */
    public ProgressRetrieveCallback(RetrieveCallback delegate, long baseOffset) {
        // The delegate is passed to the superclass as well as kept here, because the add methods
        // forward documents to it directly.
        super(delegate);
        this.delegate = delegate;
        this.baseOffset = baseOffset;

    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        delegate.add(document, searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        delegate.add(document, searchResultProperties);
    }

    @Override
    protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        setBytesDownloaded(numberOfBytesDownloaded);
        // The document total is reported as -1, meaning unknown. Bytes are shifted by baseOffset,
        // and a known byte total is replaced with the current byte count.
        super._setStatus(message, -1, approximated, predictedTimeToRetrive, numberOfBytesDownloaded + baseOffset, totalNumberOfBytesToDownload == -1 ? -1 : numberOfBytesDownloaded + baseOffset);
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        // Byte counts must never go down; a decrease means progress updates have been lost or
        // reordered.
        assert this.bytesDownloaded <= bytesDownloaded : "Progress is going backwards which probably means some of it is getting lost";
        
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getTotalBytesDownloaded() {
        return bytesDownloaded + baseOffset;
    }
}
