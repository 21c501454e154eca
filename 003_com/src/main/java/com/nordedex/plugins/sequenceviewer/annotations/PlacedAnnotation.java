/*
 * Holds one annotation interval after layout. It keeps the fixed placement given at construction
 * (lane, slot, base range, orientation) plus display fields filled in later by setPlacement,
 * setLabel and setTruncation. getDisplayLabel combines the stored label with any truncation to
 * produce the text to draw. getKey builds a value key from the annotation, lane, interval and
 * current span. The mutable fields are package-visible and have no synchronisation.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

public class PlacedAnnotation {
    /**
     * A value key whose equals and hashCode cover all five fields, so equal placements collide in
     * hash maps. interval must be non-null, while range may be null.
     */
    public static final class PlacementKey {
        private final int start;
        private final int end;
        private final int lane;
        private final SequenceAnnotationInterval interval;
        private final AnnotationPlacement.IndexRange range;

        public PlacementKey(int start, int end, int lane, SequenceAnnotationInterval interval, AnnotationPlacement.IndexRange range) {
            this.start = start;
            this.end = end;
            this.lane = lane;
            this.interval = interval;
            this.range = range;
            assert interval != null;
        }

        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            PlacementKey that = (PlacementKey) o;

            if(end!=that.end) return false;
            if(lane!=that.lane) return false;
            if(start !=that.start) return false;
            if(range != null ? !range.equals(that.range) : that.range != null) return false;
            if(!interval.equals(that.interval)) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = start;
            result = 31 * result + end;
            result = 31 * result + lane;
            result = 31 * result + interval.hashCode();
            result = 31 * result + (range != null ? range.hashCode() : 0);
            return result;
        }


        public String toString() {
            return ""+start+":"+end+":"+lane+":"+interval+": "+range;
        }
    }

    public PlacementKey getKey() {
        // The key uses the annotation's position and frame plus span. span is null until
        // setPlacement runs, so a key taken before placement differs from one taken after.
        return new PlacementKey(annotation.getPosition(), annotation.getFrame(), lane, interval, span);
    }

    /**
     * visible, reversed and circular are stored as labelVisible, flipped and wrapped; start and
     * end fields receive the values as passed.
     */
    public PlacedAnnotation(SequenceViewer2 manager, EditableAnnotation annotation, int lane, SequenceAnnotationInterval interval, int start, int end, int slot, boolean reversed, boolean visible, boolean circular, boolean truncated) {
        this.lane = lane;
        labelVisible = visible;
        flipped = reversed;
        wrapped = circular;
        this.annotation = annotation;
        this.interval = interval;
        this.start = start;
        this.end = end;
        this.slot = slot;
        this.truncated = truncated;
        if(start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
    }

    final EditableAnnotation annotation;
    final SequenceAnnotationInterval interval;
    final int start;
    final int end;
    final int slot;
    final boolean truncated;
    final boolean flipped;
    private final int lane;

    final boolean labelVisible;
    final boolean wrapped;

    boolean labelSet = false;
    String label;
    int labelWidth;
    int displayStart;
    int displayEnd;
    SequenceAnnotationInterval.Direction direction;

    int offsetX;
    int rowOffset;

    int labelX;
    int labelY;

    /**
     * An Extent used here as a label cut: its height counts the characters to drop, and clipped
     * applies only when the height is zero.
     */
    public AnnotationPlacement.Extent truncation;
    public AnnotationPlacement.IndexRange span;
    boolean truncationSet;

    String tooltip;
    public int rowIndex;

    /**
     * Needs label to be set. With a truncation height of 3, "promoter" becomes "promo..."; a
     * height of zero with clipped set yields "promoter,"; with no truncation the label is returned
     * unchanged.
     */
    public String getDisplayLabel() {
        String toPaint = label;
        if(truncation != null) {
            if(truncation.height > 0) {
                toPaint = toPaint.substring(0, toPaint.length() - truncation.height) + "...";
            } else if(truncation.clipped) {
                toPaint = toPaint + ",";
            }
        }
        return toPaint;
    }

    /**
     * Records where the annotation is drawn; span also feeds getKey.
     */
    public void setPlacement(int displayStart, int displayEnd, int rowIndex, SequenceAnnotationInterval.Direction direction, int offsetX, int rowOffset, AnnotationPlacement.IndexRange span) {
        this.displayStart = displayStart;
        this.rowIndex = rowIndex;
        this.displayEnd = displayEnd;
        this.direction = direction;
        this.offsetX = offsetX;
        this.rowOffset = rowOffset;
        this.span = span;
    }

    /**
     * labelSet always becomes true, while truncationSet takes the passed flag.
     */
    public void setLabel(boolean set, int labelX, int labelY, String label, String tooltip, int width) {
        labelSet = true;
        truncationSet = set;
        this.labelX = labelX;
        this.labelY = labelY;
        this.label = label;
        this.tooltip = tooltip;
        labelWidth = width;
    }

    /**
     * Call after setLabel, because the check reads label.length(). It throws
     * IllegalArgumentException when more characters would be cut than the label has; a height
     * equal to the length leaves just "...". The field is stored before the check runs.
     */
    public void setTruncation(AnnotationPlacement.Extent truncation) {
        truncationSet = true;
        this.truncation = truncation;
        if(truncation.height > label.length()) {
            throw new IllegalArgumentException("Can't truncate "+truncation.height+" from "+label);
        }
    }
}
