/*
 * Runs the BLAST command on its own thread and streams the process's stdout into a piped stream
 * that is read on another thread. The constructor connects the pipe, wraps a BlastOutputListener
 * that also records that stdout was seen, and builds an Execution from the options' arguments in
 * the configured working directory. run executes the process and reports warnings. On failure it
 * stores the exception and closes the pipe so the reading side reaches end of stream.
 * cancelAndWait sets the cancel flag that gates killing the output reader, polls until run has
 * finished, and then rethrows the stored failure.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import javax.annotation.Nullable;

import jebl.util.Cancelable;

import unnamed.Log;

class LocalBlastThread extends Thread {

	private final Execution execution;
    /**
     * Not volatile, but it is written before the volatile finished flag is set, so a thread that
     * sees finished as true also sees this value.
     */
    private DatabaseServiceException failure = null;
    /**
     * Read by the execution's isSafeToKillOutReadThread, so the stdout reader can only be killed
     * after cancelAndWait has been called.
     */
    private volatile boolean cancelRequested = false;
    private volatile boolean stdoutSeen = false;
    private volatile boolean finished = false;
    private final PipedOutputStream outputStream;
    private final BlastOutputListener outputListener;

	LocalBlastThread(RetrieveCallback callback, BlastOptions options, PipedInputStream blastPipeInputStream) throws DatabaseServiceException {
        super("Execute local BLAST");
        try {
            outputStream = new PipedOutputStream(blastPipeInputStream);
        } catch (final IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        outputListener = new BlastOutputListener(callback, outputStream) {
            @Override
            public void stdoutWritten(String text) {
                stdoutSeen = true;
                super.stdoutWritten(text);
            }

            @Override
            public void stderrWritten(String text) {
                super.stderrWritten(text);
            }
        };
        execution = createExecution(callback, options, outputListener);
        execution.setWorkingDirectory(LocalBlastSettings.getInstance().getWorkingDirectory());
    }

	void cancelAndWait() throws DatabaseServiceException {
		cancelRequested = true;
		// Polls every 100 ms with no timeout, so start must have been called or this loop never
		// ends.
		while(!finished) {
			ThreadUtilities.sleep(100);
		}

        if(failure != null) {
            throw failure;
        }
	}

	boolean hasStdout() {
		return stdoutSeen;
	}

	@Nullable
	String getVersion() {
		return outputListener.getVersion();
	}

	@Override
	public void run() {
		try {
            execution.execute();
            // Runs only after the process has finished, so the listener has seen all of its output
            // when it builds the report.
            outputListener.reportWarnings();
		} catch(final IOException e) {
			failure = new DatabaseServiceException(e, e.getMessage(), false);
            // Closing the pipe on failure lets the reader on the other end stop waiting for more
            // data.
            GeneralUtilities.attemptClose(outputStream);
        } catch(final InterruptedException e) {
			failure = new DatabaseServiceException(e, e.getMessage(), false);
            GeneralUtilities.attemptClose(outputStream);
        } catch(final DatabaseServiceException e) {
			failure = e;
            GeneralUtilities.attemptClose(outputStream);
        } finally {
			// Set in finally so cancelAndWait stops polling whatever way run ends.
			finished = true;
		}
	}

	private Execution createExecution(Cancelable callback, BlastOptions options, BlastOutputListener outputListener) throws DatabaseServiceException {
        String[] arguments = options.getCommandLineArguments();
        Log.message("Local blast arguments: " + StringUtilities.join(" ", Arrays.asList(arguments)));
        return new Execution(arguments, callback, outputListener, (String) null, false) {
            @Override
            protected boolean isSafeToKillOutReadThread() {
                // The base rule must allow the kill, and cancelAndWait must also have been called.
                return super.isSafeToKillOutReadThread() && cancelRequested;
            }

            @Override
            protected void setWritingFinished() {
                // Closing the pipe when writing finishes gives the reader end of stream; a close
                // failure is only logged so that the base method still runs.
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch(IOException e) {
                        Log.warning("ignoring exception when closing blast output stream: "+e.getMessage());
                    }
                }

                super.setWritingFinished();
            }
        };

    }


}
