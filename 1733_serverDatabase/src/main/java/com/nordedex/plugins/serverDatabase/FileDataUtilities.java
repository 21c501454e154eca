package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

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
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

import unnamed.DebugUtilities;

/**
 * Utility class for working with server database file / attachment storage.
 */
public class FileDataUtilities {

    private static Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    private static FileDataManager storage = new FileDataManager();

    private FileDataUtilities() {
    }

    /**
     * Update file data records associated with a document.
     * <p/>
     * Links to file data that is no longer needed by the document are removed and unused file data is deleted.
     *
     * @param connectionProvider      the database connection to access the database
     * @param documentUrn             the document urn to operate on
     * @param fileIdsToConnect        ids that should be linked to the document. Any ids not currently linked to the document are linked.
     * @param fileDataForNewFileIds   a map of file data to store for each id in the keys of the map. These ids are then linked to the document.
     * @throws java.sql.SQLException                                        if something goes wrong during the above steps
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if file data could not be stored in database
     */
    static void updateFileData(ConnectionProvider connectionProvider, URN documentUrn, Map<Integer, FileData> fileDataForNewFileIds, Collection<Integer> fileIdsToConnect) throws SQLException, DatabaseServiceException {
        // Links for ids to keep are added before the old links are read, so those ids are never
        // left unlinked and removed as unused in between.
        addDocumentFileLinks(connectionProvider, documentUrn, fileIdsToConnect);
        List<Integer> oldIds = getDocumentFileDataIds(connectionProvider, documentUrn);
        // Ids that are about to get new data, or that the caller wants linked, are kept; only the
        // remaining links are removed.
        oldIds.removeAll(fileDataForNewFileIds.keySet());
        oldIds.removeAll(fileIdsToConnect);
        // Removing links also deletes unlinked file data, but data last needed within the unused
        // age survives this step.
        removeDocumentFileLinks(connectionProvider, documentUrn, oldIds);
        // New data is stored before it is linked; if storing throws, no link points at an id
        // without data.
        insertFileData(connectionProvider, fileDataForNewFileIds);
        addDocumentFileLinks(connectionProvider, documentUrn, fileDataForNewFileIds.keySet());
    }

    /**
     * Every call also starts the storage manager's cleanup, and it does so before the test-only
     * override is checked.
     */
    public static boolean isStoringFilesOnFileSystem(ConnectionProvider connectionProvider) throws SQLException {
        storage.startCleanup(connectionProvider);
        if(TestGeneious.isRunningTest() && forceFileSystemStorage) {
            return true;
        }
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();

            ResultSet r = connection.executeQuery("SELECT value FROM metadata WHERE identifier = 'store_document_file_data_on_server_file_system_rather_than_database'");
            // A missing metadata row, or any value other than "true", means data is stored in the
            // database.
            boolean toReturn = r.next() && Boolean.TRUE.toString().equals(r.getString("value"));
            r.close();
            return toReturn;
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Only honoured while TestGeneious reports a running test.
     */
    static boolean forceFileSystemStorage = false;

    /**
     * Store file data records.
     *
     * @param connectionProvider the database connection to access the database
     * @param fileDataForNewFileIds a map of file data to insert for each id in the keys of the map.
     * @throws java.sql.SQLException                                        if something goes wrong during the above steps
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if file data could not be stored in database
     */
    public static void insertFileData(ConnectionProvider connectionProvider, Map<Integer, FileData> fileDataForNewFileIds) throws SQLException, DatabaseServiceException {
        // An empty map returns before the storage check, so no cleanup is started and no
        // connection is used.
        if (fileDataForNewFileIds.isEmpty()) {
            return;
        }
        if (isStoringFilesOnFileSystem(connectionProvider)) {
            storage.storeFileData(connectionProvider, fileDataForNewFileIds);
        } else if (connectionProvider.getVendor() == DatabaseVendor.POSTGRESQL) {
            insertLargeObjects(connectionProvider, fileDataForNewFileIds);
        } else {
            insertFileDataAsBytes(connectionProvider, fileDataForNewFileIds);
        }
    }

    /**
     * Ids already linked to the document are skipped, so calling this twice with the same ids
     * inserts each link once.
     */
    private static void addDocumentFileLinks(ConnectionProvider connectionProvider, URN documentUrn, Collection<Integer> fileDataIds) throws SQLException, DatabaseServiceException {
        List<Integer> newFileDataIds = new ArrayList<Integer>(fileDataIds);
        newFileDataIds.removeAll(getDocumentFileDataIds(connectionProvider, documentUrn));
        String documentUrnString = documentUrn.toString();
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery query = connection.prepareQuery("INSERT INTO document_to_file_data VALUES(?,?)");
            for (Integer id : newFileDataIds) {
                query.setParameter(1, documentUrnString);
                query.setParameter(2, id);
                int rowsInserted = query.executeUpdate();
                // Any count other than one row stops the loop; links inserted for earlier ids in
                // the collection stay in place.
                if (rowsInserted != 1) {
                    throw new DatabaseServiceException("Failed to add file data to document record in database for file id=" + id, false);
                }
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    private static void insertFileDataAsBytes(ConnectionProvider connectionProvider, Map<Integer, FileData> fileData) throws SQLException {
        // The id list is read once up front, so an id inserted by another client after this point
        // takes the insert path and fails.
        List<Integer> existingDataIds = getAllFileDataIds(connectionProvider);

        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery preparedQuery = connection.prepareQuery("INSERT INTO document_file_data(id, data, local_file_size) VALUES(?,?,0)");
            PreparedQuery updateQuery = connection.prepareQuery("UPDATE document_file_data SET data = ?, local_file_path=NULL, local_file_size=0  WHERE id = ?");
            for(Map.Entry<Integer, FileData> entry : fileData.entrySet()) {
                PreparedQuery query;
                int position;
                // Existing rows are overwritten and their local file path cleared, so the record
                // then reads from the database column.
                if(existingDataIds.contains(entry.getKey())) {
                    query = updateQuery;
                    position = 1;
                    query.setParameter(2, entry.getKey());
                }
                else {
                    query = preparedQuery;
                    preparedQuery.setParameter(1, entry.getKey());
                    position = 2;
                }
                // The length is cast to int, so this path takes data of at most Integer.MAX_VALUE
                // bytes.
                query.setBinaryStream(position, new BufferedInputStream(entry.getValue()), (int) entry.getValue().length);
                int result = query.executeUpdate();
                if(result > 1) {
                    throw new IllegalStateException("Inserted multiple rows when trying to insert one");
                }
                if(result == 0) {
                    throw new IllegalStateException("Did not insert row");
                }
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Removes the links between a document and the given file data, then deletes unused file data.
     *
     * @param connectionProvider connection provider to access database
     * @param documentUrn the document to remove links for
     * @param fileDataIds     the ids of the file data to unlink from the document
     * @throws java.sql.SQLException
     */
    private static void removeDocumentFileLinks(ConnectionProvider connectionProvider, URN documentUrn, List<Integer> fileDataIds) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            // With no ids to unlink, the delete is skipped but unused data is still cleaned up.
            if(!fileDataIds.isEmpty()) {
                String toRemove = "DELETE FROM document_to_file_data WHERE document_urn = ? AND file_data_id IN (";
                for (int i = 0; i < fileDataIds.size(); i++) {
                    toRemove += (i != 0 ? ",?" : "?");
                }
                toRemove += ")";

                PreparedQuery query = connection.prepareQuery(toRemove);
                int parameterNumber = 1;
                query.setParameter(parameterNumber, documentUrn.toString());
                for (Integer dataId : fileDataIds) {
                    query.setParameter(++parameterNumber, dataId);
                }
                int deleted = query.executeUpdate();
                // parameterNumber counts the urn plus each id, so the expected row count is
                // parameterNumber - 1; for 3 ids that is 4 - 1 = 3.
                if(deleted != parameterNumber-1) {
                    DebugUtilities.warn("Tried to delete " + (parameterNumber - 1) + " file_data entries, but only deleted " + deleted);
                }
            }

            deleteUnusedFileData(connectionProvider);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Deletes file data entries that are not linked to anything in the {@code document_to_file_data} table,
     * and have not been needed by anything in the last 30 minutes.
     *
     * @param connectionProvider provides the connection with which to execute the delete statements.
     * @throws java.sql.SQLException
     */
    public static void deleteUnusedFileData(ConnectionProvider connectionProvider) throws SQLException {
        DatabaseConnection connection = null;
        try {
            long start_time = DebugUtilities.startTimer();
            connection = connectionProvider.getConnection();
            // The cut-off is taken from the database clock, not the client's, so client clock skew
            // does not change what counts as expired; Oracle needs FROM DUAL to select a value.
            String getCurrentTime = "SELECT CURRENT_TIMESTAMP"+(connectionProvider.getVendor()== DatabaseVendor.ORACLE ? " FROM DUAL" : "");
            ResultSet timeResults = connection.executeQuery(getCurrentTime);
            timeResults.next();
            Timestamp currentTime = timeResults.getTimestamp(1);

            String whereClause = " WHERE id NOT IN (SELECT DISTINCT(id) FROM document_to_file_data)"
                    + " AND (last_needed IS NULL OR last_needed < ?)";

            if(connectionProvider.getVendor() == DatabaseVendor.POSTGRESQL) {
                // On PostgreSQL each large object must be deleted as well as its row, or the
                // object would remain orphaned in the database.
                deleteExpiredLargeObjects(connectionProvider, whereClause, currentTime.getTime() - getUnusedDataAge());
            } else {
                PreparedQuery unlinkedNotNeededQuery = connection.prepareQuery(
                        "DELETE FROM document_file_data" + whereClause);
                // Rows last needed more than the unused age before now are removed; with the 30
                // minute default and a server time of 12:00, rows last needed before 11:30 go.
                unlinkedNotNeededQuery.setParameter(1, new Timestamp(currentTime.getTime() - getUnusedDataAge()));
                unlinkedNotNeededQuery.executeUpdate();
            }

            DebugUtilities.logIfSlow(start_time, 200, "removing usused file data");
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * -1 means no override; a test can set another age, which is only used while a test is
     * running.
     */
    private static long testUnusedDataAge = -1;
    private static long getUnusedDataAge() {
        if (TestGeneious.isRunningTest() && testUnusedDataAge != -1) {
            return testUnusedDataAge;
        }
        // 30 minutes
        return 30 * 60 * 1000L;
    }

    /**
     * Rows are selected with the same where clause as other vendors, then each large object is
     * deleted before its row so no row is left pointing at a deleted oid.
     */
    private static void deleteExpiredLargeObjects(ConnectionProvider connectionProvider, String whereClause, long expiredIfBefore) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            LargeObjectManager lobj = ((PGConnection) connection.getNativeConnection()).getLargeObjectAPI();
            PreparedQuery deleteQuery = connection.prepareQuery("DELETE FROM document_file_data WHERE id = ?");
            PreparedQuery selectQuery = connection.prepareQuery("SELECT id, data FROM document_file_data" + whereClause);
            selectQuery.setParameter(1, new Timestamp(expiredIfBefore));
            ResultSet data = selectQuery.executeQuery();
            while (data.next()) {
                long objectId = data.getLong("data");
                // An oid of 0 means the row holds no large object, so only the row is deleted.
                if (objectId != 0) {
                    lobj.delete(objectId);
                }
                deleteQuery.setParameter(1, data.getInt("id"));
                deleteQuery.executeUpdate();
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * Get the database ids of all file data records for the given document.
     *
     * @param connectionProvider the database connection to access the database
     * @param documentUrn        the document to list ids for
     * @return a list of ids for the given document.
     * @throws java.sql.SQLException if something goes wrong getting the collection of ids from the database.
     */
    static List<Integer> getDocumentFileDataIds(ConnectionProvider connectionProvider, URN documentUrn) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery preparedQuery = connection.prepareQuery("SELECT file_data_id FROM document_to_file_data WHERE document_urn = ?");
            preparedQuery.setParameter(1, documentUrn.toString());
            ResultSet results = preparedQuery.executeQuery();
            while(results.next()) {
                ids.add(results.getInt("file_data_id"));
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
        return ids;
    }

    static List<Integer> getAllFileDataIds(ConnectionProvider connectionProvider) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery preparedQuery = connection.prepareQuery("SELECT id FROM document_file_data");
            ResultSet results = preparedQuery.executeQuery();
            while(results.next()) {
                ids.add(results.getInt("id"));
            }
        } finally {
            connectionProvider.releaseConnection(connection);
        }
        return ids;
    }

    private static void insertLargeObjects(ConnectionProvider connectionProvider, Map<Integer, FileData> fileData) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PGConnection pgConnection = (PGConnection)connection.getNativeConnection();
            LargeObjectManager manager = pgConnection.getLargeObjectAPI();

            logger.finest("About to insert " + fileData.size() + " large objects into database");
            // Maps each existing id to its oid, with null where the row exists but holds no large
            // object, so containsKey and get give three cases: no row, row without object, row
            // with object.
            Map<Integer, Long> existingDataIds = getLargeObjectIds(connectionProvider);

            PreparedQuery preparedQuery = connection.prepareQuery("INSERT INTO document_file_data(id,data) VALUES(?,?)");
            PreparedQuery updateQuery = connection.prepareQuery("UPDATE document_file_data SET data=?, local_file_path=NULL, local_file_size=NULL WHERE id = ?");
            for(Map.Entry<Integer, FileData> entry : fileData.entrySet()) {
                long start = System.currentTimeMillis();
                PreparedQuery query;
                Integer key = entry.getKey();

                // A non-null oid means the record already owns a large object, which is reopened
                // and overwritten in place; no row update is needed.
                Long oid = existingDataIds.get(key);
                if(oid == null) {
                    oid = manager.createLO();
                    // The id has a row whose data column was 0 (stored as null by
                    // getLargeObjectIds), so the row is updated to point at the new large object
                    // instead of inserting a duplicate id.
                    if(existingDataIds.containsKey(key)) {
                        query = updateQuery;
                        query.setParameter(1, oid);
                        query.setParameter(2, key);
                    }
                    else {
                        query = preparedQuery;
                        query.setParameter(1, key);
                        query.setParameter(2, oid);
                    }

                    int rowsInserted = query.executeUpdate();
                    if (rowsInserted != 1) {
                        throw new IllegalStateException("Could not insert file data record");
                    }
                }

                LargeObject object = manager.open(oid, LargeObjectManager.WRITE);

                InputStream in = new BufferedInputStream(entry.getValue());
                byte[] buffer = new byte[1024 * 1024];
                int bytesRead;
                // Data is copied in 1 MB chunks, so a file of any size is never held in memory
                // whole.
                while ((bytesRead = in.read(buffer)) > 0) {
                    object.write(buffer, 0, bytesRead);
                }
                object.close();
                long time = (System.currentTimeMillis() - start);
                logger.finest("Took " + time + " ms to insert large object");
            }

        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    private static Map<Integer, Long> getLargeObjectIds(ConnectionProvider connectionProvider) throws SQLException {
        assert connectionProvider.getVendor() == DatabaseVendor.POSTGRESQL;
        DatabaseConnection connection = null;
        try {
            Map<Integer, Long> ids = new HashMap<Integer, Long>();
            connection = connectionProvider.getConnection();
            ResultSet results = connection.executeQuery("SELECT id, data FROM document_file_data");
            while(results.next()) {
                long oid = results.getLong("data");
                // A data value of 0 (SQL NULL read with getLong) is stored as null so callers can
                // tell a row without a large object from a missing row.
                ids.put(results.getInt("id"), oid==0 ? null : oid);
            }
            return ids;
        } finally {
            connectionProvider.releaseConnection(connection);
        }
    }

    /**
     * One manager is kept per accessor for the life of the class, created on first use under the
     * map's lock so two threads never create two managers for one accessor.
     */
    private static final Map<DatabaseAccessor, FileDataManager2> managersByConfig = new HashMap<DatabaseAccessor, FileDataManager2>();

    private static FileDataManager2 getManager(DatabaseAccessor accessor) {
        synchronized (managersByConfig) {
            FileDataManager2 manager = managersByConfig.get(accessor);
            if(manager == null) {
                manager = new FileDataManager2(accessor);
                managersByConfig.put(accessor, manager);
            }
            return manager;
        }
    }

    /**
     * Fetches the file data for the given paths using the manager for the given accessor.
     *
     * @param accessor the database connection
     * @param paths the paths that should be fetched
     * @param progress can be used to be informed of progress or cancel this method
     * @return map where keys are paths that were passed in and values are the paths of the fetched files
     * @throws java.sql.SQLException if something goes wrong accessing database
     * @throws IOException if something goes wrong writing files to file system
     * @throws DatabaseServiceException
     */
    private static Map<String, String> fetchLocalFiles(DatabaseAccessor accessor, List<String> paths, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        return getManager(accessor).fetchLocalFiles(accessor, paths, progress);
    }

    /**
     * Writes the contents of the given stream to a temporary file.
     *
     * @param in the stream to read
     * @return the temporary file where the stream was written to
     * @throws IOException if there is any problem reading from the stream or writing to a file.
     */
    public static File writeToTempFile(InputStream in) throws IOException {
        return writeToFile(in, FileUtilities.createTempFile("tmp", ".data", true));
    }

    /**
     * Both streams are closed on exit, including the caller's input stream, even if copying fails.
     */
    public static File writeToFile(InputStream in, File outputFile) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream (new FileOutputStream(outputFile));
            byte[] buffer = new byte[1024 * 1024];
            int bytesRead;
            while((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            return outputFile;
        }
        finally {
            GeneralUtilities.attemptClose(out);
            GeneralUtilities.attemptClose(in);
        }
    }

    /**
     * The transaction opened by the input stream stays open until the returned stream is closed.
     */
    static FileData createLargeObjectData(
            ConnectionProvider connectionProvider,
            DatabaseConnection connection, final long oid) throws SQLException {
        LargeObjectInputStream in = new LargeObjectInputStream(connection, oid);
        return new FileData(in.getSize(), new DatabaseBlobStream(connectionProvider, connection, in));
    }

    /**
     * Creates a {@link FileData} instance with streams connected to the file data in the database with the
     * given id. Returns null if there is no file data with the given id. The streams will return zero bytes
     * if the stored data is null.
     * <p/>
     * Uses SQL function {@link DatabaseVendor#getLengthFunction()} to retrieve the file size.
     *
     *
     * @param connectionProvider database to get connections from
     * @param id the id of the data to get
     * @return a {@link FileData} instance with streams connected to the file data with the given id.
     * @throws SQLException if there is any problem accessing the database.
     * @throws DatabaseServiceException if e.g. file data has not been found in the local file store
     */
    public static FileData getFileData(ConnectionProvider connectionProvider, int id) throws SQLException, DatabaseServiceException {
        FileData toReturn = null;
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery preparedQuery = connection.prepareQuery(
                    "SELECT " + (connectionProvider.getVendor() == DatabaseVendor.POSTGRESQL ? "" : connectionProvider.getVendor().getLengthFunction() + "(data), ") +
                    "data,local_file_path FROM document_file_data WHERE id = ?");
            preparedQuery.setParameter(1, id);
            ResultSet results = preparedQuery.executeQuery();

            if(results.next()) {
                String localFilePath = results.getString("local_file_path");
                // A local file path takes priority over the data column; the path is relative to
                // the file data root.
                if (localFilePath != null) {
                    try {
                        File file = new File(FileDataManager.getFileDataRoot(), localFilePath);
                        return new FileData(file.length(), storage.openFileStream(file));
                    } catch (FileNotFoundException e) {
                        throw new DatabaseServiceException(e, e.getMessage(), false);
                    }
                } else {
                    toReturn = createFileData(connectionProvider, connection, results);
                }
            }
        }
        finally {
            // The connection stays open while a database stream still reads from it
            if(!(toReturn != null && toReturn.stream instanceof DatabaseBlobStream)) {
                connectionProvider.releaseConnection(connection);
            }
        }

        return toReturn;
    }

    private static FileData createFileData(ConnectionProvider connectionProvider, DatabaseConnection connection, ResultSet results) throws SQLException {
        if(connectionProvider.getVendor() == DatabaseVendor.POSTGRESQL) {
            long oid = results.getLong("data");
            return createLargeObjectData(connectionProvider, connection, oid);
        }
        else {
            InputStream in = results.getBinaryStream("data");
            // Null stored data yields an empty zero-length stream that does not hold the
            // connection open.
            if(in == null) {
                in = new InputStream() {
                    public int read() throws IOException {
                        return -1;
                    }
                };
                return new FileData(0, in);
            }
            else {
                return new FileData(results.getInt(1), new DatabaseBlobStream(connectionProvider, connection, in));
            }
        }
    }

    /**
     * Reads data from a PostgreSQL large object.
     * <p/>
     * Must be closed after reading is complete otherwise the transaction will remain open.
     */
    private static class LargeObjectInputStream extends InputStream {
        private LargeObject largeObject;
        private DatabaseConnection connection;
        private boolean ownsTransaction = false;

        LargeObjectInputStream(DatabaseConnection connection, long oid) throws SQLException {
            this.connection = connection;
            // A transaction is started only when none is open, and only a transaction started here
            // is committed on close, so a caller's transaction is left alone.
            if(!connection.isInTransaction()) {
                connection.beginTransaction();
                ownsTransaction = true;
            }
            largeObject = ((PGConnection)connection.getNativeConnection()).getLargeObjectAPI().open(oid, LargeObjectManager.READ);
        }

        /**
         * Single-byte reads are refused so every read goes through the buffered large object read.
         */
        public int read() throws IOException {
            throw new UnsupportedOperationException("Use read(byte[], int, len) instead");   
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            assert connection.isInTransaction() : "We need a transaction to read from a large object";
            try {
                return largeObject.read(b, off, len);
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void close() throws IOException {
            try {
                if(ownsTransaction) {
                    connection.commitTransaction();
                }
            } catch (SQLException e) {
                // A failed commit is printed rather than thrown, so closing the stream never
                // fails.
                e.printStackTrace();
            }
            super.close();
        }

        public int getSize() throws SQLException {
            return largeObject.size();
        }
    }

    /**
     * Resolve all file data attributes that are found anywhere below {@code root} in the xml hierarchy.
     * <p/>
     * File data attributes are stored in the xml attribute 'xmlFileData', and their values are replaced by the
     * local paths returned when fetching the data.
     *
     * @param connection the database connection to fetch data from
     * @param root the root document root.
     * @param progress can be used to be informed of progress or cancel this method
     * @throws java.sql.SQLException if something goes wrong fetching the data from the database
     * @throws java.io.IOException if something goes wrong writing out files to the file system
     * @throws DatabaseServiceException
     */
    static void resolveFileData(DatabaseAccessor connection, Element root, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        List<String> filesToFetch = getFileDataAttributeValues(root);
        if(!filesToFetch.isEmpty()) {
            Map<String, String> actualIds = fetchLocalFiles(connection, filesToFetch, progress);

            replaceFileDataAttributes(actualIds, root);
        }
    }


    public static List<String> getFileDataAttributeValues(Element root) {
        // Elements without the attribute yield null, which this list discards, so only real values
        // are collected.
        List<String> filesToFetch = new NullIgnoringList<String>();
        collectFileDataIds(root, filesToFetch);
        return filesToFetch;
    }

    /**
     * Assign "document_file_data" ids for the given set of "local file paths".
     *
     * @param fileNames A collection of file names.
     * @param accessor The accessor used to connect to the database.
     * @return A map of filename in fileNames to document_file_data.id
     * @throws DatabaseServiceException
     */
    public static Map<String, Integer> mapFileDataToIds(List<String> fileNames, DatabaseAccessor accessor) throws DatabaseServiceException {
        return getManager(accessor).mapFileDataToIds(fileNames, accessor);
    }

    /**
     * Walks the element and all its descendants depth-first, in document order.
     */
    private static void collectFileDataIds(Element element, List<String> ids) {
        ids.add(element.getAttributeValue("xmlFileData"));
        for(Element child : (List<Element>)element.getChildren()) {
            collectFileDataIds(child, ids);
        }
    }

    /**
     * Replace the values of 'xmlFileData' attributes with the relative paths given in {@code actualFileIds}, based on the
     * correlation between attribute values and map keys.
     *
     * @param actualFileIds the new values of the attributes.  This should have all keys in attributesToReplace.
     * @param element the element, along with all of it's descendant elements will be updated with the new xmlFileData attribute values.
     */
    public static void replaceFileDataAttributes(Map<String, String> actualFileIds, Element element) {
        Attribute id = element.getAttribute("xmlFileData");
        if(id != null) {
            String newId = actualFileIds.get(id.getValue());
            // Every attribute value found must have a fetched local file; a missing one stops the
            // replacement partway, leaving earlier elements already changed.
            if(newId == null) {
                throw new IllegalStateException("There was no local file created for the file data associated with " + id.getValue());
            }
            element.setAttribute("xmlFileData", newId);
        }
        for(Element child : (List<Element>)element.getChildren()) {
            replaceFileDataAttributes(actualFileIds, child);
        }
    }

    /**
     * Get an XML Writer that will replace the value of any "xmlFileData" attributes xml text written out to match with a given map.
     * Use this when you need to replace file ids in the xml.
     * To write out a document:
     *
     * <pre><code>
     *     XMLOutputter outputter = FileDataUtilities.createXmlOutputter(replacementMap);
     *     outputter.output(element, OutputStream);
     * <code/></pre>
     *
     * @param replacements A map of original file data id -> new file data id
     * @return An xml writer that will replace the original file data ids with the replacements.
     */
    static XMLOutputter createXmlOutputter(Map<String, String> replacements) {
        return new FileDataXmlOutputter(replacements);
    }

    public static void releaseStorage() {
        storage.stopCleanup();
    }

    private static class FileDataXmlOutputter extends XMLOutputter {
        private Map<String, String> replacements;

        FileDataXmlOutputter(Map<String, String> replacements) {
            super(XmlFormatHelper.createFormat());
            this.replacements = replacements;
        }

        @SuppressWarnings("unchecked")
        protected void printAttributes(Writer out, List attributes, Element parent, XMLOutputter.NamespaceStack namespaces) throws IOException {
            List<Attribute> newList = new ArrayList<Attribute>();
            for(Object object : attributes) {
                if(object instanceof Attribute) {
                    Attribute att = (Attribute)object;
                    //Change file data attributes to replace the file ids on disk with the file ids before saving.
                    if (att.getName().equals("xmlFileData")) {
                        String replacementId = replacements.get(att.getValue());
                        if(replacementId != null) {
                            att = new Attribute("xmlFileData", replacementId);
                        }
                    }
                    newList.add(att);
                }
            }

            super.printAttributes(out, newList, parent, namespaces);
        }
    }
}
