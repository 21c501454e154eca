/*
 * Keeps each watched cloud folder's document list in step with the server on a background loop.
 * Each pass copies the folder-to-callback multimap under mapLock, then for each folder fetches the
 * server's file items and diffs them by id against the folder's id-to-document map. The diff goes
 * to notify, which updates changed documents in place, drops deleted ones and builds documents for
 * new items, either from a stored GeneiousXML blob or from a summary document. notify then tells
 * the callbacks and writes the map back to the folder. Work on a single folder is serialised by
 * locking the folder object, and the callback multimap is guarded by mapLock.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudPlatformDownloadableElementProvider;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jdom.Element;
import org.jdom.JDOMException;

public class FilesPollingThread extends CloudPollingThread {

    /**
     * A listener for any client, generally a {@link GeneiousCloudFolderService} that wants to receive an
     * up to date list of documents when new items are added or removed from Geneious Cloud server.
     */
    private ArrayListMultimap<GeneiousCloudFolderService, RetrieveCallback> foldersToCallbacks = ArrayListMultimap.create();
    /**
     * Folders are pushed here by addCallbackAndFolderToWatch; run's wait between passes ends early
     * as soon as this deque holds anything.
     */
    private Deque<GeneiousCloudFolderService> waitingForFirstPopulate = new LinkedList<>();

    /**
     * Guards foldersToCallbacks for registration, removal and the per-pass snapshot.
     */
    private final Object mapLock = new Object();

    public FilesPollingThread(String rootId) {
        super("FilesPollingThread for " + rootId);
    }

    @Override
    public void run() {
        // Loops until the inherited stop flag is set; an exception from one pass does not end the
        // loop.
        while (!isStopped.get()) {
            try {
                // A DatabaseServiceException, for example the one thrown once polling is stopped,
                // is swallowed so that the loop condition decides whether to continue.
                updateFilesInAllWatchedFolders();
            } catch (DatabaseServiceException e) {
            }
            // Splits the interval into 100 slices so the wait can be cut short; with an interval
            // of 5000 each sleep is 50 ms, and there are up to 100 of them.
            int shortInt = interval / 100;
            for (int i = 0; i < interval && waitingForFirstPopulate.isEmpty(); i += shortInt) {
                try {
                    Thread.sleep(shortInt);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Registers a callback under a folder; a folder can have several callbacks, and
     * ArrayListMultimap keeps duplicate registrations.
     */
    public void addCallbackAndFolderToWatch(
            RetrieveCallback callback,
            GeneiousCloudFolderService geneiousCloudFolderService
    ) {
        synchronized (mapLock) {
            if (foldersToCallbacks.get(geneiousCloudFolderService) == null) {
                waitingForFirstPopulate.push(geneiousCloudFolderService);
            }
            foldersToCallbacks.put(geneiousCloudFolderService, callback);
        }
    }

    /**
     * Drops every callback for the folder, and once no folder is watched at all it calls
     * stopAndDestroy to end polling.
     */
    public void stopUpdatingFilesInFolder(@Nonnull GeneiousCloudFolderService folder) {
        synchronized (mapLock) {
            if(foldersToCallbacks != null) {
                foldersToCallbacks.removeAll(folder);
                if(foldersToCallbacks.isEmpty()) {
                    stopAndDestroy();
                }
            }
        }
    }

    private void updateFilesInAllWatchedFolders() throws DatabaseServiceException {
        ArrayListMultimap<GeneiousCloudFolderService, RetrieveCallback> foldersAndCallbacks;
        synchronized (mapLock) {
            // Copies the multimap so that folders can be registered or removed while the slow
            // network sync runs, without modifying the collection being iterated.
            foldersAndCallbacks = ArrayListMultimap.create(foldersToCallbacks);
        }
        for (Map.Entry<GeneiousCloudFolderService, Collection<RetrieveCallback>> entry : foldersAndCallbacks.asMap().entrySet()) {
            // Passing a null extra callback means only the registered callbacks for the folder are
            // told about changes.
            populateSingleFolder(null, entry.getKey());
        }
    }

    /**
     * Computes added, removed and changed files for one folder and hands them to notify. Holding
     * the folder lock serialises it with notifyOfNewDocument and with other populates of the same
     * folder. When polling has stopped it returns quietly if offline, and otherwise throws.
     */
    public void populateSingleFolder(@Nullable RetrieveCallback callbackForCurrentRetrieve, GeneiousCloudFolderService folder) throws DatabaseServiceException {
        synchronized (folder) {
            if(isStopped()) {//multiple calls could have been waiting on this lock so we must check if polling has been stopped
                String message = "User has been logged out.";
                LOGGER.info(message);
                if(GeneiousCloudServiceStateManager.isOffline()) {
                    return;
                }
                throw new DatabaseServiceException(message, false);
            }

            // Keyed by cloud file id; each value is a soft reference, so its document may already
            // have been garbage-collected.
            Map<String, SoftReference<AnnotatedPluginDocument>> idsToDocsInGeneious = folder.getIdsToApdInFolder();

            List<Item> filesOnCloud;
            try {
                filesOnCloud = getFilesOnCloud(folder);
            } catch (ApiException e) {
                // On an API failure nothing is changed and the stale list stays until the next
                // pass.
                maybeWarnAboutException(e);
                return;
            }

            // these are initialized this way so we maintain the order in which the server gives us the result
            Map<String, Item> idsToItemsOnCloud = new LinkedHashMap<>();
            Set<String> idsInGeneious = idsToDocsInGeneious.keySet();
            List<Item> toAdd = new ArrayList<>();
            List<String> toRemoveIds = new ArrayList<>();
            Map<String, Item> toChange = new LinkedHashMap<>();

            // Example: cloud has a, b, c and Geneious has b, c, d, so toAdd is [a], d goes to
            // removals below, and b and c are checked for changes.
            for (Item fileOnCloud : filesOnCloud) {
                String fileCloudId = fileOnCloud.getId();
                idsToItemsOnCloud.put(fileCloudId, fileOnCloud);
                if (!(idsInGeneious.contains(fileCloudId))) {
                    toAdd.add(fileOnCloud);
                }
            }

            for (String id : idsInGeneious) {
                Item fileOnCloud = idsToItemsOnCloud.get(id);
                SoftReference<AnnotatedPluginDocument> doc = idsToDocsInGeneious.get(id);
                if (fileOnCloud == null) {
                    toRemoveIds.add(id);
                } else if (doc != null && doc.get() != null && GeneiousCloudSummaryDocument.class.isAssignableFrom(doc.get().getDocumentClass())) {
                    GeneiousCloudSummaryDocument docInGeneious = (GeneiousCloudSummaryDocument)doc.get().getDocumentOrNull();
                    if(docInGeneious != null && docInGeneious.getFileItem() != null && !docInGeneious.getFileItem().equals(fileOnCloud)) {
                        toChange.put(id, fileOnCloud);
                    }
                }
            }

            notify(folder, callbackForCurrentRetrieve, toAdd, toRemoveIds, toChange);
            return;
        }
    }

    private List<Item> getFilesOnCloud(@Nonnull GeneiousCloudFolderService folder) throws ApiException {
        String folderId = folder.getCloudFolderId();
        List<Item> filesInFolderOnCloud = CloudApiUtilities.getAllFilesInFolder(folderId, false);
        return filesInFolderOnCloud;
    }

    /**
     * Notifies the {@link GeneiousCloudFolderService} and all interested clients when new items are added or removed
     * from the Server (e.g. when another user adds items to the folder).
     * @param currentFolder        The folder which contains the files that need to be notified
     * @param callbackForCurrentSearch An additional callback that is told about added files, or null
     * @param toAdd                List of files to be added
     * @param toRemoveIds          List of file ids to be removed
     * @param filesToChange        Map from file id to new {@link Item}
     * @return A list of all the new {@link AnnotatedPluginDocument}s that were newly created (rather than updated in place)
     * @throws DatabaseServiceException if the document summary of a file could not be retrieved or interpreted
     */
    public List<AnnotatedPluginDocument> notify(
            GeneiousCloudFolderService currentFolder,
            @Nullable RetrieveCallback callbackForCurrentSearch,
            List<Item> toAdd,
            List<String> toRemoveIds,
            Map<String, Item> filesToChange) throws DatabaseServiceException {

        List<AnnotatedPluginDocument> documentsCreated = new ArrayList<>();
        Map<String, SoftReference<AnnotatedPluginDocument>> idsToApdInFolder = currentFolder.getIdsToApdInFolder();
        // The callbacks registered for this folder; for a folder that is not watched,
        // ArrayListMultimap returns an empty collection.
        Collection<RetrieveCallback> folderMonitoringCallback = foldersToCallbacks.get(currentFolder);

        //Notify about file changes first; files changed in place are neither removed nor added
        for(Map.Entry<String, Item> idToNewItem : filesToChange.entrySet()) {
            // If the old document has been collected, the change is skipped; the id is in neither
            // toAdd nor toRemoveIds, so nothing happens to it on this pass.
            SoftReference<AnnotatedPluginDocument> originalApdReference = idsToApdInFolder.get(idToNewItem.getKey());
            Item newItem = idToNewItem.getValue();
            if(originalApdReference != null && originalApdReference.get() != null) {
                AnnotatedPluginDocument originalApd = originalApdReference.get();
                Element apdXml;
                // Summary documents are rebuilt from the new Item under the original URN; any
                // other kind of document is refreshed from the file's downloaded GeneiousXML blob.
                if(GeneiousCloudSummaryDocument.class.isAssignableFrom(originalApd.getDocumentClass())) {
                    GeneiousCloudSummaryDocument pluginDocument = new GeneiousCloudSummaryDocument(newItem);
                    ElementProvider elementProvider = progressListener -> pluginDocument.toXML();
                    AnnotatedPluginDocument newApd = createUpdateableApdFromSummaryDocument(pluginDocument, elementProvider, originalApd.getURN());
                    apdXml = newApd.toXMLExcludingInternalPluginDocument();
                } else {
                    try {
                        apdXml = getApdXmlBlob(newItem);
                    } catch (ApiException | JDOMException | IOException  e) {
                        throw handleXmlError(e, (String) newItem.getMetadata().get("name"), currentFolder.getName());
                    }
                }
                // Writes the original URN into the new XML's cache_urn so that the updated
                // document keeps its identity.
                assignNewUrnAndGetOriginalUrn(apdXml, originalApd.getURN());
                originalApd.documentChanged(apdXml);
                // Mutates the caller's lists, so they must be modifiable; this stops a changed
                // file from also being deleted and re-created.
                toRemoveIds.remove(idToNewItem.getKey());
                toAdd.remove(newItem);
            }
        }

        // The map entry is always dropped, but callbacks are told only when the document is still
        // in memory.
        for (String id : toRemoveIds) {
            SoftReference<AnnotatedPluginDocument> deletedDocument = idsToApdInFolder.remove(id);
            if(deletedDocument != null && deletedDocument.get() != null) {
                for(RetrieveCallback retrieveCallback : folderMonitoringCallback) {
                    retrieveCallback.remove(deletedDocument.get());
                }
            }
        }

        // Additions go to the registered callbacks plus the optional per-call callback, whereas
        // removals above go only to the registered ones.
        List<RetrieveCallback> callbacks = new ArrayList<>(folderMonitoringCallback);
        if (callbackForCurrentSearch != null) {
            callbacks.add(callbackForCurrentSearch);
        }

        for (Item fileToAdd : toAdd) {
            AnnotatedPluginDocument apdToAdd = createAnnotatedPluginDocumentForCloudPlatformFile(currentFolder, fileToAdd);
            // New items come from ids absent from the map, so none should already have an entry.
            assert idsToApdInFolder.get(fileToAdd.getId()) == null;
            idsToApdInFolder.put(fileToAdd.getId(), new SoftReference<>(apdToAdd));
            for (RetrieveCallback callback : callbacks) {
                callback.add(apdToAdd, Collections.emptyMap());
            }

            documentsCreated.add(apdToAdd);
        }

        // Stores the mutated map back on the folder.
        currentFolder.setIdsToApdInFolder(idsToApdInFolder);
        return documentsCreated;
    }

    /**
     * Reads the text of hiddenFields/cache_urn, replaces it with newUrn when newUrn is non-null,
     * and returns a URN parsed from the old text. It returns null when either element is missing
     * or the old text does not parse.
     */
    public static URN assignNewUrnAndGetOriginalUrn(Element element, URN newUrn) {
        Element hiddenFields = element.getChild("hiddenFields");
        if(hiddenFields == null) {
            return null;
        }
        Element urnField = hiddenFields.getChild("cache_urn");
        if(urnField == null) {
            return null;
        }
        String urnString = urnField.getText();

        if (newUrn != null) {
            urnField.setText(newUrn.toString());
        }
        try {
            return new URN(urnString);
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tells every registered callback about a document added from this side, then replaces the
     * folder's map with an ordered copy holding the new entry. A new id goes last; an existing id
     * keeps its place but gets the new reference.
     */
    public void notifyOfNewDocument(GeneiousCloudFolderService folder, String fileId, AnnotatedPluginDocument annotatedPluginDocument) {
        synchronized (folder) {
            List<RetrieveCallback> retrieveCallbacks = foldersToCallbacks.get(folder);
            for(RetrieveCallback retrieveCallback : retrieveCallbacks) {
                retrieveCallback.add(annotatedPluginDocument, Collections.emptyMap());
            }

            LinkedHashMap<String, SoftReference<AnnotatedPluginDocument>> map = new LinkedHashMap<>(folder.getIdsToApdInFolder());
            map.put(fileId, new SoftReference<>(annotatedPluginDocument));
            folder.setIdsToApdInFolder(map);
        }
    }

    /**
     * Group 1 captures the text after urn:remote:cloud: up to the next colon, the form of the URNs
     * built below from a file id.
     */
    public static final Pattern CLOUD_URN_PATTERN = Pattern.compile("urn\\:remote\\:cloud\\:([^:]+)");

    /**
     * Builds the document for a new cloud file under a remote/cloud URN made from its id, and sets
     * its database to the folder. It checks for a blob before downloading one, which costs an
     * extra server request per file.
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocumentForCloudPlatformFile(GeneiousCloudFolderService folder, Item fileToAdd) throws DatabaseServiceException {
        URN urn = new URN("remote", "cloud", fileToAdd.getId());

        AnnotatedPluginDocument apd;
        if (hasApdXmlBlob(fileToAdd.getId())) {
            CloudPlatformDownloadableElementProvider elementProvider = new CloudPlatformDownloadableElementProvider(fileToAdd, folder);
            try {
                Element apdXmlBlob = getApdXmlBlob(fileToAdd);
                assignNewUrnAndGetOriginalUrn(apdXmlBlob, urn);
                // The full XML comes from the blob, and the element provider is handed over to
                // supply the document's contents.
                apd = DocumentUtilities.createAnnotatedPluginDocument(apdXmlBlob, elementProvider, (URN)null);
            } catch (XMLSerializationException | IOException | JDOMException | ApiException e) {
                throw handleXmlError(e, (String) fileToAdd.getMetadata().get("name"), folder.getName());
            }
        }
        else {
            GeneiousCloudSummaryDocument doc = new GeneiousCloudSummaryDocument(fileToAdd);
            ElementProvider elementProvider = progressListener -> doc.toXML();
            apd = createUpdateableApdFromSummaryDocument(doc, elementProvider, urn);
        }
        apd.setDatabase(folder);
        return apd;
    }

    /**
     * Reports whether the file has a GeneiousXML blob; a cancel or API error counts as no blob, so
     * the caller falls back to a summary document.
     */
    private static boolean hasApdXmlBlob(String fileId) {
        List<String> blobNames;
        try {
            blobNames = CloudApiUtilities.getBlobNames(fileId);
        } catch (DocumentOperationException.Canceled | ApiException e) {
            return false;
        }
        return blobNames.contains("GeneiousXML");
    }

    /**
     * Downloads the file's GeneiousXML blob and parses it into its root element.
     */
    private static Element getApdXmlBlob(Item fileToAdd) throws ApiException, IOException, JDOMException {
        try {
            InputStream blobStream = CloudApiUtilities.getBlob(fileToAdd.getId(), "GeneiousXML");
            FastSaxBuilder builder = new FastSaxBuilder();
            Element apdXml = builder.build(blobStream).getRootElement();
            return apdXml;
        } catch (DocumentOperationException.Canceled canceled) {
            // No progress listener is passed to getBlob, so a cancel is unexpected and is rethrown
            // as an unchecked exception.
            throw new IllegalStateException("Canceling should not be possible without a ProgressListener");
        }
    }

    /**
     * Wraps an existing {@link GeneiousCloudSummaryDocument} in an {@link AnnotatedPluginDocument} with the ability to have
     * its {@link Element} contents updated.
     */
    private static AnnotatedPluginDocument createUpdateableApdFromSummaryDocument(GeneiousCloudSummaryDocument pluginDocument, ElementProvider elementProvider, URN urn) {
        // Wraps the summary document, serialises it without the inner document, stamps the URN and
        // rebuilds it around the given element provider. If the rebuild fails it logs the problem
        // and returns the first wrapper, which lacks the stamped URN.
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
        Element annotatedDocumentElement = apd.toXMLExcludingInternalPluginDocument();
        try {
            assignNewUrnAndGetOriginalUrn(annotatedDocumentElement, urn);
            apd = DocumentUtilities.createAnnotatedPluginDocument(annotatedDocumentElement, elementProvider, (URN)null);
        } catch (XMLSerializationException e) {
            LOGGER.warn("Couldn't create newApd, see stacktrace:", e);
        }
        return apd;
    }

    /**
     * Picks a message by exception type, either retrieval (API or I/O) or interpretation (parse or
     * serialisation), and logs it. It returns rather than throws the exception, flagging whether
     * the cause was a network error, so callers write throw handleXmlError(...).
     */
    private static DatabaseServiceException handleXmlError(Exception e, String fileName, String folderName) {
        String body;
        if (e instanceof ApiException || e instanceof IOException) {
            body = String.format("Could not retrieve document summary for \"%s\" in folder \"%s\".", fileName, folderName);
        } else if (e instanceof JDOMException || e instanceof XMLSerializationException) {
            body = String.format("Could not interpret document summary for \"%s\" in folder \"%s\". The file may be corrupted.", fileName, folderName);
        } else {
            body = String.format("An unexpected error occurred while handling the document summary for \"%s\" in folder \"%s\".", fileName, folderName);
        }
        LOGGER.warn(body + " Error: " + e.getMessage());
        return new DatabaseServiceException(e, body, CloudApiUtilities.isNetworkException(e));
    }
}
