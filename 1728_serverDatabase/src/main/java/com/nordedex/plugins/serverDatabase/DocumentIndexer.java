/*
 * Keeps a relational search index of the documents in a shared database. scheduleDocument only
 * queues a document id in indexing_queue, and a low-priority thread started by startIndexingThread
 * repeatedly fetches queued ids, reserves each one with a database timestamp, loads the document
 * through a DocumentResolver and replaces its rows in the per-type value tables. Field values are
 * grouped by SearchFieldType, each type owning one value table, while search_field holds one row
 * per field code. The running flag and nextIndexTime are shared between callers and the thread:
 * finishing a transaction that scheduled a document pushes nextIndexTime forward, so bursts of
 * changes are indexed together. userId and documentResolver are set only by startIndexingThread,
 * and rebuildIndex reads userId when it queues documents.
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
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
import org.virion.jam.util.SimpleListener;

public class DocumentIndexer {

    private final static Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    static final String indexRebuildVersionKey = "versionWhenIndexRebuilt";

    private SimpleListener listener = null;

    /**
     * Holds one value-table name per SearchFieldType, in the order getAllTypes returns them.
     * deleteIndexEntries walks all of them, so a document's rows are removed from every type's
     * table.
     */
    static final List<String> indexTableNames = Collections.unmodifiableList(new LinkedList<String>() {{
        SearchFieldType[] possibleTypes = SearchFieldType.getAllTypes();
        for (SearchFieldType type : possibleTypes) {
            add(type.getSearchFieldValueKey());
        }
    }});

    public static final String STRING_SEARCH_FIELD_TABLE = "string_search_field_value";

    /**
     * Pool used by the indexing thread, by id reservation in writeSearchFieldValues and by the
     * cleanup pass. Some methods take a pool argument instead and use that for their own
     * connections.
     */
    private final ConnectionPool databaseSource;

    public DocumentIndexer(ConnectionPool databaseSource) {
        this.databaseSource = databaseSource;
    }


    /**
     * Queues the document with this URN for indexing under userId and returns at once if no
     * annotated_document row has that URN. The queue row is upserted: UPDATE first, then INSERT
     * only when no row was touched. For example, scheduling the same document again for user 7
     * only changes g_user_id to 7, and its reserved column is left as it was.
     */
    void scheduleDocument(ConnectionWrapper connection, URN urn, int userId) throws SQLException, DatabaseServiceException {
        long start = System.currentTimeMillis();

        Integer id = findDocumentId(connection, urn);
        if (id == null) {
            return; //document is not in the database
        }

        // Test-only path. The document is indexed here, and it is still queued below, so the
        // thread indexes it again later.
        if (indexImmediately.get()) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if(doc != null) {
                indexPluginDocument(databaseSource, id, doc, ProgressListener.EMPTY);
            }
        }

        long updateStart = System.currentTimeMillis();
        String update = "UPDATE indexing_queue SET g_user_id = " + userId + " WHERE document_id = " + id;
        int updatedRows = connection.executeUpdate(update);
        if(updatedRows == 0) {
            PreparedStatementWrapper statement = connection.prepare("INSERT INTO indexing_queue(document_id, g_user_id) VALUES (?,?)");
            statement.setParameter(1, id);
            statement.setParameter(2, userId);
            statement.executeUpdate();
        }

        logger.finer("Took " + (System.currentTimeMillis() - updateStart) + " ms to update document entry (" + urn + ") for index");

        // Runs after the caller's transaction ends. If the thread has been started and is running,
        // indexing is pushed debounceMillis into the future, so the thread waits until the queue
        // has stopped changing.
        connection.addTransactionListener(new ConnectionWrapper.TransactionListener() {
            @Override
            public void transactionFinished() {
                if(running.get()) {
                    if(indexingThread != null) {
                        postponeIndexing();
                    }
                }
            }
        });
        logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to schedule document (" + urn + ") for index");
    }

    /**
     * When set, scheduled documents are indexed immediately instead of by the indexing thread.
     * Only for tests.
     */
    private static final AtomicBoolean indexImmediately = new AtomicBoolean(false);

    /**
     * Throws unless TestGeneious reports a running test. Once set, the flag stays set for every
     * DocumentIndexer, because it is static.
     */
    static void enableImmediateIndexing() {
        if(!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("This method is only meant for testing");
        }
        indexImmediately.set(true);
    }

    /**
     * Rows added to a prepared INSERT before executeBatch is called. Progress is reported once per
     * batch.
     */
    private static final int BATCH_SIZE = 1000;
    private static final long reservationTimeoutMillis = 10*60*1000;//10 min

    /**
     * Used twice by the thread: as the age after which a queue reservation counts as stale, and as
     * the wait between passes when nothing postponed indexing.
     */
    private final static long reindexIntervalMillis = 1000*60*10;//re-index every 10 min.

    /**
     * Quiet period that postponeIndexing adds to the current time after each scheduling
     * transaction.
     */
    private final static long debounceMillis = 1000 * 10;//10 sec

    /**
     * Loader used by indexQueuedDocuments to turn a URN into a document. It is null until
     * startIndexingThread is called.
     */
    private DocumentResolver documentResolver;
    /**
     * User whose queue rows the thread fetches, and whom rebuildIndex records as the scheduler. It
     * is 0 until startIndexingThread sets it.
     */
    private int userId;


    /**
     * Field codes must be registered in search_field before their values are written. The listener
     * is told after the values are in place.
     */
    void indexFields(ConnectionWrapper connection, int documentId, Map<DocumentField, List<Object>> searchableFields, ProgressListener progressListener) throws SQLException {
        registerSearchFields(connection, searchableFields.keySet());
        writeSearchFieldValues(searchableFields, connection, documentId, progressListener);
        notifyListener();
    }

    /**
     * Normalises the value through the type. Both null and a value whose toString is empty give
     * null, and writeSearchFieldValues skips any value that gives null. For example, a value
     * normalised to "" is not written.
     */
    public static Object extractSearchValue(@SuppressWarnings("unused") SearchFieldType searchFieldType, @SuppressWarnings("unused") DocumentField documentField, Object value) {
        Object searchParsedValue = searchFieldType.normaliseValue(value);
        if(searchParsedValue != null && !searchParsedValue.toString().equals("")) {
            return searchParsedValue;
        } else {
            return null;
        }
    }

    /**
     * Deletes every search_field row, then queues every document in annotated_document for
     * indexing. Documents are not indexed here unless immediate indexing is on. The transaction is
     * begun before any other pooled connection is requested, and indexDocumentByUrn asserts that
     * its connection is in a transaction. A row with a malformed URN is logged and skipped.
     */
    public void rebuildIndex(ConnectionPool databaseSource) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = databaseSource.getConnection();
            connection.beginTransaction();
            clearSearchFieldTable(databaseSource);
            try (ResultSet resultSet = connection.prepare("SELECT id, urn FROM annotated_document").executeQuery()) {
                while (resultSet.next()) {
                    int documentId = resultSet.getInt("id");
                    URN urn = null;
                    String urnString = resultSet.getString("urn");
                    try {
                        urn = new URN(urnString);
                    } catch (MalformedURNException e) {
                        logger.log(Level.INFO, "Failed to index document for id=" + documentId + ", bad URN string (" + urnString + ")", e);
                    }
                    if (urn != null) {
                        indexDocumentByUrn(databaseSource, urn);
                    }
                }
            }
            connection.commit();
        } finally {
            if (connection != null) {
                databaseSource.releaseWrapper(connection);
            }
        }
    }

    /**
     * Removes only the field-code registry, not the per-type value tables. registerSearchFields
     * adds the codes back as documents are indexed again.
     */
    private void clearSearchFieldTable(ConnectionPool databaseSource) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = databaseSource.getConnection();
            connection.prepare("DELETE FROM search_field").executeUpdate();
        } finally {
            if (connection != null) {
                databaseSource.releaseWrapper(connection);
            }
        }
    }

    /**
     * Queues the document rather than indexing it, under the userId stored by startIndexingThread.
     */
    private void indexDocumentByUrn(ConnectionPool databaseSource, URN urn) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = databaseSource.getConnection();
            assert connection.isInTransaction();
            scheduleDocument(connection, urn, userId);
        } finally {
            if (connection != null) {
                databaseSource.releaseWrapper(connection);
            }
        }
    }

    /**
     * Gets the searchable fields before taking a connection. An IOException there becomes a
     * recoverable DatabaseServiceException and a RuntimeException a non-recoverable one. Inside
     * the caller's transaction, the document's row is written, all of its old index rows are
     * deleted and the fields are written again. If the connection is closing, the document is
     * skipped, and an SQLException raised while it closes is swallowed.
     */
    private void indexPluginDocument(ConnectionPool pool, int documentId, AnnotatedPluginDocument apd, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        Map<DocumentField, List<Object>> searchableFieldsAndValues;
        try {
            searchableFieldsAndValues = apd.getSearchableFieldsAndValues();
        } catch (RuntimeException | IOException e) {
            DatabaseService service = apd.getDatabase();
            String name = apd.getName() + " (URN=" + apd.getURN() + ")";
            if(service instanceof WritableDatabaseService) {
                name += " located in folder " + service.getUniqueID();
            }
            boolean recoverable = e instanceof IOException;
            throw new DatabaseServiceException(e, "Indexing failed for " + name, recoverable);
        }
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            if(connection.isClosing()) {
                logger.fine("Connection is closed/closing skipping indexing document " + apd.getName() + " (" + apd.getURN() + ")");
                return;
            }
            assert connection.isInTransaction();
            long start = System.currentTimeMillis();
            // This UPDATE leaves modified unchanged but still writes the document's row inside the
            // transaction before its index entries are replaced.
            String update = "UPDATE annotated_document SET modified = modified WHERE id = " + documentId;
            connection.executeUpdate(update);
            // A null field collection deletes every index row of the document, whatever its field
            // code.
            deleteIndexEntries(pool, documentId, null);
            indexFields(connection, documentId, searchableFieldsAndValues, progressListener);
            logger.fine("Took " + (System.currentTimeMillis() - start) + " to update index for document " + apd.getName() + " (" + apd.getURN() + ")");

        } catch(SQLException e) {
            if(connection != null && connection.isClosing()) {
                return;//connection was closed while indexing
            }
            throw e;
        } catch (RuntimeException e) {
            DatabaseService service = apd.getDatabase();
            String name = apd.getName() + " (URN=" + apd.getURN() + ")";
            if(service instanceof WritableDatabaseService) {
                name += " located in folder " + service.getUniqueID();
            }
            throw new DatabaseServiceException(e, "Indexing failed for " + name, false);
        } finally {
            pool.releaseWrapper(connection);
        }
    }

    /**
     * Deletes the document's rows from every value table. With a field collection, one batched
     * DELETE per field code runs for each table, and an empty collection adds no batch entries.
     * With null, each table gets a single DELETE for the whole document.
     */
    private static void deleteIndexEntries(ConnectionPool pool, int documentId, Collection<DocumentField> fields) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            for (String tableName : indexTableNames) {
                String sql = "DELETE FROM " + tableName + " WHERE annotated_document_id = ?";
                if(fields != null) {
                    sql += " AND search_field_code = ?";
                }
                PreparedStatementWrapper statement = connection.prepare(sql);
                statement.setParameter(1, documentId);
                if(fields != null) {
                    for (DocumentField field : fields) {
                        statement.setParameter(2, field.getCode());
                        statement.addBatch();
                    }
                    statement.executeBatch();
                } else {
                    statement.executeUpdate();
                }
            }
        } finally {
            pool.releaseWrapper(connection);
        }
    }

    /**
     * Returns the id of the first row whose urn matches, or null when there is none.
     */
    static Integer findDocumentId(ConnectionWrapper connection, URN urn) throws SQLException {
        PreparedStatementWrapper statement = connection.prepare("SELECT id FROM annotated_document WHERE urn = ?");
        statement.setParameter(1, urn.toString());
        ResultSet resultSet = statement.executeQuery();
        if(!resultSet.next()) {
            resultSet.close();
            return null;
        }
        int id = resultSet.getInt("id");
        resultSet.close();
        return id;
    }

    /**
     * Writes one row per non-empty normalised value into the table of its field's SearchFieldType.
     * This mutates the caller's map: a document-type field holding exactly one value is replaced
     * by that value split on commas, so "a,b" becomes two entries before the total is counted.
     * Fields whose type cannot be found are dropped.
     */
    private void writeSearchFieldValues(Map<DocumentField, List<Object>> searchableFields, ConnectionWrapper connection, int documentId, ProgressListener progressListener) throws SQLException {

        List<Object> documentTypes = searchableFields.get(DocumentType.DOCUMENT_TYPE_FIELD);
        if(documentTypes != null && documentTypes.size() == 1) {
            //split a single comma-separated value into separate document types
            List<Object> splitDocumentTypes = Arrays.<Object>asList(documentTypes.get(0).toString().split(","));
            searchableFields.put(DocumentType.DOCUMENT_TYPE_FIELD, splitDocumentTypes);
        }
        //create a quick reference for field progress calculation
        int totalEntries = 0;
        for (List<Object> searchableEntries : searchableFields.values()) {
            totalEntries += searchableEntries.size();
        }

        // Groups fields by type, so each value table gets one prepared INSERT and one id
        // reservation.
        Multimap<SearchFieldType, DocumentField> fieldsForType = ArrayListMultimap.create();
        for (Map.Entry<DocumentField, List<Object>> entry : searchableFields.entrySet()) {
            DocumentField documentField = entry.getKey();
            SearchFieldType searchFieldType = findValueType(documentField.getValueType(), entry.getValue());
            if(searchFieldType == null) {
                continue;
            }
            fieldsForType.put(searchFieldType, documentField);
        }

        int numSearchFieldsProcessed = 0;
        for (Map.Entry<SearchFieldType, Collection<DocumentField>> fieldTypeEntry : fieldsForType.asMap().entrySet()) {
            SearchFieldType fieldType = fieldTypeEntry.getKey();
            String tableName = fieldType.getSearchFieldValueKey();
            // The parameters are, in order, the row id, the document id, the field code and the
            // normalised value. The document id is set once per statement because it never
            // changes.
            String insert = "INSERT INTO " + tableName + " VALUES(?,?,?,?)";
            PreparedStatementWrapper statement = connection.prepare(insert);

            statement.setParameter(2, documentId);
            // Counts every value of the type's fields, including values later skipped as empty.
            // This is the number of ids to reserve.
            int count = 0;
            for (DocumentField field : fieldTypeEntry.getValue()) {
                List<Object> values = searchableFields.get(field);
                if(values != null) {
                    count += values.size();
                }
            }
            // Ids are reserved in one call for the whole type. ids.next() is taken before the
            // empty-value check, so a skipped value still uses up an id.
            Iterator<Integer> ids = databaseSource.reserveIds(tableName, count).iterator();
            int numProcessedSinceLastUpdate = 0;
            for (DocumentField field : fieldTypeEntry.getValue()) {
                List<Object> values = searchableFields.get(field);
                if(values == null) {
                    continue;//skip any empty fields
                }

                for (Object value : values) {
                    // Returning on cancel leaves rows added since the last executeBatch unexecuted
                    // by this method.
                    if(progressListener.isCanceled()) return;

                    statement.setParameter(1, ids.next());
                    statement.setParameter(3, field.getCode());
                    Object parsedValue = extractSearchValue(fieldType, field, value);
                    if(parsedValue == null) {
                        continue;
                    }
                    statement.setParameter(4, parsedValue);
                    statement.addBatch();
                    numProcessedSinceLastUpdate++;
                    // For example, 2500 values of one type run as batches of 1000, 1000 and then a
                    // final 500. The progress fraction is rows written over totalEntries, so
                    // skipped values keep it below 1.0.
                    if(numProcessedSinceLastUpdate == BATCH_SIZE) {
                        statement.executeBatch();
                        numSearchFieldsProcessed += numProcessedSinceLastUpdate;
                        numProcessedSinceLastUpdate = 0;
                        progressListener.setProgress((double)numSearchFieldsProcessed / (double)totalEntries);
                    }
                }
            }
            if(numProcessedSinceLastUpdate > 0) {
                statement.executeBatch();
                numSearchFieldsProcessed += numProcessedSinceLastUpdate;
                progressListener.setProgress((double)numSearchFieldsProcessed / (double)totalEntries);
            }
        }

    }

    /**
     * Looks up the type from the field's declared class first. Only if that fails does it use the
     * class of the first value. An empty list throws IndexOutOfBoundsException, and a null first
     * value throws NullPointerException. Returns null when neither class maps to a type.
     */
    public static SearchFieldType findValueType(Class documentFieldClass, List<Object> possibleValues) {
        SearchFieldType searchFieldType = SearchFieldType.forClass(documentFieldClass);
        if (searchFieldType == null) {//unknown DocumentField type, but we can still try to index the field
            logger.warning("Object of Document Field type " + documentFieldClass.toString() + " not known.  Will try to detect, but no guarantee that this field will be indexed");
            Object exampleValue = possibleValues.get(0);
            searchFieldType = SearchFieldType.forClass(exampleValue.getClass());
            if (searchFieldType == null) {
                logger.warning("Object type could not be detected from " + exampleValue.getClass().toString() + ", field not indexed");
                return null;
            }
        }
        return searchFieldType;
    }


    /**
     * Loads all existing codes, then inserts the code and the field's XML for each one missing.
     * Adding each new code to existing stops a second field with the same code from being inserted
     * twice. An empty set returns before any query.
     */
    protected void registerSearchFields(ConnectionWrapper connection, Set<DocumentField> toUpdate) throws SQLException {
        if(toUpdate.isEmpty()) return;
        PreparedStatementWrapper statement = connection.prepare("SELECT code FROM search_field");
        Set<String> existing = new HashSet<String>();
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            existing.add(resultSet.getString("code"));
        }
        resultSet.close();
        statement = connection.prepare("INSERT INTO search_field VALUES(?,?)");
        for (DocumentField field : toUpdate) {
            if (!existing.contains(field.getCode())) {
                XMLOutputter outputter = XmlOutputterFactory.createOutputter();
                statement.setParameter(1, field.getCode());
                statement.setParameter(2, outputter.outputString(field.toXML()));
                statement.executeUpdate();
                existing.add(field.getCode());
            }
        }
    }

    /**
     * Set to true by the thread itself through getAndSet, so a second thread started while one
     * runs exits at once. stopIndexing clears it, which ends the loop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The most recently started thread. Transaction listeners postpone indexing only once it is
     * non-null.
     */
    private Thread indexingThread;

    /**
     * Earliest time the thread may start or continue a pass. It starts at construction time, and
     * its lock makes the thread's check-then-set atomic against postponeIndexing.
     */
    private final AtomicLong nextIndexTime = new AtomicLong(System.currentTimeMillis());

    private void postponeIndexing() {
        synchronized (nextIndexTime) {
            //postpone indexing for a few seconds so that further updates can be collected first
            nextIndexTime.set(System.currentTimeMillis() + debounceMillis);
        }
    }

    /**
     * Stores the user and resolver that the thread reads, then starts a minimum-priority thread. A
     * userId of -1 fetches every user's queue rows.
     */
    void startIndexingThread(final DocumentResolver documentResolver, int userId) {
        this.userId = userId;
        this.documentResolver = documentResolver;

        Runnable indexer = new Runnable() {
            @Override
            public void run() {
                if (running.getAndSet(true)) {
                    return;
                }
                
                while (running.get()) {
                    try {
                        long indexInterval;
                        try {
                            // Uses database time, because reservations are stamped with the
                            // server's CURRENT_TIMESTAMP, which keeps both on one clock. For
                            // example, a server time of 12:00 makes reservations from before 11:50
                            // reclaimable.
                            indexInterval = databaseSource.getDatabaseTime() - reindexIntervalMillis;
                        } catch (SQLException|IllegalStateException e) {
                            logger.log(Level.INFO, "Failed to do indexing: cannot get the server time" + e.getMessage(), e);
                            // Retries after 30 seconds. A false result from sleep is treated as an
                            // interrupt, which ends the thread.
                            boolean wasInterrupted = !ThreadUtilities.sleep(30000);//wait before retrying
                            if(wasInterrupted) {
                                return;
                            }
                            continue;
                        }
                        List<Integer> documentIds = fetchQueuedDocumentIds(databaseSource, DocumentIndexer.this.userId, indexInterval);

                        indexQueuedDocuments(documentIds, indexInterval);

                        // Each pass removes duplicates for at most one random document, so
                        // duplicates are cleared gradually over many passes.
                        cleanUpTable(STRING_SEARCH_FIELD_TABLE);
                    } catch (SQLException ex) {
                        logger.log(Level.INFO, "Failed to do indexing: " + ex.getMessage(), ex);
                    } catch (DatabaseServiceException ex) {
                        logger.log(Level.INFO, "Failed to do indexing:" + ex.getMessage(), ex);
                    }
                    // If nothing postponed indexing during the pass, the next pass waits
                    // reindexIntervalMillis. A postponement still in the future is kept.
                    synchronized (nextIndexTime) {//if there was no postponing of indexing then indexing should be run again 'reindexIntervalMillis' from now
                        if(nextIndexTime.get() < System.currentTimeMillis()) {
                            nextIndexTime.set(System.currentTimeMillis() + reindexIntervalMillis);
                        }
                    }
                    // Sleeps in one-second steps, so stopIndexing and new postponements take
                    // effect within about a second.
                    while (running.get() && nextIndexTime.get() > System.currentTimeMillis()) {
                        if(!ThreadUtilities.sleep(1000)) {
                            return;
                        }
                    }
                }
            }
        };

        indexingThread = new Thread(indexer, "Indexing documents in Shared Database");
        indexingThread.setPriority(Thread.MIN_PRIORITY);
        indexingThread.start();
    }

    private void notifyListener(){
        if(listener != null) {
            listener.objectChanged();
        }
    }

    public void setListener(SimpleListener listener) {
        this.listener = listener;
    }

    /**
     * Appends the optional WHERE text to the table name and returns null for vendors that
     * buildRandomRowQuery does not cover.
     */
    private String buildRandomRowQueryWithWhere(String columnsName, String tableName, String whereCriteria){
        String sql  = tableName;
        if(whereCriteria != null){
            sql += " where " + whereCriteria;
        }
        return buildRandomRowQuery(columnsName, sql);
    }

    /**
     * Builds a one-random-row SELECT in the SQL dialect of the pool's vendor. An unlisted vendor
     * is logged and gives null, and callers then skip cleanup.
     */
    private String buildRandomRowQuery(String columnName, String tablesName){
        DatabaseVendor vendor = this.databaseSource.getVendor();

        switch (vendor){
            case ORACLE:
                return " SELECT " + columnName + " FROM " +
                        " ( SELECT " + columnName + " FROM " + tablesName + " ORDER BY dbms_random.value ) " +
                        " WHERE rownum = 1 ";
            case MYSQL:
            case MARIADB:
                return " SELECT " + columnName + " FROM " + tablesName + " ORDER BY RAND() LIMIT 1 ";
            case POSTGRESQL:
                return " SELECT " + columnName + " FROM " + tablesName + " ORDER BY RANDOM() LIMIT 1 ";
            case SQL_SERVER_LEGACY:
            case SQL_SERVER:

                return " SELECT TOP 1 " + columnName + " FROM " + tablesName + " ORDER BY NEWID() ";
            default:
                logger.log(Level.INFO, "Not support cleanup Database of type " + vendor);
                return null;
        }
    }

    /**
     * Picks a random annotated_document id and removes duplicate value rows for that document in
     * the given table. Returns without work when the vendor has no random-row query or the
     * document table is empty.
     */
    private void cleanUpTable(String tableName) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = this.databaseSource.getConnection();
            String sql = buildRandomRowQueryWithWhere("id", "annotated_document", null);

            if(sql == null){
                return;
            }

            PreparedStatementWrapper statement1 = connection.prepare(sql);
            ResultSet resultSet = statement1.executeQuery();
            if(resultSet.next()){
                int id = resultSet.getInt(1);
                removeDuplicateValues(connection, tableName, id);
            }

        } finally {
            this.databaseSource.releaseWrapper(connection);
        }
    }

    /**
     * Chooses one random row of the document in the table and deletes the other rows with the same
     * document, field code and value, keeping the chosen id. For example, rows 5, 9 and 12 with
     * the same code and value and row 9 picked leave only row 9. Rows with other values are left
     * for later passes.
     */
    public void removeDuplicateValues(ConnectionWrapper connection, String tableName, int annotateDocId) throws SQLException {
        long startTime = Logs.start();
        String sql = buildRandomRowQueryWithWhere("*", tableName, " annotated_document_id = ?");

        if(sql == null){
            return;
        }

        PreparedStatementWrapper statement1 = connection.prepare(sql);
        statement1.setParameter(1, annotateDocId);

        try (ResultSet resultSet = statement1.executeQuery()) {
            if (!resultSet.next()) {
                return;
            }
            int id = resultSet.getInt("id");
            int annotatedDocumentId = resultSet.getInt("annotated_document_id");
            String searchFieldCode = resultSet.getString("search_field_code");
            String value = resultSet.getString("value");

            String deleteSql = " delete from " + tableName + " where id <> ?  and annotated_document_id = ?  and search_field_code = ? ";
            // On Oracle the value is compared with dbms_lob.compare, which returns 0 for equal
            // contents, instead of with =.
            if (DatabaseVendor.ORACLE.equals(this.databaseSource.getVendor())) {
                deleteSql += " and dbms_lob.compare(?, value) = 0 ";
            } else {
                deleteSql += " and value = ?";
            }
            PreparedStatementWrapper statement2 = connection.prepare(deleteSql);
            statement2.setParameter(1, id);
            statement2.setParameter(2, annotatedDocumentId);
            statement2.setParameter(3, searchFieldCode);
            statement2.setParameter(4, value);

            int result = statement2.executeUpdate();
            if (result > 0) {
                logger.log(Level.INFO, "Deleted " + result + " duplicated records in table " + tableName);
            }

            Logs.duration(startTime, 10000, " to cleaning up table of " + tableName);
        }
    }

    /**
     * Indexes the given ids one by one and stops the whole list as soon as indexing is stopped or
     * postponed. Each document is reserved first, and reserveDocument succeeds only when the queue
     * row is unreserved or its reservation is older than timeStamp, so other indexers skip
     * documents reserved recently.
     */
    private void indexQueuedDocuments(List<Integer> documentIds, long timeStamp) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = databaseSource.getConnection();

            PreparedStatementWrapper docDetailsStatement = connection.prepare("SELECT urn, modified FROM annotated_document WHERE id = ?");
            PreparedStatementWrapper deleteStatement = connection.prepare("DELETE FROM indexing_queue WHERE document_id = ?");
            for (Integer documentId : documentIds) {
                if(running.get() && nextIndexTime.get() <= System.currentTimeMillis()) {
                    if (!reserveDocument(documentId, timeStamp)) {//skip documents that could not be reserved
                        continue;
                    }
                } else {
                    return;
                }

                docDetailsStatement.setParameter(1, documentId);
                AnnotatedPluginDocument doc = null;
                String urn = "";
                try (ResultSet resultSet = docDetailsStatement.executeQuery()) {
                    if (resultSet.next()) {
                        urn = resultSet.getString("urn");

                        URN parsedUrn = new URN(urn);
                        doc = documentResolver.loadDocument(parsedUrn);
                    } else {
                        // An id missing from annotated_document keeps its queue row, now reserved.
                        continue;//id did not exist in annotated_document table
                    }

                } catch (MalformedURNException e) {
                    logger.log(Level.INFO, "SIM: bad URN string (id=" + documentId + ", urn=" + urn + ")" +
                            StringUtilities.formatStackTrace(e));
                }
                // Indexing and queue removal commit together. A document that could not be loaded,
                // whether through a bad URN or a null from the resolver, still has its queue row
                // deleted.
                try {
                    connection.beginTransaction();
                    if (doc != null) {
                        indexPluginDocument(databaseSource, documentId, doc, ProgressListener.EMPTY);
                    }
                    deleteStatement.setParameter(1, documentId);
                    deleteStatement.executeUpdate();
                    connection.commit();
                } catch (IllegalStateException e) {
                    logger.log(Level.SEVERE, "SIM: Failed to index (id=" + documentId + ", urn=" + urn + "), Reason:" + StringUtilities.formatStackTrace(e));
                } catch (SQLException | DatabaseServiceException e) {
                    logger.log(Level.SEVERE, "SIM: Failed to index (id=" + documentId + ", urn=" + urn + "), Reason:" + StringUtilities.formatStackTrace(e));
                    connection.rollback();
                }

            }

        } finally {
            databaseSource.releaseWrapper(connection);
        }
    }

    /**
     * Stamps the queue row with the server time in its own committed transaction, so the
     * reservation is visible to other indexers before indexing starts. Returns true only if a row
     * was updated, and false on any caught error.
     */
    private boolean reserveDocument(int documentId, long timeStamp) {
        ConnectionWrapper connection = null;
        try{
            connection = databaseSource.getConnection();
            connection.beginTransaction();
            PreparedStatementWrapper updateReservedStatement = connection.prepare("UPDATE indexing_queue SET reserved = CURRENT_TIMESTAMP WHERE document_id = ? AND (reserved IS NULL OR reserved < ?)");
            updateReservedStatement.setParameter(1, documentId);
            updateReservedStatement.setParameter(2, new Timestamp(timeStamp));
            int rowCount = updateReservedStatement.executeUpdate();

            connection.commit();
            return rowCount > 0;
        } catch (IllegalStateException e) {//we don't rollback if we are not inside a transaction
            logger.log(Level.SEVERE, "SIM: Failed to reserve document(id=" + documentId + ") for indexing, Reason:" + e.getMessage(), e);
        } catch (SQLException e) {
            boolean rolledBack = connection != null && connection.rollback();
            logger.log(Level.SEVERE, "SIM: Failed to reserve document(id=" + documentId + ") for indexing, Reason:" + e.getMessage() + "rollback successfull =" + rolledBack, e);
        } finally {
            databaseSource.releaseWrapper(connection);
        }
        return false;
    }

    /**
     * Returns queued ids that are unreserved or whose reservation is older than timeStamp. Rows
     * are filtered by user unless running from a servlet or userId is -1.
     */
    private static List<Integer> fetchQueuedDocumentIds(ConnectionPool databaseSource, int userId, long timeStamp) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = databaseSource.getConnection();
            String sql = "SELECT document_id FROM indexing_queue WHERE (reserved IS NULL OR reserved < ?)";

            if (!PrivateApiUtilities.isRunningFromServlet() && userId != -1) {
                sql += " AND g_user_id = " + userId;
            }
            PreparedStatementWrapper documentIdsStatement = connection.prepare(sql);
            documentIdsStatement.setParameter(1, new Timestamp(timeStamp));
            ResultSet resultSet = documentIdsStatement.executeQuery();
            List<Integer> documentIds = new ArrayList<Integer>();
            while (resultSet.next()) {
                documentIds.add(resultSet.getInt("document_id"));
            }
            return documentIds;
        } finally {
            databaseSource.releaseWrapper(connection);
        }

    }

    /**
     * Clears the flag and interrupts the thread so that its current sleep ends and the thread
     * returns.
     */
    public void stopIndexing() {
        running.set(false);
        if(indexingThread != null) {
            indexingThread.interrupt();
        }
    }

    /**
     * Source of documents for the indexing thread. loadDocument returns null when nothing is
     * found.
     */
    public static abstract class DocumentResolver{

        public abstract AnnotatedPluginDocument loadDocument(URN urn) throws DatabaseServiceException;

        /**
         * Loads the URN's rows within g_group_id and builds the document from the first row. No
         * rows gives null.
         */
        public static DocumentResolver createResolver(final DatabaseAccessor accessor, final int g_group_id) {
            return new DocumentResolver() {
                @Override
                public AnnotatedPluginDocument loadDocument(URN urn) throws DatabaseServiceException {
                    List<DocumentRow> rows = accessor.loadDocumentRows(Collections.singletonList(urn), g_group_id, ProgressListener.EMPTY);
                    if(rows.isEmpty()) {
                        return null;
                    }
                    return DocumentLoader.load(accessor, rows.get(0), null).document;
                }
            };
        }
    }
}
