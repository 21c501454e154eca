package com.nordedex.geneious.common.usage.logging;

import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.DataDirectory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Writes the usage log to files in the "usageLogs" folder of the user data directory. Each session writes a
 * new file; the files of earlier sessions are finished and may be processed.
 */
public final class UsageLogManager {
    static final String FOLDER_NAME = "usageLogs";
    static final String FILE_EXTENSION = ".log";

    private static FileAppender appender;
    private static File currentFile;

    private UsageLogManager() {
    }

    static File getLogFolder() {
        return DataDirectory.getFileInUserDataDirectory(FOLDER_NAME);
    }

    /**
     * Starts writing the usage log to a new file. Does nothing if it is being written already.
     */
    public static void initialize() {
        UsageLogLock.getLock().lock();
        try {
            if (appender != null) {
                return;
            }
            File folder = getLogFolder();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                Logger.getLogger(UsageLogManager.class).warn("Couldn't create the usage log folder " + folder);
                return;
            }
            File file = new File(folder, "usage-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date()) + FILE_EXTENSION);
            try {
                appender = new FileAppender(new PatternLayout("%d{ISO8601} %m%n"), file.getAbsolutePath(), true);
            } catch (IOException e) {
                Logger.getLogger(UsageLogManager.class).warn("Couldn't open the usage log " + file + ": " + e.getMessage());
                return;
            }
            currentFile = file;
            UsageTrackingConstants.getUsageLogger().addAppender(appender);
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }

    /**
     * Stops writing the usage log and closes its file.
     */
    public static void shutdown() {
        UsageLogLock.getLock().lock();
        try {
            if (appender == null) {
                return;
            }
            UsageTrackingConstants.getUsageLogger().removeAppender(appender);
            appender.close();
            appender = null;
            currentFile = null;
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }

    /**
     * @return all usage log files, including the one being written
     */
    public static File[] getLogFiles() {
        File[] files = getLogFolder().listFiles((dir, name) -> name.endsWith(FILE_EXTENSION));
        return files == null ? new File[0] : files;
    }

    /**
     * @return whether the file must be left alone because the usage log is still being written to it
     */
    public static boolean shouldSkip(File file) {
        File current = currentFile;
        return current != null && current.getAbsoluteFile().equals(file.getAbsoluteFile());
    }
}
