/*
 * Fetches one document record from the database, either by URN string or by numeric id depending
 * on which factory built the provider. It parses the record's content into a JDOM Element while
 * reporting progress, and can also save the element's file data through DatabaseFileData. SQL,
 * JDOM and database-service failures are all rethrown as IOException with the original as the
 * cause. Saving is guarded by a per-instance lock that a waiting caller can cancel.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

class PluginDocumentXmlProvider implements ElementProvider {

    private final Logger logger = Logger.getLogger(getClass().getName());
    private DatabaseAccessor accessor;
    private Condition condition;
    private String urnString;
    private Integer documentId;
    /**
     * The lock is per instance, so it serializes saving only among calls on the same provider.
     */
    private final Lock lock = new ReentrantLock();

    private PluginDocumentXmlProvider(DatabaseAccessor accessor, String urnString) {
        this.accessor = accessor;
        this.condition = Condition.URN_STRING;
        this.urnString = urnString;
    }

    private PluginDocumentXmlProvider(DatabaseAccessor accessor, Integer documentId) {
        this.accessor = accessor;
        condition = Condition.DOCUMENT_ID;
        this.documentId = documentId;
    }

    static PluginDocumentXmlProvider forUrnString(DatabaseAccessor accessor, String urnString) {
        return new PluginDocumentXmlProvider(accessor, urnString);
    }

    static PluginDocumentXmlProvider forDocumentId(DatabaseAccessor accessor, int documentId) {
        return new PluginDocumentXmlProvider(accessor, documentId);
    }

    @Override
    public Element getElement(ProgressListener progressListener) throws IOException {
        return buildElement(progressListener, true);
    }
    
    /**
     * Runs in order: look up the record, check memory, parse, then optionally save file data. The
     * second progress subtask is only started when setAsGeneiousDocument is true.
     */
    Element buildElement(ProgressListener progressListener, boolean setAsGeneiousDocument) throws IOException {
        long t1 = SystemUtilities.milliTime();
        try {
            DocumentRecord documentRecord = null;
            if (condition == Condition.URN_STRING) {
                documentRecord = accessor.getRecordByUrn(urnString);
            } else if (condition == Condition.DOCUMENT_ID) {
                documentRecord = accessor.getRecordById(documentId);
            } else {
                throw new IllegalStateException("Impossible condition state");
            }
            if (documentRecord == null) {
                // A missing record becomes an IOException naming the lookup condition and its key.
                throw new IOException("Element was not found in database; condition was: " + condition + "=" + (condition == Condition.URN_STRING ? urnString : documentId));
            }

            FastSaxBuilder saxBuilder = new DocumentXmlBuilder();
            // The record size in bytes is doubled and converted to megabytes before the threshold
            // is added. For example, 52,428,800 bytes gives 104,857,600 / 1024 / 1024 = 100, plus
            // the threshold.
            if (SystemUtilities.isAvailableMemoryLessThan((documentRecord.size * 2L) / 1024L / 1024L + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
                throw new IOException("Not enough memory to load document.");
            }
            Reader dataInput;
            
            // Progress is split into two subtasks, parsing first and saving second.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
            composite.beginSubtask();
            dataInput = new BufferedReader(new ProgressReportingReader(
                    documentRecord.content, "UTF-8", composite, documentRecord.size));
            Element element;
            try {
                element = saxBuilder.build(dataInput, documentRecord.size).getRootElement();
            } finally {
                // The reader is closed even if parsing fails.
                dataInput.close();
            }

            if(setAsGeneiousDocument) {
                try {
                    waitForLock(composite);
                } catch (InterruptedException e) {
                    // Interruption is wrapped in an unchecked RuntimeException rather than an
                    // IOException.
                    throw new RuntimeException(e);
                }
                try {
                    composite.beginSubtask();
                    DatabaseFileData.saveXmlFileData(accessor, element, composite);
                } finally {
                    lock.unlock();
                }
            }

            return element;
        } catch (SQLException e) {
            throw new IOException("A problem was encountered while accessing the database: " + e.getMessage(), e);
        } catch (JDOMException e) {
            throw new IOException("Element was not well formed: " + e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // Timing is logged at FINEST whether the call succeeds or fails.
            logger.finest("Took " + (SystemUtilities.milliTime() - t1) + "ms to build and get the PluginDocument XML for " + (condition == Condition.URN_STRING ? urnString : documentId));
        }
    }

    /**
     * Tries to take the lock at once. Otherwise it switches to indeterminate progress and polls
     * once per second, and cancellation throws IOException without the lock held.
     */
    private void waitForLock(ProgressListener listener) throws InterruptedException, IOException {
        if (!lock.tryLock()) {
            listener.setIndeterminateProgress();
            listener.setMessage("Please wait");
            while (!lock.tryLock(1, TimeUnit.SECONDS)) {
                if (listener.isCanceled()) {
                    throw new IOException("Cancelled");
                }
            }
            listener.setMessage("Loading");
        }
    }

    private enum Condition {
        URN_STRING,
        DOCUMENT_ID
    }
}
