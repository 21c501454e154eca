/*
 * Converts GenBank flat records to INSDSeq XML elements. readRecord collects the lines of one
 * record, from LOCUS up to "//". RecordReader.toElement then walks those lines by the keyword in
 * their first 12 columns, gathering each field, and finally adds the child elements in a fixed
 * order. RecordReader's cursor next is shared by readBlock, readReference and readFeatures; each
 * advances it past the lines it consumes. The strict flag decides whether an unreadable line
 * throws or is only noted as a warning.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Converts GenBank flat file records into INSDSeq XML, so that they can be imported like
 * records downloaded as XML. Each record becomes an INSDSeq element inside one INSDSet element.
 */
public class GenBankXmlConverter {

    /**
     * Columns 0 to 11 hold the keyword and the value starts at column 12; for example "DEFINITION
     * Homo sapiens" has keyword "DEFINITION" and value "Homo sapiens".
     */
    private static final int KEYWORD_WIDTH = 12;
    /**
     * Within the FEATURES block, a feature key starts at column 5 and its location at column 21,
     * both counted from 0.
     */
    private static final int FEATURE_KEY_START = 5;
    private static final int FEATURE_LOCATION_START = 21;
    /**
     * Group 1 is the reference number and group 2 the text inside "(bases ...)"; "1  (bases 1 to
     * 120; 300 to 400)" gives "1" and "1 to 120; 300 to 400".
     */
    private static final Pattern REFERENCE_LINE = Pattern.compile("(\\d+)(?:\\s+\\((?:bases|residues)\\s+(.*)\\))?.*");
    /**
     * Matches each "a to b" pair in group 2 of REFERENCE_LINE.
     */
    private static final Pattern RANGE = Pattern.compile("(\\d+)\\s+to\\s+(\\d+)");

    private final boolean strict;

    /**
     * @param strict true to fail on lines that can't be read, false to skip them (noting each
     *               in the warnings, if a list for them is given)
     */
    public GenBankXmlConverter(boolean strict) {
        this.strict = strict;
    }

    /**
     * Reads records until the end of the input.
     *
     * @param in              the flat file text
     * @param progress        told the share of the expected records read; reading stops when it is canceled
     * @param expectedRecords the number of records expected, for progress, or -1 if unknown
     * @param warnings        receives a description of each line skipped; may be null
     * @param firstRecordOnly true to stop after the first record
     * @return an INSDSet element with an INSDSeq element for each record, or null if there was no record
     * @throws DocumentImportException if strict and a line can't be read
     */
    public Element convert(BufferedReader in, ProgressListener progress, int expectedRecords, List<String> warnings, boolean firstRecordOnly) throws IOException, DocumentImportException {
        Element set = new Element("INSDSet");
        int count = 0;
        RecordReader record;
        // Cancellation is checked before each record, so records already read are kept and
        // returned.
        while (!progress.isCanceled() && (record = readRecord(in)) != null) {
            set.addContent(record.toElement(warnings));
            count++;
            if (expectedRecords > 0) {
                // The min clamps progress when there are more records than expected: 5 records
                // with 4 expected gives 1.0, not 1.25.
                progress.setProgress(Math.min(1.0, (double) count / expectedRecords));
            } else {
                // With no expected count, only a running message is shown instead of a share.
                progress.setMessage("Read " + count + " record" + (count == 1 ? "" : "s"));
            }
            if (firstRecordOnly) {
                break;
            }
        }
        // An empty INSDSet is never returned; null tells the caller that no LOCUS line was found.
        return count == 0 ? null : set;
    }

    /**
     * @return the lines of the next record (from LOCUS up to, not including, "//"), or null at the end of the input
     */
    private RecordReader readRecord(BufferedReader in) throws IOException {
        String line;
        // Lines before LOCUS are dropped, including anything between a "//" and the next LOCUS.
        while ((line = in.readLine()) != null && !line.startsWith("LOCUS")) {
            // skip anything before the record
        }
        if (line == null) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        lines.add(line);
        // The "//" line is read and discarded; a record without one ends at the end of the input.
        while ((line = in.readLine()) != null && !line.startsWith("//")) {
            lines.add(line);
        }
        return new RecordReader(lines);
    }

    /**
     * Lines shorter than the keyword column are trimmed whole, so "ORIGIN" gives "ORIGIN", while a
     * continuation line indented by 12 spaces gives "".
     */
    private static String keywordOf(String line) {
        return line.length() < KEYWORD_WIDTH ? line.trim() : line.substring(0, KEYWORD_WIDTH).trim();
    }

    /**
     * Lines no longer than 12 characters have an empty value.
     */
    private static String valueOf(String line) {
        return line.length() <= KEYWORD_WIDTH ? "" : line.substring(KEYWORD_WIDTH).trim();
    }

    /**
     * The lines of one record.
     */
    private class RecordReader {
        private final List<String> lines;
        /**
         * Index of the first line not yet consumed; every branch of toElement must advance it, or
         * that loop would never end.
         */
        private int next = 0;

        RecordReader(List<String> lines) {
            this.lines = lines;
        }

        /**
         * @return the value of the line at index next and of its continuation lines (those with a
         * blank keyword column), joined with spaces
         */
        private String readBlock() {
            // Consumes the current line, whatever its keyword, plus every following non-blank line
            // with a blank keyword column; "DEFINITION  Homo sapiens" followed by a line holding
            // "mRNA." indented 12 spaces gives "Homo sapiens mRNA.".
            StringBuilder value = new StringBuilder(valueOf(lines.get(next++)));
            while (next < lines.size() && keywordOf(lines.get(next)).isEmpty() && !lines.get(next).trim().isEmpty()) {
                value.append(' ').append(valueOf(lines.get(next++)));
            }
            return value.toString();
        }

        Element toElement(List<String> warnings) throws DocumentImportException {
            Element seq = new Element("INSDSeq");
            List<Element> references = new ArrayList<Element>();
            Element features = null;
            StringBuilder sequence = null;
            String contig = null;
            String definition = null, accession = null, version = null, keywords = null, source = null;
            String organism = null, taxonomy = null, comment = null;
            String[] locus = null;
            List<String> secondary = new ArrayList<String>();
            // Each branch consumes at least one line, including the blank-line and unknown-keyword
            // branches.
            while (next < lines.size()) {
                String line = lines.get(next);
                String keyword = keywordOf(line);
                if (keyword.equals("LOCUS")) {
                    // For example, a LOCUS value of "X1 120 bp ds-DNA circular SYN" splits into
                    // six tokens, which are interpreted after the loop.
                    locus = readBlock().split("\\s+");
                } else if (keyword.equals("DEFINITION")) {
                    definition = stripFinalDot(readBlock());
                } else if (keyword.equals("ACCESSION")) {
                    String[] accessions = readBlock().split("\\s+");
                    // The first token is the primary accession and the rest are secondary. An
                    // empty value splits to a single "", which add later skips.
                    accession = accessions[0];
                    for (int i = 1; i < accessions.length; i++) {
                        secondary.add(accessions[i]);
                    }
                } else if (keyword.equals("VERSION")) {
                    // Only the first token of VERSION is kept; anything after it on the line is
                    // dropped.
                    version = readBlock().split("\\s+")[0];
                } else if (keyword.equals("KEYWORDS")) {
                    keywords = stripFinalDot(readBlock());
                } else if (keyword.equals("SOURCE")) {
                    source = readBlock();
                } else if (keyword.equals("ORGANISM")) {
                    // The first line gives the organism name; its continuation lines are the
                    // lineage, joined with spaces and stripped of their final dot, so "Eukaryota;
                    // Metazoa." becomes "Eukaryota; Metazoa".
                    organism = valueOf(lines.get(next++));
                    StringBuilder lineage = new StringBuilder();
                    while (next < lines.size() && keywordOf(lines.get(next)).isEmpty() && !lines.get(next).trim().isEmpty()) {
                        lineage.append(lineage.length() > 0 ? " " : "").append(valueOf(lines.get(next++)));
                    }
                    taxonomy = stripFinalDot(lineage.toString());
                } else if (keyword.equals("REFERENCE")) {
                    references.add(readReference());
                } else if (keyword.equals("COMMENT")) {
                    // Unlike readBlock, continuation lines are joined with newlines, so the
                    // comment keeps its line breaks.
                    StringBuilder text = new StringBuilder(valueOf(lines.get(next++)));
                    while (next < lines.size() && keywordOf(lines.get(next)).isEmpty() && !lines.get(next).trim().isEmpty()) {
                        text.append('\n').append(valueOf(lines.get(next++)));
                    }
                    comment = text.toString();
                } else if (keyword.equals("FEATURES")) {
                    // Skips the FEATURES header line itself; readFeatures stops at the next line
                    // that starts in column 0.
                    next++;
                    features = readFeatures(warnings);
                } else if (keyword.equals("CONTIG")) {
                    // Spaces are removed so that a join expression split over several lines
                    // becomes one string again.
                    contig = readBlock().replace(" ", "");
                } else if (keyword.equals("ORIGIN")) {
                    // Every remaining line of the record is taken as sequence. Only letters, '-'
                    // and '*' are kept, in lower case, so "        1 GATCC tt" adds "gatcctt".
                    next++;
                    sequence = new StringBuilder();
                    while (next < lines.size()) {
                        for (char c : lines.get(next++).toCharArray()) {
                            if (Character.isLetter(c) || c == '-' || c == '*') {
                                sequence.append(Character.toLowerCase(c));
                            }
                        }
                    }
                } else if (keyword.isEmpty() && line.trim().isEmpty()) {
                    // Blank lines between fields are skipped without ending the record.
                    next++;
                } else {
                    // other fields (DBLINK, PROJECT, SEGMENT, PRIMARY, ...) are not converted
                    readBlock();
                }
            }
            // Without a usable LOCUS line (name and length), strict mode throws. Otherwise the
            // locus falls back to the accession (or "") with length "0".
            if (locus == null || locus.length < 2) {
                problem("The record has no LOCUS line", warnings);
                locus = new String[]{accession != null ? accession : "", "0"};
            }
            add(seq, "INSDSeq_locus", locus[0]);
            add(seq, "INSDSeq_length", locus[1]);
            // Tokens after the name and length are recognised by their form, not their position.
            // For "X1 120 bp ds-DNA circular SYN" this gives strandedness "ds", moltype "DNA",
            // topology "circular" and division "SYN".
            for (int i = 2; i < locus.length; i++) {
                String token = locus[i];
                if (token.equals("bp") || token.equals("aa")) {
                    // "aa" sets moltype AA without reading the next token; "bp" takes the next
                    // token as the moltype.
                    if (token.equals("aa")) {
                        add(seq, "INSDSeq_moltype", "AA");
                    } else if (i + 1 < locus.length) {
                        String moltype = locus[i + 1];
                        int dash = moltype.indexOf('-');
                        // A dash at index 1 or 2 marks a strandedness prefix such as "ss-" or
                        // "ds-".
                        if (dash > 0 && dash < 3) {
                            add(seq, "INSDSeq_strandedness", moltype.substring(0, dash));
                            moltype = moltype.substring(dash + 1);
                        }
                        add(seq, "INSDSeq_moltype", moltype);
                    }
                } else if (token.equals("linear") || token.equals("circular")) {
                    add(seq, "INSDSeq_topology", token);
                } else if (token.matches("[A-Z]{3}")) {
                    add(seq, "INSDSeq_division", token);
                } else if (token.matches("\\d{1,2}-[A-Z]{3}-\\d{4}")) {
                    add(seq, "INSDSeq_update-date", token);
                }
            }
            // The order of these add calls is the order of the children in the INSDSeq element.
            // add skips null or empty values, so a field missing from the record produces no
            // element.
            add(seq, "INSDSeq_definition", definition);
            add(seq, "INSDSeq_primary-accession", accession);
            add(seq, "INSDSeq_accession-version", version);
            if (!secondary.isEmpty()) {
                Element secondaries = new Element("INSDSeq_secondary-accessions");
                for (String s : secondary) {
                    add(secondaries, "INSDSecondary-accn", s);
                }
                seq.addContent(secondaries);
            }
            if (keywords != null && !keywords.isEmpty()) {
                Element keywordsElement = new Element("INSDSeq_keywords");
                // "cloning vector; plasmid" gives two INSDKeyword elements.
                for (String k : keywords.split(";")) {
                    add(keywordsElement, "INSDKeyword", k.trim());
                }
                seq.addContent(keywordsElement);
            }
            add(seq, "INSDSeq_source", source);
            add(seq, "INSDSeq_organism", organism);
            add(seq, "INSDSeq_taxonomy", taxonomy);
            if (!references.isEmpty()) {
                Element referencesElement = new Element("INSDSeq_references");
                for (Element reference : references) {
                    referencesElement.addContent(reference);
                }
                seq.addContent(referencesElement);
            }
            add(seq, "INSDSeq_comment", comment);
            if (features != null) {
                seq.addContent(features);
            }
            // A contig is written only when ORIGIN produced no residues.
            if (sequence != null && sequence.length() > 0) {
                add(seq, "INSDSeq_sequence", sequence.toString());
            } else {
                add(seq, "INSDSeq_contig", contig);
            }
            return seq;
        }

        private Element readReference() {
            Element reference = new Element("INSDReference");
            // readBlock consumes the REFERENCE line and its continuation lines. "1  (bases 1 to
            // 120; 300 to 400)" gives reference "1" and position "1..120; 300..400". A line that
            // fails to match gets neither element.
            Matcher header = REFERENCE_LINE.matcher(readBlock());
            if (header.matches()) {
                add(reference, "INSDReference_reference", header.group(1));
                if (header.group(2) != null) {
                    List<String> ranges = new ArrayList<String>();
                    Matcher range = RANGE.matcher(header.group(2));
                    while (range.find()) {
                        ranges.add(range.group(1) + ".." + range.group(2));
                    }
                    if (!ranges.isEmpty()) {
                        add(reference, "INSDReference_position", String.join("; ", ranges));
                    }
                }
            }
            List<String> authors = null;
            // Sub-field lines start with spaces and have a keyword. The loop stops at the next
            // top-level keyword, which has no leading spaces, or at a line with a blank keyword
            // column.
            while (next < lines.size()) {
                String line = lines.get(next);
                // sub-fields are indented by two or three spaces
                if (!line.startsWith("  ") || keywordOf(line).isEmpty()) {
                    break;
                }
                String field = keywordOf(line);
                String value = readBlock();
                if (field.equals("AUTHORS")) {
                    authors = splitAuthors(stripFinalDot(value));
                } else {
                    // A sub-field is written under the inXml name of each StringField whose inFlat
                    // equals its keyword; a keyword that matches none is dropped.
                    for (Reference.StringField stringField : Reference.StringField.values()) {
                        if (field.equals(stringField.inFlat)) {
                            add(reference, stringField.inXml, value);
                        }
                    }
                }
            }
            if (authors != null) {
                Element authorsElement = new Element("INSDReference_authors");
                for (String author : authors) {
                    add(authorsElement, "INSDAuthor", author);
                }
                // authors go after the position, as INSDSeq orders them
                int index = reference.getChild("INSDReference_position") != null ? 2 : 1;
                // With a reference number and a position, index 2 puts the authors just after the
                // position and before the other sub-fields. The min keeps the index in range when
                // the header did not match and fewer children exist.
                reference.addContent(Math.min(index, reference.getContentSize()), authorsElement);
            }
            return reference;
        }

        private Element readFeatures(List<String> warnings) throws DocumentImportException {
            Element table = new Element("INSDSeq_feature-table");
            Element feature = null;
            StringBuilder location = null;
            List<String[]> qualifiers = new ArrayList<String[]>();
            StringBuilder value = null;
            while (next < lines.size()) {
                String line = lines.get(next);
                // The feature table ends at the first line with a non-space in column 0. Empty
                // lines have length 0, so they do not end it.
                if (line.length() > 0 && line.charAt(0) != ' ') {
                    break;
                }
                next++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                // A non-space in column 5 starts a new feature, so the previous one is finished
                // first. "     CDS             join(1..20," gives key "CDS" and location
                // "join(1..20,".
                if (line.length() > FEATURE_KEY_START && line.charAt(FEATURE_KEY_START) != ' ') {
                    finishFeature(table, feature, location, qualifiers);
                    String key = line.length() > FEATURE_LOCATION_START ? line.substring(FEATURE_KEY_START, FEATURE_LOCATION_START).trim() : line.trim();
                    feature = new Element("INSDFeature");
                    add(feature, "INSDFeature_key", key);
                    location = new StringBuilder(line.length() > FEATURE_LOCATION_START ? line.substring(FEATURE_LOCATION_START).trim() : "");
                    qualifiers = new ArrayList<String[]>();
                    value = null;
                    continue;
                }
                // Indented lines before the first feature key cannot belong to any feature.
                if (feature == null) {
                    problem("Feature line without a feature: " + line.trim(), warnings);
                    continue;
                }
                String text = line.trim();
                // "/name=value" starts a qualifier with a value; "/name" alone is a flag with a
                // null value, so lines after a flag reach the problem branch.
                if (text.startsWith("/")) {
                    int equals = text.indexOf('=');
                    String name = equals < 0 ? text.substring(1) : text.substring(1, equals);
                    value = equals < 0 ? null : new StringBuilder(text.substring(equals + 1));
                    qualifiers.add(new String[]{name, null});
                    if (value != null) {
                        qualifiers.get(qualifiers.size() - 1)[1] = value.toString();
                    }
                } else if (!qualifiers.isEmpty() && value != null) {
                    String[] last = qualifiers.get(qualifiers.size() - 1);
                    // a translation is split without spaces; text is split at spaces
                    value.append(last[0].equals("translation") ? "" : " ").append(text);
                    last[1] = value.toString();
                } else if (qualifiers.isEmpty()) {
                    location.append(text);
                } else {
                    problem("Unexpected line in feature " + feature.getChildText("INSDFeature_key") + ": " + text, warnings);
                }
            }
            // The last feature has no following key line to finish it, so it is finished here.
            finishFeature(table, feature, location, qualifiers);
            return table;
        }

        private void finishFeature(Element table, Element feature, StringBuilder location, List<String[]> qualifiers) {
            // Feature is null when the block held no feature key line, and then nothing is added.
            if (feature == null) {
                return;
            }
            add(feature, "INSDFeature_location", location.toString());
            if (!qualifiers.isEmpty()) {
                Element quals = new Element("INSDFeature_quals");
                for (String[] qualifier : qualifiers) {
                    Element element = new Element("INSDQualifier");
                    add(element, "INSDQualifier_name", qualifier[0]);
                    if (qualifier[1] != null) {
                        // Quotes are removed only now, because a quoted value may span several
                        // continuation lines.
                        add(element, "INSDQualifier_value", unquote(qualifier[1]));
                    }
                    quals.addContent(element);
                }
                feature.addContent(quals);
            }
            table.addContent(feature);
        }

        private void problem(String message, List<String> warnings) throws DocumentImportException {
            // In strict mode the first problem aborts the whole conversion.
            if (strict) {
                throw new DocumentImportException(message);
            }
            if (warnings != null) {
                warnings.add(message);
            }
        }
    }

    /**
     * Removes the quotes around a qualifier value and undoubles quotes inside it.
     */
    private static String unquote(String value) {
        // ""say ""hi"""" becomes: say "hi". A value with only an opening quote is returned
        // unchanged.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\"\"", "\"");
        }
        return value;
    }

    private static String stripFinalDot(String value) {
        // Removes at most one final dot.
        return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Splits "Smith,J., Jones,A.B. and Brown,C" into its names.
     */
    private static List<String> splitAuthors(String authors) {
        List<String> names = new ArrayList<String>();
        // Commas inside a name such as "Smith,J." have no white space after them, so the split
        // happens only at ", " and at " and ". The example above gives "Smith,J.", "Jones,A.B."
        // and "Brown,C".
        for (String part : authors.split(",\\s+|\\s+and\\s+")) {
            if (!part.trim().isEmpty()) {
                names.add(part.trim());
            }
        }
        return names;
    }

    private static void add(Element parent, String name, String value) {
        // Null or empty values add no element, so callers can pass absent fields without checking
        // them.
        if (value != null && !value.isEmpty()) {
            parent.addContent(new Element(name).setText(value));
        }
    }
}
