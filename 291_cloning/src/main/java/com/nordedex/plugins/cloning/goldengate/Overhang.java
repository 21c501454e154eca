/*
 * Models one sticky end of a Golden Gate fragment: its bases, the cut range it came from, the side
 * it faces, a forward strand flag and the owning wrapper. Overhangs are built from a restriction
 * site found on the sequence, from an existing annotation, as the mirror of another overhang, or
 * from explicit values. matchWith and isSameEnd compare ends by upper-cased sequence, forward flag
 * and direction, and the assembler uses them to link fragments and to detect duplicates. An empty
 * sequence reads as blunt and never matches.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.d;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

/**
 * Represents an annealable site within a given sequence on a golden gate reaction
 */
public class Overhang implements Comparable {
    /**
     * Null except for overhangs built from a restriction site; getSiteName needs it to be set.
     */
    private final com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite site;
    final private String sequence;
    final private d cutRange;
    final private Direction direction;
    final private GoldenGateSequenceWrapper wrapper;
    private static final String BLUNT = "blunt";
    /**
     * Strand flag compared in matching; it also decides whether getDisplaySequence complements the
     * bases.
     */
    private final boolean forward;
    /**
     * Set only by the annotation constructor when its comparison with the enzyme differs;
     * otherwise null.
     */
    private GoldenGateSequenceWrapper.Status warning = null;

    /**
     * UNDIRECTED comes from computeDirection when both or neither cut lies outside the recognition
     * interval.
     */
    protected static enum Direction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        UNDIRECTED,
    }

    /**
     * matchWith returns MATCHES_FORWARD, MATCHES_REVERSE or NO_MATCH.
     */
    protected static enum Matchedness {
        MATCHES_FORWARD,
        MATCHES_REVERSE,
        NO_MATCH,
        NO_PARTNER;
    }

    Overhang(GoldenGateSequenceWrapper wrapper, com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite site) {
        this(wrapper, site, null);
    }

    /**
     * Create a new Overhang from a given restriction analysis Site.
     * 
     * @param wrapper the sequence that the focus site happens to be on
     * @param site the site to create an overhang from
     * @param sequence if you already have a SequenceCharSequence of the given document, you can pass it here
     */
    Overhang(GoldenGateSequenceWrapper wrapper, com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite site, SequenceCharSequence sequence) {
        this.site = site;
        this.wrapper = wrapper;

        List<d> cutPositions = site.getCutPositions();
        NucleotideSequenceDocument seqDoc = wrapper.getSequence();
        // The site must have exactly one cut entry; none or several throw IllegalStateException.
        if(cutPositions.size() > 1 || cutPositions.isEmpty()) {
            throw new IllegalStateException("ooops, apparently cutPositions CAN be " + (cutPositions.size() > 1 ? "more than one" : "null")
                    + " (for " + site.getName() + " on " + seqDoc.getName());
        }
        cutRange = cutPositions.get(0);
        // Ordering the two cut values lets the same slicing work whichever way round they are
        // stored.
        int first = Math.min(cutRange.a, cutRange.b);
        int last = Math.max(cutRange.a, cutRange.b);

        int sequenceLength;
        // A caller-supplied char sequence avoids fetching it from the document again; its length
        // then bounds the range.
        if(sequence == null) {
            sequence = seqDoc.getCharSequence();
            sequenceLength = seqDoc.getSequenceLength();
        }
        else sequenceLength = sequence.length();

        String sequenceString;
        // On a circular sequence a range past either end wraps round. Example with length 100: -2
        // to 2 gives indices 98, 99, 0, 1; 98 to 102 gives the same four; 101 to 104 becomes
        // subSequence(1, 4); -5 to -2 becomes subSequence(95, 98).
        if((last > sequenceLength || first < 0) && seqDoc.isCircular()) {
            if(first < 0) {
                int intraFlippedFirst = Math.abs(first);
                if(last < 0) {
                    sequenceString = sequence.subSequence(sequenceLength - intraFlippedFirst, sequenceLength - Math.abs(last)).toString();
                } else {
                    sequenceString = sequence.subSequence(sequenceLength - intraFlippedFirst, sequenceLength).toString() + sequence.subSequence(0, last);
                }
            } else if(first < sequenceLength) {
                sequenceString = sequence.subSequence(first, sequenceLength).toString() + sequence.subSequence(0, last - sequenceLength).toString();
            } else {
                sequenceString = sequence.subSequence(first - sequenceLength, last - sequenceLength).toString();
            }
        } else {
            if(first >= 0 && last <= sequenceLength) {
                sequenceString = sequence.subSequence(first, last).toString();
            } else {
                // A linear sequence with an out-of-range cut gets placeholder text instead of
                // throwing.
                sequenceString = "Not on sequence";
            }
        }
        this.sequence = sequenceString;
        direction = computeDirection(site, cutRange);
        // True when LEFT_TO_RIGHT goes with cutRange.a < cutRange.b, or when any other direction
        // goes with a >= b.
        forward = (direction == Direction.LEFT_TO_RIGHT) == (cutRange.a < cutRange.b);
    }

    /**
     * Only a cut beyond intervalEnd gives LEFT_TO_RIGHT, only one below intervalStart gives
     * RIGHT_TO_LEFT, both or neither give UNDIRECTED. Example: intervalStart 10, intervalEnd 15
     * and cuts 17 and 21 give LEFT_TO_RIGHT.
     */
    protected static Direction computeDirection(com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite site, d cutRange) {
        int intervalEnd = site.getRecognitionInterval().b();
        int intervalStart = site.getRecognitionInterval().a();
        // if the upper split is past the end of the interval....
        boolean overStart = Math.max(cutRange.b, cutRange.a) > intervalEnd;
        boolean underEnd = Math.min(cutRange.b, cutRange.a) < intervalStart;
        if(underEnd && overStart) return Direction.UNDIRECTED;
        else if(underEnd) return Direction.RIGHT_TO_LEFT;
        else if(overStart) return Direction.LEFT_TO_RIGHT;

        // neither cut lies outside the interval
        return Direction.UNDIRECTED;
    }

    /**
     * creates a new Overhang from the existing documents annotation.
     * @param wrapper The GoldenGateSequenceWrapper that the given annotation is attached to.
     * @param ann The annotation for which to generate an Overhang.
     * @param enzyme The enzyme with which to determine the overhang divergence.
     */
    @SuppressWarnings({"ConstantConditions"})
    Overhang(GoldenGateSequenceWrapper wrapper, SequenceAnnotation ann, m enzyme) {
        this.wrapper = wrapper;
        this.site = null;

        SequenceAnnotationInterval interval = ann.getInterval();
        // Residues from the wrapper's sequence, reverse complemented when the annotation runs
        // right to left.
        String sequence = interval.getResidues(wrapper.getSequence().getCharSequence(), Integer.MAX_VALUE, true).toString();
        if(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            sequence =  SequenceUtilities.reverseComplement(sequence).toString();
        }
        this.sequence = sequence;
        // An annotation starting at index 1 is taken as the left end; any other start as the right
        // end.
        direction = interval.getMinimumIndex() == 1 ? Direction.LEFT_TO_RIGHT : Direction.RIGHT_TO_LEFT;

        // The four cases turn the annotation bounds into a cut range whose value order depends on
        // end and strand. Example: a left-to-right annotation from 1 to 4 gives new d(0, 4).
        if(direction == Direction.LEFT_TO_RIGHT) {
            if(interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                cutRange = new d(interval.getFrom() - 1, interval.getTo());
            } else {
                cutRange = new d(interval.getFrom(), interval.getTo() - 1);
            }
        } else {
            if(interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                cutRange = new d(interval.getTo(), interval.getFrom() - 1);
            } else {
                cutRange = new d(interval.getTo() - 1, interval.getFrom());
            }
        }

        // Here forward follows the annotation's strand, not the cut range order.
        forward = interval.getDirection().isDirectedRight();

        // A mismatch only records a warning status; the overhang is still built and used.
        if (cutRange.a().a() != enzyme.a().a()) {
            warning = new GoldenGateSequenceWrapper.Status("Divergent Overhang",
                    String.format("The predigested overhang %s can be used but doesn't have the same " +
                            "5' overhang amount (%dbp) as the specified enzyme %s (%dbp).",
                            sequence,
                            cutRange.a().a(),
                            enzyme.a(),
                            enzyme.a().a()),
                    false, true);
        }

    }

    /**
     * Creates an overhang for a given wrapper which is the reverse compliment of the given overhang
     * @param wrapper The GoldenGateSequenceWrapper that the new overhang belongs to.
     * @param source The overhang to make the reverse compliment of
     */
    Overhang(GoldenGateSequenceWrapper wrapper, Overhang source) {
        this.wrapper = wrapper;
        // getSequence upper-cases the text, so a blunt source passes on the literal word.
        // Direction and forward are inverted, with UNDIRECTED becoming LEFT_TO_RIGHT; the site is
        // dropped.
        sequence = source.getSequence();
        direction = source.getDirection() == Direction.LEFT_TO_RIGHT ? Direction.RIGHT_TO_LEFT : Direction.LEFT_TO_RIGHT;
        cutRange = source.cutRange;
        site = null;
        forward = !source.isForward();
    }

    Overhang(GoldenGateSequenceWrapper wrapper, String sequence, d cutPositions, Direction direction) {
        this.wrapper = wrapper;
        this.sequence = sequence;
        this.cutRange = cutPositions;
        this.site = null;
        this.direction = direction;
        forward = (direction == Direction.LEFT_TO_RIGHT) == (cutRange.a < cutRange.b);
    }

    /**
     * All matching compares this form, so letter case never blocks a match.
     */
    public String getSequence() {
        if (sequence.isEmpty())
            return BLUNT;
        return sequence.toUpperCase();
    }

    public String getDisplaySequence() {
        String seq = sequence.toUpperCase();
        if (seq.isEmpty())
            return BLUNT;
        // Non-forward ends show each base's complement, without reversing the order.
        return forward ? seq : complement(seq);
    }

    /**
     * Maps A, C, G, T and U to complements; any other character, lower case included, becomes N.
     */
    private String complement(String toComplement) {
        String complement = "";
        for(int i = 0; i < toComplement.length(); i++) {
            char returnChar;
            switch(toComplement.charAt(i)) {
                case 'A':
                    returnChar = 'T';
                    break;
                case 'C':
                    returnChar = 'G';
                    break;
                case 'G':
                    returnChar = 'C';
                    break;
                case 'T':
                    returnChar = 'A';
                    break;
                case 'U':
                    returnChar = 'A';
                    break;
                case 'N':
                    returnChar = 'N';
                    break;
                default:
                    returnChar = 'N';
            }
            complement += returnChar;
        }
        return complement;
    }

    public String getSiteName() {
        return site.getName();
    }

    public com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite getSite() {
        return site;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * The cut range as an ordered interval, whatever order its values are stored in.
     */
    public Interval getInterval() {
        int first = Math.min(cutRange.a, cutRange.b);
        int last = Math.max(cutRange.a, cutRange.b);

        return new Interval(first, last);
    }

    public GoldenGateSequenceWrapper getWrapper() {
        return wrapper;
    }

    public boolean isForward() {
        return forward;
    }

    public GoldenGateSequenceWrapper.Status getWarning() {
        return warning;
    }

    /**
     * Blunt ends and ends that isSameEnd accepts give NO_MATCH. Otherwise an equal sequence with
     * opposite forward flags is a forward match, and the reverse complement with equal flags is a
     * reverse match. Example: CATG forward against CATG not forward is MATCHES_FORWARD.
     */
    public Matchedness matchWith(Overhang otherEnd) {
        if(!getSequence().equals(BLUNT) && !isSameEnd(otherEnd)) {
            if(otherEnd.getSequence().equals(getSequence()) && otherEnd.isForward() != forward) {
                return Matchedness.MATCHES_FORWARD;
            } else if(otherEnd.getSequence().equals(SequenceUtilities.reverseComplement(getSequence()).toString()) && otherEnd.isForward() == forward) {
                return Matchedness.MATCHES_REVERSE;
            }
        }
        return Matchedness.NO_MATCH;
    }

    public boolean isSameEnd(Overhang otherEnd) {
        // Null gives false; wrapper and position are ignored, which lets duplicates across
        // different sequences be found.
        if(otherEnd == null) return false;
        return otherEnd.getSequence().equals(getSequence()) && otherEnd.isForward() == forward && otherEnd.getDirection() == direction;
    }

    public boolean isReverseComplementOf(Overhang otherEnd) {
        if(otherEnd == null) return false;
        // Needs the reverse-complement sequence together with an opposite forward flag and an
        // opposite direction; null gives false.
        return otherEnd.getSequence().equals(SequenceUtilities.reverseComplement(getSequence()).toString()) && otherEnd.isForward() != forward && otherEnd.getDirection() != direction;
    }

    /**
     * There may be two instances with the same sequence on each end of an assembly. For this reason we must
     * test the interval, not just that the sequences match.
     */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == this.getClass() && isSameEnd((Overhang) obj) && getInterval().equals(((Overhang) obj).getInterval());
    }

    public int hashCode() {
        int result;
        result = (site != null ? site.hashCode() : 0);
        result = 31 * result + sequence.hashCode();
        result = 31 * result + cutRange.hashCode();
        result = 31 * result + direction.hashCode();
        result = 31 * result + wrapper.hashCode();
        result = 31 * result + (forward ? 1 : 0);
        return result;
    }

    public int compareCutRange(Overhang other) {
        // Ordering is delegated to the cut range objects; compareTo casts its argument, so any
        // non-Overhang throws ClassCastException.
        return cutRange.a(other.cutRange);
    }

    public int compareTo(Object otherObject) {
        return compareCutRange((Overhang)otherObject);
    }
}
