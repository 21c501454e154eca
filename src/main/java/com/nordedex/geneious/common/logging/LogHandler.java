/*
 * Appends formatted log records to a UTF-8 file in the user data directory, opening it in append
 * mode so entries from earlier runs are kept. All three overrides are synchronized on the handler,
 * so records from several threads are written one at a time. Write, flush and close failures go to
 * the handler's error manager rather than being thrown to the code that logged.
 */
package com.nordedex.geneious.common.logging;

import com.nordedex.utilities.DataDirectory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Log handler that appends the application's log records to the log file in the user data directory.
 */
public class LogHandler extends Handler {
    static final String LOG_FILE_NAME = "geneious.log";

    private Writer writer;

    public LogHandler() {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        try {
            // The file is opened lazily on the first loggable record, and opened again if a record
            // arrives after close has cleared the writer.
            if (writer == null) {
                writer = new OutputStreamWriter(new FileOutputStream(DataDirectory.getFileInUserDataDirectory(LOG_FILE_NAME), true), StandardCharsets.UTF_8);
            }
            writer.write(getFormatter().format(record));
            // Flushing each record gets it into the file even if the program stops without calling
            // close.
            writer.flush();
        } catch (IOException e) {
            reportError(null, e, java.util.logging.ErrorManager.WRITE_FAILURE);
        }
    }

    @Override
    public synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                reportError(null, e, java.util.logging.ErrorManager.FLUSH_FAILURE);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                reportError(null, e, java.util.logging.ErrorManager.CLOSE_FAILURE);
            }
            writer = null;
        }
    }
}
