/*
 * Watches a running BLAST process's standard output and error streams, forwards each stdout line
 * to a caller-supplied stream and gathers what is needed for a final report. Stdout is scanned for
 * the BlastOutput_version element and for the ungapped-parameter failure text. Stderr lines are
 * logged and collected as warnings. reportWarnings then reads that shared state once: it either
 * throws, or issues one combined warning through the retrieve callback. It reflects only output
 * that arrived before it is called.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;
import jebl.util.SafePrintWriter;

class BlastOutputHandler extends Execution.OutputListener {
    private final RetrieveCallback retrieveCallback;
    private final SafePrintWriter printWriter;
    private final AbstractBlastXmlHandler blastSettings;
    /**
     * Marker text searched for in both streams; a matching stderr line sets ungappedFailure
     * instead of being collected as a warning.
     */
    private static final String ungappedParamsError = "Could not calculate ungapped Karlin-Altschul parameters";

    BlastOutputHandler(RetrieveCallback retrieveCallback, OutputStream outputStream, AbstractBlastXmlHandler blastSettings) {
        this.retrieveCallback = retrieveCallback;
        this.printWriter = new SafePrintWriter(outputStream);
        this.blastSettings = blastSettings;
    }

    /**
     * Matches only when the opening and closing tags arrive within the same text chunk.
     */
    private static final Pattern versionPattern = Pattern.compile("<BlastOutput_version>(.*)</BlastOutput_version>");
    private String version = null;
    private boolean ungappedFailure = false;
    /**
     * Collected stderr text, one line per entry; it is replaced with an empty builder when a
     * separator line is seen.
     */
    StringBuilder warnings = new StringBuilder();
    /**
     * Once either printError or stopPrinting is set, stdoutWritten drops all later text.
     */
    private String printError = null;
    private boolean stopPrinting = false;

    public void stdoutWritten(String text) {
        // The failure check comes first, so a chunk holding both markers only sets the flag and
        // the version is not parsed from it.
        if(text.contains(ungappedParamsError)) {
            // blast was unable to calculate ungapped Karlin-Altschul for one of the queries
            ungappedFailure = true;
        }
        else if(text.contains("BlastOutput_version")) {
            parseVersion(text);
        }

        // Scanning happens above this return, so the version and failure flag are still tracked
        // after printing has stopped.
        if(stopPrinting || printError != null) {
            return;
        }

        try {
            printWriter.println(text);
            // Flushing each line sends it to the stream at once, so a write failure surfaces in
            // this call's catch.
            printWriter.flush();
        } catch (IOException e) {
            // A write failure after the XML handler reports completion is silently ignored; before
            // completion the message is kept for reportWarnings.
            if(blastSettings.isComplete()) {
                stopPrinting = true;
            }
            else {
                printError = "Failed to print message to stdout, since " + e.getMessage();
            }
        }
    }

    private void parseVersion(String text) {
        Matcher m = versionPattern.matcher(text);
        if(m.find()) {
            String version = m.group(1);
            if(version != null) {
                this.version = version;
            }
        }
    }

    /**
     * Set by the separator line; makes reportWarnings throw instead of warning.
     */
    private boolean throwOnWarnings = false;

    @Override
    public void stderrWritten(String text) {
        BlastLogger.log("err: " + text);

        // With treat-as-errors on, the separator discards earlier stderr lines and is not stored
        // itself, so only lines after the last separator count. With it off, the separator is kept
        // as ordinary warning text.
        if("========================================================================".equals(text) && BlastInstallSettings.treatWarningsAsErrors()) {
            throwOnWarnings = true;
            warnings = new StringBuilder();
            return;
        }

        if(text.contains(ungappedParamsError)) {
            // blast was unable to calculate ungapped Karlin-Altschul for one of the queries
            ungappedFailure = true;
        }
        else {
            warnings.append(text).append("\n");
        }
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * Example: ungappedFailure true, no print error, warnings "X\n", throwOnWarnings false gives
     * "BLAST of one or more sequences failed ... ambiguous\nAdditionally, BLAST reported the
     * following warnings:\nX\n".
     */
    void reportWarnings() throws DatabaseServiceException {
        String baseWarning = "";

        if(ungappedFailure) {
             baseWarning = "BLAST of one or more sequences failed due to the sequence being too short/ambiguous";
        }

        if(printError != null) {
            if(baseWarning.length() > 0) {
                baseWarning += "\n";
            }
            baseWarning += printError;
        }

        if(warnings.length() != 0) {
            // The thrown message carries only the stderr text; the ungapped and print-error parts
            // are dropped.
            if(throwOnWarnings) {
                throw new DatabaseServiceException(warnings.toString(), false);
            }
            baseWarning += (baseWarning.length() == 0 ? "" : "\nAdditionally, ") + "BLAST reported the following warnings:\n" + warnings.toString();
        }

        // When nothing was recorded, no warning is issued.
        if(baseWarning.length() != 0) {
            retrieveCallback.issueWarning(baseWarning, "Not All Sequences BLASTed");
        }
    }

}
