package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

/**
 * Documents sent to the server BLAST service: the exported file and the URN and revision of each document in it.
 */
public class ExportedDocumentsData {
    private DataHandler exportedFile;
    private List<UrnAndRevision> documentDetails;

    public DataHandler getExportedFile() {
        return exportedFile;
    }

    public void setExportedFile(DataHandler exportedFile) {
        this.exportedFile = exportedFile;
    }

    /** @return the live list of document details; add to it to describe the exported documents */
    public List<UrnAndRevision> getDocumentDetails() {
        if (documentDetails == null) {
            documentDetails = new ArrayList<UrnAndRevision>();
        }
        return documentDetails;
    }
}
