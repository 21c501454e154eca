/*
 * Presents one table row built from a local callback row and a remote job row for the same work.
 * Name, start time, status, service, running state and job URL come from the job row. Finish time,
 * progress, options and the cancel and pop-out buttons come from the callback row. A shared
 * listener on both inner rows re-fires this row's own listeners whenever either one changes, so
 * the table sees a single row update.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class CombinedTableRow extends TableRow {

    private CallbackOperationTableRow callbackRow;
    private RemoteJobRow jobRow;

    /**
     * The refreshListener field initializer runs before this constructor body, so the listener is
     * already non-null when it is registered on both inner rows.
     */
    public CombinedTableRow(CallbackOperationTableRow callbackRow, RemoteJobRow jobRow) {
        callbackRow.addListener(refreshListener);
        jobRow.addListener(refreshListener);
        this.callbackRow = callbackRow;
        this.jobRow = jobRow;
    }

    /**
     * Moves the shared listener from the old job row to the new one, so changes on the replaced
     * row no longer refresh this row. The callback row cannot be replaced.
     */
    public void setJobRow(RemoteJobRow jobRow) {
        this.jobRow.removeListener(refreshListener);
        jobRow.addListener(refreshListener);
        this.jobRow = jobRow;
    }

    @Override
    public String getName() {
        return jobRow.getName();
    }

    @Override
    public Date getCreated() {
        return jobRow.getCreated();
    }

    @Override
    public Date getFinished() {
        return callbackRow.getFinished();
    }

    @Override
    public Double getProgress() {
        return callbackRow.getProgress();
    }

    @Override
    public boolean isIndeterminate() {
        return callbackRow.isIndeterminate();
    }

    @Override
    public String getStatus() {
        return jobRow.getStatus();
    }

    @Override
    public String getJobInfoLabel(String key) {
        // The job row's label wins. The callback row is asked only when the job row has none for
        // the key, for example a key that only the local side knows.
        String result = jobRow.getJobInfoLabel(key);
        if (result == null) {
            result = callbackRow.getJobInfoLabel(key);
        }
        return result;
    }

    @Override
    public AbstractAction getJobInfoAction(String key) {
        // Uses the same lookup order as getJobInfoLabel, so a cell's label and its action come
        // from the same side whenever the job row answers both.
        AbstractAction result = jobRow.getJobInfoAction(key);
        if (result == null) {
            result = callbackRow.getJobInfoAction(key);
        }
        return result;
    }

    @Override
    public GeneiousRemoteService getService() {
        return jobRow.getService();
    }

    @Override
    public Options getOptions() {
        return callbackRow.getOptions();
    }


    /**
     * Forwards a change on either inner row to this row's listeners, passing this combined row
     * rather than the inner one.
     */
    private final TableRow.Listener refreshListener = new Listener() {
        @Override
        public void onChanged(TableRow row) {
            notifyListeners();
        }
    };

    @Override
    public boolean isRunning() {
        return jobRow.isRunning();
    }

    @Override
    public String getJobUrl() {
        return jobRow.getJobUrl();
    }

    @Override
    public JButton getCancelButton() {
        return callbackRow.getCancelButton();
    }

    @Override
    public JButton getPopOutButton() {
        return callbackRow.getPopOutButton();
    }

    public RemoteJobRow getJobRow() {
        return jobRow;
    }
}
