/*
 * Runs a local BLAST command on its own thread and feeds its standard output into a pipe whose
 * reading end the caller supplies. The constructor connects the pipe, wraps a listener that
 * records whether any stdout arrived, and builds the process from the query options with the
 * installation directory as working directory. run() executes the process and then lets the
 * listener raise warnings or errors; a failure is stored and the pipe closed. cancelAndWait() sets
 * a flag that lets the process machinery stop its output reader, polls until run() has finished,
 * and rethrows any stored failure.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.BlastJob;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import javax.annotation.Nullable;

import jebl.util.Cancelable;

class BlastExecutionThread extends Thread {
    /**
     * Written by run() before the volatile finished flag is set in its finally block, so
     * cancelAndWait() sees it once it observes finished as true.
     */
    private DatabaseServiceException failure = null;
    private final PipedOutputStream outputPipe;
    private final Execution execution;
    private final BlastOutputListener outputListener;
    /**
     * Read by the Execution subclass built in createExecution: until this is true the stdout
     * reader thread is never reported as safe to kill.
     */
    private volatile boolean cancelRequested = false;
    private volatile boolean stdoutSeen = false;
    private volatile boolean finished = false;

    BlastExecutionThread(RetrieveCallback callback, BlastQueryOptions options, PipedInputStream inputPipe, BlastJob job) throws DatabaseServiceException {
        super("Execute local BLAST");
        try {
            // Connecting to the caller's input pipe means the stdout lines the listener writes
            // arrive at whoever reads inputPipe.
            this.outputPipe = new PipedOutputStream(inputPipe);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        outputListener = new BlastOutputListener(callback, outputPipe, job) {
            @Override
            public void stdoutWritten(String line) {
                // Set before forwarding, so hasStdoutOutput() reports true even if writing the
                // line to the pipe then fails.
                stdoutSeen = true;
                super.stdoutWritten(line);
            }

            @Override
            public void stderrWritten(String line) {
                super.stderrWritten(line);
            }
        };

        execution = createExecution(callback, options, outputListener);
        execution.setWorkingDirectory(LocalBlastInstallation.getInstance().getInstallDirectory());
    }

    /**
     * Polls in 100 ms steps with no timeout, so it returns only after run() has reached its
     * finally block; the thread must already have been started.
     */
    void cancelAndWait() throws DatabaseServiceException {
        cancelRequested = true;
        while (!finished) {
            ThreadUtilities.sleep(100);
        }
        if (failure != null) {
            throw failure;
        }
    }

    boolean hasStdoutOutput() {
        return stdoutSeen;
    }

    @Nullable
    String getBlastVersion() {
        return outputListener.getBlastVersion();
    }

    @Override
    public void run() {
        try {
            // execute() blocks until the process ends; reportWarnings() runs only after a normal
            // finish and may itself throw DatabaseServiceException, which the third catch stores.
            execution.execute();

            outputListener.reportWarnings();
        } catch (IOException e) {
            failure = new DatabaseServiceException(e, e.getMessage(), false);
            // Closing the pipe on failure ends the stream for the reader of inputPipe.
            GeneralUtilities.attemptClose(outputPipe);
        } catch (InterruptedException e) {
            failure = new DatabaseServiceException(e, e.getMessage(), false);
            GeneralUtilities.attemptClose(outputPipe);
        } catch (DatabaseServiceException e) {
            failure = e;
            GeneralUtilities.attemptClose(outputPipe);
        } finally {
            finished = true;
        }
    }

    private Execution createExecution(Cancelable cancelable, BlastQueryOptions options, BlastOutputListener outputListener) throws DatabaseServiceException {
        String[] args = options.buildCommandLine();
        Logs.info("Local blast arguments: " + StringUtilities.join(" ", Arrays.asList(args)));
        return new Execution(args, cancelable, outputListener, (String) null, false) {
            @Override
            protected boolean isSafeToKillOutReadThread() {
                // The base class's condition alone is not enough: the stdout reader may be killed
                // only after cancelAndWait() has asked for it.
                return super.isSafeToKillOutReadThread() && cancelRequested;
            }

            @Override
            protected void setWritingFinished() {
                // Closes the pipe when the process's output is done, giving the reader end of
                // stream; close errors are only logged so the base class is still notified.
                if(outputPipe != null) {
                    try {
                        outputPipe.close();
                    } catch (IOException e) {
                        Logs.warning("ignoring exception when closing blast output stream: " + e.getMessage());
                    }
                }
                super.setWritingFinished();
            }
        };
    }
}
