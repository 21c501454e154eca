package com.nordedex.geneious.cli.jto;

/**
 * A batch task that retrieves the full documents behind search result summaries.
 */
public class CliRetrieveFromSummariesRequest extends CliTaskRequest {
    private String blastProgram;

    public String getBlastProgram() {
        return blastProgram;
    }
}
