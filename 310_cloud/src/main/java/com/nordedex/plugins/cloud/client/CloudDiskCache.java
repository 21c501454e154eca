/*
 * Caches cloud data on local disk as groups: directories under a shared root holding data files
 * and an XML manifest that maps entry keys to file names inside the group. A writer gets an
 * OpenCacheGroup from openCacheGroup, which creates the directory with an invalid marker. It adds
 * entries, then passes the group to saveCacheGroup, which writes the manifest and deletes the
 * marker. getCacheGroup skips groups that are still marked or have no manifest. A
 * CloudDiskCacheTracker records each group's size and last access, and saving evicts least
 * recently used groups once the tracked total reaches the limit.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.cloud.CloudElementProviders;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CloudDiskCache {

    /**
     * Present while a group is being written; readers ignore a group that still holds it, and
     * openCacheGroup deletes such a group when the same key is opened again.
     */
    private static final String CACHE_GROUP_INVALID_FILENAME = "cache-group-invalid";
    /**
     * A group counts as complete only when this manifest exists.
     */
    private static final String CACHE_GROUP_FILENAME = "cache-group.xml";

    /**
     * Deletes the whole root, tracking file included, and recreates it empty; it calls no tracker
     * method. Failure to recreate the root is shown in a warning dialog, not thrown.
     */
    public static void clearCache(boolean showProgressDialog) {
        ProgressListener progress = showProgressDialog ?
                new ProgressFrame("Clearing Geneious Cloud Cache", "Local files being cleared...", GuiUtilities.getMainFrame()) :
                ProgressListener.EMPTY;
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 1);
        compositeProgress.beginSubtask();
        Logs.info("Clearing Geneious Cloud Cache...");
        FileUtilities.deleteDirectory(cacheRoot.toFile(), compositeProgress);
        try {
            Files.createDirectories(cacheRoot);
        } catch (IOException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Something went wrong while trying to clear the Geneious Cloud cache, please try again later:" +
                            e.getMessage(), "Clear Cache Failed", null, Dialogs.DialogIcon.WARNING);
        }
        Logs.info("Clearing Geneious Cloud Cache Completed...");
        compositeProgress.setComplete();
    }

    /**
     * Null until setCacheRoot runs; the tracker checks for that.
     */
    private static Path cacheRoot;
    public static Path getCacheRoot() {
        return cacheRoot;
    }
    /**
     * The root becomes cacheDir/cache; it must be set before any group key is resolved.
     */
    public static void setCacheRoot(File cacheDir) {
        cacheRoot = cacheDir.toPath().resolve("cache");
        Logs.info("Using " + cacheRoot + " to cache cloud plugin data");
    }

    private final CloudDiskCacheTracker tracker = new CloudDiskCacheTracker();
    /**
     * False by default: until setEnabled(true) no group is opened, read, tracked or evicted.
     */
    private boolean enabled;

    /**
     * Builds root/c0c1/c2c3/part1/part2/... from the key, so ["abcdef", "x"] gives
     * root/ab/cd/abcdef/x. An empty key or a first part shorter than four characters throws
     * IllegalArgumentException.
     */
    private Path resolveGroupPath(List<String> cacheKey) {
        Preconditions.checkArgument(!cacheKey.isEmpty(), "Must provide some parts to cache correctly");
        Preconditions.checkArgument(cacheKey.get(0).length() >= 4, "First part must be at least four characters");
        String firstPart = cacheKey.get(0);
        Path groupRoot = cacheRoot.resolve(Paths.get(firstPart.substring(0, 2), firstPart.substring(2, 4)));
        Path groupPath = groupRoot;
        for (String part : cacheKey) {
            // Parts that hide .. inside a longer string, such as "a/../../..", or that are
            // absolute paths pass this test and are caught by the normalized prefix check below.
            if(part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Given cache path contains invalid characters: '" + part + '\'');
            }
            groupPath = groupPath.resolve(part);
        }
        if(!groupPath.normalize().startsWith(groupRoot.normalize())) {
            throw new IllegalArgumentException("Given cache path contained invalid characters, expected to start with '" + groupRoot.normalize() + "', but got: " + groupPath.normalize());
        }
        return groupPath;
    }

    /**
     * Empty only when disabled. Throws IOException when the group would sit inside a complete
     * group or below an unfinished one, or when its directory exists without a marker; a complete
     * group must be evicted before it can be reopened.
     */
    public Optional<OpenCacheGroup> openCacheGroup(List<String> key) throws IOException {
        if (!enabled) {
            return Optional.empty();
        }
        Path groupPath = resolveGroupPath(key);

        // For root/ab/cd/abcdef the invalid marker is checked at root, ab and cd before each step
        // down, and the manifest at ab, cd and abcdef after each step.
        Path relativePath = cacheRoot.relativize(groupPath);
        Path testPath = cacheRoot;
        for (Path part : relativePath) {
            if (Files.exists(testPath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
                throw new IOException("CacheGroup " + key + " clashes with existing invalid cache group " + cacheRoot.relativize(testPath));
            }
            testPath = testPath.resolve(part);
            if (Files.exists(testPath.resolve(CACHE_GROUP_FILENAME))) {
                throw new IOException("CacheGroup " + key + " clashes with existing cache group " + cacheRoot.relativize(testPath));
            }
        }

        // An unfinished earlier write at this exact path is deleted so the group starts over.
        if (Files.exists(groupPath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
            evictGroupKey(ProgressListener.EMPTY, key);
        }

        // Reached when the directory exists without either marker, for example when other groups
        // live beneath it.
        if (Files.isDirectory(groupPath)) {
            throw new IOException("CacheGroup clashes with existing cache group");
        }

        return OpenCacheGroup.createGroup(groupPath);
    }

    /**
     * Returns null when disabled, when the directory or manifest is missing, when the invalid
     * marker is present, or when the manifest cannot be read. A group whose manifest fails to load
     * still has its access recorded. The listener lets the tracker measure a group it has not seen
     * before.
     */
    public CacheGroup getCacheGroup(List<String> key, ProgressListener cancelable) {
        if (!enabled) {
            return null;
        }
        Path groupPath = resolveGroupPath(key);
        if(!Files.exists(groupPath)) {
            return null;
        }

        if(Files.exists(groupPath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
            return null;
        }

        if(!Files.exists(groupPath.resolve(CACHE_GROUP_FILENAME))) {
            return null;
        }

        CacheGroup cacheGroup;
        try {
            cacheGroup = CacheGroup.load(groupPath);
        } catch (IOException | XMLSerializationException e) {
            Logs.warning("Failed to read data from cache, marking it invalid: " + e.getMessage());
            Logs.info(StringUtilities.formatStackTrace(e));
            cacheGroup = null;
        }
        tracker.recordAccess(groupPath, cancelable);
        return cacheGroup;
    }

    /**
     * Read-only view of a finished group; entry paths are stored relative to the group and
     * resolved against the group directory on each lookup.
     */
    public static class CacheGroup implements XMLSerializable {
        private final Path groupPath;

        private final Map<String, String> entries = new HashMap<>();

        private CacheGroup(Path cacheGroupPath) {
            groupPath = cacheGroupPath;
        }

        private static CacheGroup load(Path groupPath) throws IOException, XMLSerializationException {
            CacheGroup o = new CacheGroup(groupPath);
            try {
                try (BufferedReader reader = Files.newBufferedReader(groupPath.resolve(CACHE_GROUP_FILENAME))) {
                    Element element = new FastSaxBuilder().build(reader).getRootElement();
                    o.fromXML(element);
                }
                return o;
            } catch (JDOMException e) {
                throw new XMLSerializationException(e);
            }
        }

        /**
         * Empty when the key is unknown or its file has since gone from disk; getAllFiles does no
         * such existence check.
         */
        public Optional<File> getFile(String cacheEntryKey) {
            String path = entries.get(cacheEntryKey);
            if (path == null) {
                return Optional.empty();
            }
            Path entryPath = groupPath.resolve(path);
            if (Files.exists(entryPath)) {
                return Optional.of(entryPath.toFile());
            }
            return Optional.empty();
        }

        public Map<String, File> getFiles(Collection<String> cacheEntryKeys) {
            Map<String, File> result = new HashMap<>();
            for (String key : cacheEntryKeys) {
                getFile(key).ifPresent(file -> {
                    result.put(key, file);
                });
            }
            return result;
        }

        public Map<String, File> getAllFiles() {
            Map<String, File> result = new HashMap<>();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                Path pathOnDisk = groupPath.resolve(entry.getValue());
                result.put(entry.getKey(), pathOnDisk.toFile());
            }
            return result;
        }

        @Override
        public Element toXML() {
            throw new RuntimeException("Cannot toXml a cachegroup");
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            for (Object req : element.getContent()) {
                if (req instanceof Element) {
                    Element reqElement = (Element) req;

                    String key = reqElement.getAttributeValue("key");
                    String cachePath = reqElement.getAttributeValue("path");
                    entries.put(key, cachePath);
                } else {
                    throw new XMLSerializationException("Expected an element but got " + req.getClass());
                }
            }
        }

    }

    public static class OpenCacheGroup implements XMLSerializable {
        private final Path groupPath;

        private final Map<String, String> entries = new HashMap<>();

        private OpenCacheGroup(Path groupPath) {
            this.groupPath = groupPath;
        }

        /**
         * Readers ignore the group until saveCacheGroup removes this marker.
         */
        private static Optional<OpenCacheGroup> createGroup(Path groupPath) throws IOException {
            Files.createDirectories(groupPath);
            //create marker that group has not been completed yet
            com.google.common.io.Files.touch(groupPath.resolve(CACHE_GROUP_INVALID_FILENAME).toFile());
            return Optional.of(new OpenCacheGroup(groupPath));
        }

        /**
         * Each value goes to a new random .dat file. Reusing a key repoints the mapping and leaves
         * the old file in the directory, unlisted.
         */
        public void putData(String cacheEntryKey, String data) throws IOException {
            Files.createDirectories(groupPath);
            String filePath = UUID.randomUUID() + ".dat";

            File dataFile = groupPath.resolve(filePath).toFile();
            CloudElementProviders.writeStringToFile(dataFile, data);
            entries.put(cacheEntryKey, filePath);
        }


        /**
         * Creates a new directory entry in this cache group.
         *
         * @param cacheEntryKey A key which can be used to retrieve this entry from the cache later
         * @return The directory to write to.
         * @throws IOException If the file system could not be accessed
         */
        public File createFileEntry(String cacheEntryKey) throws IOException {
            // The entry exists only in this map until saveCacheGroup writes the manifest.
            String filePath = UUID.randomUUID().toString();
            entries.put(cacheEntryKey, filePath);

            Path resolve = groupPath.resolve(filePath);
            Files.createDirectories(resolve);
            return resolve.toFile();
        }

        @Override
        public Element toXML() {
            // Writes one item element per entry, with key and path attributes, in the form
            // CacheGroup.fromXML reads.
            Element root = new Element("manifest");
            for (Map.Entry<String, String> modEntry : entries.entrySet()) {
                Element element = new Element("item");
                root.addContent(element);
                element.setAttribute("key", modEntry.getKey());
                element.setAttribute("path", modEntry.getValue());
            }
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            throw new XMLSerializationException("Cannot fromXml an open cachegroup");
        }

    }

    /**
     * Writes the manifest before removing the marker, so a failure in between leaves a group that
     * readers still skip. Tracking and size enforcement only run while enabled.
     */
    public void saveCacheGroup(OpenCacheGroup cacheGroup, ProgressListener cancelable) throws IOException {

        Path cacheGroupRoot = cacheGroup.groupPath;
        Files.createDirectories(cacheGroupRoot);

        XMLOutputter xmlWriter = new XMLOutputter(Format.getRawFormat());
        try (OutputStream outputStream = Files.newOutputStream(cacheGroupRoot.resolve(CACHE_GROUP_FILENAME))) {
            xmlWriter.output(cacheGroup.toXML(), outputStream);
        }

        //Remove cache-group-invalid marker file
        Path resolve = cacheGroupRoot.resolve(CACHE_GROUP_INVALID_FILENAME);
        try {
            Files.delete(resolve);
        } catch (FileNotFoundException | NoSuchFileException e) {
            Logs.info("CACHE_GROUP_INVALID_FILENAME does not exist: " + resolve);
        }

        if (!enabled) {
            return;
        }

        tracker.addEntry(cacheGroupRoot, cancelable);

        enforceSizeLimit(cancelable);
    }

    /**
     * Checks the limit without the lock first, then again inside it so that concurrent saves do
     * not both evict. Candidates are deleted oldest first until the total drops below half the
     * limit, and then the tracker state is saved; an IOException becomes a RuntimeException.
     */
    private void enforceSizeLimit(ProgressListener cancelable) {
        if (!tracker.isOverLimit()) {
            return;
        }
        synchronized (this) {
            if(!tracker.isOverLimit()) {
                return;
            }
            Logs.info("Reducing cloud disk cache as it has reached limit");
            List<Path> candidates = tracker.getEvictionCandidates();
            try {
                ProgressListener subCancelable = ProgressListener.forCancelable(cancelable);
                for (Path candidate : candidates) {
                    evictGroupPath(subCancelable, candidate);
                }
                tracker.save();
                Logs.info("Cloud disk cache size reduced successfully");
            } catch (IOException e) {
                throw new RuntimeException("Failed to clear cache", e);
            }
        }
    }

    public void evictCacheGroup(ProgressListener progress, CacheGroup cacheGroup) throws IOException {
        evictGroupPath(progress, cacheGroup.groupPath);
    }

    public void evictGroupKey(ProgressListener progress, List<String> groupKey) throws IOException {
        Path groupPath = resolveGroupPath(groupKey);
        evictGroupPath(progress, groupPath);
    }
    /**
     * No-op while disabled. The tracker entry is dropped even when the directory is already gone.
     * Only directories holding a manifest or an invalid marker are deleted; any other existing
     * directory raises IOException and is left in place.
     */
    public void evictGroupPath(ProgressListener progress, Path groupPath) throws IOException {
        if (!enabled) {
            return;
        }
        tracker.removeEntry(groupPath);

        if (!Files.exists(groupPath)) {
            return;
        }
        if (Files.exists(groupPath.resolve(CACHE_GROUP_FILENAME)) || Files.exists(groupPath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
            FileUtilities.deleteDirectory(groupPath.toFile(), progress);
        } else {
            throw new IOException("Cannot evict cache group " + groupPath + " at it does not appear to be a cache group");
        }
    }

    /**
     * Enabling makes the tracker reload its file; disabling saves its state and then clears it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(!enabled) {
            tracker.stop();
        } else {
            tracker.start();
        }
    }

    /**
     * The tracker is stopped first so its final save comes before the deletion; when restarted, it
     * finds no tracking file and starts empty.
     */
    public void clearAll(ProgressListener cancelable) throws IOException {
        tracker.stop();
        FileUtilities.deleteDirectory(cacheRoot.toFile(), cancelable);
        Files.createDirectories(cacheRoot);
        if(enabled) {
            tracker.start();
        }
    }
}
