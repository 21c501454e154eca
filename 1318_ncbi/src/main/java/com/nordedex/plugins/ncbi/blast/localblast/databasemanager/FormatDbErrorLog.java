package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps up to ten errors in memory; beyond that every error goes to a temporary file and the
 * report gains a line pointing to it.
 */
class FormatDbErrorLog {

    private static final int MAX_LOGGED_ERRORS = 10;
    private List<String> messages = new ArrayList<String>();
    private Writer logWriter = null;
    private IOException writeException = null;

    static final String TOO_MANY_ERRORS_PREFIX = "Too many errors to report.  Full log in ";

    /**
     *
     * Add the error line to the error log.  If there are too many messages will write to disk instead
     * If there is an exception writing to disk the exception will be saved and thrown on calling {@link #close()}
     * @param line The error message to record
     * @return true if the line was written (or kept in memory) succesfully
     */
    boolean addError(String line) {
        // After the first write failure every call fails fast; the exception is rethrown by close.
        if(writeException != null) {
            return false;
        }
        if(logWriter == null) {
            if(messages.size() < MAX_LOGGED_ERRORS) {
                messages.add(line);
                return true;
            } else {
                // Spilling happens once, at the eleventh error: the ten kept lines are copied to
                // the file first so it holds the full log in order.
                try {
                    File logFile = FileUtilities.createTempFile("formatdb", ".err", false);
                    logWriter = new BufferedWriter(new FileWriter(logFile));
                    for(String error : messages) {
                        boolean result = writeLine(error);
                        if(!result) {
                            return false;
                        }
                    }
                    // A failure here is recorded for close but still returns true.
                    writeLine(line);
                    // The pointer line becomes the eleventh in-memory message, so hasNoErrors
                    // stays false and the report ends with the file path.
                    messages.add(TOO_MANY_ERRORS_PREFIX + logFile.getPath());
                    return true;
                } catch (IOException e) {
                    writeException = e;
                    return false;
                }
            }
        } else {
            return writeLine(line);
        }
    }

    private boolean writeLine(String line) {
        try {
            logWriter.write(line + "\n");
            return true;
        } catch(IOException e) {
            writeException = e;
            return false;
        }
    }

    String getErrorReport() {
        return StringUtilities.join("\n", messages);
    }

    boolean hasNoErrors() {
        return messages.isEmpty();
    }

    /**
     * Closes the file before rethrowing any stored write failure, so the writer is released either
     * way.
     */
    void close() throws IOException {
        if(logWriter != null) {
            logWriter.close();
        }
        if(writeException != null) {
            throw writeException;
        }
    }
}
