/*
 * Mirrors a directory tree in memory as folder nodes that hold their file names and sorted
 * subfolder names. The tree is loaded at construction from a line-based index file, or built by
 * scanning the disk when no usable index exists. Each mutating call first deletes the on-disk
 * index and then patches the tree, or it bumps a node's modCount so that the next listing rescans
 * that folder. trySaveIndex rescans stale nodes outside the locks until none are pending, then
 * writes the tree to a ".new" file and renames it over the index. verifyCorrectness builds a
 * second cache from a fresh scan and compares the two, folder by folder.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.GeneiousEnvironment;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IndexedSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AppLog;

/**
 * An in-memory and on-disk cache of directory listings.
 * If no valid index can be read from disk, the directory is scanned.
 */
class FileSystemIndexCache {
    /**
     * Folder whose contents the root node mirrors; the relative paths used by every public method
     * are resolved against it.
     */
    private final File rootFolder;
    private final File indexFile;
    private final File newIndexFile; //written to during the writing and renamed to indexFile when done.
    /**
     * Never null after construction, because either readIndexFile or rebuildFromDisk sets it.
     */
    private IndexNode rootNode;
    /**
     * Set only when the rebuild scan fails while the root folder exists; nothing shown clears it,
     * and while it is set trySaveIndex writes nothing.
     */
    private boolean scanFailed = false;
    private boolean indexValid = false;   //rootNode may be fully constructed from directory scan without valid ondisk cache existing yet.
    private final boolean rebuilt; //whether we scanned the directory or not when being constructed

    /**
     * Index layout: a header line, then for each node a line of "]" plus the node's relative path
     * (empty for the root), then one line per file name, then the end marker.
     */
    static final String VERSION_0_HEADER = "GIndex Version 0";
    static final String VERSION_1_HEADER = "GIndex Version 1";
    static final String END_OF_INDEX_MARKER = "*** End Of File Index ***";

    public FileSystemIndexCache(File rootFolder, File indexFile) {
        this.rootFolder = rootFolder;
        this.indexFile = indexFile;
        // For example, an index at "data/index" gets its temporary copy at "data/index.new".
        this.newIndexFile = new File(indexFile.getPath() + ".new");
        rootNode = readIndexFile();
        // A null read means absent, corrupt or old data, so the tree comes from a scan and
        // indexValid stays false so that the next save writes a fresh index.
        if(rootNode == null) {
            indexValid = false;
            rebuilt = true;
            rebuildFromDisk();
        }
        else {
            rebuilt = false;
            indexValid = true;
        }
    }

    //should be done extremely rarely: folder absent or corrupt data
    private void rebuildFromDisk() {
        // Replaces the whole tree; nodes from any earlier tree are dropped, and their pending
        // changes with them.
        rootNode = new IndexNode(rootFolder);
        final boolean success = rootNode.scanContents();
        // A failed scan of a missing root folder is not recorded, so the empty tree it produces
        // can still be saved.
        if(!success && rootFolder.exists()) {
            scanFailed = true;
        }
    }

    public File getIndexFile() {
        return indexFile;
    }

    /**
     * @return whether the directory was scanned during construction
     */
    public synchronized boolean isRebuilt() {
        return rebuilt;
    }

    /**
     * Erase our index from memory and disk. Force rescan of directory.
     */
    public synchronized void invalidateAndRescan() {
        AppLog.severe("invalidateIndexAndRescan - this should never be called unless the cache is incorrect");
        // The stale index is deleted before the rescan, so a partial rescan cannot be paired with
        // the old file on disk.
        invalidateIndex();
        rebuildFromDisk();
    }

    /**
     * Deletes the index only on the first change after a save; later calls return at once until
     * trySaveIndex sets indexValid again. If deletion fails, the RuntimeException leaves
     * indexValid true.
     */
    synchronized void invalidateIndex() {
        if(!indexValid) {
            return;
        }
        deleteIfExists(indexFile);
        indexValid = false;
    }

    /**
     * @param file File to delete if it exists.
     * Throws a RuntimeException if you cannot delete it.
     */
    private void deleteIfExists(File file) {
        if(file.exists()) {
            if(!FileUtilities.deleteFileOrDirectory(file, true)) {
                throw new RuntimeException("Can't delete " + file);
            }
        }
    }

    /**
     * Removes a file name from the cached listing of a folder.
     */
    public synchronized void removeFile(String folderPath, String filename) {
        // The index is removed before the tree changes, because once the tree changes the file no
        // longer matches it.
        invalidateIndex();
        // With a null File nothing is created; a missing child makes its parent refresh once
        // (rescanning only if stale) and look again, and if the child is still absent the call has
        // no effect.
        final IndexNode node = rootNode.resolveNode(folderPath, null, false);
        if(node!=null) {
            node.removeFile(filename);
        }
    }

    public synchronized void renameFile(String folderPath, final String nameOld, final String nameNew) {
        invalidateIndex();
        final IndexNode node = rootNode.resolveNode(folderPath, null, false);
        if(node!=null) {
            node.renameFile(nameOld, nameNew);
        }
    }

    /**
     * Adds a file name to the cached listing of a folder if it isn't already there.
     */
    public synchronized void ensureFile(String folderPath, String filename) {
        invalidateIndex();
        final IndexNode node = rootNode.resolveNode(folderPath, null, false);
        if(node!=null) {
            if(!node.hasFile(filename)) {
                node.addFile(filename);
            }
        }
    }

    /**
     * Marks a folder as changed so that it is rescanned the next time it is used.
     */
    public synchronized void markChanged(String folderPath) {
        invalidateIndex();
        final IndexNode node = rootNode.resolveNode(folderPath, null, false);
        if(node!=null) {
            // Raising modCount above scannedModCount makes the next refresh rescan this folder. It
            // also makes commitScan discard a scan that began with the old count.
            node.modCount++;
        }
    }

    /**
     * @param name child name containing NO / characters
     */
    public synchronized void removeChild(String folderPath, String name) {
        // Children are keyed by a single path segment, so a name with "/" would never match a key.
        if(name.contains("/")) {
            throw new IllegalArgumentException();
        }
        invalidateIndex();
        // With refreshContents true, each node on the path is refreshed before it is searched, and
        // missing nodes are not created, so the result may be null.
        final IndexNode node = rootNode.resolveNode(folderPath, null, true);
        if(node!=null) {
            // Both collections are updated because writeTo looks up a child for every entry in
            // folderNames.
            node.children.remove(name);
            node.folderNames.remove(name);
        }
    }

    /**
     * @param name child name containing NO / characters
     */
    public synchronized void createSubFolder(String folderPath, String name) {
        if(name.contains("/")) {
            throw new IllegalArgumentException();
        }
        invalidateIndex();
        final IndexNode node = rootNode.resolveNode(folderPath, null, true);
        // Compacted nodes hold the shared immutable empty collections; these identity checks swap
        // in mutable ones before anything is added.
        if(node.folderNames==Collections.EMPTY_LIST) {
            node.folderNames = new ArrayList<String>();
        }
        if(node.children==Collections.EMPTY_MAP) {
            node.children = new LinkedHashMap<String,IndexNode>();
        }
        // The name is appended at the end, so folderNames is no longer sorted until the parent is
        // rescanned.
        node.folderNames.add(name);
        final IndexNode child = new IndexNode(new File(node.folder, name));
        // The new node starts with modCount 1 against scannedModCount 0, so it is scanned the
        // first time it is listed.
        child.modCount++;
        node.children.put(name, child);
    }

    /**
     * Returns a copy of the file names, but listSubFolders returns the node's live folderNames
     * list, which may change or be replaced after the lock is released. An unknown path yields an
     * empty list.
     */
    public synchronized List<String> listFiles(String folderPath) {
        return rootNode.listNames(folderPath, false);
    }
    public synchronized List<String> listSubFolders(String folderPath) {
        return rootNode.listNames(folderPath, true);
    }

    /**
     * Returns the earliest '/' or '\\', or -1 if there is neither; for "a\\b/c" it returns 1.
     */
    private static int indexOfSeparator(String path){
        final int index1 = path.indexOf('/');
        final int index2 = path.indexOf('\\');
        if(index1<0) {
            return index2;
        }
        if(index2<0) {
            return index1;
        }
        return Math.min(index1, index2);
    }

    /**
     * @return null if the file is absent, garbled or happens to report a version we no longer support
     */
    private IndexNode readIndexFile() {
        // The ".verify" index is deleted on purpose before verification, so its absence is
        // expected and not logged.
        if(!indexFile.exists() || indexFile.length()==0L) {
            if(!indexFile.getName().contains(".verify")) {
                AppLog.warning("Index file doesn't exist " + indexFile);
            }
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF8"));

            final String firstLine = reader.readLine();
            // Version 0 data is rejected outright, which makes the constructor rebuild from disk.
            if(firstLine.equals(VERSION_0_HEADER)) {
                AppLog.severe("Ignoring old database file index version and recreating it. This should only happen when upgrading to 5.0.2");
                return null;
            }
            if(!firstLine.equals(VERSION_1_HEADER)) {
                logIndexError("Unexpected version reading from index " + indexFile + " version=" + firstLine
                );
                return null;
            }

            final IndexNode root = new IndexNode(rootFolder);

            IndexNode currentNode = null;
            String line;
            // Set once the end marker is seen; any later line means the file is corrupt.
            boolean wantEnd = false;
            while((line=reader.readLine())!=null) {
                if(wantEnd) {
                    logIndexError("Found data after last line in " + indexFile + " line=" + line);
                    return null;
                }
                if(line.equals(END_OF_INDEX_MARKER)) {
                    wantEnd = true;
                    continue;
                }
                // Because writeTo emits every parent before its children, the parents of each path
                // already exist here. A non-null File lets getOrAddChild create the node itself,
                // and a bare "]" resolves to the root.
                if(line.startsWith("]")) {
                    if(currentNode!=null) {
                        // Only fileNames is trimmed here, because folderNames of the finished node
                        // can still grow when deeper paths are added.
                        currentNode.trimCollections();
                    }
                    final String folder = line.substring(1);
                    currentNode = root.resolveNode(folder, new File(rootFolder, folder), false);
                }
                else {
                    // Any other line is a file name belonging to the most recent "]" node.
                    currentNode.fileNames.add(line);
                }
            }
            if(!wantEnd) {
                logIndexError("Failed to find correct end of file reading from " + indexFile);
                return null;
            }
            // Swaps empty collections for shared immutable ones throughout the tree; folderNames
            // keep the order in which they were read.
            root.compactRecursive();
            return root;
        }
        catch (IOException e) {
            // An IO failure returns null, so the constructor falls back to a scan.
            e.printStackTrace();
            AppLog.severe("Failed to read from index file " + indexFile + ": " + e.getMessage());
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
        return null;
    }

    private void logIndexError(String error) {
        AppLog.severe(error);
        // With assertions enabled this throws AssertionError; otherwise the error is only logged
        // and the caller returns null.
        assert false : error;
    }

    public void saveIndex() {
        // Uses the cache itself as the context and never gives up, so it loops until the tree has
        // no pending changes.
        trySaveIndex(this, false);
    }

    /**
     * Attempt to write an index file holding the current
     * recognized contents of this folder.
     * @param context is locked together with this cache while the index is written.
     * It can be the very same object as this cache.
     * @param giveUpIfBusy if true, gives up when the contents are still changing after one refresh
     * @return false if the index was not written because the database kept changing or the last scan failed
     */
    public boolean trySaveIndex(Object context, boolean giveUpIfBusy) {
        // The lock order is context first, then this cache. Each pass writes only when no node is
        // stale; otherwise it releases both locks, rescans, and tries again.
        int scanCount = 0;
        while(true) {

            synchronized (context) {
                synchronized (this) {
                    // A valid index already matches the tree, so nothing is written.
                    if(indexValid) {
                        return true;
                    }
                    if(!rootNode.hasPendingChanges()) {
                        try {
                            // The old index is deleted before the scanFailed check, so after a
                            // failed scan no index remains on disk.
                            deleteIfExists(indexFile);

                            if(scanFailed) {
                                return false;
                            }
                            //serialize views to index file
                            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newIndexFile), "UTF8"));
                            writer.append(VERSION_1_HEADER).append('\n');
                            rootNode.writeTo("", writer);
                            writer.append(END_OF_INDEX_MARKER).append('\n');
                            writer.close();
                            FileUtilities.renameToWithRetry(newIndexFile, indexFile);
                            indexValid = true;
                        }
                        catch (IOException e) {
                            // Both files are removed and indexValid stays false, so a later save
                            // tries again.
                            AppLog.severe("LocalDatabaseFileSystemCache failed: " + e.getMessage());
                            e.printStackTrace();
                            deleteIfExists(indexFile);
                            FileUtilities.deleteFileOrDirectory(newIndexFile, false);
                        }
                        return true;
                    }
                }
            }

            // When giving up is allowed, one refresh is tried: pass 0 finds changes and refreshes
            // (scanCount becomes 1), and if pass 1 still finds changes the method returns false.
            if(scanCount>0 && giveUpIfBusy) {
                AppLog.info("Database still changing while trying to save index. Giving up");
                return false;
            }
            // Rescanning happens with no lock held, so other callers can keep changing the cache
            // meanwhile.
            rootNode.refresh(true);
            scanCount++;
        }
    }

    /**
     * Static, so it is shared by all instances; it only suppresses scan logging while a
     * verification runs.
     */
    private static boolean verifying = false;

    /**
     * A name that checkListsMatch ignores when comparing listings.
     */
    static public final String DS_STORE_FILE_NAME = ".DS_Store";

    /**
     * Scans this folder completely, verifies that it is identical to the current cached state
     */
    public synchronized void verifyCorrectness() {
        final long t0 = AppLog.startTiming();
        // Deleting the verify index first forces the new cache to scan the disk; if it
        // nevertheless reports no rebuild, the comparison would be meaningless, so the method
        // throws.
        final File verifyIndex = new File(indexFile.toString() + ".verify");
        verifying = true;
        verifyIndex.delete();
        final FileSystemIndexCache verify = new FileSystemIndexCache(rootFolder, verifyIndex);
        if(!verify.isRebuilt()) {
            throw new IllegalStateException();
        }

        // The fresh scan is passed as actual and this cache as expected.
        verifyFolder(verify, this, "");
        verifyIndex.delete();
        verifying = false;
        AppLog.logIfSlow(t0, 500, "verifying correctness of file system cache in " + rootFolder + " (this is not done in distribution versions)");
    }

    /**
     * Recursion follows the subfolders of the fresh scan; a subfolder known only to the cache is
     * caught by the folder-list comparison at its parent.
     */
    private void verifyFolder(FileSystemIndexCache actual, FileSystemIndexCache expected, String folderPath) {
        //first check lists of child names for current folder
        final List<String> identifiedFiles = expected.listFiles(folderPath);
        checkListsMatch("File system cache incorrect for files in folder [" + folderPath + "]", identifiedFiles, actual.listFiles(folderPath));
        final List<String> identifiedFolders = expected.listSubFolders(folderPath);
        checkListsMatch("File system cache incorrect for sub-folders in folder [" + folderPath + "]", identifiedFolders, actual.listSubFolders(folderPath));

        //then view each subfolder recursively, which will re-perform this test on each of them
        for(String subfolder : actual.listSubFolders(folderPath)) {
            // For example, "" and "a" give "a", while "a" and "b" give "a/b".
            final String qualifiedPath = folderPath.length() > 0 ? folderPath + '/' + subfolder : subfolder;
            verifyFolder(actual, expected, qualifiedPath);
        }

    }

    /**
     * The first comparison depends on order. The second sorts copies and removes one ".DS_Store"
     * from each side (List.remove drops only the first occurrence), so differing order alone is
     * not an error.
     */
    private void checkListsMatch(String error, List<String> identifiedFiles, List<String> actualFiles) {
        if(identifiedFiles.equals(actualFiles)) {
            return;
        }
        identifiedFiles = new ArrayList<String>(identifiedFiles);
        actualFiles = new ArrayList<String>(actualFiles);
        Collections.sort(identifiedFiles);
        Collections.sort(actualFiles);
        //a .DS_Store file on either side is not counted as a difference
        identifiedFiles.remove(DS_STORE_FILE_NAME);
        actualFiles.remove(DS_STORE_FILE_NAME);
        if(identifiedFiles.equals(actualFiles)) {
            return;
        }
        error += " Expected Size=" + identifiedFiles.size() + " Actual Size=" + actualFiles.size();
        final String assertMessage = error + ". Expected" + identifiedFiles + " But got " + actualFiles;
        AppLog.severe(error);
        AppLog.severe("Expected: " + identifiedFiles);
        AppLog.severe("Actual:   " + actualFiles);
        // Non-release builds log extra instructions, and when the "test.auto" system property is
        // set they also delete the index, so that the next cache built on it rescans.
        if(!GeneiousEnvironment.isReleaseVersion()) {
            final String prompt1 = "If you didn't force quit Geneious last time it ran and it didn't crash last time it ran,";
            final String prompt2 = "tell Sam what you just did with Geneious and send him a copy of your data directory.";
            final String prompt3 = "And then delete the file " + indexFile + " to continue using Geneious for now.";
            AppLog.severe(prompt1);
            AppLog.severe(prompt2);
            AppLog.severe(prompt3);

            if(System.getProperty("test.auto") != null) {
                AppLog.severe("Deleting " + indexFile + " now so that other tests can pass rather than making all later tests fail");
                indexFile.delete();
            }
        }
        // Any mismatch that survives both comparisons ends in this exception.
        throw new IllegalStateException(assertMessage);
    }


    /**
     * One folder. fileNames may be an ArrayList, an IndexedSet or the shared empty list;
     * folderNames is sorted after a scan and names the keys of children.
     */
    private class IndexNode {
        Collection<String> fileNames = new ArrayList<String>(0) ;
        List<String> folderNames = new ArrayList<String>(0);
        Map<String, IndexNode> children = new HashMap<String, IndexNode>();
        /**
         * scannedModCount records the modCount at which the last committed scan began; the node is
         * stale while modCount is greater.
         */
        public long modCount, scannedModCount; //the former accessed only within this and parent's locks
        public final File folder;

        public IndexNode(File folder) {
            this.folder = folder;
        }

        /**
         * Precondition.
         * You've made sure that this node has been refreshed before calling,
         * and have it locked
         */
        private IndexNode resolveNode(String path, File file, boolean refreshContents) {
            // An empty path resolves to this node; "a/b" resolves child "a" and then "b" within
            // it.
            if(path.length() == 0) {
                return this;
            }
            if(refreshContents) {
                // refresh(false) rescans only this node, and only if it is stale.
                refresh(false);
            }

            final int firstNameEndIndex = indexOfSeparator(path);
            if(firstNameEndIndex < 0) {
                // When refreshContents is false, a miss gets one refresh-and-retry inside
                // getOrCreateChild. When it is true, the node was already refreshed above, so no
                // second attempt is made.
                return getOrCreateChild(path, file, !refreshContents);
            }
            final String firstName = path.substring(0, firstNameEndIndex);
            IndexNode child = getOrCreateChild(firstName, file, !refreshContents);
            if(child == null) {
                return null;
            }
            return child.resolveNode(path.substring(firstNameEndIndex + 1), file, refreshContents);
        }

        /**
         * Lists the folder, retrying with a short delay while listing fails and the folder still exists.
         * The result is only kept if the node was not marked changed while scanning.
         *
         * @return whether the scan seemed to succeed or not.
         */
        private boolean scanContents() {
            // Three phases: snapshot the state under the cache lock, list the folder with no lock
            // held, then commit under the lock through commitScan.
            if(!verifying) {
                AppLog.info("scanContents of " + folder);
            }
            final Map<String, IndexNode> childrenExisting = new HashMap<String, IndexNode>();
            final Map<String, IndexNode> childrenNew = new HashMap<String, IndexNode>();
            final ArrayList<String> folderNames = new ArrayList<String>();
            final ArrayList<String> fileNames = new ArrayList<String>();

            long modCountAtStart;
            synchronized (FileSystemIndexCache.this) {
                modCountAtStart = modCount;
                //copy the current children while the lock is held
                childrenExisting.putAll(children);
            }

            String[] names = folder.list();
            // Retries every 100 ms while the folder still exists as a directory. It warns on tries
            // 1 to 9 and on every tenth try, requests a GC on try 5, and after more than 20
            // seconds and at least 10 tries throws with a report for each ancestor: its list
            // length (-1 if unreadable), whether it lists the child, and whether it exists.
            if(names==null) {
                final long t0= System.currentTimeMillis();
                int tries = 1;
                while(names==null && folder.exists() && folder.isDirectory()) {
                    final String message1 = "Failed to list contents of " + folder + " after " + tries + " attempts. canRead=" + folder.canRead() + " canWrite=" + folder.canWrite();
                    // give up only after both 20 seconds and 10 attempts, reporting the state of every parent folder
                    if (System.currentTimeMillis() > t0 + 20000 && tries >= 10) {

                        File child = folder;
                        final StringBuilder message = new StringBuilder(message1);
                        File parent;
                        while ((parent = child.getParentFile()) != null) {
                            final String nameOfChild = child.getName();
                            int parentListLength = -1;
                            boolean containsChild = false;
                            final String[] parentContents = parent.list();
                            if (parentContents != null) {
                                parentListLength = parentContents.length;
                                for (String parentContent : parentContents) {
                                    if (nameOfChild.equals(parentContent)) {
                                        containsChild = true;
                                        break;
                                    }
                                }
                            }
                            message.append(" ").append(parent).append(": list.length=").append(parentListLength).append(" contains=").append(containsChild).append(" exists=").append(parent.exists());
                            child = parent;
                        }
                        throw new IllegalStateException(message.toString());
                    }

                    ThreadUtilities.sleep(100);
                    if (tries < 10 || tries % 10 == 0) {
                        AppLog.warning(message1);
                    }
                    if(tries == 5) {
                        AppLog.warning("Trying a GC to see if that helps with listing directory " + folder);
                        Runtime.getRuntime().gc();
                    }
                    names = folder.list();
                    tries++;
                }
            }
            // Reached when the folder vanished or stopped being a directory; the empty result
            // still replaces the node's contents unless a change was marked meanwhile.
            if(names==null) {
                //listing failed, so presume the folder has no children
                commitScan(modCountAtStart, childrenNew, folderNames, fileNames);
                return false;
            }

            boolean allSuccess = true;
            for(int i = 0; i < names.length; i++) {
                File file = new File(folder, names[i]);
                // Known subfolders keep their node without a rescan, since they track their own
                // modCounts. A new subfolder is scanned at once and added only if that scan
                // succeeds; a failure leaves it out of both collections and makes the result
                // false.
                if(LocalFolderUtilities.isFolder(file)) {
                    final String name = file.getName();
                    final IndexNode existingChild = childrenExisting.get(name);
                    if(existingChild != null) {
                        childrenNew.put(name, existingChild);  //use same object
                        folderNames.add(name);
                    }
                    else {
                        IndexNode child = new IndexNode(file);
                        if(child.scanContents()) {
                            childrenNew.put(name, child);
                            folderNames.add(name);
                        }
                        else {
                            allSuccess = false;
                        }
                    }
                } else {
                    fileNames.add(file.getName());
                }
            }
            // Only folder names are sorted; file names keep the order that File.list returned them
            // in.
            fileNames.trimToSize();
            folderNames.trimToSize();
            GeneralUtilities.sort(folderNames);
            commitScan(modCountAtStart,childrenNew, folderNames, fileNames);
            return allSuccess;
        }

        /**
         * Discards the result if modCount moved during the scan. For example, if the scan started
         * at 3 and markChanged raised it to 4, the old contents stay and the node remains stale
         * for the next refresh.
         */
        private void commitScan(long modCountAtStart, Map<String, IndexNode> childrenNew, List<String> folderNames, List<String> fileNames) {
            synchronized (FileSystemIndexCache.this) {
                if(modCount == modCountAtStart) {
                    // Empty results use the shared immutable collections; addFile and
                    // createSubFolder swap them back when needed.
                    if(fileNames.isEmpty()) {
                        fileNames = Collections.emptyList();
                    }
                    if(folderNames.isEmpty()) {
                        folderNames = Collections.emptyList();
                    }
                    if(childrenNew.isEmpty()) {
                        childrenNew = Collections.emptyMap();
                    }

                    this.fileNames = fileNames;
                    this.folderNames = folderNames;
                    this.children = childrenNew;
                    this.scannedModCount = modCountAtStart;
                }
            }
        }

        /**
         * Staleness is checked under the lock, but the scan runs outside it. Children are then
         * copied under the lock, so the recursion never iterates a map that a commit might
         * replace.
         */
        private void refresh(boolean recursive) {

            boolean rescan = false;
            synchronized (FileSystemIndexCache.this) {
                if(modCount > scannedModCount ) {
                    rescan = true;
                }
            }
            if(rescan) {
                //the scanning itself is NOT done within the lock
                scanContents();
            }
            
            if(recursive) {
                final List<IndexNode> childrenCopy;
                synchronized (FileSystemIndexCache.this) {
                    childrenCopy = new ArrayList<IndexNode>(children.values());
                }
                for(IndexNode child : childrenCopy) {
                    child.refresh(true);
                }
            }
        }

        /**
         * @return true if this node has unscanned changes or its children have unscanned changes.
         */
        private boolean hasPendingChanges() {
            // Checks the whole subtree under the cache lock, which is reentrant for the recursive
            // calls.
            synchronized (FileSystemIndexCache.this) {
                if(modCount > scannedModCount) {
                    return true;
                }
                for(IndexNode child : children.values()) {
                    if(child.hasPendingChanges()) {
                        return true;  //at least one descendant has new items
                    }
                }
            }
            return false;
        }

        /**
         * Creates a node only when file is non-null; on a miss with refresh set, it refreshes this
         * node (a rescan only if stale) and looks again.
         */
        private IndexNode getOrCreateChild(String folderName, File file, boolean refresh) {
            IndexNode child = getOrAddChild(folderName, file);
            if(child == null && refresh) {
                refresh(false);
                child = getOrAddChild(folderName, file);
            }
            return child;
        }

        /**
         * A created child is added to both children and folderNames. While an index is being read,
         * folderNames is still a mutable ArrayList, because compaction happens only at the end.
         */
        private IndexNode getOrAddChild(String folderName, File file) {
            IndexNode child = children.get(folderName);
            if(child == null) {
                if(file==null) {
                    return null;
                }
                child = new IndexNode(file);

                children.put(folderName, child);
                folderNames.add(folderName);
            }
            return child;
        }

        /**
         * @param folderPath path of folder from this node downards, without trailing '/'
         * Note: the folder list returned is the live collection, not a copy.
         * @return absent=empty list (not null)
         */
        private List<String> listNames(String folderPath, boolean foldersOnly) {
            // Each node along the path is refreshed, non-recursively, before it is read. A path
            // segment with no child yields an immutable empty list.
            refresh(false);

            if(folderPath.length() == 0) {
                if(foldersOnly) {
                    return folderNames;
                }
                else {
                   // File names are copied, while folder names are returned live, as noted above.
                   return new ArrayList<String>(fileNames);
                }

            }

            String firstName, rest;
            final int firstNameEndIndex = indexOfSeparator(folderPath);
            if(firstNameEndIndex < 0) {
                firstName = folderPath;
                rest = "";
            }
            else {
                firstName = folderPath.substring(0, firstNameEndIndex);
                rest = folderPath.substring(firstNameEndIndex + 1);
            }
            final IndexNode child = children.get(firstName);
            if(child == null) {
                return Collections.emptyList();
            }
            else {
                return child.listNames(rest, foldersOnly);
            }
        }

        private void writeTo(String pathSeg, Writer writer) throws IOException {
            // Pre-order output: a root with file "x" and folder "a" holding "y" writes "]", "x",
            // "]a", "y". Children are written in folderNames order.
            writer.append(']').append(pathSeg).append('\n');
            for(String name : fileNames) {
                writer.append(name).append('\n');
            }
            for(int i = 0; i < folderNames.size(); i++) {
                String folderName = folderNames.get(i);
                String qp = pathSeg.length() > 0 ? pathSeg + '/' + folderName : folderName;
                children.get(folderName).writeTo(qp, writer);
            }
        }

        //compact each lists memory and use a cheaper structure where appropriate
        public void trimCollections() {
            // Touches only fileNames, so it is safe to call while folderNames is still being
            // filled.
            if(fileNames instanceof ArrayList) {
                ((ArrayList)fileNames).trimToSize();
            }
            if(fileNames.isEmpty()) {
                fileNames = Collections.emptyList();
            }
        }

        public void compact() {
            // Also swaps an empty folder list and an empty children map for the shared immutable
            // ones.
            trimCollections();
            if(folderNames instanceof ArrayList) {
                ((ArrayList)folderNames).trimToSize();
            }
            if(folderNames.isEmpty()) {
                folderNames = Collections.emptyList();
            }
            if(children.isEmpty()) {
                children = Collections.emptyMap();
            }
        }

        public void compactRecursive() {
            // Compacts this node first, so the loop walks the compacted children map.
            compact();
            for(IndexNode child : children.values()) {
                child.compactRecursive();
            }
        }

        public void addFile(String filename) {
            // Replaces the shared empty list before adding. Duplicates are not checked here:
            // ensureFile checks first, but renameFile does not.
            if(fileNames==Collections.<String>emptyList()) {
                fileNames = new ArrayList<String>(1);
            }
            fileNames.add(filename);
        }

        /**
         * Dynamically switch from arraylist to set if more than 100 elements.
         */
        private void useSetIfLarge() {
            // Converts fileNames to an IndexedSet once it holds more than 100 names; it stays a
            // Set afterwards. Only hasFile and removeFile trigger this.
            if(fileNames.size() > 100) {
                if(!(fileNames instanceof Set)) {
                    fileNames = new IndexedSet(fileNames);
                }
            }
        }

        public boolean hasFile(String name) {
            useSetIfLarge();
            return fileNames.contains(name);
        }

        public void removeFile(String name) {
            useSetIfLarge();
            fileNames.remove(name);
        }

        public void renameFile(String oldName, String newName) {
            // If oldName is absent, newName is still added.
            removeFile(oldName);
            addFile(newName);
        }
    }
}
