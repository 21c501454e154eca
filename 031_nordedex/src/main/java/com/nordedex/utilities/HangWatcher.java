/*
 * Detects a stalled Swing event dispatch thread by having a Swing Timer stamp lastActivity each
 * second on that thread while a separate watcher thread checks how stale the stamp is. The watcher
 * polls once a second, logs a warning on each poll once the gap passes half the timeout, and on
 * passing the full timeout builds a dump of every thread, hands it to the handler on the watcher
 * thread and stops.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Timer;

/**
 * Watches the Swing event dispatch thread and reports a dump of all threads when it stops responding for too long
 */
public class HangWatcher {
    public static interface HangHandler {
        void onHang(String threadDump);
    }

    /**
     * Written by the timer on the event dispatch thread and read by the watcher thread.
     */
    private AtomicLong lastActivity = new AtomicLong();
    private long timeoutMillis;
    
    public HangWatcher(long timeoutMillis, final HangHandler handler) {
        setTimeoutMillis(timeoutMillis);
        //Treat construction as the most recent activity
        lastActivity.set(System.currentTimeMillis());
        // Swing Timer callbacks run on the event dispatch thread, so the stamp stops advancing
        // exactly when that thread is blocked.
        new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                lastActivity.set(System.currentTimeMillis());
            }
        }).start();;
            
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    long timeSinceLastActivity = System.currentTimeMillis() - lastActivity.get();
                    // With a 10000 ms timeout, warnings start once the gap exceeds 5000 ms and the
                    // dump follows after 10000 ms.
                    if(timeSinceLastActivity > HangWatcher.this.timeoutMillis/2) {
                        Logs.warning("Program has hung for " + timeSinceLastActivity + " milliseconds. Will generate crash log when time reaches " + HangWatcher.this.timeoutMillis);
                    }
                    if (timeSinceLastActivity > HangWatcher.this.timeoutMillis) {
                        String threadDump = dumpAllThreads();
                        handler.onHang(threadDump);
                        // The handler is called at most once; the loop then ends, as it also does
                        // on an interrupt during sleep.
                        break;
                    }
                    try {
                        //noinspection BusyWait
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "Hang Watcher");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Each thread appears as a Thread: line followed by one tab-indented at line per stack frame
     * and a blank line.
     */
    public static String dumpAllThreads() {
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            builder.append("Thread: ");
            builder.append(thread);
            builder.append(":\n");
            StackTraceElement[] stackTrace = entry.getValue();
            for(StackTraceElement stackTraceElement : stackTrace) {
                builder.append("\tat ");
                builder.append(stackTraceElement);
                builder.append("\n");
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

}
