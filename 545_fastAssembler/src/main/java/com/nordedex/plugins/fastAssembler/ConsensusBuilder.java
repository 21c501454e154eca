/*
 * Accumulates read evidence against one contig and turns it into a consensus string. recordPileup
 * walks each alignment hit column by column, filing read bases into a per-position pileup and runs
 * of read-only letters into an insertion pileup, each entry tagged with a depth offset and a
 * quality value that counts nearby mismatches. addAlignedBases files read ends that hang past the
 * contig into forward and reverse pileups, which getForwardIndex and getReverseIndex later scan
 * for a reliable column. getConsensus, called once hits are recorded, votes each position and its
 * insertion slot and falls back to the reference letter when no vote clears the thresholds. Which
 * pileups and the coverage array exist depends on AssemblyFlags, so the methods that read them
 * need the matching flag.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.ArraySorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Builds consensus sequences from BLAST alignments
 */
public class ConsensusBuilder {

    /**
     * Equals reference.length and bounds the consensus, variant and coverage scans.
     */
    private int sequenceLength;
    /**
     * vertexPosition plus initialSlack, both checked non-negative; recordPileup adds it to the
     * depth of mismatching non-gap bases, and it is passed as the position argument to
     * findReliableColumn and callInsertion.
     */
    private int offset;

    /**
     * startShift plus insertionShift is added to the depth of gap bases and of non-empty insertion
     * entries in recordPileup.
     */
    private int startShift;
    private int insertionShift;
    /**
     * The forward and reverse pileups exist only when AssemblyFlags.trackCoverage is set, and
     * addAlignedBases and the index getters dereference them.
     */
    private Pileup forwardPileup = AssemblyFlags.trackCoverage ? new Pileup() : null;
    private Pileup reversePileup = AssemblyFlags.trackCoverage ? new Pileup() : null;
    /**
     * One column per reference position in the reference's own orientation, holding each aligned
     * read base or '-' for a read deletion.
     */
    private Pileup consensusPileup = new Pileup();
    /**
     * Column i holds what reads put between reference positions i and i+1: the inserted letters,
     * or an empty string when a read crosses that join with nothing inserted.
     */
    private Pileup insertionPileup = (AssemblyFlags.trackInsertions || AssemblyFlags.trackCoverage) ? new Pileup() : null;
    /**
     * Per reference position, the number of read bases whose neighbours also match; allocated only
     * with trackCoverage.
     */
    private int[] coverage;
    private byte[] reference;
    private ScaffoldAssembly positionMap;
    private int contigId;

    public ConsensusBuilder(byte sequence[], int initialSlack, int vertexPosition, int startShift, int insertionShift, ScaffoldAssembly positionMap, int contigId) {
        this.reference = sequence;
        this.positionMap = positionMap;
        this.contigId = contigId;
        this.coverage = AssemblyFlags.trackCoverage ? new int[sequence.length] : null;
        this.sequenceLength = sequence.length;
        if (vertexPosition < 0 || initialSlack < 0) throw new IllegalArgumentException();
        this.offset = vertexPosition + initialSlack;
        this.startShift = startShift;
        this.insertionShift = insertionShift;
    }

    private static final int[] NUCLEOTIDE_CODES;
    /**
     * Index equals nucleotide code, so codes 1 to 5 give A, C, G, T and '-', and the array length
     * 6 sizes the per-code count arrays.
     */
    private static final char[] ALPHABET = {0, 'A', 'C', 'G', 'T', '-'};
    private static final String[] KMER_STRINGS;
    private static final int SEED_LENGTH = 3;
    /**
     * The gap takes the code after the four bases.
     */
    private static final int GAP_CODE = 1 + 4;

    static {
        // Every character not set below stays -1, which nucleotideCode returns and addEntry then
        // drops.
        NUCLEOTIDE_CODES = new int[128];
        Arrays.fill(NUCLEOTIDE_CODES, -1);
        NUCLEOTIDE_CODES['a'] = NUCLEOTIDE_CODES['A'] = 1;
        NUCLEOTIDE_CODES['c'] = NUCLEOTIDE_CODES['C'] = 2;
        NUCLEOTIDE_CODES['g'] = NUCLEOTIDE_CODES['G'] = 3;
        NUCLEOTIDE_CODES['t'] = NUCLEOTIDE_CODES['T'] = NUCLEOTIDE_CODES['u'] = NUCLEOTIDE_CODES['U'] = 4;
        NUCLEOTIDE_CODES['-'] = GAP_CODE;

        // Layout of KMER_STRINGS: index 0 is the empty string, 1 to 5 the single letters, 6 to 21
        // the two-letter strings, 22 to 85 the three-letter strings; kmerIndex computes the same
        // indices.
        List<String> kmers = new ArrayList<String>();
        GapBuffer kmer = new GapBuffer(SEED_LENGTH);
        kmers.add("");
        // The gap appears only as a single letter; the longer strings use the four bases alone.
        for (int i = 1; i <= 5; i++) {
            kmer.push(ALPHABET[i]);
            kmers.add(kmer.toString());
            kmer.pop();
        }
        // Two-letter strings run AA, AC, AG, AT, CA and so on, so the first letter moves slowest.
        for (int i = 1; i < 5; i++) {
            kmer.push(ALPHABET[i]);
            for (int j = 1; j < 5; j++) {
                kmer.push(ALPHABET[j]);
                kmers.add(kmer.toString());
                kmer.pop();
            }
            kmer.pop();
        }
        for (int i = 1; i < 5; i++) {
            kmer.push(ALPHABET[i]);
            for (int j = 1; j < 5; j++) {
                kmer.push(ALPHABET[j]);
                for (int k = 1; k < 5; k++) {
                    kmer.push(ALPHABET[k]);
                    kmers.add(kmer.toString());
                    kmer.pop();
                }
                kmer.pop();
            }
            kmer.pop();
        }

        KMER_STRINGS = kmers.toArray(new String[kmers.size()]);
    }

    /**
     * A fixed-capacity character stack; push past the capacity throws
     * ArrayIndexOutOfBoundsException, and pop and clear only move length.
     */
    private static class GapBuffer {

        private char[] chars;
        private int length = 0;

        private GapBuffer(int capacity) {
            chars = new char[capacity];
        }

        public void push(char c) {
            chars[length++] = c;
        }

        public void clear() {
            length = 0;
        }

        public void pop() {
            length--;
        }

        public String toString() {
            return new String(chars, 0, length);
        }
    }

    private static final int ASCII_LIMIT = 128;

    private static int nucleotideCode(char nucleotide) {
        if (nucleotide < 0 || nucleotide >= ASCII_LIMIT) return -1;
        return NUCLEOTIDE_CODES[nucleotide];
    }

    /**
     * Maps a string to its KMER_STRINGS index, or to a negative value that addEntry treats as
     * unusable.
     */
    private static int kmerIndex(String kmer) {
        // The empty string maps to 0, the vote for no insertion.
        if (kmer.length() == 0)
            return 0;
        if (kmer.length() == 0 || kmer.length() >= 3) return -1;
        int firstCodon = nucleotideCode(kmer.charAt(0));
        // A single letter's code is already its index, since KMER_STRINGS 1 to 5 match codes 1 to
        // 5.
        if (firstCodon < 0 || kmer.length() == 1) {
            assert firstCodon < 0 || KMER_STRINGS[firstCodon].equals(kmer);
            return firstCodon;
        }
        //represent the nucleotides as base 4 digits,
        //subtract one to get 0..3 instead of 1..4
        firstCodon--;
        int secondCodon = nucleotideCode(kmer.charAt(1));
        // The second letter must be one of the four bases; a gap or unknown letter gives -1.
        if (secondCodon < 1 || secondCodon >= 5) return -1;
        secondCodon--;
        if (kmer.length() == 2) {
            // For example "GA": first 3-1=2, second 1-1=0, so 6+8+0=14, and KMER_STRINGS[14] is
            // "GA".
            int code = 1 + 4 + 1 + firstCodon * 4 + secondCodon;
            assert KMER_STRINGS[code].equals(kmer);
            return code;
        }
        int thirdCodon = nucleotideCode(kmer.charAt(2));
        if (thirdCodon < 1 || thirdCodon >= 5) return -1;
        thirdCodon--;
        // Three-letter entries follow the 22 shorter ones; for example first 2, second 0, third 3
        // gives 22+32+0+3=57, which is "GAT".
        int code = 1 + 4 + 1 + 16 + 16 * firstCodon + 4 * secondCodon + thirdCodon;
        assert KMER_STRINGS[code].equals(kmer);
        return code;
    }

    /**
     * Entries are stored in three parallel arrays, entry i being offsets[i], codes[i] and
     * qualities[i], with size counting the used slots.
     */
    private static class PileupColumn {

        private int size;
        private int[] offsets = new int[4];
        private int[] codes = new int[4];
        private int[] qualities = new int[4];

        public void add(char nucleotide, int offset, int quality) throws DocumentOperationException {
            addEntry(nucleotideCode(nucleotide), offset, quality);
        }

        /**
         * Entries with a negative code are dropped silently; when full, capacity grows as
         * size*3/2+1, so 4, 7, 11, and an OutOfMemoryError becomes a DocumentOperationException.
         */
        private void addEntry(int symbolCode, int offset, int quality) throws DocumentOperationException {
            if (symbolCode < 0) return;
            if (size >= offsets.length) {
                int newCapacity = size * 3 / 2 + 1;
                try {
                    offsets = com.nordedex.utilities.i.a(offsets, newCapacity);
                    codes = com.nordedex.utilities.i.a(codes, newCapacity);
                    qualities = com.nordedex.utilities.i.a(qualities, newCapacity);
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            offsets[size] = offset;
            codes[size] = symbolCode;
            qualities[size] = quality;
            size++;
        }

        public void addInsertion(String kmer, int offset, int quality) throws DocumentOperationException {
            addEntry(kmerIndex(kmer), offset, quality);
        }

        /**
         * isReliable and callInsertion read entries by index right after this call, so both depend
         * on the order it leaves the three arrays in.
         */
        private void sortEntries() {
            ArraySorting.sortTripleIntArrays(offsets, codes, qualities, 0, size);
            com.nordedex.utilities.i.b(offsets, size);
            com.nordedex.utilities.i.b(codes, size);
            com.nordedex.utilities.i.b(qualities, size);
        }

        /**
         * Ambiguous when at least two codes each hold more than size/4 entries; for example size
         * 10 with counts A=4, G=3, T=3 passes, since all exceed 2. The count array fits codes 1 to
         * 5 only, which is what addBase produces. An empty column returns false.
         */
        public boolean isAmbiguous() {
            int[] counts = new int[ALPHABET.length];
            int maxCount = 0;
            for (int i = 0; i < size; i++) {
                int code = codes[i];
                counts[code]++;
                if (counts[code] > maxCount) maxCount = counts[code];
            }
            int dominant = 0;
            for (int count : counts) {
                if (count > size / 4) dominant++;
            }
            return dominant >= 2;
        }

        public boolean isReliable(int position) {
            // Fewer than six entries is never reliable.
            if (size < 6) return false;
            sortEntries();
            // Rejects the column when the first offset exceeds one and a half times the second.
            if (offsets[0] > offsets[1] * 3 / 2) return false;
            // When the first three codes agree, any later entry of that same code, up to the first
            // different code, whose offset is below the third offset rejects the column.
            if (codes[0] == codes[1] && codes[1] == codes[2]) {
                for (int i = 3; i < size; i++) {
                    if (offsets[i] < offsets[2]) return false;
                    if (codes[i] != codes[2]) break;
                }
            }

            int[] counts = new int[ALPHABET.length];
            int maxCount = 0;
            // Tallies the first six codes plus every following entry until the first one whose
            // offset is below offsets[5].
            for (int i = 0; i < 6; i++) {
                int code = codes[i];
                counts[code]++;
                if (counts[code] > maxCount) maxCount = counts[code];
            }
            int total = 6;
            for (int i = 6; i < size; i++) {
                if (offsets[i] < offsets[5]) break;
                int code = codes[i];
                counts[code]++;
                if (counts[code] > maxCount) maxCount = counts[code];
                total++;
            }
            // True only when at least two tallied entries disagree with the majority, and at least
            // three once the majority reaches 12; for example total 6 with maxCount 4 is true,
            // maxCount 5 is false.
            if (maxCount < total - 1 && (maxCount < 12 || maxCount < total - 2)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Votes on the column's codes over widening offset windows and returns the winning
         * KMER_STRINGS entry, or null. Fewer than six entries or minQuality below 5 gives null at
         * once.
         */
        public String callInsertion(int position, int minQuality) {
            if (size < 6) return null;
            final int SPREAD_FACTOR = 5;
            if (minQuality < SPREAD_FACTOR) return null;
            sortEntries();
            int[] counts = new int[KMER_STRINGS.length];
            boolean isGap = false;
            int higherThreshold = Integer.MAX_VALUE;
            while (true) {
                int minHigherQuality = 0;
                int maxLowerThreshold = Integer.MAX_VALUE;
                // Windows widen by 5 while below position*3; a position of 0 tries no window, so
                // the result is null.
                for (int spreadOffset = 0; spreadOffset < position * 3; spreadOffset += SPREAD_FACTOR) {
                    int totalCount = 0;
                    int excluded = 0;
                    Arrays.fill(counts, 0);
                    int maxCount = 0;
                    int maxKmerIndex = -1;
                    // The window is the leading run of entries whose offset is at least offsets[0]
                    // minus the spread; entries with quality above higherThreshold are counted as
                    // excluded rather than tallied.
                    while (totalCount < size && offsets[totalCount] >= offsets[0] - spreadOffset) {
                        if (qualities[totalCount] > higherThreshold) {
                            excluded++;
                        } else {
                            int index = codes[totalCount];
                            counts[index]++;
                            if (counts[index] > maxCount) {
                                maxCount = counts[index];
                                maxKmerIndex = index;
                            }
                        }
                        totalCount++;
                    }
                    // A second pass finds the most frequent code other than the winner, among the
                    // same non-excluded entries.
                    Arrays.fill(counts, 0);
                    int runnerUpCount = 0;
                    int runnerUp = -1;
                    for (int i = 0; i < totalCount; i++) {
                        if (qualities[i] > higherThreshold) continue;
                        int index = codes[i];
                        counts[index]++;
                        if (counts[index] > runnerUpCount && index != maxKmerIndex) {
                            runnerUpCount = counts[index];
                            runnerUp = index;
                        }
                    }
                    // This pass spans the quality range of entries holding the winner or runner-up
                    // code, including excluded ones, and notes whether the gap code is among them.
                    for (int i = 0; i < totalCount; i++) {
                        int index = codes[i];
                        if (index != maxKmerIndex && index != runnerUp) continue;
                        if (index == GAP_CODE) isGap = true;
                        if (qualities[i] > minHigherQuality) {
                            minHigherQuality = qualities[i];
                        }
                        if (qualities[i] < maxLowerThreshold) {
                            maxLowerThreshold = qualities[i];
                        }
                    }
                    totalCount -= excluded;
                    // Higher minQuality unlocks more tiers, each needing more entries but allowing
                    // more dissent; for example at minQuality 20 with 10 entries, 8 votes win, or
                    // 7 when the runner-up has at most 2.
                    if (minQuality >= 5 && totalCount >= 4 && maxCount == totalCount) {
                        return KMER_STRINGS[maxKmerIndex];
                    }
                    if (minQuality >= 10 && totalCount >= 6 && maxCount >= totalCount - 1) {
                        return KMER_STRINGS[maxKmerIndex];
                    }
                    if (minQuality >= 20 && totalCount >= 10 && (maxCount >= totalCount - 2 || maxCount >= totalCount - 3 && runnerUpCount <= 2)) {
                        return KMER_STRINGS[maxKmerIndex];
                    }
                    if (minQuality >= 30 && totalCount >= 20 && (maxCount >= totalCount - 3 || maxCount >= totalCount - 5 && runnerUpCount <= 3)) {
                        return KMER_STRINGS[maxKmerIndex];
                    }
                    if (minQuality >= 40 && totalCount >= 30 && (maxCount >= totalCount - 4 || maxCount >= totalCount - 6 && runnerUpCount <= 4)) {
                        return KMER_STRINGS[maxKmerIndex];
                    }
                    if (minQuality >= 50 && totalCount >= 40 && (maxCount >= totalCount - 5 || maxCount >= totalCount - 8 && runnerUpCount <= 4)) {
                        return KMER_STRINGS[maxKmerIndex];
                    }
                }
                // When a gap was a top contender and the qualities differ, one retry runs with
                // entries above the lowest such quality excluded; as higherThreshold is then no
                // longer MAX_VALUE, a second failure returns null.
                if (isGap && higherThreshold == Integer.MAX_VALUE && maxLowerThreshold < minHigherQuality) {
                    higherThreshold = maxLowerThreshold;
                } else {
                    return null;
                }
            }
        }

        /**
         * True once minimumSupport entries carry the given letter's code; false if the column
         * never reaches that count.
         */
        public boolean hasBaseSupport(char nucleotide, int minimumSupport) {
            int code = nucleotideCode(nucleotide);
            int totalCount = 0;
            for (int i = 0; i < size; i++) {
                if (codes[i] != code) continue;
                totalCount++;
                if (totalCount >= minimumSupport) return true;
            }
            return false;
        }
    }

    private static class Pileup {

        List<PileupColumn> columns = new ArrayList<PileupColumn>();

        /**
         * Columns are created up to the position on demand; a negative byte cast to char lands
         * outside the ASCII table and is dropped.
         */
        public void addBase(int position, byte nucleotide, int offset, int quality) throws DocumentOperationException {
            while (position >= columns.size()) {
                try {
                    columns.add(new PileupColumn());
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            columns.get(position).add((char) nucleotide, offset, quality);
        }

        /**
         * Returns the first column index that passes isReliable, or -1; each check sorts the
         * column it tests.
         */
        public int findReliableColumn(int position) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).isReliable(position)) return i;
            }
            return -1;
        }

        public void addInsertion(int position, String insertedKmer, int offset, int quality) throws DocumentOperationException {
            while (position >= columns.size()) {
                try {
                    columns.add(new PileupColumn());
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            columns.get(position).addInsertion(insertedKmer, offset, quality);
        }

    }

    /**
     * Files the read bases that lie outside the aligned region, using the hit's start position as
     * offset and quality 0. For a forward hit the trailing overhang goes to the forward pileup and
     * the leading bases to the reverse pileup; a reverse hit swaps the pileups and complements
     * each base.
     */
    public void addAlignedBases(ContigBlastResult hit, byte[] query, AssemblyRead read) throws DocumentOperationException {
        int diagonal = hit.getDiagonal();
        int nonAlignedIndel = hit.getOverhang(sequenceLength, query.length);

        int coverageDepth = (int) hit.startPosition;

        if (!hit.reverse) {
            if (nonAlignedIndel > 0) {
                for (int i = 0; i < nonAlignedIndel; i++) {
                    // Trailing overhang bases land in columns 0 upward in read order.
                    byte base = residueAt(query, query.length - nonAlignedIndel + i, read);
                    forwardPileup.addBase(i, base, coverageDepth, 0);
                }
            }
            if (diagonal < 0) {
                for (int i = 0; i < -diagonal; i++) {
                    // Leading bases land in reverse order, so column 0 is the base just before the
                    // aligned part; for diagonal -3, columns 0, 1, 2 get query[2], query[1],
                    // query[0].
                    byte base = residueAt(query, -diagonal - i - 1, read);
                    reversePileup.addBase(i, base, coverageDepth, 0);
                }
            }
        } else {
            if (nonAlignedIndel > 0) {
                for (int i = 0; i < nonAlignedIndel; i++) {
                    byte base = residueAt(query, query.length - nonAlignedIndel + i, read);
                    reversePileup.addBase(i, ContigPolisher.complement[base], coverageDepth, 0);
                }
            }
            if (diagonal < 0) {
                for (int i = 0; i < -diagonal; i++) {
                    byte base = residueAt(query, -diagonal - i - 1, read);
                    forwardPileup.addBase(i, ContigPolisher.complement[base], coverageDepth, 0);
                }
            }
        }
    }

    /**
     * Returns the read base at index, reading it from the read's own alignment when there is one.
     */
    private static byte residueAt(byte[] sequence, int index, AssemblyRead read) {
        byte originalResidue = sequence[index];
        if (read.alignment == null) return originalResidue;
        if (read.reversed) {
            // A reversed read is mapped from the mirrored index: with length 10, index 2 becomes
            // 7.
            index = sequence.length - 1 - index;
        }
        int assemblyIndex = read.startOffset() + read.coordinates.map(index);
        byte realResidue = read.alignment.bases[assemblyIndex - read.alignment.baseOffset];
        if (read.reversed) {
            realResidue = ContigPolisher.complement[realResidue];
        }
        // With checkResidues on, a disagreement between the two sources throws
        // IllegalStateException.
        if (ContigBlastResult.checkResidues && realResidue != originalResidue)
            throw new IllegalStateException();
        return realResidue;
    }

    /**
     * Files every aligned column of a hit into the consensus pileup and, when tracking, the
     * insertions between columns into the insertion pileup, then counts coverage.
     */
    public void recordPileup(ContigBlastResult hit, byte[] query) throws DocumentOperationException {
        int coverageDepth = (int) hit.startPosition;
        int hitLength = hit.getHitLength(sequenceLength, query.length);
        GapBuffer currentGap = null;
        int[] covering;
        try {
            if (AssemblyFlags.trackInsertions || AssemblyFlags.trackCoverage) {
                currentGap = new GapBuffer(SEED_LENGTH + hitLength);
            }
            covering = new int[hitLength];
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        // covering[k] becomes the number of mismatching columns within SEED_LENGTH of k; a
        // mismatch at 10 in a 50-column hit adds one to columns 7 to 13.
        for (int i = 0; i < hitLength; i++) {
            if (!hit.matchesAt(i, reference, query)) {
                for (int k = i - SEED_LENGTH; k <= i + SEED_LENGTH; k++) {
                    if (k >= 0 && k < hitLength) {
                        covering[k]++;
                    }
                }
            }
        }
        // The first and last three columns each get one more, so hit ends count as noisier.
        for (int k = 0; k < SEED_LENGTH; k++) {
            covering[k]++;
            covering[hitLength - 1 - k]++;
        }
        for (int i = 0; i < hitLength; i++) {
            // A positive diagonal shifts the contig-side index and a negative one the read-side
            // index.
            int globalIndex = i + (hit.getDiagonal() > 0 ? hit.getDiagonal() : 0);
            int localIndex = i + (hit.getDiagonal() < 0 ? -hit.getDiagonal() : 0);
            int quality = covering[i];
            // A gap on the contig side means the read carries an extra letter; it is buffered
            // until the next aligned contig column and gets no consensus entry.
            if (hit.queryMap.isGap(globalIndex)) {
                if (currentGap != null) {
                    char gap = (char) query[hit.subjectMap.mappedIndex(localIndex)];
                    //noinspection ConstantConditions
                    if (gap == '-') {
                        throw new IllegalStateException();
                    }
                    currentGap.push(gap);
                }
                continue;
            }
            int contigIndex = hit.queryMap.mappedIndex(globalIndex);
            // For a reverse hit, contigIndex counts along the reverse-complemented reference and
            // position converts it back to the reference's own orientation.
            int position = hit.reverse ? reference.length - 1 - contigIndex : contigIndex;
            if (currentGap != null) {
                if (currentGap.length > 0) {
                    if (!hit.reverse) {
                        // The buffered letters sit between contigIndex-1 and contigIndex, so they
                        // attach to the slot after contigIndex-1.
                        insertionPileup.addInsertion(contigIndex - 1, currentGap.toString(), coverageDepth + startShift + insertionShift, quality);
                    } else {
                        // Mirrored, the same join lies after position, and the letters are
                        // reverse-complemented to read in reference orientation.
                        insertionPileup.addInsertion(position, SequenceUtilities.reverseComplement(currentGap.toString()).toString(), coverageDepth + startShift + insertionShift, quality);
                    }
                } else if (i > 0) {
                    if (!hit.reverse)
                        insertionPileup.addInsertion(contigIndex - 1, "", coverageDepth, quality);
                    else
                        insertionPileup.addInsertion(position, "", coverageDepth, quality);
                }
                currentGap.clear();
            }
            byte contigBase = !hit.reverse ? reference[contigIndex] : ContigPolisher.complement[reference[position]];
            byte readBase;
            if (hit.subjectMap.isGap(localIndex)) {
                readBase = '-';
            } else {
                readBase = query[hit.subjectMap.mappedIndex(localIndex)];
            }
            int realDepth = coverageDepth;
            int calledLetter = nucleotideCode((char) contigBase);
            int readBaseCode = nucleotideCode((char) readBase);
            // Only mismatching bases get a larger depth: gaps by startShift plus insertionShift,
            // other letters by offset.
            if (calledLetter != readBaseCode) {
                if (readBaseCode == GAP_CODE) {
                    realDepth += startShift + insertionShift;
                } else {
                    realDepth += offset;
                }
            }

            // Reverse-hit bases are complemented so every entry is in reference orientation.
            consensusPileup.addBase(position, !hit.reverse ? readBase : ContigPolisher.complement[readBase], realDepth, quality);
        }
        // Letters left in the buffer after the last column have no contig column to attach to, so
        // this throws with a description of the hit.
        if (currentGap != null && currentGap.length > 0) {
            throw new IllegalStateException("hitLength=" + hitLength + " currentGap=" + currentGap + " " + AssemblyRead.describe(hit, contigId, positionMap));
        }
        // A position counts as covered only when the column and each neighbour inside the hit
        // match and the contig side is not a gap; matches at 4, 5 and 6 count column 5.
        if (AssemblyFlags.trackCoverage) {
            for (int i = 0; i < hitLength; i++) {
                if (i > 0 && !hit.matchesAt(i - 1, reference, query)) continue;
                if (!hit.matchesAt(i, reference, query)) continue;
                if (i + 1 < hitLength && !hit.matchesAt(i + 1, reference, query)) continue;
                int globalIndex = i + (hit.getDiagonal() > 0 ? hit.getDiagonal() : 0);
                if (hit.queryMap.isGap(globalIndex)) {
                    continue;
                }
                int contigIndex = hit.queryMap.mappedIndex(globalIndex);
                int position = hit.reverse ? reference.length - 1 - contigIndex : contigIndex;
                coverage[position]++;
            }
        }
    }

    /**
     * Both index getters need AssemblyFlags.trackCoverage, since the pileups they read are
     * otherwise null.
     */
    public int getForwardIndex() {
        return forwardPileup.findReliableColumn(offset);
    }

    public int getReverseIndex() {
        return reversePileup.findReliableColumn(offset);
    }

    /**
     * Each ambiguous consensus column below sequenceLength is handed to positions.b, and the
     * result comes from positions.toIntArray.
     */
    public int[] getVariantPositions() {
        com.nordedex.utilities.h positions = new com.nordedex.utilities.h();
        for (int i = 0; i < sequenceLength && i < consensusPileup.columns.size(); i++) {
            if (!consensusPileup.columns.get(i).isAmbiguous()) continue;
            positions.b(i);
        }
        return positions.toIntArray();
    }

    /**
     * Sets a bit wherever coverage reaches 5; coverage exists only with
     * AssemblyFlags.trackCoverage.
     */
    public BitSet getWellCoveredPositions() {
        BitSet positions = new BitSet(sequenceLength);
        for (int i = 0; i < sequenceLength; i++) {
            if (coverage[i] >= 5) {
                positions.set(i);
            }
        }
        return positions;
    }

    /**
     * For each reference position, appends the voted letter or the reference letter, omitting '-',
     * then any voted insertion. With reference "ACGT", a '-' vote at 1 and "TT" inserted after 2,
     * the result is "AGTTT".
     */
    public String getConsensus(int minQuality) {
        StringBuilder builder = new StringBuilder(sequenceLength);
        for (int i = 0; i < sequenceLength; i++) {
            char letter = consensusChar(i, minQuality);
            if (letter == 0) {
                letter = (char) reference[i];
            }
            if (letter != '-') {
                builder.append(letter);
            }
            // A vote for the empty string appends nothing.
            if (i < insertionPileup.columns.size()) {
                String kmer = insertionPileup.columns.get(i).callInsertion(offset, minQuality);
                if (kmer != null) {
                    builder.append(kmer);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns the voted letter for position i, or 0 when the column is absent or no vote clears
     * the thresholds; consensus columns hold only single-letter codes, so the call has one letter.
     */
    char consensusChar(int i, int minQuality) {
        if (i < consensusPileup.columns.size()) {
            String call = consensusPileup.columns.get(i).callInsertion(offset, minQuality);
            if (call != null) {
                return call.charAt(0);
            }
        }
        return 0;
    }
}
