/*
 * Builds a started logback RollingFileAppender that writes pattern-formatted events to files in a
 * given directory and rolls them over by date and by size. The encoder and the rolling policy are
 * each bound to the same logger context as the appender, and all of them are started here, so the
 * caller only needs to attach the returned appender to its loggers.
 */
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
 * Creates common logback configuration shared between all the Geneious Cloud plugin logging
 */
public class LogbackUtils {

    /**
     * Together these limit each file to 1024 KB and all archives to 10 MB, and keep at most 7
     * periods of history.
     */
    private static final String MAX_SINGLE_LOG_FILE_SIZE = "1024KB";
    private static final String TOTAL_LOGS_SIZE = "10MB";
    private static final int MAX_HISTORY = 7;

    /**
     * %i numbers the files within one period and %d inserts the date, so a single day can produce
     * several numbered files.
     */
    private static final String LOG_FILE_ARCHIVING_ROLLOVER_PATTERN = "-%i-%d";
    private static final String LOG_FILE_ARCHIVE_NAME = "cloud-plugin" + LOG_FILE_ARCHIVING_ROLLOVER_PATTERN + ".log";
    /**
     * Timestamp with time zone, thread name padded to 20 characters, level padded to 5, logger
     * name abbreviated toward 5 characters, then the message.
     */
    private static final String LOGGING_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS Z} [%-20thread] %-5level %logger{5} - %msg%n";

    /**
     * Configure and start a new logback {@link RollingFileAppender}
     */
    public static RollingFileAppender<ILoggingEvent> createAppender(
            LoggerContext loggerContext,
            File logFileDirectory,
            String appenderName
    ) throws IOException {
        PatternLayoutEncoder dataDirEncoder = new PatternLayoutEncoder();
        dataDirEncoder.setPattern(LOGGING_PATTERN);
        dataDirEncoder.setContext(loggerContext);
        dataDirEncoder.start();

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
        appender.setContext(loggerContext);
        appender.setName(appenderName);
        appender.setEncoder(dataDirEncoder);

        SizeAndTimeBasedRollingPolicy<SizeAndTimeBasedRollingPolicy> policy =
                new SizeAndTimeBasedRollingPolicy<SizeAndTimeBasedRollingPolicy>();
        policy.setContext(loggerContext);
        policy.setMaxFileSize(MAX_SINGLE_LOG_FILE_SIZE);
        policy.setTotalSizeCap(FileSize.valueOf(TOTAL_LOGS_SIZE));
        policy.setMaxHistory(MAX_HISTORY);
        File logFilePattern = new File(logFileDirectory, LOG_FILE_ARCHIVE_NAME);
        // getCanonicalPath fully resolves the directory and is where the declared IOException can
        // come from.
        policy.setFileNamePattern(logFilePattern.getCanonicalPath());
        // The policy and the appender refer to each other: the appender is set as the policy's
        // parent, and the policy is set on the appender.
        policy.setParent(appender);
        appender.setRollingPolicy(policy);

        // Both are started here, so the returned appender can take events without further setup.
        policy.start();
        appender.start();

        return appender;
    }
}
