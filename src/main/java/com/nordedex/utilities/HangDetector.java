package com.nordedex.utilities;

import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Timer;

/**
 * Watches the Swing event dispatch thread and reports when it has not responded for longer than a
 * timeout. Each hang is reported once: first {@link Listener#reportHang()}, then
 * {@link Listener#reportHang(String)} with the stacks of all threads.
 */
public class HangDetector {

    /**
     * Told about hangs, on the detector's own thread.
     */
    public interface Listener {
        void reportHang();

        void reportHang(String threadDump);
    }

    private final long timeoutMillis;
    private final Listener listener;
    private final AtomicLong lastResponse = new AtomicLong();
    private final Timer heartbeat;
    private Thread watcher;

    public HangDetector(long timeoutMillis, Listener listener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
        heartbeat = new Timer(1000, e -> lastResponse.set(System.currentTimeMillis()));
    }

    /**
     * Starts or stops watching.
     */
    public synchronized void setEnabled(boolean enabled) {
        if (enabled && watcher == null) {
            lastResponse.set(System.currentTimeMillis());
            heartbeat.start();
            watcher = new Thread(this::watch, "Hang Detector");
            watcher.setDaemon(true);
            watcher.setPriority(Thread.MAX_PRIORITY);
            watcher.start();
        } else if (!enabled && watcher != null) {
            heartbeat.stop();
            watcher.interrupt();
        }
    }

    /**
     * Waits up to maximumMillis for the watching thread to end after watching was switched off.
     */
    public void awaitStop(int maximumMillis) {
        Thread thread;
        synchronized (this) {
            thread = watcher;
        }
        if (thread == null) {
            return;
        }
        try {
            thread.join(maximumMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (watcher == thread && !thread.isAlive()) {
                watcher = null;
            }
        }
    }

    private void watch() {
        boolean reported = false;
        while (!Thread.currentThread().isInterrupted()) {
            boolean hung = System.currentTimeMillis() - lastResponse.get() > timeoutMillis;
            if (hung && !reported) {
                reported = true;
                listener.reportHang();
                listener.reportHang(HangWatcher.getAllThreadStackTraces());
            } else if (!hung) {
                reported = false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
