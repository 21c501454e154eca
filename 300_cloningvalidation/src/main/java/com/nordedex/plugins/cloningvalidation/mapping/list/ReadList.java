/*
 * Shows a one-column table whose cells hold read items, and hands the drawing and editing of each
 * cell to the item itself through one shared renderer and editor. setDefaults sets up hover
 * tracking, a toggle-style selection model and the drag-and-drop transfer handler; it runs from
 * the constructor and again after readExternal. Rows change only through the model, and an
 * optional listener removes an owning group from its parent panel once the list becomes empty.
 * updatePanel recomputes each row's height from the items' preferred sizes. filter installs a row
 * sorter, so view indices and model indices can differ.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.plugins.cloningvalidation.mapping.containers.AbstractReadListContainer;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.table.TableStringConverter;

public class ReadList extends JTable implements Externalizable {
    private JLabel emptyLabel;
    private DefaultTableModel model;

    /**
     * Row under the mouse in view coordinates, or -1 when the pointer is outside; the renderer
     * reads it to draw the hover state.
     */
    private int hoveredRow = -1;
    private AbstractReadListContainer containingPanel = null;

    /**
     * The group whose nested list this is, set through setReadListItemToRemoveOnEmpty.
     */
    private GroupedReadListItem toRemoveOnEmpty;
    /**
     * Runs on every model change. An empty list makes the parent panel remove the group; otherwise
     * the panel is only laid out again, so the group's size follows its contents. It does nothing
     * until a group with a parent panel is set.
     */
    private final TableModelListener removeOnEmptyListener = e -> {
        if (toRemoveOnEmpty == null || toRemoveOnEmpty.getParentPanel() == null) {
            return;
        }
        AbstractReadListContainer parentPanel = toRemoveOnEmpty.getParentPanel();
        if (getAllItems().isEmpty()) {
            parentPanel.removeReadItem(toRemoveOnEmpty);
            parentPanel.updatePanel();
        } else {
            parentPanel.updatePanel();
        }
    };

    // 0 arg public constructor is REQUIRED so the object can be externalised
    public ReadList() {}

    public ReadList(List<ReadListItem> initialReadsInList, JLabel emptyLabel, AbstractReadListContainer containingPanel) {
        this.emptyLabel = emptyLabel;
        this.containingPanel = containingPanel;
        // Sizing the label to its preferred size lets paint centre it, since a label that was
        // never laid out has zero width and height.
        if (this.emptyLabel != null)
            this.emptyLabel.setSize(emptyLabel.getPreferredSize().width, emptyLabel.getPreferredSize().height);

        // Create a model of the data.
        Object[] columnNames = {"Read List"};
        // Starts with zero rows; each item becomes one row that holds the item object itself in
        // column 0.
        model = new DefaultTableModel(columnNames, 0);
        for (ReadListItem item : initialReadsInList) {
            model.addRow(new Object[]{item});
        }
        setModel(model);

        setDefaults();
    }

    public void setEmptyLabel(String text) {
        emptyLabel.setText(text);
    }

    public void setReadListItemToRemoveOnEmpty(GroupedReadListItem readItem) {
        toRemoveOnEmpty = readItem;
        getModel().addTableModelListener(removeOnEmptyListener);
    }

    private void setDefaults() {
        // Use the renderer/editor to display without decoration
        TableColumnModel columnModel = getColumnModel();
        // One instance serves as both renderer and editor, so a cell looks the same whether or not
        // it is being edited.
        ReadCellEditor editor = new ReadCellEditor();
        columnModel.getColumn(0).setCellRenderer(editor);
        columnModel.getColumn(0).setCellEditor(editor);
        columnModel.getColumn(0).setPreferredWidth(300);
        // 40 px is the minimum row height; updatePanel only ever makes rows taller than this.
        setRowHeight(40);
        setTableHeader(null);
        setBorder(null);
        setFillsViewportHeight(true);
        setOpaque(false);

        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Repaints only when the pointer crosses into another row, not on every move
                // inside one row.
                int currentRow = hoveredRow;
                hoveredRow = rowAtPoint(e.getPoint());
                if (currentRow != hoveredRow) {
                    repaint();
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                hoveredRow = -1;
                repaint();
            }
        });

        setTransferHandler(new ReadListTransferHandler());
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT_ROWS);
        // Turns plain clicks into toggles. A click on a single row that is already selected
        // deselects it, and any other interval is added to the current selection instead of
        // replacing it. Example: with rows 1 and 3 selected, clicking row 5 gives {1,3,5}, and
        // clicking row 3 again gives {1,5}.
        setSelectionModel(new DefaultListSelectionModel() {

            boolean gestureStarted = false;

            @Override
            public void setSelectionInterval(int index0, int index1) {
                if (isSelectedIndex(index0) && index0 == index1) {
                    super.removeSelectionInterval(index0, index1);
                } else {
                    super.addSelectionInterval(index0, index1);
                }
            }

            @Override
            public void setValueIsAdjusting(boolean isAdjusting) {
                if (!isAdjusting) {
                    this.gestureStarted = false;
                }
            }
        });
        getTransferHandler().exportAsDrag(this, new MouseEvent(this,0,0,0,0,0,0,false), TransferHandler.MOVE);
        requestFocus();
    }

    public ReadListItem getReadItemAt(int index) {
        // The index is a view row, so under an active filter it counts only the visible rows.
        return (ReadListItem) getValueAt(index,0);
    }

    public List<ReadListItem> getAllItems() {
        List<ReadListItem> list = new ArrayList<ReadListItem>();
        // Reads the model directly, so rows hidden by a filter are included and the order is model
        // order.
        for (int i = 0; i < getModel().getRowCount(); i++) {
            list.add((ReadListItem) getModel().getValueAt(i, 0));
        }
        return list;
    }

    /*
     * Keep rows selected if they are being dragged by checking the current stack trace for when the drag begins.
     */
    @Override
    public boolean isCellSelected(int row, int column) {
        // Index 0 of the trace is getStackTrace itself and index 1 is this method, so index 2 is
        // the direct caller; when that caller is canStartDrag, every cell reports as selected.
        if(Thread.currentThread().getStackTrace()[2].getMethodName().equals("canStartDrag")){
            return true;
        }
        return super.isCellSelected(row, column);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A fixed 10-pixel scroll step for both units and blocks, whatever the row heights.
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    public void addReadItem(ReadListItem rw) {
        model.addRow(new Object[]{rw});
    }

    public void addReadItem(ReadListItem rw, int index) {
        model.insertRow(index, new Object[]{rw});
    }

    public void stopEditing() {
        if(isEditing()) {
            // Cancelling is enough here because the editor's value is the unchanged item object.
            getCellEditor().cancelCellEditing();
        }
    }

    public void removeReadItem(int readIndex) {
        model.removeRow(readIndex);
    }

    public void removeAllReadItems() {
        // Removes row 0 once for each item in a snapshot of the model. Each removal fires a model
        // event, so removeOnEmptyListener can act when the last row goes.
        for (ReadListItem item : getAllItems())
            model.removeRow(0);
    }

    public void removeSelectedReadItems() {
        int[] selectedRows = this.getSelectedRows();
        // Walks the selection from the highest view row down, so earlier removals do not shift the
        // rows still to be removed. Each view row is converted to its model row because a filter
        // may hide rows.
        for (int i = selectedRows.length - 1; i > -1; i--)
            model.removeRow(convertRowIndexToModel(selectedRows[i]));
    }

    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        super.changeSelection(rowIndex, columnIndex, toggle, extend);
        // Repaints the whole table because the way items are drawn depends on the selection state.
        repaint();
    }

    public int indexOf(ReadListItem readItem) {
        for (int i = 0; i < getRowCount(); i++) {
            // Compares by identity over the view rows, so it returns the visible position, or -1
            // when the item is hidden by a filter or absent.
            if (getValueAt(i,0) == readItem) {
                return i;
            }
        }
        return -1;
    }

    public AbstractReadListContainer getContainingPanel() {
        return containingPanel;
    }

    @Override
    public ListSelectionModel getSelectionModel() {
        // Returns JTable's own selection model field, which is the toggle model installed by
        // setDefaults.
        return selectionModel;
    }

    /*
     * Resize the row to fit its largest element
     */
    public void updatePanel() {
        boolean rowHeightChanged = false;
        for (int row = 0; row < getRowCount(); row++) {
            // Starts from the default height of 40, so rows never shrink below it. Example:
            // components that prefer 28 px and 65 px give a row of 65 px.
            int rowHeight = getRowHeight();
            for (int column = 0; column < getColumnCount(); column++) {
                Component comp = prepareRenderer(getCellRenderer(row, column), row, column);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
            }
            // Setting a row height already lays out and repaints the table, which is why the
            // explicit calls below run only when no height changed.
            if (getRowHeight(row) != rowHeight) {
                rowHeightChanged = true;
                setRowHeight(row, rowHeight);
            }
        }
        // Only revalidate if none of the row heights have been changed
        if(!rowHeightChanged) {
            revalidate();
            repaint();
        }
    }

    public void sort(Comparator<ReadListItem> comparator) {
        List<ReadListItem> allItems = getAllItems();
        allItems.sort(comparator);
        // The listener is detached while rows are cleared, so the list being empty for a moment
        // does not remove the owning group from its parent.
        getModel().removeTableModelListener(removeOnEmptyListener);
        removeAllReadItems();
        getModel().addTableModelListener(removeOnEmptyListener);
        allItems.forEach(this::addReadItem);
        updatePanel();
    }

    public void filter(final String text) {
        // An empty string clears any filter but leaves the sorter in place.
        if (text.equals("")) {
            if(getRowSorter() != null) {
                ((TableRowSorter) getRowSorter()).setRowFilter(null);
            }
            return;
        }
        RowFilter rowFilter;
        try {
            rowFilter = new RowFilter<DefaultTableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    // Matches a case-insensitive substring in the text built by the string
                    // converter below.
                    return entry.getStringValue(0).toLowerCase().contains(text.toLowerCase());
                }
            };
        } catch (PatternSyntaxException e) {
            return;
        }
        if (getRowSorter() == null) {
            // The sorter is created once on the current model and reused by later calls.
            setRowSorter(new TableRowSorter<>(model));
        }
        ((TableRowSorter) getRowSorter()).setStringConverter(new TableStringConverter() {
            @Override
            public String toString(TableModel model, int row, int column) {
                ReadListItem valueAt = (ReadListItem) model.getValueAt(row, column);
                if (valueAt instanceof GroupedReadListItem) {
                    GroupedReadListItem item = (GroupedReadListItem) valueAt;
                    // A group's searchable text is its name followed by the names of all its
                    // reads, so typing a read's name keeps its group visible. Example: group "G"
                    // with reads "a1" and "b2" becomes "G a1 b2", which matches the search "B2".
                    return item.getName() + " " + item.getReads().stream().map(ReadInfo::getName).collect(Collectors.joining(" "));
                }
                return valueAt.getName();
            }
        });
        ((TableRowSorter) getRowSorter()).setRowFilter(rowFilter);
        updatePanel();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Uses the model count, so the label appears only when the list is truly empty, not when a
        // filter hides every row.
        if (getModel().getRowCount() == 0 && emptyLabel != null) {
            // Centres the label on x=150, which is half the preferred column width of 300, and on
            // the table's vertical middle. A label 100 pixels wide therefore starts at x=100.
            g.translate(150 - emptyLabel.getWidth()/2, getHeight()/2 - emptyLabel.getHeight()/2);
            emptyLabel.paint(g);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only group items can be edited in place.
        return getValueAt(row,column) instanceof GroupedReadListItem;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal must read these three objects in this same order; containingPanel and
        // hoveredRow are not written.
        out.writeObject(emptyLabel);
        out.writeObject(model);
        out.writeObject(toRemoveOnEmpty);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        emptyLabel = (JLabel) in.readObject();
        model = (DefaultTableModel) in.readObject();
        toRemoveOnEmpty = (GroupedReadListItem) in.readObject();
        setModel(model);
        // The listener is attached even when no group was stored; in that case it returns without
        // effect.
        getModel().addTableModelListener(removeOnEmptyListener);
        // The renderer, editor, selection model and transfer handler are not serialized, so they
        // are built again here after the model is restored.
        setDefaults();
    }

    /**
     * Serves as renderer and editor for column 0 by passing each call to the cell's own item,
     * which builds the component.
     */
    private static class ReadCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
        private Object editorValue;
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Remembers the item, so getCellEditorValue gives the same object back to the model
            // when editing stops.
            editorValue = value;
            return ((ReadListItem) value).getTableCellEditorComponent(table, value, isSelected, row, column);
        }
        @Override
        public Object getCellEditorValue() {
            return editorValue;
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The hover flag comes from the owning ReadList, so this class works only with
            // ReadList tables.
            boolean isHovered = ((ReadList) table).hoveredRow == row;
            return ((ReadListItem) value).getTableCellRendererComponent(table, value, isSelected, hasFocus, isHovered, row, column);
        }
    }

}
