/*
 * Models one restriction site on a sequence: where the enzyme's recognition sequence starts, which
 * strand it reads, the enzyme name, its recognition pattern with cut offsets, and an enzyme
 * object. An instance is built from one interval of a site annotation, from a pattern match, from
 * explicit values, or from the element that toXML writes. Pattern length and cut offsets are
 * turned into sequence positions, mirrored around recognitionStart on the reverse strand.
 * getInterval joins the recognition span with the cut extent, and ordering, equality and overlap
 * tests all use that interval.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetRegistry;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.SiteAnnotationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Comparable is raw, so compareTo casts its argument and any other type fails with
 * ClassCastException.
 */
public class RestrictionInformation implements XMLSerializable, Comparable {
    // Start location of the recognition sequence.
    private final int recognitionStart;

    // Defines whether the enzyme recognizes the forward or reverse strand.
    private final boolean reverse;

    private final String enzymeName;

    private final RecognitionInformation recognitionInfo;

    private final RestrictionEnzyme enzyme;


    /**
     * Uses only interval partNum of the annotation: its from-coordinate becomes recognitionStart,
     * and the site counts as reverse when from is greater than to.
     */
    public RestrictionInformation(SequenceAnnotation siteAnnotation, int partNum) throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = siteAnnotation.getIntervals();
        if(intervals.size() <= partNum) {
            throw new IllegalArgumentException("intervalIndex must be < no. of intervals on the annotation");
        }
        recognitionInfo = SiteAnnotationFactory.getRecognitionInformation(siteAnnotation);
        SequenceAnnotationInterval interval = intervals.get(partNum);
        recognitionStart = interval.getFrom();
        reverse = interval.getFrom() > interval.getTo();
        enzymeName = siteAnnotation.getName();
        enzyme = findEnzyme(siteAnnotation);
    }

    /**
     * An empty "Recognition pattern" qualifier means the annotation name, split on ", ", is looked
     * up in the first registered enzyme set, and the first enzyme in set order with a matching
     * name wins. Otherwise the enzyme is rebuilt from the stored pattern.
     */
    private static RestrictionEnzyme findEnzyme(SequenceAnnotation siteAnnotation)
            throws DocumentOperationException {
        String recognitionSeq = siteAnnotation.getQualifierValue("Recognition pattern");
        if (recognitionSeq.length() == 0) {
            Set<String> enzymeNames = new HashSet<String>(Arrays.asList(siteAnnotation.getName().split(", ")));

            for (RestrictionEnzyme enzyme : new LinkedList<RestrictionEnzyme>(EnzymeSetRegistry.getEnzymeSets().get(0))) {
                if (enzymeNames.contains(enzyme.getName())) {
                    return enzyme;
                }
            }
            // Reached when no name from the annotation is in the first enzyme set.
            throw new DocumentOperationException("No rebase descriptor and enzyme unknown for " + siteAnnotation.getName());
        }
        return RestrictionEnzyme.fromRecognitionPattern(siteAnnotation.getName(), recognitionSeq);
    }


    /**
     * A backward match starts at match.getStart(), a forward one at match.getEnd() + 1, so a
     * forward match ending at 10 gives recognitionStart 11.
     */
    public RestrictionInformation(RecognitionInformation info, RestrictionMatch match, String enzymeName) {
        this.recognitionInfo = info;
        this.reverse = match.getDirection() == MatchDirection.backward;
        this.recognitionStart = reverse ? match.getStart() : match.getEnd() + 1;
        this.enzymeName = enzymeName;
        this.enzyme = new RestrictionEnzyme(enzymeName, info, false, null, null, null, null, Collections.<String>emptyList());
    }

    public RestrictionInformation(RecognitionInformation recognitionInfo, boolean reverse, int recognitionStart, String enzymeName) {
        this.recognitionInfo = recognitionInfo;
        this.reverse = reverse;
        this.recognitionStart = recognitionStart;
        this.enzymeName = enzymeName;
        this.enzyme = new RestrictionEnzyme(enzymeName, recognitionInfo, false, null, null, null, null, Collections.<String>emptyList());
    }


    public boolean isReverse() {
        return reverse;
    }

    public int getRecognitionStart() {
        return recognitionStart;
    }

    public RecognitionInformation getRecognitionInfo() {
        return recognitionInfo;
    }

    public String getEnzymeName() {
        return enzymeName;
    }

    public RestrictionEnzyme getEnzyme() {
        return enzyme;
    }

    /**
     * Takes the smallest and largest top or bottom cut offset and turns them into positions around
     * recognitionStart. Example: forward, start 100, one cut top 1 / bottom 5 gives 0 and 4 after
     * the decrements, so 100..104.
     */
    com.nordedex.options.Interval computeCutInterval() {
        List<CutPosition> cutPositions = recognitionInfo.getCutPositions();
        int leftmost = Integer.MAX_VALUE;
        int rightmost = Integer.MIN_VALUE;
        for (CutPosition cutPosition : cutPositions) {
            leftmost = Math.min(Math.min(leftmost, cutPosition.top), cutPosition.bottom);
            rightmost = Math.max(Math.max(rightmost, cutPosition.top), cutPosition.bottom);
        }
        if (leftmost == Integer.MAX_VALUE) {
            leftmost = 0;
            // Dummy value for leftmost.
            // (There may be no cut positions.)
        }
        if (rightmost == Integer.MIN_VALUE) {
            // Dummy value for rightmost.
            rightmost = (getRightEnd() - getLeftEnd());
        }
        // Positive offsets lose one so offset 1 lands on recognitionStart, as in getCutPositions;
        // zero and negative offsets stay as they are.
        if (rightmost > 0) {
            rightmost--;
        }
        if (leftmost > 0) {
            leftmost--;
        }

        // On the reverse strand offsets run leftwards, so both are negated and swapped to keep
        // left at most right. The example above becomes -4 and 0, so 96..100.
        if (reverse) {
            int tmp = -leftmost;
            leftmost = -rightmost;
            rightmost = tmp;
        }

        return new com.nordedex.options.Interval(leftmost + recognitionStart, rightmost + recognitionStart);
    }

    /**
     * Caution - this method returns the span, not the interval.
     *
     * @return - if RE recognizes the forward strand, start;
     *         - if RE recognizes the reverse strand, end
     */
    public int getLeftEnd() {
        // On the reverse strand the end position is the lower coordinate. Example: reverse, start
        // 100, pattern length 6 gives 95.
        return reverse ? getEndPosition() : recognitionStart;
    }

    /**
     * Caution - this method returns the span, not the interval.
     *
     * @return point at the 3 prime end of recognition sequence
     */
    private int getRightEnd() {
        // Mirror of getLeftEnd: on the reverse strand recognitionStart is the higher coordinate.
        return reverse ? recognitionStart : getEndPosition();
    }

    public com.nordedex.options.Interval getInterval() {
        // The union covers cuts that fall outside the recognition sequence as well as the sequence
        // itself.
        return new com.nordedex.options.Interval(getLeftEnd(), getRightEnd()).union(computeCutInterval());
    }

    /**
     * Moves pattern length minus one bases from recognitionStart in the strand's direction.
     * Example: forward, start 100, length 6 gives 105.
     */
    private int getEndPosition() {
        return recognitionStart + (reverse ? -1 : 1)
                // -1 for inclusive range
                * (recognitionInfo.getPattern().getPatternString().length() - 1);
    }

    public com.nordedex.options.Interval getSpan() {
        return new com.nordedex.options.Interval(getLeftEnd(), getRightEnd());
    }

    /**
     * Orders by combined interval, then recognition info, then strand, then enzyme name. Two sites
     * are equal here only when all four match.
     */
    public int compareWith(RestrictionInformation other) {
        // Choose by interval bounds.
        int intervalComp = getInterval().compareWith(other.getInterval());
        if (intervalComp != 0) {
            return intervalComp;
        }

        int infoComp = recognitionInfo.compareWith(other.recognitionInfo);
        if (infoComp != 0) {
            return infoComp;
        }


        if (reverse != other.reverse) {
            // true (reverse) first.
            return reverse ? -1 : 1;
        }


        if (enzymeName == null && other.enzymeName == null) {
            return 0;
        }
        if (enzymeName == null) {
            // null first.
            return -1;
        }
        if (other.enzymeName == null) {
            return 1;
        }

        // Here the names are compared as text, and when neither contains the other the result is
        // their plain lexicographic order.
        if (enzymeName.contains(other.enzymeName) || other.enzymeName.contains(enzymeName)) { // names containing one another count as the same site (e.g. HinfI/FnuII)
            return 0;
        } else {
            return enzymeName.compareTo(other.enzymeName);
        }
    }

    @Override
    public String toString() {
        String result = "recognition info=" + recognitionInfo
                + " interval=" + getInterval()
                + " reverse=" + reverse;
        if (enzymeName != null) {
            result += " enzyme: " + enzymeName;
        }
        return result;
    }

    public boolean overlaps(RestrictionInformation other) {
        return getInterval().overlaps(other.getInterval());
    }

    /**
     * Turns each cut offset into a sequence position, tagged with enzymeName. Forward, start 100,
     * top 1 / bottom 5 gives 100 and 104. Reverse gives 95 and 99, with bottom and top swapped so
     * the left value comes from the bottom strand.
     */
    public List<CutPosition> getCutPositions() {
        List<CutPosition> translatedCutPositions = new ArrayList<CutPosition>();
        List<CutPosition> original = recognitionInfo.getCutPositions();
        for (CutPosition cutPosition : original) {
            int translatedLeft;
            int translatedRight;
            if (!reverse) {
                translatedLeft = (recognitionStart - 1) + cutPosition.top;
                translatedRight = recognitionStart - 1 + cutPosition.bottom;
            } else {
                translatedLeft = (recognitionStart - cutPosition.bottom);
                translatedRight = recognitionStart - cutPosition.top;
            }

            translatedCutPositions.add(new CutPosition(translatedLeft, translatedRight, enzymeName));
        }
        return translatedCutPositions;
    }

    @Override
    public int hashCode() {
        // Uses recognitionStart, recognition info and strand; the enzyme name and cut extent are
        // left out.
        return (13 * ((13 * recognitionStart) + recognitionInfo.hashCode())) + (reverse ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RestrictionInformation)) {
            return false;
        }
        RestrictionInformation other = (RestrictionInformation) obj;
        // Equality follows compareWith, so it can hold between objects whose hash inputs differ.
        // The check below only logs that case and does not change the result.
        boolean result = compareWith(other) == 0;

        if (result && hashCode() != obj.hashCode()) {
            Log.warning("Possible sort contract violation: hashcodes differ but equals() will return true, "
                    + "this: " + this + " other: " + obj);
        }

        return result;
    }

    /**
     * Returns three strings: the name up to its first comma, the recognition span with the lower
     * coordinate first on either strand, and the raw cut offsets such as "(1/5)".
     */
    public List<String> getSummaryParts() {
        List<String> parts = new ArrayList<String>();

        String enzyme = enzymeName;
        // Only show the name before the first comma.
        if (enzyme.contains(",")) {
            enzyme = enzyme.substring(0, enzyme.indexOf(","));
        }
        parts.add(enzyme);

        if (!reverse) {
            // Forward: recognitionStart is the low end, so it is printed first.
            parts.add("(" + recognitionStart + "," + getEndPosition() + ")");
        } else {
            // Reverse: getEndPosition is the low end, so the order is swapped.
            parts.add("(" + getEndPosition() + "," + recognitionStart + ")");
        }


        List<CutPosition> cutPositions = recognitionInfo.getCutPositions();
        String cutPositionsString = "";
        for (CutPosition cutPosition : cutPositions) {
            cutPositionsString += "(" + cutPosition.top + "/" + cutPosition.bottom + ")";
        }
        parts.add(cutPositionsString);

        return parts;
    }

    /**
     * Writes the four fields as attributes and nests the enzyme's own XML. The Element constructor
     * reads this layout back.
     */
    public Element toXML() {
        Element e = new Element("restrictionInformation");
        e.setAttribute("recognitionSequenceStart", "" + recognitionStart);
        e.setAttribute("isReverse", "" + reverse);
        e.setAttribute("enzymeName", enzymeName);
        e.setAttribute("recognitionInformation", recognitionInfo.toStorageString());
        e.addContent(enzyme.toXML());
        return e;
    }


    public void fromXML(Element element) throws XMLSerializationException {
        // Objects are restored only through the Element constructor, never by filling an existing
        // instance.
        throw new UnsupportedOperationException();
    }

    public RestrictionInformation(Element element) throws DocumentOperationException, XMLSerializationException {
        //noinspection ConstantConditions
        this.recognitionStart = Integer.valueOf(element.getAttributeValue("recognitionSequenceStart"));
        //noinspection ConstantConditions
        this.reverse = Boolean.valueOf(element.getAttributeValue("isReverse"));
        this.enzymeName = element.getAttributeValue("enzymeName");
        this.recognitionInfo = RecognitionInformation.fromStorageString(element.getAttributeValue("recognitionInformation"));
        // The enzyme is rebuilt from the child element, not looked up by name.
        this.enzyme = new RestrictionEnzyme(element.getChild("enzyme"));
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((RestrictionInformation) o);
    }
}
