/*
 * Keeps one shared, lock-guarded list of job rows and offers it to the host as a service with a
 * panel. The list holds rows for local operations and rows for the jobs of remote services. Local
 * rows are saved earlier ones reloaded from an XML-backed store, plus operation manager callbacks
 * that are already active or that start later. initialize fills the list and registers listeners
 * on the operation manager, on the root service (to follow remote services coming and going) and
 * on each remote service, and _shutdown removes most of them. The service label shows how many
 * rows are running, and the panel is built over the same list and store.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.r;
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
     * Rows sit in a basic list, wrapped in an observable list with connector i, which is wrapped
     * in a sorted list. Reads and writes go through the sorted list's read/write lock.
     */
    private final SortedList<b> jobs = new SortedList<b>(new ObservableElementList<b>(new BasicEventList<b>(), new i()));
    private GeneiousRemoteService.RemoteJobsCallback remoteJobsCallback;
    private com.nordedex.geneious.common.operations.a.a_2 operationManagerListener;
    /**
     * The store is backed by the file operationTableCallbackRows.xml and holds callback rows.
     */
    private final Q<CallbackOperationTableRow> callbackRowStore = new Q<CallbackOperationTableRow>("operationTableCallbackRows.xml", CallbackOperationTableRow.class);
    /**
     * Stays null until getPanel is called, so every notification checks it first.
     */
    private OperationsTablePanel panel;

    protected void initialize(final GeneiousServiceListener listener) {
        // Created before any remote service is added, so addRemoteService can register it.
        remoteJobsCallback = new OperationsTableRemoteJobsCallback(jobs, listener);

        // Every pair of rows compares as equal, so no row is placed before another by its content.
        jobs.setComparator(new Comparator<b>() {
            public int compareRows(b object1, final b object2) {
                return 0;
            }

            public int compare(b row1, b row2) {
                return compareRows(row1, row2);
            }
        });

        List<CallbackOperationTableRow> loadedRows = new ArrayList<CallbackOperationTableRow>();
        // Starts from rows saved by earlier sessions. The text is passed to the store's load call
        // as its message.
        loadedRows.addAll(callbackRowStore.a("Some previously run local operations will be missing from the Operations Table."));

        CallbackOperationTableRow.a rowListener = new CallbackOperationTableRow.a() {
            public void a(CallbackOperationTableRow row) {
                // Rows with a custom label only refresh the label and are not written to the
                // store.
                if(row.getCustomLabel() != null) {
                    listener.serviceTreeLabelChanged();
                    return;
                }
                try {
                    callbackRowStore.a(row);
                } catch (JDOMException e) {
                    r.a("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                } catch (IOException e) {
                    r.a("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                }
                // Runs even after a failed save, so the running count in the label still updates.
                listener.serviceTreeLabelChanged();
            }
        };

        List<OperationManagerCallback> activeCallbacks = new ArrayList<OperationManagerCallback>();
        // Callbacks are collected from both the false and the true query, so operations that
        // started before this service get rows too.
        activeCallbacks.addAll(com.nordedex.geneious.common.operations.a.a(false));
        activeCallbacks.addAll(com.nordedex.geneious.common.operations.a.a(true));
        for (OperationManagerCallback callback : activeCallbacks) {
            CallbackOperationTableRow row = new CallbackOperationTableRow(callback);
            row.a(rowListener);
            loadedRows.add(row);
        }
        // The same write lock is captured and reused by the operation manager listener below.
        final Lock writeLock = jobs.getReadWriteLock().writeLock();
        writeLock.lock();
        jobs.addAll(loadedRows);
        writeLock.unlock();

        operationManagerListener = new com.nordedex.geneious.common.operations.a.a_2() {
            public void a(final OperationManagerCallback callback) {
                if(callback.a().getUniqueId().equals("sequenceSearch")) {
                    // sequence search operations are left out of the table
                    return;
                }
                CallbackOperationTableRow row = new CallbackOperationTableRow(callback);
                row.a(rowListener);
                try {
                    // The lock is taken inside the try block, so the finally block always releases
                    // it, even if the add throws.
                    writeLock.lock();
                    jobs.add(row);
                } finally {
                    writeLock.unlock();
                }
                // The label is refreshed after the unlock, and getName then takes the read lock to
                // count this row.
                listener.serviceTreeLabelChanged();
            }
        };
        com.nordedex.geneious.common.operations.a.a(operationManagerListener);
        // Of the root service events, only child services being added or removed are acted on, and
        // only when the child is a remote service.
        PluginUtilities.getGeneiousService("rootService").addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus status) {

            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {

            }

            public void iconsChanged() {
            }

            public void setMessage(String message) {
            }

            public void childServiceAdded(GeneiousService service) {
                if(service instanceof GeneiousRemoteService) {
                    addRemoteService((GeneiousRemoteService) service);
                    // The panel is told only if it has been built.
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    listener.serviceTreeLabelChanged();
                }
            }

            public void childServiceRemoved(GeneiousService service) {
                if(service instanceof GeneiousRemoteService) {
                    GeneiousRemoteService remoteService = ((GeneiousRemoteService) service);
                    // Detaches the callback first, then hands it an empty job list for this
                    // service, so it sees no jobs left for it.
                    remoteService.removeJobsCallback(remoteJobsCallback);
                    remoteJobsCallback.setRemoteJobs(remoteService, Collections.<GeneiousRemoteService.RemoteJob>emptyList());
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    listener.serviceTreeLabelChanged();
                }
            }
        });
        // Remote services that already exist at startup are added here, and later ones arrive
        // through childServiceAdded.
        for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
            addRemoteService(service);
        }
        listener.serviceTreeLabelChanged();
    }

    /**
     * Under the write lock, wraps each current remote job in a d row, adds them all in one batch,
     * and registers the shared callback before the lock is released. A null job list adds no rows
     * but still registers the callback.
     */
    private void addRemoteService(GeneiousRemoteService service) {
        Lock lock = jobs.getReadWriteLock().writeLock();
        try {
            lock.lock();
            List<GeneiousRemoteService.RemoteJob> backgroundJobs = service.getJobs();
            if(backgroundJobs != null) {
                List<d> rows = new ArrayList<d>();
                for (GeneiousRemoteService.RemoteJob backgroundJob : backgroundJobs) {
                    rows.add(new d(backgroundJob));
                }
                jobs.addAll(rows);
            }
            service.addJobsCallback(remoteJobsCallback);
        } finally {
            lock.unlock();
        }
    }


    public JPanel getPanel() {
        // Each call builds a new panel and replaces the field, so only the latest panel is
        // notified of remote service changes.
        panel = new OperationsTablePanel(jobs, callbackRowStore);
        return panel;
    }

    protected void _shutdown() {
        try {
            // Under the write lock, the operation manager listener is removed and the callback is
            // detached from each remote service that exists now.
            jobs.getReadWriteLock().writeLock().lock();
            com.nordedex.geneious.common.operations.a.b(operationManagerListener);
            for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
                service.removeJobsCallback(remoteJobsCallback);
            }
        } finally {
            jobs.getReadWriteLock().writeLock().unlock();
        }
    }

    public boolean isProOnly() {
        return false;
    }

    public String getUniqueID() {
        return "OperationsTable";
    }

    public String getName() {
        // Counts running rows under the read lock. For example, two running rows give "Operations
        // (<b>2 running</b>)", and none gives plain "Operations".
        int runningCount = 0;
        try {
            jobs.getReadWriteLock().readLock().lock();
            for (b row : jobs) {
                if (row.isRunning()) {
                    runningCount++;
                }
            }
        } finally {
            jobs.getReadWriteLock().readLock().unlock();
        }

        String s = "Operations";
        if (runningCount > 0) {
            s += " (<b>" + runningCount + " running</b>)";
        }
        return s;
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress " +
                "of running operations is displayed and they may be canceled individually or as a group. The progress " +
                "frames of running operations may also be hidden and popped out again at will." +
                "<br><br>" +
                "Most operations are started by selecting some documents and choosing the desired operation (eg. Alignment).";
    }

    public Icons getIcons() {
        // Loads the icon set from the image resource activity16.png.
        return IconUtilities.getIcons("activity16.png");
    }
}
