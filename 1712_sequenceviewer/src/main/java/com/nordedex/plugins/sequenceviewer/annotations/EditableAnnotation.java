/*
 * Wraps one sequence annotation for the viewer and adds its place (sequence index, track index,
 * position), its edit, selection and display flags, and values computed on first use such as
 * minimum and maximum index, length, annotation group, codon start and restriction sites. Interval
 * changes, type changes and insertion or deletion adjustments swap in a different
 * SequenceAnnotation object instead of changing the current one in place. Where intervals change,
 * the min/max cache is cleared; the other cached values are computed once and never reset. Most
 * accessors call checkNotDeleted, so after markDeleted they throw IllegalStateException. Three
 * comparators sort wrappers by start, by span length or by display order, and equality uses the
 * position key only while an edge is being edited.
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
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AnnotationIcon;
import unnamed.AnnotationIcons;

public final class EditableAnnotation extends SequenceViewerExtension.SequenceAnnotationWrapper {

    /**
     * -1 means no interval is selected; selectInterval sets this together with the flipped flag
     * that isReverse reads.
     */
    private int selectedIntervalIndex = -1;
    private boolean flipped = false;
    /**
     * Integer.MIN_VALUE marks "not computed" for both bounds, and resetCache puts it back.
     */
    private int cachedMin = Integer.MIN_VALUE;
    private int cachedMax = Integer.MIN_VALUE;
    // distinct instance, compared by identity to mark the group as not yet looked up
    private static final String emptyString = new String("");
    private String annotationGroup = emptyString;


    /**
     * Kept apart from selectedState, which is what isSelected reads when no edge is being edited.
     */
    private boolean selectedFlag = false;
    public boolean getSelectedFlag() {
        return this.selectedFlag;
    }
    public void setSelectedFlag(boolean flag) {
        this.selectedFlag = flag;
    }
    /**
     * Orders by minimum index and breaks ties by maximum index, e.g. [5..20] before [5..30] before
     * [8..9].
     */
    public static Comparator<EditableAnnotation> BY_START = new Comparator<EditableAnnotation>() {
        public int compareAnnotations(EditableAnnotation a1, EditableAnnotation a2) {
            int ans = a1.getMinIndex() - a2.getMinIndex();
            if (ans == 0) {
                ans = a1.getMaxIndex() - a2.getMaxIndex();
            }
            return ans;
        }

        @Override
        public int compare(EditableAnnotation o1, EditableAnnotation o2) {
            return compareAnnotations(o1, o2);
        }
    };

    /**
     * Compares the span from minimum to maximum index, so gaps between intervals count: [1..10]
     * plus [50..55] has span 54.
     */
    public static final Comparator<EditableAnnotation> BY_LENGTH = new Comparator<EditableAnnotation>() {
        public int compareAnnotations(EditableAnnotation a1, EditableAnnotation a2) {
            int ans = (a1.getMaxIndex()-a1.getMinIndex()) - (a2.getMaxIndex() - a2.getMinIndex());
            return ans;
        }

        @Override
        public int compare(EditableAnnotation o1, EditableAnnotation o2) {
            return compareAnnotations(o1, o2);
        }
    };

    /**
     * Set by the constructor and read by isTypeEditable and withAnnotation.
     */
    private final AnnotationType annotationType;

    /**
     * Here row becomes the track index and order the position; together with sequenceIndex they
     * make the AnnotationPosition that getKey returns. A non-null sourceName makes canEdit return
     * false.
     */
    public EditableAnnotation(SequenceAnnotation a, int row, int order, int sequenceIndex, String sourceName, AnnotationType annotationType) {
        this.annotation= a;
        trackIndex = row;
        position  = order;
        this.sequenceIndex = sequenceIndex;
        this.sourceName = sourceName;
        this.annotationType = annotationType;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean hasSourceName() {
        return sourceName != null;
    }

    /**
     * Returns true when the library gives back null for the adjusted annotation, so the caller can
     * act on it. Otherwise it adopts the result, and it clears the min/max cache only if a
     * different object came back.
     */
    public boolean adjustForInsertion(int firstBase, int length, boolean is0Based, int sequenceLength) {
        SequenceAnnotation a2 = annotation.getAnnotationAdjustedForInsertion(firstBase, length, is0Based, sequenceLength);
        if (a2 == null) {
            return true;
        }
        if (annotation != a2) {
            annotation = a2;
            resetCache();
        }

        return false;
    }

    /**
     * Rebuilds the wrapped annotation as copyWithoutIntervals plus the given list, then clears the
     * min/max cache because the bounds may have moved.
     */
    private void replaceIntervals(List<SequenceAnnotationInterval> newIntervals) {
        annotation = annotation.copyWithoutIntervals();
        annotation.addIntervals(newIntervals);
        resetCache();
    }

    /**
     * Editing is refused for types that SequenceAnnotation reports as read-only, and for any
     * annotation with a source name.
     */
    public boolean canEdit() {
        if (SequenceAnnotation.isReadOnlyAnnotationType(getType())) {
            return false;
        }
        if (hasSourceName()) {
            return false;
        }
        return true;
    }

    /**
     * Also excludes primer and probe binding sites and the editing annotation types.
     */
    public boolean isEditableAnnotation() {
        return canEdit() && !isBindingSite() && !isEditingType();
    }

    /**
     * Same contract as adjustForInsertion. The length argument is endBaseExclusive - firstBase +
     * 1, so firstBase 10 and endBaseExclusive 15 pass 6.
     */
    public boolean adjustForDeletion(int firstBase, int endBaseExclusive, boolean is0Based, int sequenceLength) {
        SequenceAnnotation a2 = annotation.getAnnotationAdjustedForDeletion(firstBase, endBaseExclusive - firstBase + 1, is0Based, sequenceLength);
            if (a2 == null) {
                return true;
            }
            if (annotation != a2) {
                annotation = a2;
                resetCache();
            }

        return false;
    }

    /**
     * Unlike the other adjust methods, the code expects the same object back (checked by the
     * assert when assertions are on), so no cache is cleared here.
     */
    public boolean adjustForReplacement(int position, int replacedBases, int lengthOfInsert) {
        SequenceAnnotation a2 = annotation.getAnnotationAdjustedForReplacement(position, replacedBases, lengthOfInsert);
        if (a2 == null) {
            return true;
        }
        assert a2 == annotation;
        return false;
    }

    /**
     * Only the first interval equal to the argument is removed, through a rebuilt list; if none
     * matches, nothing changes.
     */
    public void removeInterval(SequenceAnnotationInterval interval) {
        for (SequenceAnnotationInterval sequenceAnnotationInterval : getIntervals()) {
            if (sequenceAnnotationInterval.equals(interval)) {
                List<SequenceAnnotationInterval> i2 = new ArrayList<SequenceAnnotationInterval>(getIntervals());
                i2.remove(sequenceAnnotationInterval);
                replaceIntervals(i2);
                return;
            }
        }
    }

    public SequenceAnnotation getAnnotation() {
        return getAnnotationOrCopy(false);
    }

    /**
     * With false, the wrapped instance itself is returned. Changes made through it affect this
     * wrapper without clearing its caches.
     */
    public SequenceAnnotation getAnnotationOrCopy(boolean returnCopy) {
        return  returnCopy ?  new SequenceAnnotation(annotation) : annotation;
    }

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
     * The qualifier is read only on the first call. An empty value is turned into null, and
     * whatever results, null included, replaces the sentinel so the lookup is not repeated.
     */
    public String getAnnotationGroup() {
        if (annotationGroup == emptyString) {
            annotationGroup = getQualifierValue("annotation group");
            if (annotationGroup != null && annotationGroup.equals("")) {
                annotationGroup = null;
            }
        }
        return annotationGroup;
    }


    /**
     * Simply duplicates {@link com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation#getAnnotationGroup()}
     * unless the type equals "repeat_region" or "restriction site".
     */
    public String getDisplayGroup() {
        if("repeat_region".equals(getType()) || "restriction site".equals(getType())){
            return null;
        }
        return getAnnotationGroup();
    }

    /**
     * group must not be null, since group.equals is called on it. When the cached group differs,
     * every "annotation group" qualifier is scanned, so an annotation with several group
     * qualifiers matches any one of them. A null cached group returns false before that scan.
     */
    public boolean isInAnnotationGroup(String group) {
        String g= getAnnotationGroup();
        if (group.equals(g)) {
            return true;
        }
        if (g == null) {
            return false;
        }
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if ("annotation group".equals(q.getName())) {
                if (group.equals(q.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getAnnotationGroupOrEmpty() {
        String g = getAnnotationGroup();
        return g == null ? "" : g;
    }

    public String getName() {
        checkNotDeleted();
        return annotation.getName();
    }

    public String getType() {
        checkNotDeleted();
        return annotation.getType();
    }


    /**
     * Wraps a new SequenceAnnotation built from the current one before changing its type; the
     * min/max cache is left as it is.
     */
    public void setType(String type){
        checkNotDeleted();
        annotation = new SequenceAnnotation(annotation);
        annotation.setType(type);
    }

    public int getPosition() {
        checkNotDeleted();
        return position;
    }

    public void selectInterval(int intervalIndex, boolean flipped) {
        selectedIntervalIndex = intervalIndex;
        this.flipped = flipped;
    }


    public int getSelectedInterval() {
        return selectedIntervalIndex;
    }

    /**
     * Valid only for annotations whose track index is -1; any other track throws
     * IllegalStateException.
     */
    public boolean isReverse() {
        if (trackIndex != -1) {
            throw new IllegalStateException();
        }
        return flipped;
    }
    private boolean deleted = false;
    public void markDeleted() {
        deleted = true;
    }
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Cached on first call and never cleared, not even by resetCache; for min 5 and max 20 the
     * length is 15.
     */
    private boolean lengthCached = false;
    private int cachedLength;
    public int getLength() {
        if (lengthCached) { return cachedLength; }
        lengthCached = true;
        cachedLength = getMaxIndex() - getMinIndex();
        return cachedLength;
    }

    /**
     * True if any single interval contains the index; the gaps between intervals do not count.
     */
    public boolean containsIndex(int index) {
        for (int j = 0; j < getNumberOfIntervals(); j++) {
            if (getInterval(j).contains(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each interval is tested with the circular-aware containment check, and the first hit returns
     * true.
     */
    public boolean overlapsRange(int from, int to) {
        for (int i = 0; i < getNumberOfIntervals(); i++) {
            SequenceAnnotationInterval si = getInterval(i);
            if (si.containsOnPotentiallyCircularSequence(from, to)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a circular case with several intervals, one interval from the linear cached minimum to
     * the circular maximum is tested. With intervals [10..20] and [40..50] on length 100, it tests
     * [10..50], so a query of [25..30] counts as overlapping. Otherwise the intervals are tested
     * one by one.
     */
    public boolean overlaps(SequenceAnnotationInterval interval, int circularSequenceLength, boolean wouldBeCircular) {
        int intervalCount = getNumberOfIntervals();
        if (wouldBeCircular && intervalCount > 1) {
            // consider annotation as a whole -- which may otherwise
            // not intersect with linearly....
            int minIndex = getMinIndex();
            int maxIndex = computeMaxIndex(circularSequenceLength);
            return intersectsInterval(interval, circularSequenceLength, new SequenceAnnotationInterval(minIndex, maxIndex));
        }
        for (int i = 0; i < intervalCount; i++) {
            SequenceAnnotationInterval ai = getInterval(i);
            if (intersectsInterval(interval, circularSequenceLength, ai)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A positive length chooses the circular intersection test; zero or a negative length uses the
     * linear one.
     */
    private static boolean intersectsInterval(SequenceAnnotationInterval interval, int circularSequenceLength, SequenceAnnotationInterval ai) {
        if (circularSequenceLength > 0) {
            if (ai.intersectsWithInCircularSequence(interval, circularSequenceLength)) {
                return true;
            }
        } else {
            if (ai.intersectsWith(interval)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Parsed-once state for translateExtractedIndex; isExtracted becomes true only when the type
     * is "extracted region" and its qualifier parses.
     */
    private boolean extractedParsed = false;
    private boolean isExtracted = false;
    private int extractedFrom = -1;
    private int extractedTo = 1;
    /**
     * For an extracted region, maps an index within the extracted sequence to the
     * index in the original sequence; for any other annotation the index is returned unchanged.
     *
     * @param i the index to translate
     * @return the translated index
     */
    public int translateExtractedIndex(int i) {
        // The parse runs only once. Even after a NumberFormatException, extractedParsed is set, so
        // later calls pass indices through unchanged without trying again.
        if (!extractedParsed) {
            if (getType().equals("extracted region")) {
                String interval = annotation.getQualifierValue("Extracted interval");
                try {
                    SequenceAnnotationInterval sai = new SequenceAnnotationInterval(interval);
                    extractedFrom = sai.getFrom();
                    extractedTo = sai.getTo();
                    isExtracted = true;
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            extractedParsed = true;
        }
        if (isExtracted) {
            // Forward: from 101 and i 5 give 105. Reversed (to < from): from 200 and i 5 give 194.
            if (extractedTo >= extractedFrom) {
                return extractedFrom - 1 + i;
            }
            return extractedFrom - 1 - i; // R to L
        }
        return i;
    }



    /**
     * Both overloads sort in place by BY_START through GeneralUtilities.sort.
     */
    public static void sortAnnotations(EditableAnnotation[] anns) {
        GeneralUtilities.sort(anns, BY_START);
    }

    public static void sortAnnotations(List<EditableAnnotation> anns) {
        GeneralUtilities.sort(anns, BY_START);
    }

    public static void sortByLength(List<EditableAnnotation> anns) {
        GeneralUtilities.sort(anns, BY_LENGTH);
    }


    private void resetCache() {
        cachedMin = cachedMax = Integer.MIN_VALUE;
    }

    /**
     * Computed linearly (circularRow 0). With no intervals, Integer.MAX_VALUE is cached.
     */
    public int getMinIndex() {
        if (cachedMin == Integer.MIN_VALUE) {
            cachedMin = computeMinIndex(0);
        }
        return cachedMin;
    }

    /**
     * @param circularRow if positive, then indicates circular, with circular sequence length = circularRow
     * @return the computed minimum
     */
    public int computeMinIndex(int circularRow) {
        // With a positive circularRow, each interval minimum is wrapped into 1..circularRow before
        // comparing: on length 100, a minimum of 130 becomes 30 and -5 becomes 95.
        int min = Integer.MAX_VALUE;
        int count = getNumberOfIntervals();
        for (int i = 0; i < count; i++) {
            int tmin = getInterval(i).getMinimumIndex();
            if (circularRow > 0) {
                while (tmin > circularRow) {
                    tmin -= circularRow;
                }
                while (tmin <= 0) {
                    tmin += circularRow;
                }
            }
            if (tmin < min) {
                min = tmin;
            }
        }
        return min;
    }

    public int getMaxIndex() {
        if (cachedMax == Integer.MIN_VALUE) {
            cachedMax = computeMaxIndex(0);
        }
        return cachedMax;
    }

    /**
     * @param circularRow if positive, then indicates circular sequence
     * @return the computed maximum
     */
    public int computeMaxIndex(int circularRow) {
        // Both ends shift by the same multiple of circularRow until the minimum lies in
        // 1..circularRow, so the length is kept: on length 100, [95..110] keeps max 110 and
        // [130..140] gives 40. With no intervals the result is Integer.MIN_VALUE, the cache
        // sentinel, so getMaxIndex recomputes it on each call.
        int max = Integer.MIN_VALUE;
        int count = getNumberOfIntervals();
        for (int i = 0; i < count; i++) {
            SequenceAnnotationInterval interval = getInterval(i);
            int tmax = interval.getMaximumIndex();
            int tmin = interval.getMinimumIndex();
            if (circularRow > 0) {
                while (tmin > circularRow) {
                    tmax -= circularRow;
                    tmin -= circularRow;
                }
                while (tmin <= 0) {
                    tmax += circularRow;
                    tmin += circularRow;
                }
            }
            if (tmax > max) {
                max = tmax;
            }
        }
        return max;
    }

    /**
     * Find an interval containing a position, with tolerance.
     * @param position the position to look for
     * @param pre number of bases of tolerance before
     * @param post number of bases of tolerance after
     * @return the index of the first matching interval, or -1 if none
    */
    public int findIntervalIndex(int position, int pre, int post) {
        // from and to are put in order first. For interval 10..20 with pre 2 and post 3, position
        // 7 matches (7+3 >= 10), 22 matches (22-2 <= 20) and 23 does not.
        for (int i = 0; i < getNumberOfIntervals(); i++) {
            SequenceAnnotationInterval sai = getInterval(i);
            int sai_min = Math.min(sai.getFrom(), sai.getTo());
            int sai_max = Math.max(sai.getFrom(), sai.getTo());
            if (position + post >= sai_min && position - pre <= sai_max) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps each interval into 1..sequence length. If trimFlanks is set, it also moves each end
     * off leading and trailing gap regions and off '-' characters, never letting the ends cross.
     * Direction and truncation flags are kept.
     */
    public void trimToSequence(CharSequence seq, boolean trimFlanks) {
        int seqLength = seq.length();
        List<SequenceAnnotationInterval> intervals = getIntervals();
        List<SequenceAnnotationInterval> intervals2 = null;
        for(int i=0; i<intervals.size(); i++ ) {
            SequenceAnnotationInterval sai = intervals.get(i);
            int min = sai.getMinimumIndex();
            int max = sai.getMaximumIndex();

            // On length 50, [-3..60] becomes [1..50]; an interval wholly past the end collapses to
            // [50..50].
            int min2 = Math.min(seqLength, Math.max(min, 1));
            int max2 = Math.min(seqLength, Math.max(max, 1));

            if(trimFlanks) {
                if (seq instanceof SequenceCharSequence) {
                    SequenceCharSequence seqWithGaps = (SequenceCharSequence) seq;
                    // For a gapped sequence, the start jumps to the leading-gap length, capped at
                    // the current end.
                    if (min2 < max2 && min2 < seqWithGaps.getLeadingGapsLength()) {
                        min2 = seqWithGaps.getLeadingGapsLength();
                        if (min2 > max2) {
                            min2 = max2;
                        }
                    }
                    // Likewise the end is pulled back to where trailing gaps start, but never
                    // below the start.
                    if (max2 > min2 && max2 > seqWithGaps.getTrailingGapsStartIndex()) {
                        max2 = seqWithGaps.getTrailingGapsStartIndex();
                        if (max2 < min2) {
                            max2 = min2;
                        }
                    }
                }

                // Indices are 1-based, hence charAt(min2 - 1). Both loops stop when the ends meet,
                // so an all-gap interval shrinks to one position.
                while (min2 < max2 && seq.charAt(min2 - 1) == '-') {
                    min2++;
                }

                while (max2 > min2 && seq.charAt(max2 - 1) == '-') {
                    max2--;
                }
            }

            // The list is copied only when some interval really changed, so an annotation that is
            // already in range keeps its wrapped object.
            sai = new SequenceAnnotationInterval(min2, max2, sai.getDirection(), sai.isTruncatedAtMinimumIndex(), sai.isTruncatedAtMaximumIndex());
            if (!sai.equals(intervals.get(i))) {
                if (intervals2 == null) {
                    intervals2 = new ArrayList<SequenceAnnotationInterval>(intervals);
                }
                intervals2.set(i, sai);
                resetCache();
            }
        }
        if (intervals2 != null) {
            replaceIntervals(intervals2);
        }
    }

    public boolean isExtractedRegion(){
        return getType().equals("extracted region");
    }

    public boolean isEditingType() {
        return SequenceAnnotation.isEditingAnnotationType(getType());
    }

    public String toString() {
        return getAnnotation().toString();
    }

    public boolean isTypeEditable() {
        return annotationType.isEditable();
    }

    public AnnotationIcon getIcon() {
        return AnnotationIcons.getIcon(getIconTypeName());
    }

    /**
     * For "Region" annotations, region_name chooses the helix, strand or turn icon
     * (case-insensitive); any other case uses the type name.
     */
    private String getIconTypeName() {
        String type = getType();

        if ("Region".equalsIgnoreCase(type)) {
            String regionName = getQualifierValue("region_name");
            if ("Helical Region".equalsIgnoreCase(regionName)) {
                return "helix";
            }
            if ("Beta-strand region".equalsIgnoreCase(regionName)) {
                return "strand";
            }
            if ("Hydrogen bonded turn".equalsIgnoreCase(regionName)) {
                return "turn";
            }
        }

        return type;
    }

    private List<CutSite> restrictionSites = null;
    /**
     * Parsed from the "Recognition pattern" qualifier on first call. A DocumentOperationException
     * caches an empty list, so parsing is not retried.
     */
    public List<CutSite> getRestrictionSites() {
        if (restrictionSites == null) {
            String recognition = getQualifierValue("Recognition pattern");
            try {
                restrictionSites = RecognitionPatternParser.parse(recognition).getSites();
            } catch (DocumentOperationException e) {
                restrictionSites = Collections.emptyList();
            }
        }
        return restrictionSites;
    }

    private int frame = 0;
    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Converts the annotation's 1-based codon start to 0-based: 2 gives 1. When none is given
     * (-1), it gives 0 with hasCodonStart false.
     */
    public int getCodonStart() {
        ensureCodonStart();
        return codonStart;
    }

    private boolean checkHasCodonStart() {
        ensureCodonStart();
        return hasCodonStart;
    }

    /**
     * A negative codonStart means not yet computed; after the first call the values are never
     * refreshed.
     */
    private void ensureCodonStart() {
        if (codonStart >= 0) {
            return;
        }
        int cs = annotation.getCodonStart();
        if (cs != -1) {
            hasCodonStart = true;
            codonStart = cs-1;
        }
        else {
            hasCodonStart = false;
            codonStart = 0;
        }
    }
    private boolean hasCodonStart = false;
    private int codonStart = -1;

    /**
     * Fewer intervals first, then annotations without a codon start before those with one, then
     * type priority (others -1, ORF 0, CDS 2), then the length of the first interval. For example,
     * an ORF sorts before a CDS that has the same interval count and codon-start status.
     */
    public static final Comparator<EditableAnnotation> BY_DISPLAY_ORDER = new Comparator<EditableAnnotation>() {
        public int compareAnnotations(EditableAnnotation a1, EditableAnnotation a2) {
            if (a1 == a2) return 0;
            int ans = a1.getNumberOfIntervals() - a2.getNumberOfIntervals();
            if (ans != 0) return ans;

            if (a1.checkHasCodonStart() != a2.checkHasCodonStart()) {
                return a1.checkHasCodonStart() ? 1 : -1;
            }

            ans = a1.getTypePriority() - a2.getTypePriority();
            if (ans != 0) return ans;

            // The interval counts are equal by this point, so zero here means neither has a first
            // interval to compare.
            if (a1.getNumberOfIntervals() == 0) {
                return 0;
            }

            SequenceAnnotationInterval fi1 = a1.getInterval(0);
            SequenceAnnotationInterval fi2 = a2.getInterval(0);

            ans = fi1.getLength() - fi2.getLength();
            if (ans != 0) return ans;


            return 0;
        }

        @Override
        public int compare(EditableAnnotation o1, EditableAnnotation o2) {
            return compareAnnotations(o1, o2);
        }
    };

    private int getTypePriority() {
        return typePriority(getType());
    }

    /**
     * Case-insensitive. Only CDS and ORF get non-negative priorities, which is what isCodingType
     * tests.
     */
    public static int typePriority(String type) {
        if ("CDS".equalsIgnoreCase(type)) {
            return 2;
        }
        if ("ORF".equalsIgnoreCase(type)) {
            return 0;
        }
        return -1;
    }

    public boolean isCodingType() {
        return getTypePriority() >= 0;
    }

    public boolean isPrimerBind() {
        return "primer_bind".equalsIgnoreCase(getType()) || "primer_bind_reverse".equalsIgnoreCase(getType());
    }

    public boolean isBindingSite(){
        return isPrimerBind() || "DNA probe bind".equalsIgnoreCase(getType());
    }

    public boolean isRestrictionSite() {
        return "restriction site".equalsIgnoreCase(getType());
    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    /**
     * The message uses getKey, getSourceName, isEdited and toString, none of which calls
     * checkNotDeleted, so building it cannot throw again.
     */
    public void checkNotDeleted() {
        if (deleted) {
            throw new IllegalStateException("This method should not be invoked on deleted annotations. " +
                    "Annotation="+getKey()+":"+getSourceName()+"/"+isEdited()+": "+this);
        }
    }

    /**
     * Moves one edge of one interval by 'by': the minimum if isMinimum is set, the maximum
     * otherwise; e.g. [10..20] with isMinimum false and by 5 becomes [10..25]. truncateLeft marks
     * the moved edge as truncated and truncateRight clears it. If both are set, clearing wins
     * because it is applied second.
     */
    public void updateInterval(int intervalIndex, boolean isMinimum, int by, boolean truncateLeft, boolean truncateRight) {
        List<SequenceAnnotationInterval> list = new ArrayList<SequenceAnnotationInterval>(getIntervals());
        SequenceAnnotationInterval interval = list.get(intervalIndex);
        int leftIncr = isMinimum ? by : 0;
        int rightIncr = isMinimum ? 0 : by;

        boolean truncateLeftEdge = interval.isTruncatedAtMinimumIndex();
        boolean truncateRightEdge = interval.isTruncatedAtMaximumIndex();
        if (isMinimum) {
            if (truncateLeft) {
                truncateLeftEdge = true;
            }
            if (truncateRight) {
                truncateLeftEdge = false;
            }
        }
        else {
            if (truncateLeft) {
                truncateRightEdge = true;
            }
            if (truncateRight) {
                truncateRightEdge = false;
            }
        }

        list.set(intervalIndex, new SequenceAnnotationInterval(
                interval.getMinimumIndex()+leftIncr, interval.getMaximumIndex()+rightIncr,
                interval.getDirection(), truncateLeftEdge, truncateRightEdge));
        replaceIntervals(list);
    }

    /**
     * The viewer given with either edge flag is what isSelected asks for selected keys while an
     * edge is being edited.
     */
    private boolean leftEdited = false;
    private boolean rightEdited = false;
    private SequenceViewer2 viewer;
    public void setLeftEdited(boolean b, SequenceViewer2 seqViewer) {
        leftEdited = b;
        viewer = seqViewer;
    }
    public void setRightEdited(boolean b, SequenceViewer2 seqViewer) {
        rightEdited = b;
        viewer = seqViewer;
    }
    public boolean isEdited() {
        return leftEdited || rightEdited;
    }
    public boolean isLeftEdited() {
        return leftEdited;
    }
    public boolean isRightEdited() {
        return rightEdited;
    }

    /**
     * While an edge is being edited, wrappers with the same sequence index, track and position are
     * equal; otherwise only the same object is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditableAnnotation)) return false;

        if (isEdited()) {
            EditableAnnotation that = (EditableAnnotation)o;

            return that.sequenceIndex == sequenceIndex &&
                    that.trackIndex == trackIndex &&
                    that.position == position;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals: edited wrappers hash from the key fields, and others use identity
        // hashes.
        if (isEdited()) {
            int result = sequenceIndex;
            result = 31 * result + trackIndex;
            result = 31 * result + position;
            return result;
        }
        return System.identityHashCode(this);
    }


    private SequenceAnnotation annotation;


    private int sequenceIndex;


    private int trackIndex;




    /**
     * position is the annotation index within the track; a non-null sourceName blocks editing
     * through canEdit.
     */
    private int position;
    private String sourceName;

    private boolean primary;

    public void setPrimary(boolean t) {
        primary = t;
    }
    public boolean isPrimary() {
        return primary;
    }

    /**
     * Together with having at least one interval, this decides isDisplayable.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasIntervals() {
        return getNumberOfIntervals() > 0;
    }


    public int getNumberOfIntervals() {
        checkNotDeleted();
        return annotation.getNumberOfIntervals();
    }

    /**
     * Counts the snapshots when snapshots are set, else the live intervals. getIntervalOrSnapshot
     * and getSnapshotName switch the same way, so indices must fit whichever list is active.
     */
    public int getIntervalCount() {
        checkNotDeleted();
        return intervalSnapshots != null ? intervalSnapshots.size() : getNumberOfIntervals();
    }

    /**
     * Unlike getNumberOfIntervals, this does not check for deletion.
     */
    public SequenceAnnotationInterval getInterval(int i) {
        return annotation.getInterval(i);
    }

    public SequenceAnnotationInterval getIntervalOrSnapshot(int index) {

        return intervalSnapshots != null ? intervalSnapshots.get(index).interval : getInterval(index);
    }

    public String getSnapshotName(int index) {
        return intervalSnapshots != null ? intervalSnapshots.get(index).name : null;
    }

    public boolean isDisplayable() {
        return enabled && hasIntervals();
    }


    private boolean expanded = true;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    private boolean movable = true;

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /**
     * A new key object is built from the three position fields on each call.
     */
    public AnnotationPosition getKey() {
        return new AnnotationPosition(sequenceIndex, trackIndex, position);
    }

    /**
     * A null key never matches.
     */
    public boolean matchesKey(AnnotationPosition key) {
        return key != null && key.getAnnotationIndex() == position && key.getSequenceIndex() == sequenceIndex && key.getTrackIndex() == trackIndex;
    }

    public boolean hasTrack() {
        return trackIndex >= 0;
    }

    /**
     * The type must match the annotation's type ignoring case, or IllegalArgumentException is
     * thrown. The new wrapper takes this one's key fields and source name, but none of its flags,
     * frame, snapshots or cached values.
     */
    public EditableAnnotation withAnnotation(SequenceAnnotation ann, AnnotationType annotationType) {
        if (!annotationType.name.equalsIgnoreCase(ann.getType())) {
            throw new IllegalArgumentException("types don't match " + annotationType.name + "/"+ ann.getType());
        }
        return new EditableAnnotation(ann, getKey().getTrackIndex(), getPosition(), getSequenceIndex(), sourceName, annotationType);
    }

    public EditableAnnotation withAnnotation(SequenceAnnotation ann) {
        return withAnnotation(ann, getAnnotationType());
    }

    public void setSelectedState(boolean b) {
        selectedState = b;
    }

    private boolean selectedState;

    /**
     * While edited, selection comes from the viewer's caret, which needs the viewer passed to
     * setLeftEdited or setRightEdited; otherwise the stored selectedState is returned.
     */
    public boolean isSelected() {
        if (isEdited()) {
            return viewer.sequencePanel.getCaret().getSelectedAnnotationKeys().contains(getKey());

        }
        return selectedState;
    }

    public boolean isTrimmed() {
        return "trimmed".equalsIgnoreCase(getType());
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * No intervals gives none and one interval gives its own direction. With several, the left and
     * right flags from all intervals are combined through Direction.valueOf.
     */
    public SequenceAnnotationInterval.Direction getDirection2() {
        int n = getNumberOfIntervals();
        if (n == 0) {
            return SequenceAnnotationInterval.Direction.none;
        }
        if (n == 1) {
            return getInterval(0).getDirection();
        }
        boolean left = false;
        boolean right = false;

        for (int i=0; i<n; i++ ) {
            SequenceAnnotationInterval sai = getInterval(i);
            if(sai.getDirection().isDirectedLeft()) { left = true; }
            if(sai.getDirection().isDirectedRight()) { right = true; }
        }
        return SequenceAnnotationInterval.Direction.valueOf(left, right);
    }

    /**
     * When null, the live intervals are used by getIntervalCount, getIntervalOrSnapshot and
     * getSnapshotName.
     */
    private List<AnnotationIntervalSnapshot.Snapshot> intervalSnapshots;

    public void setIntervalSnapshots(List<AnnotationIntervalSnapshot.Snapshot> intervalSnapshots) {
        this.intervalSnapshots = intervalSnapshots;
    }

}
