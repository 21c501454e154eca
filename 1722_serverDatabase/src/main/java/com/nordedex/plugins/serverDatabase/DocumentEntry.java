/*
 * Pairs a document with its modification timestamp and builds such pairs from stored records.
 * fromRecord parses the record's name as a URN, gets a document XML provider for it from the
 * backend, rebuilds the annotated document from the record's XML under an optional parent URN, and
 * keeps the record's modified time. Both parsing failures are rethrown as DatabaseServiceException
 * with their message.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple container class to associate a document with a timestamp.
 */
class DocumentEntry {
    Timestamp timestamp;
    AnnotatedPluginDocument document;

    public DocumentEntry(Timestamp timestamp, AnnotatedPluginDocument document) {
        this.timestamp = timestamp;
        this.document = document;
    }

    static DocumentEntry fromRecord(ServerDatabaseBackend backend, SpecialElementData record, URN parentUrn) throws DatabaseServiceException {
        try {
            // Parsing record.name as a URN and converting it back checks the name; an invalid one
            // raises MalformedURNException.
            PluginDocumentXmlProvider factory = PluginDocumentXmlProvider.forUrn(backend, new URN(record.name).toString());
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(record.xml, factory, parentUrn);
            return new DocumentEntry(record.modified, document);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Keeps record order, passes no parent URN, and stops at the first record that fails.
     */
    static List<DocumentEntry> fromRecords(ServerDatabaseBackend backend, List<SpecialElementData> records) throws DatabaseServiceException {
        List<DocumentEntry> results = new ArrayList<DocumentEntry>(records.size());
        for (SpecialElementData sp : records) {
            results.add(fromRecord(backend, sp, null));
        }
        return results;
    }
}
