package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.OrderedSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages a cached index of the contents of the local database folder, so that the folder doesn't need to be
 * listed repeatedly.
 */
class FileIndexCache {
    private final File rootFolder;
    
    private final File indexFile;
    private final File tempIndexFile;
    private IndexFolder rootNode;

    //Set when scanning the root folder failed. Once set to true it can never be set back to false.
    private boolean needsRescan = false;
    //True iff the index file on disk matches the current index.
    private boolean indexLoaded = false;
    //True iff the index file couldn't be read and the index was rebuilt by scanning the folder.
    private final boolean indexRebuilt;

    public FileIndexCache(File rootFolder, File indexFile) {
        this.rootFolder = rootFolder;
        this.indexFile = indexFile;
        // The index is written to this sibling file first and then renamed over the real one, so a
        // crash during writing cannot leave a half-written index under the real name.
        this.tempIndexFile = new File(indexFile.getPath() + ".new");
        rootNode = readIndexFile();
        if (rootNode == null) {
            indexLoaded = false;
            indexRebuilt = true;
            createRootNode();
        } else {
            indexRebuilt = false;
            indexLoaded = true;
        }
    }

    private void createRootNode() {
        rootNode = new IndexFolder(rootFolder);
        // A failed scan only sets needsRescan while the root still exists; a missing root counts
        // as empty and does not block saving.
        if (!rootNode.scanContents() && rootFolder.exists()) {
            needsRescan = true;
        }
    }

    public File getIndexFile() {
        return indexFile;
    }

    public synchronized boolean isIndexRebuilt() {
        return indexRebuilt;
    }

    /**
     * Deletes the index file and rescans the contents of the folder from scratch.
     * Does not write out the updated index.
     */
    public synchronized void invalidateAndRescan() {
        Log.warning("invalidateIndexAndRescan - this should never be called unless the cache is incorrect");
        deleteIndexFile();
        createRootNode();
    }

    /**
     * Deletes the index file on disk if it is currently up to date.
     * You should use this before attempting to manually change files/folders within the directory controlled
     * by this local database
     */
    synchronized void deleteIndexFile() {
        // When the file on disk is already out of date there is nothing to delete, so repeated
        // changes after the first do not touch the disk.
        if (!indexLoaded) {
            return;
        }
        deleteOrThrow(indexFile);
        indexLoaded = false;
    }

    private void deleteOrThrow(File file) {
        if (file.exists() && !FileUtilities.deleteFileOrDirectory(file, true)) {
            throw new RuntimeException("Can't delete " + file);
        }
    }

    /**
     * Upates the cache to indicate that a file was deleted within /a/b/c. You should not rely on the cache content until the index has been rebuilt again
     *
     * @param fileToFolder The containing folder (may be the root).
     * @param fileName filename within the folder
     */
    public synchronized void removeFile(String fileToFolder, String fileName) {
        // Each change first deletes the index on disk, so that after a crash the stale index is
        // rebuilt rather than trusted.
        deleteIndexFile();
        // The lookup does not create folders from disk, so changes inside folders the cache has
        // not seen are ignored.
        IndexFolder folder = rootNode.getNode(fileToFolder, null, false);
        if (folder != null) {
            folder.removeFile(fileName);
        }
    }

    /**
     * Upates the cache to indicate that a file was renamed within /a/b/c. You should not rely on the cache content until the index has been rebuilt again
     *
     * @param fileToFolder The containing folder (may be the root).
     * @param currentFilename The existing filename within the folder
     * @param newFilename The new filename within the same folder
     */
    public synchronized void renameFile(String fileToFolder, String currentFilename, String newFilename) {
        deleteIndexFile();
        IndexFolder folder = rootNode.getNode(fileToFolder, null, false);
        if (folder != null) {
            folder.renameFile(currentFilename, newFilename);
        }
    }

    /**
     * Upates the cache to indicate that a file was added within /a/b/c. You should not rely on the cache content until the index has been rebuilt again
     *  @param fileToFolder The containing folder (may be the root)
     * @param name the name of the file
     */
    public synchronized void addFileIfAbsent(String fileToFolder, String name) {
        deleteIndexFile();
        IndexFolder folder = rootNode.getNode(fileToFolder, null, false);
        if (folder != null) {
            if ( ! folder.containsFile(name) ) {
                folder.addFile(name);
            }
        }
    }

    /**
     * Updates the cache to indicate that the contents of a folder have changed. This increments the modification count
     * that the cache has regarding the folder.
     *
     * @param fileToFolder The folder
     */
    public synchronized void touchFolder(String fileToFolder) {
        deleteIndexFile();
        IndexFolder folder = rootNode.getNode(fileToFolder, null, false);
        if (folder != null) {
            folder.modificationCount++;
        }
    }

    /**
     * Upates the cache to indicate that a folder was deleted within /a/b/c. You should not rely on the cache content until the index has been rebuilt again
     *
     * @param fileToFolder The containing folder (may be the root)
     * @param folderName The name of the folder being removed
     */
    public synchronized void removeFolder(String fileToFolder, String folderName) {
        // Folder names must be a single path segment; nested paths would break the map keys and
        // the written index.
        if (folderName.contains("/")) {
            throw new IllegalArgumentException();
        }
        deleteIndexFile();
        // Passing true refreshes each folder on the path before descending, so the parent is up to
        // date before it is edited.
        IndexFolder folder = rootNode.getNode(fileToFolder, null, true);
        if (folder != null) {
            folder.subFolders.remove(folderName);
            folder.subFolderNames.remove(folderName);
        }
    }

    /**
     * Upates the cache to indicate that a folder was created within /a/b/c. You should not rely on the cache content until the index has been rebuilt again
     *
     * @param fileFromFolder The containing folder (may be the root)
     * @param folderName The name of the new folder being added
     */
    public synchronized void createFolder(String fileFromFolder, String folderName) {
        Log.fine("addingFolder(" + fileFromFolder + "," + folderName + ")");
        if (folderName.contains("/")) {
            throw new IllegalArgumentException();
        }
        deleteIndexFile();
        IndexFolder folder = rootNode.getNode(fileFromFolder, null, true);
        if (folder == null) {
            throw new IllegalStateException("can't find parent folder '" + fileFromFolder + " when creating " + folderName);
        }
        //Replace the shared immutable empty collections before adding to them
        if (folder.subFolderNames == Collections.<String>emptyList()) {
            folder.subFolderNames = new ArrayList<String>();
        }
        if (folder.subFolders == Collections.<String, IndexFolder>emptyMap()) {
            folder.subFolders = new LinkedHashMap<String, IndexFolder>();
        }
        folder.subFolderNames.add(folderName);
        IndexFolder child = new IndexFolder(new File(folder.folder, folderName));
        // A new child starts with modificationCount 1 and scanVersion 0, so it counts as pending
        // and is scanned the next time it is refreshed.
        child.modificationCount++;
        folder.subFolders.put(folderName, child);
    }

    /**
     * @param dir the name of the folder to list containing files for, "" for the root folder
     * @return a list of file names.
     */
    public synchronized List<String> listFiles(String dir) {
        // The root of the file list is a copy, but folder listings return the live list, so
        // callers must not change them.
        return rootNode.listEntries(dir, false);
    }

    /**
     * @param dir the name of the folder to list containing sub folders for, "" for the root folder
     * @return a list of folder names.
     */
    public synchronized List<String> listFolders(String dir) {
        return rootNode.listEntries(dir, true);
    }

    /**
     * @param fileName a path within a folder, eg "abc/def.fasta", or "a/b/c/"
     * @return the index of the first separator character, whether '/' or '\'
     */
    private static int separatorIndex(String fileName) {
        // Accepts both separator styles, so paths written on Windows and on other systems resolve
        // the same way.
        int slash = fileName.indexOf('/');
        int backslash = fileName.indexOf('\\');
        if (slash < 0) {
            return backslash;
        } else if (backslash < 0) {
            return slash;
        } else {
            return Math.min(slash, backslash);
        }
    }

    private IndexFolder readIndexFile() {
        // A missing or empty index means a rebuild; the .verify copy is made on purpose, so it is
        // not logged.
        if (!indexFile.exists() || indexFile.length() == 0) {
            if (!(indexFile.getName().contains(".verify"))) {
                Log.info("Index file doesn't exist " + indexFile);
            }
            return null;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF8"));
            String line = reader.readLine();
            // A null first line (a file with no line break) would throw a NullPointerException
            // here, not an IOException.
            if (line.equals(LEGACY_INDEX_HEADER)) {
                Log.warning("Ignoring old database file index version and recreating it. This should only happen when upgrading to 5.0.2");
                return null;
            }
            if (!line.equals(INDEX_HEADER)) {
                logIndexError("Unexpected version reading from index " + indexFile+" version="+line);
                return null;
            }
            IndexFolder root = new IndexFolder(rootFolder);
            IndexFolder current = null;
            boolean indexComplete = false;
            // Format: a header line, then for each folder a line "]path" followed by one file name
            // per line, and finally the end marker; anything after the marker makes the whole
            // index invalid.
            while ((line = reader.readLine()) != null) {
                if (indexComplete) {
                    logIndexError("Found data after last line in " + indexFile+" line="+line);
                    return null;
                } else if (line.equals(END_OF_INDEX_MARKER)) {
                    indexComplete = true;
                } else if (line.startsWith("]")) {
                    if (current != null) {
                        current.trimFileList();
                    }
                    String path = line.substring(1);
                    // Folders in the index are created even when they do not exist on disk,
                    // because a File is passed as the expected folder.
                    current = root.getNode(path, new File(rootFolder, path), false);
                } else {
                    // A file name before any "]" line leaves current null and throws.
                    current.fileNames.add(line);
                }
            }
            if (!indexComplete) {
                logIndexError("Failed to find correct end of file reading from " + indexFile);
                return null;
            }
            root.trimRecursively();
            return root;
        } catch (IOException e) {
            e.printStackTrace();
            Log.warning("Failed to read from index file " + indexFile + ": " + e.getMessage());
            return null;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    private void logIndexError(String message){
        Log.warning(message);
        // Fails loudly only when assertions are enabled; otherwise the caller just rebuilds the
        // index.
        assert false : message;
    }

    static final String LEGACY_INDEX_HEADER = "GIndex Version 0";
    static final String INDEX_HEADER = "GIndex Version 1";
    static final String END_OF_INDEX_MARKER = "*** End Of File Index ***";

    /**
     * Saves the cached index to disk
     */
    public void saveIndex(){
        writeIndexWhenQuiet(this, false);
    }

    /**
     * Will attempt to write the index to disk as soon as possible.  Will retry if new items are added to the index while writing
     *
     * @param writeLock an object which you promise to perform all pending changes to the cache within a synchronized block on - this is used by this method to
     * achieve as close to an atomic operation as possible when writing changes to disk
     * @param giveUpIfIndexChangingTooMuch if true, gives up when the index still has pending changes after one refresh
     * @return true if an index was written to disk - if the index is already clean we will return true without doing any work
     */
    public boolean writeIndexWhenQuiet(Object writeLock, boolean giveUpIfIndexChangingTooMuch) {
        // Loops until it finds a quiet moment with no pending changes; each pass that finds
        // pending changes rescans changed folders outside the locks.
        for (int i = 0; ; i++) {
            synchronized (writeLock) {
                synchronized (this) {
                    // indexLoaded means the file already matches memory, so there is nothing to
                    // write.
                    if (indexLoaded) {
                        return true;
                    }
                    if (!rootNode.hasPendingChanges()) {
                        try {
                            // The old file is removed before the new one is written, so a stale
                            // index never stays on disk while the rewrite runs.
                            deleteOrThrow(indexFile);
                            // A root that could not be scanned must not be saved, or the
                            // incomplete tree would be loaded as complete next time; false tells
                            // the caller nothing was written.
                            if (needsRescan) {
                                return false;
                            }
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(FileUtilities.newFileOutputStreamWithRetry(tempIndexFile), "UTF8"));
                            writer.append(INDEX_HEADER).append('\n');
                            rootNode.writeTo("", writer);
                            writer.append(END_OF_INDEX_MARKER).append('\n');
                            writer.close();
                            FileUtilities.renameToWithRetry(tempIndexFile, indexFile);
                            indexLoaded = true;
                        } catch (IOException e) {
                            Log.warning("LocalDatabaseFileSystemCache failed: " + e.getMessage());
                            e.printStackTrace();
                            deleteOrThrow(indexFile);
                            FileUtilities.deleteFileOrDirectory(tempIndexFile, false);
                        }
                        // Returns true even after an IOException; in that case no index file is
                        // left on disk, so the next start rescans.
                        return true;
                    }
                }
            }
            // The first pass always gets one refresh; with the give-up flag set, a second pass
            // that still finds changes ends the attempt.
            if (i != 0 && giveUpIfIndexChangingTooMuch) {
                Log.fine("Database still changing while trying to save index. Giving up");
                return false;
            }
            rootNode.refresh(true);
        }
    }

    /**
     * Static, so while any instance is verifying, scan logging is muted for all instances.
     */
    private static boolean verifying = false;
    /**
     * This scans the current folder contents from scratch and compares it to the cache.  If different this will throw
     * an exception
     */
    public synchronized void verifyIndex() {
        long time = Log.startTimer();
        File verifyFile = new File(indexFile.toString() + ".verify");
        verifying = true;
        //force a complete scan by deleting the previous index file
        verifyFile.delete();
        FileIndexCache previous = this;
        // Builds a second cache from disk through the .verify file, which was just deleted, so it
        // has to rescan.
        FileIndexCache newCache = new FileIndexCache(rootFolder, verifyFile);
        if(!newCache.isIndexRebuilt()) {
            throw new IllegalStateException();
        }
        compareFolders(newCache, previous, "");

        verifyFile.delete();
        verifying = false;

        Log.logTimeTaken(time, 500, "verifying correctness of file system cache in " + rootFolder + " (this is not done in distribution versions)");
    }

    private void compareFolders(FileIndexCache newCache, FileIndexCache previous, String displayName) {
        assertListsEqual(
                "File system cache incorrect for files in folder [" + displayName + "]",
                previous.listFiles(displayName),
                newCache.listFiles(displayName));
        assertListsEqual(
                "File system cache incorrect for sub-folders in folder [" + displayName + "]",
                previous.listFolders(displayName),
                newCache.listFolders(displayName));
        for (String subFolder : newCache.listFolders(displayName)) {
            String qualifiedName = displayName.length() > 0 ? displayName + '/' + subFolder : subFolder;
            compareFolders(newCache, previous, qualifiedName);
        }
    }

    /**
     * Order differences alone are accepted, and so is a difference in .DS_Store only; anything
     * else throws.
     */
    private void assertListsEqual(String message, List<String> queryLazilyCreated, List<String> computedFromScratch) {
        if(!queryLazilyCreated.equals(computedFromScratch)) {
            queryLazilyCreated = new ArrayList<String>(queryLazilyCreated);
            computedFromScratch = new ArrayList<String>(computedFromScratch);
            Collections.sort(queryLazilyCreated);
            Collections.sort(computedFromScratch);
            // Removes only one .DS_Store from each list, which is enough because a folder lists a
            // name at most once.
            queryLazilyCreated.remove(DS_STORE_NAME);
            computedFromScratch.remove(DS_STORE_NAME);
            if(!queryLazilyCreated.equals(computedFromScratch)) {
                String failureMessage = message + " Expected Size=" + queryLazilyCreated.size() + " Actual Size=" + computedFromScratch.size();
                String fullMessage = failureMessage + ". Expected" + queryLazilyCreated + " But got " + computedFromScratch;
                Log.warning(failureMessage);
                Log.warning("Expected: "+queryLazilyCreated);
                Log.warning("Actual:   "+computedFromScratch);
                if (!com.nordedex.geneious.common.ApplicationInfo.isReleaseBuild()) {
                    Log.warning("If you didn't force quit Geneious last time it ran and it didn't crash last time it ran,");
                    Log.warning("tell Alex what you just did with Geneious and send him a copy of your data directory.");
                    Log.warning("And then delete the file "+indexFile+" to continue using Geneious for now.");
                    if(System.getProperty("test.auto") != null) {
                        Log.warning("Deleting "+indexFile+" now so that other tests can pass rather than making all later tests fail");
                        indexFile.delete();
                    }
                }
                throw new IllegalStateException(fullMessage);
            }
        }
    }

    /**
     * Name of a file that is ignored when comparing folder listings
     */
    public static final String DS_STORE_NAME = ".DS_Store";

    /**
     * Encapsulates an individual folder as scanned for the file system cache
     */
    private class IndexFolder {
        Collection<String> fileNames = new ArrayList<String>(0);
        List<String> subFolderNames = new ArrayList<String>(0);
        Map<String, IndexFolder> subFolders = new HashMap<String, IndexFolder>();

        /**
         * Incremented whenever the contents of this folder are known to have changed
         */
        public long modificationCount;
        /**
         * The value of modificationCount when the contents were last scanned.
         * The contents are up-to-date unless modificationCount is bigger than this value.
         */
        public long scanVersion;
        public final File folder;

        public IndexFolder(File folder) {
            this.folder = folder;
        }

        /**
         * An empty path returns this node. If file is non-null, missing folders on the path are
         * created with that same File, which is only right for the final segment.
         */
        private IndexFolder getNode(String path, File file, boolean onlyIfExistsOnDisk) {
            if(path.length() == 0) {
                return this;
            }
            if(onlyIfExistsOnDisk) {
                refresh(false);
            }
            int index = separatorIndex(path);
            if (index < 0) {
                return getOrCreateSubFolder(path, file, onlyIfExistsOnDisk);
            } else {
                String name = path.substring(0, index);
                IndexFolder subFolder = getOrCreateSubFolder(name, file, onlyIfExistsOnDisk);
                if (subFolder == null) {
                    return null;
                } else {
                    return subFolder.getNode(path.substring(index + 1), file, onlyIfExistsOnDisk);
                }
            }
        }

        /**
         * This is called internally to rescan the contents of a folder.
         *
         * @return true if success, false if failed
         */
        private boolean scanContents() {
            boolean success = true;
            if (!verifying) {
                Log.fine("scanContents of " + folder);
            }
            Map<String, IndexFolder> oldFolders = new HashMap<String, IndexFolder>();
            Map<String, IndexFolder> newFolders = new HashMap<String, IndexFolder>();
            ArrayList<String> newSubFolderNames = new ArrayList<String>();
            ArrayList<String> newFileNames = new ArrayList<String>();
            long oldModificationCount;
            // The counter and old children are captured under the cache lock, and the disk listing
            // happens without it, so slow file systems do not block other callers.
            synchronized (FileIndexCache.this) {
                oldModificationCount = modificationCount;
                oldFolders.putAll(subFolders);
            }
            String[] fileNames = folder.list();
            // list() can return null temporarily; this retries every 100 ms and throws only after
            // both 20 seconds and 10 attempts, with a report on each ancestor folder.
            if (fileNames == null) {
                long start = System.currentTimeMillis();
                int count = 1;
                while (fileNames == null && folder.exists() && folder.isDirectory()) {
                    String message = "Failed to list contents of " + folder + " after " + count + " attempts. " +
                            "canRead=" + folder.canRead() + " canWrite=" + folder.canWrite();
                    int givenUpTime = 10000 * 2;
                    if (System.currentTimeMillis() > start + givenUpTime && count >= 10) {
                        File current = folder;
                        StringBuilder messageBuilder = new StringBuilder(message);
                        File parent;
                        //Describe each ancestor folder and whether it lists the folder below it
                        while ((parent = current.getParentFile()) != null) {
                            String fileName = current.getName();
                            String[] parentFileNames = parent.list();
                            boolean contains = false;
                            int fileNameCount = -1;
                            if (parentFileNames != null) {
                                fileNameCount = parentFileNames.length;
                                for (String parentFileName : parentFileNames) {
                                    if (fileName.equals(parentFileName)) {
                                        contains = true;
                                        break;
                                    }
                                }
                            }
                            messageBuilder.append(" ").append(parent)
                                    .append(": list.length=").append(fileNameCount)
                                    .append(" contains=").append(contains)
                                    .append(" exists=").append(parent.exists());
                            current = parent;
                        }
                        int fileNameCount = 0;
                        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder.toPath())) {
                            for (Path path : stream) {
                                fileNameCount++;
                            }
                            messageBuilder.append(" using NewIO, fileNameCount=").append(fileNameCount);

                            throw new IllegalStateException(messageBuilder.toString());
                        } catch (IOException e) {
                            messageBuilder.append(" using newIO, ").append(e.getClass()).append(": ").append(e.getMessage());
                            throw new IllegalStateException(messageBuilder.toString(), e);
                        }
                    } else {
                        ThreadUtilities.sleep(100);
                        if (count < 10 || count % 10 == 0) {
                            Log.info(message);
                        }
                        // On the fifth attempt a garbage collection is requested once before
                        // listing again.
                        if (count == 5) {
                            Log.info("Trying a GC to see if that helps with listing directory " + folder);
                            Runtime.getRuntime().gc();
                        }
                        fileNames = folder.list();
                        count++;
                    }
                }
            }
            // If the folder vanished during the retries, it is recorded as empty and false is
            // returned.
            if (fileNames == null) {
                updateContents(oldModificationCount, newFolders, newSubFolderNames, newFileNames);
                return false;
            }
            for (int i = 0; i < fileNames.length; i++) {
                File file = new File(folder, fileNames[i]);
                if (DatabaseFolders.isFolder(file)) {
                    String name = file.getName();
                    // Known subfolders keep their current node and are not rescanned; only new
                    // ones are scanned straight away.
                    IndexFolder subFolder = oldFolders.get(name);
                    if (subFolder != null) {
                        newFolders.put(name, subFolder);
                        newSubFolderNames.add(name);
                    } else {
                        subFolder = new IndexFolder(file);
                        // A subfolder that fails to scan is left out, and the parent reports
                        // failure.
                        if (subFolder.scanContents()) {
                            newFolders.put(name, subFolder);
                            newSubFolderNames.add(name);
                        } else {
                            success = false;
                        }
                    }
                } else {
                    newFileNames.add(file.getName());
                }
            }
            newFileNames.trimToSize();
            newSubFolderNames.trimToSize();

            GeneralUtilities.sort(newSubFolderNames);
            updateContents(oldModificationCount, newFolders, newSubFolderNames, newFileNames);
            return success;
        }

        private void updateContents(long oldModificationCount, Map<String, IndexFolder> newFolders, List<String> newSubFolderNames, List<String> newFileNames) {
            synchronized (FileIndexCache.this) {
                //Only update the contents if the directory has not been touched since before we started scanning
                if (modificationCount == oldModificationCount) {
                    if (newFileNames.isEmpty()) {
                        newFileNames = Collections.emptyList();
                    }
                    if (newSubFolderNames.isEmpty()) {
                        newSubFolderNames = Collections.emptyList();
                    }
                    if (newFolders.isEmpty()) {
                        newFolders = Collections.emptyMap();
                    }

                    fileNames = newFileNames;
                    subFolderNames = newSubFolderNames;
                    subFolders = newFolders;

                    // scanVersion is set to the count captured at the start of the scan, not the
                    // current one.
                    scanVersion = oldModificationCount;
                }
            }
        }

        private void refresh(boolean recurse) {
            boolean needsRefresh;
            synchronized (FileIndexCache.this) {
                needsRefresh = modificationCount > scanVersion;
            }
            if (needsRefresh) {
                scanContents();
            }
            if (recurse) {
                List<IndexFolder> subFolderList;
                synchronized (FileIndexCache.this) {
                    // The children are copied under the lock, so scanning them does not hold it or
                    // hit concurrent edits to the map.
                    subFolderList = new ArrayList<IndexFolder>(subFolders.values());
                }
                for (IndexFolder folder : subFolderList) {
                    folder.refresh(true);
                }
            }
        }

        private boolean hasPendingChanges() {
            synchronized (FileIndexCache.this) {
                if (modificationCount > scanVersion) {
                    return true;
                }
                for (IndexFolder subFolder : subFolders.values()) {
                    if (subFolder.hasPendingChanges()) {
                        return true;
                    }
                }
            }
            return false;
        }

        private IndexFolder getOrCreateSubFolder(String folderName, File expectedFolder, boolean onlyIfExistsOnDisk) {
            IndexFolder subFolder = getSubFolder(folderName, expectedFolder);
            if (subFolder == null && !onlyIfExistsOnDisk) {
                refresh(false);
                return getSubFolder(folderName, expectedFolder);
            } else {
                return subFolder;
            }
        }

        private IndexFolder getSubFolder(String folderName, File expectedFolder) {
            IndexFolder subFolder = subFolders.get(folderName);
            if (subFolder == null) {
                if (expectedFolder == null) {
                    Log.fine("Can't find direct sub-folder of '" + folder + "' folderName='" + folderName + "'");
                    return null;
                }
                // Inserting a node here does not sort subFolderNames, unlike scanContents.
                subFolder = new IndexFolder(expectedFolder);
                subFolders.put(folderName, subFolder);
                subFolderNames.add(folderName);
            }
            return subFolder;
        }

        private List<String> listEntries(String dirPath, boolean isFolderListing) {
            refresh(false);
            if (dirPath.length() == 0) {
                if (isFolderListing) {
                    return subFolderNames;
                } else {
                    return new ArrayList<String>(fileNames);
                }
            } else {
                final String subFolderName;
                final String restOfPath;
                int index = separatorIndex(dirPath);
                if (index < 0) {
                    subFolderName = dirPath;
                    restOfPath = "";
                } else {
                    subFolderName = dirPath.substring(0, index);
                    restOfPath = dirPath.substring(index + 1);
                }
                IndexFolder subFolder = subFolders.get(subFolderName);
                if (subFolder == null) {
                    return Collections.emptyList();
                } else {
                    return subFolder.listEntries(restOfPath, isFolderListing);
                }
            }
        }

        private void writeTo(String path, Writer output) throws IOException {
            // The path is written first so readIndexFile knows which folder the following file
            // names belong to; subfolders follow in subFolderNames order.
            output.append(']').append(path).append('\n');
            for (String name : fileNames) {
                output.append(name).append('\n');
            }
            for (int i = 0; i < subFolderNames.size(); i++) {
                String subFolderName = subFolderNames.get(i);
                // This would fail if subFolderNames held a name missing from subFolders; the other
                // methods here add and remove names from both together.
                IndexFolder subFolder = subFolders.get(subFolderName);
                String qualifiedName = path.length() > 0 ? path + '/' + subFolderName : subFolderName;
                subFolder.writeTo(qualifiedName, output);
            }
        }

        public void trimFileList() {
            if (fileNames instanceof ArrayList) {
                ((ArrayList<String>) fileNames).trimToSize();
            }
            if (fileNames.isEmpty()) {
                fileNames = Collections.emptyList();
            }
        }

        public void trimAll() {
            trimFileList();
            if (subFolderNames instanceof ArrayList) {
                ((ArrayList<String>) subFolderNames).trimToSize();
            }
            if (subFolderNames.isEmpty()) {
                subFolderNames = Collections.emptyList();
            }
            if (subFolders.isEmpty()) {
                subFolders = Collections.emptyMap();
            }
        }

        public void trimRecursively() {
            trimAll();
            for (IndexFolder folder : subFolders.values()) {
                folder.trimRecursively();
            }
        }

        public void addFile(String name) {
            // The shared empty list cannot be changed, so it is swapped out before adding.
            if (fileNames == Collections.<String>emptyList()) {
                fileNames = new ArrayList<String>(1);
            }
            fileNames.add(name);
        }

        private void optimizeFileLookup() {
            // Folders with more than 100 files switch to an ordered set, which speeds up contains
            // and remove while keeping the order used for listing and writing.
            if (fileNames.size() > 100 && !(fileNames instanceof Set)) {
                fileNames = new OrderedSet(fileNames);
            }
        }

        /**
         * Check whether this folder contains a file with the given name
         *
         * @param name the name of the file
         * @return true iff the file exists in this folder
         */
        public boolean containsFile(String name) {
            optimizeFileLookup();
            return this.fileNames.contains(name);
        }

        public void removeFile(String fileName) {
            optimizeFileLookup();
            this.fileNames.remove(fileName);
        }

        public void renameFile(String currentName, String newFilename) {
            removeFile(currentName);
            addFile(newFilename);
        }
    }
}
