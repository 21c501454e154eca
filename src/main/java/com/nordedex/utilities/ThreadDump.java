package com.nordedex.utilities;

/**
 * Describes what the threads of the program are doing, for problem reports.
 */
public class ThreadDump {

    private ThreadDump() {
    }

    /**
     * @return every live thread with its stack trace, as text
     */
    public static String getRunningThreads() {
        return HangWatcher.getAllThreadStackTraces();
    }
}
