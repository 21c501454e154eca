/*
 * Keeps document file data as .data files under serverFileData in the user data folder, split into
 * numbered dataFolderN subfolders of up to 10000 files each, and records their relative paths in
 * document_file_data. A daemon thread runs deleteUnusedFiles once a minute and deletes .data files
 * that no table row points to and that nobody holds a reference to. The reference counts are
 * shared by the streams from openFileStream and by storeFileData, which holds a reference until
 * its connection closes. All of these lock the same map, so a cleanup pass and new references
 * never interleave.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.UserDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileDataManager
{
    private static Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Keyed by bare file name, not by path, so the names from storeFileData (id, timestamp, .data)
     * must be unique across all folders. A name stays in the map only while its count is above
     * zero.
     */
    private final Map<String, AtomicInteger> fileReferenceCounts = Collections.synchronizedMap(new HashMap<String, AtomicInteger>());
    /**
     * 60 * 1000 ms, so the cleanup thread waits one minute between passes.
     */
    private final int cleanupIntervalMillis = 60 * 1000;


    /**
     * Collects every .data file in the dataFolder* subfolders, drops those named by a
     * local_file_path row and those still referenced, then deletes what is left. Matching is by
     * file name only, so two files with the same name in different folders are treated as one.
     */
    void deleteUnusedFiles(ConnectionProvider connectionProvider) throws DatabaseServiceException, SQLException
    {
        // A synchronizedMap uses itself as its lock, so holding it here blocks addFileReference
        // and releaseFileReference for the whole pass. It is also required for the keySet
        // iteration below.
        synchronized (fileReferenceCounts)
        {
            Map<String, File> allFiles = new HashMap<String, File>();
            String[] folderNames = getFileDataRoot().list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("dataFolder");
                }
            });
            for(String folder : folderNames)
            {
                File dataFolder = new File(getFileDataRoot(), folder);
                if(!dataFolder.isDirectory()) continue;
                for(File f : dataFolder.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".data");
                    }
                }))
                {
                    allFiles.put(f.getName(), f);
                }
            }
            DatabaseConnection conn = null;
            try
            {
                conn = connectionProvider.getConnection();
                ResultSet rs = conn.executeQuery("SELECT local_file_path FROM document_file_data WHERE local_file_path IS NOT NULL");
                while(rs.next())
                {
                    String filePath = rs.getString("local_file_path");
                    // The stored path is relative to the root, e.g. "dataFolder3/12.1000.data", so
                    // only the last segment, "12.1000.data", is used to match the map keys.
                    allFiles.remove(new File(getFileDataRoot(), filePath).getName());
                }
                rs.close();
            }
            finally
            {
                connectionProvider.releaseConnection(conn);
            }

            // Files that are still open for reading or writing are kept
            for(String fileName : fileReferenceCounts.keySet())
            {
                // Any name with a reference count is kept, even if no row points to it yet.
                allFiles.remove(fileName);
            }

            if(!allFiles.isEmpty())
                logger.info("Removing " + allFiles.size() + " unused data files");

            for(File file : allFiles.values())
            {
                FileUtilities.deleteFileOrDirectory(file, true);
            }
        }
    }

    InputStream openFileStream(File file) throws FileNotFoundException
    {
        return new TrackedFileInputStream(file);
    }

    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * The started flag lets only the first call start a thread. Nothing here resets it, so a later
     * call after stopCleanup does not start a new one.
     */
    public void startCleanup(final ConnectionProvider provider) {
        synchronized (started)
        {
            if(!started.getAndSet(true))
                startCleanupThread(provider);
        }
    }

    private void startCleanupThread(final ConnectionProvider provider) {
        // Cleared before the thread starts, so a stopCleanup issued right away waits for the loop
        // to finish.
        finished.set(false);

        cleanupThread = new Thread()
        {
            @Override
            public void run()
            {
                while(running.get())
                {
                    try
                    {
                        deleteUnusedFiles(provider);
                    }
                    catch(DatabaseServiceException e)
                    {
                        logger.log(Level.WARNING, "Failed to clean up excess file data: " + e.getMessage());
                    }
                    catch(SQLException e)
                    {
                        logger.log(Level.WARNING, "Failed to clean up excess file data: " + e.getMessage());
                    }
                    // Checked again after each pass so a stop request made during
                    // deleteUnusedFiles skips the one-minute sleep.
                    if(running.get())
                    {
                        ThreadUtilities.sleep(cleanupIntervalMillis);
                    }
                }
                finished.set(true);
            }
        };
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    private static AtomicBoolean running = new AtomicBoolean(true);
    private static AtomicBoolean finished = new AtomicBoolean(true);
    private Thread cleanupThread;
    private static File currentDataFolder;
    

    /**
     * Clears running, interrupts the thread, then polls every 500 ms until the thread reports
     * finished. If no thread was ever started, finished is still true and this returns at once.
     */
    public void stopCleanup() {
        running.set(false);
        if(cleanupThread != null)
            cleanupThread.interrupt();
        while(!finished.get())
        {
            ThreadUtilities.sleep(500);
        }
    }

    /**
     * Increments the count for this file name, starting it at 1 on first use. Each call must be
     * matched by exactly one releaseFileReference.
     */
    private void addFileReference(File file)
    {
        String name = file.getName();
        synchronized(fileReferenceCounts)
        {
            AtomicInteger count = fileReferenceCounts.get(name);
            if(count == null)
            {
                fileReferenceCounts.put(name, new AtomicInteger(1));
            }
            else
            {
                count.incrementAndGet();
            }
        }
    }

    private void releaseFileReference(File file)
    {
        String name = file.getName();
        synchronized (fileReferenceCounts)
        {
            AtomicInteger count = fileReferenceCounts.get(name);
            // The name must already be in the map: releasing a name that was never added, or
            // releasing it once too often, finds no counter. At zero the entry is removed, so
            // cleanup may delete the file.
            if(count.decrementAndGet() == 0)
            {
                fileReferenceCounts.remove(name);
            }
        }
    }

    /**
     * A file input stream that holds a reference on its file from construction until close, which
     * keeps cleanup from deleting a file while it is being read.
     */
    private class TrackedFileInputStream extends FileInputStream {
        private File file;

        public TrackedFileInputStream(File file) throws FileNotFoundException {
            super(file);
            this.file = file;
            addFileReference(file);
        }

        /**
         * Each close call releases one reference, so a stream must be closed exactly once.
         */
        @Override
        public void close() throws IOException {
            super.close();
            releaseFileReference(file);
        }
    }

    /**
     * Creates the root folder on first use. It throws only if the folder is missing and cannot be
     * created.
     */
    static File getFileDataRoot() throws DatabaseServiceException {
        File root = new File(UserDirectories.getUserDataFolder(), "serverFileData");
        if(!root.exists() && !root.mkdirs())
            throw new DatabaseServiceException("Failed to create folder to store file data", false);
        return root;
    }

    /**
     * Static and synchronized, so concurrent writers share one current folder. The cached folder
     * is checked on every call, with its .data files counted each time.
     */
    private static synchronized File getCurrentDataFolder() throws DatabaseServiceException {
        if(currentDataFolder == null)
            currentDataFolder = createFirstDataFolder();

        int maxFilesPerFolder = 10000;

        int count = currentDataFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".data");
            }
        }).length;

        // Switches folders once the limit is reached. For example, a dataFolder2 holding 10000
        // .data files causes dataFolder3 to be created and used from then on.
        if(count >= maxFilesPerFolder)
        {
            // Time for the next folder
            currentDataFolder = createNextDataFolder();
        }
        return currentDataFolder;
    }

    /**
     * Reuses the highest-numbered existing folder, or creates dataFolder0 when there are none, so
     * a restart continues filling the last folder instead of opening a new one.
     */
    private static File createFirstDataFolder() throws DatabaseServiceException {
        File root = getFileDataRoot();
        int highestFolderNumber = findHighestFolderNumber(root);

        File folder = new File(root, "dataFolder" + highestFolderNumber);
        if(!folder.exists() && !folder.mkdirs())
            throw new DatabaseServiceException("Failed to create child data folder: " + folder.getAbsolutePath(), false);
        return folder;
    }

    private static int findHighestFolderNumber(File root) {
        int highest = 0;
        for(String folder : root.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("dataFolder");
            }
        }))
        {
            try
            {
                // Names whose suffix is not an integer, such as "dataFolderX", are skipped. With
                // no valid folders the result is 0.
                int next = Integer.parseInt(folder.substring("dataFolder".length()));
                highest = Math.max(next, highest);
            }
            catch(NumberFormatException e)
            {
                //ignore
            }
        }
        return highest;
    }

    private static File createNextDataFolder() throws DatabaseServiceException {
        File root = getFileDataRoot();
        int highestFolderNumber = findHighestFolderNumber(root);
        ++highestFolderNumber;

        File folder = new File(root, "dataFolder" + highestFolderNumber);
        // mkdirs returns false if the folder already exists, so a name collision is reported as a
        // failure rather than reused.
        if(!folder.mkdirs())
            throw new DatabaseServiceException("Failed to create child data folder: " + folder.getAbsolutePath(), false);
        return folder;
    }

    /**
     * Writes each stream to a new file first, then inserts or updates one document_file_data row
     * per file on the same connection. The map key is used as the file data id. If the method
     * fails partway, files written earlier stay on disk without a row; they become eligible for
     * cleanup once the connection close releases their references.
     */
    void storeFileData(ConnectionProvider connectionProvider, Map<Integer, FileData> dataStreams) throws SQLException, DatabaseServiceException
    {
        // Ids that already have a row are read once up front; they decide between UPDATE and
        // INSERT below.
        List<Integer> fileDataIds = FileDataUtilities.getAllFileDataIds(connectionProvider);
        DatabaseConnection conn = null;
        try {
            conn = connectionProvider.getConnection();
            
            Map<Integer, File> files = new HashMap<Integer, File>();

            for(final Map.Entry<Integer, FileData> dataStream : dataStreams.entrySet())
            {
                try {
                    // The id plus the current time in milliseconds keeps a rewrite of the same id
                    // from reusing an existing file name.
                    final File newDataFile = new File(getCurrentDataFolder(), dataStream.getKey() + "." + System.currentTimeMillis() + ".data");
                    // The reference is taken before the file exists and is released only by the
                    // connection close listener. This keeps a cleanup pass running between the
                    // file write and the row insert from deleting the file.
                    addFileReference(newDataFile);
                    conn.addCloseListener(new DatabaseConnection.CloseListener() {
                        public void connectionClosed() {
                            releaseFileReference(newDataFile);

                        }
                    });
                    if(!newDataFile.createNewFile())
                        throw new DatabaseServiceException("Failed to create file data " + newDataFile.getAbsolutePath(), false);
                    FileDataUtilities.writeToFile(dataStream.getValue(), newDataFile);

                    files.put(dataStream.getKey(), newDataFile);
                } catch (IOException e) {
                    throw new DatabaseServiceException("Failed to create file data: " + e.getMessage(), false);
                }
            }

            PreparedQuery newFileDataQuery = conn.prepareStatement("INSERT INTO document_file_data VALUES(?,NULL,?,?,NULL)");
            PreparedQuery updatedFileDataQuery = conn.prepareStatement("UPDATE document_file_data SET data = NULL, local_file_path=?, local_file_size=? WHERE id = ?");

            for(Map.Entry<Integer, File> file : files.entrySet())
            {
                int fileDataId = file.getKey();
                File dataFile = file.getValue();
                // The root path and one separator are stripped. For example,
                // /u/serverFileData/dataFolder0/5.123.data under root /u/serverFileData gives
                // "dataFolder0/5.123.data".
                String relativePath = dataFile.getAbsolutePath().substring(getFileDataRoot().getAbsolutePath().length()+1);

                PreparedQuery queryToUse;

                if(fileDataIds.contains(fileDataId))
                {
                    // There is already a row for the given file data id so we use the existing one
                    updatedFileDataQuery.setParameter(1, relativePath);
                    updatedFileDataQuery.setParameter(2, dataFile.length());
                    updatedFileDataQuery.setParameter(3, fileDataId);
                    queryToUse = updatedFileDataQuery;
                } else {
                    // Normal case - new file data needs to be inserted
                    newFileDataQuery.setParameter(1, fileDataId);
                    newFileDataQuery.setParameter(2, relativePath);
                    newFileDataQuery.setParameter(3, dataFile.length());
                    queryToUse = newFileDataQuery;
                }
                // Any row count other than exactly 1 aborts the whole store, whichever statement
                // was used.
                int rowsUpdated = queryToUse.executeUpdate();
                if(rowsUpdated != 1) {
                    throw new DatabaseServiceException("Failed to add file data.  Update changed 0 rows", false);
                }
            }

        }
        finally
        {
            connectionProvider.releaseConnection(conn);
        }
    }
}
