/*
 * Keeps groups of cached files on disk under one root directory, at a path built from a key:
 * two-character prefixes of a UUID, the UUID, a part name, a part hash and optional extra parts.
 * Writing a group takes these steps. openCacheGroup creates the group's directory holding an
 * invalid marker. putString and createEntryFile then add entries. writeCacheGroup writes the
 * key-to-filename manifest and deletes the marker, then records the write and may evict groups
 * picked by the tracker. getCacheGroup returns a group only when the manifest exists and no marker
 * does, and parses the manifest into a read-only CacheGroup. Each key has its own fair read-write
 * lock, and the acquire methods take locks in sorted key order. setCacheDirectory must run before
 * any other call, because every path resolves against the static root.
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
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.cloud.CachedXmlProviders;
import com.google.common.collect.MapMaker;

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
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CloudDiskCache {

    /**
     * Static, so it is shared by every instance and by CacheGroup and CacheGroupKey; while it is
     * null, any path resolution against it throws NullPointerException.
     */
    private static Path cacheDirectory;

    public static Path getCacheDirectory() {
        return cacheDirectory;
    }

    public static void setCacheDirectory(File directory) {
        // Cache data goes one level down in a "cache" subdirectory, e.g. /data/plugin becomes
        // /data/plugin/cache.
        cacheDirectory = directory.toPath().resolve("cache");
        Logs.info("Using " + cacheDirectory + " to cache cloud plugin data");
    }

    /**
     * Deletes the whole root and recreates it empty; unlike clearAll, it leaves the tracker alone.
     */
    public static void clearCache(boolean showProgress) {
        ProgressListener progress = showProgress ? new ProgressFrame(
                "Clearing Geneious Cloud Cache",
                "Local files being cleared...",
                GuiUtilities.getMainFrame()
        ) : ProgressListener.EMPTY;
        // A composite listener with a single subtask lets deleteDirectory report into that
        // subtask; setComplete at the end closes the frame when one was shown.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 1);
        compositeProgressListener.beginSubtask();
        Logs.info("Clearing Geneious Cloud Cache...");
        FileUtilities.deleteDirectory(cacheDirectory.toFile(), compositeProgressListener);
        try {
            // The empty root is recreated so that later group writes have somewhere to go; a
            // failure here is shown in a warning dialog instead of being thrown.
            Files.createDirectories(cacheDirectory);
        } catch (IOException exception) {
            exception.printStackTrace();
            Dialogs.showMessageDialog(
                    "Something went wrong while trying to clear the Geneious Cloud cache, please try again later:" + exception.getMessage(),
                    "Clear Cache Failed",
                    null,
                    Dialogs.DialogIcon.WARNING
            );
        }
        Logs.info("Clearing Geneious Cloud Cache Completed...");
        compositeProgressListener.setComplete();
    }

    /**
     * When this marker file exists in a group directory, the group is treated as incomplete:
     * readers skip it and new groups may not be opened below it.
     */
    private static final String CACHE_GROUP_INVALID_FILENAME = "cache-group-invalid";
    /**
     * Manifest that maps caller keys to entry filenames; its presence marks a directory as a
     * finished group.
     */
    private static final String CACHE_GROUP_DATA_FILENAME = "cache-group.xml";
    /**
     * Records accesses and writes, reports when the cache is over its limit and picks groups to
     * evict; setEnabled starts and stops it.
     */
    private final CloudDiskCacheTracker tracker;
    /**
     * Starts false, so opening, reading and evicting do nothing until setEnabled(true) is called.
     */
    private boolean enabled;

    public CloudDiskCache() {
        this.tracker = new CloudDiskCacheTracker();
    }

    public Optional<OpenCacheGroup> openCacheGroup(
            CacheGroupKey cacheGroupKeyComponents
    ) throws IOException {
        // When the cache is disabled, no directory or marker is created; when it is enabled, the
        // OpenCacheGroup constructor may throw IOException on a path clash.
        if(!enabled){
            return Optional.empty();
        }
        return Optional.of(new OpenCacheGroup(cacheGroupKeyComponents));
    }

    /**
     *
     * @param cacheGroupKeyComponents the key of the cache group to read
     * @param tracker a progress listener for tracking the setup of the cache group
     * @return null if the cache group doesn't exist.
     */
    public CacheGroup getCacheGroup(CacheGroupKey cacheGroupKeyComponents, ProgressListener tracker) {
        if(!enabled){
            return null;
        }
        // The group counts only if three checks pass: the directory exists, it has no invalid
        // marker and it has a manifest. If any check fails, null is returned without recording an
        // access.
        Path absolutePath = toAbsolutePath(cacheGroupKeyComponents);
        if (!FileUtilities.exists(absolutePath)) {
            return null;
        }
        if (FileUtilities.exists(absolutePath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
            return null;
        }
        if(!FileUtilities.exists(absolutePath.resolve(CACHE_GROUP_DATA_FILENAME))) {
            return null;
        }

        // If the manifest can't be read or parsed, result stays null and the error is logged, but
        // the access is still recorded below.
        CacheGroup result = null;
        try {
            result = CacheGroup.readCacheGroup(cacheGroupKeyComponents);
        } catch (IOException | XMLSerializationException e) {
            Logs.warning("Failed to read data from cache, marking it invalid: " + e.getMessage());
            Logs.info(StringUtilities.formatStackTrace(e));
        }
        this.tracker.recordAccess(cacheGroupKeyComponents, tracker);
        return result;
    }

    private void reduceCacheSize(ProgressListener listener) {
        // Double-checked: a cheap check without the lock, then a recheck inside
        // synchronized(this), so two writers that cross the limit together don't both evict.
        if (tracker.isOverLimit()) {
            synchronized (this) {
                if (tracker.isOverLimit()) {
                    Logs.info("Reducing cloud disk cache as it has reached limit");
                    // Each selected path is turned back into a key with fromPath, which throws
                    // IllegalArgumentException for a path that doesn't fit the key layout; that
                    // exception is caught per group, so one bad path doesn't stop the loop.
                    List<Path> selected = tracker.selectGroupsToEvict();
                    List<Path> failedToDelete = new ArrayList<>();
                    listener = ProgressListener.forCancelable(listener);
                    for (Path cacheGroup : selected) {
                        try {
                            evictCacheGroupKey(
                                    listener,
                                    CacheGroupKey.fromPath(cacheGroup, tracker)
                            );
                        } catch (IOException | IllegalArgumentException exception) {
                            Logs.warning("Failed to remove the cache group (" + cacheGroup  + "). Error was: " + exception.getMessage());
                            failedToDelete.add(cacheGroup);
                        }
                    }
                    // At most one dialog is shown per reduction, however many groups failed, and
                    // it is posted with invokeLater instead of being shown on the calling thread.
                    if(failedToDelete.size() > 0) {
                        ThreadUtilities.invokeLater(
                            () -> Dialogs.showMessageDialog(
                                "<html><strong>There was a problem clearing some files in your Geneious Cloud Cache.</strong><br/><br/>" + 
                                    "To ensure optimal performance when using Geneious Cloud, " + 
                                    "please clear your cloud disk cache manually via Tools > Preferences > Cloud > "+
                                    "'Clear Cache Now'.</html>",
                                "Problem Clearing Cloud Cache"
                            )
                        );
                    }
                    tracker.cacheReduced();
                    Logs.info("Cloud disk cache size reduced successfully");
                    tracker.cacheReduced();
                    Logs.info("Cloud disk cache size reduced successfully");
                }
            }
        }
    }

    /**
     * The manifest is written before the marker is deleted, so if writing fails or stops partway,
     * the marker stays and getCacheGroup keeps treating the group as absent.
     */
    public void writeCacheGroup(OpenCacheGroup cacheGroup, ProgressListener tracker) throws IOException {
        CacheGroupKey cacheGroupKey = cacheGroup.cacheGroupKey;
        ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(cacheGroupKey);
        writeLock.lock();
        try {
            Path absolutePath = toAbsolutePath(cacheGroupKey);
            Files.createDirectories(absolutePath);
            // Raw format adds no whitespace between elements, and CacheGroup.fromXML depends on
            // that because it rejects any non-element child.
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
            try (OutputStream outputStream = Files.newOutputStream(absolutePath.resolve(CACHE_GROUP_DATA_FILENAME))) {
                xmlOutputter.output(cacheGroup.toXML(), outputStream);
            }
            // Despite its name, goodCache holds the path of the invalid marker; deleting it is
            // what makes the group visible to readers.
            Path goodCache = absolutePath.resolve(CACHE_GROUP_INVALID_FILENAME);
            // A missing marker is tolerated; any other IOException propagates, and the finally
            // block still releases the write lock.
            try {
                Files.delete(goodCache);
            } catch (FileNotFoundException | NoSuchFileException e) {
                //ignore - the invalid marker does not exist and that's ok.
                Logs.info("CACHE_GROUP_INVALID_FILENAME does not exist: " + goodCache);
            }
            if(!enabled){
                return;
            }
            // The write is recorded and the size limit checked while this group's write lock is
            // still held.
            this.tracker.recordWrite(cacheGroupKey, tracker);
            reduceCacheSize(tracker);
        } finally {
            writeLock.unlock();
        }
    }

    private Path toAbsolutePath(CacheGroupKey cacheGroupKeyComponents) {
        // The key's relative path, resolved under the root, e.g. root/1f/2e/<uuid>/<part>/<hash>.
        return cacheDirectory.resolve(cacheGroupKeyComponents.toPath());
    }

    /**
     * A cache group being written. It stays marked invalid on disk until it is passed to writeCacheGroup.
     */
    public class OpenCacheGroup implements XMLSerializable {
        /**
         * Set only after every clash check has passed and the marker has been created.
         */
        public final CacheGroupKey cacheGroupKey;

        /**
         * Maps each caller key to the generated file or directory name inside the group; toXML
         * turns it into the manifest.
         */
        private final Map<String, String> files = new HashMap<>();

        public OpenCacheGroup(CacheGroupKey cacheGroupKeyComponents) throws IOException {
            Path cacheGroupKeySubPath = cacheGroupKeyComponents.toPath();
            Path absoluteCacheGroupPath = cacheDirectory.resolve(cacheGroupKeySubPath);

            // Start at the cache root, as we will be walking down the path directories
            Path currentDir = cacheDirectory;
            // Walks down one component at a time. Before each step it checks the current directory
            // for an invalid marker, and after the step it checks for a manifest. So a new group
            // can't sit below a finished group or below an invalid one, starting with the root
            // itself. Example: for 1f/2e/u/n/h, a manifest in 1f/2e/u/n throws.
            for(Path pathComponent: cacheGroupKeySubPath) {
                if (FileUtilities.exists(currentDir.resolve(CACHE_GROUP_INVALID_FILENAME))) {
                    throw new IOException("CacheGroup " + cacheGroupKeyComponents + " clashes with existing invalid cache group " + cacheDirectory.relativize(currentDir));
                }
                currentDir = currentDir.resolve(pathComponent);
                if(FileUtilities.exists(currentDir.resolve(CACHE_GROUP_DATA_FILENAME))) {
                    throw new IOException("CacheGroup " + cacheGroupKeyComponents + " clashes with existing cache group " + cacheDirectory.relativize(currentDir));
                }
            }

            // A leftover invalid group at this exact location is deleted first. This only works
            // while the cache is enabled; otherwise the eviction returns early and the directory
            // check below throws.
            if (FileUtilities.exists(absoluteCacheGroupPath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
                evictCacheGroupKey(ProgressListener.EMPTY, cacheGroupKeyComponents);
            }
            // Any directory still present at this location is a clash, including one that only
            // holds deeper groups.
            if(Files.isDirectory(absoluteCacheGroupPath)) {
                throw new IOException("CacheGroup clashes with existing cache group");
            }
            Files.createDirectories(absoluteCacheGroupPath);
            // The marker stays until writeCacheGroup deletes it, so readers ignore the group while
            // entries are being added.
            com.google.common.io.Files.touch(absoluteCacheGroupPath.resolve(CACHE_GROUP_INVALID_FILENAME).toFile());
            this.cacheGroupKey = cacheGroupKeyComponents;
        }

        public void putString(String key, String value) throws IOException {
            Path absolutePath = CloudDiskCache.this.toAbsolutePath(cacheGroupKey);
            Files.createDirectories(absolutePath);
            // Each value gets its own file with a random UUID name and a ".dat" suffix; a repeated
            // key replaces the earlier mapping.
            String filename = UUID.randomUUID() + ".dat";
            CachedXmlProviders.writeStringToFile(absolutePath.resolve(filename).toFile(), value);
            files.put(key, filename);
        }

        /**
         * Creates a new directory in this cache group for the given key.
         *
         * @param key the key the directory is stored under
         * @return the created directory
         */
        public File createEntryFile(String key) throws IOException {
            Path rootCacheGroupDir = toAbsolutePath(this.cacheGroupKey);
            // The entry is a directory whose name is a bare random UUID; the mapping is recorded
            // before the directory is created.
            String newFile = UUID.randomUUID().toString();
            files.put(key, newFile);
            Path entryDirectory = rootCacheGroupDir.resolve(newFile);
            Files.createDirectories(entryDirectory);
            return entryDirectory.toFile();
        }

        @Override
        public Element toXML() {
            // Writes one item element per entry, with key and path attributes, in HashMap
            // iteration order rather than insertion order.
            Element mapElem = new Element("manifest");
            for (Map.Entry<String, String> entry : files.entrySet()) {
                Element childElem = new Element("item");
                mapElem.addContent(childElem);
                childElem.setAttribute("key", entry.getKey());
                childElem.setAttribute("path", entry.getValue());
            }
            return mapElem;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            // Open groups are only written; reading goes through CacheGroup.readCacheGroup.
            throw new XMLSerializationException("Cannot fromXml an open cachegroup");
        }
    }

    public static class CacheGroup implements XMLSerializable {

        private final CacheGroupKey cacheGroupKey;
        /**
         * Resolved once from the static root when the object is built.
         */
        private final Path directory;

        private final Map<String, String> files = new HashMap<>();

        private CacheGroup(CacheGroupKey cacheGroupKey) {
            this.cacheGroupKey = cacheGroupKey;
            directory = cacheDirectory.resolve(this.cacheGroupKey.toPath());
        }

        /**
         * This assumes there is definitely a cache group here
         *
         * @param key the cache group to read
         * @return the CacheGroup read from the cache
         * @throws IOException              if there was a problem reading the cache group data
         * @throws XMLSerializationException if the cache group data could not be parsed
         */
        private static CacheGroup readCacheGroup(CacheGroupKey key) throws IOException, XMLSerializationException {
            CacheGroup result = new CacheGroup(key);
            // If the manifest was deleted after getCacheGroup checked for it, the reader throws an
            // IOException such as NoSuchFileException; JDOM parse errors are wrapped into
            // XMLSerializationException.
            Path dataFile = cacheDirectory.resolve(key.toPath()).resolve(CACHE_GROUP_DATA_FILENAME);

            try (BufferedReader bufferedReader = Files.newBufferedReader(dataFile)) {
                result.fromXML(new FastSaxBuilder().build(bufferedReader).getRootElement());
            } catch (JDOMException e) {
                throw new XMLSerializationException(e);
            }
            return result;
        }

        /**
         * Returns a file from this cache.
         *
         * @param key the cache key to find the value for
         * @return An optional containing a file. If the optional is absent, the key is not present in the cache.
         * The caller must not modify the file
         */
        public Optional<File> getFile(String key) {
            // Empty covers two cases: the key isn't in the manifest, or it is listed but its file
            // no longer exists on disk.
            String filename = files.get(key);
            if (filename == null) {
                return Optional.empty();
            }
            Path resolve = directory.resolve(filename);
            if (!FileUtilities.exists(resolve)) {
                return Optional.empty();
            }
            return Optional.of(resolve.toFile());
        }

        /**
         * Call this when you know exactly which items you want returned. Don't ask for more things than you need.
         *
         * @param getFilesFor The keys to get the files for
         * @return a Map of each requested key that has an existing file in this cache group to that file
         */
        public Map<String, File> getFilesFor(Collection<String> getFilesFor) {
                // Keys with no existing file are left out of the map instead of being mapped to
                // null.
                Map<String, File> result = new HashMap<>();
                for (String key : getFilesFor) {
                    getFile(key).ifPresent(file -> result.put(key, file));
                }
                return result;
        }

        public Map<String, File> getFiles() {
            // Unlike getFile, this doesn't check that files exist; every manifest entry is
            // returned, even one whose file is gone.
            Map<String, File> result = new HashMap<>();
            for (Map.Entry<String, String> entry : files.entrySet()) {
                Path resolve = directory.resolve(entry.getValue());
                result.put(entry.getKey(), resolve.toFile());
            }
            return result;
        }

        @Override
        public Element toXML() {
            // A group read back from disk is read-only; manifests are written only by
            // OpenCacheGroup.
            throw new RuntimeException("Cannot toXml a cachegroup");
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            // Every child must be an element. This works because writeCacheGroup uses raw format,
            // which puts no whitespace text between items. A missing attribute is stored as null,
            // and a repeated key keeps its last path.
            for (Object o : element.getContent()) {
                if (!(o instanceof Element)) {
                    throw new XMLSerializationException("Expected an element but got " + o.getClass());
                }
                Element childElem = (Element) o;
                String key = childElem.getAttributeValue("key");
                String path = childElem.getAttributeValue("path");
                files.put(key, path);
            }
        }
    }

    /**
     * @param cacheGroupKeyComponents The key to evict
     */
    public void evictCacheGroupKey(ProgressListener tracker, CacheGroupKey cacheGroupKeyComponents) throws IOException {
        // When disabled, nothing happens, not even removal from the tracker.
        if(!enabled){
            return;
        }
        Path relativePath = cacheGroupKeyComponents.toPath();
        Path absolutePath = cacheDirectory.resolve(relativePath);
        // The tracker entry is removed before the existence check, so it goes away even when the
        // directory is already gone.
        this.tracker.removeGroup(relativePath);
        if (!FileUtilities.exists(absolutePath)) {
            return;
        }
        // Only a directory holding a manifest or an invalid marker is deleted. A directory holding
        // neither raises IOException instead of having its contents wiped.
        if (FileUtilities.exists(absolutePath.resolve(CACHE_GROUP_DATA_FILENAME))
                || FileUtilities.exists(absolutePath.resolve(CACHE_GROUP_INVALID_FILENAME))) {
            FileUtilities.deleteDirectory(absolutePath.toFile(), tracker);
            return;
        }
        throw new IOException("Cannot evict cache group " + relativePath + " at it does not appear to be a cache group");
    }

    /**
     * @param cacheGroup The cache group to evict
     */
    public void evictCacheGroup(ProgressListener tracker, CacheGroup cacheGroup) throws IOException {
        // The key is rebuilt from the relative path, so fromPath skips tracker registration, which
        // happens only for absolute paths.
        evictCacheGroupKey(tracker, CacheGroupKey.fromPath(cacheGroup.cacheGroupKey.toPath(), this.tracker));
    }

    /**
     * Both branches keep the tracker's running state matching the flag.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(!enabled){
            this.tracker.stop();
        }else {
            tracker.start();
        }
    }

    public void clearAll(ProgressListener tracker) throws IOException {
        // The tracker is stopped while the root is deleted and recreated, and restarted only when
        // enabled; if recreating the root fails, the IOException propagates and the tracker stays
        // stopped.
        this.tracker.stop();
        FileUtilities.deleteDirectory(getCacheDirectory().toFile(), tracker);
        Files.createDirectories(getCacheDirectory());
        if(enabled){
            this.tracker.start();
        }
    }

    /**
     * One lock per key. Weak values let an entry disappear once nothing else strongly references
     * its lock, after which a later call creates a fresh one.
     */
    private final Map<CacheGroupKey, ReentrantReadWriteLock> locks = new MapMaker().weakValues().concurrencyLevel(5).makeMap();
    public List<ReentrantReadWriteLock.ReadLock> acquireReadLocks(Collection<CacheGroupKey> keys) {
        // The TreeSet sorts keys by compareTo, which compares their paths, and drops duplicates.
        // Locking in one fixed order stops two callers from taking the same keys in opposite
        // orders and deadlocking. The caller must unlock every returned lock.
        return new TreeSet<>(keys).stream().map(
                key -> {
                    ReentrantReadWriteLock.ReadLock lock = getReadLock(key);
                    lock.lock();
                    return lock;
                }
        ).collect(Collectors.toList());
    }
    public ReentrantReadWriteLock.ReadLock getReadLock(CacheGroupKey key) {
        // computeIfAbsent gives concurrent callers for the same key one shared lock instance.
        return locks.computeIfAbsent(key, this::createLock).readLock();
    }
    public List<ReentrantReadWriteLock.WriteLock> acquireWriteLocks(Collection<CacheGroupKey> keys) {
        // Same sorted, deduplicated order as acquireReadLocks, for the same deadlock reason.
        return new TreeSet<>(keys).stream().map(
                key -> {
                    ReentrantReadWriteLock.WriteLock lock = getWriteLock(key);
                    lock.lock();
                    return lock;
                }
        ).collect(Collectors.toList());
    }
    public ReentrantReadWriteLock.WriteLock getWriteLock(CacheGroupKey key) {
        return locks.computeIfAbsent(key, this::createLock).writeLock();
    }

    private ReentrantReadWriteLock createLock(CacheGroupKey key) {
        // Fair mode grants the lock to waiting threads roughly in arrival order, so a steady
        // stream of readers can't starve a writer.
        return new ReentrantReadWriteLock(true);
    }

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with any other type throws
     * ClassCastException.
     */
    public static class CacheGroupKey implements Comparable {
        /**
         * The number of fixed path components, two UUID prefixes, the UUID, part name and part
         * hash, before any sub-path parts.
         */
        public static int minComponentCount = 5;

        private final UUID uuid;
        private final String partName;
        private final String partHash;
        private final List<String> subPathParts;

        public CacheGroupKey(UUID uuid, String partName, String hash) {
            this(uuid, partName, hash, List.of());
        }

        public CacheGroupKey(UUID uuid, String partName, String hash, List<String> subPathParts) {
            this.uuid = uuid;
            this.partName = partName;
            this.partHash = hash;
            this.subPathParts = subPathParts;
            // Rejects "." and ".." as the part name, the hash or any sub-part; a null part makes
            // equals throw NullPointerException. The UUID itself isn't checked here.
            List<String> forValidation = Stream.concat(
                    Stream.of(partName, hash),
                    subPathParts.stream()
            ).collect(Collectors.toList());

            for (String part : forValidation) {
                if (part.equals(".") || part.equals("..")) {
                    throw new IllegalArgumentException(
                            "Given cache path contains invalid characters: '" + forValidation + "'"
                    );
                }
            }
        }

        /**
         * Creates the cache group key from a path relative to the cache group directory. Also works with absolute paths.
         * @param subPath the directory.
         * @param tracker if the directory is an absolute path, and a tracker is provided, the
         *                directory will be registered for cache size.
         */
        public static CacheGroupKey fromPath(Path subPath, @Nullable CloudDiskCacheTracker tracker) {
            // Example: a relative path 1f/2e/<uuid>/name/hash/x gives a key with part name "name",
            // hash "hash" and sub-parts [x]. Fewer than five components throws, and
            // UUID.fromString throws IllegalArgumentException on a malformed UUID.
            Path relative = toRelativePath(subPath);
            int nameCount = relative.getNameCount();
            if (nameCount < minComponentCount) {
                throw new IllegalArgumentException("Expected at least " + minComponentCount + " components from a cache group sub-path (UUID substring 1, UUID substring 2, the UUID itself, the part name, part hash) but path was " + subPath);
            }
            String uuidPiece = relative.getName(0).toString();
            String uuidPiece2 = relative.getName(1).toString();
            String rawUUID = relative.getName(2).toString();
            UUID uuid = UUID.fromString(rawUUID);
            String partName = relative.getName(3).toString();
            String partHash = relative.getName(4).toString();
            List<String> subPathParts = new ArrayList<>();
            // Components after the fifth become the sub-path parts, in order.
            for (int i = 0; i < nameCount - minComponentCount; i++) {
                subPathParts.add(relative.getName(i + minComponentCount).toString());
            }
            // The first two components must equal the UUID's first two and next two characters,
            // e.g. raw "1f2e3d4c-..." needs "1f" and "2e".
            if (rawUUID.substring(0, 2).equals(uuidPiece) && rawUUID.substring(2, 4).equals(uuidPiece2)) {
                CacheGroupKey result = new CacheGroupKey(uuid, partName, partHash, subPathParts);
                // Registered only when the input path is absolute and a tracker is given.
                if (subPath.isAbsolute() && tracker != null) {
                    tracker.registerGroup(subPath, result);
                }
                return result;
            } else {
                throw new IllegalArgumentException("UUID " + rawUUID + " differed from documentID pieces " + List.of(uuidPiece, uuidPiece2));
            }
        }

        private static Path toRelativePath(Path subPath) {
            // Three cases: a path under the current root is made relative to it, any other
            // relative path is used as it stands, and an absolute path elsewhere is searched for
            // the cache directory.
            if (subPath.startsWith(cacheDirectory)) {
                return cacheDirectory.relativize(subPath);
            }
            if (!subPath.isAbsolute()) {
                //we don't know what this is, assume it's a relative path.
                return subPath;
            }
            //looking for the last two elements in the path. we want the cache directory component but not the sub
            //components of the cache after that.
            int indexToStartLookingForCacheDir = subPath.getNameCount() - 1 - minComponentCount;
            int startIndex = -1;
            for (int i = indexToStartLookingForCacheDir; i > 1; i--) {
                if (subPath.getName(i).toString().equals("cache") &&
                        subPath.getName(i - 1).toString().equals("com.nordedex.plugins.cloud.CloudPlugin")) {
                    startIndex = i;
                    break;
                }
            }
            if (startIndex != -1) {
                return subPath.subpath(startIndex + 1, subPath.getNameCount());
            } else {
                throw new IllegalArgumentException("Path " + subPath + " was invalid.");
            }
        }

        public Path toPath() {
            String uuid = this.uuid.toString();
            // Example: UUID "1f2e3d4c-..." gives the prefix 1f/2e, then the full UUID, part name,
            // part hash and sub-parts.
            Path uuidPath = Paths.get(uuid.substring(0, 2), uuid.substring(2, 4));
            if (uuidPath.isAbsolute()) {
                throw new IllegalStateException("Should never happen: for some reason, the uuid substrings \"" +
                        uuidPath + "\" looked like an absolute Path");
            }
            Path resolve = uuidPath;

            List<String> forValidation = Stream.concat(Stream.of(
                    uuid, partName, partHash),
                    subPathParts.stream()
            ).collect(Collectors.toList());

            // Each part is resolved in turn; "." and ".." are rejected outright.
            for (String part : forValidation) {
                if (part.equals(".") || part.equals("..")) {
                    throw new IllegalArgumentException(
                            "Given cache path contains invalid characters: '" + part + "'"
                    );
                }
                resolve = resolve.resolve(part);
            }
            // Catches parts that contain separators or are absolute. Example: part name
            // "../../../z" normalizes to z, which no longer starts with 1f/2e, so it throws.
            if (!resolve.normalize().startsWith(uuidPath.normalize())) {
                throw new IllegalArgumentException("Given cache path contained invalid characters, expected to start with '" +
                    uuidPath.normalize() + "', but got: " + resolve.normalize());
            }
            return resolve;
        }

        public int compareToKey(CacheGroupKey other) {
            // Ordering follows the on-disk path, which gives the acquire methods a fixed lock
            // order; equal keys give equal paths.
            return toPath().compareTo(other.toPath());
        }

        @Override
        public String toString() {
            // Renders as a list, e.g. "[<uuid>, name, hash, x]".
            return Stream.concat(
                    Stream.of(this.uuid, partName, partHash),
                    subPathParts.stream()
            ).collect(Collectors.toList()).toString();
        }


        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheGroupKey that = (CacheGroupKey) o;
            // Sub-parts are compared as lists, so the ArrayList built by fromPath equals the
            // List.of from the three-argument constructor when their elements match.
            return Objects.equals(uuid, that.uuid) &&
                    Objects.equals(partName, that.partName) &&
                    Objects.equals(partHash, that.partHash) &&
                    Objects.equals(subPathParts, that.subPathParts);
        }

        @Override public int hashCode() {
            // Uses the same four fields as equals, so equal keys share a hash and a lock entry.
            return Objects.hash(uuid, partName, partHash, subPathParts);
        }

        @Override
        public int compareTo(Object o) {
            // Delegates to compareToKey after the cast; a null argument throws
            // NullPointerException.
            CacheGroupKey otherKey = (CacheGroupKey) o;
            return compareToKey(otherKey);
        }
    }

}
