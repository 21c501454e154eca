/*
 * Wraps one folder on disk as a RepositoryFolders, resolving every name it is given against
 * rootDir and doing the file work with java.io.File. Most File calls report failure as false, and
 * this class turns those results into IOException. Subfolders are opened or created as further
 * instances of the same class, so moves between folders cast the destination back to reach its
 * rootDir. Folder listings and file listings both go through isDirectoryEntry. With filterEnabled
 * on, that method treats names ending in .xml or .zip as plain files without asking the disk, and
 * it tallies entries in static counters shared by all instances. Lucene indexes are opened as
 * FSDirectory folders under the root.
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

/**
 * A folder on disk in which the repository keeps its files and subdirectories.
 */
class ExtendedFSDirectory implements RepositoryFolders {

    /**
     * Every name passed to the methods below is resolved against this folder, which the
     * constructor has checked to be a directory.
     */
    private final File rootDir;

    //retries the delete up to 20 times, waiting 50 ms between attempts.
    public void deleteFile(String nameOnDisk) throws IOException {
        File deleteMe = new File(rootDir, nameOnDisk);
        for (int i = 0; i < 20; i++) {
            if (deleteMe.delete())  {
                // A retry that finally succeeds is logged; for example, success after two failures
                // reports attempt 3.
                if (i > 0)
                    Logs.warning("succeeded on attempt "+(i+1) +" at deleting "+deleteMe);
                return;
            }
            // A failed delete of a missing file is not retried and throws at once, so deleting an
            // absent name always raises an IOException.
            if (!deleteMe.exists()) {
                throw new IOException("tried to delete file that doesn't exist "+deleteMe);
            }
            Logs.warning("failed to delete "+deleteMe+". Waiting 50 ms and trying again...");
            // Requests garbage collection before pausing, which can let unreachable streams that
            // still hold the file be finalized and closed.
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the retries early with the same failure message.
                throw new IOException("failed to delete "+deleteMe);
            }
        }
        // Reached after 20 failed attempts, with about one second of waiting in total (20 x 50
        // ms).
        Logs.warning("giving up deleting "+deleteMe);
        throw new IOException("failed to delete "+deleteMe);
    }

    /**
     * opens the given directory, creating it if it doesn't exist yet.
     * @param rootDirectory the root directory
     */
    public ExtendedFSDirectory(File rootDirectory) throws IOException {
        // The public constructor always permits creation; subdirectory lookups use the private one
        // with creation turned off.
        this(rootDirectory, true);
    }


    /**
     * With allowCreate false, a missing path is not created and then fails the isDirectory check,
     * so it throws; an existing plain file throws in both modes.
     */
    private ExtendedFSDirectory(File directory, boolean allowCreate) throws IOException {

        if (!directory.exists() && allowCreate) {
            // mkdirs also creates any missing parent folders and returns false if it fails.
            boolean created = directory.mkdirs();
            if (!created)
                throw new IOException("Failed to create directory "+directory);
        }
        if (!directory.isDirectory())
            throw new IOException("This is not a directory "+directory);
        this.rootDir = directory;
    }

    public Directory openLuceneDirectory(String luceneDirPath) throws IOException{

        File virtual = new File(rootDir, luceneDirPath);

        //create the lucene directory only if it is missing.
        if (!virtual.exists()) {
            // The create flag is true only for a path that does not exist yet, so an existing
            // index folder is opened without being created anew.
            return FSDirectory.getDirectory(virtual, true);
        } else {
            return FSDirectory.getDirectory(virtual, false);
        }
    }


    /**
     * Decides from the name alone whether an entry ends in .xml or .zip, in any letter case; such
     * entries are never reported as directories, even if they are folders on disk. For example,
     * "data.ZIP" adds one to hiddenFileCount and returns false, while "notes" adds one to
     * otherFileCount and then asks the disk. With filterEnabled false, no counter changes.
     */
    private boolean isDirectoryEntry(File contender) {
        if (filterEnabled) {
            String path = contender.getPath();
            int len = path.length();
            if (len >= 4)
                if (path.charAt(len-4) == '.') {
                int ext1 = path.charAt(len-3);
                int ext2 = path.charAt(len-2);
                int ext3 = path.charAt(len-1);
                //XML and ZIP files are counted as hidden and never treated as directories.
                if ((ext1 == 'X' || ext1 == 'x') && (ext2 == 'M' || ext2 == 'm') && (ext3 == 'L' || ext3 == 'l')) {
                    hiddenFileCount++;
                    return false;
                }
                if ((ext1 == 'Z' || ext1 == 'z') && (ext2 == 'I' || ext2 == 'i') && (ext3 == 'P' || ext3 == 'p')) {
                    hiddenFileCount++;
                    return false;
                }
            }
            otherFileCount++;
        }
        return contender.isDirectory();
    }

    /**
     * Shared by every instance and raised by each listing or counting call while filtering is on;
     * nothing here resets them.
     */
    public static int hiddenFileCount = 0;
    public static int otherFileCount = 0;
    /* when true, XML and ZIP files are filtered out and counted */
    public static boolean filterEnabled = true;

    /**
     * implements {@link RepositoryFolders#listDirectoryNames()}
     */
    public String[] listDirectoryNames() {
        final List<String> result = new ArrayList<String>();
        // listFiles returns null when the folder cannot be read, which yields an empty array.
        File[] list = rootDir.listFiles();
        if (list != null) {
            for (File contender: list) {
                if (isDirectoryEntry(contender))
                    result.add(contender.getName());
            }
        }

        // Sorted in String order, so the listing is stable; for example, "B" sorts before "a".
        Collections.sort(result);
        return result.toArray(new String[result.size()]);
    }

    /**
     * implements {@link RepositoryFolders#openSubdirectory(String)}
     */
    public RepositoryFolders openSubdirectory(String subdirectoryName) throws IOException {
        File childDir = new File(rootDir, subdirectoryName);
        // A missing child gives null rather than an exception; an existing plain file still throws
        // from the constructor.
        if (!childDir.exists()) {
            return null;
        }
        return new ExtendedFSDirectory(childDir, false);
    }

    /**
     * implements {@link RepositoryFolders#moveFileTo(String, RepositoryFolders)}
     */
    public void moveFileTo(String nameOnDisk, RepositoryFolders destination1) throws IOException {
        // The destination must be an ExtendedFSDirectory; any other implementation fails this
        // cast.
        ExtendedFSDirectory destination = (ExtendedFSDirectory)destination1;

        File source = new File(rootDir, nameOnDisk);
        File destinationFile = new File(destination.rootDir, nameOnDisk);

        // An existing target is refused up front, so the rename never replaces a file.
        if (destinationFile.exists()) {
            throw new IOException("can't move "+source+" to "+destinationFile+" destination exists already");
        }
        boolean success = FileUtilities.renameToWithRetry(source, destinationFile);

        if (!success)
            throw new IOException("failed to move "+source+" to "+destinationFile);
    }

    /**
     * implements {@link RepositoryFolders#renameFileWithRetry(String, String)}
     */
    public void renameFileWithRetry(String currentName, String newName) throws IOException {
        File source = new File(rootDir, currentName);
        File target = new File(rootDir, newName);

        boolean success = FileUtilities.renameToWithRetry(source, target);

        if (!success) {
            // The later check wins: if the target exists, that is reported even when the source is
            // also unwritable.
            String problem = "unknown reason";
            if (!source.canWrite())
                problem = "cannot write to "+currentName;
            if (target.exists())
                problem = newName+" already exists";
            throw new IOException("failed to rename "+currentName+" to "+newName+": "+problem);
        }
    }
    /**
     * implements {@link RepositoryFolders#createSubdirectory(String)}
     */
    public RepositoryFolders createSubdirectory(String nameOnDisk) throws IOException {
        File directoryFile = new File(rootDir, nameOnDisk);
        // Creates the folder and any missing parents if needed; an existing folder is simply
        // opened.
        return new ExtendedFSDirectory(directoryFile, true);
    }

    /**
     * implements {@link RepositoryFolders#deleteDirectory(String)}.
     */
    public void deleteDirectory(String directoryName) throws IOException {
        File directory = new File(rootDir, directoryName);
        // Runs a real deletion, not a dry run; a false result means some file or folder was left
        // behind.
        if (!deleteRecursively(directory, false))
            throw new IOException("failed to delete directory "+directory);
    }


    /**
     * implements {@link RepositoryFolders#openInputStream(String)}
     */
    public InputStream openInputStream(String fileOnDisk) throws FileNotFoundException {
        File sourceFile = new File(rootDir, fileOnDisk);
        // Throws FileNotFoundException when the file is missing; the caller owns the stream and
        // must close it.
        return new FileInputStream(sourceFile);
    }

    /**
     * implements {@link RepositoryFolders#openOutputStream(String)}
     */
    public OutputStream openOutputStream(String outputFileName) throws IOException {
        File sourceFile = new File(rootDir, outputFileName);
        // FileOutputStream creates the file or truncates an existing one; the caller must close
        // the stream.
        return new FileOutputStream(sourceFile);
    }

    /**
     * implements {@link RepositoryFolders#resolvePath(String)}
     * @param relativePath a relative path within the database.
     * @return the OS level path of this file.
     */
    public String resolvePath(String relativePath) {
        return new File(rootDir,relativePath).toString();
    }

    /**
     * implements {@link RepositoryFolders#renameFile(String, String)}
     */
    public void renameFile(String fromRelative, String toRelative) throws IOException {
        File sourceFile = new File(rootDir, fromRelative);
        File destinationFile = new File(rootDir, toRelative);

        // Makes a single rename attempt, without the retries of renameFileWithRetry.
        if (!sourceFile.renameTo(destinationFile)) {
            throw new IOException("failed to move "+sourceFile+" to "+destinationFile);
        }
    }

    /**
     * implements {@link RepositoryFolders#moveFileToDirectory(String, RepositoryFolders)}
     */
    public void moveFileToDirectory(String fileOnDisk, RepositoryFolders destination) throws IOException {

        // Checked explicitly so that a foreign destination yields an IOException, unlike
        // moveFileTo, where the cast fails.
        if (!(destination instanceof ExtendedFSDirectory))
            throw new IOException("Must move to a ExtendedFSDirectory");
        ExtendedFSDirectory realDest = (ExtendedFSDirectory)destination;

        File sourceFile = new File(rootDir, fileOnDisk);
        File destinationFile = new File(realDest.rootDir, fileOnDisk);

        if (!sourceFile.renameTo(destinationFile)) {
            throw new IOException("failed to move "+sourceFile+" to "+destinationFile);
        }
    }

    /**
     * removes a directory and all its contents.
     * @param dir the directory to be deleted
     * @param dryRun true to only log which directories would be cleared, without deleting anything.
     */
    private static boolean deleteRecursively(File dir, boolean dryRun) {
        // Works depth first, handling children before dir itself, because File.delete removes only
        // empty folders.
        File[] children = dir.listFiles();

        if (dryRun)    {
            Logs.temp("would remove all files in directory "+dir);
        }
        if (children != null){
            for (File child : children) {
                // A subfolder's result is not checked here; if it left anything behind, the later
                // dir.delete fails and false is returned at that point.
                if (child.isDirectory())
                    deleteRecursively(child, dryRun);
                else {
                    if (!dryRun) {
                        boolean deleted = child.delete();
                        if (!deleted) {
                            // Stops at the first file that cannot be deleted and leaves the
                            // remaining entries in place.
                            return false;
                        }
                    }
                }
            }
        }
        //now delete the directory once the contents have been deleted.
        if (!dryRun) {
            if (!dir.delete())    {
                return false;
            }
        }
        // A dry run always reaches this point and reports true.
        return true;
    }

    /**
     * Counts entries that isDirectoryEntry does not treat as folders, so .xml and .zip folders
     * count as files while filtering is on; a null prefix or suffix skips that test. For example,
     * startsWith "doc" with endsWith ".xml" counts "doc7.xml" but not "doc7.zip".
     */
    public int countFiles(String startsWith, String endsWith) {
        File[] list = rootDir.listFiles();
        int count = 0;
        if (list != null)
            for (File file : list) {
                if (isDirectoryEntry(file))
                    continue;
                if (startsWith != null)
                    if (!file.getName().startsWith(startsWith))
                        continue;
                if (endsWith != null)
                    if (!file.getName().endsWith(endsWith))
                        continue;
                count++;
            }
        return count;
    }

    /**
     * Uses the same filter as countFiles but returns the names, in listFiles order and unsorted.
     */
    public String[] listFilesMatching(String startsWith, String endsWith) {
        File[] list = rootDir.listFiles();
        List<String> results = new ArrayList<String>();
        if (list != null)
            for (File file : list) {
                if (isDirectoryEntry(file))
                    continue;
                if (startsWith != null)
                    if (!file.getName().startsWith(startsWith))
                        continue;
                if (endsWith != null)
                    if (!file.getName().endsWith(endsWith))
                        continue;
                results.add(file.getName());
            }
        return results.toArray(new String[results.size()]);
    }

    private File resolveFile(String file) {
        return new File(rootDir, file);
    }
    public long getFileLength(String file) {
        // File.length returns 0 for a missing file, and lastModified below does the same, so
        // neither throws for a missing name.
        return resolveFile(file).length();
    }
    public boolean fileExists(String file) {
        return resolveFile(file).exists();
    }
    public long getLastModified(String file) {
        return resolveFile(file).lastModified();
    }
}
