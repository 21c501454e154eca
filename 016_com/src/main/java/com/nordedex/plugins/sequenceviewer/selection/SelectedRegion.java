package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * An immutable selected region in the SequenceViewer: a range of sequences together with a range of residues.
 */

public final class SelectedRegion implements XMLSerializable {

    private final Interval selectedSequences;
    private final Interval selectedResidues;
    private final SelectedRegion originalRegion;

    public SelectedRegion(Interval sequences, Interval residues) {
        selectedSequences = sequences;
        selectedResidues = residues;
        originalRegion = null;
    }

    public SelectedRegion(Interval sequences, Interval residues, SelectedRegion originalRegion) {
        selectedSequences = sequences;
        selectedResidues = residues;
        this.originalRegion = originalRegion;
    }

    public SelectedRegion(int minSequence, int maxSequence, int minResidue, int maxResidue) {
        selectedSequences = new Interval(minSequence, maxSequence);
        selectedResidues = new Interval(minResidue, maxResidue);
        originalRegion = null;
    }

    public Interval getSelectedSequences() {
        return selectedSequences;
    }

    public Interval getSelectedResidues() {
        return selectedResidues;
    }

    /**
     * Both ranges must be non-empty; a selection of sequences with zero residues counts as nothing
     * selected.
     */
    public boolean isSomethingSelected() {
        return getSelectedSequences().getLength() > 0 && getSelectedResidues().getLength() > 0;
    }

    @Override
    public String toString() {
        return selectedSequences.toString() + ";" + selectedResidues.toString();
    }
	
	@Override
	public boolean equals(Object that) {
		if(this == that) {
			return true;
		} else if (that == null || getClass() != that.getClass()) {
			return false;
		}
		SelectedRegion region = (SelectedRegion) that;

        // Equality ignores originalRegion, so regions with the same ranges but different originals
        // are equal and share a hash code.
        if (!selectedResidues.equals(region.selectedResidues)) {
            return false;
        }
        if (!selectedSequences.equals(region.selectedSequences)) {
            return false;
        }

		return true;
	}

    @Override
    public int hashCode() {
        return 31 * selectedSequences.hashCode() + selectedResidues.hashCode();
    }

    public boolean intersects(SelectedRegion that) {
        return this.getSelectedSequences().intersects(that.getSelectedSequences())
                && this.getSelectedResidues().intersects(that.getSelectedResidues());
    }


    public boolean contains(SelectedRegion that) {
        return this.getSelectedSequences().contains(that.getSelectedSequences())
                && this.getSelectedResidues().contains(that.getSelectedResidues());
    }

    /**
     * Splits the selected sequences at the start and at the end of the given interval.
     * @param splitBy the interval whose bounds to split at
     * @return the split regions, or just this region if splitBy doesn't intersect the selected sequences
     */
    public List<SelectedRegion> splitSequences(Interval splitBy){
        // With no overlap the original instance is returned in an immutable list, so callers must
        // not add to the result.
        if(!getSelectedSequences().intersects(splitBy)) {
            return Collections.singletonList(this);
        }
        List<SelectedRegion> toReturn = new ArrayList<SelectedRegion>();
        for(Interval seqInterval : split(getSelectedSequences(), splitBy)) {
            toReturn.add(new SelectedRegion(seqInterval, getSelectedResidues()));
        }
        return toReturn;
    }

    /**
     * Splits the selected residues at the start and at the end of the given interval.
     * @param splitBy the interval whose bounds to split at
     * @return the split regions, or just this region if splitBy doesn't intersect the selected residues
     */
    public List<SelectedRegion> splitResidues(Interval splitBy) {
        if (!getSelectedResidues().intersects(splitBy)) {
            return Collections.singletonList(this);
        }
        List<SelectedRegion> toReturn = new ArrayList<SelectedRegion>();
        for (Interval residueInterval : split(getSelectedResidues(), splitBy)) {
            toReturn.add(new SelectedRegion(getSelectedSequences(), residueInterval));
        }
        return toReturn;
    }

    /**
     * Splits the selected sequences before each of the given positions.
     * Each resulting region has this region's original region as its original region,
     * or this region itself if it has none.
     * @param positions the positions to split before
     * @return the split regions
     */
    public List<SelectedRegion> split(int... positions){
        List<SelectedRegion> toReturn = new ArrayList<SelectedRegion>();
        // Every piece points back to the first region in a chain of splits rather than to an
        // intermediate piece, so splitting a split region keeps the same original.
        SelectedRegion playbackRegion = getOriginalRegion();
        if(playbackRegion == null){
            playbackRegion = this;
        }
        for(Interval seqInterval : getSelectedSequences().split(positions)) {
            toReturn.add(new SelectedRegion(seqInterval, getSelectedResidues(), playbackRegion));
        }
        return toReturn;
    }

    /**
     * Splits first at splitBy's start, then each piece at its exclusive end, so a range
     * overlapping both bounds yields up to three pieces; e.g. sequences 0..9 split by 3..5 give
     * 0..2, 3..5 and 6..9.
     */
    private static List<Interval> split(Interval toSplit, Interval splitBy) {
        List<Interval> result = new ArrayList<Interval>();
        for (Interval interval : toSplit.split(splitBy.getMin())) {
            result.addAll(interval.split(splitBy.getMaxExclusive()));
        }
        return result;
    }

    public SelectedRegion reverseSequenceOrder() {
        return new SelectedRegion(getSelectedSequences().reverse(), getSelectedResidues());
    }

    public SelectedRegion getOriginalRegion() {
        return originalRegion;
    }

    public boolean onlyContainsConsensusSequence() {
        // the consensus sequence has index -1
        return selectedSequences.getLength() == 1 && selectedSequences.contains(-1);
    }

    /**
     * A zero offset returns this instance; otherwise only residues shift and the original region
     * is dropped.
     */
    public SelectedRegion offsetBy(int offset) {
        if (offset == 0) return this;
        return new SelectedRegion(getSelectedSequences(), getSelectedResidues().offsetBy(offset));
    }

    // *************
    // serialization
    // *************

    private static final String RESIDUES_KEY = "residues";
    private static final String SEQUENCES_KEY = "sequences";
    private static final String XML_KEY = "SelectedRegion";

    /**
     * A missing residues or sequences child leaves that interval null, and getters,
     * isSomethingSelected and toString then fail on it; a nested SelectedRegion child is read
     * recursively as the original region.
     */
    public SelectedRegion(Element element) throws XMLSerializationException {
        Element residues = element.getChild(RESIDUES_KEY);
        if (residues != null) {
            // Only the first child of the wrapper element is read as the interval.
            selectedResidues = new Interval((Element)residues.getChildren().get(0));
        } else {
            selectedResidues = null;
        }
        Element sequences = element.getChild(SEQUENCES_KEY);
        if (sequences != null) {
            selectedSequences = new Interval((Element)sequences.getChildren().get(0));
        } else {
            selectedSequences = null;
        }
        Element original = element.getChild(XML_KEY);
        if(original != null){
            originalRegion = new SelectedRegion(original);
        }else{
            originalRegion = null;
        }
    }

    /**
     * Null intervals are left out rather than written empty, which the element constructor reads
     * back as null.
     */
    public Element toXML() {
        Element element = new Element(XML_KEY);
        if (selectedResidues != null) {
            Element residues = new Element(RESIDUES_KEY);
            residues.addContent(selectedResidues.toXML());
            element.addContent(residues);
        }
        if (selectedSequences != null) {
            Element sequences = new Element(SEQUENCES_KEY);
            sequences.addContent(selectedSequences.toXML());
            element.addContent(sequences);
        }
        if (originalRegion != null) {
            element.addContent(originalRegion.toXML());
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Note we can't set fields in here because this class is immutable and they need to be final
        throw new UnsupportedOperationException("use constructor");
    }
}
