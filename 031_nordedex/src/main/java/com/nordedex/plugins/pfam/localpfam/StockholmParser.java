/*
 * Parses Pfam-style Stockholm records from one shared reader and answers search queries against
 * what was parsed. readRecord pulls tag lines until the "//" terminator and passes each line to
 * parseLine. parseLine fills the scalar fields, fieldValues, references, database references and
 * the comment text, and hands any other tag to the subclass through parseExtraLine. The reference
 * readers look one line ahead and use mark/reset to hand that line back to readRecord. After a
 * record is read, search runs matchesQuery over getSearchableValues or getValuesForField and asks
 * the subclass to build a document only on a match.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.pfam.PfamReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class StockholmParser<T extends PluginDocument> {
    /**
     * Tag value used by readRecord to stop; splitTagLine maps any line starting with "//" to it.
     */
    protected static final String TERMINATOR = "//";
    
    protected List<PfamReference> references = new ArrayList<PfamReference>();
    /**
     * Each key is the list of consecutive database-reference values that share one comment block;
     * the value is that comment text.
     */
    protected Map<List<String>, String> databaseReferenceMap = new HashMap<List<String>, String>();

    protected List<String> headerLines = new ArrayList<String>();
    /**
     * Tag code to the last value seen for that tag, so a repeated single-valued tag keeps only its
     * final line.
     */
    protected Map<String, String> fieldValues = new HashMap<String, String>();
    protected String accession = null;
    protected String identification = null;
    protected String author = null;
    protected String definition = null;
    protected String comment = null;

    private final BufferedReader reader;
    private StringBuilder commentBuilder = new StringBuilder();

    /**
     * Consumes a leading "# STOCKHOLM" header line if present; any other first line is pushed back
     * by reset so it is parsed as data.
     */
    StockholmParser(BufferedReader reader) throws IOException {
        this.reader = reader;
        reader.mark(999);
        String firstLine = reader.readLine();
        if(firstLine != null && !firstLine.startsWith("# STOCKHOLM")) {
            reader.reset();
        }
    }

    /**
     * Returns false only when the input is already exhausted. If input ends before "//",
     * readTagLine returns null and the loop throws.
     */
    boolean readRecord() throws IOException {
        Line line = readTagLine(reader);
        if(line == null) {
            return false;
        }
        while(!line.tag.equals(TERMINATOR)) {
            parseLine(line, reader);
            line = readTagLine(reader);
        }
        // The joined form goes to the comment field, while fieldValues keeps the raw space-joined
        // text for searching.
        comment = joinComment(commentBuilder);
        fieldValues.put(PfamFields.comment.getCode(), commentBuilder.toString());

        assert(line.tag.equals(TERMINATOR));
        return true;
    }

    protected void parseLine(Line line, BufferedReader reader) throws IOException {
        if(matchesTag(line, PfamFields.accessionNumber)) {
            accession = line.value;
            fieldValues.put(line.tag, line.value);
        }
        else if(matchesTag(line, PfamFields.identification)) {
            identification = line.value;
            fieldValues.put(line.tag, line.value);
        }
        else if(matchesTag(line, PfamFields.author)) {
            author = line.value;
            fieldValues.put(line.tag, line.value);
        }
        else if(matchesTag(line, PfamFields.definition)) {
            definition = line.value;
            fieldValues.put(line.tag, line.value);

        }
        else if(line.tag.equals(PfamFields.previousIdentifier.getCode())) {
            fieldValues.put(line.tag, line.value);
        }
        else if(matchesTag(line, PfamFields.referenceNumber) || matchesTag(line, PfamFields.referenceComment)) {
            // Reference and database readers consume several lines themselves and leave the reader
            // positioned at the first line they did not use.
            references.addAll(readReferences(reader, line));
        }
        else if(matchesTag(line, PfamFields.databaseReference)) {
            databaseReferenceMap.putAll(readDatabaseRefs(reader, line));
        }
        else if(matchesTag(line, PfamFields.comment)){
            // Comment lines are appended with a single space between them, so a multi-line comment
            // becomes one string.
            if(commentBuilder.length() > 0) {
                commentBuilder.append(" ");
            }
            commentBuilder.append(line.value);
        }
        else {
            parseExtraLine(line, reader);
        }
    }

    protected abstract void parseExtraLine(Line line, BufferedReader reader) throws IOException;

    protected static boolean matchesTag(Line line, DocumentField field) {
        return line.tag.equals(field.getCode());
    }

    /**
     * Returns null when the current record does not match, so callers must check before using the
     * result.
     */
    T search(Query query) throws IOException {
        if(matchesQuery(query)) {
            return createDocument();
        }
        return null;
    }
    
    protected abstract T createDocument() throws IOException;

    /**
     * Re-splits on any whitespace; the separator placed before each later word is two spaces when
     * that word itself ends in ".", otherwise one. "Binds DNA. Found" becomes "Binds  DNA. Found".
     * An empty builder gives null.
     */
    private static String joinComment(StringBuilder commentBuilder) {
        if(commentBuilder.length() > 0) {
            StringBuilder joined = new StringBuilder();
            String[] words = commentBuilder.toString().split("\\s+");
            for(String word : words) {
                if(joined.length() != 0) {
                    joined.append(word.endsWith(".") ? "  " : " ");
                }
                joined.append(word);
            }
            return joined.toString();
        }
        return null;
    }

    /**
     * Returns null at end of input; callers that loop on tags must handle that.
     */
    protected Line readTagLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if(line == null) {
            return null;
        }
        return splitTagLine(line);
    }

    /**
     * Tag is the text before the first space and value is the trimmed rest. A non-terminator line
     * with no space makes substring throw.
     */
    protected static Line splitTagLine(String line) {
        line = stripMarkup(line);
        int firstSpace;
        if(line.startsWith("//")) {
            return new Line("//", "");
        }
        else {
            firstSpace = line.indexOf(" ");
        }

        return new Line(line.substring(0, firstSpace).trim(), line.substring(firstSpace).trim());
    }

    /**
     * Removes "#=G" plus the next two characters, so "#=GF AC   PF00001" becomes "AC   PF00001";
     * other lines are unchanged.
     */
    protected static String stripMarkup(String line) {
        String treeMarkup = "#=G";
        if(line.startsWith(treeMarkup)) {
            return line.substring(treeMarkup.length() + 2);
        }
        return line;
    }

    protected static class Line {
        public final String tag;
        public final String value;

        Line(String tag, String value) {
            this.tag = tag;
            this.value = value;
        }
    }

    /**
     * Read in reference and descriptions.  This method mark/resets reader after every reference read.
     * It resets once it is finished reading references.
     */
    protected List<PfamReference> readReferences(BufferedReader reader, Line firstLine) throws IOException {
        List<PfamReference> references = new ArrayList<PfamReference>();
        Line line = firstLine;
        while(line.tag.equals(PfamFields.referenceNumber.getCode()) || line.tag.equals(PfamFields.referenceComment.getCode())) {
            String refComment = "";
            if(line.tag.equals(PfamFields.referenceComment.getCode())) {
                refComment = line.value;
                line = readTagLine(reader);
                while(line.tag.equals(PfamFields.referenceComment.getCode())) {
                    refComment = refComment + " " + line.value;
                    line = readTagLine(reader);
                }
                assert(line.tag.equals(PfamFields.referenceNumber.getCode()));
            }

            int refNumber = Integer.valueOf(line.value.substring(1, line.value.length()-1));

            line = readTagLine(reader);
            assert(line.tag.equals(PfamFields.referenceMedline.getCode()));
            String pubMedAccession = line.value;

            line = readTagLine(reader);
            StringBuilder titleSb = new StringBuilder();
            while(line.tag.equals(PfamFields.referenceTitle.getCode())) {
                // Title and author parts keep a trailing space after the last line.
                titleSb.append(line.value).append(" ");
                line = readTagLine(reader);
            }
            String title = titleSb.length() != 0 ? titleSb.toString() : "";

            assert(line.tag.equals(PfamFields.referenceAuthor.getCode()));
            StringBuilder authorSb = new StringBuilder();
            while(line.tag.equals(PfamFields.referenceAuthor.getCode())) {
                authorSb.append(line.value).append(" ");
                line = readTagLine(reader);
            }
            String author = authorSb.toString();

            assert(line.tag.equals(PfamFields.referenceLocation.getCode()));
            String location = line.value;

            references.add(new PfamReference(refNumber, title, refComment, pubMedAccession, author, location));
            // Marks just after the location line, so the final reset hands the first non-reference
            // line back to readRecord.
            reader.mark(999999);
            line = readTagLine(reader);
        }
        reader.reset();
        return references;
    }

    /**
     * Read in database references and their comments.  This method mark/resets reader after every database reference read.
     * It resets once it is finished reading references.
     */
    protected Map<List<String>, String> readDatabaseRefs(BufferedReader reader, Line firstLine) throws IOException {
        Map<List<String>, String> refs = new HashMap<List<String>, String>();
        Line line = firstLine;
        while(line.tag.equals(PfamFields.databaseReference.getCode()) || line.tag.equals(PfamFields.databaseComment.getCode())) {
            StringBuilder databaseComment = new StringBuilder();
            while(line.tag.equals(PfamFields.databaseComment.getCode())) {
                databaseComment.append(line.value);
                line = readTagLine(reader);
            }
            List<String> databaseRefs = new ArrayList<String>();
            // Marking before each reference read means the final reset returns to the first line
            // after the last reference. Two groups with identical reference lists collapse to one
            // map entry.
            reader.mark(999999);
            while(line.tag.equals(PfamFields.databaseReference.getCode())) {
                databaseRefs.add(line.value);
                reader.mark(999999);
                line = readTagLine(reader);
            }
            refs.put(databaseRefs, databaseComment.toString());
        }
        reader.reset();
        return refs;
    }

    /**
     * Flattened list of every parsed value, used for plain-text search by substring.
     */
    protected List<String> getSearchableValues() {
        List<String> values = new ArrayList<String>();

        values.addAll(fieldValues.values());

        for(PfamReference ref : references) {
            values.add(Integer.toString(ref.getNumber()));
            values.add(ref.getTitle());
            values.add(ref.getAuthor());
            values.add(ref.getLocation());
            values.add(ref.getComment());
            values.add(ref.getPubMedAccession());
        }

        for(List<String> databaseRefs : databaseReferenceMap.keySet()) {
            values.addAll(databaseRefs);
        }
        values.addAll(databaseReferenceMap.values());

        return values;
    }

    /**
     * @return The values associated to a particular field or null if this field is not recognised
     */
    protected Collection<String> getValuesForField(String field) {
        String value = fieldValues.get(field);
        if(value != null) {
            return Collections.singletonList(value);
        }
        if(field.equals(PfamFields.databaseReference.getCode())) {
            List<String> values = new ArrayList<String>();
            for(List<String> databaseRefs : databaseReferenceMap.keySet()) {
                values.addAll(databaseRefs);
            }
            return values;
        }
        if(field.equals(PfamFields.databaseComment.getCode())) {
            return databaseReferenceMap.values();
        }
        if(getFieldCodes(PfamFields.referenceFields).contains(field)) {
            List<String> values = new ArrayList<String>();
            for(PfamReference reference : references) {
                if(field.equals(PfamFields.referenceNumber.getCode())) {
                    values.add(Integer.toString(reference.getNumber()));
                }
                else if(field.equals(PfamFields.referenceTitle.getCode())) {
                    values.add(reference.getTitle());
                }
                else if(field.equals(PfamFields.referenceAuthor.getCode())) {
                    values.add(reference.getAuthor());
                }
                else if(field.equals(PfamFields.referenceLocation.getCode())) {
                    values.add(reference.getLocation());
                }
                else if(field.equals(PfamFields.referenceMedline.getCode())) {
                    values.add(reference.getPubMedAccession());
                }
                else if(field.equals(PfamFields.referenceComment.getCode())) {
                    values.add(reference.getComment());
                }
            }
            return values;
        }
        return null;
    }

    /**
     * Basic queries match when the search text is a substring of any value. Advanced terms match
     * when any query value meets the condition against any stored value of that field, and an
     * unknown or empty field never matches. Any other query is treated as compound.
     */
    protected boolean matchesQuery(Query query) {
        if (query instanceof BasicSearchQuery) {
            String searchText = ((BasicSearchQuery)query).getSearchText();
            for (String value : getSearchableValues()) {
                if (value.contains(searchText)) {
                    return true;
                }
            }
            return false;
        } else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm q = (AdvancedSearchQueryTerm)query;

            Collection<String> valuesOfType = getValuesForField(q.getField().getCode());
            if (valuesOfType == null || valuesOfType.isEmpty()) {
                return false;
            }

            Condition condition = q.getCondition();

            if (condition.equals(Condition.EQUAL)) {
                for (Object tempValue : q.getValues()) {
                    String value = (String)tempValue;
                    for (String localValue : valuesOfType) {
                        if (value.equals(localValue)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            if (condition.equals(Condition.CONTAINS)) {
                for (Object tempValue : q.getValues()) {
                    String value = (String)tempValue;
                    for (String localValue : valuesOfType) {
                        if (localValue.contains(value)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            if (condition.equals(Condition.BEGINS_WITH)) {
                for (Object tempValue : q.getValues()) {
                    String value = (String)tempValue;
                    for (String localValue : valuesOfType) {
                        if (localValue.startsWith(value)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            if (condition.equals(Condition.ENDS_WITH)) {
                for (Object tempValue : q.getValues()) {
                    String value = (String)tempValue;
                    for (String localValue : valuesOfType) {
                        if (localValue.endsWith(value)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Conditions other than the four handled above are rejected rather than treated as a
            // non-match.
            throw new RuntimeException("Unexpected condition: " + condition);
        } else {
            // Stops at the first deciding child; with no children, AND yields true and OR yields
            // false. A query type that is not compound fails with ClassCastException here.
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;

            CompoundSearchQuery.Operator operator = compoundQuery.getOperator();
            for (Query temp : compoundQuery.getChildren()) {
                boolean childResult = matchesQuery(temp);
                if (childResult && operator == CompoundSearchQuery.Operator.OR) {
                    return true;
                }
                if (!childResult && operator == CompoundSearchQuery.Operator.AND) {
                    return false;
                }
            }
            return operator == CompoundSearchQuery.Operator.AND;
        }
    }

    /**
     * Returns codes in array order and builds a new list on every call.
     */
    protected static List<String> getFieldCodes(DocumentField[] fields) {
        List<String> fieldCodes = new ArrayList<String>();
        for(DocumentField field : fields) {
            fieldCodes.add(field.getCode());
        }
        return fieldCodes;
    }
}
