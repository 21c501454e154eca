/*
 * Loads one stored document's XML from the database, looked up by URN string or by numeric id, and
 * parses it into a JDOM element. buildElement fetches the record and refuses to load it when free
 * memory is too low. It parses through a progress-reporting reader as the first of two progress
 * subtasks, and can resolve foreign references as the second subtask while holding this provider's
 * lock. Database, parse and service failures are all rethrown as IOException, and the elapsed time
 * is logged at finest level even when loading fails.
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
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Records which factory created the provider, and so which of urnString or documentId is set
     * and used for the lookup and in messages.
     */
    private enum Condition {
        URN_STRING, DOCUMENT_ID
    }

    private DocumentDatabaseAccessor accessor;
    private Condition condition;
    private String urnString;
    private Integer documentId;

    /**
     * Per-instance lock, so only one thread at a time resolves foreign references for this
     * provider; fetching and parsing run without it.
     */
    private final Lock lock = new ReentrantLock();

    private PluginDocumentXmlProvider(DocumentDatabaseAccessor accessor, String urnString) {
        this.accessor = accessor;
        this.condition = Condition.URN_STRING;
        this.urnString = urnString;
    }

    private PluginDocumentXmlProvider(DocumentDatabaseAccessor accessor, Integer documentId) {
        this.accessor = accessor;
        this.condition = Condition.DOCUMENT_ID;
        this.documentId = documentId;
    }

    static PluginDocumentXmlProvider createForUrn(DocumentDatabaseAccessor accessor, String urnString) {
        return new PluginDocumentXmlProvider(accessor, urnString);
    }

    static PluginDocumentXmlProvider createForDocumentId(DocumentDatabaseAccessor accessor, int id) {
        return new PluginDocumentXmlProvider(accessor, id);
    }

    @Override
    public Element getElement(ProgressListener progress) throws IOException {
        // This interface entry always resolves foreign references; calling buildElement with false
        // returns only the parsed root.
        return buildElement(progress, true);
    }

    Element buildElement(ProgressListener progress, boolean resolveForeignReferences) throws IOException {
        long startTime = SystemUtilities.currentTimeMillis();
        try {
            StoredDocumentRecord xml;
            switch (condition) {
                default:
                    // Both enum values are handled below, so this branch is reached only if
                    // condition is neither of them.
                    throw new IllegalStateException("Impossible condition state");
                case URN_STRING:
                    xml = accessor.findByUrnString(urnString);
                    break;
                case DOCUMENT_ID:
                    xml = accessor.findById(documentId);
            }
            // A missing record becomes an IOException that names the lookup key and its value.
            if (xml == null) {
                throw new IOException("Element was not found in database; condition was: " + condition + "=" +
                        (condition == Condition.URN_STRING ? urnString : documentId));
            }
            FastSaxBuilder builder = new ServerSaxBuilder();


            // Requires about twice the record's byte length, converted to megabytes, on top of the
            // platform's low-memory threshold. For example, a 52,428,800-byte record needs 100 MB
            // plus the threshold.
            if(SystemUtilities.isAvailableMemoryLessThan(((2l * xml.length) / 1024 / 1024) + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
                throw new IOException("Not enough memory to load document.");
            }

            Element rootElement;
            // Progress is split into two subtasks: first reading and parsing, reported as bytes
            // read against xml.length, then reference loading.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
            compositeProgress.beginSubtask();
            Reader reader = new BufferedReader(new ProgressReader(xml.contents, "UTF-8", compositeProgress, xml.length));
            try {
                rootElement = builder.build(reader, xml.length).getRootElement();
            } finally {
                // Closing in finally releases the reader even when parsing throws.
                reader.close();
            }
            if(resolveForeignReferences) {
                try {
                    // waitForLock sits outside the try whose finally unlocks, so a cancelled wait
                    // throws without unlocking a lock it never acquired.
                    waitForLock(compositeProgress);
                } catch (InterruptedException e) {
                    // An interrupt during the wait surfaces as an unchecked RuntimeException, not
                    // as an IOException.
                    throw new RuntimeException(e);
                }
                try {
                    compositeProgress.beginSubtask();
                    DocumentElementLoader.load(accessor, rootElement, compositeProgress);
                } finally {
                    lock.unlock();
                }
            }
            return rootElement;
        } catch (SQLException e) {
            throw new IOException("A problem was encountered while accessing the database: " + e.getMessage(), e);
        } catch (JDOMException e) {
            throw new IOException("Element was not well formed: " + e.getMessage(), e);
        }catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            log.finest("Took " + (SystemUtilities.currentTimeMillis() - startTime) + "ms to build and get the PluginDocument XML for " + (condition == Condition.URN_STRING ? urnString : documentId));
        }
    }

    /**
     * Takes the lock at once if it is free. Otherwise it shows indeterminate "Please wait"
     * progress and retries every second, checking for cancellation between tries, then restores
     * the "Loading" message. It returns normally only while holding the lock.
     */
    private void waitForLock(ProgressListener progress) throws InterruptedException, IOException {
        if(!lock.tryLock()) {
            progress.setIndeterminateProgress();
            progress.setMessage("Please wait");
            while(!lock.tryLock(1, TimeUnit.SECONDS)) {
                if(progress.isCanceled()) {
                    throw new IOException("Cancelled");
                }
            }
            progress.setMessage("Loading");
        }
    }
}
