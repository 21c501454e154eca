/*
 * Collects evidence from pairwise alignment hits against one sequence and turns it into a
 * corrected consensus, extension candidates, polymorphic sites and coverage. recordAlignment feeds
 * per-position base votes into forwardInsertions, insertion-string votes between positions into
 * reverseInsertions, and neighbour-confirmed matches into coverageCounts. addMatches feeds single
 * bases from the stretches of the other sequence sized by the hit's offsets into forwardBases and
 * reverseBases. Each vote is kept in a BaseColumn as a weight, a kmer code and a quality. The
 * getters read those columns as they stand, so they reflect only hits recorded before the call.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class ConsensusBuilder2 {
    /**
     * length is the length of sequence and bounds every per-position array; span holds the
     * constructor's span plus insertionSpan, is added to the weight of substitution and insertion
     * votes, and is passed as differingMatchLimit to callConsensus.
     */
    private int length,span;
    /**
     * The sum of both paddings is added to the weight of deletion votes and of insertion-string
     * votes in recordAlignment.
     */
    private int leftPadding, rightPadding;

    /**
     * Filled only by addMatches, one column per offset i counted from the boundary the hit
     * reports; getForwardIndex and getReverseIndex search them.
     */
    private ColumnList forwardBases = new ColumnList();
    private ColumnList reverseBases = new ColumnList();
    /**
     * Indexed by ungapped position in sequence; each column collects the base the other sequence
     * has there, '-' meaning a deletion, so getBaseAt can replace or drop that base.
     */
    private ColumnList forwardInsertions = new ColumnList();
    /**
     * Indexed by ungapped position; column i collects insertion strings seen after base i, or the
     * empty string as a vote for none, and getConsensus appends the call after base i.
     */
    private ColumnList reverseInsertions = new ColumnList();
    /**
     * Per-position count of matching alignment columns whose neighbours also match;
     * getHighCoverage thresholds it at 5.
     */
    private int[] coverageCounts;
    private byte[] sequence;
    private AssemblyState context;
    private int sequenceIndex;

    /**
     * Negative span or insertionSpan throws IllegalArgumentException; the two are stored summed in
     * span.
     */
    public ConsensusBuilder2(byte[] sequence, int span, int insertionSpan, int leftPadding, int rightPadding, AssemblyState context, int sequenceIndex) {
        this.sequence = sequence;
        this.context = context;
        this.sequenceIndex = sequenceIndex;

        coverageCounts = new int[sequence.length];
        length = sequence.length;
        if (insertionSpan<0 || span<0) {
            throw new IllegalArgumentException();
        }
        this.span = span+insertionSpan;
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
    }

    private static final int ASCII_LIMIT = 128;
    /**
     * Maps ASCII to 1-4 for A, C, G, T (U counting as T) in either case and 5 for a gap; every
     * other character maps to -1, which addHit drops.
     */
    private static int[] baseCodes = new int[ASCII_LIMIT];
    static {
        Arrays.fill(baseCodes, -1);
        baseCodes['a'] = 1; baseCodes['A'] = 1;
        baseCodes['c'] = 2; baseCodes['C'] = 2;
        baseCodes['g'] = 3; baseCodes['G'] = 3;
        baseCodes['t'] = 4; baseCodes['T'] = 4;
        baseCodes['u'] = 4; baseCodes['U'] = 4;
        baseCodes['-'] = 5;
    }

    /**
     * Indices match the codes in baseCodes; entry 0 is unused, so the loops below start at 1.
     */
    private static final char[] bases = new char[] {0,'A','C','G','T','-'};
    /**
     * kmers lists every kmer code in order: 0 is the empty string, 1-5 the single bases and gap,
     * 6-21 the 16 two-base strings and 22-85 the 64 three-base strings, each block in A, C, G, T
     * order with the last character varying fastest, matching the arithmetic in encodeKmer.
     */
    private static final String[] kmers;
    private static final int KMER_LENGTH = 3;
    static {
        List<String> kmers_list = new ArrayList<String>();
        // The buffer is used as a stack: append adds the next character and backspace removes it
        // again, so toString yields the current prefix plus one base.
        CharBuffer buffer = new CharBuffer(KMER_LENGTH);
        kmers_list.add("");
        for (int i=1; i<=5; i++) {
            buffer.append(bases[i]);
            kmers_list.add(buffer.toString());
            buffer.backspace();
        }
        // Gaps appear only as a single character; the two- and three-character kmers use bases 1
        // to 4 only.
        for (int i=1; i<5; i++) {
            buffer.append(bases[i]);
            for (int k = 1; k<5; k++) {
                buffer.append(bases[k]);
                kmers_list.add(buffer.toString());
                buffer.backspace();
            }
            buffer.backspace();
        }
        for (int i=1; i<5; i++) {
            buffer.append(bases[i]);
            for (int j=1; j<5; j++) {
                buffer.append(bases[j]);
                for (int k = 1; k<5; k++) {
                    buffer.append(bases[k]);
                    kmers_list.add(buffer.toString());
                    buffer.backspace();
                }
                buffer.backspace();
            }
            buffer.backspace();
        }
        kmers = kmers_list.toArray(new String[kmers_list.size()]);
    }

    /**
     * Fixed-capacity character stack; appending past the capacity given to the constructor throws
     * ArrayIndexOutOfBoundsException, and reset empties it without clearing the array.
     */
    private static class CharBuffer {
        private char[] chars;
        private int length = 0;
        private CharBuffer(int size) {
            chars = new char[size];
        }
        public void append(char c) {
            chars[length++] = c;
        }
        public void reset() {
            length = 0;
        }
        public void backspace() {
            length--;
        }
        @Override
        public String toString() {
            return new String(chars,0,length);
        }
    }

    private static final int gapCode = 5;

    /**
     * Characters at or above 128 return -1 instead of indexing past baseCodes.
     */
    private static int encodeBase(char base) {
        if (base<0 || base>=ASCII_LIMIT) {
            return -1;
        }
        return baseCodes[base];
    }

    /**
     * Maps a string of up to KMER_LENGTH characters to its index in kmers, or -1 if it is longer
     * or has a character without a code. Two characters give 6+4a+b and three give 22+16a+4b+c,
     * with a, b, c the codes minus one; CG gives 6+4+2=12 and ACG gives 22+0+4+2=28. Characters
     * after the first must have codes 1-4, so a later gap returns -1.
     */
    private static int encodeKmer(String base) {
        if (base.length()==0) {
            return 0;
        }
        if (base.length()==0 || base.length()>KMER_LENGTH) {
            return -1;
        }
        int code = encodeBase(base.charAt(0));
        if (code<0) {
            return -1;
        }
        if (base.length()==1) {
            assert(code>=0 && kmers[code].equals(base));
            return code;
        }
        else {
            int a = code-1;
            code = encodeBase(base.charAt(1));
            if (code<1 || code>=5) {
                return -1;
            }
            int b = code-1;
            if (base.length()==KMER_LENGTH-1) {
                int kmer = 1+5+a*4+b;
                assert(kmers[kmer].equals(base));
                return kmer;
            }
            else {
                code = encodeBase(base.charAt(2));
                if (code<1 || code>=5) {
                    return -1;
                }
                int c = code-1;
                int kmer = 1+5+16+16*a+4*b+c;
                assert(kmers[kmer].equals(base));
                return kmer;
            }
        }
    }

    /**
     * Holds every vote for one column as parallel arrays: positions holds each vote's weight,
     * bases its kmer code and qualities the value passed as addHit's position argument. The arrays
     * start at four entries.
     */
    private static class BaseColumn {
        private int size;
        private int[] positions = new int[4];
        private int[] bases = new int[4];
        private int[] qualities = new int[4];

        public void addBase(char base, int weight, int position) throws DocumentOperationException {
            addHit(encodeBase(base), weight, position);
        }
        /**
         * Codes below zero, from unknown characters or kmers, are dropped silently, so they never
         * reach the count arrays indexed by code.
         */
        private void addHit(int code, int weight, int position) throws DocumentOperationException {
            if (code<0) {
                return;
            }
            if (size>=this.positions.length) {
                // Growth adds half plus one: 4 entries become 7, then 11, then 17; an
                // OutOfMemoryError during the copy is reported as a DocumentOperationException.
                int n = size*3/2+1;
                try {
                    this.positions = ArrayUtilities.resize(positions,n);
                    this.bases = ArrayUtilities.resize(bases,n);
                    this.qualities = ArrayUtilities.resize(qualities,n);
                }
                catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
            // The parameters land in differently named arrays: weight goes into positions and
            // position into qualities, and sortHits and callConsensus read them in that layout.
            this.positions[size] = weight;
            this.bases[size] = code;
            this.qualities[size] = position;
            size++;
        }

        /**
         * A whole string is stored as one kmer code, so an insertion longer than KMER_LENGTH gets
         * -1 and addHit drops it.
         */
        public void addSequence(String seq, int weight, int position) throws DocumentOperationException {
            addHit(encodeKmer(seq),weight,position);
        }

        // orders the hits by descending weight
        private void sortHits() {
            ArrayUtilities.sort(positions,bases,qualities,0,size);
            ArrayUtilities.reverse(positions,size);
            ArrayUtilities.reverse(bases,size);
            ArrayUtilities.reverse(qualities,size);
        }

        /**
         * Ambiguous when at least two codes each hold more than a quarter of the votes, by integer
         * division; with 8 votes the bar is more than 2, so 4 A and 3 G is ambiguous while 6 A, 1
         * G and 1 C is not. An empty column is not ambiguous.
         */
        public boolean isAmbiguous() {
            int[] counts = new int[ConsensusBuilder2.bases.length];
            int max = 0;
            for (int i = 0; i<size; i++) {
                int base = bases[i];
                counts[base]++;
                if (counts[base]>max) {
                    max = counts[base];
                }
            }
            int numWithGoodCounts = 0;
            for (int c : counts) {
                if (c>size/4) {
                    numWithGoodCounts++;
                }
            }

            return numWithGoodCounts>=2;
        }

        /**
         * Needs at least six votes and sorts them, reordering the column's arrays. It rejects when
         * the top weight exceeds 1.5 times the second (for 100 and 60 the bar is 90, so it fails),
         * and, when the top three votes share a base, when a weight below the third's appears
         * before the first differing base.
         */
        public boolean isReliable(int minSize) {
            if (size<6) {
                return false;
            }
            sortHits();
            if (positions[0]>positions[1]*3/2) {
                return false;
            }
            if (bases[0]==bases[1] && bases[1]==bases[2]) {
                for (int i = 3; i<size; i++) {
                    if (positions[i]<positions[2]) {
                        return false;
                    }
                    if (bases[i]!=bases[2]) {
                        break;
                    }
                }
            }
            int[] counts = new int[ConsensusBuilder2.bases.length];
            int maxCount = 0;
            for (int i = 0; i<6; i++) {
                int base = bases[i];
                counts[base]++;
                if (counts[base]>maxCount) {
                    maxCount = counts[base];
                }
            }
            // With six counted votes, 4 A and 2 C gives maxCount 4, below fullSize-1 = 5, so the
            // result is true; 5 A and 1 C gives false.
            int fullSize = 6;

            // Votes after the sixth are counted while their weight is not below the sixth's, so
            // ties extend fullSize past 6.
            for (int i=6; i<size; i++) {
                if (positions[i]<positions[5]) {
                    break;
                }
                int base = bases[i];
                counts[base]++;
                if (counts[base]>maxCount) {
                    maxCount = counts[base];
                }
                fullSize++;
            }
            // true only when enough of the top hits disagree with the most common base
            return !(maxCount>=fullSize-1 || (maxCount>=12 && maxCount>=fullSize-2));
        }

        /**
         * Returns the kmer the column agrees on, or null. It needs six votes and minSize of at
         * least 5, sorts votes by weight, then widens a window of votes within lowerBound of the
         * top weight, stepping by FastDeNovoAssembly.scoreStep below differingMatchLimit*3, and
         * returns the best kmer at the first window that passes a tier. A larger minSize unlocks
         * tiers that tolerate more dissenting votes.
         */
        public String callConsensus(int differingMatchLimit, int minSize) {
            if (size<6 || minSize<5) {
                return null;
            }
            sortHits();

            int[] counts = new int[kmers.length];
            // Votes with a quality above this are skipped; the first pass admits all.
            int qualityThreshold = Integer.MAX_VALUE;
            boolean gapApparent = false;
            // the first pass counts hits of any quality; if a gap is among the two best kmers,
            // a second pass only counts hits up to the lowest quality seen for them
            while (true) {
                // These span every window of a pass, ending as the highest and lowest quality
                // among votes for the two leading kmers.
                int qualityBarrier = 0;
                int minGoodQuality = Integer.MAX_VALUE;
                for (int lowerBound = 0; lowerBound<differingMatchLimit*3; lowerBound+=FastDeNovoAssembly.scoreStep) {
                    int bestCount = 0;
                    int secondBestCount = 0;
                    int pointer = 0;
                    int numExcluded = 0;
                    int bestBase = -1;
                    int secondBestBase = -1;
                    Arrays.fill(counts,0);
                    // find frequency of most common kmer among hits within lowerBound of the best weight
                    while (pointer<size) {
                        // Votes are sorted by descending weight, so the first one below the bound
                        // ends the window, and pointer then marks its end.
                        if (positions[pointer]<positions[0]-lowerBound) {
                            break;
                        }
                        if (qualities[pointer]>qualityThreshold) {
                            numExcluded++;
                            pointer++;
                            continue;
                        }
                        int base = bases[pointer];
                        counts[base]++;
                        if (counts[base]>bestCount) {
                            bestCount = counts[base];
                            bestBase = base;
                        }
                        pointer++;
                    }
                    // find frequency of second most common kmer, different from the best one
                    Arrays.fill(counts,0);
                    for (int i=0; i<pointer; i++) {
                        if (qualities[i]>qualityThreshold) {
                            continue;
                        }
                        int base = bases[i];
                        counts[base]++;
                        // The bases[i]!=bestBase test keeps the best kmer out, so secondBestBase
                        // stays -1 when every counted vote agrees.
                        if (counts[base]>secondBestCount && bases[i]!=bestBase) {
                            secondBestCount = counts[base];
                            secondBestBase = base;
                        }
                    }

                    // note gaps among the two best kmers and the range of their qualities
                    for (int i=0; i<pointer; i++) {
                        // This loop does not apply qualityThreshold, so excluded votes still widen
                        // the quality range.
                        int base = bases[i];
                        if (base==bestBase || base==secondBestBase) {
                            if (base==gapCode) {
                                gapApparent = true;
                            }
                            if (qualities[i]>qualityBarrier) {
                                qualityBarrier = qualities[i];
                            }
                            if (qualities[i]<minGoodQuality) {
                                minGoodQuality = qualities[i];
                            }
                        }
                    }

                    // Only votes under the threshold count as alternatives. Example: minSize 20,
                    // 12 alternatives and bestCount 10 fails the first two tests (10 is not 12 and
                    // is below 11) but passes the good case since 10>=12-2. Each tier needs at
                    // least 4 alternatives, so bestBase is set whenever one returns.
                    int numAlternatives = pointer-numExcluded;
                    // ideal case
                    if (minSize>=5 && numAlternatives>=4 && bestCount==numAlternatives) {
                        return kmers[bestBase];
                    }
                    if (minSize>=10 && numAlternatives>=6 && bestCount>=numAlternatives-1) {
                        return kmers[bestBase];
                    }
                    // good case
                    if (minSize>=20 && numAlternatives>=10 && (bestCount>=numAlternatives-2 || (bestCount>=numAlternatives-3 && secondBestCount<=2))) {
                        return kmers[bestBase];
                    }
                    // very good case
                    if (minSize>=30 && numAlternatives>=20 && (bestCount>=numAlternatives-3 || (bestCount>=numAlternatives-5 && secondBestCount<=3))) {
                        return kmers[bestBase];
                    }
                    // excellent case
                    if (minSize>=40 && numAlternatives>=30 && (bestCount>=numAlternatives-4 || (bestCount>=numAlternatives-6 && secondBestCount<=4))) {
                        return kmers[bestBase];
                    }
                    // sloppy relaxation
                    if (minSize>=50 && numAlternatives>=40 && (bestCount>=numAlternatives-5 || (bestCount>=numAlternatives-8 && secondBestCount<=4))) {
                        return kmers[bestBase];
                    }
                }
                // At most one retry happens, since it needs the threshold still at its initial
                // value; it requires a gap vote among the two leading kmers and differing
                // qualities, and then excludes votes above the lowest such quality.
                if (gapApparent && qualityThreshold==Integer.MAX_VALUE && minGoodQuality<qualityBarrier) {
                    qualityThreshold = minGoodQuality;
                }
                else {
                    break;
                }
            }

            // Reached when no window passes in either pass, or when differingMatchLimit*3 leaves
            // no window at all.
            return null;
        }

        /**
         * Returns true as soon as minimum votes carry the given base's code; a character without a
         * code never matches, since such votes were dropped.
         */
        public boolean countBase(char base, int minimum) {
            int baseCode = encodeBase(base);
            int matchCount = 0;
            for (int i = 0; i<size; i++) {
                if (bases[i]==baseCode) {
                    if (++matchCount>=minimum) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Grows a list of BaseColumns on demand: writing past the end appends empty columns up to the
     * position, so size() is one past the highest position written and skipped positions hold
     * empty columns.
     */
    private static class ColumnList {
        List<BaseColumn> columns = new ArrayList<BaseColumn>();

        public void setBase(int position, byte base, int weight, int quality) throws DocumentOperationException {
            while (position>=columns.size()) {
                try {
                    columns.add(new BaseColumn());
                }
                catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(),e);
                }
            }
            // The byte is widened through a char cast; a negative byte becomes a char at or above
            // 128, which encodeBase maps to -1.
            columns.get(position).addBase((char)base, weight, quality);
        }

        /**
         * Returns the first column index that isReliable accepts, or -1; each column checked gets
         * sorted along the way.
         */
        public int findReliableColumn(int threshold) {
            for (int i=0; i<columns.size(); i++) {
                if (columns.get(i).isReliable(threshold)) {
                    return i;
                }
            }
            return -1;
        }

        public void setSequence(int position, String base, int weight, int quality) throws DocumentOperationException {
            while (position>=columns.size()) {
                try {
                    columns.add(new BaseColumn());
                }
                catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(),e);
                }
            }
            columns.get(position).addSequence(base, weight, quality);
        }
    }

    /**
     * Records single-base votes with quality 0 from the stretches of otherSequence sized by
     * getOffsetAt (end) and getRelativeOffset (start). For a forward hit, with 10 bases and end 3,
     * forwardBases columns 0-2 get bases 7-9; with start -2, reverseBases columns 0 and 1 get
     * bases 1 and 0. A reverse hit swaps the two lists and complements each base.
     */
    public void addMatches(ContigBlastResult hit, byte[] otherSequence, ContigRead otherRead) throws DocumentOperationException {
        int start = hit.getRelativeOffset();
        int end = hit.getOffsetAt(length,otherSequence.length);
        // The score is truncated to int and weights every vote from this hit.
        int weight = (int)hit.score;
        if (!hit.isReverseHit) {
            if (end>0) {
                for (int i=0; i<end; i++) {
                    byte base = translateBase(otherSequence,otherSequence.length-end+i,otherRead);
                    forwardBases.setBase(i, base, weight, 0);
                }
            }
            if (start<0) {
                for (int i = 0; i<-start; i++) {
                    byte base = translateBase(otherSequence,-start-i-1,otherRead);
                    reverseBases.setBase(i, base, weight, 0);
                }
            }
        }
        else {
            if (end>0) {
                for (int i=0; i<end; i++) {
                    byte base = translateBase(otherSequence,otherSequence.length-end+i,otherRead);
                    reverseBases.setBase(i, ContigUtils.complementTable[base], weight, 0);
                }
            }
            if (start<0) {
                for (int i = 0; i<-start; i++) {
                    byte base = translateBase(otherSequence,-start-i-1,otherRead);
                    forwardBases.setBase(i, ContigUtils.complementTable[base], weight, 0);
                }
            }
        }
    }

    /**
     * Prefers the base the other read has in its contig when it belongs to one: the index is
     * flipped for a reversed read, mapped through the read's gaps, offset by the read's start and
     * the contig's offset, and the contig base is complemented back. With
     * ContigBlastResult.strictChecks on, disagreeing with the raw base throws
     * IllegalStateException.
     */
    private static byte translateBase(byte[] sequence, int index, ContigRead otherRead) {
        byte base = sequence[index];
        if (otherRead.contig==null) {
            return base;
        }
        if (otherRead.reversed) {
            index = sequence.length-1-index;
        }
        int contigIndex = otherRead.getStart()+otherRead.gaps.toGappedIndex(index);
        byte contigBase = otherRead.contig.sequence[contigIndex-otherRead.contig.offset];
        if (otherRead.reversed) {
            contigBase = ContigUtils.complementTable[contigBase];
        }
        if (ContigBlastResult.strictChecks) {
            if (contigBase!=base) {
                throw new IllegalStateException();
            }
        }
        return contigBase;
    }

    /**
     * For each aligned column the other sequence's base, or '-', is voted into forwardInsertions
     * at the matching ungapped position, runs of other bases against gaps here go into
     * reverseInsertions as strings, and fully matching neighbourhoods raise coverageCounts.
     * Reverse hits are mirrored and complemented so every vote is in this sequence's forward
     * orientation.
     */
    public void recordAlignment(ContigBlastResult hit, byte[] otherSequence) throws DocumentOperationException {
        int weight = (int)hit.score;
        // This local length is the aligned length and shadows the field, which is read as
        // this.length.
        int length = hit.getAlignedEnd(this.length,otherSequence.length);

        int maxErrorLength = KMER_LENGTH;
        CharBuffer gapStringBuilder;
        int[] neighborhood;
        try {
            gapStringBuilder = new CharBuffer(maxErrorLength+length);
            neighborhood = new int[length]; // 0 if no error in neighborhood, there may be an error otherwise at either edge
        }
        catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(),e);
        }
        // Each mismatch raises every column within KMER_LENGTH on either side, so one at column 10
        // raises columns 7 to 13; the counts become the qualities of this hit's votes, which
        // callConsensus may use to exclude them.
        for (int nucleotide=0; nucleotide<length; nucleotide++) {
            if (!hit.matchesAt(nucleotide,sequence,otherSequence)) {
                for (int nearby = nucleotide-maxErrorLength; nearby<=nucleotide+maxErrorLength; nearby++) {
                    if (nearby>=0 && nearby<length) {
                        neighborhood[nearby]++;
                    }
                }
            }
        }
        // ensure edges do not get included
        for (int i=0; i<maxErrorLength; i++) {
            neighborhood[i]++;
            neighborhood[length-1-i]++;
        }
        for (int nucleotide=0; nucleotide<length; nucleotide++) {
            // A positive relative offset shifts this sequence's gapped index and a negative one
            // shifts the other's; for offset -4, column 0 is this sequence's column 0 and the
            // other's column 4.
            int relativeNucleotide = nucleotide+(hit.getRelativeOffset()>0?hit.getRelativeOffset():0);
            int otherNucleotide = nucleotide+(hit.getRelativeOffset()<0?-hit.getRelativeOffset():0);
            int currentWeight = neighborhood[nucleotide];

            if (!hit.gapsInThisSequence.isGap(relativeNucleotide)) {
                // Reverse hits are mirrored: in a 100-base sequence, ungapped index 0 becomes
                // position 99.
                int position = hit.gapsInThisSequence.toUngappedIndex(relativeNucleotide);
                if (hit.isReverseHit) {
                    position = this.sequence.length-1-position;
                }
                // A pending run ends here. For a forward hit it lies between position-1 and
                // position, so it is filed under position-1; for a reverse hit mirroring puts it
                // after position, so it is filed there reverse complemented. Insertion votes get
                // the padding bonus on their weight.
                if (gapStringBuilder.length>0) {
                    if (!hit.isReverseHit) {
                        reverseInsertions.setSequence(position-1,gapStringBuilder.toString(),weight+leftPadding+rightPadding,currentWeight);
                    }
                    else {
                        reverseInsertions.setSequence(position,SequenceUtilities.reverseComplement(gapStringBuilder.toString()).toString(),weight+leftPadding+rightPadding,currentWeight);
                    }
                }
                else {
                    // Without a pending run, each column after the first votes for no insertion,
                    // the empty string with kmer code 0, at the same place, weighted by the hit
                    // score alone.
                    if (nucleotide>0) {
                        if (!hit.isReverseHit) {
                            reverseInsertions.setSequence(position-1,"",weight,currentWeight);
                        }
                        else {
                            reverseInsertions.setSequence(position,"",weight,currentWeight);
                        }
                    }
                }
                // Each run starts empty, so a run holds only the other bases between two aligned
                // positions of this sequence.
                gapStringBuilder.reset();

                byte thisBase = hit.isReverseHit?ContigUtils.complementTable[sequence[position]]:sequence[position];
                byte thatBase;
                if (hit.gapsInOtherSequence.isGap(otherNucleotide)) {
                    thatBase = '-';
                }
                else {
                    thatBase = otherSequence[hit.gapsInOtherSequence.toUngappedIndex(otherNucleotide)];
                }
                int thisBaseCode = encodeBase((char)thisBase);
                int thatBaseCode = encodeBase((char)thatBase);

                // Votes that agree with this sequence's base carry the hit score alone; a deletion
                // vote adds the sum of the paddings and any other difference adds span.
                int differingWeightLimit = weight;
                if (thisBaseCode!=thatBaseCode) {
                    if (thatBaseCode==gapCode) { // delete base
                        differingWeightLimit += leftPadding+rightPadding;
                    }
                    else { // insert or substitute base
                        differingWeightLimit += span;
                    }
                }

                // The other base is complemented back for reverse hits so forwardInsertions stays
                // in this sequence's orientation.
                forwardInsertions.setBase(position, hit.isReverseHit?ContigUtils.complementTable[thatBase]:thatBase, differingWeightLimit, currentWeight);

            }
            else {
                // A gap in this sequence: the other's base joins the pending run, and a gap on
                // both sides throws IllegalStateException.
                char base = (char)otherSequence[hit.gapsInOtherSequence.toUngappedIndex(otherNucleotide)];
                if (base=='-') { // two gaps should never be aligned against each other
                    throw new IllegalStateException();
                }
                gapStringBuilder.append(base);
            }
        }
        // An alignment may not end on a run with no following position to file it under; this
        // throws with a description of the hit.
        if (gapStringBuilder.length != 0) {

            throw new IllegalStateException("hitLength="+length+" currentGap="+gapStringBuilder+" "+ContigRead.describeHit(hit,sequenceIndex,context));
        }
        // Coverage counts only columns that match together with both neighbours, a missing
        // neighbour at either end not counting against it, and that are not gaps here, mirrored
        // for reverse hits like the votes above.
        for (int nucleotide=0; nucleotide<length; nucleotide++) {
            if ((nucleotide>0 && !hit.matchesAt(nucleotide-1,sequence,otherSequence)) || !hit.matchesAt(nucleotide,sequence,otherSequence) || (nucleotide+1<length && !hit.matchesAt(nucleotide+1,sequence,otherSequence))) {
                continue;
            }
            int relativeNucleotide = nucleotide+(hit.getRelativeOffset()>0?hit.getRelativeOffset():0);
            if (hit.gapsInThisSequence.isGap(relativeNucleotide)) {
                continue;
            }
            int position = hit.gapsInThisSequence.toUngappedIndex(relativeNucleotide);
            if (hit.isReverseHit) {
                position = this.sequence.length-1-position;
            }
            coverageCounts[position]++;
        }
    }

    /**
     * Returns the first forwardBases column that isReliable accepts, or -1 when none does or none
     * was recorded.
     */
    public int getForwardIndex() {
        return forwardBases.findReliableColumn(span);
    }

    public int getReverseIndex() {
        return reverseBases.findReliableColumn(span);
    }

    /**
     * Only positions that exist in sequence and already have a column are checked against the
     * quarter rule of isAmbiguous.
     */
    public int[] getPolymorphicSites() {
        IntList sites = new IntList();
        for (int i=0; i<this.length && i<forwardInsertions.columns.size(); i++) {
            if (forwardInsertions.columns.get(i).isAmbiguous()) {
                sites.add(i);
            }
        }
        return sites.toArray();
    }

    /**
     * Marks positions confirmed by at least 5 fully matching columns across all recorded hits.
     */
    public BitSet getHighCoverage() {
        BitSet coverable = new BitSet(this.length);
        for (int i=0; i<this.length; i++) {
            if (coverageCounts[i]>=5) {
                coverable.set(i);
            }
        }
        return coverable;
    }

    /**
     * Each position takes the base called from forwardInsertions or keeps its original, is dropped
     * when that is '-', and is followed by any insertion called for the same index. With
     * minCoverage below 5 callConsensus never calls, so the result is the original with its gaps
     * removed.
     */
    public String getConsensus(int minCoverage) {
        StringBuilder sb = new StringBuilder(this.length);
        for (int i=0; i<this.length; i++) {
            char base = getBaseAt(i,minCoverage);
            if (base==0) {
                base = (char)sequence[i];
            }
            if (base!='-') {
                sb.append(base);
            }
            if (i<reverseInsertions.columns.size()) {
                String insertion = reverseInsertions.columns.get(i).callConsensus(span,minCoverage);
                if (insertion!=null) {
                    sb.append(insertion);
                }
            }
        }
        return sb.toString();
    }
    /**
     * Returns the called character, or 0 when no column exists or no call is made;
     * forwardInsertions only receives single bases through setBase, so a call is one character
     * long.
     */
    char getBaseAt(int index, int minCount) {
        if (index<forwardInsertions.columns.size()) {
            String insertion = forwardInsertions.columns.get(index).callConsensus(span, minCount);
            if (insertion!=null) {
                return insertion.charAt(0);
            }
        }
        return 0;
    }
}
