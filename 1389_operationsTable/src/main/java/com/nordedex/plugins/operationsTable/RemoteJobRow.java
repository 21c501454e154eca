/*
 * Row backed by a remote job, forwarding name, date, status, service, id and info items to it.
 * Progress, options and both buttons are null, and cancelling is never offered. The row stays
 * active until the job's status is final.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.b;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class RemoteJobRow extends OperationRow {

    /**
     * Every getter reads this job at call time, so values track its current state; a null job
     * makes them throw NullPointerException.
     */
    private final GeneiousRemoteService.RemoteJob job;

    public RemoteJobRow(GeneiousRemoteService.RemoteJob job) {
        this.job = job;
    }

    @Override
    public String getName() {
        return job.getName();
    }

    @Override
    public Date getCreated() {
        return job.getCreated();
    }

    @Override
    public String getStatus() {
        // Requires the job to return a non-null status, since it is converted to text here.
        return job.getStatus().toString();
    }

    @Override
    public Double getProgress() {
        return null;
    }

    @Override
    public boolean canCancel() {
        return false;
    }

    @Override
    public Options getOptions() {
        return null;
    }

    @Override
    public GeneiousRemoteService getService() {
        return job.getService();
    }

    @Override
    public JButton getPrimaryButton() {
        return null;
    }

    @Override
    public JButton getSecondaryButton() {
        return null;
    }

    @Override
    public boolean isActive() {
        // A job whose status is final reads as inactive; any other status reads as active.
        return !job.getStatus().isFinal();
    }

    /**
     * Protected so subclasses can reach the wrapped job directly.
     */
    protected GeneiousRemoteService.RemoteJob getJob() {
        return job;
    }

    @Override
    public String getUniqueId() {
        // Built from both the job's service and its id, not from the id alone.
        return b.a(job.getService(), job.getId());
    }

    @Override
    public String getInfoLabel(String infoKey) {
        // An info key the job does not know gives a null label rather than an exception.
        GeneiousRemoteService.JobInfoItem item = job.getJobInfoItem(infoKey);
        if(item == null) {
            return null;
        }
        return item.getLabel();
    }

    @Override
    public AbstractAction getInfoAction(String infoKey) {
        // The item is looked up again here, so label and action for one key can come from separate
        // lookups.
        GeneiousRemoteService.JobInfoItem item = job.getJobInfoItem(infoKey);
        if(item == null) {
            return null;
        }
        return item.getAction();
    }
}
