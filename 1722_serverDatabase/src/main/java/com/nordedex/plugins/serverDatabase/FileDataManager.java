package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.diagnostics.Diagnostics;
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

/**
 * Handles getting and setting of document file data on a server. File data is kept in the 'document_file_data'
 * table, either in the database (as a large object on PostgreSQL, otherwise as bytes in the 'data' column) or on
 * the server's file system, in which case 'local_file_path' refers to the stored file.
 */
public class FileDataManager {

    public static final String STORE_FILES_ON_FILE_SYSTEM_KEY =
            "store_document_file_data_on_server_file_system_rather_than_database";

    private static final int BUFFER_SIZE = 1024 * 1024;

    private static Logger LOGGER = Logger.getLogger(ServerDatabasePlugin.class.getName());


    /** Local file store for file data */
    private static FileDataCleaner localFileStore = new FileDataCleaner();

    /**
     * This class is static
     */
    private FileDataManager() {
    }

    static boolean testStoreOverride = false;

    /**
     *
     * @param connectionSource
     *  Source of connections to database
     * @return
     *  True if the server is configured to use the local file system to store file data for documents, rather than
     *  the database.
     * @throws java.sql.SQLException
     *  if there was a problem accessing the database
     */
    public static boolean isFileSystemStorageEnabled(DatabaseConnectionSource connectionSource) throws SQLException {
        // Called on every check so that the local file store is started whenever storage mode is
        // queried, even if database storage is then chosen.
        localFileStore.start(connectionSource);
        if (TestGeneious.isRunningTest() && testStoreOverride) {
            return true;
        }
        ConnectionWrapper conn = null;
        try {
            conn = connectionSource.getConnection();
            // The key is a compile-time constant, so concatenating it into the SQL is fixed text.
            // A missing metadata row yields false.
            ResultSet result = conn.executeQuery("SELECT value FROM metadata WHERE identifier = '" + STORE_FILES_ON_FILE_SYSTEM_KEY + '\'');
            // Only the exact string "true" enables file system storage; any other value or no row
            // means database storage.
            boolean returnValue = result.next() && Boolean.TRUE.toString().equals(result.getString("value"));
            result.close();
            return returnValue;
        } finally {
            connectionSource.releaseConnection(conn);
        }
    }

    /**
     * Specify whether the server will store sequence data on the server file system rather than in the database
     *
     * @param connectionSource Source of connections to the server database
     * @param enabled          True if you want the server to store file data on the file system
     * @throws SQLException             if there was a problem accessing the database
     * @throws DatabaseServiceException if the update could not be made
     */
    public static void setFileSystemStorageEnabled(DatabaseConnectionSource connectionSource, boolean enabled) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        PreparedStatementWrapper preparedStatement;
        try {
            connection = connectionSource.getConnection();
            preparedStatement = connection.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            preparedStatement.setParameter(1, Boolean.valueOf(enabled).toString());
            preparedStatement.setParameter(2, STORE_FILES_ON_FILE_SYSTEM_KEY);
            int rowsAffected = preparedStatement.executeUpdate();
            // The metadata row must already exist. The UPDATE never creates it, so a missing row
            // causes an exception rather than a silent no-op.
            if (rowsAffected != 1) {
                throw new DatabaseServiceException("Failed to update setting", false);
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Update the file data associated with a document
     *
     * @param connectionSource Source of connections to the server database
     * @param urn              The URN of the document
     * @param newFileData      A map from file data ids to new file data. The streams will be closed.
     * @param oldFileDataIds   Ids of existing file data that should stay linked to the document
     * @throws SQLException
     */
    static void replaceDocumentFileData(DatabaseConnectionSource connectionSource, URN urn, Map<Integer, FileDataContent> newFileData, Collection<Integer> oldFileDataIds) throws SQLException, DatabaseServiceException {
        // Links the ids to keep before anything is unlinked, so the purge scheduled by the unlink
        // below cannot see them as orphaned and delete them.
        linkFileDataToDocument(connectionSource, urn, oldFileDataIds);  // This prevents oldFileData being deleted prematurely
        List<Integer> currentFileDataIds = getFileDataIdsForDocument(connectionSource, urn);
        // Ids being saved now are left linked, so an id both current and in the new map is
        // overwritten in place rather than unlinked and relinked.
        currentFileDataIds.removeAll(newFileData.keySet());  // We don't want to delete recently saved file data
        currentFileDataIds.removeAll(oldFileDataIds);
        // Unlinking happens before the save, so the purge it schedules may run while the new data
        // is still being written. The new rows are only protected because the purge in background
        // mode sleeps 15 seconds first and only removes rows whose last_needed is older than the
        // unused age.
        unlinkFileDataFromDocument(connectionSource, urn, currentFileDataIds);

        // New data is linked only after it is stored, because linkFileDataToDocument requires the
        // file data rows to exist already.
        saveFileData(connectionSource, newFileData);
        linkFileDataToDocument(connectionSource, urn, newFileData.keySet());
    }

    /**
     * Create or update rows in the document file data table in the database, using the supplied streams to get the data.
     *
     * @param connectionSource Used to get connections to the database
     * @param newFileData      a Map from ids of document_file_data records in the database to streams supplying the
     *                         data that should be stored. The input streams will be closed.
     */
    public static void saveFileData(DatabaseConnectionSource connectionSource, Map<Integer, FileDataContent> newFileData) throws SQLException, DatabaseServiceException {
        if (newFileData.isEmpty()) {
            return;
        }
        try {
            if (isFileSystemStorageEnabled(connectionSource)) {
                localFileStore.storeFileData(connectionSource, newFileData);
            } else {
                if (connectionSource.getVendor() == DatabaseVendor.POSTGRESQL) {
                    saveLargeObjects(connectionSource, newFileData);
                } else {
                    saveFileDataAsBytes(connectionSource, newFileData);
                }
            }
        } finally {
            // Every stream is closed even when storing fails, which keeps the contract that the
            // caller's streams are always closed.
            for (FileDataContent content : newFileData.values()) {
                GeneralUtilities.attemptClose(content);
            }
        }
    }

    /**
     * Creates links between file data and a documents. The file data and documents must have already been uploaded.
     *
     * @param connectionSource used to get connection to the database
     * @param urnOfDocument    URN of the Document that the file data is being linked to
     * @param keysOfFileData   A collection containing the ids of the file data that should be linked to <code>urnOfDocument</code>
     * @throws SQLException if something goes wrong accessing the database
     */
    private static void linkFileDataToDocument(DatabaseConnectionSource connectionSource, URN urnOfDocument, Collection<Integer> keysOfFileData) throws SQLException, DatabaseServiceException {
        if (keysOfFileData.isEmpty()) {
            return;
        }
        // Copied so the caller's collection is not modified. Ids already linked are dropped so the
        // INSERT does not add a duplicate link row.
        List<Integer> toAdd = new ArrayList<Integer>(keysOfFileData);
        toAdd.removeAll(getFileDataIdsForDocument(connectionSource, urnOfDocument));

        String urnString = urnOfDocument.toString();
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            PreparedStatementWrapper preparedStatement = connection.prepareStatement("INSERT INTO document_to_file_data VALUES(?,?)");
            for (Integer fileDataId : toAdd) {
                preparedStatement.setParameter(1, urnString);
                preparedStatement.setParameter(2, fileDataId);

                int rowsAffected = preparedStatement.executeUpdate();
                if (rowsAffected != 1) {
                    throw new DatabaseServiceException("Failed to add file data to document record in database for file id=" + fileDataId, false);
                }
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Saves file data to the database as bytes in the 'data' column.  Called by {@link #saveFileData} when not using Postgres
     */
    private static void saveFileDataAsBytes(DatabaseConnectionSource connectionSource, Map<Integer, FileDataContent> newFileData) throws SQLException {
        // All ids are read up front to choose between UPDATE and INSERT for each entry. A row
        // created by another client between this read and the write makes the INSERT fail.
        List<Integer> currentIds = getAllFileDataIds(connectionSource);
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            PreparedStatementWrapper insertStatement = connection.prepareStatement("INSERT INTO document_file_data(id, data, local_file_size) VALUES(?,?,0)");
            // Clears local_file_path so getFileData reads the 'data' column instead of a file left
            // over from file system storage.
            PreparedStatementWrapper updateStatement = connection.prepareStatement("UPDATE document_file_data SET data = ?, local_file_path=NULL, local_file_size=0  WHERE id = ?");
            for (Map.Entry<Integer, FileDataContent> entry : newFileData.entrySet()) {
                PreparedStatementWrapper preparedStatement;
                int dataIndex;
                // In the UPDATE the data is parameter 1 and the id parameter 2; in the INSERT it
                // is the other way round. dataIndex follows that.
                if (currentIds.contains(entry.getKey())) {
                    dataIndex = 1;
                    updateStatement.setParameter(2, entry.getKey());
                    preparedStatement = updateStatement;
                } else {
                    insertStatement.setParameter(1, entry.getKey());
                    dataIndex = 2;
                    preparedStatement = insertStatement;
                }
                // The length is cast to int, so content longer than Integer.MAX_VALUE bytes would
                // pass a wrong length.
                preparedStatement.setStreamParameter(dataIndex, new BufferedInputStream(entry.getValue()), (int) entry.getValue().length);
                int executesUpdated = preparedStatement.executeUpdate();
                if (executesUpdated > 1) {
                    throw new IllegalStateException("Inserted multiple rows when trying to insert one");
                }
                if (executesUpdated == 0) {
                    throw new IllegalStateException("Did not insert row");
                }
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Deletes the links between the specified document and its file data. Also schedules a purge of file data
     * that is no longer used.
     *
     * @param connectionSource Source of connections to the server database
     * @param urn  URN of the document which the file data should be unlinked from.
     * @param keysOfFileData   A Collection containing the keys of file data that should be unlinked from the document.
     *                         This should be obtained from a call to getFileDataIdsForDocument()
     * @throws SQLException
     */
    private static void unlinkFileDataFromDocument(DatabaseConnectionSource connectionSource, URN urn, List<Integer> keysOfFileData) throws SQLException {
        if (keysOfFileData.isEmpty()) {
            return;
        }
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            // Always true here because of the early return above. Kept as a guard for the IN list,
            // which would be invalid SQL when empty.
            if (!keysOfFileData.isEmpty()) {
                String query = "DELETE FROM document_to_file_data WHERE document_urn = ? AND file_data_id IN (";
                // Builds one placeholder for each key, for example three keys give "IN (?,?,?)".
                for (int i = 0; i < keysOfFileData.size(); i++) {
                    query += (i != 0 ? ",?" : "?");
                }
                query += ')';
                PreparedStatementWrapper preparedStatement = connection.prepareStatement(query);
                // Parameter 1 is the URN and the keys fill parameters 2 onwards, so after the loop
                // index - 1 equals the number of keys.
                int index = 1;
                preparedStatement.setParameter(index, urn.toString());
                for (Integer key : keysOfFileData) {
                    index++;
                    preparedStatement.setParameter(index, key);
                }
                int removed = preparedStatement.executeUpdate();
                if (removed != index - 1) {
                    Diagnostics.reportProblem("Tried to delete " + index + " file_data entries, but only deleted " + removed);
                }
            }
            // Runs on every unlink. The purge itself returns at once if a cleanup is already
            // scheduled.
            purgeUnusedFileData(connectionSource);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    private static boolean runInBackground = true;
    
    static void setRunInBackground(boolean runInBackground) {
        if (!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This should only be set in a test");
        }
        FileDataManager.runInBackground = runInBackground;
    }

    private static final AtomicBoolean cleanUpScheduled = new AtomicBoolean(false);

    public static void purgeUnusedFileData(final DatabaseConnectionSource connectionSource) {
        // getAndSet lets only one caller schedule a cleanup at a time. Later calls are dropped
        // until the flag is cleared.
        if (!cleanUpScheduled.getAndSet(true)) {
            Runnable cleanUpThread = new Runnable() {
                @Override
                public void run() {
                    int tries = 0;
                    SQLException sqlException = null;
                    // Tries at most 5 times. Each background attempt waits 15 seconds first, which
                    // delays deletion and spaces out the retries.
                    while (tries++ < 5) {
                        if (runInBackground) {
                            ThreadUtilities.sleep(15000);
                        }
                        ConnectionWrapper connection = null;
                        try {
                            connection = connectionSource.getConnection();
                            // A transaction is used only in background mode, so that a cleanup
                            // running in the caller's thread (a test setting) does not start its
                            // own transaction on a connection that may be in use.
                            if (runInBackground) {
                                connection.beginTransaction();
                            }
                            deleteUnusedFileDataEntries(connectionSource);
                            if (runInBackground) {
                                connection.commitTransaction();
                            }
                            return;
                        } catch (SQLException e) {
                            // Retries only while the connection is still open. A closed connection
                            // means the source went away, so the thread gives up without
                            // reporting.
                            if (connection != null && !connection.isClosed()) {
                                sqlException = e;
                                continue;
                            }
                            return;
                        } finally {
                            connectionSource.releaseConnection(connection);
                            // Cleared after every attempt, so a purge requested while this one is
                            // retrying can start a second cleanup.
                            cleanUpScheduled.set(false);
                        }
                    }
                    if (sqlException != null) {
                        if (!Geneious.isHeadless()) {
                            ErrorUtilities.showError("Failed to purge unused file data from " + connectionSource.getVendor() + " database, tried 5 times.  Last error was: " + sqlException.getMessage(), sqlException);
                        } else {
                            LOGGER.log(Level.WARNING, "Failed to clean up unused file data", sqlException);
                        }
                    }
                }
            };
            if (runInBackground) {
                new Thread(cleanUpThread, "Clean up unused file data entries").start();
            } else {
                cleanUpThread.run();
            }
        }
    }

    private static void deleteUnusedFileDataEntries(DatabaseConnectionSource connectionSource) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            long time = Diagnostics.startTimer();
            connection = connectionSource.getConnection();
            // The cutoff uses the database's clock rather than the local one, so last_needed
            // values written by clients with different clocks are compared consistently.
            long databaseTime = connectionSource.getDatabaseTime();
            // A row is deleted only when no document links to it and it has not been needed within
            // the unused age. The single placeholder is the cutoff time.
            String extraQuery = " WHERE id NOT IN (SELECT DISTINCT(file_data_id) FROM document_to_file_data) AND (last_needed IS NULL OR last_needed < ?)";
            if (connectionSource.getVendor() == DatabaseVendor.POSTGRESQL) {
                deleteUnusedLargeObjects(connectionSource, extraQuery, databaseTime - getUnusedAgeMillis());
            } else {
                PreparedStatementWrapper query = connection.prepareStatement("SELECT id FROM document_file_data" + extraQuery);
                query.setParameter(1, new Timestamp(databaseTime - getUnusedAgeMillis()));
                ResultSet resultSet = query.executeQuery();
                PreparedStatementWrapper deleteIdQuery = connection.prepareStatement("DELETE FROM document_file_data WHERE id = ?");
                int rowsRemoved = 0;
                // Rows are deleted one at a time while the select result is still open.
                while (resultSet.next()) {
                    int oid = resultSet.getInt("id");
                    deleteIdQuery.setParameter(1, oid);
                    rowsRemoved += deleteIdQuery.executeUpdate();
                    if (TestGeneious.isRunningTest()) {
                        GeneralUtilities.println("Deleted unused file data entry from database: " + oid);
                    }
                }
                LOGGER.fine("Deleted " + rowsRemoved + " obsolete file data entries");
            }
            Diagnostics.logIfSlow(time, 200, "removing unused file data");
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    private static long unusedAgeOverrideMillis = -1;

    /**
     * The name says seconds but the value is stored and used as milliseconds. Ignored outside
     * tests.
     */
    static void setUnusedAgeMillis(long unusedAgeOverrideSeconds) {
        if (TestGeneious.isRunningTest()) {
            unusedAgeOverrideMillis = unusedAgeOverrideSeconds;
        }
    }

    private static long getUnusedAgeMillis() {
        // -1 means no override was set.
        if (TestGeneious.isRunningTest() && unusedAgeOverrideMillis != -1) {
            return unusedAgeOverrideMillis;
        }
        return DEFAULT_UNUSED_AGE_MILLIS;
    }

    /**
     * 30 minutes: 1000 * 60 * 30 = 1,800,000 ms.
     */
    public static final long DEFAULT_UNUSED_AGE_MILLIS = 1000L * 60L * 30L;

    /**
     * Deletes large objects from the database using the Postgres LargeObject API.
     */
    private static void deleteUnusedLargeObjects(DatabaseConnectionSource connectionSource, String extraQuery, long lastNeededCutoff) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            LargeObjectManager lobj = ((PGConnection) connection.getConnection()).getLargeObjectAPI();
            PreparedStatementWrapper deleteIdQuery = connection.prepareStatement("DELETE FROM document_file_data WHERE id = ?");
            String extraBitOfQuery = "";
            // pg_largeobject_metadata exists only from PostgreSQL 9. Before that every unused row
            // is selected, whoever owns its large object.
            if (connection.getConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                // Only select large objects owned by the current user
                extraBitOfQuery = " FD INNER JOIN pg_largeobject_metadata MD ON FD.data = MD.oid AND lomowner IN (select usesysid FROM pg_user where usename = CURRENT_USER)";
            }
            PreparedStatementWrapper selectIdsQuery = connection.prepareStatement("SELECT id, data FROM document_file_data" + extraBitOfQuery + extraQuery);
            selectIdsQuery.setParameter(1, new Timestamp(lastNeededCutoff));
            ResultSet resultSet = selectIdsQuery.executeQuery();
            while (resultSet.next()) {
                long oid = resultSet.getLong("data");
                // An oid of 0 means the row has no large object; the row is still deleted.
                if(oid != 0) {
                    lobj.delete(oid);
                }
                deleteIdQuery.setParameter(1, resultSet.getInt("id"));
                deleteIdQuery.executeUpdate();
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * @param connectionSource Source of connections to the server database
     * @param urnOfDocument    URN of the document whose file data is requested
     * @return the ids of all file data associated with the given document
     * @throws java.sql.SQLException if there was a problem accessing the database
     */
    static List<Integer> getFileDataIdsForDocument(DatabaseConnectionSource connectionSource, URN urnOfDocument) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            PreparedStatementWrapper preparedStatement;
            preparedStatement = connection.prepareStatement("SELECT file_data_id FROM document_to_file_data WHERE document_urn = ?");
            preparedStatement.setParameter(1, urnOfDocument.toString());
            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("file_data_id"));
            }
            return ids;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * @param connectionSource Source of connections to the server database
     * @return all file data ids in the database
     * @throws java.sql.SQLException if there was a problem accessing the database
     */
    static List<Integer> getAllFileDataIds(DatabaseConnectionSource connectionSource) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            ResultSet rs = connection.prepareStatement("SELECT id FROM document_file_data").executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("id"));
            }
            return ids;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Inserts LargeObjects into the database using the Postgres LargeObject API.  Called by {@link #saveFileData} when using Postgres
     *
     * @param newFileData documentFileData (id) mapped to FileDataContent for setting
     */
    private static void saveLargeObjects(DatabaseConnectionSource connectionSource, Map<Integer, FileDataContent> newFileData) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            LargeObjectManager lobj = ((PGConnection) connection.getConnection()).getLargeObjectAPI();
            LOGGER.finest("About to insert " + newFileData.size() + " large objects into database");
            // Maps every existing row, with a null value where a row has no large object. This
            // lets an existing row (UPDATE) be told apart from a new id (INSERT).
            Map<Integer, Long> connectedFileData = getLargeObjectIdsByFileData(connectionSource);
            PreparedStatementWrapper insertStatement = connection.prepareStatement("INSERT INTO document_file_data(id,data) VALUES(?,?)");
            PreparedStatementWrapper updateStatement = connection.prepareStatement("UPDATE document_file_data SET data=?, local_file_path=NULL, local_file_size=NULL WHERE id = ?");

            for (Map.Entry<Integer, FileDataContent> entry : newFileData.entrySet()) {
                long startTime = System.currentTimeMillis();
                Integer fileDataId = entry.getKey();
                Long lobjId = connectedFileData.get(fileDataId);
                // An existing large object is reused and written over from offset 0. Data beyond
                // the new length is not truncated.
                if (lobjId == null) {
                    lobjId = lobj.createLO();
                    if (connectedFileData.containsKey(fileDataId)) { // There is a row in the database without a large object associated with it
                        // Set the reference to the oid of the large object that we're about to write to, and tell the
                        // database that it is a large object now
                        updateStatement.setParameter(1, lobjId);
                        updateStatement.setParameter(2, fileDataId);
                        PreparedStatementWrapper preparedStatement = updateStatement;
                        if (preparedStatement.executeUpdate() != 1) {
                            throw new IllegalStateException("Could not insert file data record");
                        }
                    } else {
                        insertStatement.setParameter(1, fileDataId);
                        insertStatement.setParameter(2, lobjId);
                        PreparedStatementWrapper preparedStatement = insertStatement;
                        if (preparedStatement.executeUpdate() != 1) {
                            throw new IllegalStateException("Could not insert file data record");
                        }
                    }
                }

                // This write runs outside any transaction started here. The PostgreSQL large
                // object API needs autocommit off, which is left to the connection source.
                LargeObject largeObject = lobj.open(lobjId, LargeObjectManager.WRITE);
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(entry.getValue());   // Buffer the IO access
                    byte buf[] = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buf)) > 0) {                // Write the file to postgres
                        largeObject.write(buf, 0, len);
                    }
                } finally {
                    GeneralUtilities.attemptClose(in);
                    largeObject.close();
                }
                // Grant all users access to the new large object (only possible from PostgreSQL 9)
                if (connection.getConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                    connection.executeUpdate("GRANT ALL ON LARGE OBJECT " + lobjId + " TO PUBLIC");
                }
                LOGGER.finest("Took " + (System.currentTimeMillis() - startTime) + " ms to insert large object");
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Grants all users access to the large objects owned by the current user that are not yet readable and
     * writable by everyone. Does nothing unless the database is PostgreSQL 9 or later.
     *
     * @param connectionSource Source of connections to the server database
     * @throws SQLException if there was a problem accessing the database
     */
    public static void correctLargeObjectPermissions(DatabaseConnectionSource connectionSource) throws SQLException {
        if (connectionSource.getVendor() != DatabaseVendor.POSTGRESQL) return;

        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            if (connection.getConnection().getMetaData().getDatabaseMajorVersion() >= 9) {
                long starttime = System.currentTimeMillis();
                Set<Long> unpermittedLobjs = getUnpermittedLargeObjectIds(connectionSource);
                // Returns early when there is nothing to fix; the finally block still releases the
                // connection.
                if (unpermittedLobjs.isEmpty()) return;
                LOGGER.fine("Correcting permissions for " + unpermittedLobjs.size() + " large objects owned by user");
                for (Long lobjId : unpermittedLobjs) {
                    // A failure on one large object is logged and skipped, so the rest still get
                    // their permissions.
                    try {
                        connection.executeUpdate("GRANT ALL ON LARGE OBJECT " + lobjId + " TO PUBLIC");
                    } catch (SQLException e) {
                        LOGGER.log(Level.WARNING, "Failed to change permissions of large object " + lobjId, e);
                    }
                }
                LOGGER.fine("Took " + (System.currentTimeMillis() - starttime) + "ms correcting permissions");
            }
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    // Ids of file data large objects owned by the current user that are not readable and writable by everyone
    private static Set<Long> getUnpermittedLargeObjectIds(DatabaseConnectionSource connectionSource) throws SQLException {
        assert connectionSource.getVendor() == DatabaseVendor.POSTGRESQL;

        HashSet<Long> unpermittedLobjs = new HashSet<Long>();
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            PreparedStatementWrapper query = connection.prepareStatement("Select oid,lomacl from pg_largeobject_metadata WHERE oid IN (SELECT data FROM document_file_data) AND lomowner IN (SELECT usesysid FROM pg_user WHERE usename = CURRENT_USER)");
            ResultSet result = query.executeQuery();
            // The lomacl is a comma separated list of entries of the form grantee=privileges/grantor.
            // An entry with an empty grantee applies to all users.
            while (result.next()) {
                boolean permitted = false;
                String acl = result.getString("lomacl");
                if (acl != null) {
                    // An entry starting "=rw" has an empty grantee (all users) with read and
                    // write. A null ACL counts as unpermitted, so an explicit grant is added.
                    for (String item : acl.split(",")) {
                        if (item.startsWith("=rw")) permitted = true;
                    }
                }
                if (!permitted) unpermittedLobjs.add(result.getLong(1));
            }
            return unpermittedLobjs;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    // documentFileData (id) mapped to the oid of its large object, or null where the row has no large object
    private static Map<Integer, Long> getLargeObjectIdsByFileData(DatabaseConnectionSource connectionSource) throws SQLException {
        assert connectionSource.getVendor() == DatabaseVendor.POSTGRESQL;
        ConnectionWrapper connection = null;
        try {
            Map<Integer, Long> returnValue = new HashMap<Integer, Long>();
            connection = connectionSource.getConnection();
            ResultSet result = connection.executeQuery("SELECT id, data FROM document_file_data");
            while (result.next()) {
                long objectId = result.getLong("data");
                // getLong returns 0 for SQL NULL, so a missing large object and an oid of 0 are
                // both stored as null.
                returnValue.put(result.getInt("id"), objectId == 0 ? null : objectId);
            }
            return returnValue;
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }

    private static final Map<ServerLocation, FileDataHandler> fileDataHandlers = new HashMap<ServerLocation, FileDataHandler>();

    private static FileDataHandler getFileDataHandler(ServerLocation location) {
        // One handler for each server location, created lazily. The lock makes creation happen
        // once under concurrent calls.
        synchronized (fileDataHandlers) {
            FileDataHandler handler = fileDataHandlers.get(location);
            if (handler == null) {
                handler = new FileDataHandler(location);
                fileDataHandlers.put(location, handler);
            }
            return handler;
        }
    }

    /**
     * Download the given file data from a server.
     *
     * @param serverLocation   specifies the server from which the file data should be retrieved
     * @param downloadIds      Ids of the file data that should be downloaded
     * @param callback         a callback used for abandoning an operation or updating the UI
     * @return                 a Map from the downloaded file data keys to the local files created for them
     * @throws java.sql.SQLException if there was a problem accessing the database
     * @throws java.io.IOException   if there was a problem reading data from the server
     */
    private static Map<String, String> downloadFileData(ServerLocation serverLocation, List<String> downloadIds, ProgressListener callback) throws SQLException, IOException, DatabaseServiceException {
        FileDataHandler cache = getFileDataHandler(serverLocation);
        return cache.downloadFiles(serverLocation, downloadIds, callback);
    }

    public static File writeToTempFile(InputStream in) throws IOException {
        return writeStreamToFile(in, FileUtilities.createTempFile("tmp", ".data", true));
    }

    public static File writeStreamToFile(InputStream in, File file) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte buf[] = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) > 0) {  // Write the file
                out.write(buf, 0, len);
            }
            // Closed inside the try so a failure to flush is thrown. out is then set to null so
            // the finally block does not close it again.
            out.close();
            out = null;
            return file;
        } finally {
            GeneralUtilities.attemptClose(out);
            // The input stream is always closed, even on success, so callers must not reuse it.
            GeneralUtilities.attemptClose(in);
        }
    }

    private static class LargeObjectInputStream extends InputStream {
        private LargeObject largeObject;
        private ConnectionWrapper wrapper;
        private boolean ownsTransaction = false;

        LargeObjectInputStream(ConnectionWrapper wrapper, long lobjId) throws SQLException {
            this.wrapper = wrapper;
            // Large object reads need a transaction. One is started only when none is active, and
            // only that one is committed on close.
            if (!wrapper.isInTransaction()) {
                wrapper.beginTransaction();
                ownsTransaction = true;
            }
            largeObject = ((PGConnection) wrapper.getConnection()).getLargeObjectAPI().open(lobjId, LargeObjectManager.READ);
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are refused so every read goes through the buffered large object
            // read.
            throw new UnsupportedOperationException("Use read(byte[], int, len) instead");
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Reads must happen while the transaction that opened the large object is still open.
            assert wrapper.isClosed() || wrapper.isInTransaction();
            try {
                return largeObject.read(b, off, len);
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void close() throws IOException {
            try {
                if (ownsTransaction) {
                    wrapper.commitTransaction();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            super.close();
        }
    }

    static FileDataContent createLargeObjectData(DatabaseConnectionSource connectionSource, ConnectionWrapper connection, long oid) throws SQLException {
        InputStream imageFile = new LargeObjectInputStream(connection, oid);
        // Length 0 is passed because the large object size is not queried here.
        return new FileDataContent(0, new StreamFileDataSource(connectionSource, connection, imageFile));
    }

    public static FileDataContent getFileData(DatabaseConnectionSource connectionSource, int documentFileDataId) throws SQLException, DatabaseServiceException {
        FileDataContent streamAndLength = null;
        ConnectionWrapper connection = null;
        try {
            connection = connectionSource.getConnection();
            PreparedStatementWrapper preparedStatement = connection.prepareStatement("SELECT " +
                (connectionSource.getVendor() == DatabaseVendor.POSTGRESQL ? "" : (connectionSource.getVendor().getLengthFunction() + "(data), ")) +
                ((connectionSource.getVendor() == DatabaseVendor.MYSQL || connectionSource.getVendor() == DatabaseVendor.MARIADB) ? "" : "data,") +
                "local_file_path FROM " + "document_file_data" + " WHERE id = ?");
            preparedStatement.setParameter(1, documentFileDataId);
            ResultSet result = preparedStatement.executeQuery();
            if (result.next()) {
                String localFilePath = result.getString("local_file_path");
                // A local path takes priority over database data; the rows written for database
                // storage set it to NULL.
                if (localFilePath != null) {
                    try {
                        File file = new File(FileDataCleaner.getFileDataFolder(), localFilePath);
                        streamAndLength = new FileDataContent(file.length(), localFileStore.openTrackedStream(file));
                    } catch (FileNotFoundException e) {
                        throw new DatabaseServiceException(e, e.getMessage(), false);
                    }
                } else if (connectionSource.getVendor() == DatabaseVendor.MYSQL || connectionSource.getVendor() == DatabaseVendor.MARIADB) {
                    // Column 1 is the data length from the vendor's length function.
                    long maxAllowedPacket = result.getLong(1);
                    result.close();
                    streamAndLength = new FileDataContent(maxAllowedPacket, new LazyFileDataStream(connectionSource, documentFileDataId, maxAllowedPacket));
                } else {
                    streamAndLength = createFileDataFromResult(connectionSource, connection, result);
                }
            }
            return streamAndLength;
        }
        finally {
            // When the content streams from this connection, the connection stays held and
            // ownership passes to the StreamFileDataSource. Releasing it here would break the
            // stream.
            if (!(streamAndLength != null && streamAndLength.stream instanceof StreamFileDataSource)) {
                connectionSource.releaseConnection(connection);
            }
        }
    }

    private static FileDataContent createFileDataFromResult(DatabaseConnectionSource connectionSource, ConnectionWrapper connection, ResultSet resultSet) throws SQLException {
        FileDataContent content;
        if (connectionSource.getVendor() == DatabaseVendor.POSTGRESQL) {
            content = createLargeObjectData(connectionSource, connection, resultSet.getLong("data"));
        } else {
            int length = resultSet.getInt(1);
            InputStream binaryStream = resultSet.getBinaryStream("data");
            // A NULL 'data' column gives an empty stream instead of null.
            if (binaryStream != null) {
                content = new FileDataContent(length, new StreamFileDataSource(connectionSource, connection, binaryStream));
            } else {
                content = new FileDataContent(0, new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                });
            }
        }
        return content;
    }

    static void downloadXmlFileData(ServerLocation location, Element xml, ProgressListener callback) throws SQLException, IOException, DatabaseServiceException {
        List<String> fileDataIds = getFileDataKeys(xml);
        if (!fileDataIds.isEmpty()) {
            Map<String, String> documentFileDataToFiles = downloadFileData(location, fileDataIds, callback);
            replaceFileDataKeys(documentFileDataToFiles, xml);
        }
    }

    public static List<String> getFileDataKeys(Element xml) {
        // Elements without an xmlFileData attribute give null, which this list ignores.
        List<String> list = new NullIgnoringList();
        collectFileDataKeys(xml, list);
        return list;
    }

    public static Map<String, Integer> mapFileDataIds(List<String> hashes, ServerLocation serverLocation) throws DatabaseServiceException {
        FileDataHandler cache = getFileDataHandler(serverLocation);
        return cache.findCachedIds(hashes, serverLocation);
    }

    private static void collectFileDataKeys(Element xml, List<String> keys) {
        // Collects depth first from the element and all its descendants.
        keys.add(xml.getAttributeValue("xmlFileData"));
        for (Element element : (List<Element>) xml.getChildren()) {
            collectFileDataKeys(element, keys);
        }
    }

    public static void replaceFileDataKeys(Map<String, String> replacements, Element xml) {
        Attribute xmlFileDataAtt = xml.getAttribute("xmlFileData");
        if (xmlFileDataAtt != null) {
            String replacement = replacements.get(xmlFileDataAtt.getValue());
            // Every key found in the XML must have a replacement. The tree may already be partly
            // rewritten when this throws.
            if (replacement == null) {
                throw new IllegalStateException("There was no local file created for the file data associated with " + xmlFileDataAtt.getValue());
            }
            xml.setAttribute("xmlFileData", replacement);
        }
        for (Element element : (List<Element>) xml.getChildren()) {
            replaceFileDataKeys(replacements, element);
        }
    }

    static XMLOutputter createXmlOutputter(Map<String, String> replacements) {
        return new FileDataXmlOutputter(replacements);
    }

    /**
     * A class that can be used to write out XML, replacing the values of attributes called 'xmlFileData' with
     * specified values in addition to the automatic formatting performed by {@link XmlFormatting}
     */
    private static class FileDataXmlOutputter extends XMLOutputter {
        private Map<String, String> replacements;

        FileDataXmlOutputter(Map<String, String> replacements) {
            super(XmlFormatting.getFormat());
            this.replacements = replacements;
        }

        @Override
        protected void printAttributes(Writer out, List attributes,
                                       Element parent, NamespaceStack namespaces)
                throws IOException {

            List<Attribute> adjustedAttributes = new ArrayList<Attribute>();
            for (Object o : attributes) {
                // Anything in the list that is not an Attribute is dropped from the output.
                if (o instanceof Attribute) {
                    Attribute attribute = (Attribute) o;
                    if (attribute.getName().equals("xmlFileData")) {
                        String replacement = replacements.get(attribute.getValue());
                        // Unlike replaceFileDataKeys, a missing replacement leaves the original
                        // value, and the element tree is not changed.
                        if (replacement != null) {
                            attribute = new Attribute("xmlFileData", replacement);
                        }
                    }
                    adjustedAttributes.add(attribute);
                }
            }
            super.printAttributes(out, adjustedAttributes, parent, namespaces);
        }
    }

    public static void clearFileStore() {
        localFileStore.stop();
    }
}
