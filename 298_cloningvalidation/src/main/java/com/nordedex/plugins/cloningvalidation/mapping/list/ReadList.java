package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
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
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.table.TableStringConverter;

/**
 * A table which stores a list of ReadListItems one per row.
 */
public class ReadList extends JTable implements Externalizable{

    private DefaultTableModel model;
    private int hoveredRow = -1;

    private AnnotatedPluginDocument document;
    private Pattern namePattern;
    private GroupedReadListItem toRemoveOnEmpty;

    /**
     * Runs on every model change once a group is registered; when this list has emptied, the group
     * that owns it is taken out of its parent list, otherwise the parent is only resized to fit.
     */
    private final TableModelListener removeOnEmptyListener = e -> {
        if(toRemoveOnEmpty == null || toRemoveOnEmpty.getParentPanel() == null){
            return;
        }
        final ReadList parentPanel = toRemoveOnEmpty.getParentPanel();
        if(getAllItems().isEmpty()) {
            MappingManager.removeItem(parentPanel, toRemoveOnEmpty);
            parentPanel.updatePanel();
        }else{
            parentPanel.updatePanel();
        }
    };

    /**
     * Default constructor with no information.
     * required in externalization
     */
    public ReadList(){

    }

    /**
     * Create a new list providing a reference document to use in the list.
     * @param apd The {@link AnnotatedPluginDocument} which is referenced in the list.
     */
    public ReadList(AnnotatedPluginDocument apd){
        // Starts with no rows; the document and name pattern are set afterwards, so a list built
        // any other way reports an empty Optional for both.
        this(Collections.emptyList());
        this.document = apd;
        this.namePattern = new Pattern(apd.getName());
    }

    /**
     * Create a new list with some initial reads.
     * @param initialReadsInList The initial reads to put in the new list.
     */
    public ReadList(List<ReadListItem> initialReadsInList){
        super();
        Object[] headers = new Object[]{"Read List"};

        model = new DefaultTableModel(headers, 0);

        for(ReadListItem item : initialReadsInList){
            model.addRow(new Object[]{item});
        }

        // The model must be installed before setDefaults, which configures column 0 and fails if
        // the model has no columns.
        setModel(model);

        setDefaults();
    }

    public Optional<AnnotatedPluginDocument> getDocument(){
        return Optional.ofNullable(document);
    }

    public AnnotatedPluginDocument getDocumentOrThrow(){
        return Optional.ofNullable(document)
                .orElseThrow(() -> new IllegalStateException("Reference does not contain a document"));
    }

    public Optional<Pattern> getNamePattern(){
        return Optional.ofNullable(namePattern);
    }

    public Pattern getNamePatternOrThrow(){
        return Optional.ofNullable(namePattern)
                .orElseThrow(() -> new IllegalStateException("Reference does not contain a name pattern"));
    }

    /**
     * The listener is added on each call, so calling this twice registers it twice and runs the
     * empty check twice per change.
     */
    public void setReadListItemToRemoveOnEmpty(GroupedReadListItem readItem){
        toRemoveOnEmpty = readItem;
        getModel().addTableModelListener(removeOnEmptyListener);
    }

    private void setDefaults(){
        //select the only column.
        TableColumnModel columnModel = getColumnModel();

        ReadCellEditor editor = new ReadCellEditor();

        columnModel.getColumn(0).setCellRenderer(editor);
        columnModel.getColumn(0).setCellEditor(editor);

        columnModel.getColumn(0).setPreferredWidth(300);

        // Rows are a fixed 6 pixels taller than a read; updatePanel may later grow individual rows
        // to fit their renderer.
        setRowHeight(ReadInfo.READ_HEIGHT + 6);

        setTableHeader(null);
        setRowMargin(CloningSizes.getRowMargin());
        setBorder(null);
        setFillsViewportHeight(true);

        setOpaque(false);

        //mouse move listener to change the visibility of the name editing icon if the mouse is hovering over a particular row.
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int previous = hoveredRow;
                // Yields -1 when the pointer is below the last row, which showGroupNameEditIcon
                // ignores.
                hoveredRow = rowAtPoint(e.getPoint());
                if(previous != hoveredRow) {

                    // The new row is switched on before the old one is switched off; when
                    // toRemoveOnEmpty is set both calls only turn the owning group's icon on.
                    showGroupNameEditIcon(hoveredRow, true);
                    showGroupNameEditIcon(previous, false);
                    repaint();
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                for(int i=0;i < getRowCount();i++){
                    showGroupNameEditIcon(i, false);
                }
                hoveredRow = -1;
                repaint();
            }
        });

        setTransferHandler(new ReadListTransferHandler(this));

        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT_ROWS);

        // Every selection interval is added to the current selection rather than replacing it, and
        // re-selecting a single selected row deselects it, so plain clicks act as toggles.
        setSelectionModel(new DefaultListSelectionModel(){

            @Override
            public void setSelectionInterval(int index0, int index1) {
                //If a single index is already selected, unselect it.
                //Otherwise keep the current selection and add a new selection interval.
                if(isSelectedIndex(index0) && index0 == index1) {
                    super.removeSelectionInterval(index0, index1);
                } else {
                    super.addSelectionInterval(index0, index1);
                }
            }

            @Override
            public void setValueIsAdjusting(boolean isAdjusting) {
                // Adjusting flags are swallowed, so listeners never see an adjusting event and
                // each change refreshes at once.
                return;
            }

        });

        getSelectionModel().addListSelectionListener(e -> {
            MappingManager.fireListRefreshed(this);
        });

        // Runs during construction and again after readExternal.
        requestFocus();
    }

    private void showGroupNameEditIcon(int row, boolean on) {
        if(toRemoveOnEmpty != null){
            toRemoveOnEmpty.toggleEditIcon(true);
            return;
        }
        // Guards against the -1 "no row" value used by hoveredRow and against stale rows after
        // removals.
        if(row == -1 || row >= getModel().getRowCount()) {
            return;
        }
        ReadListItem readItemAt = getReadItemAt(row);
        if(readItemAt instanceof GroupedReadListItem){
            ((GroupedReadListItem) readItemAt).toggleEditIcon(on);
        }
    }

    /**
     * Get a ReadListItem in the table at the given index.
     * @param index The index to return the list item from.
     * @return The ReadListItem.
     */
    public ReadListItem getReadItemAt(int index){
        return (ReadListItem) getValueAt(index, 0);
    }

    /**
     * Gets all items in the panel.
     * @return A list containing all ReadListItems in this panel.
     */
    public List<ReadListItem> getAllItems(){
        List<ReadListItem> list = new ArrayList<>();
        for(int i=0;i < getModel().getRowCount();i++){
            list.add((ReadListItem) getModel().getValueAt(i, 0));
        }
        return list;
    }

    /**
     * Gets all selected items in the panel.
     * @return A list containing all selected ReadListItems in this panel.
     */
    public List<ReadListItem> getAllSelectedItems(){
        List<ReadListItem> list = new ArrayList<>();
        for(int i=0;i < getModel().getRowCount();i++){
            if(getSelectionModel().isSelectedIndex(i)) {
                list.add((ReadListItem) getModel().getValueAt(i, 0));
            }
        }
        return list;
    }

    @Override
    public boolean isCellSelected(int row, int column) {
        //if we are checking for canStartDrag then return true.
        if(Thread.currentThread().getStackTrace()[2].getMethodName().equals("canStartDrag")) {
            return true;
        }
        return super.isCellSelected(row, column);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Both increments are a fixed 10 pixels whatever the orientation or direction.
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    /**
     * add a new ReadListItem to the model and set its parent container
     * @param rw The item to add.
     */
    public void addReadItem(ReadListItem rw){
        rw.setParentContainer(this);
        model.addRow(new Object[]{rw});
    }

    /**
     * Add a new ReadListItem to the model at the given index and set its parent container
     * @param rw The item to add.
     * @param index The index to add the item to.
     */
    public void addReadItem(ReadListItem rw, int index) {
        rw.setParentContainer(this);
        model.insertRow(index, new Object[]{rw});
    }

    /**
     * Called when any in line editing should stop. Namely this is any name editing
     * which is done in this list.
     */
    public void stopEditing(){
        if(isEditing()) {
            getCellEditor().cancelCellEditing();
        }
    }

    /**
     * Remove an item from the model based on the index.
     * @param readIndex Index of an item to remove.
     */
    public void removeReadItem(int readIndex){
        model.removeRow(readIndex);
    }

    /**
     * Remove all items in this list.
     */
    public void removeAllReadItems() {
        int rowCount = getModel().getRowCount();
        // Always removes index 0 because each removal shifts the remaining rows up; the count is
        // read once beforehand.
        for(int i=0; i < rowCount; i++){
            removeReadItem(0);
        }
    }

    /**
     * Removes all selected items from the panel.
     */
    public void removeSelectedReadItems(){
        int[] selectedRows = getSelectedRows();
        // Walks the selection backwards so earlier removals do not shift the indices still to be
        // removed; each view index is mapped to the model since a filter may be active.
        for(int i = selectedRows.length - 1; i > -1; i--){
            removeReadItem(convertRowIndexToModel(selectedRows[i]));
        }
    }


    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        super.changeSelection(rowIndex, columnIndex, toggle, extend);
        repaint();
    }

    /**
     * Gets the first index of the given item. -1 if the item is not in the list.
     * @param readItem The item to get the index of.
     * @return The index of the given item or -1 if the item is not in the list.
     */
    public int indexOf(ReadListItem readItem) {
        for(int i=0;i < getRowCount();i++){
            // Compares by identity, not equals, so an equal but distinct item gives -1. Indices
            // are view rows.
            if(getValueAt(i, 0) == readItem){
                return i;
            }
        }
        return -1;
    }

    @Override
    public ListSelectionModel getSelectionModel() {
        return super.getSelectionModel();
    }

    /**
     * Updates the panel to try and resize all items in the list to the correct size and
     * to then re-render all renderers assigned to this table.
     */
    public void updatePanel() {
        boolean heightChanged = false;
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            int rowHeight = getRowHeight();
            for (int columnIndex = 0; columnIndex < getColumnCount(); columnIndex++) {
                TableCellRenderer cellRenderer = getCellRenderer(rowIndex, columnIndex);
                Component comp = prepareRenderer(cellRenderer, rowIndex, columnIndex);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
            }

            // Height is only written when it differs, because setRowHeight itself triggers a
            // resize and repaint.
            if (getRowHeight(rowIndex) != rowHeight) {
                heightChanged = true;
                setRowHeight(rowIndex, rowHeight);
            }
        }

        // When no row height changed, nothing else would cause a repaint, so it is forced here.
        if (!heightChanged) {
            revalidate();
            repaint();
        }
    }

    /**
     * Sort this read lists contents with the given comparator.
     * @param comparator The comparator to sort the list with.
     */
    public void sort(Comparator<ReadListItem> comparator){
        //get a copy of the array
        List<ReadListItem> allItems = getAllItems();
        //sort the copy
        allItems.sort(comparator);
        //temporarily remove the re-entrant behaviour
        getModel().removeTableModelListener(removeOnEmptyListener);
        //remove all items from the model.
        removeAllReadItems();
        //re-add the behaviour
        getModel().addTableModelListener(removeOnEmptyListener);

        //iterate over the sorted copy and re-add the items to the model.
        allItems.forEach(this::addReadItem);
        //update the panel only now, one refresh per read is a lot.
        updatePanel();
    }

    /**
     * Add a filter to this read list for the given text.
     * @param text The text to filter the list by.
     */
    public void filter(String text){
        // An empty text clears any existing filter; the sorter itself is kept.
        if(text.isEmpty()) {
            if(getRowSorter() != null) {
                ((TableRowSorter<?>) getRowSorter()).setRowFilter(null);
            }
            return;
        }

        RowFilter<DefaultTableModel, Integer> rowFilter;
        try {
            rowFilter = new RowFilter<DefaultTableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    // Matching is a case-insensitive substring test on the converter's text, so it
                    // never throws PatternSyntaxException and the catch is not reached.
                    return entry.getStringValue(0).toLowerCase().contains(text.toLowerCase());
                }
            };
        } catch (PatternSyntaxException e) {
            return;
        }
        if(getRowSorter() == null) {
            setRowSorter(new TableRowSorter<>(model));
        }

        ((TableRowSorter<?>) getRowSorter()).setStringConverter(new TableStringConverter(){

            @Override
            public String toString(TableModel model, int row, int column) {
                ReadListItem valueAt = (ReadListItem) model.getValueAt(row, column);
                if(valueAt instanceof GroupedReadListItem){
                    GroupedReadListItem item = (GroupedReadListItem) valueAt;
                    // For a group the searchable text is the group name followed by every read
                    // name, separated by spaces, so a group matches when any of its reads does,
                    // e.g. "G1 readA readB" matches "reada".
                    return item.getName() + " " + item.getReads().stream().map(ReadInfo::getName).collect(Collectors.joining(" "));
                }
                return valueAt.getName();
            }

        });
        ((TableRowSorter<DefaultTableModel>) getRowSorter()).setRowFilter(rowFilter);

        updatePanel();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return getValueAt(row, column) instanceof GroupedReadListItem;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Written in this order and read back in the same order by readExternal.
        out.writeObject(model);
        out.writeObject(toRemoveOnEmpty);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        model = (DefaultTableModel) in.readObject();
        toRemoveOnEmpty = (GroupedReadListItem) in.readObject();
        setModel(model);
        // The listener is attached unconditionally here, even when toRemoveOnEmpty was null.
        getModel().addTableModelListener(removeOnEmptyListener);
        setDefaults();
    }

    /**
     * One shared instance both renders and edits every cell, delegating to the item itself.
     */
    private static class ReadCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

        /**
         * The value currently held by the editor
         */
        private Object editorValue;

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            editorValue = value;
            ReadListItem item = (ReadListItem) value;
            return item.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        @Override
        public Object getCellEditorValue() {
            return editorValue;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Lets each item draw its hover state from the row the mouse last moved over.
            final boolean isHovered = ((ReadList)table).hoveredRow == row;
            ReadListItem item = (ReadListItem) value;
            return item.getTableCellRendererComponent(table, value, isSelected, hasFocus, isHovered, row, column);
        }
    }

}
