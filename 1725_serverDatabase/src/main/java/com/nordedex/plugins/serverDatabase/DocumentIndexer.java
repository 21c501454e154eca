/*
 * Maintains per-type search index tables for documents in the shared database, plus a queue of
 * documents waiting to be indexed. scheduleDocument records a document id in indexing_queue and,
 * once the caller's transaction commits, pushes back the next run of the background worker that
 * start launches. The worker lists queue entries that are unreserved or stale, claims each with a
 * timestamp update, resolves the document through the DocumentResolver, rewrites its index rows
 * and deletes the queue entry. Indexing clears a document's old rows from every table in
 * INDEX_TABLES, registers unseen field codes in search_field, then batch-inserts normalised values
 * grouped by SearchFieldType. nextRunTime and running are shared between scheduling callers, the
 * worker and stop.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.output.XMLOutputter;

public class DocumentIndexer {

    /**
     * Logs under the plugin class's logger name, so indexing messages share its logging
     * configuration.
     */
    private static final Logger LOG = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Holds the name of each index table, one per SearchFieldType, in the order allTypes returns
     * them; deleteIndexRows walks this list to clear a document from all of them.
     */
    static final List<String> INDEX_TABLES = Collections.unmodifiableList(new LinkedList<String>() {{
        SearchFieldType[] values = SearchFieldType.allTypes();
        for (SearchFieldType searchValue : values) {
            add(searchValue.getSearchFieldName());
        }
    }});

    /**
     * Each helper borrows its own connection from this pool and releases it in a finally block;
     * the pool also supplies server time and reserved row ids.
     */
    private final ConnectionPool connectionSource;

    public DocumentIndexer(ConnectionPool connectionSource) {
        this.connectionSource = connectionSource;
    }

    /**
     * Queues the document with the given URN for indexing on behalf of userId, using the caller's
     * connection and transaction for the queue write; if the URN has no row in annotated_document,
     * nothing is queued.
     */
    void scheduleDocument(DatabaseConnection db, URN urn, int userId) throws SQLException, DatabaseServiceException {
        Integer dbId = findDocumentId(db, urn);
        if(dbId == null) return;

        // If we're running tests, get the document and do indexing inline
        if(testMode.get()) {
            // In test mode the document is indexed synchronously before returning, but it is still
            // queued below, so the worker indexes it again later.
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if(doc != null) {
                indexDocument(connectionSource, dbId, doc, ProgressListener.EMPTY);
            }
        }

        long s = System.currentTimeMillis();

        // schedule to index in the background
        if (db.executeUpdate("UPDATE indexing_queue SET g_user_id = " + userId + " WHERE document_id = " + dbId) == 0) {
            // The update touches zero rows only when the document is not queued yet, so this
            // insert adds it; otherwise the existing row is reassigned to userId, keeping one
            // queue row per document.
            StatementBatch linkSt = db.prepareStatement("INSERT INTO indexing_queue(document_id, g_user_id) VALUES (?,?)");
            linkSt.setParameter(1, dbId);
            linkSt.setParameter(2, userId);
            linkSt.executeUpdate();
        }
        LOG.finer("Took " + (System.currentTimeMillis() - s) + " ms to schedule document (" + urn + ") for index");

        // The worker is postponed only when this transaction commits, so the quiet period starts
        // once the queue row is written; nothing happens if the worker was never started or has
        // been stopped.
        db.addTransactionCallback(new DatabaseConnection.TransactionCallback() {
            @Override
            public void onCommit() {
                if (running.get() && worker != null) {
                    postponeIndexing();
                }
            }
        });
    }

    /**
     * Static, so enabling it affects every DocumentIndexer in the process.
     */
    private static final AtomicBoolean testMode = new AtomicBoolean(false);

    /**
     * Call this method to enable "test mode" which means
     * documents are indexed immediately when they are scheduled.
     * This is only useful when tests need to wait until
     * documents have been indexed before continuing.
     *
     * NB: This method is once-only -- there is no way to undo
     * enabling test mode.
     */
    static void enableTestMode() {
        // Refuses outside a test run, so production code cannot switch on inline indexing.
        if(!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("This method is only meant for testing");
        }
        testMode.set(true);
    }

    /**
     * Registers every field code in values before inserting, so each search_field_code written by
     * indexValues has a matching search_field row; indexValues may rewrite the caller's map.
     */
    void indexFields(DatabaseConnection db, int dbId, Map<DocumentField, List<Object>> values, ProgressListener pr) throws SQLException {
        Set<DocumentField> fieldList = values.keySet();
        registerSearchFields(db, fieldList);

        indexValues(values, db, dbId, pr);
    }

    /**
     * Normalises value for the given SearchFieldType; a null result, or one whose string form is
     * empty, returns null, which indexValues treats as a value to skip.
     */
    public static Object valueForIndex(SearchFieldType st, DocumentField d, Object value) {
        Object ret = st.normaliseValue(value);
        if (ret != null && !ret.toString().equals("")) {
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Number of rows added to a statement batch before it is executed and progress is reported.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Reservations older than this (600,000 ms, ten minutes) count as abandoned, so a later pass
     * may claim those queue entries again.
     */
    private static final long STALE_MS = 1000 * 60 * 10;
    /**
     * After a pass ends with no postponement pending, the worker waits this long (ten minutes)
     * before scanning the queue again.
     */
    private static final long REINDEX_MS = 1000 * 60 * 10;
    /**
     * Quiet period of 10,000 ms; each committed schedule moves the next run to now plus this, so
     * repeated schedules keep pushing it back.
     */
    private static final long DEBOUNCE_MS   = 1000 * 10;

    /**
     * Rebuilds all index rows for one document: clears its existing rows, then registers and
     * inserts its current searchable values. The inserts use the connection taken here, while the
     * deletion borrows a separate one from cp. An IOException from reading the fields becomes a
     * DatabaseServiceException; runtime failures are rethrown with the document's name, URN and,
     * for a writable service, its folder name.
     */
    private void indexDocument(ConnectionPool cp, int dbId, AnnotatedPluginDocument doc, ProgressListener progress) throws SQLException, DatabaseServiceException {
        DatabaseConnection db = null;

        try {
            db = cp.getConnection();
            assert(db.isOpen() || db.isClosed());
            long s = System.currentTimeMillis();

            // Bump the document's last modification time.
            db.executeUpdate("UPDATE annotated_document SET modified = modified WHERE id = " + dbId);

            deleteIndexRows(cp, dbId, null);

            Map<DocumentField, List<Object>> fieldValues = doc.getSearchableFieldsAndValues();
            indexFields(db, dbId, fieldValues, progress);

            LOG.fine("Took " + (System.currentTimeMillis() - s) + " to update index for document " + doc.getName() + " (" + doc.getURN() + ")");

        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to get fields to index for document (" + doc.getURN() + "): " + e.getMessage(), false);
        } catch(SQLException e) {
            // An SQLException is swallowed only when a connection was obtained and is now closed;
            // in every other case it propagates.
            if(db == null || !db.isClosed()) {
                throw e;
            }
        } catch (RuntimeException e) {
            DatabaseService service = doc.getDatabase();
            String name = doc.getName() + " (URN=" + doc.getURN() + ")";
            if(service != null && service instanceof WritableDatabaseService) {
                WritableDatabaseService wService = (WritableDatabaseService)service;
                 name += " located in folder " + wService.getFolderName();
            }

            throw new RuntimeException("Indexing failed for " + name, e);
        } finally {
            cp.releaseConnection(db);
        }
    }

    /**
     * Deletes the document's rows from every index table. With fieldsToClear null, one DELETE per
     * table removes all of them; otherwise each table gets one batch with a DELETE per field code,
     * so two fields across N tables run N batches of two statements.
     */
    private void deleteIndexRows(ConnectionPool cp, int dbId, Collection<DocumentField> fieldsToClear) throws SQLException {
        DatabaseConnection db = null;
        try {
            db = cp.getConnection();
            for (String tableName : INDEX_TABLES) {
                String query = "DELETE FROM " + tableName + " WHERE annotated_document_id = ?";
                if (fieldsToClear != null) {
                    query += " AND search_field_code = ?";
                }
                StatementBatch st = db.prepareStatement(query);
                st.setParameter(1, dbId);
                if (fieldsToClear != null) {
                    for (DocumentField field : fieldsToClear) {
                        st.setParameter(2, field.getCode());
                        st.addBatch();
                    }
                    st.executeBatch();
                } else {
                    st.executeUpdate();
                }
            }
        } finally {
            cp.releaseConnection(db);
        }
    }

    /**
     * Looks up the annotated_document id by the URN's string form; returns null when no row
     * matches.
     */
    private static Integer findDocumentId(DatabaseConnection db, URN doc) throws SQLException {
        StatementBatch st = db.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        st.setParameter(1, doc.toString());
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            int id = rs.getInt("id");
            rs.close();
            return id;
        }
        rs.close();
        return null;
    }

    /**
     * Inserts one row per indexable value, grouping fields by SearchFieldType so each index table
     * gets a single prepared statement. The columns are reserved id, document id, field code and
     * normalised value.
     */
    private void indexValues(Map<DocumentField, List<Object>> values, DatabaseConnection db, int dbId, ProgressListener progress) throws SQLException {

        // Special case for comma-delimited document types
        List<Object> objects = values.get(DocumentType.DOCUMENT_TYPE_FIELD);
        // A single document-type value such as "a,b" is replaced in the caller's map by the list
        // ["a","b"], so each type becomes its own index row and can be matched individually.
        if(objects.size() == 1) {
            List<Object> newValues = Arrays.<Object>asList(objects.get(0).toString().split(","));
            values.put(DocumentType.DOCUMENT_TYPE_FIELD, newValues);
        }

        // The total counts every value, including ones later skipped as invalid or of unknown
        // type, and is the denominator for progress.
        int total = 0;
        for (List<Object> value : values.values()) {
            total += value.size();
        }

        Multimap<SearchFieldType, DocumentField> fieldGroups = ArrayListMultimap.create();
        for(Map.Entry<DocumentField, List<Object>> entry : values.entrySet()) {
            DocumentField field = entry.getKey();
            Class fieldType = field.getValueType();
            SearchFieldType searchFieldType = findIndexType(fieldType, entry.getValue());
            // Fields whose type cannot be determined are left out of every table.
            if(searchFieldType == null) continue;
            fieldGroups.put(searchFieldType, field);
        }

        int done = 0;
        for(Map.Entry<SearchFieldType, Collection<DocumentField>> entry : fieldGroups.asMap().entrySet()) {
            SearchFieldType searchType = entry.getKey();
            String typeTableName = searchType.getSearchFieldName();
            StatementBatch st = db.prepareStatement("INSERT INTO " + typeTableName + " VALUES(?,?,?,?)");
            // The document id is the same for every row, so it is bound once and kept across
            // addBatch calls.
            st.setParameter(2, dbId);
            // One id is needed per value of each field in the group; two fields with 3 and 2
            // values reserve 5 ids from this table.
            int idsNeededCount = 0;
            for(DocumentField field : entry.getValue()) {
                List<Object> fieldVals = values.get(field);
                if(fieldVals != null) idsNeededCount += fieldVals.size();
            }

            Iterator<Integer> ids = connectionSource.reserveIds(typeTableName, idsNeededCount).iterator();
            int batchCount = 0;
            int nextUpdate = BATCH_SIZE;
            for(DocumentField field : entry.getValue()) {

                List<Object> fieldValues = values.get(field);
                if(fieldValues == null) continue;
                
                for (Object value : fieldValues) {
                    // Cancelling returns at once; values added to the current batch since its last
                    // execution are not written.
                    if (progress.isCanceled()) {
                        return;
                    }

                    // An id is consumed before the validity check, so a value skipped as invalid
                    // still uses up one reserved id.
                    st.setParameter(1, ids.next());
                    st.setParameter(3, field.getCode());

                    Object converted = valueForIndex(searchType, field, value);
                    if (converted == null) continue; // Ignore fields with invalid values

                    st.setParameter(4, converted);
                    st.addBatch();
                    batchCount++;

                    // Executes every BATCH_SIZE rows: with 2,500 valid values in one table,
                    // batches run here at 1,000 and 2,000 and the remaining 500 after the loop.
                    if (batchCount == nextUpdate) {
                        st.executeBatch();
                        done += batchCount;
                        batchCount = 0;
                        progress.setProgress((double) done / total);
                    }
                }
            }
            if (batchCount > 0) {
                st.executeBatch();
                done += batchCount;
                progress.setProgress((double) done / total);
            }
        }
    }

    /**
     * Picks the SearchFieldType from the field's declared value class; if that class is unknown,
     * falls back to the runtime class of the first value, and returns null after logging when
     * neither maps to a type.
     */
    public static SearchFieldType findIndexType(Class fieldType, List<Object> fieldValues) {
        SearchFieldType searchFieldType = SearchFieldType.fromJavaClass(fieldType);
        if (searchFieldType == null) {
            LOG.warning("Object of Document Field type " + fieldType.toString()
                    + " not known.  Will try to detect, but no guarantee that this field will be indexed");
            Object value = fieldValues.get(0);
            searchFieldType = SearchFieldType.fromJavaClass(value.getClass());
            if (searchFieldType == null) {
                LOG.warning("Object type could not be detected from " + value.getClass().toString() + ", field not indexed");
                return null;
            }
        }
        return searchFieldType;
    }

    /**
     * Inserts a search_field row holding the code and XML form of each field whose code is not yet
     * present. Existing codes are read once up front, and codes inserted here are added to that
     * set, so a code shared by two fields is written only once.
     */
    private void registerSearchFields(DatabaseConnection db, Set<DocumentField> fieldList) throws SQLException {
        if(fieldList.isEmpty()) return;

        StatementBatch st = db.prepareStatement("SELECT code FROM search_field");
        Set<String> existing = new HashSet<String>();
        ResultSet rs = st.executeQuery();
        while(rs.next()) {
            existing.add(rs.getString("code"));
        }
        rs.close();

        st = db.prepareStatement("INSERT INTO search_field VALUES(?,?)");
        for(DocumentField field : fieldList) {
            if (existing.contains(field.getCode())) continue;

            XMLOutputter outputter = ServerFolderOperations.createXmlOutputter();
            st.setParameter(1, field.getCode());
            st.setParameter(2, outputter.outputString(field.toXML()));
            st.executeUpdate();
            existing.add(field.getCode());
        }
    }

    /**
     * Set by the worker itself when its thread begins and cleared by stop; a second worker that
     * finds it already set exits immediately.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private int userId;
    private Thread worker;
    private DocumentResolver documentResolver;
    /**
     * Shared by the worker and postponeIndexing; starting at construction time lets the first pass
     * run without waiting. Updates are synchronized on it so a postponement and the worker's
     * reschedule cannot interleave.
     */
    private final AtomicLong nextRunTime = new AtomicLong(System.currentTimeMillis()); // when to next re-index

    // Delay the next indexing run for a bit after documents are scheduled.
    private void postponeIndexing() {
        synchronized(nextRunTime) {
            nextRunTime.set(System.currentTimeMillis() + DEBOUNCE_MS);
        }
    }

    /**
     * Stores the user id and resolver that the worker reads, then launches the background thread
     * at minimum priority. Until stopped, the thread processes stale or unreserved queue entries,
     * schedules the next pass, then sleeps in one-second steps until nextRunTime.
     */
    void start(DocumentResolver resolver, int userId) {
        this.userId = userId;
        documentResolver = resolver;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (running.getAndSet(true)) return;
                while (running.get()) {
                    try {
                        // The cutoff uses server time, matching the CURRENT_TIMESTAMP values that
                        // reserveDocument writes.
                        long cutoff = connectionSource.getServerTime() - STALE_MS;
                        List<Integer> todo = findQueuedIds(connectionSource, DocumentIndexer.this.userId, cutoff);
                        processQueue(todo, cutoff);
                    } catch (SQLException e) {
                        LOG.log(Level.INFO, "Failed to do indexing: " + e.getMessage(), e);
                    } catch (DatabaseServiceException e) {
                        LOG.log(Level.INFO, "Failed to do indexing:" + e.getMessage(), e);
                    }

                    // index everything again in a while
                    synchronized(nextRunTime) {
                        // Moves the time forward only when no postponement is pending, so a
                        // schedule committed during the pass keeps its shorter 10-second wait.
                        if(nextRunTime.get() < System.currentTimeMillis()) {
                            nextRunTime.set(System.currentTimeMillis() + REINDEX_MS);
                        }
                    }

                    // Have a break
                    while (running.get() && nextRunTime.get() > System.currentTimeMillis()) {
                        // Polling every second lets stop and new postponements take effect within
                        // about a second.
                        ThreadUtilities.sleep(1000);
                    }
                }
            }
        };
        worker = new Thread(task, "Indexing documents in Shared Database");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Handles each queued id in order: claim it, read its URN, resolve the document, then in one
     * transaction reindex it and delete its queue row. Stops early when the indexer is stopping or
     * a postponement is pending; entries not reached stay queued for a later pass.
     */
    private void processQueue(List<Integer> todo, long cutoff) throws SQLException, DatabaseServiceException {
        DatabaseConnection db = null;
        try {
            db = connectionSource.getConnection();
            
            StatementBatch findDocument = db.prepareStatement("SELECT urn, modified FROM annotated_document WHERE id = ?");

            ResultSet r;

            for (Integer id : todo) {
                if (!running.get()) break; // Give up if asked to stop
                if(nextRunTime.get() > System.currentTimeMillis()) break; // Give up if we should wait till later
                // Skips entries another pass claimed after the list was read.
                if(!reserveDocument(id, cutoff)) continue;

                findDocument.setParameter(1, id);
                r = findDocument.executeQuery();
                // An id with no annotated_document row is skipped and its queue entry stays.
                if(!r.next()) continue;

                AnnotatedPluginDocument doc = null;
                String urnStr = r.getString("urn");
                try {
                    URN urn = new URN(urnStr);
                    doc = documentResolver.resolve(urn);
                } catch (MalformedURNException e) {
                    LOG.log(Level.INFO, "Failed to index document for id=" + id + ", bad URN string (" + urnStr + ")", e);
                }

                // When the URN is malformed or the resolver returns null, the queue row is still
                // deleted, so the document leaves the queue without being indexed.
                db.beginTransaction();
                if (doc != null) {
                    // indexDocument borrows its own connection from the pool, so its writes are
                    // committed separately from this transaction.
                    indexDocument(connectionSource, id, doc, ProgressListener.EMPTY);
                }

                db.executeUpdate("DELETE FROM indexing_queue WHERE document_id = " + id);
                db.commit();
            }
        } finally {
            connectionSource.releaseConnection(db);
        }
    }

    /**
     * Claims a queue entry by stamping reserved with the current time, but only if it is
     * unreserved or its reservation is older than cutoff; the statement is committed immediately,
     * so a concurrent pass updating afterwards finds the fresh timestamp and gets false.
     */
    private boolean reserveDocument(int documentId, long cutoff) throws SQLException {
        DatabaseConnection db = null;
        try {
            db = connectionSource.getConnection();
            db.beginTransaction();
            StatementBatch st = db.prepareStatement("UPDATE indexing_queue SET reserved = CURRENT_TIMESTAMP WHERE document_id = ? AND (reserved IS NULL OR reserved < ?)");
            st.setParameter(1, documentId);
            st.setParameter(2, new Timestamp(cutoff));
            int rowsUpdated = st.executeUpdate();
            db.commit();
            return rowsUpdated > 0;
        } finally {
            connectionSource.releaseConnection(db);
        }
    }

    /**
     * Lists queue entries that are unreserved or whose reservation is older than cutoff; outside a
     * servlet, and when userId is not -1, only entries scheduled by that user are returned.
     */
    private static List<Integer> findQueuedIds(ConnectionPool connectionSource, int userId, long cutoff) throws SQLException {
        DatabaseConnection db = null;
        try {
            db = connectionSource.getConnection();
            String query = "SELECT document_id FROM indexing_queue WHERE (reserved IS NULL OR reserved < ?)";
            if(!PrivateApiUtilities.isRunningFromServlet() && userId != -1 ) {
                query += " AND g_user_id = " + userId;
            }
            StatementBatch st = db.prepareStatement(query);
            st.setParameter(1, new Timestamp(cutoff));
            ResultSet r = st.executeQuery();
            List<Integer> todo = new ArrayList<Integer>();
            while (r.next()) {
                todo.add(r.getInt("document_id"));
            }
            return todo;
        } finally {
            connectionSource.releaseConnection(db);
        }
    }

    /**
     * Clears running so the worker loop and processQueue exit at their next check, then interrupts
     * the worker thread if one was started.
     */
    public void stop() {
        running.set(false);
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Turns a queued URN into a loaded document for the worker; resolve returns null when there is
     * nothing to index.
     */
    public abstract static class DocumentResolver {
        public abstract AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException;

        /**
         * The returned resolver fetches the URN from the service as userId and builds a document
         * from the first record; an empty fetch gives null.
         */
        public static DocumentResolver forService(final ServerDatabaseApi service, final int userId) {
            return new DocumentResolver() {
                @Override
                public AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException {
                    List<DocumentElement> records = service.fetchItems(Collections.singletonList(urn), userId, ProgressListener.EMPTY);
                    if (records.isEmpty()) return null;
                    return TimestampedDocument.fromRecord(service, records.get(0), null).document;
                }
            };
        }
    }
}
