/*
 * Keeps the Geneious document lists of watched cloud folders in step with the files stored in
 * those folders on the cloud. The background loop copies the folder-to-callback map under mapLock.
 * For each folder it fetches the cloud file list and compares it by file id with the folder's
 * id-to-document map, producing files to add, ids to remove and changed FileInfo. notify applies
 * these, tells the registered callbacks and writes the map back to the folder. Comparing and
 * applying for one folder happen while holding that folder's own monitor, so a poll and a direct
 * populateSingleFolder call on the same folder run one after the other.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.google.common.collect.ArrayListMultimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public class FilesPollingThread extends CloudPollingThread {

    /**
     * Holds the callbacks registered for each folder; one folder may have several callbacks. Only
     * folders with at least one callback appear as keys, so only those are polled.
     */
    private ArrayListMultimap<GeneiousCloudFolderService, RetrieveCallback> foldersToCallbacks = ArrayListMultimap.create();
    /**
     * While this deque is non-empty, the sleep loop in run skips its wait and the next poll starts
     * at once.
     */
    private Deque<GeneiousCloudFolderService> waitingForFirstPopulate = new LinkedList<>();
    /**
     * Guards the two collections above in the add, remove and snapshot paths; it is separate from
     * the per-folder monitors held while a folder is populated.
     */
    private final Object mapLock = new Object();

    public FilesPollingThread(String rootId) {
        super("FilesPollingThread for " + rootId);
    }

    /**
     * An ApiException is passed to maybeWarnAboutException and the loop keeps polling. An
     * InterruptedException, which populateSingleFolder throws once the thread is stopped, ends the
     * current pass so the while check can exit.
     */
    @Override
    public void run() {
        while (!isStopped.get()) {
            try {
                updateFilesInAllWatchedFolders();

            } catch (ApiException a) {
                maybeWarnAboutException(a);
            } catch (InterruptedException e) {
            }
            // The wait is split into slices of a hundredth of interval so it can end early; for
            // example, an interval of 5000 gives 50 ms slices, up to 100 of them.
            int shortInt = interval / 100;
            for (int i = 0; i < interval && waitingForFirstPopulate.isEmpty(); i += shortInt) {
                try {
                    Thread.sleep(shortInt);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * The callback is stored under mapLock, so the folder is included in the snapshot taken by
     * every later poll.
     */
    public void addCallbackAndFolderToWatch(RetrieveCallback callback, GeneiousCloudFolderService geneiousCloudFolderService) {
        synchronized (mapLock) {
            if (foldersToCallbacks.get(geneiousCloudFolderService) == null) {
                waitingForFirstPopulate.push(geneiousCloudFolderService);
            }
            foldersToCallbacks.put(geneiousCloudFolderService, callback);
        }
    }

    /**
     * Because polling iterates only keys that still have callbacks, removing them also drops the
     * folder from later passes.
     */
    public void stopUpdatingFilesInFolder(@Nonnull GeneiousCloudFolderService folder) {
        synchronized (mapLock) {
            if (foldersToCallbacks != null) {
                foldersToCallbacks.removeAll(folder); //removing the callbacks from the folders, so in the main loop, we know to remove the folder too
                if (foldersToCallbacks.isEmpty()) { //if the last folder was removed from the callback
                    stopAndDestroy(); //the polling thread is no longer monitoring any folders, so it will shut down in the next loop.
                }
            }
        }
    }

    /**
     * The map is copied under mapLock so the loop can run without holding the lock, and
     * registrations made during a pass do not disturb the iteration. The null callback means that
     * only the folder's registered callbacks hear about the changes.
     */
    private void updateFilesInAllWatchedFolders() throws ApiException, IllegalStateException, InterruptedException {
        ArrayListMultimap<GeneiousCloudFolderService, RetrieveCallback> foldersAndCallbacks;
        synchronized (mapLock) {
            foldersAndCallbacks = ArrayListMultimap.create(foldersToCallbacks);
        }
        for (Map.Entry<GeneiousCloudFolderService, Collection<RetrieveCallback>> entry : foldersAndCallbacks.asMap().entrySet()) {
            populateSingleFolder(null, entry.getKey());
        }
    }

    /**
     * The optional callback for the current retrieve is told about added documents, together with
     * the registered callbacks. Removals and changes reach only the registered callbacks. If the
     * cloud listing fails, a warning is given and the folder is left unchanged.
     */
    public void populateSingleFolder(@Nullable RetrieveCallback callbackForCurrentRetrieve, GeneiousCloudFolderService folder) throws InterruptedException {

        synchronized (folder) {
            if (isStopped()) {
                String message = "User has been logged out while updating files in My Workspace folders.";
                LOGGER.info(message);
                throw new InterruptedException(message);
            }

            Map<String, AnnotatedPluginDocument> idsToDocsInGeneious = folder.getIdsToApdInFolder();

            List<FileInfo> filesOnCloud;
            try {
                filesOnCloud = getFilesOnCloud(folder);
            } catch (ApiException e) {
                maybeWarnAboutException(e);
                return;
            }

            // Example: Geneious holds ids a and b and the cloud holds b and c, so c goes to toAdd,
            // a goes to toRemoveIds, and b is checked for a change.
            Map<String, FileInfo> idsToFileInfoOnCloud = new LinkedHashMap<>();
            Set<String> idsInGeneious = idsToDocsInGeneious.keySet();

            List<FileInfo> toAdd = new ArrayList<>();
            List<String> toRemoveIds = new ArrayList<>();
            Map<String, FileInfo> toChange = new LinkedHashMap<>();


            for (FileInfo fileOnCloud : filesOnCloud) {
                idsToFileInfoOnCloud.put(fileOnCloud.getId(), fileOnCloud);
                if (!idsInGeneious.contains(fileOnCloud.getId())) {
                    toAdd.add(fileOnCloud);
                }
            }


            // For ids present on both sides, only summary documents whose loaded document has a
            // FileInfo are compared. A FileInfo that differs from the cloud's queues the cloud
            // version in toChange. Documents of any other class are left as they are.
            for (String id : idsInGeneious) {
                FileInfo fileOnCloud = idsToFileInfoOnCloud.get(id);
                AnnotatedPluginDocument doc = idsToDocsInGeneious.get(id);

                if (fileOnCloud == null) {
                    toRemoveIds.add(id);
                } else if (doc != null && GeneiousCloudSummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    GeneiousCloudSummaryDocument docInGeneious = (GeneiousCloudSummaryDocument) doc.getDocumentOrNull();
                    if (docInGeneious != null && docInGeneious.getFileInfo() != null && !(docInGeneious.getFileInfo().equals(fileOnCloud))) {
                        toChange.put(id, fileOnCloud);
                    }
                }
            }

            notify(folder, callbackForCurrentRetrieve, toAdd, toRemoveIds, toChange);
        }
    }

    private List<FileInfo> getFilesOnCloud(@Nonnull GeneiousCloudFolderService folder) throws ApiException {
        String folderId = folder.getCloudFolderId();
        return CloudApiUtilities.getAllFilesInFolder(folderId, false);
    }

    /**
     * Changes are applied first, then removals, then additions. Only the newly created documents
     * are returned. filesMap is the folder's own map: it is edited in place and then set back on
     * the folder.
     */
    public List<AnnotatedPluginDocument> notify(GeneiousCloudFolderService folder, @Nullable RetrieveCallback callbackForCurrentSearch, List<FileInfo> toAdd, List<String> toRemoveIds, Map<String, FileInfo> filesToChange) {
        List<AnnotatedPluginDocument> documentsCreated = new ArrayList<>();

        Map<String, AnnotatedPluginDocument> filesMap = folder.getIdsToApdInFolder();

        Collection<RetrieveCallback> folderMonitoringCallback = foldersToCallbacks.get(folder);

        for (Map.Entry<String, FileInfo> idToNewFileInfo : filesToChange.entrySet()) {
            AnnotatedPluginDocument originalApd = filesMap.get(idToNewFileInfo.getKey());
            if (originalApd != null) {
                // The replacement is built with the original URN so that its XML can be pushed
                // into the existing document through documentChanged, which updates that document
                // rather than replacing it.
                GeneiousCloudSummaryDocument pluginDocument = new GeneiousCloudSummaryDocument(idToNewFileInfo.getValue());
                ElementProvider elementProvider = progressListener -> pluginDocument.toXML();
                AnnotatedPluginDocument newApd = createUpdateableApd(pluginDocument, elementProvider, originalApd.getURN());


                GeneiousCloudSummaryDocument summaryDoc = (GeneiousCloudSummaryDocument) originalApd.getDocumentOrNull();
                if (summaryDoc != null) {
                    originalApd.documentChanged(newApd.toXMLExcludingInternalPluginDocument());

                    // An updated file is taken out of the caller's remove and add lists, so it is
                    // neither deleted nor added a second time when those lists overlap
                    // filesToChange.
                    toRemoveIds.remove(idToNewFileInfo.getKey());
                    toAdd.remove(idToNewFileInfo.getValue());
                }
            }
        }

        // A removal id that is missing from the map throws IllegalStateException. The later
        // additions and setIdsToApdInFolder then do not run.
        for (String id : toRemoveIds) {
            AnnotatedPluginDocument deletedDocument = filesMap.remove(id);
            if (deletedDocument == null) {
                throw new IllegalStateException("Trying to remove a file that does not exist in folder " + folder.getCloudFolderId());
            }

            for (RetrieveCallback retrieveCallback : folderMonitoringCallback) {
                retrieveCallback.remove(deletedDocument);
            }
        }

        // The callbacks are copied so that adding the current-search callback does not change the
        // list held in the multimap.
        List<RetrieveCallback> callbacks = new ArrayList<>(folderMonitoringCallback);

        if (callbackForCurrentSearch != null) {
            callbacks.add(callbackForCurrentSearch);
        }

        for (FileInfo fileToAdd : toAdd) {
            documentsCreated.add(createAnnotatedPluginDocumentForCloudPlatformFile(folder, filesToChange, filesMap, callbacks, fileToAdd));
        }

        folder.setIdsToApdInFolder(filesMap);

        return documentsCreated;
    }

    /**
     * Used for a document created outside polling. It tells the registered callbacks and stores a
     * copy of the map with the new id added. On the next poll that id already exists in Geneious,
     * so it is not added again.
     */
    public void notifyOfNewDocument(GeneiousCloudFolderService folder, String fileId, AnnotatedPluginDocument annotatedPluginDocument) {
        synchronized (folder) {
            List<RetrieveCallback> retrieveCallbacks = foldersToCallbacks.get(folder);

            for (RetrieveCallback retrieveCallback : retrieveCallbacks) {
                retrieveCallback.add(annotatedPluginDocument, Collections.emptyMap());
            }

            LinkedHashMap<String, AnnotatedPluginDocument> map = new LinkedHashMap<>(folder.getIdsToApdInFolder());
            map.put(fileId, annotatedPluginDocument);
            folder.setIdsToApdInFolder(map);
        }
    }

    /**
     * A name containing the prefix "xmlFile:" carries the id of a companion XML file after the
     * prefix; for example, "seq xmlFile:42" looks up "42". That XML is downloaded and parsed and
     * becomes the annotated document. Its plugin document is loaded later by
     * CloudPlatformGeneiousFileElementProvider. If the download or parsing fails, the stack trace
     * is printed and the summary-document path below is used instead.
     */
    private AnnotatedPluginDocument createAnnotatedPluginDocumentForCloudPlatformFile(GeneiousCloudFolderService folder, Map<String, FileInfo> filesToChange, Map<String, AnnotatedPluginDocument> filesMap, Collection<RetrieveCallback> callbacks, FileInfo fileToAdd) {
        // The URN is built from the cloud file id, so the same cloud file always maps to the same
        // URN.
        URN urn = new URN("remote", "cloud", fileToAdd.getId());

        AnnotatedPluginDocument apd = null;

        String name = fileToAdd.getName();
        int indexOfPrefix = name.indexOf("xmlFile:");
        if (indexOfPrefix != -1) {
            try {
                FileInfo xmlFileInfo = CloudApiUtilities.getFileInformation(name.substring(indexOfPrefix + "xmlFile:".length()));
                File xmlFile = FileUtilities.createTempFile("abc", ".apdxml", true);
                CloudApiUtilities.downloadUrlToFile(xmlFileInfo, xmlFile, false, ProgressListener.EMPTY);

                FastSaxBuilder builder = new FastSaxBuilder();
                Element apdXml = builder.build(xmlFile).getRootElement();
                apd = DocumentUtilities.createAnnotatedPluginDocument(apdXml, new CloudPlatformGeneiousFileElementProvider(fileToAdd), urn);

            } catch (ApiException | IOException | XMLSerializationException | JDOMException e) {
                e.printStackTrace();

            } catch (DocumentOperationException.Canceled canceled) {
                // ProgressListener.EMPTY is passed above, so cancellation is treated as impossible
                // here.
                throw new IllegalStateException("Canceling should not be possible without a ProgressListener");
            }
        }

        if (apd == null) {
            GeneiousCloudSummaryDocument doc = new GeneiousCloudSummaryDocument(fileToAdd);
            // The provider looks up this file id in filesToChange when the element is requested.
            // If a newer FileInfo is present, its XML is returned; otherwise the XML of the
            // FileInfo the document was created from.
            ElementProvider elementProvider = progressListener -> {

                for (Map.Entry<String, FileInfo> idToNewFileInfo : filesToChange.entrySet()) {
                    if (idToNewFileInfo.getKey().equals(fileToAdd.getId())) {
                        return new GeneiousCloudSummaryDocument(idToNewFileInfo.getValue()).toXML();
                    }
                }

                return doc.toXML();
            };
            apd = createUpdateableApd(doc, elementProvider, urn);
        }

        apd.setDatabase(folder);

        for (RetrieveCallback callback : callbacks) {
            callback.add(apd, Collections.emptyMap());
        }

        // The assert is checked only when assertions are enabled; otherwise put replaces any
        // existing entry.
        assert (filesMap.get(fileToAdd.getId()) == null);
        filesMap.put(fileToAdd.getId(), apd);
        return apd;
    }

    /**
     * A document is first built from the plugin document only to obtain its annotated XML. It is
     * then rebuilt from that XML with the given provider and URN, so the plugin document is loaded
     * through the provider. If the rebuild fails, the warning is logged and the first document,
     * which lacks the requested URN, is returned.
     */
    private AnnotatedPluginDocument createUpdateableApd(GeneiousCloudSummaryDocument pluginDocument, ElementProvider elementProvider, URN urn) {
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);

        Element annotatedDocumentElement = apd.toXMLExcludingInternalPluginDocument();
        try {
            apd = DocumentUtilities.createAnnotatedPluginDocument(annotatedDocumentElement, elementProvider, urn);
        } catch (XMLSerializationException e) {
            LOGGER.warn("Couldn't create newApd, see stacktrace:", e);
        }
        return apd;
    }

    /**
     * Loads the plugin document on demand. It downloads the cloud file to a temporary .geneious
     * file, imports it and returns the XML of the first imported document. Progress is split into
     * two halves, download and import. API and import errors are rethrown as IOException.
     */
    private static class CloudPlatformGeneiousFileElementProvider implements ElementProvider {

        private FileInfo info;

        public CloudPlatformGeneiousFileElementProvider(FileInfo info) {
            this.info = info;
        }

        @Override
        public Element getElement(ProgressListener progressListener) throws IOException {
            try {
                CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
                composite.beginSubtask();
                File docFile = FileUtilities.createTempFile(info.getId(), ".geneious", true);
                CloudApiUtilities.downloadUrlToFile(info, docFile, true, composite);
                composite.beginSubtask();
                List<AnnotatedPluginDocument> annotatedPluginDocuments = PluginUtilities.importDocuments(docFile, composite);
                return annotatedPluginDocuments.get(0).getDocument().toXML();

            } catch (ApiException | DocumentImportException | DocumentOperationException e) {
                throw new IOException(e);
            }
        }
    }
}
