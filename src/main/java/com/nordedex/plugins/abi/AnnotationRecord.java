/*
 * Holds a named record with a description, string properties, an ordered set of intervals, an
 * optional trace buffer and a modified flag, all set through plain setters. Intervals are nested
 * AnnotationInterval values that each carry a reference back to an owning record. addInterval does
 * not set that reference, so callers pass the owner to the interval's constructor or call
 * setOwner. Record equality compares name, description and intervals, while interval equality
 * compares name, start, end and the locked flag.
 */
package com.nordedex.plugins.abi;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class AnnotationRecord {

    /**
     * Assigned once in the constructor and used by both equals and hashCode.
     */
    final String name;
    private String description;
    private Map<String, String> properties;
    /**
     * A LinkedHashSet keeps intervals in the order they were added and silently drops an interval
     * equal to one already present, for example one with the same name, start, end and lock state
     * but a different offset.
     */
    private Set<AnnotationInterval> intervals;
    private TraceBuffer trace;
    /**
     * Starts false and changes only through setModified; the other setters in this class leave it
     * untouched.
     */
    private boolean modified = false;

    public AnnotationRecord(String name) {
        this.name = name;
        this.properties = new HashMap<String, String>();
        this.intervals = new LinkedHashSet<AnnotationInterval>();
    }

    public TraceBuffer getTrace() {
        return trace;
    }

    public void setTrace(TraceBuffer trace) {
        this.trace = trace;
    }

    boolean isModified() {
        return modified;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void putProperty(String key, String value) {
        properties.put(key, value);
    }

    public void addInterval(AnnotationInterval interval) {
        intervals.add(interval);
    }

    /**
     * Returns the live set, so anything the caller adds or removes changes this record.
     */
    public Set<AnnotationInterval> getIntervals() {
        return intervals;
    }

    /**
     * Returns null when the key was never put.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        AnnotationRecord that = (AnnotationRecord)o;

        // Properties and trace take no part in this comparison.
        if(intervals != null ? !intervals.equals(that.intervals) : that.intervals != null) return false;
        if(name != null ? !name.equals(that.name) : that.name != null) return false;
        if(description != null ? !description.equals(that.description) : that.description != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the five fields with the usual multiplier of 31, and each null field
        // contributes 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (intervals != null ? intervals.hashCode() : 0);
        result = 31 * result + (trace != null ? trace.hashCode() : 0);
        return result;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * All fields are fixed at construction except owner, which setOwner can replace later.
     */
    static class AnnotationInterval {
        final String name;
        final int start;
        final int end;
        final int offset;
        final boolean locked;

        private AnnotationRecord owner;

        AnnotationInterval(String name, int start, int end, boolean locked, int offset, AnnotationRecord owner) {
            this.name = name;
            this.start = start;
            this.locked = locked;
            this.owner = owner;
            this.end = end;
            this.offset = offset;
        }

        public String getName() {
            return name;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public AnnotationRecord getOwner() {
            return owner;
        }

        public void setOwner(AnnotationRecord owner) {
            this.owner = owner;
        }

        /**
         * A locked interval always reports offset 0; for example, a stored offset of 12 gives 0
         * when locked and 12 when unlocked.
         */
        public int getOffset() {
            return locked ? 0 : offset;
        }

        @SuppressWarnings({"SimplifiableIfStatement"})
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            AnnotationInterval that = (AnnotationInterval)o;

            // Offset and owner are not compared, so two intervals that differ only in those count
            // as equal.
            if(locked != that.locked) return false;
            if(end != that.end) return false;
            if(start != that.start) return false;
            if(name != null ? !name.equals(that.name) : that.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + start;
            result = 31 * result + end;
            result = 31 * result + (locked ? 1 : 0);
            result = 31 * result + (owner != null ? owner.hashCode() : 0);
            return result;
        }
    }
}
