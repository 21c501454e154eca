/*
 * Applies filter changes on a background thread. Callers post a FilterState with setState, and the
 * thread wakes every half second or on interrupt. It copies and clears the pending state under its
 * monitor and passes the copy to the filter list's changeMatcher while holding the shared
 * ExclusiveLock. States posted during an apply are handled by the inner loop before the lock is
 * released, and the table panel is shown again only when no newer state waits. The loop ends once
 * the sorted list is no longer viewed.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.FilterList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.SortedList1_6OnThread;

/**
 * A thread that periodically updates the set of matchers applied to the table.
 * Allows for non-blocking GUI interaction for slow filters.
 */
@SuppressWarnings({"ClassExtendsConcreteCollection"})
public class FilteringThread extends Thread {
    private final FilterState pendingState = new FilterState();
    private SortedList1_6OnThread sortedList;
    private FilterList1_6OnThread filterList;
    // True while a copied state is being applied; without it, hasPendingState would report idle as
    // soon as pendingState was cleared.
    private boolean applying = false;
    private ExclusiveLock lock;

    // The first argument is the list that receives matchers, and the second is the list whose
    // viewing status ends the thread.
    public FilteringThread(FilterList1_6OnThread baseList, SortedList1_6OnThread filterList, ExclusiveLock lock) {
        super(".FilteringThread");
        this.filterList = baseList;
        this.sortedList = filterList;
        this.lock = lock;
    }

    public boolean hasPendingState() {
        synchronized(pendingState) {
            return !pendingState.isEmpty() || applying;
        }
    }

    @Override
    public void run() {
        while (!sortedList.isNoLongerViewed()) {
            try {
                // setState interrupts this sleep, so a posted state is applied at once instead of
                // after the full delay.
                sleep(500L);
            }
            catch (InterruptedException e) {
                //do nothing
            }

            applyPendingState();
        }
        Logs.info("exiting filtering thread");
    }


    private void applyPendingState() {
        boolean hasChange;
        synchronized(pendingState) {
            hasChange = !pendingState.isEmpty();
        }
        if(hasChange) {
            // wait until the lock is free
            lock.acquireWhenFree();
            try  {
                while(hasChange){
                    FilterState stateCopy = new FilterState();
                    synchronized(pendingState) {
                        stateCopy.copyFrom(pendingState);
                        // Clearing before applying means a setState arriving during changeMatcher
                        // leaves a non-empty pendingState, which the loop then picks up.
                        pendingState.reset();
                        applying = true;
                    }
                    if(!stateCopy.isEmpty()) {


                        filterList.changeMatcher(stateCopy);

                        synchronized(pendingState) {
                            applying = false;
                            // The panel is shown only after the latest state is applied; newer
                            // input loops again with the lock still held.
                            hasChange = !pendingState.isEmpty();
                            if(!hasChange) {
                                filterList.showTablePanel();
                            }
                        }
                    }
                }
            }
            finally {
                // Releases the lock in finally, so a failing changeMatcher does not block later
                // filtering.
                lock.unlock();
            }
        }
    }

    public void setState(FilterState pendingState) {
        synchronized(this.pendingState) {
            // While an apply runs, the new state only marks the operation busy; otherwise the
            // table panel is hidden until the filter is applied.
            if(applying) {
                markFilteringBusy();
            }else{
                //hide the filter table whilst it is being edited
                filterList.hideTablePanel();
            }
            this.pendingState.copyFrom(pendingState);
        }
        interrupt();              // wake the thread to process the new state
    }

    private void markFilteringBusy() {
        filterList.getFilteringOperationState().setValue(true);
    }

    // Returns the shared pending object itself, not a copy.
    public FilterState getPendingState() {
        return pendingState;
    }
}
