/*
 * Keeps a local disk cache of each document's additional XML in step with the Nucleus server, and
 * reads, saves and deletes that XML remotely. Cache groups are keyed by document id, version id
 * and a scope tag, either "global" or "user-<id>". A refresh checks both scope groups for each
 * document. If any are missing, it rebuilds the groups, fetches the key lists in batches of 10000
 * documents and the XML in batches of 1000 keys, then writes and finalises the groups. A read uses
 * the cache group when it exists and otherwise downloads the XML into temporary files.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.BulkGetAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.BulkGetAdditionalXmlRequest;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeySelector;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeyValue;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeys;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysResponseResponse;
import com.nordedex.nucleus.rest.model.SaveDocumentAdditionalXmlRequest;
import com.nordedex.plugins.cloud.FileElementProvider;
import com.nordedex.plugins.cloud.client.DataCache;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stateless holder of static sync operations; all state lives in the connection's data cache and
 * on the server.
 */
public class AdditionalXmlSync {


    /**
     * Refreshes the additional xml cache for the given documents, targeting the specified versionId.
     * It doesn't add any otherwise unavailable xml, it just ensures that cache exists for the current version.
     * @param keys A list of documents to fetch additional xml for.
     */
    public static void refreshAdditionalXmlCache(NucleusCloudConnection connection, NucleusClient client, ProgressListener progressListener, Map<UUID, Long> keys) throws ClientException {

        // identifies a cache group by document, version and scope
        record Key(UUID documentId, Long versionId, boolean isGlobal) {
        }

        // Two weighted subtasks, a cache check (0.001) and the download and write phase (0.01), so
        // the second phase takes most of the progress bar.
        CompositeProgressListener master = new CompositeProgressListener(progressListener, 0.001, 0.01);
        // Cancellation is checked once up front, before any cache lookups; later steps rely on the
        // listeners passed into the cache and stream calls.
        if(master.isCanceled()) throw new RequestCancelledException();

        // The current user's id becomes part of the user-scope cache tag, so user XML is cached
        // separately per signed-in user.
        UUID userId = connection.currentUser.id;
        master.beginSubtask();
        // One progress subtask per requested document for the lookup loop.
        CompositeProgressListener docProgress = new CompositeProgressListener(master, keys.size());

        // sync cache groups
        Set<UUID> missingDocuments = new HashSet<>(keys.keySet());
        for(Map.Entry<UUID, Long> document : keys.entrySet()) {
            docProgress.beginSubtask();
            // The global and user groups are looked up separately; a null result means no
            // finalised group exists for that document and version.
            List<String> globalKey = getCacheGroupKey(document.getKey(), document.getValue(), true, userId);
            DataCache.CacheGroup globalGroup = connection.dataCache.getCacheGroup(globalKey, progressListener);
            List<String> userKey = getCacheGroupKey(document.getKey(), document.getValue(), false, userId);
            DataCache.CacheGroup userGroup = connection.dataCache.getCacheGroup(userKey, progressListener);

            // A document only counts as cached when both scopes are present; having just one of
            // them still triggers a refetch.
            if(globalGroup != null && userGroup != null) {
                missingDocuments.remove(document.getKey());
            }
        }

        // When every document already has both groups, progress is set to complete and no eviction
        // or network call happens.
        if(missingDocuments.isEmpty()) {
            progressListener.setProgress(1.0);
            return;
        }

        // evict any existing cache and create new cache groups for all the documents
        Map<Key, DataCache.OpenCacheGroup> groups = new HashMap<>();
        // Eviction and recreation loop over every entry in keys, not just the missing documents,
        // so each scope gets a fresh open group.
        for(Map.Entry<UUID, Long> d : keys.entrySet()) {
            try {
                connection.dataCache.evictCacheGroup(ProgressListener.forCancelable(progressListener), getCacheGroupKey(d.getKey(), d.getValue(), false, userId));
                connection.dataCache.evictCacheGroup(ProgressListener.forCancelable(progressListener), getCacheGroupKey(d.getKey(), d.getValue(), true, userId));
            } catch(IOException ex) {
                throw new ClientException("Failed to evict old cache group", ex);
            }
            try {
                // createCacheGroup returns an Optional; when it is empty no group is recorded, and
                // the write loop below later skips entries for that document and scope.
                connection.dataCache.createCacheGroup(getCacheGroupKey(d.getKey(), d.getValue(), true, userId)).ifPresent(group -> groups.put(new Key(d.getKey(), d.getValue(), true), group));
                connection.dataCache.createCacheGroup(getCacheGroupKey(d.getKey(), d.getValue(), false, userId)).ifPresent(group -> groups.put(new Key(d.getKey(), d.getValue(), false), group));
            } catch(IOException ex) {
                throw new ClientException("Failed to create new cache group", ex);
            }
        }

        // load any not cached data

        // first get which keys are available
        List<Pair<UUID, DocumentAdditionalXmlKeys>> keysByDocument = fetchAdditionalXmlKeys(connection, client, missingDocuments).collectAll(progressListener);

        // then get the individual additionalXml for each key
        Stream<Pair<UUID, String>> globalKeys = keysByDocument.stream().flatMap(keyPair ->
                keyPair.getValue().getGlobalXmlKeys().stream().map(key -> new Pair<>(keyPair.getKey(), key))
        );
        // Each key is paired with its document id because the XML fetch groups its requests by
        // document.
        Stream<Pair<UUID, String>> userKeys = keysByDocument.stream().flatMap(keyPair ->
                keyPair.getValue().getUserXmlKeys().stream().map(key -> new Pair<>(keyPair.getKey(), key))
        );

        // Global entries are streamed first and user entries second; each side issues its bulk
        // requests only as the loop below consumes it.
        LazyStream<AdditionalXmlEntry> xml = LazyStream.concat(List.of(
                fetchAdditionalXml(connection, client, true, LazyStream.fromIterator(globalKeys.iterator())),
                fetchAdditionalXml(connection, client, false, LazyStream.fromIterator(userKeys.iterator()))
        ));

        master.beginSubtask();
        // cached is a set, so progress counts distinct groups touched rather than individual XML
        // values written.
        CompositeProgressListener cacheProgress = new CompositeProgressListener(master, missingDocuments.size());
        Set<DataCache.OpenCacheGroup> cached = new HashSet<>();
        Consumer<DataCache.OpenCacheGroup> itemCached = g -> {
            cached.add(g);
            cacheProgress.setProgress(cached.size(), groups.size());
        };

        // then write the xml to each cache group
        while(xml.hasNext(progressListener)) {
            AdditionalXmlEntry entry = xml.next().getOrThrow();
            // The group is found with the version from the caller's map and the entry's scope;
            // entries without a matching open group are dropped silently.
            DataCache.OpenCacheGroup group = groups.get(new Key(entry.documentId, keys.get(entry.documentId), entry.isGlobal));
            try {
                if(group != null) {
                    group.putData(entry.key, entry.xml);
                    itemCached.accept(group);
                }
            } catch(IOException ex) {
                // A disk write failure aborts the whole refresh; groups already written stay open
                // and are not finalised.
                throw new ClientException("Failed to cache additional xml to disk for key " + entry.key, false);
            }
        }

        // and finalise all the cache groups
        for(DataCache.OpenCacheGroup group : groups.values().stream().toList()) {
            try {
                connection.dataCache.finaliseCacheGroup(group, progressListener);
                // Groups that received no XML are first added to cached here, so by the end of
                // this loop every group has counted towards progress.
                itemCached.accept(group);

            } catch(IOException ex) {
                throw new ClientException("Failed to finalise additional xml cache", ex);
            }
        }
        cacheProgress.setComplete();
    }

    // fetches all the additional xml keys in the given documents in batches
    private static LazyStream<Pair<UUID, DocumentAdditionalXmlKeys>> fetchAdditionalXmlKeys(NucleusCloudConnection connection, NucleusClient client, Collection<UUID> documents) {
        // Example: 25,000 document ids make three requests of 10000, 10000 and 5000. Each
        // response's map entries are flattened, and the string keys are parsed back into UUIDs.
        return LazyStream.fromIterable(documents).batch(10000).map(docs ->
                new BulkGetAdditionalXmlKeysRequest().clientVersion(clientVersion2()).documentIds(List.copyOf(docs))
        ).tryMap(request ->
                connection.callRemote(() -> client.dataManagementApi().bulkGetDocumentAdditionalXmlKeys(request).getData().getDocumentAdditionalXmlKeys().entrySet())
        ).flatMap(LazyStream::fromIterable).map(d -> new Pair<>(UUID.fromString(d.getKey()), d.getValue()));
    }

    // fetches the xml for the given document keys in a paged form
    private static LazyStream<AdditionalXmlEntry> fetchAdditionalXml(NucleusCloudConnection connection, NucleusClient client, boolean isGlobal, LazyStream<Pair<UUID, String>> keys) {
        // Each batch of up to 1000 (document, key) pairs is regrouped into document id to key
        // list, the shape the bulk request expects. For example, (A,k1),(A,k2),(B,k3) becomes
        // {A:[k1,k2], B:[k3]}.
        return keys.batch(1000).map(ks -> {
            HashMap<String, List<String>> keysByDocument = new HashMap<>();
            for(Pair<UUID, String> k : ks) {
                keysByDocument.computeIfAbsent(k.getKey().toString(), docId -> new ArrayList<>()).add(k.getValue());
            }
            return keysByDocument;
        }).tryMap(ks ->
            connection.callRemote(() ->
                    client.dataManagementApi().bulkGetDocumentAdditionalXml(new BulkGetAdditionalXmlRequest().clientVersion(clientVersion2()).isGlobal(isGlobal).documentAdditionalXmlKeys(ks)).getData().getData()
        )).map(additionalXml -> {
            // The response maps document id to key/XML pairs; each pair becomes one entry tagged
            // with the requested scope.
            ArrayList<AdditionalXmlEntry> collect = new ArrayList<>();
            for (var entry : additionalXml.entrySet()) {
                UUID documentId = UUID.fromString(entry.getKey());
                for (DocumentAdditionalXmlKeyValue xmlEntry : entry.getValue()) {
                    collect.add(new AdditionalXmlEntry(documentId, isGlobal, xmlEntry.getKey(), xmlEntry.getXml()));
                }
            }
            return collect;
        }).flatMap(LazyStream::fromIterable);
    }

    /**
     * One XML value for one key of one document in one scope, as returned by the server.
     */
    static class AdditionalXmlEntry {
        final UUID documentId;
        final boolean isGlobal;
        final String key;
        final String xml;

        AdditionalXmlEntry(UUID documentId, boolean isGlobal, String key, String xml) {
            this.documentId = documentId;
            this.isGlobal = isGlobal;
            this.key = key;
            this.xml = xml;
        }
    }

    private static String clientVersion2() {
        // Every request sends the application's major version as its client version.
        return Geneious.getMajorVersion().toString();
    }


    /**
     * Get all the additional xml for the given keys.
     * @param keys if null get all the keys for the given document
     */
    public static Map<String, ElementProvider> getAdditionalXml2(NucleusCloudConnection connection, NucleusClient client, ProgressListener progressListener, UUID documentId, long versionId, @Nullable List<String> keys, boolean isGlobal) throws ClientException {
        // first try to get the xml from just the current cache
        List<String> cacheKey = getCacheGroupKey(documentId, versionId, !isGlobal, connection.currentUser.id);
        // A cache hit serves the result from disk with no network call.
        DataCache.CacheGroup documentCache = connection.dataCache.getCacheGroup(cacheKey, progressListener);

        if(documentCache != null) {
            // Null keys return every file in the group; otherwise only the named keys are looked
            // up.
            Map<String, File> data = keys == null ? documentCache.getAllFiles() : documentCache.getFiles(keys);
            // Maps.transformValues returns a lazy view, so each file is wrapped in an
            // ElementProvider only when its value is read.
            return Maps.transformValues(data, FileElementProvider::fromFile);
        }

        // if the cache is not available, download from the server
        LazyStream<Pair<UUID, String>> keysToFetch;
        // Without an explicit key list, an extra request first asks the server for every key of
        // the document in the requested scope.
        if(keys == null) {
            GetDocumentAdditionalXmlKeysResponseResponse r = connection.executeRemote(() ->
                client.dataManagementApi().getDocumentAdditionalXmlKeys(documentId, new GetDocumentAdditionalXmlKeysRequest().clientVersion(clientVersion2()).isGlobal(!isGlobal))
            );
            keysToFetch = LazyStream.fromIterable(r.getData().getAdditionalXml()).map(key -> new Pair<>(documentId, key));
        } else {
            keysToFetch = LazyStream.fromIterable(keys).map(key -> new Pair<>(documentId, key));
        }
        LazyStream<AdditionalXmlEntry> xml = fetchAdditionalXml(connection, client, !isGlobal, keysToFetch);

        HashMap<String, ElementProvider> xmlProviders = new HashMap<>();
        while(xml.hasNext(progressListener)) {
            AdditionalXmlEntry entry = xml.next().getOrThrow();
            try {
                // There is no backing cache so we need to write the data to disk
                File tempFile = FileUtilities.createTempFile(entry.documentId.toString(), "additionalXml", true);
                FileElementProvider read = FileElementProvider.writeAndCreate(tempFile, entry.xml);
                // If the server returns the same key more than once, the later entry replaces the
                // earlier one.
                xmlProviders.put(entry.key, read);
            } catch(IOException ex) {
                throw new ClientException("Failed to read additional xml from cache", ex);
            }
        }

        return xmlProviders;
    }


    /**
     * Saves xml to Nucleus
     * @throws ClientException errors saving the additional xml to Nucleus
     */
    public static void saveAdditionalXml(NucleusCloudConnection connection, NucleusClient client, ProgressListener progressListener, UUID documentId, Map<String, ElementProvider> savedKeys, boolean isGlobal) throws ClientException {
        // An empty map sends no request at all.
        if(savedKeys.isEmpty()) {
            return;
        }

        connection.executeRemote(() -> {
            ArrayList<DocumentAdditionalXmlKeyValue> saveKeys = new ArrayList<>();
            // Raw format serialises each element without added indentation or line breaks.
            XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
            // Two equal subtasks: turning every element into a string, then the single save
            // request.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);

            // keyListener is a child of composite with one slice per key; it is created before
            // composite.beginSubtask() but only advances during the first subtask.
            CompositeProgressListener keyListener = new CompositeProgressListener(composite, savedKeys.size());
            composite.beginSubtask();
            for(String key : savedKeys.keySet()) {
                keyListener.beginSubtask();
                Element data = null;
                try {
                    // Loading an element can fail with an IOException, which is logged as a
                    // warning with the key and document id instead of being thrown.
                    data = savedKeys.get(key).getElement(keyListener);
                } catch(IOException e) {
                    Logs.warning("Cloud: Failed to load additionalXML key to save! key=" + key + ", documentId=" + documentId + ". Reason: " + e.getMessage());
                }
                assert data != null;
                String toXml = outputter.outputString(data);
                saveKeys.add(new DocumentAdditionalXmlKeyValue().key(key).xml(toXml));
            }

            composite.beginSubtask();
            // All keys go in one save request, so the upload happens only after every element has
            // been serialised.
            client.dataManagementApi().saveDocumentAdditionalXml(documentId, null,
                    new SaveDocumentAdditionalXmlRequest()
                            .additionalXml(saveKeys)
                            .clientVersion(clientVersion2())
                            .isGlobal(!isGlobal)
            );
            // executeRemote needs a return value; null marks that only the side effect matters.
            return null;
        });
    }


    /**
     * Deletes additionalXml stored in Nucleus.
     */
    public static void deleteAdditionalXml(NucleusCloudConnection connection, NucleusClient client, ProgressListener progressListener, UUID documentId, List<String> keys, boolean isGlobal) throws ClientException {
        // An empty key list sends no request.
        if(keys.isEmpty()) {
            return;
        }

        connection.executeRemote(() -> {
            // All keys are removed in a single request for the chosen scope.
            client.dataManagementApi().deleteDocumentAdditionalXml(documentId, null,
                    new DocumentAdditionalXmlKeySelector().keys(keys).clientVersion(clientVersion2()).isGlobal(!isGlobal));
            return null;
        });
    }

    /**
     * The four-part key identifies a cache group. For example, document d, version 42 and global
     * scope give [d, "additionalXml", "42", "global"], so each new version gets its own group.
     */
    private static List<String> getCacheGroupKey(UUID documentId, long versionId, boolean isGlobal, UUID userId) {
        return List.of(
            documentId.toString(),
            "additionalXml",
            Long.toString(versionId),
            getCacheTag(isGlobal, userId)
        );
    }

    private static String getCacheTag(boolean isGlobal, UUID userId) {
        // For example, a user id u gives "user-u"; global scope always uses the literal "global".
        return isGlobal ? "global" : "user-" + userId;
    }
}
