package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Utilities for use when working in java.io
 */
public class FileUtilities {
    private FileUtilities() {
    }

    private static final Logger logger = Logger.getLogger(FileUtilities.class.getName());

    private static final Character[] illegalNameCharacters = new Character[]{(char) 92, '/', '"', ':', '<', '>', '?', '*', '+', '[', ']', '|', '\n', '\r', '\t'};
    private static final String[] illegalNameCharacterLabels = new String[]{"\\", "/", "\"", ":", "<", ">", "?", "*", "+", "[", "]", "|", "new-line", "tab"};
    private static final String[] reservedSuffixes = new String[]{".aux", ".con", ".prn", "."};
    private static final String[] reservedNames = new String[]{"aux", "con", "prn", ".", "..", " "};
    private static final int maxFileNameLength = 255;

    /**
     * A message stating why the filename is not allowed. A filename can be allowed and return <code>null</code>
     * if it contains foreign characters.
     * @param name filename to test for validity
     * @return <code>null</code> if name can be used as a filename or a message describing why it is not allowed.
     */
    public static String isFileNameAllowed(String name) {
        // Checks run in this order and the first failure is reported. trim() removes all leading
        // and trailing characters up to U+0020, so tabs and line breaks at the ends fail here
        // before the character check. Suffix and name checks are case-insensitive: "notes.CON" and
        // "Con" are both rejected, as is any name ending in ".".
        if (name.length() == 0)
            return "File name cannot be empty.";
        if (name.length() > maxFileNameLength)
            return "The name " + name + " is too long. It must be less than " + maxFileNameLength + " characters long.";
        if(!name.trim().equals(name)) {
            return "The name " + name + " is not allowed because it begins or begins or ends with a space character.";
        }

        for (Character illegalString : illegalNameCharacters) {
            if (name.indexOf(illegalString) != -1)
                return "The name '" + name + "' is not allowed because it contains one or more of the following characters:\n" +
                        StringUtilities.join(" ", Arrays.asList(illegalNameCharacterLabels));
        }
        for (String illegalSuffix : reservedSuffixes) {
            if (name.toLowerCase().endsWith(illegalSuffix))
                return "The name " + name + " is not allowed because ends with one of the following reserved words:\n" +
                        StringUtilities.join(", ", Arrays.asList(reservedSuffixes));
        }
        for (String illegalName : reservedNames) {
            if (name.toLowerCase().equals(illegalName))
                return "The name " + name + " is not allowed because it is one of the following reserved words:\n" +
                        StringUtilities.join(", ", Arrays.asList(reservedNames));
        }


        return null;
    }

    /**
     * Checks for various criteria that make the specified file name illegal and returns a copy with any illegal
     * characters replaced the given replacement character
     * @param name The name to fix
     * @param replacement if any characters in the name is illegal it will be replaced with this string
     * @return The file name with any illegal characters replaced by the replacement string
     */
    public static String getLegalFileName(String name, String replacement) {
        if (isFileNameAllowed(name) == null) {
            return name;
        }
        // Trims the name, cuts it to 255 characters and replaces each illegal character. If the
        // result is still not allowed, as with an empty or reserved name, "1" is appended once.
        // With "_" as the replacement, "a:b " becomes "a_b", "con" becomes "con1", "x." becomes
        // "x.1" and "" becomes "1".
        String newName = name.trim();
        if(newName.length() > maxFileNameLength) {
            newName = newName.substring(0, maxFileNameLength);
        }
        for (char illegalString : illegalNameCharacters) {
            newName = newName.replace("" + illegalString, replacement);
        }
        if(isFileNameAllowed(newName) != null) {
            newName += "1";
        }
        return newName;
    }


    /**
     * dotIndex > 0 keeps names that only start with a dot whole: ".bashrc" stays ".bashrc", while
     * "a.tar.gz" becomes "a.tar".
     */
    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0) {
            return name.substring(0, dotIndex);
        }
        return name;
    }

    /**
     * "a.tar.gz" gives "gz". ".bashrc" and "README" give "", and so does "a.", since the text
     * after its dot is empty.
     */
    public static String getFileNameExtension(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < name.length()) {
            return name.substring(dotIndex + 1);
        }
        return "";
    }

    /**
     * Throws an exception if the file is larger than the current amount of memory available to Geneious
     *
     * @param file The file to read
     * @return The contents of the file as a String
     * @throws IOException The file can't be read or there is not enough memory to read the whole file at once
     */
    public static String getTextFromFile(File file) throws IOException {
        // Memory is compared in whole megabytes, so a file under 1 MB compares as 0.
        if (SystemUtilities.isAvailableMemoryLessThan(file.length() / 1024 / 1024)) {
            throw createNotEnoughMemoryException(file);
        }
        // An OutOfMemoryError while reading is turned into the same IOException as the check
        // above.
        try {
            return StringUtilities.getTextFromReader(new FileReader(file), true);
        } catch (OutOfMemoryError e) {
            throw createNotEnoughMemoryException(file);
        }
    }

    /**
     * @param maxCharacters the most characters to read
     * @return the first characters of the file: maxCharacters of them, or the whole text if it is shorter
     * @throws IOException The file can't be read
     */
    public static String getTextFromFile(File file, int maxCharacters) throws IOException {
        try (FileReader reader = new FileReader(file)) {
            char[] buffer = new char[maxCharacters];
            int read = 0;
            while (read < maxCharacters) {
                int n = reader.read(buffer, read, maxCharacters - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read);
        }
    }

    private static IOException createNotEnoughMemoryException(File file) {
        return new IOException("There is not enough free memory to open the file " + file.getName() + ". " +
        "Try restarting " + Geneious.getName() + " or increasing the amount of memory in the Preferences under the General tab.");
    }

    public static void writeTextToFile(File target, String text) throws IOException {
        // FileWriter uses the platform default charset. The writer is closed even if writing
        // fails.
        BufferedWriter writer = new BufferedWriter(new FileWriter(target));
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    static void writeBytes(File file, byte[] bytes) throws IOException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            os.write(bytes);
        } finally {
            if(os != null) {
                os.close();
            }
        }
    }

    /**
     * Reads the whole file into one array sized from file.length().
     */
    static byte[] readBytes(File file) throws IOException {
        InputStream input = null;
        if(SystemUtilities.isAvailableMemoryLessThan(file.length()/ 1024 / 1024)) {
            throw createNotEnoughMemoryException(file);
        }
        try {
            input = new BufferedInputStream(newFileInputStreamWithRetry(file));
            int length = (int)file.length();
            int bytesLeft = length;
            byte[] bytes = new byte[length];
            // read may return fewer bytes than asked for, so the loop continues from the offset
            // reached. For a 5,000-byte file, a first read of 2,048 bytes leaves 2,952 to read
            // into offset 2,048. Reaching end of stream before all bytes arrive throws.
            while(bytesLeft > 0) {
                int read = input.read(bytes, length - bytesLeft, bytesLeft);
                if(read == -1) {
                    throw new IOException("Failed to read from file " + file + " when expecting " + bytesLeft + " more bytes");
                }
                bytesLeft -= read;
            }
            return bytes;
        }
        finally {
            if(input != null) {
                input.close();
            }
        }
    }

    /**
     * What to to do when overwriting a file that exists
     */
    public enum TargetExistsAction {
        /**
         * Don't copy and don't throw an exception
         */
        Skip,
        /**
         * overwrite the target but with an incomplete copy if it is cancelled
         */
        Overwrite,
        /**
         * throw an exception
         */
        Fail
    }

    /**
     * Copies a file to a destination
     *
     * @param source The file to copy
     * @param destination The location to copy <code>source</code> to. If this file already exists it will be
     *                    overwritten if <code>targetExistsAction</code> is Overwrite
     * @param targetExistsAction What to do if the target file exists
     * @param progress used to report the current progress and can be used to abort the copy (which will leave an
     *                 incomplete version at an existing <code>destination</code> and delete a newly created one)
     * @throws IOException if destination is not writable or the source could not be read
     */
    public static void copyFile(File source, File destination, TargetExistsAction targetExistsAction, ProgressListener progress)
            throws IOException {
        // Also reached after Skip; an exception skips it.
        copyFileWithProgress(source, destination, targetExistsAction, progress, source.length(), 0);
        progress.setProgress(1.0);
    }

    private static void copyFileWithProgress(File srcFile, File dstFile, TargetExistsAction targetExistsAction,
                                             ProgressListener listener, long totalBytes, long currentProgress) throws IOException {
        long t = System.currentTimeMillis();
        // Must be read before the FileOutputStream below creates the destination. Only a
        // destination that did not exist before is deleted when the copy is cancelled. Overwrite
        // falls through the switch and copies over the existing file.
        boolean deleteDstFileIfCancelled = !dstFile.exists();
        if (!deleteDstFileIfCancelled) {
            switch (targetExistsAction) {
                case Fail:
                    throw new IOException("destination file " + dstFile + " already exists");
                case Skip:
                    return;
            }
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = newFileInputStreamWithRetry(srcFile);
            out = new FileOutputStream(dstFile);
            byte[] buf = new byte[1024];
            while (true) {
                int count = in.read(buf);
                if (count == -1) {
                    break;
                }

                out.write(buf, 0, count);
                // currentProgress starts at the bytes already copied by earlier files, so
                // directory copies report one overall fraction. With 4,000 of 10,000 bytes done, a
                // 1,024-byte chunk moves progress to 0.5024. The totalBytes check avoids dividing
                // by zero for empty sources.
                currentProgress += count;
                if (totalBytes > 0) {
                    listener.setProgress(currentProgress / (double) totalBytes);
                }
                if (listener.isCanceled() && deleteDstFileIfCancelled) {
                    // out is closed before the delete so the open handle does not block it. The
                    // finally block closes it again, which FileOutputStream allows.
                    out.close();
                    dstFile.delete();
                    return;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        long dt = System.currentTimeMillis() - t;
        // Logs only copies that took a second or more.
        if (dt >= 1000) {
            GeneralUtilities.println("Took %,d milliseconds to copy %,d bytes from %s to %s", dt, srcFile.length(), srcFile, dstFile);
        }
    }

    /**
     * Copies the contents of source directory into destination directory
     * @param source should be a directory
     * @param destination directory where the contents of source will be copied
     * @param overwriteExisting whether to overwrite existing files
     * @param progress used to report the current progress and can be used to abort the copy (which will leave an
     *                 incomplete version at <code>destination</code>
     * @throws IOException
     */
    public static void copyDirectory(File source, File destination, boolean overwriteExisting, ProgressListener progress) throws IOException {
        try {
            if (!source.isDirectory()) {
                throw new IllegalArgumentException("copyDirectory source must be a directory. Source is " + source);
            }
            progress.setIndeterminateProgress();
            progress.setMessage("Calculating size...");
            // Sizing runs first, with indeterminate progress, so the copy can report a fraction of
            // the total.
            long totalBytes = getFileOrFolderSize(source, progress);
            if (progress.isCanceled()) {
                return;
            }
            progress.setMessage("Copying files (" + StringUtilities.bytesToString(totalBytes) + ")");
            copyDirectoryContents(source, destination, overwriteExisting, progress, totalBytes, 0);
        } finally {
            // Reports completion even after cancellation or an exception.
            progress.setProgress(1.0);
        }
    }

    /**
     * Gets the number of bytes that are used by this file and all of its child files and folders
     * @param fileOrFolder a folder or a file
     * @param progress to update the progress message and see if the calculation has been cancelled
     * @return the total size of this folder and all of its children in bytes
     */
    public static long getFileOrFolderSize(File fileOrFolder, ProgressListener progress) {
        return accumulateFileSize(fileOrFolder, progress, 0);
    }

    /**
     * progress may be null here. A true result from setMessage ends the walk early with the
     * partial total. A folder whose listing fails adds 0. Children come from the absolute form, so
     * their paths are absolute.
     */
    private static long accumulateFileSize(File fileOrFolder, ProgressListener progress, long sizeToAddTo) {
        if (fileOrFolder.isDirectory()) {
            File[] children = fileOrFolder.getAbsoluteFile().listFiles();
            if (children != null) {
                for (File child : children) {
                    sizeToAddTo = accumulateFileSize(child, progress, sizeToAddTo);
                    if (progress != null) {
                        String bytesString = StringUtilities.bytesToString(sizeToAddTo);
                        if (progress.setMessage("Calculating size (" + bytesString + ") ...")) {
                            return sizeToAddTo;
                        }
                    }
                }
            }
            return sizeToAddTo;
        }

        return sizeToAddTo + fileOrFolder.length();
    }



    /**
     * Zips up a file or a folder
     * @param source File or Folder to zip
     * @param zipTo File to zip into
     * @param includeRoot if <code>source</code> is a folder whether to include the folder in the zip
     * @param progress can be used to cancel the operation
     * @throws IOException
     */
    public static void zip(File source, File zipTo, boolean includeRoot, ProgressListener progress) throws IOException {
        doZip(source, zipTo, includeRoot, progress, true);
    }

    public static void zipWithoutCompression(File source, File zipTo, boolean includeRoot, ProgressListener progress) throws IOException {
        doZip(source, zipTo, includeRoot, progress, false);
    }


    private static void doZip(File source, File zipTo, boolean includeRoot, ProgressListener progress, boolean compressed) throws IOException {
        try {
            // Removes an earlier zip so the new one starts empty. zipEntries still skips zipTo if
            // it lies inside source.
            if (zipTo.exists()) {
                zipTo.delete();
            }

            // Splits progress 99% / 1%. The first subtask covers sizing and zipping, the second
            // closing the stream.
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 0.99, 0.01);
            subProgress.setIndeterminateProgress();
            subProgress.beginSubtask();
            progress.setMessage("Calculating size...");
            long totalSize = getFileOrFolderSize(source, subProgress);
            if (subProgress.isCanceled()) {
                return;
            }
            progress.setMessage("Zipping files (" + StringUtilities.bytesToString(totalSize) + ")");

            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipTo));
            if (!compressed) {
                // Level 0 stores entries without compression.
                out.setLevel(0);
            }
            String zipEntryRoot = "";
            if (includeRoot) {
                zipEntryRoot = source.getName() + '/';
                out.putNextEntry(new ZipEntry(zipEntryRoot));
            }

            long result = zipEntries(source, zipEntryRoot, out, zipTo, subProgress, totalSize, 0);

            // A result of 0 comes from cancellation, but also from a source whose files hold no
            // bytes in total, such as an empty folder. In both cases the zip file is deleted.
            if (result == 0) {
                zipTo.delete();
            }

            subProgress.beginSubtask();

            GeneralUtilities.attemptClose(out);
        } finally {
            // Reports completion even after cancellation or an exception.
            progress.setProgress(1.0);
        }
    }

    private static long zipEntries(File source, String parentEntryPath, ZipOutputStream out, File zipTo, ProgressListener progress, long totalSize, long zippedSize) throws IOException {
        FileInputStream in = null;
        byte[] buf = new byte[1024];

        try {
            File[] filesToZip;
            if (source.isDirectory()) {
                filesToZip = source.getAbsoluteFile().listFiles();
            } else {
                filesToZip = new File[]{source};
            }

            if (filesToZip.length == 0) {
                return zippedSize;
            }
            // Files are visited in reverse listFiles order. The zip being written is skipped, so
            // zipping a folder into a file inside it does not add the zip to itself.
            for (int i = filesToZip.length - 1; i >= 0; i--) {
                File currentFile = filesToZip[i];
                if (currentFile.equals(zipTo)) {
                    continue;
                }
                if (currentFile.isDirectory()) {
                    // Version-control folders are skipped by exact, case-sensitive name, whereas
                    // copyDirectoryContents compares them lower-cased.
                    if (currentFile.getName().equals(".svn") || currentFile.getName().equals(".cvs")) {
                        continue;
                    }
                    String newEntryPath = parentEntryPath + currentFile.getName() + '/';
                    // Folder entries end with '/' and carry no data, so the entry is closed at
                    // once.
                    out.putNextEntry(new ZipEntry(newEntryPath));
                    out.closeEntry();
                    zippedSize = zipEntries(currentFile, newEntryPath, out, zipTo, progress, totalSize, zippedSize);
                } else {
                    in = newFileInputStreamWithRetry(currentFile);
                    out.putNextEntry(new ZipEntry(parentEntryPath + currentFile.getName()));
                    int len;
                    int counter = 0;
                    while ((len = in.read(buf)) > 0) {
                        // Cancellation is checked every 1001 buffer reads, roughly every 1 MB with
                        // this 1024-byte buffer, and again after each file or folder. Returning 0
                        // tells doZip the run was cancelled.
                        if (counter++ == 1000) {
                            if (progress.isCanceled()) {
                                return 0;
                            }
                            counter = 0;
                        }
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    in.close();
                    // Progress counts a file only once it is fully written, using its length on
                    // disk.
                    zippedSize += currentFile.length();
                    progress.setProgress(zippedSize / (double) totalSize);
                }
                if (progress.isCanceled()) {
                    return 0;
                }
            }
        } finally {
            // Each file stream is closed after its entry; this closes the last one if a read or
            // write throws.
            GeneralUtilities.attemptClose(in);
        }

        return zippedSize;
    }

    /**
     * Unzips a file into a directory
     * @param source zip file
     * @param destinationDirectory location to unzip to
     * @param progress reports progress and can be used to cancel the operation
     * @throws IOException
     */
    public static void unzip(File source, File destinationDirectory, ProgressListener progress) throws IOException {
        if (destinationDirectory.exists()) {
            if (!destinationDirectory.isDirectory()) {
                throw new IllegalArgumentException("destinationDirectory is not a directory: " + destinationDirectory);
            }
        } else {
            if (!destinationDirectory.mkdirs()) {
                throw new IOException("destinationDirectory did not exist and it couldn't be created: " + destinationDirectory);
            }
        }
        progress.setIndeterminateProgress();
        progress.setMessage("Unzipping...");

        final int BUFFER = 2048;

        ZipFile zipFile = new ZipFile(source);
        Enumeration entries = zipFile.entries();

        byte[] buffer = new byte[BUFFER];
        boolean canceled = false;
        BufferedOutputStream outputBufferedStream = null;

        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                // Cancellation is checked only between entries, and files written so far stay in
                // place.
                if (progress.isCanceled()) {
                    canceled = true;
                    break;
                }

                String fullPathToEntry = destinationDirectory.getAbsolutePath() + "/" + entry.getName();
                // reject entries that would be written outside the destination directory
                String destinationPath = destinationDirectory.getCanonicalPath();
                String entryPath = new File(fullPathToEntry).getCanonicalPath();
                // Comparing against the destination path plus a separator keeps sibling folders
                // out. With destination /data/out, entry "../outfile" resolves to /data/outfile,
                // which starts with "/data/out" but not with "/data/out/". An entry that resolves
                // to the destination itself is allowed.
                if (!entryPath.equals(destinationPath) && !entryPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("zip entry is outside the destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    File dirToCreate = new File(fullPathToEntry);
                    boolean dirExistsOrWasCreated = (dirToCreate.exists() && dirToCreate.isDirectory()) ||
                            dirToCreate.mkdirs();
                    if (!dirExistsOrWasCreated) {
                        throw new IOException("can't create dir " + fullPathToEntry);
                    }
                    continue;
                }
                // FileOutputStream does not create parent folders, so a file entry's folder must
                // already exist or come from an earlier directory entry; otherwise this throws.
                FileOutputStream fileOutputStream = new FileOutputStream(fullPathToEntry);
                outputBufferedStream = new BufferedOutputStream(fileOutputStream, BUFFER);
                InputStream entryInputStream = zipFile.getInputStream(entry);
                int count;
                while ((count = entryInputStream.read(buffer, 0, BUFFER)) != -1) {
                    outputBufferedStream.write(buffer, 0, count);
                }
                outputBufferedStream.flush();
                outputBufferedStream.close();
                entryInputStream.close();
            }

        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
            GeneralUtilities.attemptClose(outputBufferedStream);
        }
        // Reached after all entries are written or the loop is cancelled; an exception skips it.
        progress.setProgress(1);
    }

    private static long copyDirectoryContents(File source, File destination, boolean overwriteExisting, ProgressListener progress, long totalSize, long currentProgress) throws IOException {
        if (!source.isDirectory()) {
            throw new IllegalArgumentException("copyDirectory source must be a directory. Source is " + source);
        }

        // Version-control folders are skipped case-insensitively and add nothing to progress.
        String name = source.getName().toLowerCase();
        if (name.equals(".cvs") || name.equals(".svn")) {
            return currentProgress;
        }

        if (!destination.exists()) {
            // mkdir creates one level only, so the parent of the destination must already exist.
            destination.mkdir();
        }
        File[] filesToCopy = source.getAbsoluteFile().listFiles();
        if (filesToCopy == null) {
            throw new IOException("Could not read source directory (" + source.getAbsolutePath() + ")");
        }
        if (filesToCopy.length == 0) {
            return currentProgress;
        }
        for (File file : filesToCopy) {
            File dstFile = new File(destination, file.getName());
            if (file.isDirectory()) {
                currentProgress = copyDirectoryContents(file, dstFile, overwriteExisting, progress, totalSize, currentProgress);
            } else {
                // With overwriteExisting false this maps to Skip, so existing files stay as they
                // are and no exception is thrown.
                copyFileWithProgress(file, dstFile, overwriteExisting ? FileUtilities.TargetExistsAction.Overwrite : FileUtilities.TargetExistsAction.Skip, progress, totalSize, currentProgress);
                // Advances by the source size even when the copy was skipped because the file
                // existed, so skipped files still count toward the total.
                currentProgress += file.length();
            }
            if (progress.isCanceled()) {
                // 0 tells the caller the copy was cancelled; it is not a byte count.
                return 0;
            }
        }
        return currentProgress;

    }

    /**
     * Deletes a file or a directory and all its contents
     *
     * @param directory  the directory to delete
     * @param progress   reports progress and checks for cancellation. Must not be null
     * @return <code>true</code> if the file or directory was deleted succesfully.
     */
    public static boolean deleteDirectory(File directory, ProgressListener progress) {
        String canoicalPath;
        try {
            canoicalPath = directory.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //guard against accidentally deleting a drive root
        assert canoicalPath.length() >= 4 : "shouldnt delete: " + canoicalPath;

        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files == null) {
                logger.warning("Can't list files in directory: " + directory);
                return false;
            }
            // Progress is split evenly across the children. With no children the loop does not
            // run, so the null listener is never used.
            CompositeProgressListener subProgress = files.length > 0 ? new CompositeProgressListener(progress, files.length) : null;

            for (File child : files) {
                if (subProgress.isCanceled()) {
                    return false;
                }
                subProgress.beginSubtask();
                String s;
                try {
                    s = child.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                if (!s.startsWith(canoicalPath)) {
                    //if a symlink exists inside the directory pointing to its parent, recursive deletion will attempt to
                    //delete the parent as well if this fails then we must abort deletion now so we don't keep deleting
                    //parent directories!
                    logger.warning("delete directory is in wrong directory (may have followed a link): " + s);
                    return false;
                }
                if (child.isDirectory()) {
                    // Any child left behind makes directory.delete below fail, and that result is
                    // what this method reports.
                    deleteDirectory(child, subProgress);
                } else {
                    if (!child.delete()) {
                        logger.warning("Can't delete file " + child);
                    }
                }
            }
        }

        // For a path that does not exist, delete returns false and nothing is logged.
        boolean deleted = directory.delete();
        if (!deleted && directory.exists()) {
            logger.warning("Can't delete folder " + directory);
        }
        return deleted;
    }

    /**
     * Makes up to 20 attempts 50 ms apart, about one second in total. Retrying stops early when
     * the source is gone or the target exists, since renameTo keeps failing then, and an interrupt
     * also returns false. A System.gc() runs before each retry, as in deleteFileOrDirectory.
     */
    public static boolean renameToWithRetry(File thisFile, File newName) {
        for (int attempt = 0; attempt < 20; attempt++) {
            if (thisFile.renameTo(newName)) {
                if (attempt > 0) {
                    logger.warning("succeeded on attempt " + (attempt + 1) + " at renaming " + thisFile + " to " + newName);
                }
                return true;
            } else if (!thisFile.exists()) {
                return false;
            } else if (newName.exists()) {
                return false;
            } else {
                logger.warning("failed to rename " + thisFile + " to " + newName + ". Waiting 50 ms and trying again...");
                System.gc();
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }

        logger.warning("giving up renaming " + thisFile + " to " + newName);
        return false;

    }

    /**
     * Ensures that the current user has execute permissions on the file or directory. Does nothing on Windows.
     *
     * @param fileOrFolder a file or folder to set the flags on
     * @throws IOException          if an error occurs modifying the file permissions
     * @throws InterruptedException if the flag setting is interrupted
     */
    public static void setExecutableFlags(File fileOrFolder) throws IOException, InterruptedException {
        if (SystemUtilities.isWindows()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        if (!fileOrFolder.exists()) {
            throw new FileNotFoundException("Could not find file: " + fileOrFolder.getCanonicalPath());
        }
        if (fileOrFolder.isDirectory()) {
            // Directories get a+x on everything under them, and a non-zero exit code from chmod
            // becomes an IOException.
            int ret = runtime.exec(new String[]{"chmod", "-R", "a+x", fileOrFolder.getCanonicalPath()}).waitFor();
            if (ret != 0) {
                throw new IOException("chmod -R failed with error code " + ret);
            }
        } else {
            if (!fileOrFolder.isFile()) {
                throw new IOException("" + fileOrFolder.getName() + " is not a file");
            }
        }

        // ls -F appends '*' to the name of an executable file, so a trailing '*' on the first line
        // means no chmod is needed.
        Process ls = runtime.exec(new String[]{"ls", "-F", fileOrFolder.getCanonicalPath()});
        int lsResult = ls.waitFor();
        if (lsResult != 0) {
            throw new IOException("ls failed with error code " + lsResult);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(ls.getInputStream()));
        String str = in.readLine();
        in.close();
        if (str != null && str.endsWith("*")) {
            return;
        }
        int chmodResult = runtime.exec(new String[]{"chmod", "aug+x", fileOrFolder.getCanonicalPath()}).waitFor();
        if (chmodResult != 0) {
            throw new IOException("chmod failed with error code " + chmodResult);
        }
    }

    /**
     * Falls back to the absolute path when resolving the canonical path throws an IOException.
     */
    public static String getCanonicalOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Deletes a file or directory immediately, retrying straight away if requested. This method does not throw an
     * exception. Instead it returns <code>true</code> or <code>false</code> depending on whether the file was deleted
     */
    public static boolean deleteFileOrDirectory(File file, boolean scheduleLaterIfFailed) {
        // true maps to RetryPolicy.Now and false to RetryPolicy.Never, so Later is not reachable
        // from here.
        return deleteFileOrDirectory(file, scheduleLaterIfFailed ? RetryPolicy.Now : RetryPolicy.Never);
    }

    /**
     * Never makes one attempt and Now up to 20 with growing waits. Later makes one attempt, then
     * hands the path to a background thread that retries every 5 seconds.
     */
    public enum RetryPolicy {
        Never, Now, Later
    }

    /**
     * <p>Deletes a file or folder. After performing any GC if necessary, it deletes and checks for success or
     * failure. On failure, the actual behaviour depends on the value <code>retryPolicy</code>.</p>
     */
    public static boolean deleteFileOrDirectory(File file, RetryPolicy retryPolicy) {
        if(retryPolicy == null) {
            throw new IllegalArgumentException("retryPolicy can't be null. RetryPolicy.Never might be what you are after");
        }
        // Makes up to 20 attempts. Attempts 0 and 1 run back to back, attempt 2 waits 10 ms and
        // attempt 3 waits 50 ms. From attempt 4 on, each attempt waits 50 ms after a System.gc(),
        // so RetryPolicy.Now sleeps at most about 10 + 17 × 50 = 860 ms. Never and Later return
        // after the first failed attempt, and Later also hands the path to the background deletion
        // thread. An interrupt during a wait ends the loop, and the result is then just whether
        // the file is gone.
        for (int iteration = 0; iteration < 20; iteration++) {
            // A file that is already gone counts as deleted, even on the first attempt.
            if (!file.exists()) {
                if (iteration > 0) {
                    logger.warning("File " + file + " disappeared by itself after " + (iteration + 1) + " attempts to delete it");
                }
                return true;
            }

            if (iteration > 1) {
                if (iteration > 3) {
                    System.gc();
                }

                try {
                    Thread.sleep(iteration == 2 ? 10 : 50);
                } catch (InterruptedException e) {
                    break;
                }
            }

            if (file.isDirectory()) {
                deleteDirectory(file, ProgressListener.EMPTY);
            } else {
                file.delete();
            }

            if (!file.exists()) {
                if (iteration > 0) {
                    logger.warning("Deleted " + file + " on attempt " + (iteration + 1));
                }
                return true;
            }
            if (retryPolicy == RetryPolicy.Never) {
                return false;
            }
            if (retryPolicy == RetryPolicy.Later) {
                scheduleDeletion(file.getPath());
                return false;
            }
            // These messages describe the wait before the next attempt, not this one.
            if (iteration == 0) {
                logger.warning("failed to delete " + file + ". Trying again");
            } else if (iteration == 1) {
                logger.warning("failed to delete " + file + ". Waiting 10ms and trying again");
            } else if (iteration == 2) {
                logger.warning("failed to delete " + file + ". Waiting 50ms and trying again");
            } else {
                logger.warning("failed to delete " + file + ". Waiting 50ms, garbage collecting and trying again");
            }
        }
        if (file.exists()) {
            logger.warning("Failed to deleted " + file + " after 20 attempts");
        } else {
            logger.warning("Deleted " + file + " after 20 attempts");
        }
        return !file.exists();
    }

    interface Implementation {
        void addMaskedError(String message);

        File getUserSelectedFile(String title, FilenameFilter filter, int selectionMode);

        File getUserSelectedSaveFile(String title, String defaultFileName, String fileNameExtension, String description);

        File getGeneiousUserDataDirectoryTempFolder();
    }

    /**
     * Stays null until setImplementation is called; the file chooser and temp file methods check
     * for it.
     */
    private static Implementation implementation = null;

    static void setImplementation(Implementation implementation) {
        if (implementation == null) {
            throw new IllegalArgumentException("implementation already set");
        }
        FileUtilities.implementation = implementation;
    }

    /**
     * Without an implementation the message is dropped.
     */
    static void reportMaskedError(String message) {
        if (implementation != null) {
            implementation.addMaskedError(message);
        }
    }

    /**
     * Without an implementation, a Swing JFileChooser is shown instead. Returns null if the dialog
     * is not approved.
     */
    public static File getUserSelectedFile(String title, final FilenameFilter filter, int selectionMode) {
        if (implementation != null) {
            return implementation.getUserSelectedFile(title, filter, selectionMode);
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle(title);
        if (filter != null) {
            chooser.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    // JFileChooser also runs its FileFilter on folders, so a filter that rejects
                    // folders hides them from navigation. A file with no parent is passed as its
                    // own directory.
                    return filter.accept(f.getParentFile() != null ? f.getParentFile() : f, f.getName());
                }

                public String getDescription() {
                    return "Supported files only";
                }
            });
        }
        chooser.setFileSelectionMode(selectionMode);
        if (chooser.showDialog(GuiUtilities.getMainFrame(), "Select") == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    public static File getUserSelectedSaveFile(String title, String defaultFileName, String fileNameExtension, String description) {
        return implementation.getUserSelectedSaveFile(title, defaultFileName, fileNameExtension, description);
    }


    private static final AtomicInteger tempFileCounter = new AtomicInteger();

    /**
     * @see FileUtilities#createTempFile(String, String, boolean)
     */
    @Deprecated
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return createTempFile(prefix, suffix, true);
    }

    /**
     * Creates a temporary file. Creating it involves actually creating it on the file system.
     * Return value is canonical (full path, no symbolic links)
     */
    public static File createTempFile(String prefix, String extension, boolean deleteOnGarbageCollection) throws IOException {
        // With an implementation, the file goes in the application temp folder under the name
        // prefix-N.extension. Otherwise File.createTempFile is used, which needs a prefix of at
        // least three characters. A null extension gives ".tmp" on both paths, and the returned
        // File is canonical.
        File directory = null;
        File file;
        if (implementation != null) {
            directory = implementation.getGeneiousUserDataDirectoryTempFolder();
            file = createUniqueTempFile(prefix, extension, directory);
            // createNewFile fails if something created the name after createUniqueTempFile found
            // it free.
            if (!file.createNewFile()) {
                throw new IOException("unable to create temp file " + file.getPath() + " (despite java saying it didn't exist)");
            }
        } else {
            file = File.createTempFile(sanitizeTempPrefix(prefix), extension);
        }
        return registerTempFile(file, deleteOnGarbageCollection);
    }

    /**
     * Creates an empty directory in the default temporary-file directory.
     *
     * @param deleteOnGarbageCollection Whether to delete it when garbage collection is performed
     */
    /**
     * Creates an empty file with exactly this name (e.g. one the user will see when the file is
     * dragged out of the program) in a new temporary directory.
     *
     * @param fileName the name of the file, including its extension
     * @param deleteOnGarbageCollection as for {@link #createTempDir(boolean)}
     */
    public static File createTempFile(String fileName, boolean deleteOnGarbageCollection) throws IOException {
        File file = new File(createTempDir(false), fileName);
        if (!file.createNewFile()) {
            throw new IOException("Could not create " + file);
        }
        return registerTempFile(file, deleteOnGarbageCollection); // tracked by the returned file: nothing holds the folder
    }

    public static File createTempDir(boolean deleteOnGarbageCollection) throws IOException {
        File location;
        if (implementation != null) {
            location = implementation.getGeneiousUserDataDirectoryTempFolder();
        } else {
            location = new File(System.getProperty("java.io.tmpdir"));
        }
        // Folder names are bare counter values in the chosen folder, such as "42", and mkdir makes
        // a single level.
        File file = createUniqueTempDirFile(location);
        if (file.mkdir()) {
            return registerTempFile(file, deleteOnGarbageCollection);
        } else {
            throw new IOException("unable to create temp file " + file.getPath() + " (despite java saying it didn't exist)");
        }
    }

    /**
     * The counter is shared with createUniqueTempFile and starts at 1 per run, and names already
     * on disk are skipped. The search stops once the counter reaches Integer.MAX_VALUE.
     */
    static File createUniqueTempDirFile(File location) throws IOException {
        while (true) {
            File file = new File(location, tempFileCounter.incrementAndGet() + "");
            if (!file.exists()) {
                return file;
            }
            if (tempFileCounter.get() == Integer.MAX_VALUE) {
                throw new IllegalStateException("Was unable to get a unique name in " + location.getPath());
            }
        }
    }

    /**
     * For example, prefix "run" with a null suffix and the counter at 42 gives "run-43.tmp". A
     * null prefix shows up as "null" in the name.
     */
    static File createUniqueTempFile(String prefix, String suffix, File location) throws IOException {
        if (suffix == null) {
            suffix = ".tmp";
        }
        while (true) {
            String name = prefix + "-" + tempFileCounter.incrementAndGet() + suffix;
            File file = new File(location, name);
            if (!file.exists()) {
                return file;
            }
            if (tempFileCounter.get() == Integer.MAX_VALUE) {
                throw new IllegalStateException("Was unable to get a unique name in " + location.getPath());
            }
        }
    }

    /**
     * Pads the prefix to at least three characters, as required by File.createTempFile
     */
    static String sanitizeTempPrefix(String prefix) {
        // For example, "" and null give "___", "ab" gives "ab__" and "a" gives "a__".
        if (prefix == null || prefix.length() == 0) {
            return "___";
        } else if (prefix.length() < 3) {
            return prefix + "__";
        } else {
            return prefix;  
        }
    }

    /**
     * Copies the canonical path into a new String and builds the File from it. The identity check
     * confirms that the returned File holds that very instance, the same one passed to
     * GarbageCollectionNotifier.add.
     */
    static File registerTempFile(File file, boolean deleteOnGarbageCollection) throws IOException {
        String path = new String(file.getCanonicalPath());
        file = new File(path);
        if (file.getPath() != path) {
            throw new IllegalStateException("path not identical objects");
        }
        // This is a second, separate copy for the runnable, so the runnable keeps no reference to
        // the String the returned File carries. The map entry lets createHardLink switch this file
        // to delayed deletion before the runnable fires. The runnable removes the entry, then
        // deletes with RetryPolicy.Later if deleteLater was set and with RetryPolicy.Now
        // otherwise.
        final String tempPath = new String(path);
        if (deleteOnGarbageCollection) {
            synchronized (tempFilesToDelete) {
                tempFilesToDelete.put(tempPath, new TempFileToDeleteWhenNoLongerReferenced());
            }
            GarbageCollectionNotifier.add(path, new Runnable() {
                public void run() {
                    File file = new File(tempPath);
                    boolean deleteLater;
                    synchronized (tempFilesToDelete) {
                        deleteLater = tempFilesToDelete.get(tempPath).deleteLater;
                        tempFilesToDelete.remove(tempPath);
                    }
                    deleteFileOrDirectory(file, deleteLater ? RetryPolicy.Later : RetryPolicy.Now);
                }
            });

        }
        return file;
    }

    private static final List<String> pathsToDelete = new LinkedList<String>();

    private static Thread deleteThread = null;


    private static class TempFileToDeleteWhenNoLongerReferenced {
        boolean deleteLater;
    }

    private static final Map<String,TempFileToDeleteWhenNoLongerReferenced> tempFilesToDelete = new HashMap<String, TempFileToDeleteWhenNoLongerReferenced>();

    /**
     * A single background thread retries every pending path every 5 seconds until the list is
     * empty. It then clears deleteThread under the same lock, so a later call starts a new thread.
     * The wait happens outside the lock, so callers adding paths are not blocked by it.
     */
    private static void scheduleDeletion(String path) {
        synchronized (pathsToDelete) {
            pathsToDelete.add(path);
            if (deleteThread == null) {
                deleteThread = new Thread("deleteFileWhenPossible") {
                    public void run() {
                        while (true) {
                            synchronized (pathsToDelete) {
                                List<String> toRemove = new ArrayList<String>();
                                for (String path : pathsToDelete) {
                                    File file = new File(path);
                                    file.delete();
                                    if (!file.exists()) {
                                        toRemove.add(path);
                                    }
                                }
                                pathsToDelete.removeAll(toRemove);
                                if (pathsToDelete.isEmpty()) {
                                    deleteThread = null;
                                    return;
                                }
                            }
                            ThreadUtilities.sleep(5000);
                        }
                    }
                };
                deleteThread.start();
            }
        }
    }


    public static boolean createHardLink(File link, File target) {
        String exe;
        if (SystemUtilities.isWindows()) {
            // This is a relative path, so it is resolved against the process working directory.
            exe = "resources\\ln.exe";
        } else {
            exe = "ln";
        }
        String[] command = new String[]{exe, link.getPath(), target.getPath()};
        try {
            // Marks a registered temp file at the link path for delayed deletion. The lookup only
            // matches when link.getPath() equals the canonical path the file was registered under.
            synchronized (tempFilesToDelete) {
                TempFileToDeleteWhenNoLongerReferenced tempFile = tempFilesToDelete.get(link.getPath());
                if (tempFile != null) {
                    tempFile.deleteLater = true;
                }
            }
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            // Returns true only when the process exited with 0. An IOException from exec, such as
            // a missing executable, gives false, and an interrupt is rethrown unchecked.
            return process.exitValue() == 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same retry rule as newFileInputStreamWithRetry: only a file that exists but
     * fails to open is retried, at most 12 opens 10 ms apart. options is passed to
     * RandomAccessFile as given.
     */
    public static RandomAccessFile newRandomAccessFileWithRetry(File file, String options) throws FileNotFoundException {
        int failedOpenAttempts = 0;
        while(true) {
            try {
                RandomAccessFile input = new RandomAccessFile(file, options);
                if(failedOpenAttempts > 0) {
                    GeneralUtilities.println("Succeeded on opening file " + file + " with mode \"" + options + "\" after " + failedOpenAttempts +" attempts.");
                }
                return input;
            }
            catch(FileNotFoundException e) {
                if(!file.exists()) {
                    throw e;
                }
                if(failedOpenAttempts++ > 10) {
                    GeneralUtilities.println("Failed to open file " + file + " with mode \"" + options + "\" after " + failedOpenAttempts + " attempts. Giving up");
                    e.printStackTrace();
                    throw e;
                }
                GeneralUtilities.println("Failed to open file " + file + " with mode \"" + options + "\". Waiting 10 milliseconds and retrying");
                ThreadUtilities.sleep(10);
            }
        }

    }

    /**
     * FileNotFoundException also covers a file that exists but can't be opened at the moment, and
     * only that case is retried. The post-increment check gives up on the 12th failure, so there
     * are at most 12 opens with 11 waits of 10 ms, about 110 ms in all. A file that does not exist
     * fails at once.
     */
    public static FileInputStream newFileInputStreamWithRetry(File file) throws FileNotFoundException {
        int failedOpenAttempts = 0;
        while(true) {
            try {
                FileInputStream input = new FileInputStream(file);
                if(failedOpenAttempts > 0) {
                    GeneralUtilities.println("Succeeded on opening file " + file + " after " + failedOpenAttempts +" attempts.");
                }
                return input;
            }
            catch(FileNotFoundException e) {
                if(!file.exists()) {
                    throw e;
                }
                if(failedOpenAttempts++ > 10) {
                    GeneralUtilities.println("Failed to open file " + file + "after " + failedOpenAttempts +" attempts. Giving up");
                    e.printStackTrace();
                    throw e;
                }
                GeneralUtilities.println("Failed to open file " + file + ". Waiting 10 milliseconds and retrying");
                ThreadUtilities.sleep(10);
            }
        }
    }

    /**
     * @return true if the file (or folder) exists
     */
    public static boolean exists(File file) {
        return file.exists();
    }

    /**
     * The program file shipped as a resource beside the class, made executable (a copied resource may have lost
     * that permission).
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the class has no such resource
     */
    public static File getBinaryResourceForClass(Class c, String name) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException {
        URL url = c.getResource(name);
        if (url == null) {
            throw new com.nordedex.geneious.publicapi.plugin.DocumentOperationException("Could not find program " + name + " for " + c.getName());
        }
        File file = new File(url.getFile().replace("%20", " "));
        if (!file.canExecute()) {
            file.setExecutable(true);
        }
        return file;
    }

    /**
     * URL.getFile keeps percent escapes, and only %20 is turned back into a space, so other
     * escaped characters stay encoded. A missing resource throws IllegalStateException.
     */
    public static File getResourceForClass(Class c, String name){
        URL url = c.getResource(name);
        if(url != null){
            return new File(url.getFile().replace("%20", " "));
        }else{
            throw new IllegalStateException("Could not find resource: "+name+ " for class: "+c.getName());
        }
    }

    /**
     * Opens the file for writing, retrying a few times (briefly waiting in between) when it cannot
     * be opened, e.g. because another process (a virus checker, a backup) holds it for a moment.
     */
    public static FileOutputStream newFileOutputStreamWithRetry(File file) throws FileNotFoundException {
        FileNotFoundException lastFailure = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                lastFailure = e;
                try {
                    Thread.sleep(100L * (attempt + 1));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw lastFailure;
    }
}
