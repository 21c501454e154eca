/*
 * Renders the sections of a GenBankRecord as GenBank flat-file text, one section per format
 * method, for a caller to assemble in order. Header sections put a 12-character label before their
 * value and wrap continuation lines to the same indent. Features use a 5-space indent and a
 * 21-column location and qualifier column. All of them share wrapText, which keeps lines within 79
 * characters. The truncateLongValues flag is the only mutable state; when it is set, quoteValue
 * and formatReferences cut values longer than 1000 characters.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.genbank.FeatureLocationFormatter;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.ReferenceEntry;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.GenBankRecord;

/**
 * Formatting methods for GenBank flat file data
 */
public class GenBankFlatFormatter {
    /**
     * As wide as each header label such as "ACCESSION   " or "DEFINITION  ", so wrapped lines line
     * up under the value.
     */
    protected static final String headerIndent = "            ";
    /**
     * Maximum output line length used by wrapText and wrapTranslation.
     */
    protected static final int lineWidth = 79;
    public static final String lineSeparator = System.getProperty("line.separator");

    GenBankRecord record;

    /**
     * If this is set to true then values for fields such as TRANSLATION can potentially be truncated.
     */
    private boolean truncateLongValues = false;

    /**
     * Five spaces, plus a 15-character padded type and one space, put feature locations in column
     * 21, where qualifiers begin too.
     */
    private static final String featureIndent = "     ";     //features are indented this much
    private static final String qualifierIndent = "                     ";  //individual qualifiers are indented this much


    public GenBankFlatFormatter(GenBankRecord record) {
        this.record = record;
    }

    public void setTruncateLongValues(boolean truncate) {
        truncateLongValues = truncate;
    }

    public String formatAccession() {
        String output = "ACCESSION   ";
        String accession = record.getAccession();

        if (accession != null) {
            String wrappedAccession = ensurePeriod(accession);
            // ensurePeriod followed by dropping the last character removes exactly one trailing
            // period: "AB123." and "AB123" both give "AB123".
            output += wrappedAccession.subSequence(0, wrappedAccession.length() - 1);
        }

        // trim drops the label's trailing spaces when there is no accession.
        return output.trim();
    }

    public String formatDefinition() {
        String definition = record.getDefinition();
        definition = "DEFINITION  " + definition;
        definition = ensurePeriod(definition);
        definition = indentWrap(definition, headerIndent.length());
        return definition;
    }

    public String formatVersion() {
        String version = record.getVersion();
        // A value without a dot, or a null value, gives a bare "VERSION" line.
        if (version == null || version.indexOf(".") == -1) {  // Version has to resemble accession.version
            version = "";
        }
        return ("VERSION     " + version).trim();
    }

    public String formatComment() {
        String comment = record.getComment();
        if (comment == null) return "";

        // Semicolons become line breaks, and wrapText is told to keep them, so each comment item
        // starts a new line.
        comment = comment.replace(";", lineSeparator);
        comment = "COMMENT     " + comment;
        comment = ensurePeriod(comment);
        comment = wrapText(comment, headerIndent.length(), false, false);
        comment += lineSeparator;
        return comment;
    }

    public String formatSegment() {
        String segment = record.getSegment();
        if (segment == null) return "";
        // Unlike the comment, newlines in the segment text are collapsed to spaces by indentWrap.
        segment = ensurePeriod("SEGMENT     " + segment);
        segment = indentWrap(segment, headerIndent.length());
        segment += lineSeparator;

        return segment;
    }

    public String formatSource() {
        String output = ensurePeriod("SOURCE      " + record.getSource());
        // Drops one trailing period from the source text, the same way formatAccession does.
        output = output.substring(0, output.length() - 1) + lineSeparator;
        output += "  ORGANISM  " + record.getOrganism() + lineSeparator;
        // Taxonomy is prefixed with the header indent and always ends in a period.
        output += indentWrap(ensurePeriod(headerIndent + record.getTaxonomy()), headerIndent.length());

        return output;
    }

    public String formatReferences() {
        List<ReferenceEntry> references = record.getReferences();
        StringBuilder sb = new StringBuilder();
        for (ReferenceEntry reference : references) {
            sb.append("REFERENCE   ");
            sb.append(reference.number);

            if (reference.intervals.isEmpty()) {
                sb.append("");
            } else {
                // Example: intervals 1-100 and 200-300 on DNA give "  (bases 1 to 100; 200 to
                // 300)".
                sb.append("  (").append(isProtein() ? "residues" : "bases").append(" ")
                        .append(formatIntervals(reference.intervals)).append(")");
            }
            sb.append(lineSeparator);

            // An empty author list yields null, which formatField turns into no AUTHORS line at
            // all.
            sb.append(formatField("  AUTHORS   ", reference.authors.isEmpty() ? null : StringUtilities.humanJoin(reference.authors)));

            for (Reference.StringField stringField : reference.fieldValues.keySet()) {
                // Fields with no flat-file label are skipped.
                if (stringField.inFlat == null) continue;
                String value = reference.fieldValues.get(stringField);
                if (isLongValue(value)) {
                    value = StringUtilities.trimToLength(value, 1000, true);
                }
                sb.append(formatField(stringField.getPaddedFieldName(), value));
            }
        }
        return sb.toString();
    }

    private boolean isProtein() {
        String alphabet = record.getMoleculeType().toUpperCase();
        // An empty molecule type counts as protein, as do "AA" and "PEPTIDE", in any case.
        return Arrays.asList("", "AA", "PEPTIDE").contains(alphabet);
    }

    private static String formatIntervals(List<SequenceAnnotationInterval> sequenceAnnotationIntervals) {
        List<String> strings = new ArrayList<String>();
        for (SequenceAnnotationInterval i : sequenceAnnotationIntervals) {
            strings.add("" + i.getFrom() + " to " + i.getTo());
        }
        return StringUtilities.join("; ", strings);
    }

    public String formatOriginLine() {
        // Records with a contig or with their sequence left out get no ORIGIN line.
        return (record.hasContig() || record.isSequenceOmitted()) ? "" : "ORIGIN      " + lineSeparator;
    }

    public String formatKeywords() {
        String output = "KEYWORDS    " + StringUtilities.join("; ", record.getKeywords());
        output = ensurePeriod(output);
        output = indentWrap(output, headerIndent.length());
        return output;
    }

    public String formatContig() throws GenBankDocumentException {
        String output = "";
        if (record.hasContig()) {
            output += "CONTIG      ";
            // Only the contig text itself is wrapped; the 12-character label is prepended
            // afterwards.
            output += indentWrap(record.getContig(), headerIndent.length()) + lineSeparator;
        }
        return output;
    }

    public String formatSequence() {
        if (record.hasContig() || record.isContigEntry()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        CharSequence sequence = record.getSequence();
        int length = sequence.length();
        // Each line holds 60 residues as six space-separated blocks of 10, in lower case, after
        // the 1-based start position right-aligned in 9 characters. For 125 bases, lines start at
        // 1, 61 and 121, and the last line holds one 5-residue block.
        int valuesPerLine = 6;
        int charactersPerLine = valuesPerLine * 10;
        int baseCount = 0;
        while (baseCount < length) {
            sb.append(padField(baseCount + 1, 9, true));
            int startOfNextNumber = baseCount;
            while (startOfNextNumber < baseCount + charactersPerLine && startOfNextNumber < length) {
                sb.append(' ');
                // The final block is shorter when fewer than 10 residues remain.
                int endOfNextNumber = startOfNextNumber + Math.min(10, length - startOfNextNumber);
                sb.append(sequence.subSequence(startOfNextNumber, endOfNextNumber).toString().toLowerCase());
                startOfNextNumber = endOfNextNumber;
            }
            baseCount += charactersPerLine;
            sb.append(lineSeparator);
        }
        return sb.toString();
    }

    public String formatFeatures() throws GenBankDocumentException {
        Map<SequenceAnnotation, String> annotations = record.getAnnotations();

        StringBuilder sb = new StringBuilder();
        sb.append("FEATURES             Location/Qualifiers");
        for (SequenceAnnotation annotation : annotations.keySet()) {
            String accession = annotations.get(annotation);
            // Each annotation is written with the accession mapped to it, in the map's iteration
            // order.
            String feature = formatFeature(annotation, accession, record.getLocationFormatter());
            sb.append(lineSeparator);
            sb.append(feature);
        }
        return sb.toString();
    }

    public String formatFeature(SequenceAnnotation annotation, String accession, FeatureLocationFormatter localLocator) {
        StringBuilder sb = new StringBuilder();
        sb.append(featureIndent);       //5 spaces
        // Spaces in the type become underscores; the type is padded or cut to 15 characters.
        sb.append(padField(annotation.getType().replace(' ', '_'), 15, false));
        sb.append(' ');
        sb.append(localLocator.formatLocation(annotation, accession));

        String content = sb.toString();

        // Breaking at commas first keeps long locations split between their parts; continuation
        // lines get the 21-space indent.
        sb = new StringBuilder(wrapText(content, qualifierIndent.length(), true, true));

        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            String formattedQualifier = formatQualifier(qualifier);
            // Qualifiers for which formatQualifier returns null are left out.
            if (formattedQualifier != null) {
                sb.append(lineSeparator).append(formattedQualifier);
            }
        }
        return sb.toString();
    }

    private static String ensurePeriod(String s) {
        if (s.endsWith(".")) {
            return s;
        } else {
            return s + ".";
        }
    }

    private static String formatField(String label, String value) {
        // A null value drops both the label and the line.
        if (value == null) return "";
        String field = label + value;
        field = indentWrap(field, headerIndent.length());
        field += lineSeparator;

        return field;
    }

    private String formatQualifier(SequenceAnnotationQualifier qualifier) {
        // Qualifiers named "Foreign Interval" are not written.
        if ("Foreign Interval".equals(qualifier.getName())) {
            return null;
        }
        String name = qualifier.getName();
        String value = qualifier.getValue();
        String output;
        StringBuilder qualifierSB = new StringBuilder();
        qualifierSB.append(qualifierIndent);
        String qualifierName = name.replace(' ', '_');
        qualifierSB.append('/');
        qualifierSB.append(qualifierName);
        // A null or empty value gives a bare flag such as /pseudo with no equals sign.
        if (value != null && !"".equals(value)) {
            qualifierSB.append('=');
            String quotedValue = quoteValue(value);
            qualifierSB.append(quotedValue);
        }
        output = qualifierSB.toString();
        // Translations are wrapped by hard cuts; feature_location, including a qualifier named
        // "feature location", is dropped.
        if ("translation".equals(qualifierName)) {
            output = wrapTranslation(output);
        } else if ("feature_location".equals(qualifierName)) {
            return null;
        } else {
            output = indentWrap(output, qualifierIndent.length());
        }
        return output;
    }

    private static String wrapTranslation(String output) {
        //translations are broken at the line width, not at whitespace or commas
        StringBuffer wrapped = new StringBuffer();
        String qualifierIndent = "                     ";
        // Cuts every 79 characters wherever they fall; each continuation line starts with 21
        // spaces. A 100-character qualifier gives 79 characters, then 21 spaces plus the remaining
        // 21.
        while (output.length() > lineWidth) {
            wrapped.append(output.substring(0, lineWidth));
            if (output.length() == lineWidth) {
                output = "";
            } else {
                wrapped.append(lineSeparator);
                output = qualifierIndent + output.substring(lineWidth);
            }
        }
        wrapped.append(output);
        return wrapped.toString();
    }

    private String quoteValue(String value) {
        StringBuilder sb = new StringBuilder();
        boolean quotes = false;
        // Long values are always quoted and cut to 1000 characters; otherwise only all-digit
        // values such as codon_start=1 stay unquoted.
        if (isLongValue(value)) {
            quotes = true;        //we can't handle this, so quote it.  We'll trim though...
            value = StringUtilities.trimToLength(value, 1000, true);
        } else {
            for (int i = 0; i < value.length(); i++) {
                if (!Character.isDigit(value.charAt(i))) {
                    quotes = true;
                    break;
                }
            }
        }
        if (quotes) {
            sb.append('"');
            // Embedded double quotes are doubled, so say "hi" becomes "say ""hi""".
            sb.append(value.replace("\"", "\"\""));
            sb.append('"');
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    private boolean isLongValue(String value) {
        // Always false unless setTruncateLongValues(true) was called.
        return truncateLongValues && value.length() > 1000;
    }

    protected static String indentWrap(String line, int indent) {
        // Collapses input newlines into spaces and breaks only at whitespace.
        return wrapText(line, indent, false, true);
    }

    /**
     * Indent wraps text. Uses \r\n or \r or \n as the line separator in the input.
     *
     * @param line                    text to wrap
     * @param indent                  indent for each line
     * @param breakLinesAtCommasFirst if true lines will be broken at commas before other whitespace
     * @param replaceNewLineChars     if true \r\n or \r or \n characters will be replaced by a space
     * @return wrapped text, at {@link #lineWidth} (79) chars, with current System newline separators. Never returns null.
     */
    protected static String wrapText(String line, int indent, boolean breakLinesAtCommasFirst, boolean replaceNewLineChars) {
        StringBuilder out = new StringBuilder();
        char[] indentChars = new char[indent];
        Arrays.fill(indentChars, ' ');
        String stringIndent = new String(indentChars);

        if (replaceNewLineChars) {
            line = line.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        }
        // Tabs count as single spaces, both for width and for break points.
        line = line.replace('\t', ' ');

        while (line.length() > lineWidth) {  // Lines should be less than or equal to lineWidth.
            if (!replaceNewLineChars) {
                // When input newlines are kept, explicit breaks within reach of the next 79 -
                // indent characters after the indent are written as lines first. Any \r\n pair and
                // spaces after a break are skipped, and the first indent characters are put back
                // in front of what remains.
                String temp = line.substring(indent);
                int endOfLine = findLineBreak(indent, temp);
                while (endOfLine != -1) {
                    if (out.length() != 0) {        //only indent if we are not the first line
                        out.append(CharSequenceUtilities.repeatedCharSequence(" ", indent));
                    }
                    out.append(temp.substring(0, endOfLine)).append(lineSeparator);
                    if (endOfLine < temp.length() - 1 && temp.substring(endOfLine, endOfLine + 2).equals("\r\n")) {
                        endOfLine++;
                    }
                    while (endOfLine < temp.length() - 1 && ' ' == temp.charAt(endOfLine + 1)) {
                        endOfLine++;
                    }
                    temp = temp.substring(endOfLine + 1);
                    endOfLine = findLineBreak(indent, temp);
                }
                line = line.substring(0, indent) + temp;
            }

            // Because the line is longer than 79, this starts at index 79. Breaking there emits
            // exactly 79 characters.
            int endOfLine = Math.min(lineWidth, line.length() - 1);
            // Walks back to whitespace, or in comma mode to a point just after a comma, without
            // going below the indent.
            while (endOfLine > indent &&
                    !isWhitespaceAt(line, endOfLine) &&
                    !(breakLinesAtCommasFirst && line.charAt(endOfLine - 1) == ',')
                    ) {
                endOfLine--;
            }
            // With no break point found, it scans forward to the first whitespace, or cuts at 79
            // if there is none.
            if (endOfLine == indent) {  //there was no whitespace found
                while (endOfLine < line.length() && endOfLine < lineWidth && !isWhitespaceAt(line, endOfLine)) {
                    endOfLine++;
                }
            }

            out.append(line.substring(0, endOfLine));
            if (endOfLine < line.length()) out.append(lineSeparator);

            if (endOfLine >= line.length() - 1) {
                line = "";
            } else {
                // One whitespace character at the break is consumed, and the rest gets the indent.
                // For example, a 100-character sentence with indent 12 breaks at the last space at
                // or before index 79.
                if (isWhitespaceAt(line, endOfLine)) {
                    endOfLine++;
                }
                line = stringIndent + line.substring(endOfLine);
            }
        }
        out.append(line);
        return out.toString();
    }

    private static int findLineBreak(int indent, String line) {
        // Searches only the first lineWidth - indent characters; returns -1 when no \r or \n is
        // there.
        for (int i = 0; i < line.length() && i < lineWidth - indent; i++) {
            if ('\r' == line.charAt(i) || '\n' == line.charAt(i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isWhitespaceAt(String line, int index) {
        return Character.isWhitespace(line.charAt(index));
    }

    /**
     * Null gives all spaces. A longer value is cut, keeping its end when atStart and its start
     * otherwise. A shorter value is right-aligned when atStart and left-aligned otherwise. For
     * example, padField(61, 9, true) gives "       61".
     */
    static String padField(Object value, int minimumWidth, boolean atStart) {
        if (value == null) {
            char[] ch = new char[minimumWidth];
            Arrays.fill(ch, ' ');
            return new String(ch);
        }
        String str = value.toString();
        if (str.length() == minimumWidth) {
            return str;
        } else if (str.length() > minimumWidth) {
            if (atStart) {
                return str.substring(str.length() - minimumWidth);
            }
            return str.substring(0, minimumWidth);
        }
        char[] ch = new char[minimumWidth - str.length()];
        Arrays.fill(ch, ' ');
        String filler = new String(ch);
        if (atStart) {
            return new StringBuilder(minimumWidth).append(filler).append(str).toString();
        } else {
            return new StringBuilder(minimumWidth).append(str).append(filler).toString();
        }
    }

    public String formatLocus() throws GenBankDocumentException {
        String moleculeType = record.getMoleculeType();
        boolean isDNA = !isProtein();
        int segmentLength = record.getSegmentLength();

        String info;
        // Contig entries always say DNA and show the segment length in rc units when one is set;
        // -1 means no segment length, so the record length in bp is used.
        if (record.isContigEntry()) {
            if (segmentLength == -1) {
                info = formatLength(record.getLength()) + " bp    DNA   ";
            } else {
                info = formatLength(segmentLength) + " rc    DNA   ";
            }
        } else {
            info = formatLength(record.getLength());
            info += ' ';
            info += lengthUnits(isDNA);
            info += ' ';
            info += record.getStrandType();
            // Proteins get a blank, space-padded molecule type.
            info += formatMoleculeType(isDNA ? moleculeType : "");
        }
        return formatLocusName(record.getLocusName()) + ' ' + info + "  " + formatDivision(record.getDivision()) + ' ' + formatTopology(record.getTopology()) +
                ' ' + formatDate(record.getDate());
    }

    private static String formatLocusName(String locusName) {
        // Spaces in the locus name become underscores; the name is then padded or cut to 16
        // characters.
        locusName = locusName.replace(' ', '_');
        return "LOCUS       " + padField(locusName, 16, false);
    }

    private static String formatLength(int length) {
        return padField(length, 11, true);
    }

    private static String formatDate(String date) {
        return date.toUpperCase();
    }

    private static String formatTopology(String topology) {
        return padField(topology, 3, false);
    }

    private static String formatDivision(String division) {
        return padField(division, 8, false);
    }

    private static String formatMoleculeType(String moleculeType) {
        return padField(moleculeType, 6, false);  // Minimum width
    }

    private static String lengthUnits(boolean isDNA) {
        return isDNA ? "bp" : "aa";
    }

    String contigDescription() {
        // Non-contig records give an empty description.
        return record.isContigEntry() ? record.getContigDescription() : "";
    }
}
