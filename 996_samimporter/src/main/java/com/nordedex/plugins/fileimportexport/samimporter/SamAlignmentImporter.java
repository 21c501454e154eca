/*
 * Builds one contig alignment document from SAM read records placed against a single reference
 * sequence. The constructor inserts the gaps from a GapInserter into the reference and registers
 * it with the inherited alignmentBuilder. Each incoming record then goes through createDocuments,
 * which cuts it at long N or D operations with splitAtGaps and turns each piece into a padded,
 * gapped read document in createSequenceDocument. Paired reads are passed to the builder through
 * addPairedReads. After the alignment is built, the junctions counted during splitting become a
 * junction annotation track on the referenced consensus.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.MultipleAlignmentImportCallback;
import com.nordedex.geneious.common.alignment.GapInserter;
import com.nordedex.geneious.common.alignment.GapPattern;
import com.nordedex.geneious.plugins.ImportContext;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

/**
 * Per-file importer state: the gapped reference is fixed at construction, while junctionCounts
 * keeps growing as reads are split and is only read once the alignment document exists.
 */
class SamAlignmentImporter extends AbstractReadImporter {
    //each read is passed to this class to be added to the alignment built on the reference document

    private final SequenceDocument referenceDocument;
    /**
     * Reference residues with every gap from gapOptions already inserted, so its indices are
     * alignment columns. It is reused by every read for placeholder filling and for finding the
     * circular wrap point.
     */
    private final SequenceCharSequence referenceCharSequence;
    /**
     * Also decides circular handling: when isCircular() is true, the column where trailing gaps
     * begin is used as the circular length.
     */
    private final GapInserter gapOptions;
    /**
     * Reference position that residue 0 of referenceDocument corresponds to. It is subtracted from
     * each SAM position, and when non-zero it sets the original residue numbering on the contig.
     */
    private final int startOffset;
    /**
     * Optional. When null, reads are built as ordinary DefaultSequenceDocument subclasses carrying
     * trim annotations and field values. Otherwise the builder creates ImmutableSequence reads
     * that carry the trims as lengths.
     */
    private ImmutableSequence.Builder sequenceBuilder;
    /**
     * Number of split reads for each (last reference base before gap, first reference base after
     * gap) pair. Identical junctions from many reads share one key.
     */
    private Map<JunctionKey, Integer> junctionCounts = new HashMap<JunctionKey, Integer>();

    /**
     * Value key for a junction. Equality and hash cover both ends, so the HashMap merges
     * duplicates, and ordering sorts by x then y for annotation numbering.
     */
    private static class JunctionKey implements Comparable {

        public final int x;
        public final int y;

        public JunctionKey(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            JunctionKey that = (JunctionKey) o;

            if (x != that.x) return false;
            if (y != that.y) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + y;
            return result;
        }

        /**
         * Orders by x, and only compares y when x values are equal, e.g. (5, 9) sorts before (5,
         * 12), which sorts before (6, 1).
         */
        int compareKeys(JunctionKey other) {
            int c = x - other.x;
            if (c == 0) {
                c = y - other.y;
            }
            return c;
        }

        @Override
        public int compareTo(Object other) {
            return compareKeys((JunctionKey) other);
        }
    }

    /**
     * Adds one to the count for (x, y), creating an entry of 1 the first time the pair is seen.
     */
    private void countJunction(int x, int y) {
        JunctionKey key = new JunctionKey(x, y);
        Integer count = junctionCounts.get(key);
        if (count == null) count = 0;
        count = count + 1;
        junctionCounts.put(key, count);
    }

    /**
     * Prepares the reference side of the alignment. It gaps the reference, makes an editable copy
     * with its tracks removed, shifts its annotations and quality graph to the gapped coordinates,
     * and adds it to the alignment builder.
     */
    SamAlignmentImporter(int headerCallback, long fileLength, DocumentFileImporter.ImportCallback callback,
                         SequenceDocument referenceDocument, ImportContext context,
                         GapInserter gapOptions, ProgressListener progressListener, ImmutableSequence.Builder sequenceBuilder,
                         int startOffset, boolean flipMixedPairs) throws DocumentImportException {

        super(headerCallback + 1, true, referenceDocument.getSequenceLength(), fileLength, callback, flipMixedPairs, context);
        this.referenceDocument = referenceDocument;
        this.gapOptions = gapOptions;
        this.sequenceBuilder = sequenceBuilder;
        this.startOffset = startOffset;
        // OutOfMemoryError is caught here because the gapped reference can be far longer than the
        // original. It is rethrown as an import error that reports both sizes.
        try {
            this.referenceCharSequence = gapOptions.insertReferenceGaps(referenceDocument.getCharSequence()).toCharSequence();
            // For a circular reference the wrap point is the first trailing gap column, so
            // alignment columns past it are not counted as extra sequence length.
            if(gapOptions.isCircular()) {
                int trailingGapsStartIndex = this.referenceCharSequence.getTrailingGapsStartIndex();
                alignmentBuilder.setCircularLength(trailingGapsStartIndex);
            }
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException("Out of memory creating reference char sequence of length " +
                    referenceDocument.getSequenceLength() + " with " + gapOptions.getGapCount() + " gaps", e);
        }

        // Works on an editable copy so that clearing tracks and replacing the sequence happen on
        // that copy and not on the caller's reference document.
        EditableSequenceDocument contigDocument = MultipleAlignmentImportCallback.convertToEditableDoc(
                referenceDocument);
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(contigDocument);
        if(trackManager != null) {
            for (SequenceTrack sequenceTrack : trackManager.getTracks()) {
               trackManager.removeTrack(sequenceTrack);
            }
        }

        // Annotation intervals are remapped from ungapped to gapped coordinates before they are
        // attached to the gapped residues.
        List<SequenceAnnotation> sequenceAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(
                this.referenceCharSequence, contigDocument.getSequenceAnnotations());

        // A reference with a quality graph needs the graph stretched over the inserted gaps too,
        // otherwise graph positions would no longer line up with the gapped residues.
        if(contigDocument instanceof NucleotideGraphSequenceDocument)  {

            ExtendedNucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(
                    (NucleotideGraphSequenceDocument)contigDocument, this.referenceCharSequence);

            ((EditableNucleotideGraphSequenceDocument)contigDocument).setSequenceAndAnnotationsAndGraph(referenceCharSequence,
                        sequenceAnnotations, nucleotideGraph);

        }  else {
            contigDocument.setSequenceAndAnnotations(this.referenceCharSequence, sequenceAnnotations);
        }

        // An "extracted region" annotation means the reference already keeps its own numbering, so
        // startOffset is applied only when that annotation is absent.
        if(startOffset != 0) {
            //if this is an extracted sequence, we want the original residue numbering, not the relative.
            List<SequenceAnnotation> annotationsOfType = SequenceUtilities.getAnnotationsOfType(sequenceAnnotations, "extracted region");
            boolean isExtracted = !annotationsOfType.isEmpty();
            if(!isExtracted) {
                //set "original ref numbering" based on the start index.
                SequenceUtilities.setOriginalResidueNumbering(contigDocument, startOffset, false);
            }
        }

        // The reference is registered here, in the constructor, so it is in the builder before any
        // read added by createDocuments or addPairedReads.
        try {
            alignmentBuilder.addReference(contigDocument, progressListener);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * True for a skip (N) longer than GapInserter's limit for true, or a deletion longer than its
     * limit for false. Shorter N and D elements stay inside a single read piece.
     */
    public static boolean isGapElement(CigarElement element) {
        return (element.getOperator() == CigarOperator.N && element.getLength() > GapInserter.getMaxGapLength(true)) ||
               (element.getOperator() == CigarOperator.DELETION && element.getLength() > GapInserter.getMaxGapLength(false));
    }

    /**
     * Splits a read at large introns or deletions into individual discrete alignments. So a read with a large
     * intron will be represented by several separate alignments (without the intron).
     * @param alignment alignment to split
     * @return a List containing single alignments split at large gaps
     */
    public List<ReadAlignment> splitAtGaps(ReadAlignment alignment) {
        // Each time a gap element is found, the current alignment is split into a head and a tail.
        // The head keeps everything before the gap, with the read bases after it turned into a
        // soft clip. The tail starts with a soft clip and keeps everything after the gap. Scanning
        // then restarts on the tail with i = -1, so later gaps in the tail are also split.
        Cigar cigar = alignment.record.cigar;
        List<ReadAlignment> alignments = null;
        for (int i = 0; i < cigar.getCigarElements().size(); i++) {
            if(isGapElement(cigar.getCigarElement(i))) {
                if(alignments == null) {
                    alignments = new ArrayList<ReadAlignment>();
                }
                List<CigarElement> elements = cigar.getCigarElements();
                // Read bases after the gap. Gap characters already in the read document inside
                // that region are subtracted so the soft clip counts residues only.
                int trailingLength = countReadBases(elements.subList(i+1, elements.size()));
                int startTrailingGaps = alignment.document.getSequenceLength() - trailingLength;
                int numTrailingGaps = alignment.document.getCharSequence().countGaps(startTrailingGaps, alignment.document.getSequenceLength());
                trailingLength -= numTrailingGaps;
                List<CigarElement> firstSection = new ArrayList<CigarElement>(elements.subList(0, i));
                firstSection.add(new CigarElement(trailingLength, CigarOperator.SOFT_CLIP));
                int alignmentStart = alignment.record.getAlignmentStart();
                EditableSequenceDocument firstSectionDoc = alignment.document;
                if(numTrailingGaps > 0) {
                    // The read's own gaps in the clipped tail region are removed so that the
                    // document length agrees with the new soft clip.
                    firstSectionDoc = removeGapsInRange(firstSectionDoc, alignment.document.getSequenceLength() - trailingLength, alignment.document.getSequenceLength());
                }
                alignments.add(new ReadAlignment(alignment, firstSectionDoc, new Cigar(firstSection), alignmentStart));
                // Example: 10M 5000N 20M at alignmentStart 100, assuming 5000 exceeds the N limit.
                // The head becomes 10M 20S at 100 and junction (109, 5110) is counted. The tail
                // becomes 10S 20M at 100 + 5010 = 5110. 109 is the last reference base before the
                // skip and 5110 the first one after it.
                countJunction(alignmentStart + countReferenceBases(elements.subList(0, i)) - 1,
                        alignmentStart + countReferenceBases(elements.subList(0, i+1)));
                List<CigarElement> secondSection = new ArrayList<CigarElement>();
                // Mirrors the head handling: the read bases before the gap become the leading soft
                // clip, minus any read gaps that lie among them.
                int leadingLength = countReadBases(elements.subList(0, i));
                int leadingGaps = alignment.document.getCharSequence().countGaps(0, leadingLength);
                leadingLength -= leadingGaps;
                secondSection.add(new CigarElement(leadingLength, CigarOperator.SOFT_CLIP));
                secondSection.addAll(elements.subList(i+1, elements.size()));
                EditableSequenceDocument secondSectionDoc = alignment.document;
                if(leadingGaps > 0) {
                    secondSectionDoc = removeGapsInRange(secondSectionDoc, 0, leadingLength + leadingGaps);
                }
                alignment = new ReadAlignment(alignment, secondSectionDoc, new Cigar(secondSection),
                        alignmentStart + countReferenceBases(elements.subList(0, i+1)));
                cigar = alignment.record.cigar;
                i = -1;
            }
        }
        // The final tail is added only when a split happened. With no gap element, the unchanged
        // alignment comes back as a one-element list.
        if(alignments != null) {
            alignments.add(alignment);
        }
        return alignments != null ? alignments : Collections.singletonList(alignment);
    }

    /**
     * Copies the document while dropping gap characters in [start, end) and keeping all other
     * characters. For a graph document the qualities of the kept positions are carried over into a
     * CompactQualityOnlyGraph. The copy keeps name, description and creation date but no
     * annotations.
     */
    private static EditableSequenceDocument removeGapsInRange(EditableSequenceDocument document, int start, int end) {
        // Precondition: the document must have no annotations, since the rebuilt copy carries
        // none. Otherwise an IllegalStateException is thrown.
        if (document.getSequenceAnnotations().size() > 0) {
            throw new IllegalStateException();
        }
        NucleotideGraphSequenceDocument graphDoc =
                document instanceof NucleotideGraphSequenceDocument ? (NucleotideGraphSequenceDocument) document : null;
        SequenceCharSequence seq = document.getCharSequence();
        int numGaps = 0;
        for (int i = start; i < end; i++) {
            if (seq.isGap(i)) numGaps++;
        }
        // Only gaps inside the range are removed, so the new length is the old length minus the
        // gaps counted there.
        int newLength = seq.length() - numGaps;
        byte[] qualities = null;
        if (graphDoc != null) qualities = new byte[newLength];
        StringBuilder sb = new StringBuilder(newLength);
        int i = 0;
        for (int basePosition = 0; basePosition < seq.length(); basePosition++) {
            if (basePosition <start || basePosition >= end || !seq.isGap(basePosition)) {
                sb.append(seq.charAt(basePosition));
                if (graphDoc != null) qualities[i++] = (byte) graphDoc.getSequenceQuality(basePosition);
            }
        }
        if (graphDoc != null) {
            return new DefaultNucleotideGraphSequence(document.getName(), document.getDescription(), sb.toString(),
                    document.getCreationDate(), new CompactQualityOnlyGraph(qualities));
        }
        return new DefaultNucleotideSequence(document.getName(), document.getDescription(), sb.toString(), document.getCreationDate());
    }

    /**
     * Sums the lengths of elements whose operator consumes read bases (as M, I, S do), e.g. 5S 10M
     * 3D 2I gives 17.
     */
    public static int countReadBases(List<CigarElement> cigarElements) {
        int total = 0;
        for (CigarElement cigarElement : cigarElements) {
            if(cigarElement.getOperator().consumesReadBases()) {
                total += cigarElement.getLength();
            }
        }
        return total;
    }

    /**
     * Sums the lengths of elements whose operator consumes reference bases (as M, D, N do), e.g.
     * 5S 10M 3D 2I gives 13.
     */
    public static int countReferenceBases(List<CigarElement> cigarElements) {
        int total = 0;
        for (CigarElement cigarElement : cigarElements) {
            if(cigarElement.getOperator().consumesReferenceBases()) {
                total += cigarElement.getLength();
            }
        }
        return total;
    }

    /**
     * One SAM record can yield several documents: one per piece produced by splitAtGaps, in read
     * order.
     */
    @Override
    protected List<SequenceDocument> createDocuments(ReadAlignment alignment) throws DocumentImportException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<ReadAlignment> alignments = splitAtGaps(alignment);
        for (ReadAlignment subAlignment : alignments) {
            sequences.add(createSequenceDocument(subAlignment));
        }
        return sequences;
    }


    /**
     * Turns one read piece into a document whose residues span alignment columns. It pads the read
     * with reference gaps, fills '?' placeholders from the reference, computes quality trims, and
     * maps the read qualities onto the gapped layout.
     */
    @Override
    protected SequenceDocument createSequenceDocument(ReadAlignment alignment) throws DocumentImportException {
        final int offset = startOffset;
        // SAM positions are 1-based, so subtracting 1 and startOffset gives a 0-based index into
        // the reference. Example: position 1001 with startOffset 1000 gives 0.
        int alignedStart = alignment.record.position - 1 - offset;   //if this is negative we have to trim the reference from the start
        final Cigar cigar = alignment.record.cigar;
        // alignedEnd is what ReadMapping receives as its offset, and there it is compared with the
        // reference length to detect an overhang.
        int alignedEnd =  alignedStart + CigarUtilities.getReadLength(cigar);
        int referenceLength = referenceDocument.getSequenceLength();
        SequenceCharSequence readCharSequence = alignment.document.getCharSequence();
        final String readName = alignment.document.getName();
        // Gap run found just past the read length, counted only when the read reaches the
        // reference end. ReadMapping removes it before padding.
        int gapsAfterStart = countGapsFrom(alignedStart, referenceLength,
                CigarUtilities.getReadLength(cigar), readCharSequence);
        // Gap run before the trailing part of the read, counted only when alignedStart is 0 or
        // less.
        int readGapsAtEnd = countTrailingGaps(alignedStart, CigarUtilities.getTrailingLength(cigar),
                readCharSequence);
        ReadMapping readMapping = new ReadMapping(alignedStart, alignedEnd, cigar, readName, gapsAfterStart,
                readGapsAtEnd);
        //alignedStart could be negative from this point
        SequenceCharSequence paddedReadCharSequence = readMapping.createReadSequence(readCharSequence);

        // Stays -1 for linear references, which turns off wrap-around in replacePlaceholders.
        int trailingGapsStart = -1;
        if(gapOptions.isCircular()) {
            trailingGapsStart = referenceCharSequence.getTrailingGapsStartIndex();
        }

        SequenceCharSequence paddedReferenceSequence = referenceCharSequence;
        final SequenceCharSequence charSequence = replacePlaceholders(paddedReadCharSequence, paddedReferenceSequence,
                trailingGapsStart);

        CharSequence internalSequence = charSequence.getInternalCharSequence();
        // Read characters clipped at the start of the CIGAR are given to the trim calculator,
        // which reports start and end trim lengths for the aligned sequence.
        int translatedStart = CigarUtilities.getClippedLength(cigar, true);
        TrimCalculator trimCalculator = new TrimCalculator(CigarUtilities.getReadLength(cigar),
                translatedStart, false);
        TrimCalculator trim;
        try {
            trim = trimCalculator.calculate(internalSequence);
        } catch (DocumentImportException e) {
            throw new DocumentImportException("Cannot parse read " + alignment.document.getName() + ": " + e.getMessage(), e);
        }

        // Stays null for reads without a quality graph, which then yields plain nucleotide
        // documents.
        int[] qualities = null;
        if(alignment.document instanceof NucleotideGraphSequenceDocument) {
            if(alignment.flipped) {
                // For flipped reads, '-' is replaced with '!' before padding. Only gaps inserted
                // by the mapping stay '-' and are skipped by qualitiesForAlignedGraph, while the
                // read's own gap characters each take a quality value.
                String convertedFromAceSequence = alignment.document.getCharSequence().toString().replace("-", "!");
                NucleotideGraph nucleotideGraph = (NucleotideGraph)alignment.document;
                // When ReadMapping removed leading or trailing gap runs from the bases, the graph
                // is narrowed the same way so indices still match.
                if(gapsAfterStart != 0 || readGapsAtEnd != 0) {
                    nucleotideGraph = trimmedGraph(nucleotideGraph, CigarUtilities.getReadLength(cigar),
                            CigarUtilities.getTrailingLength(cigar), gapsAfterStart, readGapsAtEnd);
                }
                SequenceCharSequence readSequence = readMapping.createReadSequence(convertedFromAceSequence);
                qualities = qualitiesForAlignedGraph(nucleotideGraph,
                        readSequence.getInternalCharSequence());
            } else {
                qualities = qualitiesForAlignedGraph((NucleotideGraph)alignment.document,
                        internalSequence);
            }
        }
        if(sequenceBuilder == null) {
            // Terminal gap lengths of the padded read. They offset the graph and the trim
            // annotations, which count from the first residue and not from the first column.
            int offsetFirstInSeq = SequenceUtilities.getLeadingGapsLength(paddedReadCharSequence);
            int offsetLastInSeq = SequenceUtilities.getTrailingGapsLength(paddedReadCharSequence);
            SequenceDocument readDocument;
            if(qualities == null) {
                readDocument = new DefaultNucleotideSequence(alignment.document.getName(), charSequence);
            } else {
                readDocument = new DefaultNucleotideGraphSequence(alignment.document.getName(), null, charSequence,
                        null, DefaultNucleotideGraph.createNucleotideGraph(qualities, offsetFirstInSeq, offsetLastInSeq));
            }

            if(sequenceBuilder != null) {
                ImmutableSequence immutableSequence = ImmutableSequence.createImmutableSequence(readDocument).
                        withTrimLengths(trim.startTrim, trim.endTrim);
                return immutableSequence.withNumberOfMappedLocations(alignment.mappedLocations).withMappingQuality(alignment.mappingQuality);
            }

            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            // Trim annotations are 1-based and inclusive. Example: 50 leading gaps with startTrim
            // 5 gives an annotation from 51 to 55.
            if(trim.startTrim > 0) {
                annotations.add(SequenceAnnotation.createTrimAnnotation(1 + offsetFirstInSeq, trim.startTrim + offsetFirstInSeq));
            }
            // Example: length 200, 40 trailing gaps, endTrim 10 gives an annotation from 151 to
            // 160.
            if(trim.endTrim > 0) {
                int sequenceLength = readDocument.getSequenceLength();
                annotations.add(SequenceAnnotation.
                        createTrimAnnotation(sequenceLength - trim.endTrim - offsetLastInSeq + 1, sequenceLength - offsetLastInSeq));

            }

            ((DefaultSequenceDocument)readDocument).setAnnotations(annotations);

            // A field is written only when a value is informative: more than one mapped location,
            // or a mapping quality of 0 or more.
            if(alignment.mappedLocations > 1) {
                ((DefaultSequenceDocument)readDocument).setFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode(), alignment.mappedLocations);
            }
            if(alignment.mappingQuality >= 0) {
                ((DefaultSequenceDocument)readDocument).setFieldValue(DocumentField.MAPPING_QUALITY.getCode(), alignment.mappingQuality);
            }
            return readDocument;
        }
        // Builder path: trims, mapped locations and mapping quality are carried as properties of
        // the immutable sequence and not as annotations or fields.
        ImmutableSequence readDocument;
        if(qualities != null) {
            readDocument = sequenceBuilder.createNucleotideGraphSequence(alignment.document.getName(),
                    charSequence, qualities);
        } else {
            readDocument = sequenceBuilder.createNucleotideSequence(alignment.document.getName(),
                    charSequence);
        }
        return readDocument.withTrimLengths(trim.startTrim, trim.endTrim)
                .withNumberOfMappedLocations(alignment.mappedLocations).withMappingQuality(alignment.mappingQuality);
    }

    /**
     * Quality-only view of graph with offsetFromStart positions after the first alnStart entries
     * hidden, and offsetFromEnd positions before the last alnLength entries hidden. It reports no
     * chromatogram data.
     */
    private static NucleotideGraph trimmedGraph(final NucleotideGraph graph, final int alnStart, final int alnLength,
                                                final int offsetFromStart, final int offsetFromEnd) {
        return new NucleotideGraph() {
            @Override
            public int getChromatogramValue(int aceCalledSequenceIndex, int position) throws IndexOutOfBoundsException {
                return 0;
            }

            @Override
            public boolean hasChromatogramValues(int aceCalledSequenceIndex) {
                return false;
            }

            @Override
            public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
                return 0;
            }

            @Override
            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            // Example: graph length 110, alnStart 100, alnLength 5, offsetFromStart 5,
            // offsetFromEnd 0. The view length is 105, and the middle range ends at 105 - 5 = 100,
            // so it is empty. Index 99 reads 99, and indices 100 to 104 read 105 to 109, which
            // skips original positions 100 to 104.
            @Override
            public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
                int offset = 0;
                if(index < alnStart) {
                    offset = index;
                } else if (index < getSequenceLength() - alnLength) {
                    offset = index + offsetFromStart;
                } else{
                    offset = index + offsetFromStart + offsetFromEnd;
                }
                return graph.getSequenceQuality(offset);
            }

            @Override
            public boolean hasSequenceQualities() {
                return true;
            }

            // The view's length excludes both hidden runs, and it also sets the boundary of the
            // final range in getSequenceQuality.
            @Override
            public int getSequenceLength() {
                return graph.getSequenceLength() - offsetFromStart - offsetFromEnd;
            }

            @Override
            public int getChromatogramLength() {
                return 0;
            }
        };
    }

    /**
     * Holds one read's placement and gap runs and converts its bases into a sequence padded to
     * alignment columns. It reads referenceDocument and gapOptions from the enclosing importer.
     */
    private class ReadMapping {
        private final int alignmentStart;
        private final int offset;
        private final Cigar cigar;
        private final String readName;
        private final int leadingGaps, trailingGaps;
        private final int referenceLength;

        ReadMapping(int alignmentStart, int offset, Cigar cigar, String readName, int leadingGaps, int trailingGaps) {
            this.alignmentStart = alignmentStart;
            this.offset = offset;
            this.cigar = cigar;
            this.readName = readName;
            this.leadingGaps = leadingGaps;
            this.trailingGaps = trailingGaps;
            this.referenceLength = referenceDocument.getSequenceLength();
        }

        /**
         * Picks how far the read runs past the reference (trim) and how its ends are gapped. It
         * then lets gapOptions insert the reference-wide gaps into the read from its clamped
         * start.
         */
        SequenceCharSequence createReadSequence(CharSequence readBases) throws DocumentImportException {
            try {
                int trim;
                int readLength = CigarUtilities.getReadLength(cigar);
                GapPattern type;
                // A leading gap run sits right after the first readLength characters. It is
                // removed, and its length is used directly as the trim.
                if(leadingGaps != 0) {
                    CharSequence start = readBases.subSequence(0, readLength);
                    CharSequence end = readBases.subSequence(readLength + leadingGaps, readBases.length());
                    readBases = CharSequenceUtilities.concatenate(Arrays.asList(start, end));
                    type = GapPattern.NONE;
                    trim = leadingGaps;
                } else if(trailingGaps != 0) {
                    CharSequence start = readBases.subSequence(0, readBases.length() - CigarUtilities.getTrailingLength(cigar) - trailingGaps);
                    CharSequence end = readBases.subSequence(readBases.length() - CigarUtilities.getTrailingLength(cigar) + leadingGaps, readBases.length());
                    readBases = CharSequenceUtilities.concatenate(Arrays.asList(start, end));
                    type = GapPattern.NONE;
                    trim = -(trailingGaps + readBases.length());
                } else {
                    type = CigarUtilities.getEndGaps(cigar, (int)(offset), referenceLength);
                    if(offset == referenceLength) {
                        trim = 0;
                    } else if(offset < readLength) {
                        trim = -CigarUtilities.getOverhang(cigar, (int)offset) + ((int)offset - readLength);
                    } else {
                        trim = -CigarUtilities.getOverhang(cigar, (int)offset);
                    }
                }
                // A read that begins before the reference and also trims more than its own length
                // gets its start corrected in the read-gap calculation.
                boolean correctStart = alignmentStart < 0 && trim > readLength;

                // Negative starts are clamped to 0, since gaps can only be inserted from the first
                // reference column onwards.
                final int alignStart = Math.max(0, alignmentStart);
                GapPattern endUnalignedGaps = CigarUtilities.getReadGaps(cigar, correctStart, alignStart, referenceLength).limitTo((int)offset);
                return gapOptions.insertReadGaps(alignStart, trim, type, endUnalignedGaps, readBases, -1).toCharSequence();
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch(IndexOutOfBoundsException e) {
                throw new DocumentImportException("Reference " + referenceDocument.getName() + " has " + referenceLength + " bases but read "
                        + readName + " has a gap at a position greater than this. Did you select the wrong reference?");

            }
        }
    }


    /**
     * Counts '-' or '!' characters starting at index readLen and stops at the first other
     * character. It returns 0 when alnPos + readLen stays below alignmentLength, e.g. 0 for 50 +
     * 40 < 100, but a count for 95 + 10.
     */
    private static int countGapsFrom(int alnPos, int alignmentLength, int readLen, CharSequence readCSeq) {
        if(alnPos + readLen < alignmentLength) {
            return 0;
        }
        int result = 0;
        for(int  i = readLen; i< readCSeq.length() ; i++) {
            char c = readCSeq.charAt(i);
            if('-' == c || '!' == c) {
                result++;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Counts gap characters ('-' or '!') scanning backwards from just before the last readLen
     * characters. It only does so when alignmentStart is 0 or negative, and returns 0 for any
     * start after the first column.
     */
    static int countTrailingGaps(int alignmentStart, int readLen, CharSequence readCSeq) {
        if(alignmentStart > 0) {
            return 0;
        }
        int result = 0;
        int startOfTrailingGaps =  (readCSeq.length() - 1 - readLen);
        for(int i = startOfTrailingGaps; i >= 0; i--) {
            char c = readCSeq.charAt(i);
            if('-' == c || '!' == c) {
                result++;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Assigns read qualities to aligned columns in order, one per non-'-' character, and gives
     * each '-' run the average of the qualities on both sides. Example: qualities 30, 20 over
     * "A--C" give 30, 25, 25, 20.
     */
    static int[] qualitiesForAlignedGraph(NucleotideGraph readNucGraph, CharSequence alignedBases) {
        int[] result = new int[alignedBases.length()];
        int gapsCount = 0;
        // The loop stops once every read quality is used, so '-' columns after the last base keep
        // 0.
        for (int readIndex = 0, mergedPosition = 0; readIndex < readNucGraph.getSequenceLength(); mergedPosition++) {
            char seqChar = alignedBases.charAt(mergedPosition);
            if (seqChar != '-') {
                int readQuality = readNucGraph.getSequenceQuality(readIndex++);
               // Integer averaging rounds down, e.g. 31 and 20 give 25.
               if (gapsCount != 0) {
                    int average = (readQuality + result[mergedPosition - gapsCount - 1]) / 2;
                    for (int i = mergedPosition - gapsCount; i < mergedPosition; i++) {
                        result[i] = average;
                    }
                }
                result[mergedPosition] = readQuality;
                gapsCount = 0;
            } else {
                gapsCount++;
            }
        }

        return result;
    }

    // '?' marks a base that is taken from the reference
    private static SequenceCharSequence replacePlaceholders(SequenceCharSequence paddedReadSequence, CharSequence reference, int trailingGapsStart) {
        // Fills each '?' in the read with the reference character in the same column, where '?'
        // marks a base taken from the reference, and keeps dashes and called bases. The read's
        // terminal gaps are kept as they are and not scanned.
        if(!CharSequenceUtilities.contains(paddedReadSequence, '?')) {
            return paddedReadSequence;
        }
        StringBuilder builder = new StringBuilder(paddedReadSequence.getInternalSequenceLength());
        int j = paddedReadSequence.getTrailingGapsStartIndex();
        for(int i = paddedReadSequence.getLeadingGapsLength(); i < j; i++) {
            if(paddedReadSequence.charAt(i) == '?') {
                int index = i;
                // Wrap-around on circular references: with trailingGapsStart 1000, column 1003
                // reads reference index 3.
                if(trailingGapsStart > 0 && index >= trailingGapsStart) {
                    index = i - trailingGapsStart;
                }
                builder.append(reference.charAt(index));
            } else { //dash or actually called base
                builder.append(paddedReadSequence.charAt(i));
            }
        }
        return SequenceCharSequence.withTerminalGaps(paddedReadSequence.getLeadingGapsLength(), builder,
                paddedReadSequence.getTrailingGapsLength());
    }


    /**
     * Finishes the contig after all reads are added. For circular input, the circular length is
     * reset from the built consensus, which is sequence 0.
     */
    @Override
    protected PluginDocument createAlignmentDocument(final SequenceAlignmentDocument.ReferencedSequence refSeq,
                                                     ProgressListener progressListener) throws DocumentOperationException {
        DefaultAlignmentDocument doc =  alignmentBuilder.build(progressListener);
        if(gapOptions.isCircular()) {
            SequenceCharSequence consensus = doc.getSequence(0).getCharSequence();
            doc.setCircularLength(consensus.getTrailingGapsStartIndex());
        }
        doc.setContig(true);
        doc.setName(referenceDocument.getName());
        // Without refSeq the document keeps no link to a stored reference, and
        // addJunctionAnnotations then has no consensus to annotate.
        if(refSeq != null) {
            doc.setReferencedSequence(0, refSeq,  refSeq.getReferencedDocument().getRevisionNumber());
        }
        return doc;
    }

    @Override
    protected void annotateDocument(AnnotatedPluginDocument doc) throws DocumentOperationException {
        addJunctionAnnotations(doc);
    }

    /**
     * Writes the junction counts as annotations on a new track of the stored reference sequence,
     * then saves that document. It returns quietly when there are no junctions or no reference,
     * sequence or track manager to use.
     */
    private void addJunctionAnnotations(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if(junctionCounts.isEmpty()) {
            return;
        }
        if(doc == null) return;
        final DefaultAlignmentDocument casted = (DefaultAlignmentDocument) doc.getDocument();
        SequenceAlignmentDocument.ReferencedSequence consensus = casted.getReferencedSequence(casted.getContigReferenceSequenceIndex());
        if(consensus == null) return;

        final SequenceDocument sequence = consensus.getSequenceDocument(
                SequenceDocument.Alphabet.NUCLEOTIDE);

        if(sequence == null) return;
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence, false);
        if(manager == null) return;

        // The track name includes the document name and is made unique by the manager, so repeated
        // imports against one reference add separate tracks.
        SequenceTrack track = new SequenceTrack(manager.getUniqueTrackName("Junctions (" + doc.getName() + ")"));
        track.setDocumentVisibleByDefaultOn(doc.getURN());

        // Sorted by JunctionKey ordering, so annotation numbers follow reference position from
        // left to right.
        List<JunctionKey> junctions = new ArrayList<JunctionKey>(junctionCounts.keySet());
        Collections.sort(junctions);
        List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        int i = 1;
        for(JunctionKey k : junctions) {
            Integer count = junctionCounts.get(k);
            SequenceAnnotationInterval before = new SequenceAnnotationInterval(k.x, k.x, SequenceAnnotationInterval.Direction.none);
            SequenceAnnotationInterval after = new SequenceAnnotationInterval(k.y, k.y, SequenceAnnotationInterval.Direction.none);
            SequenceAnnotation junction = new SequenceAnnotation("junction " + (i++), "Junction", new SequenceAnnotationInterval[] {before, after});
            junction.addQualifier("Reads using", "" + count);
            // Size is the bases strictly between the two ends. Example: (109, 5110) gives 5000,
            // the N length from the splitAtGaps example.
            junction.addQualifier("Intron/Deletion Size", "" + (k.y - k.x - 1));
            junction.addQualifier("Junction Source", k.x + "+");
            junction.addQualifier("Junction Destination", k.y + "+");
            sequenceAnnotations.add(junction);
        }

        track.setAnnotations(sequenceAnnotations);
        manager.addTrack(track);
        // The track is stored on the referenced reference document, so that document is saved
        // here.
        consensus.getReferencedDocument().saveDocument();
        Logs.fine("Saved " + sequenceAnnotations.size() + " annotations on track " + track.hashCode() + "/" + sequence.hashCode());
    }

    /**
     * Adds the read pieces of a pair: all pieces but one as single reads, plus one linked pair
     * made of the last piece of the left mate and the first piece of the right mate. Both lists
     * must be non-empty.
     */
    @Override
    protected void addPairedReads(final PairedRead r, final List<SequenceDocument> mappedReads, final PairContext context, ProgressListener progressListener) throws DocumentOperationException {
        Orientation orientation = r.getOrientation();

        if(orientation == null) { //without recorded orientations these pairs cannot be aligned
            throw new IllegalStateException("No orientations recorded, yet we are adding a paired read");
        }

        // Compares the pair's recorded orientation with the context orientation to decide the
        // direction of each mate, with the roles exchanged when context.swapped is set.
        boolean secondsReverse = context.orientation.firstForward == orientation.firstForward;
        boolean primaryReverse = context.orientation.secondForward == orientation.secondForward;

        boolean firstMatch = context.swapped ? secondsReverse: primaryReverse;
        boolean secondMatch = context.swapped ? primaryReverse: secondsReverse;

        List<SequenceDocument> first = context.reads;
        List<SequenceDocument> second = mappedReads;
        // The mate whose first piece has fewer leading gaps, i.e. starts further left, becomes
        // first. On a tie, mappedReads becomes first.
        boolean isSwapped = (first.get(0).getCharSequence().getLeadingGapsLength() < second.get(0).getCharSequence().getLeadingGapsLength());
        if(!isSwapped) {
            List<SequenceDocument> tmp = first;
            first = second;
            second = tmp;
        }
        for (SequenceDocument document : first.subList(0, first.size() - 1)) {
            alignmentBuilder.addRead(document, ProgressListener.EMPTY);
        }
        // Only the two inner pieces are joined as a pair. The other pieces of a split read are
        // added alone with no progress reporting.
        alignmentBuilder.addPair(Iterables.getLast(first), second.get(0), context.getDirection(firstMatch), context.getDirection(!secondMatch), progressListener);

        for (SequenceDocument document : second.subList(1, second.size())) {
            alignmentBuilder.addRead(document, ProgressListener.EMPTY);
        }
    }

}
