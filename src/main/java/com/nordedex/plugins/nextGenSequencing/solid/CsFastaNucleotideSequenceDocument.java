/*
 * Holds one colour-space read as a nucleotide sequence document that can sit at an offset inside a
 * longer frame. The constructor validates the bases, then either parses the header into a
 * ColorSpaceHeader or keeps it as raw text. When exactly one score is parsed, its integer part
 * sets the start offset, and a negative value flips the read to its reverse complement. The offset
 * and an optional total length from setSequenceLength become the leading and trailing gaps in
 * getCharSequence and getSequenceLength. toXML writes the rebuilt header and the bases, and the
 * Element constructor reads them back through the main constructor.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CsFastaNucleotideSequenceDocument implements XMLSerializable.OldVersionCompatible, NucleotideSequenceDocument {

    /**
     * The bases as stored; they are already reverse-complemented when the header gave a negative
     * start.
     */
    private final CharSequence sequence;
    /**
     * The parsed header, or null when the line does not match the colour-space pattern.
     */
    private final ColorSpaceHeader header;
    /**
     * Sequence start offset.
     */
    private final int startOffset;
    /**
     * Total length including gaps. It is null until setSequenceLength is called and then overrides
     * the computed length.
     */
    private Integer sequenceLength = null;

    /**
     * If a sequence has a non-csfasta header, then it is not possible to deduce the orientation
     * and offsets of the sequence from the header line.
     *
     * In this case we store the raw header line here and leave the {@link #header} object null.
     */
    private final String rawHeaderLine;

    /**
     * Matches whole strings of A, C, G and T in either case, including the empty string.
     */
    private static final Pattern UNAMBIGUOUS_PATTERN = Pattern.compile(
        "[ACGT]*", Pattern.CASE_INSENSITIVE
    );

    public CsFastaNucleotideSequenceDocument(String headerLine, CharSequence sequence) {
        if (headerLine == null) {
            throw new NullPointerException("Expected headerline, got null");
        }
        if (CharSequenceUtilities.contains(sequence, '-')) {
            throw new IllegalArgumentException("Expected a gapless fragment, got " + sequence);
        }
        // A length of 0 passes this check and the pattern check, so an empty read is accepted.
        if (sequence.length() % 5 != 0) {
            throw new IllegalArgumentException("Expected sequence length to be a multiple of 5, got " + sequence.length());
        }
        if (!UNAMBIGUOUS_PATTERN.matcher(sequence).matches()) {
            throw new IllegalArgumentException("Expected non-ambiguous nucleotide sequence, got " + sequence);
        }

        if (isColorSpaceHeader(headerLine)) {
            this.header = new ColorSpaceHeader(headerLine);
            this.rawHeaderLine = null;
        } else {
            this.header = null;
            this.rawHeaderLine = headerLine;
        }

        // Reads with zero or several scores keep offset 0 and their original orientation.
        if (header != null && header.segments.size() == 1) {
            int start = header.segments.get(0).getIntegerPart();
            if (start < 0) {
                sequence = SequenceUtilities.reverseComplement(sequence);
                // The absolute value is taken as the far end of the read. For example, start -100
                // with 25 bases gives 100 - 25 + 1 = 76, covering positions 76 to 100.
                start = Math.abs(start) - sequence.length() + 1;
            }
            startOffset = start;
        } else {
            startOffset = 0;
        }

        this.sequence = sequence;

        assert headerLine != null || header != null;
    }

    public CsFastaNucleotideSequenceDocument(Element element) {
        // Expects the metadata and sequence children that toXML writes.
        this(element.getChildText("metadata"), element.getChildText("sequence"));
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // Reports Version6_0 whatever the support type.
        return Geneious.MajorVersion.Version6_0;
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = new Element("XMLSerialisableRootElement");
        Element metaDataElement = new Element("metadata");
        root.addContent(metaDataElement);
        // Writes the header rebuilt from the parsed fields, including its leading >, so the
        // Element constructor can parse it again.
        metaDataElement.setText(header.getHeaderLine());
        Element sequenceElement = new Element("sequence");
        root.addContent(sequenceElement);
        sequenceElement.setText(sequence.toString());
        return root;
    }

    @Override
    public String getSequenceString() {
        return getCharSequence().toString();
    }

    @Override
    public final int getSequenceLength() {
        if (sequenceLength != null) {
            return sequenceLength;
        }
        // Without an explicit length, the result is the leading gap plus the bases: offset 76 and
        // 25 bases give 101.
        return startOffset + sequence.length();
    }

    @Override
    public SequenceCharSequence getCharSequence() {
        // The trailing gap fills the rest of an explicit length; e.g. length 120, offset 76 and 25
        // bases leave 19. With no explicit length there is no trailing gap.
        final int endGap = sequenceLength == null ? 0 : sequenceLength - startOffset - sequence.length();
        return SequenceCharSequence.withTerminalGaps(startOffset, sequence, endGap);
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
    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    @Override
    public String getName() {
        // The name is the header prefix without scores, e.g. 12_34_56_F3.
        return header.getPrefix();
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        // Builds a new Date on each call, so the value is the time of the call.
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

    public boolean isSingleSegment() {
        // Reads the parsed header's scores, so it needs a non-null header.
        return header.segments.size() == 1;        
    }

    public void setSequenceLength(int length) {
        // Sets the frame length used by getSequenceLength and by the trailing gap in
        // getCharSequence.
        sequenceLength = length;
    }

    public static boolean isColorSpaceHeader(String headerLine) {
        // The whole line must match, including the leading >, so any text after the scores fails.
        return ColorSpaceHeader.HEADER_PATTERN.matcher(headerLine).matches();
    }

    public String getHeaderLine() {
        // Returns the line as given when it was not parsed; otherwise the line is rebuilt from the
        // parsed fields rather than taken from the original text.
        return rawHeaderLine != null ? rawHeaderLine : header.getHeaderLine();
    }

    static final class ColorSpaceHeader {

        /**
         * Matches a >, three digit runs joined by _, then F3 or R3, then any number of
         * comma-prefixed decimal scores that may be negative; e.g. >12_34_56_F3,-100.2.
         */
        private static final Pattern HEADER_PATTERN = Pattern.compile(
            ">(\\d+)_(\\d+)_(\\d+)_([FR]3)((?:,-?\\d+\\.\\d+)*)"
        );

        final List<ColorScore> segments;
        final int regionId;
        final int column;
        final int row;
        final boolean forward;

        public ColorSpaceHeader(int regionId, int column, int row, boolean forward, List<ColorScore> segments) {
            // Copies the list into an unmodifiable one, so later changes to the argument do not
            // reach the header.
            this.segments = Collections.unmodifiableList(new ArrayList<ColorScore>(segments));
            this.regionId = regionId;
            this.column = column;
            this.row = row;
            this.forward = forward;
        }

        public ColorSpaceHeader(Element element) {
            this(element.getChildText("metadata"));
        }

        private ColorSpaceHeader(String headerLine) {
            final Matcher matcher = HEADER_PATTERN.matcher(headerLine);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid CSFASTA header line: " + headerLine);
            }

            /* Should never happen but just in case. */
            try {
                // A digit run too long for an int throws NumberFormatException, which is rethrown
                // as IllegalArgumentException.
                this.regionId = Integer.valueOf(matcher.group(1));
                this.column = Integer.valueOf(matcher.group(2));
                this.row = Integer.valueOf(matcher.group(3));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(nfe.getMessage(), nfe);
            }

            // Group 4 can only be F3 or R3, so anything other than F3 is reverse.
            this.forward = matcher.group(4).equals("F3");

            String segmentString = matcher.group(5);
            List<ColorScore> localSegments = new ArrayList<ColorScore>();
            // Group 5 starts with a comma, e.g. ,-100.2,5.0, so the split yields a leading empty
            // string that is skipped; with no scores the list ends up empty.
            for (String scoreString : segmentString.split(",")) {
                if (!scoreString.equals("")) {
                    localSegments.add(ColorScore.parse(scoreString));
                }
            }
            this.segments = Collections.unmodifiableList(localSegments);
        }

        String getPrefix() {
            // Joins region, column, row and F3 or R3 with underscores, e.g. 12_34_56_F3.
            return StringUtilities.join("_", Arrays.asList(
                this.regionId,
                this.column,
                this.row,
                this.forward ? "F3" : "R3"
            ));
        }

        public Element toXML2() {
            Element metadataElement = new Element("metadata");
            // The text is the header without its leading >.
            metadataElement.setText(toString());
            return metadataElement;
        }

        public void fromXML2(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException();
        }

        public String getHeaderLine() {
            return ">" + getSegmentsText();
        }

        private String getSegmentsText() {
            // Gives the prefix, a comma, then the scores joined by commas, e.g.
            // 12_34_56_F3,-100.2,5.0.
            return getPrefix() + "," + StringUtilities.join(",", segments);
        }

        public String toString() {
            return getSegmentsText();
        }
    }

    static final class ColorScore {
        
        /**
         * Optional minus, digits, a dot, then digits; the whole text must match.
         */
        private static final Pattern SCORE_PATTERN = Pattern.compile(
            "(-?[0-9]+)\\.([0-9]+)"
        );

        final int integerPart;
        final int fractionalPart;

        public ColorScore(int integerPart, int fractionalPart) {
            this.integerPart = integerPart;
            this.fractionalPart = fractionalPart;
        }

        public int getIntegerPart() {
            return integerPart;
        }

        public int getFractionalPart() {
            return fractionalPart;
        }

        public static ColorScore parse(CharSequence text) {
            final Matcher matcher = SCORE_PATTERN.matcher(text);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid: " + text);
            }
            // Both parts are parsed as ints, e.g. -100.2 gives -100 and 2, with the sign kept only
            // on the integer part.
            int intPart = Integer.valueOf(matcher.group(1));
            int fracPart = Integer.valueOf(matcher.group(2));
            return new ColorScore(intPart, fracPart);
        }

        @Override
        public String toString() {
            // Rebuilt as the integer part, a dot, then the fractional part.
            return integerPart + "." + fractionalPart;
        }
    }

    /**
     * Strips a leading > and cuts just after the earliest F3 or R3, e.g. >12_34_56_F3,-100.2
     * becomes 12_34_56_F3. With neither marker present, the rest of the line comes back whole.
     */
    public static String trimAfterPrimer(String headerLine) {
        if (headerLine.startsWith(">")) {
            headerLine = headerLine.substring(1);
        }
        // Cut the header after the first F3 or R3 marker
        final int f3 = headerLine.indexOf("F3");
        final int r3 = headerLine.indexOf("R3");
        if (f3 == -1 && r3 == -1) {
            return headerLine;
        }
        if (f3 == -1) {
            return headerLine.substring(0, r3 + 2);
        }
        if (r3 == -1) {
            return headerLine.substring(0, f3 + 2);
        }
        // When both markers are present, the line is kept up to whichever one ends first.
        return headerLine.substring(0, Math.min(f3 + 2, r3 + 2));
    }
}
