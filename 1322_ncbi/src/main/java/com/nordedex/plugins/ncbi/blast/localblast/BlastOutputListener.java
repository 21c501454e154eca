/*
 * Receives the lines a running BLAST process writes to stdout and stderr, forwards the stdout
 * lines into a pipe, and keeps what it needs for a later report. stdoutWritten checks each stdout
 * line for the Karlin-Altschul warning or a version tag and then writes it to the pipe writer.
 * stderrWritten logs each stderr line and buffers it. A separator line, when the settings ask for
 * it, turns the buffered text into a hard error. reportWarnings is meant to run after the process
 * ends: it either throws the error text or sends one combined warning through the callback.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.util.SafePrintWriter;

import unnamed.Log;

class BlastOutputListener extends Execution.OutputListener {

    private final RetrieveCallback callback;
    private final SafePrintWriter stdoutWriter;
    private static final String karlinAltschuleWarning = "Could not calculate ungapped Karlin-Altschul parameters";
    /**
     * Group 1 captures the text between the version tags on one line, for example "2.2.28+" from
     * "<BlastOutput_version>2.2.28+</BlastOutput_version>".
     */
    private static final Pattern versionPattern = Pattern.compile("<BlastOutput_version>(.*)</BlastOutput_version>");

    private String version = null;
    private boolean karlinWarningSeen = false;
    StringBuilder stderrText = new StringBuilder();
    /**
     * Set by the first failed pipe write; once non-null, later stdout lines are no longer written,
     * and reportWarnings includes this text.
     */
    String writeError = null;
    /**
     * When true, reportWarnings throws the buffered stderr text instead of reporting it as a
     * warning.
     */
    private boolean sawSeparator = false;

    BlastOutputListener(RetrieveCallback callback, OutputStream blastPipeOutputStream) {
        this.callback = callback;
        stdoutWriter = new SafePrintWriter(blastPipeOutputStream);
    }

    public void stdoutWritten(String text) {
        // The checks are exclusive, so a line holding the Karlin-Altschul warning is never parsed
        // for a version.
        if (text.contains(karlinAltschuleWarning)) {
            karlinWarningSeen = true;
        } else if (text.contains("BlastOutput_version")) {
            parseVersion(text);
        }

        // The warning and version checks above still run after a failed write; only the forwarding
        // stops.
        if(writeError != null) {
            return; //Don't keep sending errors
        }
        try {
            stdoutWriter.println(text);
            stdoutWriter.flush();
        } catch(IOException e) {
            writeError = "Failed to print message to stdout, since "+ e.getMessage();
        }
    }

    private void parseVersion(String text) {
        Matcher matcher = versionPattern.matcher(text);
        if(matcher.find()) {
            String showVersion = matcher.group(1);
            if(showVersion != null) {
                this.version = showVersion;
            }
        }
    }

    public void stderrWritten(String text) {
        Log.message("err: "+text);
        // Replacing the buffer throws away stderr lines that came before the separator, so only
        // the text after it becomes the error message.
        if ("========================================================================".equals(text) && LocalBlastSettings.reportsErrorsAfterSeparator()) {
            sawSeparator = true;
            stderrText = new StringBuilder();
        } else if (text.contains(karlinAltschuleWarning)) {
            karlinWarningSeen = true;
        } else {
            stderrText.append(text).append("\n");
        }
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    void reportWarnings() throws DatabaseServiceException {
        String warningMessage = "";
        if(karlinWarningSeen) {
            warningMessage = "BLAST of one or more sequences failed due to the sequence being too short/ambiguous";    
        }
        if(writeError != null) {
            if(warningMessage.length() > 0) {
                warningMessage += "\n";
            }
            warningMessage += writeError;
        }
        if(stderrText.length() != 0) {
            // An error after the separator throws at once, and any other warnings gathered here
            // are dropped.
            if(sawSeparator) {
                throw new DatabaseServiceException(stderrText.toString(), false);
            }
            // Example: with the Karlin flag set and stderr text "x\n", the message becomes the
            // short-sequence sentence, then "\nAdditionally, BLAST reported the following
            // warnings:\nx\n".
            warningMessage += (warningMessage.length() == 0 ? "" : "\nAdditionally, ") +  "BLAST reported the following warnings:\n" + stderrText.toString();
        }
        if(warningMessage.length() != 0) {
            callback.issueWarning(warningMessage, "Not All Sequences BLASTed");
        }
    }
}
