/*
 * Represents a rectangular viewer selection as an interval of sequence rows and an interval of
 * residue columns. It derives new regions by excluding rows or columns, splitting rows, reversing
 * rows or shifting columns, and can also drop rows whose residues lie wholly in gaps. Instances
 * are immutable, so every transformation returns a new region or this one unchanged. Regions
 * produced by splitSequences remember the region they were split from in originalRegion, which
 * survives XML round trips as a nested element; equality and hashing ignore it. XML reading goes
 * through the Element constructor, since fromXML always throws.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.RuntimeFlags;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.Cancelable;

import org.jdom.Element;

/**
 * A selected region of the viewer
 */
public final class SelectedRegion implements XMLSerializable{
    private final Interval sequences;
    private final Interval residues;
    /**
     * Region that splitSequences was first applied to; null for regions built any other way,
     * including those made by excludeSequences, excludeResidues, reverseSequences and
     * offsetResidues.
     */
    private final SelectedRegion originalRegion;
    

    public SelectedRegion(final Interval selectedSequences, final Interval selectedResidues) {                 
        assert selectedResidues != null;
        this.sequences = selectedSequences;
        this.residues = selectedResidues;
        this.originalRegion = null;
    }

    public SelectedRegion(final Interval selectedSequences, final Interval selectedResidues, SelectedRegion originalRegion) {                 
        assert selectedResidues != null;
        this.sequences = selectedSequences;
        this.residues = selectedResidues;
        this.originalRegion = originalRegion;
    }

    public SelectedRegion(int fromSequence, int toSequenceExclusive, int fromResidue, int toExclusive) {
        this.sequences = new Interval(fromSequence, toSequenceExclusive);
        this.residues = new Interval(fromResidue, toExclusive);
        this.originalRegion = null;
    }

    public Interval getSequences() {
        return sequences;
    }

    public Interval getResidues() {
        return residues;
    }

    /**
     * A region with zero rows or zero columns counts as empty even when the other interval has
     * length.
     */
    public boolean isNonEmpty() {
        return sequences.getLength()>0 && residues.getLength()>0;
    }





    public String toString() {
        return sequences.toString()+";"+residues.toString();
    }

    /**
     * Only the two intervals are compared, so a split piece equals an unsplit region with the same
     * rows and columns regardless of originalRegion.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectedRegion that = (SelectedRegion) o;

        if (!residues.equals(that.residues)) return false;
        if (!sequences.equals(that.sequences)) return false;

        return true;
    }

    /**
     * Combines the same two fields that equals compares, so equal regions always hash alike.
     */
    @Override
    public int hashCode() {
        int result = sequences.hashCode();
        result = 31 * result + residues.hashCode();
        return result;
    }

    /**
     * Both axes must overlap; regions that share rows but not columns do not intersect.
     */
    public boolean intersects(SelectedRegion region) {
        return getSequences().intersects(region.getSequences()) && getResidues().intersects(region.getResidues());
    }

    public boolean contains(SelectedRegion region) {
        return getSequences().contains(region.getSequences()) && getResidues().contains(region.getResidues());
    }

    /**
     * Splits this region into multiple regions by subtracting the rows in the given param.
     *
     * @param sequencesToNotInclude - a set of rows this region should not contain.
     * @return the list of regions, rows within this region minus the rows in sequencesToNotInclude
     */
    public List<SelectedRegion> excludeSequences(Interval sequencesToNotInclude) {
        // When nothing overlaps, the region itself comes back in an immutable singleton list, so
        // callers must not add to the result.
        if(!getSequences().intersects(sequencesToNotInclude)) {
            return Collections.singletonList(this);
        }
        List<SelectedRegion> resultRegions = new ArrayList<SelectedRegion>();
        // Each row piece keeps the full residue range and gets no originalRegion.
        for(Interval seqSubInterval : subtract(getSequences(), sequencesToNotInclude)) {
            resultRegions.add(new SelectedRegion(seqSubInterval, getResidues()));
        }
        return resultRegions;
    }

    /**
     * All pieces point to the same root: if this region is itself a split piece, its
     * originalRegion is passed on instead of this, so repeated splitting never builds a chain of
     * originals.
     */
    public List<SelectedRegion> splitSequences(int... seqNumsToSplitAfter) {
        List<SelectedRegion> split = new ArrayList<SelectedRegion>();
        SelectedRegion originalRegion = getOriginalRegion();
        if(originalRegion == null) {
            originalRegion = this;
        }
        for(Interval interval : getSequences().split(seqNumsToSplitAfter)) {
            split.add(new SelectedRegion(interval, getResidues(), originalRegion));
        }
        return split;
    }

    public List<SelectedRegion> excludeResidues(Interval residuesRegionToNotInclude) {
        if(!getResidues().intersects(residuesRegionToNotInclude)) {
            return Collections.singletonList(this);
        }
        List<SelectedRegion> resultRegions = new ArrayList<SelectedRegion>();
        Interval seqInterval = getSequences();
        // Mirror of excludeSequences on the column axis: the row interval stays whole and each
        // column piece becomes its own region.
        for(Interval switchColumnInterval : subtract(getResidues(), residuesRegionToNotInclude)) {
            resultRegions.add(new SelectedRegion(seqInterval, switchColumnInterval));
        }
        return resultRegions;
    }

    /**
     * Cuts the interval at the other interval's min, then cuts each resulting piece at the other's
     * exclusive max, so the pieces are bounded by those two boundaries as Interval.split places
     * them.
     */
    private static List<Interval> subtract(Interval interval, Interval subtract) {
        List<Interval> resultList = new ArrayList<Interval>();
        for(Interval split : interval.split(subtract.getMin())) {
            resultList.addAll(split.split(subtract.getMaxExclusive()));
        }
        return resultList;
    }

    public SelectedRegion reverseSequences() {
        return new SelectedRegion(getSequences().reverse(), getResidues());
    }

    public SelectedRegion getOriginalRegion() {
        return originalRegion;
    }

    /**
     * True only when the row interval holds exactly one row and that row is -1.
     */
    public boolean isReversedSequence() {
        return sequences.getLength() == 1 && sequences.contains(-1);
    }

    /**
     * A zero offset returns this very instance rather than an equal copy; any other offset yields
     * a region without originalRegion.
     */
    public SelectedRegion offsetResidues(int offset) {
        if(offset == 0) {
            return this;
        }
        return new SelectedRegion(getSequences(), getResidues().offsetBy(offset));
    }

    private static final String RESIDUES_ELEMENT = "residues";
    private static final String SEQUENCES_ELEMENT = "sequences";
    private static final String SELECTED_REGION_ELEMENT = "SelectedRegion";
    
    /**
     * Reads the first child under "residues" and under "sequences", and recursively a nested
     * SelectedRegion element as the original region, matching the layout toXML writes. A missing
     * sequences element leaves that field null; missing residues are accepted only when
     * RuntimeFlags reports lenient mode, otherwise an IllegalStateException carries the formatted
     * element.
     */
    public SelectedRegion(Element xmlRep) throws XMLSerializationException {
        Element residuesRep = xmlRep.getChild(RESIDUES_ELEMENT);
        if(residuesRep != null) {
            List<Element> temp = residuesRep.getChildren();            
            Element residueElement = temp.get(0);
            residues = new Interval(residueElement);
        } else{
            residues = null;
        }
        Element sequencesElement = xmlRep.getChild(SEQUENCES_ELEMENT);
        if(sequencesElement != null) {
            sequences = new Interval((Element) sequencesElement.getChildren().get(0));
        } else{
            sequences = null;
        }
        Element originalRegionElement = xmlRep.getChild(SELECTED_REGION_ELEMENT);
        if(originalRegionElement != null) {
            originalRegion = new SelectedRegion(originalRegionElement);
        } else {
            originalRegion = null;
        }
        if(residues == null && !RuntimeFlags.isLenient()) {
            throw new IllegalStateException("where are the residues?: " + StringUtilities.formatElement(xmlRep));
        }
    }

    /**
     * Null fields are simply omitted, so the Element constructor reads them back as null;
     * originalRegion is written recursively as a nested SelectedRegion element.
     */
    public Element toXML() {
        Element el = new Element(SELECTED_REGION_ELEMENT);
        if(residues!=null){
            Element residuesElement = new Element(RESIDUES_ELEMENT);
            residuesElement.addContent(residues.toXML());
            el.addContent(residuesElement);
        }
        if(sequences!=null) {
            Element sequencesElement = new Element(SEQUENCES_ELEMENT);
            sequencesElement.addContent(sequences.toXML());
            el.addContent(sequencesElement);
        }
        if(originalRegion != null) {
            el.addContent(originalRegion.toXML());
        }
        return el;
    }

    /**
     * Fields are final, so state cannot be loaded into an existing instance; the Element
     * constructor is the only XML reader.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

    /**
     * Splits the selection into one single-row region per sequence whose residues overlap the
     * selected columns, or returns a list holding only this region when splitting does not apply.
     * A canceled run returns an immutable empty list, discarding pieces already found.
     */
    public List<SelectedRegion> splitByGaps(SequenceViewerManager manager, Cancelable cancelable) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        // Splitting applies only when the rows span exactly 0 up to the sequence count, the
        // document is an alignment, and the column range is not the full width, that is, it does
        // not both start at or before 0 and reach maxSequenceLength.
        if(!(sequences.getMin() != 0 || sequences.getMaxExclusive() != manager.getSequenceCount() || !manager.isAlignment() || (residues.getMin() <= 0 && residues.getMaxExclusive() >= manager.maxSequenceLength))){
            // In packed layout one display row can hold several sequences, so each row is asked
            // for the sequences overlapping the column range and each one becomes a separate
            // region.
            if(manager.layout.isPacked()) {
                for (int i = 0; i < manager.contigOrdering.getRowCount(); i++) {
                    // Cancellation is polled only on every 10th packed row or every 1000th
                    // sequence rather than on each iteration.
                    if(i % 10 == 0 && cancelable.isCanceled()) {
                        return Collections.emptyList();
                    }
                    IntList intervals = manager.contigOrdering.getSequencesOverlapping(i, residues.getMin(), residues.getMaxExclusive());
                    for (int j = 0; j < intervals.size(); j++) {
                        regions.add(new SelectedRegion(new Interval(intervals.get(j)), residues));
                    }
                }
            }
            else {
                for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                    if(i % 1000 == 0 && cancelable.isCanceled()) {
                        return Collections.emptyList();
                    }
                    SequenceCharSequence sequence = manager.residues.getSequence(i);
                    // A row is kept when the selection overlaps its span between leading and
                    // trailing gaps. With 5 leading gaps and trailing gaps starting at 20, a
                    // selection with min 0 and max exclusive 5 fails because 5 is not greater than
                    // 5, while max exclusive 6 passes.
                    boolean include = residues.getMin() < sequence.getTrailingGapsStartIndex() && residues.getMaxExclusive() > sequence.getLeadingGapsLength();
                    // Second chance when getDisplayMaxLength is positive: the same overlap test
                    // with both selection bounds shifted right by that length.
                    if(!include && manager.getDisplayMaxLength() > 0 && residues.getMin() + manager.getDisplayMaxLength() < sequence.getTrailingGapsStartIndex() && residues.getMaxExclusive() + manager.getDisplayMaxLength() > sequence.getLeadingGapsLength()) {
                        include = true;
                    }
                    if(include) {
                        regions.add(new SelectedRegion(new Interval(i), residues));
                    }
                }
            }
        } else{
            regions.add(this);
        }
        return regions;
    }
}
