/*
 * Keeps an in-memory index of cache groups, keyed by path string, with each group's estimated size
 * and last access time plus a running total. The index is saved with Java serialization to a
 * tracking file in the cache root. DataCache reports saves and reads through recordNewItem and
 * recordAccess, removes groups through remove, and consults isOverLimit and selectItemsToEvict
 * when deciding what to delete. start loads the file and schedules a save every five minutes and
 * at JVM shutdown; stop saves, clears and cancels both.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.UserEditablePluginPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jebl.util.ProgressListener;

public class DataCacheTracker {
    /**
     * Stored in the cache root. It holds the total as a Long followed by the entries map, in the
     * order that loadFromDisk and readStoredTotalSize read them back.
     */
    private static final String LAST_ACCESSED_FILENAME = "last-accessed-times";

    private volatile long totalSizeBytes;
    private volatile HashMap<String, CacheItemInfo> entries;

    private Thread evictionThread;
    private ScheduledFuture<?> evictionTask;

    /**
     * Serialized inside the tracking file, so changing its fields can make earlier files
     * unreadable; loadFromDisk then starts empty.
     */
    private static final class CacheItemInfo implements Serializable {
        long sizeBytes;
        long lastAccessedTime;
        public CacheItemInfo(long sizeBytes, long lastAccessedTime) {
            this.sizeBytes = sizeBytes;
            this.lastAccessedTime = lastAccessedTime;
        }
    }

    /**
     * Calling stop first saves state and cancels any earlier schedule, so repeated starts leave
     * only one repeating save and one shutdown hook. The same Thread object serves both as the
     * scheduled task and as the hook, which lets stop unregister it.
     */
    public synchronized void start() {
        stop();
        loadFromDisk();
        evictionThread = new Thread(this::save);
        evictionTask = CloudThreadUtilities.scheduleRepeating(evictionThread, 5, 5, TimeUnit.MINUTES);
        Runtime.getRuntime().addShutdownHook(evictionThread);
    }

    /**
     * Ends with empty state when there is no root, when the tracking file does not exist yet, or
     * when the file cannot be read as the expected two objects. An existing file that was created
     * but never written hits end of stream and also resets.
     */
    private synchronized void loadFromDisk(){
        totalSizeBytes = 0;
        entries = new HashMap<>();

        Path rootPath = DataCache.getCacheRoot();
        if(rootPath == null) {
            assert TestGeneious.isRunningTest();
            Logs.warning("No CACHE_ROOT specified, cannot load previous cache sessions");
            return;
        }

        Path pathToLoad = rootPath.resolve(LAST_ACCESSED_FILENAME);
        try {
            // A newly created file is empty, so there is nothing to read.
            if(ensureTrackingFile(pathToLoad)) {
                return;
            }
            try(ObjectInputStream objectInputStream =
                    new ObjectInputStream(new FileInputStream(pathToLoad.toFile()))) {

                totalSizeBytes = (long) objectInputStream.readObject();
                entries = (HashMap<String, CacheItemInfo>) objectInputStream.readObject();
            }
            Logs.info(String.format(
                    "Reloaded cloud disk cache tracking file containing %d groups totalling %.2fmb",
                    entries.size(), totalSizeBytes / 1e6));
        }
        catch (IOException | ClassNotFoundException | ClassCastException e) {
            Logs.warning("Previous Geneious cloud cache session could not be loaded: " + e.getMessage());
            totalSizeBytes = 0;
            entries = new HashMap<>();
        }
    }

    private boolean ensureTrackingFile(Path pathToLoad) throws IOException {
        if(!Files.exists(pathToLoad)) {
            Files.createDirectories(DataCache.getCacheRoot());
            Files.createFile(pathToLoad);
            return true;
        }
        return false;
    }

    /**
     * A group not seen before is measured and added; otherwise only its access time moves forward,
     * which is what selectItemsToEvict orders by.
     */
    public synchronized void recordAccess(Path group, ProgressListener progress) {
        CacheItemInfo info = entries.get(group.toString());
        if (info == null) {
            recordNewItem(group, progress);
        }
        else {
            info.lastAccessedTime = System.currentTimeMillis();
        }
    }

    /**
     * If the group is already tracked, only its access time is refreshed and its recorded size is
     * not remeasured. Size example: a 100-byte folder counts as 8192 bytes, and a 20000-byte
     * folder counts as 20512.
     */
    public synchronized void recordNewItem(Path groupName, ProgressListener progress) {
        CacheItemInfo info = entries.get(groupName.toString());
        if (info != null) {
            // Make this the most recently used.
            recordAccess(groupName, progress);
        }
        else {
            // Folder size plus 512, counted as at least 8192 bytes.
            long length = Math.max(8192L, FileUtilities.getFileOrFolderSize(groupName.toFile(), ProgressListener.forCancelable(progress)) + 512L);
            // current time for the last accessed time.
            long lastAccessed = System.currentTimeMillis();
            // push it into our map
            entries.put(groupName.toString(), new CacheItemInfo(length, lastAccessed));
            // Track the total usage
            totalSizeBytes += length;
        }
    }

    /**
     * Unknown paths are ignored, so removing the same path twice subtracts its size only once.
     */
    public synchronized void remove(Path groupPath) {
        CacheItemInfo info = entries.remove(groupPath.toString());
        if (info != null) {
            totalSizeBytes -= info.sizeBytes;
        }
    }

    /**
     * Saving is skipped when nothing is tracked, leaving the file as it was.
     */
    public synchronized void stop() {
        //Save entries and totalSize to disk;
        if (entries != null && !entries.isEmpty()) {
            save();
        }
        if (entries != null) entries.clear();
        totalSizeBytes = 0;
        if (evictionTask != null) evictionTask.cancel(true);
        if (evictionThread != null) Runtime.getRuntime().removeShutdownHook(evictionThread);
    }

    /**
     * Runs from the repeating schedule, the shutdown hook, stop and DataCache after eviction,
     * always under the same lock as the record methods. If the tracking file was deleted,
     * loadFromDisk recreates it empty and resets the in-memory index, so the state written is
     * empty.
     */
    public synchronized void save() {
        long startTime = System.currentTimeMillis();
        Path pathToSave = DataCache.getCacheRoot().resolve(LAST_ACCESSED_FILENAME);

        ObjectOutputStream objectOutputStream = null;
        try{
            try {
                if(!Files.exists(pathToSave))loadFromDisk(); //Reload if someone deleted it.
                objectOutputStream = new ObjectOutputStream(new FileOutputStream(pathToSave.toFile()));

                objectOutputStream.writeObject(totalSizeBytes);
                objectOutputStream.writeObject(entries);

            } finally {
                if (objectOutputStream != null) objectOutputStream.close();
            }
        } catch (IOException e) {
            Logs.warning("Could not save disk cache tracking file: " + e.getMessage());
            assert false : e;
        }
        long endTime = System.currentTimeMillis();
        Logs.info(String.format(
                "Took %.2f seconds to save cloud disk cache tracking file containing %d groups totalling %.2fmb",
                (endTime - startTime) / 1000d, entries.size(), totalSizeBytes / 1e6));
    }

    /**
     * Reaching the limit exactly counts as being over it.
     */
    public synchronized boolean isOverLimit() {
        return totalSizeBytes >= UserEditablePluginPreferences.maxCacheSizeBytes;
    }

    /**
     * Sorts newest first and takes from the end, picking the oldest groups until the remaining
     * tracked size is below half the limit. With a 1000 MB limit and 1050 MB tracked, groups are
     * picked until less than 500 MB would remain. Only paths are returned; their entries leave the
     * index when DataCache.evictPath calls remove.
     */
    public synchronized List<Path> selectItemsToEvict() {
        if (!isOverLimit()) return Collections.emptyList();

        List<Map.Entry<String, CacheItemInfo>> pathToSizeSortedMapEntries = new ArrayList<>(entries.entrySet());
        pathToSizeSortedMapEntries.sort((o1, o2) ->
        {
            long time1 = o1.getValue().lastAccessedTime;
            long time2 = o2.getValue().lastAccessedTime;
            return Long.compare(time2, time1); //So we get the most ancient at the end.
        });
        // Evict items until we get back to 50% of Capacity.
        long target = (long) (UserEditablePluginPreferences.maxCacheSizeBytes * 0.5);
        long remaining = totalSizeBytes;

        List<Path> pathsToRemove = new ArrayList<>(1000);

        while (remaining >= target) {
            Map.Entry<String, CacheItemInfo> oldestItem = pathToSizeSortedMapEntries.remove(pathToSizeSortedMapEntries.size() - 1);
            pathsToRemove.add(Path.of(oldestItem.getKey()));
            remaining -= oldestItem.getValue().sizeBytes;
        }

        return pathsToRemove;
    }


    /**
     * Reads the stored total size from the tracking file, returning 0 if it is missing or unreadable.
     *
     * @return long representing the size of the cached data.
     */
    public static long readStoredTotalSize(){
        Path rootPath = DataCache.getCacheRoot();
        Path pathToToLoad = rootPath.resolve(LAST_ACCESSED_FILENAME);
        long total = 0;

        if(!Files.exists(pathToToLoad)) return total;

        // Reads only the first object, so the total is obtained without deserializing the entries
        // map.
        try(ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(pathToToLoad.toFile()))) {
            total = (long) objectInputStream.readObject();

        } catch (Exception ignored){}

        return total;
    }

}
