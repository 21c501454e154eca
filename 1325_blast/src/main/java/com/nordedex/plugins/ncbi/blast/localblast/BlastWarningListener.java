/*
 * Collects what a BLAST run writes. Each standard output line is passed straight on to a given
 * output stream. Standard error lines that mention Karlin-Altschul are only counted, and all other
 * error lines are kept as text. After the run, reportWarnings turns both into a single warning on
 * the callback.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Used to process errors from NCBI BLAST
 */
class BlastWarningListener extends Execution.OutputListener {

    private final RetrieveCallback callback;
    private final PrintWriter writer;

    BlastWarningListener(RetrieveCallback callback, OutputStream blastOutputStream) {
        this.callback = callback;
        this.writer = new PrintWriter(blastOutputStream);
    }

    private static final String KARLIN_ALTSCHUL_MARKER = "Karlin-Altschul";

    private int tooShortCount = 0;
    final StringBuilder warnings = new StringBuilder();

    public void stdoutWritten(String line) {
        // Flushing after every line lets whoever reads the stream see each line as soon as BLAST
        // writes it.
        writer.println(line);
        //noinspection CallToFlushInsteadOfCheckError
        writer.flush();
    }

    public void stderrWritten(String line) {
        if(line.contains(KARLIN_ALTSCHUL_MARKER)) {
            tooShortCount++;
        }
        else {
            warnings.append(line).append("\n");
        }
    }

    void reportWarnings() throws DatabaseServiceException {
        String message = "";
        if(tooShortCount > 0) {
            // With 3 Karlin-Altschul lines this reads "BLAST of 3 sequences failed ...". If other
            // warnings were also kept, they follow after "Additionally,". When there is neither,
            // no warning is issued.
            message = "BLAST of "+tooShortCount+" sequences failed due to the sequence being too short/ambiguous";
        }
        if(warnings.length() != 0) {
            message += ((message.length() == 0) ? "" : "\nAdditionally, ")+"BLAST reported the following warnings:\n" + warnings.toString();
        }
        if(message.length() != 0) {
            callback.issueWarning(message, "Not All Sequences BLASTed");
        }
    }
}
