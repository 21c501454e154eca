/*
 * Holds one decoded SOLiD read as a nucleotide sequence placed on a reference according to its
 * header. The constructor checks the bases and parses a header such as >n_n_n_F3 with optional
 * mappings into HeaderInfo and MappingPosition. For a single mapping it turns the position into
 * leading gaps, reverse-complementing reads mapped at a negative position. padWithGapsToLength
 * later fixes the total length that getSequenceLength and getCharSequence report, adding trailing
 * gaps. Headers not in the mapping form are kept as raw text.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class CsFastaNucleotideSequenceDocument implements NucleotideSequenceDocument {
    /**
     * Bases only, after any reverse complement. Gaps are never stored and are added on the fly by
     * getCharSequence.
     */
    private final CharSequence sequence;
    /**
     * Parsed header, or null when the header did not match HeaderInfo's pattern; headerLine then
     * keeps the raw text instead, so exactly one of the two is set.
     */
    private final HeaderInfo tagIdAndReferenceMappings;
    private final int leadingGapsLength;
    private final String headerLine;
    /**
     * Total length after padding, or null until padWithGapsToLength is called.
     */
    private Integer paddedLength = null;

    /**
     * Accepts only A, C, G and T in either case, and also the empty string.
     */
    private static final Pattern NON_AMBIGUOUS_DNA_PATTERN = Pattern.compile("[ACGT]*", Pattern.CASE_INSENSITIVE);

    /**
     * Rejects gaps, lengths not divisible by 5 and any character other than ACGT. For example, a
     * 25-base read passes, while a 24-base read throws IllegalArgumentException.
     */
    public CsFastaNucleotideSequenceDocument(String headerLine, CharSequence sequence) {
        if (headerLine == null) throw new NullPointerException("Expected headerline, got null");
        if (CharSequenceUtilities.contains(sequence, '-')) throw new IllegalArgumentException("Expected a gapless fragment, got " + sequence);
        if (sequence.length() % 5 != 0) throw new IllegalArgumentException("Expected sequence length to be a multiple of 5, got " + sequence.length());
        if (!NON_AMBIGUOUS_DNA_PATTERN.matcher(sequence).matches()) throw new IllegalArgumentException("Expected non-ambiguous nucleotide sequence, got " + sequence);

        if (isHeaderLineWithTagIdAndReferenceMappings(headerLine)) {
            this.tagIdAndReferenceMappings = new HeaderInfo(headerLine);
            this.headerLine = null;
        } else {
            this.tagIdAndReferenceMappings = null;
            this.headerLine = headerLine;
        }
        // Only a single mapping places the read; zero or several mappings leave it ungapped at
        // position 0.
        if (this.tagIdAndReferenceMappings != null && this.tagIdAndReferenceMappings.mappings.size() == 1) {
            int startPosition = this.tagIdAndReferenceMappings.mappings.get(0).getPosition();
            // A negative position marks the reverse strand. The read is reverse-complemented and
            // its start becomes -position - length + 1, so -100 with 25 bases gives 76 and the
            // read spans 76 to 100.
            if (startPosition < 0) {
                sequence = SequenceUtilities.reverseComplement(sequence);
                startPosition = -startPosition - sequence.length() + 1;
            }
            this.leadingGapsLength = startPosition;
        } else {
            this.leadingGapsLength = 0;
        }
        this.sequence = sequence;
        assert headerLine != null || tagIdAndReferenceMappings != null;
    }

    public CsFastaNucleotideSequenceDocument(Element element) {
        this(element.getChildText("metadata"), element.getChildText("sequence"));
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element("metadata").setText(tagIdAndReferenceMappings.getHeaderLine()));
        root.addContent(new Element("sequence").setText(sequence.toString()));
        return root;
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * A padded length overrides the natural length of leading gaps plus bases, which is 76 + 25 =
     * 101 in the example above.
     */
    public final int getSequenceLength() {
        if (paddedLength != null) return paddedLength;
        return leadingGapsLength + sequence.length();
    }

    public SequenceCharSequence getCharSequence() {
        // Trailing gaps fill up to the padded length; with 76 leading gaps, 25 bases and padding
        // to 150, that is 49.
        int trailingGaps = paddedLength == null ? 0 : paddedLength - leadingGapsLength - sequence.length();
        return SequenceCharSequence.withTerminalGaps(leadingGapsLength, sequence, trailingGaps);
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return Collections.emptyList();
    }

    public boolean isCircular() {
        return false;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        return tagIdAndReferenceMappings.getIdentifier();
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        // Builds a new Date on each call, so the value differs between calls.
        return new Date();
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    /**
     * True only for parsed headers carrying exactly one mapping; the importer keeps just these
     * reads.
     */
    public boolean isLocationUnique() {
        return tagIdAndReferenceMappings.mappings.size() == 1;
    }

    public void padWithGapsToLength(int length) {
        paddedLength = length;
    }

    public static boolean isHeaderLineWithTagIdAndReferenceMappings(String headerLine) {
        return HeaderInfo.HEADER_PATTERN.matcher(headerLine).matches();
    }

    public String getCsFastaHeaderLine() {
        return headerLine != null ? headerLine : tagIdAndReferenceMappings.getHeaderLine();
    }

    /**
     * Parsed form of a header that matches HEADER_PATTERN; the fields are final and the mapping
     * list is unmodifiable.
     */
    static final class HeaderInfo {
        // e.g. >1_15_93_F3,29.0 : three numbers, the F3/R3 tag and optional mapping positions
        private static final Pattern HEADER_PATTERN = Pattern.compile(">(\\d+)_(\\d+)_(\\d+)_([FR]3)((?:,-?\\d+\\.\\d+)*)");

        final int regionId;
        final int xCoordinate, yCoordinate;
        final boolean isForwardStrand;

        final List<MappingPosition> mappings;

        /**
         * Group 5 holds text such as ",29.0,-40.1". Splitting on commas yields a leading empty
         * piece, which is skipped, then one MappingPosition per entry. Numbers too large for an
         * int become IllegalArgumentException.
         */
        private HeaderInfo(String line) {
            Matcher match = HEADER_PATTERN.matcher(line);
            if (!match.matches()) throw new IllegalArgumentException("Invalid CSFASTA header line: " + line);
            try {
                this.regionId = Integer.valueOf(match.group(1));
                this.xCoordinate = Integer.valueOf(match.group(2));
                this.yCoordinate = Integer.valueOf(match.group(3));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
            this.isForwardStrand = match.group(4).equals("F3");
            String positionsText = match.group(5);
            List<MappingPosition> mappings = new ArrayList<MappingPosition>();
            for (String mapping : positionsText.split(",")) {
                if (!mapping.equals("")) mappings.add(MappingPosition.parse(mapping));
            }
            this.mappings = Collections.unmodifiableList(mappings);
        }

        String getIdentifier() {
            // Rebuilt from the parsed integers, so leading zeros in the input are lost; for
            // example, 01_15_93_F3 becomes 1_15_93_F3.
            return StringUtilities.join("_", Arrays.asList(regionId, xCoordinate, yCoordinate, isForwardStrand ? "F3" : "R3"));
        }

        /**
         * Rebuilt header, the identifier followed by the comma-joined mappings, which feeds toXML
         * and getCsFastaHeaderLine.
         */
        public String getHeaderLine() {
            return ">" + formatWithMappings();
        }

        private String formatWithMappings() {
            return getIdentifier() + "," + StringUtilities.join(",", mappings);
        }

        @Override
        public String toString() {
            return formatWithMappings();
        }
    }

    /**
     * One "p.s" mapping entry: p is the signed reference position used for placement, and s is
     * only carried into printing.
     */
    static final class MappingPosition {
        private static final Pattern MAPPING_PATTERN = Pattern.compile("(-?[0-9]+)\\.([0-9]+)");

        final int position, subPosition;

        public MappingPosition(int position, int subPosition) {
            this.position = position;
            this.subPosition = subPosition;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Parses "-40.1" into position -40 and subPosition 1. Integer overflow throws
         * NumberFormatException, which is itself an IllegalArgumentException.
         */
        public static MappingPosition parse(CharSequence text) {
            Matcher match = MAPPING_PATTERN.matcher(text);
            if (!match.matches()) throw new IllegalArgumentException("Invalid: " + text);
            int position = Integer.valueOf(match.group(1));
            int subPosition = Integer.valueOf(match.group(2));
            return new MappingPosition(position, subPosition);
        }

        @Override
        public String toString() {
            return position + "." + subPosition;
        }
    }
}
