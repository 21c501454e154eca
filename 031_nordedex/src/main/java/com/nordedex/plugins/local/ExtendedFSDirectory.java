/*
 * Exposes one folder on local disk as an ExtendedDirectory: every name passed in is resolved
 * against the wrapped folder, and each subfolder is wrapped in a new instance. The only state
 * instances share is the static filter switch and counters. Moves and deletes go through
 * java.io.File. renameWithRetry and deleteDirectory retry failed attempts with a pause and a
 * garbage collection, while moveFile and moveFileTo try only once. The listing methods all go
 * through acceptDirectory, which can reject .xml and .zip entries by name. Lucene index folders
 * are opened through FSDirectory.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logs.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * ExtendedFSDirectory is an implementation of ExtendedDirectory that delegates to files on the local filesystem.
 */
public class ExtendedFSDirectory implements ExtendedDirectory {
    /**
     * Folder that all names are resolved against. The constructor sets it once, after checking
     * that it is a directory at that moment.
     */
    private File directory;

    /**
     * Renames a file, retrying up to 20 times with a pause and a garbage collection between attempts.
     * @return true if the rename succeeded
     */
    private boolean renameWithRetry(File source, File dest) {
        // try 20 times
        int attempt=0;
        // Each failed attempt is followed by a 50 ms pause, so giving up takes about 20 × 50 ms =
        // 1 s.
        for (; attempt < 20; attempt++) {
            if (source.renameTo(dest)) {
                if (attempt > 0) {
                    Logs.logWarning("succeeded on attempt " + (attempt+1) + " at renaming " + source + " to " + dest);
                }
                return true;
            } else {
                // A vanished source or an already existing destination ends the loop at once with
                // false, since retrying could not change either.
                if (!source.exists()) {
                    return false;
                }
                if (dest.exists()) {
                    return false;
                }
                Logs.logWarning("failed to rename " + source + " to " + dest + ". Waiting 50 ms and trying again...");
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                    // An interrupt ends the retries with false rather than making another attempt.
                    return false;
                }
            }
        }
        Logs.logWarning("giving up renaming " + source + " to " + dest);
        return false;
    }

    /**
     * Deletes the named entry, retrying up to 20 times with a pause and a garbage collection
     * between attempts.
     *
     * @throws IOException if the delete fails
     */
    public void deleteDirectory(String name) throws IOException {
        File subdir = new File(directory, name);
        int attempt=0;
        for (; attempt < 20; attempt++) {
            // File.delete removes only a plain file or an empty folder. A folder that still has
            // contents keeps failing until all 20 attempts, about 1 s, are used; deleteFile is the
            // method that removes contents.
            if (subdir.delete()) {
                if (attempt > 0) {
                    Logs.logWarning("succeeded on attempt " + (attempt+1) + " at deleting " + subdir);
                }
                return;
            } else {
                // A missing entry is reported as an error rather than treated as already deleted.
                if (!subdir.exists()) {
                    throw new IOException("tried to delete file that doesn't exist " + subdir);
                }
                Logs.logWarning("failed to delete " + subdir + ". Waiting 50 ms and trying again...");
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                    // An interrupt ends the retries with the same failure as giving up.
                    throw new IOException("failed to delete " + subdir);
                }
            }
        }
        Logs.logWarning("giving up deleting " + subdir);
        throw new IOException("failed to delete " + subdir);
    }

    public ExtendedFSDirectory(File dir) throws IOException {
        // Creates the folder, together with any missing parents, when it does not exist.
        this(dir, true);
    }

    /**
     * With createDirectory false, a missing folder is not made, so the isDirectory check below
     * throws. openSubdirectory uses this so that opening never creates folders.
     */
    private ExtendedFSDirectory(File dir, boolean createDirectory) throws IOException {
        if (!dir.exists() && createDirectory && !dir.mkdirs()) {
            throw new IOException("Failed to create directory " + dir);
        }
        if (!dir.isDirectory()) {
            throw new IOException("This is not a directory " + dir);
        }
        directory = dir;
    }

    public Directory openLuceneDirectory(String name) throws IOException {
        File luceneDir = new File(directory, name);
        // Lucene's create flag is true only when the folder is absent, so an existing index is
        // opened with its contents kept rather than reset.
        if (!luceneDir.exists()) {
            return FSDirectory.getDirectory(luceneDir, true);
        }
        return FSDirectory.getDirectory(luceneDir,false);
    }

    /**
     * Returns whether the entry is a folder to be listed. With the filter on, a name whose text
     * after the last dot is xml or zip in any case, such as data.ZIP, is rejected and counted as
     * skipped, even if it is a folder. Every other entry counts as visited, whether or not it is a
     * folder. With the filter off, neither counter changes.
     */
    private boolean acceptDirectory(File file) {
        if (ExtendedFSDirectory.filterEnabled) {
            String name = file.getName();
            int dotPos = name.lastIndexOf('.');
            if (dotPos >= 0) {
                if (name.substring(dotPos+1).equalsIgnoreCase("xml") ||
                        name.substring(dotPos+1).equalsIgnoreCase("zip")) {
                    skippedFileCount++;
                    return false;
                }
            }
            visitedFileCount++;
        }

        return file.isDirectory();
    }


    /**
     * Static, so the tallies are shared by all instances and grow with every call to list,
     * compareFiles and listFiles; this class never resets them.
     */
    public static int skippedFileCount=0;
    public static int visitedFileCount=0;
    /**
     * Turns the name-based rejection in acceptDirectory on or off for all instances at once.
     */
    public static boolean filterEnabled = true;



    /**
     * Only list directories and exclude files with extensions that we know don't contain any subdirectories.
     * List directories only.
     * 
     * @return the directory contents but only showing directories.
     */
    public String[] list() {
        List<String> dirContents = new ArrayList<String>();
        // The order of names follows File.listFiles, which guarantees no particular order.
        File[] files = directory.listFiles();
        for (File file : files) {
            if (acceptDirectory(file)) {
                dirContents.add(file.getName());
            }
        }

        return dirContents.toArray(new String[0]);
    }

    public ExtendedDirectory openSubdirectory(String name) throws IOException {
        File dir = new File(directory, name);
        // Returns null for a missing name instead of creating it. An existing plain file under
        // that name makes the constructor throw.
        if (!dir.exists()) {
            return null;
        }
        return new ExtendedFSDirectory(dir, false);
    }

    public void copyFileTo(String name, ExtendedDirectory destination) throws IOException {
        // The destination must be an ExtendedFSDirectory; any other type fails this cast with
        // ClassCastException.
        ExtendedFSDirectory destFSDir = (ExtendedFSDirectory)destination;

        // allow to move one file at a time to a new directory 
        File originalFileInThisDir = new File(directory, name);
        File newFileInNewDir = new File(destFSDir.directory, name);
        // Checked up front so that an existing destination gets its own message; renameWithRetry
        // would otherwise just return false at once.
        if (newFileInNewDir.exists()) {
            throw new IOException("can't move " + originalFileInThisDir + " to " + newFileInNewDir + " destination exists already");
        }

        // The file is moved by renaming, so it no longer exists in this folder afterwards.
        if (renameWithRetry(originalFileInThisDir, newFileInNewDir)) {
            return;
        }
        throw new IOException("failed to move " + originalFileInThisDir + " to " + newFileInNewDir);

    }

    public void copyFile(String srcName, String tgtName) throws IOException {
        File fromFile = new File(directory, srcName);
        File toFile = new File(directory, tgtName);
        // Renames srcName to tgtName inside this folder, with retries, so the source name is gone
        // afterwards.
        if (renameWithRetry(fromFile, toFile)) {
            return;
        }
        String reason = "unknown reason";
        if (!fromFile.canWrite()) {
            reason = "cannot write to " + srcName;
        }
        // Checked after the write test, so an existing target wins as the reported reason: with
        // both true, the message ends in "tgtName already exists".
        if (toFile.exists()) {
            reason = tgtName + " already exists";
        }
        throw new IOException("failed to rename " + srcName + " to " + tgtName + ": " + reason);
    }

    public ExtendedDirectory createSubdirectory(String name) throws IOException {
        File dir = new File(directory, name);
        // Creates the folder if it is absent; an existing folder is wrapped as it is.
        return new ExtendedFSDirectory(dir, true);
    }

    public void deleteFile(String name) throws IOException {
        File deadFile = new File(directory, name);

        // Works for plain files too: deleteRecursive finds no children for a file and simply
        // deletes it.
        if (!deleteRecursive(deadFile, false)) {
            throw new IOException("failed to delete directory " + deadFile);
        }
    }

    public InputStream openInputStream(String name) throws FileNotFoundException {
        File file = new File(directory, name);
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        File file = new File(directory, name);
        return new FileOutputStream(file);
    }

    public String resolvePath(String name) {
        // Only builds the path; the entry need not exist.
        return new File(directory, name).toString();
    }

    /**
     * rename a file
     *
     * @throws IOException if the rename fails
     */
    public void moveFile(String originalFileName, String newFileName) throws IOException {
        File originalFile = new File(directory, originalFileName);
        File newFile = new File(directory, newFileName);
        // A single attempt, unlike copyFile and copyFileTo.
        if (!originalFile.renameTo(newFile)) {
            throw new IOException("failed to move " + originalFile + " to " + newFile);
        }
    }

    public void moveFileTo(String name, ExtendedDirectory destination) throws IOException {
        // Checked explicitly here, so a wrong destination type gives IOException rather than a
        // cast failure.
        if (!(destination instanceof ExtendedFSDirectory)) {
            throw new IOException("Must move to a ExtendedFSDirectory");
        }
        ExtendedFSDirectory destFSDir = (ExtendedFSDirectory)destination;

        // allow to move one file at a time to a new directory
        File originalFileInThisDir = new File(directory, name);
        File newFileInNewDir = new File(destFSDir.directory, name);

        if (!originalFileInThisDir.renameTo(newFileInNewDir)) {
            throw new IOException("failed to move " + originalFileInThisDir + " to " + newFileInNewDir);
        }
    }

    /**
     * Remove a directory and all of its contents.
     *
     * @param dryrun true to only log the directory that would be removed instead of removing anything.
     * @return a boolean of whether the deletion was successful or not
     */
    private static boolean deleteRecursive(File dir, boolean dryrun) {

        // Null for a plain file or an unreadable folder, in which case only dir itself is handled.
        File[] subFiles = dir.listFiles();
        if (dryrun) {
            Logs.logMessage("would remove all files in directory " + dir);
        }
        if (subFiles != null) {
            for (File filename : subFiles) {
                if (filename.isDirectory()) {
                    // Depth-first, so a folder's children are removed before the folder itself, as
                    // File.delete requires.
                    deleteRecursive(filename, dryrun);
                } else {
                    if (!dryrun) {
                        // The first file that cannot be deleted stops the walk with false and
                        // leaves the remaining entries in place.
                        boolean success = filename.delete();
                        if (!success) {
                            return false;
                        }
                    }
                }
            }
        }

        // In a dry run nothing is deleted and the result is always true.
        if (!dryrun) {
             boolean success = dir.delete();
             if (!success) {
                 return false;
             }
        }
        return true;

    }

    /**
     * Counts the entries that are not accepted as directories and match the given prefix and suffix.
     * @param prefix required name prefix, or null for any
     * @param suffix required name suffix, or null for any
     * @return the number of matching entries
     */
    public int compareFiles(String prefix, String suffix) {
        // Counts only entries that acceptDirectory rejects: plain files, plus, with the filter on,
        // any xml or zip entry even if it is a folder. Matching is case-sensitive, so prefix "img"
        // with suffix ".png" counts img1.png but not img1.PNG. Each call also adds to the static
        // counters.
        File[] files = directory.listFiles();
        int filesFound = 0;
        for (File file : files) {
            if (acceptDirectory(file)) {
                continue;
            }

            if ((prefix == null || file.getName().startsWith(prefix))
                    && (suffix==null || file.getName().endsWith(suffix))) {
                filesFound++;
            }
        }
        return filesFound;
    }

    public String[] listFiles(String startWith, String endsWith) {
        File[] files = directory.listFiles();
        List<String> pluginImages = new ArrayList<String>();
        // A null listing, as for an unreadable folder, yields an empty array.
        if (files != null) {
            for (File file : files) {
                if (acceptDirectory(file)) {
                    continue;
                }
                if ((startWith == null || file.getName().startsWith(startWith))
                        && (endsWith==null || file.getName().endsWith(endsWith))) {
                    pluginImages.add(file.getName());
                }
            }
        }

        return pluginImages.toArray(new String[0]);
    }

    private File resolve(String name) {
        return new File(directory, name);
    }

    public long getFileLength(String name) {
        // File.length gives 0 for a missing entry, so here absence looks the same as an empty
        // file.
        return resolve(name).length();
    }

    public boolean exists2(String name) {
        return resolve(name).exists();
    }


}
