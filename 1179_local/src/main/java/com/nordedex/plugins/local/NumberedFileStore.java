/*
 * Keeps copies of files in one root directory, naming each as the escaped prefix, a dot and a
 * number. The constructor scans the directory to learn which numbers each prefix already uses, and
 * store takes the next free number, hard-linking large files and copying the rest. reserveFile
 * records references that are dropped by garbage-collection notifications. release forgets numbers
 * and deletes files, but a file that still has references is only marked, and is deleted when its
 * last reference goes. The entries map is guarded by its own monitor.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.utilities.FileNameEscaper;
import com.nordedex.utilities.IntSet;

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

import com.nordedex.plugins.local.Log;

/**
 * Stores copies of files in one directory, each named by an escaped prefix and a sequence number.
 */
class NumberedFileStore {
    private File root;

    /**
     * Tracks live references to one file, keyed in entries by file name; when the last reference
     * is dropped, the entry is removed and, if release marked it, the file is deleted.
     */
    private class FileEntry {
        String path;
        private boolean deleteOnRelease = false;
        private List<Reference> references = new ArrayList<Reference>();

        private FileEntry(File f) {
            path = new String(f.getPath());
        }

        private class Reference {
            private Reference(String ref) {
                // The callback runs when the notifier reports ref as no longer used; it takes the
                // entries lock because release and reserveFile change the same entry.
                GarbageCollectionNotifier.add(ref, new Runnable() {
                    public void run() {
                        synchronized (entries) {
                            references.remove(Reference.this);
                            if (references.isEmpty()) {
                                File f = new File(path);
                                if (deleteOnRelease) {
                                    deleteQuietly(f);
                                }
                                entries.remove(f.getName());
                            }
                        }
                    }
                });
            }
        }

        public void addReference(String ref) {
            references.add(new Reference(ref));
        }
    }

    /**
     * Deletes every file that release marked, whatever references remain; the entries themselves
     * stay in the map.
     */
    public void deleteUnreferenced() {
        synchronized (entries) {
            for (FileEntry e : entries.values()) {
                if (e.deleteOnRelease) {
                    deleteQuietly(new File(e.path));
                }
            }
        }
    }

    private final Map<String, FileEntry> entries = new HashMap<String, FileEntry>();

    /**
     * Returns the file with the given name in the store and records a reference to it that is
     * dropped once the garbage collector notifies that the path is no longer used.
     */
    @SuppressWarnings({"ResultOfObjectAllocationIgnored"})
    public File reserveFile(String prefix) throws IOException {
        // The prefix is used as the file name under root as it is, neither escaped nor numbered.
        // Each call adds a reference, so a name reserved twice needs two notifications before its
        // entry is removed.
        final File result = new File(root, prefix);

        synchronized (entries) {
            FileEntry entry = entries.get(result.getName());
            if (entry == null) {
                entry = new FileEntry(result);
                entries.put(result.getName(), entry);
            }
            entry.addReference(result.getPath());
        }
        return result;
    }

    /**
     * The numbers in use for one prefix. nextNumber stays one past the largest number seen, so
     * gaps are never reused; marking 3 and then 1 leaves nextNumber at 4.
     */
    private static class SlotSet {
        private IntSet usedNumbers = new IntSet();

        private int nextNumber = 1;

        public void markUsed(int i) {
            usedNumbers.add(i);
            nextNumber = Math.max(nextNumber, i + 1);
        }
    }

    private Map<String, SlotSet> counters = new HashMap<String, SlotSet>();

    NumberedFileStore(File root) throws IOException {
        // The canonical form is what buildFile uses, so stored paths all start with it.
        this.root = root.getCanonicalFile();
        root.mkdirs();
        if (!root.exists()) {
            throw new IOException("Can't create " + root);
        }
        File[] dirFiles = root.listFiles();
        if (dirFiles == null) {
            throw new IOException("Can't list contents of " + root);
        }
        for (File dirFile : dirFiles) {
            String name = dirFile.getName();
            // The last dot splits the name, so "a.b.12" gives prefix "a.b" (after unescaping) and
            // number 12; a name with no dot or a non-integer suffix is logged and skipped.
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                Log.warning("Invalid file " + name + " in " + root + " - ignoring it");
                continue;
            }

            String prefix = FileNameEscaper.unescape(name.substring(0, dot));
            int number;
            try {
                number = Integer.parseInt(name.substring(dot + 1));
            } catch (NumberFormatException ex) {
                Log.warning("Invalid file " + name + " in " + root + " - ignoring it");
                continue;
            }
            getCounter(prefix, true).markUsed(number);
        }
    }

    private SlotSet getCounter(String prefix, boolean create) {
        SlotSet set = counters.get(prefix);
        if (set == null && create) {
            set = new SlotSet();
            counters.put(prefix, set);
        }
        return set;
    }

    /**
     * True only when f's path is the root, the escaped prefix, a dot and a number recorded as
     * used. The check is on path text, so f must be written in the same form as the canonical
     * root. For a root prefix ending in "x." and a path ending in "x.7", the suffix "7" is looked
     * up.
     */
    public boolean isStored(File f, String prefix) throws IOException {
        SlotSet slots = getCounter(prefix, false);
        if (slots == null) {
            return false;
        }
        String path = f.getPath();

        String rootPrefix = buildFile(prefix, "").getPath();
        if (!path.startsWith(rootPrefix)) {
            return false;
        }
        String suffix = path.substring(rootPrefix.length());
        try {
            int index = Integer.parseInt(suffix);
            return slots.usedNumbers.contains(index);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Numbers are taken from nextNumber upward, skipping any whose file already exists. Files over
     * 100000 bytes are hard-linked first, and the link is kept only if its length matches the
     * source; otherwise it is removed and the file copied. The number is recorded only once the
     * file is in place.
     */
    public File store(File path, String prefix, ProgressListener progress) throws IOException {
        SlotSet slots = getCounter(prefix, true);
        File target;
        for (;;) {
            int slot = slots.nextNumber++;
            target = numberedFile(prefix, slot);
            if (!target.exists()) {
                boolean success = false;
                if (path.length() > 100000) {
                    // for small files needn't use link
                    success = FileUtilities.createHardLink(path, target);
                    if (success) {
                        success = target.length() == path.length();
                        if (!success) {
                            String message = "createHardLink succeeded but sizes are " + target.length() + " and " + path.length();
                            Log.warning(message);
                            assert false : message;
                            target.delete();
                        }
                    }
                }
                if (!success) {
                    FileUtilities.copyFile(path, target, FileUtilities.TargetExistsAction.Fail, progress);
                }
                slots.usedNumbers.add(slot);
                return target;
            }
        }
    }

    private File numberedFile(String prefix, int suffix) {
        return buildFile(prefix, "" + suffix);
    }

    private File buildFile(String prefix, String suffix) {
        return new File(root, FileNameEscaper.escape(prefix) + "." + suffix);
    }

    private void deleteQuietly(File path) {
        FileUtilities.deleteFileOrDirectory(path, FileUtilities.RetryPolicy.Later);
    }

    public List<File> listStored(String prefix) {
        SlotSet slots = getCounter(prefix, false);
        if (slots == null) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<File>();
        int[] numbers = slots.usedNumbers.toArray();
        for (int number : numbers) {
            File f = numberedFile(prefix, number);
            result.add(f);
        }
        return result;
    }

    /**
     * First removes the numbers of the given paths from the prefix's set, matching by the text of
     * numberedFile, so paths must be built the same way; when no numbers remain the counter is
     * dropped and numbering for that prefix restarts at 1.
     */
    public void release(String prefix,  List<File> paths) throws IOException {
        if (paths.isEmpty()) {
            return;
        }
        SlotSet slots = getCounter(prefix, false);
        if (slots != null) {
            Set<String> paths2 = new HashSet<String>();
            for (File path : paths) {
                paths2.add(path.toString());
            }
            IntSet used = new IntSet();
            for (int usedNumber : slots.usedNumbers.toArray()) {
                File numbered = numberedFile(prefix, usedNumber);
                if (!paths2.contains(numbered.toString())) {
                    used.add(usedNumber);
                }
            }
            if (used.isEmpty()) {
                counters.remove(prefix);
            } else {
                slots.usedNumbers = used;
            }
        }

        for (File f : paths) {
            synchronized (entries) {
                FileEntry e = entries.get(f.getName());
                // A file still reserved is only marked here, and its last reference's callback
                // deletes it; an unreserved file is deleted now.
                if (e != null) {
                    // still in use: deleted once the last reference is released
                    Log.info("Still referenced when deleting " + f.getName());
                    e.deleteOnRelease = true;
                } else {
                    deleteQuietly(f);
                }
            }
        }
    }
}
