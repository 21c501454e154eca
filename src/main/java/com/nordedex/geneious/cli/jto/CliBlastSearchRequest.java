package com.nordedex.geneious.cli.jto;

/**
 * A batch task that runs a BLAST search on the input sequences.
 */
public class CliBlastSearchRequest extends CliTaskRequest {
    private String blastProgram;
    private String sequenceSelectionFile;

    public String getBlastProgram() {
        return blastProgram;
    }

    /**
     * @return path of a file holding the part of the input to search, or null for all of it
     */
    public String getSequenceSelectionFile() {
        return sequenceSelectionFile;
    }
}
