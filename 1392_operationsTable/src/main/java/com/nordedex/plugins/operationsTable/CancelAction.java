/*
 * Cancels the operations selected in the table. When triggered, it builds a task that splits the
 * current selection into local callback rows and remote jobs grouped by service. The task cancels
 * each callback row, then asks each service to cancel its batch of jobs. The task is handed to a
 * DelayDialog along with a progress message. A failure reported by one service is shown to the
 * user through the panel, and the remaining services are still asked.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import unnamed.bO;

/**
 * The panel enables this action only while every selected row is running. It keeps the panel as
 * the parent for its dialogs and the selection model it reads when the task runs.
 */
class CancelAction extends GeneiousAction {
    final EventSelectionModel eventSelectionModel;
    final OperationsTablePanel panel;

    CancelAction(OperationsTablePanel panel, String name, String description, Icons icons, EventSelectionModel model) {
        super(name, description, icons);
        this.panel = panel;
        eventSelectionModel = model;
    }

    public void actionPerformed(final ActionEvent e) {
        Runnable runnable = new Runnable() {
            public void run() {
                long originalStartTime = bO.a();
                // The selection is read inside the task, so it reflects what is selected when the
                // task runs.
                OperationsTablePanel.OperationCallbacksAndRemoteJobs opsAndJobs = OperationsTablePanel.getOperationCallbacksAndRemoteJobsForSelectedTableRows(eventSelectionModel);
                List<CallbackOperationTableRow> callbackRows = opsAndJobs.getCallbackRows();
                // Local rows are cancelled one by one before any remote service is contacted.
                for (CallbackOperationTableRow callbackOperationTableRow : callbackRows) {
                    callbackOperationTableRow.cancel();
                }
                Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> remoteJobsByService = opsAndJobs.getRemoteJobsByService();
                // Each service receives one call with all of its selected jobs, because rows were
                // grouped by service when the selection was collected.
                for (GeneiousRemoteService geneiousRemoteService : remoteJobsByService.keySet()) {
                    try {
                        long startTime = bO.a();
                        geneiousRemoteService.cancelJobs(remoteJobsByService.get(geneiousRemoteService));
                        bO.a(startTime, 1000, "calling cancelJobs for " + remoteJobsByService.size() + " jobs for GeneiousRemoteService " + geneiousRemoteService.getName());
                    } catch (GeneiousRemoteService.SomeJobsFailedException e1) {
                        // Catching the failure per service keeps one service's partial failure
                        // from skipping the services after it. The word "cancel" fills the
                        // dialog's wording, and the panel's modal container is its parent.
                        panel.notifyUserAboutSomeJobsFailedException(geneiousRemoteService, e1, panel.getModalContainer(panel), "cancel");
                    }
                }
                bO.a(originalStartTime, 2000, "calling cancelJobs for " + callbackRows.size() + " callbackRows and " + remoteJobsByService.size() + " remote jobs");
            }
        };
        // The panel's frame is null when the panel sits inside a dialog rather than a frame.
        new DelayDialog(panel.getFrame(panel), runnable, "Canceling your jobs...", true);
    }
}
