/*
 * Keeps file data as .data files under a per-user folder that is split into numbered child
 * folders, and runs a background thread that deletes any .data file that is neither open through a
 * tracked stream nor named by a local_file_path row in document_file_data. storeFileData writes
 * each stream to a new file and then inserts or updates its row. A reference count keyed by bare
 * file name protects a file from before it is created until the connection commits, and tracked
 * streams hold the same count while open. start launches one cleanup thread per instance, which
 * repeats each minute until stop clears the shared running flag and waits for the loop to end.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores file data on the local file system and deletes data files that are not associated with any record in the database.
 */
public class FileDataCleaner {
    private static Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * This map tracks which files are currently in use and so cannot be deleted.  The key is the name of the file
     * and the AtomicInteger is the number of references
     */
    private final Map<String, AtomicInteger> referenceCounts = Collections.synchronizedMap(new HashMap<String, AtomicInteger>());
    /**
     * One minute passes between the end of one cleanup pass and the start of the next.
     */
    private final int CLEANUP_INTERVAL_MS = 60000;

    /**
     * Deletes data files that are neither referenced by an open stream nor recorded in the database.
     *
     * @param source The connection source
     * @throws DatabaseServiceException If can't write to file system.
     * @throws SQLException If can't read from database
     */
    void deleteUnusedFiles(DatabaseConnectionSource source) throws DatabaseServiceException, SQLException {
        // Candidates are keyed by bare file name, the same key referenceCounts uses, so names from
        // the reference map and from the database can be struck off directly.
        Map<String, File> filesToDelete = new HashMap<String, File>();
        // The directory snapshot and the removal of referenced names happen under one lock. A file
        // whose reference storeFileData takes before creating it is therefore either absent from
        // the snapshot or removed from it, and files created after this block are not candidates
        // in this pass.
        synchronized (referenceCounts) {
            for(String childFolderName : listFiles(getFileDataFolder(), new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(CHILD_FOLDER_PREFIX);
                }
            })) {
                File childFolder = new File(getFileDataFolder(), childFolderName);
                // Entries that start with the prefix but are not directories are skipped.
                if(childFolder.isDirectory()) {
                    for(String fileName : listFiles(childFolder, new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".data");
                        }
                    })) {
                        filesToDelete.put(fileName, new File(childFolder, fileName));
                    }
                }
            }

            for (String referenced : referenceCounts.keySet()) {
                filesToDelete.remove(referenced);
            }
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("Files referenced: "+StringUtilities.join(",", referenceCounts.keySet()));
            }
        }

        // The database is read outside the lock, so streams and writers can take references while
        // the query runs.
        List<String> fileDataInDatabase = new ArrayList<String>();
        ConnectionWrapper connection = null;
        try {
            connection = source.getConnection();
            String query = "SELECT local_file_path FROM document_file_data WHERE local_file_path IS NOT NULL";
            ResultSet resultSet = connection.executeQuery(query);
            while (resultSet.next()) {
                String dataPath = resultSet.getString("local_file_path");
                // Stored paths are relative, such as dataFolder3/42.<millis>.data; resolving the
                // path and taking getName reduces it to 42.<millis>.data, which matches the
                // candidate keys.
                fileDataInDatabase.add(new File(getFileDataFolder(), dataPath).getName());
            }
            resultSet.close();
        } finally {
            // The connection is released even when the query throws; the exception then propagates
            // and nothing is deleted in this pass.
            source.releaseConnection(connection);
        }
        for (String dataPath : fileDataInDatabase) {
            filesToDelete.remove(dataPath);
        }
        if (!filesToDelete.isEmpty()) {
            logger.info("Removing " + filesToDelete.size() + " unused data files");
        }

        if(TestGeneious.isRunningTest()) {
            GeneralUtilities.println("In Database: "+StringUtilities.join(",", fileDataInDatabase));
            GeneralUtilities.println("Deleting: "+StringUtilities.join(",", filesToDelete.keySet()));
        }

        // Only files that were on disk at the snapshot, not referenced, and not named in the
        // database reach this loop.
        for (File file : filesToDelete.values()) {
            FileUtilities.deleteFileOrDirectory(file, true);
        }
    }

    /**
     * File.list returns null when the folder is not a directory or cannot be read; that null
     * becomes a DatabaseServiceException, so callers can iterate the result without a check.
     */
    private static String[] listFiles(File parentFolder, FilenameFilter filter) throws DatabaseServiceException {
        String[] files = parentFolder.list(filter);
        if(files == null) {
            throw new DatabaseServiceException("Failed to list contents of "+parentFolder.getAbsolutePath(), false);
        }
        return files;
    }

    /**
     * Opens a {@link FileInputStream} that is tracked by the file cleaner.  The file counts as in use until the stream is closed.
     */
    InputStream openTrackedStream(File file) throws FileNotFoundException {
        // The stream's constructor takes the reference only after the file opens, so a missing
        // file throws FileNotFoundException without touching the counts.
        return new TrackedFileInputStream(file);
    }

    /**
     * Guards start so that each instance launches at most one cleanup thread; nothing here resets
     * it, so a later start on the same instance does nothing.
     */
    private final AtomicBoolean cleanupStarted = new AtomicBoolean(false);
    public void start(final DatabaseConnectionSource source) {
        synchronized (cleanupStarted) {
            if(!cleanupStarted.getAndSet(true)) {
                startCleanupThread(source);
            }
        }
    }

    private void startCleanupThread(final DatabaseConnectionSource source) {
        // finished is cleared before the thread starts, so a stop that arrives before the first
        // pass still waits for the loop to exit.
        finished.set(false);
        cleanupThread = new Thread() {
            @Override
            public void run() {
                while (running.get()) {
                    try {
                        // A failed pass is logged and the loop continues; the next pass retries
                        // after the interval.
                        deleteUnusedFiles(source);
                    } catch (DatabaseServiceException e) {
                        logger.log(Level.WARNING, "Failed to clean up excess file data: " + e.getMessage());
                    } catch (SQLException e) {
                        logger.log(Level.WARNING, "Failed to clean up excess file data: " + e.getMessage());
                    }
                    // The sleep is skipped once stop has cleared running, so the loop ends without
                    // waiting another minute.
                    if(running.get()) {
                        ThreadUtilities.sleep(CLEANUP_INTERVAL_MS);
                    }
                }
                finished.set(true);
            }
        };
        // As a daemon, the thread does not keep the JVM alive on its own.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    /**
     * running and finished are static and so are shared by every instance, while cleanupThread
     * belongs to one instance.
     */
    private static AtomicBoolean running = new AtomicBoolean(true);
    private static AtomicBoolean finished = new AtomicBoolean(true);
    private Thread cleanupThread;
    public static final String FILE_DATA_DIR_NAME = "serverFileData";
    /**
     * Once the current child folder holds this many .data files, new files go to a new folder.
     */
    private static final int MAX_FILES_PER_FOLDER = 10000;
    private static final String CHILD_FOLDER_PREFIX = "dataFolder";
    private static File currentChildFolder;

    /**
     * The interrupt is aimed at a thread in its one-minute sleep; this method then polls every 500
     * ms until the loop sets finished. If no thread was ever started, finished is still true and
     * the method returns at once.
     */
    public void stop() {
        running.set(false);
        if(cleanupThread != null) {
            cleanupThread.interrupt();
        }
        while(!finished.get()) {
            ThreadUtilities.sleep(500);
        }
    }

    /**
     * A first reference creates the entry at 1, and each later one adds 1. The lock makes the
     * get-then-put atomic against other callers and against the snapshot in deleteUnusedFiles.
     */
    private void incrementReference(File file) {
        String relativePath = file.getName();
        logger.finer("Incrementing reference for "+file.getName());
        synchronized (referenceCounts) {
            AtomicInteger currentReferences = referenceCounts.get(relativePath);
            if(currentReferences == null) {
                referenceCounts.put(relativePath, new AtomicInteger(1));
            }
            else {
                currentReferences.incrementAndGet();
            }
        }
    }

    /**
     * When the count reaches 0 the entry is removed, which makes the file eligible for the next
     * cleanup pass; a decrement with no entry only logs a warning.
     */
    private void decrementReference(File file) {
        String relativePath = file.getName();
        logger.finer("Decrementing reference for "+file.getName());
        synchronized (referenceCounts) {
            AtomicInteger currentReferences = referenceCounts.get(relativePath);
            if(currentReferences != null) {
                if(currentReferences.decrementAndGet() == 0) {
                    referenceCounts.remove(relativePath);
                }
            }
            else {
                logger.warning("Tried decrementing references when there are none for "+file.getName());
            }
        }
    }

    /**
     * A file input stream that reports to a cleaner that is is being used
     */
    private class TrackedFileInputStream extends FileInputStream {
        private File file;
        public TrackedFileInputStream(File file) throws FileNotFoundException {
            super(file);
            this.file = file;
            incrementReference(file);
        }

        /**
         * The reference is dropped only after the underlying stream has closed, so the file cannot
         * be deleted while its handle is still open.
         */
        public void close() throws IOException {
            super.close();
            decrementReference(file);
        }
    }

    /**
     * Creates serverFileData in the user data directory if it is absent, and turns a failed mkdirs
     * into a DatabaseServiceException; every cleanup pass and every store calls it, so a deleted
     * folder is recreated.
     */
    static File getFileDataFolder() throws DatabaseServiceException {
        File fileDataFolder = new File(DataDirectories.getUserDataDirectory(), FILE_DATA_DIR_NAME);
        if(!fileDataFolder.exists()) {
            if(!fileDataFolder.mkdirs()) {
                throw new DatabaseServiceException("Failed to create folder to store file data", false);
            }                 
        }
        return fileDataFolder;
    }

    /**
     * Static and synchronized, so concurrent writers share one current folder. The first call
     * adopts the highest-numbered existing folder, and each call recounts its .data files.
     * Example: with dataFolder0 to dataFolder3 present and 10000 files in dataFolder3, the next
     * call creates and returns dataFolder4.
     */
    private static synchronized File getWritableChildFolder() throws DatabaseServiceException {
        if(currentChildFolder == null) {
            currentChildFolder = createChildFolder();
        }
        String[] listing = listFiles(currentChildFolder, new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".data");
            }
        });
        if(listing.length >= MAX_FILES_PER_FOLDER) {
            currentChildFolder = createNextChildFolder();                                                                                                                                                               
        }
        return currentChildFolder;
    }

    private static File createChildFolder() throws DatabaseServiceException {
        File parent = getFileDataFolder();
        int currentGreatestFolderId = findHighestChildIndex(parent);
        // With no child folders the index is 0, giving dataFolder0; an existing folder of that
        // name is reused as it is.
        File newFolder = new File(parent, CHILD_FOLDER_PREFIX+currentGreatestFolderId);
        if(!newFolder.exists()) {
            if(!newFolder.mkdirs()) {
                throw new DatabaseServiceException("Failed to create child data folder: "+newFolder.getAbsolutePath(), false);
            }
        }
        return newFolder;
    }

    private static int findHighestChildIndex(File parent) throws DatabaseServiceException {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(CHILD_FOLDER_PREFIX);
            }
        };
        int currentGreatestFolderId = 0;
        for (String childFolder : listFiles(parent, filter)) {
            try {
                // The text after the prefix must parse as an int: dataFolder12 gives 12, while a
                // name such as dataFolderOld is skipped. The result starts at 0, so no match
                // yields 0.
                int childFolderNumber = Integer.parseInt(childFolder.substring(CHILD_FOLDER_PREFIX.length()));
                currentGreatestFolderId = Math.max(childFolderNumber, currentGreatestFolderId); 
            }
            catch (NumberFormatException e) {
                // Ignore this folder
            }
        }
        return currentGreatestFolderId;
    }

    private static File createNextChildFolder() throws DatabaseServiceException {
        File parent = getFileDataFolder();
        int currentGreatestFolderId = findHighestChildIndex(parent);
        File newFolder = new File(parent, CHILD_FOLDER_PREFIX+(currentGreatestFolderId + 1));
        // Unlike createChildFolder, a folder that already exists makes mkdirs return false, and
        // this method throws.
        if(!newFolder.mkdirs()) {
            throw new DatabaseServiceException("Failed to create child data folder: "+newFolder.getAbsolutePath(), false);
        }
        return newFolder;
    }

    void storeFileData(DatabaseConnectionSource source, Map<Integer, ProgressiveInputStream> fileDataToStore) throws SQLException, DatabaseServiceException {
        // The existing ids are read first so that each id can be routed to UPDATE or INSERT below.
        List<Integer> allFileDataIds = FileDataManager.getAllFileDataIds(source);
        ConnectionWrapper connection = null;
        try {
            connection = source.getConnection();
            Map<Integer, File> fileDataFiles = new HashMap<Integer, File>();
            for (Map.Entry<Integer, ProgressiveInputStream> entry : fileDataToStore.entrySet()) {
                try {
                    // The name joins the id, the current millis and .data, for example
                    // 42.<millis>.data, so storing the same id again produces a new file name.
                    final File tempFile = new File(getWritableChildFolder(), entry.getKey()+"."+System.currentTimeMillis()+".data");
                    // The reference is taken before the file exists and dropped only when the
                    // connection commits. Until then the row is not visible to the cleanup query,
                    // so without this reference a cleanup pass could delete the new file.
                    incrementReference(tempFile);
                    connection.addCommitListener(new ConnectionWrapper.CommitListener() {
                        public void commit() {
                            decrementReference(tempFile);
                        }
                    });
                    // createNewFile returns false when the name is already taken.
                    if(!tempFile.createNewFile()) {
                        throw new DatabaseServiceException("Failed to create file data "+tempFile.getAbsolutePath(), false);
                    }
                    FileDataManager.writeStreamToFile(entry.getValue(), tempFile);
                    fileDataFiles.put(entry.getKey(), tempFile);
                } catch (IOException e) {
                    throw new DatabaseServiceException("Failed to create file data: "+e.getMessage(), false);
                }
            }
            // Every file is written before any row is touched. The INSERT takes id, path and size
            // in that order, and the two NULLs fill the remaining columns.
            PartitionedStatement insertStatement = connection.prepareStatement("INSERT INTO document_file_data VALUES(?,NULL,?,?,NULL)");
            PartitionedStatement updateStatement = connection.prepareStatement("UPDATE document_file_data SET data = NULL, local_file_path=?, local_file_size=? WHERE id = ?");
            

            for (Map.Entry<Integer, File> entry : fileDataFiles.entrySet()) {
                int fileDataId = entry.getKey();
                File fileDataToSaveFile = entry.getValue();
                // Strips the data folder path and the separator after it, leaving e.g.
                // dataFolder3/42.<millis>.data, the form that deleteUnusedFiles resolves back
                // against the data folder.
                String relativePath = fileDataToSaveFile.getAbsolutePath().substring(getFileDataFolder().getAbsolutePath().length() + 1);
                PartitionedStatement statement;
                if (allFileDataIds.contains(fileDataId)) {
                    //the file data row already exists in the database, so point it at the new file
                    statement = updateStatement;

                    statement.setParameter(1, relativePath);
                    statement.setParameter(2, fileDataToSaveFile.length());
                    statement.setParameter(3, fileDataId);
                } else {
                    statement = insertStatement;

                    statement.setParameter(1, fileDataId);
                    statement.setParameter(2, relativePath);
                    statement.setParameter(3, fileDataToSaveFile.length());
                }
                // Each statement must change exactly one row; any other count aborts the store
                // with an exception.
                int count = statement.executeUpdate();
                if (count != 1) {
                    throw new DatabaseServiceException("Failed to add file data.  Update changed 0 rows", false);
                }
            }
        } finally {
            source.releaseConnection(connection);
        }
    }
}
