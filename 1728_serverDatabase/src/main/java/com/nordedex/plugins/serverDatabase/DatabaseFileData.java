/*
 * Stores, links, reads and purges the binary file data behind database documents, over a shared
 * ConnectionPool. Data goes to one of three places: files on the server's file system through
 * LocalFileStore, Postgres large objects, or a blob column in document_file_data for the other
 * vendors. A metadata flag picks the place on every save. Documents reach their data through rows
 * in document_to_file_data; unlinking data starts a background purge that deletes unlinked rows
 * once they have aged past a retention window measured in database time. XML documents refer to
 * file data through xmlFileData attributes, which the XML helpers collect, save and rewrite.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Manages the data for document files.  Handles different databases and
 * local/database storage.
 */
public class DatabaseFileData {

    public static final String STORE_ON_FILE_SYSTEM_KEY = "store_document_file_data_on_server_file_system_rather_than_database";
    /**
     * Copy buffer of 1024*1024 = 1,048,576 bytes, used both for writing large objects and for
     * copying streams to files.
     */
    private static final int BUFFER_SIZE = 1024*1024;
    /**
     * Logs under the plugin's logger name rather than this class's, so its output appears with the
     * rest of the plugin's logging.
     */
    private static Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * One LocalFileStore shared by every pool this class is used with; isStoreOnFileSystem
     * initializes it and reset clears it.
     */
    private static LocalFileStore localFileStore = new LocalFileStore();

    private DatabaseFileData() {}

    /**
     * Every call first initializes the shared LocalFileStore against this pool, so callers such as
     * saveFileData get a ready store whenever the flag is on.
     */
    public static boolean isStoreOnFileSystem(ConnectionPool connectionPool) throws SQLException {
        localFileStore.initialize(connectionPool);
        ConnectionWrapper connection = connectionPool.getConnection();
        try {
            String query = "SELECT value FROM metadata WHERE identifier = '" + STORE_ON_FILE_SYSTEM_KEY + "'";
            try (ResultSet rs = connection.executeQuery(query)) {
                // A missing metadata row, or any value other than the exact string "true", reads
                // as false, so the database blob or large object path is the default.
                return rs.next() && Boolean.TRUE.toString().equals(rs.getString("value"));
            }
        }
        finally {
            connectionPool.releaseWrapper(connection);
        }
    }

    public static void setStoreOnFileSystem(ConnectionPool connectionPool, boolean storeOnFileSystem) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();

            // Only updates an existing metadata row and never inserts one, so the row must already
            // exist in the schema.
            String query = "UPDATE metadata SET value = ? WHERE identifier = ?";

            PreparedStatementWrapper stmt = connection.prepareStatement(query);

            stmt.setParameter(1, Boolean.valueOf(storeOnFileSystem).toString());
            stmt.setParameter(2, STORE_ON_FILE_SYSTEM_KEY);

            // An affected-row count other than 1 (for example 0 when the metadata row is absent)
            // is reported as a failed update.
            if(stmt.executeUpdate() != 1) {
                throw new DatabaseServiceException("Failed to update setting", false);
            }
        }
        finally {
            connectionPool.releaseWrapper(connection);
        }
    }

    /**
     * @param connectionPool a locked ConnectionPool
     * @param dataToSave This will be closed when it is saved
     */
    static void updateDocumentFileLinks(ConnectionPool connectionPool, URN documentURN, Map<Integer, DocumentRecord> dataToSave, Collection<Integer> previousFileDataIds) throws SQLException, DatabaseServiceException {
        // Re-links the ids the document used before, so the unlink below cannot remove them and
        // the purge cannot delete them. Ids already linked are skipped by linkFileDataToDocument.
        linkFileDataToDocument(connectionPool, documentURN, previousFileDataIds);

        // Whatever is still linked after removing the ids being saved and the previous ids is
        // stale. Example: linked {1,2,3}, dataToSave {3,4}, previous {2}. Removing {3,4} leaves
        // {1,2}; removing {2} leaves {1}, so only 1 is unlinked. The data for 3 and 4 is then
        // saved, and only 4 gets a new link because 3 is already linked.
        List<Integer> documentFileDataIds = getDocumentFileDataIds(connectionPool, documentURN);
        documentFileDataIds.removeAll(dataToSave.keySet());
        documentFileDataIds.removeAll(previousFileDataIds);
        //documentFileDataIds contains only ids we need to remove
        unlinkFileData(connectionPool, documentURN, documentFileDataIds);
        // Data is saved only after the stale links are gone, and linked last, so each saved id
        // ends up with exactly one link row.
        saveFileData(connectionPool, dataToSave);
        linkFileDataToDocument(connectionPool, documentURN, dataToSave.keySet());
    }

    /**
     * Saves or updates a list of file data.  Keys are the ids of the file data, and values are the data streams.
     * Streams will be closed after they are saved
     *
     * @param connectionPool  A locked ConnectionPool to put the file data in
     * @param fileData the file data to save
     * @throws SQLException
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     */
    public static void saveFileData(ConnectionPool connectionPool, Map<Integer, DocumentRecord> fileData) throws SQLException, DatabaseServiceException {
        // Nothing to save or close, so no database round trip is made and the storage flag is not
        // read.
        if (fileData.isEmpty()) {
            return;
        }
        try {
            // The file-system flag wins over the vendor. Only when it is off does Postgres use
            // large objects, and the other vendors write the bytes into the data column.
            if (isStoreOnFileSystem(connectionPool)) {
                localFileStore.saveFileData(connectionPool, fileData);
            } else if (connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
                insertLargeObjects(connectionPool, fileData);
            } else {
                insertFileDataRows(connectionPool, fileData);
            }
        }
        finally {
            // Records are closed whether or not the save succeeded, so a caller never has to close
            // them after handing them over.
            for (DocumentRecord documentRecord : fileData.values()) {
                GeneralUtilities.attemptClose(documentRecord);
            }
        }
    }

    private static void linkFileDataToDocument(ConnectionPool connectionPool, URN documentUrn, Collection<Integer> fileDataIds) throws SQLException, DatabaseServiceException {
        if (fileDataIds.isEmpty()) {
            return;
        }

        // Copies the ids and drops any that are already linked to the document, so calling this
        // again with the same ids inserts nothing.
        List<Integer> ids = new ArrayList<>(fileDataIds);
        ids.removeAll(getDocumentFileDataIds(connectionPool, documentUrn));
        String urn = documentUrn.toString();

        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PreparedStatementWrapper stmt = connection.prepareStatement("INSERT INTO document_to_file_data VALUES(?,?)");
            // One insert per id on a single prepared statement; the first insert that does not
            // affect exactly one row aborts the loop, and earlier inserts are not undone here.
            for(Integer id : ids) {
                stmt.setParameter(1, urn);
                stmt.setParameter(2, id);
                if(stmt.executeUpdate() != 1) {
                    throw new DatabaseServiceException("Failed to add file data to document record in database for file id=" + id, false);
                }
            }
        }
        finally {
            connectionPool.releaseWrapper(connection);
        }
    }

    private static void insertFileDataRows(ConnectionPool connectionPool, Map<Integer, DocumentRecord> fileData) throws SQLException {
        // All existing ids are read once up front to decide, per entry, between UPDATE and INSERT.
        List<Integer> allFileDataIds = getAllFileDataIds(connectionPool);

        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            PreparedStatementWrapper insert = connection.prepareStatement("INSERT INTO document_file_data(id, data, local_file_size) VALUES(?,?,0)");
            // Updating a row moves its data back into the column, so the local file path is
            // cleared and the local size zeroed to stop reads from going to the file system.
            PreparedStatementWrapper update = connection.prepareStatement("UPDATE document_file_data SET data = ?, local_file_path=NULL, local_file_size=0  WHERE id = ?");
            for (Map.Entry<Integer, DocumentRecord> entry : fileData.entrySet()) {
                PreparedStatementWrapper current;
                int dataIndex;
                // The two statements put their parameters in opposite order. UPDATE has data at 1
                // and id at 2, INSERT has id at 1 and data at 2, so dataIndex records where the
                // stream goes.
                if(allFileDataIds.contains(entry.getKey())){
                    current = update;
                    dataIndex = 1;
                    update.setParameter(2, entry.getKey());
                }
                else {
                    current = insert;
                    insert.setParameter(1, entry.getKey());
                    dataIndex = 2;
                }

                // The declared stream length comes from the record's length, cast to int.
                current.setBinaryStream(dataIndex, new BufferedInputStream(entry.getValue()), (int)entry.getValue().length);
                int updated = current.executeUpdate();
                // Exactly one row must change; any other count stops the save with an
                // IllegalStateException.
                if(updated  > 1) {
                    throw new IllegalStateException("Inserted multiple rows when trying to insert one");
                }
                if (  updated == 0) {
                    throw new IllegalStateException("Did not insert row");
                }
            }
        }
        finally {
            connectionPool.releaseWrapper(connection);
        }
    }

    private static void unlinkFileData(ConnectionPool connectionPool, URN urn, List<Integer> idsToDelete) throws SQLException {
        if(idsToDelete.isEmpty()) {
            return;
        }

        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();

            // i counts bound parameters: one for the urn, then one per id.
            int i = 0;
            if (!idsToDelete.isEmpty()) {
                // Builds one placeholder per id. For 3 ids the clause ends "IN (?,?,?)", i reaches
                // 4, and 4 - 1 = 3 rows are expected.
                String query = "DELETE FROM document_to_file_data WHERE document_urn = ? AND file_data_id IN (";
                for (int j = 0; j < idsToDelete.size(); j++) {
                    query += j == 0 ? "?" : ",?";
                }
                query += ")";
                PreparedStatementWrapper statement = connection.prepareStatement(query);
                statement.setParameter(++i, urn.toString());
                for (Integer id : idsToDelete) {
                    statement.setParameter(++i, id);
                }
                int rowsDeleted = statement.executeUpdate();
                // A count mismatch, for example ids that were never linked, is only logged as a
                // warning and does not fail the unlink.
                if(rowsDeleted != i - 1) {
                    Logs.warning("Tried to delete " + (i - 1) + " file_data entries, but only deleted "+rowsDeleted);
                }
            }

            // The rows removed from the data table are not deleted here. The background purge
            // removes them later, once they are unlinked and past the retention window.
            purgeUnusedFileDataAsync(connectionPool);
        }
        finally {
            connectionPool.releaseWrapper(connection);
        }
    }

    /**
     * When false (tests only), the purge runs on the calling thread with no 15 second wait and no
     * explicit transaction.
     */
    private static boolean asyncEnabled = true;

    static void setAsync(boolean async) {
        // Throws outside a test run, so production code always purges on a background thread.
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This should only be set in a test");
        }
        asyncEnabled = async;
    }

    /**
     * Set while a purge task is pending, so calls that arrive in the meantime return without
     * starting another one.
     */
    private static final AtomicBoolean cleanupRunning = new AtomicBoolean(false);
    /**
     * 1000 * 30 * 60 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long DEFAULT_RETENTION_MILLIS = 1000 * 30 * 60;

    /**
     * <p>
     * Deletes file data entries that aren't linked to any documents.  This function will run asynchronously, so it can
     * be called in UI thread.
     * </p>
     *
     * @param pool The connection pool to delete the unused file data from
     */
    public static void purgeUnusedFileDataAsync(final ConnectionPool pool) {
        // getAndSet returns the previous value, so only the caller that flips the flag from false
        // to true creates a task.
        if(!cleanupRunning.getAndSet(true)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    int attempts = 0;
                    Exception lastException = null;
                    // Up to 5 attempts; attempts is incremented on each check, so the loop stops
                    // after the fifth failure.
                    while (!success && attempts++ < 5) {
                        if (asyncEnabled) {
                            // Waits 15 seconds before every attempt, the first one included.
                            ThreadUtilities.sleep(15000);
                        }
                        ConnectionWrapper connectionWrapper = null;
                        try {
                            connectionWrapper = pool.getConnection();
                            if (asyncEnabled) {
                                // The purge's deletes run in one transaction on this wrapper when
                                // running asynchronously.
                                connectionWrapper.beginTransaction();
                            }
                            deleteUnusedFileData(pool);
                            if (asyncEnabled) {
                                connectionWrapper.endTransaction();
                            }
                            success = true;
                        } catch (SQLException|IllegalStateException e) {
                            // Errors are retried only when a connection was obtained and it does
                            // not hold the pool's exclusive lock. A failure while getting a
                            // connection, or while the lock is held, ends the task without
                            // retrying or reporting.
                            if (connectionWrapper != null && !connectionWrapper.hasExclusiveLock()) {
                                lastException = e;
                                continue;
                            }
                            return;
                        } finally {
                            // Runs after every attempt, failed ones included: the wrapper is
                            // released and cleanupRunning is cleared each time.
                            pool.releaseWrapper(connectionWrapper);
                            cleanupRunning.set(false);
                        }
                        // Reached only after a successful attempt, which ends the loop.
                        break;
                    }
                    // Reported only when all attempts failed by the retry path; with a UI the user
                    // sees an error report, and without one it is only logged.
                    if (!success && lastException != null) {
                        if (!Geneious.isHeadless()) {
                            ErrorUtilities.reportError("Failed to purge unused file data from " + pool.getVendor() + " database, tried 5 times.  Last error was: " + lastException.getMessage(), lastException);
                        } else {
                            logger.log(Level.WARNING, "Failed to clean up unused file data", lastException);
                        }
                    }
                }
            };
            if(asyncEnabled) {
                new Thread(task, "Clean up unused file data entries").start();
            }
            else {
                task.run();
            }
        }
    }

    /**
     * Deletes any file data rows that aren't linked to a document
     * @param pool the connection pool to delete the unused file data from
     * @throws SQLException
     */
    private static void deleteUnusedFileData(ConnectionPool pool) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            long start = Logs.start();
            connection = pool.getConnection();

            // The cutoff uses the database clock rather than this machine's, because last_needed
            // is compared on the server. Example: at database time T the cutoff is T - 1,800,000
            // ms.
            long databaseTime = pool.getDatabaseTime();

            // A row is removed only if no document links to it and it has no last_needed time or
            // one older than the cutoff; the single ? is bound to the cutoff by whichever branch
            // runs.
            String whereClause = " WHERE id NOT IN (SELECT file_data_id FROM document_to_file_data) AND (last_needed IS NULL OR last_needed < ?)";

            if(pool.getVendor() == DatabaseVendor.POSTGRESQL) {
             // Postgres rows point at large objects, which a plain DELETE would not remove, so the
             // rows are deleted one by one together with their objects.
             deleteOrphanedLargeObjects(pool, whereClause, databaseTime - retentionMillis());
            }
            else {
                PreparedStatementWrapper statement = connection.prepareStatement("DELETE FROM document_file_data" + whereClause);
                statement.setParameter(1, new Timestamp(databaseTime - retentionMillis()));
                int deleteCount = statement.executeUpdate();
                // The count is printed to the console only in tests; otherwise it goes to the fine
                // log level.
                if(TestGeneious.isRunningTest()) {
                    GeneralUtilities.println("Deleted " + deleteCount + " obsolete file data entries");
                }
                logger.fine("Deleted " + deleteCount + " obsolete file data entries");
            }
            Logs.duration(start, 200, "removing unused file data");
        }
        finally {
            pool.releaseWrapper(connection);
        }
    }

    /**
     * -1 means no override; see retentionMillis.
     */
    private static long retentionOverride = -1;

    /**
     * Overrides the file data retention duration; only takes effect in tests
     * @param retentionMillis
     */
    static void setRetentionOverride(long retentionMillis) {
        // Ignored outside tests, so production always keeps data for the default 30 minutes.
        if(TestGeneious.isRunningTest()) {
            retentionOverride = retentionMillis;
        }
    }

    /**
     * This is used so we can override retention durations in tests
     */
    private static long retentionMillis() {
        // The override is honoured only while tests run and only when it is not -1.
        if(TestGeneious.isRunningTest() && retentionOverride != -1) {
            return retentionOverride;
        }
        return DEFAULT_RETENTION_MILLIS;
    }

    /**
     * Finds large objects that are no longer linked to documents
     *
     * @param pool a locked connection pool
     * @throws SQLException if anything goes wrong
     */
    private static void deleteOrphanedLargeObjects(ConnectionPool pool, String whereClause, long time) throws SQLException {

        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            // Reaches the driver's large object API by reflection, so it fails here with an
            // SQLException if the pool does not hand out a Postgres connection exposing it.
            LargeObjectApi postgresLOHelper = new LargeObjectApi(connection);
            PreparedStatementWrapper deleteFileDataStatement = connection.prepareStatement("DELETE FROM document_file_data WHERE id = ?");
            String query = "SELECT id, data FROM document_file_data";
            // On Postgres 9 and later the join keeps only rows whose data matches a large object
            // owned by the current user, so objects owned by other users are neither selected nor
            // deleted.
            if(connection.getJdbcConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                query += " FD INNER JOIN pg_largeobject_metadata MD ON FD.data = MD.oid AND lomowner IN (select usesysid FROM pg_user where usename = CURRENT_USER)";
            }
            PreparedStatementWrapper prepared = connection.prepareStatement(query + whereClause);
            prepared.setParameter(1, new Timestamp(time));
            ResultSet result = prepared.executeQuery();
            while (result.next()) {
                long currentLargeObjectID = result.getLong("data");
                // A data value of 0 (JDBC getLong returns 0 for SQL NULL) means there is no large
                // object to delete, but the row itself is still deleted.
                if(currentLargeObjectID != 0) {
                    postgresLOHelper.delete(currentLargeObjectID);
                }

                deleteFileDataStatement.setParameter(1, result.getInt("id"));
                // Rows are deleted one at a time, each by id, after its large object.
                deleteFileDataStatement.executeUpdate();
            }
        }
        finally {
            pool.releaseWrapper(connection);
        }
    }

    /**
     * Gets the IDs of all the file data entries associated with a particular document
     *
     * @throws SQLException
     */
    static List<Integer> getDocumentFileDataIds(ConnectionPool pool, URN documentUrn) throws SQLException {
        // Returns a new mutable list each call; updateDocumentFileLinks and linkFileDataToDocument
        // remove elements from it.
        List<Integer> result = new ArrayList<>();
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            // Empty when the document has no links; an id appears once per link row.
            PreparedStatementWrapper statement = connection.prepareStatement("SELECT file_data_id FROM document_to_file_data WHERE document_urn = ?");
            statement.setParameter(1, documentUrn.toString());
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                int i = resultSet.getInt("file_data_id");
                result.add(i);
            }
        }
        finally {
            pool.releaseWrapper(connection);
        }
        return result;
    }

    /**
     * @param pool a connection pool
     * @throws SQLException
     * @return a list of the ids of all the file data in the database.  All these file data are not necessarily linked to any documents.
     */
    static List<Integer> getAllFileDataIds(ConnectionPool pool) throws SQLException {
        List<Integer> toReturn = new ArrayList<>();
        ConnectionWrapper connect = null;
        try {
            connect = pool.getConnection();
            // Reads every id in the table; insertFileDataRows uses it to choose between insert and
            // update.
            ResultSet result = connect.prepareStatement("SELECT id FROM document_file_data").executeQuery();
            while (result.next()) {
                int fileId = result.getInt("id");
                toReturn.add(fileId);
            }
        }
        finally {
            pool.releaseWrapper(connect);
        }
        return toReturn;
    }

    /**
     * Inserts the file data passed to it into a Postgres database as large objects.
     *
     * @param pool     a locked ConnectionPool
     * @param fileData the file data to insert
     * @throws SQLException         if something goes wrong while inserting
     * @throws DatabaseServiceException if there is a problem reading the data to save
     */
    private static void insertLargeObjects(ConnectionPool pool, Map<Integer, DocumentRecord> fileData) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connect = null;

        try {
            connect = pool.getConnection();
            LargeObjectApi postgresLOHelper = new LargeObjectApi(connect);
            logger.finest("About to insert " + fileData.size() + " large objects into database");
            // Maps each existing row to its large object, or to null when it has none, so each
            // entry falls into one of three cases.
            Map<Integer, Long> allLargeObjectIds = getLargeObjectIds(pool);
            PreparedStatementWrapper updatePreparation = connect.prepareStatement("UPDATE document_file_data SET data=?, local_file_path=NULL, local_file_size=NULL WHERE id = ?");
            PreparedStatementWrapper insertPreparation = connect.prepareStatement("INSERT INTO document_file_data(id,data) VALUES(?,?)");

            for (Map.Entry<Integer, DocumentRecord> fileRow : fileData.entrySet()) {
                long start = System.currentTimeMillis();
                Integer fileDataId = fileRow.getKey();
                Long largeObjectOid = allLargeObjectIds.get(fileDataId);
                // A null OID means either no row yet or a row with no large object; in both cases
                // a new object is created first.
                if (largeObjectOid == null) {
                    largeObjectOid = postgresLOHelper.create();
                    // containsKey tells the two apart: the row exists but has no object, so it is
                    // pointed at the new one. Otherwise a new row is inserted.
                    if (allLargeObjectIds.containsKey(fileDataId)) {//Only update fileDataId if it exists.
                        updatePreparation.setParameter(1, largeObjectOid);
                        updatePreparation.setParameter(2, fileDataId);
                        if (updatePreparation.executeUpdate() != 1) {
                            throw new IllegalStateException("Could not insert file data record");
                        }
                    } else {
                        insertPreparation.setParameter(1, fileDataId);
                        insertPreparation.setParameter(2, largeObjectOid);
                        if (insertPreparation.executeUpdate() != 1) {
                            throw new IllegalStateException("Could not insert file data record");
                        }
                    }
                }
                // When the row already had an object, that same object is opened for writing and
                // the new bytes are written into it; no new object is created.
                LargeObject largeObject = postgresLOHelper.open(largeObjectOid, postgresLOHelper.WRITE_MODE);
                BufferedInputStream stream = null;
                try {
                    stream = new BufferedInputStream(fileRow.getValue());
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    // Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 (or 0).
                    while ((read = stream.read(buffer)) > 0) {
                        largeObject.write(buffer, 0, read);
                    }
                } finally {
                    // Both the input stream and the large object are closed even if a read or
                    // write fails.
                    GeneralUtilities.attemptClose(stream);
                    largeObject.close();
                }

                if(connect.getJdbcConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                    // On Postgres 9 and later a large object is readable only by its owner and
                    // roles granted access, so each new or rewritten object is granted to PUBLIC
                    // for other database users.
                    connect.execute("GRANT ALL ON LARGE OBJECT " + largeObjectOid + " TO PUBLIC");
                }

                logger.finest("Took " + (System.currentTimeMillis() - start) + " ms to insert large object");
            }
        }
        catch(IOException e) {
            // Read errors on the input data are reported as DatabaseServiceException with the
            // IOException as cause.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            pool.releaseWrapper(connect);
        }
    }

    /**
     * Does nothing unless the pool is Postgres version 9 or later. There it grants PUBLIC access
     * to every large object that is owned by the current user, is referenced from
     * document_file_data and does not already have it.
     */
    public static void fixLargeObjectPermissions(ConnectionPool connectionPool) throws SQLException {
        if(connectionPool.getVendor() != DatabaseVendor.POSTGRESQL) {
            return;
        }
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionPool.getConnection();
            if (connectionWrapper.getJdbcConnection().getMetaData().getDatabaseMajorVersion() < 9) {
                //Large object permissions are only corrected on Postgres 9 and later
                return;
            }
            // Start time, used only for the duration logged at the end.
            long time = System.currentTimeMillis();
            Set<Long> largeObjectsToFix = findLargeObjectsNeedingGrant(connectionPool);
            if (largeObjectsToFix.isEmpty()) {
                return;
            }
            logger.fine("Correcting permissions for " + largeObjectsToFix.size() + " large objects owned by user");
            for (Long largeObjectId : largeObjectsToFix) {
                try {
                    connectionWrapper.execute("GRANT ALL ON LARGE OBJECT " + largeObjectId + " TO PUBLIC");
                } catch (SQLException e) {
                    //A failure on one large object is only logged; correction continues with the rest
                    logger.log(Level.WARNING, "Failed to change permissions of large object " + largeObjectId, e);
                }
            }
            logger.fine("Took " + (System.currentTimeMillis() - time) + "ms correcting permissions");
        }
        finally {
            connectionPool.releaseWrapper(connectionWrapper);
        }
    }

    /**
     * Finds the large objects owned by the current user that have not been granted read/write access to PUBLIC
     * @param connectionPool
     */
    private static Set<Long> findLargeObjectsNeedingGrant(ConnectionPool connectionPool) throws SQLException {
        // Assertion only: callers must check the vendor first, as fixLargeObjectPermissions does.
        assert connectionPool.getVendor() == DatabaseVendor.POSTGRESQL;
        Set<Long> toFix = new HashSet<>();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionPool.getConnection();
            // Only objects referenced from document_file_data and owned by the current user are
            // checked.
            String query = "Select oid,lomacl from pg_largeobject_metadata " +
                    "WHERE oid IN (SELECT data FROM document_file_data)" +
                    " AND lomowner IN (SELECT usesysid FROM pg_user WHERE usename = CURRENT_USER)";
            try(ResultSet results = connectionWrapper.prepareStatement(query).executeQuery()) {
                while (results.next()) {
                    boolean readWriteGranted = false;
                    String grants = results.getString("lomacl");
                    if (grants != null) {
                        // lomacl is the text of a Postgres ACL array. An entry with nothing before
                        // "=" is the PUBLIC grant, so an entry starting with "=rw" means PUBLIC
                        // already has read and write.
                        String[] grantFields = grants.split(",");
                        for (String grant : grantFields) {
                            if (grant.startsWith("=rw")) {
                                readWriteGranted = true;
                            }
                        }
                    }
                    // A null lomacl (default owner-only privileges) or no matching entry puts the
                    // object in the set to fix.
                    if (!readWriteGranted) {
                        toFix.add(results.getLong(1));
                    }
                }
            }
        }
        finally {
            connectionPool.releaseWrapper(connectionWrapper);
        }
        return toFix;
    }

    /**
     * Returns a Map of the ids of all the file data to the postgres LOIDs for the large objects they contain.<br/>
     * <br/>
     * The values of the returned Maps will be null for any file data records with no large object.  You may use this
     * fact to determine if you need to create a new large object.
     *
     * @param pool a locked connection pool
     * @return the Map.
     * @throws SQLException if anything goes wrong communicating with the database.
     */
    private static Map<Integer, Long> getLargeObjectIds(ConnectionPool pool) throws SQLException {
        // Assertion only: the data column holds large object OIDs only on Postgres.
        assert pool.getVendor() == DatabaseVendor.POSTGRESQL;

        ConnectionWrapper connect = null;
        try {
            Map<Integer, Long> idMap = new HashMap<>();
            connect = pool.getConnection();

            try (ResultSet oidRows = connect.executeQuery("SELECT id, data FROM document_file_data")) {
                while (oidRows.next()) {
                    Integer id = oidRows.getInt("id");
                    long oid = oidRows.getLong("data");
                    // JDBC getLong gives 0 for SQL NULL, so a row with no object maps to null,
                    // which insertLargeObjects uses to decide whether to create one.
                    idMap.put(id, (oid == 0 ? null : oid));
                }
            }
            return idMap;
        }
        finally {
            pool.releaseWrapper(connect);
        }
    }
    
    /**
     * One FileDataStore per accessor, created on first use; access is synchronized so concurrent
     * callers get the same instance.
     */
    private static final Map<DatabaseAccessor, FileDataStore> storeCache = new HashMap<>();
    private static FileDataStore getStoreFor(DatabaseAccessor accessor) {
        FileDataStore store;
        synchronized (storeCache) {
            store = storeCache.get(accessor);
            if(store == null) {
                store = new FileDataStore(accessor);
                storeCache.put(accessor, store);
            }
        }
        return store;
    }

    /**
     * Saves the files behind the given keys through the accessor's cached store and returns a map
     * from each old key to its new key, used by replaceXmlFileData.
     */
    private static Map<String, String> saveLocalFiles(DatabaseAccessor accessor, List<String> keys, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        return getStoreFor(accessor).saveLocalFiles(accessor, keys, progress);
    }

    /**
     * Copies the stream into a new temp file (".data" suffix) and closes the stream.
     */
    public static File writeToTempFile(InputStream documentData) throws IOException {
        File tmp = FileUtilities.createTempFile("tmp", ".data", true);
        return writeToFile(documentData, tmp);
    }

    public static File writeToFile(InputStream documentData, File destination) throws IOException {
        // The output file is closed by try-with-resources; the input is closed in the finally
        // block, so both are closed on success and on failure.
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Copies until read returns -1 (or 0), BUFFER_SIZE bytes at a time.
            while((read = documentData.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            return destination;
        }
        finally {
            GeneralUtilities.attemptClose(documentData);
        }
    }

    /**
     * The record's length is 0 because the object's size is not read here. The DatabaseInputStream
     * holds the wrapper, and getFileData leaves releasing it to that stream.
     */
    static DocumentRecord createLargeObjectStream(final ConnectionPool connectionPool, ConnectionWrapper wrapper, long largeObjectId) throws SQLException {
        LargeObjectInputStream stream = new LargeObjectInputStream(wrapper, largeObjectId);
        return new DocumentRecord(0, new DatabaseInputStream(connectionPool, wrapper, stream));
    }

    /**
     * Returns null when no row has this id. A local file path wins over anything stored in the
     * database.
     */
    public static DocumentRecord getFileData(ConnectionPool connectionPool, int id) throws SQLException, DatabaseServiceException {
        DocumentRecord stream = null;
        ConnectionWrapper connect = null;
        try {
            connect = connectionPool.getConnection();
            // Postgres selects no length; other vendors select their length function on data as
            // column 1.
            String lengthFunction = (connectionPool.getVendor() == DatabaseVendor.POSTGRESQL ? "" : connectionPool.getVendor().getLengthFunction() + "(data), ");
            // MySQL and MariaDB leave out data, since their bytes are read later through
            // LargeObjectStream. For Postgres the query is "SELECT data,local_file_path ...".
            String dataField = (connectionPool.getVendor() == DatabaseVendor.MYSQL || connectionPool.getVendor() == DatabaseVendor.MARIADB ? "" : "data,");
            String query = "SELECT " + lengthFunction + dataField + "local_file_path FROM document_file_data WHERE id = ?";
            PreparedStatementWrapper query1 = connect.prepareStatement(query);
            query1.setParameter(1, id);
            ResultSet results = query1.executeQuery();
            if (results.next()) {
                String filePath = results.getString("local_file_path");
                if (filePath != null) {
                    try {
                        File file = new File(LocalFileStore.getStorageDirectory(), filePath);
                        // The stored path is relative to the shared storage directory, and the
                        // record length is the file's length on disk.
                        stream = new DocumentRecord(file.length(), localFileStore.openFileStream(file));
                    } catch (FileNotFoundException e) {
                        throw new DatabaseServiceException(e, e.getMessage(), false);
                    }
                } else {
                    if (connectionPool.getVendor() == DatabaseVendor.MYSQL || connectionPool.getVendor() == DatabaseVendor.MARIADB) {
                        // Column 1 is the length, since MySQL/MariaDB select no data column. The
                        // result set is closed before the streaming record is built, so this
                        // connection is not held open for the read.
                        long length = results.getLong(1);
                        results.close();
                        stream = new DocumentRecord(
                                length,
                                new LargeObjectStream(connectionPool, id, length)
                        );
                    } else {
                        stream = getFileDataFromRow(connectionPool, connect, results);
                    }
                }
            }
            // On this return path the finally block decides whether the connection goes back to
            // the pool now.
            return stream;
        }
        finally {
            //Only release wrapper here if we have not used it to create a streaming input stream
            //If we have, the stream will release the wrapper when it is closed
            if(stream == null || !(stream.inputStream instanceof DatabaseInputStream)) {
                // A DatabaseInputStream owns the connection and releases it when closed. Null
                // results, file streams, LargeObjectStream and empty records release it here.
                connectionPool.releaseWrapper(connect);
            }
        }
    }


    private static DocumentRecord getFileDataFromRow(ConnectionPool connectionPool, ConnectionWrapper connection, ResultSet results) throws SQLException {
        if (connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
            // On Postgres the data column holds the large object OID, which is opened for
            // streaming on the same connection.
            return createLargeObjectStream(connectionPool, connection, results.getLong("data"));
        } else {
            //This represents the actual number of bytes that are stored
            int length = results.getInt(1);
            // SQL NULL data gives a null stream, which leads to the empty record below.
            InputStream inputStream = results.getBinaryStream("data");
            if (inputStream != null) {
                return new DocumentRecord(length, new DatabaseInputStream(connectionPool, connection, inputStream));
            }
            // An empty record of length 0 whose read returns -1 at once. It is not a
            // DatabaseInputStream, so getFileData releases the connection itself.
            return new DocumentRecord(0, new InputStream() {
                @Override
                public int read() throws IOException {
                    return -1;
                }
            });
        }
    }

    /**
     * Wraps the Postgres driver's large object manager by reflection, so this class compiles and
     * loads without the Postgres driver. The methods and mode constants are looked up once in the
     * constructor.
     */
    private static class LargeObjectApi {

        private final Object api;
        /**
         * The driver's READ and WRITE mode flags, read from its static fields; these are the
         * values passed as the mode to open.
         */
        public final int READ_MODE, WRITE_MODE;
        private final Method deleteMethod;
        private final Method createMethod;
        private final Method openMethod;

        //Uses reflection to reach the large object API of the Postgres jdbc driver.
        LargeObjectApi(ConnectionWrapper connection) throws SQLException {
            Connection jdbcConnection = connection.getJdbcConnection();

            try {
                // getLargeObjectAPI is looked up on the connection's runtime class, so the JDBC
                // connection must be the driver's own connection object.
                Method getLargeObjectAPIMethod = jdbcConnection.getClass().getMethod("getLargeObjectAPI");
                this.api = getLargeObjectAPIMethod.invoke(jdbcConnection);
                Class<?> apiClass = api.getClass();
                this.deleteMethod = apiClass.getMethod("delete", long.class);
                this.createMethod = apiClass.getMethod("createLO");
                this.openMethod = apiClass.getMethod("open", long.class, int.class);
                this.READ_MODE = apiClass.getField("READ").getInt(null);
                this.WRITE_MODE = apiClass.getField("WRITE").getInt(null);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
                // Any lookup or call failure becomes an SQLException, so callers handle it like
                // any other database error.
                throw new SQLException("Could not load Postgres jdbc driver", e);
            }
        }

        void delete(long oid) throws SQLException {
            try {
                deleteMethod.invoke(api, oid);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // For InvocationTargetException the driver's own error is the cause of the wrapped
                // exception's cause.
                throw new SQLException("Problem with delete method in Postgres jdbc driver", e);
            }
        }

        long create() throws SQLException {
            try {
                // createLO returns a primitive long, which reflection boxes as Long; it is unboxed
                // here as the new OID.
                return (Long)createMethod.invoke(api);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new SQLException("Problem with createLO method in Postgres jdbc driver", e);
            }
        }

        LargeObject open(long oid, int mode) throws SQLException {
            try {
                // Wraps the driver's returned object so reads, writes and close also go through
                // reflection.
                return new LargeObject(openMethod.invoke(api, oid, mode));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new SQLException("Problem with open method in Postgres jdbc driver", e);
            }
        }
    }

    /**
     * Reflective wrapper around the driver's large object handle. All three methods are resolved
     * up front, so a missing one fails at open time rather than during a copy.
     */
    private static class LargeObject {

        private final Object stream;
        private final Method readMethod, writeMethod, closeMethod;

        LargeObject(Object stream) throws SQLException {
            this.stream = stream;

            Class<?> streamClass = this.stream.getClass();
            try {
                readMethod = streamClass.getMethod("read", byte[].class, int.class, int.class);
                writeMethod = streamClass.getMethod("write", byte[].class, int.class, int.class);
                closeMethod = streamClass.getMethod("close");
            } catch (NoSuchMethodException e) {
                throw new SQLException("Problem with Postgres jdbc large object support", e);
            }
        }

        public int read(byte[] buffer, int offset, int len) throws SQLException {
            try {
                // Returns the driver's count of bytes read, boxed as Integer by reflection.
                return (Integer)readMethod.invoke(stream, buffer, offset, len);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new SQLException("Problem reading Postgres large object stream", e);
            }
        }

        public void write(byte[] buffer, int offset, int length) throws SQLException {
            try {
                writeMethod.invoke(stream, buffer, offset, length);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new SQLException("Problem writing Postgres large object stream", e);
            }
        }

        public void close() throws SQLException {
            try {
                closeMethod.invoke(stream);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new SQLException("Problem closing Postgres large object stream", e);
            }
        }
    }

    /**
     * InputStream that loads file data from large objects in a postgres server
     */
    private static class LargeObjectInputStream extends InputStream {
        /**
         * Streams a Postgres large object in read mode; the object handle is used only inside the
         * transaction this stream starts or joins.
         */
        private LargeObject largeObject;
        private ConnectionWrapper wrapper;
        /**
         * True only when this stream started the transaction, so close ends only a transaction it
         * began and leaves a caller's transaction open.
         */
        private boolean ownsConnection = false;

        LargeObjectInputStream(ConnectionWrapper connection, long largeObjectId) throws SQLException {
            this.wrapper = connection;
            // Postgres large object descriptors work only inside a transaction, so one is started
            // if the connection is not already in one.
            if (!connection.isInTransaction()) {
                connection.beginTransaction();
                this.ownsConnection = true;
            }
            LargeObjectApi postgresAPI = new LargeObjectApi(connection);
            this.largeObject = postgresAPI.open(largeObjectId, postgresAPI.READ_MODE);
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are refused; wrap this in a buffering stream or call read(byte[],
            // int, int).
            throw new UnsupportedOperationException("Use read(byte[], int, len) instead");
        }

        @Override
        public int read(byte b[], int off, int len) throws IOException {
            // Assertion only: reads need the transaction or the pool's exclusive lock.
            assert (wrapper.hasExclusiveLock() || wrapper.isInTransaction());
            try {
                return largeObject.read(b, off, len);
            } catch (SQLException e) {
                // Driver errors come out as IOException with the message only; the original
                // exception is not attached as the cause.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // A failure while ending the transaction is printed, not thrown, so close always
                // finishes.
                if (this.ownsConnection) {
                    wrapper.endTransaction();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            super.close();
        }
    }


    /**
     * Locates all of the file data referenced by xmlFileData attributes in the XML, saves it with the given accessor
     * and replaces the references with the keys of the saved file data.
     * @param accessor the database access with which to save the file data
     * @param documentElement the xml element to save the file data of
     * @param progress a ProgressListener to report progress to
     * @throws IOException if anything goes wrong reading the file data
     * @throws DatabaseServiceException if anything goes wrong saving the file data
     */
    static void saveXmlFileData(DatabaseAccessor accessor, Element documentElement, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        // Keys are gathered from the whole tree before anything is saved, so all file data is
        // saved in one call.
        List<String> fileDataURNS = getXmlFileDataKeys(documentElement);
        if(!fileDataURNS.isEmpty()) {
            // The saved result maps each old key to its new key; replaceXmlFileData throws if any
            // key found in the tree is missing from it.
            Map<String, String> result = saveLocalFiles(accessor, fileDataURNS, progress);
            replaceXmlFileData(result, documentElement);
        }
    }

    public static List<String> getXmlFileDataKeys(Element documentElement) {
        // Filled in depth-first document order; an element without the attribute contributes null,
        // as JDOM returns for a missing attribute.
        List<String> fileDataURNS = new NullIgnoringList();
        collectXmlFileDataKeys(documentElement, fileDataURNS);
        return fileDataURNS;
    }

    /**
     * Saves the data for the given URNs through the accessor's cached store and returns what it
     * returns for each URN.
     */
    public static Map<String, Integer> saveFileDataBatch(List<String> urns, DatabaseAccessor accessor) throws DatabaseServiceException {
        return getStoreFor(accessor).saveFileDataBatch(urns, accessor);
    }


    /**
     * Recurses into every child, so nested elements at any depth are searched.
     */
    private static void collectXmlFileDataKeys(Element documentElement, List<String> fileDataURNS) {
        fileDataURNS.add(documentElement.getAttributeValue("xmlFileData"));
        for(Element child : (List<Element>)documentElement.getChildren()) {
            collectXmlFileDataKeys(child, fileDataURNS);
        }
    }

    /**
     * Replaces the values of xmlFileData attributes in documentElement with the values in urnChanges where the old urn is a key in urnChanges
     * @param urnChanges the mapping of old urns to new urns for replacing xmlFileData attributes
     * @param documentElement the xml document to replace the attributes in
     */
    public static void replaceXmlFileData(Map<String, String> urnChanges, Element documentElement) {
        // Changes the tree in place, depth-first. If a mapping is missing, the exception leaves
        // the attributes already visited rewritten and the rest unchanged.
        Attribute fileData = documentElement.getAttribute("xmlFileData");
        if(fileData != null) {
            String newFileDataURN = urnChanges.get(fileData.getValue());
            if(newFileDataURN != null) {
                documentElement.setAttribute("xmlFileData", newFileDataURN);
            }
            else {
                // Every xmlFileData value met must be in urnChanges; one missing mapping stops the
                // walk.
                throw new IllegalStateException("There was no local file created for the file data associated with " + fileData.getValue());
            }
        }
        for(Element child : (List<Element>)documentElement.getChildren()) {
            replaceXmlFileData(urnChanges, child);
        }
    }

    /**
     * Unlike replaceXmlFileData, this rewrites xmlFileData values only in the printed output,
     * leaving the elements unchanged.
     */
    static XMLOutputter createFileDataOutputter(final Map<String, String> fileDataReplacements) {
        return new FileDataXmlOutputter(fileDataReplacements);
    }

    /**
     * XMLOutputter that swaps xmlFileData attribute values for their mapped values while printing,
     * using the shared XmlOutputterFactory format.
     */
    private static class FileDataXmlOutputter extends XMLOutputter {

        private Map<String, String> attributeMapping;

        FileDataXmlOutputter(Map<String, String> fileDataReplacements) {
            super(XmlOutputterFactory.getFormat());
            attributeMapping = fileDataReplacements;
        }

        @Override
        protected void printAttributes(Writer out, @SuppressWarnings("rawtypes") List attributes, Element parent, NamespaceStack namespaces) throws IOException
        {
            // A new list of attributes is printed so the element's own attribute list stays
            // unchanged.
            List<Attribute> copy = new ArrayList<>();
            for(Object o : attributes) {
                // Only Attribute objects are copied; any other object in the list is not printed.
                if(o instanceof Attribute) {
                    Attribute att = (Attribute)o;
                    if(att.getName().equals("xmlFileData")) {
                        String replacement = attributeMapping.get(att.getValue());
                        // Values with no mapping are printed as they are, without an error.
                        if(replacement != null) {
                            // A new Attribute replaces the original in the copy, so the element
                            // itself is never modified.
                            att = new Attribute("xmlFileData", replacement);
                        }
                    }
                    copy.add(att);
                }
            }
            super.printAttributes(out, copy, parent, namespaces);
        }
    }

    /**
     * Resets the LocalFileStore shared by all pools.
     */
    public static void reset() {
        localFileStore.reset();
    }
}
