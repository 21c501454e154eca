/*
 * Describes the single-stranded end left on a sequence held by a GoldenGateSequenceWrapper,
 * recording its bases, cut interval, direction and whether it is forward. An overhang comes from a
 * restriction site on the sequence or an oligo, from an annotation, as a mirror of another
 * overhang, or from given values. matchedness, sameAs and complementOf compare overhangs by
 * upper-cased bases, forward flag and direction. GoldenGateReaction uses matchedness to colour
 * ends. Empty bases report as "blunt", and matchedness never pairs such an end.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.d;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

/**
 * An overhang has:
 *  A sequence (empty if blunt)
 *  A location (which strand, start/stop base of overhang)
 *  A parent sequence and site name
 *
 */
public class Overhang {

    private final boolean forward;

    protected enum Direction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        UNDIRECTED
    }

    protected enum Matchedness {
        MATCHES_FORWARD,
        MATCHES_REVERSE,
        NO_MATCH,
        NO_PARTNER
    }

    /**
     * Set only by the site-based constructor, so siteName works only on overhangs built that way.
     */
    private final com.nordedex.plugins.cloning.restrictionanalysis.c site;
    private final String bases;
    private final d cutPositions;
    private final Direction direction;
    private final GoldenGateSequenceWrapper wrapper;

    private static final String BLUNT = "blunt";


    Overhang(GoldenGateSequenceWrapper wrapper, com.nordedex.plugins.cloning.restrictionanalysis.c site) {
        this(wrapper, site, null);
    }

    /*
        Oligo is passed as an argument if the site is found on it
     */
    Overhang(GoldenGateSequenceWrapper wrapper, com.nordedex.plugins.cloning.restrictionanalysis.c newSite, SequenceCharSequence oligo) {
        site = newSite;
        this.wrapper = wrapper;
        List<d> cutPositions = site.a_7();
        NucleotideSequenceDocument sequence = wrapper.b_10();
        // Exactly one cut-position entry is required; zero or several throw IllegalStateException.
        if (cutPositions.size() > 1 || cutPositions.isEmpty() ) {
            throw new IllegalStateException("ooops, apparently cutPositions CAN be " +
                    (cutPositions.size() > 1 ? "more than one" : "null") + " (for " + site.a_3() + " on " + sequence.getName());
        }
        //get the cut positions so we can find the overhang sequence
        this.cutPositions = cutPositions.get(0);
        // Orders the two cuts whatever their strand; for example, a=15 and b=11 give i1=11 and
        // i2=15.
        Integer i1 = Math.min(this.cutPositions.a, this.cutPositions.b);
        Integer i2 = Math.max(this.cutPositions.a, this.cutPositions.b);
        //if the overhang is wrapped, get it from the end of the plasmid sequence and beginning

        //get the sequence the site is found on
        int length;
        SequenceCharSequence seq;
        // An oligo supplies the bases and length, but circularity is still read from the wrapper's
        // sequence.
        if(oligo == null) {
            seq = (SequenceCharSequence) sequence.getCharSequence();
            length = sequence.getSequenceLength();
        } else {
            seq = oligo;
            length = oligo.length();
        }

        String tempBases = "";
        // Cuts inside the sequence, or on a linear sequence, are read directly; a linear cut
        // outside the sequence yields the text "Not on sequence".
        if((i2 <= length && i1 >= 0) || !sequence.isCircular()) {
            if( i1 >= 0 && i2 <= length) {
                tempBases = seq.subSequence(i1, i2).toString();
            } else {
                tempBases = "Not on sequence";
            }
        } else if(i1 < 0){
            int offset = Math.abs(i1);
            if(i2 < 0) {
                tempBases = seq.subSequence(length-offset, length-Math.abs(i2)).toString();
            } else {
                tempBases = seq.subSequence(length-offset, length).toString() + seq.subSequence(0, i2);
            }
        } else if(i1 < length) {
            tempBases = seq.subSequence(i1, length).toString()
                    + seq.subSequence(0, i2-length).toString();
        } else {
            // Both cuts lie past the end, so they are shifted back by one length; for example,
            // 102..105 reads 2..5.
            tempBases = seq.subSequence(i1-length, i2-length).toString();
        }

        bases = tempBases;
        // A cut before the bounds from site.c_2() gives RIGHT_TO_LEFT. This is tested first, so
        // cuts on both sides also count as RIGHT_TO_LEFT. A cut only past the upper bound gives
        // LEFT_TO_RIGHT, and cuts within the bounds give UNDIRECTED.
        int max = site.c_2().b();
        int min = site.c_2().a();
        boolean rightOfRecognitionSite = Math.max(this.cutPositions.b, this.cutPositions.a) > max;
        boolean leftOfRecognitionSite = Math.min(this.cutPositions.b, this.cutPositions.a) < min;
        if(leftOfRecognitionSite) {
            this.direction = Direction.RIGHT_TO_LEFT;
        } else if(rightOfRecognitionSite) {
            this.direction = Direction.LEFT_TO_RIGHT;
        } else {
            this.direction = Direction.UNDIRECTED;
        }
        //An overhang is "forward" if it can be ligated to extend to the right.
        this.forward =  rightOfRecognitionSite == this.cutPositions.a < this.cutPositions.b;
    }

    Overhang(GoldenGateSequenceWrapper wrapper, SequenceAnnotation annotation) {
        this.wrapper = wrapper;
        this.site = null;
        // The residues are read along the interval's direction, and a rightToLeft interval is then
        // reverse-complemented.
        String tempBases = annotation.getInterval().getResidues(wrapper.b_10().getCharSequence(), Integer.MAX_VALUE, true).toString();
        if (annotation.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            tempBases = SequenceUtilities.reverseComplement(tempBases).toString();
        }
        this.bases = tempBases;
        // LEFT_TO_RIGHT only when the annotation starts at index 1.
        this.direction = annotation.getInterval().getMinimumIndex() == 1 ? Direction.LEFT_TO_RIGHT : Direction.RIGHT_TO_LEFT;
        if(this.direction == Direction.LEFT_TO_RIGHT) {
            // The end is made exclusive; for example, an interval 1..4 stores (1,5).
            this.cutPositions = new d(annotation.getInterval().getFrom(), annotation.getInterval().getTo() + 1);
        } else {
            this.cutPositions = new d(annotation.getInterval().getTo(), annotation.getInterval().getFrom() + 1);
        }
        forward = annotation.getInterval().getDirection().isDirectedRight();
    }

    /**
     * Mirrors another overhang: the same bases and cut object, with the forward flag inverted and
     * the direction swapped; UNDIRECTED becomes LEFT_TO_RIGHT.
     */
    Overhang(GoldenGateSequenceWrapper wrapper, Overhang overhang) {
        this.wrapper = wrapper;
        this.bases = overhang.bases();
        this.direction = overhang.direction() == Direction.LEFT_TO_RIGHT ? Direction.RIGHT_TO_LEFT : Direction.LEFT_TO_RIGHT;
        this.cutPositions = overhang.cutPositions;
        this.site = null;
        this.forward = !overhang.isForward();
    }

    Overhang(GoldenGateSequenceWrapper wrapper, String bases, d cutPositions, Direction direction) {
        this.wrapper = wrapper;
        this.bases = bases;
        this.cutPositions = cutPositions;
        this.site = null;
        this.direction = direction;
        // Same precedence as in the site constructor: forward is true when the LEFT_TO_RIGHT test
        // equals the a<b test.
        forward = direction == Direction.LEFT_TO_RIGHT == cutPositions.a < cutPositions.b;


    }

    /**
     * Upper-casing makes every comparison through bases() case-insensitive.
     */
    public String bases() {
        if (bases.isEmpty()) {
            return BLUNT;
        }
        return bases.toUpperCase();
    }

    public String siteName() {
        return site.a_3();
    }

    public com.nordedex.plugins.cloning.restrictionanalysis.c site() {
        return site;
    }

    public Direction direction() {
        return direction;
    }

    /**
     * Returns the cuts ordered low to high, as the site constructor does.
     */
    public Interval interval() {
        Integer i1 = Math.min(this.cutPositions.a, this.cutPositions.b);
        Integer i2 = Math.max(this.cutPositions.a, this.cutPositions.b);
        return new Interval(i1,i2);
    }

    public GoldenGateSequenceWrapper wrapper() {
        return this.wrapper;
    }

    public boolean isForward() {
        return forward;
    }

    /**
     * Only this overhang is checked for bluntness. For example, with this "AATG" forward, another
     * "AATG" not forward gives MATCHES_FORWARD, and "CATT" forward gives MATCHES_REVERSE.
     */
    public Matchedness matchedness(Overhang overhang) {
        if (this.bases().equals(BLUNT) || this.sameAs(overhang)) {
            return Matchedness.NO_MATCH;
        }
        if(overhang.bases().equals(this.bases()) && overhang.isForward() != forward) {
            return Matchedness.MATCHES_FORWARD;
        }
        if(overhang.bases().equals(SequenceUtilities.reverseComplement(this.bases()).toString())
                && overhang.isForward() == forward) {
            return Matchedness.MATCHES_REVERSE;
        }
        return Matchedness.NO_MATCH;
    }

    /**
     * Bases, forward flag and direction must all agree.
     */
    public boolean sameAs(Overhang overhang) {
        return overhang.bases().equals(this.bases()) && overhang.isForward() == forward && overhang.direction() == this.direction;
    }

    /**
     * Requires reverse-complement bases, with both the forward flag and the direction differing.
     */
    public boolean complementOf(Overhang overhang) {
        return overhang.bases().equals(SequenceUtilities.reverseComplement(this.bases()).toString())
                && overhang.isForward() != forward && overhang.direction() != this.direction;
    }
}
