/*
 * Tracks each cache group's size and last access time, keyed by path string, plus a running byte
 * total that CloudDiskCache compares with the configured limit. State is written with Java
 * serialization to a tracking file in the cache root every five minutes, on stop and at JVM
 * shutdown, and it is read back on start. getEvictionCandidates picks the least recently accessed
 * groups; the caller deletes them, and removeEntry keeps the total in step.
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

/**
 * Logic for keeping track of previously accessed items on disk
 */
public class CloudDiskCacheTracker {

    /**
     * Holds the total as a Long followed by the map, written and read in that order.
     */
    private static final String LAST_ACCESSED_FILE_NAME = "last-accessed-times";

    /**
     * Null until start loads it, so access, add, remove and candidate calls need start to run
     * first.
     */
    private volatile HashMap<String, CacheItemInfo> itemInfos;
    private volatile long totalBytes;

    /**
     * One Thread serves as both the periodic save task and the shutdown hook, so stop can cancel
     * and unregister both.
     */
    private Thread shutdownHook;
    private ScheduledFuture<?> saveTask;

    private static final class CacheItemInfo implements Serializable {
        long sizeBytes;
        long lastAccessedTime;

        public CacheItemInfo(long sizeBytes, long lastAccessedTime) {
            this.sizeBytes = sizeBytes;
            this.lastAccessedTime = lastAccessedTime;
        }
    }

    /**
     * Stopping first saves existing state and removes any earlier task and hook, so a second start
     * does not register duplicates.
     */
    public synchronized void start() {
        // ensure we stop if this tracker was already running
        stop();

        loadFromDisk();
        shutdownHook = new Thread(this::save);

        // Save periodically, and a final time on shutdown
        saveTask = CloudThreadUtilities.scheduleAtFixedRate(shutdownHook, 5, 5, TimeUnit.MINUTES);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Resets to empty before reading, so every failure path ends in a consistent empty tracker; a
     * null root is expected only in tests.
     */
    private synchronized void loadFromDisk() {
        this.totalBytes = 0;
        this.itemInfos = new HashMap<>();

        Path cacheRoot = CloudDiskCache.getCacheRoot();
        if (cacheRoot == null) {
            assert TestGeneious.isRunningTest();
            Logs.warning("Cloud: No CACHE_ROOT specified, cannot load previous cache sessions");
            return;
        }
        Path lastAccess = cacheRoot.resolve(LAST_ACCESSED_FILE_NAME);

        try {
            // A file created here is empty, so there is nothing to read. If it is never saved, the
            // next load fails in the ObjectInputStream constructor with EOFException, which the
            // catch below handles.
            if (createTrackingFileIfMissing(lastAccess)) return;
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(lastAccess.toFile()))) {
                totalBytes = (Long) objectInputStream.readObject();
                itemInfos = (HashMap<String, CacheItemInfo>) objectInputStream.readObject();
            }
            Logs.info(String.format("Cloud: Reloaded disk cache tracking file containing %d groups totalling %.2fmb", itemInfos.size(), totalBytes / 1E6));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Logs.warning("Cloud: Previous disk cache session could not be loaded: " + e.getMessage());

            // Deliberately throw away old cache which we couldn't read
            totalBytes = 0;
            itemInfos = new HashMap<>();
        }
    }

    private boolean createTrackingFileIfMissing(Path lastAccess) throws IOException {
        if (!Files.exists(lastAccess)) {
            Files.createDirectories(CloudDiskCache.getCacheRoot());
            Files.createFile(lastAccess);
            return true;
        }
        return false;
    }

    /**
     * Untracked groups, such as ones whose entry was lost with an unreadable tracking file, are
     * measured and added; known groups only get a new access time.
     */
    public synchronized void recordAccess(Path groupPath, ProgressListener cancelable) {
        CacheItemInfo cacheItemInfo = itemInfos.get(groupPath.toString());
        if (cacheItemInfo == null) {
            addEntry(groupPath, cancelable);
        } else {
            cacheItemInfo.lastAccessedTime = System.currentTimeMillis();
        }
    }

    /**
     * addEntry and recordAccess call each other, but the second call always lands in the branch
     * that does not recurse.
     */
    public synchronized void addEntry(Path groupPath, ProgressListener cancelable) {
        if (itemInfos.get(groupPath.toString()) != null) {
            //item already accounted for
            recordAccess(groupPath, cancelable);
        } else {
            // Size includes 512 bytes for the entry in the tracking file, with a minimum of 8192 bytes
            long sizeBytes = Math.max(8192,
                    FileUtilities.getFileOrFolderSize(groupPath.toFile(), ProgressListener.forCancelable(cancelable)) + 512);
            // A 1,000-byte group counts as max(8192, 1512) = 8192 bytes; a 100,000-byte group
            // counts as 100,512.
            long lastModified = System.currentTimeMillis();
            itemInfos.put(groupPath.toString(), new CacheItemInfo(sizeBytes, lastModified));
            totalBytes += sizeBytes;
        }
    }

    /**
     * Unknown paths are ignored, so evicting a group twice never subtracts twice.
     */
    public synchronized void removeEntry(Path groupPath) {
        CacheItemInfo cacheItemInfo = itemInfos.remove(groupPath.toString());
        if (cacheItemInfo != null) {
            totalBytes -= cacheItemInfo.sizeBytes;
        }
    }

    public synchronized void stop() {
        if (itemInfos != null && !itemInfos.isEmpty()) {
            save();
        }

        if (itemInfos != null) {
            itemInfos.clear();
        }
        totalBytes = 0;

        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
    }

    /**
     * If the tracking file is missing, for example after clearCache deleted the root, loadFromDisk
     * recreates it and also resets the in-memory state, so that empty state is what gets written.
     */
    public synchronized void save() {
        final long start = System.currentTimeMillis();
        Path cacheRoot = CloudDiskCache.getCacheRoot();
        if (cacheRoot == null) {
            return; //nothing to save as no cache location set
        }
        Path lastAccess = cacheRoot.resolve(LAST_ACCESSED_FILE_NAME);
        ObjectOutputStream objectOutputStream = null;
        try {
            try {
                if (!Files.exists(lastAccess)) {
                    loadFromDisk();
                }
                objectOutputStream = new ObjectOutputStream(new FileOutputStream(lastAccess.toFile()));
                objectOutputStream.writeObject(totalBytes);
                objectOutputStream.writeObject(itemInfos);
            } finally {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
            }
        } catch (IOException e) {
            Logs.warning("Cloud: Could not save disk cache tracking file: " + e.getMessage());
            assert false : e;
        }
        Logs.info(String.format("Cloud: Took %.2f seconds to save disk cache tracking file containing %d groups totalling %.2fmb",
                (System.currentTimeMillis() - start) / 1E3, itemInfos.size(), totalBytes / 1E6));
    }

    /**
     * A total exactly at the maximum already counts as over.
     */
    public synchronized boolean isOverLimit() {
        return totalBytes >= UserEditablePluginPreferences.cloudCacheMaxSizeBytes;
    }

    /**
     * Sorts newest first, then takes entries from the end, oldest first, until the estimate drops
     * below half the limit. With a 100 MB limit and 120 MB tracked, more than 70 MB is selected.
     * The map is unchanged until the caller evicts each path.
     */
    public synchronized List<Path> getEvictionCandidates() {
        if (!isOverLimit()) {
            return Collections.emptyList();
        }

        List<Map.Entry<String, CacheItemInfo>> entries = new ArrayList<>(itemInfos.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue().lastAccessedTime, a.getValue().lastAccessedTime));

        long enoughWhenTotalIsBelow = (long) (UserEditablePluginPreferences.cloudCacheMaxSizeBytes * 0.5d);
        List<Path> paths = new ArrayList<>(1000);
        for (long estimatedTotal = totalBytes; estimatedTotal >= enoughWhenTotalIsBelow; ) {
            Map.Entry<String, CacheItemInfo> toEvict = entries.remove(entries.size() - 1);
            estimatedTotal -= toEvict.getValue().sizeBytes;
            paths.add(Path.of(toEvict.getKey()));
        }
        return paths;
    }

    /**
     * Reads only the leading total, without a running tracker; returns 0 when the file is missing
     * or unreadable.
     */
    public static long readStoredTotalSize() {
        Path cacheRoot = CloudDiskCache.getCacheRoot();
        Path lastAccess = cacheRoot.resolve(LAST_ACCESSED_FILE_NAME);
        if (!Files.exists(lastAccess)) {
            return 0L;
        }

        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(lastAccess.toFile()))) {
            return (Long) objectInputStream.readObject();
        } catch (Exception e) {
            return 0L;
        }
    }
}
