/*
 * Renders an ExportDocument as GenBank flat-file text, with one public method per record section
 * (LOCUS, DEFINITION, ACCESSION, VERSION, KEYWORDS, SOURCE, REFERENCE, COMMENT, FEATURES, ORIGIN,
 * CONTIG and the sequence block). Each section method reads only from the source document and
 * returns its own string, which the caller joins into a record. All sections share the helpers
 * withPeriod, pad and wrapText/findWrapPoint. These wrap lines at 79 columns, using a 12-column
 * indent for header sections and a 21-column indent for feature qualifiers. The static parseNotes
 * runs the other way: it turns "##Name-START## … ##Name-END##" blocks in a comment back into
 * DocumentNotes, matching the layout that formatNotes writes.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.DocumentFieldLookup;
import com.nordedex.plugins.ncbi.importexport.header.ExportDocument;
import com.nordedex.utilities.AnnotationConverter;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.NoteUtilities;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-export options that the section methods read, so the setters must be called before
 * formatting. The protein flag is fixed when the writer is constructed.
 */
public class GenBankFlatWriter {
    private final ExportDocument source;
    private boolean truncateLongValues = false;
    private boolean addPubmedLinks = false;
    /**
     * Computed once in the constructor from the source alphabet. It selects "aa" or "bp" units,
     * "residues" or "bases" in references, and whether translations may be recomputed.
     */
    private final boolean proteinSequence;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String FEATURE_INDENT = "     ";
    private static final String QUALIFIER_INDENT = "                     ";
    /**
     * Twelve columns, the width of a header keyword column such as "DEFINITION  ". Continuation
     * lines of header sections start here.
     */
    private static final String HEADER_INDENT = FEATURE_INDENT + FEATURE_INDENT + "  ";
    /**
     * Every wrapping helper breaks lines so that none is longer than this, unless a single word is
     * too long to fit.
     */
    private static final int MAX_LINE_LENGTH = 79;

    public GenBankFlatWriter(ExportDocument source) {
        this.source = source;
        // Reads the source alphabet at construction, so the source must already report a non-null
        // alphabet here.
        proteinSequence = isProteinAlphabet();
    }

    public void setTruncateLongValues(boolean truncateLongValues) {
        this.truncateLongValues = truncateLongValues;
    }

    public void setAddPubmedLinks(boolean addPubmedLinks) {
        this.addPubmedLinks = addPubmedLinks;
    }

    /**
     * Stores the flag on the shared source document rather than in this writer, so other users of
     * the same ExportDocument see the change as well.
     */
    public void setIncludeSequence(boolean includeSequence) {
        source.setIncludeSequence(includeSequence);
    }

    public String formatAccession() {
        String toReturn = "ACCESSION   ";
        final String accession = DocumentFieldLookup.getAccessionText(source.getAccession());
        if (accession != null) {
            // withPeriod followed by dropping the last character strips one trailing period. For
            // "AB123." the result is "ACCESSION   AB123". For "AB123", withPeriod adds a period
            // that the substring then removes again.
            String accessionString = withPeriod(accession);
            accessionString = accessionString.subSequence(0, accessionString.length() - 1).toString();
            toReturn += accessionString;
        } else {
            // When there is no accession text but the source does not report the accession as
            // empty, the bare keyword "ACCESSION" is returned after trimming.
            if(source.isAccessionEmpty())
                return "";
        }
        return toReturn.trim();
    }

    public String formatDefinition() {
        String temp = source.getDefinition();
        if (temp == null) {
            temp = "";
        }
        // A null definition still produces a line, "DEFINITION  .". Long definitions wrap, with
        // continuation lines indented 12 columns.
        return indent(withPeriod("DEFINITION  " + temp), HEADER_INDENT.length());
    }

    public String formatVersion() {
        String toReturn = source.getVersion();
        if (toReturn == null) {
            return "";
        }
        // Only versioned identifiers are written, for example "AB123.1". A version without a
        // period gives an empty section.
        if (toReturn.contains(".")) {
            toReturn = "VERSION     " + toReturn;
            return toReturn.trim();
        }
        return "";
    }

    public String formatComment() {
        String comment = source.getComment();
        List<DocumentNote> notes = source.getNotes();
        if (comment == null && (notes == null || notes.isEmpty()))
            return "";
        String toReturn = "";
        if (comment != null) {
            // Passing false builds no note objects. Only the flattened text, with the markers kept
            // and semicolons turned into line breaks, is used.
            ParseResult parsedNotes = parseNotes(comment, false);
            toReturn = parsedNotes.getName();
        }
        if (notes != null && !notes.isEmpty()) {
            // When the source has notes, their formatted blocks take the place of the text parsed
            // from the comment.
            toReturn = formatNotes(notes);
            toReturn = toReturn.trim();
        }
        // Newlines are kept (replaceNewlines is false), so each note line stays a separate line
        // and only gets the 12-column continuation indent. A block that ends in "##…-END##" gets
        // no period.
        return wrapText(withPeriod("COMMENT     " + toReturn), HEADER_INDENT.length(), false, false) + LINE_SEPARATOR;
    }


    /**
     * Result of parseNotes. name holds the comment text with the note markers kept and semicolons
     * turned into line breaks. notes holds the DocumentNotes built when addToDatabase is set.
     */
    public static class ParseResult {
        String name;
        List<DocumentNote> notes = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<DocumentNote> getNotes() {
            return notes;
        }

        public void addNote(DocumentNote note) {
            this.notes.add(note);
        }
    }

    /**
     * Writes each note as a "##Name-START##" line, one "key :: value" line per field, and a
     * closing "##Name-END##". Spaces in the note name become underscores. Blocks after the first
     * are separated by a line break.
     */
    private String formatNotes(List<DocumentNote> notes) {
        StringBuilder notesString = new StringBuilder();
        for (DocumentNote note : notes) {
            if (notesString.length() > 0) {
                notesString.append(LINE_SEPARATOR);
            }
            Map<String, String> keyValueMap = new LinkedHashMap<>();

            // Length of the longest key that has a written value. Shorter keys are padded to it so
            // the "::" separators line up. With keys "Assembly Method" (15) and "Coverage" (8),
            // "Coverage" gets 7 trailing spaces.
            int max_length = -1;
            String noteName = note.getName().replaceAll(" ", "_");
            notesString.append("##" + noteName + "-START##" + LINE_SEPARATOR);

            List<DocumentNoteField> nodeFields = note.getFields();
            for (DocumentNoteField field : nodeFields) {
                String key = field.getName();
                Object value = note.getFieldValue(field.getCode());
                if (value == null) {
                    continue;
                }

                String valueString = null;
                // Date values are written in the system time zone with the "EEE MMM dd yyyy"
                // pattern. This pattern has no time of day.
                if (field.getValueType().equals(Date.class)) {
                    LocalDateTime localDate = LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
                    valueString = localDate.format(DateTimeFormatter.ofPattern("EEE MMM dd yyyy"));
                } else {
                    try {
                        // Values whose class keeps Object's default toString get no string here.
                        // They are skipped below, together with their key.
                        boolean overridesToString = value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
                        if (overridesToString) {
                            valueString = value.toString();
                        }
                    } catch (NoSuchMethodException e) {
                        throw new IllegalStateException("Class doesn't implement toString(): " + value.getClass().getSimpleName());
                    }
                }

                if (valueString == null) {
                    continue;
                } else {
                    keyValueMap.put(key, valueString);
                }
                if (key.length() > max_length) {
                    max_length = key.length();
                }
            }

            for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                notesString.append(formatNoteEntry(key, value, max_length));
            }
            notesString.append("##" + noteName + "-END##");
        }
        return notesString.toString();
    }

    private String formatNoteEntry(String field, String value, int maxFieldNameLength) {
        // The value's continuation lines are indented maxFieldNameLength + 4, which puts them
        // under the value column after " :: ". The width is 79 − 12 = 67 because formatComment
        // later adds the 12-column indent to each line.
        String paddedField = field + StringUtils.repeat(" ", maxFieldNameLength - field.length());
        return wrapText(paddedField + " :: " + value, maxFieldNameLength + 4, false, false, MAX_LINE_LENGTH - HEADER_INDENT.length()) + LINE_SEPARATOR;
    }

    /**
     * Pairs START and END markers in order and copies the text before each note and the note
     * itself into result.name. With addToDatabase set, it also builds a DocumentNote from each
     * note's body. Text after the last END marker is appended with semicolons turned into line
     * breaks. A note whose build returns null is left out of result.notes.
     */
    public static ParseResult parseNotes(String notesString, boolean addToDatabase) {
        ParseResult result = new ParseResult();
        // Group 1 is the note name. The lazy match stops before an optional hyphen, so
        // "##Assembly-Data-START##" gives "Assembly-Data". Markers written without the hyphen,
        // such as "##DataSTART##", also match.
        String startPattern = "##([^#]*?)-?START##";
        String endPattern = "##([^#]*?)-?END##";

        Pattern startPatternCompiled = Pattern.compile(startPattern);
        Pattern endPatternCompiled = Pattern.compile(endPattern);

        Matcher startMatcher = startPatternCompiled.matcher(notesString);
        Matcher endMatcher = endPatternCompiled.matcher(notesString);

        int currentPos = 0;
        StringBuilder result_name = new StringBuilder();
        boolean hasStart = startMatcher.find();
        boolean hasEnd = endMatcher.find();
        // Each pass uses the current START and END matches. The note name is taken from the first
        // START, even if later START markers move the note's start.
        while (hasStart && hasEnd) {
            String name = startMatcher.group(1);
            if (name == null || name.isEmpty()) {
                name = "Unnamed";
            }

            int start = startMatcher.start();
            int end = startMatcher.end();

            int stop = endMatcher.start();
            int noteEnd = endMatcher.end();

            // Start markers before the end of this note move the note start to the last of them
            while ((hasStart = startMatcher.find()) && startMatcher.start() < noteEnd) {
                start = startMatcher.start();
                end = startMatcher.end();
            }


            // Text between the previous note and this note is plain comment text. In it, "; ~" and
            // ";" become line breaks. Inside the note, only " ; " does.
            String rootNote = notesString.substring(currentPos, start);
            String noteText = notesString.substring(start, noteEnd);
            rootNote = rootNote.replace("; ~", LINE_SEPARATOR).replace(";", LINE_SEPARATOR);
            noteText = noteText.replace(" ; ", LINE_SEPARATOR);
            result_name.append(rootNote);
            result_name.append(noteText);


            if (addToDatabase) {
                // The markers are replaced by spaces of the same length, so the body keeps its
                // offset from where the START marker began. The 12-column header indent is added
                // in front of it.
                String startPadding = StringUtils.repeat(' ', end - start);
                String endPadding = StringUtils.repeat(' ', noteEnd - stop);

                String note_text = notesString.substring(end, stop);
                String note = HEADER_INDENT + startPadding + note_text + endPadding;

                DocumentNote docNote = buildNote(name, note);
                if (docNote != null)
                    result.addNote(docNote);
            }

            // The START matcher already sits on the first marker at or after noteEnd, or has run
            // out. Only the END matcher needs to advance for the next pass.
            currentPos = noteEnd;
            hasEnd = endMatcher.find();
        }

        String segment = notesString.substring(currentPos);
        segment = segment.replace("; ~", LINE_SEPARATOR).replace(";", LINE_SEPARATOR);
        result_name.append(segment);
        result.setName(result_name.toString());
        return result;
    }

    /**
     * Decodes HTML entities and splits the body into lines. Each "field :: value" line becomes one
     * entry, and following lines without "::" are joined onto its value with single spaces. A
     * repeated field name gets " (2)", " (3)" and so on. The entries are kept in a HashMap, so
     * their order is not preserved.
     */
    private static DocumentNote buildNote(String name, String note) {
        note = StringEscapeUtils.unescapeHtml4(note);
        String[] lines = splitNoteLines(note);
        // Group 1 is the trimmed field name and group 2 the trimmed value. The value may be empty,
        // so "Key ::" stores an empty string.
        Pattern fieldAndDataPattern = Pattern.compile(" *([^\\s].*[^\\s]|[^\\s]) *:: *([^\\s].*[^\\s]|[^\\s]?) *");
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // A line that starts with "::" or has two separators cannot be split into one field
            // and one value. Instead, a single "Error parsing note" entry is stored, and later bad
            // lines overwrite that same key.
            if (line.startsWith("::") || StringUtils.countMatches(line, "::") > 1) {
                data.put("Error parsing note", "Some Meta Data from the original file could not be recognized. Please adjust manually.");
                continue;
            }
            Matcher m = fieldAndDataPattern.matcher(line);
            if (!m.find()) continue;
            String name_1 = m.group(1);
            StringBuilder value = new StringBuilder(m.group(2));
            for (int j = i+1; j < lines.length; j++) {
                String s = lines[j];
                if (s.contains("::")) {
                    break;
                }
                s = s.trim();
                if (!s.isEmpty()) {
                    value.append(" ").append(s);
                }
                // Advancing i here makes the outer loop skip the continuation lines that were just
                // joined onto this value.
                i++;
            }
            int counter = 1;
            String base_name = name_1;
            while (data.containsKey(name_1)) {
                counter++;
                name_1 = base_name + " (" + counter + ")";
            }
            data.put(name_1, value.toString());
        }
        try {
            return NoteUtilities.getNote(name, data);
        } catch (DocumentOperationException | IllegalArgumentException e) {
            Logs.warning("Could not import note: " + e.getMessage());
            e.printStackTrace();
            try {
                return NoteUtilities.getNote("Geneious Error", Collections.singletonMap("Error parsing note", "Some Meta Data from the original file could not be recognized. Please adjust manually."));
            } catch (DocumentOperationException | IllegalArgumentException e2) {
                Logs.warning("Could not get Geneious Error note: " + e2.getMessage());
                e2.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Splitting on "::" and dropping the first and last pieces leaves the middle pieces, each
     * holding the end of one value and the start of the next key. For "A :: 1 ; B :: 2" the only
     * middle piece is " 1 ; B ", which contains " ; ", so the text splits into "A :: 1" and "B ::
     * 2".
     */
    private static String[] splitNoteLines(String note_text) {
        ArrayList<String> splits = new ArrayList<>(Arrays.asList(note_text.split("::")));
        if (splits.size() > 2) {
            splits.remove(0);
            splits.remove(splits.size() - 1);
        }
        String splitString = " ; ";
        for (String s : splits) {
            // If any middle piece lacks the " ; " separator, or there is only one "::" so that no
            // pieces are dropped, the text is joined into one line. It is then re-wrapped at 79
            // columns with the 12-column indent, and the wrapped lines are returned.
            if (!s.contains(" ; ")) {
                note_text = indent(note_text, HEADER_INDENT.length());
                return note_text.split(LINE_SEPARATOR);
            }
        }
        return note_text.split(Pattern.quote(splitString));
    }

    public String formatSegment() {
        String toReturn;
        String segment = source.getSegment();
        if (segment == null) {
            return "";
        }

        // Adds a period, so a segment value of "1 of 2" becomes "SEGMENT     1 of 2.".
        toReturn = indent(withPeriod("SEGMENT     " + segment), HEADER_INDENT.length()) + LINE_SEPARATOR;
        return toReturn;
    }

    public String formatSource() {
        String temp = source.getSource();
        if (temp == null) {
            temp = "";
        }
        String toReturn = "SOURCE      " + temp + LINE_SEPARATOR;
        // Writes the organism even when it is null, giving "null". getTaxonomy must not return
        // null because isEmpty is called on it below.
        String tax = "  ORGANISM  " + source.getOrganism();
        toReturn += tax;
        String taxonomy = source.getTaxonomy();
        if (taxonomy.isEmpty()) {
            // With no taxonomy, the SOURCE and ORGANISM lines are returned with a period after the
            // organism.
            taxonomy = withPeriod(toReturn);
        } else {
            toReturn += LINE_SEPARATOR;
            // The taxonomy goes on its own line starting at column 12. That line wraps with the
            // same indent and ends with a period.
            toReturn += indent(withPeriod(HEADER_INDENT + taxonomy), HEADER_INDENT.length());
            taxonomy = toReturn;
        }
        return taxonomy;
    }

    public String formatDbSource() {
        String toReturn = source.getDbSource();
        if (toReturn == null || "".equals(toReturn)) {
            return "";
        }
        toReturn = "DBSOURCE    " + toReturn;
        return toReturn.trim();
    }

    public String formatDbLink() {
        String dbLink = source.getDbLink();
        if (dbLink == null || dbLink.equals("")) {
            return "";
        }
        return "DBLINK      " + dbLink;
    }

    public String formatReferences() {
        // Base of the links used when addPubmedLinks is set. Each PubMed id is appended to it.
        String pubmedRoot = NCBIProperties.getNcbiLocation() + "pubmed/";
        List<Reference> referenceList = source.getReferences();

        StringBuilder toReturn = new StringBuilder();
        for (Reference r : referenceList) {
            String locString = "";
            toReturn.append("REFERENCE   ");
            toReturn.append(r.number);
            if (!r.positions.isEmpty()) {
                String baseName = isProtein() ? "residues" : "bases";
                // For example "REFERENCE   1  (bases 1 to 500; 600 to 700)". A protein writer says
                // "residues", and a reference without positions has no parenthesised range.
                locString = "  (" + baseName + " " + joinIntervals(r.positions) + ")";
            }
            toReturn.append(locString).append(LINE_SEPARATOR);
            // An empty author list gives null, and formatLine then leaves out the AUTHORS line.
            toReturn.append(formatLine("  AUTHORS   ", r.authors.isEmpty() ? null : StringUtilities.humanJoin(r.authors)));

            for (Reference.StringField field : r.stringFields.keySet()) {
                if (field.inFlat != null) { // fields without a flat file name are not exported
                    String value = r.stringFields.get(field);
                    // Values are cut to 1000 characters only when truncateLongValues is set.
                    if (isTooLong(value)) {
                        value = StringUtilities.trimToLength(value, 1000, true);
                    }
                    if ("PUBMED".equals(field.inFlat)) {
                        if (addPubmedLinks) {
                            String url = pubmedRoot + value;
                            // The PubMed id is wrapped in an HTML anchor. The output is then
                            // HTML-marked text rather than a plain flat file.
                            value = "<a href=\"" + url + "\">" + value + "</a>";
                        }
                    }
                    toReturn.append(formatLine(field.getPaddedFieldName(), value));
                }
            }
        }
        return toReturn.toString();
    }


    private boolean isProteinAlphabet() {
        final String alphabet = source.getAlphabet();
        // Empty, "AA" and "PEPTIDE" alphabets, in any case, count as protein. Every other value
        // counts as nucleotide.
        return Arrays.asList("", "AA", "PEPTIDE").contains(alphabet.toUpperCase());
    }

    private boolean isProtein() {
        return proteinSequence;
    }

    private static String joinIntervals(List<SequenceAnnotationInterval> intervals) {
        List<String> strings = new ArrayList<>();
        for (SequenceAnnotationInterval interval : intervals) {
            strings.add(interval.getFrom() + " to " + interval.getTo());
        }
        // Each interval becomes "from to to", and intervals are joined with "; ", for example "1
        // to 500; 600 to 700".
        return StringUtilities.join("; ", strings);
    }

    public String formatOrigin() {
        // Contigs and unsequenced records get no ORIGIN line. formatSequence also returns nothing
        // for contigs.
        return source.isContig() || source.isUnsequenced() ? "" : "ORIGIN      " + GenBankFlatWriter.LINE_SEPARATOR;
    }


    public String formatKeywords() {
        final String keywords = StringUtilities.join("; ", source.getKeywords());
        final String line = "KEYWORDS    " + keywords;
        // An empty keyword list still gives a line, "KEYWORDS    .".
        return indent(withPeriod(line), HEADER_INDENT.length());
    }

    public String formatContig() throws GenBankDocumentException {
        if (source.isContig()) {
            String contigLocation = source.getContigLocation();
            // The location text is indented so its continuation lines line up at column 12 under
            // the keyword column.
            return "CONTIG      " + indent(contigLocation, HEADER_INDENT.length()) + LINE_SEPARATOR;
        } else {
            return "";
        }

    }

    public String formatSequence() throws GenBankDocumentException {
        // Reverse-complement records are written without residues, as are contigs.
        if (source.isContig() || source.isReverseComplement()) {
            return "";
        }

        try {
            StringBuilder toReturn = new StringBuilder();
            CharSequence seq = source.getSequence();

            // Each row covers 60 residues. The row starts with its 1-based start position,
            // right-aligned in 9 columns, followed by up to six space-separated lower-case blocks
            // of 10. For 130 residues the rows start at 1, 61 and 121, and the last row holds one
            // block of residues 121–130.
            for (int index = 0, length = seq.length(); index < length; index += 60) {
                toReturn.append(pad(index + 1, 9, true));
                int position = index;
                for (int i = 0; i < 6 && position < length; i++) {
                    toReturn.append(' ');
                    position += 10;
                    toReturn.append(seq.subSequence(position - 10, Math.min(position, length)).toString().toLowerCase());
                }
                toReturn.append(LINE_SEPARATOR);
            }

            return toReturn.toString();
        } catch (OutOfMemoryError e) {
            throw new GenBankDocumentException(e);
        }
    }

    public String formatFeatures() throws GenBankDocumentException {
        Map<SequenceAnnotation, String> featureMap = source.getFeatureMap();

        StringBuilder toReturn = new StringBuilder("FEATURES             Location/Qualifiers");

        List<SequenceAnnotation> sorted = new ArrayList<>(featureMap.keySet());
        // Features are ordered by the smallest minimum index of their intervals. Annotations
        // without intervals get MIN_VALUE and sort before all others.
        sorted.sort((fa1, fa2) -> {
            int smallest1 = fa1.getIntervals().stream().map(SequenceAnnotationInterval::getMinimumIndex).min(Integer::compareTo).orElse(Integer.MIN_VALUE);
            int smallest2 = fa2.getIntervals().stream().map(SequenceAnnotationInterval::getMinimumIndex).min(Integer::compareTo).orElse(Integer.MIN_VALUE);
            if(smallest1 == Integer.MIN_VALUE) {
                return smallest2 == Integer.MIN_VALUE ? 0 : -1;
            } else if(smallest2 == Integer.MIN_VALUE) {
                return 1;
            }
            return smallest1 - smallest2;
        });

        // Features of amino-acid documents count as protein even when the alphabet does not, which
        // turns off translation recomputation.
        boolean isProteinFeatures = isProtein() || source.getSequenceDocument() instanceof AminoAcidSequenceDocument;

        for (SequenceAnnotation annotation : sorted) {
            toReturn.append(LINE_SEPARATOR);
            toReturn.append(formatFeature(annotation, featureMap.get(annotation), source.getFormatter(), isProteinFeatures));
        }
        return toReturn.toString();
    }



    private String formatFeature(SequenceAnnotation fa, String featureLocation, GenBankIntervalParser formatter, boolean isProtein) {
        StringBuilder toReturn = new StringBuilder(FEATURE_INDENT);

        // A 5-space indent, a type padded or cut to 15 characters and one space put the location
        // at column 21, the same column as the qualifiers. Spaces in the type become underscores.
        String featureType = pad(fa.getType().replace(' ', '_'), 15, false);
        toReturn.append(featureType);
        toReturn.append(' ');
        toReturn.append(formatter.getIntervalString(fa, featureLocation));
        String temp = toReturn.toString();
        // Long locations break after commas, for example inside "join(1..100,200..300)".
        // Continuation lines are indented 21 columns and any newlines are replaced by spaces.
        temp = wrapText(temp, QUALIFIER_INDENT.length(), true, true);
        toReturn = new StringBuilder(temp);

        // A translation is recomputed only for nucleotide sources that ask for it, and only for
        // coding annotations whose region is valid for the sequence length and topology.
        boolean showTranslationQualifier =
                !isProtein && source.shouldShowTranslation()
                        && AnnotationConverter.hasCodingType(fa)
                        && AnnotationConverter.hasValidCodingRegion(fa, source.getSequence().length(), source.isCircular());

        for (SequenceAnnotationQualifier qualifier : fa.getQualifiers()) {
            // The stored translation is replaced by one computed from the sequence
            if (qualifier.getName().equalsIgnoreCase("translation") && showTranslationQualifier) {
                // Only an existing translation qualifier is replaced, and none is added. Partial
                // features are translated without converting the stop codon. If extraction gives
                // null, the stored value is kept.
                String translation = translate(fa, !isPartial(fa));
                if (translation != null) {
                    qualifier = new SequenceAnnotationQualifier("translation", translation);
                }
            }

            String qualifierString = formatQualifier(qualifier);
            if (qualifierString != null) {
                toReturn.append(LINE_SEPARATOR);
                toReturn.append(qualifierString);
            }
        }

        return toReturn.toString();
    }

    /**
     * Returns true if the annotation is deemed to be partial.  An annotation is partial if it has invalid information
     * e.g. if it starts on the left side of the sequence and the sequence is not circular
     *
     * @param fa the annotation to check for partiality
     * @return true if the annotation is deemed to be partial.
     */
    private boolean isPartial(SequenceAnnotation fa) {
        // An annotation with no intervals is never partial.
        if (fa.getNumberOfIntervals() < 1) return false;
        SequenceAnnotationInterval firstInterval = fa.getInterval(0);
        // Only the first interval is checked. On a linear sequence, a rightward interval starting
        // below index 1 or a leftward one ending past the sequence length counts as partial.
        return firstInterval.isTruncatedAtStartIndex() ||
                (!source.isCircular() &&
                        ((firstInterval.getDirection().isDirectedRight() && firstInterval.getMinimumIndex() < 1) ||
                                (firstInterval.getDirection().isDirectedLeft() && firstInterval.getMaximumIndex() > source.getSequence().length())
                        )
                );
    }

    private String translate(SequenceAnnotation annotation, boolean shouldTranslateStopCodon) {
        List<SequenceAnnotationInterval> intervals = copyIntervals(annotation);
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(intervals);
        options.setResiduesOnly(true);

        // The genetic code named in the annotation's "Genetic code" qualifier is used first, then
        // the default for the source document, then the universal code.
        GeneticCode code = GeneticCode.valueOf(annotation.getQualifierValue("Genetic code"));
        if (code == null) {
            code = GeneticCodeOption.getDefaultGeneticCode(null, source.getSequenceDocument());
        }
        int codonStart = annotation.getCodonStart();
        // A codon start of -1 means none is set and gives frame offset 0. Otherwise the 1-based
        // value is changed to a 0-based offset, so /codon_start=2 gives 1.
        options.setTranslation(code == null ? GeneticCode.UNIVERSAL : code, codonStart == -1 ? 0 : codonStart - 1, shouldTranslateStopCodon, true);
        SequenceDocument doc = SequenceExtractionUtilities.extract(source.getSequenceDocument(), options);
        // The extracted translation is returned in upper case. If extraction fails and gives null,
        // the caller keeps the existing qualifier.
        return doc == null ? null : doc.getSequenceString().toUpperCase();
    }

    private List<SequenceAnnotationInterval> copyIntervals(SequenceAnnotation annotation) {
        return annotation.getIntervals()
                .stream()
                .map(this::toLeftToRight)
                .collect(Collectors.toList());
    }

    // Intervals not directed right to left are copied as left to right
    private SequenceAnnotationInterval toLeftToRight(SequenceAnnotationInterval interval) {
        if (SequenceAnnotationInterval.Direction.rightToLeft.equals(interval.getDirection())) {
            // Right-to-left intervals are returned as the same objects, not as copies.
            return interval;
        } else {
            return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(),
                    SequenceAnnotationInterval.Direction.leftToRight, interval.isTruncatedAtMinimumIndex(),
                    interval.isTruncatedAtMaximumIndex());
        }
    }

    private static String withPeriod(String line) {
        // Lines that end with "##" also get no period, so a comment that ends in a note END marker
        // is left as it is.
        if (line.endsWith(".") || line.endsWith("##")) {
            return line;
        } else {
            return line + ".";
        }
    }

    private static String formatLine(String name, String value) {
        // A null value makes the whole line disappear. formatReferences relies on this for missing
        // authors.
        if (value == null) {
            return "";
        }
        String toReturn = name + value;
        toReturn = indent(toReturn, HEADER_INDENT.length());
        toReturn = toReturn + LINE_SEPARATOR;
        return toReturn;
    }

    private String formatQualifier(SequenceAnnotationQualifier qualifier) {
        // Qualifiers named "Foreign Interval" and "feature_location" are not written.
        if ("Foreign Interval".equals(qualifier.getName())) {
            return null;
        }

        String qualifierName = qualifier.getName();
        String qualifierValue = qualifier.getValue();

        StringBuilder toReturn = new StringBuilder(QUALIFIER_INDENT);

        qualifierName = qualifierName.replace(' ', '_');
        toReturn.append('/');
        toReturn.append(qualifierName);

        if (qualifierValue != null && !"".equals(qualifierValue)) {
            toReturn.append('=');
            // The value's start column is passed in, so formatQualifierValue can tell whether the
            // value still fits on this line without quotes.
            toReturn.append(formatQualifierValue(qualifierValue, toReturn.length()));
        }

        if ("translation".equals(qualifierName)) {
            // Translations are cut at fixed columns, not at spaces. Other qualifiers are
            // word-wrapped with a 21-column continuation indent.
            return wrapTranslation(toReturn.toString());
        } else if ("feature_location".equals(qualifierName)) {
            return null;
        } else {
            return indent(toReturn.toString(), QUALIFIER_INDENT.length());
        }
    }

    /**
     * Breaks the string every 79 characters and starts each following line with a 21-space indent.
     * A 100-character line becomes 79 characters, then 21 spaces and the remaining 21 characters.
     */
    private static String wrapTranslation(String toWrap) {
        StringBuffer buff = new StringBuffer();
        while (toWrap.length() > MAX_LINE_LENGTH) {
            buff.append(toWrap.substring(0, MAX_LINE_LENGTH));
            if (toWrap.length() == MAX_LINE_LENGTH) {
                toWrap = "";
                continue;
            }
            buff.append(LINE_SEPARATOR);
            toWrap = "                     " + toWrap.substring(MAX_LINE_LENGTH);
        }
        buff.append(toWrap);
        return buff.toString();
    }

    /**
     * Only short, all-digit values are written bare, such as /codon_start=1. Other values are
     * quoted with embedded quotes doubled, so a"b becomes "a""b". Truncated values and values too
     * long for the rest of the line are always quoted.
     */
    private String formatQualifierValue(String qualifierValue, int lineWriteIndex) {
        StringBuilder ret = new StringBuilder();
        boolean needsQuotes = false;

        if (isTooLong(qualifierValue)) {
            qualifierValue = StringUtilities.trimToLength(qualifierValue, 1000, true);
            needsQuotes = true;
        } else if (qualifierValue.length() > MAX_LINE_LENGTH - lineWriteIndex) {
            needsQuotes = true;
        } else {
            for (int i = 0; i < qualifierValue.length(); i++) {
                if (!Character.isDigit(qualifierValue.charAt(i))) {
                    needsQuotes = true;
                    break;
                }
            }
        }

        if (needsQuotes) {
            ret.append('"');
            ret.append(qualifierValue.replace("\"", "\"\""));
            ret.append('"');
        } else {
            ret.append(qualifierValue);
        }

        return ret.toString();

    }

    private boolean isTooLong(String qualifierValue) {
        // True only when truncation is turned on and the value is longer than 1000 characters.
        return truncateLongValues && qualifierValue.length() > 1000;
    }

    private static String indent(String toIndent, int indentLength) {
        // Joins all line breaks into spaces, then wraps at 79 columns. Every line after the first
        // gets indentLength spaces.
        return wrapText(toIndent, indentLength, false, true);
    }

    public static String wrapText(String toWrap, int indentLength, boolean stopAtComma, boolean replaceNewlines) {
        return wrapText(toWrap, indentLength, stopAtComma, replaceNewlines, MAX_LINE_LENGTH);
    }

    /**
     * Tabs become spaces. Without replaceNewlines, each input line is wrapped separately and empty
     * lines are dropped. The first output line is written as given, and every later line, wrapped
     * or original, gets the indent.
     */
    public static String wrapText(String toWrap, int indentLength, boolean stopAtComma, boolean replaceNewlines, int maxLenght) {
        final StringBuilder sb = new StringBuilder();
        final String indentString;
        {
            char[] charArray = new char[indentLength];
            Arrays.fill(charArray, ' ');
            indentString = new String(charArray);
        }

        if (replaceNewlines) {
            toWrap = toWrap.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        }
        toWrap = toWrap.replace('\t', ' ');

        String[] lines;
        lines = toWrap.split("\\r?\\n|\\r");
        boolean first = true;
        int currentPos;
        int wrapPos;
        for (String line : lines) {
            if (line.isEmpty()) continue;
            String indent = "";
            if (first) {
                first = false;
            } else {
                sb.append(LINE_SEPARATOR);
                indent = indentString;
            }
            currentPos = 0;
            while (line.length() - currentPos + indent.length() > maxLenght) {
                // While the first segment has no indent, it may not break within its first
                // indentLength characters, so the keyword column stays whole. Each break is at
                // most maxLenght minus the indent past currentPos.
                wrapPos = findWrapPoint(line, currentPos + (indent.isEmpty() ? indentLength : 0), stopAtComma, currentPos + maxLenght - indent.length());
                sb.append(indent).append(line, currentPos, wrapPos);
                indent = indentString;
                currentPos = wrapPos;
                if (currentPos < line.length()) {
                    sb.append(LINE_SEPARATOR);
                    // One whitespace character at the break is dropped so the next line starts
                    // with text.
                    if (isWhitespaceAt(line, currentPos)) {
                        // Avoid putting whitespace on beginning of next line
                        currentPos++;
                    }
                }
            }
            sb.append(indent);
            sb.append(line.substring(currentPos));
        }

        return sb.toString();
    }

    /**
     * Scans back from the maximum for whitespace, or, with stopAtComma, for the position just
     * after a comma. If nothing is found before minWrapPoint, it scans forward to the next
     * whitespace. That forward scan stops at maxWrapPoint, so a word longer than the width is cut
     * there.
     */
    private static int findWrapPoint(String line, int minWrapPoint, boolean stopAtComma, int maxWrapPoint) {
        int currentPos = Math.min(maxWrapPoint, line.length() - 1);
        while ((currentPos > minWrapPoint) && (!isWhitespaceAt(line, currentPos) && !(stopAtComma && line.charAt(currentPos - 1) == ','))) {
            currentPos--;
        }

        if (currentPos == minWrapPoint) {
            while (currentPos < line.length() && currentPos < maxWrapPoint
                    && (!isWhitespaceAt(line, currentPos))) {
                currentPos++;
            }
        }
        return currentPos;
    }

    private static boolean isWhitespaceAt(String text, int index) {
        return Character.isWhitespace(text.charAt(index));
    }

    /**
     * A null value gives all spaces. Longer strings are cut: prepend keeps the rightmost
     * characters and otherwise the leftmost ones are kept. For example, pad(42, 11, true) gives
     * nine spaces followed by "42".
     */
    private static String pad(Object value, int lengthToPad, boolean prepend) {
        if (value == null) {
            char[] charArray = new char[lengthToPad];
            Arrays.fill(charArray, ' ');
            return new String(charArray);
        }
        String string = value.toString();
        if (string.length() == lengthToPad) {
            return string;
        }
        if (string.length() > lengthToPad) {
            if (prepend) {
                return string.substring(string.length() - lengthToPad);
            } else {
                return string.substring(0, lengthToPad);
            }
        }
        char[] charArray = new char[lengthToPad - string.length()];
        Arrays.fill(charArray, ' ');
        String paddingString = new String(charArray);
        if (prepend) {
            return paddingString + string;
        } else {
            return string + paddingString;
        }
    }

    public String formatLocus() throws GenBankDocumentException {
        final String moleculeType;
        String strandType;
        String lengthUnits;
        String suffix;
        String toReturn;

        moleculeType = source.getAlphabet();

        final boolean dnaOrRna = !isProtein();
        final int rcSuffix = source.getRcLength();
        lengthUnits = formatUnits(dnaOrRna);
        // Reverse-complement records use a fixed "DNA" strand column. Their length is the
        // reverse-complement length in "rc" units, or the plain length in "bp" units when
        // getRcLength returns -1.
        if (source.isReverseComplement()) {
            final int length;
            if (rcSuffix == -1) {
                lengthUnits = "bp";
                length = source.getLength();
            } else {
                lengthUnits = "rc";
                length = rcSuffix;
            }
            strandType = "DNA";
            suffix = formatLength(length) + " " + lengthUnits + "    " + strandType + "   ";
        } else {
            // Protein records pass an empty string here, which fills the strand column with six
            // spaces.
            strandType = formatStrandType(dnaOrRna ? moleculeType : "");
            suffix = formatLength(source.getLength()) + " " + lengthUnits + " " + source.getMoleculeType() + strandType;
        }
        // The date is padded or cut to 8 characters and the division to 3. The topology is
        // upper-cased and must not be null.
        toReturn = formatLocusLine(source.getLocusName()) + " " + suffix + "  " + formatDate(source.getDate()) + " " + formatDivision(source.getDivision()) + " " + formatTopology(source.getTopology());
        return toReturn;
    }

    private String formatLocusLine(String s) {
        String locusName;
        final int widthOfField;
        locusName = source.isLocusNameUnderscored() ? s.replace(' ', '_') : s;
        // The name column is 16 characters wide, and longer names are cut to fit. When the source
        // allows expansion, the column grows to the full name length instead.
        widthOfField = source.isLocusNameExpandable() ? Math.max(s.length(), 16) : 16;
        return "LOCUS       " + pad(locusName, widthOfField, false);
    }

    private static String formatLength(int length) {
        return pad(length, 11, true);
    }

    private static String formatTopology(String topology) {
        return topology.toUpperCase();
    }

    private static String formatDivision(String division) {
        return pad(division, 3, false);
    }

    private static String formatDate(String date) {
        return pad(date, 8, false);
    }

    private static String formatStrandType(String moleculeType) {
        return pad(moleculeType, 6, false);
    }

    private static String formatUnits(boolean isDnaOrRna) {
        return isDnaOrRna ? "bp" : "aa";
    }

    String getLocusSuffix() {
        // Only reverse-complement records have a suffix. For all others this is empty.
        return source.isReverseComplement() ? source.getReverseComplementSuffix() : "";
    }
}
