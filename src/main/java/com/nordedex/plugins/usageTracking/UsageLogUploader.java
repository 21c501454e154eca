package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.usagetracking.upload.UsageLogUploadRequest;

import javax.xml.ws.WebServiceException;

/**
 * Sends finished usage logs to the usage tracking server. No server endpoint is configured in this
 * build, so every upload fails with a WebServiceException and the caller keeps the log file.
 */
final class UsageLogUploader {
    private UsageLogUploader() {
    }

    static void upload(UsageLogUploadRequest request) {
        throw new WebServiceException("No usage tracking server is configured; not uploading " + request.getLogFile().getName());
    }
}
