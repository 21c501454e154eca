/*
 * Keeps an in-memory record of each cache group's size and last access time, keyed by the group's
 * path string, plus a running total that CloudDiskCache compares with the user's maximum cache
 * size. The record is loaded from a Java-serialised file under the cache root on start. It is
 * written back by a task scheduled through CloudThreadUtilities, by a shutdown hook, on stop, and
 * during eviction. getEvictionCandidates picks the least recently accessed groups until the total
 * would fall below half the limit. loadStoredSize reads only the saved total, without an instance.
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

public class CloudDiskCacheTracker {

    /**
     * Holds two serialised objects in order, the Long total and then the HashMap of items.
     * Loading, saving and loadStoredSize all depend on that order.
     */
    private static final String TRACKING_FILE_NAME = "last-accessed-times";

    /**
     * The sum of the padded sizeBytes of every tracked item. addItem and removeItem keep it in
     * step with items.
     */
    private volatile long totalSize;
    /**
     * Keys are the Path.toString() of group directories. The field is null until start first loads
     * it.
     */
    private volatile HashMap<String, CacheItemInfo> items;

    /**
     * One Thread object is both the scheduled task body and the shutdown hook, so stop can remove
     * the hook by identity.
     */
    private Thread evictionThread;
    private ScheduledFuture<?> evictionTask;

    //Date-time of last time we logged how long it takes to write the session's disk cache, for reporting purposes
    private long lastLogTime = -1;

    public CloudDiskCacheTracker() {

    }

    /**
     * Serialised inside the tracking file with the default serial version. A change to its fields
     * makes older files fail to deserialise, which loadTrackingFile treats as a reset.
     */
    private static final class CacheItemInfo implements Serializable {
        public CacheItemInfo(long sizeBytes, long lastAccessedTime) {
            this.sizeBytes = sizeBytes;
            this.lastAccessedTime = lastAccessedTime;
        }

        long sizeBytes;
        long lastAccessedTime;
    }

    public synchronized void start() {
        // Calls stop first, so a restart saves current data and cancels the previous task and hook
        // before reloading.
        stop();
        loadTrackingFile();
        evictionThread = new Thread(this::saveTrackingFile);
        // Passed to scheduleAtFixedRate with five-minute delay and period arguments, and also
        // registered to run at JVM exit.
        evictionTask = CloudThreadUtilities.scheduleAtFixedRate(evictionThread, 5, 5, TimeUnit.MINUTES);
        Runtime.getRuntime().addShutdownHook(evictionThread);
    }

    private synchronized void loadTrackingFile() {
        totalSize = 0;
        items = new HashMap<>();

        Path cacheRoot = CloudDiskCache.getCacheRoot();
        // A null root means setCacheRoot has not run, which the assertion expects only in tests;
        // tracking then starts empty.
        if (cacheRoot == null) {
            assert TestGeneious.isRunningTest();
            Logs.warning("Cloud: No CACHE_ROOT specified, cannot load previous cache sessions");
            return;
        }

        Path trackingFile = cacheRoot.resolve(TRACKING_FILE_NAME);
        try {
            // A freshly created file is empty and would fail to deserialise, so reading is skipped
            // and tracking starts from zero.
            if (ensureTrackingFile(trackingFile)) {
                return;
            }

            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(trackingFile.toFile()))) {
                totalSize = (Long) ois.readObject();
                items = (HashMap<String, CacheItemInfo>) ois.readObject();
            }
            // Any unreadable, truncated or differently typed file resets tracking to empty rather
            // than failing start. The file on disk stays until the next save overwrites it.
            Logs.info(String.format("Cloud: Reloaded disk cache tracking file containing %d groups totalling %.2fmb", items.size(), totalSize / 1_000_000D));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            //if we recognise something has gone wrong, reset the tracking data
            Logs.warning("Cloud: Previous disk cache session could not be loaded: " + e.getMessage());
            totalSize = 0;
            items = new HashMap<>();
        }
    }

    /**
     * @param trackingFile The file to check
     * @return {@code true} if {@code trackingFile} did not exist and was created by this call
     */
    private boolean ensureTrackingFile(Path trackingFile) throws IOException {
        boolean existedAlready = FileUtilities.exists(trackingFile);
        if (!existedAlready) {
            Files.createDirectories(CloudDiskCache.getCacheRoot());
            Files.createFile(trackingFile);
        }
        return !existedAlready;
    }

    public synchronized void recordAccess(Path archivePath, ProgressListener progressListener) {
        // recordAccess and addItem delegate to each other. An untracked path is added with its
        // measured size; a tracked one only gets its access time refreshed. Each delegation checks
        // the opposite case, so they cannot loop, and the lock is reentrant.
        CacheItemInfo itemInfo = items.get(archivePath.toString());
        if (itemInfo == null) {
            addItem(archivePath, progressListener);
        } else {
            itemInfo.lastAccessedTime = System.currentTimeMillis();
        }
    }

    public synchronized void addItem(Path archivePath, ProgressListener progressListener) {
        CacheItemInfo cacheItemInfo = items.get(archivePath.toString());
        if (cacheItemInfo != null) {
            recordAccess(archivePath, progressListener);  // it's already tracking this.
            return;
        }
        long sizeBytes = FileUtilities.getFileOrFolderSize(archivePath.toFile(), ProgressListener.forCancelable(progressListener));
        // Pads the measured size by 512 bytes, with an 8192-byte floor. For example, 1000 bytes
        // counts as 8192 and 10000 bytes as 10512.
        sizeBytes = Math.max(4096 * 2, sizeBytes + 512);
        long lastAccessedTime = System.currentTimeMillis();
        items.put(archivePath.toString(), new CacheItemInfo(sizeBytes, lastAccessedTime));
        totalSize += sizeBytes;
    }

    public synchronized void removeItem(Path archivePath) {
        CacheItemInfo itemRemoved = items.remove(archivePath.toString());
        if (itemRemoved != null) {
            // Subtracts the stored padded size rather than a fresh measurement, so the total
            // matches what addItem added. An unknown path changes nothing.
            totalSize -= itemRemoved.sizeBytes;
        }
    }

    public synchronized void stop() {
        // An empty map is not saved, so stopping a tracker with nothing tracked leaves the
        // existing file untouched.
        if (items != null && !items.isEmpty()) {
            saveTrackingFile();
        }
        if (items != null) {
            items.clear();
        }
        totalSize = 0;
        if (evictionTask != null) {
            // With true, a save that is running may be interrupted.
            evictionTask.cancel(true);
        }
        if (evictionThread != null) {
            Runtime.getRuntime().removeShutdownHook(evictionThread);
        }
    }

    public synchronized void saveTrackingFile() {
        long saveStartTime = System.currentTimeMillis();
        Path cacheRoot = CloudDiskCache.getCacheRoot();
        if (cacheRoot == null) {
            return;
        }
        Path trackingFile = cacheRoot.resolve(TRACKING_FILE_NAME);
        ObjectOutputStream ois = null;
        try {
            try {
                if (!FileUtilities.exists(trackingFile)) {
                    //we deleted this directory, let's recreate what we need and try again
                    loadTrackingFile();
                }
                ois = new ObjectOutputStream(new FileOutputStream(trackingFile.toFile()));
                // Written in the same order that loadTrackingFile and loadStoredSize read it back.
                ois.writeObject(totalSize);
                ois.writeObject(items);
            } finally {
                if (ois != null) {
                    ois.close();
                }
            }
        } catch (IOException e) {
            Logs.warning("Cloud: Could not save disk cache tracking file: " + e.getMessage());
            // With assertions enabled, as in tests, this fails loudly; otherwise the failure is
            // only logged.
            assert false : e;   //otherwise we will ignore it in prod.
        }
        //Only log the save duration at most once an hour, to avoid flooding the logs.
        long saveEndTime = System.currentTimeMillis();
        // Logs at most once an hour. Because lastLogTime starts at -1, the first save always logs.
        if (saveEndTime - lastLogTime > TimeUnit.MINUTES.toMillis(60)) {
            Logs.info(String.format("Cloud: Took %.2f seconds to save disk cache tracking file containing %d groups totalling %.2fmb", ((saveEndTime - saveStartTime) / 1000D), items.size(), totalSize / 1_000_000D));
            lastLogTime = saveEndTime;
        }
    }

    public synchronized boolean isOverLimit() {
        // Reaching the limit exactly already counts as over.
        return totalSize >= UserEditablePluginPreferences.maxCacheSize;
    }

    public synchronized List<Path> getEvictionCandidates() {
        if (!isOverLimit()) {
            return Collections.emptyList();
        }
        List<Map.Entry<String, CacheItemInfo>> entries = new ArrayList<>(items.entrySet());
        // Sorted newest first, so removing from the end of the list takes the least recently
        // accessed group.
        entries.sort((o1, o2) -> Long.compare(o2.getValue().lastAccessedTime, o1.getValue().lastAccessedTime));
        // Example: with a 1000 MB limit and a 1000 MB total, the target is 500 MB, and groups are
        // taken oldest first until the remainder is under 500 MB.
        long sizeTarget = (long) (UserEditablePluginPreferences.maxCacheSize * 0.5);
        //evict the least recently accessed groups until the cache is below half its limit
        List<Path> retList = new ArrayList<>(1000);
        long evictedSize = totalSize;
        while (evictedSize >= sizeTarget) {
            Map.Entry<String, CacheItemInfo> last = entries.remove(entries.size() - 1);
            evictedSize -= last.getValue().sizeBytes;
            retList.add(Path.of(last.getKey()));
        }

        return retList;
    }

    /**
     * Reads only the first object, the total, without loading items or starting a tracker. A
     * missing or unreadable file yields 0.
     */
    public static long loadStoredSize() {
        Path trackingFile = CloudDiskCache.getCacheRoot().resolve(TRACKING_FILE_NAME);
        if (!FileUtilities.exists(trackingFile)) {
            return 0;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(trackingFile.toFile()))) {
            return (Long) ois.readObject();
        } catch (Exception e) {
            return 0;
        }
    }
}
