package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.plugins.cloud.CloudThreadUtilities;

import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Tracks user activity and emits INACTIVE after the inactivity threshold has passed
 * without any mouse or key press.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>{@link #start()} registers the AWT listener and starts the inactivity timer. In headless JVMs
 *       no listener is registered and the state stays ACTIVE.</li>
 *   <li>{@link #addListener(Consumer)} subscribes to state transitions. Only INACTIVE/ACTIVE
 *       edges trigger callbacks; repeated events while already ACTIVE are collapsed.</li>
 *   <li>{@link #stop()} removes the AWT listener, cancels the pending timer and clears all listeners.</li>
 * </ul>
 *
 * <p>Threading:
 * <ul>
 *   <li>Listener callbacks are dispatched on {@link CloudThreadUtilities}' background threads.</li>
 *   <li>All state transitions are guarded by {@link #lock}</li>
 * </ul>
 */
public class UiActivityMonitor {
    public enum UserActivityState {
        /** User interacted with the UI recently. */
        ACTIVE,
        /** No user interaction for at least the inactivity threshold. */
        INACTIVE
    }

    private static final Duration DEFAULT_INACTIVITY_THRESHOLD = Duration.ofMinutes(30);
    /**
     * Only presses count as activity: onAwtEvent ignores releases, clicks and typed events, so one
     * keystroke resets the timer once.
     */
    private static final long USER_ACTIVITY_EVENT_MASK = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK;

    private final Object lock = new Object();
    private final Duration inactivityThreshold;
    private long lastActivityNanos;
    private CompletableFuture<?> inactivityTimer;
    private UserActivityState activityState = UserActivityState.ACTIVE;
    private boolean running;
    private boolean timerEnabled;
    private boolean awtListenerRegistered;
    private final List<Consumer<UserActivityState>> listeners = new ArrayList<>();
    private final AWTEventListener awtListener = this::onAwtEvent;

    public UiActivityMonitor() {
        this(DEFAULT_INACTIVITY_THRESHOLD, false);
    }

    /**
     * @param monitorWithoutAwt If {@code true}, the inactivity timer is enabled without registering
     *                          an AWT listener, and {@link #start()} does nothing.
     */
    UiActivityMonitor(Duration inactivityThreshold, boolean monitorWithoutAwt) {
        this.inactivityThreshold = inactivityThreshold;
        this.lastActivityNanos = System.nanoTime();
        // With monitorWithoutAwt the monitor counts as already running, so start() returns early
        // and never registers the AWT listener.
        this.timerEnabled = monitorWithoutAwt;
        this.running = monitorWithoutAwt;
    }

    /**
     * Registers the AWT listener and starts the inactivity timer. In headless JVMs nothing is
     * registered, so INACTIVE is never reported there.
     */
    public void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            if (isHeadless()) {
                return;
            }
            timerEnabled = true;
            Toolkit.getDefaultToolkit().addAWTEventListener(awtListener, USER_ACTIVITY_EVENT_MASK);
            awtListenerRegistered = true;
            // Resets the baseline so time spent before start() does not count toward inactivity.
            lastActivityNanos = System.nanoTime();
            ensureTimerScheduled();
        }
    }

    /** Unregisters the AWT listener, clears the inactivity timer and all listeners. */
    public void stop() {
        boolean unregister;
        synchronized (lock) {
            // The listener is removed outside the lock, so this flag is captured first and cleared
            // inside it so only one stop() unregisters.
            unregister = awtListenerRegistered;
            awtListenerRegistered = false;
            running = false;
            timerEnabled = false;
            cancelTimer();
            listeners.clear();
            // Resetting to ACTIVE means a later start() begins active and a fresh INACTIVE edge
            // can fire.
            activityState = UserActivityState.ACTIVE;
        }
        if (unregister) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(awtListener);
        }
    }

    /** Subscribes {@code listener} to state transitions. Duplicate registrations are not deduplicated. */
    public void addListener(Consumer<UserActivityState> listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /** Removes {@code listener} if present. */
    public void removeListener(Consumer<UserActivityState> listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns {@code true} unless the user has been confirmed inactive. In headless mode
     * (where no AWT events ever fire) this always returns {@code true}.
     */
    public boolean isActive() {
        // Read without the lock; the value may lag a concurrent transition.
        return activityState == UserActivityState.ACTIVE;
    }

    /**
     * Records user activity and restarts the inactivity timer if needed.
     * Fires the ACTIVE callback on a background thread on the INACTIVE→ACTIVE edge.
     */
    public void recordActivity() {
        List<Consumer<UserActivityState>> snapshot = null;
        synchronized (lock) {
            lastActivityNanos = System.nanoTime();
            ensureTimerScheduled();
            if (activityState != UserActivityState.ACTIVE) {
                activityState = UserActivityState.ACTIVE;
                // Copied under the lock so listeners added or removed during dispatch do not
                // affect this notification.
                snapshot = List.copyOf(listeners);
            }
        }
        if (snapshot != null) {
            final List<Consumer<UserActivityState>> callbacks = snapshot;
            // Dispatched asynchronously because recordActivity runs on the AWT event thread via
            // onAwtEvent.
            CloudThreadUtilities.schedule(
                    () -> notifyListeners(callbacks, UserActivityState.ACTIVE),
                    0, TimeUnit.MILLISECONDS
            );
        }
    }

    private void onAwtEvent(AWTEvent event) {
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED, KeyEvent.KEY_PRESSED -> recordActivity();
        }
    }

    private void ensureTimerScheduled() {
        // A pending timer already re-checks the latest activity time, so only a missing timer
        // needs scheduling.
        if (!timerEnabled || inactivityTimer != null) {
            return;
        }
        scheduleTimer(inactivityThreshold.toMillis());
    }

    private void scheduleTimer(long delayMillis) {
        cancelTimer();
        inactivityTimer = CloudThreadUtilities.schedule(
                this::checkInactivity,
                Math.max(delayMillis, 1),
                TimeUnit.MILLISECONDS
        );
    }

    private void checkInactivity() {
        List<Consumer<UserActivityState>> snapshot;
        synchronized (lock) {
            if (!timerEnabled || activityState != UserActivityState.ACTIVE) {
                // stop() may have run after this callback got scheduled
                inactivityTimer = null;
                return;
            }
            // Nanos to millis truncates, so up to one millisecond of idle time is dropped; the
            // floor in scheduleTimer keeps the reschedule from being zero.
            long elapsedMillis = (System.nanoTime() - lastActivityNanos) / 1_000_000;
            long remainingMillis = inactivityThreshold.toMillis() - elapsedMillis;
            if (remainingMillis > 0) {
                // activity was recorded since this timer was scheduled
                scheduleTimer(remainingMillis);
                return;
            }
            // The timer is cleared rather than rescheduled, so no further check runs until
            // recordActivity schedules one again.
            activityState = UserActivityState.INACTIVE;
            inactivityTimer = null;
            snapshot = List.copyOf(listeners);
        }
        // Runs outside the lock on the timer's own thread, so a listener that calls back into this
        // monitor cannot deadlock.
        notifyListeners(snapshot, UserActivityState.INACTIVE);
    }

    private void cancelTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel(false);
            inactivityTimer = null;
        }
    }

    private static boolean isHeadless() {
        return Geneious.isHeadless() || GraphicsEnvironment.isHeadless();
    }

    private static void notifyListeners(List<Consumer<UserActivityState>> snapshot, UserActivityState state) {
        for (Consumer<UserActivityState> listener : snapshot) {
            listener.accept(state);
        }
    }
}
