/*
 * Runs the Operations panel service. It keeps one sorted, observable list of table rows holding
 * both local operations and remote service jobs, and changes that list under its write lock.
 * initialize fills the list from rows saved earlier, from existing operation callbacks and from
 * the jobs of each current remote service. It then registers listeners so that new operations,
 * finished operations and added or removed remote services keep the list and the service tree
 * label current. getPanel hands the same list to the panel, getName counts the running rows for
 * the tree label, and _shutdown removes the operation and remote job callbacks.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationManager;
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
     * The ObservableElementList with a TableRowConnector lets changes inside a row reach the list
     * as updates. The SortedList on top is the list the panel receives.
     */
    private final SortedList<TableRow> rows = new SortedList<>(new ObservableElementList<>(new BasicEventList<TableRow>(), new TableRowConnector()));
    private OperationManager.CallbackListener operationCallback;
    private GeneiousRemoteService.RemoteJobsCallback remoteJobsCallback;

    /**
     * Finished local rows are saved to this XML-backed list, from which initialize loads them in a
     * later session.
     */
    private final SerializedXmlSerializableList<CallbackOperationTableRow> callbackRows = new SerializedXmlSerializableList<>(
            "operationTableCallbackRows.xml", CallbackOperationTableRow.class);

    /**
     * Holds the most recent panel from getPanel. It is null until then, so remote service
     * notifications are skipped before any panel exists.
     */
    private OperationsTablePanel panel;

    @Override
    protected void initialize(final GeneiousServiceListener geneiousServiceListener) {
        // Created before any rows are added, so every remote service registered below shares this
        // one callback over this list.
        remoteJobsCallback = new OperationsTableRemoteJobsCallback(rows, geneiousServiceListener);
        // Every pair compares as equal, so this comparator imposes no order of its own.
        rows.setComparator(new Comparator<TableRow>() {

            @Override
            public int compare(TableRow o1, TableRow o2) {
                return 0;
            }
        });
        List<TableRow> rowsToAdd = new ArrayList<TableRow>();
        // Rows restored from the saved list come first. The string is the message passed to load.
        rowsToAdd.addAll(callbackRows.load("Some previously run local operations will be missing from the Operations Table."));
        final CallbackOperationTableRow.RowListener listener = new CallbackOperationTableRow.RowListener() {
            @Override
            public void onRowFinished(CallbackOperationTableRow row) {
                if (row.getService() != null) {
                    geneiousServiceListener.serviceTreeLabelChanged();
                } else {
                    try {
                        callbackRows.save(row);
                    } catch (JDOMException e) {
                        ErrorUtilities.reportError("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                    } catch (IOException e) {
                        ErrorUtilities.reportError("Error saving data for completed operation, it will not show up in the Operations Table after restarting Geneious", e);
                    }
                    geneiousServiceListener.serviceTreeLabelChanged();
                }
            }
        };
        List<OperationManagerCallback> callbacks = new ArrayList<OperationManagerCallback>();
        callbacks.addAll(OperationManager.getCallbacks(false, true));
        // Both groups of existing callbacks are wrapped as rows with the finish listener, and all
        // rows are then added in one addAll under the write lock.
        callbacks.addAll(OperationManager.getCallbacks(true, true));
        for (OperationManagerCallback callback : callbacks) {
            CallbackOperationTableRow callbackRow = new CallbackOperationTableRow(callback);
            callbackRow.addRowListener(listener);
            rowsToAdd.add(callbackRow);
        }
        Lock writeLock = rows.getReadWriteLock().writeLock();
        writeLock.lock();
        rows.addAll(rowsToAdd);
        writeLock.unlock();

        operationCallback = new OperationManager.CallbackListener() {
            public void callbackAdded(OperationManagerCallback callback) {
                // Callbacks whose operation id is sequenceSearch get no row. Every other new
                // callback is wrapped, added under the write lock, and followed by a tree label
                // refresh.
                if (callback.getOperation().getUniqueId().equals("sequenceSearch")) {
                    return;
                }
                CallbackOperationTableRow row = new CallbackOperationTableRow(callback);
                row.addRowListener(listener);
                Lock lock = rows.getReadWriteLock().writeLock();
                try {
                    lock.lock();
                    rows.add(row);
                } finally {
                    lock.unlock();
                }
                geneiousServiceListener.serviceTreeLabelChanged();
            }

            public void callbackRemoved(OperationManagerCallback callback) {
            }
        };
        OperationManager.addCallbackListener(operationCallback);

        GeneiousService root = PluginUtilities.getGeneiousService("rootService");
        root.addGeneiousServiceListener(new GeneiousServiceListener() {
            @Override
            public void childServiceAdded(GeneiousService service) {
                // A newly added remote service has its current jobs added and the shared callback
                // registered before the panel and the label are told.
                if (service instanceof GeneiousRemoteService) {
                    addServiceJobs((GeneiousRemoteService) service);
                    if(panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    geneiousServiceListener.serviceTreeLabelChanged();
                }
            }

            @Override
            public void childServiceRemoved(GeneiousService service) {
                if (service instanceof GeneiousRemoteService) {
                    GeneiousRemoteService geneiousRemoteService = (GeneiousRemoteService) service;
                    // Unregisters the shared callback first, then passes it an empty job list for
                    // the removed service.
                    geneiousRemoteService.removeJobsCallback(remoteJobsCallback);
                    remoteJobsCallback.setRemoteJobs(geneiousRemoteService, Collections.<GeneiousRemoteService.RemoteJob>emptyList());
                    if (panel != null) {
                        panel.notifyRemoteServicesChanged();
                    }
                    geneiousServiceListener.serviceTreeLabelChanged();
                }
            }
        });

        // Add and monitor jobs from all active remote services
        for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
            addServiceJobs(remoteService);
        }
        geneiousServiceListener.serviceTreeLabelChanged();
    }

    /**
     * Adds a RemoteJobRow for each job the service reports and registers the shared callback, all
     * while holding the write lock. If getJobs returns null, no rows are added but the callback is
     * still registered.
     */
    private void addServiceJobs(GeneiousRemoteService remoteService) {
        Lock lock = rows.getReadWriteLock().writeLock();
        try {
            lock.lock();
            List<GeneiousRemoteService.RemoteJob> remoteJobs = remoteService.getJobs();
            if (remoteJobs != null) {
                List<TableRow> rowsToAdd = new ArrayList<TableRow>();
                for (GeneiousRemoteService.RemoteJob job : remoteJobs) {
                    rowsToAdd.add(new RemoteJobRow(job));
                }
                rows.addAll(rowsToAdd);
            }
            remoteService.addJobsCallback(remoteJobsCallback);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public JPanel getPanel() {
        // Each call builds a new panel over the same list and saved rows, replacing the panel kept
        // in the field.
        panel = new OperationsTablePanel(rows, callbackRows);
        return panel;
    }

    @Override
    protected void _shutdown() {
        // The callbacks are unregistered from the operation manager and from every current remote
        // service under the write lock, as with the other list changes in this class.
        try {
            rows.getReadWriteLock().writeLock().lock();
            OperationManager.removeCallbackListener(operationCallback);
            for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
                service.removeJobsCallback(remoteJobsCallback);
            }
        } finally {
            rows.getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public boolean isLicensedOnly() {
        return false;
    }

    @Override
    public String getUniqueID() {
        return "OperationsTable";
    }

    @Override
    public String getName() {
        // Counts rows under the read lock. For example, two running rows give "Operations (<b>2
        // running</b>)", and none gives plain "Operations".
        int runningCount = 0;
        try {
            rows.getReadWriteLock().readLock().lock();
            for (TableRow row : rows) {
                if (row.isRunning()) {
                    ++runningCount;
                }
            }
        } finally {
            rows.getReadWriteLock().readLock().unlock();
        }
        String result = "Operations";
        if (runningCount > 0) {
            result += " (<b>" + runningCount + " running</b>)";
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    @Override
    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will." +
                "<br><br>" +
                "Most operations are started by selecting some documents and choosing the desired operation (eg. Alignment).";
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("activity16.png", "activity24.png", "activity32.png", "activity48.png", "activity64.png");
    }
}
