/*
 * Reports a FailedToLoadPluginException in a dialog that shows the message first and keeps the
 * exception's details behind a Show Details toggle. A version-mismatch failure gets an
 * "Incompatible Plugin" title and a reinstall hint; any other failure is titled "Invalid Plugin".
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JComponent;

class PluginErrorNotifier implements Runnable {
    final PluginLoader.FailedToLoadPluginException exception;
    final boolean modal;

    PluginErrorNotifier(PluginLoader.FailedToLoadPluginException e, boolean modal) {
        this.exception = e;
        this.modal = modal;
    }

    public void run() {
        String message = exception.getMessage();
        if (exception.requiresDifferentVersionOfGeneious()) {
            message += " Try uninstalling the plugin and then installing the latest version from the Tools -> Plugins window.";
        }
        String details = exception.details;
        // The message-only exception constructor leaves details null, so a fallback text fills the
        // details pane.
        if (details == null) {
            details = "No further information available";
        }
        DeletePluginAction deleteAction = new DeletePluginAction(this, "Uninstall Plugin");
        Dialogs.DialogAction[] buttons = new Dialogs.DialogAction[]{Dialogs.OK, deleteAction};
        // The modal flag only decides whether the Uninstall Plugin button is offered beside OK;
        // setModal(false) below is applied before display, so the dialog itself is shown non-modal
        // either way.
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(modal ? buttons : Dialogs.OK_ONLY,
                exception.requiresDifferentVersionOfGeneious() ? "Incompatible Plugin" : "Invalid Plugin", null,
                Dialogs.DialogIcon.INFORMATION);
        JComponent messageComponent = Dialogs.createTextComponentForDialog(message, true, dialogOptions);
        JComponent detailsComponent = Dialogs.createTextComponentForDialog(details, true, dialogOptions);
        dialogOptions.setModal(false);
        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
        Dialogs.showMoreOptionsDialog(dialogOptions, messageComponent, detailsComponent);
    }
}
