/*
 * Keeps a per-document, per-revision disk cache of additional XML in step with the Nucleus server,
 * and reads, saves and deletes that XML. updateCache finds documents whose cache groups are
 * missing. It asks the server for their XML keys in batches, fetches the values separately for
 * each scope, and writes them into freshly evicted cache groups while holding write locks.
 * getAdditionalXml2 reads from the cache under read locks and falls back to the server. A save
 * posts the changes, then rebuilds the new revision's groups from the previous revision's cached
 * XML plus the saved deltas, and downloads whatever cannot be rebuilt.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.AdditionalXmlKeyValueInfo;
import com.nordedex.nucleus.rest.model.BulkGetAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.BulkGetAdditionalXmlRequest;
import com.nordedex.nucleus.rest.model.BulkSaveAdditionalXmlRequest;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeySelector;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeyValue;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeys;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysResponseResponse;
import com.nordedex.nucleus.rest.model.RevisionAndAdditionalXml;
import com.nordedex.plugins.cloud.CachedXmlProviders;
import com.nordedex.plugins.cloud.client.BatchStream;
import com.nordedex.plugins.cloud.client.CloudDiskCache;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.CloudSession;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.util.RuntimeIOException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class AdditionalXmlCacheSync {

    /**
     * Fills the cache for the given document-to-revision map in three progress phases weighted 1,
     * 100 and 2: find uncached documents, stream keys and values from the server, then write the
     * groups. Documents whose global and user groups both already exist are skipped entirely, and
     * throws RequestCancelledException if already cancelled on entry.
     */
    public static void updateCache(final NucleusCloudConnection connection, final NucleusClient client, ProgressListener progressListener, final Map<UUID, Long> docsToResolve) throws ClientException {
        final CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1.0D, 100.0D, 2.0D);
        if (progress.isCanceled()) {
            throw new RequestCancelledException();
        }
        progress.beginSubtask("Searching for cached document data");

        final Map<UUID, Long> filteredDocs = findUncachedDocuments(progressListener, connection, docsToResolve);
        if (filteredDocs.isEmpty()) {
            // Nothing needs downloading, so the caller's listener is marked complete before the
            // early return.
            progressListener.setProgress(1.0);
            return;
        }
        progress.beginSubtask("Downloading document data");

        // Keys are fetched for all documents first; values are then pulled lazily through the
        // combined stream while writeCacheEntries consumes it.
        final XmlKeyStreams docToXml = fetchKeyStreams(progressListener, connection, client, filteredDocs);

        final BatchStream<CloudEntry> xmlEntries = combineKeyStreams(connection, client, docToXml);
        progress.beginSubtask("Updating document cache");

        writeCacheEntries(connection, filteredDocs, xmlEntries, progress);
    }

    private static void writeCacheEntries(NucleusCloudConnection connection, Map<UUID, Long> filteredDocs, BatchStream<CloudEntry> xmlEntries, ProgressListener progress) throws ClientException {
        // Three equal subtasks: open groups, fill them, finalize them.
        final CompositeProgressListener writeProgress = new CompositeProgressListener(progress, 3);
        Map<DocumentScopeKey, CloudDiskCache.CacheGroupKey> cacheGroupKeys = createCacheEntries(connection, filteredDocs);
        // Write locks are taken for every group key before any eviction or write, and released in
        // the finally block even if a step throws, so readers using readCachedXml never see a
        // half-written group.
        final List<ReentrantReadWriteLock.WriteLock> locks = connection.diskCache.acquireWriteLocks(cacheGroupKeys.values());
        try {
            writeProgress.beginSubtask("Creating cache for document data");
            Map<DocumentScopeKey, CloudDiskCache.OpenCacheGroup> openGroups = openCacheGroups(writeProgress, connection, cacheGroupKeys);
            writeProgress.beginSubtask("Populating cache for document data");
            writeEntriesToGroups(writeProgress, xmlEntries, filteredDocs, openGroups);
            writeProgress.beginSubtask("Finalizing cached document data");
            // Finalizing must come after all entries are written; a group is only persisted by
            // writeCacheGroup once it holds its full set of keys.
            finalizeCacheGroups(connection, writeProgress, openGroups);
        } finally {
            locks.forEach(ReentrantReadWriteLock.WriteLock::unlock);
        }
    }

    private static void finalizeCacheGroups(NucleusCloudConnection connection, ProgressListener progressListener, Map<DocumentScopeKey, CloudDiskCache.OpenCacheGroup> openGroups) throws ClientException {
        final Stream<CloudDiskCache.OpenCacheGroup> openCacheGroupStream = openGroups.values().stream();
        // The stream is viewed as an Iterable so the checked IOException from writeCacheGroup can
        // be caught inside an ordinary loop. The first failure aborts the loop, and any later
        // groups are not written.
        for (CloudDiskCache.OpenCacheGroup group : (Iterable<CloudDiskCache.OpenCacheGroup>) openCacheGroupStream::iterator) {
            try {
                connection.diskCache.writeCacheGroup(group, progressListener);
            } catch (IOException e) {
                throw new ClientException("Failed to finalise additional xml cache", e);
            }
        }
    }

    private static void writeEntriesToGroups(ProgressListener progressListener, BatchStream<CloudEntry> xmlEntries, Map<UUID, Long> filteredDocs, Map<DocumentScopeKey, CloudDiskCache.OpenCacheGroup> openGroups) throws ClientException {
        // Progress reports how many distinct open groups have received at least one entry, out of
        // all open groups.
        final CompositeProgressListener progress = new CompositeProgressListener(progressListener, filteredDocs.size());
        Set<CloudDiskCache.OpenCacheGroup> found = new HashSet<>();
        while (xmlEntries.hasNext(progress)) {
            final CloudEntry entry = xmlEntries.next().getOrThrow();

            UUID documentId = entry.id;
            // The revision comes from the map of documents being written, so an entry is matched
            // to the group for the revision requested, not to any revision the server reports.
            Long revision = filteredDocs.get(entry.id);
            boolean isGlobal = entry.active;

            // Entries whose document, revision and scope have no open group (for example because
            // openCacheGroup returned empty) are silently dropped by the null check below.
            CloudDiskCache.OpenCacheGroup openCacheGroup = openGroups.get(new DocumentScopeKey(documentId, revision, isGlobal));

            try {
                if (openCacheGroup != null) {
                    // The entry's name becomes the file key inside the group and its description
                    // holds the XML text stored under it.
                    openCacheGroup.putString(entry.name, entry.description);
                    found.add(openCacheGroup);
                    progress.setProgress(found.size(), openGroups.size());
                }
            } catch (IOException e) {
                throw new ClientException("Failed to cache additional xml to disk for key " + entry.name, false);
            }
        }

    }

    private static BatchStream<CloudEntry> combineKeyStreams(NucleusCloudConnection connection, NucleusClient client, XmlKeyStreams docToXml) {
        // Global keys are fetched with scope true and user keys with scope false, and the global
        // stream is drained before the user stream in the concatenation.
        BatchStream<CloudEntry> global = fetchXmlValues(connection, client, true, BatchStream.fromIterator(docToXml.globalKeys.iterator()));
        BatchStream<CloudEntry> user = fetchXmlValues(connection, client, false, BatchStream.fromIterator(docToXml.userKeys.iterator()));
        return BatchStream.concat(List.of(global, user));
    }

    @Nonnull
    private static XmlKeyStreams fetchKeyStreams(ProgressListener progressListener, NucleusCloudConnection connection, NucleusClient client, Map<UUID, Long> filteredDocs) throws ClientException {
        // Materialises every document's key lists into a list so that both scope streams below can
        // be derived from the same data.
        List<Pair<UUID, DocumentAdditionalXmlKeys>> additionalXmlKeys = fetchDocumentKeys(connection, client, filteredDocs.keySet()).toList(progressListener);
        // Flattens each document's global keys into (document id, key) pairs; e.g. doc A with keys
        // [k1, k2] yields (A,k1),(A,k2). The user stream below does the same for user keys.
        Stream<Pair<UUID, String>> globalKeyStream = additionalXmlKeys.stream().flatMap(docXml -> docXml.getValue().getGlobalXmlKeys().stream().map(k -> new Pair<>(docXml.getKey(), k)));
        Stream<Pair<UUID, String>> userKeyStream = additionalXmlKeys.stream().flatMap(docXml -> docXml.getValue().getUserXmlKeys().stream().map(k -> new Pair<>(docXml.getKey(), k)));
        // Both values are single-use Java streams, so each may be iterated only once, which
        // combineKeyStreams does.
        return new XmlKeyStreams(globalKeyStream, userKeyStream);
    }

    @Nonnull
    private static Map<DocumentScopeKey, CloudDiskCache.CacheGroupKey> createCacheEntries(NucleusCloudConnection connection, Map<UUID, Long> filteredDocs) {
        UUID sessionId = connection.user.id;

        Map<DocumentScopeKey, CloudDiskCache.CacheGroupKey> writeLocks = new HashMap<>();
        for (Map.Entry<UUID, Long> doc : filteredDocs.entrySet()) {
            UUID docId = doc.getKey();
            Long revision = doc.getValue();


            CloudDiskCache.CacheGroupKey globalKey = createCacheEntryKey(docId, revision, true, sessionId);
            writeLocks.put(new DocumentScopeKey(docId, revision, true), globalKey);


            CloudDiskCache.CacheGroupKey userKey = createCacheEntryKey(docId, revision, false, sessionId);
            writeLocks.put(new DocumentScopeKey(docId, revision, false), userKey);

        }
        return writeLocks;
    }

    /**
     * Evicts every existing group before opening a fresh one, so a refresh replaces rather than
     * merges old content. Only groups that openCacheGroup actually returns are kept in the result.
     */
    private static Map<DocumentScopeKey, CloudDiskCache.OpenCacheGroup> openCacheGroups(ProgressListener progressListener, NucleusCloudConnection connection, Map<DocumentScopeKey, CloudDiskCache.CacheGroupKey> writeLocks2) throws ClientException {
        final Map<DocumentScopeKey, CloudDiskCache.OpenCacheGroup> openGroups = new HashMap<>();
        try {
            final CompositeProgressListener cacheListener = new CompositeProgressListener(progressListener, writeLocks2.size());
            for (Map.Entry<DocumentScopeKey, CloudDiskCache.CacheGroupKey> key : writeLocks2.entrySet()) {
                cacheListener.beginSubtask();
                final CloudDiskCache.CacheGroupKey value = key.getValue();
                connection.diskCache.evictCacheGroupKey(cacheListener, value);
                connection.diskCache.openCacheGroup(value).ifPresent(g -> openGroups.put(key.getKey(), g));
            }
        } catch (IOException e) {
            // An IOException during any eviction or open abandons the whole set; groups already
            // opened are not returned.
            throw new ClientException("Failed to create new cache group", e);
        }
        return openGroups;
    }

    @Nonnull
    private static Map<UUID, Long> findUncachedDocuments(ProgressListener progressListener, NucleusCloudConnection connection, Map<UUID, Long> docsToResolve) {
        final UUID sessionId = connection.user.id;
        // Don't fetch any groups that are already cached
        Map<UUID, Long> filteredDocs = new HashMap<>(docsToResolve);
        for (Map.Entry<UUID, Long> docToRevision : docsToResolve.entrySet()) {
            CloudDiskCache.CacheGroupKey globalKey = createCacheEntryKey(docToRevision.getKey(), docToRevision.getValue(), true, sessionId);
            CloudDiskCache.CacheGroup global = connection.diskCache.getCacheGroup(globalKey, progressListener);
            CloudDiskCache.CacheGroupKey userKey = createCacheEntryKey(docToRevision.getKey(), docToRevision.getValue(), false, sessionId);
            CloudDiskCache.CacheGroup userScoped = connection.diskCache.getCacheGroup(userKey, progressListener);
            if (global != null && userScoped != null) {
                filteredDocs.remove(docToRevision.getKey());
            }
        }
        return filteredDocs;
    }


    private static BatchStream<Pair<UUID, DocumentAdditionalXmlKeys>> fetchDocumentKeys(final NucleusCloudConnection nccs, final NucleusClient client, Collection<UUID> documentIds) {
        // Requests the key lists in windows of 10,000 ids; 25,000 documents make 3 server calls.
        // Each response map is keyed by document id string, which is parsed back to a UUID.
        return BatchStream.fromIterable(documentIds)
                .batch(10000)
                .map((Function<Collection<UUID>, BulkGetAdditionalXmlKeysRequest>) windowIds -> new BulkGetAdditionalXmlKeysRequest()
                        .clientVersion(getClientVersion())
                        .documentIds(Set.copyOf(windowIds)))
                .mapResult(windowRequest -> nccs.executeForResult(() -> client.dataManagementApi().bulkGetDocumentAdditionalXmlKeys(windowRequest).getData().getDocumentAdditionalXmlKeys().entrySet()))
                .flatMap((Function<Set, BatchStream>) windowResults -> BatchStream.fromIterable(windowResults))
                .map((Function<Map.Entry, Pair<UUID, DocumentAdditionalXmlKeys>>) entryResults -> new Pair<>(UUID.fromString((String) entryResults.getKey()),  (DocumentAdditionalXmlKeys) entryResults.getValue()));
    }

    /**
     * Turns a stream of (document, key) pairs into CloudEntry values for one scope. Pairs are sent
     * in windows of 1,000, and the isGlobal flag is passed unchanged to both the request and every
     * resulting entry.
     */
    private static BatchStream<CloudEntry> fetchXmlValues(final CloudSession session, final NucleusClient client, final boolean isGlobal, BatchStream<Pair<UUID, String>> input) {
        return input
                .batch(1_000)
                .map((Function<Collection<Pair<UUID, String>>, HashMap>) windowId -> {
                    // Groups a window by document id with keys kept in arrival order; pairs
                    // (A,k1),(A,k2),(B,k1) become {A:[k1,k2], B:[k1]}.
                    HashMap<String, Set<String>> docRequests = new HashMap<>();
                    for (Pair<UUID, String> keyEntry : windowId) {
                        docRequests.computeIfAbsent(keyEntry.getKey().toString(), (Function<String, Set<String>>) k -> new LinkedHashSet<>()).add(keyEntry.getValue());
                    }
                    return docRequests;
                })
                .mapResult(windowRequest -> session.executeForResult(() -> {
                    final BulkGetAdditionalXmlRequest request = new BulkGetAdditionalXmlRequest()
                            .clientVersion(getClientVersion())
                            .isGlobal(isGlobal)
                            .documentAdditionalXmlKeys(windowRequest);
                    return client.dataManagementApi().bulkGetDocumentAdditionalXml(request).getData().getData();
                }))
                .map(response -> {
                    // Flattens the response into one entry per returned key; keys the server
                    // leaves out produce no entry.
                    ArrayList<CloudEntry> cloudEntries = new ArrayList<>();
                    for (Map.Entry<String, List<DocumentAdditionalXmlKeyValue>> docToXml : response.entrySet()) {
                        final UUID documentId = UUID.fromString(docToXml.getKey());
                        for (DocumentAdditionalXmlKeyValue keyValue : docToXml.getValue()) {
                            cloudEntries.add(new CloudEntry(documentId, isGlobal, keyValue.getKey(), keyValue.getXml()));
                        }
                    }
                    return cloudEntries;
                })
                .flatMap(BatchStream::fromIterable);

    }

    private static String getClientVersion() {
        // The client version sent with every request is the application's major version as a
        // string.
        return Geneious.getMajorVersion().toString();
    }

    /**
     * Returns XML providers per document, in docRevisions order for cached documents, with
     * server-fetched documents appended. The isGlobal argument is the inverse of the scope used
     * underneath: readCachedXml, getDocumentXml and fetchAdditionalXmlFromServer all negate it
     * before choosing a cache group or sending it to the server.
     */
    public static Map<UUID, Map<String, ElementProvider>> getAdditionalXml2(CloudSession session, NucleusClient client, ProgressListener progress, Map<UUID, Long> docRevisions, @Nullable Set<String> selectedKeys, boolean isGlobal) throws ClientException {
        final UUID sessionId = session.getUserId();
        final CloudDiskCache cache = session.getDiskCache();
        // Yields null when a document has no revision or no cached group for that scope, which is
        // what routes the document to the server below.
        final Function<Map.Entry<UUID, Long>, Map<String, ElementProvider>> readFromCache = uvd -> {
            Long revision = docRevisions.get(uvd.getKey());
            if (revision != null) {
                final Map<String, ElementProvider> cachedXml = readCachedXml(sessionId, cache, progress, uvd.getKey(), revision, selectedKeys, isGlobal);
                return cachedXml;
            } else {
                return null;
            }
        };

        final Map<UUID, Map<String, ElementProvider>> xml = new LinkedHashMap<>();
        if (selectedKeys == null) {
            // The server is queried for every document; its result is only used when nothing is cached
            for (Map.Entry<UUID, Long> documentUrnVersionDescriptor : docRevisions.entrySet()) {
                final UUID documentId = documentUrnVersionDescriptor.getKey();
                Map<String, ElementProvider> xmlValues = Optional.ofNullable(readFromCache.apply(documentUrnVersionDescriptor))
                        .orElse(getDocumentXml(session, client, progress, documentId, null, isGlobal));
                xml.put(documentId, xmlValues);
            }
        } else {
            // With selected keys, cache hits are collected first and only the misses are fetched,
            // in partitions of 1,000; 2,500 misses make 3 requests.
            List<UUID> missingDocuments = new ArrayList<>();
            for (Map.Entry<UUID, Long> documentUrnVersionDescriptor : docRevisions.entrySet()) {
                UUID documentUrn = documentUrnVersionDescriptor.getKey();
                Map<String, ElementProvider> cached = readFromCache.apply(documentUrnVersionDescriptor);
                if (cached != null) {
                    xml.put(documentUrn, cached);
                } else {
                    missingDocuments.add(documentUrn);
                }
            }
            if (!missingDocuments.isEmpty()) {
                for (List<UUID> partition : Lists.partition(missingDocuments, 1_000)) {
                    Map<UUID, Map<String, ElementProvider>> missing = fetchAdditionalXmlFromServer(session, client, partition, selectedKeys, isGlobal);
                    xml.putAll(missing);
                }
            }
        }
        return xml;
    }

    /**
     * Asks for the same key set for every document in one request and wraps each returned XML
     * string in a temp-file provider. Every requested document starts with an empty map, so one
     * the server omits still appears in the result with no keys.
     */
    private static Map<UUID, Map<String, ElementProvider>> fetchAdditionalXmlFromServer(final CloudSession session, final NucleusClient client, final List<UUID> docsToFetch, final Set<String> keysToFetch, final boolean isGlobal) throws ClientException {
        final Map<UUID, Map<String, ElementProvider>> xml = new LinkedHashMap<>();
        Map<String, Set<String>> serverRequest = new LinkedHashMap<>();
        for (UUID id : docsToFetch) {
            serverRequest.put(id.toString(), keysToFetch);
        }
        final CloudResult<Map<String, List<DocumentAdditionalXmlKeyValue>>> result = session.executeForResult(() -> {
            final BulkGetAdditionalXmlRequest request = new BulkGetAdditionalXmlRequest()
                    .clientVersion(getClientVersion())
                    .isGlobal(!isGlobal)
                    .documentAdditionalXmlKeys(serverRequest);
            return client.dataManagementApi().bulkGetDocumentAdditionalXml(request).getData().getData();
        });
        if (result.isError()) {
            // A failed request raises its stored exception rather than returning partial results.
            throw result.getException();
        }
        docsToFetch.forEach(d -> xml.putIfAbsent(d, new LinkedHashMap<>()));
        final Map<String, List<DocumentAdditionalXmlKeyValue>> serverResponse = result.getValue();

        for (Map.Entry<String, List<DocumentAdditionalXmlKeyValue>> e : serverResponse.entrySet()) {
            String docUrn = e.getKey();
            List<DocumentAdditionalXmlKeyValue> additionalXmlValues = e.getValue();
            Map<String, ElementProvider> docXml = new LinkedHashMap<>();
            for (DocumentAdditionalXmlKeyValue additionalXmlValue : additionalXmlValues) {
                String xml1 = additionalXmlValue.getXml();
                String key = additionalXmlValue.getKey();
                docXml.put(key, createXmlProvider(docUrn, xml1));
            }
            // Replaces the empty placeholder with the server's keys for that document.
            xml.put(UUID.fromString(docUrn), docXml);
        }

        return xml;
    }

    @Nullable
    private static Map<String, ElementProvider> readCachedXml(final UUID sessionId, final CloudDiskCache cache, ProgressListener progress, final UUID vd, final long documentUrnVersionDescriptor, @Nullable Set<String> includeTheseKeys, final boolean isGlobal) {
        // The cache key's scope is built from the negated flag, so isGlobal false reads the global
        // group and true reads the user group.
        final CloudDiskCache.CacheGroupKey cacheKey = createCacheEntryKey(vd, documentUrnVersionDescriptor, !isGlobal, sessionId);
        ReentrantReadWriteLock.ReadLock readLock = cache.getReadLock(cacheKey);
        // The read lock only guards fetching the group's file map; the returned providers read
        // their files after the lock is released.
        readLock.lock();
        try {
            final CloudDiskCache.CacheGroup cacheGroup = cache.getCacheGroup(cacheKey, progress);
            if (cacheGroup != null) {
                final Map<String, File> cachedXml;
                if (includeTheseKeys == null) {
                    cachedXml = cacheGroup.getFiles();
                } else {
                    cachedXml = cacheGroup.getFilesFor(includeTheseKeys);
                }
                // Guava's transformValues returns a lazy view, so a provider is created from the
                // cached file each time a value is read. With a key filter, the map holds only
                // those selected keys that getFilesFor returns.
                return Maps.transformValues(cachedXml, given -> CachedXmlProviders.fromCachedFile(given));
            }
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * Fetches every XML value of one document for one scope, discovering its key list from the
     * server when no keys are given. Values go into a HashMap by key, so a repeated key keeps the
     * last value received.
     */
    private static Map<String, ElementProvider> getDocumentXml(final CloudSession session, final NucleusClient client, final ProgressListener cloudCancellable, final UUID documentArtifactUrn, @Nullable final List<String> allXmlKeys, final boolean isGlobal) throws ClientException {
        BatchStream<Pair<UUID, String>> documentKeyStream;
        if (allXmlKeys == null) {
            documentKeyStream = fetchXmlKeys(session, client, documentArtifactUrn, isGlobal);
        } else {
            documentKeyStream = BatchStream.fromIterable(allXmlKeys)
                    .map(key -> new Pair<>(documentArtifactUrn, key));
        }
        final BatchStream<CloudEntry> xmlEntries = fetchXmlValues(session, client, !isGlobal, documentKeyStream);

        final Map<String, ElementProvider> users = new HashMap<>();

        while (xmlEntries.hasNext(cloudCancellable)) {
            final CloudEntry entry = xmlEntries.next().getOrThrow();
            users.put(entry.name, createXmlProvider(entry.id.toString(), entry.description));
        }
        return users;
    }

    private static ElementProvider createXmlProvider(String prefix, String xml) throws ClientException {
        try {
            // Each XML string is backed by a new temp file named with the document id as prefix.
            return CachedXmlProviders.fromXml(FileUtilities.createTempFile(prefix, "additionalXml", true), xml);
        } catch (IOException e) {
            throw new ClientException("Failed to read additional xml from cache", e);
        }
    }

    private static BatchStream<Pair<UUID, String>> fetchXmlKeys(final CloudSession session, final NucleusClient client, final UUID documentUrn, final boolean isGlobal) throws ClientException {
        // Lists one document's XML keys for the scope given by the negated flag and pairs each
        // with the document id for fetchXmlValues.
        GetDocumentAdditionalXmlKeysResponseResponse getDocumentAdditionalXmlKeysResponseResponse = session.execute(() -> {
            final GetDocumentAdditionalXmlKeysRequest request = new GetDocumentAdditionalXmlKeysRequest()
                    .clientVersion(getClientVersion())
                    .isGlobal(!isGlobal);
            return client.dataManagementApi().getDocumentAdditionalXmlKeys(documentUrn, request);
        });
        List<String> additionalXmlKeys = getDocumentAdditionalXmlKeysResponseResponse.getData().getAdditionalXml();
        return BatchStream.fromIterable(additionalXmlKeys).map(xmlKey -> new Pair<>(documentUrn, xmlKey));
    }


    /**
     * Converts local XML to strings and sends it as a single bulk save. Only documents that are
     * keys of sharedMap are processed; their sharedMap entries are sent with scope false and their
     * userMap entries with scope true. A null provider or null element becomes null XML, which
     * later deletes that key from the rebuilt cache group.
     */
    public static void saveAdditionalXml(final NucleusCloudConnection nccs, final NucleusClient client, ProgressListener progressListener, final Map<UUID, Map<String, ElementProvider>> sharedMap, final Map<UUID, Map<String, ElementProvider>> userMap) throws ClientException {
        if (sharedMap.isEmpty() && userMap.isEmpty()) {
            return;
        }

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, sharedMap.size() * 2);

        // Raw format serialises elements without re-indenting, so the stored strings match what
        // buildXmlValuesForRevision produces from cached elements.
        final XMLOutputter out = new XMLOutputter(Format.getRawFormat());
        Map<UUID, RevisionAndAdditionalXml> changesPerDoc = new LinkedHashMap<>();
        for (UUID documentUrn : sharedMap.keySet()) {
            progress.beginSubtask();

            final Map<String, ElementProvider> sharedXmlForDocument = sharedMap.getOrDefault(documentUrn, Map.of());
            final Map<String, ElementProvider> userXmlForDocument = userMap.getOrDefault(documentUrn, Map.of());
            Set<AdditionalXmlKeyValueInfo> changedData = new HashSet<>();
            for (Map.Entry<String, ElementProvider> keysOfLocalXml : sharedXmlForDocument.entrySet()) {
                final String key = keysOfLocalXml.getKey();
                final ElementProvider elementProvider = keysOfLocalXml.getValue();
                try {
                    Element xml = elementProvider == null ? null : elementProvider.getElement(progress);
                    String xmlAsString = xml == null ? null : out.outputString(xml);
                    changedData.add(new AdditionalXmlKeyValueInfo().key(key).xml(xmlAsString).isGlobal(false));
                } catch (IOException e) {
                    throw new ClientException("Error reading per-user XML for key:" + key + " doc: " + documentUrn, e);
                }
            }
            for (Map.Entry<String, ElementProvider> keysOfSharedXml : userXmlForDocument.entrySet()) {
                final String key = keysOfSharedXml.getKey();
                final ElementProvider elementProvider = keysOfSharedXml.getValue();
                try {
                    Element xml = elementProvider == null ? null : elementProvider.getElement(progress);
                    String xmlAsString = xml == null ? null : out.outputString(xml);
                    changedData.add(new AdditionalXmlKeyValueInfo().key(key).xml(xmlAsString).isGlobal(true));
                } catch (IOException e) {
                    throw new ClientException("Error reading shared XML for key:" + key + " doc: " + documentUrn, e);
                }
            }
            // Documents with no entries in either map are left out of the request entirely.
            if (changedData.isEmpty()) {
                continue;
            }
            // The request carries no base revision, only the changed key/value data.
            changesPerDoc.put(documentUrn, new RevisionAndAdditionalXml().additionalXmlRevision(null).additionalXmlData(changedData));
        }

        saveAdditionalXmlRevisions(nccs, client, changesPerDoc);
    }

    /**
     * Posts the changes and returns the new revision number per document, then refreshes the cache
     * for those revisions before returning. An empty input returns an empty map without contacting
     * the server.
     */
    public static Map<UUID, Long> saveAdditionalXmlRevisions(final NucleusCloudConnection nccs, final NucleusClient client, Map<UUID, RevisionAndAdditionalXml> changesPerDoc2) throws ClientException {
        if (changesPerDoc2.isEmpty()) {
            return Map.of();
        }
        final LinkedHashMap<String, RevisionAndAdditionalXml> changesPerDocument = new LinkedHashMap<>();
        changesPerDoc2.forEach((k, v) -> changesPerDocument.put(k.toString(), v));

        // The cache update runs inside the same execute call, so a failure there surfaces from
        // this method even though the server save already happened.
        return nccs.execute(() -> {
            final Map<UUID, Long> revisions = new LinkedHashMap<>();
            client.dataManagementApi().saveMultiDocumentAdditionalXml(new BulkSaveAdditionalXmlRequest()
                    .additionalXmlInfo(changesPerDocument)
                    .clientVersion(getClientVersion()))
                    .getData()
                    .getAdditionalXmlRevisions()
                    .forEach((d, r) -> revisions.put(UUID.fromString(d), r));

            updateCacheAfterSave(nccs, client, revisions, changesPerDoc2);
            return revisions;
        });

    }

    private static void updateCacheAfterSave(NucleusCloudConnection nccs, NucleusClient client, Map<UUID, Long> uuidLongMap, Map<UUID, RevisionAndAdditionalXml> changesPerDoc2) throws ClientException {
        // Documents whose previous revision has both groups cached are rebuilt locally under the
        // new revision; every other saved document is downloaded through updateCache.
        Map<UUID, Map<Boolean, Map<String, String>>> xmlPerDoc = computePreviousXmlChanges(nccs.user.id, nccs.getDiskCache(), uuidLongMap, changesPerDoc2);
        BatchStream<CloudEntry> xmlEntries = toXmlEntries(xmlPerDoc);
        // Narrows the new revisions to documents that were rebuilt, so writeCacheEntries creates
        // groups only for them.
        Map<UUID, Long> xmlToUpdate = uuidLongMap.entrySet().stream().filter(entry -> xmlPerDoc.containsKey(entry.getKey())).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        writeCacheEntries(nccs, xmlToUpdate, xmlEntries, ProgressListener.EMPTY);

        Map<UUID, Long> uuidsToFetch = new LinkedHashMap<>(uuidLongMap);
        // The remaining documents are refreshed from the server; updateCache skips any that are
        // already cached.
        uuidsToFetch.keySet().removeAll(xmlPerDoc.keySet());
        updateCache(nccs, client, ProgressListener.EMPTY, uuidsToFetch);
    }

    /**
     * For each saved document, rebuilds both scopes of the new revision from the cached XML of the
     * revision one below; a save producing revision 5 reads revision 4. Documents with a revision
     * of zero or less, or with either previous group missing, are left out.
     */
    private static Map<UUID, Map<Boolean, Map<String, String>>> computePreviousXmlChanges(UUID sessionId, CloudDiskCache cache, Map<UUID, Long> uuidLongMap, Map<UUID, RevisionAndAdditionalXml> changesPerDoc2) throws ClientException {
        Map<UUID, Map<Boolean, Map<String, String>>> xmlPerDoc = new LinkedHashMap<>();
        try {
            changesPerDoc2.forEach((documentID, revisionAndAdditionalXml) -> {
                Long sourceRevision = uuidLongMap.get(documentID);
                if (sourceRevision > 0) {
                    try {
                        Map<Boolean, Map<String, String>> stringStringList = buildXmlValuesForRevision(sessionId, cache, documentID, sourceRevision - 1, revisionAndAdditionalXml);
                        if (stringStringList != null) {
                            xmlPerDoc.put(documentID, stringStringList);
                        }
                    } catch (IOException e) {
                        // IOException is checked and cannot leave the forEach lambda, so it is
                        // wrapped here and unwrapped into a ClientException below.
                        throw new RuntimeIOException(e);
                    }

                }
            });
        } catch (RuntimeIOException e) {
            throw new ClientException(e.getCause());
        }
        return xmlPerDoc;
    }

    private static BatchStream<CloudEntry> toXmlEntries(Map<UUID, Map<Boolean, Map<String, String>>> xmlPerDoc) {
        // Flattens document → scope → key → XML into CloudEntry values, collected into a list so
        // the result can be streamed by writeCacheEntries.
        List<CloudEntry> entries = xmlPerDoc
                .entrySet().stream()
                .flatMap(additionalXmlInfo -> {
                    final UUID documentId = additionalXmlInfo.getKey();
                    return additionalXmlInfo.getValue().entrySet().stream()
                            .flatMap(isGlobalAndValues -> {
                                boolean isGlobal = isGlobalAndValues.getKey();
                                return isGlobalAndValues.getValue().entrySet().stream()
                                        .map(keyValue -> {
                                            return new CloudEntry(documentId, isGlobal, keyValue.getKey(), keyValue.getValue());
                                        });
                            });
                })
                .collect(Collectors.toList());
        return BatchStream.fromIterable(entries);
    }

    @Nullable
    private static Map<Boolean, Map<String, String>> buildXmlValuesForRevision(UUID sessionId, CloudDiskCache cache, UUID documentID, long sourceRev, RevisionAndAdditionalXml revisionAndAdditionalXml) throws IOException {
        final Map<Boolean, Map<String, String>> sharedAndUser = new LinkedHashMap<>();
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
        for (boolean isGlobal : List.of(true, false)) {
            // The negation cancels the one inside readCachedXml, so this reads the group whose
            // scope equals isGlobal.
            final Map<String, ElementProvider> sharedOrUserXml = readCachedXml(sessionId, cache, ProgressListener.EMPTY, documentID, sourceRev, null, !isGlobal);
            if (sharedOrUserXml == null) {
                return null;
            }
            final Map<String, String> additionalXmlPerKey = new LinkedHashMap<>();
            for (Map.Entry<String, ElementProvider> entry : sharedOrUserXml.entrySet()) {
                Element element = entry.getValue().getElement(ProgressListener.EMPTY);
                additionalXmlPerKey.put(entry.getKey(), xmlOutputter.outputString(element));
            }
            // Apply the saved changes on top of the cached XML of the previous revision
            List<AdditionalXmlKeyValueInfo> deltas = revisionAndAdditionalXml.getAdditionalXmlData().stream()
                    .filter(datum -> datum.getIsGlobal() == isGlobal)
                    .collect(Collectors.toList());

            // A null XML deletes the key and any other value overwrites or adds it; cached {a:X,
            // b:Y} with deltas a→null and c→Z becomes {b:Y, c:Z}.
            deltas.forEach(delta -> {
                final String key = delta.getKey();
                final String xml = delta.getXml();
                if (xml == null) {
                    additionalXmlPerKey.remove(key);
                } else {
                    additionalXmlPerKey.put(key, xml);
                }
            });

            sharedAndUser.put(isGlobal, additionalXmlPerKey);
        }
        return sharedAndUser;
    }


    /**
     * Deletes the given keys for one document in the scope given by the negated flag. An empty key
     * set returns without a server call, and the disk cache is not touched here.
     */
    public static void deleteAdditionalXml(final NucleusCloudConnection nccs, final NucleusClient client, ProgressListener progressListener, final UUID documentUrn, final Set<String> xmlKeysToDelete, boolean isGlobal) throws ClientException {
        if (xmlKeysToDelete.isEmpty()) {
            return;
        }

        nccs.execute(() -> {
            client.dataManagementApi().deleteDocumentAdditionalXml(
                    documentUrn,
                    null,
                    new DocumentAdditionalXmlKeySelector()
                            .keys(xmlKeysToDelete)
                            .clientVersion(getClientVersion())
                            .isGlobal(!isGlobal));
            return null;
        });
        progressListener.setProgress(1.0);
    }

    /**
     * Identifies a cache group by document id, the "additionalXml" category, the revision as text,
     * and a scope name, so each revision and scope gets its own group.
     */
    public static CloudDiskCache.CacheGroupKey createCacheEntryKey(UUID documentId, long versionDescriptor, boolean isGlobal, UUID sessionId2) {
        return new CloudDiskCache.CacheGroupKey(documentId, "additionalXml", Long.toString(versionDescriptor), List.of(getScopeName(isGlobal, sessionId2)));

    }

    private static String getScopeName(boolean isGlobal, UUID sessionId) {
        // User-scoped groups include the user id, so different users never share a user group,
        // while "global" is shared.
        return isGlobal ? "global" : "user-" + sessionId;
    }

    /**
     * Pairs the global and user key streams built from one fetched key list; both are single-use.
     */
    private static class XmlKeyStreams {
        public final Stream<Pair<UUID, String>> globalKeys;
        public final Stream<Pair<UUID, String>> userKeys;

        public XmlKeyStreams(Stream<Pair<UUID, String>> globalKeyStream, Stream<Pair<UUID, String>> userKeyStream) {
            this.globalKeys = globalKeyStream;
            this.userKeys = userKeyStream;
        }
    }

    /**
     * Value key matching a downloaded entry to the open cache group for its document, revision and
     * scope; equality and hash use all three fields.
     */
    private static class DocumentScopeKey {
        private final UUID documentId;
        private final long revision;
        private final boolean isGlobal;

        DocumentScopeKey(UUID documentId, long revision, boolean isGlobal) {
            this.documentId = documentId;
            this.revision = revision;
            this.isGlobal = isGlobal;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DocumentScopeKey that = (DocumentScopeKey) o;
            return revision == that.revision && isGlobal == that.isGlobal && Objects.equals(documentId, that.documentId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(documentId, revision, isGlobal);
        }
    }
}
