package com.nordedex.geneious.usagetracking.upload;

import java.io.File;

/**
 * A finished usage log file to upload.
 */
public final class UsageLogUploadRequest {
    private final File logFile;

    public UsageLogUploadRequest(File logFile) {
        this.logFile = logFile;
    }

    public File getLogFile() {
        return logFile;
    }
}
