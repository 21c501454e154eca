/*
 * Implements the file-store interface over one java.io.File folder, optionally paired with a
 * LocalFileIndex listener and a path relative to the indexed root. Each change (creating,
 * deleting, renaming or moving files and folders) first tells the listener, then touches the disk.
 * If the disk step fails, the folder is passed to the listener's markChanged so the index can
 * catch up. With a listener, file and folder listings come from it instead of the disk. Static
 * helpers retry deletes, classify directories while skipping .xml and .zip names, and keep shared
 * counters.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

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

class LocalFileStore implements FileStore {
    /**
     * Every name passed to this store is resolved against this folder.
     */
    private final File directory;
    /**
     * Null for the store built by the public constructor; child stores inherit their parent's
     * listener unless createSubFolderWithListener supplies one.
     */
    private final LocalFileIndex listener;
    /**
     * Folder path from the indexed root with "/" separators, used as the key for every listener
     * call; null below the public constructor, where childRelativePath keeps it null.
     */
    private final String relativePath;

    @Override
    public void deleteFile(String name) throws IOException {
        // The index entry is removed before the disk delete, and only plain names are accepted,
        // since the listener is addressed by this folder's relativePath alone.
        if(listener != null) {
           if(name.contains("/")) {
               throw new UnsupportedOperationException();
           }
           listener.removeFile(relativePath, name);
        }
        File file = new File(directory, name);
        try {
            deleteFileWithRetry(file);
        }
        catch (IOException e) {
            // The index entry was already removed, so this folder is marked changed before the
            // failure propagates.
            notifyRescanSinceIOFailed();
            throw e;            
        }
    }

    /**
     * Makes up to 20 attempts, requesting GC and sleeping 50 ms after each failure, so a file that
     * stays locked is given up after about a second. A failed delete that leaves no file throws at
     * once, and an interrupt during the sleep becomes an IOException.
     */
    public static void deleteFileWithRetry(File file) throws IOException {
        // we retry a few times, running the garbage collector in between, in case the file is still held open
        for (int i = 0; i < 20; i++) {
            boolean success = file.delete();
            if (success) {
                if(i > 0) {
                    b.e("succeeded on attempt " + (i + 1) + " at deleting " + file);
                }
                return;
            }
            else if (!file.exists()) {
                throw new IOException("tried to delete file that doesn't exist "+file);
            }
            b.e("failed to delete " + file + ". Waiting 50 ms and trying again...");
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new IOException("failed to delete " + file);
            }
        }
        b.e("giving up deleting " + file);
        throw new IOException("failed to delete " + file);
    }

    /**
     * Root store: created on disk if missing, with no parent, no listener and a null relativePath.
     */
    public LocalFileStore(File dir) throws IOException {
        // don't notify listener for the top level folder
        this(dir, true, null, null, null);
    }

    /**
     * createIfMissing decides whether a missing folder is made; when it is, the parent's listener,
     * not this store's, hears of it.
     */
    private LocalFileStore(File dir, boolean createIfMissing, LocalFileStore parent, LocalFileIndex listener, String relativePath) throws IOException {
        this.listener = listener;
        this.relativePath = relativePath;
        if (!dir.exists() && createIfMissing) {
            if(parent != null && parent.listener != null) {
                // Announces the child by its name relative to the parent: parent "a" and child
                // "a/b" give parentPath "a/" and addFolder("a", "b"), and parent "" with child "b"
                // gives addFolder("", "b").
                String parentPath = parent.relativePath.isEmpty() ? "" : parent.relativePath + "/";
                if(!relativePath.startsWith(parentPath)) {
                    throw new IllegalArgumentException("parent=" + parent.relativePath + " child=" + relativePath);
                }
                parent.listener.addFolder(parent.relativePath, relativePath.substring(parentPath.length()));
            }
            // The parent is marked changed because its listener may already have recorded the
            // folder; paths over 250 characters get an extra hint in the message.
            if (!dir.mkdirs()) {
                if(parent != null) {
                    parent.notifyRescanSinceIOFailed();
                }
                String message = "Failed to create directory " + dir;
                if(dir.getPath().length() > 250) {
                    message += "\n\nThe path length is " + dir.getPath().length() + " characters. Maybe that exceeds your OS file system limit. Try using a shorter folder path.";
                }
                message += "\n\nFolder.Exists=" + dir.exists() + ". Parent.exists=" + dir.getParentFile().exists();
                throw new IOException(message);
            }
        }
        // Also runs when the folder already existed or createIfMissing is false, so getSubFolder
        // on a plain file fails here.
        if (!dir.isDirectory()) {
            if(parent != null) {
                parent.notifyRescanSinceIOFailed();
            }
            throw new IOException("This is not a directory " + dir + " exists=" + dir.exists() + " parentContents=" + Arrays.toString(dir.getParentFile().list()) + " contents=" + Arrays.toString(dir.list()));
        }
        this.directory = dir;
    }

    @Override
    public Directory getDirectory(String name) throws IOException {
        File f = new File(directory, name);
        if (!f.exists()) {
            return FSDirectory.getDirectory(f, true);
        } else {
            return FSDirectory.getDirectory(f, false);
        }
    }

    /**
     * Only while skipArchiveFiles is true, paths ending in .xml or .zip in any letter case count
     * as non-directories without asking the disk. For example, "data.XML" has '.' at length-4 and
     * 'X','M','L' after it, so skippedFileCount rises and false is returned.
     */
    public static boolean isListableDirectory(File f) {
        // files ending in .xml or .zip are treated as non-directories without asking the file system
        if(skipArchiveFiles) {
            String name = f.getPath();
            int len = name.length();
            if (len >= 4 && name.charAt(len - 4) == '.') {
                char e = name.charAt(len - 3);
                char x = name.charAt(len - 2);
                char l = name.charAt(len - 1);

                if ((e == 'X' || e == 'x') && (x == 'M' || x == 'm') && (l == 'L' || l == 'l')) {
                    // the extension was "XML", don't follow it...
                    skippedFileCount++;
                    return false;
                }

                if ((e == 'Z' || e == 'z') && (x == 'I' || x == 'i') && (l == 'P' || l == 'p')) {
                    // the extension was "ZIP", don't follow it...
                    skippedFileCount++;
                    return false;
                }
            }

            // Counts every path that passed the extension check, whether or not isDirectory then
            // returns true.
            directoryCount++;
        }

        return f.isDirectory();
    }

    /**
     * Static, so shared by every store; isListableDirectory updates the counters only while
     * skipArchiveFiles is true.
     */
    public static int skippedFileCount = 0;
    public static int directoryCount = 0;
    public static boolean skipArchiveFiles = true;

    @Override
    public List<String> listFolders() {
        if (listener != null) {
            // The listener's list is returned as is; only the disk path below is sorted here.
            return listener.listFolders(relativePath);
        }
        List<String> ret = new ArrayList<String>();
        File[] children = directory.listFiles();
        if (children != null) {
            // Directories are returned here, sorted by name; listFiles below returns the
            // non-directories.
            for (File child : children) {
                if (isListableDirectory(child)) {
                    ret.add(child.getName());
                }
            }
        }
        Collections.sort(ret);
        return ret;
    }

    @Override
    public FileStore getSubFolder(String name) throws IOException {
        File f = new File(directory, name);
        if (!f.exists()) {
            return null;
        }
        return new LocalFileStore(f, false, this, listener, childRelativePath(name));
    }

    /**
     * Without a listener this only logs; with one, markChanged flags this folder's relativePath.
     */
    private void notifyRescanSinceIOFailed() {
        b.e("fireRescanSinceIOFailed on " + directory + " (" + relativePath + ")");
        if(listener != null) {
            listener.markChanged(relativePath);
        }
    }
    
    private void notifyFolderDeleting(String name) {
        if(listener != null) {
            listener.removeFolder(relativePath, name);
        }
    }
    private void notifyFolderRenaming(String newName) {
        if(listener != null) {
            listener.addFolder(relativePath, newName);
        }
    }

    @Override
    public void moveFile(String name, FileStore destination_) throws IOException {
        LocalFileStore destination = (LocalFileStore) destination_;
        File oldFolder = new File(directory, name);
        File newFolder = new File(destination.directory, name);
        if (newFolder.exists()) {
            throw new IOException("can't move " + oldFolder + " to " + newFolder + " destination exists already");
        }
        if(listener != null) {
            // old and new parents must be the same or we can't handle the case properly
            if(name.contains("/")) {
                throw new UnsupportedOperationException();
            }
            listener.removeFile(relativePath, name);
        }
        if(destination.listener != null) {
            destination.listener.addFile(destination.relativePath, name);
        }
        if(FileUtilities.renameToWithRetry(oldFolder, newFolder)) {
            return;
        }
        notifyRescanSinceIOFailed();
        destination.notifyRescanSinceIOFailed();
        throw new IOException("failed to move file " + oldFolder + " to " + newFolder +  ". source.exists=" + oldFolder.exists() + " destination.exists=" + newFolder.exists());
    }

    @Override
    public void renameFile(String oldName, String newName) throws IOException {
        if(listener != null) {
            // old and new parents must be the same or we can't handle the case properly
            if(oldName.contains("/") || newName.contains("/")) {
                throw new UnsupportedOperationException();
            }
            listener.renameFile(relativePath, oldName, newName);
        }
        File oldFolder = new File(directory, oldName);
        File newFolder = new File(directory, newName);
        if(FileUtilities.renameToWithRetry(oldFolder, newFolder)) {
            return;
        }
        String detail = "oldName.exists=" + oldFolder.exists() + " oldName.canWrite=" + oldFolder.canWrite() + " newName.exists=" + newFolder.exists() +
                " newName.canWrite=" + newFolder.canWrite() + " directory.exists=" + directory.exists() + " directory.canWrite=" + directory.canWrite() + " directory=" + directory;

        notifyRescanSinceIOFailed();
        throw new IOException("failed to rename " + oldName + " to " + newName + ": " + detail);
    }

    @Override
    public FileStore createSubFolder(String name) throws IOException {
        File dir = new File(directory, name);
        return new LocalFileStore(dir, true, this, listener, childRelativePath(name));
    }

    /**
     * Lets a caller attach a listener and path to a child. The new folder is announced to this
     * store's listener, and when one exists the given path must start with this store's path plus
     * "/".
     */
    public FileStore createSubFolderWithListener(String name, LocalFileIndex listener, String relativePath) throws IOException {
        File dir = new File(directory, name);
        return new LocalFileStore(dir, true, this, listener, relativePath);
    }

    /**
     * Examples: a null relativePath gives null, "" with "b" gives "b", and "a" with "b" gives
     * "a/b".
     */
    private String childRelativePath(String name) {
        if(relativePath == null) {
            return null;
        }
        else if(relativePath.length() > 0) {
            return relativePath + "/" + name;
        }
        else {
            return name;
        }
    }

    @Override
    public void deleteFolder(String name) throws IOException {
        notifyFolderDeleting(name);
        File f = new File(directory, name);
        if (!deleteRecursively(f, false)) {
            notifyRescanSinceIOFailed();
            throw new IOException("failed to delete directory " + f);
        }
    }

    @Override
    public InputStream openInputStream(String name) throws FileNotFoundException {
        return FileUtilities.newFileInputStreamWithRetry(new File(directory, name));
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        if(listener != null) {
            // old and new parents must be the same or we can't handle the case properly
            if(name.contains("/")) {
                throw new UnsupportedOperationException();
            }
            listener.addFile(relativePath, name);
        }
        File file = new File(directory, name);
        try {
            return FileUtilities.newFileOutputStreamWithRetry(file);
        }
        catch(FileNotFoundException e) {
            notifyRescanSinceIOFailed();
            throw e;
        }
    }

    @Override
    public String getPath(String name) {
        return new File(directory, name).toString();
    }

    @Override
    public void renameFolder(String oldName, String newName) throws IOException {
        notifyFolderDeleting(oldName);
        notifyFolderRenaming(newName);
        File oldFolder = new File(directory, oldName);
        File newFolder = new File(directory, newName);
        if (!oldFolder.renameTo(newFolder)) {
            notifyRescanSinceIOFailed();
            throw new IOException("failed to rename folder " + oldFolder + " to " + newFolder + ". source.exists=" + oldFolder.exists() + " destination.exists=" + newFolder.exists());
        }
    }

    @Override
    public void moveFolder(String name, FileStore destination_) throws IOException {
        if (!(destination_ instanceof LocalFileStore)) {
            throw new IOException("Must move to a ExtendedFSDirectory");
        }

        LocalFileStore destination = (LocalFileStore) destination_;
        notifyFolderDeleting(name);
        destination.notifyFolderRenaming(name);
        File oldFolder = new File(directory, name);
        File newFolder = new File(destination.directory, name);
        if (!oldFolder.renameTo(newFolder)) {
            notifyRescanSinceIOFailed();
            destination.notifyRescanSinceIOFailed();
            throw new IOException("failed to move folder " + oldFolder + " to " + newFolder + ". source.exists=" + oldFolder.exists() + " destination.exists=" + newFolder.exists());
        }
    }

    /**
     * Depth first: each subfolder is emptied and removed before the folder itself, and the first
     * failure stops the walk, leaving what was already deleted gone. With reportOnly, each visited
     * folder is only logged. A plain file yields a null list and is simply deleted.
     */
    private static boolean deleteRecursively(File file, boolean reportOnly) {
        String[] list = file.list();
        if (reportOnly) {
            b.a("would remove all files in directory " + file);
        }
        if (list != null) {
            for (String child : list) {
                File f = new File(file, child);
                if (f.isDirectory()) {
                    if (!deleteRecursively(f, reportOnly)) {
                        return false;
                    }
                } else {
                    if (!reportOnly && !deleteFileIfPossible(f)) {
                        return false;
                    }
                }
            }
        }
        if (!reportOnly && !deleteFileIfPossible(file)) {
            return false;
        }
        return true;
    }

    /**
     * File.delete gives only a boolean, so a surviving file is retried with Files.delete to get an
     * exception message to log; true is returned only if the file is gone afterwards.
     */
    private static boolean deleteFileIfPossible(File file) {
        file.delete();
        if (!file.exists()) {
            return true;
        }
        // the delete failed for some reason, so we try again once more, just to confirm
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            b.b("Can't delete " + file + " exists=" + file.exists() + " isDirectory=" + file.isDirectory() + " canWrite=" + file.canWrite() + " reason:" + e.getMessage());
            return false;
        }
        if (file.exists()) {
            b.b("delete file " + file + " succeeded but it is still there");
            return false;
        }
        return true;
    }

    @Override
    public int countFiles(String prefix, String suffix) {
        int count = 0;
        String[] list = directory.list();
        if (list != null) {
            for (String name : list) {
                File f = new File(directory, name);
                // Anything isListableDirectory rejects is counted as a file, including .xml and
                // .zip directories while skipArchiveFiles is set.
                if (isListableDirectory(f)) {
                    continue;
                }
                if(prefix != null && f.getName().startsWith(prefix)) {
                    // pass
                }
                else if(prefix != null) {
                    continue;
                }
                if(suffix != null && f.getName().endsWith(suffix)) {
                    //pass
                }
                else if(suffix != null) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    @Override
    public List<String> listFiles() {
        if (listener != null) {
            return listener.listFiles(relativePath);
        }
        File[] children = directory.listFiles();
        List<String> ret = new ArrayList<String>();
        if(children != null) {
            for (File child : children) {
                if (!isListableDirectory(child)) {
                    ret.add(child.getName());
                }
            }
        }
        return ret;
    }

    private File resolve(String name) {
        return new File(directory, name);
    }

    @Override
    public long getFileLength(String name) {
        // A missing file gives 0, as File.length does.
        return resolve(name).length();
    }

    @Override
    public boolean fileExists(String name) {
        return resolve(name).exists();
    }

    @Override
    public long getLastModified(String name) {
        // A missing file gives 0, as File.lastModified does.
        return resolve(name).lastModified();
    }

    public File getBaseDirectory() {
        return directory;
    }
}
