/*
 * Turns one parsed alignment record into per-sequence documents, on top of the shared Stockholm
 * field parsing. parseExtraLine takes the tags the base parser leaves over: it collects HMM build
 * and search commands and nested-domain pairs, and on the sequence-count tag it reads that many
 * sequence lines and then that many coordinate lines. createSequenceDocuments builds one document
 * per sequence line and then overwrites each sequence string from the coordinate line at the same
 * index. It therefore needs readRecord to have run first, and the two lists must hold matching
 * entries in the same order.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class StockholmAlignmentParser extends StockholmParser {

    private List<String> hmmBuildCommands  = new ArrayList<String>();
    private List<String> hmmSearchCommands = new ArrayList<String>();
    /**
     * Maps each nested Pfam accession to the location line that follows it; a repeated accession
     * keeps only its last location.
     */
    private Map<String, String> nestedDomains = new HashMap<String, String>();
    private int sequenceCount;
    private List<String> sequenceLines = new ArrayList<String>();
    private List<String> sequenceCoordinateLines = new ArrayList<String>();

    StockholmAlignmentParser(BufferedReader reader) throws IOException {
        super(reader);
    }

    @Override
    protected void parseExtraLine(Line line, BufferedReader reader) throws IOException {
        // Each branch returns once it has handled the line; tags that match none of them and are
        // not in extraFieldCodes are dropped.
        if(matchesTag(line, PfamFields.hmmBuildCommand)) {
            hmmBuildCommands.add(line.value);
            return;
        }
        if(matchesTag(line, PfamFields.hmmSearchCommand)) {
            hmmSearchCommands.add(line.value);
            return;
        }
        if(matchesTag(line, PfamFields.nestedPfamAccession)) {
            // The nested location is read here rather than by the main loop, so it must be the
            // very next line after the nested accession.
            Line nestedPfamLocationLine = readTagLine(reader);
            assert nestedPfamLocationLine.tag.equals(PfamFields.nestedLocation.getCode());

            nestedDomains.put(line.value, nestedPfamLocationLine.value);
            return;
        }
        // The count line must come directly before the sequence block, and that block directly
        // before the coordinate block, because both are read here with no tag checks.
        if(matchesTag(line, PfamFields.sequenceCount)) {
            sequenceCount = Integer.parseInt(line.value);
            sequenceLines = readSequenceLines(reader, sequenceCount);
            sequenceCoordinateLines = readCoordinateLines(reader, sequenceCount);
            return;
        }
        if(extraFieldCodes.contains(line.tag)) {
            fieldValues.put(line.tag, line.value);
        }
    }

    @Override
    protected List<String> getSearchableValues() {
        List<String> values = com.nordedex.geneious.common.j.a(new Collection[] {super.getSearchableValues(), hmmBuildCommands});

        return values;
    }

    @Override
    protected Collection<String> getValuesForField(String field) {
        // The local lists are used only when the base class returns null for an unknown field; an
        // empty base result is returned unchanged.
        Collection<String> values =  super.getValuesForField(field);
        if(values == null) {
            if(field.equals(PfamFields.hmmBuildCommand.getCode())) {
                return hmmBuildCommands;
            }
            else if(field.equals(PfamFields.hmmSearchCommand.getCode())) {
                return hmmSearchCommands;
            }
            else if(field.equals(PfamFields.nestedPfamAccession.getCode())) {
                return nestedDomains.keySet();
            }
            else if(field.equals(PfamFields.nestedLocation.getCode())) {
                return nestedDomains.values();
            }
            else {
                return null;
            }
        }

        return values;
    }

    /**
     * Reads sequenceCount distinct lines. A line whose first word equals the previous kept line's
     * first word is skipped without counting, so with count 2, lines "A/1-9 x ..", "A/1-9 y ..",
     * "B/3-7 x .." keep the first and third. Running out of input or a line with no space throws.
     */
    protected List<String> readSequenceLines(BufferedReader reader, int sequenceCount) throws IOException {
        List<String> sequenceLines = new ArrayList<String>();
        Line prevLine = null;
        for(int i = 0; i < sequenceCount; i++) {
            String line = stripMarkup(reader.readLine());
            Line currentLine = splitTagLine(line);
            if(prevLine != null && currentLine.tag.equals(prevLine.tag)) {
                i--;
                continue;
            }
            prevLine = currentLine;
            sequenceLines.add(line);
        }
        return sequenceLines;
    }

    /**
     * Keeps only lines with at most two whitespace-separated tokens, such as name and aligned
     * string. Longer lines are skipped without counting toward sequenceCount.
     */
    protected List<String> readCoordinateLines(BufferedReader reader, int sequenceCount) throws IOException {
        List<String> coordinateLines = new ArrayList<String>();
        for(int i = 0; i < sequenceCount; i++) {
            String line = reader.readLine();
            if(line.split("\\s+").length > 2) {
                i--;
                continue;
            }
            coordinateLines.add(line);
        }
        return coordinateLines;
    }

    /**
     * Subclasses build the concrete document; the sequence string passed here is replaced later in
     * createSequenceDocuments.
     */
    protected abstract PfamAlignmentSequenceDocument createSequenceDocument(String pfamGroupName, String sequenceName, String sequenceString, SequenceAnnotationInterval coordinates);

    protected List<PfamAlignmentSequenceDocument> createSequenceDocuments() throws IOException {
        List<PfamAlignmentSequenceDocument> sequences = new ArrayList<PfamAlignmentSequenceDocument>();
        // A missing accession or identification shows up as "null" in this label.
        String pfamGroupName = fieldValues.get(PfamFields.accessionNumber.getCode()) + ": " +
                fieldValues.get(PfamFields.identification.getCode());
        for(int i = 0; i < sequenceCount; i++) {
            // Each line needs at least three tokens, the first shaped "name/start-end"; "ABC/12-85
            // x SEQ" gives name "ABC", interval 12 to 85, display name "ABC 12-85", and sequence
            // "SEQ".
            String[] splitSequenceLine = sequenceLines.get(i).split("\\s+");
            int slashIndex = splitSequenceLine[0].indexOf("/");
            String sequenceName = splitSequenceLine[0].substring(0, slashIndex);
            SequenceAnnotationInterval coordinates = parseInterval(splitSequenceLine[0].substring(slashIndex + 1));
            String sequenceString = splitSequenceLine[2];
            PfamAlignmentSequenceDocument document = createSequenceDocument(pfamGroupName, sequenceName + " " + coordinates.getFrom() + "-" + coordinates.getTo(), sequenceString, coordinates);
            sequences.add(document);
        }

        // Pairs documents with coordinate lines by position; the assert only checks that the name
        // prefixes agree. Dots become dashes, so "AC..DE" is stored as "AC--DE".
        for(int i = 0; i < sequenceCount; i++) {
            String[] splitSequenceCoordinateLine = sequenceCoordinateLines.get(i).split("\\s+");
            String truncatedName = sequences.get(i).getName();
            assert(splitSequenceCoordinateLine[0].startsWith(truncatedName.substring(0, truncatedName.indexOf(" "))));
            String sequenceString = splitSequenceCoordinateLine[1].replace(".", "-");
            sequences.get(i).setSequenceString(sequenceString);
        }

        return sequences;
    }

    /**
     * Splits at the first hyphen, so "12-85" gives 12 and 85; a negative start would not parse.
     */
    private static SequenceAnnotationInterval parseInterval(String coordinateString) {
        int start = Integer.parseInt(coordinateString.substring(0, coordinateString.indexOf("-")));
        int end = Integer.parseInt(coordinateString.substring(coordinateString.indexOf("-") + 1));
        return new SequenceAnnotationInterval(start, end);
    }

    /**
     * Field codes of the general fields, kept in fieldValues when no more specific branch above
     * claims the tag.
     */
    private static final List<String> extraFieldCodes = getFieldCodes(PfamFields.generalFields);

}
