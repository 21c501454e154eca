package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jebl.evolution.sequences.Nucleotides;

/**
 * Simple implementation of {@link NucleotideGraph} that stores trace data in memory.
 */
@SuppressWarnings("UnusedDeclaration")
public final class DefaultNucleotideGraph implements ExtendedNucleotideGraph{
    private final int[][] chromatogramValues;
    private final int[] chromatogramPositions;
    private final int[] sequenceQualities;
    private final int chromatogramLength;
    private final int sequenceLength;
    private final int leadingGapsCount, trailingGapsCount;

    public int getLeadingGapsLength() {
        return leadingGapsCount;
    }

    public int getTrailingGapsLength() {
        return trailingGapsCount;
    }

    /**
     * Returns all chromatogram values for each nucleotide.
     * <p/>
     * This is a potentially expensive operation.
     *
     * @param graph the graph from which to get the chromatogram values
     * @return an array indexed by nucleotide (A=0, C=1, G=2, T=3)
     */
    public static int[][] getChromatogramValues(NucleotideGraph graph) {
        // One slot per nucleotide, from A=0 to T=3. A slot is null when the graph has no values
        // for that base.
        int[][] toReturn = new int[4][];
        for (int i = 0; i < 4; i++) {
            toReturn[i] = getChromatogramValues(graph, i);
        }
        return toReturn;
    }

    /**
     * Returns chromatogram values for the given nucleotide.
     * <p/>
     * This is a potentially expensive operation.
     *
     * @param graph the graph from which to get the chromatogram values
     * @return null if <code>graph.hasChromatogramValues(nucleotide)</code> returns false. Otherwise, an array of
     * length <code>graph.getChromatogramLength()</code>
     */
    public static int[] getChromatogramValues(NucleotideGraph graph, int nucleotide) {
        int[] toReturn;
        if(!graph.hasChromatogramValues(nucleotide)) {
            toReturn = null;
        } else {
            int length = graph.getChromatogramLength();
            // Guards the allocation below, which would otherwise fail with
            // NegativeArraySizeException.
            if(length < 0) {
                throw new IllegalArgumentException("Graph has negative length: "+length+". Class: "+graph.getClass());
            }
            toReturn = new int[length];
            for(int i = 0; i < length; i++) {
                toReturn[i] = graph.getChromatogramValue(nucleotide, i);
            }
        }
        return toReturn;
    }

    /**
     * Returns the positions in the chromatogram for all residues in the sequence (or null if no values are set).
     *
     * @param graph the graph from which to get the chromatogram values
     * @return null if <code>graph.hasChromatogramPositionsForResidues()</code> returns false. Otherwise, an array of
     * length <code>graph.getSequenceLength()</code>
     */
    public static int[] getChromatogramPositionsForResidues(NucleotideGraph graph) {
        return getChromatogramPositionsForResidues(graph, 0, graph.getSequenceLength());
    }

    /**
     * Returns a range positions in the chromatogram for residues in the sequence (or null if no values are set).
     *
     * @param graph the graph from which to get the chromatogram values
     * @param start index of the first residue (inclusive)
     * @param end   index of the last residue (exclusive)
     * @return null if <code>graph.hasChromatogramPositionsForResidues()</code> returns false. Otherwise, an array of
     * length <code>end - start</code>
     */
    public static int[] getChromatogramPositionsForResidues(NucleotideGraph graph, int start, int end) {
        int[] toReturn;
        if (!graph.hasChromatogramPositionsForResidues()) {
            toReturn = null;
        } else {
            // The range is checked only when data exists, so a graph without positions returns
            // null even for an invalid range.
            checkRange(start, end, graph.getSequenceLength());
            toReturn = new int[end - start];
            for (int i = start; i < end; i++) {
                toReturn[i - start] = graph.getChromatogramPositionForResidue(i);
            }
        }
        return toReturn;
    }

    /**
     * Returns all sequence quality scores.
     * <p/>
     * <p/>
     * This is a potentially expensive operation.
     *
     * @param graph the graph from which to get the quality scores
     * @return null if <code>graph.hasSequenceQualities</code> returns false. Otherwise, an array of length
     * <code>graph.getSequenceLength()</code>.
     */
    public static int[] getSequenceQualities(NucleotideGraph graph) {
        return getSequenceQualities(graph, 0, graph.getSequenceLength());
    }


    /**
     * Returns a range of sequence quality scores..
     * <p/>
     * This is a potentially expensive operation.
     *
     * @param graph the graph from which to get the quality scores
     * @param start index of the first residue (inclusive)
     * @param end   index of the last residue (exclusive)
     * @return null if <code>graph.hasSequenceQualities</code> returns false. Otherwise, an array of length
     * <code>end - start</code>.
     */
    public static int[] getSequenceQualities(NucleotideGraph graph, int start, int end) {
        int[] toReturn;
        if (!graph.hasSequenceQualities()) {
            toReturn = null;
        } else {
            checkRange(start, end, graph.getSequenceLength());

            toReturn = new int[end - start];
            for (int i = start; i < end; i++) {
                toReturn[i - start] = graph.getSequenceQuality(i);
            }
        }
        return toReturn;
    }

    /**
     * A start equal to end is allowed and gives an empty array. A negative end is caught by the
     * start > end test, because start is already known to be non-negative.
     */
    private static void checkRange(int start, int end, int sequenceLength) {
        if (start < 0)
            throw new IllegalArgumentException("startIndex=" + start);
        if (end > sequenceLength)
            throw new IllegalArgumentException("endIndex=" + end + " but expected<=" + sequenceLength);
        if (start > end)
            throw new IllegalArgumentException("startIndex=" + start + " endIndex=" + end);
    }

    /**
     * These three setters build a new graph that shares the unchanged arrays. The five-argument
     * constructor gives it no end gaps, so qualities and positions must cover all sequenceLength
     * residues.
     */
    public DefaultNucleotideGraph setSequenceQualities(int[] sequenceQualities) {
        return new DefaultNucleotideGraph(chromatogramValues, chromatogramPositions, sequenceQualities, sequenceLength, chromatogramLength);
    }

    public DefaultNucleotideGraph setChromatogramPositionsForResidues(int[] positions) {
        return new DefaultNucleotideGraph(chromatogramValues, positions, sequenceQualities, sequenceLength, chromatogramLength);
    }

    public DefaultNucleotideGraph setChromatogramValues(int[][] chromatogramValues) {
        return new DefaultNucleotideGraph(chromatogramValues, chromatogramPositions, sequenceQualities, sequenceLength, chromatogramLength);
    }

    /**
     * Copies the full length of the source, including any end-gap slots, into a graph with no end
     * gaps, so the array lengths still match sequenceLength.
     */
    private DefaultNucleotideGraph(NucleotideGraph graph) {
        this(getChromatogramValues(graph),
                getChromatogramPositionsForResidues(graph),
                getSequenceQualities(graph),
                graph.getSequenceLength(),
                graph.getChromatogramLength());
    }

    /**
     * Creates an <code>NucleotideGraph</code> with the raw trace values.
     * <p/>
     * Arrays are not defensively copied so it is important that these not be modified.
     *
     * @param chromatogramData              contains raw trace values. This array should be indexed by nucleotide
     *                                      (A=0, C=1, G=2, T=3). May be null. Otherwise, each element may be null. If element
     *                                      <code>i</code> is non-null, its length should be <code>chromatogramLength</code>.
     * @param positionsOfSequenceNucleotide this array should indicate where each nucleotide in the sequence
     *                                      occurs in the sequence. The array should have length
     *                                      <code>sequenceLength</code>. May be null.
     * @param qualities                     may be null. Otherwise, should have length <code>sequenceLength</code>
     * @param sequenceLength                length of the sequence. Not used to get data from this graph but
     *                                      the graph is agreed to be "valid" for a this length sequence e.g. the
     *                                      graph produces characters with phred scores for the sequence of this
     *                                      length
     * @param chromatogramLength            length of the chromatogram. Not used to get data from this graph but
     *                                      the graph is agreed to be "valid" for a chromatogram of this length e.g.
     *                                      the points mapping the bases of this sequence are valid points in a
     *                                      graph of this chromatogram length.
     * @return a <code>NucleotideGraph</code> using the given chromatogram data
     */
    public static NucleotideGraph createNucleotideGraph(int[][] chromatogramData,
                                                        int[] positionsOfSequenceNucleotide,
                                                        int[] qualities,
                                                        int sequenceLength,
                                                        int chromatogramLength) {
        return createNucleotideGraph(chromatogramData, positionsOfSequenceNucleotide, qualities, sequenceLength, chromatogramLength, 0, 0);
    }

    /**
     * Creates an <code>NucleotideGraph</code> with the raw trace values.
     * <p/>
     * Arrays are not defensively copied so it is important that these not be modified.
     *
     * @param chromatogramData              contains raw trace values. This array should be indexed by nucleotide
     *                                      (A=0, C=1, G=2, T=3). May be null. Otherwise, each element may be null. If element
     *                                      <code>i</code> is non-null, its length should be <code>chromatogramLength</code>.
     * @param positionsOfSequenceNucleotide this array should indicate where each nucleotide in the sequence
     *                                      occurs in the sequence. The array should have length
     *                                      <code>sequenceLength</code>. May be null.
     * @param sequenceLength                length of the sequence. Not used to get data from this graph but
     *                                      the graph is agreed to be "valid" for a this length sequence e.g. the
     *                                      graph produces characters with phred scores for the sequence of this
     *                                      length
     * @param chromatogramLength            length of the chromatogram. Not used to get data from this graph but
     *                                      the graph is agreed to be "valid" for a chromatogram of this length e.g.
     *                                      the points mapping the bases of this sequence are valid points in a
     *                                      graph of this chromatogram length.
     * @param qualities                     may be null. Otherwise, should have length <code>sequenceLength - leadingGaps - trailingGaps</code>
     * @param leadingGaps                   the number of gaps at the start of the sequence
     * @param trailingGaps                  the number of gaps at the end of the sequence
     * @return a <code>NucleotideGraph</code> using the given chromatogram data
     */
    public static NucleotideGraph createNucleotideGraph(int[][] chromatogramData,
                                                        int[] positionsOfSequenceNucleotide,
                                                        int[] qualities,
                                                        int sequenceLength,
                                                        int chromatogramLength,
                                                        int leadingGaps,
                                                        int trailingGaps) {

        return createGraphFromParts(chromatogramData, positionsOfSequenceNucleotide, qualities, sequenceLength, chromatogramLength, leadingGaps, trailingGaps);
    }

    static ExtendedNucleotideGraph createGraphFromParts(int[][] chromatogramData,
                                                        int[] positionsOfSequenceNucleotide,
                                                        int[] qualities,
                                                        int sequenceLength,
                                                        int chromatogramLength,
                                                        int leadingGaps,
                                                        int trailingGaps) {

        NucleotideGraph toReturn;
        // The compact byte form is chosen only when there are no traces, no positions, and every
        // quality is in the range 0 to 255. sequenceLength and chromatogramLength are not passed
        // to that form.
        if(!hasAnyChromatogramValues(chromatogramData) && positionsOfSequenceNucleotide == null && fitsInByte(qualities)) {
            // Gap counts of zero or less use the plain compact graph without end-gap fields.
            if(leadingGaps <= 0 && trailingGaps <= 0) {
                toReturn = new CompactQualityOnlyGraph(toByteArray(qualities));
            } else {
                toReturn = new CompactQualityOnlyGraphWithEndGaps(toByteArray(qualities), leadingGaps, trailingGaps);
            }
        } else {
            toReturn = new DefaultNucleotideGraph(chromatogramData, positionsOfSequenceNucleotide, qualities, sequenceLength, chromatogramLength, leadingGaps, trailingGaps);
        }
        return (ExtendedNucleotideGraph) toReturn;
    }

    private static boolean hasAnyChromatogramValues(int[][] chromatogramData) {
        if(chromatogramData == null) {
            return false;
        }
        // A non-null array is assumed to have at least four entries, one per nucleotide.
        if(chromatogramData[0] == null && chromatogramData[1] == null && chromatogramData[2] == null && chromatogramData[3] == null) {
            return false;
        }
        return true;
    }


    /**
     * Creates a <code>NucleotideGraph</code> for a sequence where gaps will be inserted
     * so that the graph is the correct size and gaps line up with those in the actual sequence.
     * <p/>
     * Quality scores are interpolated and chromatogram positions at gaps are set to <code>Integer.MIN_VALUE</code>.
     *
     * @param graphToCopy       non-gapped graph whose data will be copied to the destination graph
     * @param sequenceContainer a sequence with gaps that will be a part of the destination graph. The non-gap characters
     *                          must correspond in order and position to the data in <code>graphToCopy</code>
     * @return a <code>NucleotideGraph</code> with gaps set at the same position as the gaps in the given sequence.
     * @throws IllegalArgumentException if the non-gap characters in <code>sequenceContainer</code> do not exactly
     *                                  match the length of the <code>graphToCopy</code>
     */
    public static ExtendedNucleotideGraph createNucleotideGraphAdjustedForGapInsertion(NucleotideGraph graphToCopy, CharSequence sequenceContainer) {
        SequenceCharSequence sequence = SequenceCharSequence.valueOf(sequenceContainer);

        // Every non-gap character must match one residue of graphToCopy, or the expanded arrays
        // would be misaligned.
        int nonGappedSequenceLength = sequence.length() - CharSequenceUtilities.count('-', sequence);
        if (nonGappedSequenceLength != graphToCopy.getSequenceLength()) {
            throw new IllegalArgumentException("graphToCopy.getSequenceLength()=" + graphToCopy.getSequenceLength() + " but gapless char sequence length=" + nonGappedSequenceLength);
        }

        int leadingGapsCount = sequence.getLeadingGapsLength();
        int trailingGapsCount = sequence.getTrailingGapsLength();

        // The internal sequence excludes the end gaps, which are carried as counts instead. Only
        // internal gaps are expanded into the arrays.
        CharSequence internalCharSequence = sequence.getInternalCharSequence();

        byte[] quals = null;
        // Unwrapped so that the compact-graph checks below see the underlying graph rather than
        // the wrapper.
        if(graphToCopy instanceof DefaultNucleotideGraphSequence) {
            graphToCopy = ((DefaultNucleotideGraphSequence)graphToCopy).getImmutableGraph();
        }
        if(graphToCopy instanceof CompactQualityOnlyGraph) {
            quals = ((CompactQualityOnlyGraph) graphToCopy).qualities;
        }
        if(graphToCopy instanceof CompactQualityOnlyGraphWithEndGaps) {
            quals = ((CompactQualityOnlyGraphWithEndGaps)graphToCopy).qualities;
        }
        if(quals != null) {
            // Inserts an interpolated quality at each internal gap. The end-gap counts are kept
            // separately below.
            byte[] qualities = expandBytesToGapped(quals, internalCharSequence);
            if(leadingGapsCount <= 0 && trailingGapsCount <= 0) {
                return new CompactQualityOnlyGraph(qualities);
            } else {
                return new CompactQualityOnlyGraphWithEndGaps(qualities, leadingGapsCount, trailingGapsCount);
            }
        }

        int[] qualities = graphToCopy.hasSequenceQualities() ? getSequenceQualities(graphToCopy) : null;
        if(qualities != null) {
            // Qualities at gaps are interpolated from their neighbours. Positions below get
            // Integer.MIN_VALUE instead, since a gap has no place in the trace.
            qualities = expandToGapped(qualities, true, internalCharSequence);
        }
        int[] positions = graphToCopy.hasChromatogramPositionsForResidues() ? getChromatogramPositionsForResidues(graphToCopy) : null;
        if(positions != null) {
            positions = expandToGapped(positions, false, internalCharSequence);
        }
        // Gap entries left at Integer.MIN_VALUE fail fitsInByte, so such data stays in the
        // int-based graph.
        if (!graphToCopy.hasChromatogramPositionsForResidues() &&
                !graphToCopy.hasChromatogramValues(0) &&
                !graphToCopy.hasChromatogramValues(1) &&
                !graphToCopy.hasChromatogramValues(2) &&
                !graphToCopy.hasChromatogramValues(3) &&
                graphToCopy.hasSequenceQualities() && fitsInByte(qualities)){
            return new CompactQualityOnlyGraphWithEndGaps(toByteArray(qualities), leadingGapsCount, trailingGapsCount);
        }

        // The array lengths plus both end-gap counts equal the full gapped length, which the
        // constructor requires.
        return new DefaultNucleotideGraph(
                getChromatogramValues(graphToCopy),
                positions,
                qualities,
                sequenceContainer.length(),
                graphToCopy.getChromatogramLength(),
                leadingGapsCount,
                trailingGapsCount);
    }

    public static ExtendedNucleotideGraph reverseComplement(NucleotideGraph graph) {
        if(graph instanceof CompactQualityOnlyGraph) {
            return new CompactQualityOnlyGraph(reverseBytes(((CompactQualityOnlyGraph) graph).qualities));
        }
        if(graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            CompactQualityOnlyGraphWithEndGaps gaps = (CompactQualityOnlyGraphWithEndGaps) graph;
            // Qualities are reversed and the gap counts swapped, since the old trailing gaps now
            // lead.
            return new CompactQualityOnlyGraphWithEndGaps(reverseBytes(gaps.qualities), gaps.trailingGapsLength, gaps.leadingGapsLength);
        }
        int sequenceLength = graph.getSequenceLength();
        int leadingGaps = leadingGapsOf(graph);
        int trailingGaps = trailingGapsOf(graph);

        int chromatogramLen = graph.getChromatogramLength();

        // Only the residues between the end gaps are read, so the reversed arrays line up once the
        // leading and trailing counts are swapped.
        int[] qualities = graph.hasSequenceQualities() ? getSequenceQualities(graph, leadingGaps, sequenceLength - trailingGaps) : null;
        if(qualities != null) {
            qualities = reverseInts(qualities);
        }
        int[] positions = graph.hasChromatogramPositionsForResidues() ? getChromatogramPositionsForResidues(graph, leadingGaps, sequenceLength - trailingGaps) : null;
        if(positions != null) {
            positions = reverseInts(positions);
            for (int i = 0; i < positions.length; i++) {
                // Mirrors each peak position within the chromatogram, which is itself reversed
                // below. With chromatogram length 1000, a residue at position 10 moves to 989.
                positions[i] = chromatogramLen - 1 - positions[i];
            }
        }
        int[][] chromatogramValues = new int[4][];

        for (int c = 0; c < 4; c++) {
            if(graph.hasChromatogramValues(c)) {
                int[] chromatogramValues1 = getChromatogramValues(graph, c);
                // Each reversed trace moves to its complementary base slot, so the A trace becomes
                // the T trace and the C trace becomes the G trace.
                chromatogramValues[complementIndex(c)] = reverseInts(chromatogramValues1);
            }
        }
        // Leading and trailing gap counts are passed swapped because reversing puts the old
        // trailing gaps at the front.
        return createGraphFromParts(chromatogramValues, positions, qualities, graph.getSequenceLength(), graph.getChromatogramLength(), trailingGaps, leadingGaps);
    }

    private static int complementIndex(int i) {
        return Nucleotides.getComplementaryState(Nucleotides.getState(i)).getIndex();
    }

    private static byte[] reverseBytes(byte[] bytes) {
        int length = bytes.length;
        byte[] toReturn = new byte[length];
        for (int i = 0; i < length; i++) {
            toReturn[length - 1 - i] = bytes[i];
        }
        return toReturn;
    }

    private static int[] reverseInts(int[] array) {
        int length = array.length;
        int[] toReturn = new int[length];
        for (int i = 0; i < length; i++) {
            toReturn[length-1-i] = array[i];
        }
        return toReturn;
    }

    private static int[] expandToGapped(int[] original, boolean interpolateGaps, CharSequence gappedSequence) {
        if (original == null) {
            return null;
        }
        // The output is as long as the gapped sequence. j walks the original array and advances
        // only on non-gap characters, so original must have exactly one entry per non-gap
        // character.
        int[] toReturn = new int[gappedSequence.length()];
        for (int i = 0, j = 0; i < gappedSequence.length(); i++) {
            if (gappedSequence.charAt(i) != '-') {
                toReturn[i] = original[j];
                j++;
            } else {
                int interpolatedQuality = Integer.MIN_VALUE;
                // A gap before the first or after the last residue has only one neighbour, so it
                // keeps Integer.MIN_VALUE. Integer division rounds down for non-negative values,
                // so neighbours 30 and 41 give 35.
                if (interpolateGaps && j != 0 && j != original.length) {
                    interpolatedQuality = (original[j] + original[j - 1]) / 2;
                }
                toReturn[i] = interpolatedQuality;
            }
        }
        return toReturn;
    }

    private static byte[] expandBytesToGapped(byte[] original, CharSequence gappedSequence) {
        if (original == null) {
            return null;
        }
        byte[] toReturn = new byte[gappedSequence.length()];
        for (int i = 0, j = 0; i < gappedSequence.length(); i++) {
            if (gappedSequence.charAt(i) != '-') {
                toReturn[i] = original[j];
                j++;
            } else {
                // A gap with a residue on only one side has nothing to average between, so it is
                // rejected rather than filled.
                if(j == 0 || j == original.length) {
                    throw new IllegalArgumentException("Shouldn't have end gaps");
                }
                // Bytes hold qualities 0 to 255, so negative bytes are shifted back by 256. Stored
                // bytes -56 and 100 read as 200 and 100, average to 150, and are cast back to the
                // byte -106.
                int qualPrev = original[j-1];
                if(qualPrev < 0) {
                    qualPrev += 256;
                }
                int qualNext = original[j];
                if(qualNext < 0) {
                    qualNext += 256;
                }
                toReturn[i] = (byte) ((qualPrev+qualNext)/2);
            }
        }
        return toReturn;
    }


    /**
     * Creates a graph with the data of the given graph. Compact quality-only graphs are returned as they are.
     *
     * @param graph the graph to copy
     * @return a <code>NucleotideGraph</code> with all the data of the <code>graph</code>
     */
    public static NucleotideGraph createNucleotideGraph(NucleotideGraph graph) {
        return toExtendedGraph(graph);
    }

    /**
     * Compact graphs are returned as the same instance, not copied. Other graphs are reduced to
     * the data between their end gaps and turned into the compact form when they carry only
     * byte-range qualities.
     */
    static ExtendedNucleotideGraph toExtendedGraph(NucleotideGraph graph) {
        if(graph instanceof CompactQualityOnlyGraph) {
            return((ExtendedNucleotideGraph)graph);
        }
        if(graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            return((ExtendedNucleotideGraph) graph);
        }
        int leadingGaps = leadingGapsOf(graph);
        int trailingGaps = trailingGapsOf(graph);

        int sequenceLength = graph.getSequenceLength();

        // Reading only the range between the end gaps keeps the array lengths consistent with the
        // gap counts passed to the constructor.
        int[] qualities = graph.hasSequenceQualities() ? getSequenceQualities(graph, leadingGaps, sequenceLength - trailingGaps) : null;
        int[] positions = graph.hasChromatogramPositionsForResidues() ? getChromatogramPositionsForResidues(graph, leadingGaps, sequenceLength - trailingGaps) : null;


        if (!graph.hasChromatogramPositionsForResidues() &&
                !graph.hasChromatogramValues(0) &&
                !graph.hasChromatogramValues(1) &&
                !graph.hasChromatogramValues(2) &&
                !graph.hasChromatogramValues(3) &&
                graph.hasSequenceQualities() && fitsInByte(qualities)) {

            if (leadingGaps <= 0 && trailingGaps <= 0) {
                return new CompactQualityOnlyGraph(toByteArray(qualities));
            }
            return new CompactQualityOnlyGraphWithEndGaps(toByteArray(qualities), leadingGaps, trailingGaps);
        }

        return new DefaultNucleotideGraph(
                getChromatogramValues(graph),
                positions,
                qualities,
                graph.getSequenceLength(),
                graph.getChromatogramLength(),
                leadingGaps, trailingGaps);

    }



    public static ExtendedNucleotideGraph createGraphWithAdjustedEndGaps(ExtendedNucleotideGraph graph, int newLeadingGapLength, int newTrailingGapLength) {
        byte[] qualities = null;
        if (graph instanceof CompactQualityOnlyGraph) {
            qualities = ((CompactQualityOnlyGraph) graph).qualities;
        }
        else if (graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            qualities = ((CompactQualityOnlyGraphWithEndGaps) graph).qualities;
        }

        // Net change in the total end-gap count. The sequence length moves by this amount so the
        // stored arrays still fit between the gaps. Going from 2 leading and 0 trailing gaps to 5
        // and 1 gives a delta of 4, turning length 10 into 14.
        int delta = newLeadingGapLength - graph.getLeadingGapsLength() + newTrailingGapLength - graph.getTrailingGapsLength();

        if(qualities != null) {
            if (newLeadingGapLength == 0 && newTrailingGapLength == 0) {
                return new CompactQualityOnlyGraph(qualities);

            } else {
                return new CompactQualityOnlyGraphWithEndGaps(qualities, newLeadingGapLength, newTrailingGapLength);
            }
        }
        if(graph instanceof DefaultNucleotideGraph) {
            DefaultNucleotideGraph dGraph = (DefaultNucleotideGraph) graph;
            // The arrays are shared with the source graph, not copied.
            return new DefaultNucleotideGraph(dGraph.chromatogramValues, dGraph.chromatogramPositions, dGraph.sequenceQualities,
                    dGraph.sequenceLength + delta, dGraph.chromatogramLength, newLeadingGapLength, newTrailingGapLength);
        }
        int sequenceLength = graph.getSequenceLength();

        int[] qualities1 = getSequenceQualities(graph);
        int[] positions = getChromatogramPositionsForResidues(graph);
        return new DefaultNucleotideGraph(
                getChromatogramValues(graph),
                positions,
                qualities1,
                sequenceLength + delta,
                graph.getChromatogramLength(),
                newLeadingGapLength, newTrailingGapLength);
    }

    /**
     * A graph that is not an ExtendedNucleotideGraph is treated as having no end gaps, here and in
     * trailingGapsOf.
     */
    private static int leadingGapsOf(NucleotideGraph graph) {
        int leadingGaps = 0;
        if(graph instanceof ExtendedNucleotideGraph) {
            leadingGaps = ((ExtendedNucleotideGraph) graph).getLeadingGapsLength();
        }
        return leadingGaps;
    }

    private static int trailingGapsOf(NucleotideGraph graph) {
        int trailingGaps = 0;
        if(graph instanceof ExtendedNucleotideGraph) {
            trailingGaps = ((ExtendedNucleotideGraph) graph).getTrailingGapsLength();
        }
        return trailingGaps;
    }

    /**
     * Null yields false, so the compact form is never chosen without qualities. Values must be 0
     * to 255 to survive storage as unsigned bytes.
     */
    private static boolean fitsInByte(int[] qualities) {
        if(qualities == null) {
            return false;
        }
        for (int qual : qualities) {
            if (qual < 0 || qual >= 256) {
                return false;
            }
        }
        return true;
    }

    /**
     * The narrowing cast keeps the low eight bits, so 200 is stored as -56 and is read back as
     * unsigned by adding 256.
     */
    private static byte[] toByteArray(int[] qualities) {
        byte[] toReturn = new byte[qualities.length];
        for (int i = 0; i < qualities.length; i++) {
            toReturn[i] = (byte) qualities[i];
        }
        return toReturn;
    }


    /**
     * Creates an <code>NucleotideGraph</code> with the raw trace values.
     * <p/>
     * Arrays are not defensively copied so it is important that these not be modified.
     *
     * @param chromatogramData              contains raw trace values. This array should be indexed by nucleotide
     *                                      (A=0, C=1, G=2, T=3). May be null. Otherwise, each element may be null. If element
     *                                      <code>i</code> is non-null, its length should be <code>chromatogramLength</code>.
     * @param positionsOfSequenceNucleotide this array should indicate where each nucleotide in the sequence
     *                                      occurs in the sequence. The array should have length
     *                                      <code>sequenceLength</code>. May be null.
     * @param qualities                     may be null. Otherwise, should have length <code>sequenceLength</code>
     * @param sequenceLength                length of the sequence. Not used to get data from this graph but
     *                                      the graph is agreed to be "valid" for a this length sequence e.g. the
     *                                      graph produces characters with phred scores for the sequence of this
     *                                      length
     * @param chromatogramLength            length of the chromatogram. Not used to get data from this graph but
     *                                      the graph is agreed to be "valid" for a chromatogram of this length e.g.
     *                                      the points mapping the bases of this sequence are valid points in a
     *                                      graph of this chromatogram length.
     */

    public DefaultNucleotideGraph(int[][] chromatogramData,
                                  int[] positionsOfSequenceNucleotide,
                                  int[] qualities,
                                  int sequenceLength,
                                  int chromatogramLength) {
        this(chromatogramData, positionsOfSequenceNucleotide, qualities, sequenceLength, chromatogramLength, 0, 0);
    }

    /**
     * Fields are set before validation. A failed check throws, so an invalid object is never
     * handed out.
     */
    private DefaultNucleotideGraph(int[][] chromatogramData,
                                   int[] positionsOfSequenceNucleotide,
                                   int[] qualities,
                                   int sequenceLength,
                                   int chromatogramLength,
                                   int leadingGaps, int trailingGaps) {

        this.chromatogramLength = chromatogramLength;
        this.sequenceLength = sequenceLength;
        this.chromatogramValues = chromatogramData;
        this.chromatogramPositions = positionsOfSequenceNucleotide;
        this.sequenceQualities = qualities;
        this.leadingGapsCount = leadingGaps;
        this.trailingGapsCount = trailingGaps;

        if(leadingGaps < 0) {
            throw new IllegalArgumentException("leadingGapsLength="+leadingGaps);
        }
        if(trailingGaps < 0) {
            throw new IllegalArgumentException("trailingGapsLength="+trailingGaps);
        }

        // Qualities and positions cover only the residues between the end gaps, so each array's
        // length plus both gap counts must equal sequenceLength. For example, 5 values with 2
        // leading gaps and 1 trailing gap need sequenceLength 8. Chromatogram value lengths are
        // not checked here.
        if ((sequenceQualities != null) && (sequenceQualities.length + leadingGaps + trailingGaps != sequenceLength)){
            throw new IllegalArgumentException("Expected sequenceQualities.length("+sequenceQualities.length+")+" +
                    "leadingGapsLength("+leadingGaps+")+" +
                    "trailingGapsLength("+trailingGaps+")==" +
                    "sequenceLength("+sequenceLength+")");
        }
        if ((chromatogramPositions != null) && (chromatogramPositions.length + leadingGaps + trailingGaps != sequenceLength)) {
            throw new IllegalArgumentException("Expected chromatogramPositionsForResidues.length("+chromatogramPositions.length+")+" +
                    "leadingGapsLength("+leadingGaps+")+" +
                    "trailingGapsLength("+trailingGaps+")==" +
                    "sequenceLength("+sequenceLength+")");
        }
    }

    /**
     * Always builds a new DefaultNucleotideGraph, even from a compact graph, with full-length
     * arrays and no end gaps.
     */
    public static DefaultNucleotideGraph copyOf(NucleotideGraph graph) {
        return new DefaultNucleotideGraph(graph);
    }

    public int getChromatogramLength() {
        return chromatogramLength;
    }

    /**
     * The index is not range-checked here. An index outside the trace array throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getChromatogramValue(int chromatogram, int index) throws IndexOutOfBoundsException {
        if (!hasChromatogramValues(chromatogram)) {
            throw new UnsupportedOperationException("No graph values for nucleotide " + chromatogram);
        }
        return chromatogramValues[chromatogram][index];
    }

    /**
     * chromatogram must be 0 to 3 when values are present. Other indices throw
     * ArrayIndexOutOfBoundsException.
     */
    public boolean hasChromatogramValues(int chromatogram) {
        return chromatogramValues != null && chromatogramValues[chromatogram] != null;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    /**
     * Maps a full-sequence index onto an array that holds only the residues between the end gaps.
     * With 2 leading gaps, a 5-element array and sequenceLength 8, index 1 gives
     * Integer.MIN_VALUE, index 3 gives array[1] and index 7 gives Integer.MIN_VALUE.
     */
    private int valueAt(int[] array, int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index=" + index);
        }
        if (index >= getSequenceLength()) {
            throw new IndexOutOfBoundsException("Index=" + index + " but expected in range [0," + (getSequenceLength() - 1) + "]");
        }
        if (index < leadingGapsCount) {
            return Integer.MIN_VALUE;
        }
        int arrayIndex = index - leadingGapsCount;
        if (arrayIndex >= array.length) {
            return Integer.MIN_VALUE;
        }
        return array[arrayIndex];
    }

    public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasChromatogramPositionsForResidues()) {
            throw new UnsupportedOperationException();
        }
        return valueAt(chromatogramPositions, index);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return chromatogramPositions != null;
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException("No qualities for residue " + index);
        }
        return valueAt(sequenceQualities, index);
    }

    public boolean hasSequenceQualities() {
        return sequenceQualities != null;
    }


    public static void writeObject(GeneiousObjectOutputStream out, NucleotideGraph graph) throws IOException {
        writeObject((DataOutput) out, graph);
    }

    /**
     * Layout: one flags byte, then the fields of that form. In the flags byte, the low four bits
     * are a version (always 0 here), 16 marks a compact graph, and 32 marks end gaps. readObject
     * must read the fields in this order.
     */
    public static void writeObject(DataOutput out, NucleotideGraph graph) throws IOException {
        int flags = 0;

        // Other implementations are converted first, so only the three known forms are ever
        // written.
        if (!(graph instanceof DefaultNucleotideGraph) && !(graph instanceof CompactQualityOnlyGraph) && !(graph instanceof CompactQualityOnlyGraphWithEndGaps)) {
            graph = createNucleotideGraph(graph);
        }

        if(!(graph instanceof DefaultNucleotideGraph)) {
            flags |= 16;
        }

        if(graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            flags |= 32;
        }

        out.writeByte(flags);

        if(graph instanceof CompactQualityOnlyGraph) {
            byte[] qualities = ((CompactQualityOnlyGraph) graph).qualities;
            out.writeInt(qualities.length);
            out.write(qualities);
            return;
        }
        if(graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            CompactQualityOnlyGraphWithEndGaps qoGraph = (CompactQualityOnlyGraphWithEndGaps) graph;
            out.writeInt(qoGraph.leadingGapsLength);
            out.writeInt(qoGraph.trailingGapsLength);
            byte[] qualities = qoGraph.qualities;
            out.writeInt(qualities.length);
            out.write(qualities);
            return;
        }
        DefaultNucleotideGraph dGraph = (DefaultNucleotideGraph) graph;
        out.writeInt(dGraph.chromatogramLength);
        out.writeInt(dGraph.sequenceLength);
        out.writeInt(dGraph.leadingGapsCount);
        out.writeInt(dGraph.trailingGapsCount);
        // Positions are written first, then qualities, and either may be null. The byte after them
        // tells readObject whether the four trace arrays follow.
        GeneiousObjectOutputStream.writeIntArrayTo(out, dGraph.chromatogramPositions);
        GeneiousObjectOutputStream.writeIntArrayTo(out, dGraph.sequenceQualities);
        if (dGraph.chromatogramValues != null) {
            out.writeByte(1);
            for (int i = 0; i < 4; i++) {
                GeneiousObjectOutputStream.writeIntArrayTo(out, dGraph.chromatogramValues[i]);
            }
        } else {
            out.writeByte(0);
        }
    }

    public static ExtendedNucleotideGraph readObject(GeneiousObjectInputStream in) throws IOException {
        return readObject((DataInput) in);
    }

    /**
     * Reads the layout written by writeObject. Any non-zero version in the low four bits is
     * rejected.
     */
    public static ExtendedNucleotideGraph readObject(DataInput in) throws IOException {
        byte flagsByte = in.readByte();
        int version = flagsByte & 0xF;
        if(version > 0) {
            throw new RuntimeException("Core Geneious shouldn't have granted access to future version data");
        }
        boolean isCompact = (flagsByte & 16) != 0;
        boolean hasEndGaps = (flagsByte & 32) != 0;

        if(isCompact) {
            if(hasEndGaps) {
                int leadingGaps = in.readInt();
                int trailingGapsLength = in.readInt();

                // A negative stored length makes this allocation throw NegativeArraySizeException.
                byte[] qualities = new byte[in.readInt()];
                in.readFully(qualities);
                return new CompactQualityOnlyGraphWithEndGaps(qualities, leadingGaps, trailingGapsLength);
            }
            byte[] qualities = new byte[in.readInt()];
            in.readFully(qualities);
            return new CompactQualityOnlyGraph(qualities);
        }


        int chromatogramLength = in.readInt();
        int sequenceLength = in.readInt();
        int leadingGaps = in.readInt();
        int trailingGapsLength = in.readInt();
        int[] positions = GeneiousObjectInputStream.readIntArrayFrom(in);
        int[] qualities = GeneiousObjectInputStream.readIntArrayFrom(in);

        int[][] chromatogramValues = null;
        if(in.readByte() == 1) {
             chromatogramValues = new int[4][];
            for (int i = 0; i < 4; i++) {
                chromatogramValues[i] = GeneiousObjectInputStream.readIntArrayFrom(in);
            }
        }
        return new DefaultNucleotideGraph(chromatogramValues, positions, qualities, sequenceLength, chromatogramLength, leadingGaps, trailingGapsLength);

    }


}
