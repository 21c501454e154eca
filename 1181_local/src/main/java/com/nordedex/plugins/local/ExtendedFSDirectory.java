/*
 * Implements LocalStore on a plain file-system directory, mapping each name to a file or subfolder
 * inside it. Sub-stores are further instances for child directories. They share the same
 * FileSystemCache and carry a slash-joined path relative to where that cache was attached. Writes,
 * moves and deletes report to the cache first: markChanged for this path, and removeEntry for a
 * named entry. listNames and listAll read from the cache instead of the disk when one is present.
 * Without a cache, listings scan the disk through isSubfolder, which also updates static file
 * counters.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

class ExtendedFSDirectory implements LocalStore {

    private final File directory;
    /**
     * Null for a store built with the public constructor; passed unchanged to sub-stores from
     * openSubStore and createSubStore.
     */
    private final FileSystemCache listener;


    /**
     * Path of this store inside the cache's tree, or null when there is none; childPath extends it
     * for sub-stores.
     */
    private final String relativePath;

    public void makeDirectories(String urn) throws IOException {
        notifyModified();
       deleteWithRetry(new File(directory, urn));
    }

    /**
     * Makes up to 20 attempts, calling System.gc() and sleeping 50 ms after each failure, so it
     * waits about one second in all before giving up. A file that no longer exists counts as an
     * error, not a success, and an interrupt during the wait ends with an IOException. Success on
     * the third try logs "attempt 3".
     */
    public static void deleteWithRetry(File file) throws IOException {
        int tries = 0;

        while (tries < 20) {
            boolean deleted = file.delete();

            if (deleted) {
                if (tries > 0) {
                    Logs.warning("succeeded on attempt " + (tries+1) + " at deleting " + file);
                }

                return;
            } else {
                if (!file.exists()) {
                    throw new IOException("tried to delete file that doesn't exist " + file);
                } else {
                    Logs.warning("failed to delete " + file + ". Waiting 50 ms and trying again...");
                    System.gc();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new IOException("failed to delete " + file);
                    }
                }
            }
            tries++;
        }
        Logs.warning("giving up deleting " + file);
        throw new IOException("failed to delete " + file);
    }

    /**
     * Creates the directory if it is missing. There is no cache and the relative path is null, so
     * sub-stores also get null paths unless createSubdirectoryWithListener supplies one.
     */
    public ExtendedFSDirectory(File directory) throws IOException {
        this(directory, true, null, null, null);
    }

    private ExtendedFSDirectory(File directory, boolean create, ExtendedFSDirectory parent, FileSystemCache listener, String relativePath) throws IOException {
        this.listener = listener;
        this.relativePath = relativePath;
        // The parent's cache is told only when a directory is actually created. mkdirs also
        // creates missing intermediate folders.
        if (!directory.exists() && create) {
            if (parent != null) {
                parent.notifyModified();
            }
            if (!directory.mkdirs()) {
                throw new IOException("Failed to create directory " +  directory);
            }
        }

        // With create false and a missing directory, this check fails and the constructor throws.
        if (!directory.isDirectory()) {
            throw new IOException("This is not a directory "+directory);
        }
        this.directory = directory;
    }
    
    /**
     * Lucene's create flag is set only for a missing path, so an existing index is opened rather
     * than cleared.
     */
    public Directory getDirectory(String name) throws IOException {        
        File f = new File(directory, name);
        if (!f.exists()){
            return FSDirectory.getDirectory(f, true);
        }
        return FSDirectory.getDirectory(f, false);
    }

    /**
     * When countFiles is on, a path ending in ".xml" or ".zip" in any letter case counts as a
     * document file and is reported as not a folder without touching the disk. For example,
     * "a.XmL" adds to documentFileCount and gives false. Every other path adds to otherFileCount
     * and is then checked with isDirectory. With counting off, every path is checked with
     * isDirectory.
     */
    public static boolean isSubfolder(File file) {
        if (countFiles) {
            String path = file.getPath();
            int end = path.length();

            if (end >= 4) {
                if (path.charAt(end - 4) == '.') {
                    char x = path.charAt(end - 3);
                    char m = path.charAt(end - 2);
                    char l = path.charAt(end - 1);

                    if ((x == 'X' || x == 'x') && (m == 'M' || m == 'm') && (l == 'L' || l == 'l')) {
                        documentFileCount++;
                        return false;
                    } else if ((x == 'Z' || x == 'z') && (m == 'I' || m == 'i') && (l == 'P' || l == 'p')) {
                        documentFileCount++;
                        return false;
                    }
                }
            }
            otherFileCount++;
        }
        return file.isDirectory();
    }
    
    public static int documentFileCount = 0;
    public static int otherFileCount = 0;

    //setting this to true will cause counting of files when isSubFolder is called.
    public static boolean countFiles = true;

    /**
     * Disk listings are sorted by name. A null from listFiles, which happens when the path is
     * unreadable or not a directory, gives an empty list.
     */
    public List<String> listNames() {
        if (listener != null) {
            return listener.listFolders(relativePath);
        }
        List<String> toReturn = new ArrayList<String>();
        File[] files = directory.listFiles();
        if (files != null) {
            for(File file : files) {
                if (isSubfolder(file)) {
                    toReturn.add(file.getName());
                }
            }
        }
        Collections.sort(toReturn);
        return toReturn;
    }

    /**
     * Returns null instead of creating a missing folder; an existing non-directory makes the
     * constructor throw.
     */
    public LocalStore openSubStore(String directory) throws IOException {
        File subFile = new File(this.directory, directory);
        if(!subFile.exists()) {
            return null;
        } else {
            return new ExtendedFSDirectory(subFile, false, this, listener, childPath(directory));
        }
    }

    private void notifyModified() {
        if(listener != null) {
            listener.markChanged(relativePath);
        }
    }

    private void notifyEntryChanged(String name) {
        if(listener != null) {
            listener.removeEntry(relativePath, name);
        }
    }

    /**
     * Moves the entry by renaming it into the other store's directory, so the source loses it. It
     * refuses when the destination exists. Both caches are told before the move, even if the move
     * then fails. A LocalStore of any other class fails the cast.
     */
    public void copyTo(String urn, LocalStore otherStore) throws IOException {
        ExtendedFSDirectory other = (ExtendedFSDirectory) otherStore;
        notifyModified();
        other.notifyModified();
        File from = new File(directory, urn);
        File to = new File(other.directory, urn);
        if (to.exists()) {
            throw new IOException("can't move " + from + " to " + to + " destination exists already");
        }
        boolean renamed = FileUtilities.renameToWithRetry(from, to);
        if (!renamed) {
            throw new IOException("failed to move file " + from + " to " + to + ". source.exists=" + from.exists() + " destination.exists=" + to.exists());
        }
    }

    /**
     * When both causes apply, the message names the existing destination, because that check runs
     * last.
     */
    public void rename(String currentUrn, String newUrn) throws IOException {
        notifyModified();
        File from = new File(directory, currentUrn);
        File to = new File(directory, newUrn);

        boolean renamed = FileUtilities.renameToWithRetry(from, to);
            if (!renamed) {
                String cause = "unknown reason";
                if (!from.canWrite()) {
                    cause = "cannot write to " + currentUrn;
                }
                if (to.exists()) {
                    cause = newUrn + " already exists";
                }
                throw new IOException("failed to rename " + currentUrn + " to " + newUrn + ": " + cause);
            }
        }
    


    public LocalStore createSubStore(String directory) throws IOException {
        File f = new File(this.directory, directory);
        return new ExtendedFSDirectory(f, true, this, listener, childPath(directory));
    }

    /**
     * The caller supplies both the cache and its path. When the directory is created, this store's
     * own cache is notified, not the one passed in.
     */
    public LocalStore createSubdirectoryWithListener(String directory, FileSystemCache listener, String relativePath) throws IOException {
        File f = new File(this.directory, directory);
        return new ExtendedFSDirectory(f, true, this, listener, relativePath);
    }

    /**
     * A null path stays null, an empty path gives the bare name, and "a" with "b" gives "a/b".
     */
    private String childPath(String name) {
        if (relativePath == null) {
            return null;
        } else if (relativePath.length() > 0) {
            return relativePath + "/" + name;
        } else {
            return name;
        }
    }

    /**
     * The cache is told that the entry is gone before the files are removed from disk.
     */
    public void delete(String name) throws IOException {
        notifyEntryChanged(name);
        notifyModified();
        File subStore = new File(directory, name);
       if (!ExtendedFSDirectory.deleteRecursive(subStore, false)) {
           throw new IOException("failed to delete directory " + subStore);
       }
    }

    /**
     * Read-only, so no cache notification.
     */
    public InputStream openInput(String file) throws FileNotFoundException {
        File f = new File(directory, file);
        return new FileInputStream(f);
    }

    /**
     * FileOutputStream truncates an existing file, so the cache is marked changed first.
     */
    public OutputStream openOutput(String file) throws IOException {
        notifyModified();
        File f = new File(directory, file);
        return new FileOutputStream(f);
    }

    /**
     * Builds the path only and does not check that the file exists.
     */
    public String resolvePath(String file) {
        return new File(directory, file).toString();
    }

    /**
     * Uses a single File.renameTo, with no retry as in rename.
     */
    public void move(String currentDirectoryName, String newDirectoryName) throws IOException {
        this.notifyModified();
        File from = new File(directory, currentDirectoryName);
        File to = new File(directory, newDirectoryName);

        boolean renamed = from.renameTo(to);
        if (!renamed) {
           throw new IOException("failed to rename folder " + from + " to " + to + ". source.exists=" + from.exists() + " destination.exists=" + to.exists());
        }
    }

    /**
     * Checks the store type up front, then removes the entry from this store's cache and marks
     * both stores changed before the rename.
     */
    public void moveTo(String nameToMove, LocalStore otherStore) throws IOException {
        if(!(otherStore instanceof ExtendedFSDirectory)) {
            throw new IOException("Must move to a ExtendedFSDirectory");
        }

        ExtendedFSDirectory other = (ExtendedFSDirectory) otherStore;
        this.notifyEntryChanged(nameToMove);
        this.notifyModified();
        other.notifyModified();

        File from = new File(directory, nameToMove);
        File to = new File(other.directory, nameToMove);

        boolean renamed = from.renameTo(to);
        if (!renamed) {
           throw new IOException("failed to move folder " + from + " to " + to + ". source.exists=" + from.exists() + " destination.exists=" + to.exists());
        }
    }

    /**
     * In dry-run mode it only logs and returns true, deleting nothing. Otherwise files are removed
     * before the directory itself. A file that cannot be deleted returns false at once and leaves
     * the remaining entries in place.
     */
    private static boolean deleteRecursive(File directory, boolean dryRun) {
        File[] entries = directory.listFiles();
        if (dryRun) {
            Logs.temp("would remove all files in directory " + directory);
        }

        if(entries != null) {
            for(File f : entries) {
                if(f.isDirectory()) {
                    deleteRecursive(f, dryRun);
                } else {
                    if (!dryRun && !f.delete()) {
                        return false;
                    }
                }
            }
        }
        if (!dryRun && !directory.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Counts non-folder entries whose names match both the prefix and the suffix; a null argument
     * leaves that side unchecked. For example, (null, ".xml") counts every file ending in ".xml".
     * It always reads the disk, and its isSubfolder calls add to the static counters.
     */
    public int compare(String startWith, String endWith) {
        File[] entries = directory.listFiles();
        int count = 0;
        if(entries != null) {
            for (File entry : entries) {
                if (!isSubfolder(entry) &&
                        (startWith == null || entry.getName().startsWith(startWith)) &&
                        (endWith == null || entry.getName().endsWith(endWith))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Lists non-folder names. Disk results are left in listFiles order, unlike listNames.
     */
    public List<String> listAll() {
        if (listener != null) {
            return listener.listFiles(relativePath);
        }
        File[] files = directory.listFiles();
        List<String> toReturn = new ArrayList<String>();
        if(files != null) {
            for(File file : files) {
                if(!isSubfolder(file)) {
                    toReturn.add(file.getName());
                }
            }
        }
        return toReturn;
    }
    
    // Custom routines    
    private File resolveFile(String file) {
        return new File(directory, file);
    }

    public long getLastModified(String file) {
        return resolveFile(file).length();
    }
    
    public boolean exists2(String file) {
        return resolveFile(file).exists();
    }

    public long getSize(String file) {
        return resolveFile(file).lastModified();
    }

    public File getDirectory() {
        return directory;
    }
}
