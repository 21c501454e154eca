package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.List;

import javax.annotation.Nullable;

import org.jdom.Element;

/**
 * An overhang at one cut end of a sequence: its bases (or BLUNT / "Not on sequence"), the cut
 * position, and which sequence end(s) it sits on, which decides the strand.
 */
public class CloningOverhang implements XMLSerializable, Comparable{
    public static final String BLUNT = "blunt";
    private static final String NOT_ON_SEQUENCE = "Not on sequence";
    private final String sequence;
    protected final CutPosition cutPosition;
    protected RestrictionInformation restrictionInformation;
    protected CloningReaction.Type type;
    private CloningSequenceWrapper sequenceWrapper;
    private CloningWarning warning = null;

    private boolean atLeftEnd = false;
    private boolean atRightEnd = false;

    public CloningOverhang(CloningSequenceWrapper sequenceWrapper, boolean atLeftEnd){
        this.sequenceWrapper = sequenceWrapper;
        if (atLeftEnd){
            cutPosition = new CutPosition(0, 0, "");
        } else {
            int seqLength = sequenceWrapper.getSequenceLength2();
            cutPosition = new CutPosition(seqLength, seqLength, "");
        }

        this.atLeftEnd = atLeftEnd;
        this.atRightEnd = !atLeftEnd;

        this.sequence = BLUNT;
        this.restrictionInformation = null;
        type = CloningReaction.Type.Blunt;
    }

    public CloningOverhang(CloningSequenceWrapper sequenceWrapper, RestrictionInformation restrictionInformation){
        this(sequenceWrapper, restrictionInformation, null);
	    type = CloningReaction.Type.Restriction;
    }

	/**
	 * When sequenceToCheck is given, its length replaces the document length for all range checks.
	 * The circularity test still comes from the document.
	 */
	protected CloningOverhang(CloningSequenceWrapper sequenceWrapper, RestrictionInformation restrictionInformation, @Nullable SequenceCharSequence sequenceToCheck) {
		this.restrictionInformation = restrictionInformation;
		this.sequenceWrapper = sequenceWrapper;
		List<CutPosition> cutPositions = restrictionInformation.getCutPositions();
		NucleotideSequenceDocument sequence1 = sequenceWrapper.getSequenceDocument();
		// The overhang is built from exactly one cut; zero cuts or several cuts are rejected.
		if(cutPositions.size() > 1 || cutPositions.isEmpty()) {
			throw new IllegalStateException("ooops, apparently cutPositions CAN be " + (cutPositions.size() > 1 ? "more than one" : "null") + " (for " + restrictionInformation.getName() + " on " + sequence1.getName());
		}
		cutPosition = cutPositions.get(0);

		String sequence2;
		int min = Math.min(cutPosition.a, cutPosition.b);
		int max = Math.max(cutPosition.a, cutPosition.b);
		int docLength;
		if(sequenceToCheck == null) {
			sequenceToCheck = sequence1.getCharSequence();
			docLength = sequence1.getSequenceLength();
		} else {
			docLength = sequenceToCheck.length();
		}

		// on circular sequences the cut may wrap around the origin
		if((max <= docLength && min >=0)||!sequence1.isCircular()) {
			if (min >=0 && max <= docLength){
				sequence2 = sequenceToCheck.subSequence(min, max).toString();
			} else {
				sequence2 = NOT_ON_SEQUENCE;
			}
		} else if(min < 0){
			min = Math.abs(min);
			if (max < 0){
				sequence2 = sequenceToCheck.subSequence(docLength - min, docLength - Math.abs(max)).toString();
			}
			else {
				sequence2 = sequenceToCheck.subSequence(docLength - min, docLength).toString() + sequenceToCheck.subSequence(0, max);
			}
		} else {
			// A cut past the end wraps onto the start. With docLength 100 and a cut of 98..102,
			// the result is bases 98..100 plus bases 0..2. A cut lying entirely past the end is
			// shifted back by docLength.
			if (min < docLength){
				sequence2 = sequenceToCheck.subSequence(min, docLength).toString()
						+ sequenceToCheck.subSequence(0, max-docLength).toString();
			}
			else {
				sequence2 = sequenceToCheck.subSequence(min - docLength, max - docLength).toString();
			}
		}

		// An empty span means the two strand cuts coincide, so the overhang is blunt.
		if (sequence2.length() == 0){
			this.sequence = BLUNT;
		} else if (sequence2.equals(NOT_ON_SEQUENCE)){
			this.sequence = NOT_ON_SEQUENCE;
		} else {
			this.sequence = sequence2.toUpperCase();
		}
		type = CloningReaction.Type.PrimerExtension;
	}

    public CloningOverhang(CloningSequenceWrapper sequenceWrapper, SequenceAnnotation overhangAnnotation){
	    this.sequenceWrapper = sequenceWrapper;
        this.restrictionInformation = null;
	    type = CloningReaction.Type.ExistingOverhang;
	    SequenceAnnotationInterval interval = overhangAnnotation.getInterval();
	    // Residues on a reverse-direction annotation are reverse-complemented so the sequence is
	    // always read left to right.
	    String overhangSequence = interval.getResidues(sequenceWrapper.getSequenceDocument().getCharSequence(), Integer.MAX_VALUE, true).toString();
	    if (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
		overhangSequence = SequenceUtilities.reverseComplement(overhangSequence).toString();
	    }
	    this.sequence = overhangSequence.toUpperCase();
	    this.cutPosition = toCutPosition(interval);
        String warningMessage = String.format("The predigested overhang %s can be used but doesn't have the same 5' overhang amount (%dbp) as the specified enzyme%s", overhangSequence, cutPosition.b().b(), sequenceWrapper.getEnzymes().size() > 1 ? "s" : "");
	    warnIfIncompatible(sequenceWrapper, cutPosition.b().b(), warningMessage, false);
    }

    protected CloningOverhang(CloningSequenceWrapper sequenceWrapper, CloningOverhang overhangToMatch, SequenceAnnotation primerToUse){
        this.sequenceWrapper = sequenceWrapper;

        this.sequence = overhangToMatch.getSequence();
        NucleotideSequenceDocument sequence = sequenceWrapper.getSequenceDocument();
        int seqLength = sequence.getSequenceLength();

        // The matching overhang goes on the opposite end. If the partner is at the left end, the
        // cut is placed at this sequence's end; otherwise it is placed before the start, by the
        // partner's length.
        int cutSite = overhangToMatch.atLeftEnd ? seqLength : -overhangToMatch.getLength();
        this.atLeftEnd = overhangToMatch.atRightEnd;
        this.atRightEnd = overhangToMatch.atLeftEnd;
        // The partner's signed offset is reused so that this overhang has the same length and
        // direction.
        int overlap = overhangToMatch.cutPosition.b().b();
        String message = "With the current enzyme selection, it is not possible to create an overhang that matches the predigested overhang on \""
                + overhangToMatch.sequenceWrapper.getName2() + "\"";
        warnIfIncompatible(sequenceWrapper, overlap, message, true);

        int offset = 0;
        if (primerToUse != null){
            String existingExtension = primerToUse.getQualifierValue("Extension");
            if (primerToUse.getInterval().getDirection() == SequenceAnnotationInterval.Direction.leftToRight){
                // This shifts the cut so it lands just beyond the primer plus any extension it
                // already has. On the forward strand it moves before the primer's 1-based start;
                // on the reverse strand it moves past the primer's end.
                offset = primerToUse.getInterval().getMinimumIndex() - 1 - (existingExtension == null ? 0 : existingExtension.length());
            } else {
                offset = primerToUse.getInterval().getMaximumIndex() - seqLength + (existingExtension == null ? 0 : existingExtension.length());
            }
        }

        // The cut spans from cutSite to cutSite plus the overlap, with the span always running in
        // increasing index order. A negative overlap extends the start instead of the end.
        this.cutPosition = new CutPosition(cutSite - (overlap < 0 ? overlap : 0) + offset, cutSite + (overlap > 0 ? overlap : 0) + offset);
        this.restrictionInformation = null;
        type = CloningReaction.Type.PrimerExtension;
    }

    /**
     * A warning is recorded when none of the wrapper's enzymes leaves an offset equal to the given
     * overlap. When error is true, the warning is raised as an error.
     */
    private void warnIfIncompatible(CloningSequenceWrapper sequenceWrapper, int overlap, String message, boolean error) {
        boolean foundMatchingEnzyme = false;
        List<RestrictionEnzyme> enzymes = sequenceWrapper.getEnzymes();
        for (RestrictionEnzyme enzyme : enzymes) {
            if (enzyme.e().b() == overlap) {
                foundMatchingEnzyme = true;
                break;
            }
        }
        if (!foundMatchingEnzyme) {
            warning = new CloningWarning("Incompatible Overhang", message, error);
        }
    }

    public CloningOverhang(CloningSequenceWrapper sequenceWrapper, String sequence, CutPosition cutPosition, CloningReaction.Type type){
        this.sequenceWrapper = sequenceWrapper;
        // The BLUNT marker keeps its lowercase form so equality checks against BLUNT still
        // succeed. Every real sequence is uppercased.
        this.sequence = sequence.equals(BLUNT) ? sequence : sequence.toUpperCase();
        this.cutPosition = cutPosition;
        this.restrictionInformation = null;
	    this.type = type;
    }

	public CloningOverhang(CloningSequenceWrapper sequenceWrapper, String sequence, CutPosition cutPosition, CloningReaction.Type type, RestrictionInformation resInfo){
		this(sequenceWrapper, sequence, cutPosition, type);
		this.restrictionInformation = resInfo;
	}

    public CloningOverhang(CloningOverhang overhangToCopy, CloningReaction.Type newType){
        this.sequenceWrapper = overhangToCopy.sequenceWrapper;
        this.sequence = overhangToCopy.sequence;
        this.cutPosition = overhangToCopy.cutPosition;
        this.restrictionInformation = overhangToCopy.getRestrictionInformation();
        this.warning = overhangToCopy.warning;
        type = newType;
    }

    public CutPosition getCutPosition() {
        return cutPosition;
    }

    /**
     * This converts a 1-based annotation interval into a 0-based cut position. The order of the
     * two ends depends on whether the annotation starts at the first base and on its direction,
     * and that order sets the sign of the offset.
     */
    protected CutPosition toCutPosition(SequenceAnnotationInterval interval) {
        if (interval.getMinimumIndex() == 1) {
            if (interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                return new CutPosition(interval.getFrom() - 1, interval.getTo());
            } else {
                return new CutPosition(interval.getFrom(), interval.getTo() - 1);
            }
        } else {
            if (interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                return new CutPosition(interval.getTo(), interval.getFrom() - 1);
            } else {
                return new CutPosition(interval.getTo() - 1, interval.getFrom());
            }
        }
    }

    public String getSequence() {
        return sequence;
    }

    public int getLength() {
        // The marker strings are not bases, so they count as zero length.
        return sequence.equals(BLUNT) || sequence.equals(NOT_ON_SEQUENCE) ? 0 : sequence.length();
    }


    @Override
    public String toString(){
        return getSequence();
    }

    /**
     * @return the sequence in the correct orientation
     */
    public String getDisplaySequence() {
        return getSequenceForStrand(null);
    }

    /**
     * @return the sequence in the correct orientation. If the overhang is on both ends, the strand is
     * determined as if it were only on the end given by <i>atTopStrand</i>
     */
    public String getSequenceForStrand(Boolean atTopStrand) {
        if(sequence.equals(BLUNT) || sequence.equals(NOT_ON_SEQUENCE)) {
            return sequence;
        }
        if (sequence.isEmpty()) {
            throw new IllegalStateException("Overhang sequence was empty. This can't be, it should be either a sequence, '" + BLUNT + "' or " + NOT_ON_SEQUENCE + " otherwise.");
        }

        Strand strand = getStrand();
        // When the overhang is on both ends, getStrand is evaluated as if only the requested end
        // were set, and then both flags are set back to true. This is only right because
        // Strand.BOTH means both flags were true beforehand.
        if(strand == Strand.BOTH && atTopStrand != null) {
            atLeftEnd = atTopStrand;
            atRightEnd = !atTopStrand;
            strand = getStrand();
            atLeftEnd = atRightEnd = true;
        }
        if (strand == Strand.BOTTOM_STRAND){
            return complement(sequence);
        }

        if (strand == Strand.UNKNOWN){
            return sequence + " (Strand UNKNOWN)";
        }

        return sequence;
    }

	/**
	 *
	 * @return true if top strand, false if bottom strand, null otherwise.
	 */
	public Boolean isTopStrand(boolean atTop) {
		Strand strand = getStrand();
		if(strand == Strand.BOTH) {
			atLeftEnd = atTop;
			atRightEnd = !atTop;
			strand = getStrand();
			atLeftEnd = atRightEnd = true;
		}
		if(strand == Strand.TOP_STRAND) {
			return true;
		} else if(strand == Strand.BOTTOM_STRAND) {
			return false;
		} else {
			return null;
		}
	}

    public RestrictionInformation getRestrictionInformation(){
        return restrictionInformation;
    }

    public RestrictionEnzyme getEnzyme(){
        if(restrictionInformation != null) {
            return restrictionInformation.getEnzyme();
        }
        return null;
    }

    public Interval getInterval(){
        int minCutSite = Math.min(cutPosition.a, cutPosition.b);
        int maxCutSite = Math.max(cutPosition.a, cutPosition.b);
        return new Interval(minCutSite, maxCutSite);
    }

    public CloningSequenceWrapper getSequenceWrapper(){
        return sequenceWrapper;
    }

    /**
     * On a linear sequence an overhang cannot be at both ends, so setting one end clears the
     * other. On a circular sequence both flags may stay set.
     */
    public void setAtLeftEnd(boolean atStart){
        this.atLeftEnd = atStart;
        if (atStart && !sequenceWrapper.getSequenceDocument().isCircular() && atRightEnd){
            atRightEnd = false;
        }
    }

    public void setAtRightEnd(boolean atEnd){
        this.atRightEnd = atEnd;
        if (atEnd && !sequenceWrapper.getSequenceDocument().isCircular() && atLeftEnd){
            atLeftEnd = false;
        }
    }

    public CloningWarning getWarning() {
        return warning;
    }

    /**
     * This complements base by base without reversing, so the result still reads in the original
     * direction. U maps to A, and anything unrecognised becomes N.
     */
    private String complement(String original){
        String complement = "";
        for (int i = 0; i < original.length(); i++) {
            char base = original.charAt(i);
            switch(base){
                case 'A':
                    base = 'T';
                    break;
                case 'T':
                    base = 'A';
                    break;
                case 'C':
                    base = 'G';
                    break;
                case 'G':
                    base = 'C';
                    break;
                case 'U':
                    base = 'A';
                    break;
                default:
                    base = 'N';


            }
            complement += base;
        }
        return complement;
    }


    public int compareToOverhang(CloningOverhang o) {
        // Overhangs are ordered by cut position, and ties are broken by restriction information
        // only when both overhangs have it.
        int i = cutPosition.a(o.cutPosition);
        if(i == 0 && restrictionInformation != null && o.getRestrictionInformation() != null) {
          i = restrictionInformation.compareToInformation(o.getRestrictionInformation());
        }
        return i;
    }

    public CloningReaction.Type getType() {
        return type;
    }

    public boolean isBluntType(){
        return type == CloningReaction.Type.Blunt;
    }

    public boolean isBlunt(){
        // An overhang of any type counts as blunt if its sequence came out empty when it was
        // built.
        return type == CloningReaction.Type.Blunt || BLUNT.equals(sequence);
    }

    public enum Matchedness {MATCHES_FORWARD, MATCHES_REVERSE, NO_MATCH, NO_PARTNER};

    public Matchedness getMatchedness(CloningOverhang otherOverhang, boolean simulate) {
	Matchedness m;
        if (otherOverhang == null) {
            m = Matchedness.NO_PARTNER;
        } else { // check if the overhangs match

	    boolean atLeft1 = this.atLeftEnd;
	    boolean atLeft2 = otherOverhang.atLeftEnd;
	    boolean atRight1 = this.atRightEnd;
	    boolean atRight2 = otherOverhang.atRightEnd;

	    // Simulating puts this overhang at the right end and the other at the left end, as if the
	    // two were about to be joined. The original flags are restored below, and both objects are
	    // mutated while this runs.
	    if(simulate) {
		otherOverhang.atRightEnd = false;
		this.atLeftEnd = false;
		otherOverhang.atLeftEnd = true;
		this.atRightEnd = true;
	    }
            // Overhangs of different lengths or directions can never anneal, whatever their bases
            // are.
            if (getSequence().equals(NOT_ON_SEQUENCE) || otherOverhang.getSequence().equals(NOT_ON_SEQUENCE) ||
                    this.cutPosition.b().b() != otherOverhang.cutPosition.b().b()){
                m = Matchedness.NO_MATCH;
            }
            else if (otherOverhang.getSequence().equals(getSequence()) && matchesStrand(otherOverhang.getStrand())) {
                m = Matchedness.MATCHES_FORWARD;
            } else if (otherOverhang.getSequence().equals(BLUNT) || getSequence().equals(BLUNT)) {
                m = Matchedness.NO_MATCH;
            } else if(otherOverhang.getSequence().equals(SequenceUtilities.reverseComplement(getSequence()).toString()) && this.getStrand() == otherOverhang.getStrand()) {
                m = Matchedness.MATCHES_REVERSE;
            } else {
                m = Matchedness.NO_MATCH;
            }
	    if(simulate) {
		this.atLeftEnd = atLeft1;
		otherOverhang.atLeftEnd = atLeft2;
		this.atRightEnd = atRight1;
		otherOverhang.atRightEnd = atRight2;
	    }
        }
	return m;
    }

    /**
     * Gets the <i>Matchedness</i> between this overhang and another overhang. <i>Matchedness</i> defines how the overhangs
     * match each other.
     * @param otherOverhang The overhang to check
     * @return the <i>Matchedness</i> with the other overhang
     */
    public Matchedness checkMatchedness(CloningOverhang otherOverhang){
	    return getMatchedness(otherOverhang, false);
    }

    private boolean matchesStrand(Strand otherStrand) {
        switch(getStrand()) {
            case TOP_STRAND:
                return otherStrand == Strand.BOTTOM_STRAND || otherStrand == Strand.BOTH;
            case BOTTOM_STRAND:
                return otherStrand == Strand.TOP_STRAND || otherStrand == Strand.BOTH;
            case BOTH:
                return otherStrand == Strand.TOP_STRAND || otherStrand == Strand.BOTTOM_STRAND || otherStrand == Strand.BOTH;
            case BLUNT:
                return otherStrand == Strand.BLUNT;
            default:
                return false;
        }
    }
    /**
     * Non-blunt overhangs are compatible with each other when their strands agree, or when either
     * strand is UNKNOWN or BOTH. Blunt overhangs are compatible only with other blunt ones.
     */
    private boolean compatibleWithStrand(Strand otherStrand) {
        switch(getStrand()) {
            case BOTH:
                return otherStrand != Strand.BLUNT;
	        case BLUNT:
		        return otherStrand == Strand.BLUNT;
            case UNKNOWN:
                return otherStrand != Strand.BLUNT;
            default:
                return otherStrand == getStrand() || otherStrand == Strand.UNKNOWN || otherStrand == Strand.BOTH;
        }
    }

    public enum Strand {
        TOP_STRAND,
        BOTTOM_STRAND,
        BOTH,
        BLUNT,
        UNKNOWN
    }

    public Strand getStrand() {
        // The sign of this value picks the strand and zero means blunt, so every strand decision
        // and match check depends on it.
        int offset = cutPosition.b().b();
        if(offset == 0) {
            return Strand.BLUNT;
        }
        // Both ends set happens on circular sequences (the setters only clear the other end when
        // linear); neither end set gives UNKNOWN.
        if(atLeftEnd == atRightEnd) {
            return atLeftEnd ? Strand.BOTH : Strand.UNKNOWN;
        }
        // A positive offset at the left end, or a negative one at the right end, leaves the
        // single-stranded bases on the top strand; the other two cases put them on the bottom
        // strand.
        if(offset > 0 == atLeftEnd) {
            return Strand.TOP_STRAND;
        }
        return Strand.BOTTOM_STRAND;
    }

    public boolean isCompatibleWith(CloningOverhang otherOverhang){
        if (otherOverhang == null) {
            return false;
        }

        return otherOverhang.getSequence().equals(getSequence()) && (getSequence().equals(BLUNT) || compatibleWithStrand(otherOverhang.getStrand()));
    }

    public boolean isComplementaryTo(CloningOverhang otherOverhang) {
        if (otherOverhang == null){
            return false;
        } else if (this.sequence.equals(BLUNT)) {
            if (otherOverhang.sequence.equals(BLUNT)) {
                return true;
            }else {
                return false;
            }

        } else if (this.sequence.equals(NOT_ON_SEQUENCE)){
            return false;
        }
        return otherOverhang.getSequence().equals(SequenceUtilities.reverseComplement(getSequence()).toString()) && matchesStrand(otherOverhang.getStrand());
    }

    @Override
    public boolean equals(Object o){
        // Equality is based on compatibility rather than on strand and exact fields. hashCode also
        // includes the sequence wrapper and the strand, so two objects that compare equal could
        // still hash differently.
        if (o == null || o.getClass() != getClass()){
            return false;
        }

        CloningOverhang other = (CloningOverhang) o;
        boolean restrictionsEqual = true;
        if (restrictionInformation != null && other.getRestrictionInformation() != null) {
            restrictionsEqual = restrictionInformation.equals(other.getRestrictionInformation());
        } else if (restrictionInformation != null || other.getRestrictionInformation() != null) {
            restrictionsEqual = false;
        }

        return isCompatibleWith(other)
                && cutPosition.equals(other.cutPosition)
                && restrictionsEqual;
    }

    @Override
    public int hashCode(){
        int result = 31 * (restrictionInformation != null ? restrictionInformation.hashCode() : 0) + sequence.hashCode();
        result = 31 * result + cutPosition.hashCode();
        result = 31*result + sequenceWrapper.hashCode();
        result = 31 * result + getStrand().hashCode();
        return result;
    }

    public boolean overlaps(CloningOverhang other) {
        if (other == null){
            return false;
        }
        // This throws a NullPointerException when this overhang has no restriction information.
        if (!getEnzyme().equals(other.getEnzyme())){
            return false;
        }
        Interval i1 = getInterval();
        Interval i2 = other.getInterval();
        // Intervals that run past the sequence length are moved back by one sequence length, so
        // sites that wrap around the origin can be compared with sites at the start.
        boolean i1WrapOver = i1.getMaxExclusive() > sequenceWrapper.getSequenceLength2();
        boolean i2WrapOver = i2.getMaxExclusive() > sequenceWrapper.getSequenceLength2();
        if (i1WrapOver){
            i1 = i1.offsetBy(-sequenceWrapper.getSequenceLength2());
        }
        if (i2WrapOver){
            i2 = i2.offsetBy(-sequenceWrapper.getSequenceLength2());
        }

        // Cut spans that merely touch also count as overlapping.
        return i2.intersects(i1) || i1.isAdjacent(i2);
    }

    public String getName(){
        if (restrictionInformation == null){
            return "";
        }
        return restrictionInformation.getName();
    }

    /**
     * The restriction information must not be null here, or this throws; its other data is kept
     * and only the name is replaced.
     */
    public void setName(String name){
        restrictionInformation = new RestrictionInformation(
                restrictionInformation.getEnzymeData(),
                restrictionInformation.getSiteData(),
                restrictionInformation.getPositionData(),
                name
        );
    }

    public void setSequenceWrapper(CloningSequenceWrapper sequenceWrapper) {
        this.sequenceWrapper = sequenceWrapper;
    }

    public Element toXML(){
        Element rootElement =  new Element("overhang");

        if (restrictionInformation != null) {
            rootElement.addContent(restrictionInformation.toXML());
        }
        rootElement.addContent(cutPosition.toXML());
        rootElement.addContent(
                new Element("sequence")
                        .setText(sequence)
        );
        rootElement.setAttribute("type", type.name());
        rootElement.setAttribute("isAtLeftEndOfSequence", ""+atLeftEnd);
        rootElement.setAttribute("isAtRightEndOfSequence", ""+atRightEnd);

        return rootElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }


    /**
     * The sequence wrapper is not stored in the XML, so it stays null until setSequenceWrapper is
     * called. Until then, calls that use the wrapper, such as hashCode, setAtLeftEnd and overlaps,
     * will throw.
     */
    public CloningOverhang(Element element) throws XMLSerializationException {
        if (element.getChild("restrictionInformation") != null){
            try {
                restrictionInformation = new RestrictionInformation(element.getChild("restrictionInformation"));
            } catch (DocumentOperationException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            restrictionInformation = null;
        }

        cutPosition = new CutPosition(element.getChild("cutPosition"));
        sequence = element.getChildText("sequence");

        this.type = CloningReaction.Type.valueOf(element.getAttributeValue("type"));

        // A missing attribute is read as false.
        atLeftEnd = Boolean.valueOf(element.getAttributeValue("isAtLeftEndOfSequence"));
        atRightEnd = Boolean.valueOf(element.getAttributeValue("isAtRightEndOfSequence"));
    }

    @Override
    public int compareTo(Object o){
        return compareToOverhang((CloningOverhang) o);
    }
}
