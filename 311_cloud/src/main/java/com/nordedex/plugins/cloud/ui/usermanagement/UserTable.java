/*
 * Shows the organization's users in a table that can be sorted, filtered by text and
 * single-selected. Callers can reload it, patch single rows, read the selection and listen for
 * double clicks. Rows live in one ArrayList that the table model reads directly, so every change
 * must be followed by fireTableDataChanged. Every view row index must be converted to a model
 * index before that list is indexed. refresh empties the list and starts an asynchronous
 * ListUsersRequest whose callbacks check a counter, so only the newest load can fill the table.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.privateApi.components.FilterPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.primitives.UserAccount.OrganizationUser;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.EventDispatcher;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.ListUsersRequest;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import jebl.util.ProgressListener;

import org.virion.jam.panels.SearchPanelListener;

public class UserTable extends GPanel {

    /**
     * One table column: its header text and the function that extracts a cell's string from a
     * user.
     */
    private static class Column {
        final String name;
        final Function<OrganizationUser, String> valueGetter;

        private Column(String name, Function<OrganizationUser, String> valueGetter) {
            this.name = name;
            this.valueGetter = valueGetter;
        }
    }

    /**
     * The array order fixes the model column indices: 0 Name, 1 Email, 2 Role, 3 Status. The saved
     * sort keys refer to these indices.
     */
    private final Column[] COLUMNS = {
        new Column("Name", up -> up.getDisplayName()),
        new Column("Email", up -> up.email),
        new Column("Role", up -> up.role),
        new Column("Status", up -> up.status)
    };

    // Lets only the callbacks of the latest refresh update the table
    private final AtomicInteger requestDeduplicator = new AtomicInteger(0);

    /**
     * The model's backing store, read directly by the table model below and changed by refresh,
     * addUsers, updateUser and removeUser.
     */
    private final ArrayList<OrganizationUser> users = new ArrayList<>();
    private final GTable userTable;
    private final ListSelectionModel selectionModel;
    private final EventDispatcher<OrganizationUser> doubleClickListeners = new EventDispatcher<>();

    public UserTable(CloudWorkspace workspace, FilterPanel filterTextField) {
        AbstractTableModel userTableModel = new AbstractTableModel() {
            public int getRowCount() {
                return users.size();
            }

            public int getColumnCount() {
                return COLUMNS.length;
            }

            public String getColumnName(int column) {
                return COLUMNS[column].name;
            }

            // rowIndex is a model index; with a row sorter installed, JTable converts view rows
            // before calling the model.
            public Object getValueAt(int rowIndex, int columnIndex) {
                OrganizationUser user = users.get(rowIndex);
                return COLUMNS[columnIndex].valueGetter.apply(user);
            }
        };

        this.userTable = new GTable(userTableModel);
        TableRowSorter<AbstractTableModel> rowSorter = new TableRowSorter<>(userTableModel);
        // The filter reads the filter panel's text each time it is evaluated, so it stays
        // installed and takes effect whenever the sorter re-sorts.
        rowSorter.setRowFilter(makeTextFieldRowFilter(filterTextField));
        userTable.setRowSorter(rowSorter);
        setupSortOrderListeners(userTable);
        setLayout(new BorderLayout());
        add(new JScrollPane(userTable), BorderLayout.CENTER);

        this.selectionModel = new DefaultListSelectionModel();
        // Single selection means getSelectedUsers returns at most one user.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.setSelectionModel(selectionModel);

        // Starting or stopping a search re-sorts the table, which runs the row filter again
        // against the current text.
        filterTextField.addSearchListener(getDocumentListenerThatSorts(rowSorter));

        userTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double clicks notify listeners; the clicked point is mapped to a view row
                // and then to the user in the model list.
                if (e.getClickCount() == 2) {
                    Point point = e.getPoint();
                    int row = userTable.rowAtPoint(point);
                    OrganizationUser user = getUserFromViewIndex(row);
                    doubleClickListeners.fire(user);
                }
            }
        });

        // The first load begins as soon as the table is constructed.
        refresh(workspace);
    }

    /**
     * Starts a new load and makes any earlier load still in flight stale. For example, two quick
     * refreshes take ids 1 and 2; if load 1 finishes after load 2 has started, its check sees the
     * counter at 2 and drops the result, so rows are not added twice. Errors from stale loads are
     * dropped the same way.
     */
    public void refresh(CloudWorkspace workspace) {
        final int deduplicatorId = requestDeduplicator.incrementAndGet();
        Predicate<AtomicInteger> isCallbackActive = deduplicator -> deduplicatorId == deduplicator.get();

        // The list is emptied and the table notified at once, so old rows disappear before the new
        // request returns.
        users.clear();
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();

        CallbackSwingWorker worker = workspace.createWorker(new ListUsersRequest(ProgressListener.EMPTY));
        worker.addSuccessListener((Consumer<UserAccount>) userAccount -> {
            if (isCallbackActive.test(requestDeduplicator)) {
                addUsers(userAccount.users);
            }
        });
        worker.addErrorListener((Consumer<ClientException>) err -> {
            if (isCallbackActive.test(requestDeduplicator)) {
                if (err instanceof RequestForbiddenException) {
                    // A permission error gets its own message; other errors show the exception
                    // message with an error icon, parented to this panel.
                    Dialogs.showMessageDialog("You do not have permission to view the administration panel", "Permission denied");
                } else {
                    Dialogs.showMessageDialog(err.getMessage(), "Something went wrong", UserTable.this, Dialogs.DialogIcon.ERROR);
                }
            }
        });

        // DelayDialog is started in a later event-queue turn, after the current event finishes and
        // once both listeners are attached.
        SwingUtilities.invokeLater(() -> DelayDialog.executeTask(UserTable.this, worker, "Loading", true));
    }

    public List<OrganizationUser> getSelectedUsers() {
        ArrayList<OrganizationUser> selectedUsers = new ArrayList<>();
        // Selected indices are view indices, so each one is converted before the model list is
        // read.
        int[] selectedRows = selectionModel.getSelectedIndices();
        for (int selectedRow : selectedRows) {
            OrganizationUser user = getUserFromViewIndex(selectedRow);
            selectedUsers.add(user);
        }
        return selectedUsers;
    }

    private OrganizationUser getUserFromViewIndex(int selectedRow) {
        // Sorting and filtering reorder the view rows, so this conversion is required; for
        // example, when sorted by Name descending, view row 0 may be model row 3.
        int modelRowIndex = userTable.convertRowIndexToModel(selectedRow);
        return this.users.get(modelRowIndex);
    }

    public void addUsers(List<OrganizationUser> users) {
        // Appends without checking for duplicates; used both by refresh callbacks and for a newly
        // created user.
        this.users.addAll(users);
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
    }

    public void updateUser(OrganizationUser userBefore, OrganizationUser userAfter) {
        // Matches by reference rather than equals, so only the exact instance in the list is
        // replaced; an object that is not in the list changes nothing.
        users.replaceAll(up -> up == userBefore ? userAfter : up);
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
    }

    public void removeUser(OrganizationUser removedUser) {
        // ArrayList.remove(Object) uses equals and removes only the first match; a user not in the
        // list is ignored.
        users.remove(removedUser);
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
    }

    public void addDoubleClickListener(Listener<OrganizationUser> listener) {
        doubleClickListeners.addListener(listener);
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        selectionModel.addListSelectionListener(listener);
    }

    /**
     * Restores the saved sort keys into the table's row sorter, then saves them again to the same
     * preferences node, named after this class, whenever the sort order changes.
     */
    private static void setupSortOrderListeners(final GTable table) {
        UserEditablePreferences userEditablePreferences = UserEditablePreferences.getUserEditablePreferences();
        final Preferences sortPreferences = userEditablePreferences.node(UserTable.class.getName());
        String sortKeysKey = "table_sort_order";

        String sortKeysString = sortPreferences.get(sortKeysKey, null);
        if (sortKeysString != null) {
            List<RowSorter.SortKey> sortOrder = new ArrayList<>();
            // Stored as comma separated pairs of column index and sort order
            String[] split = sortKeysString.split(",");
            // Each pass reads two tokens, a column and then an order; for example,
            // "1,DESCENDING,0,ASCENDING" becomes Email descending, then Name ascending.
            for (int i = 0; i < split.length; ) {
                int column = Integer.parseInt(split[i++]);
                SortOrder direction = SortOrder.valueOf(split[i++]);
                RowSorter.SortKey sortKey = new RowSorter.SortKey(column, direction);
                sortOrder.add(sortKey);
            }
            table.getRowSorter().setSortKeys(sortOrder);
        }

        table.getRowSorter().addRowSorterListener(e -> {
            // Other sorter events, such as re-sorts after data changes, leave the stored value
            // alone.
            if (e.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                return;
            }
            // Writes the same comma-separated column and order pairs that the loader above parses.
            final java.util.StringJoiner joiner = new java.util.StringJoiner(",");
            for (RowSorter.SortKey key : e.getSource().getSortKeys()) {
                joiner.add(String.valueOf(key.getColumn()));
                joiner.add(key.getSortOrder().name());
            }
            sortPreferences.put(sortKeysKey, joiner.toString());
        });
    }

    @Nonnull
    private static SearchPanelListener getDocumentListenerThatSorts(final TableRowSorter<AbstractTableModel> rowSorter) {
        return new SearchPanelListener() {
            @Override
            public void searchStarted(final String searchText) {
                rowSorter.sort();  // This should filter since text filtering is active
            }

            @Override
            public void searchStopped() {
                rowSorter.sort();  // This should cancel the filtering
            }
        };
    }

    @Nonnull
    private static RowFilter<AbstractTableModel, Integer> makeTextFieldRowFilter(final FilterPanel textField) {
        return new RowFilter<>() {
            @Override
            public boolean include(final Entry<? extends AbstractTableModel, ? extends Integer> entry) {
                final String filter = textField.getText().toLowerCase(Locale.ROOT);
                if (filter.isBlank()) {
                    return true;
                }

                for (int i = 0; i < entry.getValueCount(); i++) {
                    String value = entry.getStringValue(i);

                    if (value.toLowerCase(Locale.ROOT).contains(filter)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
