package com.nordedex.utilities;

/*
A Runnable that can throw an exception.
*/
public interface RunnableWithException {
    /**
     * Like Runnable.run, but any exception, checked or not, passes to the caller.
     */
    void run() throws Exception;
}
