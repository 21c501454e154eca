/*
 * Keeps an in-memory tree of the file and sub-folder names under a data folder, backed by a text
 * index file so the tree need not be rebuilt by scanning the disk on every start. The constructor
 * loads that file or scans the disk. Mutators such as addFile and markChanged adjust the tree and
 * delete the on-disk copy, and a folder whose version has been bumped is rescanned lazily when it
 * is next listed or walked through. trySaveIndex writes the tree back once no folder has pending
 * changes, and verifyCache compares the tree with a freshly scanned one. Tree state is guarded by
 * the index's monitor, but directory listing during a scan happens outside that lock, and its
 * result is dropped if the folder changed meanwhile.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IndexedCollection;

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
 * Cached index of the files and sub-folders below a data folder.
 * <p/>
 * The index is loaded from an index file on disk if possible, otherwise it is built by scanning the data folder.
 * Folders marked as changed are rescanned when they are next accessed.
 */
class LocalFileIndex {
    private final File dataFolder;
    private final File indexFile;
    private final File tempIndexFile;
    private FolderNode rootFolder;

    /**
     * Set when the initial scan of an existing data folder fails; trySaveIndex then refuses to
     * write an index.
     */
    private boolean indexBroken = false;
    /**
     * True while the index file on disk matches the tree in memory; every mutator clears it
     * through deleteIndex, and a successful save sets it again.
     */
    private boolean indexLoaded = false;

    private final boolean needsRebuild;

    public LocalFileIndex(File dataFolder, File indexFile) {
        this.dataFolder = dataFolder;
        this.indexFile = indexFile;
        // The index is first written to this sibling ".new" file and then renamed over indexFile,
        // so a partially written index never carries the real name.
        this.tempIndexFile = new File(indexFile.getPath() + ".new");

        rootFolder = loadIndex();
        if (rootFolder == null) {
            indexLoaded = false;
            needsRebuild = true;
            // The tree is built from disk, and because indexLoaded stays false the first save will
            // write a fresh index file.
            scanRootFolder();

        } else {
            needsRebuild = false;
            indexLoaded = true;
        }
    }

    private void scanRootFolder() {
        rootFolder = new FolderNode(dataFolder);
        // A failed scan of a data folder that does not exist is not counted as broken; only a
        // listing failure on an existing folder is.
        if (!rootFolder.scanContents() && dataFolder.exists()) {
            indexBroken = true;
        }
    }

    public File getIndexFile() {
        return indexFile;
    }

    /**
     * Will be true if the index failed to load on construction
     */
    public synchronized boolean isNeedsRebuild() {
        return needsRebuild;
    }

    public synchronized void invalidateIndex() {
        Log.error("invalidateIndexAndRescan - this should never be called unless the cache is incorrect");
        // Drops the file and rebuilds the whole tree from a full rescan, discarding every cached
        // folder node.
        deleteIndex();
        scanRootFolder();
    }

    synchronized void deleteIndex() {
        // When indexLoaded is already false, the file has been deleted or never matched memory, so
        // there is nothing to remove.
        if (!indexLoaded) {
            return;
        }
        deleteFile(indexFile);
        indexLoaded = false;
    }

    private void deleteFile(File file) {
        // A missing file is ignored, while an existing file that cannot be deleted raises a
        // RuntimeException, so mutators fail instead of leaving a stale index behind.
        if (file.exists() && !FileUtilities.deleteFileOrDirectory(file, true)) {
            throw new RuntimeException("Can't delete " + file);
        }
    }

    public synchronized void removeFile(String dirPath, String name) {
        // Each mutator deletes the index file before touching the tree, so an interruption after
        // the change cannot leave an index file that disagrees with memory.
        deleteIndex();

        // Paths are relative to the data folder and may use '/' or '\' separators; if a folder on
        // the path is still unknown after its parent is refreshed (when marked changed), the call
        // does nothing.
        FolderNode folderNode = rootFolder.resolveFolder(dirPath, null, false);
        if (folderNode != null) {
            folderNode.removeFileName(name);
        }
    }

    public synchronized void renameFile(String dirPath, String oldName, String newName) {
        deleteIndex();

        FolderNode folderNode = rootFolder.resolveFolder(dirPath, null, false);
        if (folderNode != null) {
            folderNode.renameFileName(oldName, newName);
        }
    }

    public synchronized void addFile(String dirPath, String name) {
        deleteIndex();

        FolderNode folderNode = rootFolder.resolveFolder(dirPath, null, false);
        if (folderNode != null) {
            // The check keeps a name from being listed twice when the same addition is reported
            // more than once.
            if (!folderNode.containsFile(name)) {
                folderNode.addFileName(name);
            }
        }
    }

    public synchronized void markChanged(String dirPath) {
        deleteIndex();

        FolderNode folderNode = rootFolder.resolveFolder(dirPath, null, false);
        if (folderNode != null) {
            // Raising the version above scannedVersion makes the folder rescan itself on its next
            // listing or walk-through, and any scan already running on it discards its result.
            folderNode.version++;
        }
    }

    public synchronized void removeFolder(String parentDirPath, String folderName) {
        // Only a forward slash is rejected here; the name is meant to be a single path component.
        if (folderName.contains("/")) {
            throw new IllegalArgumentException();
        }

        deleteIndex();

        // With checkForChanges true, each folder on the path is rescanned first if it is marked
        // changed, and a missing sub-folder is not retried.
        FolderNode folderNode = rootFolder.resolveFolder(parentDirPath, null, true);
        if (folderNode != null) {
            folderNode.subFolders.remove(folderName);
            folderNode.subFolderNames.remove(folderName);
        }
    }

    public synchronized void addFolder(String parentDirPath, String folderName) {
        Log.debug("addingFolder(" + parentDirPath + "," + folderName + ")");

        if (folderName.contains("/")) {
            throw new IllegalArgumentException();
        }

        deleteIndex();

        FolderNode parentFolder = rootFolder.resolveFolder(parentDirPath, null, true);
        if (parentFolder == null) {
            throw new IllegalStateException("can't find parent folder '" + parentDirPath + " when creating " + folderName);
        }

        // Emptied collections are replaced by the shared immutable empties from Collections,
        // detected here by identity, so they must be swapped for mutable ones before anything is
        // added.
        if (parentFolder.subFolderNames == Collections.<String>emptyList()) {
            parentFolder.subFolderNames = new ArrayList<String>();
        }
        if (parentFolder.subFolders == Collections.<String, FolderNode>emptyMap()) {
            parentFolder.subFolders = new LinkedHashMap<String, FolderNode>();
        }

        parentFolder.subFolderNames.add(folderName);
        FolderNode folderNode = new FolderNode(new File(parentFolder.folder, folderName));
        // The new node starts at version 1 with scannedVersion 0, so its contents are read from
        // disk the first time it is accessed.
        folderNode.version++;

        parentFolder.subFolders.put(folderName, folderNode);
    }

    public synchronized List<String> listFiles(String dirPath) {
        return rootFolder.listEntries(dirPath, false);
    }

    public synchronized List<String> listFolders(String dirPath) {
        return rootFolder.listEntries(dirPath, true);
    }

    /**
     * Returns the position of the first '/' or '\', or -1 when neither occurs; for "a\b/c" it
     * returns 1.
     */
    private static int indexOfPathSeparator(String path) {
        int slashPos = path.indexOf('/');
        int backslashPos = path.indexOf('\\');
        if (slashPos < 0) return backslashPos;
        if (backslashPos < 0) return slashPos;
        return Math.min(slashPos, backslashPos);
    }

    private FolderNode loadIndex() {
        // A missing or empty file means there is no index; the ".verify" file used by verifyCache
        // is deleted beforehand, so its message is suppressed.
        if (!indexFile.exists() || indexFile.length() == 0) {
            if (!indexFile.getName().contains(".verify")) {
                Log.info("Index file doesn't exist " + indexFile);
            }
            return null;
        }

        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF8"));

            String versionLine = r.readLine();

            // An index with the older header is discarded, so the caller rebuilds the tree by
            // scanning.
            if (versionLine.equals(oldVersionHeader)) {
                Log.error("Ignoring old database file index version and recreating it. This should only happen when upgrading to 5.0.2");
                return null;
            }
            if (!versionLine.equals(currentVersionHeader)) {
                logIndexProblem("Unexpected version reading from index " + indexFile + " version=" + versionLine);
                return null;
            }

            String line;
            // The format is the header line, then for each folder a line of ']' followed by its
            // path relative to the data folder (just "]" for the root) and one line per file name,
            // and finally the end marker.
            FolderNode rootFolder = new FolderNode(dataFolder);
            FolderNode currentFolder = null;
            boolean foundEndOfFileMarker = false;
            // Folders appear in the order writeTo produced them, parents before children, and
            // resolveFolder creates each node from its path when it is first met.
            while ((line = r.readLine()) != null) {
                // The end marker must be the last line; data after it, or a missing marker,
                // rejects the whole index as truncated or corrupt.
                if (foundEndOfFileMarker) {
                    logIndexProblem("Found data after last line in " + indexFile + " line=" + line);
                    return null;
                } else if (line.equals(endOfFileMarker)) {
                    foundEndOfFileMarker = true;
                } else if (line.startsWith("]")) {
                    if (currentFolder != null) {
                        // The previous folder's file list is complete once the next folder header
                        // appears, so it can be compacted now; the last folder is handled by
                        // trimRecursively below.
                        currentFolder.trimFiles();
                    }
                    String folderSubPath = line.substring(1);
                    // Passing a File makes resolveFolder create missing nodes instead of returning
                    // null.
                    currentFolder = rootFolder.resolveFolder(folderSubPath, new File(dataFolder, folderSubPath), false);
                } else {
                    currentFolder.files.add(line);
                }
            }


            if (!foundEndOfFileMarker) {
                logIndexProblem("Failed to find correct end of file reading from " + indexFile);
                return null;
            }

            rootFolder.trimRecursively();
            return rootFolder;

        } catch (IOException ex) {
            ex.printStackTrace();
            Log.error("Failed to read from index file " + indexFile + ": " + ex.getMessage());
            return null;
        } finally {
            GeneralUtilities.attemptClose(r);
        }
    }

    private void logIndexProblem(String message) {
        Log.error(message);
        // With assertions enabled this throws AssertionError so a bad index is noticed at once;
        // otherwise only the log entry remains, and the caller returns null.
        assert false : message;
    }

    /**
     * One folder in the tree: version counts changes reported for the folder and scannedVersion
     * records the version a completed scan reflected, so the folder needs rescanning whenever
     * version is greater.
     */
    private class FolderNode {
        public final File folder;
        public long version;
        public long scannedVersion;

        Collection<String> files = new ArrayList<String>(0);
        List<String> subFolderNames = new ArrayList<String>(0);
        Map<String, FolderNode> subFolders = new HashMap<String, FolderNode>();


        public FolderNode(File folder) {
            this.folder = folder;
        }

        /**
         * Walks the path one component at a time. With checkForChanges set, each changed folder is
         * rescanned before descending; without it, a missing sub-folder triggers one refresh of
         * its parent and a second lookup. A non-null folderIfCreating creates missing nodes
         * instead of failing.
         */
        private FolderNode resolveFolder(String path, File folderIfCreating, boolean checkForChanges) {
            if (path.length() == 0) {
                return this;
            } else {
                if (checkForChanges) {
                    refreshIfChanged(false);
                }

                int pos = indexOfPathSeparator(path);
                if (pos < 0) {
                    return getSubFolderOrRescan(path, folderIfCreating, !checkForChanges);
                } else {
                    String nextFolderName = path.substring(0, pos);

                    FolderNode subFolder = getSubFolderOrRescan(nextFolderName, folderIfCreating, !checkForChanges);
                    if (subFolder == null) {
                        return null;
                    }

                    String subPath = path.substring(pos + 1);
                    return subFolder.resolveFolder(subPath, folderIfCreating, checkForChanges);
                }
            }
        }

        /**
         * Returns false when this folder, or any newly seen sub-folder, could not be listed;
         * failed new sub-folders are left out of the tree.
         */
        private boolean scanContents() {
            if (!verifying) {
                Log.debug("scanContents of " + folder);
            }

            final Map<String, FolderNode> oldSubFolders = new HashMap<String, FolderNode>();
            final Map<String, FolderNode> newSubFolders = new HashMap<String, FolderNode>();
            final List<String> newSubFolderNames = new ArrayList<String>();
            final List<String> newFiles = new ArrayList<String>();

            long scanVersion;
            // The version and the known sub-folders are snapshotted under the lock, but the slow
            // listing below runs without it so other threads can keep using the index.
            synchronized (LocalFileIndex.this) {
                scanVersion = this.version;
                oldSubFolders.putAll(this.subFolders);
            }

            String[] entries = this.folder.list();
            // A null listing of an existing directory is retried every 100 ms; the loop ends when
            // a listing succeeds or the folder disappears or stops being a directory.
            if (entries == null) {
                long startTime = System.currentTimeMillis();
                int attempts = 1;
                while (true) {
                    if (entries != null || !folder.exists() || !folder.isDirectory()) {
                        break;
                    }

                    String message = "Failed to list contents of " + folder + " after " + attempts + " attempts. canRead=" + folder.canRead() + " canWrite=" + folder.canWrite();
                    // Giving up needs both 20 seconds elapsed and at least 10 attempts; the
                    // exception then reports, for every ancestor, whether its listing still
                    // contains the child, plus an entry count taken from a NIO directory stream.
                    if (System.currentTimeMillis() > startTime + 20000L) {
                        if (attempts >= 10) {
                            File currentFile = this.folder;
                            StringBuilder errorMessageBuffer = new StringBuilder(message);
                            File parentFile;
                            // Report for each ancestor whether it still lists the folder below it
                            while ((parentFile = currentFile.getParentFile()) != null) {
                                String childFileName = currentFile.getName();
                                String[] childFileNames = parentFile.list();
                                int childFileCount = -1;
                                boolean fileNameInList = false;
                                if (childFileNames != null) {
                                    childFileCount = childFileNames.length;
                                    for (String fileName : childFileNames) {
                                        if (childFileName.equals(fileName)) {
                                            fileNameInList = true;
                                            break;
                                        }
                                    }
                                }
                                errorMessageBuffer.append(" ");
                                errorMessageBuffer.append(parentFile);
                                errorMessageBuffer.append(": list.length=").append(childFileCount).append(" contains=").append(fileNameInList).append(" exists=").append(parentFile.exists());
                                currentFile = parentFile;
                            }
                            try {
                                int nioChildFileCount = 0;
                                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder.toPath())) {
                                    for (Path path : stream) {
                                        ++nioChildFileCount;
                                    }
                                    errorMessageBuffer.append(" using NewIO, fileNameCount=").append(nioChildFileCount);
                                }
                            } catch (IOException e) {
                                errorMessageBuffer.append(" using newIO, IOException: ").append(e.getMessage());
                            }

                            throw new IllegalStateException(errorMessageBuffer.toString());
                        }
                    }

                    ThreadUtilities.sleep(100);
                    // Logs attempts 1 to 9 and then only every tenth attempt (10, 20, 30 and so
                    // on) to bound the log volume.
                    if (attempts < 10 || attempts % 10 == 0) {
                        Log.info(message);
                    }
                    if (attempts == 5) {
                        Log.info("Trying a GC to see if that helps with listing directory " + this.folder);
                        Runtime.getRuntime().gc();
                    }

                    entries = this.folder.list();
                    attempts++;
                }
            }

            // The folder vanished or is not a directory, so it is recorded as empty and the scan
            // reports failure.
            if (entries == null) {
                updateContents(scanVersion, newSubFolders, newSubFolderNames, newFiles);
                return false;
            }

            boolean noFailures = true;
            for (int i = 0; i < entries.length; i++) {
                File subEntry = new File(this.folder, entries[i]);
                // Every entry that LocalFileStore does not consider a listable directory is
                // recorded as a file name.
                if (LocalFileStore.isListableDirectory(subEntry)) {
                    String name = subEntry.getName();
                    FolderNode existingFolder = oldSubFolders.get(name);
                    // Known sub-folders keep their existing nodes and are not rescanned here; only
                    // newly seen ones are scanned recursively.
                    if (existingFolder != null) {
                        newSubFolders.put(name, existingFolder);
                        newSubFolderNames.add(name);
                    } else {
                        FolderNode newSubFolder = new FolderNode(subEntry);
                        if (newSubFolder.scanContents()) {
                            newSubFolders.put(name, newSubFolder);
                            newSubFolderNames.add(name);
                        } else {
                            noFailures = false;
                        }
                    }
                } else {
                    newFiles.add(subEntry.getName());
                }
            }

            ((ArrayList) newFiles).trimToSize();
            ((ArrayList) newSubFolderNames).trimToSize();

            // Only sub-folder names are sorted; file names keep the order the listing returned.
            GeneralUtilities.sort(newSubFolderNames);

            updateContents(scanVersion, newSubFolders, newSubFolderNames, newFiles);

            return noFailures;
        }

        /**
         * Commits the scan only if no change was reported since the snapshot. For example, if a
         * scan starts at version 3 and markChanged raises it to 4 before the commit, the result is
         * dropped, scannedVersion stays below 4, and the next access scans again.
         */
        private void updateContents(long scanVersion, Map<String, FolderNode> newSubFolders, List<String> newSubFolderNames, List<String> newFiles) {
            synchronized (LocalFileIndex.this) {
                if (this.version == scanVersion) {
                    // Empty results become the shared immutable empties, which addFileName and
                    // addFolder recognise by identity and replace before adding.
                    if (newFiles.isEmpty()) {
                        newFiles = Collections.emptyList();
                    }
                    if (newSubFolderNames.isEmpty()) {
                        newSubFolderNames = Collections.emptyList();
                    }
                    if (newSubFolders.isEmpty()) {
                        newSubFolders = Collections.emptyMap();
                    }

                    this.files = newFiles;
                    this.subFolderNames = newSubFolderNames;
                    this.subFolders = newSubFolders;

                    scannedVersion = scanVersion;
                }
            }
        }

        /**
         * Reads the change flag under the lock but scans without holding it. With recursive set,
         * it then visits every sub-folder, using a copy of the children taken under the lock so
         * concurrent changes to the map cannot disturb the loop.
         */
        private void refreshIfChanged(boolean recursive) {
            boolean changed = false;
            synchronized (LocalFileIndex.this) {
                changed = version > scannedVersion;
            }

            if (changed) {
                scanContents();
            }

            if (recursive) {
                List<FolderNode> folders = null;
                synchronized (LocalFileIndex.this) {
                    folders = new ArrayList<FolderNode>(subFolders.values());
                }

                for (FolderNode folderNode : folders) {
                    folderNode.refreshIfChanged(true);
                }
            }
        }

        /**
         * True if this folder or any descendant has a version newer than its last scan; the whole
         * walk holds the index lock.
         */
        private boolean hasPendingChanges() {
            synchronized (LocalFileIndex.this) {
                if (version > scannedVersion) {
                    return true;
                } else {
                    for (FolderNode subFolder : subFolders.values()) {
                        if (subFolder.hasPendingChanges()) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }

        private FolderNode getSubFolderOrRescan(String folderName, File folderIfCreating, boolean rescanAndTryAgainIfMissing) {
            FolderNode subFolder = getOrCreateSubFolder(folderName, folderIfCreating);
            if (subFolder == null && rescanAndTryAgainIfMissing) {
                refreshIfChanged(false);
                subFolder = getOrCreateSubFolder(folderName, folderIfCreating);
            }
            return subFolder;
        }

        /**
         * Without a File to create from, a missing name returns null; otherwise a node is added
         * under that name and its name is appended to subFolderNames.
         */
        private FolderNode getOrCreateSubFolder(String folderName, File folderIfCreating) {
            FolderNode subFolder = subFolders.get(folderName);
            if (subFolder == null) {
                if (folderIfCreating == null) {
                    Log.debug("Can't find direct sub-folder of '" + folder + "' folderName='" + folderName + "'");
                    return null;
                }

                subFolder = new FolderNode(folderIfCreating);
                subFolders.put(folderName, subFolder);
                subFolderNames.add(folderName);
            }

            return subFolder;
        }

        /**
         * Refreshes each folder on the way down if it is marked changed; an unknown folder yields
         * an empty list without any rescan.
         */
        private List<String> listEntries(String path, boolean foldersRequested) {
            refreshIfChanged(false);

            if (path.length() == 0) {
                if (foldersRequested) {
                    // Folder names are returned as the node's own list, while file names are
                    // copied into a new list.
                    return subFolderNames;
                } else {
                    return new ArrayList<String>(files);
                }
            } else {
                String nextPath;
                String nextFolderName;
                int pos = indexOfPathSeparator(path);
                if (pos < 0) {
                    nextFolderName = path;
                    nextPath = "";
                } else {
                    nextFolderName = path.substring(0, pos);
                    nextPath = path.substring(pos + 1);
                }

                FolderNode nextFolder = subFolders.get(nextFolderName);
                if (nextFolder == null) {
                    return Collections.emptyList();
                } else {
                    return nextFolder.listEntries(nextPath, foldersRequested);
                }
            }
        }


        /**
         * Writes depth-first in subFolderNames order, so a root with file "a" and sub-folder "x"
         * holding "b" produces the lines "]", "a", "]x", "b".
         */
        private void writeTo(String path, Writer writer) throws IOException {

            writer.append(']').append(path).append('\n');
            for (String fileName : files) {
                writer.append(fileName).append('\n');
            }
            for (int i = 0; i < subFolderNames.size(); i++) {
                String subFolderName = subFolderNames.get(i);
                FolderNode subFolder = subFolders.get(subFolderName);
                subFolder.writeTo(path.length() > 0 ? (path + "/" + subFolderName) : subFolderName, writer);
            }
        }

        public void trimFiles() {
            if (files instanceof ArrayList) {
                ((ArrayList) files).trimToSize();
            }

            // An empty list is swapped for the shared immutable empty list to save memory; later
            // additions go through addFileName, which replaces it.
            if (files.isEmpty()) {
                files = Collections.emptyList();
            }
        }

        public void trimAll() {
            trimFiles();

            if (subFolderNames instanceof ArrayList) {
                ((ArrayList) subFolderNames).trimToSize();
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
            for (FolderNode subFolder : subFolders.values()) {
                subFolder.trimRecursively();
            }
        }

        public void addFileName(String fileName) {
            if (files == Collections.<String>emptyList()) {
                files = new ArrayList<String>(1);
            }

            files.add(fileName);
        }

        // Large file lists are switched to a collection with fast lookups
        private void ensureIndexedFiles() {
            // Conversion happens only once the list exceeds 100 entries; a files collection that
            // is already a Set is left as it is.
            if (files.size() > 100 && !(files instanceof Set)) {
                files = new IndexedCollection(files);
            }
        }

        public boolean containsFile(String fileName) {
            ensureIndexedFiles();
            return files.contains(fileName);
        }

        public void removeFileName(String name) {
            ensureIndexedFiles();
            files.remove(name);
        }

        public void renameFileName(String oldName, String newName) {
            removeFileName(oldName);
            addFileName(newName);
        }
    }

    public void saveIndex() {
        // Passes the index itself as the outer lock, so both nested locks are the same monitor,
        // and the save keeps refreshing until no folder has pending changes.
        trySaveIndex(this, false);
    }

    /**
     * Returns true when the disk copy is current or a write was attempted, and false when the
     * index is broken or, with tryFreezeForConsistentCopy, the tree still has changes after one
     * full refresh. The backgroundTaskType lock is always taken before the index lock.
     */
    public boolean trySaveIndex(Object backgroundTaskType, boolean tryFreezeForConsistentCopy) {
        boolean haveTriedRefreshingFolders = false;

        while (true) {
            synchronized (backgroundTaskType) {
                synchronized (this) {
                    if (indexLoaded) {
                        return true;
                    }

                    if (!rootFolder.hasPendingChanges()) {
                        try {
                            // The old file is removed first, so a failed or refused write never
                            // leaves a stale index in place.
                            deleteFile(indexFile);

                            if (indexBroken) {
                                return false;
                            }

                            BufferedWriter tempFileWriter = new BufferedWriter(new OutputStreamWriter(FileUtilities.newFileOutputStreamWithRetry(tempIndexFile), "UTF8"));
                            tempFileWriter.append(currentVersionHeader).append('\n');
                            rootFolder.writeTo("", tempFileWriter);
                            tempFileWriter.append(endOfFileMarker).append('\n');
                            // Header, tree and end marker all go into the temporary file before
                            // the rename, so loadIndex only ever meets a complete file under the
                            // real name.
                            tempFileWriter.close();

                            FileUtilities.renameToWithRetry(tempIndexFile, indexFile);

                            indexLoaded = true;
                        } catch (IOException e) {
                            Log.error("LocalDatabaseFileSystemCache failed: " + e.getMessage());
                            e.printStackTrace();

                            // Can't be sure how much of the file has been written, so attempt to delete it
                            deleteFile(indexFile);
                            FileUtilities.deleteFileOrDirectory(tempIndexFile, false);
                        }

                        // Also reached after a failed write; the index file is then absent and
                        // indexLoaded stays false, so a later call tries again.
                        return true;
                    }
                }
            }

            if (haveTriedRefreshingFolders && tryFreezeForConsistentCopy) {
                Log.debug("Database still changing while trying to save index. Giving up");
                return false;
            }

            // The refresh runs with no lock held, because scans take the index lock themselves and
            // list directories outside it.
            rootFolder.refreshIfChanged(true);
            haveTriedRefreshingFolders = true;
        }
    }

    static final String oldVersionHeader = "GIndex Version 0";
    static final String currentVersionHeader = "GIndex Version 1";
    static final String endOfFileMarker = "*** End Of File Index ***";
    /**
     * A static flag, shared by every instance, that silences per-folder scan logging while
     * verifyCache builds its reference tree.
     */
    private static boolean verifying = false;

    /**
     * Builds a fresh index of the data folder in a separate ".verify" file and checks that this cache lists the same
     * files and sub-folders.
     */
    public synchronized void verifyCache() {
        long startTime = Log.startTimer();

        File oldIndexFile = indexFile;
        File verifyFile = new File(oldIndexFile.toString() + ".verify");
        verifying = true;
        // Deleting the file first forces the reference index to scan the disk; a reference that
        // still loaded from a file triggers the IllegalStateException below.
        verifyFile.delete();

        LocalFileIndex reference = new LocalFileIndex(dataFolder, verifyFile);
        if (!reference.isNeedsRebuild()) {
            throw new IllegalStateException();
        }

        // Starts at the root path "" and recurses through the reference's sub-folders.
        verifyFolder(reference, this, "");

        verifyFile.delete();

        verifying = false;

        Log.logIfSlow(startTime, 500L, "verifying correctness of file system cache in " + dataFolder + " (this is not done in distribution versions)");
    }

    /**
     * Both caches are queried through listFiles and listFolders, so a changed folder in either is
     * rescanned before it is compared.
     */
    private void verifyFolder(LocalFileIndex referenceCache, LocalFileIndex actualCache, String folder) {
        assertSameEntries("File system cache incorrect for files in folder [" + folder + "]", actualCache.listFiles(folder), referenceCache.listFiles(folder));
        assertSameEntries("File system cache incorrect for sub-folders in folder [" + folder + "]", actualCache.listFolders(folder), referenceCache.listFolders(folder));

        for (String subFolder : referenceCache.listFolders(folder)) {
            String subPath;
            if (folder.length() > 0) {
                subPath = folder + "/" + subFolder;
            } else {
                subPath = subFolder;
            }

            verifyFolder(referenceCache, actualCache, subPath);
        }
    }

    public static final String macOsMetadataName = ".DS_Store";

    /**
     * Tries a quick equality test first; only on a mismatch are sorted copies compared, with one
     * ".DS_Store" removed from each. For example, ["b","a"] and ["a","b",".DS_Store"] count as
     * equal, while any other difference logs both lists and throws IllegalStateException.
     */
    private void assertSameEntries(String message, List<String> expectedNameList, List<String> actualNameList) {
        if (!expectedNameList.equals(actualNameList)) {
            expectedNameList = new ArrayList<String>(expectedNameList);
            actualNameList = new ArrayList<String>(actualNameList);

            Collections.sort(expectedNameList);
            Collections.sort(actualNameList);

            // Mac OS X creates these files all over the place, so we don't
            // want to count them as a discrepancy if they appear in one
            // of our index listings
            expectedNameList.remove(macOsMetadataName);
            actualNameList.remove(macOsMetadataName);

            if (!expectedNameList.equals(actualNameList)) {
                String sizeMessage = message + " Expected Size=" + expectedNameList.size() + " Actual Size=" + actualNameList.size();
                message = sizeMessage + ". Expected" + expectedNameList + " But got " + actualNameList;
                Log.error(sizeMessage);

                Log.error("Expected: " + expectedNameList);
                Log.error("Actual:   " + actualNameList);
                if (!ApplicationInfo.isDistribution()) {
                    Log.error("If you didn't force quit Geneious last time it ran and it didn't crash last time it ran,");
                    Log.error("tell Alex what you just did with Geneious and send him a copy of your data directory.");
                    Log.error("And then delete the file " + indexFile + " to continue using Geneious for now.");

                    if (System.getProperty("test.auto") != null) {
                        Log.error("Deleting " + indexFile + " now so that other tests can pass rather than making all later tests fail");
                        indexFile.delete();
                    }
                }
                throw new IllegalStateException(message);
            }
        }
    }

}
