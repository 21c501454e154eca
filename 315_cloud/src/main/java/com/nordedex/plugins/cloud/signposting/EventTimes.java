package com.nordedex.plugins.cloud.signposting;

/**
 * Timer struct used for actual events and phases in them
 */
public final class EventTimes {
    public long start;
    public long end;

    /**
     * Sentinel values mean not set, so a real start of Long.MAX_VALUE or end of Long.MIN_VALUE
     * would read as unset.
     */
    public EventTimes() {
        start = Long.MAX_VALUE;
        end = Long.MIN_VALUE;
    }

    public boolean hasStart() {
        return start != Long.MAX_VALUE;
    }

    public boolean hasEnd() {
        return end != Long.MIN_VALUE;
    }

    public boolean isInProgress() {
        return hasStart() && !hasEnd();
    }
}
