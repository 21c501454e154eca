/*
 * Holds one CSFASTA read as a gapless nucleotide document, validating the bases in the constructor
 * and parsing the header line with the nested CsFastaHeader and ColorCall classes when it matches
 * the expected pattern. A header with exactly one color call sets where the read starts. A
 * negative call reverse-complements the bases and recomputes the start offset. getCharSequence and
 * getSequenceLength add that offset as leading gaps, and a length given to setSequenceLength adds
 * trailing gaps. Header lines that do not parse are kept as raw text and returned unchanged by
 * getHeaderLine.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Nucleotide sequence read from a CSFASTA file.
 *
 * Null headerLines throw NullPointerException
 * Gapped sequences or header lines constraint violations: IllegalArgumentException
 */
public class CsFastaNucleotideSequenceDocument implements NucleotideSequenceDocument {

    /**
     * Bases as stored after any reverse complement in the constructor; gaps are never stored here,
     * only produced by getCharSequence.
     */
    private final CharSequence sequence;
    /**
     * Exactly one of header and headerLine is non-null: a line matching the header pattern is
     * parsed into header, and any other line is kept as raw text in headerLine.
     */
    private final CsFastaHeader header;
    /**
     * Number of leading gaps before the first base; zero unless the header parsed and has exactly
     * one color call.
     */
    private final int startOffset;
    private final String headerLine;
    /**
     * Null until setSequenceLength is called; once set it replaces startOffset plus the base count
     * as the reported length.
     */
    private Integer sequenceLength = null;

    /**
     * Matched against the whole sequence, so any character outside A, C, G and T in either case,
     * including N, is rejected; an empty sequence passes.
     */
    private final static Pattern nucleotidePattern = Pattern.compile("[ACGT]*", Pattern.CASE_INSENSITIVE);

    public CsFastaNucleotideSequenceDocument(String headerLine, CharSequence sequence) {
        if(headerLine == null) {
            throw new NullPointerException("Expected headerline, got null");
        }
        if(CharSequenceUtilities.contains(sequence, '-')) {
            throw new IllegalArgumentException("Expected a gapless fragment, got " + sequence);
        }
        // Only lengths divisible by five are accepted, so 25 or 50 pass and 24 throws.
        if(sequence.length()%5 != 0) {
            throw new IllegalArgumentException("Expected sequence length to be a multiple of 5, got " + sequence.length());
        }
        if(!nucleotidePattern.matcher(sequence).matches()) {
            throw new IllegalArgumentException("Expected non-ambiguous nucleotide sequence, got " + sequence);
        }
        if(isValidHeader(headerLine)) {
            header = new CsFastaHeader(headerLine);
            this.headerLine = null;
        } else {
            header = null;
            this.headerLine = headerLine;
        }
        // With exactly one color call, its integer part is the start position. For a negative
        // value, e.g. -100 with 25 bases, the bases are reverse-complemented and the offset
        // becomes 100 - 25 + 1 = 76, so the bases fill indices 76 to 100.
        if(header != null && header.colorCalls.size() == 1) {
            int offset = header.colorCalls.get(0).getIntegerPart();
            if (offset < 0) {
                sequence = SequenceUtilities.reverseComplement(sequence);
                offset = Math.abs(offset) - sequence.length() + 1;
            }
            startOffset = offset;
        } else {
            startOffset = 0;
        }
        this.sequence = sequence;
        assert headerLine != null || header != null;
    }

    public CsFastaNucleotideSequenceDocument(Element element) {
        // Rebuilds from the metadata and sequence children written by toXML, going through the
        // same validation as the main constructor.
        this(element.getChildText("metadata"), element.getChildText("sequence"));
    }

    @Override
    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(new Element("metadata").setText(header.toHeaderLine()));
        rootElement.addContent(new Element("sequence").setText(sequence.toString()));
        return rootElement;
    }

    @Override
    public String getSequenceString() {
        return getCharSequence().toString();
    }

    @Override
    public final int getSequenceLength() {
        // Example: offset 76 and 25 bases give 101 when no length was set.
        if(sequenceLength != null) {
            return sequenceLength;
        } else {
            return startOffset + sequence.length();
        }
    }

    @Override
    public SequenceCharSequence getCharSequence() {
        // Example: with the length set to 120, offset 76 and 25 bases, the result has 76 leading
        // and 19 trailing gaps.
        final int literalTrailingGaps;
        if(sequenceLength == null) {
            // No length set, so the sequence ends right after the last base
            literalTrailingGaps = 0;
        } else {
            // Pad with trailing gaps up to the length given to setSequenceLength
            literalTrailingGaps = sequenceLength - startOffset - sequence.length();
        }
        return SequenceCharSequence.withTerminalGaps(startOffset, sequence, literalTrailingGaps);
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return Collections.emptyList();
    }

    @Override
    public boolean isCircular() {
        return false;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return null;
    }

    @Override
    public String getName() {
        return header.getKey();
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        // Returns the current time on each call rather than a stored date.
        return new Date();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Use this hint to decide whether or not to report this document as a fragment or a mate pair.
     */
    public boolean isSingleFragment() {
        return header.colorCalls.size() == 1;
    }

    /**
     * Affects both getSequenceLength and the trailing gaps in getCharSequence; the value is not
     * checked against startOffset plus the base count.
     */
    public void setSequenceLength(int length) {
        sequenceLength = length;
    }

    static final class CsFastaHeader {

        /**
         * Matches a whole line such as >12_345_678_F3,-100.1: three underscore-separated integers,
         * F3 or R3, then zero or more comma-prefixed signed decimal color calls, all captured
         * together in group 5.
         */
        private static final Pattern headerPattern = Pattern.compile(">(\\d+)_(\\d+)_(\\d+)_([FR]3)((?:,-?\\d+\\.\\d+)*)");

        final List<ColorCall> colorCalls;
        final int regionNumber;
        final int xPosition;
        final int yPosition;
        final boolean forwardStrand;

        public CsFastaHeader(int regionNumber, int xPosition, int yPosition, boolean forwardStrand, List<ColorCall> colorCalls) {
            // Copies the given list into a new ArrayList before wrapping it, so later changes to
            // the caller's list do not reach this header.
            this.colorCalls = Collections.unmodifiableList(new ArrayList<ColorCall>(colorCalls));
            this.regionNumber = regionNumber;
            this.xPosition = xPosition;
            this.yPosition = yPosition;
            this.forwardStrand = forwardStrand;
        }

        public CsFastaHeader(Element element) {
            this(element.getChildText("metadata"));
        }

        private CsFastaHeader(String headerLine) {
            final Matcher matcher = headerPattern.matcher(headerLine);
            if(!matcher.matches()) {
                throw new IllegalArgumentException("Invalid CSFASTA header line: " + headerLine);
            }
            // The pattern guarantees digits, but a value too large for int still throws
            // NumberFormatException, which is rethrown as IllegalArgumentException like the other
            // header errors.
            try {
                regionNumber = Integer.valueOf(matcher.group(1));
                xPosition = Integer.valueOf(matcher.group(2));
                yPosition = Integer.valueOf(matcher.group(3));
            } catch(NumberFormatException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            forwardStrand = matcher.group(4).equals("F3");
            String colorCallText = matcher.group(5);
            final List<ColorCall> list = new ArrayList<ColorCall>();
            // Group 5 starts with a comma when present, so splitting yields an empty first
            // element, which is skipped; an empty group yields no calls.
            for(String s : colorCallText.split(",")) {
                if(!s.equals("")) {
                    list.add(ColorCall.parse(s));
                }
            }
            colorCalls = Collections.unmodifiableList(list);
        }

        String getKey() {
            // Example: region 12, x 345 and y 678 on the reverse strand give 12_345_678_R3.
            return StringUtilities.join("_", Arrays.<Serializable>asList(regionNumber, xPosition, yPosition, forwardStrand ? "F3" : "R3"));
        }

        public Element toElement() {
            // Uses toString, which is the body without the leading '>' that toHeaderLine adds.
            return new Element("metadata").setText(toString());
        }
        
        public void fromElement(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException();
        }

        public String toHeaderLine() {
            return '>' + getBody();
        }

        private String getBody() {
            return getKey() + ',' + StringUtilities.join(",", colorCalls);
        }

        @Override
        public String toString() {
            return getBody();
        }
    }

    static final class ColorCall {
        /**
         * Example: -100.1 parses to integer part -100 and fractional part 1.
         */
        private static final Pattern colorPattern = Pattern.compile("(-?[0-9]+)\\.([0-9]+)");
        final int integerPart;
        final int fractionalPart;

        public ColorCall(int integerPart, int fractionalPart) {
            this.integerPart = integerPart;
            this.fractionalPart = fractionalPart;
        }

        public int getIntegerPart() {
            return integerPart;
        }

        public int getFractionalPart() {
            return fractionalPart;
        }

        public static ColorCall parse(CharSequence s) {
            Matcher matcher = colorPattern.matcher(s);
            if(!matcher.matches()) {
                throw new IllegalArgumentException("Invalid: " + s);
            }
            final int intValue = Integer.valueOf(matcher.group(1));
            final int fractionalValue = Integer.valueOf(matcher.group(2));
            return new ColorCall(intValue, fractionalValue);
        }

        @Override
        public String toString() {
            return integerPart + "." + fractionalPart;
        }
    }

    /**
     * Strips one leading '>' and cuts the text just after the first F3 or R3, whichever comes
     * first; with neither, the whole remaining text is the name. Example: >12_345_678_F3,-100.1
     * gives 12_345_678_F3.
     */
    public static String getNameFromHeader(String header) {
        if(header.charAt(0) == '>') {
            header = header.substring(1);
        }
        int iF3 = header.indexOf("F3");
        int iR3 = header.indexOf("R3");
        if(iF3 == -1 && iR3 == -1) {
            return header;
        } else if(iF3 == -1) {
            return header.substring(0, iR3+2);
        } else if(iR3 == -1) {
            return header.substring(0, iF3+2);
        } else {
            return header.substring(0, Math.min(iF3+2, iR3+2));
        }
    }

    /**
     * True only for lines matching the full header pattern, including the leading '>'.
     */
    public static boolean isValidHeader(String headerLine) {
        return CsFastaHeader.headerPattern.matcher(headerLine).matches();
    }

    public String getHeaderLine() {
        // Raw lines come back unchanged; parsed ones are rebuilt from their fields.
        return headerLine != null ? headerLine : header.toHeaderLine();
    }
}
