/*
 * Context-menu action that lets the user view and replace a cloud folder's access control list.
 * The first invocation starts a background thread that fetches the folder's current principal
 * permissions into a shared field. Each invocation then runs the sharing flow on another thread:
 * it waits for that fetch, shows the options dialog on the UI thread, sends the edited list to the
 * cloud, and tells the listener that permissions may have changed. After a successful save the
 * cached list is replaced, so later invocations skip the fetch. A fetch error is stored on the
 * thread object and shown in a dialog.
 */
package com.nordedex.plugins.geneiouscloud.permissions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseService;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This action is added to the context menu of a folder in the Cloud Database, to enable the configuration of access controls on that folder
 */
public class ManageSharingAction extends GeneiousAction {

    /**
     * Null until the fetch thread fills it or a save succeeds; it is written on that thread and
     * read on the worker thread after join, which makes the write visible.
     */
    private List<PrincipalPermissions> principalPermissions;
    private final String folderId;
    private final String folderName;
    private final GeneiousCloudService geneiousCloudService;
    private final CloudDatabaseService.PermissionsChangedListener permissionsChangedListener;
    /**
     * Created once per action, and a Thread can be started only once, so the fetch runs at most
     * one time for this action.
     */
    private final UpdateThreadThatStoresExceptions updateThread;


    public ManageSharingAction(String folderId, String folderName, GeneiousCloudService geneiousCloudService,
                               CloudDatabaseService.PermissionsChangedListener permissionsChangedListener) {
        super("Manage Sharing");
        this.folderId = folderId;
        this.folderName = folderName;
        this.geneiousCloudService = geneiousCloudService;
        this.permissionsChangedListener = permissionsChangedListener;
        this.updateThread = new UpdateThreadThatStoresExceptions();
        this.setInPopupMenu(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only a NEW thread is started; later clicks reuse its result, because starting a finished
        // thread would throw IllegalThreadStateException.
        if (updateThread.getState() == Thread.State.NEW) {
            updateThread.start();
        }
        // Runs on a separate thread so waiting for updateThread doesn't block the caller.
        new Thread(() -> {
            try {
                performManageSharingAction();
            } catch (ServiceDisconnectedException ex) {
            }
        }).start();
    }

    private void performManageSharingAction() throws ServiceDisconnectedException {
        // Cached permissions skip the wait for the fetch.
        if(principalPermissions == null) {
            try {
                // Blocks until the fetch finishes; joining a thread that has already ended returns
                // at once.
                updateThread.join();
            } catch (InterruptedException f) {
                Dialogs.showMessageDialog("The permissions for folder \"" + folderName + "\" could not be retrieved.", "Failed to Retrieve Permissions");
                return;
            }
            // Still null after the join means the fetch failed; a stored ApiException is shown,
            // and with none the state is treated as impossible.
            if(principalPermissions == null) {
                if(updateThread.getPossibleApiException() != null) {
                    DialogUtils.showDialog("Failed to Retrieve Permissions",
                            "The permissions for folder \"" + folderName + "\" could not be retrieved.",
                            updateThread.getPossibleApiException());
                    return;
                }
                throw new IllegalStateException("Principal Permissions for folder " + folderId + " do not exist, but no exceptions were thrown trying to retrieve them.");
            }
        }
        ManageSharingOptions options = new ManageSharingOptions(folderName, principalPermissions, geneiousCloudService);
        // The lambda runs on another thread, so an AtomicBoolean carries the cancel result back to
        // this worker.
        AtomicBoolean canceled = new AtomicBoolean(false);
        // The dialog is shown on the UI thread while this worker waits, so canceled is set before
        // it is read below.
        ThreadUtilities.invokeNowOrWait(() -> {
            // Create and show this window
            if (!Dialogs.showOptionsDialog(options, "Manage Sharing", false)) {
                canceled.set(true);
            }
        });
        if(canceled.get()) {
            return;
        }

        List<PrincipalPermissions> ps = options.getNewPrincipalPermissions();

        try {
            // The whole list replaces the folder's controls; on ApiException the cached
            // permissions stay as they were.
            CloudApiUtilities.replaceFolderAccessControls(folderId, ps);
        } catch (ApiException e) {
            DialogUtils.showDialog("Failed to Update Permissions", "The permissions for folder \"" + folderName + "\" have not been updated.", e);
            return;
        }
        Dialogs.showMessageDialog("Sharing options on \"" + folderName + "\" have been successfully updated.", "Sharing Updated");
        // The cache and the listener are updated only after the server accepted the change.
        principalPermissions = ps;
        permissionsChangedListener.permissionMaybeChanged();
    }

    /**
     * Wrapper for Thread so we can store any exceptions that are thrown, for the interim between actionPerformed being triggered
     * and the dialog being opened.
     */
    private class UpdateThreadThatStoresExceptions extends Thread {

        /**
         * An AtomicReference lets the worker thread read the exception set on the fetch thread.
         */
        private AtomicReference<ApiException> possibleException = new AtomicReference<>();

        public UpdateThreadThatStoresExceptions() {
            super("Retrieving ACL for Geneious Biologics folder " + folderId);
        }

        @Override
        public void run() {
            try {
                // Writes the outer action's field directly; on failure that field stays null and
                // only the exception is kept.
                principalPermissions = CloudApiUtilities.getAccessControlList(folderId);
            } catch (ApiException e) {
                possibleException.set(e);
            }
        }

        public ApiException getPossibleApiException() {
            return possibleException.get();
        }
    }

}
