/*
 * Runs the blastall program from the local BLAST base directory on a background thread. Its
 * standard output is streamed into a pipe whose reading end the caller supplies. A warning
 * listener forwards each output line into the pipe and records that output arrived, and after the
 * program ends it reports the collected warnings to the callback. Failures are stored rather than
 * thrown, and the pipe is closed so the reader reaches end of stream. The reader must call finish
 * once it has consumed the input; this lets the execution stop its output reader and rethrows any
 * stored failure.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

/**
 * Runs the locally installed BLAST (blastall) in its own thread, piping its standard output into the connected
 * input stream.
 */
class LocalBlastThread extends Thread {

    private DatabaseServiceException error = null;
    private final RetrieveCallback callback;
    private final Multimap<String, String> arguments;
    private final PipedOutputStream outputPipe;
    private final Execution execution;
    private final BlastWarningListener warningListener;
    /**
     * Both flags are volatile because different threads use them: finish sets inputFinished, and
     * the listener sets stdoutReceived on the BLAST side.
     */
    private volatile boolean inputFinished = false;
    private volatile boolean stdoutReceived = false;

    LocalBlastThread(RetrieveCallback callback, Multimap<String, String> arguments, PipedInputStream pipedInputStream)
    throws DatabaseServiceException
    {
        super("Execute local BLAST");
        this.callback = callback;
        this.arguments = arguments;
        try {
            outputPipe = new PipedOutputStream(pipedInputStream);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        String workingDirectory = DatabaseContext.getInstance().getBaseDirectory();
        warningListener = new BlastWarningListener(callback, outputPipe) {
            @Override
            public void stdoutWritten(String line) {
                stdoutReceived = true;
                super.stdoutWritten(line);
            }
        };
        // The command is built here, so a missing blastall makes the constructor throw before any
        // thread starts.
        execution = createExecution(callback, workingDirectory, arguments, warningListener);
        execution.setWorkingDirectory(workingDirectory);
    }

    void finish() throws DatabaseServiceException {
        inputFinished = true;

        if(error != null) {
            throw error;
        }
    }


    boolean hasStdoutWritten() {
        return stdoutReceived;
    }
    @Override
    public void run() {
        try {
            execution.execute();
            // Warnings are reported only after the process has ended, so a failed execute skips
            // them.
            warningListener.reportWarnings();

        } catch (IOException e) {
            error = new DatabaseServiceException(e, e.getMessage(), false);
            // Closing the pipe lets a reader blocked on the other end see end of stream instead of
            // waiting.
            GeneralUtilities.attemptClose(outputPipe);
        } catch (InterruptedException e) {
            error = new DatabaseServiceException(e, e.getMessage(), false);
            GeneralUtilities.attemptClose(outputPipe);
        } catch (DatabaseServiceException e) {
            error = e;
            GeneralUtilities.attemptClose(outputPipe);
        }
    }


    private Execution createExecution(Cancelable callback, String workingDirectory, Multimap<String, String> arguments, BlastWarningListener warningListener) throws DatabaseServiceException {
        return new Execution(buildCommand(workingDirectory, arguments), callback, warningListener, null, false) {
            @Override
            protected boolean isSafeToKillOutReadThread() {
                // Output reading may only be stopped after finish has marked the input as
                // consumed.
                return super.isSafeToKillOutReadThread() && inputFinished;
            }

            @Override
            protected void setWritingFinished() {
                // The pipe is closed before the base class records that writing finished, so the
                // reader's end of stream comes after the last forwarded line.
                GeneralUtilities.attemptClose(outputPipe);
                super.setWritingFinished();
            }
        };
    }


    private static String[] buildCommand(String workingDirectory, Multimap<String, String> arguments) throws DatabaseServiceException {

        String blastPath = workingDirectory + File.separator + "bin" + File.separator + "blastall" + (SystemUtilities.isWindows() ? ".exe" : "");
        if (!new File(blastPath).exists()) {
            throw new DatabaseServiceException("blastall does not exist.  Please reinstall local BLAST", false);
        }
        List<String> commandList = new ArrayList<String>(Arrays.asList(blastPath));
        for (Map.Entry<String, String> argument : arguments.entries()) {
            // Key and value are joined with no space, so key "-p" with value "blastn" becomes the
            // one argument "-pblastn". A key with several values yields one argument per value.
            commandList.add(argument.getKey() + argument.getValue());
        }

        return commandList.toArray(new String[commandList.size()]);
    }


}
