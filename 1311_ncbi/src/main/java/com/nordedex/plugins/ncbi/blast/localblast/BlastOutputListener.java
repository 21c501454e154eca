/*
 * Receives BLAST's stdout and stderr line by line during a run, copies stdout into the given
 * stream and gathers what is needed for a report at the end. Stdout lines are also scanned for the
 * version tag and the ungapped parameter error; stderr lines are logged and buffered.
 * reportWarnings() is meant to run after the process ends: it turns known stderr messages into
 * user-facing text, throws when BLAST+ marked the output as an error block, and otherwise passes
 * any text to the callback as a warning.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.blast.BlastJob;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.util.SafePrintWriter;

class BlastOutputListener extends Execution.OutputListener {
    private final RetrieveCallback callback;
    private final SafePrintWriter writer;
    private final BlastJob progressOwner;

    BlastOutputListener(RetrieveCallback callback, OutputStream outputStream, BlastJob progressOwner) {
        this.callback = callback;
        this.writer = new SafePrintWriter(outputStream);
        this.progressOwner = progressOwner;
    }

    private static final String UNGAPPED_PARAMS_ERROR = "Could not calculate ungapped Karlin-Altschul parameters";
    private static final Pattern VERSION_PATTERN = Pattern.compile("<BlastOutput_version>(.*)</BlastOutput_version>");

    private String blastVersion = null;
    private boolean ungappedParamsFailed = false;
    /**
     * Holds stderr lines, each followed by a newline, except those carrying the ungapped parameter
     * error; it is replaced by a new builder when a BLAST+ separator line arrives.
     */
    StringBuilder stderrBuffer = new StringBuilder();
    /**
     * Once set, no further stdout is written; its text is appended to the warning in
     * reportWarnings().
     */
    private String stdoutError = null;
    /**
     * Set when a write fails after cancellation; it stops further writes without adding anything
     * to the report.
     */
    private boolean stdoutBroken = false;
    private boolean collectingErrors = false;

    @Override
    public void stdoutWritten(String line) {
        // The error line is flagged here but, like every other line, is still forwarded to the
        // stream below.
        if(line.contains(UNGAPPED_PARAMS_ERROR)) {
            ungappedParamsFailed = true;

        } else if(line.contains("BlastOutput_version")) {
            parseVersion(line);
        }
        if(!stdoutBroken && stdoutError == null) {
            try {
                // Flushing after each line lets the pipe reader see output as it arrives; a failed
                // write sets one of the two flags and stops all later writes.
                writer.println(line);
                writer.flush();
            } catch(IOException e) {
                if(progressOwner.isCanceled()) { // If it was cancelled we don't care if the pipe gets broken.
                    stdoutBroken = true;
                } else {
                    stdoutError = "Failed to print message to stdout, since " + e.getMessage();
                }
            }
        }
    }

    private void parseVersion(String line) {
        Matcher matcher = VERSION_PATTERN.matcher(line);
        // For a line "<BlastOutput_version>X</BlastOutput_version>", group 1 is "X"; a line naming
        // the tag without both ends leaves blastVersion unchanged.
        if(matcher.find()) {
            String version = matcher.group(1);
            if(version != null) {
                blastVersion = version;
            }
        }
    }

    @Override
    public void stderrWritten(String line) {
        Logs.info("err: " + line);
        // The separator counts as the start of an error block only under BLAST+; otherwise it is
        // buffered like any other line.
        if(!"========================================================================".equals(line) || !LocalBlastInstallation.isBlastPlus()) {
            if (line.contains(UNGAPPED_PARAMS_ERROR)) {
                ungappedParamsFailed = true;
            } else {
                stderrBuffer.append(line).append("\n");
            }
        } else {
            // a separator line from BLAST+ starts the error output; earlier lines are discarded
            collectingErrors = true;
            stderrBuffer = new StringBuilder();
        }
    }

    @Nullable
    public String getBlastVersion() {
        return blastVersion;
    }

    /**
     * Later checks override earlier messages: the pre-fetch error replaces the short-sequence text
     * and the index error replaces both, while stdout write errors and buffered stderr are
     * appended. Example: short sequence plus stderr "foo" gives that message, then
     * "\nDetails:\nBLAST reported the following warnings:\nfoo\n".
     */
    void reportWarnings() throws DatabaseServiceException {
        String errorMessage = "";
        if (ungappedParamsFailed) {
            errorMessage = "<strong>BLAST of one or more sequences failed due to the sequence being too short/ambiguous</strong>";
        }
        if (stderrBuffer.indexOf("BLAST Database error: Error pre-fetching sequence data") != -1) {
            errorMessage = "<strong>Upgrade your version of BLAST to use the selected database.</strong>\n\n" +
                    "The BLAST database you selected was created with a newer version of BLAST than the version in your custom BLAST " +
                    "location. Please create a new BLAST database with your current version of BLAST or set up a new custom BLAST service.\n";
        }
        if (stderrBuffer.indexOf("Error: mdb_env_open: The system cannot find the path specified.") != -1) {
            errorMessage = "<strong>An error has occurred with the BLAST database index</strong>\n\n" +
                    "The BLAST database may have been moved. If this is occurring on a custom database, and you have " +
                    "recently moved the database, you may select a new database location through the BLAST setup menu " +
                    "and allow Geneious to move and recreate your databases. If Geneious has moved the database or this " +
                    "issue persists, please contact Geneious support.\n";
        }
        if (stdoutError != null) {
            errorMessage += (errorMessage.length() > 0 ? "\n" : "")+stdoutError;
        }
        if (stderrBuffer.length() != 0) {
            if(collectingErrors) {
                // In error mode the buffer, holding only lines after the separator, becomes the
                // failure, and any message built above is not shown.
                throw new DatabaseServiceException(stderrBuffer.toString(), false);
            } else {
                errorMessage += (errorMessage.length() == 0 ? "" : "\nDetails:\n") + "BLAST reported the following warnings:\n" + stderrBuffer.toString();
            }
        }
        // Nothing is shown when no flag was set, no write failed and stderr stayed empty.
        if (errorMessage.length() != 0) {
            callback.issueWarning(errorMessage, "Not All Sequences BLASTed");
        }

    }

}
