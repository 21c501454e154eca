/*
 * Wraps a SequenceAnnotation in mutable viewer state: an AnnotationLocation, display flags such as
 * selected, highlighted, locked and deleted, and lazily read qualifier data such as the annotation
 * group, codon start, extracted range and restriction sites. Interval edits first swap in a
 * private ArrayList built from the annotation's intervals, and toSequenceAnnotation turns the
 * current intervals back into a new SequenceAnnotation. Minimum and maximum indexes are cached and
 * reset by invalidateCache when shiftIntervals, deleteRange, removeInterval or adjustToSequence
 * change an interval. getName, getType, getQualifiers, getQualifierValue, getIntervals and
 * getLocationStrand throw IllegalStateException once markDeleted has been called. Three
 * comparators order annotations by position, by span and by priority.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionPattern;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionSite;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.FeatureType;
import unnamed.FeatureTypes;

public final class EditableSequenceAnnotation {
    /**
     * Source of name, type and qualifiers; its intervals are read once, by getIntervals.
     */
    private SequenceAnnotation annotation;

    /**
     * Replaced as a whole by the location setters rather than changed in place.
     */
    private AnnotationLocation location;

    private String typeName;
    private final AnnotationType.AnnotationTypeSpec type;

    /**
     * -1 until setTranslationFrame is called; this class only stores and returns it.
     */
    private int translationFrame = -1;
    private boolean reverse = false;

    /**
     * Integer.MIN_VALUE marks an unknown value; an annotation without intervals computes a maximum
     * of Integer.MIN_VALUE itself, so its maximum is recomputed on every call.
     */
    private int cachedMinIndex = Integer.MIN_VALUE;
    private int cachedMaxIndex = Integer.MIN_VALUE;

    /**
     * A distinct instance rather than the literal, so no string read from a qualifier can be the
     * same object and the identity test in getAnnotationGroup stays exact.
     */
    private static final String EMPTY_STRING = new String("");
    private String annotationGroup = EMPTY_STRING;

    /**
     * Null until getIntervals first runs; intervalsCopied becomes true once this refers to this
     * object's own ArrayList, which edits then change freely.
     */
    private List<SequenceAnnotationInterval> intervals = null;
    private boolean intervalsCopied = false;

    private boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Orders by minimum index, then by maximum index, e.g. 5..10, then 5..12, then 7..8.
     */
    public static Comparator<EditableSequenceAnnotation> BY_POSITION = new Comparator<EditableSequenceAnnotation>(){
        public int compare(EditableSequenceAnnotation a1, EditableSequenceAnnotation a2) {
            int result = a1.getMinimumIndex2() - a2.getMinimumIndex2();
            if (result==0) result = a1.getMaximumIndex() - a2.getMaximumIndex();
            return result;
        }
    };

    /**
     * Orders by maximum minus minimum index, so 3..4 (span 1) sorts before 10..20 (span 10).
     */
    public static final Comparator<EditableSequenceAnnotation> BY_SIZE = new Comparator<EditableSequenceAnnotation>() {
        @Override
        public int compare(EditableSequenceAnnotation o1, EditableSequenceAnnotation o2) {
            int result = (o1.getMaximumIndex() - o1.getMinimumIndex2()) - (o2.getMaximumIndex() - o2.getMinimumIndex2());
            return result;
        }
    };


    private boolean codonStartSet = false;
    /**
     * -1 means codon_start has not been parsed yet; parseCodonStart stores it 0-based.
     */
    private int codonStart = -1;

    private boolean highlighted;
    private boolean visibleInTable = true;
    private boolean searchable = true;
    private boolean locked = true;

    private boolean deleted = false;

    /**
     * These two flags decide isModified, which switches equals and hashCode between location-based
     * and identity-based.
     */
    private boolean userCreated = false;
    private boolean system = false;

    /**
     * AnnotationLocation takes position, origin and strand in that order.
     */
    public EditableSequenceAnnotation(SequenceAnnotation annotation, int origin, int bindingStrand, int bindingPosition, String typeName, AnnotationType.AnnotationTypeSpec type) {
        this.annotation = annotation;
        this.location = new AnnotationLocation(bindingPosition, origin, bindingStrand);
        this.typeName = typeName;
        this.type = type;
    }

    public void setLocationStart(int start) {
        this.location = new AnnotationLocation(this.location.getPosition(), this.location.getOrigin(), start);
    }

    public int getLocationStart() {
        return this.location.getPosition();
    }

    public void setLocationEnd(int end) {
        this.location = new AnnotationLocation(end, this.location.getOrigin(), this.location.getStrand());
    }

    public void setLocationStrand(int strand) {
        this.location = new AnnotationLocation(this.location.getPosition(), strand, this.location.getStrand());
    }

    public String getTypeName() {
        return typeName;
    }


    public boolean hasTypeName() {
        return typeName != null;
    }

    /**
     * Makes room for amount bases inserted at insertionPoint: an interval starting at or after the
     * point moves by amount, and one that only ends at or after it grows at its maximum end. With
     * point 5 and amount 3, 5..9 becomes 8..12, 2..8 becomes 2..11 and 1..4 stays. For a binding
     * site, unless allowTruncated, an insertion with min < point <= max returns true at once, and
     * earlier intervals in the list may already have been shifted; otherwise the result is false.
     */
    public boolean shiftIntervals(int insertionPoint, int amount, boolean allowTruncated) {
        ensureIntervalsCopied();
        for (int i=0; i<intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            if (isBindingSite() && !allowTruncated) {
                if (insertionPoint > interval.getMinimumIndex() && insertionPoint <= interval.getMaximumIndex()) return true;
            }

            int minimumIndex = interval.getMinimumIndex();
            int maximumIndex = interval.getMaximumIndex();
            if (minimumIndex >= insertionPoint && maximumIndex >= insertionPoint) {
                minimumIndex += amount;
            }
            if (maximumIndex >= insertionPoint) {
                maximumIndex += amount;
            }
            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(minimumIndex, maximumIndex, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
            // Only a changed interval is stored, so the min/max cache is reset only when needed.
            if (!newInterval.equals(interval)) {
                intervals.set(i, newInterval);
                invalidateCache();
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against three names.
     */
    public static boolean isRegionType(String annotationTypeName) {
        if ("restriction site".equals(annotationTypeName)) return true;
        if ("extracted region".equals(annotationTypeName)) return true;
        if ("translated region".equals(annotationTypeName)) return true;
        return false;
    }

    /**
     * A type name given at construction also makes this false.
     */
    public boolean isRealFeature() {
        if (isRegionType(getType())) return false;
        if (hasTypeName()) return false;
        return true;
    }

    /**
     * @return Whether the annotation is considered to be editable / deletable by the user.
     */
    public boolean isEditable() {
        // Primer binding is tested ignoring case, editing history by exact name.
        return isRealFeature() && !isPrimerBinding() && !isEditingHistory();
    }

    /**
     * Primer and probe bind types count only when their "created by" qualifier is "primer3";
     * motifs and region types always count. shiftIntervals and deleteRange use this to refuse
     * edits inside such sites.
     */
    public boolean isBindingSite() {
        String type = getType();
        if ("primer_bind".equals(type) || "primer_bind_reverse".equals(type) || "DNA probe bind".equals(type)) {
            String createdBy = getQualifierValue("created by");
            if ("primer3".equals(createdBy)) {
                return true;
            }
        }
        if ("motif".equals(type)) return true;
        if (isRegionType(type)) return true;
        return false;
    }

    /**
     * Removes bases start..endExclusive from every interval. Returns true either when a protected
     * binding site intersects the range, stopping at once and possibly after earlier intervals
     * were changed, or when no intervals are left.
     */
    public boolean deleteRange(int start, int endExclusive, boolean allowDeleteBinding) {
        assert start<=endExclusive;
        ensureIntervalsCopied();
        List<SequenceAnnotationInterval> toDelete = new ArrayList<SequenceAnnotationInterval>();
        // With start 10 and endExclusive 14, deleteSize is 5: 12..20 becomes 10..15, truncated at
        // its minimum; 3..8 is unchanged; 11..13 lies inside the range and is removed.
        int deleteSize = endExclusive - start + 1;
        SequenceAnnotationInterval deleteRange = new SequenceAnnotationInterval(start, endExclusive);
        for (int index=0; index<intervals.size(); index++) {
            SequenceAnnotationInterval interval = intervals.get(index);
            if (isBindingSite() && !allowDeleteBinding) {
                if (interval.intersectsWith(deleteRange)) {
                    return true;
                }
            }
            int minimumIndex = interval.getMinimumIndex();
            int maximumIndex = interval.getMaximumIndex();
            boolean truncatedMinimum = interval.isTruncatedAtMinimumIndex() || (minimumIndex >= start && minimumIndex <= endExclusive);
            boolean truncatedMaximum = interval.isTruncatedAtMaximumIndex() || (maximumIndex >= start && maximumIndex <= endExclusive);
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            minimumIndex -= Math.max(0, Math.min(deleteSize, minimumIndex-start));

            maximumIndex -= Math.max(0, Math.min(deleteSize, 1+maximumIndex - start));

            // A between-bases interval only moves; it is re-encoded with its maximum one below its
            // minimum and keeps its original truncation flags.
            if (interval.isBetweenBases()) {
                maximumIndex = minimumIndex-1;
                truncatedMinimum = interval.isTruncatedAtMinimumIndex();
                truncatedMaximum = interval.isTruncatedAtMaximumIndex();
            }

            // Intervals wholly inside the range are dropped, except in editing-history
            // annotations, whose intervals are shifted instead; a between-bases interval is never
            // dropped when allowDeleteBinding is true.
            boolean delete;
            if (interval.isBetweenBases()) {
                if (allowDeleteBinding) {
                    delete = false;
                } else {
                    delete = start<=interval.getMinimumIndex() && endExclusive >= interval.getMaximumIndex() && !isEditingHistory();
                }
            } else {
                delete = interval.getMinimumIndex()>=start && interval.getMaximumIndex()<=endExclusive && !isEditingHistory();
            }
            if (delete) {
                toDelete.add(interval);
            } else {
                intervals.set(index, new SequenceAnnotationInterval(minimumIndex, maximumIndex, direction, truncatedMinimum, truncatedMaximum));
                invalidateCache();
            }

        }
        // Removal waits until after the loop so the indexes used by intervals.set stay valid.
        for (SequenceAnnotationInterval interval  : toDelete) {
            intervals.remove(interval);
            invalidateCache();
        }
        return intervals.size() == 0;
    }

    public boolean isBindingSiteAt(int finalPosition) {
        return containsBase(finalPosition) && isBindingSite();
    }

    /**
     * Only the first interval equal to intervalToDelete is removed; returning right away also
     * avoids changing the list while iterating over it.
     */
    public void removeInterval(SequenceAnnotationInterval intervalToDelete) {
        ensureIntervalsCopied();
        for (SequenceAnnotationInterval existingInterval : intervals) {
            if (existingInterval.equals(intervalToDelete)) {
                intervals.remove(existingInterval);
                invalidateCache();
                return;
            }
        }
    }

    /**
     * getIntervals runs first so the copy starts from the annotation's current intervals and a
     * deleted annotation throws.
     */
    private void ensureIntervalsCopied() {
        if (intervalsCopied) return;

        getIntervals();
        intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        intervalsCopied = true;
    }


    /**
     * Returns the wrapped annotation while intervals have never been fetched; after any
     * getIntervals call, even a read-only one, a new annotation is built with the same name, type
     * and qualifiers and the current intervals.
     */
    public SequenceAnnotation toSequenceAnnotation() {
        if (intervals == null) {
            return annotation;
        }
        SequenceAnnotation result = new SequenceAnnotation(annotation.getName(), annotation.getType());
        result.addQualifiers(annotation.getQualifiers());
        result.addIntervals(intervals);
        return result;
    }

    /**
     * Until an edit calls ensureIntervalsCopied, this returns the very list obtained from the
     * wrapped annotation.
     */
    public List<SequenceAnnotationInterval> getIntervals() {
        checkNotDeleted();
        if (intervals == null) {
            intervals = annotation.getIntervals();
        }
        return intervals;
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        checkNotDeleted();
        return annotation.getQualifiers();
    }

    public String getQualifierValue(String name) {
        checkNotDeleted();
        return annotation.getQualifierValue(name);
    }

    public String getAnnotationGroup() {
        // EMPTY_STRING is compared by identity and marks a group that has not been read yet
        if (annotationGroup == EMPTY_STRING) {
            annotationGroup = getQualifierValue("annotation group");
            // An empty group value is treated as no group.
            if (annotationGroup != null && annotationGroup.equals("")) {
                annotationGroup = null;
            }
        }
        return annotationGroup;
    }

    /**
     * Matches the cached group first, then any other "annotation group" qualifier, so one
     * annotation can sit in several groups; group must not be null. When no group was read at all,
     * it returns false without scanning.
     */
    public boolean isInGroup(String group) {
        String actual = getAnnotationGroup();
        if (group.equals(actual)) {
            return true;
        }
        if (actual == null) return false;
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if ("annotation group".equals(qualifier.getName())) {
                if (group.equals(qualifier.getValue())) return true;
            }
        }
        return false;
    }

    public String getAnnotationGroupOrEmpty() {
        String result = getAnnotationGroup();
        if (result == null) return "";
        return result;
    }

    public String getName() {
        checkNotDeleted();
        return annotation.getName();
    }

    public String getType() {
        checkNotDeleted();
        return annotation.getType();
    }

    public int getLocationStrand() {
        checkNotDeleted();
        return location.getStrand();
    }

    public void setTranslationFrame(int translationFrame, boolean reverse) {
        this.translationFrame = translationFrame;
        this.reverse = reverse;
    }

    public int getTranslationFrame() {
        return translationFrame;
    }

    /**
     * Only valid when the location origin is -1; any other origin throws IllegalStateException.
     */
    public boolean isReverse() {
        if (location.getOrigin() != -1) throw new IllegalStateException();
        return reverse;
    }

    public void markDeleted() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    private boolean spanCached = false;
    private int cachedSpan;

    /**
     * Computed once from the cached minimum and maximum and then kept; invalidateCache does not
     * clear it.
     */
    public int getSpan() {
        if (spanCached) return cachedSpan;
        spanCached = true;
        cachedSpan = getMaximumIndex() - getMinimumIndex2();
        return cachedSpan;
    }

    public boolean containsBase(int base) {
        for (SequenceAnnotationInterval interval : getIntervals()) {
            if (interval.contains(base)) return true;
        }
        return false;
    }

    public boolean overlaps(int base, int period) {
        for (SequenceAnnotationInterval interval : getIntervals()) {
            if (intervalOverlaps(interval, base, period)) return true;
        }
        return false;
    }


    /**
     * With period >= 1 the base is also tried at offsets of -3..3 periods, e.g. base 5 with period
     * 100 checks -295, -195, ..., 305, so positions up to three periods away match.
     */
    public static boolean intervalOverlaps(SequenceAnnotationInterval interval, int base, int period) {
        if (interval.contains(base)) return true;
        if (period >= 1) {
            for (int i=-3; i<=3; i++) {
                if (interval.contains(base+period*i)) return true;
            }
        }
        return false;
    }

    /**
     * On a circular sequence an annotation with several intervals is treated as one span from its
     * minimum index to its wrapped maximum; with period > 0 the circular intersection test is
     * used, otherwise the plain one.
     */
    public boolean overlapsInterval(SequenceAnnotationInterval range, int period, boolean circularSequence) {
        List<SequenceAnnotationInterval> intervals = getIntervals();
        if (circularSequence && intervals.size() > 1) {
            int start = getMinimumIndex2();
            int end = computeMaximumIndex(period);
            intervals = Collections.singletonList(new SequenceAnnotationInterval(start, end));
        }
        for (int i=0, n=intervals.size(); i<n; i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            if (period > 0) {
                if (interval.intersectsWithInCircularSequence(range, period)) return true;
            } else if (interval.intersectsWith(range)) return true;
        }
        return false;
    }

    /**
     * extractedChecked makes the qualifier lookup happen once; extractFrom and extractTo are only
     * used after hasExtractedRange is set.
     */
    private boolean extractedChecked = false;
    private boolean hasExtractedRange = false;
    private int extractFrom = -1;
    private int extractTo = 1;

    /**
     * Maps a 1-based coordinate inside an extracted region to the source sequence. For an
     * "Extracted interval" from 100 to 200, local 1 gives 100; for one from 200 to 100, local 1
     * gives 198. Other types, and a qualifier that fails to parse, return the coordinate
     * unchanged, and a failed parse is not retried.
     */
    public int toSequenceCoordinate(int localCoordinate) {
        if (!extractedChecked) {
            if (getType().equals("extracted region")) {
                String interval = annotation.getQualifierValue("Extracted interval");
                try {
                    SequenceAnnotationInterval range = new SequenceAnnotationInterval(interval);
                    extractFrom = range.getFrom();
                    extractTo = range.getTo();
                    hasExtractedRange = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            extractedChecked = true;
        }
        if (!hasExtractedRange) return localCoordinate;
        if (extractTo >= extractFrom) {
            return extractFrom - 1 + localCoordinate;
        } else {
            return extractFrom - 1 - localCoordinate;
        }
    }

    public static void sortAnnotations(EditableSequenceAnnotation[] sequenceAnnotations) {
        GeneralUtilities.sort(sequenceAnnotations, BY_POSITION);
    }

    private void invalidateCache() {
        cachedMinIndex = Integer.MIN_VALUE;
        cachedMaxIndex = Integer.MIN_VALUE;
    }

    /**
     * Unwrapped minimum over all intervals, cached until invalidateCache.
     */
    public int getMinimumIndex2() {
        if (cachedMinIndex == Integer.MIN_VALUE) {
            cachedMinIndex = computeMinimumIndex(0);
        }
        return cachedMinIndex;
    }

    /**
     * With period > 0 each interval's minimum is wrapped into 1..period, e.g. 250 becomes 50 and
     * -10 becomes 90 for period 100; with no intervals the result is Integer.MAX_VALUE.
     */
    public int computeMinimumIndex(int period) {
        int overallMinimumIndex = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval interval : getIntervals()) {
            int minimumIndex = interval.getMinimumIndex();
            while (period > 0 && minimumIndex > period) {
                minimumIndex -= period;
            }
            while (period > 0 && minimumIndex <= 0) {
                minimumIndex += period;
            }
            if (minimumIndex < overallMinimumIndex) {
                overallMinimumIndex = minimumIndex;
            }
        }
        return overallMinimumIndex;
    }

    public int getMaximumIndex() {
        if (cachedMaxIndex == Integer.MIN_VALUE) {
            cachedMaxIndex = computeMaximumIndex(0);
        }
        return cachedMaxIndex;
    }

    /**
     * Each interval is moved by whole periods until its minimum lies in 1..period, and its maximum
     * moves with it, so the result can exceed period: 195..205 with period 100 becomes 95..105 and
     * yields 105. With no intervals it returns Integer.MIN_VALUE.
     */
    public int computeMaximumIndex(int period) {
        int overallMaximumIndex = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : getIntervals()) {
            int maximumIndex = interval.getMaximumIndex();
            int minimumIndex = interval.getMinimumIndex();

            while (period > 0 && minimumIndex > period) {
                minimumIndex -= period;
                maximumIndex -= period;
            }
            while (period > 0 && minimumIndex <= 0) {
                minimumIndex += period;
                maximumIndex += period;
            }
            if (maximumIndex > overallMaximumIndex) {
                overallMaximumIndex = maximumIndex;
            }
        }
        return overallMaximumIndex;
    }

    /**
     * Returns the index of the first interval that comes within distance bases of position, using
     * from and to so direction does not matter, or -1 when none does. E.g. 10..20 with distance 2
     * matches positions 8 through 22.
     */
    public int indexOfIntervalNear(int position, int distance) {
        List<SequenceAnnotationInterval> intervals = getIntervals();
        for (int i=0; i<intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            int a = interval.getFrom();
            int b = interval.getTo();
            int minimum = Math.min(a, b);
            int maximum = Math.max(a, b);
            if (position + distance >= minimum && position - distance <= maximum) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps every interval into 1..length and, when fixTruncated is set, trims '-' characters
     * from both ends while keeping at least one position. On "--ACG-", 1..6 becomes 3..5.
     * Truncation flags are copied unchanged.
     */
    public void adjustToSequence(CharSequence sequence, boolean fixTruncated) {
        int length = sequence.length();
        ensureIntervalsCopied();
        for (int i=0; i<intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            int oldMinimum = interval.getMinimumIndex();
            int oldMaximum = interval.getMaximumIndex();
            int newMinimum = Math.min(length, Math.max(oldMinimum, 1));
            int newMaximum = Math.min(length, Math.max(oldMaximum, 1));
            if (fixTruncated) {
                // charAt is 0-based while interval indexes are 1-based, hence the -1.
                while (newMinimum < newMaximum && sequence.charAt(newMinimum-1)=='-') {
                    newMinimum += 1;
                }

                while (newMaximum > newMinimum && sequence.charAt(newMaximum-1)=='-') {
                    newMaximum -= 1;
                }
            }

            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(newMinimum, newMaximum,
                    interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
            if (!newInterval.equals(interval)) {
                intervals.set(i, newInterval);
                invalidateCache();
            }
        }
    }

    public boolean isExtractedRegion() {
        return getType().equals("extracted region");
    }

    public boolean isEditingHistory() {
        return "Editing History Insertion".equals(getType()) || "Editing History Deletion".equals(getType()) || "Editing History Replacement".equals(getType());
    }

    @Override
    public String toString() {
        return toSequenceAnnotation().toString();
    }

    public boolean isTypeShown() {
        return type.isShown();
    }

    /**
     * Region annotations whose region_name names a helical region, beta strand or hydrogen bonded
     * turn are looked up as helix, strand or turn; any other annotation uses its own type name.
     */
    public FeatureType getFeatureType() {
        return FeatureTypes.forName(getFeatureTypeName());
    }

    private String getFeatureTypeName() {
        String result = getType();
        if ("Region".equals(result)) {
            String description = getQualifierValue("region_name");
            if ("Helical Region".equalsIgnoreCase(description)) {
                return "helix";
            } else if ("Beta-strand region".equalsIgnoreCase(description)) {
                return "strand";
            } else if ("Hydrogen bonded turn".equalsIgnoreCase(description)) {
                return "turn";
            }
        }
        return result;
    }

    private List<RestrictionSite> restrictionSites = null;

    /**
     * Parsed once from the "Recognition pattern" qualifier; a DocumentOperationException leaves a
     * cached empty list.
     */
    public List<RestrictionSite> getRestrictionSites() {
        if (restrictionSites == null) {
            String pattern = getQualifierValue("Recognition pattern");
            try {
                restrictionSites = RecognitionPattern.parse(pattern).getSites();
            } catch (DocumentOperationException e) {
                restrictionSites = Collections.emptyList();
            }
        }
        return restrictionSites;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private int spare=0;

    /**
     * The 1-based codon_start becomes 0-based, so "2" gives 1; a missing, empty or unparsable
     * qualifier gives 0 with hasCodonStart false.
     */
    public int getCodonStart() {
        parseCodonStart();
        return codonStart;
    }

    private boolean hasCodonStart() {
        parseCodonStart();
        return codonStartSet;
    }

    private void parseCodonStart() {
        // A qualifier of 0 or below leaves a negative value here, so it is parsed again on each
        // call.
        if (codonStart >= 0) return;
        codonStartSet = false;
        codonStart = 0;
        String codonString = getQualifierValue("codon_start");
        if (codonString != null && codonString.length()>0) {
            try {
                codonStart = Integer.parseInt(codonString) - 1;
                codonStartSet = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts fewer intervals first, then annotations without codon_start before those with it, then
     * by getTypeOrder (other types -1, ORF 0, CDS 2), then by first-interval length. Two
     * single-interval annotations without codon_start therefore put an ORF before a CDS.
     */
    public static final Comparator<EditableSequenceAnnotation> BY_PRIORITY = new Comparator<EditableSequenceAnnotation>() {
        public int compare(EditableSequenceAnnotation o1, EditableSequenceAnnotation o2) {
            if (o1 == o2) return 0;

            int intervalCountDifference = o1.getIntervals().size() - o2.getIntervals().size();
            if (intervalCountDifference != 0) return intervalCountDifference;

            if (o1.hasCodonStart() != o2.hasCodonStart()) {
                return o1.hasCodonStart() ? 1 : -1;
            }

            int typeDifference = o1.getTypeOrder() - o2.getTypeOrder();
            if (typeDifference != 0) return typeDifference;

            // The interval counts are equal at this point, so both lists are empty.
            if (o1.getIntervals().isEmpty()) return 0;
            SequenceAnnotationInterval interval1 = (SequenceAnnotationInterval) o1.getIntervals().get(0);
            SequenceAnnotationInterval interval2 = (SequenceAnnotationInterval) o2.getIntervals().get(0);
            return interval1.getLength() - interval2.getLength();
        }
    };

    /**
     * Determines priority when determining what annotation comes first.
     * Returns an arbitrary value that is not necessarily positive.  If one annotation is "greater than" another,
     * this value must be higher than the other's.
     * @return a number that indicates the priority: CDSs rank above ORFs.
     *      Unsupported types return -1
     */
    private int getTypeOrder() {
        String type = getType();
        if ("CDS".equals(type)) {
            return 2;
        }
        if ("ORF".equals(type)) {
            return 0;
        }
        return -1;
    }

    /**
     * True only for CDS and ORF.
     */
    public boolean isOrdered() {
        return getTypeOrder() >= 0;
    }

    /**
     * Case-insensitive, unlike the exact names checked in isBindingSite.
     */
    public boolean isPrimerBinding() {
        return "primer_bind".equalsIgnoreCase(getType()) || "primer_bind_reverse".equalsIgnoreCase(getType()) || "DNA probe bind".equalsIgnoreCase(getType());
    }

    public boolean isRestrictionSite() {
        return "restriction site".equalsIgnoreCase(getType());
    }

    public AnnotationType.AnnotationTypeSpec getTypeInfo() {
        return this.type;
    }

    /**
     * The message calls getLocation and toString, neither of which checks the deleted flag, so
     * building it cannot recurse.
     */
    private void checkNotDeleted() {
        if (deleted) throw new IllegalStateException("This method should not be invoked on deleted annotations. Annotation=" + getLocation() + ": "+this);
    }

    /**
     * Moves only one end of the interval at index: the minimum when fromBase is true, otherwise
     * the maximum. E.g. 10..20 with fromBase false and amount 5 becomes 10..25. If both
     * makeTruncated and removeTruncated are set, the flag ends up cleared.
     */
    public void adjustInterval(int index, boolean fromBase, int amount, boolean makeTruncated, boolean removeTruncated) {
        ensureIntervalsCopied();
        SequenceAnnotationInterval interval = intervals.get(index);
        int adjustMinimum = fromBase ? amount : 0;
        int adjustMaximum = !fromBase ? amount : 0;

        boolean truncatedMinimum = interval.isTruncatedAtMinimumIndex();
        boolean truncatedMaximum = interval.isTruncatedAtMaximumIndex();

        if (fromBase) {
            if (makeTruncated) {
                truncatedMinimum = true;
            }
            if (removeTruncated) {
                truncatedMinimum = false;
            }
        } else {
            if (makeTruncated) {
                truncatedMaximum = true;
            }
            if (removeTruncated) {
                truncatedMaximum = false;
            }
        }

        SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(interval.getMinimumIndex()+adjustMinimum, interval.getMaximumIndex()+adjustMaximum, interval.getDirection(), truncatedMinimum, truncatedMaximum);
        intervals.set(index, newInterval);
    }

    public void setUserCreated(boolean userCreated) {
        this.userCreated = userCreated;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isModified() {
        return userCreated || system;
    }

    public boolean isUserCreated() {
        return userCreated;
    }

    public boolean isSystem() {
        return system;
    }

    /**
     * A modified annotation, one that is user-created or system, equals another annotation with an
     * equal location; an unmodified one equals only itself. hashCode follows the same split, so
     * changing userCreated or system alters the hash and must not happen while the instance is in
     * a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditableSequenceAnnotation)) return false;

        if (isModified()) {
            EditableSequenceAnnotation that = (EditableSequenceAnnotation) o;

            return location.equals(that.location);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (isModified()) {
            return location.hashCode();
        } else {
            return System.identityHashCode(this);
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setVisibleInTable(boolean visibleInTable) {
        this.visibleInTable = visibleInTable;
    }

    public boolean isVisibleInTable() {
        return visibleInTable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public AnnotationLocation getLocation() {
        return this.location;
    }

    /**
     * True when the location's origin is 0 or more.
     */
    public boolean hasLocationStrand() {
        return this.location.getOrigin()>=0;
    }

    /**
     * Creates a new EditableSequenceAnnotation based on this instance, but with using the given annotation
     */
    public EditableSequenceAnnotation copyWith(SequenceAnnotation annotation, AnnotationType.AnnotationTypeSpec type) {
        // Type names are compared ignoring case. The copy keeps the location and typeName but
        // starts with default flags, empty caches and no edited intervals.
        if (!type.typeName.equalsIgnoreCase(annotation.getType())) {
            throw new IllegalArgumentException("types don't match " + type.typeName+"/"+annotation.getType());
        }
        return new EditableSequenceAnnotation(annotation, this.getLocation().getOrigin(), getLocationStrand(), getLocationStart(), typeName, type);
    }

    /**
     * Reuses this annotation's type spec, so newAnnotation must have the same type name or
     * copyWith throws IllegalArgumentException.
     */
    public EditableSequenceAnnotation copyWithAnnotation(SequenceAnnotation newAnnotation) {
        return copyWith(newAnnotation, getTypeInfo());
    }
}
