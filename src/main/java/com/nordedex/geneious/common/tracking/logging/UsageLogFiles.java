package com.nordedex.geneious.common.tracking.logging;

import com.nordedex.geneious.common.usage.logging.UsageLogLock;
import com.nordedex.geneious.common.usage.logging.UsageLogManager;

import java.io.File;
import java.util.logging.Logger;

/**
 * Switches writing the local usage log files on and off.
 */
public final class UsageLogFiles {
    private UsageLogFiles() {
    }

    public static void startLogging() {
        UsageLogManager.initialize();
    }

    public static void stopLogging() {
        UsageLogManager.shutdown();
    }

    /**
     * Deletes the usage log files that are not being written.
     */
    public static void deleteLogFiles() {
        UsageLogLock.getLock().lock();
        try {
            for (File file : UsageLogManager.getLogFiles()) {
                if (!UsageLogManager.shouldSkip(file) && !file.delete()) {
                    Logger.getLogger(UsageLogFiles.class.getName()).warning("Couldn't delete usage log " + file);
                }
            }
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }
}
