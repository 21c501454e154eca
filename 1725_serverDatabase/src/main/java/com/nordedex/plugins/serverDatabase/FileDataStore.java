/*
 * Stores document field data as ".data" files under a "serverFileData" folder in the application
 * data folder, split into numbered "dataFolderN" subfolders of up to 10000 files each, and records
 * each file's relative path and size in the document_file_data table. storeFileData writes the
 * files and then the rows, while openFileStream hands out streams that count open readers per file
 * name. A daemon thread started by startCleanup repeatedly runs removeUnusedFiles, which deletes
 * any ".data" file that has neither a live reference count nor a table row; stopCleanup ends that
 * loop and waits for it. The reference-count map, keyed by bare file name, is the state shared by
 * readers, writers and the cleaner.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataFolders;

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

public class FileDataStore
{
    private static Logger log = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Maps a data file's name, not its path, to the number of open streams or unfinished
     * transactions using it; entries are removed when their count reaches zero, so a present key
     * means the file is in use. All updates hold this map's lock, the same lock removeUnusedFiles
     * holds while reading the key set.
     */
    private final Map<String, AtomicInteger> referenceCounts = Collections.synchronizedMap(new HashMap<String, AtomicInteger>());
    private final int cleanupIntervalMs = 60 * 1000; // 1 minute

    /**
     * Collects every ".data" file found in a "dataFolder*" subfolder, keyed by file name, then
     * drops names that have a reference count and names whose local_file_path appears in
     * document_file_data, and deletes whatever is left. Example: the disk holds 5.100.data and
     * 7.200.data, a stream is open on 5.100.data and the table lists dataFolder0/7.200.data, so
     * nothing is deleted.
     */
    void removeUnusedFiles(ConnectionPool connectionPool) throws DatabaseServiceException, SQLException
    {
        Map<String, File> filesOnDiskMap = new HashMap<String, File>();
        synchronized(referenceCounts)
        {
            String[] fileDataFolderListing = getFileDataFolder().list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(CHILD_FOLDER_PREFIX);
                }
            });
            for(String folderName : fileDataFolderListing)
            {
                File childFolder = new File(getFileDataFolder(), folderName);
                // A plain file whose name starts with the prefix is not a shard folder and is
                // passed over.
                if(!childFolder.isDirectory())
                {
                    continue;
                }
                File[] folderContents = childFolder.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return (name.endsWith(".data"));
                    }
                });
                for(File dataFile : folderContents)
                {
                    filesOnDiskMap.put(dataFile.getName(), dataFile);
                }
            }

            // remove anything we know about
            for(String filePath : referenceCounts.keySet())
            {
                filesOnDiskMap.remove(filePath);
            }
            if(TestGeneious.isRunningTest())
            {
                GeneralUtilities.println("Files referenced: " + StringUtilities.join(",", referenceCounts.keySet()));
            }
        }
        List<String> referencedInDatabase = new ArrayList<String>();
        DatabaseConnection connection = null;
        try
        {
            connection = connectionPool.getConnection();
            // If the file is referenced by a row in the document_file_data table, then it should not be deleted,
            // even if the reference count is zero.
            ResultSet resultSet = connection.executeQuery("SELECT local_file_path FROM document_file_data WHERE local_file_path IS NOT NULL");
            while(resultSet.next())
            {
                String relativePath = resultSet.getString("local_file_path");
                // Reduces a stored relative path such as "dataFolder0/12.555.data" to
                // "12.555.data" so it matches the keys of the on-disk map.
                referencedInDatabase.add(new File(getFileDataFolder(), relativePath).getName());
            }
            resultSet.close();

        }
        finally
        {
            // Runs even when getConnection or the query throws, so the pool gets its connection
            // back on every path.
            connectionPool.releaseConnection(connection);
        }
        for(String filePath : referencedInDatabase)
        {
            filesOnDiskMap.remove(filePath);
        }

        if(!filesOnDiskMap.isEmpty())
        {
            log.info("Removing " + filesOnDiskMap.size() + " unused data files");
        }

        if(TestGeneious.isRunningTest())
        {
            GeneralUtilities.println("In Database: " + StringUtilities.join(",", referencedInDatabase));
            GeneralUtilities.println("Deleting: " + StringUtilities.join(",", filesOnDiskMap.keySet()));
        }

        for(File file : filesOnDiskMap.values())
        {
            FileUtilities.deleteFileOrDirectory(file, true);
        }
    }

    /**
     * Each stream adds one to the file's count when built and removes it on close, so a stream
     * left open keeps its file out of every cleanup pass.
     */
    InputStream openFileStream(File dataFile) throws FileNotFoundException {
        return new ReferenceCountedInputStream(dataFile);
    }

    /**
     * Makes startCleanup launch a thread only on its first call; nothing resets it, so calls after
     * stopCleanup also do nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Starts the clean up.  If started already has no effect.
     */
    public void startCleanup(final ConnectionPool connectionPool)
    {
        synchronized (started) {
            if (!started.getAndSet(true)) {
                startCleanupThread(connectionPool);
            }
        }
    }

    /**
     * Each loop pass runs one cleanup, logs database or SQL failures and carries on, then sleeps
     * for cleanupIntervalMs unless a stop was requested. finished is cleared before the thread
     * starts and set when the loop exits, which is what stopCleanup waits on; the daemon flag
     * keeps the thread from holding the JVM open.
     */
    private void startCleanupThread(final ConnectionPool connectionPool) {
        finished.set(false);
        cleanupThread = new Thread() {
            @Override
            public void run() {
                while (running.get()) {
                    try {
                        removeUnusedFiles(connectionPool);
                    } catch (DatabaseServiceException e) {
                        log.log(Level.WARNING, "Failed to clean up excess file data: " + e.getMessage());
                    } catch (SQLException e) {
                        log.log(Level.WARNING, "Failed to clean up excess file data: " + e.getMessage());
                    }
                    if (running.get()) {
                        ThreadUtilities.sleep(cleanupIntervalMs);
                    }
                }
                finished.set(true);
            }
        };
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    /**
     * Static, so one stop request affects every instance; only stopCleanup changes it, and only to
     * false.
     */
    private static AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Starts true so that stopCleanup returns at once when no cleanup thread was ever started.
     */
    private static AtomicBoolean finished = new AtomicBoolean(true);

    private Thread cleanupThread;
    /**
     * Stops the cleanup thread. If it is already stopped does nothing.
     *
     * This method blocks until the cleanup thread is stopped.
     */
    public void stopCleanup() {
        // The stop flag is cleared before the interrupt so the loop sees it as soon as it wakes;
        // the method then polls finished every 500 ms until the loop has exited.
        running.set(false);
        if(cleanupThread != null) {
            cleanupThread.interrupt();
        }
        while(!finished.get()) {
            ThreadUtilities.sleep(500);
        }

    }

    public static final String FILE_DATA_FOLDER_NAME = "serverFileData";
    private static final int MAX_FILES_PER_FOLDER = 10000;
    private static final String CHILD_FOLDER_PREFIX = "dataFolder";
    /**
     * Folder that new data files are written into, set lazily by getCurrentDataFolder under the
     * class lock.
     */
    private static File currentFolder;

    /**
     * A name seen for the first time starts at 1; the lookup and the put happen under one lock so
     * they cannot interleave with decrementReference.
     */
    private void incrementReference(File file) {
        String ref = file.getName();
        log.finer("Incrementing reference for " + file.getName());
        synchronized (referenceCounts) {
            AtomicInteger count = referenceCounts.get(ref);
            if (count == null) {
                referenceCounts.put(ref, new AtomicInteger(1));
            } else {
                count.incrementAndGet();
            }
        }
    }

    /**
     * Reaching zero removes the entry, which makes the file deletable unless the table still
     * refers to it; a decrement with no entry is only logged.
     */
    private void decrementReference(File file) {
        String ref = file.getName();
        log.finer("Decrementing reference for " + file.getName());
        synchronized (referenceCounts) {
            AtomicInteger count = referenceCounts.get(ref);
            if (count != null) {
                if (count.decrementAndGet() == 0) {
                    referenceCounts.remove(ref);
                }
            } else {
                log.warning("Tried decrementing references when there are none for " + file.getName());
            }
        }
    }

    private class ReferenceCountedInputStream extends FileInputStream {
        private File file;
        public ReferenceCountedInputStream(File file) throws FileNotFoundException {
            super(file);
            this.file = file;
            incrementReference(file);
        }

        @Override
        public void close() throws IOException {
            // The handle is closed before the reference is dropped, so the cleaner can only pick
            // the file once nothing holds it open.
            super.close();
            decrementReference(file);
        }
    }


    /**
     * Rebuilds the path and checks that the folder exists on every call; a failed mkdirs becomes a
     * DatabaseServiceException.
     */
    static File getFileDataFolder() throws DatabaseServiceException {
        File fileDataFolder = new File(DataFolders.getDataFolder(), FILE_DATA_FOLDER_NAME);
        if(!fileDataFolder.exists() && !fileDataFolder.mkdirs())
        {
            throw new DatabaseServiceException("Failed to create folder to store file data", false);
        }
        return fileDataFolder;
    }

    /**
     * Synchronized on the class so concurrent writers share one current folder. The first call
     * reuses the highest-numbered existing shard, and any call finding 10000 or more ".data" files
     * there moves on to the next index; for example, a full dataFolder3 leads to dataFolder4 being
     * created. The count is taken by listing the folder on every call.
     */
    private static synchronized File getCurrentDataFolder() throws DatabaseServiceException {
        if(currentFolder == null)
        {
            currentFolder = createChildFolder();
        }
        if(currentFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".data");
            }
        }).length >= MAX_FILES_PER_FOLDER)
        {
            currentFolder = createNextChildFolder();
        }
        return currentFolder;
    }

    /**
     * Reuses the highest-numbered shard, or dataFolder0 when there are none, and creates it only
     * if it does not exist yet.
     */
    private static File createChildFolder() throws DatabaseServiceException {
        File fileDataFolder = getFileDataFolder();
        int highestFolderIndex = findHighestFolderIndex(fileDataFolder);
        File result = new File(fileDataFolder, "dataFolder" + highestFolderIndex);
        if(!result.exists() && !result.mkdirs()) {
            throw new DatabaseServiceException("Failed to create child data folder: " + result.getAbsolutePath(), false);
        }
        return result;
    }

    /**
     * Parses the text after "dataFolder" as an int and skips names that do not parse, such as
     * "dataFolderX". The comparison is numeric, so dataFolder2 and dataFolder10 give 10, and an
     * empty listing gives 0.
     */
    private static int findHighestFolderIndex(File fileDataFolder) {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(CHILD_FOLDER_PREFIX);
            }
        };
        String[] fileDataFolderListing = fileDataFolder.list(filter);
        int maxIndex = 0;
        for(String childFolderName : fileDataFolderListing)
        {
            try
            {
                int index = Integer.parseInt(childFolderName.substring(CHILD_FOLDER_PREFIX.length()));
                maxIndex = Math.max(index, maxIndex);

            }
            catch(NumberFormatException e)
            {
                // skip: not a valid file data folder
            }
        }
        return maxIndex;
    }

    private static File createNextChildFolder() throws DatabaseServiceException {
        File fileDataFolder = getFileDataFolder();
        int highestFolderIndex = findHighestFolderIndex(fileDataFolder);
        // Always one past the highest index, so mkdirs must create a new folder, and a false
        // result from it throws.
        File result = new File(fileDataFolder, "dataFolder" + (highestFolderIndex + 1));
        if(!result.mkdirs())
        {
            throw new DatabaseServiceException("Failed to create child data folder: " + result.getAbsolutePath(), false);
        }
        return result;
    }



    /**
     * Works in two phases: it first writes each entry to a new file named id.millis.data, then for
     * each id either updates the existing row or inserts a new one, according to the ids that
     * getIdsWithFileData returned before any file was written. Each file's reference is held until
     * the connection's transaction ends, so the cleaner cannot delete a file before its row is
     * committed. An IOException during writing is rethrown as DatabaseServiceException before any
     * statement runs.
     */
    void storeFileData(ConnectionPool connectionPool, Map<Integer, FieldData> fileData) throws SQLException, DatabaseServiceException {
        List<Integer> hasFileData = FileDataStore2.getIdsWithFileData(connectionPool);

        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            Map<Integer, File> filesById = new HashMap<Integer, File>();
            for(Map.Entry<Integer, FieldData> data : fileData.entrySet())
            {
                try
                {
                    // Create a local file to store this data at
                    // the current time is appended to keep the file name unique
                    final File dataFile = new File(getCurrentDataFolder(), data.getKey() + "." + System.currentTimeMillis() + ".data");
                    // The reference is taken before the file exists, so a cleanup scan can never
                    // see the new file without a count.
                    incrementReference(dataFile);
                    connection.addTransactionCallback(new DatabaseConnection.TransactionCallback() {
                        @Override
                        public void onTransactionEnd() {
                            decrementReference(dataFile);
                        }
                    });
                    // createNewFile returns false when that name already exists in the folder.
                    if(!dataFile.createNewFile())
                    {
                        throw new DatabaseServiceException("Failed to create file data "  + dataFile.getAbsolutePath(), false);
                    }
                    FileDataStore2.writeToFile(data.getValue(), dataFile);
                    filesById.put(data.getKey(), dataFile);
                }
                catch (IOException e)
                {
                    throw new DatabaseServiceException("Failed to create file data: " + e.getMessage(), false);
                }

            }
            // The insert binds id, relative path and size, with its two other columns NULL; the
            // update also sets data to NULL, so the row's content lives only in the file.
            DbStatement insertDataStatement = connection.prepareStatement("INSERT INTO document_file_data VALUES(?,NULL,?,?,NULL)");
            DbStatement updateData = connection.prepareStatement("UPDATE document_file_data SET data = NULL, local_file_path=?, local_file_size=? WHERE id = ?");
            for(Map.Entry<Integer, File> fileEntry : filesById.entrySet())
            {
                int id = fileEntry.getKey();
                File file = fileEntry.getValue();
                // path of the file relative to the file data folder
                String fileLocationRelativePath = file.getAbsolutePath().substring(getFileDataFolder().getAbsolutePath().length() + 1);

                DbStatement statement;
                if(hasFileData.contains(id))
                {
                    statement = updateData;
                    statement.setParameter(1, fileLocationRelativePath);
                    statement.setParameter(2, file.length());
                    statement.setParameter(3, id);
                }
                else
                {
                    statement = insertDataStatement;
                    statement.setParameter(1, id);
                    statement.setParameter(2, fileLocationRelativePath);
                    statement.setParameter(3, file.length());
                }
                // Each statement must change exactly one row, otherwise the whole call fails.
                if(statement.executeUpdate() != 1)
                {
                    throw new DatabaseServiceException("Failed to add file data.  Update changed 0 rows", false);
                }
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }
}
