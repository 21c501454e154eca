package com.nordedex.geneious.cli.jto;

/**
 * A batch task that runs a document operation on the input documents.
 */
public class CliDocumentOperationRequest extends CliTaskRequest {
    private String uniqueId;
    private String sequenceSelectionFile;

    /**
     * @return the unique id of the operation
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return path of a file holding the selected part of the input, or null for none
     */
    public String getSequenceSelectionFile() {
        return sequenceSelectionFile;
    }
}
