/*
 * Keeps a directory of per-document data files, each named from an encoded document id, a dot and
 * a number, and hands those files out to callers. The constructor reads the existing names into
 * per-id number lists and then runs repeated hard-link self-tests, which may switch hard linking
 * off. importFileForDocument puts a source into the next free numbered name, by hard link or by
 * copy. removeFilesForDocument drops numbers from a document's list and deletes each file at once,
 * unless acquireFile has registered references to it; such a file is only marked, and is deleted
 * when its last reference callback runs or in purgeDeletedFiles. The entries map is guarded by
 * synchronizing on itself, while documentFiles is read and changed with no lock.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.AssertionPolicy;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.IntArrayList;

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
 * Keeps numbered files for documents in a directory, hard linking or copying them in, and tracks references to
 * handed out files so that files marked for deletion are only deleted once they are no longer referenced.
 */
class HardLinkFileCache {
    /**
     * Canonical form of the directory given to the constructor, set once there; every numbered
     * name is resolved against it, so paths compared by string must use this same form.
     */
    private File directory;
    /**
     * Cleared by testHardLinks or disableHardLinks; importFileForDocument hard links only while it
     * is still true.
     */
    private boolean hardLinksEnabled = true;

    /**
     * Keep track of files handed out by acquireFile, keyed by file name.  This is shared across all ID's of documents
     */
    private final Map<String, FileEntry> entries = new HashMap<String, FileEntry>();

    /**
     * for each ID (String) a list of integers that exist on disk
     */
    private Map<String, NumberedFiles> documentFiles = new HashMap<String, NumberedFiles>();

    /**
     * Works in two passes under the entries lock: the first counts marked entries for the progress
     * message, the second deletes them with RetryPolicy.Later. Purged entries stay in the map
     * until their reference callback removes them, so a later purge visits them again.
     */
    public void purgeDeletedFiles() {

        synchronized(entries) {
            int numDeleted = 0;
            for (FileEntry fileEntry : entries.values()) {
                if (fileEntry.markedForDeletion) numDeleted++;
            }
            if (numDeleted > 0) {
                Log.info("Clear %,d deleted files", numDeleted);
            }
            int deleteCount = 0;
            // Starts at the current time, so a file that is not a directory is logged only once
            // more than a second has passed.
            long nextMessageTime = SystemUtilities.currentTimeMillis();
            for (FileEntry fileEntry : entries.values()) {
                if (fileEntry.markedForDeletion) {
                    File file = new File(fileEntry.path);

                    long now = SystemUtilities.currentTimeMillis();

                    // only print a message once a second, or for directories.
                    if (now > nextMessageTime + 1000 || file.isDirectory()) {
                        Log.fine("Deleted %,d of %,d files. Deleting now: %s isDirectory=" + file.isDirectory(), deleteCount, numDeleted, file.getPath());
                        nextMessageTime = now;
                    }

                    deleteFile(file);
                    deleteCount++;
                }
            }

        }

    }

    /**
     * @return the file of the given name in this cache's directory (without taking a reference)
     */
    public File getFile(String filename) {
        return new File(directory, filename);
    }

    /**
     * Finds or creates one FileEntry per file name, whatever directory the caller's path implies,
     * and adds a reference to it on every call, so repeated calls for one name stack up
     * references. The file does not have to exist.
     */
    public File acquireFile(String filename) throws IOException {

        File file = new File(directory, filename);

        synchronized(entries) {
            FileEntry fileEntry = entries.get(file.getName());
            if (fileEntry == null) {
                fileEntry = new FileEntry(file);
                entries.put(file.getName(), fileEntry);
            }
            // The reference is tied to the path string produced by this getPath call.
            fileEntry.addReference(file.getPath());
        }
        return file;
    }

    /**
     * Reads any existing numbered files into documentFiles first and only then tests hard links,
     * so a failing test still leaves the index filled.
     */
    HardLinkFileCache(File dir) throws IOException {
        // Canonicalized before mkdirs runs; the existence and listing checks that follow use dir
        // exactly as it was passed in.
        this.directory = dir.getCanonicalFile();

        dir.mkdirs();
        if (!dir.exists()) throw new IOException("Can't create " + dir);
        String[] list = dir.list();
        if (list == null) {
            throw new IOException("Can't list contents of " + dir);
        }

        for (String fileName : list) {
            if (".DS_Store".equals(fileName)) continue;

            // A name such as X.12 is split at its last dot into X, which goes through
            // fileNameDecode, and 12. Names with no dot or a non-integer suffix are logged and
            // skipped.
            int pos = fileName.lastIndexOf('.');
            if (pos < 0) {
                Log.warning("Invalid file " + fileName + " in " + dir + " - ignoring it");
                continue;
            }
            String id = PrivateApiUtilities.fileNameDecode(fileName.substring(0, pos));
            int numPart;
            try {
                numPart = Integer.parseInt(fileName.substring(pos + 1));
            } catch (NumberFormatException e) {
                Log.warning("Invalid file " + fileName + " in " + dir + " - ignoring it");
                continue;
            }
            // addIndex also raises nextIndex past the highest number seen, so finding numbers 3
            // and 7 for one id makes the next import try 8.
            getOrCreateNumberedFiles(id, true).addIndex(numPart);
        }

        long time = Log.startTiming();
        // Pairs the test files as (0,5), (1,6) up to (9,4), and stops early once hard links are
        // turned off. Runs 2, 5 and 8 use the multiplier 20000; the other runs use 1000.
        for (int i = 0; i < 10 && hardLinksEnabled; i++) {
            testHardLinks(i, (i + 5) % 10, i % 3 == 2 ? 20 * 1000 : 1000); // every third test uses the bigger size
        }
        Log.logIfSlow(time, 200, "testFileSystemWorksCorrectly");
    }


    /**
     * Checks that we can write to the file system and read the data back correctly. This helps to reveal situations
     * where file data gets corrupted due to the file system messing up the hard links.
     */
    private void testHardLinks(int i1, int i2, final int lengthMultiplier) {
        // The test files sit in the parent of the cache directory, named testHardLinks0.txt to
        // testHardLinks9.txt, so they never appear among the numbered files.
        final File testFile1 = new File(directory.getParentFile(), "testHardLinks" + i1 + ".txt");
        final File testFile2 = new File(directory.getParentFile(), "testHardLinks" + i2 + ".txt");
        String error = "The file system doesn't work correctly. Geneious can't continue. ";
        final String TEST_TEXT = CharSequenceUtilities.repeatedCharSequence("GATTACA", lengthMultiplier).toString();

        // A failure to delete a stale test file or to write the text back at the right length
        // throws a RuntimeException, while hard-link problems further on only turn hard links off.
        try {
            testFile1.delete();
            if (testFile1.exists()) {
                throw new RuntimeException(error + "Can't delete file " + testFile1);
            }
            testFile2.delete();
            if (testFile2.exists()) {
                throw new RuntimeException(error + "Can't delete file " + testFile2);
            }

            FileUtilities.writeTextToFile(testFile1, TEST_TEXT);
            if (!testFile1.exists()) {
                throw new RuntimeException(error + "Wrote data to file successfully and the file system says it doesn't exist! File was " + testFile1);
            }
            // Compares the length on disk with the character count of the text, which matches only
            // when each character of this text is written as one byte.
            if (testFile1.length() != TEST_TEXT.length()) {

                throw new RuntimeException(error + "File size is incorrect for " + testFile1 + " Got size=" + testFile1.length() + " but expected " + TEST_TEXT.length() + ". File encoding was " + System.getProperty("file.encoding"));
            }


        } catch (IOException e) {
            throw new RuntimeException(error + e.getMessage(), e);
        }
        // A false result from createHardLink is treated as no support and only logs a warning; a
        // link that was made but fails verification goes through disableHardLinks, which can
        // throw.
        if (FileUtilities.createHardLink(testFile1, testFile2)) {
            String errorMessage = verifyHardLink(testFile1, testFile2, TEST_TEXT);
            if (errorMessage != null) {
                disableHardLinks(errorMessage + " (files are " + testFile1 + " and " + testFile2 + ")");
            }
        } else {
            hardLinksEnabled = false;
            Log.warning("File system doesn't support hard links. Too bad, performance won't be great with big data sets :-(");
        }
        // testFile1 may already be gone, since verifyHardLink deletes it.
        testFile1.delete();
        testFile2.delete();
    }

    /**
     * Returns null on success, otherwise a message for the first check that failed. After checking
     * the link's size it deletes the original and then checks that the link still exists with the
     * full content, which is the case where a faulty file system would lose data.
     */
    private String verifyHardLink(File testFile1, File testFile2, final String TEST_TEXT) {
        if (!testFile2.exists()) {

            return "Created a hard link between 2 files, but destination doesn't exist!";

        }

        if (testFile1.length() != TEST_TEXT.length()) {
            return "Created a hard link between 2 files, but the original file changed in size to " + testFile1.length() + "!";
        }

        if (testFile1.length() != testFile2.length()) {
            return "Created a hard link between 2 files, but original size is " + testFile1.length() + " and new file has length " + testFile2.length() + "!";
        }

        // delete the first file.

        FileUtilities.deleteFileOrDirectory(testFile1, FileUtilities.RetryPolicy.Now);
        if (testFile1.exists()) {

            return "Failed to delete " + testFile1.getName() + " after hard linking to it!";
        }

        if (!testFile2.exists()) {
            return "Created a link from " + testFile1.getName() + " to " + testFile2.getName() + " then deleted " + testFile1.getName() + " and the file system incorrectly deleted " + testFile2.getName() + " too!";
        }

        if (testFile2.length() != TEST_TEXT.length()) {

            return "Created a link from " + testFile1.getName() + " to " + testFile2.getName() + " then deleted " + testFile1.getName() + " and now " + testFile2.getName() + " has length " + testFile2.length() + "!";
        }
        try {
            final String actual = FileUtilities.getTextFromFile(testFile2);
            if (!actual.equals(TEST_TEXT)) {

                return "Created hard link, but failed to read correct text back from destination. Got length " + actual.length() + " expected " + TEST_TEXT.length();
            }
        } catch (IOException e) {
            return "Created hard link, but failed to read text from result: " + e.getMessage();
        }
        return null; // for success
    }

    /**
     * Sets the flag and the system property before any throw, so they take effect even when the
     * AssertionError is raised.
     */
    private void disableHardLinks(String reason) {
        hardLinksEnabled = false;
        Log.warning("Your file system appears to be behaving incorrectly when managing file hard links which could cause data loss. So Geneious won't use hard links for now which will hurt performance but should prevent data loss.\n\nDetails: " + reason);
        // set the hardLinksDisabled system property so that hard links aren't used elsewhere either
        System.setProperty("hardLinksDisabled", "true");
        // Throws only when assertions are enabled for this class and AssertionPolicy is not
        // suppressed; otherwise it only warns.
        if (!AssertionPolicy.isSuppressed() && !assertionsOff) {
            throw new AssertionError(reason);
        }
    }

    /**
     * Read once when the class is initialized, from the class's desired assertion status.
     */
    private static final boolean assertionsOff = !HardLinkFileCache.class.desiredAssertionStatus();


    /**
     * With create false, an unknown id yields null, and every caller passing false checks for
     * that.
     */
    private NumberedFiles getOrCreateNumberedFiles(String id, boolean create) {
        NumberedFiles result = documentFiles.get(id);
        if (result == null && create) {
            result = new NumberedFiles();
            documentFiles.put(id, result);
        }
        return result;
    }

    /**
     * True only when the path equals this directory, the encoded id, a dot and a number in the
     * id's list. With list {2, 4}, the path for number 4 gives true, the path for number 5 gives
     * false, and a path in another form, such as one through a non-canonical directory, gives
     * false.
     */
    public boolean containsFileForDocument(File file, String id) throws IOException {
        NumberedFiles nf = getOrCreateNumberedFiles(id, false);
        if (nf == null) return false;
        String fileName = file.getPath();
        String prefix = buildFile(id, "").getPath();
        if (!fileName.startsWith(prefix)) return false;
        fileName = fileName.substring(prefix.length());
        try {
            int pos = Integer.parseInt(fileName);
            return nf.indexes.contains(pos);
        } catch (NumberFormatException e) {
            return false;
        }

    }

    /**
     * Numbers are used up even for names that already exist on disk: with nextIndex at 3 and
     * number 3 taken, the file becomes number 4 and nextIndex ends at 5. Sources over 100,000
     * bytes are hard linked when possible; smaller ones are always copied.
     */
    public File importFileForDocument(File source, String id, ProgressListener progressListener) throws IOException {
        NumberedFiles nf = getOrCreateNumberedFiles(id, true);
        int nextFileNumber;
        File dest;
        do {
            nextFileNumber = nf.nextIndex++;
            dest = getNumberedFile(id, nextFileNumber);
        } while (dest.exists());
        boolean linkCreated = false;
        if (hardLinksEnabled && source.length() > 100 * 1000) {
            final long startTime = SystemUtilities.milliTime();
            Log.fine("Creating hard link from " + source + " to " + dest + " size=" + source.length());
            linkCreated = FileUtilities.createHardLink(source, dest);

            long time2 = SystemUtilities.milliTime();
            long timeTaken = time2 - startTime;

            Log.fine("Took " + timeTaken + " ms to link from " + source + " to " + dest + " size=" + source.length());

            if (linkCreated) {
                // A link whose size differs from the source counts as failed; with assertions off
                // the partial file is deleted and the code falls back to a copy.
                linkCreated = dest.length() == source.length();
                if (!linkCreated) {
                    String error = "createHardLink succeeded but sizes are " + dest.length() + " and " + source.length();
                    Log.warning(error);
                    if (!assertionsOff) throw new AssertionError(error);
                    dest.delete();
                }
            }
        }
        if (!linkCreated) {
            // TargetExistsAction.Fail stops the copy from writing over a file that appeared after
            // the existence check.
            FileUtilities.copyFile(source, dest, FileUtilities.TargetExistsAction.Fail, progressListener);
        }
        // The number is recorded only after the file is in place, so a failed copy advances
        // nextIndex but leaves the list unchanged.
        nf.indexes.add(nextFileNumber);
        return dest;
    }

    private File getNumberedFile(String id, int number) {
        return buildFile(id, "" + number);
    }

    /**
     * With an empty suffix this gives the prefix that containsFileForDocument strips off.
     */
    private File buildFile(String id, String s) {
        return new File(directory, PrivateApiUtilities.fileNameEncode(id) + "." + s);
    }

    /**
     * Builds a new list in the order the numbers were added; an unknown id gets an empty list
     * instead of null.
     */
    public List<File> getFilesForDocument(String id) {
        NumberedFiles numberedFiles = getOrCreateNumberedFiles(id, false);
        if (numberedFiles == null) return Collections.emptyList();

        List<File> result = new ArrayList<File>();
        for (int i : numberedFiles.indexes.toIntArray()) {
            result.add(getNumberedFile(id, i));
        }
        return result;
    }

    private void deleteFile(File f) {
        FileUtilities.deleteFileOrDirectory(f, FileUtilities.RetryPolicy.Later);
    }

    /**
     * Numbers are dropped only when the numbered path for that id, turned into a string, matches
     * one of the given files exactly; an id left with no numbers is removed from documentFiles.
     * The deletion loop runs even when the id is unknown.
     */
    public void removeFilesForDocument(String id, List<File> files) throws IOException {
        if (files.isEmpty()) return;
        NumberedFiles nf = getOrCreateNumberedFiles(id, false);
        if (nf != null) {

            Set<String> frozen = new HashSet<String>();
            for (File file : files) {
                frozen.add(file.toString());
            }

            IntArrayList newList = new IntArrayList(4);
            for (int number : nf.indexes.toIntArray()) {
                if (!frozen.contains(getNumberedFile(id, number).toString())) {
                    newList.add(number);
                }
            }
            if (newList.isEmpty()) {
                documentFiles.remove(id);
            } else {
                nf.indexes = newList;
            }

        }

        // Looks up by file name alone. A name with an entry is only marked while references
        // remain; any other name is deleted now.
        for (File file : files) {
            synchronized (entries){
                FileEntry fileEntry = entries.get(file.getName());
                if (fileEntry != null) {
                    Log.fine("Still referenced when deleting " + file.getName());
                    fileEntry.markedForDeletion = true;
                } else {
                    deleteFile(file);
                }
            }
        }
    }

    public boolean isHardLinksEnabled() {
        return hardLinksEnabled;
    }

    /**
     * nextIndex starts at 1 and only grows, so numbers freed by removal are not reused in this
     * session.
     */
    private static class NumberedFiles {
        private IntArrayList indexes = new IntArrayList(4);
        private int nextIndex = 1;

        public void addIndex(int i) {
            indexes.add(i);
            nextIndex = Math.max(nextIndex, i + 1);
        }
    }

    /**
     * replace colons with dots.
     *
     * @param s the document id.
     * @return the modified id.
     */
    public static String sanitizeDocumentId(String s) {
        // For example, "a:b" becomes "a.b"; deleteOrphanedFiles applies it so record keys match
        // the ids in documentFiles.
        return s.replace(':', '.');
    }

    /**
     * An id whose files are listed in documentFiles but that has no matching record has its
     * numbered files deleted with File.delete, results ignored, and is removed from the map.
     * References held through entries are not consulted here.
     */
    public void deleteOrphanedFiles(Map<String, LocalDocumentRecord> documentRecords) {
        long startTime = Log.startTiming();
        Set<String> present = new HashSet<String>();
        for (String documentId : documentRecords.keySet()) {
            documentId = sanitizeDocumentId(documentId);
            NumberedFiles nf = documentFiles.get(documentId);
            if (nf != null) {
                present.add(documentId);
            }
        }
        Set<String> loners = new HashSet<String>();
        for (String documentId : documentFiles.keySet()) {
            if (!present.contains(documentId)) {
                loners.add(documentId);
            }
        }
        for (String documentId : loners) {
            Log.info("orphaned document data: " + documentId);
            NumberedFiles nf = documentFiles.get(documentId);
            for (int i = 0; i < nf.indexes.size(); i++) {
                File file = getNumberedFile(documentId, nf.indexes.get(i));
                Log.info("Deleting " + file + " size=" + file.length() + " that was orphaned when a document was deleted earlier but this associated file couldn't be deleted before Geneious terminated.");
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            documentFiles.remove(documentId);
        }
        // Passes a threshold of 0 when anything was deleted and 100 otherwise.
        Log.logIfSlow(startTime, loners.size() > 0 ? 0 : 100, "deleteOrphanedFiles of " + documentRecords.size() + " documents of which " + documentFiles.size() + " have file data. Deleted=" + loners.size());
    }

    /**
     * One per file name handed out by acquireFile. Its path is used for the final deletion, and
     * its list holds one FileReference for each acquireFile call.
     */
    private class FileEntry {
        String path;
        private boolean markedForDeletion = false;
        private List<FileReference> references = new ArrayList<FileReference>();

        private FileEntry(File file) {
            this.path = new String(file.getPath()); // to ensure a new copy
        }

        public void addReference(String key) {
            references.add(new FileReference(key));
        }

        private class FileReference {
            private FileReference(String key) {
                // Registers a callback with GarbageCollectionNotifier for the path string. When it
                // runs, under the entries lock, it drops this reference; once none remain it
                // deletes the file if marked and removes the entry, so a later acquireFile starts
                // a fresh entry.
                GarbageCollectionNotifier.add(key, new Runnable() {
                    @Override
                    public void run() {

                        synchronized(entries) {
                            references.remove(FileReference.this);
                            if (references.isEmpty()) {

                                File file = new File(path);

                                if (markedForDeletion) deleteFile(file);
                                entries.remove(file.getName()); // let the garbage collection work.
                            }
                        }
                    }
                });
            }
        }

    }
}
