/*
 * Keeps an in-memory tree of the file and sub-folder names under a root folder, and saves it to a
 * text index file so that a later start can load it instead of scanning the disk. The constructor
 * loads the index and falls back to a full scan when the file is missing, empty, in the old format
 * or malformed. touch and removeEntry bump a node's version and delete the index file; later
 * listings rescan any node whose version is newer than the one its last rescan started from.
 * writeIndex waits until no node in the tree is stale, then writes the tree to a temporary file
 * and renames it over the index. All shared state is guarded by the cache instance's monitor,
 * while rescan lists directories outside that lock.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ReleaseInfo;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nordedex.plugins.local.Log;

/**
 * A disk based index of the directory structure of a rootFolder for situations where we don't want to
 * scan the rootFolder every time we start up.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored"})
class FileIndexCache {
    private final File rootFolder;
    private final File indexFile;
    // Written first and then renamed over indexFile, so the index file only ever holds a complete
    // write; its name is the index path with ".new" appended.
    private final File tempIndexFile;

    /**
     * Guarded by this. Rescans of the file system are done without holding the lock; a node's version
     * tells a finished rescan whether its results are still current.
     */
    private IndexNode rootNode;
    // Set when a full rebuild could not list some directory; writeIndex then writes nothing, so a
    // partial tree is never persisted.
    private boolean writeFailed = false;
    // True while the file on disk matches the in-memory tree; deleteIndexFile clears it and a
    // successful writeIndex sets it again.
    private boolean indexValid = false;
    // True when the constructor had to scan the disk instead of loading the index; verify relies
    // on this to be sure its second cache came from a fresh scan.
    private final boolean rebuilt;
    // A file starting with this older header is discarded with a warning rather than reported as
    // corrupt.
    static final String OLD_VERSION_HEADER = "GIndex Version 0";
    static final String VERSION_HEADER = "GIndex Version 1";
    // Last line of a complete index; if it is missing, the write was cut short and loadIndex
    // rejects the file.
    static final String END_OF_INDEX_MARKER = "*** End Of File Index ***";

    public FileIndexCache(File rootFolder, File indexFile) {
        this.rootFolder = rootFolder;
        this.indexFile = indexFile;
        this.tempIndexFile = new File(indexFile.getPath() + ".new");
        // A null result covers a missing, empty, old-format, corrupt or unreadable index; in each
        // case the tree comes from a full scan, and indexValid stays false so writeIndex will save
        // it.
        rootNode = loadIndex();
        if (rootNode == null) {
            indexValid = false;
            rebuilt = true;
            rebuildRootNode();
        } else {
            rebuilt = false;
            indexValid = true;
        }
    }

    /**
     * must be called only in constructor or inside synchronizing on this
     */
    private void rebuildRootNode() {
        // Replaces the whole tree; any directory that cannot be listed is left out or kept empty,
        // so writeFailed blocks saving this possibly incomplete tree.
        rootNode = new IndexNode(rootFolder);

        if (!rootNode.rescan()) {
            writeFailed = true;
        }
    }

    public File getIndexFile() {
        return indexFile;
    }

    public synchronized boolean isRebuilt() {
        return rebuilt;
    }

    public synchronized void invalidateAndRescan() {
        Log.warning("invalidateIndexAndRescan - this should never be called unless the cache is incorrect");
        // The index file is deleted before the rescan, so the disk never holds an index that
        // disagrees with the new tree.
        deleteIndexFile();
        rebuildRootNode();
    }

    synchronized void deleteIndexFile() {
        // When the index is already marked invalid the file is left alone; writeIndex deletes any
        // leftover file itself before writing.
        if (!indexValid) {
            return;
        }
        deleteFile(indexFile);
        indexValid = false;
    }

    private void deleteFile(File f) {
        if (f.exists()) {
            // Throws instead of carrying on, because an outdated index left on disk would be
            // loaded on the next start as if it were current.
            if (!FileUtilities.deleteFileOrDirectory(f, true)) {
                throw new RuntimeException("Can't delete " + f);
            }
        }
    }

    public synchronized void touch(String path) {
        deleteIndexFile();
        // With a null file and no refresh, a path that is not already in the tree resolves to
        // null, so touching an unknown folder only deletes the index file.
        IndexNode node = rootNode.resolve(path, null, false);
        if (node != null) {
            node.version++;
        }
    }

    public synchronized void removeEntry(String folder, String name) {
        deleteIndexFile();
        // Unlike touch, stale nodes along the path are rescanned on the way down. The file list is
        // not edited here: the version bump makes the next listing rescan this folder, and any
        // rescan of it already running will discard its results.
        IndexNode node = rootNode.resolve(folder, null, true);
        if (node != null) {
            node.version++;
            node.children.remove(name);
            node.subFolderNames.remove(name);
        }
    }

    public synchronized List<String> listFiles(String folder) {
        // Returns the node's own list object, not a copy; a rescan installs new lists rather than
        // changing this one.
        return rootNode.listNames(folder, false);        
    }

    public synchronized List<String> listSubFolders(String folder) {
        return rootNode.listNames(folder, true);        
    }

    // Returns the position of the first '/' or '\\', or -1 when there is neither, so paths using
    // either separator are split. For "a\\b/c", slash is 3 and backslash is 1, giving 1.
    private static int indexOfSeparator(String path) {
        int slash = path.indexOf('/');
        int backslash = path.indexOf('\\');
        if (slash < 0) {
            return backslash;
        }
        if (backslash < 0) {
            return slash;
        }
        return Math.min(slash, backslash);
    }

    // Reads the format written by writeTo: the header, then for each folder a line of "]" plus its
    // relative path followed by one line per file name, then the end marker. Folder nodes are
    // created by resolve with a File, which also adds their names to the parent's subFolderNames,
    // so sub-folders are never listed as plain lines.
    private IndexNode loadIndex() {
        if (!indexFile.exists() || indexFile.length() == 0) {
            return null;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF8"));
            String version = in.readLine();
            if (version.equals(OLD_VERSION_HEADER)) {
                Log.warning("Ignoring old database file index version and recreating it. This should only happen when upgrading to 5.0.2");
                return null;
            }
            if (!version.equals(VERSION_HEADER)) {
                reportCorruption("Unexpected version reading from index " + indexFile + " version=" + version);
                return null;
            }
            IndexNode root = new IndexNode(rootFolder);
            IndexNode node = null;
            boolean seen = false;
            for (String line; (line = in.readLine()) != null; ) {
                // Any line after the end marker means the file does not match a single complete
                // write, so it is rejected.
                if (seen) {
                    reportCorruption("Found data after last line in " + indexFile + " line=" + line);
                    return null;
                }
                if (line.equals(END_OF_INDEX_MARKER)) {
                    seen = true;
                } else if (line.startsWith("]")) {
                    // The previous folder's file list is complete once the next "]" line appears,
                    // so it is trimmed here.
                    if (node != null) {
                        node.trimLists();    
                    }
                    String path = line.substring(1);
                    File fullPath = new File(rootFolder, path);
                    // The first such line is "]" with an empty path, which resolves to the root
                    // node itself.
                    node = root.resolve(path, fullPath, false);
                } else {
                    //noinspection ConstantConditions
                    node.fileNames.add(line);
                }
            }
            if (!seen) {
                reportCorruption("Failed to find correct end of file reading from " + indexFile);
                return null;
            }
            // Trims the last folder read, which the loop never reaches, and every sub-folder list.
            root.trimAll();
            return root;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }

    private void reportCorruption(String reason) {
        Log.warning(reason);
        // Fails only when assertions are enabled; otherwise the caller returns null and the tree
        // is rebuilt.
        assert false : reason;
    }

    public void writeIndex() {
        // The stale check runs under the lock but the refresh runs outside it, so the loop repeats
        // until a check finds nothing stale; a touch made during a refresh simply causes another
        // round. The write itself holds the lock, so the tree cannot change while it is written.
        while (true) {
            synchronized (this) {
                if (indexValid) {
                    return;
                }

                if (!rootNode.isStale()) {
                    try {
                        // The old file is removed before writing, so a failed write or a blocked
                        // one (writeFailed) leaves no outdated index behind and the next start
                        // rebuilds.
                        deleteFile(indexFile);
                        if (writeFailed) {
                            return;
                        }
                        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempIndexFile), "UTF8"));
                        out.append(VERSION_HEADER).append('\n');
                        rootNode.writeTo("", out);
                        out.append(END_OF_INDEX_MARKER).append('\n');
                        out.close();
                        // Renamed only after close, so indexFile never holds a write without its
                        // end marker.
                        FileUtilities.renameToWithRetry(tempIndexFile, indexFile);
                        indexValid = true;
                    } catch (IOException ex) {
                        Log.warning("LocalDatabaseFileSystemCache failed: " + ex.getMessage());
                        ex.printStackTrace();
                        // Both files are removed and indexValid stays false, so a later call will
                        // try again.
                        deleteFile(indexFile);
                        deleteFile(tempIndexFile);
                    }
                    return;
                }
            }

            // safe to do this without lock - at worst someone else just rescans too (or it makes no difference)
            rootNode.refreshIfStale(true);
        }
    }

    // Builds a second cache from a fresh scan into a ".verify" file, deleted first so the
    // constructor cannot load it, then compares every folder's file and sub-folder lists and
    // throws on any difference. Holding the lock keeps this tree from changing during the
    // comparison.
    public synchronized void verify() {
        long start = Log.startTiming();
        File verifyIndexFile = new File(indexFile.toString() + ".verify");
        verifyIndexFile.delete();
        FileIndexCache second = new FileIndexCache(rootFolder, verifyIndexFile);
        if (!second.isRebuilt()) {
            throw new IllegalStateException();
        }
        compareFolders(second, this, "");
        verifyIndexFile.delete();
        Log.logElapsed(start, 500, "verifying correctness of file system cache in " + rootFolder + " (this is not done in distribution versions)");
    }

    private void compareFolders(FileIndexCache rebuild, FileIndexCache read, String folder) {
        List<String> expected = read.listFiles(folder);
        List<String> got = rebuild.listFiles(folder);
        assertListsEqual("File system cache incorrect for files in folder [" + folder + "]", expected, got);

        expected = read.listSubFolders(folder);
        got = rebuild.listSubFolders(folder);
        assertListsEqual("File system cache incorrect for sub-folders in folder [" + folder + "]", expected, got);

        // Recursion follows the fresh scan's sub-folders; a folder present only in this cache is
        // already caught by the sub-folder comparison at its parent.
        for (String subName : rebuild.listSubFolders(folder)) {
            String subPath = folder.length() > 0 ? folder + "/" + subName : subName;
            compareFolders(rebuild, read, subPath);
        }
    }

    // Order does not matter: sorted copies are compared only when the lists differ as given.
    // Outside distribution builds, setting the test.auto system property makes it delete the index
    // file before throwing.
    private void assertListsEqual(String message, List<String> expected, List<String> got) {
        if (expected.equals(got)) {
            return;
        }
        expected = new ArrayList<String>(expected);
        got = new ArrayList<String>(got);
        Collections.sort(expected);
        Collections.sort(got);
        if (!expected.equals(got)) {
            message += " Expected Size=" + expected.size() + " Actual Size=" + got.size();
            String detailedMessage = message + ". Expected" + expected + " But got " + got;
            Log.warning(message);
            Log.warning("Expected: " + expected);
            Log.warning("Actual:   " + got);
            if (!ReleaseInfo.isDistribution()) {
                Log.warning("If you didn't force quit Geneious last time it ran and it didn't crash last time it ran,");
                Log.warning("tell Alex what you just did with Geneious and send him a copy of your data directory.");
                Log.warning("And then delete the file " + indexFile + " to continue using Geneious for now.");
                if (System.getProperty("test.auto") != null) {
                    Log.warning("Deleting " + indexFile + " now so that other tests can pass rather than making all later tests fail");
                    indexFile.delete();
                }
            }
            throw new IllegalStateException(detailedMessage);
        }
    }

    // One folder in the tree. version counts changes made through the cache and verifiedVersion
    // holds the version its last applied rescan started from; the node is stale while version is
    // greater than verifiedVersion.
    private class IndexNode {
        /**
         * Replaced as a whole when a rescan completes.
         */
        ArrayList<String> fileNames = new ArrayList<String>(0);
        ArrayList<String> subFolderNames = new ArrayList<String>(0);

        /**
         * Child nodes by folder name.
         */
        Map<String, IndexNode> children = new HashMap<String, IndexNode>();

        public long version;
        public long verifiedVersion;
        public final File directory;

        public IndexNode(File directory) {
            this.directory = directory;
        }

        /**
         * returns null if index value wasn't known and wasn't supplied
         */
        private IndexNode resolve(String path, File file, boolean lockedMemoryMap) {
            // An empty path means this node. If lockedMemoryMap is true, each node on the way is
            // refreshed if stale before its child is looked up. Without a file, a missing part of
            // the path gives null; with one, missing nodes are created. For "a/b", the separator
            // is at 1, so "a" is resolved here and "b" on that child.
            if (path.length() == 0) {
                return this;
            }
            if (lockedMemoryMap) {
                refreshIfStale(false);
            }
            int slash = indexOfSeparator(path);
            if (slash < 0) {
                IndexNode child = getOrCreateChild(path, file);
                return child;
            }
            String first = path.substring(0, slash);

            IndexNode child = getOrCreateChild(first, file);
            if (child == null) {
                return null;
            }
            return child.resolve(path.substring(slash + 1), file, lockedMemoryMap);
        }


        /**
         * Lists the directory without holding the lock; the results are only stored if the version did not
         * change meanwhile. Returns false if some directory could not be listed.
         */
        private boolean rescan() {
            // fullyCertain turns false when a newly found sub-folder cannot be listed, in which
            // case that folder is left out.
            boolean fullyCertain = true;
            Map<String, IndexNode> oldChildren = new HashMap<String, IndexNode>();
            Map<String, IndexNode> newChildren = new HashMap<String, IndexNode>();
            ArrayList<String> newSubFolderNames = new ArrayList<String>();
            ArrayList<String> newFileNames = new ArrayList<String>();
            long startVersion;
            // Version and children are copied under the lock, then the directory is listed without
            // it.
            synchronized (FileIndexCache.this) {
                startVersion = version;
                oldChildren.putAll(children);
            }
            File[] all = directory.listFiles();
            // A directory that cannot be listed gets empty lists and is marked verified, and the
            // method returns false.
            if (all == null) {
                synchronized (FileIndexCache.this) {
                    if (version == startVersion) {
                        fileNames = newFileNames;
                        subFolderNames = newSubFolderNames;
                        children = newChildren;
                        verifiedVersion = startVersion;
                    }
                }
                return false;
            }
            for (int i = 0; i < all.length; i++) {
                File f = all[i];
                if (ExtendedFSDirectory.isDirectoryEntry(f)) {
                    String directoryName = f.getName();
                    // Known sub-folders keep their existing nodes and cached contents without a
                    // rescan; only folders new to this node are scanned recursively here.
                    IndexNode child = oldChildren.get(directoryName);
                    if (child != null) {
                        newChildren.put(directoryName, child);
                        newSubFolderNames.add(directoryName);
                    } else {
                        IndexNode newChild = new IndexNode(f);
                        if (newChild.rescan()) {
                            newChildren.put(directoryName, newChild);
                            newSubFolderNames.add(directoryName);
                        } else {
                            fullyCertain = false;
                        }
                    }
                } else {
                    newFileNames.add(f.getName());
                }
            }
            newFileNames.trimToSize();
            newSubFolderNames.trimToSize();
            // Only sub-folder names are sorted; file names keep the order the listing returned.
            GeneralUtilities.sort(newSubFolderNames);
            synchronized (FileIndexCache.this) {
                // If touch or removeEntry bumped the version during the listing, the results are
                // dropped and the node stays stale, so the next refresh scans it again.
                if (version == startVersion) {
                    fileNames = newFileNames;
                    subFolderNames = newSubFolderNames;
                    children = newChildren;
                    verifiedVersion = startVersion;
                }
            }
            return fullyCertain;
        }

        /**
         * With recurse, descends through a copy of the children taken under the lock, so the lock
         * is not held while descendants are rescanned.
         */
        private void refreshIfStale(boolean recurse) {
            boolean refresh = false;
            synchronized (FileIndexCache.this) {
                if (version > verifiedVersion) {
                    refresh = true;
                }
            }
            if (refresh) {
                rescan();
            }
            if (recurse) {
                List<IndexNode> childList;
                synchronized (FileIndexCache.this) {
                    childList = new ArrayList<IndexNode>(children.values());
                }
                for (IndexNode child : childList) {
                    child.refreshIfStale(recurse);
                }
            }
        }

        /**
         * True if this node or any node below it has a change that no rescan has covered yet; the
         * lock is held for the whole walk.
         */
        private boolean isStale() {
            synchronized (FileIndexCache.this) {
                if (version > verifiedVersion) {
                    return true;
                }
                for (IndexNode child : children.values()) {
                    if (child.isStale()) {
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * A missing child is created only when a File is given, and its name is appended to
         * subFolderNames without re-sorting.
         */
        private IndexNode getOrCreateChild(String name, File file) {
            IndexNode result = children.get(name);
            if (result == null) {
                if (file == null) {
                    return null;
                }
                result = new IndexNode(file);
                children.put(name, result);
                subFolderNames.add(name);
            }
            return result;
        }

        private List<String> listNames(String path, boolean folders) {
            // Every node along the path is refreshed before descending, so the result reflects
            // earlier touches; an unknown folder yields an empty list rather than null.
            refreshIfStale(false);
            if (path.length() == 0) {
                return folders ? subFolderNames : fileNames;
            }

            String head;
            String tail;
            int slash = indexOfSeparator(path);
            if (slash < 0) {
                head = path;
                tail = "";
            } else {
                head = path.substring(0, slash);
                tail = path.substring(slash + 1);
            }

            IndexNode child = children.get(head);
            if (child == null) {
                return Collections.emptyList();
            }
            return child.listNames(tail, folders);
        }

        /**
         * Writes depth first in subFolderNames order, each folder's "]" line before its files and
         * its sub-folders, which is the order loadIndex expects. Paths are joined with '/', for
         * example "", then "a", then "a/b".
         */
        private void writeTo(String path, Writer out) throws IOException {
            out.append(']').append(path).append('\n');
            for (int i = 0; i < fileNames.size(); i++) {
                String name = fileNames.get(i);
                out.append(name).append('\n');
            }

            for (int i = 0; i < subFolderNames.size(); i++) {
                String name = subFolderNames.get(i);
                IndexNode child = children.get(name);
                String subPath = path.length() > 0 ? path + "/" + name : name;
                child.writeTo(subPath, out);
            }
        }

        public void trimLists() {
            fileNames.trimToSize();
            subFolderNames.trimToSize();
        }

        public void trimAll() {
            trimLists();
            for (IndexNode child : children.values()) {
                child.trimAll();
            }
        }
    }
}
