/*
 * Defines what every operations table row exposes, from name, timing and status to its remote
 * service, info items and action buttons. It also holds a listener list that subclasses fire
 * through notifyListeners when the row changes.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public abstract class TableRow {
    public abstract String getName();

    public abstract Date getCreated();

    public abstract Date getFinished();

    public abstract String getStatus();

    public abstract Double getProgress();

    public abstract boolean isIndeterminate();

    public abstract String getJobInfoLabel(String key);

    public abstract AbstractAction getJobInfoAction(String key);

    public abstract GeneiousRemoteService getService();

    public abstract Options getOptions();

    public abstract boolean isRunning();

    public abstract String getJobUrl();

    /**
     * A row without a remote service is shown as "Local" in the Run Location column.
     */
    public final String getServiceName() {
        GeneiousRemoteService service = getService();
        return service == null ? "Local" : service.getName();
    }

    public abstract JButton getCancelButton();

    public abstract JButton getPopOutButton();

    /**
     * Listeners are kept in the order they were added. The same listener can be added twice, and
     * removeListener drops one occurrence.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls each listener in the order it was added, passing this row.
     */
    protected void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onChanged(this);
        }
    }

    public interface Listener extends EventListener {
        public void onChanged(TableRow row);
    }
}
