package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import jebl.util.ProgressListener;

/**
 * Collects what a wrapped program writes while it runs, shows its last line as the progress
 * message, and keeps a copy in "execution.log" in the working directory.
 */
class ExecutionLog extends Execution.OutputListener {
    private static final int SUMMARY_CHARACTERS = 2000;

    private final ProgressListener progress;
    private final StringBuilder output = new StringBuilder();
    private Writer logFile;

    /**
     * @param workingDirectory where the log file is written; if it cannot be, only the output in
     *                         memory is kept
     */
    ExecutionLog(ProgressListener progress, File workingDirectory) {
        this.progress = progress;
        try {
            logFile = new OutputStreamWriter(new FileOutputStream(new File(workingDirectory, "execution.log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logFile = null;
        }
    }

    @Override
    public void stdoutWritten(String text) {
        append(text);
    }

    @Override
    public void stderrWritten(String text) {
        append(text);
    }

    private synchronized void append(String text) {
        output.append(text);
        if (logFile != null) {
            try {
                logFile.write(text);
            } catch (IOException e) {
                logFile = null;
            }
        }
        String trimmed = text.trim();
        if (!trimmed.isEmpty()) {
            int lastLine = trimmed.lastIndexOf('\n');
            progress.setMessage(lastLine >= 0 ? trimmed.substring(lastLine + 1) : trimmed);
        }
    }

    /**
     * @return everything the program wrote so far
     */
    synchronized String getOutput() {
        return output.toString();
    }

    /**
     * Closes the log file.
     */
    synchronized void finish() {
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException e) {
                // the output is still kept in memory
            }
            logFile = null;
        }
    }

    /**
     * @return a message about a failed run, with the end of the program's output
     */
    synchronized String getFailureSummary(String operationName) {
        String text = output.toString().trim();
        if (text.isEmpty()) {
            return operationName + " produced no output.";
        }
        if (text.length() > SUMMARY_CHARACTERS) {
            text = "..." + text.substring(text.length() - SUMMARY_CHARACTERS);
        }
        return "Output of " + operationName + ":\n" + text;
    }
}
