/*
 * Keeps the shared list of operation rows behind the operations table and fills it from three
 * sources: stored callback rows, operation manager callbacks already present or reported later,
 * and the jobs of each remote service. initialize loads and wires everything, including a listener
 * on the root service so remote services added later are hooked in and removed ones have their
 * jobs emptied. Changes to the list are made under its write lock and followed by
 * listener.serviceTreeLabelChanged, so the tree label that getName builds from the running-row
 * count is refreshed. getPanel builds views over this same list, and _shutdown detaches the
 * listeners again.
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

    // We use this list to store the state of the table.
    private final SortedList<OperationsTableRow> rows = new SortedList<OperationsTableRow>(new ObservableElementList<OperationsTableRow>(new BasicEventList<OperationsTableRow>(), new OperationsTableConnector()));
    /**
     * A single callback object is registered with every remote service. When a service is removed,
     * the callback is handed an empty job list for that service.
     */
    private GeneiousRemoteService.RemoteJobsCallback remoteJobsCallback;
    private com.nordedex.geneious.common.operations.a.a_2 operationCallbackListener;
    /**
     * Passed to every panel and used by the completion callback for local rows.
     */
    private final Q<CallbackOperationTableRow> callbackRowStore = new Q<CallbackOperationTableRow>("operationTableCallbackRows.xml", CallbackOperationTableRow.class);

    /**
     * The latest panel returned by getPanel. It is null until the view is first requested, hence
     * the null checks in the root service listener.
     */
    private OperationsTablePanel panel;

    protected void initialize(final GeneiousServiceListener listener) {
        remoteJobsCallback = new OperationsTableRemoteJobsCallback(rows, listener);
        // This comparator treats all rows as equal, so the list imposes no order of its own;
        // column sorting comes from the panel's comparator chooser.
        rows.setComparator(new Comparator<OperationsTableRow>() {
            public int compareRows(OperationsTableRow row1, OperationsTableRow row2) {
                return 0;
            }

            public int compare(OperationsTableRow o1, OperationsTableRow o2) {
                return compareRows(o1, o2);
            }
        });

        List<OperationsTableRow> operations = new ArrayList<OperationsTableRow>();
        // Stored rows are loaded before any live callbacks are added; the string passed is a
        // notice about local operations that may be missing.
        operations.addAll(callbackRowStore.a("Some previously run local operations will be missing from the Operations Table."));
        final CallbackOperationTableRow.CompletionCallback completionCallback = new CallbackOperationTableRow.CompletionCallback() {
            // Rows tied to a remote service only refresh the label. Local rows are handed to
            // callbackRowStore.a first; a JDOMException or IOException from it goes to r.a with a
            // message about saving, and the label is refreshed either way.
            public void onCompleted(CallbackOperationTableRow row) {
                if (row.getRemoteService() != null) {
                    listener.serviceTreeLabelChanged();
                } else {
                    try {
                        callbackRowStore.a(row);
                    } catch (JDOMException e) {
                        r.a("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                    } catch (IOException e) {
                        r.a("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                    }
                    listener.serviceTreeLabelChanged();
                }
            }
        };

        List<OperationManagerCallback> managerCallbacks = new ArrayList<OperationManagerCallback>();
        // Callbacks from both calls, with the first argument false and then true, become rows
        // wired to the shared completion callback.
        managerCallbacks.addAll(com.nordedex.geneious.common.operations.a.a(false, true));
        managerCallbacks.addAll(com.nordedex.geneious.common.operations.a.a(true, true));
        for (OperationManagerCallback managerCallback : managerCallbacks) {
            CallbackOperationTableRow callbackOperationTableRow = new CallbackOperationTableRow(managerCallback);
            callbackOperationTableRow.setCompletionCallback(completionCallback);
            operations.add(callbackOperationTableRow);
        }

        // The same write lock object is captured so the listener below can reuse it.
        final Lock writeLock = rows.getReadWriteLock().writeLock();
        writeLock.lock();
        rows.addAll(operations);
        writeLock.unlock();

        operationCallbackListener = new com.nordedex.geneious.common.operations.a.a_2() {
            public void a(OperationManagerCallback callback) {
                if(callback.a().getUniqueId().equals("sequenceSearch")) {
                    // Don't show the Sequence Search job in the table
                    return;
                }
                // Each newly reported callback becomes a row with the same completion callback as
                // the initial ones; b ignores its callback.
                CallbackOperationTableRow row = new CallbackOperationTableRow(callback);
                row.setCompletionCallback(completionCallback);
                try {
                    writeLock.lock();
                    rows.add(row);
                } finally {
                    writeLock.unlock();
                }
                // The label is refreshed after the row is added and the lock is released.
                listener.serviceTreeLabelChanged();
            }

            public void b(OperationManagerCallback callback) {
            }
        };
        // The listener is registered only after the existing callbacks have been read and added.
        com.nordedex.geneious.common.operations.a.a(operationCallbackListener);

        // Only child added and removed events are handled; the other notifications are left empty.
        PluginUtilities.getGeneiousService("rootService").addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void setMessage(String messageHTML) {
            }

            public void childServiceAdded(GeneiousService childService) {
                if (childService instanceof GeneiousRemoteService) {
                    // Adds the new service's current jobs and registers the jobs callback, then
                    // lets an existing panel show or hide Update.
                    addRemoteService((GeneiousRemoteService) childService);
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    listener.serviceTreeLabelChanged();
                }
            }

            public void childServiceRemoved(GeneiousService childService) {
                if (childService instanceof GeneiousRemoteService) {
                    final GeneiousRemoteService remoteService = (GeneiousRemoteService) childService;
                    // The callback is unregistered first, then given an empty job list for this
                    // service.
                    remoteService.removeJobsCallback(remoteJobsCallback);
                    remoteJobsCallback.setRemoteJobs(remoteService, Collections.<GeneiousRemoteService.RemoteJob>emptyList());
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    listener.serviceTreeLabelChanged();
                }
            }
        });
        // Services already present are added after the root listener is attached.
        for (GeneiousRemoteService childService : GeneiousRemoteService.getRemoteServices()) {
            addRemoteService(childService);
        }
        listener.serviceTreeLabelChanged();
    }

    private void addRemoteService(GeneiousRemoteService childService) {
        // The write lock spans fetching the jobs, adding their rows and registering the callback.
        // A null job list adds no rows, but the callback is still registered.
        Lock writeLock = rows.getReadWriteLock().writeLock();
        try {
            writeLock.lock();
            List<GeneiousRemoteService.RemoteJob> remoteJobs = childService.getJobs();
            if (remoteJobs != null) {
                List<OperationsTableRow> operationsTableRows = new ArrayList<OperationsTableRow>();
                for (GeneiousRemoteService.RemoteJob remoteJob : remoteJobs) {
                    operationsTableRows.add(new RemoteJobRow(remoteJob));
                }
                rows.addAll(operationsTableRows);
            }
            childService.addJobsCallback(remoteJobsCallback);
        } finally {
            writeLock.unlock();
        }
    }

    public JPanel getPanel() {
        // Each call builds a new panel over the same rows, and only the most recent one is told
        // about service changes.
        panel = new OperationsTablePanel(rows, callbackRowStore);
        return panel;
    }

    protected void _shutdown() {
        try {
            // The write lock is held while the operation listener and the jobs callback are
            // detached from the current services.
            rows.getReadWriteLock().writeLock().lock();
            com.nordedex.geneious.common.operations.a.b(operationCallbackListener);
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
        // Example: three running rows give "Operations (<b>3 running</b>)"; with none running, the
        // name is plain "Operations".
        String name = "Operations";
        int runningCount = 0;
        try {
            rows.getReadWriteLock().readLock().lock();
            for (OperationsTableRow row : rows) {
                if (row.isRunning()) {
                    runningCount++;
                }
            }
        } finally {
            rows.getReadWriteLock().readLock().unlock();
        }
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
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will.<br><br>" +
                "Most operations are started by selecting some documents and choosing the desired operation (eg. Alignment).";
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("activity16.png");
    }
}
