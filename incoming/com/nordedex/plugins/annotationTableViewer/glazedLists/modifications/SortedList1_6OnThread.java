package com.nordedex.plugins.annotationTableViewer.glazedLists.modifications;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import com.nordedex.plugins.annotationTableViewer.AnnotationTableJPanel;

import unnamed.TableLock;

/**
 * The sorted rows of the annotation table: a view of its source in the order chosen by the table's
 * comparator chooser. Also tells the table's worker threads when the table is no longer viewed.
 */
public class SortedList1_6OnThread<E> extends TransformedList<E, E> {
    private final SortedList<E> sortedList;
    private volatile boolean noLongerViewed = false;
    private FilterList1_6OnThread<E> filterList;
    private TableComparatorChooserDev<E> comparatorChooser;

    public SortedList1_6OnThread(EventList<E> source, AnnotationTableJPanel tablePanel, TableLock tableLock) {
        this(new SortedList<E>(source, null));
    }

    private SortedList1_6OnThread(SortedList<E> sortedList) {
        super(sortedList);
        this.sortedList = sortedList;
        sortedList.addListEventListener(this);
    }

    /** @return the sorted list whose comparator decides the order */
    public SortedList<E> getSortedList() {
        return sortedList;
    }

    public void setFilterList(FilterList1_6OnThread<E> filterList) {
        this.filterList = filterList;
    }

    public void setTableComparatorChooserDev(TableComparatorChooserDev<E> comparatorChooser) {
        this.comparatorChooser = comparatorChooser;
    }

    /** @return the thread still adding rows, or null: rows are added on the caller's thread */
    public Thread getAddingThread() {
        return null;
    }

    public boolean isNoLongerViewed() {
        return noLongerViewed;
    }

    public void setNoLongerViewed(boolean noLongerViewed) {
        this.noLongerViewed = noLongerViewed;
    }

    @Override
    protected boolean isWritable() {
        return true;
    }

    @Override
    public void listChanged(ListEvent<E> listChanges) {
        updates.forwardEvent(listChanges);
    }
}
