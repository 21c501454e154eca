/*
 * Parses contig location strings, such as a join of accession ranges and gaps, into ContigLocation
 * pieces. Each piece sits at a running 1-based position in the assembled sequence. parseList
 * splits on commas and passes each token to parseToken, along with the total length of the pieces
 * before it. parseToken hands gap tokens to ContigGap and turns the rest into intervals that keep
 * both their contig position and their start in the referenced accession.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ContigInterval extends ContigLocation {
    final String accession;


    public String toString() {
        // Prints reference coordinates with a dash, so a reference start of 10 and a length of 10
        // give "AB1:10-19".
        String str = accession + ":" + referenceStart + "-" + (referenceStart+length-1);
        if(complement) {
            str = "complement(" + str + ")";
        }
        return str;
    }

    private ContigInterval(String accession, int startIndex, int referencedSequenceStartIndex, int length, boolean isComplement) {
        super();
        this.accession = accession;
        this.start = startIndex;
        this.length = length;
        this.referenceStart = referencedSequenceStartIndex;
        this.complement = isComplement;
    }

    public int getLength() {
        return length;
    }

    public String getAccession() {
        return accession;
    }

    /**
     * start is the 1-based position in the assembled contig, referenceStart is the first base in
     * the referenced accession, and length counts both ends inclusively.
     */
    private int start;
    private int length;
    private int referenceStart;
    boolean complement;

    public SequenceAnnotationInterval toAnnotationInterval() {
        // The bounds are contig coordinates from start to start+length-1, and complement pieces
        // run right to left.
        return new SequenceAnnotationInterval(start, start+length-1,
                complement ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * offset is the number of bases before this token. A missing ".." or a non-numeric bound
     * throws an unchecked exception instead of DodgyContentException.
     */
    public static ContigLocation parseToken(int offset, String token) throws DodgyContentException {
        if(token.startsWith("gap")) {
            return ContigGap.parse(token);
        }
        boolean complement = token.startsWith("complement");
        if(complement) {
            // Unwraps the token, so "complement(AB1:10..19)" becomes "AB1:10..19".
            token = token.substring(token.indexOf("(")+1, token.indexOf(")"));
        }

        int accessionIndex = token.indexOf(':');
        if(accessionIndex == -1) {
            throw new DodgyContentException("Invalid contig token: " + token);
        }
        String accession = token.substring(0, accessionIndex).trim();
        String intervalBit = token.substring(accessionIndex + 1);
        int indexOfSeparator = intervalBit.indexOf("..");
        int start = Integer.parseInt(intervalBit.substring(0, indexOfSeparator));
        int end = Integer.parseInt(intervalBit.substring(indexOfSeparator + "..".length()));
        assert end >= start;
        // With offset 0, "AB1:10..19" gives contig start 1, reference start 10 and length 10.
        return new ContigInterval(accession, offset + 1, start, end - start + 1, complement);
    }

    public static class DodgyContentException extends IOException {
        DodgyContentException(String message) {
            super(message);
        }
    }

    public static List<ContigLocation> parseList(String token) throws DodgyContentException {
        // Drops the leading "join(" and the last character, which is taken to be the closing
        // parenthesis.
        if(token.startsWith("join(")) {
            token = token.substring("join(".length(), token.length() - ")".length());
        }
        StringTokenizer tokenizer = new StringTokenizer(token, ",");
        List<ContigLocation> result = new ArrayList<ContigLocation>();
        int offset = 0;
        while(tokenizer.hasMoreTokens()) {
            ContigLocation interval = ContigInterval.parseToken(offset, tokenizer.nextToken());
            result.add(interval);
            // For "join(AB1:10..19,AB2:1..5)", the offset goes from 0 to 10, so AB2 starts at
            // contig position 11.
            offset += interval.getLength();
        }
        return result;
    }
}
