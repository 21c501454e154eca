/*
 * Runs retrieve-result tasks one at a time, in the order they were enqueued, on a dedicated thread
 * that the constructor starts. The pending list is the only shared state, and every access to it
 * is synchronized on the list. The thread drains everything pending, then sleeps a second before
 * checking again, and it exits only when a task returns ABORT.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.LinkedList;

import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

class CallbackQueue {
    private final LinkedList<CallbackTask> pending = new LinkedList<CallbackTask>();

    CallbackQueue() {
        new Thread("Execute all callback methods in response to retrieveDocument() RPC") {
            @Override
            public void run() {
                while(true) {
                    boolean empty;
                    synchronized (pending) {
                        empty = pending.isEmpty();
                    }

                    //send each action to client in order
                    while(!empty) {
                        CallbackTask next;
                        synchronized (pending) {
                            // The lock is released while the task runs, so enqueue can add tasks
                            // during a slow send.
                            next = pending.removeFirst();
                        }

                        //kills the worker thread
                        if(next.execute() == Action.ABORT) {
                            return;
                        }

                        synchronized (pending) {
                            empty = pending.isEmpty();
                        }
                    }

                    ThreadUtilities.sleep(1000);
                }
            }
        }.start();
    }

    void enqueue(CallbackTask task) {
        synchronized (pending) {
            pending.add(task);
        }
    }
}
