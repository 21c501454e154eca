/*
 * Represents one rectangular selection: a range of sequence rows crossed with a range of residue
 * columns, both held as Interval values. All fields are final; splitting, reversing and offsetting
 * return new regions. equals and hashCode compare only the two ranges and ignore the original
 * link. splitSequencesAt sets that link so pieces point back to the region they were cut from, and
 * the link travels through toXML and the Element constructor as a nested element. splitPerSequence
 * turns a selection spanning every row of an alignment into one region per row that has residues
 * in the selected columns.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.Cancelable;

import org.jdom.Element;

public final class SelectedRegion implements XMLSerializable {
    private final Interval sequences;
    private final Interval residues;
    /**
     * The region this one was cut from by splitSequencesAt, or null.
     */
    private final SelectedRegion original;
    private static final String RESIDUES_ELEMENT = "residues";
    private static final String SEQUENCES_ELEMENT = "sequences";
    private static final String ROOT_ELEMENT = "SelectedRegion";

    public SelectedRegion(Interval selectedSequences, Interval selectedResidues){
        sequences = selectedSequences;
        residues = selectedResidues;
        original = null;
        // Residues must be non-null. This is checked only when assertions are enabled, and the XML
        // constructor can still leave them null in production mode.
        assert selectedResidues != null;
    }

    public SelectedRegion(Interval selectedSequences, Interval selectedResidues, SelectedRegion originalRegion){
        sequences = selectedSequences;
        residues = selectedResidues;
        original = originalRegion;
        assert selectedResidues != null;
    }

    /**
     * Builds both intervals from the given bounds, with no original link.
     */
    public SelectedRegion(int sequenceFromInclusive, int sequenceToExclusive, int residueFromInclusive, int residueToExclusive){
        sequences = new Interval(sequenceFromInclusive, sequenceToExclusive);
        residues = new Interval(residueFromInclusive, residueToExclusive);
        original = null;
    }

    public Interval getSequences(){
        return sequences;
    }

    public Interval getResidues(){
        return residues;
    }

    /**
     * Both ranges must have positive length; a region with zero rows or zero columns counts as
     * empty.
     */
    public boolean isNonEmpty(){
        return sequences.getLength() > 0 && residues.getLength() > 0;
    }

    @Override
    public String toString(){
        return sequences.toString() + ";" + residues.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectedRegion that = (SelectedRegion) o;

        if (!residues.equals(that.residues)) return false;
        if (!sequences.equals(that.sequences)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = sequences.hashCode();
        result = 31 * result + residues.hashCode();
        return result;
    }

    public boolean intersects(SelectedRegion selected) {
        // Two rectangles overlap only when both their rows and their columns overlap.
        return getSequences().intersects(selected.getSequences()) && getResidues().intersects(selected.getResidues());
    }

    public boolean contains(SelectedRegion other) {
        return getSequences().contains(other.getSequences()) && getResidues().contains(other.getResidues());
    }

    /**
     * Returns this region alone, in an immutable singleton list, when the ranges don't meet.
     * Otherwise the sequence range is cut at both boundaries of sequencesToRemove, each piece
     * keeps this region's residues, and the pieces carry no original link.
     */
    public List<SelectedRegion> splitSequences(Interval sequencesToRemove) {
        if(!getSequences().intersects(sequencesToRemove)) {
            return Collections.singletonList(this);
        }
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for (Interval interval : splitIntervals(getSequences(), sequencesToRemove)) {
            regions.add(new SelectedRegion(interval, getResidues()));
        }
        return regions;
    }

    /**
     * Every piece points to the region that existed before any splitSequencesAt. A piece that
     * already has an original passes that region on rather than itself, so repeated splits don't
     * build chains.
     */
    public List<SelectedRegion> splitSequencesAt(int... indices) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        SelectedRegion originalRegion = getOriginal();
        if(originalRegion == null) {
            originalRegion = this;
        }
        for (Interval interval : getSequences().split(indices)) {
            regions.add(new SelectedRegion(interval, getResidues(), originalRegion));
        }
        return regions;
    }

    /**
     * Same as splitSequences but cuts the residue range; the pieces keep this region's sequences
     * and have no original link.
     */
    public List<SelectedRegion> splitResidues(Interval residuesToRemove) {
        if(!getResidues().intersects(residuesToRemove)) {
            return Collections.singletonList(this);
        }
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for (Interval interval : splitIntervals(getResidues(), residuesToRemove)) {
            regions.add(new SelectedRegion(getSequences(), interval));
        }
        return regions;
    }

    /**
     * Splits container at all the boundaries of "split".
     */
    private static List<Interval> splitIntervals(Interval container, Interval split) {
        List<Interval> result = new ArrayList<Interval>();
        // Cuts at split's min first, then cuts every resulting piece at split's max exclusive, so
        // both boundaries become cut points whichever piece holds them.
        for(Interval interval : container.split(split.getMin())) {
            result.addAll(interval.split(split.getMaxExclusive()));
        }
        return result;
    }

    /** Returns a copy of this region with the sequence interval reversed */
    public SelectedRegion reverseSequences(){
        // The copy has no original link.
        return new SelectedRegion(getSequences().reverse(), getResidues());
    }

    public SelectedRegion getOriginal() {
        return original;
    }

    /** Returns true if this selected region covers only the sequence at index -1 */
    public boolean isSingleSequenceBeforeOrigin() {
        return sequences.getLength() == 1 && sequences.contains(-1);
    }

    public SelectedRegion offsetResidues(int offset) {
        // A zero offset returns this same instance; otherwise the copy has shifted residues and no
        // original link.
        return offset == 0 ? this : new SelectedRegion(getSequences(), getResidues().offsetBy(offset));
    }

    // XML stuff below

    /** @noinspection UnusedDeclaration */
    public SelectedRegion(Element xml) throws XMLSerializationException{
        // Each part sits inside a wrapper element whose first child is the Interval's own XML,
        // which is what toXML writes.
        Element residuesElement = xml.getChild(RESIDUES_ELEMENT);
        if(residuesElement != null) {
            residues = new Interval((Element) residuesElement.getChildren().get(0));
        }
        else {
            residues = null;
        }
        Element sequencesElement = xml.getChild(SEQUENCES_ELEMENT);
        if(sequencesElement != null) {
            sequences = new Interval((Element)sequencesElement.getChildren().get(0));
        }
        else {
            sequences = null;
        }
        // A nested SelectedRegion child holds the original, and it is read recursively with this
        // same constructor.
        Element originalElement = xml.getChild(ROOT_ELEMENT);
        if(originalElement != null) {
            original = new SelectedRegion(originalElement);
        }
        else {
            original = null;
        }
        // Missing residues fail fast outside production mode; in production the region loads with
        // null residues.
        if (residues == null && !ApplicationInfo.isProductionMode()) {
            throw new IllegalStateException("where are the residues?: " + StringUtilities.formatElement(xml));
        }
    }

    public Element toXML() {
        Element regionElement = new Element(ROOT_ELEMENT);
        // Null parts are left out, and the XML constructor reads them back as null.
        if(residues != null) {
            Element residuesElement = new Element(RESIDUES_ELEMENT);
            residuesElement.addContent(residues.toXML());
            regionElement.addContent(residuesElement);
        }
        if(sequences != null) {
            Element sequencesElement = new Element(SEQUENCES_ELEMENT);
            sequencesElement.addContent(sequences.toXML());
            regionElement.addContent(sequencesElement);
        }
        if(original != null) {
            regionElement.addContent(original.toXML());
        }
        return regionElement;
    }

    /**
     * The fields are final, so loading goes through the Element constructor instead.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

    /**
     * Splits a selection that spans all sequences of an alignment but only part of its residues
     * into one selection per sequence that has residues in that range. Any other selection is
     * returned unchanged.
     * <p/>
     * Returns an empty list if canceled.
     *
     * @param context Context with alignment
     * @param cancelable The callback to check if need to cancel
     */
    public List<SelectedRegion> splitPerSequence(final SequenceViewerContext context, Cancelable cancelable) {
        List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
        // Only a selection that starts at row 0 and ends at the sequence count of an alignment is
        // expanded. Any other selection comes back as the sole element.
        if(sequences.getMin() == 0 && sequences.getMaxExclusive() == context.getSequenceCount() && context.isAlignment()) {
            // Columns covering the whole alignment length need no split, so the region is returned
            // as is.
            if(residues.getMin() <= 0 && residues.getMaxExclusive() >= context.alignmentLength) {
                selectedRegions.add(this);
            } else {
                // In packed-rows mode each display row can hold several sequences. The row layout
                // reports which of them have residues in the selected columns, and each one gets
                // its own single-row region. Cancellation is polled every 10 rows and yields an
                // empty list.
                if (context.displayOptions.isPackedRows()) {
                    for (int i = 0; i < context.packedRows.getRowCount(); i++) {
                        if(i % 10 == 0 && cancelable.isCanceled()) {
                            return Collections.emptyList();
                        }
                        IntList ungapped = context.packedRows.getSequencesInRow(i, residues.getMin(),
                                residues.getMaxExclusive());
                        for (int j = 0; j < ungapped.size(); j++) {
                            selectedRegions.add(new SelectedRegion(new Interval(ungapped.get(j)), residues));
                        }
                    }
                } else {
                    // One pass per sequence, polling cancellation every 1000 sequences.
                    for (int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                        if(i % 1000 == 0 && cancelable.isCanceled()) {
                            return Collections.emptyList();
                        }
                        SequenceCharSequence seq = context.sequenceProvider.getSequence(i);
                        // Skips sequences whose selected columns fall entirely in leading or
                        // trailing gaps. With a positive residue offset the test is repeated with
                        // both column bounds shifted, and the sequence is skipped only if it fails
                        // again. E.g. columns with min 0 and max exclusive 5, against 8 leading
                        // gaps and trailing gaps from 100, fail the first test (5 <= 8). With
                        // offset 4 they give 9 > 8 and 4 < 100, so the sequence is kept.
                        if (residues.getMin() >= seq.getTrailingGapsStartIndex()
                                || residues.getMaxExclusive() <= seq.getLeadingGapsLength()) {
                            if(context.getResidueOffset() > 0) {
                                if (residues.getMin() + context.getResidueOffset() >= seq.getTrailingGapsStartIndex()
                                     || residues.getMaxExclusive() + context.getResidueOffset() <= seq.getLeadingGapsLength()) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        selectedRegions.add(new SelectedRegion(new Interval(i), residues));
                    }
                }
            }
        } else {
            selectedRegions.add(this);
        }

        return selectedRegions;
    }
}
