/*
 * Polls the cloud for the results of each watched experiment folder and turns them into summary
 * documents held by that folder's clones and sequences subfolders. Registering a folder queues it
 * for an immediate first fetch, and the run loop serves that queue before the regular pass over
 * every registered folder. A registered-folder snapshot is taken under mapLock. When one subfolder
 * is fetched, the data for its sibling is fetched too, so the sibling is skipped for the rest of
 * that pass. Removing the last watched folder stops the thread.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.ExperimentFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ExperimentPollingThread extends CloudPollingThread {

    /**
     * Watched folders in registration order, guarded by mapLock. Keys decide which folders are
     * polled on each pass.
     */
    private Map<ExperimentFolderService, RetrieveCallback> foldersToCallbacks = new LinkedHashMap<>();
    /**
     * Folders queued for a first fetch. A non-empty queue also ends the sleep between passes
     * early.
     */
    private Deque<ExperimentFolderService> waitingForFirstPopulate = new LinkedList<>();
    private final Object mapLock = new Object();
    /**
     * Siblings already filled earlier in the current pass. The list is cleared when the pass ends.
     */
    private List<ExperimentFolderService> foldersToMissInThisIteration = new ArrayList<>();


    public ExperimentPollingThread(String name) {
        super("ExperimentPollingThread for" + name);
    }

    @Override
    public void run() {
        while (!isStopped.get()) {
            try {
                // An ApiException skips to the sleep and the loop tries again later. An
                // InterruptedException, which is also thrown when the thread is stopped, falls
                // through to the loop check, and that check ends the loop.
                populateExperimentFolders();
            } catch (ApiException e) {
                maybeWarnAboutException(e);
            } catch (InterruptedException ignore) {

            }
            // Sleeps interval / 100 ms at a time. With 30 000 ms that is up to 100 naps of 300 ms,
            // and the loop stops early as soon as a folder is queued for its first fetch.
            int shortInt = interval / 100;
            for (int i = 0; i < interval && waitingForFirstPopulate.isEmpty(); i+=shortInt) {
                try {
                    Thread.sleep(shortInt); // sleep in short bursts so that we can respond if a new folder was just selected
                } catch (InterruptedException ignore) {

                }
            }
        }
    }

    private void populateExperimentFolders() throws InterruptedException, ApiException {
        if (!waitingForFirstPopulate.isEmpty()) {
            // Drains the queue first, so newly registered folders are filled before the regular
            // pass.
            for (ExperimentFolderService toPopulate = waitingForFirstPopulate.pollFirst(); toPopulate != null; toPopulate = waitingForFirstPopulate.pollFirst()) {
                populateExperimentFolder(toPopulate);
            }
        }
        List<ExperimentFolderService> foldersToPopulate;
        synchronized (mapLock) {
            if(foldersToCallbacks == null || foldersToCallbacks.isEmpty()) {
                return;
            }
            // Copies the keys under the lock so the network calls below run without holding it,
            // and registrations can change while they run.
            foldersToPopulate = new ArrayList<>(foldersToCallbacks.keySet());
        }
        for(ExperimentFolderService toPopulate: foldersToPopulate) {
            if(!foldersToMissInThisIteration.contains(toPopulate)) {
                populateExperimentFolder(toPopulate);
            }
        }
        foldersToMissInThisIteration.clear();
    }

    /**
     * Fetches all results of the folder's experiment in one request and replaces the summary
     * documents in both its clones and sequences folders. If the request fails, a warning may be
     * logged and neither folder is changed.
     */
    private void populateExperimentFolder(ExperimentFolderService folder) throws ApiException, InterruptedException {
        String cloudFolderId = folder.getCloudFolderId();
        // Once stopped, this throws instead of fetching, which ends the whole pass and lets run
        // exit.
        if (isStopped()) {
            String message = "User has been logged out while updating experiment folders. Thread stopped on folder " + cloudFolderId;
            LOGGER.info(message);
            throw new InterruptedException(message);
        }
        String experimentId;
        ExperimentFolderService clonesFolder;
        ExperimentFolderService sequencesFolder;
        // An experiment root uses its own id as the experiment id and reaches both subfolders
        // directly. A subfolder finds its sibling through its parent, which must be an
        // ExperimentFolderService.
        if (folder.isExperimentRoot()) {
            experimentId = cloudFolderId;
            clonesFolder = folder.getClonesFolder();
            sequencesFolder = folder.getSequencesFolder();
        } else {
            boolean isClonesInsteadOfSequences = cloudFolderId.endsWith("-clone");
            // Removes the suffix to recover the experiment id: "abc-clone" gives "abc". Any id
            // that does not end in "-clone" loses the length of "-sequence", so "abc-sequence"
            // also gives "abc".
            experimentId = cloudFolderId.substring(0, cloudFolderId.length() - (isClonesInsteadOfSequences ? "-clone".length() : "-sequence".length()));
            clonesFolder = isClonesInsteadOfSequences ? folder : ((ExperimentFolderService) folder.getParentService()).getClonesFolder();
            sequencesFolder = isClonesInsteadOfSequences ? ((ExperimentFolderService) folder.getParentService()).getSequencesFolder() : folder;
            ExperimentFolderService otherFolder = isClonesInsteadOfSequences ? sequencesFolder : clonesFolder;
            // The sibling is filled by this same call, so if it is also watched it is skipped for
            // the rest of this pass instead of being fetched twice.
            if (foldersToCallbacks.get(otherFolder) != null) {
                foldersToMissInThisIteration.add(otherFolder);
            }
        }


        List<EntityInfo> allResults;
        try {
            allResults = CloudApiUtilities.getAllResultsInExperiment(experimentId, false);
        } catch (ApiException e) {
            maybeWarnAboutException(e);
            return;
        }
        List<EntityInfo> clonesInfo = new ArrayList<>();
        List<EntityInfo> sequencesInfo = new ArrayList<>();
        Map<String, List<EntityInfo>> cloneIdToSequenceEntityInfo = new HashMap<>();
        // Results with no entity type, or with a type other than clone or sequence, are ignored.
        for (EntityInfo result : allResults) {
            if (result.getEntityType() != null) {
                if (result.getEntityType().equals(EntityInfo.EntityTypeEnum.CLONE)) {
                    clonesInfo.add(result);
                } else if (result.getEntityType().equals(EntityInfo.EntityTypeEnum.SEQUENCE)) {
                    sequencesInfo.add(result);
                    cloneIdToSequenceEntityInfo = mapEntityToCloneId(result, "cloneId", cloneIdToSequenceEntityInfo);
                }
            }
        }
        // For each clone, replaces its grouping with the sequences whose "cloneId" metadata equals
        // the clone's. A clone without sequences gets an empty list.
        for(EntityInfo clone: clonesInfo) {
            String cloneId = (String) clone.getMetadata().get("cloneId");
            List<EntityInfo> entitiesForCloneId =
                    sequencesInfo.stream().filter((EntityInfo entityInfo) -> (
                            ((String)entityInfo.getMetadata().get("cloneId")).equals(cloneId)
                            )
                    ).collect(Collectors.toList());
            cloneIdToSequenceEntityInfo.put(cloneId, entitiesForCloneId);
        }

        // Clone summaries take their blobs from their grouped sequences. Sequence summaries take
        // their blobs from their own entity.
        Map<String, AnnotatedPluginDocument> cloneSummaries = getSummaryDocumentsFor(clonesInfo, cloneIdToSequenceEntityInfo, clonesFolder);
        Map<String, AnnotatedPluginDocument> sequenceSummaries = getSummaryDocumentsFor(sequencesInfo, cloneIdToSequenceEntityInfo, sequencesFolder);
        clonesFolder.setIdsToApdInFolder(cloneSummaries);
        sequencesFolder.setIdsToApdInFolder(sequenceSummaries);

    }

    /**
     * Returns a new map with the entity appended under its metadata value for key. When there is
     * no metadata or no value for key, the input map is returned unchanged. The copy is shallow,
     * so a list that already exists is the same object in both maps.
     */
    static Map<String, List<EntityInfo>> mapEntityToCloneId(EntityInfo entityInfo, String key, Map<String, List<EntityInfo>> existingGroupings) {
        Map<String, String> metadata = entityInfo.getMetadata();
        String valueForKey;
        if (metadata != null && (valueForKey = metadata.get(key)) != null) {
            Map<String, List<EntityInfo>> newMap = new HashMap<>(existingGroupings);
            List<EntityInfo> entityInfos = newMap.getOrDefault(valueForKey, new ArrayList<>(1));
            entityInfos.add(entityInfo);
            newMap.put(valueForKey, entityInfos);
            return newMap;
        }
        return existingGroupings;
    }

    /**
     * Builds one summary document per result, keyed by entity id in the order of results, and
     * attaches it to containingFolder. Name, description and type come from the entity's metadata
     * according to its kind.
     */
    private Map<String, AnnotatedPluginDocument> getSummaryDocumentsFor(List<EntityInfo> results, Map<String, List<EntityInfo>> cloneIdToSequenceEntityInfo, DatabaseService containingFolder) {
        Map<String, AnnotatedPluginDocument> resultDocs = new LinkedHashMap<>();
        for (EntityInfo result : results) {
            Map<String, String> metadata = result.getMetadata();
            FileInfo fakeInfo = new FileInfo();
            fakeInfo.id(result.getId());
            GeneiousCloudSummaryDocument resultDoc = new GeneiousCloudSummaryDocument(fakeInfo.getId());
            switch(result.getEntityType()) {
                case CLONE:
                    fakeInfo.setName(metadata.get("cloneId"));
                    try {
                        // A missing or non-numeric "Count" makes parseInt throw
                        // NumberFormatException, which leaves the description empty. A count of 1
                        // gives "1 correct sequence", and 3 gives "3 correct sequences".
                        int numCorectSeqs = Integer.parseInt(metadata.get("Count"));
                        fakeInfo.setDescription(numCorectSeqs + " correct sequence" + (numCorectSeqs == 1 ? "" : "s"));
                    } catch (NumberFormatException e) {
                        fakeInfo.setDescription("");
                    }
                    fakeInfo.setDocumentType("Clone Result");
                    // Collects the sequence and hits-alignment blobs of every sequence grouped
                    // under this clone's id, keyed by sequence entity id.
                    resultDoc.setAssociatedBlobs(extractBlobs(
                            metadata.get("cloneId"),
                            cloneIdToSequenceEntityInfo,
                            Arrays.asList("SEQUENCE_BINARY_DATA",
                                    "HITS_ALIGNMENT_BINARY_DATA")
                    ));
                    break;
                case SEQUENCE:
                    fakeInfo.setName(metadata.get("sequenceName"));
                    fakeInfo.setDescription(metadata.get("sequenceStatus"));
                    fakeInfo.setDocumentType("Sequence Result");
                    // Keeps only this sequence's own sequence and hits-alignment blobs, stored
                    // under its own id.
                    List<BlobInfo> filteredBlobs = result.getBlobs().stream().filter(blobInfo -> (blobInfo.getBlobName().equals("SEQUENCE_BINARY_DATA")
                            || blobInfo.getBlobName().equals("HITS_ALIGNMENT_BINARY_DATA"))).collect(Collectors.toList());
                    Map<String, List<BlobInfo>> blobs = new HashMap<>();
                    blobs.put(result.getId(), filteredBlobs);
                    resultDoc.setAssociatedBlobs(blobs);
                    break;
                // Any other entity type gets a summary with only an id set.
                default:
            }


            resultDoc.setFileInfo(fakeInfo);
            AnnotatedPluginDocument summaryApd = DocumentUtilities.createAnnotatedPluginDocument(resultDoc);
            summaryApd.setDatabase(containingFolder);
            resultDocs.put(result.getId(), summaryApd);
        }
        return resultDocs;
    }


    /**
     * Returns an empty immutable map when any argument is null. Otherwise, for each entity grouped
     * under key, it keeps the blobs whose name is in blobNames and omits entities left with none.
     * For example, two sequences where only one has a matching blob give a map with a single
     * entry.
     */
    static Map<String, List<BlobInfo>> extractBlobs(String key, Map<String, List<EntityInfo>> groupedEntities, List<String> blobNames) {
        if(key != null && groupedEntities != null && blobNames != null) {
            List<EntityInfo> entityInfoList = groupedEntities.getOrDefault(key, new ArrayList<>(1));
            Map<String, List<BlobInfo>> blobs = new HashMap<>();
            for (EntityInfo entityInfo: entityInfoList) {
                List<BlobInfo> entityBlobs = new ArrayList<>(3);
                for (BlobInfo blobInfo: entityInfo.getBlobs()) {
                    if(blobNames.contains(blobInfo.getBlobName())) {
                        entityBlobs.add(blobInfo);
                    }
                }
                if(!entityBlobs.isEmpty()) {
                    blobs.put(entityInfo.getId(), entityBlobs);
                }
            }
            return blobs;
        }
        return Collections.emptyMap();
    }

    /**
     * A queued folder is filled at the start of the next pass, and queueing it also cuts short the
     * current sleep.
     */
    public void initializeExperimentContents(ExperimentFolderService experimentFolder) {
        waitingForFirstPopulate.addLast(experimentFolder);
    }

    /**
     * The folder must be an ExperimentFolderService, or the cast throws. A folder's first
     * registration queues it for an immediate fetch. Registering the same folder again only
     * replaces its callback.
     */
    public void addCallbackAndFolderToWatch(final RetrieveCallback callback, GeneiousCloudFolderService geneiousCloudFolderService) {
        final ExperimentFolderService folder = (ExperimentFolderService)geneiousCloudFolderService;
        synchronized (mapLock) {
            if (foldersToCallbacks == null) {
                foldersToCallbacks = new LinkedHashMap<>();
            }
            if (foldersToCallbacks.get(folder) == null) {
                initializeExperimentContents(folder);
            }
            foldersToCallbacks.put(folder, callback);
        }
    }

    /**
     * Unregisters the folder. When no watched folders remain, the thread is stopped for good and
     * is not restarted.
     */
    public void stopUpdatingFilesInFolder(@Nonnull GeneiousCloudFolderService folder) {
        synchronized (mapLock) {
            if (foldersToCallbacks != null) {
                foldersToCallbacks.remove(folder);
                if (foldersToCallbacks.isEmpty()) {
                    stopAndDestroy();
                }
            }
        }
    }

}
