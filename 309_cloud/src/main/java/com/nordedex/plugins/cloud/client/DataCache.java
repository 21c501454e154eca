/*
 * Stores cloud data on disk as cache groups: directories under a shared root, each holding item
 * files plus an XML manifest that maps caller keys to those files. A writer gets an OpenCacheGroup
 * from openCacheGroup, fills it with putData or createItemFile, and then passes it to
 * saveCacheGroup. The group carries an invalid marker file from creation until its manifest is
 * written, and getCacheGroup returns a read-only CacheGroup only once that marker is gone. Saves
 * and reads are reported to a DataCacheTracker, which picks the least recently used groups for
 * eviction when the size limit is reached.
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
import com.nordedex.plugins.cloud.FileElementProvider;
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

public class DataCache {
    /**
     * When this file is present in a group directory, the group is unfinished or unusable;
     * getCacheGroup ignores such groups and openCacheGroup replaces them.
     */
    private static final String INVALID_MARKER_FILENAME = "cache-group-invalid";
    private static final String GROUP_FILENAME = "cache-group.xml";

    /**
     * Shared by all instances and by DataCacheTracker. It must be set through setCacheRoot before
     * any group is resolved, because every path is built from it.
     */
    private static Path cacheRoot;

    /**
     * Deletes the whole cache root and recreates it empty, optionally behind a progress window. If
     * the directory cannot be recreated, the failure is shown to the user rather than thrown.
     */
    public static void clearCache(boolean showProgress) {
        ProgressListener progress;
        if(showProgress) {
            progress = new ProgressFrame("Clearing Geneious Cloud Cache", "Local files being cleared...", GuiUtilities.getMainFrame());
        }
        else {
            progress = ProgressListener.EMPTY;
        }

        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 1);
        subProgress.beginSubtask();

        Logs.info("Clearing Geneious Cloud Cache...");
        FileUtilities.deleteDirectory(cacheRoot.toFile(), subProgress);

        try {
            Files.createDirectories(cacheRoot);
        } catch (IOException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Something went wrong while trying to clear the Geneious Cloud cache, please try again later:" + e.getMessage(), "Clear Cache Failed", null, Dialogs.DialogIcon.WARNING);
        }
        Logs.info("Clearing Geneious Cloud Cache Completed...");
        subProgress.setComplete();

    }

    public static Path getCacheRoot() {
        return cacheRoot;
    }

    public static void setCacheRoot(File rootFile) {
        // Cache data lives in a "cache" subdirectory of the given folder, not in the folder
        // itself.
        cacheRoot = rootFile.toPath().resolve("cache");
        Logs.info("Using " + cacheRoot + " to cache cloud plugin data");
    }

    private final DataCacheTracker tracker = new DataCacheTracker();
    private boolean enabled;

    /**
     * Maps key components to a directory sharded by the first component: for ["abcd1234", "seq"]
     * the result is root/ab/cd/abcd1234/seq. The first component needs at least four characters to
     * supply the two two-character shard levels.
     */
    private Path resolveGroupPath(List<String> components) {
        Preconditions.checkArgument(!components.isEmpty(), "Must provide some parts to cache correctly");
        Preconditions.checkArgument(components.get(0).length() >= 4, "First part must be at least four characters");
        String first = components.get(0);
        Path common = cacheRoot.resolve(Paths.get(first.substring(0, 2), first.substring(2, 4)));
        Path current = common;
        for (String part : components) {
            // Dot segments are refused outright, and the normalized check below also refuses any
            // component that would climb out of the shard directory.
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Given cache path contains invalid characters: '" + part + "'");
            }
            current = current.resolve(part);
        }
        if (!current.normalize().startsWith(common.normalize())) {
            throw new IllegalArgumentException("Given cache path contains invalid characters");
        }
        return current;
    }

    /**
     * Returns empty when caching is disabled. Walking from the root down to the target, it throws
     * if an ancestor holds an invalid marker or any level, the target included, already holds a
     * manifest. The isDirectory check then refuses targets that already exist, so a group cannot
     * be opened inside or above another group.
     */
    public Optional<OpenCacheGroup> openCacheGroup(List<String> components) throws IOException {
        if (!enabled) {
            return Optional.empty();
        }
        Path group = resolveGroupPath(components);

        Path relative = cacheRoot.relativize(group);
        Path current = cacheRoot;
        for (Path part : relative) {
            // The marker is checked before stepping down, so this loop tests ancestors only; a
            // marker on the target itself is handled below by eviction.
            if (Files.exists(current.resolve(INVALID_MARKER_FILENAME))) {
                throw new IOException("CacheGroup " + components + " clashes with existing invalid cache group " + cacheRoot.relativize(current));
            }
            current = current.resolve(part);
            if (Files.exists(current.resolve(GROUP_FILENAME))) {
                throw new IOException("CacheGroup " + components + " clashes with existing cache group " + cacheRoot.relativize(current));
            }
        }

        // A half-written group left at the same path is removed so it can be rebuilt.
        if (Files.exists(group.resolve(INVALID_MARKER_FILENAME))) {
            evictCacheGroup(ProgressListener.EMPTY, components);
        }

        // A directory still present here is an ancestor of other groups or not a cache group at
        // all, so it is not reused.
        if (Files.isDirectory(group)) {
            throw new IOException("CacheGroup clashes with existing cache group");
        }
        return OpenCacheGroup.create(group);
    }

    /**
     * Returns null when caching is disabled, the directory is missing, the invalid marker is
     * present, the manifest is absent, or the manifest cannot be parsed. In the last case the
     * access is still recorded with the tracker.
     */
    public CacheGroup getCacheGroup(List<String> components, ProgressListener progress) {
        if (!enabled) {
            return null;
        }
        Path group = resolveGroupPath(components);
        if (!Files.exists(group)) {
            return null;
        }
        if (Files.exists(group.resolve(INVALID_MARKER_FILENAME))) {
            return null;
        }
        if (!Files.exists(group.resolve(GROUP_FILENAME))) {
            return null;
        }
        CacheGroup cacheGroup = null;
        try {
            cacheGroup = CacheGroup.load(group);
        } catch (IOException | XMLSerializationException e) {
            Logs.warning("Failed to read data from cache, marking it invalid: " + e.getMessage());
            Logs.info(StringUtilities.formatStackTrace(e));
        }
        // Records the read as the group's latest use. If the group was not tracked yet, it is
        // added with its measured size.
        tracker.recordAccess(group, progress);
        return cacheGroup;
    }

    /**
     * Checks the limit once without locking and again inside the lock, so concurrent saves that
     * both see the cache over its limit trigger only one eviction pass.
     */
    private void reduceCacheSize(ProgressListener progress) {
        if (!tracker.isOverLimit()) {
            return;
        }

        synchronized (this) {
            if (!tracker.isOverLimit()) {
                return; // It has been done by the time we got the lock
            }

            Logs.info("Reducing cloud disk cache as it has reached limit");

            // evictPath removes each evicted path from the tracker, and the reduced state is then
            // written to the tracking file.
            List<Path> pathsToEvict = tracker.selectItemsToEvict();
            try {
                ProgressListener cancelableProgress = ProgressListener.forCancelable(progress);
                for (Path path : pathsToEvict) {
                    evictPath(cancelableProgress, path);
                }
                tracker.save();

                Logs.info("Cloud disk cache size reduced successfully");
            } catch (IOException e) {
                // Wrapped unchecked, so it reaches saveCacheGroup's caller as a RuntimeException
                // rather than an IOException.
                throw new RuntimeException("Failed to clear cache", e);
            }
        }

    }

    /**
     * Writes the manifest first and only then deletes the invalid marker, so a group interrupted
     * mid-write stays marked invalid and is not served by getCacheGroup. The data is written even
     * when caching is disabled, but tracking and the size limit apply only when it is enabled.
     */
    public void saveCacheGroup(OpenCacheGroup toSave, ProgressListener progress) throws IOException {
        Path cacheGroup = toSave.groupPath;
        Files.createDirectories(cacheGroup);

        // Raw format adds no whitespace text nodes, which CacheGroup.fromXML would reject as
        // non-element content.
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
        try (OutputStream xmlWriter = Files.newOutputStream(cacheGroup.resolve(GROUP_FILENAME))) {
            xmlOutputter.output(toSave.toXML(), xmlWriter);
        }

        Path invalidMarker = cacheGroup.resolve(INVALID_MARKER_FILENAME);
        try {
            Files.delete(invalidMarker);
        }
        catch(FileNotFoundException | NoSuchFileException e) {
            Logs.info("CACHE_GROUP_INVALID_FILENAME does not exist: " + invalidMarker);
        }
        if (!enabled) {
            return;
        }

        tracker.recordNewItem(cacheGroup, progress);

        reduceCacheSize(progress);
    }

    public void evictCacheGroup(ProgressListener progress, CacheGroup cacheGroup) throws IOException {
        evictCacheGroup(progress, List.of(cacheGroup.groupPath.toString()));
    }

    public void evictCacheGroup(ProgressListener progress, List<String> components) throws IOException {
        Path group = resolveGroupPath(components);
        evictPath(progress, group);
    }

    /**
     * Does nothing when disabled. It drops the path from the tracker first, so the tracked total
     * shrinks even when the directory is already gone. A directory holding neither a manifest nor
     * an invalid marker is refused instead of deleted.
     */
    public void evictPath(ProgressListener progress, Path groupPath) throws IOException {
        if (!enabled) {
            return;
        }
        tracker.remove(groupPath);

        if(!Files.exists(groupPath)) {
            return;
        }

        if (!(Files.exists(groupPath.resolve(GROUP_FILENAME)) || Files.exists(groupPath.resolve(INVALID_MARKER_FILENAME)))) {
            throw new IOException("Cannot evict cache group " + groupPath + " at it does not appear to be a cache group");
        }

        FileUtilities.deleteDirectory(groupPath.toFile(), progress);
    }

    /**
     * Starting the tracker reloads tracked sizes from the tracking file; stopping it saves and
     * clears them.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            tracker.stop();
        }
        else {
            tracker.start();
        }
    }

    /**
     * Stops the tracker before deleting, so its save happens first and its scheduled saves are
     * cancelled. Restarting afterwards creates a new empty tracking file, because the old one was
     * deleted with the root.
     */
    public void clearContents(ProgressListener progress) throws IOException {
        tracker.stop();
        FileUtilities.deleteDirectory(cacheRoot.toFile(), progress);
        Files.createDirectories(cacheRoot);
        if (enabled) {
            tracker.start();
        }
    }

    /**
     * Write side of a group, created only through openCacheGroup. Each caller key maps to a random
     * UUID name inside the group directory. Putting the same key twice keeps the second mapping
     * and leaves the first file on disk, unlisted.
     */
    public static class OpenCacheGroup implements XMLSerializable {
        private final Path groupPath;
        private final Map<String, String> itemPaths = new HashMap<>();

        private OpenCacheGroup(Path groupPath) {
            this.groupPath = groupPath;
        }

        private static Optional<OpenCacheGroup> create(Path groupPath) throws IOException {
            Files.createDirectories(groupPath);
            // The marker flags the group as incomplete until saveCacheGroup writes the manifest
            // and removes it.
            com.google.common.io.Files.touch(groupPath.resolve(INVALID_MARKER_FILENAME).toFile());
            return Optional.of(new OpenCacheGroup(groupPath));
        }

        public void putData(String cacheKey, String data) throws IOException {
            Files.createDirectories(groupPath);
            // Each data item is a single file named by a UUID with a .dat suffix.
            String key = UUID.randomUUID() + ".dat";
            FileElementProvider.writeAndCreate(groupPath.resolve(key).toFile(), data);
            itemPaths.put(cacheKey, key);
        }

        /**
         * Returns a fresh empty directory, not a file, for the caller to fill; the manifest
         * records its UUID name under cacheKey.
         */
        public File createItemFile(String cacheKey) throws IOException {
            String item = UUID.randomUUID().toString();
            itemPaths.put(cacheKey, item);
            Path itemPath = groupPath.resolve(item);
            Files.createDirectories(itemPath);
            return itemPath.toFile();
        }

        @Override
        public Element toXML() {
            // Paths are stored relative to the group directory, and CacheGroup resolves them
            // against that directory again.
            Element element = new Element("manifest");
            for (Map.Entry<String, String> item : itemPaths.entrySet()) {
                Element child = new Element("item");
                element.addContent(child);
                child.setAttribute("key", item.getKey());
                child.setAttribute("path", item.getValue());
            }
            return element;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            throw new XMLSerializationException("Cannot fromXml an open cachegroup");
        }
    }

    /**
     * Read side of a saved group, built only by load from its manifest.
     */
    public static class CacheGroup implements XMLSerializable {
        private final Path groupPath;
        private final Map<String, String> itemPaths = new HashMap<>();

        private CacheGroup(Path groupPath) {
            this.groupPath = groupPath;
        }

        private static CacheGroup load(Path groupPath) throws IOException, XMLSerializationException {
            CacheGroup cacheGroup = new CacheGroup(groupPath);
            try (BufferedReader reader = Files.newBufferedReader(groupPath.resolve(GROUP_FILENAME))) {
                cacheGroup.fromXML(new FastSaxBuilder().build(reader).getRootElement());
            } catch (JDOMException e) {
                throw new XMLSerializationException(e);
            }
            return cacheGroup;
        }

        /**
         * Empty when the key is unknown or its file has since disappeared from disk.
         */
        public Optional<File> getFile(String key) {
            String path = itemPaths.get(key);
            if (path == null) {
                return Optional.empty();
            }
            Path item = groupPath.resolve(path);
            if (!Files.exists(item)) {
                return Optional.empty();
            }
            return Optional.of(item.toFile());
        }

        /**
         * Keys with no existing file are left out of the map.
         */
        public Map<String, File> getFiles(Collection<String> keys) {
            Map<String, File> result = new HashMap<>();

            for (String key : keys) {
                getFile(key).ifPresent(f -> result.put(key, f));
            }

            return result;
        }

        /**
         * Unlike getFile, this returns entries without checking that the files still exist.
         */
        public Map<String, File> getAllFiles() {
            Map<String, File> files = new HashMap<>();
            for (Map.Entry<String, String> entry : itemPaths.entrySet()) {
                Path filePath = groupPath.resolve(entry.getValue());
                files.put(entry.getKey(), filePath.toFile());
            }
            return files;
        }

        @Override
        public Element toXML() {
            throw new RuntimeException("Cannot toXml a cachegroup");
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            // Only item elements are expected. Any text or other non-element child fails the load,
            // which getCacheGroup turns into a null result. A missing key or path attribute is
            // stored as null.
            for (Object o : element.getContent()) {
                if (!(o instanceof Element)) {
                    throw new XMLSerializationException("Expected an element but got " + o.getClass());
                }
                Element child = (Element) o;
                String key = child.getAttributeValue("key");
                String path = child.getAttributeValue("path");
                itemPaths.put(key, path);
            }
        }
    }
}
