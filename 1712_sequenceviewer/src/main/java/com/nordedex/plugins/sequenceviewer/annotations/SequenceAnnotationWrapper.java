/*
 * Wraps one SequenceAnnotation for the sequence viewer and adds the display state the viewer
 * needs: its position key, selection and hover flags, draw order, and optional substitute
 * intervals for drawing. Sequence edits are passed through adjustForInsertion, adjustForDeletion
 * and adjustForReplacement, each of which swaps in the adjusted annotation or reports that it
 * should be removed. Values that take work to compute are cached lazily: the min and max index,
 * length, group, codon start, cut positions and extracted-region offsets. The min/max cache and
 * the codon start are cleared when intervals change. Read accessors go through ensureNotDeleted,
 * so after markDeleted they throw rather than return stale data. Three static comparators sort
 * wrappers by position, span or coding structure.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A wrapper is identified in the viewer by the triple of sequence, track and annotation index,
 * exposed as an AnnotationPosition by getKey.
 */
public final class SequenceAnnotationWrapper extends SequenceViewerExtension.SequenceAnnotationWrapper {

    /**
     * Replaced rather than mutated by most edits, so the object returned earlier by
     * getSequenceAnnotation may no longer be the current one after an edit.
     */
    private SequenceAnnotation annotation;
    /**
     * Index of the sequence in the data model. Used for the key, for equality of interactive
     * wrappers, and for looking up sequence length in isOutOfBounds.
     */
    private int sequenceIndex;
    /**
     * -1 means the annotation is not on a track; hasTrack and isSynthetic rely on this value.
     */
    private int trackIndex;
    private int annotationIndex;
    /**
     * Null when no generator produced the annotation. Any non-null value makes isEditable return
     * false.
     */
    private String annotationGeneratorUniqueId;
    private final AnnotationType annotationType;

    /**
     * Index used to order annotations when drawing them; -1 if not set.
     */
    private int displayIndex = -1;

    /**
     * Indicates that this annotation was not explicitly created for display on an annotation track.
     */
    private boolean synthetic = false;

    /**
     * Integer.MIN_VALUE marks "not computed", and invalidateCache restores it. An annotation whose
     * real max is MIN_VALUE (no intervals) is simply recomputed on every call.
     */
    private int cachedMinIndex = Integer.MIN_VALUE;
    private int cachedMaxIndex = Integer.MIN_VALUE;
    /**
     * A distinct String instance compared by identity (==), so no qualifier value can be mistaken
     * for it. This lets a cached null mean "looked up, no group", separate from "not looked up
     * yet".
     */
    private static final String UNSET_GROUP = new String("");
    private String cachedGroup = UNSET_GROUP;

    public boolean isSelectedFlag() {
        return selectedFlag;
    }

    public void setSelectedFlag(boolean selectedFlag) {
        this.selectedFlag = selectedFlag;
    }

    /**
     * Plain flag with accessors above; unrelated to the selected field or to isSelected.
     */
    private boolean selectedFlag = false;

    private boolean pinned;
    private boolean displayable = true;
    private boolean movable = true;
    private boolean resizable = true;

    private boolean deleted = false;
    private boolean highlighted = false;
    private boolean hovered = false;
    private boolean selected;
    /**
     * Set only through setHighlighted or setHovered, which are also the only ways to make the
     * wrapper interactive, so isSelected can consult it whenever isInteractive is true.
     */
    private SequenceViewerManager viewerModel;

    /**
     * When non-null, these replace the real intervals for drawing and labelling only. Editing and
     * geometry methods still use the annotation's own intervals.
     */
    private List<GeneAnnotationLinker.GeneQualifiedInterval> intervalOverrides;
    
    /**
     * Constructor for regular annotations.
     *
     * @param internal the Annotation wrapped by this object
     * @param trackIndex the index of the track the annotation is displayed on or -1 if it should not be shown on a track
     * @param annotationIndex the index of the annotation in the data model
     * @param sequenceIndex the index of the sequence the annotation is on in the data model
     * @param annotationGeneratorUniqueId id of an annotation generator or null if no annotation generator generated the annotation
     */
    public SequenceAnnotationWrapper(SequenceAnnotation internal, int trackIndex, int annotationIndex, int sequenceIndex, String annotationGeneratorUniqueId, AnnotationType annotationType) {
        this.annotation = internal;
        this.trackIndex = trackIndex;
        this.annotationIndex = annotationIndex;
        this.sequenceIndex = sequenceIndex;
        this.annotationGeneratorUniqueId = annotationGeneratorUniqueId;
        this.annotationType = annotationType;
    }

    public void setAnnotationIndex(int annotationIndex) {
        this.annotationIndex = annotationIndex;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public String getAnnotationGeneratorUniqueId() {
        return annotationGeneratorUniqueId;
    }

    public boolean hasAnnotationGenerator() {
        return annotationGeneratorUniqueId != null;
    }

    /**
     * Adjust this Annotation Interval's indexes for the insertion of {@code length} elements at position {@code index}
     * on the parent Sequence.
     *
     * @param index The index of the insert in the parent Sequence
     * @param length The number of elements inserted in the parent Sequence
     * @param sequenceIsCircular True if the Annotation is on a circular sequence instead of linear.  Affects how
     * insertions outside this Interval are handled.
     * @param sequenceLength The length of the Sequence the annotation is on.
     * @return true if the insert was inside the annotation and it should therefore be deleted.
     */
    public boolean adjustForInsertion(int index, int length, boolean sequenceIsCircular, int sequenceLength) {
        // A null result from the annotation means the insertion removed it, so the caller is told
        // to delete the wrapper.
        SequenceAnnotation annotationAdjustedForInsertion = annotation.getAnnotationAdjustedForInsertion(index, length, sequenceIsCircular, sequenceLength);
        if(annotationAdjustedForInsertion == null) {
            return true;
        }
        // The min/max cache is cleared only when a different annotation object comes back; the
        // same object means the insertion did not move this annotation.
        if(annotation != annotationAdjustedForInsertion) {
            annotation = annotationAdjustedForInsertion;
            invalidateCache();
        }
        return false;
    }

    /**
     * The new intervals are added to the result of copyWithoutIntervals rather than to the current
     * annotation object. The min/max cache is then cleared because the bounds may have moved.
     */
    private void replaceIntervals(List<SequenceAnnotationInterval> newIntervals) {
        annotation = annotation.copyWithoutIntervals();
        annotation.addIntervals(newIntervals);
        invalidateCache();
    }

    /**
     * Read-only annotation types and annotations made by a generator can't be edited; everything
     * else can.
     */
    public boolean isEditable() {
        if (SequenceAnnotation.isReadOnlyAnnotationType(getType())) {
            return false;
        }
        if (hasAnnotationGenerator()) {
            return false;
        }
        return true;
    }

    /**
     * Narrower than isEditable: primer and probe bindings and editing-type annotations are also
     * excluded from user edits.
     */
    public boolean isUserEditable() {
        return isEditable() && !isPrimerOrProbe() && !isEditingType();
    }

    /**
     * Adjust this Annotation Interval's indexes for the deletion of the specified interval in the parent Sequence
     *
     * @param index The index of the deletion in the parent Sequence
     * @param sequenceDescription The parent Sequence the annotation is on.
     * @param deletionLength The number of elements deleted from the parent Sequence
     * @return true if the deletion covered the annotation and it should therefore be deleted.
     */
    public boolean adjustForDeletion(int index, CharSequence sequenceDescription, int deletionLength) {
        // As for insertion, null means the deletion covered the annotation and the wrapper should
        // be dropped.
        SequenceAnnotation annotationAdjustedForDeletion = annotation.getAnnotationAdjustedForDeletion(index, sequenceDescription, deletionLength);
        if(annotationAdjustedForDeletion == null) {
            return true;
        }
        if(annotation != annotationAdjustedForDeletion) {
            annotation = annotationAdjustedForDeletion;
            invalidateCache();
            // Deleting bases can shift the reading frame's start, so the cached codon start is
            // discarded.
            codonStartIndex = -1; // recomputed lazily from the codon_start qualifier
        }
        return false;
    }

    /**
     * Adjust this Annotation Interval's indexes for the replacement of the specified interval in the parent Sequence
     *
     * @param deletionStart start of the interval being removed in the parent Sequence
     * @param deletionEnd end of the interval being removed in the parent Sequence
     * @param insertedRegionLength the length of the region inserted in to the parent Sequence
     * @return true if the replacement was inside the annotation and it should therefore be deleted.
     */
    public boolean adjustForReplacement(int deletionStart, int deletionEnd, int insertedRegionLength) {
        SequenceAnnotation annotationAdjustedForReplacement = this.annotation.getAnnotationAdjustedForReplacement(deletionStart, deletionEnd, insertedRegionLength);
        if(annotationAdjustedForReplacement == null) {
            return true;
        }
        this.annotation = annotationAdjustedForReplacement;
        return false;
    }

    /**
     * Intervals are matched with equals, and only the first match is removed. If nothing matches,
     * the annotation is left unchanged and no copy is made.
     */
    public void removeInterval(SequenceAnnotationInterval intervalToRemove) {
        List<SequenceAnnotationInterval> intervals = getIntervals();
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.equals(intervalToRemove)) {
                // The removal works on a fresh list, since the list returned by getIntervals
                // belongs to the annotation.
                List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>(getIntervals());
                newIntervals.remove(interval);
                replaceIntervals(newIntervals);
                return;
            }
        }
    }

    /**
     * @return the wrapped {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation} itself, not a copy
     */
    public SequenceAnnotation getSequenceAnnotation() {
        return getAnnotation(false);
    }

    /**
     * With forEdit true the caller gets a new SequenceAnnotation built from the wrapped one, so
     * changes made to it don't go through this wrapper's reference. With false the wrapped object
     * itself is returned.
     */
    public SequenceAnnotation getAnnotation(boolean forEdit) {
        return forEdit ? new SequenceAnnotation(annotation) : annotation;
    }

    /**
     * Like the other qualifier and interval getters below, this throws IllegalStateException once
     * markDeleted has been called.
     */
    public List<SequenceAnnotationInterval> getIntervals() {
        ensureNotDeleted();
        return annotation.getIntervals();
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        ensureNotDeleted();
        return annotation.getQualifiers();
    }

    public String getQualifierValue(String qualifier) {
        ensureNotDeleted();
        return annotation.getQualifierValue(qualifier);
    }
    
    /**
     * The first call reads the "annotation group" qualifier and caches the result; later calls
     * return the cached value.
     */
    public String getAnnotationGroup() {
        if(cachedGroup == UNSET_GROUP) {
            cachedGroup = getQualifierValue("annotation group");
            // An empty group qualifier is treated the same as having no group, so callers only
            // need to handle null.
            if(cachedGroup != null && cachedGroup.equals("")) {
                cachedGroup = null;
            }
        }
        return cachedGroup;
    }

    /**
     * @return As for {@link #getAnnotationGroup()}, but null for repeat regions and restriction sites.
     */
    public String getGroupForDisplay() {
        // Repeat regions and restriction sites are never grouped on screen, even when they carry a
        // group qualifier.
        if("repeat_region".equals(getType())) {
            return null;
        }
        if("restriction site".equals(getType())) {
            return null;
        }
        return getAnnotationGroup();
    }

    /**
     * The group argument must be non-null, because equals is called on it.
     */
    public boolean isInGroup(String group) {
        String existingGroup = getAnnotationGroup();
        // This is a fast path that checks the cached group before scanning all qualifiers.
        if(group.equals(existingGroup)) {
            return true;
        }

        // No group qualifier at all means no match, so the qualifier scan is skipped.
        if (existingGroup == null) {
            return false;
        }

        // check the qualifiers explicitly, since an annotation may have several group qualifiers
        List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
        // getQualifierValue gives back one value, so an annotation in several groups can only be
        // matched by looking at every "annotation group" qualifier by name.
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if ("annotation group".equals(qualifier.getName())) {
                if (group.equals(qualifier.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same as getAnnotationGroup, but returns "" instead of null, for callers that need a non-null
     * string.
     */
    public String getGroupOrEmpty() {
        String group = getAnnotationGroup();
        if(group == null) {
            return "";
        }
        return group;
    }

    public String getName() {
        ensureNotDeleted();
        return annotation.getName();
    }

    public String getType() {
        ensureNotDeleted();
        return annotation.getType();
    }

    public void setType(String type) {
        ensureNotDeleted();
        // The type is set on a new instance, so an annotation reference handed out earlier keeps
        // its old type.
        annotation = new SequenceAnnotation(annotation);
        annotation.setType(type);
    }

    public int getAnnotationIndex() {
        ensureNotDeleted();
        return annotationIndex;
    }

    /**
     * The synthetic flag is stored together with the draw order because both are decided at the
     * same point when laying out annotations.
     */
    public void setDisplayIndex(int displayIndex, boolean synthetic) {
        this.displayIndex = displayIndex;
        this.synthetic = synthetic;
    }

    public int getDisplayIndex() {
        return displayIndex;
    }

    /**
     * Indicates that this annotation was not explicitly created for display on an annotation track.
     * Must only be called for annotations that are not on a track.
     *
     * @return true if the annotation was marked as synthetic
     */
    public boolean isSynthetic() {
        // Only annotations off any track (trackIndex -1) can be synthetic; asking a tracked
        // annotation throws IllegalStateException.
        if (trackIndex != -1)
            throw new IllegalStateException();
        return synthetic;
    }

    public void markDeleted() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    private boolean lengthCached = false;
    private int cachedLength;

    /**
     * Computed once and kept from then on; invalidateCache does not reset lengthCached.
     */
    public int getLength() {
        if(lengthCached) {
            return cachedLength;
        }
        lengthCached = true;
        // This is the span from the lowest to the highest index over all intervals, not the sum of
        // interval lengths. For example, intervals 10..20 and 50..60 give 60 - 10 = 50.
        this.cachedLength = getMaxIndex() - getMinIndex();
        return cachedLength;
    }

    /**
     * True if any single interval contains the position; gaps between intervals don't count.
     */
    public boolean containsPosition(int position) {
        for (int i=0, size=getNumberOfIntervals(); i<size; i++) {
            if (getInterval(i).contains(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if any interval in this annotation contains or overlaps the specified range.
     *
     * @param from the start of the range
     * @param to the end of the range
     * @return true if any interval in this annotation is contained or overlapped by the specified range
     */
    public boolean overlapsRange(int from, int to) {
        // Each interval is tested with the circular-aware containment check, so a range that wraps
        // the origin can still match.
        for (int i = 0, size = getNumberOfIntervals(); i < size; i++) {
            if (getInterval(i).containsOnPotentiallyCircularSequence(from, to))
                return true;
        }
        return false;
    }

    /**
     * Determine if this annotation overlaps the specified interval.
     *
     * @param nucAnnotationInterval     the annotation interval against which to test
     * @param sequenceLength            the length of the sequence being considered; must be > 0 if circular sequence
     * @param isCircularSequenceUsed    true if should use circular (overfolded) sequence coordinates
     * @return true if this annotation overlaps the given interval, false otherwise
     */
    public boolean overlapsInterval(SequenceAnnotationInterval nucAnnotationInterval, int sequenceLength, boolean isCircularSequenceUsed) {
        // On a circular sequence with several intervals, the annotation is tested as one interval
        // from its lowest to its highest wrapped index, so the gaps between its parts also count
        // as overlap.
        int annotationIntervalCount = getNumberOfIntervals();
        // Single-interval annotations, or linear mode, use the per-interval loop instead.
        if (isCircularSequenceUsed && annotationIntervalCount > 1) {
            int min = getMinIndex();
            int max = computeMaxIndex(sequenceLength);
            SequenceAnnotationInterval coveringInterval = new SequenceAnnotationInterval(min, max);
            return intersects(nucAnnotationInterval, sequenceLength, coveringInterval);
        } else {
            // Returns true as soon as any one interval intersects; an annotation with no intervals
            // never overlaps.
            for (int j = 0; j < annotationIntervalCount; j++) {
                if (intersects(nucAnnotationInterval, sequenceLength, getInterval(j)))
                    return true;
            }
            return false;
        }
    }

    /**
     * A positive sequenceLength selects the wrap-around intersection test. Zero or less falls back
     * to the plain linear test.
     */
    private static boolean intersects(SequenceAnnotationInterval nucAnnotationInterval, int sequenceLength, SequenceAnnotationInterval coveringInterval) {
        if (sequenceLength > 0) {
            if (coveringInterval.intersectsWithInCircularSequence(nucAnnotationInterval, sequenceLength))
                return true;
        } else {
            if (coveringInterval.intersectsWith(nucAnnotationInterval))
                return true;
        }
        return false;
    }

    /**
     * These three fields and extractedTo cache the parse of the "Extracted interval" qualifier,
     * done once by mapExtractedPosition.
     */
    private boolean qualifiersParsed = false;
    private boolean extractedRegion = false;
    private int extractedFrom = -1;

    /**
     * accounts for 'extracted region' annotations
     */
    public int mapExtractedPosition(int position) {

        // The qualifier is parsed only on the first call. qualifiersParsed is set even when
        // parsing fails, so a bad value is not retried.
        if (!qualifiersParsed) {
            if (getType().equals("extracted region")) {
                String valueString = annotation.getQualifierValue("Extracted interval");
                try {
                    // A NumberFormatException leaves extractedRegion false, so positions on a
                    // malformed extracted region pass through unchanged.
                    SequenceAnnotationInterval i = new SequenceAnnotationInterval(valueString);
                    extractedFrom = i.getFrom();
                    extractedTo = i.getTo();

                    extractedRegion = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();    // not fatal
                }
            }
            qualifiersParsed = true;
        }

        // Maps a 1-based position within the extracted region back to the source sequence. Forward
        // example: extracted 101..200, position 5 gives 101 - 1 + 5 = 105.
        if (extractedRegion) {
            if (extractedTo >= extractedFrom)
                return extractedFrom - 1 + position;

            // When the extracted interval runs backwards (to < from), positions count down from
            // the start. For example, from 200 and to 101, position 5 gives 200 - 1 - 5 = 194.
            return extractedFrom - 1 - position;
        }
        return position;
    }

    /**
     * Defaults to 1 so that, before any parse, extractedTo >= extractedFrom (-1) holds. It is only
     * read once extractedRegion is true.
     */
    private int extractedTo = 1;

    /**
     * Both overloads sort in place with byPosition.
     */
    public static void sortByPosition(SequenceAnnotationWrapper[] annotations){
        GeneralUtilities.sort(annotations, byPosition);
    }

    public static void sortByPosition(List<SequenceAnnotationWrapper> annotations) {
        GeneralUtilities.sort(annotations, byPosition);
    }

    public static void sortByLength(List<SequenceAnnotationWrapper> annotations) { GeneralUtilities.sort(annotations, byLength); }

    /**
     * Orders by lowest index and breaks ties by highest index. For example, 10..30 sorts before
     * 10..40, and both sort before 12..15.
     */
    public static Comparator<SequenceAnnotationWrapper> byPosition = new Comparator<SequenceAnnotationWrapper>(){
        public int compare(SequenceAnnotationWrapper a1, SequenceAnnotationWrapper a2) {
            int diff = a1.getMinIndex()-a2.getMinIndex();
            if(diff == 0) {
                diff = a1.getMaxIndex()-a2.getMaxIndex();
            }
            return diff;
        }
    };

    /**
     * Orders by span (max minus min) alone, so annotations with equal spans keep no defined order
     * between them.
     */
    public static final Comparator<SequenceAnnotationWrapper> byLength = new Comparator<SequenceAnnotationWrapper>() {
        public int compare(SequenceAnnotationWrapper o1, SequenceAnnotationWrapper o2) {
            int gap1 = o1.getMaxIndex() - o1.getMinIndex();
            int gap2 = o2.getMaxIndex() - o2.getMinIndex();

            return gap1-gap2;
        }
    };

    /**
     * Only the min/max cache is reset here; the length, group and codon-start caches have their
     * own reset rules.
     */
    private void invalidateCache() {
        cachedMinIndex = Integer.MIN_VALUE;
        cachedMaxIndex = Integer.MIN_VALUE;
    }

    /**
     * The cached value is the linear minimum (computeMinIndex with 0), with no wrap-around.
     */
    public int getMinIndex() {
        if(cachedMinIndex == Integer.MIN_VALUE) {
            cachedMinIndex = computeMinIndex(0);
        }
        return cachedMinIndex;
    }

    /**
     * Compute the minimum index of this annotation, taking into account that intervals
     * may span the origin.
     *
     * @param sequenceLength length of sequence if doing circular; 0 if only do linear
     * @return minimum index considering polarity
     */
    public int computeMinIndex(int sequenceLength) {
        // With no intervals the answer stays Integer.MAX_VALUE.
        int answer = Integer.MAX_VALUE;
        for (int j = 0, size = getNumberOfIntervals(); j < size; j++) {
            SequenceAnnotationInterval interval = getInterval(j);
            int min = interval.getMinimumIndex();
            // Folds each interval start into the range 1..sequenceLength when a length is given.
            // For example, with length 100, a start of 105 becomes 5 and a start of 0 or -3
            // becomes 100 or 97. With length 0 both loops are skipped.
            while (sequenceLength > 0 && min > sequenceLength) {
                min -= sequenceLength;
            }
            while (sequenceLength > 0 && min <= 0) {
                min += sequenceLength;
            }

            if (min < answer) {
                answer = min;
            }
        }
        return answer;
    }

    /**
     * Linear maximum, cached the same way as getMinIndex.
     */
    public int getMaxIndex() {
        if(cachedMaxIndex == Integer.MIN_VALUE) {
            cachedMaxIndex = computeMaxIndex(0);
        }
        return cachedMaxIndex;
    }

    /**
     * Compute the maximum index of this annotation, taking into account that intervals
     * may span the origin.
     *
     * @param sequenceLength length of sequence if doing circular; 0 if only do linear
     * @return maximum index considering polarity
     */
    public int computeMaxIndex(int sequenceLength) {
        // With no intervals this returns Integer.MIN_VALUE, the same value getMaxIndex uses for
        // "not cached".
        int answer = Integer.MIN_VALUE;
        for (int j = 0, size = getNumberOfIntervals(); j < size; j++) {
            SequenceAnnotationInterval interval = getInterval(j);
            int max = interval.getMaximumIndex();
            int min = interval.getMinimumIndex();

            // Both ends are shifted by the same amount so that the interval keeps its length. The
            // max can then go past sequenceLength for an interval that crosses the origin. For
            // example, 195..210 on length 100 becomes 95..110.
            while (sequenceLength > 0 && min > sequenceLength) {
                min -= sequenceLength;
                max -= sequenceLength;
            }
            while (sequenceLength > 0 && min <= 0) {
                min += sequenceLength;
                max += sequenceLength;
            }

            if (max > answer) {
                answer = max;
            }
        }
        return answer;
    }

    /**
     * Returns the first interval, in stored order, that lies within the tolerance window around
     * the mouse position; -1 if none does. The ends are read through min/max so that reversed
     * intervals work too.
     */
    public int findIntervalIndexNear(int mousePosition, int before, int after) {
        for(int index = 0, size = getNumberOfIntervals(); index < size; index++) {
            SequenceAnnotationInterval interval = getInterval(index);
            int a = interval.getFrom();
            int b = interval.getTo();
            int min = Math.min(a, b);
            int max = Math.max(a, b);
            // The window stretches "after" positions to the right and "before" positions to the
            // left. For example, mouse 50 with before 2 and after 3 reaches 53, so an interval
            // 53..60 is found.
            if(mousePosition + after >= min && mousePosition - before <= max) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Each interval is pulled into the range 1..length of the given sequence, keeping its
     * direction and truncation flags. The annotation is only replaced when at least one interval
     * changed.
     */
    public void clampToSequence(CharSequence seqDesc, boolean ignoreEndGaps) {
        int length = seqDesc.length();
        List<SequenceAnnotationInterval> intervals = getIntervals();
        List<SequenceAnnotationInterval> newIntervals = null;
        for(int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            int start = interval.getMinimumIndex();
            int end = interval.getMaximumIndex();
            // For example, with length 50, an interval -5..60 becomes 1..50. Positions are
            // 1-based, so the lower bound is 1, not 0.
            start = Math.min(length, Math.max(start, 1));
            end = Math.min(length, Math.max(end, 1));
            // With ignoreEndGaps, the ends are also moved inward so that the interval does not
            // start or end on '-' gap characters. start is never moved past end, and end never
            // before start.
            if (ignoreEndGaps) {
                // When the sequence knows its leading and trailing gap extents, the ends jump
                // straight past them before the character-by-character trim below.
                if (seqDesc instanceof SequenceCharSequence) {
                    SequenceCharSequence dc = (SequenceCharSequence)seqDesc;
                    if (start < end && start < dc.getLeadingGapsLength()) {
                        start = dc.getLeadingGapsLength();
                        if (start > end) {
                            start = end;
                        }
                    }
                    if (end > start && end > dc.getTrailingGapsStartIndex()) {
                        end = dc.getTrailingGapsStartIndex();
                        if (end < start) {
                            end = start;
                        }
                    }
                }
                // charAt uses start-1 because interval positions are 1-based and CharSequence is
                // 0-based.
                while (start < end && seqDesc.charAt(start-1) == '-') {
                    start++;
                }
                while (end > start && seqDesc.charAt(end-1) == '-') {
                    end--;
                }
            }
            // The copy of the original list is made only on the first change; intervals that stay
            // the same keep their original objects.
            SequenceAnnotationInterval clampedInterval = new SequenceAnnotationInterval(start, end, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
            if(!clampedInterval.equals(interval)) {
                if(newIntervals == null) {
                    newIntervals = new ArrayList<SequenceAnnotationInterval>(intervals);
                }
                newIntervals.set(i, clampedInterval);
                invalidateCache();
            }
        }
        if(newIntervals != null) {
            replaceIntervals(newIntervals);
        }
    }

    public boolean isExtractedRegion() {
        return getType().equals("extracted region");
    }

    public boolean isEditingType() {
        return SequenceAnnotation.isEditingAnnotationType(getType());
    }

    @Override
    public String toString() {
        return getSequenceAnnotation().toString();
    }

    @Override
    public String getDescription() {
        return getName() + " (" + getType() + ")";
    }

    public boolean isTypeSpecial() {
        return annotationType.getEnabled();
    }

    /**
     * The glyph shape is looked up by display type name, so some Region annotations get their own
     * shapes.
     */
    public GlyphRenderer getStyle() {
        return ShapeRegistry.forType(getDisplayTypeName());
    }

    /**
     * Region annotations whose region_name qualifier names a helix, strand or turn are shown as
     * that shape (case-insensitive match). All other types use their own type name.
     */
    private String getDisplayTypeName() {
        String type = getType();
        if("Region".equalsIgnoreCase(type)) {
            String regionName = getQualifierValue("region_name");
            if("Helical Region".equalsIgnoreCase(regionName)) {
                return "helix";
            }
            if("Beta-strand region".equalsIgnoreCase(regionName)) {
                return "strand";
            }
            if("Hydrogen bonded turn".equalsIgnoreCase(regionName)) {
                return "turn";
            }
        }
        return type;
    }

    /**
     * Null means not parsed yet. A parse failure caches an empty list, so parsing is attempted
     * only once.
     */
    private List<CutPosition> cutPositions = null;

    public List<CutPosition> getCutPositions() {
        if(cutPositions == null) {
            String recognitionPattern = getQualifierValue("Recognition pattern");
            try {
                // The "Recognition pattern" qualifier is parsed as a restriction-enzyme pattern,
                // and its cut positions are kept.
                cutPositions = RecognitionPattern.parse(recognitionPattern).getCutPositions();
            } catch(DocumentOperationException e) {
                cutPositions = Collections.emptyList();
            }
        }
        return cutPositions;
    }

    private int translationFrame = 0;

    public void setTranslationFrame(int translationFrame) {
        this.translationFrame = translationFrame;
    }

    public int getTranslationFrame() {
        return translationFrame;
    }

    public int getCodonStartIndex() {
        ensureCodonStartComputed();
        return codonStartIndex;
    }

    private boolean isCodonStartDefined() {
        ensureCodonStartComputed();
        return codonStartDefined;
    }

    private boolean codonStartDefined = false;
    /**
     * -1 means not computed. Otherwise this is the 0-based offset of the first full codon within
     * the annotation.
     */
    private int codonStartIndex = -1;

    /**
     * Recomputes only when codonStartIndex is negative; adjustForDeletion and adjustInterval set
     * it to -1 to force this.
     */
    private void ensureCodonStartComputed() {
        if(codonStartIndex >= 0) {
            return;
        }
        // The codon_start qualifier is 1-based, so for example a value of 2 becomes index 1. When
        // the qualifier is absent (-1), the index is 0 and codonStartDefined is false.
        int codonStartFromQualifier = annotation.getCodonStart();
        if(codonStartFromQualifier!=-1) {
            codonStartDefined = true;
            codonStartIndex = codonStartFromQualifier - 1;
        }
        else {
            codonStartDefined = false;
            codonStartIndex = 0;
        }
    }

    /**
     * Ranks annotations for coding interpretation: fewer intervals first, then undefined before
     * defined codon start, then by type priority (others, then ORF, then CDS), then by length of
     * the first interval.
     */
    public static final Comparator<SequenceAnnotationWrapper> byStructure = new Comparator<SequenceAnnotationWrapper>() {
        public int compare(SequenceAnnotationWrapper o1, SequenceAnnotationWrapper o2) {
            if(o1 == o2) {
                return 0;
            }
            int intervalCountDiff = o1.getNumberOfIntervals() - o2.getNumberOfIntervals();
            if(intervalCountDiff != 0) {
                return intervalCountDiff;
            }
            // A defined codon start ranks higher (returns 1), so in an ascending sort it comes
            // after an undefined one.
            if(o1.isCodonStartDefined() != o2.isCodonStartDefined()) {
                if(o1.isCodonStartDefined()) {
                    return 1;
                }
                return -1;
            }
            int codingTypeDiff = o1.getTypeCodonPriority() - o2.getTypeCodonPriority();
            if(codingTypeDiff != 0) {
                return codingTypeDiff;
            }

            // Interval counts are equal at this point, so if the first has none, neither has an
            // interval 0 to compare.
            if(o1.getNumberOfIntervals() == 0) {
                return 0;
            }
            SequenceAnnotationInterval interval1 = o1.getInterval(0);
            SequenceAnnotationInterval interval2 = o2.getInterval(0);
            return interval1.getLength() - interval2.getLength();
        }
    };

    private int getTypeCodonPriority() {
        return getTypePriority(getType());
    }

    /**
     * CDS ranks above ORF, and any other type gets -1. isCodingType uses ">= 0" to mean "CDS or
     * ORF".
     */
    public static int getTypePriority(String type) {
        if("CDS".equalsIgnoreCase(type)) {
            return 2;
        }
        if("ORF".equalsIgnoreCase(type)) {
            return 0;
        }
        return -1;
    }

    public boolean isCodingType() {
        return getTypeCodonPriority() >= 0;
    }

    public boolean isPrimerBind() {
        return "primer_bind".equalsIgnoreCase(getType()) || "primer_bind_reverse".equalsIgnoreCase(getType());
    }

    public boolean isPrimerOrProbe() {
         return isPrimerBind() || "DNA probe bind".equalsIgnoreCase(getType());
    }

    /**
     * True only for primer bindings whose Extension qualifier is non-empty.
     */
    public boolean hasExtension() {
        return isPrimerBind() && !getQualifierValue("Extension").isEmpty();
    }

    public boolean isRestrictionSite() {
        return "restriction site".equalsIgnoreCase(getType());
    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    /**
     * Prevent deleted annotations returning results for getters from the annotation.
     */
    public void ensureNotDeleted() {
        // The message is built from methods that do not call ensureNotDeleted themselves (getKey,
        // isInteractive, and toString through getSequenceAnnotation), so building it does not
        // throw again.
        if(deleted) {
            throw new IllegalStateException("This method should not be invoked on deleted annotations. Annotation=" + getKey() + ":" + getAnnotationGeneratorUniqueId() + "/"+ isInteractive()+ ": " + this);
        }
    }

    /**
     * Moves one end of one interval by delta. "minimum" chooses the start or end, and the two
     * boolean flags set or clear the truncation flag on that same end.
     */
    public void adjustInterval(int intervalIndex, boolean minimum, int delta, boolean minimumTruncated, boolean maximumUntruncated, int codonStart) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(getIntervals());
        SequenceAnnotationInterval intervalToAdjust = intervals.get(intervalIndex);

        // Only the chosen end moves. For example, minimum true with delta -3 turns 10..20 into
        // 7..20.
        int minimumDelta = minimum ? delta: 0;
        int maximumDelta = minimum ? 0: delta;

        boolean truncatedAtMinimumIndex = intervalToAdjust.isTruncatedAtMinimumIndex();
        boolean truncatedAtMaximumIndex = intervalToAdjust.isTruncatedAtMaximumIndex();

        // If both flags are true, maximumUntruncated is checked second and wins, leaving that end
        // untruncated.
        if(minimum) {
            if (minimumTruncated) {
                truncatedAtMinimumIndex = true;
            }
            if (maximumUntruncated) {
                truncatedAtMinimumIndex = false;
            }
        }
        else {
            if (minimumTruncated) {
                truncatedAtMaximumIndex = true;
            }
            if (maximumUntruncated) {
                truncatedAtMaximumIndex = false;
            }
        }

        intervals.set(intervalIndex, new SequenceAnnotationInterval(intervalToAdjust.getMinimumIndex() + minimumDelta, intervalToAdjust.getMaximumIndex() + maximumDelta,
                intervalToAdjust.getDirection(), truncatedAtMinimumIndex, truncatedAtMaximumIndex));
        replaceIntervals(intervals);

        // codonStart is 0-based. A negative value leaves the codon_start qualifier as it is, 0
        // removes it, and a positive value is stored 1-based (codonStart 2 writes "3").
        if(codonStart >= 0) {
            if(codonStart == 0) {
                annotation.removeQualifier("codon_start");
            }
            else {
                annotation.setQualifier("codon_start", (codonStart+1)+"");
            }
            // After the qualifier has changed, the cached codon start is reset and read again from
            // it straight away.
            codonStartIndex = -1;
            ensureCodonStartComputed();
        }
    }

    /**
     * The model is kept so that isSelected can query the viewer's selection while the wrapper is
     * interactive.
     */
    public void setHighlighted(boolean highlighted, SequenceViewerManager model) {
        this.highlighted = highlighted;
        this.viewerModel = model;
    }

    public void setHovered(boolean hovered, SequenceViewerManager model) {
        this.hovered = hovered;
        this.viewerModel = model;
    }

    /**
     * Interactive wrappers take part in equality and selection by key; all others behave as
     * separate objects.
     */
    public boolean isInteractive() {
        return highlighted || hovered;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isHovered() {
        return hovered;
    }

    /**
     * A non-interactive wrapper equals only itself. An interactive one equals any wrapper with the
     * same sequence, track and annotation indexes.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SequenceAnnotationWrapper)) {
            return false;
        }
        if (isInteractive()) {
            SequenceAnnotationWrapper wrapper = (SequenceAnnotationWrapper) other;
            return wrapper.sequenceIndex == sequenceIndex && wrapper.trackIndex == trackIndex && wrapper.annotationIndex == annotationIndex;
        }
        return false;
    }

    /**
     * Matches equals: interactive wrappers hash by their key indexes, and all others by identity.
     * Toggling highlight or hover therefore changes the hash.
     */
    @Override
    public int hashCode() {
        if (isInteractive()) {
            int result = sequenceIndex;
            result = 31 * result + trackIndex;
            result = 31 * result + annotationIndex;
            return result;
        }
        else {
            return System.identityHashCode(this);
        }
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    /**
     * Annotations with no intervals are never displayable; see isDisplayable.
     */
    public boolean hasIntervals() {
        return getNumberOfIntervals() > 0;
    }

    public int getNumberOfIntervals() {
        ensureNotDeleted();
        return annotation.getNumberOfIntervals();
    }

    /**
     * The count used for drawing; it may differ from getNumberOfIntervals when overrides are set.
     */
    public int getDisplayedIntervalCount() {
        ensureNotDeleted();
        if(intervalOverrides != null) {
            return intervalOverrides.size();
        }
        return getNumberOfIntervals();
    }

    public SequenceAnnotationInterval getInterval(int intervalIndex) {
        return annotation.getInterval(intervalIndex);
    }

    /**
     * Without overrides these read the real intervals, and the label is null.
     */
    public SequenceAnnotationInterval getDisplayedInterval(int i) {
        if(intervalOverrides != null) {
            return intervalOverrides.get(i).interval;
        }
        return getInterval(i);
    }

    /**
     * Gives the override's type as a per-interval label, shown in place of the annotation's own.
     */
    public String getDisplayedIntervalLabel(int i) {
        if(intervalOverrides != null) {
            return intervalOverrides.get(i).type;
        }
        return null;
    }

    /**
     * Both the displayable flag and at least one real interval are required; override intervals
     * are not counted.
     */
    public boolean isDisplayable() {
        return displayable && hasIntervals();
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    /**
     * A new AnnotationPosition is made on each call, built from the current indexes.
     */
    public AnnotationPosition getKey() {
        return new AnnotationPosition(sequenceIndex, trackIndex, annotationIndex);
    }

    /**
     * The same three indexes as getKey, compared directly so that no key object is made; a null
     * key never matches.
     */
    public boolean matchesKey(AnnotationPosition key) {
        return key != null && key.getAnnotationIndex() == annotationIndex && key.getSequenceIndex() == sequenceIndex && key.getTrackIndex() == trackIndex;
    }

    /**
     * @return true if the annotation is on a track
     */
    public boolean hasTrack() {
        // Any negative trackIndex counts as off-track, though the constructor documents -1.
        return trackIndex >= 0;
    }

    /**
     * The new wrapper keeps this one's indexes and generator id, but starts with default display
     * state: not selected, highlighted or pinned, and no display index or overrides.
     */
    public SequenceAnnotationWrapper cloneWithAnnotation(SequenceAnnotation newAnnotation, AnnotationType newAnnotationType) {
        // The supplied AnnotationType must describe the new annotation's type, compared
        // case-insensitively; otherwise an IllegalArgumentException is thrown.
        if (!newAnnotationType.name.equalsIgnoreCase(newAnnotation.getType())) {
            throw new IllegalArgumentException("types don't match " + newAnnotationType.name + "/" + newAnnotation.getType());
        }
        return new SequenceAnnotationWrapper(newAnnotation, getKey().getTrackIndex(), getAnnotationIndex(), getSequenceIndex(), annotationGeneratorUniqueId, newAnnotationType);
    }

    public SequenceAnnotationWrapper cloneWithAnnotation(SequenceAnnotation newAnnotation) {
        return cloneWithAnnotation(newAnnotation, getAnnotationType());
    }

    public void setSelected(boolean b) {
        this.selected = b;
    }

    public boolean isSelected() {
        // While interactive, selection comes from the viewer's selection state by key. Otherwise
        // the locally set flag is used.
        if(isInteractive()) {
            return viewerModel.stateManager.getSelectionState().getSelectedKeys().contains(getKey());
        }
        return selected;
    }

    public boolean isTrimmed() {
        return "trimmed".equalsIgnoreCase(getType());
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Compute the overall annotation direction by looking at the each interval direction and combining
     * them.
     *
     * @return overall annotation direction
     */
    public SequenceAnnotationInterval.Direction getDirection2() {
        // Zero intervals give Direction.none, and a single interval gives its own direction.
        int intervalCount = getNumberOfIntervals();

        if (intervalCount == 0) {
            return SequenceAnnotationInterval.Direction.none;
        }
        if (intervalCount == 1) {
            return getInterval(0).getDirection();
        }

        // for annotations with multiple intervals, combine the directions of all intervals
        boolean leftEncountered = false;
        boolean rightEncountered = false;
        for (int i = 0; i < intervalCount; i++) {
            SequenceAnnotationInterval interval = getInterval(i);
            if (interval.getDirection().isDirectedLeft())
                leftEncountered = true;
            if (interval.getDirection().isDirectedRight())
                rightEncountered = true;
        }

        // Combines the directions seen across all intervals. For example, one interval pointing
        // left and one pointing right give valueOf(true, true).
        return SequenceAnnotationInterval.Direction.valueOf(leftEncountered, rightEncountered);
    }

    /**
     * Passing null clears the overrides, so drawing falls back to the real intervals.
     */
    public void setIntervalOverrides(List<GeneAnnotationLinker.GeneQualifiedInterval> fakeIntervals) {
        this.intervalOverrides = fakeIntervals;
    }

    public boolean isMasked() {
        return "Masked".equals(getType());
    }

    /**
     * An interval counts as out of bounds if either end is marked truncated, or if it reaches
     * below position 1 or past the sequence length held by the viewer model.
     */
    public boolean isOutOfBounds(SequenceViewerManager model) {
        for (SequenceAnnotationInterval interval : getIntervals()) {
            if (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                return true;
            } else if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > model.residues.getSequenceLength(sequenceIndex)) {
                return true;
            }
        }
        return false;
    }
}
