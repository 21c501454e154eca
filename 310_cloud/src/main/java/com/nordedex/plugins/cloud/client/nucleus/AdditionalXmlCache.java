/*
 * Keeps a local disk cache of each cloud document's additional XML, and reads, saves and deletes
 * that XML through the service's data management API. A bulk sync finds which document revisions
 * lack a cached global or user group, then wipes and reopens both groups for them. It lists their
 * keys, downloads the XML in batches, writes each entry into the matching group and finally saves
 * every group. Reads try the disk cache first and fall back to the server, turning each XML string
 * into an element provider backed by a file. Cache locations come from cacheKeyPath, so the sync
 * and the readers must agree on document id, revision and scope.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.AdditionalXmlKeyValueInfo;
import com.nordedex.nucleus.rest.model.BulkGetAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.BulkGetAdditionalXmlRequest;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeySelector;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeyValue;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeys;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysResponseResponse;
import com.nordedex.nucleus.rest.model.RevisionAndAdditionalXml;
import com.nordedex.nucleus.rest.model.SaveMultiDocumentAdditionalXmlRequest;
import com.nordedex.plugins.cloud.CloudElementProviders;
import com.nordedex.plugins.cloud.client.BatchPipeline;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.CloudDiskCache;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class AdditionalXmlCache {

    /**
     * The steps must run in this order: groups are wiped and opened before any XML is written into
     * them, and they are saved only after the whole download pipeline has been drained. Progress
     * is split into weights 1, 1, 100 and 1 over four subtasks, so downloading and writing share
     * the third subtask and account for about 97% of the bar. Cancellation is checked once, before
     * any work starts.
     */
    public static void syncAdditionalXmlCache(final NucleusCloudConnection connection, final NucleusClient client,
                                             ProgressListener progress, final Map<UUID, Long> idsAndRevisions) throws ClientException {
        // Mark out progress fractions
        CompositeProgressListener composite = new CompositeProgressListener(progress, 1, 1, 100, 1);
        if (composite.isCanceled()) throw new RequestCancelledException();

        // 1. Find all documents to cache
        composite.beginSubtask("Searching for cached document data");
        Map<UUID, Long> uncachedDocuments = findUncachedDocuments(progress, connection, idsAndRevisions);
        // When every requested revision already has both groups on disk, nothing is downloaded and
        // progress goes straight to complete.
        if(uncachedDocuments.isEmpty()) {
            progress.setProgress(1.0);
            return;
        }

        // 2. Create a cache for each document
        composite.beginSubtask("Creating cache for document data");
        Map<CacheGroupKey, CloudDiskCache.OpenCacheGroup> cacheGroups = createCacheGroups(progress, connection, uncachedDocuments);

        // 3. Download additional XML
        composite.beginSubtask("Downloading document data");
        // The key lists are fetched in full here, before any XML download starts; the returned
        // pipeline is then drained by writeCachedEntries.
        BatchPipeline<AdditionalXmlEntry> entryPipeline = fetchEntries(connection, client, listAdditionalXmlKeys(progress, connection, client, uncachedDocuments));

        // 4. Write to cache
        writeCachedEntries(composite, entryPipeline, uncachedDocuments, cacheGroups);

        // 5. Finalize the cache
        composite.beginSubtask("Finalizing cached document data");
        // Every opened group is saved, including groups that received no entries;
        // findUncachedDocuments counts a revision as cached only when both its global and its user
        // group are found.
        finalizeCacheGroups(connection, composite, cacheGroups);
    }

    /**
     * Saves each open group through the connection's disk cache. The first IOException stops the
     * loop and is rethrown as a ClientException, so the remaining groups are not saved.
     */
    private static void finalizeCacheGroups(NucleusCloudConnection connection, ProgressListener progress, Map<CacheGroupKey, CloudDiskCache.OpenCacheGroup> cacheGroups) throws ClientException {
        for (Iterator<CloudDiskCache.OpenCacheGroup> iterator = cacheGroups.values().stream().iterator(); iterator.hasNext();) {
            CloudDiskCache.OpenCacheGroup openGroup = iterator.next();
            try {
                connection.diskCache.saveCacheGroup(openGroup, progress);
            } catch (IOException e) {
                throw new ClientException("Failed to finalise additional xml cache", e);
            }
        }
    }

    /**
     * Reads a bunch of entries from {@code entries} and writes them to disk.
     *
     * @param progress Progress to update while the cache operation happens.
     * @param entries The entries to write. This method will read them entries from this pipeline.
     * @param idsAndRevisions A map of the documentIds and revisions to query
     * @param cacheGroups This method will write the output to these groups.
     */
    private static void writeCachedEntries(ProgressListener progress, BatchPipeline<AdditionalXmlEntry> entries, Map<UUID, Long> idsAndRevisions, Map<CacheGroupKey, CloudDiskCache.OpenCacheGroup> cacheGroups) throws ClientException {
        // Progress is set from the count of distinct groups written so far against the total
        // number of open groups, for example 3 of 4, however many entries each group receives.
        CompositeProgressListener composite = new CompositeProgressListener(progress, idsAndRevisions.size());
        // The set counts a group once for progress, even when it receives many entries.
        Set<CloudDiskCache.OpenCacheGroup> writtenGroups = new HashSet<>();

        // Read all results
        while (entries.advance(composite)) {
            AdditionalXmlEntry entry = entries.current().getResult();

            // Write to cache
            UUID documentId = entry.documentId;
            // The revision comes from the requested map rather than from the entry, so the key
            // matches the one createCacheGroups built for that document and scope.
            Long revision = idsAndRevisions.get(entry.documentId);
            boolean global = entry.global;
            CacheGroupKey cacheGroupKey = new CacheGroupKey(documentId, revision, global);
            CloudDiskCache.OpenCacheGroup cacheGroup = cacheGroups.get(cacheGroupKey);
            try {
                // Entries whose group was never opened, because openCacheGroup returned empty, are
                // skipped without error.
                if(cacheGroup != null) {
                    cacheGroup.putData(entry.key, entry.xml);
                    writtenGroups.add(cacheGroup);
                    composite.setProgress(writtenGroups.size(), cacheGroups.size());
                }
            } catch (IOException e) {
                throw new ClientException("Failed to cache additional xml to disk for key " + entry.key, false);
            }
        }
    }

    /**
     * Holds one stream of (document id, key) pairs per scope. Both streams are built over the same
     * collected list, and as Java streams each can be traversed only once.
     */
    private static class KeyStreams {
        public final Stream<Pair<UUID, String>> globalKeys;
        public final Stream<Pair<UUID, String>> userKeys;

        public KeyStreams(Stream<Pair<UUID, String>> globalKeys, Stream<Pair<UUID, String>> userKeys) {
            this.globalKeys = globalKeys;
            this.userKeys = userKeys;
        }
    }

    /**
     * Chains the global-scope downloads ahead of the user-scope ones. Each resulting entry carries
     * its scope flag, which writeCachedEntries uses to pick the group.
     */
    private static BatchPipeline<AdditionalXmlEntry> fetchEntries(NucleusCloudConnection connection, NucleusClient client, KeyStreams keyStreams) {
        return BatchPipeline.concat(
                List.of(
                        // Get GLOBAL XML for all these documents & keys
                        fetchXmlEntries(connection, client, true, BatchPipeline.ofIterator(keyStreams.globalKeys.iterator())),
                        // Get USER XML for all these documents & keys
                        fetchXmlEntries(connection, client, false, BatchPipeline.ofIterator(keyStreams.userKeys.iterator()))
                )
        );
    }

    /**
     * Fetch a list of all additional XML keys for all documents whose ID and revision is in {@code idsAndRevisions}
     *
     * @param progress Progress to update
     * @param connection Cloud connection
     * @param client Client of cloud service to fetch from.
     * @param idsAndRevisions A map of the documentIds and revisions to query
     * @return All additional XML keys for each document
     */
    @Nonnull
    private static KeyStreams listAdditionalXmlKeys(ProgressListener progress, NucleusCloudConnection connection, NucleusClient client, Map<UUID, Long> idsAndRevisions) throws ClientException {
        // collect drains every batch of the key request into memory and reports on the given
        // progress.
        List<Pair<UUID, DocumentAdditionalXmlKeys>> entries = fetchDocumentXmlKeys(connection, client, idsAndRevisions.keySet()).collect(progress);

        // Flattens each document's key list into (document, key) pairs. For example, a document A
        // with global keys x and y and user key z gives global pairs (A,x),(A,y) and the user pair
        // (A,z).
        Stream<Pair<UUID, String>> globalKeys = entries.stream().flatMap(keys -> keys.getValue().getGlobalXmlKeys().stream().map(key -> new Pair<>(keys.getKey(), key)));
        Stream<Pair<UUID, String>> userKeys = entries.stream().flatMap(keys -> keys.getValue().getUserXmlKeys().stream().map(key -> new Pair<>(keys.getKey(), key)));
        return new KeyStreams(globalKeys, userKeys);
    }

    /**
     * Construct an empty cache group for each document whose ID and revision is in {@code idsAndRevisions}
     * @param progress Progress to update.
     * @param connection connection to construct cache groups for.
     * @param idsAndRevisions A map of the documentIds and revisions to query
     * @return A map of the opened cache groups, keyed by document, revision and scope.
     */
    @Nonnull
    private static Map<CacheGroupKey, CloudDiskCache.OpenCacheGroup> createCacheGroups(ProgressListener progress, NucleusCloudConnection connection, Map<UUID, Long> idsAndRevisions) throws ClientException {
        UUID organizationId = connection.session.organizationId;
        Map<CacheGroupKey, CloudDiskCache.OpenCacheGroup> cacheMap = new HashMap<>();
        // Both scopes are wiped and reopened for every document, even when only one scope was
        // missing, so a partly cached revision is rebuilt from scratch.
        for (Map.Entry<UUID, Long> docIdAndRevision : idsAndRevisions.entrySet()) {
            UUID documentId = docIdAndRevision.getKey();
            Long revision = docIdAndRevision.getValue();
            try {
                // Global
                List<String> globalCacheKey = cacheKeyPath(documentId, revision, true, organizationId);
                // Wipe any leftover data
                connection.diskCache.evictGroupKey(progress, globalCacheKey);
                // Create a clean group for the data
                connection.diskCache.openCacheGroup(globalCacheKey).ifPresent(openGroup -> cacheMap.put(new CacheGroupKey(documentId, revision, true), openGroup));

                // User
                List<String> userCacheKey = cacheKeyPath(documentId, revision, false, organizationId);
                // Wipe any leftover data
                connection.diskCache.evictGroupKey(progress, userCacheKey);
                // Create a clean group for the data
                connection.diskCache.openCacheGroup(userCacheKey).ifPresent(openGroup -> cacheMap.put(new CacheGroupKey(documentId, revision, false), openGroup));
            }
            catch (IOException e) {
                // An IOException in either scope of any document aborts the whole method.
                throw new ClientException("Failed to create new cache group", e);
            }
        }
        return cacheMap;
    }

    /**
     * Returns the entries of {@code idsAndRevisions} that do not have both a global and a user cache group yet.
     * @param progress Progress to update.
     * @param connection connection to query
     * @param idsAndRevisions A map of the documentIds and revisions to query
     * @return The documentIds and revisions that are not fully cached in this connection's cache.
     */
    @Nonnull
    private static Map<UUID, Long> findUncachedDocuments(ProgressListener progress, NucleusCloudConnection connection, Map<UUID, Long> idsAndRevisions) {
        UUID organizationId = connection.session.organizationId;
        // Starts from a copy of all requested entries and removes the ones found fully cached, so
        // the caller's map is not changed.
        Map<UUID, Long> uncachedDocuments = new HashMap<>(idsAndRevisions);

        // Find which documents have cached entries
        for (Map.Entry<UUID, Long> docIdAndRevision : idsAndRevisions.entrySet()) {
            CloudDiskCache.CacheGroup globalGroup = connection.diskCache.getCacheGroup(cacheKeyPath(docIdAndRevision.getKey(), docIdAndRevision.getValue(), true, organizationId), progress);
            CloudDiskCache.CacheGroup userGroup = connection.diskCache.getCacheGroup(cacheKeyPath(docIdAndRevision.getKey(), docIdAndRevision.getValue(), false, organizationId), progress);
            // A revision counts as cached only when both scope groups exist. Because the revision
            // is part of the path, groups stored for an older revision do not count: document A
            // requested at revision 5 with groups only for revision 4 is returned.
            if (globalGroup != null && userGroup != null) {
                uncachedDocuments.remove(docIdAndRevision.getKey());
            }
        }
        return uncachedDocuments;
    }

    /**
     * Sends the document ids in windows of up to 10,000 per bulk key request. It flattens each
     * response map into its entries and parses the string keys back into UUIDs, each paired with
     * that document's global and user key lists.
     */
    private static BatchPipeline<Pair<UUID, DocumentAdditionalXmlKeys>> fetchDocumentXmlKeys(NucleusCloudConnection connection, NucleusClient client, Collection<UUID> documentIds) {
        return BatchPipeline.ofIterable(documentIds)
                .batch(10_000)
                .map(windowDocuments -> new BulkGetAdditionalXmlKeysRequest()
                        .clientVersion(clientVersion())
                        .documentIds(List.copyOf(windowDocuments)))
                .mapCall(window ->  connection.tryCall(() -> client.dataManagementApi()
                        .bulkGetDocumentAdditionalXmlKeys(window)
                        .getData()
                        .getDocumentAdditionalXmlKeys()
                        .entrySet()))
                .flatMap(BatchPipeline::ofIterable)
                .map(entry -> new Pair<>(UUID.fromString(entry.getKey()), entry.getValue()));
    }

    /**
     * Downloads XML for (document, key) pairs in windows of 1000 pairs, with one bulk request per
     * window in the given scope. Each response is flattened into one entry per returned key.
     */
    private static BatchPipeline<AdditionalXmlEntry> fetchXmlEntries(CloudClient cloud, NucleusClient client, boolean globalScope, BatchPipeline<Pair<UUID, String>> keys) {
        return keys
                .batch(1000)
                .map(flatKeys -> {
                    // Groups the window's pairs by document id string, the shape the request
                    // takes; for example (A,x),(A,y),(B,z) becomes {A:[x,y], B:[z]}. A document's
                    // keys may be split across two windows, in which case two requests name that
                    // document.
                    HashMap<String, List<String>> map = new HashMap<>();
                    for (Pair<UUID, String> key : flatKeys) {
                        map.computeIfAbsent(key.getKey().toString(), k -> new ArrayList<>()).add(key.getValue());
                    }
                    return map;
                })
                .mapCall(windowDocuments -> cloud.tryCall(() -> client.dataManagementApi()
                        .bulkGetDocumentAdditionalXml(new BulkGetAdditionalXmlRequest()
                                .clientVersion(clientVersion())
                                .isGlobal(globalScope)
                                .documentAdditionalXmlKeys(windowDocuments)).getData().getData()
                ))
                .map(response -> {
                    ArrayList<AdditionalXmlEntry> entries = new ArrayList<>();
                    for (Entry<String, List<DocumentAdditionalXmlKeyValue>> keyValues : response.entrySet()) {
                        // The response is keyed by document id strings, so each is parsed back
                        // into a UUID, and every returned key/XML pair becomes an entry tagged
                        // with the requested scope.
                        UUID documentId = UUID.fromString(keyValues.getKey());
                        for (DocumentAdditionalXmlKeyValue documentAdditionalXmlKeyValue : keyValues.getValue()) {
                            entries.add(new AdditionalXmlEntry(documentId, globalScope, documentAdditionalXmlKeyValue.getKey(), documentAdditionalXmlKeyValue.getXml()));
                        }
                    }
                    return entries;
                })
                .flatMap(BatchPipeline::ofIterable);
    }

    /**
     * One downloaded XML value for one key of one document in one scope; the fields do not change
     * after construction.
     */
    static class AdditionalXmlEntry {
        final UUID documentId;
        final boolean global;
        final String key;
        final String xml;

        AdditionalXmlEntry(UUID documentId, boolean global, String key, String xml) {
            this.documentId = documentId;
            this.global = global;
            this.key = key;
            this.xml = xml;
        }
    }

    /**
     * Sends the running application's major version, as a string, with every request built in this
     * class.
     */
    private static String clientVersion() {
        return Geneious.getMajorVersion().toString();
    }

    /**
     * Returns the additional XML of one scope for each requested document: user scope when user is
     * true, otherwise global. Each document is looked up first in the disk cache at its given
     * revision. A hit is used as is, without checking which keys the group holds. A null from
     * readCachedAdditionalXml marks a miss.
     */
    public static Map<UUID, Map<String, ElementProvider>> getAdditionalXml2(CloudClient cloud, NucleusClient client, ProgressListener progress, Map<UUID, Long> idsAndRevisions, @Nullable List<String> xmlKeys, boolean user) throws ClientException {
        UUID orgId = cloud.getOrganizationId();
        CloudDiskCache cache = cloud.getDiskCache();
        Function<Entry<UUID, Long>, Map<String, ElementProvider>> cachedFetcher = idAndRevision -> readCachedAdditionalXml(orgId, cache, progress, idAndRevision.getKey(), idAndRevision.getValue(), xmlKeys, user);

        Map<UUID, Map<String, ElementProvider>> results = new LinkedHashMap<>();
        // With no key list, each cache miss is fetched on its own: the document's key list is
        // requested first, then its XML, one document at a time.
        if(xmlKeys == null) {
            // Fetch all keys requested
            for (Entry<UUID, Long> idAndRevision : idsAndRevisions.entrySet()) {
                UUID documentId = idAndRevision.getKey();
                Map<String, ElementProvider> cachedResult = cachedFetcher.apply(idAndRevision);
                // loadDocumentAdditionalXml inverts its last argument, so passing user here
                // selects the same scope as the cache lookup.
                results.put(documentId, cachedResult != null ? cachedResult : loadDocumentAdditionalXml(cloud, client, progress,
                        documentId, null, user));
            }
        }
        else {

            // Load data from the cache
            List<UUID> toFetchFromServer = new ArrayList<>();
            for (Entry<UUID, Long> idAndRevision : idsAndRevisions.entrySet()) {
                UUID documentId = idAndRevision.getKey();

                Map<String, ElementProvider> cachedResult = cachedFetcher.apply(idAndRevision);
                if (cachedResult != null) {
                    results.put(documentId, cachedResult);
                } else {
                    toFetchFromServer.add(documentId);
                }
            }

            // Load data from the server
            if(!toFetchFromServer.isEmpty()) {
                // Misses are fetched in bulk requests of up to 1000 documents each; 2500 misses
                // make three requests of 1000, 1000 and 500.
                for (List<UUID> batch : Lists.partition(toFetchFromServer, 1000)) {
                    // Server results are added after all cache hits, so on this path the result
                    // order follows the request order only within each of those two groups.
                    results.putAll(fetchAdditionalXmlFromServer(cloud, client, batch, xmlKeys, user));
                }
            }
        }
        return results;
    }

    /**
     * Sends one bulk request that asks for the same key list on every document, in global scope
     * unless user is true. A failed call is rethrown as its ClientException.
     */
    private static Map<UUID, Map<String, ElementProvider>> fetchAdditionalXmlFromServer(CloudClient cloud, NucleusClient client, List<UUID> documentIds, List<String> xmlKeys, boolean user) throws ClientException {
        Map<UUID, Map<String, ElementProvider>> results = new LinkedHashMap<>();

        Map<String, List<String>> keyFilters = new LinkedHashMap<>();
        for (UUID documentId : documentIds) {
            keyFilters.put(documentId.toString(), xmlKeys);
        }
        CallResult<Map<String, List<DocumentAdditionalXmlKeyValue>>> callResult = cloud.tryCall(() -> client.dataManagementApi()
                .bulkGetDocumentAdditionalXml(new BulkGetAdditionalXmlRequest()
                        .clientVersion(clientVersion())
                        .isGlobal(!user)
                        .documentAdditionalXmlKeys(keyFilters))
                .getData()
                .getData());
        if (callResult.isFailure()) {
            throw callResult.getException();
        }

        // Every requested document gets an empty map first, so documents the server returns
        // nothing for still appear. A later put replaces the value and keeps the LinkedHashMap's
        // original position.
        documentIds.forEach(id -> results.putIfAbsent(id, new LinkedHashMap<>()));

        for (Entry<String, List<DocumentAdditionalXmlKeyValue>> keyValues : callResult.getValue().entrySet()) {
            String documentIdStr = keyValues.getKey();
            List<DocumentAdditionalXmlKeyValue> keyValueList = keyValues.getValue();

            Map<String, ElementProvider> xmlEntries = new LinkedHashMap<>();
            for (DocumentAdditionalXmlKeyValue documentAdditionalXmlKeyValue : keyValueList) {
                String key = documentAdditionalXmlKeyValue.getKey();
                String xml = documentAdditionalXmlKeyValue.getXml();
                // Keys returned with null XML are left out of the document's map.
                if(xml == null) {
                    continue;
                }
                xmlEntries.put(key, toElementProvider(documentIdStr, xml));
            }
            UUID uuid = UUID.fromString(documentIdStr);
            results.put(uuid, xmlEntries);
        }
        return results;
    }

    /**
     * Returns null when no group exists for that revision and scope, which callers treat as a
     * cache miss; an existing group yields a map even when it is empty. Maps.transformValues gives
     * a lazy view, so fromFile runs each time a value is read.
     */
    @Nullable
    private static Map<String, ElementProvider> readCachedAdditionalXml(UUID orgId, CloudDiskCache cache, ProgressListener progress, UUID docId, long r, @Nullable List<String> xmlKeys, boolean user) {
        // Cache paths are addressed by the global flag, so the user flag is inverted here.
        List<String> cacheKey = AdditionalXmlCache.cacheKeyPath(docId, r, !user, orgId);
        CloudDiskCache.CacheGroup group = cache.getCacheGroup(cacheKey, progress);
        if (group != null) {
            // With no key list, every cached file in the group is returned; otherwise only the
            // requested keys are looked up.
            Map<String, File> fileMap = xmlKeys == null ? group.getAllFiles() : group.getFiles(xmlKeys);
            return Maps.transformValues(fileMap, CloudElementProviders::fromFile);
        }
        return null;
    }

    /**
     * The last parameter is inverted before use, so true selects user scope and false selects
     * global scope, which matches callers that pass their user flag. Without a key list, the keys
     * are first fetched from the server. The XML is then downloaded through fetchXmlEntries, and a
     * repeated key keeps the last value read.
     */
    private static Map<String, ElementProvider> loadDocumentAdditionalXml(CloudClient cloud, NucleusClient client, ProgressListener progress, UUID documentId, @Nullable List<String> xmlKeys, boolean globalScope) throws ClientException {
        BatchPipeline<Pair<UUID, String>> keys;
        if(xmlKeys == null) {
            keys = fetchXmlKeys(cloud, client, documentId, globalScope);
        }
        else {
            keys = BatchPipeline.ofIterable(xmlKeys).map(key -> new Pair<>(documentId, key));
        }
        BatchPipeline<AdditionalXmlEntry> entries = fetchXmlEntries(cloud, client, !globalScope, keys);
        Map<String, ElementProvider> result = new HashMap<>();

        // Read all results
        while (entries.advance(progress)) {
            AdditionalXmlEntry entry = entries.current().getResult();
            result.put(entry.key, toElementProvider(entry.documentId.toString(), entry.xml));
        }
        return result;
    }

    /**
     * Writes the XML into a new temporary file named after the document id and returns an element
     * provider over it; an IOException becomes a ClientException.
     */
    private static ElementProvider toElementProvider(String documentIdStr, String xml) throws ClientException {
        try {
            return CloudElementProviders.fromXml(FileUtilities.createTempFile(documentIdStr, "additionalXml", true), xml);
        } catch (IOException e) {
            throw new ClientException("Failed to read additional xml from cache", e);
        }
    }


    /**
     * Makes one single-document key-list request that asks for global keys when globalScope is
     * false, and pairs each returned key with the document id. It uses call rather than tryCall
     * and reads the response directly.
     */
    private static BatchPipeline<Pair<UUID, String>> fetchXmlKeys(CloudClient cloud, NucleusClient client, final UUID documentId, boolean globalScope) throws ClientException {
        return BatchPipeline.ofIterable(cloud.<GetDocumentAdditionalXmlKeysResponseResponse>call(() -> client.dataManagementApi().getDocumentAdditionalXmlKeys(documentId, new GetDocumentAdditionalXmlKeysRequest()
                .clientVersion(clientVersion())
                .isGlobal(!globalScope))).getData().getAdditionalXml())
                .map(key -> new Pair<>(documentId, key));
    }


    /**
     * Serializes each element provider to a string and saves them all for one document in a single
     * request, in global scope unless user is true; an empty map sends nothing. Progress is split
     * into two equal parts: loading and serializing the elements, then the upload.
     */
    public static void saveAdditionalXml(final NucleusCloudConnection connection, final NucleusClient client, final ProgressListener progress, final UUID documentId, final Map<String, ElementProvider> xmlData, final boolean user) throws ClientException {
        if(xmlData.isEmpty()) {
            return;
        }
        connection.call(() -> {
            List<AdditionalXmlKeyValueInfo> xmlKeyValueInfo = new ArrayList<>();
            // The raw format writes elements without adding indentation or line breaks.
            XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
            CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
            CompositeProgressListener xmlProgress = new CompositeProgressListener(composite, xmlData.size());

            composite.beginSubtask();
            for (String key : xmlData.keySet()) {
                xmlProgress.beginSubtask();
                Element element;
                try {
                    ElementProvider toSave = xmlData.get(key);
                    // A null provider, or one whose element is null, is sent with null XML for its
                    // key.
                    element = toSave == null ? null : toSave.getElement(xmlProgress);
                } catch (IOException e) {
                    // A load failure is logged and aborts the whole save before any request is
                    // made.
                    String message = "Cloud: Failed to load additionalXML key to save! key=" + key + ", documentId=" + documentId + ". Reason: " + e.getMessage();
                    Logs.warning(message);
                    throw new ClientException(message, e);
                }

                String xmlString = element == null ? null : outputter.outputString(element);
                xmlKeyValueInfo.add(
                        new AdditionalXmlKeyValueInfo()
                                .key(key)
                                .xml(xmlString)
                                .isGlobal(!user)
                );
            }

            composite.beginSubtask();
            // The additional XML revision is sent as null along with the key/value list.
            saveMultiDocumentAdditionalXml2(connection, client, Map.of(documentId, new RevisionAndAdditionalXml().additionalXmlRevision(null).additionalXmlData(xmlKeyValueInfo)));
            return null;
        });
    }


    /**
     * Sends one save request covering all the given documents; an empty map sends nothing.
     */
    public static void saveMultiDocumentAdditionalXml2(final NucleusCloudConnection connection, final NucleusClient client, Map<UUID, RevisionAndAdditionalXml> data) throws ClientException {
        if (data.isEmpty()) {
            return;
        }
        Map<String, RevisionAndAdditionalXml> pretyPrinted = new LinkedHashMap<>();
        // The request map is keyed by document id strings, so each UUID is converted, and the
        // LinkedHashMap keeps the caller's iteration order.
        data.forEach((key, value) -> pretyPrinted.put(key.toString(), value));
        connection.call(() -> {
            client.dataManagementApi().saveMultiDocumentAdditionalXml(new SaveMultiDocumentAdditionalXmlRequest()
                    .additionalXmlInfo(pretyPrinted)
                    .clientVersion(clientVersion()));
            return null;
        });
    }


    /**
     * Removes the listed keys from one document in one request, in global scope unless user is
     * true; an empty list sends nothing.
     */
    public static void deleteAdditionalXml(final NucleusCloudConnection connection, final NucleusClient client, final ProgressListener progress, final UUID documentId, final List<String> keysToRemove, final boolean user) throws ClientException {
        if (keysToRemove.isEmpty()) {
            return;
        }
        connection.call(() -> {
            client.dataManagementApi().deleteDocumentAdditionalXml(
                    documentId,
                    null,
                    new DocumentAdditionalXmlKeySelector()
                            .keys(keysToRemove)
                            .clientVersion(clientVersion())
                            .isGlobal(!user));
            return null;
        });
    }
    
    /**
     * Builds the disk cache path for one document revision and scope: document id, the fixed
     * segment additionalXml, the revision, then the scope name. For revision 7 in global scope
     * this gives [id, additionalXml, 7, global]. The sync and the readers both build paths here,
     * so writes and lookups reach the same group.
     */
    public static List<String> cacheKeyPath(UUID documentId, long r, boolean global, UUID organizationId) {
        return List.of(
                documentId.toString(),
                "additionalXml",
                Long.toString(r),
                cacheScopeName(global, organizationId));
    }

    /**
     * Global data goes under global. User-scope data goes under user- followed by the organization
     * id, so the user-scope path differs only by organization.
     */
    private static String cacheScopeName(boolean global, UUID organizationId) {
        return global ? "global" : "user-" + organizationId;
    }

    /**
     * Value key for one open group, matched on document, revision and scope. createCacheGroups
     * fills a HashMap with these keys, and writeCachedEntries looks them up with newly built
     * instances, which relies on the equals and hashCode below.
     */
    private static class CacheGroupKey {
        private final UUID documentId;
        private final long revision;
        private final boolean global;

        CacheGroupKey(UUID documentId, long revision, boolean global) {
            this.documentId = documentId;
            this.revision = revision;
            this.global = global;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheGroupKey that = (CacheGroupKey) o;
            return revision == that.revision && global == that.global && Objects.equals(documentId, that.documentId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(documentId, revision, global);
        }
    }
}
