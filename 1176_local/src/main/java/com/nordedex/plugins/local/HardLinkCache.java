/*
 * Keeps a flat cache folder of data files, each named as an encoded key plus a numeric suffix, and
 * tracks which suffixes exist for each key. storeFile places a file there under the next free
 * suffix, hard-linking large files when links are enabled and copying otherwise; getFiles,
 * containsFile and removeFiles query or drop those entries. reserveFile hands out paths whose use
 * is tracked by garbage-collection callbacks, so removeFiles only marks a still-referenced file as
 * deleted. The last callback, or deleteUnreferenced, removes it later. The constructor rebuilds
 * the key index by parsing the names already in the folder.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.privateApi.FileSystemStatus;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.IntList;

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

class HardLinkCache {
    /**
     * Canonical form of the folder, used as the parent of every built path.
     */
    private File cacheDir;
    private boolean hardLinksEnabled = true;
    
    /**
     * Tracks the outstanding references to one cache file name; deleted means the file should go
     * once the references are gone.
     */
    private class CacheEntry {
        String path;
        private boolean deleted = false;

        private class EntryReference {
            private EntryReference(String path) {
                // Each reference registers a callback with GarbageCollectionNotifier for the
                // reserved path. When it runs, that reference is dropped; once none remain, the
                // entry leaves referencesByName and its file is deleted if it was marked. Locking
                // referencesByName orders this with reserveFile and removeFiles.
                GarbageCollectionNotifier.add(path, new Runnable() {
                    @Override
                    public void run() {
                        synchronized(referencesByName) {
                            cleanups.remove(EntryReference.this);
                            if(cleanups.isEmpty()) {
                                File file = new File(CacheEntry.this.path);
                                if(deleted)
                                    deleteFile(file);
                                referencesByName.remove(file.getName());
                            }
                        }
                    }
                });
            }
        }
        private List<EntryReference> cleanups = new ArrayList<EntryReference>();

        private CacheEntry(File file) {
            this.path = new String(file.getPath());
        }

        public void addReference(String path) {
            cleanups.add(new EntryReference(path));
        }
    }
    
    /**
     * Deletes every entry marked deleted whatever its outstanding references, logging at most
     * about once a second and for each directory; the entries stay in referencesByName.
     */
    public void deleteUnreferenced() {
        synchronized(referencesByName) {
            int unreferencedCount = 0;
            for(CacheEntry entry : referencesByName.values()) {
                if(entry.deleted) {
                    ++unreferencedCount;
                }
            }

            if(unreferencedCount > 0)
                Logs.info("Clear %,d deleted files", unreferencedCount);

            int deletedCount = 0;
            long printTime = SystemUtilities.currentTimeMillis();
            for(CacheEntry entry : referencesByName.values()) {
                if(entry.deleted) {
                    File file = new File(entry.path);
                    long currentTime = SystemUtilities.currentTimeMillis();
                    if(currentTime > printTime + 1000L || file.isDirectory()) {
                        Logs.fine("Deleted %,d of %,d files. Deleting now: %s isDirectory=" + file.isDirectory(), deletedCount, unreferencedCount, file.getPath());
                        printTime = currentTime;
                    }
                    deleteFile(file);
                    ++deletedCount;
                }
            }
        }
    }

    /**
     * Keyed by file name alone, since every reserved file sits directly in the one cache folder.
     */
    private final Map<String,CacheEntry> referencesByName = new HashMap<String,CacheEntry>();

    /**
     * Returns the path in the cache folder and adds one reference to its entry, creating the entry
     * on first use; the file itself is not created.
     */
    public File reserveFile(String filename) throws IOException {
        File ret = new File(cacheDir, filename);

        synchronized(referencesByName) {
            CacheEntry entry = referencesByName.get(ret.getName());
            if(entry == null) {
                entry = new CacheEntry(ret);
                referencesByName.put(ret.getName(), entry);
            }
            entry.addReference(ret.getPath());
        }
        return ret;
    }
    
    /**
     * indices lists the suffixes in use for one key; nextIndex stays one past the largest seen,
     * starting at 1, so adding 3 then 7 gives max(1,4)=4 and then max(4,8)=8.
     */
    private static class IndexEntry {
        private IntList indices = new IntList();
        private int nextIndex = 1;

        public void addIndex(int index) {
            indices.add(index);
            nextIndex = Math.max(nextIndex, index + 1);
        }
    }

    
    /**
     * Keyed by the decoded unique key; filled by the constructor and storeFile, pruned by
     * removeFiles and deleteOrphanedFiles.
     */
    private Map<String, IndexEntry> indexesByName = new HashMap<String, IndexEntry>();
    
    /**
     * Constructor.
     * @param dir the directory in which the files managed by this Cache will be stored.
     * @param hardLinksEnabled controls whether hard links should be used. If null this will be determined automatically.
     */
    HardLinkCache(File dir, Boolean hardLinksEnabled) throws IOException {
        // A null argument defers to FileSystemStatus for the parent folder.
        this.hardLinksEnabled = hardLinksEnabled != null ? hardLinksEnabled : new FileSystemStatus(dir.getParentFile()).isHardLinksEnabled();
        cacheDir = dir.getCanonicalFile();
        
        
        // The mkdirs result is ignored and existence checked instead, so a folder that is already
        // present is fine.
        dir.mkdirs();
        if(!dir.exists()) {
            throw new IOException("Can't create " + dir);
        }

        String[] files = dir.list();
        if(files == null) {
            throw new IOException("Can't list contents of " + dir);
        }
        // Each name is split at its last period: the part before is decoded into the key, and the
        // part after must parse as the integer suffix, so "abc.12" records 12 under the decoded
        // "abc". Names without a period or with a non-numeric suffix are logged and skipped, and
        // .DS_Store is skipped silently.
        for(String f : files) {
            if(".DS_Store".equals(f))
                continue;
            int lastPeriodPos = f.lastIndexOf('.');
            String name;
            if(lastPeriodPos < 0) {
                Logs.warning("Invalid file " + f + " in " + dir + " - ignoring it");
            }
            else {
                name = f.substring(0, lastPeriodPos);
                name = PrivateApiUtilities.fileNameDecode(name);
                String indexPart = f.substring(lastPeriodPos + 1);
                int index;
                try {
                    index = Integer.parseInt(indexPart);
                } catch(NumberFormatException e) {
                    Logs.warning("Invalid file " + f + " in " + dir + " - ignoring it");
                    continue;
                }
                
                getIndexEntry(name, true).addIndex(index);
            }
        }
    }

    private IndexEntry getIndexEntry(String name, boolean createIfNeeded) {
        IndexEntry entry= indexesByName.get(name);
        if(entry == null && createIfNeeded) {
            entry = new IndexEntry();
            indexesByName.put(name, entry);
        }
        return entry;
    }

    /**
     * True only when the text after the key's encoded prefix parses to one of its recorded
     * suffixes; an unknown key, another folder or a non-numeric tail gives false.
     */
    public boolean containsFile(File file, String uniqueKey) throws IOException {
        IndexEntry entry = getIndexEntry(uniqueKey, false);
        if(entry == null) {
            return false;
        }

        String path = file.getPath();
        String prefix = buildFile(uniqueKey, "").getPath();

        if(!path.startsWith(prefix)) {
            return false;
        }

        String indexString = path.substring(prefix.length());
        try {
            int index = Integer.parseInt(indexString);
            return entry.indices.contains(index);
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

   
    public File storeFile(File file, String uniqueKey, ProgressListener progress) throws IOException {
        // Takes the next suffix, skipping any already on disk, so suffixes for a key only grow.
        IndexEntry entry = getIndexEntry(uniqueKey, true);

        int index;
        File ret;
        do {
            index = entry.nextIndex++;
            ret = getFileForIndex(uniqueKey, index);
        } while(ret.exists());

        // large files are hard linked when enabled, otherwise copied
        boolean created = false;
        // Above 100000 bytes a hard link is tried; a link whose length differs from the source
        // counts as failed, and any leftover target is removed before falling back to a copy that
        // refuses to overwrite.
        if(hardLinksEnabled && file.length() > 100000) {
            long start = SystemUtilities.milliTime();
            Logs.fine("Creating hard link from " + file + " to " + ret + " size=" + file.length());
            created = FileUtilities.createHardLink(file, ret);
            Logs.fine("Took " + (SystemUtilities.milliTime() - start) + " ms to link from " + file + " to " + ret + " size=" + file.length());


            if(created) {
                created = ret.length() == file.length();
                if(!created) {
                    String msg = "createHardLink succeeded but sizes are " + ret.length() + " and " + file.length();
                    Logs.warning(msg);
                    assert(false) : msg;
                }
            }
            if(!created ) {
                FileUtilities.deleteFileOrDirectory(ret, FileUtilities.RetryPolicy.Now);
            }
        }

        if(!created) {
            FileUtilities.copyFile(file, ret, FileUtilities.TargetExistsAction.Fail, progress);
        }
        // The suffix is recorded only after the link or copy succeeded; if copyFile throws,
        // nextIndex has still advanced, so that suffix is not handed out again.
        entry.indices.add(index);
        return ret;
    }

    private File getFileForIndex(String uniqueKey, int index) {
        return buildFile(uniqueKey, "" + index);
    }

    /**
     * An empty extension yields the "key." prefix that containsFile compares against.
     */
    private File buildFile(String uniqueKey, String extension) {
        return new File(cacheDir, PrivateApiUtilities.fileNameEncode(uniqueKey) + "." + extension);
    }

    public List<File> getFiles(String uniqueKey) {
        // Paths are rebuilt from the recorded suffixes; an unknown key gives an empty immutable
        // list.
        IndexEntry entry = getIndexEntry(uniqueKey, false);
        if(entry == null) {
            return Collections.emptyList();
        }
        List<File> ret = new ArrayList<File>();
        for(int index : entry.indices.toIntArray()) {
            ret.add(getFileForIndex(uniqueKey, index));
        }
        return ret;
    }

    private void deleteFile(File file) {
        FileUtilities.deleteFileOrDirectory(file, FileUtilities.RetryPolicy.Later);
    }
    
    public void removeFiles(String uniqueKey, List<File> toRemove) throws IOException {
        // Drops the suffixes whose built paths equal a path in toRemove as strings, and removes
        // the key once none remain. Each file is then deleted at once or, while a reservation
        // still holds its name, only marked for later deletion. Files are handled even when the
        // key is unknown.
        if(toRemove.isEmpty()) {
            return;
        }
        IndexEntry entry = getIndexEntry(uniqueKey, false);
        if(entry != null) {
            Set<String> removing = new HashSet<String>();
            for(File r : toRemove) {
                removing.add(r.toString());
            }
            IntList newIndexes = new IntList();

            for(int i : entry.indices.toIntArray()) {
                if(!removing.contains(getFileForIndex(uniqueKey, i).toString())) {
                    newIndexes.add(i);
                }
            }

            if(newIndexes.isEmpty()) {
                indexesByName.remove(uniqueKey);
            }
            else {
                entry.indices = newIndexes;
            }
        }
        for(File file : toRemove) {
            synchronized(referencesByName) {
                CacheEntry cache = referencesByName.get(file.getName());
                if(cache != null) {
                    // still referenced, so defer deleting
                    Logs.fine("Still referenced when deleting " + file.getName());
                    cache.deleted = true;
                }
                else {
                    deleteFile(file);
                }
            }
        }
    }

    public boolean hardLinksEnabled() {
        return hardLinksEnabled;
    }

    /**
     * When storing references in our own datastructures we want to 
     * use a key that doesn't include any punctuation that will change the
     * way that the file system interprets the filename
     */
    public static String toDottedKey(String key) {
        // For example "a:b" becomes "a.b".
        return key.replace(':', '.');
    }

    /**
     * Deletes files currently stored in the cache that are not associated with any of the given documents.
     * A document can refer to multiple files.
     * @param documentsFromDatabase the documents whose files are kept
     */
    public void deleteOrphanedFiles(Map<String, Document> documentsFromDatabase) {
        long start = Logs.start();
        Set<String> needed = new HashSet<String>();

        for(String key : documentsFromDatabase.keySet()) {
            key = toDottedKey(key);
            IndexEntry entry = indexesByName.get(key);
            if(entry != null) {
                needed.add(key);
            }
        }

        Set<String> orphanedFiles = new HashSet<String>();
        for(String key : indexesByName.keySet()) {
            if(!needed.contains(key)) {
                orphanedFiles.add(key);
            }
        }

        for(String orphan : orphanedFiles) {
            Logs.info("orphaned document data: " + orphan);
            IndexEntry entry = indexesByName.get(orphan);
            for(int i = 0; i < entry.indices.size(); ++i) {
                File file = getFileForIndex(orphan, entry.indices.get(i));
                Logs.info("Deleting " + file + " size=" + file.length() + " that was orphaned when a document was deleted earlier but this associated file couldn't be deleted before Geneious terminated.");
                file.delete();
            }
            indexesByName.remove(orphan);
        }

        Logs.duration(start, orphanedFiles.size() > 0 ? 0 : 100, "deleteOrphanedFiles of " + documentsFromDatabase.size() + " documents of which " + indexesByName.size() + " have file data. Deleted=" + orphanedFiles.size());
    }
}
