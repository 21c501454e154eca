package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeLibrary;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A resolved restriction site, i.e. fully specifies an enzyme match to a sequence and its position and direction
 */
public class RestrictionSite implements Comparable {

    private final int position;
    // true if the region (position - (length - 1)) to position is covered.  False indicates the region position to (position + (length - 1))
    private final boolean reverse;
    private final String enzymeName;
    private final RecognitionSite recognitionSite;

    /**
     * Throws when intervalIndex is not below the number of intervals on the annotation.
     */
    public RestrictionSite(SequenceAnnotation ann, int intervalIndex) throws DocumentOperationException {
        final List<SequenceAnnotationInterval> intervals = ann.getIntervals();
        if(intervals.size() <= intervalIndex) {
            throw new IllegalArgumentException("intervalIndex must be < no. of intervals on the annotation");
        }

        this.recognitionSite = resolveRecognitionSite(ann);
        final SequenceAnnotationInterval interval = intervals.get(intervalIndex);

        this.position = interval.getFrom();
        // An interval whose from is greater than its to marks a reverse-strand site anchored at
        // its from position.
        reverse = interval.getFrom() > interval.getTo();
        enzymeName = ann.getName();
    }

    private static RecognitionSite resolveRecognitionSite(SequenceAnnotation ann) throws DocumentOperationException {
        String annotationName = ann.getQualifierValue("Recognition pattern");
        // An empty "Recognition pattern" qualifier makes the site be looked up by enzyme name in
        // the first enzyme collection. Names are split on ", " for annotations that combine
        // several enzymes.
        if(annotationName.length() == 0) {
            //no rebase descriptor on the annotation, so resolve the enzyme by name
            Set<String> enzymeNames = new HashSet<String>(Arrays.asList(ann.getName().split(", ")));
            for(Enzyme site : new LinkedList<Enzyme>((Collection<Enzyme>) EnzymeLibrary.getEnzymeCollections().get(0))) {
                if(enzymeNames.contains(site.getRecognitionSite())) {
                    return site.getRecognitionSite();
                }
            }
            throw new DocumentOperationException("No rebase descriptor and enzyme unknown for "+ann.getName());
        }
        return RecognitionSite.parse(annotationName);
    }

    public RestrictionSite(RecognitionSite recognitionSite, RestrictionMatch match, String enzymeName) {
        this.recognitionSite = recognitionSite;
        this.reverse = match.getDirection() == MatchDirection.backward;
        // Positions are 1-based: a forward match starting at 0-based index 9 gives position 10,
        // and a backward match is anchored at its end.
        this.position = reverse ? match.getEnd() : match.getStart()+1;
        this.enzymeName = enzymeName;
    }

    public RecognitionSite getRecognitionSite() {
        return recognitionSite;
    }

    public String getEnzymeName() {
        return enzymeName;
    }

    /**
     * @return the range of basepairs around the site position that are cut by this enzyme.
     */
    IntRange cutRange() {
        int min=Integer.MAX_VALUE;
        int max=Integer.MIN_VALUE;
        for(CutPosition cp : recognitionSite.getCutPositions()) {
            min = Math.min(min, Math.min(cp.topCut, cp.bottomCut));
            max = Math.max(max, Math.max(cp.topCut, cp.bottomCut));
        }
        // Cut values greater than 0 are shifted down by one to give the base just before the cut,
        // while values of 0 or below are kept. The range is then mirrored around position for
        // reverse sites.
        if(max>0) {
            max--;
        }
        if(min>0) {
            min--;
        }
        if (reverse) {
            int tmp = min;
            min = -max;
            max = -tmp;
        }

        return new IntRange(position + min, position + max);
    }

    private int getLowerBound() {
        return reverse ? computeEnd() : position;
    }

    private int getUpperBound() {
        return reverse ? position : computeEnd();
    }

    /**
     * An inclusive range starting at p5 and ending at p3 (p5<p3).  All cuts will be within this range.  All cuts are directional and so it is wise to take
     * into account to which strand the cut interval belongs.
     *
     * @return an {@link IntRange} with p5 <= p3
     */
    public IntRange toInterval() {
        final int p5 = getLowerBound();
        final int p3 = getUpperBound();
        //the cut range can go outside the interval because of potential -ve cut positions and >0 cut positions when cutting in both directions
        return new IntRange(p5, p3).union(cutRange());
    }

    private int computeEnd() {
        // Example: a 6 bp pattern at position 10 ends at 15 going forward and at 5 going in
        // reverse.
        return position + (reverse ? -1 : 1) * (recognitionSite.getPattern().getSequence().length() - 1);
    }

    /**
     * Returns this match as an inclusive range between the start and end of the recognition site
     */
    public IntRange toOptionsRange() {
        return new IntRange(getLowerBound(), getUpperBound());
    }

    public int compareInterval(RestrictionSite other) {
        return toInterval().compareTo(other.toInterval());
    }

    public boolean overlaps(RestrictionSite other) {
        return toInterval().intersects(other.toInterval());
    }

    public List<CutPosition> getMatchIntervals() {
        List<CutPosition> intervals = new ArrayList<CutPosition>();
        List<CutPosition> positions = (recognitionSite.getCutPositions());
        for(CutPosition cp : positions) {
            int cutTopPos;
            int cutBottomPos;
            if(!reverse) {
                cutTopPos = position - 1 + cp.topCut;
                cutBottomPos = position - 1 + cp.bottomCut;
            } else {
                // On reverse sites the top and bottom cuts swap strands and are measured back from
                // position.
                cutTopPos = position - cp.bottomCut;
                cutBottomPos = position - cp.topCut;
            }
            intervals.add(new CutPosition(cutTopPos, cutBottomPos, enzymeName));
        }
        return intervals;
    }

    public int hashCode() {
        // enzymeName is left out of the hash while equals compares it. This is consistent because
        // equal objects still hash the same.
        int hashCode = position;
        hashCode = hashCode * 13 + recognitionSite.hashCode();
        hashCode = hashCode * 13 + position;
        hashCode = hashCode * 13 + (reverse ? 1 : 0);
        return hashCode;
    }

    public boolean equals(Object other) {
        if(!(other instanceof RestrictionSite)) {
            return false;
        }
        RestrictionSite rs = (RestrictionSite)other;
        return this.recognitionSite.equals(rs.recognitionSite) &&
                this.position == rs.position &&
                this.reverse == rs.reverse &&
                this.enzymeName.equals(rs.enzymeName);
    }

    public List<String> describe() {
        List<String> parts = new ArrayList<String>();
        String name = enzymeName;
        if (name.contains(",")) {
            name = name.substring(0, name.indexOf(","));
        }
        parts.add(name);
        if (!reverse) {
            parts.add("(" + position + "," + computeEnd() + ")");
        } else {
            parts.add("(" + computeEnd() + "," + position + ")");
        }

        List<CutPosition> cutPositions = recognitionSite.getCutPositions();
        String positionSummary = "";
        for(CutPosition cp : cutPositions) {
           positionSummary += "("+cp.topCut + "/" + cp.bottomCut + ")";
        }
        parts.add(positionSummary);
        return parts;
    }

    /**
     * Ordering is by interval only, so two sites with the same interval compare as 0 even when
     * equals is false. Sorted sets will treat them as duplicates.
     */
    public int compareTo(Object o) {
        final RestrictionSite other = (RestrictionSite)o;
        return this.compareInterval(other);
    }
}
