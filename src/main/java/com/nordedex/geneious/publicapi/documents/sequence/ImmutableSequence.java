package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A sequence that is immutable after creation.
 * <p>
 * Instances of this type are more compact and faster to construct than standard sequences.
 * </p><p>
 * Sequence metadata such as annotations or sequence history properties are not supported.
 * </p><p>
 * Use {@link #createImmutableSequence} or {@link Builder} to create instances.
 * </p> 
 */

public abstract class ImmutableSequence extends SequenceCharSequence implements SequenceDocument{

    /**
     * Delegates entirely to ImmutableSequenceManager; this overload does not check whether the
     * document holds information that an ImmutableSequence cannot store.
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument clone, boolean reuseIfPossible) {
        return ImmutableSequenceManager.createImmutableSequence(clone, reuseIfPossible);
    }

    /**
     * Create an ImmutableSequence as a copy of the given sequence, but only if the given sequence contains only
     * information that can be stored in an ImmutableSequence.
     * <p/>
     * Currently this includes name, sequence, leading and trailing gaps, quality graph.
     * It does NOT include other information such as annotations etc.
     *
     * @param doc The document to copy as an ImmutableSequence
     * @return A new ImmutableSequence, or null if the sequence cannot be copied
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument doc) {
        // Only documents with nothing beyond storable information are copied, so a null result
        // means some information would have been lost.
        if (ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(doc)) {
            return createImmutableSequence(doc, false);
        }
        return null;
    }
    
    ImmutableSequence() {
    	
    }
    
    public abstract int getLeadingTrimLength();

    public abstract int getTrailingTrimLength();
    
    @Override
    public abstract ImmutableSequence insert(final int insertPosition, final CharSequence newSequenceData);
    
    @Override
    public abstract ImmutableSequence delete(final int deletionFrom, final int deletionTo);
    
    public abstract ImmutableSequence withTrimLengths(int leadingTrimLength, final int trailingTrimLength);
    
    public abstract ImmutableSequence insertGaps(int position, int length, int[] geneiousGraphValues, int[] chromatogramSegments);
    
    public abstract ImmutableSequence removeGaps();

    public abstract ImmutableSequence createCopyWithNewName(String name);

    public abstract ImmutableSequence createCopyWithNameSuffix(String nameSuffix);

    public abstract boolean isReversed();

    public abstract ImmutableSequence reverseComplement();

    public abstract ImmutableSequence reverse();

    public abstract ImmutableSequence asDna();

    public abstract ImmutableSequence asRna();

    public abstract int getCharAndQualityAtIgnoringEndGaps(int pos);

    /**
     * Extract the characters and qualities in the [start, stop) range
     * and put them into the arrays at the given offset.
     * <p>
     * If start is in end gaps then those gaps will be ignored (the range [start,stop) is relative to the
     * "no gaps" coordinate system.
     * </p>
     *
     * @param data the array to place the output sequence data into
     * @param qualities the array to place the quality information into
     * @param offset the offset within the array to place information
     */
    public abstract void getData(int start, int stop, byte[] data, byte[] qualities, int offset);

    @Override
    public void writeObject(DataOutput out, ProgressListener listener) throws IOException {
        // Streams that are neither GeneiousObjectOutputStream nor
        // DataOutputStreamWithAuxiliaryDataStream get the generated class properties inline, and a
        // name that is not a standard pattern is rewritten first by copying under the same plain
        // name, then serialising that copy instead of this instance.
        if(!(out instanceof GeneiousObjectOutputStream) && !(out instanceof DataOutputStreamWithAuxiliaryDataStream)
                && !((ImmutableSequenceImplementation)this).getCompactName().getPattern().isStandardPattern())
        {
            createCopyWithNewName(getName()).writeObject(out, listener);
        } else {
            ImmutableSequenceImplementation impl = (ImmutableSequenceImplementation)this;
            ImmutableSequenceManager.GeneratedClassProperties generatedClassProperties = ImmutableSequenceManager.getClassProperties(impl);
            if(out instanceof GeneiousObjectOutputStream) {
                ((GeneiousObjectOutputStream)out).writeGeneratedClassProperties(generatedClassProperties);
            } else if(out instanceof DataOutputStreamWithAuxiliaryDataStream) {
                ((DataOutputStreamWithAuxiliaryDataStream)out).writeProperties(generatedClassProperties);
            } else {
                // The marker byte 1 precedes the inline class properties on plain DataOutput
                // streams; readObject passes 0 as its byte argument, so a reader must tell the two
                // layouts apart by this leading byte.
                out.writeByte(1);
                generatedClassProperties.writeObject(out);
            }
            // The storage is written as exactly getNumberOfIntegersOfStorage() ints in index
            // order, so a reader must use the same generated class properties to know how many
            // ints to read back.
            int n = impl.getNumberOfIntegersOfStorage();
            for (int i = 0; i < n; ++i) {
                out.writeInt(impl.getInt(i));
            }
        }
    }

    public static ImmutableSequence readObject(GeneiousObjectInputStream in) throws XMLSerializationException {
        return ImmutableSequenceImplementation.readObject(in, (byte)0);
    }

    public abstract int getNumberOfIntegersOfStorage();

    public static class Builder {
        private CompactString.Builder nameBuilder;

        private boolean sequenceCreated;

        public Builder() {
            nameBuilder = new CompactString.Builder();
            sequenceCreated = false;
        }

        public void addName(String name) {
            addNameChecked(name);
        }

        boolean addNameChecked(String name) {
            // Names must all be added before the first sequence is built, because every
            // CompactString made by this builder depends on the names already added; once any
            // create method has run, further names are refused.
            if(sequenceCreated) {
                throw new IllegalStateException("Can't call addName after creating a sequence from this builder");
            }
            return nameBuilder.add(name);
        }

        public ImmutableSequence createNucleotideSequence(String sequenceName, CharSequence sequenceData) {
            sequenceCreated = true;
            CompactString name = nameBuilder.createCompactString(sequenceName);
            return ImmutableSequenceManager.createImmutableSequence(Alphabet.NUCLEOTIDE, name,
                    SequenceCharSequence.valueOf(sequenceData), 0, 0,
                    null);
        }

        public ImmutableSequence createNucleotideGraphSequence(String sequenceName, CharSequence sequenceData, NucleotideGraph graph) {
            sequenceCreated = true;
            CompactString name = nameBuilder.createCompactString(sequenceName);
            return ImmutableSequenceManager.createImmutableSequence(Alphabet.NUCLEOTIDE, name,
                    SequenceCharSequence.valueOf(sequenceData), 0, 0,
                    graph);
        }

        /**
         * Create a nucleotide graph sequence using the given qualities values as the quality graph.
         *
         * An array of quality values must be provided that has length equal to the internal sequence length (and NOT
         * the SequenceDocument.length()).
         * <p/>
         * If the given sequenceData is a SequenceCharSequence with different leading and/or trailing gap lengths, this
         * information will be preserved in the returned sequence.  The quality array should NOT provide qualities for
         * that sequence data within the range [0, getLeadingGapLength]) or [getTrailingGapsStartIndex, getInternalSequenceLength())
         * <p/>
         * I.e. a new sequence will be constructed with the given quality values where unknown quality values are set to Integer.MIN_VALUE.
         * The qualities that are in the range [getLeadingGapLength, getTrailingGapsStartIndex()) will have their
         * quality values set based on this array.
         * @param sequenceName The name of the sequence
         * @param sequenceData The sequence data.  If this is a SequenceCharSequence, then it may have leading and/or trailing gaps
         * @param qualities The quality values, of length equal to the internal sequence length, which may be having trailing and/or leading gaps.
         * @return A new ImmutableSequence with the given quality values
         */
        public ImmutableSequence createNucleotideGraphSequence(String sequenceName, CharSequence sequenceData, int[] qualities) {
            sequenceCreated = true;
            CompactString name = nameBuilder.createCompactString(sequenceName);
            SequenceCharSequence sequence = SequenceCharSequence.valueOf(sequenceData);
            // The qualities must cover the whole internal sequence, terminal gaps included; for
            // leading gaps 2, 10 residues and trailing gaps 3 the array needs 15 entries, while a
            // shorter or longer array is rejected here before any sequence is built.
            if(qualities.length != sequence.getInternalSequenceLength()) {
                throw new IllegalArgumentException("Qualities.length=" + qualities.length + " but internal sequence length=" + sequence.getInternalSequenceLength());
            }
            return ImmutableSequenceManager.createImmutableSequence(Alphabet.NUCLEOTIDE, name,
                    sequence, 0, 0,
                    new QualityOnlyGraph(qualities, sequence.getLeadingGapsLength(), sequence.length()));
        }

        /**
         * Creates an ImmutableSequence as a copy of the given sequence.
         * <p>
         * best effort will be used to store the given sequence in the returned copy. If there is
         * additional information associated with the sequence that cannot be stored in an ImmutableSequence
         * and <code>createApproximation</code> is false then this method will return null.
         * <p>
         * Additional information associated with a sequence is all information other than the sequence itself,
         * trim lengths, name, quality graph, chromatogram and other properties
         * that are related to the sequence itself.
         * For example, sequence annotations or history are additional information while
         * name and gap lengths are not.
         *
         * @param clone - the sequence to create an immutable copy of
         * @param createApproximation - should an approximation of the sequence be created if all information
         * associated with the sequence cannot be stored in an ImmutableSequence
         * @return - a new ImmutableSequence or null if an approximation is not created and complete information
         * about the sequence cannot be stored in an ImmutableSequence
         */
        public ImmutableSequence createCopyOf(SequenceDocument clone, boolean createApproximation) {
            // With createApproximation true, information that cannot be stored, such as
            // annotations, is silently dropped rather than producing null.
            if(createApproximation || ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(clone)) {
                // Unlike the create methods, this does not set sequenceCreated, so addName remains
                // allowed afterwards.
                return ImmutableSequenceManager.createImmutableSequence(clone, nameBuilder.createCompactString(clone.getName()), false);
            }
            return null;
        }

    }

    public static void compactNucleotideSequences(List<NucleotideSequenceDocument> annotatedSequences, ProgressListener progressListener) {
        compactSequences(annotatedSequences, progressListener, false);
    }

    public static void compactAminoAcidSequences(List<AminoAcidSequenceDocument> proteins, ProgressListener progressListener) {
        compactSequences(proteins, progressListener, false);
    }

    /**
     * Replaces in place each element that holds only information storable in an ImmutableSequence;
     * elements that hold more, such as annotations, stay as they are. With reuseImmutableSequence
     * true, existing ImmutableSequences are rebuilt too.
     */
    static <T extends SequenceDocument> void compactSequences(List<T> sequences, ProgressListener progressListener, boolean reuseImmutableSequence) {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        int counter = 0;
        int length = sequences.size();
        long start = System.currentTimeMillis();
        boolean compactingRequired = false;
        for(SequenceDocument sequence : sequences) {
            if(!(sequence instanceof ImmutableSequence)) {
                compactingRequired = true;
            }
        }
        // When reuse is off and every element is already an ImmutableSequence there is nothing to
        // do, so both passes and the name building are skipped.
        if(!reuseImmutableSequence && !compactingRequired) {
            return;
        }
        CompactString.Builder nameBuilder = new CompactString.Builder();
        counter = 0;
        for (int i = 0; i < length; i++) {
            SequenceDocument annotatedSequence = sequences.get(i);
            if(reuseImmutableSequence || !(annotatedSequence instanceof ImmutableSequence)) {
                if(ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(annotatedSequence)) {
                    // Progress is reported, and cancellation checked, only about once per thousand
                    // counted sequences, to keep listener calls cheap; counter is
                    // post-incremented, so the first report comes on the 1002nd counted sequence.
                    if(counter++ > 1000) {
                        if(progress.setProgress(i, length)) {
                            // Returning on cancellation in this first pass leaves the list
                            // untouched, since no element has been replaced yet.
                            return;
                        }
                        counter = 0;
                    }
                    // All names are gathered before any sequence is built so that every
                    // CompactString created in the second pass comes from one builder that has
                    // seen the whole name set.
                    nameBuilder.add(annotatedSequence.getName());
                }
            }
        }
        progress.beginNextSubtask();

        counter = 0;
        int sequencesCompacted = 0;
        for (int i = 0; i < length; i++) {
            // Unlike the first pass, this counter advances for every index, skipped sequences
            // included, so reports here track position in the list.
            if (counter++ > 1000) {
                if(progress.setProgress(i, length)) {
                    // Cancelling here returns with the list partly compacted: elements before i
                    // may already be replaced while later ones are still the original documents.
                    return;
                }
                counter = 0;
            }
            SequenceDocument annotatedSequence = sequences.get(i);
            if(reuseImmutableSequence || !(annotatedSequence instanceof ImmutableSequence)) {
                if(ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(annotatedSequence)) {
                    ((List) sequences).set(i, ImmutableSequenceManager.createImmutableSequence(annotatedSequence, nameBuilder.createCompactString(annotatedSequence.getName()), true));
                    sequencesCompacted++;
                }
            }
        }

        long end = System.currentTimeMillis();
        // Timing is logged only when compaction takes 100 ms or more, so small lists produce no
        // output.
        if (end - start >= 100) {
            GeneralUtilities.println("Took %,d milliseconds to compact %,d sequences out of %,d sequences",
                    end - start, sequencesCompacted, length);
        }
    }

    public String subString(int start, int end) {
        // Characters are read through charAt, so gap positions count, and end less than start
        // makes the StringBuilder capacity negative and throws.
        StringBuilder sb = new StringBuilder(end - start);
        for(int i = start; i < end; i++) {
            sb.append(charAt(i));
        }
        return sb.toString();
    }

    @Override
    public Element toXML(boolean includeHiddenElements) throws XMLSerializationException {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(new Element("name").setText(getName()));
        // The internal char sequence excludes terminal gaps, which are written separately as
        // attributes so that immutableSequenceFromXML can restore them.
        rootElement.addContent(new Element("sequence").setText(getInternalCharSequence().toString()));
        // Zero-valued lengths are omitted, and getIntAttribute reads a missing attribute back as
        // 0, so the round trip keeps the value.
        if(getLeadingGapsLength() > 0) {
            rootElement.setAttribute("leadingGapsLength", getLeadingGapsLength() + "");
        }
        if(getTrailingGapsLength() > 0) {
            rootElement.setAttribute("trailingGapsLength", getTrailingGapsLength() + "");
        }
        if(getLeadingTrimLength() > 0) {
            rootElement.setAttribute("leadingTrimLen", getLeadingTrimLength() + "");
        }
        if(getTrailingTrimLength() > 0) {
            rootElement.setAttribute("trailingTrimLen", getTrailingTrimLength() + "");
        }
        // The absence of a type attribute means nucleotide when read back.
        if(this instanceof AminoAcidSequenceDocument) {
            rootElement.setAttribute("type", "aminoAcid");           
        }

        if(this instanceof NucleotideGraphSequenceDocument) {
            rootElement.addContent(SequencePropertiesStorage.integerArrayToXML("graph", getGraphQualities()));
        }
        return rootElement;
    }

    /**
     * Creates an xml independent immutable sequence from the given xml Element.
     * <p>
     * Must be able to parse the Element returned from {@link com.nordedex.geneious.publicapi.documents.XMLSerialisableRootElement}
     * and {@link #toXML(boolean)}
     * @param xmlElement - the Element to parse
     * @return - an ImmutableSequence with the given name, sequence, gap
     * lengths, and quality values.
     */
    public static ImmutableSequence immutableSequenceFromXML(Element xmlElement) throws XMLSerializationException {
        // The name is rebuilt by createCompactStringFromStandardPatterns rather than from a shared
        // builder, so each sequence read from XML carries its own name encoding.
        CompactString name = CompactString.createCompactStringFromStandardPatterns(xmlElement.getChildText("name"));
        String sequenceString = xmlElement.getChildText("sequence");
        int leadingGaps = getIntAttribute(xmlElement, "leadingGapsLength");
        int trailingGaps = getIntAttribute(xmlElement, "trailingGapsLength");

        SequenceDocument.Alphabet alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
        if("aminoAcid".equals(xmlElement.getAttributeValue("type"))) {
            alphabet = SequenceDocument.Alphabet.PROTEIN;
        }

        SequenceCharSequence sequence = SequenceCharSequence.withTerminalGaps(leadingGaps, sequenceString, trailingGaps);
        Element graphElement = xmlElement.getChild("graph");

        QualityOnlyGraph graph = null;
        if(graphElement != null) {
           int[] qualities = SequencePropertiesStorage.integerArrayFromXML(graphElement);
           // The graph length is the full sequence length including terminal gaps, and lookups are
           // offset by leadingGaps.
           graph = new QualityOnlyGraph(qualities, leadingGaps, sequence.length());
        }

        return ImmutableSequenceManager.createImmutableSequence(alphabet, name, sequence, getIntAttribute(xmlElement, "leadingTrimLen"), getIntAttribute(xmlElement, "trailingTrimLen"), graph);
    }

    /**
     * Returns an array of the quality values associated with the SequenceDocument, or null if this is not a nucleotide graph
     * sequence.
     */
    int[] getGraphQualities() {
        if(this instanceof NucleotideGraphSequenceDocument) {
            // Qualities are taken only between the leading gaps and the trailing gaps start index,
            // the same range the graph sequence builder expects.
            return DefaultNucleotideGraph.getSequenceQualities((NucleotideGraph)this, getLeadingGapsLength(), getTrailingGapsStartIndex());
        }
        return null;
    }


    static class QualityOnlyGraph implements NucleotideGraph {
        int[] qualities;
        int leadingGapsLength;
        int sequenceLength;
        
        QualityOnlyGraph(int[] qualities, int leadingGapsLength, int sequenceLength) {
            this.qualities = qualities;
            this.leadingGapsLength = leadingGapsLength;
            this.sequenceLength = sequenceLength;
        }
        public int getChromatogramValue(int channelNumber, int chromatogramPosition) throws IndexOutOfBoundsException {
            return 0;
        }

        public boolean hasChromatogramValues(int channelNumber) {
            return false;
        }

        public int getChromatogramPositionForResidue(int residueNumber) throws IndexOutOfBoundsException,
                UnsupportedOperationException {
            return 0;
        }

        public boolean hasChromatogramPositionsForResidues() {
            return false;
        }

        public int getSequenceQuality(int residueNumber) throws IndexOutOfBoundsException,
                UnsupportedOperationException {
            // Positions in leading gaps, and positions beyond the array inside the sequence,
            // return Integer.MIN_VALUE as an unknown quality; only positions outside [0,
            // sequenceLength) throw.
            if(residueNumber < 0) {
                throw new IndexOutOfBoundsException();
            }
            if(residueNumber >= sequenceLength) {
                throw new IndexOutOfBoundsException();
            }
            if(residueNumber < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int internalIndex = residueNumber - leadingGapsLength;
            // For leading gaps 2 and qualities of length 5, residue 4 reads qualities[2], and
            // residue 7 falls past the array and yields Integer.MIN_VALUE.
            if(internalIndex < qualities.length) {
                return qualities[internalIndex];
            }
            return Integer.MIN_VALUE;
        }

        public boolean hasSequenceQualities() {
            return true;
        }

        public int getSequenceLength() {
            return sequenceLength;
        }

        public int getChromatogramLength() {
            return 0;
        }
    }

    private static int getIntAttribute(Element rootElement, String name) {
        String value = rootElement.getAttributeValue(name);
        if (value == null) return 0;
        // A present but non-numeric attribute throws NumberFormatException, which is not wrapped
        // in XMLSerializationException.
        return Integer.parseInt(value);
    }
}
