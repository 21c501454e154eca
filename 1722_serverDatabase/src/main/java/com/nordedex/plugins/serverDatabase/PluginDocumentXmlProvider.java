/*
 * Loads one document's XML from the server database and parses it into a JDOM element. The lookup
 * is by URN string or by document id, depending on which factory built the provider. buildElement
 * fetches the stream, refuses to parse when memory is short, parses with progress reported as the
 * first of two subtasks, and can then fill in file data as the second. Database, XML and service
 * errors all surface as IOException.
 */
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
 * An ElementProvider that fetches Element(s) from the database
 */
class PluginDocumentXmlProvider  implements ElementProvider {

    /**
     * Records which of urnString or documentId was set; the other field stays null.
     */
    private enum Condition {
        URN_STRING,
        DOCUMENT_ID
    }

    private ServerDatabaseBackend accessor;
    private Condition condition;
    private String urnString;
    private Integer documentId;

    private PluginDocumentXmlProvider(ServerDatabaseBackend accessor, String urnString) {
        this.accessor = accessor;
        condition = Condition.URN_STRING;
        this.urnString = urnString;
    }

    private PluginDocumentXmlProvider(ServerDatabaseBackend accessor, Integer documentId) {
        this.accessor = accessor;
        condition = Condition.DOCUMENT_ID;
        this.documentId = documentId;
    }

    static PluginDocumentXmlProvider forUrn(ServerDatabaseBackend accessor, String urnString) {
        return new PluginDocumentXmlProvider(accessor, urnString);
    }

    static PluginDocumentXmlProvider forDocumentId(ServerDatabaseBackend accessor, int documentId) {
        return new PluginDocumentXmlProvider(accessor, documentId);
    }

    public Element getElement(ProgressListener progressListener) throws IOException {
        return buildElement(progressListener, true);
    }

    Element buildElement(ProgressListener progressListener, boolean loadFileData) throws IOException {
        Element docElement;
        try {
            ProgressiveInputStream pluginDocStream;
            if(condition == Condition.URN_STRING) {
                pluginDocStream = accessor.getDocumentStreamByUrn(urnString);
            }
            else if (condition == Condition.DOCUMENT_ID) {
                pluginDocStream = accessor.getDocumentStream(documentId);
            }
            else {
                // Cannot be reached through the two constructors, because each one sets condition.
                throw new IllegalStateException("Impossible condition state");
            }
            if(pluginDocStream == null) {
                // The message names the lookup that failed, for example DOCUMENT_ID=42.
                throw new IOException("Element was not found in database; condition was: "+condition+"="+(condition==Condition.URN_STRING?urnString:documentId));
            }

            FastSaxBuilder builder = new SafeSaxBuilder();
            // Requires twice the stream length, converted to megabytes, beyond the low-memory
            // threshold; for a 50 MB stream, 52428800 * 2 / 1024 / 1024 adds 100 to the threshold.
            if (SystemUtilities.isAvailableMemoryLessThan(pluginDocStream.length * 2L / 1024L / 1024L + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
                throw new IOException("Not enough memory to load document.");
            }
            // Progress is split into two equal subtasks, parsing and then file data; when
            // loadFileData is false the second subtask is never begun.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
            progress.beginSubtask();
            Reader pluginDocReader = new BufferedReader(new ProgressTrackingReader(pluginDocStream.stream, "UTF-8", progress, pluginDocStream.length));
            try {
                docElement = builder.build(pluginDocReader, pluginDocStream.length).getRootElement();
            } finally {
                // Closing in finally releases the database stream even when parsing fails.
                pluginDocReader.close();
            }

            if(loadFileData) {
                progress.beginSubtask();
                // Fills in the element's file data from the database through the same accessor,
                // reporting on the second subtask.
                FileDataManager.downloadXmlFileData(accessor, docElement, progress);
            }
        } catch (SQLException e) {
            throw new IOException("A problem was encountered while accessing the database: "+e.getMessage(), e);
        } catch (JDOMException e) {
            throw new IOException("Element was not well formed: "+e.getMessage(), e);
        }
        catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage(), e);
        }
        return docElement;
    }
}
