/*
 * Turns one GenBankRecordData into the text of each GenBank flat-file section, one public method
 * per section, which the exporter prints in order. Each section starts with a keyword padded to
 * the 12-character INDENT column and is wrapped to 79 columns by wrapTextFull, with continuation
 * lines indented. Fixed-width fields come from padToLength, which pads or cuts a value to an exact
 * width. Two flags set before formatting change the output: truncateLongValues cuts reference and
 * qualifier values longer than 1000 characters, and linkPubmed wraps PUBMED reference values in
 * HTML anchors. Some section methods end their text with a line separator and others do not, which
 * decides whether the caller uses print or println.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.genbank.FeatureLocationFormatter;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.ReferenceData;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.GenBankRecordData;

/**
 *
 * GenBankFlatRecord is used to generate lines of text that correspond to the
 * fields of a GenBank record.
 * <br/>
 *
 * GenBankFlatRecord handles all the required data formatting, as well as the text wrapping in lines. 
 */
public class GenBankFlatRecord {

    /**
     * Twelve spaces, the width of keyword labels such as "DEFINITION  "; used as the indent of
     * continuation lines.
     */
    protected static final String INDENT = "            ";

    /**
     * Text longer than this many characters is wrapped onto further lines.
     */
    protected static final int MAX_LINE_LENGTH = 79;


    /**
     * Five spaces before a feature key; the 21-space qualifier indent is the column where feature
     * locations and qualifiers start.
     */
    private static final String FEATURE_INDENT = "     ";
    private static final String QUALIFIER_INDENT = "                     ";
    public static final String LINE_SEPARATOR = System.getProperty ("line.separator");


    /**
     * Record data read by every section method; it is set once in the constructor.
     */
    GenBankRecordData document;
    private boolean truncateLongValues = false;
    private boolean linkPubmed = false;

    /**
     * Instantiates a new GenBankFlatRecord and allows it to generate lines of text corresponding to
     * the GenBank record represented by the given record data.
     *
     * @param document the record data whose GenBank data will be represented
     */
    public GenBankFlatRecord(GenBankRecordData document) {
        this.document = document;
    }

    /**
     * If true, values in the flat file longer than 1000 characters will be trimmed.
     *
     * @param truncateLongValues whether or not to truncate values longer than 1000 characters
     */
    public void setTruncateLongValues(boolean truncateLongValues) {
        this.truncateLongValues = truncateLongValues;
    }

    /**
     * Set whether PubMed values should be linked.
     *
     * @param linkPubmed If true PubMed values will be wrapped in html anchor tags
     */
    public void setLinkPubmed(boolean linkPubmed) {
        this.linkPubmed = linkPubmed;
    }

    /**
     * Generates a String containing the locus line for this GenBank record.
     *
     * @return the locus line
     *
     * @throws GenBankDocumentException
     */
    public String locusLine() throws GenBankDocumentException {
        String molType = document.getMoleculeType();
        final boolean isProtein = isProtein();
        String unit = moleculeUnit(!isProtein);
        String topology = document.getTopology();
        String date = document.getDate();
        String division = document.getDivision();
        // For master records this count picks the layout: -1 gives the sequence length in "bp",
        // anything else gives the count itself with "rc"; both are labelled DNA.
        int direction = document.getRecordCount();
        String molTypeLine = document.isMasterRecord()
                ? (direction == -1 ? formatLength(document.getSequenceLength()) + " bp    DNA   " : formatLength(direction) + " rc    DNA   " )
                : formatLength(document.getSequenceLength()) + ' ' + unit + ' ' + document.getStrandedness() + formatSequenceFiller(isProtein ? "" : molType);
        return new StringBuilder(formatLocusName(document.getLocusName()))
                .append(' ')
                .append(molTypeLine)
                .append("  ")
                .append(formatDivision(division))
                .append(' ')
                .append(formatTopology(topology))
                .append(' ')
                .append(formatDate(date)).toString();
    }

    /**
     * Spaces in the name become underscores. The name is padded to 16 columns; a longer name is
     * cut to its first 16 characters unless long names are allowed, in which case it is kept
     * whole.
     */
    private String formatLocusName(String name) {
        if (document.allowsLongLocusName()) {
            int len = name.length();
            return "LOCUS       " + padToLength(name.replace(' ','_'), Math.max(len, 16), false /* right-pad */);
        } else {
            return "LOCUS       " + padToLength(name.replace(' ','_'), 16, false /* right-pad */);
        }
    }

    /**
     * Right-aligned in 11 columns; a longer number keeps only its last 11 digits.
     */
    private static String formatLength(int len) {
        return padToLength(len, 11, true /* left-pad */);
    }

    private static String formatDate(String date) {
        // The date is only upper-cased, not reformatted.
        return date.toUpperCase();
    }

    private static String formatTopology(String topology) {
        return padToLength(topology, 3, false /* right-pad */);
    }

    private static String formatDivision(String division) {
        return padToLength(division, 8, false /* right-pad */);
    }

    private static String formatSequenceFiller(String molType) {
        return padToLength(molType, 6, false /* right-pad */);
    }

    private static String moleculeUnit(boolean nucs) {
        return nucs ? "bp" : "aa";
    }

    // An empty, "AA" or "PEPTIDE" molecule type marks a protein record
    private boolean isProtein() {
        return Arrays.asList("", "AA", "PEPTIDE").contains(document.getMoleculeType().toUpperCase());
    }

    /**
     * Generates a String containing the definition line for this GenBank record.
     * If necessary, the definition line will be wrapped to make it consist of
     * multiple lines.
     * <br/>
     * When the length of the definition line exceeds 79 characters, additional lines
     * are created, indented with
     * INDENT.length() spaces.
     *
     * @return the definition line
     */
    public String definitionLine() {
        // The text gets a trailing period, line breaks become spaces, and lines past 79 characters
        // continue after 12 spaces.
        return wrapText(ensurePeriod("DEFINITION  " + document.getDefinition()), INDENT.length());
    }

    /**
     * Generates a String containing the accession line for this GenBank record.
     *
     * @return the accession line
     */
    public String accessionLine() {
        String accession = "ACCESSION   ";
        String accessionValue = document.getAccession();
        if (accessionValue != null) {
            String wrappedText = wrapText(ensurePeriod(accessionValue), INDENT.length());
            // Drops the last character of the wrapped text, which is the period ensurePeriod
            // added; for example "AB123456" stays "AB123456". A value that already ended in a
            // period loses that period.
            accession = accession + wrappedText.subSequence(0, wrappedText.length()-1);
        }

        // With no accession, trimming leaves just "ACCESSION".
        return accession.trim();
    }

    /**
     * Generates a String containing the version line for this GenBank record.
     *
     * @return the version line
     */
    public String versionLine() {
        String version = document.getVersion();
        // A version with no dot produces no line, and the exporter then skips it.
        if(version == null || version.indexOf(".") == -1) {
            return "";
        }
        return ("VERSION     " + version).trim();
    }

    /**
     * Generates a String containing the comment lines for this GenBank record.
     * The comments contain general information about the GenBank record or the
     * sequence it represents.
     *
     * @return the comment line(s)
     */
    public String commentLines() {
        String comment = document.getComment();
        if (comment == null) {
            return "";
        }
        // semicolons separate the comment into lines
        String s = comment.replace(";", GenBankFlatRecord.LINE_SEPARATOR);
        s = ensurePeriod("COMMENT     " + s);
        // keepNewLines is false here, so each separator put in for a semicolon starts a new
        // COMMENT line; the text ends with a separator, and a null comment gives an empty string.
        return wrapTextFull(s, INDENT.length(), false, false) + GenBankFlatRecord.LINE_SEPARATOR;
    }


    /**
     * Generates a String containing the segment lines for this GenBank record.
     *
     * @return the segment line(s)
     */
    public String segmentLine() {

        String segment = document.getSegment();
        if(segment == null) {
            return "";
        }

        segment = ensurePeriod("SEGMENT     " + segment);
        // Ends with a separator because the exporter prints this with print, not println.
        return wrapText(segment, INDENT.length()) + GenBankFlatRecord.LINE_SEPARATOR;
    }

    public String sourceLines() {
        // SOURCE keeps its text unwrapped and without a final period, and the ORGANISM line is not
        // wrapped; only the taxonomy below them is wrapped.
        String s = ensurePeriod("SOURCE      " + document.getSource()),
                organism = document.getOrganism();
        // drop the trailing period
        s = s.substring(0, s.length() - 1) + GenBankFlatRecord.LINE_SEPARATOR;
        s += "  ORGANISM  " + organism + GenBankFlatRecord.LINE_SEPARATOR;
        // The taxonomy is prefixed with INDENT so its first line already starts at column 13, like
        // its continuation lines.
        s += wrapText(ensurePeriod(INDENT + document.getTaxonomy()), INDENT.length());
        return s;
    }

    public String dbSourceLine() {
        String dbSource = document.getDbSource();
        if(dbSource == null || "".equals(dbSource)) {
            return "";
        }
        return ("DBSOURCE    " + dbSource).trim();
    }

    public String dbLinkLine() {
        String dbLink = document.getDbLink();
        // Unlike DBSOURCE, the DBLINK value is neither trimmed nor wrapped.
        return dbLink == null || dbLink.equals("")
                ? ""
                : "DBLINK      " + dbLink;
    }

    /**
     * Generates a String containing the reference lines for this GenBank record.
     *
     * @return reference lines
     */
    public String referenceLines() {
        // The PubMed base address is used only when linkPubmed is set.
        String locusBase = NCBIServices.getNcbiLocation() + "pubmed/";
        List<ReferenceData> references = document.getReferences();

        StringBuilder sb = new StringBuilder();
        for (ReferenceData reference : references) {
            sb.append("REFERENCE   ");
            sb.append(reference.number);
            // Adds a range note only when the reference has intervals, for example "  (bases 1 to
            // 500; 600 to 700)".
            sb.append(reference.intervals.isEmpty() ? "" : "  (" + (isProtein() ? "residues" : "bases") + " " + formatIntervalRanges(reference.intervals) + ")");
            sb.append(GenBankFlatRecord.LINE_SEPARATOR);
            // formatLabeledLine returns an empty string for null, so a reference with no authors
            // gets no AUTHORS line.
            sb.append(formatLabeledLine("  AUTHORS   ", reference.authors.isEmpty() ? null : StringUtilities.humanJoin(reference.authors)));

            // Fields come out in the map's iteration order; fields with no flat-file name are
            // skipped.
            for (Reference.StringField field : (Set<Reference.StringField>) (Set) reference.fields.keySet()) {
                if (field.inFlat == null) {
                    continue;
                }
                String value = (String) reference.fields.get(field);
                if (isLongValue(value)) {
                    value = StringUtilities.trimToLength(value, 1000, true);
                }
                if ("PUBMED".equals(field.inFlat) && linkPubmed) {
                    // The link is built from the value after any trimming.
                    String fullUrl = locusBase + value;
                    value = "<a href=\"" + fullUrl + "\">" + value + "</a>";
                }
                sb.append(formatLabeledLine(field.getPaddedFieldName(), value));
            }
        }

        return sb.toString();
    }

    /**
     * Joins each interval as "from to to", for example 1–500 and 600–700 become "1 to 500; 600 to
     * 700".
     */
    private static String formatIntervalRanges(List<SequenceAnnotationInterval> intervals) {
        List<String> intervalStrings = new ArrayList<String>();
        for (SequenceAnnotationInterval interval : intervals) {
            intervalStrings.add("" + interval.getFrom() + " to " + interval.getTo());
        }
        return StringUtilities.join("; ", intervalStrings);
    }

    /**
     * Generates a String containing the origin line for this GenBank record.
     * If the sequence is a contig record the origin line will be empty.
     *
     * @return the origin line
     */
    public String originLine() {
        // Contig records and records marked as having no origin get no ORIGIN line; otherwise the
        // line ends with a separator.
        if(document.isContig() || document.hasNoOrigin()) {
            return "";
        }
        return "ORIGIN      " + GenBankFlatRecord.LINE_SEPARATOR;
    }

    public String keywordsLines() {
        // Keywords are joined with "; " and end with a period, wrapped like the other labelled
        // lines.
        String s = "KEYWORDS    " + StringUtilities.join("; ", document.getKeywords());
        s = ensurePeriod(s);
        return wrapText(s, GenBankFlatRecord.INDENT.length());
    }

    public String contigLine() throws GenBankDocumentException {
        if(document.isContig()) {
            String contig ="CONTIG      ";
            // The contig text is wrapped with a 12-space continuation indent, and the line ends
            // with a separator.
            contig += wrapText(document.getContig(), INDENT.length());
            contig += GenBankFlatRecord.LINE_SEPARATOR;
            return contig;
        }
        return "";
    }

    public String sequenceLines() throws GenBankDocumentException {
        // Contig and master records carry no bases, so no sequence lines are written.
        if(document.isContig() || document.isMasterRecord()) {
            return "";
        }
        try {
            final StringBuilder sb = new StringBuilder();
            CharSequence sequence = document.getSequenceCharacters();
            final int length = sequence.length();
            // Each row covers 60 bases: the 1-based position of its first base, right-aligned in 9
            // columns, then up to six space-separated blocks of 10 lower-case bases. For example,
            // 25 bases give one row, "        1 acgtacgtac gtacgtacgt acgta".
            for (int numbuffer = 0; numbuffer < length; ) {
                sb.append(padToLength(numbuffer + 1, 9, true));
                int position = numbuffer;
                for (int buffer = 0; buffer < 6 && position < length; buffer++) {
                    sb.append(' ');
                    // position moves forward inside the subSequence call, by 10 or by whatever is
                    // left for the last block.
                    sb.append(sequence.subSequence(position, position += Math.min(10, length - position)).toString().toLowerCase());
                }
                numbuffer += 60;
                sb.append(GenBankFlatRecord.LINE_SEPARATOR);
            }

            return sb.toString();
        }
        catch(OutOfMemoryError err)
        {
            // Running out of memory becomes a GenBankDocumentException, which the exporter shows
            // in a dialog.
            throw new GenBankDocumentException(err);
        }
    }

    public String featureLines() throws GenBankDocumentException {
        // Maps each annotation to its location text, which formatFeature passes to the record's
        // location formatter.
        Map<SequenceAnnotation, String> annotationsWithLocations = document.getAnnotationsWithLocations();
        StringBuilder stringBuilder = new StringBuilder();
        String s = ("FEATURES             Location/Qualifiers");
        stringBuilder.append(s);
        // Sorts a copy of the keys so the map itself is not reordered.
        final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(annotationsWithLocations.keySet());
        // Sort by location; annotations without intervals come first
        Collections.sort(annotations, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                int i1 = getMinimumStart(o1);
                int i2 = getMinimumStart(o2);
                if(i1 == Integer.MIN_VALUE) {
                    return i2 == Integer.MIN_VALUE ? 0 : -1;
                } else if(i2 == Integer.MIN_VALUE) {
                    return 1;
                } else {
                    // Collections.sort is stable, so annotations with equal starts keep the map's
                    // order.
                    return i1-i2;
                }
            }
        });

        for (SequenceAnnotation annotation : annotations) {
            String location = annotationsWithLocations.get(annotation);
            String formattedAnnotation = formatFeature(annotation, location, document.getFeatureLocationFormatter());
            // Each feature is preceded by a separator, so the FEATURES header stays first and the
            // text has no trailing separator; the exporter's println adds it.
            stringBuilder.append(GenBankFlatRecord.LINE_SEPARATOR);
            stringBuilder.append(formattedAnnotation);

        }
        s = stringBuilder.toString();
        return s;
    }

    private static int getMinimumStart(SequenceAnnotation sequenceAnnotation) {
        int min = Integer.MAX_VALUE;
        final List<SequenceAnnotationInterval> intervals = sequenceAnnotation.getIntervals();
        if(intervals.isEmpty()) {
            // MIN_VALUE marks an annotation with no intervals, so the comparator can put it first.
            return Integer.MIN_VALUE;
        }
        for (SequenceAnnotationInterval interval : intervals) {
            min = Math.min(min, interval.getMinimumIndex());
        }
        return min;
    }

    /**
     * Builds the feature line: five spaces, the key with spaces turned into underscores and padded
     * or cut to 15, a space, then the location starting at column 22. That line wraps at spaces or
     * after commas with a 21-space indent, and each qualifier follows on its own line.
     */
    public String formatFeature(SequenceAnnotation feature, String location, FeatureLocationFormatter featureFieldNameMapping) {
        StringBuilder sb = new StringBuilder(FEATURE_INDENT);
        sb.append(padToLength(feature.getType().replace(' ', '_'), 15, false));
        sb.append(' ');
        sb.append(featureFieldNameMapping.formatLocation(feature, location));

        StringBuilder value = new StringBuilder(wrapTextFull(sb.toString(), QUALIFIER_INDENT.length(), true, true));

        // append the qualifiers
        List<SequenceAnnotationQualifier> qualifiers = feature.getQualifiers();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {

            String qualString = formatQualifier(qualifier);
            // Qualifiers that formatQualifier returns null for are left out.
            if (qualString != null) {
                value.append(GenBankFlatRecord.LINE_SEPARATOR);
                value.append(qualString);
            }
        }
        return value.toString();
    }

    private static String ensurePeriod(String text) {
        if (!text.endsWith(".")) {
            return text + ".";
        }
        return text;
    }

    private static String formatLabeledLine(String field, String value) {
        if (value == null) {
            return "";
        }
        return wrapText(field + value, INDENT.length()) + GenBankFlatRecord.LINE_SEPARATOR;
    }

    private String formatQualifier(SequenceAnnotationQualifier qualifier) {
        // "Foreign Interval" qualifiers are never written; "feature_location" ones are dropped
        // further down.
        if("Foreign Interval".equals(qualifier.getName())) {
            return null;
        }

        String name = qualifier.getName();
        String value = qualifier.getValue();
        StringBuilder location = new StringBuilder(QUALIFIER_INDENT);

        String fileName = name.replace(' ', '_');
        location.append('/');
        location.append(fileName);
        // A null or empty value gives a bare "/name" flag with no "=".
        if (value != null && !"".equals(value)) {
            location.append('=');
            location.append(quoteQualifierValue(value));
        }
        String temp = location.toString();
        if ("translation".equals(fileName)) {
            // Translations are cut at fixed positions by wrapTranslation instead of being wrapped
            // at spaces.
            return wrapTranslation(temp);
        } else if ("feature_location".equals(fileName)) {
            return null;
        }
        return wrapText(temp, QUALIFIER_INDENT.length());
    }

    /**
     * Cuts the text every 79 characters and starts each further piece after the 21-space qualifier
     * indent. For example, a 100-character string gives its first 79 characters, a separator, then
     * 21 spaces and the remaining 21 characters.
     */
    private static String wrapTranslation(String s) {
        StringBuffer sb = new StringBuffer();
        while (s.length() > MAX_LINE_LENGTH) {
            sb.append(s.substring(0, MAX_LINE_LENGTH));
            if (s.length() == MAX_LINE_LENGTH) {
                s = "";
            } else {
                sb.append(GenBankFlatRecord.LINE_SEPARATOR);
                s = QUALIFIER_INDENT + s.substring(MAX_LINE_LENGTH);
            }
        }

        sb.append(s);
        return sb.toString();
    }

    /**
     * A value made only of digits stays bare, so 5 stays 5; any other value is quoted with inner
     * quotes doubled, so ab"c becomes "ab""c". A value trimmed to 1000 characters is always
     * quoted.
     */
    private String quoteQualifierValue(String value) {
        StringBuilder sb = new StringBuilder();
        boolean addQuotationMarks = false;
        if (isLongValue(value)) {
            value = StringUtilities.trimToLength(value, 1000, true);
            addQuotationMarks = true;
        } else {
            for (int i = 0; i < value.length(); i++) {
                if (!Character.isDigit(value.charAt(i))) {
                    addQuotationMarks = true;
                    break;
                }
            }
        }

        if (addQuotationMarks) {
            sb.append('"');
            sb.append(value.replace("\"", "\"\""));
            sb.append('"');
        } else {
            sb.append(value);
        }

        return sb.toString();
    }

    private boolean isLongValue(String value) {
        // Values are counted as long only when truncation has been turned on.
        return truncateLongValues && value.length() > 1000;
    }

    String sequenceFooter() {
        // Only master records get a footer; every other record gets an empty string.
        return document.isMasterRecord() ? document.getMasterRecordFooter() : "";
    }

    /**
     * Turns line breaks into spaces and breaks only at whitespace.
     */
    protected static String wrapText(String text, int indentLength) {
        return wrapTextFull(text, indentLength, false, true);
    }

    /**
     * Wraps the given text to the given indentation length. The method can also be told to break the text after commas, and
     * to replace line breaks with spaces.
     *
     * @param text                the text to wrap.
     * @param indentLength        the number of characters to indent.
     * @param commaDelimitedSplit true to also break after commas when the text is too long (whitespace is always used).
     * @param keepNewLines        true to replace line breaks with spaces; false to start a new line at each line break.
     *
     * @return The wrapped text.
     */

    protected static String wrapTextFull(String text, int indentLength, boolean commaDelimitedSplit, boolean keepNewLines) {
        StringBuilder wrapped = new StringBuilder();
        char[] indentChars = new char[indentLength];
        Arrays.fill(indentChars, ' ');
        String indent = new String(indentChars);

        // When true, every kind of line break becomes a space, so the text wraps as one paragraph.
        if(keepNewLines) {
            text = text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        }
        text = text.replace('\t', ' ');
        while (text.length() > MAX_LINE_LENGTH) {
            // When false, each line break found within one line's width is written out as its own
            // line, and later lines get the indent.
            if(!keepNewLines) {
                String workingText = text.substring(indentLength);
                int newLineIndex = findNewlineIndex(indentLength, workingText);
                while (newLineIndex != -1) {
                    if (wrapped.length() != 0) {
                        wrapped.append(CharSequenceUtilities.repeatedCharSequence(" ", indentLength));
                    }
                    wrapped.append(workingText.substring(0, newLineIndex)).append(GenBankFlatRecord.LINE_SEPARATOR);
                    // "\r\n" is treated as one break, not two.
                    if (newLineIndex  < workingText.length() - 1 &&  workingText.substring(newLineIndex, newLineIndex + 2).equals("\r\n")) {
                        newLineIndex++;
                    }
                    // Spaces right after a break are dropped so the next line starts cleanly at
                    // the indent.
                    while (newLineIndex  < workingText.length() - 1 &&  ' ' == (workingText.charAt(newLineIndex + 1))) {
                        // remove all leading spaces.
                        newLineIndex++;
                    }
                    workingText = workingText.substring(newLineIndex + 1);
                    newLineIndex = findNewlineIndex(indentLength, workingText);
                }
                text = text.substring(0, indentLength) + workingText;
            }

            // Tries to break at column 79, or at the last character if the text is shorter.
            int breakPos = Math.min(MAX_LINE_LENGTH, text.length() - 1);
            // Moves left to the nearest whitespace or, when comma splitting is on, to the position
            // right after a comma, without going into the indent.
            while (breakPos > indentLength
                    && !isWhitespaceAt(text, breakPos)
                    && !(commaDelimitedSplit && text.charAt(breakPos - 1) == ',')) {
                breakPos--;
            }
            // When no break point exists after the indent, the line is instead cut at the next
            // whitespace, or at column 79 at most.
            if (breakPos == indentLength) {
                while (breakPos < text.length() && (breakPos < MAX_LINE_LENGTH && !isWhitespaceAt(text, breakPos))) {
                    breakPos++;
                }
            }
            wrapped.append(text.substring(0, breakPos));
            if(breakPos < text.length()) {
                wrapped.append(GenBankFlatRecord.LINE_SEPARATOR);
            }
            if (breakPos <= text.length() - 1) {
                // The next line starts with the indent, and the whitespace at the break is
                // dropped. For example, a space at position 75 gives a first line of characters
                // 0–74 and continues from position 76.
                text = indent + text.substring(breakPos + (isWhitespaceAt(text, breakPos) ? 1 : 0));
            } else {
                text = "";
            }

        }

        wrapped.append(text);

        return wrapped.toString();
    }

    private static int findNewlineIndex(int indentLength, String workingText) {
        // Searches only as far as the room left on a line, 79 minus the indent; later breaks are
        // handled on later passes.
        for(int i = 0; i < workingText.length() && i < MAX_LINE_LENGTH - indentLength; i++) {
            if('\r' == workingText.charAt(i) || '\n' == workingText.charAt(i)) {
                return i;
            }
        }
        return -1;
    }


    private static boolean isWhitespaceAt(String text, int position) {
        return Character.isWhitespace(text.charAt(position));
    }

    /**
     * null gives all spaces. Text longer than length keeps its rightmost characters when
     * right-aligned and its leftmost otherwise, so padToLength(12345, 3, true) gives "345".
     * Shorter text is padded, so padToLength("ab", 4, true) gives "  ab".
     */
    static String padToLength(Object o, int length, boolean alignRight) {
        if (o == null) {
            char[] chars = new char[length];
            Arrays.fill(chars, ' ');
            return new String(chars);
        }
        String s = o.toString();
        if (s.length() == length) {
            return s;
        }
        if (s.length() > length) {
            if (alignRight) {
                return s.substring(s.length() - length);
            } else {
                return s.substring(0, length);
            }
        }
        char[] chars = new char[length - s.length()];
        Arrays.fill(chars, ' ');
        String offset = new String(chars);
        if (alignRight) {
            StringBuilder sb = new StringBuilder(length);
            sb.append(offset);
            sb.append(s);
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder(length);
            sb.append(s);
            sb.append(offset);
            return sb.toString();
        }

    }

}
