/*
 * Gathers every line a BLAST process writes to stdout or stderr into one text buffer, and records
 * whether any stderr line mentions Karlin-Altschul. After the run, throwIfLowComplexity turns that
 * record into an error, and showWarnings shows the buffered text.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Execution;

class BlastOutputCollector extends Execution.OutputListener {

    /**
     * Set only by stderrWritten and never cleared, so a match stays recorded for the life of the
     * instance.
     */
    private boolean lowComplexityFound = false;
    final StringBuilder output = new StringBuilder();

    public void stdoutWritten(String line) {
        output.append(line).append("\n");
    }
    public void stderrWritten(String line) {
        if(line.contains("Karlin-Altschul")) {
            lowComplexityFound = true;
        }
        output.append(line).append("\n");
    }

    void throwIfLowComplexity() throws DatabaseServiceException {
        if(lowComplexityFound) {
            throw new DatabaseServiceException("BLAST failed due to a short query sequence with low complexity regions", false);
        }
    }

    void showWarnings() {
        // Both streams share the buffer, so stdout text appears in the warning too. The dialog is
        // skipped when nothing was written, or when running from a script or a test.
        if(!output.toString().equals("") && !PrivateApiUtilities.isRunningFromScript() && !TestGeneious.isRunningTest()) {
            Dialogs.showMessageDialog("BLAST reported the following warnings:\n" + output.toString(), "BLAST Completed with Warnings");
        }
    }
}
