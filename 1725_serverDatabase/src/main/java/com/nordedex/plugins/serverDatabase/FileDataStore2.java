/*
 * Stores and retrieves the binary file data attached to documents in a shared server database,
 * choosing where the bytes live: the server file system through FileDataStore, PostgreSQL large
 * objects, or a binary column in document_file_data. The table document_to_file_data links file
 * data ids to document URNs. updateDocumentFileData drives writes in a fixed order (link existing,
 * unlink stale, store new, link new), and unlinking schedules a single cleanup that purges
 * unreferenced rows once a retention window has passed. getFileData returns a TrackedInputStream
 * that may keep a pooled connection checked out until the stream is closed. The XML helpers
 * collect xmlFileData attribute names, resolve them through a per-connection FilePathCache, and
 * rewrite them either in the element tree or only while printing.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorDialog;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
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
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

import unnamed.DebugUtilities;

public class FileDataStore2 {
    /**
     * Identifier of the metadata row whose value is the text "true" when file data goes to the
     * server file system; isStoredOnFileSystem reads it and setStoredOnFileSystem rewrites it.
     */
    public static final String FILE_SYSTEM_STORAGE_KEY = "store_document_file_data_on_server_file_system_rather_than_database";
    /**
     * Chunk size for every stream copy in this class: 1024 * 1024 = 1,048,576 bytes per
     * read/write.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private static Logger LOGGER = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Holds only static members, so it is never instantiated.
     */
    private FileDataStore2(){};

    public static boolean isStoredOnFileSystem(ConnectionPool pool) throws SQLException {
        // Starts the local store's cleanup on every check, before the test shortcut and the
        // database query, so any caller that asks where data lives also starts that cleanup.
        localFileStore.startCleanup(pool);
        if(TestGeneious.isRunningTest() && useFileSystemInTests) {
            return true;
        }
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            // No metadata row, or any value other than the exact, case-sensitive text "true",
            // means database storage.
            ResultSet results = connection.query("SELECT value FROM metadata WHERE identifier = '" + FILE_SYSTEM_STORAGE_KEY + "'");
            boolean fileSystemStorage = results.next() && Boolean.TRUE.toString().equals(results.getString("value"));
            results.close();
            return fileSystemStorage;
        }
        finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * Flag used only by tests to simulate storing on the file system
     * NOTE: This is not threadsafe!
     */
    static boolean useFileSystemInTests = false;

    public static void setStoredOnFileSystem(ConnectionPool pool, boolean storeOnFileSystem) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            // Only updates an existing row; if the metadata row is missing, updated is 0 and the
            // method throws instead of inserting one.
            DbStatement statement = connection.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            statement.setParameter(1, Boolean.valueOf(storeOnFileSystem).toString());
            statement.setParameter(2, FILE_SYSTEM_STORAGE_KEY);
            int updated = statement.executeUpdate();
            if(updated != 1) {
                throw new DatabaseServiceException("Failed to update setting", false);
            }
        }
        finally {
            pool.releaseConnection(connection);
        }
    }

    static void updateDocumentFileData(ConnectionPool connectionPool,
                                       URN documentUrn, Map<Integer, TrackedInputStream> insertFileData,
                                       Collection<Integer> linkExistingFileData) throws SQLException, DatabaseServiceException {
        // Existing ids are linked first, so they are already referenced when the unlink step below
        // schedules cleanup. Example: the document is linked to {1,2,3}, insertFileData has key 4
        // and linkExisting is {2}; the unlink set is {1,3}; after storing 4 and linking it, the
        // document ends up linked to {2,4}.
        linkFileDataToDocument(connectionPool, documentUrn, linkExistingFileData);

        List<Integer> unlinkFileData = getDocumentFileDataIds(connectionPool, documentUrn);
        // getDocumentFileDataIds returns a fresh mutable list, so removing from it here does not
        // touch anything shared.
        unlinkFileData.removeAll(insertFileData.keySet());
        unlinkFileData.removeAll(linkExistingFileData);
        unlinkFileDataFromDocument(connectionPool, documentUrn, unlinkFileData);

        storeFileData(connectionPool, insertFileData);
        linkFileDataToDocument(connectionPool, documentUrn, insertFileData.keySet());
    }

    /**
     * Inserts the file data, bearing in mind existing data. Does not do any cleaning up.
     * @param connectionPool the pool
     * @param dataToInsert The id and data to insert (key is id)
     */
    public static void storeFileData(ConnectionPool connectionPool, Map<Integer, TrackedInputStream> dataToInsert) throws SQLException, DatabaseServiceException {
        // Returns before the storage-mode query so that an empty insert never touches the metadata
        // table.
        if(dataToInsert.isEmpty()) {
            return;
        }
        try {
            // Picks exactly one back end per call: the file system if the metadata flag is set,
            // otherwise large objects on PostgreSQL, otherwise a binary column for any other
            // vendor.
            if(isStoredOnFileSystem(connectionPool)) {
                localFileStore.storeFileData(connectionPool, dataToInsert);
            } else if(connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
                storeLargeObjects(connectionPool, dataToInsert);
            } else {
                storeFileDataAsBytes(connectionPool, dataToInsert);
            }
        }
        finally {
            // Every supplied stream is closed whether or not storing succeeded, so callers hand
            // over ownership of the streams.
            for (TrackedInputStream inputStream : dataToInsert.values()) {
                GeneralUtilities.attemptClose(inputStream);
            }
        }
    }

    /**
     * You should normally use {@link #updateDocumentFileData(ConnectionPool, URN, Map, java.util.Collection)} instead
     */
    private static void linkFileDataToDocument(ConnectionPool connectionPool, URN documentUrn, Collection<Integer> fileDataIds)
            throws SQLException, DatabaseServiceException
    {
        if(fileDataIds.isEmpty()) {
            return;
        }
        List<Integer> linkFileData = new ArrayList<Integer>(fileDataIds);
        // Ids the document already links are dropped first, so the same (urn, id) pair is never
        // inserted twice.
        linkFileData.removeAll(getDocumentFileDataIds(connectionPool, documentUrn));

        String urn = documentUrn.toString();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DbStatement statement = connection.prepareStatement("INSERT INTO document_to_file_data VALUES(?,?)");
            for (Integer id : linkFileData) {
                statement.setParameter(1, urn);
                statement.setParameter(2, id);
                // Each insert must add exactly one row; the first failure aborts, and pairs
                // inserted before it stay in the table.
                if(statement.executeUpdate() != 1) {
                    throw new DatabaseServiceException("Failed to add file data to document record in database for file id=" + id, false);
                }
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static void storeFileDataAsBytes(ConnectionPool connectionPool, Map<Integer, TrackedInputStream> dataToInsert) throws SQLException {
        // Existing ids are read once, on a separate pooled connection, to decide between insert
        // and update for each entry.
        List<Integer> existingIds = getAllFileDataIds(connectionPool);

        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();

            // The two statements take their parameters in opposite orders: the insert takes (id,
            // data) and the update takes (data, id). This is why parameterIndex is 2 for an insert
            // and 1 for an update.
            DbStatement insertStatement = connection.prepareStatement("INSERT INTO document_file_data(id, data, local_file_size) VALUES(?,?,0)");
            DbStatement updateStatement = connection.prepareStatement("UPDATE document_file_data SET data = ?, local_file_path=NULL, local_file_size=0  WHERE id = ?");

            for (Map.Entry<Integer, TrackedInputStream> entry : dataToInsert.entrySet()) {
                DbStatement statement;
                int parameterIndex = 0;
                if (existingIds.contains(entry.getKey())) {
                    statement = updateStatement;
                    parameterIndex = 1;
                    statement.setParameter(2, entry.getKey());
                } else {
                    statement = insertStatement;
                    statement.setParameter(1, entry.getKey());
                    parameterIndex = 2;
                }
                // The declared length comes from the stream's totalBytes, narrowed to int.
                statement.setBinaryStream2(parameterIndex, new BufferedInputStream(entry.getValue()), (int) entry.getValue().totalBytes);
                int result = statement.executeUpdate();
                // Each statement must change exactly one row; both zero rows and more than one row
                // abort the loop.
                if (result > 1) {
                    throw new IllegalStateException("Inserted multiple rows when trying to insert one");
                } else if (result == 0) {
                    throw new IllegalStateException("Did not insert row");
                }
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static void unlinkFileDataFromDocument(ConnectionPool connectionPool, URN documentUrn, List<Integer> unlinkFileData) throws SQLException {
        // Returns early so that an empty unlink neither prepares a statement nor schedules
        // cleanup.
        if(unlinkFileData.isEmpty()) {
            return;
        }
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            if(!unlinkFileData.isEmpty()) {
                String statementText = "DELETE FROM document_to_file_data WHERE document_urn = ? AND file_data_id IN (";
                // Builds one placeholder per id. For three ids the clause becomes "IN (?,?,?)",
                // the URN binds to parameter 1 and the ids bind to 2 to 4, leaving parameterNo at
                // 4, so 3 deletions are expected.
                for(int i = 0; i < unlinkFileData.size(); i++) {
                    statementText += (i != 0 ? ",?" : "?");
                }
                statementText += ")";
                DbStatement statement = connection.prepareStatement(statementText);
                int parameterNo = 1;
                statement.setParameter(parameterNo, documentUrn.toString());
                for (Integer id : unlinkFileData) {
                    statement.setParameter(++parameterNo, id);
                }
                int deleteCount = statement.executeUpdate();
                if(deleteCount != parameterNo - 1) {
                    DebugUtilities.reportProblem("Tried to delete " + parameterNo + " file_data entries, but only deleted " + deleteCount);
                }
            }
            // Unlinked data is not deleted here; the scheduled cleanup removes it only once no
            // document references it and its retention period has passed.
            scheduleUnusedFileDataCleanup(connectionPool);
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Background mode adds a 15 second wait before each attempt and wraps each attempt in a
     * transaction; foreground mode does neither and runs in the caller's thread.
     */
    private static boolean runCleanupInBackground = true;

    /**
     * Allows tests to force the background cleanup to run in the foreground for all cleanup started after calling this method
     *
     * @param cleanupInBackground if true then cleanup runs in background (standard behaviour). If false, cleanup happens in the calling thread.
     */
    static void setCleanupInBackgroundForTests(boolean cleanupInBackground) {
        // Throws outside tests, so production code cannot switch cleanup to the caller's thread.
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This should only be set in a test");
        }
        runCleanupInBackground = cleanupInBackground;
    }

    /**
     * Set while a cleanup is pending or running, so that calls arriving in the meantime are
     * ignored rather than queued.
     */
    private static final AtomicBoolean cleanupScheduled = new AtomicBoolean(false);
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes of retention for data that no document
     * references any more.
     */
    public static final long UNUSED_DATA_MAX_AGE_MILLIS = 1000 * 60 * 30;
    public static void scheduleUnusedFileDataCleanup(final ConnectionPool connectionPool) {
        // getAndSet makes the check and the claim one atomic step, so only one of several
        // concurrent callers creates the cleanup task.
        if(!cleanupScheduled.getAndSet(true)) {
            
            Runnable cleanup = new Runnable() {
                public void run() {
                    int tries = 0;
                    SQLException lastFailure = null;
                    // At most 5 attempts; in background mode each one waits 15 s first, so a full
                    // run of failures spans at least 75 s.
                    while(tries++ < 5) {
                        if (runCleanupInBackground) {
                            ThreadUtilities.sleep(15000);
                        }
                        DatabaseConnection connection = null;
                        try {
                            connection = connectionPool.getConnection();
                            if (runCleanupInBackground) {
                                connection.beginTransaction();
                            }
                            deleteUnusedFileData(connectionPool);
                            if (runCleanupInBackground) {
                                connection.commit();
                            }
                        } catch (SQLException e) {
                            // Returns without retrying when no connection could be obtained or the
                            // connection is still open; only a failure that left the connection
                            // closed is recorded for another attempt.
                            if (connection == null || connection.isOpen()) //unrecoverable, return;
                            {
                                return;
                            }
                            lastFailure = e;
                            // continue still runs the finally block below, so the connection is
                            // released and the flag cleared before the next attempt.
                            continue;
                        } finally {
                            connectionPool.releaseConnection(connection);
                            // The flag is cleared after every attempt, successful or not, so a
                            // later call can schedule a new cleanup even while retries continue.
                            cleanupScheduled.set(false);
                        }
                        return;
                    }
                    // Reached only after all 5 attempts ended in a retryable failure; the error
                    // goes to a dialog when there is a user interface and to the log when
                    // headless.
                    if(lastFailure != null) {
                        if(!Geneious.isHeadless()) {
                            ErrorDialog.show("Failed to purge unused file data from " + connectionPool.getVendor() + " database, tried 5 times.  Last error was: " + lastFailure.getMessage(), lastFailure);
                        } else {
                            LOGGER.log(Level.WARNING, "Failed to clean up unused file data", lastFailure);
                        }
                    }
                }
            };

            if(runCleanupInBackground) {
                new Thread(cleanup, "Clean up unused file data entries").start();
            } else {
                cleanup.run();
            }
        }
    }

    /**
     * Deletes all file data not used by any documents.
     * @param connectionPool datastore connection pool
     */
    private static void deleteUnusedFileData(ConnectionPool connectionPool) throws SQLException {
        DatabaseConnection connection = null;
        try {
            long start = DebugUtilities.startTiming();
            connection = connectionPool.getConnection();
            // Uses the server's clock rather than the local one, so the cutoff matches the
            // last_needed timestamps written by the server.
            long serverTime = connectionPool.getServerTime();
            // A row qualifies only if no document links it and it was never marked as needed or
            // was last needed before the cutoff. Example: at server time T, a row last needed at T
            // minus 40 minutes is deleted, while one needed at T minus 10 minutes is kept.
            String where = " WHERE id NOT IN (SELECT DISTINCT(file_data_id) FROM document_to_file_data) AND (last_needed IS NULL OR last_needed < ?)";
            if(connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
                // PostgreSQL needs its own path because the large object each row points to must
                // be deleted along with the row.
                deleteUnusedLargeObjects(connectionPool, where, serverTime - getRetentionMillis());
            } else {
                DbStatement statement = connection.prepareStatement("SELECT id FROM document_file_data" + where);
                statement.setParameter(1, new Timestamp(serverTime - getRetentionMillis()));
                ResultSet result = statement.executeQuery();
                DbStatement deleteEntry = connection.prepareStatement("DELETE FROM document_file_data WHERE id = ?");
                int deleteCount = 0;
                // Deletes row by row and sums the counts only for the fine-level log message.
                while(result.next()) {
                    deleteEntry.setParameter(1, result.getInt("id"));
                    deleteCount += deleteEntry.executeUpdate();
                }
                LOGGER.fine("Deleted " + deleteCount + " obsolete file data entries");
            }
            // Logs the whole cleanup if it took more than 200 ms.
            DebugUtilities.logIfSlow(start, 200, "removing unused file data");
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static long testRetentionOverride = -1;

    /**
     * Used to force the retention period to expire under tests.  Has no effect if not running in a test. Calling tests <b>must</b> restore the settings on tear down
     * @param retentionMillis The number of millis that file data is retained after it is no longer needed.  Set to -1 to restore default behaviour.
     */
    static void setRetentionForTests(long retentionMillis) {
        // Outside tests the call is silently ignored, so the 30 minute default cannot be changed
        // in production.
        if(TestGeneious.isRunningTest()) {
            testRetentionOverride = retentionMillis;
        }
    }

    /**
     * The number of milliseconds that file data that is no longer needed is retained.
     * @return The number of millis before file data is eligible to be removed from the server.
     */

    private static long getRetentionMillis() {
        // -1 is the sentinel for "no override", so a test that sets 0 makes everything
        // unreferenced eligible immediately.
        if(TestGeneious.isRunningTest() && testRetentionOverride != -1) {
            return testRetentionOverride;
        }
        return UNUSED_DATA_MAX_AGE_MILLIS;
    }

    /**
     * maxAge holds a cutoff instant (server time minus retention), not a duration; it binds to the
     * last_needed comparison in where.
     */
    private static void deleteUnusedLargeObjects(ConnectionPool connectionPool, String where, long maxAge) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            LargeObjectManager manager = ((PGConnection)connection.getRawConnection()).getLargeObjectAPI();
            DbStatement deleteEntry = connection.prepareStatement("DELETE FROM document_file_data WHERE id = ?");

            String selectStatement = "SELECT id, data FROM document_file_data";

            // On server major version 9 and above, the join with pg_largeobject_metadata restricts
            // the result to large objects owned by the current user, so rows whose objects belong
            // to another user are neither unlinked nor deleted.
            if(connection.getRawConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                //for postgres 9 need to check that we have permission to delete the large objects
                selectStatement += " FD INNER JOIN pg_largeobject_metadata MD ON FD.data = MD.oid AND lomowner IN (select usesysid FROM pg_user where usename = CURRENT_USER)";
            }
            DbStatement statement = connection.prepareStatement(selectStatement + where);
            statement.setParameter(1, new Timestamp(maxAge));

            ResultSet result = statement.executeQuery();
            while (result.next()) {
                long id = result.getLong("data");
                if(id != 0) { //zero is an invalid large object id
                    // The large object is removed before its row, so a row never points to an
                    // object that has already been deleted.
                    manager.delete(id);
                }
                deleteEntry.setParameter(1, result.getInt("id"));
                deleteEntry.executeUpdate();
            }
        }
        finally {
            connectionPool.releaseConnection(connection);            
        }
    }

    /**
     * Returns the ids in the order the database returns them, in a new mutable list, which
     * updateDocumentFileData edits in place.
     */
    static List<Integer> getDocumentFileDataIds(ConnectionPool connectionPool, URN document) throws SQLException {
        List<Integer> idList = new ArrayList<Integer>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DbStatement statement = connection.prepareStatement("SELECT file_data_id FROM document_to_file_data WHERE document_urn = ?");
            statement.setParameter(1, document.toString());
            ResultSet result = statement.executeQuery();
            while(result.next()) {
                idList.add(result.getInt("file_data_id"));
            }
            return idList;
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Reads every id in the table; storeFileDataAsBytes uses the list only to decide between
     * insert and update.
     */
    static List<Integer> getAllFileDataIds(ConnectionPool connectionPool) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            ResultSet result = connection.prepareStatement("SELECT id FROM document_file_data").executeQuery();
            while(result.next()) {
                ids.add(result.getInt("id"));
            }
            return ids;
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static void storeLargeObjects(ConnectionPool connectionPool, Map<Integer, TrackedInputStream> insertFileData) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();

            LargeObjectManager manager = ((PGConnection)connection.getRawConnection()).getLargeObjectAPI();
            LOGGER.finest("About to insert " + insertFileData.size() + " large objects into database");
            // In this map a missing key means no row exists, while a key mapped to null means a
            // row exists with no large object; the branches below depend on that difference.
            Map<Integer, Long> existingLargeObjectIds = getLargeObjectIdsByFileDataId(connectionPool);
            DbStatement insertStatement = connection.prepareStatement("INSERT INTO document_file_data(id,data) VALUES(?,?)");
            DbStatement updateStatement = connection.prepareStatement("UPDATE document_file_data SET data=?, local_file_path=NULL, local_file_size=NULL WHERE id = ?");
            for (Map.Entry<Integer, TrackedInputStream> file : insertFileData.entrySet()) {
                long start = System.currentTimeMillis();
                Integer fileDataId = file.getKey();
                Long objectId = existingLargeObjectIds.get(fileDataId);
                // A null here covers both of those cases, and a new large object is created for
                // either one.
                if (objectId == null) { //it didn't already exist in the database
                    objectId = manager.createLO();
                    DbStatement statement;
                    // containsKey separates them: an existing row with data 0 is updated to point
                    // to the new object, and a missing row is inserted.
                    if(existingLargeObjectIds.containsKey(fileDataId)) {
                        statement = updateStatement;
                        statement.setParameter(1, objectId);
                        statement.setParameter(2, fileDataId);
                    } else {
                        statement = insertStatement;
                        statement.setParameter(1, fileDataId);
                        statement.setParameter(2, objectId);
                    }

                    if (statement.executeUpdate() == 1) {
                    }
                    else {
                        throw new IllegalStateException("Could not insert file data record");
                    }
                }

                // When objectId came from the map, the existing large object is reused and opened
                // for writing rather than replaced.
                LargeObject largeObject = manager.open(objectId, LargeObjectManager.WRITE);

                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(file.getValue());
                    int bytesRead;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Copies in 1 MiB chunks and stops as soon as read returns 0 or -1.
                    while((bytesRead = in.read(buffer)) > 0) {
                        largeObject.write(buffer, 0, bytesRead);
                    }
                }
                finally {
                    GeneralUtilities.attemptClose(in);
                    // The large object is closed in finally even when reading the input fails, and
                    // the IOException then becomes a DatabaseServiceException at the outer catch.
                    largeObject.close();
                }
                if(connection.getRawConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                    // On version 9 and above, large objects are only usable by their owner unless
                    // granted, so each new or rewritten object is opened to PUBLIC for other users
                    // of the database.
                    connection.executeSql("GRANT ALL ON LARGE OBJECT " + objectId + " TO PUBLIC");
                }

                LOGGER.finest("Took " + (System.currentTimeMillis() - start) + " ms to insert large object");
            }
        }
        catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Check if large objects aren't granted permissions, and if not then grant them so every user can access them.
     * @param connectionPool The database pool
     * @throws SQLException A database error occurred
     */
    public static void correctLargeObjectPermissions(ConnectionPool connectionPool) throws SQLException {
        // Only PostgreSQL stores large objects, so other vendors have nothing to correct.
        if(connectionPool.getVendor() != DatabaseVendor.POSTGRESQL) {            
            return;
        }
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            if(connection.getRawConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                long start = System.currentTimeMillis();
                Set<Long> largeObjects = findLargeObjectsNotGranted(connectionPool);
                if(!largeObjects.isEmpty()) {
                    LOGGER.fine("Correcting permissions for " + largeObjects.size() + " large objects owned by user");
                    for (Long largeObject : largeObjects) {
                        try {
                            // Each grant that fails is logged and skipped, so one bad object does
                            // not stop the rest from being corrected.
                            connection.executeSql("GRANT ALL ON LARGE OBJECT " + largeObject + " TO PUBLIC");
                        } catch (SQLException e) {
                            LOGGER.log(Level.WARNING, "Failed to change permissions of large object " + largeObject, e);
                        }
                    }
                    LOGGER.fine("Took " + (System.currentTimeMillis() - start) + "ms correcting permissions");
                }
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     *
     * @param connectionPool the connection pool
     * @return A set of large object ids that are owned by the current user and are not granted to PUBLIC
     */
    private static Set<Long> findLargeObjectsNotGranted(ConnectionPool connectionPool) throws SQLException {
        // Only checked when assertions are enabled; the query below uses PostgreSQL system
        // catalogs.
        assert connectionPool.getVendor() == DatabaseVendor.POSTGRESQL;
        Set<Long> ids = new HashSet<Long>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            // Only objects referenced by document_file_data and owned by the current user are
            // checked, since other users' objects cannot be granted from this account.
            DbStatement statement = connection.prepareStatement("Select oid,lomacl from pg_largeobject_metadata WHERE oid IN (SELECT data FROM document_file_data) AND lomowner IN (SELECT usesysid FROM pg_user WHERE usename = CURRENT_USER)");
            ResultSet results = statement.executeQuery();
            while(results.next()) {
                boolean granted = false;
                String permissions = results.getString("lomacl");
                // A null ACL leaves granted false, so such objects are returned for granting.
                if(permissions != null) {
                    // Splits the ACL text on commas and checks each entry separately.
                    String[] permissionGrants = permissions.split(",");
                    for (String grant : permissionGrants) {
                        //a grant with no role name before "=" is granted to PUBLIC; read and write are required
                        if(grant.startsWith("=rw")) { 
                            granted = true;
                        }
                    }
                }
                if(!granted) {
                    ids.add(results.getLong(1));
                }
            }
            return ids;
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     *
     * @param connectionPool The database
     * @return a map keyed by document_file_data table id -> the large object data from the data column
     * @throws SQLException A database error occured
     */
    private static Map<Integer, Long> getLargeObjectIdsByFileDataId(ConnectionPool connectionPool) throws SQLException {
        // Only checked when assertions are enabled; the map is used only by the large object path.
        assert connectionPool.getVendor() == DatabaseVendor.POSTGRESQL;
        DatabaseConnection connection = null;
        try {
            Map<Integer, Long> ids = new HashMap<Integer, Long>();
            connection = connectionPool.getConnection();
            ResultSet results = connection.query("SELECT id, data FROM document_file_data");
            while(results.next()) {
                long dataId = results.getLong("data");
                // data 0 is stored as a null value under a present key rather than left out, so
                // callers can still tell that the row exists.
                ids.put(results.getInt("id"), dataId == 0 ? null : dataId);
            }
            return ids;
            
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }



    private static final FileDataStore localFileStore = new FileDataStore();
    /**
     * One FilePathCache per ServerConnection, created on first use and shared by all later callers
     * for that connection.
     */
    private static final Map<ServerConnection, FilePathCache> handlers = new HashMap<ServerConnection, FilePathCache>();

    private static FilePathCache getHandler(ServerConnection serverConnection) {
        // The check and the insertion happen under the map's lock, so concurrent callers for the
        // same connection get the same handler.
        synchronized (handlers) {
            FilePathCache handler = handlers.get(serverConnection);
            if(handler == null) {
                handler = new FilePathCache(serverConnection);
                handlers.put(serverConnection, handler);
            }
            return handler;
        }
    }

    private static Map<String, String> saveFileData(ServerConnection connection, List<String> localIds, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        // Returns the map from local file data name to server name that storeXmlFileData uses to
        // rewrite the XML.
        return getHandler(connection).getFilePaths(connection, localIds, progress);
    }

    public static File writeStreamToTempFile(InputStream stream) throws IOException {
        // The temporary file is created by FileUtilities.createTempFile with the "tmp" prefix and
        // ".data" suffix.
        return writeStreamToFile(stream, FileUtilities.createTempFile("tmp", ".data", true));
    }

    public static File writeStreamToFile(InputStream stream, File file) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            int bytesRead;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Stops at the first read that returns 0 or -1.
            while((bytesRead = stream.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            return file;
        }
        finally {
            GeneralUtilities.attemptClose(out);
            // Closes the input stream as well as the output, even when the copy fails, so the
            // caller must not reuse the stream.
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Reads a PostgreSQL large object, starting a transaction on the connection if none is active.
     */
    private static class LargeObjectInputStream extends InputStream {
        private LargeObject largeObject;
        private DatabaseConnection connection;
        /**
         * True only when this stream began the transaction, so close commits it and never commits
         * a transaction owned by the caller.
         */
        private boolean ownsTransaction = false;

        LargeObjectInputStream(DatabaseConnection connection, long longObjectId) throws SQLException {
            this.connection = connection;
            // PostgreSQL only allows large object access inside a transaction, so one is started
            // here if the connection has none.
            if(!connection.isInTransaction()) {
                connection.beginTransaction();
                ownsTransaction = true;
            }
            largeObject = ((PGConnection)connection.getRawConnection()).getLargeObjectAPI().open(longObjectId, LargeObjectManager.READ);
        }

        public int read() throws IOException {
            // Single-byte reads are refused; wrapping this stream in a BufferedInputStream keeps
            // callers on the array form.
            throw new UnsupportedOperationException("Use read(byte[], int, len) instead");
        }

        public int read(byte[] b, int off, int len) throws IOException {
            assert(connection.isOpen() || connection.isInTransaction());
            try {
                // The SQLException message is carried over into the IOException, but the exception
                // itself is not attached as its cause.
                return largeObject.read(b, off, len);
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }

        public void close() throws IOException {
            try {
                if(ownsTransaction) {
                    // A commit failure is only printed, so close still completes and does not
                    // throw it.
                    connection.commit();
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            super.close();
        }
    }

    static TrackedInputStream createLargeObjectData(ConnectionPool connectionPool, DatabaseConnection connection, long largeObjectId) throws SQLException {
        LargeObjectInputStream in = new LargeObjectInputStream(connection, largeObjectId);
        // A length of 0 marks the size as unknown; the pool and connection go to
        // ReleasingInputStream, which is why getFileData does not release the connection for this
        // result.
        return new TrackedInputStream(0 /* unknown */, new ReleasingInputStream(connectionPool, connection, in));
    }

    public static TrackedInputStream getFileData(ConnectionPool connectionPool, int id) throws SQLException, DatabaseServiceException {
        TrackedInputStream data = null;
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            // Builds the column list by vendor. PostgreSQL selects "data,local_file_path", MySQL
            // selects "length(data), local_file_path", and any other vendor selects "length(data),
            // data,local_file_path", where the vendor's length function fills the length slot. On
            // every non-PostgreSQL vendor, column 1 is therefore the length.
            DbStatement statement = connection.prepareStatement("SELECT " +
                    (connectionPool.getVendor() == DatabaseVendor.POSTGRESQL ? "" : (connectionPool.getVendor().getLengthFunction() + "(data), ")) +
                    (connectionPool.getVendor() == DatabaseVendor.MYSQL ? "" : "data,") +
                    "local_file_path FROM " + "document_file_data" + " WHERE id = ?");
            statement.setParameter(1, id);
            ResultSet resultSet = statement.executeQuery();
            // With no matching row, data stays null, the connection is released and the method
            // returns null.
            if (resultSet.next()) {
                String localPath = resultSet.getString("local_file_path");
                // A non-null local path means the bytes live in FileDataStore's folder and not in
                // the database; the length is taken from the file itself.
                if (localPath != null) {
                    try {
                        File file = new File(FileDataStore.getFileDataFolder(), localPath);
                        data = new TrackedInputStream(file.length(), localFileStore.openFileStream(file));
                    } catch (FileNotFoundException e) {
                        throw new DatabaseServiceException(e, e.getMessage(), false);
                    }
                } else {
                    if (connectionPool.getVendor() == DatabaseVendor.MYSQL) {
                        //get the length, then close the result set
                        long length = resultSet.getLong(1);
                        // The result set is closed before returning; DocumentFileInputStream
                        // receives only the pool, the id and the length, so this connection can be
                        // released at once.
                        resultSet.close();
                        data = new TrackedInputStream(length, new DocumentFileInputStream(connectionPool, id, length));
                    } else {
                        data = readFileDataFromResultSet(connectionPool, connection, resultSet);
                    }
                }
            }
        } finally {
            //the connection stays open while the returned stream still reads from it
            if (data == null || !(data.wrapped instanceof ReleasingInputStream)) {
                // Releases the connection unless the returned stream holds it. This covers a null
                // result, a local file and the MySQL path, as well as a non-PostgreSQL row whose
                // data column is null.
                connectionPool.releaseConnection(connection);
            }
        }
        return data;
    }

    private static TrackedInputStream readFileDataFromResultSet(ConnectionPool connectionPool, DatabaseConnection connection, ResultSet resultSet) throws SQLException {
        if (connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
            // On PostgreSQL, the data column holds the large object id, not the bytes.
            return createLargeObjectData(connectionPool, connection, resultSet.getLong("data"));
        }
        // Column 1 is the length expression that getFileData puts first for non-PostgreSQL
        // vendors.
        int length = resultSet.getInt(1);
        InputStream binaryStream = resultSet.getBinaryStream("data");
        if (binaryStream != null) {
            return new TrackedInputStream(length, new ReleasingInputStream(connectionPool, connection, binaryStream));
        }
        //no data stored, so return an empty stream
        return new TrackedInputStream(0, new InputStream() {
            @Override
            public int read() throws IOException {
                return -1;
            }
        });
    }

    static XMLOutputter createXmlOutputter(Map<String, String> oldNewFileDataNamesMap) {
        return new FileDataXmlOutputter(oldNewFileDataNamesMap);
    }

    /**
     * Rewrites xmlFileData values only in the printed text and leaves the element itself
     * unchanged, unlike replaceXmlFileData.
     */
    private static class FileDataXmlOutputter extends XMLOutputter {
        private Map<String, String> fileNamesByAttribute;
        FileDataXmlOutputter(Map<String, String> fileNamesByAttribute) {
            super(XmlOutputs.createPrettyFormat());
            this.fileNamesByAttribute = fileNamesByAttribute;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces) throws IOException {
            List<Attribute> amendedAttributes = new ArrayList<Attribute>();
            for (Object attribute : attributes) {
                // Only Attribute instances are added to the new list, so any other object in the
                // list is left out of the output.
                if (attribute instanceof Attribute) {
                    Attribute fileDataAttribute = (Attribute) attribute;
                    if (fileDataAttribute.getName().equals("xmlFileData")) {
                        String newAttributeValue = fileNamesByAttribute.get(fileDataAttribute.getValue());
                        // A value with no entry in the map is printed unchanged instead of
                        // failing.
                        if(newAttributeValue != null) {
                            fileDataAttribute = new Attribute("xmlFileData", newAttributeValue);
                        }
                    }
                    amendedAttributes.add(fileDataAttribute);
                }
            }
            super.printAttributes(out, amendedAttributes, parent, namespaces);
        }
    }

    public static void clearLocalFileStore() {
        // Only stops the local store's cleanup; the handler map and the cleanup flag are not
        // reset.
        localFileStore.stopCleanup();
    }

    /**
     * Resolves any file data referenced in the xml and replaces the references with the resolved names
     *
     * @param connection the server connection
     * @param xml the xml with file data defined
     * @throws java.sql.SQLException if a connection error occurred
     * @throws java.io.IOException if an I/O error occurred
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if there was a problem working with the file data.
     */
    static void storeXmlFileData(ServerConnection connection, Element xml, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        // Names come from the element and all its descendants; with none, no server work is done
        // and the XML is left as it is.
        List<String> currentFileDataNames = getXmlFileDataNames(xml);
        if(!currentFileDataNames.isEmpty()) {
            Map<String, String> oldNewMap = saveFileData(connection, currentFileDataNames, progress);
            // The rewrite is applied to the same element that was passed in, so the caller's tree
            // is changed.
            replaceXmlFileData(oldNewMap, xml);
        }
    }

    /**
     * Collects all the names of any file data referenced from the given xml and it's children
     * @param xml the xml to scan
     * @return all file data names.  May contain duplicates.
     */
    public static List<String> getXmlFileDataNames(Element xml) {
        List<String> fileDataNames = new NullIgnoringList<String>();
        // Names are collected depth-first, each element before its children, in document order.
        collectXmlFileDataNames(xml, fileDataNames);
        return fileDataNames;
    }

    /**
     * Map local file data ids to their server ids.
     *
     * @param fileDataIds the file data ids to resolve (file names)
     * @param connection the server
     * @return map of local id to server id
     */
    public static Map<String, Integer> resolveFileDataIds(List<String> fileDataIds, ServerConnection connection) throws DatabaseServiceException {
        // Asks the connection's shared FilePathCache for ids it already holds for these local
        // names.
        return getHandler(connection).findCachedIds(fileDataIds, connection);
    }

    private static void collectXmlFileDataNames(Element xml, List<String> namesList) {
        // getAttributeValue gives null for elements without the attribute; those values go into
        // the NullIgnoringList like any other.
        namesList.add(xml.getAttributeValue("xmlFileData"));
        for(Object childO : xml.getChildren()) {
            // Recursion depth equals the depth of the element tree.
            collectXmlFileDataNames((Element)childO, namesList);
        }
    }

    public static void replaceXmlFileData(Map<String, String> map, Element xml) {
        Attribute fileData = xml.getAttribute("xmlFileData");
        if(fileData != null) {
            String newName = map.get(fileData.getValue());
            if(newName == null) {
                // Throws at the first name missing from the map; elements already visited keep
                // their rewritten values, so the tree can be left partly rewritten.
                throw new IllegalStateException("There was no local file created for the file data associated with " + fileData.getValue());
            }
            xml.setAttribute("xmlFileData", newName);
        }
        // Rewrites depth-first: the element itself first, then each child in order.
        for(Object child : xml.getChildren()) {
            replaceXmlFileData(map, (Element)child);
        }
    }
}
