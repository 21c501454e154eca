/*
 * Runs a local BLAST executable on its own thread and streams its standard output into a pipe
 * whose reading end the caller supplies, so another thread can parse results while the process is
 * still running. The constructor connects the pipe, wraps the stdout handler so it records that
 * output arrived, and prepares the Execution with the install directory as working directory. The
 * caller must call start() and later finishAndWait(). That call lets the output read thread be
 * stopped, blocks until run() has ended, then rethrows any failure captured there.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import javax.annotation.Nullable;

import jebl.util.Cancelable;

class BlastProcessThread extends Thread {

    /**
     * Failure captured by run(); it is written before the volatile finished flag, so a thread that
     * sees finished as true also sees this value.
     */
    private DatabaseServiceException error = null;
    private final PipedOutputStream outputPipe;
    private final Execution execution;
    private final BlastOutputHandler stdoutCollector;
    /**
     * Set by finishAndWait() and read by the Execution's isSafeToKillOutReadThread() on another
     * thread, hence volatile.
     */
    private volatile boolean outputDrainRequested = false;
    private volatile boolean stdoutWritten = false;
    private volatile boolean finished = false;

    BlastProcessThread(RetrieveCallback callback, LocalBlastArguments blastArguments,
                       PipedInputStream inputPipe, AbstractBlastXmlHandler xmlHandler) throws DatabaseServiceException {
        super("Execute local BLAST");
        try {
            // Once connected, bytes written by the stdout handler become readable on inputPipe; an
            // IOException here is rethrown as a DatabaseServiceException.
            outputPipe = new PipedOutputStream(inputPipe);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        stdoutCollector = new BlastOutputHandler(callback, outputPipe, xmlHandler) {
            @Override
            public void stdoutWritten(String text) {
                // Any stdout text, even one chunk, sets the flag that
                // LocalBlastRun.hasOutputWritten() reports.
                BlastProcessThread.this.stdoutWritten = true;
                super.stdoutWritten(text);
            }

            @Override
            public void stderrWritten(String text) {
                super.stderrWritten(text);
            }
        };

        execution = createExecution(callback, blastArguments, stdoutCollector);
        execution.setWorkingDirectory(BlastInstallSettings.getInstance().getInstallDirectory());
    }

    /**
     * Polls every 100 ms rather than joining, until run() sets finished; returns normally only if
     * run() stored no error.
     */
    void finishAndWait() throws DatabaseServiceException {
        outputDrainRequested = true;
        while (!finished) {
            ThreadUtilities.sleep(100);
        }
        if (error != null) {
            throw error;
        }
    }

    boolean hasStdoutWritten() {
        return stdoutWritten;
    }

    @Nullable
    String getOutputText() {
        return stdoutCollector.getVersion();
    }

    @Override
    public void run() {
        try {
            execution.execute();
            stdoutCollector.reportWarnings();
        } catch (IOException e) {
            error = new DatabaseServiceException(e, e.getMessage(), false);
            // Closing the write end lets the reader of inputPipe reach end of stream instead of
            // waiting for output that will not come.
            GeneralUtilities.attemptClose(outputPipe);
        } catch (InterruptedException e) {
            error = new DatabaseServiceException(e, e.getMessage(), false);
            GeneralUtilities.attemptClose(outputPipe);
        } catch (DatabaseServiceException e) {
            error = e;
            GeneralUtilities.attemptClose(outputPipe);
        } finally {
            // In finally so finishAndWait() stops polling even when execute() throws an unchecked
            // exception.
            finished = true;
        }
    }

    private Execution createExecution(Cancelable cancelable, LocalBlastArguments arguments, final BlastOutputHandler outHandler) throws DatabaseServiceException {
        String[] commandLine = arguments.getCommandLine();
        BlastLogger.info("Local blast arguments: " + StringUtilities.join(" ", Arrays.asList(commandLine)));

        return new Execution(commandLine, cancelable, outHandler, (String) null, false) {
            @Override
            protected boolean isSafeToKillOutReadThread() {
                // The output read thread may only be killed once finishAndWait() has been called.
                return super.isSafeToKillOutReadThread() && outputDrainRequested;
            }

            @Override
            protected void setWritingFinished() {
                // Closing the pipe once writing is done signals end of stream to the parser before
                // the base class completes.
                if (outputPipe != null) {
                    try {
                        outputPipe.close();
                    } catch (IOException e) {
                        BlastLogger.warning("ignoring exception when closing blast output stream: " + e.getMessage());
                    }
                }
                super.setWritingFinished();
            }
        };
    }

}
