/*
 * Wraps a SequenceAnnotation with the state a sequence viewer keeps for it: its position as
 * document, track and annotation index, display and edit flags, and lazily computed values such as
 * minimum and maximum index, annotation group, codon start and restriction sites. Sequence edits
 * (insertion, deletion, trimming, interval adjustment) mostly swap the wrapped annotation for a
 * new one and then clear the cached bounds, so later bound queries see the new intervals. Most
 * accessors go through checkNotDeleted, so after markDeleted they throw IllegalStateException.
 * Static comparators order wrappers by start, span or display priority. Equality and hashing
 * follow the position only while the wrapper is being previewed or edited.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionPatternParser;
import com.nordedex.geneious.common.restrictionAnalysis.CutSite;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;

public final class TrackedAnnotation extends SequenceViewerExtension.SequenceAnnotationWrapper {

    /**
     * Edit methods replace this reference rather than keeping it, so callers that hold a previous
     * getAnnotation() result may see stale intervals.
     */
    private SequenceAnnotation annotation;
    private int annotationIndex;
    private int documentIndex;
    /**
     * Set together with reverse through setIntervalIndex; -1 until then.
     */
    private int intervalIndex = -1;
    private boolean reverse = false;
    /**
     * Integer.MIN_VALUE marks "not computed"; resetCache puts both bounds back to it after any
     * interval change.
     */
    private int cachedMinIndex = Integer.MIN_VALUE;
    private int cachedMaxIndex = Integer.MIN_VALUE;
    private int trackIndex;
    private String key;
    private final AnnotationType annotationType;
    /**
     * A distinct String instance, so the identity test in getAnnotationGroup tells "not looked up
     * yet" apart from any real value, including an empty one read from a qualifier.
     */
    private static final String EMPTY = new String("");
    /**
     * Starts at the EMPTY sentinel and is replaced by the qualifier value (possibly null) on the
     * first getAnnotationGroup call.
     */
    private String annotationGroup = EMPTY;
    private boolean flagged = false;

    private boolean pinned;
    private boolean visible = true;
    private boolean editable = true;
    private boolean movable = true;
    private boolean deleted = false;
    private boolean previewing = false;
    private boolean editing = false;
    private boolean selectedDirectly;

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Orders by minimum index, then by maximum index, both from the cached bounds. Example: 5..20
     * against 5..12 gives 0 on start, then 20 - 12 = 8, so the second sorts first.
     */
    public static Comparator<TrackedAnnotation> BY_START = new Comparator() {

        public int compareByStart(TrackedAnnotation c1, TrackedAnnotation c2) {
            int result = c1.getMinIndex() - c2.getMinIndex();
            if (result == 0) result = c1.getMaxIndex() - c2.getMaxIndex();
            return result;
        }

        public int compare(Object o1, Object o2) {
            return compareByStart((TrackedAnnotation)o1, (TrackedAnnotation)o2);
        }
    };

    /**
     * Compares spans as max minus min. Example: 10..30 (span 20) against 5..15 (span 10) gives 10,
     * so the shorter one sorts first.
     */
    public static final Comparator<TrackedAnnotation> BY_LENGTH = new Comparator() {
        public int compareByLength(TrackedAnnotation c1, TrackedAnnotation c2) {
            return (c1.getMaxIndex() - c1.getMinIndex()) - (c2.getMaxIndex() - c2.getMinIndex());
        }

        public int compare(Object o1, Object o2) {
            return compareByLength((TrackedAnnotation)o1, (TrackedAnnotation)o2);
        }
    };

    /**
     * Filled by ensureCodonStart; codonStart stays -1 until the first lookup.
     */
    private boolean codonStartKnown = false;
    private int codonStart = -1;

    /**
     * @param key optional key; annotations that have a key can't be edited
     */
    public TrackedAnnotation(SequenceAnnotation annotation, int trackIndex, int annotationIndex, int documentIndex, String key, AnnotationType annotationType) {
        this.annotation = annotation;
        this.trackIndex = trackIndex;
        this.annotationIndex = annotationIndex;
        this.documentIndex = documentIndex;
        this.key = key;
        this.annotationType = annotationType;
    }

    public void setAnnotationIndex(int annotationIndex) {
        this.annotationIndex = annotationIndex;
    }

    public int getDocumentIndex() {
        return documentIndex;
    }

    public void setDocumentIndex(int index) {
        this.documentIndex = index;
    }

    public void setTrackIndex(int index) {
        this.trackIndex = index;
    }

    public String getKey() {
        return key;
    }

    public boolean hasKey() {
        return key!=null;
    }

    /**
     * Returns true when the adjusted annotation comes back null, leaving this wrapper untouched,
     * and false otherwise. The cached bounds are cleared only when a different annotation object
     * is returned.
     */
    public boolean applyInsertion(int pos, int len, boolean extendHitLeft, int ambiguityExtensionBase) {
        SequenceAnnotation newAnnotation = annotation.getAnnotationAdjustedForInsertion(pos, len, extendHitLeft, ambiguityExtensionBase);
        if (newAnnotation==null) {
            return true;
        }
        if (annotation!=newAnnotation) {
            annotation = newAnnotation;
            resetCache();
        }
        return false;
    }

    /**
     * Rebuilds the annotation from copyWithoutIntervals plus the given list, then clears the
     * cached bounds because the extent may have changed.
     */
    private void replaceIntervals(List<SequenceAnnotationInterval> newIntervals) {
        annotation = annotation.copyWithoutIntervals();
        annotation.addIntervals(newIntervals);
        resetCache();
    }

    /**
     * Annotations of read-only types and those with a key are never editable.
     */
    public boolean canEdit() {
        if (SequenceAnnotation.isReadOnlyAnnotationType(getType())) {
            return false;
        }
        if (hasKey()) {
            return false;
        }
        return true;
    }
    /**
     * Interval editing also excludes primers, probes and editing-type annotations.
     */
    public boolean canEditIntervals() {
        return canEdit() && !isProbe() && !isEditingType();
    }

    /**
     * Converts the inclusive first and last base into a count before delegating. Example: bases 10
     * to 14 give 14 - 10 + 1 = 5.
     */
    public boolean applyDeletion(int firstDeletedBase, int lastDeletedBase, boolean extendToLeft, int ambiguityExtensionBase) {
        SequenceAnnotation newAnnotation = annotation.getAnnotationAdjustedForDeletion(firstDeletedBase, lastDeletedBase-firstDeletedBase+1, extendToLeft, ambiguityExtensionBase);
        if (newAnnotation==null) {
            return true;
        }
        if (annotation!=newAnnotation) {
            annotation = newAnnotation;
            resetCache();
        }
        return false;
    }

    /**
     * Unlike insertion and deletion, a non-null result is expected to be the same instance. The
     * assert checks this only when assertions are enabled, and no cache reset is done.
     */
    public boolean applyReplacement(int firstBase, int lastBase, int ambiguityExtensionBase) {
        SequenceAnnotation newAnnotation = annotation.getAnnotationAdjustedForReplacement(firstBase, lastBase, ambiguityExtensionBase);
        if (newAnnotation==null) {
            return true;
        }
        assert newAnnotation==annotation;
        return false;
    }

    /**
     * Removes only the first interval equal to the argument. If none is equal, the annotation is
     * left unchanged and no rebuild happens.
     */
    public void removeInterval(SequenceAnnotationInterval interval) {
        for (SequenceAnnotationInterval current : getIntervals()) {
            if (current.equals(interval)) {
                final List<SequenceAnnotationInterval> newList = new ArrayList<SequenceAnnotationInterval>(getIntervals());
                newList.remove(current);
                replaceIntervals(newList);
                return;
            }
        }
    }

    public SequenceAnnotation getAnnotation() {
        return getAnnotation(false);
    }
    
    /**
     * With copy true, callers get a new SequenceAnnotation built by the copy constructor instead
     * of the wrapped instance.
     */
    public SequenceAnnotation getAnnotation(boolean copy) {
        return copy? new SequenceAnnotation(annotation) : annotation;
    }

    /**
     * Like the other delegating accessors, this throws IllegalStateException once markDeleted has
     * been called.
     */
    public List<SequenceAnnotationInterval> getIntervals() {
        checkNotDeleted();
        return annotation.getIntervals();
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        checkNotDeleted();
        return annotation.getQualifiers();
    }

    public String getQualifierValue(String name) {
        checkNotDeleted();
        return annotation.getQualifierValue(name);
    }

    /**
     * Reads the "annotation group" qualifier once and normalises an empty value to null. Because
     * null is also not EMPTY, a missing group is cached too and the qualifier is not read again.
     */
    public String getAnnotationGroup() {
        if (annotationGroup == EMPTY) {
            annotationGroup = getQualifierValue("annotation group");
            if (annotationGroup != null && annotationGroup.equals("")) {
                annotationGroup = null;
            }
        }
        return annotationGroup;
    }
    
    /**
     * Checks the cached primary group first, then scans every "annotation group" qualifier, so an
     * annotation carrying several such qualifiers matches any of them. A null argument throws
     * NullPointerException at the first equals call.
     */
    public boolean isInAnnotationGroup(String annotationGroup) {
        String myGroup = getAnnotationGroup();
        if (annotationGroup.equals(myGroup)) {
            return true;
        }
        if (myGroup == null) {
            return false;
        }
        for (SequenceAnnotationQualifier qual : annotation.getQualifiers()) {
            if ("annotation group".equals(qual.getName()) && annotationGroup.equals(qual.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a null group into "" for callers that need a non-null string.
     */
    public String getAnnotationGroupOrEmpty() {
        String group = getAnnotationGroup();
        if (group == null) {
            return "";
        } else {
            return group;
        }
    }

    public String getName() {
        checkNotDeleted();
        return annotation.getName();
    }

    public String getType() {
        checkNotDeleted();
        return annotation.getType();
    }

    public void setType(String type) {
        // Creates a copy first
        checkNotDeleted();
        annotation = new SequenceAnnotation(annotation);
        annotation.setType(type);
    }

    public int getAnnotationIndex() {
        checkNotDeleted();
        return annotationIndex;
    }

    public void setIntervalIndex(int i, boolean reverse) {
        this.intervalIndex = i;
        this.reverse = reverse;
    }

    public int getIntervalIndex() {
        return intervalIndex;
    }

    /**
     * Only allowed while trackIndex is -1; any other track index throws IllegalStateException.
     */
    public boolean isReverse() {
        if (trackIndex!= -1) throw new IllegalStateException();
        return reverse;
    }

    /**
     * One-way flag: nothing here clears it, and getIntervals, getType and similar accessors throw
     * afterwards.
     */
    public void markDeleted() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }


    /**
     * Filled on the first getLength call.
     */
    private boolean hasLength = false;
    private int length;

    /**
     * Computed as maximum minus minimum index, not as an inclusive count. Example: 10..25 gives
     * 15, not 16.
     */
    public int getLength() {
        if(hasLength) {
            return length;
        }
        hasLength = true;
        length = getMaxIndex() - getMinIndex();
        return length;
    }

    /**
     * True if any single interval contains the position; the gaps between intervals do not count.
     */
    public boolean containsIndex(int pos) {
        for (SequenceAnnotationInterval sequenceAnnotationInterval : getIntervals()) {
            if (sequenceAnnotationInterval.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsRange(int from, int to) {
        for (SequenceAnnotationInterval sequenceAnnotationInterval : getIntervals()) {
            if (sequenceAnnotationInterval.containsOnPotentiallyCircularSequence(from, to)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With intersectSpanningInterval set and more than one interval, the intervals are replaced by
     * one interval from the overall minimum to the maximum, so the gaps count as covered. Example:
     * intervals 10..20 and 40..50 against 25..30 intersect only in that mode. A positive
     * circularSequenceLength selects the wrap-aware test.
     */
    public boolean intersects(SequenceAnnotationInterval interval, int circularSequenceLength, boolean intersectSpanningInterval) {
        List<SequenceAnnotationInterval> intervals = getIntervals();
        if (intersectSpanningInterval && intervals.size() > 1) {
            int min = getMinIndex();
            int max = computeMaxIndex(circularSequenceLength);
            intervals = Collections.singletonList(new SequenceAnnotationInterval(min, max));
        }
        for (int i=0, length=intervals.size(); i<length; i++) {
            SequenceAnnotationInterval ai = intervals.get(i);
            if (circularSequenceLength>0) {
                if (ai.intersectsWithInCircularSequence(interval, circularSequenceLength)) {
                    return true;
                }
            } else {
                if (ai.intersectsWith(interval)) return true;
            }
        }
        return false;
    }

    // need to be able to adjust for extracted region annotations.
    private boolean codonInitialised = false;
    /**
     * Filled once by adjustForExtraction from the "Extracted interval" qualifier.
     */
    private boolean extracted = false;
    private int extractStart = -1;
    private int extractDirection = 1;

    /**
     * For an "extracted region", maps an index back to the source sequence. Example: extracted
     * interval 101..200 maps index 5 to 100 + 5 = 105; a reversed 200..101 maps it to 199 - 5 =
     * 194. If parsing throws NumberFormatException, extracted stays false and indexes pass through
     * unchanged; codonInitialised is still set, so parsing is not retried.
     */
    public int adjustForExtraction(int index) {
        if (!codonInitialised) {
            if (getType().equals("extracted region")) {
                String qual = annotation.getQualifierValue("Extracted interval");
                try {
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(qual);
                    extractStart = interval.getFrom();
                    extractDirection = interval.getTo();
                    extracted = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            codonInitialised = true;
        }
        if (extracted) {
            if (extractDirection >= extractStart) {
                return (extractStart - 1 + index);
            } else {
                return (extractStart - 1 - index);
            }
        }
        return index;
    }
    
    /**
     * Sorts in place with BY_START.
     */
    public static void sortByStart(TrackedAnnotation[] annotations) {
        GeneralUtilities.sort(annotations, BY_START);
    }

    public static void sortByStart(List<TrackedAnnotation> annotations) {
        GeneralUtilities.sort(annotations, BY_START);
    }

    public static void sortByLength(List<TrackedAnnotation> annotations) {
        GeneralUtilities.sort(annotations, BY_LENGTH);
    }

    /**
     * Leaves the cached length and other lazy values as they are; only the two bounds are cleared.
     */
    private void resetCache() {
        cachedMinIndex = Integer.MIN_VALUE;
        cachedMaxIndex = Integer.MIN_VALUE;
    }

    /**
     * Uses computeMinIndex(0), so no circular folding is applied. With no intervals the result is
     * Integer.MAX_VALUE, which is cached like any other value.
     */
    public int getMinIndex() {
        if (cachedMinIndex==Integer.MIN_VALUE) {
            cachedMinIndex = computeMinIndex(0);
        }
        return cachedMinIndex;
    }

    /**
     * With a positive length, each interval minimum is folded into 1..length before taking the
     * smallest. Example: with length 100, a minimum of 130 becomes 30, -5 becomes 95 and 0 becomes
     * 100.
     */
    public int computeMinIndex(int circularSequenceLength) {
        int min = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval ai : getIntervals()) {
            int currentMin = ai.getMinimumIndex();
            // If min and max are beyond the sequence length, trim the interval indices
            while (circularSequenceLength > 0 && currentMin > circularSequenceLength) {
                currentMin -= circularSequenceLength;
            }
            while (circularSequenceLength > 0 && currentMin <= 0) {
                currentMin = currentMin + circularSequenceLength;
            }
            if (currentMin<min) min = currentMin;
        }
        return min;
    }

    /**
     * With no intervals, computeMaxIndex returns Integer.MIN_VALUE, which equals the sentinel, so
     * the value is recomputed on every call.
     */
    public int getMaxIndex() {
        if (cachedMaxIndex==Integer.MIN_VALUE) {
            cachedMaxIndex = computeMaxIndex(0);
        }
        return cachedMaxIndex;
    }

    /**
     * Shifts each maximum by the same multiple of the length as its minimum, keeping the span, so
     * a wrapping interval may end past the length. Example: length 100, interval -10..5 becomes
     * 90..105.
     */
    public int computeMaxIndex(int circularSequenceLength) {
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval ai : getIntervals()) {
            int currentMax = ai.getMaximumIndex();
            int currentMin = ai.getMinimumIndex();
            // If min and max are beyond the sequence length, trim the interval indices
            while (circularSequenceLength > 0 && currentMin > circularSequenceLength) {
                currentMin -= circularSequenceLength;
                currentMax -= circularSequenceLength;
            }
            while (circularSequenceLength > 0 && currentMin <= 0) {
                currentMin = currentMin + circularSequenceLength;
                currentMax += circularSequenceLength;
            }
            if (currentMax >max) max = currentMax;
        }
        return max;
    }

    /**
     * Widens each interval by the tolerances and returns the first match, or -1 if none. Example:
     * interval 10..20, pos 8, rightDoubleTolerance 2 gives 8 + 2 >= 10, so it matches.
     */
    public int indexOfIntervalAt(int pos, int leftDoubleTolerance, int rightDoubleTolerance) {
        List<SequenceAnnotationInterval> intervals = getIntervals();
        for (int intervalIndex=0; intervalIndex < intervals.size(); intervalIndex++) {
            SequenceAnnotationInterval interval = intervals.get(intervalIndex);
            int from = interval.getFrom();
            int to = interval.getTo();
            int min = Math.min(from, to);
            int max = Math.max(from, to);
            if (pos + rightDoubleTolerance >= min && pos - leftDoubleTolerance <= max) {
                return intervalIndex;
            }
        }
        return -1;
    }

    /**
     * Trims this annotation so that it does not extend past the end of the specified sequence.
     * @param sequence The sequence to which to trim the intervals
     * @param removeGaps If true, gaps will be removed from the intervals
     */
    public void trimToSequence(CharSequence sequence, boolean removeGaps) {
        // Positions are 1-based, so charAt(min - 1) below reads the base at min.
        int sequenceLength = sequence.length();
        List<SequenceAnnotationInterval> intervals = getIntervals();
        List<SequenceAnnotationInterval> newIntervals = null;
        for (int i=0, len=intervals.size(); i<len; i++) {
            SequenceAnnotationInterval sai = intervals.get(i);
            int min = sai.getMinimumIndex();
            int max = sai.getMaximumIndex();
            // Clamps both ends into 1..sequenceLength. Example: length 50 turns 0..60 into 1..50;
            // an empty sequence yields 0..0.
            min = Math.min(sequenceLength, Math.max(min, 1));
            max = Math.min(sequenceLength, Math.max(max, 1));
            if (removeGaps) {
                // Leading and trailing gap bounds are pulled in first without letting min pass
                // max; the loops after this step over any remaining '-' characters at either end.
                if (sequence instanceof SequenceCharSequence) {
                    SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
                    if (min < max) {
                        if (min < sequenceCharSequence.getLeadingGapsLength()) {
                            min = sequenceCharSequence.getLeadingGapsLength();
                            if (min > max) min = max;
                        }
                    }
                    if (max > min) {
                        if (max > sequenceCharSequence.getTrailingGapsStartIndex()) {
                            max = sequenceCharSequence.getTrailingGapsStartIndex();
                            if (max < min) max = min;
                        }
                    }
                }
                while ( min < max && sequence.charAt(min - 1) == '-') ++min;
                while ( max > min && sequence.charAt(max - 1) == '-') --max;
            }
            // Keeps the original direction and truncation flags; only the bounds change.
            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(min, max, sai.getDirection(), sai.isTruncatedAtMinimumIndex(), sai.isTruncatedAtMaximumIndex());
            if(!newInterval.equals(sai)) {
                // The copy is made only when an interval actually changes, and the whole list is
                // applied in one replaceIntervals call after the loop.
                if (newIntervals==null) {
                    newIntervals = new ArrayList<SequenceAnnotationInterval>(intervals);
                }
                newIntervals.set(i, newInterval);
                resetCache();
            }
        }
        if (newIntervals!=null) {
            replaceIntervals(newIntervals);
        }
    }

    public boolean isExtractedRegion() {
        return getType().equals("extracted region");
    }

    public boolean isEditingType() {
        return SequenceAnnotation.isEditingAnnotationType(getType());
    }

    public String toString() {
        return getAnnotation().toString();
    }

    /**
     * Returns <code>true</code> if the type of this annotation is currently visible in SV.
     * @return <code>true</code> if the type is visible
     */
    public boolean isAnnotationTypeVisible() {
        return annotationType.isVisible();
    }

    /**
     * getIconKey maps "Region" annotations to helix, strand or turn keys by their region_name
     * qualifier; any other annotation uses its type as the key.
     */
    public GlyphRenderer getIcon() {
        return ShapeRegistry.forType(getIconKey());
    }

    private String getIconKey() {
        String type = this.getType();
        if("Region".equalsIgnoreCase(type)) {
            String regionName = this.getQualifierValue("region_name");
            if("Helical Region".equalsIgnoreCase(regionName)) {
                return "helix";
            } else if("Beta-strand region".equalsIgnoreCase(regionName)) {
                return "strand";
            } else if("Hydrogen bonded turn".equalsIgnoreCase(regionName)) {
                return "turn";
            }
        }
        return type;
    }

    /**
     * Parsed once from the "Recognition pattern" qualifier. A DocumentOperationException caches an
     * empty list, so a bad pattern is not parsed again.
     */
    private List<CutSite> restrictionSites = null;
    public List<CutSite> getRestrictionSites() {
        if(restrictionSites == null) {
            String recognitionPattern = getQualifierValue("Recognition pattern");
            try {
                restrictionSites = RecognitionPatternParser.parse(recognitionPattern).getSites();
            } catch (DocumentOperationException e) {
                restrictionSites = Collections.emptyList();
            }
        }
        return restrictionSites;
    }

    private int sequenceOffset = 0;
    public void setSequenceOffset(int offset) {
        this.sequenceOffset = offset;
    }

    public int getSequenceOffset() {
        return sequenceOffset;
    }

    /**
     * Zero-based codon start: the annotation's value of 2 becomes 1, and an absent value (-1)
     * becomes 0 with codonStartKnown false.
     */
    public int getCodonStart() {
        ensureCodonStart();
        return codonStart;
    }

    private boolean hasCodonStart() {
        ensureCodonStart();
        return codonStartKnown;
    }

    private void ensureCodonStart() {
        // codonStart starts at -1; once it holds a non-negative value, the lookup is skipped.
        if (codonStart>=0) return;
        int i = annotation.getCodonStart();
        if (i!=-1) {
            codonStartKnown = true;
            codonStart = i-1;
        } else {
            codonStartKnown = false;
            codonStart = 0;
        }
    }

    /** -1 means that the type has no rank and the default ranking rules should be used */
    private int getTypeRank() {
        return rankOfType(getType());
    }

    /**
     * Case-insensitive: CDS ranks 2, ORF ranks 0, and every other type is -1 (unranked).
     */
    public static int rankOfType(String type) {
        if ("CDS".equalsIgnoreCase(type)) {
            return 2;
        } else if ("ORF".equalsIgnoreCase(type)) {
            return 0;
        } else {
            return -1;
        }
    }

    public boolean hasTypeRank() {
        return getTypeRank() >= 0;
    }


    /**
     * Orders by interval count, then by a known codon start, then by type rank, then by the first
     * interval's length; a higher result means higher priority. Example: a single-interval CDS and
     * ORF, both with codon starts, give 2 - 0 = 2, so the CDS ranks higher.
     */
    public static final Comparator<TrackedAnnotation> BY_PRIORITY = new Comparator() {

        public int compareByPriority(TrackedAnnotation c1, TrackedAnnotation c2) {
            if (c1==c2) return 0;

            int result = c1.getIntervals().size() - c2.getIntervals().size();
            if (result!=0) return result;

            if (c1.hasCodonStart()!=c2.hasCodonStart()) {
                if (c1.hasCodonStart()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            result = c1.getTypeRank() - c2.getTypeRank();
            if (result != 0)
                return result;

            // Interval counts are equal at this point, so an empty c1 means c2 is empty too; this
            // return keeps get(0) off an empty list.
            if (c1.getIntervals().isEmpty()) return 0;

            SequenceAnnotationInterval interval0 = c1.getIntervals().get(0);
            SequenceAnnotationInterval interval1 = c2.getIntervals().get(0);
            return interval0.getLength() - interval1.getLength();

        }

        public int compare(Object o1, Object o2) {
            return compareByPriority((TrackedAnnotation)o1, (TrackedAnnotation)o2);
        }
    };

    public boolean isPrimer() {
        return "primer_bind".equalsIgnoreCase(getType()) || "primer_bind_reverse".equalsIgnoreCase(getType());
    }

    /**
     * Primers count as probes, along with "DNA probe bind".
     */
    public boolean isProbe() {
        return isPrimer() || "DNA probe bind".equalsIgnoreCase(getType());
    }

    public boolean isRestrictionSite() {
        return "restriction site".equalsIgnoreCase(getType());
    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    /**
     * The message uses toString, which reaches the annotation through getAnnotation without this
     * check, so building the message does not recurse.
     */
    public void checkNotDeleted() {
        if (deleted) throw new IllegalStateException("This method should not be invoked on deleted annotations. Annotation=" + getLocation() + ":" + getKey() + "/" + isAnnotationActive() + ": " +  this);
    }

    /**
     * adjustSpan true moves the minimum end and governs its truncation flag; false moves the
     * maximum end and its flag. clearTruncated is applied after markTruncated, so it wins if both
     * are set. Example: 10..50 with bases -3 and adjustSpan true gives 7..50.
     */
    public void adjustInterval(int intervalIdx, boolean adjustSpan, int bases, boolean markTruncated, boolean clearTruncated) {
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>(getIntervals());
        SequenceAnnotationInterval original = newIntervals.get(intervalIdx);

        int minOffset = adjustSpan? bases :  0;
        int maxOffset = adjustSpan? 0 : bases;
        boolean truncatedMin = original.isTruncatedAtMinimumIndex();
        boolean truncatedMax = original.isTruncatedAtMaximumIndex();
        if(adjustSpan) {
            if(markTruncated) {
                truncatedMin = true;
            }
            if(clearTruncated) {
                truncatedMin = false;
            }
        }
        else {
            if(markTruncated) {
                truncatedMax = true;
            }
            if(clearTruncated) {
                truncatedMax = false;
            }
        }
        SequenceAnnotationInterval adjusted = new SequenceAnnotationInterval(original.getMinimumIndex() + minOffset, original.getMaximumIndex() + maxOffset, original.getDirection(), truncatedMin, truncatedMax);
        newIntervals.set(intervalIdx, adjusted);
        replaceIntervals(newIntervals);
    }
    /**
     * Set by setPreviewing and setEditing; isSelected reads its selection model while the
     * annotation is active.
     */
    private SequenceViewer viewer;

    public void setPreviewing(boolean value, SequenceViewer viewer) {
        this.previewing = value;
        this.viewer = viewer;
    }

    public void setEditing(boolean value, SequenceViewer viewer) {
        this.editing = value;
        this.viewer = viewer;
    }

    public boolean isAnnotationActive() {
        return previewing || editing;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Two {@link TrackedAnnotation}s are considered to be equal if they have the same {@link AnnotationPosition}. This
     * method will return <code>false</code> if this annotation is not either being edited or previewed by a {@link SequenceViewer}.
     * @param o The object to compare with this object
     * @return <code>true</code> if o is a {@link TrackedAnnotation} with the same location
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof TrackedAnnotation)){
            return false;
        }

        // An inactive wrapper can equal only itself, through the identity check above.
        if(!isAnnotationActive()) {
            return false;
        }

        TrackedAnnotation that = (TrackedAnnotation)o;
        return that.documentIndex == documentIndex && that.trackIndex == trackIndex && that.annotationIndex == annotationIndex;
    }

    /**
     * Returns a hash code based on this annotations {@link AnnotationPosition}.  If this annotation is not currently
     * under edit or being previewed, this method will return a hash code based on its identity.
     * @return the integer hash code
     */
    @Override
    public int hashCode() {
        if(!isAnnotationActive()) {
            return System.identityHashCode(this);
        }
        // Example: document 1, track 2, annotation 3 gives (1 * 31 + 2) * 31 + 3 = 1026.
        int result = documentIndex;
        result = 31 * result + trackIndex;
        result = 31 * result + annotationIndex;
        return result;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean hasIntervals() {
        return !getIntervals().isEmpty();
    }

    /**
     * Requires the visible flag and at least one interval; getIntervals throws on a deleted
     * annotation.
     */
    public boolean isDisplayable() {
        return visible && hasIntervals();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /**
     * Builds a new AnnotationPosition on each call.
     */
    public AnnotationPosition getLocation() {
        return new AnnotationPosition(this.documentIndex, this.trackIndex, this.annotationIndex);
    }

    /**
     * Null never matches; otherwise all three indices must be equal.
     */
    public boolean matchesLocation(AnnotationPosition location) {
        if(location == null) {
            return false;
        }
        
        return location.getAnnotationIndex() == annotationIndex && location.getSequenceIndex() == documentIndex &&
                location.getTrackIndex() == trackIndex;
    }

    /**
     * A negative track index means the annotation has no track; isReverse is only allowed with -1.
     */
    public boolean hasTrackIndex() {
        return trackIndex >= 0;
    }

    /**
     * The type names must match case-insensitively, otherwise IllegalArgumentException is thrown.
     * The new wrapper keeps the position and key, but its flags and caches start at their
     * defaults. getAnnotationIndex throws if this wrapper is deleted.
     */
    public TrackedAnnotation withAnnotation(SequenceAnnotation newAnnotation, AnnotationType annotationType) {
        if (!annotationType.typeName.equalsIgnoreCase(newAnnotation.getType())) {
            throw new IllegalArgumentException("types don't match "+annotationType.typeName+"/"+newAnnotation.getType());
        }
        return new TrackedAnnotation(newAnnotation, getLocation().getTrackIndex(), getAnnotationIndex(), getDocumentIndex(),
                key, annotationType);
    }

    public TrackedAnnotation withAnnotation(SequenceAnnotation newAnnotation) {
        return withAnnotation(newAnnotation, getAnnotationType());
    }

    public void setSelectedDirectly(boolean selected) {
        selectedDirectly = selected;
    }
    
    /**
     * While previewing or editing, selection comes from the viewer's selection model by location;
     * otherwise it is the flag set through setSelectedDirectly.
     */
    public boolean isSelected() {
        if (isAnnotationActive()) return viewer.context.getSelectionModel().getSelectedLocations().contains(getLocation());
        return selectedDirectly;
    }

    public boolean isTrimmed() {
        return "trimmed".equalsIgnoreCase(getType());
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * @return the strand direction of the annotation, combined across all of its intervals.
     */
    public SequenceAnnotationInterval.Direction getDirection2() {
        List<SequenceAnnotationInterval> intervals = getIntervals();
        if (intervals.isEmpty()) {
            return SequenceAnnotationInterval.Direction.none;
        }
        if (intervals.size() == 1) {
            return intervals.get(0).getDirection();
        }
        boolean forward = false;
        boolean reverse = false;
        for (SequenceAnnotationInterval sai : intervals) {
            if (sai.getDirection().isDirectedLeft()) {
                reverse = true;
            }
            if (sai.getDirection().isDirectedRight()) {
                forward = true;
            }
        }
        return SequenceAnnotationInterval.Direction.valueOf(reverse, forward);
    }
}
