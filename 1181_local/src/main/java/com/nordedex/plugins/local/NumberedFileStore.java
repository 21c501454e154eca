/*
 * The constructor scans the directory once and groups the integer suffixes of its files under each
 * decoded name. addFile copies a source file to the next number for that name, getFiles rebuilds
 * the paths from the stored numbers, and removeFiles drops the matching numbers from the index
 * before deleting the files. Every path is built by numberedFile from the encoded name plus a dot
 * and the number.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.ArrayListInteger;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * An in-memory index of numbered files in a directory, grouped by name.
 *
 * Number file names are of the form foo.bar.3 = foo.bar number 3
 */
class NumberedFileStore {
    private File directory;

    private static class FileNumbers {
        private ArrayListInteger numbers;
        /**
         * Kept one above the highest number ever added, so numbers freed by removeFiles are not
         * reused; numbers 1 and 5 give nextNumber 6.
         */
        private int nextNumber;

        private FileNumbers() {
            numbers = new ArrayListInteger();
            nextNumber = 1;
        }

        public void addNumber(int number) {
            numbers.add(number);
            nextNumber = Math.max(nextNumber, number + 1);
        }

    }

    private Map<String, FileNumbers> entries;

    NumberedFileStore(File directory) throws IOException {
        entries = new HashMap<String, FileNumbers>();
        this.directory = directory;
        directory.mkdirs();
        // mkdirs also returns false when the directory already exists, so the result is checked by
        // existence instead.
        if (!directory.exists()) {
            throw new IOException("Can't create " + directory);
        }
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("Can't list contents of " + directory);
        }
        for (File file : files) {
            String name = file.getName();
            // Splitting at the last dot lets the encoded name contain dots of its own; any name
            // without a dot aborts the whole load.
            int p = name.lastIndexOf('.');
            if (p < 0) {
                throw new IOException("Invalid file " + name + " in " + directory);
            }
            String truncatedName = name.substring(0, p);
            String decoded = Utils.fileNameDecode(truncatedName);
            int version;
            String version_str = name.substring(p + 1);
            try {
                // For "abc.12" the number is 12; a suffix that is not an integer also aborts the
                // load with an IOException.
                version = Integer.parseInt(version_str);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid file " + name + " in " + directory);
            }
            getEntry(decoded, true).addNumber(version);
        }
    }

    /**
     * With addLink true an empty entry is created on first use; with false an unknown name yields
     * null.
     */
    private FileNumbers getEntry(String name, boolean addLink) {
        FileNumbers entry = entries.get(name);
        if (entry == null && addLink) {
            entry = new FileNumbers();
            entries.put(name, entry);
        }
        return entry;
    }

    /**
     * Add a file of the given name, and automatically number it.
     */
    public File addFile(File srcFile, String name, ProgressListener progress) throws IOException {
        FileNumbers entry = getEntry(name, true);
        // The number is taken before the copy, so if the copy throws it never enters numbers, yet
        // nextNumber stays advanced and that number is skipped.
        int number = entry.nextNumber++;
        File dstFile = numberedFile(name, number);
        FileUtilities.copyFile(srcFile, dstFile, FileUtilities.TargetExistsAction.Fail, progress);
        entry.numbers.add(number);
        return dstFile;
    }

    private File numberedFile(String name, int version) {
        return new File(directory, Utils.fileNameEncode(name) + "." + version);
    }

    /**
     * @param name
     * @return a list of the numbered files stored for the name
     */
    public List<File> getFiles(String name) {
        FileNumbers fileNumbers = getEntry(name, false);
        if (fileNumbers == null) {
            return Collections.emptyList();
        }
        List<File> files = new ArrayList<File>();
        for (Integer version : fileNumbers.numbers) {
            files.add(numberedFile(name, version));
        }
        return files;
    }

    /**
     * Remove the given files from the index and delete them.
     *
     * @param name
     * @param files
     * @throws IOException
     */
    public void removeFiles(String name, List<File> files) throws IOException {
        if (files.isEmpty()) {
            return;
        }
        FileNumbers entry = getEntry(name, false);
        if (entry != null) {
            // Files are matched by the exact path string numberedFile builds, so each given file
            // needs that same form to drop its number from the index.
            Set<String> removedFilenames = new HashSet<String>(); // for quick lookup
            for (File file : files) {
                removedFilenames.add(file.toString());
            }
            ArrayListInteger newNumbers = new ArrayListInteger();
            for (int number : entry.numbers) {
                if (!removedFilenames.contains(numberedFile(name, number).toString())) {
                    newNumbers.add(number);
                }
            }
            if (newNumbers.isEmpty()) {
                // Dropping the entry also drops its nextNumber, so a later addFile for this name
                // starts again at 1.
                entries.remove(name);
            } else {
                entry.numbers = newNumbers;
            }
        }
        // Every given file is deleted, even when the name had no entry in the index.
        for (File file : files) {
            ExtendedFSDirectory.deleteWithRetry(file);
        }
    }

    /**
     * @param name
     * @return the directory of the given name inside this store's directory, it may not exist
     */
    public File getSubdirectory(String name) {
        // Unlike numberedFile, the name is used as given, without encoding.
        return new File(directory, name);
    }
}
