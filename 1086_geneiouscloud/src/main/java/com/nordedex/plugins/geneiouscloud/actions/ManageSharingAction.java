/*
 * Context-menu action that edits who can access a cloud folder. Everything runs on a new
 * background thread: if the folder's permissions are not cached yet, it asks the update manager
 * for them and polls under a progress frame until they arrive, an error is reported or the wait
 * times out. It then builds a ManageSharingOptions from the permissions, shows it on the Swing
 * thread and, on OK, replaces the folder's access controls on the server before updating the local
 * cache for the folder and its children.
 */
package com.nordedex.plugins.geneiouscloud.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseUpdateManager;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.login.OrganizationMetadata;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.util.SimpleListener;

public class ManageSharingAction extends GeneiousAction {

    private String folderId;
    private String folderName;
    private GeneiousCloudFolderService folderService;

    public ManageSharingAction(String folderId, String folderName, GeneiousCloudFolderService folderService) {
        super("Manage Sharing");
        this.folderId = folderId;
        this.folderName = folderName;
        this.folderService = folderService;
        setInPopupMenu(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Work happens off the event thread because it sleeps while polling and makes blocking
        // network calls.
        new Thread(() -> {
            if (!folderService.hasSetPrincipalPermissions()) {
                AtomicReference<ApiException> possibleException = new AtomicReference<>();
                // Errors from the asynchronous refresh come back through this callback; the
                // polling loop checks the reference on every pass.
                CloudDatabaseUpdateManager.getInstance().updatePermissionsNow(folderService, possibleException::set);

                // The frame cannot be cancelled, so the wait ends only through arrival, error or
                // timeout.
                ProgressFrame retrievingFrame = new ProgressFrame("Retrieving Sharing Details", "Retrieving sharing details...");
                retrievingFrame.setCancelable(false);
                retrievingFrame.setIndeterminateProgress();
                long count = 0;
                // Poll until the permissions arrive, an error is reported or about six seconds have passed
                while (!folderService.hasSetPrincipalPermissions()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    if (possibleException.get() != null) {
                        ApiException ape = possibleException.get();
                        DialogUtils.showDialog("Failed to Retrieve Sharing Details.",
                                "The sharing details for folder \"" + folderName + "\" could not be retrieved. ",
                                ape);
                        retrievingFrame.setComplete();
                        return;
                    }
                    count += 100;
                    // With 100 ms added per pass this gives up after the 61st pass, when count
                    // reaches 6100.
                    if (count > 60 * 100) {
                        DialogUtils.showDialog("Failed to Retrieve Sharing Details.",
                                "The sharing details for folder \"" + folderName + "\" could not be retrieved. ",
                                null,
                                "Please check your connection and try again later.  If the problem persists, please contact support.");
                        retrievingFrame.setComplete();
                        return;
                    }
                }
                retrievingFrame.setComplete();
            }

            List<PrincipalPermissions> permissions = folderService.getPrincipalPermissions();
            ManageSharingOptions options = new ManageSharingOptions(folderName, permissions);
            // Refreshes the search suggestions once organisation metadata has been updated.
            OrganizationMetadata.update((SimpleListener) options::updateUserNames);

            AtomicBoolean canceled = new AtomicBoolean(false);
            // The dialog must run on the Swing thread; the AtomicBoolean carries the user's choice
            // back to this thread.
            ThreadUtilities.invokeNowOrWait(() -> {
                if (!Dialogs.showOptionsDialog(options, "Manage Sharing", false)) {
                    canceled.set(true);
                }
            });
            if (canceled.get()) {
                return;
            }
            try {
                List<PrincipalPermissions> ps = options.getNewPrincipalPermissions();
                // The server call comes first, so the local cache and the success message change
                // only if it succeeded.
                CloudApiUtilities.replaceFolderAccessControls(folderId, ps);
                folderService.setPrincipalPermissionsOnThisAndChildren(ps);
                Dialogs.showMessageDialog("Sharing options on \"" + folderName + "\" have been successfully updated.", "Sharing Updated");
            } catch (DocumentOperationException.Canceled canceled1) {
            } catch (ApiException e1) {
                // On failure the cached permissions keep their previous values.
                DialogUtils.showDialog("Failed to Update Permissions", "The permissions for folder \"" + folderName + "\" have not been updated.", e1);
            }
        }).start();
    }
}
