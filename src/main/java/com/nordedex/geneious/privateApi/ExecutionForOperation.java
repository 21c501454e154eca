package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Runs an outside program on behalf of a document operation: its output is captured, each line becomes the
 * progress message, canceling the progress listener kills the program (and throws
 * {@link DocumentOperationException.Canceled}), and a non-zero exit code becomes a
 * {@link DocumentOperationException} holding the program's error output.
 */
public final class ExecutionForOperation {
    /** Kilobytes of standard output, and as many of standard error, kept in memory by default (about 1 GB). */
    private static final int DEFAULT_MAXIMUM_OUTPUT_KB = 1000000;

    private ExecutionForOperation() {
    }

    /**
     * @param programName      name of the program for messages, e.g. "SPAdes"
     * @param commandLine      the program followed by its arguments
     * @param environment      variables set for the program on top of this process's environment; may be null
     * @param workingDirectory directory to run the program in; null for the current directory
     * @return the captured output
     * @throws DocumentOperationException if the program cannot be started or exits with a non-zero code;
     *                                    {@link DocumentOperationException.Canceled} if the progress listener is canceled
     */
    public static OutputListenerThatNotifiesProgressListener execute(String programName, List<String> commandLine, Map<String, String> environment,
                                                                     File workingDirectory, ProgressListener progressListener) throws DocumentOperationException {
        return execute(programName, commandLine, environment, workingDirectory, progressListener, DEFAULT_MAXIMUM_OUTPUT_KB, null, null);
    }

    /**
     * @param maximumOutputKb kilobytes of standard output (and of standard error) kept in memory; older text is dropped
     * @param stdoutFile      file the program's standard output is also written to; may be null
     * @param stderrFile      file the program's standard error is also written to; may be null
     */
    public static OutputListenerThatNotifiesProgressListener execute(String programName, List<String> commandLine, Map<String, String> environment,
                                                                     File workingDirectory, ProgressListener progressListener, int maximumOutputKb,
                                                                     File stdoutFile, File stderrFile) throws DocumentOperationException {
        return execute(programName, commandLine, environment, workingDirectory, progressListener, maximumOutputKb, stdoutFile, stderrFile, null, null);
    }

    /**
     * @param redirectedStdoutFile file the command line itself redirects standard output to (e.g. a shell wrapper on
     *                             Windows); read into the captured output after the program ends. May be null
     * @param redirectedStderrFile likewise for standard error. May be null
     */
    public static OutputListenerThatNotifiesProgressListener execute(String programName, List<String> commandLine, Map<String, String> environment,
                                                                     File workingDirectory, ProgressListener progressListener, int maximumOutputKb,
                                                                     File stdoutFile, File stderrFile,
                                                                     File redirectedStdoutFile, File redirectedStderrFile) throws DocumentOperationException {
        if (progressListener == null) {
            progressListener = ProgressListener.EMPTY;
        }
        OutputListenerThatNotifiesProgressListener listener = new OutputListenerThatNotifiesProgressListener(progressListener, maximumOutputKb);
        int exitCode;
        try {
            listener.openFiles(stdoutFile, stderrFile);
            Execution execution = new Execution(commandLine.toArray(new String[0]), progressListener, listener, null, false);
            if (workingDirectory != null) {
                execution.setWorkingDirectory(workingDirectory.getAbsolutePath());
            }
            exitCode = execution.execute(environment == null ? Collections.<String, String>emptyMap() : environment);
        } catch (IOException e) {
            throw new DocumentOperationException("Could not run " + programName + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocumentOperationException.Canceled();
        } finally {
            listener.closeFiles();
        }
        listener.readRedirected(redirectedStdoutFile, false);
        listener.readRedirected(redirectedStderrFile, true);
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (exitCode != 0) {
            String error = listener.getStandardError().trim();
            if (error.isEmpty()) {
                error = listener.getStandardOut().trim();
            }
            throw new DocumentOperationException(programName + " failed (exit code " + exitCode + ")" + (error.isEmpty() ? "" : ":\n" + error));
        }
        return listener;
    }

    /**
     * Keeps the output of a run (the most recent part, up to a limit) and shows each line as the progress message,
     * after an optional prefix. Progress messages may also be added by the caller.
     */
    public static class OutputListenerThatNotifiesProgressListener extends Execution.OutputListener {
        private final ProgressListener progressListener;
        private final int maximumChars;
        private final StringBuilder standardOut = new StringBuilder();
        private final StringBuilder standardError = new StringBuilder();
        private String progressPrefix = "";
        private PrintWriter stdoutWriter;
        private PrintWriter stderrWriter;

        public OutputListenerThatNotifiesProgressListener(ProgressListener progressListener, int maximumOutputKb) {
            this.progressListener = progressListener;
            this.maximumChars = (int) Math.min(Integer.MAX_VALUE / 2, Math.max(1L, (long) maximumOutputKb * 1024));
        }

        private void openFiles(File stdoutFile, File stderrFile) throws IOException {
            if (stdoutFile != null) {
                stdoutWriter = new PrintWriter(Files.newBufferedWriter(stdoutFile.toPath(), StandardCharsets.UTF_8));
            }
            if (stderrFile != null) {
                stderrWriter = new PrintWriter(Files.newBufferedWriter(stderrFile.toPath(), StandardCharsets.UTF_8));
            }
        }

        private void closeFiles() {
            if (stdoutWriter != null) {
                stdoutWriter.close();
            }
            if (stderrWriter != null) {
                stderrWriter.close();
            }
        }

        private void readRedirected(File file, boolean isStderr) {
            if (file == null || !file.exists()) {
                return;
            }
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    append(isStderr ? standardError : standardOut, line);
                }
            } catch (IOException e) {
                append(standardError, "Could not read " + file + ": " + e.getMessage());
            }
        }

        @Override
        public synchronized void stdoutWritten(String text) {
            append(standardOut, text);
            if (stdoutWriter != null) {
                stdoutWriter.println(text);
            }
            addProgressMessage(text);
        }

        @Override
        public synchronized void stderrWritten(String text) {
            append(standardError, text);
            if (stderrWriter != null) {
                stderrWriter.println(text);
            }
            addProgressMessage(text);
        }

        private void append(StringBuilder output, String line) {
            output.append(line).append('\n');
            if (output.length() > maximumChars) {
                output.delete(0, output.length() - maximumChars);
            }
        }

        /** @param prefix put before each later progress message, e.g. "Geneious: " */
        public void setProgressPrefix(String prefix) {
            progressPrefix = prefix == null ? "" : prefix;
        }

        /** Shows a message (after the prefix) on the progress listener. */
        public void addProgressMessage(String message) {
            if (message != null && !message.trim().isEmpty()) {
                progressListener.setMessage(progressPrefix + message.trim());
            }
        }

        /** @return the program's standard output kept so far */
        public synchronized String getStandardOut() {
            return standardOut.toString();
        }

        /** @return the program's standard error kept so far */
        public synchronized String getStandardError() {
            return standardError.toString();
        }
    }
}
