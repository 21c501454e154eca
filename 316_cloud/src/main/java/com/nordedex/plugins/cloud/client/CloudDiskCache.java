/*
 * Stores cloud data on disk as cache groups, each a directory under the cache root whose location
 * comes from a CacheGroupKey. A writer calls openCacheGroup, adds data through OpenCacheGroup and
 * then calls saveCacheGroup. That call writes an XML manifest and removes the invalid marker
 * created at open, and loadCacheGroup later reads the manifest into a read-only CacheGroup. A
 * CloudDiskCacheTracker records each group's size and last access, so saving can evict the least
 * recently used groups once the configured limit is reached. The static cacheRoot must be set
 * before any key becomes a path, and open, load and evict do nothing while the cache is disabled.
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
import com.nordedex.plugins.cloud.CloudFileWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CloudDiskCache {

    /**
     * An empty file written when a group is opened and deleted only after its manifest is saved. A
     * group whose save never finished is therefore never loaded.
     */
    private static final String invalidMarkerName = "cache-group-invalid";
    /**
     * The manifest maps each stored key to a file name inside the group directory. Its presence
     * also marks a directory as a group, and OpenCacheGroup checks for it so that groups do not
     * nest.
     */
    private static final String groupFileName = "cache-group.xml";

    /**
     * Set by setCacheRoot during plugin initialisation. Every path built by CacheGroupKey, and the
     * tracker's file location, derive from it.
     */
    private static Path cacheRoot;

    /**
     * Synchronously, without time-out, clears the local cache. Optionally shows a progress as it does this.
     */
    public static void clearCache(boolean showProgress) {
        // A ProgressFrame appears only when asked for; otherwise progress goes to the empty
        // listener.
        ProgressListener progressListener = showProgress
                ? new ProgressFrame("Clearing Geneious Cloud Cache", "Local files being cleared...", GuiUtilities.getMainFrame())
                : ProgressListener.EMPTY;
        // Wraps the listener as a single subtask, so the deletion's progress spans the whole
        // range.
        CompositeProgressListener accumulatedProgress = new CompositeProgressListener(progressListener, 1);
        accumulatedProgress.beginSubtask();

        Logs.info("Clearing Geneious Cloud Cache...");
        // Deletes the whole root, including the tracker's file, without touching any tracker's
        // in-memory totals; resetCache is the variant that stops and restarts the tracker.
        FileUtilities.deleteDirectory(cacheRoot.toFile(), accumulatedProgress);
        try {
            // The root is recreated at once so that later writes find their parent directory. A
            // failure is shown in a warning dialog instead of being thrown.
            Files.createDirectories(cacheRoot);
        } catch (IOException e) {
            // log and swallow this exception - not a big deal
            e.printStackTrace();
            Dialogs.showMessageDialog("Something went wrong while trying to clear the Geneious Cloud cache, please try again later:" + e.getMessage(), "Clear Cache Failed", null, Dialogs.DialogIcon.WARNING);
        }

        Logs.info("Clearing Geneious Cloud Cache Completed...");

        accumulatedProgress.setComplete();
    }

    /**
     * One tracker per cache instance; its running total decides when reduceCacheSize evicts.
     */
    private final CloudDiskCacheTracker tracker;
    /**
     * Starts false, with the tracker not started, until setEnabled(true) is called.
     */
    private boolean enabled;

    public CloudDiskCache() {
        tracker = new CloudDiskCacheTracker();
    }

    public static Path getCacheRoot() {
        return cacheRoot;
    }

    public static void setCacheRoot(File pluginUserDirectory) {
        // Example: a user directory /u/plugin gives /u/plugin/cache. The directory itself is not
        // created here.
        cacheRoot = pluginUserDirectory.toPath().resolve("cache");
        Logs.info("Using " + cacheRoot + " to cache cloud plugin data");
    }

    /**
     * Prepares an entry in the cache for storage 
     * @param cacheGroupKey The key identifying the entry.
     * @return An Optional {@link OpenCacheGroup} representing the newly created entry in the disk cache for the given {@code cacheGroupKey}, or empty if this cache is not enabled
     * @throws IOException if something goes wrong trying to open this group, e.g. it clashes with an existing group
     */
    public Optional<OpenCacheGroup> openCacheGroup(CacheGroupKey cacheGroupKey) throws IOException {
        // Clash checks, directory creation and writing the invalid marker all happen in the
        // OpenCacheGroup constructor, and its IOException propagates to the caller.
        if (!enabled) {
            return Optional.empty();
        }
        return Optional.of(new OpenCacheGroup(cacheGroupKey));
    }

    /**
     * @param cacheGroupKey The key identifying the entry
     * @param listener progress listener
     * @return The entry in the disk cache corresponding to the given {@code cacheGroupKey}, or {@code null} if none can be loaded
     */
    public CacheGroup loadCacheGroup(CacheGroupKey cacheGroupKey, ProgressListener listener) {
        if (!enabled) {
            return null;
        }
        // Each check below returns null: a missing directory, a leftover invalid marker from an
        // unfinished save, or a missing manifest.
        Path locDir = cacheGroupKey.toPath();
        if (!FileUtilities.exists(locDir)) {
            return null;
        }
        if (FileUtilities.exists(locDir.resolve(invalidMarkerName))) {
            return null;
        }
        if (!FileUtilities.exists(locDir.resolve(groupFileName))) {
            return null;
        }
        CacheGroup group;
        try {
            // A read or parse failure is logged and turned into null rather than thrown, so
            // callers treat a corrupt group like a miss.
            group = CacheGroup.load(locDir);
        } catch (IOException | XMLSerializationException e) {
            Logs.warning("Failed to read data from cache, marking it invalid: " + e.getMessage());
            Logs.info(StringUtilities.formatStackTrace(e));
            group = null;
        }
        // Access is recorded even when loading failed. If the directory was not tracked yet, the
        // tracker adds it with a freshly measured size.
        tracker.recordAccess(locDir, listener);
        return group;

    }

    private void reduceCacheSize(ProgressListener progressListener) {
        // The unlocked check lets the common under-limit case skip the monitor. The repeat inside
        // the lock stops two concurrent savers from both evicting.
        if (!tracker.isOverLimit()) {
            return;
        }
        synchronized (this) {
            if (!tracker.isOverLimit()) {
                return;
            }
            Logs.info("Reducing cloud disk cache as it has reached limit");
            List<Path> removed;
            try {
                // Candidates are tracked path strings, oldest access first. fromPath turns each
                // back into a key and revalidates its layout. evictCacheGroup also removes each
                // one from the tracker, so the total falls as the loop runs.
                removed = tracker.getEvictionCandidates();
                ProgressListener totalProgress = ProgressListener.forCancelable(progressListener);
                for (Path loc : removed) {
                    evictCacheGroup(totalProgress, CacheGroupKey.fromPath(loc));
                }
                // Persisted once after the whole batch, not once per group.
                tracker.saveTrackingFile();
                Logs.info("Cloud disk cache size reduced successfully");
            } catch (IOException e) {
                // An IOException from any eviction aborts the remaining ones and reaches
                // saveCacheGroup's caller as an unchecked exception.
                throw new RuntimeException("Failed to clear cache", e);
            }
        }
    }

    public void saveCacheGroup(OpenCacheGroup group, ProgressListener progress) throws IOException {
        Path locDir = group.directory;
        // The manifest is written before the marker is removed. If writing fails, the marker stays
        // and loadCacheGroup keeps ignoring the group.
        Files.createDirectories(locDir);

        // Raw format writes no indentation whitespace. This matters because CacheGroup.fromXML
        // throws on any non-element content under the manifest root.
        XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
        try (OutputStream out = Files.newOutputStream(locDir.resolve(groupFileName))) {
            Element rootElement = group.toXML();
            outputter.output(rootElement, out);
        }
        Path invalidFile = locDir.resolve(invalidMarkerName);
        try {
            // A missing marker is only logged, so saving the same group twice is tolerated.
            Files.delete(invalidFile);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // well, it doesn't exist, so we're fine
            Logs.info("CACHE_GROUP_INVALID_FILENAME does not exist: " + invalidFile);
        }

        // While disabled, the files still reach disk but are neither tracked nor counted toward
        // the limit.
        if (!enabled) {
            return;
        }
        //register it as in use. This will calculate its size.
        tracker.addItem(locDir, progress);

        // Runs after the new group's size is counted, so one large save can push the total over
        // the limit and evict older groups.
        reduceCacheSize(progress);
    }

    public void evictGroup(ProgressListener progress, CacheGroup group) throws IOException {
        evictCacheGroup(progress, CacheGroupKey.fromPath(group.directory));
    }

    public void evictCacheGroup(ProgressListener progress, CacheGroupKey cacheGroupKey) throws IOException {

        if (!enabled) {
            return;
        }
        Path locDir = cacheGroupKey.toPath();
        // Tracking is dropped before the directory check, so a tracked path whose directory has
        // vanished still leaves the totals.
        tracker.removeItem(locDir);
        if (!FileUtilities.exists(locDir)) {
            return;
        }
        // A directory with neither a manifest nor a marker is refused. A key that maps to a plain
        // parent directory of other groups therefore cannot delete them.
        if (!FileUtilities.exists(locDir.resolve(groupFileName)) && !FileUtilities.exists(locDir.resolve(invalidMarkerName))) {
            throw new IOException("Cannot evict cache group " + locDir + " at it does not appear to be a cache group");
        }
        FileUtilities.deleteDirectory(locDir.toFile(), progress);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling stops the tracker, which saves non-empty data, clears it and cancels its
        // scheduled save. Enabling starts it, which reloads tracking data from disk.
        if (!enabled) {
            tracker.stop();
        } else {
            tracker.start();
        }
    }

    public void resetCache(ProgressListener progress) throws IOException {
        // The tracker is stopped first so its in-memory totals are cleared along with the files.
        // It is restarted only if enabled, and starting recreates an empty tracking file.
        tracker.stop();
        FileUtilities.deleteDirectory(cacheRoot.toFile(), progress);
        Files.createDirectories(cacheRoot);
        if (enabled) {
            tracker.start();
        }
    }

    /**
     * A non-static inner class, so it can call evictCacheGroup on its owning cache. It gathers
     * key-to-file mappings in memory until saveCacheGroup writes them out as the manifest.
     */
    public class OpenCacheGroup implements XMLSerializable {

        private final Path directory;
        private final Map<String, String> entries = new HashMap<>();

        public OpenCacheGroup(CacheGroupKey cacheGroupKey) throws IOException {
            Path newDirectory = cacheGroupKey.toPath();
            // Walks from the root down to the new directory one component at a time. An invalid
            // marker at any proper ancestor, or a manifest at any level including the target,
            // means an overlap with an existing group. Example: for root/ab/cd/uuid/name/hash,
            // markers are checked at root, ab, cd, uuid and name, and manifests at ab through
            // hash.
            Path relativeDir = cacheRoot.relativize(newDirectory);
            Path nextParent = cacheRoot;
            for (Path next : relativeDir) {
                if (FileUtilities.exists(nextParent.resolve(invalidMarkerName))) {
                    throw new IOException("CacheGroup " + cacheGroupKey + " clashes with existing invalid cache group " + cacheRoot.relativize(nextParent));
                }
                nextParent = nextParent.resolve(next);
                if (FileUtilities.exists(nextParent.resolve(groupFileName))) {
                    throw new IOException("CacheGroup " + cacheGroupKey + " clashes with existing cache group " + cacheRoot.relativize(nextParent));
                }
            }
            // A marker at the target itself means an earlier open never saved. That stale group is
            // deleted so the target can be reopened.
            if (FileUtilities.exists(newDirectory.resolve(invalidMarkerName))) {    //if invalid group already exists, delete it
                evictCacheGroup(ProgressListener.EMPTY, cacheGroupKey);
            }
            // Any directory still present here has neither a manifest nor a marker, and it is
            // rejected rather than reused.
            if (Files.isDirectory(newDirectory)) {
                //re-opening an already open group. Not sure how to handle at the moment.
                throw new IOException("CacheGroup clashes with existing cache group");
            }
            Files.createDirectories(newDirectory);

            File invalidFile = newDirectory.resolve(invalidMarkerName).toFile();
            // The marker exists before any data is stored, and only saveCacheGroup deletes it.
            com.google.common.io.Files.touch(invalidFile);
            directory = cacheGroupKey.toPath();
        }

        public void storeData(String key, String dataString) throws IOException {
            Files.createDirectories(directory);
            // Each value gets a random file name, so keys need not be valid file names. A repeated
            // key replaces the mapping, while the earlier file stays on disk.
            String storageId = UUID.randomUUID() + ".dat";     //it'd be nice to give it a family-appropriate extension
            File file = directory.resolve(storageId).toFile();
            CloudFileWriter.write(file, dataString);
            entries.put(key, storageId);
        }

        /**
         * Unlike storeData, this creates a directory under a random name and returns it for the
         * caller to fill. The manifest maps subPath to that name.
         */
        public File addFile(String subPath) throws IOException {
            String storageId = UUID.randomUUID().toString();
            entries.put(subPath, storageId);
            Path file = directory.resolve(storageId);
            Files.createDirectories(file);
            return file.toFile();
        }

        @Override
        public Element toXML() {
            // Produces a manifest element with one item per entry, carrying key and path
            // attributes; path is a name relative to the group directory. Item order follows
            // HashMap iteration, so it is unspecified.
            Element manifest = new Element("manifest");
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                Element item = new Element("item");
                manifest.addContent(item);
                item.setAttribute("key", entry.getKey());
                item.setAttribute("path", entry.getValue());
            }
            return manifest;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            throw new XMLSerializationException("Cannot fromXml an open cachegroup");
        }
    }

    /**
     * A read-only view of a saved group, built only by load from its manifest. It refuses to be
     * written back as XML.
     */
    public static class CacheGroup implements XMLSerializable {

        private final Path directory;
        private final Map<String, String> entries = new HashMap<>();

        private CacheGroup(Path directory) {
            this.directory = directory;
        }

        private static CacheGroup load(Path directory) throws IOException, XMLSerializationException {
            CacheGroup ret = new CacheGroup(directory);
            // JDOM parse errors are wrapped as XMLSerializationException, so loadCacheGroup
            // handles them together with I/O errors.
            try (BufferedReader reader = Files.newBufferedReader(directory.resolve(groupFileName))) {
                Document document = new FastSaxBuilder().build(reader);
                ret.fromXML(document.getRootElement());
            } catch (JDOMException e) {
                throw new XMLSerializationException(e);
            }
            return ret;
        }

        public Optional<File> getFile(String key) {
            String filename = entries.get(key);
            // Returns empty both for an unknown key and for a listed file that has since
            // disappeared from disk.
            if (filename == null) {
                return Optional.empty();
            }
            Path file = directory.resolve(filename);
            if (!FileUtilities.exists(file)) {
                return Optional.empty();
            }
            return Optional.of(file.toFile());
        }

        public Map<String, File> getFiles(Collection<String> keys) {
            Map<String, File> ret = new HashMap<>();
            for (String key : keys) {
                // Keys with no file are left out of the map rather than mapped to null.
                getFile(key).ifPresent(ep -> ret.put(key, ep));
            }
            return ret;
        }

        public Map<String, File> getAllFiles() {
            Map<String, File> ret = new HashMap<>();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Unlike getFile, this does not check existence, so returned files may be missing.
                Path file = directory.resolve(entry.getValue());
                ret.put(entry.getKey(), file.toFile());
            }
            return ret;
        }

        @Override
        public Element toXML() {
            throw new RuntimeException("Cannot toXml a cachegroup");
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            // Every child must be an element; any text between items, such as indentation, throws.
            // Each item's key and path attributes are copied, and a later duplicate key overwrites
            // an earlier one.
            for (Object childObject : element.getContent()) {
                if (!(childObject instanceof Element)) {
                    throw new XMLSerializationException("Expected an element but got " + childObject.getClass());
                }
                Element child = (Element) childObject;
                String key = child.getAttributeValue("key");
                String path = child.getAttributeValue("path");
                entries.put(key, path);
            }
        }

    }

    /**
     * A unique key that can be used to identify a {@link CacheGroup}
     */
    public static class CacheGroupKey {
        private final UUID uuid;
        private final String partName;
        private final String partHash;
        private final List<String> subPath;

        public CacheGroupKey(UUID uuid, String partName, String partHash) {
            this(uuid, partName, partHash, List.of());
        }

        /**
         * Rejects "." and ".." in the name, the hash or any sub-path component before a path is
         * ever built, so a key cannot climb out of its own directory.
         */
        public CacheGroupKey(UUID uuid, String partName, String partHash, List<String> subPath) {
            this.uuid = uuid;
            this.partName = partName;
            this.partHash = partHash;
            this.subPath = subPath;
            List<String> pathComponentStrings = Stream.concat(Stream.of(partName, partHash), subPath.stream())
                .collect(Collectors.toList());
            for (String component : pathComponentStrings) {
                if (component.equals(".") || component.equals("..")) {
                    throw new IllegalArgumentException("Given cache path contains invalid characters: '" + pathComponentStrings + "'");
                }
            }
        }

        public static CacheGroupKey fromPath(Path cachePath) {
            // The inverse of toPath: relative to the root, the path must be two characters, two
            // characters, the UUID, the name, the hash, then optional sub-path components.
            // Example: root/1a/2b/<uuid starting 1a2b>/seq/abc/x gives sub-path [x]. Fewer than
            // five components, a third component that is not a UUID, or prefix directories that
            // differ from the UUID all throw.
            Path pathRelativeToCacheRoot = cacheRoot.relativize(cachePath);
            int expectedPathComponents = 5;
            int pathNameCount = pathRelativeToCacheRoot.getNameCount();
            if (pathNameCount < expectedPathComponents) {
                throw new IllegalArgumentException(
                    "Expected at least " + expectedPathComponents + " components from a cache group sub-path (UUID substring 1, UUID substring 2, the UUID itself, the part name, part hash) but path was " +
                        cachePath
                );
            }
            String expectedUuidLeading2 = pathRelativeToCacheRoot.getName(0).toString();
            String expectedUuidNext2 = pathRelativeToCacheRoot.getName(1).toString();
            String uuidSource = pathRelativeToCacheRoot.getName(2).toString();
            UUID uuid = UUID.fromString(uuidSource);
            String partName = pathRelativeToCacheRoot.getName(3).toString();
            String partHash = pathRelativeToCacheRoot.getName(4).toString();
            List<String> subPaths = new ArrayList<>();
            for (int i = 0; i < pathNameCount - expectedPathComponents; i++) {
                subPaths.add(pathRelativeToCacheRoot.getName(i + expectedPathComponents).toString());
            }

            if (!uuidSource.substring(0, 2).equals(expectedUuidLeading2) || !uuidSource.substring(2, 4).equals(expectedUuidNext2)) {
                throw new IllegalArgumentException("UUID " + uuidSource + " differed from documentID pieces " + List.of(expectedUuidLeading2, expectedUuidNext2));
            }
            return new CacheGroupKey(uuid, partName, partHash, subPaths);
        }

        public Path toPath() {
            String uuidFull = uuid.toString();
            // The first four characters of the UUID form two directory levels, so groups are split
            // into subdirectories by UUID prefix. For example, a UUID beginning 1a2b lands under
            // root/1a/2b.
            Path uuidSubs = Paths.get(uuidFull.substring(0, 2), uuidFull.substring(2, 4));
            if (uuidSubs.isAbsolute()) {
                throw new IllegalStateException("Should never happen: for some reason, the uuid substrings \"" + uuidSubs + "\" looked like an absolute Path");
            }
            Path expectedPathBase = cacheRoot.resolve(uuidSubs);
            Path pathResolved = expectedPathBase;
            List<String> pathComponentStrings = Stream.concat(Stream.of(uuidFull, partName, partHash), subPath.stream())
                    .collect(Collectors.toList());
            // The UUID, name, hash and sub-path are re-checked here and appended one component at
            // a time.
            for (String possibleInvalid : pathComponentStrings) {
                if (possibleInvalid.equals(".") || possibleInvalid.equals("..")) {
                    throw new IllegalArgumentException("Given cache path contains invalid characters: '" + possibleInvalid + "'");
                }
                pathResolved = pathResolved.resolve(possibleInvalid);
            }
            // A second guard: the normalised result must still lie under the UUID prefix
            // directories.
            if (!pathResolved.normalize().startsWith(expectedPathBase.normalize())) {
                // extra check for robustness.
                throw new IllegalArgumentException("Given cache path contained invalid characters, expected to start with '" + expectedPathBase.normalize() + "', but got: " + pathResolved.normalize());
            }
            return pathResolved;
        }

        @Override
        public String toString() {
            // Gives, for example, [uuid, name, hash, sub1]; the clash messages in OpenCacheGroup
            // use it.
            return Stream.concat(Stream.of(uuid, partName, partHash), subPath.stream()).collect(Collectors.toList()).toString();
        }
    }
}
