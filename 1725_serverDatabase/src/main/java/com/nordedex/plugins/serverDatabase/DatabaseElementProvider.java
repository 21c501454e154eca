/*
 * Loads one document's XML element from the server database, looked up either by URN string or by
 * numeric document id. The lookup key is fixed when the provider is built through one of the two
 * static factories. loadElement fetches a stream from ServerDatabaseApi and refuses to parse if
 * free memory looks too low. It then parses the UTF-8 XML, reporting progress as the first of two
 * subtasks, and can resolve file references through FileDataStore2 as the second. SQL, JDOM and
 * database-service failures are rethrown as IOException, the only checked exception getElement
 * declares.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

class DatabaseElementProvider implements ElementProvider {

    private ServerDatabaseApi database;

    /**
     * Chooses which key loadElement uses; only the matching field, urnString or documentId, is set
     * by the constructor, and the other stays null.
     */
    private Condition condition;

    private String urnString;

    private Integer documentId;

    private DatabaseElementProvider(ServerDatabaseApi database, String urnString) {
        this.database = database;
        this.condition = Condition.URN_STRING;
        this.urnString = urnString;
    }

    private DatabaseElementProvider(ServerDatabaseApi database, Integer documentId) {
        this.database = database;
        this.condition = Condition.DOCUMENT_ID;
        this.documentId = documentId;
    }

    static DatabaseElementProvider forUrnString(ServerDatabaseApi database, String urnString) {
        return new DatabaseElementProvider(database, urnString);
    }

    static DatabaseElementProvider forDocumentId(ServerDatabaseApi database, int documentId) {
        return new DatabaseElementProvider(database, documentId);
    }

    @Override
    public Element getElement(ProgressListener progress) throws IOException {
        // The ElementProvider entry point always resolves referenced files; only direct callers of
        // loadElement can skip that step.
        return loadElement(progress, true);
    }

    /**
     * Passing false for loadReferencedFiles returns the parsed root element without calling
     * FileDataStore2, so any file references in it are left unresolved.
     */
    Element loadElement(ProgressListener progress, boolean loadReferencedFiles) throws IOException {
        try {
            TrackedInputStream inStream = null;
            switch(condition) {
                case URN_STRING:
                    inStream = database.getByName(urnString);
                    break;
                case DOCUMENT_ID:
                    inStream = database.getById(documentId);
                    break;
                default: // this can't happen
                    throw new IllegalStateException("Impossible condition state");
            }
            // A null stream means no row matched the key; the message names the condition and its
            // value so the failed lookup can be told apart.
            if(inStream == null) {
                throw new IOException("Element was not found in database; condition was: " + condition + "=" +
                        (condition == Condition.URN_STRING ? urnString : documentId));
            }
            FastSaxBuilder builder = new Utf8SaxBuilder();

            //require about twice the document size in megabytes plus some headroom
            if(SystemUtilities.isAvailableMemoryLessThan((inStream.totalBytes * 2L / 1024L / 1024L) + 30)) {
                throw new IOException("Not enough memory to load document.");
            }

            // Progress is split into two subtasks, parsing and file resolution; when
            // loadReferencedFiles is false the second subtask is never begun.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
            compositeProgress.beginSubtask();
            // The reader reports progress as bytes are read against totalBytes, so the parse
            // subtask advances in step with the stream.
            Reader xmlReader = new BufferedReader(new ProgressInputStreamReader(inStream.wrapped, "UTF-8", compositeProgress, inStream.totalBytes));
            Element returnElement;
            try {
                Document doc = builder.build(xmlReader, inStream.totalBytes);
                returnElement = doc.getRootElement();
            } finally {
                xmlReader.close();
            }
            if(loadReferencedFiles) {
                compositeProgress.beginSubtask();
                FileDataStore2.resolveFileReferences(database, returnElement, compositeProgress);
            }
            return returnElement;
        } catch (SQLException e) {
            throw new IOException("A problem was encountered while accessing the database: " + e.getMessage(), e);
        } catch (JDOMException e) {
            throw new IOException("Element was not well formed: " + e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Records which of the two factories built the provider, and so which lookup loadElement
     * performs.
     */
    private enum Condition {
        URN_STRING,
        DOCUMENT_ID
    }
}
