/*
 * Turns mapped reads described by CIGAR strings into gapped read sequences placed against one
 * reference, and feeds them and the reference into the alignment builder inherited from
 * AlignmentReadsContainer. The constructor lays the reference out through the CircularMapper,
 * re-places its annotations and graph for the inserted gaps, and adds it to the builder first. For
 * each read, buildSequences cuts the CIGAR at long N or deletion operators, records every cut in
 * junctionCounts, and builds one sequence per fragment with ReadSequenceBuilder, reference-filled
 * '?' markers, trim lengths and aligned qualities. Once the alignment exists, createDocument
 * finishes it and addAnnotations writes the counted junctions as a track on the contig reference.
 * Paired reads are placed beside their stored mate by addPairedRead.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.EditableDocuments;
import com.nordedex.geneious.plugins.TesterPlugin;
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

import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.CircularMapper;

class AlignmentReadImporter extends AlignmentReadsContainer {
    private final SequenceDocument referenceDocument;
    private final SequenceCharSequence referenceChars;
    private final CircularMapper circularMapper;
    private ImmutableSequence.Builder builder;
    private final int startOffset;

    /**
     * Sets up the gapped reference that every later read is placed against; argument checks for
     * size and firstMappedReferencePosition happen in the superclass. Mapping or memory failures
     * are turned into DocumentImportException so the import stops with a message instead of an
     * unchecked error.
     */
    AlignmentReadImporter(int size, long firstMappedReferencePosition, DocumentFileImporter.ImportCallback documentImporter, SequenceDocument referenceDocument,
                          TesterPlugin testerPlugin, CircularMapper circularMapper,
                          ProgressListener progress, ImmutableSequence.Builder builder, int startOffset, boolean singleMappedReadsOnly) throws DocumentImportException {
        super(size + 1, true, referenceDocument.getSequenceLength(),
                firstMappedReferencePosition, documentImporter, singleMappedReadsOnly, testerPlugin);
        this.referenceDocument = referenceDocument;
        this.circularMapper = circularMapper;
        this.builder = builder;
        this.startOffset = startOffset;
        try {
            // referenceChars is kept for the importer's lifetime: buildSequence reads its
            // trailing-gaps start as the wrap point, and replaceMarkers copies bases out of it.
            referenceChars = circularMapper.mapReference(referenceDocument.getCharSequence()).toSequence();
            if(circularMapper.isCircular()) {
                // For a circular reference the circular length is the index where the mapped
                // reference's trailing gaps begin, that is, the length of its non-gap body.
                alignmentBuilder.setCircularLength((int) referenceChars.getTrailingGapsStartIndex());
            }
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch(OutOfMemoryError e) {
            // OutOfMemoryError is caught here only to report the reference length and circular
            // flag in the import error.
            throw new DocumentImportException(("Out of memory creating reference char sequence of length "+referenceDocument.getSequenceLength() +" with "+circularMapper.isCircular()+" gaps"), e);
        }

        // Each existing sequence track is removed from the editable reference before its sequence
        // is replaced.
        EditableSequenceDocument referenceDoc = EditableDocuments.makeEditable(referenceDocument);
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(referenceDoc);
        if (manager != null) {
            for (SequenceTrack t : manager.getTracks()) {
                manager.removeTrack(t);
            }
        }

        // Annotations are shifted to match the gaps the mapper inserted into referenceChars, so
        // each one still covers the same bases.
        List<SequenceAnnotation> adjustedAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(referenceChars, referenceDoc.getSequenceAnnotations());
        // Graph references also get their graph re-spaced for the inserted gaps, so the graph
        // length keeps matching the gapped sequence set alongside it.
        if (referenceDoc instanceof NucleotideGraphSequenceDocument) {
            ExtendedNucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion((NucleotideGraphSequenceDocument)referenceDoc, referenceChars);
            ((EditableNucleotideGraphSequenceDocument)referenceDoc).setSequenceAndAnnotationsAndGraph(referenceChars, adjustedAnnotations, graph);
        } else {
            referenceDoc.setSequenceAndAnnotations(referenceChars, adjustedAnnotations);
        }
        // Original residue numbering is applied only for a non-zero startOffset and only when no
        // "extracted region" annotation is present on the adjusted annotations.
        if (startOffset != 0 && SequenceUtilities.getAnnotationsOfType(adjustedAnnotations, "extracted region").isEmpty()) {
            SequenceUtilities.setOriginalResidueNumbering(referenceDoc, startOffset, false);
        }


        try {
            // The reference is added only after its sequence, annotations and numbering are final.
            alignmentBuilder.addReference(referenceDoc, progress);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    /**
     * Maps each distinct (source, destination) cut to the number of read fragments that produced
     * it; filled by countJunction during splitOnSplices and read by addJunctionTrack after the
     * alignment is built.
     */
    private Map<Junction, Integer> junctionCounts = new HashMap<Junction, Integer>();

    /**
     * Value pair of reference positions on either side of a cut; equals and hashCode use both
     * fields so equal pairs share one map entry, and the ordering sorts by source, then
     * destination.
     */
    private static class Junction implements Comparable{
        public final int source;
        public final int destination;

        public Junction(int source, int destination) {
            this.source = source;
            this.destination = destination;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            Junction junction = (Junction)o;

            if(source != junction.source) return false;
            if(destination != junction.destination) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = source;
            result = 31 * result + destination;
            return result;
        }

        public int compareToJunction(Junction o) {
            // Example: (10, 50) against (10, 70) gives source difference 0, then 50 - 70 = -20, so
            // (10, 50) sorts first.
            int temp = source - o.source;
            if(temp == 0) temp = destination - o.destination;
            return temp;
        }

        @Override
        public int compareTo(Object o) {
            return compareToJunction((Junction) o);
        }
    }

    /**
     * A pair not yet in the map starts from 0, so its first call stores 1.
     */
    private void countJunction(int a, int b) {
        Junction junction = new Junction(a, b);
        Integer count = junctionCounts.get(junction);
        if(count == null) count = 0;
        junctionCounts.put(junction, count + 1);
    }

    /**
     * Scans the CIGAR and cuts the read at every N longer than the splice threshold and every
     * deletion longer than the deletion threshold. Each cut emits a fragment holding the elements
     * before it, with all later read bases soft-clipped, and continues with a new read that
     * soft-clips the earlier bases and starts just past the gap. Without any cut the result is a
     * one-element list holding the unchanged read.
     */
    public List<MappedRead> splitOnSplices(MappedRead mappedRead) {
        Cigar cigar = mappedRead.alignment.cigar;
        List<MappedRead> fragments = null;
        for (int i = 0; i < cigar.getCigarElements().size(); i++) {
            CigarElement cigarElement = cigar.getCigarElement(i);
            // Thresholds come from CircularMapper.getJunctionThreshold, true for N and false for
            // deletions; only lengths strictly greater than the threshold cause a cut.
            boolean spliceBelowThreshold = cigarElement.getOperator() == CigarOperator.N && cigarElement.getLength() > CircularMapper.getJunctionThreshold(true);
            boolean deletionBelowThreshold = cigarElement.getOperator() == CigarOperator.DELETION && cigarElement.getLength() > CircularMapper.getJunctionThreshold(false);
            if (spliceBelowThreshold || deletionBelowThreshold) {
                if (fragments == null) {
                    fragments = new ArrayList<MappedRead>();
                }
                List<CigarElement> elements = cigar.getCigarElements();
                // trimmedBases counts read bases consumed after the cut; gaps in that many
                // trailing characters are subtracted to get the soft-clip length. Example:
                // 5M100N5M with no gaps gives 5, so the first fragment is 5M plus 5S.
                int trimmedBases = readLength(elements.subList(i + 1, elements.size()));
                int trimmedBasesContainingGaps = trimmedBases - mappedRead.sequence.getCharSequence().countGaps(mappedRead.sequence.getSequenceLength() - trimmedBases, mappedRead.sequence.getSequenceLength());
                List<CigarElement> updatedRead = new ArrayList<CigarElement>(elements.subList(0, i));
                updatedRead.add(new CigarElement(trimmedBasesContainingGaps, CigarOperator.SOFT_CLIP));

                // The first fragment keeps the original reference start; only the remainder moves.
                int trimmedStart = mappedRead.alignment.getReferenceStart();

                EditableSequenceDocument sequence = mappedRead.sequence;
                // Only rebuild the read when the clipped tail contains gaps
                if(trimmedBasesContainingGaps < trimmedBases) {
                    // Strips gap characters from the tail range so the rebuilt read carries no
                    // gaps there.
                    sequence = withoutGapsInRange(sequence, mappedRead.sequence.getSequenceLength() - trimmedBasesContainingGaps, mappedRead.sequence.getSequenceLength());
                }
                fragments.add(new MappedRead(mappedRead, sequence, new Cigar(updatedRead), trimmedStart));
                // first is the last reference position covered before the cut and second the first
                // position after it. Example: start 100 with 5M100N5M gives first = 100 + 5 - 1 =
                // 104 and second = 100 + 105 = 205.
                int first = trimmedStart + referenceLength(mappedRead.alignment.cigar.getCigarElements().subList(0,i))-1;
                int second = trimmedStart + referenceLength(mappedRead.alignment.cigar.getCigarElements().subList(0, i+1));
                countJunction(first, second);

                List<CigarElement> secondFragment = new ArrayList<CigarElement>();
                // The remainder soft-clips the read bases used before the cut, less the gaps among
                // them; for 5M100N5M this becomes 5S5M starting at 205.
                trimmedBases = readLength(elements.subList(0, i));
                trimmedBasesContainingGaps = mappedRead.sequence.getCharSequence().countGaps(0, trimmedBases);
                secondFragment.add(new CigarElement(trimmedBases - trimmedBasesContainingGaps, CigarOperator.SOFT_CLIP));
                secondFragment.addAll(elements.subList(i + 1, elements.size()));

                sequence = mappedRead.sequence;
                if(trimmedBasesContainingGaps > 0) {
                    sequence = withoutGapsInRange(sequence, 0, trimmedBases);
                }
                // mappedRead is replaced, so a later cut measures from this remainder, not from
                // the original read.
                mappedRead = new MappedRead(mappedRead, sequence, new Cigar(secondFragment), second);
                // Need to start over
                cigar = mappedRead.alignment.cigar;
                // Setting i to 0 lets the loop increment resume at index 1, past the new leading
                // soft clip, which can never be a cut.
                i = 0;
            }
        }
        // The remainder is appended last, so fragments are listed in reference order.
        if (fragments != null) {
            fragments.add(mappedRead);
        }
        return fragments != null ? fragments : Collections.singletonList(mappedRead);
    }

    /**
     * Returns a new read with gap characters removed only inside [start, end); characters outside
     * the range are kept as they are. Reads with annotations are rejected because their positions
     * are not re-mapped here. For a graph read, the per-base quality of each kept position is
     * copied into a quality-only graph.
     */
    private static EditableSequenceDocument withoutGapsInRange(EditableSequenceDocument sequence, int start, int end) {
        if(sequence.getSequenceAnnotations().size() > 0) {
            throw new IllegalStateException();
        }
        NucleotideGraphSequenceDocument nucleotideGraph = sequence instanceof NucleotideGraphSequenceDocument ? (NucleotideGraphSequenceDocument)sequence : null;
        SequenceCharSequence sequenceCharacters = sequence.getCharSequence();
        int gapsInRegion = 0;
        for (int i = start; i < end; i++) {
            if(sequenceCharacters.isGap(i)) {
                gapsInRegion++;
            }
        }
        // The result length is known before copying, so the quality array is sized exactly and
        // qualPos ends at its length.
        int sequenceLength = sequenceCharacters.length() - gapsInRegion;
        byte[] nucleotideQualities = nucleotideGraph != null ? new byte[sequenceLength] : null;

        StringBuilder sequenceWithoutGaps = new StringBuilder(sequenceLength);

        int qualPos = 0;
        for (int i = 0; i < sequenceCharacters.length(); i++) {
            if(i < start || i >= end || !sequenceCharacters.isGap(i)) {
                sequenceWithoutGaps.append(sequenceCharacters.charAt(i));
                if(nucleotideGraph != null) {
                    nucleotideQualities[qualPos++] = (byte)nucleotideGraph.getSequenceQuality(i);
                }
            }
        }

        if(nucleotideGraph != null) {
            return new DefaultNucleotideGraphSequence(sequence.getName(), sequence.getDescription(),
                    sequenceWithoutGaps.toString(), sequence.getCreationDate(), new CompactQualityOnlyGraph(nucleotideQualities));
        }
        return new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(),
                sequenceWithoutGaps.toString(), sequence.getCreationDate());
    }

    /**
     * Sums elements whose operator consumes read bases (M, I, S, = and X in SAM); 5S10M2I gives
     * 17.
     */
    public int readLength(List<CigarElement> cigarElements) {
        int length = 0;
        for (CigarElement element : cigarElements) {
            if (element.getOperator().consumesReadBases()) {
                length += element.getLength();
            }
        }
        return length;
    }

    /**
     * Sums elements whose operator consumes reference bases (M, D, N, = and X in SAM); 10M100N5M
     * gives 115.
     */
    public int referenceLength(List<CigarElement> cigarElements) {
        int length = 0;
        for (CigarElement element : cigarElements) {
            if (element.getOperator().consumesReferenceBases()) {
                length += element.getLength();
            }
        }
        return length;
    }

    /**
     * One sequence is built per fragment, in the order splitOnSplices returns them.
     */
    @Override
    protected List<SequenceDocument> buildSequences(MappedRead mappedRead) throws DocumentImportException {
        List<SequenceDocument> resultBases = new ArrayList<SequenceDocument>();
        List<MappedRead> fragments = splitOnSplices(mappedRead);
        for(MappedRead fragment : fragments) {
            resultBases.add(buildSequence(fragment));
        }
        return resultBases;
    }

    @Override
    protected SequenceDocument buildSequence(MappedRead mappedRead) throws DocumentImportException {
        // Converts the 1-based SAM position to a 0-based index on this reference by also removing
        // startOffset; position 1001 with startOffset 1000 gives 0.
        int startIndex = mappedRead.alignment.position-1-this.startOffset;
        Cigar cigar = mappedRead.alignment.cigar;
        int endIndex = startIndex + CigarUtilities.getReadLength(cigar);

        int geneiousReferenceLength = referenceDocument.getSequenceLength();
        SequenceCharSequence readCharSequence = mappedRead.sequence.getCharSequence();
        String readName = mappedRead.sequence.getName();
        int readLength = CigarUtilities.getReadLength(cigar);
        // The reference length is passed as leadingGapCount's end bound, so leading gaps are
        // counted only for reads that reach the reference end.
        int leadingGaps = leadingGapCount(startIndex, geneiousReferenceLength, readLength, readCharSequence);
        int readTrim = CigarUtilities.getTrimLength(cigar);
        // Trailing gaps are counted only for reads starting at or before index 0.
        int trailingGaps = trailingGapCount(startIndex, readTrim, readCharSequence);

        // The same builder is used again for the reverse-complement quality string, so bases and
        // qualities get an identical layout.
        ReadSequenceBuilder readSequenceBuilder = new ReadSequenceBuilder(startIndex, endIndex, cigar, readName, leadingGaps, trailingGaps);
        SequenceCharSequence withMarkers = readSequenceBuilder.build(readCharSequence);

        // For circular references, marker positions at or past the mapped reference's
        // trailing-gaps start wrap around; -1 turns wrapping off.
        int wrappedEndIndex = circularMapper.isCircular() ? referenceChars.getTrailingGapsStartIndex() : -1;

        withMarkers = replaceMarkers(withMarkers, referenceChars, wrappedEndIndex);

        CharSequence readWithGaps = withMarkers.getInternalCharSequence();

        // ReadTrimmer derives the leading and trailing trim from the gapped read; its parse errors
        // are re-thrown with the read name added.
        ReadTrimmer alignmentCalculator = new ReadTrimmer(readLength, CigarUtilities.getAlignedLength(cigar, true), false);
        ReadTrimmer alignmentResult;
        try {
            alignmentResult = alignmentCalculator.calculate(readWithGaps);
        } catch (DocumentImportException e) {
            throw new DocumentImportException("Cannot parse read "+mappedRead.sequence.getName()+": "+e.getMessage(), e);
        }

        int[] qualityScores = null;
        // Qualities are built only for reads that carry a quality graph; other reads leave
        // qualityScores null and become plain nucleotide sequences.
        if (mappedRead.sequence instanceof NucleotideGraphSequenceDocument) {
            if(mappedRead.reverseComplemented) {
                // The read's own gap characters become '!' so alignQualities treats them as bases
                // with their own quality entries, and only gaps added by the builder get
                // interpolated values.
                String qualityForReverseComplement = mappedRead.sequence.getCharSequence().toString().replace("-", "!");
                NucleotideGraph qualityGraph = (NucleotideGraph)mappedRead.sequence;
                if(leadingGaps != 0 || trailingGaps != 0) {
                    // When leading or trailing gaps were cut out of the bases, the graph view
                    // skips the same positions so qualities stay in step.
                    qualityGraph = trimmedGraph(qualityGraph, readLength, readTrim, leadingGaps, trailingGaps);
                }
                qualityScores = alignQualities(qualityGraph, readSequenceBuilder.build(qualityForReverseComplement).getInternalCharSequence());

            } else {
                qualityScores = alignQualities((NucleotideGraph)mappedRead.sequence, readWithGaps);
            }
        }

        // Without an ImmutableSequence builder the read becomes an editable document carrying trim
        // annotations and mapping fields; with one, the builder creates the sequence and the same
        // values are attached through its with-methods.
        if(builder == null) {
            // Terminal gap lengths offset the quality graph and the trim annotations, which are
            // counted on the gapped sequence.
            int leadingGapsLength = SequenceUtilities.getLeadingGapsLength(withMarkers);
            int trailingGapsLength = SequenceUtilities.getTrailingGapsLength(withMarkers);
            SequenceDocument result;
            if (qualityScores == null) {
                result = new DefaultNucleotideSequence(mappedRead.sequence.getName(), withMarkers);
            } else {
                result = new DefaultNucleotideGraphSequence(mappedRead.sequence.getName(), null, withMarkers, null,
                        DefaultNucleotideGraph.createNucleotideGraph(qualityScores, leadingGapsLength, trailingGapsLength));
            }
            if (builder != null) {
                return ImmutableSequence.createImmutableSequence(result).withTrimLengths(alignmentResult.leadingTrim, alignmentResult.trailingTrim)
                        .withNumberOfMappedLocations(mappedRead.mappedLocationCount).withMappingQuality(mappedRead.mappingQuality);
            } else {
                List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
                if (alignmentResult.leadingTrim > 0) {
                    // Trim annotations are 1-based and inclusive: 10 leading gaps and a leading
                    // trim of 3 mark 11 to 13.
                    annotationList.add(SequenceAnnotation.createTrimAnnotation(leadingGapsLength+1, leadingGapsLength + alignmentResult.leadingTrim));
                }
                if (alignmentResult.trailingTrim > 0) {
                    int actualReadLength = result.getSequenceLength();
                    // Example: length 100, trailing trim 4 and 20 trailing gaps mark 100 - 4 - 20
                    // + 1 = 77 to 80.
                    annotationList.add(SequenceAnnotation.createTrimAnnotation(actualReadLength - alignmentResult.trailingTrim - trailingGapsLength + 1, actualReadLength - trailingGapsLength));
                }
                ((DefaultSequenceDocument)result).setAnnotations(annotationList);
                // The mapped-locations field is set only for reads mapped to more than one place,
                // and mapping quality only when it is not negative.
                if(mappedRead.mappedLocationCount > 1) {
                    ((DefaultSequenceDocument)result).setFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode(), mappedRead.mappedLocationCount);
                }
                if(mappedRead.mappingQuality >= 0) {
                    ((DefaultSequenceDocument)result).setFieldValue(DocumentField.MAPPING_QUALITY.getCode(), mappedRead.mappingQuality);
                }
                return result;
            }
        } else {
            ImmutableSequence result;
            if(qualityScores != null) {
                // The builder receives the raw aligned quality array rather than a graph object.
                result = builder.createNucleotideGraphSequence(mappedRead.sequence.getName(), withMarkers, qualityScores);
            } else {
                result = builder.createNucleotideSequence(mappedRead.sequence.getName(), withMarkers);
            }
            return result.withTrimLengths(alignmentResult.leadingTrim, alignmentResult.trailingTrim)
                    .withNumberOfMappedLocations(mappedRead.mappedLocationCount).withMappingQuality(mappedRead.mappingQuality);
        }
    }


    /**
     * Holds one read's placement on the reference (start, end, CIGAR, terminal gap counts) and
     * lays its bases out as a gapped sequence through circularMapper.mapRead. The reference length
     * is read once at construction.
     */
    private class ReadSequenceBuilder {
        private final int startIndex;
        private final int endIndex;
        private final Cigar cigar;
        private final String readName;
        private final int gapOffset;
        private final int trailingGaps;
        private final int referenceLength;

        ReadSequenceBuilder(int startIndex, int endIndex, Cigar cigar, String readName, int leadingGaps, int trailingGaps) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.cigar = cigar;
            this.readName = readName;
            this.gapOffset = leadingGaps;
            this.trailingGaps = trailingGaps;
            this.referenceLength = referenceDocument.getSequenceLength();

        }

        SequenceCharSequence build(CharSequence readBases) throws DocumentImportException {
            try {
                int readLength = CigarUtilities.getReadLength(cigar);

                GapList cigarElements;
                int cigarGapOffset;
                // Three layouts: with leading gaps, the gap run after the first readLength
                // characters is cut out; with trailing gaps, the run before the trimmed tail is
                // cut out; otherwise the gaps come from the CIGAR wrapped at the reference length.
                if (gapOffset != 0) {
                    readBases = CharSequenceUtilities.concatenate(Arrays.asList(readBases.subSequence(0, readLength), readBases.subSequence(readLength+gapOffset, readBases.length())));
                    cigarElements = GapList.EMPTY;
                    cigarGapOffset = gapOffset;
                } else if(trailingGaps != 0) {
                    readBases = CharSequenceUtilities.concatenate(Arrays.asList(readBases.subSequence(0, readBases.length() - CigarUtilities.getTrimLength(cigar)-trailingGaps), readBases.subSequence(readBases.length() - CigarUtilities.getTrimLength(cigar)+gapOffset, readBases.length())));
                    cigarElements = GapList.EMPTY;
                    // The offset is negative here, by the trailing gaps plus the shortened base
                    // count.
                    cigarGapOffset = -(trailingGaps+readBases.length());
                } else {
                    cigarElements = CigarUtilities.getWrappedGaps(cigar, endIndex, this.referenceLength);

                    // The CIGAR offset depends on where the read ends: exactly at the reference
                    // end needs none, an end index below the read length adds the further negative
                    // shift endIndex - readLength, and any other end uses only the negated CIGAR
                    // offset.
                    if (endIndex == this.referenceLength) {
                        cigarGapOffset = 0;
                    } else if (endIndex < readLength) {
                        cigarGapOffset = -CigarUtilities.getOffset(cigar, endIndex) + (endIndex - readLength);
                    } else {
                        cigarGapOffset = -CigarUtilities.getOffset(cigar, endIndex);
                    }
                }
                // insert is true only for reads starting before index 0 whose gap offset exceeds
                // the read length; the start passed on is clamped to 0.
                boolean insert = startIndex < 0 && cigarGapOffset > readLength;
                int actualStart = Math.max(0, startIndex);
                GapList wrappedElements = CigarUtilities.getLeadingGaps(cigar, insert, actualStart, this.referenceLength).upTo(endIndex);

                SequenceCharSequence gapsInReadSequence = circularMapper.mapRead(actualStart, cigarGapOffset, cigarElements, wrappedElements, readBases, -1).toSequence();
                return gapsInReadSequence;
            } catch(DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch(IndexOutOfBoundsException e) {
                throw new DocumentImportException("Reference "+referenceDocument.getName()+" has "+referenceLength+" bases but read "+readName+" has a gap at a position greater than this. Did you select the wrong reference?");
            }
        }
    }

    /**
     * Counts the run of '-' or '!' characters directly after the first readLength characters,
     * stopping at the first other character. Example: reference length 1000, start 995, read
     * length 10 gives 1005, which is not below 1000, so the run is counted; a start of 980 returns
     * 0.
     */
    private static int leadingGapCount(int startIndex, int endIndex, int readLength, CharSequence readBases) {
        if(startIndex + readLength < endIndex) {
            return 0;
        }
        int gapOffset = 0;
        for (int i = readLength; i < readBases.length(); i++) {
            char c = readBases.charAt((i));
            if('-' != c) {
                if('!' != c) {   // Special code for qualities
                    break;
                }
            }
            ++gapOffset;
        }
        return gapOffset;
    }

    /**
     * Counts the run of '-' or '!' characters going backwards from the last character before the
     * readTrim tail. Reads starting past index 0 return 0. Example: 20 characters with readTrim 3
     * start the scan at index 16.
     */
    static int trailingGapCount(int startOffset, int readTrim, CharSequence readBases) {
        if(startOffset > 0) {
            return 0;
        }
        int gapOffset = 0;
        for (int i = readBases.length()-1-readTrim; i >= 0; i--) {
            char c = readBases.charAt((i));
            if('-' != c) {
                if('!' != c) {
                    break;
                }
            }
            ++gapOffset;
        }
        return gapOffset;
    }

    // Lays the read qualities out along the gapped read; each run of gaps gets the mean of its neighbouring qualities.
    static int[] alignQualities(NucleotideGraph qualityGraph, CharSequence asAlignedGappedReference) {
        // The result has one slot per gapped position; slots after the last base stay 0. Example:
        // qualities 30 and 40 around two gaps give 30, 35, 35, 40.
        int[] qualities = new int[asAlignedGappedReference.length()];

        int gapsPoint = 0;
        // i walks the ungapped read qualities and refOffset the gapped layout; the loop ends once
        // every read quality has been placed.
        for(int i = 0, refOffset = 0; i < qualityGraph.getSequenceLength(); ++refOffset) {
            if(asAlignedGappedReference.charAt(refOffset) == '-') {
                ++gapsPoint;
            } else {
                int quality = qualityGraph.getSequenceQuality(i++);
                if(gapsPoint != 0) {
                    int middleQuality = (quality + qualities[refOffset-gapsPoint-1]) / 2;

                    for (int i1 = refOffset - gapsPoint; i1 < refOffset; i1++) {
                        qualities[i1] = middleQuality;
                    }
                }
                qualities[refOffset] = quality;
                gapsPoint = 0;
            }
        }

        return qualities;
    }

    /**
     * Returns a view of the graph with leadingGaps entries hidden after the first readLength
     * positions and trailingGaps entries hidden before the last readTrim positions. The view
     * reports qualities only; every chromatogram query answers 0 or false.
     */
    private static NucleotideGraph trimmedGraph(final NucleotideGraph graph, final int readLength, final int readTrim, final int leadingGaps, final int trailingGaps) {
        return new NucleotideGraph() {


            public int getChromatogramValue(int position, int traceType) throws IndexOutOfBoundsException {
                return 0;
            }

            public boolean hasChromatogramValues(int traceType) {
                return false;
            }

            public int getChromatogramPositionForResidue(int offset) throws IndexOutOfBoundsException, UnsupportedOperationException {
                return 0;
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            @Override
            public int getSequenceQuality(int offset) throws IndexOutOfBoundsException, UnsupportedOperationException {
                int sourceOffset;

                // Example: readLength 10, leadingGaps 2, no trailing gaps or trim, graph length
                // 15: the view has length 13, offset 9 reads 9 and offset 10 reads 12.
                if(offset < readLength) {
                    sourceOffset = offset;
                } else if(offset < getSequenceLength() - readTrim) {
                    sourceOffset = offset+leadingGaps;
                } else {
                    sourceOffset = offset+leadingGaps+trailingGaps;
                }
                return graph.getSequenceQuality(sourceOffset);
            }

            public boolean hasSequenceQualities() {
                return true;
            }

            @Override
            public int getSequenceLength() {
                return graph.getSequenceLength() - leadingGaps - trailingGaps;
            }

            public int getChromatogramLength() {
                return 0;
            }
        };
    }

    /**
     * Returns the input unchanged when no marker is present; otherwise rebuilds the non-gap body
     * with each marker taking the reference base at its position and restores the same terminal
     * gaps.
     */
    private static SequenceCharSequence replaceMarkers(SequenceCharSequence gapped, CharSequence refBases, int wrappedEndIndex) {
        // '?' marks read positions that take the reference base
        if(!CharSequenceUtilities.contains(gapped, (char)63)) {
            return gapped;
        } else {
            int length = gapped.getInternalSequenceLength();
            StringBuilder builder = new StringBuilder(length);
            int trailingGapsStartIndex = (int)gapped.getTrailingGapsStartIndex();
            for(int r = (int)gapped.getLeadingGapsLength(); r < trailingGapsStartIndex; ++r) {
                if(gapped.charAt((int)r)== 63) {
                    int pos = r;
                    // Positions past the circular end wrap back: with wrappedEndIndex 5000,
                    // position 5003 takes reference base 3.
                    if(wrappedEndIndex > 0 && pos >= wrappedEndIndex) {
                        pos -= wrappedEndIndex;
                    }
                    builder.append(refBases.charAt(pos));
                } else {
                    builder.append(gapped.charAt(r));
                }
            }
            return SequenceCharSequence.withTerminalGaps(gapped.getLeadingGapsLength(), builder, gapped.getTrailingGapsLength());
        }
    }

    /**
     * The circular length is taken from the first sequence's trailing-gaps start; the alignment is
     * named after the reference and, when a referenced sequence is given, linked to it at its
     * current revision number.
     */
    @Override
    protected PluginDocument createDocument(SequenceAlignmentDocument.ReferencedSequence ref, ProgressListener progress) throws DocumentOperationException {
        DefaultAlignmentDocument result = alignmentBuilder.createAlignment(progress);
        if(circularMapper.isCircular()) {
            int circularLength = (int)result.getSequence(0).getCharSequence().getTrailingGapsStartIndex();
            result.setCircularLength(circularLength);
        }
        result.setContig(true);
        result.setName(referenceDocument.getName());

        if(ref != null) {
            result.setReferencedSequence(0, ref, ref.getReferencedDocument().getRevisionNumber());
        }
        return result;
    }

    @Override
    protected void addAnnotations(AnnotatedPluginDocument document) throws DocumentOperationException {
        addJunctionTrack(document);
    }

    /**
     * Writes one "Junction" annotation per distinct cut onto a new track of the contig reference,
     * numbered in sorted order. It returns without change when no junctions were counted or the
     * contig reference is missing, not nucleotide, or does not provide tracks.
     */
    private void addJunctionTrack(AnnotatedPluginDocument document) throws DocumentOperationException {
        if(junctionCounts.isEmpty()) {
            return;
        }

        DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) document.getDocument();

        SequenceAlignmentDocument.ReferencedSequence contigRef = alignment.getReferencedSequence(alignment.getContigReferenceSequenceIndex());
        if(contigRef == null) {
            return;
        }
        SequenceDocument contigSequence = contigRef.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE);
        if(contigSequence == null) {
            return;
        }
        if(!(contigSequence instanceof SequenceTrack.Manager.Provider)) {
            return;
        }

        SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)contigSequence).getTrackManager(false);
        SequenceTrack track = new SequenceTrack(trackManager.getUniqueTrackName("Junctions ("+document.getName()+")"));
        track.setDocumentVisibleByDefaultOn(document.getURN());

        List<Junction> junctionPositions = new ArrayList<Junction>(junctionCounts.keySet());
        // Sorting uses Junction.compareTo, so annotations run by source position, then
        // destination.
        Collections.sort(junctionPositions);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        int count = 1;
        for(Junction position : junctionPositions) {
            Integer reads = junctionCounts.get(position);

            // Each annotation has two single-base intervals at source and destination; size is
            // destination - source - 1, so junction (104, 205) reports 100.
            SequenceAnnotationInterval i1 = new SequenceAnnotationInterval(position.source, position.source, SequenceAnnotationInterval.Direction.none);
            SequenceAnnotationInterval i2 = new SequenceAnnotationInterval(position.destination, position.destination, SequenceAnnotationInterval.Direction.none);
            SequenceAnnotation a1 = new SequenceAnnotation("junction "+count++, "Junction", new SequenceAnnotationInterval[] {i1, i2});
            a1.addQualifier("Reads using", reads + "");
            a1.addQualifier("Intron/Deletion Size", "" + (position.destination - position.source-1));
            a1.addQualifier("Junction Source", position.source+"+");
            a1.addQualifier("Junction Destination", position.destination+"+");
            annotations.add(a1);
        }
        track.setAnnotations(annotations);
        trackManager.addTrack(track);
        // The referenced document is saved so the added track is stored with it.
        contigRef.getReferencedDocument().saveDocument();
        DebugLog.log("Saved "+annotations.size()+" annotations on track "+track.hashCode()+"/"+contigSequence.hashCode());
    }

    /**
     * Adds a read and its stored mate as a pair; extra fragments of either read are added as
     * unpaired reads around the paired ends.
     */
    @Override
    protected void addPairedRead(PairedRead mappedRead, List<SequenceDocument> alignedRead, AlignmentReadsContainer.AddedReads existing, ProgressListener progress) throws DocumentOperationException {
        // The orientation of the read compared to the reference
        Orientation pairedOrientation = mappedRead.getOrientation();
        if(pairedOrientation == null) {
            throw new IllegalStateException("No orientations recorded, yet we are adding a paired read");
        }

        // Each flag is true when the stored orientation and this read's orientation agree for that
        // mate.
        boolean firstOrentation = existing.orientation.firstForward == pairedOrientation.firstForward;
        boolean secondOrientation = existing.orientation.secondForward == pairedOrientation.secondForward;

        // Which flag applies to which mate depends on whether the stored read is the first of the
        // pair.
        boolean isForwardFirstRead = existing.firstOfPair ? firstOrentation : secondOrientation;
        boolean isForwardSecondRead = existing.firstOfPair ? secondOrientation : firstOrentation;

        // Work out if the new read goes on the left or the right.
        List<SequenceDocument> leftReads, rightReads;
        // The read set whose first fragment has fewer leading gaps starts further left; on a tie
        // the new read is taken as left.
        if(existing.reads.get(0).getCharSequence().getLeadingGapsLength() < alignedRead.get(0).getCharSequence().getLeadingGapsLength()) {
            leftReads = existing.reads;
            rightReads = alignedRead;
        } else {
            leftReads = alignedRead;
            rightReads = existing.reads;
        }
        // All left fragments but the last, then the last left and first right fragment as the
        // pair, then the remaining right fragments, are added in this order.
        for(SequenceDocument seq : leftReads.subList(0, leftReads.size()-1)) {
            alignmentBuilder.addRead(seq, ProgressListener.EMPTY);
        }
        alignmentBuilder.addPairedReads(Iterables.getLast(leftReads), rightReads.get(0),
                existing.orientationFor(isForwardFirstRead),
                existing.orientationFor(!isForwardSecondRead),
                progress);
        for(SequenceDocument seq : rightReads.subList(1, rightReads.size())) {
            alignmentBuilder.addRead(seq, ProgressListener.EMPTY);
        }

    }
}
