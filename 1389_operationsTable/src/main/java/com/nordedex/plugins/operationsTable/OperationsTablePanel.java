/*
 * Builds a Swing panel that shows operation rows in a sortable table, with a toolbar of Update,
 * Cancel and Delete actions. The table, its selection model and the caller's SortedList all share
 * one list: reads take its read lock, and deletion takes its write lock while it removes callback
 * rows and saves that removal through the serialized callback list. Selection changes enable
 * Cancel only when every selected row is active, and Delete only when none are. Cancel and Delete
 * run inside a DelayDialog and split the selection into local callback rows and remote jobs
 * grouped by service. notifyRemoteServicesChanged rebuilds the job-info columns and shows or hides
 * the Update button.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.ButtonEditorRenderer;
import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.timing.TimingUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.SerializedXmlSerializableList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import jebl.math.MachineAccuracy;

import org.jdom.JDOMException;

public class OperationsTablePanel extends JPanel {
    /**
     * Kept as fields so notifyRemoteServicesChanged can later remove or reinsert the Update
     * button.
     */
    private final GPanel toolbar;
    private final AbstractButton updateJobsButton;
    /**
     * Kept so the job-info columns can be rebuilt against the same model when the set of remote
     * services changes.
     */
    private final OperationsTableFormat tableFormat;
    private final EventTableModel<OperationRow> tableModel;

    /**
     * tableRows is shared with the caller and guarded by its own glazed-lists read/write lock.
     * callbackRowSerialisedList is the persistent store that deleted callback rows are removed
     * from.
     */
    public OperationsTablePanel(final SortedList<OperationRow> tableRows, final SerializedXmlSerializableList<CallbackOperationTableRow> callbackRowSerialisedList) {

        final GTable table = new GTable();
        // Built over the same tableRows list, so getSelected yields OperationRow objects that the
        // toolbar actions can sort by type.
        final EventSelectionModel<OperationRow> model = new EventSelectionModel<OperationRow>(tableRows);
        tableFormat = new OperationsTableFormat();
        tableModel = new EventTableModel<OperationRow>(tableRows, tableFormat);
        table.setSelectionModel(model);
        tableFormat.updateJobInfoColumns(tableModel);
        table.setModel(tableModel);
        // The third argument turns off multi-column sorting. appendComparator then sets the
        // initial sort to column 1, comparator 0, in reverse order.
        TableComparatorChooser<OperationRow> tableSortChooser = new TableComparatorChooser<OperationRow>(table, tableRows, false);
        tableSortChooser.appendComparator(1, 0, true);

        // Button cells are both drawn and edited by ButtonEditorRenderer, and cells whose class is
        // OperationRow are drawn by the progress renderer below.
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());
        table.setDefaultRenderer(Date.class, new DateCellRenderer());
        table.setDefaultRenderer(OperationRow.class, new ProgressCellRenderer());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The row and its action are looked up under the read lock, but the action runs
                // after the lock is released. An action that needs the list's write lock is
                // therefore not held up by this thread's own read lock.
                AbstractAction action;
                try {
                    tableRows.getReadWriteLock().readLock().lock();
                    final int rowAtPoint = table.rowAtPoint(e.getPoint());
                    // rowAtPoint gives -1 for a click below the last row, and the size check also
                    // covers rows removed since the table was laid out.
                    if(rowAtPoint < 0 || rowAtPoint >= tableRows.size()) {
                        return;
                    }
                    final OperationRow row = tableRows.get(rowAtPoint);
                    action = tableFormat.getRowAction(row, table.columnAtPoint(e.getPoint()));
                } finally {
                    tableRows.getReadWriteLock().readLock().unlock();
                }
                // getRowAction can return null, for example for a column that has no action, and
                // then the click does nothing.
                if(action != null) {
                    action.actionPerformed(new ActionEvent(table, -1, ""));
                }

            }
        });

        setLayout(new BorderLayout());

        toolbar = new GPanel(new FlowLayout(FlowLayout.LEFT));
        // Left-aligned, transparent toolbar with a 10-pixel left inset.
        toolbar.setBorder(new EmptyBorder(0,10,0,0));
        toolbar.setOpaque(false);

        // Shared by all three toolbar buttons. It fills a button's content area only while the
        // pointer is over it and the button is enabled, so disabled buttons never highlight.
        MouseAdapter buttonHoverListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if(e.getSource() instanceof AbstractButton) {
                    highlightButton((AbstractButton) e.getSource(), true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if(e.getSource() instanceof AbstractButton) {
                    highlightButton((AbstractButton) e.getSource(), false);
                }
            }

            public void highlightButton(AbstractButton button, boolean mouseOver) {
                button.setContentAreaFilled(button.isEnabled() && mouseOver);
                button.repaint();
            }
        };
        // Asks every remote service to refresh, whether or not it reports itself as refreshable.
        updateJobsButton = new GeneiousAction("Update", "Request all remote jobs are updated", IconUtilities.getIcons("refresh24.png")) {
            public void actionPerformed(ActionEvent e) {
                for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
                    service.requestRefresh();
                }
            }
        }.asToolbarButton();
        updateJobsButton.setContentAreaFilled(false);
        updateJobsButton.addMouseListener(buttonHoverListener);
        // The Update button is added only if at least one service is refreshable.
        // notifyRemoteServicesChanged checks this again later.
        boolean hasGeneiousRemoteServices = isThereAnyRefreshableGeneiousRemoteServices();
        if(hasGeneiousRemoteServices) {
            toolbar.add(updateJobsButton);
        }

        final GeneiousAction cancelAction = new GeneiousAction("Cancel", "Cancel Selected Row(s)", IconUtilities.getIcons("stop24.png")) {
            public void actionPerformed(ActionEvent ev) {

                //call cancel on each row
                Runnable callback = new Runnable() {
                    public void run() {
                        // Times the whole cancel pass and reports it if it takes more than 2000
                        // ms.
                        final long beforeAllCanceling = TimingUtilities.startTiming();
                        final SelectedRows selectedRows = getOperationCallbacksAndRemoteJobsForSelectedTableRows(model);
                        final List<CallbackOperationTableRow> callbackRows = selectedRows.getCallbackRows();
                        // Callback rows are cancelled one at a time. Remote jobs are then sent to
                        // each service in one batch, so each service gets a single cancelJobs
                        // call.
                        for (CallbackOperationTableRow row : callbackRows) {
                            row.cancel();
                        }
                        final Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = selectedRows.getJobsByService();
                        for (GeneiousRemoteService service : jobsByService.keySet()) {
                            try {
                                final long before = TimingUtilities.startTiming();
                                service.cancelJobs(jobsByService.get(service));
                                TimingUtilities.reportIfSlow(before, 1000l, "calling cancelJobs for " + jobsByService.size() + " jobs for GeneiousRemoteService " + service.getName());
                            } catch (GeneiousRemoteService.SomeJobsFailedException ex) {
                                notifyUserAboutSomeJobsFailedException(service, ex, getModalContainer(OperationsTablePanel.this), "cancel");
                            }
                        }
                        TimingUtilities.reportIfSlow(beforeAllCanceling, 2000, "calling cancelJobs for " + callbackRows.size() + " callbackRows and " + jobsByService.size() + " remote jobs");
                    }
                };
                new DelayDialog(getFrame(OperationsTablePanel.this), callback, "Canceling your jobs...", true);
            }
        };
        AbstractButton cancelButton = cancelAction.asToolbarButton();
        cancelButton.setContentAreaFilled(false);
        cancelButton.addMouseListener(buttonHoverListener);
        toolbar.add(cancelButton);
        // Starts disabled. The selection listener below enables it.
        cancelAction.setEnabled(false);

        final GeneiousAction deleteAction = new GeneiousAction("Delete", "Delete Row (from the Remote Service, if applicable)", IconUtilities.getIcons("x16.png")) {
            public void actionPerformed(ActionEvent ev) {
               Runnable callback = new Runnable() {
                    public void run() {
                        final long beforeAllDeleting = TimingUtilities.startTiming();
                        SelectedRows selectedRows;
                        try {
                            // The write lock covers gathering the selection, checking it and
                            // removing callback rows, so readers never see the list half changed.
                            // It is released before the remote-service calls, so those calls do
                            // not hold up the table.
                            tableRows.getReadWriteLock().writeLock().lock();
                            selectedRows = getOperationCallbacksAndRemoteJobsForSelectedTableRows(model);

                            long before = TimingUtilities.startTiming();
                            final List<CallbackOperationTableRow> callbackRows = selectedRows.getCallbackRows();
                            // An active callback row aborts the whole delete before anything is
                            // removed. The selection listener normally disables Delete when such a
                            // row is selected, so this check covers a row that started after the
                            // selection was made.
                            for (CallbackOperationTableRow row : callbackRows) {
                                if(row.isActive()) {
                                    throw new RuntimeException("Attempted to delete running CallbackOperationTableRow: " + row.getName());
                                }
                            }
                            // Rows leave the table first and the persistent list second. If saving
                            // fails, the error is reported but the rows stay out of the table.
                            tableRows.removeAll(callbackRows);
                            try {
                                callbackRowSerialisedList.removeAndSave(callbackRows);
                            } catch (JDOMException e) {
                                ErrorUtilities.reportError("Error deleting Operations.", e);
                            } catch (IOException e) {
                                ErrorUtilities.reportError("Error deleting Operations.", e);
                            }
                            TimingUtilities.reportIfSlow(before, 1000l, "deleting " + callbackRows.size() + " callbackRows");
                        } finally {
                            tableRows.getReadWriteLock().writeLock().unlock();
                        }
                        // Remote deletion runs outside the lock and uses the selection captured
                        // above.
                        final Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = selectedRows.getJobsByService();
                        for (GeneiousRemoteService service : jobsByService.keySet()) {
                            try {
                                long before = TimingUtilities.startTiming();
                                List<GeneiousRemoteService.RemoteJob> jobs = jobsByService.get(service);
                                service.deleteJobs(jobs);
                                TimingUtilities.reportIfSlow(before, 2000l, "calling deleteJobs for " + jobs.size() + " jobs for GeneiousRemoteService " + service.getName());
                            } catch (GeneiousRemoteService.SomeJobsFailedException ex) {
                                notifyUserAboutSomeJobsFailedException(service, ex, getModalContainer(OperationsTablePanel.this), "delete");
                            }
                            // Each service is refreshed after its delete, even when some jobs
                            // failed, so the table can show what the service really holds.
                            service.requestRefresh();
                        }
                        TimingUtilities.reportIfSlow(beforeAllDeleting, 3000, "calling deleteJobs for " + selectedRows.getCallbackRows().size() + " callbackRows and " + jobsByService.size() + " remote jobs");
                    }
                };
                new DelayDialog(getFrame(OperationsTablePanel.this), callback, "Deleting your jobs...", true);
            }
        };
        AbstractButton deleteButton = deleteAction.asToolbarButton();
        deleteButton.setContentAreaFilled(false);
        deleteButton.addMouseListener(buttonHoverListener);
        toolbar.add(deleteButton);
        deleteAction.setEnabled(false);

        // Recomputes which actions are enabled on every selection change. For example, two active
        // rows give allActive true and noneActive false, so Cancel is enabled and Delete is not. A
        // mixed selection disables both. An empty selection leaves both flags true, but the size
        // checks disable both actions.
        model.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                try {
                    tableRows.getReadWriteLock().readLock().lock();
                    boolean allActive = true;
                    boolean noneActive = true;
                    EventList<OperationRow> selected = model.getSelected();
                    for (OperationRow row : selected) {
                        if (row.isActive()) {
                            noneActive = false;
                        } else {
                            allActive = false;
                        }
                    }
                    cancelAction.setEnabled(allActive && selected.size() > 0);
                    deleteAction.setEnabled(noneActive && selected.size() > 0);
                } finally {
                    tableRows.getReadWriteLock().readLock().unlock();
                }
            }
        });
        add(toolbar, BorderLayout.NORTH);

        add(new JScrollPane(table), BorderLayout.CENTER);
    }
    
    
    
    /**
     * Call this when the set of remote services changes. It rebuilds the job-info columns, then
     * removes the Update button if no service is refreshable. Otherwise it reinserts the button at
     * index 0 so it stays first, and the contains check stops it from being added twice.
     */
    public void notifyRemoteServicesChanged() {
        tableFormat.updateJobInfoColumns(tableModel);        
        boolean hasGeneiousRemoteServices = isThereAnyRefreshableGeneiousRemoteServices();
        if(!hasGeneiousRemoteServices) {
            toolbar.remove(updateJobsButton);
            toolbar.revalidate();
        } else if (!Arrays.asList(toolbar.getComponents()).contains(updateJobsButton)) {
            toolbar.add(updateJobsButton, 0);
            toolbar.revalidate();
        }
    }

    /**
     * Returns true as soon as one service reports it is refreshable, and false when there are no
     * services at all.
     */
    private boolean isThereAnyRefreshableGeneiousRemoteServices() {
        boolean hasGeneiousRemoteServices = false;
        for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
            if(service.isRefreshable()) {
                hasGeneiousRemoteServices = true;
                break;
            }
        }
        return hasGeneiousRemoteServices;
    }

    /**
     * Returns null when the root pane's parent is not a Frame, for example a dialog; the
     * DelayDialog then gets a null owner.
     */
    final Frame getFrame(JPanel panel) {
        final Container modalContainer = getModalContainer(panel);
        Frame frame = null;
        if (modalContainer instanceof Frame) {
            frame = (Frame) modalContainer;
        }
        return frame;
    }

    final Container getModalContainer(JPanel panel) {
        // Needs the panel to already be inside a root pane, otherwise getRootPane gives nothing to
        // take a parent from.
        return panel.getRootPane().getParent();
    }


    /**
     * A failure with a cause goes to general error reporting. Otherwise the user sees an
     * information dialog.
     */
    final void notifyUserAboutSomeJobsFailedException(GeneiousRemoteService service, GeneiousRemoteService.SomeJobsFailedException e, Container modalContainer, String action) {
        if (e.getCause() != null) {
            ErrorUtilities.reportError(null, e);
        } else {
            String errorMessage = e.getMessage();
            // With no message, one is built from the failed-jobs collection's string form, or from
            // "Some" if that collection is null or empty, e.g. "Some jobs failed to delete for
            // service X".
            if (errorMessage == null) {
                String jobSuperset = "Some";
                if (e.getJobsThatFailed() != null && !e.getJobsThatFailed().isEmpty()) {
                    jobSuperset = e.getJobsThatFailed() + "";
                }
                errorMessage = jobSuperset + " jobs failed to " + action + " for service " + service.getName();
            }
            Dialogs.showMessageDialog(errorMessage, "Couldn't " + action + " all jobs", modalContainer, Dialogs.DialogIcon.INFORMATION);
        }
    }




    /**
     * Splits the current selection into callback rows and remote jobs keyed by service, reading
     * under the selection list's read lock. For example, a selection of callback row A, remote
     * rows J1 and J2 on service S, and a merged row M on S gives callbackRows [A] and
     * jobsByService {S: [J1, J2, M's job]}, in selection order. Any other row type throws and ends
     * the scan.
     */
    static SelectedRows getOperationCallbacksAndRemoteJobsForSelectedTableRows(EventSelectionModel<OperationRow> eventSelectionModel) {
        final List<CallbackOperationTableRow> callbackRows = new ArrayList<CallbackOperationTableRow>();
        final Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = new HashMap<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>>();
        EventList<OperationRow> selected = eventSelectionModel.getSelected();
        try {
            selected.getReadWriteLock().readLock().lock();
            for (OperationRow row : selected) {
                if (row instanceof CallbackOperationTableRow) {
                    callbackRows.add((CallbackOperationTableRow) row);
                } else if (row instanceof RemoteJobRow || row instanceof MergedOperationTableRow) {
                    final GeneiousRemoteService service = row.getService();
                    assert service != null;
                    List<GeneiousRemoteService.RemoteJob> jobs = jobsByService.get(service);
                    if (jobs == null) {
                        jobs = new ArrayList<GeneiousRemoteService.RemoteJob>();
                        jobsByService.put(service, jobs);
                    }

                    GeneiousRemoteService.RemoteJob remoteJob;
                    if (row instanceof RemoteJobRow) {
                        remoteJob = ((RemoteJobRow) row).getJob();
                    } else {
                        // A merged row contributes the job of the remote row it wraps.
                        remoteJob = ((MergedOperationTableRow) row).getRemoteJobRow().getJob();
                    }
                    jobs.add(remoteJob);
                } else {
                    throw new RuntimeException("Unknown row type: " + row.getClass().getName());
                }
            }
        } finally {
            selected.getReadWriteLock().readLock().unlock();
        }
        return new SelectedRows(jobsByService, callbackRows);
    }

    /**
     * Holds the two results of the selection split. The map has one entry per service, each
     * listing that service's jobs.
     */
    static class SelectedRows {
        private Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService;
        private List<CallbackOperationTableRow> callbackRows;

        private SelectedRows(Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService, List<CallbackOperationTableRow> callbackRows) {
            this.jobsByService = jobsByService;
            this.callbackRows = callbackRows;
        }

        public Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> getJobsByService() {
            return jobsByService;
        }

        public List<CallbackOperationTableRow> getCallbackRows() {
            return callbackRows;
        }
    }

    /**
     * Reuses one JProgressBar for every cell, on a 0–1000 scale, so each call must reset its
     * value, text and colour.
     */
    private static class ProgressCellRenderer implements TableCellRenderer {
        final int maxProgress = 1000;
        private final JProgressBar progressBar = new JProgressBar(0, maxProgress);
        private final Color progressColor = UIManager.getColor("ProgressBar.foreground");

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A null table is replaced with a fresh GTable so a default String renderer can still
            // be fetched.
            if(table == null) {
                table = new GTable();
            }
            if(value == null) {
                return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else {
                OperationRow operationRow = (OperationRow)value;
                Double prog = operationRow.getProgress();
                String status = operationRow.getStatus();
                final boolean showMessage = operationRow.canCancel();
                // The bar is shown only for a row that cannot be cancelled and has a known
                // progress not equal to 1.0 within machine accuracy. For example, progress 0.42
                // sets the bar to 420 of 1000. Every other row is drawn as status text.
                if(!showMessage && prog != null && !MachineAccuracy.same(prog, 1.0)) {

                    progressBar.setValue((int)(prog * maxProgress));
                    progressBar.setString(status);
                    // Puts back the look-and-feel progress colour if the shared bar's foreground
                    // differs from it.
                    if(!progressBar.getForeground().equals(progressColor)) {
                        progressBar.setForeground(progressColor);
                    }
                    progressBar.setStringPainted(true);
                    return progressBar;
                } else {
                    // A null status shows as "Unknown", and active rows are shown in bold through
                    // HTML.
                    if(status == null) {
                        status = "Unknown";
                    }
                    if(operationRow.isActive()) {
                        status = "<html><b>" + status + "</b></html>";
                    }
                    Component rval =  table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, status, isSelected, hasFocus, row, column);
                    // Rows that can be cancelled get a darker background than the default text
                    // cell.
                    if(showMessage) {
                        rval.setBackground(rval.getBackground().darker());
                    }
                    return rval;
                }
            }
        }
    }

    /**
     * Turns a non-null Date into text with formatDateNicely and hands it to the table's default
     * String renderer. A null value is passed through unchanged.
     */
    private static class DateCellRenderer implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(table == null) {
                table = new GTable();
            }
            if(value != null) {
                Date date = (Date)value;
                value = StringUtilities.formatDateNicely(date, true);
            }
            return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
