package com.nordedex.plugins.cloud.signposting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import javax.annotation.Nullable;

public final class EventRecorder {
    private static final int MAX_FINISHED_EVENTS = 10_000;
    /**
     * Matches the queue capacity, which the document builder uses to detect trimming.
     */
    public static final int MAX_EVENTS = MAX_FINISHED_EVENTS;
    // 100 ticks is 1ms
    private static final int TICKS_PER_MILLI = 100;

    private final long startTicks = currentTicks();

    private final List<TimedEvent> eventsInProgress;
    /**
     * Using a queue of fixed capacity helps automatically discard old events.
     */
    private final ArrayBlockingQueue<TimedEvent> finishedEvents;

    private boolean keepFinished;
    private final Object lock;

    public EventRecorder() {
        keepFinished = false;
        eventsInProgress = new ArrayList<>();
        // Oldest events are dropped once this many are queued.
        finishedEvents = new ArrayBlockingQueue<>(10_000);
        lock = new Object();
    }

    private void enqueue(TimedEvent e) {
        // When the queue is full, the oldest entry is removed until there is room, so the newest
        // event is always kept.
        while (!finishedEvents.offer(e)) {
            finishedEvents.poll();
        }
    }

    /**
     * The event is queued before it starts, so finishEvent has to remove it again when finished
     * events are not kept.
     */
    public TimedEvent createEvent(String name, @Nullable String category) {
        long id = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        long startTicks = currentTicks();
        var event = new TimedEvent(id, threadName, startTicks, name, category);
        // queued right away, before the event is started
        enqueue(event);
        return event;
    }

    public void startEvent(TimedEvent event) {
        synchronized (lock) {
            event.markStarted(currentTicks());
            // Checked only when assertions are enabled; otherwise a duplicate entry would be
            // added.
            assert !eventsInProgress.contains(event) : "Event " + event + " is already in progress!";
            eventsInProgress.add(event);
        }
    }

    public void finishEvent(TimedEvent event) {
        synchronized (lock) {
            boolean wasInProgress = eventsInProgress.remove(event);
            assert wasInProgress : "Event '" + event.name + "' recorded as finished but it was not part of inProgress events, don't forget to start it";
            if (!keepFinished) {
                // important logic : if we aren't keeping finished events and a running one finishes, we have to remove its entry
                // from the finished queue, which is where it already lives after calling createEvent(), assuming it's non - instant
                finishedEvents.remove(event);
            }
            assert !event.isFinished();
            event.markFinished(currentTicks());
        }
    }

    /**
     * The event starts and finishes at once and never goes through the in-progress list; it is
     * dropped unless finished events are kept.
     */
    public TimedEvent recordCompletedEvent(String name, @Nullable String category) {
        long id = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        long startTicks = currentTicks();
        var event = new TimedEvent(id, threadName, startTicks, name, category);
        event.markStarted(currentTicks());
        event.markFinished(currentTicks());
        // Not guarded by lock, unlike the other queue changes.
        if (keepFinished) {
            enqueue(event);
        }
        return event;
    }

    public void setKeepFinished(boolean keepFinished) {
        this.keepFinished = keepFinished;
    }

    public List<TimedEvent> getFinishedEvents() {
        synchronized (lock) {
            // Returns a snapshot, so later recording does not change the caller's list.
            return List.copyOf(finishedEvents);
        }
    }

    /**
     * Based on nanoTime, so ticks are only comparable within this JVM, not across processes or
     * with wall-clock time.
     */
    static long currentTicks() {
        long nanoTime = System.nanoTime();
        // one tick is 10 microseconds
        return nanoTime / 1_0_000;
    }

    public Duration getElapsed() {
        // Integer division floors to whole milliseconds, for example 250 ticks gives 2 ms.
        return Duration.ofMillis((currentTicks() - startTicks) / TICKS_PER_MILLI);
    }

    /**
     * Timestamp in ticks that signals the beginning of this recorder instance (roughly).
     */
    public long getStartTicks() {
        return startTicks;
    }
}
