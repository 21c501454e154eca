/*
 * Shows the workspace's users in a sortable, text-filtered, single-selection table backed by an
 * in-memory list. The table model reads cells straight from that list through the column
 * extractors, so every mutator changes the list and then fires a full data-changed event. refresh
 * empties the list and loads users through a background request; a counter ensures that only the
 * newest refresh applies its result. The sort keys are saved to user preferences and restored, and
 * the filter panel re-sorts as its search changes so that the row filter runs again. Double clicks
 * are passed to registered listeners as the clicked user.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.privateApi.components.FilterPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.BackgroundRequest;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.ui.ListenerList;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.FetchRootFolderRequest;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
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
     * This order fixes the model column indices that the saved sort order stores, so reordering
     * the array would make saved keys refer to different columns.
     */
    private final Column[] COLUMNS = new Column[] {
            new Column("Name", UserList.Entry::getFullName),
            new Column("Email", (user) -> user.email),
            new Column("Role", (user) -> user.role),
            new Column("Status", (user) -> user.status),
    };

    /**
     * Backing list in model order; view row indices must be converted before reading it, as
     * getUserFromViewIndex does.
     */
    private final ArrayList<UserList.Entry> users;
    private final GTable userTable;
    private final ListSelectionModel selectionModel;
    private final ListenerList<UserList.Entry> doubleClickListeners = new ListenerList<>();


    /**
     * Incremented by each refresh; a callback applies its result only while the counter still
     * holds that refresh's id.
     */
    private final AtomicInteger requestDeduplicator = new AtomicInteger(0);

    public UserTable(CloudWorkspace workspace, FilterPanel filterTextField) {
        users = new ArrayList<>();
        // Each cell is computed on demand from the list, so there is no cached copy to keep in
        // sync.
        AbstractTableModel tableModel = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return users.size();
            }

            @Override
            public int getColumnCount() {
                return COLUMNS.length;
            }

            @Override
            public String getColumnName(int column) {
                return COLUMNS[column].title;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                UserList.Entry entry = users.get(rowIndex);
                return COLUMNS[columnIndex].extractor.apply(entry);
            }
        };
        userTable = new GTable(tableModel);
        // We enable sorting and filtering
        TableRowSorter<AbstractTableModel> sorter = new TableRowSorter<>(tableModel);
        // The filter reads the panel's text each time rows are evaluated, so sorter.sort() must
        // run again after the text changes.
        sorter.setRowFilter(makeTextFieldRowFilter(filterTextField));
        userTable.setRowSorter(sorter);
        // Must come after setRowSorter, because it reads and listens to the table's row sorter.
        setupSortOrderListeners(userTable);

        setLayout(new BorderLayout());
        add(new JScrollPane(userTable), BorderLayout.CENTER);

        selectionModel = new DefaultListSelectionModel();
        // Single selection means getSelectedUsers returns at most one entry.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.setSelectionModel(selectionModel);

        filterTextField.addSearchListener(getDocumentListenerThatSorts(sorter));

        userTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    Point point = e.getPoint();
                    // rowAtPoint gives a view index, which getUserFromViewIndex converts to a
                    // model index before the lookup.
                    int rowAtPoint = userTable.rowAtPoint(point);
                    UserList.Entry userFromViewIndex = getUserFromViewIndex(rowAtPoint);
                    doubleClickListeners.notifyListeners(userFromViewIndex);
                }
            }
        });


        // The first load starts during construction, so callers don't need a separate refresh
        // call.
        refresh(workspace);
    }

    public void refresh(CloudWorkspace workspace) {
        // For example, refreshes A and B get ids 1 and 2. If A's response arrives after B has
        // started, the counter reads 2, so A's users and errors are dropped.
        int requestId = requestDeduplicator.incrementAndGet();
        // Results of an older refresh are ignored once a newer one has started
        Predicate<AtomicInteger> requestIsCurrent = (otherCounter) -> requestId == otherCounter.get();

        // Empties the table at once, so old rows aren't shown while loading.
        users.clear();
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
        FetchRootFolderRequest request = new FetchRootFolderRequest(ProgressListener.EMPTY);
        BackgroundRequest<UserList> backgroundRequest = workspace.executeInBackground(request);
        backgroundRequest.onSuccess((fetchedUsers) -> {
            if (requestIsCurrent.test(requestDeduplicator)) {
                addUsers(fetchedUsers.users);
            }
        });
        backgroundRequest.onError((err) -> {
            if (!requestIsCurrent.test(requestDeduplicator)) {
                return;
            }
            if (err instanceof RequestForbiddenException) {
                Dialogs.showMessageDialog("You do not have permission to view the administration panel", "Permission denied");
            } else {
                Dialogs.showMessageDialog(err.getMessage(), "Something went wrong", this, Dialogs.DialogIcon.ERROR);
            }
        });
        // Deferred to a later Swing event, so the progress dialog isn't opened inside the current
        // call, such as the constructor.
        SwingUtilities.invokeLater(() ->
                DelayDialog.executeTask(this, backgroundRequest, "Loading", true));
    }


    public List<UserList.Entry> getSelectedUsers() {
        final ArrayList<UserList.Entry> list = new ArrayList<>();
        // The selection model holds view positions, so each index is converted to a model index.
        int[] selectedIndices = selectionModel.getSelectedIndices();
        for (int selectedIndex : selectedIndices) {
            list.add(getUserFromViewIndex(selectedIndex));
        }
        return list;
    }

    private UserList.Entry getUserFromViewIndex(int selectedIndex) {
        return users.get(userTable.convertRowIndexToModel(selectedIndex));
    }


    public void addUsers(List<UserList.Entry> users) {
        // Appends without checking for entries that are already present.
        this.users.addAll(users);
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
    }

    public void updateUser(UserList.Entry userBefore, UserList.Entry userAfter) {
        // Matches by identity, so userBefore must be the exact instance held in the list, such as
        // one taken from getSelectedUsers.
        this.users.replaceAll((u) -> u == userBefore ? userAfter : u);
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
    }

    public void removeUser(UserList.Entry removedUser) {
        // List.remove deletes only the first element equal to removedUser.
        this.users.remove(removedUser);
        ((AbstractTableModel)userTable.getModel()).fireTableDataChanged();
    }

    public void addDoubleClickListener(Listener<UserList.Entry> listener) {
        this.doubleClickListeners.addListener(listener);
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        this.selectionModel.addListSelectionListener(listener);
    }

    private static void setupSortOrderListeners(GTable userTable) {
        // The node is named after this class, so every UserTable shares one saved sort order.
        Preferences preferences = UserEditablePreferences.getUserEditablePreferences().node(UserTable.class.getName());
        String preferenceKey = "table_sort_order";

        // Stored as comma separated pairs of column index and sort order name
        String sortOrderValue = preferences.get(preferenceKey, null);
        if (sortOrderValue != null) {
            List<RowSorter.SortKey> keys = new ArrayList<>();


            String[] parts = sortOrderValue.split(",");
            // Each key consumes two parts, column then order, so i advances twice per pass.
            for (int i = 0; i < parts.length;) {
                int column = Integer.parseInt(parts[i++]);
                SortOrder order = SortOrder.valueOf(parts[i++]);
                keys.add(new RowSorter.SortKey(column, order));
            }
            userTable.getRowSorter().setSortKeys(keys);
        }

        // Saves the keys only when the sort order changes, not on plain SORTED events such as
        // those a filter change triggers.
        userTable.getRowSorter().addRowSorterListener((e) -> {
            if (e.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                return;
            }
            StringJoiner joiner = new StringJoiner(",");
            for (RowSorter.SortKey key : e.getSource().getSortKeys()) {
                joiner.add(String.valueOf(key.getColumn()));
                joiner.add(key.getSortOrder().name());
            }
            preferences.put(preferenceKey, joiner.toString());

        });
    }

    @Nonnull
    private static SearchPanelListener getDocumentListenerThatSorts(TableRowSorter<AbstractTableModel> sorter) {
        // Both starting and stopping a search run the sort again, which reapplies the row filter
        // with the current text.
        return new SearchPanelListener() {
            @Override
            public void searchStarted(String searchString) {
                sorter.sort();
            }

            @Override
            public void searchStopped() {
                sorter.sort();
            }

        };
    }

    @Nonnull
    private static RowFilter<AbstractTableModel, Integer> makeTextFieldRowFilter(FilterPanel filterTextField) {
        return new RowFilter<AbstractTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends AbstractTableModel, ? extends Integer> entry) {
                // Both sides are lowercased with Locale.ROOT, so matching ignores case in the same
                // way whatever the default locale.
                String filterText = filterTextField.getText().toLowerCase(Locale.ROOT);

                // Blank text, including whitespace only, shows every row.
                if (filterText.isBlank()) {
                    return true;
                }

                // A row matches if any column's text contains the filter; for example, "adm"
                // matches the Role value orgAdmin.
                for (int i = 0; i < entry.getValueCount(); i++) {
                    if (entry.getStringValue(i).toLowerCase(Locale.ROOT).contains(filterText)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }


    /**
     * Pairs a column header with the function that extracts that column's text from an entry.
     */
    private static class Column {
        final String title;
        final Function<UserList.Entry, String> extractor;

        private Column(String title, Function<UserList.Entry, String> extactor) {
            this.title = title;
            this.extractor = extactor;
        }
    }
}
