/*
 * Polls the root service to refresh the full workspace folder tree and handles each kind of
 * failure separately.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.NotFoundException;
import com.nordedex.plugins.geneiouscloud.clouddb.GuiCloudRootService;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;

import javax.annotation.Nullable;

public class FolderTreeSynchronizer extends CloudSynchronizer {
    public FolderTreeSynchronizer(GuiCloudRootService rootService, @Nullable Integer intervalInSeconds) {
        super(rootService, "Cloud Folder Tree Sync Thread",intervalInSeconds );
    }

    @Override
    protected void sync() {
        assertRootServiceNotShutDown();
        try {
            rootService.refreshAllWorkspaceFolders();
        } catch (NotFoundException e) {
            if (UrlUtils.isProduction()) {
                throw new RuntimeException(e);
            } else {
                Dialogs.showMessageDialog("<html><b>It looks like you might be connected to an out of date server.</b><br/><br/>This version of the Cloud Connector depends on Nucleus API 2.0.6 or later. Please log out and in to a more up to date server.</html>", "Out of date Geneious Biologics server", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (ApiException e) {
            // Other API errors go to the throttled warning. A disconnected service, caused by
            // logging out mid-refresh, is ignored and polling continues.
            maybeWarnAboutException(e);
        } catch (ServiceDisconnectedException e) {
            // If the user logged out, just ignore it
        }
    }
}
