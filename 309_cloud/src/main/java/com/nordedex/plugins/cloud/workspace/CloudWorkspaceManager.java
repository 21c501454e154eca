/*
 * Coordinates one cloud workspace around a single CloudService connection. The constructor builds
 * the state store, the per-folder service registry, the websocket sync client, the sync manager
 * and a RequestExecutor. Requests go through execute, executeAsync and sync. Listeners feed
 * connection retry and login changes back: the first relabels the root folder service, the second
 * stops syncing on logout. Startup has two steps: the constructor only creates the disposal thread
 * and start() launches it. That thread waits until the root service can shut down, then shuts it
 * down, flushes the connection and closes the store.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.exceptions.DisposedException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WorkspaceSyncManager;
import com.nordedex.plugins.cloud.client.ServerInfo;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.CallbackWorker;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.Identifier;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.ui.LoginOptions;
import com.nordedex.plugins.cloud.workspace.sync.PollingTask;
import com.nordedex.plugins.cloud.workspace.sync.SyncItem;
import com.nordedex.plugins.cloud.workspace.sync.SyncManager;
import com.nordedex.plugins.cloud.workspace.requests.SyncHiddenFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.UiAwareWorkspaceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class CloudWorkspaceManager {
    final CloudWorkspaceManager2 store;
    private final CloudService connection;
    private final ClientStateListener retryListener;
    private final WorkspaceSyncManager socketClient;
    private final SyncManager syncManager;
    /**
     * Assigned in registerLoginListener rather than directly in the constructor, so it cannot be
     * final.
     */
    private ClientStateListener loginListener = null;
    private final RequestExecutor requestExecutor;
    private final boolean syncEnabled;
    /**
     * Set on the first unsupported-client failure and never cleared in this class, so the forced
     * logout and its dialog happen at most once per manager.
     */
    private final AtomicBoolean logoutPending = new AtomicBoolean(false);
    private final CloudBootstrap tracker;
    /**
     * True while a full sync runs; changed through setFullSyncRunning, which tells callers whether
     * their call actually flipped it.
     */
    private final AtomicBoolean fullSyncRunning = new AtomicBoolean(false);
    /**
     * Created in the constructor but only started by start(); waitForDisposal joins it.
     */
    private Thread disposalThread;

    public CloudWorkspaceManager(CloudService connection, UUID rootId, CloudBootstrap tracker, UUID userId, boolean syncEnabled) {
        this.connection = connection;
        this.tracker = tracker;
        this.syncEnabled = syncEnabled;

        CloudWorkspaceService rootService = CloudWorkspaceService.createRoot(this, rootId);
        WorkspaceServiceRegistry serviceRegistry = new WorkspaceServiceRegistry(this);
        // The id of the logged-in user, or null when the connection is in any other login state at
        // construction time.
        UUID testUserId = connection.getLoginState() == ConnectionLoginState.LOGGED_IN ?
                connection.getLoginInfo().getUser().getId() : null;
        store = new CloudWorkspaceManager2(rootService, serviceRegistry, userId, tracker, testUserId);

        socketClient = new WorkspaceSyncManager(connection.getWebSocketClient(), connection.getNucleusClient(), this);
        syncManager = new SyncManager(this);

        registerLoginListener();

        requestExecutor = new RequestExecutor(store, tracker);

        retryListener = new ClientStateListener() {
            @Override
            public void retryStateChanged(ConnectionRetryState connectionRetryState) {
                // States not handled in the switch keep their enum toString() as the folder label.
                String status = connectionRetryState.toString();
                Icons icons = NucleusCloudService.icons;

                switch (connectionRetryState) {
                    case CONNECTED:
                        status = "Workspace";
                        break;
                    case RETRYING:
                        status = "Workspace (Retrying)";
                        break;
                    case DISCONNECTED:
                        status = "Workspace (Disconnected)";
                        break;
                }

                // The label and icons are written to the root folder service, then both
                // notifications are sent so the service tree shows the new label and icon.
                CloudWorkspaceService workspaceService = getService();
                workspaceService.setFolderName(new Identifier(status));
                workspaceService.setIcons(icons);

                workspaceService.notifyIconsChanged();
                workspaceService.notifyServiceTreeLabelChanged();
            }
        };
        connection.addListener(retryListener);
        rootService.addGeneiousServiceListener(new GeneiousServiceListener() {

            // Becomes true after the first status change of any kind.
            boolean started = false;

            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                // Default syncs start only if the very first status change is AVAILABLE and sync
                // is enabled; if the first change is some other status, a later AVAILABLE does not
                // start them.
                if (!started && isSyncEnabled() && newStatus == GeneiousService.ServiceStatus.AVAILABLE) {
                    syncManager.startDefaultSyncs();
                }
                started = true;
            }

            @Override
            public void nameChanged() {}

            @Override
            public void serviceTreeLabelChanged() {}

            @Override
            public void iconsChanged() {}

            @Override
            public void childServiceAdded(GeneiousService service) {}

            public void setMessage(String message) {}

            @Override
            public void childServiceRemoved(GeneiousService service) {}
        });
        // waits until the root folder can shut down, then disposes of the workspace
        disposalThread = new Thread(()->{
            long startingTime = SystemUtilities.milliTime();

            int waits = 0;
            // Polls every 100 ms with no upper bound; after 100 polls (about ten seconds) each
            // further poll logs the elapsed time, but the loop keeps waiting.
            while (!getService().canShutdown()) {
                ThreadUtilities.sleep(100);
                waits += 1;
                if (waits > 100) {
                    Logs.info("Cloud: Waited too long for root folder shutdown! (" + (SystemUtilities.milliTime() - startingTime) + " ms so far)");
                }
            }
            // Runs in a fixed order: the root service shuts down first, then the connection is
            // flushed, and the store is closed last.
            getService().shutdown();
            connection.flush();
            store.close();
        }, "Cloud workspace disposal");
        // A daemon thread, so a disposal that is still waiting does not keep the JVM alive.
        disposalThread.setDaemon(true);
    }

    private void registerLoginListener() {
        loginListener = new ClientStateListener() {

            @Override
            public void loginStateChanged(ConnectionLoginState newState) {
                if (newState == ConnectionLoginState.LOGGING_OUT) {
                    socketClient.shutdown();
                    syncManager.stopAll();
                }
            }

        };
        connection.addListener(loginListener);
        // Replays the current state at once, so a manager built while the connection is already
        // LOGGING_OUT stops its socket client and syncs immediately.
        loginListener.loginStateChanged(connection.getLoginState());
    }

    public void submitEvent(SyncItem event) {
        syncManager.submitEvent(event);
    }

    public void submitChange(PollingTask naturalOrder) {
        syncManager.submitChange(naturalOrder);
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    @Nonnull
    public <R> R execute(final UiAwareWorkspaceRequest<?, ?, R> request) throws RequestExecutionException {
        try {
            return this.requestExecutor.execute(request, connection);
        } catch (UnsupportedClientException e) {
            if(!logoutPending.getAndSet(true)) {
                confirmAndLogout(true);
                LoginOptions.showUnsupportedDialog();
            }
            throw new DisposedException(e.getMessage(), e.getCause());
        }
    }
    
    @Nonnull
    public <R> CallbackWorker<R, Void> executeAsync(UiAwareWorkspaceRequest<?, ?, R> request) {
        return new CallbackWorker<R, Void>() {
             @Override
             protected R doInBackground() throws Exception {
                 return execute(request);
             }
         };
    }
    
    public UUID getWorkspaceId() {
        return this.store.getRootId();
    }

    /**
     * Returns one entry per input document, in order. A null document, or one with no local state,
     * local document or record, gives null at its position so the indexes still line up. A null
     * list throws IllegalStateException.
     */
    public List<DocumentInfo> getDocumentInfos(List<AnnotatedPluginDocument> documents) {
        if(documents == null) {
            throw new IllegalStateException("documents cannot be null");
        }
        List<DocumentInfo> results = new ArrayList<>(documents.size());
        // The whole loop runs under the state lock, so all entries are read from the same state.
        synchronized (store.getStateLock()) {
            for (AnnotatedPluginDocument document : documents) {
                DocumentInfo info= null;
                if(document != null) {
                    CloudLocalDocumentState state = store.getDocumentStateByUrn(document.getURN());
                    if(state != null) {
                        LocalDocument content = state.getLocalDocument();
                        if(content != null) {
                            DocumentRecord doc = content.documentRecord;
                            if(doc != null) {
                                info = doc.documentInfo;
                            }
                        }
                    }
                }
                results.add(info);
            }
        }
        return results;
    }

    public CloudService getConnection() {
        return connection;
    }

    /**
     * Launches the disposal thread, which then waits in the background until the root service can
     * shut down; a second call throws IllegalThreadStateException.
     */
    public void start() {
        disposalThread.start();
    }

    /**
     * Zero waits with no time limit, and a negative value makes Thread.join throw
     * IllegalArgumentException. With a positive value it returns when the time is up, even if
     * disposal has not finished.
     */
    public void waitForDisposal(long milliSeconds) throws InterruptedException {
        if (milliSeconds == 0L) {
            disposalThread.join();  //wait once indefinitely
        } else {
            disposalThread.join(milliSeconds);  //wait once for the specified milliseconds
        }
    }

    public void logout() {
        confirmAndLogout(false);
    }

    /**
     * When forced, no question is asked. Otherwise it goes ahead silently only if no running
     * operation uses the root service's database and no exclusive request is in flight in any
     * RequestExecutor. If either is busy, the user must accept the yes/no warning first.
     */
    private void confirmAndLogout(boolean forced) {
        boolean isOperationInProgress = ServiceUtilities.areAnyRunningOperationsUsingDatabase(getService());
        boolean areActiveDatabaseWriteRequests = RequestExecutor.hasActiveWriteRequests();
        if(forced || (!isOperationInProgress && !areActiveDatabaseWriteRequests) || Dialogs.showYesNoDialog("There are operations currently in progress, logging out now may cause some data to save incorrectly!<br><br>Proceed with logout anyway?", "Operations in progress", null, Dialogs.DialogIcon.WARNING)) {
            connection.connect();
        }
    }

    public CloudWorkspaceService getService() {
        return this.store.getRootService();
    }

    public CloudWorkspaceManager2 getStore() {
        return this.store;
    }

    public ServerInfo getSession() {
        return connection.getConnection();
    }

    public CloudBootstrap getTracker() {
        return tracker;
    }

    public DocumentCache getRootFolder() {
        return this.store.getPendingUpdates();
    }

    /**
     * Synchronize the workspace by executing a SyncHiddenFoldersRequest, unless the store reports pending changes.
     * @param progressListener A listener to monitor progress.  Cancellable
     * @throws RequestExecutionException if the sync request fails.
     */
	public synchronized void sync(ProgressListener progressListener) throws RequestExecutionException {
        // The method is synchronized on the manager, so two sync calls never overlap. The state
        // lock is held only for the pending-changes check and is released before the request runs.
        synchronized (this.store.getStateLock()) {
            if (store.hasPendingChanges()) {
                return;
            }
        }
	    execute(new SyncHiddenFoldersRequest(this.syncEnabled, progressListener));
	}

    public boolean setFullSyncRunning(boolean runFullSync) {
        // Returns true only when the flag changes. Setting true while it is false returns true,
        // and setting true again returns false, so callers can tell which one flipped it.
        return runFullSync != this.fullSyncRunning.getAndSet(runFullSync);
    }

    public boolean isFullSyncRunning() {
        return this.fullSyncRunning.get();
    }

    public DocumentRecord getLocalDocumentInfo(URN urn) {
        // Reads under the state lock and returns null when the store has no state for the URN.
        synchronized (this.store.getStateLock()) {
            CloudLocalDocumentState documentState = this.store.getDocumentStateByUrn(urn);
            if (documentState == null) {
                return null;
            }
            return documentState.getLocalDocument().documentRecord;
        }
    }

    @Nullable
    public UUID getDocumentServiceId(URN urn) {
        DocumentRecord localDocumentInfo = getLocalDocumentInfo(urn);
        return localDocumentInfo == null
                ? null
                : localDocumentInfo.id;
    }

    public Optional<CloudWorkspaceService> findService(UUID id) {
        // The search runs under the state lock, like the other store reads here.
        synchronized (this.store.getStateLock()) {
            return this.store.findAnyService(id);
        }
    }

    public void startPeriodicSync() {
        socketClient.start();

        // The socket client starts even when sync is disabled; in that case only the scheduled
        // full sync is skipped.
        if (!this.syncEnabled) return;

        // request a full sync through the socket client while logged in
        CloudThreadUtilities.schedule(() -> {
            // Checked when the task runs, not when it is scheduled, so no full sync is requested
            // if the connection has left LOGGED_IN during the 60-second delay.
            if(connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
                socketClient.requestFullSync();
            }
        }, 60, TimeUnit.SECONDS);
    }
    
    public boolean awaitSyncCompletion(int seconds) throws InterruptedException {
        return socketClient.awaitInitialSync(seconds);
    }

    public void requestFullSync() {
        Logs.info("Requesting a full sync of the workspace");
        socketClient.requestFullSync();
    }
}
