/*
 * Reacts to database service exceptions only when they are network connection errors. Every such
 * error marks the service disconnected, and the first one also shows a non-modal lost-connection
 * dialog with the exception details; other exceptions are ignored.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ExceptionDetails;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionErrorHandler extends ExceptionHandler
{
    DatabaseService service;

    public ConnectionErrorHandler(DatabaseService service) {
        this.service = service;
    }

    private AtomicBoolean dialogShown = new AtomicBoolean(false);

    @Override
    public void handleException(DatabaseServiceException e)
    {
        if(e.isNetworkConnectionError())
        {
            service.markDisconnected();
            // getAndSet reads and sets the flag in one atomic step, so when several threads fail
            // at once only one of them opens the dialog. Nothing here clears the flag, so one
            // handler shows the dialog at most once.
            if(!dialogShown.getAndSet(true))
            {
                String dbName = service.getServiceInfo().getName();
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Lost Connection to " + dbName, null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Show Details", "Hide Details");
                options.setModal(false);
                Dialogs.showMoreOptionsDialog(options, "You have been disconnected from " + dbName + ".  " +
                                "Geneious will try to reconnect every minute.  Alternatively you can force a reconnect by right " +
                                "clicking on the database and selecting Connect.",
                        ExceptionDetails.getDetailsText(e));
            }
        }
    }
}
