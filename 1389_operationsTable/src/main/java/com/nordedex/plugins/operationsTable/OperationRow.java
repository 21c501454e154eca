/*
 * Abstract table row describing one operation: name, creation date, status, progress,
 * cancellability, per-key info labels and actions, service, options, buttons, activity and a
 * unique id. Subclasses supply every value. The base class keeps the listener list, and subclasses
 * call notifyListeners so registered listeners learn which row changed. Rows with no remote
 * service report their service name as "Local".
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

public abstract class OperationRow {
    public abstract String getName();

    public abstract Date getCreated();

    public abstract String getStatus();

    public abstract Double getProgress();

    public abstract boolean canCancel();

    public abstract String getInfoLabel(String infoKey);

    public abstract AbstractAction getInfoAction(String infoKey);

    public abstract GeneiousRemoteService getService();

    public abstract Options getOptions();

    public abstract boolean isActive();

    public abstract String getUniqueId();

    /**
     * Final, so every subclass shows a null service as "Local"; otherwise the service's own name
     * is used.
     */
    public final String getServiceName() {
        GeneiousRemoteService serviceName = getService();
        if(serviceName == null) {
            return "Local";
        }
        return serviceName.getName();
    }

    public static interface OperationRowListener extends EventListener {
        public void onChanged(OperationRow changedRow);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice per change, and
     * removeListener drops only its first occurrence.
     */
    private List<OperationRowListener> listeners = new ArrayList<OperationRowListener>();

    public void addListener(OperationRowListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OperationRowListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run in registration order on the calling thread; one that adds or removes
     * listeners from inside onChanged makes this loop throw ConcurrentModificationException.
     */
    protected void notifyListeners() {
        for(OperationRowListener listener : listeners) {
            listener.onChanged(this);
        }
    }

    /**
     * @return the primary button, or null if there is none
     */
    public abstract JButton getPrimaryButton();


    /**
     * @return the secondary button, or null if there is none
     */
    public abstract JButton getSecondaryButton();
}
