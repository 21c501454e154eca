/*
 * Runnable that applies a status text and flashing flag to a status bar. run does not set the
 * status itself: it queues another runnable on the context's event queue, so setStatus happens
 * only on a later pass of that queue.
 */
package com.nordedex.plugins.sequenceviewer;

class StatusUpdateRunnable implements Runnable {

    final StatusBar statusBar;
    final String text;
    final boolean flashing;

    StatusUpdateRunnable(StatusBar statusBar, String text, boolean flashing) {
        this.statusBar = statusBar;
        this.text = text;
        this.flashing = flashing;
    }

    @Override
    public void run() {
        statusBar.context.eventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                statusBar.setStatus(text, flashing);
            }
        });
    }

}
