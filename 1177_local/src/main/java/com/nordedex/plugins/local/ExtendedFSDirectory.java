/*
 * Maps directory operations (create, list, move, rename and delete files and subfolders, open
 * streams) onto one folder of the local file system per instance. When a FileSystemIndex listener
 * is attached, mutating methods report the change to it before touching the disk, keyed by this
 * folder's relativePath plus a single-level child name. If the disk step then fails,
 * rescanAfterFailure sends touchFile for each affected folder. Subfolder instances inherit the
 * listener and get their path from childPath; listings come from the listener when one is set,
 * otherwise from the disk filtered by isPlainDirectory.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A {@link ManagedDirectory} backed by a folder on the local file system, optionally keeping a {@link FileSystemIndex} in sync with its changes.
 */
class ExtendedFSDirectory implements ManagedDirectory {

    /**
     * Folder wrapped by this instance; assigned only after the constructor has checked that it is
     * a directory.
     */
    private final File directory;
    /**
     * Null means no index is kept, and every notification and rescan request is skipped.
     */
    private final FileSystemIndex listener;
    /**
     * Path from the index root, "" at the root, joined with "/"; null for instances made by the
     * public constructor, and childPath then passes null on to their children.
     */
    private final String relativePath;

    @Override
    public void deleteFile(String name) throws IOException {
        // The index drops the file before the disk delete, so a failed delete leaves the two out
        // of step until rescanAfterFailure reports the folder; names containing "/" are refused
        // only when an index is kept.
        if (listener != null) {
            if(name.contains("/")) throw new UnsupportedOperationException();
            listener.removeFile(relativePath, name);
        }
        File aFile = new File(directory, name);
        try {
            deleteFileWithRetry(aFile);
        } catch (IOException e) {
            rescanAfterFailure();
            throw e;
        }
    }

    /**
     * Makes up to 20 attempts with a 50 ms sleep after each failure, so it waits roughly one
     * second in total before throwing.
     */
    public static void deleteFileWithRetry(File file) throws IOException {
        // A missing file is an error here, not a silent no-op.
        if(!FileUtilities.exists(file)) {
            throw new IOException("tried to delete file that doesn't exist " + file);
        }
        for(int i=0; i<20; i++) {
            if(!file.delete()) {
                // A false result from delete() still counts as success when the path is gone
                // afterwards.
                if(Files.notExists(file.toPath())) {
                    Logs.warning("File was deleted even though f.delete() returned false for " + file);
                    return;
                }
                Logs.warning("failed to delete " + file + ". Waiting 50 ms and trying again...");
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException("failed to delete " + file);
                }
            }
            else {
                // The attempt is logged 1-based, e.g. success at i=2 logs "attempt 3".
                if(i>0) {
                    Logs.warning("succeeded on attempt " + (i+1) + " at deleting " + file);
                }
                return;
            }
        }
        Logs.warning("giving up deleting " + file);
        throw new IOException("failed to delete " + file);
    }

    /**
     * Creates the folder if it is missing and attaches no index.
     */
    public ExtendedFSDirectory(File directory) throws IOException {
        this(directory, true, null, null, null);
    }

    /**
     * create is false only from getSubdirectory, which has already checked existence; parent is
     * used only to notify its index and to request rescans.
     */
    private ExtendedFSDirectory(File directory, boolean create, ExtendedFSDirectory parent, FileSystemIndex listener, String relativePath) throws IOException {
        this.listener = listener;
        this.relativePath = relativePath;
        if(create && !FileUtilities.exists(directory)) {
            /* Tell the parent's index about the folder being created */
            if(parent != null && parent.listener != null) {
                // Example: parent "a" and child "a/b" give prefix "a/" and addFolder("a", "b"); a
                // root parent "" passes the whole child path as the name.
                String expectedParentPath = parent.relativePath.isEmpty() ? "" : parent.relativePath + "/";
                if(!relativePath.startsWith(expectedParentPath)) {
                    throw new IllegalArgumentException("parent=" + parent.relativePath + " child=" + relativePath);
                }
                parent.listener.addFolder(parent.relativePath, relativePath.substring(expectedParentPath.length()));
            }
            // mkdirs also returns false when the folder already exists, e.g. made meanwhile by
            // another process, so existence is checked again before failing.
            if(!directory.mkdirs()) {
                if(!FileUtilities.exists(directory)) {
                    if(parent != null) parent.rescanAfterFailure();
                    String errorMessage = "Failed to create directory " + directory;
                    // Paths over 250 characters get an extra hint about OS path limits in the
                    // message.
                    if(directory.getPath().length() > 250) {
                        errorMessage += "\n\nThe path length is " + directory.getPath().length() + " characters. Maybe that exceeds your OS file system limit. Try using a shorter folder path.";
                    }
                    errorMessage += "\n\nFolder.Exists=" + FileUtilities.exists(directory) + ". Parent.exists=" + FileUtilities.exists(directory.getParentFile());
                    throw new IOException(errorMessage);
                }
                else {
                    Logs.info("mkdirs failed, but directory now exists, so continuing anyway: " + directory);
                }
            }
        }

        // Also runs when create is false, so an existing regular file with the folder's name fails
        // here.
        if (!directory.isDirectory()) {
            if(parent != null) parent.rescanAfterFailure();
            throw new IOException("This is not a directory " + directory + " exists=" + FileUtilities.exists(directory) + " parentContents=" + Arrays.toString(directory.getParentFile().list()) + " contents=" + Arrays.toString(directory.list()));
        }
        this.directory = directory;
    }

    @Override
    public Directory openDirectory(String name) throws IOException {
        // Opens a Lucene FSDirectory, creating it when the folder is missing; this is not reported
        // to the index.
        File newDirectory = new File(directory, name);
        boolean create = !FileUtilities.exists(newDirectory);
        return FSDirectory.getDirectory(newDirectory, create);
    }

    /**
     * With the filter on, a path ending in ".xml" or ".zip" in any letter case, e.g. "doc.XmL", is
     * rejected without asking the disk and counted in skippedCount; other paths count in
     * acceptedCount and fall through to isDirectory.
     */
    public static boolean isPlainDirectory(File file) {
        if(filterEnabled) {
            String path = file.getPath();
            int len = path.length();
            // Paths shorter than four characters cannot carry a dot plus a three-letter suffix,
            // and charAt(len-4) would fail on them.
            if(len >= 4) {
                if(path.charAt(len-4) == '.') {
                    char first = path.charAt(len-3);
                    char second = path.charAt(len-2);
                    char third = path.charAt(len-1);
                    if((first == 'X' || first == 'x') && (second == 'M' || second == 'm') && (third == 'L' || third == 'l')) {
                        skippedCount++;
                        return false;
                    }
                    if((first == 'Z' || first == 'z') && (second == 'I' || second == 'i') && (third == 'P' || third == 'p')) {
                        skippedCount++;
                        return false;
                    }
                }
            }
            acceptedCount++;
        }
        return file.isDirectory();
    }

    /**
     * Shared by all instances and changed only in isPlainDirectory, and only while filterEnabled
     * is true.
     */
    public static int skippedCount = 0;
    public static int acceptedCount = 0;
    public static boolean filterEnabled = true;

    @Override
    public List<String> listSubdirectoryNames() {
        // The index list is returned as given; only the disk list is sorted here.
        if(listener != null) {
            return listener.listFolders(relativePath);
        }
        List<String> names = new ArrayList<String>();
        File[] files = directory.listFiles();
        // listFiles returns null when the folder cannot be read, which yields an empty list.
        if(files != null) {
            for(File f : files) {
                if(isPlainDirectory(f)) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    public ManagedDirectory getSubdirectory(String name) throws IOException {
        File newDirectory = new File(directory, name);
        // A missing folder yields null instead of an exception.
        if(!FileUtilities.exists(newDirectory)) return null;
        return new ExtendedFSDirectory(newDirectory, false, this, listener, childPath(name));
    }

    /**
     * Logs the failure and, with an index, calls touchFile on this folder's path.
     */
    private void rescanAfterFailure() {
        Logs.warning("fireRescanSinceIOFailed on " + directory + " (" + relativePath + ")");
        if(listener != null) {
            listener.touchFile(relativePath);
        }
    }

    private void notifyFolderRemoving(String name) {
        if (listener != null) {
            listener.removeFolder(relativePath, name);
        }
    }

    private void notifyFolderAdding(String name) {
        if (listener != null) {
            listener.addFolder(relativePath, name);
        }
    }

    @Override
    public void moveFile(String name, ManagedDirectory directory) throws IOException {
        // A target of any other type fails with ClassCastException here, unlike moveFolder, which
        // throws IOException.
        ExtendedFSDirectory other = (ExtendedFSDirectory)directory;
        File source = new File(this.directory, name);
        File destination = new File(other.directory, name);
        // Checked before any index update, so a collision leaves both indexes untouched.
        if(destination.exists()) {
            throw new IOException("can't move " + source + " to " + destination + " destination exists already");
        }
        // Both indexes are updated before the rename; if it fails, both folders are rescanned.
        if(this.listener != null) {
            if(name.contains("/")) throw new UnsupportedOperationException();
            this.listener.removeFile(relativePath, name);
        }
        if(other.listener != null) {
            other.listener.addFile(other.relativePath, name);
        }
        if(!FileUtilities.renameToWithRetry(source, destination)) {
            rescanAfterFailure();
            other.rescanAfterFailure();
            throw new IOException("failed to move file " + source + " to " + destination + ". source.exists=" + FileUtilities.exists(source) + " destination.exists=" + FileUtilities.exists(destination));
        }
    }

    @Override
    public void renameFile(String from, String to) throws IOException {
        // The index is told of the rename before the disk rename is attempted.
        if(listener != null) {
            if(from.contains("/") || to.contains("/")) throw new UnsupportedOperationException();
            listener.renameFile(relativePath, from, to);
        }
        File source = new File(directory, from);
        File destination = new File(directory, to);
        if(FileUtilities.renameToWithRetry(source, destination)) {
            return;
        }
        // Reports existence and writability of both names and of the folder to help diagnose the
        // failure.
        String errorMessage = "oldName.exists=" + FileUtilities.exists(source) + " oldName.canWrite=" + source.canWrite() +
                " newName.exists=" + FileUtilities.exists(destination) + " newName.canWrite=" + destination.canWrite() +
                " directory.exists=" + FileUtilities.exists(directory) + " directory.canWrite=" + directory.canWrite() + " directory=" + directory;
        rescanAfterFailure();
        throw new IOException("failed to rename " + from + " to " + to + ": " + errorMessage);
    }

    @Override
    public ManagedDirectory createSubdirectory(String name) throws IOException {
        File newDirectory = new File(directory, name);
        return new ExtendedFSDirectory(newDirectory, true, this, listener, childPath(name));
    }

    /**
     * Unlike createSubdirectory, attaches the given index and the caller's relativePath instead of
     * inheriting this folder's; the constructor checks that the path lies under this folder's path
     * when this folder has an index.
     */
    public ManagedDirectory createChildDirectory(String name, FileSystemIndex fileSystemIndex, String relativePath) throws IOException {
        File newDirectory = new File(directory, name);
        return new ExtendedFSDirectory(newDirectory, true, this, fileSystemIndex, relativePath);
    }

    /**
     * Example: "" with "x" gives "x", "a" with "x" gives "a/x".
     */
    private String childPath(String name) {
        if(relativePath == null) {
            return null;
        }
        return relativePath.length() > 0 ? relativePath + "/" + name : name;
    }

    @Override
    public void deleteFolder(String name) throws IOException {
        // The index drops the folder even if the recursive delete fails partway.
        notifyFolderRemoving(name);
        File directoryToRemove = new File(directory, name);
        if(!deleteRecursively(directoryToRemove, false)) {
            rescanAfterFailure();
            throw new IOException("failed to delete directory " + directoryToRemove);
        }
    }

    @Override
    public InputStream openInputStream(String name) throws FileNotFoundException {
        // Reads are never reported to the index.
        return FileUtilities.newFileInputStreamWithRetry(new File(directory, name));
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        // The file is reported as added before the stream is opened.
        if(listener != null) {
            if(name.contains("/")) throw new UnsupportedOperationException();
            listener.addFile(relativePath, name);
        }
        File file = new File(directory, name);
        try {
            return FileUtilities.newFileOutputStreamWithRetry(file);
        } catch (FileNotFoundException e) {
            rescanAfterFailure();
            throw e;
        }
    }

    @Override
    public String getFilePath(String name) {
        return new File(directory, name).toString();
    }

    @Override
    public void renameFolder(String from, String to) throws IOException {
        // Uses a single plain renameTo, without the retry that renameFile uses.
        notifyFolderRemoving(from);
        notifyFolderAdding(to);
        File source = new File(directory, from);
        File destination = new File(directory, to);
        if(!source.renameTo(destination)) {
            rescanAfterFailure();
            throw new IOException("failed to rename folder " + source + " to " + destination + ". source.exists=" + FileUtilities.exists(source) + " destination.exists=" + FileUtilities.exists(destination));
        }
    }

    /**
     * @throws IOException if directory is some other type than an <code>ExtendedFSDirectory</code>, or if the folder could not be moved
     */
    @Override
    public void moveFolder(String folderName, ManagedDirectory directory) throws IOException {
        // Checked before any index change, so a wrong target type leaves both indexes untouched.
        if(!(directory instanceof ExtendedFSDirectory)) {
            throw new IOException("Must move to a ExtendedFSDirectory");
        }
        ExtendedFSDirectory other = (ExtendedFSDirectory)directory;
        notifyFolderRemoving(folderName);
        other.notifyFolderAdding(folderName);
        File source = new File(this.directory, folderName);
        File destination = new File(other.directory, folderName);
        if(!source.renameTo(destination)) {
            rescanAfterFailure();
            other.rescanAfterFailure();
            throw new IOException("failed to move folder " + source + " to " + destination + ". source.exists=" + FileUtilities.exists(source) + " destination.exists=" + FileUtilities.exists(destination));
        }
    }

    /**
     * @param file and all files under it will be deleted.
     * @return <code>true</code> if deletion was successful, <code>false</code> otherwise
     */
    private static boolean deleteRecursively(File file, boolean testRun) {
        // Deletes depth-first and stops at the first failure, leaving later entries in place; with
        // testRun true it only logs each folder, deletes nothing and returns true.
        String[] children = file.list();
        if(testRun) {
            Logs.info("would remove all files in directory " + file);
        }
        if(children != null) {
            for(String subPath : children) {
                File subFile = new File(file, subPath);
                if(subFile.isDirectory()) {
                    if(!deleteRecursively(subFile, testRun)) {
                        return false;
                    }
                }
                else if(!testRun && !tryDeleteFile(subFile)) {
                    return false;
                }
            }
        }
        if(!testRun && !tryDeleteFile(file)) {
            return false;
        }
        return true;
    }

    private static boolean tryDeleteFile(File file) {
        // The result of File.delete is ignored; existence is checked afterwards instead.
        file.delete();
        if(FileUtilities.exists(file)) {
            try {
                // Files.delete is tried next because its exception carries the reason for the
                // failure, which is logged.
                Files.delete(file.toPath());
            }
            catch (IOException e) {
                Logs.fine("Can't delete " + file + " exists=" + FileUtilities.exists(file) + " isDirectory=" + file.isDirectory() + " canWrite=" + file.canWrite() + " reason:" + e.getMessage());
                return false;
            }
            // A path still present after a successful Files.delete is treated as a failure.
            if(FileUtilities.exists(file)) {
                Logs.fine("delete file " + file + " succeeded but it is still there");
                return false;
            }
        }
        return true;
    }


    @Override
    public int countFiles(String prefix, String suffix) {
        // Always reads the disk, even when an index is kept.
        String[] docs = directory.list();
        int count = 0;
        if(docs != null) {
            for(String subPath : docs) {
                File subFile = new File(directory, subPath);
                // Because isPlainDirectory rejects ".xml" and ".zip" names, such entries are
                // counted as files even when they are folders.
                if(isPlainDirectory(subFile)) {
                    continue;
                }
                // A null prefix or suffix disables that test, e.g. prefix "a" and suffix null
                // count every non-folder entry whose name starts with "a".
                if(prefix != null && !subFile.getName().startsWith(prefix)) continue;
                if(suffix != null && !subFile.getName().endsWith(suffix)) continue;
                count++;
            }
        }
        return count;
    }

    @Override
    public List<String> listFileNames() {
        // Neither the index list nor the disk list is sorted here.
        if(listener != null) {
            return listener.listFiles(relativePath);
        }
        File[] files = directory.listFiles();
        List<String> names = new ArrayList<String>();
        if(files != null) {
            for(File file : files) {
                if(isPlainDirectory(file)) continue;
                names.add(file.getName());
            }
        }
        return names;
    }

    private File resolve(String name) {
        return new File(directory, name);
    }

    @Override
    public long getFileLength(String name) {
        // For a missing file, File.length returns 0, as lastModified below does.
        return resolve(name).length();
    }

    @Override
    public boolean fileExists(String name) {
        return resolve(name).exists();
    }

    @Override
    public long getLastModified(String name) {
        return resolve(name).lastModified();
    }

    /**
     * Exposes the wrapped folder, which the constructor checked is a directory.
     */
    public File getDirectory() {
        return directory;
    }
}
