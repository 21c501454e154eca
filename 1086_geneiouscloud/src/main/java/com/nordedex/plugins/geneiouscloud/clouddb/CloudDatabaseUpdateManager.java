package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.FilesPollingThread;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.FoldersPollingThread;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.CloudFileUtilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages live updates from the cloud API for all Cloud Databases
 * Sets up {@link FilesPollingThread}s and {@link FoldersPollingThread}s to listen to the cloud API
 * and update the roots in response to changes.
 * <p>
 * Only one instance of this class should exist at any one time {@link FilesPollingThread}s
 * and {@link FoldersPollingThread}s are expensive. The static methods {@link #initialize()} and {@link #getInstance()}
 * should be used to initialize and get the instance. Do NOT call the constructor.
 */
public class CloudDatabaseUpdateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDatabaseUpdateManager.class);
    /**
     * Not volatile and written without a lock, so initialize and stopUpdatingAndDestroyInstance
     * are expected to run in login/logout order rather than concurrently.
     */
    private static CloudDatabaseUpdateManager INSTANCE;

    /**
     * Keyed by root unique id, so every folder under one root shares a single files polling
     * thread; guarded by this instance's monitor.
     */
    private final Map<String, FilesPollingThread> rootIdsToFilesPollingThreads = new LinkedHashMap<>();
    /**
     * Keyed by the root's cloud folder id, which for a root equals its root unique id, so lookups
     * by either id find the same thread.
     */
    private final Map<String, FoldersPollingThread> rootIdsToFoldersPollingThreads = new LinkedHashMap<>();

    private CloudDatabaseUpdateManager() {}

    /**
     * Must be called after login before calling {@link #getInstance()}
     * Replaces any current instance, so the current instance should first be stopped and destroyed by calling
     * {@link #stopUpdatingAndDestroyInstance()}
     */
    public static void initialize() {
        // Overwrites without stopping the previous instance's threads; callers must destroy the
        // old instance first or its polling threads keep running unreferenced.
        INSTANCE = new CloudDatabaseUpdateManager();
    }

    /**
     * Get the single instance of this class
     *
     * @return the singleton instance of this class.
     * @throws IllegalStateException If this method is called before calling {@link #initialize()}
     */
    public static CloudDatabaseUpdateManager getInstance() throws IllegalStateException {
        if (!isInitialized()) {
            throw new IllegalStateException("CloudDatabaseUpdateManager has not been initialized yet. " +
                    "This should happen after a successful login (manually or automatically).");
        }
        return INSTANCE;
    }

    /**
     * @return Whether the the singleton has been created
     */
    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * A stopped thread is never restarted; it is replaced by a new one under the same key, so
     * callers always get a running thread.
     */
    public synchronized FilesPollingThread getAndStartFilesPollingThread(String rootUniqueId) {
        FilesPollingThread thread = rootIdsToFilesPollingThreads.get(rootUniqueId);
        if (thread == null || thread.isStopped()) {
            thread = new FilesPollingThread(rootUniqueId);
            thread.start();
            rootIdsToFilesPollingThreads.put(rootUniqueId, thread);
        }
        return thread;
    }

    /**
     * Expects a root folder; the key is its cloud folder id, which addFolderToUpdateSubfoldersFor
     * checks equals the root id.
     */
    private synchronized FoldersPollingThread getAndStartFoldersPollingThread(GeneiousCloudFolderService rootFolder) {
        FoldersPollingThread thread = rootIdsToFoldersPollingThreads.get(rootFolder.getCloudFolderId());
        if (thread == null || thread.isStopped()) {
            thread = new FoldersPollingThread(rootFolder);
            thread.start();
            rootIdsToFoldersPollingThreads.put(rootFolder.getCloudFolderId(), thread);
        }
        return thread;
    }

    /**
     * Populates the given folder using the {@link FilesPollingThread} for the folder's root,
     * starting that thread if it isn't running.
     *
     * @param callback The callback the folder's documents are passed to
     * @param folder   The folder to populate
     * @throws DatabaseServiceException If there was an error fetching the documents
     */
    void retrieveFilesForFolder(RetrieveCallback callback, GeneiousCloudFolderService folder) throws DatabaseServiceException {
        String rootServiceId = folder.getRootUniqueId();
        // Blocks on the root's files thread until the folder is populated, starting that thread
        // first if needed.
        getAndStartFilesPollingThread(rootServiceId).populateSingleFolder(callback, folder);
    }

    /**
     * Starts a folder polling thread for the root above the given folder if none is running,
     * and has it update the folder hierarchy under the given folder.
     *
     * @param folder The folder to start updating from
     * @throws InterruptedException If the thread was interrupted while updating
     * @throws ApiException         If the cloud API reported an error
     */
    public void updateFolderStructureUnder(GeneiousCloudFolderService folder) throws InterruptedException, ApiException {
        // getRootService returns null when no ancestor's parent is the root folder service, which
        // would make the next call throw on rootFolder.
        FoldersPollingThread threadForRoot = getAndStartFoldersPollingThread(getRootService(folder));
        threadForRoot.updateFolderHierarchyUnder(folder);
    }

    /**
     * Walks up parents until the one whose parent is the root folder service, i.e. the top-level
     * folder under the cloud root.
     */
    private GeneiousCloudFolderService getRootService(GeneiousCloudFolderService service) {
        // Returns null if the chain ends without reaching a root folder service parent, or if the
        // starting service is null.
        while (service != null) {
            if (service.getParentService() instanceof GeneiousCloudRootFolderService) {
                return service;
            } else {
                service = (GeneiousCloudFolderService) service.getParentService();
            }
        }
        return service;
    }

    /**
     * Forces a registration of an item into the database without waiting for it to appear in the files API
     *
     * @param service  The service to register the files into
     * @param fileInfo A item
     * @return A list of documents representing these files if they have been cached correctly.
     * @throws DatabaseServiceException If there was an error refreshing the files
     */
    public List<AnnotatedPluginDocument> registerFileInfoAndCreateDocument(GeneiousCloudFolderService service, List<FileInfo> fileInfo) throws DatabaseServiceException {
        FilesPollingThread filesPollingThread = getAndStartFilesPollingThread(service.getRootUniqueId());
        List<AnnotatedPluginDocument> docs = new ArrayList<>();

        List<Item> toCreate = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();
        // Locks the folder so its id-to-document map cannot change between the checks below and
        // the notify call that applies them.
        synchronized (service) {

            for (FileInfo fileInfo1 : fileInfo) {
                Map<String, SoftReference<AnnotatedPluginDocument>> current = service.getIdsToApdInFolder();

                // A missing entry and a cleared soft reference are both treated as absent, so the
                // item is recreated from its file info.
                if (current.get(fileInfo1.getId()) == null || current.get(fileInfo1.getId()).get() == null) {
                    toCreate.add(CloudFileUtilities.fileInfoToItem(fileInfo1));
                } else if (current.get(fileInfo1.getId()).get().getDocumentClass().isAssignableFrom(GeneiousCloudSummaryDocument.class)) {
                    toRemove.add(fileInfo1.getId());
                    toCreate.add(CloudFileUtilities.fileInfoToItem(fileInfo1));
                } else {
                    // The soft reference is read again here and could have been cleared since the
                    // check above.
                    docs.add(current.get(fileInfo1.getId()).get());
                }

            }
            // Notify sees the removals and creations together, so a placeholder and its
            // replacement never sit in the folder side by side.
            docs.addAll(filesPollingThread.notify(service, null, toCreate, toRemove, Collections.emptyMap()));
        }
        return docs;
    }

    /**
     * Add a folder to update. If there is already a polling thread set to update the top most root ancestor,
     * then it will be instructed to update the new folder otherwise a new thread will be started.
     *
     * @param callback The callback to notify of changes.
     * @param folder   The folder to update
     * @return {@code true} if new polling threads were spun up. Returns {@code false} if there were no new threads
     * created because the folder is already being watched.
     */
    public synchronized boolean addFolderToUpdateFilesFor(@Nullable RetrieveCallback callback, GeneiousCloudFolderService folder) {
        boolean startedNewThread;
        String rootServiceId = folder.getRootUniqueId();
        // Read before the next call, since getAndStartFilesPollingThread inserts the entry; a
        // stopped thread still counts as existing here, so replacing it reports false.
        startedNewThread = rootIdsToFilesPollingThreads.get(rootServiceId) == null;
        FilesPollingThread threadForRoot = getAndStartFilesPollingThread(rootServiceId);
        threadForRoot.addCallbackAndFolderToWatch(callback, folder);
        return startedNewThread;
    }

    /**
     * Start updating the subfolders of the given root folder, unless there is already a polling thread for it.
     *
     * @param folder The folder to update. Must be a root
     * @return {@code true} if new polling threads were started, {@code false} otherwise
     * @throws IllegalStateException If the given folder is not a root
     */
    public synchronized boolean addFolderToUpdateSubfoldersFor(GeneiousCloudFolderService folder) throws IllegalStateException {
        boolean startedNewThread;
        String rootServiceId = folder.getRootUniqueId();
        // Only a root's cloud folder id equals its root unique id, so this rejects any non-root
        // folder.
        if (!rootServiceId.equals(folder.getCloudFolderId())) {
            throw new IllegalStateException("Tried to start folder hierarchy updating from a folder that is not a root. " +
                    "Folder ID: " + folder.getCloudFolderId());
        }
        // Same caveat as for files: a stopped but still mapped thread gives false even though a
        // new one is started.
        startedNewThread = rootIdsToFoldersPollingThreads.get(rootServiceId) == null;
        getAndStartFoldersPollingThread(folder);
        return startedNewThread;
    }

    /**
     * Stop updating the files in the given folder. Looks for a {@link FilesPollingThread} associated with the root
     * of the given folder and stops updating.
     *
     * @param folder The folder in which to stop updating files
     */
    public synchronized void stopUpdatingFiles(GeneiousCloudFolderService folder) {
        FilesPollingThread thread = rootIdsToFilesPollingThreads.get(folder.getRootUniqueId());
        if (thread != null) {
            // The thread keeps running for the root's other folders; only this folder stops being
            // watched.
            thread.stopUpdatingFilesInFolder(folder);
        }
    }

    /**
     * Stops the folder polling thread associated with the given root service
     *
     * @param rootFolder    The root for which a {@link FoldersPollingThread} has been set up
     * @throws IllegalStateException If the given folder is not a root
     */
    public synchronized void stopUpdatingFoldersUnderRoot(GeneiousCloudFolderService rootFolder) throws IllegalStateException {
        if (!rootFolder.getCloudFolderId().equals(rootFolder.getRootUniqueId())) {
            throw new IllegalStateException("Tried to stop folder updating for a folder that is not a root. " +
                    "Folder ID: " + rootFolder.getCloudFolderId());
        }

        FoldersPollingThread thread = rootIdsToFoldersPollingThreads.get(rootFolder.getRootUniqueId());
        if (thread != null) {
            thread.stopAndDestroy();
            // Removed from the map, unlike stopUpdatingFiles, so a later start creates a fresh
            // thread.
            rootIdsToFoldersPollingThreads.remove(rootFolder.getRootUniqueId());
        }
    }

    /**
     * Recursively find all node below {@code service} and stop updating files in them by calling
     * {@link #stopUpdatingFiles(GeneiousCloudFolderService)}
     *
     * @param root The service from which to stop updating
     */
    public void stopUpdatingFilesInAllFoldersUnder(GeneiousCloudFolderService root) {
        stopUpdatingFiles(root);
        for (GeneiousCloudFolderService child : root.getChildServicesAsCloudFolders()) {
            stopUpdatingFilesInAllFoldersUnder(child);
        }
    }

    /**
     * Stops all updating regardless of which {@link FoldersPollingThread}s and {@link FilesPollingThread}s
     * are currently set up.
     */
    public synchronized void stopAllUpdating() {
        // Threads are stopped but left in the maps; the getAndStart methods replace them on the
        // next request.
        rootIdsToFilesPollingThreads.values().forEach(thread -> {
            if (!thread.isStopped()) {
                thread.stopAndDestroy();
            }
        });
        rootIdsToFoldersPollingThreads.values().forEach(thread -> {
            if (!thread.isStopped()) {
                thread.stopAndDestroy();
            }
        });
    }

    /**
     * Returns whether the folder polling thread has retreived new folders since it was initialized.
     *
     * @param rootId the id of the root folder
     * @return whether new folders have been retreived
     */
    public boolean hasFolderPollingThreadUpdated(String rootId) {
        // Reads the map without the instance lock, so it can race with concurrent starts or stops.
        FoldersPollingThread foldersPollingThread = rootIdsToFoldersPollingThreads.get(rootId);
        return foldersPollingThread != null && foldersPollingThread.hasUpdated();
    }

    /**
     * Stops all updating and destroys the singleton instance.
     * <p>
     * After calling this method {@link #initialize()} must be called before calling {@link #getInstance()}
     */
    public static void stopUpdatingAndDestroyInstance() {
        if (isInitialized()) {
            // Stop before clearing the reference, otherwise the running threads could no longer be
            // reached.
            CloudDatabaseUpdateManager.getInstance().stopAllUpdating();
        }
        INSTANCE = null;
    }

    /**
     * Starts a new thread to update the permissions on the folder.
     *
     * @param folderService   The top level folder the permissions should be updated on.
     * @param listener        Will report if {@link ApiException} was thrown
     */
    public void updatePermissionsNow(GeneiousCloudFolderService folderService, ApiExceptionListener listener) {
        // Runs off the caller's thread because it makes blocking cloud API calls; a null listener
        // would throw when an ApiException occurs.
        new Thread("Updating permissions on cloud folder " + folderService.getName() + "...") {
            public void run() {
                try {
                    updateUserAndPrincipalPermissions(folderService);
                } catch (ApiException e) {
                    listener.exceptionCaught(e);
                }
            }
        }.start();
    }

    /**
     * Fetches the folder information from the cloud and updates the user and principal permissions
     * on the folder and its children if they differ.
     *
     * @param folder The folder from which permissions should be checked. Must be a top level folder.
     * @throws ApiException
     */
    private void updateUserAndPrincipalPermissions(GeneiousCloudFolderService folder) throws ApiException {
        // Permissions are fetched for a top-level folder and pushed down to its children, so
        // nested folders are rejected.
        if (!(folder.getParentService() instanceof GeneiousCloudRootFolderService)) {
            throw new IllegalStateException("Update of user and principal permissions called on non-root folder.");
        }
        // Locks the folder, the same monitor registerFileInfoAndCreateDocument uses, so permission
        // updates don't interleave with document registration.
        synchronized (folder) {
            FolderInfo infoFromCloud = null;
            try {
                infoFromCloud = CloudApiUtilities.getFolderInformation(folder.getCloudFolderId());
            } catch (DocumentOperationException.Canceled canceled) {
            }
            if (infoFromCloud != null) {
                checkAndUpdatePermissions(folder, infoFromCloud.getPermissions());
            }
        }
    }

    /**
     * User permissions are only rewritten when they differ; principal permissions are always
     * replaced when readable.
     */
    private void checkAndUpdatePermissions(GeneiousCloudFolderService folder, List<FolderInfo.PermissionsEnum> userPermissionsOnCloud) throws ApiException {
        List<Item.PermissionsEnum> currentUserPermissions = folder.getUserPermissions();
        List<Item.PermissionsEnum> cloudUserPermissions = CloudFileUtilities.convertFolderInfoPermissions(userPermissionsOnCloud);
        if (!CloudFileUtilities.permissionEqual(currentUserPermissions, cloudUserPermissions)) {
            folder.setUserPermissionsOnThisAndChildren(cloudUserPermissions);
        }
        // Only admins fetch the access control list, presumably because others cannot read it; a
        // cancel skips the update.
        if (userPermissionsOnCloud.contains(FolderInfo.PermissionsEnum.ADMIN)) {
            List<PrincipalPermissions> principalPermissions = null;

            try {
                principalPermissions = CloudApiUtilities.getAccessControlList(folder.getCloudFolderId());
            } catch (DocumentOperationException.Canceled canceled) {

            }
            if (principalPermissions != null) {
                folder.setPrincipalPermissionsOnThisAndChildren(principalPermissions);
            }
        }
    }

    public interface ApiExceptionListener {
        void exceptionCaught(ApiException e);
    }
}
