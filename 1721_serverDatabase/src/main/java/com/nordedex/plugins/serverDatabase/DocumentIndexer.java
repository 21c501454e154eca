/*
 * Keeps a search index of shared-database documents current: scheduling upserts a row in
 * indexing_queue, and a low-priority background thread repeatedly lists unreserved queue entries,
 * reserves each one, loads its document through a DocumentResolver, rewrites that document's rows
 * in the per-type search tables and deletes the entry. Rewriting locks the document row, deletes
 * its old index rows, registers new search fields and batch-inserts one row per normalized value
 * into the table of its FieldIndexType. After each pass the thread removes duplicates for one
 * random document, then waits until nextIndexTime, which committed schedulings push ten seconds
 * ahead. startIndexing must run first, and stopIndexing ends the loop.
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

import unnamed.Timing;

/** Indexes documents that have been saved to the shared database.  Indexing is scheduled in a queue and
 * handled by a background thread.
 */
public class DocumentIndexer {
    /**
     * Logs under the plugin class's logger name, so indexer messages follow that logger's level
     * settings.
     */
    private static final Logger log = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * One table name per FieldIndexType, in the order getAll returns them; deleteIndexRows walks
     * this list to clear a document from every index table.
     */
    static final List<String> searchTables = Collections.unmodifiableList(new LinkedList<String>() {{
        FieldIndexType types[] = FieldIndexType.getAll();
        for (FieldIndexType type : types) {
            add(type.getTableName());
        }

    }});
    
    /**
     * The only table that the background thread passes to cleanUpDuplicates after each pass.
     */
    public static final String searchFieldValueTable = "string_search_field_value";

    /**
     * Source of the transactions, id reservations, database time and vendor used by every
     * non-static database step here.
     */
    private final ConnectionSource connections;

    public DocumentIndexer(ConnectionSource connections) {
        this.connections = connections;
    }

    /**
     * Queues a document for indexing inside the caller's transaction; if the URN has no
     * annotated_document row, nothing is queued. In test mode the document is also indexed at
     * once, before the queue row is written. The queue holds one row per document: the UPDATE
     * re-targets an existing entry to the new user, and a new entry is inserted only when it
     * matches no row.
     */
    void scheduleDocument(Transaction transaction, URN urn, int userId) throws SQLException, DatabaseServiceException {
        Integer id = findDocumentId(transaction, urn);
        if (id == null) return;

        if (testMode.get()) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);

            if (document != null) {
                indexDocument(connections, id, document, ProgressListener.EMPTY);
            }
        }

        long start = System.currentTimeMillis();
        if (transaction.executeUpdate("UPDATE indexing_queue SET g_user_id = "+userId+" WHERE document_id = "+id) == 0) {
            PreparedQuery query = transaction.prepareStatement("INSERT INTO indexing_queue(document_id, g_user_id) VALUES (?,?)");
            query.setParameter(1, id);
            query.setParameter(2, userId);
            query.executeUpdate();
        }
        log.finer("Took "+(System.currentTimeMillis()-start)+" ms to schedule document ("+urn+") for index");

        // Only after commit, and only while the background thread exists and runs, nextIndexTime
        // is moved to now plus 10000 ms. A thread idling for ten minutes then wakes within about
        // ten seconds, while a burst of saves keeps pushing the time back.
        transaction.addListener(new Transaction.Listener() {
            @Override
            public void onCommit() {
                if (running.get() && indexThread != null) {
                    deferIndexing();
                }
            }
        });

    }

    /**
     * Static, so enabling it affects every indexer in the process, and scheduleDocument then
     * indexes synchronously.
     */
    private static final AtomicBoolean testMode = new AtomicBoolean(false);
    private static final int BATCH_SIZE = 1000;
    /**
     * Ten minutes: a reservation older than database time minus this value counts as abandoned and
     * can be taken by another indexer.
     */
    private static final long RESERVATION_TIMEOUT_MS = 600000L;
    /**
     * Ten minutes of idling between passes when nothing has deferred the next pass.
     */
    private static final long IDLE_INTERVAL_MS = 600000L;
    /**
     * Ten seconds of delay applied after each committed scheduling transaction.
     */
    private static final long DEFER_INTERVAL_MS = 10000L;
    /**
     * Set by startIndexing before the thread starts; indexQueuedDocuments uses it to load each
     * queued document, so it must be set before any queued work runs.
     */
    private DocumentResolver resolver;
    private int userId;

    /**
     * Throws UnsupportedOperationException unless a test run is in progress; nothing in this class
     * sets test mode back to false.
     */
    static void enableTestMode() {
        if (!TestGeneious.isRunningTest()) throw new UnsupportedOperationException("This method is only meant for testing");
        testMode.set(true);
    }


    /** Writes the search fields and their values for the document. */
    void writeFields(Transaction t, int id, Map<DocumentField,List<Object>> searchFieldsToValues, ProgressListener progressListener) throws SQLException {
        // Search field rows are added before index rows, so each code written by writeIndexRows
        // already has a search_field entry.
        ensureSearchFields(t, searchFieldsToValues.keySet());
        writeIndexRows(searchFieldsToValues, t, id, progressListener);
    }

    /**
     * Delegates to the type's normalization and maps both null and a value whose string form is
     * empty to null, which writeIndexRows treats as writing no row; an empty string value, for
     * example, yields no index row.
     */
    public static Object normalizeValue(FieldIndexType fieldType, DocumentField field, Object value) {
        Object normalizedValue = fieldType.normalize(value);
        if (normalizedValue == null || normalizedValue.toString().equals("")) {
            return null;
        }
        return normalizedValue;
    }

    /**
     * Rewrites all index rows of one document: it locks the document row, deletes every existing
     * index row for it, then writes the document's current searchable fields and values.
     */
    private void indexDocument(ConnectionSource c, int documentId, AnnotatedPluginDocument document, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        Transaction t = null;
        try {
            t = c.openTransaction();
            assert t.isActive() || t.isRolledBack();
            long start =System.currentTimeMillis();
            // forces lock on annotated document row so no one else can index while we are
            t.executeUpdate("UPDATE annotated_document SET modified = modified WHERE id = " + documentId);
            // A null field set removes the document's rows from every search table, so fields the
            // document no longer has leave no stale rows.
            deleteIndexRows(c, documentId, null);
            // This call may throw IOException, which is reported below as a
            // DatabaseServiceException carrying the URN.
            Map<DocumentField, List<Object>> searchFieldsToValues = document.getSearchableFieldsAndValues();
            writeFields(t, documentId, searchFieldsToValues, progressListener);
            log.fine("Took " + (System.currentTimeMillis() - start) + " to update index for document " + document.getName() + " (" + document.getURN() + ")");
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to get fields to index for document (" + document.getURN() + "): " + e.getMessage(), false);
        } catch (SQLException e) {
            if (t != null && t.isRolledBack()) {
                // the transaction was already rolled back, so give up quietly
                return;
            }
            throw e;
        } catch (RuntimeException e) {
            // Runtime failures are rethrown with the document name, the URN and, for writable
            // databases, the folder name, so the log identifies which document broke indexing.
            DatabaseService database = document.getDatabase();
            String description = document.getName() + " (URN=" + document.getURN() + ")";
            if (database != null && database instanceof WritableDatabaseService) {
                description += " located in folder " + ((WritableDatabaseService)database).getFolderName();
            }
            throw new RuntimeException("Indexing failed for " + description, e);
        } finally {
            // Runs on every path; t is still null here if openTransaction threw.
            c.releaseTransaction(t);
        }

    }

    /** Deletes index rows for a particular document.
     * Passing a null set will result in all rows for the document being deleted
     */
    private static void deleteIndexRows(ConnectionSource c, int documentID, Collection<DocumentField> searchFields) throws SQLException {
        Transaction t = null;
        try {
            t = c.openTransaction();
            // Each table in searchTables gets its own statement, so the document is cleared from
            // every value type.
            for(String searchTableName : searchTables) {
                String sql = "DELETE FROM "+searchTableName+" WHERE annotated_document_id = ?";
                // With a field set, the statement gains a second parameter and runs as a batch,
                // one execution per field code with the same document id. An empty set adds no
                // batch entries, so nothing is deleted.
                if(searchFields != null) {
                    sql+=" AND search_field_code = ?";
                }
                PreparedQuery s = t.prepareStatement(sql);
                s.setParameter(1, documentID);
                if(searchFields != null) {
                    for(DocumentField searchField : searchFields) {
                        s.setParameter(2, searchField.getCode());
                        s.addBatch();
                    }
                    s.executeBatch();
                }
                else {
                    s.executeUpdate();
                }
            }
        }
        finally {
            c.releaseTransaction(t);
        }
    }

    /**
     * Returns the id of the annotated_document row whose urn equals the URN's string form, or null
     * when there is none; only the first row is read.
     */
    static Integer findDocumentId(Transaction t, URN urn) throws SQLException {
        PreparedQuery query = t.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        query.setParameter(1, urn.toString());
        ResultSet results = query.executeQuery();
        if (!results.next()) {
            results.close();
            return null;
        }
        int ret = results.getInt("id");
        results.close();
        return ret;
    }

    /**
     * Inserts one row per non-null normalized value. Fields are grouped by FieldIndexType, so each
     * index table gets a single prepared INSERT and one block of reserved ids.
     */
    private void writeIndexRows(Map<DocumentField, List<Object>> searchFieldsToValues, Transaction t, int documentId, ProgressListener progressListener) throws SQLException {
        // The document type value can arrive as one comma-separated string, which is replaced in
        // the caller's map by its parts, so "a,b,c" becomes three values and three index rows. A
        // list with more or fewer than one value is left as is.
        List<Object> value = searchFieldsToValues.get(DocumentType.DOCUMENT_TYPE_FIELD);
        if(value != null) {
            if(value.size() == 1) {
                List<String> typeTree = Arrays.asList(value.get(0).toString().split(","));
                searchFieldsToValues.put(DocumentType.DOCUMENT_TYPE_FIELD, (List<Object>) (List)(typeTree));
            }
        }

        // total counts the raw values of all fields, including ones later skipped, and serves as
        // the denominator for progress.
        int numRows = 0;
        int total = 0;
        for(List<Object> toValue : searchFieldsToValues.values()) {
            total+= toValue.size();
        }
        // Fields whose type cannot be resolved are left out of this multimap and so get no rows.
        ArrayListMultimap<FieldIndexType, DocumentField> fieldIndexTypes = ArrayListMultimap.create();
        for(Map.Entry<DocumentField, List<Object>> searchFieldsAndValues : searchFieldsToValues.entrySet()) {
            DocumentField searchField = searchFieldsAndValues.getKey();
            List<Object> values = searchFieldsAndValues.getValue();

            FieldIndexType theFieldType = resolveFieldType(searchField.getValueType(), values);
            if (theFieldType == null) continue;
            fieldIndexTypes.put(theFieldType, searchField);
        }

        int numInBatch = 0;

        for(Map.Entry<FieldIndexType, Collection<DocumentField>> entry : fieldIndexTypes.asMap().entrySet()) {
            FieldIndexType type = entry.getKey();
            String tableName = type.getTableName();

            // Parameters are row id, document id, field code and value, in that order; the
            // document id stays fixed for the whole statement.
            PreparedQuery q = t.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?,?)");
            q.setParameter(2, documentId);

            int totalValues = 0;
            for(DocumentField field  : entry.getValue()) {
                List<Object> values = searchFieldsToValues.get(field);
                if(values != null) {
                    totalValues+= values.size();
                }
            }

            // One id is reserved per raw value of this table's fields. ids.next() is taken before
            // normalization, so a value that normalizes to null still uses up its id.
            Iterator<Long> ids = connections.reserveIds(tableName, totalValues).iterator();

            for(DocumentField searchField : entry.getValue()) {
                List<Object> values = searchFieldsToValues.get(searchField);
                if (values == null) continue;
                for (Object rawValue : values) {
                    // Cancelling returns at once; rows added to the batch but not yet executed are
                    // not sent.
                    if (progressListener.isCanceled()) return;

                    q.setParameter(1, ids.next());
                    q.setParameter(3, searchField.getCode());

                    Object field = normalizeValue(type, searchField, rawValue);
                    if (field == null) continue;

                    q.setParameter(4, field);
                    q.addBatch();
                    numInBatch++;
                    // Batches are flushed every 1000 rows, and the counter spans all fields of one
                    // type. With 2500 values, progress is set to 0.4, then 0.8, and the remaining
                    // 500 are flushed below, giving 1.0. Skipped values count in total but never
                    // in numRows, so progress can end below 1.
                    if (numInBatch == BATCH_SIZE) {
                        q.executeBatch();
                        numInBatch = 0;
                        numRows+= BATCH_SIZE;
                        progressListener.setProgress((double)numRows/(double)total);
                    }
                }
            }
            // Flushes the remainder for this table before the next type, since each type uses its
            // own PreparedQuery.
            if(numInBatch > 0) {
                q.executeBatch();
                numRows+= numInBatch;
                progressListener.setProgress((double)numRows/(double)total);
                numInBatch = 0;
            }

         }
    }

    /**
     * Prefers the type registered for the field's declared value class and otherwise falls back to
     * the class of the first value. That fallback needs a non-empty list, because values.get(0)
     * throws on an empty one. A null result means the field is skipped.
     */
    public static FieldIndexType resolveFieldType(Class searchFieldValueType, List<Object> values) {
        FieldIndexType theFieldType = FieldIndexType.forClass(searchFieldValueType);
        if(theFieldType == null) {
            log.warning("Object of Document Field type " + searchFieldValueType.toString() + " not known.  Will try to detect, but no guarantee that this field will be indexed");
            Object firstValue = values.get(0);
            theFieldType = FieldIndexType.forClass(firstValue.getClass());
            if(theFieldType == null) {
                log.warning("Object type could not be detected from " + firstValue.getClass().toString() + ", field not indexed");
                return null;
            }
        }
        return theFieldType;
    }

    /** Adds any of the given search fields that are missing from the search_field table. */
    private void ensureSearchFields(Transaction t, Set<DocumentField> searchFields) throws SQLException {
        // An empty set skips both queries.
        if (searchFields.isEmpty()) return;

        // Loads every known code once, instead of querying once per field.
        PreparedQuery query = t.prepareStatement("SELECT code FROM search_field");
        Set<String> existingSearchFields = new HashSet<String>();
        ResultSet set = query.executeQuery();
        while(set.next()) {
            existingSearchFields.add(set.getString("code"));
        }
        set.close();

        query = t.prepareStatement("INSERT INTO search_field VALUES(?,?)");
        for(DocumentField field : searchFields) {
            if(!existingSearchFields.contains(field.getCode())) {
                // The second column stores the field's XML description as produced by the index
                // XML outputter.
                XMLOutputter outputter = IndexXmlUtils.createXmlOutputter();
                query.setParameter(1, field.getCode());
                query.setParameter(2, outputter.outputString(field.toXML()));
                query.executeUpdate();

                // Recording the code keeps a second field with the same code in this set from
                // being inserted twice.
                existingSearchFields.add(field.getCode());
            }
        }
    }

    /**
     * True while the background loop should keep running; getAndSet in the thread also keeps a
     * second thread from entering the loop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Assigned by startIndexing and interrupted by stopIndexing.
     */
    private Thread indexThread;
    /** Time before which the indexing thread stays idle. */
    private final AtomicLong nextIndexTime = new AtomicLong(System.currentTimeMillis());

    /**
     * Locks nextIndexTime so this update cannot interleave with the thread's check-and-set after a
     * pass.
     */
    private void deferIndexing() {
        synchronized (nextIndexTime) {
            nextIndexTime.set(System.currentTimeMillis() + DEFER_INTERVAL_MS);
        }
    }

    /**
     * Stores the resolver and user id, then starts a minimum-priority thread that runs indexing
     * passes until stopIndexing. If a loop is already running, the new thread exits at once
     * because running is already true, although indexThread then refers to the new thread.
     */
    void startIndexing(DocumentResolver resolver, int userId) {
        this.userId = userId;
        this.resolver = resolver;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!running.getAndSet(true)) {
                    while (running.get()) {
                        try {
                            // queue entries reserved before this time are considered abandoned
                            long cutoff = connections.getDatabaseTime() - RESERVATION_TIMEOUT_MS;
                            // Only entries that are unreserved or whose reservation predates the
                            // cutoff are returned; with database time T, the cutoff is T minus
                            // 600000 ms.
                            List<Integer> ids = findQueuedDocuments(connections, DocumentIndexer.this.userId, cutoff);
                            indexQueuedDocuments(ids, cutoff);
                            // Each pass also removes duplicates for one random document in the
                            // string value table.
                            cleanUpDuplicates(searchFieldValueTable);
                        } catch (SQLException e) {
                            log.log(Level.INFO, "Failed to do indexing: " + e.getMessage(), e);
                        } catch (DatabaseServiceException e) {
                            log.log(Level.INFO, "Failed to do indexing:" + e.getMessage(), e);
                        }
                        // If no deferral is pending, the next pass is set ten minutes out; a
                        // deferral already in the future is kept, so scheduling can shorten the
                        // wait.
                        synchronized (nextIndexTime) {
                            if (nextIndexTime.get() < System.currentTimeMillis()) {
                                nextIndexTime.set(System.currentTimeMillis() + IDLE_INTERVAL_MS);
                            }
                        }
                        // Polls once a second, so a shortened nextIndexTime or a cleared running
                        // flag is noticed within about a second.
                        while (running.get() && nextIndexTime.get() > System.currentTimeMillis()) {
                            ThreadUtilities.sleep(1000L);
                        }
                    }
                }
            }
        };
        indexThread = new Thread(runnable, "Indexing documents in Shared Database");
        indexThread.setPriority(Thread.MIN_PRIORITY);
        indexThread.start();
    }

    /** Builds a vendor specific query selecting one random row, or returns null if the vendor is not supported. */
    private String randomRowQuery(String columns, String table, String condition) {
        // The condition becomes a WHERE clause appended to the table name, so it can carry ?
        // placeholders for the caller to bind.
        String from = table;
        if (condition != null) {
            from = from + " where " + condition;
        }
        DatabaseVendor vendor = connections.getVendor();
        // Each vendor uses its own random ordering and one-row limit; Oracle needs a subquery
        // because rownum is assigned before ORDER BY is applied.
        switch (vendor) {
            case MYSQL:
                return " SELECT " + columns + " FROM " + from + " ORDER BY RAND() LIMIT 1 ";
            case POSTGRESQL:
                return " SELECT " + columns + " FROM " + from + " ORDER BY RANDOM() LIMIT 1 ";
            case SQL_SERVER:
                return " SELECT TOP 1 " + columns + " FROM " + from + " ORDER BY NEWID() ";
            case ORACLE:
                return " SELECT " + columns + " FROM " + " ( SELECT " + columns + " FROM " + from
                        + " ORDER BY dbms_random.value ) " + " WHERE rownum = 1 ";
            default:
                log.log(Level.INFO, "Not support cleanup Database of type " + vendor);
                return null;
        }
    }

    /** Removes duplicate index rows of a randomly chosen document from the given table. */
    public void cleanUpDuplicates(String table) throws SQLException {
        Transaction t = null;
        try {
            t = connections.openTransaction();
            // Picks one random document id from all annotated documents; an unsupported vendor or
            // an empty table ends the call without changes.
            String sql = randomRowQuery("id", "annotated_document", null);
            if (sql == null) {
                return;
            }
            ResultSet set = t.prepareStatement(sql).executeQuery();
            if (!set.next()) {
                log.log(Level.WARNING, "Can not retrieve random id from table " + table);
                return;
            }
            cleanUpDuplicates(t, table, set.getInt(1));
        } finally {
            connections.releaseTransaction(t);
        }
    }

    /** Picks a random index row of the document and deletes the other rows with the same field and value. */
    public void cleanUpDuplicates(Transaction t, String table, int documentId) throws SQLException {
        long start = Timing.start();
        // Chooses one random index row of the document, and only duplicates of that row are
        // removed, so each call cleans at most one field and value combination.
        String sql = randomRowQuery("*", table, " annotated_document_id = ?");
        if (sql == null) {
            return;
        }
        PreparedQuery query = t.prepareStatement(sql);
        query.setParameter(1, documentId);
        ResultSet set = query.executeQuery();
        if (!set.next()) {
            log.log(Level.WARNING, "Can not retrieve random index id from table " + table);
            return;
        }
        // Reads the columns by name; they match the id, document id, field code and value that
        // writeIndexRows inserts.
        int rowId = set.getInt("id");
        int rowDocumentId = set.getInt("annotated_document_id");
        String fieldCode = set.getString("search_field_code");
        String value = set.getString("value");
        String deleteSql = " delete from " + table + " where id <> ? " + " and annotated_document_id = ? "
                + " and search_field_code = ? ";
        String deleteQuerySql;
        // For Oracle, the value is compared through dbms_lob.compare instead of =, with the bound
        // value as the first argument.
        if (DatabaseVendor.ORACLE.equals(connections.getVendor())) {
            deleteQuerySql = deleteSql + " and dbms_lob.compare(?, value) = 0 ";
        } else {
            deleteQuerySql = deleteSql + " and value = ?";
        }
        PreparedQuery delete = t.prepareStatement(deleteQuerySql);
        // The id <> ? condition keeps the chosen row, so one copy survives; three identical rows,
        // for example, lose two.
        delete.setParameter(1, rowId);
        delete.setParameter(2, rowDocumentId);
        delete.setParameter(3, fieldCode);
        delete.setParameter(4, value);
        int deleted = delete.executeUpdate();
        if (deleted > 0) {
            log.log(Level.INFO, "Have update " + deleted + " records in table " + table);
        }
        Timing.logIfSlow(start, 10000L, " to cleaning up table of " + table);
    }

    /**
     * Processes the ids in order, each between its own begin and commit. It stops early when the
     * thread is stopped or a committed scheduleDocument has deferred indexing, leaving the rest
     * for a later pass.
     */
    private void indexQueuedDocuments(List<Integer> ids, long cutoff) throws SQLException, DatabaseServiceException {
        Transaction t = null;
        try {
            t = connections.openTransaction();
            PreparedQuery query = t.prepareStatement("SELECT urn, modified FROM annotated_document WHERE id = ?");
            for (Integer id : ids) {
                if (!running.get()) {
                    return;
                }
                if (nextIndexTime.get() > System.currentTimeMillis()) {
                    return;
                }
                // Skips entries that another indexer reserved after the cutoff; reserve commits in
                // its own transaction, so the claim is recorded before indexing starts.
                if (!reserve(id, cutoff)) {
                    continue;
                }
                query.setParameter(1, id);
                ResultSet set = query.executeQuery();
                // With no matching annotated_document row, the queue entry stays reserved and
                // becomes eligible again once its reservation is older than the cutoff.
                if (!set.next()) {
                    continue;
                }
                String urnString = set.getString("urn");
                AnnotatedPluginDocument document = null;
                try {
                    URN urn = new URN(urnString);
                    document = resolver.resolve(urn);
                } catch (MalformedURNException e) {
                    log.log(Level.INFO, "Failed to index document for id=" + id + ", bad URN string (" + urnString + ")", e);
                }
                // The queue row is deleted and committed only after indexing, so an exception
                // thrown by indexDocument skips the delete and leaves the entry queued and
                // reserved.
                t.begin();
                if (document != null) {
                    indexDocument(connections, id, document, ProgressListener.EMPTY);
                }
                t.executeUpdate("DELETE FROM indexing_queue WHERE document_id = " + id);
                t.commit();
            }
        } finally {
            connections.releaseTransaction(t);
        }
    }

    /** Marks the queue entry as reserved; returns false if another indexer holds a current reservation. */
    private boolean reserve(int documentId, long cutoff) throws SQLException {
        Transaction t = null;
        try {
            t = connections.openTransaction();
            t.begin();
            // The conditional UPDATE claims the row only when it is unreserved or stale, and the
            // update count tells whether this call took the claim.
            PreparedQuery query = t.prepareStatement("UPDATE indexing_queue SET reserved = CURRENT_TIMESTAMP WHERE document_id = ? AND (reserved IS NULL OR reserved < ?)");
            query.setParameter(1, documentId);
            // The cutoff comes from the database clock, matching reserved values set with the
            // database's CURRENT_TIMESTAMP.
            query.setParameter(2, new Timestamp(cutoff));
            int updated = query.executeUpdate();
            t.commit();
            return updated > 0;
        } finally {
            connections.releaseTransaction(t);
        }
    }

    /**
     * Lists queue ids whose reservation is absent or older than the cutoff. Outside a servlet, and
     * when userId is not -1, only entries queued by that user are returned; otherwise entries of
     * all users are returned.
     */
    private static List<Integer> findQueuedDocuments(ConnectionSource c, int userId, long cutoff) throws SQLException {
        Transaction t = null;
        try {
            t = c.openTransaction();
            String sql = "SELECT document_id FROM indexing_queue WHERE (reserved IS NULL OR reserved < ?)";
            if (!PrivateApiUtilities.isRunningFromServlet() && userId != -1) {
                sql = sql + " AND g_user_id = " + userId;
            }
            PreparedQuery query = t.prepareStatement(sql);
            query.setParameter(1, new Timestamp(cutoff));
            ResultSet set = query.executeQuery();
            List<Integer> ids = new ArrayList<>();
            while (set.next()) {
                ids.add(set.getInt("document_id"));
            }
            return ids;
        } finally {
            c.releaseTransaction(t);
        }
    }

    /**
     * Clears the flag that the loop and indexQueuedDocuments check between documents, then
     * interrupts the thread.
     */
    public void stopIndexing() {
        running.set(false);
        if (indexThread != null) {
            indexThread.interrupt();
        }
    }

    /**
     * Supplies the document for a queued URN; returning null makes indexQueuedDocuments drop the
     * queue entry without indexing.
     */
    public abstract static class DocumentResolver {
        public abstract AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException;

        /**
         * Loads the first document row fetched for the URN as the given user, or returns null when
         * no row comes back.
         */
        public static DocumentResolver forDatabase(final ServerConnection connection, final int userId) {
            return new DocumentResolver() {
                @Override
                public AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException {
                    List<DocumentRow> rows = connection.fetchDocumentRows(Collections.singletonList(urn), userId, ProgressListener.EMPTY);
                    if (rows.isEmpty()) return null;
                    return DocumentLoader.load(connection, rows.get(0), null).document;
                }
            };
        }
    }
}
