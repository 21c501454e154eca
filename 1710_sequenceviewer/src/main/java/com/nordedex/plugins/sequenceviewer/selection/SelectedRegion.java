/*
 * Represents a rectangular selection as a range of sequence indices paired with a range of
 * residues; equals and hashCode use those two ranges alone. The split methods cut one of the
 * ranges into pieces and build new regions from them, and only splitSequencesAt links the pieces
 * back to a region they came from. The Element constructor and toXML form a round trip in which
 * each range sits inside its own wrapper element and an originating region is nested recursively.
 * fromXML is refused because the fields are final. expandToVisibleRegions turns a selection that
 * spans every sequence but only part of the alignment's width into per-row regions, using the
 * viewer's tile layout or gap data.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.RuntimeMode;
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
 * A rectangular selection: a range of sequences ({@link #getSequenceInterval()}) and a range of
 * residues ({@link #getResidueInterval()}), optionally remembering the region it was split from.
 */
public final class SelectedRegion implements XMLSerializable {

    /**
     * Null when the region was read from XML that had no sequences element.
     */
    private final Interval sequenceInterval;
    private final Interval residueInterval;
    /**
     * The region this one was split from by splitSequencesAt, or null. It plays no part in equals
     * or hashCode.
     */
    private final SelectedRegion originalRegion;


    private static final String residuesTag = "residues";
    private static final String sequencesTag = "sequences";
    private static final String regionTag = "SelectedRegion";

    public SelectedRegion(Interval selectedSequences, Interval selectedResidues) {
        this.sequenceInterval = selectedSequences;
        this.residueInterval = selectedResidues;
        this.originalRegion = null;
        assert selectedResidues != null;
    }

    public SelectedRegion(Interval selectedSequences, Interval selectedResidues, SelectedRegion originalRegion) {
        this.sequenceInterval = selectedSequences;
        this.residueInterval = selectedResidues;
        this.originalRegion = originalRegion;
        assert selectedResidues != null;
    }

    public SelectedRegion(int sequenceFromInclusive, int sequenceToExclusive, int residueFromInclusive, int residueToExclusive) {
        this.sequenceInterval = new Interval(sequenceFromInclusive, sequenceToExclusive);
        this.residueInterval = new Interval(residueFromInclusive, residueToExclusive);
        this.originalRegion = null;
    }

    public Interval getSequenceInterval() {
        return sequenceInterval;
    }

    public Interval getResidueInterval() {
        return residueInterval;
    }

    /**
     * Returns true if both the sequence interval and the residue interval have a positive length.
     */
    public boolean isNonEmpty() {
        return sequenceInterval.getLength() > 0 && residueInterval.getLength() > 0;
    }

    @Override
    public String toString() {
        return sequenceInterval.toString() + ";" + residueInterval.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SelectedRegion that = (SelectedRegion) o;

        // Only the two ranges are compared, so a split piece equals a plain region with the same
        // ranges whatever its originalRegion holds.
        if (!residueInterval.equals(that.residueInterval)) {
            return false;
        }
        return sequenceInterval.equals(that.sequenceInterval);
    }

    @Override
    public int hashCode() {
        int sequenceIntervalHash = 31 * sequenceInterval.hashCode();
        return sequenceIntervalHash + residueInterval.hashCode();
    }

    /**
     * Both axes must overlap for the rectangles to overlap; overlap on one axis alone is not
     * enough.
     */
    public boolean intersects(SelectedRegion that) {
        return this.getSequenceInterval().intersects(that.getSequenceInterval())
                && this.getResidueInterval().intersects(that.getResidueInterval());
    }

    public boolean contains(SelectedRegion that) {
        return this.getSequenceInterval().contains(that.getSequenceInterval())
                && this.getResidueInterval().contains(that.getResidueInterval());
    }


    /**
     * Splits this region's sequence range at the bounds of the given interval.
     * Returns this region unchanged if the sequence range does not intersect the interval.
     */
    public List<SelectedRegion> splitOnSequences(Interval callerIsSelectedRegion) {
        // A non-overlapping interval yields an immutable one-element list that holds this same
        // instance, so callers must not add to the result.
        if (!this.getSequenceInterval().intersects(callerIsSelectedRegion)) {
            return Collections.singletonList(this);
        }

        List<SelectedRegion> regionsToAdd = new ArrayList<SelectedRegion>();
        // Every piece keeps the full residue range and carries no originalRegion.
        for (Interval interval : splitRange(this.getSequenceInterval(), callerIsSelectedRegion)) {
            regionsToAdd.add(new SelectedRegion(interval, this.getResidueInterval()));
        }

        return regionsToAdd;
    }

    public List<SelectedRegion> splitSequencesAt(int ... positions) {
        List<SelectedRegion> result = new ArrayList<SelectedRegion>();
        // Pieces point at the root region: a region that is already a piece passes on its own
        // original. Repeated splits therefore all refer to the first unsplit region rather than
        // forming a chain.
        SelectedRegion callerOriginalRegion = getOriginalRegion();
        if(callerOriginalRegion == null) {
            callerOriginalRegion = this;
        }
        for (Interval sequenceInterval : this.getSequenceInterval().split(positions)) {
            result.add(new SelectedRegion(sequenceInterval, this.getResidueInterval(), callerOriginalRegion));
        }
        return result;
    }

    public List<SelectedRegion> splitOnResidues(Interval callerIsSelectedRegion) {
        if (!this.getResidueInterval().intersects(callerIsSelectedRegion)) {
            return Collections.singletonList(this);
        }

        List<SelectedRegion> regionsToAdd = new ArrayList<SelectedRegion>();
        for (Interval interval : splitRange(this.getResidueInterval(), callerIsSelectedRegion)) {
            regionsToAdd.add(new SelectedRegion(this.getSequenceInterval(), interval));
        }

        return regionsToAdd;
    }

    /**
     * Cuts first at toRemove's start and then cuts each resulting piece at toRemove's exclusive
     * end, so both boundaries of toRemove become cut points in the result.
     */
    private static List<Interval> splitRange(Interval srIndexes, Interval toRemove) {
        List<Interval> newIntervals = new ArrayList<Interval>();
        for (Interval interval : srIndexes.split(toRemove.getMin())) {
            newIntervals.addAll(interval.split(toRemove.getMaxExclusive()));
        }
        return newIntervals;
    }

    public SelectedRegion reverseSequences() {
        return new SelectedRegion( this.getSequenceInterval().reverse(), this.getResidueInterval());
    }

    public SelectedRegion getOriginalRegion() {
        return originalRegion;
    }

    /**
     * True if the selected sequences cover only the sentinel sequence index -1.
     */
    public boolean isLeadingSentinel() {
        return sequenceInterval.getLength() == 1 && sequenceInterval.contains(-1);
    }

    /**
     * Returns a region shifted along the residues by the given offset.
     */
    public SelectedRegion offsetResidues(final int offset) {
        // A zero offset returns this same instance with its originalRegion intact. Any other
        // offset builds a new region without one.
        if(offset == 0) {
            return this;
        }
        return new SelectedRegion(
                getSequenceInterval(),
                getResidueInterval().offsetBy(offset)
        );
    }

    /**
     * Only the first child of each wrapper element is read. A missing sequences element leaves
     * that range null. A missing residues element is accepted only in lenient runtime mode;
     * otherwise an IllegalStateException is thrown after the other fields have been read.
     */
    public SelectedRegion(Element element) throws XMLSerializationException {
        Element residuesElement = element.getChild(residuesTag);
        if (residuesElement != null) {
            @SuppressWarnings({"unchecked"})
            List<Element> rElements = residuesElement.getChildren();
            residueInterval = new Interval(rElements.get(0));
        } else {
            residueInterval = null;
        }

        Element element1;
        if ((element1 = element.getChild(sequencesTag)) != null) {
            @SuppressWarnings({"unchecked"})
            final List<Element> sElements = element1.getChildren();
            sequenceInterval = new Interval(sElements.get(0));
        } else {
            sequenceInterval = null;
        }

        Element origElement;
        if ((origElement = element.getChild(regionTag)) != null) {
            // Parsed with this same constructor, so a nested original inside it is restored as
            // well.
            originalRegion = new SelectedRegion(origElement);
        } else {
            originalRegion = null;
        }
        if(residueInterval == null && !RuntimeMode.isLenient()) {
            throw new IllegalStateException("where are the residues?: " + StringUtilities.formatElement(element));
        }
    }

    /**
     * Writes only the non-null parts, in the order residues, sequences, original region. The
     * original goes in directly as a SelectedRegion element, which is the tag the Element
     * constructor looks for.
     */
    public Element toXML() {
        Element xmlElement = new Element(regionTag);
        if (residueInterval != null) {
            Element residuesElement = new Element(residuesTag);
            residuesElement.addContent(residueInterval.toXML());
            xmlElement.addContent(residuesElement);
        }
        if (sequenceInterval != null) {
            Element sequencesElement = new Element(sequencesTag);
            sequencesElement.addContent( sequenceInterval.toXML() );
            xmlElement.addContent(sequencesElement);
        }
        if (originalRegion != null) {
            xmlElement.addContent(originalRegion.toXML());
        }
        return xmlElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

    /**
     * A SelectedRegion can exceed the size of the widget, but this method will only return the visible regions
     */
    public List<SelectedRegion> expandToVisibleRegions(SequenceViewerManager context, Cancelable cancelable) {
        List<SelectedRegion> expanded = new ArrayList<SelectedRegion>();

        // A selection spanning all sequences but only part of the residues is split into one region per sequence
        if (sequenceInterval.getMin() == 0 && sequenceInterval.getMaxExclusive() == context.getSequenceCount()
                && context.isAlignmentView()
                && (residueInterval.getMin() > 0 || residueInterval.getMaxExclusive() < context.alignmentLength)) {
            // Tiled layout: each row of the tile layout is asked for the tile indices that cover
            // the residue range, and each index gets its own region with the full residue range.
            // Cancellation is checked every 10 rows, and a cancel returns an empty list, not the
            // regions built so far.
            if (context.options.isTiled()) {
                final int sequenceCount = context.tileLayout.size();
                for (int sn = 0; sn < sequenceCount; ++sn) {
                    if (sn % 10 == 0) {
                        if(cancelable.isCanceled()) {
                            return Collections.emptyList();
                        }
                    }
                    IntList displayTilesTimes = context.tileLayout.getTileIndices(sn, residueInterval.getMin(), residueInterval.getMaxExclusive());
                    for (int j = 0; j < displayTilesTimes.size(); j++) {
                        Interval ri = new Interval(displayTilesTimes.get(j));
                        expanded.add(new SelectedRegion(ri, residueInterval));
                    }
                }
            } else {
                // Untiled: cancellation is checked at every sequence index that is a multiple of
                // 1000, again discarding partial results.
                for (int sequenceIndex = sequenceInterval.getMin(); sequenceIndex < sequenceInterval.getMaxExclusive(); ++sequenceIndex) {
                    if (sequenceIndex % 1000 == 0) {
                        if(cancelable.isCanceled()) {
                            return Collections.emptyList();
                        }
                    }
                    final SequenceCharSequence visualizableSequence = context.sequences.getSequence(sequenceIndex);
                    // A sequence is kept when the residue range starts before its trailing gaps
                    // and ends after its leading gaps, meaning it overlaps the non-gap part.
                    // Example: with leading gaps of length 5 and trailing gaps starting at 50,
                    // [40, 60) is kept because 40 < 50 and 60 > 5, while [55, 60) fails because 55
                    // is not below 50.
                    if (residueInterval.getMin() < visualizableSequence.getTrailingGapsStartIndex()
                            && residueInterval.getMaxExclusive() > visualizableSequence.getLeadingGapsLength()) {
                        expanded.add(new SelectedRegion(new Interval(sequenceIndex), residueInterval));
                    } else if (context.getResidueOffset() > 0
                            && residueInterval.getMin() + context.getResidueOffset() < visualizableSequence.getTrailingGapsStartIndex()
                            && residueInterval.getMaxExclusive() + context.getResidueOffset() > visualizableSequence.getLeadingGapsLength()) {
                        // The else branch repeats the overlap test with the range shifted by the
                        // residue offset, and only when that offset is positive. The added region
                        // still holds the unshifted residue range.
                        expanded.add(new SelectedRegion(new Interval(sequenceIndex), residueInterval));
                    }
                }
            }
        } else {
            // Any other selection is returned as this single region. That covers selections not
            // spanning every sequence, views other than the alignment view, and ranges covering
            // the full alignment length.
            expanded.add(this);
        }
        return expanded;
    }
}
