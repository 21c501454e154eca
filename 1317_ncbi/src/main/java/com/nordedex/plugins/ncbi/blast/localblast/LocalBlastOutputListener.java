/*
 * Gathers BLAST's console output while it runs and turns it into one warning or error at the end.
 * Stdout lines are copied to a log stream and only scanned for the Karlin-Altschul failure text.
 * Stderr lines are logged for debugging and gathered as warnings. After the run, reportWarnings
 * turns what was gathered into either a thrown error or a single combined warning through the
 * retrieve callback.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.OutputStream;
import java.io.PrintWriter;

import unnamed.BlastDebugLogger;

/**
 * Provides a channel for blast to report warnings and errors
 *
 */
class LocalBlastOutputListener extends Execution.OutputListener{

    private final RetrieveCallback callback;
    private final PrintWriter logWriter;

    LocalBlastOutputListener(RetrieveCallback callback, OutputStream out) {
        this.callback = callback;
        logWriter = new PrintWriter(out);
    }

    private static final String ungappedKarlinMessage = "Could not calculate ungapped Karlin-Altschul parameters";
    private boolean karlinFailed = false;

    StringBuilder warnings = new StringBuilder();
    private boolean inErrorBlock = false;

    @Override
    public void stdoutWritten(String message) {
        if (message.contains(ungappedKarlinMessage)) {
            karlinFailed = true;
        }
        logWriter.println(message);
        // Flushing after each line keeps the log current, since the PrintWriter buffers its
        // output.
        logWriter.flush();
    }

    @Override
    public void stderrWritten(String message) {
        BlastDebugLogger.log("err: "+message);
        // A separator line starts an error block; anything collected before it is discarded
        if (("========================================================================").equals(message) &&
                LocalBlastSettings.isStrictErrorMode()
        ) {
            // Once set, inErrorBlock is never cleared, so every later stderr line becomes part of
            // the thrown error.
            inErrorBlock = true;
            warnings = new StringBuilder();
            return;
        }

        // The Karlin-Altschul text only sets the flag and is not appended, so it is reported once
        // by the fixed message rather than as raw text.
        if (message.contains(ungappedKarlinMessage)) {
            karlinFailed = true;
        } else {
            warnings.append(message).append("\n");
        }
    }

    void reportWarnings() throws DatabaseServiceException {
        String message = "";
        if (karlinFailed) {
            message = "BLAST of one or more sequences failed due to the sequence being too short/ambiguous";
        }
        if (warnings.length() != 0) {
            if (inErrorBlock) {
                // In an error block the gathered lines become the error message, and any Karlin
                // message is dropped.
                throw new DatabaseServiceException(warnings.toString(), false);
            } else {
                // Example: Karlin failed plus one stderr line "X" gives the fixed message, a
                // newline, "Additionally, BLAST reported the following warnings:", a newline and
                // "X".
                message += (message.length() == 0 ? "" : "\nAdditionally, ") + "BLAST reported the following warnings:\n" + warnings.toString();
            }
        }
        if (message.length() != 0) {
            callback.issueWarning(message, "Not All Sequences BLASTed");
        }
    }


}
