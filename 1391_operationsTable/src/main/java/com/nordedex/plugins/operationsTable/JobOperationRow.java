/*
 * Presents one remote job as an operations table row by combining a RemoteJob with a
 * CallbackOperationTableRow. Name, start date, status message, service, importability and run
 * location come from the job, while progress, completion and the button come from the callback
 * row. Value and action lookups ask the job first and fall back to the callback row when it
 * returns null. One listener is registered on both sources, so a change in either calls refresh on
 * this row.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class JobOperationRow extends OperationRow {
    private CallbackOperationTableRow callbackRow;
    private RemoteJob job;

    /**
     * The same instance is registered with the callback row and the current job, so it can be
     * removed again when the job is replaced.
     */
    private final Listener listener = new OperationRow.Listener() {
        public void rowChanged(OperationRow row) {
            refresh();
        }
    };

    public JobOperationRow(CallbackOperationTableRow callbackRow, RemoteJob job) {
        callbackRow.addListener(listener);
        job.addListener(listener);
        this.callbackRow = callbackRow;
        this.job = job;
    }

    /**
     * Detaches the listener from the previous job before attaching it to the new one, so later
     * changes to the old job no longer trigger refresh.
     */
    public void setJob(RemoteJob job) {
        this.job.removeListener(listener);
        job.addListener(listener);
        this.job = job;
    }

    public String getName() {
        return job.getName();
    }

    public Date getStartDate() {
        return job.getStartDate();
    }

    public Double getProgress() {
        return callbackRow.getProgress();
    }

    public boolean isComplete() {
        return callbackRow.isComplete();
    }

    public String getStatusMessage() {
        return job.getStatusMessage();
    }

    public String getValue(String label) {
        String value = job.getValue(label);
        if (value == null) {
            value = callbackRow.getValue(label);
        }
        return value;
    }

    public AbstractAction getAction(String key) {
        AbstractAction action = job.getAction(key);
        if (action == null) {
            action = callbackRow.getAction(key);
        }
        return action;
    }

    public GeneiousRemoteService getRemoteService() {
        return job.getRemoteService();
    }

    @Override
    public boolean isImportable() {
        return job.isImportable();
    }

    public String getRunLocation() {
        return job.getRunLocation();
    }

    public JButton getButton() {
        return callbackRow.getButton();
    }
    
    public RemoteJob getJob() {
        return job;
    }
}
