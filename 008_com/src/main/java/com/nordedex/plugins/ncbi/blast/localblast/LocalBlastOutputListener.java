/*
 * Relays the standard output of a local BLAST command-line run to a caller's stream and collects
 * its error output, so that one warning can be raised after the run. Output lines are passed on as
 * they arrive. Error lines are either counted or stored, and showErrorWarnings combines both into
 * a single message.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An Execution.OutputListener that handles the errors and standard out streams of the local blast service's command line
 * executable.
 */
class LocalBlastOutputListener extends Execution.OutputListener {
    private final RetrieveCallback callback;
    private final PrintWriter out;
    private static final String KARLIN_ALTSCHUL = "Karlin-Altschul";
    LocalBlastOutputListener(RetrieveCallback callback, OutputStream out) {
        this.callback = callback;
        this.out = new PrintWriter(out);
    }

    private int karlinAltschul = 0;
    final StringBuilder errors = new StringBuilder();

    @Override
    public void stdoutWritten(String line) {
        // Flushing after each line passes it on at once, instead of leaving it in the writer's
        // buffer.
        out.println(line);
        out.flush();
    }

    @Override
    public void stderrWritten(String line) {
        // Lines that mention Karlin-Altschul are only counted and not stored. Every other error
        // line is kept whole, ending in a newline.
        if(line.contains(KARLIN_ALTSCHUL)) {
            karlinAltschul++;
        }
        else {
            errors.append(line).append("\n");
        }
    }

    void showErrorWarnings() throws DatabaseServiceException {
        String message = "";
        if(karlinAltschul > 0) {
            message = "BLAST of " + karlinAltschul + " sequences failed due to the sequence being too short/ambiguous";
        }

        if(errors.length() != 0) {
            // For example, 3 Karlin-Altschul lines plus one other line "x" give "BLAST of 3
            // sequences failed due to the sequence being too short/ambiguous\nAdditionally, BLAST
            // reported the following warnings:\nx\n".
            message += (message.length() == 0 ? "" : "\nAdditionally, ") + "BLAST reported the following warnings:\n" + errors.toString();
        }

        // When no line was counted or stored, the message stays empty and no warning is issued.
        if(message.length() != 0) {
            callback.issueWarning(message, "Not All Sequences BLASTed");
        }
    }
}
