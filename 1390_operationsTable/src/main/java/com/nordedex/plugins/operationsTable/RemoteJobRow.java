/*
 * Wraps one remote service job as a table row. Name, start time, status, service and job URL come
 * from the job. The row reports no finish time, progress, options or buttons, and counts as
 * running while the job's status is not final. Info labels and actions come from the job's info
 * item for the given key.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.OperationManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class RemoteJobRow extends TableRow {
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

    /**
     * Always null, so the table measures a running job up to now and shows no duration once the
     * job has finished.
     */
    @Override
    public Date getFinished() {
        return null;
    }

    @Override
    public String getStatus() {
        return job.getStatus().toString();
    }

    @Override
    public Double getProgress() {
        return null;
    }

    @Override
    public boolean isIndeterminate() {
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
    public JButton getCancelButton() {
        return null;
    }

    @Override
    public JButton getPopOutButton() {
        return null;
    }

    @Override
    public boolean isRunning() {
        return !job.getStatus().isFinal();
    }

    protected GeneiousRemoteService.RemoteJob getJob() {
        return job;
    }

    @Override
    public String getJobUrl() {
        // The URL is built by OperationManager from the job's service and id.
        return OperationManager.getJobUrl(job.getService(), job.getId());
    }

    @Override
    public String getJobInfoLabel(String key) {
        GeneiousRemoteService.JobInfoItem jobInfoItem = job.getJobInfoItem(key);
        // A key with no item on the job gives null, which lets CombinedTableRow fall back to its
        // callback row.
        if (jobInfoItem == null) {
            return null;
        }
        return jobInfoItem.getLabel();
    }

    @Override
    public AbstractAction getJobInfoAction(String key) {
        GeneiousRemoteService.JobInfoItem jobInfoItem = job.getJobInfoItem(key);
        if (jobInfoItem == null) {
            return null;
        }
        return jobInfoItem.getAction();
    }
}
