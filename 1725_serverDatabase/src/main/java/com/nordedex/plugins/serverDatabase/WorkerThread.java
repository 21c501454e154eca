/*
 * Thread that, when run, flushes the owning task's outer pool at the current server time.
 */
package com.nordedex.plugins.serverDatabase;

class WorkerThread extends Thread {
    final Task owner;

    WorkerThread(Task task, String name) {
        super(name);
        this.owner = task;
    }

    @Override
    public void run() {
        owner.outer.pool.flush(owner.outer.getServerTime());
    }
}
