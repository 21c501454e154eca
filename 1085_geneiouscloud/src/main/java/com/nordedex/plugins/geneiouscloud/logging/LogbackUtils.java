package com.nordedex.plugins.geneiouscloud.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.io.IOException;

/**
 * A series of static helper methods for building a custom Logback {@link RollingFileAppender}
 * combined with a {@link SizeAndTimeBasedRollingPolicy}.
 */
public class LogbackUtils {
    /**
     * A single log file rolls over at 1024KB; together with the 10MB cap, about ten archives fit
     * before the oldest are deleted.
     */
    private static final String MAX_SINGLE_LOG_FILE_SIZE = "1024KB";
    private static final String TOTAL_LOGS_SIZE = "10MB";
    /**
     * Archives more than 7 periods old are removed even when the size cap has not been reached.
     */
    private static final int MAX_HISTORY = 7;

    /**
     * %i must be present because size-and-time policies need a counter to tell apart several
     * rollovers in one period.
     */
    private static final String LOG_FILE_ARCHIVING_ROLLOVER_PATTERN = "-%i-%d";
    /**
     * This is what the archived (rolled over) log files will be called.
     *
     * %d is the date pattern,
     * %i is a counter that counts up for each log file in the same date/time period.
     */
    private static final String LOG_FILE_ARCHIVE_NAME = "cloud-connector" + LOG_FILE_ARCHIVING_ROLLOVER_PATTERN + ".log";

    /**
     * Thread names are padded to 20 characters and levels to 5 so that columns line up; the logger
     * name is abbreviated to about 5 characters.
     */
    private static final String LOGGING_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS Z} [%-20thread] %-5level %logger{5} - %msg%n";

    public static RollingFileAppender<ILoggingEvent> createAppender(LoggerContext loggerContext, File logFileDirectory,
                                                                    String appenderName) throws IOException {
        // The encoder must be started before the appender uses it, or events would not be
        // formatted.
        PatternLayoutEncoder dataDirEncoder = new PatternLayoutEncoder();
        dataDirEncoder.setPattern(LOGGING_PATTERN);
        dataDirEncoder.setContext(loggerContext);
        dataDirEncoder.start();

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(loggerContext);
        appender.setName(appenderName);

        appender.setEncoder(dataDirEncoder);

        SizeAndTimeBasedRollingPolicy<SizeAndTimeBasedRollingPolicy> policy = new SizeAndTimeBasedRollingPolicy<>();
        policy.setContext(loggerContext);
        policy.setMaxFileSize(MAX_SINGLE_LOG_FILE_SIZE);
        policy.setTotalSizeCap(FileSize.valueOf(TOTAL_LOGS_SIZE));
        policy.setMaxHistory(MAX_HISTORY);

        File logFilePattern = new File(logFileDirectory, LOG_FILE_ARCHIVE_NAME);
        // The canonical path makes sure the rollover pattern is absolute, whatever the current
        // working directory is; it can throw IOException.
        policy.setFileNamePattern(logFilePattern.getCanonicalPath());

        // The policy needs its parent appender before start() so it can find the active file, so
        // these steps must happen before policy.start().
        policy.setParent(appender);
        appender.setRollingPolicy(policy);

        // The policy is started before the appender, because starting the appender checks that its
        // rolling policy is already running.
        policy.start();

        appender.start();

        return appender;
    }
}
