/*
 * Scans a gzipped Pfam flat file record by record and keeps only the records that satisfy a search
 * query. retrieve opens the stream with progress reporting, then repeatedly calls the subclass's
 * parseDocument, which uses readRecord, readReferences and readDatabaseReferences to consume lines
 * and matches to decide between a document and null. The two reference readers share one
 * look-ahead line through an AtomicReference: each reads one line past its block and leaves it
 * there for the caller. matches handles basic, single-term and compound queries against the parsed
 * values.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.pfam.PfamReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Base class for local retrievers
 *
 */
abstract class LocalPfamRetriever extends PfamDatabaseFile {

    Logger logger = Logger.getLogger(LocalPfamRetriever.class.getName());

    LocalPfamRetriever(String databaseName, String databaseFilename) {
        super(databaseName, databaseFilename, true);
    }

    /**
     * One parsed line, holding a tag that identifies the field and the remaining text; the
     * subclass's readRecord decides how both are cut from the raw line.
     */
    protected static class Line {
        public final String tag, value;

        Line(String tag, String value) {
            this.tag=tag;
            this.value=value;
        }
    }

    /**
     * A basic query is a case-sensitive substring test against every collected value. An advanced
     * term selects the values of one field and applies its condition. Any other query is cast to a
     * compound query and evaluated recursively over its children. Null extraFields or members add
     * nothing to a basic search, but a term on those fields then fails.
     */
    protected boolean matches(Query query, Map<String, String> fields, List<String> extraFields, List<PfamReference> references, Map<List<String>, String> databaseReferences, List<String> members) {
        if (query instanceof BasicSearchQuery) {
            String text=((BasicSearchQuery)query).getSearchText();
            List<String> fieldValues = new ArrayList<String>();
            fieldValues.addAll(fields.values());
            if (extraFields!=null) {
                fieldValues.addAll(extraFields);
            }
            for (PfamReference reference : references) {
                fieldValues.add(Integer.toString(reference.getNumber()));
                fieldValues.add(reference.getTitle());
                fieldValues.add(reference.getAuthor());
                fieldValues.add(reference.getLocation());
                fieldValues.add(reference.getComment());
                fieldValues.add(reference.getPubMedAccession());
            }
            for (List <String> databaseName : databaseReferences.keySet()) {
                fieldValues.addAll(databaseName);
            }
            fieldValues.addAll(databaseReferences.values());
            if (members!=null) {
                fieldValues.addAll(members);
            }
            // A single value containing the text is enough, so the text "kin" matches a definition
            // "Protein kinase".
            for (String value : fieldValues) {
                if (value.contains(text)) {
                    return true;
                }
            }

            return false;
        } else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advQuery = (AdvancedSearchQueryTerm)query;
            String field=advQuery.getField().getCode();
            List<String> fieldValues = null;
            // Database-reference terms search the lines that make up each map key, and
            // database-comment terms search the map values.
            if (field.equals(PfamFields.databaseReference.getCode())) {
                fieldValues=new ArrayList<String>();
                for (List <String> databaseName : databaseReferences.keySet()) {
                    fieldValues.addAll(databaseName);
                }
            } else if (field.equals(PfamFields.databaseComment.getCode())) {
                fieldValues=new ArrayList<String>();
                fieldValues.addAll(databaseReferences.values());
            } else if (field.equals(PfamFields.hmmBuildCommands.getCode())) {
                if (extraFields==null) {
                    return false;
                }
                fieldValues=new ArrayList<String>();
                fieldValues.addAll(extraFields);
            } else if (field.equals(PfamFields.member.getCode())) {
                if (members==null) {
                    return false;
                }
                fieldValues=new ArrayList<String>();
                fieldValues.addAll(members);
            } else {
                // Any other field is looked up among the header fields first, and only if it is
                // absent there is that field collected from every reference.
                fieldValues=null;
                String fieldValue=fields.get(field);
                if (fieldValue!=null) {
                    fieldValues=Arrays.asList(fieldValue);
                }
                if (fieldValues==null) {
                    fieldValues = new ArrayList<String>();
                    for (PfamReference reference : references) {
                        if (field.equals(PfamFields.referenceNumber.getCode())) {
                            fieldValues.add(Integer.toString(reference.getNumber()));
                        } else if (field.equals(PfamFields.referenceTitle.getCode())) {
                            fieldValues.add(reference.getTitle());
                        } else if (field.equals(PfamFields.referenceAuthor.getCode())) {
                            fieldValues.add(reference.getAuthor());
                        } else if (field.equals(PfamFields.referenceLocation.getCode())) {
                            fieldValues.add(reference.getLocation());
                        } else if (field.equals(PfamFields.referenceMedline.getCode())) {
                            fieldValues.add(reference.getPubMedAccession());
                        } else if (field.equals(PfamFields.referenceComment.getCode())) {
                            fieldValues.add(reference.getComment());
                        }
                    }
                    // A field that is known neither as a header nor as a reference field yields no
                    // values and therefore no match.
                    if (fieldValues.isEmpty()) {
                        fieldValues=null;
                    }
                }
            }
            if (fieldValues==null || fieldValues.isEmpty()) {
                return false;
            }
            // Each condition succeeds on the first pair of query value and field value that
            // satisfies it, and query values are cast to String. Any condition other than these
            // four raises a RuntimeException, so adding a condition means adding a branch here.
            Condition c=advQuery.getCondition();
            if (c.equals(Condition.EQUAL)) {
                for (Object queryValue : advQuery.getValues()) {
                    for (String value : fieldValues) {
                        if (((String) queryValue).equals(value)) {
                            return true;
                        }
                    }
                }
            } else if (c.equals(Condition.CONTAINS)) {
                for (Object queryValue : advQuery.getValues()) {
                    for (String value : fieldValues) {
                        if (value.contains((String) queryValue)) {
                            return true;
                        }
                    }
                }
            } else if (c.equals(Condition.BEGINS_WITH)) {
                for (Object queryValue : advQuery.getValues()) {
                    for (String value : fieldValues) {
                        if (value.startsWith((String) queryValue)) {
                            return true;
                        }
                    }
                }
            } else if (c.equals(Condition.ENDS_WITH)) {
                for (Object queryValue : advQuery.getValues()) {
                    for (String value : fieldValues) {
                        if (value.endsWith((String) queryValue)) {
                            return true;
                        }
                    }
                }
            }
            else {
                throw new RuntimeException("Unexpected condition: " + c);
            }
            return false;
        } else {
            //compound
            CompoundSearchQuery compound = (CompoundSearchQuery)query;
            CompoundSearchQuery.Operator op = compound.getOperator();
            // OR returns true on the first matching child and AND returns false on the first
            // failing one. When the loop finishes, AND has seen no failure and returns true, while
            // OR has seen no match and returns false; with no children, AND gives true and OR
            // gives false.
            for (Query child : (List<Query>) (List) compound.getChildren()) {
                boolean childResult = matches(child, fields, extraFields, references, databaseReferences, members);
                if (childResult && op==CompoundSearchQuery.Operator.OR) {
                    return true;
                }
                if (!childResult && op== CompoundSearchQuery.Operator.AND) {
                    return false;
                }
            }
            return op== CompoundSearchQuery.Operator.AND;
        }
    }

    /**
     * Each of the PfamParser's will have slightly different parsing code for each line
     * @param reader the BufferedReader reading the Pfam database file
     * @return the next Line
     * @throws IOException
     */
    protected abstract Line readRecord(BufferedReader reader) throws IOException;

    /**
     * Reads consecutive reference blocks, starting from the look-ahead line, and returns them in
     * file order; the query argument is not read. A block may open with reference comment lines
     * joined by single spaces, followed by the number, the medline line, optional title lines,
     * author lines and one location line. The line after the location becomes the new look-ahead.
     * The loop ends on the first line that is neither a reference number nor a reference comment,
     * and that line stays in nextLine for the caller.
     */
    protected List<PfamReference> readReferences(BufferedReader reader, AtomicReference<Line> nextLine, Query query) throws IOException {
        List<PfamReference> referenceList = new ArrayList<PfamReference>();
        String referenceComment, medlineLine, title, author, location;
        while (nextLine.get().tag.equals(PfamFields.referenceNumber.getCode()) || nextLine.get().tag.equals(PfamFields.referenceComment.getCode())) {
            //check to see if we are reading a reference comment
            if (nextLine.get().tag.equals(PfamFields.referenceComment.getCode())) {
                //read the comment
                referenceComment=nextLine.get().value;
                nextLine.set(readRecord(reader));
                while (nextLine.get().tag.equals(PfamFields.referenceComment.getCode())) {
                    referenceComment += (" "+nextLine.get().value);
                    nextLine.set(readRecord(reader));
                }
                assert nextLine.get().tag.equals(PfamFields.referenceNumber.getCode());
            } else {
                referenceComment="";
            }
            //read reference number
            int number=Integer.valueOf(nextLine.get().value.substring(1,nextLine.get().value.length()-1));
            nextLine.set(readRecord(reader));
            assert nextLine.get().tag.equals(PfamFields.referenceMedline.getCode());
            medlineLine=nextLine.get().value;
            nextLine.set(readRecord(reader));
            StringBuilder sb=new StringBuilder();
            // Title and author lines are concatenated with a space after each, so a non-empty
            // title or author always ends in a space; with no title lines the title is "".
            while (nextLine.get().tag.equals(PfamFields.referenceTitle.getCode())) {
                sb.append(nextLine.get().value).append(" ");
                nextLine.set(readRecord(reader));
            }
            if (sb.length()!=0) {
                title = sb.toString();
            } else {
                title="";
            }
            assert nextLine.get().tag.equals(PfamFields.referenceAuthor.getCode());
            sb=new StringBuilder();
            while (nextLine.get().tag.equals(PfamFields.referenceAuthor.getCode())) {
                sb.append(nextLine.get().value).append(" ");
                nextLine.set(readRecord(reader));
            }
            author = sb.toString();
            assert nextLine.get().tag.equals(PfamFields.referenceLocation.getCode());
            location = nextLine.get().value;
            referenceList.add(
                    new PfamReference(number, title, referenceComment, medlineLine, author, location));
            nextLine.set(readRecord(reader));
        }
        return referenceList;
    }

    /**
     * Maps each run of consecutive database-reference lines to the comment lines just before it,
     * concatenated with no separator. Each outer pass consumes any comments and then any
     * references, so a comment with no reference after it is stored under an empty list. Because
     * keys are compared as lists, two groups with the same reference lines collapse into one
     * entry, and the later comment wins. The loop stops on the first line with neither tag and
     * leaves it as the look-ahead.
     */
    protected Map<List<String>, String> readDatabaseReferences(BufferedReader reader, AtomicReference<Line> nextLine, Query query) throws IOException {
        Map<List<String>, String> databaseReferences = new HashMap<List<String>, String>();
        StringBuilder sb;
        String comment;
        List<String> databaseField;
        while (nextLine.get().tag.equals(PfamFields.databaseReference.getCode()) || nextLine.get().tag.equals(PfamFields.databaseComment.getCode())) {
            //check to see if we are reading a db comment
            sb = new StringBuilder();
            while (nextLine.get().tag.equals(PfamFields.databaseComment.getCode())) {
                sb.append(nextLine.get().value);
                nextLine.set(readRecord(reader));
            }
            comment=sb.toString();
            //read the database reference and add it to the list
            databaseField = new ArrayList<String>();
            while (nextLine.get().tag.equals(PfamFields.databaseReference.getCode())) {
                databaseField.add(nextLine.get().value);
                nextLine.set(readRecord(reader));
            }
            databaseReferences.put(databaseField, comment);
        }
        return databaseReferences;
    }

    protected abstract PluginDocument parseDocument(BufferedReader reader, Query query) throws IOException;

    /**
     * Streams the whole file and passes the callback each parsed document that is non-null and
     * whose URN is not excluded. Reading stops when callback.add returns true, when the reader
     * reports nothing ready, or on cancellation, which closes the reader and throws. Each
     * parseDocument call must consume exactly one record, so that the next call starts at a record
     * boundary.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[]excludedURNs) throws IOException, DatabaseServiceException {
        // excludedURNs must be non-null; the list view is used only for contains checks.
        List<URN> excluded=Arrays.asList(excludedURNs);
        AtomicReference<Long> startTime = new AtomicReference<Long>();
        InputStream in=openProgressStream(callback, startTime);
        BufferedReader reader=new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
        // An empty stream, or one with nothing immediately available, is reported as an
        // IOException instead of returning no results.
        if (!reader.ready()) {
            throw new IOException("Nothing in file");
        }
        // startTime is shared with the progress stream and is set only after the stream has been
        // opened and found non-empty.
        startTime.set(System.currentTimeMillis());
        while (reader.ready()) {
            if (callback.isCanceled()) {
                reader.close();
                throw new DocumentRetrievalCanceledException();
            }
            if (callback.isCanceled()) {
                break;
            }
            PluginDocument document = parseDocument(reader, query);
            if (document!=null && !excluded.contains(document.getURN()) && callback.add(document, null)) {
                break;
            }
        }
        reader.close();
    }
}
