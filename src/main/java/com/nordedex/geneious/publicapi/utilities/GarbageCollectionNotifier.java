package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a task once an object has been garbage collected. Tasks run one at a time on a single daemon
 * thread, so they should be short. A task must not refer to its object, or the object can never be
 * collected.
 */
public class GarbageCollectionNotifier {

    private static final Logger logger = Logger.getLogger(GarbageCollectionNotifier.class.getName());

    private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    /**
     * Keeps the references themselves reachable until their objects are collected.
     */
    private static final Set<TaskReference> pending = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<TaskReference, Boolean>()));

    static {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Reference<?> reference;
                    try {
                        reference = queue.remove();
                    } catch (InterruptedException e) {
                        return;
                    }
                    TaskReference taskReference = (TaskReference) reference;
                    pending.remove(taskReference);
                    try {
                        taskReference.task.run();
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Garbage collection task failed", e);
                    }
                }
            }
        }, "GarbageCollectionNotifier");
        thread.setDaemon(true);
        thread.start();
    }

    private GarbageCollectionNotifier() {
    }

    /**
     * Arranges for task to run (on a background thread) after object has been garbage collected.
     *
     * @param object the object to watch
     * @param task   the task to run; it must not hold a reference to object
     */
    public static void add(Object object, Runnable task) {
        pending.add(new TaskReference(object, task));
    }

    private static final class TaskReference extends PhantomReference<Object> {
        private final Runnable task;

        TaskReference(Object referent, Runnable task) {
            super(referent, queue);
            this.task = task;
        }
    }
}
