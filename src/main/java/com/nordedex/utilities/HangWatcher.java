package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Timer;

/**
 * Watches for Swing hangs.
 *
 * A Swing timer records activity every second. A watcher thread logs when that activity stops being recorded
 * and calls the {@link HangHandler} once the hang timeout is exceeded.
 */
public final class HangWatcher {

    private AtomicLong lastActivity = new AtomicLong();
    private static volatile boolean applicationActive = true;

    /**
     * Records whether one of the program's windows is the active window, so that a hang report
     * tells whether the user was using the program at the time.
     */
    public static void setApplicationActive(boolean active) {
        applicationActive = active;
    }

    public static boolean isApplicationActive() {
        return applicationActive;
    }
    private long hangTimeout;

    /**
     * The timer and the watcher thread start at once; the watcher checks about once a second.
     */
    public HangWatcher(long hangTimeout, final HangHandler handler) {
        setHangTimeout(hangTimeout);
        lastActivity.set(System.currentTimeMillis());

        new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lastActivity.set(System.currentTimeMillis());
            }
        }).start();

        Thread t = new Thread("Hang Watcher") {
            public void run() {
                // Logs once half the timeout has passed and every second after that. Past the full
                // timeout it collects every thread's stack, calls the handler once and stops;
                // there is no later restart of the watch.
                while(true) {
                    long timeSinceLastEvent = System.currentTimeMillis() - lastActivity.get();
                    if(timeSinceLastEvent > HangWatcher.this.hangTimeout / 2) {
                        Logs.info("Program has hung for " + timeSinceLastEvent + " milliseconds. Will generate crash log when time reaches " + HangWatcher.this.hangTimeout);
                    }
                    if(timeSinceLastEvent > HangWatcher.this.hangTimeout) {
                        // it hasn't become responsive, lets just give up
                        String threadInfo = getAllThreadStackTraces();
                        Logs.info("Geneious hung:\n" + threadInfo);
                        
                        Logs.info("Geneious hung (application window " + (applicationActive ? "active" : "not active") + ")");
                        handler.handleHang(threadInfo);
                        break;
                    }
                    //otherwise we are still in an acceptable state
                    try {
                        //pause for a bit
                        sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        // Maximum priority gives the watcher a better chance to run while the event thread is
        // stuck.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * @return The stack traces for all threads currently running in the JVM, formatted as a single String.
     */
    public static String getAllThreadStackTraces() {
        StringBuilder threadInfo = new StringBuilder();
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for(Map.Entry<Thread, StackTraceElement[]> currentEntry : stackTraces.entrySet()) {
            threadInfo.append(formatThreadWithStackTrace(currentEntry.getKey(), currentEntry.getValue()));
        }

        return threadInfo.toString();
    }

    /**
     * @param thread The thread to format
     * @param stackTrace Stack trace of the thread
     * @return Stack trace for thread, formatted to look nicer
     */
    public static String formatThreadWithStackTrace(Thread thread, StackTraceElement[] stackTrace) {
        StringBuilder rtn = new StringBuilder();
        rtn.append("Thread: ");
        rtn.append(thread);
        rtn.append(" " + thread.getState() + " :\n");
        for(StackTraceElement element : stackTrace) {
            rtn.append("\tat ");
            rtn.append(element);
            rtn.append("\n");
        }
        rtn.append("\n");
        return rtn.toString();
    }

    /**
     * Takes effect on the next check because the loop reads the field each pass. The field is not
     * volatile.
     */
    public void setHangTimeout(long timeout) {
        this.hangTimeout = timeout;
    }

    public interface HangHandler {
        /**
         * Called when a Swing hang has been detected. An action can be performed in relation to this health risk to the JVM.
         * @param threads the formatted stack traces of all threads
         */
        void handleHang(String threads);
    }
}
