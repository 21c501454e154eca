/*
 * Keeps a per-document search index of field values in one table per search field type, and keeps
 * it current through a queue. Saving a document upserts its id into indexing_queue, and each
 * commit pushes the shared nextRunTime ten seconds ahead. A low-priority thread started by start
 * waits for that time, then fetches unreserved or stale queue entries. For each one it reserves
 * the entry with a timestamp, resolves the document and replaces its index rows in id-reserved
 * batches, then removes the entry. Each pass then picks a random document and deletes duplicate
 * rows in the string value table; stop ends the loop through the shared running flag.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.timing.Timing;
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

/**
 * An indexer that indexes documents and fields to the Shared Database.
 */
public class SearchIndexer {
    /**
     * Logs under the plugin class's logger name, so indexing messages appear with the rest of the
     * plugin's logging.
     */
    private static final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Static, so it is shared by every indexer in the JVM; the shown code only ever sets it to
     * true.
     */
    private static final AtomicBoolean immediateIndexing = new AtomicBoolean(false);
    static final String versionWhenIndexRebuiltKey = "versionWhenIndexRebuilt";
    /**
     * Number of rows added to a batch before it is executed; progress is reported after each
     * executed batch.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * One table name per SearchFieldType, in the order SearchFieldType.all() returns them;
     * deleteIndexEntries walks every one of these tables.
     */
    static final List<String> indexTableNames = Collections.unmodifiableList(new LinkedList<String>() {
        {
            for (SearchFieldType type : SearchFieldType.all()) {
                add(type.getTableName());
            }
        }
    });
    /**
     * The only table the indexing loop deduplicates after each pass.
     */
    public static final String stringSearchFieldValueTableName = "string_search_field_value";

    /**
     * Supplies every connection used here; most helpers take their own connection from it and
     * release it in a finally block.
     */
    private final ConnectionPool connectionPool;

    public SearchIndexer(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     * Indexing is scheduled by adding an entry to the indexing queue table and requesting a postponement to the indexing.
     * This gives the current save transaction a chance to commit all its changes before the indexing interrogates the
     * database.
     *
     * @param connection wrapped connection in which the save of the document is executing
     * @param documentUrn urn of the document that was saved by the current transaction
     * @param userId id of the user that sent the current request
     */
    void scheduleIndexing(final ConnectionWrapper connection, final URN documentUrn, final int userId) throws SQLException, DatabaseServiceException {
        // A URN with no annotated_document row is not queued at all.
        Integer documentId = findDocumentId(connection, documentUrn);
        if (documentId == null) {
            return;
        }
        // In test mode the document is indexed at once, and it is still queued below, so the
        // background loop can index it a second time.
        if (immediateIndexing.get()) {
            // For testing purposes indexing happens straight away instead of waiting for the queue.
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(documentUrn);
            if (document != null) {
                indexDocument(connectionPool, documentId, document, ProgressListener.EMPTY);
            }

        }

        long insertStart = System.currentTimeMillis();
        // Update-then-insert acts as an upsert: a document saved again while still queued keeps a
        // single queue row, now tagged with the latest user. For example, a second save by user 5
        // changes the existing row's g_user_id to 5 rather than adding a row.
        if (connection.executeUpdate("UPDATE indexing_queue SET g_user_id = " + userId + " WHERE document_id = " + documentId) == 0) {
            PreparedStatementWrapper scheduleIndexQuery = connection.prepare("INSERT INTO indexing_queue(document_id, g_user_id) VALUES (?,?)");
            scheduleIndexQuery.setParameter(1, documentId);
            scheduleIndexQuery.setParameter(2, userId);
            scheduleIndexQuery.executeUpdate();
        }
        logger.finer("Took " + (System.currentTimeMillis() - insertStart) + " ms to schedule document (" + documentUrn + ") for index");
        // The listener runs only after the save commits, so the loop's delay starts counting from
        // the moment the queued row becomes visible to other connections.
        connection.addCommitListener(new ConnectionWrapper.CommitListener() {
            @Override
            public void onCommit() {
                // Before start has run there is no thread and the flag is false, so commits then
                // do not touch nextRunTime.
                if (running.get() && indexingThread != null) {
                    postponeIndexing();
                }
            }
        });
    }

    /**
     * This method is only meant to be used in tests.  When the indexer is scheduled it wants to wait for the commit
     * of the current transaction to give consistent results.  This method makes scheduled documents get indexed
     * straight away instead.
     *
     * This method should be called before any documents are saved
     */
    @SuppressWarnings({"UnusedDeclaration"})
    static void enableImmediateIndexingForTest() {
        // Outside a test run this throws, and the flag stays false.
        if (!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("This method is only meant for testing");
        }
        immediateIndexing.set(true);
    }

    /**
     * Search field definitions are registered before the value rows are written, so every field
     * code used in the index tables has a search_field row.
     */
    void indexFields(ConnectionWrapper connection, int documentId, Map<DocumentField, List<Object>> newIndexFieldValues, ProgressListener progressListener) throws SQLException {
        registerSearchFields(connection, newIndexFieldValues.keySet());
        writeIndexRows(newIndexFieldValues, connection, documentId, progressListener);
    }

    /**
     * Returns null when the converted value is null or prints as an empty string; writeIndexRows
     * skips such values and writes no row for them.
     */
    public static Object getIndexableValue(SearchFieldType type, DocumentField field, Object value) {
        Object converted = type.convert(value);
        if (converted == null || converted.toString().equals("")) {
            return null;
        }
        return converted;
    }

    /**
     * Rebuilds the search index for the Shared Database.
     *
     * @param connectionPool the connection to the database
     */
    public void rebuildIndex(ConnectionPool connectionPool) throws SQLException, DatabaseServiceException {
        // The outer connection holds the transaction that indexUrn's assertion expects. The commit
        // at the end makes the queue rows for the whole rebuild visible together.
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.startTransaction();
            // Runs on a separately obtained connection. It removes only the search_field
            // definitions; they are registered again as documents are re-indexed.
            clearSearchFields(connectionPool);
            PreparedStatementWrapper selectAll = connection.prepare("SELECT id, urn FROM annotated_document");
            ResultSet rs = selectAll.executeQuery();
            // Each document is re-queued rather than indexed here, except in test mode. A row
            // whose URN cannot be parsed is logged and skipped.
            while (rs.next()) {
                int id = rs.getInt("id");
                String urnString = rs.getString("urn");
                URN urn = null;
                try {
                    urn = new URN(urnString);
                }
                catch (MalformedURNException e) {
                    logger.log(Level.INFO, failureMessage(id, urnString), e);
                }
                if(urn != null) {
                    indexUrn(connectionPool, urn);
                }
            }

            connection.commit();
        } finally {
            if (connection != null) {
                connectionPool.release(connection);
            }
        }
    }

    private void clearSearchFields(ConnectionPool connectionPool) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.prepare("DELETE FROM search_field").executeUpdate();
        } finally {
            if (connection != null) {
                connectionPool.release(connection);
            }
        }
    }

    /**
     * The assertion requires the pooled connection to be inside a transaction already, as
     * rebuildIndex arranges. The user id is the one last set by start, so before start runs it is
     * the field's default of 0.
     */
    private void indexUrn(ConnectionPool connectionPool, URN urn) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            assert connection.isInTransaction();
            scheduleIndexing(connection, urn, userId);
        } finally {
            if (connection != null) {
                connectionPool.release(connection);
            }
        }
    }

    /**
     * Indexes the specified <code>document</code> as described by <code>documentId</code>.
     *
     * @param connectionPool            the connection pool
     * @param documentId           the id in the database of the document to be indexed
     * @param document             the document to be indexed
     * @throws java.sql.SQLException              if something goes wrong with the database
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if something goes wrong with the database
     */
    private void indexDocument(ConnectionPool connectionPool, int documentId, AnnotatedPluginDocument document, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        // Three results are possible: the document is indexed, the indexing is dropped silently,
        // or an exception is thrown. A SQLException on a retryable connection is swallowed, and
        // the document is then left unindexed for this call.
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            assert connection.isInTransaction() || connection.isRetryable();
            long start = System.currentTimeMillis();
            // Touch the document row before re-indexing it.
            connection.executeUpdate("UPDATE annotated_document SET modified = modified WHERE id = " + documentId);

            // remove old index entries for the document
            deleteIndexEntries(connectionPool, documentId, null);
            indexFields(connection, documentId, document.getSearchableFieldsAndValues(), progressListener);
            logger.fine("Took " + (System.currentTimeMillis() - start) + " to update index for document " + document.getName() + " (" + document.getURN() + ")");
        } catch (IOException e) {
            // An IOException can only come from reading the document's searchable fields. It is
            // reported as a DatabaseServiceException carrying the URN.
            throw new DatabaseServiceException(e, "Failed to get fields to index for document (" + document.getURN() + "): " + e.getMessage(), false);
        } catch (SQLException e) {
            if (connection == null || !connection.isRetryable()) {
                throw e;
            }
            return;
        } catch(RuntimeException e) {
            // A RuntimeException is wrapped with the document's name and URN so the failing
            // document can be identified. The folder id is added only when the document lives in a
            // writable database.
            DatabaseService documentDatabase = document.getDatabase();
            String documentName = document.getName() + " (URN=" + document.getURN() + ")";
            if(documentDatabase != null) {
                if(documentDatabase instanceof WritableDatabaseService) {
                    documentName += " located in folder " + ((WritableDatabaseService)documentDatabase).getUniqueID();
                }
            }

            throw new RuntimeException("Indexing failed for " + documentName, e);
        } finally {
            connectionPool.release(connection);
        }
    }

    /**
     * With a null collection, one delete per table removes all of the document's rows. Otherwise a
     * batch runs per table with one delete per field code, and parameter 1 stays bound to the
     * document id for every entry in the batch.
     */
    private static void deleteIndexEntries(ConnectionPool connectionPool, int documentId, Collection<DocumentField> fieldsToDelete) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();

            for (String table : indexTableNames) {
                String deleteGeneralIndexEntriesSql = "DELETE FROM " + table + " WHERE annotated_document_id = ?";
                if (fieldsToDelete != null) {
                    deleteGeneralIndexEntriesSql += " AND search_field_code = ?";
                }
                PreparedStatementWrapper statement = connection.prepare(deleteGeneralIndexEntriesSql);
                statement.setParameter(1, documentId);
                if (fieldsToDelete != null) {
                    for (final DocumentField field : fieldsToDelete) {
                        statement.setParameter(2, field.getCode());
                        statement.addBatch();
                    }
                    statement.executeBatch();
                } else {
                    statement.executeUpdate();
                }
            }
        } finally {
            connectionPool.release(connection);
        }
    }

    /**
     * Returns the id from the first matching row, or null when no row has this URN string. The
     * result set is closed on both paths.
     */
    static Integer findDocumentId(ConnectionWrapper wrapper, URN documentURN) throws SQLException {

        PreparedStatementWrapper statement = wrapper.prepare("SELECT id FROM annotated_document WHERE urn = ?");
        statement.setParameter(1, documentURN.toString());

        ResultSet results = statement.executeQuery();
        if (!results.next()) {
            results.close();
            return null;
        }
        int id = results.getInt("id");
        results.close();
        return id;
    }

    /**
     * Writes one row per indexable value as (id, document id, field code, value). Fields are
     * grouped by detected type so each type's table gets one prepared statement and one id
     * reservation.
     */
    private void writeIndexRows(final Map<DocumentField, List<Object>> indexFields, final ConnectionWrapper connection, int documentId, ProgressListener progressListener) throws SQLException {
        // Split any comma separated doc types up into multiple values
        List<Object> types = indexFields.get(DocumentType.DOCUMENT_TYPE_FIELD);
        // Only a single-valued type field is split; for example "a,b" becomes the two values "a"
        // and "b". The put replaces the entry in the caller's map.
        if (types != null && types.size() == 1) {
            List<String> typesSplit = Arrays.asList(types.get(0).toString().split(","));
            indexFields.put(DocumentType.DOCUMENT_TYPE_FIELD, (List) typesSplit);
        }

        // The total is counted after the split and includes values that are later skipped.
        // Progress therefore reaches 1.0 only when every value is written.
        int totalValues = 0;
        for (List<Object> values : indexFields.values()) {
            totalValues += values.size();
        }

        Multimap<SearchFieldType, DocumentField> fieldsByType = ArrayListMultimap.create();

        for (Map.Entry<DocumentField, List<Object>> indexField : indexFields.entrySet()) {
            DocumentField documentField = indexField.getKey();
            SearchFieldType fieldType = detectFieldType(documentField.getValueType(), indexField.getValue());
            // A field whose type cannot be detected writes no rows, although its values still
            // count toward totalValues.
            if (fieldType == null) {
                continue;
            }
            fieldsByType.put(fieldType, documentField);
        }

        int progressCounter = 0;

        for (Map.Entry<SearchFieldType, Collection<DocumentField>> typeToFields : fieldsByType.asMap().entrySet()) {
            SearchFieldType type = typeToFields.getKey();
            String table = type.getTableName();

            String writeRowSql = "INSERT INTO " + table + " VALUES(?,?,?,?)";
            PreparedStatementWrapper writeRowStatement = connection.prepare(writeRowSql);
            writeRowStatement.setParameter(2, documentId);

            int numValues = 0;
            for (DocumentField field : typeToFields.getValue()) {
                List<Object> values = indexFields.get(field);
                if (values != null) {
                    numValues += values.size();
                }
            }
            // Reserves one id per value of this type's fields, which is exactly the number of
            // ids.next() calls below, so the iterator never runs out.
            Iterator<Long> ids = connectionPool.reserveIds(table, numValues).iterator();

            int batchCounter = 0;
            int batchSize = BATCH_SIZE;
            for (DocumentField field : typeToFields.getValue()) {
                List<Object> values = indexFields.get(field);
                if (values == null) {
                    continue;
                }
                for (Object value : values) {
                    // Cancelling returns at once, and rows added to an unexecuted batch are not
                    // written.
                    if (progressListener.isCanceled()) {
                        return;
                    }
                    // The id is taken before the null check, so a skipped value still uses up one
                    // reserved id.
                    writeRowStatement.setParameter(1, ids.next());
                    writeRowStatement.setParameter(3, field.getCode());
                    Object toIndex = getIndexableValue(type, field, value);
                    if (toIndex == null) {
                        continue;
                    }
                    writeRowStatement.setParameter(4, toIndex);
                    writeRowStatement.addBatch();
                    batchCounter++;
                    // Example with 2500 values of a single type: batches execute at 1000 and 2000
                    // values, reporting 0.4 and 0.8, and the 500 left over are flushed below to
                    // report 1.0.
                    if (batchCounter == batchSize) {
                        writeRowStatement.executeBatch();
                        batchCounter = 0;
                        progressCounter+=batchSize;
                        progressListener.setProgress(progressCounter/(double)totalValues);
                    }
                }
            }
            if (batchCounter > 0) {
                writeRowStatement.executeBatch();
                progressCounter+=batchCounter;
                progressListener.setProgress(progressCounter/(double)totalValues);
            }
        }
    }


    /**
     * Prefers the field's declared value type. If that type is unknown, it falls back to the
     * runtime class of the first value, which requires the list to hold at least one value.
     * Returns null when neither class maps to a SearchFieldType.
     */
    public static SearchFieldType detectFieldType(Class valueType, List<Object> fieldValues) {
        SearchFieldType searchFieldType = SearchFieldType.fromClass(valueType);
        if(searchFieldType == null) {
            // The declared value type is not recognised, so fall back to the class of the first value.
            logger.warning("Object of Document Field type " + valueType.toString() + " not known.  Will try to detect, but no guarantee that this field will be indexed");
            Object o = fieldValues.get(0);
            searchFieldType = SearchFieldType.fromClass(o.getClass());
            if (searchFieldType == null) {
                logger.warning("Object type could not be detected from "+o.getClass().toString()+", field not indexed");
                return null;
            }
        }
        return searchFieldType;
    }

    /**
     * Loads every existing code once and inserts only the missing fields, each with its XML
     * definition. Adding each new code to the set keeps a second field with the same code from
     * being inserted twice in one call.
     */
    private void registerSearchFields(final ConnectionWrapper connection, Set<DocumentField> fields) throws SQLException {
        if (fields.isEmpty()) {
            return;
        }
        PreparedStatementWrapper existingFieldsSql = connection.prepare("SELECT code FROM search_field");
        Set<String> existingCodes = new HashSet<String>();
        ResultSet rs = existingFieldsSql.executeQuery();
        while (rs.next()) {
            existingCodes.add(rs.getString("code"));
        }
        rs.close();

        PreparedStatementWrapper writeNewField = connection.prepare("INSERT INTO search_field VALUES(?,?)");
        for (DocumentField field : fields) {
            if (!existingCodes.contains(field.getCode())) {
                XMLOutputter outputter = FolderDatabaseOps.createXmlOutputter();
                writeNewField.setParameter(1, field.getCode());
                writeNewField.setParameter(2, outputter.outputString(field.toXML()));
                writeNewField.executeUpdate();
                existingCodes.add(field.getCode());
            }
        }
    }

    /**
     * Turns a URN into a document for the indexing loop; start receives one of these and uses it
     * for each queued id.
     */
    public abstract static class DocumentResolver {
        public abstract AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException;

        /**
         * The returned resolver fetches just the one URN with the given flags. It returns null
         * when the store finds nothing, and otherwise stages the first retrieved document and
         * returns that document.
         */
        public static DocumentResolver forDocumentService(final ServerDatabaseStore store, final int fetchFlags) {
            return new DocumentResolver() {
                @Override
                public AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException {
                    List<RetrievedDocument> retrievedDocuments = store.fetchDocuments(Collections.singletonList(urn), fetchFlags, ProgressListener.EMPTY);
                    if (retrievedDocuments.isEmpty()) {
                        return null;
                    }
                    AddedDocument staged = AddedDocument.create(store, retrievedDocuments.get(0), null);
                    return staged.document;
                }
            };
        }
    }

    /**
     * A queue reservation older than this, measured against the database clock, counts as
     * abandoned and may be taken by another indexer.
     */
    private static final long staleReservationMillis = 10 * 60 * 1000;
    /**
     * How long the loop sleeps after a pass when no commit has postponed it.
     */
    private static final long idleBackoffMillis = 10 * 60 * 1000;

    /**
     * Delay added after each commit, so indexing waits until writes have paused for this long.
     */
    private static final long scheduleDelayMillis = 10 * 1000;

    private DocumentResolver documentResolver;
    /**
     * Set by start; -1 selects every user's queue entries, and indexUrn also queues rebuilt
     * documents under this id.
     */
    private int userId;

    /**
     * Starts the indexing loop
     *
     * @param documentResolver object that can resolve documents from the data store in order to feed them into the index
     * @param userIdToStats id of the user whose queued documents are indexed, or -1 for all users
     */
    void start(DocumentResolver documentResolver, final int userIdToStats) {
        userId = userIdToStats;
        this.documentResolver = documentResolver;
        Runnable index = new Runnable() {
            @Override
            public void run() {
                // The flag is set by the thread itself. If another indexing loop on this instance
                // is still running, the new thread exits at once.
                if(running.getAndSet(true)) {
                    return;
                }
                //noinspection InfiniteLoopStatement
                while (true) {
                    if(!running.get()) {
                        break;
                    }
                    try {
                        // Staleness is measured against the database's clock, not the local one,
                        // so several clients running indexers compare reservations on the same
                        // time base.
                        long currentDatabaseTime = connectionPool.getDatabaseTimeMillis();
                        long staleLockTime = currentDatabaseTime - staleReservationMillis;
                        List<Integer> idsToIndex = fetchQueuedIds(connectionPool, userId, staleLockTime);
                        indexQueuedDocuments(idsToIndex, staleLockTime);

                        cleanupTable(stringSearchFieldValueTableName);
                    } catch (SQLException e) {
                        logger.log(Level.INFO, "Failed to do indexing: " + e.getMessage(), e);
                    } catch (DatabaseServiceException e) {
                        logger.log(Level.INFO, "Failed to do indexing:" + e.getMessage(), e);
                    }

                    // This lock matches the one in postponeIndexing, so a postponement made
                    // between the check and the set is never overwritten by the ten-minute
                    // backoff.
                    synchronized (nextRunTime) {
                        if(nextRunTime.get() < System.currentTimeMillis()) {
                            // Only push out the next run if it is in the past.  This gives us control when the next
                            // indexing loop will run via calls to postponeIndexing()
                            nextRunTime.set(System.currentTimeMillis() + idleBackoffMillis);
                        }
                    }
                    // Polls once a second, so a later postponement that pushes nextRunTime forward
                    // is honoured, and clearing running is seen within about a second.
                    while (running.get() && nextRunTime.get() > System.currentTimeMillis()) {
                        ThreadUtilities.sleep(1000);
                    }
                }
            }
        };

        indexingThread = new Thread(index, "Indexing documents in Shared Database");
        indexingThread.setPriority(Thread.MIN_PRIORITY);
        indexingThread.start();

    }

    /**
     * Appends an optional where clause to the table name and lets the vendor builder add random
     * ordering that keeps one row.
     */
    private String buildRandomSelect(String selectColumn, String table, String filter) {
           String sqlString = table;
           if (filter != null){
               sqlString += " where " + filter;
           }

           return buildVendorRandomSql(selectColumn, sqlString);
    }

    /**
     * Example: ("id", "annotated_document") on PostgreSQL gives SELECT id FROM annotated_document
     * ORDER BY RANDOM() LIMIT 1. Any vendor without a case returns null, and callers then skip the
     * cleanup.
     */
    private String buildVendorRandomSql(String selectColumn, String sqlString) {
           DatabaseVendor option = connectionPool.getVendor();
           switch (option) {
               case MYSQL:
               case MARIADB:
                   return " SELECT " + selectColumn +" FROM " + sqlString + " ORDER BY RAND() LIMIT 1 ";
               case POSTGRESQL:
                   return " SELECT " + selectColumn +" FROM " + sqlString + " ORDER BY RANDOM() LIMIT 1 ";
               case SQL_SERVER:
                   return " SELECT TOP 1 " + selectColumn +" FROM " + sqlString + " ORDER BY NEWID() ";
               case ORACLE:
                   return " SELECT " + selectColumn + " FROM " +
                           " ( SELECT " + selectColumn + " FROM " + sqlString + " ORDER BY dbms_random.value ) " +
                           " WHERE rownum = 1 ";
               default:
                   logger.log(Level.INFO, "Not support cleanup Database of type " + option);
                   return null;
           }
       }

    /**
     * Deduplicates the index rows of one randomly chosen document per call, so the work stays
     * small on each pass of the loop.
     */
    public void cleanupTable(String tableName) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();

            String randomSelect = buildRandomSelect("id", "annotated_document", null);
            if (randomSelect == null) {
                return;
            }
            PreparedStatementWrapper randomDocument = connection.prepare(randomSelect);
            ResultSet rs = randomDocument.executeQuery();
            // An empty annotated_document table produces no row, and nothing is deleted.
            if (rs.next()) {
                int documentId = rs.getInt(1);
                removeDuplicateValues(connection, tableName, documentId);
            }
        } finally {
            connectionPool.release(connection);
        }
    }

    /**
     * Removes index rows that duplicate a randomly chosen row of the given document.
     *
     * @param connection wrapper around the connection to the database
     * @param tableName the name of tables need to be cleaned up
     * @param annotatedDocumentId a random document id
     * @throws SQLException if anything goes wrong with the database
     */
    public void removeDuplicateValues(ConnectionWrapper connection, String tableName, int annotatedDocumentId) throws SQLException {
        long start = Timing.now();
        // The filter's placeholder becomes parameter 1 of the random select, which reads a single
        // random index row of the document.
        String randomSelect = buildRandomSelect("*", tableName, " annotated_document_id = ?");
        if (randomSelect == null) {
            return;
        }
        PreparedStatementWrapper randomSearchIndex = connection.prepare(randomSelect);
        randomSearchIndex.setParameter(1, annotatedDocumentId);
        ResultSet rs = randomSearchIndex.executeQuery();
        if (rs.next()) {
            int id = rs.getInt("id");
            int annotatedDocId = rs.getInt("annotated_document_id");
            String searchFieldCode = rs.getString("search_field_code");
            String value = rs.getString("value");
            // Deletes every other row that has the same document, field code and value as the
            // chosen row, so exactly one copy of that value survives. The id <> ? condition keeps
            // the chosen row itself.
            String sql = " delete from " + tableName + " where id <> ? " +
                                " and annotated_document_id = ? " +
                                " and search_field_code = ? ";
            String updatedSQl;
            boolean isOracle = DatabaseVendor.ORACLE.equals(connectionPool.getVendor());
            // On Oracle the value column is compared with dbms_lob.compare, which returns 0 for
            // equal contents; both variants keep the value as the fourth placeholder.
            if (isOracle){
                updatedSQl= sql + " and dbms_lob.compare(?, value) = 0 ";
            }else{
                updatedSQl = sql + " and value = ?";
            }

            PreparedStatementWrapper deleteIndexWrapper = connection.prepare(updatedSQl);
            deleteIndexWrapper.setParameter(1, id);
            deleteIndexWrapper.setParameter(2, annotatedDocId);
            deleteIndexWrapper.setParameter(3 , searchFieldCode);
            deleteIndexWrapper.setParameter(4 , value);
            int affectedTable =deleteIndexWrapper.executeUpdate();
            if (affectedTable > 0){
                logger.log(Level.INFO, "Have update " + affectedTable + " records in table " + tableName);
            }
        } else {
            logger.log(Level.WARNING, "Can not retrieve random index id from table " + tableName);
            return;
        }

        // Logs only when the cleanup took longer than 10 seconds.
        Timing.logIfSlow(start, 10000L, " to cleaning up table of "+ tableName);

    }

    /**
     * Each queued document is committed on its own, so work done before an early return stays
     * done. The loop returns when running is cleared or when a commit has pushed nextRunTime into
     * the future; the remaining entries are picked up on a later pass.
     */
    private void indexQueuedDocuments(List<Integer> queuedIds, long staleLockTime) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PreparedStatementWrapper documentStatement = connection.prepare("SELECT urn, modified FROM annotated_document WHERE id = ?");
            for (Integer id : queuedIds) {
                if (!running.get()) {
                    return;
                }
                if(nextRunTime.get() > System.currentTimeMillis()) {
                    return;
                }
                // The reservation is committed in its own transaction before any indexing, so
                // concurrent indexers see it and skip this entry.
                if(!reserveQueueEntry(id, staleLockTime)) {
                    // Another indexer has reserved this entry, leave it until later
                    continue;
                }
                documentStatement.setParameter(1, id);
                ResultSet rs = documentStatement.executeQuery();
                // If the document row is gone, nothing is indexed and the queue entry keeps its
                // reservation until it goes stale.
                if (rs.next()) {
                    String urnString = rs.getString("urn");
                    AnnotatedPluginDocument document = null;
                    try {
                        URN urn = new URN(urnString);
                        document = documentResolver.resolve(urn);
                    }
                    catch (MalformedURNException e) {
                        logger.log(Level.INFO, failureMessage(id, urnString), e);
                    }
                    // A document with a bad URN, or one the resolver cannot find, is still removed
                    // from the queue, so it is not retried forever.
                    connection.startTransaction();
                    if (document != null) {
                        indexDocument(connectionPool, id, document, ProgressListener.EMPTY);
                    }
                    removeFromQueue(connectionPool, id);
                    connection.commit();
                }
            }
        } finally {
            connectionPool.release(connection);
        }
    }

    private String failureMessage(Integer id, String urnString) {
        return "Failed to index document for id=" + id + ", bad URN string (" + urnString + ")";
    }

    private static void removeFromQueue(ConnectionPool connectionPool, Integer documentId) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PreparedStatementWrapper removeFromQueue = connection.prepare("DELETE FROM indexing_queue WHERE document_id = ?");
            removeFromQueue.setParameter(1, documentId);
            removeFromQueue.executeUpdate();
        } finally {
            connectionPool.release(connection);
        }
    }

    /**
     * Works as a compare-and-set in SQL: the update succeeds only if the entry is unreserved or
     * its reservation is older than staleLockTime. It returns false when another indexer holds a
     * fresh reservation or the entry no longer exists.
     */
    private boolean reserveQueueEntry(int documentId, long staleLockTime) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.startTransaction();

            PreparedStatementWrapper statement = connection.prepare(
                    "UPDATE indexing_queue SET reserved = CURRENT_TIMESTAMP " +
                            "WHERE document_id = ? AND (reserved IS NULL OR reserved < ?)");
            statement.setParameter(1, documentId);
            statement.setParameter(2, new Timestamp(staleLockTime));
            int rowsUpdated = statement.executeUpdate();
            connection.commit();
            return rowsUpdated > 0;
        } finally {
            connectionPool.release(connection);
        }
    }

    /**
     * Returns ids of entries that are not reserved or whose reservation is stale. Each one is
     * still reserved individually before it is indexed.
     */
    private static List<Integer> fetchQueuedIds(ConnectionPool connectionPool, int userId, long staleLockTime) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            String fetchQueuedIdsSql = "SELECT document_id FROM indexing_queue WHERE (reserved IS NULL OR reserved < ?)";
            // Example: a client with userId 7 adds AND g_user_id = 7, while inside the servlet
            // entries from every user are returned.
            if(!PrivateApiUtilities.isRunningFromServlet() && userId != -1) {
                // Outside the servlet only the documents queued by this user are indexed, unless the user id is -1.
                fetchQueuedIdsSql += " AND g_user_id = " + userId;
            }
            PreparedStatementWrapper statement = connection.prepare(fetchQueuedIdsSql);
            statement.setParameter(1, new Timestamp(staleLockTime));
            ResultSet rs = statement.executeQuery();
            List<Integer> ids = new ArrayList<Integer>();
            while (rs.next()) {
                ids.add(rs.getInt("document_id"));
            }
            return ids;
        } finally {
            connectionPool.release(connection);
        }
    }

    /**
     * This number is postponed each time a transaction is committed.  This means we wait for writing to the database to
     * quiesce for a little while before doing indexing.
     */
    private final AtomicLong nextRunTime = new AtomicLong(System.currentTimeMillis());

    /**
     * Sets rather than extends the time, so a commit during a ten-minute idle backoff brings the
     * next pass forward. For example, a commit at time t makes the loop wake near t plus 10
     * seconds.
     */
    private void postponeIndexing() {
        synchronized (nextRunTime) {
            nextRunTime.set(System.currentTimeMillis() + scheduleDelayMillis);
        }
    }

    /**
     * Set by the indexing thread when it starts and cleared by stop. Each loop that checks it
     * exits once it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread indexingThread;

    /**
     * Clearing the flag makes the loop, its wait and indexQueuedDocuments exit at their next
     * check; the thread is also interrupted.
     */
    public void stop() {
        running.set(false);
        if(indexingThread != null) {
            indexingThread.interrupt();
        }
    }
}
