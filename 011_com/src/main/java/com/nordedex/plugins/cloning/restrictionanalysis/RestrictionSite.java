/*
 * Describes one cut site of an enzyme recognition on a sequence, built either from an existing
 * annotation interval or from a PatternMatch. It is stored as a 1-based start, a strand flag, an
 * enzyme name and the recognition information. start is the first base of the recognition site
 * read in the site's direction, so on the reverse strand it is the highest coordinate. From it,
 * getInterval, cutRange and getCutPositions turn the recognition's relative cut offsets into
 * sequence coordinates, and their union, getAnnotationRange, drives ordering and overlap tests.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.IntegerRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A class storing what is needed to do fast comparisons of different restriction sites, i.e. which restriction
 * enzyme and position was used to cut this DNA molecule.
 */
public class RestrictionSite implements Comparable<RestrictionSite> {
    private final int start;
    private final boolean reverse;
    private final String name;
    private final RecognitionInformation recognition;


    public RestrictionSite(SequenceAnnotation annotation, int intervalIndex) throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(intervals.size() <= intervalIndex) {
            throw new IllegalArgumentException("intervalIndex must be < no. of intervals on the annotation");
        }
        this.recognition = recognitionInformationOf(annotation);
        SequenceAnnotationInterval interval = intervals.get(intervalIndex);
        this.start = interval.getFrom();
        // An interval whose from is greater than its to marks a reverse-strand site, and from is
        // then the 1-based first base read in that direction.
        this.reverse = interval.getFrom() > interval.getTo();
        this.name = annotation.getName();
    }

    private static RecognitionInformation recognitionInformationOf(SequenceAnnotation annotation) throws DocumentOperationException {
        String descriptor = annotation.getQualifierValue("Recognition pattern");
        // When the Recognition pattern qualifier is empty, the name is split on ", ", the
        // separator groupByRecognition uses to join names. The first commercially available enzyme
        // matching any part supplies the recognition, and no match throws.
        if(descriptor.length() == 0) {
            Set<String> names = new HashSet<String>(Arrays.asList(annotation.getName().split(", ")));
            for(RestrictionEnzyme enzyme : new LinkedList<RestrictionEnzyme>(CommerciallyAvailableEnzymes.getEnzymeSet())) {
                if(names.contains(enzyme.getName())) {
                    return enzyme.recognitionInformation();
                }
            }
            throw new DocumentOperationException("No rebase descriptor and enzyme unknown for "+annotation.getName());
        } else {
            return RecognitionInformation.forRebaseDescriptor(descriptor);
        }
    }

    public RestrictionSite(RecognitionInformation recognition, PatternMatch match, String enzymeName) {
        this.recognition = recognition;
        this.reverse = match.getDirection() == MatchDirection.backward;
        // Converts the 0-based match to the 1-based start convention: forward uses start + 1, and
        // backward uses the exclusive end, which is the 1-based last base. A six-base match at 4
        // gives 5 forward and 10 backward.
        this.start = reverse ? match.getEnd() : match.getStart() + 1;
        this.name = enzymeName;
    }

    public RecognitionInformation getRecognitionInformation() {
        return recognition;
    }
    
    public String getName() {
    	return name;
    }

    IntegerRange cutRange() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for(CutPosition position : recognition.cutPositions()) {
            min = Math.min(Math.min(min, position.forwardIndex), position.backwardIndex);
            max = Math.max(Math.max(max, position.forwardIndex), position.backwardIndex);
        }

        if(max > 0) {
            // i.e., we do not include the nucleotide we cut before.
            max --;
        }
        if(min > 0) {
            min --;
        }

        // For the reverse strand the offsets are negated and swapped so that they count backwards
        // from start. With offsets 1 and 5, the forward range is start to start+4 after the
        // decrements, and the reverse range is start-4 to start.
        if(reverse) {
            int t = min;
            min = -max;
            max = -t;
        }
        final int startIndex = start + min;
        final int endIndex = start + max;
        return new IntegerRange(startIndex, endIndex);
    }

    private int startIndex() {
        return reverse ? computeEnd() : start;
    }

    private int endIndex() {
        return reverse ? start : computeEnd();
    }

    public IntegerRange getAnnotationRange() {
        return new IntegerRange(startIndex(), endIndex()).union(cutRange());
    }

    private int computeEnd() {
        // Last base of the recognition site, stepping length-1 bases from start in the strand's
        // direction: a forward six-base site at start 5 ends at 10, and a reverse one at start 10
        // ends at 5.
        return start + (reverse ? -1 : 1) * (recognition.restrictionPattern().recognitionSequence().length()-1);
    }

    public IntegerRange getInterval() {
        return new IntegerRange(startIndex(), endIndex());
    }

    @Override
    public int compareTo(RestrictionSite restrictionSite) {
        // Ordering and overlap use the recognition interval joined with the cut range, so sites
        // compare by the whole span they occupy, as IntegerRange orders it.
        return getAnnotationRange().compareTo(restrictionSite.getAnnotationRange());
    }

    public boolean overlaps(RestrictionSite restrictionSite) {
        return getAnnotationRange().intersects(restrictionSite.getAnnotationRange());
    }

    public List<CutPosition> getCutPositions() {
        List<CutPosition> result = new ArrayList<CutPosition>();
        List<CutPosition> relativeCuts = recognition.cutPositions();

        int a, b;
        for(CutPosition cut : relativeCuts) {
            // Forward offsets count from the base before start. Reverse offsets are subtracted
            // from start with the strands swapped, so offsets 1 and 5 give cuts 5 and 9 for a
            // forward site at 5, and the same cuts for that site read backward from 10.
            if(!reverse) {
                a = start - 1 + cut.forwardIndex;
                b = start - 1 + cut.backwardIndex;
            } else {
                a = start - cut.backwardIndex;
                b = start - cut.forwardIndex;
            }
            result.add(new CutPosition(a, b));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses recognition, start and strand but not the name, which equals also compares, so
        // equal sites still share a hash.
        int hash = 13 * start + recognition.hashCode();
        hash = 13 * hash + start;
        hash = 13 * hash + (reverse ? 1 : 0);
        return hash;

    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof RestrictionSite)) {
            return false;
        }

        RestrictionSite site = (RestrictionSite)obj;
        return recognition.equals(site.recognition) &&
                start == site.start && reverse == site.reverse
                && name.equals(site.name);
    }

    public List<String> getDescriptionParts() {
        List<String> result = new ArrayList<String>();
        String enzymeNamesForResult = name;
        // Only the first name of a comma-joined enzyme list goes into the description.
        if (enzymeNamesForResult.contains(",")) {
            enzymeNamesForResult = enzymeNamesForResult.substring(0, enzymeNamesForResult.indexOf(","));
        }
        result.add(enzymeNamesForResult);
        // Coordinates are printed low then high on either strand, followed by each cut as its
        // forward/backward offsets.
        if (!reverse) {
            result.add("(" + start + "," + computeEnd() + ")");
        } else {
            result.add("(" + computeEnd() + "," + start + ")");
        }

        List<CutPosition> atomicCut = recognition.cutPositions();
        String cutsString = "";
        for (CutPosition cut : atomicCut) {
            cutsString += ("(" + cut.forwardIndex + "/" + cut.backwardIndex + ")");
        }
        result.add(cutsString);
        return result;
    }
}
