/*
 * Builds the Swing view of the operations table: a sortable GTable over a shared glazedlists
 * SortedList, with renderers for buttons, dates and progress, and a toolbar of Update, Cancel and
 * Delete actions. A click on a cell is resolved under the list's read lock into an action supplied
 * by the table format, and that action runs only after the lock is released. Selection changes
 * enable Cancel only when every selected row is running, and Delete only when none of them is. A
 * static helper splits the selection into callback rows and per-service remote jobs for the
 * actions. The panel also supplies dialog parents and failure messages for those actions.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.ButtonEditorRenderer;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Q;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

public class OperationsTablePanel extends JPanel {

    /**
     * The toolbar and Update button are kept as fields so notifyRemoteServicesChanged can add or
     * remove the button when services come and go.
     */
    private final GPanel toolbar;
    private final AbstractButton updateJobsButton;
    private final OperationsTableFormat tableFormat;
    private final EventTableModel<OperationsTableRow> tableModel;

    /**
     * The rows list is shared with the owning service and guarded by its read-write lock, so every
     * read in this class takes the read lock. callbackStore is only passed on to DeleteAction.
     */
    public OperationsTablePanel(final SortedList<OperationsTableRow> rows, Q<CallbackOperationTableRow> callbackStore) {
        final GTable table = new GTable();
        final EventSelectionModel<OperationsTableRow> selectionModel = new EventSelectionModel<OperationsTableRow>(rows);

        tableFormat = new OperationsTableFormat();
        tableModel = new EventTableModel<OperationsTableRow>(rows, tableFormat);
        table.setSelectionModel(selectionModel);
        // notifyRemoteServicesChanged calls initialize again on this same model when the set of
        // services changes.
        tableFormat.initialize(tableModel);
        table.setModel(tableModel);
        // Header clicks sort through the SortedList. appendComparator(1, 0, true) starts with
        // column 1 sorted by its first comparator in reverse order.
        new TableComparatorChooser<OperationsTableRow>(table, rows, false).appendComparator(1, 0, true);
        // ButtonEditorRenderer serves as both renderer and editor, so button cells can be pressed
        // as well as drawn.
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());
        table.setDefaultRenderer(Date.class, new DateRenderer());
        // Columns whose class is OperationsTableRow receive the whole row as their value, which
        // lets ProgressRenderer read progress, status and state together.
        table.setDefaultRenderer(OperationsTableRow.class, new ProgressRenderer());

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                AbstractAction action;
                try {
                    rows.getReadWriteLock().readLock().lock();
                    // The view row index is used directly as the index into rows. rowAtPoint gives
                    // -1 outside any row, and the size check also rejects an index the list no
                    // longer has.
                    int row = table.rowAtPoint(e.getPoint());
                    if (row < 0 || row >= rows.size()) {
                        return;
                    }
                    OperationsTableRow tableRow = rows.get(row);
                    action = tableFormat.getActionForCell(tableRow, table.columnAtPoint(e.getPoint()));
                } finally {
                    rows.getReadWriteLock().readLock().unlock();
                }
                // The action runs after the read lock is released, so it is free to open dialogs
                // or take the write lock itself.
                if (action != null) {
                    action.actionPerformed(new ActionEvent(table, -1, ""));
                }
            }
        });

        setLayout(new BorderLayout());
        toolbar = new GPanel(new FlowLayout(FlowLayout.LEFT));
        toolbar.setBorder(new EmptyBorder(0, 10, 0, 0));
        toolbar.setOpaque(false);

        // highlights enabled toolbar buttons while the mouse is over them
        MouseAdapter ml = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (e.getSource() instanceof AbstractButton) {
                    setHighlight((AbstractButton)e.getSource(), true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (e.getSource() instanceof AbstractButton) {
                    setHighlight((AbstractButton)e.getSource(), false);
                }
            }

            public void setHighlight(AbstractButton button, boolean b) {
                button.setContentAreaFilled(button.isEnabled() && b);
                button.repaint();
            }
        };

        updateJobsButton = new GeneiousAction("Update", "Request all remote jobs are updated", IconUtilities.getIcons("refresh24.png")) {
            public void actionPerformed(ActionEvent e) {
                // A refresh is requested from every remote service, not only the refreshable ones
                // that decide whether the button is shown.
                for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
                    remoteService.requestRefresh();
                }
            }
        }.asToolbarButton();
        // Buttons start unfilled, and the shared listener fills them only while the mouse is over
        // them.
        updateJobsButton.setContentAreaFilled(false);
        updateJobsButton.addMouseListener(ml);
        // Update is shown only when some service is refreshable; notifyRemoteServicesChanged
        // rechecks this later.
        if (isThereAnyRefreshableGeneiousRemoteServices()) {
            toolbar.add(updateJobsButton);
        }

        final GeneiousAction cancelAction = new CancelAction(this, "Cancel", "Cancel Selected Row(s)", IconUtilities.getIcons("stop24.png"), selectionModel);
        AbstractButton cancelButton = cancelAction.asToolbarButton();
        cancelButton.setContentAreaFilled(false);
        cancelButton.addMouseListener(ml);
        toolbar.add(cancelButton);
        // Both actions start disabled until the selection listener below sees a suitable
        // selection.
        cancelAction.setEnabled(false);

        final GeneiousAction deleteAction = new DeleteAction(this, "Delete", "Delete Row (from the Remote Service, if applicable)",
                IconUtilities.getIcons("x16.png"), rows, selectionModel, callbackStore);
        AbstractButton deleteButton = deleteAction.asToolbarButton();
        deleteButton.setContentAreaFilled(false);
        deleteButton.addMouseListener(ml);
        toolbar.add(deleteButton);
        deleteAction.setEnabled(false);

        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                try {
                    rows.getReadWriteLock().readLock().lock();
                    // Example: selecting one running and one finished row clears both flags, so
                    // neither action is enabled. With nothing selected, both flags stay true, but
                    // the size checks disable both actions.
                    boolean allRunning = true;
                    boolean noneRunning = true;
                    EventList<OperationsTableRow> selectedRows = selectionModel.getSelected();
                    for (OperationsTableRow row : selectedRows) {
                        if (row.isRunning()) {
                            noneRunning = false;
                        } else {
                            allRunning = false;
                        }
                    }
                    cancelAction.setEnabled(allRunning && selectedRows.size() > 0);
                    deleteAction.setEnabled(noneRunning && selectedRows.size() > 0);
                } finally {
                    rows.getReadWriteLock().readLock().unlock();
                }
            }
        });

        add(toolbar, BorderLayout.NORTH);

        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void notifyRemoteServicesChanged() {
        // The table format is reinitialised against the same model before the Update button is
        // shown or hidden to match the current services.
        tableFormat.initialize(tableModel);

        if (!isThereAnyRefreshableGeneiousRemoteServices()) {
            toolbar.remove(updateJobsButton);
            toolbar.revalidate();
        } else if(!Arrays.asList(toolbar.getComponents()).contains(updateJobsButton)) {
            toolbar.add(updateJobsButton, 0);
            toolbar.revalidate();
        }
    }

    private boolean isThereAnyRefreshableGeneiousRemoteServices() {
        for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
            if (service.isRefreshable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to find an appropriate parent frame for any dialogs that may want to be created from this panel.
     */
    final Frame getFrame(JPanel parentPanel) {
        // Returns null when the root pane's parent is a dialog or any other non-Frame container.
        Container modalContainer = getModalContainer(parentPanel);
        Frame frame = null;
        if(modalContainer instanceof Frame) {
            frame = (Frame) modalContainer;
        }
        return frame;
    }

    /**
     * Returns the container that can be the modal container for dialogs on this panel.  The container may be the frame, or may be a dialog
     */
    final Container getModalContainer(JPanel parentPanel) {
        JPanel panel = parentPanel;
        // The panel must already be inside a root pane when this is called.
        return panel.getRootPane().getParent();
    }

    /**
     * verbing fills both the message and the title; for example, "cancel" gives the title
     * "Couldn't cancel all jobs".
     */
    final void notifyUserAboutSomeJobsFailedException(GeneiousRemoteService remoteService, GeneiousRemoteService.SomeJobsFailedException e, Container modalContainer, String verbing) {
        // When the exception has a cause, it goes to r.a and no message dialog is shown here.
        if (e.getCause() != null) {
            r.a(null, e);
        } else {
            String message = e.getMessage();
            // Example: with no message, failed jobs [j1, j2], verbing "delete" and a service named
            // S, the text becomes "[j1, j2] jobs failed to delete for service S". A null or empty
            // list gives "Some jobs failed to delete for service S".
            if (message == null) {
                message = "Some";
                if (e.getJobsThatFailed() != null && !e.getJobsThatFailed().isEmpty()) {
                    message = "" + e.getJobsThatFailed();
                }
                message += " jobs failed to " + verbing + " for service " + remoteService.getName();
            }
            Dialogs.showMessageDialog(message, "Couldn't " + verbing + " all jobs", modalContainer, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * One JProgressBar instance is reconfigured for every progress cell, because Swing paints the
     * returned component before asking for the next cell.
     */
    private static class ProgressRenderer implements TableCellRenderer {

        /**
         * Progress fractions are scaled onto 0 to 1000 and truncated, so 0.3755 becomes 375.
         */
        final int MAX_PROGRESS = 1000;

        private final JProgressBar progressBar = new JProgressBar(0, MAX_PROGRESS);
        private final Color progressColor = UIManager.getColor("ProgressBar.foreground");

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A null table is replaced with a fresh GTable so its default String renderer can
            // still be borrowed.
            if (table == null) {
                table = new GTable();
            }
            // An empty cell falls back to plain text rendering.
            if (value == null) {
                return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            OperationsTableRow tableRow = (OperationsTableRow) value;
            Double progress = tableRow.getProgress();
            String statusText = tableRow.getStatusText();
            boolean isCompleted = tableRow.isCompleted();
            // The bar is shown only for unfinished rows whose progress is known and not equal to
            // 1.0. A row at 1.0 that is not yet marked completed falls through to text.
            if (!isCompleted && progress != null && !MachineAccuracy.same(progress, 1.0)) {
                progressBar.setValue((int) (progress * MAX_PROGRESS));
                progressBar.setString(statusText);
                // Restores the look-and-feel progress colour if the bar's foreground no longer
                // matches it.
                if (!progressBar.getForeground().equals(progressColor)) {
                    progressBar.setForeground(progressColor);
                }
                progressBar.setStringPainted(true);
                return progressBar;
            }
            if (statusText == null) {
                statusText = "Unknown";
            }
            if (tableRow.isRunning()) {
                // Running rows without a bar show their status in bold through HTML.
                statusText = "<html><b>" + statusText + "</b></html>";
            }
            Component component = table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, statusText, isSelected, hasFocus, row, column);
            if(isCompleted){
                // darker() is applied to whatever background the default renderer chose, including
                // the selection colour.
                component.setBackground(component.getBackground().darker());
            }
            return component;
        }
    }

    private static class DateRenderer implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(table == null){
                table = new GTable();
            }
            if(value != null){
                // Dates are turned into display text, and the String renderer draws the result; a
                // null value is passed through unchanged.
                value = StringUtilities.formatDateNicely((Date)value, true);
            }
            return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Collects the selected callback rows and the selected remote jobs grouped by service.
     *
     * @param model the selection model to retrieve selected rows
     * @return the list of selected remote jobs and callback operation rows
     */
     static OperationCallbacksAndRemoteJobs getOperationCallbacksAndRemoteJobsForSelectedTableRows(
            EventSelectionModel<OperationsTableRow> model) {
        // Selected rows are sorted by type. Jobs are gathered into one list per service through
        // the map. A ChildJobRow contributes the RemoteJob of its parent row, so acting on a child
        // acts on its parent's job.
        List<CallbackOperationTableRow> callbackRows = new ArrayList<CallbackOperationTableRow>();
        Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> remoteJobsByService = new HashMap<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>>();
        EventList<OperationsTableRow> selectedRows = model.getSelected();
        try {
            // The selected list's own read lock is held while it is iterated.
            selectedRows.getReadWriteLock().readLock().lock();
            for (OperationsTableRow row : selectedRows) {
                if (row instanceof CallbackOperationTableRow) {
                    callbackRows.add((CallbackOperationTableRow) row);
                } else if (row instanceof RemoteJobRow || row instanceof ChildJobRow) {
                    GeneiousRemoteService remoteService = row.getRemoteService();
                    assert remoteService != null;
                    // The list for a service is created the first time one of its rows is met, so
                    // every service key maps to a non-empty list.
                    List<GeneiousRemoteService.RemoteJob> remoteJobs = remoteJobsByService.get(remoteService);
                    if(remoteJobs == null) {
                        remoteJobs = new ArrayList<GeneiousRemoteService.RemoteJob>();
                        remoteJobsByService.put(remoteService, remoteJobs);
                    }
                    GeneiousRemoteService.RemoteJob remoteJob;
                    if(row instanceof RemoteJobRow){
                        remoteJob = ((RemoteJobRow) row).getRemoteJob();
                    }else{
                        remoteJob = ((ChildJobRow) row).getRemoteJobRow().getRemoteJob();
                    }
                    remoteJobs.add(remoteJob);
                } else {
                    // Any other row type aborts the whole collection, and no partial result is
                    // returned.
                    throw new RuntimeException("Unknown row type: " + row.getClass().getName());
                }
            }
        } finally {
            selectedRows.getReadWriteLock().readLock().unlock();
        }
        return new OperationCallbacksAndRemoteJobs(remoteJobsByService, callbackRows);
    }

    /**
     * Helper class to return multiple things
     */
    static class OperationCallbacksAndRemoteJobs {
        private Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> remoteJobsByService;
        private List<CallbackOperationTableRow> callbackRows;

        private OperationCallbacksAndRemoteJobs(Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> remoteJobsByService, List<CallbackOperationTableRow> callbackRows) {
            this.remoteJobsByService = remoteJobsByService;
            this.callbackRows = callbackRows;
        }

        public Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> getRemoteJobsByService() {
            return remoteJobsByService;
        }

        public List<CallbackOperationTableRow> getCallbackRows() {
            return callbackRows;
        }
    }


}
