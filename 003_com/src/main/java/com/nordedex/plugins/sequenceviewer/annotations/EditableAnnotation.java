/*
 * Wraps a SequenceAnnotation with viewer state (frame, position, label, bounds, index) and a list
 * of intervals that editing operations change in place. insertBases, removeRange, removeInterval
 * and trimGaps each call ensureIntervals first. The first edit therefore builds a private interval
 * list, and from then on getIntervals, containment, span and the comparators read that list
 * instead of the annotation's own. toAnnotation turns the edited state back into a new
 * SequenceAnnotation. Type strings drive the binding-site, editing-history and coding-rank rules
 * that shape edits and ordering. The span, extraction offsets, cut positions and codon offset are
 * each computed once and then kept.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocking.EditLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import unnamed.AnnotationGlyph;
import unnamed.AnnotationModelFactory;

public final class EditableAnnotation {

    /**
     * Source of the name, type and qualifiers, and of the intervals until the first edit.
     */
    private SequenceAnnotation annotation;

    private int frame;
    private int position;
    private String label;
    /** isLocked() delegates to this */
    private final EditLock lock;
    /**
     * Both bounds start at -1 and change only through their setters; nothing else in this class
     * reads them.
     */
    private int lowerBound = -1;
    private int upperBound = -1;
    /**
     * Set by detach and never cleared; with assertions enabled, the asserting getters fail after
     * that.
     */
    private boolean detached = false;
    // copy of the annotation's intervals, made on the first edit; once present it overrides the annotation's
    // own intervals when getIntervals() is called.
    private List<SequenceAnnotationInterval> editedIntervals = null;

    /**
     * No intervals are copied here, so an unedited wrapper reads straight through to the
     * annotation.
     */
    public EditableAnnotation(SequenceAnnotation annotation, int frame, int position, String label, EditLock lock) {
        this.annotation = annotation;
        this.frame = frame;
        this.position = position;
        this.label = label;
        this.lock = lock;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasLabel() {
        return label != null;
    }

    /**
     * Shifts intervals to make room for inserted bases. Example: interval 10..20 with 5 bases
     * inserted at 15 keeps its minimum (10 < 15) and moves its maximum to 25; an insertion at
     * exactly 10 shifts the whole interval to 15..25. Returns true as soon as a binding site would
     * be split, which happens when keepBindingSite is false and the start is above the minimum and
     * at most the maximum. Intervals earlier in the list have already been shifted when that
     * return happens.
     */
    public boolean insertBases(int startIndexIn0Base, int length, boolean keepBindingSite) {
        ensureIntervals();
        for(int i = 0; i < editedIntervals.size(); i++) {
            SequenceAnnotationInterval interval = editedIntervals.get(i);
            if(isBindingSite() && !keepBindingSite && startIndexIn0Base > interval.getMinimumIndex() && startIndexIn0Base <= interval.getMaximumIndex()) {
                    return true;   // insertion inside a binding site
            }

            int newMinimumIndex = interval.getMinimumIndex();
            int newMaximumIndex = interval.getMaximumIndex();
            if(newMinimumIndex >= startIndexIn0Base && newMaximumIndex >= startIndexIn0Base) {
                newMinimumIndex += length;
            }
            if(newMaximumIndex >= startIndexIn0Base) {
                newMaximumIndex += length;
            }
            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(newMinimumIndex, newMaximumIndex, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
            // Only changed intervals are replaced, so unchanged entries keep their existing
            // objects.
            if(!newInterval.equals(interval)) {
                editedIntervals.set(i, newInterval);
            }
        }
        return false;
    }

    /**
     * The three site types are also counted as binding sites by isBindingSite.
     */
    public static boolean isSiteType(String string) {
        if("restriction site".equals(string)) {
          return true;
        } else if("extracted region".equals(string)) {
            return true;
        }
        else if("translated region".equals(string)) {
          return true;
      }
      return false;
    }

    /**
     * A user feature is any annotation that is neither a site type nor labelled.
     */
    public boolean isUserFeature() {
        if(isSiteType(getType())) {
          return false;
        }

        if(hasLabel()) {
            return false;
        }

        return true;
    }

    /**
     * Exact, case-sensitive type match. insertBases and removeRange use the result to refuse
     * edits, and coversBindingSite uses it for hit tests.
     */
    public boolean isBindingSite() {
        String type = getType();

        if("primer_bind".equals(type)) {
            return true;
        }
        if("primer_bind_reverse".equals(type)) {
            return true;
        }
        if("DNA probe bind".equals(type)) {
            return true;
        }
        if("motif".equals(type)) {
            return true;
        }
        if(isSiteType(type)) {
            return true;
        }
        return false;
    }

    /**
     * Remove a region from this annotation
     * @param startIndexIn0Base the 0-based start index of the region beng removed
     * @param endIndexIn0Base the 0-based end index of the region beng removed
     * @param canDelete if false, a binding site intersecting the region makes this return true at once
     * @return true if the whole annotation should be deleted.
     */
    public boolean removeRange(final int startIndexIn0Base, final int endIndexIn0Base, boolean canDelete) {

        assert startIndexIn0Base <= endIndexIn0Base;

        ensureIntervals();
        // Intervals lying wholly inside the range are collected here and dropped after the loop,
        // so list indexes stay valid while it runs.
        List<SequenceAnnotationInterval> categoryC = new ArrayList<SequenceAnnotationInterval>();
        int rangeLength = endIndexIn0Base - startIndexIn0Base + 1;
        SequenceAnnotationInterval range = new SequenceAnnotationInterval(startIndexIn0Base, endIndexIn0Base);

        for (int i = 0; i < editedIntervals.size(); i++) {

            SequenceAnnotationInterval interval = editedIntervals.get(i);
            if(isBindingSite() && !canDelete && interval.intersectsWith(range)) {
                    return true;   // removal touches a binding site
            }
            int intervalMinimumIndex = interval.getMinimumIndex();
            int intervalMaximumIndex = interval.getMaximumIndex();
            // An end becomes truncated if it falls inside the removed range; an existing
            // truncation is kept.
            boolean truncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex() || (intervalMinimumIndex >= startIndexIn0Base && intervalMinimumIndex <= endIndexIn0Base);
            boolean truncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex() || (intervalMaximumIndex >= startIndexIn0Base && intervalMaximumIndex <= endIndexIn0Base);

            SequenceAnnotationInterval.Direction direction = interval.getDirection();

            // Each end moves left by the number of removed bases before it, capped at the range
            // length. Example: removing 5..9 (length 5) turns 12..20 into 7..15, and turns 3..7
            // into 3..4 with its maximum marked truncated.
            int newMin = intervalMinimumIndex - Math.max(0, Math.min(rangeLength, intervalMinimumIndex - startIndexIn0Base));
            // Using max+1 makes a maximum inside the range land on start-1, the last base kept
            // before the cut.
            int newMax = intervalMaximumIndex - Math.max(0, Math.min(rangeLength, (intervalMaximumIndex + 1) - startIndexIn0Base));
            // A between-bases interval keeps zero width (max = min-1) and its original truncation
            // flags.
            if(interval.isBetweenBases()) {
                newMax = newMin - 1;
                truncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex();
                truncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex();
            }

            // Normal intervals are dropped only when wholly covered. Between-bases intervals are
            // dropped only when canDelete is false and the range covers them. Editing-history
            // intervals are never dropped, only reshaped.
            boolean remove;
            if(interval.isBetweenBases()) {
                if(canDelete) {
                     remove = false;
                } else {
                    remove = startIndexIn0Base <= intervalMinimumIndex && endIndexIn0Base >= intervalMaximumIndex && !isEditingHistory();
                }
            } else {
                  remove = intervalMinimumIndex >= startIndexIn0Base && intervalMaximumIndex <= endIndexIn0Base && !isEditingHistory();
            }

            if (remove) {
                categoryC.add(interval);
            } else {
                editedIntervals.set(i, new SequenceAnnotationInterval(newMin, newMax, direction, truncatedAtMinimumIndex, truncatedAtMaximumIndex));
            }
        }

        // List.remove(Object) drops the first interval that is equal to each collected one.
        for (SequenceAnnotationInterval interval : categoryC) {
            editedIntervals.remove(interval);
        }

        return editedIntervals.size() == 0; // The annotation is empty and should be deleted.
    }

    /**
     * True only for binding-site types whose intervals contain the position.
     */
    public boolean coversBindingSite(int position) {
        return containsPosition(position) && isBindingSite();
    }

    /**
     * Removes the first equal interval. The break stops iteration right after the list is
     * modified, which would otherwise throw ConcurrentModificationException.
     */
    public void removeInterval(SequenceAnnotationInterval interval) {
        ensureIntervals();
        for (SequenceAnnotationInterval existing : editedIntervals) {
            if (existing.equals(interval)) {
                editedIntervals.remove(existing);
                break;
            }
        }
    }

    /**
     * Builds a new list on first use only, so later edits replace elements of this list rather
     * than of the annotation's list.
     */
    private void ensureIntervals() {
        if (editedIntervals == null) {
            editedIntervals = new ArrayList<SequenceAnnotationInterval>();
            // copy our original annotation's intervals
            for (SequenceAnnotationInterval i : annotation.getIntervals()) {
                editedIntervals.add(new SequenceAnnotationInterval(i));
            }
        }
    }

    /**
     * Returns the wrapped annotation itself when nothing was edited. Otherwise it builds a new
     * annotation with the same name and type, newly constructed qualifiers and the edited
     * intervals.
     */
    public SequenceAnnotation toAnnotation() {
        if (editedIntervals == null)
            return annotation;
        SequenceAnnotation newAnno = new SequenceAnnotation(annotation.getName(), annotation.getType());
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            newAnno.addQualifier(new SequenceAnnotationQualifier(q));
        }
        for (SequenceAnnotationInterval i : editedIntervals) {
            newAnno.addInterval(new SequenceAnnotationInterval(i));
        }
        return newAnno;
    }

    /**
     * Returns the edited list itself once it exists, so callers see later edits through the same
     * reference.
     */
    public List<SequenceAnnotationInterval> getIntervals() {
        assert !detached;
        if (editedIntervals != null) {
            return editedIntervals;
        }
        return annotation.getIntervals();
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        assert !detached;
        return annotation.getQualifiers();
    }

    public String getQualifierValue(String name) {
        assert !detached;
        return annotation.getQualifierValue(name);
    }

    public String getName() {
        assert !detached;
        return annotation.getName();
    }

    public String getType() {
        assert !detached;
        return annotation.getType();
    }

    /**
     * The getters assert that the object is not detached; the setters do not.
     */
    public int getFrame() {
        assert !detached;
        return frame;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        assert !detached;
        return upperBound;
    }

    public int getLowerBound() {
        assert !detached;
        return lowerBound;
    }

    public void detach() {
        detached = true;
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * Computed on the first call and kept, so edits made afterwards do not change it. Example:
     * intervals 5..9 and 20..30 give 30 - 5 = 25.
     */
    private boolean spanCached = false;
    private int cachedSpan;
    public int getSpan() {
        if(spanCached) {
            return cachedSpan;
        }
        spanCached = true;
        cachedSpan = getMaxEnd() - getMinStart();
        return cachedSpan;
    }


    public boolean containsPosition(int columnPositionIn0Based) {
        for (SequenceAnnotationInterval i : getIntervals()) {
            if (i.contains(columnPositionIn0Based)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any interval is near the position under isNear.
     */
    public boolean overlapsWithTolerance(int position, int tolerance) {
        for (SequenceAnnotationInterval i : getIntervals()) {
            if (isNear(i, position, tolerance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the position exactly and, for tolerance of 1 or more, six extra points at multiples of
     * the tolerance. Example: position 50 with tolerance 2 checks 44, 46, 48, 52, 54 and 56, not
     * every position in between.
     */
    public static boolean isNear(SequenceAnnotationInterval i, int position, int tolerance) {
        if (i.contains(position)) {
            return true;
        }
        if (tolerance >= 1) {   // otherwise no need...
            for (int offset = -3; offset <= 3; offset++) {
                if (i.contains(position + tolerance * offset)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * extractFrom of -1 means the qualifier has not been parsed yet.
     */
    private int extractFrom = -1, extractTo = 1;
    public int translateIndex(int index) {
        // (if the annotation represents an extracted region)
        // return index into the underlying sequence.
        if (extractFrom == -1) {
            // Set to 0 before parsing, so a non-extracted type or an unparseable qualifier is
            // resolved once and leaves indexes unchanged.
            extractFrom = 0;
            if (getType().equals("extracted region")) {
                String extractionString = annotation.getQualifierValue("Extracted interval");
                try {
                    SequenceAnnotationInterval extractionInterval = new SequenceAnnotationInterval(extractionString);
                    extractFrom = extractionInterval.getFrom();
                    extractTo = extractionInterval.getTo();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Maps from the start of the extracted interval, counting down when it runs backwards.
        // Example: from 100 to 200, index 5 gives 104; from 200 to 100, it gives 194.
        if (extractFrom > 0) {
            if (extractTo >= extractFrom) {
                return extractFrom - 1 + index;
            } else {
                return extractFrom - 1 - index;
            }
        }
        return index;
    }

    /**
     * Sorts the array in place; an empty array is left alone.
     */
    public static void sortByPosition(EditableAnnotation[] previews) {
        if (previews.length > 0)
            Arrays.sort(previews, POSITION_ORDER);
    }

    /**
     * Orders by lowest start, then by highest end, using subtraction of the two values.
     */
    public static Comparator<? super EditableAnnotation> POSITION_ORDER =new Comparator<EditableAnnotation>() {
        public int compare(EditableAnnotation e1, EditableAnnotation e2) {
            int difference = e1.getMinStart()-e2.getMinStart();
            if (difference==0)
                difference = e1.getMaxEnd()-e2.getMaxEnd();
            return difference;
        }
    };

    /**
     * Returns Integer.MAX_VALUE when there are no intervals.
     */
    public int getMinStart() {
        int start = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval i : getIntervals()) {
            int ist = i.getMinimumIndex();
            start = Math.min(start, ist);
        }
        return start;
    }

    /**
     * Folds each start into 1..modulo before taking the minimum. Example: with modulo 100, 250
     * becomes 50, -10 becomes 90 and 0 becomes 100. A modulo of 0 or less leaves starts unchanged.
     */
    public int getMinStartModulo(int modulo) {
        int start = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval i : getIntervals()) {
            int ist = i.getMinimumIndex();
            while (modulo > 0 && ist > modulo)
                ist -= modulo;
            while (modulo > 0 && ist <= 0)
                ist += modulo;   // wrap non-positive indices into range
            start = Math.min(start, ist);
        }
        return start;
    }

    public int getMaxEnd() {
        return getMaxEndModulo(0);
    }

    /**
     * Both ends shift by the amount that folds the start, so the end can exceed the modulo.
     * Example: with modulo 100, 195..210 becomes 95..110, giving 110. getMaxEnd passes 0, which
     * turns folding off. With no intervals the result is Integer.MIN_VALUE.
     */
    public int getMaxEndModulo(int modulo) {
        int end = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval i : getIntervals()) {
            int ist = i.getMinimumIndex();
            int ien = i.getMaximumIndex();
            while (modulo > 0 && ist > modulo) {
                ist -= modulo;
                ien -= modulo;
            }
            while (modulo > 0 && ist <= 0) {
                ist += modulo;   // wrap non-positive indices into range
                ien += modulo;
            }
            end = Math.max(end, ien);
        }
        return end;
    }

    /**
     * Accepts from/to in either order and returns the first matching index, or -1 if none matches.
     * Example: for interval 10..20 with tolerance 2, position 8 matches but 23 does not.
     */
    public int findIntervalIndex(int position, int tolerance) {
        // find the interval that contains the given position (within the tolerance).

        List<SequenceAnnotationInterval> intervals = getIntervals();
        for (int i = 0; i<intervals.size() ; i++) {
            SequenceAnnotationInterval ci = intervals.get(i);
            int iMin = Math.min(ci.getFrom(), ci.getTo());
            int iMax = Math.max(ci.getFrom(), ci.getTo());
            if (position+tolerance >= iMin && position-tolerance <= iMax)
                return i;
        }
        return -1;
    }

    /**
     * Treats interval ends as 1-based positions in symbols. It clamps both ends to 1..length, then
     * moves them inward past '-' characters. Example: for "--ACG-", interval 1..6 becomes 3..5.
     * The loops stop when start meets end, so an all-gap interval shrinks to one position.
     */
    public void trimGaps(CharSequence symbols) {
        int length = symbols.length();
        ensureIntervals();
        for(int i = 0; i < editedIntervals.size(); i++) {
            SequenceAnnotationInterval interval = editedIntervals.get(i);

            int intervalMinimumIndex = interval.getMinimumIndex();
            int intervalMaximumIndex = interval.getMaximumIndex();

            int start = Math.min(length, Math.max(intervalMinimumIndex, 1));
            int end = Math.min(length, Math.max(intervalMaximumIndex, 1));
            while(start < end && symbols.charAt(start-1) == '-') {
                start++;
            }
            while(end > start && symbols.charAt(end-1) == '-') {
                end--;
            }

            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(start, end, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
            if(!newInterval.equals(interval)) {
                editedIntervals.set(i, newInterval);
            }
        }
    }

    public boolean isExtractedRegion() {
        return getType().equals("extracted region");
    }

    /**
     * removeRange keeps these types even when the removed range covers them.
     */
    public boolean isEditingHistory() {
        return "Editing History Insertion".equals(getType()) || "Editing History Deletion".equals(getType()) || "Editing History Replacement".equals(getType());
    }

    @Override
    public String toString() {
        return toAnnotation().toString();
    }

    public boolean isLocked() {
        return lock.isLocked();
    }

    /**
     * Passes getTypeName's result to AnnotationModelFactory.forAnnotationType.
     */
    public AnnotationGlyph getKind() {
        return AnnotationModelFactory.forAnnotationType(getTypeName());
    }

    /**
     * A "Region" type is refined by its region_name qualifier, matched case-insensitively. Any
     * other type, or an unmatched region name, is returned as is.
     */
    private String getTypeName() {
        String r = getType();
        if ("Region".equals(r)) {
            String secondary = getQualifierValue("region_name");
            if ("Helical Region".equalsIgnoreCase(secondary)) {
                return "helix";
            }
            if ("Beta-strand region".equalsIgnoreCase(secondary)) {
                return "strand";
            }
            if ("Hydrogen bonded turn".equalsIgnoreCase(secondary)) {
                return "turn";
            }
        }
        return r;
    }

    private List<CutPosition> cutPositions = null;

    /**
     * Parsed from the "Recognition pattern" qualifier on the first call. An
     * IllegalArgumentException caches an empty list, so parsing is not retried.
     */
    public List<CutPosition> getCutPositionList() {
        if (cutPositions == null) {
            String recognition = getQualifierValue("Recognition pattern");
            try {
                RecognitionInformation ri = RecognitionInformation.forRebaseDescriptor(recognition);
                cutPositions = ri.cutPositions();
            } catch (IllegalArgumentException e) {
                cutPositions = Collections.emptyList();
            }
        }
        return cutPositions;
    }

    /**
     * Stored and returned only; this class gives it no other meaning.
     */
    private int index = 0;

    public void setIndex(int value) {
        index = value;
    }

    public int getIndex() {
        return index;
    }

    public int getCodonOffset() {
        parseCodonStart();
        return codonOffset;
    }

    private boolean hasValidCodonStart() {
        parseCodonStart();
        return hasCodonStart;
    }

    private boolean hasCodonStart = false;
    private int codonOffset = -1;

    /**
     * A negative codonOffset means unparsed. Setting it to 0 first makes the parse run once.
     * Example: codon_start "2" gives offset 1 and hasCodonStart true; a missing, empty or
     * non-numeric value gives 0 and false.
     */
    private void parseCodonStart() {
        if (codonOffset >= 0)
            return;
        hasCodonStart = false;
        codonOffset = 0;
        String codonStart = getQualifierValue("codon_start");
        if (codonStart != null && codonStart.length() > 0) {
            try {
                int codonBase1 = Integer.parseInt(codonStart);
                codonOffset = codonBase1 - 1;
                hasCodonStart = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders by interval count, then by codon start (without before with), then by coding rank,
     * then by the length of the first interval. At the emptiness check the counts are already
     * equal, so testing e1 alone also covers e2.
     */
    public static final Comparator<EditableAnnotation> DETAIL_ORDER = new Comparator<EditableAnnotation>() {
            public int compare(EditableAnnotation e1, EditableAnnotation e2) {
                if (e1 == e2)
                    return 0;
                    
                int count = e1.getIntervals().size() - e2.getIntervals().size();
                if (count != 0)
                    return count;
                boolean case1 = e1.hasValidCodonStart();
                boolean case2 = e2.hasValidCodonStart();
                if (case1 != case2) {
                    // annotations with a codon start sort after those without
                    if (case1)
                        return 1;
                    return -1;
                }

                int delta = e1.getCodingRank() - e2.getCodingRank();
                if (delta != 0)
                    return delta;
                if (e1.getIntervals().isEmpty())
                    return 0;
                SequenceAnnotationInterval a = e1.getIntervals().get(0);
                SequenceAnnotationInterval b = e2.getIntervals().get(0);

                return a.getLength() - b.getLength();
            }
        };


    /**
     * Ranks CDS above exon above ORF; every other type gets -1 and sorts first in DETAIL_ORDER.
     */
    private int getCodingRank() {
        String t = getType();
        // coding things (in various ways)
        if ("CDS".equals(t))
            return 2;

        if ("exon".equals(t))
            return 1;

        if ("ORF".equals(t))
            return 0;

        return -1;
    }

    /**
     * True for the three ranked types only.
     */
    public boolean isCoding() {
        return getCodingRank() >= 0;
    }

    /**
     * Matches case-insensitively, unlike the exact match in isBindingSite.
     */
    public boolean isPrimerBind() {
        return "primer_bind".equalsIgnoreCase(getType()) || "primer_bind_reverse".equalsIgnoreCase(getType());
    }


}
