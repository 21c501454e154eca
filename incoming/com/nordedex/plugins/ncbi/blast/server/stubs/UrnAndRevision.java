package com.nordedex.plugins.ncbi.blast.server.stubs;

/**
 * A document URN and the revision of the document, sent to the server BLAST service.
 */
public class UrnAndRevision {
    private String urnString;
    private int revision;

    public String getUrnString() {
        return urnString;
    }

    public void setUrnString(String urnString) {
        this.urnString = urnString;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }
}
