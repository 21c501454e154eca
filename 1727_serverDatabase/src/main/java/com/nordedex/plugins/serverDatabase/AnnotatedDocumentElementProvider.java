/*
 * Loads one document's XML from the annotated_document table and parses it into a JDOM element.
 * The byUrn and byId factories each build a WHERE clause. The constructor folds that clause into a
 * query that selects the stored XML's length before the XML itself. getElement runs the query on a
 * pooled connection, checks free memory against the length, then streams the column through a
 * progress-reporting reader into the SAX builder. Failures reach the caller as IOException, and
 * releaseConnection is called on every exit.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.saxbuilder.FastSaxBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Element Provider for getting elements from the databases
 */
class AnnotatedDocumentElementProvider implements ElementProvider {
    private ConnectionPool database;
    private String query;

    private AnnotatedDocumentElementProvider(ConnectionPool database, String whereClause) {
        this.database = database;
        String lengthFunction = "LENGTH";
        if(database.getVendor() == DatabaseVendor.SQL_SERVER) {
            lengthFunction = "DATALENGTH";
        }
        // Column 1 is the XML's byte length. It is read first so getElement can size the memory
        // check and the progress range before streaming column 2.
        this.query = "SELECT " + lengthFunction + "(plugin_document_xml), plugin_document_xml FROM " + "annotated_document" +
                " WHERE " + whereClause;
    }

    /**
     * String.valueOf turns a null urn into the text null, so the clause becomes urn = 'null'
     * instead of throwing.
     */
    static AnnotatedDocumentElementProvider byUrn(ConnectionPool database, String urn) {
        // quotes in the urn are doubled so they stay inside the string literal
        return new AnnotatedDocumentElementProvider(database, "urn = '" + String.valueOf(urn).replace("'", "''") + "'");
    }

    static AnnotatedDocumentElementProvider byId(ConnectionPool database, int id) {
        return new AnnotatedDocumentElementProvider(database, "id = " + id + "");
    }

    public Element getElement(ProgressListener progress) throws IOException {
        ManagedConnection connection = null;
        try {
            connection = database.getConnection();
            FastSaxBuilder builder = new FastSaxBuilder();
            ResultSet resultSet = connection.executeQuery(query);

            // Only the first matching row is read. With no row, the result set is closed and the
            // query text goes into the exception message.
            boolean hasResults = resultSet.next();
            if(!hasResults) {
                resultSet.close();
                throw new IOException("Element was not found in database; query was: " + query);
            }

            int documentLength = resultSet.getInt(1);
            // For example, a 10,485,760-byte document gives 20,971,520 / 1,048,576 = 20, plus 30,
            // so 50 MB must be free.
            int approxMegabytesToAllocate = (documentLength * 2) / (1024 * 1024) + 30; // start off with 2xCompressedSize + 30Mb

            if (SystemUtilities.isAvailableMemoryLessThan(approxMegabytesToAllocate))
                throw new IOException("Not enough memory to load document.");

            ProgressInputStream inputStream = new ProgressInputStream(
                    new RangeProgressListener.ProgressListenerAdapter(progress),
                    resultSet.getAsciiStream("plugin_document_xml"),
                    documentLength,
                    true
            );

            InputStreamReader reader = new InputStreamReader(inputStream);
            try {
                return builder.build(reader, documentLength).getRootElement();
            }
            finally {
                // The reader and result set are closed whether parsing succeeded or not, before
                // the outer finally hands the connection back.
                reader.close();
                resultSet.close();
            }
        }
        catch (SQLException e) {
            // SQL and XML errors are both printed and rethrown as IOException, so callers deal
            // with a single exception type.
            e.printStackTrace();
            throw new IOException("A problem was encountered while accessing the database: " + e.getMessage());
        }
        catch (JDOMException e) {
            e.printStackTrace();
            throw new IOException("Element was not well formed: " + e.getMessage());
        }
        finally {
            database.releaseConnection(connection);
        }
    }
}
