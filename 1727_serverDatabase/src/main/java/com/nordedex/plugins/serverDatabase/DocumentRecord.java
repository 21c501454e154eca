package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.sql.Timestamp;

/**
 * Convenience class for linking a document id with the timestamp of the last time it was updated and the corresponding
 * AnnotatedPluginDocument object.
 */
class DocumentRecord {
    /**
     * Fields are package-visible and mutable; no copy or validation is made.
     */
    int id;
    Timestamp timestamp;
    AnnotatedPluginDocument document;

    public DocumentRecord(int id, Timestamp timestamp, AnnotatedPluginDocument document) {
        this.id = id;
        this.timestamp = timestamp;
        this.document = document;
    }
}
