package com.nordedex.plugins.local;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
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

/**
 * Keeps track of the contents of folders, including sub-folders, so that the
 * file system does not have to be queried each time.
 * <p/>
 * Each cache entry (a folder) contains two lists:
 * the list of contained files, and the list of contained sub-folders.
 * Sub-folder contents are kept in the entries of the sub-folders.
 * An entry is rescanned when it has been marked as changed.
 * <p/>
 * The index is saved in a single UTF8 text file with the following format:
 * First, the header line:
 * "GIndex Version 1"
 * Then for each folder (starting with the root folder):
 * a line which starts with "]" followed by the path of the folder relative to the root folder
 * ("]" on a line by itself is the root folder), followed by one line for each file name in that folder.
 * Finally the line "*** End Of File Index ***".
 */
class FileSystemCache {
    private final File folder;
    private final File indexFile;
    private final File tempIndexFile;
    private IndexNode rootNode;
    private boolean rebuildFailed = false;
    private boolean indexSaved = false;
    private final boolean rebuilt;

    /**
     * Loads the index from the index file, or scans the folder if the index can't be loaded.
     *
     * @param folder
     * @param indexFile
     */
    public FileSystemCache(File folder, File indexFile) {
        this.folder = folder;
        this.indexFile = indexFile;
        this.tempIndexFile = new File(indexFile.getPath() + ".new");
        rootNode = loadIndex();
        if (rootNode == null) {
            indexSaved = false;
            rebuilt = true;
            rootNode = new IndexNode(folder);
            if (!rootNode.scanDirectory()) {
                rebuildFailed = true;
            }
        } else {
            rebuilt = false;
            indexSaved = true;
        }
    }

    /**
     * Returns the index file. There is no need to synchronize to access this.
     * @return the index file
     */
    public File getIndexFile() {
        return indexFile;
    }

    private class IndexNode {
        ArrayList<String> fileNames = new ArrayList<String>(0);
        ArrayList<String> folderNames = new ArrayList<String>(0);
        Map<String, IndexNode> children = new HashMap<String, IndexNode>();
        public long version;
        public long builtVersion;
        public final File directory;

        public IndexNode(File directory) {
            this.directory = directory;
        }

        /**
         * Finds the node for the given relative path. Missing nodes are added for currentFolder
         * unless it is null, in which case null is returned.
         *
         * @param path
         * @param currentFolder
         * @return
         */
        private IndexNode resolveNode(String path, File currentFolder, boolean forceRefresh) {
            if (path.length() == 0) {
                return this;
            }
            if (forceRefresh) {
                refresh(false);
            }
            int p = indexOfSeparator(path);
            if (p < 0) {
                return this.getOrAddChild(path, currentFolder);
            }
            String folderName = path.substring(0, p);
            IndexNode child = this.getOrAddChild(folderName, currentFolder);
            if (child == null) {
                return null;
            }
            return child.resolveNode(path.substring(p + 1), currentFolder, forceRefresh);
        }

        private boolean scanDirectory() {
            Map<String, IndexNode> oldChildren = new HashMap<String, IndexNode>();
            Map<String, IndexNode> newChildren = new HashMap<String, IndexNode>();
            ArrayList<String> newFolderNames = new ArrayList<String>();
            ArrayList<String> newFileNames = new ArrayList<String>();

            final long startVersion;
            // The version is read under the cache lock and the folder is listed outside it, so a
            // change marked while listing makes the version differ and the stale result is dropped
            // rather than stored.
            synchronized (FileSystemCache.this) {
                startVersion = version;
                oldChildren.putAll(children);
            }

            File[] files = directory.listFiles();
            if (files == null) {
                synchronized (FileSystemCache.this) {
                    // Only store the empty result if nothing was marked changed since the scan
                    // began; otherwise the node stays dirty and is rescanned later.
                    if (this.version == startVersion) {
                        fileNames = newFileNames;
                        folderNames = newFolderNames;
                        children = newChildren;
                        builtVersion = startVersion;
                    }
                }
                return false;
            }

            boolean complete = true;
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (ExtendedFSDirectory.isSubfolder(file)) {
                    String name = file.getName();
                    // Existing child nodes are reused so their own contents and versions survive a
                    // rescan of the parent.
                    IndexNode node = oldChildren.get(name);
                    if (node != null) {
                        newChildren.put(name, node);
                        newFolderNames.add(name);
                    } else {
                        node = new IndexNode(file);
                        // A new sub-folder that cannot be listed is left out of the index and
                        // makes this scan incomplete.
                        if (node.scanDirectory()) {
                            newChildren.put(name, node);
                            newFolderNames.add(name);
                        } else {
                            complete = false;
                        }
                    }
                } else {
                    newFileNames.add(file.getName());
                }
            }

            newFileNames.trimToSize();
            newFolderNames.trimToSize();
            // Folder names are kept sorted.
            GeneralUtilities.sort(newFolderNames);

            synchronized (FileSystemCache.this) {
                // Results are published only when no markChanged or removeEntry bumped the version
                // during the scan; builtVersion then records which version the lists reflect.
                if (version == startVersion) {
                    fileNames = newFileNames;
                    folderNames = newFolderNames;
                    children = newChildren;
                    builtVersion = startVersion;
                }
            }
            return complete;
        }

        private void refresh(boolean refreshSubFolders) {
            boolean needsRefresh = false;
            synchronized (FileSystemCache.this) {
                // A node is dirty while version is greater than builtVersion; markChanged and
                // removeEntry increment version.
                if (version > builtVersion) {
                    needsRefresh = true;
                }
            }
            if (needsRefresh) {
                scanDirectory();
            }
            if (refreshSubFolders) {
                List<IndexNode> subfolders;
                synchronized (FileSystemCache.this) {
                    // The children are copied under the lock so the recursive refresh can run
                    // without holding it.
                    subfolders = new ArrayList<IndexNode>(children.values());
                }
                for (IndexNode subfolder : subfolders) {
                    subfolder.refresh(true);
                }
            }
        }

        /**
         * Holds the cache lock while walking the whole subtree, so the answer reflects one
         * consistent moment.
         */
        private boolean hasChanges() {
            synchronized (FileSystemCache.this) {
                if (version > builtVersion) {
                    return true;
                }
                for (IndexNode subfolder : children.values()) {
                    if (subfolder.hasChanges()) {
                        return true;
                    }
                }
                return false;
            }
        }

        private IndexNode getOrAddChild(String folderName, File currentFolder) {
            IndexNode child = children.get(folderName);
            if (child == null) {
                // With a null currentFolder this only looks up, so markChanged and removeEntry
                // never create nodes for unknown folders.
                if (currentFolder == null) {
                    return null;
                }

                child = new IndexNode(currentFolder);
                children.put(folderName, child);
                // Folder names added here are appended, not sorted; only scanDirectory sorts them.
                folderNames.add(folderName);
            }
            return child;
        }

        /**
         * @param path
         * @param includeFolders if true, just list folders, else just files
         * @return the given type of entries inside the folder or empty collection, the caller must not modify the list.
         */
        private List<String> listNames(String path, boolean includeFolders) {
            refresh(false);
            if (path.length() == 0) {
                // The returned list is the node's live list, so callers must not modify it.
                return includeFolders ? folderNames : fileNames;
            }
            int p = indexOfSeparator(path);
            String folderName;
            String restPath;
            if (p < 0) {
                folderName = path;
                restPath = "";
            } else {
                folderName = path.substring(0, p);
                restPath = path.substring(p + 1);
            }
            // Unknown folders give an empty list rather than being scanned.
            IndexNode node = children.get(folderName);
            if (node == null) {
                return Collections.emptyList();
            }
            return node.listNames(restPath, includeFolders);
        }

        /**
         * Writes this folder's header and files before recursing, so each file line follows the
         * "]" line of its own folder. For root "" and child "a", the child is written as "]a" and
         * its child "b" as "]a/b".
         */
        private void writeEntries(String folderPath, Writer writer) throws IOException {
            writer.append(']').append(folderPath).append('\n');
            for (int i = 0; i < fileNames.size(); i++) {
                writer.append(fileNames.get(i)).append('\n');
            }

            for (int i = 0; i < folderNames.size(); i++) {
                String subfolderName = folderNames.get(i);
                IndexNode subFolder = children.get(subfolderName);
                // Every name in folderNames must have a node in children, or this throws
                // NullPointerException.
                subFolder.writeEntries(folderPath.length() > 0 ? folderPath + '/' + subfolderName : subfolderName, writer);
            }
        }

        public void trimToSize() {
            fileNames.trimToSize();
            folderNames.trimToSize();
        }

        public void trimRecursive() {
            trimToSize();
            for (IndexNode node : children.values()) {
                node.trimRecursive();
            }
        }
    }

    synchronized void invalidate() {
        // Only the first change after a save deletes the index file; later changes find indexSaved
        // already false.
        if (!indexSaved) {
            return;
        }
        deleteFile(indexFile);
        indexSaved = false;
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            if (!FileUtilities.deleteFileOrDirectory(file, true)) {
                throw new RuntimeException("Can't delete " + file);
            }
        }
    }

    /**
     * The existing folder with the given folder name should be marked as changed
     *
     * @param folderName
     */
    public synchronized void markChanged(String folderName) {
        invalidate();
        // Paths may use "/" or "\" between folder names; an empty path marks the root.
        IndexNode node = rootNode.resolveNode(folderName, null, false);
        if (node != null) {
            node.version++;
        }
    }

    public synchronized void removeEntry(String folderName, String fileName) {
        invalidate();
        // Passing true refreshes each folder on the way down before the entry is removed.
        IndexNode node = rootNode.resolveNode(folderName, null, true);
        if (node != null) {
            node.version++;
            node.fileNames.remove(fileName);
            // The name is removed from both lists because the caller's name may be a file or a
            // folder.
            node.folderNames.remove(fileName);
        }
    }

    public synchronized List<String> listFiles(String folderPath) {
        return rootNode.listNames(folderPath, false);
    }

    public synchronized List<String> listFolders(String folderPath) {
        return rootNode.listNames(folderPath, true);
    }

    /**
     * Finds the position of the first slash or backslash
     *
     * @param path
     * @return the position, or -1 if there is none
     */
    private static int indexOfSeparator(String path) {
        int p = path.indexOf('/');
        int p2 = path.indexOf('\\');
        // Either separator counts; for "a\b/c" the result is 1, the earlier of the two.
        if (p < 0) {
            p = p2;
        } else {
            if (p2 < 0) {
                // nothing
            } else {
                p = Math.min(p, p2);
            }
        }
        return p;
    }

    /**
     * @return the root folder node of the tree of folders in the index as written in the file, or null if it can't be loaded
     */
    private IndexNode loadIndex() {
        // A missing or empty index file means the folder has to be scanned.
        if (!indexFile.exists() || indexFile.length() == 0) {
            return null;
        }
        BufferedReader reader = null;
        try {
            // the index file is always in UTF8
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF8"));
            String header = reader.readLine();
            // Version 0 files are discarded without an assertion so the index is rebuilt quietly.
            if (header.equals("GIndex Version 0")) {
                Logs.warning("Ignoring old database file index version and recreating it. This should only happen when upgrading to 5.0.2");
                return null;
            }
            if (!header.equals("GIndex Version 1")) {
                reportProblem("Unexpected version reading from index " + indexFile + " version=" + header);
                return null;
            }

            IndexNode result = new IndexNode(folder);
            IndexNode currentNode = null; // The node we have set up
            boolean checkEnd = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // Any line after the end marker makes the whole file rejected.
                if (checkEnd) {
                    // Line after the end of file line!
                    reportProblem("Found data after last line in " + indexFile + " line=" + line);
                    return null;
                }

                if (line.equals("*** End Of File Index ***")) {
                    checkEnd = true;
                    continue;
                }
                if (line.startsWith("]")) {
                    // The previous folder is complete once the next "]" line starts, so its lists
                    // are trimmed now.
                    if (currentNode != null) {
                        currentNode.trimToSize();
                    }
                    // Get the resolved folder name.
                    String folderName = line.substring(1);
                    // Folders named in the file are created as nodes here, including any parents
                    // not yet seen.
                    currentNode = result.resolveNode(folderName, new File(folder, folderName), false);
                } else {
                    // A file line before the first "]" line would throw NullPointerException here.
                    currentNode.fileNames.add(line);
                }
            }
            // Without the end marker the file may be truncated, so it is rejected and the folder
            // rescanned.
            if (!checkEnd) {
                reportProblem("Failed to find correct end of file reading from " + indexFile);
                return null;
            }
            result.trimRecursive();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return null;
    }

    private void reportProblem(String problem) {
        // Should never happen.
        Logs.warning(problem);
        // The assertion fails only when assertions are enabled; otherwise loading returns null and
        // the index is rebuilt.
        assert false : problem; // recover by recreating index
    }

    /**
     * No-op if the index file is up to date. Otherwise refreshes changed folders
     * and writes the index file.
     * This method is safe to call without synchronizing.
     */
    public void save() {
        // Loops because refreshing happens outside the lock and more changes can arrive meanwhile;
        // it writes only when a check under the lock finds no changes.
        for (; ; ) {
            synchronized (this) {
                if (indexSaved) {
                    return;
                }
                if (!rootNode.hasChanges()) {
                    try {
                        // The old index is removed first so a failure part way through leaves no
                        // outdated file behind.
                        deleteFile(indexFile);
                        // If the initial scan could not list some folder, the incomplete tree is
                        // never written.
                        if (rebuildFailed) {
                            return;
                        }
                        // Writing goes to a temporary file which is renamed into place only after
                        // closing, so the index file is either absent or complete.
                        BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempIndexFile), "UTF8"));
                        fileWriter.append("GIndex Version 1").append('\n');
                        rootNode.writeEntries("", fileWriter);
                        fileWriter.append("*** End Of File Index ***").append('\n');
                        fileWriter.close();
                        FileUtilities.renameToWithRetry(tempIndexFile, indexFile);
                        // indexSaved=true is always the last thing we do.
                        indexSaved = true;
                    } catch (IOException e) {
                        Logs.warning("LocalDatabaseFileSystemCache failed: " + e.getMessage());
                        e.printStackTrace();
                        // cleanup and return without indexSaved.
                        deleteFile(indexFile);
                        deleteFile(tempIndexFile);
                    }
                    return;
                }
            }
            // Refresh outside the lock, then try again.
            rootNode.refresh(true);
        }
    }

    public synchronized boolean getRebuilt() {
        return rebuilt;
    }

    /**
     * Builds a fresh cache of the folder and checks that this cache has the same contents.
     */
    public synchronized void verify() {
        long start = Logs.start();
        // Uses a separate ".verify" file so the real index is not touched; deleting it first
        // forces the fresh cache to scan.
        File tempIndexFile = new File(indexFile.toString() + ".verify");
        tempIndexFile.delete();
        FileSystemCache normalFSI = new FileSystemCache(folder, tempIndexFile);
        if (!normalFSI.getRebuilt()) {
            throw new IllegalStateException();
        }
        verifyFolder(normalFSI, this, "");
        tempIndexFile.delete();
        Logs.duration(start, 500, "verifying correctness of file system cache in " + folder + " (this is not done in distribution versions)");
    }

    /**
     * @param actual
     * @param expected
     * @param slashFolderPath
     */
    private void verifyFolder(FileSystemCache actual, FileSystemCache expected, String slashFolderPath) {
        assertSameEntries("File system cache incorrect for files in folder [" + slashFolderPath + "]",
                expected.listFiles(slashFolderPath),
                actual.listFiles(slashFolderPath)
        );
        assertSameEntries("File system cache incorrect for sub-folders in folder [" + slashFolderPath + "]",
                expected.listFolders(slashFolderPath),
                actual.listFolders(slashFolderPath));
        for (String subfolderName : actual.listFolders(slashFolderPath)) {
            verifyFolder(actual, expected, slashFolderPath.length() > 0 ? slashFolderPath + "/" + subfolderName : subfolderName);
        }
    }

    private void assertSameEntries(String description, List<String> expected, List<String> actual) {
        // A direct match is accepted first; otherwise lists are compared sorted, so order alone is
        // never an error.
        if (expected.equals(actual)) {
            return;
        }
        expected = new ArrayList<String>(expected);
        actual = new ArrayList<String>(actual);
        Collections.sort(expected);
        Collections.sort(actual);
        if (!expected.equals(actual)) {
            String message = description + " Expected Size=" + expected.size() + " Actual Size=" + actual.size();
            String fullMessage = message + ". Expected" + expected + " But got " + actual;
            Logs.warning(message);
            Logs.warning("Expected: " + expected);
            Logs.warning("Actual:   " + actual);
            if (!Program.isRunningFromADistribution()) {
                Logs.warning("Tell Sam what you just did with Geneious and send him a copy of your data directory.");
                Logs.warning("And then delete the file " + indexFile + " to continue using Geneious for now.");
            }

            throw new IllegalStateException(fullMessage);
        }
    }
}
