/*
 * Provides the operations service: one shared sorted row list showing local operation callbacks
 * and remote jobs, plus a name that reports how many rows are running. initialize must run first.
 * It creates the remote-jobs callback, loads stored callback rows from an XML store, and wraps the
 * current operation callbacks as rows. It then registers for new operations, watches the root
 * service for remote services being added or removed, and loads each current remote service's
 * jobs. Row additions and removals take the list's write lock. getPanel hands the same list and
 * store to a panel, and _shutdown detaches the operation listener and the jobs callback.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.q;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.Q;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.JDOMException;

public class OperationsTableService extends GeneiousServiceWithPanel {

    /**
     * The one list shared with the remote-jobs callback and the panel; rows sit in an
     * ObservableElementList with element listener i under the SortedList.
     */
    private final SortedList<b> rows = new SortedList<b>(new ObservableElementList<b>(
            new BasicEventList<b>(), new i()));

    private GeneiousRemoteService.RemoteJobsCallback remoteJobsCallback;
    private com.nordedex.geneious.common.operations.a.a_2 operationListener;


    /**
     * Store backed by the named XML file: initialize reads it, and the row hook o writes to it.
     */
    private final Q<CallbackOperationTableRow> callbackRowStore = new Q<CallbackOperationTableRow>(
            "operationTableCallbackRows.xml", CallbackOperationTableRow.class
    );

    /**
     * Null until getPanel is first called; the root-service listener checks for null before
     * notifying it.
     */
    private OperationsTablePanel panel;

    @Override
    protected void initialize(final GeneiousServiceListener listener) {
        remoteJobsCallback = new OperationsTableRemoteJobsCallback(rows, listener);
        // Returning 0 for every pair makes all rows compare equal, so the SortedList adds no
        // ordering of its own. It is set before any rows are added.
        rows.setComparator(new Comparator<b>(){
            public int compare(b o1, b o2) {
                return 0;
            }
        });

        final List<b> rowsToAdd = new ArrayList<b>();
        // Stored rows go into rowsToAdd ahead of the live callback rows.
        List<CallbackOperationTableRow> oldRows = callbackRowStore.a("Some previously run local operations will be missing from the Operations Table.");
        rowsToAdd.addAll(oldRows);

        // Hook attached to every callback row built here. For a row whose a_8() is null it saves
        // the row to the store, reports save failures through q.a without rethrowing, and
        // refreshes the tree label. Rows with a non-null a_8() are ignored.
        final CallbackOperationTableRow.a o = new CallbackOperationTableRow.a() {
            public void a(CallbackOperationTableRow operationTableRow) {
                if (operationTableRow.a_8() != null) {
                    return;
                }
                try {
                    callbackRowStore.a(operationTableRow);
                } catch (JDOMException e) {
                    q.a("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                } catch (IOException e) {
                    q.a("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                }
                listener.serviceTreeLabelChanged();
            }
        };

        List<OperationManagerCallback> callbacks = new ArrayList<OperationManagerCallback>();
        // Callbacks from both a(false) and a(true) are wrapped, and each gets hook o.
        callbacks.addAll(com.nordedex.geneious.common.operations.a.a(false));
        callbacks.addAll(com.nordedex.geneious.common.operations.a.a(true));
        for (OperationManagerCallback c : callbacks) {
            CallbackOperationTableRow tableRow = new CallbackOperationTableRow(c);
            tableRow.a(o);
            rowsToAdd.add(tableRow);
        }
        // Everything gathered above is added in one batch under a single lock.
        Lock writeLock = rows.getReadWriteLock().writeLock();
        writeLock.lock();
        rows.addAll(rowsToAdd);
        writeLock.unlock();

        // Handles operations that start after initialize. A callback whose a().getUniqueId() is
        // "sequenceSearch" gets no row, and each other one is added under the same write lock.
        operationListener = new com.nordedex.geneious.common.operations.a.a_2() {
            @Override
            public void a(OperationManagerCallback callback) {
                if (callback.a().getUniqueId().equals("sequenceSearch")) {
                    return;
                }
                CallbackOperationTableRow tableRow = new CallbackOperationTableRow(callback);
                tableRow.a(o);
                try {
                    writeLock.lock();
                    rows.add(tableRow);
                } finally {
                    writeLock.unlock();
                }
                listener.serviceTreeLabelChanged();
            }

        };
        com.nordedex.geneious.common.operations.a.a(operationListener);


        // Only childServiceAdded and childServiceRemoved act, and only for GeneiousRemoteService
        // children; the other methods are left empty.
        PluginUtilities.getGeneiousService("rootService").addGeneiousServiceListener(new GeneiousServiceListener() {
            @Override
            public void statusChanged(ServiceStatus newStatus) {

            }

            @Override
            public void nameChanged() {

            }

            @Override
            public void serviceTreeLabelChanged() {

            }

            @Override
            public void iconsChanged() {

            }

            @Override
            public void setMessage(String description) {

            }

            @Override
            public void childServiceAdded(GeneiousService geneiousService) {
                if(geneiousService instanceof GeneiousRemoteService) {
                    addRemoteService((GeneiousRemoteService)geneiousService);
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    listener.serviceTreeLabelChanged();
                }
            }

            @Override
            public void childServiceRemoved(GeneiousService geneiousService) {
                if(geneiousService instanceof GeneiousRemoteService) {
                    GeneiousRemoteService remoteService = (GeneiousRemoteService) geneiousService;
                    // The callback is detached first. setRemoteJobs is then called with an empty
                    // list, so updateRows queues nothing and its replace pass drops every
                    // non-callback row whose a_8() is that service, leaving callback rows in
                    // place.
                    remoteService.removeJobsCallback(remoteJobsCallback);
                    remoteJobsCallback.setRemoteJobs(remoteService, Collections.<GeneiousRemoteService.RemoteJob>emptyList());
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    listener.serviceTreeLabelChanged();
                }
            }
        });

        // unlike the local operations, remote jobs aren't saved so we have to query them from the remote servers at startup
        for(GeneiousRemoteService remoteService : (List<GeneiousRemoteService>) (List) GeneiousRemoteService.getRemoteServices()) {
            addRemoteService(remoteService);
        }

        listener.serviceTreeLabelChanged();     // call callback to tell Geneious result of getName(), which is the data we're interested in
    }

    /**
     * Adds one d row per job from getJobs, or none when it returns null, and then registers the
     * jobs callback, all while the write lock is held. A callback from another thread therefore
     * waits on the same lock until these rows are in.
     */
    private void addRemoteService(GeneiousRemoteService serviceToAdd) {
        Lock writeLock = rows.getReadWriteLock().writeLock();
        try {
            writeLock.lock();
            List<GeneiousRemoteService.RemoteJob> jobs = serviceToAdd.getJobs();
            if(jobs != null) {
                List<b> rowsToAdd = new ArrayList<b>();
                for (GeneiousRemoteService.RemoteJob remoteJob : jobs) {
                    rowsToAdd.add(new d(remoteJob));
                }
                rows.addAll(rowsToAdd);
            }
            serviceToAdd.addJobsCallback(remoteJobsCallback);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public JPanel getPanel() {
        panel = new OperationsTablePanel(rows, callbackRowStore);
        return panel;
    }

    @Override
    protected void _shutdown() {
        try {
            rows.getReadWriteLock().writeLock().lock();
            com.nordedex.geneious.common.operations.a.b(operationListener);
            for(GeneiousRemoteService remoteService : (List<GeneiousRemoteService>) (List) GeneiousRemoteService.getRemoteServices()) {
                remoteService.removeJobsCallback(remoteJobsCallback);
            }
        } finally {
            rows.getReadWriteLock().writeLock().unlock();
        }
    }

    public boolean isProOnly() {
        return false;
    }

    public String getUniqueID() {
        return "OperationsTable";
    }

    /**
     * Counts rows whose b_2() is true while holding the read lock. Example: two such rows give
     * "Operations (<b>2 running</b>)", and none gives just "Operations".
     */
    public String getName() {
        int runningCount = 0;
        try {
            rows.getReadWriteLock().readLock().lock();
            for (b row : rows) {
                if (row.b_2()) {
                    runningCount++;
                }
            }
        } finally {
            rows.getReadWriteLock().readLock().unlock();
        }
        String name = "Operations";
        if (runningCount > 0) {
            name += " (<b>" + runningCount + " running</b>)";
        }
        return name;
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or as a " +
                "group. The progress frames of running operations may also be hidden and popped out again at will.<br><br>" +
                "Most operations are started by selecting some documents and choosing the desired operation (eg. Alignment).";
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("activity16.png");
    }
}
