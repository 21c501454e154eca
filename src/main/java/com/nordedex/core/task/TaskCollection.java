package com.nordedex.core.task;

/**
 * Exposes a sequence of tasks with a count and indexed accessor
 *
 *
 */
public interface TaskCollection {

    /**
     * Gets the size of the task collection
     *
     * @return the number of tasks in the collection
     */
    public int size();

    /**
     * Gets the nth task
     *
     * @param n The index of the task to retrieve
     * @return the task
     */
    public Task get(int n);
}
