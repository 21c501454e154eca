/*
 * Rethrows a captured viewer-creation failure, wrapped in a RuntimeException, on its own named
 * thread. It therefore surfaces as that thread's uncaught exception instead of the caller's.
 */
package com.nordedex.iseek.application;

class ViewerCrashThread extends Thread {
    final Throwable cause;
    final ViewerWarmupRunnable owner;

    ViewerCrashThread(ViewerWarmupRunnable owner, String name, Throwable cause) {
        super(name);
        this.owner = owner;
        this.cause = cause;
    }

    @Override
    public void run() {
        throw new RuntimeException(this.cause);
    }
}
