/*
 * Wraps one sequence annotation for a sequence viewer. It ties the annotation to a key of
 * sequence, track and annotation indices, an appearance type, and viewer flags such as lock,
 * selection, check and enabled. Edits such as insertions, deletions, replacements, trimming and
 * interval adjustments reassign the held annotation to the object returned by the annotation's
 * adjust or copy calls, and then clear derived caches through invalidateCache. Many values are
 * computed lazily and kept: minimum and maximum index, extension interval, annotation group, cut
 * positions, codon start and hidden display qualifiers. Static comparators order wrappers by
 * start, by span or by feature order. Equality and hashing follow the key only while the wrapper
 * is locked.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.primerDesign.extension.ExtensionSequences;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationRendererFactory;
import com.nordedex.plugins.sequenceviewer.translation.Translation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class wraps a single {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation}.
 */
public final class SequenceAnnotationWrapper extends SequenceViewerExtension.SequenceAnnotationWrapper {

    /**
     * Reassigned rather than edited in place by setType, replaceIntervals and the apply methods,
     * so holders of an earlier reference keep that earlier object.
     */
    private SequenceAnnotation annotation;

    /**
     * Together with trackIndex and annotationIndex this forms the key built by getKey and compared
     * by equals, hashCode and matchesKey.
     */
    private int sequenceIndex;
    /**
     * A trackIndex of -1 is the only state in which wasSelected may be called, and isInView is
     * true only for values of 0 or more.
     */
    private int trackIndex, annotationIndex;
    private String generatorId;
    private final AnnotationType annotationType;

    /**
     * Reset to -1 by applyDeletion whenever the annotation changes, because an index into the old
     * layout would no longer apply.
     */
    private int selectionIndex = -1;
    private boolean selectionFlag = false;
    /**
     * Integer.MIN_VALUE means "not computed yet". A computed result that is itself MIN_VALUE, as
     * computeMaximumIndex returns when there are no intervals, is therefore recomputed on every
     * call.
     */
    private int cachedMinimumIndex = Integer.MIN_VALUE, cachedMaximumIndex = Integer.MIN_VALUE;

    /**
     * A distinct String instance used as a sentinel and compared by identity in
     * getAnnotationGroup, so a real empty group value never matches it. After the first lookup
     * cachedGroup holds either null or a non-empty group.
     */
    private static final String EMPTY = new String("");
    private String cachedGroup = EMPTY;
    private boolean marked = false;

    public boolean isChecked() {
        return checked;
    }

    private boolean checked;
    private boolean displayable = true;
    private boolean enabled = true;
    private boolean active = true;
    private boolean deleted = false;
    private boolean editLocked = false;

    private boolean viewLocked = false;
    private boolean selected;
    
    /**
     * Null means the matching hidden qualifier has not been read yet. After the first read each of
     * these three holds the cached result.
     */
    private Boolean forceBold;
    private Boolean forceFaded;
    private Boolean highViewPriority;

    /**
     * Null means the qualifier has not been read yet. After the read it holds the qualifier text,
     * and backgroundColor stays null when that text is empty.
     */
    private String backgroundColorText;
    private Color backgroundColor;

    /**
     * Recorded by setEditLock and setViewLock. isSelected reads the selection from this manager
     * while the wrapper is locked.
     */
    private SequenceViewerManager owner;

    /**
     * When non-null, getIntervalCount, getDisplayInterval and getDisplayLabel read from these
     * entries instead of the annotation's own intervals.
     */
    private List<IntervalOverrides.Entry> overrideIntervals;

    /**
     * Lazily computed replacement for interval 0 when the annotation has an extension.
     * invalidateCache clears it.
     */
    private SequenceAnnotationInterval cachedExtensionInterval;
    /**
     * Cleared by invalidateCache and by applyReplacement, so a translation is never kept across a
     * change of the annotation's intervals.
     */
    private Translation translation = null;

    public Translation getTranslation() {
        return translation;
    }

    public void clearTranslation() {
        this.translation = null;
    }

    public void setTranslation(Translation translation) {
        this.translation = translation;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * A comparator that sorts wrappers by their minimum indices with ties being broken by their maximum index
     */
    public static Comparator<SequenceAnnotationWrapper> BY_START_POSITION = new Comparator() {
        // Example: w1 spans 5..20 and w2 spans 5..12. The start difference is 0, so the result is
        // 20 - 12 = 8 and w1 sorts after w2.
        public int compareWrappers(SequenceAnnotationWrapper w1, SequenceAnnotationWrapper w2) {
            int startDifference = w1.getMinimumIndex2() - w2.getMinimumIndex2();
            if(startDifference == 0) {
                startDifference = w1.getMaximumIndex() - w2.getMaximumIndex();
            }
            return startDifference;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareWrappers((SequenceAnnotationWrapper)o1, (SequenceAnnotationWrapper)o2);
        }
    };

    /** A comparator that sorts wrappers by their length, shortest to longest */
    public static final Comparator<SequenceAnnotationWrapper> BY_SPAN = new Comparator() {
        public int compareWrappers(SequenceAnnotationWrapper w1, SequenceAnnotationWrapper w2) {
            // Span here is maximum minus minimum, read fresh from the cached indices. Example:
            // 10..30 gives 20 and 5..15 gives 10, so the result is 10 and w1 sorts after w2.
            return (w1.getMaximumIndex() - w1.getMinimumIndex2()) - (w2.getMaximumIndex() - w2.getMinimumIndex2());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareWrappers((SequenceAnnotationWrapper)o1, (SequenceAnnotationWrapper)o2);
        }
    };

    /**
     * Creates a new SequenceAnnotationWrapper.
     * @param internal    the base annotation to base this one off.
     * @param annotationType  annotation type to use for appearance
     */
    public SequenceAnnotationWrapper(SequenceAnnotation internal, int trackIndex, int annotationIndex, int sequenceIndex, String annotationGeneratorUniqueId, AnnotationType annotationType) {
        this.annotation = internal;
        this.trackIndex = trackIndex;
        this.annotationIndex = annotationIndex;
        this.sequenceIndex = sequenceIndex;
        this.generatorId = annotationGeneratorUniqueId;
        this.annotationType = annotationType;
        // No extension interval is computed until getIntervalOrExtension asks for one.
        cachedExtensionInterval = null;

        // The span is computed once, from the intervals present at construction. Example:
        // intervals 10..20 and 30..40 give 40 - 10 = 30. Nothing else in this class reassigns
        // span.
        span = getMaximumIndex() - getMinimumIndex2();
    }


    /**
     * @return the force Bold flag for this annotation
     */
    public boolean isForceBold() {
        // Reads the hidden qualifier once and compares it to "true" ignoring case, so "TRUE" also
        // counts. The result is cached even after later edits.
        if (forceBold == null) {
            forceBold = getQualifierValue(".hidden_Force Bold").equalsIgnoreCase("true");
        }
        return forceBold;
    }

    /**
     * @return the force Faded flag for this annotation
     */
    public boolean isForceFaded() {
        if (forceFaded == null) {
            forceFaded = getQualifierValue(".hidden_Force Faded").equalsIgnoreCase("true");
        }
        return forceFaded;
    }

    /**
     * @return the high view priority flag for this annotation
     */
    public boolean isHighViewPriority() {
        if (highViewPriority == null) {
            highViewPriority = getQualifierValue(".hidden_High View Priority").equalsIgnoreCase("true");
        }
        return highViewPriority;
    }

    /**
     * @return the background color for this annotation
     */
    public Color getBackgroundColor() {
        // Color.decode accepts text such as "#FF8800" or "0xFF8800". The text field is set before
        // decoding, so if decode throws NumberFormatException, later calls return null without
        // trying again.
        if (backgroundColorText == null) {
            backgroundColorText = getQualifierValue(".hidden_Background Color");
            if (!backgroundColorText.isEmpty()) {
                backgroundColor = Color.decode(backgroundColorText);
            }
        }
        return backgroundColor;
    }

    public void setAnnotationIndex(int i) {
        annotationIndex = i;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public void setSequenceIndex(int i) {
        sequenceIndex = i;
    }

    public void setTrackIndex(int i) {
        trackIndex = i;
    }

    public String getGeneratorId() {
        return generatorId;
    }

    public boolean hasGeneratorId() {
        return generatorId != null;
    }

    /** returns true if the insertion removed the annotation, false otherwise */
    public boolean applyInsertion(int position, int insertionSize, boolean onLeftSide, int minimumOverlap) {
        // A null result means the insertion removed the annotation, and the caller should drop
        // this wrapper. Getting the same object back means nothing moved, so the caches stay
        // valid.
        SequenceAnnotation shiftedAnnotation = annotation.getAnnotationAdjustedForInsertion(position, insertionSize, onLeftSide, minimumOverlap);
        if(shiftedAnnotation == null) {
            return true; //deletion
        }
        if(annotation != shiftedAnnotation) {
            annotation = shiftedAnnotation;
            invalidateCache();
        }
        return false; //not deleted
    }


    private void replaceIntervals(List<SequenceAnnotationInterval> newIntervals) {
        // The annotation is rebuilt without intervals before the new list is added, so the old
        // intervals are not mixed in. The cache is then cleared because the minimum, maximum,
        // extension and translation all depend on the intervals.
        annotation = annotation.copyWithoutIntervals();
        annotation.addIntervals(newIntervals);
        invalidateCache();
    }


    public boolean isEditable() {
        // Read-only annotation types and annotations that carry a generator id both count as not
        // editable.
        if (SequenceAnnotation.isReadOnlyAnnotationType(getType())) return false;
        if (hasGeneratorId()) return false;
        return true;
    }

    public boolean isUserEditable() {
        // Primers, probes and editing-type annotations are also excluded from user edits, on top
        // of the rules in isEditable.
        return isEditable() && !isPrimerOrProbe() && !isEditingType();
    }

    public boolean applyDeletion(int position, CharSequence sequence, int deleteLength) {
        // Works like applyInsertion: null means removed and a different object means shifted. A
        // shift also drops the selection index.
        SequenceAnnotation adjusted = annotation.getAnnotationAdjustedForDeletion(position, sequence, deleteLength);
        if(adjusted == null) {
            return true;
        }
        if(annotation != adjusted) {
            annotation = adjusted;
            invalidateCache();
            selectionIndex = -1;
        }
        return false; //not deleted
    }

    public boolean applyReplacement(int replacementStart, int replacementEnd, int sequenceLength) {
        // Returns early, keeping the translation, when the replaced range does not touch this
        // annotation on a possibly circular sequence of sequenceLength.
        if (!annotation.containsOnPotentiallyCircularSequence(replacementStart, replacementEnd, sequenceLength)) {
            return false;
        }

        translation = null;
        SequenceAnnotation shifted = annotation.getAnnotationAdjustedForReplacement(replacementStart, replacementEnd, sequenceLength);
        if(shifted == null) {
            return true; //deletion
        }

        annotation = shifted;
        return false; //not deleted
    }

    public void removeInterval(SequenceAnnotationInterval intervalToRemove) {
        // Matches intervals with equals and removes only the first match. If nothing matches, the
        // annotation is left unchanged.
        for(SequenceAnnotationInterval i : getIntervals()) {
            if(i.equals(intervalToRemove)) {
                List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>(getIntervals());
                newIntervals.remove(i);
                replaceIntervals(newIntervals);
                return;
            }
        }
    }

    public SequenceAnnotation getSequenceAnnotation() {
        return getAnnotation(false);
    }
    public SequenceAnnotation getAnnotation(boolean makeCopy) {
        // With makeCopy true, the caller gets a new SequenceAnnotation built from the held one.
        // Otherwise it gets the held instance itself.
        return makeCopy ? new SequenceAnnotation(annotation) : annotation;
    }



    public List<SequenceAnnotationInterval> getIntervals() {
        // Like the other qualifier and interval accessors below, this throws IllegalStateException
        // once markDeleted has been called.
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

    public String getAnnotationGroup() {
        // The identity comparison with the sentinel means the qualifier is read only once. An
        // empty value is stored as null, so an annotation with group "" reports no group.
        if(cachedGroup == EMPTY) {
            String value = getQualifierValue("annotation group");
            if(value != null && value.equals("")) {
                value = null;
            }
            cachedGroup = value;
        }
        return cachedGroup;
    }

    public String getDisplayGroup() {
        // Repeat regions and restriction sites never get a display group, even when they carry a
        // group qualifier.
        if(!("repeat_region".equals(getType()) || "restriction site".equals(getType()))) {
            return getAnnotationGroup();
        }
        return null;
    }

    /**
     * The fast path checks the cached first group. If there is no group at all, the scan is
     * skipped. Otherwise every "annotation group" qualifier is scanned, since an annotation may
     * carry several. name must be non-null.
     */
    public boolean isInAnnotationGroup(String name) {
        String group = getAnnotationGroup();
        if(name.equals(group)) {
            return true;
        } else if(group == null) {
            return false;
        }

        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if("annotation group".equals(qualifier.getName()) && name.equals(qualifier.getValue())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same as getAnnotationGroup but with null mapped to "", for callers that need a non-null
     * string.
     */
    public String getAnnotationGroupOrEmpty() {
        String group = getAnnotationGroup();
        if(group == null) {
            return "";
        }
        return group;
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
        checkNotDeleted();
        // The type is set on a new SequenceAnnotation built from the current one, and the field is
        // pointed at it. The object held before this call is not given the new type.
        annotation = new SequenceAnnotation(annotation);
        annotation.setType(type);
    }

    public int getAnnotationIndex() {
        checkNotDeleted();
        return annotationIndex;
    }

    public void setSelection(int selectionIndex, boolean selected) {
        this.selectionIndex = selectionIndex;
        this.selectionFlag = selected;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public boolean wasSelected() {
        // Only wrappers with trackIndex -1 carry a meaningful selection flag. For any other
        // wrapper this throws.
        if(trackIndex == -1) {
            return selectionFlag;
        }
        throw new IllegalStateException();
    }

    public void markDeleted() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** A cached value for the total length of the annotation */
    private int span;
    public int getLength() {
        return span;
    }

    public boolean containsPosition(int position) {
        // True when at least one interval contains the position. An annotation with no intervals
        // contains nothing.
        int intervalCount = getNumberOfIntervals();
        for(int i=0; i<intervalCount; i++) {
            if(getInterval(i).contains(position)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this annotation has any intervals that contain the specified range */
    public boolean containsRange(int start, int end) {
        // True when a single interval covers the whole range on a possibly circular sequence. A
        // range that spans two intervals does not count.
        int intervalCount = getNumberOfIntervals();
        for(int i=0; i<intervalCount; i++) {
            if(getInterval(i).containsOnPotentiallyCircularSequence(start, end)) {
                return true;
            }
        }
        return false;
    }

    /** checks for overlapping ranges */
    public boolean overlaps(SequenceAnnotationInterval otherRange, int documentLength, boolean circularly) {
        // In linear mode, or with one interval or none, each interval is tested on its own. In
        // circular mode with several intervals, one interval is built from the overall minimum up
        // to the maximum wrapped by documentLength, so a feature that crosses the origin is tested
        // as a single span.
        int intervalCount = getNumberOfIntervals();
        if(!circularly || intervalCount <= 1) {
            for(int i=0; i<intervalCount; i++) {
                if(intersects(otherRange, documentLength, getInterval(i))) {
                    return true;
                }
            }
        } else {
            int globalMinimumIndex = getMinimumIndex2();
            int globalMaximumIndex = computeMaximumIndex(documentLength);
            return intersects(otherRange, documentLength, new SequenceAnnotationInterval(globalMinimumIndex, globalMaximumIndex));
        }
        return false;
    }

    private static boolean intersects(SequenceAnnotationInterval i, int documentLength, SequenceAnnotationInterval other) {
        // A positive documentLength selects the circular intersection test. Zero or negative
        // selects the plain linear test.
        if(documentLength > 0) {
            if(other.intersectsWithInCircularSequence(i, documentLength)) {
                return true;
            }
        } else if(other.intersectsWith(i)) {
            return true;
        }
        return false;
    }

    /**
     * These fields are filled at most once, by the first call to toSequencePosition.
     */
    private boolean extractedParsed = false;
    private boolean extracted = false;
    private int extractedFrom = -1;
    private int extractedTo = 1;

    /**
     * Maps a position in the specified annotation onto a position in the underlying sequence.
     * 
     * @param positionInAnnotation a position in the annotation.
     *
     * @return the position in the underlying sequence.
     */
    public int toSequencePosition(int positionInAnnotation) {
        // The "Extracted interval" qualifier is parsed only once. If parsing fails, the exception
        // is printed and extracted stays false, so positions pass through unchanged.
        // extractedParsed is set either way, so a failed parse is not retried.
        if (!extractedParsed) {
            if (getType().equals("extracted region")) {
                String value = annotation.getQualifierValue("Extracted interval");
                try {
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(value);
                    extractedFrom = interval.getFrom();
                    extractedTo = interval.getTo();

                    extracted = true;
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            extractedParsed = true;
        }

        if (extracted) {
            if (extractedTo >= extractedFrom) {
                // Forward extraction. Example: extracted 101..200 with position 5 gives 100 + 5 =
                // 105.
                return (extractedFrom - 1) + positionInAnnotation;
            }
            // a reverse strand extracted region
            else {
                // Reverse extraction counts down from the start. Example: extracted 200..101 with
                // position 5 gives 199 - 5 = 194.
                return (extractedFrom - 1) - positionInAnnotation;
            }
        }
        else {
            return positionInAnnotation;
        }
    }

    /**
     * Orders the wrappers by minimum index, with ties broken by maximum index, using
     * BY_START_POSITION.
     */
    public static void sortByStart(SequenceAnnotationWrapper[] sequenceAnnotations) {
        GeneralUtilities.sort(sequenceAnnotations, BY_START_POSITION);
    }

    public static void sortByStart(List<SequenceAnnotationWrapper> sequenceAnnotations) {
        GeneralUtilities.sort(sequenceAnnotations, BY_START_POSITION);
    }

    /**
     * Orders the wrappers from narrowest to widest span, using BY_SPAN.
     */
    public static void sortBySpan(List<SequenceAnnotationWrapper> sequenceAnnotations) {
        GeneralUtilities.sort(sequenceAnnotations, BY_SPAN);
    }

    private void invalidateCache() {
        // Resetting to MIN_VALUE makes the next getMinimumIndex2 or getMaximumIndex call recompute
        // from the current intervals.
        cachedMinimumIndex = Integer.MIN_VALUE;
        cachedMaximumIndex = Integer.MIN_VALUE;
        cachedExtensionInterval = null;
        translation = null;
    }

    /**
     * Computes and returns the (1-based, inclusive) minimum index into the sequence of the base pairs making up this annotation.
     * The {@link #getInterval(int)} method returns the list of intervals.
     * If the sequence is circular, then just the minimum index is returned (as the corresponding maximum index would
     * not be visible).
     *
     * @return the index of the minimum base in the sequence
     * @see #getMaximumIndex()
     */
    public int getMinimumIndex2() {
        // Cached with no wrapping, so this is the plain minimum over all intervals.
        if (cachedMinimumIndex == Integer.MIN_VALUE) {
            cachedMinimumIndex = computeMinimumIndex(0);
        }
        return cachedMinimumIndex;
    }

    /**
     * Computes and returns the (1-based, inclusive) minimum index into the sequence of the base pairs making up this annotation.
     * The {@link #getInterval(int)} method returns the list of intervals.
     * If the sequence is circular, then just the minimum index is returned (as the corresponding maximum index would
     * not be visible).
     *
     * @param wrapRound the length to wrap around. This method will attempt to get a position > 0 by adding multiples of
     * this wrap length to the resulting minimum index. If this value is <= 0, then the minimum of all intervals is returned.
     * @return the index of the minimum base in the sequence
     * @see #getMaximumIndex()
     */
    public int computeMinimumIndex(int wrapRound) {
        // Starts at MAX_VALUE, so an annotation with no intervals returns MAX_VALUE. Example: with
        // wrapRound 100, a minimum of 105 becomes 5 and a minimum of -3 becomes 97. The smallest
        // result across the intervals wins.
        int globalMinimumIndex = Integer.MAX_VALUE;
        int intervals = getNumberOfIntervals();
        for (int i = 0; i < intervals; i++) {
            SequenceAnnotationInterval currentInterval = getInterval(i);
            int minimumIndex = currentInterval.getMinimumIndex();

            while(wrapRound > 0 && minimumIndex > wrapRound) {
                minimumIndex -= wrapRound;
            }
            while(wrapRound > 0 && minimumIndex <= 0) {
                minimumIndex += wrapRound;
            }

            if (minimumIndex < globalMinimumIndex) {
                globalMinimumIndex = minimumIndex;
            }
        }
        return globalMinimumIndex;
    }

    /**
     * Computes and returns the (1-based, inclusive) maximum index into the sequence of the base pairs making up this annotation.
     * The {@link #getInterval(int)} method returns the list of intervals.
     * If the sequence is circular, then just the maximum index is returned (as the corresponding minimum index would
     * not be visible).
     *
     * @return the index of the maximum base in the sequence
     * @see #getMinimumIndex2()
     */
    public int getMaximumIndex() {
        if (cachedMaximumIndex == Integer.MIN_VALUE) {
            cachedMaximumIndex = computeMaximumIndex(0);
        }
        return cachedMaximumIndex;
    }

    /**
     * Computes and returns the (1-based, inclusive) maximum index into the sequence of the base pairs making up this annotation.
     * The {@link #getInterval(int)} method returns the list of intervals.
     * If the sequence is circular, then just the maximum index is returned (as the corresponding minimum index would
     * not be visible).
     *
     * @param wrapRound the length to wrap around. Each interval is shifted by multiples of this length until its minimum
     * index lies between 1 and wrapRound. If this value is <= 0, then the maximum of all intervals is returned.
     * @return the index of the maximum base in the sequence
     * @see #getMinimumIndex2()
     */
    public int computeMaximumIndex(int wrapRound) {
        // Each interval is shifted as a whole, so its maximum can still exceed wrapRound. Example:
        // with wrapRound 100, an interval 195..210 shifts to 95..110, giving 110. With no
        // intervals the result is MIN_VALUE.
        int globalMaximumIndex = Integer.MIN_VALUE;
        int intervals = getNumberOfIntervals();
        for (int i = 0; i < intervals; i++) {
            SequenceAnnotationInterval currentInterval = getInterval(i);

            int maximumIndex = currentInterval.getMaximumIndex();
            int minimumIndex = currentInterval.getMinimumIndex();

            while(wrapRound > 0 && minimumIndex > wrapRound) {
                minimumIndex -= wrapRound;
                maximumIndex -= wrapRound;
            }
            while(wrapRound > 0 && minimumIndex <= 0) {
                minimumIndex += wrapRound;
                maximumIndex += wrapRound;
            }

            if (maximumIndex > globalMaximumIndex) {
                globalMaximumIndex = maximumIndex;
            }
        }
        return globalMaximumIndex;
    }

    /**
     * Returns the first interval whose range, widened by beforeStartGap below and afterStartGap
     * above start, touches start, or -1 if none does. Example: interval 10..20 with start 8 and
     * afterStartGap 2 matches, because 10 >= 10. With extend true, interval 0 is taken from its
     * extension.
     */
    public int findIntervalIndex(int start, int beforeStartGap, int afterStartGap, boolean extend) {
        int numIntervals = getNumberOfIntervals();
        for(int index=0; index<numIntervals; index++) {
            SequenceAnnotationInterval interval = extend ? getIntervalOrExtension(index) :getInterval(index);
            // The names are swapped for a moment here. The next two lines turn them into the true
            // minimum and maximum of from and to, so reversed intervals work too.
            int max = interval.getFrom();
            int min = interval.getTo();
            min = Math.min(max, min);
            max = Math.max(max, interval.getTo());

            if(start + afterStartGap >= min && start - beforeStartGap <= max) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Clamps each interval into 1..length. Example: with length 50, an interval -3..60 becomes
     * 1..50. A copy of the list is made only when some interval actually changes, and an unchanged
     * annotation is left untouched.
     */
    public void trimToSequence(CharSequence sequence, boolean includeGaps) {
        int sequenceLength = sequence.length();
        List<SequenceAnnotationInterval> oldIntervals = getIntervals();
        List<SequenceAnnotationInterval> newIntervals = null;
        for (int i = 0; i < oldIntervals.size(); i++) {
            SequenceAnnotationInterval oldInterval = oldIntervals.get(i);
            int oldStart = oldInterval.getMinimumIndex();
            int oldEnd = oldInterval.getMaximumIndex();

            int newStart = Math.min(sequenceLength, Math.max(oldStart, 1));
            int newEnd = Math.min(sequenceLength, Math.max(oldEnd, 1));

            if (includeGaps) {
                if (sequence instanceof SequenceCharSequence) {
                    SequenceCharSequence gappedSequence = (SequenceCharSequence) sequence;
                    // Skips leading alignment gaps, but only while the interval still has width.
                    // The start never moves past the end.
                    if (newStart < newEnd && newStart < gappedSequence.getLeadingGapsLength()) {
                        //trim the start of the section to ignore leading gaps
                        newStart = gappedSequence.getLeadingGapsLength();
                        if (newStart > newEnd) {
                            newStart = newEnd;
                        }
                    }

                    // Likewise pulls the end back to where the trailing gaps start, without
                    // crossing the start.
                    if (newEnd > newStart && newEnd > gappedSequence.getTrailingGapsStartIndex()) {
                        newEnd = gappedSequence.getTrailingGapsStartIndex();
                        if (newEnd < newStart) {
                            newEnd = newStart;
                        }
                    }
                }
                // Steps both ends inward over '-' characters, using charAt(index - 1) because
                // positions are 1-based. Example: "--AC-" with interval 1..5 becomes 3..4. An
                // all-gap interval shrinks to a single position.
                while (newStart < newEnd && sequence.charAt(newStart - 1) == '-') {
                    newStart++;
                }
                while (newEnd > newStart && sequence.charAt(newEnd - 1) == '-') {
                    newEnd--;
                }
            }
            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(newStart, newEnd, oldInterval.getDirection(),
                    oldInterval.isTruncatedAtMinimumIndex(), oldInterval.isTruncatedAtMaximumIndex());
            // An interval that is already within bounds is skipped, so an annotation that needs no
            // trim keeps its original object.
            if (newInterval.equals(oldInterval)) {
                continue;
            }
            if (newIntervals == null) {
                newIntervals = new ArrayList<SequenceAnnotationInterval>(oldIntervals);
            }
            newIntervals.set(i, newInterval);
            invalidateCache();
        }
        if(newIntervals == null) {
            return;
        }
        replaceIntervals(newIntervals);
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

    public boolean hasVisibleType() {
        return annotationType.isVisible();
    }

    /**
     * The painter is chosen from getDisplayType, not from the raw type, so region subtypes get
     * their own renderers.
     */
    public AnnotationPainter getRenderStyle() {
        return AnnotationRendererFactory.create(getDisplayType());
    }

    // Special case for some annotation types
    private String getDisplayType() {
        // Only "Region" annotations are remapped, by their region_name, to helix, strand or turn.
        // Any other type is used as it is.
        String type = getType();
        if ("Region".equalsIgnoreCase(type)) {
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

    // cache of the parsed cut positions
    private List<CutPosition> cutPositions = null;

    /**
     * Deserialize the CutPositions from this annotation
     * @return CutPositions corresponding to this annotation
     */
    public List<CutPosition> getCutPositions() {
        // Parsed once and cached. A missing pattern or a DocumentOperationException both give an
        // empty list, so callers never get null and a failed parse is not retried.
        if(cutPositions == null) {
            String recognitionRegion = getQualifierValue("Recognition pattern");
            if (recognitionRegion.isEmpty()) {
                cutPositions = Collections.emptyList();
            } else {
                try {
                    cutPositions = RecognitionPattern.parse(recognitionRegion).getCutPositions();
                } catch (DocumentOperationException e) {
                    cutPositions = Collections.emptyList();
                }
            }
        }
        return cutPositions;
    }

    /**
     * A stored value only. Nothing in this class reads it besides the getter.
     */
    private int codonFrame = 0;
    public void setCodonFrame(int codonFrame) {
        this.codonFrame = codonFrame;
    }


    public int getCodonFrame() {
        return codonFrame;
    }

    /**
     * Returns a 0-based codon start, which is 0 when the annotation has none.
     */
    public int getCodonStartIndex() {
        computeCodonStart();
        return codonStart;
    }

    private boolean hasCodonStart() {
        computeCodonStart();
        return hasCodonStart;
    }

    private void computeCodonStart() {
        // A negative codonStart means not computed yet. Example: a codon start of 2 from the
        // annotation becomes 1 here. A value of -1 from the annotation means none, giving
        // hasCodonStart false and codonStart 0.
        if(codonStart >= 0) {
            return;
        }
        int value = annotation.getCodonStart();
        if(value != -1) {
            hasCodonStart = true;
            codonStart = value - 1; //qualifier values are 1-based
        } else {
            hasCodonStart = false;
            codonStart = 0;
        }
    }

    private boolean hasCodonStart = false;
    private int codonStart = -1;

    public static final Comparator<SequenceAnnotationWrapper> BY_FEATURE_ORDER = new Comparator() {
        // The order is: fewer intervals first, then wrappers without a codon start, then lower
        // type rank (other types -1, ORF 0, CDS 2), then shorter first interval. Example: an ORF
        // and a CDS with one interval each and no codon start give 2 - 0 = 2, so the CDS sorts
        // after the ORF.
        public int compareWrappers(SequenceAnnotationWrapper w1, SequenceAnnotationWrapper w2) {
            if(w1 == w2) {
                return 0;
            }
            int partialFeatureDifference = w1.getNumberOfIntervals() - w2.getNumberOfIntervals();
            if(partialFeatureDifference != 0) {
                return partialFeatureDifference;
            }

            boolean hasCodonStart1 = w1.hasCodonStart();
            boolean hasCodonStart2 = w2.hasCodonStart();
            if(hasCodonStart1 != hasCodonStart2) {
                if(hasCodonStart1) {
                    return 1;
                } else {
                    return -1;
                }
            }

            int typeRankDifference = w1.getTypeRank() - w2.getTypeRank();
            if(typeRankDifference != 0) {
                return typeRankDifference;
            }
            // The interval counts are already equal at this point, so both wrappers have none.
            // Returning here avoids calling getInterval(0) on an empty annotation.
            if(w1.getNumberOfIntervals() == 0) {
                return 0;
            }
            SequenceAnnotationInterval i1 = w1.getInterval(0);
            SequenceAnnotationInterval i2 = w2.getInterval(0);
            return i1.getLength() - i2.getLength();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareWrappers((SequenceAnnotationWrapper)o1, (SequenceAnnotationWrapper)o2);
        }
    };

    private int getTypeRank() {
        return getTypeRank(getType());
    }

    /**
     * The comparison ignores case. Every type other than CDS and ORF ranks -1, so
     * isCodingAnnotation is true only for those two.
     */
    public static int getTypeRank(String type) {
        if("CDS".equalsIgnoreCase(type)) {
            return 2;
        } else if("ORF".equalsIgnoreCase(type)) {
            return 0;
        }
        return -1;
    }

    public boolean isCodingAnnotation() {
        return getTypeRank() >= 0;
    }

    public boolean isPrimerBind() {
        return "primer_bind".equalsIgnoreCase(getType()) || "primer_bind_reverse".equalsIgnoreCase(getType());
    }

    public boolean isPrimerOrProbe() {
        return isPrimerBind() || "DNA probe bind".equalsIgnoreCase(getType());
    }
    
    /**
     * Only primer-bind annotations with a non-empty "Extension" qualifier count as having an
     * extension. Probes never do.
     */
    public boolean hasExtension() {
        return isPrimerBind() && !getQualifierValue("Extension").isEmpty();
    }

    public String getExtension() {
        return hasExtension() ? getQualifierValue("Extension") : null;
    }

    /**
     * Requires both an extension qualifier and an extension sequence that carries at least one
     * annotation.
     */
    public boolean hasExtensionSequence() {
        if(!hasExtension()) {
            return false;
        }
        DefaultNucleotideSequence extensionSequence = ExtensionSequences.getExtensionSequence(getSequenceAnnotation());
        return extensionSequence != null && !extensionSequence.getSequenceAnnotations().isEmpty();
    }

    /**
     * Lengthens the first interval by the extension text's length on the side it points away from.
     * Example: a right-directed 100..120 with "ACGT" gives 96..120, and a left-directed one gives
     * 100..124. The direction is kept but the truncation flags are not passed on.
     */
    private SequenceAnnotationInterval computeExtensionInterval() {
        String extension = getExtension();
        if(extension == null || annotation.getNumberOfIntervals() < 1) {
            return null;
        }
        int extensionLength = extension.length();
        SequenceAnnotationInterval firstInterval = getInterval(0);
        int extensionStart = firstInterval.getMinimumIndex();
        int extensionEnd = firstInterval.getMaximumIndex();

        if(firstInterval.getDirection().isDirectedRight()) {
            extensionStart -= extensionLength;
        } else {
            extensionEnd += extensionLength;
        }
        return new SequenceAnnotationInterval(extensionStart, extensionEnd, firstInterval.getDirection());
    }

    /**
     * Only index 0, and only when an extension exists, is replaced. The result is cached until
     * invalidateCache clears it.
     */
    public SequenceAnnotationInterval getIntervalOrExtension(int i) {
        if(i != 0 || !hasExtension()) {
            return getInterval(i);
        }

        if(cachedExtensionInterval == null) {
            cachedExtensionInterval = computeExtensionInterval();
        }

        return cachedExtensionInterval;
    }

    public boolean isRestrictionSite() {
        return "restriction site".equalsIgnoreCase(getType());
    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    /**
     * The message uses toString, which goes through getSequenceAnnotation, and that method does
     * not call checkNotDeleted. Building the message therefore does not throw again.
     */
    public void checkNotDeleted() {
        if(deleted) {
            throw new IllegalStateException("This method should not be invoked on deleted annotations. " +
                    "Annotation="+ getKey() + ":" + getGeneratorId() + "/" + isLocked() + ": " + this);
        }
    }

    /**
     * Moves one end of one interval by positionChange. onFrom moves the minimum end and otherwise
     * the maximum end moves, whatever the direction. Example: 10..50 with onFrom true and -3 gives
     * 7..50. When trim and untrim are both true, untrim wins.
     */
    public void adjustInterval(int intervalIndex, boolean onFrom, int positionChange, boolean trim, boolean untrim, int codonStart) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(getIntervals());
        SequenceAnnotationInterval interval = intervals.get(intervalIndex);
        int fromChange = onFrom ? positionChange : 0;
        int toChange = onFrom ? 0 : positionChange;

        boolean minimumTruncated = interval.isTruncatedAtMinimumIndex();
        boolean maximumTruncated = interval.isTruncatedAtMaximumIndex();
        if(onFrom) {
            if(trim) {
                minimumTruncated = true;
            }
            if(untrim) {
                minimumTruncated = false;
            }
        } else {
            if(trim) {
                maximumTruncated = true;
            }
            if(untrim) {
                maximumTruncated = false;
            }
        }

        intervals.set(intervalIndex, new SequenceAnnotationInterval(interval.getMinimumIndex() + fromChange, interval.getMaximumIndex() + toChange, interval.getDirection(), minimumTruncated, maximumTruncated));
        replaceIntervals(intervals);
        // A negative codonStart leaves the qualifier alone. 0 removes it, and n stores n + 1
        // because the qualifier is 1-based, so 2 is written as "3".
        if(codonStart >= 0) {
            if(codonStart == 0) {
                annotation.removeQualifier("codon_start");
            } else {
                annotation.setQualifier("codon_start", (codonStart + 1) + "");
            }
            // Clearing to -1 forces computeCodonStart to read the new qualifier value back.
            this.codonStart = -1;
            computeCodonStart();
        }

    }

    /**
     * Also records the owning manager, which isSelected uses once the wrapper is locked.
     */
    public void setEditLock(boolean editLocked, SequenceViewerManager owner) {
        this.editLocked = editLocked;
        this.owner = owner;
    }

    public void setViewLock(boolean viewLocked, SequenceViewerManager owner) {
        this.viewLocked = viewLocked;
        this.owner = owner;
    }

    public boolean isLocked() {
        return editLocked || viewLocked;
    }

    public boolean isEditLocked() {
        return editLocked;
    }

    public boolean isViewLocked() {
        return viewLocked;
    }

    @Override
    public boolean equals(final Object o) {
        // An unlocked wrapper is equal only to itself. A locked wrapper equals any wrapper with
        // the same three indices. The lock test looks at this wrapper only.
        if(this == o) {
            return true;
        }
        if(!(o instanceof SequenceAnnotationWrapper)) {
            return false;
        }

        if(!isLocked()) {
            return false;
        }

        final SequenceAnnotationWrapper other = (SequenceAnnotationWrapper)o;
        return other.sequenceIndex == sequenceIndex && other.trackIndex == trackIndex && other.annotationIndex == annotationIndex;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the identity hash while unlocked, and a combination of the indices
        // while locked. Example: indices 1, 2, 3 give (1 * 31 + 2) * 31 + 3 = 1026. Changing the
        // lock changes the hash.
        if(!isLocked()) {
            return System.identityHashCode(this);
        }
        int result = sequenceIndex;
        result = 31 * result + trackIndex;
        result = 31 * result + annotationIndex;
        return result;
    }

    public void setChecked(boolean selected) {
        this.checked = selected;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    public boolean hasIntervals() {
        return getNumberOfIntervals() > 0;
    }
    /**
     * Counts the annotation's real intervals. getIntervalCount below counts display overrides
     * instead when they are set.
     */
    public int getNumberOfIntervals() {
        checkNotDeleted();
        return annotation.getNumberOfIntervals();
    }

    public int getIntervalCount() {
        checkNotDeleted();
        if(overrideIntervals != null) {
            return overrideIntervals.size();
        }
        return getNumberOfIntervals();
    }

    /**
     * Sums the lengths of the separate intervals, so any gaps between intervals are left out.
     * getLength instead measures from the overall minimum to the maximum.
     */
    public int getTotalLength() {
        int length = 0;
        for(SequenceAnnotationInterval i : getIntervals()) {
            length += i.getLength();
        }
        return length;
    }
    /**
     * Unlike the other accessors, this does not check the deleted flag.
     */
    public SequenceAnnotationInterval getInterval(int i) {
        return annotation.getInterval(i);
    }

    /**
     * When overrides are set, i indexes the override entries, so it must be below getIntervalCount
     * rather than getNumberOfIntervals.
     */
    public SequenceAnnotationInterval getDisplayInterval(int i) {
        if(overrideIntervals != null) {
            return overrideIntervals.get(i).interval;
        } else {
            return getInterval(i);
        }
    }

    public String getDisplayLabel(int i) {
        if(overrideIntervals != null) {
            return overrideIntervals.get(i).label;
        } else {
            return null;
        }
    }

    /**
     * Needs both the flag and at least one interval. For a deleted wrapper, hasIntervals throws.
     */
    public boolean isDisplayable() {
        return displayable && hasIntervals();
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    /**
     * Builds a new key object on each call. matchesKey compares the fields without allocating one.
     */
    public AnnotationPosition getKey() {
        return new AnnotationPosition(sequenceIndex, trackIndex, annotationIndex);
    }

    //fast convenience method
    public boolean matchesKey(AnnotationPosition key) {
        if(key == null) {
            return false;
        }
        return key.getAnnotationIndex() == annotationIndex && key.getSequenceIndex() == sequenceIndex && key.getTrackIndex() == trackIndex;
    }

    public boolean isInView() {
        return trackIndex >= 0;
    }

    /**
     * The type names must match, ignoring case. The new wrapper keeps this wrapper's key and
     * generator id but starts with default flags, empty caches and no locks.
     */
    public SequenceAnnotationWrapper rewrap(SequenceAnnotation sa, AnnotationType t) {
        if(!t.typeName.equalsIgnoreCase(sa.getType())) {
            throw new IllegalArgumentException("types don't match " + t.typeName + "/" + sa.getType());
        }
        return new SequenceAnnotationWrapper(sa, getKey().getTrackIndex(), getAnnotationIndex(), getSequenceIndex(), generatorId, t);
    }

    public SequenceAnnotationWrapper rewrap(SequenceAnnotation sa) {
        return rewrap(sa, getAnnotationType());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        // While locked, selection is read from the owner's selection manager by key. Otherwise the
        // local flag set by setSelected is used.
        if(isLocked()) {
            return owner.selectionManager.getAnnotationSelection().getSelectedKeys().contains(getKey());
        } else {
            return selected;
        }
    }

    public boolean isTrimmed() {
        return "trimmed".equalsIgnoreCase(getType());
    }

    public boolean isWiggle() {
        return "wiggle".equalsIgnoreCase(getType());
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Zero intervals give none and one interval gives its own direction. Several intervals combine
     * whether any points left and whether any points right. The count > 1 branch covers every
     * non-negative count not handled above.
     */
    public SequenceAnnotationInterval.Direction getDirection2() {
        int count = getNumberOfIntervals();

        if(count == 0) {
            return SequenceAnnotationInterval.Direction.none;
        } else if(count == 1) {
            return getInterval(0).getDirection();
        } else if(count > 1){
            boolean rightFound = false;
            boolean leftFound = false;

            for(int i=0; i<count; i++) {
                SequenceAnnotationInterval interval = getInterval(i);
                if(interval.getDirection().isDirectedLeft()){
                    leftFound = true;
                } if(interval.getDirection().isDirectedRight()){
                    rightFound = true;
                }
            }

            return SequenceAnnotationInterval.Direction.valueOf(leftFound, rightFound);
        }
        return SequenceAnnotationInterval.Direction.none;
    }

    public void setOverrideIntervals(List<IntervalOverrides.Entry> overrideIntervals) {
        this.overrideIntervals = overrideIntervals;
    }

    public boolean isMasked() {
        return "Masked".equals(getType());
    }

    /**
     * True when any interval is flagged as truncated, starts below 1, or ends past the bound that
     * owner.residues.getSequence gives for this sequence index.
     */
    public boolean hasOutOfBoundsInterval(SequenceViewerManager owner) {
        for(SequenceAnnotationInterval interval : getIntervals()) {
            if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                return true;
            }
            if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > owner.residues.getSequence(sequenceIndex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set and cleared only through setDirty. This class never reads it itself.
     */
    private boolean dirty = false;

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
