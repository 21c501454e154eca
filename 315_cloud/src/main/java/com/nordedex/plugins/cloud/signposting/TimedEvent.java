package com.nordedex.plugins.cloud.signposting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Represents a thread-local measurable bit of time
 */
public final class TimedEvent {
    /**
     * Guards the timing, attributes and phases, which may be touched from threads other than the
     * creating one.
     */
    private final Object lock;
    /**
     * The timestamp in ticks of when this event was created
     */
    public final long startTicks;
    /**
     * Non-unique user-facing description of the event
     */
    public final String name;
    /**
     * Optional category, shown as the annotation type. May be null.
     */
    @Nullable
    public final String category;
    private final Map<String, String> attributes;
    /**
     * The ID of the thread on which the event was created
     */
    public final long threadId;
    public final String threadName;
    private final EventTimes timing;
    private final List<Phase> phases;
    /**
     * The phase being measured right now
     */
    @Nullable
    private Phase currentPhase;

    public TimedEvent(long threadId, String threadName, long startTicks, String name, @Nullable String category) {
        lock = new Object();
        attributes = new HashMap<>();
        phases = new ArrayList<>();
        currentPhase = null;
        this.threadId = threadId;
        this.threadName = threadName;
        this.startTicks = startTicks;
        this.name = name;
        this.category = category;
        this.timing = new EventTimes();
    }

    public void putAttribute(String name, String value) {
        synchronized (lock) {
            attributes.put(name, value);
        }
    }

    /**
     * Only the name is used; the value argument is ignored.
     */
    public void removeAttribute(String name, String value) {
        synchronized (lock) {
            attributes.remove(name);
        }
    }

    public Map<String, String> getAttributes() {
        synchronized (lock) {
            // Returns an immutable copy so callers never see later changes.
            return Map.copyOf(attributes);
        }
    }

    void markStarted(long ticks) {
        synchronized (lock) {
            // A finished event cannot be restarted, but a running one may have its start
            // overwritten.
            assert !timing.hasEnd() : "Can't mark event as satrted: it's already finished!";
            timing.start = ticks;
        }
    }

    void markFinished(long ticks) {
        synchronized (lock) {
            assert timing.isInProgress() : "Can't mark event as finished: it's not in progress";
            timing.end = ticks;
        }
    }

    /**
     * Returns whether a timer has started.
     */
    public boolean isStarted() {
        synchronized (lock) {
            return timing.hasStart();
        }
    }

    public long getStartTicks() {
        synchronized (lock) {
            // Returns Long.MAX_VALUE if the event has not started.
            return timing.start;
        }
    }

    public long getEndTicks() {
        synchronized (lock) {
            // Returns Long.MIN_VALUE if the event has not finished.
            return timing.end;
        }
    }

    public boolean isFinished() {
        synchronized (lock) {
            return timing.hasEnd();
        }
    }

    public boolean isInProgress() {
        synchronized (lock) {
            return timing.isInProgress();
        }
    }

    /**
     * Starts a named phase of this event; only one phase may run at a time.
     */
    public void startPhase(String name) {
        synchronized (lock) {
            if (currentPhase != null) {
                // With assertions disabled, a second start is ignored and the running phase
                // continues.
                assert false : "An existing phase is not finished yet: " + currentPhase.name;
                return;
            }
            currentPhase = new Phase(name);
            // Phases use their own clock readings, separate from the event's start and end.
            currentPhase.timing.start = EventRecorder.currentTicks();
            phases.add(currentPhase);
        }
    }

    public void endPhase() {
        synchronized (lock) {
            if (currentPhase == null) {
                // With assertions disabled, ending when no phase is running does nothing.
                assert false : "No phase currently in progress!";
                return;
            }
            currentPhase.timing.end = EventRecorder.currentTicks();
            currentPhase = null;
        }
    }

    public List<Phase> getPhases() {
        synchronized (lock) {
            return List.copyOf(phases);
        }
    }

    @Override
    public String toString() {
        return "'" + name + "' (category: " + category + ")";
    }

    public static class Phase {
        public final EventTimes timing = new EventTimes();
        /**
         * Can be any arbitrary string, doesn't have to be unique.
         */
        public final String name;

        /**
         * Private, so phases are only created through startPhase.
         */
        private Phase(String name) {
            this.name = name;
        }
    }
}
