/*
 * Pairs annotated plugin documents rebuilt from database records with the timestamp stored on each
 * record. A record's document XML is turned into a document that is given a provider built from
 * the source and the record's URN. XML and URN parse failures are rethrown as database service
 * exceptions.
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

class TimestampedDocument {
    Timestamp timestamp;
    AnnotatedPluginDocument document;
    public TimestampedDocument(Timestamp timestamp, AnnotatedPluginDocument document) {
        this.timestamp = timestamp;
        this.document = document;
    }
    /**
     * The extra URN is passed straight to document creation; the batch method always passes null.
     */
    static TimestampedDocument createDocument(DocumentSource fetcher, DocumentRecord record, URN extraUrn) throws DatabaseServiceException {
        try {
            // Parsing the record's URN string first means a malformed URN throws before any
            // document is built.
            PluginDocumentXmlProvider provider = PluginDocumentXmlProvider.create(fetcher, new URN(record.urn).toString());
            AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(record.documentXml, provider, extraUrn);
            return new TimestampedDocument(record.timestamp, apd);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }
    static List<TimestampedDocument> createDocuments(DocumentSource fetcher, List<DocumentRecord> records) throws DatabaseServiceException {
        // The list is presized to the record count and keeps input order; the first failing record
        // aborts the whole batch.
        List<TimestampedDocument> timeStampedDocs = new ArrayList<TimestampedDocument>(records.size());
        for(DocumentRecord record : records) {
            timeStampedDocs.add(createDocument(fetcher, record, null));
        }
        return timeStampedDocs;
    }
}
