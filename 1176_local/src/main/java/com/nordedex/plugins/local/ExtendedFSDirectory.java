/*
 * Implements FileStorage over one folder on disk: every name is resolved against that folder for
 * file and subdirectory creation, moves, renames, deletes and listings. When a ChangeListener is
 * attached, the mutating calls first report the change under the folder's slash-separated relative
 * path and then touch the disk. On a disk failure they ask the listener to rescan that path before
 * rethrowing. With a listener, listDirectories and listFiles return the listener's view instead of
 * reading the disk. Children opened through getChild or createSubdirectory share the parent's
 * listener and extend its relative path; the public constructor makes a root with no listener.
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

class ExtendedFSDirectory implements FileStorage {

    /**
     * With a listener, a name containing a slash is rejected, because the listener only knows
     * files by their name within this folder's relative path. The listener hears of the removal
     * before the delete is tried, so a failed delete triggers a rescan to bring it back in line
     * with the disk.
     */
    @Override
    public void deleteFile(String name) throws IOException {
        if(listener != null) {
            if(name.contains("/"))
                throw new UnsupportedOperationException();
            listener.removingFile(relativePath, name);
        }
        File f = new File(directory, name);
        try {
            deleteFileWithRetry(f);
        }
        catch (IOException e) {
            rescanAfterFailure();
            throw e;
        }
    }

    /**
     * @param f file to be deleted.
     * @throws IOException if deletion fails. Includes case where file does not exist.
     */
    public static void deleteFileWithRetry(File f) throws IOException {
        // A missing file fails straight away, so the caller never treats a file that was already
        // gone as a successful delete.
        if(!f.exists()) {
            throw new IOException("tried to delete file that doesn't exist " + f);
        }
        int i;
        // Up to 20 attempts with a 50 ms sleep after each failure, about one second in all before
        // giving up; System.gc() is requested between attempts, which can collect unreachable
        // streams still holding the file open.
        for(i = 0; i < 20; ++i) {
            if(f.delete()) {
                if(i > 0)
                    Logs.warning("succeeded on attempt " + (i + 1) + " at deleting " + f);
                return;
                
            }
            
            // delete() can return false although the path is already gone, so NIO is asked before
            // retrying.
            if(Files.notExists(f.toPath())) {
                Logs.warning("File was deleted even though f.delete() returned false for " + f);
                return;
            }
            
            Logs.warning("failed to delete " + f + ". Waiting 50 ms and trying again...");
            System.gc();
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                throw new IOException("failed to delete " + f);
            }
        }
        Logs.warning("giving up deleting " + f);
        throw new IOException("failed to delete " + f); 
    }
    
    /**
     * The folder every name is resolved against; it is assigned only once the constructor has
     * confirmed it is a directory.
     */
    private final File directory;
    
    /**
     * Creates the folder if it is missing; with no parent, listener or relative path, no
     * notifications are made and listings read the disk.
     */
    public ExtendedFSDirectory(File directory) throws IOException {
        this(directory, true, null, null, null);
    }

    /**
     * Shared down the tree of children; null means plain disk operation.
     */
    private final ChangeListener listener;
    /**
     * Slash-separated path of this folder as the listener knows it, empty for the listener's root;
     * childPath keeps it null when the root has none.
     */
    private final String relativePath;
    
    /**
     * Only when createIfMissing is set and the folder is absent does it announce the new directory
     * to the parent's listener and create it; in every case it ends by requiring an existing
     * directory.
     */
    private ExtendedFSDirectory(File directory, boolean createIfMissing, ExtendedFSDirectory parent, ChangeListener listener, String relativePath) throws IOException {
        this.listener = listener;
        this.relativePath = relativePath;

        if(createIfMissing && !directory.exists()) {
            if(parent != null && parent.listener != null) {
                // The child path must start with the parent path plus a slash: for parent "a" and
                // child "a/b" the prefix is "a/", and the listener gets addingDirectory("a", "b").
                // Under an empty parent path the prefix is empty and the whole child path is
                // passed.
                String prefix = parent.relativePath.isEmpty() ? "" : parent.relativePath + "/";
                if(!relativePath.startsWith(prefix)) {
                    throw new IllegalArgumentException("parent=" + parent.relativePath + " child=" + relativePath);
                }
                parent.listener.addingDirectory(parent.relativePath, relativePath.substring(prefix.length()));
            }
                
            // mkdirs returns false when the folder already exists, for instance if something
            // created it in the meantime, so existence is checked again before failing.
            if(!directory.mkdirs()) {
                if(!directory.exists()) {
                    if(parent != null)
                        parent.rescanAfterFailure();
                    String s = "Failed to create directory " + directory;
                    // Paths over 250 characters add a hint about OS path-length limits to the
                    // message.
                    if(directory.getPath().length() > 250) {
                        s += "\n\nThe path length is " + directory.getPath().length()+ " characters. Maybe that exceeds your OS file system limit. Try using a shorter folder path.";
                    }
                    String s2 = s + "\n\nFolder.Exists=" + directory.exists() + ". Parent.exists=" + directory.getParentFile().exists();
                    throw new IOException(s2);
                }
                else {
                    Logs.info("mkdirs failed, but directory now exists, so continuing anyway: " + directory);
                }
            }
        }
        // Also reached for existing paths and for createIfMissing=false; a regular file at the
        // path fails here and makes the parent rescan.
        if(!directory.isDirectory()) {
            if(parent != null)
                parent.rescanAfterFailure();
            throw new IOException("This is not a directory " + directory + " exists=" + directory.exists() + " parentContents=" + Arrays.toString(directory.getParentFile().list()) + " contents=" + Arrays.toString(directory.list()));
        }
        this.directory = directory;
    }

    /**
     * open a subdirectory for Lucene to use for its index. The listener is not notified of it.
     */
    @Override
    public Directory openDirectory(String name) throws IOException {
        // The create flag passed to Lucene is true only when the folder was absent, so an existing
        // index is opened rather than recreated.
        File dir = new File(directory, name);
        boolean exists = dir.exists();
        return FSDirectory.getDirectory(dir, !exists);
    }
    
    // files ending in .xml or .zip are treated as files without asking the file system
    public static boolean isDirectoryEntry(File f) {
        // With the filter on, a path ending in .xml or .zip in any letter case returns false
        // without a file system call; "b.ZIP" has '.' at l-4, so it counts as a hit. Every other
        // path bumps otherFileCount and falls through to isDirectory. With the filter off, every
        // call asks the file system and the counters stay unchanged.
        if(filterEnabled) {
            String p = f.getPath();

            // check for ".XML" then ".ZIP"
            int l = p.length();
            if(l >= 4 && p.charAt(l - 4) == '.') {
                char ex2 = p.charAt(l - 3);
                char ex1 = p.charAt(l - 2);
                char ex0 = p.charAt(l - 1);
                if((ex2 == 'X' || ex2 == 'x') &&
                    (ex1 == 'M' || ex1 == 'm') &&
                    (ex0 == 'L' || ex0 == 'l')) {
                    xmlAndZipCount++;
                    return false; // if the extension is xml it's not a directory
                }

                if((ex2 == 'Z' || ex2 == 'z') &&
                    (ex1 == 'I' || ex1 == 'i') &&
                    (ex0 == 'P' || ex0 == 'p')) {
                    xmlAndZipCount++;
                    return false; // if the extension is zip it's not a directory
                }
            }
            otherFileCount++;
        }
        return f.isDirectory();
    }

    /**
     * Static counters shared by all instances; they change only while filterEnabled is true.
     */
    public static int xmlAndZipCount = 0, otherFileCount = 0;
    /**
     * When false, isDirectoryEntry asks the file system about every path.
     */
    public static boolean filterEnabled = true;
    
    @Override
    public List<String> listDirectories() {
        if(listener != null) {
            return listener.listDirectories(relativePath);
        }
        else {
            List<String> ret = new ArrayList<String>();
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isDirectoryEntry(file)) {
                        ret.add(file.getName());
                    }
                }
            }
            Collections.sort(ret);
            return ret;
        }
    }

    @Override
    public FileStorage getChild(String name) throws IOException {
        File f = new File(directory, name);
        if(!f.exists())
            return null;
        return new ExtendedFSDirectory(f, false, this, listener, childPath(name));
    }

    /**
     * Used after a disk step fails once the listener has already been told of the change, so the
     * listener looks at this path again.
     */
    private void rescanAfterFailure() {
        Logs.warning("fireRescanSinceIOFailed on " + directory + " (" + relativePath + ")");
        if(listener != null) {
            listener.rescan(relativePath);
        }
    }

    private void notifyRemoving(String name) {
        if(listener != null) {
            listener.removingDirectory(relativePath, name);
        }
    }

    private void notifyDestination(String name) {
        if(listener != null) {
            listener.addingDirectory(relativePath, name);
        }
    }

    @Override
    public void moveFileTo(String fileName, FileStorage other2) throws IOException {
        ExtendedFSDirectory other = (ExtendedFSDirectory)other2;
        
        File source = new File(directory, fileName);
        File destination = new File(other.directory, fileName);
        if(destination.exists()) {
            throw new IOException("can't move " + source + " to " + destination + " destination exists already");
        }

        if(listener != null) {
            if(fileName.contains("/"))
                throw new UnsupportedOperationException();
            listener.removingFile(relativePath, fileName);
        }
        if(other.listener != null) {
            other.listener.addingFile(other.relativePath, fileName);
        }
        
        if(FileUtilities.renameToWithRetry(source, destination))
            return;

        rescanAfterFailure();
        other.rescanAfterFailure();
        throw new IOException("failed to move file " + source + " to " + destination + ". source.exists=" + source.exists() + " destination.exists=" + destination.exists());
    }

    @Override
    public void renameFile(String oldName, String newName) throws IOException {
        if(listener != null) {
            if(oldName.contains("/") || newName.contains("/"))
                throw new UnsupportedOperationException();
            listener.renamingFile(relativePath, oldName, newName);
        }

        File oldFile = new File(directory, oldName);
        File newFile = new File(directory, newName);
        if(FileUtilities.renameToWithRetry(oldFile, newFile))
            return;
        String message = "oldName.exists=" + oldFile.exists() +
                " oldName.canWrite=" + oldFile.canWrite() +
                " newName.exists=" + newFile.exists() +
                " newName.canWrite=" + newFile.canWrite()+
                " directory.exists=" + directory.exists() +
                " directory.canWrite=" + directory.canWrite() +
                " directory=" + directory;
        rescanAfterFailure();
        throw new IOException("failed to rename " + oldName + " to " + newName + ": " + message);
    }
    
    @Override
    public FileStorage createSubdirectory(String name) throws IOException {
        File childDir = new File(directory, name);
        return new ExtendedFSDirectory(childDir, true, this, listener, childPath(name));
    }

    /**
     * Unlike createSubdirectory, the caller supplies the listener and relative path for the child.
     * If this folder has a listener and the child is created, the given path must still start with
     * this folder's path.
     */
    public FileStorage openChild(String name, ChangeListener listener, String relativePath) throws IOException {
        File childDir = new File(directory, name);
        return new ExtendedFSDirectory(childDir, true, this, listener, relativePath);
    }

    /**
     * A null path stays null; an empty root path yields the bare name, so "" with "x" gives "x",
     * while "a" with "x" gives "a/x".
     */
    private String childPath(String name) {
        if(relativePath == null) {
            return null;
        }
        
        if(relativePath.length() > 0)  {
            return relativePath + "/" + name;
        }
        return name;
    }
    
    @Override
    public void deleteSubdirectory(String name) throws IOException {
        notifyRemoving(name);
        
        File f = new File(directory, name);
        if(!deleteDirectoryContents(f, false)) {
            rescanAfterFailure();
            throw new IOException("failed to delete directory " + f);
        }
    }

    @Override
    public InputStream openInputStream(String name) throws FileNotFoundException {
        File f = new File(directory, name);
        return FileUtilities.newFileInputStreamWithRetry(f);
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        if(listener != null) {
            if(name.contains("/"))
                throw new UnsupportedOperationException();
            listener.addingFile(relativePath, name);
        }
        File f = new File(directory, name);
        try {
            return FileUtilities.newFileOutputStreamWithRetry(f);
        }
        catch (FileNotFoundException ex) {
            rescanAfterFailure();
            throw ex;
        }
    }

    @Override
    public String getAbsolutePath(String name) {
        return new File(directory, name).toString();
    }
    
    @Override
    public void renameFolder(String oldName, String newName) throws IOException {
        notifyRemoving(oldName);
        notifyDestination(newName);
        
        File oldDir = new File(directory, oldName);
        File newDir = new File(directory, newName);

        if(!oldDir.renameTo(newDir)) {
            rescanAfterFailure();
            throw new IOException("failed to rename folder " + oldDir + " to " + newDir + ". source.exists=" + oldDir.exists() + " destination.exists=" + newDir.exists());
        }
    }

    @Override
    public void moveFolderTo(String name, FileStorage other2) throws IOException {
        if(!(other2 instanceof ExtendedFSDirectory))
            throw new IOException("Must move to a ExtendedFSDirectory");
        ExtendedFSDirectory other = (ExtendedFSDirectory)other2;

        notifyRemoving(name);
        other.notifyDestination(name);
        
        File oldDir = new File(directory, name);
        File newDir = new File(other.directory, name);

        if(!oldDir.renameTo(newDir)) {
            rescanAfterFailure();
            other.rescanAfterFailure();
            throw new IOException("failed to move folder " + oldDir + " to " + newDir + ". source.exists=" + oldDir.exists() + " destination.exists=" + newDir.exists());
        }
    }
    
    /**
     * Depth first: each subfolder is emptied and removed before its parent, then f itself is
     * deleted. With testOnly set it only logs and recurses, deletes nothing and returns true. It
     * returns false at the first entry that won't delete, leaving the rest in place.
     */
    private static boolean deleteDirectoryContents(File f, boolean testOnly) {
        String[] children = f.list();
        
        if(testOnly)
            Logs.info("would remove all files in directory " + f);
        if(children != null) {
            for(String name : children) {
                File child = new File(f, name);
                if(child.isDirectory()) {
                    if(!deleteDirectoryContents(child, testOnly))
                        return false;
                }
                else if(!testOnly && !deleteSingleFile(child))
                    return false;
            }
        }
        if(!testOnly && !deleteSingleFile(f))
            return false;
        return true;
    }

    /**
     * Tries File.delete, and if the path remains, Files.delete so its IOException reason can be
     * logged; false when that throws or the file is still there afterwards.
     */
    private static boolean deleteSingleFile(File f) {
        f.delete();
        if(f.exists()) {
            try {
                Files.delete(f.toPath());
            } catch (IOException ex) {
                Logs.fine("Can't delete " + f + " exists=" + f.exists() + " isDirectory=" + f.isDirectory()
                        + " canWrite=" + f.canWrite() + " reason:" + ex.getMessage()
                );
                return false;
            }
            if(f.exists()) {
                Logs.fine("delete file " + f + " succeeded but it is still there");
                return false;
            }
        }
        return true;
    }

    @Override
    public int countFiles(String prefix, String suffix) {
        String[] all = directory.list();
        int count = 0;
        if(all != null) {
            for(String childName : all) {
                File file = new File(directory, childName);
                if(isDirectoryEntry(file))
                    continue;
                if(prefix != null && !file.getName().startsWith(prefix))
                    continue;
                if(suffix != null && !file.getName().endsWith(suffix))
                    continue;
                count++;
            }
        }
        return count;
    }

    @Override
    public List<String> listFiles() {
        if(listener != null) {
            return listener.listFiles(relativePath);
        }
        
        File[] children = directory.listFiles();
        List<String> ret = new ArrayList<String>();
        if(children != null) {
            for(File f : children) {
                if(isDirectoryEntry(f))
                    continue;
                ret.add(f.getName());
            }
        }
        return ret;
    }

    private File fileFor(String name) {
        return new File(directory, name);
    }

    @Override
    public long getFileLength(String name) {
        File f = fileFor(name);
        return f.length();
    }

    @Override
    public boolean fileExists(String name) {
        return fileFor(name).exists();
    }

    @Override
    public long getLastModified(String name) {
        File f = fileFor(name);
        return f.lastModified();
    }

    public File getFolder() {
        return directory;
    }
}
