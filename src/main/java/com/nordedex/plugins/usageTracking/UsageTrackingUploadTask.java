package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.usage.logging.UsageLogLock;
import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * Each tick uploads every finished log file in reverse name order, under the log store lock.
 */
final class UsageTrackingUploadTask extends TimerTask {
    /**
     * Zero means no backoff is in effect.
     */
    long backoffUntil = 0;

    public void run() {
        //check if usage tracking has been disabled since the last iteration
        if(!UsageTrackingUploadService.trackingActive.get()) {
            return;
        }
        //backoff if there is a recent problem
        if(backoffUntil > 0 && SystemUtilities.currentTimeMillis() < backoffUntil) {
            return;
        }
        UsageLogLock.getLock().lock();
        try {
            List<File> logFiles = Arrays.asList(UsageLogManager.getLogFiles());
            //order files by name, in reverse
            Collections.sort(logFiles, Collections.reverseOrder());
            for(File file : logFiles) {
                if(!UsageTrackingUploadService.trackingActive.get()) {
                    return;
                }
                // The current log file is skipped and counted as a success, because it is still
                // being written.
                boolean success = UsageLogManager.shouldSkip(file) || UsageTrackingUploadService.sendLogFile(file);
                if(!success) {
                    //if there is a problem, backoff for an hour
                    backoffUntil = SystemUtilities.currentTimeMillis() + 60 * 60 * 1000;
                    UsageTrackingUploadService.LOG.warn("Failed to upload usage tracking logs. Waiting for an hour before trying again");
                    return;
                }
            }
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }
}
