package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.Pattern;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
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

/**
 * Each row holds one ReadListItem in a single column. A list built from a document acts as a
 * reference delegate for that document.
 */
public class ReadList extends JTable implements Externalizable {
    private DefaultTableModel model;

    private int hoveredRow = -1;
    private AnnotatedPluginDocument document;
    private Pattern namePattern;

    private GroupedReadListItem toRemoveOnEmpty;
    /**
     * Fires on every model change, including row inserts and removals during a sort. When this
     * list becomes empty, its owning grouped item is removed from the parent list. Otherwise the
     * parent list only resizes its rows.
     */
    private final TableModelListener removeOnEmptyListener = e -> {
        if (toRemoveOnEmpty == null || toRemoveOnEmpty.getParentPanel() == null) {
            return;
        }

        ReadList readList = toRemoveOnEmpty.getParentPanel();
        if (getAllItems().isEmpty()) {
            MappingManager.removeGroupedItem(readList, toRemoveOnEmpty);
            readList.updatePanel();
        } else {
            readList.updatePanel();
        }
    };

    public ReadList() {
        super();
    }

    public ReadList(AnnotatedPluginDocument document) {
        // Delegates to the list constructor so that the model and defaults are set up before the
        // document is stored.
        this(Collections.emptyList());
        this.document = document;
        this.namePattern = new Pattern(document.getName());
    }

    public ReadList(List<ReadListItem> initialReadsInList) {
        super();

        Object[] columnNames = {"Read List"};
        model = new DefaultTableModel(columnNames, 0);

        for (ReadListItem readItem : initialReadsInList) {
            model.addRow(new Object[]{readItem});
        }
        setModel(model);

        setDefaults();
    }

    /**
     * @return The Document that this {@link ReadList} is a reference for. This is only true for reference delegates.
     * Otherwise it is empty.
     */
    public Optional<AnnotatedPluginDocument> getDocument() {
        return Optional.ofNullable(document);
    }

    /**
     * @return The Document that this {@link ReadList} is a reference for. This is only true for reference delegates.
     * @throws IllegalStateException For documents that aren't reference delegates.
     * @see ReadList#getDocument()
     */
    public AnnotatedPluginDocument getDocumentOrThrow() {
        return getDocument().orElseThrow(() -> new IllegalStateException("Reference does not contain a document"));
    }

    /**
     * @return Returns the name pattern of the reference document. This is only true for reference delegates.
     * Otherwise it is empty.
     */
    public Optional<Pattern> getNamePattern() {
        return Optional.ofNullable(namePattern);
    }

    /**
     * @return Returns the name pattern of the reference document. This is only true for reference delegates.
     * @throws IllegalStateException For documents that aren't reference delegates.
     * @see ReadList#getNamePattern()
     */
    public Pattern getNamePatternOrThrow() {
        return getNamePattern().orElseThrow(() -> new IllegalStateException("Reference does not contain a name pattern"));
    }

    public void setReadListItemToRemoveOnEmpty(GroupedReadListItem readItem) {
        toRemoveOnEmpty = readItem;
        // Each call adds the same listener to the current model again, so repeated calls make it
        // fire more than once per change.
        getModel().addTableModelListener(removeOnEmptyListener);
    }

    private void setDefaults() {
        //setup the table to show the custom editors and renderers provided by readCellEditor
        TableColumnModel columnModel = this.getColumnModel();
        ReadCellEditor cellEditor = new ReadCellEditor();
        columnModel.getColumn(0).setCellRenderer(cellEditor);
        columnModel.getColumn(0).setCellEditor(cellEditor);
        columnModel.getColumn(0).setPreferredWidth(300);


        setRowHeight(40);
        setTableHeader(null);
        setBorder(null);
        setFillsViewportHeight(true);


        setOpaque(false);


        addMouseMotionListener(new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                int oldHovered = hoveredRow;
                hoveredRow = rowAtPoint(e.getPoint());
                if (oldHovered != hoveredRow) {
                    //repaint once if new row is hovered
                    repaint();
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                //repaint once if mouse leaves the table
                hoveredRow = -1;
                repaint();
            }
        });
        
        setTransferHandler(new ReadListTransferHandler(this));
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT_ROWS);

        //clicking a single selected row deselects it, otherwise rows are added to the selection
        setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {

                // A single-row click on a row that is already selected toggles it off. Any other
                // interval is added, so plain clicks build up a multi-selection instead of
                // replacing it.
                if (isSelectedIndex(index0) && index0 == index1) {
                    super.removeSelectionInterval(index0, index1);
                } else {
                    super.addSelectionInterval(index0, index1);
                }
            }

            @Override
            public void setValueIsAdjusting(boolean isAdjusting) {
                //the adjusting state is ignored
            }
        });

        this.getSelectionModel().addListSelectionListener(e -> {
            MappingManager.onSelectionChanged(this);
        });

        //call exportAsDrag once with a dummy event to initialise drag support
        getTransferHandler().exportAsDrag(this, new MouseEvent(this, 0, 0, 0, 0, 0, 0, false), TransferHandler.MOVE);

        requestFocus();
    }

    /**
     * @param rowIndex index of the row
     * @return the {@link ReadListItem} present in the given row
     */
    public ReadListItem getReadItemAt(int rowIndex) {
        return (ReadListItem) this.getValueAt(rowIndex, 0);
    }

    public List<ReadListItem> getAllItems() {
        List<ReadListItem> list = new ArrayList<>();
        for (int i = 0; i < this.getModel().getRowCount(); i++) {
            list.add((ReadListItem) this.getModel().getValueAt(i, 0));
        }
        return list;
    }

    public List<ReadListItem> getAllSelectedItems() {
        List<ReadListItem> list = new ArrayList<>();
        for (int i = 0; i < this.getModel().getRowCount(); i++) {
            if (this.getSelectionModel().isSelectedIndex(i)) {
                list.add((ReadListItem) this.getModel().getValueAt(i, 0));
            }
        }
        return list;
    }

    //report every cell as selected when asked from canStartDrag, so a drag can start from any row
    @Override
    public boolean isCellSelected(int row, int column) {
        // Index 0 is getStackTrace and index 1 is this method, so index 2 is the direct caller.
        // Renaming or wrapping the Swing caller silently disables this override.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        if (trace[2].getMethodName().equals("canStartDrag")) {
            return true;
        }
        return super.isCellSelected(row, column);
    }

    //always scroll by a fixed 10 pixels
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    //adds a ReadItem to the list
    public void addReadItem(ReadListItem rw) {
        rw.setParentContainer(this);
        model.addRow(new Object[]{rw});
    }

    //insert a ReadItem into the list
    public void addReadItem(ReadListItem rw, int index) {
        rw.setParentContainer(this);
        model.insertRow(index, new Object[]{rw});
    }

    public void stopEditing() {
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
    }

    //removes a ReadItem from the list
    public void removeReadItem(int wrappedIndex) {
        model.removeRow(wrappedIndex);
    }

    public void removeAllReadItems() {
        int count = getModel().getRowCount();
        for (int i = 0; i < count; i++) {
            // Always removes index 0 because each removal shifts the remaining rows up. The count
            // is captured first for the same reason.
            removeReadItem(0);
        }
    }

    public void removeSelectedReadItems() {
        int[] rows = getSelectedRows();
        // Remove rows from the end so that indexes don't change as we go.
        for (int i = rows.length - 1; i > -1; i--) {
            // Selected rows are view indexes, so they must be converted when a row filter or
            // sorter is active.
            removeReadItem(convertRowIndexToModel(rows[i]));
        }
    }

    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        super.changeSelection(rowIndex, columnIndex, toggle, extend);

        this.repaint();
    }

    public int indexOf(ReadListItem readItem) {
        for (int i = 0; i < this.getRowCount(); i++) {
            // Compares by identity, not equals, and scans view rows, so the result is a view
            // index.
            if (this.getValueAt(i, 0) == readItem) {
                return i;
            }
        }
        return -1;
    }

    public ListSelectionModel getSelectionModel() {
        return super.getSelectionModel();
    }

    //checks if a row needs a different height, if so it changes it to the one required.
    public void updatePanel() {
        boolean changedRowHeight = false;
        for (int row = 0; row < getRowCount(); row++) {
            // Starts from the default height, so rows never shrink below it, for example 40
            // pixels.
            int rowHeight = getRowHeight();

            for (int column = 0; column < getColumnCount(); column++) {
                TableCellRenderer cellRenderer = getCellRenderer(row, column);
                Component component = prepareRenderer(cellRenderer, row, column);
                rowHeight = Math.max(rowHeight, component.getPreferredSize().height);
            }

            if (getRowHeight(row) != rowHeight) {
                changedRowHeight = true;
                setRowHeight(row, rowHeight);
            }
        }
        // setRowHeight already triggers a relayout, so an explicit revalidate is only needed when
        // no height changed.
        if(!changedRowHeight) {
            revalidate();
            repaint();
        }
    }

    public void sort(Comparator<ReadListItem> comparator) {
        List<ReadListItem> items = getAllItems();

        items.sort(comparator);

        // The listener is detached while the list is emptied, so a temporarily empty list does not
        // delete its owning grouped item.
        getModel().removeTableModelListener(removeOnEmptyListener);
        removeAllReadItems();
        getModel().addTableModelListener(removeOnEmptyListener);

        // Re-adding through addReadItem also resets each item's parent container to this list.
        items.forEach(this::addReadItem);

        this.updatePanel();
    }

    public void filter(final String text) {
        // An empty text clears any filter but keeps the sorter in place.
        if (text.isEmpty()) {
            if (getRowSorter() != null) {
                ((TableRowSorter) getRowSorter()).setRowFilter(null);
            }
            return;
        }

        RowFilter<DefaultTableModel, Integer> rowFilter;
        try {
            rowFilter = new RowFilter<DefaultTableModel, Integer>() {
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    // Matching is a case-insensitive substring test, not a regex, so the
                    // PatternSyntaxException catch never triggers here.
                    return entry.getStringValue(0).toLowerCase().contains(text.toLowerCase());
                }
            };
        } catch (PatternSyntaxException e) {
            // Syntax error in regexp pattern. leave unchanged
            return;
        }

        if (getRowSorter() == null) {
            setRowSorter(new TableRowSorter<DefaultTableModel>(model));
        }
        ((TableRowSorter)getRowSorter()).setStringConverter(new TableStringConverter() {
            @Override
            public String toString(TableModel model, int row, int column) {
                // Grouped items match on their own name plus every contained read name, separated
                // by spaces.
                ReadListItem readListItem = (ReadListItem)model.getValueAt(row, column);
                if(readListItem instanceof GroupedReadListItem) {
                    GroupedReadListItem groupedItem = (GroupedReadListItem)readListItem;
                    return groupedItem.getName() + " " + groupedItem.getReads().stream().map(ReadInfo::getName).collect(Collectors.joining(" "));
                }
                return readListItem.getName();
            }
        });
        ((TableRowSorter)getRowSorter()).setRowFilter(rowFilter);
        updatePanel();
    }

    //utilizes the custom editing setup in the readcelleditor when a grouped read item is passed, otherwise does nothing
    public boolean isCellEditable(int row, int column) {
        // Only grouped items open an editor. Plain reads are render-only.
        return getValueAt(row, column) instanceof GroupedReadListItem;
    }

    static private class ReadCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
        private Object editorValue;

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            editorValue = value;
            return ((ReadListItem) value).getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        public Object getCellEditorValue() {
            return editorValue;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Depends on the table being a ReadList to read the hover state that the mouse
            // listeners maintain.
            boolean isHovered = ((ReadList) table).hoveredRow == row;
            return ((ReadListItem) value).getTableCellRendererComponent(table, value, isSelected, hasFocus, isHovered, row, column);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the model and the grouped owner are written. The document and name pattern are not,
        // so a restored list is never a reference delegate.
        out.writeObject(model);
        out.writeObject(toRemoveOnEmpty);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        model = (DefaultTableModel)in.readObject();
        toRemoveOnEmpty = (GroupedReadListItem)in.readObject();
        setModel(model);
        // After restore, the listener and defaults must be reattached because listeners and
        // renderers are not serialized.
        getModel().addTableModelListener(removeOnEmptyListener);
        setDefaults();
    }
}
