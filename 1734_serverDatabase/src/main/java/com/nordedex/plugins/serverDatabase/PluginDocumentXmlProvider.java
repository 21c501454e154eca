package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Provides XML elements loaded from a database
 */
class PluginDocumentXmlProvider implements ElementProvider {

    /**
     * Says which lookup loadElement performs. Only the field matching the condition is set; the
     * other stays null.
     */
    private enum Condition {URN_STRING, DOCUMENT_ID}

    private ServerDatabaseStore store;
    private Condition condition;
    private String urnString;
    private Integer documentId;
    /**
     * Prepares this element provider for loading the XML by document ID.
     *
     * @param store      the {@link com.nordedex.plugins.serverDatabase.ServerDatabaseStore} from which to load the
     *                   element.
     * @param documentId The ID of the document in the database from which to load the XML.
     * @return an instance of PluginDocumentXmlProvider representing the element provided using the specified
     *         arguments.
     */
    static PluginDocumentXmlProvider create(ServerDatabaseStore store, int documentId) {
        return new PluginDocumentXmlProvider(store, documentId);
    }

    /**
     * Prepares this element provider for loading the XML by document URN.
     *
     * @param store   the {@link com.nordedex.plugins.serverDatabase.ServerDatabaseStore} from which to load the
     *                element.
     * @param urnData A string representing the URN of the document to be loaded
     * @return an instance of PluginDocumentXmlProvider representing the element provided using the specified
     *         arguments.
     */
    static PluginDocumentXmlProvider create(ServerDatabaseStore store, String urnData) {
        return new PluginDocumentXmlProvider(store, urnData);
    }

    /**
     * Takes an Integer so that the int overload of create boxes the id into the field used by the
     * DOCUMENT_ID lookup.
     */
    private PluginDocumentXmlProvider(ServerDatabaseStore store, Integer documentId) {
        this.store = store;
        condition = Condition.DOCUMENT_ID;
        this.documentId = documentId;
    }

    private PluginDocumentXmlProvider(ServerDatabaseStore store, String urnString) {
        this.store = store;
        condition = Condition.URN_STRING;
        this.urnString = urnString;
    }

    /**
     * Builds the XML element for this provider, including loading the document metadata.
     *
     * @param progress the progress of loading the XML
     * @return the XML representation of the XML retrieved for this provider
     * @throws IOException if a communication error occurs, or {@link org.jdom.JDOMException} occurs whilst parsing the
     *                     XML.
     */
    public Element getElement(ProgressListener progress) throws IOException {
        return loadElement(progress, true);
    }

    /**
     * @return the root element of the XML stored for this provider
     * @throws java.io.IOException if there was a problem retrieving the XML from the server
     */
    Element loadElement(ProgressListener progress, boolean loadDocumentMetadata) throws IOException {
        // SQL, parse and database-service failures are all rethrown as IOException with the cause
        // kept, so callers handle a single exception type.
        try {
            FileData element;
            if (condition == Condition.URN_STRING) {
                element = store.getElementByUrn(urnString);
            } else if (condition == Condition.DOCUMENT_ID) {
                element = store.getElementByDocumentId(documentId);
            } else {
                throw new IllegalStateException("Impossible condition state");
            }
            // A null from the store means no matching record, and the message names the key that
            // was looked up.
            if (element == null) {
                throw new IOException("Element was not found in database; condition was: " + condition + '=' + (condition == Condition.URN_STRING ? urnString : documentId));
            }

            FastSaxBuilder builder = new SafeSaxBuilder();

            // Checks free memory before parsing. The estimate is twice the raw size in MiB plus
            // the low-memory threshold, so a 100 MiB element needs 200 MiB above the threshold.
            if (SystemUtilities.isAvailableMemoryLessThan(element.length * 2l / (1024 * 1024) + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
                throw new IOException("Not enough memory to load document.");
            }

            // one subtask for reading and parsing, one for loading the metadata
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
            compositeProgressListener.beginSubtask();
            // Progress for the first subtask is driven by how many of element.length characters
            // the reader has consumed.
            Reader reader = new BufferedReader(new ProgressTrackingReader(element.data, "UTF-8", compositeProgressListener, element.length));
            Element result;
            try {
                // The reader is closed even when parsing fails, so the underlying data stream is
                // not left open.
                result = builder.build(reader, element.length).getRootElement();
            } finally {
                reader.close();
            }
            // Metadata loading is the second subtask. When it is skipped, the composite listener
            // never starts that subtask.
            if (loadDocumentMetadata) {
                compositeProgressListener.beginSubtask();
                ElementTreeLoader.loadMetadata(store, result, compositeProgressListener);
            }
            return result;
        } catch (SQLException ex) {
            throw new IOException("A problem was encountered while accessing the database: " + ex.getMessage(), ex);
        } catch (JDOMException e) {
            throw new IOException("Element was not well formed: " + e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
