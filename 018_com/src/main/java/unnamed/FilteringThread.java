package unnamed;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.FilterList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.SortedList1_6OnThread;

public class FilteringThread extends Thread {

    private FilterList1_6OnThread filterList;
    private SortedList1_6OnThread sortedList;
    private final MatcherChange pendingChange = new MatcherChange();
    private boolean changing = false;

    /**
     * lock that prevents concurrent access to the table if it is in use
     */
    private TableLock tableLock;

    /**
     *
     * @param filterList the list to change its filtering pattern on
     * @param sortedList used to determine when the filtered list is no longer needed
     * @param tableLock lock that prevents concurrent access to the table if it is in use
     */
    public FilteringThread(FilterList1_6OnThread filterList, SortedList1_6OnThread sortedList, TableLock tableLock) {
        super(".FilteringThread");
        this.filterList = filterList;
        this.sortedList = sortedList;
        this.tableLock = tableLock;
    }

    public boolean isBusy() {
        synchronized (pendingChange) {
            // Counts as busy while a change is queued or running.
            return !pendingChange.isCleared() || changing;
        }
    }

    @Override
    public void run() {
        // Polls every 500 ms. requestChange interrupts the sleep so a queued change starts at
        // once.
        while (!sortedList.isNoLongerViewed()) {
            try {
                sleep(500);
            } catch (InterruptedException e) { }

            processPendingChanges();
        }
        ActivityLog.log("exiting filtering thread");
    }

    private void processPendingChanges() {
        //quickly check if there are pending changes
        boolean processChanges;
        // The pending change is checked first, so the table lock is taken only when there is work.
        synchronized (pendingChange) {
            processChanges = !pendingChange.isCleared();
        }

        if(processChanges) {
            // The lock is held across the whole batch, including changes queued while one runs.
            tableLock.lock();
            try {
                while (processChanges) {
                    MatcherChange changeToMakeNow = new MatcherChange();
                    // Copy out and clear under the monitor. A request arriving meanwhile queues a
                    // new change instead of altering the running one, and only the latest queued
                    // request survives.
                    synchronized (pendingChange) {
                        // take the pending change and clear it
                        changeToMakeNow.copyFrom(pendingChange);
                        pendingChange.clear();
                        // Set before the monitor is released, so a request arriving now cancels
                        // the running change instead of hiding the table again.
                        changing = true;
                    }
                    if(!changeToMakeNow.isCleared()) {
                        filterList.changeMatcher(changeToMakeNow);

                        synchronized (pendingChange) {
                            changing = false;

                            //look for more changes
                            processChanges = !pendingChange.isCleared();

                            // show the table again once no further change is waiting
                            if(!processChanges) {
                                // The table is shown only once no further change is waiting.
                                filterList.showTablePanel();
                                processChanges = false;
                            }

                        }
                    }
                }
            }finally{
                // Releases the lock even if changeMatcher throws.
                tableLock.unlock();
            }
        }

    }

    /**
     * Cancels a change in progress, or hides the table if none is running, and queues the given change.
     */
    public void requestChange(MatcherChange change) {
        synchronized (pendingChange) {
            // While a change runs the table is already hidden, so only a cancel is needed.
            if (changing) {
                cancelOperation();
            } else {
                filterList.hideTablePanel();
            }
            pendingChange.copyFrom(change);
        }
        interrupt();
    }

    private void cancelOperation() {
        filterList.getFilteringOperationState().setCancelled(true);
    }

    public MatcherChange getPendingChange() {
        return pendingChange;
    }
}
