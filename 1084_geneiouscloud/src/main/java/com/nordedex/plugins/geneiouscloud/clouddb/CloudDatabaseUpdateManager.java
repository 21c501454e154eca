package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.ExperimentPollingThread;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.FilesPollingThread;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.FoldersPollingThread;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single shared instance owns the files, folders and experiment polling threads, one of each
 * kind per root ID. The maps are only changed in synchronized methods.
 */
public class CloudDatabaseUpdateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDatabaseUpdateManager.class);
    private static CloudDatabaseUpdateManager INSTANCE;
    private final Map<String, FilesPollingThread> rootIdsToFilesPollingThreads = new LinkedHashMap<>();
    private final Map<String, FoldersPollingThread> rootIdsToFoldersPollingThreads = new LinkedHashMap<>();
    private final Map<String, ExperimentPollingThread> rootIdsToExperimentPollingThreads = new LinkedHashMap<>();

    private CloudDatabaseUpdateManager() {
    }

    /**
     * Calling this again replaces the instance without stopping the old instance's threads.
     */
    public static void initialize() {
        INSTANCE = new CloudDatabaseUpdateManager();
    }

    public static CloudDatabaseUpdateManager getInstance() throws IllegalStateException {
        if(!isInitialized()) {
            throw new IllegalStateException("CloudDatabaseUpdateManager has not been initialized yet. This should happen after a successful login (manually or automatically).");
        }
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * returns the polling thread with this id, if there is one. Otherwise creates/starts a polling thread and returns it
     */
    public synchronized FilesPollingThread getAndStartFilesPollingThread(String rootId) {
        // A stopped thread is replaced by a fresh one under the same root ID, so callers never get
        // back a dead thread.
        FilesPollingThread thread = rootIdsToFilesPollingThreads.get(rootId);
        if (thread == null || thread.isStopped()) {
            thread = new FilesPollingThread(rootId);
            thread.start();
            rootIdsToFilesPollingThreads.put(rootId, thread);
        }
        return thread;
    }

    private synchronized FoldersPollingThread getAndStartFoldersPollingThread(GeneiousCloudFolderService rootFolder) {
        FoldersPollingThread thread = rootIdsToFoldersPollingThreads.get(rootFolder.getCloudFolderId());
        if (thread == null || thread.isStopped()) {
            thread = new FoldersPollingThread(rootFolder);
            thread.start();
            rootIdsToFoldersPollingThreads.put(rootFolder.getCloudFolderId(), thread);
        }
        return thread;
    }

    private synchronized ExperimentPollingThread getAndStartExperimentPollingThread(String rootId) {
        ExperimentPollingThread thread = rootIdsToExperimentPollingThreads.get(rootId);
        if (thread == null || thread.isStopped()) {
            thread = new ExperimentPollingThread(rootId);
            thread.start();
            rootIdsToExperimentPollingThreads.put(rootId, thread);
        }
        return thread;
    }

    /**
     * Populates the given RetrieveCallback with documents in the given folder
     */
    public void retrieveFilesForFolder(final RetrieveCallback callback, GeneiousCloudFolderService folder) throws InterruptedException, ApiException {
        final String rootServiceId = folder.getRootUniqueId();
        boolean isExperimentResultFolder = false;
        // Experiment folders load experiment contents first. For a result subfolder the files
        // thread fills the parent experiment with no callback, rather than filling the subfolder.
        if(folder.getFolderType() == FolderInfo.KindEnum.EXPERIMENT) {
            ExperimentFolderService experiment = (ExperimentFolderService)folder;
            ExperimentPollingThread threadForRoot = getAndStartExperimentPollingThread(rootServiceId);
            threadForRoot.initializeExperimentContents(experiment);
            isExperimentResultFolder = !experiment.isExperimentRoot();
        }

        FilesPollingThread threadForRoot = getAndStartFilesPollingThread(rootServiceId);
        if(isExperimentResultFolder) {
            threadForRoot.populateSingleFolder(null, (GeneiousCloudFolderService)folder.getParentService());
        }
        else {
            threadForRoot.populateSingleFolder(callback, folder);
        }
    }

    /**
     * Updates the folder hierarchy under the given folder using the folders polling thread for its root
     */
    public void updateFolderStructureUnder(GeneiousCloudFolderService folder) throws InterruptedException, ApiException {
        FoldersPollingThread threadForRoot = getAndStartFoldersPollingThread(getRootService(folder));
        threadForRoot.updateFolderHierarchyUnder(folder);
    }

    /**
     * Walks up to the folder whose parent is the root folder service. If no ancestor has one, this
     * returns null.
     */
    private GeneiousCloudFolderService getRootService(GeneiousCloudFolderService service) {
        while(service != null && !(service.getParentService() instanceof GeneiousCloudRootFolderService)) {
            service = (GeneiousCloudFolderService)service.getParentService();
        }
        return service;
    }

    /**
     * Registers File Info with the files polling thread for the service's root.
     */
    public List<AnnotatedPluginDocument> registerFileInfo(GeneiousCloudFolderService service, List<FileInfo> fileInfoList) {
        FilesPollingThread filesPollingThread = getAndStartFilesPollingThread(service.getRootUniqueId());
        return filesPollingThread.notify(service, null, fileInfoList, Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Notifies the CloudDatabaseUpdateManager that the given folder should be re-listed at an interval
     *
     * @param callback callback to notify
     * @param folder folder to update
     * @return true if this is the first registered folder for this folder's root (so we know to update the root)
     */
    public synchronized boolean addFolderToUpdateFilesFor(@Nullable RetrieveCallback callback, GeneiousCloudFolderService folder) {
        // An experiment result subfolder is watched by the experiment thread for its root, not by
        // the files thread.
        if(folder.getFolderType().equals(FolderInfo.KindEnum.EXPERIMENT) && !((ExperimentFolderService)folder).isExperimentRoot()) {
            return addExperimentToUpdateResultsFor(callback, (ExperimentFolderService)folder);
        }

        final String rootServiceId = folder.getRootUniqueId();

        // Checks for a map entry before the thread is got or created. A stopped thread still
        // counts as present, so this returns false even when it gets replaced.
        boolean startedNewThread = rootIdsToFilesPollingThreads.get(rootServiceId) == null;

        FilesPollingThread threadForRoot = getAndStartFilesPollingThread(rootServiceId);
        threadForRoot.addCallbackAndFolderToWatch(callback, folder);

        return startedNewThread;
    }

    private boolean addExperimentToUpdateResultsFor(RetrieveCallback callback, ExperimentFolderService folder) {
        final String rootServiceId = folder.getRootUniqueId();

        boolean startedNewThread = rootIdsToExperimentPollingThreads.get(rootServiceId) == null;

        ExperimentPollingThread threadForRoot = getAndStartExperimentPollingThread(rootServiceId);
        threadForRoot.addCallbackAndFolderToWatch(callback, folder);

        return startedNewThread;
    }

    /**
     * Notifies the CloudDatabaseUpdateManager that the given root folder should be re-listed at an interval
     *
     * @return true if this is the first registered folder for this folder's root (so we know to update the root)
     */
    public synchronized boolean addFolderToUpdateSubfoldersFor(GeneiousCloudFolderService folder) throws IllegalStateException{
        final String rootServiceId = folder.getRootUniqueId();

        // Only a root folder, whose own ID equals its root ID, may start hierarchy polling; any
        // other folder throws.
        if(!rootServiceId.equals(folder.getCloudFolderId())) {
            throw new IllegalStateException("Tried to start folder hierarchy updating from a folder that is not a root. " +
                    "Folder ID: " + folder.getCloudFolderId());
        }

        boolean startedNewThread = rootIdsToFoldersPollingThreads.get(rootServiceId) == null;

        getAndStartFoldersPollingThread(folder);

        return startedNewThread;
    }

    /** Removes this folder from the list of folders for which the folder's contents are updated */
    public synchronized void stopUpdatingFiles(GeneiousCloudFolderService folder) {
        // The instanceof check guards the cast, since the folder type alone does not prove the
        // class.
        if(folder.getFolderType().equals(FolderInfo.KindEnum.EXPERIMENT) && folder instanceof ExperimentFolderService &&
                !((ExperimentFolderService)folder).isExperimentRoot()) {
            ExperimentPollingThread thread = rootIdsToExperimentPollingThreads.get(folder.getRootUniqueId());
            if (thread != null) {
                thread.stopUpdatingFilesInFolder(folder);
            }
        }
        else {
            FilesPollingThread thread = rootIdsToFilesPollingThreads.get(folder.getRootUniqueId());
            if (thread != null) {
                thread.stopUpdatingFilesInFolder(folder);
            }
        }
    }

    /** Removes this root folder from the list of folders for which the folder hierarchy is updated */
    public synchronized void stopUpdatingFoldersUnderRoot(GeneiousCloudFolderService rootFolder) throws IllegalStateException {
        // Experiment roots stop the experiment thread without the root-ID check that other folder
        // types must pass.
        switch(rootFolder.getFolderType()) {
            case EXPERIMENT:
                stopUpdatingExperimentRoot((ExperimentFolderService)rootFolder);
                break;
            default:
                if(!rootFolder.getCloudFolderId().equals(rootFolder.getRootUniqueId())) {
                    throw new IllegalStateException("Tried to stop folder updating for a folder that is not a root. " +
                            "Folder ID: " + rootFolder.getCloudFolderId());
                }

                FoldersPollingThread thread = rootIdsToFoldersPollingThreads.get(rootFolder.getRootUniqueId());

                if (thread != null) {
                    thread.stopAndDestroy();
                    rootIdsToFoldersPollingThreads.remove(rootFolder.getRootUniqueId());
                }
        }
    }

    private synchronized void stopUpdatingExperimentRoot(ExperimentFolderService experimentRoot) {
        ExperimentPollingThread thread = rootIdsToExperimentPollingThreads.get(experimentRoot.getRootUniqueId());
        if (thread != null) {
            thread.stopAndDestroy();
            rootIdsToExperimentPollingThreads.remove(experimentRoot.getRootUniqueId());
        }
    }

    /**
     * Removes the passed in folder, and all sub folders from our list of files to update
     */
    public void stopUpdatingFilesInAllFoldersUnder(GeneiousCloudFolderService root) {
        // Recurses through every child, so a very deep hierarchy gives an equally deep stack.
        stopUpdatingFiles(root);
        for(GeneiousCloudFolderService child : root.getChildServicesAsCloudFolders()) {
            stopUpdatingFilesInAllFoldersUnder(child);
        }
    }

    /**
     * Stops all polling threads that are still running
     */
    public synchronized void stopAllUpdating() {
        rootIdsToFilesPollingThreads.values().forEach(thread -> {
            if(!thread.isStopped()) {
                thread.stopAndDestroy();
            }
        });
        rootIdsToFoldersPollingThreads.values().forEach(thread -> {
            if(!thread.isStopped()) {
                thread.stopAndDestroy();
            }
        });
        rootIdsToExperimentPollingThreads.values().forEach(thread -> {
            if(!thread.isStopped()) {
                thread.stopAndDestroy();
            }
        });
    }

    /**
     * If we have not started a {@link FoldersPollingThread} for the given rootId then false is returned.
     *
     * @param rootId The root cloud folder ID to test if it has updated or not.
     * @return <b>true</b> if we have started a {@link FoldersPollingThread} for this folder and the folder has been updated.
     */
    public boolean hasFolderPollingThreadUpdated(String rootId) {
        // Not synchronized, so the read can race with a map change on another thread.
        FoldersPollingThread foldersPollingThread = rootIdsToFoldersPollingThreads.get(rootId);
        return foldersPollingThread != null && foldersPollingThread.hasUpdated();
    }

    /**
     * Stops the threads before clearing the instance, so no polling thread is left with no owner.
     */
    public static void stopUpdatingAndDestroyInstance() {
        if(isInitialized()) {
            getInstance().stopAllUpdating();
        }
        INSTANCE = null;
    }
}
