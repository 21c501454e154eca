/*
 * Holds the placement of one annotation interval in the sequence viewer. The span, row, lane and
 * flags are fixed at construction. The drawing geometry is set later by setPosition, and the label
 * text, its position and the tooltip by setLabels. setTruncation reads the label text, so it must
 * come after setLabels. getDisplayText derives the shown string from that text and the truncation,
 * and getKey yields a LayoutKey value that compares layouts by content.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

public class AnnotationLayout {
    final AnnotationRecord2 record;
    final SequenceAnnotationInterval interval;
    final int start;
    final int end;
    final int row;
    final boolean clipped;
    final boolean labelVisible;
    private final int lane;
    final boolean aboveSequence;
    final boolean filled;

    /**
     * Stays false until setLabels runs, so it marks the layouts that carry label data.
     */
    boolean parent = false;

    /**
     * A locked layout is hidden whatever setVisible was given; the visible flag alone starts out
     * true.
     */
    public boolean isVisible() {return visible && !locked;}
    public void setVisible(boolean visible) {this.visible = visible;}
    private boolean visible = true;
    
    final boolean locked;
    
    String text;
    int textOffset;
    int startOffset;
    int cropLength;
    SequenceAnnotationInterval.Direction direction;
    int endOffset;
    int labelHeight;
    int textLeft;
    int textTop;
    public AnnotationRecord.AnnotationPosition truncation;
    public AnnotationRecord.IndexRange style;
    boolean truncated;
    String tooltip;

    /**
     * With a positive truncation depth, this drops that many trailing characters and appends
     * "...", so "promoter" at depth 3 gives "promo..." and a depth equal to the text length leaves
     * just "...". With depth 0 and reversed set, a comma is appended instead. Text must be set
     * whenever truncation is.
     */
    public String getDisplayText() {
        String text = this.text;
        if(truncation != null) {
            if(truncation.depth > 0) {
                String prefix = text.substring(0, text.length() - truncation.depth);
                text = prefix + "...";
            } else if(truncation.reversed) {
                text += ",";
            }
        }
        return text;
    }

    /**
     * Value object for comparing or hashing layouts; equals and hashCode use the same six fields,
     * with style allowed to be null and interval required.
     */
    public static final class LayoutKey {
        private final int start;
        private final int end;
        private final int row;
        private final SequenceAnnotationInterval interval;
        private final AnnotationRecord.IndexRange style;
        private final boolean labelVisible;

        public LayoutKey(final int start, final int end, final int row, SequenceAnnotationInterval interval, AnnotationRecord.IndexRange style, final boolean labelVisible) {
            this.start = start;
            this.end = end;
            this.row = row;
            this.interval = interval;
            this.style = style;
            this.labelVisible = labelVisible;
            // Checked only when assertions are enabled; a null interval would later throw in
            // equals and hashCode.
            assert interval != null;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final LayoutKey layoutKey = (LayoutKey) o;

            if (end != layoutKey.end) return false;
            if (labelVisible != layoutKey.labelVisible) return false;
            if (row != layoutKey.row) return false;
            if (start != layoutKey.start) return false;
            if (style != null ? !style.equals(layoutKey.style) : layoutKey.style != null) return false;
            if(!interval.equals(layoutKey.interval)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * (31 * result + end) + row;
            result = 31 * result + interval.hashCode();
            result = 31 * result + (style != null ? style.hashCode() : 0);
            result = 31 * result + (labelVisible ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return ""+start+":"+end+":"+row+":"+interval+": "+style + " "+ labelVisible;
        }
    }
    
    /**
     * Built fresh on each call from the record's index, its sequence index, the lane, the
     * interval, the current style and the locked flag, so a later setPosition that changes style
     * also changes the key.
     */
    public LayoutKey getKey() {
        return new LayoutKey(record.getIndex(), record.getSequenceIndex(), lane, interval, style, locked);
    }

    public AnnotationLayout(SequenceViewerController controller, AnnotationRecord2 record, int lane, SequenceAnnotationInterval interval, int start, int end, int row, boolean labelVisible, boolean aboveSequence, boolean filled, boolean clipped, boolean locked) {
        this.lane = lane;
        this.locked = locked;
        this.aboveSequence = aboveSequence;
        this.labelVisible = labelVisible;
        this.filled = filled;
        this.record = record;
        this.interval = interval;
        this.start = start;
        this.end = end;
        this.row = row;
        this.clipped = clipped;
        if(start>end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
    }

    /**
     * Replaces the style as well, and the style feeds into getKey.
     */
    public void setPosition(int startOffset, int cropLength, int lineIndex, SequenceAnnotationInterval.Direction direction, int endOffset, int labelHeight, AnnotationRecord.IndexRange style) {
        this.startOffset = startOffset;
        this.lineIndex = lineIndex;
        this.cropLength = cropLength;
        this.direction = direction;
        this.endOffset = endOffset;
        this.labelHeight = labelHeight;
        this.style = style;
    }
    
    /**
     * Must run before setTruncation, which reads text; it also marks this layout as parent.
     */
    public void setLabels(boolean truncated, int textLeft, int textTop, String text, String tooltip, int textOffset) {
        this.parent = true;
        this.truncated = truncated;
        this.textLeft = textLeft;
        this.textTop = textTop;
        this.text = text;
        this.tooltip = tooltip;
        this.textOffset = textOffset;
    }
    
    /**
     * Both fields are assigned before the depth check, so a rejected truncation still leaves
     * truncated true and that truncation stored. Throws NullPointerException if setLabels has not
     * yet supplied text.
     */
    public void setTruncation(AnnotationRecord.AnnotationPosition truncation) {
        this.truncated = true;
        this.truncation = truncation;
        if(truncation.depth > text.length()) {
            throw new IllegalArgumentException("Can't truncate "+truncation.depth+" from "+text);
        }
    }
    
    /**
     * The index of the line, specified by <code>direction</code> that this annotation appears on.
     */
    public int lineIndex;
}
