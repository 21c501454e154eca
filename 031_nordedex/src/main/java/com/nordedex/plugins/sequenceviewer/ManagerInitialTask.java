package com.nordedex.plugins.sequenceviewer;

/**
 * Finishes the manager's initialization after the initial invalidate.
 */
public class ManagerInitialTask implements Runnable {

    public final ManagerInvalidationHandler handler;

    public ManagerInitialTask(ManagerInvalidationHandler handler) {
        this.handler = handler;
    }

    /**
     * Runs later on the event queue, after the initial zoom and layout have been applied.
     */
    public void run() {
        handler.manager.finishInitialization();
    }
}
