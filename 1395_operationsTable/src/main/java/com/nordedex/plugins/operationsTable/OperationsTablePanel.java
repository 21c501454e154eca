/*
 * Builds a Swing panel that shows operation rows from a shared sorted Glazed Lists list in a
 * table, with a toolbar to refresh remote services and to cancel or delete the selected rows. The
 * table, its selection model and its table model all wrap the same SortedList. Reads of that list
 * here take its read lock, and deletion takes its write lock. A click on a cell is handed to the
 * table format, which may return an action to run, and selection changes switch the Cancel and
 * Delete actions on or off. Both of those actions first split the selection into local callback
 * rows and remote jobs grouped by service, then act on each group inside a DelayDialog.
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
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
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
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.table.TableCellRenderer;

import jebl.math.MachineAccuracy;

import org.jdom.JDOMException;

/**
 * Lays out the toolbar in the north and the scrolling table in the centre.
 * notifyRemoteServicesChanged must be called when the set of remote services changes, so that the
 * format and the Update button stay current.
 */
public class OperationsTablePanel extends JPanel {

    /**
     * Kept as a field so notifyRemoteServicesChanged can add or remove the Update button after
     * construction.
     */
    private final GPanel toolbar;
    /**
     * Built even when no service is refreshable, so it can be inserted at index 0 of the toolbar
     * later on.
     */
    private final AbstractButton updateJobsButton;
    /**
     * Shared by the table model, the click handler and notifyRemoteServicesChanged, which hands it
     * the table model again.
     */
    private final g tableFormat;
    private final EventTableModel<k> tableModel;

    /**
     * tableRows is the table's data and also the owner of the lock used throughout. The callback
     * rows removed by Delete are passed on to callbackRowSerialisedList.
     */
    public OperationsTablePanel(SortedList<k> tableRows, final SerializedXmlSerializableList<CallbackOperationTableRow> callbackRowSerialisedList) {

        GTable table = new GTable(){
            // cells are always rendered as if they had no focus
            public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
                // Wraps whatever renderer the superclass finds for the class, so the Date, k and
                // JButton renderers installed below also get hasFocus forced to false.
                final TableCellRenderer dtcr = super.getDefaultRenderer(columnClass);
                return new TableCellRenderer() {
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        return dtcr.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                    }
                };
            }
        };
        // Because the selection model wraps the same list, getSelected() yields row objects rather
        // than view indices, and the actions and the selection listener rely on that.
        final EventSelectionModel<k> model = new EventSelectionModel<k>(tableRows);
        tableFormat = new g();
        tableModel = new EventTableModel<k>(tableRows, tableFormat);
        table.setSelectionModel(model);
        // The format is given the table model only after the model exists, and
        // notifyRemoteServicesChanged repeats this call.
        tableFormat.a(tableModel);
        table.setModel(tableModel);
        // Clicking a header re-sorts tableRows in place; false turns off sorting by several
        // columns at once.
        TableComparatorChooser tableComparatorChooser =
                new TableComparatorChooser(table, tableRows, false);
        // The initial order is column 1, using its first comparator in reverse.
        tableComparatorChooser.appendComparator(1, 0, true);
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());
        table.setDefaultRenderer(Date.class, new DateCellRenderer());
        // Columns of class k use the progress renderer below, which receives the whole row object
        // as the cell value.
        table.setDefaultRenderer(k.class, new ProgressCellRenderer());

        // Resolves the clicked cell to a row object under the read lock, then runs the returned
        // action after unlocking, so an action that needs the write lock does not wait on this
        // thread's own read lock.
        table.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                final AbstractAction action;
                try {
                    tableRows.getReadWriteLock().readLock().lock();
                    int row = table.rowAtPoint(e.getPoint());
                    // rowAtPoint returns -1 below the last row, and the size check also covers a
                    // list that has shrunk since it was painted.
                    if(row >= 0 && row < tableRows.size()) {
                        k operationTableRow = tableRows.get(row);
                        action = tableFormat.c(operationTableRow, table.columnAtPoint(e.getPoint()));
                    } else {
                        return;
                    }
                } finally {
                    tableRows.getReadWriteLock().readLock().unlock();
                }
                // A null result means the click triggers nothing.
                if(action != null) {
                    action.actionPerformed(new ActionEvent(table, -1, ""));
                }
            }
        });

        setLayout(new BorderLayout());

        toolbar = new GPanel(new FlowLayout(FlowLayout.LEFT));
        toolbar.setBorder(new EmptyBorder(0, 10, 0, 0));
        toolbar.setOpaque(false);

        // Shared by all three toolbar buttons: it fills a button's background while the pointer is
        // over it, but never fills a disabled button.
        final MouseAdapter buttonHoverListener = new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {

                if (e.getSource() instanceof AbstractButton) {
                    setContentFilled((AbstractButton) e.getSource(), true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (e.getSource() instanceof AbstractButton) {
                    setContentFilled((AbstractButton) e.getSource(), false);
                }
            }

            public void setContentFilled(AbstractButton b, boolean filled) {
                b.setContentAreaFilled(b.isEnabled() && filled);
                b.repaint();
            }

        };

        // Asks every registered remote service to refresh. The button is placed on the toolbar
        // only while at least one service is refreshable.
        updateJobsButton = new GeneiousAction("Update", "Request all remote jobs are updated", IconUtilities.getIcons("refresh24.png")) {

            public void actionPerformed(ActionEvent e) {
                for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
                    remoteService.requestRefresh();
                }
            }
        }.asToolbarButton();
        updateJobsButton.setContentAreaFilled(false);
        updateJobsButton.addMouseListener(buttonHoverListener);
        if (isThereAnyRefreshableGeneiousRemoteServices()) {
            toolbar.add(updateJobsButton);
        }

        // Runs in a DelayDialog owned by the panel's frame. Each selected callback row gets a(),
        // then each service receives a single cancelJobs call holding all of its selected jobs.
        final GeneiousAction cancelAction = new GeneiousAction("Cancel", "Cancel Selected Row(s)", IconUtilities.getIconsFromPrefix("stop")) {
            public void actionPerformed(ActionEvent e) {
                new DelayDialog(getFrame(OperationsTablePanel.this), new Runnable() {
                    public void run() {
                        long startTime = Logs.start();
                        SelectedRowOperations selectedRowOperations = getOperationCallbacksAndRemoteJobsForSelectedTableRows(model);

                        // Cancel the local tasks immediately
                        List<CallbackOperationTableRow> callbackRows = selectedRowOperations.getCallbackRows();
                        for (CallbackOperationTableRow callbackOperationTableRow : callbackRows) {
                            callbackOperationTableRow.a();
                        }

                        // Ask the remote services to cancel the remote jobs
                        Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = selectedRowOperations.getJobsByService();
                        for (GeneiousRemoteService service : jobsByService.keySet()) {
                            try {
                                long serviceStartTime = Logs.start();
                                service.cancelJobs(jobsByService.get(service));
                                Logs.duration(serviceStartTime, 1000L, "calling cancelJobs for " + jobsByService.get(service).size() + " jobs for GeneiousRemoteService " + service.getName());
                            } catch (GeneiousRemoteService.SomeJobsFailedException failure) {
                                notifyUserAboutSomeJobsFailedException(service, failure, getModalContainer(OperationsTablePanel.this), "cancel");
                            }
                        }
                        Logs.duration(startTime, 2000L, "calling cancelJobs for " + callbackRows.size() + " callbackRows and " +
                                jobsByService.size() + " remote jobs");
                    }
                }, "Canceling your jobs...", true);
            }
        };

        AbstractButton b = cancelAction.asToolbarButton();
        b.setContentAreaFilled(false);
        b.addMouseListener(buttonHoverListener);
        toolbar.add(b);
        // Starts disabled; the selection listener enables it only when every selected row returns
        // true from b().
        cancelAction.setEnabled(false);

        // Holds the write lock while it reads the selection, checks the callback rows and removes
        // them, so the list cannot change between those steps. Deletion of remote jobs runs after
        // the lock is released.
        final GeneiousAction delete = new GeneiousAction("Delete", "Delete Row (from the Remote Service, if applicable)",
                StandardIcons.delete.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new DelayDialog(getFrame(OperationsTablePanel.this), new Runnable() {
                    @Override
                    public void run() {
                        long startTime = Logs.start();
                        SelectedRowOperations selectedRowOperations;
                        try {
                            tableRows.getReadWriteLock().writeLock().lock();

                            selectedRowOperations = getOperationCallbacksAndRemoteJobsForSelectedTableRows(model);

                            // Remove the local tasks from the list of operations
                            long removeStartTime = Logs.start();
                            List<CallbackOperationTableRow> callbackOperationsToRemove = selectedRowOperations.getCallbackRows();
                            for (CallbackOperationTableRow callbackOperationTableRow : callbackOperationsToRemove) {
                                // A single selected callback row whose b() is true aborts the
                                // whole delete before anything is removed.
                                if (callbackOperationTableRow.b()) {
                                    throw new RuntimeException("Attempted to delete running CallbackOperationTableRow: " + callbackOperationTableRow.d());
                                }
                            }
                            // Removal from tableRows updates the table through its model. The same
                            // rows are then passed to callbackRowSerialisedList.a. A JDOMException
                            // or IOException from that call is reported but does not put the rows
                            // back into the table.
                            tableRows.removeAll(callbackOperationsToRemove);
                            try {
                                callbackRowSerialisedList.a(callbackOperationsToRemove);
                            } catch (JDOMException ex) {
                                ErrorUtilities.a("Error deleting Operations.", ex);
                            } catch (IOException ex) {
                                ErrorUtilities.a("Error deleting Operations.", ex);
                            }
                            Logs.duration(removeStartTime, 1000L, "deleting " + callbackOperationsToRemove.size() + " callbackRows");
                        } finally {
                            tableRows.getReadWriteLock().writeLock().unlock();
                        }

                        // Ask the remote services to delete the remote jobs
                        Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = selectedRowOperations.getJobsByService();
                        for (GeneiousRemoteService service : jobsByService.keySet()) {
                            try {
                                long serviceStartTime = Logs.start();
                                List<GeneiousRemoteService.RemoteJob> jobs = jobsByService.get(service);
                                service.deleteJobs(jobs);
                                Logs.duration(serviceStartTime, 2000L, "calling deleteJobs for " + jobs.size() + " jobs for GeneiousRemoteService " + service.getName());
                            } catch (GeneiousRemoteService.SomeJobsFailedException failure) {
                                notifyUserAboutSomeJobsFailedException(service, failure, getModalContainer(OperationsTablePanel.this), "delete");
                            }
                            // Runs even when deleteJobs reported a partial failure, because it
                            // sits outside the try.
                            service.requestRefresh();
                        }
                        Logs.duration(startTime, 3000L, "calling deleteJobs for " + selectedRowOperations.getCallbackRows().size()
                                + " callbackRows and "
                                + jobsByService.size() + " remote jobs");
                    }
                }, "Deleting your jobs...", true);
            }
        };

        b = delete.asToolbarButton();
        b.setContentAreaFilled(false);
        b.addMouseListener(buttonHoverListener);
        toolbar.add(b);
        // Starts disabled until the selection is non-empty and contains no row whose b() is true.
        delete.setEnabled(false);

        // Recomputes both actions on each selection change. Example: selecting one row with b()
        // true and one with b() false leaves allRunning and noneRunning both false, which disables
        // Cancel and Delete. An empty selection keeps both flags true, but the size check still
        // disables both actions.
        model.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                try {
                    tableRows.getReadWriteLock().readLock().lock();
                    boolean allRunning = true;
                    boolean noneRunning = true;
                    EventList<k> rows = model.getSelected();
                    for (k rowValue : rows) {
                        if (rowValue.b()) {
                            noneRunning = false;
                        } else {
                            allRunning = false;
                        }
                    }
                    cancelAction.setEnabled(allRunning && rows.size() > 0);
                    delete.setEnabled(noneRunning && rows.size() > 0);
                } finally {
                    tableRows.getReadWriteLock().readLock().unlock();
                }
            }
        });

        // Replaces the empty border set earlier with a one-pixel bottom line.
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UI.General.getBorderLightColor()));

        add(toolbar, BorderLayout.NORTH);
        add(new BorderlessScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Passes the table model to the format again. It then removes the Update button if no service
     * is refreshable, or puts it back as the first toolbar component if it is missing. Removing
     * the button does nothing when it is already absent.
     */
    public void notifyRemoteServicesChanged() {
        tableFormat.a(tableModel);
        if(!isThereAnyRefreshableGeneiousRemoteServices()) {
            toolbar.remove(updateJobsButton);
            toolbar.revalidate();
        } else if (!Arrays.asList(toolbar.getComponents()).contains(updateJobsButton)) {
            toolbar.add(updateJobsButton, 0);
            toolbar.revalidate();
        }
    }

    /**
     * Returns true at the first refreshable service, and false when there are no services at all.
     */
    private boolean isThereAnyRefreshableGeneiousRemoteServices() {
        for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
            if (service.isRefreshable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless the root pane's parent is a Frame, for example when the panel sits in a
     * dialog; in that case the DelayDialog is given a null owner.
     */
    final Frame getFrame(JPanel operationsTablePanel) {
        Container container = getModalContainer(operationsTablePanel);
        Frame frame = null;
        if (container instanceof Frame) {
            frame = (Frame) container;
        }
        return frame;
    }

    /**
     * Requires the panel to be inside a root pane, because getRootPane() returns null before that.
     */
    final Container getModalContainer(JPanel operationsTablePanel) {
        return operationsTablePanel.getRootPane().getParent();
    }

    /**
     * A failure that has a cause goes to the error reporter. Otherwise the message is built: with
     * no message and no failed-job list, "cancel" gives "Some jobs failed to cancel for service
     * X". With a non-empty list, the list's text replaces "Some". The message is shown in an
     * information dialog.
     */
    final void notifyUserAboutSomeJobsFailedException(GeneiousRemoteService service, GeneiousRemoteService.SomeJobsFailedException failure, Container dialogParent, String tryingToWhat) {
        if (failure.getCause() != null) {
            ErrorUtilities.a(null, failure);
        } else {
            String message = failure.getMessage();
            if (message == null) {
                message = "Some";
                if (failure.getJobsThatFailed() != null && !failure.getJobsThatFailed().isEmpty()) {
                    message = "" + failure.getJobsThatFailed();
                }
                message += " jobs failed to " + tryingToWhat + " for service " + service.getName();
            }
            Dialogs.showMessageDialog(message, "Couldn't " + tryingToWhat + " all jobs", dialogParent, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Under the read lock of the selected list, callback rows go into one list. Each u or e row
     * adds its RemoteJob to the list for the service returned by i(). Any other row type throws.
     */
    static SelectedRowOperations getOperationCallbacksAndRemoteJobsForSelectedTableRows(EventSelectionModel<k> model) {
        List<CallbackOperationTableRow> selectedCallbackRows = new ArrayList<CallbackOperationTableRow>();
        final Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = new HashMap<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>>();
        EventList<k> rows = model.getSelected();
        try {
            rows.getReadWriteLock().readLock().lock();
            for (k rowValue : rows) {
                if (rowValue instanceof CallbackOperationTableRow) {
                    selectedCallbackRows.add((CallbackOperationTableRow) rowValue);
                } else if (rowValue instanceof u || rowValue instanceof e) {
                    GeneiousRemoteService service = rowValue.i();
                    assert service != null;
                    // Lists are created on first use, so rows whose services are equal share one
                    // map entry. For example, three rows of one service yield one key holding
                    // three jobs.
                    List<GeneiousRemoteService.RemoteJob> serviceJobSelectedJobs = jobsByService.get(service);
                    if (serviceJobSelectedJobs == null) {
                        serviceJobSelectedJobs = new ArrayList<GeneiousRemoteService.RemoteJob>();
                        jobsByService.put(service, serviceJobSelectedJobs);
                    }

                    GeneiousRemoteService.RemoteJob remoteJob;
                    if (rowValue instanceof u) {
                        remoteJob = ((u) rowValue).a();
                    } else {
                        // the remote job is held one level deeper in this row type
                        remoteJob = ((e) rowValue).a().a();
                    }
                    serviceJobSelectedJobs.add(remoteJob);
                } else {
                    throw new RuntimeException("Unknown row type: " + rowValue.getClass().getName());
                }

            }
        } finally {
            rows.getReadWriteLock().readLock().unlock();
        }
        return new SelectedRowOperations(jobsByService, selectedCallbackRows);
    }

    /**
     * Holds the map and list built by the static method as they are, without copying them.
     */
    static class SelectedRowOperations {
        private Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService;
        private List<CallbackOperationTableRow> callbackRows;

        private SelectedRowOperations(Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService, List<CallbackOperationTableRow> callbackRows) {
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
     * Draws a row either as a progress bar or as plain or bold text, reusing the table's String
     * renderer for the text.
     */
    private static class ProgressCellRenderer implements TableCellRenderer {
        /**
         * Progress is scaled by this value: a progress of 0.25 becomes bar value 250.
         */
        final int maxProgress = 1000;
        /**
         * One bar instance serves every cell, so each call sets its value, string and painting
         * before returning it.
         */
        private final JProgressBar progressBar = new JProgressBar(0, maxProgress);
        private final Color progressForeground = UIManager.getColor("ProgressBar.foreground");
        public ProgressCellRenderer() {
            // Text over the filled part of the bar is painted white, and text over the unfilled
            // part uses the look-and-feel text colour.
            progressBar.setUI(new BasicProgressBarUI() {
                @Override protected Color getSelectionForeground() {
                    return Color.WHITE;
                }
                protected Color getSelectionBackground() {
                    return UI.General.getTextColor();
                }
            });
        }
        public Component getTableCellRendererComponent(JTable table, Object value,
                       boolean isSelected, boolean hasFocus, int row, int column) {
            // A null table is replaced by a new GTable only to obtain its String renderer.
            if(table == null) {
                table = new GTable();
            }
            if(value == null) {
                return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            k rowValue = (k)value;
            Double progress = rowValue.f();
            String progressString = rowValue.g();
            boolean faded = rowValue.h();
            // The bar is used only when the row is not faded and progress is non-null and not
            // equal to 1.0 within machine accuracy. For example, 0.42 gives bar value 420, while
            // null or 1.0 falls through to text.
            if(!faded && progress != null && !MachineAccuracy.same(progress, 1.0)) {
                progressBar.setValue((int)(progress * maxProgress));
                progressBar.setString(progressString);
                // Touches the foreground only when it differs from the colour read from UIManager
                // at construction.
                if(!progressBar.getForeground().equals(progressForeground)) {
                    progressBar.setForeground(progressForeground);
                }
                progressBar.setStringPainted(true);
                return progressBar;
            } else {
                // Missing text is shown as "Unknown", and rows whose b() is true get it wrapped in
                // HTML bold.
                if(progressString == null) {
                    progressString = "Unknown";
                }
                if(rowValue.b()) {
                    progressString = "<html><b>" + progressString + "</b></html>";
                }
                Component c = table.getDefaultRenderer(String.class).getTableCellRendererComponent(
                        table, progressString, isSelected, hasFocus, row, column);

                // Faded rows are shown on a darker shade of the background the String renderer
                // chose.
                if(faded) {
                    c.setBackground(c.getBackground().darker());
                }

                return c;
            }
        }
    }

    /**
     * Formats a Date with StringUtilities.formatDateNicely and draws the result with the String
     * renderer. A null value is passed through unchanged.
     */
    private static class DateCellRenderer implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if(table == null) {
                table = new GTable();
            }
            if(value != null) {
                value = StringUtilities.formatDateNicely((Date)value, true);
            }
            return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
