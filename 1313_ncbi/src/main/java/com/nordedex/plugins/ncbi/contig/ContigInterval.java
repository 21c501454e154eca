/*
 * Parses contig location strings of the form join(part,part,...) into an ordered list of
 * ContigParts, each placed just after the parts before it in the assembled contig. A part is
 * either a gap, handled by GapInterval, or accession:from..to, optionally wrapped in
 * complement(...). The latter becomes a ContigInterval that records where it sits in the contig
 * and which stretch of the accession it copies.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ContigInterval extends ContigPart {
    // the index where the referenced accession is in the global (proto) contig sequence
    private int start;
    final String accession;
    private int length;
    /**
     * One-based start of the copied stretch within the referenced accession.
     */
    private int referenceStart;
    boolean complement;

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public String getAccession() {
        return accession;
    }

    @Override
    public SequenceAnnotationInterval toAnnotationInterval() {
        // Gives an inclusive interval: start 11 and length 5 span 11..15, and complement parts run
        // right to left.
        return new SequenceAnnotationInterval(start, start + length - 1, complement ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    private ContigInterval(String accession, int start, int referencedAccessionStart, int length, boolean complement) {
        this.accession = accession;
        this.start = start;
        this.length = length;
        this.referenceStart = referencedAccessionStart;
        this.complement = complement;
    }

    /**
     * parsedLength is the total length of the preceding parts, so this part begins at parsedLength
     * + 1; "AB1:5..14" after 100 bases starts at 101 with reference start 5 and length 10.
     */
    public static ContigPart parse(int parsedLength, String description) throws DodgyContentException {
        if(description.startsWith("gap")) {
            return GapInterval.parse(description);
        }

        boolean complement = description.startsWith("complement");
        if(complement) {
            // Unwrap complement
            description = description.substring(description.indexOf("(") + 1, description.indexOf(")"));
        }
        int colon = description.indexOf(':');
        if(colon == -1) {
            throw new DodgyContentException("Invalid contig token: " + description);
        }
        String accession = description.substring(0, colon).trim();
        description = description.substring(colon + 1);
        // A token without ".." or with non-numeric bounds fails here with an unchecked exception
        // rather than DodgyContentException.
        int dot2Index = description.indexOf("..");
        int start = Integer.parseInt(description.substring(0, dot2Index));
        int referenceEnd = Integer.parseInt(description.substring(dot2Index + "..".length()));
        assert referenceEnd >= start;
        return new ContigInterval(accession, parsedLength + 1, start, referenceEnd - start + 1, complement);
    }
    
    public static class DodgyContentException extends IOException {
        DodgyContentException(String message) {
            super(message);
        }
    }

    public static List<ContigPart> parseJoin(String location) throws DodgyContentException {
        // Strips the leading "join(" and trailing ")" by length without checking that they are
        // present.
        location = location.substring("join(".length(), location.length() - ")".length());
        StringTokenizer st = new StringTokenizer(location, ",");
        List<ContigPart> result = new ArrayList<>();
        int length = 0;
        while(st.hasMoreTokens()) {
            ContigPart part = ContigInterval.parse(length, st.nextToken());
            result.add(part);
            // The running total fixes where the next part starts in the contig.
            length += part.getLength();
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints the referenced accession range as accession:from-to, not the part's position in
        // the contig.
        String result = accession + ":" + referenceStart + "-" + (referenceStart + length - 1);
        if(complement) {
            result = "complement(" + result + ")";
        }
        return result;
    }
}
