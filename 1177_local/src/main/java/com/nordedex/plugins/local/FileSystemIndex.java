package com.nordedex.plugins.local;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.LookupSet;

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
 * A greatIndex is used to track the contents of a directory without having to do directory list operations.
 * They are efficiently stored to disk so that they can be reloaded quickly, and they are tracked so that the directory
 * listing only gets refreshed if the directory itself has changed.
 *
 * So you can:
 * create the greatIndex, save it to disk
 * alert the greatIndex to changes in the underlying directory by calling addFile, removeFile, renameFile, addFolder removeFolder
 * and then save it to disk again.
 *
 * However you should *not* do cross-folder moves.
 * Rather you should remove the old file and add the new file.
 *
 */
class FileSystemIndex {
    private final File rootDirectory;
    private final File indexFile;
    private final File tempIndexFile;
    private Folder rootFolder;
    private boolean indexFailed = false;

    /** if the index is not valid, either it has not been written yet or a change to the file system has caused it to be invalid.
     * We cannot let someone read an invalid index.
     * It stands to reason that it is only valid on startup if it was already loaded and is up to date (on shutdown you should call save).
     * And it is only invalid if a change is made during the active session. */
    private boolean indexValid = false;

    private final boolean needsRescan;

    public FileSystemIndex(File rootDirectory, File indexFile) {
        this.rootDirectory = rootDirectory;
        this.indexFile = indexFile;
        tempIndexFile = new File(indexFile.getPath() + ".new");
        // A missing or unreadable index makes the constructor scan the whole tree from disk at
        // once; needsRescan records that this happened.
        rootFolder = readIndex();
        if(rootFolder == null) {
            indexValid = false;
            needsRescan = true;
            resetRootFolder();
        }
        else {
            needsRescan = false;
            indexValid = true;
        }
    }

    private void resetRootFolder() {
        rootFolder = new Folder(rootDirectory);
        // A scan that fails because the root directory does not exist is not counted as a failure;
        // only a failed listing of an existing root stops saveIndex from saving.
        if(!rootFolder.scanContents() && FileUtilities.exists(rootDirectory)) {
            indexFailed = true;
        }
    }

    public File getIndexFile() {
        return indexFile;
    }

    public synchronized boolean isNeedsRescan() {
        return needsRescan;
    }

    /**
     * Invalidate the cache and reload it from disk.
     * Should never be called under normal circumstances.
     */
    public synchronized void invalidate() {
        Logs.warning("invalidateIndexAndRescan - this should never be called unless the cache is incorrect");
        deleteIndex();
        resetRootFolder();
    }

    synchronized void deleteIndex() {
        // Once the index is invalid, its file is already gone or out of date, so a second delete
        // is skipped.
        if(!indexValid) {
            return;
        }
        deleteFile(indexFile);
        indexValid = false;
    }

    private void deleteFile(File file) {
        if(FileUtilities.exists(file)) {
            if(!FileUtilities.deleteFileOrDirectory(file, true)) {
                throw new RuntimeException("Can't delete " + file);
            }
        }
    }

    public synchronized void removeFile(String folderPath, String fileName) {
        // Any change first deletes the saved index, so a later startup can never load an index
        // that does not match the directory.
        deleteIndex();
        // A null directory and refresh=false mean a missing folder is neither created nor
        // rescanned; the change is skipped, and the folder is rescanned later if marked stale.
        Folder folder = rootFolder.findFolder(folderPath, null, false);
        if(folder != null) {
            folder.removeFile(fileName);
        }
    }

    public synchronized void renameFile(String folderPath, String oldFileName, String newFileName) {
        deleteIndex();
        checkFileName(newFileName);
        Folder folder = rootFolder.findFolder(folderPath, null, false);
        if(folder != null) {
            folder.renameFile(oldFileName, newFileName);
        }
    }

    public synchronized void addFile(String folderPath, String newFileName) {
        deleteIndex();
        checkFileName(newFileName);
        Folder folder = rootFolder.findFolder(folderPath, null, false);
        if(folder != null) {
            if(!folder.containsFile(newFileName)) {
                folder.addFile(newFileName);
            }
        }
    }

    private void checkFileName(String fileName) {
        if(SystemUtilities.isSystemFileWhichShouldBeIgnored(fileName)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
    }

    public synchronized void touchFile(String folderPath) {
        deleteIndex();
        Folder f = rootFolder.findFolder(folderPath, null, false);
        if(f != null) {
            // Raising modCount marks the folder stale, so the next refresh rescans it from disk.
            f.modCount++;
        }
    }

    public synchronized void removeFolder(String folderPath, String folderName) {
        if(folderName.contains("/")) {
            throw new IllegalArgumentException();
        }
        deleteIndex();
        // Here findFolder runs with refresh=true, so folders along the path are rescanned if
        // stale, and a missing child is not created.
        Folder folder = rootFolder.findFolder(folderPath, null, true);
        if(folder != null) {
            folder.subFolders.remove(folderName);
            folder.folderNames.remove(folderName);
        }
    }

    public synchronized void addFolder(String folderPath, String folderName) {
        Logs.fine("addingFolder(" + folderPath + "," + folderName + ")");
        if(folderName.contains("/")) {
            throw new IllegalArgumentException();
        }
        deleteIndex();
        Folder folder = rootFolder.findFolder(folderPath, null, true);
        if(folder == null) {
            throw new IllegalStateException("can't find parent folder '" + folderPath + " when creating " + folderName);
        }
        //exact reference equality on empty collections from Collections is the quickest way to do this.
        if(folder.folderNames == (List)Collections.emptyList()) {
            folder.folderNames = new ArrayList<String>();
        }
        if(folder.subFolders == (Map)Collections.emptyMap()) {
            folder.subFolders = new LinkedHashMap<String, Folder>();
        }
        folder.folderNames.add(folderName);
        //0 modCount means it stays empty without saving.
        Folder subFolder = new Folder(new File(folder.directory, folderName));
        // A new Folder has modCount and scanVersion both 0, which would mark it as scanned with no
        // contents. Raising modCount to 1 makes the next refresh scan it and makes the index count
        // as unsaved.
        subFolder.modCount++;
        folder.subFolders.put(folderName, subFolder);
    }

    public synchronized List<String> listFiles(String folderPath) {
        return rootFolder.listEntries(folderPath, false);
    }

    public synchronized List<String> listFolders(String folderPath) {
        return rootFolder.listEntries(folderPath, true);
    }

    /**
     * Returns the first '/' or '\\' in the path, or -1 if there is neither, so both separator
     * styles split paths here.
     */
    private static int indexOfSeparator(String path) {
        int indexOfForwardSlash = path.indexOf('/');
        int indexOfBackSlash = path.indexOf('\\');
        if(indexOfForwardSlash < 0) {
            return indexOfBackSlash;
        }
        if(indexOfBackSlash < 0) {
            return indexOfForwardSlash;
        }
        return Math.min(indexOfForwardSlash, indexOfBackSlash);
    }

    private Folder readIndex() {
        if(!FileUtilities.exists(indexFile) || indexFile.length() == 0) {
            if(!indexFile.getName().contains(".verify")) {
                Logs.info("Index file doesn't exist " + indexFile);
            }
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF8"));
            String version = reader.readLine();
            // The first line must be exactly VERSION_HEADER. An older header or any other header
            // makes the index be ignored, and the constructor then rescans the directory.
            if(version.equals(OLD_VERSION_HEADER)) {
                Logs.warning("Ignoring old database file index version and recreating it. This should only happen when upgrading to 5.0.2");
                return null;
            }
            else if(!version.equals(VERSION_HEADER)) {
                logIndexProblem("Unexpected version reading from index " + indexFile + " version=" + version);
                return null;
            }
            boolean gotFinalLine = false;
            Folder rootFolder = new Folder(rootDirectory);
            Folder currentFolder = null;
            String line;
            while((line = reader.readLine()) != null) {
                // Any line after END_OF_FILE_MARKER rejects the whole index. Without the marker
                // the file is treated as truncated, which guards against a partial write.
                if(gotFinalLine) {
                    logIndexProblem("Found data after last line in " + indexFile + " line=" + line);
                    return null;
                }
                else if(line.equals(END_OF_FILE_MARKER)) {
                    gotFinalLine = true;
                    continue;
                }
                else if(line.startsWith("]")) {
                    if(currentFolder != null) {
                        // The previous folder is finished once the next section begins, so its
                        // file list can be trimmed now.
                        currentFolder.trimFiles();
                    }
                    String folderPath = line.substring(1);
                    // Passing a directory makes findFolder create any missing folders on the path,
                    // so a section may name a nested folder before its parent has its own section.
                    currentFolder = rootFolder.findFolder(folderPath, new File(rootDirectory, folderPath), false);
                }
                else {
                    // A file line before any "]" section would leave currentFolder null. writeTo
                    // always writes the root section first.
                    currentFolder.files.add(line);
                }
            }
            if(!gotFinalLine) {
                logIndexProblem("Failed to find correct end of file reading from " + indexFile);
                return null;
            }
            //we use arrayList by default with capacity 0 here, as we optimise by converting to a set if this folder has a lot of files.
            rootFolder.trimRecursively();
            return rootFolder;
        }
        catch(IOException e) {
            e.printStackTrace();
            Logs.warning("Failed to read from index file " + indexFile + ": " + e.getMessage());
            return null;
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    private void logIndexProblem(String reason) {
        Logs.warning(reason);
        assert false : reason;
    }

    static final String VERSION_HEADER = "GIndex Version 1";
    static final String OLD_VERSION_HEADER = "GIndex Version 0";
    static final String END_OF_FILE_MARKER = "*** End Of File Index ***";

    public void save() {
        saveIndex(this, false);
    }

    /**
     * Checks whether the index needs to be saved and then saves.
     *
     * @param synchronizeOn Allows you to specify an object to further synchronized on.
     *                      i.e. without assuming that anyone is calling a method with this lock made.
     * @param onlyIfNoRecentChanges if true and there have been very recent changes made to the greatIndex which haven't
     * been saved it will give up and return false.
     *
     * @return true unless the index was not saved because onlyIfNoRecentChanges was true and it had changed,
     * or because the initial scan of the directory failed.
     */
    public boolean saveIndex(Object synchronizeOn, boolean onlyIfNoRecentChanges) {
        boolean scanned = false;
        // The loop repeats until a check finds no unsaved changes; each pass without saving
        // refreshes the whole tree outside the locks and then checks again.
        while(true) {
            synchronized (synchronizeOn) {
                synchronized (this) {
                    // A valid index already matches the file on disk, so there is nothing to
                    // write.
                    if(indexValid) {
                        return true;
                    }
                    // hasUnsavedChanges takes the same index lock, so this check and the write
                    // below see one consistent tree.
                    if(!rootFolder.hasUnsavedChanges()) {
                        try {
                            //delete this index, then recreate it after we have finished writing it to a separate file.
                            //this will stop someone reading an inconsistent index.
                            deleteFile(indexFile);
                            if(indexFailed) {
                                return false;
                            }
                            // Writes to the ".new" file first and renames it only after closing,
                            // so indexFile never holds a partly written index.
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(FileUtilities.newFileOutputStreamWithRetry(tempIndexFile), "UTF8"));
                            writer.append(VERSION_HEADER).append('\n');
                            rootFolder.writeTo("", writer);
                            writer.append(END_OF_FILE_MARKER).append('\n');
                            writer.close();
                            // now we know the file is complete, so let's rename it to the index file.
                            FileUtilities.renameToWithRetry(tempIndexFile, indexFile);
                            indexValid = true;
                        }
                        catch (IOException e) {
                            Logs.warning("LocalDatabaseFileSystemCache failed: " + e.getMessage());
                            e.printStackTrace();
                            deleteFile(indexFile);
                            FileUtilities.deleteFileOrDirectory(tempIndexFile, false);
                        }
                        // true is also returned after an I/O failure; in that case indexValid
                        // stays false and no index file is left on disk.
                        return true;
                    }
                }
            }
            // If a full refresh has already been done and the tree still has changes, the caller
            // asked not to wait, so it gives up.
            if(scanned && onlyIfNoRecentChanges) {
                Logs.fine("Database still changing while trying to save index. Giving up");
                return false;
            }
            rootFolder.refresh(true); //ensure the index is completely up-to-date.
            scanned = true;
        }
    }

    /**
     * A static flag shared by every index, used only to quieten logging during verification.
     */
    private static boolean verifying = false; //deliberately not synchronized.

    public synchronized void verifyCorrectness() {
        long t = Logs.start();
        File verifyFile = new File(indexFile.toString() + ".verify");
        verifying = true;
        verifyFile.delete();
        // The verify file was just deleted, so the new index must do a full rescan; if it loaded
        // from disk, the comparison would mean nothing.
        FileSystemIndex verifyIndex = new FileSystemIndex(rootDirectory, verifyFile);
        if(!verifyIndex.isNeedsRescan()) {
            throw new IllegalStateException();
        }
        verifyFolder(verifyIndex, this, "");
        verifyFile.delete();
        verifying = false;
        Logs.duration(t, 500, "verifying correctness of file system cache in " + rootDirectory +
            " (this is not done in distribution versions)");
    }

    private void verifyFolder(FileSystemIndex verifyIndex, FileSystemIndex actual, String folderPath) {
        List<String> foundFiles = actual.listFiles(folderPath);
        List<String> expectedFiles = verifyIndex.listFiles(folderPath);
        compareLists("File system cache incorrect for files in folder [" + folderPath + "]", foundFiles, expectedFiles);

        List<String> foundFolders = actual.listFolders(folderPath);
        List<String> expectedFolders = verifyIndex.listFolders(folderPath);
        compareLists("File system cache incorrect for sub-folders in folder [" + folderPath + "]", foundFolders, expectedFolders);

        for(String subFolder : verifyIndex.listFolders(folderPath)) {
            verifyFolder(verifyIndex, actual, folderPath.length() > 0 ? folderPath + '/' + subFolder : subFolder);
        }
    }

    private void compareLists(String type, List<String> foundFiles, List<String> expectedFiles) {
        if(!foundFiles.equals(expectedFiles)) {
            List<String> foundArray = new ArrayList<String>(foundFiles); 
            List<String> expectedArray = new ArrayList<String>(expectedFiles);
            Collections.sort(foundArray);
            Collections.sort(expectedArray);
            // .DS_Store is left out of the comparison, and the lists are compared only after
            // sorting, so a difference in order alone never fails.
            foundArray.remove(DS_STORE);
            expectedArray.remove(DS_STORE);
            if(!foundArray.equals(expectedArray)) {
                String problem = type + " Expected Size=" + foundArray.size() + " Actual Size=" + expectedArray.size();
                String message = problem + ". Expected" + foundArray + " But got " + expectedArray;
                Logs.warning(problem);
                Logs.warning("Expected: " + foundArray);
                Logs.warning("Actual:   " + expectedArray);
                if(!BuildInfo.isDistribution()) {
                    Logs.warning("If you didn't force quit Geneious last time it ran and it didn't crash last time it ran,");
                    Logs.warning("tell Alex what you just did with Geneious and send him a copy of your data directory.");
                    Logs.warning("And then delete the file " + indexFile + " to continue using Geneious for now.");
                    // Under automated tests the index file is deleted, so that tests run later
                    // start from a fresh scan.
                    if(System.getProperty("test.auto") != null) {
                        Logs.warning("Deleting " + indexFile + " now so that other tests can pass rather than making all later tests fail");
                        indexFile.delete();
                    }
                }
                throw new IllegalStateException(message);
            }
        }
    }

    public static final String DS_STORE = ".DS_Store";


    private class Folder {
        Collection<String> files = new ArrayList<String>(0); //we store this as an array, which we convert to a LookupSet if the size increases too much
        List<String> folderNames = new ArrayList<String>(0);
        Map<String, Folder> subFolders = new HashMap<String, Folder>();
        public long modCount; //incremented whenever this folder is changed.
        public long scanVersion; //modCount of this node when the last scan finished.
        public final File directory;

        public Folder(File directory) {
            this.directory = directory;
        }

        private Folder findFolder(String folderPath, File directory, boolean refresh) {
            if(folderPath.length() == 0) {
                return this;
            }
            // Only folders on the path being followed are refreshed; other folders can change only
            // through this class, so they stay current.
            if(refresh) { //find is only called with refresh=true when the path is going to be used, so we refresh here.
                //we only bother refreshing those which we will actually go down.
                //and others will remain refreshed from previous times as they cannot be modified except through this interface.
                refresh(false);
            }
            int indexOfSeparator = indexOfSeparator(folderPath);
            if(indexOfSeparator < 0) {
                // When refresh is false, a missing child causes one refresh of this folder before
                // giving up. With a directory given, the child is created instead.
                return getOrCreateFolder(folderPath, directory, !refresh);
            }
            Folder firstChild = getOrCreateFolder(folderPath.substring(0, indexOfSeparator), directory, !refresh);
            if(firstChild == null) {
                return null;
            }
            return firstChild.findFolder(folderPath.substring(indexOfSeparator + 1), directory, refresh);
        }

        private boolean scanContents() { //we don't refresh recursively, but must call refresh on subfolders.
            if (!verifying) {
                Logs.fine("scanContents of " + directory);
            }
            Map<String, Folder> oldSubFolders = new HashMap<String, Folder>();
            Map<String, Folder> newSubfolders = new HashMap<String, Folder>();
            List<String> newFolderNames = new ArrayList<String>();
            List<String> files = new ArrayList<String>();
            long toCompareModCount;
            // The modCount snapshot and the copy of subFolders are taken together under the index
            // lock, so a later updateContents can tell whether anything changed while the
            // directory was listed outside the lock.
            synchronized (FileSystemIndex.this) {
                toCompareModCount = modCount;
                oldSubFolders.putAll(subFolders);
            }

            // File.list returns null on an I/O error as well as for a missing directory, so a null
            // result is retried while the directory still exists.
            String[] contents = directory.list();
            if(contents == null) {
                long timeCheckedAt = System.currentTimeMillis();
                int attemptNum = 1;
                while(contents == null && FileUtilities.exists(directory) && directory.isDirectory()) {
                    String msg = "Failed to list contents of " + directory + " after " + attemptNum + " attempts." +
                        " hasReadPermissionForWorkflow=" + directory.canRead() + " canWrite=" + directory.canWrite();
                    // Gives up only when both limits are passed, for example 10 attempts that took
                    // more than 20 seconds; at about 100 ms per sleep, the time limit is usually
                    // the one that ends it.
                    if(System.currentTimeMillis() > timeCheckedAt + 20000 && attemptNum >= 10) {
                        File currentDir = directory;
                        StringBuilder errorMessage = new StringBuilder(msg);
                        // Walks up to the filesystem root, recording for each ancestor whether its
                        // listing contains the child name, so the exception shows where the path
                        // stops being visible.
                        while(true) {
                            File parent = currentDir.getParentFile();
                            if(parent == null) {
                                break;
                            }
                            String name = currentDir.getName();
                            String[] parentChildren = parent.list();
                            boolean contains = false;
                            int length = -1;
                            if(parentChildren != null) {
                                length = parentChildren.length;
                                for (String parentChild : parentChildren) {
                                    if (name.equals(parentChild)) {
                                        contains = true;
                                        break;
                                    }
                                }
                            }
                            errorMessage.append(" ").append(parent).append(": list.length=");
                            errorMessage.append(length).append(" contains=").append(contains);
                            errorMessage.append(" exists=").append(FileUtilities.exists(parent));
                            currentDir = parent;
                        }
                        //use newIO to see what java 7 thinks
                        int fileNameCount = 0;
                        try (DirectoryStream<Path> files2 = Files.newDirectoryStream(directory.toPath())) {
                            for (Path ignored :files2) {
                                fileNameCount++;
                            }
                            errorMessage.append(" using NewIO, fileNameCount=").append(fileNameCount);
                        }
                        catch(IOException e) {
                            errorMessage.append(" using newIO, ").append(e.getClass()).append(": ").append(e.getMessage());
                            throw new IllegalStateException(errorMessage.toString(), e);
                        }
                        throw new IllegalStateException(errorMessage.toString());
                    }
                    ThreadUtilities.sleep(100);
                    // Logs the first nine attempts and then every tenth, so a long retry loop does
                    // not flood the log.
                    if(attemptNum < 10 || attemptNum % 10 == 0) {
                        Logs.info(msg);
                    }
                    if(attemptNum == 5) {
                        Logs.info("Trying a GC to see if that helps with listing directory " + directory);
                        Runtime.getRuntime().gc();
                    }
                    contents = directory.list();
                    attemptNum++;
                }
            }

            // The directory vanished or stopped being a directory while retrying; the folder is
            // emptied and false is returned, so callers skip it or mark the index as failed.
            if(contents == null) {
                updateContents(toCompareModCount, newSubfolders, newFolderNames, files);
                return false;
            }

            boolean foundAllContents = true;

            for(int i = 0; i < contents.length; i++) {
                File f = new File(directory, contents[i]);
                if(ExtendedFSDirectory.isPlainDirectory(f)) {
                    String name = f.getName();
                    Folder oldChild = oldSubFolders.get(name);
                    if(oldChild != null) {
                        newSubfolders.put(name, oldChild);
                        newFolderNames.add(name);
                    }
                    else {
                        // Only subfolders that are new are scanned here; subfolders already known
                        // keep their old Folder and its contents and are refreshed separately
                        // through refresh.
                        Folder newChild = new Folder(f);
                        //scan it, and only include the folder if its scan succeeded.
                        boolean scanSucceeded = newChild.scanContents();
                        if(scanSucceeded) {
                            newSubfolders.put(name, newChild);
                            newFolderNames.add(name);
                        }
                        else {
                            foundAllContents = false;
                        }
                    }
                }
                else if(!SystemUtilities.isSystemFileWhichShouldBeIgnored(f.getName())) {
                    files.add(f.getName());
                }
            }
            ((ArrayList<?>)files).trimToSize();
            ((ArrayList<?>)newFolderNames).trimToSize();
            // Folder names are kept sorted so the saved index and listFolders have a stable order;
            // the file order stays as the filesystem returned it.
            GeneralUtilities.sort(newFolderNames);

            updateContents(toCompareModCount, newSubfolders, newFolderNames, files);

            return foundAllContents;
        }

        private void updateContents(long toCompareModCount, Map<String, Folder> newSubfolders, List<String> newFolderNames, List<String> files) {
            // Scanning runs without the lock; results are kept only if this folder's modCount
            // still equals the value read before the scan, so an add, remove or touch made during
            // the scan makes the scan's results be dropped, not merged.
            synchronized(FileSystemIndex.this) {
                //Only update if the modCount has not changed.
                //This allows us to do this whole scan procedure WITHOUT HOLDING A LOCK.
                //A bit childish, but there you go.
                //If people have called addFile() etc through the interface whilst we are scanning directories,
                //then they will have changed the expected folder data, so we just don't store what we have scanned
                //as it has probably gone out of date anyway.
                //In practice people don't do this and trying to prevent it results in deadlocks (we can end up needing all the locks in the tree if we lock while scanning).
                //so unless somehow forced into a situation where they have to updates files at the same time as reading them, everything should be fine.
                if(modCount == toCompareModCount) {

                    //have to pay a small runtime cost here to save on memory usage.
                    if(files.isEmpty()) {
                        files = Collections.emptyList();
                    }
                    if(newFolderNames.isEmpty()) {
                        newFolderNames = Collections.emptyList();
                    }
                    if(newSubfolders.isEmpty()) {
                        newSubfolders = Collections.emptyMap();
                    }

                    this.files = files;
                    this.folderNames = newFolderNames;
                    this.subFolders = newSubfolders;
                    this.scanVersion = toCompareModCount;
                }
            }
        }

        private void refresh(boolean recursive) {
            boolean needsToRescan = false;
            synchronized(FileSystemIndex.this) {
                // A folder needs a rescan only when it was changed after its last completed scan,
                // meaning modCount is greater than scanVersion.
                if(modCount > scanVersion) {
                    needsToRescan = true;
                }
            }
            if(needsToRescan) {
                scanContents();
            }
            if(recursive) {
                // The subfolders are copied under the lock and the recursion runs outside it,
                // because scanContents can replace the subFolders map while this runs.
                List<Folder> subFolders;
                synchronized(FileSystemIndex.this) {
                    subFolders = new ArrayList<Folder>(this.subFolders.values());
                }
                for(Folder subFolder : subFolders) {
                    subFolder.refresh(true);
                }
            }
        }

        private boolean hasUnsavedChanges() {
            synchronized(FileSystemIndex.this) {
                if(modCount > scanVersion) {
                    return true;
                }
                for(Folder subFolder : subFolders.values()) {
                    if(subFolder.hasUnsavedChanges()) {
                        return true;
                    }
                }
            }
            return false;
        }

        private Folder getOrCreateFolder(String folderName, File directory, boolean refreshIfCreating) {
            Folder folder = getSubFolder(folderName, directory);
            if(folder == null && refreshIfCreating) {
                refresh(false);
                //check once more after refreshing.
                folder = getSubFolder(folderName, directory);
            }
            return folder;
        }

        private Folder getSubFolder(String folderName, File directory) {
            Folder folder = this.subFolders.get(folderName);
            if(folder == null) {
                // A null directory means look up only; otherwise the missing child is created as
                // an unscanned Folder, which is how readIndex builds the tree.
                if(directory == null) {
                    Logs.fine("Can't find direct sub-folder of '" + this.directory + "' folderName='" + folderName + "'");
                    return null;
                }
                folder = new Folder(directory);
                this.subFolders.put(folderName, folder);
                this.folderNames.add(folderName);
            }
            return folder;
        }

        private List<String> listEntries(String folderPath, boolean folders) {
            // Each folder on the path is refreshed before it is read, so a stale folder is
            // rescanned before its entries are returned.
            refresh(false);
            if(folderPath.length() == 0) {
                if(folders) {
                    // The live folderNames list is returned without a copy, unlike files, so
                    // callers must not change it.
                    return folderNames;
                }
                else {
                    return new ArrayList<String>(files);
                }
            }
            String childFolderName;
            String nextFolderPath;
            int slashIndex = indexOfSeparator(folderPath);
            if(slashIndex < 0) {
                childFolderName = folderPath;
                nextFolderPath = "";
            }
            else {
                childFolderName = folderPath.substring(0, slashIndex);
                nextFolderPath = folderPath.substring(slashIndex+1);
            }
            Folder childFolder = subFolders.get(childFolderName);
            if(childFolder == null) {
                return Collections.emptyList();
            }
            return childFolder.listEntries(nextFolderPath, folders);
        }

        private void writeTo(String path, Writer writer) throws IOException {
            // This format is the one readIndex parses: a "]" line with the path relative to the
            // root, using "/" between parts, then one file name per line, written depth first.
            writer.append(']').append(path).append('\n');
            for(String name : files) {
                writer.append(name).append('\n');
            }
            for(int i = 0; i < folderNames.size(); i++) {
                String folderName = folderNames.get(i);
                Folder folder = subFolders.get(folderName);
                // This assumes every name in folderNames has an entry in subFolders; addFolder,
                // removeFolder and scanContents keep the two in step.
                folder.writeTo(path.length() > 0 ? path + '/' + folderName : folderName, writer);
            }
        }

        public void trimFiles() {
            if(files instanceof ArrayList) {
                ((ArrayList<?>)files).trimToSize();
            }
            if(files.isEmpty()) {
                files = Collections.emptyList();
            }
        }

        public void trimAll() {
            trimFiles();
            if(folderNames instanceof ArrayList) {
                ((ArrayList<?>)folderNames).trimToSize();
            }
            if(folderNames.isEmpty()) {
                folderNames = Collections.emptyList();
            }
            if(subFolders.isEmpty()) {
                subFolders = Collections.emptyMap();
            }
        }

        public void trimRecursively() {
            trimAll();
            for(Folder folder : subFolders.values()) {
                folder.trimRecursively();
            }
        }

        public void addFile(String newFileName) {
            //exact reference equality on empty collections from Collections is the quickest way to do this.
            if(files == (List)Collections.emptyList()) {
                // The shared empty list cannot be changed, so a mutable list of capacity 1
                // replaces it first.
                files = new ArrayList<String>(1);
            }
            files.add(newFileName);
        }

        private void convertToSet() {
            //we have to convert to a set before this folder can get too big, because otherwise the containsFile and such
            //become very slow.
            if(files.size() > 100 && !(files instanceof Set)) {
                if(files.size() > 10000) {
                    Logs.infoButNotToStandardOut("Converting list of size " + StringUtilities.commaFormat(files.size()) + " to set in " + directory);
                }
                files = new LookupSet(files);
            }
        }

        public boolean containsFile(String newFileName) {
            convertToSet();
            //use files.contains as it's quicker.
            return files.contains(newFileName);
        }

        public void removeFile(String fileName) {
            convertToSet();
            files.remove(fileName);
        }

        public void renameFile(String oldFileName, String newFileName) {
            // A rename is a removal followed by an addition, so the new name goes to the end of an
            // ArrayList, or anywhere in a set.
            removeFile(oldFileName);
            addFile(newFileName);
        }
    }
}
