/*
 * Parses the pieces of a GenBank CONTIG join(...) expression into intervals, each either a run of
 * an accession or a gap of a given length. parseJoin splits on commas and passes each piece an
 * offset equal to the summed lengths of the pieces before it. startPosition is that offset plus
 * the piece's left coordinate, while sourceStart keeps the left coordinate within the source
 * record.
 */
package com.nordedex.plugins.ncbi.contig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ContigInterval {
    String accessionId;
    int startPosition, length;
    int sourceStart;
    boolean isGap, isComplement;

    @Override
    public String toString() {
        // Examples: a gap of length 100 prints gap:100, and A:1..64 at offset 0 prints A:1-64,
        // wrapped in complement(...) when marked.
        if(isGap) {
            return "gap:" + length;
        }
        String result = accessionId + ":" + startPosition + "-" + (startPosition + length - 1);
        if(isComplement) {
            result = "complement(" + result + ")";
        }
        return result;
    }

    private ContigInterval(String accession, int startPosition, int sourceStart, int length, boolean isGap, boolean isComplement) {
        this.accessionId = accession;
        this.startPosition = startPosition;
        this.length = length;
        this.isGap = isGap;
        this.sourceStart = sourceStart;
        this.isComplement = isComplement;
    }

    public boolean isGap() {
        return isGap;
    }

    public boolean isComplement() {
        return isComplement;
    }

    public int getLength() {
        return length;
    }

    public String getAccession() {
        return accessionId;
    }

    public int getStart() {
        return startPosition;
    }

    public int getSourceStart() {
        return sourceStart;
    }

    public int getSourceEnd() {
        // Gaps carry sourceStart -1, so -1 is returned for them rather than a computed end.
        if(sourceStart == -1) {
            return -1;
        }
        return sourceStart + length - 1;
    }

    public int getEnd() {
        return startPosition + length - 1;
    }

    private static ContigInterval parseGap(String input) {
        // Strips gap( and the final ), plus an optional unk prefix, so gap(100) and gap(unk100)
        // both give length 100. Gaps get no accession, start 0 and sourceStart -1.
        String gap = input.substring("gap(".length(), input.length() - ")".length());
        if(gap.startsWith("unk")) {
            gap = gap.substring("unk".length());
        }
        return new ContigInterval(null, 0, -1, Integer.parseInt(gap), true, false);
    }

    /**
     * Parses a contig interval from the given input.  Example inputs are AF069288.1:1..64 or complement(CM000179.3:9277099..9297754)
     *
     * @param offset The offset of this interval from the first token in the corresponding join(...)
     * @param input  The contig to parse
     * @return the new interval
     */
    public static ContigInterval parse(int offset, String input) throws DodgyContentException {
        if(input.startsWith("gap")) {
            return parseGap(input);
        }
        boolean complement = input.startsWith("complement");
        if(complement) {
            // Keeps the text between the first ( and the first ), so
            // complement(CM000179.3:9277099..9297754) becomes CM000179.3:9277099..9297754.
            input = input.substring(input.indexOf("(") + 1, input.indexOf(")"));
        }
        int colonIndex = input.indexOf(':');
        if(colonIndex == -1) {
            throw new DodgyContentException("Invalid contig token: " + input);
        }
        String before = input.substring(0, colonIndex);
        String after = input.substring(colonIndex + 1);
        // Only a missing colon is reported as DodgyContentException; a missing .. makes substring
        // throw StringIndexOutOfBoundsException, and a non-numeric bound throws
        // NumberFormatException.
        int indexOfDoubleDot = after.indexOf("..");
        int left = Integer.parseInt(after.substring(0, indexOfDoubleDot));
        int right = Integer.parseInt(after.substring(indexOfDoubleDot + "..".length()));
        assert right >= left;
        // Example: offset 64 and A:1..10 give startPosition 65, sourceStart 1 and length 10.
        return new ContigInterval(before, offset + left, left, (right - left) + 1, false, complement);
    }

    public static class DodgyContentException extends IOException {
        DodgyContentException(String msg) {
            super(msg);
        }
    }

    public static List<ContigInterval> parseJoin(String input) throws DodgyContentException {
        // Expects the input to start with join( and end with ); tokens are split on commas and not
        // trimmed.
        String joinContents = input.substring("join(".length(), input.length() - ")".length());
        StringTokenizer tokenizer = new StringTokenizer(joinContents, ",");
        List<ContigInterval> intervals = new ArrayList<ContigInterval>();
        int offset = 0;
        while(tokenizer.hasMoreTokens()) {
            ContigInterval current = ContigInterval.parse(offset, tokenizer.nextToken());
            intervals.add(current);
            // Every interval's length, gap or not, advances the offset for the next one.
            offset += current.getLength();
        }
        return intervals;
    }

    /**
     * Sums every interval including gaps, giving the length of the assembled sequence.
     */
    public static int totalLength(List<ContigInterval> intervals) {
        int result = 0;
        for (ContigInterval range : intervals) {
            result += range.getLength();
        }
        return result;
    }
}
