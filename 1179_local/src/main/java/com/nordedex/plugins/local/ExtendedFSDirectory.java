/*
 * Stores repository data as files and folders under one directory on disk, with each instance
 * wrapping a single directory. An optional FileIndexCache is told about changes:
 * touch(relativePath) runs before any change to this directory's contents, and removeEntry runs
 * when a child folder is deleted or moved away. When a cache is present, the two listing methods
 * answer from it instead of scanning the disk. Subdirectory instances share their parent's cache
 * and extend its '/'-separated relative path. The static isDirectoryEntry treats .xml and .zip
 * paths as plain files without a disk check and counts what it sees in two static counters.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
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

import com.nordedex.plugins.local.Log;

class ExtendedFSDirectory implements RepositoryStorage {

    @Override
    public void deleteFile(String fileName) throws IOException {
        markModified();
        deleteWithRetry(new File(directory, fileName));
    }

    /**
     * Tries up to 20 times, with a 50 ms sleep and a garbage collection request between attempts,
     * so at most about one second is spent. Each retry is logged, and a success after the first
     * attempt is logged too. If the file no longer exists after a failed delete, it throws at
     * once. An interrupt during the sleep also ends with an IOException.
     */
    public static void deleteWithRetry(File file) throws IOException {
        for(int i=0; i<20; i++) {
            if(file.delete()) {
                if(i > 0 ) {
                    Log.warn("succeeded on attempt " + (i + 1) + " at deleting " + file);
                }
                return;
            }
            if (!file.exists()) {
                throw new IOException("tried to delete file that doesn't exist " + file);
            }
            Log.warn("failed to delete " + file + ". Waiting 50 ms and trying again...");
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException("failed to delete " + file);
            }
        }
        Log.warn("giving up deleting " + file);
        throw new IOException("failed to delete " + file);

    }
    private final File directory;

    /**
     * Null when no file index cache is attached; markModified and notifyFileChanged then do
     * nothing, and the listings scan the disk.
     */
    private final FileIndexCache listener;
    /**
     * Path of this directory as the cache knows it. It is "" at the root of a cached tree and null
     * when no cache path applies.
     */
    private final String relativePath;

    public ExtendedFSDirectory(File parentDirectory) throws IOException {
        this(parentDirectory, true, null, null,  null);
    }

    /** listener2 may be null; relativePath2 is the "/" separated path of this directory that is passed to the listener
     */
    private ExtendedFSDirectory(File thisDirectory, boolean create, ExtendedFSDirectory parent, FileIndexCache listener2, String relativePath2) throws IOException {
        listener = listener2;
        relativePath = relativePath2;
        // The parent is marked modified before mkdirs because creating this directory changes the
        // parent's listing. When create is false, a missing directory falls through to the
        // isDirectory check and raises an IOException.
        if (!thisDirectory.exists() && create) {
            if (parent != null) {
                parent.markModified();
            }
            if (!thisDirectory.mkdirs()) {
                throw new IOException("Failed to create directory " +  thisDirectory);
            }
        }

        // This also rejects a path that exists as an ordinary file.
        if (!thisDirectory.isDirectory()) {
            throw new IOException("This is not a directory " + thisDirectory);
        }
        directory = thisDirectory;
    }

    private void markModified() {
        if (listener != null) {
            listener.touch(relativePath);
        }
    }

    private void notifyFileChanged(String fileName) {
        if (listener != null) {
            listener.removeEntry(relativePath, fileName);
        }
    }

    @Override
    public Directory openLuceneDirectory(String dirName) throws IOException {
        File subdir = new File(directory, dirName);

        // Lucene's create flag erases an existing index, so it is passed as true only when the
        // folder does not exist yet.
        if(!subdir.exists()) {
            return FSDirectory.getDirectory(subdir, true);
        }
        return FSDirectory.getDirectory(subdir, false);
    }

    /**
     * When counting is enabled, paths ending in .xml or .zip are counted as excluded and reported as not being directories;
     * all other paths are counted as included. Otherwise returns whether the file is a directory.
     */
    public static boolean isDirectoryEntry(File f) {
        // With counting on, the extension is checked on the path string without touching the disk.
        // For example, "x/doc.Zip" raises excludedFileCount and returns false even if it is really
        // a folder. Every other path raises includedFileCount and falls through to a real
        // isDirectory check.
        if(countingEnabled) {
            String name = f.getPath();
            int len = name.length();
            if(len >=4 && name.charAt(len-4) == '.') {
                char first = name.charAt(len-3);
                char second = name.charAt(len-2);
                char third = name.charAt(len-1);
                if((first == 'X' || first == 'x') && (second == 'M' || second == 'm') && (third == 'L' || third == 'l')) {
                    excludedFileCount++;
                    return false;
                }
                else if((first == 'Z' || first == 'z') && (second == 'I' || second == 'i') && (third == 'P' || third == 'p')) {
                    excludedFileCount++;
                    return false;
                }
            }
            includedFileCount++;
        }
        return f.isDirectory();
    }

    public static int excludedFileCount = 0;
    public static int includedFileCount = 0;

    public static boolean countingEnabled = true;

    @Override
    public List<String> listChildNames() {
        // The cache's list is returned in whatever order the cache keeps. Only the disk scan below
        // is sorted by name.
        if(listener != null) {
            return listener.listSubFolders(relativePath);
        }
        List<String> subdirectories = new ArrayList<String>();
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (isDirectoryEntry(child)) {
                    subdirectories.add(child.getName());
                }
            }
        }
        Collections.sort(subdirectories);
        return subdirectories;
    }

    @Override
    public RepositoryStorage getSubDirectory(String dirName) throws IOException {
        File subdir = new File(directory, dirName);
        // Returns null rather than creating the folder; createSubDirectory is the method that
        // creates it.
        if (!subdir.exists()) {
            return null;
        }
        return new ExtendedFSDirectory(subdir, false , this, listener, toRelativePath(dirName));
    }

    @Override
    public void moveFileTo(String fileName, RepositoryStorage destination) throws IOException  {
        ExtendedFSDirectory destinationDir = (ExtendedFSDirectory) destination;
        markModified();
        destinationDir.markModified();
        File source = new File(directory, fileName);
        File dest = new File(destinationDir.directory, fileName);
        String explanationIfFailed;
        if(dest.exists()) {
            explanationIfFailed = " destination exists already";
            throw new IOException("can't move " + source + " to " + dest + explanationIfFailed);
        }
        if (!FileUtilities.renameToWithRetry(source, dest)) {
            throw new IOException("failed to move file " + source + " to " + dest + ". source.exists=" + source.exists() + " destination.exists=" + dest.exists());   
        }
    }

    @Override
    public void renameFile(String oldName, String newName) throws IOException {
        markModified();
        File oldFile = new File(directory, oldName);
        File newFile = new File(directory, newName);
        // When both checks hold, the "already exists" message replaces the write-permission one
        // because it is assigned later.
        if (!FileUtilities.renameToWithRetry(oldFile, newFile)) {
            String explanation = "unknown reason";

            if(!oldFile.canWrite()) {
                explanation = "cannot write to " + oldName;
            }
            if(newFile.exists()) {
                explanation = newName + " already exists";
            }
            throw new IOException("failed to rename " + oldName + " to " + newName + ": " + explanation );
        }
    }

    @Override
    public RepositoryStorage createSubDirectory(String dirName) throws IOException {
        File newDir = new File(directory, dirName);
        // Creates the folder only if it is missing; an existing folder is reused. The new
        // instance's cache path is derived from this one's.
        return new ExtendedFSDirectory(newDir, true, this, listener, toRelativePath(dirName));
    }

    /** Creates a sub directory of the current one based on the name passed in,
     * reporting changes to the given cache under the given relative path.
     * This is ExtendedFSDirectory specific and not part of the RepositoryStorage interface
     */
    public RepositoryStorage createSubDirectoryWithCache(String dirName, FileIndexCache cache, String relativePathToFileIndex) throws IOException {
        // The cache path is taken as given, not derived through toRelativePath, so the subtree can
        // be tied to a different cache root.
        File newDir = new File(directory, dirName);
        return new ExtendedFSDirectory(newDir, true, this, cache, relativePathToFileIndex);
    }

    /**
     * Examples: relativePath "a" and dirName "b" give "a/b"; relativePath "" gives "b"; null stays
     * null.
     */
    private String toRelativePath(String dirName) {
        if(relativePath == null) {
            return null;
        }
        // don't start with a slash
        if(relativePath.length() > 0) {
            return relativePath + '/' + dirName;
        }
        else {
            return dirName;
        }
    }

    @Override
    public void deleteFolder(String fileName) throws IOException {
        // The folder's entry is dropped from the cache before the deletion begins.
        notifyFileChanged(fileName);
        markModified();
        File f = new File(directory, fileName);
        if(!deleteContents(f, false)) {
            throw new IOException("failed to delete directory " + f);
        }
    }

    @Override
    public InputStream openInputStream(String fileName) throws FileNotFoundException {
        File fd = new File(directory, fileName);
        return FileUtilities.newFileInputStreamWithRetry(fd);
    }

    @Override
    public OutputStream openOutputStream(String fileName) throws IOException {
        markModified();
        File fd = new File(directory, fileName);
        return new FileOutputStream(fd);
    }

    @Override
    public String getFilePath(String fileName) {
        return new File(directory, fileName).toString();
    }

    @Override
    public void renameFolder(String folderName, String newName) throws IOException {
        markModified();
        File f = new File(directory, folderName);
        File newFolder = new File(directory, newName);
        if (!f.renameTo(newFolder)) {
            throw new IOException("failed to rename folder " + f + " to " + newFolder + ". source.exists=" + f.exists() + " destination.exists=" + newFolder.exists());
        }
    }

    @Override
    public void moveFolder(String folderName, RepositoryStorage destination) throws IOException {
        if(!(destination instanceof ExtendedFSDirectory)) {
            throw new IOException("Must move to a ExtendedFSDirectory");
        }
        ExtendedFSDirectory destinationEFS = (ExtendedFSDirectory) destination;
        notifyFileChanged(folderName);
        markModified();
        destinationEFS.markModified();
        File folder = new File(directory, folderName);
        File destinationFolder = new File(destinationEFS.directory, folderName);
        if (!folder.renameTo(destinationFolder)) {
            throw new IOException("failed to move folder " + folder + " to " + destinationFolder + ". source.exists=" + folder.exists() + " destination.exists=" + destinationFolder.exists());
        }
    }

    // returns true if all files could be deleted.
    private static boolean deleteContents(File f, boolean dryrun) {
        File[] files = f.listFiles();
        if(dryrun) {
            Log.info("would remove all files in directory " + f);
        }

        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteContents(child, dryrun);
                } else {
                    if(!dryrun && !child.delete()) {
                        return false;
                    }
                }
            }
        }
        if(!dryrun) {
            f.delete();
            if(f.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int countFiles(String prefix, String suffix) {
        int count = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File child : files) {
                if(!isDirectoryEntry(child)) {
                    if(prefix != null && child.getName().startsWith(prefix) == false) {
                            continue;
                    }
                    if(suffix != null && child.getName().endsWith(suffix) == false) {
                        continue;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public List<String> listDirectoryNames() {
        if(listener != null) {
            return listener.listFiles(relativePath);
        }
        File[] files = directory.listFiles();
        List<String> fileNames = new ArrayList<String>();
        if(files != null) {
            for (File child : files) {
                if(!isDirectoryEntry(child)) {
                    fileNames.add(child.getName());
                }
            }
        }
        return fileNames;
    }
    /**
     * The path is resolved against this directory. For a missing file, java.io.File reports length
     * 0, lastModified 0 and exists false.
     */
    private File resolveFile(String relpath) {
        return new File(directory, relpath);
    }

    @Override
    public long getFileLength(String relpath) {
        return resolveFile(relpath).length();
    }

    @Override
    public boolean fileExists(String relpath) {
        return resolveFile(relpath).exists();
    }

    @Override
    public long getLastModified(String relpath) {
        return resolveFile(relpath).lastModified();
    }
}
