/*
 * Keeps one sorted list of operation rows, shows it through a panel and labels the service with a
 * running count. initialize fills the list from rows saved on disk, from current local operations
 * and from each remote service's jobs. It also registers listeners that add rows for new
 * operations and attach or detach the remote-jobs callback as remote services come and go. Every
 * change to the list happens under its write lock, and getName counts under the read lock;
 * _shutdown unregisters the listeners under the write lock.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.b;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.SerializedXmlSerializableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.JDOMException;

public class OperationsTableService extends GeneiousServiceWithPanel {

    /**
     * A BasicEventList wrapped in an ObservableElementList with a new i as its element connector,
     * then sorted. The remote callback and the panel both share this list.
     */
    private final SortedList<k> rows = new SortedList(new ObservableElementList<k>(new BasicEventList<k>(), new i()));
    private GeneiousRemoteService.RemoteJobsCallback remoteJobsCallback;
    private b.a operationListener;
    /**
     * Backed by the file operationTableCallbackRows.xml; the row listener writes rows to it and
     * initialize reads it.
     */
    private final SerializedXmlSerializableList<CallbackOperationTableRow> savedRows = new SerializedXmlSerializableList<CallbackOperationTableRow>("operationTableCallbackRows.xml", CallbackOperationTableRow.class);
    /**
     * Set by each getPanel call and null until then, so the service listeners check it before
     * notifying.
     */
    private OperationsTablePanel panel;

    protected void initialize(final GeneiousServiceListener geneiousServiceListener) {
        // Created before any remote service is attached, so addRemoteServiceJobs can register it.
        remoteJobsCallback = new OperationsTableRemoteJobsCallback(rows, geneiousServiceListener);

        rows.setComparator(new Comparator<k>() {
            public int compare(k o1, k o2) {
                return compareRows(o1, o2);
            }

            public int compareRows(k o1, k o2) {
                return 0;
            }
        });
        
        //Create CallbackOperationTableRows from previously run local operations that were serialised to disk
        List<k> rowsFromDisk = new ArrayList<k>();
        rowsFromDisk.addAll(savedRows.a("Some previously run local operations will be missing from the Operations Table."));


        // A row whose i() is non-null only triggers a label refresh. Other rows are written to
        // savedRows, and a JDOM or I/O failure is reported through ErrorUtilities instead of being
        // thrown; the label is refreshed in either case.
        final CallbackOperationTableRow.a rowListener = new CallbackOperationTableRow.a() {
            public void a(CallbackOperationTableRow row) {
                if (row.i() != null) {
                    geneiousServiceListener.serviceTreeLabelChanged();
                    return;
                }
                try {
                    savedRows.a(row);
                } catch (JDOMException e) {
                    ErrorUtilities.a("Error saving data for completed operation, it will not show up in the " +
                            "Operations Table after restarting Geneious", e);
                } catch (IOException e) {
                    ErrorUtilities.a("Error saving data for completed operation, it will not show up in the " +
                            "Operations Table after restarting Geneious", e);
                }
                geneiousServiceListener.serviceTreeLabelChanged();
            }
        };
        // Operations present at startup are gathered from two lists, and each gets the shared row
        // listener before it joins the table.
        List<OperationManagerCallback> currentOperations = new ArrayList<OperationManagerCallback>();
        currentOperations.addAll(((b) null).a(false, true));
        currentOperations.addAll(((b) null).a(true, true));
        for(OperationManagerCallback op : currentOperations) {
            CallbackOperationTableRow row = new CallbackOperationTableRow(op);
            row.a(rowListener);
            rowsFromDisk.add(row);
        }

        // Captured as a final local so the operation listener below reuses the same writer lock.
        final Lock rowsLock = rows.getReadWriteLock().writeLock();
        rowsLock.lock();
        rows.addAll(rowsFromDisk);
        rowsLock.unlock();

        operationListener = new b.a() {
            public void a(OperationManagerCallback callback) {
                // Callbacks whose a() has the unique id "sequenceSearch" get no row.
                if (callback.a().getUniqueId().equals("sequenceSearch")) {
                    return;
                }
                CallbackOperationTableRow row = new CallbackOperationTableRow(callback);
                row.a(rowListener);
                // The lock is released in finally before the label refresh, so a failed add still
                // frees the list.
                try {
                    rowsLock.lock();
                    rows.add(row);
                } finally {
                    rowsLock.unlock();
                }
                geneiousServiceListener.serviceTreeLabelChanged();
            }

            public void b(OperationManagerCallback callback) {
            }
        };
        ((b) null).a(operationListener);
        // Remote services that appear later get their jobs loaded and the callback attached. Ones
        // that leave are detached, then cleared through setRemoteJobs with an empty list, which
        // drops their rows that are not CallbackOperationTableRows.
        PluginUtilities.getGeneiousService("rootService").addGeneiousServiceListener(new GeneiousServiceListener() {
            public void childServiceAdded(GeneiousService service) {
                if(service instanceof GeneiousRemoteService) {
                    GeneiousRemoteService remoteService = (GeneiousRemoteService) service;
                    addRemoteServiceJobs(remoteService);
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }

                    geneiousServiceListener.serviceTreeLabelChanged();
                }
            }

            public void childServiceRemoved(GeneiousService service) {
                if(service instanceof GeneiousRemoteService) {
                    GeneiousRemoteService remoteService = (GeneiousRemoteService) service;
                    // Detached before clearing, so no later push from this service re-adds rows
                    // after the empty update.
                    remoteService.removeJobsCallback(remoteJobsCallback);
                    remoteJobsCallback.setRemoteJobs(remoteService, Collections.<GeneiousRemoteService.RemoteJob>emptyList());
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    geneiousServiceListener.serviceTreeLabelChanged();
                }
            }
        });
        // Services already present at startup are loaded here, after the root listener is in
        // place.
        for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
            addRemoteServiceJobs(remoteService);
        }
        geneiousServiceListener.serviceTreeLabelChanged();
    }

    /**
     * Loads a service's current jobs as u rows, then registers the callback, all under the write
     * lock. A callback that fires meanwhile therefore blocks until the initial rows are in. A null
     * job list adds no rows but still registers the callback.
     */
    private void addRemoteServiceJobs(GeneiousRemoteService remoteService) {
        Lock writeLock = rows.getReadWriteLock().writeLock();
        try {
            writeLock.lock();
            List<GeneiousRemoteService.RemoteJob> remoteJobs = remoteService.getJobs();
            if (remoteJobs != null) {
                List<k> rowsToAdd = new ArrayList<k>();
                for (GeneiousRemoteService.RemoteJob remoteJob : remoteJobs) {
                    rowsToAdd.add(new u(remoteJob));

                }
                rows.addAll(rowsToAdd);

            }
            remoteService.addJobsCallback(remoteJobsCallback);
        } finally {
            writeLock.unlock();
        }
    }


    public JPanel getPanel() {
        // Each call builds a new panel and replaces the one held for notifications.
        panel = new OperationsTablePanel(rows, savedRows);
        return panel;
    }

    @Override
    protected void _shutdown() {
        // Removes the operation listener and detaches the callback from every current remote
        // service while holding the write lock, so no update is mid-change when they go.
        try {
            rows.getReadWriteLock().writeLock().lock();
            b.b(operationListener);

            for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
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

    public String getName() {
        // Counts rows whose b() is true, under the read lock.
        int runningCount = 0;
        try {
            rows.getReadWriteLock().readLock().lock();
            for (k tableRow : rows) {
                if (tableRow.b()) {
                    runningCount += 1;
                }
            }
        } finally {
            rows.getReadWriteLock().readLock().unlock();
        }
        String name = "Operations";
        // For example, 3 matching rows give "Operations (<b>3 running</b>)", and 0 gives plain
        // "Operations".
        if (runningCount > 0) {
            name += " (<b>" + runningCount + " running</b>)";
        }
        return name;
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and " +
                "they may be canceled individually or as a group. The progress frames of running operations may also be hidden and popped out again at will." +
                "<br><br>Most operations are started by selecting some documents and choosing the desired operation (eg. Alignment).";
    }

    public Icons getIcons() {
        return IconUtilities.getIcons(new String[]{"activity16.png", "activity24.png", "activity32.png", "activity48.png", "activity64.png"});
    }


}
