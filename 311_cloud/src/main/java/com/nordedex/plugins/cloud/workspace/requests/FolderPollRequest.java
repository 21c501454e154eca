/*
 * Streams folder changes for the workspace's folder over a websocket on a daemon thread, turning
 * each event into a task added with addTask that updates local folder data. executeRemote returns
 * once the first full folder hierarchy has been applied or the listener is cancelled, while the
 * thread keeps streaming. The stream reopens after a timeout, after a network error following a
 * 30-second pause, and after a normal end, and stops on cancellation or any other execution error.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CancelableWaits;
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.ResultStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.RequestTimeoutException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.SyncDetails;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceSync;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public final class FolderPollRequest extends CloudRequest<Void, Void, Void> {
    private final CloudWorkspaceService workspaceService;

    public FolderPollRequest(CloudWorkspaceService workspaceService, ProgressListener listener) {
        super(listener);
        this.workspaceService = workspaceService;
    }

    @Override
    public void acquireLocks(WorkspaceItemLock lock) {
    }

    @Override
    public void preExecute(CloudWorkspaceSync localData) {
        if (com.nordedex.plugins.cloud.CloudPreferences.isDebugLogging()) {
            Logs.info("Cloud: A folder poll request is pre-executing for folderId=" + workspaceService.getFolderId());
        }
    }

    @Nonnull
    @Override
    public Void executeRemote(CloudApi api) throws RequestExecutionException {
        return pollFolderChanges(api);
    }


    @Nonnull
    public Void pollFolderChanges(CloudApi api) throws ClientException {
        // Released by the first full-hierarchy event; later countDown calls on a zero count do
        // nothing.
        CountDownLatch latch = new CountDownLatch(1);
        CloudExecutors.startDaemonThread("Cloud folder hierarchy thread", () -> {
            streamFolderChanges(api, latch);
        });

        // Blocks the caller until the first hierarchy lands or the listener is cancelled; the
        // stream thread outlives this call.
        CancelableWaits.awaitLatchOrCancel(latch, getListener());
        return null;
    }

    private void streamFolderChanges(CloudApi api, CountDownLatch latch) {
        boolean keepTrying = true;
        while (keepTrying) {
            // Setting the flag cancels this stream once it is restarted or shut down
            AtomicBoolean restartRequested = new AtomicBoolean(false);
            // The stream stops when the request's listener is cancelled or this pass's flag is
            // set; each pass gets a fresh flag, so a new stream is never cancelled by an old
            // pass's flag.
            Cancelable cancelable = () -> super.getListener().isCanceled() || restartRequested.get();
            try {
                ResultStream<SyncDetails> resultStream = api.getWebsocketEvents(ProgressListener.forCancelable(cancelable), workspaceService.getFolderId());
                // Returns false when the stream ends; the outer loop then opens a new stream,
                // since keepTrying is still true.
                while(resultStream.hasNext(getCancelable())) {
                    SyncDetails stream = resultStream.next().getValue();
                    // The event is captured in a task rather than applied to local data directly
                    // on this thread.
                    addTask((localData, heldLocks, noLockTaskList) -> {
                        if (stream instanceof SyncDetails.FullDetails) {
                            SyncDetails.FullDetails full = (SyncDetails.FullDetails)stream;
                            localData.updateFolderHierarchy(full.folderHierarchy, noLockTaskList);
                            latch.countDown();
                        } else if (stream instanceof SyncDetails.FolderDetails){
                            SyncDetails.FolderDetails details = (SyncDetails.FolderDetails)stream;
                            var info = localData.findService(details.folderInfo.folderId);
                            // Folder events only add folders not already known locally; existing
                            // ones are left as they are.
                            if(info.isEmpty()) {
                                localData.updateFolder(details.folderInfo, noLockTaskList);
                            }
                        } else {
                            assert false : "Unhandled event type: " + stream.getClass();
                        }
                    });
                }
            } catch (RequestCancelledException ex) {
                Logs.info("Folder streaming has shutdown");
                restartRequested.set(true);
                // Cancellation is the only path that ends the loop without an exception.
                keepTrying = false;
            } catch (RequestTimeoutException ex) {
                Logs.info("Folder streaming timed out, retrying");
                restartRequested.set(true);
                // Retries at once with a new stream; the flag set above cancels the old one.
                continue;
            } catch (RequestExecutionException ex) {
                if(ex.isNetworkConnectionError()) {
                    Logs.warning("Connection problem while streaming folder changes, restarting " +
                            "folder changes stream in 30 seconds.");
                    restartRequested.set(true);
                    // Waits 30000 ms, that is 30 seconds, before reopening the stream.
                    ThreadUtilities.sleep(30000);
                    continue;
                } else {
                    // Other errors end the thread with an unchecked exception.
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
