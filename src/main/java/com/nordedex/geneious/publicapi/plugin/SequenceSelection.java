/*
 * Models a selection of residue ranges across sequences that are numbered through an ordered list
 * of documents, and resolves that numbering back to concrete sequences. A SequenceSelection holds
 * SelectionIntervals, and each one pairs a residue interval with a range of sequence indices. A
 * SequenceIndex counts only sequences of one sequence type and one document kind (single sequences
 * and lists, or alignments), and locateDocument walks the document list to find which document
 * holds a given index. getTotalSelection builds a selection over every matching sequence, using
 * the residue range 0 to Integer.MAX_VALUE, and clampToDocument turns that range into the real
 * document length. Serialization goes through toXML and the Element constructors, while fromXML is
 * refused.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Represents a selection of residues from a set of sequences or alignments.  Currently a SequenceSelection consists of 1 or more SelectionIntervals.
 * Each SelectionInterval represents a range of residues that were selected from 1 or more sequences.
 * SequenceSelection is effectively immutable.  There is no way to modify the intervals via public methods.
 */
public class SequenceSelection implements XMLSerializable {
    /**
     * Private copy of the intervals as passed in, in their original order. No code in this class
     * changes it after construction, which is what lets the lazy view below be cached.
     */
    private final List<SelectionInterval> intervals;
    /**
     * Either a filtered copy that leaves out the zero-length residue intervals, or the very same
     * list object as intervals when none were dropped. It is not final only because the
     * constructor may reassign it.
     */
    private List<SelectionInterval> nonZeroLengthIntervals;
    private final SequenceAnnotation annotation;
    /**
     * Null when the selection was built from plain intervals, or read from XML that has no
     * annotation. getAnnotationSequenceIndex throws in that case instead of returning null.
     */
    private final SequenceIndex annotationSequenceIndex;
    /**
     * True when no interval spans more than one sequence index. The lazy view uses it to map a
     * view position straight to a stored interval without walking the ranges.
     */
    private final boolean allSingleSequence;

    /**
     * Makes one pass over the intervals, computing both the single-sequence flag and the
     * non-zero-length subset at the same time.
     */
    private SequenceSelection(List<SelectionInterval> intervals, SequenceAnnotation annotation, SequenceIndex annotationSequenceIndex) {
        this.intervals = new ArrayList<SelectionInterval>(intervals);
        boolean hasZeroLengthInterval = false;
        nonZeroLengthIntervals = new ArrayList<SelectionInterval>(intervals.size());
        boolean allSingle = true;
        for (SelectionInterval i : intervals) {
            // A single interval that covers several sequences, such as a whole list from
            // getTotalSelection, is enough to force the lazy view to walk the ranges.
            if(i.getSequencesRange().getLength() > 1) {
                allSingle = false;
            }
            // An empty residue range is left out of nonZeroLengthIntervals but stays in intervals,
            // so both equals and toXML still see it.
            if(i.getResidueInterval().getLength() == 0) {
                hasZeroLengthInterval = true;
            }
            else {
                nonZeroLengthIntervals.add(i);
            }
        }
        allSingleSequence = allSingle;
        // When nothing was dropped, the copied list is shared instead of keeping a second,
        // identical list.
        if(!hasZeroLengthInterval) {
            nonZeroLengthIntervals = this.intervals;
        }
        this.annotation = annotation;
        this.annotationSequenceIndex = annotationSequenceIndex;
    }
    /**
     * @param intervals The intervals that will be made up by this SequenceSelection
     */
    public SequenceSelection(List<SelectionInterval> intervals) {
        // With no annotation, getAnnotation returns null and getAnnotationSequenceIndex throws
        // IllegalStateException.
        this(intervals, null, null);
    }

    /**
     * @param intervals The intervals that will be made up by this SequenceSelection
     */
    public SequenceSelection(SelectionInterval... intervals) {
        // Arrays.asList only wraps the array, but the delegated constructor copies its elements
        // into a new ArrayList, so later writes to the array have no effect on the selection.
        this(Arrays.asList(intervals));
    }

    /**
     *  A selection that covers an annotation on a sequence (and copies the annotation into the selection).
     *
     * @param sequenceIndex The index of the sequence (from a list of AnnotatedPluginDocuments) from which the annotation
     *      and corresponding selection was selected
     * @param annotation The annotation that this selection represents
     */
    public SequenceSelection(SequenceIndex sequenceIndex, SequenceAnnotation annotation) {
        // Java requires the delegating call to come first, so these null checks run only after the
        // intervals have been built from the arguments. The annotation is copied, so later changes
        // to the caller's annotation are not seen here.
        this(createIntervalsForIndex(annotation, sequenceIndex), new SequenceAnnotation(annotation), sequenceIndex);
        if(sequenceIndex == null) {
            throw new NullPointerException("sequenceIndex can't be null");
        }
        if(annotation == null) {
            throw new NullPointerException("annotation can't be null");
        }
    }

    @Deprecated
    public SequenceSelection(SequenceDocument sequence, SequenceAnnotation region) {
        // Ties every annotation interval directly to the given document object, and records the
        // annotation as taken from sequence index 0 of kind Sequence, with the document's own
        // sequence type.
        this(createIntervalsForDocument(region, sequence), new SequenceAnnotation(region), new SequenceIndex(0, SequenceUtilities.getSequenceType(sequence), SequenceDocumentType.Sequence));
    }

    /**
     * Produces one single-sequence interval per annotation interval, in the annotation's order and
     * all on the same index. For example, annotation intervals covering 10–20 and 30–40 give two
     * intervals, and the selected sequence count stays 1.
     */
    private static List<SelectionInterval> createIntervalsForIndex(SequenceAnnotation region, SequenceIndex sequenceIndex) {
        List<SelectionInterval> intervals = new ArrayList<SelectionInterval>();
        for(SequenceAnnotationInterval i : region.getIntervals()) {
            Interval it = i.asInterval();
            intervals.add(new SelectionInterval(sequenceIndex, it.getFrom(), it.getToExclusive()));
        }
        return intervals;
    }

    /**
     * Same mapping as createIntervalsForIndex, but it uses the deprecated constructor that stores
     * the document itself instead of a sequence index.
     */
    private static List<SelectionInterval> createIntervalsForDocument(SequenceAnnotation region, SequenceDocument sequence) {
        List<SelectionInterval> intervals = new ArrayList<SelectionInterval>();
        for(SequenceAnnotationInterval i : region.getIntervals()) {
            Interval it = i.asInterval();
            intervals.add(new SelectionInterval(it.getFrom(), it.getToExclusive(), sequence));
        }
        return intervals;
    }

    /**
     * Construct a new instance of SequenceSelection that contains all the same SelectionIntervals with zero length intervals removed.
     * It is recommended that before converting a SequenceSelection to a SequenceAnnotation, zero length intervals are removed and no exception
     * is thrown if only zero length intervals remain.
     *
     * @return A new instance of SequenceSelection.  This current SequenceSelection is unchanged.
     */
    public SequenceSelection withoutZeroLengthIntervals() {
        // An interval whose minimum equals its exclusive maximum is empty and is dropped. The
        // annotation and its sequence index are carried over unchanged.
        List<SelectionInterval> intervals = new LinkedList<SelectionInterval>();

        for (SequenceSelection.SelectionInterval interval : this.intervals) {
            if (interval.getMinResidue() != interval.getMaxResidue()) {
                intervals.add(interval);
            }
        }
        return new SequenceSelection(intervals, annotation, annotationSequenceIndex);
    }

    /**
     *
     * @return A copy of the annotation that this selection was constructed with without changes.  Returns null if this
     * SequenceSelection was not constructed directly using an annotation (such as in some old versions of Geneious).
     */
    public SequenceAnnotation getAnnotation() {
        return annotation;
    }

    /**
     *
     * @return The index of the sequence in the list of AnnotatedPluginDocuments passed to Operations from which the
     * annotation returned by getAnnotation() was selected.
     */
    public SequenceIndex getAnnotationSequenceIndex() {
        // Only selections built from an annotation with an index, or read from XML that has an
        // annotation, get past this check.
        if(annotationSequenceIndex == null) {
            throw new IllegalStateException("Can't call this on deserialized SequenceSelections from old versions");
        }
        return annotationSequenceIndex;
    }

    /**
     * @return The intervals that make up this SequenceSelection
     */
    @Deprecated
    public List<SelectionInterval> getIntervals() {
        // Returns the lazy view, with one element per selected sequence, rather than the stored
        // and possibly ranged intervals.
        return getIntervals(true);
    }

    /**
     * Built on the first lazy call and reused after that. Its size and contents depend only on the
     * intervals list, which is never modified.
     */
    private AbstractList<SelectionInterval> intervalsView = null;
    /**
     * @param lazyView if false an unmodifiable view of the stored intervals is returned
     * @return The intervals that make up this SequenceSelection.  This list will contain a SelectionIntervals with
     * one SequenceIndex for every sequence in the selection.  iteration over this list may be inefficient as
     * the selection is not stored as a list of SelectionIntervals with one sequence index for each sequence.
     */
    public List<SelectionInterval> getIntervals(boolean lazyView) {
        if(lazyView) {
            if(intervalsView != null) {
                return intervalsView;
            }
            // The total is computed once and captured, so size() does not re-sum the ranges on
            // every call.
            final int totalSequenceCount = getTotalSequenceCount();
            return intervalsView = new AbstractList<SelectionInterval>() {
                @Override
                public SelectionInterval get(int index) {
                    // Maps a view position to a stored interval and an offset within that
                    // interval's sequence range, then builds a new single-sequence interval that
                    // shares the original residue range.
                    int sequence = 0;
                    if(index < 0 || index >= size()) {
                        throw new IndexOutOfBoundsException("index="+index+" but expected in range 0->"+(size()-1));
                    }
                    // When every range holds at most one sequence, the view position is itself the
                    // stored interval's position and the offset is 0.
                    if(allSingleSequence) {
                        sequence = index;
                        index = 0;
                    } else {
                        //walk through the stored intervals until the one containing this index is reached
                        while(index >= intervals.get(sequence).getSequencesRange().getLength()) {
                            // For example, with ranges [3,5) and [7,8) and index 2: 2 ≥ 2, so
                            // index becomes 0 and sequence 1, and the walk stops because 0 < 1.
                            // The result is sequence index 7.
                            index -= intervals.get(sequence).getSequencesRange().getLength();
                            sequence++;
                        }
                    }
                    SelectionInterval i = intervals.get(sequence);
                    // The concrete sequence index is the range's minimum plus the offset left over
                    // from the walk.
                    int withSequence = i.getSequencesRange().getMin()+index;
                    SequenceIndex si = new SequenceIndex(withSequence, i.sequenceType, i.documentType);
                    return new SelectionInterval(si, i.getResidueInterval());
                }

                @Override
                public int size() {
                    return totalSequenceCount;
                }
            };
        } else {
            // These are the stored intervals, which may span many sequences, so calling
            // getSequenceIndex on them can throw.
            return Collections.unmodifiableList(intervals);
        }
    }

    public List<SelectionInterval> getNonZeroLengthIntervals() {
        // Wraps the list computed in the constructor, which is the same object as intervals when
        // none was zero length.
        return Collections.unmodifiableList(nonZeroLengthIntervals);
    }

    /**
     * @return the number of distinct sequences (from a list of documents passed to operations) that are part of this selection.
     */
    public int getSelectedSequenceCount() {
        // Fast path for a single interval: its range length is the count, with no walk through the
        // view.
        if(intervals.size() == 1) {
            return intervals.get(0).getSequencesRange().getLength();
        }
        // A set is needed because several intervals can name the same sequence. An annotation with
        // two intervals on one sequence gives two view elements but a count of 1.
        return getSelectedSequenceIndices().size();

    }

    /**
     * Sums the range lengths and counts a sequence again each time it appears, so this equals the
     * lazy view's size and not the distinct count.
     */
    int getTotalSequenceCount() {
        int totalSequenceCount = 0;
        for(SelectionInterval i : intervals) {
            totalSequenceCount += i.getSequencesRange().getLength();
        }
        return totalSequenceCount;
    }

    /**
     * @return the set of SequenceDocument instances that this SequenceSelection makes reference to (sequences in a list or alignment are returned separately)
     */
    @Deprecated
    public Set<SequenceDocument> getSelectedSequences() {
        // LinkedHashSet keeps the order in which documents are first met in the lazy view and
        // drops repeats.
        Set<SequenceDocument> sequences = new LinkedHashSet<SequenceDocument>();
        for (SelectionInterval interval : getIntervals(true)) {
            sequences.add(interval.getSequence());
        }
        return sequences;
    }


    public Set<SequenceIndex> getSelectedSequenceIndices() {
        Set<SequenceIndex> indices = new LinkedHashSet<SequenceIndex>();
        // Each element of the lazy view covers exactly one sequence, so getSequenceIndex does not
        // throw here. The set keeps first-seen order and removes repeats.
        for(SelectionInterval i : getIntervals(true)) {
            indices.add(i.getSequenceIndex());
        }
        return indices;
    }

    /**
     * @return an List of new sequences corresponding to the selected intervals
     */
    @Deprecated
    public List<DefaultSequenceDocument> extractIntervals() {
        List<DefaultSequenceDocument> subsequences = new ArrayList<DefaultSequenceDocument>();
        // Produces one extracted document per lazy-view element, in view order, so a sequence
        // selected in two intervals yields two documents.
        for (SelectionInterval interval : getIntervals(true)) {
            DefaultSequenceDocument derivedSequence = SequenceExtractionUtilities.extractIntervals(interval.getSequence(), interval.getResidueInterval());
            subsequences.add(derivedSequence);
        }
        return subsequences;
    }

    /**
     * Represents a list of residues from 1 or more sequences or alignments
     * <b>Note</b>The interval <i>may</i> be empty.
     */
    public static final class SelectionInterval {
        /**
         * Range of residue positions. The getters expose it both as from and exclusive to, and as
         * min and exclusive max.
         */
        private final Interval residueInterval;
        /**
         * Set only by the deprecated document-based constructor and null otherwise. It takes part
         * in equals and hashCode but is never written to XML.
         */
        private final SequenceDocument sequence;
        /**
         * Range of sequence indices in the numbering that SequenceIndex uses, covering a single
         * index or a block such as a whole list or alignment.
         */
        private final Interval sequencesRange;
        private final SequenceType sequenceType;
        private final SequenceDocumentType documentType;
        /**
         * Read only by the assertion in clampToDocument. A negative start is clamped to 0 whether
         * or not the assertion runs.
         */
        static boolean strictBounds = true;

        /**
         * Fits the residue range to a real document. The range counts as circular only if the
         * document is circular and all documents of this type and kind hold exactly one sequence
         * between them. For example, with a non-circular document of length 100, 90–120 becomes
         * 90–100. A circular range is returned unchanged and may run past the end.
         */
        Interval clampToDocument(List<AnnotatedPluginDocument> allDocs, SequenceDocument document) {
            boolean circular = document.isCircular() && SequenceSelection.getTotalSelection(allDocs, getSequenceType(), getSequenceDocumentType()).getSelectedSequenceCount() == 1;
            int from = this.getMinResidue();
            int to = this.getMaxResidue();
            int docLength = document.getSequenceLength();

            // 0 to Integer.MAX_VALUE is the whole-sequence marker from getTotalSelection. It
            // always maps to the full length, even for circular documents.
            if(from == 0 && to == Integer.MAX_VALUE) {
                return new Interval(0, docLength);
            }
            if(!circular) {
                // The assertion is checked only when the JVM runs with assertions enabled, and it
                // is skipped when strictBounds is false.
                assert !strictBounds || from >= 0;
                if(from < 0) {
                    from = 0;
                }
                if(to > docLength) {
                    to = docLength;
                }
            }
            return new Interval(from, to);
        }

        @Deprecated
        public SelectionInterval(int min, int maxExlusive, SequenceDocument sequence) {
            // The arguments are a start and an exclusive end, and the document is kept in the
            // sequence field.
            this(new Interval(min, maxExlusive), sequence);
        }

        public SelectionInterval(SequenceIndex index, int from, int toExclusive) {
            // The arguments are a start and an exclusive end on one indexed sequence, with no
            // document attached.
            this(index, new Interval(from, toExclusive));
        }

        /**
         * The general form, which can cover a range of sequences. The type and kind apply to every
         * index in sequencesRange.
         */
        public SelectionInterval(Interval residueRange, Interval sequencesRange, SequenceType sequenceType, SequenceDocumentType documentType) {
            this.residueInterval = residueRange;
            this.sequencesRange = sequencesRange;
            this.sequenceType = sequenceType;
            this.documentType = documentType;
            this.sequence = null;
        }

        @Deprecated
        public SelectionInterval(Interval residueInterval, SequenceDocument sequence) {
            this.residueInterval = residueInterval;
            this.sequence = sequence;
            // The document's own sequence type is taken, and the kind is always Sequence.
            this.sequencesRange = new Interval(Integer.MIN_VALUE);
            this.sequenceType = SequenceUtilities.getSequenceType(sequence);
            this.documentType = SequenceDocumentType.Sequence;
        }

        public SelectionInterval(SequenceIndex index, Interval residueInterval) {
            this.residueInterval = residueInterval;
            // The range is built from the single index, and getSequenceIndex later reads it back
            // through the range's minimum.
            this.sequencesRange = new Interval(index.getSequenceIndex());
            this.sequenceType = index.getSequenceType();
            this.documentType = index.getSequenceDocumentType();
            this.sequence = null;
        }

        public int getFromResidue() {
            return residueInterval.getFrom();
        }

        public int getToResidue() {
            return residueInterval.getToExclusive();
        }

        @Deprecated
        public SequenceDocument getSequence() {
            return sequence;
        }

        /**
         * @return the index of this sequence from list of sequences passed to Operations
         */
        public SequenceIndex getSequenceIndex() {
            // Ranged intervals, such as those getTotalSelection makes for lists and alignments,
            // have no single index. Callers should use getSequenceIndices or the lazy view from
            // getIntervals(true) instead.
            if(sequencesRange.getLength() != 1) {
                throw new IllegalStateException("getSequenceIndex shouldn't be called on ranged SelectionIntervals. length="+sequencesRange.getLength());
            }

            // A new SequenceIndex is built on each call, so its constructor checks run again here.
            return new SequenceIndex(sequencesRange.getMin(), sequenceType, documentType);
        }

        /**
         * Unlike {@link #getSequenceIndex} this will never return a multi-value index
         *
         * @return a list of indices corresponding to the range in the sequencesRange interval
         */
        public List<SequenceIndex> getSequenceIndices() {
            // Built on demand from sequencesRange, with a new SequenceIndex for each get. For
            // example, the range [4,7) yields indices 4, 5 and 6.
            return new AbstractList<SequenceIndex>() {
                @Override
                public SequenceIndex get(int index) {
                    if(index < 0 || index >= size()) {
                        throw new IndexOutOfBoundsException("index="+index+" but expected in range 0->"+(size()-1));
                    }
                    int withSequence = sequencesRange.getMin()+index;
                    return new SequenceIndex(withSequence, sequenceType, documentType);
                }

                @Override public int size() {
                    return sequencesRange.getLength();
                }
            };
        }

        /**
         * An interval representing a list of the indices of the sequences (from a list of AnnotatedPluginDocuments)
         * within the given document that this interval refers to. This is either an index or an alignment or a
         * list of sequences or an index within a sequence
         *
         * @return an Interval representing the sequence index
         * <ul>
         * <li> For a Sequence its a value representing its array index </li>
         * <li> For an alignment it represents a range of sequences in the alignment</li>
         * </ul>
         */
        public Interval getSequencesRange() {
            // The returned Interval is the stored object itself, not a copy.
            return sequencesRange;
        }

        public SequenceType getSequenceType() {
            return sequenceType;
        }

        public SequenceDocumentType getSequenceDocumentType() {
            return documentType;
        }

        public int getMinResidue() {
            return residueInterval.getMin();
        }

        public int getMaxResidue() {
            return residueInterval.getMaxExclusive();
        }

        public Interval getResidueInterval() {
            return residueInterval;
        }

        /**
         * Prints all five fields, including the deprecated document.
         */
        @Override public String toString() {
            return "SelectionInterval{" +
                    "residueInterval=" + residueInterval +
                    ", sequence=" + sequence +
                    ", sequenceInterval=" + sequencesRange +
                    ", sequenceType=" + sequenceType +
                    ", sequenceDocumentType=" + documentType +
                    '}';
        }

        /**
         * Compares all five fields, so two intervals with the same indices and residues differ if
         * only one holds a document. An interval read back from XML has no document.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectionInterval that = (SelectionInterval) o;

            if (residueInterval != null ? !residueInterval.equals(that.residueInterval) : that.residueInterval != null) {
                return false;
            }
            if (sequence != null ? !sequence.equals(that.sequence) : that.sequence != null) return false;
            if (documentType != that.documentType) return false;
            if (sequencesRange != null ? !sequencesRange.equals(that.sequencesRange) : that.sequencesRange != null) {
                return false;
            }
            if (sequenceType != null ? !sequenceType.equals(that.sequenceType) : that.sequenceType != null) {
                return false;
            }

            return true;
        }

        /**
         * Uses the same five fields as equals, so equal intervals produce equal hash codes.
         */
        @Override public int hashCode() {
            int result = residueInterval != null ? residueInterval.hashCode() : 0;
            result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
            result = 31 * result + (sequencesRange != null ? sequencesRange.hashCode() : 0);
            result = 31 * result + (sequenceType != null ? sequenceType.hashCode() : 0);
            result = 31 * result + (documentType != null ? documentType.hashCode() : 0);
            return result;
        }

        /**
         * The document is not written. Any sequence type other than nucleotide is written as
         * "false" and read back as amino acid.
         */
        public Element toXML() {
            Element rootElement = new Element("XMLSerialisableRootElement");
            rootElement.addContent(residueInterval.toXML().setName("interval"));
            rootElement.addContent(sequencesRange.toXML().setName("sequenceInterval"));
            rootElement.setAttribute("isNucleotide", sequenceType == SequenceType.NUCLEOTIDE ? "true" : "false");
            rootElement.setAttribute("isAlignment", documentType == SequenceDocumentType.Alignment ? "true" : "false");
            return rootElement;
        }

        /**
         * Accepts either an index child holding a single SequenceIndex, or the sequenceInterval
         * child with the two boolean attributes that toXML writes.
         */
        public SelectionInterval(Element rootElement) throws XMLSerializationException {
            residueInterval = new Interval(rootElement.getChild("interval"));

            Element indexElement = rootElement.getChild("index");
            if(indexElement != null) {
                SequenceIndex index = new SequenceIndex(indexElement);
                // In this form the sequence type and kind come from the nested index element, not
                // from attributes on the root.
                sequencesRange = new Interval(index.getSequenceIndex());
                sequenceType = index.getSequenceType();
                documentType = index.getSequenceDocumentType();
            }
            else {
                sequencesRange = new Interval(rootElement.getChild("sequenceInterval"));
                // If an attribute is absent, JDOM's getAttributeValue returns null and the equals
                // call throws NullPointerException.
                sequenceType = rootElement.getAttributeValue("isNucleotide").equals("true") ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                documentType = rootElement.getAttributeValue("isAlignment").equals("true") ? SequenceDocumentType.Alignment : SequenceDocumentType.Sequence;
            }
            // XML does not carry the document, so a deserialized interval never has one.
            sequence = null;
        }
    }

    @Override
    public String toString() {
        // Uses "}," as the join separator and wraps the whole thing in braces, for example
        // {a},{b}. The annotation is appended only when present.
        return "{" + StringUtilities.join("},", intervals) + "}" + (annotation == null ? "" : ",annotation:"+annotation.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceSelection that = (SequenceSelection) o;

        if (annotation != null ? !annotation.equals(that.annotation) : that.annotation != null) return false;
        if (intervals != null ? !intervals.equals(that.intervals) : that.intervals != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal selections produce equal hash codes.
        int result = intervals != null ? intervals.hashCode() : 0;
        result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
        return result;
    }

    @Override
    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        if(annotation != null) {
            rootElement.addContent(annotation.toXML().setName("annotation"));
            if(annotationSequenceIndex != null) {
                rootElement.addContent(annotationSequenceIndex.toXML().setName("annotationSequenceIndex"));
            }
        }
        for(SelectionInterval s : intervals) {
            rootElement.addContent(s.toXML().setName("interval"));
        }
        return rootElement;
    }

    /**
     * An index to identify a sequence from an ordered list of AnnotatedPluginDocuments passed to Operations.
     * The sequences in the list can either belong to a SequenceDocument, SequenceListDocument or AlignmentSequenceDocument
     * instances.  Sequences in a list of document take their indexes in the order the documents were passed in to
     * an Operation.  Within those documents indexes are based on their order in the lists of sequences (for
     * SequenceListDocument and AlignmentDocument instances).
     */
    public static class SequenceIndex {
        /**
         * Position among the sequences of this type and kind, counted across the whole document
         * list, with -1 meaning the consensus of an alignment. locateDocument later rebases it to
         * a position inside one document.
         */
        private final int index;
        private final SequenceType sequenceType;
        private final SequenceDocumentType documentType;

        /**
         * See {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex}
         * @param index -1 for the consensus sequence of an alignment. 0...n -1 for sequences or alignments
         * @param sequenceType either Nucleotide or AminoAcid (cannot be CODON)
         * @param sequenceDocumentType Sequence or Alignment
         */
        public SequenceIndex(int index, SequenceType sequenceType, SequenceDocumentType sequenceDocumentType) {
            // These checks cover every instance built through this constructor. The XML
            // constructor below skips them.
            if(sequenceType == null) {
                throw new IllegalArgumentException("null sequenceType");
            }
            if(sequenceType == SequenceType.CODON) {
                throw new IllegalArgumentException("SequenceType.CODON not supported");
            }
            if(sequenceDocumentType == null) {
                throw new IllegalArgumentException("null sequenceDocumentType");
            }
            if(index < -1) {
                throw new IllegalArgumentException("Invalid sequenceIndex: "+index);
            }
            // -1 is accepted only together with the Alignment kind.
            if(index < 0 && sequenceDocumentType == SequenceDocumentType.Sequence) {
                throw new IllegalArgumentException("sequenceIndex==-1 is only valid for alignments to represent the consensus sequence");
            }
            this.index = index;
            this.sequenceType = sequenceType;
            this.documentType = sequenceDocumentType;
        }

        /**
         *
         * @return The index of the sequence for the given sequence type in the list of AnnotatedPluginDocuments, OR
         * the index of the sequence for the given sequence type within the alignment corresponding to this index.  Note
         * that for alignments the index takes on the same meaning as Interval.getSequencesRange().
         */
        public int getSequenceIndex() {
            return index;
        }

        public SequenceType getSequenceType() {
            return sequenceType;
        }

        public SequenceDocumentType getSequenceDocumentType() {
            return documentType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SequenceIndex that = (SequenceIndex) o;

            if (index != that.index) return false;
            if (documentType != that.documentType) return false;
            if (!sequenceType.equals(that.sequenceType)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals.
            int result = index;
            result = 31 * result + sequenceType.hashCode();
            result = 31 * result + documentType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "index=" + index + " type=" + sequenceType + " docType=" + documentType;
        }

        public SequenceIndex(Element rootElement) throws XMLSerializationException {
            // No range checks are applied here. A non-numeric attribute makes parseInt throw
            // NumberFormatException, and a missing boolean attribute makes equals throw
            // NullPointerException.
            index = Integer.parseInt(rootElement.getAttributeValue("index"));
            sequenceType = rootElement.getAttributeValue("isNucleotide").equals("true") ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
            documentType = rootElement.getAttributeValue("isAlignment").equals("true") ? SequenceDocumentType.Alignment : SequenceDocumentType.Sequence;
        }

        public Element toXML() {
            // Writes the same three attributes that the Element constructor reads back.
            Element rootElement = new Element("XMLSerialisableRootElement");
            rootElement.setAttribute("index", "" + index);
            rootElement.setAttribute("isNucleotide", sequenceType == SequenceType.NUCLEOTIDE ? "true" : "false");
            rootElement.setAttribute("isAlignment", documentType == SequenceDocumentType.Alignment ? "true" : "false");
            return rootElement;
        }

        /**
         * Gets the sequence from the SequenceDocument, SequenceListDocument or AlignmentDocument
         *
         * @param documents List of documents come from
         * @return The sequence that this index refers to
         */
        public SequenceDocument getSequence(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
            // locateDocument gives the document's position and an index rebased to count only
            // inside that document. The checks then choose how to pull the sequence out of it. For
            // example, local index 2 in a nucleotide list returns the third nucleotide sequence.
            DocumentIndexAndSequenceIndex temp = locateDocument(documents);
            SequenceSelection.SequenceIndex sequenceIndex = temp.getSequenceIndex();
            SequenceDocumentType docType = sequenceIndex.getSequenceDocumentType();
            AnnotatedPluginDocument annotatedPluginDocument = documents.get(temp.getDocumentIndex());
            if(DocumentType.isSequence(annotatedPluginDocument) && docType == SequenceDocumentType.Sequence) {
                return (SequenceDocument) annotatedPluginDocument.getDocument();
            }
            if(DocumentType.isSequenceList(annotatedPluginDocument) && docType == SequenceDocumentType.Sequence) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)annotatedPluginDocument.getDocument();
                // The local index counts only sequences of this type, so it is applied to the list
                // of that type alone.
                return  (sequenceIndex.getSequenceType() == SequenceType.NUCLEOTIDE
                            ? sequenceListDocument.getNucleotideSequences()
                            : sequenceListDocument.getAminoAcidSequences()).get(sequenceIndex.getSequenceIndex());
            }
            if(DocumentType.isAlignment(annotatedPluginDocument) && docType == SequenceDocumentType.Alignment) {
                SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) annotatedPluginDocument.getDocument();
                return sequenceAlignmentDocument.getSequence(sequenceIndex.getSequenceIndex());
            }
            // Reached only if these checks disagree with the ones locateDocument used to accept
            // the document.
            throw new IllegalStateException("should not be here - this error state should have been thrown already");
        }

        /**
         * Gets the sequence from the SequenceDocument, SequenceListDocument or AlignmentDocument
         *
         * @param documents PluginDocument objects come in the Operation arguments
         * @return The sequence that this index refers to
         */
        public SequenceDocument getSequenceFromPluginDocuments(List<PluginDocument> documents) {
            // Same dispatch as getSequence, but on loaded documents. The position is found through
            // locatePluginDocument, which counts from the sequence lists themselves instead of
            // from document fields.
            DocumentIndexAndSequenceIndex temp = locatePluginDocument(documents);
            SequenceSelection.SequenceIndex sequenceIndex = temp.getSequenceIndex();
            SequenceDocumentType docType = sequenceIndex.getSequenceDocumentType();
            PluginDocument pluginDocument = documents.get(temp.getDocumentIndex());
            if(DocumentType.isSequence(pluginDocument) && docType == SequenceDocumentType.Sequence) {
                return (SequenceDocument) pluginDocument;
            }
            if(DocumentType.isSequenceList(pluginDocument) && docType == SequenceDocumentType.Sequence) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)pluginDocument;
                return  (sequenceIndex.getSequenceType() == SequenceType.NUCLEOTIDE
                            ? sequenceListDocument.getNucleotideSequences()
                            : sequenceListDocument.getAminoAcidSequences()).get(sequenceIndex.getSequenceIndex());
            }
            if(DocumentType.isAlignment(pluginDocument) && docType == SequenceDocumentType.Alignment) {
                SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) pluginDocument;
                return sequenceAlignmentDocument.getSequence(sequenceIndex.getSequenceIndex());
            }
            throw new IllegalStateException("should not be here - this error state should have been thrown already");
        }

        /**
         * @return Index of the document (from a list of AnnotatedPluginDocuments) in which this sequence is contained.
         * In the case of alignments, this is the document
         */
        public int getContainingDocumentIndex(List<AnnotatedPluginDocument> allDocuments) {
            // Throws SelectionWrongForDocumentsException when no document holds this index.
            DocumentIndexAndSequenceIndex temp = locateDocument(allDocuments);
            return temp.getDocumentIndex();
        }

        /**
         * Walks the documents, subtracting the number of matching sequences each one holds until
         * the remaining index falls inside one. For example, with [nucleotide seq, nucleotide list
         * of 3, protein seq, nucleotide seq], index 4 gives 3, then 0 after the list, skips the
         * protein, and is found at document 3 with local index 0. Counts come from document
         * fields, so no document is loaded.
         */
        final DocumentIndexAndSequenceIndex locateDocument(List<AnnotatedPluginDocument> documents) {
            int currentSequenceIndex = index;
            int i = 0;
            boolean found = false;

            for (; i<documents.size(); i++) {
                AnnotatedPluginDocument document = documents.get(i);
                Class documentClass = document.getDocumentClass();
                if(SequenceDocument.class.isAssignableFrom(documentClass) && documentType == SequenceDocumentType.Sequence) {
                    // A single sequence counts as nucleotide only if its class is a
                    // NucleotideSequenceDocument. Any other sequence class counts as amino acid.
                    SequenceType sequenceType = NucleotideSequenceDocument.class.isAssignableFrom(documentClass) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                    if(sequenceType != this.sequenceType) {
                        continue;
                    }
                    if(currentSequenceIndex == 0) {
                        found = true;
                        break;
                    }
                    currentSequenceIndex--;
                }
                if(SequenceListDocument.class.isAssignableFrom(documentClass) && documentType == SequenceDocumentType.Sequence) {
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        // A list can hold both types. Only the count for this index's type is
                        // subtracted, and a missing count field counts as 0.
                        int count = getSequenceCountField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                    if(sequenceType == SequenceType.AMINO_ACID) {
                        int count = getSequenceCountField(document, DocumentField.PROTEIN_SEQUENCE_COUNT);
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                }
                if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass) && documentType == SequenceDocumentType.Alignment) {
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        int count = getSequenceCountField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                        // Index -1 matches the first alignment document in the list, whatever its
                        // content, before any count is checked.
                        if(currentSequenceIndex == -1) {
                            found = true;
                            break;
                        }
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                    if(sequenceType == SequenceType.AMINO_ACID) {
                        int count = getSequenceCountField(document, DocumentField.PROTEIN_SEQUENCE_COUNT);
                        if(currentSequenceIndex == -1) {
                            found = true;
                            break;
                        }
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                }
            }
            if(found) {
                // The returned index is now local to document i and keeps the same type and kind.
                return new DocumentIndexAndSequenceIndex(i, new SequenceIndex(currentSequenceIndex, sequenceType, documentType));
            }
            String message = "This selection index doesn't apply to these documents: "+toString()+" #documents="+documents.size();
            // Document classes are listed only for fewer than 20 documents, which keeps the
            // message short.
            if(documents.size() < 20) {
                List<Class> classes = new ArrayList<Class>();
                for(AnnotatedPluginDocument d : documents) {
                    classes.add(d.getDocumentClass());
                }
                message += " classes=" + classes;
            }
            // For a lone alignment, its actual sequence count is added. This loads the document,
            // and a failure while loading is noted in the message instead of being thrown.
            if(documents.size() == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documents.get(0).getDocumentClass())) {
                try {
                    message += " #seqs="+((SequenceAlignmentDocument)documents.get(0).getDocument()).getNumberOfSequences();
                } catch (DocumentOperationException ex) {
                    message += " (exception in getting plugin document: "+ex.getMessage()+")";
                }
            }
            throw new SelectionWrongForDocumentsException(message, documents);
        }

        /**
         * An inner, non-static class, so each instance is tied to the SequenceIndex that failed
         * and returns it from getSequenceIndex. The constructors copy the document list.
         */
        public class SelectionWrongForDocumentsException extends IllegalArgumentException {

            private SelectionWrongForDocumentsException(List<AnnotatedPluginDocument> documents) {
                super();
                this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
            }

            private SelectionWrongForDocumentsException(String s, List<AnnotatedPluginDocument> documents) {
                super(s);
                this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
            }

            private SelectionWrongForDocumentsException(String message, Throwable cause, List<AnnotatedPluginDocument> documents) {
                super(message, cause);
                this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
            }

            private SelectionWrongForDocumentsException(Throwable cause, List<AnnotatedPluginDocument> documents) {
                super(cause);
                this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
            }

            public SequenceIndex getSequenceIndex() {
                return SequenceIndex.this;
            }

            public List<AnnotatedPluginDocument> getDocuments() {
                return documents;
            }

            private List<AnnotatedPluginDocument> documents;
        }

        /**
         * The same walk as locateDocument, but it counts from the loaded documents. For
         * alignments, getNumberOfSequences is used for both types. On failure it throws a plain
         * IllegalArgumentException that has no class list.
         */
        private DocumentIndexAndSequenceIndex locatePluginDocument(List<PluginDocument> documents) {
            int currentSequenceIndex = index;
            int i = 0;
            boolean found = false;

            for (; i<documents.size(); i++) {
                PluginDocument document = documents.get(i);
                Class documentClass = document.getClass();
                if(SequenceDocument.class.isAssignableFrom(documentClass) && documentType == SequenceDocumentType.Sequence) {
                    SequenceType sequenceType = NucleotideSequenceDocument.class.isAssignableFrom(documentClass) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                    if(sequenceType != this.sequenceType) {
                        continue;
                    }
                    if(currentSequenceIndex == 0) {
                        found = true;
                        break;
                    }
                    currentSequenceIndex--;
                }
                if(SequenceListDocument.class.isAssignableFrom(documentClass) && documentType == SequenceDocumentType.Sequence) {
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        int count = ((SequenceListDocument)document).getNucleotideSequences().size();
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                    if(sequenceType == SequenceType.AMINO_ACID) {
                        int count = ((SequenceListDocument)document).getAminoAcidSequences().size();
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                }
                if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass) && documentType == SequenceDocumentType.Alignment) {
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        int count = ((SequenceAlignmentDocument)document).getNumberOfSequences();
                        if(currentSequenceIndex == -1) {
                            found = true;
                            break;
                        }
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                    if(sequenceType == SequenceType.AMINO_ACID) {
                        int count = ((SequenceAlignmentDocument)document).getNumberOfSequences();
                        if(currentSequenceIndex == -1) {
                            found = true;
                            break;
                        }
                        if(currentSequenceIndex < count) {
                            found = true;
                            break;
                        }
                        currentSequenceIndex -= count;
                    }
                }
            }
            if(found) {
                return new DocumentIndexAndSequenceIndex(i, new SequenceIndex(currentSequenceIndex, sequenceType, documentType));
            }
            throw new IllegalArgumentException("This selection index doesn't apply to these documents: "+toString()+" #documents="+documents.size());
        }

        /**
         * Pairs the position of the containing document in the list with the SequenceIndex rebased
         * to count within that document.
         */
        class DocumentIndexAndSequenceIndex {
            public DocumentIndexAndSequenceIndex(int documentIndex, SequenceIndex sequenceIndex) {
                this.documentIndex = documentIndex;
                this.sequenceIndex = sequenceIndex;
            }

            public int getDocumentIndex() {
                return documentIndex;
            }

            public SequenceIndex getSequenceIndex() {
                return sequenceIndex;
            }

            private int documentIndex;
            private SequenceIndex sequenceIndex;
        }

    }

    /**
     * A missing or non-Integer value trips the assertion when assertions are enabled. Otherwise it
     * counts as 0, so the document adds no sequences to the numbering.
     */
    static int getSequenceCountField(AnnotatedPluginDocument document, DocumentField countField) {
        Object count = document.getFieldValue(countField);
        if(count instanceof Integer) {
            return (Integer)count;
        }
        assert false;
        return 0;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        // Every field is final, so a selection can only be read from XML through the Element
        // constructor.
        throw new UnsupportedOperationException("Use the constructor instead");
    }
    /**
     * The helpers read the intervals, the annotation and the annotation index in turn. When the
     * index element is absent, the intervals are parsed a second time.
     */
    public SequenceSelection(Element rootElement) throws XMLSerializationException {
        this(readIntervalsFromXML(rootElement), readAnnotationFromXML(rootElement),
                readAnnotationSequenceIndexFromXML(rootElement));
    }

    private static SequenceIndex readAnnotationSequenceIndexFromXML(Element rootElement) throws XMLSerializationException {
        // With no annotation, there is no annotation index either, and getAnnotationSequenceIndex
        // will throw.
        if(rootElement.getChild("annotation") == null) {
            //as was the case in old versions
            return null;
        }
        Element annotationSeqIndex = rootElement.getChild("annotationSequenceIndex");
        if(annotationSeqIndex == null) {
            /*
            if we can, assume it refers to the first selection interval, even though that may not be the interval the
            annotation was originally selected from.
             */
            List<SelectionInterval> intervals = readIntervalsFromXML(rootElement);
            if(!intervals.isEmpty()) {
                // If the first stored interval covers more than one sequence, getSequenceIndex
                // throws IllegalStateException and deserialization fails.
                return intervals.get(0).getSequenceIndex();
            }
            return null;
        }
        return new SequenceIndex(annotationSeqIndex);
    }

    private static SequenceAnnotation readAnnotationFromXML(Element rootElement) throws XMLSerializationException {
        Element annotationElement = rootElement.getChild("annotation");
        if(annotationElement != null) {
            return new SequenceAnnotation(annotationElement);
        }
        return null;
    }

    private static List<SelectionInterval> readIntervalsFromXML(Element rootElement)
            throws XMLSerializationException {
        // The cast is unchecked because JDOM's getChildren returns a raw List. Only children named
        // "interval" are read, in document order.
        List<Element> elements = (List<Element>)rootElement.getChildren("interval");
        List<SelectionInterval> result = new ArrayList<SelectionInterval>();
        for(Element element : elements) {
            result.add(new SelectionInterval(element));
        }
        return result;
    }

    public enum SequenceDocumentType {
        /**
         * Sequence covers single sequences and sequence lists, and Alignment covers alignment
         * documents. A SequenceIndex only counts documents of its own kind.
         */
        Sequence, Alignment;
    }

    /**
     * Numbers sequences in the same order that locateDocument walks, giving one interval per
     * single sequence and one ranged interval per list or alignment. For example, [nucleotide seq,
     * nucleotide list of 3, nucleotide seq] with NUCLEOTIDE and Sequence gives index 0, range
     * [1,4) and index 4, for a total count of 5.
     */
    public static SequenceSelection getTotalSelection(List<AnnotatedPluginDocument> sequences, SequenceType type, SequenceDocumentType documentType) {
        List<SelectionInterval> allIntervals = new LinkedList<SelectionInterval>();
        int currentIndex = 0;
        for(AnnotatedPluginDocument document : sequences) {
            if(DocumentType.isSequence(document) && documentType == SequenceDocumentType.Sequence &&
                    (DocumentType.isNucleotideSequence(document) && type == SequenceType.NUCLEOTIDE || DocumentType.isAminoAcidSequence(document) && type == SequenceType.AMINO_ACID) ) {
                // The residue range 0 to Integer.MAX_VALUE marks the whole sequence, and
                // clampToDocument maps it to the real length.
                allIntervals.add(new SelectionInterval(new SequenceIndex(currentIndex++, type, documentType), 0, Integer.MAX_VALUE));
            }
            if((DocumentType.isSequenceList(document) && documentType == SequenceDocumentType.Sequence) ||
                (DocumentType.isAlignment(document) && documentType == SequenceDocumentType.Alignment)) {
                int nucleotide = getSequenceCountField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                // A zero count adds no interval and does not move currentIndex, so empty lists
                // leave the numbering unchanged.
                if(type == SequenceType.NUCLEOTIDE && nucleotide > 0) {
                    allIntervals.add(
                            new SelectionInterval(
                                    new Interval(0, Integer.MAX_VALUE),
                                    new Interval(currentIndex, currentIndex+nucleotide), type, documentType)           );
                    currentIndex+=nucleotide;
                }
                // For alignments the amino acid count also comes from a document field, which is
                // read even when the type is nucleotide.
                int protein = getSequenceCountField(document, DocumentField.PROTEIN_SEQUENCE_COUNT);
                if(type == SequenceType.AMINO_ACID && protein > 0) {
                    allIntervals.add(
                            new SelectionInterval(
                                    new Interval(0, Integer.MAX_VALUE),
                                    new Interval(currentIndex, currentIndex + protein), type, documentType)           );
                    currentIndex+= protein;
                }
            }
        }
        // Goes through the list constructor, so there is no annotation and
        // getAnnotationSequenceIndex will throw.
        return new SequenceSelection(allIntervals);
    }
}
