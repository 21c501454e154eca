/*
 * Callback shaped like Runnable whose run method may throw the checked exception type Ex.
 */
package com.nordedex.plugins.luma;

public interface RunnableWithException<Ex extends Exception> {
    void run() throws Ex;
}
