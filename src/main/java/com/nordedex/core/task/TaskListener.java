package com.nordedex.core.task;

/**
 * Interface to allow observation of Tasks
 *
 *
 */
public interface TaskListener {

    /**
     * Fired when started
     */
    void onStarted();

    /**
     * Fired when the task fails
     */
    void onFailed(String internalMessage);

    /**
     * Fired when interrupted
     */
    void onInterrupted();

    /**
     * Fired when the task is complete.
     */
    void onCompleted(String outputMessage);

    /**
     * Fired when the task reports intermediate progress
     * @param progressMessage the progress message
     */
    void onProgress(String progressMessage);

}
