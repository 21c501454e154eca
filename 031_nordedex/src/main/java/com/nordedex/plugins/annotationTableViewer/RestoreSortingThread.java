/*
 * Waits in a_16.joinSortingThread and then sets a_16's restoring-sort flag back to false, ending
 * the window TableLoadingThread opened before initialising a_8.
 */
package com.nordedex.plugins.annotationTableViewer;

class RestoreSortingThread extends Thread {
    final TableLoadingThread thread;

    RestoreSortingThread(TableLoadingThread thread, String threadName) {
        super(threadName);
        this.thread = thread;
    }

    public void run() {
        thread.parent.a_16.joinSortingThread(); // wait for the sorting thread
        thread.parent.a_16.setRestoringSort(false);
    }
}
