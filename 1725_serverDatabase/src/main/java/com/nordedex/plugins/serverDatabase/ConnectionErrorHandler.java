package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ThrowableUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On a network connection error, reconnects and displays a dialog (only once) with some information about the error.
 */
public class ConnectionErrorHandler extends com.nordedex.plugins.serverDatabase.ExceptionTranslator {

    RemoteDatabase owner;

    public ConnectionErrorHandler(RemoteDatabase owner) {
        this.owner = owner;
    }

    //this way we only report it once even if there is an edge case when two threads fail at the same time
    private AtomicBoolean reportedLostConnection = new AtomicBoolean(false);

    @Override
    public void handleException(DatabaseServiceException e) {
        if(e.isNetworkConnectionError()) {
            owner.reconnect();
            // getAndSet makes a single thread win even if two fail together.
            if(!reportedLostConnection.getAndSet(true)) {
                String databaseName = owner.getService().getName();
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Lost Connection to " + databaseName, null, Dialogs.DialogIcon.INFORMATION);
                dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
                // Non-modal so the dialog does not block threads while reconnecting.
                dialogOptions.setModal(false);
                Dialogs.showMoreOptionsDialog(dialogOptions, "You have been disconnected from " + databaseName + ".  " +
                        "Geneious will try to reconnect every minute.  Alternatively you can force a reconnect by right " +
                        "clicking on the database and selecting Connect.", ThrowableUtilities.getDetails(e));

            }
        }
    }
}
